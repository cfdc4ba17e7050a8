// Stand-in for the host engine's database layer: a database's product name, version and JDBC subprotocol.
package org.norsator.db.platform;

public class DatabaseVersion {

    private String name;
    private String version;
    private String protocol;

    public DatabaseVersion(String name, String version, String protocol) {
        this.name = name;
        this.version = version;
        this.protocol = protocol;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getProtocol() { return protocol; }
    public void setProtocol(String protocol) { this.protocol = protocol; }

    @Override
    public String toString() {
        return name + " " + version + " (" + protocol + ")";
    }
}
