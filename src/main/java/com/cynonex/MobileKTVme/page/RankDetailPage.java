/*
 * Shows the global ranking for one song, whose id and title come from RankDetailPageParam, as a
 * table that loads more rows when the bottom is dragged. Each onResume restarts loading at index
 * 0, a confirmed bottom drag asks for the next page of 15, and onPause withdraws the pending
 * request. Results arrive in _listenerOnUpdateFinish, which appends to _dataList, records the
 * paging fields and sets the bottom drag status. The data source then renders rows from _dataList.
 * User avatars load asynchronously for each row and are patched into whichever cell then holds
 * that row.
 */
package com.cynonex.MobileKTVme.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.cynonex.CommonUI.view.DragUpdateTableView;
import com.cynonex.CommonUI.view.EvPage;
import com.cynonex.EvFramework.EvUIKit.view.EvTableView;
import com.cynonex.EvFramework.EvUIKit.view.EvTableView.EvTableViewDataSource;
import com.cynonex.EvFramework.EvUIKit.view.EvTableView.EvTableViewType;
import com.cynonex.EvFramework.EvUIKit.view.EvTableView.IndexPath;
import com.cynonex.EvFramework.EvUIKit.view.EvTableViewCell;
import com.cynonex.EvFramework.EvUIKit.view.widget.EvDragUpdateTableView;
import com.cynonex.EvFramework.EvUIKit.view.widget.EvDragUpdateTableView.DragStatus;
import com.cynonex.EvFramework.EvUIKit.view.widget.EvDragUpdateTableView.OnDragViewActionListener;
import com.cynonex.EvFramework.res.EvFrameworkResManager;
import com.cynonex.EvFramework.util.EvDataUpdater;
import com.cynonex.EvFramework.util.EvDataUpdater.OnUpdateFinishListener;
import com.cynonex.EvFramework.util.EvDataUpdater.UpdateParam;
import com.cynonex.EvFramework.util.EvDataUpdater.UpdateResult;
import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.EvFramework.util.EvPageBase.EvPageParamBase;
import com.cynonex.EvFramework.util.EvPageBase.PauseReason;
import com.cynonex.EvFramework.util.EvPageBase.ResumeReason;
import com.cynonex.EvFramework.util.EvToast;
import com.cynonex.MobileKTV.common.utils.UserLoginButton;
import com.cynonex.MobileKTVme.R;
import com.cynonex.common.DataUpdater.SongGlobalRankDataUpdater;
import com.cynonex.common.DataUpdater.SongGlobalRankDataUpdater.SongGlobalRankData;
import com.cynonex.common.DataUpdater.SongGlobalRankDataUpdater.SongGlobalRankDataUpdateParam;
import com.cynonex.common.DataUpdater.SongGlobalRankDataUpdater.SongGlobalRankDataUpdateResult;
import com.cynonex.common.net.download.EvImageLoader;
import com.cynonex.common.net.download.EvImageLoader.IImageLoaderEvent;

import java.util.ArrayList;
import java.util.List;

public class RankDetailPage extends EvPage {
	/**
	 * Stays empty until onCreate copies songName from the parameter.
	 */
	private String _titleText = "";
	private String m_songId = null;

	@Override
	protected String getTitleText() {
		return _titleText;
	}

	public static class RankDetailPageParam extends EvPage.EvPageParam {
		public String songId = null;
		public String songName = null;

		public RankDetailPageParam(int tabIndex) {
			super(tabIndex);
		}
	}

	/**
	 * Rows in the order the updater returns them. The list is cleared only when a response for
	 * start index 0 succeeds.
	 */
	private List<SongGlobalRankData> _dataList = new ArrayList<SongGlobalRankData>();
	private DragUpdateTableView m_tableView = null;

