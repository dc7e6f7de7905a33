/*
 * Runs one send channel. Callers queue packets with sendPacket (at the tail) or sendPacketAtOnce
 * (at the head), and run() takes them one at a time and sends each after making sure the link is
 * up. Each successful connect starts a daemon reader thread. That thread turns every reply string
 * into a ResultPacket on mRecvQueue. The send thread and the reader share mTcp and the volatile
 * mReconnect and mCancel flags, and either side sets mReconnect to make the next send drop and
 * reopen the link. A packet that cannot be sent is reported to the listener, if one is set, as an
 * error ResultPacket.
 */
package com.cynonex.common.net;

import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.common.Interfaces.INetworkListener;
import com.cynonex.common.StatisticLog.StatisticLog;
import com.cynonex.common.utils.EvAppState;
import com.cynonex.common.xml.XmlParseHelper;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * One channel of TcpNetworkProxy: sends the queued packets over its own EvTcp, which it shares
 * with its TcpWaitRecvThread, and reads the replies into mRecvQueue (on a reader thread per
 * connection). A packet goes on mWaitQueue before it is written, so a quick reply always finds
 * it there.
 */
public class TcpSendThread extends Thread {

    private static final String tag = TcpSendThread.class.getName();

    public PackageQueue<NetSendPacket, Object> mWaitQueue = new PackageQueue<NetSendPacket, Object>();
    public PackageQueue<ResultPacket, Object> mRecvQueue = new PackageQueue<ResultPacket, Object>();
    public boolean mIsDcThread = false;

    private final LinkedBlockingDeque<NetSendPacket> mSendQueue = new LinkedBlockingDeque<NetSendPacket>();
    private final EvTcp mTcp = new EvTcp();
    private INetworkListener mNetworkListener = null;
    private String mThreadName = "";
    /**
     * These fields are volatile because callers, the send thread and the reader thread all read or
     * write them.
     */
    private volatile String mDestAddr = null;
    private volatile int mDestPort = -1;
    private volatile boolean mReconnect = true;
    private volatile boolean mCancel = false;
    private Thread mReader = null;

    public void setThreadName(String name) {
        mThreadName = name;
        setName(name);
    }

    public void setDest(String addr) {
        mDestAddr = addr;
        mReconnect = true;
    }

    public void setDest(String addr, int port) {
        // The port is stored before setDest(addr) raises mReconnect, so the next connect sees both
        // new values.
        mDestPort = port;
        setDest(addr);
    }

    /** Hands this channel's link to its wait thread, which drops it on a timeout. */
    public void setTcpWaitRecvThread(TcpWaitRecvThread thread) {
        // Call setThreadName before this method, or the wait thread is given the empty default
        // name.
        thread.setTcp(mTcp);
        thread.setThreadName(mThreadName);
    }

    public void setNetworkListener(INetworkListener listener) {
        mNetworkListener = listener;
    }

    public void sendPacket(NetSendPacket packet) {
        mSendQueue.offerLast(packet);
    }

    public void sendPacketAtOnce(NetSendPacket packet) {
        mSendQueue.offerFirst(packet);
    }

    public void setReconnectFlag() {
        mReconnect = true;
    }

    /**
     * interrupt() wakes the one-second poll in run() so the loop sees mCancel at once.
     */
    public void stopTask() {
        mCancel = true;
        interrupt();
        mTcp.disConnect();
    }

