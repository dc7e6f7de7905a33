/*
 * Runs a page where the user edits a short text and posts it, with a score picture, to one of four
 * microblog services through EvShare. onCreate reads the page param, builds the views and selects
 * the first bound account; onResume registers m_dataListener and asks DataProxy for share text
 * (D532 when a record id is known, otherwise D538), and the reply fills the edit box. The share
 * button either sends a D540 request and closes the page, or runs a chain: upload the local record
 * when there is no record id, request D532 for the picture URL, download the picture, then post in
 * an AsyncTask. m_loadType, m_failType and m_percent are shared by the click handlers, the load
 * listener and the background tasks, and FAIL_SHARE_CANCEL makes every later stage stop. doFinish
 * closes the page, and its m_bFailed guard lets it act only once.
 */
package com.cynonex.CommonUI.page;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynonex.CommonUI.view.EvPage;
import com.cynonex.EvFramework.EvUIKit.EvUIKit;
import com.cynonex.EvFramework.EvUIKit.view.EvButton;
import com.cynonex.EvFramework.EvUIKit.view.EvFloatingView;
import com.cynonex.EvFramework.EvUIKit.view.widget.EvProcessingHintView;
import com.cynonex.EvFramework.EvUIKit.view.widget.EvProgressView;
import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.EvFramework.util.EvPageBase;
import com.cynonex.EvFramework.util.EvSkinManager;
import com.cynonex.EvFramework.util.EvToast;
import com.cynonex.common.DB.ResManager;
import com.cynonex.common.EvShare.EvShare;
import com.cynonex.common.EvShare.EvShare.ShareType;
import com.cynonex.common.EvShare.LoginListener;
import com.cynonex.common.EvShare.TencentWeiBo;
import com.cynonex.common.Interfaces.IDataListener;
import com.cynonex.common.Load.DownloadManager;
import com.cynonex.common.Load.LoadEventHandler.IOnLoadListener;
import com.cynonex.common.Load.LoadEventHandler.LoadParam;
import com.cynonex.common.Load.LoadUnit;
import com.cynonex.common.Load.UploadManager;
import com.cynonex.common.R;
import com.cynonex.common.data.DataProxy;
import com.cynonex.common.data.RequestParam;
import com.cynonex.common.net.ResultPacket;
import com.cynonex.common.utils.EvAppState;
import com.cynonex.common.utils.EvFilePath;
import com.cynonex.common.xml.DCMsgConst;

import java.io.IOException;
import java.net.MalformedURLException;

public class ShareEditPage extends EvPage
{
    private static String           TAG                     = ShareEditPage.class.getSimpleName();

    /**
     * Sent in place of the edited text when the edit box is empty; unlike typed text, no record
     * URL is appended to it.
     */
    private final static String     DEFAULT_SHARE_TEXT      = "欢迎使用Demo软件，@Demo网，http://www.demo-app.example";
    /**
     * Values of m_loadType that tell the cancel button and the load listener which stage is
     * running; 0 means idle or cancelled.
     */
    private static final int        LOAD_TYPE_UPLOAD_RECORD = 1;
    private static final int        LOAD_TYPE_DOWNLOAD_PIC  = 2;

    private Context                 m_context               = null;
    private LinearLayout            m_layout                = null;
    private EditText                m_editText              = null;
    private TextView                m_countView             = null;
    private ImageView               m_sinaIconView          = null;
    private ImageView               m_qqIconView            = null;
    private ImageView               m_rrIconView            = null;
    private ImageView               m_dbIconView            = null;
    private UploadingHintView       m_uploadAndShareView    = null;
    private EvProcessingHintView    m_ProcessingHintView    = null;

    /**
     * Grant type codes sent with the D540 request; getGrantType maps each ShareType to one of
     * these.
     */
    private static final String     WEIBO_TYPE_SINA         = "0";
    private static final String     WEIBO_TYPE_TENCENT      = "1";
    private static final String     WEIBO_TYPE_RENREN       = "2";
    private static final String     WEIBO_TYPE_DOUBAN       = "3";

    /**
     * Local record resource id; a positive value with no record id means the record must be
     * uploaded before it can be shared.
     */
    private int                     m_resId                 = -1;
    /**
     * Server record id, taken from the page param or, after an upload completes, looked up through
     * ResManager by m_resId.
     */
    private String                  m_recordId              = null;
    private EvShare.ShareType       m_shareType             = ShareType.TYPE_NONE;
    private String                  m_shareText             = "";
    /**
     * Values read from D532 or D538 replies; each stays empty until its reply arrives.
     */
    private String                  m_TextRequested         = "";
    private String                  m_ScorePicUrlRequested  = "";
    private String                  m_RecordUrlRequested    = "";
    /**
     * Local file path returned by the picture download and passed as the image to every EvShare
     * post.
     */
    private String                  m_picPath               = null;

    private int                     m_loadType              = 0;
    /**
     * Progress out of 100, shared by the load listener and the download task; each stage adds to
     * the value the previous stage left.
     */
    private int                     m_percent               = 0;
    /**
     * Accounts that EvShare reports as bound; it may be null, and entries may be null.
     */
    private EvShare.ShareType[]     m_bindedShareTypeArray  = null;
    /**
     * True when this share began with an upload, so progress in the download stage starts from 50
     * rather than 0.
     */
    private boolean                 m_bNeedToUploadRecord   = false;

