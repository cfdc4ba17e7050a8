// Stand-in for the host engine's Properties that read values converted to String, int, long and boolean.
package org.norsator.properties;

import java.util.Properties;

public class TypedProperties extends Properties {

    private static final long serialVersionUID = 1L;

    public TypedProperties() {
    }

    public TypedProperties(Properties properties) {
        if (properties != null) {
            putAll(properties);
        }
    }

    /** The value, trimmed, or null when it is not set. */
    public String get(String key) {
        String value = getProperty(key);
        return value == null ? null : value.trim();
    }

    public String get(String key, String defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : value;
    }

    public boolean is(String key) {
        return is(key, false);
    }

    public boolean is(String key, boolean defaultValue) {
        String value = get(key);
        return value == null || value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        String value = get(key);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public long getLong(String key, long defaultValue) {
        String value = get(key);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public Object setProperty(String key, long value) {
        return setProperty(key, String.valueOf(value));
    }

    /** A null value removes the key (callers pass settings that may be unset, as a blank password). */
    @Override
    public synchronized Object setProperty(String key, String value) {
        return value == null ? remove(key) : super.setProperty(key, value);
    }
}
