/*
 * Button replacement that draws its own text and compound drawables. onDraw measures the text,
 * sizes a content box around it and the four drawables, and places that box by the view's gravity.
 * It then puts each drawable on an inner edge of the box with EvUIKit.calcAlign and draws the text
 * centered between them. It also takes over touch handling: it consumes every event and forces
 * pressed state through forcePressed, so a checkable button stays pressed while checked. Clicks
 * reach the listener saved by setOnClickListener through animateClick.
 */
package com.cynonex.EvFramework.EvUIKit.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.cynonex.EvFramework.EvUIKit.EvUIKit;

/**
 * 按钮，替代系统的Button。
 * 
 */
public class EvButton extends Button
{
    /**
     * 构造函数
     */
    public EvButton(Context context)
    {
        super(context);
        init(context);
    }

    /**
     * 构造函数，由布局文件加载组件时调用。
     * 
     * @param context 上下文
     * @param attrs 在布局文件中的属性
     */
    public EvButton(
            Context context,
            AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    /**
     * 构造函数，由布局文件加载组件时调用。
     * 
     * @param context 上下文
     * @param attrs 在布局文件中的属性
     * @param defStyle 默认样式
     */
    public EvButton(
            Context context,
            AttributeSet attrs,
            int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Simulated click: a checkable button toggles and notifies the listener through setChecked;
     * otherwise the saved listener is called directly, and nothing happens when none is set.
     */
    public void animateClick()
    {
        if (isCheckable())
        {
            setChecked(!isChecked(), true);
        }
        else
        {
            if (_listenerOnClickSaved != null)
            {
                _listenerOnClickSaved.onClick(this);
            }
        }
    }

    public void setCheckable(boolean bCheckable)
    {
        // Unchecks first, while still checkable, because setChecked does nothing once _bCheckable
        // is false; reversing the steps would leave the button checked and pressed.
        if (!bCheckable && isChecked())
        {
            setChecked(false);
        }
        _bCheckable = bCheckable;
    }

    public boolean isCheckable()
    {
        return _bCheckable;
    }

    public void setChecked(boolean bChecked)
    {
        // State change only, with no listener call.
        setChecked(bChecked, false);
    }

    public void setChecked(boolean bChecked, boolean bAnimateClick)
    {
        // Ignored on a non-checkable button. The pressed look follows the checked value, and with
        // bAnimateClick the listener runs after the change, so it reads the new isChecked.
        if (isCheckable())
        {
            _bChecked = bChecked;
            forcePressed(bChecked);
            if (bAnimateClick)
            {
                if (_listenerOnClickSaved != null)
                {
                    _listenerOnClickSaved.onClick(this);
                }
            }
        }
    }

    public boolean isChecked()
    {
        return _bChecked;
    }

    @Override
    public void setOnClickListener(View.OnClickListener l)
    {
        // Kept both in the base class and here, because onTouchEvent consumes all touches itself
        // and reaches the listener only through the saved copy.
        super.setOnClickListener(l);
        _listenerOnClickSaved = l;
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom)
    {
        // Own references, because onDraw positions and draws these drawables itself.
        _drawableLeft = left;
        _drawableTop = top;
        _drawableRight = right;
        _drawableBottom = bottom;
        super.setCompoundDrawables(left, top, right, bottom);
    }

    public Drawable getDrawableLeft()
    {
        return _drawableLeft;
    }

    public Drawable getDrawableTop()
    {
        return _drawableTop;
    }

    public Drawable getDrawableRight()
    {
        return _drawableRight;
    }

    public Drawable getDrawableBottom()
    {
        return _drawableBottom;
    }

    @Override
    public void setTextSize(float size)
    {
        // A bare size is taken as scaled pixels.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    @Override
    public void setTextSize(int unit, float size)
    {
        super.setTextSize(unit, size);

        // Also sets the Paint used by onDraw to the size in pixels, using system resources when
        // there is no context; e.g. 14 sp with a scaledDensity of 2 gives 28 px.
        Context c = getContext();
        Resources r;
        if (c == null)
        {
            r = Resources.getSystem();
        }
        else
        {
            r = c.getResources();
        }

        getPaint().setTextSize(TypedValue.applyDimension(unit, size, r.getDisplayMetrics()));
    }

    @Override
    public void setTextColor(int color)
    {
        super.setTextColor(color);

        getPaint().setColor(color);
    }

    @Override
    public void setTextColor(ColorStateList colors)
    {
        super.setTextColor(colors);

        if (colors != null)
        {
            // The paint takes the color for the enabled state, or opaque white when the list has
            // none for it; onDraw draws text in this one color whatever the pressed or checked
            // state.
            getPaint().setColor(colors.getColorForState(View.ENABLED_STATE_SET, 0xFFFFFFFF));
        }
    }

    /**
     * Computes the box holding text and drawables, in view coordinates. Side drawables add their
     * width plus padding and raise the center row's height; top and bottom drawables add height
     * and widen the center column. Example: text 60x14, a 20x24 left drawable and padding 4 give
     * an 84x24 box, which Gravity.apply centers in a 200x48 view at (58,12,142,36).
     */
    protected Rect rectForContent()
    {
        int widthCenter = _textSize.width;
        int heightCenter = _textSize.height;
        int widthResult = 0;
        int heightResult = 0;
        int textInterval = 0;

        // 设定其它四边绘制元素占用的空间。
        if (getText().length() > 0)
        {
            // The drawable-to-text padding counts only when there is text, so an icon-only button
            // has no gap.
            textInterval = getCompoundDrawablePadding();
        }
        if (_drawableLeft != null)
        {
            widthResult += _drawableLeft.getIntrinsicWidth()
                    + textInterval;
            heightCenter = Math.max(heightCenter, _drawableLeft.getIntrinsicHeight());
        }

        if (_drawableTop != null)
        {
            heightResult += _drawableTop.getIntrinsicHeight()
                    + textInterval;
            widthCenter = Math.max(widthCenter, _drawableTop.getIntrinsicWidth());
        }

        if (_drawableRight != null)
        {
            widthResult += _drawableRight.getIntrinsicWidth()
                    + textInterval;
            heightCenter = Math.max(heightCenter, _drawableRight.getIntrinsicHeight());
        }
        if (_drawableBottom != null)
        {
            heightResult += _drawableBottom.getIntrinsicHeight()
                    + textInterval;
            widthCenter = Math.max(widthCenter, _drawableBottom.getIntrinsicWidth());
        }

        // 根据gravity对组件总体进行对齐处理
        widthResult += widthCenter;
        heightResult += heightCenter;
        Rect rectResult = new Rect();
        Gravity.apply(getGravity(), widthResult, heightResult, new Rect(0, 0, getWidth(), getHeight()), rectResult);

        return rectResult;
    }

    /**
     * Returns the text's start x and baseline y, relying on _contentRect and _textSize already set
     * by onDraw; empty text gives (0,0), which onDraw does not use.
     */
    protected Point positionForText()
    {
        if (getText().length() == 0)
        {
            return new Point();
        }

        // 设定其它四边绘制元素占用的空间。
        int left = _contentRect.left;
        if (_drawableLeft != null)
        {
            left += _drawableLeft.getIntrinsicWidth()
                    + getCompoundDrawablePadding();
        }
        int right = 0;
        if (_drawableRight != null)
        {
            right = _drawableRight.getIntrinsicWidth()
                    + getCompoundDrawablePadding();
        }
        // Centers the text horizontally between the left drawable's far edge and the right
        // drawable's near edge inside the content box.
        left += (_contentRect.right - right - left - _textSize.width) / 2;
        // The vertical result is a baseline: the text box is centered between top and bottom
        // drawables, then moved down by its height minus the descent. Example: content top 0,
        // height 40, no drawables, text height 14 and descent 3 give 0 + 13 + 14 - 3 = 24.
        int top = 0;
        int bottom = 0;
        if (_drawableTop != null)
        {
            top = _drawableTop.getIntrinsicHeight()
                    + getCompoundDrawablePadding();
        }
        if (_drawableBottom != null)
        {
            bottom = _drawableBottom.getIntrinsicHeight()
                    + getCompoundDrawablePadding();
        }

        // 考虑上下对齐问题
        top = (int) (_contentRect.top + top
                + (_contentRect.height() - top - bottom - _textSize.height) / 2.f
                + _textSize.height
                - getPaint().getFontMetrics().descent);

        return new Point(left, top);

    }

    /**
     * The base onDraw is not called, so text and compound drawables are drawn only here. The steps
     * must run in order: text size, then the content box, then the text position, because each
     * reads the previous result.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        // 计算文字大小
        _textSize.width = (int) EvUIKit.getTextWidth(getText().toString(), getPaint());
        // Measured on every draw, so text, size or typeface changes show on the next frame.
        _textSize.height = (int) EvUIKit.getTextHeight(getText().toString(), getPaint());

        // 计算content区域
        _contentRect = rectForContent();

        // 计算文字位置
        Point textPosition = positionForText();

        // 绘制四周的drawable（对齐标志：2 内左，8 内上，32 内右，128 内下）
        if (_drawableLeft != null)
        {
            // Flag 2 puts the left drawable on the content box's left edge, centered vertically
            // since no vertical bit is set; the blocks below use 8, 32 and 128 for the top, right
            // and bottom edges.
            _drawableLeft.setBounds(EvUIKit.calcAlign(2,
                    _contentRect,
                    new EvUIKit.Size(_drawableLeft.getIntrinsicWidth(), _drawableLeft.getIntrinsicHeight())));
            _drawableLeft.draw(canvas);
        }

        if (_drawableTop != null)
        {
            _drawableTop.setBounds(EvUIKit.calcAlign(8,
                    _contentRect,
                    new EvUIKit.Size(_drawableTop.getIntrinsicWidth(), _drawableTop.getIntrinsicHeight())));
            _drawableTop.draw(canvas);
        }

        if (_drawableRight != null)
        {
            _drawableRight.setBounds(EvUIKit.calcAlign(32,
                    _contentRect,
                    new EvUIKit.Size(_drawableRight.getIntrinsicWidth(), _drawableRight.getIntrinsicHeight())));
            _drawableRight.draw(canvas);
        }

        if (_drawableBottom != null)
        {
            _drawableBottom.setBounds(EvUIKit.calcAlign(128,
                    _contentRect,
                    new EvUIKit.Size(_drawableBottom.getIntrinsicWidth(), _drawableBottom.getIntrinsicHeight())));
            _drawableBottom.draw(canvas);
        }

        // 绘制文字
        CharSequence text = getText();
        if (text.length() > 0)
        {
            // y is the baseline from positionForText.
            canvas.drawText(text.toString(), textPosition.x, textPosition.y, getPaint());
        }

    }

    /**
     * MotionEvent coordinates here are relative to the view, so inside means 0..width and
     * 0..height, edges included.
     */
    private boolean isTouchInButton(MotionEvent me)
    {
        return me.getX() >= 0
                && me.getX() <= getWidth()
                && me.getY() >= 0
                && me.getY() <= getHeight();

    }

    /**
     * Always returns true, even when disabled, so neither the base class nor the parents handle
     * these touches; a disabled button just ignores them.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (isEnabled())
        {
            if (isCheckable())
            {
                // For a checkable button, a move keeps it pressed even outside the bounds. Release
                // restores the checked look before animateClick toggles it, and other actions such
                // as cancel restore the checked look too.
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        // 按钮按下
                        forcePressed(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        forcePressed(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        // 点击效果
                        forcePressed(isChecked());
                        if (isTouchInButton(event))
                        {
                            animateClick();
                        }
                        break;
                    default:
                        // 保持选中状态
                        forcePressed(isChecked());
                }
            }
            else
            {
                // 点击处理
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        // 按钮按下
                        forcePressed(true);
                        break;
                    // Pressed only while the finger stays inside, so sliding out and releasing
                    // gives no click.
                    case MotionEvent.ACTION_MOVE:
                        // 手指移出按钮时取消按下
                        forcePressed(isTouchInButton(event));
                        break;
                    case MotionEvent.ACTION_UP:
                        // 点击效果
                        forcePressed(false);
                        // A click needs the release to land inside the bounds.
                        if (isTouchInButton(event))
                        {
                            animateClick();
                        }
                        break;
                    default:
                        // 含ACTION_CANCEL处理
                        forcePressed(false);
                }
            }

            // Redraws after every handled event so the pressed look updates.
            invalidate();
        }
        return true; // 自行处理
    }

    private void init(Context context)
    {
        // 初始化选择状态
        setCheckable(false);

    }

    /**
     * Records the wanted state, so later outside setPressed calls reapply it, then sets it on the
     * base class.
     */
    private void forcePressed(boolean pressed)
    {
        _forcePressedFlag = pressed;
        super.setPressed(pressed);
    }

    /**
     * Outside requests lose their argument and reapply the forced flag, so only the touch logic
     * and the checked state change the pressed look.
     */
    @Override
    public void setPressed(boolean pressed)
    {
        super.setPressed(_forcePressedFlag);
    }

    private Drawable _drawableLeft;
    private Drawable _drawableTop;

    private Drawable _drawableRight;

    private Drawable _drawableBottom;

    private boolean _bCheckable = false;

    private boolean _bChecked = false;

    private View.OnClickListener _listenerOnClickSaved = null;

    /**
     * Text size from the last onDraw, read by rectForContent and positionForText.
     */
    private EvUIKit.Size _textSize = new EvUIKit.Size();

    /**
     * Null until the first onDraw.
     */
    private Rect _contentRect = null;

    // 记录我们自己是否处于激活状态，方便在按钮被选中时继续拦截系统的激活按钮
    private boolean _forcePressedFlag = false;
}
