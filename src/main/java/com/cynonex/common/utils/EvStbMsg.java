/*
 * Sends set-top-box control commands. Each call builds a request holding the current room bind
 * code, a control type and a control value, then hands it to DataProxy. The int overload converts
 * both numbers with String.valueOf. The sync variant returns the ResultPacket from
 * requestDataSync, while the other two only queue the request. The bind code is read at call time,
 * so it is null before one is set or after clearRoomBindCode.
 */
package com.cynonex.common.utils;

import com.cynonex.common.data.DataProxy;
import com.cynonex.common.data.RequestParam;
import com.cynonex.common.net.ResultPacket;

public class EvStbMsg {

    public static void sendStbCtrlRequest(String cmdId, int type, int value) {
        RequestParam param = new RequestParam();
        param.mMsgID = cmdId;
        param.mRequestMap.put("roombindingcode", EvAppState.getInstance().getRoomBindCode());
        param.mRequestMap.put("controltype", String.valueOf(type));
        param.mRequestMap.put("controlvalue", String.valueOf(value));
        DataProxy.getInstance().requestData(param);
    }

    public static void sendStbCtrlRequest(String cmdId, String type, String value) {
        RequestParam param = new RequestParam();
        param.mMsgID = cmdId;
        param.mRequestMap.put("roombindingcode", EvAppState.getInstance().getRoomBindCode());
        param.mRequestMap.put("controltype", type);
        param.mRequestMap.put("controlvalue", value);
        DataProxy.getInstance().requestData(param);
    }

    public static ResultPacket sendStbCtrlSyncRequest(String cmdId, String type, String value) {
        RequestParam param = new RequestParam();
        param.mMsgID = cmdId;
        param.mRequestMap.put("roombindingcode", EvAppState.getInstance().getRoomBindCode());
        param.mRequestMap.put("controltype", type);
        param.mRequestMap.put("controlvalue", value);
        return DataProxy.getInstance().requestDataSync(param);
    }
}
