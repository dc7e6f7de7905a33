/*
 * Wraps a TcpSocket to send framed packets and read length-prefixed UTF-8 replies.
 * recvPacketString first reads a fixed-size head, takes the body length from it, and then reads
 * exactly that many bytes. connect must succeed before sendPacket or recvPacketString can do
 * useful work.
 */
package com.cynonex.common.net;

import com.cynonex.EvFramework.util.EvLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class EvTcp {

	private static final String tag = EvTcp.class.getName();
	private TcpSocket mSocket = null;
	
	public EvTcp() {
		mSocket = new TcpSocket();
	}
	
	public boolean isConnect() {
		return mSocket.isConnected();
	}

	/**
	 * Returns false without touching the socket when addr is null or the port is negative; port 0
	 * passes this check.
	 */
	public boolean connect(String addr, int nPort, int nConnectTimeOut, int nRecvTimeOut) {
		boolean result = false;
		if (addr == null || nPort < 0) {
			EvLog.e(tag, "addr is null or nPort = " + nPort);
			result = false;
		} else {
			result = mSocket.Connect(addr, nPort, nConnectTimeOut, nRecvTimeOut);
		}
		return result;
	}
	
	public synchronized boolean disConnect() {
		return mSocket.disConnect();
	}
	
	public boolean sendPacket(NetSendPacket packet) {
		boolean result = false;
		if(packet != null) {
			byte[] buff = packet.getPacketByte();
			if(buff != null) {
				// A short write counts as failure: only a byte count equal to the whole frame
				// returns true.
				int nLen = mSocket.writeBuff(buff);
				//发送成功
				if (nLen == buff.length) {
					result = true;
				}
			}
		}
		return result;
	}
	
	public String recvPacketString() {
		String recvString = null;
		int nPacketLen = 0;
		byte []head = new byte[EvNetworkConst.PACKET_HEAD_LEN];
		int nRet = 0;
		try {
			nRet = mSocket.readFullyBuff(head);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		// A head read of 0 gives "" rather than null, while -1 or an IOException gives null.
		if (nRet == 0) {
			recvString = "";
			return recvString;
		} else if(nRet == EvNetworkConst.PACKET_HEAD_LEN){
			PackageReader reader = new PackageReader(head, head.length);
			// The head is read in order: flag bytes, then the body length int, then extra bytes.
			// The flag and extra bytes are read only to move past them.
			byte []flag = new byte[3];
			reader.getBytes(flag, 0, EvNetworkConst.PACKET_HEAD_FLAG_WIDE);
			nPacketLen = reader.getInt();
			EvLog.v("packet len = " + nPacketLen);
			byte []exMsg = new byte[3];
			reader.getBytes(exMsg, 0, EvNetworkConst.PACKET_HEAD_EXMSG_WIDE);
		} else if(nRet == -1){
			return null;
		}
		
		// The length from the head is bounded to 0..MAX_PACKET_BODY_LEN before it is used to size
		// the body buffer.
		if (nPacketLen < 0 || nPacketLen > EvNetworkConst.MAX_PACKET_BODY_LEN) {
			return null;
		}
		
		byte[] buff = new byte[nPacketLen];
		try {
			nRet = mSocket.readFullyBuff(buff, 0, nPacketLen);
			if (nRet == -1) {
				return null;
			} else if (nRet == 0) {
				recvString = "";
				return recvString;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		try {
			recvString = new String(buff, "UTF-8");
			EvLog.v("recv " + recvString);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			EvLog.e(tag, "编码出错");
			recvString = null;
		}
		
		return recvString;
	}

}
