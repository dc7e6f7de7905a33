/*
 * Hosts the QR scanner screen, started with either the room-bind or the share-code action; the
 * action selects the title, the hint texts and how a result is returned. The camera is opened in
 * onCreate, handed to a CameraManager in onResume, and started once a preview surface exists,
 * either at once or from surfaceCreated. onPause stops the CaptureActivityHandler before closing
 * the camera driver. When there is no usable camera, or the user taps the input button,
 * InputQRCodeActivity is launched with the same action, and its result decides in onActivityResult
 * whether this screen finishes.
 */
package com.galtevik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.cynonex.CommonUI.CommonRes;
import com.cynonex.EvFramework.EvUIKit.EvUIKit;
import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.common.R;
import com.cynonex.common.StatisticLog.StatisticLog;
import com.cynonex.common.utils.EvAppState;
import com.google.zxing.BarcodeFormat;
import com.galtevik.camera.CameraManager;

import java.io.IOException;
import java.util.EnumSet;

/**
 * This activity opens the camera and does the actual scanning on a background thread. It draws a
 * viewfinder to help the user place the barcode correctly, shows feedback as the image processing
 * is happening, and then overlays the results when a scan is successful.
 */
public final class CaptureQRCodeActivity extends Activity implements SurfaceHolder.Callback 
{

	public static final String TAG = CaptureQRCodeActivity.class.getSimpleName();

	private CameraManager mCameraManager;

	private CaptureActivityHandler mHandler;

	private ViewfinderView mViewfinderView;

	/**
	 * True while the preview surface exists; it decides whether onResume starts the camera itself
	 * or waits for surfaceCreated.
	 */
	private boolean mHasSurface;

	private String mAction = null;

	public static final String ACTION_ROOM_BIND = "ROOM_BIND";
	public static final String ACTION_SHARE_CODE = "SHARE_CODE";

	/**
	 * Extra key for the boolean that is set when a room bind succeeded; it is read back in
	 * onActivityResult.
	 */
	public static final String ROOM_IS_BINDED = "BOOM_IS_BINDED";
	public static final String GOTTEN_SHARE_CODE = "GOTTEN_SHARE_CODE";

	/**
	 * Request codes that tell the two InputQRCodeActivity launches apart in onActivityResult.
	 */
	public static final int REQUEST_ROOM_BIND= 10;
	public static final int REQUEST_SHARE_CODE = 11;// 本地分享码
	
	private ImageButton mGoBack;

	private ImageButton mGoInput;
	
	private Camera mCamera;

	ViewfinderView getViewfinderView()
	{
		return mViewfinderView;
	}

	public Handler getHandler()
	{
		return mHandler;
	}

