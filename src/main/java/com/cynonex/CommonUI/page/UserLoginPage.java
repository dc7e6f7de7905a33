/*
 * Signs a member in against the data service and keeps the session. onCreate wires the two buttons
 * and prefills the user name from the EvUserInfo preferences, and login checks both fields, shows
 * a processing hint and sends D102. mDataListener is attached only between onResume and onPause.
 * It takes the D102 reply, stores the session and asks D104 for profile data. The D104 reply,
 * accepted only while mWaitUserData is set, closes the page with mLoginSuccess true, and onDestroy
 * then hands the outcome to the listener given in UserLoginPageParam.
 */
package com.cynonex.CommonUI.page;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import com.cynonex.CommonUI.view.EvPage;
import com.cynonex.EvFramework.EvUIKit.view.widget.EvProcessingHintView;
import com.cynonex.EvFramework.util.EvPageBase;
import com.cynonex.EvFramework.util.EvSkinManager;
import com.cynonex.EvFramework.util.EvToast;
import com.cynonex.common.EvShare.EvShare;
import com.cynonex.common.Interfaces.IDataListener;
import com.cynonex.common.R;
import com.cynonex.common.data.DataProxy;
import com.cynonex.common.data.MD5Convert;
import com.cynonex.common.data.RequestParam;
import com.cynonex.common.net.ResultPacket;
import com.cynonex.common.utils.EvAppState;
import com.cynonex.common.utils.EvUrlManager;

/**
 * 会员登录: user name (phone number or login name) and password → D102 with the password's MD5
 * digest. On success it keeps what the auto-login keeps (EvAppState, the EvUserInfo preferences,
 * the grant list, then D104 for the photo and the nickname), closes, and the listener hears the
 * result after the page is gone. The register button opens the phone registration.
 */
public class UserLoginPage extends EvPage {

    /**
     * Called once, from onDestroy, with whether the login completed and the caller's own param.
     */
    public interface OnLoginResultListener {
        void onLoginResult(boolean bSuccess, Object param);
    }

    /**
     * Carries the result listener into the page; any other EvPageParamBase opens the page with no
     * listener.
     */
    public static class UserLoginPageParam extends EvPage.EvPageParam {
        public OnLoginResultListener onLoginResultListener = null;
        public Object onLoginResultParam = null;

        public UserLoginPageParam(int tabIndex) {
            super(tabIndex);
        }
    }

    private EditText mUserNameEdit = null;
    private EditText mPasswordEdit = null;
    private OnLoginResultListener mListener = null;
    private Object mListenerParam = null;
    /**
     * Set only after the D104 reply; if the page closes earlier it stays false, so the listener
     * hears false.
     */
    private boolean mLoginSuccess = false;
    /**
     * Guards the D104 branch so that only the reply to this page's own request, sent after D102,
     * is handled, and only once.
     */
    private boolean mWaitUserData = false;
    private String mUserName = null;
    private String mPassword = null;
    /**
     * MD5 digest of mPassword; it is sent in both D102 and D104 and stored in preferences in place
     * of the plain password.
     */
    private String mPasswordDigest = null;
    private EvProcessingHintView mProcessingHintView = null;

    @Override
    protected String getTitleText() {
        return EvSkinManager.getResources().getString(R.string.UserLoginPage_main_title);
    }

