/*
 * Wraps one Android MediaPlayer that plays one file at a time. setPlayFileURL creates or resets
 * the player, installs completion and error handlers and prepares synchronously; after that, play,
 * pause, resume, seekToTime and stop act on it. Play events go to the IAudioPlayerListener. While
 * playing, the mTick runnable reposts itself on the main looper every mInterval ms to report the
 * position. mLoaded gates every playback call, mStarted lets resume work only after play, and
 * mLastPos keeps a position for getCurrentTime once the file is unloaded.
 */
package com.cynonex.MobileKTV.intonation.data;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.cynonex.EvFramework.util.EvLog;

/**
 * One audio file over MediaPlayer: loads it at once, reports its play events and, while it plays,
 * its position every interval on the main thread. Calls on a player with nothing loaded do
 * nothing.
 */
public class EvAudioPlayer
{
    private static final String TAG = EvAudioPlayer.class.getSimpleName();

    public interface IAudioPlayerListener
    {
        void onUpdate(int curPos);

        void onPlayEvent(EvAudioPlayerEvent event, int param);
    }

    public enum EvAudioPlayerEvent
    {
        EvPlayer_Start, EvPlayer_Pause, EvPlayer_Resume, EvPlayer_Stop, EvPlayer_Complete, EvPlayer_Error
    }

