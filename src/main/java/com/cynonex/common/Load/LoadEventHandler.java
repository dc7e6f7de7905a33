/*
 * Delivers load progress events to listeners on the handler's thread. Each message's what selects
 * the event, and its obj carries a LoadUnit, or a LoadParam for an error raised before loading.
 * The handler reads that unit's listener list and calls each listener in order, passing the owning
 * manager and the one static LoadParam with its key set to the unit's key. After a completion
 * message, the unit's listeners are cleared.
 */
package com.cynonex.common.Load;

import android.os.Handler;
import android.os.Message;

import com.cynonex.EvFramework.util.EvLog;

import java.util.List;

public class LoadEventHandler extends Handler
{
	/**
	 * Codes placed in msg.what; for UPDATE arg1 is the percent, for PAUSE arg1 is the pause code,
	 * for ERROR arg1 is one of the error stages below.
	 */
	public static final int MSG_LOAD_UPDATE 		= 1;
	public static final int MSG_LOAD_PAUSE 			= 2;
	public static final int MSG_LOAD_CONNECT 		= 0;
	public static final int MSG_LOAD_COMPLETE 		= 3;
	public static final int MSG_LOAD_ERROR 			= -1;

	/**
	 * Error stages read from arg1 of an error message; they decide whether the single handler
	 * listener or the unit's listeners are told.
	 */
	public static final int ERROR_BEFORE_LOAD 		= -3;
	public static final int ERROR_WHEN_LOAD 		= -2;	
	
	/**
	 * Reason codes; the handler forwards an error message's arg2 unchanged as the errCode given to
	 * onError.
	 */
	public static final int ERROR_REASON_RESOURCE_NOT_EXIST 	= -10;
	public static final int ERROR_REASON_NETWORK_FAIL 		= -11;
	public static final int ERROR_REASON_SERVER_FAIL 	= -11;
	public static final int ERROR_REASON_RESOURCE_EXCEPTION 	= -12;
	//存储空间不足错误
	public static final int ERROR_REASON_STORAGE_SPACE_LIMIT 	= -13;
	//参数错误
	public static final int ERROR_REASON_PARAM_INVALID 		= -14;
	//数据库操作错误
	public static final int ERROR_REASON_DB_OPT_FAIL 		= -15;
	//资源下载失败
	public static final int ERROR_REASON_LOAD_FAIL 		= -16;
	
	
	public static final int LOAD_PRIO_LEVEL_HIGH 	= 0;
	public static final int LOAD_PRIO_LEVEL_NORMAL 	= 1;
	
	public interface IInterruptedListener
	{
		public boolean 	isInterrupted( Object loadmanager,String key,int flag );
		public boolean 	isCanceled( Object loadmanager,String key,int flag );

	}
	
	/**
	 * Per-request data handed to listeners; the canceled flag can only be changed through
	 * setCancel and resetCancel.
	 */
	public static class LoadParam
	{
		public 	Object m_object 					= null;

		public 	String 	key 						= null; 
		public 	IInterruptedListener m_iListener 	= null;
		
		public 	String	m_errorMsg 					= null;
		
		public 	Object	extObj 						= null;
		private boolean 	canceled 				= false;
		
		public LoadParam()
		{
			
		}
		
		public LoadParam(Object m_object)
		{
			this.m_object = m_object;
		}
		
		public void setInterruptListener(IInterruptedListener s)
		{
			m_iListener = s;
		}
		
		public boolean isCanceled()
		{
			return canceled;
		}
		
		public void setCancel()
		{
			canceled = true;;
		}	
		
		public void resetCancel()
		{
			canceled = false;
		}
	}
	
	
	public interface IOnLoadListener
	{
		/**
		 * One instance shared by every dispatch: its key is overwritten before each callback, so a
		 * listener must read key during the callback and not keep the reference.
		 */
		static final LoadParam object = new LoadParam();
		
		/**
		 *连接服务端通知
		 **/
		void onConnect(Object loadManager,LoadParam loadparam,int fileSize);
		/**
		 *更新下载进度通知
		 **/
		void onUpdate(Object loadManager,LoadParam loadparam,int percent,int speed);
		
		/**
		*暂停事件通知
		**/
		void onPause(Object loadManager,LoadParam loadparam,int errCode,int speed);	
		
		/**
		 *错误通知消息
		 **/
		void onError(Object loadManager,LoadParam loadparam,int errCode);
		/**
		 *完成通知消息
		 **/
		void onComplete(Object loadManager,LoadParam loadparam,int errCode);
	}
	
	
	
	
	
	
	
	
	
	/**
	 * Passed back as the first argument of every callback.
	 */
	private Object m_Manager = null;
	
	/**
	 * Told only about ERROR_BEFORE_LOAD errors; unit listeners are not told about those.
	 */
	private IOnLoadListener m_loadListener = null;
	
