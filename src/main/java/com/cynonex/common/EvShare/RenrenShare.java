/*
 * Keeps one Renren login for the app and uses it to post status text or photos to Renren. Login
 * goes through toLogin, which runs the SDK authorization and then exchangeSessionKey, which swaps
 * the OAuth token for a session key and hands it to saveShare. saveShare copies the session into
 * the fields, into the shared Renren client through updateRenren, and into a preferences file
 * chosen by the app type. getShare reloads that record when the object is built or the app type
 * changes, so isLogin can answer from the saved expiry alone. The share methods check isLogin
 * first; if it is false they start a login and post nothing.
 */
package com.cynonex.common.EvShare;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.EvFramework.util.EvToast;
import com.renren.api.connect.android.AuthorizationHelper;
import com.renren.api.connect.android.Renren;
import com.renren.api.connect.android.Util;
import com.renren.api.connect.android.exception.RenrenAuthError;
import com.renren.api.connect.android.exception.RenrenError;
import com.renren.api.connect.android.exception.RenrenException;
import com.renren.api.connect.android.photos.PhotoUploadRequestParam;
import com.renren.api.connect.android.photos.PhotoUploadResponseBean;
import com.renren.api.connect.android.status.StatusSetRequestParam;
import com.renren.api.connect.android.status.StatusSetResponseBean;
import com.renren.api.connect.android.users.UserInfo;
import com.renren.api.connect.android.users.UsersGetInfoRequestParam;
import com.renren.api.connect.android.view.RenrenAuthListener;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class RenrenShare {

	private final static String DIANGE_KEY = "YOUR_RENREN_DIANGE_API_KEY";
	private final static String DIANGE_SECRET = "YOUR_RENREN_DIANGE_SECRET";
	private final static String DIANGE_APP_ID = "YOUR_RENREN_DIANGE_APP_ID";

	private final static String DIV_STRING = "=";
	/**
	 * Credentials in use; setAppType swaps these between the two static sets, and every Renren
	 * client built later uses them.
	 */
	private String API_KEY = DIANGE_KEY;
	private String SECRET_KEY = DIANGE_SECRET;
	private String APP_ID = DIANGE_APP_ID;
	private final static String KGE_KEY = "YOUR_RENREN_KGE_API_KEY";
	private final static String KGE_SECRET = "YOUR_RENREN_KGE_SECRET";
	private final static String KGE_APP_ID = "YOUR_RENREN_KGE_APP_ID";

	
	private final static String RENREN_KGE = "EvRENREN_KGE";
	private final static String RENREN_DIANGE = "EvRENREN_DIANGE";

	private final static String SHARE2RENREN_OK = "\u5206\u4eab\u5230\u4eba\u4eba\u7f51\uff1a\u6210\u529f\uff01";
	private final static String SHARE2RENREN_FAIL = "\u5206\u4eab\u5230\u4eba\u4eba\u7f51\uff1a\u5931\u8d25\uff01";
	
	private final static String TAG = RenrenShare.class.getSimpleName();
	private static RenrenShare mInstance = null;
	/**
	 * Static and shared by all callers; both the constructor and initRenrenShare overwrite it, and
	 * toLogin casts it to Activity.
	 */
	private static Context m_context = null;
	private final static String permissions[] = { "photo_upload", "status_update",
			"read_user_album" };
	private static Renren mRenren = null;
	private String m_accessToken = null;
	private String m_uid = null;
	private String m_sessionKey = null;
	private String m_sessionSecret = null;
	private long m_sessionCreateTime = 0;
	private long m_expires = 0;
	/**
	 * App type 0 or 1; it picks both the credential set and the preferences file that holds the
	 * session.
	 */
	private int m_AppType=0; //类型：0：点歌，1：卡歌
	
	private final static String KEY_SAVE_STRING="save_string";

	private final static String SESSION_KEY_URL = "http://graph.renren.com/renren_api/session_key";

	public RenrenShare(Context context) {
		m_context = context;
		mRenren = new Renren(API_KEY, SECRET_KEY, APP_ID, m_context);
		
		getShare();
		EvLog.v(TAG, "renren share init ok!");
	}

	/**
	 * Must first be called with a non-null context; until then getInstance passes the stored null
	 * back in and returns null.
	 */
	public static void initRenrenShare(Context context) {
		m_context = context;
		if (m_context == null) {
			EvLog.e(TAG, "context is null!");
			return;
		}

		if (mInstance == null) {
			mInstance = new RenrenShare(m_context);
		}
	}

	public static synchronized RenrenShare getInstance() {
		initRenrenShare(m_context);
		return mInstance;
	}
	
	/**
	 * Types other than 0 or 1 return with nothing changed. m_AppType is set before getShare so the
	 * session is reloaded from the new type's own preferences file, not the old one.
	 */
	public void setAppType(int type)
	{
		if (type==0)
		{
			API_KEY=DIANGE_KEY;
			SECRET_KEY=DIANGE_SECRET;
			APP_ID=DIANGE_APP_ID;
		}
		else if (type==1)
		{
			API_KEY=KGE_KEY;
			SECRET_KEY=KGE_SECRET;
			APP_ID=KGE_APP_ID;
		}
		else
		{
			return;
		}
		
		m_AppType=type;
		m_accessToken=null;
		m_uid=null;
		m_sessionKey=null;
		m_sessionSecret=null;
		m_sessionCreateTime=0;
		m_expires=0;
		mRenren=new Renren(API_KEY, SECRET_KEY, APP_ID, m_context);
		getShare();
	}

	private String getSharePath()
	{
		if (m_AppType==0)
		{
			return RENREN_DIANGE;
		}
		else if (m_AppType==1)
		{
			return RENREN_KGE;
		}
		
		return RENREN_DIANGE;
	}
	
	/**
	 * Reads the record saveShare writes and splits it on "=". A record that does not split into
	 * exactly six parts is ignored, and the instance stays logged out.
	 */
	private void getShare()
	{
		String value=getSharedPreferencesValue(KEY_SAVE_STRING);
		if (value.length()>0)
		{
			String[] spildedStrings=value.split(DIV_STRING);
			
			if (spildedStrings.length==6)
			{
				 m_accessToken=spildedStrings[0];
				 m_uid=spildedStrings[1];
				 m_sessionKey=spildedStrings[2];
				 m_sessionSecret=spildedStrings[3];
				 m_sessionCreateTime=Long.valueOf(spildedStrings[4]);
				 m_expires=Long.valueOf(spildedStrings[5]);
				 
				 updateRenren();
			}
		}
	}
	
	/**
	 * Example: token "t", uid 42, key "k", secret "s", create 1000000, expires 3600000 is stored
	 * as "t=42=k=s=1000000=3600000".
	 */
	private void saveShare(String access_token,long mid,String sessionKey,String sessionSecret,long createTime,long expires)
	{
		m_accessToken=access_token;
		m_uid=String.valueOf(mid);
		m_sessionKey=sessionKey;
		m_sessionSecret=sessionSecret;
		m_sessionCreateTime=createTime;
		m_expires=expires;
		
		updateRenren();
		
		String value=access_token;
		value+=DIV_STRING;
		value+=String.valueOf(mid);
		value+=DIV_STRING;
		value+=sessionKey;
		value+=DIV_STRING;
		value+=sessionSecret;
		value+=DIV_STRING;
		value+=String.valueOf(createTime);
		value+=DIV_STRING;
		value+=String.valueOf(expires);
		
		saveSharedPreferencesValue(KEY_SAVE_STRING,value);
		
		EvLog.w("test", "save:"+m_uid);
	}
	
	/**
	 * Pushes the current fields into the Renren client, rebuilding the client if Logout cleared
	 * it.
	 */
	private void updateRenren()
	{
		Renren.RenrenParam param=new Renren.RenrenParam();
		param.accessToken=m_accessToken;
		param.apiKey=API_KEY;
		param.appId=APP_ID;
		param.secret=SECRET_KEY;
		param.uid=Long.valueOf(m_uid);
		param.sessionKey=m_sessionKey;
		param.sessionSecret=m_sessionSecret;
		param.sessionCreateTime=m_sessionCreateTime;
		param.expires=m_expires;
		
		if (mRenren==null)
		{
			mRenren = new Renren(API_KEY, SECRET_KEY, APP_ID, m_context);
		}
		
		mRenren.updateAccessToken(m_accessToken, param);
	}
	
	public void checkWhenLoginWithWeibo() {

	}

	// 检查当前用户登录状态
	public boolean checkUser() {
		boolean isLogin = isLogin();

		return isLogin;
	}
	
	
	/**
	 * Returns "" when the key is missing, which getShare treats as no saved session.
	 */
	private String getSharedPreferencesValue(String key)
	{
		SharedPreferences sharedPreferences = m_context.getSharedPreferences(getSharePath(), Context.MODE_PRIVATE); 
		String value = sharedPreferences.getString(key, ""); 
		return value;
	}
	
	private void saveSharedPreferencesValue(String key,String value)
	{
		 SharedPreferences sharedPreferences = m_context.getSharedPreferences(getSharePath(), Context.MODE_PRIVATE); 
		 SharedPreferences.Editor editor = sharedPreferences.edit(); 
		 editor.putString(key, value); 
		 editor.commit(); 
	}
	
	private void ClearSharedPreferencesValue()
	{
		 SharedPreferences sharedPreferences = m_context.getSharedPreferences(getSharePath(), Context.MODE_PRIVATE); 
		 SharedPreferences.Editor editor = sharedPreferences.edit(); 
		 editor.clear();
		 editor.commit(); 
	}

	public String getUid() {
		return m_uid;
	}

	/**
	 * Asks for the stored uid only and returns the first user in the reply.
	 */
	public UserInfo getUserInfo() throws RenrenException, Throwable {

		String userId = getUid();
		UsersGetInfoRequestParam param = new UsersGetInfoRequestParam(
				new String[] { userId });
		UserInfo userInfo = mRenren.getUsersInfo(param).getUsersInfo().get(0);

		return userInfo;

	}

	public  String getAccessToken() {

		String share = null;

		if (!isLogin()) {
			return share;
		}

		if (m_accessToken == null) {
			m_accessToken = mRenren.getAccessToken();
		}
		
		share=m_accessToken;
		
		return share;

	}

	/**
	 * Both times are in milliseconds. Example: created at 1000000 with expires 3600000 stays
	 * logged in until the clock passes 4600000.
	 */
	public boolean isLogin() {
		if (m_accessToken == null) {
			EvLog.v(TAG, "current : m_accessToken null");
			return false;
		}

		long currentTime = System.currentTimeMillis();
		EvLog.v(TAG, "current=" + currentTime);
		EvLog.v(TAG, "create =" + m_sessionCreateTime);
		EvLog.v(TAG, "expires=" + m_expires);

		if ((m_sessionCreateTime + m_expires) < currentTime) {
			EvLog.v(TAG, "current : time out");

			return false;
		} else {
			EvLog.v(TAG, "current : login");
			return true;
		}

	}
	
	/**
	 * Wipes only the preferences file of the current app type. The session key fields stay set,
	 * but the null token makes isLogin return false.
	 */
	public void Logout()
	{
		EvLog.v(TAG, "renren share log out!");
		if (mRenren!=null)
		{
			mRenren.logout(m_context);
		}
		
		ClearSharedPreferencesValue();
		
		mRenren=null;
		m_accessToken=null;
		m_uid=null;
	}
	
	/**
	 * m_context must be an Activity, or the cast throws ClassCastException. Errors, a cancelled
	 * login and a cancelled authorization all report failure with a null uid.
	 */
	public void toLogin(final LoginListener loginListener)
	{
		if (mRenren==null)
		{
			mRenren = new Renren(API_KEY, SECRET_KEY, APP_ID, m_context);
		}

		AuthorizationHelper.check(mRenren, (Activity) m_context, permissions,
				new RenrenAuthListener() {

					@Override
					public void onRenrenAuthError(RenrenAuthError renrenAuthError) {
						if (loginListener != null)
							loginListener.onLogin(null, EvShare.ShareType.TYPE_RENREN, false);
					}

					@Override
					public void onComplete(Bundle values) {
						String access_token = null;
						if (values != null) {
							access_token = values
									.getString("access_token");
						} else {
							access_token = mRenren.getAccessToken();
						}

						// exchangeSessionKey updates m_accessToken only when the exchange
						// succeeds, so comparing it with the returned token shows whether the new
						// session was saved.
						exchangeSessionKey(access_token);
						
						boolean ok = access_token != null && access_token.equals(m_accessToken) && isLogin();
						String uid = ok ? m_uid : null;
						if (loginListener != null)
							loginListener.onLogin(uid, EvShare.ShareType.TYPE_RENREN, ok);
					}

					@Override
					public void onCancelLogin() {
						if (loginListener != null)
							loginListener.onLogin(null, EvShare.ShareType.TYPE_RENREN, false);
					}

					@Override
					public void onCancelAuth(Bundle values) {
						if (loginListener != null)
							loginListener.onLogin(null, EvShare.ShareType.TYPE_RENREN, false);
					}
				});

	}

	/**
	 * Does nothing for a null or empty token. On an error reply or a reply that is not valid JSON
	 * it only logs, and the previous session stays in place.
	 */
	private  void exchangeSessionKey(String access_token) {
		if (access_token == null || access_token.length() < 1) {
			return;
		}

		Bundle b = new Bundle();
		b.putString("oauth_token", access_token);

		String jsonSessionKey = Util.openUrl(SESSION_KEY_URL, "POST", b);
		try {
			JSONObject object = new JSONObject(jsonSessionKey);
			// With null as the fallback, a reply without an "error" field yields null and parsing
			// goes on.
			String error = object.optString("error", null);
			if (error != null) {

				throw new RenrenError(object.toString());

			}
			String sessionKey = object.getJSONObject("renren_token").getString(
					"session_key");
			String sessionSecret = object.getJSONObject("renren_token")
					.getString("session_secret");
			long uid = object.getJSONObject("user").getLong("id");

			// The server gives expires_in in seconds; multiplying by 1000 puts it in the same
			// milliseconds as the creation timestamp, e.g. 3600 becomes 3600000.
			long expires = object.getJSONObject("renren_token").getLong(
					"expires_in") * 1000;

			long timestamp = System.currentTimeMillis();

			saveShare(access_token, uid, sessionKey, sessionSecret, timestamp,
					expires);

			EvLog.i(TAG, "---login success"
					+ " expires:" + expires
					+ " uid:" + uid);
		} catch (JSONException e) {

			EvLog.e(TAG, "session key parse failed: " + e.getMessage());

		} catch (RenrenError e) {

			EvLog.e(TAG, "session key error: " + e.getMessage());

		}
	}

	public void toLogin() {

		toLogin(null);
	}

	/**
	 * Exceptions from the photo upload go to the caller, unlike the text-only overload, which
	 * catches them and shows the failure toast.
	 */
	public void share2renren(String text, String pathPic)
			throws RenrenException, Throwable {

		EvLog.v(TAG, "share2renren:" + text);

		// When not logged in this starts a login, and the text and picture are dropped rather than
		// posted after it finishes.
		if (!isLogin()) {
			toLogin();

		} else {
			PhotoUploadRequestParam requestParam = new PhotoUploadRequestParam();
			if (pathPic != null) {
				File file = new File(pathPic);
				// A path to a missing file is set to null, so the post falls back to a text
				// status.
				if (!file.exists()) {
					pathPic = null;
				}

			}

			if (pathPic != null) {
				requestParam.setFile(new File(pathPic));
				requestParam.setCaption(text);
				PhotoUploadResponseBean bean = mRenren
						.publishPhoto(requestParam);
				if (bean != null) {
					EvToast.show(m_context, SHARE2RENREN_OK, 0);
					log("bean:" + bean.getSrc());
				} else {
					EvToast.show(m_context, SHARE2RENREN_FAIL, 0);
				}
			} else {
				share2renren(text);
			}

		}
	}

	/**
	 * Any RenrenException or other Throwable from publishing is caught here and shown as the
	 * failure toast.
	 */
	public void share2renren(String text) {
		if (!isLogin()) {

			toLogin();
		} else {
			StatusSetRequestParam param = new StatusSetRequestParam(text);
			try {
				StatusSetResponseBean bean = mRenren.publishStatus(param);
				if (bean != null) {
					EvToast.show(m_context, SHARE2RENREN_OK, 0);
				} else {
					EvToast.show(m_context, SHARE2RENREN_FAIL, 0);
				}
			} catch (RenrenException e) {

				e.printStackTrace();
				EvToast.show(m_context, SHARE2RENREN_FAIL, 0);
			} catch (Throwable e) {

				e.printStackTrace();
				EvToast.show(m_context, SHARE2RENREN_FAIL, 0);
			}
		}
	}

	private void log(String text) {
		EvLog.w(TAG, text);
	}
}
