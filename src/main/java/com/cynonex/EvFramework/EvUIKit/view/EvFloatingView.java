/*
 * Shows a content view in its own application window through WindowManager, placed by the gravity,
 * offsets and flags kept in one WindowManager.LayoutParams. The setters only edit those params,
 * which addView reads in show(); this class never calls updateViewLayout, so a change made while
 * shown waits for the next show. show() adds the window, notifies the OnShowListener and starts
 * the show animation. hide() runs the hide animation, and only its end, through _AniHideListener,
 * calls doHide to remove the window and notify the OnHideListener.
 */
package com.cynonex.EvFramework.EvUIKit.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.cynonex.EvFramework.EvUIKit.EvAlign;
import com.cynonex.EvFramework.EvUIKit.EvMargin;
import com.cynonex.EvFramework.util.EvAnimation;
import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.EvFramework.util.animation.EvBasicAnimation;

public class EvFloatingView
{
	private final static String LOG_TAG = EvFloatingView.class.getSimpleName();
	
	protected View m_contentView = null;
	
	private EvAnimation _aniShow = null;
	private EvAnimation _aniHide = null;
	private EvMargin _margin = EvMargin.Zero;
	private int _align = 0;
	/**
	 * Default true; read by the ACTION_OUTSIDE touch listener on the window root.
	 */
	private boolean _bHideWhenTouchOutside = true;
	
	private OnShowListener _listenerOnShow = null;
	private OnHideListener _listenerOnHide = null;
	
	// 构造函数
	public EvFloatingView(Context context) {
		init(context);
	}

	// 获取根View
	public View _getRootView() {
		// The window root, which wraps the content view.
		return _containerView;
	}

	// 内容View
	public void setContentView(View view) {
		if (m_contentView != null) {
			_containerView.removeView(m_contentView);
		}

		m_contentView = view;

		if (m_contentView != null) {
			// Content fills the root, so the window size set by setWidth and setHeight decides its
			// size.
			_containerView.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}
	}

	public View getContentView() {
		return m_contentView;
	}

	// 动画
	public void setAniShow(EvAnimation animation) {
		_aniShow = animation;
	}
	
	public EvAnimation getAniShow() {
		return _aniShow;
	}
	
	public void setAniHide(EvAnimation animation) {
		_aniHide = animation;
	}

	public EvAnimation getAniHide() {
		return _aniHide;
	}
	
	// 布局
	public void setWidth(int width) {
		// Edited in place; it takes effect the next time show() adds the window.
		_layoutParams.width = width;
	}

	public int getWidth() {
		return _layoutParams.width;
	}
	
	public void setHeight(int height) {
		_layoutParams.height = height;
	}

	public int getHeight() {
		return _layoutParams.height;
	}

	public void setMargin(EvMargin margin) {
		_margin = (margin == null ? EvMargin.Zero : margin);
		// The offsets depend on both margin and alignment, so both setters recompute them.
		updateMarginAndAlign();
	}

	public EvMargin getMargin() {
		return _margin;
	}

	public void setAlign(int align) {
		// A rejected alignment is only logged, so _align and the offsets keep their old values.
		if (EvAlign.isAlignInner(align) == false) {
			EvLog.assertMsg(LOG_TAG, "only support inner align");
			EvLog.printStackTrace();
		}
		else {
			_align = align;
			updateMarginAndAlign();
		}
	}

	public int getAlign() {
		return _align;
	}
	
	public void setFocusable(boolean bFocusable) {
		// Inverted because the window flag marks the window as not focusable.
		setFlag(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, !bFocusable);
	}

