/*
 * Runs network setup checks in an AsyncTask, away from the UI thread, and reports results to
 * listeners. initNetwork resolves the main DC IP and asks for a validation code. bindRoom stores a
 * bind code, tries an internal gateway check on Wi-Fi, and falls back to external IP and
 * set-top-box checks. recheckNetwork repeats the init and rebinds if a room is bound. mIsChecking
 * is set under the instance lock by the three starters and cleared after results are published, so
 * only one check runs and calls made meanwhile are dropped. Once initNetwork has been called, each
 * NetState change starts a recheck.
 */
package com.cynonex.common.net;

import android.net.ConnectivityManager;
import android.os.AsyncTask;

import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.common.Interfaces.IBaseEvent;
import com.cynonex.common.StatisticLog.StatisticLog;
import com.cynonex.common.data.DataProxy;
import com.cynonex.common.data.RequestParam;
import com.cynonex.common.net.NetState.InternalMode;
import com.cynonex.common.utils.EvAppState;

import java.util.Iterator;
import java.util.Vector;

public class EvNetworkChecker {
	private static final String mExMsg = "checker";
	
	private static final String tag = EvNetworkChecker.class.getName();
	
	/**
	 * 核对类型
	 */
	public enum CheckType {
		Check_InitNetwork,  //初始化
		Check_BindRoom,     //包厢绑定
		Check_RecheckNetwork, //网络重新检测
		
		Check_MAX
	}
	
	public interface INetworkCheckerListener {
		/**
		 * 说明:回调接口
		 * @param type
		 * @param bIsSuccess
		 */
		public void onCheckResult(CheckType type, boolean bIsSuccess);
	}
	
	private static EvNetworkChecker mInstance = null;
	
	private EvNetworkChecker() {
		// Registers for NetState changes when the singleton is built, so rechecks can start
		// without a caller asking.
		NetState.getInstance().addNetworkChangeListener(mNetworkChangeEvent);
	}
	
	private boolean mIsInitNetworkSucc = false;
	
	public boolean isInitNetworkSucc() {
		return mIsInitNetworkSucc;
	}
	
	/**
	 * Vector makes add and remove synchronized, so listeners may be added or removed from any
	 * thread.
	 */
	private Vector<INetworkCheckerListener> mCheckerListeners = new Vector<>();
	
	public void addCheckerListener(INetworkCheckerListener listener) {
		mCheckerListeners.add(listener);
	}
	
	public void removeCheckerListener(INetworkCheckerListener listener) {
		mCheckerListeners.remove(listener);
	}
	
	/**
	 * 说明:触发事件
	 * @param type
	 * 			事件类型
	 * @param bIsSucc
	 */
	private void activeCheckerListener(CheckType type, boolean bIsSucc) {
		// bindRoomInbackground holds its own lock during its network requests, so dispatching does
		// not wait for a bind to finish. Listeners run over a copy, so one may remove
		// itself inside onCheckResult.
		synchronized (this) {
			for (Iterator<INetworkCheckerListener> i = new java.util.ArrayList<INetworkCheckerListener>(mCheckerListeners).iterator(); i.hasNext(); ) {
				INetworkCheckerListener listener = i.next();
				listener.onCheckResult(type, bIsSucc);
			}		
		}				
	}
	
	public static synchronized EvNetworkChecker getInstance(){
		if(mInstance == null){
			mInstance = new EvNetworkChecker();
		}
		return mInstance;
	}
	
	/**
	 * 检测数据网关内网IP
	 */
	private int checkInternalIP() {
		// Starts as NET_ERROR_CODE, so a null reply, or a success without the IP attribute,
		// returns NET_ERROR_CODE, which bindRoomInbackground treats as "try external" rather than
		// as a rejection.
		int errorCode = EvNetworkConst.NET_ERROR_CODE;
		RequestParam param = new RequestParam();
		param.exMsg = mExMsg;
		param.mMsgID = "E406";
		// Each request in this class is sent with ROOM_BIND_RESEND_TIMES, which is 2.
		param.mResendTims = EvNetworkConst.ROOM_BIND_RESEND_TIMES;
		ResultPacket retPacket = DataProxy.getInstance().requestDataSync(param);
		if (retPacket == null) {
			EvLog.e("网络超时");
		} else {
			if (retPacket.mErrorCode == 0) {
				String gwInternalIP = retPacket.mXmlInfo.getBodyAttribute("proxyserverinternalip");
				if (gwInternalIP != null) {
					EvAppState.getInstance().setGWInternalIP(gwInternalIP);  //设置网关内网IP
					errorCode = 0;
				}
			} else {
				EvLog.e("error:" + retPacket.mErrorMsg);
				// A nonzero server code is passed up unchanged; bindRoomInbackground takes it as a
				// definite rejection of the bind.
				errorCode = retPacket.mErrorCode;
			}
		}
		
		return errorCode;
	}
	
