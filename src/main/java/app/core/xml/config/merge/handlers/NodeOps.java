/*
 * A recursive merge that builds a new node tree, where second's attributes and non-empty text
 * override first's. Children are paired by name, and any of second's children left unpaired are
 * appended at the end.
 */
package app.core.xml.config.merge.handlers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.core.xml.config.merge.model.XmlNode;

/**
 * Merges a second node into a first, second's values winning.
 */
public enum NodeOps {
    /**
     * Single enum constant, used as a stateless shared instance.
     */
    INSTANCE;

    /**
     * A new node named as first: both's attributes and second's text winning, first's children
     * merged with second's same-named ones, then second's unused ones. Null second gives first.
     */
    public XmlNode merge(XmlNode first, XmlNode second) {
        // first must be non-null, since its name is read without a check.
        if (second == null) {
            return first;
        }
        XmlNode result = new XmlNode(first.name);
        result.attributes.putAll(first.attributes);
        result.attributes.putAll(second.attributes);
        // An empty second text counts as missing: for example, first "a" and second "" gives "a".
        boolean hasText = second.text != null && !second.text.isEmpty();
        result.text = hasText ? second.text : first.text;
        // A copy, so pairing can remove second's children without changing second itself.
        List<XmlNode> unused = new ArrayList<>(second.children);
        for (XmlNode child : first.children) {
            // Each first child takes the earliest same-named child still unused, so duplicates
            // pair in order: first [a1, a2] with second [a3] pairs a1 with a3, and a2 goes
            // unpaired.
            XmlNode match = unused.stream()
                    .filter(c -> Objects.equals(c.name, child.name)).findFirst().orElse(null);
            // With no match, match is null and removing it leaves the list unchanged.
            unused.remove(match);
            // An unmatched child comes back from merge(child, null) as the same object, so the
            // result shares that subtree with first.
            result.children.add(merge(child, match));
        }
        // second's leftover children are added as the same objects, not copies.
        result.children.addAll(unused);
        return result;
    }
}
