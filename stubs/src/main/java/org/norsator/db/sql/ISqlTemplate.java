// Stand-in for the host engine's database layer: runs SQL with parameters and maps the rows.
package org.norsator.db.sql;

import java.util.List;
import java.util.Map;

public interface ISqlTemplate {

    <T> T queryForObject(String sql, Class<T> clazz, Object... args);

    <T> T queryForObject(String sql, ISqlRowMapper<T> mapper, Object... args);

    Row queryForRow(String sql, Object... args);

    String queryForString(String sql, Object... args);

    int queryForInt(String sql, Object... args);

    int queryForInt(String sql, Map<String, Object> params);

    long queryForLong(String sql, Object... args);

    List<Row> query(String sql);

    List<Row> query(String sql, Object[] args, int[] types);

    <T> List<T> query(String sql, ISqlRowMapper<T> mapper, Object... args);

    <T> List<T> query(String sql, ISqlRowMapper<T> mapper, Object[] args, int[] types);

    <T> List<T> query(String sql, ISqlRowMapper<T> mapper, Map<String, ?> namedParams);

    <T> ISqlReadCursor<T> queryForCursor(String sql, ISqlRowMapper<T> mapper, Object... args);

    <T> ISqlReadCursor<T> queryForCursor(String sql, ISqlRowMapper<T> mapper, Object[] args, int[] types);

    <T> ISqlReadCursor<T> queryForCursor(String sql, ISqlRowMapper<T> mapper, boolean returnLobObjects);

    int update(String sql, Object... args);

    int update(String sql, Object[] args, int[] types);

    ISqlTransaction startSqlTransaction();

    String getDatabaseProductName();

    String getDatabaseProductVersion();

    RuntimeException translate(Throwable ex);
}
