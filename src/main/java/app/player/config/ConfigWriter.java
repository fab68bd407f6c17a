/*
 * Builds an in-memory DOM document whose root element, IptvConfig, carries a version attribute,
 * and appends text-only child elements under any parent. The constructor must run first, since
 * appendElement creates every node from its document; nothing here writes the document out.
 */
package app.player.config;

import app.util.StringUtils;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConfigWriter {

    /**
     * Written as the root's version attribute, so every document gets version="2".
     */
    private static final int VERSION = 2;

    public Document document;
    public Element root;

    public ConfigWriter() throws ParserConfigurationException {
        document = DocumentBuilderFactory.newInstance()
                .newDocumentBuilder()
                .newDocument();

        root = document.createElement("IptvConfig");
        document.appendChild(root);
        root.setAttribute("version", String.valueOf(VERSION));
    }

    /**
     * A null value, or one whose string form StringUtils.isEmpty rejects, gives an empty text
     * node, so each element gets exactly one text child; e.g. name "port" with value 8080 gives a
     * port element holding "8080".
     */
    public final void appendElement(Element parent, String name, Object value) {
        Element element = document.createElement(name);
        String content;
        if (value != null)
            content = String.valueOf(value);
        else
            content = null;
        element.appendChild(document.createTextNode(StringUtils.isEmpty(content) ? "" : content));
        parent.appendChild(element);
    }
}
