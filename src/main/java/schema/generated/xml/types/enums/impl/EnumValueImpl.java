/*
 * Stores an EnumValue as an XMLBeans string enumeration, inheriting all value handling from
 * JavaStringEnumerationHolderEx while the constructors pass the schema type through.
 */
package schema.generated.xml.types.enums.impl;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.values.JavaStringEnumerationHolderEx;

import schema.generated.xml.types.enums.EnumValue;

public class EnumValueImpl extends JavaStringEnumerationHolderEx implements EnumValue {
    
    private static final long serialVersionUID = 1L;

    public EnumValueImpl(SchemaType sType) {
        // Fixes complex to false; a subclass needing complex content uses the protected
        // constructor below.
        super(sType, false);
    }
    
    protected EnumValueImpl(SchemaType sType, boolean complex) {
        super(sType, complex);
    }
}
