/*
 * Final step of a registration flow: the user types a password twice and, once it passes the
 * length and match checks, the page sends a "D100" request through the shared DataProxy. The
 * request carries the password's MD5 hash together with the phone number, validation code and
 * customer ID that earlier pages stored in the shared mParam. When a successful D100 response
 * comes back, the page closes every page recorded in mParam.mRegisterPages, ends the
 * registration-time statistic and closes itself. The listener is attached only between onResume
 * and onPause, so responses are handled only while this page is in the foreground.
 */
package com.cynonex.CommonUI.page;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cynonex.CommonUI.view.EvPage;
import com.cynonex.EvFramework.util.EvPageBase;
import com.cynonex.EvFramework.util.EvToast;
import com.cynonex.common.Interfaces.IDataListener;
import com.cynonex.common.R;
import com.cynonex.common.StatisticLog.StatisticLog;
import com.cynonex.common.data.DataProxy;
import com.cynonex.common.data.MD5Convert;
import com.cynonex.common.data.RequestParam;
import com.cynonex.common.net.ResultPacket;

public class UserRegisterPasswdPage extends UserRegisterBasePage {

	private Button mFinishButton = null;
	private EditText mFirstPasswdEditText = null;
	private EditText mSecondPasswdEditText = null;

	/**
	 * Ignores every message ID except D100; on error code 0 it tears the flow down, and on any
	 * other code it shows the server's mErrorMsg and leaves the page open so the user can retry.
	 */
	private IDataListener mDataListener = new IDataListener() {
		@Override
		public void onDataEvent(int nErrorCode, ResultPacket recvInfo) {
			if (recvInfo.mMsgID.equals("D100")) {

				if (nErrorCode == 0) {
					 
					EvToast.show(getContext(), "注册完成", 0);
					
					//关闭注册流程页面
					for (EvPage eachPage: mParam.mRegisterPages){
						eachPage.finish();
					}
                    
                    // Closes the timing event that the phone-number page begins in its onCreate,
                    // so the measured span covers the whole flow up to a successful D100.
                    StatisticLog.onEventEnd(getOwnerController(), StatisticLog.REGISTER_TIME_EVENT);
                    //关闭当前页面
                    finish();
				}
				else {
					EvToast.show(getContext(), recvInfo.mErrorMsg, 0);
				}
			}
		}
	};

	@Override
	protected void onCreate(EvPageBase.EvPageParamBase param)
	{
		super.onCreate(param);

		View centerView = setContentView(R.layout.user_register_passwd_page);

		mFinishButton = (Button) centerView.findViewById(R.id.user_register_finish_btn);
		mFirstPasswdEditText = (EditText) centerView.findViewById(R.id.user_register_passwd_first_edit);
		mSecondPasswdEditText = (EditText) centerView.findViewById(R.id.user_register_passwd_second_edit);

		mFinishButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Nothing is sent unless isValidInput passes, and only the first field is hashed,
				// which is safe because the check has already made both fields equal.
				if(isValidInput()){
					RequestParam param = new RequestParam();

					param.mMsgID  = "D100";

					String passwdString =  MD5Convert.toMd5(mFirstPasswdEditText.getText().toString());
					param.mRequestMap.put("loginpsw", passwdString);

					param.mRequestMap.put("phoneno", mParam.mPhoneNumString);

					param.mRequestMap.put("phonevalidcode", mParam.mValidString);

					param.mRequestMap.put("customerid", mParam.mCustomIDString);

					// The nickname is filled with the phone number as well, since the flow never
					// asks the user for a nickname.
					param.mRequestMap.put("nickname", mParam.mPhoneNumString);

					DataProxy.getInstance().requestData(param);
				}
			}
		});
	}

	/**
	 * Gives the length rule priority over the match rule, so only one toast appears per click:
	 * "12345" fails on length even if both fields match, while "123456" against "123457" fails on
	 * the match; true is returned only when both rules pass.
	 */
	private boolean isValidInput(){
		boolean bInValid = false;
		if(mFirstPasswdEditText.getText().length() < 6){
			EvToast.show(getContext(), "密码长度不能少于6位", 0);
		}
		else if(!mFirstPasswdEditText.getText().toString().equals(mSecondPasswdEditText.getText().toString())){
			EvToast.show(getContext(), "两次密码输入不一致", 0);
		}
		else{
			bInValid = true;
		}

		return bInValid;
	}


	@Override
	protected void onResume(EvPageBase.ResumeReason reason) {
		super.onResume(reason);
		// Registered here and removed in onPause so that D100 responses arriving while another
		// page is on top are not handled here.
		DataProxy.getInstance().addDataEventListener(mDataListener);
	}

	@Override
	protected void onPause(EvPageBase.PauseReason reason) {
		super.onPause(reason);
		DataProxy.getInstance().removeDataEventListener(mDataListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected String getTitleText() {
		return "输入密码";
	}

}
