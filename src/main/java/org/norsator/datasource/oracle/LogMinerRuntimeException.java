/*
 * Unchecked exception that the parsing code and OracleLogRow raise for malformed input,
 * unsupported operations and query failures; its constructors only forward to RuntimeException.
 */
package org.norsator.datasource.oracle;

import org.norsator.datasource.common.*;

public class LogMinerRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public LogMinerRuntimeException() {
        super();
    }

    public LogMinerRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public LogMinerRuntimeException(String message) {
        super(message);
    }

    public LogMinerRuntimeException(Throwable cause) {
        super(cause);
    }

}
