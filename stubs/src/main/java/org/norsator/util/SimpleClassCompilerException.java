// Stand-in for the host engine's error of its in-memory Java compiler, carrying the compiler's diagnostics.
package org.norsator.util;

import java.util.List;

import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

public class SimpleClassCompilerException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final List<Diagnostic<? extends JavaFileObject>> diagnostics;

    public SimpleClassCompilerException(List<Diagnostic<? extends JavaFileObject>> diagnostics) {
        super("Compilation failed");
        this.diagnostics = diagnostics;
    }

    public List<Diagnostic<? extends JavaFileObject>> getDiagnostics() {
        return diagnostics;
    }
}
