/*
 * Shows the songs that ResManager lists as downloaded as a table whose rows carry download status,
 * progress and pause or resume buttons. A popup menu on the title starts or pauses all downloads,
 * and an edit mode on the left button lets rows be deleted. reloadPage fills _dataList and
 * snapshots per-song progress into m_loadStatusMap, and the data source builds or reuses CellView
 * rows from those two. DownloadManager callbacks, registered in onCreate and again in onResume,
 * look up the visible cell for the reported song key and change its status or progress. Tapping a
 * row opens IntonationPage for that song. onCreate must run before anything else, because it
 * creates the table and the status map.
 */
package com.cynonex.MobileKTVme.page;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynonex.CommonUI.page.ExitProgramDialog;
import com.cynonex.CommonUI.view.EvPage;
import com.cynonex.CommonUI.view.TopViewPopup;
import com.cynonex.EvFramework.EvUIKit.view.EvButton;
import com.cynonex.EvFramework.EvUIKit.view.EvTableView;
import com.cynonex.EvFramework.EvUIKit.view.EvTableViewCell;
import com.cynonex.EvFramework.EvUIKit.view.widget.EvProgressView;
import com.cynonex.EvFramework.res.EvFrameworkResManager;
import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.EvFramework.util.EvPageBase;
import com.cynonex.EvFramework.util.EvSkinManager;
import com.cynonex.MobileKTV.common.utils.UserLoginButton;
import com.cynonex.MobileKTV.intonation.page.IntonationPage;
import com.cynonex.MobileKTVme.R;
import com.cynonex.common.DB.ResManager;
import com.cynonex.common.Load.DataItem;
import com.cynonex.common.Load.DownloadManager;
import com.cynonex.common.Load.LoadEventHandler;
import com.cynonex.common.Load.LoadUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadPage extends EvPage {
	/**
	 * Given to the notice label in getNoticeView.
	 */
	private static final int NOTICE_LABEL_ID = 5001; // 提示文字(包括提示组件)ID
	private TopViewPopup				m_topMenu = null;
	/**
	 * Changed by setHighlightable when edit mode toggles. cellForRow copies it into every cell it
	 * binds, so rows are not highlighted while in delete mode.
	 */
	private boolean                   m_highlightTableEnabled = true;
	/**
	 * Song ID to the last progress snapshot. It is created in onCreate and refilled by
	 * getItemStatus on each reload. cellForRow also inserts zero entries for songs that have no
	 * snapshot.
	 */
	private Map<String, LoadUnit.ItemStatus>	m_loadStatusMap = null;

	// 数据：歌曲列表
	private List<DataItem> _dataList = new ArrayList<DataItem>();
	// 控件：歌曲列表
	private EvTableView m_tableView = null;
	// TableView的Datasource：提供数据相关的接口
	private EvTableView.EvTableViewDataSource m_tableViewDataSource = new EvTableView.EvTableViewDataSource() {
		// section数，固定为1
		public int numberOfSection(EvTableView tableView) {
			return 1;
		}

		// 获取section内Row数
		public int numberOfRow(EvTableView tableView, int section) {
			// An empty list yields zero rows, and the table then shows the notice view set in
			// onCreate.
			return DownloadPage.this._dataList.size();
		}

		// 获取cell
		public EvTableViewCell cellForRow(EvTableView tableView, int section, int row) {
			// 获取缓存的Cell
			CellView cell = (CellView) tableView.dequeueReusableCellWithIdentifier(DownloadPage.this.hashCode());
			if (null == cell) {
				// 新建cell
				cell = new CellView(DownloadPage.this.getContext(), DownloadPage.this.hashCode());
				cell.setOnDownloadPauseClickListener(_listenerOnDownloadPauseClick);
				cell.setOnDownloadResumeClickListener(_listenerOnDownloadResumeClick);
			}

			// Set on every bind because a recycled cell keeps the flag it had before.
			cell.setHighlightable(m_highlightTableEnabled);

			DataItem itemData = DownloadPage.this._dataList.get(row);

			// 设置cell内容
			cell.setKeyString(itemData.getSongID());
			// index and resId are rebound each time because a recycled cell may have shown another
			// song. resId is the resource looked up from the song ID, and pause and delete act on
			// it.
			cell.index = row;
			cell.resId = ResManager.getInstance().getResIdWithSongId(cell.keyString, DataItem.RESTYPE_SONG);
			cell.setSongName(itemData.getSongName());
			cell.setSingerName(itemData.getSingerName());
			// Maps the stored resource status to a cell status. Unknown codes fall back to
			// waiting, the same as idle.
			switch(itemData.getResStatus()){
			case DataItem.RESSTATUS_ERROR:
				cell.setStatus(CellView.Status.DownloadError);
				break;
			case DataItem.RESSTATUS_IDLE:
				cell.setStatus(CellView.Status.DownloadWaiting);
				break;
			case DataItem.RESSTATUS_UPDATING:
				cell.setStatus(CellView.Status.Downloading);
				break;
			case DataItem.RESSTATUS_PAUSE:
				cell.setStatus(CellView.Status.DownloadPaused);
				break;
			case DataItem.RESSTATUS_COMPLETE:
				cell.setStatus(CellView.Status.DownloadFinished);
				break;
			default:
				cell.setStatus(CellView.Status.DownloadWaiting);
				break;
			}			
			// With a snapshot, the bar shows its percent (40 becomes 0.4). Without one, a zero
			// entry is stored so later binds of this song take the first branch, and the bar
			// starts at 0. Only the bar is set here; the status text comes from setStatus above.
			if(m_loadStatusMap.get(itemData.getSongID()) != null){
				cell.setLoadedPercent(m_loadStatusMap.get(itemData.getSongID()));
			}else{
				LoadUnit.ItemStatus tmp = new LoadUnit.ItemStatus();
				tmp.percent = 0;
				tmp.status = 0;
				m_loadStatusMap.put(itemData.getSongID(), tmp);
				cell.setDownloadProgress(0.0f);
			}			
			return cell;
		}

		// 获取section的HeaderView
		public View headerViewForSection(EvTableView tableView, int section) {
			return null;
		}

		// 获取section的FooterView
		public View footerViewForSection(EvTableView tableView, int section) {
			return null;
		}
	};
	private View.OnClickListener      m_onClickTopMenuAllLoadListener     = new View.OnClickListener() {
		public void onClick(View v) {
			// After telling the manager to start all, each song that is not complete is also
			// queued one by one. Visible cells switch to waiting at once, before any callback
			// arrives.
			DownloadManager.getInstance().startAll(1);
			
			for (int i = 0; i < DownloadPage.this._dataList.size(); i++) {
				if (_dataList.get(i).getResStatus() != DataItem.RESSTATUS_COMPLETE) {
					LoadEventHandler.LoadParam _param = new LoadEventHandler.LoadParam();
					_param.key = (_dataList.get(i).getSongID());
					// Both checks return false, so this queued download is never reported as
					// interrupted or canceled.
					_param.setInterruptListener(new LoadEventHandler.IInterruptedListener() {

						@Override
						public boolean isInterrupted(Object arg0, String arg1, int arg2) {

							return false;
						}

						@Override
						public boolean isCanceled(Object arg0, String arg1, int arg2) {
							return false;
						}
					});
					DownloadManager.getInstance().downloadSong(_param.key,
							_param, 1);
					// Only rows on screen are found. Off-screen rows show the new state when they
					// are next bound.
					CellView cellView = getCellViewWithKey(_dataList.get(i).getSongID());
					if (cellView != null) {
						cellView.setStatus(CellView.Status.DownloadWaiting);
					}
				}
			}
		}
	};

	private View.OnClickListener      m_onClickTopMenuAllPauseListener    = new View.OnClickListener() {
		public void onClick(View v) {
			// After pausing all, only visible cells that are waiting or downloading are shown as
			// paused. Finished, error and already-paused rows are left as they are.
			DownloadManager.getInstance().pauseAll(1);
			
			for (int i = 0; i < DownloadPage.this._dataList.size(); i++) {
				if (_dataList.get(i).getResStatus() != DataItem.RESSTATUS_COMPLETE) {
					CellView cellView = getCellViewWithKey(_dataList.get(i)
							.getSongID());
					if (cellView != null
							&& (cellView.getStatus() == CellView.Status.DownloadWaiting ||
							cellView.getStatus() == CellView.Status.Downloading)) {
						cellView.setStatus(CellView.Status.DownloadPaused);
					}
				}
			}
		}
	};
	// 选择歌曲响应
	private EvTableView.OnSelectCellListener m_tableViewSelectCellListener = new EvTableView.OnSelectCellListener() {
		public void onSelectCell(EvTableView tableView, int section, int row,
				EvTableView.EvTableViewCellStatus cellStatus) {
			CellView cell = (CellView) tableView.getCell(section, row);
			// The tap is ignored when the table returns no cell for the row. Otherwise the song's
			// id, name and singer are passed, with this page's tab index, to a new IntonationPage.
			if (cell != null) {
				// 获取点击的歌曲
				DataItem itemData = _dataList.get(row);

				// 唱歌界面需要传入的参数
				IntonationPage.IntonationPageParam param = new IntonationPage.IntonationPageParam(DownloadPage.this.getTabIndex());
				// 填充歌曲信息
				param.songId = itemData.getSongID();
				param.songName = itemData.getSongName();
				param.singerName = itemData.getSingerName();
				// 点歌完成，跳转到唱歌界面
				DownloadPage.this.getOwnerController().requestCreate(IntonationPage.class, param);
			}
		}
	};

	// 删除歌曲EditModeDelete功能
	private EvTableView.EditModeDeleteProtocol m_tableViewEditModeDeleteProtocol = new EvTableView.EditModeDeleteProtocol() {

		@Override
		public boolean canDeleteCell(EvTableView tableView, int section, int row) {
			// Every row may be deleted.
			return true;
		}

		@Override
		public void onDeleteCell(EvTableView tableView, int section, int row) {
			CellView cell = (CellView) tableView.getCell(section, row);
			if (cell != null) {
				// A finished song's file is deleted directly. Otherwise its download is canceled
				// first, and the file is deleted only when cancelDownload returns false.
				// reloadPage then re-reads the list, so the row disappears only if ResManager no
				// longer returns it.
				if(cell.getStatus() == CellView.Status.DownloadFinished){
					ResManager.getInstance().deleteFile(cell.resId);
				}else{
					if(DownloadManager.getInstance().cancelDownload(cell.resId) == false){
						ResManager.getInstance().deleteFile(cell.resId);
					}
				}
				DownloadPage.this.reloadPage();
			}
		}
	};
	
	private CellView.OnCellItemClickListener _listenerOnDownloadPauseClick = new CellView.OnCellItemClickListener() {
		public void onCellItemClick(int cellIndex, CellView cell) {
			// Pauses by resource id. The cell changes to paused through the onPause callback, not
			// here.
			DownloadManager.getInstance().pauseDownload(cell.resId);
		}
	};
	
	private CellView.OnCellItemClickListener _listenerOnDownloadResumeClick = new CellView.OnCellItemClickListener() {
		public void onCellItemClick(int cellIndex, CellView cell) {
			// Resume re-queues the song through prepareLoad, which uses the song key rather than
			// resId.
			cell.prepareLoad();
		}
	};

	// 下载回调
	private LoadEventHandler.IOnLoadListener m_onLoadListener = new LoadEventHandler.IOnLoadListener() {
		// Every callback finds the visible cell by param.key. Null params and off-screen rows are
		// ignored, and only onUpdate logs a null param. None of them write to m_loadStatusMap, so
		// a rebound row shows the snapshot from the last reload.
		@Override
		public void onUpdate(Object manager, LoadEventHandler.LoadParam param, int percent, int ext) {
			if (param == null) {
				EvLog.v("param null");
			} else {
				CellView item = getCellViewWithKey(param.key);
				if (item != null){
					// The first progress report switches the cell to downloading.
					item.updateLoad(percent);
				}
			}
		}

		@Override
		public void onPause(Object manager, LoadEventHandler.LoadParam param, int percent, int ext) {
			if (param != null) {
				CellView item = getCellViewWithKey(param.key);
				if (item != null) {
					item.setStatus(CellView.Status.DownloadPaused);
				}
			}
		}

		@Override
		public void onError(Object manager, LoadEventHandler.LoadParam param, int errType) {
			if (param != null) {
				CellView item = getCellViewWithKey(param.key);
				if (item != null) {
					item.setStatus(CellView.Status.DownloadError);
				}
			}
		}

		@Override
		public void onConnect(Object manager, LoadEventHandler.LoadParam param, int ext) {
			if (param != null) {
				CellView item = getCellViewWithKey(param.key);
				if (item != null) {
					item.setStatus(CellView.Status.DownloadWaiting);
				}
			}
		}

		@Override
		public void onComplete(Object manager, LoadEventHandler.LoadParam param, int ext) {
			if (param != null) {
				CellView item = getCellViewWithKey(param.key);
				if (item != null) {
					item.setStatus(CellView.Status.DownloadFinished);
				}
			}
		}
	};

	// 弹出对话框：获取对话框单例
	@Override
	protected void onBackKeyClick() {
        // The back key shows the shared exit-program dialog instead of leaving the page.
        ExitProgramDialog.getInstance(getOwnerController()).show();
	}

	@Override
	protected String getTitleText() {
		return "我的收藏";
	}

	// 创建时执行
	@Override
	protected void onCreate(EvPageBase.EvPageParamBase param) {
		// 基类创建调用
		super.onCreate(param);

		// 创建歌曲列表Table，并设为页面内容
		m_tableView = new EvTableView(getContext(), EvTableView.EvTableViewType.Plain);
		// The table is created and installed first, since the listeners and later calls in this
		// method reach it through m_topView and m_tableView.
		setContentView(m_tableView);
		// 设置歌单的数据提供接口
		m_tableView.setDataSource(m_tableViewDataSource);
		// 监听选择歌曲
		m_tableView.setOnSelectCellListener(m_tableViewSelectCellListener);
		// 设置EditModeDelete功能
		m_tableView.setEditModeDeleteProtocol(m_tableViewEditModeDeleteProtocol);
		// 注册下载回调
		DownloadManager.getInstance().setOnLoadSongListener(m_onLoadListener);

		// 初始化TopView按钮动作，由于TopView控件存在与EvPage中，需要手动设置
		// 去掉默认监听
		m_topView.setLeftButtonAutoUpdate(false);
		// The left button's default behaviour and look are replaced so it can act as the edit
		// toggle.
		m_topView.setLeftButtonUseDefaultListener(false);
		m_topView.getLeftButton().setBackgroundResource(R.drawable.topview_btn);
		m_topView.getLeftButton().setCompoundDrawablesWithIntrinsicBounds(
				null, null, null, null);
		m_topView.getLeftButton().setText("编辑");
		// 点击事件：切换编辑(删除)模式
		m_topView.getLeftButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Toggles delete mode and the button label. Highlighting is off in delete mode;
				// setHighlightable reloads the table so every cell picks up the flag.
				if (DownloadPage.this.m_tableView.getEditMode() == EvTableView.EditMode.None) {
					DownloadPage.this.m_tableView.setEditMode(EvTableView.EditMode.Delete);
					DownloadPage.this.m_topView.getLeftButton().setText("完成");
					setHighlightable(false);
				} else{
					DownloadPage.this.m_tableView.setEditMode(EvTableView.EditMode.None);
					DownloadPage.this.m_topView.getLeftButton().setText("编辑");
					setHighlightable(true);
				}
			}
		});
		
		//缓存已经开始的下载状态
		m_loadStatusMap = new HashMap<String, LoadUnit.ItemStatus>();

		// 列表数据为空时，显示的View为自定义View：没收藏歌曲
		m_tableView.setEmptyView(getNoticeView("您还没有收藏歌曲哦！"));

		// 添加弹出菜单
		m_topMenu = new TopViewPopup(getContext());
		// The popup is anchored to the title button, and tapping that button shows it.
		m_topMenu.setRefView(m_topView.getCenterButton());
		m_topMenu.addButton("全部下载", m_onClickTopMenuAllLoadListener);
		m_topMenu.addButton("全部暂停", m_onClickTopMenuAllPauseListener);
		m_topView.getCenterButton().setCompoundDrawables(null, null, EvSkinManager.getDrawable(R.drawable.top_dropdown), null);
		m_topView.getCenterButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_topMenu.show();
			}
		});
	}

	// onResume 执行
	@Override
	protected void onResume(EvPageBase.ResumeReason reason) {
		// 添加下载监听
		DownloadManager.getInstance().setOnLoadSongListener(m_onLoadListener);
		// 基类onResume操作
		super.onResume(reason);
		// 设置右上角用户登录按钮
		UserLoginButton.setButton(this, m_topView.getRightButton());
		// 刷新歌曲列表
		reloadPage();
	}

	// onPause 执行
	@Override
	protected void onPause(EvPageBase.PauseReason reason) {
		// Only delegates. The load listener stays registered, and onResume sets it again.
		super.onPause(reason);
	}
	/**
	 * Builds a relative layout holding a centred black label. It is used as the table's empty
	 * view.
	 */
	private View getNoticeView(String text) {
		RelativeLayout m_NoticeLayout;
		TextView m_Label;
		// 提示信息View
		m_NoticeLayout = new RelativeLayout(getContext());
		// 提示信息label
		m_Label = new TextView(getContext());
		RelativeLayout.LayoutParams tmpParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		tmpParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		m_Label.setId(NOTICE_LABEL_ID);
		m_Label.setText(text);
		m_Label.setTextColor(Color.BLACK);
		m_NoticeLayout.addView(m_Label, tmpParams);
		return m_NoticeLayout;
	}
	
	/**
	 * Replaces the map with the manager's current status list, keyed by each item's key. Zero
	 * entries added by cellForRow are dropped, and when two items share a key the later one wins.
	 */
	private void getItemStatus() {
		m_loadStatusMap.clear();
		List<LoadUnit.ItemStatus> list = new ArrayList<LoadUnit.ItemStatus>();
		DownloadManager.getInstance().getDownloadSongListStatus(list);
		for (int i = 0; i < list.size(); i++) {
			m_loadStatusMap.put(list.get(i).key, list.get(i));
		}
	}

	// 刷新列表
	private void reloadPage() {
		// 获取本地收藏歌曲
		_dataList.clear();
		// The order is clear, refill, snapshot, then redraw. The snapshot is skipped when the list
		// is empty, because no row would read it.
		ResManager.getInstance().getDownloadSongList(_dataList);
		EvLog.v("==================get load song:" + _dataList.size());
		if (_dataList.size() > 0) {
			getItemStatus();
		}
		m_tableView.reloadData();
	}
	
	/**
	 * Finds the first song whose ID equals key, then checks that its row is among the visible
	 * index paths. It returns the cell at section 0 of that row, or null when the key is absent,
	 * the row is off screen, or the cell is not a CellView. For example, a key at row 7 with rows
	 * 3 to 10 visible returns a cell; with rows 0 to 5 visible it returns null.
	 */
	private CellView getCellViewWithKey(String key){
		for (int i = 0; i < _dataList.size(); i++) {
			if(_dataList.get(i).getSongID().equals(key)){
				List<EvTableView.IndexPath> list = m_tableView.getVisibleItem();
				int j ;
				for (j  = 0; j < list.size(); j++) {
					if(list.get(j).row == i){
						break;
					}
				}
				if(j != list.size()){
					try {
						CellView view = (CellView) m_tableView.getCell(0, i);
						return view;
					} catch (ClassCastException e) {
						return null;
					}					
				}
				return null;				
			}
		}
		
		return null;
	}
	
	private void setHighlightable(boolean enabled) {
		// Skips the reload when the flag is already the requested value.
		if (m_highlightTableEnabled == enabled) {
			return;
		}
		this.m_highlightTableEnabled = enabled;
		if (this.m_tableView != null) {
			this.m_tableView.reloadData();
		}
	}
	
	/**
	 * A row view with song and singer text, a progress bar, status text, and pause and resume
	 * buttons. Its visibilities are driven by setStatus.
	 */
	static class CellView extends EvTableViewCell {
		public interface OnCellItemClickListener {
			void onCellItemClick(int cellIndex, CellView cell);
		}
		
		// 属性
		public int index = 0;
		/**
		 * -1 until cellForRow binds a resource to the cell.
		 */
		public int resId = -1;
		private String keyString = null;
		OnCellItemClickListener _listenerOnDownloadPauseClick = null;
		OnCellItemClickListener _listenerOnDownloadResumeClick = null;
		public enum Status {
			DownloadFinished,
			Downloading,
			DownloadPaused,
			DownloadWaiting,
			DownloadError
		}
		/**
		 * Starts as finished, matching the layout that init applies.
		 */
		private Status _status = Status.DownloadFinished;
		
		// 组件
		private TextView _songNameText = null;
		private TextView _singerNameText = null;
		private TextView _downloadStatusText = null;
		private EvProgressView _downloadProgress = null;
		private Button _downloadPauseButton = null;
		private Button _downloadResumeButton = null;

		// 构造函数
		public CellView(Context context) {
			super(context);
			init(context);
		}
		public CellView(Context context,int reuseId) {
			super(context, reuseId);
			init(context);
		}
		public void setKeyString(String key){
			keyString = key;
		}

		public void setOnDownloadPauseClickListener(OnCellItemClickListener listener) {
			_listenerOnDownloadPauseClick = listener;
		}
		public void setOnDownloadResumeClickListener(OnCellItemClickListener listener) {
			_listenerOnDownloadResumeClick = listener;
		}

		public void setSongName(String text) {
			this._songNameText.setVisibility(View.VISIBLE);
			this._songNameText.setText(text);
		}

		public void setSingerName(String text) {
			this._singerNameText.setVisibility(View.VISIBLE);
			this._singerNameText.setText(text);
		}

		/**
		 * The first block resets the layout. Finished shows both names only; any other status
		 * hides the singer, shows the bar and status text, and hides both buttons. The switch then
		 * reveals one button: pause for downloading and waiting, resume for paused and error.
		 */
		public void setStatus(Status status) {
			_status = status;
			
			// Layout
			if (status == Status.DownloadFinished) {
				this._songNameText.setVisibility(View.VISIBLE);
				this._singerNameText.setVisibility(View.VISIBLE);
				this._downloadProgress.setVisibility(View.GONE);
				this._downloadStatusText.setVisibility(View.GONE);
				this._downloadPauseButton.setVisibility(View.GONE);
				this._downloadResumeButton.setVisibility(View.GONE);
			} else {
				this._songNameText.setVisibility(View.VISIBLE);
				this._singerNameText.setVisibility(View.GONE);
				this._downloadProgress.setVisibility(View.VISIBLE);
				this._downloadStatusText.setVisibility(View.VISIBLE);
				this._downloadPauseButton.setVisibility(View.GONE);
				this._downloadResumeButton.setVisibility(View.GONE);
			}
			switch (status) {
			case Downloading:
				this._downloadPauseButton.setVisibility(View.VISIBLE);
				this._downloadStatusText.setText("正在下载");
				break;
			case DownloadPaused:
				this._downloadResumeButton.setVisibility(View.VISIBLE);
				this._downloadStatusText.setText("暂停");
				break;
			case DownloadWaiting:
				this._downloadPauseButton.setVisibility(View.VISIBLE);
				this._downloadStatusText.setText("等待下载");
				break;
			case DownloadError:
				this._downloadResumeButton.setVisibility(View.VISIBLE);
				this._downloadStatusText.setText("下载出错");
				break;
			default:
				break;
			}			
		}
		
		public Status getStatus() {
			return _status;
		}

		public void setDownloadProgress(float progress) {
			this._downloadProgress.setProgress(progress);
		}
		
		/**
		 * percent runs from 0 to 100. For example, 35 sets the bar to 0.35, and because percent is
		 * a float the text reads "35.0%".
		 */
		public void updateLoad(float percent){
			if(_status != Status.Downloading){
				setStatus(Status.Downloading);
			}
			setDownloadProgress(percent/100);
			this._downloadStatusText.setText(percent+"%");
		}
		
		/**
		 * Uses keyString, so setKeyString must have run first. The cell shows waiting right away,
		 * without waiting for the onConnect callback.
		 */
		public void prepareLoad(){
			// 下载歌曲
			LoadEventHandler.LoadParam _param = new LoadEventHandler.LoadParam();
			_param.key = keyString;
			_param.setInterruptListener(new LoadEventHandler.IInterruptedListener() {

				@Override
				public boolean isInterrupted(Object arg0, String arg1, int arg2) {

					return false;
				}

				@Override
				public boolean isCanceled(Object arg0, String arg1, int arg2) {

					return false;
				}
			});

			DownloadManager.getInstance().downloadSong(keyString, _param,
					0);
			setStatus(CellView.Status.DownloadWaiting);
			
		}
		
		/**
		 * Sets only the bar (percent 40 gives 0.4); the status text is left unchanged.
		 */
		public void setLoadedPercent(LoadUnit.ItemStatus status){
			setDownloadProgress(status.percent/100.0f);
		}

		// 初始化
		private void init(Context context) {
			// 初始化cell组件
			// cellView
			LinearLayout layoutContainer = new LinearLayout(context);
			// A horizontal container holds a weighted vertical column on the left. That column
			// contains the song line (song name plus status text), the singer line and the
			// progress bar. The pause and resume buttons sit on the right, centred vertically.
			setCustomContentView(layoutContainer);
			layoutContainer.setOrientation(LinearLayout.HORIZONTAL);

			// songLayout
			LinearLayout layoutCenter = new LinearLayout(context);
			layoutContainer.addView(layoutCenter, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
			layoutCenter.setOrientation(LinearLayout.VERTICAL);
			((LinearLayout.LayoutParams) layoutCenter.getLayoutParams()).gravity = Gravity.CENTER;
			
			LinearLayout layoutSongName = new LinearLayout(context);
			layoutCenter.addView(layoutSongName);
			layoutSongName.setOrientation(LinearLayout.HORIZONTAL);

			// songtext
			this._songNameText = new TextView(context);
			layoutSongName.addView(this._songNameText, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
			// singertext
			this._singerNameText = new TextView(context);
			layoutCenter.addView(this._singerNameText, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
			// download progress
			this._downloadProgress = new EvProgressView(context);
			layoutCenter.addView(this._downloadProgress, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));	
			
			this._downloadStatusText = new TextView(context);
			layoutSongName.addView(this._downloadStatusText);
			
			// download pause
			this._downloadPauseButton = new EvButton(context);
			layoutContainer.addView(this._downloadPauseButton);
			((LinearLayout.LayoutParams) this._downloadPauseButton.getLayoutParams()).gravity = Gravity.CENTER;
		
			// download resume
			this._downloadResumeButton = new EvButton(context);
			layoutContainer.addView(this._downloadResumeButton);
			((LinearLayout.LayoutParams) this._downloadResumeButton.getLayoutParams()).gravity = Gravity.CENTER;

			// init status
			setStatus(Status.DownloadFinished);
			
			// add listener
			this._downloadPauseButton.setOnClickListener(new View.OnClickListener() {
				// Forwards this cell and its current index. Nothing happens if no listener was
				// set.
				public void onClick(View v) {
					if (_listenerOnDownloadPauseClick != null) {
						_listenerOnDownloadPauseClick.onCellItemClick(index, CellView.this);
					}
				}
			});	
			this._downloadResumeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (_listenerOnDownloadResumeClick != null) {
						_listenerOnDownloadResumeClick.onCellItemClick(index, CellView.this);
					}
				}
			});	

			
			// 设置资源属性
			prepareResource(context);
		}
		/**
		 * Sets text colours and sizes from the framework's common style, and sets the icons for
		 * the pause and resume buttons.
		 */
		private void prepareResource(Context context) {
			// properties
			_songNameText.setTextColor(Color.BLACK);
			_songNameText.setTextSize(EvFrameworkResManager.getInstance().styleCommon().textSizeNormal);
			
			_singerNameText.setTextColor(Color.LTGRAY);
			_singerNameText.setTextSize(EvFrameworkResManager.getInstance().styleCommon().textSizeSmall);
			
			_downloadStatusText.setTextColor(Color.LTGRAY);
			_downloadStatusText.setTextSize(EvFrameworkResManager.getInstance().styleCommon().textSizeSmall);					
			
			// icons
			_downloadPauseButton.setBackgroundResource(R.drawable.load_pause_n);
			_downloadResumeButton.setBackgroundResource(R.drawable.load_start_n);
		}
	};
}
