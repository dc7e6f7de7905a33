/*
 * Queues recorded resources for upload to a FastDFS storage server and runs them one at a time on
 * a single worker thread. upload and prepareList go through addToUploadList, which builds a
 * LoadUnit from the resource's file rows in the database and places it in mUploadRecordUnitList.
 * The worker repeatedly takes the first WAITING unit and appends each of its files to the server
 * in blocks, resuming from the size the server reports. Pause, cancel and preemption raise a
 * cancel flag that the worker polls through CheckInterrupted between blocks. When every file is
 * stored, a D506 request reports the stored ids and the worker blocks on mSemaphore until
 * releaseSemaphore delivers the outcome; progress, pause, error and completion reach listeners as
 * messages posted to the shared LoadEventHandler.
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
import com.cynonex.common.utils.EvAppState;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.csource.fastdfs.ClientGlobal;
import org.csource.fastdfs.FileInfo;
import org.csource.fastdfs.StorageClient1;
import org.csource.fastdfs.StorageServer;
import org.csource.fastdfs.TrackerClient;
import org.csource.fastdfs.TrackerGroup;
import org.csource.fastdfs.TrackerServer;

/**
 * 上传文件单例管理类
 */
public class UploadManager
{
    /**
     * Upper bound on D506 requests per completed unit. The worker counts the first request as 1 in
     * mRequestTimes, so a failed reply can trigger one resend before releaseSemaphore gives up.
     */
    private static final int MAX_REQUEST_TIMES = 2;

    /**
     * Singleton created lazily by getInstance or initUploadManager and dropped by
     * finiUploadManager.
     */
    private static UploadManager mInstance = null;

    /**
     * Static handler that every send*Msg method posts to. It outlives individual instances until
     * finiUploadManager clears it; after that, messages are silently dropped.
     */
    private static LoadEventHandler mHandler = null;

    // 上传文件列表
    private List<LoadUnit> mUploadRecordUnitList = new ArrayList<LoadUnit>();

    // 上传文件线程
    private Thread mRecordThreadId = null;

    /**
     * Set by pauseAll and cancelAll. The worker checks it after each unit and leaves its loop,
     * while the running unit is stopped through its cancel flag and the rest stay queued.
     */
    private boolean mBPaused = false;

    /**
     * Unit the worker is uploading now, or null between units. It has already been removed from
     * the queue, so cancel and pause look here as well as in the list.
     */
    private LoadUnit mLoadingUnit = null;

    // 上传中被取消的任务，由上传线程删除其服务器文件
    private LoadUnit mCanceledUnit = null;

    /**
     * Listener given to setOnLoadListener; addToUploadList attaches it to each unit it adds or
     * reuses.
     */
    private IOnLoadListener mCommonListener = null;

    /**
     * Starts with no permits, so the worker blocks in acquire after sending D506 until
     * releaseSemaphore adds one.
     */
    private Semaphore mSemaphore = null;

    /**
     * Unit whose D506 request is outstanding. releaseSemaphore uses it to resend on failure and
     * clears it once the result is final.
     */
    private LoadUnit mRequestingUnit = null;

    /**
     * Number of D506 requests sent for the current unit, compared with MAX_REQUEST_TIMES.
     */
    private int mRequestTimes = 0;

    /**
     * Outcome handed from releaseSemaphore to the blocked worker. It is written before
     * mSemaphore.release, and Semaphore orders that write before the matching acquire returns, so
     * the worker sees it.
     */
    private boolean mSuccess = false;


    /* fastdfs */
    private TrackerClient m_trackerClient = null;

    /**
     * Tracker connection from the last getStorageClient1; stopStorageClient1 closes and clears it,
     * and a later getStorageClient1 overwrites it.
     */
    private TrackerServer m_trackerServer = null;

    /**
     * Storage connection from the last getStorageClient1, closed and cleared by
     * stopStorageClient1.
     */
    private StorageServer m_storageServer = null;

    /**
     * FastDFS group used when a new appender file is created.
     */
    private String group_name = "group1";

    /**
     * Server address from the D512 reply; getStorageClient1 uses it for both the tracker and the
     * storage connection.
     */
    private String ip = null;

    /**
     * Port from the D512 reply, 0 when the reply has none.
     */
    private int port;

    /**
     * Store path index from the D512 reply, 0 when the reply has none.
     */
    private int store_path;

    /**
     * 管理类初始化
     */
    public UploadManager()
    {
        // handle初始化
        if (mHandler == null)
        {
            // The handler is bound to the instance that creates it. Only the first instance after
            // startup, or after finiUploadManager, builds one.
            mHandler = new LoadEventHandler(this);
        }
        mSemaphore = new Semaphore(0);

        // init only fills FastDFS client globals; the server address is fetched later by
        // getServerIpAndPort before each connection.
        init();
    }

    /**
     * 管理类初始化
     * 
     */
    public static void initUploadManager()
    {
        // Does nothing when an instance already exists, so a second call keeps the same queue.
        if (mInstance == null)
        {
            mInstance = new UploadManager();
        }
    }

    /**
     * 上传管理类销毁，停止所有正在运行的线程任务
     * 
     */
    public static void finiUploadManager()
    {
        if (mInstance != null)
        {
            // Cancels the running unit and makes the worker exit after it. The worker thread keeps
            // its reference to this instance until it finishes.
            mInstance.pauseAll(0);
            mInstance = null;
        }
        if (mHandler != null)
        {
            // With the handler cleared, send*Msg calls from a worker that is still running drop
            // their messages.
            mHandler = null;
        }
    }