	/**
	 * 检测数据网关外网IP
	 */
	private boolean checkExternalIP() {
		// True only when the reply has error code 0 and carries proxyserverexternalip; each
		// failure case also records a bind statistic.
		boolean bRet = false;
		RequestParam param = new RequestParam();
		param.exMsg = mExMsg;
		param.mMsgID = "D400";
		param.mRequestMap.put("companycode", EvAppState.getInstance().getCompanyCode());
		param.mResendTims = EvNetworkConst.ROOM_BIND_RESEND_TIMES;
		ResultPacket retPacket = DataProxy.getInstance().requestDataSync(param);
		if (retPacket == null) {
			EvLog.e("网络超时");
			StatisticLog.onBindEvent(false, "绑定超时");
		} else {
			if (retPacket.mErrorCode == 0) {
				String gwExternalIP = retPacket.mXmlInfo.getBodyAttribute("proxyserverexternalip");
				if (gwExternalIP != null) {
					EvLog.v("externalIP ip = " + gwExternalIP);
					EvAppState.getInstance().setGWExternalIP(gwExternalIP); // 设置网关外网IP
					bRet = true;
				} else {
					StatisticLog.onBindEvent(false, "Get ExternalIP fail!");
				}
			} else {
				EvLog.e("error:" + retPacket.mErrorMsg);
				StatisticLog.onBindEvent(false, "error:");
			}
		}
		return bRet;
	}
	
	/**
	 * 检测机顶盒状态
	 */
	private boolean checkStbStatus() {
		boolean bRet = false;
		RequestParam param = new RequestParam();
		param.exMsg = mExMsg;
		param.mMsgID = "E404";
		// The control type is sent as the string "20".
		param.mRequestMap.put("controltype", String.valueOf(20));
		param.mResendTims = EvNetworkConst.ROOM_BIND_RESEND_TIMES;
		ResultPacket retPacket = DataProxy.getInstance().requestDataSync(param);
		if (retPacket == null)  {
			EvLog.e("网络超时");
			StatisticLog.onBindEvent(false, "网络超时,返回包为空！");
		} else {
			if (retPacket.mErrorCode == 0) {				
				bRet = true;
			} else {
				StatisticLog.onBindEvent(false, "绑定错误");
				EvLog.e("error:" + retPacket.mErrorMsg);
			}
		}
		
		return bRet;
	}
	
	/**
	 * 获取对时码(初始化)
	 * return boolean
	 */
	private boolean getValidateCode() {
		// Succeeds on error code 0 alone; no body attribute is read from the reply.
		boolean bRet = false;
		RequestParam param=new RequestParam();
		param.mMsgID="D000";
		param.exMsg = mExMsg;
		param.mResendTims = EvNetworkConst.ROOM_BIND_RESEND_TIMES;
		
		ResultPacket retPacket=DataProxy.getInstance().requestDataSync(param);
		if (retPacket == null) {
			EvLog.e("网络超时");
		} else {
			if (retPacket.mErrorCode == 0) {
				bRet = true;
			} else {
				EvLog.e("error:" + retPacket.mErrorMsg);
			}
		}
		
		return bRet;
	}
	
	/**
	 * 绑定包厢
	 * @param bindCode 包厢绑定码
	 */
	public void bindRoom(String bindCode){
		// A null code is logged, no task starts and no listener is called.
		if (bindCode == null) {
			EvLog.e("bindCode is null");
		} else {
			synchronized (this) {
				// If a check is already running, the bind request is dropped with no callback.
				if (mIsChecking == false) {
					mIsChecking = true;
					AsyncChecker checker = new AsyncChecker();
					checker.execute(CheckType.Check_BindRoom, bindCode);
				}
			}
		}
	}
	
	
	
