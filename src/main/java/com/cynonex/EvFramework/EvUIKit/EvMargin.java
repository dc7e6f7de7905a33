/*
 * Four-sided int inset in the order left, top, right, bottom, with constructors for zero, uniform,
 * per-side or copied values.
 */
package com.cynonex.EvFramework.EvUIKit;

public class EvMargin {
    public int left = 0;
    public int top = 0;
    public int right = 0;
    public int bottom = 0;

    public EvMargin() {

    }

    public EvMargin(int margin) {
        left = margin;
        top = margin;
        right = margin;
        bottom = margin;
    }

    public EvMargin(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public EvMargin(EvMargin src) {
        left = src.left;
        top = src.top;
        right = src.right;
        bottom = src.bottom;
    }

    /**
     * Shared all-zero instance that calcAlign uses for a null margin; its fields stay public and
     * writable.
     */
    public final static EvMargin Zero = new EvMargin(0);
}
