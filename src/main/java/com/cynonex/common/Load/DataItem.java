/*
 * Holds the fields of one song, resource or file record in a single mutable object, together with
 * int constants that name resource types and states and local file types and states. Every field
 * starts at a not-set sentinel: INT_NOT_INIT (-5) for numbers and STRING_NOT_INIT (null) for text.
 * Each constructor fills only the subset of fields it takes. The setters do no checks, so any int,
 * including a code outside the declared constants, is stored as given. reset writes the sentinels
 * back into most fields so one instance can be reused.
 */
package com.cynonex.common.Load;

/**
 * The sentinel -5 lies outside every type and status code declared here, which together span -1 to
 * 7, so a getter that returns -5 means the field was never set.
 */
public class DataItem {

	// 资源类型
	// 点播资源类型
	public final static int RESTYPE_SONG = 0;
	// 录音，下载
	public final static int RESTYPE_RECORD_DOWN = 1;
	// 录音，上传
	public final static int RESTYPE_RECORD_UP = 2;
	// 录音，本地歌曲
	public final static int RESTYPE_RECORD_LOCAL = 3;

	// 资源状态
	// 闲置
	public final static int RESSTATUS_IDLE = 0;
	// 更新中
	public final static int RESSTATUS_UPDATING = 1;
	// 暂停
	public final static int RESSTATUS_PAUSE = 2;
	// 更新完成
	public final static int RESSTATUS_COMPLETE = 3;
	// 等待
	public final static int RESSTATUS_WAITING = 4;
	// 错误
	public final static int RESSTATUS_ERROR = -1;

	// 文件类型
	// 原唱
	public final static int LOCALFILETYPE_YUAN_MP3 = 0;
	// 伴唱
	public final static int LOCALFILETYPE_BAN_MP3 = 1;
	// 歌曲特征
	public final static int LOCALFILETYPE_FEATURE = 2;
	// 录音
	public final static int LOCALFILETYPE_RECORD_MP3 = 3;
	// 录音特征
	public final static int LOCALFILETYPE_RECORD_FEATURE = 4;

	// 专辑封面
	public final static int LOCALFILETYPE_ALBUM_ICON = 5;
	// 人唱歌曲
	public final static int LOCALFILETYPE_MIXRECORD_MP3 = 6;
    // 普通人唱歌曲
    public final static int LOCALFILETYPE_PLAIN_MP3 = 7;
    
	// 文件状态
	// 默认
	public final static int LocalFILESTATUS_IDLE = 0;
	// 更新中
	public final static int LocalFILESTATUS_UPDATE = 1;
	// 暂停
	public final static int LocalFILESTATUS_PAUSE = 2;
	// 结束
	public final static int LocalFILESTATUS_COMPLETE = 3;
	// 错误
	public final static int LocalFILESTATUS_ERROR = -1;

	// 初始化数据
	public final static int INT_NOT_INIT = -5;
	/**
	 * Because the sentinel is null, an unset string and an explicitly stored null cannot be told
	 * apart; string getters return null in both cases.
	 */
	public final static String STRING_NOT_INIT = null;

	/**
	 * -6 and -7 do not overlap the -5 sentinel or the -1 error statuses, so all four negative
	 * values stay distinct from one another.
	 */
	public static final int ERROR_OPERATION = -6;
	public static final int ERROR_NO_RESULT = -7;

	// 歌曲ID
	private String m_SongID = STRING_NOT_INIT;
	// 歌曲名
	private String m_SongName = STRING_NOT_INIT;
	// 歌星ID
	private String m_SingerID = STRING_NOT_INIT;
	// 歌星名
	private String m_SingerName = STRING_NOT_INIT;
	// 资源ID
	private int m_ResID = INT_NOT_INIT;
	// 资源名
	private String m_ResName = STRING_NOT_INIT;
	// 资源类型
	// RESTYPE_SONG、RESTYPE_RECORD_DOWN、RESTYPE_RECORD_LOCAL
	private int m_ResType = INT_NOT_INIT;
	// 资源状态
	private int m_ResStatus = INT_NOT_INIT;
	// 扩展ID
	private String m_ExtendID = STRING_NOT_INIT;

