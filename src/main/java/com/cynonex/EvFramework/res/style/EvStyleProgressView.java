/*
 * Holds resource ids for a progress view's background and foreground drawables. The getters
 * resolve them to Drawables on each call and return null for a zero id.
 */
package com.cynonex.EvFramework.res.style;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.cynonex.EvFramework.R;

public class EvStyleProgressView extends EvStyle {

	private int _progressBg = 0;
	private int _progressFg = 0;

	public EvStyleProgressView(Context context) {
		super(context);
		_progressBg = R.drawable.ev_style_progressview_bg;
		_progressFg = R.drawable.ev_style_progressview_fg;
	}
	
	public void setProgressBg(int resId) {
		_progressBg = resId;
	}

	public Drawable progressBg() {
		return getDrawable(_progressBg);
	}

	public void setProgressFg(int resId) {
		_progressFg = resId;
	}

	public Drawable progressFg() {
		return getDrawable(_progressFg);
	}

	@Override
	public void copyFrom(EvStyle ref) {
		super.copyFrom(ref);

		if (ref instanceof EvStyleProgressView) {
			EvStyleProgressView style = (EvStyleProgressView) ref;

			// Copies only the ids; the getters create the Drawables again.
			_progressBg = style._progressBg;
			_progressFg = style._progressFg;
		}
	}
}