	public boolean isFocusable() {
		return !isFlagSet(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	}

	public void setShowOverInputMethod(boolean value) {
		setFlag(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, value);
	}

	public boolean isShowOverInputMethod() {
		return isFlagSet(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}
	
	// 点击外部消失
	public void setHideWhenTouchOutside(boolean bHideWhenTouchOutside) {
		_bHideWhenTouchOutside = bHideWhenTouchOutside;
	}

	public boolean isHideWhenTouchOutside() {
		return _bHideWhenTouchOutside;
	}
	
	// 背景变灰
	public void setDimBackground(boolean bDimBackground) {
		setFlag(WindowManager.LayoutParams.FLAG_DIM_BEHIND, bDimBackground);
	}
	
	public boolean isDimBackground() {
		return isFlagSet(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	// 事件监听
	public void setOnShowListener(OnShowListener listener) {
		_listenerOnShow = listener;
	}
	
	public void setOnHideListener(OnHideListener listener) {
		_listenerOnHide = listener;
	}

	// Dialog显示监听
	public static interface OnShowListener {
		void onShow(EvFloatingView floatingView);
	}
	
	// Dialog隐藏监听
	public static interface OnHideListener {
		void onHide(EvFloatingView floatingView);
	}
	
	// 显示/隐藏
	public void show() {
		// Without content there is nothing to show, and the call is only logged.
		if (m_contentView == null) {
			EvLog.assertMsg(LOG_TAG, "contentView = null");
			EvLog.printStackTrace();
		}
		else if (!_bShowFlag) {
			// The flag stops the same root view from being added to the window manager twice.
			_bShowFlag = true;
			
			WindowManager wm = (WindowManager)m_context.getSystemService(Context.WINDOW_SERVICE);
			wm.addView(_containerView, _layoutParams);
			
			if (_listenerOnShow != null) {
				_listenerOnShow.onShow(this);
			}
			
			if (_aniShow != null) {
				// A fresh listener on each show; _activatedAniListener tracks which one is
				// current.
				_aniShow.setAnimationListener(new _AniShowListener());
				m_contentView.startAnimation(_aniShow);
			}
		}
	}
	
	public boolean isShow() {
		return _bShowFlag;
	}
	
	public void hide() {
		// Ignored when hidden or when a hide animation is already running, so the window is
		// removed once; a running show animation is replaced by the hide.
		if (_bShowFlag && !(_activatedAniListener instanceof _AniHideListener)) {
			if (_aniHide != null) {
				_aniHide.setAnimationListener(new _AniHideListener());
				m_contentView.startAnimation(_aniHide);
			}
			else {
				doHide();
			}
		}
	}
	
	// --------------------------------------------------
	// 内部实现
	// --------------------------------------------------
	protected Context m_context = null;
	
	private WindowManager.LayoutParams _layoutParams = null;
	private LinearLayout _containerView = null;
	
	/**
	 * True from addView in show() until doHide; it stays true during a hide animation, so show()
	 * does nothing then.
	 */
	private boolean _bShowFlag = false;
	
	private class _AniListener implements Animation.AnimationListener
	{
		/**
		 * onAnimationEnd clears the slot and a newer start ends the older listener early, so
		 * _activatedAniListener names only the running animation's listener.
		 */
		@Override
		public final void onAnimationStart(Animation animation)
		{
			if (_activatedAniListener != null) {
				_activatedAniListener.onStop();
			}
			
			_activatedAniListener = this;
			onStart();
		}
		
		@Override
		public final void onAnimationEnd(Animation animation)
		{
			_activatedAniListener = null;
			onStop();
		}
		
		@Override
		public final void onAnimationRepeat(Animation animation)
		{
			
		}
		
		protected void onStart()
		{
			
		}
		
		protected void onStop()
		{
			
		}
	}
	
	private _AniListener _activatedAniListener = null;
	
	private class _AniShowListener extends _AniListener
	{
		@Override
		protected void onStop()
		{
			super.onStop();
		}
	}
	
	private class _AniHideListener extends _AniListener
	{
		@Override
		protected void onStop()
		{
			super.onStop();
			
			// The window is removed only after the hide animation completes.
			doHide();
		}
	}
	
	// 初始化
	private void init(Context context) {
		// A non-Activity context is only logged, and construction continues.
		if ((context instanceof Activity) == false) {
			EvLog.assertMsg(LOG_TAG, "context must be Activity");
			EvLog.printStackTrace();
		}

		m_context = context;

		_containerView = new LinearLayout(context);
		// Content is not clipped to the root's bounds, so a scaled animation can draw past them.
		_containerView.setClipChildren(false);
		
		// 事件处理
		_containerView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean handled = true;
				
				// ACTION_OUTSIDE is delivered because of FLAG_WATCH_OUTSIDE_TOUCH; it is consumed
				// even when hiding on outside touch is off.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					if (_bHideWhenTouchOutside) {
						hide();
					}
					
					handled = true;
				}
				else {
					handled = false;
				}
				
				return handled;
			}
		});

