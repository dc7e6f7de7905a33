/*
 * Runs one karaoke scoring session: it works out from the page parameter which song or recording
 * to play, downloads the media first when no complete local copy exists, then builds a
 * RecordPlayer (sing and be scored) or a ReplayPlayer (play back a take) and feeds its position
 * ticks to the pitch and lyric views. m_status, _playerStartFlag and _playerResumeFlag must move
 * in the order start, resume, pause, stop, each step guarding against the wrong prior state.
 * Stopping can swap in a result view, from which the user restarts, shares or saves. A screen wake
 * lock is held only while the player runs.
 */
package com.cynonex.MobileKTV.intonation.page;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.cynonex.CommonUI.page.ShareEditPage;
import com.cynonex.CommonUI.view.EvPage;
import com.cynonex.EvFramework.EvUIKit.EvUIKit;
import com.cynonex.EvFramework.EvUIKit.view.widget.EvProcessingHintView;
import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.EvFramework.util.EvPageBase;
import com.cynonex.EvFramework.util.EvPageControllerBase;
import com.cynonex.EvFramework.util.EvSkinManager;
import com.cynonex.EvFramework.util.EvToast;
import com.cynonex.MobileKTV.intonation.IntonationRes;
import com.cynonex.MobileKTV.intonation.R;
import com.cynonex.MobileKTV.intonation.data.DataSource;
import com.cynonex.MobileKTV.intonation.data.IntonationPlayer;
import com.cynonex.MobileKTV.intonation.data.IntonationResManager;
import com.cynonex.MobileKTV.intonation.data.RecordPlayer;
import com.cynonex.MobileKTV.intonation.data.ReplayPlayer;
import com.cynonex.MobileKTV.intonation.data.grade.EvCurScore;
import com.cynonex.MobileKTV.intonation.data.grade.EvReport;
import com.cynonex.MobileKTV.intonation.page.IntonationPageView.IntonationPageDownloadingView;
import com.cynonex.MobileKTV.intonation.page.IntonationPageView.IntonationPageMainView;
import com.cynonex.MobileKTV.intonation.page.IntonationPageView.IntonationPageResultView;
import com.cynonex.MobileKTV.intonation.page.IntonationPageView.IntonationPageVolumeCtrlView;
import com.cynonex.MobileKTV.intonation.view.IntonationViewBase;
import com.cynonex.common.DB.ResManager;
import com.cynonex.common.EvShare.EvShare;
import com.cynonex.common.Interfaces.IDataListener;
import com.cynonex.common.Load.DataItem;
import com.cynonex.common.Load.LoadUnit;
import com.cynonex.common.StatisticLog.StatisticLog;
import com.cynonex.common.data.DataProxy;
import com.cynonex.common.data.RequestParam;
import com.cynonex.common.net.ResultPacket;

import java.util.ArrayList;

/**
 * Relies on the EvPage base for m_topView, the bottom bar and owner controller; every view it
 * builds is stacked inside one FrameLayout container, so showing a screen means adding or removing
 * views there.
 */
public class IntonationPage extends EvPage
{
    /**
     * prepare needs at least one of resId, songId or recordId set; if all three are unset it
     * throws, so a caller must fill one in before the page is created.
     */
    public static class IntonationPageParam extends EvPage.EvPageParam
    {
        /**
         * resIdType picks how resId is read: with RES_ID_TYPE_RECORD the id is handed to
         * getResFilesPath as a recording, otherwise as a song.
         */
        public static final int RES_ID_TYPE_SONG = 1;
        public static final int RES_ID_TYPE_RECORD = 2;
        
        public IntonationPageType type = IntonationPageType.Record;
        /**
         * -1 means no local resource id is known yet; prepare then looks one up from songId or
         * recordId, or gets one from a new download.
         */
        public long               resId = -1;
        public int                resIdType = RES_ID_TYPE_SONG;
        public String             songId = null;
        public String             songName = "";
        public String             singerId = null;
        public String             singerName = "";
        /**
         * Private, so only code inside IntonationPage can reach it; onCreate copies it to
         * _listenerOnFinishKGe, which the save task calls after saving.
         */
        private OnFinishKGeListener          listenerOnFinishKGe = null;
        public boolean            hasMixRecord = false;
        public String             recordId = null;
        
        public IntonationPageParam(int nTabIndex)
        {
            super(nTabIndex);
        }
    }
    
    private static final String TAG = IntonationPage.class.getSimpleName();
    
    private static final boolean DEBUG = false;
    /**
     * Base virtual step length for the pitch and lyric views; on rotation into a tall layout it is
     * scaled by height over width.
     */
    private static final long    INTONATION_VIEW_VIRTUAL_SIZE_PORT = 4500;
    /**
     * Milliseconds to wait, with user input blocked, before the player starts.
     */
    private static final long PLAYER_START_DELAY_DEFAULT           = 500;
    
    /**
     * Record pages move between RecordPaused and Recording and Replay pages between ReplayPaused
     * and Replaying; Downloading, Stopped and ShowResult sit outside that loop, and the pause
     * button asserts if pressed in them.
     */
    private enum IntonationPageStatus
    {
        Downloading, Stopped, Recording, RecordPaused, Replaying, ReplayPaused, ShowResult
    }

    public enum IntonationPageType
    {
        Record, Replay
    }
    
    public interface OnFinishKGeListener
    {
        public void onFinish();
    }
    
    /**
     * Filled by playerStart and set to null when a download fails; setSongCover and saveRecord
     * check for null before using it.
     */
    IntonationResManager.ResFilesPath mResPath;

    private IntonationPageParam      mPageParam;
    
    /**
     * Read by the pause button listener and by rotation handling to decide which view to show
     * again.
     */
    private IntonationPageStatus     m_status = IntonationPageStatus.Stopped;

    /**
     * The m_ fields start from the page parameter in prepare, and the names and song id are then
     * overwritten from the stored song data once a resource id is known.
     */
    private long                     m_resId = -1;
    private int                      m_resIdType = IntonationPageParam.RES_ID_TYPE_SONG;
    private IntonationPageType       m_type = IntonationPageType.Record;
    private String                   m_sRecordId = null;
    private String                   m_sSongId = null;
    private String                   m_sSongName = null;
    private String                   m_sSingerId = null;
    private String                   m_sSingerName = null;
    /**
     * Milliseconds: the position reached when a recording is stopped, or the full duration for a
     * replay; showResultView and saveRecord read it.
     */
    private int                      m_recordTime;
    /**
     * Total score of the last finished take, 0 when the player gives no report; shared with
     * saveRecord and share.
     */
    private float                    m_finalScore;
    private OnFinishKGeListener      _listenerOnFinishKGe = null;
    /**
     * Built at the end of onCreate; acquired in playerStart and playerResume, released in
     * playerPause and playerStop.
     */
    private PowerManager.WakeLock    mWakeLock = null;
    
    private IntonationPlayer         m_player = null;
    private DataSource               m_intonationDataSource = null;
    
    private FrameLayout                     m_layoutContainer = null;

    private IntonationPageMainView          m_mainView = null;
    private IntonationPageDownloadingView   m_downloadView = null;
    private IntonationPageResultView        m_resultView = null;

    /**
     * Remembers whether the player was running when the page was paused, so a plain resume
     * restarts only what was running.
     */
    private boolean                  _playerRunningWhenPagePause = false;
    

