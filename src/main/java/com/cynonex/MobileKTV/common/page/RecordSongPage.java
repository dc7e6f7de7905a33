/*
 * Shows the user's recordings in a one-section table with drag-to-load-more, merging records from
 * the local database with pages fetched from the server. On resume, getLocalList reads local
 * records on a background thread and getDataFromDB turns them into MixData rows; when logged in,
 * getOnlineList then requests a server page. The reply reaches m_dataListener, where
 * MixLocalAndOnLineData marks matching local rows as stored in both places, appends the rest and
 * sorts the list. Selection is held as a key in m_selectedKey, and each cell's bottom menu (share,
 * replay, re-sing) maps that key back to a row index. m_loading and the table's interaction flag
 * block new actions while a load or delete is pending.
 */
package com.cynonex.MobileKTV.common.page;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynonex.CommonUI.page.ExitProgramDialog;
import com.cynonex.CommonUI.page.ShareEditPage;
import com.cynonex.CommonUI.page.UserLoginPage;
import com.cynonex.CommonUI.view.DragUpdateTableView;
import com.cynonex.CommonUI.view.EvPage;
import com.cynonex.EvFramework.EvUIKit.EvMargin;
import com.cynonex.EvFramework.EvUIKit.view.EvTableView;
import com.cynonex.EvFramework.EvUIKit.view.EvTableViewCell;
import com.cynonex.EvFramework.EvUIKit.view.widget.EvDragUpdateTableView;
import com.cynonex.EvFramework.EvUIKit.view.widget.EvProcessingHintView;
import com.cynonex.EvFramework.res.EvFrameworkResManager;
import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.EvFramework.util.EvPageBase;
import com.cynonex.EvFramework.util.EvSkinManager;
import com.cynonex.EvFramework.util.EvToast;
import com.cynonex.MobileKTV.common.R;
import com.cynonex.MobileKTV.intonation.page.IntonationPage;
import com.cynonex.common.DB.ResManager;
import com.cynonex.common.EvShare.EvShare;
import com.cynonex.common.Interfaces.IDataListener;
import com.cynonex.common.Load.DataItem;
import com.cynonex.common.StatisticLog.StatisticLog;
import com.cynonex.common.data.DataProxy;
import com.cynonex.common.data.RequestParam;
import com.cynonex.common.net.ResultPacket;
import com.cynonex.common.utils.EvAppState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class RecordSongPage extends EvPage
{
    private static final String TAG = RecordSongPage.class.getSimpleName();

    /**
     * Set in onCreate to the owner controller; used as the Context for toasts, the hint view and
     * views built in code.
     */
    private Context m_context = null;
    private LinearLayout m_layout = null;
    private Button m_loginBtn = null;
    private DragUpdateTableView m_tableView = null;

    /**
     * Customer id that the current online rows belong to; getOnlineList compares it with the
     * logged-in id and, when they differ, discards all rows and reloads before asking the server.
     */
    private String m_customId = null;
    private EvProcessingHintView m_ProcessingHintView = null;
    /**
     * In getOnlineList this decides whether a request shows the processing hint and locks the
     * table; it is set back to false as soon as it is used, so a later load-more request leaves
     * the hint hidden.
     */
    private boolean m_ShowWaitDialogEnable = true;
    /**
     * True while a local load, a first-page online request or a delete is pending; the menu
     * buttons and the edit-mode delete do nothing while it is set.
     */
    private boolean m_loading = false;
    /**
     * Refreshed in onCreate and onResume; the bottom drag listener uses it to decide whether a
     * load-more request may be sent.
     */
    private boolean m_isLogin = false;

    /**
     * Per-row key records written by saveItemInfo, both when local rows are built and each time a
     * cell is bound; cleared together with m_mixDatas.
     */
    private List<ItemInfo> m_itemInfos = new ArrayList<ItemInfo>();
    /**
     * The rows the table shows: numberOfRow returns its size and cellForRow reads it by row, so a
     * row number and a list index are the same thing.
     */
    private List<MixData> m_mixDatas = new ArrayList<MixData>();
    /**
     * Filled by the background read in getLocalList and cleared in its onPreExecute; being static,
     * it is shared by every instance of this page.
     */
    private static List<DataItem> m_LocalList = new ArrayList<DataItem>();
    /**
     * Number of server records received so far; the next request asks from position m_curNumOnLine
     * + 1.
     */
    private int m_curNumOnLine = 0;
    /**
     * Total record count reported by the server in the totalnum attribute, or 0 when that
     * attribute is absent.
     */
    private int m_totalNumOnLine = 0;

    //当前选中条目的key
    private String m_selectedKey = null;

    // 本地录音状态
    private final static int STATUS_LOCAL_ONLY = 1;

    // 线上录音状态
    private final static int STATUS_ONLINE_ONLY = 2;

    // 本地/线上同存录音状态
    private final static int STATUS_LOCAL_ONLINE = 3;

    /**
     * Single identifier used both to create cells and to dequeue them, so every row shares one
     * recycling pool.
     */
    private static final int SECTION_REUSE_ID = 9;
    /**
     * Id given to the label inside the empty-list notice built by getNoticeView.
     */
    private static final int NOTICE_LABEL_ID = 5011;

    /**
     * True between onResume and onPause; showHintView does nothing while it is false, so a load
     * that finishes after the page is paused does not bring up the hint.
     */
    private boolean       m_isPageEnable = true;

    /**
     * Registered in onResume and removed in onPause, so server replies are handled only while the
     * page is active. It dispatches on the message id: D508 is the list request sent by
     * getOnlineList, D514 the delete sent by deleteRecordOnLine, and D518 only has its error text
     * shown.
     */
    private IDataListener m_dataListener = new IDataListener() {

        @Override
        public void onDataEvent(int nEvent, ResultPacket recvInfo)
        {
            if (recvInfo.mMsgID.equals("D508"))
            {
                EvLog.v(TAG, "get record list");
                // An event of 0 is the success path; any other value only unlocks the page and
                // redraws the rows that are already there.
                if (nEvent == 0)
                {
                    ArrayList<Map<String, String>> tmpList = recvInfo.mXmlInfo.getRecordList();
                    int curLoaded = tmpList.size();
                    int total = 0;

                    String totalStr = recvInfo.mXmlInfo.getRecordsAttribute("totalnum");
                    EvLog.v(TAG, "return totalnum = " + totalStr);

                    // A missing or empty totalnum leaves total at 0, so the check below always
                    // marks the list as fully loaded.
                    if (totalStr != null && totalStr.length() > 0)
                    {
                        total = Integer.valueOf(totalStr);
                    }

                    // Example: a first page of 20 out of 45 gives cur=20 and total=45, so the
                    // footer stays Idle and a drag can load more; after the third page cur=45 and
                    // the footer switches to LoadFinish.
                    m_curNumOnLine += curLoaded;
                    m_totalNumOnLine = total;
                    // The return value is the local count plus the server total, minus rows
                    // matched to a local record; here it is only logged.
                    total = MixLocalAndOnLineData(tmpList, m_totalNumOnLine);
                    EvLog.v(TAG, "total=" + total + ",local=" + m_LocalList.size());

                    if (m_curNumOnLine >= m_totalNumOnLine)
                    {
                        m_tableView.setDragViewBottomStatus(EvDragUpdateTableView.DragStatus.LoadFinish);

                    }
                    else
                    {
                        m_tableView.setDragViewBottomStatus(EvDragUpdateTableView.DragStatus.Idle);
                    }

                    // Both branches end the same way: the table is unlocked, the hint hidden, the
                    // selection cleared and the rows redrawn from m_mixDatas.
                    m_loading = false;
                    m_tableView.setAllowUserInteraction(true);

                    hideHintView();
                    setSelectedKey(null);
                    m_tableView.reloadData();
                }
                else
                {
                    m_loading = false;
                    m_tableView.setAllowUserInteraction(true);

                    hideHintView();
                    setSelectedKey(null);
                    m_tableView.reloadData();
                }

            }
            else if (recvInfo.mMsgID.equals("D518"))
            {
                // Shows the server's error text and changes no page state.
                EvToast.show(m_context, recvInfo.mErrorMsg, 0);
            }
            else if (recvInfo.mMsgID.equals("D514"))
            {
                /* 删除录音返回Event. */
                if (nEvent == 0)
                {
                    // On success the hint stays up; getLocalList below keeps it shown until the
                    // follow-up list reply hides it.
                    EvToast.show(m_context,
                            R.string.delete_success,
                            0);
                }
                else
                {
                    // error
                    EvToast.show(m_context,
                            R.string.delete_failure,
                            0);

                    // On failure the hint is hidden and the table unlocked here, but getLocalList
                    // below locks the table and shows the hint again at once.
                    hideHintView();
                    m_loading = false;
                    m_tableView.setAllowUserInteraction(true);
                }

                // After any delete reply the whole list is rebuilt: clearMixData resets the paging
                // counters, so the reload fetches local rows again and then the server list from
                // position 1.
                setSelectedKey(null);
                clearMixData();
                getLocalList(false, true);
            }
        }
    };

    @Override
    protected String getTitleText()
    {
        return "我的录音";
    }

    @Override
    public void onCreate(EvPageBase.EvPageParamBase param)
    {
        super.onCreate(param);

        // The owner controller serves as the Context for everything this page builds in code.
        m_context = getOwnerController();

        m_layout = (LinearLayout) EvSkinManager.inflate(R.layout.recordsongpage);
        setContentView(m_layout);

        // Shown only when the user is not logged in (set in onResume); opens the login page in the
        // current tab.
        m_loginBtn = (Button) m_layout.findViewById(R.id.btn_login);
        m_loginBtn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                getOwnerController().requestCreate(UserLoginPage.class,
                        new EvPage.EvPageParam(getTabIndex()));
            }
        });

        // The table is built in code and appended after the children of the inflated layout.
        m_tableView = new DragUpdateTableView(getContext(), EvTableView.EvTableViewType.Plain);
        m_layout.addView(m_tableView);
        m_tableView.setDataSource(m_TableViewDataSource);
        m_tableView.setOnSelectCellListener(m_TableViewSelectCellListener);
        m_tableView.setOnDeselectCellListener(m_TableViewDeSelectCellListener);

        /* 下面有个加载更多. */
        m_tableView.setDragViewTopEnable(false);
        // Pulling up at the bottom calls this listener, which requests the next server page.
        m_tableView.setOnDragViewBottomActionListener(m_TableViewBottomUpdateActionListener);

        // Shown in place of the rows when numberOfRow returns 0.
        m_tableView.setEmptyView(getNoticeView("您还没有录音哦！"));

        m_tableView.setDragViewBottomReserveSpaceWhenLoadFinish(false);
        m_tableView.setDragViewTopReserveSpaceWhenLoadFinish(false);

        //设置编辑状态（删除）协议
        m_tableView.setEditModeDeleteProtocol(new EvTableView.EditModeDeleteProtocol()
        {
            // Skipped while m_loading is set. The selection is cleared before deleting so
            // m_selectedKey cannot point at a row that is gone; section is ignored because the
            // table has one section, and row indexes m_mixDatas directly.
            @Override
            public void onDeleteCell(EvTableView tableView, int section, int row)
            {
                //单个删除
                if (!m_loading)
                {
                    tableView.deselectAllCell();
                    setSelectedKey(null);
                    delete(row);
                }
            }

            @Override
            public boolean canDeleteCell(EvTableView tableView, int section, int row)
            {
                //任何item都可以删除
                return true;
            }
        });

        // One hint view serves both the loading and the deleting messages; its text is set before
        // each show.
        m_ProcessingHintView = new EvProcessingHintView(m_context);

        // 设置顶部条
        m_topView.setLeftButtonAutoUpdate(false);
        // The top-left button becomes an edit toggle with the text and click handler set below.
        m_topView.setLeftButtonUseDefaultListener(false);
        m_topView.getLeftButton().setVisibility(View.VISIBLE);

        m_topView.getLeftButton().setBackgroundResource(R.drawable.topview_btn);
        m_topView.getLeftButton().setCompoundDrawablesWithIntrinsicBounds(null,
                null,
                null,
                null);
        m_topView.getLeftButton().setText("编辑");

        m_topView.getLeftButton().setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                // Switches between no edit mode and delete mode, and the button text follows: "完成"
                // while deleting, "编辑" otherwise.
                if (m_tableView.getEditMode() == EvTableView.EditMode.None)
                {
                    m_tableView.setEditMode(EvTableView.EditMode.Delete);
                    m_topView.getLeftButton().setText("完成");
                }
                else
                {
                    m_tableView.setEditMode(EvTableView.EditMode.None);
                    m_topView.getLeftButton().setText("编辑");
                }
            }

        });

        m_topView.getRightButton().setText("分享码"); // HomeActivity's listener opens the share-code scan

        // Initial login state; onResume reads it again each time the page becomes active.
        m_isLogin = EvAppState.getInstance().isLogin();
    }

    @Override
    protected void onResume(EvPageBase.ResumeReason reason)
    {
        super.onResume(reason);
        m_isPageEnable = true;

        // The listener is registered before any load starts, so the list reply sent from
        // getOnlineList is received.
        DataProxy.getInstance().addDataEventListener(m_dataListener);

        m_isLogin = EvAppState.getInstance().isLogin();

        // Rows and paging are reset and the empty table drawn before the asynchronous reload fills
        // it again.
        setSelectedKey(null);
        clearMixData();
        m_tableView.reloadData();

        // Logged out: only local recordings are shown and load-more is marked finished. Logged in:
        // local rows are loaded first, then the first server page is requested.
        if (!m_isLogin)
        {
            //用户未登陆
            m_loginBtn.setVisibility(View.VISIBLE);
            getLocalList(true, false);
        }
        else
        {
            //用户登陆
            m_loginBtn.setVisibility(View.GONE);
            getLocalList(false, true);
        }
    }

    @Override
    protected void onPause(EvPageBase.PauseReason reason)
    {
        // With the listener removed, a reply that arrives while paused is never handled, so
        // m_loading is cleared here rather than by that reply.
        DataProxy.getInstance().removeDataEventListener(m_dataListener);
        hideHintView();
        m_isPageEnable = false;
        m_loading = false;

        super.onPause(reason);
    }

    @Override
    protected void onDestroy()
    {
        // The data source is detached before the base class tears the page down.
        m_tableView.setDataSource(null);
        super.onDestroy();
    }

    private void showHintView()
    {
        // Only shows the hint while the page is active and only if it is not already visible.
        if (!m_isPageEnable)
        {
            return;
        }
        if (m_ProcessingHintView != null)
        {
            if (!m_ProcessingHintView.isShow())
            {
                m_ProcessingHintView.show();
                EvLog.v(TAG, "SHOW HINT VIEW");
            }
        }
    }

    private void hideHintView()
    {
        // Hides the hint whether or not the page is active, so onPause can always remove it.
        if (m_ProcessingHintView != null)
        {
            if (m_ProcessingHintView.isShow())
            {
                m_ProcessingHintView.hide();
                EvLog.v(TAG, "HIDE HINT VIEW");
            }
        }
    }

    /** 跳转登录界面 */
    private void toLogin()
    {
        // Called by getOnlineList when there is no customer id.
        getOwnerController().requestCreate(UserLoginPage.class,
                new UserLoginPage.UserLoginPageParam(getTabIndex()));
    }

    /**
     * 本地录音状态 STATUS_LOCAL_ONLY;线上录音状态 STATUS_ONLINE_ONLY;本地/线上同存录音状态
     * STATUS_LOCAL_ONLINE
     */
    private static class MixData
    {
        /**
         * True for rows built from the local database; it stays true when a merge changes status
         * to STATUS_LOCAL_ONLINE.
         */
        public boolean isLocal = false;
        /**
         * Local resource id; -1 for rows that exist only on the server.
         */
        public int resId = -1;
        /**
         * Local rows use their extend id, or the resource id as a string when none is set; server
         * rows use soundrecordid. Merging and selection both match rows by this value.
         */
        public String key = null;
        public String resName = null;
        public String songName = null;
        public String singerName = null;
        public String songId = null;
        /**
         * Set from the server's mixflag (1 means true); local rows leave it false and are checked
         * against the database with checkMixRecord.
         */
        public boolean hasMidRecord = false;
        public String shareCode = null;
        public String shareCodeId = null;
        public String recordTime = null;
        public float score = 0;
        public int duration = 0;
        /**
         * One of the three STATUS_ constants; drives how share, re-sing and delete treat the row.
         */
        public int status = STATUS_LOCAL_ONLY;
    }

    /**
     * Key, origin and row index for one row, stored by saveItemInfo; getItemInfo reads it back.
     */
    private static class ItemInfo
    {
        public boolean isLocal = true;
        public String key = null;
        public int index = 0;
        public boolean isUsed = false;
    }

    /**
     * Adds a weight-1 spacer after each button, and one before the first, so the buttons sit
     * between equal gaps. Three buttons give: spacer, share, spacer, replay, spacer, re-sing,
     * spacer.
     */
    private void _addButton(LinearLayout layout, View button, boolean isFirst)
    {
        if (isFirst)
        {
            layout.addView(new FrameLayout(getContext()), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1, 1));
        }

        layout.addView(button);
        ((LinearLayout.LayoutParams) button.getLayoutParams()).gravity = Gravity.CENTER;
        layout.addView(new FrameLayout(getContext()), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1, 1));
    }

    private View getMenuView(boolean isLocal, boolean isCompleted)
    {
        // A new bar is built each time a cell is bound; its buttons act on the row found through
        // m_selectedKey, not on the row that was bound.
        LinearLayout hiddenMenuLayout = new LinearLayout(m_context);

        hiddenMenuLayout.setBackgroundResource(R.drawable.cell_hidden_menubar_bg);
        hiddenMenuLayout.setPadding(0,
                EvFrameworkResManager.getInstance().styleCommon().widgetSpace,
                0,
                0);
        hiddenMenuLayout.setGravity(Gravity.CENTER_VERTICAL);

        {
            ImageButton btn = new ImageButton(m_context);
            btn.setBackgroundDrawable(EvSkinManager.getDrawable(R.drawable.cell_hidden_menu_bg));
            btn.setImageResource(R.drawable.cell_hidden_menu_share);

            btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                    // The statistic is logged even when m_loading blocks the action itself.
                    umengLogOnMenu(StatisticLog.OPT_TYPE_SHARE);

                    if (!m_loading)
                    {
                        // The index is resolved before the key is cleared, because
                        // getSelectedIndex returns -1 once m_selectedKey is null. Section 0 is
                        // used because the table has one section.
                        final int selectedIndex = getSelectedIndex();
                        m_tableView.deselectCell(0, selectedIndex);
                        setSelectedKey(null);

                        share(selectedIndex);
                    }
                }

            });

            _addButton(hiddenMenuLayout, btn, true);
        }

        {
            ImageButton btn = new ImageButton(m_context);
            btn.setBackgroundDrawable(EvSkinManager.getDrawable(R.drawable.cell_hidden_menu_bg));
            btn.setImageResource(R.drawable.cell_hidden_menu_replay);

            btn.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {

                    umengLogOnMenu(StatisticLog.OPT_TYPE_REPLAY);

                    if (!m_loading)
                    {
                        final int selectedIndex = getSelectedIndex();
                        m_tableView.deselectCell(0, selectedIndex);
                        setSelectedKey(null);

                        rePlay(selectedIndex);
                    }
                }

            });

            _addButton(hiddenMenuLayout, btn, false);
        }

        {
            ImageButton btn = new ImageButton(m_context);
            btn.setBackgroundDrawable(EvSkinManager.getDrawable(R.drawable.cell_hidden_menu_bg));
            btn.setImageResource(R.drawable.cell_hidden_menu_resing);
            btn.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {

                    umengLogOnMenu(StatisticLog.OPT_TYPE_RESING);

                    if (!m_loading)
                    {
                        final int selectedIndex = getSelectedIndex();
                        m_tableView.deselectCell(0, selectedIndex);
                        setSelectedKey(null);

                        reSing(selectedIndex);
                    }
                }

            });

            _addButton(hiddenMenuLayout, btn, false);
        }

        return hiddenMenuLayout;
    }

    /**
     * Opens the intonation page in record mode. A local row that is also on the server passes its
     * server key and local resource id; a local-only row passes just the resource id; a
     * server-only row passes resId -1 and the server's mix flag. A negative index is ignored.
     */
    private void reSing(int index)
    {
        if (index < 0)
        {
            EvLog.w(TAG, "index < 0");
            return;
        }
        IntonationPage.IntonationPageParam param = new IntonationPage.IntonationPageParam(getTabIndex());
        MixData data = m_mixDatas.get(index);
        if (data.isLocal)
        {
            if (data.status == STATUS_LOCAL_ONLINE)
            {
                param.recordId = data.key;
                param.resId = data.resId;
            }
            else if (data.status == STATUS_LOCAL_ONLY)
            {
                param.recordId = null;
                param.resId = data.resId;
            }

            // For local rows, whether a mixed recording exists is read from the files stored for
            // that resource id.
            param.hasMixRecord = checkMixRecord((int) param.resId);
        }
        else
        {
            param.resId = -1;
            param.hasMixRecord = data.hasMidRecord;
            param.recordId = null;
        }
        param.resIdType = IntonationPage.IntonationPageParam.RES_ID_TYPE_RECORD;
        param.type = IntonationPage.IntonationPageType.Record;
        param.songName = data.songName;
        param.songId = data.songId;
        param.singerName = data.singerName;
        getOwnerController().requestCreate(IntonationPage.class, param);
    }

    /**
     * Picks the ids by status: local-only rows send only resId, rows on both sides send both ids,
     * and server-only rows send only the record key. The share page opens only after EvShare.bind
     * reports success; otherwise nothing happens.
     */
    private void share(int index)
    {

        if (index < 0)
        {
            EvLog.w(TAG, "index < 0");
            return;
        }
        ShareEditPage.SharePageParam param = new ShareEditPage.SharePageParam(getTabIndex());

        MixData data = m_mixDatas.get(index);
        if (data.status == STATUS_LOCAL_ONLY)
        {
            param.resId = data.resId;
        }
        else if (data.status == STATUS_LOCAL_ONLINE)
        {
            param.recordId = data.key;
            param.resId = data.resId;
        }
        else if (data.status == STATUS_ONLINE_ONLY)
        {
            param.recordId = data.key;
        }

        // 构建分享参数
        param.shareParam = new ShareEditPage.ShareParam();
        // The float score becomes text with String.valueOf, e.g. 87.5f becomes "87.5".
        param.shareParam.score = String.valueOf(data.score);
        param.shareParam.songId = data.songId;
        param.shareParam.songName = data.songName;

        final ShareEditPage.SharePageParam sharePageParam = param;
        EvShare.bind(this, new EvShare.BindResultListener()
        {

            @Override
            public void bindResult(boolean isSuccess)
            {
                if (isSuccess)
                {
                    getOwnerController().requestCreate(ShareEditPage.class, sharePageParam);
                }
            }
        });

    }

    /**
     * Writes server-side record info into the local database first, then opens the intonation page
     * in replay mode.
     */
    private void rePlay(int index)
    {
        if (index < 0)
        {
            EvLog.w(TAG, "index < 0");
            return;
        }

        // 将录音信息保存到本地数据库
        saveRecordInfoToDB(index);

        IntonationPage.IntonationPageParam param = new IntonationPage.IntonationPageParam(getTabIndex());
        MixData data = m_mixDatas.get(index);
        if (data.isLocal)
        {
            param.resId = data.resId;
            param.hasMixRecord = checkMixRecord((int) param.resId);
        }
        else
        {
            param.resId = -1;
            param.hasMixRecord = data.hasMidRecord;
        }

        // The record id is always the row key, which for a local-only row is its extend id or the
        // resource id as a string.
        param.recordId = data.key;
        param.songId = data.songId;
        param.songName = data.songName;
        param.singerName = data.singerName;
        param.resIdType = IntonationPage.IntonationPageParam.RES_ID_TYPE_RECORD;
        param.type = IntonationPage.IntonationPageType.Replay;

        getOwnerController().requestCreate(IntonationPage.class, param);
    }

    /**
     * A row on both sides has its local file deleted and a D514 request sent; the row stays until
     * that reply triggers the rebuild. A local-only row has its file and row removed at once with
     * no server call. A server-only row only sends D514.
     */
    private void delete(int index)
    {
        if (index < 0)
        {
            EvLog.w(TAG, "index < 0");
            return;
        }
        MixData data = m_mixDatas.get(index);
        if (data.isLocal)
        {
            if (data.status == STATUS_LOCAL_ONLINE)
            {
                EvLog.v(TAG, "delete local & online");
                ResManager.getInstance().deleteFile(data.resId);
                deleteRecordOnLine(data.key);
            }
            else
            {
                EvLog.v(TAG, "delete local");
                ResManager.getInstance().deleteFile(data.resId);
                m_mixDatas.remove(index);
                m_tableView.reloadData();
            }
            EvLog.v(TAG, "resId=" + data.resId);
        }
        else
        {
            EvLog.v(TAG, "delete online");
            deleteRecordOnLine(data.key);
        }
    }

    /**
     * Without a customer id it shows a toast and opens the login page instead. Otherwise it sends
     * a single record id as the delete list, shows the deleting hint and locks the table until the
     * D514 reply arrives.
     */
    private void deleteRecordOnLine(String recordId)
    {
        RequestParam param = new RequestParam();
        param.mMsgID = "D514";

        String customerId = EvAppState.getInstance().getCustomID();
        if (customerId == null)
        {
            // 未登陆
            EvToast.show(m_context, R.string.invalid_login, 0);
            getOwnerController().requestCreate(UserLoginPage.class,
                    new UserLoginPage.UserLoginPageParam(getTabIndex()));
        }
        else
        {
            param.mRequestMap.put("customerid", customerId);
            param.mRequestMap.put("soundrecordidlst", recordId);
            DataProxy.getInstance().requestData(param);

            m_ProcessingHintView.setText(EvSkinManager.getResources().getString(
                    R.string.deleting));
            if (m_ShowWaitDialogEnable)
            {
                m_ShowWaitDialogEnable = false;
            }

            showHintView();

            m_loading = true;
            m_tableView.setAllowUserInteraction(false);
        }
    }

    /**
     * Returns true as soon as any file stored for this resource id has the mixed-recording MP3
     * type; false when none does or none is found.
     */
    private boolean checkMixRecord(int resId)
    {
        List<DataItem> resultList = new ArrayList<DataItem>();
        ResManager.getInstance().getFileInfoWithResId(resId, resultList);
        for (int i = 0; i < resultList.size(); i++)
        {
            if (resultList.get(i).getFileType() == DataItem.LOCALFILETYPE_MIXRECORD_MP3)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Local-only rows return early. For other rows, when no local resource has this record key as
     * its extend id, a record-download resource is added and then its detail, which needs the id
     * that addResData returns. Song info is inserted when the song id is not yet known.
     */
    private void saveRecordInfoToDB(int index)
    {
        if (index < 0)
        {
            return;
        }

        MixData data = m_mixDatas.get(index);
        if (data.isLocal && data.status == STATUS_LOCAL_ONLY)
        {
            return;
        }

        // 录音信息尚未入库时写入录音及详情
        int resid = ResManager.getInstance().getResIdWithRecordExtendId(data.key);
        if (resid == -1)
        {
            DataItem item = new DataItem(data.resName, data.songId, DataItem.RESTYPE_RECORD_DOWN, DataItem.RESSTATUS_IDLE);
            int resId = (int) ResManager.getInstance().addResData(item);
            DataItem item1 = new DataItem(resId, data.key, data.duration, data.recordTime,
                    data.score, EvAppState.getInstance().getCustomID());
            ResManager.getInstance().InsertResDetail(item1);
        }

        int resid1 = ResManager.getInstance().getResIdWithSongId(data.songId, DataItem.RESTYPE_SONG);
        if (resid1 == -1)
        {
            DataItem item = new DataItem(data.songId, data.songName, null, data.singerName);
            ResManager.getInstance().InsertSongInfo(item);
        }
    }

    /**
     * Resets the paging counters as well as both lists, so the next online request starts again
     * from position 1.
     */
    private void clearMixData()
    {
        m_mixDatas.clear();
        m_itemInfos.clear();
        m_curNumOnLine = 0;
        m_totalNumOnLine = 0;
    }

    /**
     * onPreExecute runs on the UI thread and shows the hint and locks the table; doInBackground
     * fills m_LocalList; onPostExecute rebuilds the rows. With bShowAfterGotData the load ends
     * there with the list marked finished. With bNeedToGetOnLineData it moves on to the first
     * server page, whose reply hides the hint.
     */
    private void getLocalList(final boolean bShowAfterGotData, final boolean bNeedToGetOnLineData)
    {
        new AsyncTask<Object, Object, Object>() {
            
            @Override
            protected Object doInBackground(Object... params)
            {
                ResManager.getInstance().getLocalRecordList(m_LocalList);
                return null;
            }
            
            @Override
            protected void onCancelled()
            {
                super.onCancelled();
            }
            
            @Override
            protected void onPostExecute(Object result)
            {
                super.onPostExecute(result);
                getDataFromDB();
                if (bShowAfterGotData)
                {
                    hideHintView();
                    m_loading = false;
                    m_tableView.setAllowUserInteraction(true);
                    // cellForRow writes the item infos again during the reload below.
                    m_itemInfos.clear();
                    m_tableView.reloadData();
                    m_tableView.setDragViewBottomStatus(EvDragUpdateTableView.DragStatus.LoadFinish);
                }
                else if (bNeedToGetOnLineData)
                {
                    // The footer is set to Idle so a drag can load more once the first page has
                    // arrived.
                    getOnlineList(false);
                    m_tableView.setDragViewBottomStatus(EvDragUpdateTableView.DragStatus.Idle);
                }
            }
            
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                m_ProcessingHintView.setText("加载中...");
                if (m_ShowWaitDialogEnable)
                {
                    m_ShowWaitDialogEnable = false;
                }
                
                showHintView();
                m_loading = true;
                
                m_tableView.setAllowUserInteraction(false);
                // Cleared here, before the background read starts, so that read begins from an
                // empty list.
                m_LocalList.clear();
            }
        }.execute();
    }

    /**
     * Runs in onPostExecute, after doInBackground has read the local DB into m_LocalList. It
     * rebuilds m_mixDatas from that list, and every row starts as STATUS_LOCAL_ONLY.
     */
    private void getDataFromDB()
    {
        int size = m_LocalList.size();
        EvLog.v(TAG, "local data size = " + size);
        m_mixDatas.clear();

        for (int i = 0; i < size; i++)
        {
            DataItem item = m_LocalList.get(i);
            MixData data = new MixData();
            data.isLocal = true;
            // A row without an extend id is keyed by its resource id, e.g. resource 12 gets key
            // "12".
            if (item.getExtendID() != DataItem.STRING_NOT_INIT)
            {
                data.key = item.getExtendID();
            }
            else
            {
                data.key = String.valueOf(item.getResID());
            }
            data.resId = item.getResID();
            data.resName = item.getResName();
            data.songName = item.getSongName();
            data.singerName = item.getSingerName();
            data.score = item.getScore();
            data.duration = item.getTimeLength();
            data.recordTime = item.getResTime();
            data.songId = item.getSongID();
            data.shareCode = item.getShareCode();
            data.shareCodeId = item.getShareCodeID();
            data.status = STATUS_LOCAL_ONLY;

            m_mixDatas.add(data);
            saveItemInfo(i, data.key, true);
        }
    }

    /**
     * Handles three cases. With no customer id it clears everything and opens the login page. With
     * a different customer id than last time it restarts from a local reload, which calls back
     * here with the same id, so the server request goes out on that second pass. Otherwise it
     * requests the next 20 records.
     */
    private void getOnlineList(boolean isMoreData)
    {
        RequestParam requestParam = new RequestParam();
        requestParam.mMsgID = "D508";

        String newId = EvAppState.getInstance().getCustomID();

        if (newId == null)
        {
            EvLog.v(TAG, "no login");

            hideHintView();
            m_loading = false;
            m_tableView.setAllowUserInteraction(true);

            clearMixData();
            m_tableView.reloadData();

            m_ShowWaitDialogEnable = true;
            m_customId = null;

            toLogin();
        }
        else if (m_customId == null || !m_customId.equals(newId))
        {
            EvLog.w(TAG, "old=" + m_customId + ",new=" + newId);
            // At page start m_customId is null, so the first call after login always takes this
            // branch and the request is sent on the next call.
            m_customId = newId;

            clearMixData();
            m_tableView.reloadData();
            m_ShowWaitDialogEnable = true;
            getLocalList(false, true);
        }
        else
        {
            if (!isMoreData)
            {
                m_ShowWaitDialogEnable = true;
            }
            requestParam.mRequestMap.put("customerid", EvAppState.getInstance().getCustomID());
            // Positions count from 1: with 40 records already received, startpos is "41".
            requestParam.mRequestMap.put("startpos", String.valueOf(m_curNumOnLine + 1));
            requestParam.mRequestMap.put("requestnum", "20");
            DataProxy.getInstance().requestData(requestParam);

            m_ProcessingHintView.setText("加载中...");
            // Only first-page requests show the hint and lock the table, because only they set the
            // flag to true above; load-more requests leave the table usable.
            if (m_ShowWaitDialogEnable)
            {
                m_ShowWaitDialogEnable = false;

                showHintView();
                m_loading = true;
                m_tableView.setAllowUserInteraction(false);
            }
        }
    }

    /**
     * Each server record is matched first by key against local rows, then by share code id against
     * local-only rows. A match upgrades that local row to both places and takes the server's key
     * and singer; with no match the record is appended as server-only. Example: 3 local rows,
     * server total 5, 2 matches, return value 6.
     */
    private int MixLocalAndOnLineData(ArrayList<Map<String, String>> list, int totalNum)
    {
        int total = m_LocalList.size() + totalNum;
        int size = list.size();
        Integer index = 0;

        for (int i = 0; i < size; i++)
        {
            Map<String, String> map = list.get(i);
            MixData data = new MixData();
            data.isLocal = false;
            data.key = map.get("soundrecordid");
            data.resName = map.get("recordname");
            data.recordTime = map.get("uploaddatetime");
            data.songName = map.get("songname");
            data.singerName = map.get("songstername");
            data.duration = Integer.valueOf(map.get("recordtime"));
            data.score = Float.valueOf(map.get("recordscore"));
            data.songId = map.get("songid");
            int mixFlag = Integer.valueOf(map.get("mixflag"));
            data.hasMidRecord = mixFlag == 1 ? true : false;
            data.shareCodeId = map.get("sharecodeid");
            data.status = STATUS_ONLINE_ONLY;

            // The local row with the same key is looked up in the current list, as sorting and
            // deletes move rows.
            index = getLocalIndexWithKey(data.key);
            if (index != null)
            {
                MixData tmpData = m_mixDatas.get(index);
                tmpData.key = data.key;
                tmpData.singerName = data.singerName;
                tmpData.status = STATUS_LOCAL_ONLINE;
                total--;
            }
            else
            {
                index = checkExistLocalWithShareCodeId(data.shareCodeId);
                if (index >= 0)
                {
                    MixData tmpData = m_mixDatas.get(index);
                    tmpData.key = data.key;
                    tmpData.singerName = data.singerName;
                    tmpData.status = STATUS_LOCAL_ONLINE;
                    total--;
                    // The server key is saved as the local record's extend id, so the next merge
                    // matches it by key directly.
                    updateRecordDetail(tmpData.resId, tmpData.key);
                }
                else
                {
                    m_mixDatas.add(data);
                }
            }
        }
        sortListData(m_mixDatas);
        return total;
    }

    /**
     * Looks only at local rows and returns null rather than -1 when none has this key, which is
     * why the result is an Integer.
     */
    private Integer getLocalIndexWithKey(String key)
    {
        int size = m_mixDatas.size();
        for (int i = 0; i < size; i++)
        {
            MixData item = m_mixDatas.get(i);
            if (item.isLocal && item.key.equals(key))
            {
                return i;
            }
        }
        return null;
    }

    private int checkExistLocalWithShareCodeId(String sharecodeid)
    {
        // A null or empty share code id never matches.
        if (sharecodeid == null || sharecodeid.length() == 0)
        {
            return -1;
        }
        int size = m_mixDatas.size();
        for (int i = 0; i < size; i++)
        {
            MixData data = m_mixDatas.get(i);
            // Only local-only rows are considered, so a row already matched to a server record
            // cannot be matched a second time.
            if (data.status == STATUS_LOCAL_ONLY)
            {
                if (data.shareCodeId != null && sharecodeid.equals(data.shareCodeId))
                {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Stores extendId in the detail record of the given local resource.
     */
    private void updateRecordDetail(int resId, String extendId)
    {
        DataItem item = new DataItem();
        item.setResID(resId);
        item.setExtendID(extendId);
        ResManager.getInstance().UpdateResDetail(resId, item);
    }

    /**
     * Compares recordTime strings in reverse, so the larger string comes first; for timestamps in
     * one format that puts the newest recording at the top.
     */
    private Comparator comparator = new Comparator()
    {

        @Override
        public int compare(Object o1, Object o2)
        {
            MixData data1 = (MixData) o1;
            MixData data2 = (MixData) o2;
            return data2.recordTime.compareTo(data1.recordTime);
        }
    };

    private void sortListData(final List<MixData> list)
    {
        Collections.sort(list, comparator);
    }

    /**
     * Null becomes an empty string. A time that starts with today's date, written with dots or
     * dashes, is cut to its last 8 characters (the length of "hh:mm:ss"); other dates are returned
     * whole.
     */
    private String formatTodayTime(String time)
    {
        if (time == null)
        {
            time = "";
        }
        else
        {
            String format1 = "yyyy.MM.dd";
            String format2 = "yyyy-MM-dd";
            long curTime = System.currentTimeMillis();
            String formatCurTime1 = DateFormat.format(format1, curTime).toString();
            String formatCurTime2 = DateFormat.format(format2, curTime).toString();
            // 判断时间是否是今天
            if (time.startsWith(formatCurTime1) || time.startsWith(formatCurTime2))
            {
                int timeLen = time.length();
                time = time.substring(timeLen - "hh:mm:ss".length(), timeLen);
            }
        }
        return time;
    }

    private String formatSeconds(String secondsStr)
    {
        // Throws NumberFormatException when the text is not an integer.
        int seconds = Integer.valueOf(secondsStr);
        return formatSeconds(seconds);
    }

    /**
     * Under a minute shows only seconds, e.g. 45 gives "45秒"; otherwise minutes and remaining
     * seconds, e.g. 125 gives "2分5秒".
     */
    private String formatSeconds(int seconds)
    {
        if (seconds < 60)
        {
            return seconds + "秒";
        }
        else
        {
            return (seconds / 60) + "分" + (seconds % 60) + "秒";
        }
    }

    /**
     * Reuses the entry at index when the list is long enough and otherwise appends; an append
     * lands at the end of the list, so with 3 entries, index 5 is stored at position 3 with its
     * index field set to 5.
     */
    private void saveItemInfo(int index, String key, boolean isLocal)
    {
        ItemInfo itemInfo = null;
        if (index < m_itemInfos.size())
        {
            itemInfo = m_itemInfos.get(index);
        }
        else
        {
            itemInfo = new ItemInfo();
            m_itemInfos.add(itemInfo);
        }
        itemInfo.isLocal = isLocal;
        itemInfo.key = key;
        itemInfo.index = index;
        itemInfo.isUsed = true;
    }

    private ItemInfo getItemInfo(int index)
    {
        // Returns null for an index past the end.
        if (index >= m_itemInfos.size())
        {
            EvLog.v(TAG, "index > size");
            return null;
        }

        return m_itemInfos.get(index);
    }

    private String getKeyWithIndex(int index)
    {
        // Returns null when the row is past the end of m_mixDatas, which makes onSelectCell store
        // a null key.
        if (index < m_mixDatas.size())
        {
            return m_mixDatas.get(index).key;
        }
        else
        {
            EvLog.v(TAG, "index > size");
            return null;
        }
    }

    private EvTableView.EvTableViewDataSource m_TableViewDataSource = new EvTableView.EvTableViewDataSource()
    {

        @Override
        public int numberOfSection(EvTableView tableView)
        {
            // The table has exactly one section, which is why other code always passes section 0.
            return 1;
        }

        @Override
        public int numberOfRow(EvTableView tableView, int section)
        {
            EvLog.w(TAG, "size=" + m_mixDatas.size());
            return m_mixDatas.size();
        }

        @Override
        public EvTableViewCell cellForRow(EvTableView tableView, int section, int row)
        {
            // 单元格
            EvTableViewCell cell = tableView
                    .dequeueReusableCellWithIdentifier(SECTION_REUSE_ID);
            // Settings made only when a cell is first created; the left, top and right expand
            // views are removed so only the bottom menu can appear.
            if (cell == null)
            {
                // 如果未能缓存，则新建单元格
                cell = new EvTableViewCell(getContext(), SECTION_REUSE_ID);

                // 去掉部分菜单
                cell.setExpandViewLeft(null);
                cell.setExpandViewTop(null);
                cell.setExpandViewRight(null);
                cell.setExpandViewMargin(EvMargin.Zero);

                cell.setIconMaskWithRoundedRect(false);

                // 设置样式
                cell.setHighlightable(false);

            }

            // A dequeued cell may belong to another row, so everything below is set again on every
            // bind.
            cell.setBackgroundDrawable(null);
            if (row < m_mixDatas.size())
            {
                MixData data = m_mixDatas.get(row);
                String keyString = data.key;
                // Server-only rows get a foreground overlay; other rows clear it so a recycled
                // cell does not keep it.
                if (data.status == STATUS_ONLINE_ONLY)
                {
                    // 线上录音
                    View v = new View(getContext());
                    v.setBackgroundResource(R.drawable.record_in_server);
                    cell.setCustomForegroundView(v);
                }
                else
                {
                    cell.setCustomForegroundView(null);
                }
                // The recording name is preferred and the song name used when it is null or empty.
                if (data.resName != null && data.resName.length() > 0)
                {
                    cell.getCenterMainLabel().setText(data.resName);
                }
                else
                {
                    cell.getCenterMainLabel().setText(data.songName);
                }
                cell.getCenterSubLabel().setText(formatTodayTime(data.recordTime));

                // The score and duration view is created once per cell and reused when the cell is
                // recycled.
                CustomAccessoryView view = (CustomAccessoryView) cell.getCustomAccessoryView();
                if (view == null)
                {
                    view = new CustomAccessoryView(m_context);
                    cell.setCustomAccessoryView(view);
                }
                // The score is shown with two decimals, e.g. 87.5 becomes "87.50分".
                view.setScoreText(String.format("%.2f", data.score) + "分");
                view.setDurationText(formatSeconds(data.duration));

                saveItemInfo(row, keyString, data.isLocal);

                cell.setExpandViewBottom(getMenuView(data.isLocal, data.status == STATUS_LOCAL_ONLINE ? true : false));

            }
            else
            {
                // A row past the end of the list gets no cell.
                cell = null;
            }

            return cell;
        }

        @Override
        public View headerViewForSection(EvTableView tableView, int section)
        {
            return null;
        }

        @Override
        public View footerViewForSection(EvTableView tableView, int section)
        {
            return null;

        }

    };

    /**
     * A vertical pair of labels, the score in a fixed colour above the plain duration text, placed
     * as the cell's accessory view.
     */
    private static class CustomAccessoryView extends LinearLayout
    {
        private TextView scoreView = null;
        private TextView durationView = null;

        public CustomAccessoryView(Context context)
        {
            super(context);
            setOrientation(1);
            setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            scoreView = new TextView(context);
            scoreView.setTextColor(Color.argb(255, 224, 80, 0));
            addView(scoreView);
            durationView = new TextView(context);
            addView(durationView);
        }

        public void setScoreText(String score)
        {
            scoreView.setText(score);
        }

        public void setDurationText(String duration)
        {
            durationView.setText(duration);
        }
    }

    private EvTableView.OnSelectCellListener m_TableViewSelectCellListener = new EvTableView.OnSelectCellListener()
    {

        @Override
        public void onSelectCell(EvTableView tableView, int section, int row,
                EvTableView.EvTableViewCellStatus cellStatus)
        {
            // With nothing selected, the tapped row's key is stored and the row opens with its
            // bottom menu. Tapping the selected row again clears the key and closes it.
            boolean bTmp = true;
            String keyString = getKeyWithIndex(row);
            if (m_selectedKey != null)
            {
                if (m_selectedKey.equals(keyString))
                {
                    bTmp = false;
                    setSelectedKey(null);
                }
            }
            else
            {
                setSelectedKey(keyString);
            }
            cellStatus.bSelected = bTmp;
            cellStatus.bShowExpandViewLeft = bTmp;
            cellStatus.bShowExpandViewTop = bTmp;
            cellStatus.bShowExpandViewRight = bTmp;
            cellStatus.bShowExpandViewBottom = bTmp;
        }
    };

    private EvTableView.OnDeselectCellListener m_TableViewDeSelectCellListener = new EvTableView.OnDeselectCellListener()
    {

        @Override
        public void onDeselectCell(EvTableView tableView, int section, int row,
                EvTableView.EvTableViewCellStatus cellStatus)
        {
            // Clears the stored key and closes the row together with its expand views.
            boolean bTmp = false;
            setSelectedKey(null);
            cellStatus.bSelected = bTmp;
            cellStatus.bShowExpandViewLeft = bTmp;
            cellStatus.bShowExpandViewTop = bTmp;
            cellStatus.bShowExpandViewRight = bTmp;
            cellStatus.bShowExpandViewBottom = bTmp;
        }
    };

    /**
     * Linear search of m_mixDatas for the stored key; returns -1 when no key is stored or no row
     * has it, and the action methods then do nothing.
     */
    private int getSelectedIndex()
    {

        if (m_selectedKey != null)
        {
            int size = m_mixDatas.size();
            for (int i = 0; i < size; i++)
            {
                if (m_mixDatas.get(i).key.equals(m_selectedKey))
                {
                    return i;
                }
            }
        }
        else
        {
            EvLog.v(TAG, "key null");
        }
        return -1;
    }

    private void setSelectedKey(String key)
    {
        EvLog.v(TAG, "set select :" + key);
        m_selectedKey = key;
    }

    /**
     * The back key shows the exit-program dialog instead of leaving the page.
     */
    @Override
    protected void onBackKeyClick()
    {
        // 显示退出程序提示
        ExitProgramDialog.getInstance(getOwnerController()).show();
    }

    private EvDragUpdateTableView.OnDragViewActionListener m_TableViewBottomUpdateActionListener = new EvDragUpdateTableView.OnDragViewActionListener()
    {

        @Override
        public void onDragViewDragMove(EvDragUpdateTableView tableView, float movePercent)
        {

        }

        @Override
        public void onDragViewDragEnd(EvDragUpdateTableView tableView, float movePercent)
        {

        }

        @Override
        public void onDragViewConfirmUpdate(EvDragUpdateTableView tableView)
        {
            // Only a confirmed pull does anything, and only when logged in and the server reported
            // more records than have been received.
            if (m_isLogin && (m_curNumOnLine < m_totalNumOnLine))
            {
                getOnlineList(true);
            }
        }

        @Override
        public void onDragViewDragCancel(EvDragUpdateTableView tableView)
        {

        }
    };

    /**
     * Builds the empty-list view: one black label centred in a RelativeLayout.
     */
    private View getNoticeView(String text)
    {
        RelativeLayout m_NoticeLayout = new RelativeLayout(m_context);
        TextView m_Label = new TextView(m_context);
        RelativeLayout.LayoutParams tmpParams;
        tmpParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        tmpParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        m_Label.setId(NOTICE_LABEL_ID);
        m_Label.setText(text);
        m_Label.setTextColor(Color.BLACK);
        m_NoticeLayout.addView(m_Label, tmpParams);
        return m_NoticeLayout;
    }

    /**
     * 录音菜单日志：分享，回放，重唱.
     */
    private void umengLogOnMenu(String optType)
    {
        // Writes the option type to the log at error level, then sends the record-menu statistic
        // event.
        EvLog.e(TAG, optType);

        StatisticLog.onRecordMenuEvent(getContext(), optType);
    }
}
