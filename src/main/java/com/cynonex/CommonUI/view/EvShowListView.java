/*
 * Wraps an EvTableView in a vertical LinearLayout to show a one-section list of string maps, with
 * a parallel list of keys, a pull-up footer for loading more items, and a notice label that can be
 * placed above the table. Callers fill the data through refreshData or refreshSrcDataOnly, set
 * keys with setDataKey or refreshDataKey, and supply cell content through IOnAddItemListener,
 * which the data source calls for every row it builds. Selection is remembered by key, so each
 * selection getter first searches the key list again for the stored key. Touch events on the table
 * drive a small footer state machine (tap, pull, release, refreshing) that refreshFooter draws,
 * and resetFooter ends a load after the push-end listener has fetched more data.
 */
package com.cynonex.CommonUI.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynonex.EvFramework.EvUIKit.EvUIKit;
import com.cynonex.EvFramework.EvUIKit.view.EvListViewCell;
import com.cynonex.EvFramework.EvUIKit.view.EvTableView;
import com.cynonex.EvFramework.EvUIKit.view.EvTableViewCell;
import com.cynonex.EvFramework.res.EvFrameworkResManager;
import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.EvFramework.util.EvSkinManager;
import com.cynonex.common.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EvShowListView extends LinearLayout {
  private Context m_context;
  private EvTableView m_tableView;

  /**
   * Keys run parallel to m_dataArr, with key i naming map i. Selection, lookup and removal all
   * index both lists the same way, so the two must keep the same length and order.
   */
  private List<String> m_keyList;
  private ArrayList<Map<String, String>> m_dataArr;
  /**
   * When true, the row count comes from m_totalNum (set by setTotalNum) instead of the data list
   * size, and the notice label may show even while data is loaded.
   */
  private boolean m_isLocalData;

  /**
   * Selection is stored as m_selectedKey. m_selectedIndex is only a cache that the getters
   * overwrite by searching m_keyList, so rows shifted by inserts or removals still resolve to the
   * right item. m_itemName is the main label text captured when the row was tapped.
   */
  private int m_selectedIndex;
  private String m_selectedKey;
  private String m_itemName;

  private EvListViewCell m_footerview;
  private ProgressBar m_RefreshViewProgress;
  private ImageView m_RefreshViewImage;

  /**
   * One callback used three ways: a reload request from the notice icon, the load started by
   * pulling the footer, and the completion callback handed to resetFooter.
   */
  public interface IListDataListener {
    public void doOnData();
  }

  /**
   * Called from cellForRow for every row built. It receives the shared data and key lists
   * themselves plus the row index, and fills the cell. The main label size and sub-label color are
   * set again after it returns.
   */
  public interface IOnAddItemListener {
    void doOnAddItem(EvTableViewCell cell, ArrayList<Map<String, String>> dataArr,
        List<String> keyList, int index);
  }

  public interface IOnClickListener {
    void doOnClick();
  }

  /**
   * Supplies the four views placed around a cell. They show only while that row's cell status
   * flags are set by selection.
   */
  public interface IOnGetExpandViewListener {
    View getTopView();

    View getBottomView();

    View getLeftView();

    View getRightView();
  }

  /**
   * Lets refreshSrcDataOnly hand the merge of incoming data to the caller. It receives the current
   * data list and the incoming object, and its int result is returned unchanged.
   */
  public interface ICheckListDataSource {
    int doCheck(Object srcData, Object listData, Object param);
  }

  private IListDataListener m_refreshListListener;
  private IListDataListener m_onPushEndListener;
  private IOnAddItemListener m_onAddItemListener;
  private IOnClickListener m_onClickListener;
  private IOnGetExpandViewListener m_onGetExpandViewListener;
  private RotateAnimation m_FlipAnimation;
  private RotateAnimation m_ReverseFlipAnimation;

  /**
   * Drag distances are compared against raw pixels from MotionEvent.getRawY and are not scaled.
   * The height, padding and row sizes below are in dp and are multiplied by the screen density
   * where they are used.
   */
  private final int FOOTER_PULL_UP_TO_REFRESH_GAP = 80;
  private final int FOOTER_ICON_LEFT_PADDING = 15;
  private final int FOOTER_VIEW_HEIGHT = 50;
  private final int CELL_MIN_HEIGHT = 40;
  // 底部footer的索引
  private int FOOTER_VIEW_INDEX = -4;
  private static final int PROGRESSBAR_SIZE = 26;
  private static final int COLOR_FOR_CENTER_SUB = 0xff888888;
  private static final int NOTICE_FONT_SIZE = 18;

  /**
   * Fixed id so the refresh icon can be placed RIGHT_OF and ALIGN_TOP relative to the label inside
   * the RelativeLayout.
   */
  private static final int NOTICE_LABEL_ID = 5001;

  /**
   * TAP hides the footer. PULL and RELEASE show the arrow with different texts. REFRESHING shows
   * the progress bar while a load runs.
   */
  private enum RefreshType {
    TAP_TO_REFRESH, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
  }

  /**
   * m_listState is the state asked for by touch handling. m_LastState is the state refreshFooter
   * last drew, and the pair decides which arrow animation plays.
   */
  private RefreshType m_listState;
  private RefreshType m_LastState;
  private int m_footer_up_image_id;
  private String m_footer_pull_str;
  private String m_footer_release_str;
  private String m_footer_refreshing_str;
  /**
   * Cleared only by removeFooterView. It gates the footer scroll corrections so they do not run
   * once the footer is detached.
   */
  private boolean m_withFooter;
  private RelativeLayout m_NoticeLayout;
  private TextView m_Label;
  private ImageView m_refreshView;
  private int m_refreshIcon;
  /**
   * Tells whether m_NoticeLayout is currently attached. showNoticeLabel and removeNoticeLable
   * check it so the layout is never added or removed twice.
   */
  private boolean m_WithNotice;
  /**
   * Expected total item count. Once the loaded count reaches it, pulling the footer no longer
   * starts a load. removeItem and removeSelectedItem decrement it.
   */
  private int m_totalNum;
  /**
   * Time the current footer load began, or 0 when none. resetFooter uses it to keep the refreshing
   * footer up for at least 2 seconds.
   */
  private long m_startTime;
  private long m_endTime;
  private boolean m_withIcon;
  private boolean m_withRounded;
  private int m_sectionReuseId;
  private boolean m_HighlightEnable;

  /**
   * With m_bSaveSelected, tapping the selected row again deselects it. Without it, every tap
   * records the row and fires the click listener. m_bSelected tells whether a selection is
   * currently held.
   */
  private boolean m_bSaveSelected;
  private boolean m_bSelected;

  /**
   * Rebuilds rows from the data source. It is needed after data changes made through
   * refreshSrcDataOnly, the key setters or clearDataSrcOnly, since those do not reload.
   */
  public void refreshList() {
    m_tableView.reloadData();
  }

  /**
   * m_totalNum is reset even when the list is already empty; the table is always reloaded.
   */
  public void clearList() {
    m_totalNum = 0;
    if (m_dataArr != null && m_dataArr.size() > 0) {
      m_dataArr.clear();
      m_keyList.clear();
    }
    refreshList();
  }

  /**
   * Nothing in this class installs a data source again afterwards, because prepareTableView runs
   * only from init.
   */
  public void clearTableView() {
    m_tableView.setDataSource(null);
  }

  public EvShowListView(Context context) {
    super(context);
    init(context);
  }

  public EvShowListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  private boolean m_touchEnable;

  /**
   * Order matters here. The table must exist before the footer is attached and before
   * prepareTableView installs the data source and listeners. The setBackground override reads
   * m_tableView to tell whether this point has been reached.
   */
  private void init(Context context) {
    m_context = null;
    m_tableView = null;
    m_keyList = null;
    m_dataArr = null;
    m_isLocalData = false;
    m_selectedIndex = -1;
    m_selectedKey = null;
    m_itemName = null;
    m_footerview = null;
    m_RefreshViewProgress = null;
    m_RefreshViewImage = null;
    m_refreshListListener = null;
    m_onPushEndListener = null;
    m_onAddItemListener = null;
    m_onClickListener = null;
    m_onGetExpandViewListener = null;

    m_listState = RefreshType.TAP_TO_REFRESH;
    m_LastState = RefreshType.TAP_TO_REFRESH;
    m_footer_up_image_id = -1;
    m_footer_pull_str = null;
    m_footer_release_str = null;
    m_footer_refreshing_str = null;
    m_withFooter = true;
    m_NoticeLayout = null;
    m_Label = null;
    m_refreshIcon = -1;
    m_WithNotice = false;
    m_totalNum = 0;
    m_startTime = 0l;
    m_endTime = 0l;
    m_withIcon = false;
    m_withRounded = false;
    m_sectionReuseId = -1;
    m_HighlightEnable = true;

    m_bSaveSelected = true;
    m_bSelected = false;
    setOrientation(VERTICAL);

    m_iconUrlHead = null;
    // get all need lists
    this.m_context = context;
    m_dataArr = new ArrayList<Map<String, String>>();
    m_keyList = new ArrayList<String>();

    // get tableview
    m_tableView = new EvTableView(m_context);
    m_tableView.setupWithType(EvTableView.EvTableViewType.Plain);
    // Row height is 40 dp; for example, at density 2.0 each row is 80 px.
    m_tableView.setRowHeight((int) (CELL_MIN_HEIGHT * EvUIKit.getScreenDensity(m_context)));
    m_tableView.setBackgroundDrawable(EvSkinManager.getDrawable(R.drawable.list_bg));
    // Both listeners are field initializers, so they already exist when init runs from the
    // constructor body.
    m_tableView.setOnTouchTableListener(m_onTouchListener);
    m_tableView.setOnScrollStateChangedListener(m_onScrollStateChangedListener);
    // Weight 1 lets the table take the space left over once showNoticeLabel inserts the notice
    // layout at index 0.
    addView(m_tableView, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    initFooterView();
    m_tableView.setTableFooterView(m_footerview);

    initNoticeLable();

    prepareTableView();

    // Turns the footer arrow 180 degrees about its centre over 250 ms. setFillAfter keeps the
    // final angle until the reverse animation turns it back.
    m_FlipAnimation =
        new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
            RotateAnimation.RELATIVE_TO_SELF, 0.5f);
    m_FlipAnimation.setInterpolator(new LinearInterpolator());
    m_FlipAnimation.setDuration(250);
    m_FlipAnimation.setFillAfter(true);

    m_ReverseFlipAnimation =
        new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
            RotateAnimation.RELATIVE_TO_SELF, 0.5f);
    m_ReverseFlipAnimation.setInterpolator(new LinearInterpolator());
    m_ReverseFlipAnimation.setDuration(250);
    m_ReverseFlipAnimation.setFillAfter(true);

    // Touch handling starts enabled. setTouchEnable also toggles user interaction on the table
    // itself.
    m_touchEnable = true;
  }
  
  /**
   * Builds a centred label with an optional refresh icon to its right. The layout starts GONE and
   * detached until showNoticeLabel attaches it.
   */
  private void initNoticeLable() {
    m_NoticeLayout = new RelativeLayout(m_context);
    m_NoticeLayout.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
    m_NoticeLayout.setGravity(Gravity.CENTER);

    m_Label = new TextView(m_context);
    m_Label.setGravity(Gravity.CENTER);
    RelativeLayout.LayoutParams tmpParams =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
    tmpParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    tmpParams.addRule(RelativeLayout.CENTER_VERTICAL);
    m_Label.setLayoutParams(tmpParams);
    m_Label.setId(NOTICE_LABEL_ID);
    m_NoticeLayout.addView(m_Label);

    m_refreshView = new ImageView(m_context);
    RelativeLayout.LayoutParams tmpParams1 =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
    tmpParams1.addRule(RelativeLayout.CENTER_HORIZONTAL);
    tmpParams1.addRule(RelativeLayout.CENTER_VERTICAL);
    tmpParams1.addRule(RelativeLayout.RIGHT_OF, m_Label.getId());
    tmpParams1.addRule(RelativeLayout.ALIGN_TOP, m_Label.getId());
    m_refreshView.setLayoutParams(tmpParams1);
    m_NoticeLayout.addView(m_refreshView);

    // Tapping the icon asks the owner to reload through the refresh listener. It does not remove
    // the notice.
    m_refreshView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        if (m_refreshListListener != null) {
          m_refreshListListener.doOnData();
        }
      }
    });

    m_NoticeLayout.setVisibility(View.GONE);
  }

  /**
   * Builds the footer cell: a 50 dp frame holding the arrow image and the progress bar at the same
   * left-centre spot, plus centred status text. All of them start GONE, and refreshFooter switches
   * which one is shown.
   */
  private void initFooterView() {
    m_footerview = new EvListViewCell(m_context);
    m_footerview.setBackgroundColor(EvSkinManager.getResources().getColor(R.color.refresh_bg));
    m_listState = RefreshType.TAP_TO_REFRESH;

    m_RefreshViewImage = new ImageView(m_context);
    m_RefreshViewImage.setVisibility(View.GONE);

    m_RefreshViewProgress = new ProgressBar(m_context);
    m_RefreshViewProgress.setIndeterminate(true);
    m_RefreshViewProgress.setVisibility(View.GONE);

    FrameLayout tmpLayout = new FrameLayout(m_context);
    tmpLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        (int) (FOOTER_VIEW_HEIGHT * EvUIKit.getScreenDensity(m_context))));

    FrameLayout.LayoutParams layoutParams =
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL);
    tmpLayout.addView(m_RefreshViewImage, layoutParams);
    // The chained assignment sets both width and height to 26 dp, for example 52 px at density
    // 2.0.
    layoutParams.height =
        layoutParams.width = (int) (PROGRESSBAR_SIZE * EvUIKit.getScreenDensity(m_context));
    tmpLayout.addView(m_RefreshViewProgress, layoutParams);

    tmpLayout.setPadding(
        (int) (FOOTER_ICON_LEFT_PADDING * EvUIKit.getScreenDensity(m_context)), 0, 0, 0);

    TextView tmpTextView = new TextView(m_context);
    tmpTextView.setTextColor(Color.BLACK);
    tmpTextView.setText(m_footer_pull_str);
    tmpTextView.setTextSize(EvFrameworkResManager.getInstance().styleCommon().textSizeNormal + 4);
    tmpTextView.setGravity(Gravity.CENTER);

    m_footerview.setCustomIconView(tmpLayout);
    m_footerview.setCustomCenterView(tmpTextView);

    m_footerview.setVisibility(View.GONE);
  }

  /**
   * Maps a row to a section for scrollItemToPosition. The footer index and -1 go to section -1,
   * and any other row goes to the single section 0; for example, row 7 gives 0 and
   * FOOTER_VIEW_INDEX gives -1.
   */
  private int getSectionId(int row) {
    return (row == FOOTER_VIEW_INDEX || row == -1) ? -1 : 0;
  }

  private void prepareTableView() {
    // setup table view properties
    m_tableView.setDataSource(new EvTableView.EvTableViewDataSource() {

      @Override
      public int numberOfSection(EvTableView tableView) {
        return 1;
      }

      // Gives the same count as getListCount.
      @Override
      public int numberOfRow(EvTableView tableView, int section) {
        return m_isLocalData ? m_totalNum : (m_dataArr != null ? m_dataArr.size() : 0);
      }

      @Override
      public View headerViewForSection(EvTableView tableView, int section) {
        return null;
      }

      @Override
      public View footerViewForSection(EvTableView tableView, int section) {
        return null;
      }

      @Override
      public EvTableViewCell cellForRow(EvTableView tableView, int section, int row) {
        // Cells are reused by m_sectionReuseId, so every property below is set again on each call,
        // not only when a cell is created.
        EvTableViewCell cell = tableView.dequeueReusableCellWithIdentifier(m_sectionReuseId);

        if (cell == null) {
          cell = new EvTableViewCell(m_context);
          cell.reuseId = m_sectionReuseId;
          cell.setHighlightable(false);
        }
        cell.setHighlightable(m_HighlightEnable);
        // Expand views are fetched again or cleared on every bind, so a reused cell never keeps
        // the views of its previous row.
        if (m_onGetExpandViewListener != null) {
          cell.setExpandViewLeft(m_onGetExpandViewListener.getLeftView());
          cell.setExpandViewTop(m_onGetExpandViewListener.getTopView());
          cell.setExpandViewRight(m_onGetExpandViewListener.getRightView());
          cell.setExpandViewBottom(m_onGetExpandViewListener.getBottomView());
        } else {
          cell.setExpandViewLeft(null);
          cell.setExpandViewTop(null);
          cell.setExpandViewRight(null);
          cell.setExpandViewBottom(null);
        }

        cell.setIconViewReserveSpace(m_withIcon);
        cell.setIconMaskWithRoundedRect(m_withRounded);

        // The listener fills the content before the font settings below, so the main label size
        // and sub-label color set here replace whatever the listener chose.
        addItem(cell, row);
        cell.getCenterMainLabel().setTextSize(
            EvFrameworkResManager.getInstance().styleCommon().textSizeBig);
        cell.getCenterSubLabel().setTextColor(COLOR_FOR_CENTER_SUB);

        return cell;
      }

    });
    m_tableView.setOnSelectCellListener(new EvTableView.OnSelectCellListener() {

      @Override
      public void onSelectCell(EvTableView tableView, int section, int row,
          EvTableView.EvTableViewCellStatus cellStatus) {
        // Taps are ignored while touch is disabled.
        if (m_touchEnable == false) {

          EvLog.e("touch disable");
          return;
        }
        // When selection is saved, bTmp is the opposite of the status's current bSelected;
        // otherwise it stays true. It decides whether the tapped row's expand views show.
        boolean bTmp = true;
        if (m_bSaveSelected) {
          if (cellStatus.bSelected) {
            bTmp = false;
          } else {
            bTmp = true;
          }
        }

        // The index is found again from the stored key first, since rows may have moved since the
        // last tap.
        m_selectedIndex = getSelectedIndexWithKey(m_selectedKey);
        if (m_bSaveSelected) {
          // First case: a different row, or the same row with nothing held. The old row's flags
          // are reset so its views hide, then the new row, key and label text are recorded and the
          // click listener fires. For example, with row 2 selected, tapping row 5 clears row 2's
          // flags and stores index 5.
          if ((m_selectedIndex == row && !m_bSelected) || (m_selectedIndex != row)) {
            if (m_selectedIndex != row && m_bSelected) {
              EvTableView.EvTableViewCellStatus oldCellStatus =
                  tableView.getCellStatus(section, m_selectedIndex);
              if(oldCellStatus != null) {
                oldCellStatus.bSelected = false;
                oldCellStatus.bShowExpandViewLeft = false;
                oldCellStatus.bShowExpandViewTop = false;
                oldCellStatus.bShowExpandViewRight = false;
                oldCellStatus.bShowExpandViewBottom = false;
              }
            }
            m_bSelected = true;
            cellStatus.bShowExpandViewLeft = bTmp;
            cellStatus.bShowExpandViewTop = bTmp;
            cellStatus.bShowExpandViewRight = bTmp;
            cellStatus.bShowExpandViewBottom = bTmp;

            m_selectedIndex = row;
            // A key must exist for this row; if m_keyList is shorter than the data, ArrayList.get
            // throws IndexOutOfBoundsException.
            m_selectedKey = m_keyList.get(m_selectedIndex);

            EvTableViewCell cell = tableView.getCell(section, row);
            if(cell != null)
            m_itemName = cell.getCenterMainLabel().getText().toString();

            if (m_onClickListener != null) {
              m_onClickListener.doOnClick();
            }

          } else if ((m_selectedIndex == row && m_bSelected)) {
            // Second case: tapping the row already held deselects it. Its views hide and the
            // stored selection is cleared, without firing the click listener.
            bTmp = false;
            cellStatus.bSelected = bTmp;
            cellStatus.bShowExpandViewLeft = bTmp;
            cellStatus.bShowExpandViewTop = bTmp;
            cellStatus.bShowExpandViewRight = bTmp;
            cellStatus.bShowExpandViewBottom = bTmp;

            m_bSelected = false;
            clearSelectedIdx();
          }
        } else {
          // Without saved selection, each tap records the row and fires the click listener,
          // leaving the cell status flags as the table set them.
          m_bSelected = true;
          m_selectedIndex = row;
          m_selectedKey = m_keyList.get(m_selectedIndex);
          EvTableViewCell cell = tableView.getCell(section, row);
          if(cell != null)
          m_itemName = cell.getCenterMainLabel().getText().toString();
          if (m_onClickListener != null) {
            m_onClickListener.doOnClick();
          }
        }

      }
    });

    // A deselect always clears the row's selected flag and all four expand-view flags.
    m_tableView.setOnDeselectCellListener(new EvTableView.OnDeselectCellListener() {

      @Override
      public void onDeselectCell(EvTableView tableView, int section, int row,
          EvTableView.EvTableViewCellStatus cellStatus) {
        boolean bTmp = false;
        cellStatus.bSelected = bTmp;
        cellStatus.bShowExpandViewLeft = bTmp;
        cellStatus.bShowExpandViewTop = bTmp;
        cellStatus.bShowExpandViewRight = bTmp;
        cellStatus.bShowExpandViewBottom = bTmp;
      }

    });

  }

  private void addItem(EvTableViewCell cell, int index) {
    if (m_onAddItemListener != null) {
      m_onAddItemListener.doOnAddItem(cell, m_dataArr, m_keyList, index);
    }
  }

  /**
   * Linear search with equals. A null key, or a key no longer in the list, gives -1.
   */
  private int getSelectedIndexWithKey(String key) {
    if (key != null) {
      for (int i = 0; i < m_keyList.size(); i++) {
        if (key.equals(m_keyList.get(i))) {
          return i;
        }
      }
    } else {
      return -1;
    }
    return -1;
  }

  public void setIconEnable(boolean value) {
    m_withIcon = value;
  }

  public void setRoundedEnable(boolean value) {
    m_withRounded = value;
  }

  /**
   * Loaded item count, compared with m_totalNum to decide whether more can be loaded. In local
   * mode both sides are the same value, so the footer never starts a load.
   */
  public int getListCount() {
    return m_isLocalData ? m_totalNum : (m_dataArr != null ? m_dataArr.size() : 0);
  }

  /**
   * Returns the stored key only while it is still in the list, otherwise null.
   */
  public String getItemKey() {
    String result = null;
    m_selectedIndex = getSelectedIndexWithKey(m_selectedKey);
    if (m_selectedIndex >= 0 && m_selectedIndex < m_keyList.size()) {
      result = m_keyList.get(m_selectedIndex);
    }

    return result;
  }
  
  public String getItemKey(int idx){
    return (idx >= 0 && idx < m_keyList.size()) ? m_keyList.get(idx) : null;
  }

  /**
   * The name was read from the cell's label at tap time. It is returned only while the selected
   * key still exists, and it is not updated if the row's text changes.
   */
  public String getItemName() {
    m_selectedIndex = getSelectedIndexWithKey(m_selectedKey);
    if (m_selectedIndex >= 0 && m_selectedIndex < m_keyList.size()) {
      return m_itemName;
    }
    return null;
  }

  public int getSelectedIndex() {
    m_selectedIndex = getSelectedIndexWithKey(m_selectedKey);
    return m_selectedIndex;
  }

  public View getSelectedItemView() {
    m_selectedIndex = getSelectedIndexWithKey(m_selectedKey);

    return getItemView(m_selectedIndex);
  }

  /**
   * Only indexes inside the data list reach the table; any other index gives null.
   */
  public View getItemView(int index) {
    return (index >= 0 && index < m_dataArr.size()) ? m_tableView.getCell(0, index) : null;

  }

  /**
   * Returns the first row whose non-null key equals the given one; a null key never matches.
   */
  public View getItemView(String key) {
    int index = -1;
    for (int i = 0; i < m_keyList.size(); i++) {
      if (m_keyList.get(i) != null && m_keyList.get(i).equals(key)) {
        index = i;
        break;
      }
    }
    if (index != -1) {
      return getItemView(index);
    } else {
      return null;
    }
  }

  /**
   * Scrolls so that pos ends up in view, then selects it and stores its key. The direction is
   * judged against the currently selected row.
   */
  public void setSelection(int pos) {
    List<EvTableView.IndexPath> list = m_tableView.getVisibleItem();

    m_selectedIndex = getSelectedIndexWithKey(m_selectedKey);

    if (list != null && list.size() > 0) {
      int last = list.get(list.size() - 1).row;
      int first = list.get(0).row;

      // Moving down to or past the last visible row scrolls the next row into view, or the footer
      // when pos is the last data row. For example, with 20 items, visible rows 3..9 and row 5
      // selected, pos 9 scrolls row 10; with pos 19, the footer is scrolled instead.
      if (pos > m_selectedIndex && pos >= last) {
        if (pos < m_dataArr.size() - 1) {
          m_tableView.scrollItemToPosition(getSectionId(pos + 1), pos + 1, m_tableView.getHeight());
        } else {
          m_tableView.scrollItemToPosition(getSectionId(FOOTER_VIEW_INDEX), FOOTER_VIEW_INDEX,
              m_tableView.getHeight());
        }
      } else if ((pos < m_selectedIndex || m_selectedIndex == -1) && pos <= first) {
        // Moving up to or above the first visible row, or with nothing selected, scrolls that row
        // using the table's top as the position.
        m_tableView.scrollItemToPosition(getSectionId(pos), pos, m_tableView.getTop());
      }
    }

    // pos must be a valid key index, or m_keyList.get throws.
    m_tableView.selectCell(0, pos);

    m_selectedIndex = pos;
    m_selectedKey = m_keyList.get(m_selectedIndex);
  }

  public void selectCell(int index) {
    setSelection(index);
  }

  public void deselectCell(int index) {
    m_tableView.deselectCell(0, index);
  }

  /**
   * Clears only the table's cell state and m_bSelected. The stored key stays, so getSelectedIndex
   * still reports the row.
   */
  public void deselectCurCell() {
    if (m_bSelected && getSelectedIndex() >= 0) {
      deselectCell(getSelectedIndex());
      m_bSelected = false;
    }
  }

  /**
   * Scrolls only when needed to bring pos into view. A negative pos means the footer.
   */
  public void setPosition(int pos) {
    int last, first;
    if (pos < 0)
      pos = FOOTER_VIEW_INDEX;
    List<EvTableView.IndexPath> list = m_tableView.getVisibleItem();
    if (list != null && list.size() > 0) {
      first = list.get(0).row;
      // When the footer is the last visible entry, the real last row is the entry before it. With
      // only the footer visible, last becomes FOOTER_VIEW_INDEX.
      if (list.get(list.size() - 1).row == FOOTER_VIEW_INDEX) {
        if (pos == FOOTER_VIEW_INDEX) {
          m_tableView.scrollItemToPosition(getSectionId(FOOTER_VIEW_INDEX), FOOTER_VIEW_INDEX,
              m_tableView.getHeight());
          return;
        }
        if (list.size() > 1) {
          last = list.get(list.size() - 2).row;
        } else {
          last = FOOTER_VIEW_INDEX;
        }

      } else {
        last = list.get(list.size() - 1).row;
      }

      // Scrolls only when pos lies outside the fully visible range. For example, with rows 3..9
      // visible (with or without the footer), pos 9 or pos 2 scrolls and pos 5 does not.
      if ((pos >= last || pos < first)) {
        m_tableView.scrollItemToPosition(getSectionId(pos), pos, m_tableView.getHeight());
      }
    }
  }

  public void removeNoticeLable() {
    if (m_WithNotice) {
      m_WithNotice = false;
      m_NoticeLayout.setVisibility(GONE);
      removeView(m_NoticeLayout);
    }
  }

  public void setNoticeRefreshIcon(int resId) {
    m_refreshIcon = resId;
  }

  /**
   * Does nothing while a notice is already shown, so new text only appears after
   * removeNoticeLable. The layout goes in at child index 0, above the table.
   */
  private void showNoticeLabel(String text, boolean refreshEnable) {
    if (!m_WithNotice) {
      m_Label.setText(text);
      m_Label.setTextSize(NOTICE_FONT_SIZE);
      m_Label.setTextColor(Color.BLACK);

      if (refreshEnable) {
        m_refreshView.setVisibility(VISIBLE);
        m_refreshView.setImageResource(m_refreshIcon);
      } else {
        m_refreshView.setVisibility(GONE);
      }

      m_NoticeLayout.setVisibility(VISIBLE);

      m_WithNotice = true;

      addView(m_NoticeLayout, 0);
    }
  }

  /**
   * Stores the total and shows the notice only when total is 0 or less, text is non-null, and
   * either nothing is loaded or the list is in local mode. For example, setTotalNum(0, msg) on an
   * empty list shows msg, while setTotalNum(5, msg) never does.
   */
  public void setTotalNum(int total, String text, boolean refreshEnable) {
    m_totalNum = total;
    if (total <= 0 && (getListCount() <= 0 || m_isLocalData) && text != null) {
      EvLog.v("EvShowListView", "show msg = " + text + ",count=" + getListCount());

      showNoticeLabel(text, refreshEnable);
    }
  }

  public void setTotalNum(int total, String text) {
    setTotalNum(total, text, false);
  }

  /**
   * The up-arrow resource is set on the footer image when it enters the pull state from tap. The
   * release state reuses the same image and rotates it.
   */
  public void setFooterIcon(int upArrow, int downArrow) {
    m_footer_up_image_id = upArrow;
  }

  /**
   * These texts go into the footer's centre label each time refreshFooter draws a new state.
   */
  public void setFooterString(String pull, String release, String refreshing, String noMoreString) {
    m_footer_pull_str = pull;
    m_footer_release_str = release;
    m_footer_refreshing_str = refreshing;
  }

  public void setFooterBG(int resId) {
    getFooterView().setBackgroundResource(resId);
  }

  /**
   * Returns null after removeFooterView, so every method that uses it needs the footer still
   * attached.
   */
  private EvListViewCell getFooterView() {
    return (EvListViewCell) m_tableView.getTableFooterView();
  }

  /**
   * A null listener hides the footer at once. Otherwise the listener runs and then the footer
   * hides, delayed when needed so a started load shows the refreshing footer for at least 2
   * seconds.
   */
  public void resetFooter(final IListDataListener ld) {
    if (ld == null) {
      m_listState = RefreshType.TAP_TO_REFRESH;
      m_RefreshViewImage.setVisibility(View.GONE);
      m_RefreshViewProgress.setVisibility(View.GONE);
      getFooterView().setVisibility(View.GONE);
      m_LastState = RefreshType.TAP_TO_REFRESH;

      m_RefreshViewImage.clearAnimation();
    } else {
      m_RefreshViewImage.setVisibility(View.GONE);
      m_endTime = System.currentTimeMillis();
      // For example, a load started at time t and reset at t+500 ms waits 1500 ms more. A start
      // time of 0, meaning no load was recorded, skips the wait.
      if (m_startTime != 0 && (m_endTime - m_startTime) < 2000) {
        // keep the refreshing footer visible for at least 2 seconds
        final IListDataListener m_ld = ld;
        final long delay = 2000 - (m_endTime - m_startTime);
        // The sleep runs on AsyncTask's background thread, so the UI thread is not blocked.
        // onPostExecute runs on the UI thread, where the callback and the footer hide take place.
        new AsyncTask<Object, Object, Object>() {

          @Override
          protected Object doInBackground(Object... params) {
            try {
              Thread.sleep(delay);
            } catch (InterruptedException e) {

            }
            return null;
          }

          @Override
          protected void onPostExecute(Object result) {

            super.onPostExecute(result);
            m_ld.doOnData();
            hideFooterViewEx();
          }
        }.execute();
      } else {
        ld.doOnData();
        hideFooterViewEx();
      }
    }

    // The times are cleared right away, even while the delayed task is still pending, so a later
    // reset without a new load runs its callback at once.
    m_startTime = 0l;
    m_endTime = 0l;

  }

  /**
   * Unlike resetFooter(null), this leaves the arrow image's visibility as it is and only clears
   * its animation.
   */
  private void hideFooterViewEx() {
    m_listState = RefreshType.TAP_TO_REFRESH;
    m_RefreshViewProgress.setVisibility(View.GONE);
    getFooterView().setVisibility(View.GONE);
    m_LastState = RefreshType.TAP_TO_REFRESH;

    m_RefreshViewImage.clearAnimation();
  }

  public void removeFooterView() {
    m_withFooter = false;
    m_tableView.setTableFooterView(null);
  }

  public void setIRefreshListListener(IListDataListener listener) {
    m_refreshListListener = listener;
  }

  public void setIOnPushEndListener(IListDataListener listener) {
    m_onPushEndListener = listener;
  }

  public void setIAddItemListener(IOnAddItemListener listener) {
    m_onAddItemListener = listener;
  }

  public void setIOnClickListener(IOnClickListener listener) {
    m_onClickListener = listener;
  }

  public void setIOnGetExpandViewListener(IOnGetExpandViewListener listener) {
    m_onGetExpandViewListener = listener;
  }

  /**
   * Raw Y of the first move seen while the footer was visible; -1 means no drag is being tracked.
   */
  private int lastPos = -1;

  /**
   * Turns drags at the end of the list into footer states. A move records the start, later moves
   * pick pull or release, and releasing the finger may start a load.
   */
  private View.OnTouchListener m_onTouchListener = new View.OnTouchListener() {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      if (m_touchEnable == false) {
        return false;
      }

      int last;
      List<EvTableView.IndexPath> list = m_tableView.getVisibleItem();

      // With no visible rows, last stays 0, which never equals FOOTER_VIEW_INDEX.
      last = 0;
      if (list.size() > 0)
        last = list.get(list.size() - 1).row;

      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {

          break;
        }
        case MotionEvent.ACTION_UP: {
          
          // When everything is already loaded, the footer is hidden and pushed back to the bottom
          // edge instead of starting a load.
          if (getListCount() >= m_totalNum) {
            if (m_withFooter) {
              hideFooterViewEx();
            }
            if (m_withFooter && last == FOOTER_VIEW_INDEX) {
              m_tableView.scrollItemToPosition(getSectionId(last), last, m_tableView.getHeight());
            }
            lastPos = -1;
            break;
          }

          // Starting a load needs a push-end listener, a drag that began with the footer visible,
          // an upward distance over 50 px, and the footer still visible at release. For example,
          // lastPos 900 and release at rawY 840 gives 60, so REFRESHING is drawn, the start time
          // is recorded and the listener is called.
          if (m_onPushEndListener != null && lastPos >= 0) {

            if ((lastPos - (int) event.getRawY()) > 50) {
              if (last == FOOTER_VIEW_INDEX) {
                // is refreshing
                lastPos = -2;
                m_listState = RefreshType.REFRESHING;
                refreshFooter(last);
                m_startTime = System.currentTimeMillis();
                m_onPushEndListener.doOnData();
              }
            } else {
              // A drag of 50 px or less drops back to the hidden tap state.
              m_listState = RefreshType.TAP_TO_REFRESH;
              refreshFooter(last);

            }
          } else if (lastPos >= 0) {
            // Without a push-end listener, a tracked drag only resets the footer.
            m_listState = RefreshType.TAP_TO_REFRESH;
            refreshFooter(last);
          }
          lastPos = -1;
          break;
        }
        case MotionEvent.ACTION_MOVE: {

          // No tracking happens during a running load; the state stays REFRESHING until
          // resetFooter.
          if (lastPos < -1 || (m_listState == RefreshType.REFRESHING)) {

            break;
          }

          if (last == FOOTER_VIEW_INDEX) {
            // The first move with the footer visible only records the starting Y, and later moves
            // measure from it.
            if (lastPos == -1) {
              lastPos = (int) event.getRawY();
              break;
            }
            if (getListCount() > 0) {
              // An upward distance over 80 px shows the release text and flips the arrow, and any
              // smaller change shows the pull text. For example, from a start of 900, rawY 810
              // gives 90 and RELEASE, while rawY 870 gives 30 and PULL. Each branch redraws only
              // when the state changes.
              if ((lastPos - (int) event.getRawY()) > FOOTER_PULL_UP_TO_REFRESH_GAP) {
                if (m_listState != RefreshType.RELEASE_TO_REFRESH) {
                  m_listState = RefreshType.RELEASE_TO_REFRESH;

                  getFooterView().setVisibility(View.VISIBLE);
                  refreshFooter(last);
                }
              } else if (lastPos != (int) event.getRawY()) {
                if (m_listState != RefreshType.PULL_TO_REFRESH) {
                  m_listState = RefreshType.PULL_TO_REFRESH;
                  getFooterView().setVisibility(View.VISIBLE);
                  refreshFooter(last);
                }
              }
            }
          }

          break;
        }
      }
      // Always returns false, so the table still receives the events and scrolls normally.
      return false;
    }
  };

  public void setTouchEnable(boolean value) {
    m_touchEnable = value;
    m_tableView.setAllowUserInteraction(value);
  }

  /**
   * Draws m_listState on the footer, using m_LastState to choose the arrow animation, and records
   * what it drew.
   */
  private void refreshFooter(int lastIdx) {
    // When nothing more can be loaded, the hidden tap state is forced whatever state was asked
    // for.
    if (getListCount() >= m_totalNum) {
      m_listState = RefreshType.TAP_TO_REFRESH;
      m_RefreshViewImage.setVisibility(View.GONE);
      m_RefreshViewProgress.setVisibility(View.GONE);
      getFooterView().setVisibility(View.GONE);
      m_LastState = RefreshType.TAP_TO_REFRESH;
      m_RefreshViewImage.clearAnimation();
      return;
    }
    if (m_listState == RefreshType.TAP_TO_REFRESH) {

      if (m_withFooter && lastIdx == FOOTER_VIEW_INDEX) {
        m_tableView.scrollItemToPosition(getSectionId(lastIdx), lastIdx, m_tableView.getHeight());
      }

      m_RefreshViewImage.setVisibility(View.GONE);
      m_RefreshViewProgress.setVisibility(View.GONE);
      getFooterView().setVisibility(View.GONE);
      m_LastState = RefreshType.TAP_TO_REFRESH;

      m_RefreshViewImage.clearAnimation();

    } else if (m_listState == RefreshType.PULL_TO_REFRESH) {
      getFooterView().setVisibility(View.VISIBLE);
      m_RefreshViewImage.setVisibility(View.VISIBLE);
      m_RefreshViewProgress.setVisibility(View.GONE);
      ((TextView) getFooterView().getCustomCenterView()).setText(m_footer_pull_str);

      // Returning from release turns the arrow back. Coming from tap only sets the arrow image,
      // which then sits unrotated.
      if (m_LastState == RefreshType.RELEASE_TO_REFRESH) {
        m_RefreshViewImage.clearAnimation();
        m_RefreshViewImage.startAnimation(m_ReverseFlipAnimation);
      } else if (m_LastState == RefreshType.TAP_TO_REFRESH) {
        m_RefreshViewImage.setImageResource(m_footer_up_image_id);
      }

      m_LastState = RefreshType.PULL_TO_REFRESH;
    } else if (m_listState == RefreshType.RELEASE_TO_REFRESH) {
      getFooterView().setVisibility(View.VISIBLE);
      m_RefreshViewImage.setVisibility(View.VISIBLE);
      m_RefreshViewProgress.setVisibility(View.GONE);
      ((TextView) getFooterView().getCustomCenterView()).setText(m_footer_release_str);

      // The flip runs only on the move from pull to release, so repeated release moves do not
      // restart it.
      if (m_LastState == RefreshType.PULL_TO_REFRESH) {
        m_RefreshViewImage.clearAnimation();
        m_RefreshViewImage.startAnimation(m_FlipAnimation);
      }
      m_LastState = RefreshType.RELEASE_TO_REFRESH;

    } else if (m_listState == RefreshType.REFRESHING) {
      // The table height minus 50 dp (for example 100 px at density 2.0) is passed as the position
      // while the progress bar shows.
      m_tableView.scrollItemToPosition(getSectionId(lastIdx), lastIdx, m_tableView.getHeight()
          - (int) (50 * EvUIKit.getScreenDensity(m_context)));
      m_RefreshViewImage.setVisibility(View.GONE);
      m_RefreshViewImage.clearAnimation();
      m_RefreshViewProgress.setVisibility(View.VISIBLE);
      ((TextView) getFooterView().getCustomCenterView()).setText(m_footer_refreshing_str);

      m_LastState = RefreshType.REFRESHING;
    }
  }

  /**
   * Appends the new maps to the current data and reloads; null only reloads. newData must be an
   * ArrayList, or the cast throws ClassCastException. Keys are not rebuilt here.
   */
  public void refreshData(Object newData) {
    ArrayList<Map<String, String>> tmpList;

    if (newData != null) {
      tmpList = (ArrayList<Map<String, String>>) newData;
      if (m_dataArr == null) {
        m_dataArr = tmpList;
      } else {

        for (int i = 0; i < tmpList.size(); i++) {
          m_dataArr.add(tmpList.get(i));
        }
      }
    }

    m_tableView.reloadData();

  }

  private String m_iconUrlHead;

  public void setIconUrlHead(String urlhead) {
    m_iconUrlHead = urlhead;
  }

  /**
   * Never returns null.
   */
  public String getIconUrlHead() {
    return m_iconUrlHead == null ? "" : m_iconUrlHead;
  }

  /**
   * With a callback, the merge is left to it: it gets the current list and the new data, and its
   * result is returned. Without one, the data is appended and 0 is returned. Neither path reloads
   * the table or touches keys.
   */
  public int refreshSrcDataOnly(Object except, ICheckListDataSource cb) {
    ArrayList<Map<String, String>> tmpList;
    int doCheck = 0;

    // use check method to add new data
    if (cb != null) {
      doCheck = cb.doCheck(m_dataArr, except, null);
    } else {
      if (except != null) {
        tmpList = (ArrayList<Map<String, String>>) except;
        if (m_dataArr == null) {
          m_dataArr = tmpList;
        } else {
          for (int i = 0; i < tmpList.size(); i++) {
            m_dataArr.add(tmpList.get(i));
          }
        }
      }
    }

    return doCheck;
  }

  /**
   * Replaces the data with the given maps, clears the selection and returns how many maps were
   * kept. Keys and the table are not updated, so refreshDataKey and refreshList are needed
   * afterwards. A null argument changes nothing and returns 0.
   */
  public int refreshSrcDataOnly(Object except, String keyString) {
    ArrayList<Map<String, String>> tmpList;

    int count = 0;
    if (except != null) {
      tmpList = (ArrayList<Map<String, String>>) except;
      m_dataArr.clear();
      clearSelectedIdx();

      int size = tmpList.size();
      for (int i = 0 ; i < size ; i++) {
        Map<String, String> map = tmpList.get(i);
        // With a non-null keyString, maps lacking that entry are skipped; for example, 5 maps of
        // which 2 lack it gives a count of 3.
        if ((keyString != null && map.get(keyString) == null)) {
          continue;
        }else {
          m_dataArr.add(map);
          count++;
        }
      }

    }

    return count;
  }

  /**
   * Rebuilds the keys from each map's value under keystr, one per data row in order. Maps without
   * that entry give null keys, which getItemIdx and getItemView(String) never match.
   */
  public void refreshDataKey(String keystr) {
    m_keyList.clear();
    
    int size = m_dataArr.size();
    for (int i = 0 ; i < size ; i++) {
      m_keyList.add(m_dataArr.get(i).get(keystr));
    }
  }
  
  /**
   * Replaces the keys with the given ones. Their count should match m_dataArr, since selection and
   * removal index both lists alike.
   */
  public void setDataKey(String[] key) {
    m_keyList.clear();
    
    int len = key.length;
    for (int i = 0 ; i < len ; i++) {
      m_keyList.add(key[i]);
    }
  }
  
  /**
   * Same as the array version, copying the list element by element.
   */
  public void setDataKey(List<String> keyList) {
    m_keyList.clear();
    
    int len = keyList.size();
    for (int i = 0 ; i < len ; i++) {
      m_keyList.add(keyList.get(i));
    }
  }

  public void clearSelectedIdx() {
    m_selectedIndex = -1;
    m_selectedKey = null;
    m_bSelected = false;
  }

  /**
   * Empties data and keys only. Unlike clearList, it neither reloads the table nor resets
   * m_totalNum.
   */
  public void clearDataSrcOnly() {
    if (m_dataArr != null && m_dataArr.size() > 0) {
      m_dataArr.clear();
      m_keyList.clear();
    }
  }

  /**
   * Removes the selected row from data, keys and table, lowers the total and clears the selection.
   * A missing selection does nothing.
   */
  public void removeSelectedItem() {
    m_selectedIndex = getSelectedIndexWithKey(m_selectedKey);

    if (m_selectedIndex >= 0 && m_selectedIndex < m_dataArr.size()) {
      m_dataArr.remove(m_selectedIndex);
      m_keyList.remove(m_selectedIndex);
      m_tableView.removeRow(0, m_selectedIndex);
      m_totalNum--;

      clearSelectedIdx();

      List<EvTableView.IndexPath> list = m_tableView.getVisibleItem();
      int last = 0;
      if (list.size() > 0)
        last = list.get(list.size() - 1).row;
      // After a removal the footer may have moved up into view, so it is scrolled back to the
      // bottom edge.
      if (last == FOOTER_VIEW_INDEX && m_withFooter) {
        m_tableView.scrollItemToPosition(getSectionId(last), last, m_tableView.getHeight());
      }
    }
  }

  /**
   * Removes the row with this key. The selection is cleared only when it was that key; any other
   * selection is found again by key later, so the shifted rows stay correct.
   */
  public void removeItem(String key) {
    int idx = getItemIdx(key);
    if (idx >= 0 && idx < m_dataArr.size()) {
      m_dataArr.remove(idx);
      m_keyList.remove(idx);
      m_tableView.removeRow(0, idx);
      m_totalNum--;

      if (key != null && m_selectedKey != null && key.equals(m_selectedKey)) {
        clearSelectedIdx();
      }
    }
  }

  /**
   * Returns the key's row index only when that row is among the visible rows, otherwise -1.
   */
  public int getVisibleItemIdx(String key) {
    int i = getItemIdx(key);
    if (i >= 0) {
      List<EvTableView.IndexPath> list = m_tableView.getVisibleItem();
      int size = list.size();
      for (int j = 0 ; j < size ; j++) {
        if(list.get(j).row == i) {
          return i;
        }
      }
      return -1;
    } else {

      return -1;
    }
  }

  /**
   * Returns idx itself if it is among the visible rows, otherwise -1.
   */
  public int getVisibleItemIdx(int idx) {
    List<EvTableView.IndexPath> list = m_tableView.getVisibleItem();
    for (int j = 0; j < list.size(); j++) {
      if (list.get(j).row == idx) {
        return idx;
      }
    }

    return -1;
  }

  public int getItemIdx(String key) {
    for (int i = 0; i < m_keyList.size(); i++) {
      if (m_keyList.get(i) != null && m_keyList.get(i).equals(key)) {
        return i;
      }
    }

    return -1;
  }

  public String getItemKeyWithIdx(int idx) {
    return (idx >= 0 && idx < m_keyList.size()) ? m_keyList.get(idx) : null;
  }

  public EvTableViewCell getItem(int idx) {
    EvTableViewCell cell = m_tableView.getCell(0, idx);

    return cell;
  }

  /**
   * Backgrounds go to the table, not to this layout, once the table exists.
   */
  @Override
  public void setBackground(Drawable drawable) {
    // During the superclass constructor, before init runs, the table does not exist yet, so the
    // background goes to this layout.
    if (m_tableView == null) {
      super.setBackground(drawable);
      return;
    }
    m_tableView.setBackgroundDrawable(drawable);
  }

  /**
   * An index past the end gives null.
   */
  public String getValueInList(int index, String key) {
    return m_dataArr != null && index < m_dataArr.size() ? m_dataArr.get(index).get(key) : null;
  }

  public void setDividerBg(int resId) {

  }

  public void setSectionReuseId(int id) {
    m_sectionReuseId = id;
  }

  /**
   * The row count switches to m_totalNum on the next reload or count call.
   */
  public void setToLocaldata(boolean value) {
    m_isLocalData = value;

  }

  public boolean isLocalData() {
    return m_isLocalData;
  }

  public void setHighLightEnable(boolean value) {
    m_HighlightEnable = value;
  }

  public void setSaveSelected(boolean value) {
    m_bSaveSelected = value;
  }

  /**
   * When scrolling stops with the footer visible and no load running, the footer is scrolled back
   * to the bottom edge.
   */
  private EvTableView.OnScrollStateChangedListener m_onScrollStateChangedListener =
      new EvTableView.OnScrollStateChangedListener() {

    @Override
    public void onScrollStateChanged(EvTableView tableView, int state) {
      if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

        int last;
        List<EvTableView.IndexPath> list = m_tableView.getVisibleItem();

        last = 0;
        if (list.size() > 0)
          last = list.get(list.size() - 1).row;

        if (last == FOOTER_VIEW_INDEX && m_withFooter && m_listState != RefreshType.REFRESHING) {
          tableView.scrollItemToPosition(getSectionId(last), last, tableView.getHeight());
        }
      }
    }
  };
}
