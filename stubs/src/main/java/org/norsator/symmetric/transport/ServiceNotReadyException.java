// Stand-in for the host engine's signal that a node's service can't take a request yet and it is to be tried again later.
package org.norsator.symmetric.transport;

public class ServiceNotReadyException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ServiceNotReadyException() {
        super("Service not ready");
    }

    public ServiceNotReadyException(String message) {
        super(message);
    }
}
