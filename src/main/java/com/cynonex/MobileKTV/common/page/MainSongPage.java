/*
 * Runs the karaoke practice main page: a horizontal pager of category tiles sits above a paged
 * song list. onCreate builds the views and wires the list view to this page's listeners. onResume
 * registers m_dataListener with the global DataProxy and sends the category request ("D500") and
 * the song list request while their refresh flags are set; onPause unregisters the listener.
 * Replies come back through m_dataListener, which tells them apart by message ID and either
 * rebuilds the pager three tiles per page or hands the records to the list view. Tapping a tile or
 * the search button opens SubSongPage, and tapping a row opens IntonationPage. Every record field
 * is read with a fallback key.
 */
package com.cynonex.MobileKTV.common.page;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.CommonUI.page.ExitProgramDialog;
import com.cynonex.CommonUI.view.EvPage;
import com.cynonex.CommonUI.view.EvPageController;
import com.cynonex.CommonUI.view.EvPageDotControllerView;
import com.cynonex.CommonUI.view.EvShowListView;
import com.cynonex.CommonUI.view.HorizontalPager;
import com.cynonex.CommonUI.view.SearchView;
import com.cynonex.EvFramework.EvUIKit.EvUIKit;
import com.cynonex.EvFramework.EvUIKit.view.EvTableViewCell;
import com.cynonex.EvFramework.EvUIKit.view.widget.EvProcessingHintView;
import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.EvFramework.util.EvPageBase;
import com.cynonex.EvFramework.util.EvToast;
import com.cynonex.MobileKTV.common.R;
import com.cynonex.MobileKTV.common.utils.EvSongListPageParam;
import com.cynonex.MobileKTV.common.utils.UserLoginButton;
import com.cynonex.MobileKTV.common.view.RecommendAlbumPageView;
import com.cynonex.MobileKTV.common.view.RecommendAlbumView;
import com.cynonex.MobileKTV.intonation.page.IntonationPage;
import com.cynonex.common.DB.ResManager;
import com.cynonex.common.Interfaces.IDataListener;
import com.cynonex.common.Load.DataItem;
import com.cynonex.common.data.DataProxy;
import com.cynonex.common.data.RequestParam;
import com.cynonex.common.net.ResultPacket;
import com.cynonex.common.net.download.EvImageLoader;
import com.cynonex.common.utils.EvUrlManager;
import com.cynonex.common.xml.MsgID;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The state kept between resumes is the two refresh flags and the wait-hint flag; everything else
 * is built in onCreate.
 */
public class MainSongPage extends EvPage {

    /**
     * Tag for every EvLog call in this class except the mic status log, which uses its own tag.
     */
    private static String                               LOG_TAG            = MainSongPage.class.getSimpleName();

    /**
     * Holds one RecommendAlbumPageView for every PAGE_ITEM_NUM categories; its pages are replaced
     * all at once each time a category list arrives.
     */
    private HorizontalPager                             mPager             = null;
    /**
     * Kept in step with the pager: its sum is set whenever pages are rebuilt, and its position
     * follows each screen switch.
     */
    private EvPageDotControllerView                     mPageDotControllerView = null;
    private EvShowListView                              m_showlistView     = null;
    /**
     * Hidden on row taps and on pause so the soft keyboard does not stay over the next page.
     */
    public SearchView                                   m_searchView       = null;

    private AsyncTask<Object, Object, Object>           m_AsyncTask        = null;
    /**
     * Created at the end of onCreate. getResultList shows it for a first or refreshed load, and it
     * is hidden when a song list reply arrives or the page pauses.
     */
    private EvProcessingHintView                        m_ProcessingHintView = null;
    /**
     * True means the next getResultList call shows the loading hint. It starts true so the first
     * load shows the hint, each call that shows the hint clears it, and only pull-to-refresh sets
     * it again.
     */
    private boolean                                     m_ShowWaitDialogEnable = true;

    /**
     * Both flags start true so the first onResume requests both lists. Each is cleared only by a
     * successful reply of its kind, so a failed request is sent again on the next resume.
     */
    private boolean                                     m_isNeedToRefreshSongList = true;
    private boolean                                     m_isNeedToRefreshTypeList = true;
    
    /**
     * Category tiles per pager page; initWithDefaultValue fills exactly slots 0 to 2, which
     * matches this value.
     */
    private final static int                            PAGE_ITEM_NUM      = 3;
    
    private final static int                            SECTION_REUSE_ID         = 20;
    
    /**
     * Set from KGEPageParam in onCreate; getTitleText falls back to the default title while it is
     * null or empty.
     */
    private String                                      m_title            = null;
    
