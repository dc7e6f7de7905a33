/*
 * Treats text as a usable scan only when it starts with the fixed URL prefix and contains
 * "barcode=". getCodeValue returns everything after that key, so "...?barcode=abc" gives "abc", or
 * null without the key.
 */
package com.galtevik.util;

public class QrCode
{
	private static final String URL_HEAD = "http://m.qrhost.example/";

	private static final String KEY = "barcode=";

	public static boolean isValid(String qrCode)
	{
		return (qrCode.startsWith(URL_HEAD)) && (qrCode.indexOf(KEY) != -1);
	}

	public static String getCodeValue(String qrCode)
	{
		String codeValue = null;
		final int index = qrCode.indexOf(KEY);
		if (index != -1)
		{
			codeValue = qrCode.substring(index + KEY.length());
		}

		return codeValue;
	}
}
