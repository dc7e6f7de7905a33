/*
 * Lists the current user's rankings for each song they sang, in a table that loads more rows when
 * the bottom is dragged. It pages the same way as RankDetailPage. Each onResume reloads from index
 * 0 for the custom ID held by EvAppState, a confirmed bottom drag fetches the next 15, and onPause
 * cancels the pending request. Tapping a row opens RankDetailPage for that song through the owner
 * controller. The left top button is hidden, and the back key shows the exit-program dialog
 * instead of leaving the page.
 */
package com.cynonex.MobileKTVme.page;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.CommonUI.page.ExitProgramDialog;
import com.cynonex.CommonUI.view.DragUpdateTableView;
import com.cynonex.CommonUI.view.EvPage;
import com.cynonex.EvFramework.EvUIKit.view.EvTableView;
import com.cynonex.EvFramework.EvUIKit.view.EvTableView.EvTableViewCellStatus;
import com.cynonex.EvFramework.EvUIKit.view.EvTableView.EvTableViewDataSource;
import com.cynonex.EvFramework.EvUIKit.view.EvTableView.EvTableViewType;
import com.cynonex.EvFramework.EvUIKit.view.EvTableView.OnSelectCellListener;
import com.cynonex.EvFramework.EvUIKit.view.EvTableViewCell;
import com.cynonex.EvFramework.EvUIKit.view.widget.EvDragUpdateTableView;
import com.cynonex.EvFramework.EvUIKit.view.widget.EvDragUpdateTableView.DragStatus;
import com.cynonex.EvFramework.EvUIKit.view.widget.EvDragUpdateTableView.OnDragViewActionListener;
import com.cynonex.EvFramework.res.EvFrameworkResManager;
import com.cynonex.EvFramework.util.EvDataUpdater;
import com.cynonex.EvFramework.util.EvDataUpdater.OnUpdateFinishListener;
import com.cynonex.EvFramework.util.EvDataUpdater.UpdateParam;
import com.cynonex.EvFramework.util.EvDataUpdater.UpdateResult;
import com.cynonex.EvFramework.util.EvPageBase.EvPageParamBase;
import com.cynonex.EvFramework.util.EvPageBase.PauseReason;
import com.cynonex.EvFramework.util.EvPageBase.ResumeReason;
import com.cynonex.EvFramework.util.EvToast;
import com.cynonex.MobileKTV.common.utils.UserLoginButton;
import com.cynonex.MobileKTVme.R;
import com.cynonex.MobileKTVme.page.RankDetailPage.RankDetailPageParam;
import com.cynonex.common.DataUpdater.UserSongRankDataUpdater;
import com.cynonex.common.DataUpdater.UserSongRankDataUpdater.UserSongRankData;
import com.cynonex.common.DataUpdater.UserSongRankDataUpdater.UserSongRankDataUpdateParam;
import com.cynonex.common.DataUpdater.UserSongRankDataUpdater.UserSongRankDataUpdateResult;
import com.cynonex.common.utils.EvAppState;

import java.util.ArrayList;
import java.util.List;

public class RankPage extends EvPage {

	/**
	 * The list is final, so the data source, the select listener and the update listener all share
	 * this same list.
	 */
	private final List<UserSongRankData> _dataList = new ArrayList<UserSongRankData>();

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
			// All cells share one reuse pool, keyed by this page's hashCode.
			CellView cell = (CellView) tableView
					.dequeueReusableCellWithIdentifier(RankPage.this.hashCode());
			if (cell == null) {
				cell = new CellView(getContext(), RankPage.this.hashCode());
			}
			UserSongRankData data = _dataList.get(row);
			cell.setSongName(data.songName);
			// A negative rank or score blanks the matching label. init relies on this to show an
			// empty row.
			cell.setRank(data.rank);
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

