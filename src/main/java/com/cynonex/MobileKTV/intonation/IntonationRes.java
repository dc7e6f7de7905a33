package com.cynonex.MobileKTV.intonation;

/**
 * 需要外部App实例化：应用启动时把资源id赋给这些变量，之前均为0，即为非法值
 */
public class IntonationRes
{
    // 跟唱页面背景
    public static int IntonationRes_intonation_page_bg = 0;
}
