/*
 * Hosts a stack of EvPageBase pages inside one Activity, all drawn into the vertical
 * m_layoutContainer, with m_arrayPageData ordered bottom to top so the last entry is the
 * foreground page. Create, resume and destroy requests go through postRequest into _requestQueue.
 * There each is wrapped in an AsyncTask with an empty background step, so its onPostExecute
 * resolves it later on the UI thread, one at a time. Activity lifecycle and configuration
 * callbacks forward resume, pause and rotation to the top page. Every page transition passes
 * through doCreate/Resume/Pause/DestroyPage, which call the overridable before/after hooks around
 * the page's own callback, while two counters gate input and page changes.
 */
package com.cynonex.EvFramework.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply pages and may override the before/after hooks, onOrientationChanged and
 * onResolveRequest; setContentView is final here and refuses every call, so views must go into
 * m_layoutContainer.
 */
public class EvPageControllerBase extends Activity
{
	//=========================================== public interface ===========================================
	//==== interface OnCreateFinishListener
	//-----------------------------------------------------------------------------------------------------
	static public interface OnCreateFinishListener
	{
		// Controller的onCreate执行完后，异步回调给注册了该Controller类型的监听者
		public void onPageControllerCreateFinished(EvPageControllerBase controller);
	}
	//-----------------------------------------------------------------------------------------------------

	//==== enum EvActivityOrientation
	//-----------------------------------------------------------------------------------------------------
	public enum EvActivityOrientation
	{
		Unknown,	// 初始值
		Sensor,		// 传感器控制横竖屏
		Portrait,	// 切换到竖屏，在每次页面真正回复显示时调用
		Landscape	// 切换到横屏，在每次页面真正回复显示时调用
	}
	//-----------------------------------------------------------------------------------------------------

	//==== enum EvUIOrientation
	//-----------------------------------------------------------------------------------------------------
	public enum EvUIOrientation
	{
		Portrait,
		Landscape
	}
	//-----------------------------------------------------------------------------------------------------

	//==== interface OnPageControllerResultListener
	//-----------------------------------------------------------------------------------------------------
	static public interface OnPageControllerResultListener
	{
		/**
		 * Receives only the next onActivityResult delivered to this controller; the listener is
		 * cleared after that one call.
		 */
		public void onPageControllerResult(int requestCode, int resultCode, Intent result);
	};
	//-----------------------------------------------------------------------------------------------------

	//==== debug flags
	//-----------------------------------------------------------------------------------------------------
	static public boolean bLogLifeCycle = true;		// 打印Activity和Page的LifeCycle相关信息
	static public boolean bLogRequest = false;		// 打印所有Request相关信息
	static public boolean bLogPageStatus = false;	// 打印页面相关状态信息，EnableUI、EnableChangePage等
	//-----------------------------------------------------------------------------------------------------




	//=========================================== private data ===========================================
	//==== private static value
	//-----------------------------------------------------------------------------------------------------
	static private final String LOG_TAG = EvPageControllerBase.class.getSimpleName();
	/**
	 * Set to a controller each time it resumes and never cleared in this class, so after onPause
	 * it still returns the last controller that was resumed.
	 */
	static private EvPageControllerBase s_foregroundActivity = null;
	/**
	 * Shared by every controller instance; entries are removed once their listener fires, so each
	 * registration is one-shot.
	 */
	static private List<_OnCreateFinishListenerData> _arrayOnCreateFinishListenerData = new ArrayList<_OnCreateFinishListenerData>();

	//==== differentPageToPage
	//-----------------------------------------------------------------------------------------------------
	private EvActivityOrientation _activityOrientation = EvActivityOrientation.Unknown;
	/**
	 * Real UI orientation as reported by onConfigurationChanged; stays Portrait until the first
	 * configuration change arrives.
	 */
	private EvUIOrientation _uiOrientation =  EvUIOrientation.Portrait;
	private OnPageControllerResultListener _listenerOnPageControllerResult = null;
	/**
	 * True between movePageBegin and movePageEnd; movePageToTop, movePageToBottom and movePageEnd
	 * only log when it is false.
	 */
	private boolean _movePageFlag = false;
	/**
	 * Top page captured at movePageBegin, so movePageEnd can pause it if the reorder pushed it
	 * down.
	 */
	private PageData _movePageLastActivatedPage = null;
	/**
	 * Starts at 0; each disable lowers it and each enable raises it, and input is accepted only
	 * while it is >= 0.
	 */
	private int _enableUserInteractionCount = 0;			// 用户操作开关
	/**
	 * Same counting rule as the user-interaction counter: page changes are allowed only while it
	 * is >= 0.
	 */
	private int _enableChangePageCount = 0;					// 页面切换许可开关
	//-----------------------------------------------------------------------------------------------------

	//==== param group
	//-----------------------------------------------------------------------------------------------------
	protected LinearLayout m_layoutContainer = null;
	//-----------------------------------------------------------------------------------------------------

	//==== private values
	//-----------------------------------------------------------------------------------------------------
	private boolean _bActivityResumeFlag = false;			// Activity的resume和pause标志
	/**
	 * Orientation seen at the previous onConfigurationChanged; it starts as Unknown, so the first
	 * change always triggers onOrientationChanged.
	 */
	private EvActivityOrientation _oldOrientation = EvActivityOrientation.Unknown;
	/**
	 * Index 0 is the bottom and the last index the foreground page; create requests insert at 0
	 * and resume requests move a page to the end.
	 */
	private List<PageData> m_arrayPageData = new ArrayList<PageData>();	// 页面列表
	/**
	 * Pages already taken off the stack whose afterPagePause asked to wait; they stay here until
	 * onPagePauseBeforeDestroyFinished or onDestroy destroys them.
	 */
	private List<PageData> m_arrayPageDataToDestroy = new ArrayList<PageData>();	// 等待Destroy的页面列表(afterPagePause要求等待时)
	/**
	 * The head is the task currently running; later entries wait and are started one by one from
	 * onPostExecute. Access is synchronized on the list itself.
	 */
	private List<_AsyncTaskPageRequest> _requestQueue = new ArrayList<_AsyncTaskPageRequest>();	// 请求队列
	//-----------------------------------------------------------------------------------------------------




	//=========================================== public static interface ===========================================
	//==== getForegroundActivity
	//-----------------------------------------------------------------------------------------------------
	static public final EvPageControllerBase getForegroundActivity()
	{
		// Null until some controller has resumed.
		return s_foregroundActivity;
	}
	//-----------------------------------------------------------------------------------------------------

