/*
 * Holds one EnumOption value as an XMLBeans string enumeration; storing and checking the value
 * come from JavaStringEnumerationHolderEx, and the constructors only pass the schema type on.
 */
package schema.generated.xml.types.enums.impl;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.values.JavaStringEnumerationHolderEx;

import schema.generated.xml.types.enums.EnumOption;

public class EnumOptionImpl extends JavaStringEnumerationHolderEx implements EnumOption {
    
    private static final long serialVersionUID = 1L;

    public EnumOptionImpl(SchemaType sType) {
        // Public callers always get false for the complex flag, so the holder treats this type as
        // simple content.
        super(sType, false);
    }
    
    /**
     * Protected, so only subclasses can set the complex flag themselves.
     */
    protected EnumOptionImpl(SchemaType sType, boolean complex) {
        super(sType, complex);
    }
}
