/*
 * Starts a looper thread whose DecodeHandler decodes frames with the hints built here: the formats
 * to look for, an optional character set and the callback for found points. Other threads reach
 * the handler through getHandler, which blocks on a one-count latch until run has created it.
 */
package com.galtevik;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPointCallback;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The thread that decodes preview frames, one at a time, through its DecodeHandler.
 */
final class DecodeThread extends Thread
{
	public static final String BARCODE_BITMAP = "barcode_bitmap";

	private final CaptureQRCodeActivity activity;

	private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);

	private final CountDownLatch handlerInitLatch = new CountDownLatch(1);

	private Handler handler;

	DecodeThread(CaptureQRCodeActivity activity, Collection<BarcodeFormat> decodeFormats, String characterSet,
			ResultPointCallback resultPointCallback)
	{
		this.activity = activity;
		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		if (characterSet != null)
		{
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
	}

	/** The decoding handler; waits until the thread has made it. */
	Handler getHandler()
	{
		try
		{
			// If interrupted before run counts down, this returns null.
			handlerInitLatch.await();
		}
		catch (InterruptedException ie)
		{
			// continue
		}
		return handler;
	}

	@Override
	public void run()
	{
		Looper.prepare();
		handler = new DecodeHandler(activity, hints);
		// Must come after the handler exists and before loop, which does not return until the
		// looper quits.
		handlerInitLatch.countDown();
		Looper.loop();
	}
}
