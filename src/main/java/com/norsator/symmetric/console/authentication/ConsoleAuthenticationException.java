package com.norsator.symmetric.console.authentication;

/**
 * A console login could not be checked by an external authenticator (LDAP, SAML, OAuth 2).
 */
public class ConsoleAuthenticationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ConsoleAuthenticationException(String message) {
        super(message);
    }

    public ConsoleAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
