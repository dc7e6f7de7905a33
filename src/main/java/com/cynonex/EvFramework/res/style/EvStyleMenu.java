/*
 * A dialog style for menus that trims the inherited margins and adds an item background id.
 */
package com.cynonex.EvFramework.res.style;

import android.content.Context;

import com.cynonex.EvFramework.EvUIKit.EvMargin;
import com.cynonex.EvFramework.R;

public class EvStyleMenu extends EvStyleDialog {
	
	private int _itemBackgroundImage = 0;
	
	
	public EvStyleMenu(Context context) {
		super(context);

		// Keeps the parent's left, top and right margin but zeroes the bottom; the content margin
		// keeps only its top.
		setDialogMargin(new EvMargin(dialogMargin().left, dialogMargin().top, dialogMargin().right, 0));
		setDialogContentMargin(new EvMargin(0, dialogContentMargin().top, 0, 0));
		setBackgroundImage(R.drawable.ev_style_menu_bg);
		
		// default item background image
		_itemBackgroundImage = R.drawable.ev_style_menu_item_bg;

	}

	public void setItemBackgroundImage(int resId) {
		_itemBackgroundImage = resId;
	}

	/**
	 * Returns the raw resource id, not a Drawable, so callers must resolve it themselves.
	 */
	public int itemBackgroundImage() {
		return _itemBackgroundImage;
	}

	@Override
	public void copyFrom(EvStyle ref) {
		super.copyFrom(ref);

		if (ref instanceof EvStyleMenu) {
			EvStyleMenu style = (EvStyleMenu) ref;

			_itemBackgroundImage = style._itemBackgroundImage;
		}
	}
}
