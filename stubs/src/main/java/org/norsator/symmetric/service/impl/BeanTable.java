// Stand-in for the host engine's row mapping: one of the engine's tables whose columns are the simple properties
// of a model bean (property fooBar is column foo_bar); reads rows into beans and writes beans as rows, with
// parameters.
package org.norsator.symmetric.service.impl;

import java.beans.Introspector;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.sql.Row;
import org.norsator.symmetric.SymmetricException;

public class BeanTable<T> {

    /** A column: its name, the bean property behind it (if any) and its SQL type. */
    public static class Col {

        final String name;

        final Class<?> type;

        final Method getter;

        final Method setter;

        Col(String name, Class<?> type, Method getter, Method setter) {
            this.name = name;
            this.type = type;
            this.getter = getter;
            this.setter = setter;
        }

        public String getName() {
            return name;
        }
    }

    private final String suffix;

    private final Class<T> beanType;

    private final String[] keyColumns;

    private final Map<String, Col> columns = new LinkedHashMap<String, Col>();

    public BeanTable(String suffix, Class<T> beanType, String[] keyColumns, Map<String, String> renames,
            String... extraColumns) {
        this.suffix = suffix;
        this.beanType = beanType;
        this.keyColumns = keyColumns;
        if (beanType != null) {
            for (Method setter : beanType.getMethods()) {
                if (!setter.getName().startsWith("set") || setter.getParameterCount() != 1
                        || !isSimple(setter.getParameterTypes()[0])) {
                    continue;
                }
                String property = setter.getName().substring(3);
                Class<?> type = setter.getParameterTypes()[0];
                Method getter = findGetter(beanType, property, type);
                if (getter == null) {
                    continue;
                }
                String column = toColumn(property);
                if (renames != null && renames.containsKey(column)) {
                    column = renames.get(column);
                    if (column == null) {
                        continue;
                    }
                }
                columns.putIfAbsent(column, new Col(column, type, getter, setter));
            }
        }
        for (String extra : extraColumns) {
            String[] parts = extra.split(":");
            columns.putIfAbsent(parts[0], new Col(parts[0], typeOf(parts.length > 1 ? parts[1] : "string"), null, null));
        }
    }

    private static Class<?> typeOf(String name) {
        switch (name) {
            case "long":
                return long.class;
            case "int":
                return int.class;
            case "boolean":
                return boolean.class;
            case "date":
                return Date.class;
            default:
                return String.class;
        }
    }

    private static Method findGetter(Class<?> type, String property, Class<?> propertyType) {
        for (String prefix : new String[] { "get", "is" }) {
            try {
                Method m = type.getMethod(prefix + property);
                if (m.getReturnType().equals(propertyType)) {
                    return m;
                }
            } catch (NoSuchMethodException e) {
            }
        }
        return null;
    }

