/*
 * Keeps an in-memory list of resource records (downloaded songs, downloaded, uploaded and local
 * recordings) that mirrors the resource tables behind DBManager, and answers lookups from that
 * list. A single shared instance is created lazily; its constructor fills the list through
 * getResDataFromDB, and most lookups refill it whenever it is empty. Write methods first call
 * DBManager and then patch the matching cached entry, or reload the whole list when the cache is
 * empty. Several id lookups also check that every local file of a completed resource still exists
 * on disk, and otherwise delete the resource's files, database rows and cache entry and return -1.
 * Deleting a resource removes its files from disk first, then its database records, then its cache
 * entry.
 */
package com.cynonex.common.DB;

import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.common.Load.DataItem;
import com.cynonex.common.utils.EurFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The constructor is public, so code that calls new ResManager() directly gets a separate instance
 * with its own list, loaded from the database, instead of the shared one.
 */
public class ResManager {
    
    /**
     * 第一种删除同步方式，仅仅是缓存中操作
     */
    public static final int SYNC_OPT_DELETE_IN_LIST = 0x00;
    
    /**
     * 第二种删除同步方式，直接删除数据库，然后更新缓存
     */
    public static final int SYNC_OPT_DELETE_WITH_DB = 0x01;
    
    /**
     * 文件管理单例
     */
    private static ResManager m_Instance = null;
    
    /**
     * 缓存的文件信息
     */
    private List<DataItem> m_ResVector = new ArrayList<DataItem>();

    /**
     * Loads the cache at once, so a freshly created manager can answer lookups without a later
     * explicit load.
     */
    public ResManager() {
        getResDataFromDB();
    }
    
    /**
     * 初始化文件管理单例
     */
    public static void initResManager() {
        // Creates the shared instance only when none exists yet, so repeated calls keep the first
        // instance and its cache.
        if (m_Instance == null) {
            m_Instance = new ResManager();
        }
    }
    
    /**
     * 获取文件管理单例
     * @return 单例
     */
    public static ResManager getInstance() {
        // Lazily creates the instance on first use, so callers need not call initResManager first.
        if (m_Instance == null) {
            initResManager();
        }
        
        return m_Instance;
        
    }
    
    
    /**
     * 从数据库更新缓存
     */
    private void getResDataFromDB() {
        // Clearing first means a failed query leaves an empty list, which makes the next lookup
        // try the database again instead of serving stale entries.
        m_ResVector.clear();
        
        // The params item has no fields set. Start 0 with limit -1 is the same pair used by every
        // full-list and file-list query in this class.
        DataItem params = new DataItem();

        boolean isSuccess = DBManager.getInstance().QueryResInfoAndDetail(
                params, m_ResVector, null, 0, -1);
        if (isSuccess == true) {
            EvLog.v("ResManager","get res list ok,size=" + m_ResVector.size()); 
            showList();
        } else {
            EvLog.w("ResManager","get res list fail"); 
        }
    }

    /**
     * 判断type是否在type list中
     * @param type
     * @param arrType
     * @return
     */
    private boolean matchType(int type,int[] arrType) {

        // Returns on the first equal entry. An empty array never matches, so the caller gets -1 or
        // an empty list.
        for (int i = 0; i < arrType.length; i++) {
            if (type == arrType[i]) {
                return  true;
            }
        }

        return false;
    }

    /**
     * 判断一个资源是否已经存在
     * @param resName 资源描述
     * @param songID 歌曲id
     * @param type 允许匹配的类型列表
     * @return 返回当前具备满足以上条件的资源id，如果没有，则返回-1
     */
    public int isResExist(String resName, String songID, int[] type) {

        // Reloads only when the cache is empty. A cache that already has entries is searched as it
        // stands.
        if (m_ResVector.size() <= 0) {
            getResDataFromDB();
        }

        DataItem item = null;

        int size = m_ResVector.size();
        for (int i = 0; i < size; i++) {
            item = m_ResVector.get(i);
            // Returns the first entry whose name, song id and type all match. Unlike
            // getResIdWithSongId, this does not null-check the cached name or song id before
            // calling equals.
            if (item.getResName().equals(resName) && item.getSongID().equals(songID) && matchType(item.getResType(), type)) {
                return item.getResID();
            }
        }

        return -1;
    }
    
