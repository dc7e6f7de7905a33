/*
 * Stand-in of the Tencent Weibo SDK's authorize screen (sign-in service; no network). It grants
 * at once: the "oauth" extra comes back, result code 2, with a token of the stand-in service.
 */
package com.tencent.weibo.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.weibo.oauthv2.OAuthV2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class OAuthV2AuthorizeWebView extends Activity
{
    public static final int RESULT_CODE = 2;
    private static final AtomicLong NEXT_ID = new AtomicLong(300000);
    /** The service side: token → openid. */
    public static final Map<String, String> TOKENS = new ConcurrentHashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        OAuthV2 oAuth = (OAuthV2) getIntent().getSerializableExtra("oauth");
        String openid = "qq" + NEXT_ID.incrementAndGet();
        String token = "tencent-" + oAuth.getClientId() + "-" + openid;
        TOKENS.put(token, openid);
        oAuth.setAccessToken(token);
        oAuth.setOpenid(openid);
        oAuth.setExpiresIn(String.valueOf(30L * 24 * 3600));
        oAuth.setStatus(0);
        setResult(RESULT_CODE, new Intent().putExtra("oauth", oAuth));
        finish();
    }
}
