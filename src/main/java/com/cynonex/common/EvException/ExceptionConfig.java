package com.cynonex.common.EvException;

import com.cynonex.EvFramework.util.EvLog;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the exception configuration, XML of this form:
 * <pre>
 * &lt;exceptions&gt;
 *   &lt;handler name="ClassNameInThisPackage"/&gt;            (the handlers to load)
 *   &lt;exception name="..." throw="true|false"&gt;
 *     &lt;handler name="..."/&gt;                            (the handlers that run for it)
 *   &lt;/exception&gt;
 * &lt;/exceptions&gt;
 * </pre>
 */
public class ExceptionConfig {

    /** The items by exception name, null if the stream cannot be read; handlersOut gets the handlers to load. */
    public Map<String, ExceptionItem> readConfig(InputStream cfg, Vector<String> handlersOut) {
        if (cfg == null) {
            return null;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            Element root = factory.newDocumentBuilder().parse(cfg).getDocumentElement();
            Map<String, ExceptionItem> items = new HashMap<String, ExceptionItem>();
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                if (!(children.item(i) instanceof Element)) {
                    continue;
                }
                Element e = (Element) children.item(i);
                if ("handler".equals(e.getTagName())) {
                    handlersOut.add(e.getAttribute("name"));
                } else if ("exception".equals(e.getTagName())) {
                    ExceptionItem item = new ExceptionItem();
                    item.mbThrowException = Boolean.parseBoolean(e.getAttribute("throw"));
                    NodeList handlers = e.getElementsByTagName("handler");
                    for (int j = 0; j < handlers.getLength(); j++) {
                        item.mHandlersName.add(((Element) handlers.item(j)).getAttribute("name"));
                    }
                    items.put(e.getAttribute("name"), item);
                }
            }
            return items;
        } catch (Exception e) {
            EvLog.e("exception config unreadable: " + e);
            return null;
        }
    }
}
