/*
 * Keeps one Tencent Weibo login per app type as an OAuthV2 object plus its creation time and
 * lifetime, stored in that type's private preferences as four '='-separated fields. Login takes
 * two calls. toLogin remembers the listener and starts the SDK's authorize activity for result,
 * and setAccessToken must later receive the OAuthV2 that came back so it can store it and notify.
 * The context given to initTencentWeibo must be an Activity for that launch. share2weibo posts
 * only while the stored login is unexpired and reports failure in a toast, not to the caller.
 */
package com.cynonex.common.EvShare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.EvFramework.util.EvToast;
import com.tencent.weibo.api.TAPI;
import com.tencent.weibo.oauthv2.OAuthV2;
import com.tencent.weibo.webview.OAuthV2AuthorizeWebView;

import org.json.JSONObject;

import java.io.File;

/**
 * Tencent Weibo, written like RenrenShare: the token is kept in the preferences of the app type
 * (save_string = token=openid=createTimeMs=expiresMs). Login starts the SDK's authorize screen
 * for result (request 12); the controller hands its "oauth" result back to setAccessToken.
 */
public class TencentWeiBo {
    private final static String TAG = TencentWeiBo.class.getSimpleName();
    /**
     * Public so the activity that receives the result can match this request.
     */
    public static final int REQUEST_CODE = 12;
    private final static String REDIRECT_URI = "YOUR_REDIRECT_URI";
    private final static String DIANGE_KEY = "YOUR_TENCENT_DIANGE_APP_KEY";
    private final static String DIANGE_SECRET = "YOUR_TENCENT_DIANGE_APP_SECRET";
    private final static String KGE_KEY = "YOUR_TENCENT_KGE_APP_KEY";
    private final static String KGE_SECRET = "YOUR_TENCENT_KGE_APP_SECRET";
    private final static String TENCENT_DIANGE = "EvTENCENT_DIANGE";
    private final static String TENCENT_KGE = "EvTENCENT_KGE";
    private final static String KEY_SAVE_STRING = "save_string";
    private final static String DIV_STRING = "=";
    private final static String SHARE2TENCENT_FAIL = "分享到腾讯微博：失败！";

    private static TencentWeiBo mInstance = null;
    private static Context m_context = null;
    private String API_KEY = DIANGE_KEY;
    private String SECRET_KEY = DIANGE_SECRET;
    private int m_AppType = 0;
    private OAuthV2 m_oAuth = null;
    private long m_createTime = 0;
    private long m_expires = 0;
    /**
     * Kept from toLogin until setAccessToken; a later toLogin replaces it, and the login started
     * by share2weibo sets it to null.
     */
    private LoginListener m_listener = null;

    private TencentWeiBo() {
        getShare();
    }

    public static void initTencentWeibo(Context context) {
        m_context = context;
        if (m_context == null) {
            EvLog.e(TAG, "context is null!");
            return;
        }
        if (mInstance == null) {
            mInstance = new TencentWeiBo();
        }
    }

    public static synchronized TencentWeiBo getInstance() {
        // Reuses the stored context, so it returns null until initTencentWeibo has had a non-null
        // context.
        initTencentWeibo(m_context);
        return mInstance;
    }

    public void setAppType(int type) {
        if (type == 0) {
            API_KEY = DIANGE_KEY;
            SECRET_KEY = DIANGE_SECRET;
        } else if (type == 1) {
            API_KEY = KGE_KEY;
            SECRET_KEY = KGE_SECRET;
        } else {
            // Types other than 0 and 1 leave the keys, the type and the loaded login unchanged.
            return;
        }
        m_AppType = type;
        // Reloads from the new type's preferences file, so each type keeps its own login.
        getShare();
    }

    private SharedPreferences getPreferences() {
        return m_context.getSharedPreferences(m_AppType == 1 ? TENCENT_KGE : TENCENT_DIANGE, Context.MODE_PRIVATE);
    }

    private OAuthV2 newOAuth() {
        // Each OAuthV2 carries the redirect URI and the current type's key pair, so a type switch
        // affects only objects made after it.
        OAuthV2 oAuth = new OAuthV2(REDIRECT_URI);
        oAuth.setClientId(API_KEY);
        oAuth.setClientSecret(SECRET_KEY);
        return oAuth;
    }

