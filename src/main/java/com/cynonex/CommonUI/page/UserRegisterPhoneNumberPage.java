/*
 * First step of registration: the user enters an 11-character phone number, keeps the
 * privacy-terms checkbox ticked and sends a "D004" request through DataProxy. A successful D004
 * response saves the number into the shared mParam, adds this page to mParam.mRegisterPages and
 * opens UserRegisterValidateCodePage with the same mParam, so every later page reads and extends
 * the same object. onCreate also begins the registration-time statistic that the password page
 * ends. The page attaches its data listener and raises the soft keyboard in onResume, and removes
 * both in onPause.
 */
package com.cynonex.CommonUI.page;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cynonex.EvFramework.util.EvPageBase;
import com.cynonex.EvFramework.util.EvToast;
import com.cynonex.common.Interfaces.IDataListener;
import com.cynonex.common.R;
import com.cynonex.common.StatisticLog.StatisticLog;
import com.cynonex.common.data.DataProxy;
import com.cynonex.common.data.RequestParam;
import com.cynonex.common.net.ResultPacket;

public class UserRegisterPhoneNumberPage extends UserRegisterBasePage{

	private Button mNextStepBtn = null;
	private EditText mPhoneNumEditText = null;
	private CheckBox mReadDeclareBox = null;
	private TextView mReadDeclareBtn = null;
	