    /**
     * Placeholder cover handed to the image loader; each row also decodes it only to read its
     * width for the icon size.
     */
    private static final int                            DEFAULT_ICON_ID = R.drawable.default_song_cover;
    
    /**
     * Static cache of the reduced sub-label size in pixels, where 0 means not yet measured; every
     * row and every instance shares it.
     */
    private static float                                m_centerSubTextSize                                    = 0f;   

    /**
     * Same one-time caching scheme, used for the singer name text in the right-hand accessory
     * view.
     */
    private static float                                m_accessoryTextSize                                    = 0f;
    
 // 推荐分类点击监听
    private View.OnClickListener                        mItemClickListener = new View.OnClickListener() {
                                                           @Override
                                                           public void onClick(View v) {
                                                               // The cast holds because updateTypeList attaches
                                                               // this listener only to RecommendAlbumPageView
                                                               // tiles; the tile's ID and name become the sub
                                                               // page's ID and title.
                                                               RecommendAlbumView albumView = (RecommendAlbumView) v;
                                                               EvLog.v(LOG_TAG, "点击"
                                                                       + albumView.getItemID()
                                                                       + " name = "
                                                                       + albumView.getItemName());
                                                               // 进入子页面
                                                               EvSongListPageParam param = new EvSongListPageParam(
                                                                       getTabIndex());
                                                               param.mTitleString = albumView
                                                                       .getItemName();
                                                               param.mSubIDString = albumView
                                                                       .getItemID();
                                                               // Opens the category's song list in the same tab as
                                                               // this page.
                                                               getOwnerController()
                                                                       .requestCreate(
                                                                               SubSongPage.class,
                                                                               param);
                                                           }
                                                       };
    
    /**
     * One listener serves every DataProxy reply while the page is resumed. It picks the branch by
     * mMsgID, and nEvent 0 means success.
     */
    private IDataListener                               m_dataListener     = new IDataListener() {

                                                           @Override
                                                           public void onDataEvent(int nEvent,
                                                                   ResultPacket recvInfo) {
                                                               // 音准练歌分类
                                                               if (recvInfo.mMsgID.equals("D500")) {
                                                                   // On success the pager is rebuilt and the type flag
                                                                   // cleared. On failure only a toast appears and the
                                                                   // flag stays set, so onResume asks again.
                                                                   if (nEvent == 0) {
                                                                       EvLog.v(LOG_TAG,"recv type list");
                                                                       updateTypeList(recvInfo.mXmlInfo
                                                                               .getRecordList());
                                                                       m_isNeedToRefreshTypeList = false;
                                                                   } else {
                                                                       // 显示失败信息
                                                                       EvToast.show(getContext(),
                                                                               recvInfo.mErrorMsg,
                                                                               0);
                                                                   }
                                                               } 
                                                               else if (recvInfo.mMsgID
                                                                         .equals(MsgID
                                                                               .getDcIntonationListR()))
                                                               {
                                                                   if (m_AsyncTask != null) {
                                                                       m_AsyncTask.cancel(true);
                                                                   }
                                                                   // Every song list reply, good or bad, ends the
                                                                   // loading hint that getResultList may have shown.
                                                                   m_ProcessingHintView.hide();
                                                                   // On failure the footer is reset with no data
                                                                   // callback. An empty list gets the retry message,
                                                                   // while a list that already has rows keeps them and
                                                                   // only has its position set to -1.
                                                                   if (nEvent != 0) {
                                                                       m_showlistView
                                                                               .resetFooter(null);
                                                                       if (m_showlistView
                                                                               .getListCount() <= 0) {
                                                                           m_showlistView
                                                                                   .setTotalNum(
                                                                                           0,
                                                                                           "加载失败，请重试！",
                                                                                           true);
                                                                       } else {
                                                                           EvLog.v(LOG_TAG,
                                                                                   "count="
                                                                                           + m_showlistView
                                                                                                   .getListCount());
                                                                           m_showlistView.setPosition(-1);
                                                                       }
                                                                   } else {
                                                                       // Cleared as soon as a good reply arrives, so a
                                                                       // later resume does not reload the list; further
                                                                       // pages come through the footer instead.
                                                                       m_isNeedToRefreshSongList = false;
                                                                       // Declared final so the footer callback below can
                                                                       // read it when it runs.
                                                                       final ArrayList<Map<String, String>> tmpList = recvInfo.mXmlInfo
                                                                               .getRecordList();
                                                                       // update list
                                                                       m_showlistView
                                                                               .resetFooter(new EvShowListView.IListDataListener() {
                                                                                   @Override
                                                                                   public void doOnData() {
                                                                                       if (tmpList
                                                                                               .size() > 0) {
                                                                                           m_showlistView
                                                                                                   .removeNoticeLable();
                                                                                       }
                                                                                       m_showlistView
                                                                                               .refreshData(tmpList);
                                                                                       // The key column is chosen from the first record
                                                                                       // only: "songid" when it has that field, otherwise
                                                                                       // "id", which is the same fallback getSongID uses.
                                                                                       if (tmpList
                                                                                               .size() > 0
                                                                                               && tmpList
                                                                                                       .get(0)
                                                                                                       .get("songid") != null) {
                                                                                           m_showlistView
                                                                                                   .refreshDataKey("songid");
                                                                                       } else {
                                                                                           m_showlistView
                                                                                                   .refreshDataKey("id");
                                                                                       }
                                                                                   }
                                                                               });
                                                                       // The total is read from the "total" attribute, then
                                                                       // from "totalnum", and otherwise stays 0. A
                                                                       // non-empty value must be numeric, or
                                                                       // Integer.valueOf throws NumberFormatException.
                                                                       String tmpString = recvInfo.mXmlInfo
                                                                               .getRecordsAttribute("total");
                                                                       int total = 0;
                                                                       if (tmpString != null
                                                                               && tmpString.length() > 0) {
                                                                           total = Integer
                                                                                   .valueOf(tmpString);
                                                                       } else {
                                                                           tmpString = recvInfo.mXmlInfo
                                                                                   .getRecordsAttribute("totalnum");
                                                                           if (tmpString != null
                                                                                   && tmpString
                                                                                           .length() > 0) {
                                                                               total = Integer
                                                                                       .valueOf(tmpString);
                                                                           }
                                                                       }
                                                                       // For example, total "37" gives setTotalNum(37,
                                                                       // ...). The string passed is the notice shown for a
                                                                       // category with no songs.
                                                                       m_showlistView.setTotalNum(
                                                                               total,
                                                                               "没有此类歌曲数据哦！");
                                                                   }
                                                               }
                                                           }
                                                       };

