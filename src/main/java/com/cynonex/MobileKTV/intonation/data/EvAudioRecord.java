/*
 * Records the microphone as 16-bit mono PCM and hands it to an OnUpdateListener in fixed units of
 * unitMs on a worker thread. start opens an AudioRecord and the thread. Each loop waits until the
 * clock allows the next unit, reads exactly one unit and, unless paused, delivers a copy whose
 * offset is the number of delivered units times unitMs. pause and resume only switch delivery
 * while reading goes on. stop ends the loop, joins the thread and releases the recorder.
 */
package com.cynonex.MobileKTV.intonation.data;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

import com.cynonex.EvFramework.util.EvLog;

/**
 * The microphone over AudioRecord: 16-bit mono PCM handed on in units of unitMs on its own
 * thread. The time of a unit counts the units handed on, so a pause leaves no gap in it.
 */
public class EvAudioRecord
{
    private static final String TAG = EvAudioRecord.class.getSimpleName();

    public interface OnUpdateListener
    {
        void onUpdate(byte[] data, long timeOffset, long duration);
    }

    private final int mSampleRate;
    private final int mUnitMs;
    private volatile OnUpdateListener mListener;
    private volatile boolean mPaused;
    private volatile boolean mStop;
    private AudioRecord mRecord;
    private Thread mThread;

    public EvAudioRecord(int sampleRate, int unitMs, String mp3Path)
    {
        mSampleRate = sampleRate;
        mUnitMs = unitMs;
    }

    public int getChannelNumber()
    {
        return 1;
    }

    /** Bytes of one unit. */
    public int getBufferSize()
    {
        // Example: 44100 Hz and 100 ms give 44100*100/1000 = 4410 samples, times 2 bytes and 1
        // channel = 8820 bytes. The integer division drops any fraction of a sample.
        return mSampleRate * mUnitMs / 1000 * 2 * getChannelNumber();
    }

    public void setOnUpdateListener(OnUpdateListener listener)
    {
        mListener = listener;
    }

    public void start()
    {
        if (mThread != null)
        {
            return;
        }
        final int unit = getBufferSize();
        int min = AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 4 * unit));
        mRecord.startRecording();
        // Cleared before the thread starts, so the flag left by an earlier stop does not end the
        // new loop at once.
        mStop = false;
        mThread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                // begin anchors the pacing; read counts the whole units taken from the recorder,
                // while delivered counts only those handed on.
                long begin = SystemClock.uptimeMillis();
                long read = 0;
                long delivered = 0;
                byte[] buffer = new byte[unit];
                while (!mStop)
                {
                    // A read that returns at once is held to the clock, one unit per unitMs.
                    while (!mStop && SystemClock.uptimeMillis() < begin + (read + 1) * mUnitMs)
                    {
                        sleep(5);
                    }
                    int got = 0;
                    while (!mStop && got < unit)
                    {
                        int n = mRecord.read(buffer, got, unit - got);
                        // A zero or negative count is an error code. The unit is abandoned after
                        // waiting one unit's length, and the check below drops the partial data.
                        if (n <= 0)
                        {
                            EvLog.e(TAG, "read error " + n);
                            sleep(mUnitMs);
                            break;
                        }
                        got += n;
                    }
                    // Partial units are never delivered or counted; the next pass starts a fresh
                    // unit.
                    if (mStop || got < unit)
                    {
                        continue;
                    }
                    read++;
                    OnUpdateListener listener = mListener;
                    if (!mPaused && listener != null)
                    {
                        // A clone is handed on because buffer is reused by the next read while the
                        // listener may keep the array.
                        listener.onUpdate(buffer.clone(), delivered * mUnitMs, mUnitMs);
                        delivered++;
                    }
                }
            }
        }, TAG);
        mThread.start();
    }

    public void pause()
    {
        mPaused = true;
    }

    public void resume()
    {
        mPaused = false;
    }

    public void stop()
    {
        // The flag is volatile, so the worker sees it and leaves its wait and read loops. join
        // then makes sure reading has ended before the recorder is stopped and released.
        mStop = true;
        if (mThread != null)
        {
            try
            {
                mThread.join();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            mThread = null;
            mRecord.stop();
            mRecord.release();
            mRecord = null;
        }
    }

    private static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
