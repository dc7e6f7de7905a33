/*
 * Parses a JSON text into the PacketInfo this helper creates once and keeps, so repeated reads add
 * to the same object. Top-level keys become body attributes, except "records" or "rs". Their value
 * is parsed again as an object whose keys become records attributes, except "record" or "r". That
 * value is parsed as an array, and each element becomes a string map appended to the record list.
 * The getters read single body or head attributes from that PacketInfo after a read.
 */
package com.cynonex.common.json;

import com.cynonex.common.xml.PacketInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParseHelper {
	private static String TAG = "JsonParseHelper";
	
	private PacketInfo mPacketInfo = null;
	
	private Map<String, Object> mValueMap = new HashMap<String, Object>();
	
	public JsonParseHelper(){
		mPacketInfo = new PacketInfo();
	}
	
	//传入json数据
	//把json中的数据存入mPacketInfo的body和records中
	//解析成功返回true
	public boolean readJsonString(String text){
		// 每次进行json内容读取时,首先清空属性对应的map
		mValueMap.clear();
		// Becomes true only after every top-level key is processed; a JSONException in the
		// top-level parse leaves it false, while nested parse errors are caught inside saveRecords
		// and saveRecord and do not change it.
		boolean bRes = false;
		try {
			//数据解析
			JSONObject jo = new JSONObject(text);
			//获取json中的key值,然后通过接口把数据内容抛出
			Iterator<String> iter = jo.keys();
			while(iter.hasNext()){
				String key = iter.next();
				Object value = jo.get(key);
				//分析内容值
				savePacketInfo(key, value);
			}
			bRes = true;
		} catch (JSONException e) {
		}
		//返回
		return bRes;	
	}

	private void savePacketInfo(String key, Object value){
		//判断是否records
		if( isRecords(key)){
			// The records value is handled as JSON text and parsed a second time by saveRecords.
			saveRecords(mPacketInfo, (String) value);
		}else {
			//一般body中的属性
			mPacketInfo.setBodyAttribute(key, String.valueOf(value));
		}
	}
	/**
	 * 说明:然后这里面还是继续把数据继续封装,先封装多个records的值,
	 * 可能有多个记录,那么records就相当于一个list
	 * @param info
	 * @param text
	 */
	private void saveRecords(PacketInfo info , String text){
		//数据解析
		try {
			JSONObject jo = new JSONObject(text);
			//获取json中的key值,然后通过接口把数据内容抛出
			Iterator<String> iter = jo.keys();
			while(iter.hasNext()){
				String key = iter.next();
				Object value = jo.get(key);
				if( isRecord(key)){
					saveRecord( info,(String) value);
				}else{
					info.setRecordsAttribute(key, String.valueOf(value));
				}
			}
		} catch (JSONException e) {
		}
	}
	private void saveRecord(PacketInfo info , String text){
		//每个record为一个键值对
		try {
			JSONArray ja = new JSONArray(text);
			// Each array element becomes its own map; the elements are appended in array order.
			for ( int i = 0; i < ja.length(); i++) {
				Map<String, String> record = new HashMap<String, String>();
				//每个键值对封装到data中
				try {
					JSONObject jo = new JSONObject(ja.get(i).toString());
					//获取json中的key值,然后通过接口把数据内容抛出
					Iterator<String> iter = jo.keys();
					while(iter.hasNext()){
						String key = iter.next();
						Object value = jo.get(key);
						//封装record
						record.put(key, String.valueOf(value));
					}
					
					//将record封装到info中
					if (record.size() > 0) {
						info.addRecordList(record);
					}
					
				} catch (JSONException e) {
					// A bad element stops the loop, but the records added before it stay in the
					// PacketInfo.
					break;
				}
			}			
		} catch (JSONException e) {
		}
	}
	
	/**
	 * Only an exact, case-sensitive match counts; null gives false.
	 */
	private boolean isRecords(String str){
		if(str != null &&(str.equals("records") 
				|| str.equals("rs"))){
			return true;
		}
		return false;
	}
	
	private boolean isRecord(String str){
		if(str != null && (str.equals("record") 
				|| str.equals("r")) ){
			return true;
		}
		return false;
	}
	public PacketInfo getPacketInfo(){
		return mPacketInfo;
	}
	public String getPacketRetMsg(){
		// Returns the body attribute "cmdid"; mPacketInfo is set in the constructor and never
		// reassigned, so the null branch is not taken here.
		return mPacketInfo != null ? mPacketInfo.getBodyAttribute("cmdid") : null;
	}		
	public String getPacketSessionID(){
		return mPacketInfo != null ? mPacketInfo.getHeadAttribute("sessionid") : null;
	}
	public String getErrorCode(){
		return mPacketInfo != null ? mPacketInfo.getBodyAttribute("errorcode") : null;
	}
	public String getErrorMsg(){
		return mPacketInfo != null ? mPacketInfo.getBodyAttribute("errormessage") : null;
	}
}
