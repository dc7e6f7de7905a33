/*
 * Sends a D000 packet through HttpSendThread to a JDK HttpServer, which decodes the form, lets
 * KtvStubServer answer it, and writes that answer back as XML. The test then checks the parsed
 * ResultPacket: its code, return id, session id and validate code.
 */
package com.cynonex.common.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.cynonex.common.xml.MsgPacker;
import com.cynonex.stubserver.KtvStubServer;
import com.cynonex.stubserver.Message;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/** The HTTP transport (off in the app: DC_PACKET_SEND_BY_HTTP) with an XML reply. */
@RunWith(RobolectricTestRunner.class)
public class HttpTransportTest
{
    private HttpServer http;

    @After
    public void tearDown()
    {
        http.stop(0);
        Net.reset();
    }

    @Test
    public void xmlReplyIsParsed() throws Exception
    {
        KtvStubServer server = KtvStubServer.start();
        // Port 0 makes the system pick a free port, which is read back from the server address
        // when the URL is built.
        http = HttpServer.create(new InetSocketAddress(KtvStubServer.HOST, 0), 0);
        http.createContext("/", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The form body is "body=" followed by the URL-encoded message, so the prefix is cut
            // off before decoding and parsing.
            Message request = Message.parse(URLDecoder.decode(form.substring("body=".length()), "UTF-8"));
            byte[] reply = server.answer(request).toXml().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml");
            // Echoes the request's sessionid in the SessionID header; the assertion on mSessionID
            // below expects the reply to carry the packet's own session id.
            exchange.getResponseHeaders().add("SessionID", request.head.get("sessionid"));
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(reply);
            }
        });
        http.start();

        HttpSendThread sender = new HttpSendThread();
        sender.setHttpAddr("http://" + KtvStubServer.HOST + ":" + http.getAddress().getPort() + "/");
        NetSendPacket packet = MsgPacker.getInstance().getBasePacket("D000");
        ResultPacket reply = sender.syncSendPacket(packet);
        assertNotNull(reply);
        assertEquals(0, reply.mErrorCode);
        assertEquals("D001", reply.mRetID);
        assertEquals(packet.mSessionID, reply.mSessionID);
        // The validate code in the reply body must be the one KtvStubServer hands out.
        assertEquals(server.validateCode, reply.mXmlInfo.getBodyAttribute("validatecode"));
    }
}
