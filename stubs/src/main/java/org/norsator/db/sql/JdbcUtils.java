// Stand-in for the host engine's database layer: binds parameters and reads rows over JDBC.
package org.norsator.db.sql;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class JdbcUtils {

    private JdbcUtils() {
    }

    static void setValues(PreparedStatement ps, Object[] args, int[] types) throws SQLException {
        if (args == null) {
            return;
        }
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            int type = types != null && i < types.length ? types[i] : Types.OTHER;
            if (arg == null) {
                if (type == Types.OTHER) {
                    ps.setObject(i + 1, null);
                } else {
                    ps.setNull(i + 1, type);
                }
            } else if (arg instanceof java.util.Date && !(arg instanceof java.sql.Date || arg instanceof java.sql.Time
                    || arg instanceof java.sql.Timestamp)) {
                ps.setTimestamp(i + 1, new java.sql.Timestamp(((java.util.Date) arg).getTime()));
            } else if (arg instanceof java.util.Calendar) {
                ps.setTimestamp(i + 1, new java.sql.Timestamp(((java.util.Calendar) arg).getTimeInMillis()));
            } else if (type == Types.OTHER) {
                ps.setObject(i + 1, arg);
            } else {
                ps.setObject(i + 1, arg, type);
            }
        }
    }

    static Row readRow(ResultSet rs, SymmetricLobHandler lobHandler, boolean readStringsAsBytes) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        int count = meta.getColumnCount();
        Row row = new Row(count);
        for (int i = 1; i <= count; i++) {
            String key = meta.getColumnLabel(i);
            if (key == null || key.length() == 0) {
                key = meta.getColumnName(i);
            }
            Object value = rs.getObject(i);
            if (value instanceof Clob) {
                value = lobHandler.getClobAsString((Clob) value);
            } else if (value instanceof Blob) {
                value = lobHandler.getBlobAsBytes((Blob) value);
            } else if (readStringsAsBytes && value instanceof String) {
                value = rs.getBytes(i);
            }
            row.put(key, value);
        }
        return row;
    }

    /** Replaces each :name (letters, digits, underscores) with ? and returns the values in order. */
    static Object[] expandNamedParameters(String sql, Map<String, ?> params, StringBuilder out) {
        List<Object> values = new ArrayList<Object>();
        int i = 0;
        char quote = 0;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
                out.append(c);
                i++;
            } else if (c == '\'' || c == '"') {
                quote = c;
                out.append(c);
                i++;
            } else if (c == ':' && i + 1 < sql.length() && Character.isJavaIdentifierPart(sql.charAt(i + 1))
                    && (i == 0 || sql.charAt(i - 1) != ':')) {
                int end = i + 1;
                while (end < sql.length() && Character.isJavaIdentifierPart(sql.charAt(end))) {
                    end++;
                }
                String name = sql.substring(i + 1, end);
                Object value = params.get(name);
                if (value instanceof Iterable) {
                    boolean first = true;
                    for (Object v : (Iterable<?>) value) {
                        out.append(first ? "?" : ",?");
                        values.add(v);
                        first = false;
                    }
                } else {
                    out.append('?');
                    values.add(value);
                }
                i = end;
            } else {
                out.append(c);
                i++;
            }
        }
        return values.toArray();
    }
}
