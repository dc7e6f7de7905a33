/*
 * Base class for pages hosted by an EvPageControllerBase, which serves as the page's Context.
 * Lifecycle hooks log when bLogLifeCycle is set and raise package-private flags recording that the
 * base hook ran. onDestroy detaches the page from its controller. Key handling turns Back and Menu
 * key releases into overridable callbacks, and touch events go unhandled by default.
 */
package com.cynonex.EvFramework.util;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class EvPageBase {
	private static final String LOG_TAG = EvPageBase.class.getSimpleName();
	public static boolean bLogLifeCycle = true;
	
	
	public static class EvPageParamBase
	{
	}
	
	
	public static enum ResumeReason
	{
		ByRequest, 			// 主动请求的Page变化
		FromBackground,		// 从后台重新恢复前台
		ByActivityResume,	// 由Activity的onResume事件引起
		
		ByActivityRotate,	// 由Activity的旋转事件引起 
	}
	
	
	public static enum PauseReason
	{
		BeforeDestroy,		// 页面销毁前
		SentToBackground,	// 被转入后台
		ByActivityPause,	// 由Activity的onPause事件引起
		
		ByActivityRotate,	// 由Activity的旋转事件引起 
	}
	
	
	/**
	 * Package-private and set from within the package. onDestroy clears it, after which
	 * getOwnerController and getContext return null.
	 */
	EvPageControllerBase _ownerController = null;
	public final EvPageControllerBase getOwnerController()
	{
		return _ownerController;
	}
	
	public final Context getContext()
	{
		// The controller object itself is returned, so it is a Context.
		return _ownerController;
	}
	
	public void startActivityForResult(Intent intent, int requestCode, EvPageControllerBase.OnPageControllerResultListener listener)
	{
		// The listener is registered before the activity starts, so it is already in place when
		// the result is delivered.
		getOwnerController().setOnPageControllerResultListener(listener);
		getOwnerController().startActivityForResult(intent, requestCode);
	}
	
	public final void finish()
	{
		_ownerController.requestDestroy(this);
	}
	
	protected void onCreate(EvPageParamBase param) 
	{
		if(bLogLifeCycle)
		{
			String paramDesc = param == null ? "null" : String.format("<%s %08X>", param.getClass().getSimpleName(), param.hashCode());
			EvLog.v(LOG_TAG, String.format(" onCreate:   %s, param: %s", this.getClass().getSimpleName(), paramDesc));
		}
		
		// The _on*Called flags record that the base hook ran. A subclass override sets them only
		// if it calls super.
		_onCreateCalled = true;
	}
	boolean _onCreateCalled = false;

	
	protected void onResume(ResumeReason reason) 
	{
		if(bLogLifeCycle)
		{
			EvLog.v(LOG_TAG, String.format(" onResume:   %s, reason: %s", this.getClass().getSimpleName(), reason.toString()));
		}
		
		_onResumeCalled = true;
	}
	boolean _onResumeCalled = false;
	boolean _isResume = false;
	public boolean isResume() {
		return _isResume;
	}
	
	
	protected void onPause(PauseReason reason) 
	{
		if(bLogLifeCycle)
		{
			EvLog.v(LOG_TAG, String.format("   onPause:   %s, reason: %s", this.getClass().getSimpleName(), reason.toString()));
		}
		
		_onPauseCalled = true;
	}
	boolean _onPauseCalled = false;
	
	
	protected void onDestroy() 
	{
		if(bLogLifeCycle)
		{
			EvLog.v(LOG_TAG, String.format("onDestroy: %s", this.getClass().getSimpleName()));
		}
		
		_onDestroyCalled = true;
		_ownerController = null;
	}
	boolean _onDestroyCalled = false;
	
	
	protected boolean allowOrientation(EvPageControllerBase.EvActivityOrientation orientation)
	{
		// By default a page accepts only portrait, and subclasses override this to allow other
		// orientations.
		return orientation == EvPageControllerBase.EvActivityOrientation.Portrait;
	}
	
	
	protected void onBackKeyClick()
	{
		// do nothing here.
	}
	
	
	protected void onMenuKeyClick()
	{
		// do nothing here.
	}
	
	
	protected boolean dispatchKeyEvent(KeyEvent event)
	{
		// 默认实现了Back Key和Menu Key的事件分发
		boolean bHandled = true;
		// Both the down and the up events of Back and Menu are reported as handled, but the
		// callbacks fire only on ACTION_UP, once per press. Other keys return false.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			if(event.getAction() == KeyEvent.ACTION_UP)
			{
				onBackKeyClick();
			}	
		}
		else if(event.getKeyCode() == KeyEvent.KEYCODE_MENU)
		{
			if(event.getAction() == KeyEvent.ACTION_UP)
			{
				onMenuKeyClick();
			}
		}
		else
		{
			bHandled = false;
		}
		
		return bHandled;
	}
	
	protected boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Touch events are left unhandled unless a subclass overrides this.
		return false;
	}
}
