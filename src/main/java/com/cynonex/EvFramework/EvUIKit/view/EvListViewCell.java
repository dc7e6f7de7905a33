/*
 * Builds a horizontal list row with three slots laid out left to right: an icon slot, a center
 * slot that takes the space left over through weight 1, and an accessory slot, each with the same
 * small side margin. Each slot holds a default child, either a Button or a vertical LinearLayout
 * with a main and a sub TextView, which a caller can replace with their own view. Setting a custom
 * view hides the default child and appends the custom one, while passing null removes the previous
 * custom view and shows the default child again. The default parts start hidden, and setting their
 * image or text to non-null shows them. init must run before any setter because every setter
 * dereferences the views it creates.
 */
package com.cynonex.EvFramework.EvUIKit.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.EvFramework.EvUIKit.EvUIKit;
import com.cynonex.EvFramework.res.EvFrameworkResManager;

/**
 * 类似iOS里面的tableViewCell
 * 有三部分，左部的iconView，中部的centerView，右部的accessoryView
 * iconView为一个按钮，centerView里有主次两个label，accessoryView可为按钮也可为checkBox
 * 三部分均可自定义设置
 */
public class EvListViewCell extends LinearLayout {
    
    // 左部图标相关
    private LinearLayout            m_layoutIconView = null;
    /**
     * Custom view currently shown in the icon slot, or null when the default button is in use;
     * while non-null it is a child of m_layoutIconView.
     */
    private View                    m_iconViewCustom = null;
    /**
     * Default icon button, whose background drawable serves as the icon image.
     */
    private Button                  m_iconView = null;
    
    // 中部视图相关
    private LinearLayout            m_layoutCenterView = null;
    /**
     * Custom replacement for m_centerView; while it is set, m_centerView is GONE.
     */
    private View                    m_centerViewCustom = null;
    private LinearLayout            m_centerView = null;
    /**
     * Main and sub labels stacked vertically inside m_centerView.
     */
    private TextView                m_centerViewMainLabel = null;
    private TextView                m_centerViewSubLabel = null;
    
    // 右部附加视图相关
    private LinearLayout            m_layoutAccessoryView = null;
    /**
     * Custom accessory view; while it is set, the default m_accessoryView button is GONE.
     */
    private View                    m_accessoryViewCustom = null;
    private Button                  m_accessoryView = null;
    
    public EvListViewCell(Context context) {
        super(context);
        init(context);
    }

    public EvListViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    // 设置自定义图标视图
    public void setCustomIconView(View view) {
        // The earlier custom view is removed first, so the slot never holds two custom views at
        // once.
        if (m_iconViewCustom != null) {
            m_layoutIconView.removeView(m_iconViewCustom);
        }
        
        m_iconViewCustom = view;
        if (m_iconViewCustom == null) {
            // Passing null makes the default button VISIBLE again, even when no icon image was
            // ever set.
            m_iconView.setVisibility(VISIBLE);
        }
        else {        
            m_iconView.setVisibility(GONE);
            // Added with the container's default layout params, unlike the center slot, which
            // forces MATCH_PARENT width.
            m_layoutIconView.addView(m_iconViewCustom);
        }
    }
    
    public View getCustomIconView() {
        return m_iconViewCustom;
    }
    
    // 获取iconView
    public Button getIconView() {
        return m_iconView;
    }
    
    // 设置iconView图片
    public void setIconViewImage(Drawable image) {
        // The image becomes the button background, so it is stretched to the button's bounds.
        m_iconView.setBackgroundDrawable(image);
        // A null image makes the button GONE, so the icon slot takes no width apart from its
        // margins.
        m_iconView.setVisibility(image == null ? GONE : VISIBLE);
    }
    
