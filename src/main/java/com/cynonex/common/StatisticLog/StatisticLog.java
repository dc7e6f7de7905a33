/*
 * Reports app events to the MobclickAgent analytics SDK. Most methods build a fresh map from the
 * static key constants and send it with a fixed event id. Methods that take no Context
 * (onBindEvent, onConnectEvent, onSendEvent and onRecvEvent) use the Context stored by setContext,
 * so setContext must run before any of them. The three TCP timing methods also pass the event
 * name, duration and argument to the private saveToFile. getLevel sorts a millisecond duration
 * into one of five letter levels.
 */
package com.cynonex.common.StatisticLog;

import android.content.Context;

import com.mobclick.android.MobclickAgent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StatisticLog {
    private static final boolean DEBUG = false;

    // 歌曲列表页菜单操作统计
    public static String SONGLIST_MENU_EVENT = "songlist_menu_event";// 事件id
    // 以下是存参数的key
    public static String SONGID = "歌曲ID";
    /**
     * Map key for an operation type. onEvent, onIntonationResultPageClickEvent and
     * onRecordMenuEvent all put their optType under this same key.
     */
    public static String OPTTYPE = "操作类型";
    public static String USERID = "用户ID";
    /**
     * Values callers pass as optType to onEvent; the method stores whatever string it gets without
     * checking it against these.
     */
    public static String OPTTYPE_DIANGE = "点播";
    public static String OPTTYPE_COLLECT = "收藏";
    public static String OPTTYPE_KGE = "K歌";

    // 网络命令耗时统计
    public static String TCP_CONNECT_EVENT = "tcp_connect_event";  //连接服务器耗时事件
    public static String DURATION_ON_CONNECT = "连接时长"; //连接服务的时长
    public static String PORT_ON_CONNECT = "连接端口号";   //连接服务端口号

    // 已点列表页菜单操作统计
    public static String SELECTLIST_MENU_EVENT = "selectlist_menu_event";// 事件id
    /**
     * Operation values for the selected-list menu, used by callers together with OPTTYPE.
     */
    public static String OPTTYPE_TOP = "顶歌";
    public static String OPTTYPE_DELETE = "删除";

    // 二维码切换统计
    public static String QRCODE_EVENT = "qrcode_event";
    public static String QRCODE_INPUT_TYPE = "二维码输入方式";
    public static String OPTTYPE_CAMERA = "拍照";
    public static String OPTTYPE_INPUT = "手动输入";
    public static String OPT_TIME = "操作时间(ms)";

    // 注册耗时
    public static String REGISTER_TIME_EVENT = "register_time_event";
    public static String REGISTER_TIME = "注册耗时";
	
	/**
	 * Event id for onBindEvent, whose map holds the result type and a reason string that starts
	 * with the same type word.
	 */
	public static String BIND_RESULT_EVENT = "bind_result_event";
    public static String BIND_RESULT_TYPE = "绑定结果";
    public static final String BIND_RESULT_TYPE_SUCCESS = "成功";
    public static final String BIND_RESULT_TYPE_FAIL = "失败";
    public static String BIND_RESULT_REASON = "原因";

    // 网络命令耗时统计
    public static String TCP_SEND_EVENT = "tcp_send_event";  //发送消息事件
    public static String DURATION_ON_SEND = "发送时长"; //发送消息的时长
    public static String CMDID_ON_SEND = "发送消息ID";   //发送消息的命令ID

    public static String TCP_RECV_EVENT = "tcp_recv_event";  //接受服务器耗时事件
    public static String DURATION_ON_RECV = "接收时长"; //接收服务的时长
    public static String CMDID_ON_RECV = "接收消息ID";   //接收服务的命令ID

    //K歌练唱页分数统计
    public static String INTONATION_RESULT_EVENT = "intonation_result_event";
    public static String SCORE_STAGE = "分数段";
    public static String SING_TIME = "K歌时间";

    //K歌练唱页点击本次结果页统计
    public static String INTONATION_RESULTPAGE_CLICK_EVENT = "intonation_resultpage_click_event";
    /**
     * Operation values that callers pass to onIntonationResultPageClickEvent, which stores them
     * under OPTTYPE.
     */
    public static String OPT_TYPE_SHARE = "分享";
    public static String OPT_TYPE_RESING = "重唱";
    public static String OPT_TYPE_SAVE = "保存";
    public static String OPT_TYPE_REPLAY = "回放";

    // 录音列表页菜单操作统计
    public static String RECORD_MENU_EVENT = "record_menu_event";// 事件id
    /**
     * Static Context used by the methods that take none. It stays null until setContext is called,
     * and it keeps a reference to whatever Context was passed.
     */
    private static Context m_context = null;


    /**
     * Reports a song-list menu action under SONGLIST_MENU_EVENT with song id, operation and user
     * id. Each value is put into the map exactly as given, null included.
     */
    public static void onEvent(Context ctx, String songID, String optType, String userId) {
        Map<String, String> song = new HashMap<String, String>();
        song.put(SONGID, songID);
        song.put(OPTTYPE, optType);
        song.put(USERID, userId);
        MobclickAgent.onEvent(ctx, SONGLIST_MENU_EVENT, song);   //歌曲列表操作事件
    }

    /**
     * Unlike the other helpers, this one takes the event id from the caller. QRCODE_EVENT is the
     * matching id, but the method does not enforce it.
     */
    public static void onQrCodeEvent(Context ctx, String eventID, String optType) {
        Map<String, String> result = new HashMap<String, String>();
        result.put(QRCODE_INPUT_TYPE, optType);
        MobclickAgent.onEvent(ctx, eventID, result);   //二维码输入方式切换事件
    }

    /**
     * Stores the shared Context first, then runs initWriteFile, so that step runs again on every
     * call.
     */
    public static void setContext(Context c) {
        m_context = c;
        initWriteFile();
    }
	
	/**
	 * Example: onBindEvent(false, "timeout") sends BIND_RESULT_TYPE set to the fail value and
	 * BIND_RESULT_REASON set to that value followed by "|timeout".
	 */
	public static void onBindEvent(boolean isSuccess, String resultReason){
        Map<String, String> result = new HashMap<String, String>();
        if(isSuccess){
            result.put(BIND_RESULT_TYPE, BIND_RESULT_TYPE_SUCCESS);
            result.put(BIND_RESULT_REASON,BIND_RESULT_TYPE_SUCCESS+"|"+resultReason);
        }else{
            result.put(BIND_RESULT_TYPE, BIND_RESULT_TYPE_FAIL);
            result.put(BIND_RESULT_REASON,BIND_RESULT_TYPE_FAIL+"|"+resultReason);
        }
        MobclickAgent.onEvent(m_context, BIND_RESULT_EVENT, result);   //绑定结果事件
    }

    /**
     * Starts a key-value timed event whose flag is the page name. The matching onPageEventEnd must
     * get the same pagename string so the SDK can pair the two calls.
     */
    public static void onPageEventBegin(Context ctx, String pagename){
        Map<String, String> page = new HashMap<String, String>();
        String keyFlag = pagename;
        page.put(PAGE_NAME, pagename);
        MobclickAgent.onKVEventBegin(ctx,DURATION_ON_PAGE_EVENT,page,keyFlag);   //页面停留时长
    }

    /**
     * Ends the timed event started by onPageEventBegin. It rebuilds the flag from pagename, so the
     * name must match exactly.
     */
    public static void onPageEventEnd(Context ctx, String pagename){
        String keyFlag = pagename;
        MobclickAgent.onKVEventEnd(ctx,DURATION_ON_PAGE_EVENT,keyFlag);   //页面停留时长
    }


    public static void onPageOnResume(Context ctx, String pagename, String pagename1) {
       MobclickAgent.onResume(ctx, pagename, pagename1);
    }

    public static void onPageOnPause(Context ctx) {
        MobclickAgent.onPause(ctx);
    }

    /**
     * Begin and end are matched by the flag string, so onEventEnd must get the same flag as
     * onEventBegin.
     */
    public static void onEventBegin(Context ctx, String flag) {
        MobclickAgent.onEventBegin(ctx,flag);
    }

    public static void onEventEnd(Context ctx, String flag) {
        MobclickAgent.onEventEnd(ctx,flag);
    }

    public static void onResume(Context ctx){
        MobclickAgent.onResume(ctx);
    }

    public static void onPause(Context ctx){
    }

    /**
     * The port becomes a string by concatenation (8080 gives "8080") for both the map and
     * saveToFile. The duration goes to the SDK as the event duration.
     */
    public static void onConnectEvent(long duration,int port){
      Map<String, String> result = new HashMap<String, String>();
      result.put(PORT_ON_CONNECT, ""+port);
        MobclickAgent.onEventDuration(m_context, TCP_CONNECT_EVENT, result, duration);   //连接服务器耗时事件
        saveToFile("connect", duration, ""+port);
    }

    /**
     * Same pattern as onConnectEvent, except the command id string is passed through unchanged as
     * the argument.
     */
    public static void onSendEvent(long duration,String cmdId){
        Map<String, String> result = new HashMap<String, String>();
        result.put(CMDID_ON_SEND, cmdId);
        MobclickAgent.onEventDuration(m_context, TCP_SEND_EVENT, result, duration);   //发送消息耗时事件
        saveToFile("send", duration, cmdId);
    }

    public static void onRecvEvent(long duration,String cmdId){
        Map<String, String> result = new HashMap<String, String>();
        result.put(CMDID_ON_RECV, cmdId);
        MobclickAgent.onEventDuration(m_context, TCP_RECV_EVENT, result, duration);   //接受消息耗时事件
        saveToFile("recv", duration, cmdId);
    }

    public static void onIntonationResultEvent(Context ctx,String scoreStage,String singTime){
        Map<String, String> map = new HashMap<String, String>();
        map.put(SCORE_STAGE, scoreStage);
        map.put(SING_TIME, singTime);
        MobclickAgent.onEvent(ctx, INTONATION_RESULT_EVENT, map);   //练唱页分数统计
    }

    public static void onIntonationResultPageClickEvent(Context ctx,String optType){
        Map<String, String> map = new HashMap<String, String>();
        map.put(OPTTYPE, optType);
        MobclickAgent.onEvent(ctx, INTONATION_RESULTPAGE_CLICK_EVENT, map);   //练唱结果页点击统计
    }

    public static void onRecordMenuEvent(Context ctx, String optType){
        Map<String, String> map = new HashMap<String, String>();
        map.put(OPTTYPE, optType);
        MobclickAgent.onEvent(ctx, RECORD_MENU_EVENT, map);//录音列表操作统计
    }

    public static void saveToFile(){
    }

    private static void log(String text) {
    }

    /**
     * Overrides neither equals nor hashCode, so HashMap treats two keys with equal fields as
     * different. That is why lookups go through getValueFromMap.
     */
    private static class TcpMapKey{
        public String event = "";
        public String arg = "";
    }

    /**
     * Maps an event and argument pair to a map of string-to-integer values. Use getValueFromMap
     * rather than get, because TcpMapKey compares by identity.
     */
    static Map<TcpMapKey ,Map<String, Integer>> tcpDuraMap = new HashMap<StatisticLog.TcpMapKey, Map<String,Integer>>();

    /**
     * Event id and key that onPageEventBegin and onPageEventEnd use for timing how long a page
     * stays open.
     */
    public static String DURATION_ON_PAGE_EVENT = "duration_on_page_event";
    public static String PAGE_NAME = "页面名称";

    /*
    函数：getValueFromMap
    说明：根据事件和参数信息从内存中取得统计信息，如果没有则返回null
    */
    private static Object getValueFromMap(TcpMapKey mapKey){
        // Linear scan over all keys that returns the value of the first key whose event and arg
        // strings both equal those of mapKey; null means no entry.
        Iterator<TcpMapKey> iter = tcpDuraMap.keySet().iterator();
        while(iter.hasNext()){
            TcpMapKey key = iter.next();
            if(key.event.equals(mapKey.event) && key.arg.equals(mapKey.arg)){
                return tcpDuraMap.get(key);
            }
        }
        return null;
    }

    private static void saveToFile(String event, long duration, String arg){
    }

    /**
     * The limits are inclusive upper bounds in milliseconds. 1000 gives A, 1001 gives B, 4000
     * gives C, 6000 gives D and 6001 gives E. Zero and negative values fall into A.
     */
    private static String getLevel(long duration){
        if(duration <= 1000){
            return A_LEVEL;
        }else if(duration <= 2000){
            return B_LEVEL;
        }else if(duration <= 4000){
            return C_LEVEL;
        }else if(duration <= 6000){
            return D_LEVEL;
        }else{
            return E_LEVEL;
        }
    }

    private static final String A_LEVEL = "A";
    private static final String B_LEVEL = "B";
    private static final String C_LEVEL = "C";
    private static final String D_LEVEL = "D";
    private static final String E_LEVEL = "E";

    private static void initWriteFile() {
    }
}
