package com.norsator.symmetric.console.model;

/**
 * A validation failure whose message is shown to the user as it is.
 */
public class ValidationMessageException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ValidationMessageException(String message) {
        super(message);
    }
}