    public boolean QueryResInfo(DataItem params,
            List<DataItem> retList, DBManager.IQueryCallback callback, int start,
            int limit) {
        // Goes straight to the database and neither reads nor updates the cache.
        return DBManager.getInstance().QueryResInfo(params, retList, callback, start, limit);
    }
    
    /**
     * 外部接口，要修改我们的资源类型
     * @param resid
     * @param type
     */
    public void UpdateResInfoType(int resid, int type) {
        
        // plain carries only the resource id as the key, and new_item carries only the new type.
        // UpdateResList copies a field into the cache only when it differs from the not-init
        // marker, so here only the type changes.
        DataItem plain = new DataItem();
        DataItem new_item = new DataItem();
        
        plain.setResID(resid);
        new_item.setResType(type);
        
        EvLog.v("ResManager","update new resid=" + resid + ",type=" + new_item.getResType());
        
        UpdateResInfo(plain, new_item);
    }
    
    /**
     * 外部接口，要修改我们的资源状态
     */
    public void UpdateResInfoStatus(int resid, int status) {
        
        // Same key/value split as the type update, so only the cached status changes.
        DataItem plain = new DataItem();
        DataItem new_item = new DataItem();
        
        plain.setResID(resid);
        new_item.setResStatus(status);
        
        UpdateResInfo(plain, new_item);
    }
    
    /**
     * 外部接口，要修改我们的资源
     * @param data
     * @param newdata
     */
    public void UpdateResInfo(DataItem data, DataItem newdata) {
        
        EvLog.v("ResManager","then new type = " + newdata.getResType());
        
        // The database is written first, and then the cache entry keyed by data's resource id is
        // patched. If data carries no matching resource id, no cache entry changes.
        DBManager.getInstance().UpdateResInfo(data, newdata);
        UpdateResList(data.getResID(), newdata);
        
        EvLog.v("ResManager","then new type = " + newdata.getResType());
    }
    
    /**
     * 更新资源的详细信息
     * @param resid
     * @param detail
     */
    public void UpdateResDetail(int resid, DataItem detail) {
        UpdateResDetail(resid, detail, true);
    }
    
    /**
     * updateDB is false when the detail row was already written, as in InsertResDetail, so only
     * the cached entry is patched.
     */
    public void UpdateResDetail(int resid, DataItem detail, boolean updateDB) {
        
        
        DataItem params = null;
        
        if (updateDB) {
            params = new DataItem();
            params.setResID(resid);
            DBManager.getInstance().UpdateResDetail(params, detail);
        }
        
        
        // Patches the first cached entry with this id, copying only the detail fields that are not
        // at their not-init marker. For example, a detail with only a score of 80 changes just
        // that entry's score. An empty cache is reloaded instead, which picks up the new row from
        // the database.
        if (m_ResVector.size() > 0) {
            DataItem item = null;
            for (int i = 0; i < m_ResVector.size(); i++) {
                item = m_ResVector.get(i);
                if (item.getResID() == resid) {    
                    if (detail.getExtendID() != DataItem.STRING_NOT_INIT) {
                        item.setExtendID(detail.getExtendID());
                    }
                    if (detail.getTimeLength() != DataItem.INT_NOT_INIT) {
                        item.setTimeLength(detail.getTimeLength());
                    }
                    if (detail.getResTime() != DataItem.STRING_NOT_INIT) {
                        item.setResTime(detail.getResTime());
                    }
                    if (detail.getScore() != DataItem.INT_NOT_INIT) {
                        item.setScore(detail.getScore());
                    }
                    if (detail.getUserID() != DataItem.STRING_NOT_INIT) {
                        item.setUserID(detail.getUserID());
                    }
                    if (detail.getRemark() != DataItem.STRING_NOT_INIT) {
                        item.setRemark(detail.getRemark());
                    }
                    // Stops at the first match, so only one cached entry per resource id is
                    // updated.
                    break;
                }
            }
        } else {
            getResDataFromDB();
        }
    }
    
