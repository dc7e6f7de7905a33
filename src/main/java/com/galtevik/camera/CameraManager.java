package com.galtevik.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * Drives the camera that the capture screen opened: shows its preview on a surface, hands single
 * preview frames and auto-focus results to a Handler, and knows the framing rectangle, the part of
 * the screen (and of each frame) where a code is looked for.
 */
public final class CameraManager
{
	/** Delay between the end of one auto-focus pass and the message that asks for the next. */
	private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

	private final Context context;

	private Camera camera;

	private Point screenResolution;

	private Point cameraResolution;

	private Rect framingRect;

	private Rect framingRectInPreview;

	private boolean previewing;

	private Handler previewHandler;

	private int previewMessage;

	private Handler autoFocusHandler;

	private int autoFocusMessage;

	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback()
	{
		@Override
		public void onPreviewFrame(byte[] data, Camera cam)
		{
			Handler handler = previewHandler;
			// One frame a request: the handler is dropped once it has been served.
			previewHandler = null;
			if (handler != null && cameraResolution != null)
			{
				handler.obtainMessage(previewMessage, cameraResolution.x, cameraResolution.y, data).sendToTarget();
			}
		}
	};

	private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback()
	{
		@Override
		public void onAutoFocus(boolean success, Camera cam)
		{
			Handler handler = autoFocusHandler;
			autoFocusHandler = null;
			if (handler != null)
			{
				handler.sendMessageDelayed(handler.obtainMessage(autoFocusMessage, success), AUTO_FOCUS_INTERVAL_MS);
			}
		}
	};

	/** @param camera the camera already opened by the caller, or null (openDriver then opens one). */
	public CameraManager(Context context, Camera camera)
	{
		this.context = context;
		this.camera = camera;
	}

	/** Shows the preview on the holder's surface (opening the camera if needed) and sets the preview size nearest the screen's. */
	public void openDriver(SurfaceHolder holder) throws IOException
	{
		if (camera == null)
		{
			// the camera given at the start was released by an earlier closeDriver
			camera = Camera.open();
			if (camera == null)
			{
				throw new IOException("no camera");
			}
		}
		camera.setPreviewDisplay(holder);
		if (cameraResolution == null)
		{
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			screenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size best = null;
			List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
			if (sizes != null)
			{
				long screenArea = (long) screenResolution.x * screenResolution.y;
				for (Camera.Size size : sizes)
				{
					if (best == null || Math.abs((long) size.width * size.height - screenArea) < Math
							.abs((long) best.width * best.height - screenArea))
					{
						best = size;
					}
				}
			}
			if (best != null)
			{
				parameters.setPreviewSize(best.width, best.height);
				camera.setParameters(parameters);
			}
			Camera.Size size = camera.getParameters().getPreviewSize();
			cameraResolution = size != null ? new Point(size.width, size.height) : new Point(screenResolution);
		}
	}

	public void closeDriver()
	{
		if (camera != null)
		{
			camera.release();
			camera = null;
			previewing = false;
			framingRect = null;
			framingRectInPreview = null;
		}
	}

	public void startPreview()
	{
		if (camera != null && !previewing)
		{
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview()
	{
		if (camera != null && previewing)
		{
			camera.stopPreview();
			previewing = false;
		}
		previewHandler = null;
		autoFocusHandler = null;
	}

	/** The next preview frame goes to the handler as message what, arg1 width, arg2 height, obj the bytes. */
	public void requestPreviewFrame(Handler handler, int what)
	{
		if (camera != null && previewing)
		{
			previewHandler = handler;
			previewMessage = what;
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	/** Focuses once; message what reaches the handler a while after the focus has ended. */
	public void requestAutoFocus(Handler handler, int what)
	{
		if (camera != null && previewing)
		{
			autoFocusHandler = handler;
			autoFocusMessage = what;
			try
			{
				camera.autoFocus(autoFocusCallback);
			}
			catch (RuntimeException e)
			{
				// a camera without auto-focus: scanning goes on without it
				autoFocusHandler = null;
			}
		}
	}

	/** The square of the screen, centred, where the code is to be placed; null before openDriver. */
	public Rect getFramingRect()
	{
		if (framingRect == null && screenResolution != null)
		{
			int side = Math.min(screenResolution.x, screenResolution.y) * 3 / 4;
			int left = (screenResolution.x - side) / 2;
			int top = (screenResolution.y - side) / 2;
			framingRect = new Rect(left, top, left + side, top + side);
		}
		return framingRect;
	}

	/** The framing square in a preview frame: centred, of the same share of the shorter side as on the screen. */
	public Rect getFramingRectInPreview()
	{
		if (framingRectInPreview == null && cameraResolution != null)
		{
			int side = Math.min(cameraResolution.x, cameraResolution.y) * 3 / 4;
			int left = (cameraResolution.x - side) / 2;
			int top = (cameraResolution.y - side) / 2;
			framingRectInPreview = new Rect(left, top, left + side, top + side);
		}
		return framingRectInPreview;
	}

	/** The luminance of the framing rectangle of a preview frame (YUV, luminance plane first). */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height)
	{
		Rect rect = getFramingRectInPreview();
		if (rect == null)
		{
			return null;
		}
		return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(),
				false);
	}
}
