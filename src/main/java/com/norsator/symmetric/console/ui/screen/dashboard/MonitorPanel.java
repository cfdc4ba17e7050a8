/*
 * Draws a dashboard panel whose grid has one row per node and one column per pinned, non-insight
 * monitor. Each cell is a coloured square for that monitor's type on that node. refreshData
 * rebuilds a node-id map from all known nodes plus any node named by an unresolved, non-insight
 * event, and refreshUI hands the map's values to the grid. Clicking a row opens MonitorEventWindow
 * with that node's stored events.
 */
package com.norsator.symmetric.console.ui.screen.dashboard;

import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.model.NodeMonitors;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.vaadin.ui.common.Label;

public class MonitorPanel extends AbstractDashboardPanel {

    private static final long serialVersionUID = 1L;
    
    private Grid<NodeMonitors> grid;
    
    /**
     * Keyed by node id, and filled by refreshData; each NodeMonitors holds at most one event per
     * monitor type.
     */
    private Map<String, NodeMonitors> nodeMonitorMap = new HashMap<>();

    public MonitorPanel(final IUIController controller) {
        super("Monitors", controller);

        grid = new Grid<>(NodeMonitors.class);

        // Data is loaded before the grid receives its items, so the first render already has rows.
        refreshData(controller.getSymmetricEngine());
        refreshUI();

        content.add(buildHeader("Monitors", new Label("Monitor Health"), new Icon(VaadinIcon.CROSSHAIRS)), grid);
        content.expand(grid);
        content.setSpacing(false);
        
        grid.addItemClickListener(event -> {
            ItemClickEvent itemClick = (ItemClickEvent) event;
            if (itemClick != null && itemClick.getItem() != null) {
                NodeMonitors nodeMonitors = (NodeMonitors) itemClick.getItem();
                // Passes only the events kept by refreshData, which are unresolved and not
                // insights.
                new MonitorEventWindow(controller, nodeMonitors.getMonitorEvents().values()).open();
            }
        });
        
        for (Grid.Column<NodeMonitors> column : grid.getColumns()) {
            column.setResizable(true);
            column.setSortable(true);
        }
        // Clears all auto-created bean columns, so the grid shows only the node id and the monitor
        // columns added below.
        grid.removeAllColumns();
        grid.setItems(nodeMonitorMap.values());
        grid.addColumn("nodeId");
        grid.getColumnByKey("nodeId").setAutoWidth(true).setFlexGrow(0);
        
        // Each monitor in this list becomes a column to the right of the node id, with the most
        // recently updated monitor first.
        List<Monitor> monitors = controller.getMonitorService().getMonitors().stream()
                        .filter(monitor -> !monitor.isInsight())
                        .filter(monitor -> monitor.isPinned())
                        .sorted(Comparator.comparing(Monitor::getLastUpdateTime).reversed())
                        .collect(Collectors.toList());
        
        monitors.forEach(monitor -> {
            // The key joins type, target node, severity and create time, which keeps keys distinct
            // when several pinned monitors share a type; grid column keys must be unique.
            grid.addColumn(new ComponentRenderer<>(nodeMonitors -> {
                // The cell looks up the event by monitor type only, so two pinned monitors of the
                // same type show the same colour on a given node.
                MonitorEvent event = nodeMonitors.getMonitorEvents().get(monitor.getType()); 
                    Icon icon = null;
                    Div d = new Div();
                    icon = new Icon(VaadinIcon.STOP);
                    icon.setSize("24px");
                    
                    // Green means the node has no unresolved event of this type; a severity
                    // outside the three constants leaves the icon's default colour.
                    if (event != null && !event.isResolved()) {
                        if (event.getSeverityLevel() == Monitor.SEVERITY_INFO) {
                            icon.setColor("#FFD700");
                        } else if (event.getSeverityLevel() == Monitor.SEVERITY_WARNING) {
                            icon.setColor("#f39c12");
                        } else if (event.getSeverityLevel() == Monitor.SEVERITY_CRITICAL) {
                            icon.setColor("#FF6962");
                        }
                        
                    } else {
                        icon.setColor("#77DD76");
                    }
                    
                    if (icon != null) {
                        d.add(icon); 
                    }
                return d;
            })).setKey(monitor.getType() +  "-" + monitor.getTargetNode() + "-" + monitor.getSeverityLevel() + "-" + monitor.getCreateTime())
                .setHeader(monitor.getMonitorId());
        });
        
    }

    @Override
    public void clearData() {
        // Empties the node map; refreshData fills it again.
        nodeMonitorMap.clear();
    }

    @Override
    public void refreshData(ISymmetricEngine engine) {
        // Every known node starts with an empty NodeMonitors, so a node without events still gets
        // a row, shown all green.
        nodeMonitorMap.clear();
        controller.getSymmetricEngine().getNodeService().findAllNodes().forEach(
                node -> nodeMonitorMap.put(node.getNodeId(), new NodeMonitors(node.getNodeId())));
        
        controller.getMonitorService().getMonitorEvents().forEach(monitorEvent -> {
            if (!monitorEvent.isResolved() && !monitorEvent.isInsight()) {
                // An event from a node id that is not in the node list gets a row created for it.
                if (nodeMonitorMap.get(monitorEvent.getNodeId()) == null) {
                    nodeMonitorMap.put(monitorEvent.getNodeId(), new NodeMonitors(monitorEvent.getNodeId()));
                }
                // A later event of the same type for the same node replaces the earlier one.
                nodeMonitorMap.get(monitorEvent.getNodeId()).getMonitorEvents().put(monitorEvent.getType(), monitorEvent);
            }
        });
        
    }

    @Override
    public void refreshUI() {
        grid.setItems(nodeMonitorMap.values());
    }

}
