/*
 * Grades a take on one worker thread fed by a queue. The recorder's thread calls addData, and the
 * worker takes each unit, finds its pitch with detectMidi and passes it to
 * EvIntonationReplay.addUnit under a lock on that object. The worker then stores the result as the
 * current score, appends a line to the EUR file and notifies the listener. Calls go setFiles,
 * start, the addData units, then stop. stop queues the END marker, waits for the worker to drain
 * the queue, writes the score lines, closes the file and passes the final EvReport to the
 * listener.
 */
package com.cynonex.MobileKTV.intonation.data;

import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.MobileKTV.intonation.data.grade.EvCurScore;
import com.cynonex.MobileKTV.intonation.data.grade.EvIntonationReplay;
import com.cynonex.MobileKTV.intonation.data.grade.EvReport;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Grades the sung units while recording: finds the pitch of each unit (YIN), grades it against
 * the song's ERC through EvIntonationReplay and writes the take's EUR file.
 */
public class EvGradeTask
{
    private static final String TAG = EvGradeTask.class.getSimpleName();

    /** Sung pitch is looked for between these frequencies (Hz). */
    private static final float F0_MIN = 70;
    private static final float F0_MAX = 1100;
    /** Quieter units (RMS of full scale, about -40 dB) count as silence. */
    private static final double SILENCE_RMS = 0.01;
    /**
     * A normalised difference below this counts as a period; the first lag that dips under it
     * wins, not the global minimum.
     */
    private static final double YIN_THRESHOLD = 0.2;

    public interface OnGradeListener
    {
        void onUpdateGrade(EvCurScore curScore);

        void onGradeCompleted(EvReport report);
    }

    public static class GradeData
    {
        final byte[] data;
        final int length;
        final long timeOffset;
        final long duration;

        public GradeData(byte[] data, int length, long timeOffset, long duration)
        {
            this.data = data;
            this.length = length;
            this.timeOffset = timeOffset;
            this.duration = duration;
        }
    }

    /**
     * A sentinel compared by identity in the worker loop, so a unit with empty data is never taken
     * for it.
     */
    private static final GradeData END = new GradeData(new byte[0], 0, 0, 0);

    private final int mSampleRate;
    /**
     * Used by the worker and by getReport on other threads, so every access locks on it.
     */
    private final EvIntonationReplay mGrade = new EvIntonationReplay();
    private final LinkedBlockingQueue<GradeData> mQueue = new LinkedBlockingQueue<GradeData>();
    private String mEurPath;
    private Writer mEur;
    private OnGradeListener mListener;
    /**
     * Volatile because the worker writes it and getCurScore may read it from any thread.
     */
    private volatile EvCurScore mCurScore;
    private Thread mThread;
    private boolean mStopped;

    public EvGradeTask(int sourceSampleRate, int bufSize)
    {
        mSampleRate = sourceSampleRate;
    }

    public void setFiles(String ercPath, String eurPath)
    {
        // A failed read is only logged; the EUR path is still recorded.
        if (!mGrade.setDataFromFile(ercPath))
        {
            EvLog.e(TAG, "cannot read " + ercPath);
        }
        mEurPath = eurPath;
    }

    public void setOnGradeListener(OnGradeListener listener)
    {
        mListener = listener;
    }

    /** Takes a unit from the recorder's thread. */
    public void addData(GradeData data)
    {
        // Units given before start or after stop are dropped, so nothing is queued behind END.
        if (mThread != null && !mStopped)
        {
            mQueue.add(data);
        }
    }

    /** The grade of the latest unit, null before the first. */
    public EvCurScore getCurScore()
    {
        return mCurScore;
    }

    public EvReport getReport()
    {
        synchronized (mGrade)
        {
            return mGrade.getReport();
        }
    }

