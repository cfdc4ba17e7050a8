// Stand-in for the host engine's database layer: a cursor over an open JDBC result set.
package org.norsator.db.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class JdbcSqlReadCursor<T> implements ISqlReadCursor<T> {

    private final JdbcSqlTemplate template;
    private final ISqlRowMapper<T> mapper;
    private Connection connection;
    private PreparedStatement statement;
    private ResultSet rs;

    public JdbcSqlReadCursor(JdbcSqlTemplate template, ISqlRowMapper<T> mapper, String sql, Object[] args, int[] types) {
        this.template = template;
        this.mapper = mapper;
        try {
            connection = template.getDataSource().getConnection();
            statement = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            statement.setFetchSize(template.getSettings().getFetchSize());
            if (template.getSettings().getQueryTimeout() > 0) {
                statement.setQueryTimeout(template.getSettings().getQueryTimeout());
            }
            JdbcUtils.setValues(statement, args, types);
            rs = statement.executeQuery();
        } catch (SQLException e) {
            close();
            throw template.translate(sql, e);
        }
    }

    public T next() {
        try {
            while (rs.next()) {
                T value = mapper.mapRow(JdbcUtils.readRow(rs, template.getLobHandler(),
                        template.getSettings().isReadStringsAsBytes()));
                if (value != null) {
                    return value;
                }
            }
            return null;
        } catch (SQLException e) {
            throw template.translate(e);
        }
    }

    public void close() {
        JdbcSqlTemplate.close(rs);
        JdbcSqlTemplate.close(statement);
        JdbcSqlTemplate.close(connection);
        rs = null;
        statement = null;
        connection = null;
    }
}
