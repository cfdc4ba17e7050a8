/*
 * Unchecked exception for compare errors, built from a message only.
 */
package com.norsator.symmetric.compare;

public class CompareException extends RuntimeException {
    
    private static final long serialVersionUID = 1L;
    
    public CompareException(String message) {
        super(message);
    }

}
