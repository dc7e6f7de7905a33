/*
 * Runs the app's main screen: a page controller with five bottom tabs that also handles start-up
 * for networking, transfers, sharing, push and analytics, and reacts to server replies. onCreate
 * stores the device ID, sends it to the server, starts a background auto-login from saved
 * credentials, and counts app starts in preferences to decide whether to ask for a newer version.
 * The auto-login is tried again when the network checker reports its initial check. Server replies
 * reach m_dataListener, which checkNewVersion registers; it handles the version, push-server,
 * upload and one toast-only reply. Once a push-server reply has started the push service, each
 * resume shows any push message stored in preferences as a dialog.
 */
package com.cynonex.MobileKTVme.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.cynonex.CommonUI.page.MorePage;
import com.cynonex.CommonUI.page.SoftWareDetailShowPage;
import com.cynonex.CommonUI.page.UserLoginPage;
import com.cynonex.CommonUI.view.BottomView;
import com.cynonex.CommonUI.view.EvPage;
import com.cynonex.CommonUI.view.EvPageController;
import com.cynonex.CommonUI.view.TopView;
import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.EvFramework.util.EvPageControllerBase;
import com.cynonex.EvFramework.util.EvSkinManager;
import com.cynonex.EvFramework.util.EvToast;
import com.cynonex.MobileKTV.common.page.MainSongPage;
import com.cynonex.MobileKTV.common.page.RecordSongPage;
import com.cynonex.MobileKTVme.R;
import com.cynonex.MobileKTVme.page.DownloadPage;
import com.cynonex.MobileKTVme.page.RankPage;
import com.cynonex.MobileKTVme.utils.AppResInitializer;
import com.cynonex.common.AppManager.AppManager;
import com.cynonex.common.DB.ResManager;
import com.cynonex.common.EvShare.DoubanShare;
import com.cynonex.common.EvShare.EvShare;
import com.cynonex.common.EvShare.TencentWeiBo;
import com.cynonex.common.Interfaces.IDataListener;
import com.cynonex.common.Load.DataItem;
import com.cynonex.common.Load.DownloadManager;
import com.cynonex.common.Load.UploadManager;
import com.cynonex.common.StatisticLog.LogToFile;
import com.cynonex.common.StatisticLog.StatisticLog;
import com.cynonex.common.data.DataProxy;
import com.cynonex.common.data.RequestParam;
import com.cynonex.common.net.EvNetworkChecker;
import com.cynonex.common.net.NetState;
import com.cynonex.common.net.ResultPacket;
import com.cynonex.common.utils.EvAppState;
import com.cynonex.common.utils.EvFilePath;
import com.cynonex.common.utils.EvUrlManager;
import com.cynonex.common.utils.PushServiceManager;
import com.cynonex.common.xml.DCMsgConst;
import com.galtevik.CaptureQRCodeActivity;
import com.mobclick.android.MobclickAgent;
import com.tencent.weibo.oauthv2.OAuthV2;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;

/**
 * Tab ids given to the bottom view and to every tab page's parameters are TabIndex ordinals, so
 * the bar and the pages agree on which tab a page belongs to.
 */
public class HomeActivity extends EvPageController {
    
    private static final String LOG_TAG = HomeActivity.class.getSimpleName();
    /**
     * The preferences file name and the keys that CheckPushMsg reads; PUSHMSGINFO_EXIST marks a
     * pending message and is cleared as soon as that message is read.
     */
    public static final String PUSHMSGINFO_PATH = "PUSHMSGINFO_PATH";
    public static final String PUSHMSGINFO_ID = "PUSHMSGINFO_ID"; 
    public static final String PUSHMSGINFO_MSG = "PUSHMSGINFO_MSG";
    public static final String PUSHMSGINFO_URL = "PUSHMSGINFO_URL";
    public static final String PUSHMSGINFO_TYPE = "PUSHMSGINFO_TYPE";
    public static final String PUSHMSGINFO_VER = "PUSHMSGINFO_VER";
    public static final String PUSHMSGINFO_EXIST = "PUSHMSGINFO_EXIST";

    /**
     * The last share code returned by the QR capture activity; it is static, so it is kept across
     * instances of this activity.
     */
    private static String m_shareCode = null;
    /**
     * Holds the Android ID captured in onCreate; it is static so that the static sendDeviceToken
     * can read it, and it is null until onCreate has run.
     */
    private static String m_DeviceToken = null;
    private static int NOTICE_ICON_ID = R.drawable.notice_icon;

