/*
 * Wraps one java.net.Socket behind the object's lock. Connect closes any earlier link before
 * opening a new one, disConnect closes the link and forgets it, and isConnected checks that it is
 * open. Writes and reads copy the socket field into a local without taking the lock. A concurrent
 * disConnect therefore makes them fail with -1 or an IOException.
 */
package com.cynonex.common.net;

import com.cynonex.EvFramework.util.EvLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * One blocking TCP link as EvTcp uses it. Reads return the full length, 0 when the receive
 * timeout passes before any byte arrives, or -1 at the end of the stream.
 */
public class TcpSocket {

    private static final String tag = TcpSocket.class.getName();
    /**
     * Null until a connect succeeds, and null again after disConnect; it only ever holds a socket
     * whose connect and timeout setup both succeeded.
     */
    private Socket mSocket = null;

    public TcpSocket() {
    }

    public synchronized boolean isConnected() {
        return mSocket != null && mSocket.isConnected() && !mSocket.isClosed();
    }

    public synchronized boolean Connect(String addr, int port, int connectTimeoutSec, int recvTimeoutSec) {
        // Closing first means a failed attempt leaves no link at all rather than the old one.
        disConnect();
        Socket socket = new Socket();
        try {
            // Seconds are turned into milliseconds, and a value of 0 makes Socket.connect wait
            // without limit.
            socket.connect(new InetSocketAddress(addr, port), connectTimeoutSec * 1000);
            // Makes each read throw SocketTimeoutException after this many milliseconds, which
            // readFullyBuff turns into a return of 0.
            socket.setSoTimeout(recvTimeoutSec * 1000);
            mSocket = socket;
            return true;
        } catch (IOException e) {
            EvLog.e(tag, "connect " + addr + ":" + port + " failed: " + e);
            try {
                // The half-open socket is closed so its descriptor is released; a failure to close
                // it is ignored.
                socket.close();
            } catch (IOException ignored) {
            }
            return false;
        }
    }

    public synchronized boolean disConnect() {
        if (mSocket == null) {
            return false;
        }
        try {
            mSocket.close();
        } catch (IOException e) {
            EvLog.e(tag, "close failed: " + e);
        }
        mSocket = null;
        return true;
    }

    public int writeBuff(byte[] buff) {
        Socket socket = mSocket;
        if (socket == null) {
            return -1;
        }
        try {
            // Either the whole array is written and buff.length is returned, or -1 is returned; a
            // partial count is never returned.
            socket.getOutputStream().write(buff);
            socket.getOutputStream().flush();
            return buff.length;
        } catch (IOException e) {
            EvLog.e(tag, "write failed: " + e);
            return -1;
        }
    }

    public int readFullyBuff(byte[] buff) throws IOException {
        return readFullyBuff(buff, 0, buff.length);
    }

    public int readFullyBuff(byte[] buff, int off, int len) throws IOException {
        Socket socket = mSocket;
        if (socket == null) {
            throw new IOException("not connected");
        }
        InputStream in = socket.getInputStream();
        int read = 0;
        // One read may return fewer bytes than asked for. For example, len 10 arriving as 4 then 6
        // bytes takes two passes, with read going 4 then 10.
        while (read < len) {
            int n;
            try {
                n = in.read(buff, off + read, len - read);
            } catch (SocketTimeoutException e) {
                // Only a timeout with nothing read yet ends the call with 0, and buff is then left
                // untouched.
                if (read == 0) {
                    return 0;
                }
                // a frame started: wait for the rest of it
                continue;
            }
            // An end of stream in the middle of a frame also gives -1, and the bytes already read
            // are dropped.
            if (n < 0) {
                return -1;
            }
            read += n;
        }
        return len;
    }
}
