/*
 * Connects the shared resource database and download manager for the intonation feature. It looks
 * up song info, starts and pauses song or record downloads, and maps a resource's local files to
 * typed paths. Download callbacks are registered per id with setOnDownloadListener and attached to
 * the download only by the next downloadStart, which marks the id so the same wrapper is not
 * attached twice. getResFilesPath can also allocate fresh recording and eur paths; these stay
 * listed for deletion until saveFiles keeps them or deleteFiles removes them from disk. All state
 * lives in one lazily created instance with plain maps and no locking.
 */
package com.cynonex.MobileKTV.intonation.data;

import android.text.format.DateFormat;

import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.common.DB.ResManager;
import com.cynonex.common.Load.DataItem;
import com.cynonex.common.Load.DownloadManager;
import com.cynonex.common.Load.LoadEventHandler.IOnLoadListener;
import com.cynonex.common.Load.LoadEventHandler.LoadParam;
import com.cynonex.common.Load.LoadUnit;
import com.cynonex.common.utils.EvFilePath;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class IntonationResManager
{
    private static final String TAG = IntonationResManager.class.getName();
    private static final boolean DEBUG = false;
    
    private static IntonationResManager mInstance = null;

    /**
     * Keyed by resource id, holding the latest allocated recording and eur paths that have not yet
     * been saved.
     */
    private Map<Long, Entry> mFilesToDelete = new HashMap<Long, Entry>();
    private Map<String, IOnLoadListener> mOnLoadListenerMap = new HashMap<String, IOnLoadListener>(); // 正在下载或者等待下载的callback
    private Set<String> mHasAddedListenerSet = new HashSet<String>(); // 已经添加到下载队列的callback
    
    private IntonationResManager()
    {

    }

    /**
     * Created on the first call; later calls return the same object.
     */
    public static IntonationResManager instance()
    {
        if (mInstance == null)
        {
            mInstance = new IntonationResManager();
        }
        return mInstance;
    }
    
    /**
     * Each field stays null when no file of that type was found; DateSegment is set only when new
     * recording paths are allocated.
     */
    public static class ResFilesPath 
    {
        public static final String RECORD_EXT = "mp3";
        public static final String EUR_EXT = "eur";
        public String ErcFilePath = null;
        public String EurFilePath = null;
        
        public String OriFilePath = null;
        public String AccFilePath = null;
        
        public String RecordFilePath = null;
        public String MixRecordFilePath = null;
        
        public String AlbumIconPath = null;
        
        public String DateSegment = null;
    }
    
    public static class SongData 
    {
        public String songId;
        public String songName;
        public String singerId;
        public String singerName;
    }
    
    /**
     * Returns null when the database has no song info for the id. The id is cast to int before the
     * lookup.
     */
    public SongData getSongData(long resId) 
    {
        SongData songData = null;
        
        DataItem item = ResManager.getInstance().getSongInfoWithResId((int) resId);
        if (item != null) {
            songData = new SongData();
            songData.songId = item.getSongID();
            songData.songName = item.getSongName();
            songData.singerId = item.getSingerID();
            songData.singerName = item.getSingerName();
        }

        
        return songData;
    }
    
    public boolean isDownloading(long resId) 
    {
        // True whenever the download manager holds a load unit for this id.
        LoadUnit loadUnit = DownloadManager.getInstance().getLoadUnit((int)resId);
      
        return loadUnit != null;
    }
    
    public enum DownloadIdType 
    {
        RECORD, SONG
    }
    
    public interface OnDownloadListener
    {
        public void onDownloadProgress(String id, float percent);

        public void onDownloadFinish(String id, boolean isSuccess);
    }

    /**
     * 设置下载回调
     */
    public void setOnDownloadListener(String id, OnDownloadListener listener)
    {
        // Clearing the mark lets the next downloadStart attach the new wrapper.
        mHasAddedListenerSet.remove(id);
        
        IOnLoadListener preOnLoadlistener = mOnLoadListenerMap.remove(id);
        if (preOnLoadlistener != null) 
        {
            // The old wrapper is detached from a live download. The id is tried as a song id
            // first, and a negative result falls back to a record extend id.
            int resId = ResManager.getInstance().getResIdWithSongId(id, DataItem.RESTYPE_SONG);
            if (resId < 0)
            {
                resId = ResManager.getInstance().getResIdWithRecordExtendId(id);
            }
            LoadUnit loadUnit = DownloadManager.getInstance().getLoadUnit(resId);
            if (loadUnit != null) {
                loadUnit.removeOnLoadListener(preOnLoadlistener);
            }
        }
        
        // listener == null, 效果是释放listener
        IOnLoadListener onLoadListener = new OnLoadListener(id, listener);
        // A null listener is never stored, so passing null only removes the previous registration.
        if (listener != null) {
            mOnLoadListenerMap.put(id, onLoadListener);
        }
    }
    
    /**
     * Turns download manager events into OnDownloadListener calls. Only wrappers with a non-null
     * listener are ever stored, so the callbacks do not check for null.
     */
    private class OnLoadListener implements IOnLoadListener
    {
        private OnDownloadListener mListener;
        private String mSongId;

        public OnLoadListener(String songId, OnDownloadListener listener)
        {
            this.mSongId = songId;
            this.mListener = listener;
        }

        @Override
        public void onUpdate(Object manager, LoadParam param, int percent, int ext)
        {
            // Converts a whole percent to a fraction; for example, 45 becomes 0.45.
            mListener.onDownloadProgress(mSongId, percent / 100f);
        }

        @Override
        public void onPause(Object manager, LoadParam param, int percent, int ext)
        {
        }

        @Override
        public void onError(Object manager, LoadParam param, int errType)
        {
            EvLog.e("on Error ---");
            mListener.onDownloadFinish(mSongId, false);
        }

        @Override
        public void onConnect(Object manager, LoadParam param, int ext)
        {

        }

        @Override
        public void onComplete(Object manager, LoadParam param, int ext)
        {
            mListener.onDownloadFinish(mSongId, true);
        }

    }

    /**
     * 根据表示下载标识符的类型以伴奏录音或歌曲的方式下载
     */
    public LoadUnit downloadStart(String id, DownloadIdType type)
    {
        IOnLoadListener onLoadListener = null;
        if (!mHasAddedListenerSet.contains(id)) 
        {
            onLoadListener = mOnLoadListenerMap.get(id);
        }
        
        LoadUnit loadUnit = null;
        
        if (type == DownloadIdType.RECORD) 
        {
            loadUnit = DownloadManager.getInstance().downloadRecord(id, new LoadParam(), 0, onLoadListener);
        }
        else if (type == DownloadIdType.SONG) 
        {
            loadUnit = DownloadManager.getInstance().downloadSong(id, new LoadParam(), 0, onLoadListener);
        }
        else 
        {
            EvLog.e("TAG", "has no the type == " + type);
        }
        // The id is marked only when a wrapper was actually handed over, so a listener registered
        // later is still attached.
        if (onLoadListener != null) {
            mHasAddedListenerSet.add(id);
        }
        return loadUnit;
    }

    public void downloadStop(String id, DownloadIdType type) 
    {
        // Stays -1 for an unknown type or a failed lookup, and in that case nothing is paused.
        int resId = -1;
        
        if (type == DownloadIdType.RECORD)
        {
            resId = ResManager.getInstance().getResIdWithRecordExtendId(id);
        }
        else if (type == DownloadIdType.SONG)
        {
            resId = ResManager.getInstance().getResIdWithSongId(id, DataItem.RESTYPE_SONG);
        }
        else
        {
            EvLog.e("TAG", "has no the type == " + type);
        }
        
        if (resId >= 0)
        {
            // Stopping pauses the download rather than removing it.
            DownloadManager.getInstance().pauseDownload(resId);
        }
    }

    /**
     * 不是RECORD现在时没有录音存在的，需要重新分配
     *
     */
    public ResFilesPath getResFilesPath(long resId, boolean isRecordId, boolean needNewRecord)
    {
        ArrayList<DataItem> arrayList = new ArrayList<DataItem>();
        
        // The resource's own files are skipped only for a record id that needs a new recording.
        if (!isRecordId || !needNewRecord)
        {
            ResManager.getInstance().getFileInfoWithResId((int) resId, arrayList);
        }
        if (isRecordId)
        {
            // 如果是下载录音的，还要把歌曲某些文件也添加进来
            DataItem songData = ResManager.getInstance().getSongInfoWithResId((int) resId);
            if (songData != null)
            {
                String songId = songData.getSongID();
                ResManager.getInstance().getFileInfoWithSongId(songId, arrayList);
            }
        }
        
        ResFilesPath filesPath = new ResFilesPath();
        // When several records share a type, the last one in the list wins, so a song file added
        // after a record file replaces that record's path of the same type.
        for (DataItem fileItem : arrayList)
        {
            int fileType = fileItem.getFileType();
            switch (fileType)
            {
                case DataItem.LOCALFILETYPE_BAN_MP3:
                    filesPath.AccFilePath = fileItem.getFileLocalPath();
                    break;
                case DataItem.LOCALFILETYPE_YUAN_MP3:
                    filesPath.OriFilePath = fileItem.getFileLocalPath();
                    break;
                case DataItem.LOCALFILETYPE_FEATURE:
                    filesPath.ErcFilePath = fileItem.getFileLocalPath();
                    break;
                case DataItem.LOCALFILETYPE_RECORD_MP3:
                    if (!needNewRecord)
                    {
                        filesPath.RecordFilePath = fileItem.getFileLocalPath();
                    }
                    break;
                case DataItem.LOCALFILETYPE_RECORD_FEATURE:
                    if (!needNewRecord)
                    {
                        filesPath.EurFilePath = fileItem.getFileLocalPath();
                    }
                    break;
                case DataItem.LOCALFILETYPE_ALBUM_ICON:
                    filesPath.AlbumIconPath = fileItem.getFileLocalPath();
                    break;
                case DataItem.LOCALFILETYPE_MIXRECORD_MP3:
                    if (!needNewRecord)
                    {
                        filesPath.MixRecordFilePath = fileItem.getFileLocalPath();
                    }
                    break;
            }
        }
        if (needNewRecord)
        {
            // 重新分配路径
            File recordFileDir = new File(EvFilePath.getLocalFileDir());
            if (!recordFileDir.exists())
            {
                recordFileDir.mkdirs();
            }
            SongData songData = getSongData(resId);
            // If there is no song info for resId, songData is null and this line throws
            // NullPointerException.
            String songId = songData.songId;
            
            // 时间
            long current = System.currentTimeMillis();
            String dateSegment = DateFormat.format("yyyyMMddkkmmss", current).toString();
            filesPath.DateSegment = dateSegment;
            
            // 随机数(0~999)
            int rand = (int)(current % 1000);
            // For example, song "S1" with suffix 456 gives "S1_" + the 14-digit date + "_456",
            // with .mp3 and .eur versions.
            String fileName = songId + "_" + dateSegment + "_" + rand;
            filesPath.RecordFilePath = recordFileDir.getAbsolutePath() + "/" + fileName + "." + ResFilesPath.RECORD_EXT;
            filesPath.EurFilePath = recordFileDir.getAbsolutePath()  + "/" + fileName + "." + ResFilesPath.EUR_EXT;
       
            // 重新分配路径的时候，就要把之前可能分配了路径但还没用到的文件清除掉
            Entry preEntry = new Entry(filesPath.RecordFilePath, filesPath.EurFilePath);
            // Must run before put: it deletes the previous unsaved pair for this resource, and
            // doing the put first would delete the new paths instead.
            deleteFiles(resId);
            mFilesToDelete.put(resId, preEntry);
        }
      
        return filesPath;
    }

    
    /**
     * 待删除的录音和eur文件路径
     */
    private class Entry
    {
        /**
         * Records the two paths that deleteFiles removes if saveFiles is never called.
         */
        public Entry(String recordFilePath, String eurFilePath)
        {
            this.EurFilePath = eurFilePath;
            this.RecordFilePath = recordFilePath;
        }
        public String EurFilePath = null;
        public String RecordFilePath = null;
        
    }
    /**
     * 保存录音和eur文件
     */
    public void saveFiles(long resId)
    {
        // Dropping the entry keeps the files on disk; a later getResFilesPath with needNewRecord
        // will no longer delete them.
        mFilesToDelete.remove(resId);
    }
    
    public void deleteFiles(long resId)
    {
        // Does nothing when no paths are pending. Delete results are ignored, so paths that were
        // allocated but never written do not cause an error.
        Entry preEntry = mFilesToDelete.remove(resId);
        if (preEntry != null)
        {
            File file = new File(preEntry.RecordFilePath);
            file.delete();
            
            file = new File(preEntry.EurFilePath);
            file.delete();
        }
    }
}
