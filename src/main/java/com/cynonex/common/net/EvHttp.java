/*
 * Builds and sends one Apache HttpClient POST at a time and turns responses into strings. openUrl
 * creates the HttpPost and its timeout parameters, and setTimeOut, setHeader, setHeaderCustom and
 * requestByString all act on that request, so openUrl must be called first. requestByString sends
 * the given text as a single UTF-8 form field named "body" and returns null when sending throws.
 * read is static and works on any response, unzipping the body when Content-Encoding names gzip.
 */
package com.cynonex.common.net;

import com.cynonex.EvFramework.util.EvLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class EvHttp {
	private static final String TAG = EvHttp.class.getName();

	public static final String VALUE_CONTENT_TYPE_XML = "text/xml";

	public static final String VALUE_CONTENT_TYPE_JSON = "text/json";

	private static final String VALUE_USER_AGENT_KGE = "Kge/1.0";

	private static final String VALUE_USER_AGENT_DIANGE = "Diange/1.0";

	private static final String VALUE_TRUE = "True";

	private static final String VALUE_FALSE = "False";

	private static final String KEY_CONTENT_LENGTH = "Content-Length";

	private static final String KEY_CONTENT_ENCODING = "Content-Encoding";

	private static final String VALUE_CONTENT_ENCODING = "gzip";

	private static final String KEY_ACCEPT_CHARSET = "Accept-Charset";

	private static final String VALUE_ACCEPT_CHARSET = "UTF-8";

	/**
	 * 重发标记
	 */
	private static final String KEY_RETRANSMIT = "Retransmit";

	/**
	 * 数据请求目的地址
	 */
	private static final String KEY_DESTADDR = "DestAddr";

	/**
	 * SESSIONID
	 */
	public static final String KEY_SESSIONID = "SessionID";

	private static final String KEY_CONTENT_TYPE = "Content-Type";

	private static final String KEY_USER_AGENT = "User-Agent";

	private HttpPost mHttpRequest = null;

	private HttpParams mParams = null;

	/**
	 * Milliseconds; both timeouts start at 4000 ms until setTimeOut changes them.
	 */
	private int mConnectTimeOut = 4000;

	private int mSoTimeOut = 4000;

	public void setTimeOut(float connectTimeOut, float soTimeout) {
		// Seconds as a float are turned into milliseconds and truncated, so 2.5 gives 2500 and
		// 0.0005 gives 0.
		mConnectTimeOut = (int) (connectTimeOut * 1000);

		mSoTimeOut = (int) (soTimeout * 1000);

		// Before openUrl, the values are only stored; openUrl applies them when it builds the
		// parameters.
		if (mParams != null) {
			HttpConnectionParams.setConnectionTimeout(mParams, mConnectTimeOut);
			HttpConnectionParams.setSoTimeout(mParams, mSoTimeOut);
			mHttpRequest.setParams(mParams);
		}
	}

	/**
	 * 打开请求或响应的URL
	 * 
	 * @param url
	 */
	public HttpUriRequest openUrl(String url) {
		// Each call replaces the previous request, so headers and the entity must be set again
		// after it.
		mHttpRequest = new HttpPost(url);
		mParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(mParams, mConnectTimeOut);
		HttpConnectionParams.setSoTimeout(mParams, mSoTimeOut);
		mHttpRequest.setParams(mParams);
		return mHttpRequest;
	}

	@SuppressWarnings("deprecation")
	public HttpResponse requestByString(String httpRequest) {
		HttpResponse httpResponse = null;

		// The map holds one entry, so the loop below yields exactly one pair, body=<text>.
		Map<String, String> parmas = new HashMap<String, String>();
		parmas.put("body", httpRequest);

		ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		if (parmas != null) {
			Set<String> keys = parmas.keySet();

			Iterator<String> i = keys.iterator();
			while (i.hasNext()) {
				String key = i.next();
				nameValuePairs.add(new BasicNameValuePair(key, parmas
						.get(key)));
			}
		}

		try {
			EvLog.d(TAG, "httpRequest");
			// URL form encoding in UTF-8; for example, the text "a b" is sent as body=a+b.
			HttpEntity p_entity = new UrlEncodedFormEntity(nameValuePairs,
					"utf-8");
			mHttpRequest.setEntity(p_entity);
			// A new DefaultHttpClient is made for each call and runs with the parameters stored on
			// the request.
			httpResponse = new DefaultHttpClient().execute(mHttpRequest);
		} catch (Exception e) {
			// Any failure is logged and turned into a null return, so callers must check for null.
			EvLog.e(TAG, "Exception: " + e);
		}

		return httpResponse;
	}

	/**
	 * 设置HTTP头信息
	 * 
	 * @param mime
	 *            Content-Type的值
	 * @param product
	 *            User-Agent的值
	 */
	public void setHeader(String mime, String product) {
		// addHeader appends rather than replaces, so calling this twice sends each header twice.
		mHttpRequest.addHeader(KEY_ACCEPT_CHARSET, VALUE_ACCEPT_CHARSET);
		mHttpRequest.addHeader(KEY_CONTENT_TYPE, mime);
		mHttpRequest.addHeader(KEY_USER_AGENT, product);
	}
	
	/**
	 * 设置HTTP头信息(自定义字段)
	 * 
	 * @param retransmit 重发次数
	 * @param destAddr 请求目的地址
	 * @param sessionID 客户端的sessionID（没有为null）
	 */
	public void setHeaderCustom(String retransmit, String destAddr, String sessionID) {
		
		// The three values are added as given.
		mHttpRequest.addHeader(KEY_RETRANSMIT, retransmit);

		mHttpRequest.addHeader(KEY_DESTADDR, destAddr);
		
		mHttpRequest.addHeader(KEY_SESSIONID, sessionID);
	}

	public static String read(HttpResponse httpResponse) {
		InputStream inputStream = null;
		String sResult = null;
		HttpEntity hentity = httpResponse.getEntity();

		try {
			inputStream = hentity.getContent();
			ByteArrayOutputStream content = new ByteArrayOutputStream();

			Header header = httpResponse.getFirstHeader(KEY_CONTENT_ENCODING);
			// The match ignores case and only looks for the substring, so "x-gzip" also triggers
			// unzipping.
			if (header != null && header.getValue().toLowerCase().indexOf(VALUE_CONTENT_ENCODING) > -1) {
				inputStream = new GZIPInputStream(inputStream);
			}

			// The body is copied in 512-byte chunks until read returns -1.
			byte[] sBuffer = new byte[512];
			int readBytes = 0;
			while ((readBytes = inputStream.read(sBuffer)) != -1) {
				content.write(sBuffer, 0, readBytes);
			}
			// The bytes are decoded as the UTF-8 named in Accept-Charset.
			sResult = new String(content.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
		} catch (IllegalStateException e) {
			// An unusable entity or a read or unzip error makes read return null instead of
			// partial text.
			sResult = null;
		} catch (IOException e) {
			sResult = null;
		} finally {
			// Closing the outer stream also closes the wrapped entity stream when gzip was used.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
		return sResult;
	}
}
