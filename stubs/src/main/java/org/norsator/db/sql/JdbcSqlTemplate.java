// Stand-in for the host engine's database layer: the SQL template over a JDBC DataSource.
package org.norsator.db.sql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.norsator.db.platform.DatabaseInfo;

public class JdbcSqlTemplate implements ISqlTemplate {

    protected DataSource dataSource;
    protected SqlTemplateSettings settings;
    protected SymmetricLobHandler lobHandler;
    protected DatabaseInfo databaseInfo;

    public JdbcSqlTemplate(DataSource dataSource, SqlTemplateSettings settings, SymmetricLobHandler lobHandler,
            DatabaseInfo databaseInfo) {
        this.dataSource = dataSource;
        this.settings = settings == null ? new SqlTemplateSettings() : settings;
        this.lobHandler = lobHandler == null ? new SymmetricLobHandler() : lobHandler;
        this.databaseInfo = databaseInfo == null ? new DatabaseInfo() : databaseInfo;
    }

    public DataSource getDataSource() { return dataSource; }
    public SqlTemplateSettings getSettings() { return settings; }
    public SymmetricLobHandler getLobHandler() { return lobHandler; }
    public DatabaseInfo getDatabaseInfo() { return databaseInfo; }

    public <T> T queryForObject(String sql, Class<T> clazz, Object... args) {
        Row row = queryForRow(sql, args);
        if (row == null || row.isEmpty()) {
            return null;
        }
        Object value = row.values().iterator().next();
        return convert(value, clazz);
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object value, Class<T> clazz) {
        if (value == null || clazz.isInstance(value)) {
            return (T) value;
        } else if (clazz == String.class) {
            return (T) (value instanceof byte[] ? new String((byte[]) value) : value.toString());
        } else if (value instanceof Number) {
            Number n = (Number) value;
            if (clazz == Integer.class) {
                return (T) Integer.valueOf(n.intValue());
            } else if (clazz == Long.class) {
                return (T) Long.valueOf(n.longValue());
            } else if (clazz == Double.class) {
                return (T) Double.valueOf(n.doubleValue());
            } else if (clazz == java.math.BigDecimal.class) {
                return (T) new java.math.BigDecimal(n.toString());
            } else if (clazz == Boolean.class) {
                return (T) Boolean.valueOf(n.intValue() != 0);
            }
        } else if (clazz == Integer.class) {
            return (T) Integer.valueOf(value.toString().trim());
        } else if (clazz == Long.class) {
            return (T) Long.valueOf(value.toString().trim());
        } else if (clazz == java.util.Date.class && value instanceof java.time.temporal.Temporal) {
            return (T) new Row("v", value).getDateTime("v");
        }
        throw new SqlException("Cannot convert " + value.getClass().getName() + " to " + clazz.getName());
    }

    public <T> T queryForObject(String sql, ISqlRowMapper<T> mapper, Object... args) {
        List<T> list = query(sql, mapper, args, null);
        return list.isEmpty() ? null : list.get(0);
    }

    public Row queryForRow(String sql, Object... args) {
        List<Row> rows = query(sql, new RowMapperImpl(), args, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public String queryForString(String sql, Object... args) {
        return queryForObject(sql, String.class, args);
    }

    public int queryForInt(String sql, Object... args) {
        Number n = queryForObject(sql, Number.class, args);
        return n == null ? 0 : n.intValue();
    }

    public int queryForInt(String sql, Map<String, Object> params) {
        StringBuilder expanded = new StringBuilder();
        Object[] args = JdbcUtils.expandNamedParameters(sql, params, expanded);
        return queryForInt(expanded.toString(), args);
    }

    public long queryForLong(String sql, Object... args) {
        Number n = queryForObject(sql, Number.class, args);
        return n == null ? 0 : n.longValue();
    }

    public List<Row> query(String sql) {
        return query(sql, new RowMapperImpl(), (Object[]) null, null);
    }

    public List<Row> query(String sql, Object[] args, int[] types) {
        return query(sql, new RowMapperImpl(), args, types);
    }

    public <T> List<T> query(String sql, ISqlRowMapper<T> mapper, Object... args) {
        return query(sql, mapper, args, null);
    }

    public <T> List<T> query(String sql, ISqlRowMapper<T> mapper, Map<String, ?> namedParams) {
        StringBuilder expanded = new StringBuilder();
        Object[] args = JdbcUtils.expandNamedParameters(sql, namedParams, expanded);
        return query(expanded.toString(), mapper, args, null);
    }

    public <T> List<T> query(String sql, ISqlRowMapper<T> mapper, Object[] args, int[] types) {
        ISqlReadCursor<T> cursor = queryForCursor(sql, mapper, args, types);
        try {
            List<T> list = new ArrayList<T>();
            T value;
            while ((value = cursor.next()) != null) {
                list.add(value);
            }
            return list;
        } finally {
            cursor.close();
        }
    }

    public <T> ISqlReadCursor<T> queryForCursor(String sql, ISqlRowMapper<T> mapper, Object... args) {
        return queryForCursor(sql, mapper, args, null);
    }

    public <T> ISqlReadCursor<T> queryForCursor(String sql, ISqlRowMapper<T> mapper, Object[] args, int[] types) {
        return new JdbcSqlReadCursor<T>(this, mapper, sql, args, types);
    }

    public <T> ISqlReadCursor<T> queryForCursor(String sql, ISqlRowMapper<T> mapper, boolean returnLobObjects) {
        return queryForCursor(sql, mapper, (Object[]) null, null);
    }

    public int update(String sql, Object... args) {
        return update(sql, args, null);
    }

    public int update(String sql, Object[] args, int[] types) {
        try (Connection c = dataSource.getConnection()) {
            if (args == null || args.length == 0) {
                try (Statement st = c.createStatement()) {
                    applyTimeout(st);
                    return st.executeUpdate(sql);
                }
            }
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                applyTimeout(ps);
                JdbcUtils.setValues(ps, args, types);
                return ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw translate(sql, e);
        }
    }

    void applyTimeout(Statement st) throws SQLException {
        if (settings.getQueryTimeout() > 0) {
            st.setQueryTimeout(settings.getQueryTimeout());
        }
    }

    public ISqlTransaction startSqlTransaction() {
        return new JdbcSqlTransaction(this);
    }

    public String getDatabaseProductName() {
        return metaData(0);
    }

    public String getDatabaseProductVersion() {
        return metaData(1);
    }

    private String metaData(int what) {
        try (Connection c = dataSource.getConnection()) {
            DatabaseMetaData meta = c.getMetaData();
            return what == 0 ? meta.getDatabaseProductName() : meta.getDatabaseProductVersion();
        } catch (SQLException e) {
            throw translate(e);
        }
    }

    public RuntimeException translate(Throwable ex) {
        return translate(null, ex);
    }

    public RuntimeException translate(String sql, Throwable ex) {
        if (ex instanceof SqlException) {
            return (SqlException) ex;
        } else if (ex instanceof SQLException) {
            SQLException e = (SQLException) ex;
            return new SqlException(sql == null ? e.getMessage() : e.getMessage() + " [sql: " + sql + "]", e);
        } else if (ex instanceof RuntimeException) {
            return (RuntimeException) ex;
        }
        return new SqlException(ex);
    }

    static void close(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // nothing left to do with a resource that does not close
            }
        }
    }

    private static class RowMapperImpl implements ISqlRowMapper<Row> {
        public Row mapRow(Row row) {
            return row;
        }
    }
}
