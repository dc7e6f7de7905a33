/*
 * Adds pull-down and pull-up refresh to a table view: a header view and a footer view sit in
 * resizable containers, and finger drags grow those containers and turn drag distance into a
 * percentage. dispatchTouchEvent routes down, move and up events to handlers that grow the
 * containers, scroll the table and report that percentage. On release, a percentage at or above
 * the tolerance confirms an update and sets the status to Loading. After that the owner must
 * report LoadFinish, LoadFailed or Idle through the status setters. Touch handling for each end
 * only runs while onVisibleItemChanged has found that end's item in the table, and both ends share
 * the touch anchors and saved offsets kept between events.
 */
package com.cynonex.EvFramework.EvUIKit.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynonex.EvFramework.EvUIKit.EvMargin;
import com.cynonex.EvFramework.EvUIKit.EvUIKit;
import com.cynonex.EvFramework.EvUIKit.view.EvTableView;
import com.cynonex.EvFramework.res.EvFrameworkResManager;
import com.cynonex.EvFramework.res.style.EvStyleTableView;
import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.EvFramework.util.animation.EvBasicAnimation;

/**
 * “下拉更新”和“上拉更新”列表，继承自列表视图 1.实现基础的”下拉更新“和”上拉更新“功能，以及可以定制对应的头部和尾部 2.头部和尾部可以实现预留显示区域的特效
 * 3.可以通过接口监听拖动事件的起始，拖动移动距离，拖动确认，单独对头部/尾部监听
 */
public class EvDragUpdateTableView extends EvTableView {

    // 头部（下拉更新，如果为null，表示没有）
    private _DragViewContainer _dragViewTopContainer = null;
    /**
     * Caller-supplied header content; null or disabled removes the header container from the
     * table, see _updateDragViewTop.
     */
    private View _dragViewTop = null;
    private OnDragViewActionListener _listenerOnDragViewTopAction = null;
    private float _dragViewTopVisiblePercent = 0.0f; // 取值([0, 1]),
    // 0表示不显示预留空间，1表示预留空间全部显示出来
    // 值越大越容易触发“下拉更新”（它依赖于dragMoveToleranceTop的计算方式）
    private boolean _dragViewTopReserveSpaceWhenLoadFinsh = false; // 是否在加载成功后预留空间
    private boolean _dragViewTopEnable = true; // 是否可以下拉更新
    /**
     * Inside this class only a confirmed drag changes this, to Loading; every other status comes
     * from the owner through setDragViewTopStatus.
     */
    private DragStatus _dragViewTopStatus = DragStatus.Idle;

    // 尾部（上拉更新，如果为null，表示没有）
    private _DragViewContainer _dragViewBottomContainer = null;
    private View _dragViewBottom = null;
    private OnDragViewActionListener _listenerOnDragViewBottomAction = null;
    private float _dragViewBottomVisiblePercent = 0.0f; // 取值([0, 1]),
    // 0表示不显示预留空间，1表示预留空间全部显示出来
    // 值越大越容易触发“上拉更新”（它依赖于dragMoveToleranceBottom的计算方式）
    private boolean _dragViewBottomReserveSpaceWhenLoadFinsh = false; // 是否在加载成功后预留空间
    private boolean _dragViewBottomEnable = true; // 是否可以上拉更新
    private DragStatus _dragViewBottomStatus = DragStatus.Idle;

    // 临时数据
    private View _dragViewTopTmp = null;
    private View _dragViewBottomTmp = null;

    /**
     * Finger y at which the header drag started counting; -1 means no anchor yet, and the next
     * onTouchMove while the header item is present records one.
     */
    private int _savedYTop = -1;
    private int _savedYBottom = -1;
    /**
     * Extra container height above the visible-percent base, taken at touch down so a new drag
     * continues from the current height rather than from zero.
     */
    private int _savedOffsetTop = -1;
    private int _savedOffsetBottom = -1;
    private boolean _dragViewBottomNotReachEnd = false; // 上拉更新的时候，第一次滑下来，放入数据，数据没有把BottomView填满，过了几次滑动，数据量大一些，把BottomView填满了。尾部应该停留。

    // 常量
    private static final float DRAG_MOVE_TOLERANCE = 1.0f; // 要超过UI(布局时的宽度/高度的某个比例，在各个平台可能设置为所有UI元素默认尺寸之和)才会监听“拖动确认”

    /**
     * Logical refresh state of one end; Loading and LoadFinish stop drag callbacks and percentage
     * reporting, while LoadFailed still lets the user drag again.
     */
    public enum DragStatus {
        Idle, Loading, LoadFinish, LoadFailed,
    }

    /**
     * Per gesture, onDragViewDragMove fires on every move; on release the calls come in the order
     * move, end, then either confirm or cancel, and only when the status is not Loading or
     * LoadFinish.
     */
    public interface OnDragViewActionListener {
        void onDragViewDragMove(EvDragUpdateTableView table, float movePercent); // 拖动进行时

        void onDragViewDragEnd(EvDragUpdateTableView table, float movePercent); // 拖动结束时

        void onDragViewConfirmUpdate(EvDragUpdateTableView table); // 拖动确认，准备更新

        void onDragViewDragCancel(EvDragUpdateTableView table); // 拖动结束，不需要进行更新了
    }