	/**
	 * Reacts only to D004; any non-zero code leaves the user here with the server's error message.
	 */
	private IDataListener mDataListener = new IDataListener() {
		@Override
		public void onDataEvent(int nEvent, ResultPacket recvInfo) {
			if (recvInfo.mMsgID.equals("D004")) {
				if (nEvent == 0) {
					// The number is re-read from the field when the response arrives rather than
					// when the request was sent, so an edit made while waiting is what gets
					// stored.
					mParam.mPhoneNumString = mPhoneNumEditText.getText().toString();
					// Registered so the final step can close this page once the flow completes;
					// each success adds another entry to the list.
					mParam.mRegisterPages.add(UserRegisterPhoneNumberPage.this);
					getOwnerController().requestCreate(UserRegisterValidateCodePage.class, mParam);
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
		
		View centerView = setContentView(R.layout.user_register_phonenum_page);

		mNextStepBtn = (Button) centerView.findViewById(R.id.user_register_next_btn);
		mPhoneNumEditText = (EditText) centerView.findViewById(R.id.user_register_phone_num_edit);
		mReadDeclareBox = (CheckBox) centerView.findViewById(R.id.user_register_readdeclare_checkbox);
		// The box starts ticked, so the user can go on without opening the terms dialog.
		mReadDeclareBox.setChecked(true);
		mReadDeclareBtn = (TextView) centerView.findViewById(R.id.user_register_read_declare_btn);
		mReadDeclareBtn.setTextColor(Color.BLACK);
		mReadDeclareBtn.setBackgroundColor(Color.YELLOW);
		mReadDeclareBtn.setTextSize(18);

		
		mNextStepBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The phone-number check comes first, so a wrong length shows only its own toast
				// even when the box is unticked.
				if (isValidPhoneNum(mPhoneNumEditText.getText().toString())) {
					 if(mReadDeclareBox.isChecked() == false){
						 EvToast.show(getContext(), "请先阅读隐私条款", 0);
					 }
					 else{
						 RequestParam param = new RequestParam();
						 param.mMsgID = "D004";
						 param.mRequestMap.put("phoneno", mPhoneNumEditText.getText().toString());
						 DataProxy.getInstance().requestData(param);
					 }
				}
			}
		});
		
		
		mReadDeclareBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// A cancelable dialog showing the privacy text; OK re-ticks the checkbox, while
				// the return button and cancelling leave it as it was.
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle("隐私条例")  
		               .setMessage(
		            		   "隐私条例具体内容如下：\n"+ 
		            		   "本应用程序在会员注册时，需要用户输入手机号，该手机号仅用于保证用户的合法性，同时在我们有优惠活动时，方便及时通知您。" + 
		            		   "没有您的允许，我们不会向任何机构和个人透露您的个手机号等个人隐私信息。" +
		            		   "本应用程序在会员注册时，需要用户输入手机号，该手机号仅用于保证用户的合法性，同时在我们有优惠活动时，方便及时通知您。" + 
		            		   "没有您的允许，我们不会向任何机构和个人透露您的个手机号等个人隐私信息." +
		            		   "本应用程序在会员注册时，需要用户输入手机号，该手机号仅用于保证用户的合法性，同时在我们有优惠活动时，方便及时通知您。" + 
		            		   "没有您的允许，我们不会向任何机构和个人透露您的个手机号等个人隐私信息." +
		            		   "本应用程序在会员注册时，需要用户输入手机号，该手机号仅用于保证用户的合法性，同时在我们有优惠活动时，方便及时通知您。" + 
		            		   "没有您的允许，我们不会向任何机构和个人透露您的个手机号等个人隐私信息." +
		            		   "本应用程序在会员注册时，需要用户输入手机号，该手机号仅用于保证用户的合法性，同时在我们有优惠活动时，方便及时通知您。" + 
		            		   "没有您的允许，我们不会向任何机构和个人透露您的个手机号等个人隐私信息." +
		            		   "本应用程序在会员注册时，需要用户输入手机号，该手机号仅用于保证用户的合法性，同时在我们有优惠活动时，方便及时通知您。" + 
		            		   "没有您的允许，我们不会向任何机构和个人透露您的个手机号等个人隐私信息.")  
		               .setCancelable(true)
		               .setPositiveButton(getContext().getString(R.string.button_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									mReadDeclareBox.setChecked(true);
								}
							})
		              .setNegativeButton(getContext().getString(R.string.button_return),new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//do nothing;
							}
						});
				
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
		
		// Hides the top bar's right button on this first step of the flow.
		m_topView.getRightButton().setVisibility(View.GONE);
        
        // Starts the timing event that UserRegisterPasswdPage ends after a successful D100,
        // measuring the whole registration.
        StatisticLog.onEventBegin(getOwnerController(), StatisticLog.REGISTER_TIME_EVENT);
	}

	/**
	 * Checks the length only: any 11-character string returns true, while 10 or 12 characters show
	 * a toast and return false.
	 */
	private boolean isValidPhoneNum(String strPhoneNum){
		boolean bInvalid = false;
		if(strPhoneNum.length() != 11){
			EvToast.show(getContext(), "手机号码输入有误", 0);
		}
		else {
			bInvalid = true;
		}
		return bInvalid;
	}
	
	@Override
	protected void onResume(EvPageBase.ResumeReason reason) {
		super.onResume(reason);
		DataProxy.getInstance().addDataEventListener(mDataListener);
		
		// Focuses the phone field and toggles the soft keyboard each time the page resumes, so the
		// user can type at once.
		mPhoneNumEditText.requestFocus();
		InputMethodManager inputMethodManager = (InputMethodManager)getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);  
		inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS); 
	}

	@Override
	protected void onPause(EvPageBase.PauseReason reason) {
		
		// Unregisters the listener before anything else so a late D004 response cannot start
		// navigation from a paused page.
		DataProxy.getInstance().removeDataEventListener(mDataListener);
		InputMethodManager inputMethodManager = (InputMethodManager)getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);  
		
		// The focused view is taken from the owning controller's window; when nothing has focus
		// there is no window token to hide the keyboard with, so that step is skipped.
		View currentView = getOwnerController().getCurrentFocus();
		if (currentView != null) {
			inputMethodManager.hideSoftInputFromWindow(currentView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			currentView.clearFocus();
		}
		
		// The base onPause runs last here, after the listener and keyboard have been dealt with.
		super.onPause(reason);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected String getTitleText() {
		return "输入手机号";
	}

}
