/*
 * Draws a scrolling level chart on an Android View: evenly spaced separator lines, tone bars
 * placed by level and horizontal virtual position, and a pointer with optional animated images
 * showing the current sung level. Callers configure images and sizes through setters or
 * copySettingFrom, then call start(), which validates the setup, runs the subclass's onStart and
 * moves to step 0. Later calls to updateToVirtualStep must pass strictly increasing steps.
 * Subclasses fill the tone list and the shared pointer data through the protected accessors, and
 * onDraw paints whatever those hold. Each ToneViewData records, as start/end pairs of offsets,
 * where the singer matched its level, and the drawing colours the bar and its dots from those
 * pairs.
 */
package com.cynonex.MobileKTV.intonation.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.cynonex.EvFramework.EvUIKit.EvMargin;
import com.cynonex.EvFramework.res.EvFrameworkResManager;
import com.cynonex.EvFramework.util.EvLog;

import java.util.ArrayList;
import java.util.List;

public abstract class IntonationViewBase extends View implements VirtualStepProtocol {
    /**
     * yForLevel calls getToneLevelTotal only while separator alignment is off; the code shown here
     * does not call getNextToneAfterVirtualOffset.
     */
    public static interface IntonationDataSource {
        IntonationToneData getNextToneAfterVirtualOffset(long virtualOffset);

        int getToneLevelTotal();
    }

    /**
     * ByValue stores the level as given; ForceMatch pins the displayed level to a reference level
     * captured on the first ForceMatch; ForceMismatch drops that reference so the next ForceMatch
     * captures a new one.
     */
    public static enum PointerLevelMatchType {
        ByValue,
        ForceMatch,
        ForceMismatch
    }

    /**
     * level -1 keeps drawPointer from drawing anything, and levelRef -1 makes it pick pointer
     * image 0. virtualX is in the same virtual units as tone positions and is set by subclasses
     * through getPointerViewData.
     */
    public static class PointerViewData {
        public int level = -1;
        public int levelRef = -1;
        public long virtualX = 0;

        protected PointerViewData() {

        }
    }

    /**
     * One tone bar on screen: data gives its level and length, virtualX its left edge in
     * view-virtual units, and the key-point list the matched stretches measured from the tone's
     * own start.
     */
    public static class ToneViewData {
        /**
         * Static and reassigned by every setSelfVirtualSize call, so all views share the last size
         * set; with the default size of 5000 they become 333 and 83.
         */
        private static long TOLERANCE_FIRST = 200;
        private static long TOLERANCE_CENTER = 50;

        public IntonationToneData data = null;
        public long virtualX = 0;

        /**
         * updateToVirtualOffset only ever appends two entries at once, so entries come in pairs
         * (start, end); drawTone reads them as index i-1 and i for odd i.
         */
        final List<Long> _listKeyPointList = new ArrayList<Long>();
        boolean _bNeedUpdateKeyPoint = true;

        /**
         * True while the last accepted offset lay inside an open matched stretch, whose end is
         * then the last list entry. _offsetOld starts at -1 so that offset 0 is accepted.
         */
        private boolean _bMatchOld = false;
        private long _offsetOld = -1;

        public ToneViewData(IntonationToneData data) {
            this.data = data;
        }

        /**
         * Reuses the previous match state, so an open stretch keeps growing and a closed one stays
         * closed.
         */
        public void updateToVirtualOffset(long offset) {
            updateToVirtualOffset(offset, _bMatchOld);
        }

