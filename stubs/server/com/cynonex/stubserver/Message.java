/*
 * Part of the KTV stand-in server: one message of the app's protocol, its head, body and records
 * attributes and record rows, read from and written as the app's XML protocol.
 */
package com.cynonex.stubserver;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses a protocol message from XML into four insertion-ordered maps: the head attributes, the
 * body attributes, the records attributes, and one map per record element. toXml writes them back,
 * escaping &, <, > and ", skipping null values, and emitting a records element only when rows or
 * records attributes exist. get, getInt, put and fail read and write body attributes; getInt falls
 * back to the default when a value is missing or not a number. page copies a slice of a list into
 * rows, clamping a negative or too-large requestnum to maxRows, and sets totalnum and returnnum.
 */
public final class Message
{
    public final Map<String, String> head = new LinkedHashMap<>();
    public final Map<String, String> body = new LinkedHashMap<>();
    public final Map<String, String> records = new LinkedHashMap<>();
    public final List<Map<String, String>> rows = new ArrayList<>();

    public String get(String key)
    {
        return body.get(key);
    }

    public int getInt(String key, int def)
    {
        try
        {
            return Integer.parseInt(body.get(key).trim());
        }
        catch (RuntimeException e)
        {
            return def;
        }
    }

    public Message put(String key, Object value)
    {
        body.put(key, String.valueOf(value));
        return this;
    }

    public Message fail(int code, String message)
    {
        body.put("errorcode", String.valueOf(code));
        body.put("errormessage", message);
        return this;
    }

    public void addRow(Map<String, String> row)
    {
        rows.add(row);
    }

    /**
     * Fills this reply with the page of rows the request asks for: startpos (1-based, default 1)
     * and requestnum (-1 = all, capped at maxRows so the body stays small); records totalnum and
     * returnnum.
     */
    public Message page(Message request, List<Map<String, String>> all, int maxRows)
    {
        int start = Math.max(1, request.getInt("startpos", 1)) - 1;
        int num = request.getInt("requestnum", maxRows);
        num = num < 0 || num > maxRows ? maxRows : num;
        List<Map<String, String>> page = all.subList(Math.min(start, all.size()), Math.min(start + num, all.size()));
        rows.addAll(page);
        records.put("totalnum", String.valueOf(all.size()));
        records.put("returnnum", String.valueOf(page.size()));
        return this;
    }

    public static Message parse(String xml)
    {
        Message m = new Message();
        try
        {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            Element root = f.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            attrs(first(root, "head"), m.head);
            Element body = first(root, "body");
            attrs(body, m.body);
            Element recs = body == null ? null : first(body, "records");
            if (recs != null)
            {
                attrs(recs, m.records);
                NodeList list = recs.getElementsByTagName("record");
                for (int i = 0; i < list.getLength(); i++)
                {
                    Map<String, String> row = new LinkedHashMap<>();
                    attrs((Element) list.item(i), row);
                    m.rows.add(row);
                }
            }
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("bad message: " + xml, e);
        }
        return m;
    }

    public String toXml()
    {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><message><head");
        write(sb, head).append("/><body");
        write(sb, body).append('>');
        if (!rows.isEmpty() || !records.isEmpty())
        {
            sb.append("<records");
            write(sb, records).append('>');
            for (Map<String, String> row : rows)
            {
                sb.append("<record");
                write(sb, row).append("/>");
            }
            sb.append("</records>");
        }
        return sb.append("</body></message>").toString();
    }

    private static Element first(Element parent, String tag)
    {
        NodeList list = parent == null ? null : parent.getElementsByTagName(tag);
        return list == null || list.getLength() == 0 ? null : (Element) list.item(0);
    }

    private static void attrs(Element e, Map<String, String> out)
    {
        if (e == null)
        {
            return;
        }
        NamedNodeMap map = e.getAttributes();
        for (int i = 0; i < map.getLength(); i++)
        {
            Node n = map.item(i);
            out.put(n.getNodeName(), n.getNodeValue());
        }
    }

    private static StringBuilder write(StringBuilder sb, Map<String, String> attrs)
    {
        for (Map.Entry<String, String> e : attrs.entrySet())
        {
            if (e.getValue() == null)
            {
                continue;
            }
            sb.append(' ').append(e.getKey()).append("=\"");
            for (char c : e.getValue().toCharArray())
            {
                switch (c)
                {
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
}
