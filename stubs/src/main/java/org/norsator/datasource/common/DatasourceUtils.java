// Stand-in for the host's datasource library: JDBC helpers.
package org.norsator.datasource.common;

import java.sql.Connection;
import java.sql.SQLException;

public class DatasourceUtils {

    private DatasourceUtils() {
    }

    /** Closes the connection; a failure to close is of no further use to the caller and is dropped. */
    public static void close(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                // nothing left to do with a connection that does not close
            }
        }
    }
}
