/*
 * Builds a horizontal title bar from three RelativeLayout slots weighted 4, 3 and 4. The left slot
 * holds an EvButton pinned to its left edge, the middle slot a CenterButton centred in it, and the
 * right slot a plain Button pinned to its right edge. The constructor skins all three with white
 * text, framework text sizes and skin drawables, and by default makes the left button finish
 * ownerPage. CenterButton can draw a subtitle under its title: onDraw measures both texts before
 * calling super.onDraw, the rectForContent and positionForText overrides lay out from those sizes,
 * and onDraw then draws the subtitle inside the _textRect that rectForContent fills.
 */
package com.cynonex.CommonUI.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cynonex.CommonUI.CommonRes;
import com.cynonex.EvFramework.EvUIKit.EvUIKit;
import com.cynonex.EvFramework.EvUIKit.view.EvButton;
import com.cynonex.EvFramework.res.EvFrameworkResManager;
import com.cynonex.EvFramework.util.EvSkinManager;
import com.cynonex.common.R;

public class TopView extends LinearLayout {
    
    // 左侧按钮相关
    private EvButton m_leftButton = null;       // 左侧按钮控件
    /**
     * Flag read back through isLeftButtonAutoUpdate; the constructor sets it to false despite the
     * true initializer.
     */
    private boolean _leftButtonAutoUpdate = true;
    private boolean _leftButtonUseDefaultListener = true;
    /**
     * Default back action: closes ownerPage when one is set, and does nothing on click while
     * ownerPage is null.
     */
    private OnClickListener _leftButtonDefaultListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (ownerPage != null) {
                ownerPage.finish();
            }
        }
    };
    
    // 居中按钮相关
    private CenterButton m_centerButton = null;
    private boolean _centerButtonAutoUpdate = true;
    
    // 右侧按钮相关
    private Button m_rightButton = null;        // 右侧按钮控件

    /**
     * Package-private so code in this package can attach the owning page; the default left
     * listener reads it at click time, so it may be set after construction.
     */
    EvPage ownerPage = null;
    
    public TopView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);

        // 创建RelativeLayout
        RelativeLayout layoutTmp = new RelativeLayout(context);
        // With MATCH_PARENT widths, a larger weight gives a smaller share: for an exact bar width
        // W each slot starts at W and the excess of -2W is shared 4:3:4, so the slots come out
        // 3W/11, 5W/11 and 3W/11.
        LinearLayout.LayoutParams lpTmp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 4);
        lpTmp.gravity = Gravity.CENTER;
        this.addView(layoutTmp, lpTmp);
        
        // 创建按钮
        m_leftButton = new EvButton(context);
        RelativeLayout.LayoutParams lpButton = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpButton.leftMargin = 0;
        lpButton.topMargin = 0;
        lpButton.rightMargin = 0;
        lpButton.bottomMargin = 0;
        // Zero margins and ALIGN_PARENT_LEFT keep the left button flush against the left edge of
        // its slot.
        lpButton.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutTmp.addView(m_leftButton, lpButton);

        // 创建RelativeLayout
        RelativeLayout layoutTmp1 = new RelativeLayout(context);
        LinearLayout.LayoutParams lpTmp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 3);
        lpTmp1.gravity = Gravity.CENTER;
        this.addView(layoutTmp1, lpTmp1);
        
        // 创建按钮
        m_centerButton = new CenterButton(context);
        RelativeLayout.LayoutParams lpButton1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpButton1.leftMargin = 0;
        lpButton1.topMargin = 0;
        lpButton1.rightMargin = 0;
        lpButton1.bottomMargin = 0;
        // CENTER_IN_PARENT keeps the title centred in the widest, middle slot.
        lpButton1.addRule(RelativeLayout.CENTER_IN_PARENT);
        layoutTmp1.addView(m_centerButton, lpButton1);
        
        // 创建RelativeLayout
        RelativeLayout layoutTmp2 = new RelativeLayout(context);
        LinearLayout.LayoutParams lpTmp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 4);
        lpTmp2.gravity = Gravity.CENTER;
        this.addView(layoutTmp2, lpTmp2);
        
        // 创建按钮
        m_rightButton = new Button(context);
        RelativeLayout.LayoutParams lpButton2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpButton2.leftMargin = 0;
        lpButton2.topMargin = 0;
        lpButton2.rightMargin = 0;
        lpButton2.bottomMargin = 0;
        // ALIGN_PARENT_RIGHT mirrors the left button against the right edge of its slot.
        lpButton2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutTmp2.addView(m_rightButton, lpButton2);

        // 初始化皮肤
        this.setLeftButtonAutoUpdate(false);
        m_leftButton.setCompoundDrawables(EvSkinManager.getDrawable(R.drawable.icon_back), null, null, null);
        this.setLeftButtonUseDefaultListener(true);
        this.setCenterButtonAutoUpdate(true);
        
        this.setBackgroundDrawable(EvSkinManager.getDrawable(CommonRes.CommonRes_topview_bg));
        m_leftButton.setTextColor(Color.WHITE);
        // TextView.setTextSize(float) takes scaled pixels, so the views get textSize values,
        // whereas the subtitle TextPaint gets a textPixelSize value because Paint sizes are raw
        // pixels.
        m_leftButton.setTextSize(EvFrameworkResManager.getInstance().styleCommon().textSizeSmall);
        m_leftButton.setBackgroundDrawable(EvSkinManager.getDrawable(CommonRes.CommonRes_topview_btn_back));
        m_centerButton.setTextColor(Color.WHITE);
        m_centerButton.setTextSize(EvFrameworkResManager.getInstance().styleCommon().textSizeBig);
        m_centerButton.getSubTextPaint().setTextSize(EvFrameworkResManager.getInstance().styleCommon().textPixelSizeSmall);
        // No background, so the title shows as plain text over the bar's own background.
        m_centerButton.setBackgroundDrawable(null);
        m_rightButton.setTextColor(Color.WHITE);
        m_rightButton.setTextSize(EvFrameworkResManager.getInstance().styleCommon().textSizeSmall);
        m_rightButton.setBackgroundDrawable(EvSkinManager.getDrawable(CommonRes.CommonRes_topview_btn));
    }
    
    // 左侧按钮相关
    public EvButton getLeftButton() {
        return m_leftButton;
    }
    
    public void setLeftButtonAutoUpdate(boolean bLeftButtonAutoUpdate) {
        _leftButtonAutoUpdate = bLeftButtonAutoUpdate;
    }
    
    public boolean isLeftButtonAutoUpdate() {
        return _leftButtonAutoUpdate;
    }
    
    /**
     * Passing true installs the finish listener, replacing any listener set before; passing false
     * only records the flag and leaves the current listener attached, so a caller must set its own
     * listener to change the click action.
     */
    public void setLeftButtonUseDefaultListener(boolean bLeftButtonUseDefaultListener) {
        _leftButtonUseDefaultListener = bLeftButtonUseDefaultListener;
        if (bLeftButtonUseDefaultListener) {
            m_leftButton.setOnClickListener(_leftButtonDefaultListener);
        }
    }
    
    public boolean isLeftButtonUseDefaultListener() {
        return _leftButtonUseDefaultListener;
    }
    
    
    // 居中按钮相关
    public CenterButton getCenterButton() {
        return m_centerButton;
    }

    public void setCenterButtonAutoUpdate(boolean bCenterButtonAutoUpdate) {
        _centerButtonAutoUpdate = bCenterButtonAutoUpdate;
    }
    
    public boolean isCenterButtonAutoUpdate() {
        return _centerButtonAutoUpdate;
    }
    
    
    // 右侧按钮相关
    public Button getRightButton() {
        return m_rightButton;
    }
    
    
    // 标题按钮
    public static class CenterButton extends EvButton {
        private String _subText = null;                         // 副标题文字
        private TextPaint _subTextPaint = new TextPaint();      // 副标题字体画笔
        /**
         * Sizes measured at the start of each onDraw; they stay zero until the first draw and are
         * read by the layout overrides.
         */
        private int _mainTextWidth = 0;
        private int _mainTextHeight = 0;
        private int _subTextWidth = 0;
        private int _subTextHeight = 0;
        
        /**
         * Bounds of the title-plus-subtitle block, written by rectForContent when a subtitle is
         * set and read by positionForText and onDraw.
         */
        private Rect _textRect = new Rect();
        
        public CenterButton(Context context) {
            super(context);
            init(context);
        }
        
        public void setSubText(String text) {
            // Only stores the text; nothing here calls invalidate, so the change shows on the next
            // draw.
            _subText = text;
        }
        
        public String getSubText() {
            return _subText;
        }
        
        public TextPaint getSubTextPaint() {
            return _subTextPaint;
        }
        
        @Override
        protected Rect rectForContent() {
            Rect rectResult = null;
            // Without a subtitle the base content rectangle is kept; with one, the content is the
            // title and subtitle stacked with widgetSpace between them, grown by any compound
            // drawables.
            if (_subText == null) {
                rectResult = super.rectForContent();
            }
            else {
                // 求main+sub的大小
                int widthCenter = Math.max(_mainTextWidth, _subTextWidth);
                // For example a 100x30 title, a 60x20 subtitle and a widgetSpace of 4 give a text
                // block 100 wide and 54 high.
                int heightCenter = 0;
                heightCenter += _mainTextHeight;
                heightCenter += EvFrameworkResManager.getInstance().styleCommon().widgetSpace;
                heightCenter += _subTextHeight;
                
                // 求main+sub+drawable的大小
                int widthResult = 0;
                int heightResult = 0;
                int textPadding = this.getCompoundDrawablePadding();
                int topExtra = 0;
                int bottomExtra = 0;
                // Left and right drawables add their width plus padding to the total width, and the
                // height becomes the tallest of the text block and those drawables. Top and bottom
                // drawables stack their height plus padding above and below the text block.
                if (this.getDrawableLeft() != null) {
                    widthResult += this.getDrawableLeft().getIntrinsicWidth() + textPadding;
                    heightCenter = Math.max(heightCenter, this.getDrawableLeft().getIntrinsicHeight());
                }
                if (this.getDrawableTop() != null) {
                    topExtra = this.getDrawableTop().getIntrinsicHeight() + textPadding;
                    widthCenter = Math.max(widthCenter, this.getDrawableTop().getIntrinsicWidth());
                }
                if (this.getDrawableRight() != null) {
                    widthResult += this.getDrawableRight().getIntrinsicWidth() + textPadding;
                    heightCenter = Math.max(heightCenter, this.getDrawableRight().getIntrinsicHeight());
                }
                if (this.getDrawableBottom() != null) {
                    bottomExtra = this.getDrawableBottom().getIntrinsicHeight() + textPadding;
                    widthCenter = Math.max(widthCenter, this.getDrawableBottom().getIntrinsicWidth());
                }
                // Continuing the example with only a 24x24 left drawable and padding 6: width is
                // 30 + 100 = 130 and height is max(54, 24) = 54.
                widthResult += widthCenter;
                heightResult += topExtra + heightCenter + bottomExtra;
                
                // 根据Gravity,计算Drawable的位置,最终获取内容区域
                rectResult = new Rect();
                // Gravity.apply places the widthResult by heightResult box inside the view's own
                // bounds according to the button's gravity and writes the placed box into
                // rectResult.
                Gravity.apply(this.getGravity(), widthResult, heightResult, new Rect(0, 0, getWidth(), getHeight()), rectResult);
                
                // 根据Gravity,计算Main+Sub的矩形区域
                _textRect.left = rectResult.left + (widthResult - widthCenter) / 2 + textPadding;
                // The vertical inset is the top or bottom drawable space plus textPadding.
                _textRect.top = rectResult.top + topExtra + textPadding;
                // Horizontally the text block is inset from the placed box by half the
                // side-drawable width plus textPadding on each side; in the example (130 - 100) /
                // 2 + 6 = 21 pixels from each edge.
                _textRect.right = rectResult.right - (widthResult - widthCenter) / 2 - textPadding;
                _textRect.bottom = rectResult.bottom - bottomExtra - textPadding;
            }
            return rectResult;
        }
        
        @Override
        protected Point positionForText() {
            Point point = null;
            // Without a subtitle the base text position is used.
            if (_subText == null) {
                point = super.positionForText();
            }
            else {
                // Centres the title horizontally within _textRect.
                int x = _textRect.left + (_textRect.width() - _mainTextWidth) / 2;
                // The free height of _textRect is split in thirds with integer division, and the
                // title baseline sits one third down plus the title height, less the font descent;
                // with a 60-high rect, a 30 title and a 20 subtitle the free height is 10, the
                // third is 3 and the baseline is top + 33 - descent.
                int y = (int)(_textRect.top + (_textRect.height() - _mainTextHeight - _subTextHeight) / 3 + _mainTextHeight - this.getPaint().getFontMetrics().descent);
                point = new Point(x, y);
            }
            
            return point;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // 更新文字宽度和高度
            _mainTextWidth = 0;
            // All four sizes are reset first so an emptied title or a cleared subtitle measures as
            // zero instead of keeping the previous draw's values.
            _mainTextHeight = 0;
            _subTextWidth = 0;
            _subTextHeight = 0;
            if (getText().length() > 0) {
                _mainTextWidth = (int)EvUIKit.getTextWidth(getText().toString(), getPaint());
                _mainTextHeight = (int)EvUIKit.getTextHeight(getText().toString(), getPaint());
            }
            if (_subText != null) {
                _subTextWidth = (int)EvUIKit.getTextWidth(_subText, _subTextPaint);
                _subTextHeight = (int)EvUIKit.getTextHeight(_subText, _subTextPaint);
            }
                
            // Measuring before super.onDraw means any call the base draw makes to the overrides
            // above sees this frame's sizes.
            super.onDraw(canvas);

            // The subtitle is drawn over the base content, using _textRect as last set by
            // rectForContent.
            if (_subText != null) {
                int x = 0;
                int y = 0;
                
                // 绘制副标题
                x = _textRect.left + (_textRect.width() - _subTextWidth) / 2;
                // Mirrors the title baseline: one third of the free height up from the bottom of
                // _textRect, less the subtitle descent; in the example that is bottom - 3 -
                // descent, leaving about the other 4 pixels between the lines.
                y = (int)(_textRect.bottom - (_textRect.height() - _mainTextHeight - _subTextHeight) / 3 - _subTextPaint.getFontMetrics().descent);
                canvas.drawText(_subText, x, y, _subTextPaint);
            }
        }
        
        private void init(Context context) {
            // Paint.setTextSize takes raw pixels, hence the textPixelSize values for the title
            // paint and the subtitle paint.
            this.getPaint().setTextSize(EvFrameworkResManager.getInstance().styleCommon().textPixelSizeNormal);
            this.getPaint().setColor(Color.WHITE);
            this.getSubTextPaint().setTextSize(EvFrameworkResManager.getInstance().styleCommon().textPixelSizeSmall);
            this.getSubTextPaint().setAntiAlias(true);
            this.getSubTextPaint().setColor(Color.WHITE);
        }
    }
}
