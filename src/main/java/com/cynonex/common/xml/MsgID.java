/*
 * Defines the string message IDs of a request/reply protocol, grouped by destination: D-prefixed
 * IDs for the DC, B-prefixed for the NG and E-prefixed for the STB. Most requests end in _R and
 * are paired with a reply ending in _FB. MsgPacker registers each pair with addMsg, so a request
 * sent with one ID is matched to its reply by these constants. The three getters choose between a
 * full and a simple variant of the same request from the shared isForSimple flag. With that flag
 * at its initial false, each getter returns the full ID.
 */
package com.cynonex.common.xml;

public class MsgID
{
    /**
     * Private static flag shared by every caller of the three getters. Nothing in this class
     * assigns it after initialisation, so its value here is always false.
     */
    private static boolean isForSimple = false;

    /**
     * Returns D544 when the flag is set, otherwise D300. MsgPacker registers both IDs, D300 with
     * reply D301 and D544 with D545, so a packet built from either result finds its own reply.
     */
    public static String getDcSearchSongR()
    {
        if (isForSimple)
        {
            return MsgID.MSG_DC_SEARCH_SONG_SIMPLE_R;
        }
        else
        {
            return MsgID.MSG_DC_SEARCH_SONG_R;
        }
    }

    /**
     * Same choice for the rank request: D546 when the flag is set, otherwise D320. Each has its
     * own reply, D547 or D321, registered in MsgPacker.
     */
    public static String getDcRankSongR()
    {
        if (isForSimple)
        {
            return MsgID.MSG_DC_RANK_SONG_SIMPLE_R;
        }
        else
        {
            return MsgID.MSG_DC_RANK_SONG_R;
        }
    }

    /**
     * Same choice for the intonation list: D548 when the flag is set, otherwise D502. Their
     * replies are D549 and D503.
     */
    public static String getDcIntonationListR()
    {
        if (isForSimple)
        {
            return MsgID.MSG_DC_INOTATION_LIST_SIMPLE_R;
        }
        else
        {
            return MsgID.MSG_DC_INOTATION_LIST_R;
        }
    }

    // MsgID for DC
    public static final String MSG_DC_VALIDATE_CODE_R = "D000";
    /**
     * The pairing rule throughout this class is that a reply is its request number plus one, so
     * D000 pairs with D001 and D102 with D103. MsgPacker stores these pairs, not the rule itself,
     * so a new ID needs its own addMsg line.
     */
    public static final String MSG_DC_VALIDATE_CODE_FB = "D001";

    public static final String MSG_DC_DEVICE_TOKEN_R = "D002";
    public static final String MSG_DC_DEVICE_TOKEN_FB = "D003";

    public static final String MSG_DC_PHONE_BINDCODE_R = "D004";
    public static final String MSG_DC_PHONE_BINDCODE_FB = "D005";

    public static final String MSG_DC_FILE_SERVER_IP_PORT_R = "D006";
    public static final String MSG_DC_FILE_SERVER_IP_PORT_FB = "D007";

    public static final String MSG_DC_APPVERSION_R = "D008";
    public static final String MSG_DC_APPVERSION_FB = "D009";

    public static final String MSG_DC_PUSH_SERVER_IP_R = "D010";
    public static final String MSG_DC_PUSH_SERVER_IP_FB = "D011";

    /**
     * The D1xx group sits after the D0xx connection group; all of it is registered to DEST_DC
     * except D000, which MsgPacker sends to DEST_MAIN.
     */
    public static final String MSG_DC_REG_R = "D100";
    public static final String MSG_DC_REG_FB = "D101";

    public static final String MSG_DC_LOGIN_R = "D102";
    public static final String MSG_DC_LOGIN_FB = "D103";

    public static final String MSG_DC_MEMBER_INFO_R = "D104";
    public static final String MSG_DC_MEMBER_INFO_FB = "D105";

    public static final String MSG_DC_CHANGEPWD_R = "D106";
    public static final String MSG_DC_CHANGEPWD_FB = "D107";

    public static final String MSG_DC_CHANGE_INFO_R = "D108";
    public static final String MSG_DC_CHANGE_INFO_FB = "D109";

    public static final String MSG_DC_PHONENUM_CHECK_R = "D110";
    public static final String MSG_DC_PHONENUM_CHECK_FB = "D111";

    public static final String MSG_DC_WEIBO_REGISTER_R = "D114";      //新浪微博注册
    public static final String MSG_DC_WEIBO_REGISTER_FB = "D115";

    public static final String MSG_DC_WEIBO_LOGIN_R = "D116";        //新浪微博登陆
    public static final String MSG_DC_WEIBO_LOGIN_FB = "D117";

