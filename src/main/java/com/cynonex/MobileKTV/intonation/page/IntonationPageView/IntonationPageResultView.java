/*
 * Shows the result of a take in an inflated layout: cover, score, length, comment and three
 * buttons. Each setter saves its value in a field and then writes it to the layout, so
 * changeOrientation can inflate a new layout and restore the same listeners, button states and
 * texts. The length is formatted with IntonationPageMainView.formatTime, so it reads as minutes
 * and seconds, e.g. 125400 ms as "02:05".
 */
package com.cynonex.MobileKTV.intonation.page.IntonationPageView;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynonex.MobileKTV.intonation.R;

/**
 * The result of a take: score, length and comment, with 重唱, 分享 and 保存.
 */
public class IntonationPageResultView
{
    private final Context mContext;
    private View mView;
    private View.OnClickListener mRestartListener;
    private View.OnClickListener mShareListener;
    private View.OnClickListener mSaveListener;
    private Drawable mCover;
    private boolean mShareEnabled = true;
    private boolean mSaveEnabled = true;
    private int mScore;
    private int mRecordTime;
    private String mFeedBack;

    public IntonationPageResultView(Context context)
    {
        mContext = context;
        // Inflating here gives every setter an mView to write to.
        changeOrientation();
    }

    public View view()
    {
        return mView;
    }

    /** Inflates the layout again and shows the same state in it. */
    public void changeOrientation()
    {
        mView = LayoutInflater.from(mContext).inflate(R.layout.intonation_page_result_view, null);
        // A clickable root consumes touches, so taps do not reach the screen behind the result.
        mView.setClickable(true);
        setOnRestartButtonClickListener(mRestartListener);
        setOnShareButtonClickListener(mShareListener);
        setOnSaveButtonClickListener(mSaveListener);
        setSongCover(mCover);
        // Restores whether sharing and saving were enabled; both start enabled.
        setShareButtonEnabled(mShareEnabled);
        setSaveButtonEnabled(mSaveEnabled);
        setSongScore(mScore);
        setSongRecordTime(mRecordTime);
        setFeedBack(mFeedBack);
    }

    public void setOnRestartButtonClickListener(View.OnClickListener listener)
    {
        mRestartListener = listener;
        mView.findViewById(R.id.IntonationPageResultView_restartButton).setOnClickListener(listener);
    }

    public void setOnShareButtonClickListener(View.OnClickListener listener)
    {
        mShareListener = listener;
        mView.findViewById(R.id.IntonationPageResultView_shareButton).setOnClickListener(listener);
    }

    public void setOnSaveButtonClickListener(View.OnClickListener listener)
    {
        mSaveListener = listener;
        mView.findViewById(R.id.IntonationPageResultView_saveButton).setOnClickListener(listener);
    }

    public void setSongCover(Drawable cover)
    {
        mCover = cover;
        ImageView image = (ImageView) mView.findViewById(R.id.IntonationPageResultView_songCoverImage);
        image.setImageDrawable(cover);
    }

    public void setShareButtonEnabled(boolean enabled)
    {
        mShareEnabled = enabled;
        ((Button) mView.findViewById(R.id.IntonationPageResultView_shareButton)).setEnabled(enabled);
    }

    public void setSaveButtonEnabled(boolean enabled)
    {
        mSaveEnabled = enabled;
        ((Button) mView.findViewById(R.id.IntonationPageResultView_saveButton)).setEnabled(enabled);
    }

    public void setSongScore(int score)
    {
        mScore = score;
        ((TextView) mView.findViewById(R.id.IntonationPageResultView_songScoreText)).setText(score + "分");
    }

    public void setSongRecordTime(int ms)
    {
        mRecordTime = ms;
        ((TextView) mView.findViewById(R.id.IntonationPageResultView_songRecordTimeText))
                .setText(IntonationPageMainView.formatTime(ms));
    }

    public void setFeedBack(String feedBack)
    {
        mFeedBack = feedBack;
        ((TextView) mView.findViewById(R.id.IntonationPageResultView_feedBackText))
                .setText(feedBack == null ? "" : feedBack);
    }

    /** The comment shown; may be read off the main thread. */
    public String getFeedBack()
    {
        return mFeedBack;
    }
}