    /**
     * 更新资源的歌曲信息
     * @param song
     */
    private void UpdateResDetailWithSongInfo(DataItem song) {
        // Unlike the resource-id updates, this does not stop at the first match. Every cached
        // resource with the same song id gets the new song name, singer id and singer name.
        // Entries with a null song id are skipped.
        if (m_ResVector.size() <= 0) {
            getResDataFromDB();
        } else {
            int size = m_ResVector.size();
            DataItem item = null;
            for (int i = 0; i < size; i++) {
                item = m_ResVector.get(i);
                if (item.getSongID() != null && item.getSongID().equals(song.getSongID())) {
                    item.setSongName(song.getSongName());
                    item.setSingerID(song.getSingerID());
                    item.setSingerName(song.getSingerName());
                }
            }
        } 
    }

    
    
    /**
     * 更新资源信息
     * @param resid
     * @param newdata
     */
    private void UpdateResList(int resid, DataItem newdata) {
        
        // Copies name, song id, type and status only when each differs from its not-init marker,
        // then stops at the first entry with this id. When the cache is empty, it reloads from the
        // database instead.
        if (m_ResVector.size() > 0) {
            DataItem item = null;
            for (int i = 0; i < m_ResVector.size(); i++) {
                item = m_ResVector.get(i);
                if (item.getResID() == resid) {
                    if (newdata.getResName() != DataItem.STRING_NOT_INIT) {
                        item.setResName(newdata.getResName());
                    }
                    if (newdata.getSongID() != DataItem.STRING_NOT_INIT) {
                        item.setSongID(newdata.getSongID());
                    }
                    if (newdata.getResType() != DataItem.INT_NOT_INIT) {
                        item.setResType(newdata.getResType());
                    }
                    if (newdata.getResStatus() != DataItem.INT_NOT_INIT) {
                        item.setResStatus(newdata.getResStatus());
                    }
                    break;
                }
            }
        } else {
            getResDataFromDB();
        }
        
    }
    
    /**
     * Always reloads from the database first, so the result reflects stored rows rather than
     * earlier cache edits. Matches are added to the caller's list without clearing it. With
     * reverseInsert, each match goes to the front, so cached [A, B, C] becomes [C, B, A].
     */
    private void getListCommon(List<DataItem> list, int[] type, boolean reverseInsert) {
        
        getResDataFromDB();
        
        DataItem item = null;
        for (int i = 0; i< m_ResVector.size(); i ++) {
            item = m_ResVector.get(i);
            if (matchType(item.getResType(), type)) {
                if (reverseInsert) {
                    list.add(0, item);
                } else {
                    list.add(item);
                }
                
            }
        }
        
    }
    
    /**
     * 获取下载歌曲列表
     * @param list
     */
    public void getDownloadSongList(List<DataItem> list) {

        
        // Passes a one-element type filter, so only downloaded songs are returned, in cache order.
        int[] type = new int[1];
        type[0]  = DataItem.RESTYPE_SONG;
        getListCommon(list, type, false);
    }
    
    /**
     * 获取下载录音列表
     * @param list
     */
    public void getDownloadRecordList(List<DataItem> list) {
        
        
        int[] type = new int[1];
        type[0]  = DataItem.RESTYPE_RECORD_DOWN;
        getListCommon(list, type, false);
    }
    
