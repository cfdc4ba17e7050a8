/*
 * Unchecked exception created by MariaDBLogMiner.getException; its four constructors pass message
 * and cause straight to RuntimeException.
 */
package com.norsator.symmetric.log;

public class MariaDBLogMinerException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MariaDBLogMinerException() {
    }

    public MariaDBLogMinerException(String message, Throwable cause) {
        super(message, cause);
    }

    public MariaDBLogMinerException(String message) {
        super(message);
    }

    public MariaDBLogMinerException(Throwable cause) {
        super(cause);
    }

}
