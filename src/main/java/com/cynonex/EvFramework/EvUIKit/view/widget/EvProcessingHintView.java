/*
 * Shows a floating busy hint: a progress spinner with a text label below it, centred on a
 * background layout. `EvProcessingHintView` is not a View itself; it builds its views once and
 * drives an `EvFloatingView` through `show` and `hide`. Each `show()` first hides the floating
 * view, then puts a fresh ProgressBar where the old one sat before showing again.
 * `setEnableUserInteraction` only changes the floating view's size, so the hint box either wraps
 * its content or spans the available area.
 */
package com.cynonex.EvFramework.EvUIKit.view.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynonex.EvFramework.EvUIKit.view.EvFloatingView;
import com.cynonex.EvFramework.res.EvFrameworkResManager;

/**
 * 进度提示器
 *
 */
public class EvProcessingHintView {

    public EvProcessingHintView(Context context) {
        init(context);
    }

    /**
     * 设置是否禁止用户交互事件
     *
     * @param bEnable true 允许用户交互事件, false 禁止用户交互事件
     */
    public void setEnableUserInteraction(boolean bEnable) {
        // true keeps the floating view at WRAP_CONTENT around the hint; false sets it to
        // MATCH_PARENT so it spans the full available area.
        if (bEnable) {
            _floatingView.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
            _floatingView.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);

        } else {
            _floatingView.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
            _floatingView.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * 设置显示文字
     *
     * @param text 显示文字
     */
    public void setText(String text) {
        _textView.setText(text);
    }

    /**
     * 显示进度提示器
     */
    public void show() {
        // Hides any visible hint first, so `show()` always starts from the hidden state.
        hide();

        // Finds where the current bar sits so the new bar can take its place; if the bar is
        // missing, index 0 still puts it above the text.
        int index = _layoutContainer.indexOfChild(_processBar);

        if (index >= 0) {
            _layoutContainer.removeViewAt(index);
        } else
        {
            index = 0;
        }

        // A new ProgressBar replaces the old one on every `show()`, with the same centred layout
        // params as in `init`.
        _processBar = new ProgressBar(m_context);
        LinearLayout.LayoutParams layoutParamsProcessBar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsProcessBar.gravity = Gravity.CENTER;
        _processBar.setLayoutParams(layoutParamsProcessBar);

        _layoutContainer.addView(_processBar, index);

        // Shown only after the new bar is in place.
        _floatingView.show();
    }

    /**
     * 获取是否正在显示
     *
     * @return 是否正在显示
     */
    public boolean isShow() {
        return _floatingView.isShow();
    }

    /**
     * 隐藏进度提示器
     */
    public void hide() {
        _floatingView.hide();
    }

    /**
     * 对象实例化初始化
     *
     * @param context context
     */
    private void init(Context context) {
        // Kept because `show()` creates a new ProgressBar with this context.
        m_context = context;

        _floatingView = new EvFloatingView(context);
        _layoutBackground = new RelativeLayout(context);
        _floatingView.setContentView(_layoutBackground);
        // NO_GRAVITY, with the container centred inside `_layoutBackground`, places the hint in
        // the middle of the floating view.
        _floatingView.setAlign(Gravity.NO_GRAVITY);
        _floatingView.setHideWhenTouchOutside(false);
        _floatingView.setFocusable(false);
        // Hidden at once, so that show() right after hide() shows the hint again.
        _floatingView.setAniHide(null);

        _layoutContainer = new LinearLayout(context);

        RelativeLayout.LayoutParams layoutParamsContainer = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsContainer.addRule(RelativeLayout.CENTER_IN_PARENT);
        _layoutBackground.addView(_layoutContainer, layoutParamsContainer);
        _layoutContainer.setOrientation(LinearLayout.VERTICAL);

        int paddingContainer = EvFrameworkResManager.getInstance().styleCommon().widgetSpace;
        _layoutContainer.setPadding(paddingContainer, paddingContainer, paddingContainer, paddingContainer);
        // The hint box uses the dialog style's background, padded on every side by `widgetSpace`.
        _layoutContainer.setBackgroundDrawable(EvFrameworkResManager.getInstance().styleDialog().backgroundImage());

        _processBar = new ProgressBar(m_context);
        LinearLayout.LayoutParams layoutParamsProcessBar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsProcessBar.gravity = Gravity.CENTER;
        _layoutContainer.addView(_processBar, layoutParamsProcessBar);

        _textView = new TextView(context);
        LinearLayout.LayoutParams layoutParamsTextView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsTextView.gravity = Gravity.CENTER;
        // `widgetSpace` also separates the text from the spinner above it.
        layoutParamsTextView.topMargin = EvFrameworkResManager.getInstance().styleCommon().widgetSpace;
        _layoutContainer.addView(_textView, layoutParamsTextView);
        _textView.setTextSize(EvFrameworkResManager.getInstance().styleCommon().textSizeBig);


        // Starts in the interaction-allowed, WRAP_CONTENT mode.
        setEnableUserInteraction(true);
    }

    private Context m_context = null;
    private EvFloatingView _floatingView = null;
    private RelativeLayout _layoutBackground = null;
    private LinearLayout _layoutContainer = null;
    private ProgressBar _processBar = null;
    private TextView _textView = null;
}
