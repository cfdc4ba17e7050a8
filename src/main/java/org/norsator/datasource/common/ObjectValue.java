/*
 * Record-like element holding named child elements in insertion order; its typed getters look a
 * field up and return null when the field is missing. getString and getNumber pass the conversion
 * to the child element, while getTimestamp returns a value only when the field is a
 * TimestampValue.
 */
package org.norsator.datasource.common;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ObjectValue extends Element {
    /**
     * Field names, getValues and toString list fields in put order. Putting an existing name
     * replaces its value but keeps the field's original position.
     */
    private Map<String, Element> fields = new LinkedHashMap<String, Element>();

    @Override
    public ValueType getType() {
        return ValueType.OBJECT;
    }

    public void setValue(String name, Element value) {
        fields.put(name, value);
    }

    /**
     * Wraps plain text in a StringValue. A null string still produces a StringValue, so get(name)
     * returns non-null afterwards.
     */
    public void setValue(String name, String value) {
        fields.put(name, new StringValue(value));
    }

    public Element get(String name) {
        return fields.get(name);
    }

    public String getString(String name) {
        Element value = get(name);
        if (value != null) {
            return value.getString();
        }
        return null;
    }

    public Number getNumber(String name) {
        Element value = get(name);
        if (value != null) {
            return value.asNumber();
        }
        return null;
    }

    public Instant getTimestamp(String name) {
        Element value = get(name);
        if (value instanceof TimestampValue) {
            TimestampValue timestampValue = (TimestampValue) value;
            return timestampValue.toInstant();
        }
        return null;
    }

    public Set<String> getFieldNames() {
        return fields.keySet();
    }

    /**
     * The fields themselves, in put order.
     */
    public Map<String, Element> getValues() {
        return fields;
    }

    /**
     * Shallow copy: the map is new but the Element objects are shared.
     */
    public Map<String, Element> copyFields() {
        return new LinkedHashMap<String, Element>(fields);
    }

    @Override
    public String getStringValue() {
        return fields.toString();
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
