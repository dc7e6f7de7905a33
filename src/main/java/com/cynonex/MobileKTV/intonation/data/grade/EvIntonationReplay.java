package com.cynonex.MobileKTV.intonation.data.grade;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Grades sung units against a song's ERC notes. It scores a take again from its recording feature
 * file (EUR: "#EUR 1 unit=70", one line "timeOffsetMs midi|-1" per unit, then "#SCORE" and
 * "#COMMENT"), and EvGradeTask hands it each unit while recording, so a replay shows the scores
 * of its take.
 * A unit matches when it is sung within one semitone of the note under its midpoint, octaves
 * aside. A sentence scores 100 x matched units / units of its notes; the take scores the mean of
 * the sentences reached.
 */
public class EvIntonationReplay
{
    public static final int UNIT_MS = 70;
    public static final float MATCH_SEMITONES = 1.0f;

    private static final String[] COMMENTS = {
        "还要多练练哦，先跟着原唱熟悉旋律吧！",
        "继续加油，音准还有进步空间！",
        "唱得不错，音准挺稳！",
        "非常棒，几乎每个音都唱准了！",
        "完美！简直就是原唱！" };

    private EvIntonationDataSource mSong;
    private EvPitchData[] mUnitNote = new EvPitchData[0];
    private int[] mUnitSentence = new int[0];
    private int[] mSentenceUnits = new int[0];
    private long[] mSentenceStart = new long[0];
    private int[] mSentenceMatched = new int[0];
    private float mMeanMidi;
    private final List<EvCurScore> mUnits = new ArrayList<EvCurScore>();
    private long mReachTime = -1;
    private Float mTakeScore;
    private String mTakeComment;

    public EvIntonationReplay()
    {
    }

    public boolean setDataFromFile(String ercPath)
    {
        mSong = new EvIntonationDataSource();
        if (!mSong.setDataFromFile(ercPath))
        {
            mSong = null;
            return false;
        }
        List<EvPitchData> notes = mSong.getPitchList();
        int sentences = mSong.getSentenceCount();
        long end = notes.isEmpty() ? 0 : notes.get(notes.size() - 1).endTime;
        int units = (int) (end / UNIT_MS) + 1;
        mUnitNote = new EvPitchData[units];
        mUnitSentence = new int[units];
        mSentenceUnits = new int[sentences];
        mSentenceStart = new long[sentences];
        java.util.Arrays.fill(mSentenceStart, Long.MAX_VALUE);
        mSentenceMatched = new int[sentences];
        float sum = 0;
        for (EvPitchData note : notes)
        {
            sum += note.midi;
            mSentenceStart[note.sentence] = Math.min(mSentenceStart[note.sentence], note.startTime);
        }
        mMeanMidi = notes.isEmpty() ? 60 : sum / notes.size();
        int n = 0;
        int sentence = -1;
        for (int u = 0; u < units; u++)
        {
            long mid = (long) u * UNIT_MS + UNIT_MS / 2;
            while (n < notes.size() && notes.get(n).endTime <= mid)
            {
                n++;
            }
            EvPitchData note = n < notes.size() && notes.get(n).startTime <= mid ? notes.get(n) : null;
            if (note != null)
            {
                mUnitNote[u] = note;
                sentence = note.sentence;
                mSentenceUnits[sentence]++;
            }
            mUnitSentence[u] = sentence;
        }
        mUnits.clear();
        mTakeScore = null;
        mTakeComment = null;
        return true;
    }

