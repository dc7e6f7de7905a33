/*
 * Tests the grading pipeline without a device. An ERC file with two four-note sentences is written
 * to a temporary folder, singing is synthesized as 16-bit PCM in 70 ms units at 8000 Hz, and
 * EvGradeTask is fed those units to produce live scores and a final report. One test reads back
 * the EUR file the task writes and replays it through EvIntonationReplay to reach the same total.
 * Other tests cover off-key and silent singing, a take stopped after the first sentence, and how
 * EvIntonationDataSource reads sentence times, pitch flags and normalised pitches from the ERC.
 */
package com.cynonex.MobileKTV.intonation.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cynonex.MobileKTV.intonation.data.grade.EvCurScore;
import com.cynonex.MobileKTV.intonation.data.grade.EvIntonationDataSource;
import com.cynonex.MobileKTV.intonation.data.grade.EvIntonationReplay;
import com.cynonex.MobileKTV.intonation.data.grade.EvLyricData;
import com.cynonex.MobileKTV.intonation.data.grade.EvPitchData;
import com.cynonex.MobileKTV.intonation.data.grade.EvReport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The grading rules on synthesized singing: the ERC reader, pitch detection, scores, the EUR. */
public class GradeTest
{
    /** Two sentences of four notes, 500 ms each, the second after a gap of 5 s. */
    static final String ERC = "#ERC 1\n"
            + "L 0 1000 1500 0 一\nL 1 1500 2000 0 二\nL 2 2000 2500 0 三\nL 3 2500 3000 1 四\n"
            + "L 4 8000 8500 0 五\nL 5 8500 9000 0 六\nL 6 9000 9500 0 七\nL 7 9500 10000 1 八\n"
            + "P 0 1000 1500 60\nP 1 1500 2000 62\nP 2 2000 2500 64\nP 3 2500 3000 65\n"
            + "P 4 8000 8500 67\nP 5 8500 9000 69\nP 6 9000 9500 67\nP 7 9500 10000 72\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String erc() throws Exception
    {
        // Rewrites the same ERC text on every call and returns its path, so the grader and the
        // replay both read identical notes.
        File f = new File(tmp.getRoot(), "song.erc");
        Files.write(f.toPath(), ERC.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    /** Units of 70 ms at 8000 Hz: the melody shifted by some semitones, with one overtone. */
    static List<byte[]> sing(float shift, float amplitude, long lengthMs)
    {
        // unit = 8000 * 70 / 1000 = 560 samples. At two bytes per sample each buffer is 1120
        // bytes, the size also passed to EvGradeTask and to GradeData.
        int rate = 8000, unit = rate * 70 / 1000;
        // The same notes as the ERC's P lines: start ms, end ms and MIDI number.
        int[][] notes = {{1000, 1500, 60}, {1500, 2000, 62}, {2000, 2500, 64}, {2500, 3000, 65},
                {8000, 8500, 67}, {8500, 9000, 69}, {9000, 9500, 67}, {9500, 10000, 72}};
        List<byte[]> units = new ArrayList<byte[]>();
        // The phase carries on across samples and units, so the wave has no jumps at unit
        // boundaries.
        double phase = 0;
        for (long t = 0; t < lengthMs; t += 70)
        {
            byte[] pcm = new byte[unit * 2];
            for (int i = 0; i < unit; i++)
            {
                double ms = t + i * 1000.0 / rate, v = 0;
                for (int[] n : notes)
                {
                    // Outside every note v stays 0, so the gap from 3000 to 8000 ms is silent.
                    if (ms >= n[0] && ms < n[1])
                    {
                        // Equal-tempered pitch with MIDI 69 at 440 Hz. Note 60 with shift -12
                        // gives 440 * 2^(-21/12) ≈ 130.8 Hz, and each sample advances the phase by
                        // 2π times that over 8000.
                        phase += 2 * Math.PI * 440 * Math.pow(2, (n[2] + shift - 69) / 12) / rate;
                        // A fundamental at weight 0.7 plus its octave at 0.3. Since the weights
                        // sum to 1, the sample stays within ±amplitude before it is scaled to 16
                        // bits.
                        v = amplitude * (0.7 * Math.sin(phase) + 0.3 * Math.sin(2 * phase));
                    }
                }
                short s = (short) (v * 32767);
                pcm[2 * i] = (byte) s;
                pcm[2 * i + 1] = (byte) (s >> 8);
            }
            units.add(pcm);
        }
        return units;
    }

    private EvReport grade(List<byte[]> units, String eur, List<EvCurScore> scores) throws Exception
    {
        // onGradeCompleted stores the report in this one-element array, which is read after stop
        // returns. The test needs the report to be set by then.
        final EvReport[] completed = new EvReport[1];
        EvGradeTask task = new EvGradeTask(8000, 1120);
        task.setFiles(erc(), eur);
        task.setOnGradeListener(new EvGradeTask.OnGradeListener() {
            @Override
            public void onUpdateGrade(EvCurScore s)
            {
                scores.add(s);
            }

            @Override
            public void onGradeCompleted(EvReport r)
            {
                completed[0] = r;
            }
        });
        task.start();
        for (int i = 0; i < units.size(); i++)
        {
            // Each unit carries its 1120 bytes, its start time i * 70 ms and its 70 ms length;
            // unit 43, for example, starts at 3010 ms.
            task.addData(new EvGradeTask.GradeData(units.get(i), 1120, i * 70L, 70));
        }
        task.stop();
        return completed[0];
    }

    @Test
    public void inTuneScoresHighAndReplayGivesTheSameScore() throws Exception
    {
        String eur = tmp.getRoot() + "/take.eur";
        List<EvCurScore> scores = new ArrayList<EvCurScore>();
        // A shift of -12 sings the melody an octave lower, and 10.5 s covers both sentences. The
        // test expects this take to score above 85.
        EvReport report = grade(sing(-12, 0.5f, 10500), eur, scores);
        assertTrue("score " + report.totalScore, report.totalScore > 85);
        assertEquals(EvIntonationReplay.comment(report.totalScore), report.comment);
        // 2990 / 70 is 42 in integer division. That is the unit spanning 2940 to 3010 ms, where
        // the first sentence ends at 3000 ms.
        EvCurScore atSentenceEnd = scores.get(2990 / 70);
        assertTrue(atSentenceEnd.bMatch);
        assertTrue(atSentenceEnd.totalScore > 85);
        // The first unit, 0 to 70 ms, lies before any note, and its percent is expected to be -1.
        assertEquals(-1, scores.get(0).percent, 0);

        List<String> lines = Files.readAllLines(new File(eur).toPath(), StandardCharsets.UTF_8);
        assertEquals("#EUR 1 unit=70", lines.get(0));
        // The score line is expected to be the second-to-last line of the EUR file.
        assertTrue(lines.get(lines.size() - 2).startsWith("#SCORE "));

        EvIntonationReplay replay = new EvIntonationReplay();
        assertTrue(replay.setDataFromFile(erc()));
        assertTrue(replay.setEurFilePath(eur));
        replay.start(1);
        // Right after start the replay total is 0. It is rebuilt by stepping getCurScore through
        // the take in 40 ms steps.
        assertEquals(0, replay.getReport().totalScore, 0);
        for (long t = 0; t < 10500; t += 40)
        {
            replay.getCurScore(t);
        }
        assertEquals(report.totalScore, replay.getReport().totalScore, 0.01);
        // Unit 100 starts at 7000 ms, so the replay at 7013 ms must give that unit's live percent.
        // A time of 20000 ms, past the 10.5 s take, gives null.
        assertEquals(scores.get(100).percent, replay.getCurScore(7013).percent, 0.01);
        assertNull(replay.getCurScore(20000));
    }

    @Test
    public void offKeyScoresLowAndSilenceZero() throws Exception
    {
        List<EvCurScore> scores = new ArrayList<EvCurScore>();
        // Four semitones sharp must score below 10, even though the voice is loud enough to get a
        // percent at 1200 ms (unit 17, inside the first note). Amplitude 0.002 counts as silence:
        // it totals 0 and has percent -1 at the same unit.
        assertTrue(grade(sing(4, 0.5f, 10500), null, scores).totalScore < 10);
        assertTrue(scores.get(1200 / 70).percent >= 0);
        scores.clear();
        assertEquals(0, grade(sing(0, 0.002f, 10500), null, scores).totalScore, 0);
        assertEquals(-1, scores.get(1200 / 70).percent, 0);
    }

    @Test
    public void stoppedAfterTheFirstSentenceScoresOnlyThatOne() throws Exception
    {
        // 5000 / 70 = 71 units cover 0 to 4970 ms, all of the first sentence and none of the
        // second. The total is still expected above 85, so only the sung sentence counts.
        List<byte[]> units = sing(0, 0.5f, 10500).subList(0, 5000 / 70);
        assertTrue(grade(units, null, new ArrayList<EvCurScore>()).totalScore > 85);
    }

    @Test
    public void ercGivesSentencesCountDownsAndLevels() throws Exception
    {
        EvIntonationDataSource source = new EvIntonationDataSource();
        // A missing file is reported as false.
        assertFalse(source.setDataFromFile(tmp.getRoot() + "/none.erc"));
        assertTrue(source.setDataFromFile(erc()));
        // getNextLyricTime yields each sentence's start, 1000 ms and then 8000 ms, and -1 once
        // none are left.
        assertEquals(1000, source.getNextLyricTime());
        assertEquals(8000, source.getNextLyricTime());
        assertEquals(-1, source.getNextLyricTime());
        List<Integer> flags = new ArrayList<Integer>();
        for (EvPitchData p = source.getNextPitchData(); p != null; p = source.getNextPitchData())
        {
            flags.add(p.lyricDataFlag);
            // Each pitch must equal the MIDI number normalised over the song's range, 60 to 72.
            assertEquals(EvIntonationDataSource.normalise(p.midi, 60, 72), p.pitch, 0);
        }
        // Indexes 3 and 7 mark the last note of each sentence. Index 4, which opens the second
        // sentence, is a normal note.
        assertEquals(EvLyricData.FLAG_LAST_PITCH, (int) flags.get(3));
        assertEquals(EvLyricData.FLAG_NORMAL, (int) flags.get(4));
        assertEquals(EvLyricData.FLAG_LAST_PITCH, (int) flags.get(7));
        EvLyricData last = null;
        // The fourth lyric, the last of the first sentence, carries FLAG_LAST.
        for (int i = 0; i < 4; i++)
        {
            last = source.getNextLyricData();
        }
        assertEquals(EvLyricData.FLAG_LAST, last.flag);
        assertEquals("四", last.lyric);
    }
}
