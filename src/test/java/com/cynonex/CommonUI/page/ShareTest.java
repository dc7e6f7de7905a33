/*
 * Runs the app's HomeActivity through App.start and checks the share flows: binding each of four
 * services after logging in, and posting a saved recording from ShareEditPage. Services that log
 * in through a screen of their own are answered by answerLoginScreen, which builds that activity
 * from the started intent and hands its result back to HomeActivity. recording writes the audio
 * and score files and registers them in ResManager, and openShare opens the share page for one.
 * setUp clears any service login and seeds the member sharer01 that the tests log in with.
 */
package com.cynonex.CommonUI.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cynonex.CommonUI.activity.DoubanOauthActivity;
import com.cynonex.CommonUI.view.PageDriver;
import com.cynonex.MobileKTV.common.page.MainSongPage;
import com.cynonex.MobileKTVme.App;
import com.cynonex.MobileKTVme.activity.HomeActivity;
import com.cynonex.Ui;
import com.cynonex.common.DB.ResManager;
import com.cynonex.common.EvShare.EvShare;
import com.cynonex.common.EvShare.EvShare.ShareType;
import com.cynonex.common.Load.DataItem;
import com.cynonex.common.R;
import com.cynonex.common.utils.EvAppState;
import com.cynonex.common.utils.EvFilePath;
import com.cynonex.stubserver.KtvStubServer;
import com.cynonex.stubserver.TransferMessages;
import com.tencent.weibo.webview.OAuthV2AuthorizeWebView;
import com.weibo.net.Weibo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** Binding the social accounts and sharing a recording in the app's home screen, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest
{
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    private PageDriver ui;

    @Before
    public void setUp() throws Exception
    {
        controller = App.start();
        home = controller.get();
        EvShare.clearLogin();
        ui = new PageDriver(home);
        AccountTest.addUser(KtvStubServer.start(), "sharer01", "secret1");
    }

    @After
    public void tearDown()
    {
        App.stop(controller);
    }

    /** The login screen a service opened for result (Tencent 12, Douban 13) answers, back to HomeActivity. */
    private void answerLoginScreen(Class<? extends Activity> cls) throws Exception
    {
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        // Built and set up from the very intent HomeActivity sent, so it sees the same extras.
        Activity login = Robolectric.buildActivity(cls, started.intent).setup().get();
        // Only Douban needs the browser step; the Tencent screen's result is read as soon as it is
        // set up.
        if (login instanceof DoubanOauthActivity)
        {
            WebView web = (WebView) ((ViewGroup) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
            // Waits until the page has started loading the authorize address.
            Ui.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
            // the user agrees on the authorize page, which sends the browser on to revoke_token
            HttpsURLConnection page = (HttpsURLConnection) new URL(
                shadowOf(web).getLastLoadedUrl()).openConnection();
            // Redirects are not followed, so the 302 and its Location header can be read directly.
            page.setInstanceFollowRedirects(false);
            page.setSSLSocketFactory(trustAll());
            page.setHostnameVerifier((h, s) -> true);
            assertEquals(HttpURLConnection.HTTP_MOVED_TEMP, page.getResponseCode());
            // Passes the redirect target to the WebView's client as a page start, after which the
            // login activity is expected to finish.
            shadowOf(web).getWebViewClient().onPageStarted(web, page.getHeaderField("Location"), null);
            Ui.idleUntil(login::isFinishing);
        }
        // Delivers whatever result code and intent the login activity set as HomeActivity's
        // activity result.
        shadowOf(home).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    private static javax.net.ssl.SSLSocketFactory trustAll() throws Exception
    {
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[] {new X509TrustManager()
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
        // Indexed by the ShareType's ordinal, so the buttons must be in the order of the enum's
        // constants.
        int[] buttons = {R.id.sina_weibo, R.id.qq_weibo, R.id.renren, R.id.douban};
        for (ShareType type : new ShareType[] {ShareType.TYPE_SINA, ShareType.TYPE_TENCENT, ShareType.TYPE_RENREN,
            ShareType.TYPE_DOUBAN})
        {
            // Cleared each round, so only one service is bound at a time and the grant list holds
            // just its ordinal.
            EvShare.clearLogin();
            List<Boolean> bound = new ArrayList<>();
            EvShare.bind(ui.top(), bound::add);
            // The login is typed only when the app is logged out; otherwise bind goes straight to
            // the bind page.
            if (!EvAppState.getInstance().isLogin())
            {
                ui.waitFor(UserLoginPage.class);
                ui.type(R.id.UserLoginPage_main_userNameEdit, "sharer01");
                ui.type(R.id.UserLoginPage_main_passwordEdit, "secret1");
                ui.click(R.id.UserLoginPage_main_login);
            }
            ui.waitFor(KmeBindWeiboPage.class);
            ui.click(buttons[type.ordinal()]);
            // Sina and Renren finish without a screen of their own; the other two log in through
            // an activity started for a result.
            if (type == ShareType.TYPE_TENCENT)
            {
                answerLoginScreen(OAuthV2AuthorizeWebView.class);
            }
            else if (type == ShareType.TYPE_DOUBAN)
            {
                answerLoginScreen(DoubanOauthActivity.class);
            }
            Ui.idleUntil(() -> !bound.isEmpty());
            assertEquals(List.of(true), bound);
            assertTrue(type.name(), EvShare.isLogin(type));
            // With only this service bound, the grant list is its ordinal as a string, for example
            // "1" for Tencent.
            assertEquals(String.valueOf(type.ordinal()), EvAppState.getGrantTypeList(home, ""));
            assertNotNull(EvShare.getShareAccessToken(type));
            if (type == ShareType.TYPE_RENREN)
            {
                // the session is kept under the app type HomeActivity sets (K歌)
                assertTrue(home.getSharedPreferences("EvRENREN_KGE", 0).contains("save_string"));
            }
            // Each round ends back on the song page, which the next round's bind starts from
            // through ui.top().
            ui.waitFor(MainSongPage.class);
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
        // Registers both files for song 101 under the given name and returns the resource id the
        // share page needs; the detail row carries the score 80.5.
        int resId = (int) ResManager.getInstance().addResData(new String[] {dir + name + ".mp3", dir + name + ".eur"},
            new int[] {3, 4}, "101", name);
        ResManager.getInstance().InsertResDetail(new DataItem(resId, null, 200, "2012.06.01 20:15:00", 80.5f, null));
        return resId;
    }

    /** The share page of a new recording of song 101. */
    private ShareEditPage.SharePageParam openShare(String name) throws Exception
    {
        ShareEditPage.SharePageParam param = new ShareEditPage.SharePageParam(1);
        param.resId = recording(name);
        param.shareParam = new ShareEditPage.ShareParam();
        // The score and song name are what the default share text is built from, as the tests
        // below check.
        param.shareParam.score = "80.5";
        param.shareParam.songId = "101";
        param.shareParam.songName = "月亮代表我的心";
        ui.open(ShareEditPage.class, param);
        return param;
    }

    @Test
    public void shareALocalRecordingToTheChosenService() throws Exception
    {
        List<Boolean> heard = AccountTest.logIn(ui, "sharer01", "secret1");
        Ui.idleUntil(() -> !heard.isEmpty());
        // a grant list with no valid service leaves the page on none
        EvAppState.setGrantTypeList(home, "4");

        ShareEditPage.SharePageParam param = openShare("101_share");
        // The default text the page fills in from the song name and score.
        String text = "我在K歌助手演唱了《月亮代表我的心》，得分80.5，快来听听吧！";
        Ui.idleUntil(() -> ui.text(R.id.content).equals(text));
        ui.click(R.id.sina);
        // Choosing Sina rewrites the grant list to its ordinal.
        assertEquals("0", EvAppState.getGrantTypeList(home, ""));

        // Posts are counted before sending, so the new post is the one at this index.
        int posts = Weibo.POSTS.size();
        ui.rightButton().performClick();
        ui.waitFor(MainSongPage.class);
        Ui.idleUntil(() -> Weibo.POSTS.size() > posts);
        String recordId = ResManager.getInstance().getRecordExtendIdWithResId(param.resId);
        String pic = EvFilePath.getLocalFileDir() + recordId + ".jpg";
        // The post carries the text, the recording's mp3 address on the file server and the path
        // of a picture saved under the record id, and that picture must not be empty.
        assertEquals("photo:" + text + " " + TransferMessages.files().url("/record/" + recordId + "/record.mp3") + ":"
            + pic, Weibo.POSTS.get(posts));
        assertTrue(new File(pic).length() > 0);
    }

    @Test
    public void typedTextSurvivesAnotherPageOnTop() throws Exception
    {
        List<Boolean> heard = AccountTest.logIn(ui, "sharer01", "secret1");
        Ui.idleUntil(() -> !heard.isEmpty());
        openShare("101_keep");
        Ui.idleUntil(() -> ui.text(R.id.content).startsWith("我在K歌助手"));
        ui.type(R.id.content, "我自己的话");
        // another page over the share page, then back: the page resumes
        ui.open(KmeBindWeiboPage.class, new KmeBindWeiboPage.KmeBindPageParam(1));
        ui.top().finish();
        ui.waitFor(ShareEditPage.class);
        // Idles two more seconds, so a late reload of the default text would overwrite the typed
        // words before the check.
        long until = System.currentTimeMillis() + 2000;
        Ui.idleUntil(() -> System.currentTimeMillis() > until);
        assertEquals("我自己的话", ui.text(R.id.content));
    }

    @Test
    public void aPostTheServiceRefusesIsToldAsAFailure() throws Exception
    {
        List<Boolean> heard = AccountTest.logIn(ui, "sharer01", "secret1");
        Ui.idleUntil(() -> !heard.isEmpty());
        EvAppState.setGrantTypeList(home, "4");
        openShare("101_refused");
        Ui.idleUntil(() -> ui.text(R.id.content).startsWith("我在K歌助手"));
        ui.click(R.id.qq);
        answerLoginScreen(OAuthV2AuthorizeWebView.class);
        // The binding must exist before its token is withdrawn below.
        Ui.idleUntil(() -> EvShare.isLogin(ShareType.TYPE_TENCENT));
        // the user withdraws the app's access on the service before the post
        OAuthV2AuthorizeWebView.TOKENS.clear();
        ui.rightButton().performClick();
        ui.waitFor(MainSongPage.class);
        // The failed post is reported by a failure toast.
        Ui.idleUntil(() -> "分享到腾讯微博：失败！".equals(ShadowToast.getTextOfLatestToast()));
    }
}
