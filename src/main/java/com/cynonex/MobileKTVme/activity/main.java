/*
 * Shows the launch screen, starts the shared network and data services, then hands off to
 * HomeActivity. onCreate saves the extras of a push-launched intent into shared preferences.
 * onResume branches on the data manager's bInitFlag. While the flag is false it starts NetState
 * monitoring, the DataProxy and the network check, and waits for mCheckerListener to forward.
 * Otherwise it forwards at once. The listener is registered in onResume and removed in onPause, so
 * a check result only forwards while this activity is in the foreground.
 */
package com.cynonex.MobileKTVme.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.EvFramework.util.EvToast;
import com.cynonex.MobileKTVme.R;
import com.cynonex.common.AppManager.AppManager;
import com.cynonex.common.data.DataProxy;
import com.cynonex.common.net.EvNetworkChecker;
import com.cynonex.common.net.EvNetworkChecker.CheckType;
import com.cynonex.common.net.EvNetworkChecker.INetworkCheckerListener;
import com.cynonex.common.net.NetState;
import com.cynonex.common.utils.PushServiceManager;

public class main extends Activity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.main);
		EvLog.setLogLevel(7);// 设置日志输出级别
		// A push notification opens this screen with its message; HomeActivity.CheckPushMsg shows it.
		Intent push = getIntent();
		// Only an intent with the type extra counts as a push launch. Any other extra it lacks is
		// stored as a null string, because getStringExtra returns null for a missing key.
		if (push != null && push.hasExtra(PushServiceManager.PUSH_MSG_KEY_TYPE)) {
			// commit writes synchronously, so the values are saved before onResume can start
			// HomeActivity.
			getSharedPreferences(HomeActivity.PUSHMSGINFO_PATH, MODE_PRIVATE).edit()
					.putString(HomeActivity.PUSHMSGINFO_ID, push.getStringExtra(PushServiceManager.PUSH_MSG_KEY_ID))
					.putString(HomeActivity.PUSHMSGINFO_MSG, push.getStringExtra(PushServiceManager.PUSH_MSG_KEY_MSG))
					.putString(HomeActivity.PUSHMSGINFO_URL, push.getStringExtra(PushServiceManager.PUSH_MSG_KEY_URL))
					.putString(HomeActivity.PUSHMSGINFO_TYPE, push.getStringExtra(PushServiceManager.PUSH_MSG_KEY_TYPE))
					.putString(HomeActivity.PUSHMSGINFO_VER, push.getStringExtra(PushServiceManager.PUSH_MSG_KEY_VER))
					.putBoolean(HomeActivity.PUSHMSGINFO_EXIST, true).commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (AppManager.getInstance().getDataManager().bInitFlag == false) {
		    // The flag is set before the services start, so a later resume skips them and goes
		    // straight to onInitFinish rather than starting monitoring a second time.
		    AppManager.getInstance().getDataManager().bInitFlag = true;
			NetState.getInstance().initNetworkState(getApplicationContext());
			NetState.getInstance().startMonitoringConnection();
			DataProxy.getInstance().startDataProxy();
            // The listener is added before initNetwork so that the check's result can reach it.
            EvNetworkChecker.getInstance().addCheckerListener(mCheckerListener);
			EvNetworkChecker.getInstance().initNetwork();
		} else {
		    onInitFinish();
		}
            
	}
	@Override
	protected void onPause() {
        // If the check finishes while paused, nothing forwards then. The next resume finds
        // bInitFlag already true and forwards directly.
        EvNetworkChecker.getInstance().removeCheckerListener(mCheckerListener);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}	

	
	private void onInitFinish(){
		Intent intent = new Intent(main.this,HomeActivity.class);
        // REORDER_TO_FRONT brings an existing HomeActivity forward instead of stacking a new one.
        // finish() then drops this launch screen from the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);		
        finish();
	}
	
	// / 监听网络初始化结果
    private INetworkCheckerListener    mCheckerListener        = new INetworkCheckerListener() {
                                                                   @Override
                                                                   public void onCheckResult(CheckType checkType,
                                                                           boolean isSucc) {
                                                                       EvLog.v("onCheckResult " + isSucc);
                                                                       // Only the init-network check forwards. On failure
                                                                       // the user gets a toast, but onInitFinish still runs
                                                                       // and the app continues into HomeActivity.
                                                                       if ( checkType == CheckType.Check_InitNetwork ) {
                                                                           if ( isSucc == false ) {
                                                                               // 网络初始化失败
                                                                               EvToast.show(getApplicationContext(),
                                                                                       "网络初始化失败，请检查网络", 0);
                                                                           }
                                                                           onInitFinish();
                                                                       }
                                                                   }
                                                               };   
}
