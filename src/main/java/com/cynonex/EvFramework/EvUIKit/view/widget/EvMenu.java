/*
 * Builds a bottom menu dialog from a list of item views. Each added item is wrapped in its own
 * clickable RelativeLayout container, and `_itemList` holds those containers in display order.
 * Adding items, removing them or changing the styling only updates the list and sets the dirty
 * flags. `show()` then applies the item backgrounds and rebuilds the rows of `_layoutContainer`
 * before the dialog appears. One shared click listener maps a tapped container back to its index,
 * notifies the `OnMenuItemClickListener` and can then hide the menu.
 */
package com.cynonex.EvFramework.EvUIKit.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cynonex.EvFramework.EvUIKit.EvUIKit;
import com.cynonex.EvFramework.EvUIKit.view.EvDialog;
import com.cynonex.EvFramework.res.EvFrameworkResManager;
import com.cynonex.EvFramework.util.animation.EvBasicAnimation;

import java.util.ArrayList;
import java.util.List;

/**
 * 菜单
 *
 */
public class EvMenu extends EvDialog {

    public EvMenu(Context context) {
        super(context);
        // `init` runs after `super(context)` and after the field initializers, so `_itemList` and
        // the shared click listener already exist when `init` sets the defaults.
        init(context);
    }

    /**
     * 添加一个菜单项
     *
     * @param text 菜单项文字
     */
    public void addItem(String text) {
        // Delegates with a null icon, so the button shows only its text.
        addItem(text, null);
    }

    /**
     * 添加一个菜单项
     *
     * @param text 菜单项文字
     * @param icon 菜单项图标
     */
    public void addItem(String text, Drawable icon) {

        Button button = new Button(m_context);

        button.setText(text);
        button.setTextColor(Color.BLACK);
        // The icon goes in the left compound drawable slot; a null icon leaves the button
        // text-only.
        button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        // The minimum height is 60 multiplied by `EvUIKit.getScreenDensity`, e.g. 60 × 2.0 gives
        // 120 pixels.
        button.setMinimumHeight((int) (60 * EvUIKit.getScreenDensity(m_context)));
        button.setGravity(Gravity.CENTER);

        // Without its own background the button lets the container's item background show through.
        button.setBackgroundDrawable(null);

        // Disabled, non-clickable and non-focusable, the button does not consume touches, so taps
        // reach the wrapping container that carries the item click listener.
        button.setEnabled(false);
        button.setClickable(false);
        button.setFocusable(false);

        addItem(button);
    }

    /**
     * 添加一个自定义菜单项视图
     *
     * @param view 自定义菜单项视图
     */
    public void addItem(View view) {
        // The custom view keeps its own size and is centred inside its container.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        addItem(view, layoutParams);
    }

    /**
     * 添加一个自定义菜单项视图
     *
     * @param view 自定义菜单项视图
     * @param layoutParams 参见 android.widget.RelativeLayout.LayoutParams
     */
    public void addItem(View view, android.widget.RelativeLayout.LayoutParams layoutParams)
    {
        //新建一个容器
        RelativeLayout layout = new RelativeLayout(m_context);

        //在容器中放入自定义菜单项视图
        _addItem(layout);
        // `_itemList` holds the container, not the given view, so item indices, backgrounds and
        // enabled state all apply to containers.
        layout.addView(view, layoutParams);

        //设置容器和视图属性
        view.setFocusable(false);
        // The inner view stays out of focus handling, so only the container acts as the menu item.
        view.setFocusableInTouchMode(false);

        layout.setEnabled(true);
        layout.setClickable(true);
        layout.setFocusable(false);
        layout.setFocusableInTouchMode(false);
        // All containers share one listener, which finds the clicked container's index through
        // `_findItem`.
        layout.setOnClickListener(_listenerOnClickItemLayout);

        // Marks the backgrounds stale, so the new container receives the item background on the
        // next `show()`.
        _bNeedUpdateItemBackgroundImage = true;
    }

