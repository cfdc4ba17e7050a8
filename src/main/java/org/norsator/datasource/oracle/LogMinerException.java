package org.norsator.datasource.oracle;

import org.norsator.datasource.common.*;

/**
 * Checked exception; getState logs it and moves to the next log row instead of stopping.
 */
public class LogMinerException extends Exception {

    private static final long serialVersionUID = 1l;

    /**
     * Constructor for LogMinerException.
     *
     * @param message
     */
    public LogMinerException(String message) {
        super(message);
    }

    /*
     * Constructor for LogMinerException.
     *
     * @param e
     */
    public LogMinerException(Throwable e) {
        super(e);
    }

    /*
     * Constructor for LogMinerException.
     *
     * @param message
     * @param e
     */
    public LogMinerException(String message, Throwable e) {
        super(message, e);
    }

}
