/*
 * Unchecked exception the MySQL log miner raises for permission, connection, SQL and log-file
 * failures, so callers need not declare it.
 */
package com.norsator.symmetric.log;

public class MySqlLogMinerException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public MySqlLogMinerException() {
        super();
    }

    public MySqlLogMinerException(String message, Throwable cause) {
        super(message, cause);
    }

    public MySqlLogMinerException(String message) {
        super(message);
    }

    public MySqlLogMinerException(Throwable cause) {
        super(cause);
    }
}
