// Stand-in for the host engine's unchecked wrapper of I/O errors.
package org.norsator.exception;

public class IoException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public IoException(String message) {
        super(message);
    }

    public IoException(Throwable cause) {
        super(cause);
    }
}
