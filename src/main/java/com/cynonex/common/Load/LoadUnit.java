/*
 * Holds the state of one downloadable resource: its files, sizes, status, keys and listeners. A
 * LoadEventHandler reads the listener list and key when it dispatches events. Methods named
 * update, save or setUrl also write the change through ResManager or DBManager, keyed by resId or
 * fileid. The plain setters change memory only.
 */
package com.cynonex.common.Load;

import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.common.DB.DBManager;
import com.cynonex.common.DB.ResManager;
import com.cynonex.common.Load.LoadEventHandler.IOnLoadListener;
import com.cynonex.common.Load.LoadEventHandler.LoadParam;

import java.util.ArrayList;
import java.util.List;

public class LoadUnit 
{
	/**
	 * A status code with the key and percent it belongs to.
	 */
	public static class ItemStatus
	{
		public static final int ITEM_STATUS_ERROR 		= -1;
		public static final int ITEM_STATUS_IDLE 		= 0;
		public static final int ITEM_STATUS_LOADING 	= 1;
		public static final int ITEM_STATUS_PAUSE 		= 2;
		public static final int ITEM_STATUS_COMPLETE 	= 3;
		public static final int ITEM_STATUS_WAITING 	= 4;					
		
		
		public String key = null;
		
		public int percent = 0;
		
		public int status = 0;

	}
	
	/**
	 * One file of the resource, tied to a file-info record by fileid; only updateStatus, saveSize
	 * and setUrl write to the database.
	 */
	public static class LoadItem
	{
		public int fileid = 0;
		public String extendId = null;
		public String url = null;
		public String path = null;
		public LoadParam object = null;
		
		public boolean reloadEnable = false;
		//当前状态
		public int status = 0;
		//文件当前size
		public long curSize = 0;
		//文件总大小
		public long	totalSize = 0;
		//文件类型
		public int filetype;
		
		public LoadItem(int fileid,String url,String path,LoadParam object, boolean reload,int file_status,long cur,long total,int type )
		{
			this.fileid = fileid;
			this.url = url;
			this.path = path;
			this.object = object;
			this.reloadEnable = reload;
			status = file_status;
			curSize = cur;
			totalSize = total;
			filetype = type;
		}
		
		public 	LoadItem(int fileid,String url,String path,LoadParam object,boolean reload,int file_status,long cur,long total,String ExtendId,int type )
		{
			this.fileid = fileid;
			this.url = url;
			this.path = path;
			this.object = object;
			this.reloadEnable = reload;
			status = file_status;
			curSize = cur;
			totalSize = total;
			extendId = ExtendId;
			filetype = type;
		}
		
		public void setExtendId(String id)
		{
			extendId = id;
		}
		
		/**
		 * Writes the new url to the database at once.
		 */
		public void setUrl(String url)
		{
			this.url = url;
			saveFileInfoUrl(fileid,url);
		}
		
		public String getExtendId()
		{
			return extendId;
		}
		
		/**
		 * Writes only when the status really changes, and then also stores curSize, so progress
		 * set by updateSize is saved on each status change.
		 */
		public void updateStatus(int status)
		{
			if (this.status != status)
			{
				this.status = status;
				setFileInfoStatus(fileid,status);
				saveSize();
			}
		}
		
		/**
		 * Sets an absolute size in memory only; call saveSize to store it.
		 */
		public void updateSize(int size)
		{
			curSize = size;
		}
		
		public void saveSize()
		{
			saveFileInfoCurSize(fileid,(int)curSize);
		}
	}
	
	/**
	 * Stays -1 until set; it is the key for resource-info writes.
	 */
	private int resId = -1;
	//资源总大小
	private long totalSize = 0;
	//新增的总size当前
	private long curSize = 0;
	//当前资源loading状态
	private int status = 0;
	//资源类型，含义同下面filetype
	private int restype = 0;
	
	private LoadParam object = null;
	
	private List<LoadItem> items = new ArrayList<LoadItem>();
	private List<IOnLoadListener> onLoadListeners = new ArrayList<IOnLoadListener>();
	
	/**
	 * Only stored here; callers set and clear it.
	 */
	private boolean needToGetItem = false;
	private String songId = null;
	private String recordId = null;
	/**
	 * Copied into the shared LoadParam before each listener call.
	 */
	private String mkey = null;
	public	Object	extObj 						= null;
	/*
	resid: 对应ResourceInfo表的ResourceInfo.resid
	*/
	public LoadUnit(int resid)
	{
		resId = resid;
	}
	
	public LoadUnit(int resid,LoadParam loadparam)
	{
		resId = resid;
		object = loadparam;
	}
	
	public LoadUnit(LoadParam loadparam)
	{
		object = loadparam;
	}
	
	public LoadUnit(LoadParam loadparam,String songID)
	{
		object = loadparam;
		songId = songID;
	}
	
	public void setKey(String key)
	{
		mkey = key;
	}
	
	public String getKey()
	{
		return mkey;
	}
	
	public void setSongID(String id)
	{
		songId = id;
	}
	
	public String getSongID()
	{
		return songId;
	}
	
	public void setRecordID(String id)
	{
		recordId = id;
	}
	
	public String getRecordID()
	{
		return recordId;
	}
	
	public void setNeedToGetItem()
	{
		needToGetItem = true;
	}
	
	public void setGetItemFinish()
	{
		needToGetItem = false;
	}
	
	public boolean isNeedToGetItem()
	{
		return needToGetItem;
	}
	
	public void setLoadParamObj(LoadParam obj)
	{
		object = obj ;
	}
	
	public void setObject(Object obj)
	{
		// Needs a LoadParam from a constructor or setLoadParamObj first, else a
		// NullPointerException is thrown.
		object.m_object = obj ;
	}
	