	private EvTableViewDataSource m_tableViewDataSource = new EvTableViewDataSource() {

		@Override
		public int numberOfSection(EvTableView tableView) {
			return 1;
		}

		@Override
		public int numberOfRow(EvTableView tableView, int section) {
			return _dataList.size();
		}

		@Override
		public EvTableViewCell cellForRow(EvTableView tableView, int section,
				int row) {
			// Every cell uses this page's hashCode as its reuse id, so all rows draw from one pool
			// of CellView.
			CellView cell = (CellView) tableView
					.dequeueReusableCellWithIdentifier(RankDetailPage.this.hashCode());
			if (cell == null) {
				cell = new CellView(getContext(), RankDetailPage.this.hashCode());
			}
			SongGlobalRankData data = _dataList.get(row);
			// Resets a recycled cell to the default avatar, so it never shows the previous row's
			// image while the new one loads.
			cell.setUserImage(null);
			// The row's IndexPath travels as exparam. The callback looks up the cell at that path
			// when the image arrives and does nothing if no cell is returned. The resource-id
			// callback is empty, so the cell keeps the default set above.
			EvImageLoader.getInstance().DisplayImage(data.userAvatarUrl, 
					new IImageLoaderEvent() {
				
				@Override
				public void onData(Bitmap img, Object exparam) {
					IndexPath indexPath = (IndexPath)exparam;
					
					CellView cell = (CellView)m_tableView.getCell(indexPath.section, indexPath.row);
					if ( cell != null ) {
						cell.setUserImage(new BitmapDrawable(img));
					}
				}
				
				@Override
				public void onData(int resId, Object exparam) {}
				
			}, R.drawable.user_avatar, new IndexPath(section,row));
			
			// Rank 3 with user name "xyz" shows as "3.xyz".
			cell.setUserName(String.format("%d.%s", data.rank, data.userName));
			cell.setNote(data.note);
			cell.setScore(data.score);
			return cell;
		}

		@Override
		public View headerViewForSection(EvTableView tableView, int section) {
			return null;
		}

		@Override
		public View footerViewForSection(EvTableView tableView, int section) {
			return null;
		}
	};

	private OnDragViewActionListener m_tableViewUpdateActionListener = new OnDragViewActionListener() {

		@Override
		public void onDragViewDragMove(EvDragUpdateTableView view, float percent) {
		}

		@Override
		public void onDragViewDragEnd(EvDragUpdateTableView view, float percent) {
		}

		@Override
		public void onDragViewConfirmUpdate(EvDragUpdateTableView view) {
			// A negative _lastUpdateNum means the last request has not succeeded, because
			// doUpdateData sets it to -1 and only success overwrites it, so the same start is
			// retried. Otherwise the next page is requested if rows remain. Start 0, count 15,
			// total 40 asks for 15. Start 30, count 10, total 40 asks for nothing.
			if (_lastUpdateNum < 0) {
				doUpdateData(_lastUpdateIndexStart);
			} else if (_lastUpdateIndexStart + _lastUpdateNum < _lastUpdateTotalNum) {
				doUpdateData(_lastUpdateIndexStart + _lastUpdateNum);
			}
		}

		@Override
		public void onDragViewDragCancel(EvDragUpdateTableView view) {
		}
	};

	@Override
	protected void onCreate(EvPageParamBase param) {
		super.onCreate(param);

		// 实例化组件
		m_tableView = new DragUpdateTableView(getContext(),
				EvTableViewType.Plain);
		setContentView(m_tableView);

		// 监听器
		m_tableView.setDataSource(m_tableViewDataSource);
		m_tableView.setOnDragViewBottomActionListener(m_tableViewUpdateActionListener);

		// 其它
		m_tableView.setDragViewTopEnable(false);

		// 处理参数
		if (param instanceof RankDetailPageParam) {
			RankDetailPageParam p = (RankDetailPageParam) param;
			m_songId = p.songId;
			_titleText = p.songName;
		} else {
			EvLog.assertMsg(this.getClass().getSimpleName(),
					"param must be " + RankDetailPageParam.class.getSimpleName());
		}
	}

	@Override
	protected void onResume(ResumeReason reason) {
		super.onResume(reason);
		// Every resume reloads from index 0. The already loaded rows are replaced once that first
		// response succeeds.
		updateData();
		UserLoginButton.setButton(this, m_topView.getRightButton());
	}

	@Override
	protected void onPause(PauseReason reason) {
		// Withdraws any pending request before the page is paused.
		cancelUpdateData();
		super.onPause(reason);
	}

	/**
	 * One ranking row. The icon holds the avatar, the main label shows "rank.name", the sub label
	 * shows the note and a light-gray accessory text shows the score.
	 */
	private static class CellView extends EvTableViewCell {

		private TextView _scoreText = null;

		public CellView(Context context) {
			super(context);

			init(context);
		}

		public CellView(Context context, int reuseId) {
			super(context, reuseId);

			init(context);
		}

