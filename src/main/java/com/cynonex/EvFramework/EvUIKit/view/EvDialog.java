/*
 * Presents a dialog box over an Activity by wrapping a full-screen EvFloatingView window. Inside
 * that window a touch-catching RelativeLayout holds a LinearLayout container, and the caller's
 * content view sits in that container. The dialog's size, alignment and margin are kept in fields
 * and reach the container only when updateDialogLayoutParams runs during show() after a change.
 * Show and hide animations run on the container rather than the window, and m_bAnimatingFlag makes
 * show() and hide() ignore calls until the running animation stops. Back-key, key-listener and
 * outside-touch handling all come from listeners installed in init.
 */
package com.cynonex.EvFramework.EvUIKit.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cynonex.EvFramework.EvUIKit.EvAlign;
import com.cynonex.EvFramework.EvUIKit.EvMargin;
import com.cynonex.EvFramework.res.EvFrameworkResManager;
import com.cynonex.EvFramework.util.EvAnimation;
import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.EvFramework.util.animation.EvBasicAnimation;

public class EvDialog
{
	/**
	 * Dialog box geometry: the setters only raise _bNeedUpdateDialogLayoutParams, so a change
	 * reaches the screen on the next show().
	 */
	private int _dialogWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
	private int _dialogHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
	private int _dialogAlign = 0;
	private EvMargin _dialogMargin = EvMargin.Zero;
	private Drawable _dialogBackgroundDrawable = null;
	private EvMargin _dialogContentMargin = EvMargin.Zero;
	
	private OnShowListener _listenerOnShow = null;
	private OnHideListener _listenerOnHide = null;
	
	private EvAnimation _aniShow = null;
	private EvAnimation _aniHide = null;
	
	private OnBackClickListener _listenerOnBackClick = null;
	private OnKeyListener _onKeyListener = null;
	/**
	 * When true, releasing the back key hides the dialog before the OnBackClickListener is told.
	 */
	private boolean _autoHideWhenClickBack = true;

	
	// 构造函数
	public EvDialog(Context context) {
		init(context);
	}

	
	// 获取根View
	public View _getRootView() {
		return m_floatingView._getRootView();
	}

	
	// 内容View
	public void setContentView(View view) {
		// The old view is detached first, so the container holds at most one content view; passing
		// null just clears it.
		if (m_contentView != null) {
			m_containerView.removeView(m_contentView);
		}

		m_contentView = view;

		if (m_contentView != null) {
			// The shared m_contentViewLayoutParams is used, so margins from setDialogContentMargin
			// apply to whatever view is set.
			m_containerView.addView(view, m_contentViewLayoutParams);
		}
		
		_bNeedUpdateDialogLayoutParams = true;
	}

	public View getContentView() {
		return m_contentView;
	}

	
	// 点击外部消失
	public void setHideWhenTouchOutside(boolean bHideWhenTouchOutside) {
		// The flag is stored in the floating view, and the RelativeLayout touch listener in init
		// reads it back through isHideWhenTouchOutside().
		m_floatingView.setHideWhenTouchOutside(bHideWhenTouchOutside);
	}

	public boolean isHideWhenTouchOutside() {
		return m_floatingView.isHideWhenTouchOutside();
	}

	// 背景变灰
	public void setDimBackground(boolean bDimBackground) {
		m_floatingView.setDimBackground(bDimBackground);
	}

	public boolean isDimBackground() {
		return m_floatingView.isDimBackground();
	}

	// 设置是否可以获取焦点
	public void setFocusable(boolean bFocusable) {
		m_floatingView.setFocusable(bFocusable);
	}

	public boolean isFocusable() {
		return m_floatingView.isFocusable();
	}

	// 设置是否在输入软键盘之上
	public void setShowOverInputMethod(boolean value) {
		m_floatingView.setShowOverInputMethod(value);
	}

	public boolean isShowOverInputMethod() {
		return m_floatingView.isShowOverInputMethod();
	}

	// Dialog自己的布局参数
	public void setDialogWidth(int width) {
		_dialogWidth = width;
		_bNeedUpdateDialogLayoutParams = true;
	}

	public int getDialogWidth() {
		return _dialogWidth;
	}
	
	public void setDialogHeight(int height) {
		_dialogHeight = height;
		_bNeedUpdateDialogLayoutParams = true;
	}

	public int getDialogHeight() {
		return _dialogHeight;
	}
	
