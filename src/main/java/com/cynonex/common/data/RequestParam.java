/*
 * Mutable holder for one request, which DataProxy turns into a network packet. The constructor
 * sets a remote request type, empty body and record maps, no message id and no resend override.
 */
package com.cynonex.common.data;

import java.util.HashMap;
import java.util.Map;

public class RequestParam {
	public RequestParam(){
		mType = RequestType.Rt_Remote;
		mMsgID = null;
		mRequestMap = new HashMap<String, String>();
		mStbRecordsMap = new HashMap<String, String>();
		exMsg = null;
        mResendTims = 0;
	}

	public enum RequestType{Rt_Local,
		Rt_Remote,
		Rt_LocalFirst,
		Rt_RemoteFirst};
		public RequestType mType;//请求的类型，本地、远程、本地优先远程补全、远程优先本地补全
		/**
		 * Must be set before sending, because DataProxy looks up the base packet by this id.
		 */
		public String mMsgID;
		public Map<String, String> mRequestMap;
		public Object exMsg;
        /**
         * A value of 0 or less keeps the packet's own resend count.
         */
        public int mResendTims;

		public Map<String, String> mStbRecordsMap;
}
