/*
 * Builds the outgoing NetSendPacket for a request ID. Two maps, filled once by the constructor
 * through mapMsgID, give each request its reply ID and destination. getBasePacket looks up the
 * reply first, then builds the header and body from the destination's address in EvAppState, then
 * adds a random session ID and, for DC traffic sent over HTTP, the JSON flag. A single instance is
 * created lazily by getInstance and shared. destroyInstance drops it, so the next getInstance
 * rebuilds both maps.
 */
package com.cynonex.common.xml;

import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.common.net.EvNetworkConst;
import com.cynonex.common.net.EvNetworkConst.DestType;
import com.cynonex.common.net.NetSendPacket;
import com.cynonex.common.utils.EvAppState;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class MsgPacker
{
	/**
	 * Log tag used by the error messages in getPacketInfo; the verbose logs in getBasePacket are
	 * written without it.
	 */
	private static final String			Tag					= "network";
	/**
	 * Shared singleton. getInstance sets it when it is null and destroyInstance clears it.
	 */
	private static MsgPacker			mInstance			= null;

	// msgid map
	private Map<String, String>			mMsgMap				= null;
	/**
	 * Both maps are keyed by request ID: mMsgMap gives the reply ID and this one gives the
	 * destination. addMsg writes both together, so an ID is in both maps or in neither.
	 */
	private Map<String, DestType>		mMsgDestTypeMap		= null;

	/**
	 * Exclusive upper bound for session IDs, so generated IDs range from 0 to 4095.
	 */
	private static final int			MAX_SESSION 	 = 4096;

	/**
	 * Private, so instances come only from getInstance. The maps are created before mapMsgID runs,
	 * because addMsg writes into them.
	 */
	private MsgPacker()
	{
		mMsgMap = new HashMap<String, String>();
		mMsgDestTypeMap = new HashMap<String, DestType>();
		mapMsgID();
	}

	/**
	 * 获取单例
	 * @return
	 */
	synchronized public static MsgPacker getInstance()
	{
		// The method is synchronized on the class, so concurrent first calls create only one
		// packer.
		if (mInstance == null)
		{
			mInstance = new MsgPacker();
		}
		return mInstance;
	}
	
	/**
	 * 生成一个会话ID
	 * @return
	 */
	public int generateSessionID()
	{
		// A new Random is made on every call, so each ID is an independent draw from 4096 values.
		// Two packets in flight can therefore receive the same session ID.
		Random random = new Random();
		return random.nextInt( MAX_SESSION );
	}

	/**
	 * These helpers read EvAppState on every call, so a changed address takes effect on the next
	 * packet built. Each one is called twice per packet, once for the null check and once for the
	 * value.
	 */
	private String getLocalIP()
	{
		return EvAppState.getInstance().getLocalIP();
	}

	private String getMainDCIP()
	{
		return EvAppState.getInstance().getMainDCIP();
	}

	private String getDCIP()
	{
		return EvAppState.getInstance().getDCIP();
	}

	private String getGWIP()
	{
		return EvAppState.getInstance().getGWIP();
	}

	private String getStbIP()
	{
		return EvAppState.getInstance().getSTBIP();
	}

	/**
	 * Returns null when msgID is null, when the local IP is unknown, when the destination's
	 * address is unknown, or when dest matches none of the four cases. dest must not be null,
	 * because Java throws NullPointerException on a switch over a null enum. getBasePacket only
	 * calls this after a successful map lookup, and addMsg always stores a destination.
	 */
	private PacketInfo getPacketInfo(String msgID, DestType dest)
	{
		PacketInfo packetInfo = null;
		if (msgID == null)
		{
			EvLog.e(Tag, "msgID = null");
		}
		else
		{
			packetInfo = new PacketInfo();
			// The local IP is checked before the switch because every destination needs it as
			// fromip.
			if (getLocalIP() == null)
			{
				packetInfo = null;
				EvLog.e(Tag, "get local ip failed");
			}
			else
			{
				// set header
				packetInfo.setHeadAttribute("fromip", getLocalIP());

				// set body
				packetInfo.setBodyAttribute("cmdid", msgID);

				// packtype depends on the destination: 30 for DEST_MAIN and DEST_DC, 31 for
				// DEST_GW and 32 for DEST_STB. For example, D000 is registered to DEST_MAIN, so it
				// gets packtype 30 with toip set from getMainDCIP.
				switch (dest)
				{
				case DEST_MAIN:
					packetInfo.setHeadAttribute("packtype", "30");
					if (getMainDCIP() == null)
					{
						EvLog.e(Tag, "get main dc ip failed");
						packetInfo = null;
					}
					else
					{
						packetInfo.setHeadAttribute("toip", getMainDCIP());
					}
					break;
				// Same packtype as DEST_MAIN; the two cases differ only in which EvAppState
				// address becomes toip.
				case DEST_DC:
					packetInfo.setHeadAttribute("packtype", "30");
					if (getDCIP() == null)
					{
						EvLog.e(Tag, "get dc ip failed");
						packetInfo = null;
					}
					else
					{
						packetInfo.setHeadAttribute("toip", getDCIP());
					}
					break;
				case DEST_GW:
					packetInfo.setHeadAttribute("packtype", "31");
					if (getGWIP() == null)
					{
						EvLog.e(Tag, "get gw ip failed");
						packetInfo = null;
					}
					else
					{
						packetInfo.setHeadAttribute("toip", getGWIP());
					}
					break;
				case DEST_STB:
					packetInfo.setHeadAttribute("packtype", "32");
					if (getStbIP() == null)
					{
						EvLog.e(Tag, "get stb ip failed");
						packetInfo = null;
					}
					else
					{
						packetInfo.setHeadAttribute("toip", getStbIP());
						// Only STB packets carry the room binding code, and it goes in the body
						// next to cmdid, not in the header.
						packetInfo.setBodyAttribute("roombindingcode", EvAppState.getInstance()
								.getRoomBindCode());
					}
					break;
				default:
					// Any other DestType value yields null, which getBasePacket treats the same as
					// a missing address.
					packetInfo = null;
					break;
				}
			}
		}
		return packetInfo;
	}

	/**
	 * Returns null if the request has no registered reply or if getPacketInfo fails. Otherwise it
	 * fills the packet's IDs, destination and session. Example: D102 maps to reply D103 on
	 * DEST_DC, so the packet has cmdid D102, packtype 30, toip from getDCIP, mRetID D103 and a
	 * sessionid such as "517".
	 */
	public NetSendPacket getBasePacket(String msgID)
	{
		NetSendPacket netPacket = null;
		// The reply lookup comes first, so an unregistered ID is rejected without reading any
		// address from EvAppState.
		String retMsgID = getRetMsgID(msgID);
		if (retMsgID == null)
		{
			EvLog.v("协议" + msgID + "没找到对应的回复消息号，请在map中添加");
		}
		else
		{
			// getDestType is called again further down; the map is not written after construction,
			// so each call returns the same value.
			PacketInfo packetInfo = getPacketInfo(msgID, getDestType(msgID));
			if (packetInfo != null)
			{
				netPacket = new NetSendPacket();
				netPacket.mXmlInfo = packetInfo;
				int nSessionID = generateSessionID();
				// The same decimal string goes into mSessionID and into the header's sessionid,
				// for example 517 becomes "517".
				String sessionString = String.format("%d", nSessionID); 
				netPacket.mSessionID = sessionString;
				netPacket.mXmlInfo.setHeadAttribute("sessionid", sessionString);
				netPacket.mMsgID = msgID;
				netPacket.mRetID = retMsgID;
				netPacket.mDestType = getDestType(msgID);
				EvLog.v("gen " + msgID + " destType = " + netPacket.mDestType);
				// The JSON flag is written only when DC_PACKET_SEND_BY_HTTP is true and the
				// destination is DEST_DC or DEST_MAIN. For GW and STB packets, or when HTTP is
				// off, mIsJsonFormat is left untouched.
				if (EvNetworkConst.DC_PACKET_SEND_BY_HTTP
						&& (getDestType(msgID) == DestType.DEST_DC || getDestType(msgID) == DestType.DEST_MAIN))
				{
					if (EvNetworkConst.DC_PACKET_USE_JSON_FORMAT)
					{
						netPacket.mIsJsonFormat = true;
					}
					else
					{
						netPacket.mIsJsonFormat = false;
					}
				}
			}
		}
		return netPacket;
	}
	
	private DestType getDestType(String msgID)
	{
		// Returns null for an ID that was never registered.
		return mMsgDestTypeMap.get(msgID);
	}

	// 取得回复消息ID
	public String getRetMsgID(String msgID)
	{
		// Public lookup of the reply ID; it returns null for unregistered IDs, which is how
		// getBasePacket detects them.
		return mMsgMap.get(msgID);
	}

	/**
	 * Registers every request with its reply and destination. Both the full and the simple
	 * variants from MsgID are registered, so whichever one a MsgID getter returns has an entry.
	 * Only D000 uses DEST_MAIN, the B-prefixed IDs use DEST_GW and the E-prefixed IDs use
	 * DEST_STB.
	 */
	private void mapMsgID()
	{
		// 验证码
		addMsg(MsgID.MSG_DC_VALIDATE_CODE_R, MsgID.MSG_DC_VALIDATE_CODE_FB, DestType.DEST_MAIN);

		// 终端TOKEN
		addMsg(MsgID.MSG_DC_DEVICE_TOKEN_R, MsgID.MSG_DC_DEVICE_TOKEN_FB, DestType.DEST_DC);

		// 请求手机绑定码
		addMsg(MsgID.MSG_DC_PHONE_BINDCODE_R, MsgID.MSG_DC_PHONE_BINDCODE_FB, DestType.DEST_DC);

		// FileServer IP and Port
		addMsg(MsgID.MSG_DC_FILE_SERVER_IP_PORT_R, MsgID.MSG_DC_FILE_SERVER_IP_PORT_FB, DestType.DEST_DC);

		// App Version
		addMsg(MsgID.MSG_DC_APPVERSION_R, MsgID.MSG_DC_APPVERSION_FB, DestType.DEST_DC);

		// Push Server IP
		addMsg(MsgID.MSG_DC_PUSH_SERVER_IP_R, MsgID.MSG_DC_PUSH_SERVER_IP_FB, DestType.DEST_DC);

		// Register
		addMsg(MsgID.MSG_DC_REG_R, MsgID.MSG_DC_REG_FB, DestType.DEST_DC);

		// Login
		addMsg(MsgID.MSG_DC_LOGIN_R, MsgID.MSG_DC_LOGIN_FB, DestType.DEST_DC);

		// Member Info
		addMsg(MsgID.MSG_DC_MEMBER_INFO_R, MsgID.MSG_DC_MEMBER_INFO_FB, DestType.DEST_DC);

		// Change Password
		addMsg(MsgID.MSG_DC_CHANGEPWD_R, MsgID.MSG_DC_CHANGEPWD_FB, DestType.DEST_DC);

		// Change Info
		addMsg(MsgID.MSG_DC_CHANGE_INFO_R, MsgID.MSG_DC_CHANGE_INFO_FB, DestType.DEST_DC);

		// PhnoeNum Check
		addMsg(MsgID.MSG_DC_PHONENUM_CHECK_R, MsgID.MSG_DC_PHONENUM_CHECK_FB, DestType.DEST_DC);
		
		// 新浪微博注册
		addMsg(MsgID.MSG_DC_WEIBO_REGISTER_R, MsgID.MSG_DC_WEIBO_REGISTER_FB, DestType.DEST_DC);

	    // 新浪微博登陆
		addMsg(MsgID.MSG_DC_WEIBO_LOGIN_R, MsgID.MSG_DC_WEIBO_LOGIN_FB, DestType.DEST_DC);

		// 绑定新浪微博
		addMsg(MsgID.MSG_DC_KME_BIND_WEIBO_R, MsgID.MSG_DC_KME_BIND_WEIBO_FB, DestType.DEST_DC);

		// Search Song
		addMsg(MsgID.MSG_DC_SEARCH_SONG_R, MsgID.MSG_DC_SEARCH_SONG_FB, DestType.DEST_DC);
		
		// Search Song Simple
		addMsg(MsgID.MSG_DC_SEARCH_SONG_SIMPLE_R, MsgID.MSG_DC_SEARCH_SONG_SIMPLE_FB, DestType.DEST_DC);

		// Search Singer
		addMsg(MsgID.MSG_DC_SINGER_R, MsgID.MSG_DC_SINGER_FB, DestType.DEST_DC);

		// Download Ordered
		addMsg(MsgID.MSG_DC_DOWNLOAD_ORDERED_R, MsgID.MSG_DC_DOWNLOAD_ORDERED_FB, DestType.DEST_DC);
		// These registrations continue the D3xx group without comments; all of them go to DEST_DC.
		addMsg(MsgID.MSG_DC_ADDDEL_ORDERED_R, MsgID.MSG_DC_ADDDEL_ORDERED_FB, DestType.DEST_DC);
		addMsg(MsgID.MSG_DC_FAVORITE_TYPE_CTRL_R, MsgID.MSG_DC_FAVORITE_TYPE_CTRL_FB, DestType.DEST_DC);
		addMsg(MsgID.MSG_DC_FAVORITESLIST_R, MsgID.MSG_DC_FAVORITESLIST_FB, DestType.DEST_DC);
		addMsg(MsgID.MSG_DC_FAVORITE_CTRL_R, MsgID.MSG_DC_FAVORITE_CTRL_FB, DestType.DEST_DC);
		addMsg(MsgID.MSG_DC_GLOBAL_SEARCH_R, MsgID.MSG_DC_GLOBAL_SEARCH_FB, DestType.DEST_DC);
		addMsg(MsgID.MSG_DC_PRE_OREDERED_TOP_R, MsgID.MSG_DC_PRE_OREDERED_TOP_FB, DestType.DEST_DC);
		addMsg(MsgID.MSG_DC_RANK_SONG_R, MsgID.MSG_DC_RANK_SONG_FB, DestType.DEST_DC);
		addMsg(MsgID.MSG_DC_RANK_SONG_SIMPLE_R, MsgID.MSG_DC_RANK_SONG_SIMPLE_FB, DestType.DEST_DC);
		addMsg(MsgID.MSG_DC_SONG_SELECTED_R, MsgID.MSG_DC_SONG_SELECTED_FB, DestType.DEST_DC);

		// Netgate External IP
		addMsg(MsgID.MSG_DC_NETGATE_EXTERNIP_R, MsgID.MSG_DC_NETGATE_EXTERNIP_FB, DestType.DEST_DC);

		// 语音调歌
		addMsg(MsgID.MSG_DC_INOTATION_TYPE_R, MsgID.MSG_DC_INOTATION_TYPE_FB, DestType.DEST_DC);
		// D502 and D548 are both registered here, matching the two results of
		// MsgID.getDcIntonationListR.
		addMsg(MsgID.MSG_DC_INOTATION_LIST_R, MsgID.MSG_DC_INOTATION_LIST_FB, DestType.DEST_DC);
		addMsg(MsgID.MSG_DC_INOTATION_LIST_SIMPLE_R, MsgID.MSG_DC_INOTATION_LIST_SIMPLE_FB, DestType.DEST_DC);
		addMsg(MsgID.MSG_DC_SINGER_DB_UPDATE_R, MsgID.MSG_DC_SINGER_DB_UPDATE_FB, DestType.DEST_DC);
		addMsg(MsgID.MSG_DC_INOTATION_FILE_URL_R, MsgID.MSG_DC_INOTATION_FILE_URL_FB, DestType.DEST_DC);
		addMsg(MsgID.MSG_DC_INOTATION_UPLOAD_RECORD_R, MsgID.MSG_DC_INOTATION_UPLOAD_RECORD_FB, DestType.DEST_DC);
		addMsg(MsgID.MSG_DC_INOTATION_MEM_RECORDS_R, MsgID.MSG_DC_INOTATION_MEM_RECORDS_FB, DestType.DEST_DC);
		addMsg(MsgID.MSG_DC_INOTATION_RECORD_URL_R, MsgID.MSG_DC_INOTATION_RECORD_URL_FB, DestType.DEST_DC);

		// 点歌
		addMsg(MsgID.MSG_DC_DFS_SERVER_R, MsgID.MSG_DC_DFS_SERVER_FB, DestType.DEST_DC);

		// 云选歌本
		addMsg(MsgID.MSG_DC_DELETE_RECORD_R, MsgID.MSG_DC_DELETE_RECORD_FB, DestType.DEST_DC);
		addMsg(MsgID.MSG_DC_CHANGE_RECORD_NAME_R, MsgID.MSG_DC_CHANGE_RECORD_NAME_FB, DestType.DEST_DC);
		addMsg(MsgID.MSG_DC_SHARECODE_R, MsgID.MSG_DC_SHARECODE_FB, DestType.DEST_DC);

		// 歌曲相关的歌本
		addMsg(MsgID.MSG_DC_SONG_RELATIVE_RECORDS_R, MsgID.MSG_DC_SONG_RELATIVE_RECORDS_FB, DestType.DEST_DC);
		
		// DC 广告接口
		addMsg(MsgID.MSG_DC_AD_INFOS_R, MsgID.MSG_DC_AD_INFOS_FB, DestType.DEST_DC);
		addMsg(MsgID.MSG_DC_APP_LIST_R, MsgID.MSG_DC_APP_LIST_FB, DestType.DEST_DC);
		addMsg(MsgID.MSG_DC_APP_DETAIL_INFO_R, MsgID.MSG_DC_APP_DETAIL_INFO_FB, DestType.DEST_DC);
		
		// 分享曲目成功率
		addMsg(MsgID.MSG_DC_SHARE_CODE_PROGRESS_R, MsgID.MSG_DC_SHARE_CODE_PROGRESS_FB, DestType.DEST_DC);
		
		// 查询演唱成功记录在歌曲排行榜中的名次
		addMsg(MsgID.MSG_DC_RECORD_RANK_INDEX_R, MsgID.MSG_DC_RECORD_RANK_INDEX_FB, DestType.DEST_DC);
		
		// 查询演唱成功记录的成绩图片url
		addMsg(MsgID.MSG_DC_RECORD_SCORE_PIC_URL_R, MsgID.MSG_DC_RECORD_SCORE_PIC_URL_FB, DestType.DEST_DC);
		
		// 与触屏主机用户交互，把用户的演唱成功记录的歌曲在歌曲排行榜上的位置
		addMsg(MsgID.MSG_DC_USER_SONG_RANK_REQUEST, MsgID.MSG_DC_USER_SONG_RANK_RETURN, DestType.DEST_DC);

		// 获取免责声明
		addMsg(MsgID.MSG_DC_DISCLAIMER_R, MsgID.MSG_DC_DISCLAIMER_FB, DestType.DEST_DC);
		
		//分享接口
		addMsg(MsgID.MSG_DC_SHARE_CONTENT_R, MsgID.MSG_DC_SHARE_CONTENT_FB, DestType.DEST_DC);
		//演唱结果分享
		addMsg(MsgID.MSG_DC_SUNG_RECORD_SHARE_R, MsgID.MSG_DC_SUNG_RECORD_SHARE_FB, DestType.DEST_DC);
		addMsg(MsgID.MSG_DC_CATEGORY_LIST_R, MsgID.MSG_DC_CATEGORY_LIST_FB, DestType.DEST_DC);

		// NG
		addMsg(MsgID.MSG_NG_STB_INFO_R, MsgID.MSG_NG_STB_INFO_FB, DestType.DEST_GW);
		// The gateway pairs get DEST_GW, which makes getPacketInfo set packtype 31 and toip from
		// getGWIP.
		addMsg(MsgID.MSG_NG_STB_IP_R, MsgID.MSG_NG_STB_IP_FB, DestType.DEST_GW);

		// STB
		addMsg(MsgID.MSG_STB_CTRL_R, MsgID.MSG_STB_CTRL_FB, DestType.DEST_STB);
		// The STB pairs get DEST_STB, which adds the room binding code to each packet's body.
		addMsg(MsgID.MSG_STB_ORDERED_R, MsgID.MSG_STB_ORDERED_FB, DestType.DEST_STB);
		addMsg(MsgID.MSG_STB_STATUS_R, MsgID.MSG_STB_STATUS_FB, DestType.DEST_STB);
		addMsg(MsgID.MSG_STB_NETGATE_IP_R, MsgID.MSG_STB_NETGATE_IP_FB, DestType.DEST_STB);
		addMsg(MsgID.MSG_STB_BLESSINGS_R, MsgID.MSG_STB_BLESSINGS_FB, DestType.DEST_STB);
		addMsg(MsgID.MSG_STB_SUNG_R, MsgID.MSG_STB_SUNG_FB, DestType.DEST_STB);
		addMsg(MsgID.MSG_STB_RECORD_DETAIL_R, MsgID.MSG_STB_RECORD_DETAIL_FB, DestType.DEST_STB);
	}

	/**
	 * Writes both maps in one step so their key sets stay equal. Registering an ID a second time
	 * replaces its earlier reply and destination.
	 */
	private void addMsg(String msgID, String retID, DestType destType)
	{
		mMsgMap.put(msgID, retID);
		mMsgDestTypeMap.put(msgID, destType);
	}

	/**
	 * The next getInstance builds a new packer and calls mapMsgID again; references already
	 * obtained keep pointing to the old instance.
	 */
	public static void destroyInstance()
	{
		mInstance = null;
	}
}
