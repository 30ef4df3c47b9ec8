package schema.generated.xml.types.enums;

import org.apache.xmlbeans.XmlString;

/**
 * A value: a string restricted to an enumeration.
 */
public interface EnumValue extends XmlString {
}
