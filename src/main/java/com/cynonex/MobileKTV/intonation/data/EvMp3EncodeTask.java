/*
 * Encodes PCM to an mp3 file on one worker thread. addData queues byte arrays from the recorder.
 * The worker feeds them to a LameEncoder in chunks of its PCM buffer size and writes each piece of
 * mp3 output to the file. stop queues the END marker and waits for the worker. setFilePath must
 * come before start, because the worker opens the file at once.
 */
package com.cynonex.MobileKTV.intonation.data;

import com.cynonex.EvFramework.util.EvLog;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Encodes the recorded 16-bit PCM to an mp3 file on its own thread (LAME, through jump3r).
 */
public class EvMp3EncodeTask
{
    private static final String TAG = EvMp3EncodeTask.class.getSimpleName();
    /**
     * A sentinel compared by identity, so an empty PCM array is never taken for it.
     */
    private static final byte[] END = new byte[0];

    private final int mSampleRate;
    private final int mBitRate;
    private final int mQuality;
    private final int mChannels;
    private final LinkedBlockingQueue<byte[]> mQueue = new LinkedBlockingQueue<byte[]>();
    private String mFilePath;
    private Thread mThread;
    private volatile boolean mStopped;

    public EvMp3EncodeTask(int sampleRate, int bitRate, int quality, int channels)
    {
        mSampleRate = sampleRate;
        mBitRate = bitRate;
        mQuality = quality;
        mChannels = channels;
    }

    public void setFilePath(String filePath)
    {
        mFilePath = filePath;
    }

    /** Takes PCM from the recorder's thread. */
    public void addData(byte[] pcm)
    {
        if (mThread != null && !mStopped)
        {
            mQueue.add(pcm);
        }
    }

    public void start()
    {
        if (mThread != null)
        {
            return;
        }
        mThread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                encode();
            }
        }, TAG);
        mThread.start();
    }

    /** Encodes what is queued and closes the file. */
    public void stop()
    {
        if (mThread == null || mStopped)
        {
            return;
        }
        mStopped = true;
        mQueue.add(END);
        try
        {
            mThread.join();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    private void encode()
    {
        LameEncoder encoder = null;
        try (OutputStream out = new FileOutputStream(mFilePath))
        {
            // Signed 16-bit little-endian samples at the given rate and channel count. One channel
            // selects mono; any other count selects joint stereo.
            encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(mSampleRate, 16, mChannels, true, false),
                    mBitRate, mChannels == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO,
                    mQuality, false);
            byte[] mp3 = new byte[encoder.getMP3BufferSize()];
            int chunk = encoder.getPCMBufferSize();
            for (byte[] pcm = mQueue.take(); pcm != END; pcm = mQueue.take())
            {
                for (int off = 0; off < pcm.length; off += chunk)
                {
                    int n = encoder.encodeBuffer(pcm, off, Math.min(chunk, pcm.length - off), mp3);
                    out.write(mp3, 0, n);
                }
            }
            // encodeFinish flushes the frames LAME still holds, so the file is complete only when
            // the END marker was reached.
            out.write(mp3, 0, encoder.encodeFinish(mp3));
        }
        catch (Exception e)
        {
            EvLog.e(TAG, "cannot encode " + mFilePath + ": " + e);
            mStopped = true;
            // After a failure, later data is dropped because mStopped is set, and stop returns
            // early for the same reason.
            mQueue.clear();
        }
        finally
        {
            if (encoder != null)
            {
                // The encoder is closed whether encoding ended normally or failed, while
                // try-with-resources closes the file.
                encoder.close();
            }
        }
    }
}
