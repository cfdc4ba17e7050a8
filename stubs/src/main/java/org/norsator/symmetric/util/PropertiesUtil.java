// Stand-in for the host engine's lookup of engine properties files: the engines folder under the home folder
// (AppUtils.getSymHome()) and the file whose engine.name matches.
package org.norsator.symmetric.util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ITypedPropertiesFactory;
import org.norsator.util.AppUtils;

public final class PropertiesUtil {

    private PropertiesUtil() {
    }

    public static String getHomeDir() {
        return AppUtils.getSymHome();
    }

    public static String getEnginesDir() {
        String dir = System.getProperty("symmetric.engines.dir");
        return StringUtils.isBlank(dir) ? getHomeDir() + File.separator + "engines" : dir;
    }

    public static ITypedPropertiesFactory createTypedPropertiesFactory(File propertiesFile,
            TypedProperties properties) {
        return new TypedPropertiesFactory(propertiesFile, properties);
    }

    public static File findPropertiesFileForEngineWithName(String engineName) {
        return findPropertiesFileForEngineWithName(engineName, null);
    }

    /** The properties file in the engines folder whose engine.name (after ${...} replacement) is the name. */
    public static File findPropertiesFileForEngineWithName(String engineName, Map<String, String> replacements) {
        File[] files = new File(getEnginesDir()).listFiles((dir, name) -> name.endsWith(".properties"));
        if (files == null || engineName == null) {
            return null;
        }
        for (File file : files) {
            Properties properties = new Properties();
            try (Reader reader = new FileReader(file)) {
                properties.load(reader);
            } catch (IOException e) {
                continue;
            }
            String name = properties.getProperty("engine.name");
            if (name != null && replacements != null) {
                for (Map.Entry<String, String> entry : replacements.entrySet()) {
                    name = name.replace("${" + entry.getKey() + "}", StringUtils.defaultString(entry.getValue()));
                }
            }
            if (engineName.equals(name)) {
                return file;
            }
        }
        return null;
    }
}
