/*
 * Exception type for this package. Each constructor passes its arguments to the matching
 * SymmetricException constructor, and the class adds no state of its own.
 */
package com.norsator.symmetric.console.remote;

import org.norsator.symmetric.SymmetricException;

public class SymmetricRemoteException extends SymmetricException {
    private static final long serialVersionUID = 1L;

    public SymmetricRemoteException() {
    }

    public SymmetricRemoteException(String message, Object... args) {
        super(message, args);
    }

    public SymmetricRemoteException(String message, Throwable cause, Object... args) {
        super(message, cause, args);
    }

    public SymmetricRemoteException(String message, Throwable cause) {
        super(message, cause);
    }

    public SymmetricRemoteException(Throwable cause) {
        super(cause);
    }

}
