// Stand-in for the host engine's routing: the base of routers written in Java by the user; it sends a change to every candidate node unless a subclass decides otherwise.
package org.norsator.symmetric.route;

import java.util.Set;

import org.norsator.symmetric.model.DataMetaData;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.TriggerRouter;

public class JavaDataRouter extends AbstractDataRouter {

    public Set<String> routeToNodes(SimpleRouterContext context, DataMetaData dataMetaData, Set<Node> nodes,
            boolean initialLoad, boolean initialLoadSelectUsed, TriggerRouter triggerRouter) {
        return toNodeIds(nodes, null);
    }
}
