/*
 * Plain holder for one reply: the error code and message, the PacketInfo payload, and ids for
 * matching it to its request.
 */
package com.cynonex.common.net;

import com.cynonex.common.xml.PacketInfo;

public class ResultPacket  
{
	public int mErrorCode;
	public String mErrorMsg;
	public Object mExObject;
	public String mMsgID;                    // 通信ID， 包的唯一Key
	public PacketInfo mXmlInfo;
	public String mRetID;
	public String mSessionID;                     
}
