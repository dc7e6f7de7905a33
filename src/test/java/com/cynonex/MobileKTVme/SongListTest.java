/*
 * Tests the main song page against KtvStubServer's songs. It checks the category pager, the paged
 * song list, a category's sub page, search by name with its stored history, and an empty search. A
 * song opens the singing page. search fills the first AutoCompleteTextView and fires the
 * keyboard's search action. listOf waits for a given name and then returns every text on the
 * screen.
 */
package com.cynonex.MobileKTVme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;

import com.cynonex.CommonUI.view.EvShowListView;
import com.cynonex.CommonUI.view.HorizontalPager;
import com.cynonex.EvFramework.EvUIKit.view.EvTableView;
import com.cynonex.MobileKTV.common.page.MainSongPage;
import com.cynonex.MobileKTV.common.page.SubSongPage;
import com.cynonex.MobileKTV.common.view.RecommendAlbumPageView;
import com.cynonex.MobileKTV.common.view.RecommendAlbumView;
import com.cynonex.MobileKTV.intonation.page.IntonationPage;
import com.cynonex.MobileKTVme.activity.HomeActivity;
import com.cynonex.Ui;
import com.cynonex.stubserver.KtvStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SongListTest
{
    private static void search(HomeActivity home, String text)
    {
        AutoCompleteTextView edit = App.find(home.getWindow().getDecorView(), AutoCompleteTextView.class);
        edit.setText(text);
        // IME_ACTION_SEARCH is the action the keyboard's search key sends, so the page starts the
        // search as if the key were pressed.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static java.util.List<String> listOf(HomeActivity home, String last)
    {
        // Waits until the name expected near the end of the list appears, so the returned texts
        // hold the loaded rows.
        Ui.idleUntil(() -> App.texts(home).contains(last));
        return App.texts(home);
    }

    @Test
    public void categoriesSearchPagingAndASongOpenTheirPages() throws Exception
    {
        Map<String, Map<String, String>> songs = KtvStubServer.start().data.load("songs");
        // Adds songs 201 to 208 as copies of 101. The asserts below expect 13 songs, 10 on the
        // first page.
        for (int i = 1; i <= 8; i++)
        {
            Map<String, String> song = new LinkedHashMap<String, String>(songs.get("101"));
            song.put("songid", "20" + i);
            song.put("songname", "练习曲" + i);
            songs.put("20" + i, song);
        }
        ActivityController<HomeActivity> controller = App.start();
        HomeActivity home = controller.get();
        MainSongPage main = App.page(home, MainSongPage.class);

        // four categories, three to a pager screen
        HorizontalPager pager = App.find(home.getWindow().getDecorView(), HorizontalPager.class);
        Ui.idleUntil(() -> App.texts(home).contains("儿歌"));
        // Four categories at three per screen need two screens, since 4/3 rounds up to 2.
        assertEquals(2, pager.getChildCount());
        RecommendAlbumView second = ((RecommendAlbumPageView) pager.getChildAt(0)).getAlbumView(1);
        assertEquals("经典老歌", second.getItemName());

        // ten songs, then the rest when the list is pulled up at its end
        EvShowListView list = App.find(home.getWindow().getDecorView(), EvShowListView.class);
        Ui.idleUntil(() -> list.getListCount() == 10);
        EvTableView table = App.find(list, EvTableView.class);
        // The pull at the list's end loads the next page, taking the count from 10 to 13.
        App.pull(table);
        Ui.idleUntil(() -> list.getListCount() == 13);

        // a category opens its songs
        second.performClick();
        SubSongPage sub = App.page(home, SubSongPage.class);
        assertTrue(listOf(home, "小幸运").contains("童年"));
        // The category page lists only its own songs, so "月亮代表我的心" is absent there.
        assertFalse(App.texts(home).contains("月亮代表我的心"));
        App.back(home);
        App.page(home, MainSongPage.class);

        // a search by name, and the name kept in the search history
        search(home, "甜");
        App.page(home, SubSongPage.class);
        assertFalse(listOf(home, "甜蜜蜜").contains("童年"));
        AutoCompleteTextView edit = App.find(home.getWindow().getDecorView(), AutoCompleteTextView.class);
        // Queries the history adapter directly with the same prefix. The first row converts back
        // to the searched text.
        Cursor history = ((CursorAdapter) edit.getAdapter()).runQueryOnBackgroundThread("甜");
        assertTrue(history.moveToFirst());
        assertEquals("甜", ((CursorAdapter) edit.getAdapter()).convertToString(history));
        App.back(home);
        App.page(home, MainSongPage.class);

        // an empty search lists every song
        search(home, "");
        App.page(home, SubSongPage.class);
        assertTrue(listOf(home, "月亮代表我的心").contains("童年"));
        App.back(home);

        // a song opens the singing page
        App.page(home, MainSongPage.class);
        // Selects the first cell of the main page's table, which opens the singing page.
        table.selectCell(0, 0);
        IntonationPage sing = App.page(home, IntonationPage.class);
        App.stop(controller);
    }
}