	//==== addOnPageControllerCreateFinishListener
	//-----------------------------------------------------------------------------------------------------
	static public void addOnPageControllerCreateFinishListener(OnCreateFinishListener listener, Class<? extends EvPageControllerBase> cls)
	{
		// The listener fires only for a controller whose class equals cls exactly; a subclass of
		// cls does not match.
		_OnCreateFinishListenerData data = new _OnCreateFinishListenerData();
		data.listener = listener;
		data.cls = cls;
		_arrayOnCreateFinishListenerData.add(data);
	}
	//-----------------------------------------------------------------------------------------------------




	//=========================================== private static help functions ===========================================
	//==== notifyControllerCreateFinish
	//-----------------------------------------------------------------------------------------------------
	static private void notifyControllerCreateFinish(EvPageControllerBase controller)
	{
		// 已经派生的EvPageControllerBase派生类，统一在该处理函数中调用所注册的OnCreateFinishListener
		_AsyncCheckOnCreateFinishListener task = new _AsyncCheckOnCreateFinishListener(controller);
		// The listener check runs in a later onPostExecute on the UI thread, after onCreate has
		// returned, so listeners see a fully built controller.
		task.execute();
	}
	//-----------------------------------------------------------------------------------------------------




	//=========================================== public interface ===========================================
	//==== setActivityOrientation/getActivityOrientation
	//-----------------------------------------------------------------------------------------------------
	public void setActivityOrientation(EvActivityOrientation orientation)
	{
		// Stored even for Unknown, which matches no case below and leaves the requested
		// orientation unchanged.
		_activityOrientation = orientation;
		switch (orientation)
		{
		case Sensor:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			break;

		case Portrait:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;

		case Landscape:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		}
	}

	public EvActivityOrientation getActivityOrientation()
	{
		return _activityOrientation;
	}
	//-----------------------------------------------------------------------------------------------------

	//==== getUIOrientation
	//-----------------------------------------------------------------------------------------------------
	public EvUIOrientation getUIOrientation()
	{
		return _uiOrientation;
	}
	//-----------------------------------------------------------------------------------------------------

	//==== setOnPageControllerResultListener
	//-----------------------------------------------------------------------------------------------------
	public void setOnPageControllerResultListener(OnPageControllerResultListener listener)
	{
		// Only one listener is held; setting a new one replaces any still pending.
		_listenerOnPageControllerResult = listener;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (_listenerOnPageControllerResult != null)
		{
			// Cleared right after the call, so a listener handles exactly one result and must be
			// set again for the next one.
			_listenerOnPageControllerResult.onPageControllerResult(requestCode, resultCode, data);
			_listenerOnPageControllerResult = null;
		}
	}
	//-----------------------------------------------------------------------------------------------------

	//==== requestCreate
	//-----------------------------------------------------------------------------------------------------
	final public void requestCreate(Class<? extends EvPageBase> cls, EvPageBase.EvPageParamBase param)
	{
		// Defaults to resuming the new page once it has been created.
		this.requestCreate(cls, param, true);
	}
	final public void requestCreate(Class<? extends EvPageBase> cls, EvPageBase.EvPageParamBase param, boolean bResumeAfterCreate)
	{
		// 创建一个新页面，页面类型由cls决定
		PageRequestCreate request = new PageRequestCreate();
		request.pageData = new PageData();
		// newInstance needs an accessible no-argument constructor on cls; if it throws, the
		// failure is logged and no request is posted.
		try
		{
			request.pageData.page = cls.newInstance();
		}
		catch (Exception e)
		{
			EvLog.assertMsg(LOG_TAG, "create page failed");
			e.printStackTrace();
			return;
		}
		request.param = param;
		request.bResumeAfterCreate = bResumeAfterCreate;
		// Nothing changes yet: the page joins the stack only when the queued request is resolved
		// on a later UI-thread turn.
		this.postRequest(request);
	}
	//-----------------------------------------------------------------------------------------------------

	//==== requestResume
	//-----------------------------------------------------------------------------------------------------
	final public void requestResume(EvPageBase page)
	{
		// Checked now and again at resolution, since the page may be destroyed in between.
		int index = findPage(page);
		if (index < 0)
		{
			EvLog.assertMsg(LOG_TAG, "page not in controller");
			EvLog.printStackTrace();
		}
		else
		{
			EvPageControllerBase.PageRequestResume request = new EvPageControllerBase.PageRequestResume();
			request.pageData = m_arrayPageData.get(index);
			this.postRequest(request);
		}
	}

	final public boolean requestResume(Class<? extends EvPageBase> cls)
	{
		// Takes the lowest matching index, the bottom-most page whose class is exactly cls.
		int index = findPage(cls);
		if (index < 0)
		{
			EvLog.assertMsg(LOG_TAG, "page not in controller");
			EvLog.printStackTrace();
			// False tells the caller that no request was posted.
			return false;
		}
		else
		{
			EvPageControllerBase.PageRequestResume request = new EvPageControllerBase.PageRequestResume();
			request.pageData = m_arrayPageData.get(index);
			this.postRequest(request);
			return true;
		}
	}
	//-----------------------------------------------------------------------------------------------------

	//==== requestDestroy
	//-----------------------------------------------------------------------------------------------------
	final protected void requestDestroy(EvPageBase page)
	{
		// The PageData is captured now; resolvePageDestroyRequest looks its index up again, and if
		// the page is gone destroyPage receives -1 and does nothing.
		int index = findPage(page);
		if (index < 0)
		{
			EvLog.assertMsg(LOG_TAG, "page not in controller");
			EvLog.printStackTrace();
		}
		else
		{
			EvPageControllerBase.PageRequestDestroy request = new EvPageControllerBase.PageRequestDestroy();
			request.pageData = m_arrayPageData.get(index);
			this.postRequest(request);
		}
	}
	//-----------------------------------------------------------------------------------------------------

	//==== findPage
	//-----------------------------------------------------------------------------------------------------
	final public int findPage(EvPageBase page)
	{
		return this.findPage(page, 0);
	}
	final public int findPage(EvPageBase page, int indexStart)
	{
		// Compares by identity, so -1 means this exact page object is not on the stack; an
		// indexStart at or past the size also yields -1.
		for (int i = indexStart; i < m_arrayPageData.size(); ++i)
		{
			if (m_arrayPageData.get(i).page == page)
			{
				return i;
			}
		}
		return -1;
	}

	final public int findPage(Class<? extends EvPageBase> cls)
	{
		return this.findPage(cls, 0);
	}
	final public int findPage(Class<? extends EvPageBase> cls, int indexStart)
	{
		for (int i = indexStart; i < m_arrayPageData.size(); ++i)
		{
			// Exact class match: a page whose class only extends cls is not found.
			if (cls == m_arrayPageData.get(i).page.getClass())
			{
				return i;
			}
		}
		return -1;
	}
	//-----------------------------------------------------------------------------------------------------

