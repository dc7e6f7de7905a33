/*
 * Queues song and record downloads and runs them one unit at a time on a single worker thread that
 * exists only while a unit is waiting. downloadSong and downloadRecord make or find the resource
 * row and hand a LoadUnit to addToList. The worker takes the first waiting unit, loadUnit fetches
 * its file list if needed and each incomplete file, and endUnit records pause, error or completion
 * and sends the event. mUnitList, mLoadingUnit, mCanceledUnit and mThread are shared with callers
 * and guarded by this object's lock. Pause and cancel only set a flag that the worker checks after
 * each chunk.
 */
package com.cynonex.common.Load;

import android.os.Message;

import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.common.DB.DBManager;
import com.cynonex.common.DB.ResManager;
import com.cynonex.common.Load.LoadEventHandler.IOnLoadListener;
import com.cynonex.common.Load.LoadEventHandler.LoadParam;
import com.cynonex.common.Load.LoadUnit.LoadItem;
import com.cynonex.common.data.DataProxy;
import com.cynonex.common.data.RequestParam;
import com.cynonex.common.net.ResultPacket;
import com.cynonex.common.utils.EvFilePath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载文件单例管理类: song packages (D504: original and accompaniment mp3, ERC, cover) and records
 * (D510: record mp3, EUR, mixed mp3, and the record's song package when it is not on the phone yet)
 * over HTTP, one unit at a time on one worker thread. A stopped
 * file goes on from its size on disk with a Range request. The state is kept in the database
 * (ResourceInfo.ResStatus, FileInfo) and events go out through LoadEventHandler.
 */
public class DownloadManager
{
    /**
     * Used as both the connect and the read timeout of every request made here, 20 seconds.
     */
    private static final int TIMEOUT_MS = 20000;

    /**
     * Bytes per read; progress and the pause flag are checked once per chunk of at most this size.
     */
    private static final int BUFFER_SIZE = 8192;

    /** How long cancelDownload waits for the worker to leave the unit it cancels. */
    private static final long CANCEL_WAIT_MS = 3000;

    /**
     * Outcome codes of loadUnit and loadItem; an error first stores its reason through error().
     */
    private static final int RESULT_DONE = 0;

    private static final int RESULT_PAUSED = 1;

    private static final int RESULT_ERROR = 2;

    /**
     * Cleared by finiDownloadManager; getInstance then makes a new instance.
     */
    private static DownloadManager mInstance = null;

    /**
     * Static: made by the first instance and kept by later ones, nulled by finiDownloadManager,
     * after which sendMsg drops every event.
     */
    private static LoadEventHandler mHandler = null;

    // 下载队列: waiting (4) and paused (2) units
    private final List<LoadUnit> mUnitList = new ArrayList<LoadUnit>();

    /**
     * Non-null while the worker runs. The worker nulls it under the lock when no unit is waiting,
     * which is how addToList and startAll know to start a new one.
     */
    private Thread mThread = null;

    /**
     * The unit being downloaded; it is outside mUnitList during its turn.
     */
    private LoadUnit mLoadingUnit = null;

    /**
     * Set by cancelDownload for the running unit so the worker deletes the unit's files when it
     * leaves, instead of ending it; cleared if the unit is asked for again first.
     */
    private LoadUnit mCanceledUnit = null;

    /**
     * Added to each song unit requested after setOnLoadSongListener.
     */
    private IOnLoadListener mCommonListener = null;

    /**
     * Reason of the latest error, written by error() on the worker thread and read by endUnit
     * right after.
     */
    private int mErrorReason = 0;

    public DownloadManager()
    {
        if (mHandler == null)
        {
            mHandler = new LoadEventHandler(this);
        }
    }

    public static void initDownloadManager()
    {
        if (mInstance == null)
        {
            mInstance = new DownloadManager();
        }
    }

    /**
     * 下载管理类销毁: the running unit stops at its next chunk, and events are no longer sent.
     */
    public static void finiDownloadManager()
    {
        if (mInstance != null)
        {
            // Flags the running unit and marks waiting units paused. The worker is not stopped: it
            // ends its unit at the next chunk and exits once nothing waits.
            mInstance.pauseAll(0);
            mInstance = null;
        }
        // Nulled after pauseAll, so no later event reaches the listeners, including the running
        // unit's pause.
        mHandler = null;
    }

    public static synchronized DownloadManager getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new DownloadManager();
        }
        return mInstance;
    }

    public LoadUnit downloadSong(String songId, LoadParam object, int prioLevel)
    {
        return downloadSong(songId, object, prioLevel, null);
    }

    /**
     * Queues the song package of songId. The unit comes back at once; its resource (type 0) is
     * already in ResManager's cache with the song's fields. Null when it cannot be made.
     */
    public LoadUnit downloadSong(String songId, LoadParam object, int prioLevel, IOnLoadListener listener)
    {
        // A null parameter is replaced by an empty one, so error messages still carry an object.
        if (object == null)
        {
            object = new LoadParam();
        }
        if (songId == null || songId.length() == 0)
        {
            sendErrorMsg(object, LoadEventHandler.ERROR_BEFORE_LOAD, LoadEventHandler.ERROR_REASON_PARAM_INVALID);
            return null;
        }
        // A negative id means no song resource exists yet. It is then made with the name and
        // singer taken from the song table when the song is found there.
        int resId = ResManager.getInstance().getResIdWithSongId(songId, DataItem.RESTYPE_SONG);
        if (resId < 0)
        {
            DataItem item = new DataItem(songId, songId, DataItem.RESTYPE_SONG, DataItem.RESSTATUS_WAITING);
            DataItem song = new DataItem();
            song.setSongID(songId);
            List<DataItem> songs = new ArrayList<DataItem>();
            DBManager.getInstance().QuerySongInfo(song, songs, null, 0, -1);
            if (songs.size() > 0)
            {
                item.setResName(songs.get(0).getSongName());
                item.setSongName(songs.get(0).getSongName());
                item.setSingerID(songs.get(0).getSingerID());
                item.setSingerName(songs.get(0).getSingerName());
            }
            resId = (int) ResManager.getInstance().addResData(item);
        }
        // addResData's row id; 0 or less ends with a database error message.
        if (resId <= 0)
        {
            sendErrorMsg(object, LoadEventHandler.ERROR_BEFORE_LOAD, LoadEventHandler.ERROR_REASON_DB_OPT_FAIL);
            return null;
        }
        return addToList(resId, songId, DataItem.RESTYPE_SONG, object, prioLevel, listener);
    }

    /**
     * Queues the files of the server's record recordId (resource type 1, ExtendID = recordId).
     */
    public LoadUnit downloadRecord(String recordId, LoadParam object, int prioLevel, IOnLoadListener listener)
    {
        if (object == null)
        {
            object = new LoadParam();
        }
        if (recordId == null || recordId.length() == 0)
        {
            sendErrorMsg(object, LoadEventHandler.ERROR_BEFORE_LOAD, LoadEventHandler.ERROR_REASON_PARAM_INVALID);
            return null;
        }
        // Looked up by the record id kept as ExtendID.
        int resId = ResManager.getInstance().getResIdWithRecordExtendId(recordId);
        if (resId < 0)
        {
            resId = (int) ResManager.getInstance().addResData(
                    new DataItem(recordId, null, DataItem.RESTYPE_RECORD_DOWN, DataItem.RESSTATUS_WAITING));
            if (resId > 0)
            {
                DataItem detail = new DataItem();
                detail.setResID(resId);
                detail.setExtendID(recordId);
                // Storing recordId as ExtendID lets the lookup above find this resource the next
                // time the same record is requested.
                ResManager.getInstance().InsertResDetail(detail);
            }
        }
        if (resId <= 0)
        {
            sendErrorMsg(object, LoadEventHandler.ERROR_BEFORE_LOAD, LoadEventHandler.ERROR_REASON_DB_OPT_FAIL);
            return null;
        }
        return addToList(resId, recordId, DataItem.RESTYPE_RECORD_DOWN, object, prioLevel, listener);
    }

    private LoadUnit addToList(int resId, String key, int type, LoadParam object, int prioLevel,
            IOnLoadListener listener)
    {
        // The key identifies the download to the LoadParam's listener; a key the caller already
        // set is kept.
        if (object.key == null)
        {
            object.key = key;
        }
        LoadUnit unit;
        synchronized (this)
        {
            unit = findUnit(resId);
            // Requesting the running unit again clears a pending pause and a pending cancel, so
            // its files are kept; only the interrupt listener is taken from the new parameter.
            if (unit == mLoadingUnit && unit != null)
            {
                // already running: it goes on, even when it was just asked to pause
                unit.getObject().resetCancel();
                if (mCanceledUnit == unit)
                {
                    mCanceledUnit = null;
                }
                unit.getObject().m_iListener = object.m_iListener;
            }
            else
            {
                if (unit != null)
                {
                    // A queued or paused unit is taken out and put back as waiting with the new
                    // parameter, at the head for high priority and at the tail otherwise; for
                    // example, queue [A, B] with B at high priority becomes [B, A].
                    mUnitList.remove(unit);
                    unit.setLoadParamObj(object);
                }
                else
                {
                    unit = newUnit(resId, key, type, object);
                }
                unit.updateStatus(DataItem.RESSTATUS_WAITING);
                if (prioLevel == LoadEventHandler.LOAD_PRIO_LEVEL_HIGH)
                {
                    mUnitList.add(0, unit);
                }
                else
                {
                    mUnitList.add(unit);
                }
            }
            // Listeners are added on every request, including repeat requests for the same unit.
            if (mCommonListener != null && type == DataItem.RESTYPE_SONG)
            {
                unit.addOnLoadListener(mCommonListener);
            }
            if (listener != null)
            {
                unit.addOnLoadListener(listener);
            }
            // Checked under the same lock the worker holds when it nulls mThread before exiting,
            // so a request never finds a stale thread.
            if (mThread == null)
            {
                startThread();
            }
        }
        return unit;
    }

    /** A unit of the resource, with the files the database already holds for it. */
    private LoadUnit newUnit(int resId, String key, int type, LoadParam object)
    {
        LoadUnit unit = new LoadUnit(resId, object);
        unit.setKey(key);
        unit.setType(type);
        if (type == DataItem.RESTYPE_SONG)
        {
            unit.setSongID(key);
        }
        else
        {
            unit.setRecordID(key);
        }
        // Starts from the sizes stored in FileInfo, so a resumed unit's percentage begins where it
        // stopped; two files at 300 of 1000 and 0 of 500 bytes start it at 300 of 1500.
        List<DataItem> files = new ArrayList<DataItem>();
        ResManager.getInstance().getFileInfoWithResId(resId, files);
        long cur = 0;
        long total = 0;
        for (DataItem f : files)
        {
            unit.addItem(f.getFileID(), f.getFileUrl(), f.getFileLocalPath(), true, f.getFileStatus(),
                    f.getFileCurSize(), f.getFileSize(), f.getFileType());
            cur += f.getFileCurSize();
            total += f.getFileSize();
        }
        unit.setCurSize(cur);
        unit.setTotalSize(total);
        if (files.size() == 0)
        {
            // No FileInfo rows yet, so the worker must first ask the server for the file list.
            unit.setNeedToGetItem();
        }
        return unit;
    }

    private LoadUnit findUnit(int resId)
    {
        // The running unit is checked first because it is not in mUnitList during its turn.
        if (mLoadingUnit != null && mLoadingUnit.getResID() == resId)
        {
            return mLoadingUnit;
        }
        for (LoadUnit unit : mUnitList)
        {
            if (unit.getResID() == resId)
            {
                return unit;
            }
        }
        return null;
    }

    /** The queued, paused or running unit of the resource, else null. */
    public synchronized LoadUnit getLoadUnit(int resId)
    {
        return findUnit(resId);
    }

    /**
     * The running unit stops at its next chunk; a queued one waits, paused, until it is asked for
     * again or startAll runs.
     */
    public boolean pauseDownload(int resId)
    {
        LoadUnit unit;
        synchronized (this)
        {
            unit = findUnit(resId);
            if (unit == null)
            {
                return false;
            }
            if (unit == mLoadingUnit)
            {
                // Only flagged; the worker sends the pause message when it stops at the next
                // chunk.
                unit.getObject().setCancel();
                return true;
            }
            // A unit that is already paused, failed or complete reports true and sends no message.
            if (unit.getStatus() != DataItem.RESSTATUS_WAITING)
            {
                return true;
            }
            unit.updateStatus(DataItem.RESSTATUS_PAUSE);
        }
        // Sent after the lock is released.
        sendPauseMsg(unit, unit.getPercent());
        return true;
    }

    /**
     * Removes the unit of the resource and deletes its files and rows. False when no unit of it is
     * queued or running.
     */
    public boolean cancelDownload(int resId)
    {
        synchronized (this)
        {
            LoadUnit unit = findUnit(resId);
            if (unit == null)
            {
                return false;
            }
            if (unit == mLoadingUnit)
            {
                // wait() releases the lock, so the worker can finish its chunk, see mCanceledUnit
                // and call notifyAll. After 3000 ms or an interrupt the method returns true
                // anyway, and the deletion happens whenever the worker leaves the unit.
                mCanceledUnit = unit;
                unit.getObject().setCancel();
                long end = System.currentTimeMillis() + CANCEL_WAIT_MS;
                while (mLoadingUnit == unit && System.currentTimeMillis() < end)
                {
                    try
                    {
                        wait(100);
                    }
                    catch (InterruptedException e)
                    {
                        break;
                    }
                }
                // the worker deletes the files and rows when it leaves the unit
                return true;
            }
            // A queued or paused unit is removed under the lock; its files and rows are deleted
            // after the lock is released.
            mUnitList.remove(unit);
        }
        ResManager.getInstance().deleteFile(resId);
        return true;
    }

    public void startAll(int type)
    {
        synchronized (this)
        {
            for (LoadUnit unit : mUnitList)
            {
                // Only paused units restart; failed and complete ones stay as they are. Resetting
                // the flag keeps a stale pause from stopping the unit on its first chunk.
                if (unit.getStatus() == DataItem.RESSTATUS_PAUSE)
                {
                    unit.getObject().resetCancel();
                    unit.updateStatus(DataItem.RESSTATUS_WAITING);
                }
            }
            // A queue holding only failed or complete units still starts a worker, which finds
            // nothing waiting and exits.
            if (mThread == null && mUnitList.size() > 0)
            {
                startThread();
            }
        }
    }

    public void pauseAll(int type)
    {
        List<LoadUnit> paused = new ArrayList<LoadUnit>();
        synchronized (this)
        {
            // The running unit gets no message here; endUnit sends its pause when the worker stops
            // it.
            if (mLoadingUnit != null)
            {
                mLoadingUnit.getObject().setCancel();
            }
            for (LoadUnit unit : mUnitList)
            {
                if (unit.getStatus() == DataItem.RESSTATUS_WAITING)
                {
                    unit.updateStatus(DataItem.RESSTATUS_PAUSE);
                    paused.add(unit);
                }
            }
        }
        // Sent after the lock is released, one message per unit this call paused.
        for (LoadUnit unit : paused)
        {
            sendPauseMsg(unit, unit.getPercent());
        }
    }

    /** 下载列表状态: one entry per queued, paused or running song unit. */
    public synchronized void getDownloadSongListStatus(List<LoadUnit.ItemStatus> list)
    {
        // The running unit is listed first, followed by the queue in order; each percent and
        // status is a snapshot taken under the lock.
        List<LoadUnit> units = new ArrayList<LoadUnit>(mUnitList);
        if (mLoadingUnit != null)
        {
            units.add(0, mLoadingUnit);
        }
        for (LoadUnit unit : units)
        {
            if (unit.getType() == DataItem.RESTYPE_SONG)
            {
                LoadUnit.ItemStatus status = new LoadUnit.ItemStatus();
                status.key = unit.getKey();
                status.percent = unit.getPercent();
                status.status = unit.getStatus();
                list.add(status);
            }
        }
    }

    /**
     * The listener hears errors before a unit exists, and every song unit made or asked for after
     * this call.
     */
    public void setOnLoadSongListener(IOnLoadListener listener)
    {
        // Without a handler, after finiDownloadManager, the listener is not stored for units
        // either.
        if (mHandler != null)
        {
            mHandler.setLoadListener(listener);
            mCommonListener = listener;
        }
        else
        {
            EvLog.v("handle null");
        }
    }

    /**
     * 同步下载: GETs url into localPath (its folder is made). Returns localPath, or null on failure.
     */
    public String download(String url, String localPath)
    {
        if (url == null || localPath == null)
        {
            return null;
        }
        File file = new File(localPath);
        try
        {
            // Runs on the caller's thread outside the queue and sends no Range header, so an
            // existing file is overwritten from the start.
            HttpURLConnection conn = open(url, 0);
            try
            {
                // Any status other than 200 returns null before the file is touched.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    return null;
                }
                file.getParentFile().mkdirs();
                try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(file))
                {
                    byte[] buff = new byte[BUFFER_SIZE];
                    int n;
                    while ((n = in.read(buff)) > 0)
                    {
                        out.write(buff, 0, n);
                    }
                }
            }
            finally
            {
                conn.disconnect();
            }
            return localPath;
        }
        catch (IOException e)
        {
            EvLog.w("download failed: " + url + ": " + e);
            // A partly written file is deleted on failure, so no truncated copy is left.
            file.delete();
            return null;
        }
    }

    private void startThread()
    {
        mThread = new Thread(new Runnable()
        {
            public void run()
            {
                while (true)
                {
                    LoadUnit unit = null;
                    synchronized (DownloadManager.this)
                    {
                        // Takes the first waiting unit in queue order; paused units are skipped
                        // but stay queued.
                        for (LoadUnit u : mUnitList)
                        {
                            if (u.getStatus() == DataItem.RESSTATUS_WAITING)
                            {
                                unit = u;
                                break;
                            }
                        }
                        if (unit == null)
                        {
                            // Nothing is waiting, so mThread is cleared under the lock and the
                            // thread ends; the next request starts a new one.
                            mLoadingUnit = null;
                            mThread = null;
                            return;
                        }
                        mUnitList.remove(unit);
                        // Cleared as the turn starts, so a flag left over from an earlier turn
                        // does not stop the unit at once.
                        unit.getObject().resetCancel();
                        mLoadingUnit = unit;
                    }
                    // Runs without the lock, so requests, pauses and cancels can be made
                    // meanwhile.
                    int result = loadUnit(unit);
                    synchronized (DownloadManager.this)
                    {
                        mLoadingUnit = null;
                        // A cancel pending for this unit deletes its files and rows, and no end
                        // message is sent for it.
                        if (mCanceledUnit == unit)
                        {
                            mCanceledUnit = null;
                            ResManager.getInstance().deleteFile(unit.getResID());
                        }
                        else
                        {
                            endUnit(unit, result);
                        }
                        // Wakes cancelDownload, which waits for this unit to leave.
                        DownloadManager.this.notifyAll();
                    }
                }
            }
        }, "DownloadManager");
        mThread.start();
    }

    /** The end of a unit's turn: paused (queued again), error or complete; called with the lock held. */
    private void endUnit(LoadUnit unit, int result)
    {
        if (result == RESULT_PAUSED)
        {
            unit.updateStatus(DataItem.RESSTATUS_PAUSE);
            // A paused unit goes back to the tail of the queue and waits for startAll or a new
            // request.
            mUnitList.add(unit);
            sendPauseMsg(unit, unit.getPercent());
        }
        else if (result == RESULT_ERROR)
        {
            unit.updateStatus(DataItem.RESSTATUS_ERROR);
            sendErrorMsg(unit, LoadEventHandler.ERROR_WHEN_LOAD, mErrorReason);
        }
        else
        {
            unit.updateStatus(DataItem.RESSTATUS_COMPLETE);
            sendCompleteMsg(unit);
        }
    }

    /** Downloads every file of the unit that is not complete yet. */
    private int loadUnit(LoadUnit unit)
    {
        // Sent first in every turn, before the storage check.
        sendMsg(LoadEventHandler.MSG_LOAD_CONNECT, unit, 0, 0);
        if (EvFilePath.getSDCardDir() == null)
        {
            // With no SD card directory the unit fails with the storage reason before any request
            // is made.
            return error(LoadEventHandler.ERROR_REASON_STORAGE_SPACE_LIMIT);
        }
        if (unit.isNeedToGetItem())
        {
            if (!getItems(unit))
            {
                // getItems has already set the error reason.
                return RESULT_ERROR;
            }
            unit.setGetItemFinish();
        }
        unit.updateStatus(DataItem.RESSTATUS_UPDATING);
        for (int i = 0; i < unit.getFileCount(); i++)
        {
            LoadItem item = unit.getItem(i);
            // A file is skipped only when its status is complete and the file on disk is at least
            // its recorded size, so a deleted or shortened file is fetched again.
            if (item.status == DataItem.LocalFILESTATUS_COMPLETE && new File(item.path).length() >= item.totalSize)
            {
                continue;
            }
            int result = loadItem(unit, item);
            if (result != RESULT_DONE)
            {
                // The first pause or error ends the turn; the later files wait for the next turn.
                return result;
            }
        }
        // A record is complete only once its song package is present too.
        return unit.getType() == DataItem.RESTYPE_RECORD_DOWN ? loadSongOf(unit) : RESULT_DONE;
    }

    /**
     * A record is replayed over its song's package (ERC, accompaniment, read by song id): when the
     * package is not on the phone yet, it is downloaded as a song is, in the record's turn and under
     * the record's pause flag, before the record is complete.
     */
    private int loadSongOf(LoadUnit record)
    {
        DataItem info = ResManager.getInstance().getSongInfoWithResId(record.getResID());
        String songId = info == null ? null : info.getSongID();
        int resId = songId == null ? -1 : ResManager.getInstance().getResIdWithSongId(songId, DataItem.RESTYPE_SONG);
        // Nothing more is needed when the record has no song id or the song's resource is already
        // complete.
        if (songId == null || resId > 0 && ResManager.getInstance().getSongInfoWithResId(resId).getResStatus() == DataItem.RESSTATUS_COMPLETE)
        {
            return RESULT_DONE;
        }
        // Shares the record's LoadParam, so pausing or canceling the record also stops the song.
        // It is taken straight back out of the queue below, so the worker loop never picks it on
        // its own.
        LoadUnit song = downloadSong(songId, record.getObject(), LoadEventHandler.LOAD_PRIO_LEVEL_HIGH, null);
        if (song == null)
        {
            return error(LoadEventHandler.ERROR_REASON_DB_OPT_FAIL);
        }
        synchronized (this)
        {
            mUnitList.remove(song);
        }
        // The song is loaded on this thread inside the record's turn. endUnit sends the song's own
        // pause, error or complete event (a paused song is queued again), and the record ends with
        // the same result.
        int result = loadUnit(song);
        synchronized (this)
        {
            endUnit(song, result);
        }
        return result;
    }

    /** One file: from its size on disk to its end. */
    private int loadItem(LoadUnit unit, LoadItem item)
    {
        File file = new File(item.path);
        long start = file.length();
        // Counts the bytes already on disk; for example, a file of 300 bytes with 200 recorded
        // adds 100 to the unit and asks for bytes 300 onward.
        unit.updateSize(start - item.curSize);
        item.curSize = start;
        HttpURLConnection conn = null;
        try
        {
            conn = open(item.url, start);
            int code = conn.getResponseCode();
            // A 416 reply to a range request, when the file is already as long as expected, means
            // the file was complete.
            if (code == 416 && start > 0 && start >= item.totalSize)
            {
                item.updateStatus(DataItem.LocalFILESTATUS_COMPLETE);
                return RESULT_DONE;
            }
            // 206 means the range was honoured and bytes are appended. 200 means the whole file
            // comes again, so the progress counted for it is taken back and the file is rewritten
            // from 0.
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            if (!append && code != HttpURLConnection.HTTP_OK)
            {
                item.updateStatus(DataItem.LocalFILESTATUS_ERROR);
                return error(code == HttpURLConnection.HTTP_NOT_FOUND ? LoadEventHandler.ERROR_REASON_RESOURCE_NOT_EXIST
                        : LoadEventHandler.ERROR_REASON_SERVER_FAIL);
            }
            if (!append)
            {
                unit.updateSize(-item.curSize);
                item.curSize = 0;
            }
            long length = conn.getContentLengthLong();
            // Corrects the expected size from the reply. Example: recorded 1000, resumed at 300,
            // length 800 gives a new total of 1100, and the unit's total grows by 100.
            if (length >= 0 && item.curSize + length != item.totalSize)
            {
                unit.setTotalSize(unit.getTotalSize() - item.totalSize + item.curSize + length);
                item.totalSize = item.curSize + length;
                // Written to FileInfo so the next unit built from the database starts with the
                // right size.
                saveFileSize(item.fileid, (int) item.totalSize);
            }
            item.updateStatus(DataItem.LocalFILESTATUS_UPDATE);
            // Updates are sent only when the whole-number percentage rises, at most once per
            // point.
            int prepercent = unit.getPercent();
            file.getParentFile().mkdirs();
            try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(file, append))
            {
                byte[] buff = new byte[BUFFER_SIZE];
                int n;
                while ((n = in.read(buff)) > 0)
                {
                    out.write(buff, 0, n);
                    item.curSize += n;
                    unit.updateSize(n);
                    int percent = unit.getPercent();
                    if (percent > prepercent)
                    {
                        prepercent = percent;
                        sendMsg(LoadEventHandler.MSG_LOAD_UPDATE, unit, percent, 0);
                    }
                    // Checked after each chunk is written, so a pause keeps every byte written so
                    // far and the next turn resumes from the file's length.
                    if (isInterrupted(unit))
                    {
                        item.updateStatus(DataItem.LocalFILESTATUS_PAUSE);
                        item.saveSize();
                        return RESULT_PAUSED;
                    }
                }
            }
            // With a known length, a stream that ends early counts as a network failure, and the
            // bytes on disk are resumed next time. With an unknown length (-1) the end of the
            // stream counts as complete.
            if (length >= 0 && item.curSize < item.totalSize)
            {
                item.saveSize();
                return error(LoadEventHandler.ERROR_REASON_NETWORK_FAIL);
            }
            item.updateStatus(DataItem.LocalFILESTATUS_COMPLETE);
            item.saveSize();
            return RESULT_DONE;
        }
        catch (IOException e)
        {
            EvLog.w("download failed: " + item.url + ": " + e);
            // Any I/O failure marks the file failed but keeps its partial bytes and saved size.
            item.updateStatus(DataItem.LocalFILESTATUS_ERROR);
            item.saveSize();
            return error(LoadEventHandler.ERROR_REASON_NETWORK_FAIL);
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }
    }

    /**
     * Asks the server for the URLs of the unit's files (D504 for a song, D510 for a record), then
     * stores a FileInfo row for each, linked to the resource, and learns their sizes.
     */
    private boolean getItems(LoadUnit unit)
    {
        boolean song = unit.getType() == DataItem.RESTYPE_SONG;
        RequestParam requestParam = new RequestParam();
        requestParam.mMsgID = song ? "D504" : "D510";
        requestParam.mRequestMap.put(song ? "songid" : "soundrecordid", unit.getKey());
        // A blocking request on the worker thread.
        ResultPacket recvInfo = DataProxy.getInstance().requestDataSync(requestParam);
        if (recvInfo == null || recvInfo.mXmlInfo == null)
        {
            error(LoadEventHandler.ERROR_REASON_NETWORK_FAIL);
            return false;
        }
        String errorCode = recvInfo.mXmlInfo.getBodyAttribute("errorcode");
        // A missing errorcode counts as success; any value other than "0" is reported as a missing
        // resource.
        if (errorCode != null && !errorCode.equals("0"))
        {
            error(LoadEventHandler.ERROR_REASON_RESOURCE_NOT_EXIST);
            return false;
        }
        String dir = EvFilePath.getLocalFileDir();
        String key = unit.getKey();
        List<String[]> files = new ArrayList<String[]>();
        if (song)
        {
            // The ERC URL may come under any of three attribute names; the first non-empty one is
            // used.
            String erc = firstOf(recvInfo, "soundaccuracyfile", "featuresfile", "audiofeaturesfile");
            // Local names are built from the key in the local file folder; song 123 gives
            // 123_ori.mp3, 123_acc.mp3, 123.erc and 123_cover.jpg.
            addFile(files, recvInfo.mXmlInfo.getBodyAttribute("audiofile_y"), dir + key + "_ori.mp3", DataItem.LOCALFILETYPE_YUAN_MP3);
            addFile(files, recvInfo.mXmlInfo.getBodyAttribute("audiofile_b"), dir + key + "_acc.mp3", DataItem.LOCALFILETYPE_BAN_MP3);
            addFile(files, erc, dir + key + ".erc", DataItem.LOCALFILETYPE_FEATURE);
            addFile(files, recvInfo.mXmlInfo.getBodyAttribute("albumurl"), dir + key + "_cover.jpg", DataItem.LOCALFILETYPE_ALBUM_ICON);
        }
        else
        {
            addFile(files, recvInfo.mXmlInfo.getBodyAttribute("recordfile"), dir + key + "_record.mp3", DataItem.LOCALFILETYPE_RECORD_MP3);
            addFile(files, recvInfo.mXmlInfo.getBodyAttribute("recordfeaturesfile"), dir + key + ".eur", DataItem.LOCALFILETYPE_RECORD_FEATURE);
            // The mixed recording is fetched only when mixflag is "1".
            if ("1".equals(recvInfo.mXmlInfo.getBodyAttribute("mixflag")))
            {
                addFile(files, recvInfo.mXmlInfo.getBodyAttribute("mixrecordfile"), dir + key + "_mix.mp3", DataItem.LOCALFILETYPE_MIXRECORD_MP3);
            }
            String songId = recvInfo.mXmlInfo.getBodyAttribute("songid");
            DataItem song1 = ResManager.getInstance().getSongInfoWithResId(unit.getResID());
            // The song id is stored on the resource only when it has none, so loadSongOf can find
            // the song later.
            if (songId != null && songId.length() > 0 && (song1 == null || song1.getSongID() == null))
            {
                DataItem where = new DataItem();
                where.setResID(unit.getResID());
                DataItem update = new DataItem();
                update.setSongID(songId);
                ResManager.getInstance().UpdateResInfo(where, update);
            }
            unit.setSongID(songId);
        }
        // Entries with empty URLs were left out; none at all means the resource does not exist.
        if (files.size() == 0)
        {
            error(LoadEventHandler.ERROR_REASON_RESOURCE_NOT_EXIST);
            return false;
        }
        long total = 0;
        for (String[] f : files)
        {
            int type = Integer.parseInt(f[2]);
            // A HEAD request gives each file's size, 0 when the server does not say; loadItem
            // corrects it from the GET's length.
            int size = (int) contentLength(f[0]);
            long fileId = DBManager.getInstance().InsertFileInfo(new DataItem(f[1], f[0], 0, size, 0, type));
            if (fileId < 0)
            {
                error(LoadEventHandler.ERROR_REASON_DB_OPT_FAIL);
                return false;
            }
            DBManager.getInstance().InsertResRefFile(new DataItem(unit.getResID(), (int) fileId));
            // A leftover file at the path is deleted because loadItem resumes from the size on
            // disk, which must start at 0 for a new row.
            new File(f[1]).delete();
            unit.addItem((int) fileId, f[0], f[1], true, 0, 0, size, type);
            total += size;
        }
        // The unit's totals restart from the new rows, replacing any earlier figures.
        unit.setCurSize(0);
        unit.setTotalSize(total);
        return true;
    }

    private static String firstOf(ResultPacket recvInfo, String... names)
    {
        for (String name : names)
        {
            String value = recvInfo.mXmlInfo.getBodyAttribute(name);
            if (value != null && value.length() > 0)
            {
                return value;
            }
        }
        return null;
    }

    /**
     * Each entry is {url, local path, file type as text}; empty or null URLs are dropped.
     */
    private static void addFile(List<String[]> files, String url, String path, int type)
    {
        if (url != null && url.length() > 0)
        {
            files.add(new String[] {url, path, String.valueOf(type)});
        }
    }

    /** The size the server gives for url (HEAD), 0 when unknown. */
    private static long contentLength(String url)
    {
        try
        {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            try
            {
                // A negative (unknown) length becomes 0, and so does any status other than 200.
                return conn.getResponseCode() == HttpURLConnection.HTTP_OK ? Math.max(0, conn.getContentLengthLong()) : 0;
            }
            finally
            {
                conn.disconnect();
            }
        }
        catch (IOException e)
        {
            return 0;
        }
    }

    private static HttpURLConnection open(String url, long start) throws IOException
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        if (start > 0)
        {
            // An open-ended range, for example bytes=300-, asks for the rest of the file.
            conn.setRequestProperty("Range", "bytes=" + start + "-");
        }
        return conn;
    }

    private static void saveFileSize(int fileId, int size)
    {
        DataItem where = new DataItem();
        where.setFileID(fileId);
        DataItem update = new DataItem();
        update.setFileSize(size);
        DBManager.getInstance().UpdateFileInfo(where, update);
    }

    /** Paused or canceled: by the unit's own flag, or by its LoadParam's interrupt listener. */
    private static boolean isInterrupted(LoadUnit unit)
    {
        LoadParam param = unit.getObject();
        if (param == null)
        {
            return false;
        }
        if (param.isCanceled())
        {
            return true;
        }
        // The LoadParam's listener can also interrupt or cancel; it is asked after every chunk,
        // with the parameter's object and key.
        return param.m_iListener != null && (param.m_iListener.isInterrupted(param.m_object, param.key, 0)
                || param.m_iListener.isCanceled(param.m_object, param.key, 0));
    }

    private int error(int reason)
    {
        // Stores the reason for endUnit and returns RESULT_ERROR, so callers can write return
        // error(...).
        mErrorReason = reason;
        return RESULT_ERROR;
    }

    private void sendPauseMsg(LoadUnit unit, int percent)
    {
        sendMsg(LoadEventHandler.MSG_LOAD_PAUSE, unit, percent, 0);
    }

    private void sendCompleteMsg(LoadUnit unit)
    {
        sendMsg(LoadEventHandler.MSG_LOAD_COMPLETE, unit, 0, 0);
    }

    private void sendErrorMsg(Object obj, int ext, int reason)
    {
        sendMsg(LoadEventHandler.MSG_LOAD_ERROR, obj, ext, reason);
    }

    private static void sendMsg(int what, Object obj, int arg1, int arg2)
    {
        // Read once into a local, so a concurrent finiDownloadManager cannot null it between the
        // check and the send; with no handler the event is dropped.
        LoadEventHandler handler = mHandler;
        if (handler != null)
        {
            Message msg = handler.obtainMessage(what);
            msg.obj = obj;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            handler.sendMessage(msg);
        }
    }
}
