package com.norsator.symmetric.console.authentication;

/**
 * The directory server could not be reached.
 */
public class ConsoleAuthenticationConnectionException extends ConsoleAuthenticationException {

    private static final long serialVersionUID = 1L;

    public ConsoleAuthenticationConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
