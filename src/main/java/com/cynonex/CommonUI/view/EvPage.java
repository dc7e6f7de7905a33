/*
 * Base page that adds a tab index, four transition animations, a center content area and
 * statistics logging to EvPageBase. onCreate reads the tab index from an EvPageParam and installs
 * default slide animations. onResume and onPause report the page name as the start and end of a
 * page event. Layout, background and back-key handling go through the owner controller, which must
 * be an EvPageController.
 */
package com.cynonex.CommonUI.view;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import com.cynonex.EvFramework.util.EvAnimation;
import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.EvFramework.util.EvPageBase;
import com.cynonex.EvFramework.util.animation.EvBasicAnimation;
import com.cynonex.common.StatisticLog.StatisticLog;

public class EvPage extends EvPageBase
{
	private static final String LOG_TAG = EvPage.class.getSimpleName();

	// 动画禁用
	int _disableAnimationCount= 0; // 禁用动画次数
	boolean _bEnableAnimation = true; // 是否禁用动画 true不禁用
	// 进入
	EvAnimation _aniShowByRequest= null;
	EvAnimation _aniShowFromBackground = null;
	// 出去
	EvAnimation _aniHideSentToBackground = null;
	EvAnimation _aniHideOnDestroy = null;
	protected TopView  m_topView = null;
	LinearLayout m_centerView = null;
	protected BottomView m_bottomView = null;
	private int _tabIndex = -1;

	public static class EvPageParam extends EvPageParamBase
	{
		public int tabIndex = -1;
		
		public EvPageParam(int tabIndex)
		{
			this.tabIndex = tabIndex;
		}	
	}

	public EvPage()
	{

	}
	
	/**
	 * Calls accumulate: two calls need two cancelDisableAnimationForOnce calls to bring the count
	 * back to 0, and cancelling never takes it below 0.
	 */
	public void disableAnimationForOnce()
	{
		_disableAnimationCount ++;
	}
	
	public void cancelDisableAnimationForOnce()
	{
		if(_disableAnimationCount > 0)
		{
			_disableAnimationCount --;
		}
	}
	
	public void setEnableAnimation (boolean bEnableAnimation)
	{
		_bEnableAnimation = bEnableAnimation;
	}
	
	public boolean isEnableAnimation()
	{
		return _bEnableAnimation;
	}	
	
	/**
	 * onCreate replaces all four animations with its defaults, so custom animations must be set
	 * after onCreate.
	 */
	public void setAniShowByRequest(EvAnimation animation)
	{
		_aniShowByRequest = animation;
	}
	
	/**
	 * 获取 进入页面的动画方式
	 * @return
	 */
	public EvAnimation getAniShowByRequest()
	{
		return _aniShowByRequest;
	}
	
	/**
	 * 设置 后台进入页面的动画方式
	 * @param animation
	 */
	public void setAniShowFromBackground(EvAnimation animation)
	{
		_aniShowFromBackground = animation;
	}
	
	public EvAnimation getAniShowFromBackground()
	{
		return _aniShowFromBackground;
	}
	
	public void setAniHideSentToBackground(EvAnimation animation)
	{
		_aniHideSentToBackground = animation;
	}
	
	public EvAnimation getAniHideSentToBackground()
	{
		return _aniHideSentToBackground;
	}
	
	public void setAniHideOnDestroy(EvAnimation animation)
	{
		_aniHideOnDestroy = animation;
	}
	
	public EvAnimation getAniHideOnDestroy()
	{
		return _aniHideOnDestroy;
	}
	
	/**
	 * These four methods cast getOwnerController() to EvPageController and let it apply the change
	 * for this page.
	 */
	public void setTopViewVisible(boolean bVisible)
	{
		((EvPageController)getOwnerController())._setTopViewVisibleForPage(this, bVisible);
	}
	
	public void setBottomViewVisible(boolean bVisible)
	{
		((EvPageController)getOwnerController())._setBottomViewVisibleForPage(this, bVisible);
	}
	
	public void setAppBackgroundImage(Drawable drawable)
	{
		((EvPageController)getOwnerController()).setAppBackgroundImage(drawable);
	}
		
	public void setPageBackgroundImage(Drawable drawable)
	{
		((EvPageController)getOwnerController()).setPageBackgroundImage(this, drawable);
	}

