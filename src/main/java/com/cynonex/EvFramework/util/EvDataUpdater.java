/*
 * Abstract base for components that accept update requests described by UpdateParam and report
 * each outcome to the request's listener. Subclasses supply start, stop, update and cancel logic,
 * and route publishUpdateResult to onPublishUpdateResult. The base also keeps a shared cache of
 * UpdateResult objects keyed by any object, newest first, limited by entry count and by age.
 * addCachedResult inserts at the front and trims the tail. getCachedResult moves a fresh hit back
 * to the front and drops an expired one.
 */
package com.cynonex.EvFramework.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class EvDataUpdater {
	/**
	 * Durations are in milliseconds for subclasses to use. TIME_ONE_DAY is 24 × 60 × 60 × 1000 =
	 * 86,400,000 and TIME_ONE_WEEK is 604,800,000; both are computed as long once TIME_ONE_MINUTE
	 * is widened.
	 */
	protected static final long TIME_ONE_MINUTE = 60 * 1000;
	protected static final long TIME_ONE_HOUR = 60 * TIME_ONE_MINUTE;
	protected static final long TIME_ONE_DAY = 24 * TIME_ONE_HOUR;
	protected static final long TIME_ONE_WEEK = 7 * TIME_ONE_DAY;
	
	/**
	 * The most recently added or read entry is first, and entries are dropped from the tail when
	 * the list grows past _cachedResultBufSize.
	 */
	private final List<CachedData> _cachedResultList = new ArrayList<CachedData>();
	private int _cachedResultBufSize = 128;
	/**
	 * With Long.MAX_VALUE an entry's age stays below the limit checked in getCachedResult, so
	 * nothing expires by age.
	 */
	private long _cachedResultInvalidTime = Long.MAX_VALUE;
	
	
	protected static class CachedData
	{
		public Object key = null;
		public UpdateResult result = null;
		/**
		 * Stays -1 until addCachedResult stamps it with the insertion time in epoch milliseconds.
		 */
		public long time = -1;
		
		public CachedData(Object key, UpdateResult result)
		{
			this.key = key;
			this.result = result;
		}
	}
	
	public static class UpdateParam
	{
		public static final int UPDATE_MAX_NUM = Integer.MAX_VALUE;
		
		public Object owner = null;
		public int updateIndexStart = 0;
		public int updateMaxNum = UPDATE_MAX_NUM;
		public OnUpdateFinishListener updateFinishListener = null;
		
		public UpdateParam(Object owner)
		{
			this.owner = owner;
		}
		
		@Override
		public boolean equals(Object object) 
		{
			boolean ret = false;
			
			if(object instanceof UpdateParam)
			{
				UpdateParam another = (UpdateParam)object;
				
				// Owner and listener are compared by reference, so two params match only when they
				// share the same owner object, the same listener instance and the same index range
				// values.
				ret = owner == another.owner 
						&& updateIndexStart == another.updateIndexStart 
						&& updateMaxNum == another.updateMaxNum
						&& updateFinishListener == another.updateFinishListener;
			}
			
			return ret;
		}
		
		@Override
		public int hashCode() 
		{
			// Stays consistent with equals because equal params share one owner object. Owner must
			// be non-null here, which is the same condition isUpdateParamValid checks.
			return owner.hashCode();
		}
	}
	
	public static class UpdateResult
	{
		public int resultTotalNum = 0;
		public int resultIndexStart = 0;
		public int resultNum = 0;
	}
	
	
	public static interface OnUpdateFinishListener
	{
		public void onUpdateFinish(EvDataUpdater updater, UpdateParam updateParam, UpdateResult result, boolean bSuccess);
	}
	
	
	/**
	 * 启动更新器
	 */
	public abstract void startUpdater();
	
	
	/**
	 * 停止更新器
	 */
	public abstract void stopUpdater();
	
	
	/**
	 * 更新数据
	 * @param updateParam
	 */
	public abstract void updateData(UpdateParam updateParam);
	
	
	/**
	 * 取消更新
	 * @param updateParam
	 */
	public abstract void cancelUpdateData(UpdateParam updateParam);
	
	
	/**
	 * 取消某一个owner的所有更新
	 * @param owner
	 */
	public abstract void cancelUpdateData(Object owner);
	
	
	/**
	 * 取消所有更新
	 */
	public abstract void cancelAllUpdate();
	
	
	/**
	 * 判断更新参数是否有效
	 * @param updateParam
	 * @return
	 */
	protected boolean isUpdateParamValid(UpdateParam updateParam)
	{
		return updateParam != null && updateParam.owner != null;
	}
	
	
	/**
	 * 发布数据更新完成的通知
	 * @param updateParam
	 * @param updateResult
	 * @param bSuccess
	 */
	protected abstract void publishUpdateResult(UpdateParam updateParam, UpdateResult updateResult, boolean bSuccess);
	
	protected void onPublishUpdateResult(UpdateParam updateParam, UpdateResult updateResult, boolean bSuccess)
	{
		// Without a listener, publishing does nothing. The listener receives this updater, so one
		// listener can serve several updaters.
		if(updateParam.updateFinishListener != null)
		{
			updateParam.updateFinishListener.onUpdateFinish(this, updateParam, updateResult, bSuccess);
		}
	}
	
	
	/**
	 * 设置缓存的更新结果最大数量，默认为128
	 * @param value
	 */
	protected void setCachedResultBufSize(int value)
	{
		// Non-positive sizes are ignored. A smaller size does not shrink the list right away; the
		// next addCachedResult trims it.
		if(value > 0)
		{
			_cachedResultBufSize = value;
		}
	}
	
	
	protected int getCachedResultBufSize()
	{
		return _cachedResultBufSize;
	}
	

	/**
	 * 设置缓存更新结果的有效时长(毫秒)，默认为Long.MAX_VALUE
	 * @param value
	 */
	protected void setCachedResultInvalidTime(long value)
	{
		// Non-positive durations are ignored and leave the previous limit in place.
		if(value > 0)
		{
			_cachedResultInvalidTime = value;
		}
	}
	
	
	protected long getCachedResultInvalidTime()
	{
		return _cachedResultInvalidTime;
	}
	
	
	/**
	 * Removing any old entry first keeps each key in the list at most once, so passing a null
	 * result just deletes that key's entry. Example with a buffer size of 2 and list [B, A]:
	 * adding C gives [C, B, A], and the trim then drops A to leave [C, B].
	 */
	protected void addCachedResult(Object key, UpdateResult result)
	{
		// 移除已存在的key对应的缓存结果
		removeCachedResult(key);
		
		// 增加新的缓存
		if(key != null && result != null)
		{
			CachedData data = new CachedData(key, result);
			data.time = new Date().getTime();
			_cachedResultList.add(0, data);
			
			// 裁剪
			while(_cachedResultList.size() > _cachedResultBufSize)
			{
				_cachedResultList.remove(_cachedResultList.size() - 1);
			}
		}
	}
	
	
	protected UpdateResult removeCachedResult(Object key)
	{
		UpdateResult result = null;
		
		if(key != null)
		{
			for(int i = 0; i < _cachedResultList.size(); i++)
			{
				if(key.equals(_cachedResultList.get(i).key))
				{
					// Only the first matching entry is removed and its result returned. Null means
					// the key had no entry.
					result = _cachedResultList.remove(i).result;
					break;
				}
			}
		}
		
		return result;
	}
	
	
	protected void removeAllCachedResult()
	{
		_cachedResultList.clear();
	}
	
	
	protected UpdateResult getCachedResult(Object key)
	{
		UpdateResult result = null;
		
		if(key != null)
		{
			// 移除对应的缓存
			CachedData data = null;
			for(int i = 0; i < _cachedResultList.size(); i++)
			{
				if(key.equals(_cachedResultList.get(i).key))
				{
					// The entry is taken out so that a valid hit can be put back at the front
					// while an expired one stays removed.
					data = _cachedResultList.remove(i);
				}
			}
			
			// 判断缓存是否仍然有效
			long curTime = new Date().getTime();
			// An entry read at its age limit counts as expired: with a limit of 60000 ms, a read
			// 59999 ms after insertion hits and one at 60000 ms returns null. The time is not
			// refreshed on re-insertion, so age always counts from addCachedResult.
			if(data != null && (curTime - data.time) < _cachedResultInvalidTime)
			{
				// 将本次读取结果重新加入最前
				_cachedResultList.add(0, data);
				result = data.result;
			}
		}
		
		return result;
	}
	
	
	/**
	 * Returns the live list, so changes made through it change the cache directly.
	 */
	protected List<CachedData> getCachedResultList() 
	{
		return _cachedResultList;
	}
}
