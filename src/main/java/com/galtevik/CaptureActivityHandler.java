/*
 * Drives QR capture as a message loop: it keeps the camera handing preview frames to a decode
 * thread, re-arms autofocus, and reacts to decode results. A share-code scan returns the raw text
 * to the activity at once. Otherwise the decoded room code goes to EvNetworkChecker for binding,
 * and onCheckResult then either finishes the activity or resumes scanning after a delay. The state
 * field gates the autofocus loop, and quitSynchronously stops the decode thread and drops queued
 * results.
 */
package com.galtevik;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.cynonex.EvFramework.EvUIKit.view.widget.EvProcessingHintView;
import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.common.R;
import com.cynonex.common.net.EvNetworkChecker;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.galtevik.camera.CameraManager;
import com.galtevik.util.QrCode;

import java.util.Collection;

/**
 * This class handles all the messaging which comprises the state machine for capture.
 * 
 */
public final class CaptureActivityHandler extends Handler implements EvNetworkChecker.INetworkCheckerListener
{

	private static final String TAG = CaptureActivityHandler.class.getSimpleName();

	private static final boolean DEBUG = true;
	
	private final CaptureQRCodeActivity activity;

	private final DecodeThread decodeThread;

	private final ViewfinderView mViewfinderView;
	
	/**
	 * PREVIEW while frames are being requested and decoded. DONE after quitSynchronously, which
	 * ends the autofocus loop because auto_focus only re-arms in PREVIEW.
	 */
	private State state;

	private final CameraManager cameraManager;

	private String m_requestType = null;

	private EvProcessingHintView mEvProcessingHintView;

	
	private enum State
	{
		PREVIEW, SUCCESS, DONE
	}

	/**
	 * characterSet carries the launch action, since the activity passes getIntent().getAction(),
	 * and it is kept as m_requestType. The decode thread gets null in that slot.
	 */
	CaptureActivityHandler(CaptureQRCodeActivity activity, Collection<BarcodeFormat> decodeFormats,
			String characterSet, CameraManager cameraManager)
	{
		this.activity = activity;		
		mViewfinderView = activity.getViewfinderView();
		decodeThread = new DecodeThread(activity, decodeFormats, null, new ViewfinderResultPointCallback(
				activity.getViewfinderView()));
		decodeThread.start();
		// Starting in SUCCESS lets restartPreviewAndDecode pass its state check and issue the
		// first frame request and autofocus.
		state = State.SUCCESS;
		m_requestType = characterSet;
		this.cameraManager = cameraManager;
		cameraManager.startPreview();
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message message)
	{
		if (message.what == R.id.auto_focus)
		{
			// When one auto focus pass finishes, start another. This is the closest thing to
			// continuous AF.
			if (state == State.PREVIEW)
			{
				cameraManager.requestAutoFocus(this, R.id.auto_focus);
			}
		}
		else if (message.what == R.id.request_preview_frame)
		{
			// Clears the earlier result text and bitmap before scanning resumes; this message is
			// sent after a failed room bind.
			mViewfinderView.setTopText(null);
			mViewfinderView.setResultBitmap(null);
			mViewfinderView.invalidate();
			requestPreviewFrame();
		}
		else if (message.what == R.id.decode_succeeded)
		{
			EvLog.d(TAG, "Got return scan result message");
			Result rawResult = (Result) message.obj;
			String rawResultStr = rawResult.toString();
			EvLog.v(TAG, "rawResultStr=" + rawResultStr);

			if (m_requestType.equals(CaptureQRCodeActivity.ACTION_SHARE_CODE))
			{
				Intent intent = new Intent();
				intent.putExtra(CaptureQRCodeActivity.GOTTEN_SHARE_CODE, rawResultStr);
				activity.setResult(Activity.RESULT_OK, intent);
				activity.finish();
			}
			else
			{
				String qrCodeStr = QrCode.getCodeValue(rawResultStr);
				if (qrCodeStr != null)
				{
					EvLog.v("arcode = " + qrCodeStr.toString());
					
					// Items are separated by "||" and the first one is the bind code. For "abc||x"
					// the items are abc and x, so abc is bound. Input made only of separators
					// splits to no items, and scanning simply resumes.
					String[] qrCodeItems = qrCodeStr.toString().split("\\|\\|");
					if(qrCodeItems== null || qrCodeItems.length == 0){
						// 二维码内容不合法
						 requestPreviewFrame(); 
						return;
					}
						
					String bindCode =qrCodeItems[0];
					
					EvLog.d(TAG, "包厢保定码 = "+bindCode );
					
					
					Bitmap qrCodeBitmap = (Bitmap) message.getData().getParcelable("barcode_bitmap");
					mViewfinderView.setTopText(activity.getResources().getString(R.string.room_bind_dialog_message));
					mViewfinderView.setResultBitmap(qrCodeBitmap);
					mViewfinderView.invalidate();
					
					if(mEvProcessingHintView == null)
					{
						mEvProcessingHintView = new EvProcessingHintView(activity);
					}
					
					// No new frame is requested on this path, so scanning stays paused until
					// onCheckResult handles the bind result.
					mEvProcessingHintView.show();
					EvNetworkChecker evNetworkChecker = EvNetworkChecker.getInstance();
					evNetworkChecker.addCheckerListener(this);
						
					evNetworkChecker.bindRoom(bindCode);
					
				}
				else
				{
					// not a room's QR code: keep scanning
					requestPreviewFrame();
				}

			}
		}
		else if (message.what == R.id.decode_failed)
		{
			// We're decoding as fast as possible, so when one decode fails, start another.
			requestPreviewFrame();
		}

	}

	public void quitSynchronously()
	{
		state = State.DONE;
		cameraManager.stopPreview();
		Message quit = Message.obtain(decodeThread.getHandler(), R.id.quit);
		quit.sendToTarget();
		try
		{
			// Wait at most half a second; should be enough time, and onPause() will timeout quickly
			decodeThread.join(500L);
		}
		catch (InterruptedException e)
		{
			// continue
		}

		// Be absolutely sure we don't send any queued up messages
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
	}

	private void restartPreviewAndDecode()
	{
		if (state == State.SUCCESS)
		{
			state = State.PREVIEW;
			cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
			cameraManager.requestAutoFocus(this, R.id.auto_focus);
			activity.drawViewfinder();
		}
	}

	@Override
	public void onCheckResult(EvNetworkChecker.CheckType checkType, boolean isSucc)
	{
		// The hint is hidden for any check type, but only a room-bind result unregisters this
		// listener and acts on the outcome.
		if(mEvProcessingHintView!=null)
		{
			mEvProcessingHintView.hide();
		}
		if(checkType == EvNetworkChecker.CheckType.Check_BindRoom){
			EvNetworkChecker evNetworkChecker = EvNetworkChecker.getInstance();
			evNetworkChecker.removeCheckerListener(this);
			
			if (isSucc)
			{
				Intent intent = new Intent();
				intent.putExtra(CaptureQRCodeActivity.ROOM_IS_BINDED, true);
				activity.setResult(Activity.RESULT_OK, intent);
				activity.finish();
			}
			else{
				mViewfinderView.setTopText(activity.getResources().getString(R.string.bind_room_failure));
				mViewfinderView.invalidate();
				Message msg = Message.obtain(this, R.id.request_preview_frame);
				// After 2000 ms, the request_preview_frame message clears the failure text and
				// restarts decoding.
				sendMessageDelayed(msg, 2000);
			}		
		}
	}

	private void requestPreviewFrame()
	{
		// Setting PREVIEW again keeps the autofocus loop running while the next frame is decoded.
		state = State.PREVIEW;
		cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
	}
}
