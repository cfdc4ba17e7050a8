package org.norsator.datasource.common;

/**
 * Wraps a string as an Element of type HEX. getValue, getStringValue and toString all return the
 * stored string unchanged, so a null value stays null.
 */
public class HexValue extends Element {
    private String value;

    public HexValue(String value) {
        this.value = value;
    }

    @Override
    public ValueType getType() {
        return ValueType.HEX;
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