    /**
     * 获取上传录音列表
     * @param list
     */
    public void getUploadRecordList(List<DataItem> list) {
        
        
        int[] type = new int[1];
        type[0]  = DataItem.RESTYPE_RECORD_UP;
        getListCommon(list, type, false);
    }
    
    /**
     * 获取本地录音列表
     * @param list
     */
    public void getLocalRecordList(List<DataItem> list) {

        
        // The local list combines uploaded and local recordings, inserted in reverse cache order.
        int[] type = new int[2];
        type[0]  = DataItem.RESTYPE_RECORD_UP;
        type[1]  = DataItem.RESTYPE_RECORD_LOCAL;
        getListCommon(list, type, true);
        
    }
    
    /**
     * 通过songid查询resid
     * @param songid
     * @param type
     * @return 文件缺失时返回-1
     */
    private long QueryResIdWithSongId(String songid, int type) {
        
        // Asks the database for the id and then checks every file row of that resource on disk.
        // Any missing file, or no file rows at all, deletes the resource and gives -1. An id of 0
        // or below is returned unchanged.
        long resid = DBManager.getInstance().QueryResIdWithSongId(songid, type);
        
        if (resid > 0) {
            List<DataItem> list = new ArrayList<DataItem>();
            getFileInfoWithResId((int)resid, list);
            boolean isAllExist = true;
            for (int i = 0; i < list.size(); i++) {
                File file = new File(list.get(i).getFileLocalPath());
                if (!file.exists()) {
                    isAllExist = false;
                    break;
                }
            }
            // A resource with no file rows counts as incomplete, just as one with a missing file
            // does.
            if (isAllExist && list.size() != 0) {
                return resid;
            } else {
                deleteFile((int)resid);
                return -1;
            }
        } else {
            return resid;
        }
    }
    
    
    /**
     * 通过resid和文件类型查询文件路径，如果要获取歌词文件等，需要指定一下文件类型。
     * @param resid
     * @param fileType
     * @return
     */
    private String getFilePath(int resid, int fileType) {
        // The file type picks which of the resource's files is returned, for example the record
        // feature file used by getRecordRemark.
        return DBManager.getInstance().QueryFileInfo(resid, fileType);
    }
    
    public boolean getFileInfoWithResId(int resid, final List<DataItem> retList) {
        // Fills retList from the database only. The boolean is the query's success, not whether
        // any rows were found.
        return DBManager.getInstance().QueryFileInfoWithResId(resid,  retList, null, 0, -1);
    }
    
    public boolean getFileInfoWithSongId(String songId,  final List<DataItem> retList) {
        // Whatever id the database returns, including a not-found value, is passed on to the file
        // query unchecked.
        int resid = DBManager.getInstance().QueryResIdWithSongId(songId, DataItem.RESTYPE_SONG);
        return getFileInfoWithResId(resid, retList);
    }
    
    public boolean getFileInfoWithRecordId(String recordId,  final List<DataItem> retList) {
        int resid = DBManager.getInstance().QueryResIdWithRecordExtendId(recordId);
        return getFileInfoWithResId(resid, retList);
    }
    
    /**
     * 查询该资源的歌曲信息
     * @param resid
     * @return
     */
    public DataItem getSongInfoWithResId(int resid) {
        
        // Returns the cached object itself, or null when no entry has this id.
        if (m_ResVector.size() <= 0) {
            getResDataFromDB();
        }
        

        for (int i = 0; i < m_ResVector.size(); i++) {
            if (m_ResVector.get(i).getResID() == resid) {
                return m_ResVector.get(i);
            }
        }
        
        return null;
    }
    
     /**
      * 查询资源的详细信息，通过resid作为key值来查询
      * @param resid
      * @return
      */
     public DataItem getResDetailWithResId(int resid) {
         
         if (m_ResVector.size() <= 0) {
             getResDataFromDB();
         }
         
         // Logs the whole cache on every call.
         showList();
         
         for (int i = 0; i < m_ResVector.size(); i++) {
             if (m_ResVector.get(i).getResID() == resid) {
                 return m_ResVector.get(i);
             }
         }
         
         return null;
     }
    
