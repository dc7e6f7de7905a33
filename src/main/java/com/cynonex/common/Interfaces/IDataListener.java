package com.cynonex.common.Interfaces;

import com.cynonex.common.net.ResultPacket;

/**
 * Receives the replies DataProxy hands on; errorCode 0 means success.
 */
public interface IDataListener {

    void onDataEvent(int errorCode, ResultPacket result);
}
