// Stand-in for the host's service wrapper settings: the conf/sym_service.conf file (key=value lines; each
// wrapper.java.additional line is a JVM option of the server, wrapper.launch.command runs the server).
package org.norsator.symmetric.wrapper;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

public class WrapperConfig {

    private final String home;

    private final File configFile;

    private final String jarFile;

    private final Properties properties = new Properties();

    public WrapperConfig(String home, String configFile, String jarFile) throws IOException {
        this.home = home;
        this.configFile = new File(configFile);
        this.jarFile = jarFile;
        if (this.configFile.exists()) {
            try (Reader reader = new FileReader(this.configFile)) {
                properties.load(reader);
            }
        }
    }

    public String getHome() {
        return home;
    }

    public File getConfigFile() {
        return configFile;
    }

    public String getJarFile() {
        return jarFile;
    }

    public String getName() {
        return properties.getProperty("wrapper.name", "symmetric");
    }

    public String getJavaCommand() {
        return properties.getProperty("wrapper.java.command", "java");
    }

    /** The JVM options: every wrapper.java.additional line, in order of its number. */
    public List<String> getOptions() {
        TreeMap<Integer, String> options = new TreeMap<Integer, String>();
        for (String name : properties.stringPropertyNames()) {
            if (name.startsWith("wrapper.java.additional")) {
                String suffix = name.substring("wrapper.java.additional".length()).replace(".", "");
                int index = suffix.isEmpty() ? 0 : Integer.parseInt(suffix.replaceAll("\\D", "0"));
                options.put(index, properties.getProperty(name));
            }
        }
        return new ArrayList<String>(options.values());
    }

    /** The folder the launch command runs in: wrapper.working.dir, relative to the home folder. */
    public File getWorkingDir() {
        return new File(home, properties.getProperty("wrapper.working.dir", "."));
    }

    /** The command that runs the server: the launch command of the config, run in the home folder. */
    public List<String> getLaunchCommand() {
        List<String> command = new ArrayList<String>();
        String launch = properties.getProperty("wrapper.launch.command");
        if (launch != null) {
            for (String part : launch.trim().split("\\s+")) {
                command.add(part);
            }
        }
        return command;
    }
}
