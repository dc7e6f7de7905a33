/*
 * Draws karaoke lyric words placed in a square virtual coordinate space that is scaled onto the
 * view's content area inside its margins. Subclasses give the line count and react to start, stop,
 * step changes and setting changes, and they add LyricWordViewData per line; each word is wrapped
 * in drawing data whose paints and text size are built once, when it is added. updateToVirtualStep
 * accepts only increasing steps while started, and settings marked by updateSetting are applied
 * through onUpdateSetting before the next step or draw. onDraw places each word, can slide it in
 * from an offset over a short animation, keeps words in a line from overlapping, and clips a
 * highlight layer to the highlighted fraction.
 */
package com.cynonex.MobileKTV.intonation.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.cynonex.EvFramework.EvUIKit.EvMargin;
import com.cynonex.EvFramework.EvUIKit.EvUIKit;
import com.cynonex.EvFramework.res.EvFrameworkResManager;
import com.cynonex.EvFramework.util.EvLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public abstract class KaraokeLyricViewBase extends FrameLayout implements VirtualStepProtocol{

    /**
     * Static, so it switches animation for every instance; onDraw reads it only when a word's
     * pending animation is about to begin, so words already animating finish anyway.
     */
    public static boolean bUseAnimation = true; // 是否启用动画, 全局控制
    /**
     * Used as milliseconds for the slide-in, and also compared directly against a distance in
     * virtual steps when deciding whether the first line animates.
     */
    private static final long aniDuration = 200; // 动画时长

    /**
     * Instances are shared by reference: init creates one per layer, copySettingFrom hands the
     * same objects to another view, and word data keep whatever style objects they were given.
     */
    public static class LyricStyle {
        public float textSize = EvFrameworkResManager.getInstance().styleCommon().textSizeNormal; // 字体大小
        public int textColor = 0xFFFFFFFF; // 字体颜色
        public int shadowColor = 0xFFCCCCCC; // 阴影颜色
        public float shadowOffsetX = 1; // 阴影X偏移
        public float shadowOffsetY = 1; // 阴影Y偏移
    }

    /**
     * Holds one word's placement in virtual units, its highlight fraction and its optional
     * slide-in offset; onDraw reads these fields directly on each frame.
     */
    public static class LyricWordViewData {
        public KaraokeLyricWordData data = null;

        /**
         * Virtual position of the word's center, since onDraw subtracts half the measured text
         * size after scaling.
         */
        long _virtualX = 0; // 歌词 X 坐标 值
        long _virtualY = 0; // 歌词 Y 坐标 值
        /**
         * Fraction of the text width shown in the highlight layer: 0.5 on an 80 px word clips the
         * top layer to its left 40 px.
         */
        float _highlightPos = 0; // 底色比例位置, 0~1
        boolean _bNeedAnimation = false; // 是否需要动画
        long _aniOffsetX = 0; // 动画偏移值
        long _aniOffsetY = 0; // 动画偏移值
        LyricStyle _styleNormal = null; // 字体风格, 底层字体
        LyricStyle _styleHighlight = null; // 字体风格, 顶层字体
        boolean _bNeedUpdate = true;

        /**
         * Styles are captured here and only read later; a null style means that layer is not
         * drawn, and with both null only an assertion is logged.
         */
        public LyricWordViewData(KaraokeLyricWordData data, LyricStyle styleNormal,
                                 LyricStyle styleHighlight) {
            this.data = data;

            _styleNormal = styleNormal;
            _styleHighlight = styleHighlight;

            if (styleNormal == null && styleHighlight == null) {
                EvLog.assertMsg(getClass().getSimpleName(), "text style must be set");
                EvLog.printStackTrace();
            }

        }

        public void setVirtualX(long virtualX) {
            _bNeedUpdate = true;
            _virtualX = virtualX;
        }

        public long virtualX() {
            return _virtualX;
        }

        public void setVirtualY(long virtualY) {
            _bNeedUpdate = true;
            _virtualY = virtualY;
        }

        public long virtualY() {
            return _virtualY;
        }

        public void setHighlightPos(float pos) {
            _bNeedUpdate = true;
            _highlightPos = pos;
        }

        public float highlightPos() {
            return _highlightPos;
        }

        // 设置动画相关参数, 如需启用动画, 每个单词必须调用一次, 指定其动画偏移值
        public void setNeedAnimation(long aniOffsetX, long aniOffsetY) {
            _bNeedUpdate = true;
            _bNeedAnimation = true;
            _aniOffsetX = aniOffsetX;
            _aniOffsetY = aniOffsetY;
        }
    }

    public interface KaraokeLyricDataSource {
        /**
         * 获取指定虚拟偏移值之后的单词数据
         */
        public KaraokeLyricWordData getNextLyricAfterVirtualOffset(long virtualOffset);
    }

    private KaraokeLyricDataSource _dataSource = null;

    private EvMargin _contentMargin = null; // 内容区域边距
    /**
     * Both axes are divided by this value, so with the default 5000 and a 1000 px content width
     * one unit is 0.2 px; a value of 0 makes the scale factors infinite or NaN.
     */
    private long _selfVirtualSize  = 0; // 自己的虚拟空间大小, 歌词尺寸、坐标都在此虚拟空间范围内指定
    private long _virtualStepBeforeStart  = 0; // 开始前的虚拟偏移值
    private long _virtualStepBeforeStartMin  = 0; // 开始前的最小虚拟偏移值
    private long _virtualStepAfterStop  = 0; // 停止后的虚拟偏移值

    private LyricStyle _lyricStyleNormal = null; // 歌词风格, 底层字体
    private LyricStyle _lyricStyleHighlight = null; // 歌词风格, 顶层字体

    /**
     * Set before onStart and cleared before onStop, so subclasses see isStarted() true in onStart
     * and false in onStop.
     */
    private boolean _bStart = false;
    /**
     * Highest step accepted so far; only start() resets it.
     */
    private long _virtualStepCur = 0;

    /**
     * Starts true so that the first step or draw after start calls onUpdateSetting once.
     */
    private boolean _bNeedUpdateSetting = true; // 是否需要更新设置, 在外部特征设置后, 在绘制前更新

    /**
     * Called from the base constructor through init, before subclass field initializers run, so
     * the value must not depend on subclass instance fields.
     */
    protected abstract int getLyricLineNum(); // 无则返回 0
    protected abstract void onUpdateToVirtualStep(long virtualStep); // 播放器偏移变化时被调用
    protected abstract void onStart();
    protected abstract void onStop();
    protected abstract void onUpdateSetting(); // 准备绘制前调用, 此时特征设置改变了.

    // 让此 view 的设置与另一 view 相同
    public void copySettingFrom(KaraokeLyricViewBase another) {
        // References are copied, so both views then share the same style objects and data source;
        // the content margin is not copied.
        setDataSource(another.getDataSource());
        setSelfVirtualSize(another.getSelfVirtualSize());
        setVirtualStepBeforeStart(another.getVirtualStepBeforeStart());
        setVirtualStepBeforeStartMin(another.getVirtualStepBeforeStartMin());
        setVirtualStepAfterStop(another.getVirtualStepAfterStop());
        setLyricStyleNormal(another.getLyricStyleNormal());
        setLyricStyleHighlight(another.getLyricStyleHighlight());
    }

    public void setDataSource(KaraokeLyricDataSource dataSource) {
        _dataSource = dataSource;
    }

    public KaraokeLyricDataSource getDataSource() {
        return _dataSource;
    }

    /**
     * Null becomes EvMargin.Zero so onDraw can read the margin fields without a check.
     */
    public void setContentMargin(EvMargin margin) {
        if (margin != null) {
            _contentMargin = margin;
        }
        else {
            _contentMargin = EvMargin.Zero;
        }
    }

    public EvMargin getContentMargin() {
        return _contentMargin;
    }

    public void setSelfVirtualSize(long selfVirtualSize) {
        _selfVirtualSize = selfVirtualSize;
    }

    public long getSelfVirtualSize() {
        return _selfVirtualSize;
    }

    public void setVirtualStepBeforeStart(long step) {
        _virtualStepBeforeStart = step;
    }

    public long getVirtualStepBeforeStart() {
        return _virtualStepBeforeStart;
    }

    public void setVirtualStepBeforeStartMin(long step) {
        _virtualStepBeforeStartMin = step;
    }

    public long getVirtualStepBeforeStartMin() {
        return _virtualStepBeforeStartMin;
    }

    public void setVirtualStepAfterStop(long step) {
    	_virtualStepAfterStop = step;
    }
    
    public long getVirtualStepAfterStop() {
    	return _virtualStepAfterStop;
    }
    
    public void setLyricStyleNormal(LyricStyle style) {
        _lyricStyleNormal = style;
    }

    public LyricStyle getLyricStyleNormal() {
        return _lyricStyleNormal;
    }

    public void setLyricStyleHighlight(LyricStyle style) {
        _lyricStyleHighlight = style;
    }

    public LyricStyle getLyricStyleHighlight() {
        return _lyricStyleHighlight;
    }

    public KaraokeLyricViewBase(Context context) {
        super(context);
        init(context);
    }

    public KaraokeLyricViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public KaraokeLyricViewBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The step is 0 during onStart so getCurVirtualStep reports 0 there; it is then set to -1 so
     * the strict forward check passes and step 0 is delivered, which also applies pending
     * settings.
     */
    public final void start() {
        if (!_bStart) {
            _bStart = true;
            _virtualStepCur = 0;
            onStart();
            _virtualStepCur = -1;
            updateToVirtualStep(0);
            requestUpdate();
        }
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
    	// 只接受向前的偏移值
        if (_bStart && virtualStep > _virtualStepCur) {
            _virtualStepCur = virtualStep;

            // 检查设置变化
            checkUpdateSetting();

            onUpdateToVirtualStep(virtualStep);
        }
    }

    /**
     * The current step and the word lists are kept; only the started flag changes, so later
     * updateToVirtualStep calls are ignored until start().
     */
    public final void stop() {
        if (_bStart) {
            _bStart = false;
            onStop();
            requestUpdate();
        }
    }

    /**
     * Only marks the change; onUpdateSetting runs at the next draw or accepted step, and only
     * while started.
     */
    public final void updateSetting() {
        _bNeedUpdateSetting = true;
        requestUpdate();
    }

    /**
     * While stopped the flag stays set, so a change made before start is applied right after
     * start.
     */
    private void checkUpdateSetting(){
        if (_bNeedUpdateSetting && _bStart) {
            onUpdateSetting();
            _bNeedUpdateSetting = false;
        }
    }

    protected final void requestUpdate() {
        _requestUpdate();
    }

    /**
     * The line must lie in [0, getLyricLineNum()), otherwise List.get throws
     * IndexOutOfBoundsException; the same holds for the other line-indexed helpers below.
     */
    protected final void addLyricWordViewData(int line, LyricWordViewData data) {
        _addLyricWordViewData(line, data);
    }

    protected final void removeLyricWordViewData(int line, int index) {
        _removeLyricWordViewData(line, index);
    }

    protected final void removeAllLyricWordViewData(int line) {
        _removeAllLyricWordViewData(line);
    }

    protected final void removeAllLyricWordViewDataLine() {
        _removeAllLyricWordViewDataLine();
    }

    protected final LyricWordViewData getLyricWordViewData(int line, int index) {
        return _getLyricWordViewData(line, index);
    }

    protected final int getLyricWordViewDataCount(int line) {
        return _getLyricWordViewDataCount(line);
    }

    /**
     * Returns the sum of the truncated word widths in pixels, for example 30.7 and 40.2 give 70; a
     * caller's array must have at least as many entries as the line has words.
     */
    protected final int getLyricLineWidthInfo(int line, int[] outLyricWordWidthOrNull) {
        return _getLyricLineWidthInfo(line, outLyricWordWidthOrNull);
    }

    //----------------------------------------------------------------------------------------------

    private class _LyricWordDrawingData {
        public LyricWordViewData data = null;
        public Paint textPaintNormal = null;
        public Paint textPaintHighlight = null;
        public float textWidth = 0;
        public float textHeight = 0;
        public float textBaseLine = 0;

        public boolean bAnimatingFlag = false;
        public long aniStartTime = 0;

        public _LyricWordDrawingData (LyricWordViewData data) {
            this.data = data;

            textPaintNormal = new Paint();
            textPaintNormal.setAntiAlias(true);
            if (data._styleNormal != null) {
                textPaintNormal.setTextSize(data._styleNormal.textSize * EvUIKit.getTextScaleDensity(KaraokeLyricViewBase.this.getContext()));
                textPaintNormal.setColor(data._styleNormal.textColor);
                textPaintNormal.setShadowLayer(1, data._styleNormal.shadowOffsetX,
                        data._styleNormal.shadowOffsetY, data._styleNormal.shadowColor);
            }

            textPaintHighlight = new Paint();
            textPaintHighlight.setAntiAlias(true);
            if (data._styleHighlight != null) {
                textPaintHighlight.setTextSize(data._styleHighlight.textSize * EvUIKit.getTextScaleDensity(KaraokeLyricViewBase.this.getContext()));
                textPaintHighlight.setColor(data._styleHighlight.textColor);
                textPaintHighlight.setShadowLayer(1, data._styleHighlight.shadowOffsetX,
                        data._styleHighlight.shadowOffsetY, data._styleHighlight.shadowColor);
            }

            // Size is always measured with the normal paint, so when only a highlight style is set
            // the box uses the normal paint's default text size.
            textWidth = EvUIKit.getTextWidth(data.data.lyric, textPaintNormal);
            textHeight = EvUIKit.getTextHeight(data.data.lyric, textPaintNormal);
            // The descent is later subtracted from the box bottom to find the baseline.
            textBaseLine = textPaintNormal.getFontMetrics().descent;
        }
    }

    /**
     * Outer list is indexed by line; its size comes from getLyricLineNum at the time the lines are
     * rebuilt.
     */
    private List<List<_LyricWordDrawingData>> _lyricLines = null;

    private void init(Context context) {
        _prepareLineArray();

        // Default virtual size and step margins; subclasses or callers may override them after
        // construction.
        setSelfVirtualSize(5000);
        setVirtualStepBeforeStart(10000);
        setVirtualStepBeforeStartMin(500);
        setVirtualStepAfterStop(300);
        setLyricStyleNormal(new LyricStyle());
        setLyricStyleHighlight(new LyricStyle());

        setBackgroundColor(0);
        setContentMargin(EvMargin.Zero);
    }

    private void _requestUpdate() {
        // postInvalidate can be called from any thread, so step updates from a player thread still
        // schedule a redraw.
        postInvalidate();
    }

    private void _prepareLineArray() {
        _lyricLines = new ArrayList<List<_LyricWordDrawingData>>();
        removeAllLyricWordViewDataLine();
    }

    private void _addLyricWordViewData(int line, LyricWordViewData data) {
        _LyricWordDrawingData drawingData = new _LyricWordDrawingData(data);
        _lyricLines.get(line).add(drawingData);
        requestUpdate();
    }

    private void _removeLyricWordViewData(int line, int index) {
        _lyricLines.get(line).remove(index);
        requestUpdate();
    }

    private void _removeAllLyricWordViewData(int line) {
        _lyricLines.get(line).clear();
        requestUpdate();
    }

    /**
     * Drops every word and recreates getLyricLineNum() empty lines, so a changed line count only
     * takes effect through this call.
     */
    private void _removeAllLyricWordViewDataLine() {
        _lyricLines.clear();

        int lineNum = getLyricLineNum();
        for (int i = 0; i < lineNum; ++i) {
            _lyricLines.add(new ArrayList<_LyricWordDrawingData>());
        }

        requestUpdate();
    }

    private LyricWordViewData _getLyricWordViewData(int line, int index) {
        return _lyricLines.get(line).get(index).data;
    }

    private int _getLyricWordViewDataCount(int line) {
        return _lyricLines.get(line).size();
    }

    private int _getLyricLineWidthInfo(int line, int[] outLyricWordWidthOrNull) {
        List<_LyricWordDrawingData> lineData = _lyricLines.get(line);
        final int num = lineData.size();
        int lineWidth = 0;
        int[] lyricWidth = outLyricWordWidthOrNull;
        if (lyricWidth == null) {
            lyricWidth = new int[num];
        }
        for (int i = 0; i < num; ++i) {
            // The cast truncates each width before summing, so the total can be a few pixels below
            // the float sum.
            lyricWidth[i] = (int)lineData.get(i).textWidth;
            lineWidth += lyricWidth[i];
        }
        return lineWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 检查设置变化
        checkUpdateSetting();

        super.onDraw(canvas);

        // Pixels per virtual unit: width 1000, margins 20 and 20, size 5000 gives 960 / 5000 =
        // 0.192.
        float fUnitX = (float)(getWidth()-getContentMargin().left-getContentMargin().right) / getSelfVirtualSize();
        float fUnitY = (float)(getHeight()-getContentMargin().top-getContentMargin().bottom) / getSelfVirtualSize();
        boolean bAniRedrawFlag = false;

        for (int line = 0; line < _lyricLines.size(); ++line) {
            // Right edge of the previous word in this line; negative infinity leaves the first
            // word unconstrained.
            float offsetXTmp = Float.NEGATIVE_INFINITY; // 歌词间碰撞检测用
            for (int i = 0; i< _lyricLines.get(line).size(); ++i) {
                _LyricWordDrawingData drawingData = _lyricLines.get(line).get(i);

                // 计算动画或设置动画
                float aniProgress = 1; // 0~1
                if (drawingData.bAnimatingFlag) {
                    bAniRedrawFlag = true;
                    // Progress is elapsed time over the duration: 50 ms gives 0.25, so a 1000-unit
                    // offset still adds 750 units.
                    aniProgress = (float)(Calendar.getInstance().getTimeInMillis()-drawingData.aniStartTime) / aniDuration;
                    if (aniProgress > 1) {
                        aniProgress = 1;
                        drawingData.bAnimatingFlag = false;
                    }
                }
                else {
                    // The request flag is cleared here whether or not the animation runs, so it
                    // fires at most once per setNeedAnimation call.
                    if (drawingData.data._bNeedAnimation) {
                        drawingData.data._bNeedAnimation = false;
                        boolean bAniEnabled = bUseAnimation;
                        // 刚开始唱第一句就不动画
                        if (bAniEnabled) {
                            if (line == 0) {
                                long lineBegin = _lyricLines.get(line).get(0).data.data.virtualOffset;
                                if (lineBegin - _virtualStepCur <= aniDuration) {
                                    bAniEnabled = false;
                                }
                            }
                        }
                        if (bAniEnabled) {
                            bAniRedrawFlag = true;
                            drawingData.bAnimatingFlag = true;
                            drawingData.aniStartTime = Calendar.getInstance().getTimeInMillis();
                            aniProgress = 0;
                        }
                        else {
                            aniProgress = 1;
                        }
                    }
                }

                // Offsets shrink as progress goes from 0 to 1; the long cast truncates fractional
                // units.
                long virtualX = (long)(drawingData.data._virtualX + drawingData.data._aniOffsetX*(1-aniProgress));
                long virtualY = (long)(drawingData.data._virtualY + drawingData.data._aniOffsetY*(1-aniProgress));
                // Virtual coordinates are word centers, so half the measured size is subtracted
                // after scaling to pixels.
                float textX = _contentMargin.left + virtualX * fUnitX - drawingData.textWidth/2f;
                float textY = _contentMargin.top + virtualY * fUnitY - drawingData.textHeight/2f;
                // Baseline is the box bottom raised by the font descent, so descenders stay inside
                // the box.
                float textBaseLineY = drawingData.textHeight + textY - drawingData.textBaseLine;

                //check if out of range
                if(textX < offsetXTmp)
                	textX = offsetXTmp;
                offsetXTmp = textX + drawingData.textWidth;

                //draw
                if (drawingData.data._styleNormal != null) {
                    canvas.drawText(drawingData.data.data.lyric, textX, textBaseLineY, drawingData.textPaintNormal);
                }
                // save and restore keep the clip limited to this word; the highlight text is drawn
                // at the same spot as the normal text, so only the clipped part covers it.
                if (drawingData.data._styleHighlight != null) {
                    canvas.save();
                    canvas.clipRect(textX, textY, (drawingData.textWidth * drawingData.data._highlightPos + textX), drawingData.textHeight + textY);
                    canvas.drawText(drawingData.data.data.lyric, textX, textBaseLineY, drawingData.textPaintHighlight);
                    canvas.restore();
                }
            }
        }

        // Redraws continue while any word is animating; the frame that reaches progress 1 clears
        // the flag but still asks for one more draw.
        if (bAniRedrawFlag) {
            postInvalidate();
        }

    }


}
