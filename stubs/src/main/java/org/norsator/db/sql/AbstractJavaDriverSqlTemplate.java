// Stand-in for the host engine's database layer: the SQL template of a target reached through its own Java
// driver (MongoDB, Elasticsearch ...). Such a target takes no SQL: queries find no rows and updates change none.
package org.norsator.db.sql;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractJavaDriverSqlTemplate implements ISqlTemplate {

    public abstract String getDatabaseProductName();

    public String getDatabaseProductVersion() {
        return null;
    }

    public <T> T queryForObject(String sql, Class<T> clazz, Object... args) {
        return null;
    }

    public <T> T queryForObject(String sql, ISqlRowMapper<T> mapper, Object... args) {
        return null;
    }

    public Row queryForRow(String sql, Object... args) {
        return null;
    }

    public String queryForString(String sql, Object... args) {
        return null;
    }

    public int queryForInt(String sql, Object... args) {
        return 0;
    }

    public int queryForInt(String sql, Map<String, Object> params) {
        return 0;
    }

    public long queryForLong(String sql, Object... args) {
        return 0;
    }

    public List<Row> query(String sql) {
        return new ArrayList<Row>();
    }

    public List<Row> query(String sql, Object[] args, int[] types) {
        return new ArrayList<Row>();
    }

    public <T> List<T> query(String sql, ISqlRowMapper<T> mapper, Object... args) {
        return new ArrayList<T>();
    }

    public <T> List<T> query(String sql, ISqlRowMapper<T> mapper, Object[] args, int[] types) {
        return new ArrayList<T>();
    }

    public <T> List<T> query(String sql, ISqlRowMapper<T> mapper, Map<String, ?> namedParams) {
        return new ArrayList<T>();
    }

    public <T> ISqlReadCursor<T> queryForCursor(String sql, ISqlRowMapper<T> mapper, Object... args) {
        return queryForCursor(sql, mapper, false);
    }

    public <T> ISqlReadCursor<T> queryForCursor(String sql, ISqlRowMapper<T> mapper, Object[] args, int[] types) {
        return queryForCursor(sql, mapper, false);
    }

    public <T> ISqlReadCursor<T> queryForCursor(String sql, ISqlRowMapper<T> mapper, boolean returnLobObjects) {
        return new ISqlReadCursor<T>() {
            public T next() {
                return null;
            }

            public void close() {
            }
        };
    }

    public int update(String sql, Object... args) {
        return 0;
    }

    public int update(String sql, Object[] args, int[] types) {
        return 0;
    }

    public ISqlTransaction startSqlTransaction() {
        return new ISqlTransaction() {
            private boolean batch;

            public boolean isInBatchMode() { return batch; }
            public void setInBatchMode(boolean batchMode) { batch = batchMode; }
            public int prepareAndExecute(String sql, Object... args) { return 0; }
            public int prepareAndExecute(String sql, Object[] args, int[] types) { return 0; }
            public void prepare(String sql) { }
            public int addRow(Object marker, Object[] values, int[] types) { return 0; }
            public int flush() { return 0; }
            public void commit() { }
            public void rollback() { }
            public void close() { }
        };
    }

    public RuntimeException translate(Throwable ex) {
        return ex instanceof RuntimeException ? (RuntimeException) ex : new SqlException(ex);
    }
}
