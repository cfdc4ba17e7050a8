// Stand-in for the host engine's error of its optional-module manager.
package org.norsator.symmetric.util;

public class ModuleException extends Exception {

    private static final long serialVersionUID = 1L;

    public ModuleException(String message) {
        super(message);
    }

    public ModuleException(String message, Throwable cause) {
        super(message, cause);
    }
}
