/*
 * Unchecked exception for a fatal compare error, with an optional flag saying the compare should
 * be cancelled.
 */
package com.norsator.symmetric.compare;

public class CompareFatalException extends RuntimeException {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Stays false unless the two-argument constructor sets it.
     */
    protected boolean shouldCancel;

    public CompareFatalException(String message) {
        super(message);
    }
    
    public CompareFatalException(String message, boolean shouldCancel) {
        super(message);
        this.shouldCancel = shouldCancel;
    }

    public boolean isShouldCancel() {
        return shouldCancel;
    }
    
}
