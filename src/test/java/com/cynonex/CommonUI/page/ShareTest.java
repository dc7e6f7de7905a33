package com.cynonex.CommonUI.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cynonex.CommonUI.activity.DoubanOauthActivity;
import com.cynonex.CommonUI.view.EvPage;
import com.cynonex.CommonUI.view.PageDriver;
import com.cynonex.EvFramework.FrameworkTest;
import com.cynonex.Ui;
import com.cynonex.common.EvShare.DoubanShare;
import com.cynonex.common.EvShare.EvShare;
import com.cynonex.common.EvShare.EvShare.ShareType;
import com.cynonex.common.EvShare.TencentWeiBo;
import com.cynonex.common.DB.DBManager;
import com.cynonex.common.Load.DataItem;
import com.cynonex.common.DB.LocalDataTest;
import com.cynonex.common.DB.ResManager;
import com.cynonex.common.Load.DownloadManager;
import com.cynonex.common.Load.UploadManager;
import com.cynonex.common.data.DataProxy;
import com.cynonex.common.utils.EvFilePath;
import com.cynonex.stubserver.TransferMessages;
import com.weibo.net.Weibo;
import com.cynonex.common.R;
import com.cynonex.common.net.Net;
import com.cynonex.common.utils.EvAppState;
import com.cynonex.stubserver.KtvStubServer;
import com.tencent.weibo.oauthv2.OAuthV2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Binding the social accounts and sharing a recording, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest
{
    private KtvStubServer server;
    private FrameworkTest.Host host;
    private PageDriver ui;

    @Before
    public void setUp() throws Exception
    {
        server = KtvStubServer.start();
        assertTrue(Net.init());
        host = Robolectric.buildActivity(FrameworkTest.Host.class).setup().get();
        EvShare.initEvShare(host, EvShare.APP_TYPE_KGE);
        EvShare.clearLogin();
        ui = new PageDriver(host);
        ui.open(FrameworkTest.FirstPage.class, new EvPage.EvPageParam(1));
    }

    @After
    public void tearDown()
    {
        Net.reset();
    }

    /** What the controller does with request 12 (Tencent) and 13 (Douban), as HomeActivity relays them. */
    private void relayActivityResult(Class<? extends Activity> cls) throws Exception
    {
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(cls, started.intent).setup().get();
        if (login instanceof DoubanOauthActivity)
        {
            WebView web = (WebView) ((ViewGroup) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
            Ui.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
            // the user agrees on the authorize page, which sends the browser on to revoke_token
            URL page = new URL(shadowOf(web).getLastLoadedUrl().replace("www.douban.com", KtvStubServer.HOST));
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection c = (HttpURLConnection) page.openConnection();
            javax.net.ssl.HttpsURLConnection https = (javax.net.ssl.HttpsURLConnection) c;
            https.setSSLSocketFactory(trustAll());
            https.setHostnameVerifier((h, s) -> true);
            assertEquals(302, c.getResponseCode());
            shadowOf(web).getWebViewClient().onPageStarted(web, c.getHeaderField("Location"), null);
            Ui.idleUntil(login::isFinishing);
        }
        ShadowActivity result = shadowOf(login);
        Intent data = result.getResultIntent();
        if (started.requestCode == TencentWeiBo.REQUEST_CODE && result.getResultCode() == 2)
        {
            TencentWeiBo.getInstance().setAccessToken((OAuthV2) data.getSerializableExtra("oauth"));
        }
        else if (started.requestCode == DoubanShare.REQUEST_CODE && result.getResultCode() == DoubanShare.RESULT_CODE_OK)
        {
            DoubanShare.getInstance().setAccessToken(data.getStringExtra("accessToken"),
                data.getStringExtra("accessTokenSecret"), data.getStringExtra("uid"));
        }
    }

    private static javax.net.ssl.SSLSocketFactory trustAll() throws Exception
    {
        javax.net.ssl.SSLContext ssl = javax.net.ssl.SSLContext.getInstance("TLS");
        ssl.init(null, new javax.net.ssl.TrustManager[] {new javax.net.ssl.X509TrustManager()
        {
            public void checkClientTrusted(java.security.cert.X509Certificate[] c, String a)
            {
            }

            public void checkServerTrusted(java.security.cert.X509Certificate[] c, String a)
            {
            }

            public java.security.cert.X509Certificate[] getAcceptedIssuers()
            {
                return new java.security.cert.X509Certificate[0];
            }
        }}, null);
        return ssl.getSocketFactory();
    }

    @Test
    public void bindEachServiceAfterLoggingIn() throws Exception
    {
        AccountTest.addUser(server, "binder01", "secret1");
        int[] buttons = {R.id.sina_weibo, R.id.qq_weibo, R.id.renren, R.id.douban};
        for (ShareType type : new ShareType[] {ShareType.TYPE_SINA, ShareType.TYPE_TENCENT, ShareType.TYPE_RENREN,
            ShareType.TYPE_DOUBAN})
        {
            EvShare.clearLogin();
            List<Boolean> bound = new ArrayList<>();
            EvShare.bind(ui.top(), bound::add);
            if (!EvAppState.getInstance().isLogin())
            {
                ui.waitFor(UserLoginPage.class);
                ui.type(R.id.UserLoginPage_main_userNameEdit, "binder01");
                ui.type(R.id.UserLoginPage_main_passwordEdit, "secret1");
                ui.click(R.id.UserLoginPage_main_login);
            }
            ui.waitFor(KmeBindWeiboPage.class);
            ui.click(buttons[type.ordinal()]);
            if (type == ShareType.TYPE_TENCENT)
            {
                relayActivityResult(com.tencent.weibo.webview.OAuthV2AuthorizeWebView.class);
            }
            else if (type == ShareType.TYPE_DOUBAN)
            {
                relayActivityResult(DoubanOauthActivity.class);
            }
            Ui.idleUntil(() -> !bound.isEmpty());
            assertEquals(List.of(true), bound);
            assertTrue(type.name(), EvShare.isLogin(type));
            assertEquals(String.valueOf(type.ordinal()), EvAppState.getGrantTypeList(host, ""));
            assertNotNull(EvShare.getShareAccessToken(type));
            if (type == ShareType.TYPE_RENREN)
            {
                // the session is kept under the app type set at start (K歌)
                assertTrue(host.getSharedPreferences("EvRENREN_KGE", 0).contains("save_string"));
            }
            ui.waitFor(FrameworkTest.FirstPage.class);
        }
    }

    /** A recording as the singing page saves it: mp3 (type 3) and EUR (type 4), with its detail. */
    private static int recording(String name) throws Exception
    {
        String dir = EvFilePath.getLocalFileDir();
        try (FileOutputStream out = new FileOutputStream(dir + name + ".mp3"))
        {
            out.write(new byte[3000]);
        }
        try (FileOutputStream out = new FileOutputStream(dir + name + ".eur"))
        {
            out.write("#EUR 1 unit=70\n0 60\n#SCORE 80\n#COMMENT 好\n".getBytes("UTF-8"));
        }
        int resId = (int) ResManager.getInstance().addResData(new String[] {dir + name + ".mp3", dir + name + ".eur"},
            new int[] {3, 4}, "101", name);
        ResManager.getInstance().InsertResDetail(new DataItem(resId, null, 200, "2012.06.01 20:15:00", 80.5f, null));
        return resId;
    }

    @Test
    public void shareALocalRecordingToTheChosenService() throws Exception
    {
        // what HomeActivity sets up at start, and its part of an upload: the D506 reply
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        EvFilePath.initEvFilePath(1);
        LocalDataTest.resetResources(host);
        DownloadManager.initDownloadManager();
        UploadManager.initUploadManager();
        DataProxy.getInstance().addDataEventListener((event, reply) -> {
            int resId = UploadManager.getInstance().getLoadingResId();
            if (event == 0 && resId > 0)
            {
                DataItem item = new DataItem();
                item.setExtendID(reply.mXmlInfo.getBodyAttribute("soundrecordid"));
                item.setUserID(EvAppState.getInstance().getCustomID());
                ResManager.getInstance().UpdateResDetail(resId, item, true);
            }
            UploadManager.getInstance().releaseSemaphore(event == 0 && resId > 0);
        }, "D506");
        try
        {
            AccountTest.addUser(server, "sharer01", "secret1");
            List<Boolean> heard = AccountTest.logIn(ui, "sharer01", "secret1");
            Ui.idleUntil(() -> !heard.isEmpty());
            // a grant list with no valid service leaves the page on none
            EvAppState.setGrantTypeList(host, "4");

            ShareEditPage.SharePageParam param = new ShareEditPage.SharePageParam(1);
            param.resId = recording("101_share");
            param.shareParam = new ShareEditPage.ShareParam();
            param.shareParam.score = "80.5";
            param.shareParam.songId = "101";
            param.shareParam.songName = "月亮代表我的心";
            ui.open(ShareEditPage.class, param);
            Ui.idleUntil(() -> ui.text(R.id.content).startsWith("我在K歌助手演唱了《月亮代表我的心》，得分80.5"));
            ui.click(R.id.sina);
            assertEquals("0", EvAppState.getGrantTypeList(host, ""));

            int posts = Weibo.POSTS.size();
            ui.rightButton().performClick();
            ui.waitFor(FrameworkTest.FirstPage.class);
            Ui.idleUntil(() -> Weibo.POSTS.size() > posts);
            String recordId = ResManager.getInstance().getRecordExtendIdWithResId(param.resId);
            String pic = EvFilePath.getLocalFileDir() + recordId + ".jpg";
            assertEquals("photo:我在K歌助手演唱了《月亮代表我的心》，得分80.5，快来听听吧！ "
                + TransferMessages.files().url("/record/" + recordId + "/record.mp3") + ":" + pic, Weibo.POSTS.get(posts));
            assertTrue(new File(pic).length() > 0);
        }
        finally
        {
            DownloadManager.finiDownloadManager();
            UploadManager.finiUploadManager();
            DBManager.finiDBManager();
        }
    }
}