	public LoadEventHandler(Object loadmanager)
	{
		// The no-argument Handler constructor binds to the current thread's Looper, so build this
		// on the thread where callbacks should run.
		super();
		m_Manager = loadmanager;
		if( m_Manager == null )
		{
			EvLog.v("manager null");
		}
	}
	
	@Override
	public void handleMessage(Message msg) 
    {
		// Both stay null in branches that never set them, which skips the error loop and the
		// completion cleanup below.
		LoadUnit unit = null;
		List<IOnLoadListener> l_listener = null;
		
        switch( msg.what )
        {
        case MSG_LOAD_CONNECT:
        	EvLog.v("CONNECT msg");
        	if( msg.obj == null )
        	{
        		EvLog.v("obj null");
        		break;
        	}
        	unit = (LoadUnit)msg.obj;
        	l_listener = unit.getOnLoadListeners();
        	if( l_listener != null && l_listener.size() > 0 )
			{
				for( int i = 0; i < l_listener.size(); i++ )
				{
					IOnLoadListener l_l = l_listener.get(i);
					IOnLoadListener.object.key = unit.getKey();
					// fileSize is always passed as 0 here.
					l_l.onConnect(m_Manager,IOnLoadListener.object,0);
				}
			}
        	break;
        case MSG_LOAD_COMPLETE:
        	EvLog.v("complete msg");
        	if( msg.obj == null )
        	{
        		EvLog.v("obj null");
        		break;
        	}
        	unit = (LoadUnit)msg.obj;

        	EvLog.v("RecordListPage", "complete msg key="
					+ unit.getResID() + "(" + unit.getKey() + ")");
        	l_listener = unit.getOnLoadListeners();
        	if( l_listener != null && l_listener.size() > 0 )
			{
				for( int i = 0; i < l_listener.size(); i++ )
				{
					IOnLoadListener l_l = l_listener.get(i);
					IOnLoadListener.object.key = unit.getKey();
					EvLog.v("RecordListPage", "complete listener key="
							+ IOnLoadListener.object.key);
					l_l.onComplete(m_Manager,IOnLoadListener.object,0);
				}
			}
        	break;
        case MSG_LOAD_ERROR:
        	int errCode = msg.arg1;
        	// Here obj is a LoadParam, not a LoadUnit, and l_listener stays null, so the shared
        	// loop below does nothing.
        	if( ERROR_BEFORE_LOAD == errCode )
        	{
        		//before load
        		if( m_loadListener != null )
        		{
        			m_loadListener.onError(m_Manager,(LoadParam)msg.obj,msg.arg2);
        		}
        	}
        	else if( ERROR_WHEN_LOAD == errCode )
        	{
        		//load exception
        		unit = (LoadUnit)msg.obj;
        		l_listener = unit.getOnLoadListeners();
        	}
        	else
        	{
        		// Any other stage is only logged and no listener is called.
        		EvLog.w("error msg arg1:"+msg.arg1);
        		break;
        	}
        	if( l_listener != null && l_listener.size() > 0 )
			{
				for( int i = 0; i < l_listener.size(); i++ )
				{
					IOnLoadListener l_l = l_listener.get(i);
					IOnLoadListener.object.key = unit.getKey();
					l_l.onError(m_Manager,IOnLoadListener.object,msg.arg2);
				}
			}
        	
        	break;
        case MSG_LOAD_PAUSE:
        	EvLog.v("pause msg");
        	if( msg.obj == null )
        	{
        		EvLog.v("obj null");
        		break;
        	}
        	unit = (LoadUnit)msg.obj;
        	l_listener = unit.getOnLoadListeners();
        	if( l_listener != null && l_listener.size() > 0 )
			{
				for( int i = 0; i < l_listener.size(); i++ )
				{
					IOnLoadListener l_l = l_listener.get(i);
					IOnLoadListener.object.key = unit.getKey();
					// arg1 becomes errCode and speed is always 0.
					l_l.onPause(m_Manager,IOnLoadListener.object,msg.arg1,0);
				}
			}
        	break;
        case MSG_LOAD_UPDATE:
        	if( msg.obj == null )
        	{
        		EvLog.v("obj null");
        		break;
        	}
        	unit = (LoadUnit)msg.obj;
        	l_listener = unit.getOnLoadListeners();
			if( l_listener != null && l_listener.size() > 0 )
			{
				for( int i = 0; i < l_listener.size(); i++ )
				{
					IOnLoadListener l_l = l_listener.get(i);
					IOnLoadListener.object.key = unit.getKey();
					// arg1 is passed through as percent, e.g. arg1 42 gives onUpdate(..., 42, 0).
					l_l.onUpdate(m_Manager,IOnLoadListener.object,msg.arg1,0);
				}
			}
        	break;
        }

		// Listeners are dropped only after completion, once all of them have been called, so a
		// listener must register again for a later load of this unit; pause and error keep them.
		if( msg.what == MSG_LOAD_COMPLETE && unit != null )
		{
			unit.removeAllListener();
		}
    }
	
	public void setLoadListener(IOnLoadListener s)
	{
		m_loadListener = s;
	}
	
	
}
