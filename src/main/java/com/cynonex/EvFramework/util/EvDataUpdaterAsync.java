/*
 * Runs queued update requests one at a time on a background AsyncTask loop, calling the subclass's
 * doUpdateData on the worker thread. Results the subclass publishes go through publishProgress, so
 * the listener is called on the UI thread. updateData only enqueues, and nothing runs until
 * startUpdater has started the loop. The cancel methods only remove requests still waiting in the
 * queue.
 */
package com.cynonex.EvFramework.util;

import android.os.AsyncTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class EvDataUpdaterAsync extends EvDataUpdater {
	private BlockingQueue<UpdateParam> _updateTaskList = new LinkedBlockingQueue<EvDataUpdater.UpdateParam>();
    private _AsyncUpdateTask _asyncUpdateTask = null;

    
    private class _AsyncUpdateTask extends AsyncTask<Object, Object, Object>
    {
		@Override
		protected Object doInBackground(Object... params) 
		{
			while(!isCancelled())
			{
				// 从任务队列中获取任务
				UpdateParam param = null;
				try {
					// The one-second timeout lets the loop notice cancellation even when the queue
					// is empty. An interrupt from cancel(true) is swallowed, and the loop
					// condition then rechecks isCancelled.
					param = _updateTaskList.poll(1000, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
				}
				
				// 执行任务
				if(param != null && !isCancelled())
				{
					// A request taken just as the task is cancelled is dropped, not put back in
					// the queue.
					doUpdateData(param);
				}
			}
			
			return null;
		}
		
		/**
		 * Exposes AsyncTask's protected publishProgress, so results produced on the worker thread
		 * reach onProgressUpdate on the UI thread.
		 */
		public void publishUpdateResult(UpdateParam param, UpdateResult result, boolean bSuccess)
		{
			// 执行数据更新的后续处理
			publishProgress(param, result, bSuccess);
		}
		
		@Override
		protected void onProgressUpdate(Object... values) 
		{
			super.onProgressUpdate(values);
			
			// Results that arrive after cancellation are discarded, and so are any that lack
			// exactly three values or a param.
			if(!isCancelled() && values != null && values.length == 3 && values[0] != null)
			{
				// 完成数据更新
				onPublishUpdateResult((UpdateParam)values[0], (UpdateResult)values[1], (Boolean)values[2]);
			}
		}
    }
	
    
	@Override
	public void startUpdater() 
	{
		// Stopping first keeps only a single loop running. A fresh task is needed because an
		// AsyncTask instance can be executed only once.
		stopUpdater();
		
		_asyncUpdateTask = new _AsyncUpdateTask();
		_asyncUpdateTask.execute();
	}

	
	@Override
	public void stopUpdater() 
	{
		if(_asyncUpdateTask != null)
		{
			// The field is not cleared, so later results still go to this task, whose
			// onProgressUpdate drops them. Queued requests stay in the queue for the next start.
			_asyncUpdateTask.cancel(true);
		}
	}
	
	
	/**
	 * Any equal pending request is removed before offering, so the new one moves to the tail of
	 * the queue instead of running twice.
	 */
	@Override
	public final void updateData(UpdateParam updateParam) 
	{
		// 参数有效性判断
		if(!isUpdateParamValid(updateParam))
		{
			EvLog.assertMsg(getClass().getSimpleName(), "wrong param: " + updateParam);
			EvLog.printStackTrace();
			return;
		}
		
		// 取消之前的相同数据更新
		cancelUpdateData(updateParam);
		
		// 将本次请求加入更新队列
		_updateTaskList.offer(updateParam);
	}

	
	@Override
	public final void cancelUpdateData(UpdateParam updateParam) 
	{
		if(updateParam != null)
		{
			for(UpdateParam curItem : _updateTaskList)
			{
				if(curItem.equals(updateParam))
				{
					_updateTaskList.remove(curItem);
					break;
				}
			}
		}
	}
	
	
	@Override
	public final void cancelUpdateData(Object owner) 
	{
		// Owners are matched by reference and every match is removed. LinkedBlockingQueue
		// iterators tolerate removal during iteration. A request the worker has already taken is
		// not affected.
		for(UpdateParam curItem : _updateTaskList)
		{
			if(curItem.owner == owner)
			{
				_updateTaskList.remove(curItem);
			}
		}
	}
	
	
	@Override
	public final void cancelAllUpdate() 
	{
		_updateTaskList.clear();
	}

	
	@Override
	protected final void publishUpdateResult(UpdateParam updateParam,
			UpdateResult updateResult, boolean bSuccess) 
	{
		if(_asyncUpdateTask != null)
		{
			_asyncUpdateTask.publishUpdateResult(updateParam, updateResult, bSuccess);
		}
	}
	
	
	protected abstract void doUpdateData(UpdateParam updateParam);
}
