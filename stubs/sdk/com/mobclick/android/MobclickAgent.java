/*
 * Stand-in for the Umeng analytics SDK (not served by any registry): the members the app calls,
 * which record nothing. Every call accepts a null Context.
 */
package com.mobclick.android;

import android.content.Context;

import java.util.Map;

public class MobclickAgent
{
    public static void setDebugMode(boolean debug)
    {
    }

    public static void update(Context context)
    {
    }

    public static void onError(Context context)
    {
    }

    public static void updateOnlineConfig(Context context)
    {
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map)
    {
    }

    public static void onKVEventBegin(Context context, String eventId, Map<String, String> map, String flag)
    {
    }

    public static void onKVEventEnd(Context context, String eventId, String flag)
    {
    }

    public static void onResume(Context context)
    {
    }

    public static void onResume(Context context, String page, String page1)
    {
    }

    public static void onPause(Context context)
    {
    }

    public static void onEventBegin(Context context, String eventId)
    {
    }

    public static void onEventEnd(Context context, String eventId)
    {
    }

    public static void onEventDuration(Context context, String eventId, Map<String, String> map, long duration)
    {
    }
}
