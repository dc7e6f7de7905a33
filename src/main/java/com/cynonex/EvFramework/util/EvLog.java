/*
 * Static logging helper over android.util.Log. The a/e/w/i/d/v methods drop messages below a
 * global minimum level and prefix each message with the file, method and line of their caller,
 * found by walking the current thread's stack. Assert messages, stack traces and view trees always
 * log at ERROR and ignore that level. The remaining methods format rectangles, bitmaps, times,
 * visibility and measure specs as strings.
 */
package com.cynonex.EvFramework.util;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Log类
 * 提供DDMS工具的输出接口筛选功能：分ASSERT、ERROR、WARN、INFO、DEBUG、VERBOSE级别
 * 提供断言的功能，供开发阶段调试使用
 * 提供堆栈跟踪功能，供开发阶段调试使用
 * 提供窗口树查看功能，供开发阶段调试使用
 */
public class EvLog {
	/**
	 * These have the same values as android.util.Log's levels, so they pass straight to
	 * Log.println, and setLogLevel accepts only the range VERBOSE to ASSERT.
	 */
	public static final int VERBOSE = Log.VERBOSE;
	public static final int DEBUG = Log.DEBUG;
	public static final int INFO = Log.INFO;
	public static final int WARN = Log.WARN;
	public static final int ERROR = Log.ERROR;
	public static final int ASSERT = Log.ASSERT;
	
	// 此值可由外部应用定义
	private static String s_sTag = "#EvLog";
	
