/*
 * Shows a drop-down menu of white text buttons on top of EvMenu, half the screen wide, hidden by
 * an item click or an outside touch. Each addButton adds a TextView item and appends its listener
 * to a list kept index-aligned with the menu items, and the remove methods update both. show
 * pushes the menu down by the height of the reference view when one is set. An item click looks up
 * the listener by index and calls it with a null view.
 */
package com.cynonex.CommonUI.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynonex.EvFramework.EvUIKit.EvMargin;
import com.cynonex.EvFramework.EvUIKit.EvUIKit;
import com.cynonex.EvFramework.EvUIKit.view.widget.EvMenu;
import com.cynonex.EvFramework.res.EvFrameworkResManager;
import com.cynonex.EvFramework.util.animation.EvBasicAnimation;
import com.cynonex.common.R;

import java.util.ArrayList;
import java.util.List;

public class TopViewPopup extends EvMenu {

    private View _refView = null;
    /**
     * Listeners in the same order as the menu items, so a clicked item's index selects its
     * listener; entries may be null.
     */
    private List<View.OnClickListener> _listOnClickListener = new ArrayList<View.OnClickListener>();
    
    public TopViewPopup(Context context) {
        super(context);
        this.init(context);
    }
    
    public void setRefView(View view) {
        _refView = view;
    }
    
    public View getRefView() {
        return _refView;
    }
    
    public int getButtonCount() {
        return getItemCount();
    }
    
    public void addButton(String text, View.OnClickListener listener) {
        TextView textView = new TextView(m_context);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(EvFrameworkResManager.getInstance().styleCommon().textSizeNormal);
        textView.setGravity(Gravity.CENTER);
        // A minimum of 40 scaled by screen density, e.g. 80 pixels at density 2.0.
        textView.setMinHeight((int)(40 * EvUIKit.getScreenDensity(m_context)));          // 40 转化为像素数值
        addItem(textView);
        
        // Appended right after addItem so the listener takes the same index as the new item.
        _listOnClickListener.add(listener);
    }
    
    public void removeButton(int index) {
        removeItem(index);
        // An int argument picks List.remove(int), removing by position so the list stays aligned
        // with the items.
        _listOnClickListener.remove(index);
    }
    
    public void removeAllButton() {
        removeAllItem();
        _listOnClickListener.clear();
    }

    @Override
    public void show() {
        // Skipped while already showing, so an open menu keeps its margin and is not shown twice.
        if (!this.isShow()) {
            if (_refView != null) {
                Rect rectView = EvUIKit.getViewPos(_refView);
                // Only the reference view's height is used, as the top margin, so the menu is
                // pushed down by that height.
                this.setDialogMargin(new EvMargin(0, rectView.height(), 0, 0));
            }
            
            super.show();
        }
    }
    
    // 私有函数
    private void init(Context context) {
        // 设置UI
        this.setMenuBackgroundImage(context.getResources().getDrawable(R.drawable.ev_style_dialog_bg));
        this.setItemBackgroundImage(R.drawable.ev_style_button_bg);
        // 设置常用操作
        this.setHideWhenClickItem(true);            // 点击项目时隐藏
        this.setHideWhenTouchOutside(true);         // 点击外部时隐藏
        this.setDimBackground(false);               // 背景不变灰
        // 设置位置参数
        this.setDialogWidth((int)(EvUIKit.getScreenSize(context) / 2.0f));
        this.setDialogHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setDialogAlign(8);
        this.setDialogMargin(EvMargin.Zero);
        this.setDialogContentMargin(EvFrameworkResManager.getInstance().styleDialog().dialogContentMargin());
        
        // 入场
        EvBasicAnimation ani = new EvBasicAnimation();
        // Show starts from these offset, alpha and scale values, and the hide animation below ends
        // at the same values, so the menu closes the way it opened.
        ani.setDuration(200);
        ani.translateYFrom = -2;
        ani.alphaFrom = 0.5f;
        ani.scaleXFrom = 0.2f;
        ani.scaleYFrom = 0.2f;
        this.setAniShow(ani);
        
        // 出场
        ani = new EvBasicAnimation();
        ani.setDuration(200);
        ani.translateYTo = -2;
        ani.alphaTo = 0.5f;
        ani.scaleXTo = 0.2f;
        ani.scaleYTo = 0.2f;
        this.setAniHide(ani);
        
        // 点击事件
        this.setOnMenuItemClickListener(new EvMenu.OnMenuItemClickListener() {
            @Override
            public void onClick(int index, EvMenu menu) {
                // Index comes from the clicked item, which matches the listener list as long as
                // items and listeners are only changed through the methods above.
                View.OnClickListener listener = _listOnClickListener.get(index);
                if (listener != null) {
                    // Listeners receive null instead of a view, so they must not rely on their
                    // argument.
                    listener.onClick(null);
                }
            }
        });
    }
}
