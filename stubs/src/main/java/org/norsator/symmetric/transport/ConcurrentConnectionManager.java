// Stand-in for the host engine's manager of concurrent node connections: keeps the white list of nodes always let in.
package org.norsator.symmetric.transport;

import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

public class ConcurrentConnectionManager implements IConcurrentConnectionManager {

    private final Set<String> whiteList = new ConcurrentSkipListSet<>();

    @Override
    public String[] getWhiteList() {
        return whiteList.toArray(new String[0]);
    }

    @Override
    public void addToWhitelist(String nodeId) {
        whiteList.add(nodeId);
    }

    @Override
    public void removeFromWhiteList(String nodeId) {
        whiteList.remove(nodeId);
    }
}
