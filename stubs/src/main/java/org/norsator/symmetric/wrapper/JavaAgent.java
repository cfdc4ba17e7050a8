// Stand-in for the host's class-path helper: puts a jar of an installed module on the class path of the
// running program.
package org.norsator.symmetric.wrapper;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.norsator.symmetric.SymmetricException;

public final class JavaAgent {

    private static URLClassLoader moduleLoader;

    private JavaAgent() {
    }

    public static synchronized void addToClassPath(File jarFile) {
        try {
            URL url = jarFile.toURI().toURL();
            moduleLoader = new URLClassLoader(new URL[] { url },
                    moduleLoader != null ? moduleLoader : Thread.currentThread().getContextClassLoader());
            Thread.currentThread().setContextClassLoader(moduleLoader);
        } catch (MalformedURLException e) {
            throw new SymmetricException("Could not add " + jarFile + " to the class path", e);
        }
    }
}