    public EvDragUpdateTableView(Context context) {
        super(context);
        init(context);
    }

    public EvDragUpdateTableView(Context context, EvTableViewType type) {
        super(context, type);
        init(context);
    }

    public EvDragUpdateTableView(Context context, EvStyleTableView style) {
        super(context, style);
        init(context);
    }

    /**
     * Passing null removes the header from the table; any view works, but only a DragView gets its
     * arrow, spinner and text switched automatically by onUpdateDragViewTop.
     */
    public void setDragViewTop(View view) {
        _dragViewTop = view;
        _updateDragViewTop();
    }

    public View getDragViewTop() {
        return _dragViewTop;
    }

    /**
     * The share of the header height that still has to be pulled, beyond the part already shown by
     * the visible percent; for example, a visible percent of 0.25 gives 0.75, so a 88 px header
     * must reach a container height of 66 px to confirm.
     */
    protected float getDragMoveToleranceTop() {
        return DRAG_MOVE_TOLERANCE - _dragViewTopVisiblePercent;
    }

    public void setOnDragViewTopActionListener(OnDragViewActionListener listener) {
        _listenerOnDragViewTopAction = listener;
    }

    public OnDragViewActionListener getOnDragViewTopActionListener() {
        return _listenerOnDragViewTopAction;
    }

    /**
     * While dragging, a LoadFailed status is shown as Idle so the view offers the drag and release
     * prompts again; the stored status stays LoadFailed unless the drag is confirmed.
     */
    private void doDragViewTopDragMove(float movePercent) {
        onDragViewTopDragMove(movePercent);
        if (_listenerOnDragViewTopAction != null) {
            _listenerOnDragViewTopAction.onDragViewDragMove(this, movePercent);
        }
        if (_dragViewTopStatus == DragStatus.LoadFailed) {
            onUpdateDragViewTop(DragStatus.Idle, movePercent);
        } else {
            onUpdateDragViewTop(_dragViewTopStatus, movePercent);
        }
    }

    /**
     * Order matters: the final move updates the prompt first, then the end hooks run, then confirm
     * or cancel may change the status, and the last onUpdateDragViewTop shows the resulting
     * status, for example Loading after a confirm, or LoadFailed again after a cancel from a
     * failed state.
     */
    private void doDragViewTopDragEnd(float movePercent) {
        doDragViewTopDragMove(movePercent);

        onDragViewTopDragEnd(movePercent);
        if (_listenerOnDragViewTopAction != null) {
            _listenerOnDragViewTopAction.onDragViewDragEnd(this, movePercent);
        }

        if (movePercent >= getDragMoveToleranceTop()) {
            doDragViewTopConfirmUpdate();
        } else {
            doDragViewTopDragCancel();
        }

        onUpdateDragViewTop(_dragViewTopStatus, movePercent);
    }

    /**
     * The status is set before the hook and listener run, so they already see Loading and the
     * header is already expanded to full height.
     */
    private void doDragViewTopConfirmUpdate() {
        setDragViewTopStatus(DragStatus.Loading);

        onDragViewTopConfirmUpdate();
        if (_listenerOnDragViewTopAction != null) {
            _listenerOnDragViewTopAction.onDragViewConfirmUpdate(this);
        }
    }

    private void doDragViewTopDragCancel() {
        onDragViewTopDragCancel();
        if (_listenerOnDragViewTopAction != null) {
            _listenerOnDragViewTopAction.onDragViewDragCancel(this);
        }
    }

    /**
     * Empty hook for subclasses, called before the listener for the same event.
     */
    protected void onDragViewTopDragMove(float movePercent) {
    }

    protected void onDragViewTopDragEnd(float movePercent) {
    }

    protected void onDragViewTopConfirmUpdate() {
    }

    protected void onDragViewTopDragCancel() {
    }

    /**
     * Maps the logical status to a DragView status; for Idle the prompt flips to ReleaseToLoad
     * once movePercent reaches the tolerance, for example 0.8 against a tolerance of 0.75.
     */
    protected void onUpdateDragViewTop(DragStatus status, float movePercent) {
        if (_dragViewTop instanceof DragView) {
            DragView dragView = (DragView) _dragViewTop;
            switch (status) {
                case Idle: {
                    if (movePercent >= getDragMoveToleranceTop()) {
                        dragView.setStatus(DragView.DragViewStatus.ReleaseToLoad);
                    } else {
                        dragView.setStatus(DragView.DragViewStatus.DragToLoad);
                    }
                    break;
                }
                case Loading: {
                    dragView.setStatus(DragView.DragViewStatus.Loading);
                    break;
                }
                case LoadFinish: {
                    dragView.setStatus(DragView.DragViewStatus.LoadFinish);
                    break;
                }
                case LoadFailed: {
                    dragView.setStatus(DragView.DragViewStatus.LoadFailed);
                    break;
                }
                default: {
                    EvLog.e(getClass().getSimpleName(), "should not go here");
                    break;
                }
            }
        }
    }

    /**
     * Takes effect on the container height only the next time an offset is applied, such as on the
     * next status change, drag or cancel.
     */
    public void setDragViewTopVisiblePercent(float percent) {
        _dragViewTopVisiblePercent = percent;
    }