	/**
	 * 绑定包厢后台处理
	 * @param bindCode
	 */
	private boolean bindRoomInbackground(String bindCode) {	
		boolean bRet = false;
		// A separate lock is held across several synchronous requests, so initNetwork,
		// recheckNetwork, bindRoom and listener dispatch do not wait for the bind.
		synchronized (mBindLock) {
			// If the code's format is rejected, false is returned without any network request.
			boolean bSetCodeRet = EvAppState.getInstance().setRoomBindCode(bindCode);
			if (bSetCodeRet == false) {
				EvLog.e("roombindcode format error "+bindCode);
				StatisticLog.onBindEvent(false, "绑定码格式错误");
			} else {
				//当前默认内网,尝试内网检测
				int errorCode = 0;
				NetState.getInstance().setInternalMode(InternalMode.IM_INTERNAL);
				//1.尝试内网检测
				if (NetState.getInstance().getNetworkType() == ConnectivityManager.TYPE_WIFI) {					
					errorCode = checkInternalIP();
					EvLog.v("after get check internalIP");
					// For example, error code 0 binds in internal mode; NET_ERROR_CODE falls
					// through to the external checks; any other code, such as 5, clears the bind
					// code, marks the room unbound, switches to external mode and returns false
					// with no external attempt.
					if (errorCode == 0) {
						NetState.getInstance().setInternalMode(InternalMode.IM_INTERNAL);	 //内网
						EvAppState.getInstance().setBindRoom(true);//已绑定
						bRet = true;
						// Returning here leaves the synchronized block, so mBindLock is released.
						return bRet;
					} else if (errorCode != EvNetworkConst.NET_ERROR_CODE) {
						EvAppState.getInstance().clearRoomBindCode();
						EvAppState.getInstance().setBindRoom(false);
						NetState.getInstance().setInternalMode(InternalMode.IM_EXTERNAL);
						return bRet;
					}
				}
				
				//2.尝试外网检测
				NetState.getInstance().setInternalMode(InternalMode.IM_EXTERNAL);
				boolean bCheckRet = false;
				bCheckRet = checkExternalIP();
				EvLog.v("check External IP "+bCheckRet);
				if (bCheckRet) {
					// The set-top-box check runs only after the external IP was stored.
					bCheckRet = checkStbStatus();
					EvLog.v("check stb "+bCheckRet);
					if (bCheckRet) {
						EvAppState.getInstance().setBindRoom(true);
						bRet = true;
						return bRet;
					}
				}
				
				// Reached whenever an external check fails, so a failed bind never leaves a stale
				// code or bound flag.
				EvAppState.getInstance().clearRoomBindCode();
				EvAppState.getInstance().setBindRoom(false);
			}
		}
		return bRet;
	}
	
	private boolean recheckNetworkInBackground() {
		// isBindRoom is read after the init runs. When a room is bound, the bind result replaces
		// the init result, so a failed init followed by a successful rebind reports true.
		boolean bRet = initNetworkInBackground();
		
		if (EvAppState.getInstance().isBindRoom()) {
			bRet = bindRoomInbackground(EvAppState.getInstance().getRoomBindCode());
		}
		return bRet;
	}
	
	/**
	 * 说明:初始化网络
	 * 重连(可以多次执行)
	 */
	public void initNetwork(){
		synchronized (this) {
			if (mIsChecking == false) {
				// Set only here, so network changes trigger rechecks only after initNetwork has
				// started a check once.
				mIsInitFlag = true;
				mIsChecking = true;
				checker = new AsyncChecker();
				checker.execute(CheckType.Check_InitNetwork);
			}	
		}	
	}
	
	/**
	 * 与initNetwork不同:不设置mIsInitFlag,以Check_RecheckNetwork类型执行
	 */
	public void recheckNetwork(){
		synchronized (this) {
			if (mIsChecking == false) {
				mIsChecking = true;
				checker = new AsyncChecker();
				checker.execute(CheckType.Check_RecheckNetwork);
			}	
		}	
	}
	
