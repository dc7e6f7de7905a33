/*
 * Shows a message dialog built as a vertical stack: a title, a content text and a horizontal row
 * of buttons. The title is a disabled Button with no background, used as a label that can carry a
 * left icon. Buttons added from text are styled by type and wrapped in `_OnButtonClickListener`.
 * That wrapper runs the caller's listener and then hides the box when `_bHideWhenClickButton` is
 * set. Buttons passed in directly are added as they are, without the wrapper.
 */
package com.cynonex.EvFramework.EvUIKit.view.widget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.EvFramework.EvUIKit.EvUIKit;
import com.cynonex.EvFramework.EvUIKit.view.EvDialog;
import com.cynonex.EvFramework.res.EvFrameworkResManager;

/**
 * 对话框
 *
 */
public class EvMessageBox extends EvDialog {

    public EvMessageBox(Context context) {
        super(context);
        init(context);
    }

    /**
     * 设置当点击按钮时，是否隐藏对话框
     *
     * @param bHideWhenClickButton 是否隐藏对话框
     */
    public void setHideWhenClickButton(boolean bHideWhenClickButton) {
        _bHideWhenClickButton = bHideWhenClickButton;
    }

    /**
     * 获取当点击按钮时，是否隐藏对话框
     *
     * @return 是否隐藏对话框
     */
    public boolean isHideWhenClickButton() {
        return _bHideWhenClickButton;
    }


    /**
     * 设置标题图标
     *
     * @param drawable 图标
     */
    public void setTitleIcon(Drawable drawable) {
        // Places the icon in the title button's left compound drawable slot.
        _titleView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    /**
     * 获取标题图标
     *
     * @return 标题图标
     */
    public Drawable getTitleIcon() {
        // Index 0 of `getCompoundDrawables` is the left slot, the one `setTitleIcon` fills; it is
        // null if no icon was set.
        return _titleView.getCompoundDrawables()[0];
    }

    /**
     * 设置标题文字
     *
     * @param text 文字
     */
    public void setTitleText(String text) {
        _titleView.setText(text);
    }

    /**
     * 获取标题文字
     *
     * @return 标题文字
     */
    public String getTitleText() {
        return _titleView.getText().toString();
    }

    /**
     * 设置内容文字
     *
     * @param text 文字
     */
    public void setContentText(String text) {
        _contentView.setText(text);
    }

    /**
     * 获取内容文字
     *
     * @return 内容文字
     */
    public String getContentText() {
        return _contentView.getText().toString();
    }

    /**
     * 添加一个按钮
     *
     * @param text 按钮文字
     * @param listener 按钮点击监听器
     */
    public void addButton(String text, View.OnClickListener listener)
    {
        // A Normal-style button that hides the box according to `_bHideWhenClickButton`.
        addButton(text,listener,ButtonType.Normal);
    }

    /**
     * 添加一个取消按钮
     *
     * @param text 按钮文字
     */
    public void addCancelButton(String text)
    {
        // This listener hides the box itself, so a cancel button closes it even after
        // `setHideWhenClickButton(false)`.
        addButton(text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        }, ButtonType.Cancel);
    }

    /**
     * 添加一个按钮
     *
     * @param text 按钮文字
     * @param listener 按钮点击监听器
     * @param type 按钮类型
     *
     */
    public void addButton(String text, View.OnClickListener listener, ButtonType type)
    {
        //新建一个按钮
        Button button = new Button(m_context);

        //设置按钮文字和事件监听
        button.setText(text);
        // A null listener is allowed; the wrapper then only handles hiding.
        button.setOnClickListener(new _OnButtonClickListener(listener));

        //为按钮设置样式
        switch (type)
        {
            // Each type takes the background of its own button style from the message box style. A
            // null type makes the enum switch throw `NullPointerException`.
            case Normal:
            {

                button.setBackgroundDrawable(EvFrameworkResManager.getInstance().styleMessageBox().buttonStyleNormal().backgroundImage());
                break;
            }
            case Important:
            {
                button.setBackgroundDrawable(EvFrameworkResManager.getInstance().styleMessageBox().buttonStyleImportant().backgroundImage());
                break;
            }
            case Cancel:
            {

                button.setBackgroundDrawable(EvFrameworkResManager.getInstance().styleMessageBox().buttonStyleCancel().backgroundImage());
                break;
            }
        }

        // The minimum size comes from the common button style's hint size, not from the message
        // box style.
        button.setMinimumWidth(EvFrameworkResManager.getInstance().styleButton().hintSize().width);
        button.setMinimumHeight(EvFrameworkResManager.getInstance().styleButton().hintSize().height);

        button.setTextColor(0xFFFFFFFF);

        addButton(button);
    }

