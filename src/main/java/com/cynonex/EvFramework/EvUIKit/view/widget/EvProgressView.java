/*
 * Draws a horizontal progress bar from two drawables. The background fills the whole view, and the
 * foreground covers only the left part, in proportion to a progress value clamped to [0, 1].
 * `setProgress` converts the value to a pixel width and calls `invalidate` only when that width
 * changes. `onDraw` recomputes the width from the current view width. `onMeasure` picks the size
 * from the measure spec mode and the drawables' intrinsic sizes.
 */
package com.cynonex.EvFramework.EvUIKit.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.cynonex.EvFramework.res.EvFrameworkResManager;

/**
 * 进度条
 *
 */
public class EvProgressView extends View {

    /**
     * 构造函数
     *
     * @param context context
     * @param attrs 属性集
     * @param defStyle 样式部件id
     */
    public EvProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    /**
     * 构造函数
     *
     * @param context context
     * @param attrs 属性集
     */
    public EvProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    /**
     * 构造函数
     *
     * @param context context
     */
    public EvProgressView(Context context) {
        super(context);

        init(context);
    }

    //背景
    private Drawable _progressBg = null;

    /**
     * 设置进度条的背景
     *
     * @param drawable 进度条背景图片
     */
    public void setProgressBg(Drawable drawable) {
        _progressBg = drawable;
    }

    /**
     * 获取进度条的背景
     *
     * @return 进度条的背景图片
     */
    public Drawable getProgressBg() {
        return _progressBg;
    }

    //前景
    private Drawable _progressFg = null;

    /**
     * 设置进度条的前景
     *
     * @param drawable 进度条前景图片
     */
    public void setProgressFg(Drawable drawable) {
        _progressFg = drawable;
    }

    /**
     * 获取进度条的前景
     *
     * @return 进度条的前景图片
     */
    public Drawable getProgressFg() {
        return _progressFg;
    }

    /**
     * 进度值（取值范围 [0, 1]）
     */
    private float _progress = 0;

    /**
     *设置进度值（取值范围 [0, 1]）
     *
     * @param progress 进度值
     */
    public void setProgress(float progress) {
        // Clamps the value: -0.2 becomes 0 and 1.5 becomes 1.
        if (progress < 0) {
            _progress = 0;

        } else if (progress > 1) {
            _progress = 1;

        } else {
            _progress = progress;
        }

        // The foreground's width in pixels: width 200 with progress 0.333 gives 66. Before layout
        // `getWidth()` is 0, so the result is 0.
        int newPos = (int) (getWidth() * _progress);

        // Redraws only when the pixel width changes. The starting value -1 never equals a computed
        // width, so a first call before any draw always invalidates.
        if (newPos != _lastProgressPos) {
            _lastProgressPos = newPos;
            invalidate();
        }
    }

    /**
     * 获取进度值（取值范围 [0, 1]）
     *
     * @return 进度值
     */
    public float getProgress() {
        return _progress;
    }

    /**
     * The foreground width from the last `setProgress` or draw; -1 until one of them runs.
     */
    private int _lastProgressPos = -1;

    /**
     * 画图
     *
     * @param canvas 画布
     */
    @Override
    protected void onDraw(Canvas canvas) {

        // Recomputed from the current width, so a resize after `setProgress` still draws the right
        // fraction.
        _lastProgressPos = (int) (getWidth() * _progress);

        if (_progressBg != null) {
            // The background always covers the full view.
            _progressBg.setBounds(0, 0, getWidth(), getHeight());
            _progressBg.draw(canvas);
        }

        if (_progressFg != null) {
            // The foreground covers only the left `_lastProgressPos` pixels.
            _progressFg.setBounds(0, 0, _lastProgressPos, getHeight());
            _progressFg.draw(canvas);
        }
    }

    /**
     * 测量视图尺寸
     *
     * @param widthMeasureSpec 类型和宽度值
     * @param heightMeasureSpec 类型和高度值
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;

        switch (MeasureSpec.getMode(widthMeasureSpec)) {

            // AT_MOST takes the whole limit and ignores the intrinsic widths.
            case MeasureSpec.AT_MOST: {
                width = MeasureSpec.getSize(widthMeasureSpec);
            }
            break;

            case MeasureSpec.UNSPECIFIED: {
                // Starts from the current width, which is 0 before the first layout, and widens it
                // to the larger intrinsic width. A drawable reporting -1 for no intrinsic size
                // does not lower it.
                width = getWidth();

                if (_progressBg != null) {
                    width = Math.max(width, _progressBg.getIntrinsicWidth());
                }

                if (_progressFg != null) {
                    width = Math.max(width, _progressFg.getIntrinsicWidth());
                }
            }
            break;

            case MeasureSpec.EXACTLY: {
                width = MeasureSpec.getSize(widthMeasureSpec);
            }
            break;

            default:
            break;
        }

        switch (MeasureSpec.getMode(heightMeasureSpec)) {
            // AT_MOST caps the larger intrinsic height at the limit: with a limit of 100 and a
            // background 20 high, the height is 20.
            case MeasureSpec.AT_MOST: {
                height = MeasureSpec.getSize(heightMeasureSpec);

                int heightTmp = 0;

                if (_progressBg != null) {
                    heightTmp = Math.max(heightTmp, _progressBg.getIntrinsicHeight());
                }

                if (_progressFg != null) {
                    heightTmp = Math.max(heightTmp, _progressFg.getIntrinsicHeight());
                }

                // A `heightTmp` of 0 means neither drawable reports a positive height, so the full
                // limit is used.
                if (heightTmp != 0) {
                    height = Math.min(height, heightTmp);
                }
            }
            break;

            // UNSPECIFIED uses the larger intrinsic height, or 0 when neither drawable has one.
            case MeasureSpec.UNSPECIFIED: {
                if (_progressBg != null) {
                    height = Math.max(height, _progressBg.getIntrinsicHeight());
                }

                if (_progressFg != null) {
                    height = Math.max(height, _progressFg.getIntrinsicHeight());
                }
            }
            break;

            case MeasureSpec.EXACTLY: {
                height = MeasureSpec.getSize(heightMeasureSpec);
            }
            break;

            default:
            break;
        }

        setMeasuredDimension(width, height);
    }

    /**
     * 对象实例化初始化
     *
     * @param context context
     */
    private void init(Context context) {
        // In the layout editor the style drawables are not loaded, so both stay null and nothing
        // is drawn.
        if (!isInEditMode()) {

            setProgressBg(EvFrameworkResManager.getInstance().styleProgressView().progressBg());
            setProgressFg(EvFrameworkResManager.getInstance().styleProgressView().progressFg());
        }
    }
}
