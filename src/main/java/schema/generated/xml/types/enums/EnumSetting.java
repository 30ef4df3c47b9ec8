package schema.generated.xml.types.enums;

import org.apache.xmlbeans.XmlString;

/**
 * A setting: a string restricted to an enumeration.
 */
public interface EnumSetting extends XmlString {
}
