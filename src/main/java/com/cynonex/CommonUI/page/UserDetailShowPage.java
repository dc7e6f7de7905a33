/*
 * Shows the member's profile in a read-only UserDetailEditView and reloads it each time the page
 * resumes. onResume registers m_dataListener with the DataProxy singleton and calls
 * requestUserData, which sends query D104 with the customer id and the stored password digest,
 * then shows a processing hint guarded by a 10 s timeout task. When the D104 reply arrives, the
 * listener copies the body attributes into m_data and pushes it to the view. The header button
 * opens UserDetailModifyPage with that same m_data object. m_loadingState is shared by the
 * listener and the timeout task, so whichever runs first hides the hint.
 */
package com.cynonex.CommonUI.page;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;

import com.cynonex.CommonUI.view.EvPage;
import com.cynonex.CommonUI.view.UserDetailEditView;
import com.cynonex.EvFramework.EvUIKit.view.widget.EvProcessingHintView;
import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.EvFramework.util.EvPageBase;
import com.cynonex.EvFramework.util.EvToast;
import com.cynonex.common.Interfaces.IDataListener;
import com.cynonex.common.data.DataProxy;
import com.cynonex.common.data.RequestParam;
import com.cynonex.common.data.UserDetailData;
import com.cynonex.common.net.ResultPacket;
import com.cynonex.common.utils.EvAppState;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
*
* @brief 会员信息显示
*/
public class UserDetailShowPage extends EvPage {
    
    private static final String TAG = UserDetailShowPage.class.getSimpleName();
    /**
     * Milliseconds the background task in startTimeoutTask sleeps before it force-hides the hint.
     */
    private static final int TIMER_TIMEOUT = 10000; //超时时间10s
    // 页面参数类型
    public static class EvUserDetailPageParam  extends EvPage.EvPageParam {
        /**
         * Untyped payload; this page puts its own m_data instance here when opening the modify
         * page.
         */
        public Object Param =null;
        public EvUserDetailPageParam(int tabIndex, Object param) {
            super(tabIndex);
            Param =param;
        }
    }
    
    private Context m_context = null;
    private UserDetailEditView m_view = null;
    /**
     * One instance for the page's lifetime; each successful D104 reply overwrites its fields, and
     * the modify page receives a reference to it.
     */
    private UserDetailData m_data = null;
    
    private EvProcessingHintView m_ProcessingHintView = null;
    
    /**
     * Set true on every resume and cleared by the first requestUserData after it, so only one hint
     * and one timeout task are started per resume.
     */
    private boolean m_ShowWaitDialogEnable = true;
    /**
     * True while a D104 reply is awaited; whichever of the reply or the timeout finds it true
     * clears it and hides the hint.
     */
    private boolean m_loadingState = false;
    /**
     * False from onPause until the next onResume; showHintView checks it, so the hint cannot
     * appear on a paused page.
     */
    private boolean m_isPageEnable = true;
    
    @Override
    protected String getTitleText(){ return "会员信息"; }
    
