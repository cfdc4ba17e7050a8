// Stand-in for the host engine's database layer: a JDBC transaction on one connection, with optional batching.
package org.norsator.db.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class JdbcSqlTransaction implements ISqlTransaction {

    protected JdbcSqlTemplate template;
    protected Connection connection;
    protected boolean oldAutoCommit;
    protected boolean inBatchMode;
    protected int batchSize;
    protected String psql;
    protected PreparedStatement pstmt;
    protected List<Object> markers = new ArrayList<Object>();

    public JdbcSqlTransaction(JdbcSqlTemplate template) {
        this.template = template;
        this.batchSize = template.getSettings().getBatchSize();
        try {
            connection = template.getDataSource().getConnection();
            oldAutoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw template.translate(e);
        }
    }

    public Connection getConnection() { return connection; }
    public boolean isInBatchMode() { return inBatchMode; }

    public void setInBatchMode(boolean inBatchMode) {
        if (this.inBatchMode && !inBatchMode) {
            flush();
        }
        this.inBatchMode = inBatchMode;
    }

    public int getBatchSize() { return batchSize; }
    public void setBatchSize(int batchSize) { this.batchSize = batchSize; }

    public int prepareAndExecute(String sql, Object... args) {
        return prepareAndExecute(sql, args, null);
    }

    public int prepareAndExecute(String sql, Object[] args, int[] types) {
        if (args == null || args.length == 0) {
            try (Statement st = connection.createStatement()) {
                template.applyTimeout(st);
                return st.executeUpdate(sql);
            } catch (SQLException e) {
                throw template.translate(sql, e);
            }
        }
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            template.applyTimeout(ps);
            JdbcUtils.setValues(ps, args, types);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw template.translate(sql, e);
        }
    }

    public void prepare(String sql) {
        flush();
        JdbcSqlTemplate.close(pstmt);
        try {
            psql = sql;
            pstmt = connection.prepareStatement(sql);
        } catch (SQLException e) {
            throw template.translate(sql, e);
        }
    }

    /** Runs the prepared statement with the values, or queues them when in batch mode. */
    public int addRow(Object marker, Object[] values, int[] types) {
        if (pstmt == null) {
            throw new IllegalStateException("No statement was prepared");
        }
        try {
            JdbcUtils.setValues(pstmt, values, types);
            if (inBatchMode) {
                pstmt.addBatch();
                markers.add(marker);
                if (markers.size() >= batchSize) {
                    return flush();
                }
                return 0;
            }
            return pstmt.executeUpdate();
        } catch (SQLException e) {
            throw template.translate(psql, e);
        }
    }

    public int flush() {
        int rows = 0;
        if (pstmt != null && !markers.isEmpty()) {
            try {
                for (int count : pstmt.executeBatch()) {
                    rows += Math.max(count, 0);
                }
            } catch (SQLException e) {
                throw template.translate(psql, e);
            } finally {
                markers.clear();
            }
        }
        return rows;
    }

    public void commit() {
        try {
            flush();
            connection.commit();
        } catch (SQLException e) {
            throw template.translate(e);
        }
    }

    public void rollback() {
        markers.clear();
        try {
            connection.rollback();
        } catch (SQLException e) {
            throw template.translate(e);
        }
    }

    public void close() {
        JdbcSqlTemplate.close(pstmt);
        pstmt = null;
        if (connection != null) {
            try {
                // switching back to auto-commit commits work that was neither committed nor rolled back (JDBC)
                connection.setAutoCommit(oldAutoCommit);
            } catch (SQLException e) {
                // the connection is closed below in any case
            }
            JdbcSqlTemplate.close(connection);
            connection = null;
        }
    }
}
