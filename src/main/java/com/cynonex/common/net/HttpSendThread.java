/*
 * Posts NetSendPacket payloads over HTTP, either directly through syncSendPacket or on a thread
 * pool through sendPacket, and turns each reply into a ResultPacket. syncSendPacket sends the
 * payload as JSON or XML text, depending on the packet's flag. getPacketFromResponse then picks a
 * parser by the reply's own Content-Type header. Each pooled HttpSendRunnable reports its outcome
 * to the listener set by setNetworkListener, so the listener should be set before packets are
 * queued.
 */
package com.cynonex.common.net;

import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.common.Interfaces.INetworkListener;
import com.cynonex.common.json.JsonParseHelper;
import com.cynonex.common.xml.XmlParseHelper;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class HttpSendThread {
	private String mHttpAddr = "http://" + EvNetworkConst.host("appserver.example");
	public ThreadPoolExecutor mThreadPoolExecutor = null;
	private INetworkListener mNetworkListener = null;

	public HttpSendThread() {
		// The pool keeps 2 core threads and queues up to 20 tasks. It grows to 5 threads only once
		// the queue is full, and extra threads die after 30 idle seconds. When all of these are
		// used up, CallerRunsPolicy runs the request on the caller's thread, so sendPacket can
		// then block for a whole HTTP exchange.
		mThreadPoolExecutor = new ThreadPoolExecutor(2, 
				                                     5, 
				                                     30L, 
				                                     TimeUnit.SECONDS, 
				                                     new ArrayBlockingQueue<Runnable>(20), 
				                                     new ThreadPoolExecutor.CallerRunsPolicy());
	}
	
	public void setNetworkListener(INetworkListener listener) {
		this.mNetworkListener = listener;
	}
	
	public void setHttpAddr(String addr) {
		this.mHttpAddr = addr;
	}

	public String getHttpAddr() {
		return this.mHttpAddr;
	}
	
	private String getFirstHeaderValueWithName(HttpResponse response, String name) {
		// Only the first value of a repeated header is used; an absent header gives null.
		Header[] header = response.getHeaders(name);
		if (header != null && header.length > 0) {
			return header[0].getValue();
		}
		return null;
	}
	
	/**
	 * Returns null only when the body cannot be read. The body is parsed as JSON when
	 * Content-Type equals "text/json", ignoring case, and as XML otherwise.
	 */
	private ResultPacket getPacketFromResponse(HttpResponse response) {
		ResultPacket packet = null;
		boolean isSucc = false;
		boolean isJsonFormat = false;
		String retMsg = EvHttp.read(response);
		if (retMsg == null) {
			EvLog.e("回复包格式出错");
			return packet;
		}
		String valueString = getFirstHeaderValueWithName(response, "Content-Type");
		if (valueString != null) {
			if (valueString.equalsIgnoreCase("text/json")) {
				isJsonFormat = true;
			}
		}
		// The SessionID header is copied even when absent, leaving mSessionID null.
		valueString = getFirstHeaderValueWithName(response, "SessionID");
		packet = new ResultPacket();
		packet.mSessionID = valueString;
		
		JsonParseHelper helper = new JsonParseHelper();
		XmlParseHelper xmlHelper = new XmlParseHelper();
		if(isJsonFormat) {
			isSucc = helper.readJsonString(retMsg);
		} else {
			isSucc = xmlHelper.reasXmlString(retMsg);
		}
		if (!isSucc) {
			EvLog.v("格式出错");
			// A bad body still yields a packet, with error code -1 and the session ID
			// already set.
			packet.mErrorCode = -1;
			packet.mErrorMsg = "数据格式出错";
			return packet;
		}
		if (isJsonFormat) {
			// Both parser branches translate the raw error code through TcpSendThread.errorCode.
			packet.mErrorCode = TcpSendThread.errorCode(helper.getErrorCode());
			packet.mErrorMsg = helper.getErrorMsg();
			packet.mXmlInfo = helper.getPacketInfo();
			packet.mRetID = helper.getPacketRetMsg();
		} else {
			packet.mErrorCode = TcpSendThread.errorCode(xmlHelper.getErrorCode());
			packet.mErrorMsg = xmlHelper.getErrorMsg();
			packet.mXmlInfo = xmlHelper.getPacketInfo();
			packet.mRetID = xmlHelper.getPacketRetMsg();
		}
		return packet;
	}
	
	public ResultPacket syncSendPacket(NetSendPacket packet) {
		HttpResponse response;
		ResultPacket retPacket = null;

		EvHttp http = new EvHttp();
		// The address is read on every call, so setHttpAddr affects only sends that start
		// afterwards.
		http.openUrl(this.mHttpAddr);
		
		if(packet.mIsJsonFormat) {		
			http.setHeader("text/json", "");
			response = http.requestByString(packet.mXmlInfo.toJsonString());
		} else {
			http.setHeader("text/xml", "");
			response = http.requestByString(packet.mXmlInfo.toString());
		}
		if(response == null) {
			retPacket = null;
		} else {
			retPacket = getPacketFromResponse(response);
			// an unreadable reply yields null, which callers treat as a failure
			if (retPacket != null) {
				// Only mExObject and mMsgID come from the request. mRetID and the session come
				// from the reply, so the listener can match the reply to its request.
				retPacket.mExObject = packet.mExObject;
				retPacket.mMsgID = packet.mMsgID;
			}
		}
		return retPacket;
	}

	class HttpSendRunnable implements Runnable {
		NetSendPacket mPacket = null;

		public HttpSendRunnable(NetSendPacket packet) {
			this.mPacket = packet;
		}

		@Override
		public void run() {
			ResultPacket resultPacket = null;
			if(mPacket != null) {
				resultPacket = syncSendPacket(mPacket);
				// Without a listener, the result of a pooled send is discarded.
				if(mNetworkListener != null) {
					INetworkListener.NetEvent retEvent = INetworkListener.NetEvent.NET_COMMU_SUCC;
					// The listener never receives null. A failed exchange yields a packet with
					// error -1 that carries the request's ids and extra object.
					if (resultPacket == null) {
						retEvent = INetworkListener.NetEvent.NET_RECV_FAILED;
						resultPacket = new ResultPacket();
						resultPacket.mErrorCode = -1;
						resultPacket.mErrorMsg = "通信失败";
						resultPacket.mExObject = mPacket.mExObject;
						resultPacket.mRetID = mPacket.mRetID;
						resultPacket.mSessionID = mPacket.mSessionID;
						resultPacket.mMsgID = mPacket.mMsgID;
					}
					mNetworkListener.onNetworkEvent(retEvent, resultPacket);
				}
			}
		}

	}
	public void sendPacket(NetSendPacket packet) {
		// If the public executor field has been set to null, the packet is dropped with no
		// callback.
		if(mThreadPoolExecutor != null) {
			HttpSendRunnable run = new HttpSendRunnable(packet);
			mThreadPoolExecutor.execute(run);
		}
	}
	
}
