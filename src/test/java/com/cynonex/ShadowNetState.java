package com.cynonex;

import com.cynonex.common.net.NetState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * The host's part (set in robolectric.properties): on a machine with only a loopback interface
 * the app finds no local address and builds no packets; there the host lends it 127.0.0.1.
 * Elsewhere the app's own lookup stands.
 */
@Implements(NetState.class)
public class ShadowNetState
{
    @Implementation
    protected static String getLocalIpAddress()
    {
        String ip = Shadow.directlyOn(NetState.class, "getLocalIpAddress");
        return ip != null ? ip : "127.0.0.1";
    }
}