    public float getDragViewTopVisiblePercent() {
        return _dragViewTopVisiblePercent;
    }

    public void setDragViewTopReserveSpaceWhenLoadFinish(boolean value) {
        _dragViewTopReserveSpaceWhenLoadFinsh = value;
    }

    public boolean isDragViewTopReserveSpaceWhenLoadFinish() {
        return _dragViewTopReserveSpaceWhenLoadFinsh;
    }

    /**
     * Rebuilds the header only when the flag actually changes; disabling removes it from the
     * table, and enabling installs it again if a header view is set.
     */
    public void setDragViewTopEnable(boolean bEnable) {
        if (_dragViewTopEnable != bEnable) {
            _dragViewTopEnable = bEnable;
            _updateDragViewTop();
        }
    }

    public boolean isDragViewTopEnable() {
        return _dragViewTopEnable;
    }

    /**
     * Reuses one container for the whole life of the table, swaps its content, installs it as the
     * table header, measures the content at its natural size and then sizes the container to the
     * visible-percent base.
     */
    private void _updateDragViewTop() {
        if (_dragViewTop != null && _dragViewTopEnable) {
            if (_dragViewTopContainer == null) {
                _dragViewTopContainer = new _DragViewContainer(getContext());
            }
            _dragViewTopContainer.setContent(_dragViewTop);
            _dragViewTopContainer.setDesiredHeight(0);
            _dragViewTopContainer
                    .setAlign(128);
            setTableHeaderView(_dragViewTopContainer);
            // Unspecified measure specs give the content's natural height, which every offset,
            // tolerance and percentage calculation divides by or scales.
            _dragViewTop.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // With offset 0 the container height becomes the measured height times the visible
            // percent, for example 88 px times 0 gives 0, so the header starts fully hidden.
            _setDragViewTopOffset(0);
        } else {
            if (_dragViewTopContainer != null) {
                _dragViewTopContainer.removeAllViews();
            }
            setTableHeaderView(null);
        }
    }

    /**
     * Does nothing while no header view is set; otherwise it stores the status, updates the prompt
     * with a move of 0 and then resizes and scrolls the header to match.
     */
    public void setDragViewTopStatus(DragStatus status) {
        if (_dragViewTop != null) {
            _dragViewTopStatus = status;
            onUpdateDragViewTop(status, 0);

            // Measured again because the prompt change above may alter the content's natural
            // height.
            _dragViewTop.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // Idle collapses to the base height; Loading and LoadFailed expand to full height and
            // scroll the header into view; LoadFinish keeps full height only when the reserve flag
            // is set.
            switch (status) {
                case Idle: {
                    _setDragViewTopOffset(0);
                    break;
                }
                case Loading: {
                    _scrollDragViewTopToVisible();
                    break;
                }
                case LoadFinish: {
                    if (_dragViewTopReserveSpaceWhenLoadFinsh) {
                        _scrollDragViewTopToVisible();
                    } else {
                        _setDragViewTopOffset(0);
                    }
                    break;
                }
                case LoadFailed: {
                    _scrollDragViewTopToVisible();
                    break;
                }
                default: {
                    EvLog.e(getClass().getSimpleName(), "should not go here");
                    break;
                }
            }
        }
    }

    public DragStatus getDragViewTopStatus() {
        return _dragViewTopStatus;
    }

    private void _setDragViewTopOffset(int offset) {
        // 头部为null时没有容器可调整
        if (_dragViewTopContainer == null || _dragViewTop == null) {
            return;
        }
        // The container height is the base part from the visible percent plus the pixel offset;
        // for example, 88 px times 0.25 plus an offset of 30 gives 22 + 30 = 52.
        _dragViewTopContainer
                .setDesiredHeight((int) (_dragViewTop.getMeasuredHeight() * _dragViewTopVisiblePercent)
                        + offset);
    }

    private void _setDragViewTopOffsetToVisible() {
        _dragViewTopContainer.setDesiredHeight(_dragViewTop.getMeasuredHeight());
    }

    /**
     * Expands to the full measured height and then scrolls item (-1, -1) to offset 0, the same
     * item whose presence enables header touch handling.
     */
    private void _scrollDragViewTopToVisible() {
        _setDragViewTopOffsetToVisible();
        scrollItemToPosition(-1, -1, 0);
    }

    public void setDragViewBottom(View view) {
        _dragViewBottom = view;
        _updateDragViewBottom();
    }

    public View getDragViewBottom() {
        return _dragViewBottom;
    }

    /**
     * Same rule as the header tolerance, computed from the footer's own visible percent.
     */
    protected float getDragMoveToleranceBottom() {
        return DRAG_MOVE_TOLERANCE - _dragViewBottomVisiblePercent;
    }

    public void setOnDragViewBottomActionListener(OnDragViewActionListener listener) {
        _listenerOnDragViewBottomAction = listener;
    }

    public OnDragViewActionListener getOnDragViewBottomActionListener() {
        return _listenerOnDragViewBottomAction;
    }

