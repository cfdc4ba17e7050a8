/*
 * Worker that installs a module through ModuleManager and then adds each of the module's files to
 * the system class loader's search path. doWork returns true only when the install and every
 * classpath addition succeed. Otherwise it stores the exception in the exception field and returns
 * false. doUI does nothing.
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

public class ModuleInstaller implements InProgressDialog.InProgressWorker<Boolean> {
    final Log logger = LogFactory.getLog(getClass());

    protected String moduleId;

    protected Exception exception;

    public ModuleInstaller(String moduleId) {
        this.moduleId = moduleId;
    }

    @Override
    public Boolean doWork() {
        boolean isSuccess = false;
        try {
            ModuleManager.getInstance().install(moduleId);
            for (String fileName : ModuleManager.getInstance().listFiles(moduleId)) {
                addFileToClasspath(fileName);
            }
            isSuccess = true;
        } catch (Exception e) {
            exception = e;
        }
        return isSuccess;
    }

    @Override
    public void doUI(Boolean isSuccess) {
    }

    protected void addFileToClasspath(String fileName) throws Exception {
        try {
            ClassLoader cl = ClassLoader.getSystemClassLoader();
            Class<?> clazz = cl.getClass();

            // This points into the jar under lib/, resolved against the working directory, with
            // the jar's root as the entry.
            URL url = new URL("jar:file:lib/" + fileName + "!/");

            // The cast requires the system class loader to be a URLClassLoader. If it is not, the
            // ClassCastException is not wrapped here and reaches the catch in doWork.
            for (URL it : Arrays.asList(((URLClassLoader) cl).getURLs())) {
                if (it.equals(url)) {
                    // A URL that is already present is not added again.
                    return;
                }
            }

            // Call the protected addURL of the system class loader's superclass
            Method method = clazz.getSuperclass().getDeclaredMethod("addURL", URL.class);
            method.setAccessible(true);
            method.invoke(cl, url);
        } catch (NoSuchMethodException | IllegalAccessException | MalformedURLException
                | InvocationTargetException e) {
            // Reflection failures are wrapped in a plain Exception, which doWork records.
            throw new Exception(e);
        }
    }
}