	CameraManager getCameraManager()
	{
		return mCameraManager;
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		// The fallback input screen is launched, but onCreate still goes on building this layout,
		// which then lies under the input screen.
		if(!getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA)){
			showInputActivity();
		}
		else
		{
    		// 直接调用 Camera.open()方法打开摄像头
    		try
    		{
    			// Camera.open() returns null when there is no back-facing camera and throws
    			// RuntimeException when the camera is unavailable; both cases lead to manual
    			// input.
    			mCamera = Camera.open();
    		}
    		catch (RuntimeException e)
    		{
    			EvLog.w(TAG, e.toString());
    			mCamera = null;
    		}
    		if(mCamera == null)
    		{
    			showInputActivity();
    		}
		}

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.qrcode_capture_qrcode);

		// view 背景
		View topView = findViewById(R.id.top_bar);
		topView.setBackgroundResource(CommonRes.CommonRes_qrcode_topview_bg_90);

		Button helpLink = (Button) findViewById(R.id.help_link);
		helpLink.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// 优酷视频教程地址
				Uri content_url = Uri.parse("http://v.youku.com/v_show/id_XNDQwMzAxOTcy.html");
				try
				{
					// 点击优酷视频教程，跳转到系统内置浏览器
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					intent.setData(content_url);
					intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity1");
					startActivity(intent);
				}
				catch (ActivityNotFoundException anf)
				{
					// 找不到内置浏览器时，用默认方式打开
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					intent.setData(content_url);
					startActivity(intent);
				}
			}

		});

		mGoBack = (ImageButton) findViewById(R.id.goback);
		mGoBack.setBackgroundResource(CommonRes.CommonRes_qrcode_topview_btn_back_90);
		// back button
		mGoBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				CaptureQRCodeActivity.this.finish();
			}
		});
			
		mGoInput = (ImageButton) findViewById(R.id.goinput);
		mGoInput.setBackgroundResource(CommonRes.CommonRes_qrcode_topview_input_btn_90);
		// Padding of 14 by 4 density units converted to pixels; at density 2.0 that is 28 px left
		// and right and 8 px top and bottom.
		mGoInput.setPadding((int) (EvUIKit.getScreenDensity(this) * 14), (int) (EvUIKit.getScreenDensity(this) * 4),
				(int) (EvUIKit.getScreenDensity(this) * 14), (int) (EvUIKit.getScreenDensity(this) * 4));

		// input button
		mGoInput.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				showInputActivity();
			}
		});
		
		Intent intent = getIntent();
		mAction = intent.getAction();

		// The launch intent must carry an action, because a null getAction() would make equals
		// throw here and in onResume.
		if (mAction.equals(ACTION_SHARE_CODE) )
		{
			ImageView titleImage = (ImageView) findViewById(R.id.title);
			titleImage.setImageResource(R.drawable.qrcode_share_code_title);
		}
		mHasSurface = false;
	}



	@Override
	protected void onResume()
	{
		EvLog.v("onresume");
		super.onResume();
		StatisticLog.onResume(this);

		// The camera opened in onCreate() is handed over to the CameraManager.
		mCameraManager = new CameraManager(getApplication(), mCamera);
		// Ownership passes to the CameraManager; clearing the field leaves this activity without
		// its own reference to the camera.
		mCamera = null;

		mViewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		mViewfinderView.setCameraManager(mCameraManager);
		if (mAction.equals(ACTION_SHARE_CODE) )
		{
			mViewfinderView.setBottomTextLines(new String[] {getResources().getString(R.string.qrcode_help_info3)});
		}
		else if (mAction.equals(ACTION_ROOM_BIND))
		{
			mViewfinderView.setBottomTextLines(new String[] { getResources().getString(R.string.qrcode_help_info1),
					getResources().getString(R.string.qrcode_help_info2) });
		}
		
		// A room-bind launch while no room is bound shows the unbound message at the top of the
		// viewfinder.
		if(!EvAppState.getInstance().isBindRoom() && mAction.equals(ACTION_ROOM_BIND) ) 
		{
			mViewfinderView.setTopText(getResources().getString(R.string.room_unbinded_message));
		}

		// initCamera builds a new handler for this resume, since onPause discarded the previous
		// one.
		mHandler = null;

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (mHasSurface)
		{
			// The activity was paused but not stopped, so the surface still exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(surfaceHolder);
		}
		else
		{
			// Install the callback and wait for surfaceCreated() to init the camera.
			surfaceHolder.addCallback(this);
			// Push-buffer surfaces are needed for camera preview on older Android releases, and
			// the setting is ignored on newer ones.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

	}

	@Override
	protected void onPause()
	{
		if (mHandler != null)
		{
			// The handler stops the decode thread and the preview before closeDriver releases the
			// camera.
			mHandler.quitSynchronously();
			mHandler = null;
		}
		mCameraManager.closeDriver();
		
		// If the surface was never created, the callback added in onResume is removed so it cannot
		// fire after the pause.
		if (!mHasSurface)
		{
			SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.removeCallback(this);
		}
		super.onPause();
		StatisticLog.onPause(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		if (holder == null)
		{
			EvLog.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
		}
		// The flag keeps initCamera from running twice for one surface.
		if (!mHasSurface)
		{
			mHasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		mHasSurface = false;

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{

	}

	private void initCamera(SurfaceHolder surfaceHolder)
	{
		try
		{
			mCameraManager.openDriver(surfaceHolder);
			// Creating the mHandler starts the preview, which can also throw a RuntimeException.
			if (mHandler == null)
			{
				// EnumSet limits decoding to QR codes; the launch action is passed in the
				// handler's characterSet slot.
				mHandler = new CaptureActivityHandler(CaptureQRCodeActivity.this, EnumSet.of(BarcodeFormat.QR_CODE),
						getIntent().getAction(), mCameraManager);
			}
		}
		catch (IOException ioe)
		{
			// Both failure kinds fall back to manual code entry.
			EvLog.w(TAG, ioe.toString());
			showInputActivity();
		}
		catch (RuntimeException e)
		{
			EvLog.w(TAG, "Unexpected error initializing camera");
			showInputActivity();
		}
	}

	private void displayFrameworkBugMessageAndExit()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.msg_camera_framework_bug_title));
		builder.setMessage(getString(R.string.msg_camera_framework_bug));
		builder.setPositiveButton(R.string.button_ok, new FinishListener(this));
		builder.setOnCancelListener(new FinishListener(this));
		builder.show();
	}

	public void drawViewfinder()
	{
		mViewfinderView.drawViewfinder();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_ROOM_BIND){
			// Records a camera-type statistic event for every room-bind return, whatever its
			// result.
			umengLog(StatisticLog.OPTTYPE_CAMERA);
			
    		// Cancelling the input screen cancels this one too. Any other result finishes this
    		// screen with OK only when the bind flag is true; otherwise the scanner stays on
    		// screen.
    		if (resultCode==RESULT_CANCELED)
    		{
    			setResult(RESULT_CANCELED);
    			finish();
    		}
    		else if (data!=null &&data.getBooleanExtra(ROOM_IS_BINDED, false) ){
    			setResult(Activity.RESULT_OK, data);
    			finish();
    		}
    		
    	}
		else if(requestCode == REQUEST_SHARE_CODE){
    		
    		if (resultCode==RESULT_CANCELED)
    		{
    			setResult(RESULT_CANCELED);
    			finish();
    			
    		}
    		else if (data!=null ){
    			// A non-empty share code and the room-bound flag both end this screen with OK,
    			// passing on the same data.
    			String result = data.getStringExtra(GOTTEN_SHARE_CODE);
    			if( result!=null && (result.length()>0) ){
        			setResult(Activity.RESULT_OK, data);
        			finish();
    			}
    			else if (data!=null &&data.getBooleanExtra(ROOM_IS_BINDED, false) ){
    				setResult(Activity.RESULT_OK, data);
        			finish();
    			}
        		
    		}
    	}
	}

	private void showInputActivity()
	{
		Intent intent = new Intent(this, InputQRCodeActivity.class);
		String action = this.getIntent().getAction();
		intent.setAction(action);
		// Only the two known actions launch the input screen; with any other action nothing is
		// started.
		if(action.equals(ACTION_ROOM_BIND)){
			startActivityForResult(intent, REQUEST_ROOM_BIND);
		}
		else if(action.equals(ACTION_SHARE_CODE)){
			startActivityForResult(intent, REQUEST_SHARE_CODE);
		}
		
	}
	
	
	private void umengLog(String optType){
		StatisticLog.onQrCodeEvent(this,
				StatisticLog.QRCODE_EVENT, optType);
		EvLog.v(StatisticLog.QRCODE_EVENT, optType);
	}

}
