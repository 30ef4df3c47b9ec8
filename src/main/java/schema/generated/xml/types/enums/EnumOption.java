package schema.generated.xml.types.enums;

import org.apache.xmlbeans.XmlString;

/**
 * An option: a string restricted to an enumeration.
 */
public interface EnumOption extends XmlString {
}