    /**
     * Reads the units of a take; false when the file is missing or not an EUR.
     */
    public boolean setEurFilePath(String eurPath)
    {
        if (mSong == null || eurPath == null)
        {
            return false;
        }
        mTakeScore = null;
        mTakeComment = null;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(eurPath), StandardCharsets.UTF_8)))
        {
            String line = reader.readLine();
            if (line == null || !line.startsWith("#EUR"))
            {
                return false;
            }
            while ((line = reader.readLine()) != null)
            {
                String[] f = line.trim().split("\\s+", 2);
                if (f[0].equals("#SCORE"))
                {
                    mTakeScore = Float.parseFloat(f[1]);
                }
                else if (f[0].equals("#COMMENT"))
                {
                    mTakeComment = f.length > 1 ? f[1].trim() : "";
                }
                else if (f.length == 2 && !f[0].startsWith("#"))
                {
                    addUnit(Long.parseLong(f[0]), Float.parseFloat(f[1].trim()));
                }
            }
        }
        catch (Exception e)
        {
            return false;
        }
        mReachTime = -1;
        return true;
    }

    /** Rewinds to the start of the take. */
    public void start(int mode)
    {
        mReachTime = -1;
    }

    public void stop()
    {
    }

    public void release()
    {
        mSong = null;
        mUnits.clear();
    }

    /**
     * Grades one unit of the take (a MIDI note, or a negative value when nothing was sung); units
     * come in time order.
     */
    public EvCurScore addUnit(long timeOffset, float midi)
    {
        int u = (int) (timeOffset / UNIT_MS);
        EvPitchData note = u < mUnitNote.length ? mUnitNote[u] : null;
        int sentence = u < mUnitSentence.length ? mUnitSentence[u] : mSentenceUnits.length - 1;
        EvCurScore score = new EvCurScore();
        score.timeOffset = timeOffset;
        if (midi >= 0 && mSong != null)
        {
            float ref = note != null ? note.midi : mMeanMidi;
            float folded = midi + 12 * Math.round((ref - midi) / 12);
            score.percent = Math.max(0, Math.min(1, mSong.toPercent(folded)));
            score.bMatch = note != null && Math.abs(folded - ref) <= MATCH_SEMITONES;
        }
        if (score.bMatch)
        {
            mSentenceMatched[sentence]++;
        }
        if (sentence >= 0)
        {
            score.totalScore = 100f * mSentenceMatched[sentence] / Math.max(1, mSentenceUnits[sentence]);
        }
        while (mUnits.size() < u)
        {
            mUnits.add(null);
        }
        if (u < mUnits.size())
        {
            mUnits.set(u, score);
        }
        else
        {
            mUnits.add(score);
        }
        mReachTime = timeOffset;
        return score;
    }

    /**
     * The grade of the unit holding this song time, null when the take has none there.
     */
    public EvCurScore getCurScore(long timeMs)
    {
        int u = (int) (timeMs / UNIT_MS);
        EvCurScore score = u >= 0 && u < mUnits.size() ? mUnits.get(u) : null;
        if (score != null)
        {
            mReachTime = Math.max(mReachTime, score.timeOffset);
        }
        return score;
    }

    /**
     * The take's grade up to the last unit graded or replayed; once every sentence of the take is
     * replayed, the score and comment its EUR ends with.
     */
    public EvReport getReport()
    {
        if (mSong == null)
        {
            return null;
        }
        long lastUnit = -1;
        for (int u = mUnits.size() - 1; u >= 0 && lastUnit < 0; u--)
        {
            lastUnit = mUnits.get(u) == null ? -1 : mUnits.get(u).timeOffset;
        }
        int[] matched = new int[mSentenceUnits.length];
        for (EvCurScore unit : mUnits)
        {
            if (unit != null && unit.timeOffset <= mReachTime && unit.bMatch)
            {
                matched[mUnitSentence[(int) (unit.timeOffset / UNIT_MS)]]++;
            }
        }
        float sum = 0;
        int reached = 0;
        boolean all = true;
        for (int s = 0; s < matched.length; s++)
        {
            if (mSentenceStart[s] <= mReachTime)
            {
                sum += 100f * matched[s] / Math.max(1, mSentenceUnits[s]);
                reached++;
            }
            else if (mSentenceStart[s] <= lastUnit)
            {
                all = false;
            }
        }
        EvReport report = new EvReport();
        if (all && mTakeScore != null)
        {
            report.totalScore = mTakeScore;
            report.comment = mTakeComment == null || mTakeComment.isEmpty() ? comment(mTakeScore) : mTakeComment;
            return report;
        }
        report.totalScore = reached == 0 ? 0 : sum / reached;
        report.comment = comment(report.totalScore);
        return report;
    }

    /** The comment on a take's score. */
    public static String comment(float score)
    {
        int level = score < 20 ? 0 : score < 60 ? 1 : score < 80 ? 2 : score < 90 ? 3 : 4;
        return COMMENTS[level];
    }
}
