package com.cynonex.MobileKTV.intonation.data.grade;

/**
 * The grade of one sung unit.
 */
public class EvCurScore
{
    /** The sung pitch on the scale of EvPitchData.pitch, 0..1; negative when nothing was sung. */
    public float   percent = -1;
    /** The sung pitch matches the reference note. */
    public boolean bMatch;
    /** Score of the current sentence so far, 0..100. */
    public float   totalScore;
    /** Song time of the unit (ms). */
    public long    timeOffset;
}
