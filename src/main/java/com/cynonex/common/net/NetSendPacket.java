/*
 * Holds one outgoing message: a PacketInfo payload plus routing, retry and id fields read by the
 * send paths. getPacketByte frames the payload for the TCP link.
 */
package com.cynonex.common.net;

import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.common.xml.PacketInfo;

import java.io.UnsupportedEncodingException;

public class NetSendPacket 
{
	public static final int PACK_SUCC = 0;
	public static final int PACK_ERR  = 1;
	
	public int 			mPackErrNo = PACK_SUCC;
	public String 		mDestAddr;
	public int 			mDestPort;
	public PacketInfo 	mXmlInfo;
	public boolean 	    mIsDisconnectFlag = false;          //socket连接产生的异常？
	public Object 		mExObject;
	public long 		mPushTime = 0;  // 数量入包的时间，防止设置超时
	public EvNetworkConst.DestType mDestType = EvNetworkConst.DestType.DEST_MAX;      // 发送目标，socket或者http
	public String       mMsgID;                             // 消息ID, 用于在发送失败等特定情况下
	public String       mRetID;                             // ret id同MsgID, 一般http用于发送，待socket同意后，都用ret id
	public String       mSessionID;                         // sessionID
	public int          mResendTimes = 1;                   // 0 用完次数，不管成功失败，都不会再发会定总发送次数
	public boolean      mIsJsonFormat = false;              // 发送包的格式
	
	/**
	 * Returns null when mXmlInfo is null or UTF-8 encoding fails.
	 */
	public byte []getPacketByte()  {   		   
		byte []packetBytes = null;
		
		if (mXmlInfo != null) {
			String buff = mXmlInfo.toString();
			EvLog.v("send string:" + buff);
			try {
				byte[] sendBuff = buff.getBytes("UTF-8");
				// The frame is "KM", then the body length as an int, then two spaces, then the
				// body. Its size is the body's UTF-8 byte count plus PACKET_HEAD_LEN; a
				// three-character Chinese string, for example, counts as 9 body bytes.
				PackageWriter pw = new PackageWriter(sendBuff.length + EvNetworkConst.PACKET_HEAD_LEN);
				pw.putString("KM");
				pw.putInt(sendBuff.length);
				pw.putString("  ");
				pw.getLength();
				pw.putByte(sendBuff);
				packetBytes = pw.getBuf();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				EvLog.e("编码转换出错");
			}
		}
		
        return packetBytes;
	}


}
