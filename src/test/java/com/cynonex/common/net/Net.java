package com.cynonex.common.net;

import com.cynonex.Ui;
import com.cynonex.common.data.DataProxy;
import com.cynonex.common.utils.EvAppState;
import com.cynonex.common.xml.MsgPacker;
import com.cynonex.stubserver.KtvStubServer;

import java.util.concurrent.atomic.AtomicReference;

/** Starts the stand-in and the app's network layer as the start activity does, and resets them. */
public final class Net
{
    private Net()
    {
    }

    /** Starts the data proxy and runs network init; returns its result. */
    public static boolean init()
    {
        DataProxy.getInstance().startDataProxy();
        AtomicReference<Boolean> result = new AtomicReference<>();
        EvNetworkChecker.getInstance().addCheckerListener((type, ok) -> {
            if (type == EvNetworkChecker.CheckType.Check_InitNetwork)
            {
                result.set(ok);
            }
        });
        EvNetworkChecker.getInstance().initNetwork();
        Ui.idleUntil(() -> result.get() != null);
        return result.get();
    }

    /** Like Ui.idleUntil, for waits longer than its 15 s (the client's 8 s reply timeouts). */
    public static void idleUntil(java.util.function.BooleanSupplier done, long ms) throws InterruptedException
    {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean())
        {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("condition not reached in time");
            }
            Thread.sleep(10);
        }
    }

    /** Drops the app's network singletons (as AppManager.destroyInstance does) and the stand-in. */
    public static void reset()
    {
        TcpNetworkProxy.getInstance().destoryInstance();
        DataProxy.destoryInstance();
        MsgPacker.destroyInstance();
        EvNetworkChecker.destoryInstance();
        NetState.destoryInstance();
        EvAppState.destoryInstance();
        KtvStubServer.stop();
    }
}
