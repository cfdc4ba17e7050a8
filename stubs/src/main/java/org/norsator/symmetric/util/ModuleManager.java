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
        install(id, new ArrayList<String>());
    }

    private void install(String id, List<String> done) throws ModuleException {
        if (done.contains(id)) {
            return;
        }
        done.add(id);
        for (String dependency : listDependencies(id)) {
            install(dependency, done);
        }
        libDir.mkdirs();
        for (String file : listFiles(id)) {
            File target = new File(libDir, file);
            try {
                Files.copy(new File(moduleDir(id), file).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new ModuleException("Could not copy " + file + " into " + libDir, e);
            }
            JavaAgent.addToClassPath(target);
        }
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
