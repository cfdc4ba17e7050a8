// Stand-in for the host engine's database layer: an unchecked database error.
package org.norsator.db.sql;

import java.sql.SQLException;

public class SqlException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SqlException() {
    }

    public SqlException(String message) {
        super(message);
    }

    public SqlException(Throwable cause) {
        super(cause);
    }

    public SqlException(String message, Throwable cause) {
        super(message, cause);
    }

    public SqlException(SQLException cause) {
        super(cause.getMessage(), cause);
    }

    public int getErrorCode() {
        Throwable cause = getRootCause();
        return cause instanceof SQLException ? ((SQLException) cause).getErrorCode() : -1;
    }

    public String getSqlState() {
        Throwable cause = getRootCause();
        return cause instanceof SQLException ? ((SQLException) cause).getSQLState() : null;
    }

    public Throwable getRootCause() {
        Throwable cause = this;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause;
    }
}
