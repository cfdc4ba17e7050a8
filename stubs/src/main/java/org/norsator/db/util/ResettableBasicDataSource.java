// Stand-in for the host engine's database layer: the connection pool (commons-dbcp2), which can be closed and opened again.
package org.norsator.db.util;

import java.sql.SQLException;

import org.apache.commons.dbcp2.BasicDataSource;

public class ResettableBasicDataSource extends BasicDataSource {

    private boolean closed;

    public ResettableBasicDataSource() {
    }

    @Override
    public synchronized void close() {
        try {
            super.close();
        } catch (SQLException e) {
            throw new org.norsator.db.sql.SqlException(e);
        }
        closed = true;
    }

    /** Reopens the pool after close(), keeping its settings. */
    @Override
    public synchronized java.sql.Connection getConnection() throws SQLException {
        if (closed) {
            super.restart();
            closed = false;
        }
        return super.getConnection();
    }
}
