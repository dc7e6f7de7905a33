/*
 * Starts the app through App against the stub server and checks the home screen: its five tabs and
 * exit dialog, the rank tab's login and rank pages, push messages turned into notifications, and a
 * process restored straight into HomeActivity. tapPushNotification serves both push tests. It sets
 * the device id that the topic is built from, starts the service the app asked for and publishes
 * until a notification exists. It then replays that notification's intent through main and resumes
 * the same home controller.
 */
package com.cynonex.MobileKTVme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import com.cynonex.CommonUI.page.UserLoginPage;
import com.cynonex.CommonUI.view.BottomView;
import com.cynonex.MobileKTV.common.page.MainSongPage;
import com.cynonex.MobileKTVme.activity.HomeActivity;
import com.cynonex.MobileKTVme.activity.main;
import com.cynonex.MobileKTVme.page.RankDetailPage;
import com.cynonex.MobileKTVme.page.RankPage;
import com.cynonex.Ui;
import com.cynonex.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest
{
    @Test
    public void startsToTheSongListWithFiveTabsAndAsksBeforeExiting() throws Exception
    {
        ActivityController<HomeActivity> controller = App.start();
        HomeActivity home = controller.get();
        assertEquals(5, App.find(home.getWindow().getDecorView(), BottomView.class).getTabCount());
        App.shows(home, "月亮代表我的心");
        App.shows(home, "流行金曲");

        // Back does not finish the activity at once: the exit dialog must be confirmed with its
        // positive button before home is finishing.
        App.back(home);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("退出程序", shadowOf(exit).getTitle().toString());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.settle();
        assertTrue(home.isFinishing());
        App.stop(controller);
    }

    @Test
    public void rankTabAsksForALoginThenShowsMyRanksAndASongsRank() throws Exception
    {
        // storeLogin gives customer 1001 a password in the stub data; clearing the preferences
        // right after removes the stored login, so no auto-login happens and the rank tab shows
        // the login page.
        App.storeLogin("1001");
        RuntimeEnvironment.getApplication().getSharedPreferences("EvUserInfo", 0).edit().clear().commit();
        ActivityController<HomeActivity> controller = App.start();
        HomeActivity home = controller.get();
        App.tab(home, HomeActivity.TabIndex.Index_Rank);
        // The typed number must be customer 1001's phoneno in the stub data, since only that user
        // was given the password.
        App.page(home, UserLoginPage.class);
        ((EditText) home.findViewById(R.id.UserLoginPage_main_userNameEdit)).setText("13800000001");
        ((EditText) home.findViewById(R.id.UserLoginPage_main_passwordEdit)).setText("secret1");
        home.findViewById(R.id.UserLoginPage_main_login).performClick();

        // A successful login is expected to bring RankPage to front, showing the user's global
        // rank and a song.
        App.page(home, RankPage.class);
        App.shows(home, "全球排名第2位");
        App.shows(home, "甜蜜蜜");
        // Tapping row 0 of section 0 of the rank table opens that song's RankDetailPage.
        App.select(home, 0, 0);
        App.page(home, RankDetailPage.class);
        App.shows(home, "1.大伟");
        App.shows(home, "2.小明");
        App.stop(controller);
    }

    /** A push message for this device, then the user taps its notification: the home screen comes back. */
    private static ActivityController<HomeActivity> tapPushNotification(String device, String json) throws Exception
    {
        // The id is set before start because the test publishes to km- followed by this same id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, device);
        ActivityController<HomeActivity> controller = App.start();
        HomeActivity home = controller.get();
        // The app asks for the push service on its own after start; the test waits for that
        // request and then plays the host starting it.
        Ui.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        App.startRequestedService();
        NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // publishUntil republishes every 100 ms because the service subscribes only after
        // connecting; it stops once any notification exists.
        App.publishUntil("km-" + device, json, () -> !shadowOf(nm).getAllNotifications().isEmpty());

        // the notification opens the start screen, which brings the home screen back
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // Home is paused and stopped as when another screen comes to the front, then main is built
        // from the intent saved in the notification's PendingIntent.
        controller.pause().stop();
        ActivityController<main> start = Robolectric.buildActivity(main.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
        // the app runs already: no second start-up, so the network is watched once
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION)).size());
        Ui.idleUntil(() -> shadowOf(start.get()).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(start.get()).getNextStartedActivity().getComponent().getClassName());
        // main must forward to HomeActivity; the existing controller is then restarted and resumed
        // instead of building a second HomeActivity.
        controller.restart().resume();
        Ui.settle();
        return controller;
    }

    @Test
    public void pushMessageBecomesANotificationThatShowsItsDialog() throws Exception
    {
        // For type 1, the dialog's message is the msg field of the JSON.
        ActivityController<HomeActivity> controller = tapPushNotification("dev9",
                "{\"id\":\"1\",\"type\":\"1\",\"msg\":\"今晚八折\",\"url\":\"\",\"ver\":\"\"}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示消息", shadowOf(dialog).getTitle().toString());
        assertEquals("今晚八折", shadowOf(dialog).getMessage().toString());
        App.stop(controller);
    }

    @Test
    public void anUpdateOfferOfTheInstalledVersionShowsNoDialog() throws Exception
    {
        // the installed version is 1.0; the offer names it with one part fewer
        ActivityController<HomeActivity> controller = tapPushNotification("dev8",
                "{\"id\":\"2\",\"type\":\"2\",\"msg\":\"新版本\",\"url\":\"\",\"ver\":\"1\"}");
        // Robolectric resets its latest-dialog record between tests, so null means no AlertDialog
        // was created here at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        App.stop(controller);
    }

    @Test
    public void aProcessRestoredStraightIntoTheHomeScreenStillLoadsTheSongs() throws Exception
    {
        // This path skips App.start, so newProcess is called directly to clear the push manager's
        // instance and start the stub server.
        App.newProcess();
        // Android brings the task back in a new process without the start screen, which had finished
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        Ui.idleUntil(() -> App.withText(controller.get().getWindow().getDecorView(), "月亮代表我的心") != null);
        App.stop(controller);
    }
}