        /**
         * Folds one time sample into the key-point pairs; offsets must strictly increase or the
         * call is ignored. Example with tolerances 333/83: match at 100 gives [0,100]; mismatch at
         * 150 closes it; match at 170 is within 83 of 100, so the old pair reopens as [0,170];
         * mismatch at 400, then match at 500 gives [0,170,500,500].
         */
        public void updateToVirtualOffset(long offset, boolean bMatch) {
            if (offset <= _offsetOld) {
                // wrong direction
                return;
            }

            // Once past the tone's end, an open stretch is clamped to end exactly at virtualLength
            // and closed, even if the sample jumped well beyond it.
            if (offset >= data.virtualLength) {
                if (_offsetOld < data.virtualLength && _bMatchOld && !_listKeyPointList.isEmpty()) {
                    _listKeyPointList.set(_listKeyPointList.size() - 1, data.virtualLength);

                    _bMatchOld = false;
                }
            } else {
                if (_bMatchOld) {
                    // check sustain in last tone
                    if (bMatch) {
                        // add new point to last tone
                        _listKeyPointList.set(_listKeyPointList.size() - 1, offset);
                    } else {
                        _bMatchOld = false;
                    }
                } else {
                    // check start of new tone
                    if (bMatch) {
                        // For the first stretch a match that comes early (within TOLERANCE_FIRST)
                        // is counted from the tone's start, so a slightly late start still colours
                        // the bar from its left edge.
                        if (_listKeyPointList.isEmpty()) {
                            // check should ignore begin part, add a dummy first min key point
                            if (offset <= TOLERANCE_FIRST) {
                                // use begin position to match
                                _listKeyPointList.add(0L);
                            } else {
                                // ignore begin position, use current to match
                                _listKeyPointList.add(offset);
                            }
                            // Second entry of the pair: the end, which later matched samples move
                            // forward.
                            _listKeyPointList.add(offset);
                        } else {
                            // all except first key point
                            if (offset - _listKeyPointList.get(_listKeyPointList.size() - 1) <= TOLERANCE_CENTER) {
                                // add to same last key-value pair
                                _listKeyPointList.set(_listKeyPointList.size() - 1, offset);
                            } else {
                                // add as new key-value pair
                                _listKeyPointList.add(offset);
                                // A new pair starts as zero width, start equal to end, and grows
                                // on later matched samples.
                                _listKeyPointList.add(offset);
                            }
                        }
                        _bMatchOld = true;
                    }
                }
            }

            _offsetOld = offset;
        }

    }

    private IntonationDataSource _dataSource = null;

    /**
     * Insets in pixels for the drawing area; setContentMargin swaps null for EvMargin.Zero, so
     * drawing code reads it without null checks.
     */
    private EvMargin _contentMargin = null;

    // length of the virtual area, trail (beyond virtual size) will be cut
    private long _selfVirtualSize = 0;
    private long _virtualStepBeforeStart = 0;
    private long _virtualStepBeforeStartMin = 0;
    private long _virtualStepAfterStop = 0;

    /**
     * When true, levels map onto separator line positions; when false, yForLevel spreads them over
     * the data source's level count.
     */
    private boolean _alignToSeparatorLine = true;

    // pointer moving along with time
    private List<Drawable> _pointerImageList = null;

    // pointer image for sing
    private List<Drawable> _floatingPointerImageList = null;
    /**
     * Number of accepted virtual steps per frame of the floating pointer animation.
     */
    private int _floatingPointerUpdateInterval = 4;

    // line showing pointer position
    private Drawable _pointerLineImage = null;

    // (offset / tolerance) to divide current pointer level
    private int _pointerOffsetTolerance = 1;

    // tone image
    private Drawable _toneImageNormal = null;
    /**
     * The match image is drawn only inside key-point pairs; the mismatch image covers the bar from
     * its left edge up to the pointer.
     */
    private Drawable _toneImageMatch = null;
    private Drawable _toneImageMismatch = null;

    // floating tone dot image
    private long _floatingToneDotImageGap = 60;
    /**
     * Widens each matched pair by this much on both sides when a dot is judged matched; init
     * overwrites these field defaults with values derived from the virtual size.
     */
    private long _floatingToneDotImageTolerance = 3;
    private long _floatingToneDotImageMarginLeft = 12;
    private long _floatingToneDotImageMarginRight = 12;
    private Drawable _floatingToneDotImageNormal = null;
    private Drawable _floatingToneDotImageMatch = null;
    private Drawable _floatingToneDotImageMismatch = null;

    // line showing separate tones level (not aligned)
    private Paint _separatorLineStyle = null;
    /**
     * Fewer than 2 lines leaves no separator array, and onDraw then paints nothing at all.
     */
    private int _separatorLineNum = 0;

    // running status
    private boolean _bStart = false;
    /**
     * Last accepted step; updateToVirtualStep takes only larger values.
     */
    private long _virtualStepCur = 0;
    /**
     * Starts true so the first checkUpdateSetting after start runs onUpdateSetting.
     */
    private boolean _bNeedUpdateSetting = true;

    private PointerViewData _pointerViewData = new PointerViewData();
    /**
     * Counts steps up to _floatingPointerUpdateInterval; the index then advances and wraps around
     * the floating image list.
     */
    private int _floatingPointerFrame = 0;
    private int _floatingPointerImageIndex = 0;

    // buffer & status
    private float[] _arraySeparatorLineY = null;
    private EvMargin _separatorLineYLastUpdateContentMargin = null;
    /**
     * Line count and view size used for the last separator computation; -1 makes the first check
     * differ.
     */
    private int _separatorLineYLastUpdateLineNum = -1;
    private int _separatorLineYLastUpdateSelfWidth = -1;
    private int _separatorLineYLastUpdateSelfHeight = -1;

    /**
     * Drawn in list order, so later tones paint over earlier ones where they overlap; subclasses
     * reach it only through the protected wrappers.
     */
    private List<ToneViewData> _toneViewDataList = new ArrayList<ToneViewData>();

