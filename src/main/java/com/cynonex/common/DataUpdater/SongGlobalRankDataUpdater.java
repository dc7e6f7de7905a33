/*
 * Fetches one page of a song's ranking through DataProxy with a D520 request and turns the reply
 * rows into SongGlobalRankData. doUpdateData serves a cached result when there is one. On a miss
 * it sends a request and stores the task and its listener at the same index of two parallel lists.
 * The listener takes its own reply, removes both entries and publishes, and onPublishUpdateResult
 * then adds the result to the cache. The cancel methods remove the same paired entries and
 * unregister the listener, so a late reply is not handled.
 */
package com.cynonex.common.DataUpdater;

import com.cynonex.EvFramework.util.EvDataUpdater;
import com.cynonex.EvFramework.util.EvDataUpdaterSync;
import com.cynonex.common.Interfaces.IDataListener;
import com.cynonex.common.data.DataProxy;
import com.cynonex.common.data.RequestParam;
import com.cynonex.common.net.ResultPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SongGlobalRankDataUpdater extends EvDataUpdaterSync {
	
	// ========== 外部接口类
	public static class SongGlobalRankDataUpdateParam extends EvDataUpdater.UpdateParam {
		public String songId = null;	// 歌曲Id
		
		/**
		 * A page size for callers to use; nothing in this class reads it.
		 */
		public static final int SUGGESTED_NUM_PER_PACKAGE = 15;
		
		public SongGlobalRankDataUpdateParam(Object _owner) {
			super(_owner);
		}
		
		/**
		 * Equal only when the base class agrees and both songIds are non-null and identical, so a
		 * param with a null songId equals nothing, not even itself. indexOf in the cancel and
		 * reply paths depends on this.
		 */
		public boolean equals(Object job) {
			boolean bRet = false;
			if (super.equals(job)) {
				if (job instanceof SongGlobalRankDataUpdateParam) {
					SongGlobalRankDataUpdateParam param = (SongGlobalRankDataUpdateParam)job;
					if (songId != null && param.songId != null) {
						if (songId.compareTo(param.songId) == 0) {
							bRet = true;
						}
					}
				}
			}
			return bRet;
		}
	}
	
	/**
	 * One reply row; rank is derived from the row's position, not read from the reply.
	 */
	public static class SongGlobalRankData {
		public String recordFileId = null;	// 录音文件Id
		public String recordName = null;	// 歌曲名称
		public float  score = 0;			// 评分
		public String userId = null;		// 用户id
		public String userAvatarUrl = null;	// 用户头像url
		public String userName = null;		// 用户昵称
		public String note = null;			// 内容备注
		public int    rank = 0;				// 排名		
	}
	
	public static class SongGlobalRankDataUpdateResult extends EvDataUpdater.UpdateResult {
		public final List<SongGlobalRankData> data = new ArrayList<SongGlobalRankData>();
	}
	// ==========
	
	private static SongGlobalRankDataUpdater _instance = null;
	/**
	 * Entry i always belongs to listener i in _listenerList, so every add and remove below touches
	 * both lists.
	 */
	private List<EvDataUpdater.UpdateParam> _taskList = new ArrayList<EvDataUpdater.UpdateParam>();
	private List<_NetUpdateListener> _listenerList = new ArrayList<_NetUpdateListener>();
	
	
	/**
	 * Creates the single shared updater lazily on the first call.
	 */
	public static SongGlobalRankDataUpdater instance() {
		if (_instance == null) {
			_instance = new SongGlobalRankDataUpdater();
		}
		return _instance;
	}
	
	SongGlobalRankDataUpdater() {
		// Keeps up to 10 results, each valid for 1*60*60*1000 = 3,600,000 ms, which is one hour.
		this.setCachedResultBufSize(10);
		this.setCachedResultInvalidTime(1 * 60 * 60 * 1000L);
	}

	@Override
	protected boolean isUpdateParamValid(UpdateParam param) {
		boolean bRet = false;
		// Rejects whatever the base class rejects, any other param type, and a null songId.
		if (super.isUpdateParamValid(param)) {
			if (param instanceof SongGlobalRankDataUpdateParam) {
				SongGlobalRankDataUpdateParam _param = (SongGlobalRankDataUpdateParam)param;
				if (_param.songId != null) {
					bRet = true;
				}
			}
		}
		return bRet;
	}
	
	@Override
	protected void doUpdateData(UpdateParam param) {
		// A cache hit registers no listener, so a later cancel has nothing to remove.
		SongGlobalRankDataUpdateResult result = (SongGlobalRankDataUpdateResult)getCachedResult(param);
		if (result != null) {
			// 有缓存，立刻返回缓存至Owner. It is handed out without being cached again, so a hit
			// does not extend its hour.
			super.onPublishUpdateResult(param, result, true);
		} else {
			SongGlobalRankDataUpdateParam _param = (SongGlobalRankDataUpdateParam)param;
			
			RequestParam requestParam = new RequestParam();
			
			requestParam.mMsgID = "D520";
			requestParam.mRequestMap.put("songid", _param.songId);
			// The server counts from 1 while the param counts from 0, so updateIndexStart 15 is
			// sent as startpos "16".
			requestParam.mRequestMap.put("startpos", String.valueOf(_param.updateIndexStart + 1));
			// Integer.MAX_VALUE means no limit and is sent as -1; any other value goes as is, so
			// 15 is sent as "15".
			requestParam.mRequestMap.put("requestnum", String.valueOf(_param.updateMaxNum == Integer.MAX_VALUE ? -1 : _param.updateMaxNum));
			requestParam.mRequestMap.put("sorttype", String.valueOf(0));
			
			// The reply carries the task back, so each listener takes only its own reply.
			requestParam.exMsg = _param;
			_NetUpdateListener listener = new _NetUpdateListener(_param);
			
			_taskList.add(_param);
			_listenerList.add(listener);
			
			// The listener is registered before the request goes out, so it is already in place
			// when the reply arrives.
			DataProxy.getInstance().addDataEventListener(listener);
			DataProxy.getInstance().requestData(requestParam);
		}
	}
	
	@Override
	protected void doCancelUpdateData(UpdateParam param) {
		// indexOf uses the param's equals, so an equal param cancels the first matching task, and
		// an unknown param does nothing.
		int index = _taskList.indexOf(param);
		if (index >= 0) {			
			DataProxy.getInstance().removeDataEventListener(_listenerList.get(index));
			_taskList.remove(index);
			_listenerList.remove(index);
		}
	}
	
	@Override
	protected void doCancelUpdateData(Object owner) {
		if (owner != null) {
			for (int i = 0; i < _taskList.size(); ++i) {
				if (_taskList.get(i).owner == owner) {
					DataProxy.getInstance().removeDataEventListener(_listenerList.get(i));
					_taskList.remove(i);
					_listenerList.remove(i);
					// Removal shifts later entries down by one, so the index steps back to check
					// the entry that is now at i.
					--i;
				}
			}
		}
	}
	
	@Override
	protected void doCancelAllUpdate() {
		for (int i = 0; i < _taskList.size(); ++i) {		
			DataProxy.getInstance().removeDataEventListener(_listenerList.get(i));
		}
		_taskList.clear();
		_listenerList.clear();
	}

	@Override
	protected void onPublishUpdateResult(UpdateParam param, UpdateResult result, boolean bSuccess) {
		super.onPublishUpdateResult(param, result, bSuccess);
		
		// Every result published from a reply is cached; a result served from the cache does not
		// pass here.
		addCachedResult(param, result);
	}
	
	private class _NetUpdateListener implements IDataListener {
		public UpdateParam ownerParam = null;
		
		public _NetUpdateListener(UpdateParam _ownerParam) {
			ownerParam = _ownerParam;
		}

		@Override
		public void onDataEvent(int errorCode, ResultPacket result) {			
			// Every registered listener gets every DataProxy event, so only the D520 reply to this
			// task's own request is handled here.
			if (result.mMsgID.equals("D520") && result.mExObject == ownerParam) {
				// A missing index means the task was cancelled in the meantime, and the reply is
				// dropped.
				int index = _taskList.indexOf(ownerParam);
				if (index >= 0) {
					SongGlobalRankDataUpdateResult updateResult = null;
					// A nonzero errorCode leaves the result null, and it is published as a
					// failure.
					boolean bSuccess = (errorCode == 0);
					if (bSuccess) {						
						ArrayList<Map<String, String>> itemList = result.mXmlInfo.getRecordList();
						
						updateResult = new SongGlobalRankDataUpdateResult();
						// Integer.valueOf throws NumberFormatException if the attribute is absent
						// or not a number.
						updateResult.resultTotalNum = Integer.valueOf(result.mXmlInfo.getRecordsAttribute("totalnum"));
						updateResult.resultIndexStart = ownerParam.updateIndexStart;
						updateResult.resultNum = Integer.valueOf(result.mXmlInfo.getRecordsAttribute("returnnum"));
						
						for (int i = 0; i < itemList.size(); ++i) {
							Map<String, String> map = itemList.get(i);
							
							SongGlobalRankData data = new SongGlobalRankData();
							updateResult.data.add(data);
							
							data.recordFileId = map.get("soundrecordidlst");
							data.recordName = map.get("recordname");
							// Float.parseFloat throws if recordscore is missing or not a number.
							data.score = Float.parseFloat(map.get("recordscore"));
							data.userId = map.get("customerid");
							data.userAvatarUrl = map.get("customerphoto");
							data.userName = map.get("nickname");
							data.note = map.get("location");
							// With resultIndexStart 15, the first row (i = 0) gets rank 16.
							data.rank = updateResult.resultIndexStart + i + 1;
						}
					}
					
					// The task is unregistered before publishing, so this listener hears no
					// further events and a cancel made during publishing finds nothing.
					DataProxy.getInstance().removeDataEventListener(_listenerList.get(index));
					_taskList.remove(index);
					_listenerList.remove(index);
					
					publishUpdateResult(ownerParam, updateResult, bSuccess);
				}
			}
		}
	}
}
