// Stand-in for the host engine's loader of an engine properties file.
package org.norsator.symmetric;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.norsator.properties.TypedProperties;

public interface ITypedPropertiesFactory {

    TypedProperties reload();

    TypedProperties reload(File file);

    TypedProperties reload(TypedProperties properties);

    void save(Properties properties, File file, String comment) throws IOException;
}
