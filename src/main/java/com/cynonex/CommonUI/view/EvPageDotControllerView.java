/*
 * Draws a row of page-indicator dots and highlights the one at the current position, as colored
 * circles or with two drawable resources. setSum sets the dot count, and setCurPos, pageup and
 * pagedown move the highlight within 0 to sum-1. draw recomputes dot size, gap and start position
 * only when the view size or the count has changed, and keeps them in fields. The dot diameter is
 * a fraction of the view height, and the row spans a fraction of the width.
 */
package com.cynonex.CommonUI.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.cynonex.EvFramework.util.EvLog;

/**
 * 页面控制点，可以在布局里直接使用
 */
public class EvPageDotControllerView extends View {
	private int mCurPos			= 0;
    /**
     * Dot count from the last layout pass; draw loops over this cached value.
     */
    private int mLastSum        = 0;
	private int mSum			= 0;
	private int mNormColor		= Color.BLUE;
	private int mHLColor		= Color.RED;
	
	private int mLastViewHeight	= 0;
	private int mLastViewWidth	= 0;
	
	//需要时会被重新计算的中间变量
	private int mDotGap			= 0;
	private int mStartPosX		= 0;
	private int mStartPosY		= 0;
	private int mDotDia			= 0;
	
	private static final int MIN_DOT	= 8;
	
	private float mRateOfDiaAndHeight	= 0.8f;		//点高与View高的比率
	private float mRateOfDotZoneAndWidth= 0.6f;		//点的区域宽与View宽的比率
	
	private int	mDotResNormID			= 0;
	private int mDotResHLID				= 0;
	
	public EvPageDotControllerView(Context context) {
		super(context);
	}
	
	public EvPageDotControllerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public EvPageDotControllerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setDotResID(int normID, int HLID) {
		mDotResNormID = normID;
		mDotResHLID = HLID;
	}
	
	public void setSum(int nSum) {
		mSum = nSum;
	}
	
	public void setCurPos(int nPos) {
		// Out-of-range positions are ignored, so pageup at 0 or pagedown at the last dot does
		// nothing; the view redraws only when the position changes.
		if(nPos >= 0 && nPos < mSum){
			if(mCurPos != nPos){
				mCurPos = nPos;
				invalidate();	
			}
		}
	}
	
	public void pageup(){
		setCurPos(mCurPos - 1);
	}
	
	public void pagedown(){
		setCurPos(mCurPos + 1);
	}
	
	//需要重绘，有新的变化，需要重新计算数据
	private void recalcIfChange(){
		int newW	= getWidth();
		int newH	= getHeight();
		// Skips the layout when size and count are unchanged since the last pass.
		if(newW == mLastViewWidth && newH == mLastViewHeight && mLastSum == mSum){
			return;
		}
		
		int viewHeight	= newH;
		int viewWidth	= newW;
		
		//最大化占用空间
		mDotDia		= (int) (viewHeight * mRateOfDiaAndHeight);
		int nMaxMax	= (int) (viewWidth * mRateOfDotZoneAndWidth);
		
		// With fewer than 8 dots, the gap is the one 8 dots would get across the zone, and the
		// shorter row is centered. Example: width 400 and height 20 give diameter 16 and zone 240,
		// so the gap is (240-128)/7 = 16; 3 dots span 80, so startX is (400-80)/2 = 160.
		if(mSum < MIN_DOT && mSum > 0){       //小于8个
			mDotGap			= (nMaxMax - mDotDia * MIN_DOT) / (MIN_DOT - 1);
			mStartPosY		= (viewHeight - mDotDia) / 2;
			mStartPosX		= (viewWidth - (mDotDia * mSum + mDotGap * (mSum - 1))) / 2;
		} else {
			// With 8 or more dots the row fills the zone and the gap shrinks to fit: 10 dots of
			// diameter 16 in a zone of 240 give a gap of (240-160)/9 = 8.
			mStartPosX		= (viewWidth - nMaxMax) / 2;
			mStartPosY		= (viewHeight - mDotDia) / 2;
			mDotGap			= (nMaxMax - mSum * mDotDia) / (mSum - 1);
		}
		
		mLastViewHeight		= newH;
		mLastViewWidth		= newW;
		mLastSum			= mSum;
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// Nothing is drawn for a zero or negative count.
		if (mSum <= 0) {
		    return;
		}
		
		recalcIfChange();
        
        // A zero normal resource id selects drawing with colors.
        if (mDotResNormID == 0) {
            EvLog.v("没有设置图片，使用颜色画图");
            
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            
            float radius	    = (float)(mDotDia / 2);
            float centrePointX	= mStartPosX + radius;
            // Circles are centered on the view's vertical middle rather than measured from
            // mStartPosY.
            float centrePointY	= (float)(getHeight() / 2);
            
            for(int i = 0; i < mLastSum; i++){
                if(mCurPos == i){
                    paint.setColor(mHLColor);
                } else {
                    paint.setColor(mNormColor);
                }
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawCircle(centrePointX, centrePointY, radius, paint);
                centrePointX += mDotDia + mDotGap;
            }
        } else {
            int nDotStartPosX	= mStartPosX;
            int nDotEndPosY		= mStartPosY + mDotDia;
            Drawable drawableHL = null;
            
            // Without a highlight resource the current dot is not drawn, but its slot still
            // advances the x position.
            if (mDotResHLID != 0) {
                drawableHL = getResources().getDrawable(mDotResHLID);
            } else {
                EvLog.e("高亮图没有设置");
            }
            Drawable drawableNorm = getResources().getDrawable(mDotResNormID);
            
            for(int i = 0; i < mLastSum; i++) {
                Drawable drawable = null;
                if(mCurPos == i) {
                    drawable = drawableHL;
                } else {
                    drawable = drawableNorm;
                }
                
                if (drawable != null) {
                    drawable.setBounds(nDotStartPosX, mStartPosY, nDotStartPosX + mDotDia, nDotEndPosY);
                    drawable.draw(canvas);
                }
                nDotStartPosX += mDotDia + mDotGap;
            }
        }
	}
}
