/*
 * Describes a dialog's outer margin, inner content margin and background drawable, with
 * density-scaled defaults. Margin setters map null to EvMargin.Zero, so the margin getters never
 * return null. Subclasses adjust these defaults after this constructor runs.
 */
package com.cynonex.EvFramework.res.style;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.cynonex.EvFramework.EvUIKit.EvMargin;
import com.cynonex.EvFramework.EvUIKit.EvUIKit;
import com.cynonex.EvFramework.R;

public class EvStyleDialog extends EvStyle {

	private EvMargin _dialogMargin = EvMargin.Zero;
	private EvMargin _dialogContentMargin = EvMargin.Zero;

	private int _backgroundImage = 0;

	public EvStyleDialog(Context context) {
		super(context);

		// Pixel values truncate: density 1.5 gives 9 for the outer margin and 18 for the content
		// margin.
		_dialogMargin = new EvMargin((int)(6.0f * EvUIKit.getScreenDensity(context)));
		_dialogContentMargin = new EvMargin((int)(12.0f * EvUIKit.getScreenDensity(context)));

		// default background image
		_backgroundImage = R.drawable.ev_style_dialog_bg;
	}

	/**
	 * 对话框边距
	 */
	public void setDialogMargin(EvMargin dialogMargin) {
		_dialogMargin = (dialogMargin == null ? EvMargin.Zero : dialogMargin);
	}

	public EvMargin dialogMargin() {
		return _dialogMargin;
	}

	/**
	 * 对话框内容边距
	 */
	public void setDialogContentMargin(EvMargin dialogContentMargin) {
		_dialogContentMargin = (dialogContentMargin == null ? EvMargin.Zero : dialogContentMargin);
	}

	public EvMargin dialogContentMargin() {
		return _dialogContentMargin;
	}

	public void setBackgroundImage(int resId) {
		_backgroundImage = resId;
	}

	public Drawable backgroundImage() {
		return getDrawable(_backgroundImage);
	}

	@Override
	public void copyFrom(EvStyle ref) {
		super.copyFrom(ref);

		if (ref instanceof EvStyleDialog) {
			EvStyleDialog style = (EvStyleDialog) ref;

			// The margin objects are shared with the source style, not duplicated.
			_dialogMargin = style._dialogMargin;
			_dialogContentMargin = style._dialogContentMargin;
			_backgroundImage = style._backgroundImage;
		}
	}
}
