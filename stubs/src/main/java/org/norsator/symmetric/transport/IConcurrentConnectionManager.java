// Stand-in for the host engine's manager of concurrent node connections: the white list of nodes always let in.
package org.norsator.symmetric.transport;

public interface IConcurrentConnectionManager {

    String[] getWhiteList();

    void addToWhitelist(String nodeId);

    void removeFromWhiteList(String nodeId);
}
