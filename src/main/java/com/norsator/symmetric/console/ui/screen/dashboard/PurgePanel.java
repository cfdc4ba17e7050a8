/*
 * Shows a dashboard card for outgoing purges: a header with the average purge duration, and two
 * side-by-side grids. One grid lists nodes by how long ago their last outgoing purge ran; the
 * other lists nodes by how long that purge took. refreshData copies the two node lists and the
 * average from the controller's console service into fields, and refreshUI pushes those fields
 * into the grids and the label. Fresh values therefore appear only when refreshData runs before
 * refreshUI, as the constructor does.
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

public class PurgePanel extends AbstractDashboardPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Built with Node.class, so each grid starts with bean-property columns; the constructor
     * removes them and adds one rendered column per grid.
     */
    private Grid<Node> oldestGrid;
    private Grid<Node> slowestGrid;

    /**
     * refreshData replaces these lists rather than filling them, so clearData empties whichever
     * list is held at that moment.
     */
    List<Node> purgeOldest = new ArrayList<Node>();
    List<Node> purgeSlowest = new ArrayList<Node>();
    long averagePurge;
    Label averagePurgeLabel;

    public PurgePanel(final IUIController controller) {
        super("Purge Summary", controller);
        this.oldestGrid = new Grid<Node>(Node.class);
        this.slowestGrid = new Grid<Node>(Node.class);
        // The label and both grids must exist before the refreshUI call below, because it sets
        // items and text on them.
        this.averagePurgeLabel = new Label("");
        refreshData(controller.getSymmetricEngine());
        refreshUI();
        HorizontalLayout headerLayout = new HorizontalLayout();
        headerLayout.add(buildHeader("Purge Summary", new Label("The slowest and oldest purge nodes."), new Icon(VaadinIcon.TRASH)));
        headerLayout.add(averagePurgeLabel);
        headerLayout.setWidthFull();
        content.add(headerLayout);
        // Drops the automatic columns so that only the rendered column added next remains.
        oldestGrid.removeAllColumns();
        slowestGrid.removeAllColumns();
        oldestGrid.addColumn(new ComponentRenderer<>(node -> {
            Div display = new Div();
            
            Span nodeId = new Span(" " + node.getNodeId());
            nodeId.addClassName("duration-unit");
            // The age is the current time minus the last run time, in milliseconds; a run 90
            // seconds ago gives 90000, which the helper formats before " ago" is appended.
            Span timeLabel = new Span(UiUtils.formatDurationLargestUnitOnlyShort(new Date().getTime() - node.getPurgeOutgoingLastRun().getTime()) +" ago");
            timeLabel.addClassName("duration-value");
            
            display.add(timeLabel, nodeId);
            return display;
        })).setHeader("Oldest").setFlexGrow(1).setKey("oldest");
        slowestGrid.addColumn(new ComponentRenderer<>(node -> {
            Div display = new Div();
            
            Span nodeId = new Span(" " + node.getNodeId());
            nodeId.addClassName("duration-unit");
            // Unlike the oldest column, this shows a stored duration as it is rather than an age
            // measured against the clock.
            Span timeLabel = new Span(UiUtils.formatDurationLargestUnitOnlyShort(node.getPurgeOutgoingLastMs()));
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
        purgeOldest.clear();
        purgeSlowest.clear();
    }

    @Override
    public void refreshData(ISymmetricEngine engine) {
        // Each list request passes a limit of 5 to the console service.
        purgeOldest = controller.getProConsoleService().getOldestPurgeNodes(5);
        purgeSlowest = controller.getProConsoleService().getSlowestPurgeNodes(5);
        this.averagePurge = controller.getProConsoleService().getAveragePurge();
    }

    @Override
    public void refreshUI() {
        this.oldestGrid.setItems(purgeOldest);
        this.slowestGrid.setItems(purgeSlowest);
        // The average goes through the same duration helper as the slowest column.
        this.averagePurgeLabel.setText(UiUtils.formatDurationLargestUnitOnlyShort(averagePurge));
    }
}