	// 歌曲或录音时长
	private int m_TimeLength = INT_NOT_INIT;
	// 歌曲和录音获取时间
	private String m_ResTime = STRING_NOT_INIT;
	// 歌曲或录音得分
	private float m_Score = INT_NOT_INIT;
	// 用户ID
	private String m_UserID = STRING_NOT_INIT;
	// 备注
	private String m_remark = STRING_NOT_INIT;
	// 短码
	private String m_shareCode = STRING_NOT_INIT;
	// 短码ID
	private String m_shareCodeID = STRING_NOT_INIT;

	// ---------------------------------------------
	// file
	// 资源封面的文件ID
	private int m_ResRefFileID = INT_NOT_INIT;
	// 文件的远程ID
	private String m_FileRemoteID = STRING_NOT_INIT;
	// 文件ID
	private int m_FileID = INT_NOT_INIT;
	// 文件的本地路径
	private String m_FileLocalPath = STRING_NOT_INIT;
	// 文件的Url
	private String m_FileUrl = STRING_NOT_INIT;
	// 文件的当前大小
	private int m_FileCurSize = INT_NOT_INIT;
	// 文件的总大小
	private int m_FileSize = INT_NOT_INIT;
	// 文件状态
	private int m_FileStatus = INT_NOT_INIT;
	// 文件类型
	private int m_FileType = INT_NOT_INIT;

	/**
	 * Leaves every field at its sentinel; for example, getResID returns -5 and getSongName returns
	 * null until they are set.
	 */
	public DataItem() {
	}

	// 歌曲信息
	public DataItem(String songID, String songName, String singerID,
			String singerName) {
		// Only the four song fields are set; resource and file fields stay at their sentinels.
		this.setSongID(songID);
		this.setSongName(songName);
		this.setSingerID(singerID);
		this.setSingerName(singerName);
	}

	/**
	 * Fills the resource ID, extend ID, time length, time text, score and user ID. The order of
	 * the setter calls has no effect, because each one writes a separate field.
	 */
	public DataItem(int resID, String extendID, int timeLength, String resTime,
			float score, String userID) {
		this.setResID(resID);
		this.setExtendID(extendID);
		this.setResTime(resTime);
		this.setTimeLength(timeLength);
		this.setScore(score);
		this.setUserID(userID);
	}

	/**
	 * Same as the six-argument form plus the remark; the six-argument form leaves m_remark null.
	 */
	public DataItem(int resID, String extendID, int timeLength, String resTime,
			float score, String userID, String remarkString) {
		this.setResID(resID);
		this.setExtendID(extendID);
		this.setResTime(resTime);
		this.setTimeLength(timeLength);
		this.setScore(score);
		this.setUserID(userID);
		this.setRemark(remarkString);
	}

	// 文件信息
	public DataItem(String localPath, String url, int currentSize,
			int fileSize, int fileStatus, int fileType) {
		// Only the file fields are set; the resource and song fields, including resID and fileID,
		// keep their sentinels.
		this.setFileLocalPath(localPath);
		this.setFileUrl(url);
		this.setFileCurSize(currentSize);
		this.setFileSize(fileSize);
		this.setFileStatus(fileStatus);
		this.setFileType(fileType);
	}

	/**
	 * Links a resource to a file by their int IDs alone; all text fields remain null.
	 */
	public DataItem(int resourceID, int fileID) {
		this.setResID(resourceID);
		this.setFileID(fileID);
	}

	// 资源信息
	public DataItem(String resName, String songID, int resType, int resStatus) {
		// resType and resStatus are stored as given, without any check against the RESTYPE_ and
		// RESSTATUS_ constants.
		this.setResName(resName);
		this.setSongID(songID);
		this.setResType(resType);
		this.setResStatus(resStatus);
	}

	public void setSongID(String ID) {
		this.m_SongID = ID;
	}

	public String getSongID() {
		return this.m_SongID;
	}

	public void setSongName(String Name) {
		this.m_SongName = Name;
	}

	public String getSongName() {
		return this.m_SongName;
	}

	public void setSingerID(String ID) {
		this.m_SingerID = ID;
	}

	public String getSingerID() {
		return this.m_SingerID;
	}

	public void setSingerName(String Name) {
		this.m_SingerName = Name;
	}

	public String getSingerName() {
		return this.m_SingerName;
	}

	public void setResID(int ID) {
		this.m_ResID = ID;
	}

	public int getResID() {
		return this.m_ResID;
	}

	public void setResName(String Name) {
		this.m_ResName = Name;
	}

	public String getResName() {
		return this.m_ResName;
	}

	public void setResType(int Type) {
		this.m_ResType = Type;
	}

