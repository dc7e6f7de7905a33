/*
 * Presents a sectioned table on top of an Android ListView: a data source supplies section and row
 * counts, section headers and footers and row cells, and the view flattens them into one adapter
 * list. The inner adapter keeps a status object for each section and row, plus an index map from
 * list positions to IndexPath values; negative rows in the map mark the table ends, the table
 * header and footer, section headers and footers, and gap spacers. reloadData and reloadStatus
 * only set flags and notify the list, and the rebuild itself runs lazily the next time the list
 * asks for the count. Row cells are recycled through a pool keyed by reuse id. Selection,
 * edit-mode deletion and visible-item tracking all read and write the shared status objects and
 * the selected list.
 */
package com.cynonex.EvFramework.EvUIKit.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.cynonex.EvFramework.EvUIKit.EvUIKit;
import com.cynonex.EvFramework.res.EvFrameworkResManager;
import com.cynonex.EvFramework.res.style.EvStyleTableView;
import com.cynonex.EvFramework.util.EvLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 表格视图，支持设置单层或者两层列表，并且支持除上下区左右横向展开和隐藏视图、区编辑用户操作
 */
public class EvTableView extends FrameLayout
{
	// 区域
	public final static int SECTION_TABLEVIEW = -1; // 整个表格

	// 行
	public final static int ROW_TABLE_HEADERVIEW = -1; // 表格头

	/**
	 * Public row markers share the negative range with the private ones below, so any negative row
	 * means a non-cell entry in the index map.
	 */
	public final static int ROW_HEADERVIEW = -2; // 区头

	public final static int ROW_FOOTERVIEW = -3; // 区尾

	public final static int ROW_TABLE_FOOTERVIEW = -4; // 表格尾

	/**
	 * These four private markers are negative int literals that differ from -1 to -4, so getView's
	 * row < 0 branches pick them up without clashing with the public markers.
	 */
	private static final int ROW_TABLE_TOPEND_VIEW = 0xFFFF0000; // 表格顶端

	private static final int ROW_TABLE_BOTTOMEND_VIEW = 0xFFFC0000; // 表格底端

	/**
	 * The gap markers are paired with a real section index, while the end markers are paired with
	 * SECTION_TABLEVIEW.
	 */
	private static final int ROW_GAPVIEWTOP = 0xFFFE0000; // 区间隔（上）

	private static final int ROW_GAPVIEWBOTTOM = 0xFFFD0000; // 区间隔（下）

	// 数据源委托
	private EvTableViewDataSource _dataSource = null;

	/**
	 * 表格数据源
	 */
	public interface EvTableViewDataSource
	{
		/**
		 * 获取指定行的单元
		 */
		EvTableViewCell cellForRow(EvTableView tableView, int section, int row);

		/**
		 * 获取区尾视图
		 */
		View footerViewForSection(EvTableView tableView, int section);

		/**
		 * 获取区头视图
		 */
		View headerViewForSection(EvTableView tableView, int section);

		/**
		 * 获取区内的行数
		 */
		int numberOfRow(EvTableView tableView, int section);

		/**
		 * 获取区数
		 */
		int numberOfSection(EvTableView tableView);
	}

	/**
	 * 选中回调
	 */
	public interface OnSelectCellListener
	{
		/**
		 * 选中回调
		 *
		 * @param tableView 表格本身
		 * @param section   所选中行的区Id
		 * @param row       所选中行的行Id
		 * @param cellStatus 选中行的状态
		 */
		void onSelectCell(EvTableView tableView, int section, int row,
				final EvTableViewCellStatus cellStatus);
	}

	/**
	 * Called from selectCell; when set, the listener receives the status object in place of the
	 * table setting bSelected itself.
	 */
	private OnSelectCellListener _listenerOnSelectCell = null;

	/**
	 * 取消选中回调
	 */
	public interface OnDeselectCellListener
	{
		/**
		 * 取消选中回调
		 *
		 * @param tableView 表格本身
		 * @param section   所取消选中行的区Id
		 * @param row       所取消选中行的行Id
		 * @param cellStatus 取消选中行的状态
		 */
		void onDeselectCell(EvTableView tableView, int section, int row,
				final EvTableViewCellStatus cellStatus);
	}

	/**
	 * Works like the select listener: when set, the table leaves bSelected alone and hands the
	 * status to this listener.
	 */
	private OnDeselectCellListener _listenerOnDeselectCell = null;

	/**
	 * 编辑模式下每行回调的委托
	 */
	public interface EditModeDeleteProtocol
	{
		/**
		 * 是否允许删除
		 */
		boolean canDeleteCell(EvTableView tableView, int section, int row);

		/**
		 * 删除回调
		 */
		void onDeleteCell(EvTableView tableView, int section, int row);
	}

	/**
	 * Consulted in updateCell to decide whether a cell in Delete mode is enabled, and called when
	 * a cell reports a delete.
	 */
	private EditModeDeleteProtocol _editModeDeleteProtocol = null;

	// 触碰表格接口
	private View.OnTouchListener _listenerOnTouchTable = null;

	/**
	 * 显示项目有变化就回调
	 */
	public interface OnVisibleItemChangedListener
	{
		/**
		 * Fired from the list's onScroll after _visibleItem has been refreshed.
		 */
		void onVisibleItemChanged(EvTableView tableView);
	}

	/**
	 * Stays null until set; onVisibleItemChanged checks for null before calling.
	 */
	private OnVisibleItemChangedListener _listenerOnVisibleItemChanged = null;

	/**
	 * 滚动状态有变化就回调
	 */
	public interface OnScrollStateChangedListener
	{
		/**
		 * scrollState is passed through unchanged from AbsListView.OnScrollListener.
		 */
		void onScrollStateChanged(EvTableView tableView, int scrollState);
	}

	/**
	 * Invoked from the scroll listener installed in init.
	 */
	private OnScrollStateChangedListener _listenerOnScrollStateChanged = null;

	// 显示项目
	public static class IndexPath
	{
		/**
		 * Either a real section index or SECTION_TABLEVIEW for entries that belong to the whole
		 * table.
		 */
		public int section = 0; // 所在区Id

		/**
		 * Either a real row index or one of the negative row markers.
		 */
		public int row = 0; // 所在行Id

		/**
		 * Leaves both fields at 0, which points at the first row of the first section.
		 */
		public IndexPath()
		{

		}

		/**
		 * Used throughout the adapter to build index map entries and selection entries.
		 */
		public IndexPath(int _section, int _row)
		{
			section = _section;
			row = _row;
		}

		/**
		 * Gives a readable form for logging.
		 */
		@Override
		public String toString()
		{
			return String.format("<IndexPath: %d, %d>", section, row);
		}
	}

	// 可显示项目
	private final List<IndexPath> _visibleItem = new ArrayList<IndexPath>();

	/**
	 * setupWithType maps each value to a style supplied by EvFrameworkResManager.
	 */
	public static enum EvTableViewType
	{
		Plain,
		Grouped,
	}

	// 空视图
	private View _emptyView = null;

	// 表格头
	private View _tableHeaderView = null;

	// 表格尾
	private View _tableFooterView = null;

	// 行的原始高度
	private int _rowHeight = 0;

	// 区的间隔
	private int _sectionGap = 0;

	// 编辑模式
	public static enum EditMode
	{
		/**
		 * In None mode, updateCell puts every cell into CellEditMode.None.
		 */
		None, // 默认
		Delete, // 删除
	}

	/**
	 * Changing the mode through setEditMode re-applies it only to the cells currently on screen;
	 * other rows pick it up when getView rebinds them.
	 */
	private EditMode _editMode = EditMode.None;

	// 多选模式下的选择状态
	private final List<IndexPath> _selectedCell = new ArrayList<IndexPath>();

	// 是否允许用户操作
	private boolean _allowUserInteraction = true;

	// 是否允许选择多个行
	private boolean _allowMultiSelect = false;

	/**
	 * Set by setupWithStyle; updateCell reads margins, background images and delete images from
	 * it, so a style must be applied before rows are bound.
	 */
	private EvStyleTableView _tableViewStyle = null;

	/**
	 * 区和行的状态，数据源可自由使用
	 *
	 */
	public static class EvTableViewSectionStatus
	{
		/**
		 * doUpdateStatus leaves a hidden section out of the index map completely, including its
		 * gaps, header and footer.
		 */
		public boolean bVisible = true; // 是否可见

