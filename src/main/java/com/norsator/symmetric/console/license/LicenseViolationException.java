/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.norsator.symmetric.console.license;

public class LicenseViolationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LicenseViolationException(String message) {
        super(message);
    }
}
