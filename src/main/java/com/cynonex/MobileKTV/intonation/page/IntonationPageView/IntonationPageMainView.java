/*
 * Builds the singing screen from an inflated layout plus five views created once in the
 * constructor: the pitch view, the lyric view, the volume control and two hint images. These kept
 * views survive re-inflation. Every setter stores its value in a field and writes it to the
 * current layout, so changeOrientation detaches the kept views, inflates a new layout, re-adds
 * them and replays all fields. A main-looper Handler times the hiding of the count-down and the
 * hints. checkShowCountDown is meant to be called repeatedly with the time left to the next
 * sentence, and picks the image for that moment.
 */
package com.cynonex.MobileKTV.intonation.page.IntonationPageView;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynonex.MobileKTV.intonation.R;
import com.cynonex.MobileKTV.intonation.view.IntonationView.IntonationViewTypeFlexiblePointer;
import com.cynonex.MobileKTV.intonation.view.IntonationViewBase;
import com.cynonex.MobileKTV.intonation.view.KaraokeLyricView.KaraokeLyricViewTypeFlexiblePointer;
import com.cynonex.MobileKTV.intonation.view.KaraokeLyricViewBase;

import java.util.Arrays;

/**
 * The singing screen: song, score and comment, the pitch bars, the lyrics, the count-down, the
 * time line and the play controls (vocal, pause/play, stop, volume).
 */
public class IntonationPageMainView
{
    /**
     * The count-down window is split evenly among the four images, 750 ms each.
     */
    private static final long COUNT_DOWN_DURATION = 3000;
    /**
     * The index grows with the time left, so the images run ready, 3, 2, 1 as the sentence nears;
     * index 0 covers the last 750 ms.
     */
    private static final int[] COUNT_DOWN_IMAGES = {R.drawable.intonation_page_count_down_1,
            R.drawable.intonation_page_count_down_2, R.drawable.intonation_page_count_down_3,
            R.drawable.intonation_page_count_down_ready};

    private final Context mContext;
    /**
     * Bound to the main looper, so the delayed hides always run on the UI thread, whatever thread
     * posted them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final IntonationViewTypeFlexiblePointer mIntonationView;
    private final KaraokeLyricViewTypeFlexiblePointer mLyricView;
    private final IntonationPageVolumeCtrlView mVolumeCtrl;
    private ImageView mHintPointer;
    private ImageView mHintGrade;
    private View mView;

    private View.OnClickListener mBackListener;
    private View.OnClickListener mVocalListener;
    private View.OnClickListener mPauseListener;
    private View.OnClickListener mStopListener;
    private View.OnClickListener mVolumeListener;
    private String mSongName;
    private String mSingerName;
    private Drawable mCover;
    private boolean mGameMode;
    private int mScore;
    private String mFeedBack;
    private boolean mVocalEnabled = true;
    private boolean mVocalOn = true;
    private boolean mPlaying;
    private int mStatusResId;
    private int mTimeCur;
    private int mTimeTotal;
    private boolean mDownloading;

    /**
     * Kept as fields so removeCallbacks can cancel a pending hide before a new one is posted.
     */
    private final Runnable mHideCountDown = new Runnable() {
        @Override
        public void run()
        {
            hideCountDown();
        }
    };
    private final Runnable mHideHint = new Runnable() {
        @Override
        public void run()
        {
            hideHintView();
        }
    };

    public IntonationPageMainView(Context context)
    {
        mContext = context;
        mIntonationView = new IntonationViewTypeFlexiblePointer(context);
        mLyricView = new KaraokeLyricViewTypeFlexiblePointer(context);
        mVolumeCtrl = new IntonationPageVolumeCtrlView(context);
        mHintPointer = new ImageView(context);
        mHintPointer.setImageResource(R.drawable.intonation_page_hint_intonation_pointer);
        mHintGrade = new ImageView(context);
        mHintGrade.setImageResource(R.drawable.intonation_page_hint_grade);
        // Sets the standard-mode images on the pitch view. It touches only mIntonationView, so it
        // can run before the layout exists.
        setGameMode(false);
        changeOrientation();
    }

    public View view()
    {
        return mView;
    }