	public void setDialogAlign(int align) {
		// A rejected alignment is only logged, and the previous value stays in effect.
		if (EvAlign.isAlignInner(align) == false) {
			EvLog.assertMsg(getClass().getSimpleName(), "only support inner align");
			EvLog.printStackTrace();
		}
		else {
			_dialogAlign = align;
			_bNeedUpdateDialogLayoutParams = true;
		}
	}

	public int getDialogAlign() {
		return _dialogAlign;
	}
	
	public void setDialogMargin(EvMargin margin) {
		// Null becomes zero margin, so updateDialogLayoutParams can read the fields without a null
		// check.
		_dialogMargin = (margin == null ? EvMargin.Zero : margin);
		_bNeedUpdateDialogLayoutParams = true;
	}

	public EvMargin getDialogMargin() {
		return _dialogMargin;
	}
	
	public void setDialogBackgroundDrawable(Drawable drawable) {
		_dialogBackgroundDrawable = drawable;
		// Unlike the geometry setters, the background is applied to the container at once.
		m_containerView.setBackgroundDrawable(drawable);
	}
	
	public Drawable getDialogBackgroundDrawable() {
		return _dialogBackgroundDrawable;
	}
	
	public void setDialogContentMargin(EvMargin margin) {
		if (margin == null) {
			margin = EvMargin.Zero;
		}
		
		_dialogContentMargin = margin;
		
		// Mutates the params object the content view was added with, so current and later content
		// views get the new margin; no relayout is requested here.
		m_contentViewLayoutParams.setMargins(margin.left, margin.top, margin.right, margin.bottom);
	}

	public EvMargin getDialogContentMargin() {
		return _dialogContentMargin;
	}
	

	// 事件监听
	public void setOnShowListener(OnShowListener listener) {
		_listenerOnShow = listener;
	}

	public OnShowListener getOnShowListener() {
		return _listenerOnShow;
	}
	
	public void setOnHideListener(OnHideListener listener) {
		_listenerOnHide = listener;
	}

	public OnHideListener getOnHideListener() {
		return _listenerOnHide;
	}

	// 显示/隐藏
	public void show() {
		// Ignored while shown or while an animation runs, so repeated calls neither add the window
		// twice nor stack animations.
		if (!isShow() && !m_bAnimatingFlag) {
			// Only a focused container sees key events in its dispatchKeyEvent, which is where
			// back and the OnKeyListener are handled.
			m_containerView.requestFocus(); // 强制将焦点交给container
			updateDialogLayoutParams();
			
			if (_aniShow != null) {
				// The window is added first, which fires the OnShowListener at once; the container
				// then animates inside it, and _aniShowListener clears the flag when the animation
				// stops.
				m_floatingView.show();
				_aniShow.setAnimationListener(_aniShowListener);
				m_bAnimatingFlag = true;
				m_containerView.startAnimation(_aniShow);
			}
			else {
				m_floatingView.show();
			}
		}
	}
	
	public boolean isShow() {
		return m_floatingView.isShow();
	}
	
	public void hide() {
		// The OnHideListener fires only once the window is removed: after the hide animation ends,
		// or at once when no hide animation is set.
		if (isShow() && !m_bAnimatingFlag) {
			clearContentFocus(); // 清除所有的焦点
			
			if (_aniHide != null) {
				_aniHide.setAnimationListener(_aniHideListener);
				m_bAnimatingFlag = true;
				// The window stays up while the box animates; _aniHideListener removes it when the
				// animation stops.
				m_containerView.startAnimation(_aniHide);
			}
			else {
				m_floatingView.hide();
			}
		}
	}
	