		public Object extraData = null; // 额外数据
	}

	/**
	 * One instance exists per row, created through onCreateCellStatus on reload or insert, and it
	 * survives until the next full reload or the row's removal.
	 */
	public static class EvTableViewCellStatus
	{
		public boolean bVisible = true; // 是否可见

		/**
		 * doUpdateStatus rebuilds the selected list from this flag, so it is the lasting record of
		 * selection across status updates.
		 */
		public boolean bSelected = false; // 是否选中（预定义）

		/**
		 * onUpdateCellStatus maps each expand flag to VISIBLE or GONE on the matching expand view,
		 * if the cell has that view.
		 */
		public boolean bShowExpandViewLeft = false; // 是否显示向左边展开的视图

		public boolean bShowExpandViewTop = false; // 是否显示向顶端展开的视图

		public boolean bShowExpandViewRight = false; // 是否显示向右边展开的视图

		public boolean bShowExpandViewBottom = false; // 是否显示向底展开的视图

		public Object extraData = null; // 额外数据
	}

	/**
	 * Holds only the status; the cell view itself is requested from the data source each time it
	 * is bound.
	 */
	private static class _TableRowData
	{
		public EvTableViewCellStatus status = null;
	}

	/**
	 * Views are held in the order they appear in the list: top gap, header, rows, footer, bottom
	 * gap.
	 */
	private static class _TableSectionData
	{
		/**
		 * Created through onCreateSectionStatus, so subclasses can return their own status type.
		 */
		public EvTableViewSectionStatus status = null;

		// 按顺序排列
		public _GapView gapViewTop = null;

		public View headerView = null;

		public View footerView = null;

		public _GapView gapViewBottom = null;

		/**
		 * Index in this list equals the row number passed to the data source and listeners.
		 */
		public final List<_TableRowData> cellDatas = new ArrayList<_TableRowData>();
	}

	/**
	 * Index in sectionDatas equals the section number; insertSection and removeSection shift later
	 * sections by changing this list.
	 */
	private static class _TableViewData
	{
		public final List<_TableSectionData> sectionDatas = new ArrayList<_TableSectionData>();

		/**
		 * Clearing drops every status object, so selection and expand flags are lost until
		 * doReload creates fresh ones.
		 */
		public void reset()
		{
			sectionDatas.clear();
		}
	}

	/**
	 * Wraps every list item so that the ListView recycles containers while the real content (a
	 * cell, header, footer or gap) can be swapped in and out.
	 */
	private static class _CellContainer extends FrameLayout
	{
		public _CellContainer(Context context)
		{
			super(context);
			// A one-pixel minimum height keeps an empty container from measuring to zero height.
			setMinimumHeight(1);
		}

		public void setContent(View newContent)
		{
			// The old content is detached first, so a cell taken out here can later be attached to
			// another container.
			removeAllViews();

			// content is kept separately so that getListItem and the recycler listener can reach
			// the hosted view without searching the children.
			content = newContent;
			if (newContent != null)
			{
				// A view can have only one parent, so header, footer or pooled cell views that
				// still sit in another container are detached before adding.
				if (newContent.getParent() != null
						&& newContent.getParent() instanceof ViewGroup)
				{
					// 从原有父类删除
					ViewGroup parent = (ViewGroup) newContent.getParent();
					parent.removeView(newContent);
				}

				// 只用到高度，宽度使用填充
				addView(newContent, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT,
						FrameLayout.LayoutParams.WRAP_CONTENT));
			}
		}

