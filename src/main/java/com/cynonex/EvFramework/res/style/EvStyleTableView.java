/*
 * Common table view style: row height, per-position cell backgrounds, a margin that lets cell
 * backgrounds extend past the cell, edit-mode delete images and the gap between sections. The base
 * constructor sets only the two delete images. Row height stays 0 and the four cell background ids
 * stay 0, so those getters return null until a subclass or caller sets them. Subclasses differ
 * only in the values their constructors pass to these setters.
 */
package com.cynonex.EvFramework.res.style;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.cynonex.EvFramework.EvUIKit.EvMargin;
import com.cynonex.EvFramework.R;

public class EvStyleTableView extends EvStyle {

	/**
	 * Ids for the top, middle, bottom and single row; zero means no background.
	 */
	private int _cellBgTop = 0;
	private int _cellBgCenter = 0;
	private int _cellBgBottom = 0;
	private int _cellBgOne = 0;

	/**
	 * Cell 的高度
	 */
	private int _rowHeight = 0;

	/**
	 * CellBackground 在 Cell 四周扩展的外边距，可以小于零。
	 */
	private EvMargin _cellBackgroundMargin = EvMargin.Zero;

	private int _cellEditModeDeleteImage = 0;
	private int _cellEditModeDeleteConfirmImage = 0;
	
	/**
	 * 每个 Section 之间的空白间隙
	 */
	private int _sectionGap = 0;

	public EvStyleTableView(Context context) {
		super(context);

		// default edit mode delete images
		setCellEditModeDeleteImage(R.drawable.ev_style_tableview_cell_editmode_delete);
		setCellEditModeDeleteConfirmImage(R.drawable.ev_style_tableview_cell_editmode_delete_confirm);
	}

	/**
	 * 顶部 row Background
	 */
	public void setCellBgTop(int resId) {
		_cellBgTop = resId;
	}

	public Drawable cellBgTop() {
		return getDrawable(_cellBgTop);
	}

	/**
	 * 中间 row Background
	 */
	public void setCellBgCenter(int resId) {
		_cellBgCenter = resId;
	}

	public Drawable cellBgCenter() {
		return getDrawable(_cellBgCenter);
	}

	/**
	 * 底部 row Background
	 */
	public void setCellBgBottom(int resId) {
		_cellBgBottom = resId;
	}

	public Drawable cellBgBottom() {
		return getDrawable(_cellBgBottom);
	}

	/**
	 * 唯一 row Background
	 */
	public void setCellBgOne(int resId) {
		_cellBgOne = resId;
	}

	public Drawable cellBgOne() {
		return getDrawable(_cellBgOne);
	}

	/**
	 * Cell 的高度
	 */
	public void setRowHeight(int rowHeight) {
		// Stored without any range check, unlike the section gap.
		_rowHeight = rowHeight;
	}

	public int rowHeight() {
		return _rowHeight;
	}

	/**
	 * CellBackground 在 Cell 四周扩展的外边距，可以小于零。
	 */
	public void setCellBackgroundMargin(EvMargin cellBackgroundMargin) {
		// Null gives a new EvMargin rather than EvMargin.Zero, so the getter never returns null.
		if (cellBackgroundMargin == null) {
			_cellBackgroundMargin = new EvMargin(); // left,top,right,bottom initial value equals 0
		}
		else{
			_cellBackgroundMargin = cellBackgroundMargin;
		}
	}

	public EvMargin cellBackgroundMargin() {
		return _cellBackgroundMargin;
	}
	
	public void setCellEditModeDeleteImage(int resId) {
		_cellEditModeDeleteImage = resId;
	}
	
	public Drawable cellEditModeDeleteImage() {
		return getDrawable(_cellEditModeDeleteImage);
	}
	
	public void setCellEditModeDeleteConfirmImage(int resId) {
		_cellEditModeDeleteConfirmImage = resId;
	}
	
	public Drawable cellEditModeDeleteConfirmImage() {
		return getDrawable(_cellEditModeDeleteConfirmImage);
	}
	
	/**
	 * 每个 Section 之间的空白间隙，小于零时取零
	 */
	public void setSectionGap(int sectionGap) {
		// For example, -5 is stored as 0.
		if (sectionGap < 0) {
			_sectionGap = 0;
		}
		else {
			_sectionGap = sectionGap;
		}
	}
	
	public int sectionGap() {
		return _sectionGap;
	}

	@Override
	public void copyFrom(EvStyle ref) {
		super.copyFrom(ref);

		// The check accepts any table view subclass, so a plain style can be copied into a grouped
		// one, carrying over every field.
		if (ref instanceof EvStyleTableView) {
			EvStyleTableView style = (EvStyleTableView) ref;

			_cellBgTop = style._cellBgTop;
			_cellBgCenter = style._cellBgCenter;
			_cellBgBottom = style._cellBgBottom;
			_cellBgOne = style._cellBgOne;
			_cellEditModeDeleteImage = style._cellEditModeDeleteImage;
			_cellEditModeDeleteConfirmImage = style._cellEditModeDeleteConfirmImage;
			_rowHeight = style._rowHeight;
			// The margin object is shared with the source.
			_cellBackgroundMargin = style._cellBackgroundMargin;
			_sectionGap = style._sectionGap;
		}
	}
}
