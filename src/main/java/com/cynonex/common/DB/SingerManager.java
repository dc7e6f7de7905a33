/*
 * Keeps a singer database file in the app's databases folder. On first use it copies the bundled
 * copy out of the assets. It opens the file through DBHelper and caches the whole singer table in
 * memory, sorted. Static fields hold the connection, the context and the inited flag, so every
 * instance shares them, and getInstance builds a new instance on demand from the last stored
 * context. updateSingerDB swaps in a new database file, keeping the old one as a backup until the
 * swap succeeds, and then runs initialize again. Lookups either filter the cached list or run SQL
 * on the shared connection.
 */
package com.cynonex.common.DB;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynonex.EvFramework.util.EvLog;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SingerManager {

	private static final String TAG = SingerManager.class.getSimpleName();

	/**
	 * Replaced in the constructor. Because the field is static, the most recently constructed
	 * instance decides the path for all instances.
	 */
	private static String m_db_path = "/data/data/";
	/**
	 * Returned by getSingerDBTmpPath only after a successful init. Nothing else in this class
	 * reads it.
	 */
	private static String m_db_path_tmp_for_load = "/data/data/";
	private static String m_db_path_tmp_for_backup = "/data/data/";

	/**
	 * Opened by initialize. It is closed by close, by finiDBManager, or by finalize once no
	 * instance is registered.
	 */
	private static SQLiteDatabase m_SQLiteDatabase = null;
	private static Context m_context = null;

	private static SingerManager m_Instance = null;
	/**
	 * Set only at the end of a successful initialize and cleared by every close path. The public
	 * getters return null while it is false.
	 */
	private static boolean m_inited = false;

	private static final String SINGER_DB_NAME_TMP_FOR_BACKUP = "singer_tmp_for_backup";
	private static final String SINGER_DB_NAME_TMP_FOR_LOAD = "singer_tmp_for_load";
	private static final String SINGER_DB_NAME = "singer.db";
	private static final String SINGER_DB_BACKUP_NAME = "singer.db";

	private static final String TABLE_VERSION = "version";
	private static final String TABLE_SINGER = "singer";
	private static final String COL_SINGER_ID = "id";
	private static final String COL_SINGER_NAME = "name";
	private static final String COL_SINGER_NAMEJP = "namejp";

	/**
	 * Fields are filled by column position, 0 to 3, from "select *" on the singer table.
	 */
	public static class SingerInfo {
		public String singerId = null;
		public String singerName = null;
		public String singerNameJP = null;
		public String singerType = null;
	};

	private DBHelper m_Helper = null;

	/**
	 * The full sorted cache, rebuilt by getDataFromDBAndSort. It is handed out directly when the
	 * type is "-1".
	 */
	private List<SingerInfo> m_singerList = new ArrayList<SingerInfo>();
	/**
	 * A shared result buffer that is cleared and refilled by every filtered call. A list returned
	 * earlier changes when the next filter runs.
	 */
	private List<SingerInfo> m_singerListWithType = new ArrayList<SingerInfo>();

	/**
	 * The paths must be set before initialize, because initialize reads m_db_path and m_context.
	 */
	public SingerManager(Context context) {
		m_context = context;

		// the context's databases folder, where DBHelper opens the file
		m_db_path = m_context.getDatabasePath(SINGER_DB_NAME).getPath();
		m_db_path_tmp_for_load = "/sdcard/singerTmp.db";
		m_db_path_tmp_for_backup = m_context.getDatabasePath(SINGER_DB_NAME_TMP_FOR_BACKUP).getPath();
		initialize();
	}

	/**
	 * A null context is ignored and the previous instance stays. Clearing m_inited first keeps
	 * initialize from closing a shared connection that is still open, so the new instance reuses
	 * it.
	 */
	static public void initSingerManager(Context context) {
		if (context != null) {
			m_inited = false;
			m_Instance = new SingerManager(context);
		}
	}

	/**
	 * After this, the next getInstance builds a fresh instance from the stored m_context.
	 */
	static public void finiDBManager() {
		m_Instance = null;
		if (null != m_SQLiteDatabase) {
			m_SQLiteDatabase.close();
			m_SQLiteDatabase = null;
		}
		m_inited = false;
	}

	public static SingerManager getInstance() {

		if (null == m_Instance) {
			EvLog.v("SingerManager has not been inited!!!,to reinit");
			m_Instance = new SingerManager(m_context);
		}

		return m_Instance;
	}

	/**
	 * Returns false only when the helper or the connection could not be obtained. The cache is
	 * loaded before the flag is set.
	 */
	private boolean initialize() {
		boolean ret = true;
		File tmpFile = new File(m_db_path);
		// First run: the bundled database is copied out. If the copy fails, no file is left
		// behind, so the next run tries again.
		if (!tmpFile.exists()) {
			boolean copied = getDBFromAssets(SINGER_DB_NAME, m_db_path);
			EvLog.w(TAG, "getDBFromAssets," + copied);
		} else {
			EvLog.w(TAG, "exist singer.db");
		}
		// A helper is built when none exists, for example after close set it to null, and also on
		// re-initialization.
		if (null == m_Helper || m_inited) {
			m_Helper = new DBHelper(m_context, SINGER_DB_NAME, null, 1);
		}

		if (m_inited) {
			if (null != m_SQLiteDatabase) {
				close();
			}
		}
		// An existing shared connection is reused. A new connection is opened only when none is
		// held.
		if (null == m_SQLiteDatabase) {
			m_SQLiteDatabase = m_Helper.getReadableDatabase();
			m_SQLiteDatabase.setLockingEnabled(false);
		}

		if (null != m_Helper && null != m_SQLiteDatabase) {
			EvLog.v("SingerManager init ok!");

			getDataFromDBAndSort();

			m_inited = true;
		} else {
			ret = false;
			EvLog.w("SingerManager init fail");
		}

		return ret;
	}

	private boolean isInited() {
		return m_inited;
	}

	/**
	 * Returns true only if the new file ended up at m_db_path. initialize runs again afterwards
	 * whatever the outcome.
	 */
	public boolean updateSingerDB(String file) {

		boolean isSuccess = false;

		File tmpSourceFile = new File(file);
		if (!tmpSourceFile.exists()) {
			EvLog.w(TAG, "The file " + file + " is not exist!");
			return isSuccess;
		}
		synchronized (this) {
			if (file == null || file.length() <= 0) {
				return false;
			}
			// Closing first releases the file before it is renamed, and clears m_inited, so
			// getters return null during the swap.
			close();

			String backupFileName = m_db_path_tmp_for_backup;

			File nFile = new File(file);
			File file_operation = new File(m_db_path);

			boolean ret = false;

			// The current file is moved to the backup path. Any stale backup is deleted first so
			// the rename has a free target.
			if (file_operation.exists()) {

				if ((new File(backupFileName)).exists()) {
					(new File(backupFileName)).delete();
				}
				// 重命名原来使用的数据库文件
				ret = file_operation.renameTo(new File(backupFileName));

				// Renaming can fail, so it is retried up to five more times. The rename counts as
				// done when any attempt succeeds.
				int count = 5;
				// 重试重命名
				while (!ret) {
					if (count <= 0) {
						break;
					}
					ret = file_operation.renameTo(new File(backupFileName));
					count--;
				}
				if (ret) {
					isSuccess = true;
				}
			} else {
				// With no current file there is nothing to back up, so the swap goes ahead.
				isSuccess = true;
			}

			if (isSuccess) {

				// Rename is tried first. File.renameTo can fail, for instance across filesystems,
				// and then a byte copy is made instead.
				ret = nFile.renameTo(new File(m_db_path));
				if (!ret) {
					EvLog.w(TAG, "rename fail , to copy");
					ret = copyFile(file, m_db_path);
					if (ret) {
						EvLog.w(TAG, " copy OK");
					} else {
						EvLog.w(TAG, " copy fail");
					}
				} else {
					EvLog.w(TAG, "rename ok");
				}

				// On success the backup is discarded. On failure it is renamed back so the old
				// database is restored.
				if (ret) {
					isSuccess = true;
					File file1 = new File(backupFileName);
					if (file1.exists()) {
						file1.delete();
					}
				} else {
					isSuccess = false;
					(new File(backupFileName)).renameTo(new File(m_db_path));
				}

			}

			// Reloads the connection and cache from whichever file now sits at m_db_path.
			initialize();
			return isSuccess;
		}
	}

	/**
	 * Releases the shared connection only when no instance is registered, because a live instance
	 * keeps using it.
	 */
	@Override
	protected void finalize() throws Throwable {

		super.finalize();
		// the connection is shared: a live instance keeps using it
		if (m_Instance != null) {
			return;
		}
		if (m_SQLiteDatabase != null) {
			m_SQLiteDatabase.close();
			m_SQLiteDatabase = null;
		}
		m_inited = false;
		EvLog.w("finalize:SingerManager close sqlite!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	}

	/**
	 * Also drops the helper, so the next initialize builds a new one.
	 */
	public void close() {
		EvLog.w("SingerManager close sqlite!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		if (null != m_SQLiteDatabase) {
			m_SQLiteDatabase.close();
			m_SQLiteDatabase = null;
		}
		if (m_Helper != null) {
			m_Helper.close();
			m_Helper = null;
		}
		m_inited = false;
	}

	/**
	 * Counts sqlite_master entries of type table with the given name. A null or empty name gives
	 * false.
	 */
	private boolean checkTableExist(String tableName) {
		boolean ret = false;
		if (tableName != null && tableName.length() > 0) {
			String statement = "select count(*) as c from sqlite_master where type ='table' and name ='"
					+ tableName + "' ";

			Cursor cursor = m_SQLiteDatabase.rawQuery(statement, null);
			ret = true;
			if (cursor.moveToNext()) {

				int count = cursor.getInt(0);
				if (count > 0) {
					ret = true;
				} else {
					ret = false;
				}
			}

			if (cursor != null) {
				cursor.close();
			}
		}
		return ret;

	}

	// 测试时打印数据库中的数据
	private void testPrintData() {
		EvLog.w(TAG, "====================================================");
		EvLog.w(TAG, "==============SINGER TABLE====================");
		EvLog.w(TAG, "====================================================");
		if (!checkTableExist(TABLE_SINGER)) {
			EvLog.w(TAG, "table [" + TABLE_SINGER + "] is not exist");
		} else {
			String statement = "select * from " + TABLE_SINGER;
			Cursor cursor = m_SQLiteDatabase.rawQuery(statement, new String[0]);
			if (null != cursor) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					EvLog.v(TAG,
							"" + cursor.getString(0) + "|" + cursor.getString(1) + "|"
									+ cursor.getString(2) + "|" + cursor.getString(3));

					cursor.moveToNext();
				}

				cursor.close();
			}

			EvLog.w(TAG, "====================================================");
			EvLog.w(TAG, "==============VERSION=========================");
			EvLog.w(TAG, "====================================================");
			statement = "select * from " + TABLE_VERSION;
			cursor = m_SQLiteDatabase.rawQuery(statement, new String[0]);
			if (null != cursor) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					EvLog.v(TAG, cursor.getString(0));
				}

				cursor.close();
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////
	// 接口方法
	// //////////////////////////////////////////////////////////////////////////////////////////

	private SingerInfo querySingerInfo(String singerId) {
		// The id is bound as a parameter. The loop breaks after the first row, so only the first
		// match is returned, or null when there are no rows.
		SingerInfo singerInfo = null;
		String statement = "select * from " + TABLE_SINGER + " where id = ?";

		synchronized (this) {
			Cursor cursor = m_SQLiteDatabase.rawQuery(statement, new String[] { singerId });

			if (null != cursor) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					singerInfo = new SingerInfo();
					singerInfo.singerId = cursor.getString(0);
					singerInfo.singerName = cursor.getString(1);
					singerInfo.singerNameJP = cursor.getString(2);
					singerInfo.singerType = cursor.getString(3);
					break;
				}

				cursor.close();
			}
		}

		return singerInfo;
	}

	/**
	 * Returns column 0 of the first version row, or null when the table is empty.
	 */
	private String querySingerDBVersion() {
		String version = null;
		String statement = "select * from " + TABLE_VERSION;
		synchronized (this) {
			Cursor cursor = m_SQLiteDatabase.rawQuery(statement, new String[0]);
			if (null != cursor) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					version = cursor.getString(0);
					break;

				}

				cursor.close();
			}
		}

		return version;
	}

	public String getSingerDBVersion() {
		if (!isInited()) {
			return null;
		} else {
			return querySingerDBVersion();
		}
	}

	public String getSingerDBTmpPath() {
		if (!isInited()) {
			return null;
		} else {
			return m_db_path_tmp_for_load;
		}
	}

	public SingerInfo getSingerInfo(String singerId) {
		if (!isInited()) {
			return null;
		} else {
			return querySingerInfo(singerId);
		}
	}

	/**
	 * Streams the asset in 1024-byte chunks. On an IOException the partial target is deleted and
	 * false is returned.
	 */
	private boolean getDBFromAssets(String dbName, String targetPath) {
		boolean ret = true;
		EvLog.w(TAG, "getDBFromAssets");
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			is = m_context.getResources().getAssets().open(dbName);

			File destFile = new File(targetPath);
			destFile.getParentFile().mkdirs();
			if (!destFile.exists()) {
				destFile.createNewFile();
			}

			fos = new FileOutputStream(targetPath, true);
			byte buffer[] = new byte[1024];
			int count = 0;
			while (true) {
				count = is.read(buffer);
				if (count == -1) {
					break;
				} else {
					fos.write(buffer, 0, count);
				}
			}
			// 关闭输入流和输出流。
			is.close();
			fos.close();

		} catch (IOException e) {
			ret = false;
			e.printStackTrace();
		} finally {
			// These closes cover the exception path. On success the streams are already closed,
			// and closing a closed stream has no effect.
			closeQuietly(is);
			closeQuietly(fos);
			if (!ret) {
				new File(targetPath).delete();
			}
		}
		return ret;
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}

	/**
	 * Overwrites toFile. Any exception is logged and gives false, and the finally block closes
	 * both streams.
	 */
	private boolean copyFile(String fromFile, String toFile)    
	{  
	    FileInputStream fosfrom = null;
	    FileOutputStream fosto = null;
	    try    
	    {         
	        fosfrom = new FileInputStream(fromFile);       
	        fosto = new FileOutputStream(toFile);  
	        byte bt[] = new byte[1024];    
	        int c;    
	        while ((c = fosfrom.read(bt)) > 0)    
	        {    
	            fosto.write(bt, 0, c);    
	        }    
	        fosfrom.close();              
	        fosto.close(); 
	       return true;
	    }    
	    catch (Exception ex)    
	    {    
	        EvLog.w(TAG, ex.getMessage());
	    }  
	    finally
	    {
	        closeQuietly(fosfrom);
	        closeQuietly(fosto);
	    }
	    return false;
	}

	/**
	 * "-1" stands for every type.
	 */
	public List<SingerInfo> getSingerInfoList() {
		return getSingerInfoList("-1");
	}

	/**
	 * A null or empty type gives a new empty list, and "-1" gives the cache itself. Otherwise
	 * singers whose singerType equals the type exactly are kept; type "2" keeps singers with
	 * singerType "2".
	 */
	public List<SingerInfo> getSingerInfoList(String type) {

		// 有效性判断
		if (type == null || type.length() <= 0) {
			return new ArrayList<SingerInfo>();
		}

		if (type.equals("-1")) {
			return m_singerList;
		}

		if (m_singerList.size() <= 0) {
			getDataFromDBAndSort();
		}

		int size = m_singerList.size();
		m_singerListWithType.clear();
		for (int i = 0; i < size; i++) {
			String stype = m_singerList.get(i).singerType;
			if (stype != null && stype.length() > 0) {
				if (stype.equals(type)) {
					m_singerListWithType.add(m_singerList.get(i));
				}

			}
		}

		return m_singerListWithType;

	}
	
	/**
	 * An empty keyword falls back to the type-only filter. Otherwise a singer is kept when name or
	 * namejp starts with the upper-cased keyword, and "-1" skips the type test. For example,
	 * keyword "ab" keeps name "ABC".
	 */
	public List<SingerInfo> getSingerInfoList(String type,String keyWord) {

		// 有效性判断
		if (keyWord == null || keyWord.length() <= 0) {
			return getSingerInfoList(type);
		}
		

		// An empty cache is reloaded from the database before filtering.
		if (m_singerList.size() <= 0) {
			getDataFromDBAndSort();
		}

		int size = m_singerList.size();
		m_singerListWithType.clear();
		for (int i = 0; i < size; i++) {
			String stype = m_singerList.get(i).singerType;
			String singerName = m_singerList.get(i).singerName;
			String singerJP = m_singerList.get(i).singerNameJP;
			if(!(type.equals("-1")))
			{
				if (stype == null || stype.length() <= 0 || !stype.equals(type)) {
					continue;
				}				
			}

			if(this.checkContain(singerName, keyWord) || this.checkContain(singerJP, keyWord))
				m_singerListWithType.add(m_singerList.get(i));			

		}

		return m_singerListWithType;

	}
	
	/**
	 * A null or empty mainStr never matches.
	 */
	private boolean checkContain(String mainStr, String subStr)
	{
		// 有效性判断
		if (mainStr != null && mainStr.length() > 0) {
			return mainStr.startsWith(subStr.toUpperCase());
		}
		else
		{
			return false;
		}
	}

	/**
	 * Synchronized on this, like the queries, so no query runs on the connection while the cache
	 * is rebuilt. The result puts singers whose namejp does not start with a Latin letter first,
	 * then those that do, each group sorted.
	 */
	private synchronized void getDataFromDBAndSort() {

		List<SingerInfo> pyList = new ArrayList<SingerInfo>();
		List<SingerInfo> otherList = new ArrayList<SingerInfo>();

		m_singerList.clear();

		String statement = "select * from " + TABLE_SINGER;
		Cursor cursor = m_SQLiteDatabase.rawQuery(statement, new String[0]);
		if (null != cursor) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				SingerInfo info = new SingerInfo();
				info.singerId = cursor.getString(0);
				info.singerName = cursor.getString(1);
				info.singerNameJP = cursor.getString(2);
				info.singerType = cursor.getString(3);

				// 首字母为英文字母的歌手排在其他歌手之后
				char item = (info.singerNameJP != null && info.singerNameJP.length() > 0)
						? info.singerNameJP.charAt(0) : 0;
				// A lowercase letter is shifted by 32 to uppercase. For example, "b…" becomes 'B'
				// and goes to pyList, while "1…" or an empty namejp, read as char 0, goes to
				// otherList.
				if (item >= 'a' && item <= 'z')
					item -= 32;
				if (item >= 'A' && item <= 'Z')
					pyList.add(info);
				else
					otherList.add(info);

				cursor.moveToNext();

			}
			cursor.close();
		}

		// Two non-empty namejp values compare with String.compareTo, which is case-sensitive
		// UTF-16 order. Otherwise Boolean.compare places a null or empty name before a non-empty
		// one, and two empty names are equal.
		Comparator<SingerInfo> comp = new Comparator<SingerInfo>() {
			@Override
			public int compare(SingerInfo object1, SingerInfo object2) {

				if (object1.singerNameJP != null && object1.singerNameJP.length() > 0
						&& object2.singerNameJP != null && object2.singerNameJP.length() > 0)
					return object1.singerNameJP.compareTo(object2.singerNameJP);
				else
					return Boolean.compare(object1.singerNameJP != null && object1.singerNameJP.length() > 0,
							object2.singerNameJP != null && object2.singerNameJP.length() > 0);

			}
		};

		if (pyList.size() > 0)
			Collections.sort(pyList, comp);

		if (otherList.size() > 0)
			Collections.sort(otherList, comp);

		int size = otherList.size();
		for (int index = 0; index < size; index++) {
			m_singerList.add(otherList.get(index));
		}
		size = pyList.size();
		for (int index = 0; index < size; index++) {
			m_singerList.add(pyList.get(index));
		}
		otherList.clear();
		pyList.clear();

		EvLog.w(TAG, "singer count = " + m_singerList.size());
	}

	// 查询
	public Cursor getResultForSearch(CharSequence conStr) {

		if (conStr == null) {
			return null;
		}
		String keyword = conStr.toString().toUpperCase();
		String selection1 = "namejp like ? or name like ?";
		String[] selectionArgs = { keyword + '%', keyword + '%' };

		String statement = "select namejp as _id,name from singer where " + selection1
				+ " group by name";

		Cursor cursor;
		synchronized (this) {
			cursor = m_SQLiteDatabase.rawQuery(statement, selectionArgs);
			EvLog.w(TAG, "/////size=" + cursor.getCount());
		}

		return cursor;
	}
}