    /**
     * 添加一个自定义按钮视图
     *
     * @param button 自定义按钮视图
     */
    public void addButton(Button button)
    {
        // A null button is ignored. A button added here keeps its own listener and is not wrapped,
        // so it does not hide the box by itself.
        if (null != button)
        {
            // WRAP_CONTENT with weight 1 lets the buttons share the leftover row width equally.
            LinearLayout.LayoutParams lpTmp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,1);

            int margin = EvFrameworkResManager.getInstance().styleCommon().widgetSpace;

            // Each button gets a margin of `widgetSpace` on its left and right, so neighbouring
            // buttons sit 2 × `widgetSpace` apart.
            lpTmp.setMargins(margin,0,margin,0);

            _buttonLayout.addView(button,lpTmp);
        }
    }

    /**
     * 移除一个按钮
     *
     * @param index 按钮的索引
     */
    public void removeButton(int index)
    {
        // Indices follow the order of addition, whichever `addButton` overload was used.
        _buttonLayout.removeViewAt(index);
    }

    /**
     * 移除所有按钮
     */
    public void removeAllButton()
    {
        _buttonLayout.removeAllViews();
    }

    /**
     * 获取按钮数量
     *
     * @return 按钮数量
     */
    public int getButtonCount()
    {
        return _buttonLayout.getChildCount();
    }


    public enum ButtonType {

        Normal,

        Important,

        Cancel
    }

    /**
     * 将事件监听器再隐藏一层
     */
    private class _OnButtonClickListener implements View.OnClickListener {

        /**
         * The caller's listener, which may be null.
         */
        public View.OnClickListener savedListener = null;

        public _OnButtonClickListener(View.OnClickListener oldListener) {
            savedListener = oldListener;
        }

        @Override
        public void onClick(View v) {
            if (savedListener != null) {
                savedListener.onClick(v);
            }

            // The flag is read at click time, so a later `setHideWhenClickButton` call also
            // affects buttons added earlier.
            if (_bHideWhenClickButton) {
                hide();
            }
        }
    }

    /**
     * 对象实例化初始化
     *
     * @param context context
     */
    private void init(Context context) {
        _containerLayout = new LinearLayout(context);
        setContentView(_containerLayout);
        _containerLayout.setOrientation(LinearLayout.VERTICAL);

        Paint paint = new Paint();

        // The minimum width is the pixel width of sixteen W characters measured with a default
        // Paint, independent of the text sizes used below.
        _containerLayout.setMinimumWidth((int)paint.measureText("WWWWWWWWWWWWWWWW"));

        //标题
        _titleView = new Button(context);
        LinearLayout.LayoutParams lpTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpTitle.gravity = Gravity.CENTER;

        _containerLayout.addView(_titleView, lpTitle);

        // With no background and disabled, the title button acts as a plain label.
        _titleView.setBackgroundDrawable(null);
        _titleView.setEnabled(false);
        _titleView.setTextSize(EvFrameworkResManager.getInstance().styleCommon().textSizeBig);
        _titleView.setTextColor(0xFFFFFFFF);


        //文字内容
        _contentView = new TextView(context);

        LinearLayout.LayoutParams lpContent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        // Weight 1 gives the content text the spare height; the bottom margin of 15 times the
        // screen density separates it from the buttons.
        lpContent.bottomMargin = (int) (15 * EvUIKit.getScreenDensity(context));
        _containerLayout.addView(_contentView, lpContent);
        ((LinearLayout.LayoutParams) _contentView.getLayoutParams()).gravity = Gravity.CENTER;

        _contentView.setTextSize(EvFrameworkResManager.getInstance().styleCommon().textSizeNormal);
        _contentView.setTextColor(0xFFFFFFFF);

        //按钮
        _buttonLayout = new LinearLayout(context);
        LinearLayout.LayoutParams lpButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpButton.gravity = Gravity.CENTER;
        _containerLayout.addView(_buttonLayout, lpButton);
        _buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

        //背景
        setDialogBackgroundDrawable(EvFrameworkResManager.getInstance().styleMessageBox().backgroundImage());
        // A back click does not hide the box automatically.
        setAutoHideWhenClickBack(false);
        setHideWhenClickButton(true);

    }

    /**
     * 布局相关
     */
    private boolean _bHideWhenClickButton = true;
    private LinearLayout _containerLayout = null;
    private Button _titleView = null;
    private TextView _contentView = null;
    private LinearLayout _buttonLayout = null;
}
