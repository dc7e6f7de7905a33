/*
 * Stores search history as key, value and type rows in the "search" table of search.db, and offers
 * a cursor adapter whose queries match searchKey by prefix. The database handle, context, instance
 * and init flag are static, so every EvSearchManager shares one connection, and closing it through
 * any path closes it for all. Building an instance opens the connection if needed and makes sure
 * the table exists. getInstance rebuilds from the last stored context, so initSearchManager or the
 * constructor must first have received a real context.
 */
package com.cynonex.common.DB;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynonex.EvFramework.util.EvLog;

/**
 * 搜索数据库管理
 */
public class EvSearchManager {

	private static final String TAG = EvSearchManager.class.getSimpleName();

	private static final String SEARCH_DB_NAME = "search.db";
	/**
	 * This handle is shared by all instances and is opened by initialize and released by close,
	 * finiDBManager or finalize.
	 */
	private static SQLiteDatabase m_SQLiteDatabase = null;
	private static Context m_context = null;
	private static EvSearchManager m_Instance = null;
	private static boolean m_inited = false;
	private static final String SEARCH_TABLE_NAME = "search";
	private static final String COL_ID = "_id";
	private static final String COL_SEARCH_KEY = "searchKey";
	private static final String COL_SEARCH_VALUE = "searchValue";
	private static final String COL_TYPE = "type";
	private static final String SEARCH_TYPE_SINGER = "singer";
	private static final String SEARCH_TYPE_INPUT = "input";

	private DBHelper m_Helper = null;
	private EvCursorAdapter m_cursorAdapter = null;
	/**
	 * Inserts leave out _id, so SQLite gives each row a new key, because an integer primary key is
	 * its rowid.
	 */
	private static final String CREATE_SEARCH_TABLE = "create table if not exists "
			+ SEARCH_TABLE_NAME
			+ "("
			+ COL_ID
			+ " integer primary key,"
			+ COL_SEARCH_KEY
			+ " varchar,"
			+ COL_SEARCH_VALUE
			+ " varchar," + COL_TYPE + " varchar)";
	
	private EvCursorAdapter.ICursorAdapterListener m_listener= new EvCursorAdapter.ICursorAdapterListener()
	{
		@Override
		public Cursor onQuery(CharSequence constraint) {
			Cursor resultCursor = null;
			// A null constraint gives a null cursor.
			if (null == constraint) {
			} else {
				String strWhere = COL_SEARCH_KEY + " like ?";

				// Grouping by searchValue collapses duplicates, for example rows ("zh","Zhou") and
				// ("zho","Zhou") both match "zh%" but come back as one row.
				String strSql = "select * from " + SEARCH_TABLE_NAME + " where " + strWhere + " group by "
						+ COL_SEARCH_VALUE;

				// A "%" is added to the constraint, so a typed "zh" matches every key that starts
				// with "zh".
				resultCursor = m_SQLiteDatabase.rawQuery(strSql,
						new String[] { constraint.toString() + "%" });
			}
			return resultCursor;
		}
		
	};

	public EvSearchManager(Context context) {
		m_context = context;
		initialize();
		// The adapter starts with no cursor, and its rows come from m_listener's onQuery.
		m_cursorAdapter = new EvCursorAdapter(m_context, null, 2
				,m_listener);  //搜索库的结果显示

	}

	/**
	 * <DB管理功能初始化>
	 * @param context
	 */
	public static void initSearchManager(Context context) {
		if (context != null) {
			// The flag is cleared so the new instance's initialize reuses an already open shared
			// connection instead of closing it.
			m_inited = false;
			m_Instance = new EvSearchManager(context);
		}
	}
	
	/**
	 * 
	 * <释放资源>
	 * @param
	 * @return void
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
	 * <获取实例>
	 * 
	 * @param
	 * @return EvSearchManager
	 */
	public static EvSearchManager getInstance() {
		if (m_Instance == null) {
			EvLog.v("SingerManager has not been inited!!!,to reinit");
			m_Instance = new EvSearchManager(m_context);
		}
		return m_Instance;
	}

	/**
	 * 
	 * <数据库初始化>
	 * @param
	 * @return boolean 成功或失败
	 */
	private boolean initialize() {
		boolean result = false;
		// On a fresh instance m_Helper is null, so each instance builds its own helper.
		if (m_Helper == null || m_inited == true) {
			m_Helper = new DBHelper(m_context, SEARCH_DB_NAME, null, 1);
		}

		if (m_inited == true && m_SQLiteDatabase != null) {
			close();
		}
		if (m_SQLiteDatabase == null) {
			m_SQLiteDatabase = m_Helper.getReadableDatabase();
			m_SQLiteDatabase.setLockingEnabled(false);
		}
		if (m_Helper != null && m_SQLiteDatabase != null) {
			result = true;
			EvLog.v("SingerManager init ok!");
			// The table is created only "if not exists", so repeated initialisation keeps earlier
			// search rows.
			createTables();
			m_inited = true;
		} else {
			EvLog.w("SingerManager init fail");
		}
		return result;
	}

	/**
	 * 
	 * <创建存储数据表>
	 * @param
	 * @return void
	 */
	private void createTables() {
		m_SQLiteDatabase.execSQL(CREATE_SEARCH_TABLE);
	}

	private boolean isInited() {
		return m_inited;
	}

	@Override
	protected void finalize() throws Throwable {
		// When a collected instance finds no registered instance, it closes the shared connection
		// and clears the flag.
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
		EvLog.w("finalize:SearchManager close sqlite!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	}

	/**
	 * 
	 * <关闭数据库>
	 * @param
	 * @return void
	 */
	public void close() {
		// This closes the static connection for every instance, but only this instance's helper.
		EvLog.w("SearchManager close sqlite!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		if (m_SQLiteDatabase != null) {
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
	 * 
	 * <插入数据记录>
	 * @param key
	 * @param singerName
	 * @param type
	 * @return void
	 */
	private void insert(String key, String singerName, String type) {

		// Values are bound to "?" placeholders rather than joined into the SQL text, so quotes in
		// a key or name cannot change the statement.
		m_SQLiteDatabase.execSQL("insert into " + SEARCH_TABLE_NAME
				+ "(searchKey,searchValue,type) values(?,?,?)",
				new Object[] { key, singerName, type });
	}
	
	private void insert(String key, String singerName) {
		// Records added this way are always typed "input".
		insert(key,singerName,SEARCH_TYPE_INPUT);
	}

	/**
	 * 
	 * <添加检索记录>
	 * @param key
	 * @param singerName
	 * @return void
	 */
	public void addMatchRecord(String key, String singerName) {
		// Null or empty keys or names are skipped without error, while repeated pairs are stored
		// as new rows and are only merged at query time.
		if (key != null && key.length() != 0 && singerName != null
				&& singerName.length() != 0) {
			insert(key,singerName);
		}
	}

	/**
	 * 
	 * <获取Adapter对象>
	 * @param
	 * @return EvCursorAdapter
	 */
	public EvCursorAdapter getCursorAdapter() {
		return m_cursorAdapter;
	}
}
