/*
 * Lays its children side by side, each one pager-sized, and moves between them by scrolling
 * itself. onInterceptTouchEvent decides when a move becomes a drag, and onTouchEvent then drags
 * the scroll position with the finger. On release, onTouchEvent picks a screen from the position
 * and the fling speed, and snapToScreen starts the Scroller, which computeScroll advances frame by
 * frame. mCurrentScreen is the shared state: layout restores it and removeAllViews resets it to 0.
 */
package com.cynonex.CommonUI.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 横向分页容器：每个子视图占满一屏，左右滑动切换，切换后通知监听者
 */
public class HorizontalPager extends ViewGroup {

    public interface OnScreenSwitchListener {
        void onScreenSwitched(int screen);
    }

    /**
     * Fling speed in pixels per second (velocity computed with units 1000) beyond which a release
     * moves one screen even if less than half a screen was dragged.
     */
    private static final int SNAP_VELOCITY = 600;

    private final Scroller mScroller;
    private VelocityTracker mVelocityTracker = null;
    private OnScreenSwitchListener mOnScreenSwitchListener = null;
    /**
     * Index of the screen last snapped to; the listener is told only when it changes.
     */
    private int mCurrentScreen = 0;
    private float mLastMotionX = 0;
    private float mDownX = 0;
    private boolean mDragging = false;
    private final int mTouchSlop;

    public HorizontalPager(Context context) {
        this(context, null);
    }

    public HorizontalPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
        mOnScreenSwitchListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Every child is measured exactly to the pager's own size.
        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Child i spans i*width to (i+1)*width, so screen n is shown at scrollX n*width.
            child.layout(i * width, 0, (i + 1) * width, b - t);
        }
        // Skipped while a snap animation runs, so a relayout does not cut it short.
        if (mScroller.isFinished()) {
            scrollTo(mCurrentScreen * width, 0);
        }
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        mScroller.forceFinished(true);
        mCurrentScreen = 0;
        scrollTo(0, 0);
    }

    @Override
    public void computeScroll() {
        // Each frame takes the Scroller's next position and asks for another frame until the
        // Scroller finishes.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = mLastMotionX = ev.getX();
            // A touch that lands while the pager is still moving is taken at once, catching the
            // animation.
            mDragging = !mScroller.isFinished();
            break;
        case MotionEvent.ACTION_MOVE:
            // Horizontal travel beyond the touch slop turns the gesture into a drag and takes it
            // from the children.
            if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                mDragging = true;
            }
            break;
        default:
            mDragging = false;
            break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        float x = ev.getX();
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mScroller.forceFinished(true);
            mDownX = mLastMotionX = x;
            break;
        case MotionEvent.ACTION_MOVE:
            // Moving the finger left gives a positive delta and scrolls towards later screens; the
            // target is clamped between 0 and the last screen's offset.
            int delta = (int) (mLastMotionX - x);
            int max = Math.max(0, (getChildCount() - 1) * getWidth());
            int target = Math.max(0, Math.min(max, getScrollX() + delta));
            scrollTo(target, 0);
            mLastMotionX = x;
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mVelocityTracker.computeCurrentVelocity(1000);
            float velocity = mVelocityTracker.getXVelocity();
            // Width is at least 1, so the division below never divides by zero.
            int width = Math.max(1, getWidth());
            // Rounds to the nearest screen: with width 480 and scrollX 300, (300+240)/480 gives
            // screen 1.
            int screen = (getScrollX() + width / 2) / width;
            // A fast fling overrides the rounding by one screen in its direction: on screen 1, a
            // rightward fling at 800 px/s that rounds to 1 goes back to screen 0.
            if (velocity > SNAP_VELOCITY && screen >= mCurrentScreen) {
                screen = mCurrentScreen - 1;
            } else if (velocity < -SNAP_VELOCITY && screen <= mCurrentScreen) {
                screen = mCurrentScreen + 1;
            }
            snapToScreen(screen);
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            mDragging = false;
            break;
        default:
            break;
        }
        return true;
    }

    /** Scrolls to that screen (clamped to the children) and tells the listener when it changed. */
    private void snapToScreen(int screen) {
        // With no children the range collapses to screen 0.
        screen = Math.max(0, Math.min(screen, getChildCount() - 1));
        int dx = screen * getWidth() - getScrollX();
        // The animation takes 2 ms per pixel, capped at 400 ms, so a 180 px distance takes 360 ms.
        mScroller.startScroll(getScrollX(), 0, dx, 0, Math.min(Math.abs(dx) * 2, 400));
        invalidate();
        if (screen != mCurrentScreen) {
            mCurrentScreen = screen;
            if (mOnScreenSwitchListener != null) {
                mOnScreenSwitchListener.onScreenSwitched(screen);
            }
        }
    }
}
