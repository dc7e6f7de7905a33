/*
 * Lets the user change their member details and send them to the server. onCreate fills a
 * UserDetailEditView from the UserDetailData passed in the page parameter, then wires the commit,
 * phone-change and password buttons. Commit sends a D108 request with the stored password digest
 * and closes the page. m_dataListener handles D108 replies by showing a toast and saving the
 * nickname, and D104 replies by refilling the view. A D104 reload is sent on resume only after the
 * phone-number page has been opened, which the static m_refreshFlag tracks.
 */
package com.cynonex.CommonUI.page;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

import com.cynonex.CommonUI.view.EvPage;
import com.cynonex.CommonUI.view.UserDetailEditView;
import com.cynonex.EvFramework.util.EvPageBase;
import com.cynonex.EvFramework.util.EvToast;
import com.cynonex.common.Interfaces.IDataListener;
import com.cynonex.common.data.DataProxy;
import com.cynonex.common.data.RequestParam;
import com.cynonex.common.data.UserDetailData;
import com.cynonex.common.net.ResultPacket;
import com.cynonex.common.utils.EvAppState;

/**
 * 用户编辑资料页面
 * 
 */
public class UserDetailModifyPage extends EvPage
{
    private Context m_context = null;
    private UserDetailEditView m_view = null;
    /**
     * m_data is filled from D104 replies, m_newData holds the values last committed, and m_oldData
     * holds the details passed in.
     */
    private UserDetailData m_data = null;
    private UserDetailData m_newData = null;
    private UserDetailData m_oldData = null;
    /**
     * Static, so all instances of this page share it. It is set when the phone page is opened and
     * cleared on the next resume, which then reloads.
     */
    private static boolean m_refreshFlag = false;

    @Override
    protected String getTitleText()
    {
        return "会员信息修改";
    }

