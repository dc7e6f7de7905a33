/*
 * Handles update requests immediately on the calling thread. Starting and stopping do nothing,
 * cancellation is delegated to the subclass's doCancel hooks, and results go straight to the
 * request's listener.
 */
package com.cynonex.EvFramework.util;

public abstract class EvDataUpdaterSync extends EvDataUpdater {
	@Override
	public void startUpdater() 
	{
	}

	
	@Override
	public void stopUpdater() 
	{
	}

	
	@Override
	public void updateData(UpdateParam updateParam) 
	{
		// 参数有效性判断
		if(!isUpdateParamValid(updateParam))
		{
			EvLog.assertMsg(getClass().getSimpleName(), "wrong param: " + updateParam);
			EvLog.printStackTrace();
			return;
		}
		
		// 执行数据更新
		doUpdateData(updateParam);
	}
	
	
	@Override
	public void cancelUpdateData(UpdateParam updateParam) 
	{
		doCancelUpdateData(updateParam);
	}

	
	@Override
	public void cancelUpdateData(Object owner) 
	{
		doCancelUpdateData(owner);
	}

	
	@Override
	public void cancelAllUpdate() 
	{
		doCancelAllUpdate();
	}
	
	
	@Override
	protected final void publishUpdateResult(UpdateParam updateParam, UpdateResult updateResult, boolean bSuccess) 
	{
		// The listener runs on the same thread and finishes before publishUpdateResult returns.
		onPublishUpdateResult(updateParam, updateResult, bSuccess);
	}
	
	
	protected abstract void doUpdateData(UpdateParam updateParam);
	protected abstract void doCancelUpdateData(UpdateParam updateParam); 
	protected abstract void doCancelUpdateData(Object owner);
	protected abstract void doCancelAllUpdate();
}
