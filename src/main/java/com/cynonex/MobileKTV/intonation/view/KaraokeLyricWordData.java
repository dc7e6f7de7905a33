package com.cynonex.MobileKTV.intonation.view;

/**
 * One word of the karaoke lyric view and its place in virtual steps (song ms).
 */
public class KaraokeLyricWordData
{
    public enum WordFlag
    {
        None, LastWord
    }

    public int      index;
    public String   lyric;
    public long     virtualOffset;
    public long     virtualLength;
    public WordFlag flag = WordFlag.None;
}
