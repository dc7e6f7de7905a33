/*
 * Shows a details page in one of two modes: a fixed five-line information screen, or, for a
 * recommended app, a list of title/content pairs fetched from the server. The page parameter's
 * type chooses the mode. onCreate builds an image above an EvTableView whose data source reads
 * m_dataArr and m_existData. In the recommend mode, onResume registers m_dataListener and sends a
 * D526 request with the app id. The listener loads the reply's picture into the image view, stores
 * the returned record list and reloads the table. onPause removes the listener, so replies that
 * arrive while paused are not handled by this page.
 */
package com.cynonex.CommonUI.page;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.CommonUI.view.EvPage;
import com.cynonex.EvFramework.EvUIKit.view.EvTableView;
import com.cynonex.EvFramework.EvUIKit.view.EvTableViewCell;
import com.cynonex.EvFramework.util.EvPageBase;
import com.cynonex.EvFramework.util.EvSkinManager;
import com.cynonex.EvFramework.util.EvToast;
import com.cynonex.common.Interfaces.IDataListener;
import com.cynonex.common.R;
import com.cynonex.common.data.DataProxy;
import com.cynonex.common.data.RequestParam;
import com.cynonex.common.net.ResultPacket;
import com.cynonex.common.net.download.EvImageLoader;
import com.cynonex.common.utils.EvAppState;

import java.util.ArrayList;
import java.util.Map;

public class SoftWareDetailShowPage extends EvPage
{
    /**
     * Header texts for sections 0 to 3 of the fixed mode. Section 3 is drawn in blue and, when
     * tapped, opens KME_DESC4_URL through an ACTION_VIEW intent.
     */
    private final static String KME_DESC1 = "示例网 版权所有";
    private final static String KME_DESC2 = "Copyright© 2012 sample-site.example. All Rights Reserved.";
    private final static String KME_DESC3 = "http://www.sample-site.example";
    private final static String KME_DESC4 = "免责声明";
    private final static String KME_DESC4_URL = "http://www.sample-site.example/agreement.html";

    /**
     * Kept as the base type but always cast to EvDetailPageParam, so the page must be opened with
     * an EvDetailPageParam or the casts in getTitleText, onResume and the data source throw
     * ClassCastException.
     */
    private EvPageBase.EvPageParamBase m_param = null;
    private Context m_context = null;
    private ImageView m_imageView = null;
    private EvTableView m_tableView = null;
    /**
     * Null until a D526 reply arrives; after that, one map per section, read with the keys "title"
     * for the header and "content" for the cell.
     */
    private ArrayList<Map<String, String>> m_dataArr = null;
    /**
     * True only after a reply with at least one record. It gates the cell text and stops onResume
     * from requesting again.
     */
    private boolean m_existData = false;
    private final static float FONT_SIZE_BIG = 20f;// 移动版权相关信息字体大小
    private final static int GAP_TITLE_TO_LEFT = 20;// 移动版权相关信息字体左边距
    /**
     * All cells share this one reuse id, so any dequeued cell is fully reconfigured in cellForRow.
     */
    private final static int SECTION_REUSE_ID = 10;// section的复用Id

    /**
     * 显示软件信息类型
     */
    private static enum AppTypeToShow
    {
        TYPE_KTVME, TYPE_RECOMMEND, // 推荐信息
    }

    @Override
    protected String getTitleText()
    {
        return ((EvDetailPageParam) m_param).title;
    }

    @Override
    protected void onCreate(EvPageBase.EvPageParamBase param)
    {
        super.onCreate(param);
        m_param = param;
        // The owner controller serves as the Context for the views, for the package query and for
        // starting the intent in jumpToUrl.
        m_context = this.getOwnerController();
        LinearLayout layout = (LinearLayout) EvSkinManager.inflate(R.layout.appdetailview_main);
        m_imageView = (ImageView) layout.findViewById(R.id.appImage);
        m_imageView.setImageResource(R.drawable.app_icon);
        m_tableView = new EvTableView(m_context);
        // Weight 1 lets the table take the space left below the image.
        layout.addView(m_tableView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT, 1));

        setContentView(layout);

        // Only installs the data source and listeners; the rows themselves come later, from the
        // request sent in onResume.
        this.prepareData();

