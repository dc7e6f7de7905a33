/*
 * Runs DownloadManager, UploadManager and EvImageLoader against KtvStubServer's file and DFS
 * services, and checks both listener events and the database rows and files left behind. setUp
 * starts the server, marks external storage mounted, resets local resources, then initialises Net
 * and both managers. tearDown stops the managers, resets Net and closes the database. Events turns
 * listener callbacks into strings that idle loops can wait on. Hold uses latches inside the
 * interrupt listener to freeze a transfer worker at a chosen check, so a test can pause, preempt
 * or cancel at a known point. Small helpers read a resource's status, its file rows and the
 * server's copy of an uploaded file.
 */
package com.cynonex.common.Load;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.cynonex.Ui;
import com.cynonex.common.DB.DBManager;
import com.cynonex.common.DB.LocalDataTest;
import com.cynonex.common.DB.ResManager;
import com.cynonex.common.Load.LoadEventHandler.IInterruptedListener;
import com.cynonex.common.Load.LoadEventHandler.IOnLoadListener;
import com.cynonex.common.Load.LoadEventHandler.LoadParam;
import com.cynonex.common.data.DataProxy;
import com.cynonex.common.net.Net;
import com.cynonex.common.net.download.EvImageLoader;
import com.cynonex.common.utils.EvAppState;
import com.cynonex.common.utils.EvFilePath;
import com.cynonex.stubserver.KtvStubServer;
import com.cynonex.stubserver.SongFiles;
import com.cynonex.stubserver.TransferMessages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Transfers against the stand-in servers: song and record downloads, uploads, images. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest
{
    /**
     * The Robolectric application context, used to reset resources and to initialise the image
     * loader.
     */
    private Context ctx;

    /** What a unit's listener heard, in order. */
    static class Events implements IOnLoadListener
    {
        /**
         * Callbacks are kept in arrival order. Errors carry their code, so a test can wait for one
         * exact failure such as "error " plus ERROR_REASON_RESOURCE_NOT_EXIST.
         */
        final List<String> seen = new ArrayList<String>();
        /**
         * The last percentage reported by onUpdate.
         */
        int percent = 0;

        boolean has(String event)
        {
            return seen.contains(event);
        }

        public void onConnect(Object m, LoadParam p, int size)
        {
            seen.add("connect");
        }

        public void onUpdate(Object m, LoadParam p, int percent, int speed)
        {
            seen.add("update");
            this.percent = percent;
        }

        public void onPause(Object m, LoadParam p, int code, int speed)
        {
            seen.add("pause");
        }

        public void onError(Object m, LoadParam p, int code)
        {
            seen.add("error " + code);
        }

        public void onComplete(Object m, LoadParam p, int code)
        {
            seen.add("complete");
        }
    }

    /** An interrupt listener that holds the worker at its n-th check until released, then says go on. */
    static class Hold implements IInterruptedListener
    {
        /**
         * This counts every isInterrupted call. The anonymous subclasses below reuse it to
         * interrupt from the n-th check onward.
         */
        final AtomicInteger calls = new AtomicInteger();
        /**
         * This is counted down when the worker reaches check number at, so the test knows the
         * transfer is frozen.
         */
        final CountDownLatch inside = new CountDownLatch(1);
        /**
         * The test counts this down to let the frozen worker continue.
         */
        final CountDownLatch release = new CountDownLatch(1);
        final int at;

        Hold(int at)
        {
            this.at = at;
        }

        public boolean isInterrupted(Object m, String key, int flag)
        {
            // incrementAndGet starts at 1, so Hold(0) never blocks here. That is why the
            // subclasses pass 0 and supply their own isInterrupted.
            if (calls.incrementAndGet() == at)
            {
                inside.countDown();
                try
                {
                    // After 20 seconds the worker goes on even if it was never released.
                    release.await(20, TimeUnit.SECONDS);
                }
                catch (InterruptedException e)
                {
                    // If the held thread is interrupted while waiting, that is reported to the
                    // transfer as an interruption.
                    return true;
                }
            }
            // Returning false never pauses the transfer by itself. A pause seen after a release
            // therefore comes from a manager call made while the worker was held.
            return false;
        }

        public boolean isCanceled(Object m, String key, int flag)
        {
            return false;
        }

        void awaitInside() throws InterruptedException
        {
            // The test fails if the worker has not reached the chosen check within 20 seconds.
            assertTrue(inside.await(20, TimeUnit.SECONDS));
        }
    }

    @Before
    public void setUp() throws Exception
    {
        ctx = RuntimeEnvironment.getApplication();
        KtvStubServer.start();
        // External storage is marked mounted before the path setup and resource reset run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        EvFilePath.initEvFilePath(1);
        LocalDataTest.resetResources(ctx);
        assertTrue(Net.init());
        // Both managers are started only after Net.init has succeeded.
        DownloadManager.initDownloadManager();
        UploadManager.initUploadManager();
    }

    @After
    public void tearDown()
    {
        // Shutdown runs in the reverse order of setUp, and the database is closed last.
        DownloadManager.finiDownloadManager();
        UploadManager.finiUploadManager();
        Net.reset();
        DBManager.finiDBManager();
    }

    private static Map<String, String> song(String id) throws Exception
    {
        // start() is called again only to reach the running server's data. The song row supplies
        // the expected file contents.
        return KtvStubServer.start().data.load("songs").get(id);
    }

    private static int status(int resId)
    {
        // A row is queried by resource id alone.
        DataItem params = new DataItem();
        params.setResID(resId);
        List<DataItem> rows = new ArrayList<DataItem>();
        DBManager.getInstance().QueryResInfo(params, rows, null, 0, -1);
        // When no row is found, -100 is returned. Tests use this value to show a canceled
        // resource's row is gone.
        return rows.isEmpty() ? -100 : rows.get(0).getResStatus();
    }

    private static List<DataItem> files(int resId)
    {
        List<DataItem> files = new ArrayList<DataItem>();
        ResManager.getInstance().getFileInfoWithResId(resId, files);
        return files;
    }

    private static String path(List<DataItem> files, int type)
    {
        // Returns the local path of the first file of the given type, or null if the resource has
        // none of that type.
        for (DataItem f : files)
        {
            if (f.getFileType() == type)
            {
                return f.getFileLocalPath();
            }
        }
        return null;
    }

    @Test
    public void songPackagePausesResumesCompletesAndCancels() throws Exception
    {
        // The song info is inserted first, so the lookup by resId below can answer without waiting
        // for the download.
        ResManager.getInstance().InsertSongInfo(new DataItem("101", "月亮代表我的心", "9", "邓丽君"));
        // Freezing at the 20th check means some data has already arrived. The pause then lands
        // mid-file, with an update seen and the percent between 0 and 100.
        Hold hold = new Hold(20);
        LoadParam param = new LoadParam();
        param.setInterruptListener(hold);
        Events events = new Events();
        LoadUnit unit = DownloadManager.getInstance().downloadSong("101", param, 1, events);
        int resId = unit.getResID();
        // the singing page reads the song from the cache at once
        assertEquals("月亮代表我的心", ResManager.getInstance().getSongInfoWithResId(resId).getSongName());

        // The order matters: wait until the worker is held, ask to pause, then release it so the
        // pause takes effect at a later check.
        hold.awaitInside();
        DownloadManager.getInstance().pauseDownload(resId);
        hold.release.countDown();
        Ui.idleUntil(() -> events.has("pause"));
        assertTrue(events.has("update"));
        assertEquals(DataItem.RESSTATUS_PAUSE, status(resId));
        List<LoadUnit.ItemStatus> list = new ArrayList<LoadUnit.ItemStatus>();
        DownloadManager.getInstance().getDownloadSongListStatus(list);
        assertEquals("101", list.get(0).key);
        assertTrue(list.get(0).percent > 0 && list.get(0).percent < 100);

        // the resume button asks again; the stopped file goes on with a Range request
        TransferMessages.files().ranges.clear();
        // No listener is passed here, yet events still hears complete, so the listener given at
        // the first call stays with this download.
        DownloadManager.getInstance().downloadSong("101", new LoadParam(), 0);
        Ui.idleUntil(() -> events.has("complete"));
        assertEquals(1, TransferMessages.files().ranges.size());
        assertEquals(DataItem.RESSTATUS_COMPLETE, status(resId));
        List<DataItem> files = files(resId);
        // A song package has four file rows; type 0 is the original audio and type 2 the erc file.
        assertEquals(4, files.size());
        assertArrayEquals(SongFiles.original(song("101")), Files.readAllBytes(new File(path(files, 0)).toPath()));
        assertArrayEquals(SongFiles.erc(song("101")), Files.readAllBytes(new File(path(files, 2)).toPath()));
        assertEquals(resId, ResManager.getInstance().getResIdWithSongId("101", 0));

        // a paused download is canceled: its files and rows are gone
        param = new LoadParam();
        // This listener interrupts at every check, so the second download pauses at its first
        // check.
        param.setInterruptListener(new Hold(0)
        {
            public boolean isInterrupted(Object m, String key, int flag)
            {
                return true;
            }
        });
        Events events2 = new Events();
        int resId2 = DownloadManager.getInstance().downloadSong("102", param, 1, events2).getResID();
        Ui.idleUntil(() -> events2.has("pause"));
        // The file rows are read before canceling, because the paths are needed after the rows are
        // deleted.
        List<DataItem> files2 = files(resId2);
        assertTrue(DownloadManager.getInstance().cancelDownload(resId2));
        assertFalse(new File(path(files2, 0)).exists());
        assertEquals(0, files(resId2).size());
        assertEquals(-100, status(resId2));
        // A second cancel of the same id returns false because nothing is left to cancel.
        assertFalse(DownloadManager.getInstance().cancelDownload(resId2));
    }

    @Test
    public void recordDownloadUnknownSongAndPlainDownload() throws Exception
    {
        Events events = new Events();
        // Record 5001 arrives as three files: the mixed mp3, a feature file holding its score and
        // one more.
        int resId = DownloadManager.getInstance().downloadRecord("5001", new LoadParam(), 0, events).getResID();
        Ui.idleUntil(() -> events.has("complete"));
        List<DataItem> files = files(resId);
        assertEquals(3, files.size());
        assertTrue(new File(path(files, DataItem.LOCALFILETYPE_MIXRECORD_MP3)).length() > 0);
        assertTrue(Files.readString(new File(path(files, DataItem.LOCALFILETYPE_RECORD_FEATURE)).toPath()).contains("#SCORE 92.5"));
        // The downloaded record is linked to song 101, the song it was sung to.
        assertEquals("101", ResManager.getInstance().getSongInfoWithResId(resId).getSongID());
        assertEquals(resId, ResManager.getInstance().getResIdWithRecordExtendId("5001"));

        Events unknown = new Events();
        // Song 999 is not in the server's data, so the download ends with a resource-not-exist
        // error and an error status.
        int bad = DownloadManager.getInstance().downloadSong("999", new LoadParam(), 0, unknown).getResID();
        Ui.idleUntil(() -> unknown.has("error " + LoadEventHandler.ERROR_REASON_RESOURCE_NOT_EXIST));
        assertEquals(DataItem.RESSTATUS_ERROR, status(bad));

        String pic = EvFilePath.getLocalFileDir() + "5001.jpg";
        // The plain download returns the destination path on success and null when the server has
        // no such file.
        assertEquals(pic, DownloadManager.getInstance().download(TransferMessages.songUrl("101", "cover.jpg"), pic));
        assertArrayEquals(SongFiles.cover(song("101")), Files.readAllBytes(new File(pic).toPath()));
        assertNull(DownloadManager.getInstance().download(TransferMessages.files().url("/none.jpg"), pic + "2"));
    }

    /** A recording as the singing page saves it: mp3 (type 3) and EUR (type 4), with its detail. */
    private int recording(String name, int mp3Size) throws Exception
    {
        byte[] mp3 = new byte[mp3Size];
        // The Random is seeded with the size, so each recording's mp3 bytes are the same on every
        // run.
        new Random(mp3Size).nextBytes(mp3);
        String dir = EvFilePath.getLocalFileDir();
        try (FileOutputStream out = new FileOutputStream(dir + name + ".mp3"))
        {
            out.write(mp3);
        }
        try (FileOutputStream out = new FileOutputStream(dir + name + ".eur"))
        {
            out.write("#EUR 1 unit=70\n0 60\n#SCORE 80\n#COMMENT 好\n".getBytes("UTF-8"));
        }
        // The path array and the type array are matched by index: the mp3 is type 3 and the eur is
        // type 4.
        int resId = (int) ResManager.getInstance().addResData(new String[] {dir + name + ".mp3", dir + name + ".eur"},
                new int[] {3, 4}, "101", name);
        // The score 80.5 stored here is what the server later records as recordscore.
        ResManager.getInstance().InsertResDetail(new DataItem(resId, null, 200, "2012.06.01 20:15:00", 80.5f, null));
        return resId;
    }

    /** The home screen's part: the D506 reply stores the record id and frees the upload worker. */
    private static void answerD506()
    {
        DataProxy.getInstance().addDataEventListener((event, reply) -> {
            int resId = UploadManager.getInstance().getLoadingResId();
            // The reply counts as a success only for event 0 while an upload is active.
            boolean ok = event == 0 && resId > 0;
            if (ok)
            {
                DataItem item = new DataItem();
                // The soundrecordid from the reply is saved as the extend id, which
                // getRecordExtendIdWithResId later returns.
                item.setExtendID(reply.mXmlInfo.getBodyAttribute("soundrecordid"));
                item.setUserID(EvAppState.getInstance().getCustomID());
                ResManager.getInstance().UpdateResDetail(resId, item, true);
            }
            // This runs on both branches, with the outcome passed along.
            UploadManager.getInstance().releaseSemaphore(ok);
        }, "D506");
    }

    /** The server's copy of a file the app uploaded (its id is the URL after host:port). */
    private static byte[] served(DataItem file)
    {
        String url = file.getFileUrl();
        return TransferMessages.dfs().file(url.substring(url.indexOf('/', 8) + 1));
    }

    @Test
    public void uploadPausesResumesAndRegistersTheRecord() throws Exception
    {
        // This custom id is what the server stores as the record's customerid.
        EvAppState.getInstance().setCustomID("1001");
        answerD506();
        int resId = recording("101_a", 20000);
        LoadParam param = new LoadParam();
        // extObj carries the comment that the server saves as remark.
        param.extObj = "好听";
        param.setInterruptListener(new Hold(0)
        {
            public boolean isInterrupted(Object m, String key, int flag)
            {
                // The first check passes and every later one interrupts, so one part goes up
                // before the pause. The server then holds between 0 and 20000 bytes.
                return calls.incrementAndGet() >= 2;
            }
        });
        Events events = new Events();
        UploadManager.getInstance().upload(resId, param, 0, events);
        Ui.idleUntil(() -> events.has("pause"));
        List<DataItem> files = files(resId);
        int sent = served(files.get(0)).length;
        assertTrue(sent > 0 && sent < 20000);

        LoadParam again = new LoadParam();
        again.extObj = "好听";
        // The resume uses a fresh param without an interrupt listener, but keeps the same events.
        UploadManager.getInstance().upload(resId, again, 0, events);
        Ui.idleUntil(() -> events.has("complete"));
        files = files(resId);
        assertArrayEquals(Files.readAllBytes(new File(files.get(0).getFileLocalPath()).toPath()), served(files.get(0)));
        // the short EUR goes up as it is, not padded to 64 bytes
        assertArrayEquals(Files.readAllBytes(new File(files.get(1).getFileLocalPath()).toPath()), served(files.get(1)));
        String recordId = ResManager.getInstance().getRecordExtendIdWithResId(resId);
        Map<String, String> record = KtvStubServer.start().data.table("records").get(recordId);
        assertEquals("1001", record.get("customerid"));
        assertEquals("好听", record.get("remark"));
        assertEquals("80.5", record.get("recordscore"));
        List<DataItem> uploaded = new ArrayList<DataItem>();
        ResManager.getInstance().getUploadRecordList(uploaded);
        // The uploaded record now appears in the upload record list.
        assertEquals(resId, uploaded.get(0).getResID());
    }

    /** The first file of a record: what the server holds of it is the whole local file. */
    private static void assertServedWhole(int resId) throws Exception
    {
        DataItem file = files(resId).get(0);
        assertArrayEquals(Files.readAllBytes(new File(file.getFileLocalPath()).toPath()), served(file));
    }

    @Test
    public void anUploadStoppedBeforeItSavedItsSizeStillCompletes() throws Exception
    {
        EvAppState.getInstance().setCustomID("1001");
        answerD506();
        int resId = recording("101_f", 20000);
        LoadParam param = new LoadParam();
        param.setInterruptListener(new Hold(0)
        {
            public boolean isInterrupted(Object m, String key, int flag)
            {
                // Two checks pass before the pause, so more than the first part reaches the
                // server.
                return calls.incrementAndGet() >= 3;
            }
        });
        Events events = new Events();
        UploadManager.getInstance().upload(resId, param, 0, events);
        Ui.idleUntil(() -> events.has("pause"));
        // the app was stopped before it saved the size: the record's row holds an older one
        DataItem row = new DataItem();
        row.setFileID(files(resId).get(0).getFileID());
        DataItem older = new DataItem();
        older.setFileCurSize(64);
        // The saved current size is rewritten to 64, which is less than what was sent.
        DBManager.getInstance().UpdateFileInfo(row, older);
        // Restarting the manager drops what it held in memory, so the resume starts from the
        // database row.
        UploadManager.finiUploadManager();
        UploadManager.initUploadManager();

        Events again = new Events();
        UploadManager.getInstance().upload(resId, new LoadParam(), 0, again);
        Ui.idleUntil(() -> again.has("complete"));
        assertServedWhole(resId);
    }

    @Test
    public void preemptingUploadRunsThenThePreemptedOneGoesOn() throws Exception
    {
        EvAppState.getInstance().setCustomID("1001");
        answerD506();
        int first = recording("101_b", 40000);
        int second = recording("101_c", 5000);
        // Hold(1) freezes the first upload at its very first check.
        Hold hold = new Hold(1);
        LoadParam param = new LoadParam();
        param.setInterruptListener(hold);
        Events events1 = new Events();
        UploadManager.getInstance().upload(first, param, 1, events1);
        hold.awaitInside();

        Events events2 = new Events();
        // The second upload is requested while the first is frozen, then the first is released.
        UploadManager.getInstance().upload(second, new LoadParam(), 0, events2);
        hold.release.countDown();
        Ui.idleUntil(() -> events2.has("complete"));
        // The first upload was paused to make way for the second, which finished first.
        assertTrue(events1.has("pause"));
        // The first upload completes without a new upload call, so the preempted one restarts by
        // itself.
        Ui.idleUntil(() -> events1.has("complete"));
        assertServedWhole(first);
    }

    @Test
    public void canceledUploadsLeaveTheServerAndCanBeSharedAgain() throws Exception
    {
        EvAppState.getInstance().setCustomID("1001");
        answerD506();
        // the running upload is canceled
        int running = recording("101_d", 40000);
        Hold hold = new Hold(1);
        LoadParam param = new LoadParam();
        param.setInterruptListener(hold);
        UploadManager.getInstance().upload(running, param, 0, new Events());
        hold.awaitInside();
        DataItem partial = files(running).get(0);
        // Some of the file is already on the server while the worker is held.
        assertTrue(served(partial).length > 0);
        assertTrue(UploadManager.getInstance().cancelUploadRecord(running));
        hold.release.countDown();
        // The server copy disappears only after the held worker is released, so this waits for it.
        Ui.idleUntil(() -> served(partial) == null);

        // a paused one waiting in the queue is canceled
        int queued = recording("101_e", 20000);
        LoadParam pausing = new LoadParam();
        pausing.setInterruptListener(new Hold(0)
        {
            public boolean isInterrupted(Object m, String key, int flag)
            {
                return true;
            }
        });
        Events paused = new Events();
        UploadManager.getInstance().upload(queued, pausing, 0, paused);
        Ui.idleUntil(() -> paused.has("pause"));
        DataItem queuedPart = files(queued).get(0);
        assertTrue(served(queuedPart).length > 0);
        assertTrue(UploadManager.getInstance().cancelUploadRecord(queued));
        // For a paused upload waiting in the queue, the server copy is gone as soon as cancel
        // returns, with no idling.
        assertNull(served(queuedPart));

        // Both canceled records can be uploaded again from the start and arrive whole.
        for (int resId : new int[] {running, queued})
        {
            Events again = new Events();
            UploadManager.getInstance().upload(resId, new LoadParam(), 0, again);
            Ui.idleUntil(() -> again.has("complete"));
            assertServedWhole(resId);
        }
    }

    /** Records what an image event hands over: a resource id or a bitmap. */
    private static EvImageLoader.IImageLoaderEvent into(final List<Object> got)
    {
        // Both overloads append to the same list, so a test sees the order in which the default id
        // and the bitmap arrived.
        return new EvImageLoader.IImageLoaderEvent()
        {
            public void onData(int resId, Object exparam)
            {
                got.add(resId);
            }

            public void onData(Bitmap bmp, Object exparam)
            {
                got.add(bmp);
            }
        };
    }

    @Test
    public void imageDefaultFirstThenServerBitmap() throws Exception
    {
        EvImageLoader.initInstance(ctx);
        final List<Object> got = new ArrayList<Object>();
        EvImageLoader.getInstance().DisplayImage(TransferMessages.songUrl("102", "cover.jpg"), into(got), 7, null);
        // The default resource id arrives synchronously, before any idling, and the bitmap only
        // arrives later.
        assertEquals(List.of(7), got);
        Ui.idleUntil(() -> got.size() == 2);
        // The cover of song 102 decodes to a bitmap 120 pixels wide.
        assertEquals(120, ((Bitmap) got.get(1)).getWidth());

        // a bad URL keeps the default; no URL gives the default at once
        final List<Object> bad = new ArrayList<Object>();
        EvImageLoader.getInstance().DisplayImage(TransferMessages.files().url("/none.jpg"), into(bad), 8, null);
        EvImageLoader.getInstance().DisplayImage(null, into(bad), 9, null);
        // The sleep and settle give the failed fetch time to report. A bitmap delivered by mistake
        // would add a third entry.
        Thread.sleep(300);
        Ui.settle();
        assertEquals(List.of(8, 9), bad);
    }
}
