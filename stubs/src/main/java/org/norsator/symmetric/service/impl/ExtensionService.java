// Stand-in for the host engine's extension service: loads the extension points that the class path names in
// META-INF/services/org.norsator.extension.IExtensionPoint (java.util.ServiceLoader), hands the engine to those
// that want it, answers them by type, and keeps the extensions of the extension table. The host's own built-in
// e-mail notification type is added to them.
package org.norsator.symmetric.service.impl;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.SymmetricException;
import org.norsator.symmetric.ext.ExtensionPointMetaData;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.model.Extension;
import org.norsator.symmetric.notification.NotificationTypeEmail;
import org.norsator.symmetric.service.IExtensionService;
import org.norsator.util.SimpleClassCompilerException;

public class ExtensionService extends AbstractService implements IExtensionService {

    private final List<Object> extensionPoints = new CopyOnWriteArrayList<Object>();

    private final Map<Object, String> names = new HashMap<Object, String>();

    public ExtensionService(ISymmetricEngine engine) {
        super(engine);
    }

    /** Loads the extension points named on the class path and hands the engine to the engine-aware ones. */
    public synchronized void refresh() {
        extensionPoints.clear();
        names.clear();
        Iterator<IExtensionPoint> it = ServiceLoader.load(IExtensionPoint.class, getClass().getClassLoader())
                .iterator();
        while (true) {
            try {
                if (!it.hasNext()) {
                    break;
                }
                addExtensionPoint(it.next());
            } catch (ServiceConfigurationError e) {
                log.warn("Could not load an extension point: {}", e.getMessage());
            }
        }
        addExtensionPoint(new NotificationTypeEmail());
        log.info("Loaded {} extension points", extensionPoints.size());
    }

    @Override
    public <T> T getExtensionPoint(Class<T> extensionClass) {
        for (Object extension : extensionPoints) {
            if (extensionClass.isInstance(extension)) {
                return extensionClass.cast(extension);
            }
        }
        return null;
    }

    @Override
    public <T> List<T> getExtensionPointList(Class<T> extensionClass) {
        List<T> list = new ArrayList<T>();
        for (Object extension : extensionPoints) {
            if (extensionClass.isInstance(extension)) {
                list.add(extensionClass.cast(extension));
            }
        }
        return list;
    }

    @Override
    public List<ExtensionPointMetaData> getExtensionPointMetaData() {
        List<ExtensionPointMetaData> list = new ArrayList<ExtensionPointMetaData>();
        for (Object extension : extensionPoints) {
            List<String> types = new ArrayList<String>();
            for (Class<?> type : extension.getClass().getInterfaces()) {
                if (IExtensionPoint.class.isAssignableFrom(type) && type != IExtensionPoint.class
                        && type != IBuiltInExtensionPoint.class) {
                    types.add(type.getSimpleName());
                }
            }
            list.add(new ExtensionPointMetaData(extension, names.get(extension), String.join(", ", types),
                    extension instanceof IBuiltInExtensionPoint, true, extension.getClass().getName()));
        }
        return list;
    }

    @Override
    public void addExtensionPoint(Object extension) {
        addExtensionPoint(extension.getClass().getSimpleName(), extension);
    }

    @Override
    public void addExtensionPoint(String name, Object extension) {
        if (extension instanceof ISymmetricEngineAware) {
            ((ISymmetricEngineAware) extension).setSymmetricEngine(engine);
        }
        extensionPoints.add(extension);
        names.put(extension, name);
    }

    @Override
    public void removeExtensionPoint(Object extension) {
        extensionPoints.remove(extension);
        names.remove(extension);
    }

    @Override
    public List<Extension> getExtensions() {
        return EngineTables.EXTENSION.select(sql(), prefix(), "order by extension_order, extension_id");
    }

    @Override
    public void saveExtension(Extension extension) {
        Date now = new Date();
        if (extension.getCreateTime() == null) {
            extension.setCreateTime(now);
        }
        extension.setLastUpdateTime(now);
        EngineTables.EXTENSION.save(sql(), prefix(), extension);
    }

    @Override
    public void saveExtensionAsCopy(Extension extension) {
        String id = extension.getExtensionId();
        int i = 2;
        while (EngineTables.EXTENSION.selectOne(sql(), prefix(), "where extension_id = ?", id) != null) {
            id = extension.getExtensionId() + "_" + i++;
        }
        extension.setExtensionId(id);
        extension.setCreateTime(null);
        saveExtension(extension);
    }

    @Override
    public void renameExtension(String oldId, Extension extension) {
        deleteExtension(oldId);
        saveExtension(extension);
    }

    @Override
    public void deleteExtension(String extensionId) {
        EngineTables.EXTENSION.delete(sql(), prefix(), "where extension_id = ?", extensionId);
    }

    private static final Pattern CLASS_NAME = Pattern.compile("\\bclass\\s+(\\w+)");

    private static final Pattern PACKAGE_NAME = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE);

    /** Compiles Java source in memory with the platform compiler and returns the class it defines. */
    @Override
    public Object getCompiledClass(String source) throws Exception {
        Matcher classMatcher = CLASS_NAME.matcher(source);
        if (!classMatcher.find()) {
            throw new SymmetricException("No class is declared in the source");
        }
        Matcher packageMatcher = PACKAGE_NAME.matcher(source);
        String className = (packageMatcher.find() ? packageMatcher.group(1) + "." : "") + classMatcher.group(1);
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null) {
            throw new SymmetricException("No Java compiler is available in this runtime");
        }
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
        Map<String, ByteArrayOutputStream> classBytes = new HashMap<String, ByteArrayOutputStream>();
        JavaFileManager fileManager = new ForwardingJavaFileManager<JavaFileManager>(
                compiler.getStandardFileManager(diagnostics, null, null)) {
            @Override
            public JavaFileObject getJavaFileForOutput(Location location, String name, JavaFileObject.Kind kind,
                    FileObject sibling) {
                return new SimpleJavaFileObject(URI.create("mem:///" + name.replace('.', '/') + kind.extension),
                        kind) {
                    @Override
                    public OutputStream openOutputStream() {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        classBytes.put(name, out);
                        return out;
                    }
                };
            }
        };
        JavaFileObject file = new SimpleJavaFileObject(
                URI.create("string:///" + className.replace('.', '/') + JavaFileObject.Kind.SOURCE.extension),
                JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return source;
            }
        };
        List<String> options = Arrays.asList("-classpath", System.getProperty("java.class.path"));
        boolean ok = compiler.getTask(null, fileManager, diagnostics, options, null, Arrays.asList(file)).call();
        if (!ok) {
            throw new SimpleClassCompilerException(diagnostics.getDiagnostics());
        }
        ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                ByteArrayOutputStream out = classBytes.get(name);
                if (out == null) {
                    return super.findClass(name);
                }
                byte[] bytes = out.toByteArray();
                return defineClass(name, bytes, 0, bytes.length);
            }
        };
        return loader.loadClass(className);
    }
}
