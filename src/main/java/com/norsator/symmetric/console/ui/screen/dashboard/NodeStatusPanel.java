/*
 * Loads the node list from the console service's sync summary and rates each node with getStatus,
 * which drives both the icon column and the header count. The constructor builds the columns
 * first, then calls refreshData and refreshUI. refreshData only replaces the node list and
 * refreshUI pushes it to the grid and recounts, so new data shows only after refreshUI runs.
 * clearData empties the list, but the grid keeps its rows until the next refreshUI.
 */
package com.norsator.symmetric.console.ui.screen.dashboard;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;

/**
 * "Node Status" dashboard panel: every node of the network with its state. A node with batches in
 * error is in error; one that has never synced, or not within the last hour, is behind; the
 * others are syncing. The header counts the syncing nodes.
 */
public class NodeStatusPanel extends AbstractDashboardPanel {

    private static final long serialVersionUID = 1L;

    /**
     * One hour: 60 * 60 * 1000 = 3,600,000 ms.
     */
    static final long BEHIND_MS = 60 * 60 * 1000L;

    static final String STATUS_ERROR = "Error";

    static final String STATUS_BEHIND = "Behind";

    static final String STATUS_OK = "Syncing";

    private List<Node> nodes = new ArrayList<>();

    private Grid<Node> grid = new Grid<>();

    private Span summarySpan = new Span();

    public NodeStatusPanel(IUIController controller) {
        super("Node Status", controller);
        content.add(buildHeader("Node Status", summarySpan, new Icon(VaadinIcon.SITEMAP)));
        grid.addComponentColumn(node -> {
            // The status is worked out again each time a cell renders, with its own current time,
            // so an icon can differ from the header count taken earlier in refreshUI.
            String status = getStatus(node, new Date());
            // Error is tested first, then behind, and any other status gets the check icon.
            Icon icon = STATUS_ERROR.equals(status) ? VaadinIcon.EXCLAMATION_CIRCLE.create()
                    : STATUS_BEHIND.equals(status) ? VaadinIcon.CLOCK.create() : VaadinIcon.CHECK_CIRCLE.create();
            icon.setColor(STATUS_ERROR.equals(status) ? "var(--lumo-error-color)"
                    : STATUS_BEHIND.equals(status) ? "var(--lumo-warning-color, orange)" : "var(--lumo-success-color)");
            // The title attribute shows the status word as a tooltip.
            icon.getElement().setAttribute("title", status);
            return icon;
        }).setHeader("").setFlexGrow(0).setWidth("50px");
        grid.addColumn(Node::getNodeId).setHeader("Node").setFlexGrow(1);
        grid.addColumn(Node::getNodeGroupId).setHeader("Group").setFlexGrow(1);
        grid.addColumn(Node::getDataRowsToSendCount).setHeader("Rows to Send").setFlexGrow(1);
        grid.addColumn(Node::getBatchInErrorCount).setHeader("In Error").setFlexGrow(1);
        // A null sync date shows "Never", which getStatus also treats as behind. Otherwise the age
        // is measured from render time.
        grid.addColumn(node -> node.getLastSuccessfulSyncDate() == null ? "Never"
                : UiUtils.formatDurationLargestUnitOnlyShort(new Date().getTime() - node.getLastSuccessfulSyncDate().getTime())
                        + " ago").setHeader("Last Sync").setFlexGrow(1);
        grid.addClassName("grid-no-borders");
        grid.setSizeFull();
        content.addAndExpand(grid);
        refreshData(controller.getSymmetricEngine());
        refreshUI();
    }

    /**
     * The state of a node at the given time.
     */
    static String getStatus(Node node, Date now) {
        // Errors outrank age, so a node with 2 failed batches and a sync two hours old is Error,
        // not Behind.
        if (node.getBatchInErrorCount() > 0) {
            return STATUS_ERROR;
        }
        Date lastSync = node.getLastSuccessfulSyncDate();
        // The test is strictly greater, so a sync exactly 3,600,000 ms old is still Syncing and
        // one 3,600,001 ms old is Behind.
        if (lastSync == null || now.getTime() - lastSync.getTime() > BEHIND_MS) {
            return STATUS_BEHIND;
        }
        return STATUS_OK;
    }

    @Override
    public void clearData() {
        nodes = new ArrayList<>();
    }

    @Override
    public void refreshData(ISymmetricEngine engine) {
        // With a null engine the previous list is kept. The summary is read through the
        // controller, not the engine argument.
        if (engine != null) {
            nodes = controller.getProConsoleService().getNodeSyncSummary(true);
        }
    }

    @Override
    public void refreshUI() {
        grid.setItems(nodes);
        Date now = new Date();
        // One Date is shared by the whole count, so every node is judged against the same instant.
        long syncing = nodes.stream().filter(node -> STATUS_OK.equals(getStatus(node, now))).count();
        summarySpan.setText(syncing + " of " + nodes.size() + " nodes are syncing");
    }

}
