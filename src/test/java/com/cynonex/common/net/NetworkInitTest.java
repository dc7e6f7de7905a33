/*
 * Exercises EvNetworkChecker's init and recheck and NetState's view of the connection, using
 * Net.init and Net.reset around KtvStubServer together with Robolectric's connectivity shadows.
 * Init results arrive through checker listeners, and the tests wait for them on the main looper.
 */
package com.cynonex.common.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;


import com.cynonex.Ui;
import com.cynonex.common.utils.EvAppState;
import com.cynonex.stubserver.KtvStubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class NetworkInitTest
{
    @After
    public void tearDown()
    {
        Net.reset();
    }

    @Test
    public void initTakesTheDataCentreAndValidateCodeFromD000() throws Exception
    {
        KtvStubServer.start();
        // the default already is the setting's address: only D000's serverip can bring it back
        EvAppState.getInstance().setDCIP("0.0.0.0");
        assertTrue(Net.init());
        assertTrue(EvNetworkChecker.getInstance().isInitNetworkSucc());
        assertEquals(KtvStubServer.HOST, EvAppState.getInstance().getDCIP());
        assertEquals(KtvStubServer.start().validateCode, EvAppState.getInstance().getValidCode());
    }

    @Test
    public void initFailsWhenNoServerAnswers()
    {
        // No server is started in this test, so init must report failure through the listener and
        // through isInitNetworkSucc.
        assertFalse(Net.init());
        assertFalse(EvNetworkChecker.getInstance().isInitNetworkSucc());
    }

    @Test
    public void networkChangeRunsTheCheckAgain() throws Exception
    {
        KtvStubServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // NetState is initialised and begins monitoring before init, so the connectivity broadcast
        // below reaches it.
        NetState.getInstance().initNetworkState(context);
        NetState.getInstance().startMonitoringConnection();
        assertTrue(Net.init());
        AtomicReference<Boolean> recheck = new AtomicReference<>();
        EvNetworkChecker.getInstance().addCheckerListener((type, ok) -> {
            if (type == EvNetworkChecker.CheckType.Check_RecheckNetwork)
            {
                recheck.set(ok);
            }
        });
        // The validate code is cleared so that the final equality can only hold if the recheck
        // fetched it again.
        EvAppState.getInstance().setValidCode("");
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // A connected Wi-Fi NetworkInfo is put into the broadcast as its network extra.
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(intent);
        // The recheck result comes through the listener added above, keyed on
        // Check_RecheckNetwork.
        Ui.idleUntil(() -> recheck.get() != null);
        assertTrue(recheck.get());
        assertEquals(NetState.NETWORK_WIFI, NetState.getInstance().getNetworkType());
        assertEquals(KtvStubServer.start().validateCode, EvAppState.getInstance().getValidCode());
        // Monitoring is stopped here because tearDown does not stop it.
        NetState.getInstance().stopMonitoringConnection();
    }

    @Test
    public void wifiOnlyDeviceWithWifiOffIsNotConnected()
    {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the mobile network info leaves the device with no mobile network; with that,
        // NetState must report NETWORK_NOT_CONNECT.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        NetState.getInstance().initNetworkState(context);
        assertEquals(NetState.NETWORK_NOT_CONNECT, NetState.getInstance().getNetworkType());
    }
}
