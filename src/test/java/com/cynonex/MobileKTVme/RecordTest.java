/*
 * Tests the Record tab, where local takes kept by ResManager are listed together with server
 * records from KtvStubServer. saveLocalTake writes two one-byte files under EvFilePath's local
 * directory and registers them, with a detail row, as one resource. The first test starts logged
 * out, logs in through the page, deletes a server record in edit mode, then uses the row menu that
 * `menu` opens. The second test enlarges the server list so record 5001 arrives on the second
 * page, and links a local take to 5001 through its ExtendID.
 */
package com.cynonex.MobileKTVme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.EditText;
import android.widget.ImageButton;

import com.cynonex.CommonUI.page.KmeBindWeiboPage;
import com.cynonex.CommonUI.page.UserLoginPage;
import com.cynonex.EvFramework.EvUIKit.view.EvTableView;
import com.cynonex.EvFramework.EvUIKit.view.widget.EvDragUpdateTableView;
import com.cynonex.MobileKTV.common.page.RecordSongPage;
import com.cynonex.MobileKTV.intonation.page.IntonationPage;
import com.cynonex.MobileKTVme.activity.HomeActivity;
import com.cynonex.Ui;
import com.cynonex.common.DB.ResManager;
import com.cynonex.common.Load.DataItem;
import com.cynonex.common.R;
import com.cynonex.common.utils.EvAppState;
import com.cynonex.common.utils.EvFilePath;
import com.cynonex.stubserver.KtvStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RecordTest
{
    /** A take saved on the phone, as the singing page saves it. */
    private static int saveLocalTake() throws Exception
    {
        // mkdirs so the writes succeed on a fresh file tree. When the directory already exists, it
        // does nothing.
        String dir = EvFilePath.getLocalFileDir();
        new File(dir).mkdirs();
        String[] files = {dir + "103_take.mp3", dir + "103_take.eur"};
        for (String f : files)
        {
            // One byte is enough for each file to exist on disk.
            Files.write(new File(f).toPath(), new byte[] {1});
        }
        // Types 3 and 4 pair with the mp3 and eur paths in that order, under song id "103". The
        // returned id keys the detail row below.
        int resId = (int) ResManager.getInstance().addResData(files, new int[] {3, 4}, "103", "童年");
        DataItem detail = new DataItem();
        detail.setResID(resId);
        detail.setTimeLength(60);
        detail.setScore(77.5f);
        // Uses the dotted date format; the second test overwrites this time to place the take
        // among server rows.
        detail.setResTime("2030.01.01 10:00:00");
        ResManager.getInstance().InsertResDetail(detail);
        return resId;
    }

    @Test
    public void loginThenLocalAndServerRecordsWithTheRowMenuAndDelete() throws Exception
    {
        App.storeLogin("1001");
        // Clearing the user preferences after storeLogin removes that login, so the app starts
        // logged out.
        RuntimeEnvironment.getApplication().getSharedPreferences("EvUserInfo", 0).edit().clear().commit();
        ActivityController<HomeActivity> controller = App.start();
        HomeActivity home = controller.get();
        // Saved after the activity starts, yet the tab still lists "童年" once opened.
        saveLocalTake();
        App.tab(home, HomeActivity.TabIndex.Index_Record);
        App.page(home, RecordSongPage.class);
        App.shows(home, "童年");

        // logged out: the login button opens the login page
        home.findViewById(R.id.btn_login).performClick();
        App.page(home, UserLoginPage.class);
        ((EditText) home.findViewById(R.id.UserLoginPage_main_userNameEdit)).setText("13800000001");
        ((EditText) home.findViewById(R.id.UserLoginPage_main_passwordEdit)).setText("secret1");
        home.findViewById(R.id.UserLoginPage_main_login).performClick();
        App.page(home, RecordSongPage.class);
        App.shows(home, "小幸运");
        App.shows(home, "甜蜜蜜");
        App.shows(home, "月亮代表我的心");

        // edit mode: deleting a server record (D514)
        App.clickText("编辑");
        EvTableView table = App.table(home);
        // Row 3 of section 0 is the "月亮代表我的心" record, which disappears and is removed from the
        // stub's records as 5001.
        table.getEditModeDeleteProtocol().onDeleteCell(table, 0, 3);
        Ui.idleUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        Ui.idleUntil(() -> !App.texts(home).contains("月亮代表我的心"));
        assertNull(KtvStubServer.start().data.table("records").get("5001"));
        App.clickText("完成");

        // the row menu: share, re-sing and replay
        menu(home, 0, 0);
        App.page(home, KmeBindWeiboPage.class);
        App.back(home);
        App.page(home, RecordSongPage.class);

        menu(home, 1, 2);
        App.page(home, IntonationPage.class);
        // The singing page can stack pages, so the test goes back at most three times until the
        // record page is in front again.
        for (int i = 0; i < 3 && !(home.getForegroundPage() instanceof RecordSongPage); i++)
        {
            App.back(home);
        }
        App.page(home, RecordSongPage.class);

        menu(home, 2, 1);
        App.page(home, IntonationPage.class);
        App.stop(controller);
    }

    @Test
    public void aRecordOnTheSecondPageFoldsIntoItsOwnLocalRow() throws Exception
    {
        // 19 newer server records put 5001 on the second page of D508 (20 a page)
        Map<String, Map<String, String>> records = KtvStubServer.start().data.load("records");
        // i runs from 10 to 28, giving 19 copies of 5004 with ids 6010 to 6028 and dates
        // 2013-01-10 to 2013-01-28. Two-digit values keep every id and date well formed, and 6028
        // is the newest.
        for (int i = 10; i < 29; i++)
        {
            // Copies 5004 so the original record stays unchanged.
            Map<String, String> r = new LinkedHashMap<String, String>(records.get("5004"));
            r.put("soundrecordid", "60" + i);
            r.put("uploaddatetime", "2013-01-" + i + " 20:00:00");
            records.put("60" + i, r);
        }
        App.storeLogin("1001");
        ActivityController<HomeActivity> controller = App.start();
        HomeActivity home = controller.get();
        Ui.idleUntil(() -> EvAppState.getInstance().isLogin());
        List<DataItem> earlier = new ArrayList<DataItem>();
        ResManager.getInstance().getLocalRecordList(earlier);
        // Removes every local take already in ResManager, so only the take saved below can match a
        // server record.
        for (DataItem item : earlier)
        {
            ResManager.getInstance().deleteFile(item.getResID());
        }
        // the take on the phone that was uploaded as 5001; its time sorts it below the 2013 rows
        int resId = saveLocalTake();
        DataItem detail = new DataItem();
        // ExtendID "5001" links this take to server record 5001.
        detail.setExtendID("5001");
        detail.setResTime("2012.06.01 20:15:00");
        ResManager.getInstance().UpdateResDetail(resId, detail);

        App.tab(home, HomeActivity.TabIndex.Index_Record);
        App.page(home, RecordSongPage.class);
        EvTableView table = App.table(home);
        // The 2013-01-28 row is the newest, so its text plus no loading text means the first page
        // is shown.
        Ui.idleUntil(() -> App.texts(home).contains("2013-01-28 20:00:00") && App.inWindows("加载中...") == null);
        int rows = table.getDataSource().numberOfRow(table, 0);
        // the list pulled up past its end asks for the next page
        EvDragUpdateTableView drag = (EvDragUpdateTableView) table;
        // Calls the listener the pull-up gesture would fire, asking for the next page.
        drag.getOnDragViewBottomActionListener().onDragViewConfirmUpdate(drag);
        // Waits for exactly one more row than the first page held.
        Ui.idleUntil(() -> table.getDataSource().numberOfRow(table, 0) == rows + 1);

        // the newest server record, row 0, deletes itself, not 5001
        App.clickText("编辑");
        // Row 0 is 6028. The asserts require that 6028 is deleted on the server while 5001, linked
        // to the local take, stays.
        table.getEditModeDeleteProtocol().onDeleteCell(table, 0, 0);
        Ui.idleUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(KtvStubServer.start().data.table("records").get("6028"));
        assertNotNull(KtvStubServer.start().data.table("records").get("5001"));
        App.stop(controller);
    }

    /** Taps a button of the menu (share, replay, re-sing) that a row opens when tapped. */
    private static void menu(HomeActivity home, int row, int button)
    {
        // Waits out any loading text before tapping, so the tap reaches the row.
        Ui.idleUntil(() -> App.inWindows("加载中...") == null);
        List<ImageButton> before = App.findAll(home.getWindow().getDecorView(), ImageButton.class, new ArrayList<ImageButton>());
        List<ImageButton> menu = new ArrayList<ImageButton>();
        // Tries up to three taps until three ImageButtons have appeared that were not there
        // before. removeAll leaves only the menu's buttons, in the order found. If fewer than
        // three appear, get throws for a high index.
        for (int i = 0; i < 3 && menu.size() < 3; i++)
        {
            App.select(home, 0, row);
            menu = App.findAll(home.getWindow().getDecorView(), ImageButton.class, new ArrayList<ImageButton>());
            menu.removeAll(before);
        }
        menu.get(button).performClick();
    }
}
