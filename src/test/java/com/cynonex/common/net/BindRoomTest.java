/*
 * Tests EvNetworkChecker.bindRoom against KtvStubServer, reading the outcome from EvAppState
 * afterwards. The bind helper registers a checker listener that removes itself in its callback,
 * starts the bind and idles until a result is set. The tests show a 12-character code
 * "012300100200" giving company "123" and a 14-character code "10012300100300" giving "00123".
 * Refused codes leave the room unbound and the bind code null.
 */
package com.cynonex.common.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cynonex.Ui;
import com.cynonex.common.utils.EvAppState;
import com.cynonex.stubserver.KtvStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** Room binding by code over the external route (mobile network): D400, then E404. */
@RunWith(RobolectricTestRunner.class)
public class BindRoomTest
{
    @Before
    public void setUp() throws Exception
    {
        KtvStubServer.start();
        assertTrue(Net.init());
    }

    @After
    public void tearDown()
    {
        Net.reset();
    }

    private static boolean bind(String code)
    {
        // The reference starts as null, so null means no callback has come yet.
        AtomicReference<Boolean> result = new AtomicReference<>();
        EvNetworkChecker.INetworkCheckerListener listener = new EvNetworkChecker.INetworkCheckerListener()
        {
            @Override
            public void onCheckResult(EvNetworkChecker.CheckType type, boolean ok)
            {
                // as the QR screens do: leave inside the callback
                EvNetworkChecker.getInstance().removeCheckerListener(this);
                result.set(ok);
            }
        };
        EvNetworkChecker.getInstance().addCheckerListener(listener);
        EvNetworkChecker.getInstance().bindRoom(code);
        Ui.idleUntil(() -> result.get() != null);
        // The stored Boolean is unboxed; the idle loop ends only once it is non-null.
        return result.get();
    }

    @Test
    public void knownCodeBindsTheRoom()
    {
        // only D400's proxyserverexternalip can bring the gateway back to the setting's address
        EvAppState.getInstance().setGWExternalIP("0.0.0.0");
        // A successful bind stores the company code, the gateway address from D400 and the bind
        // code itself.
        assertTrue(bind("012300100200"));
        assertTrue(EvAppState.getInstance().isBindRoom());
        assertEquals("123", EvAppState.getInstance().getCompanyCode());
        assertEquals(KtvStubServer.HOST, EvAppState.getInstance().getGWExternalIp());
        assertEquals("012300100200", EvAppState.getInstance().getRoomBindCode());
        // the 14-character form
        assertTrue(bind("10012300100300"));
        assertEquals("00123", EvAppState.getInstance().getCompanyCode());
    }

    @Test
    public void badCodesAreRefused()
    {
        // unknown company
        assertFalse(bind("099900100200"));
        assertFalse(EvAppState.getInstance().isBindRoom());
        // A refused bind leaves no bind code stored.
        assertNull(EvAppState.getInstance().getRoomBindCode());
        // known company, unknown room
        assertFalse(bind("012300100900"));
        // too short
        assertFalse(bind("0123001"));
        assertFalse(EvAppState.getInstance().isBindRoom());
    }
}
