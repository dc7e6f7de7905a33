/*
 * Routes outgoing packets to one of four TCP send/receive thread pairs (main server, data center,
 * gateway, set-top box) or, when DC_PACKET_SEND_BY_HTTP is set, to an HTTP sender. Results come
 * back through one external listener. Each TcpSendThread shares its wait and receive queues with a
 * matching TcpWaitRecvThread. Per-destination listeners forward events to a local listener, which
 * calls publishProgress, so onProgressUpdate hands them to the external listener on the
 * AsyncTask's UI thread. getInstance builds the singleton, but the threads start only when the
 * task is executed and doInBackground runs. IP changes from EvAppState retarget the matching send
 * thread, and a successful D000 reply stores a new data center IP and validation code, then
 * resends the packet that needed it.
 */
package com.cynonex.common.net;

import android.os.AsyncTask;

import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.common.Interfaces.IBaseEvent;
import com.cynonex.common.Interfaces.INetworkListener;
import com.cynonex.common.data.RequestParam;
import com.cynonex.common.utils.EvAppState;
import com.cynonex.common.xml.MsgPacker;

/**
 * The AsyncTask parameters are loose Objects. Progress values are always posted as an (event,
 * result) pair by the local listener, and the task result is always null.
 */
public class TcpNetworkProxy extends AsyncTask<Object, Object, Object> {

    private static final String tag = TcpNetworkProxy.class.getName();
    /**
     * Lazily created by getInstance and set back to null by destoryInstance, so the next
     * getInstance call builds a fresh proxy with new threads.
     */
    private static TcpNetworkProxy mInstance = null;
    /**
     * Every destination listener forwards into this bridge, which turns events into
     * publishProgress calls; it is assigned first in the constructor.
     */
    private INetworkListener mINetworkLocalListener = null;
    /**
     * The caller's listener, set through setNetworkListener; while it is null, onProgressUpdate
     * drops every event.
     */
    private INetworkListener mINetworkListener = null;

    private TcpSendThread mMainDCSendThread = null;
    private TcpWaitRecvThread mMainDCWaitRecvThread = null;

    private TcpSendThread mDCSendThread = null;
    private TcpWaitRecvThread mDCWaitRecvThread = null;

    /**
     * Created only when DC_PACKET_SEND_BY_HTTP is true; otherwise it stays null and DEST_MAIN and
     * DEST_DC packets go over TCP instead.
     */
    private HttpSendThread mHttpSendThread = null;

    private TcpSendThread mGWSendThread = null;
    private TcpWaitRecvThread mGWWaitRecvThread = null;

    private TcpSendThread mSTBSendThread = null;
    private TcpWaitRecvThread mSTBWaitRecvThread = null;

    /**
     * Set to true in doInBackground once the threads are started; isRunning reports it.
     */
    private boolean mIsRunning = false;
    /**
     * Blocking communicator used by sendPacketSync, as opposed to the queued send threads.
     */
    private TcpSyncCommu mTcpSyncCommu = null;