	// 此值可由外部应用定义，低于该级别的日志内容不输出
	private static int m_logLevel = VERBOSE;
	
	
	/**
	 * 设置TAG，该TAG为Log类的默认TAG
	 * @param tag
	 */
	public static void setTag(String tag)
	{
		if(tag == null)
		{
			// Null is stored as an empty string, so s_sTag itself is never null.
			s_sTag = "";
		}
		else
		{
			s_sTag = tag;
		}
	}
	
	
	/**
	 * 获取TAG
	 * @return
	 */
	public static String getTag()
	{
		return s_sTag;
	}

	
	/**
	 * 设置EvLog的日志级别，日志级别即可通过DDMS工具查看的内容
	 * @param level
	 */
	public static void setLogLevel(int level)
	{
		// 检查数据有效性
		if(level < VERBOSE || level > ASSERT)
		{
			// Out-of-range values leave the current level unchanged.
			return;
		}
		
		m_logLevel = level;
	}
	
	
	/**
	 * 获取EvLog的日志级别
	 * @return
	 */
	public static int getLogLevel()
	{
		return m_logLevel;
	}
	
	
	/**
	 * 检查某日志是否能被输出到DDMS工具
	 * @param level
	 * @return
	 */
	public static boolean isLogActive(int level)
	{
		// Applies the same test as _println, so callers can skip building a message that would be
		// filtered out.
		return level >= m_logLevel;
	}
	
	
	/**
	 * 以默认TAG输出Assert日志
	 * @param msg
	 * @return
	 */
	public static int a(String msg)
	{
		// The default-tag overloads read s_sTag on every call, so a later setTag takes effect for
		// them at once.
		return _println(ASSERT, s_sTag, msg);
	}
	
	
	/**
	 * 以指定TAG输出Assert日志
	 * @param tag
	 * @param msg
	 * @return
	 */
	public static int a(String tag, String msg)
	{
		return _println(ASSERT, tag, msg);
	}
	
	
	/**
	 * 以默认TAG输出Error日志
	 * @param msg
	 * @return
	 */
	public static int e(String msg)
	{
		return _println(ERROR, s_sTag, msg);
	}
	
	
	/**
	 * 以指定TAG输出Error日志
	 * @param tag
	 * @param msg
	 * @return
	 */
	public static int e(String tag, String msg)
	{
		return _println(ERROR, tag, msg);
	}
	
	
	/**
	 * 以默认TAG输出Warning日志
	 * @param msg
	 * @return
	 */
	public static int w(String msg)
	{
		return _println(WARN, s_sTag, msg);
	}
	
	
	/**
	 * 以指定TAG输出Warning日志
	 * @param tag
	 * @param msg
	 * @return
	 */
	public static int w(String tag, String msg)
	{
		return _println(WARN, tag, msg);
	}
	
	
	/**
	 * 以默认TAG输出Info日志
	 * @param msg
	 * @return
	 */
	public static int i(String msg)
	{
		return _println(INFO, s_sTag, msg);
	}
	
	
	/**
	 * 以指定TAG输出Info日志
	 * @param tag
	 * @param msg
	 * @return
	 */
	public static int i(String tag, String msg)
	{
		return _println(INFO, tag, msg);
	}
	
	
	/**
	 * 以默认TAG输出Debug日志
	 * @param msg
	 * @return
	 */
	public static int d(String msg)
	{
		return _println(DEBUG, s_sTag, msg);
	}
	
	
	/**
	 * 以指定TAG输出Debug日志
	 * @param tag
	 * @param msg
	 * @return
	 */
	public static int d(String tag, String msg)
	{
		return _println(DEBUG, tag, msg);
	}
	
	
	/**
	 * 以默认TAG输出Verbose日志
	 * @param msg
	 * @return
	 */
	public static int v(String msg)
	{
		return _println(VERBOSE, s_sTag, msg);
	}
	
	
	/**
	 * 以指定TAG输出Verbose日志
	 * @param tag
	 * @param msg
	 * @return
	 */
	public static int v(String tag, String msg)
	{
		return _println(VERBOSE, tag, msg);
	}
	
	
	/**
	 * 输出断言信息
	 * 默认断言等级为Error，断言信息TAG为默认TAG，建议仅在调试阶段调用
	 * @param assertMsg 断言信息
	 */
	public static void assertMsg(String assertMsg)
	{
		_printAssertMsg(s_sTag, assertMsg);
	}
	
	
	/**
	 * 输出断言信息
	 * 默认断言等级为Error，建议仅在调试阶段调用
	 * @param tag 断言信息TAG
	 * @param assertMsg 断言信息
	 */
	public static void assertMsg(String tag, String assertMsg)
	{
		_printAssertMsg(tag, assertMsg);
	}
	
	
	private static void _printAssertMsg(String tag, String assertMsg)
	{
		final int level = 4;
		// Index 4 skips the two stack-walk frames, this method and assertMsg, so the line names
		// whoever called assertMsg.
		StackTraceElement ste = Thread.currentThread().getStackTrace()[level];
		Log.e(tag, "====================  assert message   ====================");
		Log.e(tag, String.format("| called by %s [%s (%d)]", ste.getMethodName(), ste.getFileName(), ste.getLineNumber()));
		Log.e(tag, "| " + assertMsg);
		Log.e(tag, "====================  assert message   ====================");
	}
	
	
	private static int _println(int level, String tag, String sMsg)
	{
		if(level < m_logLevel)
		{
			// A filtered message returns 0 before any stack walk. Otherwise the result is the byte
			// count that Log.println returns.
			return 0;
		}
		
		return Log.println(level, tag, _formatMsg(sMsg));
	}
	
	
	/**
	 * 格式化Log，增加函数名、文件名、行号等debug信息
	 * @param sMsg
	 * @return
	 */
	private static String _formatMsg(String sMsg)
	{
		final int level = 5;
		// Index 5 skips the two stack-walk frames, _formatMsg, _println and the public a/e/w/i/d/v
		// method. Every public logger must call _println directly for this to name its caller.
		// A VM with one stack-walk frame has a stack one shorter: the last frame is then taken.
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		StackTraceElement ste = stack[Math.min(level, stack.length - 1)];
		return String.format("[%s %s (%d)] %s", ste.getFileName(), ste.getMethodName(), ste.getLineNumber(), sMsg);
	}
	
	
	public static String getCallerInfo()
	{
		// 获取上层调用堆栈信息
		final int level = 4;
		// Frames 0 and 1 are the stack walk and frame 2 is this method. If X calls getCallerInfo
		// and Y called X, index 4 reports Y. The fields print as method, file, line, unlike
		// _formatMsg's file, method, line.
		StackTraceElement ste = Thread.currentThread().getStackTrace()[level];
		
		// 生成格式化的堆栈信息字符串
		return String.format("[%s %s (%d)]", ste.getMethodName(), ste.getFileName(), ste.getLineNumber());
	}
	
	
	/**
	 * 输出堆栈跟踪信息
	 * 使用空TAG，跟踪级别为Error，输出全部堆栈跟踪信息，建议仅在调试阶段调用
	 */
	public static void printStackTrace()
	{
		// Ignores the log level, as every printStackTrace overload logs at ERROR.
		_printStackTrace("", 0, Integer.MAX_VALUE);
	}


