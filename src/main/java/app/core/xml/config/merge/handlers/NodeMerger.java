/*
 * Merges a pair of XML nodes through the shared NodeOps instance.
 */
package app.core.xml.config.merge.handlers;

import app.core.xml.config.merge.model.XmlNode;

public class NodeMerger extends MergingBase {

    @Override
    protected XmlNode merge(XmlNode first, XmlNode second) {
        // A missing first node yields the second unchanged, which may itself be null.
        if (first == null) {
            return second;
        } else {
            return NodeOps.INSTANCE.merge(first, second);
        }
    }

}
