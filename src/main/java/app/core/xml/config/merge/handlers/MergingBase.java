/*
 * mergeNodes is final and only forwards to the abstract merge. Callers always enter through it,
 * and subclasses supply the merge itself.
 */
package app.core.xml.config.merge.handlers;

import app.core.xml.config.merge.model.XmlNode;

/**
 * Base of the mergers of two XML nodes.
 */
public abstract class MergingBase {

    /** Merges second into first; the public entry to {@link #merge}. */
    public final XmlNode mergeNodes(XmlNode first, XmlNode second) {
        return merge(first, second);
    }

    protected abstract XmlNode merge(XmlNode first, XmlNode second);
}
