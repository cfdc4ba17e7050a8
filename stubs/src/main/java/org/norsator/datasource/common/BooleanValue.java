// Stand-in for the log-miner value types of the host's datasource library: a true or false value.
package org.norsator.datasource.common;

public class BooleanValue extends Element {

    private boolean value;

    public BooleanValue(boolean value) {
        this.value = value;
    }

    @Override
    public ValueType getType() {
        return ValueType.BOOLEAN;
    }

    public boolean getValue() {
        return value;
    }

    @Override
    public String getStringValue() {
        return String.valueOf(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