    @Override
    protected void onCreate(EvPageBase.EvPageParamBase param) {
        super.onCreate(param);
        if (param instanceof UserLoginPageParam) {
            mListener = ((UserLoginPageParam) param).onLoginResultListener;
            mListenerParam = ((UserLoginPageParam) param).onLoginResultParam;
        }
        // This page hides the title bar's right button and the bottom bar.
        m_topView.getRightButton().setVisibility(View.GONE);
        setBottomViewVisible(false);
        setContentView(R.layout.user_login_page_main);

        mUserNameEdit = (EditText) findViewById(R.id.UserLoginPage_main_userNameEdit);
        mPasswordEdit = (EditText) findViewById(R.id.UserLoginPage_main_passwordEdit);
        // Prefills the last name that logged in successfully, or stays empty when none was stored.
        mUserNameEdit.setText(getUserInfo().getString("username", ""));

        findViewById(R.id.UserLoginPage_main_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        findViewById(R.id.UserLoginPage_main_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the phone-number registration step on the same tab as this page.
                getOwnerController().requestCreate(UserRegisterPhoneNumberPage.class,
                        new UserRegisterBasePage.UserRegisterPageParam(getTabIndex()));
            }
        });
    }

    private SharedPreferences getUserInfo() {
        return getContext().getSharedPreferences("EvUserInfo", Context.MODE_PRIVATE);
    }

    private void login() {
        // The name is trimmed but the password is taken as typed, so spaces in it change its
        // digest.
        mUserName = mUserNameEdit.getText().toString().trim();
        mPassword = mPasswordEdit.getText().toString();
        if (mUserName.length() == 0) {
            EvToast.show(getContext(), R.string.UserLoginPage_main_userNameHint);
            return;
        }
        if (mPassword.length() == 0) {
            EvToast.show(getContext(), R.string.UserLoginPage_main_passwordHint);
            return;
        }
        mPasswordDigest = MD5Convert.toMd5(mPassword);
        // The hint view is created once and reused by later attempts.
        if (mProcessingHintView == null) {
            mProcessingHintView = new EvProcessingHintView(getContext());
        }
        mProcessingHintView.setText(EvSkinManager.getResources().getString(R.string.UserLoginPage_main_logining));
        mProcessingHintView.show();

        RequestParam param = new RequestParam();
        param.mMsgID = "D102";
        // A phone number or a login name both go under the phoneno key.
        param.mRequestMap.put("phoneno", mUserName);
        param.mRequestMap.put("loginpsw", mPasswordDigest);
        DataProxy.getInstance().requestData(param);
    }

    private void hideHintView() {
        if (mProcessingHintView != null) {
            mProcessingHintView.hide();
        }
    }

    private IDataListener mDataListener = new IDataListener() {
        @Override
        public void onDataEvent(int nErrorCode, ResultPacket recvInfo) {
            // A reply without a packet has no message id to match, so it is dropped.
            if (recvInfo == null) {
                return;
            }
            if ("D102".equals(recvInfo.mMsgID)) {
                // On failure the hint closes and the server's message is shown; the page stays
                // open for another try.
                if (nErrorCode != 0) {
                    hideHintView();
                    EvToast.show(getContext(), recvInfo.mErrorMsg, 0);
                    return;
                }
                EvAppState state = EvAppState.getInstance();
                state.setUserName(mUserName);
                // The session keeps the plain password as typed, while the preferences below keep
                // only its digest.
                state.setUserPwd(mPassword);
                String customID = recvInfo.mXmlInfo.getBodyAttribute("customerid");
                // An absent customerid leaves the earlier value in the state, and D104 below sends
                // whatever the state holds.
                if (customID != null) {
                    state.setCustomID(customID);
                }
                state.setLogin(true);
                state.setLoginTime(System.currentTimeMillis());
                EvAppState.setGrantTypeList(getContext(), recvInfo.mXmlInfo.getBodyAttribute("granttypelst"));
                // Drops any stored plain password and saves the name for the next prefill along
                // with the digest; commit writes synchronously, before D104 is sent.
                getUserInfo().edit().putString("username", mUserName).remove("password")
                        .putString("password_digest", mPasswordDigest).commit();
                EvShare.checkUser();

                RequestParam param = new RequestParam();
                param.mMsgID = "D104";
                param.mRequestMap.put("customerid", state.getCustomID());
                param.mRequestMap.put("loginpsw", mPasswordDigest);
                // Set before the request, so a reply that comes straight back is already expected.
                mWaitUserData = true;
                DataProxy.getInstance().requestData(param);
            } else if ("D104".equals(recvInfo.mMsgID) && mWaitUserData) {
                // Cleared first, so a second D104 reply is ignored.
                mWaitUserData = false;
                hideHintView();
                EvAppState state = EvAppState.getInstance();
                // A failed D104 does not undo the login; only the photo and nickname are skipped.
                if (nErrorCode == 0) {
                    String photo = recvInfo.mXmlInfo.getBodyAttribute("photo");
                    // An empty or absent photo falls back to the customer picture URL built from
                    // the customer id.
                    state.setIconUrl(photo != null && photo.length() > 0 ? photo
                            : EvUrlManager.getRequestUrl("piccustomer", "s", state.getCustomID()));
                    String nickName = recvInfo.mXmlInfo.getBodyAttribute("nickname");
                    state.setNickName(nickName);
                    getUserInfo().edit().putString("nickname", nickName).commit();
                }
                EvToast.show(getContext(), R.string.UserLoginPage_main_login_success);
                // Set before finish, so onDestroy reports true.
                mLoginSuccess = true;
                finish();
            }
        }
    };

    @Override
    protected void onResume(EvPageBase.ResumeReason reason) {
        super.onResume(reason);
        // The listener is registered only while the page is resumed, so the page misses replies
        // that arrive while it is paused.
        DataProxy.getInstance().addDataEventListener(mDataListener);
    }

    @Override
    protected void onPause(EvPageBase.PauseReason reason) {
        super.onPause(reason);
        DataProxy.getInstance().removeDataEventListener(mDataListener);
    }

    @Override
    protected void onDestroy() {
        // Hides a hint that is still showing if the page closes mid-request.
        hideHintView();
        if (mListener != null) {
            // Posted, so the listener runs after the page is gone and may open another one.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mListener.onLoginResult(mLoginSuccess, mListenerParam);
                }
            });
        }
        super.onDestroy();
    }
}