	public int getResType() {
		return this.m_ResType;
	}

	public void setResStatus(int status) {
		this.m_ResStatus = status;
	}

	public int getResStatus() {
		return this.m_ResStatus;
	}

	public void setExtendID(String extendID) {
		this.m_ExtendID = extendID;
	}

	public String getExtendID() {
		return this.m_ExtendID;
	}

	public void setTimeLength(int length) {
		this.m_TimeLength = length;
	}

	public int getTimeLength() {
		return this.m_TimeLength;
	}

	public void setResTime(String timeStr) {
		this.m_ResTime = timeStr;
	}

	public String getResTime() {
		return this.m_ResTime;
	}

	public void setScore(float score) {
		this.m_Score = score;
	}

	/**
	 * An unset score returns -5.0, because the float field starts from the int INT_NOT_INIT.
	 */
	public float getScore() {
		return this.m_Score;
	}

	public void setUserID(String userID) {
		this.m_UserID = userID;
	}

	public String getUserID() {
		return this.m_UserID;
	}

	public void setRemark(String remarkString) {
		this.m_remark = remarkString;
	}

	public String getRemark() {
		return this.m_remark;
	}

	public void setShareCode(String shareCodeString) {
		this.m_shareCode = shareCodeString;
	}

	public String getShareCode() {
		return this.m_shareCode;
	}

	public void setShareCodeID(String shareCodeIDString) {
		this.m_shareCodeID = shareCodeIDString;
	}

	public String getShareCodeID() {
		return this.m_shareCodeID;
	}

	public void setResRefFileID(int ID) {
		this.m_ResRefFileID = ID;
	}

	public int getResRefFileID() {
		return this.m_ResRefFileID;
	}

	public void setFileRemoteID(String ID) {
		this.m_FileRemoteID = ID;
	}

	public String getFileRemoteID() {
		return this.m_FileRemoteID;
	}

	public void setFileID(int ID) {
		this.m_FileID = ID;
	}

	public int getFileID() {
		return this.m_FileID;
	}

	public void setFileLocalPath(String path) {
		this.m_FileLocalPath = path;
	}

	public String getFileLocalPath() {
		return this.m_FileLocalPath;
	}

	public void setFileUrl(String url) {
		this.m_FileUrl = url;
	}

	public String getFileUrl() {
		return this.m_FileUrl;
	}

	public void setFileCurSize(int size) {
		this.m_FileCurSize = size;
	}

	public int getFileCurSize() {
		return this.m_FileCurSize;
	}

	public void setFileSize(int size) {
		this.m_FileSize = size;
	}

	public int getFileSize() {
		return this.m_FileSize;
	}

	public void setFileStatus(int status) {
		this.m_FileStatus = status;
	}

	public int getFileStatus() {
		return this.m_FileStatus;
	}

	/**
	 * Stores m_FileType despite the parameter name; the LOCALFILETYPE_ codes declared above run
	 * from 0 to 7.
	 */
	public void setFileType(int status) {
		this.m_FileType = status;
	}

	public int getFileType() {
		return this.m_FileType;
	}

	/**
	 * Writes the sentinels back through the setters, so each field listed here reads as unset
	 * again; the score becomes -5.0 as the int widens to float.
	 */
	public void reset() {
		this.setSongID(STRING_NOT_INIT);
		this.setSongName(STRING_NOT_INIT);
		this.setSingerID(STRING_NOT_INIT);
		this.setSingerName(STRING_NOT_INIT);
		this.setResID(INT_NOT_INIT);
		this.setResName(STRING_NOT_INIT);
		this.setResStatus(INT_NOT_INIT);
		this.setResTime(STRING_NOT_INIT);
		this.setResType(INT_NOT_INIT);
		this.setResRefFileID(INT_NOT_INIT);
		this.setExtendID(STRING_NOT_INIT);

		this.setFileCurSize(INT_NOT_INIT);
		this.setFileID(INT_NOT_INIT);
		this.setFileLocalPath(STRING_NOT_INIT);
		this.setFileRemoteID(STRING_NOT_INIT);
		this.setFileSize(INT_NOT_INIT);
		this.setFileType(INT_NOT_INIT);
		this.setFileStatus(INT_NOT_INIT);
		this.setFileUrl(STRING_NOT_INIT);

		this.setScore(INT_NOT_INIT);
		this.setTimeLength(INT_NOT_INIT);
		this.setUserID(STRING_NOT_INIT);
	}

}
