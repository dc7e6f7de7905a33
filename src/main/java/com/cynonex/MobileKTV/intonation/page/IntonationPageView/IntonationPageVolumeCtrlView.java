/*
 * Shows a 0–100 volume slider that hides itself three seconds after it was last shown. A move of
 * the slider shows it again, which restarts the timer, and reports progress/100 to the listener.
 * setCurrentVolume moves the thumb without either effect, guarded by mSetting. Timing runs through
 * a handler on the main looper, so the delayed hide always runs on the UI thread.
 */
package com.cynonex.MobileKTV.intonation.page.IntonationPageView;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.cynonex.MobileKTV.intonation.R;

/**
 * The volume slider of the singing page; it hides itself a while after the last change.
 */
public class IntonationPageVolumeCtrlView
{
    /**
     * Milliseconds from the latest show() until the posted hide runs.
     */
    private static final long AUTO_HIDE_DELAY = 3000;

    public interface OnVolumeChangedListener
    {
        void onVolumeChanged(float newVolume);
    }

    private final View mView;
    private final SeekBar mSeek;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnVolumeChangedListener mListener;
    /**
     * True only while setCurrentVolume moves the thumb, so that programmatic change neither shows
     * the view nor reaches the listener.
     */
    private boolean mSetting;
    private final Runnable mHide = new Runnable() {
        @Override
        public void run()
        {
            hide();
        }
    };

    public IntonationPageVolumeCtrlView(Context context)
    {
        // Inflated with no parent; the caller places view() in its own layout.
        mView = LayoutInflater.from(context).inflate(R.layout.intonation_volumectrl_seekbar, null);
        mSeek = (SeekBar) mView.findViewById(R.id.seek);
        // Progress 0..100 maps to volume 0.0..1.0; for example, progress 46 is reported as 0.46.
        mSeek.setMax(100);
        mSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (!mSetting)
                {
                    show();
                    if (mListener != null)
                    {
                        mListener.onVolumeChanged(progress / 100f);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
        // Starts hidden; only show() or a slider change makes it visible.
        mView.setVisibility(View.GONE);
    }

    public View view()
    {
        return mView;
    }

    public void setOnVolumeChangedListener(OnVolumeChangedListener listener)
    {
        mListener = listener;
    }

    public void setCurrentVolume(float volume)
    {
        mSetting = true;
        // Example: 0.456 rounds to progress 46; the SeekBar clamps values outside its range to
        // 0..100.
        mSeek.setProgress(Math.round(volume * 100));
        mSetting = false;
    }

    public void show()
    {
        mView.setVisibility(View.VISIBLE);
        // Removing the pending hide first restarts the countdown, so repeated changes keep the
        // view up until 3 s after the last one.
        mHandler.removeCallbacks(mHide);
        mHandler.postDelayed(mHide, AUTO_HIDE_DELAY);
    }

    public void hide()
    {
        // Drops any pending auto-hide so it does not run again after an explicit hide.
        mHandler.removeCallbacks(mHide);
        mView.setVisibility(View.GONE);
    }
}
