package com.cynonex.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.cynonex.common.utils.PushService.PushService;
import com.cynonex.stubserver.KtvStubServer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest
{
    @Test
    public void receivesWhatIsPublishedToItsTopicUntilStopped() throws Exception
    {
        KtvStubServer.start();
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = ctx.getSharedPreferences("PushService", Context.MODE_PRIVATE);
        prefs.edit().putString("deviceID", "dev1").commit();
        PushService.MQTT_HOST = KtvStubServer.HOST;
        PushService.MQTT_BROKER_PORT_NUM = 1883;
        PushService.MQTT_CLIENT_ID = "km-";
        List<String> got = new CopyOnWriteArrayList<String>();
        PushService.setOnReceiveMessageListener((msg, bytes) -> got.add(msg));

        ServiceController<PushService> service = Robolectric.buildService(PushService.class,
                new Intent(ctx, PushService.class)).create().startCommand(0, 1);
        assertTrue(prefs.getBoolean("isStarted", false));
        MqttClient pub = new MqttClient("tcp://" + KtvStubServer.HOST + ":1883", "test-pub", new MemoryPersistence());
        pub.connect();
        long end = System.currentTimeMillis() + 10000;
        while (got.isEmpty() && System.currentTimeMillis() < end)
        {
            pub.publish("km-dev1", "{\"type\":\"1\"}".getBytes(StandardCharsets.UTF_8), 1, false);
            pub.publish("km-other", "not mine".getBytes(StandardCharsets.UTF_8), 1, false);
            Thread.sleep(200);
        }
        assertEquals("{\"type\":\"1\"}", got.get(0));
        assertFalse(got.contains("not mine"));

        service.destroy();
        assertFalse(prefs.getBoolean("isStarted", false));
        Thread.sleep(500);
        got.clear();
        pub.publish("km-dev1", "late".getBytes(StandardCharsets.UTF_8), 1, false);
        Thread.sleep(500);
        assertTrue(got.isEmpty());
        pub.disconnect();
        pub.close();
    }
}
