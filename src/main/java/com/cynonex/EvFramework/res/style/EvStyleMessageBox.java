/*
 * A dialog style that also owns three button styles, for normal, important and cancel buttons.
 * Each of them differs from a default button only in its background.
 */
package com.cynonex.EvFramework.res.style;

import android.content.Context;

import com.cynonex.EvFramework.R;

public class EvStyleMessageBox extends EvStyleDialog {

	private EvStyleButton _buttonStyleNormal = null;
	private EvStyleButton _buttonStyleImportant = null;
	private EvStyleButton _buttonStyleCancel = null;

	public EvStyleMessageBox(Context context) {
		super(context);

		// These are created before the setters below, which reach them through the getters and
		// would otherwise get null.
		_buttonStyleNormal = new EvStyleButton(context);
		_buttonStyleImportant = new EvStyleButton(context);
		_buttonStyleCancel = new EvStyleButton(context);

		setBackgroundImage(R.drawable.ev_style_dialog_bg);

		buttonStyleNormal().setBackgroundImage(R.drawable.ev_style_messagebox_button_bg_normal);
		buttonStyleImportant().setBackgroundImage(R.drawable.ev_style_messagebox_button_bg_important);
		buttonStyleCancel().setBackgroundImage(R.drawable.ev_style_messagebox_button_bg_cancel);
	}

	public EvStyleButton buttonStyleNormal() {
		return _buttonStyleNormal;
	}

	public EvStyleButton buttonStyleImportant() {
		return _buttonStyleImportant;
	}
	
	public EvStyleButton buttonStyleCancel() {
		return _buttonStyleCancel;
	}

	@Override
	public void copyFrom(EvStyle ref) {
		super.copyFrom(ref);

		if (ref instanceof EvStyleMessageBox) {
			EvStyleMessageBox style = (EvStyleMessageBox) ref;

			// Copies into the existing button styles rather than replacing them, so references
			// already handed out stay linked to this message box.
			_buttonStyleNormal.copyFrom(style._buttonStyleNormal);
			_buttonStyleImportant.copyFrom(style._buttonStyleImportant);
			_buttonStyleCancel.copyFrom(style._buttonStyleCancel);
		}
	}
}
