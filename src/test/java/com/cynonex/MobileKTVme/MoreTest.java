/*
 * Drives the More tab of HomeActivity under Robolectric against KtvStubServer, checking that each
 * row opens its page or changes app state. The D008 handler shares the mutable `version` map and
 * the `checks` counter with the test body: its first call fails, and later calls compare the sent
 * version with the map. Calls are ordered around that counter, so the automatic check at launch is
 * spent before the row's own check runs. The second test starts from a stored login, shows the
 * member row, and logs out through a confirm dialog.
 */
package com.cynonex.MobileKTVme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.cynonex.CommonUI.page.MorePage;
import com.cynonex.CommonUI.page.SoftWareDetailShowPage;
import com.cynonex.CommonUI.page.UserDetailShowPage;
import com.cynonex.CommonUI.page.UserLoginPage;
import com.cynonex.CommonUI.page.UserRegisterPhoneNumberPage;
import com.cynonex.CommonUI.page.UserRegisterValidateCodePage;
import com.cynonex.CommonUI.view.TopView;
import com.cynonex.MobileKTVme.activity.HomeActivity;
import com.cynonex.Ui;
import com.cynonex.common.R;
import com.cynonex.common.utils.EvAppState;
import com.cynonex.common.utils.PushServiceManager;
import com.cynonex.stubserver.KtvStubServer;
import com.umeng.fb.UMFeedbackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MoreTest
{
    @Test
    public void rowsOpenTheirPagesSwitchPushAndCheckTheVersion() throws Exception
    {
        // the fifth start checks the version by itself; that check fails
        KtvStubServer server = KtvStubServer.start();
        // The handler reads this same map on every call, so the puts further down change later
        // replies without registering the handler again.
        Map<String, String> version = server.data.load("versions").get("1");
        // A one-element array lets the lambda increment a count of D008 calls. The waits below
        // read that count.
        int[] checks = {0};
        server.handle("D008", (req, rep) -> {
            // Post-increment means only the call made while the count is still 0 fails. Every
            // later call falls through to the comparison.
            if (checks[0]++ == 0)
            {
                rep.fail(1, "服务器忙");
                return;
            }
            // If the record holds "1.1" and the app sends anything else, newversion is "1.1". If
            // the two are equal, newversion is empty, and the app answers that with the
            // latest-version toast.
            boolean newer = !version.get("version").equals(req.get("version"));
            rep.put("newversion", newer ? version.get("version") : "").put("url", version.get("url"));
        });
        // Committed before App.start so the count is in place when the app reads it at launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("EvStartCountInfo", 0).edit()
                .putString("start_count", "4").commit();
        ActivityController<HomeActivity> controller = App.start();
        HomeActivity home = controller.get();
        App.tab(home, HomeActivity.TabIndex.Index_More);
        App.page(home, MorePage.class);
        App.shows(home, "点歌助手");

        // the login row when logged out
        App.select(home, 0, 0);
        App.page(home, UserLoginPage.class);
        App.back(home);
        App.page(home, MorePage.class);

        // the push switch
        assertTrue(PushServiceManager.isServiceEnabled(home));
        App.select(home, 1, 0);
        assertFalse(PushServiceManager.isServiceEnabled(home));
        App.select(home, 1, 0);
        assertTrue(PushServiceManager.isServiceEnabled(home));

        // a recommended app and its detail (D526)
        App.select(home, 2, 0);
        App.page(home, SoftWareDetailShowPage.class);
        App.shows(home, "在包厢里用手机点歌、切歌、调音量。");
        App.back(home);

        // help and about
        App.page(home, MorePage.class);
        App.select(home, 3, 0);
        App.page(home, SoftWareDetailShowPage.class);
        App.shows(home, "示例网 版权所有");
        App.back(home);

        // user feedback: an empty message refused, a typed one sent
        App.page(home, MorePage.class);
        App.select(home, 3, 2);
        Dialog feedback = ShadowDialog.getLatestDialog();
        // With the EditText still empty, the send button only raises a toast and leaves the dialog
        // open.
        App.find(feedback.getWindow().getDecorView(), Button.class).performClick();
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isShowing());
        App.find(feedback.getWindow().getDecorView(), EditText.class).setText("希望多些老歌");
        App.find(feedback.getWindow().getDecorView(), Button.class).performClick();
        assertTrue(UMFeedbackService.MESSAGES.contains("希望多些老歌"));
        assertFalse(feedback.isShowing());

        // the version check: the latest version, then a newer one offered for update
        App.page(home, MorePage.class);
        // Waiting until exactly one call has been made means the failing launch check is done. The
        // tap below is then the second call and gets a real reply.
        Ui.idleUntil(() -> checks[0] == 1);
        App.select(home, 3, 1);
        Ui.idleUntil(() -> "当前是最新版本！".equals(ShadowToast.getTextOfLatestToast()));
        // The progress text must leave the windows before the next tap, so the two checks don't
        // overlap.
        Ui.idleUntil(() -> App.inWindows("检查新版本...") == null);
        // The record now differs from the version the app sent a moment ago, so the next reply
        // offers "1.1" with this url.
        version.put("version", "1.1");
        version.put("url", "http://127.0.0.1/kme-1.1.apk");
        App.select(home, 3, 1);
        Ui.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("软件更新", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.settle();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // A null component makes this an implicit VIEW intent for the download url, not a start of
        // an app page.
        assertNull(open.getComponent());
        assertEquals("http://127.0.0.1/kme-1.1.apk", open.getDataString());

        // on the registration pages the top bar's 会员登录 opens no scanner
        App.select(home, 0, 0);
        App.page(home, UserLoginPage.class);
        App.withText(home.getWindow().getDecorView(), home.getString(R.string.UserLoginPage_main_register)).performClick();
        App.page(home, UserRegisterPhoneNumberPage.class);
        ((EditText) home.findViewById(R.id.user_register_phone_num_edit)).setText("13912345678");
        // An 11-digit number in the field lets the next button move on to the validation-code
        // page.
        home.findViewById(R.id.user_register_next_btn).performClick();
        App.page(home, UserRegisterValidateCodePage.class);
        Button login = App.find(home.getWindow().getDecorView(), TopView.class).getRightButton();
        assertEquals("会员登录", login.getText().toString());
        login.performClick();
        // The top bar's button on this page must start no activity at all, so no intent is queued.
        assertNull(shadowOf(home).getNextStartedActivity());
        App.stop(controller);
    }

    @Test
    public void loggedInShowsTheMemberAndLogsOut() throws Exception
    {
        // The login is stored before start. The wait below lets the app finish logging in before
        // the More tab is read.
        App.storeLogin("1001");
        ActivityController<HomeActivity> controller = App.start();
        HomeActivity home = controller.get();
        Ui.idleUntil(() -> EvAppState.getInstance().isLogin());
        App.tab(home, HomeActivity.TabIndex.Index_More);
        App.page(home, MorePage.class);
        App.shows(home, "退出K米帐号");

        App.select(home, 0, 0);
        App.page(home, UserDetailShowPage.class);
        App.back(home);
        App.page(home, MorePage.class);

        App.select(home, 0, 1);
        // Row (0, 1) asks for confirmation, and the logout happens only after "确认".
        App.clickText("确认");
        assertFalse(EvAppState.getInstance().isLogin());
        // The digest becomes an empty string, not absent: an absent key would return the null
        // default.
        assertEquals("", home.getSharedPreferences("EvUserInfo", 0).getString("password_digest", null));
        // Scrolls back to the top so row 0 is laid out before its text is checked.
        App.table(home).scrollItemToPosition(0, 0, 0);
        App.shows(home, "登录K米帐号");
        App.stop(controller);
    }
}