    @Override
    public void run() {
        while (!mCancel) {
            NetSendPacket packet;
            try {
                // The timed poll makes the loop recheck mCancel at least once a second, and an
                // interrupt just restarts the loop.
                packet = mSendQueue.poll(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                continue;
            }
            if (packet != null) {
                send(packet);
            }
        }
        mTcp.disConnect();
    }

    private void send(NetSendPacket packet) {
        // A packet with no XML or with a packing error fails without touching the link.
        if (packet.mXmlInfo == null || packet.mPackErrNo != NetSendPacket.PACK_SUCC) {
            fail(packet, INetworkListener.NetEvent.NET_SEND_FAILED);
            return;
        }
        if (!connect()) {
            fail(packet, INetworkListener.NetEvent.NET_CONNECT_FAILED);
            return;
        }
        // validatecode is added just before sending, and only when mIsDcThread is set.
        if (mIsDcThread) {
            packet.mXmlInfo.setBodyAttribute("validatecode", EvAppState.getInstance().getValidCode());
        }
        long start = System.currentTimeMillis();
        mWaitQueue.offer(packet);
        if (mTcp.sendPacket(packet)) {
            StatisticLog.onSendEvent(System.currentTimeMillis() - start, packet.mMsgID);
        } else {
            EvLog.e(tag, mThreadName + " send failed " + packet.mMsgID);
            mWaitQueue.remove(packet);
            mReconnect = true;
            // With mResendTimes 2, a packet gets up to two more tries at the head of the queue,
            // each on a fresh connection. After that it fails with NET_SEND_FAILED.
            if (packet.mResendTimes > 0) {
                packet.mResendTimes--;
                mSendQueue.offerFirst(packet);
            } else {
                fail(packet, INetworkListener.NetEvent.NET_SEND_FAILED);
            }
        }
    }

    private boolean connect() {
        // The open link is reused only when it is connected and no reconnect has been requested.
        if (mTcp.isConnect() && !mReconnect) {
            return true;
        }
        mTcp.disConnect();
        // Waiting up to 2 seconds gives the old reader time to exit before a new reader starts on
        // the same EvTcp.
        if (mReader != null) {
            try {
                mReader.join(2000);
            } catch (InterruptedException ignored) {
            }
        }
        mReconnect = false;
        for (int i = 0; i < EvNetworkConst.RETRY_TIMES_IF_CONNECT_FAILED; i++) {
            long start = System.currentTimeMillis();
            if (mTcp.connect(mDestAddr, mDestPort, EvNetworkConst.TIMEOUT_CONNECT, EvNetworkConst.TIMEOUT_RECV)) {
                StatisticLog.onConnectEvent(System.currentTimeMillis() - start, mDestPort);
                mReader = new Thread(this::readReplies, mThreadName + "-reader");
                mReader.setDaemon(true);
                mReader.start();
                return true;
            }
        }
        // Setting the flag back after every attempt has failed makes the next send try to connect
        // again.
        mReconnect = true;
        return false;
    }

    /** Reads replies until the link breaks. */
    private void readReplies() {
        while (!mCancel) {
            String s = mTcp.recvPacketString();
            // A null read counts as a broken link and ends this reader, while an empty string is
            // skipped.
            if (s == null) {
                mTcp.disConnect();
                mReconnect = true;
                return;
            }
            if (s.length() == 0) {
                continue;
            }
            XmlParseHelper helper = new XmlParseHelper();
            if (!helper.reasXmlString(s)) {
                EvLog.e(tag, mThreadName + " bad reply dropped");
                continue;
            }
            ResultPacket result = new ResultPacket();
            result.mErrorCode = errorCode(helper.getErrorCode());
            result.mErrorMsg = helper.getErrorMsg();
            result.mXmlInfo = helper.getPacketInfo();
            result.mRetID = helper.getPacketRetMsg();
            result.mSessionID = helper.getPacketSessionID();
            mRecvQueue.offer(result);
        }
    }

    /**
     * Surrounding spaces are allowed, so " 0 " gives 0. Text that is not a number gives -1, as
     * does null, since the NullPointerException is caught as a RuntimeException.
     */
    static int errorCode(String code) {
        try {
            return Integer.parseInt(code.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private void fail(NetSendPacket packet, INetworkListener.NetEvent event) {
        // The packet's IDs and mExObject are copied so the listener can match the failure to its
        // request. With no listener set, the failure goes unreported.
        ResultPacket result = new ResultPacket();
        result.mErrorCode = EvNetworkConst.NET_ERROR_CODE;
        result.mErrorMsg = EvNetworkConst.NET_ERROR_MSG;
        result.mMsgID = packet.mMsgID;
        result.mRetID = packet.mRetID;
        result.mExObject = packet.mExObject;
        result.mSessionID = packet.mSessionID;
        if (mNetworkListener != null) {
            mNetworkListener.onNetworkEvent(event, result);
        }
    }
}