    public IntonationViewBase(Context context) {
        super(context);
        init(context);
    }

    public IntonationViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IntonationViewBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Copies configuration, not running state. Drawables, lists, Paint and margin are passed by
     * reference, so both views end up holding the same objects and calling setBounds on them.
     * setContentMargin comes after setSeparatorLineNum because only it recomputes separator
     * positions, and that computation then uses the copied count.
     */
    public void copySettingFrom(IntonationViewBase another) {
        setDataSource(another.getDataSource());
        setSelfVirtualSize(another.getSelfVirtualSize());
        setVirtualStepBeforeStart(another.getVirtualStepBeforeStart());
        setVirtualStepBeforeStartMin(another.getVirtualStepBeforeStartMin());
        setVirtualStepAfterStop(another.getVirtualStepAfterStop());

        setAlignToSeparatorLine(another.isAlignToSeparatorLine());
        setPointerImageList(another.getPointerImageList());

        setPointerLineImage(another.getPointerLineImage());

        setPointerOffsetTolerance(another.getPointerOffsetTolerance());

        setToneImage(another.getToneImageNormal(), another.getToneImageMatch(), another.getToneImageMismatch());

        setSeparatorLineStyle(another.getSeparatorLineStyle());
        setSeparatorLineNum(another.getSeparatorLineNum());
        setContentMargin(another.getContentMargin());

        setFloatingPointerImageList(another.getFloatingPointerImageList());
        setFloatingPointerUpdateInterval(another.getFloatingPointerUpdateInterval());

        setFloatingToneDotImageGap(another.getFloatingToneDotImageGap());
        setFloatingToneDotImageMargin(another.getFloatingToneDotImageMarginLeft(), another.getFloatingToneDotImageMarginRight());
        setFloatingToneDotImageTolerance(another.getFloatingToneDotImageTolerance());
        setFloatingToneDotImage(another.getFloatingToneDotImageNormal(), another.getFloatingToneDotImageMatch(),
                another.getFloatingToneDotImageMismatch());
    }

    public void setDataSource(IntonationDataSource dataSource) {
        _dataSource = dataSource;
    }

    public IntonationDataSource getDataSource() {
        return _dataSource;
    }

    /**
     * Recomputes separator positions right away, using the current view size, which is 0 before
     * the first layout.
     */
    public void setContentMargin(EvMargin margin) {
        if (margin != null) {
            _contentMargin = margin;
        } else {
            _contentMargin = EvMargin.Zero;
        }

        updateArraySeparatorLineY();
    }

    public EvMargin getContentMargin() {
        return _contentMargin;
    }

    /**
     * Also resets the static tolerances for every ToneViewData, in integer arithmetic: 5000 gives
     * 5000/15 = 333 and 333/4 = 83. The floating-dot gap and margins are not rederived here.
     */
    public void setSelfVirtualSize(long selfVirtualSize) {
        _selfVirtualSize = selfVirtualSize;

        ToneViewData.TOLERANCE_FIRST = selfVirtualSize / 15;
        ToneViewData.TOLERANCE_CENTER = ToneViewData.TOLERANCE_FIRST / 4;
    }

    public long getSelfVirtualSize() {
        return _selfVirtualSize;
    }

    public void setVirtualStepBeforeStart(long virtualStepBeforeStart) {
        _virtualStepBeforeStart = virtualStepBeforeStart;
    }

    public long getVirtualStepBeforeStart() {
        return _virtualStepBeforeStart;
    }

    public void setVirtualStepBeforeStartMin(long virtualStepBeforeStartMin) {
        _virtualStepBeforeStartMin = virtualStepBeforeStartMin;
    }

    public long getVirtualStepBeforeStartMin() {
        return _virtualStepBeforeStartMin;
    }

    public void setVirtualStepAfterStop(long virtualStepAfterStop) {
        _virtualStepAfterStop = virtualStepAfterStop;
    }

    public long getVirtualStepAfterStop() {
        return _virtualStepAfterStop;
    }

    public void setAlignToSeparatorLine(boolean alignToSeparatorLine) {
        _alignToSeparatorLine = alignToSeparatorLine;
    }

    public boolean isAlignToSeparatorLine() {
        return _alignToSeparatorLine;
    }

    public void setPointerImageList(List<Drawable> pointerImageList) {
        _pointerImageList = pointerImageList;
    }

    public List<Drawable> getPointerImageList() {
        return _pointerImageList;
    }

    public void setFloatingPointerImageList(List<Drawable> floatingPointerImageList) {
        _floatingPointerImageList = floatingPointerImageList;
    }

    public List<Drawable> getFloatingPointerImageList() {
        return _floatingPointerImageList;
    }

