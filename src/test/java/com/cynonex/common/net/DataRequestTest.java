/*
 * Runs DataProxy requests against KtvStubServer after Net.init, with one listener that collects
 * every reply in order. Each test starts the server and the network layer in setUp, and Net.reset
 * drops the app singletons and the server afterwards. Asynchronous replies are awaited by pumping
 * the main looper through Ui.idleUntil until the list fills. The tests cover an async and a sync
 * request, a reply that never comes, a stale validate code and a server-side error.
 */
package com.cynonex.common.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.cynonex.Ui;
import com.cynonex.common.Interfaces.IDataListener;
import com.cynonex.common.data.DataProxy;
import com.cynonex.common.data.RequestParam;
import com.cynonex.common.utils.EvAppState;
import com.cynonex.stubserver.KtvStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** Requests through DataProxy against the stand-in, after network init. */
@RunWith(RobolectricTestRunner.class)
public class DataRequestTest
{
    private KtvStubServer server;
    private final List<ResultPacket> replies = new CopyOnWriteArrayList<>();
    /**
     * The listener asserts that every delivery runs on the main looper and that the code argument
     * matches the packet's own mErrorCode. The copy-on-write list lets the test read replies while
     * deliveries append to it.
     */
    private final IDataListener listener = (code, result) -> {
        assertSame(Looper.getMainLooper(), Looper.myLooper());
        assertEquals(code, result.mErrorCode);
        replies.add(result);
    };

    @Before
    public void setUp() throws Exception
    {
        server = KtvStubServer.start();
        assertTrue(Net.init());
        // The listener is registered after init returns true, so the replies it records belong to
        // requests made by the test itself.
        DataProxy.getInstance().addDataEventListener(listener);
    }

    @After
    public void tearDown()
    {
        Net.reset();
    }

    /**
     * Builds a D534 request for customer 1002, asking for up to 10 records from position 1; each
     * test builds a fresh one.
     */
    private static RequestParam userRanks()
    {
        RequestParam param = new RequestParam();
        param.mMsgID = "D534";
        param.mRequestMap.put("customerid", "1002");
        param.mRequestMap.put("startpos", "1");
        param.mRequestMap.put("requestnum", "10");
        return param;
    }

    @Test
    public void asyncReplyReachesTheListenerOnTheMainThread()
    {
        DataProxy.getInstance().requestData(userRanks());
        Ui.idleUntil(() -> !replies.isEmpty());
        ResultPacket reply = replies.get(0);
        assertEquals("D534", reply.mMsgID);
        assertEquals("D535", reply.mRetID);
        assertEquals(0, reply.mErrorCode);
        // The stub's data for this customer holds two records, so totalnum is "2" and the list has
        // two entries.
        assertEquals("2", reply.mXmlInfo.getRecordsAttribute("totalnum"));
        // 阿美: 甜蜜蜜 90.5 is the best of its song, 月亮代表我的心 88.0 the third
        assertEquals("甜蜜蜜", reply.mXmlInfo.getRecordList().get(0).get("songname"));
        assertEquals("1", reply.mXmlInfo.getRecordList().get(0).get("rank"));
        // The ranks are per song rather than list positions, so the second record carries "3", not
        // "2".
        assertEquals("3", reply.mXmlInfo.getRecordList().get(1).get("rank"));
    }

    @Test
    public void syncRequestReturnsTheReply()
    {
        // The sync call returns the packet itself, so no wait on the looper is needed.
        ResultPacket reply = DataProxy.getInstance().requestDataSync(userRanks());
        assertNotNull(reply);
        assertEquals(0, reply.mErrorCode);
        assertEquals(2, reply.mXmlInfo.getRecordList().size());
    }

    @Test
    public void lostReplyIsResentThenReportedFailed() throws Exception
    {
        AtomicInteger received = new AtomicInteger();
        // Counts every D534 that reaches the server and throws NoReply, so the server sends
        // nothing back.
        server.handle("D534", (req, reply) -> {
            received.incrementAndGet();
            throw new KtvStubServer.NoReply();
        });
        DataProxy.getInstance().requestData(userRanks());
        // The longer wait is needed because the client waits 8 s per reply: two sends make at
        // least 16 s, beyond the 15 s limit of Ui.idleUntil, so 40 s is used.
        Net.idleUntil(() -> !replies.isEmpty(), 40000);
        assertEquals(EvNetworkConst.NET_ERROR_CODE, replies.get(0).mErrorCode);
        assertEquals("D534", replies.get(0).mMsgID);
        // Two arrivals are the first send plus exactly one resend before the failure is reported.
        assertEquals(2, received.get());
        // Waits and settles the looper so that a second, late failure report would show up, then
        // checks that only one was delivered.
        Thread.sleep(500);
        Ui.settle();
        assertEquals(1, replies.size());
    }

    @Test
    public void invalidValidateCodeRevalidatesAndResends()
    {
        // A validate code the server does not accept, so the first answer forces the client to
        // fetch a new code and send again.
        EvAppState.getInstance().setValidCode("stale");
        DataProxy.getInstance().requestData(userRanks());
        // Other message ids may reach the listener in this flow, so the wait and the lookup match
        // on D534.
        Ui.idleUntil(() -> replies.stream().anyMatch(r -> "D534".equals(r.mMsgID)));
        ResultPacket reply = replies.stream().filter(r -> "D534".equals(r.mMsgID)).findFirst().get();
        assertEquals(0, reply.mErrorCode);
        // After the retry, the app state holds the server's code, which shows that the new code
        // was stored.
        assertEquals(server.validateCode, EvAppState.getInstance().getValidCode());

        // The same stale code is set again to check that the sync path also revalidates and
        // resends.
        EvAppState.getInstance().setValidCode("stale");
        ResultPacket sync = DataProxy.getInstance().requestDataSync(userRanks());
        assertEquals(0, sync.mErrorCode);
        assertEquals(2, sync.mXmlInfo.getRecordList().size());
    }

    @Test
    public void serverErrorReachesTheListener()
    {
        // The server answers D534 with error code 7 and a message; the listener must receive both
        // unchanged.
        server.handle("D534", (req, reply) -> reply.fail(7, "无此用户"));
        DataProxy.getInstance().requestData(userRanks());
        Ui.idleUntil(() -> !replies.isEmpty());
        assertEquals(7, replies.get(0).mErrorCode);
        assertEquals("无此用户", replies.get(0).mErrorMsg);
    }
}
