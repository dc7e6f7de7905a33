package com.cynonex.MobileKTV.intonation.data.grade;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a song feature file (ERC, UTF-8 text): a first line "#ERC 1", one line per word
 * "L index startMs endMs flag lyric" (flag 1 = last word of a sentence) and one line per note
 * "P lyricIndex startMs endMs midiNote". Gives the words, the notes and the count-down times
 * through three independent forward cursors.
 */
public class EvIntonationDataSource
{
    /** A sentence that starts this long after the previous one ends gets a count-down. */
    public static final long COUNT_DOWN_GAP = 4000;

    private final List<EvLyricData> mLyrics = new ArrayList<EvLyricData>();
    private final List<EvPitchData> mPitches = new ArrayList<EvPitchData>();
    private final List<Long> mTimes = new ArrayList<Long>();
    private int mSentenceCount;
    private float mMinMidi;
    private float mMaxMidi;

    private int mLyricLine;
    private int mPitchLine;
    private int mTimeLine;

    public EvIntonationDataSource()
    {
    }

    /**
     * False when the file is missing, has no "#ERC 1" head or a bad line.
     */
    public boolean setDataFromFile(String ercPath)
    {
        release();
        if (ercPath == null)
        {
            return false;
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(ercPath), StandardCharsets.UTF_8)))
        {
            String line = reader.readLine();
            if (line == null || !line.trim().startsWith("#ERC"))
            {
                return false;
            }
            while ((line = reader.readLine()) != null)
            {
                String[] f = line.trim().split("\\s+", 6);
                if (f[0].equals("L") && f.length >= 5)
                {
                    EvLyricData lyric = new EvLyricData();
                    lyric.index = Integer.parseInt(f[1]);
                    lyric.startTime = Long.parseLong(f[2]);
                    lyric.endTime = Long.parseLong(f[3]);
                    lyric.flag = Integer.parseInt(f[4]) == 1 ? EvLyricData.FLAG_LAST : EvLyricData.FLAG_NORMAL;
                    lyric.lyric = f.length > 5 ? f[5] : "";
                    mLyrics.add(lyric);
                }
                else if (f[0].equals("P") && f.length >= 5)
                {
                    EvPitchData pitch = new EvPitchData();
                    pitch.lyricIndex = Integer.parseInt(f[1]);
                    pitch.startTime = Long.parseLong(f[2]);
                    pitch.endTime = Long.parseLong(f[3]);
                    pitch.midi = Float.parseFloat(f[4]);
                    mPitches.add(pitch);
                }
                else if (f[0].length() > 0 && !f[0].startsWith("#"))
                {
                    release();
                    return false;
                }
            }
        }
        catch (Exception e)
        {
            release();
            return false;
        }
        if (mLyrics.isEmpty())
        {
            return false;
        }
        mLyrics.sort(Comparator.comparingLong(l -> l.startTime));
        mPitches.sort(Comparator.comparingLong(p -> p.startTime));

        // Sentences, and a count-down before the first one and before each after a long gap.
        Map<Integer, EvLyricData> byIndex = new HashMap<Integer, EvLyricData>();
        Map<Integer, Integer> sentenceOf = new HashMap<Integer, Integer>();
        int sentence = 0;
        boolean sentenceStart = true;
        long lastEnd = Long.MIN_VALUE;
        for (EvLyricData lyric : mLyrics)
        {
            if (sentenceStart && (lastEnd == Long.MIN_VALUE || lyric.startTime - lastEnd >= COUNT_DOWN_GAP))
            {
                mTimes.add(lyric.startTime);
            }
            byIndex.put(lyric.index, lyric);
            sentenceOf.put(lyric.index, sentence);
            sentenceStart = lyric.flag == EvLyricData.FLAG_LAST;
            if (sentenceStart)
            {
                sentence++;
                lastEnd = lyric.endTime;
            }
        }
        mSentenceCount = sentenceStart ? sentence : sentence + 1;

        mMinMidi = Float.MAX_VALUE;
        mMaxMidi = -Float.MAX_VALUE;
        for (EvPitchData pitch : mPitches)
        {
            mMinMidi = Math.min(mMinMidi, pitch.midi);
            mMaxMidi = Math.max(mMaxMidi, pitch.midi);
        }
        for (EvPitchData pitch : mPitches)
        {
            pitch.pitch = toPercent(pitch.midi);
            Integer s = sentenceOf.get(pitch.lyricIndex);
            pitch.sentence = s == null ? 0 : s;
            EvLyricData word = byIndex.get(pitch.lyricIndex);
            pitch.lyricDataFlag = word == null ? EvLyricData.FLAG_NORMAL : word.flag;
        }
        for (int i = 0; i < mPitches.size(); i++)
        {
            if (i + 1 == mPitches.size() || mPitches.get(i + 1).sentence != mPitches.get(i).sentence)
            {
                mPitches.get(i).lyricDataFlag = EvLyricData.FLAG_LAST_PITCH;
            }
        }
        mLyricLine = mPitchLine = mTimeLine = 0;
        return true;
    }

    /**
     * A MIDI note on the song's 0..1 scale (the range of its notes); a song of one note gives 0.5.
     */
    public static float normalise(float midi, float minMidi, float maxMidi)
    {
        if (maxMidi <= minMidi)
        {
            return 0.5f;
        }
        return (midi - minMidi) / (maxMidi - minMidi);
    }

    public float toPercent(float midi)
    {
        return normalise(midi, mMinMidi, mMaxMidi);
    }

    public List<EvPitchData> getPitchList()
    {
        return mPitches;
    }

    public int getSentenceCount()
    {
        return mSentenceCount;
    }

    /** The next word, null at the end. */
    public EvLyricData getNextLyricData()
    {
        return mLyricLine < mLyrics.size() ? mLyrics.get(mLyricLine++) : null;
    }

    /** The next note, null at the end. */
    public EvPitchData getNextPitchData()
    {
        return mPitchLine < mPitches.size() ? mPitches.get(mPitchLine++) : null;
    }

    /** The next count-down time, -1 at the end. */
    public long getNextLyricTime()
    {
        return mTimeLine < mTimes.size() ? mTimes.get(mTimeLine++) : -1;
    }

    public void setLyricLineIndex(int index)
    {
        mLyricLine = index;
    }

    public void setPitchLineIndex(int index)
    {
        mPitchLine = index;
    }

    public void setTimeLineIndex(int index)
    {
        mTimeLine = index;
    }

    public void release()
    {
        mLyrics.clear();
        mPitches.clear();
        mTimes.clear();
        mSentenceCount = 0;
        mLyricLine = mPitchLine = mTimeLine = 0;
    }
}