    /** Inflates the layout again and moves the same pitch and lyric views into it. */
    public void changeOrientation()
    {
        // A view can have only one parent; adding a kept view to the new layout while it is still
        // attached to the old one would throw IllegalStateException.
        for (View v : new View[] {mIntonationView, mLyricView, mVolumeCtrl.view(), mHintPointer, mHintGrade})
        {
            if (v.getParent() != null)
            {
                ((ViewGroup) v.getParent()).removeView(v);
            }
        }
        mView = LayoutInflater.from(mContext).inflate(R.layout.intonation_page_main_view, null);
        FrameLayout intonation = (FrameLayout) find(R.id.IntonationPageMainView_intonationContainer);
        // Index 0 puts the pitch view under the hint images added after it; -1 and -2 are
        // MATCH_PARENT and WRAP_CONTENT.
        intonation.addView(mIntonationView, 0, new FrameLayout.LayoutParams(-1, -1));
        intonation.addView(mHintPointer, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_VERTICAL));
        intonation.addView(mHintGrade, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT));
        ((FrameLayout) find(R.id.IntonationPageMainView_karaokeLyricContainer))
                .addView(mLyricView, new FrameLayout.LayoutParams(-1, -1));
        ((FrameLayout) mView).addView(mVolumeCtrl.view(), new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        // The mask is clickable, so while visible it swallows taps meant for the play controls
        // beneath.
        find(R.id.IntonationPageMainView_playCtrlMask).setClickable(true);
        // Starts the new layout with both overlays hidden and cancels their pending hides, so a
        // hint showing before rotation does not carry over.
        hideHintView();
        hideCountDown();

        setOnBackButtonClickListener(mBackListener);
        setPlayCtrlBtnVocalSwitchClickListener(mVocalListener);
        setPlayCtrlBtnPauseClickListener(mPauseListener);
        setPlayCtrlBtnStopClickListener(mStopListener);
        setPlayCtrlBtnVolumeClickListener(mVolumeListener);
        setSongName(mSongName);
        setSingerName(mSingerName);
        setSongCover(mCover);
        setSongScore(mScore);
        setFeedBack(mFeedBack);
        setPlayCtrlBtnVocalEnabled(mVocalEnabled);
        setPlayCtrlVocalOn(mVocalOn);
        setPlayCtrlPlaying(mPlaying);
        setStatusResId(mStatusResId);
        // The total is set before the current time because it sets the bar's max; ProgressBar
        // clamps progress to the max it has at that moment.
        setSongTimeTotal(mTimeTotal);
        setSongTimeCur(mTimeCur);
        setDownloading(mDownloading);
    }

    private View find(int id)
    {
        return mView.findViewById(id);
    }

    private void setText(int id, String text)
    {
        ((TextView) find(id)).setText(text == null ? "" : text);
    }

    /**
     * Negative times show as 00:00 and milliseconds are truncated. E.g. 125400 gives 125 s,
     * "02:05". Minutes are not folded into hours, so 3725000 gives "62:05".
     */
    static String formatTime(int ms)
    {
        int s = Math.max(0, ms) / 1000;
        return String.format("%02d:%02d", s / 60, s % 60);
    }

    public IntonationViewBase intonationView()
    {
        return mIntonationView;
    }

    public KaraokeLyricViewBase karaokeLyricView()
    {
        return mLyricView;
    }

    public void setOnBackButtonClickListener(View.OnClickListener listener)
    {
        mBackListener = listener;
        find(R.id.IntonationPageMainView_backButton).setOnClickListener(listener);
    }

    /**
     * One listener serves both vocal buttons; only one is visible, and the caller flips them with
     * setPlayCtrlVocalOn.
     */
    public void setPlayCtrlBtnVocalSwitchClickListener(View.OnClickListener listener)
    {
        mVocalListener = listener;
        find(R.id.IntonationPageMainView_playCtrlBtnVocalOn).setOnClickListener(listener);
        find(R.id.IntonationPageMainView_playCtrlBtnVocalOff).setOnClickListener(listener);
    }

    /**
     * Like the vocal pair, pause and play share one listener and setPlayCtrlPlaying picks which is
     * visible.
     */
    public void setPlayCtrlBtnPauseClickListener(View.OnClickListener listener)
    {
        mPauseListener = listener;
        find(R.id.IntonationPageMainView_playCtrlBtnPause).setOnClickListener(listener);
        find(R.id.IntonationPageMainView_playCtrlBtnPlay).setOnClickListener(listener);
    }

    public void setPlayCtrlBtnStopClickListener(View.OnClickListener listener)
    {
        mStopListener = listener;
        find(R.id.IntonationPageMainView_playCtrlBtnStop).setOnClickListener(listener);
    }

    public void setPlayCtrlBtnVolumeClickListener(View.OnClickListener listener)
    {
        mVolumeListener = listener;
        find(R.id.IntonationPageMainView_playCtrlBtnVolume).setOnClickListener(listener);
    }

    public void setOnVolumeChangedListener(IntonationPageVolumeCtrlView.OnVolumeChangedListener listener)
    {
        mVolumeCtrl.setOnVolumeChangedListener(listener);
    }

    public void setSongName(String name)
    {
        mSongName = name;
        setText(R.id.IntonationPageMainView_songNameText, name);
    }

    public void setSingerName(String name)
    {
        mSingerName = name;
        setText(R.id.IntonationPageMainView_singerNameText, name);
    }

    public void setSongCover(Drawable cover)
    {
        mCover = cover;
        ((ImageView) find(R.id.IntonationPageMainView_songCoverImage)).setImageDrawable(cover);
    }

    /** Game mode shows floating dots and a floating pointer; standard mode tone bars and arrows. */
    public void setGameMode(boolean gameMode)
    {
        mGameMode = gameMode;
        IntonationViewBase v = mIntonationView;
        // Each branch first passes null for the other mode's images, then sets its own, and
        // updateSetting is called only after all images are in place.
        if (gameMode)
        {
            v.setPointerImageList(null);
            v.setPointerLineImage(null);
            v.setFloatingPointerImageList(Arrays.asList(drawable(R.drawable.intonation_page_floating_pointer_0),
                    drawable(R.drawable.intonation_page_floating_pointer_1)));
            v.setToneImage(drawable(R.drawable.intonation_page_floating_tone_bg), null, null);
            v.setFloatingToneDotImage(drawable(R.drawable.intonation_page_floating_tone_normal),
                    drawable(R.drawable.intonation_page_intonation_tone_match), null);
        }
        else
        {
            v.setFloatingPointerImageList(null);
            v.setFloatingToneDotImage(null, null, null);
            v.setPointerImageList(Arrays.asList(drawable(R.drawable.intonation_page_intonation_pointer_0),
                    drawable(R.drawable.intonation_page_intonation_pointer_1),
                    drawable(R.drawable.intonation_page_intonation_pointer_2)));
            v.setPointerLineImage(drawable(R.drawable.intonation_page_intonation_pointer_line));
            v.setToneImage(drawable(R.drawable.intonation_page_intonation_tone_normal),
                    drawable(R.drawable.intonation_page_intonation_tone_match), null);
        }
        v.updateSetting();
    }

    private Drawable drawable(int id)
    {
        // Loads with a null theme.
        return mContext.getResources().getDrawable(id, null);
    }

    public boolean isGameMode()
    {
        return mGameMode;
    }

    public void setSongScore(int score)
    {
        mScore = score;
        setText(R.id.IntonationPageMainView_scoreText, String.valueOf(score));
    }

    public void setFeedBack(String feedBack)
    {
        mFeedBack = feedBack;
        setText(R.id.IntonationPageMainView_feedBackText, feedBack);
    }

    public void setPlayCtrlBtnVocalEnabled(boolean enabled)
    {
        mVocalEnabled = enabled;
        find(R.id.IntonationPageMainView_playCtrlBtnVocalOn).setEnabled(enabled);
        find(R.id.IntonationPageMainView_playCtrlBtnVocalOff).setEnabled(enabled);
    }

    /** True shows the vocal-on button (the accompaniment plays), false the vocal-off one. */
    public void setPlayCtrlVocalOn(boolean vocalOn)
    {
        mVocalOn = vocalOn;
        find(R.id.IntonationPageMainView_playCtrlBtnVocalOn).setVisibility(vocalOn ? View.VISIBLE : View.GONE);
        find(R.id.IntonationPageMainView_playCtrlBtnVocalOff).setVisibility(vocalOn ? View.GONE : View.VISIBLE);
    }

    /** True (playing) shows the pause button, false the play button. */
    public void setPlayCtrlPlaying(boolean playing)
    {
        mPlaying = playing;
        find(R.id.IntonationPageMainView_playCtrlBtnPause).setVisibility(playing ? View.VISIBLE : View.GONE);
        find(R.id.IntonationPageMainView_playCtrlBtnPlay).setVisibility(playing ? View.GONE : View.VISIBLE);
    }

    /** 0 hides the status image. */
    public void setStatusResId(int resId)
    {
        mStatusResId = resId;
        ImageView status = (ImageView) find(R.id.IntonationPageMainView_statusImage);
        if (resId == 0)
        {
            // INVISIBLE rather than GONE keeps the image's space, so neighbouring views do not
            // shift when the status is cleared.
            status.setVisibility(View.INVISIBLE);
        }
        else
        {
            status.setImageResource(resId);
            status.setVisibility(View.VISIBLE);
        }
    }

    public void setSongTimeCur(int ms)
    {
        mTimeCur = ms;
        setText(R.id.IntonationPageMainView_songTimeCur, formatTime(ms));
        ((ProgressBar) find(R.id.IntonationPageMainView_songTimeProgress)).setProgress(ms);
    }

    public void setSongTimeTotal(int ms)
    {
        mTimeTotal = ms;
        setText(R.id.IntonationPageMainView_songTimeTotal, formatTime(ms));
        ((ProgressBar) find(R.id.IntonationPageMainView_songTimeProgress)).setMax(ms);
    }

    public void setCurrentVolume(float volume)
    {
        mVolumeCtrl.setCurrentVolume(volume);
    }

    public void showVolumeCtrl()
    {
        mVolumeCtrl.show();
    }

    /** While downloading, a mask over the play controls takes their taps. */
    public void setDownloading(boolean downloading)
    {
        mDownloading = downloading;
        find(R.id.IntonationPageMainView_playCtrlMask).setVisibility(downloading ? View.VISIBLE : View.GONE);
    }

    public long countDownDuration()
    {
        return COUNT_DOWN_DURATION;
    }

    /** Within the count-down before the next sentence, shows ready, 3, 2, 1; hides it when due. */
    public void checkShowCountDown(long msToNext)
    {
        ImageView countDown = (ImageView) find(R.id.IntonationPageMainView_countDownView);
        // Cancels the previous hide on every call, so only the schedule from the latest call
        // remains.
        mHandler.removeCallbacks(mHideCountDown);
        // Outside (0, 3000] ms no image is shown.
        if (msToNext > COUNT_DOWN_DURATION || msToNext <= 0)
        {
            countDown.setVisibility(View.GONE);
            return;
        }
        // E.g. 3000 ms left: 2999*4/3000 = 3, ready; 751 ms: 750*4/3000 = 1, image 2; 750 ms:
        // 749*4/3000 = 0, image 1. The -1 keeps exactly 3000 at index 3 instead of 4.
        int step = (int) ((msToNext - 1) * COUNT_DOWN_IMAGES.length / COUNT_DOWN_DURATION);
        countDown.setImageResource(COUNT_DOWN_IMAGES[step]);
        countDown.setVisibility(View.VISIBLE);
        // Hides the image when the sentence is due, even if no later call arrives.
        mHandler.postDelayed(mHideCountDown, msToNext);
    }

    public void hideCountDown()
    {
        mHandler.removeCallbacks(mHideCountDown);
        find(R.id.IntonationPageMainView_countDownView).setVisibility(View.GONE);
    }

    /** Shows how the pointer and the score work for this long. */
    public void showHintView(long ms)
    {
        // A zero or negative duration leaves the hints as they are.
        if (ms <= 0)
        {
            return;
        }
        mHintPointer.setVisibility(View.VISIBLE);
        mHintGrade.setVisibility(View.VISIBLE);
        // A new show restarts the timer, so the hints stay up for the latest duration only.
        mHandler.removeCallbacks(mHideHint);
        mHandler.postDelayed(mHideHint, ms);
    }

    public void hideHintView()
    {
        mHandler.removeCallbacks(mHideHint);
        mHintPointer.setVisibility(View.GONE);
        mHintGrade.setVisibility(View.GONE);
    }
}
