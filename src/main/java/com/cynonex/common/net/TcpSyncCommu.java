/*
 * Singleton that runs one request-reply exchange at a time over its own EvTcp link. sendPacket
 * calls exchange, which stamps the validate code and connects, reusing the link while the address,
 * port and reconnect flag allow. It then sends and waits in receive for the reply with the
 * packet's session id. mReconnect is the shared state that forces a fresh link after a send
 * failure, a missing reply or a setReconnectFlag call. Revalidation sends D000 through
 * TcpNetworkProxy's sync path before the second exchange.
 */
package com.cynonex.common.net;

import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.common.utils.EvAppState;
import com.cynonex.common.xml.MsgPacker;
import com.cynonex.common.xml.XmlParseHelper;

/**
 * The blocking channel: one request at a time over its own link, the reply matched by session
 * id, resent up to the packet's resend count, null when no reply comes. A data-centre request
 * carries the validate code; a -99 reply runs D000 once and resends. A D000 reply sets the
 * data-centre address and the validate code.
 */
public class TcpSyncCommu {

    private static final String tag = TcpSyncCommu.class.getName();
    private static TcpSyncCommu mInstance = null;

    private final EvTcp mTcp = new EvTcp();
    /**
     * Address and port of the current link; connect compares them with the target to decide
     * whether the link can be reused.
     */
    private String mAddr = null;
    private int mPort = -1;
    /**
     * Written by setReconnectFlag without the lock, hence volatile. While true, connect drops the
     * link and reopens it.
     */
    private volatile boolean mReconnect = true;

    public static synchronized TcpSyncCommu getInstance() {
        if (mInstance == null) {
            mInstance = new TcpSyncCommu();
        }
        return mInstance;
    }

    private TcpSyncCommu() {
    }

    public void setReconnectFlag() {
        mReconnect = true;
    }

    /**
     * The singleton is cleared only if it is still this object, so an instance made later by
     * getInstance is not dropped.
     */
    public void destroyInstance() {
        mTcp.disConnect();
        synchronized (TcpSyncCommu.class) {
            if (mInstance == this) {
                mInstance = null;
            }
        }
    }

    public synchronized ResultPacket sendPacket(NetSendPacket p, boolean isDcOrMain) {
        ResultPacket result = exchange(p, isDcOrMain);
        // Revalidation runs at most once per call, only for data-centre or main requests, and
        // never for D000 itself, so a D000 that gets -99 cannot recurse.
        if (result != null && isDcOrMain && result.mErrorCode == EvNetworkConst.ERRORNO_VAILD_CODE
                && !"D000".equals(p.mMsgID)) {
            NetSendPacket validate = MsgPacker.getInstance().getBasePacket("D000");
            ResultPacket validated = validate == null ? null
                    : TcpNetworkProxy.getInstance().sendPacketSync(validate);
            if (validated == null || validated.mErrorCode != 0) {
                // With no D000 reply the call returns null. A D000 reply with an error code
                // returns the first -99 result, so the caller sees the validation error.
                return validated == null ? null : result;
            }
            // The resend carries the new validate code, because exchange reads it again from
            // EvAppState.
            result = exchange(p, isDcOrMain);
        }
        return result;
    }

    private ResultPacket exchange(NetSendPacket p, boolean isDcOrMain) {
        if (p == null || p.mXmlInfo == null) {
            return null;
        }
        if (isDcOrMain) {
            p.mXmlInfo.setBodyAttribute("validatecode", EvAppState.getInstance().getValidCode());
        }
        // The number of tries is one more than the resend count, with negative counts treated as
        // 0; mResendTimes 2 gives three tries. A failed connect or send uses up a try.
        for (int attempt = 0; attempt <= Math.max(0, p.mResendTimes); attempt++) {
            if (!connect(p.mDestAddr, p.mDestPort)) {
                continue;
            }
            if (!mTcp.sendPacket(p)) {
                mReconnect = true;
                continue;
            }
            ResultPacket result = receive(p);
            if (result != null) {
                if ("D000".equals(p.mMsgID) && result.mErrorCode == 0) {
                    EvAppState.getInstance().setDCIP(result.mXmlInfo.getBodyAttribute("serverip"));
                    EvAppState.getInstance().setValidCode(result.mXmlInfo.getBodyAttribute("validatecode"));
                }
                return result;
            }
            EvLog.e(tag, "no reply to " + p.mMsgID + " from " + p.mDestAddr + ":" + p.mDestPort);
            mReconnect = true;
        }
        // Once every try has failed, the link is closed so the next call starts fresh.
        mTcp.disConnect();
        return null;
    }

    private boolean connect(String addr, int port) {
        // The open link is reused only when no reconnect was asked for and the target is
        // unchanged; a null addr always reconnects.
        if (mTcp.isConnect() && !mReconnect && port == mPort && addr != null && addr.equals(mAddr)) {
            return true;
        }
        mTcp.disConnect();
        // Cleared before the connect attempts and set again only if all
        // RETRY_TIMES_IF_CONNECT_FAILED attempts fail.
        mReconnect = false;
        mAddr = addr;
        mPort = port;
        for (int i = 0; i < EvNetworkConst.RETRY_TIMES_IF_CONNECT_FAILED; i++) {
            if (mTcp.connect(addr, port, EvNetworkConst.TIMEOUT_CONNECT, EvNetworkConst.TIMEOUT_RECV)) {
                return true;
            }
        }
        mReconnect = true;
        return false;
    }

    /** The reply with p's session id, or null after the receive timeout or a broken link. */
    private ResultPacket receive(NetSendPacket p) {
        long deadline = System.currentTimeMillis() + EvNetworkConst.TIMEOUT_RECV * 1000L;
        // Empty strings, unparsable XML and replies with other session ids are skipped until the
        // deadline, while a null from the link ends the wait at once.
        while (System.currentTimeMillis() < deadline) {
            String s = mTcp.recvPacketString();
            if (s == null) {
                return null;
            }
            XmlParseHelper helper = new XmlParseHelper();
            if (s.length() == 0 || !helper.reasXmlString(s) || !p.mSessionID.equals(helper.getPacketSessionID())) {
                continue;
            }
            ResultPacket result = new ResultPacket();
            // The error code text from the reply is mapped to an int through
            // TcpSendThread.errorCode.
            result.mErrorCode = TcpSendThread.errorCode(helper.getErrorCode());
            result.mErrorMsg = helper.getErrorMsg();
            result.mXmlInfo = helper.getPacketInfo();
            result.mRetID = helper.getPacketRetMsg();
            result.mSessionID = helper.getPacketSessionID();
            result.mMsgID = p.mMsgID;
            result.mExObject = p.mExObject;
            return result;
        }
        return null;
    }
}
