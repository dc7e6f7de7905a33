/*
 * Holds a message as three ordered attribute maps plus a list of record maps, and renders them
 * either as XML attributes or as a flat JSON object. The setters drop null values, and
 * LinkedHashMap keeps insertion order, which fixes the attribute order in both outputs.
 */
package com.cynonex.common.xml;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One protocol message: head, body and records attributes and the record rows. toString gives
 * the XML sent over TCP, toJsonString the JSON form of the HTTP path (what JsonParseHelper reads).
 */
public class PacketInfo {

    /**
     * Setting a key that already exists keeps its first position.
     */
    private final Map<String, String> mHead = new LinkedHashMap<String, String>();
    private final Map<String, String> mBody = new LinkedHashMap<String, String>();
    private final Map<String, String> mRecords = new LinkedHashMap<String, String>();
    /**
     * Rows are stored exactly as given. They may hold null values, which the XML output skips.
     */
    private final ArrayList<Map<String, String>> mRecordList = new ArrayList<Map<String, String>>();

    public PacketInfo() {
    }

    /** A null value removes the attribute. */
    public void setHeadAttribute(String key, String value) {
        put(mHead, key, value);
    }

    public String getHeadAttribute(String key) {
        return mHead.get(key);
    }

    public void setBodyAttribute(String key, String value) {
        put(mBody, key, value);
    }

    public void setBodyAttribute(Map<String, String> map) {
        putAll(mBody, map);
    }

    public String getBodyAttribute(String key) {
        return mBody.get(key);
    }

    public void setRecordsAttribute(String key, String value) {
        put(mRecords, key, value);
    }

    public void setRecordsAttribute(Map<String, String> map) {
        putAll(mRecords, map);
    }

    public String getRecordsAttribute(String key) {
        return mRecords.get(key);
    }

    public void addRecordList(Map<String, String> record) {
        mRecordList.add(record);
    }

    /** Never null. */
    public ArrayList<Map<String, String>> getRecordList() {
        // Returns the live list, so changes made through it alter the packet.
        return mRecordList;
    }

    private static void put(Map<String, String> map, String key, String value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    private static void putAll(Map<String, String> map, Map<String, String> values) {
        if (values != null) {
            for (Map.Entry<String, String> e : values.entrySet()) {
                put(map, e.getKey(), e.getValue());
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><");
        sb.append(MsgFormat.MSG_TAG_ROOT).append("><").append(MsgFormat.MSG_TAG_HEAD);
        attrs(sb, mHead).append("/><").append(MsgFormat.MSG_TAG_BODY);
        attrs(sb, mBody).append('>');
        // The records element is written only when it has attributes or rows. For example, a
        // single row {id=1} gives <records><record id="1"/></records>.
        if (!mRecords.isEmpty() || !mRecordList.isEmpty()) {
            attrs(sb.append("<records"), mRecords).append('>');
            for (Map<String, String> record : mRecordList) {
                attrs(sb.append("<record"), record).append("/>");
            }
            sb.append("</records>");
        }
        return sb.append("</").append(MsgFormat.MSG_TAG_BODY).append("></")
                .append(MsgFormat.MSG_TAG_ROOT).append('>').toString();
    }

    private static StringBuilder attrs(StringBuilder sb, Map<String, String> map) {
        for (Map.Entry<String, String> e : map.entrySet()) {
            // Null values can only come from record maps, since those bypass put.
            if (e.getValue() == null) {
                continue;
            }
            sb.append(' ').append(e.getKey()).append("=\"");
            for (char c : e.getValue().toCharArray()) {
                // Escapes the four characters that would break a double-quoted attribute, so a&b
                // becomes a&amp;b; apostrophes need no escape inside double quotes.
                switch (c) {
                    case '&': sb.append("&amp;"); break;
                    case '<': sb.append("&lt;"); break;
                    case '>': sb.append("&gt;"); break;
                    case '"': sb.append("&quot;"); break;
                    default: sb.append(c);
                }
            }
            sb.append('"');
        }
        return sb;
    }

    /** Head and body attributes as string values; "records" holds the records object as text. */
    public String toJsonString() {
        try {
            JSONObject jo = new JSONObject();
            // Head and body share one JSON object, so a body key equal to a head key overwrites
            // the head value.
            for (Map<String, String> map : new Map[] {mHead, mBody}) {
                for (Map.Entry<String, String> e : map.entrySet()) {
                    jo.put(e.getKey(), e.getValue());
                }
            }
            if (!mRecords.isEmpty() || !mRecordList.isEmpty()) {
                // Nested parts are stored as strings. The row list becomes the text of "record",
                // and the whole records object becomes the text of "records", so a reader must
                // parse the text twice to reach the rows.
                JSONObject records = new JSONObject(mRecords);
                JSONArray list = new JSONArray();
                for (Map<String, String> record : mRecordList) {
                    list.put(new JSONObject(record));
                }
                records.put("record", list.toString());
                jo.put("records", records.toString());
            }
            return jo.toString();
        } catch (org.json.JSONException e) {
            // A failure in put, such as a null key, gives null instead of partial JSON.
            return null;
        }
    }
}
