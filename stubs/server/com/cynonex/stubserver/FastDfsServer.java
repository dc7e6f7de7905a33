/*
 * Part of the KTV stand-in server: a stand-in of the FastDFS file store (tracker and storage on one
 * port of 127.0.0.1) for the app's record uploads. It answers the storage commands the FastDFS
 * client sends: 23 upload appender file, 24 append, 22 query file info,
 * 12 delete, 82 quit; the files stay in memory. Header both ways: int64 body length, command,
 * status; replies carry command 100.
 */
package com.cynonex.stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

public final class FastDfsServer
{
    public static final String GROUP = "group1";

    private static final int CMD_DELETE = 12;
    private static final int CMD_QUERY_INFO = 22;
    private static final int CMD_UPLOAD_APPENDER = 23;
    private static final int CMD_APPEND = 24;
    private static final int CMD_QUIT = 82;
    private static final int CMD_RESP = 100;
    private static final int ENOENT = 2;
    private static final int EINVAL = 22;
    private static final int GROUP_LEN = 16;

    private final ServerSocket socket;
    /** The stored files by remote name ("M00/00/00/<n>.<ext>", without the group). */
    private final Map<String, ByteArrayOutputStream> files = new ConcurrentHashMap<>();
    private final AtomicInteger nextName = new AtomicInteger();

    public FastDfsServer(int port) throws IOException
    {
        socket = new ServerSocket(port, 50, InetAddress.getByName(KtvStubServer.HOST));
        Thread t = new Thread(this::accept, "stub-fastdfs");
        t.setDaemon(true);
        t.start();
    }

    public int port()
    {
        return socket.getLocalPort();
    }

    public void close()
    {
        try
        {
            socket.close();
        }
        catch (IOException ignored)
        {
        }
    }

    /** The bytes of a stored file by its id ("group1/M00/..." or the remote name), or null. */
    public byte[] file(String fileId)
    {
        String name = fileId.startsWith(GROUP + "/") ? fileId.substring(GROUP.length() + 1) : fileId;
        ByteArrayOutputStream data = files.get(name);
        if (data == null)
        {
            return null;
        }
        synchronized (data)
        {
            return data.toByteArray();
        }
    }

    private void accept()
    {
        while (!socket.isClosed())
        {
            try
            {
                Socket s = socket.accept();
                Thread c = new Thread(() -> serve(s), "stub-fastdfs-conn");
                c.setDaemon(true);
                c.start();
            }
            catch (IOException e)
            {
                return;
            }
        }
    }

    private void serve(Socket s)
    {
        try (Socket conn = s)
        {
            DataInputStream in = new DataInputStream(conn.getInputStream());
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            while (true)
            {
                long len;
                try
                {
                    len = in.readLong();
                }
                catch (EOFException e)
                {
                    return;
                }
                int cmd = in.readUnsignedByte();
                in.readUnsignedByte();
                if (cmd == CMD_QUIT)
                {
                    return;
                }
                byte[] body = new byte[(int) len];
                in.readFully(body);
                reply(out, cmd, body);
            }
        }
        catch (IOException e)
        {
            // the client went away
        }
    }

    private void reply(DataOutputStream out, int cmd, byte[] body) throws IOException
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        byte[] answer = new byte[0];
        int status = 0;
        switch (cmd)
        {
        case CMD_UPLOAD_APPENDER:
        {
            in.readUnsignedByte();
            long size = in.readLong();
            String ext = text(in, 6);
            byte[] data = new byte[(int) size];
            in.readFully(data);
            // A real FastDFS storage server builds the remote file name from encoded file
            // attributes, while this stub names files "rec" plus a counter.
            String name = "M00/00/00/" + "rec" + nextName.incrementAndGet() + (ext.isEmpty() ? "" : "." + ext);
            ByteArrayOutputStream stored = new ByteArrayOutputStream();
            stored.write(data);
            files.put(name, stored);
            ByteArrayOutputStream a = new ByteArrayOutputStream();
            a.write(padded(GROUP));
            a.write(name.getBytes(StandardCharsets.UTF_8));
            answer = a.toByteArray();
            break;
        }
        case CMD_APPEND:
        {
            int nameLen = (int) in.readLong();
            int size = (int) in.readLong();
            String name = text(in, nameLen);
            byte[] data = new byte[size];
            in.readFully(data);
            ByteArrayOutputStream stored = files.get(name);
            if (stored == null)
            {
                status = ENOENT;
            }
            else
            {
                synchronized (stored)
                {
                    stored.write(data);
                }
            }
            break;
        }
        case CMD_QUERY_INFO:
        {
            text(in, GROUP_LEN);
            byte[] data = file(text(in, in.available()));
            if (data == null)
            {
                status = ENOENT;
                break;
            }
            ByteArrayOutputStream a = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(a);
            d.writeLong(data.length);
            // A real FastDFS storage server reports the file's creation time in this field, while
            // this stub sends the time of the query.
            d.writeLong(System.currentTimeMillis() / 1000);
            CRC32 crc = new CRC32();
            crc.update(data);
            d.writeLong(crc.getValue());
            d.write(padded(KtvStubServer.HOST));
            answer = a.toByteArray();
            break;
        }
        case CMD_DELETE:
        {
            text(in, GROUP_LEN);
            if (files.remove(text(in, in.available())) == null)
            {
                status = ENOENT;
            }
            break;
        }
        default:
            // Any other command, including tracker queries, gets EINVAL and an empty body here,
            // while a real FastDFS server answers its other commands.
            status = EINVAL;
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(frame);
        d.writeLong(status == 0 ? answer.length : 0);
        d.writeByte(CMD_RESP);
        d.writeByte(status);
        if (status == 0)
        {
            d.write(answer);
        }
        out.write(frame.toByteArray());
        out.flush();
    }

    /** A NUL-padded text field of n bytes, without its padding. */
    private static String text(DataInputStream in, int n) throws IOException
    {
        byte[] b = new byte[n];
        in.readFully(b);
        int end = 0;
        while (end < n && b[end] != 0)
        {
            end++;
        }
        return new String(b, 0, end, StandardCharsets.UTF_8);
    }

    private static byte[] padded(String s)
    {
        byte[] b = new byte[GROUP_LEN];
        byte[] t = s.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(t, 0, b, 0, Math.min(t.length, GROUP_LEN));
        return b;
    }
}
