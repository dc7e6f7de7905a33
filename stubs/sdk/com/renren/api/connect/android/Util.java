/*
 * Stand-in of the Renren Connect SDK's HTTP helper. It reaches no network: it answers the one
 * call the app makes, the exchange of an access token for a session
 * (.../renren_api/session_key), from the stand-in service's tokens (see Renren).
 */
package com.renren.api.connect.android;

import android.os.Bundle;

import java.util.UUID;

public class Util
{
    private static final long EXPIRES_IN = 30L * 24 * 3600;

    public static String openUrl(String url, String method, Bundle params)
    {
        if (!url.endsWith("/renren_api/session_key") || !"POST".equals(method))
        {
            return "{\"error\":\"unsupported_request\"}";
        }
        Long uid = Renren.TOKENS.get(String.valueOf(params.getString("oauth_token")));
        if (uid == null)
        {
            return "{\"error\":\"invalid_token\"}";
        }
        String sessionKey = UUID.randomUUID().toString();
        Renren.SESSIONS.put(sessionKey, uid);
        return "{\"renren_token\":{\"session_key\":\"" + sessionKey + "\",\"session_secret\":\""
                + UUID.randomUUID() + "\",\"expires_in\":" + EXPIRES_IN + "},\"user\":{\"id\":" + uid + "}}";
    }
}
