/*
 * Table view style for plain tables: the same density-scaled row height as grouped, but no
 * background inset, no section gap and plain cell backgrounds.
 */
package com.cynonex.EvFramework.res.style;

import android.content.Context;

import com.cynonex.EvFramework.EvUIKit.EvMargin;
import com.cynonex.EvFramework.EvUIKit.EvUIKit;
import com.cynonex.EvFramework.R;

public class EvStyleTableViewTypePlain extends EvStyleTableView {

	public EvStyleTableViewTypePlain(Context context) {
		super(context);

		setRowHeight((int)(36.0f * EvUIKit.getScreenDensity(context)));
		setCellBackgroundMargin(EvMargin.Zero);
		setSectionGap(0);

		setCellBgTop(R.drawable.ev_style_tableview_plain_cell_bg_top);
		setCellBgCenter(R.drawable.ev_style_tableview_plain_cell_bg_center);
		setCellBgBottom(R.drawable.ev_style_tableview_plain_cell_bg_bottom);
		setCellBgOne(R.drawable.ev_style_tableview_plain_cell_bg_one);
	}

	@Override
	public void copyFrom(EvStyle ref) {
		super.copyFrom(ref);
	}
}