    @Override
    protected void onCreate(EvPageBase.EvPageParamBase param) {
        
        super.onCreate(param);
        // The owner controller serves as the context for the hint view and for toasts.
        m_context = getOwnerController();
        
        // 初始化界面
        m_view = new UserDetailEditView(this.getContext());
        setContentView(m_view.getView());
        // Opened read-only; changes are made on UserDetailModifyPage.
        m_view.setEditMode(false);
        
        // 初始化数据
        m_data = new UserDetailData();
        
        // 头部右侧按钮，进入修改信息页面
        Button btn = m_topView.getRightButton();
        btn.setText("修改信息");
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // Passes a reference, so the modify page sees the last loaded values, or an empty
                // UserDetailData if no reply has arrived yet.
                EvUserDetailPageParam requestParam = new EvUserDetailPageParam(getTabIndex(),m_data);
                getOwnerController().requestCreate(UserDetailModifyPage.class, requestParam);
            }
        });
        
        // Created once here; it must exist before onResume runs, because requestUserData calls
        // setText on it without a null check.
        m_ProcessingHintView = new EvProcessingHintView(this.m_context);
        
    }
    
    private void requestUserData()
    {
        // 请求数据
        String passwdDigest = getContext().getSharedPreferences("EvUserInfo",
                                                                Context.MODE_PRIVATE).getString("password_digest",
                                                                                                "");
        
        RequestParam requestParam = new RequestParam();
        requestParam.mMsgID = "D104";// 用户信息查询
        requestParam.mRequestMap.put("customerid", EvAppState.getInstance().getCustomID());
        requestParam.mRequestMap.put("loginpsw", passwdDigest);
        
        EvLog.v("requestUserData");
        // The reply is delivered through m_dataListener, which onResume registers before calling
        // this method.
        DataProxy.getInstance().requestData(requestParam);
        m_ProcessingHintView.setText("加载中...");
        
        // 显示waitingView
        if (this.m_ShowWaitDialogEnable) {
            this.m_ShowWaitDialogEnable = false;
            this.showHintView();
            m_loadingState = true;
            this.startTimeoutTask();
        }
    }
    
    @Override
    protected void onResume(EvPageBase.ResumeReason reason) {
        
        // Re-enabled before the request so that showHintView, reached from requestUserData, is
        // allowed to show the hint.
        m_isPageEnable = true;
        super.onResume(reason);
        
        // 登记数据回调
        DataProxy.getInstance().addDataEventListener(m_dataListener);
        
        // 显示waitingView
        this.m_ShowWaitDialogEnable = true;
        
        // Runs on every resume, including a return from the modify page, so edited data is
        // reloaded.
        requestUserData();
        
        m_bottomView.setVisibility(View.GONE);
    }
    
    @Override
    protected void onPause(EvPageBase.PauseReason reason) {
        
        super.onPause(reason);
        // 注销数据回调
        DataProxy.getInstance().removeDataEventListener(m_dataListener);
        // 关闭waitingView
        this.hideHintView();
        
        m_isPageEnable = false;
    }
    
    private void showHintView() {
        
        // Shows the hint only on an enabled page and only if it is not already visible, which
        // avoids a second show call.
        if (this.m_isPageEnable && null != this.m_ProcessingHintView
            && false == this.m_ProcessingHintView.isShow()) {
            this.m_ProcessingHintView.show();
            EvLog.v(TAG, "SHOW HINT VIEW");
        }
        
    }
    
    private void hideHintView() {
        
        if ((null != this.m_ProcessingHintView) && (this.m_ProcessingHintView.isShow())) {
            this.m_ProcessingHintView.hide();
            EvLog.v(TAG, "HIDE HINT VIEW");
        }
    }
    
    /**
     * Sleeps on the thread pool, then onPostExecute runs the check on the UI thread. Example: if
     * the reply comes at 3 s, the listener has already cleared m_loadingState, so at 10 s nothing
     * happens; with no reply by 10 s the hint is hidden, and a late reply still fills the view.
     */
    private void startTimeoutTask() {
        
        new AsyncTask<Object, Object, Object>() {
            
            @Override
            protected Object doInBackground(Object... params) {
                
                try {
                    // An interrupt is swallowed below, so it only ends the wait early.
                    Thread.sleep(TIMER_TIMEOUT);
                }
                catch (InterruptedException e) {
                    
                }
                return null;
            }
            
            @Override
            protected void onPostExecute(Object result) {
                
                super.onPostExecute(result);
                
                // 超时自动处理
                if (m_loadingState) {
                    m_loadingState = false;
                    hideHintView();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * 消息监听器
     */
    public IDataListener m_dataListener = new IDataListener() {
        
        /**
         * 收到消息
         */
        @Override
        public void onDataEvent(int nEvent, ResultPacket recvInfo) {
            
            // 设置个人信息的request,返回的消息
            if (recvInfo.mMsgID.equals("D108")) {
                // A D108 reply only produces a toast; a non-zero nEvent means failure and shows
                // the server's message.
                if (nEvent != 0) {
                    EvToast.show(m_context, recvInfo.mErrorMsg, 0);
                }
                else {
                    EvToast.show(m_context, "修改会员信息成功", 0);
                }
            }
            else // 用户资料查询返回的消息
            if (recvInfo.mMsgID.equals("D104")) {
                
                // Cleared before hiding so the pending timeout task finds nothing to do.
                m_loadingState = false;
                hideHintView();
                if (nEvent != 0) {
                    
                    EvToast.show(m_context, recvInfo.mErrorMsg, 0);
                }
                else {
                    // success
                    m_data.sUserName = recvInfo.mXmlInfo.getBodyAttribute("loginname");
                    m_data.sNickName = recvInfo.mXmlInfo.getBodyAttribute("nickname");
                    // The reply supplies no password; the field is reset to null.
                    m_data.sPassword = null;
                    
                    m_data.sLevel = recvInfo.mXmlInfo.getBodyAttribute("gradeid");
                    m_data.sScore = recvInfo.mXmlInfo.getBodyAttribute("integral");
                    m_data.sExperience = recvInfo.mXmlInfo.getBodyAttribute("expvalue");
                    m_data.sFavoriteSinger = recvInfo.mXmlInfo.getBodyAttribute("favoritesongster");
                    m_data.sFavoriteSong = recvInfo.mXmlInfo.getBodyAttribute("favoritesong");
                    m_data.sPhone = recvInfo.mXmlInfo.getBodyAttribute("phoneno");
                    m_data.sEmail = recvInfo.mXmlInfo.getBodyAttribute("email");
                    
                    m_data.sQQ = recvInfo.mXmlInfo.getBodyAttribute("qq");
                    // sWeibo is filled from the "msn" attribute.
                    m_data.sWeibo = recvInfo.mXmlInfo.getBodyAttribute("msn");
                    
                    m_data.sRealName = recvInfo.mXmlInfo.getBodyAttribute("customername");
                    
                    // "0" maps to Male and "1" to Female; any other non-empty value, or a null or
                    // empty attribute, maps to KeepSecret.
                    String tmp = recvInfo.mXmlInfo.getBodyAttribute("sex");
                    if (tmp != null && tmp.length() > 0) {
                        m_data.sex = tmp.equals("0") ? UserDetailData.UserSex.Male
                                                                                      : tmp
                                                                                      .equals("1") ? UserDetailData.UserSex.Female
                                                                                                                                                                                                                                                                                                      : UserDetailData.UserSex.KeepSecret;
                    }
                    else {
                        m_data.sex = UserDetailData.UserSex.KeepSecret;
                    }
                    
                    // Gets null when the birthday attribute is missing, empty or unparsable.
                    m_data.dateBirthday = stringTodate(recvInfo.mXmlInfo
                                                       .getBodyAttribute("birthday"));
                    
                    m_view.showUserDetailData(m_data);
                    
                }
                
            }
            
        }
    };
    
    /**
     * Returns null for null or empty input, or when parsing with pattern "yyyy-MM-dd hh:mm:ss"
     * fails (the trace is printed). Otherwise it builds a new Date from the parsed year, month and
     * day fields, dropping the time of day.
     */
    public static Date stringTodate(String str)
    {
        Date date = null;
        if (str != null && str.length() > 0) {
            SimpleDateFormat fmtime = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            Date date2 = null;
            try {
                date2 = fmtime.parse(str);
            }
            catch (ParseException e) {
                e.printStackTrace();
                return date;
            }
            date = new Date(date2.getYear() + 1900, date2.getMonth(), date2.getDate());
        }
        return date;
    }
}
