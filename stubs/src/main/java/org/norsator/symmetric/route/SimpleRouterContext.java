// Stand-in for the host engine's routing: what one routing pass shares (channel, node, named values, statistics).
package org.norsator.symmetric.route;

import java.util.HashMap;
import java.util.Map;

import org.norsator.symmetric.model.NodeChannel;

public class SimpleRouterContext {

    protected String nodeId;

    protected NodeChannel channel;

    protected Map<String, Object> contextCache = new HashMap<>();

    protected boolean encountedTransactionBoundary = false;

    protected Map<String, Long> stats = new HashMap<>();

    public SimpleRouterContext() {
    }

    public SimpleRouterContext(String nodeId, NodeChannel channel) {
        this.nodeId = nodeId;
        this.channel = channel;
    }

    public String getNodeId() {
        return nodeId;
    }

    public NodeChannel getChannel() {
        return channel;
    }

    public Map<String, Object> getContextCache() {
        return contextCache;
    }

    public boolean isEncountedTransactionBoundary() {
        return encountedTransactionBoundary;
    }

    public void setEncountedTransactionBoundary(boolean encountedTransactionBoundary) {
        this.encountedTransactionBoundary = encountedTransactionBoundary;
    }

    public void incrementStat(long amount, String name) {
        stats.merge(name, amount, Long::sum);
    }

    public long getStat(String name) {
        return stats.getOrDefault(name, 0L);
    }
}
