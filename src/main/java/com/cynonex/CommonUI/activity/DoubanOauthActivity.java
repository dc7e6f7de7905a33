/*
 * Runs an OAuth sign-in with Douban inside a WebView and returns the access token, its secret and
 * the user id to the calling activity. On each resume a background task fetches a request token
 * using the apiKey and apiSecret extras, then loads the authorization page for that token. If the
 * fetch fails, a failure result is set and the activity closes. The WebViewClient picks the token
 * out of visited URLs. When the revoke_token page starts loading, it exchanges the request token
 * for an access token off the UI thread and finishes with RESULT_CODE_OK. A loading hint is shown
 * while pages load, but only while m_isPageEnable is true; onResume raises that flag, and onPause
 * and onDestroy drop it.
 */
package com.cynonex.CommonUI.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.cynonex.EvFramework.EvUIKit.view.widget.EvProcessingHintView;
import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.common.EvShare.DoubanShare;
import com.cynonex.common.EvShare.douban.DoubanRequest;
import com.cynonex.common.net.EvNetworkConst;

import java.io.IOException;
import java.net.URISyntaxException;

import net.oauth.OAuthException;

public class DoubanOauthActivity extends Activity {
	private static final String TAG = DoubanOauthActivity.class.getSimpleName();
	private static final String OAUTH_REQUEST_URL = "https://www.douban.com/service/auth/request_token";
	private static final String ACCESSTOKEN_URL = "https://www.douban.com/service/auth/access_token";
	/**
	 * Unlike the two other endpoints, the authorize host is passed through EvNetworkConst.host
	 * rather than written in full.
	 */
	private static final String USERAUTHORIZATION_URL = "https://" + EvNetworkConst.host("www.douban.com") + "/service/auth/authorize";
	private String m_apiKey = null;
	private String m_apiSecret = null;
	/**
	 * Written both by the background request-token fetch and by onPageStarted on the UI thread;
	 * the access-token exchange reads it.
	 */
	private String m_requestToken = null;
	private String m_requestTokenSecret = null;
	/**
	 * These three are filled on the background thread and read in onPostExecute on the UI thread;
	 * they stay null if the exchange fails.
	 */
	private String m_accessToken = null;
	private String m_accessTokenSecret = null;
	private String m_uid = null;
	/**
	 * Used both to build the authorize query and to spot the token in URLs the WebView visits.
	 */
	private static final String OAUTH_TOKEN_KEY = "oauth_token=";
	private WebView webView = null;

	// 等待提示框
	private EvProcessingHintView m_ProcessingHintView = null;
	// 页面是否可用
	private boolean m_isPageEnable = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		LinearLayout linearLayout = new LinearLayout(this);
		webView = new WebView(this);
		linearLayout.addView(webView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		setContentView(linearLayout);
		
		//获得apiKey和apiSecret
		Intent intent = getIntent();
		// Missing extras arrive as null and are passed unchanged into every signed request.
		m_apiKey = intent.getStringExtra("apiKey");
		m_apiSecret = intent.getStringExtra("apiSecret");
				
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);//允许Javascript脚本 
		webSettings.setSupportZoom(true);//允许放缩
				
		webView.requestFocus();
		webView.setWebViewClient(m_client);

