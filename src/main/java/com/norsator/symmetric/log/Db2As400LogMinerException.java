/*
 * Unchecked exception that Db2As400LogMiner.open throws, wrapping the failure along with the
 * options in its message; each constructor forwards to RuntimeException.
 */
package com.norsator.symmetric.log;

public class Db2As400LogMinerException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public Db2As400LogMinerException() {
        super();
    }

    public Db2As400LogMinerException(String message, Throwable cause) {
        super(message, cause);
    }

    public Db2As400LogMinerException(String message) {
        super(message);
    }

    public Db2As400LogMinerException(Throwable cause) {
        super(cause);
    }

}
