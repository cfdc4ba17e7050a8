/*
 * Provides one shared instance, created when the class loads, whose getArtifactName gives its
 * AbstractVersion base a fixed artifact name.
 */
package com.norsator.symmetric.console;

import org.norsator.util.AbstractVersion;

public class ConsoleVersion extends AbstractVersion {

    static ConsoleVersion instance = new ConsoleVersion();

    @Override
    protected String getArtifactName() {
        return "symmetric-pro";
    }    
    
    public static ConsoleVersion getVersion() {
        return instance;
    }      
    
}
