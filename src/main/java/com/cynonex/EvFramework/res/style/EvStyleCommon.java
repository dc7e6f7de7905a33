/*
 * Shared text sizes and widget spacing. Each base text size is also stored pre-multiplied by the
 * text scale factor, and the spacing is scaled by screen density.
 */
package com.cynonex.EvFramework.res.style;

import android.content.Context;

import com.cynonex.EvFramework.EvUIKit.EvUIKit;

public class EvStyleCommon extends EvStyle {

	public float textSizeNormal = 0.0f;
	public float textPixelSizeNormal = 0.0f;
	public float textSizeSmall = 0.0f;
	public float textPixelSizeSmall = 0.0f;
	public float textSizeBig = 0.0f;
	public float textPixelSizeBig = 0.0f;

	public int widgetSpace = 0;

	public EvStyleCommon(Context context){
		super(context);

		textSizeSmall = 14.0f;
		textSizeNormal = 16.0f;
		textSizeBig = 18.0f;

		// With a scale factor of 1.5, the normal size 16 becomes 24 pixels.
		textPixelSizeSmall = textSizeSmall * EvUIKit.getTextScaleDensity(context);
		textPixelSizeNormal = textSizeNormal * EvUIKit.getTextScaleDensity(context);
		textPixelSizeBig = textSizeBig * EvUIKit.getTextScaleDensity(context);

		// Truncated to int: density 1.5 gives 12 pixels.
		widgetSpace = (int)(8.0f * EvUIKit.getScreenDensity(context));
	}

	@Override
	public void copyFrom(EvStyle ref) {
		super.copyFrom(ref);

		if (ref instanceof EvStyleCommon) {
			EvStyleCommon style = (EvStyleCommon) ref;

			// Pixel sizes are copied as they are and are not rescaled for this style's own
			// context.
			textSizeNormal = style.textSizeNormal;
			textPixelSizeNormal = style.textPixelSizeNormal;
			textSizeSmall = style.textSizeSmall;
			textPixelSizeSmall = style.textPixelSizeSmall;
			textSizeBig = style.textSizeBig;
			textPixelSizeBig = style.textPixelSizeBig;

			widgetSpace = style.widgetSpace;
		}
	}
}
