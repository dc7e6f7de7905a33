/*
 * Builds image download URLs of the form head + request type + "?type=" + size + "&id=" + id. A
 * second form only appends an id to a head supplied by the caller.
 */
package com.cynonex.common.utils;

public class EvUrlManager {
	
	// 是否可以使用url
	private static boolean bEnableUsingUrl = false;
	
	// URL head
	private static final String DEFAULT_URL_HEAD = "http://filedownload.example/";
	
	// 请求类型
	public static final String REQUEST_CUSTOMER = "piccustomer";
	public static final String REQUEST_SINGER = "picsongster";
	public static final String REQUEST_SOUND = "picsound";
	
	// 图片尺寸类型
	public static final String SIZE_SMALL = "s";
	public static final String SIZE_NORMAL = "n";
	public static final String SIZE_BIG = "b";
	
	public static String getRequestUrl(String requestType, String sizeType, String id) {
		return getRequestUrl(DEFAULT_URL_HEAD, requestType, sizeType, id);
	}
	
	/**
	 * A blank head falls back to DEFAULT_URL_HEAD and a blank size falls back to SIZE_SMALL, but a
	 * blank request type or id yields null; for example, REQUEST_SINGER with SIZE_NORMAL and id
	 * "42" gives DEFAULT_URL_HEAD + "picsongster?type=n&id=42".
	 */
	public static String getRequestUrl(String urlHead, String requestType, String sizeType, String id) {
		String mRequestUrl = null;
		if (bEnableUsingUrl) {
			if (urlHead == null || urlHead.length() == 0) {
				urlHead = DEFAULT_URL_HEAD;
			}
			if (sizeType == null || sizeType.length() == 0) {
				sizeType = SIZE_SMALL;
			}
			if (requestType == null || requestType.length() == 0) {
				return null;
			}
			if (id == null || id.length() == 0) {
				return null;
			}
			mRequestUrl = urlHead;
			mRequestUrl += requestType;
			mRequestUrl += "?type=";
			mRequestUrl += sizeType;
			mRequestUrl += "&id=";
			mRequestUrl += id;
		}
		return mRequestUrl;
	}
	
	/**
	 * Appends "&id=" without a "?", so the head must already carry a query string; a null or empty
	 * head or id yields null.
	 */
	public static String getRequestUrl(String urlHead, String id) {
		String mRequestUrl = null;
		if (urlHead == null || urlHead.length() == 0) {
			return null;
		}
		if (id == null || id.length() == 0) {
			return null;
		}
		mRequestUrl = urlHead;
		mRequestUrl += "&id=";
		mRequestUrl += id;
		return mRequestUrl;
	}
}
