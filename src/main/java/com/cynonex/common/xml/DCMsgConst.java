/*
 * Holds integer codes as static constants, with no behavior or state: a record-count marker and
 * small zero-based code sets for collection operations, app types and OS types.
 */
package com.cynonex.common.xml;

public class DCMsgConst {

	public static final int ALL_RECORDS = -1;

	// 指令类型定义
	public static final int COLLECTION_ADD = 0;
	public static final int COLLECTION_DEL = 1;
	public static final int COLLECTION_CLEAR = 2;

	public static final int PRE_ADD = 0;
	public static final int PRE_DEL = 1;
	public static final int PRE_CLEAR = 2;

	/**
	 * Delete is 2 here but 1 in COLLECTION_DEL, so codes from the two sets cannot be swapped.
	 */
	public static final int COLLECTION_TYPE_ADD = 0;
	public static final int COLLECTION_TYPE_CHANGE = 1;
	public static final int COLLECTION_TYPE_DEL = 2;

	// AppType定义
	public static final int APP_TYPE_KTV = 0;
	public static final int APP_TYPE_KTVME = 1;

	// OSType定义
	public static final int OS_TYPE_IPHONE = 0;
	public static final int OS_TYPE_IPAD = 1;
	public static final int OS_TYPE_ANDROID = 2;
	public static final int OS_TYPE_WP = 3;

}
