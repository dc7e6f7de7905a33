/*
 * Holds shared settings for the packet protocol: frame sizes, the header flag, error codes,
 * default TCP ports, timeouts and retry counts. Two mutable flags choose between JSON and XML
 * packets and between HTTP and other sending. host lets the ktv.host system property replace a
 * given server address.
 */
package com.cynonex.common.net;

public class EvNetworkConst {


    /**
     * 是否使用json格式(true->json,false->xml)
     */
    public static boolean DC_PACKET_USE_JSON_FORMAT = false;

    /**
     * Not final, so it can be switched while running; false by default.
     */
    public static boolean DC_PACKET_SEND_BY_HTTP = false;

    /**
     * 目标类型
     */
    public enum DestType {
        DEST_MAIN,
        DEST_DC,
        DEST_GW,
        DEST_STB,

        DEST_MAX,
    }

    public static final int SEND_PACKETS_TIME_OUT_COUNT_ACTIVE_CLOSE_SOCKET = 4;

    public static final int ROOM_BIND_RESEND_TIMES = 2;//重发次数
    /**
     * 包头
     */
    public static final String PACKET_HEAD_FLAG = "KM";//包头合法性校验符

    public static final int PACKET_HEAD_FLAG_WIDE = 2;//包头合法性校验符

    public static final String PACKET_HEAD_EXMSG = "  ";

    public static final int PACKET_HEAD_EXMSG_WIDE = 2;

    public static final int PACKET_HEAD_PACKLEN_WIDE = 4;

    /**
     * The header is 2 + 2 + 4 = 8 characters: flag, extra message, packet length.
     */
    public static final int PACKET_HEAD_LEN = PACKET_HEAD_FLAG_WIDE
            + PACKET_HEAD_EXMSG_WIDE
            + PACKET_HEAD_PACKLEN_WIDE;

    public static final int MAX_PACKET_BODY_LEN = 6144;

    /**
     * 6144 + 8 gives a maximum whole packet of 6152.
     */
    public static final int MAX_PACKET_LEN = MAX_PACKET_BODY_LEN + PACKET_HEAD_LEN;

    /**
     * 默认错误码:网络连接错误
     */
    public static final int NET_ERROR_CODE = 1048575;

    /**
     * 默认网络错误文字
     */
    public static final String NET_ERROR_MSG = "网络通信失败";

    public final static int MAX_SESSION_VALUE = 4096;


    /**
     * 默认网络重试次数
     */
    public static final int DEFAULT_RESEND_TIMES = 1;


    // 默认TCP-DC端口
    public static final int TCP_PORT_DC = 9390;

    //默认TCP-GW端口
    public static final int TCP_PORT_GW = 9391;

    //默认TCP-STB端口
    public static final int TCP_PORT_STB = 9392;

    //默认TCP-TCP-MainDC端口
    public static final int TCP_PORT_MAIN_DC = 9389;

    //默认TCP-MainDC-url
    public static final String TCP_MAIN_DC_URL = "appaccess.example";

    /** A fixed server address the code names, or the Java system property ktv.host where it is set. */
    public static String host(String given) {
        // With the property set, every call returns it whatever is passed, so
        // host(TCP_MAIN_DC_URL) returns the property value.
        return System.getProperty("ktv.host", given);
    }

////===========================================以下为网络超时相关====================================================================================
    /**
     * 连接超时
     */
    public static final int TIMEOUT_CONNECT = 3;
    /**
     * 数据包处理超时
     */
    public static final int TIMEOUT_TAKEPACKAGE = 4;
    /**
     * 数据包接收超时
     */

    public static final int TIMEOUT_RECV = 8;

    public static final int ERRORNO_VAILD_CODE = -99;

    /**
     * 连接失败时的重连次数
     */
    public static final int RETRY_TIMES_IF_CONNECT_FAILED = 2;
}