    /**
     * Footer mirror of the header drag move, including showing LoadFailed as Idle while the finger
     * is down.
     */
    private void doDragViewBottomDragMove(float movePercent) {
        onDragViewBottomDragMove(movePercent);
        if (_listenerOnDragViewBottomAction != null) {
            _listenerOnDragViewBottomAction.onDragViewDragMove(this, movePercent);
        }
        if (_dragViewBottomStatus == DragStatus.LoadFailed) {
            onUpdateDragViewBottom(DragStatus.Idle, movePercent);
        } else {
            onUpdateDragViewBottom(_dragViewBottomStatus, movePercent);
        }
    }

    /**
     * Same order as the header drag end: final move, end hooks, then confirm or cancel, then a
     * prompt refresh with the resulting status.
     */
    private void doDragViewBottomDragEnd(float movePercent) {
        doDragViewBottomDragMove(movePercent);

        onDragViewBottomDragEnd(movePercent);
        if (_listenerOnDragViewBottomAction != null) {
            _listenerOnDragViewBottomAction.onDragViewDragEnd(this, movePercent);
        }

        if (movePercent >= getDragMoveToleranceBottom()) {
            doDragViewBottomConfirmUpdate();
        } else {
            doDragViewBottomDragCancel();
        }

        onUpdateDragViewBottom(_dragViewBottomStatus, movePercent);
    }

    private void doDragViewBottomConfirmUpdate() {
        setDragViewBottomStatus(DragStatus.Loading);

        onDragViewBottomConfirmUpdate();
        if (_listenerOnDragViewBottomAction != null) {
            _listenerOnDragViewBottomAction.onDragViewConfirmUpdate(this);
        }
    }

    private void doDragViewBottomDragCancel() {
        onDragViewBottomDragCancel();
        if (_listenerOnDragViewBottomAction != null) {
            _listenerOnDragViewBottomAction.onDragViewDragCancel(this);
        }
    }

    protected void onDragViewBottomDragMove(float movePercent) {
    }

    protected void onDragViewBottomDragEnd(float movePercent) {
    }

    protected void onDragViewBottomConfirmUpdate() {
    }

    protected void onDragViewBottomDragCancel() {
    }

    /**
     * Same mapping as the header, compared against the footer tolerance.
     */
    protected void onUpdateDragViewBottom(DragStatus status, float movePercent) {
        if (_dragViewBottom instanceof DragView) {
            DragView dragView = (DragView) _dragViewBottom;
            switch (status) {
                case Idle: {
                    if (movePercent >= getDragMoveToleranceBottom()) {
                        dragView.setStatus(DragView.DragViewStatus.ReleaseToLoad);
                    } else {
                        dragView.setStatus(DragView.DragViewStatus.DragToLoad);
                    }
                    break;
                }
                case Loading: {
                    dragView.setStatus(DragView.DragViewStatus.Loading);
                    break;
                }
                case LoadFinish: {
                    dragView.setStatus(DragView.DragViewStatus.LoadFinish);
                    break;
                }
                case LoadFailed: {
                    dragView.setStatus(DragView.DragViewStatus.LoadFailed);
                    break;
                }
                default: {
                    EvLog.e(getClass().getSimpleName(), "should not go here");
                    break;
                }
            }
        }
    }

    public void setDragViewBottomVisiblePercent(float percent) {
        _dragViewBottomVisiblePercent = percent;
    }

    public float getDragViewBottomVisiblePercent() {
        return _dragViewBottomVisiblePercent;
    }

    public void setDragViewBottomReserveSpaceWhenLoadFinish(boolean value) {
        _dragViewBottomReserveSpaceWhenLoadFinsh = value;
    }

    public boolean isDragViewBottomReserveSpaceWhenLoadFinish() {
        return _dragViewBottomReserveSpaceWhenLoadFinsh;
    }

    public void setDragViewBottomEnable(boolean bEnable) {
        if (_dragViewBottomEnable != bEnable) {
            _dragViewBottomEnable = bEnable;
            _updateDragViewBottom();
        }
    }

    public boolean isDragViewBottomEnable() {
        return _dragViewBottomEnable;
    }

    /**
     * Mirrors _updateDragViewTop, installing the container as the table footer with its own
     * alignment value.
     */
    private void _updateDragViewBottom() {
        if (_dragViewBottom != null && _dragViewBottomEnable) {
            if (_dragViewBottomContainer == null) {
                _dragViewBottomContainer = new _DragViewContainer(getContext());
            }
            _dragViewBottomContainer.setContent(_dragViewBottom);
            _dragViewBottomContainer.setDesiredHeight(0);
            _dragViewBottomContainer
                    .setAlign(8);
            setTableFooterView(_dragViewBottomContainer);
            _dragViewBottom.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            _setDragViewBottomOffset(0);
        } else {
            if (_dragViewBottomContainer != null) {
                _dragViewBottomContainer.removeAllViews();
            }
            setTableFooterView(null);
        }
    }