    public void setFloatingPointerUpdateInterval(int interval) {
        _floatingPointerUpdateInterval = interval;
    }

    public int getFloatingPointerUpdateInterval() {
        return _floatingPointerUpdateInterval;
    }

    public void setPointerLineImage(Drawable pointerLineImage) {
        _pointerLineImage = pointerLineImage;
    }

    public Drawable getPointerLineImage() {
        return _pointerLineImage;
    }

    public void setPointerOffsetTolerance(int pointerOffsetTolerance) {
        _pointerOffsetTolerance = pointerOffsetTolerance;
    }

    public int getPointerOffsetTolerance() {
        return _pointerOffsetTolerance;
    }

    public void setToneImage(Drawable normal, Drawable match, Drawable mismatch) {
        _toneImageNormal = normal;
        _toneImageMatch = match;
        _toneImageMismatch = mismatch;
    }

    public Drawable getToneImageNormal() {
        return _toneImageNormal;
    }

    public Drawable getToneImageMatch() {
        return _toneImageMatch;
    }

    public Drawable getToneImageMismatch() {
        return _toneImageMismatch;
    }

    public void setFloatingToneDotImageGap(long gap) {
        _floatingToneDotImageGap = gap;
    }

    public long getFloatingToneDotImageGap() {
        return _floatingToneDotImageGap;
    }

    public void setFloatingToneDotImageTolerance(long tolerance) {
        _floatingToneDotImageTolerance = tolerance;
    }

    public long getFloatingToneDotImageTolerance() {
        return _floatingToneDotImageTolerance;
    }

    public void setFloatingToneDotImageMargin(long left, long right) {
        _floatingToneDotImageMarginLeft = left;
        _floatingToneDotImageMarginRight = right;
    }

    public long getFloatingToneDotImageMarginLeft() {
        return _floatingToneDotImageMarginLeft;
    }

    public long getFloatingToneDotImageMarginRight() {
        return _floatingToneDotImageMarginRight;
    }

    public void setFloatingToneDotImage(Drawable normal, Drawable match, Drawable mismatch) {
        _floatingToneDotImageNormal = normal;
        _floatingToneDotImageMatch = match;
        _floatingToneDotImageMismatch = mismatch;
    }

    public Drawable getFloatingToneDotImageNormal() {
        return _floatingToneDotImageNormal;
    }

    public Drawable getFloatingToneDotImageMatch() {
        return _floatingToneDotImageMatch;
    }

    public Drawable getFloatingToneDotImageMismatch() {
        return _floatingToneDotImageMismatch;
    }

    /**
     * A null style is replaced by a new Paint with a fixed colour, so drawSeparatorLine never gets
     * a null Paint.
     */
    public void setSeparatorLineStyle(Paint style) {
        if (style == null) {
            _separatorLineStyle = new Paint();
            _separatorLineStyle.setColor(0x40888888);
        } else {
            _separatorLineStyle = style;
        }
    }

    public Paint getSeparatorLineStyle() {
        return _separatorLineStyle;
    }

    /**
     * Does not recompute line positions; the new count takes effect on the next onLayout or
     * setContentMargin.
     */
    public void setSeparatorLineNum(int separatorLineNum) {
        _separatorLineNum = separatorLineNum;
    }

    public int getSeparatorLineNum() {
        return _separatorLineNum;
    }

    /**
     * Needs a data source, at least one non-empty pointer image list and at least one tone image;
     * if any is missing it logs and stays stopped. A second call while running does nothing.
     */
    public final void start() {
        if (_bStart) {
            return;
        }

        if (_dataSource == null) {
            EvLog.assertMsg(getClass().getSimpleName(), "data source not set");
            return;
        }
        if ((_pointerImageList == null || _pointerImageList.isEmpty())
                && (_floatingPointerImageList == null || _floatingPointerImageList.isEmpty())) {
            EvLog.assertMsg(getClass().getSimpleName(), "pointer image not set");
            return;
        }
        if (_toneImageNormal == null && _toneImageMatch == null && _toneImageMismatch == null) {
            EvLog.assertMsg(getClass().getSimpleName(), "tone image not set");
            return;
        }

        _bStart = true;
        // The step reads 0 while onStart runs; it is then set to -1 so that the following
        // updateToVirtualStep(0) passes the strictly-increasing check.
        _virtualStepCur = 0;
        _floatingPointerFrame = 0;
        _floatingPointerImageIndex = 0;

        onStart();

        _virtualStepCur = -1;
        updateToVirtualStep(0);
        requestUpdate();
    }

    public final boolean isStarted() {
        return _bStart;
    }

    @Override
    public final long getCurVirtualStep() {
        return _virtualStepCur;
    }

