// Stand-in for the host engine's database layer: maps JDBC type codes to names and type groups.
package org.norsator.db.model;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

public class TypeMap {

    private static final Map<Integer, String> NAMES = new HashMap<Integer, String>();
    private static final Map<String, Integer> CODES = new HashMap<String, Integer>();

    static {
        for (Field field : Types.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class) {
                try {
                    int code = field.getInt(null);
                    NAMES.put(code, field.getName());
                    CODES.put(field.getName(), code);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public static String getJdbcTypeName(int typeCode) {
        return NAMES.get(typeCode);
    }

    public static Integer getJdbcTypeCode(String typeName) {
        return typeName == null ? null : CODES.get(typeName.toUpperCase());
    }

    public static boolean isNumericType(int typeCode) {
        switch (typeCode) {
            case Types.BIGINT: case Types.BIT: case Types.DECIMAL: case Types.DOUBLE: case Types.FLOAT:
            case Types.INTEGER: case Types.NUMERIC: case Types.REAL: case Types.SMALLINT: case Types.TINYINT:
                return true;
            default:
                return false;
        }
    }

    public static boolean isTextType(int typeCode) {
        switch (typeCode) {
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.CLOB: case Types.NCHAR:
            case Types.NVARCHAR: case Types.LONGNVARCHAR: case Types.NCLOB:
                return true;
            default:
                return false;
        }
    }

    public static boolean isBinaryType(int typeCode) {
        switch (typeCode) {
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                return true;
            default:
                return false;
        }
    }

    public static boolean isDateTimeType(int typeCode) {
        switch (typeCode) {
            case Types.DATE: case Types.TIME: case Types.TIMESTAMP: case Types.TIME_WITH_TIMEZONE:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return true;
            default:
                return false;
        }
    }
}