    /**
     * 根据songid查询resid
     * @param songId
     * @param type
     * @return -1表示查询失败
     */
    public int getResIdWithSongId(String songId, int type) {
        
        if (m_ResVector.size() <= 0) {
            getResDataFromDB();
        }
        
        // i is declared outside the loop so that, after break, it still indexes the matched entry.
        // With no match, resid stays -1, and the resid > 0 test stops get(i) from being called
        // with i equal to size.
        int resid = -1;
        int i = 0;
        for (i = 0; i < m_ResVector.size(); i++) {
            if (m_ResVector.get(i).getSongID() != null && m_ResVector.get(i).getSongID().equals(songId) && m_ResVector.get(i).getResType() == type) {
                resid = m_ResVector.get(i).getResID();
                break;
            }
        }
        
        
        // Only completed resources are checked against the disk. A resource in any other status
        // has its id returned without the file check.
        if (resid > 0 && m_ResVector.get(i).getResStatus() == DataItem.RESSTATUS_COMPLETE) {
            List<DataItem> list = new ArrayList<DataItem>();
            getFileInfoWithResId(resid, list);
            boolean isAllExist = true;
            for (i = 0; i < list.size(); i++) {
                File file = new File(list.get(i).getFileLocalPath());
                if (!file.exists()) {
                    isAllExist = false;
                    break;
                }
            }
            if (isAllExist && list.size() != 0) {
                return resid;
            } else {
                // Removing a resource whose files are gone also deletes its remaining files, its
                // database rows and its cache entry, so the next lookup returns -1 directly.
                deleteFile(resid);
                return -1;
            }
        } else {
            return resid;
        }
    }
    
    /**
     * 根据录音排重码查询resid
     * @param recordId
     * @return -1表示查询失败
     */
    public int getResIdWithRecordExtendId(String recordId) {
        
        if (m_ResVector.size() <= 0) {
            getResDataFromDB();
        }
        
        int resid = -1;
        int i = 0;
        for (i = 0; i < m_ResVector.size(); i++) {
            // Matches only downloaded recordings. The extend id is null-checked before comparing.
            if (m_ResVector.get(i).getExtendID() != null && m_ResVector.get(i).getExtendID().equals(recordId) && m_ResVector.get(i).getResType() == DataItem.RESTYPE_RECORD_DOWN) {
                resid = m_ResVector.get(i).getResID();
                break;
            }
        }
        
        
        if (resid > 0 && m_ResVector.get(i).getResStatus() == DataItem.RESSTATUS_COMPLETE) {
            List<DataItem> list = new ArrayList<DataItem>();
            getFileInfoWithResId(resid, list);
            boolean isAllExist = true;
            for (i = 0; i < list.size(); i++) {
                File file = new File(list.get(i).getFileLocalPath());
                if (!file.exists()) {
                    isAllExist = false;
                    break;
                }
            }
            if (isAllExist && list.size() != 0) {
                return resid;
            } else {
                deleteFile(resid);
                return -1;
            }
        } else {
            return resid;
        }
    }
    
    /**
     * 根据分享码ID查询resid
     * @param sharecodeid
     * @return -1表示查询失败
     */
    public int getResIdWithShareCodeId(String sharecodeid) {
        
        // Unlike the song and record lookups, this returns the id without any status or
        // file-existence check.
        if (m_ResVector.size() <= 0) {
            getResDataFromDB();
        }

        int resid = -1;
        for (int i = 0; i < m_ResVector.size(); i++) {
            
            if (m_ResVector.get(i).getShareCodeID() != null && m_ResVector.get(i).getShareCodeID().equals(sharecodeid) && m_ResVector.get(i).getResType() == DataItem.RESTYPE_RECORD_DOWN) {
                
                resid = m_ResVector.get(i).getResID();
                break;
            }
        }
        
        return resid;
    }
    