		// 创建等待窗口
		m_ProcessingHintView = new EvProcessingHintView(this);
	}
	
	@Override
	protected void onResume() {
		// The flag must be raised before showHintView below, which does nothing while it is false.
		m_isPageEnable = true;
		super.onResume();

		// 显示hintview
		showHintView();

		// Runs again on every resume, so returning from the background starts a fresh request
		// token.
		getRequestToken();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// 隐藏hintview
		hideHintView();

		m_isPageEnable = false;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// 隐藏hintview
		hideHintView();

		m_isPageEnable = false;
	}

	private WebViewClient m_client = new WebViewClient() { 
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			EvLog.i(TAG, "WebView onPageStarted...");
			EvLog.i(TAG, "URL = " + url);
			
			// When the URL carries oauth_token=, the token is the text after the last '=' in the
			// whole URL; for example, ".../authorize?oauth_token=abc" gives "abc".
			int idx = url.lastIndexOf(OAUTH_TOKEN_KEY);
			if (idx >= 0) {
				m_requestToken = url.substring(url.lastIndexOf('=') + 1);
			}
			
			// Reaching the revoke_token page, over either http or https, is treated as the end of
			// user authorization.
			if (url.startsWith("http://www.douban.com/service/auth/revoke_token")
					|| url.startsWith("https://www.douban.com/service/auth/revoke_token")) {
				EvLog.i("test", "here2");
				// The exchange is network I/O, so it runs off the UI thread; if it fails, the three
				// extras below stay at their earlier values, null at first.
				new AsyncTask<Object, Object, Object>() {
					@Override
					protected Object doInBackground(Object... params) {
						getAccessTokenEntry();
						return null;
					}

					@Override
					protected void onPostExecute(Object result) {
						Intent intent = new Intent();
						intent.putExtra("accessToken", m_accessToken);
						intent.putExtra("accessTokenSecret", m_accessTokenSecret);
						intent.putExtra("uid", m_uid);
						setResult(DoubanShare.RESULT_CODE_OK, intent);
						finish();
					}
				}.execute();
				
				// This branch neither shows the hint nor calls super.onPageStarted.
				view.destroyDrawingCache();
			} 
			else {
				EvLog.i(TAG, "here else");
				// 显示hintview
				showHintView();
				super.onPageStarted(view, url, favicon);
			}
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Every finished page hides the hint, whichever branch started it.
			EvLog.w(TAG, "onPageFinished URL: " + url);
			super.onPageFinished(view, url);
			// 隐藏hintview
			hideHintView();
		}
	};
	
	// 显示hintview
	private void showHintView() {
		// 如果页面不可用
		if (!m_isPageEnable) {
			return;
		}

		// The isShow check keeps repeated page starts from calling show twice.
		if (m_ProcessingHintView != null && (!m_ProcessingHintView.isShow())) {
			m_ProcessingHintView.show();
			EvLog.v(TAG, "SHOW HINT VIEW");
		}
	}

	// 隐藏hintview
	private void hideHintView() {
		if (m_ProcessingHintView != null && m_ProcessingHintView.isShow()) {
			m_ProcessingHintView.hide();
			EvLog.v(TAG, "HIDE HINT VIEW");
		}
	}
	// 获取requestToken的接口 
	private void getRequestToken() {
		// The ret field carries the background result from doInBackground to onPostExecute, which
		// runs on the UI thread.
		new AsyncTask<Object, Object, Object>() {
			boolean ret = false;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Object doInBackground(Object... params) {
				ret = getRequestTokenEntry();
				return null;
			}
			
			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				//跳转到权限确认界面 
				if (ret) {
					// Produces, for example, ".../service/auth/authorize?oauth_token=abc" for the
					// token "abc".
					webView.loadUrl(USERAUTHORIZATION_URL + "?" + OAUTH_TOKEN_KEY
							+ m_requestToken);
					webView.requestFocus();
				} else {
					// The failure result code was already set inside getRequestTokenEntry, so
					// finish hands it back.
					hideHintView();
					finish();
				}
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
			}
			
		}.execute();
	}
	
	/**
	 * Runs on the background thread and stores the token and secret parsed from an "a=b&c=d"
	 * response into the shared fields.
	 */
	private boolean getRequestTokenEntry() {
		DoubanRequest.DhttpParam params = new DoubanRequest.DhttpParam(m_apiKey, m_apiSecret);
		params.url = OAUTH_REQUEST_URL;
		// No token exists yet at this first step, so all token fields are empty.
		params.accessToken = "";
		params.requestToken = "";
		params.tokenSecret = "";
		params.oauthToken = "";
		params.method = "GET";
		String tempStr = null;
		boolean ret = false;

		try {
			tempStr = DoubanRequest.httpRequestGet(params);
		} catch (IOException e) {
			EvLog.w(TAG, "request token fetch failed: " + e);
		} catch (OAuthException e) {
			EvLog.w(TAG, "request token fetch failed: " + e);
		} catch (URISyntaxException e) {
			EvLog.w(TAG, "request token fetch failed: " + e);
		}
		// Any non-empty body counts as success, even if neither key is present; in that case the
		// fields keep their earlier values.
		if (tempStr != null && tempStr.length() > 0) {
			String resArr[] = tempStr.split("&");
			for (int i=0;i<resArr.length;i++) {
				// "oauth_token_secret" must be tested first, because "oauth_token" is its prefix;
				// in the other order, "oauth_token_secret=xyz" would be stored as the token.
				if (resArr[i].startsWith("oauth_token_secret")) {
					// The value is everything after the first '='; a pair with no '=' yields the
					// whole pair.
					m_requestTokenSecret = resArr[i].substring(resArr[i].indexOf('=')+1, resArr[i].length());
				} else if (resArr[i].startsWith("oauth_token")) {
					m_requestToken = resArr[i].substring(resArr[i].indexOf('=')+1, resArr[i].length());
				}
			}
			EvLog.i(TAG, "res length=" + tempStr.length());
			EvLog.i(TAG, "token=" + m_requestToken);
			EvLog.i(TAG, "secret received=" + (m_requestTokenSecret != null));
			ret = true;
		} else {
			// Clears both fields so that no stale token survives a failed or empty response.
			m_requestToken = null;
			m_requestTokenSecret = null;
			Intent intent = new Intent(); 
			// Records failure; the activity is closed once the fetch task completes.
			setResult(DoubanShare.RESULT_CODE_FAIL, intent);	
		}
		return ret;	
	}
	
  // 获取access的API接口
  private void getAccessTokenEntry() {
		// Signs the exchange with the request token and secret from the first step; exceptions are
		// dropped, so a failure simply leaves the access fields untouched.
		DoubanRequest.DhttpParam params = new DoubanRequest.DhttpParam(m_apiKey, m_apiSecret);
		params.url = ACCESSTOKEN_URL;
		params.accessToken = "";
		params.requestToken = m_requestToken;
		params.tokenSecret = m_requestTokenSecret;
		params.oauthToken = m_requestToken;
		params.method = "GET";
		String tempStr = null;
		String accessToken = null;
		String accessTokenSecret = null;
		String uid = null;
		
		try {
			tempStr = DoubanRequest.httpRequestGet(params);
		} catch (IOException e) {
		} catch (OAuthException e) {
		} catch (URISyntaxException e) {
		}
		// The access fields are replaced only when there is a body; a key missing from it becomes
		// null.
		if (tempStr != null && tempStr.length() > 0) {
			String resArr[] = tempStr.split("&");
			for (int i=0;i<resArr.length;i++) {
				if (resArr[i].startsWith("oauth_token_secret")) {
					accessTokenSecret = resArr[i].substring(resArr[i].indexOf('=')+1, resArr[i].length());
				} else if (resArr[i].startsWith("oauth_token")) {
					accessToken = resArr[i].substring(resArr[i].indexOf('=')+1, resArr[i].length());
				}  else if (resArr[i].startsWith("douban_user_id")) {
					uid = resArr[i].substring(resArr[i].indexOf('=')+1, resArr[i].length());
				} 
			}
			m_accessToken = accessToken;
			m_accessTokenSecret = accessTokenSecret;
			m_uid = uid;
			EvLog.i(TAG, "\\\\\\\\accesstoken received=" + (accessToken != null));
			EvLog.i(TAG, "\\\\\\\\accesssecret received=" + (accessTokenSecret != null));
			EvLog.i(TAG, "\\\\\\\\uid=" + uid);			
		}
  	}
  	   
}