	/**
	 * 说明:
	 * 初始化网络后台处理
	 * @return
	 */
	private boolean initNetworkInBackground(){
		boolean bRet = false;
		//获取主DC的ip
		String ip = EvAppState.getInstance().getMainDCIPByHostName();
		// Without a resolved main DC IP, false is returned and mIsInitNetworkSucc keeps its
		// previous value.
		if (ip == null) {
			return bRet;
		} else {
			EvAppState.getInstance().setMainDCIP(ip);
			
			// The TCP proxy's reconnect flags are set and external mode is selected before the
			// validation request.
			TcpNetworkProxy.getInstance().setReconnectFlags();
			NetState.getInstance().setInternalMode(InternalMode.IM_EXTERNAL);
			bRet = getValidateCode();  //获取对时码
			mIsInitNetworkSucc = bRet;	
		}
		return bRet;
	}
		
	/**
	 * Holds the last init or recheck task; bindRoom uses a local task instead.
	 */
	private AsyncChecker checker = null;
	
	/**
	 * Guarded by the instance lock when set, and cleared on the UI thread in onProgressUpdate
	 * after listeners run.
	 */
	private boolean mIsChecking = false;
	
	/**
	 * Held only by bindRoomInbackground, so a bind, including one run inside a recheck, does not
	 * hold the instance lock.
	 */
	private final Object mBindLock = new Object();
	
	private boolean mIsInitFlag = false;
	
	private class AsyncChecker extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			if (params.length == 0) {
				EvLog.e(tag, "params is null");
			} else {
				// params[0] is always the CheckType; for Check_BindRoom, params[1] is the bind
				// code.
				CheckType type = (CheckType) params[0];
				boolean bRet = true;
				switch (type) {
				case Check_InitNetwork: //初始化网络
					EvLog.v("before init");
					bRet = initNetworkInBackground();
					EvLog.v("end init");
					// The result travels as a string and is parsed back in onProgressUpdate, so
					// "true" becomes true.
					publishProgress(type, String.valueOf(bRet));					
					break;
				case Check_BindRoom:  
					String bindCode = (String) params[1];
					bRet = bindRoomInbackground(bindCode);
					publishProgress(type, String.valueOf(bRet));	
					break;
				case Check_RecheckNetwork: //重新核对网络
					bRet = recheckNetworkInBackground();
					publishProgress(type, String.valueOf(bRet));	
					break;
				default:	
					EvLog.e("1无法识别类型:"+type);				
					break;
				}
			}
			
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			// A result needs both the type and the result string; otherwise nothing is dispatched.
			if (values.length < 2) {
				EvLog.e("参数有错");
			} else {
				CheckType type = (CheckType) values[0];
				boolean bIsSucc = Boolean.valueOf((String)values[1]);
				// Listeners run while mIsChecking is still true, so a listener that calls
				// initNetwork, recheckNetwork or bindRoom inside onCheckResult is dropped.
				activeCheckerListener(type, bIsSucc);
				switch (type) {
				case Check_InitNetwork:
					if (bIsSucc) {
						EvLog.e("网络初始化成功");
					} else {
						EvLog.e("网络初始化失败");
					}
					break;
				case Check_BindRoom: 
					if (bIsSucc) {
						EvLog.e("包厢绑定成功");
					} else {
						EvLog.e("包厢绑定失败");
					}
					break;

				default:					
					break;
				}
				
				super.onProgressUpdate(values);
				
				// Clearing the flag here, after dispatch, lets the next initNetwork,
				// recheckNetwork or bindRoom start a task.
				mIsChecking = false;
			}			
		}
	}
	
	private  IBaseEvent mNetworkChangeEvent = new IBaseEvent() {
		public void onEvent(Object obj1, Object obj2) {  //网络切换时触发
			// Network changes before the first initNetwork are ignored.
			if (mIsInitFlag) {
				recheckNetwork();
			}
		}
	};
	
	public static void destoryInstance() {
		// The next getInstance builds a new instance, and its constructor registers its own change
		// listener.
		mInstance = null;
	}
}
