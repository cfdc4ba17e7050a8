// Stand-in for the host engine's database layer: a failure to work out or run DDL, or to pick a platform.
package org.norsator.db.platform;

public class DdlException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DdlException(String message) {
        super(message);
    }

    public DdlException(Throwable cause) {
        super(cause);
    }

    public DdlException(String message, Throwable cause) {
        super(message, cause);
    }
}
