package com.cynonex.MobileKTV.intonation.data.grade;

/**
 * One reference note of a song feature file (ERC), in song time (ms).
 */
public class EvPitchData
{
    public int   lyricIndex;
    /** The note normalised over the song's range, 0..1. */
    public float pitch;
    /** The note as a MIDI number. */
    public float midi;
    /** Index of the sentence the note belongs to. */
    public int   sentence;
    public long  startTime;
    public long  endTime;
    /** EvLyricData.FLAG_LAST_PITCH on the last note of a sentence, else the word's flag. */
    public int   lyricDataFlag = EvLyricData.FLAG_NORMAL;
}