	private OnSelectCellListener m_tableViewSelectCellListener = new OnSelectCellListener() {

		@Override
		public void onSelectCell(EvTableView tableView, int section, int row,
				EvTableViewCellStatus cellStatus) {
			// Clears the selection state at once, so the row does not stay highlighted when the
			// user comes back from the detail page.
			cellStatus.bSelected = false;

			// Copies the current tab index plus the tapped row's song id and name. RankDetailPage
			// takes these as its query key and title.
			RankDetailPageParam param = new RankDetailPageParam(getTabIndex());
			param.songId = _dataList.get(row).songId;
			param.songName = _dataList.get(row).songName;
			getOwnerController().requestCreate(RankDetailPage.class, param);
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
			// Same paging rule as the detail page. A negative count retries the last start, and
			// otherwise the next start is start plus count, but only while that is below the
			// total.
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
	protected void onBackKeyClick() {
		// Pressing back offers to exit the program instead of returning to an earlier page.
		ExitProgramDialog.getInstance(getOwnerController()).show();
	}

	@Override
	protected String getTitleText() {
		return "我的排行";
	}

	@Override
	protected void onCreate(EvPageParamBase param) {
		super.onCreate(param);
		// Auto-update is turned off before hiding the button, so it stays hidden.
		m_topView.setLeftButtonAutoUpdate(false);
		m_topView.getLeftButton().setVisibility(View.GONE);

		// 实例化组件
		m_tableView = new DragUpdateTableView(getContext(),
				EvTableViewType.Plain);
		setContentView(m_tableView);

		// 监听器
		m_tableView.setDataSource(m_tableViewDataSource);
		m_tableView.setOnSelectCellListener(m_tableViewSelectCellListener);
		m_tableView.setOnDragViewBottomActionListener(m_tableViewUpdateActionListener);

		// 其它
		m_tableView.setDragViewTopEnable(false);
	}

	@Override
	protected void onResume(ResumeReason reason) {
		super.onResume(reason);
		UserLoginButton.setButton(this, m_topView.getRightButton());
		// Reloads from index 0 each time the page resumes, so a change of logged-in user shows on
		// return.
		updateData();
	}

	@Override
	protected void onPause(PauseReason reason) {
		// Withdraws any pending request before the page is paused.
		cancelUpdateData();
		super.onPause(reason);
	}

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

		public void setSongName(String v) {
			getCenterMainLabel().setText(v);
		}

		/**
		 * Rank 5 shows as "全球排名第5位". A negative rank clears the label.
		 */
		public void setRank(int v) {
			if (v < 0) {
				getCenterSubLabel().setText(null);
			} else {
				getCenterSubLabel().setText(
						String.format("全球排名第%d位", v));
			}
		}

		public void setScore(float v) {
			if (v < 0) {
				_scoreText.setText(null);
			} else {
				// A score of 88.0 shows as "88.0分".
				_scoreText.setText(String.format("%.1f分", v));
			}
		}

		private void init(Context context) {
			// The accessory is a horizontal row with the score text followed by a chevron icon.
			// Neither is clickable.
			LinearLayout layoutAccessory = new LinearLayout(context);
			setCustomAccessoryView(layoutAccessory);
			layoutAccessory.setOrientation(LinearLayout.HORIZONTAL);
			layoutAccessory.setClickable(false);

			_scoreText = new TextView(context);
			layoutAccessory.addView(_scoreText);
			((LinearLayout.LayoutParams) _scoreText.getLayoutParams()).gravity = Gravity.CENTER;
			_scoreText.setTextColor(Color.LTGRAY);
			_scoreText.setTextSize(EvFrameworkResManager.getInstance()
					.styleCommon().textSizeNormal);
			_scoreText.setClickable(false);

			ImageView imageView = new ImageView(context);
			layoutAccessory.addView(imageView);
			((LinearLayout.LayoutParams) imageView.getLayoutParams()).gravity = Gravity.CENTER;
			imageView.setImageResource(R.drawable.chevron_default);
			imageView.setClickable(false);

			// Blanks every field with the -1 and null sentinels handled by the setters.
			setSongName(null);
			setRank(-1);
			setScore(-1);
		}
	}

	private void updateData() {
		// Cancels the earlier request first, so its result cannot mix with the reload from 0.
		cancelUpdateData();

		m_tableView.setDragViewBottomStatus(EvDragUpdateTableView.DragStatus.Loading);
		doUpdateData(0);
	}

	private void cancelUpdateData() {
		if(_lastUpdateParam != null){
			UserSongRankDataUpdater.instance().cancelUpdateData(_lastUpdateParam);
			_lastUpdateParam = null;
		}
	}

	private UserSongRankDataUpdateParam _lastUpdateParam = null;
	private int _lastUpdateTotalNum = -1;
	private int _lastUpdateIndexStart = -1;
	private int _lastUpdateNum = -1;

	private void doUpdateData(int indexStart) {
		// The count is reset to -1 until this request succeeds, so a failed page can be retried
		// from the same start.
		_lastUpdateIndexStart = indexStart;
		_lastUpdateNum = -1;

		_lastUpdateParam = new UserSongRankDataUpdateParam(this);
		// The user id is read for each request, so every reload queries whoever is logged in at
		// that moment.
		_lastUpdateParam.userId = EvAppState.getInstance().getCustomID();
		_lastUpdateParam.updateFinishListener = _listenerOnUpdateFinish;
		_lastUpdateParam.updateIndexStart = indexStart;
		// Each request asks for at most 15 rows.
		_lastUpdateParam.updateMaxNum = 15;

		UserSongRankDataUpdater.instance().updateData(_lastUpdateParam);
	}

	private OnUpdateFinishListener _listenerOnUpdateFinish = new OnUpdateFinishListener() {

		@Override
		public void onUpdateFinish(EvDataUpdater updater,
				UpdateParam updateParam, UpdateResult updateResult,
				boolean bSuccess) {
			if (bSuccess) {
				UserSongRankDataUpdateResult result = (UserSongRankDataUpdateResult) updateResult;

				// A successful response for a request that started at 0 replaces the list. Any
				// later page appends.
				if (_lastUpdateIndexStart == 0) {
					_dataList.clear();
				}

				for (int i = 0; i < result.data.size(); i++) {
					_dataList.add(result.data.get(i));
				}

				_lastUpdateTotalNum = result.resultTotalNum;
				_lastUpdateIndexStart = result.resultIndexStart;
				_lastUpdateNum = result.resultNum;

				// Start 0, count 15, total 15 marks loading finished. With a total of 20 the
				// status goes back to Idle, so a drag fetches from 15.
				if (result.resultIndexStart + result.resultNum >= result.resultTotalNum) {
					m_tableView
							.setDragViewBottomStatus(EvDragUpdateTableView.DragStatus.LoadFinish);
				} else {
					m_tableView
							.setDragViewBottomStatus(EvDragUpdateTableView.DragStatus.Idle);
				}

				m_tableView.reloadData();
			} else {
				// A failure toast appears and the bottom view shows LoadFailed. The count stays
				// -1, so the next drag retries the same start.
				EvToast.show(getContext(), "更新失败");
				m_tableView.setDragViewBottomStatus(DragStatus.LoadFailed);
			}

		}
	};
}
