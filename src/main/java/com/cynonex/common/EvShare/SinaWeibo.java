/*
 * Keeps one Sina Weibo login per app type: a token, user id, creation time and lifetime, stored in
 * a private preferences file chosen by the type as four '='-separated fields. getInstance returns
 * null until initSinaWeibo has been given a non-null context. That context is cast to Activity for
 * the authorize dialog, so it must be one. setAppType switches the key pair and reloads that
 * type's stored login. The login counts only until creation time plus lifetime has passed, and
 * share2weibo posts only within that window.
 */
package com.cynonex.common.EvShare;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.cynonex.EvFramework.util.EvLog;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboDialogListener;
import com.weibo.net.WeiboException;

import java.io.File;

/**
 * Sina Weibo, written like RenrenShare: the token is kept in the preferences of the app type
 * (save_string = token=uid=createTimeMs=expiresMs), login goes through the SDK's authorize
 * dialog, share posts the text (with the picture when it exists).
 */
public class SinaWeibo {
    private final static String TAG = SinaWeibo.class.getSimpleName();
    private final static String DIANGE_KEY = "YOUR_SINA_DIANGE_APP_KEY";
    private final static String DIANGE_SECRET = "YOUR_SINA_DIANGE_APP_SECRET";
    private final static String KGE_KEY = "YOUR_SINA_KGE_APP_KEY";
    private final static String KGE_SECRET = "YOUR_SINA_KGE_APP_SECRET";
    private final static String SINA_DIANGE = "EvSINA_DIANGE";
    private final static String SINA_KGE = "EvSINA_KGE";
    private final static String KEY_SAVE_STRING = "save_string";
    private final static String DIV_STRING = "=";

    private static SinaWeibo mInstance = null;
    /**
     * Replaced on every initSinaWeibo call, even with null; the single instance then uses the
     * newest context for its preferences and the dialog.
     */
    private static Context m_context = null;
    private String API_KEY = DIANGE_KEY;
    private String SECRET_KEY = DIANGE_SECRET;
    private int m_AppType = 0;
    private String m_accessToken = null;
    private String m_uid = null;
    private long m_createTime = 0;
    private long m_expires = 0;

    private SinaWeibo() {
        // Loads the saved login of the default type 0 at once.
        getShare();
    }

    public static void initSinaWeibo(Context context) {
        m_context = context;
        if (m_context == null) {
            EvLog.e(TAG, "context is null!");
            return;
        }
        if (mInstance == null) {
            mInstance = new SinaWeibo();
        }
    }

    public static synchronized SinaWeibo getInstance() {
        // Reuses the stored context, so before a successful initSinaWeibo this logs an error and
        // returns null.
        initSinaWeibo(m_context);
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
        // Reloads from the new type's own preferences file, so each type keeps a separate login.
        getShare();
    }

    private SharedPreferences getPreferences() {
        return m_context.getSharedPreferences(m_AppType == 1 ? SINA_KGE : SINA_DIANGE, Context.MODE_PRIVATE);
    }

    private void getShare() {
        m_accessToken = null;
        m_uid = null;
        // A missing entry splits into one empty field, so only a complete four-field record loads;
        // otherwise token and uid stay null, which reads as logged out.
        String[] values = getPreferences().getString(KEY_SAVE_STRING, "").split(DIV_STRING);
        if (values.length == 4) {
            m_accessToken = values[0];
            m_uid = values[1];
            m_createTime = Long.valueOf(values[2]);
            m_expires = Long.valueOf(values[3]);
        }
    }

    private void saveShare(String token, String uid, long createTime, long expires) {
        m_accessToken = token;
        m_uid = uid;
        m_createTime = createTime;
        m_expires = expires;
        getPreferences().edit()
                .putString(KEY_SAVE_STRING, token + DIV_STRING + uid + DIV_STRING + createTime + DIV_STRING + expires)
                .commit();
    }

    public boolean isLogin() {
        // Example: created at 1000 ms with a 7200000 ms lifetime, the login holds until the clock
        // passes 7201000.
        return m_accessToken != null && m_createTime + m_expires >= System.currentTimeMillis();
    }

    public void Logout() {
        // Clears the whole preferences file of the current type, not only the token.
        getPreferences().edit().clear().commit();
        m_accessToken = null;
        m_uid = null;
    }

    public void checkWhenLoginWithWeibo() {
    }

    public boolean checkUser() {
        return isLogin();
    }

    public String getAccessToken() {
        return isLogin() ? m_accessToken : null;
    }

    public void toLogin(final LoginListener loginListener) {
        // Each of the three callbacks reports to loginListener; success is reported only when a
        // token came back.
        Weibo.getInstance().authorize((Activity) m_context, API_KEY, SECRET_KEY, new WeiboDialogListener() {
            @Override
            public void onComplete(Bundle values) {
                String token = values.getString("access_token");
                String uid = values.getString("uid");
                if (token != null)
                    saveShare(token, uid, System.currentTimeMillis(), Long.valueOf(values.getString("expires_in")) * 1000);
                if (loginListener != null)
                    loginListener.onLogin(uid, EvShare.ShareType.TYPE_SINA, token != null);
            }

            @Override
            public void onWeiboException(WeiboException e) {
                if (loginListener != null)
                    loginListener.onLogin(null, EvShare.ShareType.TYPE_SINA, false);
            }

            @Override
            public void onCancel() {
                if (loginListener != null)
                    loginListener.onLogin(null, EvShare.ShareType.TYPE_SINA, false);
            }
        });
    }

    /**
     * Not logged in: opens the login and shares nothing (false). Otherwise posts the text, with
     * the picture when pic names an existing file.
     */
    public boolean share2weibo(String text, String pic) throws WeiboException {
        if (!isLogin()) {
            // Starts the login with no listener, so the caller is not told when it ends and must
            // call share again.
            toLogin(null);
            return false;
        }
        // A null path, or one that is not a regular file, falls back to a text-only post.
        if (pic != null && new File(pic).isFile()) {
            Weibo.getInstance().upload(m_accessToken, text, pic);
        } else {
            Weibo.getInstance().update(m_accessToken, text);
        }
        return true;
    }
}
