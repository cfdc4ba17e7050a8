package com.norsator.symmetric.log;

/**
 * Thrown when a table lookup is asked for without a database or table name.
 */
public class InvalidTableException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InvalidTableException(String message) {
        super(message);
    }
}