    /**
     * Mirrors setDragViewTopStatus for the footer, using the footer's reserve flag for LoadFinish.
     */
    public void setDragViewBottomStatus(DragStatus status) {
        if (_dragViewBottom != null) {
            _dragViewBottomStatus = status;
            onUpdateDragViewBottom(status, 0);

            _dragViewBottom.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            switch (status) {
                case Idle: {
                    _setDragViewBottomOffset(0);
                    break;
                }
                case Loading: {
                    _scrollDragViewBottomToVisible();
                    break;
                }
                case LoadFinish: {
                    if (_dragViewBottomReserveSpaceWhenLoadFinsh) {
                        _scrollDragViewBottomToVisible();
                    } else {
                        _setDragViewBottomOffset(0);
                    }
                    break;
                }
                case LoadFailed: {
                    _scrollDragViewBottomToVisible();
                    break;
                }
                default: {
                    EvLog.e(getClass().getSimpleName(), "should not go here");
                    break;
                }
            }
        }
    }

    public DragStatus getDragViewBottomStatus() {
        return _dragViewBottomStatus;
    }

    private void _setDragViewBottomOffset(int offset) {
        // 尾部为null时没有容器可调整
        if (_dragViewBottomContainer == null || _dragViewBottom == null) {
            return;
        }
        // Same base-plus-offset height as the header, using the footer's measured height and
        // visible percent.
        _dragViewBottomContainer.setDesiredHeight(
                (int) (_dragViewBottom.getMeasuredHeight() * _dragViewBottomVisiblePercent)
                        + offset);
    }

    private void _setDragViewBottomOffsetToVisible() {
        _dragViewBottomContainer.setDesiredHeight(_dragViewBottom.getMeasuredHeight());
    }

    /**
     * Expands the footer to full height, then scrolls item (-1, -4) to the table height minus the
     * footer height, for example 800 - 88 = 712.
     */
    private void _scrollDragViewBottomToVisible() {
        _setDragViewBottomOffsetToVisible();
        scrollItemToPosition(-1, -4, getHeight() - _dragViewBottom.getMeasuredHeight());
    }

    /**
     * The percent and reserve settings are applied before the default views are installed, because
     * installing them sizes the containers from those settings.
     */
    private void init(Context context) {
        setDragViewTopVisiblePercent(0);
        setDragViewTopReserveSpaceWhenLoadFinish(true);
        setDragViewBottomVisiblePercent(0);
        setDragViewBottomReserveSpaceWhenLoadFinish(true);

        // Each end gets its own default DragView, so a new table shows both refresh prompts until
        // the caller replaces or disables them.
        setDragViewTop(new DragView(context));
        setDragViewBottom(new DragView(context));
    }

    /**
     * Every event is still passed to the table afterwards, so normal scrolling keeps working and
     * the drag logic only adds container growth and extra scrolls on top.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                onTouchDown((int) ev.getY());
                break;
            }
            case MotionEvent.ACTION_UP: {
                onTouchUp((int) ev.getY());
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                onTouchMove((int) ev.getY());
                break;
            }
            // Any action code other than down, up and move, including cancel, drops both anchors
            // and collapses both containers to their base heights.
            default: {
                onTouchCancel();
                break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Captures the current extra heights and the footer fill state, then runs one move at the
     * touch point so the anchors are set at once.
     */
    private void onTouchDown(int y) {
        // 头部
        if (_dragViewTopTmp != null) {
            // For example, a container height of 52 with a 22 px base gives a saved offset of 30,
            // from which this drag then continues.
            _savedOffsetTop = _dragViewTopContainer.getDesiredHeight()
                    - (int) (_dragViewTop.getMeasuredHeight() * _dragViewTopVisiblePercent);
        } else {
            _savedOffsetTop = 0;
        }

        // 尾部
        // 需要一个标志。第一次滑下来，放入数据，数据没有把BottomView填满，过了几次滑动，数据量大一些，把BottomView填满了。尾部应该停留。
        _dragViewBottomNotReachEnd = false;
        if (_dragViewBottomTmp != null) {
            _savedOffsetBottom = _dragViewBottomContainer.getDesiredHeight() -
                    (int) (_dragViewBottom.getMeasuredHeight() * _dragViewBottomVisiblePercent);

            // The footer's top relative to the table's top; for example, a top of 500 plus a
            // height of 88 gives 588, which is at most a table height of 800, so the flag is set.
            int offset = EvUIKit.getViewPos(_dragViewBottom).top
                    - EvUIKit.getViewPos(this).top;
            if (_dragViewBottom.getMeasuredHeight() + offset <= getHeight()) {
                // 尾部完全可见，数据没有填满列表
                _dragViewBottomNotReachEnd = true;
            }
        } else {
            _savedOffsetBottom = 0;
        }

        // The anchors were cleared by the previous up or cancel, so this call records y as the
        // anchor and applies a zero move, which leaves the heights unchanged.
        onTouchMove(y);
    }

