/*
 * Quick registration with a user name and a password, each 6 to 20 characters long. LengthFilter
 * enforces the maximum while typing; the minimum is checked on click. A valid click shows a
 * processing hint and sends D100 with the login name and the toMd5 digest of the password. The
 * listener, registered on resume and removed on pause, handles only D100: on error it hides the
 * hint and shows the server message, and on success it shows a toast and finishes. onDestroy hides
 * the hint, if one was created, and the keyboard.
 */
package com.cynonex.CommonUI.page;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.cynonex.CommonUI.view.EvPage;
import com.cynonex.EvFramework.EvUIKit.view.widget.EvProcessingHintView;
import com.cynonex.EvFramework.util.EvPageBase;
import com.cynonex.EvFramework.util.EvSkinManager;
import com.cynonex.EvFramework.util.EvToast;
import com.cynonex.common.Interfaces.IDataListener;
import com.cynonex.common.R;
import com.cynonex.common.data.DataProxy;
import com.cynonex.common.data.MD5Convert;
import com.cynonex.common.data.RequestParam;
import com.cynonex.common.net.ResultPacket;

/**
 * 快速注册页
 * 
 */

public class UserQuickRegisterPage extends EvPage {
    
    // 用于保存用户输入的文本框
    private EditText          mRegisterUserName  = null;
    /**
     * The raw password is kept only in this field; only its digest is sent.
     */
    private EditText          mRegisterPasswd    = null;
    
    private Button            mRegister          = null;
    
    private static final int  USER_NAME_LENGTH_MIN = 6;
    private static final int  USER_NAME_LENGTH_MAX = 20;
    private static final int  PASSWORD_LENGTH_MIN  = 6;
    private static final int  PASSWORD_LENGTH_MAX  = 20;
    
    // 输入框文本变化的监听器（不做处理）
    private TextWatcher  mRegisterTextChangeListener = new TextWatcher() {
        
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        public void beforeTextChanged(CharSequence s, int start,
                int count, int after) {

        }

        public void afterTextChanged(Editable s) {

        }
    };
    
    // 注册按钮被点击时的监听器
    private View.OnClickListener mRegisterOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Example: a 5-character name with an 8-character password fails the check, shows a
            // toast and sends nothing.
            int nameLen = mRegisterUserName.getText().length();
            int passwdLen = mRegisterPasswd.getText().length();
            
            if (nameLen < USER_NAME_LENGTH_MIN || passwdLen < PASSWORD_LENGTH_MIN) {
                EvToast.show(getContext(), "用户名或密码长度不够");
                return;
            }

            // 显示注册提示框
            showHintView(R.string.UserQuickRegisterPage_hintText);
            String username = mRegisterUserName.getText().toString();
            String password = mRegisterPasswd.getText().toString();
            String passwdDigest = MD5Convert.toMd5(password);

            // 请求注册
            RequestParam param = new RequestParam();
            param.mMsgID = "D100";
            param.mRequestMap.put("loginname", username);
            param.mRequestMap.put("loginpsw", passwdDigest);
            
            // The result arrives through mDataListener, which is only registered while the page is
            // resumed.
            DataProxy.getInstance().requestData(param);
        }
    };
    
    /** 保存ProcessingHintView对象，用于显示提示框 */
    private EvProcessingHintView mProcessingHintView   = null;  
    
    /** 响应注册成功与失败的监听器 */
    private IDataListener mDataListener = new IDataListener() {
        
        @Override
        public void onDataEvent(int nErrorCode, ResultPacket recvInfo) {

            // Ignores null packets and all other message ids.
            if (recvInfo != null && "D100".equals(recvInfo.mMsgID))
            {
                if (nErrorCode != 0) {
                    // The hint is hidden only on error, so the user can correct the input and
                    // retry; the success path leaves it to onDestroy.
                    hideHintView();
                    EvToast.show(getContext(), recvInfo.mErrorMsg, 0);
                } else {
                    EvToast.show(getContext(), "注册成功", 1);
                    finish();
                }
            }
        }
    };
    
    @Override
    protected String getTitleText(){ return EvSkinManager.getResources().getString(R.string.UserQuickRegisterPage_title); }
    
    @Override
    protected void onCreate(EvPageBase.EvPageParamBase param) {
        
        super.onCreate(param);
        
        m_topView.getRightButton().setVisibility(View.GONE);
        
        // 隐藏底部
        setBottomViewVisible(false);
        
        // 设置页面
        setContentView(R.layout.user_quick_register_page);
        
        // 设置用户名
        mRegisterUserName = (EditText) findViewById(R.id.register_username);
        mRegisterUserName.addTextChangedListener(mRegisterTextChangeListener);
        // Caps input at 20 characters as the user types; the 6-character minimum is checked only
        // in the click listener.
        mRegisterUserName.setFilters(new InputFilter[] { new InputFilter.LengthFilter(USER_NAME_LENGTH_MAX) });
        
        // 设置密码
        mRegisterPasswd = (EditText) findViewById(R.id.register_password);
        mRegisterPasswd.addTextChangedListener(mRegisterTextChangeListener);
        mRegisterPasswd.setFilters(new InputFilter[] { new InputFilter.LengthFilter(PASSWORD_LENGTH_MAX) });
        
        // 获取注册按钮
        mRegister = (Button) findViewById(R.id.register);
        mRegister.setOnClickListener(mRegisterOnClickListener);
    }
    
    @Override
    protected void onResume(EvPageBase.ResumeReason reason) {
        
        super.onResume(reason);
        
        // 弹出软键盘
        InputMethodManager inputMethodManager = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flips the keyboard state so it is shown when the page opens.
        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        
        // 注册消息监听器
        DataProxy.getInstance().addDataEventListener(mDataListener);
    }

    @Override
    protected void onPause(EvPageBase.PauseReason reason) {
        
        super.onPause(reason);
        // 移除数据监听器
        DataProxy.getInstance().removeDataEventListener(mDataListener);
    }
    
    @Override
    protected void onDestroy()
    {
        // The hint is null if register was never clicked.
        if (null != mProcessingHintView)
        {
            mProcessingHintView.hide();
        }
        
        hideInputMethod();
        
        super.onDestroy();
    }
    
    /**
     * Creates the hint on first use and reuses it afterwards; the message is looked up through
     * EvSkinManager each time.
     */
    private void showHintView(int stringId) {

        String msg = EvSkinManager.getResources().getString(stringId);

        if (mProcessingHintView == null) {
            mProcessingHintView = new EvProcessingHintView(this.getContext());
        }

        mProcessingHintView.setText(msg);
        mProcessingHintView.show();
    }

    private void hideHintView() {

        if (null != mProcessingHintView) {
            mProcessingHintView.hide();
        }
    }
    
    /**
     * 隐藏输入法
     */
    private void hideInputMethod() {
        
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);                
        // Uses the owner controller's current focus; if nothing has focus, the keyboard is left as
        // it is.
        View focusView = getOwnerController().getCurrentFocus();
        if (focusView != null) {
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            focusView.clearFocus();
        }
    }
}
