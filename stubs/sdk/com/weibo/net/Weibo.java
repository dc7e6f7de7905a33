/*
 * Stand-in of the Sina Weibo SDK (sign-in and share service; no network). authorize grants at
 * once with a token of its own; update and upload accept only such tokens and keep what is
 * posted in POSTS so that a share can be seen.
 */
package com.weibo.net;

import android.app.Activity;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Weibo
{
    private static final long EXPIRES_IN = 30L * 24 * 3600;
    private static final AtomicLong NEXT_UID = new AtomicLong(100000);
    private static final Map<String, Long> TOKENS = new ConcurrentHashMap<String, Long>();
    /** What the service published: "status:text" or "photo:text:path". */
    public static final List<String> POSTS = Collections.synchronizedList(new ArrayList<String>());
    private static Weibo instance;

    public static synchronized Weibo getInstance()
    {
        if (instance == null)
        {
            instance = new Weibo();
        }
        return instance;
    }

    public void authorize(Activity activity, String appKey, String appSecret, WeiboDialogListener listener)
    {
        long uid = NEXT_UID.incrementAndGet();
        String token = "sina-" + appKey + "-" + uid;
        TOKENS.put(token, uid);
        Bundle values = new Bundle();
        values.putString("access_token", token);
        values.putString("expires_in", String.valueOf(EXPIRES_IN));
        values.putString("uid", String.valueOf(uid));
        listener.onComplete(values);
    }

    private void check(String token) throws WeiboException
    {
        if (token == null || !TOKENS.containsKey(token))
        {
            throw new WeiboException("21332 invalid_access_token");
        }
    }

    public String update(String token, String status) throws WeiboException
    {
        check(token);
        POSTS.add("status:" + status);
        return "{\"id\":" + POSTS.size() + "}";
    }

    public String upload(String token, String status, String file) throws WeiboException
    {
        check(token);
        if (!new File(file).isFile())
        {
            throw new WeiboException("no picture " + file);
        }
        POSTS.add("photo:" + status + ":" + file);
        return "{\"id\":" + POSTS.size() + "}";
    }
}
