/*
 * Keeps a local SQLite database of songs, downloaded files, resources, resource details and
 * resource-to-file links, and offers query, insert, update and delete calls over those five
 * tables, with DataItem serving as both filter and record. All instances share one static
 * connection. initDBManager or getInstance builds an instance, and its constructor opens the
 * database, creates any missing tables and widens an older ResourceDetail layout. Every public
 * operation first calls checkSqlite, which reopens the connection after close or finiDBManager.
 * The get*Statement helpers build filters from whichever DataItem fields differ from the NOT_INIT
 * sentinels. Rows come back through an IQueryCallback or through the fill*List helpers, which map
 * columns by position.
 */
package com.cynonex.common.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.common.Load.DataItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The connection, context, singleton and init flag are static, so they outlive any single
 * instance; only the DBHelper belongs to each instance.
 */
public class DBManager {

    /**
     * Lets a caller read the raw cursor instead of the default fill: it receives the caller's
     * output list and the open cursor, which this class closes afterwards. Returning false makes
     * the query method close the cursor and return false at once, skipping any further work.
     */
    public static interface IQueryCallback {
        boolean Callback(List<DataItem> items, Cursor cursor);
    }
    private static String DB_VER_CODE = "1"; // 当前版本号

    /**
     * These table names are used both in the CREATE statements and in every query, so each one
     * must match the table that the CREATE statements produce.
     */
    public static String TABLE_SONGINFO_NAME = "SongInfo";
    public static String TABLE_FILEINFO_NAME = "FileInfo";
    public static String TABLE_RESINFO_NAME = "ResourceInfo";
    public static String TABLE_RESDEATIL_NAME = "ResourceDetail";
    public static String TABLE_RESREFFILE_NAME = "ResReferenceFile";

    /**
     * This is the one connection shared by every DBManager instance; null means closed, and
     * checkSqlite reopens it on the next operation.
     */
    private static SQLiteDatabase m_SQLiteDatabase = null;
    /**
     * Holds the context from the most recent constructor call; getInstance reuses it when it has
     * to rebuild the instance, and it is null if no instance was ever built.
     */
    private static Context m_context = null;
    private static DBManager m_Instance = null;
    /**
     * Set once the tables exist on the open connection. initialize treats true as a request to
     * rebuild the helper and reopen the connection; close, finiDBManager and finalize clear it.
     */
    private static boolean m_inited = false;



    /**
     * Database file name passed to DBHelper, a bare name with no directory part.
     */
    private String DB_FULL_PATH_NAME = "evideosong.db"; // 文件名  

    //歌曲表：SongInfo
    //歌曲ID:SongID
    //歌曲名称：SongName
    //歌手ID:SingerID
    //歌手名称:SingerName
    private String CREATE_TABLE_SONGINFO = "CREATE TABLE IF NOT EXISTS " 
            + TABLE_SONGINFO_NAME 
            + " (SongID varchar(20) primary key not null,"
            + "SongName varchar(64)," 
            + "SingerID varchar(64)," 
            + "SingerName varchar(64))";

    //文件信息表：FileInfo
    //本地存储路径：FileLocalPath
    //文件的URL：FileUrl
    //文件当前大小：FileCurSize
    //文件总大小：FileSize
    //文件状态：FileStatus
    //文件类型：FileType
    private String CREATE_TABLE_FILEINFO = "CREATE TABLE IF NOT EXISTS " 
            + TABLE_FILEINFO_NAME 
            + " (FileID integer  primary key AUTOINCREMENT,"
            + "FileLocalPath varchar(128),"
            + "FileUrl varchar(128)," 
            + "FileCurSize integer," 
            + "FileSize  integer," 
            + "FileStatus integer,"
            + "FileType integer)";

    //资源信息表：ResourceInfo
    //资源的ID：ResID
    //资源名称: ResName
    //通过歌曲ID，对应歌曲信息表。
    //资源类型：ResType
    //当前状态：ResStatus
    private String CREATE_TABLE_RESOURCEINFO = "CREATE TABLE IF NOT EXISTS " 
            + TABLE_RESINFO_NAME
            + " (ResID integer  primary key AUTOINCREMENT,"
            + "ResName varchar(64)," 
            + "SongID varchar(64),"
            + "ResType integer,"
            + "ResStatus integer)";

    //资源详情表：ResourceDetail
    //外部ID: ExtendId
    //时长：TimeLength
    //时间：ResTime
    //评分：Score
    //用户ID：UserID
    //备注：Remark
    //ShareCode
    //ShareCodeID
    private String CREATE_TABLE_RESOURCEDETAIL = "CREATE TABLE IF NOT EXISTS " 
            + TABLE_RESDEATIL_NAME
            + "(ResID integer primary key,"
            + "ExtendId varchar(64)," 
            + "TimeLength integer,"
            + "ResTime varchar(64),"
            + "Score float,"
            + "UserID varchar(64), "
            + "Remark varchar(64)," 
            + "ShareCode varchar(32),"
            + "ShareCodeID varchar(32))";

    //资源与文件的关联表：ResReferenceFile
    //文件编号：FileID
    //资源编号：ResID（对应资源信息表）
    private String CREATE_TABLE_RESREFFILE = "CREATE TABLE IF NOT EXISTS " 
            + TABLE_RESREFFILE_NAME
            + "(ResRefFileID integer  primary key AUTOINCREMENT,"
            + "ResID integer," 
            + "FileID integer)";

    /**
     * Per-instance helper that opens the database file; initialize recreates it whenever this
     * instance has none or the connection was already initialised.
     */
    private DBHelper m_Helper = null;

    /**
     * Clears m_inited before constructing, so the new instance's initialize does not close a
     * connection that is already open; a still-open static connection is then reused rather than
     * reopened.
     */
    public static void initDBManager(Context context) {
        m_inited = false;
        m_Instance = new DBManager(context);
    }

    /**
     * Tears down the singleton and the shared connection. Later calls through an old instance
     * reopen the connection via checkSqlite, and getInstance builds a fresh instance.
     */
    public static void finiDBManager() {
        m_Instance = null;
        if (m_SQLiteDatabase != null) {
            m_SQLiteDatabase.close();
            m_SQLiteDatabase = null;
        }
        m_inited = false;
    }

    /**
     * Lazily rebuilds the instance when initDBManager was never called or finiDBManager has run,
     * using the context stored by the last constructor call.
     */
    public static DBManager getInstance() {
        if (m_Instance == null) {
            EvLog.v("DBManager has not been inited!!!,to reinit");
            // The new instance's constructor writes this same context back into m_context.
            m_Instance = new DBManager(m_context);
        }
        return m_Instance;
    }

    /**
     * The constructor is public, so extra instances can exist. Each one stores its context into
     * the shared static field and runs initialize, which opens the shared connection or reuses it.
     */
    public DBManager(final Context context) {
        m_context = context;
        initialize();
    }

    /**
     * Can run again later from checkSqlite. Each run re-executes the CREATE IF NOT EXISTS
     * statements and the column check, and these leave an up-to-date schema unchanged.
     */
    private void initialize() {
    //1.创建数据库 
        if (m_Helper == null || m_inited) {
            // A new helper is built when none exists, or when the connection was already set up;
            // in the second case it pairs with the close below to force a full reopen. Schema
            // version 1 is passed to the helper.
            m_Helper = new DBHelper(m_context, DB_FULL_PATH_NAME, null, 1);
        }
        if(m_inited && m_SQLiteDatabase != null)
        {
            // Reopen path: close also clears m_inited and nulls the connection, so the open step
            // below runs again.
            close();//to reopen
        }
        if (m_SQLiteDatabase == null) {

            // Every read and write in this class goes through the connection returned here.
            m_SQLiteDatabase = m_Helper.getReadableDatabase();
            // Disables the SQLiteDatabase object's own Java-level locking around each call.
            m_SQLiteDatabase.setLockingEnabled(false);
        }

        // 打开或者创建数据库  
        if (m_Helper != null && m_SQLiteDatabase != null) {
            EvLog.v("dbmanager init ok!");
            // Tables are checked on every successful open. A fresh file gets the full current
            // schema, and an existing one gets any missing tables and columns.
            CreateTables();
            m_inited = true;
        } else {
            EvLog.w("dbmanager init fail");
        }
    }