    /**
     * Header and footer are handled independently on every move, each only while
     * onVisibleItemChanged has cached its view.
     */
    private void onTouchMove(int y) {
        // 头部
        if (_dragViewTopTmp != null) {
            // If the header item only appears partway through a gesture, the anchor is the first y
            // at which it is present, so pull distance counts from there.
            if (_savedYTop < 0) {
                _savedYTop = y;
            }
            // Only downward movement past the anchor grows the header; moving back above the
            // anchor leaves the height as it was.
            int offset = y - _savedYTop;
            if (offset >= 0) {
                int offsetTmp = _savedOffsetTop + offset;
                // The cap applies to the pixel offset, not to the total height; for example, a
                // pull of 100 on an 88 px header is capped at 88, and with a 22 px base the
                // container reaches 110.
                if (offsetTmp > _dragViewTop.getMeasuredHeight()) {
                    offsetTmp = _dragViewTop.getMeasuredHeight();
                }
                _setDragViewTopOffset(offsetTmp);
                // Keeps the growing header pinned at the top of the table while the finger pulls.
                scrollItemToPosition(-1, -1, 0);

                // 下拉更新，计算百分比
                if ((_dragViewTopStatus != DragStatus.Loading)
                        && (_dragViewTopStatus != DragStatus.LoadFinish)
                        && (_dragViewTopTmp.getMeasuredHeight() != 0)) {
                    // The percentage is the container height over the natural height, so it can
                    // exceed 1; for example, 110 / 88 gives 1.25, and 44 / 88 gives 0.5.
                    float movePercent = (float) (_dragViewTopContainer
                            .getDesiredHeight())
                            / (float) (_dragViewTopTmp.getMeasuredHeight());
                    doDragViewTopDragMove(movePercent); // 拖动进行时
                }
            }
        } else {
            // When the header item is not present, whatever the status, its container returns to
            // the base height and its anchor and saved offset are reset.
            _setDragViewTopOffset(0);
            _savedYTop = -1;
            _savedOffsetTop = 0;
        }

        // 尾部
        if (_dragViewBottomTmp != null) {
            if (_savedYBottom < 0) {
                _savedYBottom = y;
            }
            // For example, an anchor at 600 and a finger at 540 give an offset of 60, so moving
            // the finger up grows the footer.
            int offset = _savedYBottom - y; // 上拉的时候高度应该是增加的。从一个较大的值逐渐减小。
            if (offset >= 0) {
                int offsetTmp = _savedOffsetBottom + offset;
                if (offsetTmp > _dragViewBottom.getMeasuredHeight()) {
                    offsetTmp = _dragViewBottom.getMeasuredHeight();
                }

                // When the footer was already fully inside the table at touch down, it is expanded
                // to full height and kept in view instead of following the finger.
                if (_dragViewBottomNotReachEnd) {
                    _scrollDragViewBottomToVisible();
                } else {
                    _setDragViewBottomOffset(offsetTmp);
                }
                // Keeps the footer's bottom edge at the bottom of the table; for example, an 800
                // px table with a 60 px container scrolls to 740.
                scrollItemToPosition(-1, -4, getHeight()
                        - _dragViewBottomContainer.getDesiredHeight());

                // 上拉更新，计算百分比
                if ((_dragViewBottomStatus != DragStatus.Loading)
                        && (_dragViewBottomStatus != DragStatus.LoadFinish)
                        && (_dragViewBottomTmp.getMeasuredHeight() != 0)) {
                    float movePercent = (float) (_dragViewBottomContainer
                            .getDesiredHeight())
                            / (float) (_dragViewBottomTmp.getMeasuredHeight());
                    doDragViewBottomDragMove(movePercent); // 拖动进行时
                }
            }
        } else {
            _setDragViewBottomOffset(0);
            _savedYBottom = -1;
            _savedOffsetBottom = 0;
        }
    }

    /**
     * Reports the final percentage while the status allows it, then collapses each end unless it
     * is now Loading or a reserved LoadFinish; a confirm here has just set Loading and expanded
     * the end to full height.
     */
    private void onTouchUp(int y) {
        // 头部
        if (_dragViewTopTmp != null) {
            // 下拉更新，计算百分比
            if ((_dragViewTopStatus != DragStatus.Loading)
                    && (_dragViewTopStatus != DragStatus.LoadFinish)
                    && (_dragViewTopTmp.getMeasuredHeight() != 0)) {
                float movePercent = (float) (_dragViewTopContainer
                        .getDesiredHeight())
                        / (float) (_dragViewTopTmp.getMeasuredHeight());
                doDragViewTopDragEnd(movePercent); // 拖动结束时
            }

            // LoadFailed has no exception here, so a failed end collapses to its base height on
            // release unless the drag confirmed again.
            if ((_dragViewTopStatus != DragStatus.Loading)
                    && !((_dragViewTopStatus == DragStatus.LoadFinish) && _dragViewTopReserveSpaceWhenLoadFinsh)) {
                _setDragViewTopOffset(0);
            }
        }

        // 尾部
        if (_dragViewBottomTmp != null) {
            // 上拉更新，计算百分比
            if ((_dragViewBottomStatus != DragStatus.Loading)
                    && (_dragViewBottomStatus != DragStatus.LoadFinish)
                    && (_dragViewBottomTmp.getMeasuredHeight() != 0)) {
                float movePercent = (float) (_dragViewBottomContainer
                        .getDesiredHeight())
                        / (float) (_dragViewBottomTmp.getMeasuredHeight());
                doDragViewBottomDragEnd(movePercent); // 拖动结束时
            }

            if ((_dragViewBottomStatus != DragStatus.Loading)
                    && !((_dragViewBottomStatus == DragStatus.LoadFinish) && _dragViewBottomReserveSpaceWhenLoadFinsh)) {
                _setDragViewBottomOffset(0);
            }
        }

        // The anchors are always cleared, while the saved offsets are rebuilt on the next touch
        // down.
        _savedYTop = -1;
        _savedYBottom = -1;
    }