	// 动画
	public void setAniShow(EvAnimation animation) {
		// Null makes show() add the window without animating.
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

	// 重新获取焦点
	public void resetFocus() {
		// Returns focus to the container, for example after clearContentFocus, so its
		// dispatchKeyEvent receives keys again.
		m_containerView.requestFocus();
	}

	// 事件处理
	public static interface OnBackClickListener {
		void onBackClick(EvDialog dialog);
	}

	public void setOnBackClickListener(OnBackClickListener listener) {
		_listenerOnBackClick = listener;
	}

	public OnBackClickListener getOnBackClickListener() {
		return _listenerOnBackClick;
	}

	// 设置键盘监听
	public static interface OnKeyListener {
		boolean onKey(EvDialog dialog, int keyCode, KeyEvent event);
	}

	public void setOnKeyListener(OnKeyListener onKeyListener) {
		_onKeyListener = onKeyListener;
	}

	// 点击返回键是否自动隐藏
	public void setAutoHideWhenClickBack(boolean value) {
		_autoHideWhenClickBack = value;
	}

	public boolean isAutoHideWhenClickBack() {
		return _autoHideWhenClickBack;
	}

	
	// Dialog显示监听
	public static interface OnShowListener {
		void onShow(EvDialog dialog);
	}
	
	// Dialog隐藏监听
	public static interface OnHideListener {
		void onHide(EvDialog dialog);
	}

	
	// --------------------------------------------------
	// 内部实现
	// --------------------------------------------------
	protected Context m_context = null;
	/**
	 * Full-screen window; the box is positioned inside it by RelativeLayout rules, not by window
	 * gravity.
	 */
	private EvFloatingView m_floatingView = null;
	
	/**
	 * Fills the window and sees only touches that miss the container, because the clickable
	 * container consumes touches on the box.
	 */
	private RelativeLayout m_floatingViewContent = null;
	private LinearLayout m_containerView = null;
	private LinearLayout.LayoutParams m_contentViewLayoutParams = null;
	private View m_contentView = null;
	
	/**
	 * True from the start of a show or hide animation until its listener's onStop runs; blocks
	 * show() and hide().
	 */
	private boolean m_bAnimatingFlag = false;
	
	/**
	 * Dirty flag for the container's layout params; it starts true, so the first show() always
	 * builds them.
	 */
	private boolean _bNeedUpdateDialogLayoutParams = true;
	
	// 动画监听
	private class _AniListener implements Animation.AnimationListener
	{
		/**
		 * Starting an animation first runs the previous listener's onStop, so that listener's
		 * end-of-animation work still happens when another animation takes over.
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
	
	/**
	 * Listener of the animation currently running on the container, or null.
	 */
	private _AniListener _activatedAniListener = null;
	
	private class _AniShowListener extends _AniListener
	{
		@Override
		protected void onStop()
		{
			super.onStop();
			m_bAnimatingFlag = false;
		}
	}
	
	private class _AniHideListener extends _AniListener
	{
		@Override
		protected void onStop()
		{
			super.onStop();
			m_bAnimatingFlag = false;
			// The floating view has no animations of its own, so this removes the window at once
			// and fires the OnHideListener.
			m_floatingView.hide();
		}
	}
	
	private _AniShowListener _aniShowListener = new _AniShowListener();
	private _AniHideListener _aniHideListener = new _AniHideListener();
	

	// 初始化
	private void init(Context context)
	{
		m_context = context;
		
		m_floatingView = new EvFloatingView(context);
		m_floatingView.setOnShowListener(new EvFloatingView.OnShowListener()
		{
			@Override
			public void onShow(EvFloatingView floatingView)
			{
				if (_listenerOnShow != null) {
					_listenerOnShow.onShow(EvDialog.this);
				}
				
			}
		});
		
		m_floatingView.setOnHideListener(new EvFloatingView.OnHideListener()
		{
			@Override
			public void onHide(EvFloatingView floatingView)
			{
				if (_listenerOnHide != null) {
					_listenerOnHide.onHide(EvDialog.this);
				}
			}
		});
		
		// Clickable and focusable so that clearContentFocus can move focus here, away from the
		// container and content.
		m_floatingViewContent = new RelativeLayout(context);
		m_floatingViewContent.setClickable(true);
		m_floatingViewContent.setFocusable(true);
		m_floatingViewContent.setFocusableInTouchMode(true);
		
		m_floatingView.setContentView(m_floatingViewContent);
		
		// Dialog占满全屏
		m_floatingView.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
		m_floatingView.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
		m_floatingView.setAlign(0);
		m_floatingView.setMargin(EvMargin.Zero);
		// The window itself must not animate, since the dialog animates its container; otherwise
		// both would run.
		m_floatingView.setAniShow(null);
		m_floatingView.setAniHide(null);
		
		// 事件处理
		m_floatingViewContent.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean handled = true;
				
				// With the option off, false is returned and the event goes to the layout's own
				// handling.
				if (isHideWhenTouchOutside()
						&& (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_OUTSIDE))
				{
					hide();
					handled = true;
				}
				else {
					handled = false;
				}
				
				return handled;
			}
		});
		
