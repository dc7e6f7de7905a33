/*
 * Holds one Douban OAuth session per process and uses it to post text to the Douban miniblog.
 * initDoubanShare stores the context and creates the instance, whose constructor reloads any saved
 * access token, secret and uid from private SharedPreferences. toLogin starts DoubanOauthActivity,
 * so the context must be an Activity; a request token later given to setRequestToken is exchanged
 * for an access token, or setAccessToken stores one directly, and either way the result is saved
 * and reported to the LoginListener. share2douban posts through DoubanRequest when a token is held
 * and starts login otherwise, toasting the outcome.
 */
package com.cynonex.common.EvShare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.cynonex.CommonUI.activity.DoubanOauthActivity;
import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.EvFramework.util.EvToast;
import com.cynonex.common.EvShare.douban.DoubanRequest;
import com.cynonex.common.EvShare.douban.DoubanRequest.DhttpParam;

import java.io.IOException;
import java.net.URISyntaxException;

import net.oauth.OAuthException;

public class DoubanShare{
	private static final String TAG = DoubanShare.class.getSimpleName();
	private static DoubanShare mInstance = null;
	/**
	 * Static and shared by all callers; each initDoubanShare call replaces it, and every
	 * preferences, toast and activity call goes through it.
	 */
	private static Context m_context = null;
	private String API_KEY = "YOUR_DIANGE_API_KEY";
	private String SECRET_KEY = "YOUR_DIANGE_API_SECRET";
	/**
	 * The request token pair is only needed between setRequestToken and getAccessTokenEntry.
	 */
	private String m_requestToken = null;
	private String m_requestTokenSecret = null;
	/**
	 * A non-null access token is the only test isLogin applies.
	 */
	private String m_accessToken = null;
	private String m_accessTokenSecret = null;
	private String m_uid = null;
	private int m_AppType = 0;
	String cusId = null;
	private LoginListener m_listener = null;

	
	private final static String ACCESSTOKEN_URL = "http://www.douban.com/service/auth/access_token";
	private final static String GET_USERINFO_URL = "http://api.douban.com/people/";
	private final static String CREATE_SAYING_URL = "http://api.douban.com/miniblog/saying";
	
	private final static String DOUBAN_KGE = "EvDOUBAN_KGE";
	private final static String DOUBAN_DIANGE = "EvDOUBAN_DIANGE";

	private final static String DIANGE_KEY = "YOUR_DIANGE_API_KEY";
	private final static String DIANGE_SECRET = "YOUR_DIANGE_API_SECRET";
	private final static String KGE_KEY = "YOUR_KGE_API_KEY";
	private final static String KGE_SECRET = "YOUR_KGE_API_SECRET";
	
	/**
	 * The three session values are saved together under this single key as token=secret=uid.
	 */
	private final static String KEY_SAVE_STRING = "save_string";
	public final static String KEY_UID = "uid";
	public final static String KEY_API_KEY = "apiKey";
	public final static String KEY_API_SECRET = "apiSecret";
	public final static String KEY_ACCESS_TOKEN = "accessToken";
	public final static String KEY_ACCESS_TOKEN_SECRET = "accessTokenSecret";

	private static final String DIV_STRING = "=";
	
	/**
	 * Request code passed to startActivityForResult when the OAuth activity is launched.
	 */
	public static final int REQUEST_CODE = 13;
	public static final int RESULT_CODE_OK = 1;
	public static final int RESULT_CODE_FAIL = 0;

	private static final String SHARE2DOUBAN_OK = "分享到豆瓣网：成功！";
	private static final String SHARE2DOUBAN_FAIL = "分享到豆瓣网：失败！";

	/**
	 * 构造方法
	 * @param context
	 */
	public DoubanShare(Context context){
		m_context = context;
		// Reads back a saved session, so a new instance is already logged in if one was stored
		// before.
		getShare();
	}

