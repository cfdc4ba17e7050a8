package com.norsator.symmetric.console.authentication;

/**
 * The directory rejected the credentials; isAdmin() tells whether it was the admin (manager)
 * account used for searching rather than the user's own.
 */
public class ConsoleAuthenticationCredentialException extends ConsoleAuthenticationException {

    private static final long serialVersionUID = 1L;

    private final boolean admin;

    public ConsoleAuthenticationCredentialException(String message, boolean admin, Throwable cause) {
        super(message, cause);
        this.admin = admin;
    }

    public boolean isAdmin() {
        return admin;
    }
}
