/*
 * Number element that keeps its value as the original text and parses it only on demand, so a
 * value too wide for int can still be read through toBigDecimal.
 */
package org.norsator.datasource.common;

import java.math.BigDecimal;

public class NumberValue extends Element {

    private String value;

    public NumberValue(String value) {
        this.value = value;
    }

    @Override
    public ValueType getType() {
        return ValueType.NUMBER;
    }

    public BigDecimal toBigDecimal() {
        return new BigDecimal(value);
    }

    public int toInt() {
        return Integer.parseInt(value);
    }

    /**
     * Returns false for anything Integer.parseInt rejects, such as "12.5", "3000000000" or a null
     * value; toInt throws NumberFormatException on the same inputs.
     */
    public boolean isInteger() {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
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
