/*
 * Unchecked exception that carries a plain message for license failures.
 */
package com.norsator.symmetric.console.impl;

public class LicenseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LicenseException(String message) {
        super(message);
    }

}