    public static final String MSG_DC_KME_BIND_WEIBO_R = "D118";     //绑定新浪微博
    public static final String MSG_DC_KME_BIND_WEIBO_FB = "D119";

    /**
     * The D3xx group covers song and favourites requests; every one is routed to DEST_DC.
     */
    public static final String MSG_DC_SEARCH_SONG_R = "D300";
    public static final String MSG_DC_SEARCH_SONG_FB = "D301";

    //D300的精简版本，与MSG_DC_SEARCH_SONG_R二选一，由isForSimple决定
    public static final String MSG_DC_SEARCH_SONG_SIMPLE_R = "D544";
    /**
     * The simple variants D544 to D549 are numbered after the rest of the D5xx series, yet are
     * declared next to the full requests they replace.
     */
    public static final String MSG_DC_SEARCH_SONG_SIMPLE_FB = "D545";

    public static final String MSG_DC_SINGER_R = "D302";
    public static final String MSG_DC_SINGER_FB = "D303";

    public static final String MSG_DC_DOWNLOAD_ORDERED_R = "D304";
    public static final String MSG_DC_DOWNLOAD_ORDERED_FB = "D305";

    public static final String MSG_DC_ADDDEL_ORDERED_R = "D306";
    public static final String MSG_DC_ADDDEL_ORDERED_FB = "D307";

    public static final String MSG_DC_FAVORITE_TYPE_CTRL_R = "D310";
    public static final String MSG_DC_FAVORITE_TYPE_CTRL_FB = "D311";

    public static final String MSG_DC_FAVORITESLIST_R = "D312";
    public static final String MSG_DC_FAVORITESLIST_FB = "D313";

    public static final String MSG_DC_FAVORITE_CTRL_R = "D314";
    public static final String MSG_DC_FAVORITE_CTRL_FB = "D315";

    public static final String MSG_DC_GLOBAL_SEARCH_R = "D316";
    public static final String MSG_DC_GLOBAL_SEARCH_FB = "D317";

    public static final String MSG_DC_PRE_OREDERED_TOP_R = "D318";
    public static final String MSG_DC_PRE_OREDERED_TOP_FB = "D319";

    public static final String MSG_DC_RANK_SONG_R = "D320";
    public static final String MSG_DC_RANK_SONG_FB = "D321";

    //D320的精简版本，同上
    public static final String MSG_DC_RANK_SONG_SIMPLE_R = "D546";
    public static final String MSG_DC_RANK_SONG_SIMPLE_FB = "D547";

    public static final String MSG_DC_SONG_SELECTED_R = "D322";
    public static final String MSG_DC_SONG_SELECTED_FB = "D323";

    /**
     * The only D4xx pair; it is still routed to DEST_DC, unlike the NG and STB IDs further down.
     */
    public static final String MSG_DC_NETGATE_EXTERNIP_R = "D400";
    public static final String MSG_DC_NETGATE_EXTERNIP_FB = "D401";

    // 语音调歌
    public static final String MSG_DC_INOTATION_TYPE_R = "D500";
    public static final String MSG_DC_INOTATION_TYPE_FB = "D501";

    public static final String MSG_DC_INOTATION_LIST_R = "D502";
    public static final String MSG_DC_INOTATION_LIST_FB = "D503";

    //D502的精简版本，同上
    public static final String MSG_DC_INOTATION_LIST_SIMPLE_R = "D548";
    public static final String MSG_DC_INOTATION_LIST_SIMPLE_FB = "D549";

    /**
     * D550/D551 keeps the plus-one pairing but comes after the simple-variant numbers; MsgPacker
     * registers it to DEST_DC like its neighbours.
     */
    public static final String MSG_DC_SINGER_DB_UPDATE_R = "D550";
    public static final String MSG_DC_SINGER_DB_UPDATE_FB = "D551";

    public static final String MSG_DC_INOTATION_FILE_URL_R = "D504";
    public static final String MSG_DC_INOTATION_FILE_URL_FB = "D505";

    public static final String MSG_DC_INOTATION_UPLOAD_RECORD_R = "D506";
    public static final String MSG_DC_INOTATION_UPLOAD_RECORD_FB = "D507";

    public static final String MSG_DC_INOTATION_MEM_RECORDS_R = "D508";
    public static final String MSG_DC_INOTATION_MEM_RECORDS_FB = "D509";

    public static final String MSG_DC_INOTATION_RECORD_URL_R = "D510";
    public static final String MSG_DC_INOTATION_RECORD_URL_FB = "D511";

    // 点歌
    public static final String MSG_DC_DFS_SERVER_R = "D512";
    public static final String MSG_DC_DFS_SERVER_FB = "D513";