    public void start()
    {
        if (mThread != null)
        {
            return;
        }
        try
        {
            if (mEurPath != null)
            {
                mEur = new OutputStreamWriter(new FileOutputStream(mEurPath), StandardCharsets.UTF_8);
                // The header line gives the unit length; each graded unit then adds one line of
                // offset and note.
                mEur.write("#EUR 1 unit=" + EvIntonationReplay.UNIT_MS + "\n");
            }
        }
        catch (Exception e)
        {
            EvLog.e(TAG, "cannot write " + mEurPath + ": " + e);
            // Without a writer the take is still graded; only the EUR file is missing.
            mEur = null;
        }
        mThread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    // take blocks until a unit arrives, and units are graded strictly in queue
                    // order.
                    for (GradeData data = mQueue.take(); data != END; data = mQueue.take())
                    {
                        grade(data);
                    }
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
        }, TAG);
        mThread.start();
    }

    /**
     * Grades what is queued, closes the EUR and hands the report to the listener on this thread.
     */
    public void stop()
    {
        if (mThread == null || mStopped)
        {
            return;
        }
        mStopped = true;
        // END goes behind every queued unit, so join returns only after all of them are graded.
        mQueue.add(END);
        try
        {
            mThread.join();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        // Read after the worker has finished, so the report covers every unit.
        EvReport report = getReport();
        if (mEur != null)
        {
            try
            {
                if (report != null)
                {
                    // Locale.US keeps the decimal point a dot whatever the device language.
                    mEur.write(String.format(Locale.US, "#SCORE %.2f\n#COMMENT %s\n", report.totalScore, report.comment));
                }
                mEur.close();
            }
            catch (Exception e)
            {
                EvLog.e(TAG, "cannot write " + mEurPath + ": " + e);
            }
            mEur = null;
        }
        if (mListener != null)
        {
            mListener.onGradeCompleted(report);
        }
    }

    private void grade(GradeData data)
    {
        // The length is capped at the array size, so a GradeData that claims more bytes than it
        // holds cannot read past the end.
        float midi = detectMidi(data.data, Math.min(data.length, data.data.length), mSampleRate);
        EvCurScore score;
        synchronized (mGrade)
        {
            score = mGrade.addUnit(data.timeOffset, midi);
        }
        mCurScore = score;
        if (mEur != null)
        {
            try
            {
                // Units without a pitch are written as -1, the same value detectMidi returns for
                // them.
                mEur.write(midi < 0 ? data.timeOffset + " -1\n"
                        : String.format(Locale.US, "%d %.2f\n", data.timeOffset, midi));
            }
            catch (Exception e)
            {
                EvLog.e(TAG, "cannot write " + mEurPath + ": " + e);
            }
        }
        if (mListener != null)
        {
            mListener.onUpdateGrade(score);
        }
    }

    /**
     * The sung pitch of 16-bit little-endian mono PCM as a MIDI note, or -1 when the unit is
     * silent or has no clear pitch (YIN difference function).
     */
    static float detectMidi(byte[] pcm, int length, int sampleRate)
    {
        // Averaging groups of samples takes the rate to 8-11 kHz, plenty below 1100 Hz.
        int step = Math.max(1, sampleRate / 8000);
        // n counts the averaged samples. At 44100 Hz, step is 5 and the rate becomes 8820 Hz, so a
        // 100 ms unit of 8820 bytes gives 4410 samples and n = 882.
        int n = length / 2 / step;
        float rate = (float) sampleRate / step;
        float[] x = new float[n];
        double energy = 0;
        for (int i = 0; i < n; i++)
        {
            float sum = 0;
            for (int k = 0; k < step; k++)
            {
                int j = (i * step + k) * 2;
                // Little-endian: the low byte is masked to 0..255 and the high byte keeps its
                // sign, so the short is a signed sample, scaled to -1..1.
                sum += (short) ((pcm[j] & 0xff) | (pcm[j + 1] << 8)) / 32768f;
            }
            x[i] = sum / step;
            energy += x[i] * x[i];
        }
        // Empty input, or an RMS under the silence level, returns -1 before any pitch search.
        if (n == 0 || Math.sqrt(energy / n) < SILENCE_RMS)
        {
            return -1;
        }
        // Lags are in samples at the reduced rate. At 8820 Hz, tauMin = 8 (1100 Hz) and tauMax =
        // min(126, n/2) (70 Hz). window is shortened by tauMax so that j + tau stays inside x.
        int tauMin = (int) (rate / F0_MAX);
        int tauMax = Math.min((int) (rate / F0_MIN), n / 2);
        int window = n - tauMax;
        float[] d = new float[tauMax + 1];
        d[0] = 1;
        double running = 0;
        for (int tau = 1; tau <= tauMax; tau++)
        {
            double sum = 0;
            for (int j = 0; j < window; j++)
            {
                double diff = x[j] - x[j + tau];
                sum += diff * diff;
            }
            running += sum;
            // Cumulative mean normalised difference: each lag's difference is divided by the mean
            // of all differences up to it, so a value near 0 marks a strong period.
            d[tau] = running == 0 ? 1 : (float) (sum * tau / running);
        }
        int best = -1;
        // Starting at 2 and stopping before tauMax keeps best - 1 and best + 1 valid for the
        // interpolation below.
        for (int tau = Math.max(2, tauMin); tau < tauMax; tau++)
        {
            if (d[tau] < YIN_THRESHOLD)
            {
                // After crossing the threshold, the search slides down to the bottom of that dip.
                while (tau + 1 < tauMax && d[tau + 1] < d[tau])
                {
                    tau++;
                }
                best = tau;
                break;
            }
        }
        if (best < 0)
        {
            return -1;
        }
        // A parabola through the neighbours places the minimum between samples.
        float a = d[best - 1], b = d[best], c = d[best + 1];
        // When b is below both neighbours, shift lies within half a sample either way; it is 0
        // when the three points lie on a line.
        float shift = (a - 2 * b + c) == 0 ? 0 : 0.5f * (a - c) / (a - 2 * b + c);
        float f0 = rate / (best + shift);
        // Converts frequency to a MIDI note, 69 + 12 log2(f0/440): 440 Hz gives 69 and 220 Hz
        // gives 57.
        return (float) (69 + 12 * Math.log(f0 / 440.0) / Math.log(2));
    }
}
