/*
 * Lets the user type a room bind code or a share code by hand, and hands the outcome back to the
 * calling activity as a result. The intent action picks the mode. A share code is returned
 * unchecked. A bind code is checked locally, then sent to the shared EvNetworkChecker while a
 * progress dialog waits, and onCheckResult closes the screen on success. The checker listener is
 * added just before each bind request, and removed on cancel, on result and in onDestroy.
 */
package com.galtevik;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cynonex.CommonUI.CommonRes;
import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.EvFramework.util.EvToast;
import com.cynonex.common.R;
import com.cynonex.common.StatisticLog.StatisticLog;
import com.cynonex.common.net.EvNetworkChecker;
import com.cynonex.common.net.EvNetworkChecker.CheckType;
import com.cynonex.common.net.EvNetworkChecker.INetworkCheckerListener;
import com.galtevik.util.RoomBindCode;

public class InputQRCodeActivity extends Activity implements INetworkCheckerListener
{
	private static final String TAG = InputQRCodeActivity.class.getSimpleName();
	private final static boolean LOCAL_LOGD = false;

	/** Intent action for entering a share code */
	private static final String ACTION_INPUT_SHARE_CODE = "SHARE_CODE";

	/** Result extra: whether the room is bound */
	private static final String BOOM_IS_BINDED = "BOOM_IS_BINDED";

	/** Result extra: the entered share code */
	private static final String GOTTEN_SHARE_CODE = "GOTTEN_SHARE_CODE";

	/** Code that is accepted as bound without contacting the room */
	private static final String BOOM_HIDDEN_CODE = "999999999999";

	/** Intent action */
	private String mAction;

	/** Back button to previous activity */
	private ImageButton mInputBack;

	/** Switch input mode */
	private Button mInputSwitch;

	private TextView mLabel;

	private Button mConfirm;

	/** EditText to input QR code */
	private EditText mQrCodeInput;

	/** Wait dialog while bind room */
	private ProgressDialog mRoomBindDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Keeps the soft keyboard open on entry, since typing is this screen's only input.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		setContentView(R.layout.qrcode_input_qrcode);

		// The action is read once for the title here; the confirm handler reads it again from the
		// intent on each click.
		mAction = getIntent().getAction();

		if (mAction.equals(ACTION_INPUT_SHARE_CODE))
		{ // 如果是为了录入分享码
			TextView title = (TextView) findViewById(R.id.title);
			title.setText(R.string.share_code);
		}

		View mTopBar;
		mTopBar = findViewById(R.id.top_bar);
		mTopBar.setBackgroundResource(CommonRes.CommonRes_topview_bg);

