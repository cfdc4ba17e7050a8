// Stand-in for the host engine's unchecked exception; a message may carry String.format arguments.
package org.norsator.symmetric;

public class SymmetricException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SymmetricException() {
        super();
    }

    public SymmetricException(String message) {
        super(message);
    }

    public SymmetricException(Throwable cause) {
        super(cause);
    }

    public SymmetricException(String message, Throwable cause) {
        super(message, cause);
    }

    public SymmetricException(String message, Object... args) {
        super(args == null || args.length == 0 ? message : String.format(message, args));
    }

    public SymmetricException(String message, Throwable cause, Object... args) {
        super(args == null || args.length == 0 ? message : String.format(message, args), cause);
    }

    public SymmetricException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