    @Override
    protected void onCreate(EvPageBase.EvPageParamBase param)
    {
        // The base class must run first because m_topView and the page layout used below come from
        // it.
        super.onCreate(param);
        
        // 设置背景
        setPageBackgroundImage(EvSkinManager.getDrawable(IntonationRes.IntonationRes_intonation_page_bg));
        
        setBottomViewVisible(false);
        m_topView.setCenterButtonAutoUpdate(false);
        m_topView.setLeftButtonUseDefaultListener(false);
        m_topView.getLeftButton().setOnClickListener(_listenerOnBackClick);
        
        // One container holds the main, result and download views; they are swapped by add and
        // remove, never recreated on rotation.
        m_layoutContainer = new FrameLayout(getContext());
        setContentView(m_layoutContainer);
        
        m_mainView = new IntonationPageMainView(getContext());
        // ------------------------------------------------------------------------------------------
        m_mainView.setOnBackButtonClickListener(_listenerOnBackClick);

        m_mainView.setPlayCtrlBtnVocalSwitchClickListener(_listenerOnPlayCtrlVocalSwitchClick);
        m_mainView.setPlayCtrlBtnPauseClickListener(_listenerOnPlayCtrlPauseClick);
        m_mainView.setPlayCtrlBtnStopClickListener(_listenerOnPlayCtrlStopClick);
        m_mainView.setPlayCtrlBtnVolumeClickListener(_listenerOnPlayCtrlVolumeClick);
        m_mainView.setOnVolumeChangedListener(_listenerOnVolumeChanged);

        // Both views get the same virtual size so lyrics and pitch bars scroll in step for the
        // same position.
        m_mainView.intonationView().setSelfVirtualSize(INTONATION_VIEW_VIRTUAL_SIZE_PORT);   // 设置自己的虚步长
        m_mainView.karaokeLyricView().setSelfVirtualSize(INTONATION_VIEW_VIRTUAL_SIZE_PORT);
        // ------------------------------------------------------------------------------------------
        
        m_mainView.setSongName(m_sSongName);
        // The name fields still hold their defaults here because prepare has not run yet; they are
        // applied again after prepare below.
        m_mainView.setSingerName(m_sSingerName);
        m_mainView.setSongCover(null);
        
        m_topView.getRightButton().setVisibility(View.VISIBLE);
        m_topView.getRightButton().setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                changeGameMode();
            }
        });
        // Forcing game mode on and then toggling leaves the page in standard mode: changeGameMode
        // sees game mode true, sets the button text to "游戏", then turns game mode off.
        m_mainView.setGameMode(true);
        changeGameMode();
        
        m_resultView = new IntonationPageResultView(getContext());
        m_resultView.setOnRestartButtonClickListener(_listenerOnResultBtnRestartClick);
        m_resultView.setOnShareButtonClickListener(_listenerOnResultBtnShareClick);
        m_resultView.setOnSaveButtonClickListener(_listenerOnResultBtnSaveClick);
        m_resultView.setSongCover(null);
        
        // set to default values
        m_mainView.setSongScore(0);
        m_mainView.setFeedBack("");
        
        // check page type
        if (m_type == IntonationPageType.Replay)
        {
            // m_type is still the field default at this point, so this only has an effect once
            // set; playerStart applies the same enable states again after prepare has copied the
            // real type.
            m_mainView.setPlayCtrlBtnVocalEnabled(false);
            m_resultView.setShareButtonEnabled(false);
            m_resultView.setSaveButtonEnabled(false);
        }
        
        // The main view goes in first so that a download view added by prepare stacks on top of
        // it.
        showMainView();
        
        if (param instanceof IntonationPageParam)
        {
            mPageParam = (IntonationPageParam)param;

            _listenerOnFinishKGe = mPageParam.listenerOnFinishKGe;
            // prepare may throw when no id is given, put up the download view, or schedule a
            // delayed player start; it reads and writes most of the m_ fields.
            prepare(mPageParam);
            
            // Names are set after prepare because prepare replaces them with the stored song data.
            m_topView.getCenterButton().setText(m_sSongName);
            m_topView.getCenterButton().setSubText(m_sSingerName);
            m_mainView.setSongName(m_sSongName);
            m_mainView.setSingerName(m_sSingerName);
        }
        else
        {
            // Without the right parameter type the page stays on an empty main view and no player
            // is ever started.
            EvLog.assertMsg(getClass().getSimpleName(), "param must be " + IntonationPageParam.class.getSimpleName());
        }

        // Every start path in prepare passes a 500 ms delay, so playerStart runs only after the
        // delay task finishes, by which time this wake lock exists.
        PowerManager pm = (PowerManager)getContext().getSystemService(Context.POWER_SERVICE);
        // Keeps the screen on and bright while held, turns it on when acquired, and lets it stay
        // on briefly after release.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, TAG);
    }

    @Override
    protected void onResume(EvPageBase.ResumeReason reason)
    {
        super.onResume(reason);

        // Registered here and removed in onPause, so disclaimer responses are only shown while the
        // page is in front.
        DataProxy.getInstance().addDataEventListener(m_dataListener);

        // On rotation the player keeps running; only the views are rebuilt for the new bounds.
        if (reason == EvPageBase.ResumeReason.ByActivityRotate)
        {
            // 横屏时隐藏 top view
            if (getOwnerController().getUIOrientation() == EvPageControllerBase.EvUIOrientation.Landscape && 
                    m_status != IntonationPageStatus.ShowResult)
            {
                setTopViewVisible(false);
            }
            else
            {
                setTopViewVisible(true);
            }

            // 从容器中移除主 view
            m_layoutContainer.removeView(m_mainView.view());
            // The main view is detached before changeOrientation and added back by showMainView or
            // left out by showResultView below.
            m_mainView.changeOrientation();
            
            // 更新 view page
            int uiWidth = EvUIKit.getUIBounds(getOwnerController()).width();
            int uiHeight = EvUIKit.getUIBounds(getOwnerController()).height();
            // A tall layout stretches the step length by the aspect ratio, e.g. 1080 wide by 1920
            // high gives 1920 / 1080 ≈ 1.778 and a size of about 8000.
            if (uiHeight > uiWidth)
            {
                float fScale = 1.0f;
                // Guards against a zero width before the first layout, keeping the scale at 1.
                if (uiWidth != 0)
                {
                    fScale = (float)uiHeight / uiWidth;
                }
                m_mainView.intonationView().setSelfVirtualSize((long)(INTONATION_VIEW_VIRTUAL_SIZE_PORT * fScale));
                m_mainView.karaokeLyricView().setSelfVirtualSize((long)(INTONATION_VIEW_VIRTUAL_SIZE_PORT * fScale));
            }
            else
            {
                // Landscape or square layouts use the base size unchanged.
                m_mainView.intonationView().setSelfVirtualSize(INTONATION_VIEW_VIRTUAL_SIZE_PORT);
                m_mainView.karaokeLyricView().setSelfVirtualSize(INTONATION_VIEW_VIRTUAL_SIZE_PORT);
            }
            
            // 从容器中移除 result view
            m_layoutContainer.removeView(m_resultView.view());
            // The result view is also re-laid out, whether or not it is on screen now.
            m_resultView.changeOrientation();
            
            // 重新添加当前显示的 view
            if (m_status != IntonationPageStatus.ShowResult)
            {
                // Adds back whichever of the two main screens matches the current status.
                showMainView();
            }
            else
            {
                showResultView();
            }

            // 更新正在下载的view page
            if (m_downloadView != null)
            {
                // The download view is re-added last so it stays on top of the screen added just
                // before.
                m_layoutContainer.removeView(m_downloadView.view());
                m_downloadView.changeOrientation();
                m_layoutContainer.addView(m_downloadView.view(), new FrameLayout.LayoutParams(-1, -1));
            }
        }
        else
        {
            // Any resume other than rotation restarts the player only if it was running when the
            // page was paused.
            if (_playerRunningWhenPagePause)
            {
                playerResume();
            }
        }
    }

    @Override
    protected void onPause(EvPageBase.PauseReason reason)
    {
        // Destroy stops without showing results; going to the background or an activity pause just
        // pauses.
        switch (reason)
        {
        case BeforeDestroy:
            playerStop(false);
            break;
        case SentToBackground:
            // The running flag must be read before playerPause clears it, or a later resume would
            // never restart playback.
            _playerRunningWhenPagePause = _playerResumeFlag;
            playerPause();
            break;
        case ByActivityPause:
            _playerRunningWhenPagePause = _playerResumeFlag;
            playerPause();
            break;
        default:
            break;
        }
        // The base class is told after the player has been paused or stopped.
        super.onPause(reason);

        DataProxy.getInstance().removeDataEventListener(m_dataListener);
    }

    @Override
    protected void onDestroy()
    {
        // Releasing the player first stops any further position callbacks into views that are
        // about to go away.
        if (m_player != null)
        {
            m_player.release();
            m_player = null;
        }

        // Detaches the download view's listeners so a download ending later cannot call back into
        // the page.
        hideDownloadView();
        
        // Clears the download listeners registered under the song id and the record id, whichever
        // were set.
        if (m_sSongId != null) 
        {
            IntonationResManager.instance().setOnDownloadListener(m_sSongId, null);
        }
        
        if (m_sRecordId != null) 
        {
            IntonationResManager.instance().setOnDownloadListener(m_sRecordId, null);
        }
        
        // 删除对应 id 的未保存文件
        IntonationResManager.instance().deleteFiles(m_resId);
        
        // The base class tears down last, after the player, download listeners and session files
        // are dealt with.
        super.onDestroy();
    }

    @Override
    protected boolean allowOrientation(EvPageControllerBase.EvActivityOrientation orientation)
    {
        // Any orientation is allowed; the layout change is handled by the rotation branch of
        // onResume.
        return true;
    }

    @Override
    protected void onBackKeyClick()
    {
        // The hardware back key follows the same path as the on-screen back buttons.
        _listenerOnBackClick.onClick(null);
    }

    /**
     * The label is set from the mode being left, so it names the mode the button would switch to
     * next.
     */
    private void changeGameMode()
    {
        if (m_mainView.isGameMode())
        {
            m_topView.getRightButton().setText("游戏");
        }
        else
        {
            m_topView.getRightButton().setText("标准");
        }
        
        m_mainView.setGameMode(!m_mainView.isGameMode());
    }
    
    // 播放器开启和继续
    private boolean _playerStartFlag = false;
    /**
     * _playerStartFlag is true from playerStart until playerStop; _playerResumeFlag is true only
     * while the player is actually running, and only ever with the start flag set.
     */
    private boolean _playerResumeFlag = false;
    
    /**
     * Sleeps on a worker thread, then starts the player on the UI thread; cancelling only sets
     * bCancelFlag, so the sleep still runs but the start is skipped.
     */
    private class _AsyncStartDelay extends AsyncTask<Object, Object, Object>
    {
        public boolean bCancelFlag = false;
        public long delay = 0;
        public boolean resumeImmediately = true;
        
        @Override
        protected Object doInBackground(Object... params)
        {
            // A task cancelled before it runs skips the sleep and returns at once.
            if (!bCancelFlag)
            {
                try
                {
                    Thread.sleep(delay);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);
            
            // The flag is checked again after the sleep because cancellation usually happens
            // during it.
            if (!bCancelFlag)
            {
                playerStart();
                // resumeImmediately is false when a download finished while the page was not
                // resumed: the player is set up but left paused.
                if (!resumeImmediately)
                {
                    playerPause();
                    m_mainView.setPlayCtrlPlaying(false);
                }
                
                // Input is enabled again only if this delay was the one that disabled it, keeping
                // the disable and enable calls paired.
                if (_asyncStartDelayDisableUIFlag)
                {
                    _asyncStartDelayDisableUIFlag = false;
                    getOwnerController().setEnableUserInteraction(true);
                }
            }
        }
    }
    
    private _AsyncStartDelay _asyncStartDelay = null;
    private boolean _asyncStartDelayDisableUIFlag = false;
    
    /**
     * Starts playing as soon as the delay ends.
     */
    private void playerStartAfterDelay(long miliSecs)
    {
        this.playerStartAfterDelay(miliSecs, true);
    }
    
    private void playerStartAfterDelay(long miliSecs, boolean resumeImmediately)
    {
        // A zero or negative delay starts at once on the calling thread and never blocks input.
        if (miliSecs <= 0)
        {
            this.playerStart();
        }
        else
        {
            // Cancels any pending start first, so at most one delayed start is waiting.
            cancelPlayerStartDelay();
            
            // Input stays blocked until onPostExecute or cancelPlayerStartDelay enables it again.
            getOwnerController().setEnableUserInteraction(false);
            _asyncStartDelayDisableUIFlag = true;
            
            _asyncStartDelay = new _AsyncStartDelay();
            _asyncStartDelay.delay = miliSecs;
            _asyncStartDelay.resumeImmediately = resumeImmediately;
            // The thread pool is used so the sleep does not wait behind other tasks on AsyncTask's
            // default serial executor.
            _asyncStartDelay.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    
    /**
     * Marks the pending start cancelled and re-enables input if that start had blocked it.
     */
    private void cancelPlayerStartDelay()
    {
        if (_asyncStartDelay != null)
        {
            _asyncStartDelay.bCancelFlag = true;
            _asyncStartDelay = null;
        }
        
        if (_asyncStartDelayDisableUIFlag) 
        {
            _asyncStartDelayDisableUIFlag = false;
            
            getOwnerController().setEnableUserInteraction(true);
        }
    }
    
    /**
     * Does the one-time setup of a take: status, file paths, cover, new player, data source,
     * start, UI reset, then playerResume, so the player ends up running.
     */
    private void playerStart()
    {
        // A second start without playerStop in between is refused; playerStop is what clears this
        // flag.
        if (_playerStartFlag)
        {
            EvLog.assertMsg(this.getClass().getSimpleName(), "already started");
            return;
        }
        _playerStartFlag = true;
        
        // Status goes to the paused state first; playerResume below moves it to the running state.
        switch (m_type)
        {
        case Record:
            m_status = IntonationPageStatus.RecordPaused;
            
            // Only record sessions send the song-selected request.
            recordSongSelected(); // statistics
            break;
            
        case Replay:
            m_status = IntonationPageStatus.ReplayPaused;
            break;
            
        default: 
            break;
        }
        
        // 获得媒体文件路径
        boolean bIsRecordRes = (m_resIdType == IntonationPageParam.RES_ID_TYPE_RECORD);
        // Record sessions count as local play; the flags decide which files getResFilesPath
        // returns.
        boolean bIsLocalPlay = (m_type == IntonationPageType.Record);
        mResPath = IntonationResManager.instance().getResFilesPath(m_resId, bIsRecordRes, bIsLocalPlay);
        

        // 设置封面
        setSongCover();
        
        // 初始化播放器
        initPlayer();

        // The views take their data from the new player's data source, replacing any left from an
        // earlier take.
        m_intonationDataSource = m_player.getDataSource();
        m_mainView.intonationView().setDataSource(m_intonationDataSource);
        m_mainView.karaokeLyricView().setDataSource(m_intonationDataSource);

        // 播放器播放
        m_player.prepare();
        m_player.start();
        
        // 初始化播放器上的数据
        m_intonationDataSource.setOnUpdateScoreListener(new DataSource.OnUpdateScoreListener() {
            
            @Override
            public void updateScore(float totalScore, float sentenceScore)
            {
                // Total score is shown truncated, and each sentence score picks a random comment
                // from its band through getComment.
                m_mainView.setSongScore((int)totalScore);
                m_mainView.setFeedBack(getComment(sentenceScore));
            }
        });
        m_mainView.setSongScore(0);
        m_mainView.setFeedBack("");
        
        // check page type
        if (m_type == IntonationPageType.Replay)
        {
            // Replay takes cannot switch vocals or be saved or shared; record takes can.
            m_mainView.setPlayCtrlBtnVocalEnabled(false);
            m_resultView.setShareButtonEnabled(false);
            m_resultView.setSaveButtonEnabled(false);
        }
        else
        {
            m_mainView.setPlayCtrlBtnVocalEnabled(true);
            m_resultView.setShareButtonEnabled(true);
            m_resultView.setSaveButtonEnabled(true);
        }
        // The vocal button shows on when the player is not on the original channel.
        m_mainView.setPlayCtrlVocalOn(!m_player.isOriChannel());
        m_mainView.setPlayCtrlPlaying(m_player.isPlaying());
        
        m_mainView.setSongTimeCur(m_player.getCurrentPosition());
        m_mainView.setSongTimeTotal(m_player.getDuration());
        
        // 音准视图开启
        m_mainView.intonationView().start();
        // After the views start and playerResume runs, the hint gets the time left before the next
        // data less the countdown length, e.g. 12000 − 3000 = 9000.
        m_mainView.karaokeLyricView().start();
        
        // 播放器继续
        playerResume();
        
        // 判断是否显示提示视图、字幕及音准条倒计时提示
        m_mainView.showHintView(m_intonationDataSource.getNextDataTime() - m_mainView.countDownDuration());
        
        // 获得免责声明
        getDeclaimer(m_sSongId);
        
        // Android wake locks are reference counted by default, so the isHeld check keeps acquires
        // and releases paired.
        if (!mWakeLock.isHeld())
        {
            mWakeLock.acquire();
        }
    }
    
    /**
     * Needs a started player and does nothing if already running, so repeated resume calls are
     * harmless.
     */
    private void playerResume()
    {
        if (!_playerStartFlag)
        {
            EvLog.assertMsg(this.getClass().getSimpleName(), "hasn't been started");
            return;
        }
        if (_playerResumeFlag)
        {
            return;
        }
        _playerResumeFlag = true;

        switch (m_type)
        {
        case Record:
            m_status = IntonationPageStatus.Recording;
            break;
            
        case Replay:
            m_status = IntonationPageStatus.Replaying;
            break;
            
        default: 
            break;
        }

        // Status is updated before the player resumes, and the icon after.
        m_player.resume();

        switch (m_type)
        {
        case Record:
            m_mainView.setStatusResId(R.drawable.intonation_page_status_recording);
            break;
            
        case Replay:
            m_mainView.setStatusResId(R.drawable.intonation_page_status_replay);
            break;
            
        default:
            break;
        }
        
        if (!mWakeLock.isHeld())
        {
            mWakeLock.acquire();
        }
    }
    
    /**
     * Cancels a pending delayed start even when not yet started, so pausing within the 500 ms
     * window stops the player from starting at all.
     */
    private void playerPause()
    {
        cancelPlayerStartDelay();
        
        // Only a started and running player is paused; anything else returns after the cancel.
        if (!_playerStartFlag || !_playerResumeFlag)
        {
            return;
        }
        _playerResumeFlag = false;
        
        switch (m_type)
        {
        case Record:
            m_status = IntonationPageStatus.RecordPaused;
            break;
            
        case Replay:
            m_status = IntonationPageStatus.ReplayPaused;
            break;
            
        default:
            break;
        }

        m_player.pause();
        // Both record and replay use the same paused icon, and the hint and countdown are hidden
        // while paused.
        m_mainView.setStatusResId(R.drawable.intonation_page_status_record_pause);
        m_mainView.hideHintView();
        m_mainView.hideCountDown();
        
        if (mWakeLock.isHeld())
        {
            mWakeLock.release();
        }
    }
    
    /**
     * Pauses first so the running flag, hint and wake lock are already dealt with, then records
     * time and score and stops the player.
     */
    private void playerStop(boolean bShowResult)
    {
        cancelPlayerStartDelay();
        
        // A page whose player never started, such as one still downloading, has nothing to stop.
        if (!_playerStartFlag)
        {
            return;
        }
        playerPause();
        _playerStartFlag = false;
        
        m_status = IntonationPageStatus.Stopped;
        
        // A recording measures how far the singer got and reads its final score; a replay uses the
        // whole track length as its time.
        if (m_player instanceof RecordPlayer)
        {
            m_recordTime = m_player.getCurrentPosition();
            EvReport report = m_player.getGradeReport();
            if (report != null)
            {
                m_finalScore = report.totalScore;
            }
            else
            {
                m_finalScore = 0;
            }
            // statistics
            umengLogOnKGE(m_finalScore, m_recordTime, m_player.getDuration());
        }
        else
        {
            m_recordTime = m_player.getDuration();
        }

        // The player is stopped after its position and report are read, since these are taken from
        // the live player.
        m_player.stop();
        
        m_mainView.intonationView().stop();
        m_mainView.karaokeLyricView().stop();
        
        m_mainView.setStatusResId(0);
        
        // ShowResult is set after the result view is shown, so the status only says so once the
        // view is on screen.
        if (bShowResult)
        {
            showResultView();
            m_status = IntonationPageStatus.ShowResult;
        }
        
        if (mWakeLock.isHeld())
        {
            mWakeLock.release();
        }
    }

    
    /**
     * A new download view is built each time and laid over the whole container; the returned
     * LoadUnit is null when the download could not be started.
     */
    private LoadUnit showDownloadView(String id, IntonationResManager.DownloadIdType type)
    {
        // Flags the main view as downloading until hideDownloadView clears it.
        m_mainView.setDownloading(true);
        
        m_downloadView = new IntonationPageDownloadingView(getContext());
        m_layoutContainer.addView(m_downloadView.view(), new FrameLayout.LayoutParams(-1,-1));
        m_downloadView.setDownloadId(id,type);
        m_downloadView.setOnBackButtonClickListener(_listenerOnBackClick);
        m_downloadView.setOnDownloadFinishListener(_listenerOnDownloadFinish);
        
        return m_downloadView.downloadStart();
    }
    
    /**
     * Safe to call with no download view; it always clears the downloading flag and detaches
     * listeners before dropping the view.
     */
    private void hideDownloadView()
    {
        m_mainView.setDownloading(false);
        
        if (m_downloadView != null)
        {
            m_layoutContainer.removeView(m_downloadView.view());
            m_downloadView.setOnBackButtonClickListener(null);
            m_downloadView.setOnDownloadFinishListener(null);
            m_downloadView = null;
        }
    }
    
    /**
     * The parent checks matter because Android throws when adding a view that already has a
     * parent.
     */
    private void showMainView()
    {
        if (m_resultView.view().getParent() != null)
        {
            m_layoutContainer.removeView(m_resultView.view());
        }
        if (m_mainView.view().getParent() == null)
        {
            m_layoutContainer.addView(m_mainView.view(), new FrameLayout.LayoutParams(-1, -1));
        }
        
        // 横屏时隐藏 top view
        if (getOwnerController().getUIOrientation() != EvPageControllerBase.EvUIOrientation.Landscape)
        {
            setTopViewVisible(true);
        }
        else
        {
            setTopViewVisible(false);
        }
    }
    
    /**
     * Shows the result of the take just stopped: score from the player's report, comment, time,
     * and share and save enabled or not by length.
     */
    private void showResultView()
    {
        // Arms the share button's save-before-share for this result.
        bSaveEnable = true;
        if (m_mainView.view().getParent() != null)
        {
            m_layoutContainer.removeView(m_mainView.view());
        }
        if (m_resultView.view().getParent() == null)
        {
            m_layoutContainer.addView(m_resultView.view(), new FrameLayout.LayoutParams(-1, -1));
        }
        
        // Reads the report again, so m_finalScore matches what the result view shows, falling back
        // to 0 with no report.
        EvReport report = m_player.getGradeReport();
        if (report != null)
        {
            m_finalScore = report.totalScore;
            m_resultView.setSongScore((int)report.totalScore);
        }
        else
        {
            m_finalScore = 0;
            m_resultView.setSongScore(0);
        }
        
        String comment = m_player.getComment(report);
        
        m_resultView.setSongRecordTime(m_recordTime);
        m_resultView.setFeedBack(comment);
        
        // m_recordTime is in milliseconds, so a take stopped at 15000 (15 s) is too short and
        // cannot be shared or saved.
        if (m_recordTime < 20000) //小于20s不予许分享
        {
            m_resultView.setShareButtonEnabled(false);
            m_resultView.setSaveButtonEnabled(false);
        }
        
        setTopViewVisible(true);
    }
    
    /**
     * Builds a new player each time, releasing the previous one, and chooses files by page type.
     */
    private void initPlayer()
    {
        if (m_player != null)
        {
            m_player.release();
        }
        
        if (m_type == IntonationPageType.Record)
        {
            m_player = new RecordPlayer(getContext());
            // A record player gets original, accompaniment, the two lyric or pitch files and the
            // path the recording is written to.
            m_player.setOriFilePath(mResPath.OriFilePath);
            m_player.setAccFilePath(mResPath.AccFilePath);
            m_player.setErcFilePath(mResPath.ErcFilePath);
            m_player.setEurFilePath(mResPath.EurFilePath);
            m_player.setMp3FilePath(mResPath.RecordFilePath);
        }
        else
        {
            m_player = new ReplayPlayer(getContext());
            m_player.setErcFilePath(mResPath.ErcFilePath);
            m_player.setEurFilePath(mResPath.EurFilePath);
            
            // depends on resource type
            if (mResPath.MixRecordFilePath != null)
            {
                // demix, acc is included in mix
                m_player.setMp3FilePath(mResPath.MixRecordFilePath);
                // A mixed recording already holds the accompaniment, so none is set.
                m_player.setAccFilePath(null);
            }
            else
            {
                // combine mode
                m_player.setMp3FilePath(mResPath.RecordFilePath);
                // Without a mixed file the recorded voice and the accompaniment are played
                // together.
                m_player.setAccFilePath(mResPath.AccFilePath);
            }
        }
        // 每隔40毫秒回调一次
        m_player.setInterval(40);
        // Position callbacks come about every 40 ms, i.e. about 25 times a second.
        m_player.setOnPlayerListener(_listenerOnPlayerEvent);
    }

    /**
     * Builds one drawable from the album icon path and shares it between the main and result
     * views.
     */
    private void setSongCover()
    {
        if (mResPath != null)
        {
            Drawable drawableSongCover = new BitmapDrawable(mResPath.AlbumIconPath);
            m_mainView.setSongCover(drawableSongCover);
            m_resultView.setSongCover(drawableSongCover);
        }
    }
    
    /**
     * Resolves a resource id from the parameter and then either schedules a player start or starts
     * a download; returns false when no usable id results or a download cannot start.
     */
    private boolean prepare(IntonationPageParam param)
    {
        boolean bRet = false;
        
        m_type = param.type;
        m_resId = param.resId;
        m_resIdType = param.resIdType;
        m_sRecordId = param.recordId;
        m_sSongId = param.songId;
        m_sSongName = param.songName;
        m_sSingerId = param.singerId;
        m_sSingerName = param.singerName;

        // All three ids missing is treated as a programming error and ends page creation.
        if( param.resId == -1 && param.songId == null && param.recordId == null)
        {
            EvLog.e(TAG, "resId == -1 &&n songId == null");
            throw new RuntimeException("resId == -1 && songId == null && recordId == null");
        }
        
        // Recording id without resId: handleOnlineRecord sets m_resId and either starts or
        // downloads, and the resId-based branches below are then skipped because param.resId is
        // still -1.
        if( param.resId == -1 && param.recordId != null )
        {
            handleOnlineRecord(param);
        }
        
        // Song id only: look the song up in the local database.
        if( param.resId == -1 && param.songId != null && param.recordId == null)
        {
            m_resId = ResManager.getInstance().getResIdWithSongId(m_sSongId, DataItem.RESTYPE_SONG);
            // Not in the database: register the song info, then download, taking the new resource
            // id from the load unit.
            if (m_resId < 0)
            {
                DataItem dataItem = new DataItem(m_sSongId, m_sSongName, m_sSingerId, m_sSingerName);
                ResManager.getInstance().InsertSongInfo(dataItem);
                
                // 下载媒体包
                m_status = IntonationPageStatus.Downloading;
                LoadUnit unit = showDownloadView(m_sSongId,IntonationResManager.DownloadIdType.SONG);
                if (unit == null)
                {
                    m_downloadView.showDownloadingHintView(false);
                    m_downloadView.showDownloadFailedHintView(true);
                    EvLog.e(TAG, "download unit = null");
                    return false;
                }
                else
                {
                    m_resId = unit.getResID();
                }
                
            } else {
                // find resource in DB
                DataItem itemToSearch = new DataItem();
                itemToSearch.setSongID(m_sSongId);
                itemToSearch.setResType(DataItem.RESTYPE_SONG);
                ArrayList<DataItem> itemsReturned = new ArrayList<DataItem>();
                ResManager.getInstance().QueryResInfo(itemToSearch, itemsReturned, null, 0, 1);
                // The first matching row must be marked complete; otherwise the media is
                // incomplete and is fetched again under the same id.
                if (itemsReturned.size() > 0 && itemsReturned.get(0).getResStatus() == DataItem.RESSTATUS_COMPLETE)
                {
                    // 本地资源
                    m_status = IntonationPageStatus.Stopped;
                    playerStartAfterDelay(PLAYER_START_DELAY_DEFAULT);
                }
                else
                {
                    // 下载媒体包
                    m_status = IntonationPageStatus.Downloading;
                    LoadUnit unit = showDownloadView(m_sSongId,IntonationResManager.DownloadIdType.SONG);
                    if (unit == null)
                    {
                        m_downloadView.showDownloadingHintView(false);
                        m_downloadView.showDownloadFailedHintView(true);
                        EvLog.e(TAG, "download unit = null");
                        return false;
                    }
                }
            }
            // A song-id lookup always plays as a song resource.
            m_resIdType = IntonationPageParam.RES_ID_TYPE_SONG;
        }
        
        // A negative id here means no resource could be found or created.
        if (m_resId < 0) 
        {
            bRet = false;
        }
        else
        {
            // 启动页面状态
            IntonationResManager.SongData songData = IntonationResManager.instance().getSongData(m_resId);
            // The stored song data replaces the names and song id passed in the parameter.
            m_sSongId = songData.songId;
            m_sSongName = songData.songName;
            m_sSingerId = songData.singerId;
            m_sSingerName = songData.singerName;
            
            // A recording passed by resource id: a replay with a mixed file needs nothing else,
            // while any other case first makes sure the song's own media is complete.
            if(param.resId != -1 && param.resIdType == IntonationPageParam.RES_ID_TYPE_RECORD)
            {
                if (param.type == IntonationPageType.Replay && isMixRecord(param.resId))
                {
                    m_status = IntonationPageStatus.Stopped;
                    playerStartAfterDelay(PLAYER_START_DELAY_DEFAULT);
                }
                else
                {
                    // Looks up the song resource behind the recording, since non-mixed playback
                    // and recording use its accompaniment.
                    int nSongResID = ResManager.getInstance().getResIdWithSongId(m_sSongId, DataItem.RESTYPE_SONG);
                    if(nSongResID < 0)
                    {
                        m_status = IntonationPageStatus.Downloading;
                        LoadUnit unit = showDownloadView(m_sSongId,IntonationResManager.DownloadIdType.SONG);
                        if (unit == null)
                        {
                            m_downloadView.showDownloadingHintView(false);
                            m_downloadView.showDownloadFailedHintView(true);
                            EvLog.e(TAG, "download unit = null");
                            return false;
                        }
                    }
                    else
                    {
                        // find resource in DB
                        DataItem itemToSearch = new DataItem();
                        itemToSearch.setSongID(m_sSongId);
                        itemToSearch.setResType(DataItem.RESTYPE_SONG);
                        ArrayList<DataItem> itemsReturned = new ArrayList<DataItem>();
                        ResManager.getInstance().QueryResInfo(itemToSearch, itemsReturned, null, 0, 1);
                        if (itemsReturned.size() > 0 && itemsReturned.get(0).getResStatus() == DataItem.RESSTATUS_COMPLETE)
                        {
                            // 本地资源
                            m_status = IntonationPageStatus.Stopped;
                            playerStartAfterDelay(PLAYER_START_DELAY_DEFAULT);
                        }
                        else
                        {
                            // 下载媒体包
                            m_status = IntonationPageStatus.Downloading;
                            LoadUnit unit = showDownloadView(m_sSongId,IntonationResManager.DownloadIdType.SONG);
                            if (unit == null)
                            {
                                m_downloadView.showDownloadingHintView(false);
                                m_downloadView.showDownloadFailedHintView(true);
                                EvLog.e(TAG, "download unit = null");
                                return false;
                            }
                        }
                    }
                }
            }
            // A song passed by resource id starts directly without checking its download status.
            if(param.resId != -1 && param.resIdType == IntonationPageParam.RES_ID_TYPE_SONG)
            {
                // 本地歌曲
                m_status = IntonationPageStatus.Stopped;
                playerStartAfterDelay(PLAYER_START_DELAY_DEFAULT);
            }
            bRet = true;
        }
        
        return bRet;
    }
    
    /**
     * The first back press ends a running take and shows results; when the player is absent or
     * already stopped the page closes.
     */
    private void handleBackAction()
    {
        if (m_player != null && !m_player.isStoped())
        {
            playerStop(true);
        }
        else
        {
            finish();
        }
    }
    
    /**
     * The response comes back through m_dataListener, which shows any non-empty disclaimer as a
     * toast.
     */
    private void getDeclaimer(String sSongID)
    {
        RequestParam requestParam = new RequestParam();
        requestParam.mMsgID = "D536";
        requestParam.mRequestMap.put("songid", sSongID);
        
        DataProxy.getInstance().requestData(requestParam);
    }
    
    /**
     * True when any file stored for the resource is a mixed recording with a local path.
     */
    private boolean isMixRecord(long lResId)
    {
        boolean bMixFileExsit = false;
        ArrayList<DataItem> fileList = new ArrayList<DataItem>();
        ResManager.getInstance().getFileInfoWithResId((int)lResId,fileList);
        for(DataItem item : fileList)
        {
            if (item.getFileType() == DataItem.LOCALFILETYPE_MIXRECORD_MP3 && item.getFileLocalPath() != null)
            {
                bMixFileExsit = true;
                break;
            }
        }
        
        return bMixFileExsit;
    }
    
    /**
     * Finds or downloads the recording named by param.recordId, setting m_resId and marking the
     * resource as a recording.
     */
    private boolean handleOnlineRecord(IntonationPageParam param)
    {
        m_resId = ResManager.getInstance().getResIdWithRecordExtendId(param.recordId);
        // Not in the database: register song info, then download by record id, taking the new id
        // from the load unit.
        if( m_resId < 0 )
        {
            DataItem data = new DataItem();
            data.setSingerID(m_sSingerId);
            data.setSingerName(m_sSingerName);
            data.setSongID(m_sSongId);
            data.setSongName(m_sSongName);
            ResManager.getInstance().InsertSongInfo(data);
            
            // 下载媒体包
            m_status = IntonationPageStatus.Downloading;
            LoadUnit unit = showDownloadView(m_sRecordId,IntonationResManager.DownloadIdType.RECORD);
            if (unit == null)
            {
                m_downloadView.showDownloadingHintView(false);
                m_downloadView.showDownloadFailedHintView(true);
                EvLog.e(TAG, "download unit = null");
                return false;
            }
            else
            {
                m_resId = unit.getResID();
            }
            
        } else {
            // find resource in DB
            DataItem itemToSearch = new DataItem();
            itemToSearch.setResID((int)m_resId);
            ArrayList<DataItem> itemsReturned = new ArrayList<DataItem>();
            
            ResManager.getInstance().QueryResInfo(itemToSearch, itemsReturned, null, 0, 1);
            // An incomplete resource is downloaded again under its record id.
            if (itemsReturned.size() > 0 && itemsReturned.get(0).getResStatus() == DataItem.RESSTATUS_COMPLETE)
            {
                // 本地资源
                m_status = IntonationPageStatus.Stopped;
                playerStartAfterDelay(PLAYER_START_DELAY_DEFAULT);
            }
            else
            {
                // 下载媒体包
                m_status = IntonationPageStatus.Downloading;
                LoadUnit unit = showDownloadView(m_sRecordId,IntonationResManager.DownloadIdType.RECORD);
                if (unit == null)
                {
                    m_downloadView.showDownloadingHintView(false);
                    m_downloadView.showDownloadFailedHintView(true);
                    EvLog.e(TAG, "download unit = null");
                    return false;
                }
            }
        }
        m_resIdType = IntonationPageParam.RES_ID_TYPE_RECORD;
        
        return true;
    }
    
    /**
     * 添加唱歌成绩统计
     * @param score
     * @param curTime
     * @param totalTime
     */
    private void umengLogOnKGE(float score, int curTime, int totalTime)
    {
        // Score goes in bands of ten and time as percent sung, e.g. score 87.5 gives "8" and 90000
        // of 180000 ms gives "50"; a zero total gives "0".
        String strType = "" + (int)(score / 10);
        String strScore = "" + (totalTime != 0 ? curTime * 100 / totalTime : totalTime);
        StatisticLog.onIntonationResultEvent(getContext(), strType, strScore);
    }
    
    /**
     * 成绩结果点击统计
     * @param type
     */
    private void umengLogOnResult(String type)
    {
        // Logs which result-page button was pressed.
        StatisticLog.onIntonationResultPageClickEvent(getContext(), type);
    }

    /**
     * Volume keys drive the player's volume and are consumed on both down and up, so the system
     * volume does not change; other keys go to the base class.
     */
    @Override
    protected boolean dispatchKeyEvent(KeyEvent event)
    {
        boolean bConsumed = false;
        
        switch (event.getKeyCode())
        {
        case KeyEvent.KEYCODE_VOLUME_UP:
            if (event.getAction() == KeyEvent.ACTION_DOWN && m_player != null)
            {
                int nCurVolume = m_player.getVolume();
                int nMaxVolume = m_player.getMaxVolume();
                nCurVolume++;
                // Clamped at the top, e.g. with max 15 a press at 15 stays 15 and shows 1.0.
                if (nCurVolume > nMaxVolume) 
                {
                    nCurVolume = nMaxVolume;
                }
                m_player.setVolume(nCurVolume);
                m_mainView.setCurrentVolume(nCurVolume / (float)nMaxVolume);
                m_mainView.showVolumeCtrl();
            }
            bConsumed = true;
            break;
            
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            if (event.getAction() == KeyEvent.ACTION_DOWN && m_player != null)
            {
                int nCurVolume = m_player.getVolume();
                int nMaxVolume = m_player.getMaxVolume();
                nCurVolume--;
                // Clamped at the bottom, so pressing at 0 stays 0.
                if (nCurVolume < 0) 
                {
                    nCurVolume = 0;
                }
                m_player.setVolume(nCurVolume);
                m_mainView.setCurrentVolume(nCurVolume / (float)nMaxVolume);
                m_mainView.showVolumeCtrl();
            }
            bConsumed = true;
            break;
            
        default:
            bConsumed = super.dispatchKeyEvent(event);
            break;
        }
        
        return bConsumed;
    }
    
    // listeners
    
    private View.OnClickListener _listenerOnBackClick = new View.OnClickListener() {
        
        // Shared by the top bar, the main view, the download view and the hardware back key.
        @Override
        public void onClick(View v)
        {
            handleBackAction();
        }
    };

    private IntonationPageDownloadingView.OnDownloadFinishListener _listenerOnDownloadFinish = new IntonationPageDownloadingView.OnDownloadFinishListener() {
        
        @Override
        public void onDownloadFinish(boolean bSuccess)
        {
            // On success playback starts after the usual delay; if the page is not in front it
            // starts and then pauses at once.
            if (bSuccess)
            {
                m_status = IntonationPageStatus.Stopped;
                hideDownloadView();
                if (isResume()) 
                {
                    playerStartAfterDelay(PLAYER_START_DELAY_DEFAULT);
                }
                else
                {
                    playerStartAfterDelay(PLAYER_START_DELAY_DEFAULT, false);
                }
            }
            else 
            {
                // 清空媒体文件路径
                mResPath = null;
                // 设置进度状态为失败
                m_downloadView.downloadStop();
                m_downloadView.showDownloadingHintView(false);
                m_downloadView.showDownloadFailedHintView(true);
            }
        }
    };
    
    private View.OnClickListener _listenerOnPlayCtrlVocalSwitchClick = new View.OnClickListener() {
        
        @Override
        public void onClick(View v)
        {
            if (m_player != null)
            {
                // Toggles between the original and accompaniment channel and mirrors the new state
                // on the button.
                m_player.setOriChannel(!m_player.isOriChannel());
                m_mainView.setPlayCtrlVocalOn(!m_player.isOriChannel());
            }
        }
    };

    private View.OnClickListener _listenerOnPlayCtrlPauseClick = new View.OnClickListener() {
        
        @Override
        public void onClick(View v)
        {
            // Toggles by status; Downloading, Stopped and ShowResult are not expected here and
            // only assert.
            switch (m_status)
            {
            case Recording:
            case Replaying:
                playerPause();
                m_mainView.setPlayCtrlPlaying(false);
                break;
                
            case RecordPaused:
            case ReplayPaused:
                playerResume();
                m_mainView.setPlayCtrlPlaying(true);
                break;
                
            default:
                EvLog.assertMsg(IntonationPage.this.getClass().getSimpleName(),
                        "should not go here, current: " + m_status.toString());
                break;
            }
        }
    };

    private View.OnClickListener _listenerOnPlayCtrlStopClick = new View.OnClickListener() {
        
        @Override
        public void onClick(View v)
        {
            // Stopping from the button always ends on the result screen.
            playerStop(true);
        }
    };
    
    private View.OnClickListener _listenerOnPlayCtrlVolumeClick = new View.OnClickListener() {
        
        @Override
        public void onClick(View v)
        {
            if (m_player != null)
            {
                // Volume is shown to the control as a fraction of the player's maximum.
                m_mainView.setCurrentVolume(
                        m_player.getVolume() / (float)m_player.getMaxVolume());
                m_mainView.showVolumeCtrl();
            }
        }
    };

    private IntonationPageVolumeCtrlView.OnVolumeChangedListener _listenerOnVolumeChanged = new IntonationPageVolumeCtrlView.OnVolumeChangedListener() {
        
        @Override
        public void onVolumeChanged(float newVolume)
        {
            if (m_player != null)
            {
                // The control's fraction is turned back into a whole player volume, e.g. 0.5 of 15
                // gives 7.
                m_player.setVolume((int)(m_player.getMaxVolume() * newVolume));
            }
        }
    };
    
    private View.OnClickListener _listenerOnResultBtnRestartClick = new View.OnClickListener() {
        
        @Override
        public void onClick(View v)
        {
            // umeng log
            umengLogOnResult(StatisticLog.OPT_TYPE_RESING);
            
            // Restart always records, even on a replay page; the shared parameter is changed so
            // prepare resolves media as a record session.
            showMainView();
            
            m_type = IntonationPageType.Record;
            mPageParam.type = IntonationPageType.Record;
            // The new take is not saved yet.
            isSaved = false;
            mRecordResId = -1;
            prepare(mPageParam);
        }
    };
    
    /**
     * Resource id of the saved take, -1 until saveRecord stores one; share uses it.
     */
    private int mRecordResId = -1;
    /**
     * Set when results are shown and cleared after a share-triggered save, so one result is saved
     * only once through share.
     */
    private boolean bSaveEnable = false;
    private boolean isSaved = false;
    /**
     * Sharing needs a stored take, so an unsaved result is saved first and the save button
     * disabled before the share page opens.
     */
    private View.OnClickListener _listenerOnResultBtnShareClick = new View.OnClickListener() {
        
        @Override
        public void onClick(View v)
        {
            // umeng log
            umengLogOnResult(StatisticLog.OPT_TYPE_SHARE);
            
            if (bSaveEnable && !isSaved)
            {
                saveRecord();
                
                bSaveEnable = false;
                isSaved = true;
                m_resultView.setSaveButtonEnabled(false);
            }
            share();
        }
    };
    
    private View.OnClickListener _listenerOnResultBtnSaveClick = new View.OnClickListener() {
        
        @Override
        public void onClick(View v)
        {
            // 在后台线程保存录音
            AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
                
                // A blocking progress hint is shown while saving and hidden in onPostExecute.
                private EvProcessingHintView mProcessingHintView;
                
                @Override
                protected void onPreExecute() {
                    mProcessingHintView = new EvProcessingHintView(getContext());
                    mProcessingHintView.setText("保存...");
                    mProcessingHintView.setEnableUserInteraction(false);
                    mProcessingHintView.show();
                }

                @Override
                protected Object doInBackground(Object... arg0) {
                    
                    // umeng log
                    umengLogOnResult(StatisticLog.OPT_TYPE_SAVE);
                    
                    saveRecord();
                    // The finish listener runs on the worker thread right after the save.
                    if (_listenerOnFinishKGe != null)
                    {
                        _listenerOnFinishKGe.onFinish();
                    }
                    
                    return null;
                }

                @Override
                protected void onPostExecute(Object result) {
                    if(mProcessingHintView != null)
                    {
                        mProcessingHintView.hide();
                        mProcessingHintView = null;
                    }
                    
                    // The page closes once saving is done.
                    finish();
                    
                }
                
            };
            
            task.execute();
        }
    };
    
    /**
     * Drives the views from player ticks and ends the take when playback completes.
     */
    private IntonationPlayer.OnPlayerListener _listenerOnPlayerEvent = new IntonationPlayer.OnPlayerListener() {
        
        @Override
        public void onUpdatePos(int newPos, EvCurScore curScore)
        {
            // The data source moves first so getNextDataTime below already reflects the new
            // position.
            m_intonationDataSource.updateToTime(newPos);
            m_mainView.intonationView().updateToVirtualStep(newPos);
            m_mainView.karaokeLyricView().updateToVirtualStep(newPos);
            m_mainView.setSongTimeCur(newPos);
            
            // 下一段数据前的倒计时
            long lDiffTime = m_intonationDataSource.getNextDataTime() - newPos;
            // A countdown is only checked while there is time left before the next data.
            if (lDiffTime > 0)
            {
                m_mainView.checkShowCountDown(lDiffTime);
            }
            
            // 更新音准指针等级
            if (curScore != null)
            {
                int nLevelCount = m_mainView.intonationView().getSeparatorLineNum();
                
                // Percent maps onto the view's separator levels, e.g. 0.62 of 5 gives level 3, and
                // 1.0 gives 5, clamped to 4.
                int nPointerLevel = (int)(curScore.percent * nLevelCount);
                if (nPointerLevel >= nLevelCount)
                {
                    nPointerLevel = nLevelCount - 1;
                }
                // A negative percent leaves the pointer where it is.
                if (nPointerLevel >= 0)
                {
                    IntonationViewBase.PointerLevelMatchType type;
                    // A match forces the pointer to show a match; otherwise it goes by the level
                    // value.
                    if (curScore.bMatch)
                    {
                        type = IntonationViewBase.PointerLevelMatchType.ForceMatch;
                    }
                    else
                    {
                        type = IntonationViewBase.PointerLevelMatchType.ByValue;
                    }
                    m_mainView.intonationView().setPointerLevel(
                            nPointerLevel, 
                            type);
                }
            }
        }
        
        @Override
        public void onUpdateGrade(EvCurScore score)
        {
        }
        
        @Override
        public void onStoped(EvReport report)
        {
        }
        
        @Override
        public void onCompleted(EvReport report)
        {
            // Playback reaching its end is handled like the stop button.
            playerStop(true);
        }
    };
    
    /**
     * Stores the take as a new resource with a detail row, and does nothing when no paths are
     * known.
     */
    private void saveRecord()
    {
        if (mResPath != null) {
            String[] filePaths = {mResPath.RecordFilePath, mResPath.EurFilePath};
            // Types are paired with filePaths by index.
            int[] fileTypes = { 3, 4 };
            
            String name = m_sSongName;
            long recordResid = ResManager.getInstance().addResData(filePaths, fileTypes, m_sSongId, name);
            
            // Kept even when negative, so share then sees no saved resource.
            mRecordResId = (int)recordResid;

            // 插入记录
            if(recordResid >= 0){
                
                DataItem resDetai = new DataItem();
                resDetai.setResID((int)recordResid);
                // Length is stored in whole seconds, e.g. 95432 ms becomes 95.
                resDetai.setTimeLength(m_recordTime/1000);
                resDetai.setScore(m_finalScore);
                String time = DateFormat.format("yyyy.MM.dd kk:mm:ss", System.currentTimeMillis()).toString();
                resDetai.setResTime(time);
                // The result view's comment is stored as the remark, so this must run after
                // showResultView.
                resDetai.setRemark(m_resultView.getFeedBack());
                ResManager.getInstance().InsertResDetail(resDetai);
                
                // 保存录音文件
                IntonationResManager.instance().saveFiles(m_resId);
            }
        }
    }
    
    /**
     * Opens the share page only after EvShare reports a successful bind.
     */
    private void share()
    {
        ShareEditPage.SharePageParam param = 
            new ShareEditPage.SharePageParam(getTabIndex());
        param.recordId = ResManager.getInstance().getRecordExtendIdWithResId(mRecordResId);
        param.resId = mRecordResId;
        param.shareParam = new ShareEditPage.ShareParam();
        
        param.shareParam.score = String.valueOf(m_finalScore);
        param.shareParam.songId = m_sSongId;
        param.shareParam.songName = m_sSongName;
        
        // A final local so the anonymous listener can capture it.
        final ShareEditPage.SharePageParam sharePageParam = param; 
        EvShare.bind(this, new EvShare.BindResultListener() {

            @Override
            public void bindResult(boolean bind)
            {
                if (bind) {
                    getOwnerController().requestCreate(ShareEditPage.class, sharePageParam);
                }
            }
        });
    }

    /**
     * Handles server responses while the page is registered in onResume.
     */
    private IDataListener m_dataListener = new IDataListener() {
        
        @Override
        public void onDataEvent(int nErrorCode, ResultPacket recvInfo)
        {
            // A disclaimer is shown only on success and when the text is non-empty.
            if (recvInfo.mMsgID.equals("D536"))
            {
                if (nErrorCode == 0)
                {
                    String info = recvInfo.mXmlInfo.getRecordsAttribute("disclaimer");
                    if (info != null && info.length() > 0)
                    {
                        EvToast.show(getContext(),info);
                    }
                }
            }
            else if("D322".equals(recvInfo.mMsgID))
            {
                if (nErrorCode == 0)
                {
                    
                }
            }
        }
    };
    
    /**
     * Five tiers of feedback from worst to best, indexed by getComment's level; the rows hold 4,
     * 3, 2, 2 and 3 entries.
     */
    private static String[][] comments = {
        { "肿么啦！", "晕倒…", "神马呀！", "囧…" },
        { "加油哟！", "马马虎虎", "COME ON!" },
        { "不错哦！", "给力哟！" },
        { "酷毙了！", "好棒！" },
        { "牛人啊！", "激情帝！", "好崇拜！" }, };
    
    /**
     * Maps a score to a tier, then picks one entry in it by the current time, e.g. 72.9 becomes
     * 72, tier 2, and an even millisecond count picks the first entry.
     */
    private static String getComment(float score)
    {
        int level = 0;
        String strRet = "";
        
        // Scores are truncated, so 19.9 still falls in the lowest tier.
        int originalScore = (int) score;

        if (originalScore < 20)
        {
            level = 0;
        }
        else if (originalScore < 60)
        {
            level = 1;
        }
        else if (originalScore < 80)
        {
            level = 2;
        }
        else if (originalScore < 90)
        {
            level = 3;
        }
        else
        {
            level = 4;
        }
        
        long time = System.currentTimeMillis();
        // The remainder always lies within the chosen row's length, so the index stays in range.
        int mod = (int) (time % comments[level].length);
        strRet = comments[level][mod];

        return strRet;
    }
    
    /**
     * Sent by playerStart for each record take; the response needs no handling.
     */
    private void recordSongSelected()
    {
        RequestParam param = new RequestParam();
        param.mMsgID = "D322";
        param.mRequestMap.put("songid", m_sSongId);
        
        DataProxy.getInstance().requestData(param);
    }
}
