/*
 * Tests the start activity `main`: it shows its progress bar, initializes the network, finishes
 * itself and starts HomeActivity. One test runs with KtvStubServer started and one without, where
 * a toast is raised after the start. tearDown clears AppManager and Net after each test.
 */
package com.cynonex.MobileKTVme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cynonex.MobileKTVme.R;
import com.cynonex.Ui;
import com.cynonex.common.AppManager.AppManager;
import com.cynonex.common.net.EvNetworkChecker;
import com.cynonex.common.net.Net;
import com.cynonex.stubserver.KtvStubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The start activity: its layout, the network start-up, then the home screen. */
@RunWith(RobolectricTestRunner.class)
public class MainTest
{
    @After
    public void tearDown()
    {
        AppManager.destroyInstance();
        Net.reset();
    }

    /** Starts main as the host does; returns the intent it started when it finished. */
    private static Intent start()
    {
        main activity = Robolectric.buildActivity(main.class).setup().get();
        assertNotNull(activity.findViewById(R.id.main_progressbar));
        // peek leaves the intent queued, so getNextStartedActivity below still returns it.
        Ui.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startsHomeAfterNetworkInit() throws Exception
    {
        KtvStubServer.start();
        Intent intent = start();
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(EvNetworkChecker.getInstance().isInitNetworkSucc());
    }

    @Test
    public void startsHomeAfterItsToastWhenInitFails()
    {
        // No stub server is started here, so network init fails, yet HomeActivity is still
        // started.
        Intent intent = start();
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        // The toast can come after the intent, so the looper runs until one is shown.
        Ui.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("网络初始化失败，请检查网络", ShadowToast.getTextOfLatestToast());
    }
}
