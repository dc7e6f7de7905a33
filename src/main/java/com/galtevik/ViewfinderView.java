/*
 * Redraws every 100 ms while no result is shown. onDraw asks the CameraManager for the framing
 * rectangle on screen and in preview coordinates, and scales the decoder's points from the second
 * to the first. Points arrive from the decode thread through addPossibleResultPoint, so the list
 * is locked and swapped for a fresh one at each draw. Setting a result bitmap stops the animation
 * until drawViewfinder clears it, and nothing is drawn until setCameraManager has given a manager
 * with a framing rectangle.
 */
package com.galtevik;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.cynonex.common.R;
import com.galtevik.camera.CameraManager;
import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawn over the camera preview: it darkens all but the framing rectangle, draws the frame, a
 * blinking laser line and the points the decoder found, a line of text above the frame, lines of
 * help below it, and once a code is read, the picture of the frame in it.
 */
public final class ViewfinderView extends View
{
	/**
	 * One opacity step per draw, so with 100 ms between draws a full fade up and down takes 800
	 * ms.
	 */
	private static final int[] SCANNER_ALPHA = {0, 64, 128, 192, 255, 192, 128, 64};

	private static final long ANIMATION_DELAY = 100L;

	/**
	 * When a 21st point arrives, the oldest 11 are cleared, leaving the newest 10.
	 */
	private static final int MAX_RESULT_POINTS = 20;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final int maskColor;

	private final int frameColor;

	private final int laserColor;

	private final int resultPointColor;

	private CameraManager cameraManager;

	private Bitmap resultBitmap;

	private String topText;

	private String[] bottomTextLines;

	private int scannerAlpha;

	/**
	 * Written from the decoder's thread and replaced by a new list on each draw, which is why both
	 * sides lock it.
	 */
	private List<ResultPoint> possibleResultPoints = new ArrayList<ResultPoint>();

	public ViewfinderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		maskColor = getResources().getColor(R.color.viewfinder_mask);
		frameColor = getResources().getColor(R.color.viewfinder_frame);
		laserColor = getResources().getColor(R.color.viewfinder_laser);
		resultPointColor = getResources().getColor(R.color.possible_result_points);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setCameraManager(CameraManager cameraManager)
	{
		this.cameraManager = cameraManager;
	}

	public void setBottomTextLines(String[] lines)
	{
		bottomTextLines = lines;
	}

	/** The line above the frame; null clears it. */
	public void setTopText(String text)
	{
		topText = text;
	}

	/** The picture of the code that was read, shown in the frame; null clears it. */
	public void setResultBitmap(Bitmap bitmap)
	{
		resultBitmap = bitmap;
	}

	public void drawViewfinder()
	{
		resultBitmap = null;
		invalidate();
	}

	public void addPossibleResultPoint(ResultPoint point)
	{
		List<ResultPoint> points = possibleResultPoints;
		synchronized (points)
		{
			points.add(point);
			if (points.size() > MAX_RESULT_POINTS)
			{
				points.subList(0, points.size() - MAX_RESULT_POINTS / 2).clear();
			}
		}
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		Rect frame = cameraManager == null ? null : cameraManager.getFramingRect();
		if (frame == null)
		{
			return;
		}
		int width = getWidth();
		int height = getHeight();

		paint.setColor(maskColor);
		// The mask is opaque over a shown result, otherwise translucent so the preview shows
		// around the frame.
		paint.setAlpha(resultBitmap != null ? 0xff : 0x60);
		canvas.drawRect(0, 0, width, frame.top, paint);
		// The +1 on right and bottom lets the mask meet the frame, whose borders run through right
		// and bottom inclusive.
		canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
		canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
		canvas.drawRect(0, frame.bottom + 1, width, height, paint);

		paint.setColor(frameColor);
		canvas.drawRect(frame.left, frame.top, frame.right + 1, frame.top + 2, paint);
		canvas.drawRect(frame.left, frame.top + 2, frame.left + 2, frame.bottom - 1, paint);
		canvas.drawRect(frame.right - 1, frame.top, frame.right + 1, frame.bottom - 1, paint);
		canvas.drawRect(frame.left, frame.bottom - 1, frame.right + 1, frame.bottom + 1, paint);

		// 16 dp in pixels. The top line sits one text size above the frame, and bottom line i sits
		// i+2 sizes below it, so the first bottom line is two sizes down.
		float textSize = 16 * getResources().getDisplayMetrics().density;
		paint.setTextSize(textSize);
		paint.setColor(frameColor);
		if (topText != null)
		{
			canvas.drawText(topText, width / 2f, frame.top - textSize, paint);
		}
		if (bottomTextLines != null)
		{
			for (int i = 0; i < bottomTextLines.length; i++)
			{
				canvas.drawText(bottomTextLines[i], width / 2f, frame.bottom + textSize * (i + 2), paint);
			}
		}

		if (resultBitmap != null)
		{
			canvas.drawBitmap(resultBitmap, null, frame, paint);
			return;
		}

		paint.setColor(laserColor);
		paint.setAlpha(SCANNER_ALPHA[scannerAlpha]);
		scannerAlpha = (scannerAlpha + 1) % SCANNER_ALPHA.length;
		// A 3-pixel line across the frame's vertical centre, inset from the borders.
		int middle = frame.height() / 2 + frame.top;
		canvas.drawRect(frame.left + 2, middle - 1, frame.right - 1, middle + 2, paint);

		Rect previewFrame = cameraManager.getFramingRectInPreview();
		List<ResultPoint> points;
		synchronized (possibleResultPoints)
		{
			points = possibleResultPoints;
			possibleResultPoints = new ArrayList<ResultPoint>();
		}
		// Without a usable preview rectangle, the points just swapped out are dropped undrawn.
		if (previewFrame != null && previewFrame.width() > 0 && previewFrame.height() > 0)
		{
			// Example: a 540-pixel frame over a 360-pixel preview rectangle gives 1.5, so a point
			// at x 100 lands 150 pixels right of frame.left.
			float scaleX = frame.width() / (float) previewFrame.width();
			float scaleY = frame.height() / (float) previewFrame.height();
			paint.setColor(resultPointColor);
			synchronized (points)
			{
				for (ResultPoint point : points)
				{
					canvas.drawCircle(frame.left + point.getX() * scaleX, frame.top + point.getY() * scaleY, 4f, paint);
				}
			}
		}
		// Only the frame's area is invalidated, which keeps the laser blinking.
		postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
	}
}
