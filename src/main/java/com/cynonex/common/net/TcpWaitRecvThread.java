/*
 * Matches replies from the receive queue to requests waiting in the wait queue by session ID, on a
 * loop that runs until stopTask sets mCancel. Each pass waits up to 4 s for a reply. If none comes
 * but requests are waiting, a dummy reply is used so the pass still sweeps for expired requests. A
 * matched request has its message ID and extra object copied onto the reply before the listener is
 * told. Unmatched requests under 8000 ms old are queued again. Older ones are resent or reported
 * as failed, and any expiry disconnects the EvTcp. The queue setters ignore null, so both queues
 * must be set before start(), as run() uses them unchecked.
 */
package com.cynonex.common.net;

import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.common.Interfaces.INetworkListener;
import com.cynonex.common.StatisticLog.StatisticLog;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

public class TcpWaitRecvThread extends Thread {
    private static final String tag = TcpWaitRecvThread.class.getName();
    private INetworkListener mNetworkListener = null;
    private PackageQueue<NetSendPacket, Object> mWaitQueue = null;
    private PackageQueue<ResultPacket, Object> mRecvQueue = null;
    /**
     * Read by run() once per pass, so stopTask takes effect only after the current polls return,
     * which can take 4 s plus up to 8 s per inner poll.
     */
    public volatile boolean mCancel = false;
    private String mThreadName = "";

    private EvTcp mTcp = null;

    public void setTcp(EvTcp tcp) {
        mTcp = tcp;
    }

    public void setThreadName(String threadName) {
        mThreadName = threadName;
    }

    public void setNetworkListener(INetworkListener l) {
        if (l != null) {
            mNetworkListener = l;
        }
    }

    public void setWaitQueue(PackageQueue<NetSendPacket, Object> queue) {
        if (queue != null) {
            mWaitQueue = queue;
        }
    }

    public void setRecvQueue(PackageQueue<ResultPacket, Object> queue) {
        if (queue != null) {
            mRecvQueue = queue;
        }
    }

    // 将网络消息交给监听者
    protected void onNetworkEvent(Object... args) {
        if (mNetworkListener != null) {
            mNetworkListener.onNetworkEvent((INetworkListener.NetEvent) args[0], (ResultPacket) args[1]);
        }
    }

    @Override
    public void run() {
        while (!mCancel) {
            try {
                // A null result means 4 s passed with nothing received.
                ResultPacket pkg2 = mRecvQueue.poll(4, TimeUnit.SECONDS);
                if (pkg2 == null) {
                    if (mWaitQueue.size() == 0) {
                        continue;
                    }
                    // 没有收到包时,用一个不会匹配的会话号检查等待队列中的超时包
                    pkg2 = new ResultPacket();
                    pkg2.mSessionID = String.valueOf(4097);
                }

                EvLog.v("getpackage sessionID " + pkg2.mSessionID);
                // One timestamp is shared by the whole scan, so every request's age in this pass
                // is measured against the same instant.
                long cur = System.currentTimeMillis();
                // Holds unmatched requests that have not expired yet, so they can be pushed back
                // after the scan rather than dropped.
                LinkedList<NetSendPacket> queueBuf = new LinkedList<NetSendPacket>();
                boolean isTimeOut = false;
                // Drains the wait queue until the reply's request is found or the queue is empty;
                // the 8 s poll bounds each take.
                while (mWaitQueue.size() > 0) {
                    NetSendPacket pkg1 = mWaitQueue.poll(8, TimeUnit.SECONDS);
                    if (pkg1 == null) {
                        break;
                    }
                    if (pkg1.mSessionID.equals(pkg2.mSessionID)) {
                        StatisticLog.onRecvEvent(cur - pkg1.mPushTime, pkg1.mMsgID);
                        pkg2.mMsgID = pkg1.mMsgID;
                        pkg2.mExObject = pkg1.mExObject;
                        EvLog.v(tag, mThreadName + "sessionid " + pkg1.mSessionID + " cmdID"
                                + pkg2.mMsgID);
                        // A "D000" reply goes to the listener even when it carries the
                        // validation-code error, because this test comes first.
                        if (pkg2.mMsgID.equals("D000")) {
                            onNetworkEvent(INetworkListener.NetEvent.NET_COMMU_SUCC, pkg2);
                        } else if (pkg2.mErrorCode == EvNetworkConst.ERRORNO_VAILD_CODE) {
                            // retry send validate cmd
                            TcpNetworkProxy.getInstance().sendValidateCode(pkg1);
                        } else {
                            // send event to listener
                            onNetworkEvent(INetworkListener.NetEvent.NET_COMMU_SUCC, pkg2);
                        }
                        // Stops at the first match, so requests behind it stay in the wait queue
                        // for later passes.
                        break;
                    } else {
                        if (pkg1 != null) {
                            // Example: a request pushed 9000 ms before cur is expired; one pushed
                            // 7999 ms before is kept for the next pass.
                            if (cur - pkg1.mPushTime < 8000) {
                                queueBuf.add(pkg1);
                            } else {
                                isTimeOut = true;
                                // resend or send error
                                if (pkg1.mResendTimes > 0) {
                                    pkg1.mIsDisconnectFlag = false;
                                    // Each resend uses up one retry, e.g. mResendTimes 2 gives two
                                    // resends, and the third expiry reports failure.
                                    pkg1.mResendTimes--;
                                    TcpNetworkProxy.getInstance().sendPacket(pkg1);
                                } else {
                                    // Builds a failure reply that carries the request's IDs and
                                    // extra object, so the listener can tell which request failed.
                                    ResultPacket retPacket = new ResultPacket();
                                    retPacket.mErrorMsg = "网络通信失败";
                                    retPacket.mErrorCode = EvNetworkConst.NET_ERROR_CODE;
                                    retPacket.mMsgID = pkg1.mMsgID;
                                    retPacket.mRetID = pkg1.mRetID;
                                    retPacket.mExObject = pkg1.mExObject;
                                    retPacket.mSessionID = pkg1.mSessionID;
                                    retPacket.mXmlInfo = null;
                                    onNetworkEvent(INetworkListener.NetEvent.NET_RECV_FAILED, retPacket);
                                }

                            }
                        }
                    }
                }
                while (!queueBuf.isEmpty()) {
                    mWaitQueue.push(queueBuf.poll());
                }

                // The connection is dropped at most once per pass, after the live requests have
                // been re-queued.
                if (isTimeOut && mTcp != null) {
                    mTcp.disConnect();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void stopTask() {
        mCancel = true;
    }

}
