// Stand-in for the host engine as the server runs it: an engine made from one file of the engines folder.
package org.norsator.symmetric.web;

import java.io.File;
import java.util.Properties;

import org.norsator.symmetric.ClientSymmetricEngine;

public class ServerSymmetricEngine extends ClientSymmetricEngine {

    public ServerSymmetricEngine(File propertiesFile) {
        super(propertiesFile, true);
    }

    public ServerSymmetricEngine(Properties properties) {
        super(properties, true);
    }
}
