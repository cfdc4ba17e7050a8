/*
 * Worker for the in-progress dialog that installs a module through ModuleManager and then adds
 * each jar listed for that module to the system class loader. doWork returns true only if
 * installation and every classpath addition succeed. Otherwise it keeps the exception in a field
 * and returns false. doUI does nothing with the result.
 */
package com.norsator.symmetric.console.ui.common;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.norsator.symmetric.util.ModuleManager;

public class BackgroundWorker implements InProgressDialog.InProgressWorker<Boolean> {
    
    final Log logger = LogFactory.getLog(getClass());

    protected String moduleId;
    
    protected Exception exception;

    public BackgroundWorker(String moduleId)  {
        this.moduleId = moduleId;
    }

    @Override
    public Boolean doWork() {
        boolean isSuccess = false;

        try {
            ModuleManager.getInstance().install(moduleId);
            for (String jar : ModuleManager.getInstance().listFiles(moduleId)) {
                addFileToClasspath(jar);
            }
            isSuccess = true;
        } catch (Exception ex) {
            this.exception = ex;
        }

        return isSuccess;
    }

    @Override
    public void doUI(Boolean result) {

    }
    
    protected void addFileToClasspath(String filename) throws Exception {
        try {
            ClassLoader cl = ClassLoader.getSystemClassLoader();

            Class<?> clazz = cl.getClass();
            // The jar is resolved under a relative lib directory. For example, "x.jar" becomes
            // "jar:file:lib/x.jar!/" on a system whose separator is "/".
            URL newJar = new URL("jar:file:lib" + File.separator + filename + "!/");

            // Skip jars that are already on the classpath
            for (URL url : Arrays.asList(((URLClassLoader) cl).getURLs())) {
                if (url.equals(newJar)) {
                    return;
                }
            }

            // addURL is looked up on the loader class's superclass and made accessible, then
            // invoked reflectively to append the jar.
            Method method = clazz.getSuperclass().getDeclaredMethod("addURL", new Class[] { URL.class });
            method.setAccessible(true);
            method.invoke(cl, newJar);

        } catch (NoSuchMethodException | IllegalAccessException | MalformedURLException | InvocationTargetException e) {
            // These reflection and URL failures are wrapped in a plain Exception, which doWork
            // stores.
            throw new Exception(e);
        }
    }
}