    /**
     * Only the destination address changes here, through the one-argument setDest using the new IP
     * read from EvAppState. A null or non-DestType destType is ignored, and the HTTP sender is
     * never retargeted.
     */
    private IBaseEvent mNetworkIPChangeEvent = new IBaseEvent() {
        @Override
        public void onEvent(Object destType, Object param) {
            EvLog.v("IP发生改变");
            if (null != destType && destType instanceof EvNetworkConst.DestType) {
                switch ((EvNetworkConst.DestType) destType) {
                    case DEST_MAIN:
                        mMainDCSendThread.setDest(EvAppState.getInstance().getMainDCIP());
                        break;
                    case DEST_DC:
                        mDCSendThread.setDest(EvAppState.getInstance().getDCIP());
                        break;
                    case DEST_GW:
                        mGWSendThread.setDest(EvAppState.getInstance().getGWIP());
                        break;
                    case DEST_STB:
                        mSTBSendThread.setDest(EvAppState.getInstance().getSTBIP());
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Every event from the main server threads is forwarded first; D000 replies then get extra
     * handling. If the local listener is null, nothing at all happens, including the D000
     * handling.
     */
    private INetworkListener mMainDCNetworkListener = new INetworkListener() {

        @Override
        public void onNetworkEvent(NetEvent event, ResultPacket recvInfo) {
            if (null != mINetworkLocalListener) {

                mINetworkLocalListener.onNetworkEvent(event, recvInfo);
                EvLog.v("主服务器网络事件回调");
                if (null == recvInfo) {
                    EvLog.e("recvInfo is null");
                } else if (recvInfo.mMsgID.equals("D000")) {
                    // Success needs both NET_COMMU_SUCC and an error code of 0; any other
                    // combination takes the failure branch below.
                    if ((event.equals(NetEvent.NET_COMMU_SUCC) && (recvInfo.mErrorCode == 0))) {
                        String serverIP = recvInfo.mXmlInfo.getBodyAttribute("serverip");
                        EvAppState.getInstance().setDCIP(serverIP);
                        String validCode = recvInfo.mXmlInfo.getBodyAttribute("validatecode");
                        EvAppState.getInstance().setValidCode(validCode);

                        // The waiting packet goes back through sendPacket, so it is routed again
                        // with the newly stored DC IP. The return skips the failure branch.
                        if (null != recvInfo.mExObject && recvInfo.mExObject instanceof NetSendPacket) {
                            EvLog.e("resend packet");
                            sendPacket((NetSendPacket) recvInfo.mExObject);
                        }
                        return;
                    } else {
                        // 其他情况，返回重新获取的错误
                        if (null != recvInfo.mExObject && recvInfo.mExObject instanceof NetSendPacket) {
                            NetSendPacket packet = (NetSendPacket) recvInfo.mExObject;
                            ResultPacket recvPacket = new ResultPacket();
                            recvPacket.mErrorCode = recvInfo.mErrorCode;
                            recvPacket.mErrorMsg = "通信失败";
                            recvPacket.mExObject = packet.mExObject;
                            recvPacket.mMsgID = packet.mMsgID;
                            recvPacket.mRetID = packet.mRetID;
                            mDCNetworkListener.onNetworkEvent(event, recvPacket);
                        }
                    }
                }
            }
        }
    };

    /**
     * The TCP data center threads and the HTTP sender both use this listener.
     */
    private INetworkListener mDCNetworkListener = new INetworkListener() {

        @Override
        public void onNetworkEvent(NetEvent event, ResultPacket recvInfo) {
            EvLog.v("数据中心网络时间回调");
            if (null != mINetworkLocalListener) {
                mINetworkLocalListener.onNetworkEvent(event, recvInfo);
            }
        }
    };

    /**
     * No null check here; this works because mINetworkLocalListener is set in the constructor
     * before this listener is registered with any thread.
     */
    private INetworkListener mGWNetworkListener = new INetworkListener() {

        @Override
        public void onNetworkEvent(NetEvent event, ResultPacket recvInfo) {
            EvLog.v("网关网络事件回调");
            mINetworkLocalListener.onNetworkEvent(event, recvInfo);
        }
    };

    private INetworkListener mSTBNetworkListener = new INetworkListener() {

        @Override
        public void onNetworkEvent(NetEvent event, ResultPacket recvInfo) {
            EvLog.v("机顶盒网络事件回调");
            if (null != mINetworkLocalListener) {
                mINetworkLocalListener.onNetworkEvent(event, recvInfo);
            }
        }
    };

    /**
     * Builds and wires all thread pairs and listeners but starts none of them; startNetworkProxy
     * does that from doInBackground.
     */
    private TcpNetworkProxy() {
        mINetworkLocalListener = new INetworkListener() {

            @Override
            public void onNetworkEvent(NetEvent event, ResultPacket recvInfo) {
                // publishProgress posts the pair to the UI thread, where onProgressUpdate reads
                // values[0] as the event and values[1] as the result.
                publishProgress(event, recvInfo);
            }
        };
        mTcpSyncCommu = TcpSyncCommu.getInstance();

        // The HTTP sender reports through the DC listener, so its results reach the caller the
        // same way TCP data center results do.
        if (EvNetworkConst.DC_PACKET_SEND_BY_HTTP) {
            mHttpSendThread = new HttpSendThread();
            mHttpSendThread.setNetworkListener(mDCNetworkListener);
        }

        mMainDCSendThread = new TcpSendThread();
        mMainDCSendThread.setThreadName("ThreadMainDC");
        mMainDCSendThread.setDest(EvAppState.getInstance().getMainDCIP(), EvNetworkConst.TCP_PORT_MAIN_DC);
        mMainDCWaitRecvThread = new TcpWaitRecvThread();
        // The wait-recv thread reads the same queue objects the send thread fills, which lets
        // replies be matched against packets that were sent.
        mMainDCWaitRecvThread.setWaitQueue(mMainDCSendThread.mWaitQueue);
        mMainDCWaitRecvThread.setRecvQueue(mMainDCSendThread.mRecvQueue);
        mMainDCSendThread.setTcpWaitRecvThread(mMainDCWaitRecvThread);

        mDCSendThread = new TcpSendThread();
        mDCSendThread.setThreadName("ThreadDC");
        mDCSendThread.mIsDcThread = true;
        mDCSendThread.setDest(EvAppState.getInstance().getDCIP(), EvNetworkConst.TCP_PORT_DC);
        mDCWaitRecvThread = new TcpWaitRecvThread();
        mDCWaitRecvThread.setWaitQueue(mDCSendThread.mWaitQueue);
        mDCWaitRecvThread.setRecvQueue(mDCSendThread.mRecvQueue);
        mDCSendThread.setTcpWaitRecvThread(mDCWaitRecvThread);

        mGWSendThread = new TcpSendThread();
        mGWSendThread.setThreadName("ThreadGW");
        mGWSendThread.setDest(EvAppState.getInstance().getGWIP(), EvNetworkConst.TCP_PORT_GW);
        mGWWaitRecvThread = new TcpWaitRecvThread();
        mGWWaitRecvThread.setWaitQueue(mGWSendThread.mWaitQueue);
        mGWWaitRecvThread.setRecvQueue(mGWSendThread.mRecvQueue);
        mGWSendThread.setTcpWaitRecvThread(mGWWaitRecvThread);

        mSTBSendThread = new TcpSendThread();
        mSTBSendThread.setThreadName("ThreadSTB");
        mSTBSendThread.setDest(EvAppState.getInstance().getSTBIP(), EvNetworkConst.TCP_PORT_STB);
        mSTBWaitRecvThread = new TcpWaitRecvThread();
        mSTBWaitRecvThread.setWaitQueue(mSTBSendThread.mWaitQueue);
        mSTBWaitRecvThread.setRecvQueue(mSTBSendThread.mRecvQueue);
        mSTBSendThread.setTcpWaitRecvThread(mSTBWaitRecvThread);

        // Each send thread and its wait-recv thread report to the same destination listener, so
        // send failures and received replies arrive on one path.
        mMainDCSendThread.setNetworkListener(mMainDCNetworkListener);
        mMainDCWaitRecvThread.setNetworkListener(mMainDCNetworkListener);

        mDCSendThread.setNetworkListener(mDCNetworkListener);
        mDCWaitRecvThread.setNetworkListener(mDCNetworkListener);

        mGWSendThread.setNetworkListener(mGWNetworkListener);
        mGWWaitRecvThread.setNetworkListener(mGWNetworkListener);

        mSTBSendThread.setNetworkListener(mSTBNetworkListener);
        mSTBWaitRecvThread.setNetworkListener(mSTBNetworkListener);

        EvAppState appstate = EvAppState.getInstance();
        // From here on, EvAppState IP changes reach mNetworkIPChangeEvent and update the send
        // threads' addresses.
        appstate.addIPChangeListener(mNetworkIPChangeEvent);
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    /**
     * The D000 packet always goes straight to the main server thread, whatever the network mode or
     * HTTP setting. exMsg is stored so the main listener can resend it after a successful reply.
     * If getBasePacket returns null, nothing is sent and no event is raised.
     */
    public void sendValidateCode(Object exMsg) {
        RequestParam param = new RequestParam();
        param.mMsgID = "D000";
        NetSendPacket packet = MsgPacker.getInstance().getBasePacket(param.mMsgID);
        if (null != packet) {
            packet.mExObject = exMsg;
            packet.mXmlInfo.setBodyAttribute(param.mRequestMap);
            mMainDCSendThread.sendPacketAtOnce(packet);
        }
    }

    /**
     * A null listener is ignored, so the previous listener stays in place and cannot be cleared
     * this way.
     */
    public void setNetworkListener(INetworkListener listener) {
        if (null != listener) {
            mINetworkListener = listener;
        }
    }

    /**
     * Flags all four send threads and the synchronous communicator; the wait-recv threads are not
     * touched.
     */
    public void setReconnectFlags() {
        mMainDCSendThread.setReconnectFlag();
        mDCSendThread.setReconnectFlag();
        mGWSendThread.setReconnectFlag();
        mSTBSendThread.setReconnectFlag();

        mTcpSyncCommu.setReconnectFlag();
    }

    /**
     * An empty values array is only logged; otherwise the pair is passed to the external listener
     * if one is set.
     */
    @Override
    protected void onProgressUpdate(Object... values) {
        if (values.length == 0) {
            EvLog.e("lenght == 0");
        } else {
            if (null != mINetworkListener) {
                INetworkListener.NetEvent event = (INetworkListener.NetEvent) values[0];
                ResultPacket resultPacket = (ResultPacket) values[1];
                mINetworkListener.onNetworkEvent(event, resultPacket);
            }
            super.onProgressUpdate(values);
        }
    }

    /**
     * Called only from doInBackground, so the threads start once the task is executed.
     */
    private void startNetworkProxy() {
        mMainDCSendThread.start();
        mMainDCWaitRecvThread.start();

        mDCSendThread.start();
        mDCWaitRecvThread.start();

        mGWSendThread.start();
        mGWWaitRecvThread.start();

        mSTBSendThread.start();
        mSTBWaitRecvThread.start();
    }

    /**
     * Synchronized, so concurrent first calls cannot build two proxies.
     */
    public synchronized static TcpNetworkProxy getInstance() {
        if (mInstance == null) {
            mInstance = new TcpNetworkProxy();
        }
        return mInstance;
    }

    /**
     * Blocks until mTcpSyncCommu or the HTTP sender returns. Returns null for a null packet or a
     * destination type not handled below. Unlike sendPacket, the address and port are written into
     * the packet itself. For example, on an internal network with isInitNetworkSucc false, a
     * DEST_DC packet goes to the gateway's internal IP on TCP_PORT_GW instead of the DC IP on
     * TCP_PORT_DC.
     */
    public ResultPacket sendPacketSync(NetSendPacket packet) {
        ResultPacket result = null;
        if (null == packet) {
            EvLog.e("packet is null");
        } else {
            boolean isInternalNetwork = EvAppState.getInstance().isInternalNetwork();
            switch (packet.mDestType) {
                case DEST_MAIN:
                    if (EvNetworkConst.DC_PACKET_SEND_BY_HTTP) {
                        result = mHttpSendThread.syncSendPacket(packet);
                    } else {
                        if (isInternalNetwork && !EvNetworkChecker.getInstance().isInitNetworkSucc()) {
                            // The toip head attribute is set to null before the packet is
                            // redirected to the gateway.
                            packet.mXmlInfo.setHeadAttribute("toip", null);
                            packet.mDestAddr = EvAppState.getInstance().getGWInternalIP();
                            packet.mDestPort = EvNetworkConst.TCP_PORT_GW;
                        } else {
                            packet.mDestAddr = EvAppState.getInstance().getMainDCIP();
                            packet.mDestPort = EvNetworkConst.TCP_PORT_MAIN_DC;
                        }
                        // Main server and data center sends pass true as the second argument;
                        // gateway and set-top box sends pass false.
                        result = mTcpSyncCommu.sendPacket(packet, true);
                    }
                    break;
                case DEST_DC:
                    if (EvNetworkConst.DC_PACKET_SEND_BY_HTTP) {
                        result = mHttpSendThread.syncSendPacket(packet);
                    } else {
                        if (isInternalNetwork && !EvNetworkChecker.getInstance().isInitNetworkSucc()) {
                            packet.mXmlInfo.setHeadAttribute("toip", null);
                            packet.mDestAddr = EvAppState.getInstance().getGWInternalIP();
                            EvLog.v("packed mdeskaddr=" + packet.mDestAddr);
                            packet.mDestPort = EvNetworkConst.TCP_PORT_GW;
                        } else {
                            packet.mDestAddr = EvAppState.getInstance().getDCIP();
                            packet.mDestPort = EvNetworkConst.TCP_PORT_DC;
                        }
                        result = mTcpSyncCommu.sendPacket(packet, true);
                    }
                    break;
                case DEST_GW:
                    // Gateway packets use the internal or external gateway address depending on
                    // the network mode, always on the gateway port.
                    if (isInternalNetwork) {
                        packet.mDestAddr = EvAppState.getInstance().getGWInternalIP();
                    } else {
                        packet.mDestAddr = EvAppState.getInstance().getGWExternalIp();
                    }
                    packet.mDestPort = EvNetworkConst.TCP_PORT_GW;
                    result = mTcpSyncCommu.sendPacket(packet, false);
                    break;
                case DEST_STB:
                    // 需要将数据发送到STB
                    if (isInternalNetwork) {
                        EvLog.v(tag, "内网模式");
                        packet.mDestAddr = EvAppState.getInstance().getSTBIP();
                        packet.mDestPort = EvNetworkConst.TCP_PORT_STB;
                    } else {
                        EvLog.v(tag, "外网");
                        packet.mDestAddr = EvAppState.getInstance().getGWExternalIp();
                        packet.mDestPort = EvNetworkConst.TCP_PORT_GW;
                    }
                    result = mTcpSyncCommu.sendPacket(packet, false);
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Queues the packet on a send thread and returns at once; the outcome arrives later through
     * the listeners. A null packet is only logged. Destination types not listed fall through to
     * the gateway thread.
     */
    public void sendPacket(NetSendPacket packet) {
        if (null == packet) {
            EvLog.e("packet is null");
        } else {
            boolean isInternalNetwork = EvAppState.getInstance().isInternalNetwork();
            // Records the hand-off time in milliseconds before the packet is queued.
            packet.mPushTime = System.currentTimeMillis();
            switch (packet.mDestType) {
                case DEST_MAIN:
                    if (EvNetworkConst.DC_PACKET_SEND_BY_HTTP) {
                        mHttpSendThread.sendPacket(packet);
                    } else {
                        // Same fallback as sendPacketSync: before the network check succeeds on an
                        // internal network, main server traffic goes through the gateway thread.
                        if (isInternalNetwork && !EvNetworkChecker.getInstance().isInitNetworkSucc()) {
                            packet.mXmlInfo.setHeadAttribute("toip", null);
                            mGWSendThread.sendPacket(packet);
                        } else {
                            mMainDCSendThread.sendPacket(packet);
                        }
                    }
                    break;
                case DEST_DC:
                    if (EvNetworkConst.DC_PACKET_SEND_BY_HTTP) {
                        mHttpSendThread.sendPacket(packet);
                    } else {
                        if (isInternalNetwork && !EvNetworkChecker.getInstance().isInitNetworkSucc()) {
                            EvLog.v("internalwork gw");
                            packet.mXmlInfo.setHeadAttribute("toip", null);
                            mGWSendThread.sendPacket(packet);
                        } else {
                            EvLog.v("externalwork dc");
                            mDCSendThread.sendPacket(packet);
                        }
                    }
                    break;
                // The gateway thread's address comes from the constructor or an IP change event,
                // not from the internal/external choice made in sendPacketSync.
                case DEST_GW:
                    mGWSendThread.sendPacket(packet);
                    break;
                case DEST_STB:
                    // 需要将数据发送到STB
                    if (isInternalNetwork) {
                        EvLog.v(tag, "内网模式");
                        mSTBSendThread.sendPacket(packet);
                    } else {
                        EvLog.v(tag, "外网");
                        mGWSendThread.sendPacket(packet);
                    }
                    break;
                default:
                    mGWSendThread.sendPacket(packet);
                    break;
            }
        }
    }

    /**
     * Starts all threads, sleeps for 10 seconds and returns null. The threads keep running after
     * this returns, and an interrupt is only printed.
     */
    @Override
    protected Object doInBackground(Object... params) {
        mIsRunning = true;
        startNetworkProxy();
        try {
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Stops the synchronous communicator and all eight threads, then clears the singleton.
     * mIsRunning is left as it was.
     */
    public void destoryInstance() {
        mTcpSyncCommu.destroyInstance();
        mDCSendThread.stopTask();
        mDCWaitRecvThread.stopTask();

        mMainDCSendThread.stopTask();
        mMainDCWaitRecvThread.stopTask();

        mGWSendThread.stopTask();
        mGWWaitRecvThread.stopTask();

        mSTBSendThread.stopTask();
        mSTBWaitRecvThread.stopTask();
        mInstance = null;
    }

}
