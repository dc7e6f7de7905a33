package com.cynonex.EvFramework.EvUIKit;

/**
 * Alignment flags of EvUIKit.calcAlign: outer flags place a view beside the reference rectangle,
 * inner flags inside it; no flag on an axis centres it.
 */
public final class EvAlign
{
    public static final int LEFT_OUTER = 0x01;
    public static final int TOP_OUTER = 0x04;
    public static final int RIGHT_OUTER = 0x10;
    public static final int BOTTOM_OUTER = 0x40;

    private EvAlign()
    {
    }

    public static boolean isAlignInner(int align)
    {
        return (align & (LEFT_OUTER | TOP_OUTER | RIGHT_OUTER | BOTTOM_OUTER)) == 0;
    }
}
