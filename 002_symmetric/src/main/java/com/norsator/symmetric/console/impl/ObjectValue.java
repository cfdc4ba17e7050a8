package com.norsator.symmetric.console.impl;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ObjectValue extends DataValue {
    /**
     * Insertion-ordered so field names and the printed form follow put order. Putting an existing
     * name replaces the value but keeps its position.
     */
    private Map<String, DataValue> fields = new LinkedHashMap<String, DataValue>();

    @Override
    public ValueType getType() {
        return ValueType.OBJECT;
    }

    public void put(String name, DataValue value) {
        fields.put(name, value);
    }

    public void put(String name, String value) {
        fields.put(name, new StringValue(value));
    }

    public DataValue get(String name) {
        return fields.get(name);
    }

    public String getString(String name) {
        DataValue value = get(name);
        if (value != null) {
            return value.asString();
        }
        return null;
    }

    public Number getNumber(String name) {
        DataValue value = get(name);
        if (value != null) {
            return value.asNumber();
        }
        return null;
    }

    /**
     * Only a TimestampValue field converts; a missing field or one of any other type gives null
     * rather than an error.
     */
    public Instant getTimestamp(String name) {
        DataValue value = get(name);
        if (value instanceof TimestampValue) {
            TimestampValue timestampValue = (TimestampValue) value;
            return timestampValue.toInstant();
        }
        return null;
    }

    public Set<String> getFieldNames() {
        // Live key view of the field map, not a copy.
        return fields.keySet();
    }

    /**
     * Shallow copy: the map is new but the DataValue objects are shared.
     */
    public Map<String, DataValue> copyFields() {
        return new LinkedHashMap<String, DataValue>(fields);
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