    @Override
    public final void updateToVirtualStep(long virtualStep) {
        if (!_bStart) {
            // not started
            return;
        }

        if (virtualStep <= _virtualStepCur) {
            // wrong time sequence
            return;
        }

        _virtualStepCur = virtualStep;

        if (_floatingPointerImageList != null) {
            ++_floatingPointerFrame;
            if (_floatingPointerFrame >= _floatingPointerUpdateInterval) {
                _floatingPointerFrame = 0;

                requestUpdate();

                ++_floatingPointerImageIndex;
                // Wraps to 0; with an empty list the index also ends at 0, and drawPointer's size
                // check skips drawing.
                if (_floatingPointerImageIndex >= _floatingPointerImageList.size()) {
                    _floatingPointerImageIndex = 0;
                }
            }
        }

        checkUpdateSetting();
        onUpdateToVirtualStep(virtualStep);
    }

    public final void setPointerLevel(int level) {
        setPointerLevel(level, PointerLevelMatchType.ByValue);
    }

    /**
     * Goes through the overridable hook, so subclasses can intercept every level change.
     */
    public final void setPointerLevel(int level, PointerLevelMatchType matchType) {
        onUpdatePointerLevel(level, matchType);
    }

    /**
     * The redraw check compares against the stored level, which after a ForceMatch is levelRef.
     * Example: ForceMatch at 5 with no reference stores level 5 and levelRef 5; a later ForceMatch
     * at 7 requests a redraw but stores 5 again. ByValue leaves levelRef as it is, so drawPointer
     * can choose an image by distance from it.
     */
    protected void onUpdatePointerLevel(int level, PointerLevelMatchType matchType) {
        if (_pointerViewData.level != level) {
            requestUpdate();
        }

        _pointerViewData.level = level;

        switch (matchType) {
            case ForceMatch:
                if (_pointerViewData.levelRef < 0) {
                    _pointerViewData.levelRef = level;
                }
                _pointerViewData.level = _pointerViewData.levelRef;
                break;

            case ForceMismatch:
                // mis-match was set
                _pointerViewData.levelRef = -1;
                break;

            case ByValue:
            default:
                break;
        }
    }

    /**
     * Keeps tones and pointer data in place and requests one last redraw so the stopped state is
     * shown.
     */
    public final void stop() {
        if (!_bStart) {
            return;
        }

        _bStart = false;

        onStop();
        requestUpdate();
    }

    /**
     * Deferred: onUpdateSetting runs at the next accepted step or onDraw, and only while started,
     * so a change made before start waits until then.
     */
    public final void updateSetting() {
        _bNeedUpdateSetting = true;
        requestUpdate();
    }

    private void checkUpdateSetting() {
        if (!_bNeedUpdateSetting) {
            return;
        }

        if (!_bStart) {
            return;
        }

        onUpdateSetting();

        _bNeedUpdateSetting = false;
    }

    /**
     * Uses postInvalidate, which Android allows from threads other than the UI thread.
     */
    protected final void requestUpdate() {
        _requestUpdate();
    }

    /**
     * Returns the live object, not a copy; subclasses write virtualX and levels straight into what
     * drawPointer reads.
     */
    protected PointerViewData getPointerViewData() {
        return _pointerViewData;
    }

    protected final void addToneViewData(ToneViewData data) {
        _addToneViewData(data);
    }

    protected final void removeToneViewData(int index) {
        _removeToneViewData(index);
    }

    protected final void removeAllToneViewData() {
        _removeAllToneViewData();
    }

    protected final ToneViewData getToneViewData(int index) {
        return _getToneViewData(index);
    }

    protected final int getToneViewDataCount() {
        return _getToneViewDataCount();
    }

    /**
     * Order matters: the virtual size is set before the dot values derived from it, giving a gap
     * of 5000/50 = 100, a tolerance of 100/20 = 5 and margins of 100/5 = 20. The separator count
     * is set before setContentMargin so the first computation uses 10 lines.
     */
    private void init(Context context) {
        setDataSource(null);

        setSelfVirtualSize(5000);
        setVirtualStepBeforeStart(10000);
        setVirtualStepBeforeStartMin(500);
        setVirtualStepAfterStop(500);

        setAlignToSeparatorLine(true);

        setPointerImageList(null);
        setPointerLineImage(null);

        setToneImage(null, null, null);

        setSeparatorLineStyle(null);
        setSeparatorLineNum(10);

        setContentMargin(new EvMargin(0, EvFrameworkResManager.getInstance().styleCommon().widgetSpace,
                0, EvFrameworkResManager.getInstance().styleCommon().widgetSpace));

        _floatingPointerFrame = 0;
        _floatingPointerImageIndex = 0;

        setFloatingPointerImageList(null);
        setFloatingPointerUpdateInterval(4);

        setFloatingToneDotImageGap(getSelfVirtualSize() / 50);
        setFloatingToneDotImageTolerance(getFloatingToneDotImageGap() / 20);
        setFloatingToneDotImageMargin(getFloatingToneDotImageGap() / 5, getFloatingToneDotImageGap() / 5);

        setFloatingToneDotImage(null, null, null);
    }

