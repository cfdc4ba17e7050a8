// Stand-in for the host engine's optional-module manager: modules are the jar files of the lib folder under the
// home folder; a module is installed from the modules folder (one subfolder per module, holding its jars and a
// "dependencies" file naming other modules) by copying its jars into lib.
package org.norsator.symmetric.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.norsator.extension.IProgressListener;
import org.norsator.symmetric.wrapper.JavaAgent;

public class ModuleManager {

    private static ModuleManager instance;

    private final File modulesDir;

    private final File libDir;

    private ModuleManager(File home) {
        this.modulesDir = new File(home, "modules");
        this.libDir = new File(home, "lib");
    }

    public static synchronized ModuleManager getInstance() throws ModuleException {
        if (instance == null) {
            File home = new File(PropertiesUtil.getHomeDir());
            if (!home.isDirectory()) {
                throw new ModuleException("The home folder " + home + " does not exist");
            }
            instance = new ModuleManager(home);
        }
        return instance;
    }

    private File moduleDir(String id) throws ModuleException {
        File dir = new File(modulesDir, id);
        if (!dir.isDirectory()) {
            throw new ModuleException("Unknown module " + id);
        }
        return dir;
    }

    /** The installed modules: those all of whose jars are in the lib folder. */
    public List<String> list() {
        List<String> list = new ArrayList<String>();
        for (String id : listAll()) {
            try {
                boolean installed = !listFiles(id).isEmpty();
                for (String file : listFiles(id)) {
                    installed &= new File(libDir, file).exists();
                }
                if (installed) {
                    list.add(id);
                }
            } catch (ModuleException e) {
                // a module folder that went away is not listed
            }
        }
        return list;
    }

    public List<String> listAll() {
        String[] names = modulesDir.list((d, name) -> new File(d, name).isDirectory());
        List<String> list = names == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(names));
        Collections.sort(list);
        return list;
    }

    public List<String> listFiles(String id) throws ModuleException {
        String[] names = moduleDir(id).list((d, name) -> name.endsWith(".jar"));
        List<String> list = names == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(names));
        Collections.sort(list);
        return list;
    }

    public List<String> listDependencies(String id) throws ModuleException {
        File file = new File(moduleDir(id), "dependencies");
        try {
            List<String> list = new ArrayList<String>();
            if (file.exists()) {
                for (String line : Files.readAllLines(file.toPath())) {
                    if (!line.trim().isEmpty()) {
                        list.add(line.trim());
                    }
                }
            }
            return list;
        } catch (IOException e) {
            throw new ModuleException("Could not read " + file, e);
        }
    }

    public void install(String id) throws ModuleException {
        install(id, (IProgressListener) null);
    }

    /** Installs the module and those it depends on, telling the listener of each jar copied. */
    public void install(String id, IProgressListener listener) throws ModuleException {
        List<String> modules = new ArrayList<String>();
        collect(id, modules);
        int total = 0;
        for (String module : modules) {
            total += listFiles(module).size();
        }
        int step = 0;
        libDir.mkdirs();
        for (String module : modules) {
            for (String file : copyFiles(module)) {
                if (listener != null) {
                    listener.checkpoint(module, ++step, total);
                }
            }
        }
    }

    /** The module's dependencies, depth first, then the module itself. */
    private void collect(String id, List<String> modules) throws ModuleException {
        if (modules.contains(id)) {
            return;
        }
        for (String dependency : listDependencies(id)) {
            collect(dependency, modules);
        }
        modules.add(id);
    }

    private List<String> copyFiles(String id) throws ModuleException {
        List<String> files = listFiles(id);
        for (String file : files) {
            File target = new File(libDir, file);
            try {
                Files.copy(new File(moduleDir(id), file).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new ModuleException("Could not copy " + file + " into " + libDir, e);
            }
            JavaAgent.addToClassPath(target);
        }
        return files;
    }

    public void upgrade(String id) throws ModuleException {
        install(id);
    }

    public void remove(String id) throws ModuleException {
        for (String file : listFiles(id)) {
            new File(libDir, file).delete();
        }
    }
}
