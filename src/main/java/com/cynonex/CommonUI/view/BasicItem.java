/*
 * Holds the display data for one list row: a title, an optional subtitle, an image given as a
 * drawable id or a URL string, a color, and flags for clickability and an arrow. Each constructor
 * fills only the fields it takes and leaves the rest at their field defaults. So getDrawable and
 * getColor return -1, and getUrl and getSubtitle return null, when nothing was supplied. A caller
 * can also attach an ImageView and read it back later.
 */
package com.cynonex.CommonUI.view;

import android.widget.ImageView;

import com.cynonex.common.Interfaces.IListItem;

/**
 * 通用的简单实体类,可修改的属性：标题(必有)、副标题、图片、背景色、箭头等
 */
public class BasicItem implements IListItem
{
	private String mTitle;
	private String mSubtitle;
	private boolean mClickable = true; // 是否可点击
	/**
	 * Defaults to true, like mClickable, so every constructor yields a clickable row with an arrow
	 * until setClickable or setArrow changes it.
	 */
	private boolean existArrow = true;
	/**
	 * Stays -1 unless a drawable constructor or setDrawable sets it; the URL constructor leaves it
	 * at -1.
	 */
	private int mDrawable = -1;
	private String mUrl = null;
	private int mColor = -1;
	private ImageView imageView = null;

	/*************************************************************************/
	/** 自定义Item内容,通用型 */
	/*************************************************************************/
	/**
	 * 构造函数
	 * 
	 * @param _drawable
	 *            指定图片id
	 * @param _title
	 *            标题
	 * @param _subtitle
	 *            副标题
	 */
	public BasicItem(int _drawable, String _title, String _subtitle)
	{
		mDrawable = _drawable;
		mTitle = _title;
		mSubtitle = _subtitle;
	}

	public BasicItem(int _drawable, String _title, String _subtitle, int _color)
	{
		mDrawable = _drawable;
		mTitle = _title;
		mSubtitle = _subtitle;
		mColor = _color;
	}

	/**
	 * 构造函数
	 * 
	 * @param _title
	 *            标题
	 */
	public BasicItem(String _title)
	{
		mTitle = _title;
	}

	/**
	 * 构造函数
	 * 
	 * @param _title
	 *            标题
	 * @param _subtitle
	 *            副标题
	 */
	public BasicItem(String _title, String _subtitle)
	{
		mTitle = _title;
		mSubtitle = _subtitle;
	}

	/**
	 * 构造函数包含标题,副标题和背景色
	 * 
	 * @param _title
	 * @param _subtitle
	 * @param _color
	 */
	public BasicItem(String _title, String _subtitle, int _color)
	{
		mTitle = _title;
		mSubtitle = _subtitle;
		mColor = _color;
	}

	/**
	 * 构造函数
	 * 
	 * @param _url
	 *            Item的图片地址
	 * @param _title
	 *            列表Item标题
	 * @param _subtitle
	 *            列表Item副标题
	 */
	public BasicItem(String _url, String _title, String _subtitle)
	{
		// Only this constructor sets mUrl, and there is no setter, so the URL is fixed after
		// construction.
		mUrl = _url;
		mTitle = _title;
		mSubtitle = _subtitle;
	}

	/**
	 * Two-String constructors are chosen by the third argument's type: an int selects the color
	 * constructor and a boolean selects this one. A third String selects the URL constructor,
	 * where the first argument becomes the URL, not the title.
	 */
	public BasicItem(String _title, String _subtitle, boolean _clickable)
	{
		mTitle = _title;
		mSubtitle = _subtitle;
		mClickable = _clickable;
	}

	/*************************************************************************/
	/** Get Set方法 */
	/*************************************************************************/

	public int getDrawable()
	{
		return mDrawable;
	}

	public String getUrl()
	{
		return mUrl;
	}

	public void setDrawable(int drawable)
	{
		this.mDrawable = drawable;
	}

	public void setImageView(ImageView image)
	{
		this.imageView = image;
	}

	public ImageView getImageView()
	{
		return imageView;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public void setTitle(String title)
	{
		this.mTitle = title;
	}

	public String getSubtitle()
	{
		return mSubtitle;
	}

	public void setSubtitle(String summary)
	{
		this.mSubtitle = summary;
	}

	public int getColor()
	{
		return mColor;
	}

	public void setColor(int mColor)
	{
		this.mColor = mColor;
	}

	@Override
	public boolean isClickable()
	{
		return mClickable;
	}

	@Override
	public void setClickable(boolean clickable)
	{
		this.mClickable = clickable;
	}

	@Override
	public boolean hasArrow()
	{
		return existArrow;
	}
	
	@Override
	public void setArrow(boolean arrow)
	{
		this.existArrow = arrow;
	}

}