    private void updateArraySeparatorLineY() {
        // check need update
        if (_separatorLineYLastUpdateContentMargin == _contentMargin &&
                _separatorLineNum == _separatorLineYLastUpdateLineNum &&
                getWidth() == _separatorLineYLastUpdateSelfWidth &&
                getHeight() == _separatorLineYLastUpdateSelfHeight) {
            // not need
            return;
        }

        _separatorLineYLastUpdateLineNum = _separatorLineNum;
        _separatorLineYLastUpdateSelfWidth = getWidth();
        _separatorLineYLastUpdateSelfHeight = getHeight();

        // update
        if (_separatorLineNum < 2 || getHeight() < _contentMargin.top + _contentMargin.bottom) {
            // no separator line
            _arraySeparatorLineY = null;
            return;
        }

        _arraySeparatorLineY = new float[_separatorLineNum];
        float height = getHeight() - _contentMargin.top - _contentMargin.bottom;
        int numTmp = _separatorLineNum - 1;
        for (int i = 0; i < _separatorLineNum; ++i) {
            _arraySeparatorLineY[i] = _contentMargin.top + height * (numTmp - i) / numTmp;
        }
    }

    /**
     * Aligned mode passes -1, which makes the two-argument version index the separator array.
     */
    private float yForLevel(int level) {
        return yForLevel(level, !_alignToSeparatorLine && _dataSource != null ? _dataSource.getToneLevelTotal() : -1);
    }

    /**
     * When the total does not exceed the level, the level must be a valid separator index.
     * Otherwise it spreads levels over the full view height, ignoring margins: total 5, height 100
     * puts level 0 at 100 and level 4 at 0.
     */
    private float yForLevel(int level, int overrideTotalLevel) {
        if (overrideTotalLevel <= level) {
            return _arraySeparatorLineY[level];
        } else {
            int tmp = overrideTotalLevel - 1;
            return (float) getHeight() * (tmp - level) / tmp;
        }
    }

    private final void _requestUpdate() {
        postInvalidate();
    }

    private final void _addToneViewData(ToneViewData data) {
        _toneViewDataList.add(data);
    }

    private final void _removeToneViewData(int index) {
        _toneViewDataList.remove(index);
    }

    private final void _removeAllToneViewData() {
        _toneViewDataList.clear();
    }

    private final ToneViewData _getToneViewData(int index) {
        return _toneViewDataList.get(index);
    }

    private final int _getToneViewDataCount() {
        return _toneViewDataList.size();
    }