    /**
     * Changes no status and calls no listener; it only drops the anchors and returns both
     * containers to their base heights.
     */
    private void onTouchCancel() {
        _savedYTop = -1;
        _savedYBottom = -1;
        _setDragViewTopOffset(0);
        _setDragViewBottomOffset(0);
    }

    /**
     * Caches each end's view only while the table returns an item for its index pair; these cached
     * references gate all touch handling above.
     */
    @Override
    protected void onVisibleItemChanged() {
        super.onVisibleItemChanged();
        if (getItem(-1, -1) != null) {
            _dragViewTopTmp = _dragViewTop;
        } else {
            _dragViewTopTmp = null;
        }

        if (getItem(-1, -4) != null) {
            _dragViewBottomTmp = _dragViewBottom;
        } else {
            _dragViewBottomTmp = null;
        }
    }

    /**
     * A frame that reports a chosen height instead of its content's height, so the header and
     * footer can show any part of their content while the content keeps its natural size.
     */
    private static class _DragViewContainer extends FrameLayout {
        private int _desiredHeight = 0;
        private int _align = 8;
        private View _content = null;
        private EvMargin _margin = EvMargin.Zero;

        public _DragViewContainer(Context context) {
            super(context);
            setMargin(EvMargin.Zero);
        }

        /**
         * Each call asks for a new layout, so changing the height during a drag updates the
         * visible part on the next layout pass.
         */
        public void setDesiredHeight(int height) {
            _desiredHeight = height;
            requestLayout();
        }

        public int getDesiredHeight() {
            return _desiredHeight;
        }

        public void setAlign(int align) {
            _align = align;
            requestLayout();
        }

        /**
         * Holds exactly one child; any earlier content is removed before the new view is added.
         */
        public void setContent(View view) {
            removeAllViews();
            _content = view;
            addView(view);
            requestLayout();
        }

        /**
         * Null is stored as EvMargin.Zero, so onMeasure and onLayout never read a null margin.
         */
        public void setMargin(EvMargin margin) {
            if (margin == null) {
                _margin = EvMargin.Zero;
            } else {
                _margin = margin;
            }
            requestLayout();
        }

        /**
         * The content gets the full width exactly and an unspecified height, while the container's
         * own height comes only from the desired height plus the vertical margins.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (null != _content) {
                _content.measure(View.MeasureSpec.makeMeasureSpec(
                        MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(
                                MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.UNSPECIFIED));
            }
            // For example, a desired height of 52 with zero margins measures 52; a desired height
            // of 0 with zero margins would give 0, which the next check raises.
            int height = _desiredHeight + _margin.top + _margin.bottom;
            if (height <= 0) {
                height = 1; // 设定为0时，onLayout函数不会被调用
            }
            // The reported width adds the left and right margins to the width given by the parent.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec) + _margin.left
                    + _margin.right, height);
        }

        /**
         * Places the content inside the container's current bounds with EvUIKit.calcAlign, so with
         * a small height only the part picked by the alignment value shows.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            if (null != _content) {
                Rect rectTmp = EvUIKit.calcAlign(_align, new Rect(0, 0, right - left, bottom - top),
                        new EvUIKit.Size(_content.getMeasuredWidth(), _content.getMeasuredHeight()),
                        _margin);
                _content.layout(rectTmp.left, rectTmp.top, rectTmp.right, rectTmp.bottom);
            }
        }
    }

    /**
     * Default header and footer content: a centred row of an arrow, a spinner and a hint text,
     * driven by setStatus.
     */
    public static class DragView extends RelativeLayout {
        public enum DragViewStatus {
            None, DragToLoad, ReleaseToLoad, Loading, LoadFinish, LoadFailed
        }

        /**
         * Hint texts for each state start as null until the caller sets them; each setter
         * refreshes the text at once if that state is currently shown.
         */
        private String _textDragToLoad = null;
        private String _textReleaseToLoad = null;
        private String _textLoading = null;
        private String _textLoadFinish = null;
        private String _textLoadFailed = null;

        /**
         * Current display state; setStatus only acts when it differs from this value.
         */
        private DragViewStatus _status = DragViewStatus.None;

        private ImageView _arrowView = null;
        /**
         * Two 250 ms rotations that keep their end state, one turning the arrow to 180 degrees and
         * one turning it back from 180.
         */
        private EvBasicAnimation _arrowAni = null;
        private EvBasicAnimation _arrowAniRevert = null;
        private ProgressBar _loadingHintView = null;
        private TextView _hintTextView = null;

        public DragView(Context context) {
            super(context);
            init(context);
        }

        public void setTextDragToLoad(String text) {
            _textDragToLoad = text;
            if (_status == DragViewStatus.DragToLoad) {
                _hintTextView.setText(text);
            }
        }

        public void setTextReleaseToLoad(String text) {
            _textReleaseToLoad = text;
            if (_status == DragViewStatus.ReleaseToLoad) {
                _hintTextView.setText(text);
            }
        }

        public void setTextLoading(String text) {
            _textLoading = text;
            if (_status == DragViewStatus.Loading) {
                _hintTextView.setText(text);
            }
        }

