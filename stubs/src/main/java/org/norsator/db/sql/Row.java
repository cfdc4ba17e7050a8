// Stand-in for the host engine's database layer: one result row, column name to value (names match in any case).
package org.norsator.db.sql;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;

public class Row extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public Row(int numberOfColumns) {
        super(numberOfColumns);
    }

    public Row(String columnName, Object value) {
        super(1);
        put(columnName, value);
    }

    @Override
    public Object get(Object key) {
        Object value = super.get(key);
        if (value == null && key instanceof String && !super.containsKey(key)) {
            for (String name : keySet()) {
                if (name.equalsIgnoreCase((String) key)) {
                    return super.get(name);
                }
            }
        }
        return value;
    }

    @Override
    public boolean containsKey(Object key) {
        if (super.containsKey(key)) {
            return true;
        }
        for (String name : keySet()) {
            if (key instanceof String && name.equalsIgnoreCase((String) key)) {
                return true;
            }
        }
        return false;
    }

    public Object get(String columnName) {
        return get((Object) columnName);
    }

    private Object require(String columnName) {
        if (!containsKey(columnName)) {
            throw new IllegalArgumentException("Column " + columnName + " is not in the row " + keySet());
        }
        return get(columnName);
    }

    public String getString(String columnName) {
        return getString(columnName, true);
    }

    public String getString(String columnName, boolean checkForColumn) {
        Object obj = checkForColumn ? require(columnName) : get(columnName);
        if (obj == null) {
            return null;
        } else if (obj instanceof byte[]) {
            return new String((byte[]) obj, StandardCharsets.UTF_8);
        }
        return obj.toString();
    }

    public int getInt(String columnName) {
        Object obj = require(columnName);
        if (obj instanceof Number) {
            return ((Number) obj).intValue();
        } else if (obj == null) {
            return 0;
        }
        return Integer.parseInt(obj.toString().trim());
    }

    public long getLong(String columnName) {
        Object obj = require(columnName);
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        } else if (obj == null) {
            return 0;
        }
        return Long.parseLong(obj.toString().trim());
    }

    public BigDecimal getBigDecimal(String columnName) {
        Object obj = require(columnName);
        if (obj == null) {
            return null;
        } else if (obj instanceof BigDecimal) {
            return (BigDecimal) obj;
        }
        return new BigDecimal(obj.toString().trim());
    }

    public boolean getBoolean(String columnName) {
        Object obj = require(columnName);
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        } else if (obj instanceof Number) {
            return ((Number) obj).intValue() != 0;
        } else if (obj == null) {
            return false;
        }
        String s = obj.toString().trim();
        return s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("y");
    }

    public byte[] getBytes(String columnName) {
        Object obj = require(columnName);
        if (obj == null || obj instanceof byte[]) {
            return (byte[]) obj;
        }
        return obj.toString().getBytes(StandardCharsets.UTF_8);
    }

    public Date getDateTime(String columnName) {
        Object obj = require(columnName);
        if (obj == null || obj instanceof Date) {
            return (Date) obj;
        } else if (obj instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) obj);
        } else if (obj instanceof java.time.OffsetDateTime) {
            return Date.from(((java.time.OffsetDateTime) obj).toInstant());
        } else if (obj instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) obj);
        } else if (obj instanceof Number) {
            return new Date(((Number) obj).longValue());
        }
        return java.sql.Timestamp.valueOf(obj.toString().trim());
    }

    public String stringValue() {
        Object obj = isEmpty() ? null : values().iterator().next();
        return obj == null ? null : obj.toString();
    }
}
