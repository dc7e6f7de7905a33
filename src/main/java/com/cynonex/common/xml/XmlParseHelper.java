/*
 * Parses a protocol XML packet whose root holds a head element, a body element and an optional
 * records container, and copies their attributes into one PacketInfo. Callers pass a string or
 * stream, check the boolean result, and then read values through getPacketInfo or the attribute
 * getters. The PacketInfo is created once in the constructor and every parse fills that same
 * object, so one helper instance holds the data of all packets it has read.
 */
package com.cynonex.common.xml;

import com.cynonex.EvFramework.util.EvLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**   
* @ClassName: XmlParseHelper 
* @Description: xml协议解析类, 支持一级节点格式协议，如下 <?xml version="1.0"
*               encoding='UTF-8'?> <root> <head .../> <body .../> </root>
*/
public class XmlParseHelper{	
	
	private Element mHeadElement = null;
	private Element mBodyElement = null; 
	private Element mRecordElement = null; 
	private PacketInfo mPacketInfo = null;
	
	private static String tagString="xmluser";
	
	public XmlParseHelper()
	{
		mPacketInfo = new PacketInfo();
	}

	/**
	 * parse packet information from xml string
	 * @param xmlString xml string
	 * @return true--if parse success false--if parse failed
	 */
	public boolean reasXmlString( String xmlString ){ 
		// UTF-8 bytes, as the XML declaration of the protocol says.
		ByteArrayInputStream bs = new ByteArrayInputStream(xmlString.getBytes(java.nio.charset.StandardCharsets.UTF_8));

		// The stream is built outside readXmlStream's try block, so a null xmlString throws
		// NullPointerException instead of returning false.
		return readXmlStream(bs);
	}

	/**
	 * 
	 * 读取xml流数据到相关的容器中。 
	 * 对解析到的每条Record以Map形式添加到记录列表中。 
	 * 最终该方法会定位到RootElement的HeadElement、BodyElement、RecordsElement和RecordElement的节点位置。 
	 * @param is xml文件流
	 * @return true--if parse success false--if parse failed
	 */
	public boolean readXmlStream(InputStream is) {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();;
		// 禁止DOCTYPE及外部实体
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// parser does not support this feature
		}
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder;

		try{
			builder = factory.newDocumentBuilder();
			Document doc =  builder.parse(is);
			Element rootElement = doc.getDocumentElement(); 
			if( rootElement == null ){
				EvLog.e( tagString, "can not found <root>");
				return false;
			}
			// item(0) yields null when an element is missing, and the attribute reads below then
			// throw into the catch, which returns false. So head and body are both required, while
			// the records container is optional.
			mHeadElement = (Element)rootElement.getElementsByTagName("head").item(0);
			mBodyElement = (Element)rootElement.getElementsByTagName("body").item(0);
			
			boolean isSimpleTag = false;
			// Two record layouts are accepted: a compact rs container with r children, which is
			// tried first, and a records container with record children. isSimpleTag remembers
			// which layout matched, so the right child tag is searched below.
			mRecordElement = (Element)mBodyElement.getElementsByTagName("rs").item(0);
			if ( mRecordElement != null ) {
				isSimpleTag = true;
			} else {
				mRecordElement = (Element)mBodyElement.getElementsByTagName("records").item(0);
			}

			NamedNodeMap map = mHeadElement.getAttributes();  
			int nSize = map.getLength();
			for( int i=0; i<nSize; ++i ){
				Node tmp = map.item(i);
				String strKey = tmp.getNodeName();
				String strValue = tmp.getNodeValue();
				mPacketInfo.setHeadAttribute(strKey, strValue);
			}
			map = mBodyElement.getAttributes();  
			nSize = map.getLength();
			for( int i=0; i<nSize; ++i ){
				Node tmp = map.item(i);
				String strKey = tmp.getNodeName();
				String strValue = tmp.getNodeValue();
				mPacketInfo.setBodyAttribute(strKey, strValue);
			}
			
			// Without a records container, the packet counts as parsed once the head and body
			// attributes are stored.
			if (mRecordElement == null) {
				return true;
			}

			map = mRecordElement.getAttributes();  
			nSize = map.getLength();
			for( int i=0; i<nSize; ++i ){
				Node tmp = map.item(i);
				String strKey = tmp.getNodeName();
				String strValue = tmp.getNodeValue();
				mPacketInfo.setRecordsAttribute(strKey, strValue);
			}

			NodeList list = null;
			if ( isSimpleTag ) {
				// getElementsByTagName walks all descendants, not just direct children, so nested
				// r or record elements are collected too.
				list = mRecordElement.getElementsByTagName("r");
			} else {
				list = mRecordElement.getElementsByTagName("record");
			}
			nSize = list.getLength();
			for(int i = 0; i < nSize; i++)
			{
				Node tmp = list.item(i);
				Map<String, String> record = new HashMap<String, String>();
				NamedNodeMap attrs = tmp.getAttributes();  
				int attrsLen = attrs.getLength();
				
				for( int j=0; j<attrsLen; ++j ){
					Node attr = attrs.item(j);
					String strKey = attr.getNodeName();
					String strValue = attr.getNodeValue();

					record.put(strKey, strValue);
				}
				// Records with no attributes are dropped. For example, <rs n="2"><r id="5"
				// v="x"/><r/></rs> stores the records attribute n=2 and adds one map {id=5, v=x}.
				if (record.size() > 0) {
					mPacketInfo.addRecordList(record);
				}
			}
			
		}catch(Exception e){
			// Attributes copied before a failure stay in mPacketInfo.
			EvLog.i(tagString, is + " open error or:");
			EvLog.i(tagString, " mHeadElement = " + mHeadElement + " mBodyElement " + mBodyElement);
			return false;
		}
		
		return true;
	}
	
	public PacketInfo getPacketInfo(){
		return mPacketInfo;
	}

	/**
	 * Each getter reads one stored attribute by name: cmdid, errorcode and errormessage from the
	 * body, and sessionid from the head.
	 */
	public String getPacketRetMsg() {
		return mPacketInfo != null ? mPacketInfo.getBodyAttribute("cmdid") : null;
	}

	public String getPacketSessionID() {
		return mPacketInfo != null ? mPacketInfo.getHeadAttribute("sessionid") : null;
	}

	public String getErrorCode() {
		return mPacketInfo != null ? mPacketInfo.getBodyAttribute("errorcode") : null;
	}

	public String getErrorMsg() {
		return mPacketInfo != null ? mPacketInfo.getBodyAttribute("errormessage") : null;
	}
}