    /**
     * Returns null both when no entry has this id and when the entry's share code is itself null.
     */
    public String getRecordShareCodeWithResId(int resid) {
        if (m_ResVector.size() <= 0) {
            getResDataFromDB();
        }

        for (int i = 0; i < m_ResVector.size(); i++) {
            if (m_ResVector.get(i).getResID() == resid) {
                return m_ResVector.get(i).getShareCode();
            }
        }
        
        return null;
    }
    
    public String getRecordShareCodeIdWithResId(int resid) {
        if (m_ResVector.size() <= 0) {
            getResDataFromDB();
        }
        
        for (int i = 0; i < m_ResVector.size(); i++) {
            if (m_ResVector.get(i).getResID() == resid) {
                return m_ResVector.get(i).getShareCodeID();
            }
        }
        
        return null;
    }
    
    public String getRecordExtendIdWithResId(int resid) {
        if (m_ResVector.size() <= 0) {
            getResDataFromDB();
        }
        
        for (int i = 0; i < m_ResVector.size(); i++) {
            if (m_ResVector.get(i).getResID() == resid) {
                return m_ResVector.get(i).getExtendID();
            }
        }
        
        return null;
    }
    
    
    /**
     * 删除资源的本地文件、数据库记录以及缓存
     * @param resid
     * @return
     */
    public boolean deleteFile(int resid) {
        // File rows are read before the database delete, because the paths are needed to remove
        // the files from disk. The result of File.delete is not checked.
        boolean ret = false;
        
        List<DataItem> list = new ArrayList<DataItem>();
        DBManager.getInstance().QueryFileInfoWithResId(resid, list, null, 0, -1);
        
        for (int i = 0; i < list.size(); i++) {
            File file = new File(list.get(i).getFileLocalPath());
            if (file.exists()) {
                file.delete();
            }
        }
        
        // The cache entry is removed only when the database delete reports success. On failure,
        // the method returns false with the disk files already gone.
        ret = DBManager.getInstance().DeleteResourceAndRelatived(resid);
        if (ret) {
            // Removes only the first cached entry with this id. If the cache is empty, it is
            // reloaded instead, and the reload no longer contains the deleted resource.
            if (m_ResVector.size() > 0) {
                for (int i = 0; i < m_ResVector.size(); i++) {
                    if (m_ResVector.get(i).getResID() == resid) {
                        m_ResVector.remove(i);
                        break;
                    }
                }
            } else {
                getResDataFromDB();
            }
            
            ret = true;
        }
        
        return ret;
    }
    

    /**
     * 删除该路径对应的文件记录及其资源关联
     * @param path
     * @return
     */
    public boolean deleteFile(String path) {
        
        // Works only on database rows: the file on disk and the cached resource list are left
        // untouched.
        boolean ret = false;
        
        List<DataItem> retList = new ArrayList<DataItem>();
        
        DataItem fileName = new DataItem();
        fileName.setFileLocalPath(path);
        DBManager.getInstance().QueryFileInfo(fileName, retList, null, 0, -1);
        
        if (retList.size() > 0) {
            // The file row is deleted by the same path filter used for the query. Only the first
            // match's file id is then used to delete its resource link.
            DBManager.getInstance().DeleteFileInfo(fileName);
            
            DataItem params = new DataItem();
            params.setFileID(retList.get(0).getFileID());

            DBManager.getInstance().DeleteResRefFile(params);
            ret = true;
        }
        
        
        return ret;
    }
    
    
    /**
     * 通过录音排重码查询本地是否有这个资源，如果有，返回这个资源的id
     * @param recordid
     * @return 文件缺失时返回-1
     */
    private long QueryResIdWithRecordExtendId(String recordid) {
        long resid = DBManager.getInstance().QueryResIdWithRecordExtendId(recordid);
        if (resid > 0) {
            List<DataItem> list = new ArrayList<DataItem>();
            getFileInfoWithResId((int)resid, list);
            boolean isAllExist = true;
            for (int i = 0; i < list.size(); i++) {
                File file = new File(list.get(i).getFileLocalPath());
                if (!file.exists()) {
                    isAllExist = false;
                    break;
                }
            }
            if (isAllExist && list.size() != 0) {
                return resid;
            } else {
                deleteFile((int)resid);
                return -1;
            }
        } else {
            return resid;
        }
    }
    
    
    /**
     * 添加资源信息
     * @param item
     * @return
     */
    public long addResData(DataItem item) {
        // Caches the caller's own object with its new id set, so later changes to that object show
        // in the cache. A result of 0 or below leaves the cache unchanged.
        long resid = DBManager.getInstance().InsertResInfo(item);
        if (resid > 0) {
            item.setResID((int)resid);
            m_ResVector.add(item);
            showList();
        }
        
        return resid;
    }
    
