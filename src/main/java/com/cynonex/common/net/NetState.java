/*
 * Keeps one shared record of the connection type (mobile, wifi or not connected) and an internal
 * or external mode. Listeners hear of type changes as decimal strings. initNetworkState stores the
 * Context and reads the current type, and it must run before startMonitoringConnection, which
 * registers a broadcast receiver only once a Context exists. The receiver updates the type on
 * connectivity broadcasts. When the type changes between connected states, it flags
 * TcpNetworkProxy to reconnect and notifies listeners.
 */
package com.cynonex.common.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.common.Interfaces.IBaseEvent;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

public class NetState {
	
	// 配置模式
	public static enum InternalMode {
		IM_EXTERNAL,    // 外网模式
		IM_INTERNAL     // 内网模式
	}
	
	//当前网络状态
    public static final int NETWORK_MOBILE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_NOT_CONNECT = 3;
    
    private static NetState mInstance = null;
	
	/**
	 * Stays at mobile until initNetworkState or a broadcast sets it.
	 */
	private int mNetworkType = NETWORK_MOBILE;
	
	private InternalMode mInternalMode = InternalMode.IM_EXTERNAL;
	
	private Context mContext = null;
	
	private Vector<IBaseEvent> mNetworkChangeListener = new Vector<IBaseEvent>();

	public void addNetworkChangeListener(IBaseEvent listener) {
		mNetworkChangeListener.add(listener);
	}
	
	public void removeNetworkChangeListener(IBaseEvent listener) {
		mNetworkChangeListener.remove(listener);
	}
	
	private void activeNetworkChangeListener(int oldType, int newType) {
		synchronized(this) {
			// Types are passed as strings; a change from wifi to mobile, for example, calls
			// onEvent("1", "0").
			String oldString = String.valueOf(oldType);
			String newString = String.valueOf(newType);
			Iterator<IBaseEvent> iter = mNetworkChangeListener.iterator();
			while(iter.hasNext()) {
				IBaseEvent listener = iter.next();
				listener.onEvent(oldString, newString);
			}
		}
		
	}
	
	private NetState() {
		mNetworkType = NETWORK_MOBILE;
		mInternalMode = InternalMode.IM_EXTERNAL;
	}
	
	private BroadcastReceiver mConnectStatusReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
			{
				boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				NetworkInfo aNetworkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				int oldNetworkType = mNetworkType;
				
				// While connected, only mobile or wifi network types change the value; any other
				// type leaves it as it was, so no event fires.
				if (!noConnectivity)
				{
					if (aNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
					{
						EvLog.v("set to mobile");
						mNetworkType = NETWORK_MOBILE;
					} 
					else if (aNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
					{
						EvLog.v("set to wifi");
						mNetworkType = NETWORK_WIFI;
					} 

					// Fires only on a real change. For example, going from not connected (3) to
					// wifi (1) sets the reconnect flags and sends ("3", "1").
					if (mNetworkType != oldNetworkType) {
						EvLog.v("网络发生变化，socket重新连接");
						TcpNetworkProxy.getInstance().setReconnectFlags();
						activeNetworkChangeListener(oldNetworkType, mNetworkType);
					}
				}
				else if (aNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE || aNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
				{
					mNetworkType = NETWORK_NOT_CONNECT;
					EvLog.e("set to not connect");
				}
			}
		}
	};
	
	public void initNetworkState(Context context) {
		mContext = context;
		ConnectivityManager conMan = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		int nOldNetworkType = mNetworkType;
		// Wifi is checked first, so it wins when wifi and mobile are both connected.
		NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		if (wifi == NetworkInfo.State.CONNECTED) {
			mNetworkType = NETWORK_WIFI;
		} else {
			NetworkInfo mobileInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo.State mobile = mobileInfo != null ? mobileInfo.getState() : NetworkInfo.State.DISCONNECTED;
			if (mobile == NetworkInfo.State.CONNECTED) {
				mNetworkType = NETWORK_MOBILE;
			} else {
				mNetworkType = NETWORK_NOT_CONNECT;
				EvLog.assertMsg("network not conect");
			}
		}
		// A drop to not connected sends no event here. The first call, from the default mobile to
		// mobile, sends none either.
		if (nOldNetworkType != mNetworkType && mNetworkType != NETWORK_NOT_CONNECT) {
			activeNetworkChangeListener(nOldNetworkType, mNetworkType);
		}
	}
	
	// 广播，注册联接改变
	public synchronized void startMonitoringConnection()
	{
		// Does nothing if initNetworkState has not yet supplied a Context.
		if ( mContext != null ) {
			IntentFilter aFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			mContext.registerReceiver(mConnectStatusReceiver, aFilter);
		}
	}
	// 停止广播
	public synchronized void stopMonitoringConnection()
	{
		if ( mContext != null ) {
			mContext.unregisterReceiver(mConnectStatusReceiver);
		}
	}
	
	/**
	 * Created lazily under the class lock. After destoryInstance drops the reference, the next
	 * call builds a fresh instance with default state and no listeners.
	 */
	public static synchronized NetState getInstance() {
		if (mInstance == null) {
			mInstance = new NetState();
		}
		return mInstance;
	}//end to getInstance
	
	/**
	 * Returns the first address, IPv4 or IPv6, that is neither loopback nor link-local, scanning
	 * interfaces in enumeration order. It returns null when there is none or when a
	 * SocketException occurs.
	 */
	public static String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()	&& !inetAddress.isLinkLocalAddress()) {
						EvLog.e("addr = " + inetAddress.getHostAddress().toString());
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException ex) {
			EvLog.e("WifiPreference IpAddress", ex.toString());
		}
		return null;
	}
	
	public static void destoryInstance() {
		mInstance = null;
	}//end to destoryInstance
	
	public int getNetworkType() {
		return this.mNetworkType;
	}
	
	public void setInternalMode(InternalMode mode) {
		this.mInternalMode = mode;
	}
	
	public InternalMode getInternalMode() {
		return this.mInternalMode;
	}
}