	//==== findPageRevert
	//-----------------------------------------------------------------------------------------------------
	final public int findPageRevert(EvPageBase page)
	{
		// Searches from the top down, returning the match nearest the foreground; on an empty
		// stack it starts at -1 and returns -1 at once.
		return this.findPageRevert(page, m_arrayPageData.size() - 1);
	}
	final public int findPageRevert(EvPageBase page, int indexEnd)
	{
		// indexEnd must be below the size, otherwise get throws.
		for (int i = indexEnd; i >= 0; --i)
		{
			if (m_arrayPageData.get(i).page == page)
			{
				return i;
			}
		}
		return -1;
	}

	final public int findPageRevert(Class<? extends EvPageBase> cls)
	{
		return this.findPageRevert(cls, m_arrayPageData.size() - 1);
	}
	final public int findPageRevert(Class<? extends EvPageBase> cls, int indexEnd)
	{
		for (int i = indexEnd; i >= 0; --i)
		{
			if (cls == m_arrayPageData.get(i).page.getClass())
			{
				return i;
			}
		}
		return -1;
	}
	//-----------------------------------------------------------------------------------------------------

	//==== getPageCount
	//-----------------------------------------------------------------------------------------------------
	final public int getPageCount()
	{
		return m_arrayPageData.size();
	}
	//-----------------------------------------------------------------------------------------------------

	//==== getPage
	//-----------------------------------------------------------------------------------------------------
	final public EvPageBase getPage(int index)
	{
		// No bounds check; an index outside 0..getPageCount()-1 makes the list throw.
		return m_arrayPageData.get(index).page;
	}
	//-----------------------------------------------------------------------------------------------------

	//==== getPageExtraData
	//-----------------------------------------------------------------------------------------------------
	final protected Object getPageExtraData(int index)
	{
		// Returns what beforePageCreate gave for that page; no bounds check, like getPage.
		return m_arrayPageData.get(index).extraData;
	}
	final protected Object getPageExtraData(EvPageBase page)
	{
		int index = findPage(page);
		if (index >= 0)
		{
			return m_arrayPageData.get(index).extraData;
		}
		// Null both for a page not on the stack and for one whose beforePageCreate returned null.
		return null;
	}
	//-----------------------------------------------------------------------------------------------------

	//==== destroyPage
	//-----------------------------------------------------------------------------------------------------
	final protected void destroyPage(int indexStart, int indexEnd)
	{
		// A start outside the stack, including -1 from a failed findPage, makes the call a no-op.
		if (indexStart < 0 || indexStart >= m_arrayPageData.size())
		{
			return;
		}
		// An end before the start or past the top is clamped to the top. Example: with 5 pages,
		// destroyPage(2, -1) destroys pages 2 to 4.
		if (indexEnd < indexStart || indexEnd >= m_arrayPageData.size())
		{
			indexEnd = m_arrayPageData.size() - 1;
		}

		// 顶层页面先以BeforeDestroy暂停，若afterPagePause要求等待，则移入待销毁列表，
		// 等onPagePauseBeforeDestroyFinished时再真正destroy
		if (indexEnd == m_arrayPageData.size() - 1)
		{
			PageData pd = m_arrayPageData.get(indexEnd);
			// If afterPagePause returns true, the page leaves the stack now but its onDestroy
			// waits for onPagePauseBeforeDestroyFinished.
			if (this.doPausePage(pd, EvPageBase.PauseReason.BeforeDestroy))
			{
				m_arrayPageDataToDestroy.add(pd);
				m_arrayPageData.remove(indexEnd);
				// Shrinks the range so the loops below skip it. Example: 5 pages, destroyPage(1,
				// 4) with a waiting top page leaves indexEnd 3 and destroys pages 1 to 3.
				--indexEnd;
			}
		}

		// 先destroy页面，再从列表中移除
		for (int i = indexStart; i <= indexEnd; ++i)
		{
			doDestroyPage(m_arrayPageData.get(i));
		}

		// 移除已destroy的页面数据
		for (int i = indexStart; i <= indexEnd; ++i)
		{
			// Removing at indexStart repeatedly deletes indexEnd - indexStart + 1 entries, because
			// each removal shifts the next one down into indexStart.
			m_arrayPageData.remove(indexStart);
		}
	}
	//-----------------------------------------------------------------------------------------------------

	//==== getForegroundPage
	//-----------------------------------------------------------------------------------------------------
	final public EvPageBase getForegroundPage()
	{
		// Null on an empty stack.
		return m_arrayPageData.isEmpty() ? null : m_arrayPageData.get(m_arrayPageData.size() - 1).page;
	}
	//-----------------------------------------------------------------------------------------------------

	//==== movePageBegin
	//-----------------------------------------------------------------------------------------------------
	final public void movePageBegin()
	{
		// A begin while page change is disabled, or while a move is already open, only logs; the
		// flag stays as it was.
		if (!isEnableChangePage())
		{
			EvLog.assertMsg(LOG_TAG, "ChangePage is disabled");
			EvLog.printStackTrace();
		}
		else if (_movePageFlag)
		{
			EvLog.assertMsg(LOG_TAG, "already moving page, are you forgot movePageEnd()?");
			EvLog.printStackTrace();
		}
		else
		{
			_movePageFlag = true;
			if (!m_arrayPageData.isEmpty())
			{
				// On an empty stack this stays null, and movePageEnd then pauses nothing.
				_movePageLastActivatedPage = m_arrayPageData.get(m_arrayPageData.size() - 1);
			}
		}
	}
	//-----------------------------------------------------------------------------------------------------

	//==== movePageToTop
	//-----------------------------------------------------------------------------------------------------
	final public void movePageToTop(int index)
	{
		// Note: movePageToTop和movePageToBottom只调整页面在列表中的顺序，PageData对象还是那个对象
		if (!_movePageFlag)
		{
			EvLog.assertMsg(LOG_TAG, "must after movePageBegin");
			EvLog.printStackTrace();
		}
		else if (index == m_arrayPageData.size() - 1)
		{
			// 已在顶层，不做操作
		}
		else if (index < 0 || index > m_arrayPageData.size() - 1)
		{
			// 查找页面不存在，不做操作
		}
		else
		{
			// Removing then appending keeps the other pages in their relative order; those above
			// index shift down by one.
			PageData pd = m_arrayPageData.get(index);
			m_arrayPageData.remove(index);
			m_arrayPageData.add(pd);
		}
	}
	//-----------------------------------------------------------------------------------------------------

