package com.cynonex.EvFramework.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * 皮肤包管理器
 */
public class EvSkinManager {
	/**
	 * setContext must be called before any getter. Assertions are usually disabled, so a missing
	 * context shows up as NullPointerException.
	 */
	private static Context s_context = null;
	
	
	/**
	 * 设置上下文
	 * @param context
	 */
	public static void setContext(Context context)
	{
		s_context = context;
	}
	
	
	/**
	 * 获取图片资源
	 * @param drawableId 图片资源ID
	 * @return 读取到的图片资源
	 */
	public static Drawable getDrawable(int drawableId)
	{
		// 检查数据有效性
		assert(s_context != null);
		
		// 返回图片资源
		return s_context.getResources().getDrawable(drawableId);
	}
	
	
	/**
	 * 获取布局资源
	 * @param layoutId 布局资源ID
	 * @return 读布局资源
	 */
	public static View inflate(int layoutId)
	{
		// 检查数据有效性
		assert(s_context != null);
		
		// 返回布局
		return View.inflate(s_context, layoutId, null);
	}
	
	
	public static Resources getResources()
	{
		// 检查数据有效性
		assert(s_context != null);
		
		// 返回资源
		return s_context.getResources();
	}
}
