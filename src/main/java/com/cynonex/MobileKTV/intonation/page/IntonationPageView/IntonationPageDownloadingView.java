/*
 * Shows download progress for one id and type, with pause and resume buttons and panels for the
 * downloading and failed hints. Each setter stores its value in a field and then writes it to the
 * current layout, so changeOrientation can inflate a fresh layout and replay every field into it.
 * downloadStart registers the private progress listener with IntonationResManager for the current
 * id before starting. That listener passes progress on as a whole percent and the finish result on
 * to the page's OnDownloadFinishListener. setDownloadId must come before downloadStart or
 * downloadStop, which read mId and mType.
 */
package com.cynonex.MobileKTV.intonation.page.IntonationPageView;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynonex.MobileKTV.intonation.R;
import com.cynonex.MobileKTV.intonation.data.IntonationResManager;
import com.cynonex.common.Load.LoadUnit;

/**
 * Downloads a song package or a record before singing or replaying it, showing the progress,
 * pause and resume, and the failure.
 */
public class IntonationPageDownloadingView
{
    public interface OnDownloadFinishListener
    {
        void onDownloadFinish(boolean bSuccess);
    }

    private final Context mContext;
    private View mView;
    private String mId;
    private IntonationResManager.DownloadIdType mType;
    private View.OnClickListener mBackListener;
    private OnDownloadFinishListener mFinishListener;
    private int mPercent;
    private boolean mPaused;
    private boolean mShowDownloading = true;
    private boolean mShowFailed;

    /**
     * Progress arrives as a fraction and is truncated to a whole percent, e.g. 0.457 becomes 45.
     * The id argument is not checked here, because the listener is registered under mId in
     * downloadStart.
     */
    private final IntonationResManager.OnDownloadListener mDownloadListener = new IntonationResManager.OnDownloadListener() {
        @Override
        public void onDownloadProgress(String id, float percent)
        {
            setProgress((int) (percent * 100));
        }

        @Override
        public void onDownloadFinish(String id, boolean isSuccess)
        {
            if (mFinishListener != null)
            {
                mFinishListener.onDownloadFinish(isSuccess);
            }
        }
    };

    public IntonationPageDownloadingView(Context context)
    {
        mContext = context;
        // Inflating in the constructor makes mView exist before any setter runs, since every
        // setter writes to it.
        changeOrientation();
    }

    public View view()
    {
        return mView;
    }

    /** Inflates the layout again and shows the same state in it. */
    public void changeOrientation()
    {
        mView = LayoutInflater.from(mContext).inflate(R.layout.intonation_page_downloading_view, null);
        // A clickable root consumes touches, so taps on empty parts of this view do not fall
        // through to views beneath it.
        mView.setClickable(true);
        mView.findViewById(R.id.IntonationPageDownloadingView_downloadPauseBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                downloadStop();
            }
        });
        mView.findViewById(R.id.IntonationPageDownloadingView_downloadResumeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                downloadStart();
            }
        });
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The Wi-Fi hint is hidden only when a Wi-Fi network is connected; a missing
        // ConnectivityManager or Wi-Fi info leaves it visible. It is checked only when the layout
        // is inflated.
        NetworkInfo wifi = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        mView.findViewById(R.id.IntonationPageDownloadingView_useWifiHintView)
                .setVisibility(wifi != null && wifi.isConnected() ? View.GONE : View.VISIBLE);
        setOnBackButtonClickListener(mBackListener);
        // mId stays null until the first setDownloadId, and in that case the hint text keeps the
        // layout's default.
        if (mId != null)
        {
            setDownloadId(mId, mType);
        }
        // Replays the stored state so a rotated layout shows the same progress, button and hints
        // as the old one.
        setProgress(mPercent);
        setPaused(mPaused);
        showDownloadingHintView(mShowDownloading);
        showDownloadFailedHintView(mShowFailed);
    }

    public void setDownloadId(String id, IntonationResManager.DownloadIdType type)
    {
        mId = id;
        mType = type;
        ((TextView) mView.findViewById(R.id.IntonationPageDownloadingView_downloadingHintText)).setText(
                type == IntonationResManager.DownloadIdType.RECORD ? R.string.downloading_hint_record : R.string.downloading_hint_song);
    }

    public void setOnBackButtonClickListener(View.OnClickListener listener)
    {
        mBackListener = listener;
        mView.findViewById(R.id.IntonationPageDownloadingView_backButton).setOnClickListener(listener);
    }

    public void setOnDownloadFinishListener(OnDownloadFinishListener listener)
    {
        mFinishListener = listener;
    }

    /** Starts or resumes the download with this view's progress listener. */
    public LoadUnit downloadStart()
    {
        setPaused(false);
        showDownloadFailedHintView(false);
        showDownloadingHintView(true);
        // The listener is registered before the download starts, so the first progress callbacks
        // already reach this view.
        IntonationResManager.instance().setOnDownloadListener(mId, mDownloadListener);
        return IntonationResManager.instance().downloadStart(mId, mType);
    }

    public void downloadStop()
    {
        // Setting paused first swaps to the resume button at once, without waiting for the
        // manager.
        setPaused(true);
        IntonationResManager.instance().downloadStop(mId, mType);
    }

    public void showDownloadingHintView(boolean show)
    {
        mShowDownloading = show;
        mView.findViewById(R.id.IntonationPageDownloadingView_downloadingHintView).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showDownloadFailedHintView(boolean show)
    {
        mShowFailed = show;
        mView.findViewById(R.id.IntonationPageDownloadingView_downloadFailedHintView).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void setProgress(int percent)
    {
        // Expects 0..100; the same value goes to both the text and the bar.
        mPercent = percent;
        ((TextView) mView.findViewById(R.id.IntonationPageDownloadingView_downloadProgressText)).setText(percent + "%");
        ((ProgressBar) mView.findViewById(R.id.IntonationPageDownloadingView_downloadProgressView)).setProgress(percent);
    }

    private void setPaused(boolean paused)
    {
        // Exactly one of the pause and resume buttons is visible at any time.
        mPaused = paused;
        mView.findViewById(R.id.IntonationPageDownloadingView_downloadPauseBtn).setVisibility(paused ? View.GONE : View.VISIBLE);
        mView.findViewById(R.id.IntonationPageDownloadingView_downloadResumeBtn).setVisibility(paused ? View.VISIBLE : View.GONE);
    }
}
