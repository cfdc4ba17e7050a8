// Stand-in for the host engine made from properties (or a properties file) in the same process.
package org.norsator.symmetric;

import java.io.File;
import java.util.Properties;

public class ClientSymmetricEngine extends AbstractSymmetricEngine {

    public ClientSymmetricEngine(Properties properties, boolean registerEngine) {
        super(properties, null, registerEngine);
    }

    public ClientSymmetricEngine(File propertiesFile) {
        super(null, propertiesFile, true);
    }

    public ClientSymmetricEngine(File propertiesFile, boolean registerEngine) {
        super(null, propertiesFile, registerEngine);
    }
}