    /**
     * m_SQLiteDatabase is static and shared, so it is closed only when no instance is left.
     */
    protected void finalize() throws Throwable {
        super.finalize();
        // the connection is shared: a live instance keeps using it
        if (m_Instance != null) {
            return;
        }
        // With no singleton left, this instance closes the static connection and clears m_inited,
        // so a later instance opens afresh.
        if (m_SQLiteDatabase != null) {
            m_SQLiteDatabase.close();
            m_SQLiteDatabase = null;
        }
        m_inited = false;
        EvLog.w("finalize:close sqlite!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * No foreign keys are declared, so the order of the five CREATE statements does not matter to
     * SQLite. The column check must come last because it reads ResourceDetail, which the fourth
     * statement makes sure exists.
     */
    public void CreateTables(){
        m_SQLiteDatabase.execSQL(CREATE_TABLE_SONGINFO);
        m_SQLiteDatabase.execSQL(CREATE_TABLE_FILEINFO); 
        m_SQLiteDatabase.execSQL(CREATE_TABLE_RESOURCEINFO);
        m_SQLiteDatabase.execSQL(CREATE_TABLE_RESOURCEDETAIL);
        m_SQLiteDatabase.execSQL(CREATE_TABLE_RESREFFILE);
        // Runs after the CREATE statements, so on a brand-new file it sees the full 9-column table
        // and changes nothing.
        checkResDetailWithNewColumn();
    }
    
    /**
     * Closes the shared connection for every instance, not only this one; the next operation
     * through any instance reopens it via checkSqlite.
     */
    public void close(){
        EvLog.w("close sqlite!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        if (m_SQLiteDatabase != null) {
            m_SQLiteDatabase.close(); 
            m_SQLiteDatabase = null;
        }
        m_inited = false;
    }

  /**
   * Upgrades an older ResourceDetail table in place by reading its column count. The current
   * layout has 9 columns; a 6-column table lacks Remark, ShareCode and ShareCodeID, and a 7-column
   * table lacks only the last two.
   */
  private void checkResDetailWithNewColumn(){
        String statement = "select * from "
                + TABLE_RESDEATIL_NAME
                + " limit ?, ?";
        String[] selectionArgs = new String[2];
        selectionArgs[0] = "0";
        selectionArgs[1] = "" +1;
      // Fetching at most one row is enough: the column count comes from the shape of the result,
      // so it is known even when the table holds no rows.
      Cursor cursor = m_SQLiteDatabase.rawQuery(statement, selectionArgs);
      if (cursor != null) {
          cursor.moveToFirst();
         // Example: a table holding only ResID through UserID has 6 columns, so all three ALTER
         // statements run and the table ends with 9.
         if(cursor.getColumnCount() == 6){//no remark
             cursor.close();
             statement = "alter table "
                     + TABLE_RESDEATIL_NAME
                     + " add Remark varchar(64)";
             // ADD appends each column at the end, which puts Remark, ShareCode and ShareCodeID at
             // positions 6, 7 and 8, the positions fillResDetailList and QueryResInfoAndDetail
             // read.
             m_SQLiteDatabase.execSQL(statement);  
             statement = "alter table "
                     + TABLE_RESDEATIL_NAME
                     + " add ShareCode varchar(32)";
             m_SQLiteDatabase.execSQL(statement); 
             statement = "alter table "
                     + TABLE_RESDEATIL_NAME
                     + " add ShareCodeID varchar(32)";
             m_SQLiteDatabase.execSQL(statement); 
         }
         else if(cursor.getColumnCount() == 7){//no share code
             cursor.close();
             statement = "alter table "
                     + TABLE_RESDEATIL_NAME
                     + " add ShareCode varchar(32)";
             m_SQLiteDatabase.execSQL(statement); 
             statement = "alter table "
                     + TABLE_RESDEATIL_NAME
                     + " add ShareCodeID varchar(32)";
             m_SQLiteDatabase.execSQL(statement); 
         }
         else{
             // Any count other than 6 or 7, including the current 9, leaves the table as it is.
             cursor.close();
         }
      }
    }
    /**
     * Loads every ResourceInfo row into output, then fills in each entry from SongInfo (matched by
     * SongID) and from ResourceDetail (matched by ResID), so the result joins three tables in
     * memory.
     */
    public boolean QueryResInfoAndDetail(final DataItem item,
            List<DataItem> output, IQueryCallback callback, int start,
            int maxSize) {
        String statement = "select * from ResourceInfo";

        if (checkSqlite()) {
            return false;
        }
        // The argument array is empty because this statement has no placeholders.
        Cursor cursor = m_SQLiteDatabase.rawQuery(statement, new String[] {});

        if (callback != null) {
            // With a callback, only the callback fills output; the enrichment loop below still
            // runs over whatever it put there.
            boolean ret = callback.Callback(output, cursor);
            if (!ret) {
                cursor.close();
                return ret;
            }
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        } else if (output != null) {
            // 对于查询，如果回调函数为空，但是list有数值，则填充list
            if (cursor == null || output == null) {
                EvLog.v("cursor null");
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
                return false;
            }
            // 填充数据
            DataItem tempItem = null;

            // Same column-by-position mapping as fillResInfoList: ResID, ResName, SongID, ResType,
            // ResStatus.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                tempItem = new DataItem();
                tempItem.setResID(
                        getIntegerFromString(cursor.getString(0))); 
                tempItem.setResName(cursor.getString(1));
                tempItem.setSongID(cursor.getString(2));
                tempItem.setResType(
                        getIntegerFromString(cursor.getString(3)));
                tempItem.setResStatus(
                        getIntegerFromString(cursor.getString(4))); 

                output.add(tempItem);

                cursor.moveToNext();
            }
            cursor.close();
            cursor = null;
        }
        if (cursor != null) {
            cursor.close();
        }
        
        // Runs over the whole list, including entries that were in output before the call, so
        // those are filled in too; each entry costs two extra queries.
        for(int i = 0; i < output.size(); i++){
            
            //Query SongInfo
            statement = "select * from SongInfo where SongID = ?";
            String[] selectionArgs = new String[1];
            selectionArgs[0] = output.get(i).getSongID();
            cursor = m_SQLiteDatabase.rawQuery(statement, selectionArgs); 
            if(cursor != null){
                cursor.moveToFirst();
                // When no SongInfo row matches, the entry's song fields keep the values they
                // already had.
                if(!cursor.isAfterLast()){ 
                    output.get(i).setSongName(cursor.getString(1));
                    output.get(i).setSingerID(cursor.getString(2));
                    output.get(i).setSingerName(cursor.getString(3));
                }
                cursor.close();
            } 
            //Query ResDetil
            statement = "select * from ResourceDetail where ResID = ?";
            selectionArgs = new String[1];
            // ResID is turned back into text to bind the placeholder.
            selectionArgs[0] = String.valueOf(output.get(i).getResID());
            cursor = m_SQLiteDatabase.rawQuery(statement, selectionArgs); 
            if(cursor != null){
                cursor.moveToFirst();
                if(!cursor.isAfterLast()){ 
                    output.get(i).setExtendID(cursor.getString(1));
                    output.get(i).setTimeLength(getIntegerFromString(cursor.getString(2)));
                    output.get(i).setResTime(cursor.getString(3));
                    // Score is parsed with Float.valueOf, which throws on a null or non-numeric
                    // value, while the integer columns go through getIntegerFromString.
                    output.get(i).setScore(Float.valueOf(cursor.getString(4)));
                    output.get(i).setUserID(cursor.getString(5));
                    output.get(i).setRemark(cursor.getString(6));
                    output.get(i).setShareCode(cursor.getString(7));
                    output.get(i).setShareCodeID(cursor.getString(8));
                }
                cursor.close();
            } 
        }

        return true; 
    }

    /**
     * Filters ResourceInfo on every set field of item and pages with start and maxSize; a negative
     * start leaves out the limit clause.
     */
    public boolean QueryResInfo(final DataItem item, List<DataItem> output,
            IQueryCallback callback, int start, int maxSize) {
        String statement = "select * from " + TABLE_RESINFO_NAME;

        if (checkSqlite()) {
            return false;
        }

        // This first pass, given a null array, produces only the SQL text. The second pass below
        // writes the arguments in the same field order, so placeholders and values line up.
        statement += getResInfoStatement(item, null, 0, start, maxSize, true);

        Cursor cursor = null;

        // Sized for the worst case: five filter columns plus the two limit values.
        String[] selectionArgs = new String[7];
        getResInfoStatement(item, selectionArgs, 0, start, maxSize, true);
        int index;
        // Arguments are packed from slot 0 with no gaps, so the first null slot tells how many
        // were written.
        for(index = 0; index < selectionArgs.length; index++){
            if(selectionArgs[index] == null)
                break;
        }
        // Example: item with only SongID "s1", start 0 and maxSize 20 gives " where SongID = ?
        // limit ?,?" and args {"s1","0","20",null,...}. index is 3, so those three are copied into
        // a 3-element array, giving one value per placeholder.
        if(index == 7){
            cursor = m_SQLiteDatabase.rawQuery(statement, selectionArgs);
        }else{
            String[] temp = new String[index];
            for(int i = 0; i < index; i++){
                temp[i] = selectionArgs[i];
            }
            cursor = m_SQLiteDatabase.rawQuery(statement, temp);
        } 

        // The callback reads the cursor itself; when it returns true, the cursor is closed here
        // and the method reports success.
        if (callback != null) {
            boolean ret = callback.Callback(output, cursor);
            if (!ret) {
                cursor.close();
                return ret;
            }
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        } else if (output != null) {
            // 对于查询，如果回调函数为空，但是list有数值，则填充list
            fillResInfoList(output, cursor);
        }

        if (cursor != null) {
            cursor.close();
        }
        // true means the query ran, not that any row matched; an empty result leaves output
        // unchanged.
        return true;
    }
    
    /**
     * Same two-pass pattern as QueryResInfo, over ResourceDetail: up to nine filter fields plus
     * two limit values, hence the array of 11.
     */
    public boolean QueryResDetail(final DataItem item, List<DataItem> output,
            IQueryCallback callback, int start, int maxSize) {
        String statement = "select * from " + TABLE_RESDEATIL_NAME;

        if (checkSqlite()) {
            EvLog.w("===================null sqlite");
            return false;
        }

        statement += getResDetailStatement(item, null, 0, start, maxSize, true);

        Cursor cursor = null;

        String[] s = new String[11];
        // Filling this array relies on the same field order as the text built above;
        // getResDetailStatement keeps them in step by using one code path for both.
        getResDetailStatement(item, s, 0, start, maxSize, true);
        int index;
        for(index = 0; index < s.length; index++){
            if(s[index] == null)
                break;
        }
        if(index == 11){
            cursor = m_SQLiteDatabase.rawQuery(statement, s);
        }else{
            String[] temp = new String[index];
            for(int i = 0; i < index; i++){
                temp[i] = s[i];
            }
            cursor = m_SQLiteDatabase.rawQuery(statement, temp);
        }

        if (callback != null) {
            boolean ret = callback.Callback(output, cursor);
            if (!ret) {
                cursor.close();
                return ret;
            }
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        } else if (output != null) {
            // 对于查询，如果回调函数为空，但是list有数值，则填充list
            fillResDetailList(output, cursor);
        }

        if (cursor != null) {
            cursor.close();
        }
        return true;
    }
    
    /**
     * Same pattern over SongInfo: four filter fields plus two limit values give the array of 6.
     */
    public boolean QuerySongInfo(final DataItem item, List<DataItem> output,
            IQueryCallback callback, int start, int maxSize) {
        String statement = "select * from " + TABLE_SONGINFO_NAME;

        if (checkSqlite()) {
            return false;
        }

        statement += getSongInfoStatement(item, null, 0, start, maxSize, true);

        Cursor cursor = null;

        String[] s = new String[6];
        getSongInfoStatement(item, s, 0, start, maxSize, true);
        int index;
        for(index = 0; index < s.length; index++){
            if(s[index] == null)
                break;
        }
        if(index == 6){
            cursor = m_SQLiteDatabase.rawQuery(statement, s);
        }else{
            String[] temp = new String[index];
            for(int i = 0; i < index; i++){
                temp[i] = s[i];
            }
            cursor = m_SQLiteDatabase.rawQuery(statement, temp);
        }

        if (callback != null) {
            boolean ret = callback.Callback(output, cursor);
            if (!ret) {
                cursor.close();
                return ret;
            }
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        } else if (output != null) {
            // 对于查询，如果回调函数为空，但是list有数值，则填充list
            fillSongInfoList(output, cursor);
        }

        if (cursor != null) {
            cursor.close();
        }
        return true;
    }

    /**
     * Same pattern over FileInfo: seven filter fields plus two limit values, hence 9 slots.
     */
    public boolean QueryFileInfo(final DataItem item, List<DataItem> output,
            IQueryCallback callback, int start, int maxSize) {
        String statement = "select * from " + TABLE_FILEINFO_NAME;

        if (checkSqlite()) {
            return false;
        }

        statement += getFileInfoStatement(item, null, 0, start, maxSize, true);

        Cursor cursor = null;

        String[] s = new String[9];
        getFileInfoStatement(item, s, 0, start, maxSize, true);
        int index;
        for(index = 0; index < s.length; index++){
            if(s[index] == null)
                break;
        }
        if(index == 9){
            cursor = m_SQLiteDatabase.rawQuery(statement, s);
        }else{
            String[] temp = new String[index];
            for(int i = 0; i < index; i++){
                temp[i] = s[i];
            }
            cursor = m_SQLiteDatabase.rawQuery(statement, temp);
        }

        if (callback != null) {
            boolean ret = callback.Callback(output, cursor);
            if (!ret) {
                cursor.close();
                return ret;
            }
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        } else if (output != null) {
            // 对于查询，如果回调函数为空，但是list有数值，则填充list
            fillFileInfoList(output, cursor);
        }

        if (cursor != null) {
            cursor.close();
        }
        return true;
    }

    /**
     * Same pattern over ResReferenceFile: three filter fields plus the two limit values, hence 5
     * slots.
     */
    public boolean QueryResRefFile(final DataItem item, List<DataItem> output,
            IQueryCallback callback, int start, int maxSize) {
        String statement = "select * from " + TABLE_RESREFFILE_NAME;

        if (checkSqlite()) {
            return false;
        }

        statement += getResRefFileStatement(item, null, 0, start, maxSize,
                true);

        Cursor cursor = null;

        String[] s = new String[5];
        getResRefFileStatement(item, s, 0, start, maxSize, true);
        int index;
        for(index = 0; index < s.length; index++){
            if(s[index] == null)
                break;
        }
        if(index == 5){
            cursor = m_SQLiteDatabase.rawQuery(statement, s);
        }else{
            String[] temp = new String[index];
            for(int i = 0; i < index; i++){
                temp[i] = s[i];
            }
            cursor = m_SQLiteDatabase.rawQuery(statement, temp);
        }

        if (callback != null) {
            boolean ret = callback.Callback(output, cursor);
            if (!ret) {
                cursor.close();
                return ret;
            }
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        } else if (output != null) {
            // 对于查询，如果回调函数为空，但是list有数值，则填充list
            fillResRefFileList(output, cursor);
        }

        if (cursor != null) {
            cursor.close();
        }
        return true;
    }

    /**
     * QueryFileInfoWithResId
     * Query All FileInfo with resId
     */
    public boolean QueryFileInfoWithResId(int resId, List<DataItem> output,
            IQueryCallback callback, int start, int maxSize) { 
        //Query All FileInfo with resId
        //select * from FileInfo where FileID in (select FileID from ResReferenceFile where ResID = resID)
        String statement = "select * from " + TABLE_FILEINFO_NAME 
                + " where FileID in (select FileID from "
                + TABLE_RESREFFILE_NAME
                + " where ResID = ?)";
        // Resolves files through the link table in one statement: the subquery picks the FileIDs
        // linked to resId, and the outer query returns their full FileInfo rows.
        String[] selectionArgs = new String[1];
        selectionArgs[0] = String.valueOf(resId);

        if (checkSqlite()) {
            return false;
        }

        // Rows come out in FileInfo column order, which is the order fillFileInfoList reads.
        Cursor cursor = m_SQLiteDatabase.rawQuery(statement, selectionArgs); 

        if (callback != null) {
            boolean ret = callback.Callback(output, cursor);
            if (!ret) {
                cursor.close();
                return ret;
            }
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        } else if (output != null) {
            // 对于查询，如果回调函数为空，但是list有数值，则填充list
            fillFileInfoList(output, cursor);
        }

        if (cursor != null) {
            cursor.close();
        }
        return true;
    }
    
    /**
     * Returns the local path of the first file of the given type linked to resId, or null when
     * none matches or the database cannot be opened.
     */
    public String QueryFileInfo(int resId, int fileType){
        String operation = null;
        //Query one FileInfo(fileType) with resId
        //select FileLocalPath from FileInfo where FileType = fileType and FileID in (select FileID from ResReferenceFile where ResID = resID)
        String statement = "select FileLocalPath from " + TABLE_FILEINFO_NAME
                + " where FileType = ? and"
                + " FileID in (select FileID from "
                + TABLE_RESREFFILE_NAME
                + " where ResID = ?)";

        // Argument order follows the placeholders: FileType comes first, then the ResID used
        // inside the subquery.
        String[] selectionArgs = new String[2];
        selectionArgs[0] = String.valueOf(fileType);
        selectionArgs[1] = String.valueOf(resId);

        if (checkSqlite()) {
            return null;
        }
        Cursor cursor = m_SQLiteDatabase.rawQuery(statement, selectionArgs); 
        if(cursor != null){
            // Only the first row is read; if several linked files share the type, SQLite's row
            // order decides which path comes back.
            cursor.moveToFirst();
            if(!cursor.isAfterLast()){ 
                operation = cursor.getString(0);
            }
            cursor.close();
        }
        return operation;
    }

    /**
     * QueryResIdWithSongId
     * Get ResID with songId and ResType.
     */
    public int QueryResIdWithSongId(String songId, int restype){
        // -1 is the not-found result, and it is also returned when the database cannot be opened.
        int resId = -1;
        String statement = "select ResID from "
                + TABLE_RESINFO_NAME
                + " where SongID = ? and ResType = ?";
        String[] selectionArgs = new String[2];
        selectionArgs[0] = songId;
        selectionArgs[1] = String.valueOf(restype);

        if (checkSqlite()) {
            return resId;
        }
        Cursor cursor = m_SQLiteDatabase.rawQuery(statement, selectionArgs); 

        if (cursor != null) {
            cursor.moveToFirst();
            // Only the first matching row is used; if one song has several resources of the same
            // type, the first one returned wins.
            if (!cursor.isAfterLast()) {
                resId = getIntegerFromString(
                        cursor.getString(0));
                cursor.close();
            } else {
                cursor.close();
            }
        }

        return resId;
    }
    /**
     * QueryResIdWithRecordExtendId
     * Get ResID with RecordExtendId
     */
    public int QueryResIdWithRecordExtendId(String extendId){
        // Matches on ExtendId in ResourceDetail and takes the ResID of the first matching row; -1
        // means no match or no database.
        int resId = -1;
        String statement = "select ResID from "
                + TABLE_RESDEATIL_NAME
                + " where ExtendId = ?";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = extendId;

        if (checkSqlite()) {
            return resId;
        }
        Cursor cursor = m_SQLiteDatabase.rawQuery(statement, selectionArgs); 

        if (cursor != null) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                resId = getIntegerFromString(
                        cursor.getString(0));
                cursor.close();
            } else {
                cursor.close();
            }
        }

