/*
 * Second step of registration, also used to rebind a phone number: it shows the number stored in
 * mParam, sends the typed code in a "D110" request and can resend a "D004" request for the same
 * number. The listener shows a toast for each D004 result. On a successful D110 it either ends a
 * rebind by closing the recorded flow pages and itself, or stores the code in mParam and opens
 * UserRegisterPasswdPage. The listener is active only between onResume and onPause.
 */
package com.cynonex.CommonUI.page;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cynonex.CommonUI.view.EvPage;
import com.cynonex.EvFramework.util.EvPageBase;
import com.cynonex.EvFramework.util.EvToast;
import com.cynonex.common.Interfaces.IDataListener;
import com.cynonex.common.R;
import com.cynonex.common.data.DataProxy;
import com.cynonex.common.data.RequestParam;
import com.cynonex.common.net.ResultPacket;

public class UserRegisterValidateCodePage extends UserRegisterBasePage {

	private Button mNextButton = null;
	private EditText mValidateText = null;
	private TextView mPhoneNumView = null;
	private Button mResendButton = null;
	
	private IDataListener mDataListener = new IDataListener() {
		@Override
		public void onDataEvent(int nEvent, ResultPacket recvInfo) {
			// Handles resend results. If the phone-number page has been paused, its own D004
			// listener is unregistered, so a resend only shows a toast here and does not open a
			// second copy of this page.
			if (recvInfo.mMsgID.equals("D004")) {
				if (nEvent == 0) {
					
					EvToast.show(getContext(), "发送成功", 0);
				}
				else{
					EvToast.show(getContext(), recvInfo.mErrorMsg, 0);
				}				
			}
			
			//校验验证码
			if (recvInfo.mMsgID.equals("D110")) {
				if (nEvent == 0) {
					
					// mParam.mBindMode decides the branch: in rebind mode the flow stops here,
					// since a successful D110 already completes the number change and no password
					// step follows.
					if (mParam.mBindMode.equals(UserRegisterBasePage.BindMode.BM_RebindPhoneNum)){
						EvToast.show(getContext(), "手机号修改成功", 0);
						
						//关闭注册流程页面
						for (EvPage eachPage: mParam.mRegisterPages){
							eachPage.finish();
						}
						finish();
					}
					else{	
						// Like the code in the previous step, the value is read from the field
						// when the response arrives and is later sent again by the password page's
						// D100 request.
						mParam.mRegisterPages.add(UserRegisterValidateCodePage.this);
						mParam.mValidString = mValidateText.getText().toString();
						getOwnerController().requestCreate(UserRegisterPasswdPage.class, mParam);
					}
				}
				else{
					EvToast.show(getContext(), recvInfo.mErrorMsg, 0);
				}				
			}
		}
	};
	
	@Override
	protected void onCreate(EvPageBase.EvPageParamBase param)
	{
		super.onCreate(param);

		View centerView = setContentView(R.layout.user_register_validate_page);

		mNextButton = (Button) centerView.findViewById(R.id.user_register_next_btn);
		mResendButton = (Button) centerView.findViewById(R.id.user_register_resend_validatecode_btn);
		mValidateText = (EditText) centerView.findViewById(R.id.user_register_validate_edit);
		mPhoneNumView = (TextView) centerView.findViewById(R.id.user_register_phonenum_text);

		mPhoneNumView.setText(mParam.mPhoneNumString);
		
		mNextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// No local check is made; an empty or wrong code is sent as is, and the server's
				// error message is shown through the D110 branch.
				RequestParam param = new RequestParam();
				param.mMsgID  = "D110";
				param.mRequestMap.put("phoneno", mParam.mPhoneNumString);

				param.mRequestMap.put("phonevalidcode", mValidateText.getText().toString());

				param.mRequestMap.put("customerid", mParam.mCustomIDString);
				
				DataProxy.getInstance().requestData(param);
			}
		});
		
		mResendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Resends to the number stored in mParam, not to a value read from any field on
				// this page.
				RequestParam param = new RequestParam();
				param.mMsgID  = "D004";
				
				param.mRequestMap.put("phoneno", mParam.mPhoneNumString);

				DataProxy.getInstance().requestData(param);
			}
		});
	}
	
	@Override
	protected void onResume(EvPageBase.ResumeReason reason) {
		super.onResume(reason);
		DataProxy.getInstance().addDataEventListener(mDataListener);
	}

	@Override
	protected void onPause(EvPageBase.PauseReason reason) {
		DataProxy.getInstance().removeDataEventListener(mDataListener);
		super.onPause(reason);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected String getTitleText() {
		return "校验验证码";
	}

}
