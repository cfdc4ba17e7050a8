package com.norsator.symmetric.console.model;

/**
 * The outcome of a validation, such as a password complexity check, with its message.
 */
public class ValidationResult {

    public enum ValidationStatus {
        VALID, INVALID
    }

    private ValidationStatus status;
    private String message;

    public ValidationResult(ValidationStatus status, String message) {
        this.status = status;
        this.message = message;
    }

    public ValidationStatus getStatus() { return status; }
    public String getMessage() { return message; }
}