    /**
     * Width and height change on layout, so separator positions are recomputed here.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        updateArraySeparatorLineY();
    }

    /**
     * Settings are applied first so onUpdateSetting's changes show in this frame. Without
     * separator lines nothing is drawn, and tones and pointer also need a data source.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        checkUpdateSetting();

        super.onDraw(canvas);

        if (_arraySeparatorLineY == null) {
            return;
        }

        drawSeparatorLine(canvas);

        if (_dataSource == null) {
            return;
        }
        drawTone(canvas);
        drawPointer(canvas);
    }

    private void drawSeparatorLine(Canvas canvas) {
        for (int i = 0; i < _arraySeparatorLineY.length; ++i) {
            canvas.drawLine(0, _arraySeparatorLineY[i], getWidth(), _arraySeparatorLineY[i], _separatorLineStyle);
        }
    }

    /**
     * The bar height comes from the first non-null tone image. unit converts virtual units to
     * pixels: width 1000, side margins 0 and virtual size 5000 give 0.2, so a tone at virtualX
     * 1000 with length 500 spans x 200 to 300. Layers: normal bar, then mismatch up to the
     * pointer, then match over each matched pair.
     */
    private void drawTone(Canvas canvas) {
        float height = 0;
        if (_toneImageNormal != null) {
            height = _toneImageNormal.getIntrinsicHeight();
        } else if (_toneImageMatch != null) {
            height = _toneImageMatch.getIntrinsicHeight();
        } else if (_toneImageMismatch != null) {
            height = _toneImageMismatch.getIntrinsicHeight();
        }
        if (height <= 0) {
            // invalid tone image
            return;
        }

        // draw tone
        float unit = (float) (getWidth() - _contentMargin.left - _contentMargin.right) / _selfVirtualSize;
        for (int indexTone = 0; indexTone < _toneViewDataList.size(); ++indexTone) {
            ToneViewData td = _toneViewDataList.get(indexTone);

            // Skips tones wholly right of the visible virtual range or wholly left of 0.
            if (td.virtualX > _selfVirtualSize || td.virtualX + td.data.virtualLength < 0) {
                // out of draw range
                continue;
            }

            int y = (int) yForLevel(td.data.level);
            int left = _contentMargin.left + (int) (td.virtualX * unit);
            int right = (int) (left + td.data.virtualLength * unit);
            int top = (int) (y - height / 2);
            int bottom = (int) (top + height);

            // draw normal tone
            if (_toneImageNormal != null) {
                canvas.save();

                _toneImageNormal.setBounds(left, top, right, bottom);

                canvas.clipRect(left, top, right, bottom);
                _toneImageNormal.draw(canvas);

                canvas.restore();
            }

            // draw mismatch tone
            if (_toneImageMismatch != null) {
                canvas.save();

                canvas.clipRect(left, top, right, bottom);
                // The second clip narrows the first to the stretch from the bar's left edge to the
                // pointer, so only the part already passed gets the mismatch look.
                canvas.clipRect(left, top, left + (_pointerViewData.virtualX - td.virtualX) * unit, bottom);

                _toneImageMismatch.setBounds(left, top, right, bottom);
                _toneImageMismatch.draw(canvas);

                canvas.restore();
            }

            // draw match tone
            if (_toneImageMatch != null) {
                for (int i = 1; i < td._listKeyPointList.size(); i += 2) {
                    canvas.save();

                    long virtualMatchLeft = td._listKeyPointList.get(i - 1).longValue() + td.virtualX;
                    long virtualMatchRight = td._listKeyPointList.get(i).longValue() + td.virtualX;
                    // Region.Op.REPLACE replaces the clip with the pair's own range instead of
                    // intersecting it; the drawable's bounds still limit the image to the bar.
                    canvas.clipRect(virtualMatchLeft * unit + _contentMargin.left, top,
                            virtualMatchRight * unit + _contentMargin.left, bottom, Region.Op.REPLACE);

                    _toneImageMatch.setBounds(left, top, right, bottom);
                    _toneImageMatch.draw(canvas);

                    canvas.restore();
                }
            }

            // draw floating point on tone
            if (_floatingToneDotImageGap > 0 &&
                    (_floatingToneDotImageNormal != null || _floatingToneDotImageMatch != null || _floatingToneDotImageMismatch != null)) {
                // Half of what is left after whole gaps fit between the dot margins, so the dots
                // are centred. Example: length 500, margins 20, gap 100: 460 % 100 = 60, half is
                // 30, giving dots at 50, 150, 250, 350 and 450 (posEnd 450).
                long tmpGap = (td.data.virtualLength - _floatingToneDotImageMarginLeft - _floatingToneDotImageMarginRight)
                        % _floatingToneDotImageGap / 2;
                // inner use virtual offset to draw
                long posEnd = td.data.virtualLength - _floatingToneDotImageMarginRight - tmpGap;

                for (long pos = _floatingToneDotImageMarginLeft + tmpGap; pos <= posEnd; pos += _floatingToneDotImageGap) {
                    int xTmp = (int) (_contentMargin.left
                            + (getWidth() - _contentMargin.left - _contentMargin.right) * (td.virtualX + pos) / _selfVirtualSize);

                    // Dots at or before the current step are judged: matched if inside any pair
                    // widened by the tolerance, otherwise mismatched. Later dots use the normal
                    // image. A matched dot with no match image draws nothing and does not fall
                    // back to the mismatch image.
                    if (td.data.virtualOffset + pos <= _virtualStepCur) {
                        // should have draw
                        boolean bMatch = false;
                        int iKeyPoint = 1;
                        while (iKeyPoint < td._listKeyPointList.size()) {
                            if (pos < td._listKeyPointList.get(iKeyPoint - 1).longValue() - _floatingToneDotImageTolerance ||
                                    pos > td._listKeyPointList.get(iKeyPoint).longValue() + _floatingToneDotImageTolerance) {
                                // not in this tone segment, ignore pair
                                iKeyPoint += 2;
                                continue;
                            }

                            // in tone, match
                            if (_floatingToneDotImageMatch != null) {
                                int xMatch = xTmp - _floatingToneDotImageMatch.getIntrinsicWidth() / 2;
                                int yMatch = y - _floatingToneDotImageMatch.getIntrinsicHeight() / 2;
                                _floatingToneDotImageMatch.setBounds(xMatch, yMatch,
                                        _floatingToneDotImageMatch.getIntrinsicWidth() + xMatch,
                                        _floatingToneDotImageMatch.getIntrinsicHeight() + yMatch);
                                _floatingToneDotImageMatch.draw(canvas);
                            }
                            bMatch = true;
                            break;
                        }

                        if (!bMatch && _floatingToneDotImageMismatch != null) {
                            // not match
                            int xMismatch = xTmp - _floatingToneDotImageMismatch.getIntrinsicWidth() / 2;
                            int yMismatch = y - _floatingToneDotImageMismatch.getIntrinsicHeight() / 2;
                            _floatingToneDotImageMismatch.setBounds(xMismatch, yMismatch,
                                    _floatingToneDotImageMismatch.getIntrinsicWidth() + xMismatch,
                                    _floatingToneDotImageMismatch.getIntrinsicHeight() + yMismatch);
                            _floatingToneDotImageMismatch.draw(canvas);
                        }
                    } else {
                        // should not have, use normal
                        if (_floatingToneDotImageNormal != null) {
                            int xNormal = xTmp - _floatingToneDotImageNormal.getIntrinsicWidth() / 2;
                            int yNormal = y - _floatingToneDotImageNormal.getIntrinsicHeight() / 2;
                            _floatingToneDotImageNormal.setBounds(xNormal, yNormal,
                                    _floatingToneDotImageNormal.getIntrinsicWidth() + xNormal,
                                    _floatingToneDotImageNormal.getIntrinsicHeight() + yNormal);
                            _floatingToneDotImageNormal.draw(canvas);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws nothing until a level is set and the pointer lies in [0, virtual size). Images hang to
     * the left of the pointer x: the line is centred on it, the pointer image is a square sized by
     * its intrinsic height ending at x, and the floating image ends at x and is drawn last, on
     * top.
     */
    private void drawPointer(Canvas canvas) {
        if (_pointerViewData.level < 0 || _pointerViewData.virtualX < 0 || _pointerViewData.virtualX >= _selfVirtualSize) {
            // not to start yet
            return;
        }

        float unit = (float) (getWidth() - _contentMargin.left - _contentMargin.right) / _selfVirtualSize;
        float x = _contentMargin.left + _pointerViewData.virtualX * unit;
        float y = yForLevel(_pointerViewData.level);

        // draw pointer line
        if (_pointerLineImage != null) {
            _pointerLineImage.setBounds((int) (x - _pointerLineImage.getIntrinsicWidth() / 2), 0,
                    (int) (_pointerLineImage.getIntrinsicWidth() / 2 + x), getHeight());
            _pointerLineImage.draw(canvas);
        }

        // draw pointer
        Drawable imagePointer = null;
        if (_pointerImageList != null && !_pointerImageList.isEmpty()) {
            if (_pointerViewData.levelRef < 0) {
                // match
                imagePointer = _pointerImageList.get(0);
            } else {
                // mis-match
                int levelOffset = Math.abs(_pointerViewData.level - _pointerViewData.levelRef) / _pointerOffsetTolerance;
                if (levelOffset < _pointerImageList.size()) {
                    imagePointer = _pointerImageList.get(levelOffset);
                } else {
                    imagePointer = _pointerImageList.get(_pointerImageList.size() - 1);
                }
            }
        }
        if (imagePointer != null) {
            imagePointer.setBounds((int) (x - imagePointer.getIntrinsicHeight()),
                    (int) (y - imagePointer.getIntrinsicHeight() / 2), (int) x,
                    (int) (imagePointer.getIntrinsicHeight() / 2 + y));
            imagePointer.draw(canvas);
        }

        // draw floating dot
        if (_floatingPointerImageList != null && _floatingPointerImageIndex < _floatingPointerImageList.size()) {
            Drawable floatingImage = _floatingPointerImageList.get(_floatingPointerImageIndex);

            int xFloatingPointer = (int) (x - floatingImage.getIntrinsicWidth());
            int yFloatingPointer = (int) (y - floatingImage.getIntrinsicHeight() / 2);
            floatingImage.setBounds(xFloatingPointer, yFloatingPointer,
                    floatingImage.getIntrinsicWidth() + xFloatingPointer,
                    floatingImage.getIntrinsicHeight() + yFloatingPointer);
            floatingImage.draw(canvas);
        }
    }

    /**
     * Called inside start() after the running flag is set and before the step-0 update.
     */
    protected abstract void onStart();

    /**
     * Called for each accepted step, after any pending setting update.
     */
    protected abstract void onUpdateToVirtualStep(long virtualStep);

    /**
     * Called after the running flag is cleared, so further steps are ignored.
     */
    protected abstract void onStop();

    /**
     * Runs at most once per updateSetting request, and only while started.
     */
    protected abstract void onUpdateSetting();

}
