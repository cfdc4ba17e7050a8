/*
 * Supplies one eagerly created ConsoleVersion, built in a static block, whose getArtifactName
 * override reports the artifact name symmetric-pro to the AbstractVersion base.
 */
package com.norsator.symmetric.console.impl;

import org.norsator.util.AbstractVersion;

public class ConsoleVersion extends AbstractVersion {

    static ConsoleVersion instance;

    static {
        instance = new ConsoleVersion();
    }

    @Override
    protected String getArtifactName() {
        return "symmetric-pro";
    }
    
    public static ConsoleVersion getInstance() {
        return instance;
    }
}
