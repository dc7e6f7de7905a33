/*
 * Wraps a static PushService behind a singleton that sets its client id, host and port, starts and
 * stops it, and turns incoming push text into notifications. initInstance must run before
 * instance() returns anything. The constructor's init registers a listener on PushService that
 * posts each message to a Handler, whose handleMessage passes it to the app's
 * OnReceivePushMessageListener on the thread owning that Handler; messages that arrive while no
 * app listener is set are dropped. showPushMessageDialog parses a payload with ParseMessageManager
 * and shows it through showNotification, with a title chosen by the payload's type.
 */
package com.cynonex.common.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.common.utils.PushService.PushService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送消息 平台无关的单例类
 * 
 */
public class PushServiceManager {
	private static final String TAG = PushServiceManager.class.getSimpleName();

	/**
	 * Values of the "type" field that pick a notification title; any other value shows nothing.
	 */
	public static final String PUSH_MSG_TYPE_DEFAULT = "1";
	public static final String PUSH_MSG_TYPE_UPDATE = "2";
	public static final String PUSH_MSG_TYPE_HTML = "3";

	public static final String NOTICE_TITLE_DEFAULT = "提示消息";
	public static final String NOTICE_TITLE_UPDATE = "软件更新";
	public static final String NOTICE_TITLE_HTML = "提示消息";

	/**
	 * JSON keys read by ParseMessageManager, reused as Intent extra names.
	 */
	public static final String PUSH_MSG_KEY_ID = "id";
	public static final String PUSH_MSG_KEY_TYPE = "type";
	public static final String PUSH_MSG_KEY_MSG = "msg";
	public static final String PUSH_MSG_KEY_URL = "url";
	public static final String PUSH_MSG_KEY_VER = "ver";

	private static PushServiceManager _instance = null;

	/**
	 * 初始化推送
	 * 
	 * @param context
	 *            可以直接传入Application
	 */
	public static void initInstance(Context context) {
		// A second call only stops the service and keeps the existing instance, so the new context
		// is ignored and serviceStart must be called again to resume.
		if (_instance != null) {
			_instance.serviceStop();
		}
		else {
			_instance = new PushServiceManager(context.getApplicationContext());
		}
	}

	/**
	 * Null until initInstance has run.
	 */
	public static PushServiceManager instance() {
		return _instance;
	}

	private static final String IS_SERVICE_ENABLED = "is_service_enbaled";

	/**
	 * 用于记录，是否设置已启动推送消息
	 */
	public static boolean isServiceEnabled(Context context) {
		// Defaults to true, so the push service counts as enabled until setServiceEnabled(false)
		// is stored; the flag lives in a preferences file named after this class.
		SharedPreferences preference = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		return preference.getBoolean(IS_SERVICE_ENABLED, true);
	}

	public static void setServiceEnabled(Context context, boolean isEnable) {
		SharedPreferences preference = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putBoolean(IS_SERVICE_ENABLED, isEnable);
		editor.commit();
	}

	private static final String CLIENT_ID = "km-";

	/**
	 * Parses one push payload into five public string fields.
	 */
	public static class ParseMessageManager {

		public ParseMessageManager(String message, byte[] orgByteArray) {
			super();
			try {
				// JSONObject.get throws JSONException for any missing key, so a JSON payload
				// lacking even one of the five keys drops into the catch and is shown whole as a
				// default-type message.
				JSONObject result = new JSONObject(message);
				id = (String) result.get(PUSH_MSG_KEY_ID);
				type = (String) result.get(PUSH_MSG_KEY_TYPE);
				msg = (String) result.get(PUSH_MSG_KEY_MSG);
				url = (String) result.get(PUSH_MSG_KEY_URL);
				ver = (String) result.get(PUSH_MSG_KEY_VER);
			}
			catch (JSONException e) {
				EvLog.v("here=====================it is not json statement");
				// 不是json语句
				id = "";
				type = PUSH_MSG_TYPE_DEFAULT;// 以默认方式显示
				msg = message;
				url = "";
				ver = "";
			}
		}

		public String id = null;
		public String type = null;
		public String msg = null;
		public String url = null;
		public String ver = null;

		/**
		 * Copies all five fields as string extras under the same key names, for the activity
		 * opened from the notification.
		 */
		public void putIntentExtra(Intent intent) {
			intent.putExtra(PUSH_MSG_KEY_ID, id);
			intent.putExtra(PUSH_MSG_KEY_TYPE, type);
			intent.putExtra(PUSH_MSG_KEY_MSG, msg);
			intent.putExtra(PUSH_MSG_KEY_URL, url);
			intent.putExtra(PUSH_MSG_KEY_VER, ver);
		}

	}

	private String _deviceId = null;
	public String getDeviceId() {
		return _deviceId;
	}

	private Context m_context = null;

	/**
	 * PushService's settings are static, so building the instance overwrites client id, host and
	 * port for every user of PushService.
	 */
	private PushServiceManager(Context context) {
		super();
		init(context);

		setClientId(CLIENT_ID);
		setServerIp(com.cynonex.common.net.EvNetworkConst.host("203.0.113.10"));
		setPort(1883);
	}