		public void setUserImage(Drawable d) {
			if (d == null) {
				getIconView().setBackgroundResource(R.drawable.user_avatar);
			} else {
				getIconView().setBackgroundDrawable(d);
			}
		}

		public void setUserName(String v) {
			getCenterMainLabel().setText(v);
		}

		public void setNote(String v) {
			getCenterSubLabel().setText(v);
		}

		public void setScore(float v) {
			// A negative score blanks the text, so init can pass -1 for "no score". A score of
			// 92.5 shows as "92.5分".
			if (v < 0) {
				_scoreText.setText(null);
			} else {
				_scoreText.setText(String.format("%.1f分", v));
			}
		}

		private void init(Context context) {
			_scoreText = new TextView(context);
			setCustomAccessoryView(_scoreText);
			_scoreText.setTextColor(Color.LTGRAY);
			_scoreText.setTextSize(EvFrameworkResManager.getInstance()
					.styleCommon().textSizeNormal);
			_scoreText.setClickable(false);

			// Blanks every field, so a new cell shows nothing stale before cellForRow fills it.
			setUserImage(null);
			setUserName(null);
			setNote(null);
			setScore(-1);
		}
	}

	private void updateData() {
		// Withdraws the previous request before starting again at 0, so an older response cannot
		// land after the new one begins.
		cancelUpdateData();

		m_tableView.setDragViewBottomStatus(EvDragUpdateTableView.DragStatus.Loading);
		doUpdateData(0);
	}

	private void cancelUpdateData() {
		if(_lastUpdateParam != null){
			SongGlobalRankDataUpdater.instance().cancelUpdateData(_lastUpdateParam);
			_lastUpdateParam = null;
		}
	}

	/**
	 * Paging state from the most recent request and response. -1 means not yet known.
	 */
	private SongGlobalRankDataUpdateParam _lastUpdateParam = null;
	private int _lastUpdateTotalNum = -1;
	private int _lastUpdateIndexStart = -1;
	private int _lastUpdateNum = -1;

	private void doUpdateData(int indexStart) {
		// Setting the count to -1 marks this start as not yet loaded, which lets a bottom drag
		// retry it if the request fails.
		_lastUpdateIndexStart = indexStart;
		_lastUpdateNum = -1;

		_lastUpdateParam = new SongGlobalRankDataUpdateParam(this);
		_lastUpdateParam.songId = m_songId;
		_lastUpdateParam.updateFinishListener = _listenerOnUpdateFinish;
		_lastUpdateParam.updateIndexStart = indexStart;
		// Page size. Each request asks for at most 15 rows starting at indexStart.
		_lastUpdateParam.updateMaxNum = 15;

		SongGlobalRankDataUpdater.instance().updateData(_lastUpdateParam);
	}

	private OnUpdateFinishListener _listenerOnUpdateFinish = new OnUpdateFinishListener() {

		@Override
		public void onUpdateFinish(EvDataUpdater updater,
				UpdateParam updateParam, UpdateResult updateResult,
				boolean bSuccess) {
			if (bSuccess) {
				SongGlobalRankDataUpdateResult result = (SongGlobalRankDataUpdateResult) updateResult;

				// This checks the requested start. A response to index 0 replaces the list and any
				// later page appends to it.
				if (_lastUpdateIndexStart == 0) {
					_dataList.clear();
				}

				for (int i = 0; i < result.data.size(); i++) {
					_dataList.add(result.data.get(i));
				}

				_lastUpdateTotalNum = result.resultTotalNum;
				_lastUpdateIndexStart = result.resultIndexStart;
				_lastUpdateNum = result.resultNum;

				// Start 15, count 15, total 30 gives 30 >= 30, so loading is marked finished. With
				// a total of 40 the status returns to Idle, so another drag can load more.
				if (result.resultIndexStart + result.resultNum >= result.resultTotalNum) {
					m_tableView
							.setDragViewBottomStatus(EvDragUpdateTableView.DragStatus.LoadFinish);
				} else {
					m_tableView
							.setDragViewBottomStatus(EvDragUpdateTableView.DragStatus.Idle);
				}

				m_tableView.reloadData();
			} else {
				// _lastUpdateNum stays -1 after a failure, so the next confirmed bottom drag
				// retries the same start index.
				EvToast.show(getContext(), "更新失败");
				m_tableView.setDragViewBottomStatus(DragStatus.LoadFailed);
			}

		}
	};
}