    /**
     * 添加资源信息
     * @param filepath 文件路径
     * @param filetype 文件类型
     * @param songid songid
     * @param resname 资源名字
     * @return
     */
    public long addResData(String[] filepath, int[] filetype, String songid, String resname) {
        
        // A new resource always starts as a local recording with idle status.
        DataItem item = new DataItem(resname, songid, DataItem.RESTYPE_RECORD_LOCAL, DataItem.RESSTATUS_IDLE);
        long resid = DBManager.getInstance().InsertResInfo(item);
        EvLog.v("ResManager","resid = " + resid);
        showList();
        
        // Here an id of 0 is still accepted, while the single-item overload needs an id above 0.
        if (resid >= 0) {
            
            
            
            // filepath and filetype are paired by index, so filetype needs at least as many
            // entries as filepath.
            for (int i = 0; i < filepath.length; i++) {
                
                File file = new File(filepath[i]);
                DataItem fileInfo = new DataItem(
                        filepath[i], null, 
                        0, (int)file.length(), DataItem.LocalFILESTATUS_IDLE, filetype[i]);

                long fileid = DBManager.getInstance().InsertFileInfo(fileInfo);
                if (fileid >= 0) {
                    DataItem resref = new DataItem((int)resid, (int)fileid);
                    DBManager.getInstance().InsertResRefFile(resref);
                } else {
                    // If any file row fails to insert, the resource and its related rows are
                    // removed and -1 is returned. The cache was not touched yet, so nothing needs
                    // undoing there.
                    DBManager.getInstance().DeleteResourceAndRelatived((int)resid);
                    return -1;
                }
            }
            
            if (resid >= 0) {
                // A fresh item is built for the cache and enriched from the song-info and detail
                // tables. This way the cached entry also carries song, singer and detail fields,
                // not just the name and song id.
                item = new DataItem(resname, songid, DataItem.RESTYPE_RECORD_LOCAL, DataItem.RESSTATUS_IDLE);
                item.setResID((int)resid);
                List<DataItem> song = new ArrayList<DataItem>();
                DBManager.getInstance().QuerySongInfoWithResId((int)resid, song, null, 0, -1);
                if (song.size() > 0) {
                    item.setSongName(song.get(0).getSongName());
                    item.setSingerID(song.get(0).getSingerID());
                    item.setSingerName(song.get(0).getSingerName());
                }
                
                // The same list is cleared and reused to receive the detail query's rows.
                song.clear();
                DataItem params = new DataItem();
                params.setResID((int)resid);
                DBManager.getInstance().QueryResDetail(params, song, null, 0, -1);
                if (song.size() > 0) {
                    item.setExtendID(song.get(0).getExtendID());
                    item.setTimeLength(song.get(0).getTimeLength());
                    item.setResTime(song.get(0).getResTime());
                    item.setScore(song.get(0).getScore());
                    item.setUserID(song.get(0).getUserID());
                }
                m_ResVector.add(item);
            }
            
            return resid;
            
        } else {
            return -1;
        }
    }
    
    
    /**
     * 插入资源详细信息，并同步更新缓存（不再写数据库）
     * @param item 资源详细信息
     */
    public void InsertResDetail(DataItem item) {
        
        DBManager.getInstance().InsertResDetail(item);
        // Passes updateDB false because the insert already wrote the detail row, so only the
        // cached entry is patched.
        getInstance().UpdateResDetail(item.getResID(), item, false);
    }
    