    // 设置自定义中部视图
    public void setCustomCenterView(View view) {
        if (m_centerViewCustom != null) {
            m_layoutCenterView.removeView(m_centerViewCustom);
        }
        
        m_centerViewCustom = view;
        if (m_centerViewCustom == null) {
            m_centerView.setVisibility(VISIBLE);
        }
        else {
            m_centerView.setVisibility(GONE);
            // MATCH_PARENT width lets the custom view fill the weighted center slot.
            m_layoutCenterView.addView(m_centerViewCustom, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }
    
    public View getCustomCenterView() {
        return m_centerViewCustom;
    }
    
    // 获取中部主视图接口
    public LinearLayout getCenterView() {
        return m_centerView;
    }
    
    // 获取中部主视图上主标签
    public TextView getCenterViewMainLabel() {
        return m_centerViewMainLabel;
    }
    
    public void setCenterViewMainLabelText(String text) {
        m_centerViewMainLabel.setText(text);
        // Only null hides the label; an empty string leaves it VISIBLE with no text.
        m_centerViewMainLabel.setVisibility(text == null ? GONE : VISIBLE);
    }
    
    // 获取中部主视图上次标签
    public TextView getCenterViewSubLabel() {
        return m_centerViewSubLabel;
    }
    
    public void setCenterViewSubLabelText(String text) {
        m_centerViewSubLabel.setText(text);
        m_centerViewSubLabel.setVisibility(text == null ? GONE : VISIBLE);
    }
    
    // 设置自定义附加视图
    public void setCustomAccessoryView(View view) {
        if (m_accessoryViewCustom != null) {
            m_layoutAccessoryView.removeView(m_accessoryViewCustom);
        }
        
        m_accessoryViewCustom = view;
        if (m_accessoryViewCustom == null) {
            m_accessoryView.setVisibility(VISIBLE);
        }
        else {
            m_accessoryView.setVisibility(GONE);
            m_layoutAccessoryView.addView(m_accessoryViewCustom);
        }
    }
    
    public View getCustomAccessoryView() {
        return m_accessoryViewCustom;
    }
    
    // 获取右部附加视图
    public Button getAccessoryView() {
        return m_accessoryView;
    }
    
    // 设置accessoryView图片
    public void setAccessoryViewIconImage(Drawable image) {
        m_accessoryView.setBackgroundDrawable(image);
        m_accessoryView.setVisibility(image == null ? GONE : VISIBLE);
    }
    
    // init
    private void init(Context context) {
        this.setOrientation(HORIZONTAL);
        // Margin in pixels from screen density, e.g. density 2.0 gives (int)(4*2+1)=9 and density
        // 1.5 gives (int)7.0=7.
        int sideMargin = (int)(4 * EvUIKit.getScreenDensity(context) + 1);
        
        // 配置左部图标部分
        m_layoutIconView = new LinearLayout(context);
        // Added before reading its layout params because the parent creates
        // LinearLayout.LayoutParams only on addView; before that the cast would have nothing to
        // work on.
        this.addView(m_layoutIconView);
        
        LinearLayout.LayoutParams layoutParamsTmp = (LinearLayout.LayoutParams)m_layoutIconView.getLayoutParams();
        layoutParamsTmp.gravity = Gravity.CENTER;
        layoutParamsTmp.setMargins(sideMargin, 0, sideMargin, 0);
        
        m_layoutIconView.setOrientation(HORIZONTAL);
        m_iconView = new Button(context);
        m_layoutIconView.addView(m_iconView);
        // Not focusable, so the button does not take focus away from the cell itself.
        m_iconView.setFocusable(false);
        // The icon starts hidden until an image is given.
        setIconViewImage(null);
        
        // 配置中部视图
        m_layoutCenterView = new LinearLayout(context);
        this.addView(m_layoutCenterView);
        
        layoutParamsTmp = (LinearLayout.LayoutParams)m_layoutCenterView.getLayoutParams();
        layoutParamsTmp.width = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutParamsTmp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        // Weight 1 lets the center slot stretch across the width left by the icon and accessory
        // slots.
        layoutParamsTmp.weight = 1.0f;
        layoutParamsTmp.gravity = Gravity.CENTER;
        layoutParamsTmp.setMargins(sideMargin, 0, sideMargin, 0);
        
        m_layoutCenterView.setOrientation(HORIZONTAL);
        
        m_centerView = new LinearLayout(context);
        m_centerView.setOrientation(LinearLayout.VERTICAL);

        m_layoutCenterView .addView(m_centerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // 中部主标题
        m_centerViewMainLabel = new TextView(context);
        m_centerView.addView(m_centerViewMainLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT));
        m_centerViewMainLabel.setTextSize(EvFrameworkResManager.getInstance().styleCommon().textSizeNormal);
        m_centerViewMainLabel.setTextColor(Color.WHITE);
        m_centerViewMainLabel.setFocusable(false);
        // Both labels start hidden until text is set.
        setCenterViewMainLabelText(null);
        
        // 中部次标题
        m_centerViewSubLabel = new TextView(context);
        m_centerView.addView(m_centerViewSubLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT));
        m_centerViewSubLabel.setTextSize(EvFrameworkResManager.getInstance().styleCommon().textSizeSmall);
        m_centerViewSubLabel.setTextColor(Color.LTGRAY);
        m_centerViewSubLabel.setFocusable(false);
        setCenterViewSubLabelText(null);
        
        // 配置右部附加视图组件
        m_layoutAccessoryView = new LinearLayout(context);
        this.addView(m_layoutAccessoryView);
        
        layoutParamsTmp = (LinearLayout.LayoutParams)m_layoutAccessoryView.getLayoutParams();
        layoutParamsTmp.gravity = Gravity.CENTER;
        layoutParamsTmp.setMargins(sideMargin, 0, sideMargin, 0);
        
        m_layoutAccessoryView.setOrientation(HORIZONTAL);
        m_accessoryView = new Button(context);
        m_layoutAccessoryView.addView(m_accessoryView);
        m_accessoryView.setFocusable(false);
        // The accessory button also starts hidden until an image is given.
        setAccessoryViewIconImage(null);
    }
}
