/*
 * Mutable string element; getValue, getStringValue and toString all return the stored text
 * unchanged, including null.
 */
package org.norsator.datasource.common;

public class StringValue extends Element {

    private String value;

    public StringValue(String value) {
        this.value = value;
    }

    @Override
    public ValueType getType() {
        return ValueType.STRING;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String getStringValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
