/*
 * Builds a "more" settings page as a sectioned table with account, push toggle, recommended apps
 * and app info rows. onCreate builds the table and installs prepareData's data source, whose
 * cellForRow hands each reused cell to getItemInSection and then getItem, while row taps go
 * through onClick. Row counts live in m_NumberOfSection; login state and the recommendation reply
 * change them, and then reloadData redraws the table. onResume registers m_dataListener and sends
 * the recommendation request until one reply succeeds, and onPause unregisters the listener.
 * Static fields hold the table, the hint view and the loading flag, so the static hideProHintView
 * can restore the table without an instance.
 */
package com.cynonex.CommonUI.page;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynonex.CommonUI.view.EvPage;
import com.cynonex.EvFramework.EvUIKit.EvUIKit;
import com.cynonex.EvFramework.EvUIKit.view.EvTableView;
import com.cynonex.EvFramework.EvUIKit.view.EvTableViewCell;
import com.cynonex.EvFramework.EvUIKit.view.widget.EvMessageBox;
import com.cynonex.EvFramework.EvUIKit.view.widget.EvProcessingHintView;
import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.EvFramework.util.EvPageBase;
import com.cynonex.EvFramework.util.EvSkinManager;
import com.cynonex.EvFramework.util.EvToast;
import com.cynonex.common.EvShare.EvShare;
import com.cynonex.common.Interfaces.IDataListener;
import com.cynonex.common.R;
import com.cynonex.common.StatisticLog.StatisticLog;
import com.cynonex.common.data.DataProxy;
import com.cynonex.common.data.RequestParam;
import com.cynonex.common.net.ResultPacket;
import com.cynonex.common.net.download.EvImageLoader;
import com.cynonex.common.utils.EvAppState;
import com.cynonex.common.utils.PushServiceManager;
import com.cynonex.common.xml.DCMsgConst;
import com.umeng.fb.UMFeedbackService;

import java.util.ArrayList;
import java.util.Map;

/**
 * Each onCreate overwrites the shared static fields, so the most recently created page owns the
 * table and hint view that the static hideProHintView acts on.
 */
public class MorePage extends EvPage {

    private static String LOG_TAG = MorePage.class.getSimpleName();

    /**
     * Set in onCreate to the owner controller, which serves as the Context for views, toasts and
     * resource lookups.
     */
    private Context m_context = null;
    // //////数据-table view////////////////////////////
    private static EvTableView m_tableView = null;
    /**
     * Cached login state, compared in onResume against EvAppState so the table is redrawn only
     * when the state has changed while the page was away.
     */
    private boolean m_isLogin = false;
    /**
     * Records from the recommendation reply; a row index in the recommendation section indexes
     * this list directly and reads the keys appname, appsnapshoturl and appid.
     */
    private ArrayList<Map<String, String>> m_dataArr = null;
    /**
     * The length of this array fixes the section count at four, and each title is drawn as that
     * section's header.
     */
    private String[] m_SectionTitle = { "帐号管理", "消息推送", "软件推荐", "软件信息" };
    /**
     * Row counts per section, indexed by the CASE_ constants; entry 0 switches between 1 and 2
     * with login state, and entry 2 becomes the record count, e.g. 3 for three records. Only the
     * first four entries are read, because numberOfSection returns the title count.
     */
    private int[] m_NumberOfSection = { 1, 1, 1, 3, 1 };
    // //////////////////////////////////////////////////
    private boolean m_existApps = false;
    /**
     * True from onResume until onPause; showHintView returns early while it is false, so no hint
     * appears over a hidden page.
     */
    private boolean m_isPageEnable = true;
    /**
     * Static, so it is shared across instances; onCreate resets it to true, and only a successful
     * recommendation reply clears it, after which later resumes skip the request.
     */
    private static boolean m_requestFlag = true;

    /**
     * Cancelled by hideProHintView whenever it is non-null.
     */
    private static AsyncTask<Object, Object, Object> m_AsyncTask = null;
    private static EvProcessingHintView m_ProcessingHintView = null;
    /**
     * True while the processing hint is shown; onSelectCell ignores taps during that time.
     */
    private static boolean m_loading = false;