	public void setResID(int id)
	{
		resId = id ;
	}
	
	public int getResID()
	{
		return resId ;
	}

	public void setStatus(int status) 
	{
		this.status = status;
	}
	
	
	public int getStatus() 
	{
		return status;
	}
	
	/**
	 * Writes to ResManager only on a change; setStatus just changes memory.
	 */
	public void updateStatus(int status)
	{
		if (this.status != status)
		{
			this.status = status;
			setResUnitStatus(resId,status);
		}
	}
	
	/*
	fileid: 对应Fileinfo表的Fileinfo.fileid
	url: 下载地址
	path: 文件保存路径
	reload: true or false
	file_status: 文件下载的状态
	cur: 当前已下载的量
	total: 文件的总大小
	type: 文件类别
	 */
	public void 	addItem(int fileid,String url,String path,boolean reload,int file_status,long cur,long total,int type)
	{
		// Each item keeps the LoadParam held at the time of adding; a later setLoadParamObj does
		// not change it.
		items.add(new LoadItem(fileid,url,path,object,reload,file_status,cur,total,type));
	}
	
	/*
	fileid: 对应Fileinfo表的Fileinfo.fileid
	url: 下载地址
	path: 文件保存路径
	reload: true or false
	file_status: 文件下载的状态
	cur: 当前已下载的量
	total: 文件的总大小
	ExtendId: 扩展Id
	type: 文件类别
	 */
	public void		addItem(int fileid,String url,String path,boolean reload,int file_status,long cur,long total,String ExtendId,int type )
	{
		items.add(new LoadItem(fileid,url,path,object,reload,file_status,cur,total,ExtendId,type));
	}
	
	public LoadItem	getItem(int i)
	{
		// Returns null on an empty list; on a non-empty list an index out of range throws.
		return items.size() > 0 ? items.get(i) : null ;
	}
	
	public int	getFileCount()
	{
		return items.size();
	}
	
	//更新当前进度
	public void		updateSize(long size)
	{
		curSize += size;
	}
	
	public void		setCurSize(long size)
	{
		curSize = size;
	}
	
	/**
	 * Stores the type through ResManager; setType does not.
	 */
	public void 	updateType(int type)
	{
		restype = type;
		setResUnitType(resId,restype);
	}
	
	public void 	setType(int type)
	{
		restype = type;
	}
	
	public int		getType()
	{
		return restype;
	}
	
	public long 	getCurSize()
	{
		return curSize;
	}
	
	public void		setTotalSize(long size)
	{
		totalSize = size;
	}

	public long 	getTotalSize()
	{
		return totalSize;
	}
	
	public int		getPercent()
	{
		// With total 200 and cur 50 this gives 25; cur 250 gives 100; total 0 gives 0.
		if (totalSize <= 0)
			return 0;
		if( totalSize < curSize )
			return 100;
		return (int)(curSize*100/totalSize);
	}
	
	public LoadParam		getObject()
	{
		return object;
	}
	
	public boolean		isCompleted()
	{
		// True when both sizes are 0, so a unit with no total set counts as complete.
		return curSize >= totalSize;
	}
	
	/**
	 * Uses equals, so a listener that overrides equals can match another instance.
	 */
	private boolean checkExist(IOnLoadListener l)
	{
		boolean b = false;
		int i;
		
		for( i = 0; i < onLoadListeners.size(); i++ )
		{
			IOnLoadListener loadListener = onLoadListeners.get(i);
			if( loadListener.equals( l ) )
			{
				b = true;
				break;
			}
		}
		
		return b;
	}
	
	public void	addOnLoadListener(IOnLoadListener l)
	{
		// A duplicate is ignored, so each listener is called once per event.
		if( !checkExist(l) )
		{
			onLoadListeners.add( l );
		}
	}
	
	public void	removeOnLoadListener(IOnLoadListener l)
	{
		if( checkExist(l) )
		{
			// Removes the first entry that is equal to l.
			onLoadListeners.remove( l );
		}
	}
	
	public void removeAllListener()
	{
		onLoadListeners.clear();
	}
	
	/**
	 * Returns the live list that the handler walks by index, not a copy.
	 */
	public List<IOnLoadListener> getOnLoadListeners ()
	{
		return onLoadListeners;
	}
	
	private static void setResUnitType(int resId,int type)
	{
		ResManager.getInstance().UpdateResInfoType(resId, type);
	}
	
	private static void setResUnitStatus(int resId,int status)
	{
		ResManager.getInstance().UpdateResInfoStatus(resId, status);
	}
	
	private static void setFileInfoStatus(int fileid,int status)
	{
		// forcmp carries only the file id and dbitem only the new value; both go to
		// UpdateFileInfo.
		DataItem forcmp = new DataItem();;
		DataItem dbitem = new DataItem();;
		
		forcmp.setFileID(fileid);
		dbitem.setFileStatus(status);
		
		DBManager.getInstance().UpdateFileInfo(forcmp, dbitem);
	}
	
	private static void saveFileInfoCurSize(int fileid,int cursize)
	{
		DataItem forcmp = new DataItem();;
		DataItem dbitem = new DataItem();;
		
		forcmp.setFileID(fileid);
		dbitem.setFileCurSize(cursize);
		
		DBManager.getInstance().UpdateFileInfo(forcmp, dbitem);
		EvLog.v("fileid:"+fileid+",save size:"+cursize);
	}
	
	private static void saveFileInfoUrl(int fileid,String url)
	{
		DataItem forcmp = new DataItem();;
		DataItem dbitem = new DataItem();;
		
		forcmp.setFileID(fileid);
		dbitem.setFileUrl(url);
		
		DBManager.getInstance().UpdateFileInfo(forcmp, dbitem);
	}
}
