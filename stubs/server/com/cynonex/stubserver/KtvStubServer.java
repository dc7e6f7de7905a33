/*
 * Stand-in of the KTV server (main server, data centre and gateway) for tests and the start.
 * It speaks the app's TCP protocol on 127.0.0.1: "KM" + int32 body length
 * (big-endian) + two spaces + a UTF-8 XML body. Each area adds the messages of its pages as a
 * module (one line in MODULES); a message no module knows is answered errorcode="0". A
 * data-centre request (any D*** but D000) without the validate code that D000 hands out is
 * answered errorcode="-99".
 */
package com.cynonex.stubserver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class KtvStubServer
{
    /** The address setting (ktv.host, a loopback address), where the app's servers are found. */
    public static final String HOST = System.getProperty("ktv.host", "127.0.0.1");
    public static final int PORT_MAIN = 9389;
    public static final int PORT_DC = 9390;
    public static final int PORT_GW = 9391;
    /** The client treats a longer reply body as a broken link. */
    public static final int MAX_BODY = 6144;

    public interface Handler
    {
        void handle(Message request, Message reply) throws Exception;
    }

    /** Thrown by a handler to leave the request unanswered (a lost reply). */
    public static final class NoReply extends RuntimeException
    {
    }

    /** The areas' messages; each module registers its handlers (and may start servers of its own). */
    private static final List<Consumer<KtvStubServer>> MODULES = List.of(
            CoreMessages::install,
            AccountMessages::install,
            SingingMessages::install,
            HomeMessages::install,
            ShareCodeMessages::install,
            TransferMessages::install);

    private static KtvStubServer instance;

    public final ServerData data = new ServerData();
    /** The code D000 hands out; a data-centre request (D*** but D000) without it is answered -99. */
    public final String validateCode = Integer.toHexString(new java.util.Random().nextInt() | 0x10000000);
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final List<ServerSocket> sockets = new ArrayList<>();
    private final List<Runnable> stopActions = new ArrayList<>();

    /** Starts the stand-in once; later calls return the running one. */
    public static synchronized KtvStubServer start() throws IOException
    {
        if (instance == null)
        {
            KtvStubServer server = new KtvStubServer();
            for (Consumer<KtvStubServer> module : MODULES)
            {
                module.accept(server);
            }
            for (int port : new int[] {PORT_MAIN, PORT_DC, PORT_GW})
            {
                server.listen(port);
            }
            instance = server;
        }
        return instance;
    }

    public static synchronized void stop()
    {
        if (instance != null)
        {
            for (ServerSocket s : instance.sockets)
            {
                try
                {
                    s.close();
                }
                catch (IOException ignored)
                {
                }
            }
            instance.stopActions.forEach(Runnable::run);
            instance = null;
        }
    }

    public void handle(String msgId, Handler handler)
    {
        handlers.put(msgId, handler);
    }

    /** Runs when the stand-in stops (modules close the servers they started). */
    public void onStop(Runnable action)
    {
        stopActions.add(action);
    }

    /** The reply id of a request id: D000 → D001, E406 → E407. */
    static String replyId(String id)
    {
        int n = Integer.parseInt(id.substring(1)) + 1;
        return id.charAt(0) + String.format("%0" + (id.length() - 1) + "d", n);
    }

    /**
     * Answers one request body (null when the handler leaves it unanswered); used by the TCP loop
     * and open to tests of the stand-in itself.
     */
    public Message answer(Message request)
    {
        String id = request.body.getOrDefault("cmdid", "");
        Message reply = new Message();
        reply.head.put("sessionid", request.head.getOrDefault("sessionid", "0"));
        reply.body.put("cmdid", id.length() > 1 ? replyId(id) : id);
        reply.body.put("errorcode", "0");
        reply.body.put("errormessage", "");
        Handler handler = handlers.get(id);
        try
        {
            if (id.startsWith("D") && !id.equals("D000") && !validateCode.equals(request.get("validatecode")))
            {
                reply.fail(-99, "validate code invalid");
            }
            else if (handler != null)
            {
                handler.handle(request, reply);
            }
        }
        catch (NoReply e)
        {
            return null;
        }
        catch (Exception e)
        {
            reply.fail(-1, "server error: " + e);
        }
        return reply;
    }

    private void listen(int port) throws IOException
    {
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName(HOST));
        sockets.add(ss);
        Thread t = new Thread(() -> {
            while (!ss.isClosed())
            {
                try
                {
                    Socket s = ss.accept();
                    Thread c = new Thread(() -> serve(s), "stub-conn-" + port);
                    c.setDaemon(true);
                    c.start();
                }
                catch (IOException e)
                {
                    return;
                }
            }
        }, "stub-accept-" + port);
        t.setDaemon(true);
        t.start();
    }

    private void serve(Socket s)
    {
        try (Socket socket = s)
        {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true)
            {
                String body = readFrame(in);
                if (body == null)
                {
                    return;
                }
                Message reply = answer(Message.parse(body));
                if (reply != null)
                {
                    writeFrame(out, reply.toXml());
                }
            }
        }
        catch (IOException e)
        {
            // the client went away
        }
    }

    /** Reads one frame's body; null at the end of the stream. */
    public static String readFrame(InputStream stream) throws IOException
    {
        DataInputStream in = new DataInputStream(stream);
        byte[] head = new byte[2];
        try
        {
            in.readFully(head);
        }
        catch (java.io.EOFException e)
        {
            return null;
        }
        int len = in.readInt();
        in.readFully(new byte[2]);
        byte[] body = new byte[len];
        in.readFully(body);
        return new String(body, StandardCharsets.UTF_8);
    }

    public static void writeFrame(OutputStream stream, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_BODY)
        {
            throw new IOException("reply body over " + MAX_BODY + " bytes: " + bytes.length);
        }
        DataOutputStream out = new DataOutputStream(stream);
        out.writeBytes("KM");
        out.writeInt(bytes.length);
        out.writeBytes("  ");
        out.write(bytes);
        out.flush();
    }

    /** Runs the stand-in for a person: until the process is stopped. */
    public static void main(String[] args) throws Exception
    {
        start();
        System.out.println("KTV stand-in server on " + HOST + " ports " + PORT_MAIN + "-" + PORT_GW);
        Thread.currentThread().join();
    }
}
