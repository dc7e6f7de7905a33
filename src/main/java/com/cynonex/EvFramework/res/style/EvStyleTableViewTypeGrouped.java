/*
 * Table view style for grouped tables: rows inset on both sides, a gap between sections and
 * grouped cell backgrounds.
 */
package com.cynonex.EvFramework.res.style;

import android.content.Context;

import com.cynonex.EvFramework.EvUIKit.EvMargin;
import com.cynonex.EvFramework.EvUIKit.EvUIKit;
import com.cynonex.EvFramework.R;

public class EvStyleTableViewTypeGrouped extends EvStyleTableView {

	public EvStyleTableViewTypeGrouped(Context context) {
		super(context);

		// One density-scaled value drives both side insets and the section gap; at density 2 it is
		// 16, with a row height of 72.
		int xMargin = (int)(8.0f * EvUIKit.getScreenDensity(context));

		setRowHeight((int)(36.0f * EvUIKit.getScreenDensity(context)));
		setCellBackgroundMargin(new EvMargin(xMargin, 0, xMargin, 0));
		setSectionGap(xMargin);
		
		setCellBgTop(R.drawable.ev_style_tableview_grouped_cell_bg_top);
		setCellBgCenter(R.drawable.ev_style_tableview_grouped_cell_bg_center);
		setCellBgBottom(R.drawable.ev_style_tableview_grouped_cell_bg_bottom);
		setCellBgOne(R.drawable.ev_style_tableview_grouped_cell_bg_one);
	}

	@Override
	public void copyFrom(EvStyle ref) {
		super.copyFrom(ref);
	}
}