    private void getShare() {
        m_oAuth = null;
        String[] values = getPreferences().getString(KEY_SAVE_STRING, "").split(DIV_STRING);
        // Only a complete four-field record rebuilds an OAuthV2; status 0 marks it authorized, the
        // same value setAccessToken checks.
        if (values.length == 4) {
            m_oAuth = newOAuth();
            m_oAuth.setAccessToken(values[0]);
            m_oAuth.setOpenid(values[1]);
            m_oAuth.setStatus(0);
            m_createTime = Long.valueOf(values[2]);
            m_expires = Long.valueOf(values[3]);
        }
    }

    public boolean isLogin() {
        // An OAuth object alone is not enough: createTime plus expires, both in milliseconds, must
        // not have passed yet.
        return m_oAuth != null && m_createTime + m_expires >= System.currentTimeMillis();
    }

    public void Logout() {
        // Clears the whole preferences file of the current type.
        getPreferences().edit().clear().commit();
        m_oAuth = null;
    }

    public void checkWhenLoginWithWeibo() {
    }

    public boolean checkUser() {
        return isLogin();
    }

    public String getAccessToken() {
        // Null once the login has expired, even though m_oAuth still holds the old token.
        return isLogin() ? m_oAuth.getAccessToken() : null;
    }

    public String getApiSecret() {
        return SECRET_KEY;
    }

    public void toLogin(LoginListener loginListener) {
        m_listener = loginListener;
        Intent intent = new Intent(m_context, OAuthV2AuthorizeWebView.class);
        // The authorize screen gets a fresh, unauthorized OAuthV2 under the extra "oauth".
        intent.putExtra("oauth", newOAuth());
        ((Activity) m_context).startActivityForResult(intent, REQUEST_CODE);
    }

    /** The authorize screen's result: keeps the token and tells the pending login listener. */
    public void setAccessToken(OAuthV2 oAuth) {
        // A null result, a nonzero status or a missing token counts as failure, and the previous
        // login is then kept.
        boolean ok = oAuth != null && oAuth.getStatus() == 0 && oAuth.getAccessToken() != null;
        if (ok) {
            m_oAuth = oAuth;
            m_createTime = System.currentTimeMillis();
            // getExpiresIn is text in seconds; "604800" becomes 604800000 ms.
            m_expires = Long.valueOf(oAuth.getExpiresIn()) * 1000;
            getPreferences().edit().putString(KEY_SAVE_STRING, oAuth.getAccessToken() + DIV_STRING
                    + oAuth.getOpenid() + DIV_STRING + m_createTime + DIV_STRING + m_expires).commit();
        }
        // On success the listener gets the openid, otherwise null. The listener is not cleared, so
        // another call would notify it again.
        if (m_listener != null) {
            m_listener.onLogin(ok ? oAuth.getOpenid() : null, EvShare.ShareType.TYPE_TENCENT, ok);
        }
    }

    /**
     * Not logged in: opens the login and shares nothing. Otherwise posts the text, with the
     * picture when pic names an existing file; a post the service refuses or that fails is told
     * in a toast, as RenrenShare does.
     */
    public void share2weibo(String text, String pic) {
        if (!isLogin()) {
            // Passes no listener, so a listener from an earlier toLogin is dropped and the post is
            // not retried after login.
            toLogin(null);
            return;
        }
        boolean ok = false;
        try {
            String answer;
            if (pic != null && new File(pic).isFile()) {
                // Both calls ask for a JSON answer, which is parsed below.
                answer = new TAPI().addPic(m_oAuth, "json", text, "127.0.0.1", pic);
            } else {
                answer = new TAPI().add(m_oAuth, "json", text, "127.0.0.1");
            }
            // The service answers ret 0 for a published post.
            ok = new JSONObject(answer).optInt("ret", -1) == 0;
        } catch (Exception e) {
            EvLog.e(TAG, "share failed: " + e);
        }
        // Failure covers a ret other than 0, a missing ret (read as -1), an answer that cannot be
        // parsed and any exception from the call.
        if (!ok) {
            EvToast.show(m_context, SHARE2TENCENT_FAIL, EvToast.LENGTH_SHORT);
        }
    }
}