    /**
     * Opens IntonationPage for the tapped row. Passing null to the getters makes them read the
     * list view's own data at the selected index. The singer ID is read directly under
     * "songsterid" and has no short-key fallback.
     */
    private EvShowListView.IOnClickListener             m_iOnClickListener = new EvShowListView.IOnClickListener() {
                                                           @Override
                                                           public void doOnClick() {
                                                               // The keyboard is hidden before the next page is
                                                               // created so it does not remain open over it.
                                                               m_searchView.hideSoftKeyBoard();
                                                               int index = m_showlistView.getSelectedIndex();
                                                               IntonationPage.IntonationPageParam param = new IntonationPage.IntonationPageParam(
                                                                       getTabIndex());
                                                               param.songId = getSongID(null, index);
                                                               param.songName = getSongName(null,
                                                                       index);
                                                               param.singerId = m_showlistView
                                                                       .getValueInList(
                                                                               index,
                                                                               "songsterid");
                                                               param.singerName = getSingerName(
                                                                       null, index);
                                                               getOwnerController().requestCreate(
                                                                       IntonationPage.class, param);
                                                           }
                                                       };

    /**
     * Builds the row cell for record index in m_dataArr: the cover icon, the song name, a second
     * line with score, play count and size, and a right-hand area holding the singer name plus a
     * mic icon when the song's resource status is RESSTATUS_COMPLETE.
     */
    private EvShowListView.IOnAddItemListener           m_iOnAddItemListener = new EvShowListView.IOnAddItemListener() {

                                                           @Override
                                                           public void doOnAddItem(
                                                                   EvTableViewCell cell,
                                                                   ArrayList<Map<String, String>> m_dataArr,
                                                                   List<String> m_keyList,
                                                                   int index) {
                                                               int defaultIconId = DEFAULT_ICON_ID;
                                                               // The bitmap is decoded only to measure it; the
                                                               // cell's icon size becomes its width in pixels.
                                                               Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), defaultIconId);
                                                               cell.setIconSize(bitmap.getWidth());
                                                               String url = m_dataArr.get(index)
                                                                       .get("albumurl");
                                                               String songID = getSongID(
                                                                       m_dataArr, index);
                                                               // A record without "albumurl" gets a URL built from
                                                               // its song ID through EvUrlManager with "picsound"
                                                               // and "s".
                                                               if (null == url) {
                                                                   url = EvUrlManager
                                                                           .getRequestUrl(
                                                                                   "picsound",
                                                                                   "s",
                                                                                   songID);
                                                               }