    /**
     * Set by the first doFinish call; every later call does nothing, so the page is finished at
     * most once.
     */
    private boolean                 m_bFailed               = false;
    /**
     * Reason for the last failure or cancel; FAIL_SHARE_CANCEL also makes the load listener and
     * the D532 handler ignore later events, and the share button resets it to 0 for a new attempt.
     */
    private int                     m_failType              = 0;
    private static final int        FAIL_UPLOAD_ERROR       = 3;
    private static final int        FAIL_GET_SHARETEXT_ERROR= 4;
    private static final int        FAIL_SHARE_PARAM_ERROR  = 5;
    private static final int        FAIL_SHARE_CANCEL       = 6;
    /**
     * True from onCreate until doFinish or onDestroy clears it; it guards finish() and keeps
     * onDestroy from repeating its cleanup.
     */
    private boolean                 isLive;
    private SharePageParam          m_pageParam             = null;
    /**
     * 140 is only shown as the first counter value; typed text is limited to 100, or 90 for
     * Douban, which leaves room for the record URL that getShareText appends.
     */
    private static final int        LEN_MAX_WITH_URL        = 140;
    private static final int        LEN_MAX_WITHOUT_URL     = 100;

    /**
     * Set by requestShareContent; it chooses between D532 and D538 and decides whether a D532
     * reply fills the text or continues the share.
     */
    private boolean                 m_recordUploaded        = false;
    /**
     * Records whether m_dataListener is registered, so onPause and onDestroy remove it only once.
     */
    private boolean                 m_DataListenerEnable    = false;
    /**
     * False between onPause and onResume; showHintView checks it so the loading hint never appears
     * on a paused page.
     */
    private boolean                 m_isPageEnable          = true;
    /**
     * Cleared by a D532 reply or a successful D538 reply, so later resumes don't request the text
     * again.
     */
    private boolean                 m_bNeedToGetShareText   = true;
    /**
     * 评分分享参数
     */
    public static class ShareParam
    {
        /**
         * 歌曲id
         */
        public String songId     = null;
        /**
         * 歌曲名
         */
        public String songName   = null;
        /**
         * 歌手名
         */
        public String singerName = null;
        /**
         * 分享码
         */
        public String shareCode  = null;
        /**
         * 分数
         */
        public String score      = null;
    }

    /**
     * 分享页面参数
     */
    public static class SharePageParam extends EvPage.EvPageParam
    {
        /**
         * 资源id
         */
        public int    resId             = -1;
        /**
         * 录音id
         */
        public String recordId          = null;
        /**
         * 分享类型
         */
        public ShareType shareType      = ShareType.TYPE_NONE;
        /**
         * 分享的文字
         */
        public String shareText         = null;
        /**
         * 分享的图片Path
         */
        public String picPath           = null;
        /**
         * 是否是分享评分
         */
        public boolean  isShareSungRecord = false;
        /**
         * 分享参数
         */
        public ShareParam shareParam;
        /**
         * 应用类型
         */
        public String appType           = String.valueOf(0);
        /**
         * SharePageParam构造函数
         * @param tabIndex TAB索引
         */
        public SharePageParam(int tabIndex)
        {
            // tabIndex is handed on unchanged to the base page param.
            super(tabIndex);
            shareParam = null;
        }
    }

    @Override
    protected String getTitleText()
    {
        return "分享";
    }

