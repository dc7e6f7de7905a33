/*
 * Drives the account pages through a PageDriver on a Robolectric host activity, with KtvStubServer
 * answering. It checks both what the pages show and what lands in the server's users table and the
 * app's saved user info. setUp starts the server, initializes Net and sharing, and opens a first
 * page so that later pages stack on top of it. addUser and logIn are static so ShareTest can reuse
 * them to seed a member and sign in.
 */
package com.cynonex.CommonUI.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.cynonex.CommonUI.view.EvPage;
import com.cynonex.CommonUI.view.PageDriver;
import com.cynonex.EvFramework.FrameworkTest;
import com.cynonex.Ui;
import com.cynonex.common.EvShare.EvShare;
import com.cynonex.common.R;
import com.cynonex.common.data.MD5Convert;
import com.cynonex.common.net.Net;
import com.cynonex.common.utils.EvAppState;
import com.cynonex.stubserver.KtvStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The account pages against the stand-in server: register, log in, member details, password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest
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
        ui = new PageDriver(host);
        // A page underneath, so a page that closes after success leaves FirstPage on top, as
        // registerByPhoneThenLogIn checks.
        ui.open(FrameworkTest.FirstPage.class, new EvPage.EvPageParam(1));
    }

    @After
    public void tearDown()
    {
        Net.reset();
    }

    static void toast(String text)
    {
        // Passes once the latest toast equals text; String.valueOf turns "no toast yet" into the
        // text "null" rather than a null that equals would reject.
        Ui.idleUntil(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    private SharedPreferences userInfo()
    {
        // The preferences file the login code saves the password digest and nickname into.
        return host.getSharedPreferences("EvUserInfo", Context.MODE_PRIVATE);
    }

    private Map<String, String> user(String column, String value) throws Exception
    {
        // Scans every row of the server's users table and returns the first whose column equals
        // value, or null; value must not be null.
        for (Map<String, String> u : server.data.load("users").values())
        {
            if (value.equals(u.get(column)))
            {
                return u;
            }
        }
        return null;
    }

    /** A member the server already holds. */
    static Map<String, String> addUser(KtvStubServer server, String name, String password) throws Exception
    {
        Map<String, String> u = new LinkedHashMap<>();
        u.put("customerid", server.data.newId(server.data.load("users")));
        u.put("loginname", name);
        u.put("phoneno", "");
        // The server keeps the MD5 digest of the password, which is what the later assertions
        // compare.
        u.put("loginpsw", MD5Convert.toMd5(password));
        u.put("nickname", "nick" + name);
        server.data.load("users").put(u.get("customerid"), u);
        return u;
    }

    /** Opens the login page, logs in, and returns what its listener heard. */
    static List<Boolean> logIn(PageDriver ui, String name, String password)
    {
        List<Boolean> heard = new ArrayList<>();
        UserLoginPage.UserLoginPageParam param = new UserLoginPage.UserLoginPageParam(1);
        // Records each login outcome; the list stays empty until the login page reports.
        param.onLoginResultListener = (ok, p) -> heard.add(ok);
        ui.open(UserLoginPage.class, param);
        ui.type(R.id.UserLoginPage_main_userNameEdit, name);
        ui.type(R.id.UserLoginPage_main_passwordEdit, password);
        ui.click(R.id.UserLoginPage_main_login);
        // Returns right after the click, so callers must wait for the list to fill.
        return heard;
    }

    @Test
    public void registerByPhoneThenLogIn() throws Exception
    {
        String phone = "13912345678";
        List<Boolean> heard = new ArrayList<>();
        UserLoginPage.UserLoginPageParam param = new UserLoginPage.UserLoginPageParam(1);
        param.onLoginResultListener = (ok, p) -> heard.add(ok);
        ui.open(UserLoginPage.class, param);
        ui.click(R.id.UserLoginPage_main_register);
        ui.waitFor(UserRegisterPhoneNumberPage.class);
        ui.type(R.id.user_register_phone_num_edit, phone);
        ui.click(R.id.user_register_next_btn);
        ui.waitFor(UserRegisterValidateCodePage.class);
        // First a code that cannot match, so the error toast is checked before the real code is
        // typed.
        ui.type(R.id.user_register_validate_edit, "000000x");
        ui.click(R.id.user_register_next_btn);
        toast("验证码错误");
        // The code the server generated for this phone, read from its validatecodes table.
        ui.type(R.id.user_register_validate_edit, server.data.table("validatecodes").get(phone).get("code"));
        ui.click(R.id.user_register_next_btn);
        ui.waitFor(UserRegisterPasswdPage.class);
        ui.type(R.id.user_register_passwd_first_edit, "secret1");
        ui.type(R.id.user_register_passwd_second_edit, "secret1");
        ui.click(R.id.user_register_finish_btn);
        toast("注册完成");
        ui.waitFor(UserLoginPage.class);
        assertEquals(MD5Convert.toMd5("secret1"), user("phoneno", phone).get("loginpsw"));
        // a seeded member keeps his row: the new member has an id of his own
        assertEquals("1001", user("phoneno", "13800000001").get("customerid"));

        // Registration returns to the same login page with its listener, so this login reports to
        // heard.
        ui.type(R.id.UserLoginPage_main_userNameEdit, phone);
        ui.type(R.id.UserLoginPage_main_passwordEdit, "secret1");
        ui.click(R.id.UserLoginPage_main_login);
        Ui.idleUntil(() -> !heard.isEmpty());
        // Exactly one report, and it is a success.
        assertEquals(List.of(true), heard);
        assertTrue(EvAppState.getInstance().isLogin());
        assertEquals(user("phoneno", phone).get("customerid"), EvAppState.getInstance().getCustomID());
        assertEquals(MD5Convert.toMd5("secret1"), userInfo().getString("password_digest", ""));
        // A member who registered by phone has the phone number saved as the nickname.
        assertEquals(phone, userInfo().getString("nickname", ""));
        assertTrue(ui.top() instanceof FrameworkTest.FirstPage);
    }

    @Test
    public void loginRefusesAnEmptyFieldAndAWrongPassword() throws Exception
    {
        addUser(server, "singer01", "right1");
        // An empty password first, then a wrong one; neither may log in or reach the listener.
        List<Boolean> heard = logIn(ui, "singer01", "");
        toast("请输入密码");
        ui.type(R.id.UserLoginPage_main_passwordEdit, "wrong1");
        ui.click(R.id.UserLoginPage_main_login);
        toast("密码错误");
        assertTrue(ui.top() instanceof UserLoginPage);
        assertFalse(EvAppState.getInstance().isLogin());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void quickRegisterRefusesATakenName() throws Exception
    {
        // The same name twice: the first attempt succeeds, and the second, with the name now
        // taken, gets the other toast.
        for (String expected : new String[] {"注册成功", "用户名已存在"})
        {
            ui.open(UserQuickRegisterPage.class, new EvPage.EvPageParam(1));
            ui.type(R.id.register_username, "quick01");
            ui.type(R.id.register_password, "secret1");
            ui.click(R.id.register);
            toast(expected);
        }
        // Only the first attempt's password is stored, and the page stays open after the refusal.
        assertEquals(MD5Convert.toMd5("secret1"), user("loginname", "quick01").get("loginpsw"));
        assertTrue(ui.top() instanceof UserQuickRegisterPage);
    }

    @Test
    public void showAndChangeTheDetailsAndThePassword() throws Exception
    {
        Map<String, String> u = addUser(server, "singer02", "right1");
        // Extra columns on the seeded row, set before login so the detail page can read them.
        u.put("birthday", "1990-05-17 00:00:00");
        u.put("sex", "1");
        List<Boolean> heard = logIn(ui, "singer02", "right1");
        Ui.idleUntil(() -> !heard.isEmpty());

        ui.open(UserDetailShowPage.class, new EvPage.EvPageParam(1));
        Ui.idleUntil(() -> "nicksinger02".equals(ui.text(R.id.UserDetailEditView_nickNameText)));
        // Only the date part of the stored birthday is shown.
        assertEquals("1990-05-17", ui.text(R.id.UserDetailEditView_birthdayText));
        // Sex "1" shows as the female label.
        assertEquals("女", ui.text(R.id.UserDetailEditView_sexText));

        // The title bar's right button leads from showing the details to editing them.
        ui.rightButton().performClick();
        ui.waitFor(UserDetailModifyPage.class);
        ui.type(R.id.UserDetailEditView_nickNameEdit, "新昵称");
        ui.click(R.id.UserDetailEditView_sexSelectorMale);
        ui.click(R.id.UserDetailEditView_Commit);
        ui.waitFor(UserDetailShowPage.class);
        Ui.idleUntil(() -> "新昵称".equals(ui.text(R.id.UserDetailEditView_nickNameText)));
        assertEquals("男", ui.text(R.id.UserDetailEditView_sexText));
        // The edit leaves the stored birthday with its time part and stores sex "0" for the male
        // selector.
        assertEquals("1990-05-17 00:00:00", u.get("birthday"));
        assertEquals("0", u.get("sex"));

        ui.rightButton().performClick();
        ui.waitFor(UserDetailModifyPage.class);
        // On the modify page, the right button opens the password change instead.
        ui.rightButton().performClick();
        ui.waitFor(UserModifyPasswdPage.class);
        // The wrong old password first; the new password typed here is kept for the second try.
        ui.type(R.id.user_modify_passwd_old_edit, "wrong1");
        ui.type(R.id.user_modify_passwd_first_edit, "newpass");
        ui.click(R.id.user_modify_finish_btn);
        toast("原密码错误");
        ui.type(R.id.user_modify_passwd_old_edit, "right1");
        ui.click(R.id.user_modify_finish_btn);
        toast("密码修改成功");
        ui.waitFor(UserDetailModifyPage.class);
        assertEquals(MD5Convert.toMd5("newpass"), u.get("loginpsw"));
        // The new digest reaches both the server row and the saved user info.
        assertEquals(MD5Convert.toMd5("newpass"), userInfo().getString("password_digest", ""));

        // Changing the phone reuses the register phone and code pages, then returns to the modify
        // page.
        ui.click(R.id.UserDetailEditView_phoneButton);
        ui.waitFor(UserRegisterPhoneNumberPage.class);
        ui.type(R.id.user_register_phone_num_edit, "13700001111");
        ui.click(R.id.user_register_next_btn);
        ui.waitFor(UserRegisterValidateCodePage.class);
        ui.type(R.id.user_register_validate_edit, server.data.table("validatecodes").get("13700001111").get("code"));
        ui.click(R.id.user_register_next_btn);
        toast("手机号修改成功");
        ui.waitFor(UserDetailModifyPage.class);
        Ui.idleUntil(() -> "13700001111".equals(ui.text(R.id.UserDetailEditView_phoneText)));
        assertEquals("13700001111", u.get("phoneno"));
    }
}