	/**
	 * 初始化分享类
	 * @param context
	 */
	public static void initDoubanShare(Context context){
		m_context = context;
		if(m_context == null){
			EvLog.e(TAG, "context is null!");
		}else{
			// Only the first call with a non-null context creates the instance; later calls just
			// swap the shared context.
			if(mInstance==null){
				mInstance = new DoubanShare(m_context);
			}
		}
	}

	/**
	 * 获取豆瓣对象分享实例
	 * @return 豆瓣对象分享实例
	 */
	public static synchronized DoubanShare getInstance() {
		// Returns null while no non-null context has ever been given, since initDoubanShare then
		// only logs.
		initDoubanShare(m_context);
		return mInstance;
	}
	
	/**
	 * 设置应用类型
	 * @param type
	 *            0:点歌 1:K歌
	 */
	public void setAppType(int type) {
		// Switches the key pair used by later requests and login intents; any other value leaves
		// both unchanged and returns early.
		if(type==0){
			API_KEY = DIANGE_KEY;
			SECRET_KEY = DIANGE_SECRET;
		}else if(type==1){
			API_KEY = KGE_KEY;
			SECRET_KEY = KGE_SECRET ;
		}else{
			return ;
		}
		initDoubanShare(m_context);
	}
	
	/**
	 * 获取豆瓣保存本地路径
	 *
	 * @return 返回按应用类型区分的存储路径
	 *            0:点歌 1:K歌
	 */	
	private String getSharePath(){
		String sAppType;
		// Any value other than 1 falls back to DOUBAN_DIANGE, so each type keeps its own
		// preferences file.
		if(m_AppType==0){
			sAppType = DOUBAN_DIANGE;
		}else if(m_AppType==1){
			sAppType = DOUBAN_KGE;
		}else{
			sAppType = DOUBAN_DIANGE;
		}
		return sAppType;
	}
	
	/**
	 * 内部函数
	 * 存储参数获取
	 */
	private void getShare(){
		String saveValue = getSharedPreferencesValue(KEY_SAVE_STRING);
		// getSharedPreferencesValue returns "" when the key is absent, so nothing is loaded then.
		if(saveValue.length()>0){
			String[] values = saveValue.split(DIV_STRING);
			// Exactly three parts are required: "t=s=42" gives token t, secret s, uid 42, but a
			// token or secret that itself contains '=' splits into more parts and the fields keep
			// their old values.
			if(values.length==3){
				m_accessToken = values[0];
				m_accessTokenSecret = values[1];
				m_uid = values[2];
			}
		}
	}


	/**
	 * 内部函数
	 * 存储分享
	 *
	 * @param token
	 *            授权码
	 * @param tokensecret
	 *            口令
	 * @param uid
	 *            用户id
	 */
	private void saveShare(String token, String tokensecret, String uid) {
		m_accessToken = token;
		m_uid = uid;
		m_accessTokenSecret = tokensecret;

		// Joins the three values with '=' into the form getShare splits apart again.
		String userValue = token;
		userValue += DIV_STRING;
		userValue += tokensecret;
		userValue += DIV_STRING;
		userValue += uid;

		// Stored in the file chosen by getSharePath, so it is read back only for the same type.
		saveSharedPreferencesValue(KEY_SAVE_STRING, userValue);
		EvLog.w("test", "save:***");
	}

	/**
	 * 账户审核（空实现）
	 */
	public void checkWhenLoginWithWeibo() {

	}

	/**
	 * 当前用户账户检测
	 * @return true, 已登录，false, 没有登录
	 */
	public boolean checkUser() {
		return isLogin();
	}

	/**
	 * 
	 * @param key 相关存储数据key
	 * @return 相关存储数据值 失败则返回 空字符串
	 */
	private String getSharedPreferencesValue(String key){
		SharedPreferences share;
		share = m_context.getSharedPreferences(getSharePath(), Activity.MODE_PRIVATE);
		String usertoken = share.getString(key, "");
		
		return usertoken;
	}
	
