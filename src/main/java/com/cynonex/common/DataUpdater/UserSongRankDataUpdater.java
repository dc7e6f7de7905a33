/*
 * Fetches one page of a user's per-song rankings through DataProxy with a D534 request and turns
 * the rows into UserSongRankData. A cached result is returned first when there is one. On a miss
 * the task and its listener join two parallel lists at one index, and the listener is registered
 * before the request goes out. The matching reply removes that pair and publishes, and
 * onPublishUpdateResult caches the result. Cancelling removes the pair and unregisters the
 * listener.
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

public class UserSongRankDataUpdater extends EvDataUpdaterSync {
	
	// ========== 外部接口类
	public static class UserSongRankDataUpdateParam extends EvDataUpdater.UpdateParam {
		public String userId = null;	// 用户Id
		
		public static final int SUGGESTED_NUM_PER_PACKAGE = 15;
		
		public UserSongRankDataUpdateParam(Object _owner) {
			super(_owner);
		}
		
		/**
		 * Equal only when the base class agrees and both userIds are non-null and the same, so a
		 * null userId makes the param unequal to everything. indexOf in the cancel and reply paths
		 * relies on this.
		 */
		public boolean equals(Object job) {
			boolean bRet = false;
			if (super.equals(job)) {
				if (job instanceof UserSongRankDataUpdateParam) {
					UserSongRankDataUpdateParam param = (UserSongRankDataUpdateParam)job;
					if (userId != null && param.userId != null) {
						if (userId.compareTo(param.userId) == 0) {
							bRet = true;
						}
					}
				}
			}
			return bRet;
		}
	}
	
	/**
	 * One reply row; rank is taken from the reply's rank field, not from the row's position.
	 */
	public static class UserSongRankData {
		public String songId = null;	// 歌曲Id
		public String songName = null;	// 歌曲名称
		public String singerName = null;// 歌手名称
		public float  score = 0;		// 评分
		public int    rank = 0;			// 排名
	}
	
	public static class UserSongRankDataUpdateResult extends EvDataUpdater.UpdateResult {
		public final List<UserSongRankData> data = new ArrayList<UserSongRankData>();
	}
	// ==========
	
	private static UserSongRankDataUpdater _instance = null;
	/**
	 * Paired with _listenerList by index; both lists always change together.
	 */
	private List<EvDataUpdater.UpdateParam> _taskList = new ArrayList<EvDataUpdater.UpdateParam>();
	private List<_NetUpdateListener> _listenerList = new ArrayList<_NetUpdateListener>();
	
	
	public static UserSongRankDataUpdater instance() {
		if (_instance == null) {
			_instance = new UserSongRankDataUpdater();
		}
		return _instance;
	}
	
	UserSongRankDataUpdater() {
		this.setCachedResultBufSize(10);
		// Holds 10 entries, each expiring after 3,600,000 ms (one hour).
		this.setCachedResultInvalidTime(1 * 60 * 60 * 1000L);
	}

	@Override
	protected boolean isUpdateParamValid(UpdateParam param) {
		boolean bRet = false;
		// Rejects whatever the base class rejects, other param types, and a null userId.
		if (super.isUpdateParamValid(param)) {
			if (param instanceof UserSongRankDataUpdateParam) {
				UserSongRankDataUpdateParam _param = (UserSongRankDataUpdateParam)param;
				if (_param.userId != null) {
					bRet = true;
				}
			}
		}
		return bRet;
	}
	
	@Override
	protected void doUpdateData(UpdateParam param) {
		// A hit is published at once with no listener, so a later cancel has nothing to remove.
		UserSongRankDataUpdateResult result = (UserSongRankDataUpdateResult)getCachedResult(param);
		if (result != null) {
			// 有缓存，立刻返回缓存至Owner. It is handed out without being cached again, so a hit
			// does not extend its hour.
			super.onPublishUpdateResult(param, result, true);
		} else {
			UserSongRankDataUpdateParam _param = (UserSongRankDataUpdateParam)param;
			
			RequestParam requestParam = new RequestParam();
			
			requestParam.mMsgID = "D534";
			requestParam.mRequestMap.put("customerid", _param.userId);
			// startpos is one-based: updateIndexStart 0 becomes "1", and 30 becomes "31".
			requestParam.mRequestMap.put("startpos", String.valueOf(_param.updateIndexStart + 1));
			// Integer.MAX_VALUE stands for no limit and becomes -1; updateMaxNum 15 is sent as
			// "15".
			requestParam.mRequestMap.put("requestnum", String.valueOf(_param.updateMaxNum == Integer.MAX_VALUE ? -1 : _param.updateMaxNum));
			
			// The reply carries the task back, so each listener takes only its own reply.
			requestParam.exMsg = _param;
			_NetUpdateListener listener = new _NetUpdateListener(_param);
			
			_taskList.add(_param);
			_listenerList.add(listener);
			
			DataProxy.getInstance().addDataEventListener(listener);
			DataProxy.getInstance().requestData(requestParam);
		}
	}
	
	@Override
	protected void doCancelUpdateData(UpdateParam param) {
		// The match uses equals, so an equal param cancels the first matching task, and an unknown
		// param does nothing.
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
					// Step back after a removal, because later entries shift down into slot i.
					--i;
				}
			}
		}
	}
	
	@Override
	protected void doCancelAllUpdate() {
		// Each listener is unregistered first, and then both lists are emptied.
		for (int i = 0; i < _taskList.size(); ++i) {		
			DataProxy.getInstance().removeDataEventListener(_listenerList.get(i));
		}
		_taskList.clear();
		_listenerList.clear();
	}

	@Override
	protected void onPublishUpdateResult(UpdateParam param, UpdateResult result, boolean bSuccess) {
		super.onPublishUpdateResult(param, result, bSuccess);
		
		// Stores the result under its param, where getCachedResult in doUpdateData looks for it.
		addCachedResult(param, result);
	}
	
	private class _NetUpdateListener implements IDataListener {
		public UpdateParam ownerParam = null;
		
		public _NetUpdateListener(UpdateParam _ownerParam) {
			ownerParam = _ownerParam;
		}

		@Override
		public void onDataEvent(int errorCode, ResultPacket result) {			
			// Listeners receive every DataProxy event, so only the D534 reply to this task's own
			// request is handled here.
			if (result.mMsgID.equals("D534") && result.mExObject == ownerParam) {
				// A missing entry means the task was cancelled, and the reply is ignored.
				int index = _taskList.indexOf(ownerParam);
				if (index >= 0) {
					UserSongRankDataUpdateResult updateResult = null;
					// Any nonzero errorCode publishes a failure with a null result.
					boolean bSuccess = (errorCode == 0);
					if (bSuccess) {						
						ArrayList<Map<String, String>> itemList = result.mXmlInfo.getRecordList();
						
						updateResult = new UserSongRankDataUpdateResult();
						// Both counts are parsed from the record attributes; a missing or
						// non-numeric value throws NumberFormatException.
						updateResult.resultTotalNum = Integer.valueOf(result.mXmlInfo.getRecordsAttribute("totalnum"));
						updateResult.resultIndexStart = ownerParam.updateIndexStart;
						updateResult.resultNum = Integer.valueOf(result.mXmlInfo.getRecordsAttribute("returnnum"));
						
						for (int i = 0; i < itemList.size(); ++i) {
							Map<String, String> map = itemList.get(i);
							
							UserSongRankData data = new UserSongRankData();
							updateResult.data.add(data);
							
							data.songId = map.get("songid");
							// Integer.parseInt and Float.parseFloat throw when the rank or
							// recordscore field is missing or not a number.
							data.rank = Integer.parseInt(map.get("rank"));
							data.score = Float.parseFloat(map.get("recordscore"));
							data.songName = map.get("songname");
							data.singerName = map.get("songstername");
						}
					}
					
					// Unregistering before publishing stops further events from reaching this
					// listener and leaves nothing for a cancel made during publishing.
					DataProxy.getInstance().removeDataEventListener(_listenerList.get(index));
					_taskList.remove(index);
					_listenerList.remove(index);
					
					publishUpdateResult(ownerParam, updateResult, bSuccess);
				}
			}
		}
	}
}
