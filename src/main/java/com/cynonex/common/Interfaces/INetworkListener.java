package com.cynonex.common.Interfaces;

import com.cynonex.common.net.ResultPacket;

/**
 * Receives the outcome of a packet sent through the network layer.
 */
public interface INetworkListener {

    enum NetEvent {
        NET_COMMU_SUCC,     // a reply arrived (its error code tells the server's verdict)
        NET_RECV_FAILED,    // no reply in time and no resend left
        NET_SEND_FAILED,    // the packet could not be written
        NET_CONNECT_FAILED  // the channel could not connect
    }

    void onNetworkEvent(NetEvent event, ResultPacket recvInfo);
}