	public boolean isServiceStarted() {
		// Reads "isStarted" from the shared "PushService" preferences file, which this class never
		// writes; an absent entry means false.
		SharedPreferences preference = m_context.getSharedPreferences("PushService", Context.MODE_PRIVATE);
		return preference.getBoolean("isStarted", false);
	}

	public void setClientId(String cliendId) {
		PushService.MQTT_CLIENT_ID = cliendId;
	}

	public void setServerIp(String ip) {
		PushService.MQTT_HOST = ip;
	}

	public void setPort(int port) {
		PushService.MQTT_BROKER_PORT_NUM = port;
	}

	public interface OnReceivePushMessageListener {
		/**
		 * 收到推送消息
		 * 
		 * @param message
		 *            消息文字
		 * @param orgByteArray
		 *            原始数据。
		 */
		public void onReceiveMessage(String message, byte[] orgByteArray);
	};

	private OnReceivePushMessageListener _listenerOnReceivePushMessage = null;

	private _OnReceivePushMessageHandler _onReceivePushMessageHandler = null;

	/**
	 * 消息接收回调
	 */
	private class _OnReceivePushMessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (_listenerOnReceivePushMessage != null) {
				Object[] data = (Object[]) msg.obj;
				_listenerOnReceivePushMessage.onReceiveMessage((String) data[0], (byte[]) data[1]);
			}
		}

	};

	public void setOnReceivePushMessageListener(
			OnReceivePushMessageListener listener
			) {
		_listenerOnReceivePushMessage = listener;
	}

	private PushService.OnReceiveMessageListener _pushServiceListener = null;

	public void serviceStart() {
		// Re-registers the forwarding listener because serviceStop clears it.
		PushService.setOnReceiveMessageListener(_pushServiceListener);
		PushService.actionStart(m_context);
	}

	public void serviceStop() {
		PushService.setOnReceiveMessageListener(null);
		PushService.actionStop(m_context);
	}

	public void showNotification(
			int iconDrawableId,
			String sTitle,
			ParseMessageManager parser,
			Class<?> activityToStartWhenClick
			) {

		// Notification id 0 and PendingIntent request code 0 are fixed, so each new message
		// replaces the previous notification, and FLAG_UPDATE_CURRENT overwrites the pending
		// intent's extras with the newest parser fields.
		Notification mNotification = new Notification();
		mNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotification.defaults = Notification.DEFAULT_ALL;
		mNotification.icon = iconDrawableId;
		mNotification.when = System.currentTimeMillis();
		Intent mIntent = new Intent(m_context, activityToStartWhenClick);
		// 把得到的信息传给接受的activity
		parser.putIntentExtra(mIntent);
		PendingIntent mContentIntent = PendingIntent.getActivity(m_context, 0, mIntent,
				PendingIntent.FLAG_UPDATE_CURRENT
				);
		// Content text is empty; only sTitle is shown, and the message itself travels as an Intent
		// extra.
		mNotification.setLatestEventInfo(m_context, sTitle, "", mContentIntent);
		NotificationManager mNotificationManager = (NotificationManager) m_context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		int i = 0;
		mNotificationManager.notify(i, mNotification);
	}

	public void showPushMessageDialog(
			int iconDrawableId,
			String message,
			byte[] orgByteArray,
			Class<?> activityToStartWhenClick
			) {
		ParseMessageManager parser = new ParseMessageManager(message, orgByteArray);
		if (parser.type != null) {
			if (parser.type.equals(PUSH_MSG_TYPE_DEFAULT)) {
				showNotification(iconDrawableId, NOTICE_TITLE_DEFAULT, parser, activityToStartWhenClick);
			}
			else if (parser.type.equals(PUSH_MSG_TYPE_UPDATE)) {
				showNotification(iconDrawableId, NOTICE_TITLE_UPDATE, parser, activityToStartWhenClick);
			}
			else if (parser.type.equals(PUSH_MSG_TYPE_HTML)) {
				showNotification(iconDrawableId, NOTICE_TITLE_HTML, parser, activityToStartWhenClick);
			}
		}
	}

	private void init(Context context) {
		m_context = context.getApplicationContext();
		_onReceivePushMessageHandler = new _OnReceivePushMessageHandler();
		// Forwards only when an app listener is set, wrapping the message and raw bytes in an
		// Object[] in the order handleMessage reads them.
		_pushServiceListener = new PushService.OnReceiveMessageListener() {
			@Override
			public void onReceiveMessage(String message, byte[] orgByteArray) {
				if (_onReceivePushMessageHandler != null && _listenerOnReceivePushMessage != null) {
					_onReceivePushMessageHandler.obtainMessage(0, new Object[] { message, orgByteArray }).sendToTarget();
				}

			}
		};
		PushService.setOnReceiveMessageListener(_pushServiceListener);

		// Keeps the device's ANDROID_ID for getDeviceId and also stores it under "deviceID" in the
		// "PushService" preferences file.
		_deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		SharedPreferences preference = context.getSharedPreferences("PushService", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString("deviceID", _deviceId);
		editor.commit();
	}
}