    /**
     * 获取录音备注，缓存中没有时从备注文件读取
     * @param resid
     * @return
     */
    public String getRecordRemark(int resid) {
        // Reads the remark from the cached entry first.
        if (m_ResVector.size() <= 0) {
            getResDataFromDB();
        }
        String remark = null;
        int i = 0;
        for (i = 0; i < m_ResVector.size(); i++) {
            if (m_ResVector.get(i).getResID() == resid) {
                remark = m_ResVector.get(i).getRemark();
                break;
            }
        }
        
        // i below size means an entry was found. Only then, and only when its cached remark is
        // null, is the record feature file read for a remark. An unknown id returns null.
        if (remark == null && i < m_ResVector.size()) {
            String path = getFilePath(resid, DataItem.LOCALFILETYPE_RECORD_FEATURE);
            if (path != null) {
                remark = EurFileUtils.getTotalComment(path);
            }
        }
        
        return remark;
    }
    
    
    /**
     * 添加歌曲描述
     * @param song
     */
    public void InsertSongInfo(DataItem song) {
        DBManager.getInstance().InsertSongInfo(song);
        // After the database insert, every cached resource with this song id takes the new song
        // and singer names.
        getInstance().UpdateResDetailWithSongInfo(song);
    }
    
    
    /***********************************************************************************/
    /********************************标准接口缓存更新,当数据库更新之后，调用该接口更新*******************************/
    /***********************************************************************************/
    

    /**
     * 更新标准接口所删除的数据缓存
     * @param op
     * @param resid
     */
    public void SyncResInfo(int resid, int op) {
        // An op value other than the two constants is ignored.
        if (op == SYNC_OPT_DELETE_IN_LIST) {
            deleteResInfoInList(resid);
        } else if (op == SYNC_OPT_DELETE_WITH_DB) {
            deleteResInfo(resid);
        }
    }
    
    /**
     * 直接删除内存中的资源缓存
     * @param resid
     */
    private void deleteResInfoInList(int resid) {

        // Removes only the first entry with this id and never reloads, so an empty cache stays
        // empty.
        for (int i = 0; i < m_ResVector.size(); i++) {
            if (m_ResVector.get(i).getResID() == resid) {
                m_ResVector.remove(i);
                break;
            }
        }
    }

    /**
     * 删除数据库中的资源信息，并删除缓存
     * @param resid
     */
    private void deleteResInfo(int resid)
    {
        DataItem item = new DataItem();
        item.setResID(resid);
        
        // The database row is deleted first and then the cache entry, through the same list-only
        // removal as the other sync option.
        DBManager.getInstance().DeleteResInfo(item);
        deleteResInfoInList(resid);
    }
    
    
    
    /**
     * 打印当前所有资源呢
     */
    private void showList() {

        // Logs id, type, song name, resource name, song id and status for each cached entry,
        // between two separator lines.
        EvLog.v("ResManager","========================================================"); 
        for (int i = 0; i < m_ResVector.size(); i++) {
            EvLog.v("ResManager","resinfo:resid=" + m_ResVector.get(i).getResID() + "type:" + m_ResVector.get(i).getResType() + ",songname=" + m_ResVector.get(i).getSongName() + ",resname=" + m_ResVector.get(i).getResName() + ", songid=" + m_ResVector.get(i).getSongID() + ",resstatus=" + m_ResVector.get(i).getResStatus());
        }
        EvLog.v("ResManager","========================================================"); 
    }

}