        return resId;
    }

    /**
     * QuerySongInfoWithResId
     * Query All SongInfo with resId
     */
    public boolean QuerySongInfoWithResId(int resId, List<DataItem> output,
            IQueryCallback callback, int start, int maxSize) {
        //Query All SongInfo with resId
        /*
         *select * from SongInfo where SongID in 
         *(select SongID from ResourceInfo where ResID = ?)
         */ 
        String statement = "select * from " + TABLE_SONGINFO_NAME 
                + " where SongID in(select SongID from "
                + TABLE_RESINFO_NAME
                + " where ResID = ?)"; 

        // The subquery maps resId to its SongID in ResourceInfo, and the outer query returns that
        // song's row. At most one row can match, because SongID is SongInfo's primary key.
        String[] selectionArgs = new String[1];
        selectionArgs[0] = String.valueOf(resId);

        if (checkSqlite()) {
            return false;
        }

        Cursor cursor = m_SQLiteDatabase.rawQuery(statement, selectionArgs); 

        if (callback != null) {
            boolean ret = callback.Callback(output, cursor);
            if (!ret) {
                cursor.close();
                return ret;
            }
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        } else if (output != null) {
            // 对于查询，如果回调函数为空，但是list有数值，则填充list
            fillSongInfoList(output, cursor);
        }

        if (cursor != null) {
            cursor.close();
        }
        return true;
    }

	
    /**
     * CheckExistSongInfo
     * 
     * @param songID
     * @return true: exist
     *         false: not exist
     */
    private boolean CheckExistSongInfo(final String songID) {
        // Builds a filter with only SongID set. Start 0 with maxSize -1 yields " limit 0,-1", and
        // a negative LIMIT in SQLite means no upper bound.
        DataItem tempItem = new DataItem();
        List<DataItem> list = new ArrayList<DataItem>();
        tempItem.setSongID(songID);
        boolean ret = QuerySongInfo(tempItem, list, null, 0, -1);
        // A failed query counts as "not existing", so InsertSongInfo then goes on to the insert.
        if (!ret || list.size() <= 0)
            return false;

        return true;
    }

    /**
     * Returns -1 for a missing or empty SongID or an unavailable database, and 1 when the song is
     * already stored (nothing is written). Otherwise it returns the result of
     * SQLiteDatabase.insert: the new row id, or -1 on failure.
     */
    public long InsertSongInfo(DataItem item) {
        long ret = 0;
        ContentValues ctv = null;
        if (item == null || item.getSongID() == null || item.getSongID().length() <= 0) {
            EvLog.v("song id error!!!");
            return -1;
        }

        // The existence check keeps the insert from clashing with SongID, the primary key.
        if (CheckExistSongInfo(item.getSongID()))
            return 1;

        ctv = new ContentValues();

        if (checkSqlite()) {
            return -1;
        }

        ctv.put("SongID", item.getSongID());
        ctv.put("SongName", item.getSongName());
        ctv.put("SingerID", item.getSingerID());
        ctv.put("SingerName", item.getSingerName());
        ret = m_SQLiteDatabase.insert(TABLE_SONGINFO_NAME, null, ctv);

        return ret;
    }

    public long InsertFileInfo(DataItem item) {
        if (item == null) {
            EvLog.v("input error!!!");
            return -1;
        }

        ContentValues ctv = new ContentValues();

        if (checkSqlite()) {
            return -1;
        }

        ctv.put("FileLocalPath", item.getFileLocalPath());
        ctv.put("FileUrl", item.getFileUrl());
        ctv.put("FileCurSize", item.getFileCurSize());
        ctv.put("FileSize", item.getFileSize());

        // An unset status is stored as 0 rather than as the INT_NOT_INIT sentinel, while sizes and
        // type are written as given, sentinel included.
        if (item.getFileStatus() != DataItem.INT_NOT_INIT) {
            ctv.put("FileStatus", item.getFileStatus());
        } else {
            ctv.put("FileStatus", 0);
        }
        ctv.put("FileType", item.getFileType());

        return m_SQLiteDatabase.insert(TABLE_FILEINFO_NAME, null, ctv);
    }

    /**
     * Inserts a ResourceInfo row. On success the returned row id is the new ResID, the value
     * ResourceDetail and ResReferenceFile rows refer to.
     */
    public long InsertResInfo(DataItem item) {

        if (item == null) {
            EvLog.v("input error!!!");
            return -1;
        }

        ContentValues ctv = new ContentValues();

        if (checkSqlite()) {
            return -1;
        }
        ctv.put("ResName", item.getResName());
        ctv.put("SongID", item.getSongID());
        ctv.put("ResType", item.getResType());

        // Same default as InsertFileInfo: an unset status becomes 0.
        if (item.getResStatus() != DataItem.INT_NOT_INIT) {
            ctv.put("ResStatus", item.getResStatus());
        } else {
            ctv.put("ResStatus", 0);
        }

        return m_SQLiteDatabase.insert(TABLE_RESINFO_NAME, null, ctv);
    }

    /**
     * Replaces the detail row for item's ResID. ResID is this table's primary key, so the old row
     * is deleted first and the insert then cannot collide with it.
     */
    public long InsertResDetail(DataItem item) {
        if (item == null) {
            EvLog.v("input error!!!");
            return -1;
        }

        ContentValues ctv = new ContentValues();

        if (checkSqlite()) {
            return -1;
        }
        EvLog.w("insert, resid=" + item.getResID());
        // A fresh DataItem serves as the delete filter so that the condition is ResID alone and
        // none of item's other set fields join it.
        DataItem temp = new DataItem();
        temp.setResID(item.getResID());
        DeleteResDetail(temp);
        ctv.put("ResID", item.getResID());
        // ExtendID differs in case from the schema's ExtendId; SQLite column names are
        // case-insensitive, so both name the same column.
        ctv.put("ExtendID", item.getExtendID());
        ctv.put("TimeLength", item.getTimeLength());
        ctv.put("ResTime", item.getResTime());
        ctv.put("Score", item.getScore());
        ctv.put("UserID", item.getUserID());
        ctv.put("Remark", item.getRemark());
        ctv.put("ShareCode", item.getShareCode());
        ctv.put("ShareCodeID", item.getShareCodeID());

        return m_SQLiteDatabase.insert(TABLE_RESDEATIL_NAME, null, ctv);
    }

    /**
     * Requires a ResID; FileID may still be INT_NOT_INIT and is then stored as that value.
     */
    public long InsertResRefFile(DataItem item) {

        if (item == null || item.getResID() == DataItem.INT_NOT_INIT) {
            return -1;
        }
        ContentValues ctv = new ContentValues();

        if (checkSqlite()) {
            return -1;
        }
        ctv.put("ResID", item.getResID());
        ctv.put("FileID", item.getFileID());

        return m_SQLiteDatabase.insert(TABLE_RESREFFILE_NAME, null, ctv);
    }

    /**
     * Writes only the fields of update that are set to the rows matching condition; a string field
     * counts as set when it is not the STRING_NOT_INIT object, compared by reference. Returns 0
     * when nothing is set, -1 without a database, else the number of rows changed.
     */
    public long UpdateSongInfo(DataItem condition, DataItem update) {
        boolean changed = false;
        ContentValues ctv = new ContentValues();

        String[] selectionArgs = new String[4];
        if (checkSqlite()) {
            return -1;
        }
        if (update.getSongID() != DataItem.STRING_NOT_INIT) {
            ctv.put("SongID", update.getSongID());
            changed = true;
        }
        if (update.getSongName() != DataItem.STRING_NOT_INIT) {
            ctv.put("SongName", update.getSongName());
            changed = true;
        }
        if (update.getSingerID() != DataItem.STRING_NOT_INIT) {
            ctv.put("SingerID", update.getSingerID());
            changed = true;
        }
        if (update.getSingerName() != DataItem.STRING_NOT_INIT) {
            ctv.put("SingerName", update.getSingerName());
            changed = true;
        }
        // With nothing to write, no statement runs and 0 is reported, the same result as an update
        // that matched no rows.
        if (!changed)
            return 0;

        // Called with hasWhereStr false, so no " where" keyword is added because update() takes
        // the bare clause, and with start -1, so no limit is appended. Example: a condition with
        // only SongID gives " SongID = ?".
        String statement2 = getSongInfoStatement(condition, selectionArgs, 0, -1, -1, false);
        int index;
        for(index = 0; index < selectionArgs.length; index++){
            if(selectionArgs[index] == null)
                break;
        } 
        // The array is trimmed to the count written before update(), as in the query methods.
        if(index == 4){
            return m_SQLiteDatabase.update(TABLE_SONGINFO_NAME, ctv, statement2,
                selectionArgs);
        }else{
            String[] temp = new String[index];
            for(int i = 0; i < index; i++){
                temp[i] = selectionArgs[i];
            }
            return m_SQLiteDatabase.update(TABLE_SONGINFO_NAME, ctv, statement2,
                    temp);
        } 
    }

	
    /**
     * Same shape as UpdateSongInfo, over ResourceInfo; ResID is not among the fields copied from
     * update.
     */
    public long UpdateResInfo(DataItem condition, DataItem update) {
        boolean changed = false;
        ContentValues ctv = new ContentValues();

        String[] selectionArgs = new String[5];
        if (checkSqlite()) {
            return -1;
        }
        if (update.getResName() != DataItem.STRING_NOT_INIT) {
            ctv.put("ResName", update.getResName());
            changed = true;
        }
        if (update.getSongID() != DataItem.STRING_NOT_INIT) {
            ctv.put("SongID", update.getSongID());
            changed = true;
        }
        if (update.getResType() != DataItem.INT_NOT_INIT) {
            ctv.put("ResType", update.getResType());
            changed = true;
        }
        if (update.getResStatus() != DataItem.INT_NOT_INIT) {
            ctv.put("ResStatus", update.getResStatus());
            changed = true;
        }
        if (!changed)
            return 0;

        String statement2 = getResInfoStatement(condition, selectionArgs, 0,
                -1, -1, false);

        int index;
        for(index = 0; index < selectionArgs.length; index++){
            if(selectionArgs[index] == null)
                break;
        } 
        if (index == 5) {
            return m_SQLiteDatabase.update(TABLE_RESINFO_NAME, ctv, statement2,
                    selectionArgs);
        } else {
            String[] temp = new String[index];
            for (int i = 0; i < index; i++) {
                temp[i] = selectionArgs[i];
            }
            return m_SQLiteDatabase.update(TABLE_RESINFO_NAME, ctv, statement2,
                    temp);
        } 
    }

	
    /**
     * Same shape over ResourceDetail; here ResID, the table's key, is among the fields that can be
     * rewritten.
     */
    public long UpdateResDetail(DataItem condition, DataItem update) {
        boolean changed = false;
        ContentValues ctv = new ContentValues();

        String[] selectionArgs = new String[9];
        if (checkSqlite()) {
            return -1;
        }
        if (update.getResID() != DataItem.INT_NOT_INIT) {
            ctv.put("ResID", update.getResID());
            changed = true;
        }
        if (update.getExtendID() != DataItem.STRING_NOT_INIT) {
            ctv.put("ExtendID", update.getExtendID());
            changed = true;
        }
        if (update.getTimeLength() != DataItem.INT_NOT_INIT) {
            ctv.put("TimeLength", update.getTimeLength());
            changed = true;
        }
        if (update.getResTime() != DataItem.STRING_NOT_INIT) {
            ctv.put("ResTime", update.getResTime());
            changed = true;
        }
        // Score is tested against the integer sentinel INT_NOT_INIT.
        if (update.getScore() != DataItem.INT_NOT_INIT) {
            ctv.put("Score", update.getScore());
            changed = true;
        }
        if (update.getUserID() != DataItem.STRING_NOT_INIT) {
            ctv.put("UserID", update.getUserID());
            changed = true;
        }

        if (update.getRemark() != DataItem.STRING_NOT_INIT) {
            ctv.put("Remark", update.getRemark());
            changed = true;
        }
        if (update.getShareCode() != DataItem.STRING_NOT_INIT) {
            ctv.put("ShareCode", update.getShareCode());
            changed = true;
        }
        if (update.getShareCodeID() != DataItem.STRING_NOT_INIT) {
            ctv.put("ShareCodeID", update.getShareCodeID());
            changed = true;
        }
        if (!changed)
            return 0;

        String statement2 = getResDetailStatement(condition, selectionArgs, 0,
                -1, -1, false);
        int index;
        for(index = 0; index < selectionArgs.length; index++){
            if(selectionArgs[index] == null)
                break;
        } 
        if(index == 9){
            return m_SQLiteDatabase.update(TABLE_RESDEATIL_NAME, ctv, statement2,
                    selectionArgs);
        }else{
            String[] temp = new String[index];
            for(int i = 0; i < index; i++){
                temp[i] = selectionArgs[i];
            }
            return m_SQLiteDatabase.update(TABLE_RESDEATIL_NAME, ctv, statement2,
                    temp);
        } 
    }

	
    /**
     * Same shape over FileInfo; FileID is not among the fields copied from update.
     */
    public long UpdateFileInfo(DataItem condition, DataItem update) {
        boolean changed = false;
        ContentValues ctv = new ContentValues();

        String[] selectionArgs = new String[7];
        if (checkSqlite()) {
            return -1;
        }
        if (update.getFileLocalPath() != DataItem.STRING_NOT_INIT) {
            ctv.put("FileLocalPath", update.getFileLocalPath());
            changed = true;
        }
        if (update.getFileUrl() != DataItem.STRING_NOT_INIT) {
            ctv.put("FileUrl", update.getFileUrl());
            changed = true;
        }
        if (update.getFileCurSize() != DataItem.INT_NOT_INIT) {
            ctv.put("FileCurSize", update.getFileCurSize());
            changed = true;
        }
        if (update.getFileSize() != DataItem.INT_NOT_INIT) {
            ctv.put("FileSize", update.getFileSize());
            changed = true;
        }
        if (update.getFileStatus() != DataItem.INT_NOT_INIT) {
            ctv.put("FileStatus", update.getFileStatus());
            changed = true;
        }
        if (update.getFileType() != DataItem.INT_NOT_INIT) {
            ctv.put("FileType", update.getFileType());
            changed = true;
        }
        if (!changed)
            return 0;

        String statement2 = getFileInfoStatement(condition, selectionArgs, 0,
                -1, -1, false);
        int index;
        for(index = 0; index < selectionArgs.length; index++){
            if(selectionArgs[index] == null)
                break;
        } 
        if(index == 9){
            return m_SQLiteDatabase.update(TABLE_FILEINFO_NAME, ctv, statement2,
                    selectionArgs);
        }else{
            String[] temp = new String[index];
            for(int i = 0; i < index; i++){
                temp[i] = selectionArgs[i];
            }
            return m_SQLiteDatabase.update(TABLE_FILEINFO_NAME, ctv, statement2,
                    temp);
        } 
    }

    /**
     * Same shape over ResReferenceFile; all three columns, the row key included, can be rewritten.
     */
    public long UpdateResRefFile(DataItem condition, DataItem update) {
        boolean changed = false;
        ContentValues ctv = new ContentValues();

        String[] selectionArgs = new String[3];
        if (checkSqlite()) {
            return -1;
        }

        if (update.getResRefFileID() != DataItem.INT_NOT_INIT) {
            ctv.put("ResRefFileID", update.getResRefFileID());
            changed = true;
        }
        if (update.getResID() != DataItem.INT_NOT_INIT) {
            ctv.put("ResID", update.getResID());
            changed = true;
        }
        if (update.getFileID() != DataItem.INT_NOT_INIT) {
            ctv.put("FileID", update.getFileID());
            changed = true;
        }
        if (!changed)
            return 0;

        String statement2 = getResRefFileStatement(condition, selectionArgs, 0,
                -1, -1, false);
        int index;
        for(index = 0; index < selectionArgs.length; index++){
            if(selectionArgs[index] == null)
                break;
        } 
        if(index == 9){
            return m_SQLiteDatabase.update(TABLE_RESREFFILE_NAME, ctv,
                    statement2, selectionArgs);
        }else{
            String[] temp = new String[index];
            for(int i = 0; i < index; i++){
                temp[i] = selectionArgs[i];
            }
            return m_SQLiteDatabase.update(TABLE_RESREFFILE_NAME, ctv,
                    statement2, temp);
        } 
    }

    /**
     * Deletes the SongInfo rows that match the set fields of item, building the bare condition the
     * same way as the update methods. Returns the number of rows deleted, or -1 without a
     * database.
     */
    public long DeleteSongInfo(DataItem item) {
        String statement = "";
        String[] selectionArgs = new String[4];
        int index;
        long ret = -1;
        // checkSqlite returning false means the connection is open.
        if (!checkSqlite()) { 
            statement += getSongInfoStatement(item, selectionArgs, 0, -1, -1,
                    false);
            for(index = 0; index < selectionArgs.length; index++){
                if(selectionArgs[index] == null)
                    break;
            } 
            if(index == 4){
                ret = m_SQLiteDatabase.delete(TABLE_SONGINFO_NAME,
                        statement, selectionArgs);
            }else{
                String[] temp = new String[index];
                for(int i = 0; i < index; i++){
                    temp[i] = selectionArgs[i];
                }
                ret = m_SQLiteDatabase.delete(TABLE_SONGINFO_NAME,
                        statement, temp);
            } 
        }else{
            return -1;
        } 
         
        return ret;
    }

    /**
     * Deletes matching ResourceInfo rows only; the resource's detail, links and files stay,
     * whereas DeleteResourceAndRelatived removes all of them.
     */
    public long DeleteResInfo(DataItem item) {
        String statement = "";
        String[] selectionArgs = new String[5];
        int index;
        long ret = -1;
        if (!checkSqlite()) { 
            statement += getResInfoStatement(item, selectionArgs, 0, -1, -1,
                    false); 
            for(index = 0; index < selectionArgs.length; index++){
                if(selectionArgs[index] == null)
                    break;
            } 
            if(index == 5){
                ret = m_SQLiteDatabase.delete(TABLE_RESINFO_NAME,
                        statement, selectionArgs);
            }else{
                String[] temp = new String[index];
                for(int i = 0; i < index; i++){
                    temp[i] = selectionArgs[i];
                }
                ret = m_SQLiteDatabase.delete(TABLE_RESINFO_NAME,
                        statement, temp);
            } 
        }else{
            return -1;
        } 
        return ret;
    }

    /**
     * InsertResDetail calls this with a ResID-only filter, which gives " ResID = ?" and one
     * argument.
     */
    public long DeleteResDetail(DataItem item) {
        String statement = "";
        String[] selectionArgs = new String[9];
        int index;
        long ret = -1;
        if (!checkSqlite()) { 
            statement += getResDetailStatement(item, selectionArgs, 0, -1, -1,
                    false); 
            for(index = 0; index < selectionArgs.length; index++){
                if(selectionArgs[index] == null)
                    break;
            } 
            if(index == 9){
                ret = m_SQLiteDatabase.delete(TABLE_RESDEATIL_NAME,
                        statement, selectionArgs);
            }else{
                String[] temp = new String[index];
                for(int i = 0; i < index; i++){
                    temp[i] = selectionArgs[i];
                }
                ret = m_SQLiteDatabase.delete(TABLE_RESDEATIL_NAME,
                        statement, temp);
            } 
        }else{
            return -1;
        } 

        return ret;
    }

    /**
     * Deletes FileInfo rows only; ResReferenceFile rows that point at them are kept.
     */
    public long DeleteFileInfo(DataItem item) {
        String statement = "";
        String[] selectionArgs = new String[7];
        int index;
        long ret = -1;
        if (!checkSqlite()) {  
            statement += getFileInfoStatement(item, selectionArgs, 0, -1, -1,
                    false); 
            for(index = 0; index < selectionArgs.length; index++){
                if(selectionArgs[index] == null)
                    break;
            } 
            if(index == 7){
                ret = m_SQLiteDatabase.delete(TABLE_FILEINFO_NAME,
                        statement, selectionArgs);
            }else{
                String[] temp = new String[index];
                for(int i = 0; i < index; i++){
                    temp[i] = selectionArgs[i];
                }
                ret = m_SQLiteDatabase.delete(TABLE_FILEINFO_NAME,
                        statement, temp);
            } 
        }else{
            return -1;
        } 
        return ret;
    }

    /**
     * Removes link rows only; the linked files and the resource stay in place.
     */
    public long DeleteResRefFile(DataItem item) {
        String statement = "";
        String[] selectionArgs = new String[3];
        int index;
        long ret = -1;
        if (!checkSqlite()) {
            statement += getResRefFileStatement(item, selectionArgs, 0, -1, -1,
                    false); 
            for(index = 0; index < selectionArgs.length; index++){
                if(selectionArgs[index] == null)
                    break;
            } 
            if(index == 3){
                ret = m_SQLiteDatabase.delete(TABLE_RESREFFILE_NAME,
                        statement, selectionArgs);
            }else{
                String[] temp = new String[index];
                for(int i = 0; i < index; i++){
                    temp[i] = selectionArgs[i];
                }
                ret = m_SQLiteDatabase.delete(TABLE_RESREFFILE_NAME,
                        statement, temp);
            } 
        }else{
            return -1;
        } 

        return ret;
    }
    
    /**
     * DeleteResourceAndRelatived
     *  删除该资源相关的文件信息；
     *  删除该资源的预留信息；
     *  删除该资源关联的文件引用关系；
     *  删除该资源的基本信息
     */
    public boolean DeleteResourceAndRelatived(int resId){
        boolean ret = true;
        String statement = "select * from " 
                + TABLE_RESDEATIL_NAME
                + " where ResID = ?";

        //check sqlite
        if (checkSqlite()) {
            return false;
        }

        //1.Delete ResourceDetail 
        m_SQLiteDatabase.delete(TABLE_RESDEATIL_NAME, "ResID = ?",
                new String[] { String.valueOf(resId)});
        //2.Delete FileInfo
        //delete from FileInfo where FileID in (select FileID from ResReferenceFile where ResID = resId)
        statement = "delete from " + TABLE_FILEINFO_NAME 
                + " where FileID in (select FileID from "
                + TABLE_RESREFFILE_NAME
                + " where ResID = " + resId
                + ")";
        // FileInfo must be deleted before ResReferenceFile because the subquery finds the files
        // through the links; deleting the links first would leave those files unreachable and
        // undeleted.
        m_SQLiteDatabase.execSQL(statement); 
        
        //3.Delete ResReferenceFile
        statement = "delete from " + TABLE_RESREFFILE_NAME
                + " where ResID = " + resId;
        m_SQLiteDatabase.execSQL(statement);
        //4.Delete ResourceInfo
        statement = "delete from " + TABLE_RESINFO_NAME
                + " where ResID = " + resId;
        m_SQLiteDatabase.execSQL(statement);
        // Returns true whenever the database was available; it does not report how many rows each
        // step removed.
        return ret;
    }

    /**
     * Builds the SongInfo condition from the fields of item that differ from STRING_NOT_INIT, in
     * the fixed order SongID, SongName, SingerID, SingerName, then an optional " limit ?,?". Given
     * a non-null array, it also writes one value per placeholder starting at index.
     */
    private String getSongInfoStatement(final DataItem item,
            String[] selectionArgs, int index, int limitStart, int limitSize,
            boolean hasWhereStr) {
        boolean firstFind = true;
        boolean hasParam = true;
        String statement = "";

        if (selectionArgs == null)
            hasParam = false;

        if (item.getSongID() != DataItem.STRING_NOT_INIT) {

            // With hasWhereStr true, the first condition gets " where" and later ones " and"; with
            // false, no keyword is added at all.
            statement += hasWhereStr ? (firstFind ? " where" : " and") : "";
            firstFind = false;
            statement += " SongID = ?";
            if (hasParam) {
                // index is a local copy, so the caller cannot learn how many slots were used; it
                // counts the leading non-null entries instead.
                selectionArgs[index++] = "" + item.getSongID();
            }
        }

        if (item.getSongName() != DataItem.STRING_NOT_INIT) {

            statement += hasWhereStr ? (firstFind ? " where" : " and") : "";
            firstFind = false;
            statement += " SongName = ?";
            if (hasParam) {
                selectionArgs[index++] = "" + item.getSongName();
            }
        }

        if (item.getSingerID() != DataItem.STRING_NOT_INIT) {

            statement += hasWhereStr ? (firstFind ? " where" : " and") : "";
            firstFind = false;
            statement += " SingerID = ?";
            if (hasParam) {
                selectionArgs[index++] = "" + item.getSingerID();
            }
        }

        if (item.getSingerName() != DataItem.STRING_NOT_INIT) {

            statement += hasWhereStr ? (firstFind ? " where" : " and") : "";
            firstFind = false;
            statement += " SingerName = ?";
            if (hasParam) {
                selectionArgs[index++] = "" + item.getSingerName();
            }
        }

        // Paging applies only when limitStart >= 0. Example: start 40 and size 20 append " limit
        // ?,?" with "40" and "20", skipping 40 rows and returning up to 20.
        if (limitStart >= 0) {

            statement += " limit ?,?";
            if (hasParam) {
                selectionArgs[index++] = "" + limitStart;
                selectionArgs[index++] = "" + limitSize;
            }
        }

        return statement;
    }

    /**
     * Same builder for ResourceInfo, over ResID, ResName, SongID, ResType and ResStatus; integer
     * fields are checked against INT_NOT_INIT.
     */
    private String getResInfoStatement(final DataItem item,
            String[] selectionArgs, int index, int limitStart, int limitSize,
            boolean hasWhereStr) {
        boolean firstFind = true;
        boolean hasParam = true;
        String statement = "";

        if (selectionArgs == null)
            hasParam = false;

        if (item.getResID() != DataItem.INT_NOT_INIT) {

            statement += hasWhereStr ? (firstFind ? " where" : " and") : "";
            firstFind = false;
            statement += " ResID = ?";
            if (hasParam) {
                // Integer values are bound as text; SQLite applies the integer column's affinity
                // in the comparison, so "5" matches a stored 5.
                selectionArgs[index++] = "" + item.getResID();
            }
        }

        if (item.getResName() != DataItem.STRING_NOT_INIT) {

            statement += hasWhereStr ? (firstFind ? " where" : " and") : "";
            firstFind = false;
            statement += " ResName = ?";
            if (hasParam) {
                selectionArgs[index++] = "" + item.getResName();
            }
        }

        if (item.getSongID() != DataItem.STRING_NOT_INIT) {

            statement += hasWhereStr ? (firstFind ? " where" : " and") : "";
            firstFind = false;
            statement += " SongID = ?";
            if (hasParam) {
                selectionArgs[index++] = "" + item.getSongID();
            }
        }

        if (item.getResType() != DataItem.INT_NOT_INIT) {

            statement += hasWhereStr ? (firstFind ? " where" : " and") : "";
            firstFind = false;
            statement += " ResType = ?";
            if (hasParam) {
                selectionArgs[index++] = "" + item.getResType();
            }
        }

        if (item.getResStatus() != DataItem.INT_NOT_INIT) {

            statement += hasWhereStr ? (firstFind ? " where" : " and") : "";
            firstFind = false;
            statement += " ResStatus = ?";
            if (hasParam) {
                selectionArgs[index++] = "" + item.getResStatus();
            }
        }

        if (limitStart >= 0) {

            statement += " limit ?,?";
            if (hasParam) {
                selectionArgs[index++] = "" + limitStart;
                selectionArgs[index++] = "" + limitSize;
            }
        }

        return statement;
    }

    /**
     * Same builder for ResourceDetail, over all nine columns in table order.
     */
    private String getResDetailStatement(final DataItem item,
            String[] selectionArgs, int index, int limitStart, int limitSize,
            boolean hasWhereStr) {
        boolean firstFind = true;
        boolean hasParam = true;
        String statement = "";

        if (selectionArgs == null)
            hasParam = false;

        if (item.getResID() != DataItem.INT_NOT_INIT) {

            statement += hasWhereStr ? (firstFind ? " where" : " and") : "";
            firstFind = false;
            statement += " ResID = ?";
            if (hasParam) {
                selectionArgs[index++] = "" + item.getResID();
            }
        }

        if (item.getExtendID() != DataItem.STRING_NOT_INIT) {

            statement += hasWhereStr ? (firstFind ? " where" : " and") : "";
            firstFind = false;
            statement += " ExtendID = ?";
            if (hasParam) {
                selectionArgs[index++] = "" + item.getExtendID();
            }
        }

        if (item.getTimeLength() != DataItem.INT_NOT_INIT) {

            statement += hasWhereStr ? (firstFind ? " where" : " and") : "";
            firstFind = false;
            statement += " TimeLength = ?";
            if (hasParam) {
                selectionArgs[index++] = "" + item.getTimeLength();
            }
        }

        if (item.getResTime() != DataItem.STRING_NOT_INIT) {

            statement += hasWhereStr ? (firstFind ? " where" : " and") : "";
            firstFind = false;
            statement += " ResTime = ?";
            if (hasParam) {
                selectionArgs[index++] = "" + item.getResTime();
            }
        }

        // Score is a float checked against the integer sentinel; its text form, such as "4.5", is
        // what gets bound.
        if (item.getScore() != DataItem.INT_NOT_INIT) {

            statement += hasWhereStr ? (firstFind ? " where" : " and") : "";
            firstFind = false;
            statement += " Score = ?";
            if (hasParam) {
                selectionArgs[index++] = "" + item.getScore();
            }
        }

        if (item.getUserID() != DataItem.STRING_NOT_INIT) {

            statement += hasWhereStr ? (firstFind ? " where" : " and") : "";
            firstFind = false;
            statement += " UserID = ?";
            if (hasParam) {
                selectionArgs[index++] = "" + item.getUserID();
            }
        }

        if (item.getRemark() != DataItem.STRING_NOT_INIT) {

            statement += hasWhereStr ? (firstFind ? " where" : " and") : "";
            firstFind = false;
            statement += " Remark = ?";
            if (hasParam) {
                selectionArgs[index++] = "" + item.getRemark();
            }
        }

        if (item.getShareCode() != DataItem.STRING_NOT_INIT) {

            statement += hasWhereStr ? (firstFind ? " where" : " and") : "";
            firstFind = false;
            statement += " ShareCode = ?";
            if (hasParam) {
                selectionArgs[index++] = "" + item.getShareCode();
            }
        }

        if (item.getShareCodeID() != DataItem.STRING_NOT_INIT) {

            statement += hasWhereStr ? (firstFind ? " where" : " and") : "";
            firstFind = false;
            statement += " ShareCodeID = ?";
            if (hasParam) {
                selectionArgs[index++] = "" + item.getShareCodeID();
            }
        }

        if (limitStart >= 0) {

            statement += " limit ?,?";
            if (hasParam) {
                selectionArgs[index++] = "" + limitStart;
                selectionArgs[index++] = "" + limitSize;
            }
        }

        return statement;
    }

    /**
     * Same builder for FileInfo, over all seven columns in table order.
     */
    private String getFileInfoStatement(final DataItem item,
            String[] selectionArgs, int index, int limitStart, int limitSize,
            boolean hasWhereStr) {
        boolean firstFind = true;
        boolean hasParam = true;
        String statement = "";

        if (selectionArgs == null)
            hasParam = false;

        if (item.getFileID() != DataItem.INT_NOT_INIT) {

            statement += hasWhereStr ? (firstFind ? " where" : " and") : "";
            firstFind = false;
            statement += " FileID = ?";
            if (hasParam) {
                selectionArgs[index++] = "" + item.getFileID();
            }
        }

        if (item.getFileLocalPath() != DataItem.STRING_NOT_INIT) {

            statement += hasWhereStr ? (firstFind ? " where" : " and") : "";
            firstFind = false;
            statement += " FileLocalPath = ?";
            if (hasParam) {
                selectionArgs[index++] = "" + item.getFileLocalPath();
            }
        }

        if (item.getFileUrl() != DataItem.STRING_NOT_INIT) {

            statement += hasWhereStr ? (firstFind ? " where" : " and") : "";
            firstFind = false;
            statement += " FileUrl = ?";
            if (hasParam) {
                selectionArgs[index++] = "" + item.getFileUrl();
            }
        }

        if (item.getFileCurSize() != DataItem.INT_NOT_INIT) {

            statement += hasWhereStr ? (firstFind ? " where" : " and") : "";
            firstFind = false;
            statement += " FileCurSize = ?";
            if (hasParam) {
                selectionArgs[index++] = "" + item.getFileCurSize();
            }
        }

        if (item.getFileSize() != DataItem.INT_NOT_INIT) {

            statement += hasWhereStr ? (firstFind ? " where" : " and") : "";
            firstFind = false;
            statement += " FileSize = ?";
            if (hasParam) {
                selectionArgs[index++] = "" + item.getFileSize();
            }
        }

        if (item.getFileStatus() != DataItem.INT_NOT_INIT) {

            statement += hasWhereStr ? (firstFind ? " where" : " and") : "";
            firstFind = false;
            statement += " FileStatus = ?";
            if (hasParam) {
                selectionArgs[index++] = "" + item.getFileStatus();
            }
        }

        if (item.getFileType() != DataItem.INT_NOT_INIT) {

            statement += hasWhereStr ? (firstFind ? " where" : " and") : "";
            firstFind = false;
            statement += " FileType = ?";
            if (hasParam) {
                selectionArgs[index++] = "" + item.getFileType();
            }
        }

        if (limitStart >= 0) {

            statement += " limit ?,?";
            if (hasParam) {
                selectionArgs[index++] = "" + limitStart;
                selectionArgs[index++] = "" + limitSize;
            }
        }

        return statement;
    }

    /**
     * Same builder for ResReferenceFile, over ResRefFileID, ResID and FileID.
     */
    private String getResRefFileStatement(final DataItem item,
            String[] selectionArgs, int index, int limitStart, int limitSize,
            boolean hasWhereStr) {
        boolean firstFind = true;
        boolean hasParam = true;
        String statement = "";

        if (selectionArgs == null)
            hasParam = false;

        if (item.getResRefFileID() != DataItem.INT_NOT_INIT) {

            statement += hasWhereStr ? (firstFind ? " where" : " and") : "";
            firstFind = false;
            statement += " ResRefFileID = ?";
            if (hasParam) {
                selectionArgs[index++] = "" + item.getResRefFileID();
            }
        }

        if (item.getResID() != DataItem.INT_NOT_INIT) {

            statement += hasWhereStr ? (firstFind ? " where" : " and") : "";
            firstFind = false;
            statement += " ResID = ?";
            if (hasParam) {
                selectionArgs[index++] = "" + item.getResID();
            }
        }

        if (item.getFileID() != DataItem.INT_NOT_INIT) {

            statement += hasWhereStr ? (firstFind ? " where" : " and") : "";
            firstFind = false;
            statement += " FileID = ?";
            if (hasParam) {
                selectionArgs[index++] = "" + item.getFileID();
            }
        }
        if (limitStart >= 0) {

            statement += " limit ?,?";
            if (hasParam) {
                selectionArgs[index++] = "" + limitStart;
                selectionArgs[index++] = "" + limitSize;
            }
        }

        return statement;
    }

    /**
     * Maps each SongInfo row to a new DataItem by column position, so it relies on the CREATE
     * order SongID, SongName, SingerID, SingerName. It closes the cursor when done and does
     * nothing when the cursor or list is null.
     */
    private void fillSongInfoList(List<DataItem> output, Cursor cursor) {
        if (cursor == null || output == null) {
            return;
        }
        // 填充数据
        DataItem tempItem = null;

        // moveToFirst on an empty cursor leaves it past the last row, so the loop body never runs.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            tempItem = new DataItem();
            tempItem.setSongID(cursor.getString(0));
            tempItem.setSongName(cursor.getString(1));
            tempItem.setSingerID(cursor.getString(2));
            tempItem.setSingerName(
                    cursor.getString(3)); 

            output.add(tempItem);

            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Integer columns are read as strings and parsed by getIntegerFromString, so a column read as
     * null or empty becomes INT_NOT_INIT.
     */
    private void fillFileInfoList(List<DataItem> output, Cursor cursor) {
        if (cursor == null || output == null) {
            return;
        }
        // 填充数据
        DataItem tempItem = null;

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            tempItem = new DataItem();
            tempItem.setFileID(
                    getIntegerFromString(cursor.getString(0)));
            tempItem.setFileLocalPath(
                    cursor.getString(1));
            tempItem.setFileUrl(cursor.getString(2));
            tempItem.setFileCurSize(
                    getIntegerFromString(cursor.getString(3)));
            tempItem.setFileSize(
                    getIntegerFromString(cursor.getString(4))); 
            tempItem.setFileStatus(getIntegerFromString(cursor.getString(5)));
            tempItem.setFileType(getIntegerFromString(cursor.getString(6))); 

            output.add(tempItem);

            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Column positions 0 to 4 follow ResourceInfo's CREATE order.
     */
    private void fillResInfoList(List<DataItem> output, Cursor cursor) {
        if (cursor == null || output == null) {
            return;
        }
        // 填充数据
        DataItem tempItem = null;

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            tempItem = new DataItem();
            tempItem.setResID(
                    getIntegerFromString(cursor.getString(0))); 
            tempItem.setResName(cursor.getString(1));
            tempItem.setSongID(cursor.getString(2));
            tempItem.setResType(
                    getIntegerFromString(cursor.getString(3)));
            tempItem.setResStatus(
                    getIntegerFromString(cursor.getString(4))); 

            output.add(tempItem);

            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Reads nine positions; 6 to 8 are the columns that checkResDetailWithNewColumn appends on
     * older tables.
     */
    private void fillResDetailList(List<DataItem> output, Cursor cursor) {
        if (cursor == null || output == null) {
            return;
        }

        // 填充数据
        DataItem tempItem = null;

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            tempItem = new DataItem();
            tempItem.setResID(
                    getIntegerFromString(cursor.getString(0))); 
            tempItem.setExtendID(cursor.getString(1));
            tempItem.setTimeLength(
                    getIntegerFromString(cursor.getString(2)));
            tempItem.setResTime(cursor.getString(3));
            tempItem.setScore(
                     Float.valueOf(cursor.getString(4)));
            tempItem.setUserID(cursor.getString(5));
            tempItem.setRemark(cursor.getString(6));
            tempItem.setShareCode(cursor.getString(7));
            tempItem.setShareCodeID(cursor.getString(8)); 

            output.add(tempItem);

            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Columns are read in the CREATE order ResRefFileID, ResID, FileID.
     */
    private void fillResRefFileList(List<DataItem> output, Cursor cursor) {
        if (cursor == null || output == null) {
            return;
        }
        // 填充数据
        DataItem tempItem = null;

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            tempItem = new DataItem();
            tempItem.setResRefFileID(
                    getIntegerFromString(cursor.getString(0)));
            tempItem.setResID(
                    getIntegerFromString(cursor.getString(1)));
            tempItem.setFileID(
                    getIntegerFromString(cursor.getString(2))); 

            output.add(tempItem);

            cursor.moveToNext();
        }
        cursor.close();
    }

    // returns true when the database could not be opened
    private boolean checkSqlite() {
        // Reports failure only if the connection is still missing after one initialize attempt;
        // callers then return -1, false or null without touching the database.
        if (m_SQLiteDatabase == null || m_Helper == null) {
            // When m_inited is false, initialize keeps the existing helper, so after close() this
            // only reopens the connection through it.
            initialize();
            if (m_SQLiteDatabase == null || m_Helper == null)
                return true;
        }
        return false;
    }


    /**
     * Turns column text into an int: "42" gives 42, while null or "" gives INT_NOT_INIT.
     * Integer.valueOf throws NumberFormatException on non-integer text such as "4.5".
     */
    private int getIntegerFromString(final String s) {
        int ret = DataItem.INT_NOT_INIT;
        if (s != null && s.length() > 0) {
            ret = Integer.valueOf(s);
        }
        return ret;
    }

   
}
