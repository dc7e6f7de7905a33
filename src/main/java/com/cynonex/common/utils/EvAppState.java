/*
 * Process-wide singleton that holds login and user fields, the room bind code and company code,
 * and the addresses of the main DC, DC, gateway and set-top box. Each address setter, when given a
 * different non-null value, tells every registered IBaseEvent listener the destination type that
 * changed. The listener list is locked on mSync. setRoomBindCode turns a bind code into the STB
 * address and company code through the ordinary setters. A few static helpers read and write the
 * "EvUserInfo" SharedPreferences file, and getMainDCIPByHostName resolves the main DC host name.
 */
package com.cynonex.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.common.Interfaces.IBaseEvent;
import com.cynonex.common.net.EvNetworkConst;
import com.cynonex.common.net.NetState;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class EvAppState {

    public static final String tag = EvAppState.class.getName();

    /**
     * Created lazily by getInstance and cleared by destoryInstance, after which the next
     * getInstance builds a fresh instance with default values.
     */
    public static EvAppState mInstance = null;

    public static final String USERINFO = "EvUserInfo";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_NICKNAME = "nickname";
    public static final String KEY_PASSWD_DIGEST = "password_digest";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_GRANT_TYPE_LIST = "granttypelst";
    /**
     * A bind code starting with this character uses the old 12-character layout, and any other
     * first character uses the 14-character layout.
     */
    private static final char START_CHAR = '0';
    private static final int CODE_LEN = 14;
    private static final int CODE_OLD_LEN = 12;
    private static final int COMPANYCODE_START = 1;
    private static final int COMPANYCODE_END = 6;
    private static final int COMPANYCODE_OLD_START = 1;
    private static final int COMPANYCODE_OLD_END = 4;

    private List<Map<String, String>> mCategoryList;

    /**
     * These defaults stay until a setter replaces them; getGWIP picks the internal or external
     * gateway by network mode.
     */
    private String mMainDCAddr = EvNetworkConst.host("192.168.73.133");
    private String mDCAddr = EvNetworkConst.host("192.168.73.133");
    private String mGWInternalAddr = EvNetworkConst.host("192.168.73.133");
    private String mGWExternalAddr = EvNetworkConst.host("192.168.73.133");
    private String mStbAddr = null;
    private String mValidCode = "";

    // 收听IP改变事件
    private Vector<IBaseEvent> mIPChangeEvents = null;
    /**
     * Lock guarding every add, remove and iteration of mIPChangeEvents.
     */
    private String mSync = "syncappstate";

    private String mRoomBindCode = null;
    private String mCompanyCode = null;
    private boolean mIsLogin = false;
    private boolean mIsBindRoom = false;
    private String mCustomID = null;
    private String mNickName = null;
    private String mUserName = null;
    private String mUserPwd = null;
    private String mIconUrl = null;

    /**
     * Stays -1 until setLoginTime is called.
     */
    private long mLoginTime = -1;

    /**
     * Read only by getMainDCIPByHostName; when true, that method returns a fixed address without a
     * DNS lookup.
     */
    private boolean debug_for_interIP = false; // 内网测试时使用固定的主DC地址
    
    
    public void setNickName(String nickName) {
        mNickName = nickName;
    }

    public String getNickName() {
        return mNickName;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String name) {
        mUserName = name;
    }

    public String getUserPwd() {
        return mUserPwd;
    }

    public void setUserPwd(String pwd) {
        mUserPwd = pwd;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(String url) {
        mIconUrl = url;
    }
    
    public long getLoginTime() {
        return mLoginTime;
    }

    public void setLoginTime(long time) {
        mLoginTime = time;
    }

    public List<Map<String, String>> getCategoryList() {
        return mCategoryList;
    }

    public void setCategoryList(List<Map<String, String>> categoryList) {
        mCategoryList = categoryList;
    }
    
    public static void setGrantTypeList(Context context,String grantTypeList) {
        SharedPreferences sp = context.getSharedPreferences(USERINFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(KEY_GRANT_TYPE_LIST, grantTypeList);
        // commit() writes to storage before returning.
        editor.commit();
    }
    
    public static String getGrantTypeList(Context context, String defValue) {
        SharedPreferences sp = context.getSharedPreferences(USERINFO, Context.MODE_PRIVATE);
        return sp.getString(KEY_GRANT_TYPE_LIST,defValue);
    }
    
    public static String getPasswdDigest(Context context, String defValue) {
        SharedPreferences sp = context.getSharedPreferences(USERINFO, Context.MODE_PRIVATE);
        return sp.getString(KEY_PASSWD_DIGEST,defValue);
    }

    public boolean isInternalNetwork() {
        // Any mode other than IM_INTERNAL counts as external, so getGWIP then returns the external
        // gateway.
        return NetState.getInstance().getInternalMode() == NetState.InternalMode.IM_INTERNAL;
    }

    public void addIPChangeListener(IBaseEvent l) {
        synchronized (mSync) {
            // Duplicates are allowed. A listener added twice gets two callbacks and needs two
            // remove calls.
            mIPChangeEvents.add(l);
        }
    }

    public void removeIPChangeListener(IBaseEvent l) {
        synchronized (mSync) {
            Iterator<IBaseEvent> itr = mIPChangeEvents.iterator();
            while (itr.hasNext()) {
                IBaseEvent obs = itr.next();
                // Compares by identity, not equals(), and removes only the first occurrence.
                if (obs == l) {
                    itr.remove();
                    break;
                }
            }
        }
    }

    /**
     * Runs the callbacks on the setter's thread while holding mSync. A listener must not add or
     * remove listeners from inside onEvent, because the Vector iterator would then fail.
     */
    private void activeIPChangeListener(EvNetworkConst.DestType type) {
        synchronized (mSync) {
            Iterator<IBaseEvent> itr = mIPChangeEvents.iterator();
            while (itr.hasNext()) {
                IBaseEvent obs = itr.next();
                obs.onEvent(type, null);
            }
        }
    }

    // return NULL 没有解析出来,否则返回IP
    public String getMainDCIPByHostName() {
        if (!this.debug_for_interIP) {
            // Tries the lookup twice. Each UnknownHostException is logged and retried, and after
            // two failures the method falls through to return null.
            for (int i = 0; i < 2; i++) {
                InetAddress inetAddress = null;
                try {
                    inetAddress = InetAddress.getByName(EvNetworkConst.host(EvNetworkConst.TCP_MAIN_DC_URL));
                    if (null != inetAddress) {
                        String dcip = inetAddress.getHostAddress();
                        EvLog.v("main ip = " + dcip);
                        return dcip;
                    }

                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    EvLog.e(tag, "can not find appaccess.example");
                }
            }
        } else {
            return EvNetworkConst.host("192.168.73.139");
        }

        return null;
    }

    /**
     * Being synchronized means concurrent first calls still create a single instance.
     */
    public synchronized static EvAppState getInstance() {
        if (mInstance == null) {
            mInstance = new EvAppState();
        }

        return mInstance;
    }

    private EvAppState() {
        mIPChangeEvents = new Vector<IBaseEvent>();
    }

    public String getLocalIP() {
        return NetState.getLocalIpAddress();
    }

    public String getSTBIP() {
        return mStbAddr;
    }

    public void setSTBIP(String ip) {
        // Compares references, so an equal string in a new object still counts as a change and
        // notifies. Setting null stores null without notifying.
        if (mStbAddr != ip) {
            mStbAddr = ip;
            if (ip != null) {
                activeIPChangeListener(EvNetworkConst.DestType.DEST_STB);
            }
        }
    }

    public void setGWInternalIP(String ip) {
        if (mGWInternalAddr != ip) {
            mGWInternalAddr = ip;
            if (ip != null) {
                activeIPChangeListener(EvNetworkConst.DestType.DEST_GW);
            }
        }
    }

    public String getGWInternalIP() {
        return mGWInternalAddr;
    }

    public void setGWExternalIP(String ip) {
        if (mGWExternalAddr != ip) {
            mGWExternalAddr = ip;
            if (ip != null) {
                activeIPChangeListener(EvNetworkConst.DestType.DEST_GW);
            }
        }
    }

    public String getGWExternalIp() {
        return mGWExternalAddr;
    }

    public String getGWIP() {
        // Switches between the two gateway addresses on each call, following NetState's current
        // mode.
        return isInternalNetwork() ? mGWInternalAddr : mGWExternalAddr;
    }

    public void setDCIP(String ip) {
        if (mDCAddr != ip) {
            mDCAddr = ip;
            if (ip != null) {
                activeIPChangeListener(EvNetworkConst.DestType.DEST_DC);
            }
        }
    }

    public String getDCIP() {
        return mDCAddr;
    }

    public String getMainDCIP() {
        return mMainDCAddr;
    }

    public void setMainDCIP(String ip) {
        if (mMainDCAddr != ip) {
            mMainDCAddr = ip;
            if (ip != null) {
                activeIPChangeListener(EvNetworkConst.DestType.DEST_MAIN);
            }
        }
    }

    public String getValidCode() {
        return mValidCode;
    }

    public void setValidCode(String code) {
        this.mValidCode = code;
    }

    public String getRoomBindCode() {
        return mRoomBindCode;
    }

    /*
     * 从房间绑定码中解析出公司代码和机顶盒IP的后两段
     */
    public boolean setRoomBindCode(String code) {
        int companycodeStart;
        int companycodeEnd;
        int codeLen;

        // Code must be non-empty, since charAt(0) throws on an empty string and on null.
        if (code.charAt(0) == START_CHAR) {
        	companycodeStart = COMPANYCODE_OLD_START;
        	companycodeEnd = COMPANYCODE_OLD_END;
        	codeLen = CODE_OLD_LEN;
        } else {
        	companycodeStart = COMPANYCODE_START;
        	companycodeEnd = COMPANYCODE_END;
        	codeLen = CODE_LEN;
        }
        
        // Only the minimum length is checked. Non-digit address characters make Integer.valueOf
        // throw before any state changes.
        if (code.length() < codeLen) {
            EvLog.e("bindcode error");
            return false;
        }

        // The last two address octets are three digits each, placed right after the company code.
        int ip3Start = companycodeEnd;
        int ip3End = ip3Start + 3;
        int ip4Start = ip3End;
        int ip4End = ip4Start + 3;

        String companyCodeString = code.substring(companycodeStart, companycodeEnd);
        String ip1 = "192";
        String ip2 = "168";
        String ip3 = code.substring(ip3Start, ip3End);
        // Parsing strips leading zeros. New layout example "91234500701230" gives company "12345",
        // octets "007"→7 and "012"→12, so 192.168.7.12. Old layout example "012300501000" gives
        // company "123" and 192.168.5.10.
        Integer tmp = Integer.valueOf(ip3);
        ip3 = String.valueOf(tmp);
        String ip4 = code.substring(ip4Start, ip4End);
        tmp = Integer.valueOf(ip4);
        ip4 = String.valueOf(tmp);

        String stbIP = String.format("%s.%s.%s.%s", ip1, ip2, ip3, ip4);

        EvLog.v("stbip = " + stbIP + " companycode =" + companyCodeString);
        // stbIP is always a newly formatted string and never the stored reference, so each
        // successful parse notifies DEST_STB listeners.
        setSTBIP(stbIP);
        setCompanyCode(companyCodeString);

        // Stored only after parsing succeeds, so a false return leaves the previous code, STB
        // address and company code in place.
        mRoomBindCode = code;
        return true;
    }

    /**
     * Clears only the code; the STB address and company code taken from it remain.
     */
    public void clearRoomBindCode() {
        mRoomBindCode = null;
    }

    public void setCompanyCode(String code) {
        this.mCompanyCode = code;
    }

    public String getCompanyCode() {
        return this.mCompanyCode;
    }

    public boolean isLogin() {
        return mIsLogin;
    }

    public boolean isBindRoom() {
        return mIsBindRoom;
    }

    public void setLogin(boolean isLogin) {
        mIsLogin = isLogin;
    }

    public void setBindRoom(boolean isBindRoom) {
        mIsBindRoom = isBindRoom;
    }

    public void setCustomID(String customID) {
        mCustomID = customID;
    }

    public String getCustomID() {
        return mCustomID;
    }

    /**
     * Callers still holding the old instance keep using it, and its listeners are not carried over
     * to the next instance.
     */
    public static void destoryInstance() {
        mInstance = null;
    }
}