    /**
     * 获取上传管理类实例
     * 
     * @return UploadManager实例
     */
    public synchronized static UploadManager getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new UploadManager();
        }
        return mInstance;
    }

    /**
     * fastdfs 相关变量生成
     * 
     */
    private void init()
    {
        // Process-wide FastDFS client settings; every connection this class opens later reads
        // them.
        ClientGlobal.g_connect_timeout = 20000;
        ClientGlobal.g_network_timeout = 30000;
        ClientGlobal.g_charset = "UTF-8";
        ClientGlobal.g_tracker_http_port = 8080;
        ClientGlobal.g_anti_steal_token = false;
        ClientGlobal.g_secret_key = "FastDFS1234567890";
        // No global tracker group is kept; each connection builds its own TrackerGroup from ip and
        // port.
        ClientGlobal.g_tracker_group = null;
    }

    // 释放信号量
    public void releaseSemaphore(boolean isSuccess)
    {
        EvLog.v("here releaseSemaphore + " + isSuccess);
        // The worker sets mRequestTimes to 1 before waiting. A first failure raises it to 2,
        // resends D506 through getExtendIdFromDC and returns without releasing, so the worker
        // keeps waiting. A second failure finds 2 not below MAX_REQUEST_TIMES and releases with
        // false. A success releases at once, and so does a resend that getExtendIdFromDC refuses.
        if (!isSuccess && mRequestTimes < MAX_REQUEST_TIMES && mRequestingUnit != null)
        {
            mRequestTimes++;
            if (getExtendIdFromDC(mRequestingUnit))
            {
                return;
            }
        }

        // Clearing the unit first means a later failure report cannot trigger another resend.
        mRequestingUnit = null;
        mSuccess = isSuccess;
        mSemaphore.release();
    }

    // /**
    // * 功能描叙:获取服务器ip port
    // *
    // */
    private boolean getServerIpAndPort()
    {
        // Synchronous D512 request for the storage server with servertype 1. It blocks the calling
        // thread until DataProxy returns.
        RequestParam requestParam = new RequestParam();
        requestParam.mMsgID = "D512";
        requestParam.mRequestMap.put("servertype", "1");
        ResultPacket recvInfo = DataProxy.getInstance().requestDataSync(requestParam);
        // No answer (null) leaves the address unknown.
        if (recvInfo == null || recvInfo.mXmlInfo == null)
        {
            return false;
        }

        ip = recvInfo.mXmlInfo.getBodyAttribute("serverip");

        String tmpString = recvInfo.mXmlInfo.getBodyAttribute("serverport");
        // A missing or empty port falls back to 0. A non-numeric value makes Integer.valueOf throw
        // NumberFormatException out of this method.
        if (tmpString != null && tmpString.length() > 0)
        {
            port = Integer.valueOf(tmpString);
        }
        else
        {
            port = 0;
        }

        tmpString = recvInfo.mXmlInfo.getBodyAttribute("pathindex");
        if (tmpString != null && tmpString.length() > 0)
        {
            store_path = Integer.valueOf(tmpString);
        }
        else
        {
            store_path = 0;
        }
        return true;
    }

    /**
     * 检查当前资源是否存在于队列中
     * 
     * @param list 待检查队列
     * @param resId 资源ID
     * @param prio 优先级
     * @return 存在则返回单元信息，否则返回null
     */
    private LoadUnit CheckExistResInfoInUnitList(List<LoadUnit> list, int resId, int prio)
    {
        int i;

        for (i = 0; i < list.size(); i++)
        {
            if (list.get(i).getResID() == resId)
            {
                LoadUnit unit = list.get(i);

                /*
                 * 如果被设置在队列的头部，则调整顺序
                 */
                if (list.size() > 1 && prio == LoadEventHandler.LOAD_PRIO_LEVEL_HIGH)
                {
                    // Moving the unit to index 0 makes it the first WAITING unit the worker can
                    // take. Callers that must not reorder, such as cancel and pause, pass -1 as
                    // prio.
                    list.remove(i);
                    list.add(0, unit);
                }
                return unit;
            }
        }

        // Only the first unit with this resource id counts. The result is null when none is
        // queued, which includes the case where the resource is the one now uploading.
        return null;
    }

    private void addUnit(List<LoadUnit> list, LoadUnit unit, int location)
    {
        // Locks the same monitor the worker holds while it takes units from this list in
        // startUploadThread.
        synchronized (this)
        {
            // A negative location appends; any other value inserts at that index.
            if (location >= 0)
            {
                list.add(location, unit);
            }
            else
            {
                list.add(unit);
            }
        }
    }

    /**
     * 
     * 功能描叙:建立fast-client1的客户端
     * 
     * @return StorageClient1
     */
    private StorageClient1 getStorageClient1()
    {
        // connect to storage server
        TrackerGroup tg = new TrackerGroup(new InetSocketAddress[]
        { new InetSocketAddress(ip, port) });
        // A fresh tracker client on every call; the tracker and the storage server are both
        // addressed by the same ip and port.
        m_trackerClient = new TrackerClient(tg);
        m_trackerServer = null;
        try
        {
            // An IOException here returns null with nothing left open.
            m_trackerServer = m_trackerClient.getConnection();
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
            return null;
        }
        if (m_trackerServer == null)
        {
            EvLog.e("connect fail!!!");
        }
        else
        {
            m_storageServer = null;
            try
            {
                // If this fails, the tracker connection stays in m_trackerServer until
                // stopStorageClient1 closes it.
                m_storageServer = new StorageServer(ip, port, store_path);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return null;
            }
            // The caller owns both open connections and must call stopStorageClient1 when done.
            return new StorageClient1(m_trackerServer, m_storageServer);
        }

        // Reached only when getConnection returned null.
        return null;
    }

    /**
     * 功能描叙:关闭fastdfs连接
     * 
     */
    private void stopStorageClient1()
    {
        // A close failure is only printed. The field is cleared either way, so the next
        // getStorageClient1 finds no leftover reference.
        if (m_storageServer != null)
        {
            try
            {
                m_storageServer.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            m_storageServer = null;
        }
        if (m_trackerServer != null)
        {
            try
            {
                m_trackerServer.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            m_trackerServer = null;
        }
    }

    /**
     * 从上传队列中移除对应的任务
     * 
     * @param resId 资源ID
     * @return 成功返回true，否则false
     */
    public boolean cancelUploadRecord(int resId)
    {
        boolean isLoading = false;

        // 从录制等待上传队列中取消
        LoadUnit unit = CheckExistResInfoInUnitList(mUploadRecordUnitList, resId, -1);
        // When the resource is the one uploading, unit stays null. The unit is marked and its
        // cancel flag set; the worker deletes its server files when it stops, instead of queuing
        // it again.
        if (unit == null)
        {
            // 检查是否正在上传
            if (mLoadingUnit != null)
            {
                if (resId == mLoadingUnit.getResID())
                {
                    isLoading = true;
                    // The worker compares the unit it stopped with mCanceledUnit to choose between
                    // deleting server files and requeuing.
                    mCanceledUnit = mLoadingUnit;
                    setLoadCancel(mLoadingUnit);
                }
                else
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
        }
        // For an uploading resource, unit is still null here, so this call does nothing and the
        // deletion is left to the worker. For a queued resource, the server files are deleted now,
        // on the calling thread.
        cancelUploadRecordUnit(unit);

        if (!isLoading)
        {
            // Only a queued unit is removed here; the uploading one is no longer in the list.
            mUploadRecordUnitList.remove(unit);
        }

        return true;
    }

    /**
     * 删除上传文件
     * 
     * @param unit 任务单元
     */
    private void cancelUploadRecordUnit(LoadUnit unit)
    {
        if (unit != null)
        {
            for (int i = 0; i < unit.getFileCount(); i++)
            {
                // The server address is fetched again for each file through a blocking D512
                // request. A file whose request fails keeps its server copy and its saved id.
                if (!getServerIpAndPort())
                {
                    continue;
                }

                // A new connection per file, closed by stopStorageClient1 after the delete attempt
                // whether it worked or not.
                StorageClient1 sc1 = getStorageClient1();
                try
                {
                    sc1.delete_file1(unit.getItem(i).extendId);
                    // The deleted id is forgotten, so a later upload of this record starts the
                    // file afresh.
                    unit.getItem(i).setExtendId(null);
                    unit.getItem(i).setUrl("");
                    // The size is reset to 0 and saveSize is called, so a later upload of this
                    // record counts from zero.
                    unit.getItem(i).updateSize(0);
                    unit.getItem(i).saveSize();
                }
                catch (IOException e)
                {
                    // A failed delete leaves the id and size as they were and moves on to the next
                    // file.
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                stopStorageClient1();
            }
        }
    }

    /**
     * 设置取消标记，停止相关操作
     * 
     * @param unit
     */
    private void setLoadCancel(LoadUnit unit)
    {
        // The cancel flag is set on the LoadParam reached through IOnLoadListener.object, the same
        // object CheckInterrupted reads. The flag is set only when the unit has at least one
        // listener.
        List<IOnLoadListener> listeners = unit.getOnLoadListeners();
        if (listeners.size() > 0)
        {
            IOnLoadListener listener = listeners.get(0);
            IOnLoadListener.object.setCancel();
        }
    }

    /**
     * 
     * 功能描叙:清除取消标记
     * 
     * @param unit
     */
    private void resetLoadCancel(LoadUnit unit)
    {
        int i;
        // Clears the flag that setLoadCancel sets, once per attached listener; with no listeners
        // nothing is cleared.
        List<IOnLoadListener> listeners = unit.getOnLoadListeners();
        for (i = 0; i < listeners.size(); i++)
        {
            IOnLoadListener listener = listeners.get(i);
            IOnLoadListener.object.resetCancel();
        }
    }

    /**
     * 暂停上传任务
     * 
     * @param resId 资源ID
     * @return 成功返回true，否则false
     */
    public boolean pauseUploadRecord(int resId)
    {
        // 资源正在上传中
        if (mLoadingUnit != null && resId == mLoadingUnit.getResID())
        {
            // The running unit is only flagged. At its next block the worker sends a pause message
            // and, because the unit is no longer in the list, appends it back with PAUSE status.
            setLoadCancel(mLoadingUnit);
            return true;
        }

        // 在待上传列表中检查是否存在
        LoadUnit unit = CheckExistResInfoInUnitList(mUploadRecordUnitList, resId, -1);
        if (unit == null)
        {
            return false;
        }
        else
        {
            // Moving the unit to the end with PAUSE status keeps getNextLoadUnit, which takes only
            // WAITING units, from picking it.
            mUploadRecordUnitList.remove(unit);
            unit.setStatus(DataItem.RESSTATUS_PAUSE);
            mUploadRecordUnitList.add(unit);

        }
        return true;
    }

    /**
     * 抢占单元处理
     * 
     * @param type 暂停通知的类型
     */
    private void grabTask(int type)
    {
        // Index 1 puts the preempted unit right after the high-priority unit that addToUploadList
        // has just placed at or kept at index 0. The list holds at least that unit here, so index
        // 1 is in range. The cancel flag then stops the running upload at its next block, and the
        // worker, finding the unit back in the list, marks it WAITING.
        addUnit(mUploadRecordUnitList, mLoadingUnit, 1);

        setLoadCancel(mLoadingUnit);
    }

    /**
     * 添加上传任务
     * 
     * @param resId 资源ID
     * @param object 上传参数
     * @param prioLevel 优先级
     * @param startEnable 是否立即上传
     * @return 单元信息
     * 
     */
    private LoadUnit addToUploadList(int resId, LoadParam object, int prioLevel, boolean startEnable)
    {
        // Overload without a per-call listener; only mCommonListener, if set, is attached.
        return addToUploadList(resId, object, prioLevel, startEnable, null);
    }

    private LoadUnit addToUploadList(int resId, LoadParam object, int prioLevel, boolean startEnable,
            IOnLoadListener listener)
    {
        int i;
        long cur = 0;
        long total = 0;
        LoadUnit unit = null;

        // 在等待上传列表中查找
        unit = CheckExistResInfoInUnitList(mUploadRecordUnitList, resId, prioLevel);
        // A queued unit is reused rather than duplicated; for a high priority it has already been
        // moved to the front.
        if (unit != null)
        {

            // The remark in extObj is later sent as the D506 remark.
            unit.extObj = object.extObj;

            EvLog.v("unit exists in list");
            unit.setObject(object);
            unit.setStatus(DataItem.RESSTATUS_IDLE);

            if (mCommonListener != null)
            {
                // Before a listener is attached, the shared LoadParam reached through
                // IOnLoadListener.object gets this resource's key and the caller's interrupt
                // callback and object. CheckInterrupted consults these.
                IOnLoadListener.object.key = String.valueOf(resId);
                IOnLoadListener.object.m_iListener = object.m_iListener;
                IOnLoadListener.object.m_object = object.m_object;
                unit.addOnLoadListener(mCommonListener);
            }

            if (listener != null)
            {
                IOnLoadListener.object.key = String.valueOf(resId);
                IOnLoadListener.object.m_iListener = object.m_iListener;
                IOnLoadListener.object.m_object = object.m_object;
                unit.addOnLoadListener(listener);
            }
            // Only a started unit gets WAITING, the status getNextLoadUnit looks for, and any old
            // cancel flag is cleared. Otherwise the unit is parked as PAUSE.
            if (startEnable)
            {
                unit.updateStatus(DataItem.RESSTATUS_WAITING);
                resetLoadCancel(unit);
            }
            else
            {
                unit.updateStatus(DataItem.RESSTATUS_PAUSE);
            }

            // A new worker starts only when none is running; a running worker reaches this unit in
            // queue order.
            if (mRecordThreadId == null && startEnable)
            {
                startUploadThread();
            }
            else
            {
                if (mRecordThreadId != null && mLoadingUnit != null)
                {
                    // A high-priority request for a different resource preempts the running
                    // upload; re-adding the running resource itself does not.
                    if (mLoadingUnit.getResID() != unit.getResID() && prioLevel == LoadEventHandler.LOAD_PRIO_LEVEL_HIGH)
                    {
                        grabTask(0);
                    }
                }
            }

        }
        else
        {
            List<DataItem> list = new ArrayList<DataItem>();

            // Loads this resource's file rows into list; each row becomes one LoadItem.
            DBManager.getInstance().QueryFileInfoWithResId(resId, list, (DBManager.IQueryCallback) null, 0, -1);

            unit = new LoadUnit(resId, object);
            unit.setKey(String.valueOf(resId));

            unit.extObj = object.extObj;

            if (mCommonListener != null)
            {
                IOnLoadListener.object.key = String.valueOf(resId);
                IOnLoadListener.object.m_iListener = object.m_iListener;
                IOnLoadListener.object.m_object = object.m_object;
                unit.addOnLoadListener(mCommonListener);
            }
            if (listener != null)
            {
                IOnLoadListener.object.key = String.valueOf(resId);
                IOnLoadListener.object.m_iListener = object.m_iListener;
                IOnLoadListener.object.m_object = object.m_object;
                unit.addOnLoadListener(listener);
            }

            if (list.size() > 0)
            {
                EvLog.v("================size=" + list.size());
                for (i = 0; i < list.size(); i++)
                {
                    DataItem item = list.get(i);
                    // The server id is the URL path after the host, or null for a missing or
                    // non-http URL. A file that was never uploaded therefore has no id, and
                    // startUpload creates it.
                    String extendid = getExtendIdFromUrl(item.getFileUrl());

                    // The total comes from the local file, not the database; File.length gives 0
                    // for a missing file.
                    File f = new File(item.getFileLocalPath());

                    unit.addItem(item.getFileID(), item.getFileUrl(), item.getFileLocalPath(), false,
                            item.getFileStatus(), item.getFileCurSize(), f.length(), extendid, item.getFileType());
                    EvLog.v("cur=" + item.getFileCurSize() + ",total=" + f.length());
                    // For example, two files with saved sizes 300 and 0 and local lengths 1000 and
                    // 500 give cur 300 and total 1500.
                    cur += item.getFileCurSize();
                    total += f.length();
                }
                unit.setCurSize(cur);
                unit.setTotalSize(total);

                // The song id is sent later as the D506 songid.
                DataItem item1 = ResManager.getInstance().getSongInfoWithResId(resId);
                if (item1 != null)
                {
                    unit.setSongID(item1.getSongID());
                }

                DataItem item2 = new DataItem();
                item2.setResID(resId);
                list.clear();
                // Second query, for the resource row itself; list is reused as its output.
                DBManager.getInstance().QueryResInfo(item2, list, null, 0, -1);
                if (list.size() <= 0)
                {
                    EvLog.v("error when get resinfo from db!!!");

                    sendErrorMsg(unit, LoadEventHandler.ERROR_WHEN_LOAD, LoadEventHandler.ERROR_REASON_DB_OPT_FAIL);
                    return null;
                }
                // The stored status serves only the log lines below and is then replaced by IDLE.
                unit.setStatus(list.get(0).getResStatus());
                EvLog.v("unit:" + unit.getCurSize());
                EvLog.v("unit:" + unit.getFileCount());
                EvLog.v("unit:" + unit.getPercent());
                EvLog.v("unit:" + unit.getStatus() + "," + list.get(0).getResStatus());
                EvLog.v("unit:" + unit.getTotalSize());

                unit.setStatus(DataItem.RESSTATUS_IDLE);

                if (startEnable)
                {
                    unit.updateStatus(DataItem.RESSTATUS_WAITING);
                    resetLoadCancel(unit);
                }

                // High priority goes to the front; anything else goes to the end.
                if (prioLevel == LoadEventHandler.LOAD_PRIO_LEVEL_HIGH)
                {
                    addUnit(mUploadRecordUnitList, unit, 0);
                }
                else
                {
                    addUnit(mUploadRecordUnitList, unit, -1);
                }

                // A new worker starts only for a started unit when none is running.
                if (mRecordThreadId == null && startEnable)
                {
                    startUploadThread();
                }
                else
                {
                    if (mRecordThreadId != null && mLoadingUnit != null)
                    {
                        // Unlike the reuse branch above, this branch does not compare the running
                        // resource id before preempting.
                        if (prioLevel == LoadEventHandler.LOAD_PRIO_LEVEL_HIGH)
                        {
                            grabTask(0);
                        }
                    }
                }
                return unit;
            }
            else
            {
                // 没有文件
                EvLog.v("error, no file!");
                // The unit still goes into the error message so listeners can tell which resource
                // failed; the caller gets null.
                sendErrorMsg(unit, LoadEventHandler.ERROR_WHEN_LOAD, LoadEventHandler.ERROR_REASON_RESOURCE_NOT_EXIST);
                unit = null;
            }
        }
        return unit;
    }

    /**
     * 启动上传
     * 
     * @param resId 资源ID
     * @param object 数据对象
     * @param prioLevel 优先级
     * @return 任务单元信息
     */
    public LoadUnit upload(int resId, LoadParam object, int prioLevel)
    {
        // Adds the resource and starts it at once; the returned unit is null when the database has
        // no files or no resource row for it.
        return addToUploadList(resId, object, prioLevel, true);
    }

    /**
     * 启动上传
     * 
     * @param resId 资源ID
     * @param object 数据对象
     * @param prioLevel 优先级
     * @param listener 进度回调对象
     * @return 任务单元信息
     */
    public LoadUnit upload(int resId, LoadParam object, int prioLevel, IOnLoadListener listener)
    {
        return addToUploadList(resId, object, prioLevel, true, listener);
    }

    /**
     * 初始化上传列表
     * 
     * @param resId 资源ID
     * @param object 数据对象
     * @param prioLevel 优先级
     * @return 任务单元信息
     */
    public LoadUnit prepareList(int resId, LoadParam object, int prioLevel)
    {
        // Queues without starting: a new unit stays IDLE and a reused one becomes PAUSE. The
        // worker, which takes only WAITING units, skips it until upload is called for the same
        // resource.
        return addToUploadList(resId, object, prioLevel, false);
    }

    /**
     * 为上传任务生成默认监听
     * 
     * @param unit 上传任务单元信息
     * @param isSongLoad 是否为伴奏
     */
    private void prepareUnitListener(LoadUnit unit, boolean isSongLoad)
    {
        // Rewrites the key in the shared LoadParam once per listener. The only call in this class
        // passes false, so the key becomes the resource id as text.
        List<IOnLoadListener> listeners = unit.getOnLoadListeners();
        if (listeners != null)
        {
            for (int i = 0; i < listeners.size(); i++)
            {
                if (isSongLoad)
                {
                    IOnLoadListener listener = listeners.get(i);
                    IOnLoadListener.object.key = unit.getSongID();
                }
                else
                {
                    IOnLoadListener listener = listeners.get(i);
                    IOnLoadListener.object.key = String.valueOf(unit.getResID());
                }
            }
        }
    }

    /**
     * 上传录制文件
     * 
     * @param unit 单元信息
     * @param list 队列信息
     */
    private void startUploadThreadUnit(LoadUnit unit, List<LoadUnit> list)
    {
        // Runs on the worker thread, one unit at a time.
        prepareUnitListener(unit, false);

        // A unit already marked complete skips the transfer and D506 and only reports completion.
        if (unit.getStatus() != DataItem.RESSTATUS_COMPLETE)
        {
            EvLog.v("begin,cur=" + unit.getCurSize() + ",total=" + unit.getTotalSize());

            boolean checkEnable = true;

            // Files upload in order; each startUpload call returns after its file is stored,
            // paused or failed.
            for (int i = 0; i < unit.getFileCount(); i++)
            {
                LoadItem item = unit.getItem(i);
                if (item == null)
                {
                    EvLog.v(i + "item null or complete");
                    continue;
                }
                EvLog.v(i + "," + item.curSize + "," + item.totalSize + "," + item.status);
                startUpload(unit, item);
                EvLog.v(i + "," + item.curSize + "," + item.totalSize + "," + item.status);
                EvLog.v("ing,cur=" + unit.getCurSize() + ",total=" + unit.getTotalSize());
                // Checked again here because startUpload only leaves its own loop; the flag is
                // still set, so this sees the same interruption.
                if (CheckInterrupted(unit))
                {
                    EvLog.v("paused!!!!!!!!");

                    if (unit == mCanceledUnit)
                    {
                        // Cancelled while uploading: its server files are deleted and it is not
                        // queued again.
                        mCanceledUnit = null;
                        cancelUploadRecordUnit(unit);
                    }
                    else if (list.contains(unit))
                    {
                        // Preempted: grabTask has already put it back behind the new unit, where
                        // it waits for its turn.
                        unit.updateStatus(DataItem.RESSTATUS_WAITING);
                    }
                    else
                    {
                        // Stopped by a plain pause: the unit is appended with PAUSE status, so it
                        // stays queued but is not taken until restarted.
                        unit.setStatus(DataItem.RESSTATUS_PAUSE);
                        addUnit(list, unit, -1);
                    }
                    checkEnable = false;
                    break;
                }

                // An item marked failed, for example when the server gave no id, ends the unit.
                if (item.status == DataItem.LocalFILESTATUS_ERROR)
                {
                    unit.updateStatus(DataItem.RESSTATUS_ERROR);
                    EvLog.v("error!!!!!!");
                    // 上传出错，提示用户上传失败
                    sendErrorMsg(unit, LoadEventHandler.ERROR_WHEN_LOAD, LoadEventHandler.ERROR_REASON_LOAD_FAIL);
                    checkEnable = false;
                    break;
                }
            }

            EvLog.v("end,cur=" + unit.getCurSize() + ",total=" + unit.getTotalSize());

            // Reached only when every file ran without interruption or item error.
            if (checkEnable)
            {
                if (unit.isCompleted())
                {
                    // Sends D506; false comes back only when the record file id has no slash.
                    if (!getExtendIdFromDC(unit))
                    {
                        sendErrorMsg(unit, LoadEventHandler.ERROR_WHEN_LOAD, LoadEventHandler.ERROR_REASON_SERVER_FAIL);
                        return;
                    }

                    try
                    {
                        // mSuccess and mRequestTimes are reset for this unit; releaseSemaphore may
                        // resend once before the release that ends this wait.
                        mSuccess = false;
                        EvLog.w("msemaphore acquire........");
                        mRequestTimes = 1;
                        // Blocks the worker, and with it the whole queue, until releaseSemaphore
                        // is called.
                        mSemaphore.acquire();
                        EvLog.w("msemaphore release........");

                        if (mSuccess)
                        {
                            EvLog.v("unit complete...........");
                            // Marked complete with type RESTYPE_RECORD_UP before the completion
                            // message goes out.
                            unit.updateStatus(DataItem.RESSTATUS_COMPLETE);
                            unit.updateType(DataItem.RESTYPE_RECORD_UP);

                            sendCompleteMsg(unit, 0);
                        }
                        else
                        {
                            sendErrorMsg(unit, LoadEventHandler.ERROR_WHEN_LOAD, LoadEventHandler.ERROR_REASON_LOAD_FAIL);
                        }
                        return;
                    }
                    catch (InterruptedException e)
                    {
                        sendErrorMsg(unit, LoadEventHandler.ERROR_WHEN_LOAD, LoadEventHandler.ERROR_REASON_LOAD_FAIL);
                        return;
                    }
                }
                // The files finished, but isCompleted did not confirm it, so the unit is reported
                // as failed.
                unit.updateStatus(DataItem.RESSTATUS_ERROR);
                EvLog.v("error!!!!!!");
                sendErrorMsg(unit, LoadEventHandler.ERROR_WHEN_LOAD, LoadEventHandler.ERROR_REASON_LOAD_FAIL);
            }
        }
        else
        {
            EvLog.v("complete .......");
            unit.updateType(DataItem.RESTYPE_RECORD_UP);
            sendCompleteMsg(unit, 0);
        }
    }

    // /**
    // * 功能描叙:获取队列节点
    // *
    // * @param list 队列信息
    // * @return 任务单元信息
    // */
    private LoadUnit getNextLoadUnit(List<LoadUnit> list)
    {
        // Removes and returns the first WAITING unit, leaving IDLE, PAUSE and other units in
        // place. The result is null when none waits, which ends the worker loop.
        LoadUnit unit = null;
        int i;

        for (i = 0; i < list.size(); i++)
        {
            if (list.get(i).getStatus() == DataItem.RESSTATUS_WAITING)
            {
                unit = list.get(i);
                list.remove(i);
                return unit;
            }
        }
        return unit;
    }

    // /**
    // * 功能描叙:启动上传任务
    // *
    // */
    private void startUploadThread()
    {
        // Clears an earlier pause so the new worker does not stop after its first unit.
        mBPaused = false;

        mRecordThreadId = new Thread(new Runnable()
        {
            public void run()
            {
                while (true)
                {
                    LoadUnit unit = null;
                    // Taking the unit and publishing it as mLoadingUnit happen under the same lock
                    // as addUnit.
                    synchronized (UploadManager.this)
                    {
                        unit = getNextLoadUnit(mUploadRecordUnitList);
                        mLoadingUnit = unit;
                        // A pause or preemption of the previous unit must not stop this one.
                        if (unit != null)
                        {
                            resetLoadCancel(unit);
                        }

                        if (unit == null)
                        {
                            EvLog.v("break");
                            // No WAITING unit is left, so the worker ends; mRecordThreadId is
                            // cleared below, and the next upload starts a new thread.
                            break;
                        }
                    }
                    if (unit != null)
                    {
                        EvLog.v("startUploadThreadUnit");
                        startUploadThreadUnit(unit, mUploadRecordUnitList);
                    }

                    mLoadingUnit = null;
                    // pauseAll and cancelAll set this flag; queued units remain for a later start.
                    if (mBPaused)
                    {
                        break;
                    }
                }
                mRecordThreadId = null;
            }
        });

        mRecordThreadId.start();
    }

    /**
     * 功能描叙:上传fdfs
     * 
     * @param localFile 本地文件路径
     * @param fileId 文件ID
     */
    private void startUpload(String localFile, String fileId)
    {
        // Uploads a whole local file as a new appender file, skipping as many leading bytes as the
        // HTTP server reports for fileId. It only logs progress; it touches no unit and sends no
        // messages.
        try
        {

            if (ip == null)
            {
                init();
                if (ip == null)
                {
                    EvLog.v("get server ip/port/pathindex fail!!!");
                    return;
                }
            }

            // connect to storage server
            TrackerGroup tg = new TrackerGroup(new InetSocketAddress[]
            { new InetSocketAddress(ip, port) });
            TrackerClient tc = new TrackerClient(tg);
            TrackerServer ts = tc.getConnection();
            if (ts == null)
            {
                EvLog.e("connect fail!!!");
                return;
            }
            StorageServer ss = new StorageServer(ip, port, store_path);
            StorageClient1 sc1 = new StorageClient1(ts, ss);

            int offset = 0;
            String ext_file = "";

            if (fileId != null)
            {

                // For an existing id, the HTTP content length of the stored file becomes the
                // number of local bytes to skip.
                offset = new URL("http://" + ip + ":" + port + "/" + fileId).openConnection().getContentLength();
            }

            int pos = localFile.lastIndexOf('.');
            if (pos != (-1))
            {
                ext_file = localFile.substring(pos + 1);
            }

            int readNum;
            int readBytes = 0;
            byte[] buff = new byte[2048];

            FileInputStream fis = new FileInputStream(localFile);
            fis.skip(offset);

            // available() after the skip is taken as the remaining byte count for the percent log.
            int totalSize = fis.available();
            EvLog.v("totalsize = " + totalSize);

            int prepercent = 0;

            readNum = fis.read(buff);
            if (readNum >= 0)
            {
                // The first block always creates a new appender file, even when fileId was given;
                // later blocks are appended to it.
                String file_id = sc1.upload_appender_file1(group_name, buff, ext_file, null);
                EvLog.v("file id = " + file_id);

                readBytes += readNum;
                try
                {
                    while (true)
                    {
                        readNum = fis.read(buff);
                        if (readNum < 0)
                        {
                            EvLog.v("end : " + readBytes);
                            break;
                        }
                        else
                        {
                            if (readNum == 0)
                            {
                                // try again, wait...
                            }
                            else
                            {
                                readBytes += readNum;
                                int ret = sc1.append_file1(file_id, buff, 0, readNum);
                                if (ret == 0)
                                {

                                    // For example, 4096 of 8192 bytes gives 50; the percent is
                                    // logged only when it grows.
                                    int percent = readBytes * 100 / totalSize;
                                    if (percent > prepercent)
                                    {
                                        prepercent = percent;
                                        EvLog.v("percent:" + prepercent + "%");
                                    }

                                }
                                else
                                {
                                    EvLog.v("appendfile error!");
                                    break;
                                }
                            }
                        }
                    }
                }
                finally
                {
                    fis.close();
                    EvLog.v("end : " + readBytes);
                }
            }
            else
            {
                EvLog.v("read fail!!!");
            }

        }
        catch (Exception e)
        {
            // Any failure, including connection and file errors, is only logged.
            EvLog.v(e + "");
        }
    }

    // /**
    // * 功能描叙: 执行上传
    // *
    // * @param unit 任务单元信息
    // * @param item item
    // */
    private void startUpload(LoadUnit unit, LoadItem item)
    {

        int readBytes = 0;
        int startPos = 0;
        byte[] buff = new byte[4096];

        // A non-null id means the file was started before and the upload resumes; null means a new
        // appender file is created.
        String file_id = item.getExtendId();

        try
        {
            FileInputStream fis = new FileInputStream(item.path);

            // available() serves as the file length; for a resumed file it is reduced by the
            // server's size below.
            int totalSize = fis.available();
            // Each file fetches the address with a blocking D512 request and opens its own
            // connection, which is closed by stopStorageClient1 before each normal return.
            StorageClient1 sc1 = getServerIpAndPort() ? getStorageClient1() : null;

            if (sc1 == null)
            {
                unit.updateStatus(DataItem.RESSTATUS_ERROR);

                // A network failure is reported for the whole unit.
                sendErrorMsg(unit, LoadEventHandler.ERROR_WHEN_LOAD, LoadEventHandler.ERROR_REASON_NETWORK_FAIL);
                if (fis != null)
                    fis.close();
                stopStorageClient1();
                return;
            }
            else
            {

                String ext_file = "";
                int prepercent = 0;
                int readNum;

                // Listeners are told the connection is up before any data moves.
                sendConnectMsg(unit, 0);
                if (file_id != null)
                {
                    // Asks the server how many bytes of this file it already holds.
                    FileInfo info = sc1.query_file_info1(file_id);
                    if (info != null)
                    {
                        startPos = (int) info.getFileSize();
                        if (startPos >= 0)
                        {
                            // The server's size counts, not the saved one, which lags behind it
                            // when the app was stopped before it saved.
                            unit.updateSize(startPos - item.curSize);
                            item.updateSize(startPos);
                            // For example, a 10000-byte file with 4000 bytes on the server and
                            // 2500 saved adds 1500 to the unit, sets the item to 4000 and leaves
                            // 6000 to send.
                            totalSize -= startPos;
                            // 服务器上的文件已完整
                            if (totalSize == 0)
                            {
                                // Nothing is left to send, so the item is complete without
                                // appending.
                                item.updateStatus(DataItem.LocalFILESTATUS_COMPLETE);

                                fis.close();
                                stopStorageClient1();
                                return;
                            }
                            // Local reading resumes at the server's length, so the appended bytes
                            // follow on exactly.
                            fis.skip(startPos);
                            EvLog.v("startpos = " + startPos);
                        }
                    }
                }
                else
                {
                    int pos = item.path.lastIndexOf('.');
                    if (pos != (-1))
                    {
                        ext_file = item.path.substring(pos + 1);
                    }

                    // The server file is created with just the first 64 bytes, fewer for a short
                    // file; the rest goes through append_file1 in 4096-byte blocks.
                    byte[] tmpBuff = new byte[64];

                    readNum = fis.read(tmpBuff);

                    // An empty file reads -1 here and is reported as a resource error.
                    if (readNum >= 0)
                    {
                        file_id = sc1.upload_appender_file1(group_name, Arrays.copyOf(tmpBuff, readNum), ext_file, null);
                        // Without an id (the server refused) the file is failed, not stored.
                        if (file_id == null)
                        {
                            item.updateStatus(DataItem.LocalFILESTATUS_ERROR);
                            fis.close();
                            stopStorageClient1();
                            return;
                        }

                        item.setExtendId(file_id);
                        item.setUrl("http://" + ip + ":" + port + "/" + file_id);
                        readBytes += readNum;

                        // readBytes counts the bytes sent in this call; the item size adds
                        // startPos, which is 0 for a new file.
                        unit.updateSize(readNum);
                        item.updateSize(readBytes + startPos);
                    }
                    else
                    {
                        EvLog.v("read fail!!!");
                        unit.updateStatus(DataItem.RESSTATUS_ERROR);

                        sendErrorMsg(unit, LoadEventHandler.ERROR_WHEN_LOAD, LoadEventHandler.ERROR_REASON_RESOURCE_EXCEPTION);

                        if (fis != null)
                            fis.close();

                        stopStorageClient1();
                        return;
                    }
                }

                EvLog.v("totalsize = " + totalSize);
                EvLog.v("file id = " + file_id);

                while (true)
                {
                    // Each pass sends one block and then checks for an interruption, so a pause or
                    // cancel takes effect within one block.
                    readNum = fis.read(buff);
                    if (readNum < 0)
                    {
                        fis.close();

                        stopStorageClient1();

                        // End of file means every byte has been appended.
                        item.updateStatus(DataItem.LocalFILESTATUS_COMPLETE);

                        EvLog.v("end : " + readBytes);
                        break;
                    }
                    else
                    {
                        if (readNum == 0)
                        {
                            // try again, wait...
                        }
                        else
                        {
                            readBytes += readNum;
                            int ret = sc1.append_file1(file_id, buff, 0, readNum);
                            if (ret == 0)
                            {
                                unit.updateSize(readNum);
                                item.updateSize(readBytes + startPos);

                                // Percent of the bytes left at the start of this call: with 6000
                                // left, 3000 sent gives 50. For a new file, totalSize is the whole
                                // length and readBytes includes the first 64 bytes. The long
                                // multiply keeps readBytes * 100 from overflowing an int.
                                int percent = (int) (readBytes * 100L / totalSize);
                                if (percent > prepercent)
                                {
                                    prepercent = percent;
                                    unit.updateStatus(DataItem.RESSTATUS_UPDATING);
                                    item.updateStatus(DataItem.LocalFILESTATUS_UPDATE);

                                    // The message carries the unit's overall percent, not this
                                    // file's, and is sent only when the percent rises.
                                    sendUpdateMsg(unit, unit.getPercent(), 0);
                                }
                            }
                            else
                            {
                                EvLog.v("appendfile error! + " + ret);
                                // The size reached is saved so a later run can resume from the
                                // server's length.
                                item.saveSize();
                                unit.updateStatus(DataItem.RESSTATUS_ERROR);
                                sendErrorMsg(unit, LoadEventHandler.ERROR_WHEN_LOAD, LoadEventHandler.ERROR_REASON_LOAD_FAIL);
                                break;
                            }
                        }
                    }

                    if (CheckInterrupted(unit))
                    {
                        // The PAUSE status and the saved size let a later run resume from the
                        // server's length.
                        unit.updateStatus(DataItem.RESSTATUS_PAUSE);

                        item.updateStatus(DataItem.LocalFILESTATUS_PAUSE);
                        item.saveSize();

                        sendPauseMsg(unit, unit.getPercent(), 0);

                        EvLog.v("interrupted.......");
                        break;
                    }
                }
                // Reached after every break. The end-of-file branch has already closed both, and a
                // second FileInputStream.close or stopStorageClient1 call does nothing further.
                fis.close();
                stopStorageClient1();
            }

        }
        catch (Exception e)
        {
            EvLog.v(e + "");
            // On any exception the size reached so far is saved and a failure is reported.
            item.saveSize();
            sendErrorMsg(unit, LoadEventHandler.ERROR_WHEN_LOAD, LoadEventHandler.ERROR_REASON_LOAD_FAIL);
        }

    }

    /**
     * 验证当前上传任务是否被设置成暂停
     * 
     * @param unit 任务单元信息
     * @return 成功返回true，否则false
     */
    private boolean CheckInterrupted(LoadUnit unit)
    {
        // Two things stop an upload: the caller's interrupt callback, asked with the stored object
        // and key, and the cancel flag from setLoadCancel. The loop reads the same shared
        // LoadParam once per listener, so a unit with no listeners is never reported as
        // interrupted.
        List<IOnLoadListener> listeners = unit.getOnLoadListeners();

        for (int i = 0; i < listeners.size(); i++)
        {
            IOnLoadListener listener = listeners.get(i);
            LoadParam param = IOnLoadListener.object;
            if (param != null && param.m_iListener != null
                    && (param.m_iListener.isInterrupted(param.m_object, param.key, 0)))
            {
                return true;
            }

            if (param != null && param.isCanceled())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * 开启所有上传任务
     * 
     * @param type 开启检测类型
     */
    public void startAll(int type)
    {
        // Clears the pause flag and sets every queued unit to IDLE. The worker started below takes
        // only units whose status is WAITING.
        mBPaused = false;

        for (int i = 0; i < mUploadRecordUnitList.size(); i++)
        {
            mUploadRecordUnitList.get(i).setStatus(DataItem.RESSTATUS_IDLE);
        }

        // A worker starts only when none runs and the queue is not empty.
        if (mRecordThreadId == null && mUploadRecordUnitList.size() > 0)
        {
            startUploadThread();
        }
    }

    /**
     * 暂停所有上传任务
     * 
     * @param type 暂停检测类型
     */
    public void pauseAll(int type)
    {
        // The worker exits after the current unit instead of taking the next one.
        mBPaused = true;

        if (mLoadingUnit != null)
        {
            setLoadCancel(mLoadingUnit);
        }

        for (int i = 0; i < mUploadRecordUnitList.size(); i++)
        {
            // Only IDLE and UPDATING units become PAUSE; WAITING units keep their status.
            if (mUploadRecordUnitList.get(i).getStatus() == DataItem.RESSTATUS_IDLE
                    || mUploadRecordUnitList.get(i).getStatus() == DataItem.RESSTATUS_UPDATING)
            {
                mUploadRecordUnitList.get(i).setStatus(DataItem.RESSTATUS_PAUSE);
            }
        }
    }

    /**
     * 取消所有上传任务
     * 
     * @param type 取消检测类型
     */
    public void cancelAll(int type)
    {
        mBPaused = true;

        if (mLoadingUnit != null)
        {
            // The running unit's server files are deleted by the worker once it stops.
            mCanceledUnit = mLoadingUnit;
            setLoadCancel(mLoadingUnit);
        }

        for (int i = 0; i < mUploadRecordUnitList.size(); i++)
        {
            // Queued units have their server files deleted now, with one blocking D512 request and
            // one connection per file.
            cancelUploadRecordUnit(mUploadRecordUnitList.get(i));
        }
        mUploadRecordUnitList.clear();
    }

    // /**
    // * 功能描叙:提交录音时，向DC发送资源审核请求
    // *
    // * @param unit 单元信息
    // */
    private boolean getExtendIdFromDC(LoadUnit unit)
    {
        String record_group = null;
        String record_file = null;

        String feature_group = null;
        String feature_file = null;

        String record_time = null;
        String record_score = null;

        String record_name = null;

        // 获取录制文件的扩展ID
        String record_group_name = getUploadedExtendPath(unit, DataItem.LOCALFILETYPE_MIXRECORD_MP3);

        // The mixed recording is preferred; the plain recording is the fallback.
        if (record_group_name == null)
        {
            // 尝试另一种文件类型
            record_group_name = getUploadedExtendPath(unit, DataItem.LOCALFILETYPE_RECORD_MP3);
        }
        // 获取录制特征文件的扩展ID
        String feature_group_name = getUploadedExtendPath(unit, DataItem.LOCALFILETYPE_RECORD_FEATURE);

        if (record_group_name != null && record_group_name.length() > 0)
        {
            // A stored id such as group1/M00/00/a.mp3 splits at the first slash into group group1
            // and file M00/00/a.mp3. A record id without a slash fails the request; a feature id
            // without one is simply left out.
            int idx = record_group_name.indexOf('/');
            if (idx < 0)
            {
                EvLog.v("idx=" + idx);
                return false;
            }
            record_group = record_group_name.substring(0, idx);
            record_file = record_group_name.substring(idx + 1);
        }

        if (feature_group_name != null && feature_group_name.length() > 0)
        {
            int idx = feature_group_name.indexOf('/');
            if (idx > 0)
            {
                feature_group = feature_group_name.substring(0, idx);
                feature_file = feature_group_name.substring(idx + 1);
            }
        }

        DataItem item = new DataItem();
        // Name, score and length come from the resource details when the resource id is positive.
        if (unit.getResID() > 0)
        {
            item = ResManager.getInstance().getResDetailWithResId(unit.getResID());

            if (item != null)
            {
                record_name = item.getResName();
                record_score = String.valueOf(item.getScore());
                record_time = String.valueOf(item.getTimeLength());
                EvLog.v(item.getResName() + "," + item.getScore() + "," + item.getTimeLength() + "," + item.getSongID());
            }
        }

        RequestParam requestParam = new RequestParam();
        requestParam.mMsgID = "D506";
        requestParam.mRequestMap.put("songid", unit.getSongID());
        requestParam.mRequestMap.put("customerid", EvAppState.getInstance().getCustomID());

        // Without a resource name, the song name is sent instead.
        if (record_name == null)
        {
            item = ResManager.getInstance().getSongInfoWithResId(unit.getResID());
            if (item != null)
            {
                record_name = item.getSongName();
            }
        }

        String shareCode = ResManager.getInstance().getRecordShareCodeWithResId(unit.getResID());

        String shareCodeId = ResManager.getInstance().getRecordShareCodeIdWithResId(unit.getResID());
        requestParam.mRequestMap.put("sharecode", shareCode);
        requestParam.mRequestMap.put("sharecodeid", shareCodeId);

        requestParam.mRequestMap.put("recordname", record_name);
        requestParam.mRequestMap.put("recordgroup", record_group);
        requestParam.mRequestMap.put("recordfile", record_file);

        requestParam.mRequestMap.put("recordfeaturesgroup", feature_group);
        requestParam.mRequestMap.put("recordfeaturesfile", feature_file);

        requestParam.mRequestMap.put("recordscore", record_score);
        requestParam.mRequestMap.put("recordtime", record_time);
        requestParam.mRequestMap.put("isoverrite", "1");
        requestParam.mRequestMap.put("remark", (String) unit.extObj);
        // 资源审核请求
        DataProxy.getInstance().requestData(requestParam);

        // The call's return value is not used. The outcome comes back through releaseSemaphore,
        // which uses mRequestingUnit to resend.
        mRequestingUnit = unit;

        // true means only that the request was handed to DataProxy.
        return true;
    }

    // /**
    // * 功能描叙:获取正在上传的资源id
    // *
    // * @return 资源ID
    // */
    public int getLoadingResId()
    {
        // Returns -1 when no unit is uploading.
        if (mLoadingUnit != null)
        {
            EvLog.v("resid=" + mLoadingUnit.getResID());
            return mLoadingUnit.getResID();
        }
        else
        {
            EvLog.v("resid -1");
            return -1;
        }
    }

    /**
     * 
     * 功能描叙:获取已上传文件的扩展ID
     * 
     * @param unit 任务单元
     * @param filetype filetype
     * @return 成功返回文件扩展ID，否则返回null
     */
    public String getUploadedExtendPath(LoadUnit unit, int filetype)
    {
        LoadUnit.LoadItem item;
        if (unit != null)
        {
            for (int i = 0; i < unit.getFileCount(); i++)
            {
                item = unit.getItem(i);
                // The first item of the type wins; its extendId is null when that file was never
                // uploaded.
                if (item.filetype == filetype)
                {
                    return item.extendId;
                }
            }
        }
        return null;
    }

    /**
     * 根据URL获取录制文件ID
     * 
     * @param url 录制文件路径
     * @return 成功返回录制文件ID（fileKey），否则返回null
     */
    private String getExtendIdFromUrl(String url)
    {
        String file = null; // 获取文件ID

        if (url != null)
        {
            if (url.startsWith("http://"))
            {
                file = url.substring(url.indexOf('/', 8) + 1);
            }
            else if (url.startsWith("https://"))
            {
                file = url.substring(url.indexOf('/', 9) + 1);
            }
        }
        // null for a null URL and for any other scheme.
        return file;
    }

    /**
     * 发送上传任务连接消息
     * 
     * @param obj 消息对象
     * @param ext 扩展信息
     */
    private void sendConnectMsg(Object obj, int ext)
    {
        if (mHandler != null)
        {
            // The message carries the unit in obj and ext in arg1. Nothing is sent once
            // finiUploadManager has cleared the handler.
            Message msg = mHandler.obtainMessage(LoadEventHandler.MSG_LOAD_CONNECT);
            msg.obj = obj;
            msg.arg1 = ext;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * 发送上传更新消息
     * 
     * @param obj 消息对象
     * @param percent 上传进度
     * @param ext ext 扩展信息
     */
    private void sendUpdateMsg(Object obj, int percent, int ext)
    {
        if (mHandler != null)
        {
            Message msg = mHandler.obtainMessage(LoadEventHandler.MSG_LOAD_UPDATE);
            msg.obj = obj;
            // arg1 carries the percent and arg2 the extra value.
            msg.arg1 = percent;
            msg.arg2 = ext;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * 发送上传暂停消息
     * 
     * @param obj 消息对象
     * @param percent 上传进度
     * @param ext ext 扩展信息
     */
    private void sendPauseMsg(Object obj, int percent, int ext)
    {
        if (mHandler != null)
        {
            // Same layout as the update message: the unit's percent at the moment it stopped goes
            // in arg1.
            Message msg = mHandler.obtainMessage(LoadEventHandler.MSG_LOAD_PAUSE);
            msg.obj = obj;
            msg.arg1 = percent;
            msg.arg2 = ext;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * 发送上传完成消息
     * 
     * @param obj 消息对象
     * @param ext 扩展信息
     */
    private void sendCompleteMsg(Object obj, int ext)
    {
        if (mHandler != null)
        {
            // The unit in obj tells listeners which resource finished.
            Message msg = mHandler.obtainMessage(LoadEventHandler.MSG_LOAD_COMPLETE);
            msg.obj = obj;
            msg.arg1 = ext;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * 发送上传失败消息
     * 
     * @param obj 消息对象
     * @param ext 扩展信息
     * @param errType 错误类型
     */
    private void sendErrorMsg(Object obj, int ext, int errType)
    {
        if (mHandler != null)
        {
            Message msg = mHandler.obtainMessage(LoadEventHandler.MSG_LOAD_ERROR);
            msg.obj = obj;
            msg.arg1 = ext;
            // arg2 carries the error reason, one of the ERROR_REASON values.
            msg.arg2 = errType;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * 设置进度回调监听
     * 
     * @param listener 监听对象
     */
    public void setOnLoadListener(IOnLoadListener listener)
    {
        if (mHandler != null)
        {
            // The handler gets the listener for its own dispatch, and mCommonListener attaches it
            // to every unit added afterwards. Units already queued do not get it.
            mHandler.setLoadListener(listener);
            mCommonListener = listener;
        }
        else
        {
            EvLog.v("handle null");
        }
    }
}