                                                               // The loader receives the default icon id and the
                                                               // cell's icon view. Both callbacks cast exparam to
                                                               // Button and set its background, one from a resource
                                                               // id and the other from the loaded bitmap.
                                                               EvImageLoader
                                                                       .getInstance()
                                                                       .DisplayImage(
                                                                               url,
                                                                               new EvImageLoader.IImageLoaderEvent() {
                                                                                   @Override
                                                                                   public void onData(
                                                                                           int resID,
                                                                                           Object exparam) {
                                                                                       ((Button) exparam)
                                                                                               .setBackgroundResource(resID);
                                                                                   }

                                                                                   @Override
                                                                                   public void onData(
                                                                                           Bitmap bitmap,
                                                                                           Object exparam) {
                                                                                       ((Button) exparam)
                                                                                               .setBackgroundDrawable(new BitmapDrawable(bitmap));
                                                                                   }
                                                                               },
                                                                               defaultIconId,
                                                                               cell.getIconView());
                                                               // Song name comes from "songname", or from "s" when
                                                               // that field is missing.
                                                               cell.getCenterMainLabel()
                                                                       .setText(
                                                                               getSongName(
                                                                                       m_dataArr,
                                                                                       index));
                                                               // 加入中心第二行
                                                               String subLabel = "最高"
                                                                       + getScore(getMaxScoreString(
                                                                               m_dataArr, index))
                                                                       + "分"
                                                                       + "|"
                                                                       + "点唱"
                                                                       + getPlayNum(m_dataArr,
                                                                               index)
                                                                       + "次"
                                                                       + "|"
                                                                       + getFileSize(getFileSizeString(
                                                                               m_dataArr, index))
                                                                       + "MB";
                                                               // Example: maxscore "87.56", playnum "12" and
                                                               // filesize "3242518" give 最高87.6分|点唱12次|3.2MB.
                                                               cell.getCenterSubLabel().setText(
                                                                       subLabel);
                                                               // The first row measures its label and stores one
                                                               // pixel less; every later row reuses the stored
                                                               // value.
                                                               if(m_centerSubTextSize == 0f){
                                                                   m_centerSubTextSize = cell.getCenterSubLabel().getTextSize() - 1;
                                                               }
                                                               // getTextSize returns pixels, but setTextSize(float)
                                                               // takes sp, so the stored pixel value is divided by
                                                               // the factor from EvUIKit.getTextScaleDensity. For
                                                               // example, a 30 px label stores 29, and a factor of
                                                               // 2 sets 14.5 sp.
                                                               cell.getCenterSubLabel().setTextSize(m_centerSubTextSize / EvUIKit.getTextScaleDensity(getContext()));
                                                               
                                                               // 添加右侧自定义视图
                                                               LinearLayout customLayout = new LinearLayout(getContext());
                                                               customLayout.setOrientation(LinearLayout.HORIZONTAL);
                                                               // A new horizontal layout is made for each add and
                                                               // set as the accessory view, so the singer name and
                                                               // the mic icon are rebuilt every time.
                                                               cell.setCustomAccessoryView(customLayout);
                                                               
                                                               // 添加歌手名
                                                               TextView singerNameView = new TextView(getContext());
                                                               singerNameView.setText(getSingerName(m_dataArr, index));
                                                               // 适配
                                                               if(m_accessoryTextSize == 0f){
                                                                   // The singer text is measured once in the same way
                                                                   // and shrunk by one pixel before the sp conversion.
                                                                   m_accessoryTextSize = singerNameView.getTextSize() - 1;
                                                               }
                                                               singerNameView.setTextSize(m_accessoryTextSize / EvUIKit.getTextScaleDensity(getContext()));
                                                               customLayout.addView(singerNameView);
                                                               
