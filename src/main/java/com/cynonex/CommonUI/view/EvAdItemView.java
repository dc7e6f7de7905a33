/*
 * ImageView for one ad that stretches its image to fill the view and carries an ad name and an ID
 * string for the caller to set and read back.
 */
package com.cynonex.CommonUI.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class EvAdItemView extends ImageView
{
	// 广告名称
	private String mImageName = null;
	// 广告ID
	private String mImageID = null;

	/**
	 * Every constructor sets FIT_XY itself, so the stretch applies whether the view is built in
	 * code or inflated from XML; the name and ID stay null until set.
	 */
	public EvAdItemView(Context context)
	{
		super(context);
		// 拉伸图片填满控件
		this.setScaleType(ScaleType.FIT_XY);
	}

	public EvAdItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// 拉伸图片填满控件
		this.setScaleType(ScaleType.FIT_XY);

	}

	public EvAdItemView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// 拉伸图片填满控件
		this.setScaleType(ScaleType.FIT_XY);
	}

	/**
	 * 设置广告名称
	 * 
	 * @param name
	 */
	public void setImageName(String name)
	{
		mImageName = name;
	}

	/**
	 * 设置广告的ID
	 * @param imageID
	 */
	public void setImageID(String imageID)
	{
		mImageID = imageID;
	}
	
	/**
	 * 获取图片名称
	 * @return
	 */
	public String getImageName(){
		return mImageName;
	}
	
	/**
	 * 获取图片ID
	 * @return
	 */
	public String getImageID(){
		return mImageID;
	}

}
