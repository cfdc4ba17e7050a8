// Stand-in for the host engine's version base class: reads the version of an artifact from its jar manifest or a properties resource.
package org.norsator.util;

import java.io.InputStream;
import java.util.Properties;

public abstract class AbstractVersion {

    private String version;

    protected abstract String getArtifactName();

    /**
     * The version from "/META-INF/<artifact>.version.properties" (key "version"), else the implementation
     * version of the subclass's jar manifest, else "development".
     */
    public String version() {
        if (version == null) {
            String found = null;
            try (InputStream in = getClass().getResourceAsStream("/META-INF/" + getArtifactName() + ".version.properties")) {
                if (in != null) {
                    Properties props = new Properties();
                    props.load(in);
                    found = props.getProperty("version");
                }
            } catch (Exception e) {
                found = null;
            }
            if (found == null) {
                Package pkg = getClass().getPackage();
                found = pkg != null ? pkg.getImplementationVersion() : null;
            }
            version = found != null ? found : "development";
        }
        return version;
    }
}
