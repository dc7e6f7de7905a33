/*
 * Shows a paged list of songs for one intonation category, lets the user narrow it by keyword, and
 * opens an IntonationPage for the tapped row. onCreate wires the search view and list view to the
 * callbacks below. getResultList and doSearch send a DataProxy request whose start position comes
 * from the current row count, in pages of 10. m_dataListener receives the reply only between
 * onResume and onPause, then appends rows and sets the total. m_IsSearching chooses between
 * reusing the stored search request and building a category request; reloadView clears it.
 */
package com.cynonex.MobileKTV.common.page;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;

import com.cynonex.CommonUI.view.EvPage;
import com.cynonex.CommonUI.view.EvShowListView;
import com.cynonex.CommonUI.view.SearchView;
import com.cynonex.EvFramework.EvUIKit.EvUIKit;
import com.cynonex.EvFramework.EvUIKit.view.EvTableViewCell;
import com.cynonex.EvFramework.EvUIKit.view.widget.EvProcessingHintView;
import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.EvFramework.util.EvPageBase;
import com.cynonex.MobileKTV.common.R;
import com.cynonex.MobileKTV.common.utils.EvSongListPageParam;
import com.cynonex.MobileKTV.common.utils.UserLoginButton;
import com.cynonex.MobileKTV.intonation.page.IntonationPage;
import com.cynonex.common.Interfaces.IDataListener;
import com.cynonex.common.data.DataProxy;
import com.cynonex.common.data.RequestParam;
import com.cynonex.common.net.ResultPacket;
import com.cynonex.common.net.download.EvImageLoader;
import com.cynonex.common.utils.EvUrlManager;
import com.cynonex.common.xml.MsgID;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SubSongPage extends EvPage {

	private static String LOG_TAG = SubSongPage.class.getSimpleName();

	private final static int SECTION_REUSE_ID = 21;

	/**
	 * The default cover is the image loader's placeholder and also sets each cell's icon size from
	 * its bitmap width.
	 */
	private static final int DEFAULT_ICON_ID = R.drawable.default_song_cover;
	private EvShowListView m_showlistView = null;

	public SearchView m_searchView = null;
	private AsyncTask<Object, Object, Object> m_AsyncTask = null;

	private EvProcessingHintView m_ProcessingHintView = null;
	private boolean m_ShowWaitDialogEnable = true;

    private EvPageBase.EvPageParamBase m_param = null;
	
	/**
	 * Static, so every instance shares them: each is computed once from the first cell's label
	 * size minus 1 and then reused for all later cells.
	 */
	private static float m_centerSubTextSize = 0;//中间字体
	private static float m_accessoryTextSize = 0;//尾部文本框字体大小

	/**
	 * Reused across searches and pages: doSearch writes the keyword into it, and getResultList in
	 * search mode only rewrites startpos and requestnum, so later pages keep the same keyword.
	 */
	private RequestParam m_SearchRequestParam = null;
	private boolean m_IsSearching = false; // 是否处于搜索状态
	/**
	 * Cleared only after the first successful non-search reply, so a failed first load leaves it
	 * true and the next onResume tries again.
	 */
	private boolean m_loadSongListEnable = true;// 为true时请求数据。在onResume的时候使用。
    @Override
    protected void onCreate(EvPageBase.EvPageParamBase param) {
        super.onCreate(param);
        // Every later use casts m_param to EvSongListPageParam, so any other parameter type fails
        // with ClassCastException.
        m_param = param;
        View view = View.inflate(getContext(), R.layout.subsongpage_main, null);
        m_searchView = (SearchView) view.findViewById(R.id.searchview);
		m_searchView.setOnClickSearchBtnListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String keyWord = m_searchView.getSearchText();
				doSearch(keyWord);
			}
		});
        
        // 输入内容变化时重置列表
		m_searchView.setDataListener(new SearchView.inputDataListener() {

			@Override
			public void onInputData() {
				// Any input change leaves search mode and reloads the category list from the first
				// row.
				reloadView();
			}
		});
		
		// 列表数据
		m_showlistView = (EvShowListView) view.findViewById(R.id.showlistview);
		m_showlistView.setSectionReuseId(SECTION_REUSE_ID);
		m_showlistView.setIconEnable(false);
		m_showlistView.setRoundedEnable(false);
		m_showlistView.setFooterIcon(R.drawable.arrow_up, R.drawable.arrow_down);
		m_showlistView.setFooterString(getContext().getString(R.string.listview_footerview_push),
				getContext().getString(R.string.listview_footerview_release),
				getContext().getString(R.string.listview_footerview_refreshing),
				getContext().getString(R.string.listview_footerview_nomore));
		m_showlistView.setIAddItemListener(m_iOnAddItemListener);
		m_showlistView.setIOnPushEndListener(m_iPushEndListener);
		m_showlistView.setIOnClickListener(m_iOnClickListener);
		m_showlistView.setIOnGetExpandViewListener(null);
		m_showlistView.setSaveSelected(false);
		
		m_showlistView.setNoticeRefreshIcon(R.drawable.refresh_list);
		m_showlistView.setIRefreshListListener(new EvShowListView.IListDataListener() {
			@Override
			public void doOnData() {
				// Setting the flag first makes getResultList show the loading overlay for this
				// refresh.
				m_ShowWaitDialogEnable = true;
				getResultList();
			}
		});

		setContentView(view);
		m_ProcessingHintView = new EvProcessingHintView(getContext());
		m_SearchRequestParam = new RequestParam();
		m_loadSongListEnable = true;
	}

	@Override
	protected void onResume(EvPageBase.ResumeReason reason) {
		super.onResume(reason);
		// Registered here and removed in onPause, so replies that arrive while the page is paused
		// are not handled.
		DataProxy.getInstance().addDataEventListener(m_dataListener);
		// In search mode nothing is fetched, which keeps category rows from being appended to
		// search results.
		if (m_loadSongListEnable && !m_IsSearching) {
			getResultList();
		}

		UserLoginButton.setButton(this, m_topView.getRightButton());
	}

	@Override
	protected void onPause(EvPageBase.PauseReason reason) {
		super.onPause(reason);
		DataProxy.getInstance().removeDataEventListener(m_dataListener);
		if (m_ProcessingHintView != null) {
			m_ProcessingHintView.hide();
		}
	}

	/**
	 * 获取结果赋值到List中展示
	 */
	// 根据参数请求数据
	private void getResultList() {
		RequestParam param = null;
		if (m_IsSearching)
		{
			param = m_SearchRequestParam;
		}
		else {
			param = new RequestParam();
			param.mMsgID = MsgID.getDcIntonationListR();
	        // Type 1 adds the param's mExMsg as a songname filter on the category request.
	        if (((EvSongListPageParam)m_param).type == 1) {
	        	param.mRequestMap.put("songname", ((EvSongListPageParam)m_param).mExMsg);
	        }
			param.mRequestMap.put("soundaccuracytypeid", ((EvSongListPageParam)m_param).mSubIDString);
		}
		// startpos is 1-based and follows the rows already shown: with 20 rows it sends "21", and
		// with requestnum 10 asks for rows 21 to 30.
		param.mRequestMap.put("startpos", String.valueOf(m_showlistView.getListCount() + 1));
		param.mRequestMap.put("requestnum", "10");
		DataProxy.getInstance().requestData(param);
		m_ProcessingHintView.setText("加载中...");
		// The overlay appears only when the flag is set, and the flag is cleared right away, so
		// page loads after it show no overlay unless a refresh or reload sets it again.
		if (m_ShowWaitDialogEnable) {
			m_showlistView.removeNoticeLable();
			m_ShowWaitDialogEnable = false;
	        m_ProcessingHintView.show();
		}
	}

	// 获取更多
	private void getMoreResult() {
		m_ShowWaitDialogEnable = false;
		getResultList();
	}

	// 重置页面
	private void reloadView() {
		// Clearing first makes getResultList compute startpos 1.
		m_showlistView.clearList();
		m_ShowWaitDialogEnable = true;
		m_IsSearching = false;
		getResultList();
	}

	// 搜索
	private void doSearch(String keyString) {
	    RequestParam requestParam = m_SearchRequestParam;
		// The list is cleared before startpos is read, so a search always starts at row 1, and the
		// overlay is shown whatever the flag holds.
		m_showlistView.clearList();
		requestParam.mMsgID = MsgID.getDcIntonationListR();
		requestParam.mRequestMap.put("songname", keyString);
		requestParam.mRequestMap.put("soundaccuracytypeid", ((EvSongListPageParam)m_param).mSubIDString);

		requestParam.mRequestMap.put("startpos", String.valueOf(m_showlistView.getListCount() + 1));
		requestParam.mRequestMap.put("requestnum", "10");
		DataProxy.getInstance().requestData(requestParam);
        m_IsSearching = true;
        m_ProcessingHintView.show();
        m_showlistView.removeNoticeLable();
	}

	// 获取SongID
	private String getSongID(ArrayList<Map<String, String>> tmpList, int index) {
		String songId = null;
		if (tmpList == null) {
			songId = m_showlistView.getValueInList(index, "songid");
			if (songId == null) {
				songId = m_showlistView.getValueInList(index, "id");
			}
		} else {
			songId = tmpList.get(index).get("songid");
			if (songId == null) {
				songId = tmpList.get(index).get("id");
			}
		}
		return songId;
	}

	// 获取歌曲名称
	private String getSongName(ArrayList<Map<String, String>> tmpList, int index) {
		String songName = null;
		if (tmpList == null) {
			songName = m_showlistView.getValueInList(index, "songname");
			if (songName == null) {
				songName = m_showlistView.getValueInList(index, "s");
			}
		} else {
			songName = tmpList.get(index).get("songname");
			if (songName == null) {
				songName = tmpList.get(index).get("s");
			}
		}
		return songName;
	}

	// 获取歌手姓名
	private String getSingerName(ArrayList<Map<String, String>> tmpList, int index) {
		String singerName = null;
		if (tmpList == null) {
			singerName = m_showlistView.getValueInList(index, "songstername");
			if (singerName == null) {
				singerName = m_showlistView.getValueInList(index, "g");
			}
		} else {
			singerName = tmpList.get(index).get("songstername");
			if (singerName == null) {
				singerName = tmpList.get(index).get("g");
			}
		}
		return singerName;
	}

	// 获取最高分
	private String getMaxScoreString(ArrayList<Map<String, String>> tmpList, int index) {
		// Returns null when tmpList is null; like getPlayNum and getFileSizeString it is called
		// only with a record list.
		String scoreString = null;
		if (tmpList == null)
		{
			scoreString = null;
		}
		else {
			scoreString = tmpList.get(index).get("maxscore");
			if (scoreString == null) {
				scoreString = tmpList.get(index).get("score");
			}
		}
		return scoreString;
	}

	// 点唱次数
	private String getPlayNum(ArrayList<Map<String, String>> tmpList, int index) {
		String playString = null;
		if (tmpList == null)
		{
			playString = null;
		}
		else {
			playString = tmpList.get(index).get("playnum");
			if (playString == null) {
				playString = tmpList.get(index).get("play");
			}
		}
		return playString;
	}

	// 文件大小
	private String getFileSizeString(ArrayList<Map<String, String>> tmpList, int index) {
		String sizeString = null;
		if (tmpList == null)
		{
			sizeString = null;
		}
		else {
			sizeString = tmpList.get(index).get("filesize");
			if (sizeString == null) {
				sizeString = tmpList.get(index).get("size");
			}
		}
		return sizeString;
	}
	
	/**
	 * Needs more than five characters, or it returns "0". One trailing "M" is dropped, then the
	 * last four digits are cut off and the rest is divided by 100. For example "1234567M" becomes
	 * "1234567", then "123", then 1.23, and getScore gives "1.2". A non-numeric prefix throws
	 * NumberFormatException.
	 */
	private String getFileSize(String sizeString){
		String sizeMBString = "0";
		if (sizeString!=null&&sizeString.length()>5) {
			int len = sizeString.length();
			if (sizeString.substring(len-1).equals("M")) {
				len --;
			}
			String retString = sizeString.substring(0,len );
			Float tmp = Float.valueOf(retString.substring(0,len-4)) / 100;
			sizeMBString = getScore(String.valueOf(tmp));
		}
		return sizeMBString;
	}

	// 分数保留一位小数
	private String getScore(String scoreString){
		String retString = scoreString;
		if (scoreString == null || scoreString.length() <= 0 || scoreString.indexOf('.') <= 0) {
			return scoreString;
		}
		int len = scoreString.length();
		char[] scoreChars2 = scoreString.toCharArray();
		Float mark = Float.valueOf(scoreString);
		
		int indexFloat = scoreString.indexOf('.');
		if (len-indexFloat>2){
			if (scoreChars2[indexFloat+2]>='5') {
				mark = (float) (mark +0.1);
			}
		}
		
		retString = String.valueOf(mark);
		char[] scoreChars = retString.toCharArray();
		len = retString.length();
		indexFloat = retString.indexOf('.');
		
		if (indexFloat > 0) {
			if (len - indexFloat > 2) {
				retString = retString.substring(0, indexFloat + 2);
			}
		}
		
		return retString;
	}
	
	// 列表无数据时的提示文字
	private String getNoticeString() {
		if (m_IsSearching) {
			return "没有您找的歌曲哦！";
		} else {
			return "没有此类歌曲数据哦！";
		}
	}
	
	// 接收数据的方法
	private IDataListener m_dataListener = new IDataListener() {
		@Override
		public void onDataEvent(int nEvent, ResultPacket recvInfo) {
			// DataProxy delivers every message to this listener, so only the intonation list reply
			// is handled.
			if (recvInfo.mMsgID.equals(MsgID.getDcIntonationListR())) {
				// 结束thread
				if (m_AsyncTask != null) {
					m_AsyncTask.cancel(true);
				}
				// 关闭对话框
				m_ProcessingHintView.hide();
				// A non-zero event is an error: with no rows the error text is shown, otherwise
				// the rows already loaded are kept.
				if (nEvent != 0) { // 收到错误事件回调
					// 删掉footerview
					m_showlistView.resetFooter(null);
					if (m_showlistView.getListCount() <= 0) {
						m_showlistView.setTotalNum(0, "网络通信出错", true);
					} else {
						EvLog.v(LOG_TAG, "count=" + m_showlistView.getListCount());
						m_showlistView.setPosition(-1);
					}
				} else { // 收到成功事件回调
					// 获取list
					if (m_loadSongListEnable && !m_IsSearching)
					{
						// From here on onResume stops reloading, so returning to the page keeps
						// the rows already fetched.
						m_loadSongListEnable = false;
					}
					final ArrayList<Map<String, String>> tmpList = recvInfo.mXmlInfo.getRecordList();
					// 删掉footerview
					m_showlistView.resetFooter(new EvShowListView.IListDataListener() {
	
						@Override
						public void doOnData() {
							if (tmpList.size() > 0) {
								m_showlistView.removeNoticeLable();
							}
							// 增加数据
							m_showlistView.refreshData(tmpList);
							if (tmpList.size() > 0 && tmpList.get(0).get("songid") != null) {
								m_showlistView.refreshDataKey("songid");
							} else {
								m_showlistView.refreshDataKey("id");
							}
						}
					});
					// 更新总数
					int total = 0;
					// The total comes from the "total" attribute, then "totalnum", and is 0 if
					// neither is present; a non-numeric value throws NumberFormatException.
					String tmpString = recvInfo.mXmlInfo.getRecordsAttribute("total");
					if (tmpString != null && tmpString.length() > 0) {
						total = Integer.valueOf(tmpString);
					} else {
						tmpString = recvInfo.mXmlInfo.getRecordsAttribute("totalnum");
						if (tmpString != null && tmpString.length() > 0) {
							total = Integer.valueOf(tmpString);
						}
					}
					// The notice text depends on whether this was a search or a category load.
					m_showlistView.setTotalNum(total, getNoticeString());
				}
			}
	
		}
	};

	// 列表点击回调
	private EvShowListView.IOnClickListener m_iOnClickListener = new EvShowListView.IOnClickListener() {

		@Override
		public void doOnClick() {
			m_searchView.hideSoftKeyBoard(); // 隐藏键盘
			// The selected row's fields are read back from the list view's own data, which is why
			// null is passed as the list.
			int index = m_showlistView.getSelectedIndex();
			IntonationPage.IntonationPageParam param = new IntonationPage.IntonationPageParam(getTabIndex());
			param.songId = getSongID(null, index);
			param.songName = getSongName(null, index);
			param.singerId = m_showlistView.getValueInList(index, "songsterid");
			param.singerName = getSingerName(null, index);
			getOwnerController().requestCreate(IntonationPage.class, param);

		}
	};

	// 列表View的初始化回调
	private EvShowListView.IOnAddItemListener m_iOnAddItemListener = new EvShowListView.IOnAddItemListener() {
		
		@Override
		public void doOnAddItem(EvTableViewCell cell, ArrayList<Map<String, String>> m_dataArr, List<String> m_keyList,
				int index) {
			// The default cover is decoded for every cell only to read its width for the icon
			// size.
			Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), DEFAULT_ICON_ID);
			cell.setIconSize(bitmap.getWidth());

			// 歌曲图标
			String iconUrl = m_dataArr.get(index).get("albumurl");
			String songID = getSongID(m_dataArr, index);
			if (iconUrl == null) {
				
				// Without an album URL, the cover URL is built from the song id.
				iconUrl = EvUrlManager.getRequestUrl("picsound", "s", songID);
			}
			// The icon view passed as exparam is cast to Button in both callbacks, so the cell's
			// icon view must be a Button.
			EvImageLoader.getInstance().DisplayImage(iconUrl, new EvImageLoader.IImageLoaderEvent() {

				@Override
				public void onData(int resId, Object exparam) {
					((Button) exparam).setBackgroundResource(resId);

				}

				@Override
				public void onData(Bitmap bitmap, Object exparam) {
					((Button) exparam).setBackgroundDrawable(new BitmapDrawable(bitmap));

				}
			}, DEFAULT_ICON_ID, cell.getIconView());

			// 歌曲名称
			cell.getCenterMainLabel().setText(getSongName(m_dataArr, index));

			// 最高分、点唱次数和文件大小
			String sString = "最高"+getScore(getMaxScoreString(m_dataArr, index))+"分|"+"点唱"+getPlayNum(m_dataArr, index)+"次|"+getFileSize(getFileSizeString(m_dataArr, index))+"MB";
			cell.getCenterSubLabel().setText(sString);
			
			if (m_centerSubTextSize == 0) {
				m_centerSubTextSize = cell.getCenterSubLabel().getTextSize() - 1;
			}
			// getTextSize returns pixels while setTextSize(float) takes scaled units, so the
			// stored pixel size is divided by the scale density from EvUIKit.
			cell.getCenterSubLabel().setTextSize(m_centerSubTextSize / EvUIKit.getTextScaleDensity(getContext()));
			

			// 显示右侧的View
			cell.getAccessoryView().setText(getSingerName(m_dataArr, index));
			cell.getAccessoryView().setVisibility(View.VISIBLE);
			cell.getAccessoryView().setBackgroundColor(Color.TRANSPARENT);
			
			if (m_accessoryTextSize == 0) {
				m_accessoryTextSize = cell.getAccessoryView().getTextSize() - 1;
			}
			// The singer label is sized the same way, from its own first-cell size minus 1.
			cell.getAccessoryView().setTextSize(m_accessoryTextSize / EvUIKit.getTextScaleDensity(getContext()));
		}
	};

	// 列表拉到底部时加载更多
	private EvShowListView.IListDataListener m_iPushEndListener = new EvShowListView.IListDataListener() {

		@Override
		public void doOnData() {
			// Reaching the list end loads the next page of 10 without the overlay.
			getMoreResult();

		}
	};
	
    @Override
    protected String getTitleText() {
        return ((EvSongListPageParam)m_param).mTitleString;
    }
}