	/**
	 * 内部函数 设置参数的存储数据
	 * @param key 存储的key值
	 * @param value 存储的value值
	 */
	private void saveSharedPreferencesValue(String key, String value){
		SharedPreferences userInfo = m_context.getSharedPreferences(
				getSharePath(), Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = userInfo.edit();
		edit.putString(key, value);
		// commit writes synchronously before returning.
		edit.commit();
	}

	/**
	 * 获取登录用户的用户id
	 * @return 返回豆瓣用户id
	 */
	public String getUid(){
		return m_uid;
	}

	/**
	 * 获取豆瓣用户昵称
	 */
	public String getUserInfo(){
		String nickName = null;
		if (m_uid == null){
			return nickName;
		}

		// The access token fills every token field of the signed request.
		DhttpParam params = new DhttpParam(API_KEY,SECRET_KEY);
		params.url = GET_USERINFO_URL + m_uid;
		params.accessToken = m_accessToken;
		params.requestToken = m_accessToken;
		params.tokenSecret = m_accessTokenSecret;
		params.oauthToken =  m_accessToken;
		params.method = "GET";

		String ret = null;
		try {
			ret = DoubanRequest.httpRequestGet(params);
		} catch (IOException e) {
			EvLog.e(TAG, "getUserInfo failed: " + e);
		} catch (OAuthException e) {
			EvLog.e(TAG, "getUserInfo failed: " + e);
		} catch (URISyntaxException e) {
			EvLog.e(TAG, "getUserInfo failed: " + e);
		}
		
		if (ret == null || ret.length() <= 0) {
			return nickName;
		}
		
		String nameStart = "<title>";
		String nameEnd = "</title>";
		// Takes the text between the first <title> and the first </title>; e.g.
		// "<entry><title>Ann</title>" gives "Ann". Without a <title> tag the result stays null.
		int startIdx = ret.indexOf(nameStart);
		if (startIdx >= 0) {
			int endIdx = ret.indexOf(nameEnd);
			if (endIdx >= 0) {
				nickName = ret.substring(startIdx + nameStart.length(),endIdx);
			}
		}

		return nickName;
	}

	/**
	 * 获取授权码
	 * @return 返回授权码
	 */
	public String getAccessToken(){
		// Returns null unless a token is held in memory.
		if (!isLogin())return null;
		if(m_accessToken==null){
			getShare();
		}
		return m_accessToken;
	}

	
	/**
	 * 判断当前用户是否已经授权
	 * @return true:已经授权	false:未授权
	 */
	public boolean isLogin(){
		if (m_accessToken == null){
			EvLog.v(TAG, "current : m_accessToken null");
			return false;
		}else{
			EvLog.v(TAG, "current : login");
			return true;
		}
	}
	
	/**
	 * 账户登出
	 */
	public void Logout(){
		EvLog.v(TAG, "douban share log out!");
		// Only token and uid are nulled here; clearing the editor removes every key in this type's
		// preferences file, so a new instance also starts logged out.
		m_accessToken = null;
		m_uid = null;	
		SharedPreferences userInfo = m_context.getSharedPreferences(
				getSharePath(), Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = userInfo.edit();
		edit.clear();
		edit.commit();
	}

	/**
	 * 带监听登录
	 * @param listener 登录结果监听接口
	 */
	public void toLogin(LoginListener listener){
		m_listener = listener;
		// The current key pair travels in the intent; the cast below requires m_context to be an
		// Activity so it can receive the result.
		Intent intent = new Intent(m_context, DoubanOauthActivity.class);
		intent.putExtra(KEY_API_KEY, API_KEY);
		intent.putExtra(KEY_API_SECRET, SECRET_KEY);
		((Activity)m_context).startActivityForResult(intent, REQUEST_CODE);
	}

	/**
	 * 登陆
	 */
	public void toLogin(){
		toLogin(null);
	}
	
	/**
	 * 分享文字（图片路径未使用）
	 * @param content 分享的文字
	 * @param picPath 分享的图片路径
	 */
	public void share2douban(String content, String picPath){
		// When not logged in, login starts and the content is not posted; the caller has to share
		// again afterwards.
		if (!isLogin()) {
			toLogin();
		}
		else {
			share2douban(content);
		}
	}

	/**
	 * 分享
	 * @param doctxt 分享文字
	 *
	 */
	public void share2douban(String doctxt){
		if (!isLogin()) {
			toLogin();
		}else{
			DhttpParam params = new DhttpParam(API_KEY,SECRET_KEY);
			params.url = CREATE_SAYING_URL;
			params.accessToken = m_accessToken;
			params.requestToken = m_accessToken;
			params.tokenSecret = m_accessTokenSecret;
			params.oauthToken =  m_accessToken;
			params.method = "POST";
			params.content = doctxt;
			EvLog.e(TAG, "content="+doctxt);
			
			String ret = null;

			try {
				ret = DoubanRequest.httpRequestPost(params);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (OAuthException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}


			// Any exception leaves ret null, so every kind of failure shows the failure toast.
			if (ret == null){
				EvToast.show(m_context, SHARE2DOUBAN_FAIL, Toast.LENGTH_SHORT);
			}else{
				EvToast.show(m_context, SHARE2DOUBAN_OK, Toast.LENGTH_SHORT);
			}
			// The connection is shut down after each post made through this overload.
			DoubanRequest.shutdownConnection();

		}
	}

	/**
	 * 分享
	 */
	public void share2douban(String apikey, String apisecret,String access_token,String secret){
		share2douban(apikey, apisecret,access_token,secret,"我用K米手机客户端演唱拯救");
	}

	/**
	 * 分享
	 */
	public void share2douban(String apikey, String apisecret,String access_token,String secret, String msg){
		// Posts with the caller's credentials only, without checking or changing the stored
		// session.
		DhttpParam params = new DhttpParam(apikey,apisecret);
		params.url = CREATE_SAYING_URL;
		params.accessToken = access_token;
		params.requestToken = access_token;
		params.tokenSecret = secret;
		params.oauthToken =  access_token;
		params.method = "POST";
		params.content = msg;

		String ret = null;
		try {
			ret = DoubanRequest.httpRequestPost(params);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OAuthException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		
		if (ret == null){
			EvToast.show(m_context, SHARE2DOUBAN_FAIL, Toast.LENGTH_SHORT);
		}else{
			EvToast.show(m_context, SHARE2DOUBAN_OK, Toast.LENGTH_SHORT);
		}
	}


	//**** 授权接口 ***//
	/**
	 * 设置RequestToken (浏览器授权机制)
	 * @param token requestToken
	 * @param secret requestTokenSecret
	 */
	public void setRequestToken(String token, String secret){
		// On a missing value the listener gets a failed login with a null uid and no exchange is
		// attempted.
		if(token==null || secret==null){
			EvToast.show(m_context, "登录豆瓣网失败！", Toast.LENGTH_SHORT);
			if(m_listener!=null){
				m_listener.onLogin(null, EvShare.ShareType.TYPE_DOUBAN,false);
			}
			return ;
		}
		m_requestToken = token;
		m_requestTokenSecret = secret;
		EvLog.w(TAG, "token=***");
		EvLog.w(TAG, "secret=***");
		// Exchanges the request token with a blocking request on the calling thread.
		getAccessTokenEntry();
	}
	
	/**
	 * 授权码存储
	 * @param accessToken 授权码
	 * @param accessTokenSecret 口令
	 * @param uid 用户id
	 */
	public void setAccessToken(String accessToken, String accessTokenSecret, String uid){
		if(accessToken==null || accessTokenSecret==null || uid==null){
			EvToast.show(m_context, "登录豆瓣网失败！", Toast.LENGTH_SHORT);
			if(m_listener!=null){
				m_listener.onLogin(null, EvShare.ShareType.TYPE_DOUBAN,false);
			}
			return ;
		}
		
		// Saved before notifying, so the listener already sees isLogin as true.
		saveShare(accessToken,accessTokenSecret,uid);
		
		if(m_listener!=null){
			m_listener.onLogin(m_uid, EvShare.ShareType.TYPE_DOUBAN,true);
		}

		EvLog.i(TAG, "\\\\\\\\accesstoken=***");
		EvLog.i(TAG, "\\\\\\\\accesssecret=***");
		EvLog.i(TAG, "\\\\\\\\uid="+uid);
		
	}

	/**
	 * 内部函数 用RequestToken换取AccessToken并保存
	 */
	private void getAccessTokenEntry() {
		DhttpParam params = new DhttpParam(API_KEY,SECRET_KEY);
		params.url = ACCESSTOKEN_URL;
		// No access token exists yet; the request token fills the token fields instead.
		params.accessToken = "";
		params.requestToken = m_requestToken;
		params.tokenSecret = m_requestTokenSecret;
		params.oauthToken =  m_requestToken;
		params.method = "GET";

		String tempStr = null;
		try {
			tempStr = DoubanRequest.httpRequestGet(params) ;
		} catch (IOException e) {
			EvLog.e(TAG, "getAccessTokenEntry failed: " + e);
		} catch (OAuthException e) {
			EvLog.e(TAG, "getAccessTokenEntry failed: " + e);
		} catch (URISyntaxException e) {
			EvLog.e(TAG, "getAccessTokenEntry failed: " + e);
		}
		// An empty or failed response clears the in-memory session and reports failure; saved
		// preferences are left as they were.
		if (tempStr == null || tempStr.length() <= 0){
			m_accessToken = null;
			m_accessTokenSecret = null;
			m_uid = null;
			if(m_listener!=null){
				m_listener.onLogin(m_uid, EvShare.ShareType.TYPE_DOUBAN,false);
			}
			return;
		}
		
		String accessToken = null;
		String accessTokenSecret = null;
		String uid = null;
		// The response is form-encoded; e.g.
		// "oauth_token=a&oauth_token_secret=b&douban_user_id=42" yields token a, secret b, uid 42.
		String[] resArr = tempStr.split("&");
		for(int i = 0; i < resArr.length; i++){
			// oauth_token_secret must be tested before oauth_token, which is its prefix; in the
			// other order the secret would be taken as the token.
			if(resArr[i].startsWith("oauth_token_secret")){
				accessTokenSecret = resArr[i].substring(resArr[i].indexOf('=')+1, resArr[i].length());
			}else if(resArr[i].startsWith("oauth_token")){
				accessToken = resArr[i].substring(resArr[i].indexOf('=')+1, resArr[i].length());
			}else if(resArr[i].startsWith("douban_user_id")){
				uid = resArr[i].substring(resArr[i].indexOf('=')+1, resArr[i].length());
			}
		}
		
		// All three fields are required; a partial response is treated like a failed one.
		if(accessToken==null || accessTokenSecret==null || uid==null){
			m_accessToken = null;
			m_accessTokenSecret = null;
			m_uid = null;
			if(m_listener!=null){
				m_listener.onLogin(null, EvShare.ShareType.TYPE_DOUBAN,false);
			}
			return;
		}
		
		saveShare(accessToken,accessTokenSecret,uid);
		
		if(m_listener!=null){
			m_listener.onLogin(m_uid, EvShare.ShareType.TYPE_DOUBAN,true);
		}

		EvLog.i(TAG, "\\\\\\\\accesstoken=***");
		EvLog.i(TAG, "\\\\\\\\accesssecret=***");
		EvLog.i(TAG, "\\\\\\\\uid="+uid);
		
	}


}
