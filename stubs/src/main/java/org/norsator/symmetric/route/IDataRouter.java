// Stand-in for the host engine's routing: decides which of the candidate nodes a captured change goes to.
package org.norsator.symmetric.route;

import java.util.Set;

import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.model.DataMetaData;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.TriggerRouter;

public interface IDataRouter extends IExtensionPoint {

    Set<String> routeToNodes(SimpleRouterContext context, DataMetaData dataMetaData, Set<Node> nodes,
            boolean initialLoad, boolean initialLoadSelectUsed, TriggerRouter triggerRouter);

    void contextCommitted(SimpleRouterContext context);

    /** Whether the router takes an expression that configures it. */
    boolean isConfigurable();
}