    private PushServiceManager mPushServiceManager;

    /**
     * Set only by the counted start-up check in checkNewVersion; while it is true the D008 reply
     * shows no toasts, and every D008 reply clears it.
     */
    private boolean bRequestNewVersion = false;
    /**
     * Becomes true only after a successful D010 reply; onResume uses it to choose between showing
     * stored push messages and asking again for the push server.
     */
    private boolean mPushServiceStarted = false;

    /**
     * checkNewVersion sends a version request on the start that makes the stored count reach this
     * value, then resets the count to zero.
     */
    private static final int TIME_COUNT_TO_CHECK_NEWVERSION = 5;
    /**
     * The count is kept as a string under this key in the START_COUNT_INFO preferences file.
     */
    private static final String START_COUNT = "start_count";
    private static final String START_COUNT_INFO = "EvStartCountInfo";

    @Override
    protected TopView createTopView(EvPage forPage) {

        TopView view = super.createTopView(forPage);

        // 属性
        Button btnButton = view.getRightButton();

        btnButton.setText("会员登录");
        // The recordings page scans share codes; the pages that show the room-binding state on this
        // button (more, software detail) bind a room; on the other pages it does nothing.
        final boolean shareCode = forPage instanceof RecordSongPage;
        final boolean roomBind = forPage instanceof MorePage || forPage instanceof SoftWareDetailShowPage;
        btnButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (shareCode || roomBind) {
                    // The request code is chosen together with the action; onActivityResult below
                    // handles only the share-code result, and any other result goes only to the
                    // superclass.
                    startActivityForResult(new Intent(HomeActivity.this, CaptureQRCodeActivity.class).setAction(shareCode
                            ? CaptureQRCodeActivity.ACTION_SHARE_CODE : CaptureQRCodeActivity.ACTION_ROOM_BIND),
                            shareCode ? CaptureQRCodeActivity.REQUEST_SHARE_CODE : CaptureQRCodeActivity.REQUEST_ROOM_BIND);
                }
            }

        });

        return view;
    }

    /**
     * Only the initial network check leads to an auto-login attempt, and isSucc is not looked at,
     * so the attempt runs whether the check passed or failed.
     */
    private EvNetworkChecker.INetworkCheckerListener mNetworkCheckerListener = new EvNetworkChecker.INetworkCheckerListener() {
        @Override
        public void onCheckResult(final EvNetworkChecker.CheckType checkType, final boolean isSucc) {

            if (checkType.equals(EvNetworkChecker.CheckType.Check_InitNetwork)) {

                CheckAutoLogin();

            }

        }
    };

    /**
     * autoLogin makes blocking synchronous requests, so it runs on a new thread; no thread starts
     * when the user is already logged in.
     */
    private void CheckAutoLogin() {
        if (!EvAppState.getInstance().isLogin()) {
            new Thread(new Runnable() {

                @Override
                public void run() {

                    EvLog.v(LOG_TAG, "to auto login===========================");
                    autoLogin();
                    EvLog.v(LOG_TAG, "auto login finish===========================");
                }
            }).start();
        }
    }

    /**
     * onCreate and the network-check callback can each start a thread here, so the method is
     * synchronized and checks the login state again. The second thread to get the lock finds the
     * login finished and returns.
     */
    private synchronized void autoLogin() {
        if (EvAppState.getInstance().isLogin()) return;
        SharedPreferences info = getSharedPreferences("EvUserInfo", Context.MODE_PRIVATE);
        String sUserName = info.getString("username", "");
        String sPassword = info.getString("password", "");
        String sPasswordDigest = info.getString("password_digest", "");

        // Both the saved user name and the saved password digest must be non-empty. The digest,
        // not the plain "password" value, goes out as loginpsw.
        if (sUserName.length() > 0 && sPasswordDigest.length() > 0) {
            RequestParam param = new RequestParam();
            param.mMsgID = "D102";
            param.mRequestMap.put("phoneno", sUserName);
            param.mRequestMap.put("loginpsw", sPasswordDigest);

            ResultPacket recvInfo = DataProxy.getInstance().requestDataSync(param);

            if (recvInfo != null) {
                // 更新登录状态
                if (recvInfo.mXmlInfo != null && recvInfo.mErrorCode == 0) {
                    // 保存用户名和密码
                    EvAppState.getInstance().setUserName(sUserName);
                    // App state receives the stored "password" preference value, which may be
                    // empty when only the digest was saved.
                    EvAppState.getInstance().setUserPwd(sPassword);

                    // 获取并保存用户ID
                    String customID = recvInfo.mXmlInfo.getBodyAttribute("customerid");
                    // A reply without customerid leaves the previous custom ID in place, and the
                    // D104 request below then sends that value.
                    if (customID != null) {
                        EvAppState.getInstance().setCustomID(customID);
                    }

                    // 设置为已登录
                    EvAppState.getInstance().setLogin(true);
                    // The login time is recorded only on a successful login.
                    EvAppState.getInstance().setLoginTime(System.currentTimeMillis());

                    // 保存用户权限列表
                    String grantTypeList = recvInfo.mXmlInfo.getBodyAttribute("granttypelst");
                    EvAppState.setGrantTypeList(this, grantTypeList);

                    // Runs after setLogin, so the login state is already true by the time EvShare
                    // checks the user.
                    this.checkWeiboUser();
                    // 请求用户其他数据
                    RequestParam requestParam = new RequestParam();
                    requestParam.mMsgID = "D104";
                    requestParam.mRequestMap.put("customerid", EvAppState.getInstance().getCustomID());
                    EvLog.v(LOG_TAG, "requestUserData");
                    // This second synchronous request runs on the same background thread; its
                    // result only sets the icon URL.
                    ResultPacket recvPacket = DataProxy.getInstance().requestDataSync(requestParam);
                    if (recvPacket != null) {

                        if (recvPacket.mXmlInfo != null) {

                            String tmpString = recvPacket.mXmlInfo.getBodyAttribute("photo");
                            if (tmpString != null && tmpString.length() > 0) {
                                EvAppState.getInstance().setIconUrl(tmpString);
                            }
                            else {
                                // With no photo in the reply, the icon URL is built by
                                // EvUrlManager from the customer ID.
                                tmpString = EvUrlManager.getRequestUrl("piccustomer", "s", EvAppState.getInstance().getCustomID());
                                EvAppState.getInstance().setIconUrl(tmpString);

                            }
                        }

                    }
                }
            }
        } else {
            EvLog.v(LOG_TAG, "username or password is null, not to auto login!");
        }
    }

    private void checkWeiboUser() {
        EvShare.checkUser();
    }

    /**
     * Returns the installed versionName, or null when the package lookup throws; isNeedToUpdate
     * treats a null current version as needing an update.
     */
    private String getVersionInfo() {
        String appVersion = null;
        PackageManager manager = this.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion;
    }

    private void initShare()
    {
        EvShare.initEvShare(this, 1);
    }

    /**
     * The ordinals are the tab ids. Index_None takes 0, so the song list tab is 1, download 2,
     * record 3, rank 4 and more 5; reordering the constants changes every id.
     */
    public enum TabIndex {
        Index_None, Index_SongList, Index_Download, Index_Record, Index_Rank, Index_More
    }

    private static String getDeviceToken()
    {
        return m_DeviceToken;
    }

    /**
     * Holds only the most recently shown dialog; each show method replaces the reference.
     */
    private AlertDialog mMessageDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        AppResInitializer.initRes(this);

        // A process that Android restores straight into this screen has not run the start
        // screen's one-time start-up.
        if (!AppManager.getInstance().getDataManager().bInitFlag) {
            AppManager.getInstance().getDataManager().bInitFlag = true;
            NetState.getInstance().initNetworkState(getApplicationContext());
            NetState.getInstance().startMonitoringConnection();
            DataProxy.getInstance().startDataProxy();
        }

        super.onCreate(savedInstanceState);

        // 设置竖屏
        this.setActivityOrientation(EvPageControllerBase.EvActivityOrientation.Portrait);

        // 设置背景色
        this.setAppBackgroundImage(new ColorDrawable(Color.WHITE));

        // 设置启动画面
        this.setSplashScreenImage(getResources().getDrawable(R.drawable.start_up_bg));

        // Has to come before sendDeviceToken below, which reads this static field; if it ran
        // later, the first D002 request would carry a null device token.
        m_DeviceToken = Secure.getString(getApplicationContext().getContentResolver(), Secure.ANDROID_ID);

        // Sets up EvFilePath first, because the SD card check that follows reads from it.
        EvFilePath.initEvFilePath(1);

        if (EvFilePath.getSDCardDir() != null) {
            // File logging starts only when an SD card directory is found.
            LogToFile.startLog("/sdcard/LogToFile.txt");
        }

        DownloadManager.initDownloadManager();
        UploadManager.initUploadManager();

        initShare();
        StatisticLog.setContext(this);

        // Registered before CheckAutoLogin, so the initial network check also triggers an
        // auto-login when it finishes.
        EvNetworkChecker.getInstance().addCheckerListener(mNetworkCheckerListener);

        // Sends "-1" as the customer ID at start-up, before any login is known.
        sendDeviceToken("-1");

        // This first attempt may run before the network is ready; the network-check listener gives
        // a second attempt, and the lock in autoLogin keeps the two from logging in twice.
        CheckAutoLogin();

        // An existing push manager instance is reused; one is created only when instance() returns
        // null.
        mPushServiceManager = PushServiceManager.instance();
        if (mPushServiceManager == null) {
            PushServiceManager.initInstance(this);
            mPushServiceManager = PushServiceManager.instance();
        }
        mPushServiceManager.setOnReceivePushMessageListener(new PushServiceManager.OnReceivePushMessageListener() {

            @Override
            public void onReceiveMessage(String message, byte[] orgByteArray) {
                if (mPushServiceManager != null) {

                    EvLog.v("get push message : " + message);

                    // A received message leads to a dialog only while the push service is enabled
                    // for this context.
                    if (PushServiceManager.isServiceEnabled(HomeActivity.this)) {

                        mPushServiceManager.showPushMessageDialog(R.drawable.ic_launcher, message, orgByteArray,
                                main.class);
                    }
                }
            }
        });

        UMFeedbackService.enableNewReplyNotification(HomeActivity.this, NotificationType.NotificationBar);

        MobclickAgent.setDebugMode(false);
        MobclickAgent.update(this);
        MobclickAgent.onError(this);
        MobclickAgent.updateOnlineConfig(this);

        // Runs last, and registering m_dataListener happens inside it; the D008, D010 and D506
        // replies are handled only after that registration.
        checkNewVersion();
    }

    @Override
    protected BottomView createBottomView() {

        BottomView view = new BottomView(this);

        // Opening the rank tab needs a customer ID. Without one, the old tab stays checked and the
        // login page opens instead.
        view.setOnTabChangedListener(new BottomView.OnTabChangedListener() {

            @Override
            public void onTabChanged(int newTabIndex, int oldTabIndex) {

                // Example: with no customer ID, tapping rank (4) while the song list (1) is shown
                // checks tab 1 again and opens the login page. A successful login then checks tab
                // 4 and resumes its page.
                if (newTabIndex == TabIndex.Index_Rank.ordinal() && EvAppState.getInstance().getCustomID() == null) {

                    m_bottomView.setCheckedTab(oldTabIndex);

                    UserLoginPage.UserLoginPageParam pageParam = new UserLoginPage.UserLoginPageParam(-1);

                    pageParam.onLoginResultListener = new UserLoginPage.OnLoginResultListener() {

                        @Override
                        public void onLoginResult(boolean bSuccess, Object param) {
                            if (bSuccess) {
                                m_bottomView.setCheckedTab(TabIndex.Index_Rank.ordinal(), false);

                                requestResumeOfTabIndex(TabIndex.Index_Rank.ordinal());
                            }
                        }
                    };

                    requestCreate(UserLoginPage.class, pageParam);

                } else {

                    EvLog.v(LOG_TAG, "change tab, oldTab: " + oldTabIndex + ", newTab: " + newTabIndex);

                    m_bottomView.setCheckedTab(newTabIndex);

                    requestResumeOfTabIndex(newTabIndex);
                }

            }
        });

        // Tapping the tab that is already checked returns that tab to its first page. Each later
        // page that findPageOfTabIndex finds for the tab, searching from one past the previous
        // hit, is finished, and the lowest page stays.
        view.setOnCheckedTabClickListener(new BottomView.OnCheckedTabClickListener() {

            @Override
            public void onCheckedTabClick(int tabIndex) {
                EvLog.v(LOG_TAG, "checked tab clicked, tab: " + tabIndex);

                int indexBottom = findPageOfTabIndex(tabIndex);
                if (indexBottom >= 0) {
                    int indexAbove = findPageOfTabIndex(tabIndex, indexBottom + 1);
                    while (indexAbove >= 0) {
                        getPage(indexAbove).finish();

                        indexAbove = findPageOfTabIndex(tabIndex, indexAbove + 1);
                    }
                }

            }
        });

        // The add order here does not set the ids, because each tab passes its own TabIndex
        // ordinal.
        view.setBackgroundDrawable(EvSkinManager.getDrawable(R.drawable.bottom_bg));
        // Tabs are added in this order: song list, download, record, rank, more.
        createBottomTabSongList(view);
        createBottomTabDownload(view);
        createBottomTabRecord(view);
        createBottomTabRank(view);
        createBottomTabMore(view);

        m_bottomView = view;

        // The song list tab is checked when the bar is first built.
        view.setCheckedTab(TabIndex.Index_SongList.ordinal(), true);

        return view;
    }

    private void createBottomTabSongList(BottomView view) {
        BottomView.TabStyle style = new BottomView.TabStyle();
        style.drawableIdNormal = R.drawable.bottom_sing_n;
        style.drawableIdHighlight = R.drawable.bottom_sing_hl;
        // Each createBottomTab method adds the tab and then asks for that tab's page, passing the
        // same ordinal in the page parameter.
        view.addTab(TabIndex.Index_SongList.ordinal(), style);

        requestCreate(MainSongPage.class, new MainSongPage.KGEPageParam(TabIndex.Index_SongList.ordinal(), "K歌助手"), false);
    }

    private void createBottomTabDownload(BottomView view) {
        BottomView.TabStyle style = new BottomView.TabStyle();
        style.drawableIdNormal = R.drawable.bottom_download_n;
        style.drawableIdHighlight = R.drawable.bottom_download_hl;
        view.addTab(TabIndex.Index_Download.ordinal(), style);

        requestCreate(DownloadPage.class, new EvPage.EvPageParam(TabIndex.Index_Download.ordinal()), false);
    }

    private void createBottomTabRank(BottomView view) {
        BottomView.TabStyle style = new BottomView.TabStyle();
        style.drawableIdNormal = R.drawable.bottom_rank_n;
        style.drawableIdHighlight = R.drawable.bottom_rank_hl;
        view.addTab(TabIndex.Index_Rank.ordinal(), style);

        requestCreate(RankPage.class, new EvPage.EvPageParam(TabIndex.Index_Rank.ordinal()), false);
    }

    private void createBottomTabRecord(BottomView view) {
        BottomView.TabStyle style = new BottomView.TabStyle();
        style.drawableIdNormal = R.drawable.bottom_record_n;
        style.drawableIdHighlight = R.drawable.bottom_record_hl;
        view.addTab(TabIndex.Index_Record.ordinal(), style);

        requestCreate(RecordSongPage.class, new EvPage.EvPageParam(TabIndex.Index_Record.ordinal()), false);
    }

    private void createBottomTabMore(BottomView view) {
        BottomView.TabStyle style = new BottomView.TabStyle();
        style.drawableIdNormal = R.drawable.bottom_more_n;
        style.drawableIdHighlight = R.drawable.bottom_more_hl;
        view.addTab(TabIndex.Index_More.ordinal(), style);
        MorePage.MorePageParam pageParam = new MorePage.MorePageParam(TabIndex.Index_More.ordinal());
        // Only the more tab's page gets an app type, taken from DCMsgConst.
        pageParam.appType = String.valueOf(DCMsgConst.APP_TYPE_KTVME);
        requestCreate(MorePage.class, pageParam, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The OAuth object is read only when the Tencent request code comes back with result code
        // 2.
        if (resultCode == 2 && requestCode == TencentWeiBo.REQUEST_CODE) {
            OAuthV2 oAuth = (OAuthV2) data.getExtras().getSerializable("oauth");
            TencentWeiBo.getInstance().setAccessToken(oAuth);

        } else if (requestCode == DoubanShare.REQUEST_CODE) {
            // The Douban token, secret and uid are stored only for the Douban OK result code.
            if (resultCode == DoubanShare.RESULT_CODE_OK) {
                String requestToken = data.getStringExtra("accessToken");
                String requestTokenSecret = data.getStringExtra("accessTokenSecret");
                String uid = data.getStringExtra("uid");
                DoubanShare.getInstance().setAccessToken(requestToken, requestTokenSecret, uid);
            }
        } else if (requestCode == CaptureQRCodeActivity.REQUEST_SHARE_CODE) {
            // A cancelled scan, or a result with no data, leaves the share code unchanged and
            // sends nothing.
            if (resultCode != RESULT_CANCELED && data != null) {
                m_shareCode = data.getStringExtra("GOTTEN_SHARE_CODE");

                EvLog.v(LOG_TAG, "share code=" + m_shareCode + ",tabidx=" + m_bottomView.getCheckedTabIndex());

                // The checked index is saved before the bar is set to -1, so the same tab can be
                // checked again afterwards.
                int TmpIdx = m_bottomView.getCheckedTabIndex();
                m_bottomView.setCheckedTab(-1);
                m_bottomView.setCheckedTab(TmpIdx);
                
                RequestParam requestParam = new RequestParam();
                requestParam.mMsgID = "D518";
                requestParam.mRequestMap.put("customerid", EvAppState.getInstance().getCustomID());
                requestParam.mRequestMap.put("ostype", String.valueOf(DCMsgConst.OS_TYPE_ANDROID));
                requestParam.mRequestMap.put("apptype", String.valueOf(DCMsgConst.APP_TYPE_KTVME));
                requestParam.mRequestMap.put("sharecode", m_shareCode);
                // The request is asynchronous. m_dataListener does not handle a D518 reply.
                DataProxy.getInstance().requestData(requestParam);
            }
        }
    }

    @Override
    protected void onResume() {

        // Starts the network check again, before super.onResume, on every resume until a check has
        // succeeded.
        if (!EvNetworkChecker.getInstance().isInitNetworkSucc()) {
            EvNetworkChecker.getInstance().initNetwork();
        }

        super.onResume();

        EvLog.v(LOG_TAG, "homeactivity onresume");

        // Until a D010 reply succeeds, each resume sends the push-server request again; after
        // that, each resume shows any stored push message.
        if (this.mPushServiceStarted) {
            CheckPushMsg();
        } else {
            requestPushServerIP();
        }
    }

    @Override
    protected void onDestroy() {

        // Removes the network listener that onCreate added, then destroys the shared AppManager.
        EvNetworkChecker.getInstance().removeCheckerListener(mNetworkCheckerListener);

        AppManager.destroyInstance();

        super.onDestroy();

        EvLog.v(LOG_TAG, "homeactivity onpause");
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Paired with the fini calls in onStop. onCreate also initializes both managers, so the
        // first start runs the init calls twice.
        DownloadManager.initDownloadManager();
        UploadManager.initUploadManager();

    }

    @Override
    protected void onStop() {
        super.onStop();

        DownloadManager.finiDownloadManager();
        UploadManager.finiUploadManager();

    }

    private void jumpToUrl(String url) {
        // 调用系统浏览器
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(it);
    }

    private void showUpdateDialog(String sTitle, String sContent, String url, String ver) {
        // The dialog appears only when the given version is newer than the installed one;
        // otherwise nothing is shown.
        if (isNeedToUpdate(getVersionInfo(), ver)) {
            final String urlString = url;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(NOTICE_ICON_ID);
            builder.setTitle(sTitle);
            builder.setMessage(sContent);

            builder.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Returning does nothing more; the button only closes the dialog.
                    return;
                }
            });
            builder.setPositiveButton("马上更新", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Opens the update URL in whatever app handles ACTION_VIEW for it.
                    jumpToUrl(urlString);
                }
            });

            mMessageDialog = builder.create();
            mMessageDialog.show();
        }
    }

    /**
     * The id and url parameters are not used; this dialog shows only the title, text and an OK
     * button.
     */
    private void showDefaultDialog(String sTitle, String sContent, String id, String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(NOTICE_ICON_ID);
        builder.setTitle(sTitle);
        builder.setMessage(sContent);

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });

        mMessageDialog = builder.create();
        mMessageDialog.show();
    }

    /**
     * The negative button only closes the dialog; the positive button opens url through jumpToUrl.
     */
    private void showHtmlDialog(String sTitle, String sContent, String id, String url) {

        final String urlString = url;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(NOTICE_ICON_ID);
        builder.setTitle(sTitle);
        builder.setMessage(sContent);

        builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                return;
            }
        });

        builder.setPositiveButton("查看详情", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                jumpToUrl(urlString);
            }
        });

        mMessageDialog = builder.create();
        mMessageDialog.show();
    }

    /**
     * Shows at most one stored push message per call, picking the dialog by its type string.
     */
    private void CheckPushMsg() {
        SharedPreferences info = getSharedPreferences(HomeActivity.PUSHMSGINFO_PATH, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = info.edit();

        if (info.getBoolean(PUSHMSGINFO_EXIST, false)) {
            String id = info.getString(PUSHMSGINFO_ID, "");
            String msg = info.getString(PUSHMSGINFO_MSG, "");
            String url = info.getString(PUSHMSGINFO_URL, "");
            String type = info.getString(PUSHMSGINFO_TYPE, "");
            String ver = info.getString(PUSHMSGINFO_VER, "");

            // The flag is cleared and committed before any dialog is shown, so each message is
            // shown once. A type other than "1", "2" or "3" is dropped without a dialog.
            editor.putBoolean(PUSHMSGINFO_EXIST, false);
            editor.commit();

            if (type.equals("1")) {
                showDefaultDialog("提示消息", msg, id, url);
            } else if (type.equals("2")) {
                // For type "2" the stored version goes to showUpdateDialog, which still compares
                // it with the installed version.
                showUpdateDialog("软件更新", msg, url, ver);
            } else if (type.equals("3")) {
                showHtmlDialog("提示消息", msg, id, url);
            }
        }

    }

    /**
     * Returns true when newVer is later than oldVer. A null current version counts as needing an
     * update, and a null new version never does.
     */
    private boolean isNeedToUpdate(String oldVer, String newVer) {
        if (null == oldVer) return true;
        if (null == newVer) return false;

        String old_v[] = oldVer.split("\\.");
        String new_v[] = newVer.split("\\.");

        if (null == old_v) return true;
        if (null == new_v) return false;

        EvLog.v("testkme", "old=" + oldVer + ",new=" + newVer);
        // Parts are compared up to the shorter length; if those match, a longer new version means
        // an update, e.g. "1.2" vs "1.2.0".
        int n = Math.min(old_v.length, new_v.length);

        for (int i = 0; i < n; i++) {
            EvLog.v(i + ":" + old_v[i] + "|" + new_v[i]);
            // The parts are compared as integers, not as text. "1.10" against "1.9" gives 10 - 9 =
            // 1, so no update. "1.2.3" against "1.3" gives 2 - 3 < 0, so an update.
            int ret = Integer.valueOf(old_v[i]) - Integer.valueOf(new_v[i]);
            if (ret > 0) return false;
            else if (ret < 0) return true;
        }

        // Example: "1.2" against "1.2.0" matches on both shared parts and the new version has
        // three parts, so the result is true; equal versions return false.
        return new_v.length > old_v.length;
    }

    /**
     * Reads the static token that onCreate sets; a call made before onCreate would send a null
     * devicetoken.
     */
    public static void sendDeviceToken(String customId) {
        RequestParam requestParam = new RequestParam();
        String _deviceId = getDeviceToken();
        requestParam.mMsgID = "D002";
        requestParam.mRequestMap.put("ostype", String.valueOf(DCMsgConst.OS_TYPE_ANDROID));
        requestParam.mRequestMap.put("apptype", String.valueOf(DCMsgConst.APP_TYPE_KTVME));

        requestParam.mRequestMap.put("customerid", customId);
        requestParam.mRequestMap.put("devicetoken", _deviceId);
        DataProxy.getInstance().requestData(requestParam);

    }

    private void requestPushServerIP() {
        RequestParam requestParam = new RequestParam();
        // Reads ANDROID_ID again here instead of using the static field, so this request does not
        // depend on onCreate having stored it.
        String _deviceId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
        requestParam.mMsgID = "D010";
        requestParam.mRequestMap.put("devicetoken", _deviceId);
        requestParam.mRequestMap.put("apptype", String.valueOf(DCMsgConst.APP_TYPE_KTVME));
        DataProxy.getInstance().requestData(requestParam);
    }

    private void requestNewestVersion() {
        RequestParam requestParam = new RequestParam();
        requestParam.mMsgID = "D008";
        requestParam.mRequestMap.put("ostype", String.valueOf(DCMsgConst.OS_TYPE_ANDROID));
        requestParam.mRequestMap.put("apptype", String.valueOf(DCMsgConst.APP_TYPE_KTVME));
        // Sends the installed versionName, which is null when the package lookup failed.
        requestParam.mRequestMap.put("version", this.getVersionInfo());

        DataProxy.getInstance().requestData(requestParam);
    }

    /**
     * Registered with DataProxy in checkNewVersion. It is matched on mMsgID, and for each reply
     * handled here a non-zero nEvent means failure.
     */
    private IDataListener m_dataListener = new IDataListener() {

        @Override
        public void onDataEvent(int nEvent, ResultPacket recvInfo) {

            // When bRequestNewVersion is set, error and "latest version" toasts are suppressed,
            // and the update dialog still shows. Any reply clears the flag.
            if (recvInfo.mMsgID.equals("D008")) {
                if (nEvent != 0) {
                    if (!bRequestNewVersion) {
                        EvToast.show(HomeActivity.this, recvInfo.mErrorMsg, Toast.LENGTH_SHORT);
                        MorePage.hideProHintView();
                    }
                    bRequestNewVersion = false;

                } else {
                    // An empty or missing newversion attribute means the installed version is the
                    // newest.
                    String newVersion = recvInfo.mXmlInfo.getBodyAttribute("newversion");
                    String introduce = recvInfo.mXmlInfo.getBodyAttribute("versiondesc");
                    String url = recvInfo.mXmlInfo.getBodyAttribute("url");

                    if (newVersion != null && newVersion.length() > 0) {
                        // The update dialog also shows for the silent start-up check;
                        // showUpdateDialog still compares this version with the installed one.
                        showUpdateDialog("软件更新", introduce, url, newVersion);
                        if (!bRequestNewVersion) MorePage.hideProHintView();

                    } else {
                        if (!bRequestNewVersion) {
                            EvToast.show(HomeActivity.this, "当前是最新版本！", Toast.LENGTH_SHORT);
                            MorePage.hideProHintView();
                        }

                    }
                    bRequestNewVersion = false;
                }
            } else if (recvInfo.mMsgID.equals("D010")) {
                if (nEvent == 0) {
                    mPushServiceStarted = true;
                    // After this reply succeeds, the push service starts with the server IP given
                    // in the reply, and the flag set above makes later resumes check stored
                    // messages instead of asking again.
                    String pushServerIp = recvInfo.mXmlInfo.getBodyAttribute("pushserverip");
                    mPushServiceManager.setServerIp(pushServerIp);
                    mPushServiceManager.serviceStart();
                }
            } else if (recvInfo.mMsgID.equals("D506")) {
                // A reply to an upload: it succeeds only when nEvent is 0 and the upload manager
                // reports a resource ID above zero. The sound record ID and current customer ID
                // are then saved into that resource.
                boolean isSuccess = true;
                if (nEvent != 0) {
                    isSuccess = false;
                } else {
                    DataItem newItem = new DataItem();
                    int resId = UploadManager.getInstance().getLoadingResId();
                    if (resId > 0) {
                        newItem.setExtendID(recvInfo.mXmlInfo.getBodyAttribute("soundrecordid"));
                        newItem.setUserID(EvAppState.getInstance().getCustomID());
                        ResManager.getInstance().UpdateResDetail(resId, newItem, true);
                    } else {
                        isSuccess = false;
                    }
                }
                // Called on every path through this branch, success or failure, so the upload
                // manager is always given an answer.
                UploadManager.getInstance().releaseSemaphore(isSuccess);
            } else if (recvInfo.mMsgID.equals("D540")) {
                // Only the reply's error message is shown, whatever nEvent is.
                EvToast.show(HomeActivity.this, recvInfo.mErrorMsg, Toast.LENGTH_SHORT);
            }

        }
    };

    /**
     * Registers the data listener and then updates the start count; a version request is sent on
     * the start that brings the count to TIME_COUNT_TO_CHECK_NEWVERSION.
     */
    private void checkNewVersion() {

        DataProxy.getInstance().addDataEventListener(m_dataListener);

        SharedPreferences info = getSharedPreferences(START_COUNT_INFO, Context.MODE_PRIVATE);

        int count = 0;

        if (null == info) {
            count = 1;
        } else {
            // Example: with no stored count, "-1" gives 1. A stored "4" gives 5, which sends the
            // request and stores "0"; the next start gives 1 again, so every fifth start sends a
            // request.
            count = Integer.valueOf(info.getString(START_COUNT, "-1"));
            if (count == -1) {
                count = 1;
            } else {
                count += 1;
            }
        }

        if (count >= TIME_COUNT_TO_CHECK_NEWVERSION) {
            // Setting the flag before the request marks this as a start-up check, so the reply
            // shows only a dialog when a newer version exists and shows no toasts.
            bRequestNewVersion = true;
            requestNewestVersion();
            count = 0;
        }

        EvLog.v(LOG_TAG, "count=" + count);

        SharedPreferences.Editor editor = info.edit();
        // The count is stored as a string to match the getString read above.
        editor.putString(START_COUNT, String.valueOf(count));
        editor.commit();
    }
}
