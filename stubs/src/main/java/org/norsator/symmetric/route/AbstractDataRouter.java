// Stand-in for the host engine's routing: what data routers share, turning nodes into node ids.
package org.norsator.symmetric.route;

import java.util.HashSet;
import java.util.Set;

import org.norsator.symmetric.model.Node;

public abstract class AbstractDataRouter implements IDataRouter {

    /** The ids of the nodes, with the ids of the given set added to them when not null. */
    protected Set<String> toNodeIds(Set<Node> nodes, Set<String> nodeIds) {
        Set<String> ids = nodeIds == null ? new HashSet<>() : nodeIds;
        if (nodes != null) {
            for (Node node : nodes) {
                ids.add(node.getNodeId());
            }
        }
        return ids;
    }

    public void contextCommitted(SimpleRouterContext context) {
    }

    public boolean isConfigurable() {
        return true;
    }
}
