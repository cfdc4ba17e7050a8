// Stand-in for the host engine's exception helpers.
package org.norsator.util;

import java.sql.SQLException;

public class ExceptionUtils {

    /** The first SQLException in the cause chain, or null. */
    public static SQLException unwrapSqlException(Throwable e) {
        Throwable t = e;
        while (t != null) {
            if (t instanceof SQLException) {
                return (SQLException) t;
            }
            if (t.getCause() == t) {
                break;
            }
            t = t.getCause();
        }
        return null;
    }
}
