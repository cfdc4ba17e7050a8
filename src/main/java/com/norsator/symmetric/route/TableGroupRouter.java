/*
 * Picks which nodes receive a captured row change from the table group hierarchies defined for
 * this router's source and target node group link. Initial loads go to every candidate node.
 * Otherwise TableGroupHelper gives the nodes gaining the row under its new group assignment and
 * the nodes losing it under the old one, and the result is their union. That union is widened for
 * overlapping updates and for deletes that reach no node. The engine must be injected through
 * setSymmetricEngine before routing, and the services are read from it again on every call.
 */
package com.norsator.symmetric.route;

import com.norsator.symmetric.console.model.TableGroupHier;
import com.norsator.symmetric.console.service.ITableGroupService;
import com.norsator.symmetric.console.service.TableGroupHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.DataMetaData;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.route.AbstractDataRouter;
import org.norsator.symmetric.route.IDataRouter;
import org.norsator.symmetric.route.SimpleRouterContext;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Route changes based on the table group assignment triggers.
 */
public class TableGroupRouter extends AbstractDataRouter implements IDataRouter, IBuiltInExtensionPoint, ISymmetricEngineAware {
    
    private final static Logger log = LoggerFactory.getLogger(TableGroupRouter.class);

    ISymmetricEngine engine;
    
    ITableGroupService tableGroupService;
    
    ITriggerRouterService triggerRouterService;
    
    IDatabasePlatform targetPlatform;
    
    BinaryEncoding binaryEncoding;
    
    public Set<String> routeToNodes(SimpleRouterContext context,
            DataMetaData dataMetaData, Set<Node> nodes, boolean initialLoad,
            boolean initialLoadSelectUsed, TriggerRouter triggerRouter) {
        
        // Initial loads skip the hierarchy lookup and return every node in the candidate set.
        if (initialLoad) return toNodeIds(nodes, null);

        // These fields are overwritten on each routed change rather than at injection, so they
        // always reflect the engine's current services.
        tableGroupService = engine.getExtensionService().getExtensionPoint(ITableGroupService.class);
        triggerRouterService = engine.getTriggerRouterService();
        targetPlatform = engine.getSymmetricDialect().getTargetPlatform();
        binaryEncoding = engine.getSymmetricDialect().getBinaryEncoding();
        // Hierarchies are keyed by table name; the lookup tries the fully qualified name first and
        // falls back to the bare table name.
        Map<String, List<TableGroupHier>> tableGroupHierMap  = tableGroupService.getTableGroupHierByTableName(
                triggerRouter.getRouter().getNodeGroupLink().getSourceNodeGroupId(),
                triggerRouter.getRouter().getNodeGroupLink().getTargetNodeGroupId(), false);
        List<TableGroupHier> tableGroupHierList = tableGroupHierMap.get(dataMetaData.getTable().getFullyQualifiedTableName());
        if (tableGroupHierList == null) {
            tableGroupHierList = tableGroupHierMap.get(dataMetaData.getTable().getName());
        }

        TableGroupHelper helper = new TableGroupHelper(engine);

        Set<String> returnNodes = new HashSet<String>();

        // The original Data is kept and put back on dataMetaData after the first helper call and
        // again before returning, so the removal pass and the caller start from the captured row
        // whatever the helper leaves set.
        Data dataCopy = dataMetaData.getData();

        // These are the nodes that should receive the row under its new assignment.
        Set<String> insertNodes = helper.getTargetNodesForNewAssignment(tableGroupHierList, tableGroupHierMap, context, dataMetaData, nodes, initialLoad, initialLoadSelectUsed);
        returnNodes.addAll(insertNodes);
        dataMetaData.setData(dataCopy);
        // These are the nodes the row should be removed from; because both sets go into one
        // HashSet, a node found in both appears once.
        Set<String> deleteNodes = helper.getTargetNodesForAssignmentRemoval(tableGroupHierList, tableGroupHierMap, context, dataMetaData, nodes, initialLoad, initialLoadSelectUsed);
        returnNodes.addAll(deleteNodes);

        // When helper.isOverlap reports the two sets overlap on an update, every candidate not in
        // insertNodes is added. For example, with candidates {A,B,C} and insertNodes {A}, B and C
        // are added.
        if (dataCopy.getDataEventType() == DataEventType.UPDATE &&
                helper.isOverlap(insertNodes, deleteNodes)) {
            log.info("Update captured for table " + dataCopy.getTableName() + " and no nodes were found "
                    + "to remove this data from, sending deletes to all other nodes not part of the new update.");
            // Send to every node that is not already part of the new assignment.
            for (String nodeId : toNodeIds(nodes, null)) {
                if (!insertNodes.contains(nodeId)) {
                    returnNodes.add(nodeId);
                }
            }
        }

        // on delete for the majority of the cases, it's likely the row has been removed.
        // we need to notify everyone.
        if (dataCopy.getDataEventType() == DataEventType.DELETE && returnNodes.size() == 0) {
            // A delete that matched no node falls back to all candidate nodes.
            returnNodes.addAll(toNodeIds(nodes, null));
        }

        dataMetaData.setData(dataCopy);

        return returnNodes;
    }

	/**
	 * Only the engine is stored here; routeToNodes derives every service it needs from it.
	 */
	@Override
	public void setSymmetricEngine(ISymmetricEngine engine) {
		this.engine = engine;
	}
}