		// _layoutParams must exist before any setter below, since they all write into it.
		initLayoutParams();

		EvBasicAnimation aniTmp;
		
		// 默认动画
		aniTmp = new EvBasicAnimation();
		final float animationParam = 0.2f;
		aniTmp.scaleXFrom = animationParam;
		aniTmp.scaleYFrom = animationParam;
		aniTmp.alphaFrom = animationParam;
		aniTmp.setDuration(200L);
		setAniShow(aniTmp);
		
		aniTmp = new EvBasicAnimation();
		aniTmp.scaleXTo = animationParam;
		aniTmp.scaleYTo = animationParam;
		aniTmp.alphaTo = animationParam;
		aniTmp.setDuration(200L);
		setAniHide(aniTmp);

		// 默认参数
		setFocusable(true);
		setShowOverInputMethod(true);
		setHideWhenTouchOutside(true);
		setDimBackground(false);
	}
	
	private void initLayoutParams() {
		_layoutParams = new WindowManager.LayoutParams();

		// NOT_TOUCH_MODAL passes touches outside the window to windows behind it, and
		// WATCH_OUTSIDE_TOUCH still reports them to the root as ACTION_OUTSIDE.
		_layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

		_layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		_layoutParams.format = PixelFormat.TRANSLUCENT;
		// No system window animation; only the content animations run.
		_layoutParams.windowAnimations = 0;

		// Takes effect only while setDimBackground has set FLAG_DIM_BEHIND.
		_layoutParams.dimAmount = 0.5f;

		setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		setAlign(0);
		setMargin(EvMargin.Zero);
		setHideWhenTouchOutside(true);
		setFocusable(true);
		setDimBackground(false);
	}

	private void updateMarginAndAlign() {
		int x = 0;
		int y = 0;
		int gravity = 0;

		// With CENTER gravity, x and y are offsets from the centre, so the offset is half the
		// difference of opposite margins. For example, left 10 and right 25 give x = -7 by integer division.
		if (_align == 0) // 默认是居中
		{
			gravity |= Gravity.CENTER;
			x = (_margin.left - _margin.right) / 2;
			y = (_margin.top - _margin.bottom) / 2;
		}
		else {
			// Each edge bit adds that edge's gravity, with its margin as the offset from that
			// edge; 0x02|0x08 gives LEFT|TOP, with x = left and y = top margin. When both 0x02 and
			// 0x20 are set, x ends as the right margin because that check runs later; bottom
			// likewise overrides top for y.
			if ((_align & 0x02) != 0) {
				gravity |= Gravity.LEFT;
				x = _margin.left;
			}

			if ((_align & 0x20) != 0) {
				gravity |= Gravity.RIGHT;
				x = _margin.right;
			}

			if ((_align & 0x08) != 0) {
				gravity |= Gravity.TOP;
				y = _margin.top;
			}

			if ((_align & 0x80) != 0) {
				gravity |= Gravity.BOTTOM;
				y = _margin.bottom;
			}

			// An axis with neither edge bit is centred, using the same half-difference offset as
			// the default case.
			if ((_align & 0x02) == 0 && (_align & 0x20) == 0) {
				gravity |= Gravity.CENTER_HORIZONTAL;
				x = (_margin.left - _margin.right) / 2;
			}

			if ((_align & 0x08) == 0 && (_align & 0x80) == 0) {
				gravity |= Gravity.CENTER_VERTICAL;
				y = (_margin.top - _margin.bottom) / 2;
			}
		}

		_layoutParams.x = x;
		_layoutParams.y = y;
		_layoutParams.gravity = gravity;
	}

	private void doHide() {
		// The flag is cleared before removal and before the listener, so the listener sees
		// isShow() as false and a later show() adds the window again.
		_bShowFlag = false;
		WindowManager wm = (WindowManager)m_context.getSystemService(Context.WINDOW_SERVICE);
		wm.removeView(_containerView);
		
		if (_listenerOnHide != null) {
			_listenerOnHide.onHide(this);
		}
	}
	
	private void setFlag(int flag, boolean bSet) {
		if (bSet) {
			_layoutParams.flags |= flag;
		}
		else {
			_layoutParams.flags &= ~flag;
		}
	}
	
	private boolean isFlagSet(int flag) {
		return (_layoutParams.flags & flag) != 0;
	}
}