    private static boolean isSimple(Class<?> type) {
        return type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type)
                || type == Boolean.class || Date.class.isAssignableFrom(type) || type.isEnum();
    }

    static String toColumn(String property) {
        return Introspector.decapitalize(property).replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
    }

    public String getSuffix() {
        return suffix;
    }

    public String tableName(String prefix) {
        return (prefix == null || prefix.isEmpty() ? "" : prefix + "_") + suffix;
    }

    public List<Col> getColumns() {
        return new ArrayList<Col>(columns.values());
    }

    public String[] getKeyColumns() {
        return keyColumns;
    }

    /** The create statement in the plainest types that H2, PostgreSQL and MySQL/MariaDB all take. */
    public String createSql(String prefix) {
        StringBuilder sql = new StringBuilder("create table if not exists ").append(tableName(prefix)).append(" (");
        List<String> keys = Arrays.asList(keyColumns);
        for (Col col : columns.values()) {
            sql.append(col.name).append(' ').append(sqlType(col, keys.contains(col.name)));
            if (keys.contains(col.name)) {
                sql.append(" not null");
            }
            sql.append(", ");
        }
        if (keyColumns.length > 0) {
            sql.append("primary key (").append(String.join(", ", keyColumns)).append(")");
        } else {
            sql.setLength(sql.length() - 2);
        }
        return sql.append(")").toString();
    }

    private static String sqlType(Col col, boolean key) {
        Class<?> t = col.type;
        if (t == int.class || t == Integer.class || t == short.class || t == Short.class) {
            return "integer";
        } else if (t == long.class || t == Long.class) {
            return "bigint";
        } else if (t == boolean.class || t == Boolean.class) {
            return "smallint";
        } else if (Date.class.isAssignableFrom(t)) {
            return "timestamp";
        } else if (t == BigDecimal.class || t == double.class || t == Double.class || t == float.class) {
            return "decimal(20,4)";
        } else if (t.isEnum()) {
            return "varchar(50)";
        }
        String n = col.name;
        if (!key && (n.endsWith("_text") || n.endsWith("expression") || n.endsWith("_select") || n.endsWith("_stmt")
                || n.endsWith("_condition") || n.endsWith("_script") || n.endsWith("_data") || n.endsWith("_sql")
                || n.endsWith("message") || n.equals("details") || n.equals("description") || n.endsWith("_names")
                || n.endsWith("_value") || n.equals("summary") || n.endsWith("_list"))) {
            return "text";
        }
        // Four key columns of 191 four-byte characters fit MySQL/MariaDB's 3072-byte key limit in utf8mb4.
        return key ? "varchar(191)" : "varchar(255)";
    }

    public List<T> select(ISqlTemplate template, String prefix, String where, Object... args) {
        String sql = "select * from " + tableName(prefix) + (where == null ? "" : " " + where);
        return template.query(sql, row -> toBean(row), args);
    }

    public T selectOne(ISqlTemplate template, String prefix, String where, Object... args) {
        List<T> list = select(template, prefix, where, args);
        return list.isEmpty() ? null : list.get(0);
    }

    public T toBean(Row row) {
        try {
            T bean = beanType.getDeclaredConstructor().newInstance();
            fill(bean, row);
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new SymmetricException("Could not map a row of " + suffix + " to " + beanType.getName(), e);
        }
    }

    /** Sets each bean property whose column the row holds. */
    public void fill(Object bean, Row row) {
        for (Col col : columns.values()) {
            if (col.setter != null && row.containsKey(col.name)) {
                Object value = convert(row.get(col.name), col.type);
                if (value != null || !col.type.isPrimitive()) {
                    try {
                        col.setter.invoke(bean, value);
                    } catch (ReflectiveOperationException e) {
                        throw new SymmetricException("Could not set " + col.name + " of " + suffix, e);
                    }
                }
            }
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        if (type == String.class) {
            if (value instanceof java.sql.Clob) {
                try {
                    java.sql.Clob clob = (java.sql.Clob) value;
                    return clob.getSubString(1, (int) clob.length());
                } catch (java.sql.SQLException e) {
                    throw new SymmetricException(e);
                }
            }
            return value.toString();
        } else if (type == int.class || type == Integer.class) {
            return ((Number) number(value)).intValue();
        } else if (type == long.class || type == Long.class) {
            return ((Number) number(value)).longValue();
        } else if (type == short.class || type == Short.class) {
            return ((Number) number(value)).shortValue();
        } else if (type == double.class || type == Double.class) {
            return ((Number) number(value)).doubleValue();
        } else if (type == float.class || type == Float.class) {
            return ((Number) number(value)).floatValue();
        } else if (type == BigDecimal.class) {
            return new BigDecimal(value.toString());
        } else if (type == boolean.class || type == Boolean.class) {
            if (value instanceof Boolean) {
                return value;
            }
            String text = value.toString().trim();
            return text.equals("1") || text.equalsIgnoreCase("true") || text.equalsIgnoreCase("y");
        } else if (Date.class.isAssignableFrom(type)) {
            if (value instanceof Date) {
                return new Date(((Date) value).getTime());
            } else if (value instanceof java.time.LocalDateTime) {
                return Timestamp.valueOf((java.time.LocalDateTime) value);
            } else if (value instanceof java.time.OffsetDateTime) {
                return Date.from(((java.time.OffsetDateTime) value).toInstant());
            }
            return Timestamp.valueOf(value.toString());
        } else if (type.isEnum()) {
            try {
                return Enum.valueOf((Class<Enum>) type, value.toString().trim());
            } catch (IllegalArgumentException e) {
                for (Object constant : type.getEnumConstants()) {
                    if (constant.toString().equalsIgnoreCase(value.toString().trim())) {
                        return constant;
                    }
                }
                return null;
            }
        }
        return value;
    }

    private static Object number(Object value) {
        if (value instanceof Number) {
            return value;
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        return new BigDecimal(value.toString().trim());
    }

    /** The value of a column in the form written to the database. */
    public Object valueOf(Object bean, Col col, Map<String, Object> extras) {
        Object value;
        if (col.getter == null) {
            value = extras == null ? null : extras.get(col.name);
        } else {
            try {
                value = col.getter.invoke(bean);
            } catch (ReflectiveOperationException e) {
                throw new SymmetricException("Could not read " + col.name + " of " + suffix, e);
            }
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        } else if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        return value;
    }

    public static int sqlTypeOf(Class<?> type, Object value) {
        if (value == null) {
            if (type == int.class || type == Integer.class || type == boolean.class || type == Boolean.class) {
                return Types.INTEGER;
            } else if (type == long.class || type == Long.class) {
                return Types.BIGINT;
            } else if (Date.class.isAssignableFrom(type)) {
                return Types.TIMESTAMP;
            } else if (type == BigDecimal.class) {
                return Types.DECIMAL;
            }
            return Types.VARCHAR;
        }
        if (value instanceof Integer) {
            return Types.INTEGER;
        } else if (value instanceof Long) {
            return Types.BIGINT;
        } else if (value instanceof Timestamp) {
            return Types.TIMESTAMP;
        } else if (value instanceof BigDecimal) {
            return Types.DECIMAL;
        }
        return Types.VARCHAR;
    }

    public void insert(ISqlTemplate template, String prefix, T bean) {
        insert(template, prefix, bean, null);
    }

    public void insert(ISqlTemplate template, String prefix, Object bean, Map<String, Object> extras) {
        List<Col> cols = getColumns();
        Object[] args = new Object[cols.size()];
        int[] types = new int[cols.size()];
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < cols.size(); i++) {
            Col col = cols.get(i);
            args[i] = valueOf(bean, col, extras);
            types[i] = sqlTypeOf(col.type, args[i]);
            names.append(i > 0 ? ", " : "").append(col.name);
            marks.append(i > 0 ? ", " : "").append('?');
        }
        template.update("insert into " + tableName(prefix) + " (" + names + ") values (" + marks + ")", args, types);
    }

    /** Inserts the bean as a row inside the transaction given. */
    public void insert(ISqlTransaction transaction, String prefix, Object bean, Map<String, Object> extras) {
        List<Col> cols = getColumns();
        Object[] args = new Object[cols.size()];
        int[] types = new int[cols.size()];
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < cols.size(); i++) {
            Col col = cols.get(i);
            args[i] = valueOf(bean, col, extras);
            types[i] = sqlTypeOf(col.type, args[i]);
            names.append(i > 0 ? ", " : "").append(col.name);
            marks.append(i > 0 ? ", " : "").append('?');
        }
        transaction.prepareAndExecute("insert into " + tableName(prefix) + " (" + names + ") values (" + marks + ")",
                args, types);
    }

    /** Updates the row with the bean's key; the number of rows changed. */
    public int update(ISqlTemplate template, String prefix, Object bean, Map<String, Object> extras) {
        List<Object> args = new ArrayList<Object>();
        List<Integer> types = new ArrayList<Integer>();
        StringBuilder sets = new StringBuilder();
        List<String> keys = Arrays.asList(keyColumns);
        for (Col col : columns.values()) {
            if (!keys.contains(col.name) && (col.getter != null || (extras != null && extras.containsKey(col.name)))) {
                Object value = valueOf(bean, col, extras);
                sets.append(sets.length() > 0 ? ", " : "").append(col.name).append(" = ?");
                args.add(value);
                types.add(sqlTypeOf(col.type, value));
            }
        }
        if (sets.length() == 0) {
            return count(template, prefix, bean, extras);
        }
        StringBuilder where = new StringBuilder();
        for (String key : keyColumns) {
            Object value = valueOf(bean, columns.get(key), extras);
            where.append(where.length() > 0 ? " and " : "").append(key).append(" = ?");
            args.add(value);
            types.add(sqlTypeOf(columns.get(key).type, value));
        }
        int[] typeArray = types.stream().mapToInt(Integer::intValue).toArray();
        return template.update("update " + tableName(prefix) + " set " + sets + " where " + where, args.toArray(),
                typeArray);
    }

    private int count(ISqlTemplate template, String prefix, Object bean, Map<String, Object> extras) {
        StringBuilder where = new StringBuilder();
        Object[] args = new Object[keyColumns.length];
        for (int i = 0; i < keyColumns.length; i++) {
            args[i] = valueOf(bean, columns.get(keyColumns[i]), extras);
            where.append(i > 0 ? " and " : "").append(keyColumns[i]).append(" = ?");
        }
        return template.queryForInt("select count(*) from " + tableName(prefix) + " where " + where, args);
    }

    /** Updates the row with the bean's key, or inserts it when there is none. */
    public void save(ISqlTemplate template, String prefix, Object bean, Map<String, Object> extras) {
        if (update(template, prefix, bean, extras) == 0) {
            insert(template, prefix, bean, extras);
        }
    }

    public void save(ISqlTemplate template, String prefix, T bean) {
        save(template, prefix, bean, null);
    }

    public int delete(ISqlTemplate template, String prefix, String where, Object... args) {
        return template.update("delete from " + tableName(prefix) + " " + where, args);
    }
}