	public int getTabIndex()
	{
		return _tabIndex;
	}

	protected final View setContentView(int layoutId)
	{
		return setContentView(View.inflate(getContext(), layoutId, null));
	}

	/**
	 * Clears the center area first, so a null view leaves it empty. Otherwise the view is added
	 * with MATCH_PARENT in both directions, which also covers views inflated with a null root by
	 * the int overload.
	 */
	protected final View setContentView(View view)
	{
		m_centerView.removeAllViews();
		if(view != null)
			m_centerView.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		return view;
	}

	/**
	 * Searches only the center area, so views in the top or bottom bars are not found; both this
	 * method and setContentView need m_centerView assigned first.
	 */
	protected final View findViewById(int id)
	{
		return m_centerView.findViewById(id);
	}

	@Override
	protected void onCreate(EvPageParamBase param)
	{
		super.onCreate(param);

		if(param != null && param instanceof EvPageParam)
		{
			EvPageParam pageParam = (EvPageParam)param;
			_tabIndex = pageParam.tabIndex;
		}
		else
		{
			// With any other parameter type, _tabIndex stays -1 after the message is logged.
			EvLog.assertMsg(LOG_TAG, "param must be subclass of EvPageParam");
		}

		// 创建多个Animation
		Interpolator interpolator = new LinearInterpolator();
		
		// Show-by-request starts at translateX 1.0 and hide-on-destroy ends at 1.0, so a page
		// leaves on the side it entered from; the background pair mirrors this at -1.0. All four
		// use one shared linear interpolator and a duration of 200.
		EvBasicAnimation aniShowByRequest = new EvBasicAnimation();
		_aniShowByRequest = aniShowByRequest;
		aniShowByRequest.translateXFrom = 1.0f;
		aniShowByRequest.setDuration(200);
		aniShowByRequest.setInterpolator(interpolator);
		
		EvBasicAnimation aniShowFromBackground = new EvBasicAnimation();
		_aniShowFromBackground = aniShowFromBackground;
		aniShowFromBackground.translateXFrom = -1.0f;
		aniShowFromBackground.setDuration(200);
		aniShowFromBackground.setInterpolator(interpolator);
		
		EvBasicAnimation aniHideSentToBackground = new EvBasicAnimation();
		_aniHideSentToBackground = aniHideSentToBackground; // 页面移到后方
		aniHideSentToBackground.translateXTo = -1.0f;
		aniHideSentToBackground.setDuration(200);
		aniHideSentToBackground.setInterpolator(interpolator);
		
		EvBasicAnimation aniHideOnDestroy = new EvBasicAnimation();
		_aniHideOnDestroy = aniHideOnDestroy;
		aniHideOnDestroy.translateXTo = 1.0f;
		aniHideOnDestroy.setDuration(200);
		aniHideOnDestroy.setInterpolator(interpolator);

	}
	
	@Override
	protected void onResume(ResumeReason reason)
	{
		super.onResume(reason);
		// Logged after super.onResume; onPause logs the matching end with the same page name.
		StatisticLog.onPageEventBegin(getOwnerController(), getPageName());
	}

	@Override
	protected void onPause(PauseReason reason)
	{
		super.onPause(reason);
		StatisticLog.onPageEventEnd(getOwnerController(), getPageName());
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	protected String getTitleText()
	{
		return getClass().getSimpleName();
	}

	/**
	 * Defaults to the simple class name through getTitleText, so overriding getTitleText also
	 * renames the page in statistics.
	 */
	protected String getPageName()
	{
		return this.getTitleText();
	}

	@Override
	protected void onBackKeyClick()
	{
		int indexSelf = getOwnerController().findPage(this);
		// Finishes only when the controller reports an earlier page for this tab, e.g. indexPrev 0
		// and indexSelf 2. If indexPrev equals indexSelf or either index is -1, the key press does
		// nothing.
		int indexPrev = ((EvPageController)getOwnerController()).findPageOfTabIndex(getTabIndex());

		// 同一tab下存在更早的页面时才关闭当前页面
		if(indexSelf >= 0 && indexPrev >= 0 && indexPrev < indexSelf)
			finish();
	}
}