    /**
     * These evaluate to 0 through 4 and index both m_SectionTitle and m_NumberOfSection.
     */
    private final static int CASE_LOGIN = 1 - 1;
    private final static int CASE_PUSH = 2 - 1;
    private final static int CASE_RECO = 3 - 1;
    private final static int CASE_OTHER = 4 - 1;
    private final static int CASE_TEST = 5 - 1;

    // ///////样式配置////////////////////////////////
    private final static int CELL_MIN_HEIGHT = 50;
    /**
     * Passed to setTextSize, which treats a bare float as scaled pixels.
     */
    private final static float FONT_SIZE_MAIN = 20f;
    private final static float FONT_SIZE_TITLE = 20f;
    /**
     * Passed to setPadding as raw pixels, with no scaling by screen density.
     */
    private static final int GAP_TITLE_TO_LEFT = 20;

    /**
     * Every cell shares this one reuse id, so a dequeued cell may come from any section;
     * getItemInSection therefore resets the icon and the accessory listener before filling it.
     */
    private final static int SECTION_REUSE_ID = 10;

    /**
     * 页面初始化参数
     */
    public static class MorePageParam extends EvPageParam {
        /**
         * Sent as the apptype field in both the recommendation and the version requests.
         */
        public String appType;

        public MorePageParam(int tabIndex) {
            super(tabIndex);
            // Defaults to the KTV app type constant, turned into its decimal string.
            appType = String.valueOf(DCMsgConst.APP_TYPE_KTV);
        }
    }

    /**
     * Copied from the page param in onCreate; if the param has another type it stays null, and the
     * requests then put null under apptype.
     */
    private String m_appType = null;

    @Override
    protected String getTitleText() {
        return "更多";
    }

    @Override
    protected void onCreate(EvPageBase.EvPageParamBase param) {
        super.onCreate(param);

        // A param of the wrong type only logs an assertion message; creation still goes on.
        if (param instanceof MorePageParam) {
            m_appType = ((MorePageParam) param).appType;
        } else {
            EvLog.assertMsg(getClass().getSimpleName(), "param must be "
                    + MorePageParam.class.getSimpleName());
        }

        // The owner controller is used as the Context for every view created on this page.
        m_context = this.getOwnerController();
        // 使用linearlayout包装TableView

        LinearLayout layout = new LinearLayout(m_context);
        layout.setOrientation(LinearLayout.VERTICAL);

        m_tableView = new EvTableView(m_context);
        // Converts 50 dp to pixels, e.g. a density of 1.5 gives a row height of 75 px.
        m_tableView.setRowHeight((int) (CELL_MIN_HEIGHT * EvUIKit.getScreenDensity(m_context)));
        // Weight 1 with MATCH_PARENT lets the table fill the vertical layout.
        layout.addView(m_tableView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1f));

        // The account section shows one row (log in) when logged out and two rows (profile and log
        // out) when logged in.
        m_isLogin = EvAppState.getInstance().isLogin();
        if (m_isLogin) {
            m_NumberOfSection[CASE_LOGIN] = 2;
        } else {
            m_NumberOfSection[CASE_LOGIN] = 1;
        }

        // prepareData needs m_tableView, which was created above, because it installs the data
        // source and listeners on it.
        prepareData();
        m_topView.getRightButton().setVisibility(View.INVISIBLE);
        // Forces a fresh recommendation request on this page's first resume, even if an earlier
        // instance had already cleared the shared flag.
        m_requestFlag = true;
        setContentView(layout);