    /**
     * 移除指定菜单项
     *
     * @param index 要移除的菜单项索引
     */
    public void removeItem(int index) {
        // Later items move down one index; an index outside the list makes `List.remove` throw
        // `IndexOutOfBoundsException`.
        _removeItem(index);
    }

    /**
     * 移除所有菜单项
     */
    public void removeAllItem() {
        _removeAllItem();
    }

    /**
     * 获取菜单项的数量
     *
     * @return 菜单项的数量
     */
    public int getItemCount() {
        return _getItemCount();
    }

    /**
     * 菜单项点击响应接口，当点击某菜单项时会触发
     * 具体参见 {@link OnMenuItemClickListener#onClick(int, EvMenu)}
     */
    public interface OnMenuItemClickListener {

        /**
         * 菜单项点击响应接口，当点击某菜单项时会触发
         *
         * @param itemIndex 点击的菜单项索引
         * @param menuSender 菜单
         */
        void onClick(int itemIndex, EvMenu menuSender);
    }

    /**
     * 事件响应方法，点击item
     */
    private View.OnClickListener _listenerOnClickItemLayout = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // `_findItem` returns -1 for a container that is no longer in `_itemList`, and such a
            // click is ignored.
            int index = _findItem(v);
            if (index >= 0) {
                if (_listenerOnMenuItemClick != null) {
                    // The listener receives the container's current list index together with this
                    // menu.
                    _listenerOnMenuItemClick.onClick(index, EvMenu.this);
                }

                if (_bHideWhenClickItem) {
                    // Hiding comes only after the listener has been notified.
                    hide();
                }
            }
        }
    };

    /**
     * 设置菜单项的点击响应
     *
     * @param listener 菜单项的点击响应
     */
    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        _listenerOnMenuItemClick = listener;
    }

    /**
     * 获取菜单项的点击响应
     *
     * @return 菜单项的点击响应
     */
    public OnMenuItemClickListener getOnMenuItemClickListener() {
        return _listenerOnMenuItemClick;
    }

    /**
     * While this is null, a click on an item can only hide the menu, and only when
     * `_bHideWhenClickItem` is set.
     */
    private OnMenuItemClickListener _listenerOnMenuItemClick = null;

    /**
     * 设置点击列表项后，是否隐藏菜单
     *
     * @param bHideWhenClickItem true 点击后隐藏, false 点击后不隐藏
     */
    public void setHideWhenClickItem(boolean bHideWhenClickItem) {
        _bHideWhenClickItem = bHideWhenClickItem;
    }

    /**
     * 获取点击列表项后，是否隐藏菜单
     *
     * @return true 点击后隐藏, false 点击后不隐藏
     */
    public boolean isHideWhenClickItem() {
        return _bHideWhenClickItem;
    }

    /**
     * Defaults to true, and `init` sets it to true again.
     */
    private boolean _bHideWhenClickItem = true;

    /**
     * 设置菜单背景
     *
     * @param drawable 菜单背景图片
     */
    public void setMenuBackgroundImage(Drawable drawable)
    {
        setDialogBackgroundDrawable(drawable);
    }

    /**
     * 获取菜单背景
     *
     * @return 菜单背景图片
     */
    public Drawable getMenuBackgroundImage()
    {
        return getDialogBackgroundDrawable();
    }

    /**
     * 更新菜单项背景图片
     */
    private void _updateItemBackgroundImage() {

        // The flag is cleared first; only `addItem(View, LayoutParams)` or
        // `setItemBackgroundImage` sets it again.
        if (_bNeedUpdateItemBackgroundImage) {
            _bNeedUpdateItemBackgroundImage = false;

            for (int i =0; i < _getItemCount(); i++) {
                // Applies the resource id to every container; Android treats a resource id of 0 as
                // removing the background.
                _getItem(i).setBackgroundResource(_itemBackgroundImage);
            }
        }
    }

    private boolean _bNeedUpdateItemBackgroundImage = true;

    /**
     * 设置菜单项背景图片
     *
     * @param resId 背景图片资源
     */
    public void setItemBackgroundImage(int resId) {
        // Only recorded here; the existing containers change on the next `show()`.
        _itemBackgroundImage = resId;

        _bNeedUpdateItemBackgroundImage = true;
    }

    /**
     * 获取菜单项背景图片
     *
     * @return 背景图片资源id
     */
    public int getItemBackgroundImage() {
        return _itemBackgroundImage;
    }

    private int _itemBackgroundImage = 0;

    /**
     * 设置每行的菜单项数量
     *
     * @param value 每行的菜单项数量
     */
    public void setItemNumPerRow(int value) {
        // Takes effect on the next `show()`. A value of 0 or less never equals the column counter
        // after it is incremented, so every item lands in one row.
        _itemNumPerRow = value;

        _setNeedUpdateLayout();
    }

    /**
     * 获取每行的菜单项数量
     *
     * @return 每行的菜单项数量
     */
    public int getItemNumPerRow() {
        return _itemNumPerRow;
    }

    private int _itemNumPerRow = 1;

    /**
     * 设置菜单项是否可用
     *
     * @param index 菜单项索引
     * @param bEnabled 菜单项是否可用
     */
    public void setItemEnabled(int index, boolean bEnabled) {
        // Enables or disables the container; a disabled container does not fire its click
        // listener. The index must be within `getItemCount()`.
        _getItem(index).setEnabled(bEnabled);
    }

    /**
     * 设置所有菜单项是否可用
     *
     * @param bEnabled 菜单项是否可用
     */
    public void setItemEnabledAll(boolean bEnabled) {
        for (int i = 0; i < _getItemCount(); i++) {
            _getItem(i).setEnabled(bEnabled);
        }
    }

    /**
     * 获取菜单项是否可用
     *
     * @param index 菜单项的索引
     * @return 菜单项是否可用
     */
    public boolean isItemEnabled(int index) {
        return _getItem(index).isEnabled();
    }

    /**
     * 菜单的显示方法，在显示之前更新菜单样式和布局
     */
    @Override
    public void show() {
        // Backgrounds and rows are updated before `super.show()` so the dialog opens with the
        // current items.
        _updateItemBackgroundImage();
        _checkUpdateLayout();

        super.show();
    }

    /**
     * 对象实例化初始化
     *
     * @param context context
     */
    private void init(Context context) {
        _layoutContainer = new LinearLayout(context);
        setContentView(_layoutContainer);
        _layoutContainer.setOrientation(LinearLayout.VERTICAL);

        _itemList = new ArrayList<View>();

        // The show and hide animations both last 200 ms.
        long miliSecsDuration = 200;

        EvBasicAnimation animation;

        animation =  new EvBasicAnimation();
        setAniShow(animation);
        // Showing starts at `translateYFrom` 1 and decelerates; hiding ends at `translateYTo` 1
        // and accelerates, which mirrors the show path.
        animation.translateYFrom = 1;
        animation.setDuration(miliSecsDuration);
        animation.setInterpolator(new DecelerateInterpolator());

        animation =  new EvBasicAnimation();
        setAniHide(animation);
        animation.translateYTo = 1;
        animation.setDuration(miliSecsDuration);
        animation.setInterpolator(new AccelerateInterpolator());


        setHideWhenTouchOutside(true);
        setDimBackground(true);

        setDialogWidth(RelativeLayout.LayoutParams.MATCH_PARENT);
        setDialogHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
        setDialogAlign(128);


        setDialogMargin(EvFrameworkResManager.getInstance().styleMenu().dialogMargin());
        setDialogContentMargin(EvFrameworkResManager.getInstance().styleMenu().dialogContentMargin());

        // These repeat the field defaults; `setItemNumPerRow` also marks the layout stale.
        setHideWhenClickItem(true);

        setItemNumPerRow(1);

        setDialogBackgroundDrawable(EvFrameworkResManager.getInstance().styleMenu().backgroundImage());
        // Also marks the item backgrounds stale, so the first `show()` applies the style's item
        // background.
        setItemBackgroundImage(EvFrameworkResManager.getInstance().styleMenu().itemBackgroundImage());
    }

    /**
     * The vertical content view; it holds one horizontal LinearLayout per row of items.
     */
    private LinearLayout _layoutContainer = null;
    private List<View> _itemList = null;

    /**
     * 添加菜单项到容器
     *
     * @param item 菜单项
     */
    private void _addItem(View item) {
        // Only the list changes here; views are attached to rows later, in `_checkUpdateLayout`.
        _itemList.add(item);

        _setNeedUpdateLayout();
    }

    /**
     * 从容器中移除一个菜单项
     *
     * @param index 要移除的菜单项索引
     */
    private void _removeItem(int index) {
        _itemList.remove(index);

        _setNeedUpdateLayout();
    }

    /**
     * 移除所有菜单项
     */
    private void _removeAllItem() {
        _itemList.clear();

        _setNeedUpdateLayout();
    }

    /**
     * 获取当前菜单项的数量
     *
     * @return 菜单项的数量
     */
    private int _getItemCount() {
        return _itemList.size();
    }

    /**
     * 获取指定索引的菜单项
     *
     * @param index 目标菜单项的索引
     * @return 菜单项
     */
    private View _getItem(int index) {
        return _itemList.get(index);
    }

    /**
     * 查找获取指定菜单项的索引
     *
     * @param item 目标菜单项
     * @return 菜单项的索引
     */
    private int _findItem(View item) {
        return _itemList.indexOf(item);
    }

    /**
     * 使布局刷新标志有效
     */
    private void _setNeedUpdateLayout() {
        _bNeedUpdateLayout = true;
    }

    /**
     * 菜单布局刷新的方法
     */
    private void _checkUpdateLayout() {

        // The flag is never cleared in this method, so every `show()` rebuilds the rows.
        if (_bNeedUpdateLayout) {

            // Detaches all old rows before the rows are rebuilt.
            _layoutContainer.removeAllViews();

            LinearLayout layoutLine = null;

            int iColumn = 0;

            for (int iItem = 0; iItem < _itemList.size(); iItem++) {
                View item = _itemList.get(iItem);

                // A view may have only one parent, so the container is detached from its old row.
                // `removeAllViews` also empties that row of its other items and spacers.
                if (item.getParent() != null && item.getParent() instanceof ViewGroup) {
                    ((ViewGroup)item.getParent()).removeAllViews();
                }

                // A new horizontal row starts at column 0. With 3 items per row and 4 items, items
                // 0 to 2 fill row one, `iColumn` wraps to 0, and item 3 opens row two.
                if (iColumn == 0) {

                    layoutLine = new LinearLayout(m_context);
                    layoutLine.setOrientation(LinearLayout.HORIZONTAL);
                    _layoutContainer.addView(layoutLine, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }

                // Width MATCH_PARENT with weight 1 splits each row's width equally among its
                // cells.
                layoutLine.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                ((LinearLayout.LayoutParams)item.getLayoutParams()).gravity = Gravity.CENTER;

                iColumn++;

                if (iColumn == _itemNumPerRow) {
                    iColumn = 0;
                }
            }


            // Pads a partial last row with spacers. In the example, `iColumn` is 1 after item 3,
            // so two spacers 1 px high with weight 1 are added and item 3 keeps one third of the
            // width.
            if (layoutLine != null && iColumn > 0 && iColumn < _itemNumPerRow) {

                while (iColumn < _itemNumPerRow) {

                    layoutLine.addView(new View(m_context), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1, 1));

                    iColumn++;
                }
            }
        }
    }

    private boolean _bNeedUpdateLayout = true;

}
