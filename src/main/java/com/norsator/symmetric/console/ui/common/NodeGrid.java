/*
 * Adds three sortable columns and joins their headers in a prepended row that carries the title.
 * It then loads every node from the engine's node service, sorted by node id, and selects those
 * whose ids match a preselected node. Without an engine the grid stays empty.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.HeaderRow;
import com.vaadin.flow.component.grid.HeaderRow.HeaderCell;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;

/**
 * Grid of the engine's nodes to pick several from, under a title row that the owner may rename.
 * The nodes handed in start selected. With excludeIdentity the engine's own node is left out.
 */
public class NodeGrid extends Grid<Node> {

    private static final long serialVersionUID = 1L;

    private HeaderCell titleCell;

    public NodeGrid(IUIController controller, List<Node> preselectedNodes, String title, boolean excludeIdentity) {
        setSelectionMode(SelectionMode.MULTI);
        Column<Node> idColumn = addColumn(Node::getNodeId).setHeader(controller.getMessage("Node Id")).setSortable(true);
        Column<Node> groupColumn = addColumn(Node::getNodeGroupId).setHeader(controller.getMessage("Group")).setSortable(true);
        Column<Node> externalIdColumn = addColumn(Node::getExternalId).setHeader(controller.getMessage("External Id"))
                .setSortable(true);
        HeaderRow titleRow = prependHeaderRow();
        // The joined cell spans all three columns and is kept so owners can retitle it through
        // getTitleCell.
        titleCell = titleRow.join(idColumn, groupColumn, externalIdColumn);
        titleCell.setText(title);

        List<Node> nodes = new ArrayList<>();
        ISymmetricEngine engine = controller.getSymmetricEngine();
        if (engine != null) {
            Node identity = engine.getNodeService().findIdentity();
            for (Node node : engine.getNodeService().findAllNodes()) {
                // A node is kept unless exclusion is on and its id equals the identity's id. With
                // no identity, every node is kept.
                if (!excludeIdentity || identity == null || !node.getNodeId().equals(identity.getNodeId())) {
                    nodes.add(node);
                }
            }
        }
        nodes.sort(Comparator.comparing(Node::getNodeId));
        setItems(nodes);
        if (preselectedNodes != null) {
            for (Node node : nodes) {
                for (Node preselected : preselectedNodes) {
                    // Matching is by node id, not by object, so preselected nodes from another
                    // lookup still select the grid's own instances. Null entries are skipped, and
                    // ids not in the grid select nothing.
                    if (preselected != null && node.getNodeId().equals(preselected.getNodeId())) {
                        select(node);
                    }
                }
            }
        }
        setWidthFull();
    }

    public HeaderCell getTitleCell() {
        return titleCell;
    }

}
