/*
 * Stand-in of the Tencent Weibo SDK's post API (share service; no network). It accepts only
 * tokens of the stand-in authorize screen and keeps what is posted in POSTS.
 */
package com.tencent.weibo.api;

import com.tencent.weibo.oauthv2.OAuthV2;
import com.tencent.weibo.webview.OAuthV2AuthorizeWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TAPI
{
    /** What the service published: "status:text" or "photo:text:path". */
    public static final List<String> POSTS = Collections.synchronizedList(new ArrayList<String>());

    private static String answer(OAuthV2 oAuth, String post) throws Exception
    {
        if (oAuth.getAccessToken() == null || !OAuthV2AuthorizeWebView.TOKENS.containsKey(oAuth.getAccessToken()))
        {
            return "{\"ret\":3,\"msg\":\"invalid token\"}";
        }
        POSTS.add(post);
        return "{\"ret\":0,\"data\":{\"id\":\"" + POSTS.size() + "\"}}";
    }

    public String add(OAuthV2 oAuth, String format, String content, String clientip) throws Exception
    {
        return answer(oAuth, "status:" + content);
    }

    public String addPic(OAuthV2 oAuth, String format, String content, String clientip, String picpath)
            throws Exception
    {
        if (!new File(picpath).isFile())
        {
            return "{\"ret\":1,\"msg\":\"no picture\"}";
        }
        return answer(oAuth, "photo:" + content + ":" + picpath);
    }
}