		// Dialog作为的容器
		m_containerView = new LinearLayout(context)
		{
			public boolean dispatchKeyEvent(KeyEvent event) {
				// Back is handled at key release before the OnKeyListener runs, so a listener
				// cannot stop the auto-hide; the event still reaches the listener and then normal
				// dispatch.
				if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					onBackClick();
				}
				
				// super dispatch runs only when no listener claimed the key.
				boolean handled = _onKeyListener != null && _onKeyListener.onKey(EvDialog.this, event.getKeyCode(), event);
				if (handled == false) {
					handled = super.dispatchKeyEvent(event);
				}
				
				return handled;
		    }
		};
		m_floatingViewContent.addView(m_containerView);
		m_containerView.setOrientation(LinearLayout.HORIZONTAL);
		m_containerView.setFocusable(true);
		m_containerView.setFocusableInTouchMode(true);
		m_containerView.setClickable(true);
		
		// Shared by every content view; MATCH_PARENT fills the container, whose own size follows
		// the dialog width and height.
		m_contentViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		
		// Default animations start at 0.2 scale and alpha on show and end at 0.2 on hide, over 200
		// ms at a linear rate.
		final float animationParam = 0.2f;
		final long aniDuration = 200;
		Interpolator aniInterpolator = new LinearInterpolator();

		EvBasicAnimation aniTmp;
		
		// 默认动画
		aniTmp = new EvBasicAnimation();
		// setAniShow only stores the reference, so the fields set afterwards still take effect.
		setAniShow(aniTmp);
		aniTmp.scaleXFrom = animationParam;
		aniTmp.scaleYFrom = animationParam;
		aniTmp.alphaFrom = animationParam;
		aniTmp.setDuration(aniDuration);
		aniTmp.setInterpolator(aniInterpolator);

		aniTmp = new EvBasicAnimation();
		setAniHide(aniTmp);
		aniTmp.scaleXTo = animationParam;
		aniTmp.scaleYTo = animationParam;
		aniTmp.alphaTo = animationParam;
		aniTmp.setDuration(aniDuration);
		aniTmp.setInterpolator(aniInterpolator);
				
		// 默认参数
		setHideWhenTouchOutside(false);
		setDimBackground(true);
		setFocusable(true);
		setShowOverInputMethod(false);
		
		setDialogWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
		setDialogHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		setDialogAlign(0);
		setDialogMargin(EvFrameworkResManager.getInstance().styleDialog().dialogMargin());
		setDialogBackgroundDrawable(EvFrameworkResManager.getInstance().styleDialog().backgroundImage());
		setDialogContentMargin(EvFrameworkResManager.getInstance().styleDialog().dialogContentMargin());
	}
	
	private void updateDialogLayoutParams() {
		// The flag is cleared, then the params are rebuilt from scratch, so rules from an earlier
		// alignment never linger.
		if (_bNeedUpdateDialogLayoutParams) {
			_bNeedUpdateDialogLayoutParams = false;
			
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(_dialogWidth, _dialogHeight);
			layoutParams.setMargins(_dialogMargin.left, _dialogMargin.top, _dialogMargin.right, _dialogMargin.bottom);
			
			// Left (0x02) wins over right (0x20), and top (0x08) over bottom (0x80); an axis with
			// neither bit is centred. For example, 0x82 gives ALIGN_PARENT_LEFT with
			// ALIGN_PARENT_BOTTOM, and 0 centres both ways.
			if ((_dialogAlign & 0x02) != 0) {
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			}
			else if ((_dialogAlign & 0x20) != 0) {
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
			else {
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			}
			
			if ((_dialogAlign & 0x08) != 0) {
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
			else if ((_dialogAlign & 0x80) != 0) {
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
			else {
				layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			}
			
			// With padding reset, inner spacing comes only from the content margin.
			m_containerView.setPadding(0, 0, 0, 0);
			m_containerView.setLayoutParams(layoutParams);
		}
	}
	
	// 清除所有的焦点
	protected void clearContentFocus() {
		// The focusable RelativeLayout takes focus itself, so the container stops getting keys
		// until resetFocus or show() requests focus again.
		m_floatingViewContent.requestFocus();
	}
	
	// 点击返回键处理
	protected void onBackClick() {
		// Hide runs before the listener, so the listener sees the dialog already hiding, or
		// already hidden when no hide animation is set.
		if (_autoHideWhenClickBack) {
			hide();
		}
		
		if (_listenerOnBackClick != null) {
			_listenerOnBackClick.onBackClick(this);
		}
	}
}
