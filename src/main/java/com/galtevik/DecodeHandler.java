/*
 * Runs on the decode thread's looper. Each decode message's frame is cut to the framing rectangle
 * through the activity's CameraManager, binarized and read by one shared MultiFormatReader, and
 * the outcome is posted to the activity's handler. After the quit message, every later message is
 * ignored and the looper is stopped.
 */
package com.galtevik;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cynonex.common.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Map;

/**
 * Decodes the preview frames sent to the decode thread (R.id.decode, arg1 width, arg2 height, obj
 * the frame) and tells the capture screen's handler: R.id.decode_succeeded with the Result and the
 * frame's picture, or R.id.decode_failed. R.id.quit ends the thread.
 */
final class DecodeHandler extends Handler
{
	private final CaptureQRCodeActivity activity;

	/**
	 * One reader serves every frame: decodeWithState keeps the hints set in the constructor, and
	 * the reset after each frame clears what the last frame left behind.
	 */
	private final MultiFormatReader multiFormatReader = new MultiFormatReader();

	/**
	 * Cleared only by quit; once false, frames still queued are ignored.
	 */
	private boolean running = true;

	DecodeHandler(CaptureQRCodeActivity activity, Map<DecodeHintType, Object> hints)
	{
		multiFormatReader.setHints(hints);
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message message)
	{
		if (!running)
		{
			return;
		}
		if (message.what == R.id.decode)
		{
			decode((byte[]) message.obj, message.arg1, message.arg2);
		}
		else if (message.what == R.id.quit)
		{
			running = false;
			Looper.myLooper().quit();
		}
	}

	private void decode(byte[] data, int width, int height)
	{
		Result rawResult = null;
		// Null while the camera has no preview size yet; the frame then counts as a failure below.
		PlanarYUVLuminanceSource source = activity.getCameraManager().buildLuminanceSource(data, width, height);
		if (source != null)
		{
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
			try
			{
				rawResult = multiFormatReader.decodeWithState(bitmap);
			}
			catch (ReaderException re)
			{
				// not found in this frame
			}
			finally
			{
				// Runs on success and on failure alike, so the next frame starts from a fresh
				// reader.
				multiFormatReader.reset();
			}
		}

		Handler handler = activity.getHandler();
		if (handler == null)
		{
			return;
		}
		if (rawResult != null)
		{
			Message message = Message.obtain(handler, R.id.decode_succeeded, rawResult);
			Bundle bundle = new Bundle();
			// The thumbnail is built only on success, and source cannot be null here because a
			// result exists only when source did.
			bundle.putParcelable(DecodeThread.BARCODE_BITMAP, Bitmap.createBitmap(source.renderThumbnail(),
					source.getThumbnailWidth(), source.getThumbnailHeight(), Bitmap.Config.ARGB_8888));
			message.setData(bundle);
			message.sendToTarget();
		}
		else
		{
			Message.obtain(handler, R.id.decode_failed).sendToTarget();
		}
	}
}