	//==== movePageToBottom
	//-----------------------------------------------------------------------------------------------------
	final public void movePageToBottom(int index)
	{
		if (!_movePageFlag)
		{
			EvLog.assertMsg(LOG_TAG, "must after movePageBegin");
			EvLog.printStackTrace();
		}
		else if (index == 0)
		{
			// 不需要行动
		}
		else if (index < 0 || index > m_arrayPageData.size() - 1)
		{
			// 查找页面不存在，不做操作
		}
		else
		{
			// Removing then inserting at 0 shifts every page below index up by one.
			PageData pd = m_arrayPageData.get(index);
			m_arrayPageData.remove(index);
			m_arrayPageData.add(0, pd);
		}
	}
	//-----------------------------------------------------------------------------------------------------

	//==== movePageEnd
	//-----------------------------------------------------------------------------------------------------
	final public void movePageEnd()
	{
		if (!_movePageFlag)
		{
			EvLog.assertMsg(LOG_TAG, "must after movePageBegin");
			EvLog.printStackTrace();
		}
		else
		{
			_movePageFlag = false;
			if (!m_arrayPageData.isEmpty())
			{
				if (_movePageLastActivatedPage != null)
				{
					// indexOf uses equals, which PageData does not override, so this finds the
					// same object; -1 if it has left the stack meanwhile.
					int index = m_arrayPageData.indexOf(_movePageLastActivatedPage);
					// The old top is paused only if it is still on the stack, no longer on top,
					// and still resumed.
					if ((index >= 0 && index < m_arrayPageData.size() - 1) && _movePageLastActivatedPage.page._isResume)
					{
						doPausePage(_movePageLastActivatedPage, EvPageBase.PauseReason.SentToBackground);
					}
				}
				// Whatever ends up on top is resumed ByRequest unless it already is, so an
				// unchanged order leaves a resumed top untouched.
				PageData pd = m_arrayPageData.get(m_arrayPageData.size() - 1);
				if (!pd.page._isResume)
				{
					doResumePage(pd, EvPageBase.ResumeReason.ByRequest);
				}
			}
			// Cleared so the next movePageBegin starts fresh.
			_movePageLastActivatedPage = null;
		}
	}
	//-----------------------------------------------------------------------------------------------------

	//==== setEnableUserInteraction
	//-----------------------------------------------------------------------------------------------------
	final public void setEnableUserInteraction(boolean bEnable)
	{
		// Calls must come in pairs. Example: two postRequest calls bring the count to -2, and each
		// resolved request adds 1 back, ending at 0.
		if (bEnable)
		{
			++_enableUserInteractionCount;
		}
		else
		{
			--_enableUserInteractionCount;
		}
		// A count above 0 means more enables than disables; it is logged and kept, and interaction
		// stays enabled.
		if (_enableUserInteractionCount > 0)
		{
			EvLog.assertMsg(LOG_TAG, "must be paired");
			EvLog.printStackTrace();
		}
		if (EvPageControllerBase.bLogPageStatus)
		{
			Log.v(LOG_TAG, new StringBuilder().append(bEnable ? "enable " : "disable ").append("UserInteraction").append(", after: ").append(_enableUserInteractionCount).append(", caller: ").append(EvLog.getCallerInfo()).toString());
		}
	}
	//-----------------------------------------------------------------------------------------------------

	//==== isEnableUserInteraction
	//-----------------------------------------------------------------------------------------------------
	final public boolean isEnableUserInteraction()
	{
		// 0 and any positive count both count as enabled.
		return _enableUserInteractionCount >= 0;
	}
	//-----------------------------------------------------------------------------------------------------

	//==== setEnableChangePage
	//-----------------------------------------------------------------------------------------------------
	final public void setEnableChangePage(boolean bEnable)
	{
		// Same pairing rule as setEnableUserInteraction.
		if (bEnable)
		{
			++_enableChangePageCount;
		}
		else
		{
			--_enableChangePageCount;
		}
		// More enables than disables is logged but not undone.
		if (_enableChangePageCount > 0)
		{
			EvLog.assertMsg(LOG_TAG, "must be paired");
			EvLog.printStackTrace();
		}
		if (EvPageControllerBase.bLogPageStatus)
		{
			Log.v(LOG_TAG, new StringBuilder().append(bEnable ? "enable " : "disable ").append("ChangePage").append(", after: ").append(_enableChangePageCount).append(", caller: ").append(EvLog.getCallerInfo()).toString());
		}
	}
	//-----------------------------------------------------------------------------------------------------

	//==== isEnableChangePage
	//-----------------------------------------------------------------------------------------------------
	final public boolean isEnableChangePage()
	{
		// This class never lowers the counter itself; while a caller keeps it below 0,
		// movePageBegin and resume and destroy requests are refused.
		return _enableChangePageCount >= 0;
	}
	//-----------------------------------------------------------------------------------------------------

	//==== printPageStack
	//-----------------------------------------------------------------------------------------------------
	final public void printPageStack()
	{
		this.printPageStack(LOG_TAG);
	}
	final public void printPageStack(String sTag)
	{
		Log.e(sTag, "====================  printPageStack   ====================");
		// Printed top first, so the first entry after the header is the foreground page.
		for (int i = m_arrayPageData.size() - 1; i >= 0; --i)
		{
			PageData pd = m_arrayPageData.get(i);
			Log.e(sTag, String.format("|%02d %s, resume: %s", i, pd.page.getClass().getSimpleName(), pd.page._isResume ? "true" : "false"));
		}
		Log.e(sTag, "====================  printPageStack   ====================");
	}
	//-----------------------------------------------------------------------------------------------------

	//==== printPageViewTree
	//-----------------------------------------------------------------------------------------------------
	final public void printPageViewTree()
	{
		this.printPageViewTree(LOG_TAG);
	}
	final public void printPageViewTree(String sTag)
	{
		EvLog.printViewTree(sTag, m_layoutContainer);
	}
	//-----------------------------------------------------------------------------------------------------




	//=========================================== protected interface ===========================================
	//==== before/afterPageCreate
	//-----------------------------------------------------------------------------------------------------
	protected Object beforePageCreate(EvPageBase page)
	{
		// 子类可做一些必要的参数配置，然后再进行创建，返回的Object会在该页面生命周期中被保存
		return null;
	}

	/**
	 * Receives the value beforePageCreate returned, kept in PageData.extraData for the page's
	 * lifetime.
	 */
	protected void afterPageCreate(EvPageBase page, Object extraData)
	{
	}
	//-----------------------------------------------------------------------------------------------------

	//==== before/afterPageResume
	//-----------------------------------------------------------------------------------------------------
	protected void beforePageResume(EvPageBase page, Object extraData, EvPageBase.ResumeReason reason)
	{
	}
	/**
	 * Runs after the page's onResume and before checkPageOrientation picks the Activity
	 * orientation.
	 */
	protected void afterPageResume(EvPageBase page, Object extraData, EvPageBase.ResumeReason reason)
	{
	}
	//-----------------------------------------------------------------------------------------------------