        // The right button stays hidden, although onResume still sets its text from the room-bind
        // state.
        m_topView.getRightButton().setVisibility(View.GONE);// 隐藏绑定按钮
    }

    @Override
    protected void onResume(EvPageBase.ResumeReason reason)
    {
        super.onResume(reason);
        // The listener is registered only while the page is resumed, and the request is sent
        // after it (again on each resume until the details have come).
        DataProxy.getInstance().addDataEventListener(m_dataListener);
        if (!m_existData && ((EvDetailPageParam) m_param).type == AppTypeToShow.TYPE_RECOMMEND)
        {
            requestResult();
        }
        // The text is set again on every resume, so it follows any bind-state change made while
        // another page was on top.
        if (EvAppState.getInstance().isBindRoom())
        {
            m_topView.getRightButton().setText(R.string.room_binded);
        }
        else
        {
            m_topView.getRightButton().setText(R.string.room_unbinded);
        }

    }

    @Override
    protected void onPause(EvPageBase.PauseReason reason)
    {
        super.onPause(reason);
        // Paired with the add in onResume, so the DataProxy singleton stops calling this listener
        // while the page is paused.
        DataProxy.getInstance().removeDataEventListener(m_dataListener);
    }

    private void prepareData()
    {
        m_tableView.setDataSource(new EvTableView.EvTableViewDataSource()
        {
            @Override
            public int numberOfSection(EvTableView tableView)
            {
                // With no data there are five sections. The fixed mode never gets data, so it
                // always shows five headers with no rows.
                if (m_dataArr == null)
                    return 5;
                else
                    return m_dataArr.size();
            }

            @Override
            public int numberOfRow(EvTableView tableView, int section)
            {
                int result = 0;
                // Each section holds at most one row: none before data arrives, and one content
                // row after.
                if (m_dataArr == null)
                    result = 0;
                else
                    result = 1;
                return result;
            }

            @Override
            public View headerViewForSection(EvTableView tableView, final int section)
            {

                TextView textView = null;
                // A recommend page without data returns a null header here, so nothing is drawn
                // until the reply arrives.
                if (!m_existData && ((EvDetailPageParam) m_param).type == AppTypeToShow.TYPE_RECOMMEND)
                {

                }
                else
                {
                    textView = new TextView(m_context);
                    textView.setTextColor(Color.BLACK);
                    textView.setTextSize(FONT_SIZE_BIG);
                    if (((EvDetailPageParam) m_param).type == AppTypeToShow.TYPE_RECOMMEND)
                    {
                        // The header for section n is the "title" entry of record n.
                        textView.setText(m_dataArr.get(section).get("title"));
                    }
                    else
                    {
                        if (section == 0)
                        {
                            textView.setText(KME_DESC1);
                        }
                        else if (section == 1)
                        {
                            textView.setText(KME_DESC2);
                        }
                        else if (section == 2)
                        {
                            textView.setText(KME_DESC3);
                        }
                        else if (section == 3)
                        {
                            textView.setTextColor(Color.BLUE);
                            textView.setText(KME_DESC4);
                            textView.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    jumpToUrl(KME_DESC4_URL);
                                }
                            });
                        }
                        else if (section == 4)
                        {
                            // The version line is the label followed by the installed versionName;
                            // if the package lookup fails, only the label is shown.
                            String ver = "版本号：";
                            PackageManager pm = m_context.getPackageManager();
                            try
                            {
                                PackageInfo info = pm.getPackageInfo(m_context.getPackageName(), 0);
                                ver += info.versionName;
                            }
                            catch (PackageManager.NameNotFoundException e)
                            {
                                e.printStackTrace();
                            }
                            textView.setText(ver);
                        }

                    }
                    // This left padding applies to every header built in this branch.
                    textView.setPadding(GAP_TITLE_TO_LEFT, 0, 0, 0);// 标题左边距
                }
                return textView;

            }

            @Override
            public View footerViewForSection(EvTableView tableView, int section)
            {
                return null;
            }

            @Override
            public EvTableViewCell cellForRow(EvTableView tableView, int section, final int row)
            {
                // Cells are reused by id. A new cell is created only when none is free, and its
                // four expand views are cleared once at that point.
                EvTableViewCell cell = tableView.dequeueReusableCellWithIdentifier(SECTION_REUSE_ID);
                if (cell == null)
                {
                    cell = new EvTableViewCell(m_context);
                    cell.reuseId = SECTION_REUSE_ID;
                    cell.setExpandViewLeft(null);
                    cell.setExpandViewTop(null);
                    cell.setExpandViewRight(null);
                    cell.setExpandViewBottom(null);

                }

                // The settings below run on every call, so they also hold for reused cells.
                cell.setIconViewReserveSpace(false);
                // This is never true in the fixed mode, but that mode has no rows anyway.
                if (m_existData)
                {
                    Map<String, String> map = m_dataArr.get(section);
                    cell.getCenterMainLabel().setText(map.get("content"));
                }

                // Cells are display-only: no accessory, not clickable, and the select and deselect
                // listeners below do nothing.
                cell.getAccessoryView().setVisibility(View.INVISIBLE);
                cell.setClickable(false);

                return cell;
            }
        });
        m_tableView.setOnSelectCellListener(new EvTableView.OnSelectCellListener()
        {
            @Override
            public void onSelectCell(EvTableView tableView, int section, int row,
                    EvTableView.EvTableViewCellStatus cellStatus)
            {
            }
        });
        m_tableView.setOnDeselectCellListener(new EvTableView.OnDeselectCellListener()
        {
            @Override
            public void onDeselectCell(EvTableView tableView, int section, int row,
                    EvTableView.EvTableViewCellStatus cellStatus)
            {
            }
        });
    }

    private IDataListener m_dataListener = new IDataListener()
    {
        @Override
        public void onDataEvent(int nEvent, ResultPacket recvInfo)
        {
            // Only replies with message id D526 are handled; all others pass by. A nonzero event
            // shows the server's error message as a toast.
            if (recvInfo.mMsgID.equals("D526"))
            {
                if (nEvent != 0)
                {
                    EvToast.show(m_context, recvInfo.mErrorMsg, 0);
                }
                else
                {
                    // Loads the "apppicurl" picture into m_imageView. The image view is passed as
                    // the extra parameter, and both callbacks cast it back to ImageView;
                    // R.drawable.app_icon is passed along as the resource the int callback can
                    // set.
                    EvImageLoader.getInstance().DisplayImage(recvInfo.mXmlInfo.getBodyAttribute("apppicurl"),
                            new EvImageLoader.IImageLoaderEvent()
                            {
                                @Override
                                public void onData(int resId, Object exparam)
                                {
                                    ((ImageView) exparam).setImageResource(resId);
                                }

                                @Override
                                public void onData(Bitmap bitmap, Object param)
                                {
                                    ((ImageView) param).setImageBitmap(bitmap);
                                }
                            }, R.drawable.app_icon, m_imageView);
                    // The list is stored even when it is empty, but m_existData is set and the
                    // table reloaded only when it holds at least one record.
                    m_dataArr = recvInfo.mXmlInfo.getRecordList();
                    if (m_dataArr.size() > 0)
                    {
                        m_existData = true;
                        m_tableView.reloadData();
                    }

                }

            }
        }
    };

    private void requestResult()
    {
        RequestParam requestParam = new RequestParam();
        requestParam.mMsgID = "D526";
        // The app id is set by requestDetailWithAppId; for params built by requestSelf it stays
        // the empty string.
        requestParam.mRequestMap.put("appid", ((EvDetailPageParam) m_param).AppId);
        DataProxy.getInstance().requestData(requestParam);
    }

    /**
     * Carries what the page reads: title for the top bar, AppId for the request and type for the
     * mode. The page never reads ExParam.
     */
    public static class EvDetailPageParam extends EvPage.EvPageParam
    {
        public String title = "";
        public String AppId = "";
        public AppTypeToShow type = AppTypeToShow.TYPE_KTVME;
        public Object ExParam = null;/* 扩展参数 */

        /**
         * 功能信息
         * 
         * @param tabIndex 参数1
         * @param title 参数2
         */
        public static EvDetailPageParam requestSelf(int tabIndex, String title)
        {
            // Builds a fixed-mode param; AppId stays empty because that mode sends no request.
            EvDetailPageParam param = new EvDetailPageParam(tabIndex);
            param.tabIndex = tabIndex;
            param.title = title;
            param.type = AppTypeToShow.TYPE_KTVME;
            return param;
        }

        /**
         * 推荐信息
         * 
         * @param tabIndex 参数1
         * @param appId 参数2
         * @param title 参数3
         */
        public static EvDetailPageParam requestDetailWithAppId(int tabIndex, String appId, String title)
        {
            // Builds a recommend-mode param, whose AppId is sent as "appid" in the D526 request.
            EvDetailPageParam param = new EvDetailPageParam(tabIndex);
            param.tabIndex = tabIndex;
            param.AppId = appId;
            param.title = title;
            param.type = AppTypeToShow.TYPE_RECOMMEND;
            return param;
        }

        public EvDetailPageParam(int tabIndex)
        {
            super(tabIndex);
        }
    }

    private void jumpToUrl(String depurl)
    {
        // Hands the URL to whatever activity handles ACTION_VIEW for it; if none can,
        // startActivity throws ActivityNotFoundException.
        Uri uri = Uri.parse(depurl);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        getOwnerController().startActivity(it);
    }
}
