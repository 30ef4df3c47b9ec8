/*
 * Compiles a small XSD at run time into a schema type system with one string type restricted to
 * two enumeration values, then looks that type up by its qualified name. The type is passed to
 * three enum impl classes. Each instance first gets an allowed value, which it prints with its
 * class name, and then gets a value outside the enumeration. The output shows whether the setter
 * accepted that value or threw.
 */
import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlString;

import schema.generated.xml.types.enums.impl.EnumOptionImpl;
import schema.generated.xml.types.enums.impl.EnumSettingImpl;
import schema.generated.xml.types.enums.impl.EnumValueImpl;

/**
 * Holds a valid value of a run-time compiled enumeration in each enum type; refuses another.
 */
public class EnumExample {

    static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'"
            + " targetNamespace='urn:example'>"
            + "<xs:simpleType name='Color'><xs:restriction base='xs:string'>"
            + "<xs:enumeration value='red'/><xs:enumeration value='green'/>"
            + "</xs:restriction></xs:simpleType></xs:schema>";

    public static void main(String[] args) throws Exception {
        XmlObject schema = XmlObject.Factory.parse(XSD);
        // getBuiltinTypeSystem supplies the xs:string base type, and null means default compile
        // options. The QName must repeat the schema's target namespace and the simpleType name, or
        // findType finds nothing.
        SchemaType color = XmlBeans.compileXsd(new XmlObject[] {schema},
                XmlBeans.getBuiltinTypeSystem(), null).findType(new QName("urn:example", "Color"));
        XmlString[] values = {new EnumOptionImpl(color), new EnumSettingImpl(color),
                new EnumValueImpl(color)};
        for (XmlString value : values) {
            // "red" is one of the two enumeration values.
            value.setStringValue("red");
            System.out.println(value.getClass().getSimpleName() + " holds " + value.getStringValue());
            try {
                // "blue" is not in the enumeration, so which line is printed depends on whether
                // this setter throws a RuntimeException.
                value.setStringValue("blue");
                System.out.println("blue accepted");
            } catch (RuntimeException e) {
                System.out.println("blue refused: " + e.getMessage());
            }
        }
    }
}
