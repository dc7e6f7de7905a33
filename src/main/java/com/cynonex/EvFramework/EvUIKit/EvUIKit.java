/*
 * Static layout helpers: screen metrics from the default display, view positions in a view tree,
 * placement of a size against a reference rectangle by flag bits, text measurement and bitmap
 * scaling. The calcAlign overloads hold the alignment rules. The shorter overloads pass zero
 * offsets or unpack an EvMargin, and EvButton uses them to put its drawables on the inner edges of
 * its content box. Text measurement falls back to one shared default Paint when no Paint is given.
 */
package com.cynonex.EvFramework.EvUIKit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class EvUIKit {
    /**
     * Plain width and height pair in pixels, used by calcAlign and scaledImage; its fields are
     * public and set directly.
     */
    public static class Size {
        public int width = 0;
        public int height = 0;

        public Size() {

        }

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Shared zero-size instance; its fields are public, so a write to it is seen by every
         * user.
         */
        public final static Size Zero = new Size();
    }

    /**
     * 取得屏幕区域
     * 
     * @return 屏幕区域
     */
    public static Rect getScreenBounds(Context context) {
        // Each screen getter builds a fresh DisplayMetrics from the default display of the window
        // service, so nothing is cached between calls.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);

        // The origin is always (0, 0); the size is the display's pixel width and height as
        // reported by getMetrics.
        return new Rect(0, 0, dm.widthPixels, dm.heightPixels);
    }

    /**
     * 取得屏幕短边尺寸
     * 
     * @return 屏幕短边尺寸
     */
    public static float getScreenSize(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);

        // Returns the shorter side, so a 1080x1920 display gives 1080 in either orientation.
        return Math.min(dm.widthPixels, dm.heightPixels);
    }

    /**
     * 取得屏幕的DPI
     * 
     * @return DPI
     */
    public static int getScreenDensityDpi(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);

        return dm.densityDpi;
    }

    /**
     * 取得屏幕的density
     * 
     * @return density
     */
    public static float getScreenDensity(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);

        // density is the dp-to-px factor, e.g. 2.0 means 1 dp is 2 px; scaledDensity below also
        // includes the user's font scale.
        return dm.density;
    }

    /**
     * 获取字体缩放密度
     */
    public static float getTextScaleDensity(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);
        return dm.scaledDensity;
    }

    /**
     * 取得UI可视区域的区域等信息
     * 
     * @return UI可视区域的区域等信息
     */
    public static Rect getUIBounds(Activity activity) {
        // Bounds of the window's content view, taken from its layout position within its parent.
        View viewContent = activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT);
        return new Rect(viewContent.getLeft(), viewContent.getTop(), viewContent.getRight(), viewContent.getBottom());
    }

    public static Rect getViewPos(View view) {
        Rect rect = new Rect();
        // Fills rect with the visible part of the view in window coordinates.
        view.getGlobalVisibleRect(rect);
        return rect;
    }

    /**
     * 计算子视图在父视图视图树中的位置
     * 
     * @param view 待计算其位置的视图
     * @return 在父视图视图树中的位置
     */
    public static Rect getViewPosInViewTree(View view) {
        // With null as the stop view, the walk runs up to the topmost View ancestor.
        return getViewPosInViewTree(view, null);
    }

    public static Rect getViewPosInViewTree(View view, View viewTo) {
        int left = view.getLeft();
        int top = view.getTop();

        View vpRoot = view;
        // Adds each ancestor's offset within its own parent and stops when the parent is null, is
        // viewTo, or is not a View, so viewTo's own offset is left out and the result is relative
        // to viewTo; e.g. a view at (5,10) inside a parent at (20,30) whose parent is viewTo gives
        // left 25, top 40.
        while (vpRoot.getParent() != null && vpRoot.getParent() != viewTo && vpRoot.getParent() instanceof View) {
            vpRoot = (View) vpRoot.getParent();
            left += vpRoot.getLeft();
            top += vpRoot.getTop();
        }

        return new Rect(left, top, left + view.getWidth(), top + view.getHeight());
    }

    /**
     * 计算子视图按指定对齐方式在父视图中的位置
     * 
     * @param align 对齐标志：1 外左，2 内左，0x10 外右，0x20 内右；4 外上，8 内上，0x40 外下，0x80 内下；未指定则居中
     * @param rectRef 父视图的尺寸与坐标
     * @param sizeSrc 子视图的尺寸
     * @return 尺寸对齐后的位置
     */
    public static Rect calcAlign(int align, Rect rectRef, Size sizeSrc) {
        return calcAlign(align, rectRef, sizeSrc, 0, 0);
    }

    /**
     * Each axis is decided separately, and the first matching bit wins in the order 1, 2, 0x10,
     * 0x20 (or 4, 8, 0x40, 0x80). Offsets move the result away from the reference edge for outer
     * flags and inward for inner flags.
     */
    public static Rect calcAlign(int align, Rect rectRef, Size sizeSrc, int offsetX, int offsetY) {
        Rect rectResult = new Rect();

        if ((align & 1) != 0) {
            rectResult.left = rectRef.left - sizeSrc.width - offsetX;
        }
        else if ((align & 2) != 0) {
            rectResult.left = rectRef.left + offsetX;
        }
        else if ((align & 0x10) != 0) {
            rectResult.left = rectRef.left + rectRef.width() + offsetX;
        }
        else if ((align & 0x20) != 0) {
            rectResult.left = rectRef.left + rectRef.width() - sizeSrc.width - offsetX;
        }
        else {
            // 默认是居中对齐
            rectResult.left = rectRef.left + (rectRef.width() - sizeSrc.width) / 2;
        }

        if ((align & 4) != 0) {
            rectResult.top = rectRef.top - sizeSrc.height - offsetY;
        }
        else if ((align & 8) != 0) {
            rectResult.top = rectRef.top + offsetY;
        }
        else if ((align & 0x40) != 0) {
            rectResult.top = rectRef.top + rectRef.height() + offsetY;
        }
        else if ((align & 0x80) != 0) {
            rectResult.top = rectRef.top + rectRef.height() - sizeSrc.height - offsetY;
        }
        else {
            // 默认居中
            rectResult.top = rectRef.top + (rectRef.height() - sizeSrc.height) / 2;
        }

        // right and bottom come only from the size, so the result always has exactly the requested
        // width and height, even when it falls outside rectRef.
        rectResult.right = rectResult.left + sizeSrc.width;
        rectResult.bottom = rectResult.top + sizeSrc.height;

        return rectResult;
    }

    /**
     * Same flags as above. Outer placements are spaced by the source's margin that faces the
     * reference, and inner placements by the margin on the reference edge. Centering shifts by
     * half the difference of opposite margins.
     */
    public static Rect calcAlign(int align, Rect rectRef, Size sizeSrc, int marginTop, int marginLeft, int marginBottom,
            int marginRight) {
        Rect rectResult = new Rect();

        if ((align & 1) != 0) {
            rectResult.left = rectRef.left - sizeSrc.width - marginRight;
        }
        else if ((align & 2) != 0) {
            rectResult.left = rectRef.left + marginLeft;
        }
        else if ((align & 0x10) != 0) {
            rectResult.left = rectRef.left + rectRef.width() + marginLeft;
        }
        else if ((align & 0x20) != 0) {
            rectResult.left = rectRef.left + rectRef.width() - sizeSrc.width - marginRight;
        }
        else {
            // 默认居中对齐
            rectResult.left = (rectRef.left * 2 + rectRef.width() + marginLeft - sizeSrc.width - marginRight) / 2;
        }

        if ((align & 4) != 0) {
            rectResult.top = rectRef.top - sizeSrc.height - marginBottom;
        }
        else if ((align & 8) != 0) {
            rectResult.top = rectRef.top + marginTop;
        }
        else if ((align & 0x40) != 0) {
            rectResult.top = rectRef.top + rectRef.height() + marginTop;
        }
        else if ((align & 0x80) != 0) {
            rectResult.top = rectRef.top + rectRef.height() - sizeSrc.height - marginBottom;
        }
        else {
            // 默认居中对齐
            rectResult.top = (rectRef.top * 2 + rectRef.height() + marginTop - sizeSrc.height - marginBottom) / 2;
        }

        rectResult.right = rectResult.left + sizeSrc.width;
        rectResult.bottom = rectResult.top + sizeSrc.height;

        return rectResult;
    }

    public static Rect calcAlign(int align,
            Rect rectRef,
            Size sizeSrc,
            EvMargin margin) {
        // A null margin counts as zero on all sides.
        if (margin == null)
        {
            margin = EvMargin.Zero;
        }

        // The argument order is top, left, bottom, right, matching the seven-argument overload
        // rather than EvMargin's left, top, right, bottom.
        return calcAlign(align, rectRef, sizeSrc, margin.top, margin.left, margin.bottom, margin.right);
    }

    /**
     * Default Paint used for measuring when the caller passes none; every call of the text helpers
     * shares it.
     */
    private final static Paint _textSizeRefPaint = new Paint();

    public static float getTextWidth(String text) {
        return getTextWidth(text, null);
    }

    public static float getTextWidth(String text, Paint paint) {
        // Width in pixels of the text as drawn with that paint's size and typeface.
        return (paint == null ? _textSizeRefPaint : paint).measureText(text);
    }

    public static float getTextHeight(String text) {
        return getTextHeight(text, null);
    }

    public static float getTextHeight(String text, Paint paint) {
        Paint.FontMetrics fm = (paint == null ? _textSizeRefPaint : paint).getFontMetrics();

        // ascent is negative and descent positive, so the difference is the full line height,
        // rounded up; e.g. ascent -11.2 and descent 2.9 give 15.
        return (float) Math.ceil(fm.descent - fm.ascent);
    }

    public static Bitmap scaledImage(Bitmap imageSrc, Size newSize) {
        // Scales with filtering on; the size is passed straight to createScaledBitmap, which
        // rejects a zero or negative width or height.
        return Bitmap.createScaledBitmap(imageSrc, newSize.width, newSize.height, true);
    }

}