        public void setTextLoadFinish(String text) {
            _textLoadFinish = text;
            if (_status == DragViewStatus.LoadFinish) {
                _hintTextView.setText(text);
            }
        }

        public void setTextLoadFailed(String text) {
            _textLoadFailed = text;
            if (_status == DragViewStatus.LoadFailed) {
                _hintTextView.setText(text);
            }
        }

        public void setArrowImage(Drawable drawable) {
            _arrowView.setImageDrawable(drawable);
        }

        /**
         * Repeating the current status does nothing, so the arrow animations start only on a real
         * change.
         */
        public void setStatus(DragViewStatus status) {
            if (_status != status) {
                switch (status) {
                    case None: {
                        _arrowView.clearAnimation();
                        _arrowView.setVisibility(View.VISIBLE);
                        _loadingHintView.setVisibility(View.GONE);
                        _hintTextView.setText(_textDragToLoad);
                        break;
                    }
                    case DragToLoad: {
                        _arrowView.setVisibility(View.VISIBLE);
                        _loadingHintView.setVisibility(View.GONE);
                        _hintTextView.setText(_textDragToLoad);
                        // The arrow turns back only when coming from ReleaseToLoad; entering
                        // DragToLoad from Loading or LoadFailed shows it with no animation.
                        if (_status == DragViewStatus.ReleaseToLoad) {
                            _arrowView.clearAnimation();
                            _arrowView.startAnimation(_arrowAniRevert);
                        }
                        break;
                    }
                    case ReleaseToLoad: {
                        _arrowView.setVisibility(View.VISIBLE);
                        _loadingHintView.setVisibility(View.GONE);
                        _hintTextView.setText(_textReleaseToLoad);
                        // The arrow turns only when coming directly from DragToLoad, so a new drag
                        // after a failure switches the prompt without rotating.
                        if (_status == DragViewStatus.DragToLoad) {
                            _arrowView.clearAnimation();
                            _arrowView.startAnimation(_arrowAni);
                        }
                        break;
                    }
                    case Loading: {
                        _arrowView.clearAnimation();
                        _arrowView.setVisibility(View.GONE);
                        _loadingHintView.setVisibility(View.VISIBLE);
                        _hintTextView.setText(_textLoading);
                        break;
                    }
                    case LoadFinish: {
                        _arrowView.clearAnimation();
                        _arrowView.setVisibility(View.GONE);
                        _loadingHintView.setVisibility(View.GONE);
                        _hintTextView.setText(_textLoadFinish);
                        break;
                    }
                    case LoadFailed: {
                        _arrowView.clearAnimation();
                        _arrowView.setVisibility(View.VISIBLE);
                        _loadingHintView.setVisibility(View.GONE);
                        _hintTextView.setText(_textLoadFailed);
                        break;
                    }
                    default: {
                        EvLog.assertMsg(getClass().getSimpleName(), "should not go here");
                        break;
                    }
                }
                // Stored after the switch, because the cases above compare against the previous
                // status to choose an animation.
                _status = status;
            }
        }

        public DragViewStatus getStatus() {
            return _status;
        }

        /**
         * Builds the child views, then moves from None to DragToLoad so the first state applies
         * its visibility and text.
         */
        private void init(Context context) {
            // The minimum height of 44 is scaled by the screen density, so a density of 2.0 gives
            // 88 px; this natural height is what the table measures for offsets and percentages.
            setMinimumHeight((int) (44 * EvUIKit.getScreenDensity(context)));

            LinearLayout layoutContainer = new LinearLayout(context);
            addView(layoutContainer);
            ((RelativeLayout.LayoutParams) layoutContainer.getLayoutParams())
                    .addRule(RelativeLayout.CENTER_IN_PARENT);
            layoutContainer.setOrientation(LinearLayout.HORIZONTAL);

            _arrowView = new ImageView(context);
            layoutContainer.addView(_arrowView);
            ((LinearLayout.LayoutParams) _arrowView.getLayoutParams()).gravity = Gravity.CENTER;
            _arrowAni = new EvBasicAnimation();
            _arrowAni.rotateZTo = 180;
            _arrowAni.setDuration(250);
            _arrowAni.setFillAfter(true);
            _arrowAniRevert = new EvBasicAnimation();
            _arrowAniRevert.rotateZFrom = 180;
            _arrowAniRevert.setDuration(250);
            _arrowAniRevert.setFillAfter(true);

            // The spinner is added visible, and the DragToLoad state set at the end of init hides
            // it.
            _loadingHintView = new ProgressBar(context);
            layoutContainer.addView(_loadingHintView);

            _hintTextView = new TextView(context);
            layoutContainer.addView(_hintTextView);
            ((LinearLayout.LayoutParams) _hintTextView.getLayoutParams()).gravity = Gravity.CENTER;
            _hintTextView.setMinimumWidth((int) (80 * EvUIKit.getScreenDensity(context)));
            _hintTextView.setTextSize(EvFrameworkResManager.getInstance().styleCommon()
                    .textSizeBig);
            _hintTextView.setTextColor(Color.LTGRAY);

            // The explicit None makes the following setStatus call pass its change check and apply
            // the DragToLoad layout.
            _status = DragViewStatus.None;
            setStatus(DragViewStatus.DragToLoad);
        }
    }
}