        m_topView.getLeftButton().setVisibility(View.GONE);
        // Created last; requestNewestVersion sets its text and shows it.
        m_ProcessingHintView = new EvProcessingHintView(m_context);
    }

    @Override
    protected void onResume(EvPageBase.ResumeReason reason) {

        // Set before the rest of the resume work so hint display is allowed again.
        m_isPageEnable = true;

        super.onResume(reason);
        StatisticLog.onPageOnResume(m_context, "more", "2");
        // Paired with the removal in onPause, so replies that arrive while the page is paused are
        // not handled here.
        DataProxy.getInstance().addDataEventListener(m_dataListener);
        if (m_requestFlag) {
            getResult();
            EvLog.v(LOG_TAG, "get result");
        } else {
            EvLog.v(LOG_TAG, "do not get result");
        }
        // 登陆状态改变时更新页面
        if (EvAppState.getInstance().isLogin() != m_isLogin) {
            EvLog.v(LOG_TAG, "log state changed");
            // The new state also sets the account row count before the table is reloaded.
            m_isLogin = EvAppState.getInstance().isLogin();
            if (m_isLogin) {
                m_NumberOfSection[CASE_LOGIN] = 2;
            } else {
                m_NumberOfSection[CASE_LOGIN] = 1;
            }
            refreshPage();
        }
        // 根据绑定房间状态设置右侧按钮文字
        if (EvAppState.getInstance().isBindRoom()) {
            // The right button was made invisible in onCreate, but its text still follows the
            // room-binding state.
            m_topView.getRightButton().setText(R.string.room_binded);
        } else {
            m_topView.getRightButton().setText(R.string.room_unbinded);
        }
    }

    @Override
    protected void onPause(EvPageBase.PauseReason reason) {
        super.onPause(reason);
        DataProxy.getInstance().removeDataEventListener(m_dataListener);
        StatisticLog.onPageOnPause(m_context);
        // Hides the hint before m_isPageEnable goes false, which also clears m_loading and
        // re-enables table taps.
        hideHintView();
        m_isPageEnable = false;
    }

    @Override
    protected void onDestroy() {

        // The static references are nulled so the shared fields stop holding this page's views;
        // hideProHintView checks for null before using them.
        super.onDestroy();
        hideHintView();
        m_tableView = null;
        m_ProcessingHintView = null;
    }

    /**
     * Shows the hint only when it is not already showing, then sets m_loading and turns off table
     * interaction; this uses m_tableView without a null check, so it needs onCreate to have run.
     */
    private void showHintView() {

        if (!m_isPageEnable) {
            // 页面未显示，无需显示
            return;
        }

        if (m_ProcessingHintView != null) {
            if (m_ProcessingHintView.isShow()) {
                // 已经在显示状态了，无需再显示
            } else {
                m_ProcessingHintView.show();
                m_loading = true;
                m_tableView.setAllowUserInteraction(false);
                EvLog.v(LOG_TAG, "SHOW HINT VIEW");
            }
        }
    }

    /**
     * Acts only when the hint is showing, so m_loading is cleared and taps are re-enabled only
     * after a matching show.
     */
    private void hideHintView() {

        if (m_ProcessingHintView != null) {
            if (m_ProcessingHintView.isShow()) {
                m_ProcessingHintView.hide();
                m_loading = false;
                m_tableView.setAllowUserInteraction(true);
                EvLog.v(LOG_TAG, "HIDE HINT VIEW");
            }
        }
    }

    /**
     * Set by requestNewestVersion and cleared only in onBackKeyClick; it decides whether the back
     * key dismisses the hint or opens the exit dialog.
     */
    private boolean isRequestingVersion;

    /**
     * Installs the table's data source and its select and deselect listeners; every later
     * reloadData call rebuilds cells through these callbacks.
     */
    private void prepareData() {

        // table view数据源
        m_tableView.setDataSource(new EvTableView.EvTableViewDataSource() {

            @Override
            public int numberOfSection(EvTableView tableView) {

                return m_SectionTitle.length;
            }

            @Override
            public int numberOfRow(EvTableView tableView, int section) {

                // Out-of-range sections report 0 rows.
                if (section >= 0 && section < m_SectionTitle.length) {
                    return m_NumberOfSection[section];
                }
                return 0;
            }

            @Override
            public View headerViewForSection(EvTableView tableView, int section) {

                // Sections outside the title range get a null header.
                TextView sectionlayout = null;
                if (section >= 0 && section < m_SectionTitle.length) {
                    sectionlayout = new TextView(m_context);
                    sectionlayout.setTextColor(Color.BLACK);
                    sectionlayout.setTextSize(FONT_SIZE_TITLE);
                    sectionlayout.setText(m_SectionTitle[section]);
                    sectionlayout.setPadding(GAP_TITLE_TO_LEFT, 0, 0, 0);
                }
                return sectionlayout;
            }

            @Override
            public View footerViewForSection(EvTableView tableView, int section) {

                return null;
            }

            @Override
            public EvTableViewCell cellForRow(EvTableView tableView, int section, int row) {

                // Takes a recycled cell when one is free; otherwise a new one is built without
                // expand views.
                EvTableViewCell cell = tableView.dequeueReusableCellWithIdentifier(SECTION_REUSE_ID);
                if (cell == null) {
                    cell = new EvTableViewCell(m_context);
                    cell.setExpandViewLeft(null);
                    cell.setExpandViewTop(null);
                    cell.setExpandViewRight(null);
                    cell.setExpandViewBottom(null);

                    // Tags the new cell so later dequeue calls with the same id can return it.
                    cell.reuseId = SECTION_REUSE_ID;
                }
                getItemInSection(cell, section, row);
                return cell;
            }

        });

        m_tableView.setOnSelectCellListener(new EvTableView.OnSelectCellListener() {
            @Override
            public void onSelectCell(EvTableView tableView, int section, int row,
                    EvTableView.EvTableViewCellStatus status) {

                // Taps are dropped while the hint view is up, e.g. during a version check.
                if (!m_loading) {
                    onClick(tableView.getCell(section, row), section, row);
                }
            }
        });

        m_tableView.setOnDeselectCellListener(new EvTableView.OnDeselectCellListener() {
            @Override
            public void onDeselectCell(EvTableView tableView, int section, int row,
                    EvTableView.EvTableViewCellStatus status) {

            }
        });

    }

    // 根据section加载数据
    private void getItemInSection(final EvTableViewCell cell, final int section, final int row) {

        // A reused cell may still carry another row's icon and listener, so both are cleared here
        // before the cell is filled.
        cell.setIconViewReserveSpace(false);
        cell.getIconView().setVisibility(View.GONE);
        cell.getAccessoryView().setOnClickListener(null);

        switch (section) {
            case CASE_LOGIN: // 主页面通用板块
                if (row == 0) { // 第一行
                    String displayName;
                    if (m_isLogin) {
                        // Reads the same EvUserInfo preferences file whose fields logOut clears.
                        SharedPreferences sp = this.getContext().getSharedPreferences("EvUserInfo",
                                Context.MODE_PRIVATE
                        );
                        // Falls back to the stored username when the nickname is empty; if both
                        // are empty, the label keeps whatever text it had.
                        displayName = sp.getString("nickname", "");
                        if (displayName == null || displayName.length() == 0)
                            displayName = sp.getString("username", "");
                        // Uses the stored avatar URL, with user_avatar as the default image and
                        // icon size.
                        getItem(cell, EvAppState.getInstance().getIconUrl(),
                                R.drawable.user_avatar, displayName, null,
                                R.drawable.cell_accessory_icon);
                    } else {
                        // A resource id of -1 with a null URL means the row has no icon.
                        getItem(cell, null, -1, "登录K米帐号", null, R.drawable.cell_accessory_icon);
                    }
                } else if (row == 1) { // 第二行
                    // Passing -1 as the accessory hides the accessory view for the log-out row.
                    getItem(cell, null, -1, "退出K米帐号", null, -1);
                }
                break;
            case CASE_PUSH: // 推送消息
                // The checkbox image is read from the current push-service state on every render.
                if (PushServiceManager.isServiceEnabled(getContext())) {
                    getItem(cell, null, -1, "开启消息推送功能", null, R.drawable.checkbox_checked);
                } else {
                    getItem(cell, null, -1, "开启消息推送功能", null, R.drawable.checkbox_unchecked);
                }
                // Tapping the checkbox selects the row, which reaches onClick through onSelectCell
                // and toggles the service, just like tapping the row itself.
                cell.getAccessoryView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        m_tableView.selectCell(section, row);
                    }
                });
                break;
            case CASE_RECO: // 软件推荐
                // Without records the count stays 1, so a single placeholder row is drawn.
                if (m_existApps == false) {
                    getItem(cell, null, -1, "没有推荐", null, -1);
                } else {
                    // The row count was set from m_dataArr's size, so the row index stays inside
                    // the list.
                    getItem(cell, m_dataArr.get(row).get("appsnapshoturl"), R.drawable.app_icon,
                            m_dataArr.get(row).get("appname"), null, R.drawable.cell_accessory_icon
                    );
                }
                break;
            // With a count of 3, rows 0 to 2 are shown.
            case CASE_OTHER: // 软件信息
                if (row == 0) {
                    getItem(cell, null, -1, "帮助和关于", null, R.drawable.cell_accessory_icon);
                } else if (row == 1) {
                    getItem(cell, null, -1, "软件升级", null, R.drawable.cell_accessory_icon);
                } else if (row == 2) {
                    getItem(cell, null, -1, "用户反馈", null, R.drawable.cell_accessory_icon);
                } else if (row == 3) {
                    getItem(cell, null, -1, "清除程序缓存", null, -1);
                }
                break;
            case CASE_TEST: // 测试页面入口
                getItem(cell, null, -1, "测试页面", null, R.drawable.cell_accessory_icon);
                break;
            default:
                ;
        }
    }

    // 根据data，render对应可以重用的cell
    private void getItem(final EvTableViewCell cell, String iconUrl, int defaultResourceId,
            String main, String sub, int accessoryViewDefault) {

        // A null URL together with -1 removes the icon and its reserved space.
        if (null == iconUrl && defaultResourceId == -1) {
            cell.setIconViewReserveSpace(false);
            cell.getIconView().setVisibility(View.GONE);
            cell.getIconView().setBackgroundDrawable(null);
        } else {
            cell.getIconView().setVisibility(View.VISIBLE);
            cell.setIconViewReserveSpace(true);
            // Only icons that come from a local resource (no URL) get the rounded-rectangle mask.
            if (null == iconUrl) {
                cell.setIconMaskWithRoundedRect(true);
            } else {
                cell.setIconMaskWithRoundedRect(false);
            }
            // 设置左侧icon,使用长宽一致的icon,所以限定为长宽像素一致
            cell.setIconSize(BitmapFactory.decodeResource(m_context.getResources(),
                    defaultResourceId
            ).getWidth());
            // The icon size set above is the default drawable's pixel width, so square icons are
            // assumed. The loader returns either a resource id or a bitmap, and both callbacks
            // cast exparam, which is the cell's icon view, to Button.
            EvImageLoader.getInstance().DisplayImage(iconUrl,
                    new EvImageLoader.IImageLoaderEvent() {
                        @Override
                        public void onData(int iResourceID, Object exparam) {

                            final Button button = (Button) exparam;
                            button.setBackgroundResource(iResourceID);
                        }

                        @Override
                        public void onData(Bitmap iImage, Object exparam) {

                            final Button button = (Button) exparam;
                            button.setBackgroundDrawable(new BitmapDrawable(iImage));
                        }
                    }, defaultResourceId, cell.getIconView()
            );
        }
        // A null or empty main string leaves the label's previous text in place.
        if (null != main && main.length() > 0) {
            cell.getCenterMainLabel().setTextSize(FONT_SIZE_MAIN);
            cell.getCenterMainLabel().setText(main);
        }
        if (null != sub && main.length() > 0) {
            cell.getCenterSubLabel().setText(sub);
        }
        // A non-negative id puts the skinned drawable on the right of the accessory; otherwise the
        // accessory becomes INVISIBLE, so it still takes up its space.
        if (accessoryViewDefault >= 0) {
            cell.getAccessoryView().setCompoundDrawablesWithIntrinsicBounds(null, null,
                    EvSkinManager.getDrawable(accessoryViewDefault), null
            );
            cell.getAccessoryView().setVisibility(View.VISIBLE);
            cell.getAccessoryView().setBackgroundColor(Color.TRANSPARENT);
        } else {
            cell.getAccessoryView().setVisibility(View.INVISIBLE);
        }
    }

    // 请求推荐结果
    private void getResult() {

        // Requests five recommendation records from position 1; the reply comes back through
        // m_dataListener.
        RequestParam requestParam = new RequestParam();
        requestParam.mMsgID = "D524";
        requestParam.mRequestMap.put("ostype", String.valueOf(DCMsgConst.OS_TYPE_ANDROID));
        requestParam.mRequestMap.put("apptype", m_appType);
        requestParam.mRequestMap.put("startpos", "1");
        requestParam.mRequestMap.put("requestnum", "5");
        DataProxy.getInstance().requestData(requestParam);
    }

    // 处理推荐结果数据
    private IDataListener m_dataListener = new IDataListener() {
        @Override
        public void onDataEvent(int eventType, ResultPacket packetInfo) {

            // The listener gets every data event, so it filters by message id.
            if (packetInfo.mMsgID.equals("D524")) // 软件推荐
            {
                // Event type 0 is handled as success; any other value shows the packet's error
                // message.
                if (eventType == 0) {
                    // Cleared only on success, so a failed request is sent again on the next
                    // resume.
                    m_requestFlag = false;
                    // 获取数据
                    m_dataArr = packetInfo.mXmlInfo.getRecordList();
                    EvLog.v(LOG_TAG, "get app count = " + m_dataArr.size());
                    // 找到有效推荐
                    if (m_dataArr.size() > 0) {
                        m_NumberOfSection[CASE_RECO] = m_dataArr.size();
                        m_existApps = true;
                        m_tableView.reloadData();
                    }

                } else {
                    EvToast.show(m_context, packetInfo.mErrorMsg, Toast.LENGTH_SHORT);
                }
            } else if (packetInfo.mMsgID.equals("D008") && !isRequestingVersion) {
            }
        }
    };

    /**
     * 刷新列表
     */
    private void refreshPage() {

        m_tableView.reloadData();
        EvLog.v(LOG_TAG, "refresh page");
    }

    private void clearCache() {
    }

    // 用户反馈
    private void showUserFeedback() {

        // Opens the feedback screen with the owner controller as its context.
        UMFeedbackService.openUmengFeedbackSDK(getOwnerController());
    }

    // 退出登录
    private void logOut() {

        EvLog.v(LOG_TAG, "log out");
        // Clears the in-memory login state before wiping the stored credentials.
        EvAppState.getInstance().setLogin(false);
        EvAppState.getInstance().setCustomID(null);
        EvAppState.getInstance().setIconUrl(null);
        EvAppState.getInstance().setLoginTime(-1);
        EvAppState.getInstance().setUserPwd(null);
        SharedPreferences info = getContext().getSharedPreferences("EvUserInfo",
                Context.MODE_PRIVATE
        );
        // commit writes the cleared fields at once, before the page reads its state again.
        SharedPreferences.Editor editor = info.edit();
        editor.putString("password", "");
        editor.putString("password_digest", "");
        editor.putString("nickname", "");
        editor.putString("granttypelst", "");
        editor.commit();
        // 退出分享的登录
        EvShare.clearLogin();
        // Calls the base class onResume directly rather than this class's override, so the request
        // and listener registration are not repeated.
        super.onResume(EvPageBase.ResumeReason.ByActivityResume);
        // The flag is read back from EvAppState rather than assumed, and then the account section
        // is resized and redrawn.
        m_isLogin = EvAppState.getInstance().isLogin();
        if (m_isLogin) {
            m_NumberOfSection[CASE_LOGIN] = 2;
        } else {
            m_NumberOfSection[CASE_LOGIN] = 1;
        }

        refreshPage();
    }

    /**
     * Dispatches a tap by section and row; a null cell does nothing.
     */
    private void onClick(EvTableViewCell cell, int section, int row) {

        if (cell != null) {
            switch (section) {
                case CASE_LOGIN: // 主页面通用板块
                    if (row == 0) { // 登陆
                        if (m_isLogin) {
                            // A logged-in user opens the profile page, and a logged-out user opens
                            // the login page.
                            this.getOwnerController().requestCreate(UserDetailShowPage.class,
                                    new EvPageParam(getTabIndex())
                            );
                        } else {
                            this.getOwnerController().requestCreate(UserLoginPage.class,
                                    new UserLoginPage.UserLoginPageParam(getTabIndex())
                            );
                        }
                    } else if (row == 1) { // 第二行，退出登录
                        // Logging out happens only through the confirm button; cancel just closes
                        // the box.
                        final EvMessageBox mb = new EvMessageBox(getContext());
                        mb.setTitleText("确定退出？");
                        mb.setContentText(null);
                        mb.addButton("确认", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                logOut();
                            }
                        });
                        mb.addCancelButton("取消");

                        mb.show();
                    }
                    break;
                case CASE_PUSH: // 推送消息
                    // Toggles the service and swaps the checkbox drawable on the cell directly,
                    // without reloading the table.
                    if (PushServiceManager.isServiceEnabled(getContext())) {
                        PushServiceManager.setServiceEnabled(getContext(), false);
                        cell.getAccessoryView()
                                .setCompoundDrawablesWithIntrinsicBounds(
                                        null,
                                        null,
                                        EvSkinManager
                                                .getDrawable(R.drawable.checkbox_unchecked),
                                        null);
                    } else {
                        PushServiceManager.setServiceEnabled(getContext(), true);
                        cell.getAccessoryView()
                                .setCompoundDrawablesWithIntrinsicBounds(
                                        null,
                                        null,
                                        EvSkinManager
                                                .getDrawable(R.drawable.checkbox_checked),
                                        null);
                    }
                    break;
                case CASE_RECO: // 软件推荐
                    // The guard keeps taps on the placeholder row from indexing an empty or null
                    // list.
                    if (m_dataArr != null && m_dataArr.size() > 0) {
                        String appId = m_dataArr.get(row).get("appid");
                        // The detail page is given the app id plus the name already shown on the
                        // cell's label.
                        SoftWareDetailShowPage.EvDetailPageParam requestParam = SoftWareDetailShowPage.EvDetailPageParam.requestDetailWithAppId(
                                getTabIndex(), appId, cell.getCenterMainLabel().getText().toString()
                        );
                        this.getOwnerController().requestCreate(SoftWareDetailShowPage.class,
                                requestParam
                        );
                    }
                    break;
                case CASE_OTHER: // 软件信息
                    if (row == 0) { // 帮助
                        // Help and about opens the detail page in its self mode with a help title.
                        this.getOwnerController().requestCreate(SoftWareDetailShowPage.class,
                                SoftWareDetailShowPage.EvDetailPageParam.requestSelf(getTabIndex(), "帮助")
                        );
                    } else if (row == 1) { // 软件升级
                        requestNewestVersion();
                    } else if (row == 2) { // 用户反馈
                        showUserFeedback();
                    } else if (row == 3) { // 清除缓存
                        clearCache();
                    }
                    break;
                case CASE_TEST: // 测试页面入口
                default:
            }
        }
    }

    /**
     * Sends the installed version name for comparison, sets isRequestingVersion, and shows the
     * hint, which blocks table taps until it is hidden.
     */
    private void requestNewestVersion() {

        RequestParam param = new RequestParam();
        param.mMsgID = "D008";
        param.mRequestMap.put("ostype", String.valueOf(DCMsgConst.OS_TYPE_ANDROID));
        param.mRequestMap.put("apptype", m_appType);
        param.mRequestMap.put("version", getVersionInfo());
        DataProxy.getInstance().requestData(param);
        this.isRequestingVersion = true;

        // The text is set before showHintView, which may skip showing when the page is not active.
        m_ProcessingHintView.setText("检查新版本...");
        showHintView();
    }

    /**
     * 获取版本名称
     */
    private String getVersionInfo() {

        // Returns null when the package lookup throws NameNotFoundException.
        String versionName = null;
        PackageManager pm = this.getContext().getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(this.getContext().getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Static, so it works without an instance; unlike hideHintView it hides without checking
     * isShow and always clears m_loading, null-checking fields that onDestroy may have cleared.
     */
    public static void hideProHintView() {

        if (m_ProcessingHintView != null) {
            m_ProcessingHintView.hide();
        }
        EvLog.v(LOG_TAG, "HIDE HINT VIEW");
        m_loading = false;
        if (m_tableView != null) {
            m_tableView.setAllowUserInteraction(true);
        }
        if (m_AsyncTask != null) {
            m_AsyncTask.cancel(true);
        }
    }

    @Override
    protected void onBackKeyClick() {
        // While a version check is pending, back only dismisses the hint and clears the flag;
        // otherwise it shows the exit dialog.
        if (isRequestingVersion) {
            hideHintView();
            isRequestingVersion = false;
        } else {
            ExitProgramDialog.getInstance(getOwnerController()).show();
        }
    }

}