    @Override
    protected void onCreate(EvPageBase.EvPageParamBase param)
    {
        super.onCreate(param);
        m_context = this.getOwnerController();
        m_view = new UserDetailEditView(this.getContext());
        setContentView(m_view.getView());
        m_view.setEditMode(true);
        // The parameter must be an EvUserDetailPageParam whose Param is a UserDetailData, or this
        // cast throws ClassCastException.
        m_oldData = (UserDetailData) ((UserDetailShowPage.EvUserDetailPageParam) param).Param;

        m_view.modifyUserDetailData(m_oldData);
        m_view.setCommitClickListener(onCommitClickListener);
        m_view.setModifyPhoneNoClickListener(onModifyPhoneNoClickListener);
        m_data = new UserDetailData();
        Button btn = m_topView.getRightButton();
        btn.setText("修改密码");
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The password-change page opens in the same tab as this one.
                getOwnerController().requestCreate(UserModifyPasswdPage.class,
                        new UserRegisterBasePage.UserRegisterPageParam(getTabIndex()));
            }
        });
    }

    @Override
    protected void onResume(EvPageBase.ResumeReason reason)
    {
        super.onResume(reason);
        DataProxy.getInstance().addDataEventListener(m_dataListener);
        if (m_refreshFlag)
        {
            m_refreshFlag = false;
            requestUserData();
        }
        // Hides the bottom bar on every resume.
        m_bottomView.setVisibility(View.GONE);
    }

    @Override
    protected void onPause(EvPageBase.PauseReason reason)
    {
        super.onPause(reason);
        DataProxy.getInstance().removeDataEventListener(m_dataListener);
        // Hides the soft keyboard whenever the page pauses.
        m_view.hideSoftKeyBoard(getOwnerController());
    }

    private void requestUserData()
    {
        // The customer id and the saved password digest identify the user; a missing digest is
        // sent as an empty string.
        SharedPreferences setting = this.getContext().getSharedPreferences("EvUserInfo", Context.MODE_PRIVATE);
        String strPasswdDigest = setting.getString("password_digest", "");

        RequestParam requestParam = new RequestParam();
        requestParam.mMsgID = "D104";
        requestParam.mRequestMap.put("customerid", EvAppState.getInstance().getCustomID());
        requestParam.mRequestMap.put("loginpsw", strPasswdDigest);
        DataProxy.getInstance().requestData(requestParam);
    }

    private View.OnClickListener onCommitClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // The edited values stay in m_newData so the D108 success handler can save the
            // nickname.
            m_newData = m_view.readUserDetailData();
            SharedPreferences setting = getContext().getSharedPreferences("EvUserInfo", Context.MODE_PRIVATE);
            String strPasswdDigest = setting.getString("password_digest", "");

            RequestParam requestParam = new RequestParam();
            requestParam.mMsgID = "D108";
            requestParam.mRequestMap.put("customerid", EvAppState.getInstance().getCustomID());
            requestParam.mRequestMap.put("loginpsw", strPasswdDigest);
            requestParam.mRequestMap.put("nickname", m_newData.sNickName);
            // Sex is sent as null for KeepSecret, "0" for Male and "1" for any other value.
            String sex = m_newData.sex == UserDetailData.UserSex.KeepSecret ? null
                    : (m_newData.sex == UserDetailData.UserSex.Male ? "0" : "1");
            requestParam.mRequestMap.put("sex", sex);
            // The phone number is read from the view, not from m_newData.
            requestParam.mRequestMap.put("phoneno", m_view.getPhoneNo());
            requestParam.mRequestMap.put("email", m_newData.sEmail);
            requestParam.mRequestMap.put("customername", m_newData.sRealName);
            requestParam.mRequestMap.put("msn", m_newData.sWeibo);
            String strBirth = "";
            // For example, a year field of 1990, a month field of 4 and a date of 7 give
            // "1990-05-07": the month is shifted up by one, and month and day are zero-padded to
            // two digits. Without a birthday, an empty string is sent.
            if (m_newData.dateBirthday != null)
            {
                strBirth = String.format("%d-%02d-%02d", m_newData.dateBirthday.getYear(), m_newData.dateBirthday.getMonth() + 1,
                        m_newData.dateBirthday.getDate());
                requestParam.mRequestMap.put("birthday", strBirth);
            }
            else
            {
                requestParam.mRequestMap.put("birthday", strBirth);
            }

            requestParam.mRequestMap.put("qq", m_newData.sQQ);
            requestParam.mRequestMap.put("favoritesongster", m_newData.sFavoriteSinger);
            requestParam.mRequestMap.put("favoritesong", m_newData.sFavoriteSong);
            DataProxy.getInstance().requestData(requestParam);
            // The page closes right after sending, without waiting for the reply.
            finish();

        }
    };

    private View.OnClickListener onModifyPhoneNoClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            UserRegisterBasePage.UserRegisterPageParam param = new UserRegisterBasePage.UserRegisterPageParam(getTabIndex());
            param.mBindMode = UserRegisterBasePage.BindMode.BM_RebindPhoneNum;
            param.mCustomIDString = EvAppState.getInstance().getCustomID();
            getOwnerController().requestCreate(UserRegisterPhoneNumberPage.class, param);
            // Set after the request, so coming back to this page triggers a D104 reload that picks
            // up the new number.
            m_refreshFlag = true;
        }
    };

    private IDataListener m_dataListener = new IDataListener()
    {
        @Override
        public void onDataEvent(int nEvent, ResultPacket recvInfo)
        {
            // On D108 success, only the nickname is saved locally, under "nickname" in the same
            // preferences file.
            if (recvInfo.mMsgID.equals("D108"))
            {
                if (nEvent != 0)
                {
                    EvToast.show(m_context, recvInfo.mErrorMsg, 0);
                }
                else
                {
                    EvToast.show(m_context, "修改会员信息成功", 0);

                    SharedPreferences setting = getContext().getSharedPreferences("EvUserInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = setting.edit();
                    String strNickName = m_newData.sNickName;
                    editor.putString("nickname", strNickName);
                    // commit() writes the change synchronously before returning.
                    editor.commit();

                }

            }
            else if (recvInfo.mMsgID.equals("D104"))
            {
                if (nEvent != 0)
                {
                    EvToast.show(m_context, recvInfo.mErrorMsg, 0);
                }
                else
                {
                    m_data.sUserName = recvInfo.mXmlInfo.getBodyAttribute("loginname");
                    m_data.sNickName = recvInfo.mXmlInfo.getBodyAttribute("nickname");
                    m_data.sFavoriteSinger = recvInfo.mXmlInfo.getBodyAttribute("favoritesongster");
                    m_data.sFavoriteSong = recvInfo.mXmlInfo.getBodyAttribute("favoritesong");
                    m_data.sPhone = recvInfo.mXmlInfo.getBodyAttribute("phoneno");
                    m_data.sEmail = recvInfo.mXmlInfo.getBodyAttribute("email");
                    m_data.sQQ = recvInfo.mXmlInfo.getBodyAttribute("qq");
                    m_data.sWeibo = recvInfo.mXmlInfo.getBodyAttribute("msn");
                    m_data.sRealName = recvInfo.mXmlInfo.getBodyAttribute("customername");
                    String tmp = recvInfo.mXmlInfo.getBodyAttribute("sex");
                    // A reply sex of "0" maps to Male and "1" to Female; anything else, including
                    // null or empty, maps to KeepSecret.
                    if (tmp != null && tmp.length() > 0)
                    {
                        m_data.sex = tmp.equals("0") ? UserDetailData.UserSex.Male
                                : (tmp.equals("1") ? UserDetailData.UserSex.Female : UserDetailData.UserSex.KeepSecret);
                    }
                    else
                    {
                        m_data.sex = UserDetailData.UserSex.KeepSecret;
                    }
                    m_data.dateBirthday = UserDetailShowPage.stringTodate(recvInfo.mXmlInfo.getBodyAttribute("birthday"));
                    // Refills the view from the reloaded details.
                    m_view.modifyUserDetailData(m_data);
                }
            }
        }
    };
}