	/**
	 * 输出堆栈跟踪信息
	 * 使用空TAG，跟踪级别为Error，输出全部堆栈跟踪信息，建议仅在调试阶段调用
	 * @param level	忽略的堆栈等级
	 */
	public static void printStackTrace(int level)
	{
		_printStackTrace("", level, Integer.MAX_VALUE);
	}
	

	/**
	 * 输出堆栈跟踪信息
	 * 使用空TAG，跟踪级别为Error，建议仅在调试阶段调用
	 * @param level	忽略的堆栈等级
	 * @param maxNum 输出的最大堆栈深度
	 */
	public static void printStackTrace(int level, int maxNum)
	{
		_printStackTrace("", level, maxNum);
	}
	

	/**
	 * 输出堆栈跟踪信息
	 * 默认跟踪级别为Error，建议仅在调试阶段调用
	 * @param maxNum 输出的最大堆栈深度
	 */
	public static void printStackTrace(String tag, int level, int maxNum)
	{
		_printStackTrace(tag, level, maxNum);
	}
	
	
	public static void _printStackTrace(String tag, int level, int maxNum)
	{
		assert(level >= 0);
		
		StackTraceElement[] ste = Thread.currentThread().getStackTrace();
		Log.e(tag, "==================== stack trace begin ====================");
		int num = 0;
		// Starting at 4 + level skips the stack-walk frames, _printStackTrace and the public
		// overload, so level 0 begins at that overload's caller. A direct call to _printStackTrace
		// also skips its own caller. num stops output after maxNum lines.
		for(int i = 4 + level; i < ste.length && num < maxNum; ++i, ++num)
		{
			Log.e(tag, String.format("|  %s [%s (%d)]", ste[i].getMethodName(), ste[i].getFileName(), ste[i].getLineNumber()));
		}
		Log.e(tag, "====================  stack trace end  ====================");
	}
	
	
	/**
	 * 输出Android应用的View树形图
	 * 使用空TAG，跟踪级别为Error，建议仅在调试阶段调用
	 * @param view 需要查看的View指针
	 */
	public static void printViewTree(View view)
	{
		printViewTree("", view);
	}
	
	
	/**
	 * 输出Android应用的View树形图
	 * 跟踪级别为Error，建议仅在调试阶段调用
	 * @param view 需要查看的View指针
	 */
	public static void printViewTree(String tag, View view)
	{
		Log.e(tag, "====================  view tree begin  ====================");
		_printViewTreeRecursion(tag, view, 0, 0);
		Log.e(tag, "====================   view tree end   ====================");
	}
	
	
	private static void _printViewTreeRecursion(String tag, View view, int depth, int index)
	{
		if(view == null)
		{
			Log.e(tag, "| null");
			return;
		}

		// Each depth level adds two spaces to show nesting, and index is the child's position
		// within its parent.
		String sIndent = "";
		for(int i = 0; i < depth; i++)
		{
			sIndent += "  ";
		}
		
		String sDetail = "";
		if(view.getTag() != null && view.getTag() instanceof String)
		{
			sDetail += " " + (String)view.getTag();
		}
		if(view instanceof TextView)
		{
			sDetail += " " + ((TextView)view).getText().toString();
		}
		
		// Example: an enabled, visible TextView showing Hi, at index 1 and depth 1, yields "| 1
		// [TextView XXXXXXXX (left, top, width, height) Hi]", where XXXXXXXX is its hashCode in
		// eight hex digits. A hidden or disabled view gets " Invisible", " Gone" or " Disabled"
		// after the bracket.
		Log.e(tag, String.format("|%2d %s[%s %08X (%d, %d, %d, %d)%s]%s%s", 
				index, sIndent, view.getClass().getSimpleName(), view.hashCode(), view.getLeft(), view.getTop(), view.getWidth(), view.getHeight(), sDetail, 
				view.getVisibility() == View.VISIBLE ? "" : " " + visibilityToString(view.getVisibility()), 
						view.isEnabled() ? "" : " Disabled"));
		
		if(view instanceof ViewGroup)
		{
			ViewGroup viewGroup = (ViewGroup)view;
			int n = viewGroup.getChildCount();
			for(int i = 0; i < n; i++)
			{
				// The walk is depth-first, so each subtree prints directly under its parent.
				_printViewTreeRecursion(tag, viewGroup.getChildAt(i), depth + 1, i);
			}
		}
	}
	
	
	/**
	 * 返回矩形的格式化字符串，点表示为(x,y)，矩形表示为(x,y,w,h)
	 * @param rect
	 * @return
	 */
	public static String rectToString(Rect rect)
	{
		// Right and bottom become width and height: Rect(10, 20, 110, 70) prints (10, 20, 100,
		// 50).
		return String.format("(%d, %d, %d, %d)", rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
	}
	
	
	/**
	 * 返回矩形的格式化字符串，点表示为(x,y)，矩形表示为(x,y,w,h)
	 * @param rect
	 * @return
	 */
	public static String rectFToString(RectF rect)
	{
		return String.format("(%f, %f, %f, %f)", rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
	}
	
	
	public static String imageToString(Bitmap image)
	{
		// A null bitmap prints as "null" instead of throwing.
		if(image == null)
		{
			return "null";
		}
		else
		{
			return String.format("size: (%d, %d), dpi: %d", image.getWidth(), image.getHeight(), image.getDensity());
		}
	}
	
	
	public static String curTimeToString()
	{
		// A new formatter is created per call, so no SimpleDateFormat instance, a class that is
		// not thread-safe, is shared between callers. Output is local time such as 14:05:09.123.
		SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss.SSS");
		return fmt.format(new Date());
	}
	
	
	public static String visibilityToString(int visibility)
	{
		if(visibility == View.VISIBLE)
		{
			return "Visible";
		}
		else if(visibility == View.INVISIBLE)
		{
			return "Invisible";
		}
		else if(visibility == View.GONE)
		{
			return "Gone";
		}
		else
		{
			// Values other than the three View constants still print, showing the raw number.
			return String.format("<unknown visibility %d>", visibility);
		}
	}
	
	
	public static String measureSpecToString(int measureSpec)
	{
		int mode = View.MeasureSpec.getMode(measureSpec);
		int size = View.MeasureSpec.getSize(measureSpec);
		
        if (mode == View.MeasureSpec.EXACTLY) 
        {
        	return String.format("(exactly %d)", size);
        } 
        else if (mode == View.MeasureSpec.AT_MOST) 
        {
        	return String.format("(at most %d)", size);
        } 
        else if (mode == View.MeasureSpec.UNSPECIFIED)
        {
        	return String.format("(unspecified %d)", size);
        } 
        else 
        {
            // An unrecognized mode prints the size, not the mode, in decimal and hex.
            return String.format("<unknown spec: %d(0x%08X)>", size, size);
        }
	}
}
