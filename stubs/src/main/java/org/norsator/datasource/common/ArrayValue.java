// Stand-in for the log-miner value types of the host's datasource library: a list of values.
package org.norsator.datasource.common;

import java.util.ArrayList;
import java.util.List;

public class ArrayValue extends Element {

    private List<Element> items = new ArrayList<Element>();

    public ArrayValue() {
    }

    public ArrayValue(List<Element> items) {
        this.items = items;
    }

    @Override
    public ValueType getType() {
        return ValueType.ARRAY;
    }

    public List<Element> getItems() {
        return items;
    }

    @Override
    public String getStringValue() {
        return items.toString();
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
