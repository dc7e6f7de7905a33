/*
 * Drives the download page end to end against the stub server. Songs are queued straight through
 * the download manager, then the test pauses all, resumes one from its row button, starts all and
 * deletes one in edit mode, checking each step both in ResManager's download list and in the texts
 * on screen. The stub's D504 handler holds back song 102 on a latch, so that song is still loading
 * when pause-all runs. status and rowOf both read that same list, so row indexes follow its order.
 */
package com.cynonex.MobileKTVme;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.cynonex.EvFramework.EvUIKit.view.EvButton;
import com.cynonex.EvFramework.EvUIKit.view.EvTableView;
import com.cynonex.MobileKTV.common.page.MainSongPage;
import com.cynonex.MobileKTVme.activity.HomeActivity;
import com.cynonex.MobileKTVme.page.DownloadPage;
import com.cynonex.Ui;
import com.cynonex.common.DB.ResManager;
import com.cynonex.common.Load.DataItem;
import com.cynonex.common.Load.DownloadManager;
import com.cynonex.common.Load.LoadEventHandler;

import com.cynonex.stubserver.KtvStubServer;
import com.cynonex.stubserver.TransferMessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
    /**
     * Each row holds id, song name and singer; the id becomes the record's song id, the load
     * parameter's key and the songid the D504 handler receives.
     */
    private static final String[][] SONGS = {{"101", "月亮代表我的心", "邓丽君"}, {"102", "甜蜜蜜", "邓丽君"},
            {"103", "童年", "罗大佑"}, {"104", "小幸运", "田馥甄"}};

    /** Queues a song package as the singing page does. */
    private static void download(String[] song)
    {
        DataItem info = new DataItem();
        info.setSongID(song[0]);
        info.setSongName(song[1]);
        info.setSingerName(song[2]);
        // The record goes into ResManager before the download is asked for; status and rowOf find
        // songs only through ResManager's download list.
        ResManager.getInstance().InsertSongInfo(info);
        LoadEventHandler.LoadParam param = new LoadEventHandler.LoadParam();
        param.key = song[0];
        DownloadManager.getInstance().downloadSong(song[0], param, 1);
    }

    private static int status(String songId)
    {
        // Returns the status of the song's entry in the download list, or -9 when the list has no
        // entry for it; the delete check at the end relies on that -9.
        List<DataItem> list = new ArrayList<DataItem>();
        ResManager.getInstance().getDownloadSongList(list);
        for (DataItem item : list)
        {
            if (item.getSongID().equals(songId))
            {
                return item.getResStatus();
            }
        }
        return -9;
    }

    /** The pause or resume button the row of that song shows. */
    private static View rowButton(HomeActivity home, int row)
    {
        // The row is scrolled to and the UI settled before its cell is read from the table.
        App.table(home).scrollItemToPosition(0, row, 0);
        Ui.settle();
        List<EvButton> buttons = App.findAll(App.table(home).getCell(0, row), EvButton.class, new ArrayList<EvButton>());
        // findAll walks the cell in drawing order, so the last visible EvButton is taken as the
        // pause or resume button; a row without a visible button throws here.
        return buttons.get(buttons.size() - 1);
    }

    @Test
    public void listsDownloadsAndPausesResumesAndDeletesThem() throws Exception
    {
        // the server is slow to answer for song 102, so it is still loading while the rest wait
        CountDownLatch slow = new CountDownLatch(1);
        // Awaiting the latch holds back only the answer for 102, for at most 7 seconds; every
        // other id is answered at once with the same four file URLs.
        KtvStubServer.start().handle("D504", (req, rep) -> {
            String id = req.get("songid");
            if (id.equals("102"))
            {
                slow.await(7, TimeUnit.SECONDS);
            }
            rep.put("songid", id).put("audiofile_y", TransferMessages.songUrl(id, "ori.mp3"))
                    .put("audiofile_b", TransferMessages.songUrl(id, "acc.mp3"))
                    .put("soundaccuracyfile", TransferMessages.songUrl(id, "song.erc"))
                    .put("albumurl", TransferMessages.songUrl(id, "cover.jpg"));
        });
        ActivityController<HomeActivity> controller = App.start();
        HomeActivity home = controller.get();
        download(SONGS[0]);
        // Song 101 reaches status 3 before the other three are queued, so only 102 to 104 are
        // pending when pause-all runs.
        Ui.idleUntil(() -> status("101") == 3);
        for (int i = 1; i < 4; i++)
        {
            download(SONGS[i]);
        }
        App.tab(home, HomeActivity.TabIndex.Index_Download);
        App.page(home, DownloadPage.class);
        App.shows(home, "小幸运");

        // pause all: the songs waiting for their turn stop
        App.clickText("我的收藏");
        App.clickText("全部暂停");
        Ui.idleUntil(() -> status("104") == 2);
        // The latch is released only after 104 shows status 2, so 102 is still held by the server
        // while pause-all runs.
        slow.countDown();
        for (int i = 1; i < 4; i++)
        {
            String id = SONGS[i][0];
            // Once released, 102 may end either paused or at 3, so each of the three is awaited
            // until it shows 2 or 3; only 103 and 104 are then asserted paused.
            Ui.idleUntil(() -> status(id) == 2 || status(id) == 3);
        }
        assertEquals(2, status("103"));
        assertEquals(2, status("104"));
        App.shows(home, "暂停");

        // resume one
        App.tab(home, HomeActivity.TabIndex.Index_SongList);
        App.page(home, MainSongPage.class);
        App.tab(home, HomeActivity.TabIndex.Index_Download);
        App.page(home, DownloadPage.class);
        // The index from ResManager's list is used as a row of section 0, so the table must show
        // the downloads in that list's order.
        int row = rowOf(home, "104");
        rowButton(home, row).performClick();
        Ui.idleUntil(() -> status("104") == 3);
        App.shows(home, "田馥甄");

        // start all
        App.clickText("我的收藏");
        App.clickText("全部下载");
        Ui.idleUntil(() -> status("102") == 3 && status("103") == 3);
        App.shows(home, "罗大佑");

        // edit mode: delete a downloaded song
        App.clickText("编辑");
        EvTableView table = App.table(home);
        // The row is looked up after edit mode is on, and the delete goes through the table's
        // edit-mode delete protocol rather than a gesture.
        table.getEditModeDeleteProtocol().onDeleteCell(table, 0, rowOf(home, "103"));
        Ui.settle();
        assertEquals(-9, status("103"));
        // The database check needs only the settle, while the screen is awaited until the song's
        // name has left it.
        Ui.idleUntil(() -> !App.texts(home).contains("童年"));
        App.stop(controller);
    }

    private static int rowOf(HomeActivity home, String songId)
    {
        List<DataItem> list = new ArrayList<DataItem>();
        ResManager.getInstance().getDownloadSongList(list);
        for (int i = 0; i < list.size(); i++)
        {
            if (list.get(i).getSongID().equals(songId))
            {
                return i;
            }
        }
        throw new AssertionError(songId);
    }
}
