/*
 * A mutable XML element tree with public fields that callers fill directly. toString writes the
 * element and recurses into its children by appending them, which calls their toString.
 */
package app.core.xml.config.merge.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An XML element: its name, attributes in order, text and child nodes.
 */
public class XmlNode {

    public final String name;
    /**
     * LinkedHashMap keeps insertion order, so attributes print in the order they were first put,
     * and overwriting a key keeps its position.
     */
    public final Map<String, String> attributes = new LinkedHashMap<>();
    public final List<XmlNode> children = new ArrayList<>();
    public String text;

    public XmlNode(String name) {
        this.name = name;
    }

    /** Prints the node and its children as XML. */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("<").append(name);
        attributes.forEach((k, v) -> out.append(' ').append(k).append("=\"").append(escape(v)).append('"'));
        // Only a node with null text and no children self-closes; empty text "" still prints an
        // opening and a closing tag.
        if (text == null && children.isEmpty()) {
            return out.append("/>").toString();
        }
        out.append('>').append(text == null ? "" : escape(text));
        children.forEach(out::append);
        return out.append("</").append(name).append('>').toString();
    }

    private static String escape(String s) {
        // & is replaced first so that the & in the entities added later is not escaped again; for
        // example, a<"b becomes a&lt;&quot;b.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
