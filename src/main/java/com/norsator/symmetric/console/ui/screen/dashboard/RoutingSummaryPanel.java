/*
 * Shows a dashboard card for routing: a header with the average routing time, and two side-by-side
 * grids. One grid lists nodes by how long ago routing last ran for them; the other lists nodes by
 * their average routing time. refreshData stores the service results in fields and refreshUI
 * renders them, so the first must run before the second. The constructor follows that order before
 * it builds the layout.
 */
package com.norsator.symmetric.console.ui.screen.dashboard;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.vaadin.ui.common.Label;

public class RoutingSummaryPanel extends AbstractDashboardPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Created with Node.class, which adds bean-property columns that the constructor removes
     * before it adds its own rendered column.
     */
    private Grid<Node> oldestGrid;
    private Grid<Node> slowestGrid;

    /**
     * refreshData swaps in new lists; clearData empties the current ones in place.
     */
    List<Node> routingOldest = new ArrayList<Node>();
    List<Node> routingSlowest = new ArrayList<Node>();
    long averageRouting;
    Label averageRoutingLabel;

    public RoutingSummaryPanel(final IUIController controller) {
        super("Routing Summary", controller);
        this.oldestGrid = new Grid<Node>(Node.class);
        this.slowestGrid = new Grid<Node>(Node.class);
        // Created before refreshUI runs below, since that call writes the average into it.
        this.averageRoutingLabel = new Label("");
        refreshData(controller.getSymmetricEngine());
        refreshUI();
        HorizontalLayout headerLayout = new HorizontalLayout();
        headerLayout.add(buildHeader("Routing Summary", new Label("The slowest and oldest routing nodes."), new Icon(VaadinIcon.SPLIT)));
        headerLayout.add(averageRoutingLabel);
        headerLayout.setWidthFull();
        content.add(headerLayout);
        // Without this, the automatic property columns would show next to the rendered column.
        oldestGrid.removeAllColumns();
        slowestGrid.removeAllColumns();
        oldestGrid.addColumn(new ComponentRenderer<>(node -> {
            Div display = new Div();
            
            Span nodeId = new Span(" " + node.getNodeId());
            nodeId.addClassName("duration-unit");
            // The age is the current time minus the last routing run, in milliseconds; a run two
            // minutes ago yields 120000, which is formatted and followed by " ago".
            Span timeLabel = new Span(UiUtils.formatDurationLargestUnitOnlyShort(new Date().getTime() - node.getRoutingLastRun().getTime()) +" ago");
            timeLabel.addClassName("duration-value");
            
            display.add(timeLabel, nodeId);
            return display;
        })).setHeader("Oldest").setFlexGrow(1).setKey("oldest");
        slowestGrid.addColumn(new ComponentRenderer<>(node -> {
            Div display = new Div();
            
            Span nodeId = new Span(" " + node.getNodeId());
            nodeId.addClassName("duration-unit");
            // This cell uses the node's average routing milliseconds, not the duration of a single
            // run.
            Span timeLabel = new Span(UiUtils.formatDurationLargestUnitOnlyShort(node.getRoutingAverageMs()));
            timeLabel.addClassName("duration-value");
            
            display.add(timeLabel, nodeId);
            return display;
        })).setHeader("Slowest").setFlexGrow(1).setKey("slowest");
        oldestGrid.setSizeFull();
        slowestGrid.setSizeFull();
        oldestGrid.addClassName("grid-no-borders");
        slowestGrid.addClassName("grid-no-borders");
        
        HorizontalLayout layout = new HorizontalLayout();
        layout.setSizeFull();
        layout.add(oldestGrid);
        layout.add(slowestGrid);
        content.expand(oldestGrid);
        content.expand(slowestGrid);
        content.add(layout);
        content.setSpacing(false);
    }

    @Override
    public void clearData() {
        routingOldest.clear();
        routingSlowest.clear();
    }

    @Override
    public void refreshData(ISymmetricEngine engine) {
        // Both lists are requested with a limit of 5.
        routingOldest = controller.getProConsoleService().getOldestRoutingNodes(5);
        routingSlowest = controller.getProConsoleService().getSlowestRoutingNodes(5);
        this.averageRouting = controller.getProConsoleService().getAverageRouting();
    }

    @Override
    public void refreshUI() {
        oldestGrid.setItems(routingOldest);
        slowestGrid.setItems(routingSlowest);
        // The average is formatted with the same duration helper as the grid cells.
        this.averageRoutingLabel.setText(UiUtils.formatDurationLargestUnitOnlyShort(averageRouting));
    }
}