    @Override
    protected void onCreate(EvPageBase.EvPageParamBase param)
    {
        super.onCreate(param);
        // Marks the page alive before any other step, so doFinish and onDestroy know finish() and
        // cleanup are still pending.
        isLive = true;
        m_ProcessingHintView = new EvProcessingHintView(getContext());
        m_context = getContext();
        // With any other param type the defaults stay in place: no record, no resource, TYPE_NONE
        // and a null m_pageParam, so the share button fails with a parameter error and D538 is
        // never sent.
        if (param instanceof SharePageParam)
        {
            m_resId  = ((SharePageParam) param).resId;
            m_recordId  = ((SharePageParam) param).recordId;
            m_shareType = ((SharePageParam) param).shareType;
            m_pageParam = ((SharePageParam) param);
        }

        m_layout = (LinearLayout) EvSkinManager.inflate(R.layout.evshare_edit_page);
        setContentView(m_layout);

        m_editText = (EditText) m_layout.findViewById(R.id.content);
        m_countView = (TextView) m_layout.findViewById(R.id.count);

        m_sinaIconView = (ImageView) m_layout.findViewById(R.id.sina);
        m_qqIconView = (ImageView) m_layout.findViewById(R.id.qq);
        m_rrIconView = (ImageView) m_layout.findViewById(R.id.renren);
        m_dbIconView = (ImageView) m_layout.findViewById(R.id.douban);

        m_sinaIconView.setOnClickListener(m_onClickIconListener);
        m_qqIconView.setOnClickListener(m_onClickIconListener);
        m_rrIconView.setOnClickListener(m_onClickIconListener);
        m_dbIconView.setOnClickListener(m_onClickIconListener);

        // The first text change replaces this with the remaining count measured against the 100 or
        // 90 limit.
        m_countView.setText((LEN_MAX_WITH_URL)+"");
        m_countView.setTextColor(Color.BLACK);

        // The length limit is first set here from the share type passed in the page param.
        // setShareType sets it again whenever the share type changes.
        m_editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(getFilterNumWithoutUrl())});
        // The share button is enabled only while the box holds text, and the counter shows how
        // many characters are left.
        m_editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if (s.length() > 0)
                {
                    m_topView.getRightButton().setEnabled(true);
                }
                else
                {
                    m_topView.getRightButton().setEnabled(false);
                }

                // Example: with the limit at 100 and 37 characters typed, the counter reads
                // 还可输入63.
                m_countView.setText("还可输入" + (getFilterNumWithoutUrl() - s.length()));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        // One overlay serves upload, download and posting; its cancel button stops whichever load
        // m_loadType names.
        m_uploadAndShareView = new UploadingHintView(m_context);
        m_uploadAndShareView.setOnCancelClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                if (m_loadType == LOAD_TYPE_UPLOAD_RECORD)
                {
                    // The id saved when the upload started identifies which upload to stop; it is
                    // -1 if UploadManager returned no unit.
                    UploadManager.getInstance().cancelUploadRecord(m_uploadResId);
                    m_uploadResId = -1;
                    // cancelShare sets m_failType to FAIL_SHARE_CANCEL, which makes later upload
                    // callbacks only log.
                    cancelShare();
                }
                else if (m_loadType == LOAD_TYPE_DOWNLOAD_PIC)
                {
                    EvLog.w(TAG, "cancel down load");
                    // cancelShare runs before the task is cancelled, so the cancel flag is already
                    // set if the task still reports back.
                    cancelShare();
                    if(mAsyncTask != null){
                        mAsyncTask.cancel(true);
                    }
                }
            }
        });

        m_uploadAndShareView.setProgress(0.0f);

        m_topView.getRightButton().setText("分享");

        m_topView.getRightButton().setOnClickListener(m_onShareListener);

        // Reads the bound accounts to pick the first share type and light its icon; with none
        // bound, the type given by the param stays.
        getBindedWeiboType();
    }

    @Override
    protected void onResume(EvPageBase.ResumeReason reason)
    {
        // Set before super.onResume so a hint requested during resume can be shown.
        m_isPageEnable = true;
        super.onResume(reason);
        m_editText.clearFocus();

        // Registered on every resume and removed in onPause, so data replies reach the page only
        // while it is in front.
        DataProxy.getInstance().addDataEventListener(m_dataListener);
        m_DataListenerEnable = true;
        // A D532 or D538 reply clears this flag, so the share text is asked for only once.
        if (m_bNeedToGetShareText)
        {
            requestShareContent();
        }
    }

    @Override
    protected void onPause(EvPageBase.PauseReason reason)
    {
        super.onPause(reason);
        // 关闭键盘
        InputMethodManager imm = (InputMethodManager) m_context.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (m_editText != null)
        {
            // The keyboard is closed and the hint hidden so neither stays on screen over another
            // page.
            imm.hideSoftInputFromWindow(m_editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            m_editText.clearFocus();
        }
        hideHintView();

        m_isPageEnable = false;

        // Removed only if registered, which keeps a remove from following an earlier remove.
        if (m_DataListenerEnable)
        {
            DataProxy.getInstance().removeDataEventListener(m_dataListener);
            m_DataListenerEnable = false;
        }
    }

    @Override
    protected void onDestroy()
    {
        // doFinish clears isLive after calling finish(), so a page closed by a share returns here
        // and skips the cleanup below.
        if (!isLive)
        {
            // 已经释放
            EvLog.v(TAG, "onDestroy, isLive = " + isLive);
            return;
        }
        
        EvLog.v(TAG, "onDestroy, isLive = "+ isLive);
        isLive = false;
        // 关闭键盘
        InputMethodManager imm = (InputMethodManager) m_context.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (m_editText != null)
        {
            imm.hideSoftInputFromWindow(m_editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            m_editText.clearFocus();
        }

        if (m_uploadAndShareView != null)
        {
            // The overlay is hidden before super.onDestroy so it does not outlive the page.
            hideUploadAndShareView();
        }

        super.onDestroy();

        hideHintView();
        if (m_DataListenerEnable)
        {
            DataProxy.getInstance().removeDataEventListener(m_dataListener);
            m_DataListenerEnable = false;
        }
    }

    // 根据分享类型获取可输入长度
    private int getFilterNumWithoutUrl()
    {
        // 豆瓣限制长度为90
        if(m_shareType == ShareType.TYPE_DOUBAN)
            return LEN_MAX_WITHOUT_URL-10;
        return LEN_MAX_WITHOUT_URL;
    }
    // 控制m_ProcessingHintView的显示
    private void showHintView()
    {
        // Shown only while the page is active and the hint is not already visible, so repeated
        // requests do not show it twice.
        if(m_isPageEnable && m_ProcessingHintView != null &&
            !m_ProcessingHintView.isShow()){
            m_ProcessingHintView.show();
            EvLog.v(TAG, "SHOW HINT VIEW");
        }
    }

    private void hideHintView()
    {
        // Safe to call repeatedly; it hides the hint only when it is visible.
        if(m_ProcessingHintView != null &&
            m_ProcessingHintView.isShow()){
            m_ProcessingHintView.hide();
            EvLog.v(TAG, "HIDE HINT VIEW");
        }
    }

    /**
     * The filter is reapplied because the limit depends on the type. An input filter only limits
     * new input, so text already longer than the limit is cut: for example, 95 characters become
     * the first 90 when the type switches to Douban. The type's ordinal is then saved through
     * EvAppState.
     */
    private void setShareType(ShareType type)
    {
        this.m_shareType = type;
        m_editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(getFilterNumWithoutUrl())});
        if (m_editText.length() > getFilterNumWithoutUrl())
        {
            m_editText.setText(m_editText.getText().subSequence(0, getFilterNumWithoutUrl()));
        }
        EvAppState.setGrantTypeList(m_context, String.valueOf(m_shareType.ordinal()));
    }
    private void getBindedWeiboType()
    {
        // Null or an empty array leaves the icons as inflated and the share type unchanged.
        m_bindedShareTypeArray = EvShare.getShareTypes(m_context);
        if (m_bindedShareTypeArray != null && m_bindedShareTypeArray.length > 0)
        {
            checkWeiboIcon();
        }
    }

    // 根据绑定的微博账号显示ICON
    private void checkWeiboIcon()
    {
        // Every bound type in the array has its icon lit; null entries match no branch.
        int iLength = m_bindedShareTypeArray.length;
        // The first bound account becomes the current share type; empty slots are skipped.
        if (m_bindedShareTypeArray[0] != null)
        {
            setShareType(m_bindedShareTypeArray[0]);
        }
        for (int i = 0; i < iLength; ++i)
        {
            ShareType type = m_bindedShareTypeArray[i];
            if (type == ShareType.TYPE_SINA)
            {
                m_sinaIconView.setImageResource(R.drawable.sina_share);
            }
            else if (type == ShareType.TYPE_TENCENT)
            {
                m_qqIconView.setImageResource(R.drawable.qq_share);
            }
            else if (type == ShareType.TYPE_RENREN)
            {
                m_rrIconView.setImageResource(R.drawable.rr_share);
            }
            else if (type == ShareType.TYPE_DOUBAN)
            {
                m_dbIconView.setImageResource(R.drawable.douban_share);
            }
        }
    }

    private void resetWeiboIcon()
    {
        // Sets each icon to its _hui drawable so that switchWeiboShareType can then light only the
        // newly chosen one.
        m_sinaIconView.setImageResource(R.drawable.sina_share_hui);
        m_qqIconView.setImageResource(R.drawable.qq_share_hui);
        m_rrIconView.setImageResource(R.drawable.rr_share_hui);
        m_dbIconView.setImageResource(R.drawable.douban_share_hui);
    }

    /**
     * Only the login callback calls this, after a successful login. Switching to the current type
     * returns at once; otherwise the old type's login is cleared, so only one account stays
     * authorised.
     */
    private void switchWeiboShareType(ShareType newType)
    {
        EvLog.w(TAG, m_shareType.name() + "==>" + newType.name());
        if (m_shareType == newType)
        {
            return;
        }
        resetWeiboIcon();
        // 解除原有授权
        EvShare.clearLogin(m_shareType);
        if (newType == ShareType.TYPE_SINA)
        {
            m_sinaIconView.setImageResource(R.drawable.sina_share);
        }
        else if (newType == ShareType.TYPE_TENCENT)
        {
            m_qqIconView.setImageResource(R.drawable.qq_share);
        }
        else if (newType == ShareType.TYPE_RENREN)
        {
            m_rrIconView.setImageResource(R.drawable.rr_share);
        }
        else if (newType == ShareType.TYPE_DOUBAN)
        {
            m_dbIconView.setImageResource(R.drawable.douban_share);
        }

        setShareType(newType);
    }

    private String getGrantType()
    {
        // TYPE_NONE maps to null, which makes the D540 share fail with FAIL_SHARE_PARAM_ERROR.
        return m_shareType == ShareType.TYPE_SINA ? WEIBO_TYPE_SINA
                : m_shareType == ShareType.TYPE_TENCENT ? WEIBO_TYPE_TENCENT : m_shareType == ShareType.TYPE_RENREN ? WEIBO_TYPE_RENREN
                        : m_shareType == ShareType.TYPE_DOUBAN ? WEIBO_TYPE_DOUBAN : null;
    }

    private String getGrantToken()
    {
        // Null for TYPE_NONE; for other types the token comes from EvShare and may also be null if
        // that account is not logged in.
        return m_shareType == ShareType.TYPE_NONE ? null : EvShare.getShareAccessToken(m_shareType);
    }

    private String getGrantSecret()
    {
        // Only the Tencent grant carries a secret; other types send null in the grantserect field.
        return m_shareType == ShareType.TYPE_TENCENT ? TencentWeiBo.getInstance().getApiSecret() : null;
    }

    private String getRemarkOfLocalRecord(int resId)
    {
        // The remark goes into the upload's LoadParam.extObj.
        return ResManager.getInstance().getRecordRemark(resId);
    }

    /**
     * Reads the box at call time; share calls this inside doInBackground.
     */
    private String getShareText()
    {
        // Example: "hi" with record URL u becomes "hi u"; an empty box becomes DEFAULT_SHARE_TEXT,
        // and no URL is added.
        m_shareText = m_editText.getText().toString();

        if (m_shareText == null || m_shareText.length() <= 0)
        {
            m_shareText = DEFAULT_SHARE_TEXT;
        }
        else
        {
            m_shareText = m_shareText + " " + m_RecordUrlRequested;
        }
        return m_shareText;
    }

    private void share(){

    // The network calls run off the UI thread. onPostExecute fills the bar and closes the page,
    // or reports a failure when the Sina post failed.
    new AsyncTask<Object, Object, Object>() {
        // Only the Sina branch can clear this, when the post returns false or throws; the other
        // services always count as success here.
        boolean flag = true;
        
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Runs on the UI thread before the post, so the overlay is visible while the network
            // call runs.
            m_uploadAndShareView.show();
        };
        
        @Override
        protected Object doInBackground(Object... params)
        {
                // TYPE_NONE matches no branch, so nothing is posted and the page still closes as
                // if the post succeeded.
                if (m_shareType == ShareType.TYPE_TENCENT)
                {
                    EvShare.share2TencentWeibo(getShareText(), m_picPath);
                }
                else if (m_shareType == ShareType.TYPE_SINA)
                {
                    try
                    {
                     flag = EvShare.share2SinaWeibo(getShareText(), m_picPath);
                    }
                    catch (MalformedURLException e)
                    {
                     e.printStackTrace();
                     flag = false;
                    }
                    catch (IOException e)
                    {
                     e.printStackTrace();
                     flag = false;
                    }                    
                }
                else if (m_shareType == ShareType.TYPE_RENREN)
                {
                    EvShare.share2Renren(getShareText(), m_picPath);
                }
                else if (m_shareType == ShareType.TYPE_DOUBAN)
                {
                    EvShare.share2Douban(getShareText(), m_picPath);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result)
            {
              super.onPostExecute(result);
                // A failed post shows a toast and closes the page through doOnFail, without
                // filling the bar.
                if (!flag)
                {
                    doOnFail();
                    return;
                }
                // The bar reaches 100% just before the page closes.
                m_uploadAndShareView.setProgress(1.0f);
                doFinish();
            }
            
            @Override
            protected void onCancelled()
            {
              super.onCancelled();
            }
        }.execute();
    }

    private String getFailReason()
    {
        // FAIL_SHARE_CANCEL and 0 give an empty suffix, so the toast reads only 分享失败.
        if (m_failType == FAIL_GET_SHARETEXT_ERROR)
        {
            return ":通信失败";
        }
        else if (m_failType == FAIL_UPLOAD_ERROR)
        {
            return ":上传失败";
        }
        else if(m_failType == FAIL_SHARE_PARAM_ERROR){
            return ":参数错误";
        }
        else
        {
            return "";
        }
    }

    private void doOnFail()
    {
        // Every failure path ends by closing the page, so the user cannot retry on the same page.
        EvToast.show(m_context, "分享失败" + getFailReason(), Toast.LENGTH_SHORT);
        doFinish();
    }

    /**
     * Synchronized, and guarded by m_bFailed: whichever caller comes first closes the keyboard and
     * overlay and finishes the page; later calls return without effect.
     */
    private synchronized void doFinish()
    {
        if (!m_bFailed)
        {
            m_bFailed = true;
            // 关闭键盘
            InputMethodManager imm = (InputMethodManager) m_context.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (m_editText != null)
            {
                imm.hideSoftInputFromWindow(m_editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                m_editText.clearFocus();
            }

            hideUploadAndShareView();
            // If onDestroy has already run, only the keyboard and overlay steps take effect, and
            // finish() is skipped.
            if(!isLive){
                //已经释放
                EvLog.v(TAG, "finish, isLive = " + isLive);
            }else{
                finish();
                isLive = false;
            }
        }
    }

    /**
     * Id of the running upload unit, kept so the cancel button can stop it; -1 when none is
     * running.
     */
    private int m_uploadResId = -1;
    /**
     * EvShare.toLogin reports here. Only a successful login switches the share type, so a failed
     * login keeps the current account.
     */
    private LoginListener m_loginListener = new LoginListener()
    {
        @Override
        public void onLogin(String shareInfo, ShareType type, boolean bOK)
        {
            if (bOK)
            {
                switchWeiboShareType(type);
            }
        }
    };

    IDataListener m_dataListener = new IDataListener()
    {
        @Override
        public void onDataEvent(int errorNumber, ResultPacket recvInfo)
        {
            // D532 is sent in two cases: when the page opens with a known record, or after an
            // upload. m_recordUploaded tells which case this reply answers.
            if (recvInfo.mMsgID == "D532")
            {
                hideHintView();
                // Cleared even on error, so a failed request is not sent again on the next resume.
                m_bNeedToGetShareText = false;
                if (errorNumber != 0)
                {
                    EvToast.show(m_context, recvInfo.mErrorMsg, Toast.LENGTH_SHORT);
                    m_failType = FAIL_GET_SHARETEXT_ERROR;
                    // A failed reply closes the page through doOnFail.
                    doOnFail();
                    return;
                }
                // The record URL is appended to typed text by getShareText, and the picture URL is
                // what downloadPic fetches.
                m_RecordUrlRequested    = recvInfo.mXmlInfo.getBodyAttribute("kmreplayurl");
                m_ScorePicUrlRequested  = recvInfo.mXmlInfo.getBodyAttribute("scorepicurl");
                // If the record was already on the server when the page opened, the reply only
                // fills the text. If it was just uploaded, the reply goes straight on to the
                // picture download and the share, unless the user has cancelled meanwhile.
                if (m_recordUploaded)
                {
                    m_TextRequested = recvInfo.mXmlInfo.getBodyAttribute("desc");
                    m_editText.setText(m_TextRequested);
                    // The cursor goes to the start so the beginning of a long text stays visible.
                    m_editText.setSelection(0);
                }
                else if (m_failType != FAIL_SHARE_CANCEL)
                {
                    downloadPic(m_ScorePicUrlRequested);
                }
            }
            else if (recvInfo.mMsgID == "D538")
            {
                hideHintView();
                // Only a successful D538 reply clears m_bNeedToGetShareText; on failure the page
                // closes anyway.
                if (errorNumber == 0)
                {
                    m_bNeedToGetShareText = false;
                    m_TextRequested = recvInfo.mXmlInfo.getBodyAttribute("desc");
                    m_editText.setText(m_TextRequested);
                    m_editText.setSelection(0);
                }
                else
                {
                    EvToast.show(m_context, recvInfo.mErrorMsg, Toast.LENGTH_SHORT);
                    m_failType = FAIL_GET_SHARETEXT_ERROR;
                    doOnFail();
                }
            }
        }
    };

    /**
     * UploadManager reports the record upload here. Events with a null param are ignored, and once
     * m_failType holds cancel or upload error, events only log.
     */
    private IOnLoadListener m_onLoadListener = new IOnLoadListener()
    {
        @Override
        public void onUpdate(Object service, LoadParam param, int percent, int type)
        {
            if (param != null)
            {
                if (m_failType == FAIL_SHARE_CANCEL)
                {
                    EvLog.v(TAG, "canceled......");
                }
                else if (m_failType == FAIL_UPLOAD_ERROR)
                {
                    EvLog.v(TAG, "已经上传失败");
                }
                else
                {
                    if (m_loadType == LOAD_TYPE_UPLOAD_RECORD)
                    {
                        // The upload fills the first half of the bar: 60% uploaded shows 30%.
                        m_percent = percent / 2;
                        m_uploadAndShareView.setProgress(m_percent / 100.0f);
                    }
                    else if (m_loadType == LOAD_TYPE_DOWNLOAD_PIC)
                    {
                        // Example: after an upload, 90% of the download shows 50 + 30 = 80;
                        // without an upload it shows 30.
                        m_percent = (m_bNeedToUploadRecord ? 50 : 0) + percent / 3;
                        m_uploadAndShareView.setProgress(m_percent / 100.0f);
                    }
                }
            }
        }

        @Override
        public void onPause(Object service, LoadParam param, int arg2, int arg3)
        {
            if (param != null)
            {
                if (m_failType == FAIL_UPLOAD_ERROR)
                {
                    EvLog.v(TAG, "已经上传失败");
                }
            }
        }

        @Override
        public void onError(Object service, LoadParam param, int error)
        {
            if (param != null)
            {
                if (m_failType == FAIL_SHARE_CANCEL)
                {
                    EvLog.v(TAG, "canceled......");
                }
                else if (m_failType == FAIL_UPLOAD_ERROR)
                {
                    EvLog.v(TAG, "已经上传失败");
                }
                else
                {
                    // An upload error ends the share; an error in any other stage goes on to
                    // share().
                    if (m_loadType == LOAD_TYPE_UPLOAD_RECORD)
                    {
                        m_failType = FAIL_UPLOAD_ERROR;
                        doOnFail();
                    }
                    else
                    {
                        share();
                    }
                }
            }
        }

        @Override
        public void onConnect(Object service, LoadParam param, int type)
        {
            if (param != null)
            {
                if (m_failType == FAIL_UPLOAD_ERROR)
                {
                    EvLog.v(TAG, "已经上传失败");
                }
            }
        }

        @Override
        public void onComplete(Object service, LoadParam param, int arg2)
        {
            if (param != null)
            {
                if (m_failType == FAIL_SHARE_CANCEL)
                {
                    EvLog.v(TAG, "canceled......");
                }
                else if (m_failType == FAIL_UPLOAD_ERROR)
                {
                    EvLog.v(TAG, "已经上传失败");
                }
                else
                {
                    if (m_loadType == LOAD_TYPE_UPLOAD_RECORD)
                    {
                        // The upload stage ends here: the record's server id is looked up and D532
                        // is sent. Its reply, with m_recordUploaded false, starts downloadPic
                        // unless the user has cancelled.
                        m_loadType = LOAD_TYPE_DOWNLOAD_PIC;
                        m_uploadAndShareView.setHintText("正在分享...");

                        m_recordId = ResManager.getInstance().getRecordExtendIdWithResId(m_resId);

                        requestScorePic();
                    }
                    else
                    {
                        share();
                    }
                }
            }
        }

    };

    /**
     * Tapping the type already in use does nothing; any other icon starts that service's login,
     * and the switch happens in m_loginListener.
     */
    private OnClickListener m_onClickIconListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v.getId() == R.id.sina)
            {
                if (m_shareType != ShareType.TYPE_SINA)
                {
                    EvShare.toLogin(ShareType.TYPE_SINA, m_loginListener);
                }

            }
            else if (v.getId() == R.id.qq)
            {
                if (m_shareType != ShareType.TYPE_TENCENT)
                {
                    EvShare.toLogin(ShareType.TYPE_TENCENT, m_loginListener);
                }
            }
            else if (v.getId() == R.id.renren)
            {
                if (m_shareType != ShareType.TYPE_RENREN)
                {
                    EvShare.toLogin(ShareType.TYPE_RENREN, m_loginListener);
                }
            }
            else if (v.getId() == R.id.douban)
            {
                if (m_shareType != ShareType.TYPE_DOUBAN)
                {
                    EvShare.toLogin(ShareType.TYPE_DOUBAN, m_loginListener);
                }
            }
        }
    };

    private OnClickListener m_onShareListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Sung-record shares are posted by the server: D540 carries the grant type, token and
            // secret along with the typed text, and the page closes right after the request is
            // sent.
            if(m_pageParam != null && 
               m_pageParam.shareParam != null &&
               m_pageParam.isShareSungRecord){
                RequestParam reqParam = new RequestParam();
                String granType = getGrantType();
                String grantToken = getGrantToken();
                String granSecret = getGrantSecret();
                // Missing grant data (no bound type, or no token) fails before any request is
                // sent.
                if (null == granType || null == grantToken)
                {
                    m_failType = FAIL_SHARE_PARAM_ERROR;
                    doOnFail();
                    return;
                }
                reqParam.mMsgID = "D540";
                reqParam.mRequestMap.put("ostype", String.valueOf(DCMsgConst.OS_TYPE_ANDROID));
                reqParam.mRequestMap.put("apptype", m_pageParam.appType);
                reqParam.mRequestMap.put("granttype", granType);
                reqParam.mRequestMap.put("grantoken", grantToken);
                reqParam.mRequestMap.put("grantserect", granSecret);
                reqParam.mRequestMap.put("recordsharecode", m_pageParam.shareParam.shareCode);
                reqParam.mRequestMap.put("scores", m_pageParam.shareParam.score);
                reqParam.mRequestMap.put("songid", m_pageParam.shareParam.songId);
                reqParam.mRequestMap.put("songname", m_pageParam.shareParam.songName);
                reqParam.mRequestMap.put("weibodesc", m_editText.getText().toString());
                reqParam.mRequestMap.put("customerid", EvAppState.getInstance().getCustomID());
                DataProxy.getInstance().requestData(reqParam);
                doFinish();
                return;
            }
            // Otherwise the share needs a record id or a positive resource id; the progress state
            // and flags are reset so each attempt starts at 0.
            if ((m_recordId != null && m_recordId.length() > 0) || m_resId > 0)
            {
                m_uploadAndShareView.show();
                m_uploadAndShareView.setProgress(0);
                m_percent = 0;
                m_failType = 0;
                m_bNeedToUploadRecord = false;

                // A local record with no server id must be uploaded first; the rest of the chain
                // continues from m_onLoadListener.onComplete.
                if (m_recordId == null && m_resId > 0)
                {
                    m_bNeedToUploadRecord = true;

                    m_loadType = LOAD_TYPE_UPLOAD_RECORD;

                    m_uploadAndShareView.setHintText("正在上传...");

                    LoadParam param = new LoadParam();
                    param.extObj = getRemarkOfLocalRecord(m_resId);
                    LoadUnit unit = UploadManager.getInstance().upload(m_resId, param, 0, m_onLoadListener);
                    if (unit != null)
                    {
                        m_uploadResId = unit.getResID();
                    }
                }
                else if (m_recordId != null)
                {
                    m_loadType = LOAD_TYPE_DOWNLOAD_PIC;
                    m_uploadAndShareView.setHintText("正在分享...");
                    downloadPic(m_ScorePicUrlRequested);
                }
            }
            else
            {
                m_failType = FAIL_SHARE_PARAM_ERROR;
                doOnFail();
            }
        }
    };

    private void hideUploadAndShareView()
    {
        m_uploadAndShareView.hide();
    }

    /**
     * Setting m_loadType to 0 makes a second cancel tap do nothing, and FAIL_SHARE_CANCEL tells
     * the listeners and the D532 handler to stop the chain.
     */
    private void cancelShare()
    {
        EvLog.w(TAG, "cancel share");
        m_loadType = 0;
        hideUploadAndShareView();
        m_failType = FAIL_SHARE_CANCEL;
    }

    /**
     * The reply is handled in m_dataListener under D532; it carries the record URL, the picture
     * URL and the text.
     */
    private void requestScorePic()
    {
        RequestParam reqParam = new RequestParam();
        reqParam.mMsgID = "D532";

        // 录音id
        reqParam.mRequestMap.put("soundrecordid", m_recordId);

        DataProxy.getInstance().requestData(reqParam);
    }

    /**
     * Chooses the request from what the page was given: a record id gives D532, otherwise the
     * share params go in D538. If there is neither a record id nor a positive resource id,
     * m_recordUploaded keeps its previous value.
     */
    private void requestShareContent()
    {
        // 请求内容
        if (m_recordId != null)
        {
            m_recordUploaded = true;
        }
        else if (m_resId > 0)
        {
            m_recordUploaded = false;
        }
        
        if (m_recordUploaded)
        {
            requestScorePic();
        }
        else
        {
            RequestParam reqParam = new RequestParam();
            reqParam.mMsgID = "D538";
            // Without share params no D538 is sent, and the function returns before the loading
            // hint is shown.
            if(m_pageParam == null || m_pageParam.shareParam == null){
                return;
            }
            // The share code is sent only for sung-record shares; the song and score fields are
            // always sent.
            if(m_pageParam.isShareSungRecord){
                reqParam.mRequestMap.put("recordsharecode", m_pageParam.shareParam.shareCode);
            }
            
            reqParam.mRequestMap.put("songid", m_pageParam.shareParam.songId);
            reqParam.mRequestMap.put("songname", m_pageParam.shareParam.songName);
            reqParam.mRequestMap.put("scores", m_pageParam.shareParam.score);
            reqParam.mRequestMap.put("customerid",EvAppState.getInstance().getCustomID());
            DataProxy.getInstance().requestData(reqParam);
            
            
        }
        // The hint stays up until a D532 or D538 reply calls hideHintView, or until onPause.
        m_ProcessingHintView.setText("正在加载分享内容...");
        showHintView();
    }

    /**
     * The latest picture download task, kept so the cancel button can cancel it.
     */
    private AsyncTask<Object, Object, Object> mAsyncTask = null;
    private void downloadPic(final String picUrl)
    {
        final String url = picUrl;
        mAsyncTask = new AsyncTask<Object, Object, Object>() {
            boolean isActive = true;
            protected void onPreExecute()
            {
                super.onPreExecute();
            };
            @Override
            protected Object doInBackground(Object... params)
            {
                // 下载图片
                String tmpPathString = EvFilePath.getLocalFileDir();
                // The file name is the part of the URL after its last '=', plus .jpg; for example
                // "...?id=42" becomes dir + "42.jpg". A URL with no '=' uses the whole URL as the
                // name.
                String localPath = tmpPathString + url.substring(url.lastIndexOf('=') + 1) + ".jpg";

                // The download runs on the background thread, and the path it returns is stored
                // for share() to use.
                m_picPath = DownloadManager.getInstance().download(url, localPath);
                return null;
            }
            @Override
            protected void onPostExecute(Object result)
            {
                super.onPostExecute(result);
                    //分享到微博
                    if(!isActive)
                     cancelShare();
                    else{
                       // Half of the remaining progress is added: 50 after an upload becomes 75,
                       // and 0 becomes 50.
                       int remain = 100 - m_percent;
                       m_percent = m_percent + remain/2;
                       m_uploadAndShareView.setProgress(m_percent / 100.0f);
                       share();
                    }
            }
            @Override
            protected void onCancelled()
            {
                super.onCancelled();
                // Marks the task inactive so that no post follows.
                isActive = false;
            }
        };
        
        mAsyncTask.execute();
    }

    /**
     * A full-screen dimmed overlay with a hint line, a progress bar and a cancel button, used by
     * every stage of the share chain.
     */
    private static class UploadingHintView
    {
        private EvFloatingView _floatingView  = null;
        private TextView       _hintText      = null;
        private EvProgressView  _progressView = null;
        private EvButton    _cancelButton  = null;

        public UploadingHintView(Context context)
        {
            init(context);
        }

        public void show()
        {
            // Show and hide check the current state, so repeated calls have no extra effect.
            if (!_floatingView.isShow())
            {
                _floatingView.show();
            }
        }

        public void hide()
        {
            if (_floatingView.isShow())
            {
                _floatingView.hide();
            }
        }

        public void setHintText(String text)
        {
            _hintText.setText(text);
        }

        public void setProgress(float progress)
        {
            _progressView.setProgress(progress);
        }

        public void setOnCancelClickListener(OnClickListener listener)
        {
            _cancelButton.setOnClickListener(listener);
        }

        private void init(Context context)
        {
            _floatingView = new EvFloatingView(context);
            _floatingView.setWidth(LayoutParams.MATCH_PARENT);
            _floatingView.setHeight(LayoutParams.MATCH_PARENT);
            _floatingView.setDimBackground(true);
            // Touching outside does not close the overlay, so only the cancel button or the page
            // code can hide it.
            _floatingView.setHideWhenTouchOutside(false);

            RelativeLayout floatingViewContainer = new RelativeLayout(context);
            _floatingView.setContentView(floatingViewContainer);

            // Semi-transparent black, so the page shows dimly behind the overlay.
            floatingViewContainer.setBackgroundColor(Color.argb(128, 0, 0, 0));

            LinearLayout mainContainer = new LinearLayout(context);

            RelativeLayout.LayoutParams lpTmp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            lpTmp.addRule(RelativeLayout.CENTER_IN_PARENT);

            floatingViewContainer.addView(
                    mainContainer,
                    lpTmp);

            mainContainer.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout viewContainer = new LinearLayout(context);

            mainContainer.addView(viewContainer);

            viewContainer.setOrientation(LinearLayout.VERTICAL);

            _hintText = new TextView(context);

            viewContainer.addView(_hintText);
            _progressView = new EvProgressView(context);
            // The progress bar is two thirds as wide as the value EvUIKit.getScreenSize returns.
            viewContainer.addView(_progressView, new LayoutParams((int) (2.0f * EvUIKit.getScreenSize(context) / 3),
                    LayoutParams.WRAP_CONTENT));

            _cancelButton = new EvButton(context);
            mainContainer.addView(_cancelButton);
            _cancelButton.setBackgroundResource(R.drawable.common_chacha);

            // These defaults apply until a share stage sets its own text and progress.
            setHintText("正在分享...");
            setProgress(0.0f);
        }

    }
}