    /**
     * Bound to the main looper, so onUpdate runs on the main thread whichever thread calls play or
     * resume.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer mPlayer;
    private boolean mLoaded;
    private boolean mStarted;
    /**
     * Remembered so that a mute set before a file is loaded is applied by setPlayFileURL after
     * prepare.
     */
    private boolean mMute;
    private long mInterval = 100;
    /**
     * Cached at load; it stays 0 when loading fails.
     */
    private long mDuration;
    private int mLastPos;
    private IAudioPlayerListener mListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run()
        {
            // The tick stops rescheduling itself once the player is no longer loaded or playing,
            // so the chain ends even if removeCallbacks was not reached.
            if (isPlaying())
            {
                mLastPos = mPlayer.getCurrentPosition();
                // The listener is read once into a local, so a listener cleared between the check
                // and the call is not dereferenced as null.
                IAudioPlayerListener listener = mListener;
                if (listener != null)
                {
                    listener.onUpdate(mLastPos);
                }
                mHandler.postDelayed(this, mInterval);
            }
        }
    };

    public EvAudioPlayer()
    {
    }

    /**
     * Loads the file and prepares it; false when it cannot be played.
     */
    public boolean setPlayFileURL(String path)
    {
        // Cancels ticks and clears the state first, so a failed load leaves the player unloaded
        // with zero duration and position.
        mHandler.removeCallbacks(mTick);
        mLoaded = false;
        mStarted = false;
        mDuration = 0;
        mLastPos = 0;
        try
        {
            if (mPlayer == null)
            {
                mPlayer = new MediaPlayer();
            }
            else
            {
                // reset returns the MediaPlayer to its idle state, which setDataSource requires
                // when the player is reused.
                mPlayer.reset();
            }
            mPlayer.setDataSource(path);
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    mHandler.removeCallbacks(mTick);
                    mStarted = false;
                    // The full duration is kept as the last position, which getCurrentTime returns
                    // if the player is then released without a stop.
                    mLastPos = (int) mDuration;
                    if (mListener != null)
                    {
                        mListener.onPlayEvent(EvAudioPlayerEvent.EvPlayer_Complete, 0);
                    }
                    if (mOnCompletionListener != null)
                    {
                        mOnCompletionListener.onCompletion(mp);
                    }
                }
            });
            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra)
                {
                    mHandler.removeCallbacks(mTick);
                    mStarted = false;
                    if (mListener != null)
                    {
                        mListener.onPlayEvent(EvAudioPlayerEvent.EvPlayer_Error, what);
                    }
                    if (mOnErrorListener != null)
                    {
                        mOnErrorListener.onError(mp, what, extra);
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
            // prepare blocks until the file is ready, so the duration is valid right after and
            // play can start at once.
            mPlayer.prepare();
            mDuration = mPlayer.getDuration();
            setMute(mMute);
            mLoaded = true;
        }
        catch (Exception e)
        {
            EvLog.e(TAG, "cannot load " + path + ": " + e);
        }
        return mLoaded;
    }

    public void setAudioPlayerListener(IAudioPlayerListener listener)
    {
        mListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener)
    {
        mOnErrorListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener)
    {
        mOnCompletionListener = listener;
    }

    /** Position updates come every this many ms while playing. */
    public void setInterval(long interval)
    {
        mInterval = interval;
    }

    /** Plays from the start. */
    public void play()
    {
        if (!mLoaded)
        {
            return;
        }
        // Rewinds so that play always starts from 0, even after a pause or completion; resume is
        // the call that continues.
        mPlayer.seekTo(0);
        mPlayer.start();
        mStarted = true;
        if (mListener != null)
        {
            mListener.onPlayEvent(EvAudioPlayerEvent.EvPlayer_Start, 0);
        }
        startTick();
    }

    public void pause()
    {
        // Pausing while not playing does nothing and sends no event.
        if (!mLoaded || !mPlayer.isPlaying())
        {
            return;
        }
        mPlayer.pause();
        mHandler.removeCallbacks(mTick);
        if (mListener != null)
        {
            mListener.onPlayEvent(EvAudioPlayerEvent.EvPlayer_Pause, 0);
        }
    }

    public void resume()
    {
        // Needs a prior play; after completion or an error, mStarted is false, so this does
        // nothing.
        if (!mLoaded || !mStarted || mPlayer.isPlaying())
        {
            return;
        }
        mPlayer.start();
        if (mListener != null)
        {
            mListener.onPlayEvent(EvAudioPlayerEvent.EvPlayer_Resume, 0);
        }
        startTick();
    }

    /** Stops and unloads; the listener gets the Stop event at once, also when paused. */
    public void stop()
    {
        if (!mLoaded)
        {
            return;
        }
        // The position is taken before stopping, since afterwards the file counts as unloaded and
        // getCurrentTime falls back to mLastPos.
        mLastPos = mPlayer.getCurrentPosition();
        mHandler.removeCallbacks(mTick);
        // A stopped MediaPlayer must be prepared again before it can play, so clearing mLoaded
        // below means a new setPlayFileURL is needed.
        mPlayer.stop();
        mLoaded = false;
        mStarted = false;
        if (mListener != null)
        {
            mListener.onPlayEvent(EvAudioPlayerEvent.EvPlayer_Stop, 0);
        }
    }

    public void replay()
    {
        play();
    }

    public void release()
    {
        mHandler.removeCallbacks(mTick);
        mLoaded = false;
        mStarted = false;
        if (mPlayer != null)
        {
            mPlayer.release();
            mPlayer = null;
        }
    }

    public void seekToTime(int msec)
    {
        if (mLoaded)
        {
            mPlayer.seekTo(msec);
        }
    }

    public void setMute(boolean mute)
    {
        mMute = mute;
        if (mPlayer != null)
        {
            float volume = mute ? 0f : 1f;
            mPlayer.setVolume(volume, volume);
        }
    }

    public long getDuration()
    {
        return mDuration;
    }

    public long getCurrentTime()
    {
        // While loaded it asks the player; otherwise it returns the position saved at stop or
        // completion, or 0 after a load attempt.
        return mLoaded ? mPlayer.getCurrentPosition() : mLastPos;
    }

    public boolean isPlaying()
    {
        return mLoaded && mPlayer.isPlaying();
    }

    private void startTick()
    {
        // Removing first keeps a single tick chain when play or resume is called while a tick is
        // already pending.
        mHandler.removeCallbacks(mTick);
        mHandler.post(mTick);
    }
}