	//==== before/afterPagePause
	//-----------------------------------------------------------------------------------------------------
	protected void beforePagePause(EvPageBase page, Object extraData, EvPageBase.PauseReason reason)
	{
	}
	/**
	 * A subclass that returns true for BeforeDestroy must later call
	 * onPagePauseBeforeDestroyFinished for that page; otherwise its onDestroy runs only when the
	 * Activity is destroyed.
	 */
	protected boolean afterPagePause(EvPageBase page, Object extraData, EvPageBase.PauseReason reason)
	{
		// 返回值: 是否等待afterPagePause结束后再调onDestroy，仅在reason==BeforeDestroy时有意义
		return false;
	}
	final protected void onPagePauseBeforeDestroyFinished(EvPageBase page)
	{
		// 显式调用onPagePauseBeforeDestroyFinished后，真正kill掉页面，执行onDestroy
		int index = -1;
		// Searches the waiting list by identity only; a page still on the stack is reported as not
		// in controller.
		for (int i = 0; i < m_arrayPageDataToDestroy.size(); ++i)
		{
			if (page == m_arrayPageDataToDestroy.get(i).page)
			{
				index = i;
				break;
			}
		}
		if (index < 0)
		{
			EvLog.assertMsg(LOG_TAG, "page not in controller");
			EvLog.printStackTrace();
		}
		else
		{
			// Destroyed first and then dropped from the waiting list, so onDestroy will not run
			// for it again.
			doDestroyPage(m_arrayPageDataToDestroy.get(index));
			m_arrayPageDataToDestroy.remove(index);
		}
	}
	//-----------------------------------------------------------------------------------------------------

	//==== before/afterPageDestroy
	//-----------------------------------------------------------------------------------------------------
	protected void beforePageDestroy(EvPageBase page, Object extraData)
	{
	}
	protected void afterPageDestroy(EvPageBase page, Object extraData)
	{
	}
	//-----------------------------------------------------------------------------------------------------

	//==== onOrientationChanged
	//-----------------------------------------------------------------------------------------------------
	protected void onOrientationChanged(EvActivityOrientation newOrientation)
	{
		// 横竖屏切换，默认暂停并重新恢复当前顶层页面，子类可以override实现自定义rotate效果
		if (!m_arrayPageData.isEmpty())
		{
			// Only the top page is cycled; an unresumed top page is first resumed
			// ByActivityResume, so the rotate pause and resume below act on a resumed page.
			PageData pd = m_arrayPageData.get(m_arrayPageData.size() - 1);
			if (!pd.page._isResume)
			{
				doResumePage(pd, EvPageBase.ResumeReason.ByActivityResume);
			}
			// Pause then resume with the rotate reasons; the resume also re-runs
			// checkPageOrientation for the page.
			doPausePage(pd, EvPageBase.PauseReason.ByActivityRotate);
			doResumePage(pd, EvPageBase.ResumeReason.ByActivityRotate);
		}
	}
	//-----------------------------------------------------------------------------------------------------

	//==== isResume
	//-----------------------------------------------------------------------------------------------------
	public boolean isResume()
	{
		// True between this Activity's onResume and onPause.
		return _bActivityResumeFlag;
	}




	//=========================================== Activity messages ===========================================
	//==== onCreate
	//-----------------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		if (EvPageControllerBase.bLogLifeCycle)
		{
			EvLog.v(LOG_TAG, String.format("onCreate: %s", this.getClass().getSimpleName()));
		}
		// super.onCreate runs first, and requestWindowFeature below still comes before any content
		// view is set, which the platform requires.
		super.onCreate(savedInstanceState);

		// 关闭窗口切换动画
		getWindow().setWindowAnimations(0);
		// The window animations and the pending transition are both set to 0, so the Activity
		// appears without animation.
		overridePendingTransition(0, 0);
		// 无标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 输入法弹出时平移窗口，不调整view大小
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		// 动态构建的View
		m_layoutContainer = new LinearLayout(this);
		// Pages add their views to this container, stacked vertically.
		m_layoutContainer.setOrientation(LinearLayout.VERTICAL);
		// super is needed because this class's own setContentView overrides refuse every call.
		super.setContentView(m_layoutContainer);	// Note: 必须为super
		// 随传感器控制横竖屏切换
		this.setActivityOrientation(EvActivityOrientation.Sensor);

