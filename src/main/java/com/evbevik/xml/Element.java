/*
 * Builds and serializes a small in-memory XML tree. Attributes live in a LinkedHashMap and
 * children in a list, so toString() writes both in the order they were added. Namespace matching
 * only compares each child's own "xmlns" attribute string, so a namespace declared on a parent or
 * through a prefix is not seen. Setters return the element itself while addChild returns the new
 * child, which lets calls chain downward, e.g. addChild("bind",
 * ns).addChild("resource").setContent(r).
 */
package com.evbevik.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An XML element: a name, attributes in the order they were set (the namespace is the ordinary
 * attribute "xmlns"), optional text content and child elements. toString() writes it as escaped
 * XML, the text before the children.
 */
public class Element {
    private final String name;
    /**
     * Setting an existing name again keeps its first position in the output, as LinkedHashMap
     * does.
     */
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<Element> children = new ArrayList<>();
    /**
     * Null means no text; an empty string is different, because it makes toString() write an open
     * and close tag instead of a self-closing one.
     */
    private String content;

    public Element(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the child rather than this element, so callers keep building inside the child.
     */
    public Element addChild(Element child) {
        children.add(child);
        return child;
    }

    public Element addChild(String name) {
        return addChild(new Element(name));
    }

    public Element addChild(String name, String xmlns) {
        return addChild(new Element(name).setAttribute("xmlns", xmlns));
    }

    /**
     * The first child with this name, whatever its namespace, or null.
     */
    public Element findChild(String name) {
        return findChild(name, null);
    }

    /**
     * The first child with this name and namespace (any namespace when xmlns is null), or null.
     */
    public Element findChild(String name, String xmlns) {
        for (Element child : children) {
            // Names must match exactly, prefix included (e.g. "stream:features"); when xmlns is
            // null the attribute is not read at all.
            if (child.name.equals(name) && (xmlns == null || xmlns.equals(child.getAttribute("xmlns")))) {
                return child;
            }
        }
        return null;
    }

    public boolean hasChild(String name) {
        return findChild(name) != null;
    }

    public boolean hasChild(String name, String xmlns) {
        return findChild(name, xmlns) != null;
    }

    /**
     * The live list, not a copy: adding to or removing from it changes this element.
     */
    public List<Element> getChildren() {
        return children;
    }

    /**
     * A new list on each call, empty when nothing matches; namespaces are ignored here.
     */
    public List<Element> getChildren(String name) {
        List<Element> named = new ArrayList<>();
        for (Element child : children) {
            if (child.name.equals(name)) {
                named.add(child);
            }
        }
        return named;
    }

    public void clearChildren() {
        children.clear();
    }

    public Element setContent(String content) {
        this.content = content;
        return this;
    }

    public String getContent() {
        return content;
    }

    /**
     * A null value removes the attribute.
     */
    public Element setAttribute(String name, String value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
        return this;
    }

    public Element setAttribute(String name, long value) {
        return setAttribute(name, Long.toString(value));
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * The live map; XmppConnection clears and refills a packet's attributes through it.
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        StringBuilder xml = new StringBuilder();
        xml.append('<').append(name);
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            xml.append(' ').append(attribute.getKey()).append("=\"")
                    .append(escape(attribute.getValue())).append('"');
        }
        // Self-closing only when there is no content and no child, e.g. <bind/>.
        if (content == null && children.isEmpty()) {
            return xml.append("/>").toString();
        }
        xml.append('>');
        // Content is written ahead of every child, so content "x" with child b comes out as
        // <a>x<b/></a>.
        if (content != null) {
            xml.append(escape(content));
        }
        for (Element child : children) {
            // Appending the child calls its toString(), so each level escapes its own text.
            xml.append(child);
        }
        return xml.append("</").append(name).append('>').toString();
    }

    /**
     * Replaces the five predefined XML entities, so output is valid both as text and inside the
     * double-quoted attribute values above; e.g. a<"b" becomes a&lt;&quot;b&quot;. Every other
     * character passes through unchanged.
     */
    private static String escape(String text) {
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&apos;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
