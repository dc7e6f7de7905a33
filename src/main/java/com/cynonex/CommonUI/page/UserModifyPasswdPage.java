/*
 * Password-change page. The finish button checks that both fields hold at least 6 characters, then
 * sends D106 with the customer id and the toMd5 digests of the old and new passwords. The listener
 * is registered on resume and removed on pause. On a successful D106 reply it stores the new
 * password's digest under "password_digest" in the "EvUserInfo" preferences and removes
 * "password". It then finishes every page in the inherited mParam.mRegisterPages, and finally this
 * page.
 */
package com.cynonex.CommonUI.page;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cynonex.CommonUI.view.EvPage;
import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.EvFramework.util.EvPageBase;
import com.cynonex.EvFramework.util.EvToast;
import com.cynonex.common.Interfaces.IDataListener;
import com.cynonex.common.R;
import com.cynonex.common.data.DataProxy;
import com.cynonex.common.data.MD5Convert;
import com.cynonex.common.data.RequestParam;
import com.cynonex.common.net.ResultPacket;
import com.cynonex.common.utils.EvAppState;

public class UserModifyPasswdPage extends UserRegisterBasePage {

    private Button  mFinishButton    = null;

    private TextView mUserName = null;
    private EditText mOldPasswdEditText    = null;

    /**
     * Holds the new password; the listener reads it again when the reply arrives, so its text at
     * that moment is what gets stored.
     */
    private EditText mFirstPasswdEditText  = null;

    /** 响应密码修改成功与失败的监听器 */
    private IDataListener mDataListener = new IDataListener() {

        @Override
        public void onDataEvent(int nErrorCode, ResultPacket recvInfo) {

            // Only D106 replies are handled; a non-zero code shows the server's error message and
            // keeps the page open.
            if (recvInfo.mMsgID.equals("D106")) {
                if (nErrorCode == 0) {

                    // success
                    EvToast.show(getContext(), "密码修改成功", 0);

                    // Read when the reply arrives, not when the request was sent.
                    String newPwd = mFirstPasswdEditText.getText().toString();
                    SharedPreferences info = getContext().getSharedPreferences("EvUserInfo",
                        Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = info.edit();
                    EvLog.v("===========newpwd updated");
                    // With an empty field nothing is changed, and the commit below writes no
                    // edits.
                    if (newPwd != null && newPwd.length() > 0) {
                    	editor.remove("password");
                        editor.putString("password_digest", MD5Convert.toMd5(newPwd));
                    }
                    
                    editor.commit();
                    
                    // mParam was set by UserRegisterBasePage.onCreate; every related page recorded
                    // there is closed before this one.
                    for (EvPage page : mParam.mRegisterPages)
                    {
                    	page.finish();
                    }
                    
                    finish();
                } else {
                    EvToast.show(getContext(), recvInfo.mErrorMsg, 0);
                }
            }
        }
    };
    
    /**
     * Checks the old password first and then the new one; the first field under 6 characters
     * triggers the single toast and a false result. Example: an old password of 5 characters shows
     * the toast, and the new password is not checked.
     */
    private boolean isValidInput() {

        if (mOldPasswdEditText.getText().length() < 6) {
            EvToast.show(getContext(), "密码长度不能少于6位", 0);
        } else if (mFirstPasswdEditText.getText().length() < 6) {
            EvToast.show(getContext(), "密码长度不能少于6位", 0);
        } else {
            return true;
        }

        return false;
    }

    @Override
    protected void onCreate(EvPageBase.EvPageParamBase param) {

        super.onCreate(param);

        View view = setContentView(R.layout.user_modify_passwd_page);

        mFinishButton = (Button) view.findViewById(R.id.user_modify_finish_btn);

        mUserName = (TextView) view.findViewById(R.id.textviewusername);
        mUserName.setTextColor(Color.BLACK);
        mOldPasswdEditText = (EditText) view.findViewById(R.id.user_modify_passwd_old_edit);

        mFirstPasswdEditText = (EditText) view.findViewById(R.id.user_modify_passwd_first_edit);

        // 完成修改按钮
        mFinishButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isValidInput()) {
                    // 发出修改密码请求
                    RequestParam param = new RequestParam();
                    param.mMsgID = "D106";
                    param.mRequestMap.put("customerid", EvAppState.getInstance().getCustomID());
                    param.mRequestMap.put("customeroldpsw", MD5Convert.toMd5(mOldPasswdEditText
                        .getText().toString()));
                    param.mRequestMap.put("customernewpsw", MD5Convert.toMd5(mFirstPasswdEditText
                        .getText().toString()));
                    DataProxy.getInstance().requestData(param);

                }
            }
        });
        
        // This page has no header action, so the right button is hidden but keeps its space.
        m_topView.getRightButton().setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onResume(EvPageBase.ResumeReason reason) {

        super.onResume(reason);

        // 添加数据监听器
        DataProxy.getInstance().addDataEventListener(mDataListener);

        // Focus goes to the old-password field before the keyboard is toggled, so typing starts
        // there.
        mOldPasswdEditText.requestFocus();
        
        mUserName.setText(EvAppState.getInstance().getUserName());
        EvLog.v("username = "+ EvAppState.getInstance().getUserName());
        
        // 强制弹出键盘
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state; it shows the keyboard when it is hidden.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    protected void onPause(EvPageBase.PauseReason reason) {

        super.onPause(reason);

        // 移除数据监听器
        DataProxy.getInstance().removeDataEventListener(mDataListener);

        // Hides the keyboard for the windows of both password fields when the page pauses.
        InputMethodManager imm = (InputMethodManager) getOwnerController().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mOldPasswdEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mFirstPasswdEditText.getWindowToken(), 0);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }
    
    @Override
    protected String getTitleText(){ return "修改密码"; }

}