		Button help_link = (Button) findViewById(R.id.help_link);
		help_link.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				// A generic VIEW intent lets the system pick whichever app handles the help link.
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse("http://v.youku.com/v_show/id_XNDQwMzAxOTcy.html");
				intent.setData(content_url);
				startActivity(intent);
			}

		});

		mInputBack = (ImageButton) findViewById(R.id.input_back);
		mInputBack.setBackgroundResource(CommonRes.CommonRes_topview_btn_back);
		mInputBack.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Back returns RESULT_CANCELED with no extras, which callers can tell apart from
				// both RESULT_OK outcomes.
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		mInputSwitch = (Button) findViewById(R.id.input_switch);
		mInputSwitch.setBackgroundResource(CommonRes.CommonRes_topview_btn);
		// The switch button is live only on devices with a camera. It returns RESULT_OK with the
		// bound flag false and no code.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
		{
			mInputSwitch.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent();
					intent.putExtra(BOOM_IS_BINDED, false);
					setResult(RESULT_OK, intent);
					finish();
				}
			});
			mInputSwitch.setVisibility(View.VISIBLE);
		}
		else
		{
			// INVISIBLE rather than GONE keeps the button's space, so the top bar layout does not
			// shift.
			mInputSwitch.setVisibility(View.INVISIBLE);

		}

		mLabel = (TextView) findViewById(R.id.label);
		mLabel.setText(getResources().getString(R.string.qrcode_input_label));

		mRoomBindDialog = new ProgressDialog(this);
		mRoomBindDialog.setTitle(R.string.room_bind);
		mRoomBindDialog.setMessage(getResources().getString(R.string.room_bind_dialog_message));
		// The dialog is built once and reused for every bind attempt. Cancelling it unregisters
		// this activity from the checker, the same step onCheckResult and onDestroy take, so a
		// retry registers afresh.
		mRoomBindDialog.setCancelable(true);
		mRoomBindDialog.setOnCancelListener(new OnCancelListener()
		{

			@Override
			public void onCancel(DialogInterface dialog)
			{
				EvNetworkChecker.getInstance().removeCheckerListener(InputQRCodeActivity.this);
			}
		});

		mConfirm = (Button) findViewById(R.id.btn_confirm);
		mConfirm.setEnabled(true);
		mConfirm.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Share-code mode returns whatever text was typed, including an empty string, with
				// no format check.
				if (getIntent().getAction().equals(ACTION_INPUT_SHARE_CODE))
				{
					Intent intent = new Intent();
					intent.putExtra(GOTTEN_SHARE_CODE, mQrCodeInput.getText().toString());
					setResult(RESULT_OK, intent);
					finish();
				}
				else
				{
					String qrCode = mQrCodeInput.getText().toString();

					// The fixed code is tested first, so it is reported as bound without the
					// format check or any network call.
					if (BOOM_HIDDEN_CODE.equals(qrCode))
					{
						Intent intent = new Intent();
						intent.putExtra(BOOM_IS_BINDED, true);
						setResult(RESULT_OK, intent);
						finish();
					}
					else if (RoomBindCode.isValid(qrCode))
					{
						// The listener is added and the dialog shown before bindRoom starts, so
						// even an immediate result finds the listener registered and a dialog to
						// dismiss.
						EvNetworkChecker checker = EvNetworkChecker.getInstance();
						checker.addCheckerListener(InputQRCodeActivity.this);
						mRoomBindDialog.show();
						checker.bindRoom(qrCode);
					}
					else
					{
						// A badly formed code only shows a toast; the screen stays open for
						// another try.
						EvToast.show(InputQRCodeActivity.this, "绑定码格式错误!", Toast.LENGTH_SHORT);
					}
				}
			}

		});

		// The click handlers read this field only when clicked, so assigning it after they are set
		// up is enough.
		mQrCodeInput = (EditText) findViewById(R.id.qrcode_input);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		StatisticLog.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		StatisticLog.onPause(this);
	}

	@Override
	protected void onDestroy()
	{
		// Unregisters in case a bind is still pending, and dismisses the dialog so no window
		// outlives the activity.
		EvNetworkChecker.getInstance().removeCheckerListener(this);
		mRoomBindDialog.dismiss();
		super.onDestroy();
	}

	@Override
	public void onCheckResult(CheckType type, boolean isSucc)
	{
		// Results of other check types are ignored here.
		if (type == CheckType.Check_BindRoom)
		{
			// 输入方式埋点
			umengLog(StatisticLog.OPTTYPE_INPUT);

			// Cleanup runs on both outcomes; on failure the screen stays open so the user can
			// correct the code and confirm again.
			EvNetworkChecker.getInstance().removeCheckerListener(this);
			mRoomBindDialog.dismiss();

			if (isSucc)
			{
				Toast.makeText(InputQRCodeActivity.this, R.string.bind_room_success, Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				intent.putExtra(BOOM_IS_BINDED, true);
				setResult(RESULT_OK, intent);
				finish();
			}
			else
			{
				Toast.makeText(InputQRCodeActivity.this, R.string.bind_room_failure, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 埋点统计
	 * @param optType
	 */
	private void umengLog(String optType)
	{
		// Records the event for statistics and also writes it to the verbose log.
		StatisticLog.onQrCodeEvent(this, StatisticLog.QRCODE_EVENT, optType);
		EvLog.v(StatisticLog.QRCODE_EVENT, optType);
	}

}
