/*
 * Base style holding a Context for resource lookup, plus a copy hook that subclasses extend.
 */
package com.cynonex.EvFramework.res.style;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class EvStyle {

	protected Context m_context = null;

	public EvStyle(Context context) {
		m_context = context;
	}
	
	protected Drawable getDrawable(int resId) {
		// A zero id means no image, so this returns null.
		return (resId == 0) ? null : m_context.getResources().getDrawable(resId);
	}
	
	public void copyFrom(EvStyle ref) {
		// no-op
	}
}
