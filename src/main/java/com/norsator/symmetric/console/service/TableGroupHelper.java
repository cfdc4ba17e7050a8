/*
 * Used while routing to pick target nodes for a changed row. Each public entry point chooses which
 * side of the row to read, new or old, and hands off to findAssignedNodes. That method resolves
 * each hierarchy through findRootAssignment, which runs one select per hierarchy level against the
 * target database platform. The engine is the only state held, and nothing is cached between
 * calls, so each lookup costs one query per level it climbs.
 */
package com.norsator.symmetric.console.service;

import com.norsator.symmetric.console.model.TableGroup;
import com.norsator.symmetric.console.model.TableGroupHier;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norsator.db.sql.Row;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.DataMetaData;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.route.SimpleRouterContext;

/**
 * Works out which nodes a changed row of an ASSIGNMENT table group is assigned to. The row is
 * followed up its hierarchy (its local columns equal its parent's parent columns) to the root
 * row, whose primary column holds the node's external id or node id. New data gives the nodes
 * that gain the row; old data the nodes that lose it. Other writer types go to every node.
 */
public class TableGroupHelper {

    protected ISymmetricEngine engine;

    public TableGroupHelper(ISymmetricEngine engine) {
        this.engine = engine;
    }

    public Set<String> getTargetNodesForNewAssignment(List<TableGroupHier> tableGroupHiers,
            Map<String, List<TableGroupHier>> tableGroupHierByTableName, SimpleRouterContext context,
            DataMetaData dataMetaData, Set<Node> nodes, boolean initialLoad, boolean initialLoadSelectUsed) {
        Data data = dataMetaData.getData();
        // A delete carries no new row image, so no node gains the row.
        if (data.getDataEventType() == DataEventType.DELETE) {
            return new HashSet<String>();
        }
        // Passing true sends the row to every given node for hierarchies whose group is missing or
        // not ASSIGNMENT.
        return findAssignedNodes(tableGroupHiers, data, CsvData.ROW_DATA, nodes, true);
    }

    public Set<String> getTargetNodesForAssignmentRemoval(List<TableGroupHier> tableGroupHiers,
            Map<String, List<TableGroupHier>> tableGroupHierByTableName, SimpleRouterContext context,
            DataMetaData dataMetaData, Set<Node> nodes, boolean initialLoad, boolean initialLoadSelectUsed) {
        Data data = dataMetaData.getData();
        // An insert carries no old row image, so no node loses the row.
        if (data.getDataEventType() == DataEventType.INSERT) {
            return new HashSet<String>();
        }
        // Passing false keeps non-assignment hierarchies from naming any node as losing the row.
        return findAssignedNodes(tableGroupHiers, data, CsvData.OLD_DATA, nodes, false);
    }

    /**
     * True when the two sets share a node.
     */
    public boolean isOverlap(Set<String> nodeIds, Set<String> otherNodeIds) {
        for (String nodeId : nodeIds) {
            if (otherNodeIds.contains(nodeId)) {
                return true;
            }
        }
        return false;
    }

    protected Set<String> findAssignedNodes(List<TableGroupHier> tableGroupHiers, Data data, String dataType,
            Set<Node> nodes, boolean allWhenNotAssignment) {
        Set<String> nodeIds = new HashSet<String>();
        // A null hierarchy list yields an empty set, not every node.
        if (tableGroupHiers == null) {
            return nodeIds;
        }
        for (TableGroupHier hier : tableGroupHiers) {
            if (hier.getTableGroup() == null || hier.getTableGroup().getWriterType() != TableGroup.WriterType.ASSIGNMENT) {
                if (allWhenNotAssignment) {
                    for (Node node : nodes) {
                        nodeIds.add(node.getNodeId());
                    }
                }
                continue;
            }
            // The row's values are keyed by the trigger history's parsed column names and read
            // from the requested side, new or old. They are rebuilt for each hierarchy.
            Map<String, String> values = data.toColumnNameValuePairs(data.getTriggerHistory().getParsedColumnNames(),
                    dataType);
            String assignment = findRootAssignment(hier, values);
            if (assignment != null) {
                for (Node node : nodes) {
                    // A root value matches a node by external id or by node id. For example, root
                    // value "store-1" selects every node whose external id or node id is
                    // "store-1".
                    if (assignment.equals(node.getExternalId()) || assignment.equals(node.getNodeId())) {
                        nodeIds.add(node.getNodeId());
                    }
                }
            }
        }
        return nodeIds;
    }

    protected String findRootAssignment(TableGroupHier hier, Map<String, String> values) {
        TableGroupHier current = hier;
        Map<String, String> currentValues = values;
        int depth = 0;
        // Climbs one parent per pass and stops at the top hierarchy or when a level finds no row.
        // The depth counter caps the climb at 100 queries, so a cycle in the parent links cannot
        // loop forever.
        while (current.getParent() != null && currentValues != null && depth++ < 100) {
            TableGroupHier parent = current.getParent();
            String[] local = current.getParsedLocalColumnNames();
            String[] parentColumns = current.getParsedParentColumnNames();
            StringBuilder sql = new StringBuilder("select * from ").append(parent.getTable().getFullyQualifiedTableName())
                    .append(" where ");
            // Builds one equality per column pair, binding the child's local column values to the
            // parent's parent columns. For example, local store_id and parent id give "select *
            // from store where id = ?" with the row's store_id bound.
            Object[] args = new Object[local.length];
            for (int i = 0; i < local.length && i < parentColumns.length; i++) {
                sql.append(i > 0 ? " and " : "").append(parentColumns[i]).append(" = ?");
                args[i] = currentValues.get(local[i]);
            }
            List<Row> rows = engine.getTargetDialect().getPlatform().getSqlTemplate().query(sql.toString(), args, (int[]) null);
            // Cleared before reading the result, so a level with no matching row ends the walk and
            // the method returns null.
            currentValues = null;
            if (!rows.isEmpty()) {
                currentValues = new HashMap<String, String>();
                // Only the first matching parent row is used. Its values become strings so the
                // root lookup compares them as text with node ids.
                for (Map.Entry<String, Object> entry : rows.get(0).entrySet()) {
                    currentValues.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
                }
            }
            current = parent;
        }
        // Reads the primary column of the hierarchy where the walk stopped. With no values or no
        // primary column, there is no assignment.
        String[] primary = current.getParsedPrimaryColumnNames();
        if (currentValues == null || primary.length == 0) {
            return null;
        }
        String value = currentValues.get(primary[0]);
        if (value == null) {
            // If the exact key is absent, a case-insensitive scan handles drivers that return
            // column names in another case. For example, primary "NODE_ID" finds key "node_id". If
            // several keys match, the last one wins.
            for (Map.Entry<String, String> entry : currentValues.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(primary[0])) {
                    value = entry.getValue();
                }
            }
        }
        return value;
    }
}
