// Stand-in for the host's datasource library: a field (column) of a captured collection (table).
package org.norsator.datasource.common;

import java.util.HashMap;
import java.util.Map;

public class CollectionField {

    private String fieldName;
    private boolean identityField;
    private ValueType type;
    private Map<String, String> fieldProperties = new HashMap<String, String>();

    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public boolean isIdentityField() { return identityField; }
    public void setIdentityField(boolean identityField) { this.identityField = identityField; }
    public ValueType getType() { return type; }
    public void setType(ValueType type) { this.type = type; }
    public Map<String, String> getFieldProperties() { return fieldProperties; }

    public String getFieldProperty(String name) {
        return fieldProperties.get(name);
    }
}