                                                               //添加mic图标
                                                               int resID = ResManager.getInstance().getResIdWithSongId(songID, DataItem.RESTYPE_SONG);
                                                               // Only a resource id of 0 or more is queried. The
                                                               // query fills list, and the mic icon is added only
                                                               // when its first item has status RESSTATUS_COMPLETE.
                                                               if(resID >= 0){
                                                                   DataItem queryItem = new DataItem();
                                                                   queryItem.setResID(resID);
                                                                   ArrayList<DataItem> list = new ArrayList<DataItem>();
                                                                   ResManager.getInstance().QueryResInfo(queryItem, list, null, 0, 1);
                                                                   if (list.size() > 0) {
                                                                       EvLog.w("test", "status=" + list.get(0).getResStatus());
                                                                   }
                                                                   if (list.size() > 0
                                                                           && list.get(0).getResStatus() == DataItem.RESSTATUS_COMPLETE) {
                                                                       ImageView mic = new ImageView(getContext());
                                                                       mic.setBackgroundResource(R.drawable.mic);
                                                                       customLayout.addView(mic);
                                                                   }
                                                               }
                                                           }
                                                       };

    /**
     * Runs when the list view's footer asks for more; it fetches the next block without showing
     * the loading hint.
     */
    private EvShowListView.IListDataListener            m_iPushEndListener = new EvShowListView.IListDataListener() {
                                                           @Override
                                                           public void doOnData() {
                                                               getMoreResult();
                                                           }
                                                       };

    /**
     * Rebuilds the pager from category records in order, PAGE_ITEM_NUM tiles per page, and resets
     * the dot count to the new page count.
     */
    private void updateTypeList(
            ArrayList<Map<String, String>> list) {
        // 更新分类列表中的信息
        if (list == null || list.size() <= 0) {
            // A null or empty list leaves the current pages untouched, whether they are the
            // placeholder or an earlier category set.
            EvLog.e(LOG_TAG, "list is null or empty");
            return;
        }
        // 更新UI
        if (mPager != null) {
            // Removes the placeholder page from initWithDefaultValue, or the previous category
            // pages, before rebuilding.
            mPager.removeAllViews();
            int nSize = list.size();
            // Ceiling division: 10 records give (10 + 2) / 3 = 4 pages, holding 3, 3, 3 and 1
            // tiles.
            int nPages = (nSize + PAGE_ITEM_NUM - 1) / PAGE_ITEM_NUM;
            for (int i = 0; i < nPages; ++i) {
                RecommendAlbumPageView pageView = new RecommendAlbumPageView(getContext());
                Map<String, String> record = null;
                for (int j = 0; j < PAGE_ITEM_NUM; ++j) {
                    // Positions run through the records in order. On the last page the loop breaks
                    // at the first slot past the end, so for 10 records, i = 3 and j = 1 give nPos
                    // 10 and stop, and only the filled tiles are made visible.
                    int nPos = i * PAGE_ITEM_NUM + j;
                    if (nPos >= nSize) {
                        break;
                    }
                    record = list.get(nPos);
                    pageView.getAlbumView(j).setItemID(
                            record.get("soundaccuracytypeid"));
                    String itemUrl = record.get("typepicturefile");
                    String itemName = record.get("soundaccuracytypename");
                    pageView.getAlbumView(j).setItem(itemUrl, itemName);
                    pageView.getAlbumView(j).setVisibility(View.VISIBLE);
                    pageView.setOnItemClickListener(mItemClickListener);
                }
                mPager.addView(pageView);
            }
            // The dot count comes from the pager's real child count, which equals nPages.
            mPageDotControllerView.setSum(mPager.getChildCount());
        }else{
            EvLog.e(LOG_TAG, "mPager is null");
        }
    }
    
    /**
     * Shows one page of three placeholder tiles with no item IDs until a category reply arrives.
     * It needs mPager and mPageDotControllerView to exist, which onCreate ensures by calling it
     * after creating both.
     */
    private void initWithDefaultValue(){
        RecommendAlbumPageView pageView = new RecommendAlbumPageView(getContext());
        pageView.getAlbumView(0).setItem(R.drawable.recommend_album_bg, "推荐");
        pageView.getAlbumView(1).setItem(R.drawable.recommend_album_bg, "推荐");
        pageView.getAlbumView(2).setItem(R.drawable.recommend_album_bg, "推荐");
        pageView.getAlbumView(0).setVisibility(View.VISIBLE);
        pageView.getAlbumView(1).setVisibility(View.VISIBLE);
        pageView.getAlbumView(2).setVisibility(View.VISIBLE);
        mPageDotControllerView.setSum(1);
        mPager.addView(pageView);
    }
    
    @Override
    protected void onCreate(EvPageBase.EvPageParamBase pageParam) {
        super.onCreate(pageParam);
        View mainView;
        // Only a KGEPageParam carries a title; with any other param m_title stays null and
        // getTitleText uses the default.
        if (pageParam instanceof KGEPageParam) {
            m_title = ((KGEPageParam) pageParam).title;
        }
        // 关联视图
        mainView = View.inflate(getContext(), com.cynonex.MobileKTV.common.R.layout.mainsongpage_main, null);
        // 初始化searchview
        m_searchView = (SearchView) mainView.findViewById(R.id.searchview);
        // Search opens SubSongPage with sub ID "-1", type 1, the typed text in mExMsg, and this
        // page's title.
        m_searchView.setOnClickSearchBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EvSongListPageParam param = new EvSongListPageParam(getTabIndex());
                param.mTitleString = getTitleText();
                param.mSubIDString = "-1";
                param.type = 1;
                param.mExMsg = m_searchView.getSearchText();
                getOwnerController().requestCreate(SubSongPage.class, param);
            }
        });
        // The dot view is set up before the pager is filled because initWithDefaultValue sets its
        // sum.
        mPageDotControllerView = (EvPageDotControllerView) mainView.findViewById(R.id.songlist_page_dot_view);
        mPageDotControllerView.setDotResID(R.drawable.ktvme_huadongdian, R.drawable.ktvme_huadongdian_hl);
        mPageDotControllerView.setBackgroundResource(R.drawable.page_dot_bg);
        // 推荐总view
        LinearLayout recommentLayout = (LinearLayout) mainView.findViewById(R.id.songlist_recommendlayout);
        
        // 增加多个推荐分页view mPager
        mPager = new HorizontalPager(getContext());
        // The pager is created in code and added to the recommendation layout at full width and
        // height.
        recommentLayout.addView(mPager, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        //默认内容
        initWithDefaultValue();
        // Moves the dot highlight to whichever pager screen is now showing.
        mPager.setOnScreenSwitchListener(new HorizontalPager.OnScreenSwitchListener() {
            @Override
            public void onScreenSwitched(int screen) {
                if (null != mPageDotControllerView) {
                    mPageDotControllerView.setCurPos(screen);
                }
            }
        });
        m_showlistView = (EvShowListView) mainView.findViewById(R.id.showlistview);
        // The list view is configured before the listeners are attached; rows show no section icon
        // or rounded corners, and the selection is not saved.
        m_showlistView.setSectionReuseId(SECTION_REUSE_ID);
        m_showlistView.setIconEnable(false);
        m_showlistView.setRoundedEnable(false);
        m_showlistView.setFooterIcon(R.drawable.arrow_up, R.drawable.arrow_down);
        m_showlistView.setFooterString(
                getContext().getString(R.string.listview_footerview_push),
                getContext().getString(R.string.listview_footerview_release),
                getContext().getString(R.string.listview_footerview_refreshing),
                getContext().getString(R.string.listview_footerview_nomore));
        m_showlistView.setSaveSelected(false);
        // These three listeners connect the list view to this page: building each row, loading
        // more at the end of the list, and handling row taps.
        m_showlistView.setIAddItemListener(m_iOnAddItemListener);
        m_showlistView.setIOnPushEndListener(m_iPushEndListener);
        m_showlistView.setIOnClickListener(m_iOnClickListener);
        m_showlistView.setIOnGetExpandViewListener(null);
        m_showlistView.setNoticeRefreshIcon(R.drawable.refresh_list);
        // Pull-to-refresh turns the loading hint back on and requests again; startpos still
        // follows the current row count.
        m_showlistView.setIRefreshListListener(new EvShowListView.IListDataListener() {
            @Override
            public void doOnData() {
                m_ShowWaitDialogEnable = true;
                getResultList();
            }
        });
        // 设置切换布局
        setContentView(mainView);
        // loading框
        m_ProcessingHintView = new EvProcessingHintView(this.getContext());
    }

    @Override
    protected void onPause(EvPageBase.PauseReason reason) {
        super.onPause(reason);
        // 反注册全局数据监听事件
        DataProxy.getInstance().removeDataEventListener(m_dataListener);
        // On pause the keyboard is hidden and any visible loading hint is dismissed, so neither
        // stays over the page that replaces this one.
        m_searchView.hideSoftKeyBoard();
        if (m_ProcessingHintView != null) {
            m_ProcessingHintView.hide();
        }
    }

    @Override
    protected void onResume(EvPageBase.ResumeReason reason) {
        super.onResume(reason);
        // 不是标签根页面时才显示返回键
        m_topView.getLeftButton().setVisibility(View.GONE);
        // The back button shows only when the tab has a root page and that root is a different
        // page. For example, if the tab's root is found at index 5 and getPage(5) is not this
        // page, the button becomes visible.
        if (this.getTabIndex() >= 0) {
            int index = ((EvPageController) this.getOwnerController())
                    .findPageOfTabIndex(this.getTabIndex());
            if (index >= 0) {
                if (getOwnerController().getPage(index) != this) {
                    m_topView.getLeftButton().setVisibility(View.VISIBLE);
                }
            }
        }
        // Registration pairs with the removal in onPause, so this page handles replies only while
        // resumed. It is done before the requests below are sent.
        DataProxy.getInstance().addDataEventListener(m_dataListener);
        // Requests go out only while their flags are still set, which means on the first resume
        // and after a failed reply.
        if (m_isNeedToRefreshTypeList) {
            sendTypeListPackage();
        }
        if (m_isNeedToRefreshSongList) {
            getResultList();
        }
        // The top right button is handed to UserLoginButton on every resume.
        UserLoginButton.setButton(this, m_topView.getRightButton());
    }

    /**
     * Asks for 10 categories from position 1; the reply reaches the "D500" branch of
     * m_dataListener, which fills at most 4 pager pages from 10 records.
     */
    private void sendTypeListPackage() {
        RequestParam param = new RequestParam();
        param.mMsgID = "D500";
        param.mRequestMap.put("startpos", "1");
        param.mRequestMap.put("requestnum", "10");
        DataProxy.getInstance().requestData(param);
    }

    /**
     * Requests songs of category "-1". startpos is one past the rows already listed, so an empty
     * list asks from 1 and a list of 10 rows asks from 11.
     */
    private void getResultList() {
        RequestParam param = new RequestParam();
        param.mMsgID = MsgID.getDcIntonationListR();
        param.mRequestMap.put("soundaccuracytypeid", "-1");
        param.mRequestMap.put("startpos", String.valueOf(m_showlistView.getListCount() + 1));
        param.mRequestMap.put("requestnum", "10");
        DataProxy.getInstance().requestData(param);
        // The hint text is set on every call, but the hint is shown only when the flag is set.
        // Clearing the flag here means that later paging requests run without the hint.
        m_ProcessingHintView.setText("加载中...");

        if (m_ShowWaitDialogEnable == true) {
            m_showlistView.removeNoticeLable();
            m_ShowWaitDialogEnable = false;
            m_ProcessingHintView.show();
        }
    }

    /**
     * Clears the flag before requesting, so a load triggered from the footer never shows the hint,
     * even if the flag was still set.
     */
    private void getMoreResult() {
        m_ShowWaitDialogEnable = false;
        getResultList();
    }

    /**
     * With a null list the value is read from the list view's data, otherwise from the given
     * records. The long key "songid" is tried first, then "id", and null is returned if both are
     * missing.
     */
    private String getSongID(ArrayList<Map<String, String>> list, int index) {
        String id = null;
        if (list == null) {
            id = m_showlistView.getValueInList(index, "songid");
            if (id == null) {
                id = m_showlistView.getValueInList(index, "id");
            }
        } else {
            id = list.get(index).get("songid");
            if (id == null) {
                id = list.get(index).get("id");
            }
        }
        return id;
    }

    /**
     * Same lookup scheme: "songname" first, then "s".
     */
    private String getSongName(ArrayList<Map<String, String>> list, int index) {
        String name = null;
        if (list == null) {
            name = m_showlistView.getValueInList(index, "songname");
            if (name == null) {
                name = m_showlistView.getValueInList(index, "s");
            }
        } else {
            name = list.get(index).get("songname");
            if (name == null) {
                name = list.get(index).get("s");
            }
        }
        return name;
    }

    /**
     * Same lookup scheme: "songstername" first, then "g".
     */
    private String getSingerName(ArrayList<Map<String, String>> list, int index) {
        String singer = null;
        if (list == null) {
            singer = m_showlistView.getValueInList(index, "songstername");
            if (singer == null) {
                singer = m_showlistView.getValueInList(index, "g");
            }
        } else {
            singer = list.get(index).get("songstername");
            if (singer == null) {
                singer = list.get(index).get("g");
            }
        }
        return singer;
    }

    /**
     * Returns null for a null list; the add-item listener always passes its records. Reads
     * "maxscore", falling back to "score".
     */
    private String getMaxScoreString(ArrayList<Map<String, String>> list, int index) {
        String score = null;
        if (list == null) {
            // do nothing
        } else {
            score = list.get(index).get("maxscore");
            if (score == null) {
                score = list.get(index).get("score");
            }
        }
        return score;
    }

    /**
     * Returns null for a null list; otherwise reads "playnum", falling back to "play".
     */
    private String getPlayNum(ArrayList<Map<String, String>> list, int index) {
        String num = null;
        if (list == null) {
            // do nothing
        } else {
            num = list.get(index).get("playnum");
            if (num == null) {
                num = list.get(index).get("play");
            }
        }
        return num;
    }

    /**
     * Returns null for a null list; otherwise reads "filesize", falling back to "size".
     */
    private String getFileSizeString(ArrayList<Map<String, String>> list, int index) {
        String size = null;
        if (list == null) {
            // do nothing
        } else {
            size = list.get(index).get("filesize");
            if (size == null) {
                size = list.get(index).get("size");
            }
        }
        return size;
    }

    /**
     * Turns a byte count string into megabytes with one decimal place. Strings of 5 characters or
     * fewer give "0", and a trailing "M" is dropped first. The last four digits are cut and the
     * rest is divided by 100, which divides bytes by 1,000,000. Trace for "3242518": it is cut to
     * "324", divided to 3.24, and getScore returns "3.2".
     */
    private String getFileSize(String str) {
        // 3242518 Byte
        if (str == null || str.length() <= 5) {
            return "0";
        }
        int length = str.length();
        String tmp = str.substring(length - 1);
        if (tmp.equals("M")) {
            str = str.substring(0, length - 1);
            --length;
        }
        str = str.substring(0, length - 4);
        // What remains after the cut must parse as a float, or Float.valueOf throws
        // NumberFormatException.
        return getScore(String.valueOf(Float.valueOf(str) / 100));
    }

    /**
     * Divides by 1000 up to three times, moving the unit from B to KB, MB or GB. A result of 100
     * or more is returned as the float's own text, and a smaller one goes through getScore first.
     * For example, "1500000" becomes 1500 then 1.5 and gives "1.5MB", while "250000000" becomes
     * 250 and gives "250.0MB".
     */
    private String switchFileSize(String str) {
        float size = Float.valueOf(str);// 单位Byte
        String unit = "B";
        if (size > 1000) {
            size = size / 1000;
            unit = "KB";
        }
        if (size > 1000) {
            size = size / 1000;
            unit = "MB";
        }
        if (size > 1000) {
            size = size / 1000;
            unit = "GB";
        }
        if (size >= 100) {
            return size + unit;
        } else {
            return getScore(size + "") + unit;
        }
    }

    /**
     * Keeps one decimal place. It adds 0.1 when the second decimal digit is '5' or above, so
     * "87.56" and "87.55" give "87.6". Null, empty, strings without a '.', and
     * strings starting with '.' are returned unchanged. Any other input must parse as a float.
     */
    private String getScore(String score) {
        if (score == null || score.length() <= 0) {
            return score;
        }
        // indexOf returning -1 means no dot, and 0 means the dot comes first; both cases return
        // the input unchanged.
        if (score.indexOf('.') <= 0) {
            return score;
        }
        int length = score.length();
        char[] array = score.toCharArray();
        float value = Float.valueOf(score);
        int index = score.indexOf('.');
        // Only the second decimal digit is checked. With a single decimal, as in "3.2", nothing is
        // added.
        if (length - index > 2) {
            if (array[index + 2] >= '5') {
                value += 0.1;
            }
        }
        // The float's text is cut after the first decimal, which truncates. Adding 0.1 first turns
        // this into round-half-up, so "2.96" becomes about 3.06 and then "3.0".
        score = String.valueOf(value);
        array = score.toCharArray();
        length = score.length();
        index = score.indexOf('.');
        if (index > 0 && length - index > 2) {
            score = score.substring(0, index + 2);
        }
        return score;
    }

    @Override
    protected void onBackKeyClick() {
        // 如果是根页面，弹出对话框
        int index = ((EvPageController) this.getOwnerController())
                .findPageOfTabIndex(this.getTabIndex());
        // If this page is its tab's root page, the exit dialog opens instead of going back. When
        // no page is found for the tab and index is below 0, the key does nothing.
        if (index >= 0) {
            if (this.getOwnerController().getPage(index) == this) {
                ExitProgramDialog.getInstance(this.getOwnerController()).show();
            } else {
                super.onBackKeyClick();
            }
        }
    }
    
    /**
     * Page parameter carrying the title this page shows; the constructor always replaces the
     * field's default with the argument.
     */
    public static class KGEPageParam extends EvPage.EvPageParam {
        public String title = "练歌房";

        public KGEPageParam(int nTabIndex,String title) {
            super(nTabIndex);
            this.title = title;
        }
    }
    
    @Override
    protected String getTitleText() {
        // A null or empty title falls back to "练歌房", the same text as KGEPageParam's field
        // default.
        return m_title == null || m_title.length() <= 0 ? "练歌房" : m_title;
    }
    
    
}
