/*
 * Signals a failure while building PostgreSQL binary COPY data; the writer wraps the cause of a
 * failed IOException (or the IOException itself when it has no cause), and the seconds conversion
 * throws it for timestamps below its supported range.
 */
package com.norsator.symmetric.db.bulk;

import org.norsator.symmetric.SymmetricException;

public class PostgresBulkCopyBinaryWriteException extends SymmetricException {
    /**
     * Unique identifier (required for serialization).
     */
    private static final long serialVersionUID = 1L;

    public PostgresBulkCopyBinaryWriteException(String message) {
        super(message);
    }

    public PostgresBulkCopyBinaryWriteException() {
        super();
    }

    public PostgresBulkCopyBinaryWriteException(String message, Throwable cause) {
        super(message, cause);
    }

    public PostgresBulkCopyBinaryWriteException(Throwable cause) {
        super(cause);
    }

    /**
     * Passes the suppression and writable-stack-trace switches straight to the parent exception.
     */
    public PostgresBulkCopyBinaryWriteException(String message, Throwable cause,
            boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