    // 云选歌本
    public static final String MSG_DC_DELETE_RECORD_R = "D514";
    public static final String MSG_DC_DELETE_RECORD_FB = "D515";

    public static final String MSG_DC_CHANGE_RECORD_NAME_R = "D516";
    public static final String MSG_DC_CHANGE_RECORD_NAME_FB = "D517";

    public static final String MSG_DC_SHARECODE_R = "D518";
    public static final String MSG_DC_SHARECODE_FB = "D519";

    // 歌曲相关的歌本
    public static final String MSG_DC_SONG_RELATIVE_RECORDS_R = "D520";
    public static final String MSG_DC_SONG_RELATIVE_RECORDS_FB = "D521";

    // DC 广告接口
    public static final String MSG_DC_AD_INFOS_R = "D522";
    public static final String MSG_DC_AD_INFOS_FB = "D523";

    public static final String MSG_DC_APP_LIST_R = "D524";
    public static final String MSG_DC_APP_LIST_FB = "D525";

    public static final String MSG_DC_APP_DETAIL_INFO_R = "D526";
    public static final String MSG_DC_APP_DETAIL_INFO_FB = "D527";

    // 分享曲目成功率
    public static final String MSG_DC_SHARE_CODE_PROGRESS_R = "D528";
    public static final String MSG_DC_SHARE_CODE_PROGRESS_FB = "D529";

    // 查询演唱成功记录在歌曲排行榜中的名次
    public static final String MSG_DC_RECORD_RANK_INDEX_R = "D530";
    public static final String MSG_DC_RECORD_RANK_INDEX_FB = "D531";

    // 查询演唱成功记录的成绩图片url
    public static final String MSG_DC_RECORD_SCORE_PIC_URL_R = "D532";
    public static final String MSG_DC_RECORD_SCORE_PIC_URL_FB = "D533";

    // 与触屏主机用户交互，把用户的演唱成功记录的歌曲在歌曲排行榜上的位置
    public static final String MSG_DC_USER_SONG_RANK_REQUEST = "D534";
    /**
     * This pair is named REQUEST/RETURN rather than R/FB, but MsgPacker registers it exactly like
     * the others, D534 to D535 on DEST_DC.
     */
    public static final String MSG_DC_USER_SONG_RANK_RETURN = "D535";

    // 获取免责声明的接口
    public static final String MSG_DC_DISCLAIMER_R = "D536";
    public static final String MSG_DC_DISCLAIMER_FB = "D537";

    //加载分享内容
    public static final String MSG_DC_SHARE_CONTENT_R = "D538";
    public static final String MSG_DC_SHARE_CONTENT_FB = "D539";

    //演唱记录分享
    public static final String MSG_DC_SUNG_RECORD_SHARE_R = "D540";
    public static final String MSG_DC_SUNG_RECORD_SHARE_FB = "D541";

    //点歌频道列表
    public static final String MSG_DC_CATEGORY_LIST_R = "D542";
    public static final String MSG_DC_CATEGORY_LIST_FB = "D543";

    // MsgID for NG
    public static final String MSG_NG_STB_INFO_R = "B400";
    /**
     * B-prefixed pairs are registered to DEST_GW, so MsgPacker gives their packets packtype 31 and
     * the gateway address.
     */
    public static final String MSG_NG_STB_INFO_FB = "B401";

    public static final String MSG_NG_STB_IP_R = "B406";
    public static final String MSG_NG_STB_IP_FB = "B407";

    /**
     * B999 has no request partner. MsgPacker neither maps a request to it nor uses it as a key, so
     * getBasePacket returns null for it.
     */
    public static final String MSG_NG_ERROR_FB = "B999";

    // MsgID for STB
    public static final String MSG_STB_CTRL_R = "E400";
    /**
     * E-prefixed pairs are registered to DEST_STB, so their packets get packtype 32, the STB
     * address and the room binding code in the body.
     */
    public static final String MSG_STB_CTRL_FB = "E401";

    public static final String MSG_STB_ORDERED_R = "E402";
    public static final String MSG_STB_ORDERED_FB = "E403";

    public static final String MSG_STB_STATUS_R = "E404";
    public static final String MSG_STB_STATUS_FB = "E405";

    public static final String MSG_STB_NETGATE_IP_R = "E406";
    public static final String MSG_STB_NETGATE_IP_FB = "E407";

    public static final String MSG_STB_BLESSINGS_R = "E408";
    public static final String MSG_STB_BLESSINGS_FB = "E409";

    public static final String MSG_STB_SUNG_R = "E412";
    public static final String MSG_STB_SUNG_FB = "E413";

    public static final String MSG_STB_RECORD_DETAIL_R = "E414";
    public static final String MSG_STB_RECORD_DETAIL_FB = "E415";
}
