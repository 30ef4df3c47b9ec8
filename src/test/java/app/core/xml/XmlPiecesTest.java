/*
 * Tests two XML pieces. The first is NodeMerger's rules for combining two XmlNode trees: null
 * sides, attributes, text and children matched by name. The second checks that the three generated
 * enum string types hold only values from their enumeration.
 */
package app.core.xml;

import static org.junit.Assert.*;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlString;
import org.junit.Test;

import app.core.xml.config.merge.handlers.NodeMerger;
import app.core.xml.config.merge.model.XmlNode;
import schema.generated.xml.types.enums.impl.*;

public class XmlPiecesTest {

    /**
     * Test helper that builds a node with a given name, text and children.
     */
    private static XmlNode node(String name, String text, XmlNode... children) {
        XmlNode n = new XmlNode(name);
        n.text = text;
        n.children.addAll(java.util.List.of(children));
        return n;
    }

    @Test
    public void mergesByTheRules() {
        NodeMerger merger = new NodeMerger();
        XmlNode second = node("b", "", node("x", "2"), node("z", null));
        // When one side is null, the merger returns the other node itself, not a copy.
        assertSame(second, merger.mergeNodes(null, second));
        XmlNode first = node("a", "t", node("x", "1"), node("y", null));
        assertSame(first, merger.mergeNodes(first, null));
        first.attributes.put("k", "1");
        first.attributes.put("f", "1");
        second.attributes.put("k", "2");
        second.attributes.put("s", "2");
        // The expected output shows the rules. The name comes from the first node. Its attribute
        // order is kept, and second's values win (k is 2); second-only attributes such as s go at
        // the end. The empty text "" of second does not replace "t". The child x is matched by
        // name and takes second's 2, y stays, and z is appended.
        assertEquals("<a k=\"2\" f=\"1\" s=\"2\">t<x>2</x><y/><z/></a>",
                merger.mergeNodes(first, second).toString());
        // A non-empty text from the second node does replace the first node's text.
        assertEquals("u", merger.mergeNodes(first, node("c", "u")).text);
    }

    @Test
    public void enumTypesHoldValidValuesOnly() throws Exception {
        // Compiles an inline schema whose simple type E allows only the value "on".
        XmlObject xsd = XmlObject.Factory.parse("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
                + "<xs:simpleType name='E'><xs:restriction base='xs:string'>"
                + "<xs:enumeration value='on'/></xs:restriction></xs:simpleType></xs:schema>");
        SchemaType type = XmlBeans.compileXsd(new XmlObject[] {xsd}, XmlBeans.getBuiltinTypeSystem(),
                null).findType(new QName("", "E"));
        for (XmlString value : new XmlString[] {new EnumOptionImpl(type), new EnumSettingImpl(type),
                new EnumValueImpl(type)}) {
            value.setStringValue("on");
            assertEquals("on", value.getStringValue());
            // A value outside the enumeration must throw, and the next line checks that the
            // earlier value is still there.
            assertThrows(RuntimeException.class, () -> value.setStringValue("off"));
            assertEquals("on", value.getStringValue());
        }
    }
}
