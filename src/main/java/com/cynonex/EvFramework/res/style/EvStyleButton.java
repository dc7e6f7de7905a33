/*
 * Describes a button's background drawable and its minimum, preferred and maximum pixel sizes,
 * with defaults scaled by screen density. Size setters map null to Size.Zero, so the size getters
 * never return null.
 */
package com.cynonex.EvFramework.res.style;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.cynonex.EvFramework.EvUIKit.EvUIKit;
import com.cynonex.EvFramework.EvUIKit.EvUIKit.Size;
import com.cynonex.EvFramework.R;

public class EvStyleButton extends EvStyle {

	private int _backgroundImage = 0;
	private Size _minSize = Size.Zero;
	private Size _hintSize = Size.Zero;
	private Size _maxSize = Size.Zero;

	public EvStyleButton(Context context) {
		super(context);

		// Sizes truncate to int: at density 1.5 the minimum is 90x60 and the hint 120x60 pixels,
		// while the maximum stays 0x0.
		float screenDensity = EvUIKit.getScreenDensity(context);
		_minSize = new Size((int)(60.0f * screenDensity),
				(int)(40.0f * screenDensity));
		_hintSize = new Size((int)(80.0f * screenDensity),
				(int)(40.0f * screenDensity));
		_maxSize = new Size((int)(0 * screenDensity), (int)(0 * screenDensity));

		// default image
		_backgroundImage = R.drawable.ev_style_button_bg;
	}

	// background
	public void setBackgroundImage(int resId) {
		_backgroundImage = resId;
	}

	public Drawable backgroundImage() {
		// Resolved on every call; a zero id gives null.
		return getDrawable(_backgroundImage);
	}

	public void setMinSize(Size minSize) {
		_minSize = (minSize == null ? Size.Zero : minSize);
	}

	public Size minSize() {
		return _minSize;
	}

	public void setHintSize(Size hintSize) {
		_hintSize = (hintSize == null ? Size.Zero : hintSize);
	}

	public Size hintSize() {
		return _hintSize;
	}

	public void setMaxSize(Size maxSize) {
		_maxSize = (maxSize == null ? Size.Zero : maxSize);
	}

	public Size maxSize() {
		return _maxSize;
	}

	@Override
	public void copyFrom(EvStyle ref) {
		// Takes values only from another button style; the Size objects are shared by reference,
		// not duplicated.
		super.copyFrom(ref);

		if (ref instanceof EvStyleButton) {
			EvStyleButton style = (EvStyleButton) ref;

			_backgroundImage = style._backgroundImage;
			_minSize = style._minSize;
			_hintSize = style._hintSize;
			_maxSize = style._maxSize;
		}
	}
}
