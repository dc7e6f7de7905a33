/*
 * Records and checks a thirty-day window for a "room" stamp kept in a private SharedPreferences
 * file. setRoomTimeStamp writes both a formatted calendar stamp and the current epoch seconds,
 * while checkRoomTimeStampValidate reads only the epoch-seconds entry back and compares its age
 * against EXPIRES_IN.
 */
package com.cynonex.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.cynonex.EvFramework.util.EvLog;

import java.util.Calendar;

public class EvTimeStamp {
	
	// 单位是秒
	private static final long EXPIRES_IN = 60 * 60 * 24 * 30;
	
	private static final String PATH_ROOM_TIMESTAMP = "EvRoomTimeStamp";
	private static final String KEY_ROOM_TIMESTAMP = "TimeStamp";
	private static final String KEY_STORE_DATETIME = "DateTime";
	
	public static void setRoomTimeStamp(Context context) {
		SharedPreferences mSharedPreferences = context.getSharedPreferences(PATH_ROOM_TIMESTAMP, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(KEY_ROOM_TIMESTAMP, getTimeStamp());
		editor.putString(KEY_STORE_DATETIME, getCurTime());
		editor.commit();
	}
	
	public static String getRoomTimeStamp(Context context) {
		SharedPreferences mSharedPreferences = context.getSharedPreferences(PATH_ROOM_TIMESTAMP, Context.MODE_PRIVATE);
		String timestamp = mSharedPreferences.getString(KEY_ROOM_TIMESTAMP, null);
		return timestamp;
	}
	
	/**
	 * Concatenates two-character fields for year modulo 100, month, day of month, hour and minute
	 * into a ten-character string; the month is taken straight from Calendar.MONTH, which counts
	 * from zero.
	 */
	public static String getTimeStamp() {
		Calendar cal = Calendar.getInstance();
		
		String timestamp = getStringAsXX(cal.get(Calendar.YEAR) % 100);
		timestamp += getStringAsXX(cal.get(Calendar.MONTH));
		timestamp += getStringAsXX(cal.get(Calendar.DAY_OF_MONTH));
		timestamp += getStringAsXX(cal.get(Calendar.HOUR_OF_DAY));
		timestamp += getStringAsXX(cal.get(Calendar.MINUTE));
		EvLog.v("EvTimeStamp", "timestamp=" + timestamp);
		return timestamp;
	}
	
	public static String getCurTime() {
		
		return String.valueOf(System.currentTimeMillis() / 1000);
	}
	
	/**
	 * "%2d" right-aligns in a width of two using a space, so 7 becomes " 7" and 12 stays "12";
	 * values of 100 or more are not cut.
	 */
	private static String getStringAsXX(int i) {
		// "i" convert to "XX" like string type
		String mStr = String.format("%2d", i);
		return mStr;
	}
	
	/**
	 * The stored value is in epoch seconds, as written by getCurTime, so a value stored 29 days
	 * ago passes and one stored 30 days ago fails; a non-numeric string makes Long.valueOf throw
	 * NumberFormatException.
	 */
	private static boolean checkTimeStampValidate(String time) {
		long oldtime = Long.valueOf(time);
		long newtime = System.currentTimeMillis() / 1000;
		if (newtime - oldtime < EXPIRES_IN) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns false when setRoomTimeStamp has never run, because the DateTime entry is then
	 * absent.
	 */
	public static boolean checkRoomTimeStampValidate(Context context) {
		SharedPreferences mSharedPreferences = context.getSharedPreferences(PATH_ROOM_TIMESTAMP, Context.MODE_PRIVATE);
		String oldtime = mSharedPreferences.getString(KEY_STORE_DATETIME, null);
		if (oldtime != null) {
			return checkTimeStampValidate(oldtime);
		}
		return false;
	}
}
