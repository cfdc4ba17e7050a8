// Stand-in for the host engine's database layer: a trigger's source as one platform holds it.
package org.norsator.db.model;

public class PlatformTrigger {

    private String platformName;
    private String source;

    public PlatformTrigger(String platformName, String source) {
        this.platformName = platformName;
        this.source = source;
    }

    public String getPlatformName() { return platformName; }
    public String getSource() { return source; }
}