		/**
		 * Null when the container is empty, for example after a cell has been returned to the
		 * reuse pool.
		 */
		public View content = null;
	}

	/**
	 * 表格内部的间隔视图
	 *
	 */
	private static class _GapView extends View
	{
		/**
		 * Without a height argument gapHeight stays 0, so the view measures to zero height.
		 */
		public _GapView(Context context)
		{
			super(context);
		}

		/**
		 * Used both for the section gap halves and for the one-pixel top and bottom end markers.
		 */
		public _GapView(Context context, int gapHeight)
		{
			super(context);

			this.gapHeight = gapHeight;
		}

		/**
		 * The measure specs are ignored: the width is always 1 and the height is exactly
		 * gapHeight.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// 只有高度实现
			setMeasuredDimension(1, gapHeight);
		}

		/**
		 * Read at each measure, so a change takes effect on the next layout.
		 */
		public int gapHeight = 0;
	}

	/**
	 * Inner class so it can reach the table's touch listener field.
	 */
	private class _ListView extends ListView
	{
		public _ListView(Context context)
		{
			super(context);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev)
		{
			// The table listener sees every touch before normal dispatch; its return value is
			// ignored, so it cannot consume the event.
			if (_listenerOnTouchTable != null)
			{
				_listenerOnTouchTable.onTouch(this, ev);
			}
			return super.dispatchTouchEvent(ev);
		}
	}

	/**
	 * Turns the section/row data into a flat list of positions, with rebuilding deferred until
	 * getCount runs.
	 */
	private class _ListAdpater extends BaseAdapter
	{
		/**
		 * Rebuilt by doUpdateStatus; list position i in the ListView (after its own header views)
		 * maps to indexMap.get(i).
		 */
		public final List<IndexPath> indexMap = new ArrayList<IndexPath>(); // map索引到实际行

		/**
		 * Set by requestUpdateStatus; causes only the index map and selected list to be rebuilt
		 * from the current status objects.
		 */
		private boolean _bNeedUpdateStatus = true;

		/**
		 * Set by requestReload; causes section and row data to be rebuilt from the data source
		 * before the status update.
		 */
		private boolean _bNeedReload = true;

		/**
		 * Linear search, so the cost grows with the number of entries; it returns -1 when the pair
		 * is not in the map, for example for a hidden row.
		 */
		public int findMapIndex(int section, int row)
		{
			for (int i = 0; i < indexMap.size(); ++i)
			{
				IndexPath indexPath = indexMap.get(i);
				if (indexPath.section == section && indexPath.row == row)
				{
					return i;
				}
			}
			return -1;
		}

		/**
		 * Returns null both for entries not in the map and for entries scrolled off screen.
		 */
		public View getListItem(int section, int row)
		{
			int indexOfIndexMap = findMapIndex(section, row);
			if (indexOfIndexMap < 0)
			{
				return null;
			}
			else
			{
				return getListItem(indexOfIndexMap);
			}
		}

		/**
		 * Only on-screen positions have a child view, so this maps an index map position to a
		 * child index relative to the first visible position.
		 */
		public View getListItem(int indexOfIndexMap)
		{
			View view = null;
			// For example, with first visible position 5, no list headers and index 7, the child
			// index is 7 - (5 - 0) = 2.
			int indexTmp = (indexOfIndexMap - (_listView
					.getFirstVisiblePosition() - _listView
					.getHeaderViewsCount()));
			// A negative result means the item is above the visible range; getChildAt returns null
			// for indexes past the last child, so items below the range also give null.
			if (indexTmp >= 0)
			{
				_CellContainer container = (_CellContainer) _listView
						.getChildAt(indexTmp);
				if (container != null)
				{
					view = container.content;
				}
			}
			return view;
		}

		/**
		 * Keeps all status objects and only marks the map for a rebuild, which makes it the cheap
		 * path after a status flag or visibility change.
		 */
		public void requestUpdateStatus()
		{
			_bNeedUpdateStatus = true;
			notifyDataSetChanged();
		}

		/**
		 * Clears data and map at once; they stay empty until the list calls getCount and
		 * checkUpdate repopulates them.
		 */
		public void requestReload()
		{
			_bNeedUpdateStatus = true;
			_bNeedReload = true;
			_tableViewData.reset();
			indexMap.clear();
			notifyDataSetChanged();
		}

		/**
		 * A reload always runs a status update right after it, because the index map depends on
		 * the freshly created status objects.
		 */
		private void checkUpdate()
		{
			// Flags are cleared before the work runs, so a rebuild request made during the work is
			// not lost.
			if (_bNeedReload)
			{
				_bNeedReload = false;
				doReload();

				_bNeedUpdateStatus = false;
				doUpdateStatus();
				_updateVisibleItem();
			}
			else if (_bNeedUpdateStatus)
			{
				_bNeedUpdateStatus = false;
				doUpdateStatus();
				_updateVisibleItem();
			}
		}

		/**
		 * Expects an empty cellDatas list, because it appends one entry per row reported by the
		 * data source.
		 */
		public void reloadSectionData(_TableSectionData sectionData, int section)
		{
			// Every reload creates new status objects, so earlier selection, visibility and extra
			// data for this section are discarded.
			sectionData.status = onCreateSectionStatus(section);

			// The gap is split evenly above and below each section, for example 10 gives 5 and 5,
			// and an odd 7 gives 3 and 3 through integer division; values below 2 create no gap
			// views.
			if (_sectionGap >= 2)
			{
				sectionData.gapViewTop = new _GapView(getContext(),
						_sectionGap / 2);
				sectionData.gapViewBottom = new _GapView(getContext(),
						_sectionGap / 2);
			}
			else
			{
				sectionData.gapViewTop = null;
				sectionData.gapViewBottom = null;
			}

			// Header and footer views are fetched once here and reused at every bind, so the data
			// source's view is added straight into the list.
			sectionData.headerView = _dataSource.headerViewForSection(
					EvTableView.this, section);

			sectionData.footerView = _dataSource.footerViewForSection(
					EvTableView.this, section);

			// Row views are not requested here; only status objects are created, and cells come
			// from cellForRow in getView.
			final int nRow = _dataSource.numberOfRow(EvTableView.this, section);
			for (int iRow = 0; iRow < nRow; ++iRow)
			{
				_TableRowData cellData = new _TableRowData();
				sectionData.cellDatas.add(cellData);

				reloadRowData(cellData, section, iRow);
			}
		}

		/**
		 * Kept separate so that insertRow can initialise a single new row through the same hook.
		 */
		public void reloadRowData(_TableRowData cellData, int section, int row)
		{
			cellData.status = onCreateCellStatus(section, row);
		}

		/**
		 * Each section's status is created through onCreateSectionStatus before its rows, so
		 * subclasses see the sections in order.
		 */
		private void doReload()
		{
			_tableViewData.sectionDatas.clear();

			final int sectionNum = _dataSource.numberOfSection(EvTableView.this);
			for (int iSection = 0; iSection < sectionNum; ++iSection)
			{
				_TableSectionData sectionData = new _TableSectionData();
				_tableViewData.sectionDatas.add(sectionData);

				reloadSectionData(sectionData, iSection);
			}
		}

		/**
		 * The selected list is rebuilt from the bSelected flags of visible rows, so a selected row
		 * that becomes hidden drops out of getSelectedCell.
		 */
		private void doUpdateStatus()
		{
			// Map order: top end marker, table header, then each visible section's top gap,
			// header, visible rows, footer and bottom gap, then table footer and bottom end
			// marker.
			indexMap.clear();
			_selectedCell.clear();

			// 表格头尾视图
			indexMap.add(new IndexPath(SECTION_TABLEVIEW,
					ROW_TABLE_TOPEND_VIEW));
			// Optional entries appear in the map only when their view exists, so header and footer
			// setters must trigger a status update.
			if (_tableHeaderView != null)
			{
				indexMap.add(new IndexPath(SECTION_TABLEVIEW,
						ROW_TABLE_HEADERVIEW));
			}

			for (int section = 0; section < _tableViewData.sectionDatas.size(); ++section)
			{
				_TableSectionData sectionData = _tableViewData.sectionDatas
						.get(section);

				_TableRowData cellData = null;
				// A hidden section contributes no entries at all, not even its gap spacers.
				if (sectionData.status.bVisible)
				{
					if (sectionData.gapViewTop != null)
					{
						// 区间隔（上）
						indexMap.add(new IndexPath(section, ROW_GAPVIEWTOP));
					}

					if (sectionData.headerView != null)
					{
						// 区头
						indexMap.add(new IndexPath(section, ROW_HEADERVIEW));
					}

					// Row numbers keep their data index even when earlier rows are hidden, so row
					// 3 stays row 3 whether or not rows 0 to 2 are shown.
					for (int row = 0; row < sectionData.cellDatas.size(); ++row)
					{
						cellData = sectionData.cellDatas.get(row);
						if (cellData.status.bVisible)
						{
							IndexPath indexPathTmp = new IndexPath(section, row);
							indexMap.add(indexPathTmp); // 行

							if (cellData.status.bSelected)
							{
								_selectedCell.add(indexPathTmp);
							}
						}
					}

					if (sectionData.footerView != null)
					{
						// 区尾
						indexMap.add(new IndexPath(section, ROW_FOOTERVIEW));
					}

					// The end markers are always added, so even a table with no sections reports
					// two positions.
					if (sectionData.gapViewBottom != null)
					{
						// 区间隔（下）
						indexMap.add(new IndexPath(section, ROW_GAPVIEWBOTTOM));
					}
				}
			}

			// 表格尾视图
			if (_tableFooterView != null)
			{
				// The table header and footer are added even when every section is hidden.
				indexMap.add(new IndexPath(SECTION_TABLEVIEW,
						ROW_TABLE_FOOTERVIEW));
			}
			// The bottom marker is last, and isReachBottomEnd checks whether it is on screen.
			indexMap.add(new IndexPath(SECTION_TABLEVIEW,
					ROW_TABLE_BOTTOMEND_VIEW));
		}

		/**
		 * Called by ListView during layout, and it is the point where the deferred reload or
		 * status update actually runs.
		 */
		@Override
		public int getCount()
		{
			// Without a data source the table shows nothing, and any earlier data is dropped.
			if (_dataSource == null)
			{
				_tableViewData.reset();
				indexMap.clear();
				return 0;
			}
			// Must run before indexMap.size() is read, otherwise the count would reflect a map
			// that is stale or was just cleared.
			checkUpdate();

			return indexMap.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		/**
		 * Binding happens in three steps: recycle the old cell in the container, pick the content
		 * by map entry type, then apply per-entry updates.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Relies on getCount having rebuilt indexMap for the same position range the list is
			// now laying out.
			final IndexPath indexPath = indexMap.get(position);

			_CellContainer container = null;
			// A recycled container may still hold a cell from its previous position; only cells
			// with a reuse id other than -1 go back to the pool.
			if (convertView != null && convertView instanceof _CellContainer)
			{
				container = (_CellContainer) convertView;

				if (container.content != null
						&& container.content instanceof EvTableViewCell)
				{
					EvTableViewCell cell = (EvTableViewCell) container.content;
					// A reuse id of -1 means the cell is not pooled, so it stays in the container
					// until setContent replaces it.
					final int reuseId = cell.reuseId;
					if (reuseId != -1)
					{
						// 表格行的cell重复使用，回收利用，注意需要删除cell的父容器

						List<EvTableViewCell> array = _reuseCellMap
								.get(reuseId);
						if (array == null)
						{
							array = new ArrayList<EvTableViewCell>();
							_reuseCellMap.put(reuseId, array);
						}
						// 清除上次使用的位置
						cell.cellSection = -1;
						// Clearing the section and row keeps a pooled cell from being taken as
						// still showing its old row.
						cell.cellRow = -1;
						array.add(cell);

						// Detaching the cell here means it has no parent when the data source
						// takes it from the pool.
						container.setContent(null);
					}
				}
			}
			// A new container is needed when there is no convertView, or when it was not created
			// by this adapter.
			if (container == null)
			{
				container = new _CellContainer(getContext());
			}

			// SECTION_TABLEVIEW entries use only the row marker to choose the table-level view.
			if (indexPath.section < 0)
			{
				// 表格头尾视图
				switch (indexPath.row)
				{
					case ROW_TABLE_BOTTOMEND_VIEW:
						container.setContent(_tableBottomEndView);
						break;
					case ROW_TABLE_TOPEND_VIEW:
						container.setContent(_tableTopEndView);
						break;
					case ROW_TABLE_FOOTERVIEW:
						container.setContent(_tableFooterView);
						// The table footer and header hooks run after the view is attached, so
						// subclasses can adjust it each time it is bound.
						onUpdateTableFooterView();
						break;
					case ROW_TABLE_HEADERVIEW:
						container.setContent(_tableHeaderView);
						onUpdateTableHeaderView();
						break;

					default:
						EvLog.assertMsg(EvTableView.this.getClass().getSimpleName(),
								"should not go here");
						break;
				}
			}
			else if (indexPath.row < 0)
			{
				// Section-level entries: gaps, header and footer all come from the cached section
				// data, not from the data source.
				View viewRet = null;

				boolean bNeedUpdateSection = false;
				switch (indexPath.row)
				{
					case ROW_GAPVIEWBOTTOM:
						viewRet = _tableViewData.sectionDatas
								.get(indexPath.section).gapViewBottom;
						break;
					case ROW_GAPVIEWTOP:
						viewRet = _tableViewData.sectionDatas
								.get(indexPath.section).gapViewTop;
						break;
					case ROW_FOOTERVIEW:
						bNeedUpdateSection = true;
						viewRet = _tableViewData.sectionDatas
								.get(indexPath.section).footerView;
						break;
					case ROW_HEADERVIEW: // 区头视图
						bNeedUpdateSection = true;
						viewRet = _tableViewData.sectionDatas
								.get(indexPath.section).headerView;
						break;

					default:
						EvLog.assertMsg(EvTableView.this.getClass().getSimpleName(),
								"should not go here");
						break;
				}

				container.setContent(viewRet);

				// onUpdateSectionStatus runs for headers and footers only; gap entries skip it.
				if (bNeedUpdateSection)
				{
					onUpdateSectionStatus(indexPath.section,
							_tableViewData.sectionDatas.get(indexPath.section).status);
				}
			}
			else
			{
				// The data source may return a cell taken from the pool through
				// dequeueReusableCellWithIdentifier.
				final EvTableViewCell cell = _dataSource.cellForRow(
						EvTableView.this, indexPath.section, indexPath.row);
				if (cell == null)
				{
					EvLog.assertMsg(
							EvTableView.this.getClass().getSimpleName(),
							String.format(
									"dataSource's cellForRow(%d, %d) return null",
									indexPath.section, indexPath.row));
					return null;
				}

				container.setContent(cell);
				// updateCell runs after the cell is attached, so getWidth and the status reflect
				// the table as it is now.
				updateCell(cell, indexPath.section, indexPath.row);
			}

			return container;
		}
	}

	/**
	 * Clicking a cell toggles it, and the current bSelected flag decides the direction.
	 */
	private EvTableViewCell.OnCellClickListener _listenerOnCellClick = new EvTableViewCell.OnCellClickListener()
	{
		@Override
		public void onCellClick(EvTableViewCell cell, int section, int row)
		{
			EvTableViewCellStatus cellStatus = getCellStatus(section, row);
			// The toggle goes through selectCell or deselectCell with callbacks, so the listeners
			// see user clicks.
			if (cellStatus.bSelected)
			{
				deselectCell(section, row, true);
			}
			else
			{
				selectCell(section, row, true);
			}
		}
	};

	/**
	 * When one cell is tapped in edit mode, every other visible cell leaves its edit state, so at
	 * most one delete confirmation shows at a time.
	 */
	private EvTableViewCell.OnCellClickInEditModeListener _listenerOnCellClickInEditMode = new EvTableViewCell.OnCellClickInEditModeListener()
	{
		@Override
		public void onCellClickInEditMode(EvTableViewCell cell, int section,
				int row)
		{
			// 如果处于编辑模式，删除按钮，则需要恢复原始状态
			for (int i = 0; i < _visibleItem.size(); ++i)
			{
				IndexPath indexPath = _visibleItem.get(i);
				// Header and footer entries in _visibleItem have negative rows, and getCell
				// returns null for them, so only row cells are reset.
				if (indexPath.section != section || indexPath.row != row)
				{
					EvTableViewCell cellTmp = getCell(indexPath.section,
							indexPath.row);
					if (cellTmp != null)
					{
						cellTmp.resetEditModeState();
					}
				}
			}
		}
	};

	/**
	 * Forwards a cell's delete request to the protocol; the table itself removes no data here, and
	 * removeRow is available for that.
	 */
	private EvTableViewCell.OnEditModeDeleteListener _listenerOnEditModeDelete = new EvTableViewCell.OnEditModeDeleteListener()
	{
		@Override
		public void onEditModeDelete(EvTableViewCell cell, int section, int row)
		{
			if (_editModeDeleteProtocol != null)
			{
				_editModeDeleteProtocol.onDeleteCell(EvTableView.this, section,
						row);
			}
		}
	};

	/**
	 * Created in init and never replaced, so methods that use it assume a constructor has
	 * finished.
	 */
	private _ListView _listView = null;

	private _ListAdpater _listAdpater = null;

	/**
	 * Maps a reuse id to the cells waiting for reuse; getView fills it and
	 * dequeueReusableCellWithIdentifier drains it from the front.
	 */
	private final SparseArray<List<EvTableViewCell>> _reuseCellMap = new SparseArray<List<EvTableViewCell>>();

	private _TableViewData _tableViewData = null;

	/**
	 * One-pixel markers at each end of the list; being on screen is how isReachTopEnd and
	 * isReachBottomEnd detect the scroll limits.
	 */
	private _GapView _tableTopEndView = null;

	private _GapView _tableBottomEndView = null;

	/**
	 * 获取表格数据源
	 * 
	 * @return 数据源
	 */
	public EvTableViewDataSource getDataSource()
	{
		return _dataSource;
	}

	/**
	 * 设置表格数据源
	 * 
	 * @param dataSource
	 *            数据源
	 */
	public void setDataSource(EvTableViewDataSource dataSource)
	{
		// Assigning the data source triggers a full reload at once, so it should already answer
		// its count methods when passed in.
		_dataSource = dataSource;

		reloadData();
	}

	/**
	 * 获取选择回调
	 * 
	 * @return 选择回调
	 */
	public OnSelectCellListener getOnSelectCellListener()
	{
		return _listenerOnSelectCell;
	}

	/**
	 * 设置选择回调
	 * 
	 * @param listener
	 *            选择回调
	 */
	public void setOnSelectCellListener(OnSelectCellListener listener)
	{
		_listenerOnSelectCell = listener;
	}

	/**
	 * 获取，取消选择回调
	 * 
	 * @return 取消选择回调
	 */
	public OnDeselectCellListener getOnDeselectCellListener()
	{
		return _listenerOnDeselectCell;
	}

	/**
	 * 设置取消选择回调
	 * 
	 * @param listener
	 *            取消选择回调
	 */
	public void setOnDeselectCellListener(OnDeselectCellListener listener)
	{
		_listenerOnDeselectCell = listener;
	}

	/**
	 * 获取删除委托
	 * 
	 * @return 删除委托
	 */
	public EditModeDeleteProtocol getEditModeDeleteProtocol()
	{
		return _editModeDeleteProtocol;
	}

	/**
	 * 设置删除委托
	 * 
	 * @param protocol
	 *            删除委托
	 */
	public void setEditModeDeleteProtocol(EditModeDeleteProtocol protocol)
	{
		_editModeDeleteProtocol = protocol;
	}

	/**
	 * 获取触碰表格监听器
	 * 
	 * @return 触碰表格监听器
	 */
	public View.OnTouchListener getOnTouchTableListener()
	{
		return _listenerOnTouchTable;
	}

	/**
	 * 设置触碰表格监听器
	 * 
	 * @param listener
	 *            触碰表格监听器
	 */
	public void setOnTouchTableListener(View.OnTouchListener listener)
	{
		_listenerOnTouchTable = listener;
	}

	/**
	 * 获取可显示项目变化监听器
	 * 
	 * @return 可显示项目变化监听器
	 */
	public OnVisibleItemChangedListener getOnVisibleItemChangedListener()
	{
		return _listenerOnVisibleItemChanged;
	}

	/**
	 * 设置可显示项目变化监听器
	 * 
	 * @param listener
	 *            可显示项目变化监听器
	 */
	public void setOnVisibleItemChangedListener(
			OnVisibleItemChangedListener listener)
	{
		_listenerOnVisibleItemChanged = listener;
	}

	/**
	 * 可显示项目变化触发
	 */
	protected void onVisibleItemChanged()
	{
		// Subclasses can override this to react to scrolling without replacing the public
		// listener.
		if (_listenerOnVisibleItemChanged != null)
		{
			_listenerOnVisibleItemChanged.onVisibleItemChanged(this);
		}
	}

	/**
	 * 是否滚动到头部
	 * 
	 * @return 是否滚动到头部
	 */
	protected boolean isReachTopEnd()
	{
		// True only while the top end marker has a child view on screen, which happens when the
		// list is scrolled to the very top.
		return (getItem(SECTION_TABLEVIEW, ROW_TABLE_TOPEND_VIEW) != null);
	}

	/**
	 * 是否滚动到底部
	 * 
	 * @return 是否滚动到底部
	 */
	protected boolean isReachBottomEnd()
	{
		// Same check for the bottom end marker, which is the last map entry.
		return (getItem(SECTION_TABLEVIEW, ROW_TABLE_BOTTOMEND_VIEW) != null);
	}

	/**
	 * 获取滚动状态变化监听器
	 * 
	 * @return 滚动状态变化监听器
	 */
	public OnScrollStateChangedListener getOnScrollStateChangedListener()
	{
		return _listenerOnScrollStateChanged;
	}

	/**
	 * 设置滚动状态变化监听器
	 * 
	 * @param listener
	 *            滚动状态变化监听器
	 */
	public void setOnScrollStateChangedListener(
			OnScrollStateChangedListener listener)
	{
		_listenerOnScrollStateChanged = listener;
	}

	/**
	 * 更新可显示项目
	 */
	private void _updateVisibleItem()
	{
		// Recomputed from the list's current first and last visible positions, so the result is
		// valid only after layout.
		_visibleItem.clear();

		// 顶部不可见项数
		int firstItem = _listView.getFirstVisiblePosition()
				- _listView.getHeaderViewsCount();
		// A negative value means a list header view is on screen; the count starts from the first
		// map entry.
		if (firstItem < 0)
		{
			// 第一项是表格顶部视图
			firstItem = 0;
		}

		// 最后可见项数
		int num = (_listView.getLastVisiblePosition() - _listView
				.getFirstVisiblePosition()) + 1;
		// Clamping keeps the loop within the map, for example first 8 with 5 visible and a map of
		// 10 gives num = 2.
		if (firstItem + num > _listAdpater.indexMap.size())
		{
			// 最后一项是表格底部视图
			num = _listAdpater.indexMap.size() - firstItem;
		}

		for (int i = 0; i < num; i++)
		{
			IndexPath indexPath = _listAdpater.indexMap.get(firstItem + i);
			// Rows, section headers and footers, and the table header and footer are kept; gap
			// spacers and end markers are left out.
			if ((indexPath.section >= 0 && indexPath.row >= 0)
					|| (indexPath.section == SECTION_TABLEVIEW && indexPath.row == ROW_TABLE_HEADERVIEW)
					|| indexPath.row == ROW_HEADERVIEW
					|| indexPath.row == ROW_FOOTERVIEW
					|| (indexPath.section == SECTION_TABLEVIEW && indexPath.row == ROW_TABLE_FOOTERVIEW))
			{
				_visibleItem.add(indexPath);
			}
		}
	}

	/**
	 * 获取可显示项目
	 * 
	 * @return 可显示项目
	 */
	public List<IndexPath> getVisibleItem()
	{
		// Returns the internal list, which is cleared and refilled on each scroll and status
		// update.
		return _visibleItem;
	}

	/**
	 * 虚函数，创建新的区信息
	 * 
	 * @param section 区
	 * @return 区信息
	 */
	protected EvTableViewSectionStatus onCreateSectionStatus(int section)
	{
		// Called once per section on reload and on insertSection; overriding it lets a subclass
		// attach its own defaults.
		return new EvTableViewSectionStatus();
	}

	/**
	 * 虚函数，更新区信息
	 * 
	 * @param section 区
	 * @param status 区信息
	 */
	protected void onUpdateSectionStatus(int section,
			EvTableViewSectionStatus status)
	{
	}

	/**
	 * 获取区信息
	 * 
	 * @param section 区
	 * @return 区信息
	 */
	public EvTableViewSectionStatus getSectionStatus(int section)
	{
		// Throws from List.get when the section is out of range; no bounds check happens here.
		return _tableViewData.sectionDatas.get(section).status;
	}

	/**
	 * 虚函数，创建新的行信息
	 * 
	 * @param section 区
	 * @param row 行
	 * @return 行信息
	 */
	protected EvTableViewCellStatus onCreateCellStatus(int section, int row)
	{
		// Called once per row on reload and on insertRow, before any cell exists for that row.
		return new EvTableViewCellStatus();
	}

	/**
	 * 虚函数，更新行信息
	 * 
	 * @param section 区
	 * @param row 行
	 * @param cell 要更新的单元
	 * @param cellStatus 新的行信息
	 */
	protected void onUpdateCellStatus(int section, int row,
			EvTableViewCell cell, final EvTableViewCellStatus cellStatus)
	{
		// Called on every bind and on every select or deselect, so cell appearance always follows
		// the status object.
		cell.setSelected(cellStatus.bSelected);

		// Each expand view is optional on the cell; a missing one is skipped instead of being
		// created.
		if (cell.getExpandViewLeft() != null)
		{
			cell.getExpandViewLeft().setVisibility(
					(cellStatus.bShowExpandViewLeft) ? View.VISIBLE
							: View.GONE);
		}
		if (cell.getExpandViewTop() != null)
		{
			cell.getExpandViewTop().setVisibility(
					(cellStatus.bShowExpandViewTop) ? View.VISIBLE : View.GONE);
		}
		if (cell.getExpandViewRight() != null)
		{
			cell.getExpandViewRight().setVisibility(
					(cellStatus.bShowExpandViewRight) ? View.VISIBLE
							: View.GONE);
		}
		if (cell.getExpandViewBottom() != null)
		{
			cell.getExpandViewBottom().setVisibility(
					(cellStatus.bShowExpandViewBottom) ? View.VISIBLE
							: View.GONE);
		}
	}

	/**
	 * 获取行信息
	 * 
	 * @param section 区
	 * @param row 行
	 * @return 行信息
	 */
	public EvTableViewCellStatus getCellStatus(int section, int row)
	{
		// Throws from List.get on an out-of-range section or row, so callers must pass indexes
		// known to the current data.
		return _tableViewData.sectionDatas.get(section).cellDatas.get(row).status;
	}

	/**
	 * 获取空白视图
	 * 
	 * @return 空白视图
	 */
	public View getEmptyView()
	{
		return _emptyView;
	}

	/**
	 * 设置空白视图
	 * 
	 * @param view
	 *            空白视图
	 */
	public void setEmptyView(View view)
	{
		// The previous empty view is detached first, so only one empty view sits in this layout at
		// a time.
		if (_emptyView != null)
		{
			removeView(_emptyView);
		}
		_emptyView = view;
		if (_emptyView != null)
		{
			// Added after the list in init, so it is drawn above the list when both are visible;
			// reloadData switches their visibility.
			addView(_emptyView, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT));
		}
	}

	/**
	 * 获取表格头视图
	 * 
	 * @return 表格头视图
	 */
	public View getTableHeaderView()
	{
		return _tableHeaderView;
	}

	/**
	 * 设置表格头视图
	 * 
	 * @param view
	 *            表格头视图
	 */
	public void setTableHeaderView(View view)
	{
		// The table header is part of the index map, so a change only needs a status rebuild, not
		// a reload from the data source.
		if (_tableHeaderView != view)
		{
			_tableHeaderView = view;
			reloadStatus();
		}
	}

	/**
	 * 虚函数，更新表格头视图
	 */
	protected void onUpdateTableHeaderView()
	{

	}

	/**
	 * 获取表格尾视图
	 * 
	 * @return 表格尾视图
	 */
	public View getTableFooterView()
	{
		return _tableFooterView;
	}

	/**
	 * 设置表格尾视图
	 * 
	 * @param view
	 *            表格尾视图
	 */

	public void setTableFooterView(View view)
	{
		// Setting the same view again skips the status rebuild.
		if (_tableFooterView != view)
		{
			_tableFooterView = view;
			reloadStatus();
		}
	}

	/**
	 * 虚函数，更新表格尾视图
	 */
	protected void onUpdateTableFooterView()
	{

	}

	/**
	 * 设置行的高度
	 * 
	 * @param rowHeight
	 *            行的高度
	 */
	public void setRowHeight(int rowHeight)
	{
		// Zero and negative values are ignored; the height is handed to cells as cellHeightHint in
		// updateCell.
		if (rowHeight > 0)
		{
			_rowHeight = rowHeight;
		}
	}

	/**
	 * 获取行的高度
	 * 
	 * @return 行的高度
	 */
	public int getRowHeight()
	{
		return _rowHeight;
	}

	/**
	 * 设置表格各个区之间的间隔高度
	 * 
	 * @param value
	 *            间隔高度
	 */
	public void setSectionGap(int value)
	{
		// Read only when section data is rebuilt, so a new gap shows after the next reloadData or
		// insertSection.
		_sectionGap = value;
	}

	/**
	 * 获取表格各个区之间的间隔高度
	 * 
	 * @return 间隔高度
	 */
	public int getSectionGap()
	{
		return _sectionGap;
	}

	/**
	 * 设置表格编辑模式
	 * 
	 * @param mode
	 *            编辑模式
	 */
	public void setEditMode(EditMode mode)
	{
		// Only visible cells are updated at once; off-screen rows take the mode when getView binds
		// them.
		if (_editMode != mode)
		{
			_editMode = mode;

			// Entries with negative rows make getCell return null and are skipped.
			for (int i = 0; i < _visibleItem.size(); ++i)
			{
				IndexPath indexPath = _visibleItem.get(i);
				EvTableViewCell cell = getCell(indexPath.section, indexPath.row);
				if (cell != null)
				{
					updateCell(cell, indexPath.section, indexPath.row);
				}
			}
		}
	}

	/**
	 * 获取表格编辑模式
	 * 
	 * @return 编辑模式
	 */
	public EditMode getEditMode()
	{
		return _editMode;
	}

	/**
	 * 获取所有选择的单元
	 * 
	 * @return 选择的单元
	 */
	public List<IndexPath> getSelectedCell()
	{
		// Returns the internal list, which selection calls and doUpdateStatus change in place.
		return _selectedCell;
	}

	/**
	 * 选择指定行的cell，调用回调接口
	 * 
	 * @param section 区
	 * @param row 行
	 */
	public void selectCell(int section, int row)
	{
		selectCell(section, row, true);
	}

	/**
	 * 选择指定行的cell
	 * 
	 * @param section 区
	 * @param row 行
	 * @param bAnimateClick 如果为true，则调用选择函数，回调接口，否则直接修改状态
	 */
	public void selectCell(int section, int row, boolean bAnimateClick)
	{
		// In single-select mode every other selected row is deselected with callbacks, and this
		// happens before the range checks below.
		if (!_allowMultiSelect)
		{
			// 清空以前的选择
			deselectAllCellExcept(section, row, true);
		}

		// Out-of-range indexes return quietly, before any status is read.
		if (section < 0 || section >= _tableViewData.sectionDatas.size())
		{
			return;
		}
		if (row < 0 || row >= _tableViewData.sectionDatas.get(section).cellDatas.size())
		{
			return;
		}

		// The check avoids adding a duplicate entry when the row is already selected.
		if (findSelectedCellIndex(section, row) < 0)
		{
			_selectedCell.add(new IndexPath(section, row));
		}

		EvTableViewCellStatus cellStatus = getCellStatus(section, row);
		// With a listener and bAnimateClick true, the listener gets the status and bSelected is
		// left as it is; otherwise the table sets it to true.
		if (bAnimateClick && _listenerOnSelectCell != null)
		{
			_listenerOnSelectCell.onSelectCell(this, section, row, cellStatus);
		}
		else
		{
			cellStatus.bSelected = true;
		}

		// The visual update applies only to an on-screen cell; an off-screen row shows its status
		// when it is next bound.
		EvTableViewCell cell = getCell(section, row);
		if (cell != null)
		{
			onUpdateCellStatus(section, row, cell, cellStatus);
		}

		if (cell == null)
		{
			// 行不在显示范围内
			return;
		}

		// 调整滚动条位置
		Rect rectCell = EvUIKit.getViewPos(cell);
		Rect rectTableView = EvUIKit.getViewPos(this);
		// The cell is measured again with the table size as an upper bound, so its height is
		// current before the scroll target is worked out.
		cell.measure(
				MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
		// A cell at or above the table's top edge is scrolled to offset 0, and a cell whose bottom
		// passes the table's bottom is aligned to the bottom; for example, table height 800 and
		// cell height 100 give offset 700.
		if (rectCell.top <= rectTableView.top)
		{
			// 置于顶部
			scrollItemToPosition(section, row, 0);
		}
		else if (rectCell.top + cell.getMeasuredHeight() > rectTableView.bottom)
		{
			// 置于底部
			scrollItemToPosition(section, row, getHeight() - cell.getMeasuredHeight());
		}
	}

	/**
	 * 取消选择指定行的cell
	 * 
	 * @param section 区
	 * @param row 行
	 */
	public void deselectCell(int section, int row)
	{
		deselectCell(section, row, true);
	}

	/**
	 * 取消选择指定行的cell
	 * 
	 * @param section 区
	 * @param row 行
	 * @param bAnimateClick 如果为true，则调用取消选择函数，回调接口，否则直接修改状态
	 */
	public void deselectCell(int section, int row, boolean bAnimateClick)
	{
		// Only rows in the selected list are handled; a row whose bSelected is set but that is not
		// in the list returns here unchanged.
		int index = findSelectedCellIndex(section, row);
		if (index < 0)
		{
			return;
		}
		_selectedCell.remove(index);
		EvTableViewCellStatus cellStatus = getCellStatus(section, row);

		// Same rule as selectCell: a listener with bAnimateClick true takes over clearing
		// bSelected.
		if (bAnimateClick && _listenerOnDeselectCell != null)
		{
			_listenerOnDeselectCell.onDeselectCell(this, section, row,
					cellStatus);
		}
		else
		{
			cellStatus.bSelected = false;
		}

		EvTableViewCell cell = getCell(section, row);
		if (cell != null)
		{
			onUpdateCellStatus(section, row, cell, cellStatus);
		}
	}

	/**
	 * 取消选择所有的行
	 */
	public void deselectAllCell()
	{
		deselectAllCell(true);
	}

	/**
	 * 取消选择所有的行
	 */
	public void deselectAllCell(boolean bAnimateClick)
	{
		deselectAllCellExcept(SECTION_TABLEVIEW, -1, bAnimateClick);
	}

	private void deselectAllCellExcept(int section, int row,
			boolean bAnimateClick)
	{
		// An empty selection returns at once, which also skips any callbacks.
		if (_selectedCell.isEmpty())
		{
			return;
		}

		// The rows are copied first so that removing entries from _selectedCell does not disturb
		// the scan.
		final List<IndexPath> arrayTmp = new ArrayList<IndexPath>(
				_selectedCell.size());
		for (int i = 0; i < _selectedCell.size(); ++i)
		{
			IndexPath indexPath = _selectedCell.get(i);
			// deselectAllCell passes section -1, which no selected row carries, so every selected
			// row is kept in the copy.
			if (indexPath.section != section || indexPath.row != row)
			{
				arrayTmp.add(indexPath);
			}
		}
		while (!arrayTmp.isEmpty())
		{
			// Entries are handled from last to first and taken off the end of the copy, so each
			// removal costs no shifting.
			IndexPath indexPath = arrayTmp.get(arrayTmp.size() - 1);
			arrayTmp.remove(arrayTmp.size() - 1);
			// Removes the same IndexPath object that came from _selectedCell.
			_selectedCell.remove(indexPath);

			EvTableViewCellStatus cellStatus = getCellStatus(indexPath.section,
					indexPath.row);

			// The per-row callback rule matches deselectCell.
			if (bAnimateClick && _listenerOnDeselectCell != null)
			{
				_listenerOnDeselectCell.onDeselectCell(this, indexPath.section,
						indexPath.row, cellStatus);
			}
			else
			{
				cellStatus.bSelected = false;
			}

			EvTableViewCell cell = getCell(indexPath.section, indexPath.row);
			if (cell != null)
			{
				onUpdateCellStatus(indexPath.section, indexPath.row, cell,
						cellStatus);
			}
		}
	}

	/**
	 * 查询选中cell的列表是否包含指定行
	 * 
	 * @param section 区
	 * @param row 行
	 * @return 选中的行
	 */
	private int findSelectedCellIndex(int section, int row)
	{
		// Compares fields, not object identity, so a freshly built IndexPath finds an existing
		// entry.
		for (int i = 0; i < _selectedCell.size(); ++i)
		{
			IndexPath indexPath = _selectedCell.get(i);
			if (indexPath.section == section && indexPath.row == row)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * 设置是否允许用户操作
	 * 
	 * @param value
	 *            是否允许用户操作
	 */
	public void setAllowUserInteraction(boolean value)
	{
		_allowUserInteraction = value;
	}

	/**
	 * 获取是否允许用户操作
	 * 
	 * @return 是否允许用户操作
	 */
	public boolean isAllowUserInteraction()
	{
		return _allowUserInteraction;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// While interaction is off every touch is reported as consumed, so neither the list, the
		// cells nor the touch listener receive it.
		if (!_allowUserInteraction)
		{
			return true;
		}
		else
		{
			return super.dispatchTouchEvent(ev);
		}
	}

	/**
	 * 设置是否允许选择多个行
	 * 
	 * @param value
	 *            是否允许选择多个行
	 */
	public void setAllowMultiSelect(boolean value)
	{
		_allowMultiSelect = value;
	}

	/**
	 * 获取是否允许选择多个行
	 * 
	 * @return 是否允许选择多个行
	 */
	public boolean isAllowMultiSelect()
	{
		return _allowMultiSelect;
	}

	/**
	 * 把cell滚动到距表格顶部指定偏移的位置
	 * 
	 * @param section 区
	 * @param row 行
	 * @param offsetPixels 偏移像素
	 */
	public void scrollItemToPosition(int section, int row, int offsetPixels)
	{
		// Rows that are hidden or not in the map are ignored quietly.
		int index = _listAdpater.findMapIndex(section, row);
		if (index >= 0)
		{
			// offsetPixels is the distance from the list's top edge to the item's top.
			_listView.setSelectionFromTop(index, offsetPixels);
			// _updateVisibleItem runs at once so getVisibleItem reflects the requested position.
			_updateVisibleItem();
		}
	}

	private boolean _isEmptyData()
	{
		// The data counts as empty when there is no data source, when there are zero sections, or
		// when no section has a row, a header or a footer. The header and footer getters of the
		// data source are called here as well as during reload.
		if (_dataSource != null)
		{
			// 检测是否有有内容的区
			final int nSection = _dataSource.numberOfSection(EvTableView.this);
			// Zero or fewer sections falls through to the final return true.
			if (nSection > 0)
			{
				for (int iSection = 0; iSection < nSection; ++iSection)
				{
					if (_dataSource.numberOfRow(EvTableView.this, iSection) > 0
							|| _dataSource.headerViewForSection(EvTableView.this,
									iSection) != null
							|| _dataSource.footerViewForSection(
									EvTableView.this, iSection) != null)
					{
						return false;
					}
				}

				// Every section was checked and none had rows, a header or a footer.
				return true;
			}
		}

		return true;
	}

	/**
	 * 由数据源获取数据更新表格
	 */
	public void reloadData()
	{
		// When the empty view is shown, the list is only hidden; requestReload runs only in the
		// other branch.
		if (_isEmptyData() && _emptyView != null)
		{
			// Without an empty view the list stays visible even for empty data.
			_listView.setVisibility(GONE);
			_emptyView.setVisibility(VISIBLE);
		}
		else
		{
			_listView.setVisibility(VISIBLE);
			_listAdpater.requestReload();
			if (_emptyView != null)
			{
				_emptyView.setVisibility(GONE);
			}
		}
	}

	/**
	 * 由数据状态重新获取状态更新表格
	 */
	public void reloadStatus()
	{
		// Applies changes to status flags such as bVisible without asking the data source again.
		_listAdpater.requestUpdateStatus();
	}

	/**
	 * 插入一组
	 * 
	 * @param section 插入的编号
	 */
	public void insertSection(int section)
	{
		// Inserting at index size() appends a new last section.
		if (section < 0 || section > _tableViewData.sectionDatas.size())
		{
			// 待插入的区超出了范围
			EvLog.assertMsg(getClass().getSimpleName(), "wrong section: "
					+ section);
			return;
		}

		// The section data is inserted before reloadSectionData runs, so the data source must
		// already report the new section at this index.
		_TableSectionData sectionData = new _TableSectionData();
		_tableViewData.sectionDatas.add(section, sectionData);

		// Later sections keep their own status objects; they only move one index up.
		_listAdpater.reloadSectionData(sectionData, section);
		_listAdpater.requestUpdateStatus();
	}

	/**
	 * 删除一组
	 * 
	 * @param section 删除的指定编号
	 */
	public void removeSection(int section)
	{
		// Unlike insertSection, size() is not a valid index here.
		if (section < 0 || section >= _tableViewData.sectionDatas.size())
		{
			// 待删除的区超出了范围
			EvLog.assertMsg(getClass().getSimpleName(), "wrong section: "
					+ section);
			return;
		}

		// Only the cached data is removed; the data source must stop reporting this section before
		// the next full reload.
		_tableViewData.sectionDatas.remove(section);
		_listAdpater.requestUpdateStatus();
	}

	/**
	 * 插入一单元
	 * 
	 * @param section 指定单元的分组区
	 * @param row 指定具体的分组区的行
	 */
	public void insertRow(int section, int row)
	{
		// The section must already exist; a row cannot be inserted into a section that is missing.
		if (section < 0 || section >= _tableViewData.sectionDatas.size())
		{
			// 指定的区超出了范围
			EvLog.assertMsg(getClass().getSimpleName(), "wrong section: "
					+ section);
			return;
		}

		_TableSectionData sectionData = _tableViewData.sectionDatas.get(section);
		// Inserting at size() appends the row at the end of the section.
		if (row < 0 || row > sectionData.cellDatas.size())
		{
			// 待插入的行超出了范围
			EvLog.assertMsg(getClass().getSimpleName(), "wrong row: " + row);
			return;
		}

		// A fresh status is created for the new row only; later rows keep their status objects
		// under shifted indexes.
		_TableRowData rowData = new _TableRowData();
		sectionData.cellDatas.add(row, rowData);

		// Selection entries for later rows are corrected by the status update, because
		// doUpdateStatus rebuilds them from the shifted bSelected flags.
		_listAdpater.reloadRowData(rowData, section, row);
		_listAdpater.requestUpdateStatus();
	}

	/**
	 * 删除一单元
	 * 
	 * @param section 指定单元的分组区
	 * @param row 指定具体的分组区的行
	 */
	public void removeRow(int section, int row)
	{
		if (section < 0 || section >= _tableViewData.sectionDatas.size())
		{
			// 指定的区超出了范围
			EvLog.assertMsg(getClass().getSimpleName(), "wrong section: "
					+ section);
			return;
		}

		_TableSectionData sectionData = _tableViewData.sectionDatas.get(section);
		// Same range rule as removeSection: row must be below the section's row count.
		if (row < 0 || row >= sectionData.cellDatas.size())
		{
			// 待删除的行超出了范围
			EvLog.assertMsg(getClass().getSimpleName(), "wrong row: " + row);
			return;
		}

		// Removing the status drops the row's selection, which the status update then leaves out
		// of _selectedCell.
		sectionData.cellDatas.remove(row);
		_listAdpater.requestUpdateStatus();
	}

	/**
	 * 获取指定单元
	 * 
	 * @param section 区的指定分组
	 * @param row 分组区内行
	 * @return 由section，row指定的cell
	 */
	public EvTableViewCell getCell(int section, int row)
	{
		// Negative indexes point at headers, footers or markers, which are not cells.
		if (section < 0 || row < 0)
		{
			// 指定调用区的分组范围有误返回空对象
			return null;
		}
		// For a row index the hosted content is the cell returned by cellForRow, so the cast
		// matches what getView stored.
		return (EvTableViewCell) getItem(section, row);
	}

	/**
	 * 获取指定项目视图
	 * 
	 * @param section 区的指定分组
	 * @param row 分组区内行
	 * @return 由section，row指定的视图
	 */
	public View getItem(int section, int row)
	{
		// Works for any map entry, including the negative markers, and is null when the entry is
		// off screen.
		return _listAdpater.getListItem(section, row);
	}

	/**
	 * 获取指定id的cell
	 * 
	 * @param reuseId
	 *            指定id
	 * @return 对应复用Id的视图
	 */
	public EvTableViewCell dequeueReusableCellWithIdentifier(int reuseId)
	{
		// Returns null when the id is -1 or when the pool for that id is empty, and the caller
		// then has to create a new cell.
		EvTableViewCell cell = null;
		if (reuseId != -1)
		{
			List<EvTableViewCell> array = _reuseCellMap.get(reuseId);
			if (array != null && !array.isEmpty())
			{
				// Cells are taken from the front, so the oldest pooled cell is reused first.
				cell = array.remove(0);
			}
		}
		return cell;
	}

	/**
	 * 清理复用的cell
	 */
	public void clearReusableCache()
	{
		// Drops the pool only; cells still on screen are not affected.
		_reuseCellMap.clear();
	}

	/**
	 * 按表格类型设置风格
	 * 
	 * @param type 公共类型
	 */
	public void setupWithType(EvTableViewType type)
	{
		// A null type would throw when switched on; both enum values load a style from the
		// framework resource singleton.
		switch (type)
		{
		case Plain:
			setupWithStyle(EvFrameworkResManager.getInstance()
					.styleTableViewTypePlain());
			break;

		case Grouped:
			setupWithStyle(EvFrameworkResManager.getInstance()
					.styleTableViewTypeGrouped());
			break;

		default:
			break;
		}
	}

	/**
	 * 设置style
	 * 
	 * @param style 风格
	 */
	public void setupWithStyle(EvStyleTableView style)
	{
		if (style == null)
		{
			EvLog.assertMsg(getClass().getSimpleName(),
					"style should not be null");
		}

		// The style's row height goes through setRowHeight, so a non-positive value keeps the
		// previous height.
		_tableViewStyle = style;
		setRowHeight(_tableViewStyle.rowHeight());
		// The new gap applies to sections built after this, not to sections already loaded.
		setSectionGap(_tableViewStyle.sectionGap());
	}

	/**
	 * Creates the marker views, data, adapter and list before anything reads them; the
	 * constructors call it before applying a style.
	 */
	private void init(Context context)
	{
		_tableTopEndView = new _GapView(context, 1);
		_tableBottomEndView = new _GapView(context, 1);

		// Data and adapter must exist before setAdapter, because the list may ask the adapter for
		// its count.
		_tableViewData = new _TableViewData();
		_listAdpater = new _ListAdpater();

		_listView = new _ListView(context);
		_listView.setAdapter(_listAdpater);
		addView(_listView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));
		// Visible items are recomputed on every onScroll call, and the visible-item callback fires
		// each time.
		_listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				if (_listenerOnScrollStateChanged != null)
				{
					_listenerOnScrollStateChanged.onScrollStateChanged(
							EvTableView.this, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount)
			{
				_updateVisibleItem();

				onVisibleItemChanged();
			}
		});

		// Focus is turned off so the list does not take keyboard focus away from content in the
		// cells.
		_listView.setFocusable(false);
		_listView.setFocusableInTouchMode(false);
		// A zero cache colour hint and no divider let the table's own backgrounds and gap views
		// set the look.
		_listView.setCacheColorHint(0);
		_listView.setDivider(null); // 隐藏分隔条
		// The transparent selector hides ListView's built-in highlight; selection is shown by the
		// cells through setSelected.
		_listView.setSelector(new ColorDrawable(0x00000000)); // 透明的选择器
		// When a container goes to the scrap heap its cell is told to reset; the cell moves into
		// the reuse pool later, when getView gets that container back.
		_listView.setRecyclerListener(new AbsListView.RecyclerListener()
		{
			@Override
			public void onMovedToScrapHeap(View view)
			{
				if (view instanceof _CellContainer)
				{
					_CellContainer container = (_CellContainer) view;
					if (container.content != null
							&& container.content instanceof EvTableViewCell)
					{
						EvTableViewCell cell = (EvTableViewCell) container.content;
						cell.prepareForReuse();
					}
				}
			}
		});

		// Passing null with no previous empty view removes and adds nothing.
		setEmptyView(null);

		// 设置默认行高
		setRowHeight((int) ((36 / EvUIKit.getScreenDensity(context))));
		// Default values that the style applied by each constructor replaces right after init.
		setSectionGap(EvFrameworkResManager.getInstance().styleCommon().widgetSpace * 2);
		setAllowUserInteraction(true);
		setAllowMultiSelect(false);
	}

	/**
	 * 构造表格视图
	 * 
	 * @param context 内容
	 */
	public EvTableView(Context context)
	{
		super(context);
		init(context);
		// The constructors without a type or style use the Grouped style.
		setupWithType(EvTableViewType.Grouped);
	}

	/**
	 * 构造表格视图
	 * 
	 * @param context 内容
	 * @param attrs 表格属性
	 */
	public EvTableView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
		setupWithType(EvTableViewType.Grouped);
	}

	/**
	 * 构造表格视图
	 * 
	 * @param context 内容
	 * @param type 表格类型
	 */
	public EvTableView(Context context, EvTableViewType type)
	{
		super(context);
		init(context);
		setupWithType(type);
	}

	/**
	 * 构造表格视图
	 * 
	 * @param context 内容
	 * @param style 表格风格
	 */
	public EvTableView(Context context, EvStyleTableView style)
	{
		super(context);
		init(context);
		setupWithStyle(style);
	}

	/**
	 * A zero width or height from the parent is measured with the given specs, then measured again
	 * with exact specs built from that result; otherwise the given sizes are always treated as
	 * exact, even under AT_MOST.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (MeasureSpec.getSize(widthMeasureSpec) <= 0
				|| MeasureSpec.getSize(heightMeasureSpec) <= 0)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			// 以首次测量的结果再精确测量一次
			super.onMeasure(
					MeasureSpec.makeMeasureSpec(getMeasuredWidth(),
							MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(),
							MeasureSpec.EXACTLY));
		}
		else
		{
			super.onMeasure(
					MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
		}
	}

	/**
	 * Binds a row cell to its place: position and size hints, background, click and delete
	 * listeners, edit mode, and finally the status.
	 */
	private void updateCell(EvTableViewCell cell, int section, int row)
	{
		// 更新位置和宽度
		cell.cellSection = section;
		cell.cellRow = row;
		// getWidth is the table's current width, which is 0 before the first layout.
		cell.cellWidthHint = getWidth();
		cell.cellHeightHint = getRowHeight();
		cell.cellMargin = _tableViewStyle.cellBackgroundMargin();

		// A cell with its own background image keeps it; otherwise the image is chosen by the
		// row's place in the section.
		if (cell.getCellBackgroundImage() == null)
		{
			_TableSectionData sectionData = _tableViewData.sectionDatas.get(
					section);
			// The count includes hidden rows, so in a 3-row section row 0 gets the top image, row
			// 1 the center image and row 2 the bottom image, even when row 2 is hidden.
			if (sectionData.cellDatas.size() == 1)
			{
				cell.setCellBackgroundImageForTableView(_tableViewStyle
						.cellBgOne());
			}
			else if (row == 0)
			{
				cell.setCellBackgroundImageForTableView(_tableViewStyle
						.cellBgTop());
			}
			else if (row == sectionData.cellDatas.size() - 1)
			{
				cell.setCellBackgroundImageForTableView(_tableViewStyle
						.cellBgBottom());
			}
			else
			{
				cell.setCellBackgroundImageForTableView(_tableViewStyle
						.cellBgCenter());
			}
		}

		// Listeners are attached again on every bind, so a cell taken from the pool always reports
		// to this table.
		cell.setOnCellClickListener(_listenerOnCellClick);
		cell.setOnCellClickInEditModeListener(_listenerOnCellClickInEditMode);
		cell.setEditModeDeleteImage(
				_tableViewStyle.cellEditModeDeleteImage(),
				_tableViewStyle.cellEditModeDeleteConfirmImage());
		cell.setOnEditModeDeleteListener(_listenerOnEditModeDelete);

		// The current edit mode is applied on every bind, so a recycled cell never keeps the mode
		// of its earlier row.
		switch (_editMode)
		{
		case None:
			cell.setCellEditMode(EvTableViewCell.CellEditMode.None);
			break;
		case Delete:
			// Without a protocol every row can be deleted; with one, canDeleteCell decides per row
			// between Delete and DeleteDisabled.
			if (_editModeDeleteProtocol != null)
			{
				if (!_editModeDeleteProtocol.canDeleteCell(this, section, row))
				{
					cell.setCellEditMode(EvTableViewCell.CellEditMode.DeleteDisabled);
				}
				else
				{
					cell.setCellEditMode(EvTableViewCell.CellEditMode.Delete);
				}
			}
			else
			{
				cell.setCellEditMode(EvTableViewCell.CellEditMode.Delete);
			}
			break;

		default:
			EvLog.assertMsg(getClass().getSimpleName(),
					"should not go here");
			break;
		}

		// The status is applied last so that selection and expand views win over any state the
		// cell had from an earlier row.
		onUpdateCellStatus(section, row, cell, _tableViewData.sectionDatas
				.get(section).cellDatas.get(row).status);
	}
}
