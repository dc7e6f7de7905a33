package com.cynonex.MobileKTV.intonation.view;

/**
 * One tone bar of the pitch view: its level and place in virtual steps (song ms).
 */
public class IntonationToneData
{
    public enum ToneFlag
    {
        None, LastWord
    }

    public int      index;
    public int      level;
    public long     virtualOffset;
    public long     virtualLength;
    public ToneFlag flag = ToneFlag.None;
}
