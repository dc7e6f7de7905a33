/*
 * Public static slots into which the host app assigns resource IDs for top-bar dialog and
 * square-screen top views.
 */
package com.cynonex.CommonUI;

/**
 * 需要外部App实例化。将实例化的值赋值给相应变量前，系统中使用的值均为0，即为非法值
 */
public class CommonRes {
	// 顶部弹出Dialog窗口样式
	public static int CommonRes_topview_dropdown = 0;
	public static int CommonRes_topview_bg = 0;
	public static int CommonRes_topview_btn = 0;
	public static int CommonRes_topview_btn_back = 0;
	
	// 正方形屏幕顶部背景、按钮
	public static int CommonRes_qrcode_topview_bg_90 = 0;
	public static int CommonRes_qrcode_topview_input_btn_90 = 0;
	public static int CommonRes_qrcode_topview_btn_back_90 = 0;
}
