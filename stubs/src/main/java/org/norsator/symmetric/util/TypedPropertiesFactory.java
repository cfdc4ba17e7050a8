// Stand-in for the host engine's loader of an engine properties file: the defaults of the engine and of the console
// plug-in (class-path resources), then the file's properties, then the ones given in code on top.
package org.norsator.symmetric.util;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ITypedPropertiesFactory;
import org.norsator.symmetric.SymmetricException;

public class TypedPropertiesFactory implements ITypedPropertiesFactory {

    private File propertiesFile;

    private Properties properties;

    public TypedPropertiesFactory() {
    }

    public TypedPropertiesFactory(File propertiesFile, Properties properties) {
        this.propertiesFile = propertiesFile;
        this.properties = properties;
    }

    /** The class-path resources that hold parameter defaults: the engine's and the console plug-in's. */
    static final String[] DEFAULT_RESOURCES = { "/symmetric-default.properties", "/symmetric-console-default.properties" };

    @Override
    public TypedProperties reload() {
        TypedProperties loaded = new TypedProperties();
        for (String resource : DEFAULT_RESOURCES) {
            try (java.io.InputStream in = getClass().getResourceAsStream(resource)) {
                if (in != null) {
                    loaded.load(in);
                }
            } catch (IOException e) {
                throw new SymmetricException("Could not read " + resource, e);
            }
        }
        if (propertiesFile != null) {
            loaded.putAll(reload(propertiesFile));
        }
        if (properties != null) {
            loaded.putAll(properties);
        }
        return loaded;
    }

    @Override
    public TypedProperties reload(File file) {
        TypedProperties loaded = new TypedProperties();
        if (file != null && file.exists()) {
            try (Reader reader = new FileReader(file)) {
                loaded.load(reader);
            } catch (IOException e) {
                throw new SymmetricException("Could not read " + file, e);
            }
        }
        return loaded;
    }

    @Override
    public TypedProperties reload(TypedProperties properties) {
        TypedProperties loaded = reload();
        if (properties != null) {
            loaded.putAll(properties);
        }
        return loaded;
    }

    @Override
    public void save(Properties properties, File file, String comment) throws IOException {
        try (Writer writer = new FileWriter(file)) {
            properties.store(writer, comment);
        }
    }
}
