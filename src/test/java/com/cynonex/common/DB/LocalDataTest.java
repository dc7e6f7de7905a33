/*
 * Tests the app's local SQLite data. This covers resources through ResManager and DBManager,
 * search history through EvSearchManager, and singers through SingerManager. resetResources closes
 * DBManager, clears ResManager's static instance by reflection and opens DBManager again. The next
 * getInstance then builds a new ResManager over the same files, so a mid-test reset shows what was
 * written to disk. setUp resets before each test and tearDown closes all three managers.
 */
package com.cynonex.common.DB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.cynonex.common.Load.DataItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The local databases: resources through ResManager, search history, singers. */
@RunWith(RobolectricTestRunner.class)
public class LocalDataTest
{
    /**
     * The Robolectric application, used for file, database and manager paths.
     */
    private Context ctx;

    /** A fresh resource database for each test: the app keeps its managers for the process. */
    public static void resetResources(Context ctx) throws Exception
    {
        // Closing comes first, so the new ResManager and DBManager open the database again.
        DBManager.finiDBManager();
        java.lang.reflect.Field f = ResManager.class.getDeclaredField("m_Instance");
        f.setAccessible(true);
        f.set(null, null);
        DBManager.initDBManager(ctx);
    }

    @Before
    public void setUp() throws Exception
    {
        ctx = RuntimeEnvironment.getApplication();
        resetResources(ctx);
    }

    @After
    public void tearDown()
    {
        DBManager.finiDBManager();
        SingerManager.finiDBManager();
        EvSearchManager.finiDBManager();
    }

