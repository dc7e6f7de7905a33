package com.cynonex.MobileKTV.intonation.data.grade;

/**
 * One lyric word of a song feature file (ERC), in song time (ms).
 */
public class EvLyricData
{
    public static final int FLAG_NORMAL = 0;
    /** Last word of a sentence. */
    public static final int FLAG_LAST = 1;
    /** Only on pitch data: last note of a sentence. */
    public static final int FLAG_LAST_PITCH = 2;

    public int    index;
    public String lyric;
    public long   startTime;
    public long   endTime;
    public int    flag = FLAG_NORMAL;
}
