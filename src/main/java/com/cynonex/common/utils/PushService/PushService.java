/*
 * Android started service that owns at most one MQTT client. actionStart and actionStop send
 * intents to onStartCommand. A start builds a client whose id and topic are MQTT_CLIENT_ID plus
 * the stored device id, then connects it on a new thread. Incoming messages reach the static
 * listener as UTF-8 text together with the raw bytes. onDestroy and a failed connect both clear
 * mClient and the started flag in shared preferences and close the client off the calling thread.
 */
package com.cynonex.common.utils.PushService;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.cynonex.EvFramework.util.EvLog;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;

/**
 * 推送服务：以 MQTT 连接推送服务器，订阅本机的主题（MQTT_CLIENT_ID + deviceID），
 * 收到的消息交给 OnReceiveMessageListener。
 */
public class PushService extends Service {

    private static final String TAG = PushService.class.getSimpleName();

    public static String MQTT_HOST = null;
    public static int MQTT_BROKER_PORT_NUM = 1883;
    public static String MQTT_CLIENT_ID = "";

    private static final String ACTION_START = TAG + ".START";
    private static final String ACTION_STOP = TAG + ".STOP";
    private static final String PREF_STARTED = "isStarted";
    private static final String PREF_DEVICE_ID = "deviceID";

    public interface OnReceiveMessageListener {
        void onReceiveMessage(String message, byte[] orgByteArray);
    }

    /**
     * Static and volatile, so one listener set from any thread is seen by the MQTT callback
     * thread.
     */
    private static volatile OnReceiveMessageListener _listener = null;

    public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        _listener = listener;
    }

    public static void actionStart(Context ctx) {
        Intent i = new Intent(ctx, PushService.class);
        i.setAction(ACTION_START);
        ctx.startService(i);
    }

    /**
     * Stopping also goes through onStartCommand, which calls stopSelf, and that leads to
     * onDestroy.
     */
    public static void actionStop(Context ctx) {
        Intent i = new Intent(ctx, PushService.class);
        i.setAction(ACTION_STOP);
        ctx.startService(i);
    }

    private volatile MqttAsyncClient mClient = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as after a sticky restart, is treated as a start.
        String action = intent == null ? ACTION_START : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            stopSelf();
        } else if (mClient == null) {
            String topic = MQTT_CLIENT_ID + getPrefs().getString(PREF_DEVICE_ID, "");
            try {
                final MqttAsyncClient client = new MqttAsyncClient("tcp://" + MQTT_HOST + ":" + MQTT_BROKER_PORT_NUM,
                        topic, new MemoryPersistence());
                // Set before connecting so that further starts see it; connect clears it again if
                // the connect fails.
                mClient = client;
                setStarted(true);
                // Connecting blocks in waitForCompletion, so it runs on its own thread rather than
                // the main thread that calls onStartCommand.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        connect(client);
                    }
                }, TAG).start();
            } catch (MqttException e) {
                EvLog.w(TAG, "client: " + e);
            }
        }
        // The system may recreate the service after killing it and then delivers a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        setStarted(false);
        final MqttAsyncClient client = mClient;
        // Cleared first, so a connect still running sees that its client is no longer current and
        // leaves closing it to the thread below.
        mClient = null;
        if (client != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (client.isConnected()) {
                            client.disconnect().waitForCompletion();
                        }
                        // close(true) forces the close even when the disconnect did not finish.
                        client.close(true);
                    } catch (MqttException e) {
                        EvLog.w(TAG, "disconnect: " + e);
                    }
                }
            }, TAG).start();
        }
        super.onDestroy();
    }

    /**
     * Connects and subscribes to the client's topic (its id); after a lost link the client
     * reconnects and subscribes again by itself.
     */
    private void connect(final MqttAsyncClient client) {
        // The topic equals the client id, which was built from MQTT_CLIENT_ID and the device id.
        final String topic = client.getClientId();
        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                try {
                    // Subscribing in connectComplete repeats the subscription after every
                    // automatic reconnect, which a clean session needs because it keeps no
                    // subscriptions. QoS is 1.
                    client.subscribe(topic, 1);
                } catch (MqttException e) {
                    EvLog.w(TAG, "subscribe: " + e);
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
                EvLog.w(TAG, "connection lost: " + cause);
            }

            @Override
            public void messageArrived(String t, MqttMessage message) {
                byte[] payload = message.getPayload();
                OnReceiveMessageListener listener = _listener;
                if (listener != null) {
                    // Runs on the client's callback thread, so any UI work in the listener must be
                    // posted to the main thread.
                    listener.onReceiveMessage(new String(payload, StandardCharsets.UTF_8), payload);
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        // Paho reconnects automatically only after a first connect has succeeded; a failed first
        // connect is handled in the catch below.
        options.setAutomaticReconnect(true);
        options.setCleanSession(true);
        try {
            client.connect(options).waitForCompletion();
            EvLog.v(TAG, "connected to " + client.getServerURI() + ", topic " + topic);
        } catch (MqttException e) {
            EvLog.w(TAG, "connect: " + e);
            // Cleanup happens only when this client is still current; after onDestroy, its own
            // thread closes the client.
            if (mClient == client) {
                mClient = null;
                setStarted(false);
                try {
                    client.close(true);
                } catch (MqttException ce) {
                    EvLog.w(TAG, "close: " + ce);
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    private void setStarted(boolean started) {
        // commit writes synchronously, so the flag is stored before this returns.
        getPrefs().edit().putBoolean(PREF_STARTED, started).commit();
    }
}