    private File file(String name, String text) throws Exception
    {
        // Files go under the app's files directory, which the tests delete or check.
        File f = new File(ctx.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f))
        {
            // UTF-8 because the EUR text carries Chinese.
            out.write(text.getBytes("UTF-8"));
        }
        return f;
    }

    @Test
    public void localRecordAddLookUpUpdateDelete() throws Exception
    {
        // Inserting the song info lets the local list show the song name for song id 101.
        ResManager.getInstance().InsertSongInfo(new DataItem("101", "月亮代表我的心", "9", "邓丽君"));
        File mp3 = file("101_a.mp3", "mp3 data");
        // The "#COMMENT" line is what getRecordRemark returns while no remark is stored.
        File eur = file("101_a.eur", "#EUR 1 unit=70\n0 60\n#SCORE 87.5\n#COMMENT 唱得不错\n");
        int resId = (int) ResManager.getInstance().addResData(
                new String[] {mp3.getPath(), eur.getPath()}, new int[] {3, 4}, "101", "我的月亮");
        assertTrue(resId > 0);
        // Stores the detail row with time length 215, read back below.
        ResManager.getInstance().InsertResDetail(new DataItem(resId, null, 215, "2012.06.01 20:15:00", 87.5f, null));

        List<DataItem> list = new ArrayList<DataItem>();
        ResManager.getInstance().getLocalRecordList(list);
        assertEquals(1, list.size());
        assertEquals("月亮代表我的心", list.get(0).getSongName());
        assertEquals(215, ResManager.getInstance().getResDetailWithResId(resId).getTimeLength());
        List<DataItem> files = new ArrayList<DataItem>();
        ResManager.getInstance().getFileInfoWithResId(resId, files);
        assertEquals(2, files.size());
        // no remark stored: the comment of the EUR file
        assertEquals("唱得不错", ResManager.getInstance().getRecordRemark(resId));

        DataItem detail = new DataItem();
        detail.setExtendID("5009");
        detail.setRemark("分享");
        ResManager.getInstance().UpdateResDetail(resId, detail, true);
        // After type 2, the upload list holds exactly this record.
        ResManager.getInstance().UpdateResInfoType(resId, 2);
        // Reopening the managers proves the ExtendID and remark were written to the database.
        resetResources(ctx);
        assertEquals("5009", ResManager.getInstance().getRecordExtendIdWithResId(resId));
        assertEquals("分享", ResManager.getInstance().getRecordRemark(resId));
        list.clear();
        ResManager.getInstance().getUploadRecordList(list);
        assertEquals(1, list.size());

        // Deleting removes the mp3 from disk, the file rows and the detail row.
        assertTrue(ResManager.getInstance().deleteFile(resId));
        assertFalse(mp3.exists());
        files.clear();
        ResManager.getInstance().getFileInfoWithResId(resId, files);
        assertEquals(0, files.size());
        assertNull(ResManager.getInstance().getResDetailWithResId(resId));
    }

    @Test
    public void completeSongWithMissingFileIsDropped() throws Exception
    {
        File ori = file("102_ori.mp3", "x");
        DataItem song = new DataItem("甜蜜蜜", "102", 0, 3);
        int resId = (int) ResManager.getInstance().addResData(song);
        // Links one file on disk to the resource through a file row and a reference row.
        int fileId = (int) DBManager.getInstance().InsertFileInfo(new DataItem(ori.getPath(), null, 1, 1, 3, 0));
        DBManager.getInstance().InsertResRefFile(new DataItem(resId, fileId));
        assertEquals(resId, ResManager.getInstance().getResIdWithSongId("102", 0));

        assertTrue(ori.delete());
        // Once the file is gone, the song-id lookup returns -1 and QueryResInfo returns no rows
        // for the resource.
        assertEquals(-1, ResManager.getInstance().getResIdWithSongId("102", 0));
        List<DataItem> rows = new ArrayList<DataItem>();
        DataItem params = new DataItem();
        params.setResID(resId);
        DBManager.getInstance().QueryResInfo(params, rows, null, 0, -1);
        assertEquals(0, rows.size());
    }

    @Test
    public void oldDetailTableGetsItsNewColumns() throws Exception
    {
        DBManager.finiDBManager();
        // Deletes the database first, so the old-schema table is the only one present.
        ctx.deleteDatabase("evideosong.db");
        File path = ctx.getDatabasePath("evideosong.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // This table has no Remark column. The update below works only if opening the managers
        // adds it.
        old.execSQL("CREATE TABLE ResourceDetail(ResID integer primary key, ExtendId varchar(64), TimeLength integer,"
                + " ResTime varchar(64), Score float, UserID varchar(64))");
        old.execSQL("insert into ResourceDetail values(1, '5001', 200, 't', 90.0, '1001')");
        old.close();

        resetResources(ctx);
        DataItem detail = new DataItem();
        detail.setRemark("好");
        ResManager.getInstance().UpdateResDetail(1, detail, true);
        List<DataItem> rows = new ArrayList<DataItem>();
        DataItem params = new DataItem();
        params.setResID(1);
        DBManager.getInstance().QueryResDetail(params, rows, null, 0, -1);
        assertEquals("好", rows.get(0).getRemark());
        // The old row's ExtendId survives the added column.
        assertEquals("5001", rows.get(0).getExtendID());
    }

    @Test
    public void searchHistorySuggestsByPrefix()
    {
        EvSearchManager.initSearchManager(ctx);
        EvSearchManager.getInstance().addMatchRecord("zjl", "周杰伦");
        // The same entry added twice.
        EvSearchManager.getInstance().addMatchRecord("zjl", "周杰伦");
        EvSearchManager.getInstance().addMatchRecord("zxy", "张学友");
        EvSearchManager.getInstance().addMatchRecord("wf", "王菲");
        // An entry with an empty key.
        EvSearchManager.getInstance().addMatchRecord("", "空");

        EvCursorAdapter adapter = EvSearchManager.getInstance().getCursorAdapter();
        Cursor c = adapter.runQueryOnBackgroundThread("z");
        List<String> found = new ArrayList<String>();
        while (c.moveToNext())
        {
            found.add(adapter.convertToString(c).toString());
        }
        c.close();
        // Sorted because the query's order is not asserted. The two z-entries come back once each.
        found.sort(null);
        assertEquals(List.of("周杰伦", "张学友"), found);
        // A null prefix yields a null cursor, not an empty one.
        assertNull(adapter.runQueryOnBackgroundThread(null));
    }

    @Test
    public void singerListAndSearch()
    {
        SingerManager.initSingerManager(ctx);
        // a second start keeps its database paths (they were appended to each time)
        SingerManager.initSingerManager(ctx);
        List<String> names = new ArrayList<String>();
        for (SingerManager.SingerInfo s : SingerManager.getInstance().getSingerInfoList())
        {
            names.add(s.singerNameJP);
        }
        // The list comes back in namejp order, as checked.
        assertEquals(List.of("1983YD", "BEYOND", "DLJ", "LDH", "WF", "WYT", "ZJL", "ZXY"), names);
        // Type "2" holds two singers.
        assertEquals(2, SingerManager.getInstance().getSingerInfoList("2").size());
        assertEquals("张学友", SingerManager.getInstance().getSingerInfoList("1", "zx").get(0).singerName);
        assertEquals("王菲", SingerManager.getInstance().getSingerInfo("2").singerName);
        assertEquals("1", SingerManager.getInstance().getSingerDBVersion());

        Cursor c = SingerManager.getInstance().getResultForSearch("w");
        // The prefix "w" matches two singers.
        assertEquals(2, c.getCount());
        c.close();
    }

    @Test
    public void singerWithoutInitialsStillListed()
    {
        SingerManager.initSingerManager(ctx);
        // Closes the manager before writing to singer.db directly, then opens it again to read the
        // new row.
        SingerManager.finiDBManager();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath("singer.db").getPath(), null,
            SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("insert into singer (id, name, namejp, type) values ('9', '无名', null, '1')");
        db.close();
        SingerManager.initSingerManager(ctx);
        // Nine rows: the eight listed above plus the one with a null namejp.
        assertEquals(9, SingerManager.getInstance().getSingerInfoList().size());
        assertTrue(SingerManager.getInstance().getSingerInfoList().stream().anyMatch(s -> "无名".equals(s.singerName)));
    }
}