		// 检查OnPageControllerCreateFinishListener
		EvPageControllerBase.notifyControllerCreateFinish(this);
	}
	//-----------------------------------------------------------------------------------------------------

	//==== onResume
	//-----------------------------------------------------------------------------------------------------
	@Override
	protected void onResume()
	{
		if (EvPageControllerBase.bLogLifeCycle)
		{
			EvLog.v(LOG_TAG, String.format("onResume: %s", this.getClass().getSimpleName()));
		}
		super.onResume();
		// Set before the top page resumes; a draining request queue also reads it to decide
		// whether to resume the top page.
		_bActivityResumeFlag = true;
		// Points at this controller until another one resumes.
		s_foregroundActivity = this;
		// 恢复顶层页面显示
		if (!m_arrayPageData.isEmpty())
		{
			PageData pd = m_arrayPageData.get(m_arrayPageData.size() - 1);
			// Skipped if the page is already resumed, so onResume is not delivered twice in a row.
			if (!pd.page._isResume)
			{
				doResumePage(pd, EvPageBase.ResumeReason.ByActivityResume);
			}
		}
	}
	//-----------------------------------------------------------------------------------------------------

	//==== onPause
	//-----------------------------------------------------------------------------------------------------
	@Override
	protected void onPause()
	{
		if (EvPageControllerBase.bLogLifeCycle)
		{
			EvLog.v(LOG_TAG, String.format("onPause: %s", this.getClass().getSimpleName()));
		}
		// Cleared before the page pause, so isResume() already reports false inside the page's
		// pause hooks.
		_bActivityResumeFlag = false;
		// 停止顶层页面显示
		if (!m_arrayPageData.isEmpty())
		{
			PageData pd = m_arrayPageData.get(m_arrayPageData.size() - 1);
			if (pd.page._isResume)
			{
				doPausePage(pd, EvPageBase.PauseReason.ByActivityPause);
			}
		}
		// super.onPause runs last, after the top page has paused.
		super.onPause();
	}
	//-----------------------------------------------------------------------------------------------------

	//==== onDestroy
	//-----------------------------------------------------------------------------------------------------
	@Override
	protected void onDestroy()
	{
		if (EvPageControllerBase.bLogLifeCycle)
		{
			EvLog.v(LOG_TAG, String.format("onDestroy: %s", this.getClass().getSimpleName()));
		}
		// Pending tasks are cancelled without interrupting; a cancelled AsyncTask does not call
		// onPostExecute, so queued requests never resolve.
		synchronized (_requestQueue)
		{
			for (int i = 0; i < _requestQueue.size(); ++i)
			{
				_requestQueue.get(i).cancel(false);
			}
			_requestQueue.clear();
		}
		// Pages waiting on onPagePauseBeforeDestroyFinished are destroyed here without further
		// waiting, the most recently added first.
		for (int i = m_arrayPageDataToDestroy.size() - 1; i >= 0; --i)
		{
			doDestroyPage(m_arrayPageDataToDestroy.get(i));
		}
		m_arrayPageDataToDestroy.clear();
		// 销毁页面，按UI栈类型，从栈顶往栈底逐个destory
		for (int i = m_arrayPageData.size() - 1; i >= 0; --i)
		{
			PageData pd = m_arrayPageData.get(i);
			// From top to bottom, so each page's onDestroy runs while the pages below it still
			// exist.
			doDestroyPage(pd);
		}
		m_arrayPageData.clear();
		// The container is released after every page has been destroyed.
		m_layoutContainer = null;

		// 最后再调用super.onDestroy()
		super.onDestroy();
	}
	//-----------------------------------------------------------------------------------------------------

	//==== onConfigurationChanged
	//-----------------------------------------------------------------------------------------------------
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// 只在横竖屏真正变化时才回调onOrientationChanged
		EvPageControllerBase.EvActivityOrientation newOrientation = EvPageControllerBase.EvActivityOrientation.Portrait;
		// Any value other than ORIENTATION_LANDSCAPE, including square or undefined, counts as
		// Portrait.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			newOrientation = EvPageControllerBase.EvActivityOrientation.Landscape;
			_uiOrientation = EvUIOrientation.Landscape;
		}
		else
		{
			_uiOrientation = EvUIOrientation.Portrait;
		}
		// Fires on every switch between the two values, and on the first configuration change
		// since _oldOrientation starts as Unknown.
		if (_oldOrientation != newOrientation)
		{
			this.onOrientationChanged(newOrientation);
		}
		_oldOrientation = newOrientation;
		// _uiOrientation is already updated when onOrientationChanged runs, and super is called
		// last.
		super.onConfigurationChanged(newConfig);
	}
	//-----------------------------------------------------------------------------------------------------




	//=========================================== private: request ===========================================
	//==== onAllRequstResolved/onResolveRequest
	//-----------------------------------------------------------------------------------------------------
	static public abstract class Request
	{
		/**
		 * Protected, so request types can only be defined by subclasses of Request.
		 */
		protected Request()
		{
		};
	}

	/**
	 * Called once the queue is empty, after the top page has been resumed if the Activity is
	 * resumed.
	 */
	protected void onAllRequstResolved()
	{
		if (EvPageControllerBase.bLogRequest)
		{
			EvLog.v(LOG_TAG, "all request resolved");
		}
	}

	/**
	 * Receives every request that is not one of the three page request types; a subclass posts its
	 * own Request subclasses through postRequest and handles them here, in queue order with the
	 * page requests.
	 */
	protected void onResolveRequest(Request request)
	{
	}
	//-----------------------------------------------------------------------------------------------------

	//==== postRequest
	//-----------------------------------------------------------------------------------------------------
	final protected void postRequest(Request request)
	{
		// A null request is ignored and leaves the interaction counter alone.
		if (request != null)
		{
			if (EvPageControllerBase.bLogRequest)
			{
				String sRequestDetail;
				if (request instanceof EvPageControllerBase.PageRequestCreate)
				{
					sRequestDetail = String.format("requestCreate: %s", ((EvPageControllerBase.PageRequestCreate) request).pageData.page.getClass().getSimpleName());
				}
				else if (request instanceof EvPageControllerBase.PageRequestResume)
				{
					sRequestDetail = String.format("requestResume: %s", ((EvPageControllerBase.PageRequestResume) request).pageData.page.getClass().getSimpleName());
				}
				else if (request instanceof EvPageControllerBase.PageRequestDestroy)
				{
					sRequestDetail = String.format("requestDestroy: %s", ((EvPageControllerBase.PageRequestDestroy) request).pageData.page.getClass().getSimpleName());
				}
				else
				{
					// Other request types are logged by class name and hash code.
					sRequestDetail = String.format("<%s %08X>", request.getClass().getSimpleName(), request.hashCode());
				}
				EvLog.v(LOG_TAG, sRequestDetail);
			}
			// Each posted request disables input once; the matching enable comes at the end of its
			// onPostExecute.
			this.setEnableUserInteraction(false);
			synchronized (_requestQueue)
			{
				// A new task is made for each request, since an AsyncTask can be executed only
				// once.
				_AsyncTaskPageRequest task = new _AsyncTaskPageRequest();
				task.request = request;
				_requestQueue.add(task);
				// Only an otherwise empty queue starts its task at once; otherwise the running
				// task starts this one when it finishes.
				if (_requestQueue.size() == 1)
				{
					_requestQueue.get(0).execute();
				}
			}
		}
	}
	//-----------------------------------------------------------------------------------------------------




	//=========================================== event dispatcher ===========================================
	//==== dispatchKeyEvent
	//-----------------------------------------------------------------------------------------------------
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean bDispatched = false;
		// While input is disabled, key events are swallowed: returning true skips both the page
		// and the Activity's own handling.
		if (!isEnableUserInteraction())
		{
			EvLog.v(LOG_TAG, "UI disabled, ignoring KeyEvent: " + event.toString());
			bDispatched = true;
		}
		else
		{
			EvPageBase page = getForegroundPage();
			if (page != null)
			{
				// The foreground page gets the first chance; if it returns false or there is no
				// page, the Activity's own dispatch runs.
				bDispatched = page.dispatchKeyEvent(event);
			}
		}
		if (!bDispatched)
		{
			bDispatched = super.dispatchKeyEvent(event);
		}
		return bDispatched;
	}
	//-----------------------------------------------------------------------------------------------------

	//==== dispatchTouchEvent
	//-----------------------------------------------------------------------------------------------------
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		boolean bDispatched = false;
		// Touch events follow the same rule as key events: swallowed while disabled, otherwise the
		// foreground page first, then the Activity.
		if (!isEnableUserInteraction())
		{
			EvLog.v(LOG_TAG, "UI disabled, ignoring MotionEvent: " + ev.toString());
			bDispatched = true;
		}
		else
		{
			EvPageBase page = getForegroundPage();
			if (page != null)
			{
				bDispatched = page.dispatchTouchEvent(ev);
			}
		}
		if (!bDispatched)
		{
			bDispatched = super.dispatchTouchEvent(ev);
		}
		return bDispatched;
	}
	//-----------------------------------------------------------------------------------------------------

	//==== setContentView
	//-----------------------------------------------------------------------------------------------------
	@Override
	public final void setContentView(int layoutResID)
	{
		// Every setContentView variant only logs; content belongs in m_layoutContainer, which
		// onCreate installed through super.setContentView.
		EvLog.assertMsg(LOG_TAG, "not support, use m_layoutContainer instead");
		EvLog.printStackTrace();
	}
	@Override
	public final void setContentView(View view, ViewGroup.LayoutParams params)
	{
		EvLog.assertMsg(LOG_TAG, "not support, use m_layoutContainer instead");
		EvLog.printStackTrace();
	}
	@Override
	public final void setContentView(View view)
	{
		EvLog.assertMsg(LOG_TAG, "not support, use m_layoutContainer instead");
		EvLog.printStackTrace();
	}
	//-----------------------------------------------------------------------------------------------------




	//=========================================== help functions ===========================================
	//==== inner data struct
	//-----------------------------------------------------------------------------------------------------
	static private class _OnCreateFinishListenerData
	{
		/**
		 * Called once and then removed by _AsyncCheckOnCreateFinishListener.
		 */
		public OnCreateFinishListener listener = null;
		/**
		 * Compared with == against the controller's runtime class.
		 */
		public Class<?> cls = null;
	}

	/**
	 * One stack entry; the same object may move from m_arrayPageData to m_arrayPageDataToDestroy
	 * and is always compared by identity.
	 */
	static private class PageData
	{
		public EvPageBase page = null;
		public Object extraData = null;	// beforePageCreate返回的附加数据
	}

	/**
	 * Base for the three page requests; pageData is filled in by the requestXxx method that builds
	 * the request.
	 */
	static private abstract class PageRequest extends Request
	{
		public PageData pageData = null;
	}

	static private class PageRequestCreate extends PageRequest
	{
		public EvPageBase.EvPageParamBase param = null;
		/**
		 * When true, resolving the create posts a resume request for the new page.
		 */
		public boolean bResumeAfterCreate = false;

		/**
		 * Private constructors limit building page requests to this class.
		 */
		private PageRequestCreate()
		{
			super();
		}
	}
	static private class PageRequestResume extends PageRequest
	{
		private PageRequestResume()
		{
			super();
		}
	}
	static private class PageRequestDestroy extends PageRequest
	{
		private PageRequestDestroy()
		{
			super();
		}
	}
	//-----------------------------------------------------------------------------------------------------

	//==== doCreate/Resume/Pause/DestroyPage
	//-----------------------------------------------------------------------------------------------------
	private void doCreatePage(PageData pd, EvPageBase.EvPageParamBase param)
	{
		// The owner is set before any hook runs, so the page can reach its controller during
		// onCreate.
		pd.page._ownerController = this;
		pd.extraData = this.beforePageCreate(pd.page);
		// Reset before the call and checked after it, to detect an override that skipped the super
		// call, which the check expects to set _onCreateCalled.
		pd.page._onCreateCalled = false;
		pd.page.onCreate(param);
		if (!pd.page._onCreateCalled)
		{
			EvLog.assertMsg(LOG_TAG, "super onCreate not called, page: " + pd.page.getClass().getSimpleName());
		}
		// afterPageCreate runs only after the page's own onCreate has returned.
		this.afterPageCreate(pd.page, pd.extraData);
	}

	private void doResumePage(PageData pd, EvPageBase.ResumeReason reason)
	{
		// Marked resumed before the hooks run, so the hooks and onResume already see _isResume as
		// true.
		pd.page._isResume = true;
		this.beforePageResume(pd.page, pd.extraData, reason);
		pd.page._onResumeCalled = false;
		pd.page.onResume(reason);
		if (!pd.page._onResumeCalled)
		{
			EvLog.assertMsg(LOG_TAG, "super onResume not called, page: " + pd.page.getClass().getSimpleName());
		}
		this.afterPageResume(pd.page, pd.extraData, reason);
		// The newly resumed page chooses the Activity orientation.
		checkPageOrientation(pd.page);
	};

	private boolean doPausePage(PageData pd, EvPageBase.PauseReason reason)
	{
		// Marked paused before the hooks run, mirroring doResumePage.
		pd.page._isResume = false;
		this.beforePagePause(pd.page, pd.extraData, reason);
		pd.page._onPauseCalled = false;
		pd.page.onPause(reason);
		if (!pd.page._onPauseCalled)
		{
			EvLog.assertMsg(LOG_TAG, "super onPause not called, page: " + pd.page.getClass().getSimpleName());
		}
		boolean bRet = this.afterPagePause(pd.page, pd.extraData, reason);
		// Any other reason forces false, so only destroyPage can act on a wait request.
		if (reason != EvPageBase.PauseReason.BeforeDestroy)
		{
			bRet = false;
		}
		return bRet;
	}

	private void doDestroyPage(PageData pd)
	{
		this.beforePageDestroy(pd.page, pd.extraData);
		pd.page._onDestroyCalled = false;
		pd.page.onDestroy();
		if (!pd.page._onDestroyCalled)
		{
			EvLog.assertMsg(LOG_TAG, "super onDestroy not called, page: " + pd.page.getClass().getSimpleName());
		}
		this.afterPageDestroy(pd.page, pd.extraData);
		// The owner is cleared last, after afterPageDestroy has run.
		pd.page._ownerController = null;
	}
	//-----------------------------------------------------------------------------------------------------

	//==== resolvePageXxxxRequest
	//-----------------------------------------------------------------------------------------------------
	private void resolvePageCreateRequest(EvPageControllerBase.PageRequestCreate request)
	{
		// New pages go to the bottom, index 0, so a create alone never changes the foreground
		// page.
		m_arrayPageData.add(0, request.pageData);
		this.doCreatePage(request.pageData, request.param);
		if (request.bResumeAfterCreate)
		{
			// Posts a second request while this task is still at the head of the queue, so the
			// resume runs right after it. Example: stack [A], create B gives [B, A], then the
			// resume moves B to the top, giving [A, B].
			this.requestResume(request.pageData.page);
		}
	}

	private void resolvePageResumeRequest(EvPageControllerBase.PageRequestResume request)
	{
		// While page change is disabled, the request is dropped, not retried.
		if (!isEnableChangePage())
		{
			EvLog.w(LOG_TAG, "ChangePage disabled when received resume request, ignore request");
		}
		else
		{
			int index = findPage(request.pageData.page);
			if (index < 0)
			{
				EvLog.w(LOG_TAG, "page not in controller when received resume request, ignore request");
				// The page was destroyed after the request was posted.
				return;
			}
			if (index == m_arrayPageData.size() - 1)
			{
				// 已在顶层，无需调整顺序
			}
			else
			{
				// The current top is paused SentToBackground before the target is moved above it.
				PageData pdTmp = m_arrayPageData.get(m_arrayPageData.size() - 1);
				if (pdTmp.page._isResume)
				{
					doPausePage(pdTmp, EvPageBase.PauseReason.SentToBackground);
				}
				m_arrayPageData.remove(index);
				m_arrayPageData.add(request.pageData);
			}
			// Covers both a moved page and one already on top that was not yet resumed.
			if (!request.pageData.page._isResume)
			{
				doResumePage(request.pageData, EvPageBase.ResumeReason.ByRequest);
			}
		}
	}

	private void resolvePageDestroyRequest(EvPageControllerBase.PageRequestDestroy request)
	{
		if (!isEnableChangePage())
		{
			EvLog.w(LOG_TAG, "ChangePage disabled when received destroy request, ignore request");
		}
		else
		{
			// -1 when the page left the stack after posting, which destroyPage treats as nothing
			// to do.
			int index = findPage(request.pageData.page);
			destroyPage(index, index);
		}
	}
	//-----------------------------------------------------------------------------------------------------

	//==== checkPageOrientation
	//-----------------------------------------------------------------------------------------------------
	private void checkPageOrientation(EvPageBase page)
	{
		// The first allowed value in the order Sensor, Portrait, Landscape wins; if none is
		// allowed, Portrait is used.
		if (page.allowOrientation(EvActivityOrientation.Sensor))
		{
			this.setActivityOrientation(EvActivityOrientation.Sensor);
		}
		else if (page.allowOrientation(EvActivityOrientation.Portrait))
		{
			this.setActivityOrientation(EvActivityOrientation.Portrait);
		}
		else if (page.allowOrientation(EvActivityOrientation.Landscape))
		{
			this.setActivityOrientation(EvActivityOrientation.Landscape);
		}
		else
		{
			// 都不允许时默认竖屏
			this.setActivityOrientation(EvActivityOrientation.Portrait);
		}
	}
	//-----------------------------------------------------------------------------------------------------




	//========================================== help classes ===========================================
	//==== _AsyncCheckOnCreateFinishListener
	//-----------------------------------------------------------------------------------------------------
	static private class _AsyncCheckOnCreateFinishListener extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Holds the controller until onPostExecute runs.
		 */
		private EvPageControllerBase m_controller = null;

		public _AsyncCheckOnCreateFinishListener(EvPageControllerBase controller)
		{
			m_controller = controller;
		};

		@Override
		protected Object doInBackground(Object... params)
		{
			// Nothing runs off the UI thread; the task only defers onPostExecute to a later
			// UI-thread turn.
			return null;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			super.onPostExecute(result);
			// Matching entries fire and are removed, and --i keeps the entry that shifts into slot
			// i from being skipped. A listener registered after this runs waits for the next
			// controller of that class.
			for (int i = 0; i < _arrayOnCreateFinishListenerData.size(); ++i)
			{
				if (m_controller.getClass() == _arrayOnCreateFinishListenerData.get(i).cls)
				{
					_arrayOnCreateFinishListenerData.get(i).listener.onPageControllerCreateFinished(m_controller);
					_arrayOnCreateFinishListenerData.remove(i);
					--i;
				}
			}
		}
	}
	//-----------------------------------------------------------------------------------------------------

	//==== _AsyncTaskPageRequest
	//-----------------------------------------------------------------------------------------------------
	private class _AsyncTaskPageRequest extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Set by postRequest before the task is queued.
		 */
		Request request = null;

		@Override
		protected Object doInBackground(Object... params)
		{
			// Empty on purpose, like the listener task: only the deferred onPostExecute matters.
			return null;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			if (EvPageControllerBase.bLogRequest)
			{
				String sRequestDetail;
				if (request instanceof EvPageControllerBase.PageRequestCreate)
				{
					sRequestDetail = String.format("resolveCreate: %s", ((EvPageControllerBase.PageRequestCreate) request).pageData.page.getClass().getSimpleName());
				}
				else if (request instanceof EvPageControllerBase.PageRequestResume)
				{
					sRequestDetail = String.format("resolveResume: %s", ((EvPageControllerBase.PageRequestResume) request).pageData.page.getClass().getSimpleName());
				}
				else if (request instanceof EvPageControllerBase.PageRequestDestroy)
				{
					sRequestDetail = String.format("resolveDestroy: %s", ((EvPageControllerBase.PageRequestDestroy) request).pageData.page.getClass().getSimpleName());
				}
				else
				{
					sRequestDetail = String.format("resolve <%s %08X>", request.getClass().getSimpleName(), request.hashCode());
				}
				EvLog.v(LOG_TAG, sRequestDetail);
			}
			// The three page requests go to their resolvers; any other Request goes to
			// onResolveRequest.
			if (request instanceof EvPageControllerBase.PageRequestResume)
			{
				resolvePageResumeRequest((EvPageControllerBase.PageRequestResume) request);
			}
			else if (request instanceof EvPageControllerBase.PageRequestCreate)
			{
				resolvePageCreateRequest((EvPageControllerBase.PageRequestCreate) request);
			}
			else if (request instanceof EvPageControllerBase.PageRequestDestroy)
			{
				resolvePageDestroyRequest((EvPageControllerBase.PageRequestDestroy) request);
			}
			else
			{
				onResolveRequest(request);
			}
			synchronized (_requestQueue)
			{
				// Index 0 is this task; removing it and starting the next keeps exactly one task
				// running at a time.
				_requestQueue.remove(0);
				if (!_requestQueue.isEmpty())
				{
					_requestQueue.get(0).execute();
				}
				else
				{
					// When the queue drains while the Activity is resumed, an unresumed top page
					// is resumed FromBackground, for example the page left on top after the old
					// top was destroyed.
					if (_bActivityResumeFlag && !m_arrayPageData.isEmpty())
					{
						PageData pd = m_arrayPageData.get(m_arrayPageData.size() - 1);
						if (!pd.page._isResume)
						{
							doResumePage(pd, EvPageBase.ResumeReason.FromBackground);
						}
					}
					onAllRequstResolved();
				}
			}
			// Undoes the disable from this request's postRequest; requests still queued keep the
			// count below zero, so input stays off until the last one resolves.
			setEnableUserInteraction(true);
			super.onPostExecute(result);
		}
	}
	//-----------------------------------------------------------------------------------------------------
}
