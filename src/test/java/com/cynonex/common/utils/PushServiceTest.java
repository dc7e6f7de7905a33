package com.cynonex.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.cynonex.Ui;
import com.cynonex.common.utils.PushService.PushService;
import com.cynonex.stubserver.KtvStubServer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest
{
    /** The host's part: Android starts the service the app asked for. */
    public static ServiceController<PushService> startRequestedService(Application app)
    {
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PushService.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildService(PushService.class, start).create().startCommand(0, 1);
    }

    /** Publishes to the topic until the condition holds (the client subscribes after connecting). */
    public static void publishUntil(String topic, String message, java.util.function.BooleanSupplier done)
            throws Exception
    {
        MqttClient pub = new MqttClient("tcp://" + KtvStubServer.HOST + ":1883", "test-pub", new MemoryPersistence());
        pub.connect();
        try
        {
            Ui.idleUntil(() -> {
                try
                {
                    pub.publish(topic, message.getBytes(StandardCharsets.UTF_8), 1, false);
                    Thread.sleep(100);
                }
                catch (Exception e)
                {
                    throw new AssertionError(e);
                }
                return done.getAsBoolean();
            });
        }
        finally
        {
            pub.disconnect();
            pub.close();
        }
    }

    @Test
    public void pushedMessageOfItsDeviceBecomesANotificationThatOpensTheApp() throws Exception
    {
        KtvStubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        PushServiceManager.initInstance(app);
        PushServiceManager manager = PushServiceManager.instance();
        manager.setServerIp(KtvStubServer.HOST);
        List<String> got = new CopyOnWriteArrayList<String>();
        manager.setOnReceivePushMessageListener((msg, bytes) -> {
            got.add(msg);
            manager.showPushMessageDialog(android.R.drawable.ic_dialog_info, msg, bytes, android.app.Activity.class);
        });
        manager.serviceStart();
        ServiceController<PushService> service = startRequestedService(app);
        assertTrue(manager.isServiceStarted());

        String topic = "km-dev1";
        String msg = "{\"id\":\"7\",\"type\":\"3\",\"msg\":\"新歌上线\",\"url\":\"http://127.0.0.1/new\",\"ver\":\"\"}";
        publishUntil(topic, msg, () -> !got.isEmpty());
        assertEquals(msg, got.get(0));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("新歌上线", open.getStringExtra("msg"));
        assertEquals("3", open.getStringExtra("type"));

        service.destroy();
        assertFalse(manager.isServiceStarted());
    }
}
