/*
 * Shows a dashboard tile for each pinned monitor, summarising monitors across all nodes.
 * refreshData loads the summaries from the console service and passes them through filterMonitors,
 * which recomputes the offline-node and batch-error counts from stored monitor events. refreshUI
 * then rebuilds the tiles from that list. A tile is styled by severity when its monitor has
 * affected nodes, shows a check mark when it has none, and opens the monitor's events in a dialog
 * when clicked. The constructor runs the two steps once, in that order.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.google.gson.Gson;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.model.MonitorSummary;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.screen.dashboard.AbstractDashboardPanel;
import com.norsator.symmetric.console.ui.screen.dashboard.MonitorEventWindow;
import com.norsator.symmetric.monitor.BatchErrorWrapper;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.vaadin.ui.common.Label;

public class MonitorSummaryPanel extends AbstractDashboardPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Latest summaries; each refreshData replaces the list and refreshUI reads it.
     */
    List<MonitorSummary> monitorSummary = new ArrayList<>();

    FlexLayout layout = new FlexLayout();

    public MonitorSummaryPanel(final IUIController controller) {
        super("Monitor Summary", controller);
        content.add(
                buildHeader("Monitors", new Label("Summary of monitors running across all nodes"), new Icon(VaadinIcon.CROSSHAIRS)));

        content.add(layout);
        // Tiles wrap onto new lines, and spare space is spread between the lines.
        layout.setAlignContent(FlexLayout.ContentAlignment.SPACE_BETWEEN);
        layout.setFlexWrap(FlexLayout.FlexWrap.WRAP);
        refreshData(controller.getSymmetricEngine());
        refreshUI();
    }

    @Override
    public void clearData() {
    }

    @Override
    public void refreshData(ISymmetricEngine engine) {
        monitorSummary = filterMonitors(controller.getProConsoleService().getMonitorSummary());
    }

    @Override
    public void refreshUI() {
        // Tiles are rebuilt from scratch on each call, so monitors that are gone or unpinned
        // disappear.
        layout.removeAll();
        Div monitor;

        for (MonitorSummary m : monitorSummary) {

            if (!m.isPinned()) {
                continue;
            }

            monitor = new Div();
            monitor.addClassName("tag-lg");
            Label monitorId = new Label(m.getMonitorId());
            monitorId.addClassName("tag-lg-title");

            // The tile id is the monitor id; the click handler reads it back to fetch that
            // monitor's events.
            monitor.setId(m.getMonitorId());
            if (m.getNodeCount() > 0) {

                // Offline-node monitors show the distinct offline node count that filterMonitors
                // set as the value. All other monitors show how many nodes are affected.
                Label monitorCount = new Label(
                        m.getType().equals("offlineNodes") ? String.valueOf(m.getValue()) : String.valueOf(m.getNodeCount()));
                monitorCount.setWidthFull();
                monitorCount.addClassName("monitor-count");
                Label monitorThreshold = new Label(m.printThreshold());
                monitorThreshold.addClassName("tag-lg-label");

                monitor.add(monitorId, monitorCount, monitorThreshold);

                // Severity levels 100, 200 and 300 map to the info, warn and error styles; any
                // other level gets no severity class.
                switch (m.getSeverityLevel()) {
                    // styling of Summary panel based on MonitorEvent severity levels
                    case 100:
                        monitor.addClassName("info-n");
                        break;
                    case 200:
                        monitor.addClassName("warn-n");
                        break;
                    case 300:
                        monitor.addClassName("error-n");
                        break;
                }

            } else {
                // A node count of zero or less marks the monitor healthy and shows a check mark
                // instead of figures.
                monitor.addClassName("healthy-n");
                Icon i = new Icon(VaadinIcon.CHECK);
                i.setSize("20px");
                monitor.add(monitorId, i);
            }

            monitor.addClickListener((event) -> {
                if (event != null) {
                    // The id is always set when the tile is built, so the Optional is present.
                    String clickedId = event.getSource().getId().get();
                    MonitorEventWindow dlg = new MonitorEventWindow(controller,
                            controller.getMonitorService().getMonitorEventsByMonitorId(clickedId));
                    dlg.open();
                }
            });
            layout.add(monitor);
        }

    }

    /**
     * Updates the given summaries in place and returns the same list; a null or empty list comes
     * back unchanged. Monitor types other than offlineNodes and batchError keep their loaded
     * values.
     */
    public List<MonitorSummary> filterMonitors(List<MonitorSummary> monitorSummary) {
        if (monitorSummary != null && monitorSummary.size() > 0) {
            // Building list of offline nodes for monitors
            Gson json = UiUtils.getMonitorEventGson();
            for (MonitorSummary monitor : monitorSummary) {
                if ("offlineNodes".equals(monitor.getType())) {
                    List<MonitorEvent> events = controller.getMonitorService().getMonitorEventsByMonitorId(monitor.getMonitorId());
                    Set<String> nodes = new HashSet<>();
                    for (MonitorEvent me : events) {
                        // Each event's details hold a JSON list of node ids, and the set joins
                        // them. Events listing a,b and b,c give a value of 3.
                        List<String> eventList = json.fromJson(me.getDetails(), List.class);
                        for (String obj : eventList) {
                            nodes.add(obj);
                        }
                    }
                    monitor.setValue(nodes.size());

                } else if ("batchError".equals(monitor.getType())) {
                    List<MonitorEvent> events = controller.getMonitorService().getMonitorEventsByMonitorId(monitor.getMonitorId());
                    Set<String> batchSet = new HashSet<>();
                    for (MonitorEvent me : events) {
                        BatchErrorWrapper batchEvent = json.fromJson(me.getDetails(), BatchErrorWrapper.class);
                        if (!batchEvent.getIncomingErrors().isEmpty()) {
                            for (IncomingBatch e : batchEvent.getIncomingErrors()) {
                                // An incoming error is keyed batch|sender|receiver, with the
                                // event's node as the receiver. Outgoing errors below use the same
                                // order with the event's node as the sender, so batch 5 from A to
                                // B reported by both sides yields 5|A|B only once.
                                batchSet.add(e.getBatchId() + "|" + e.getNodeId() + "|" + me.getNodeId());
                                log.info("BATCH IN [" + e.getBatchId() + "] " + e.getNodeId() + " to " + me.getNodeId());
                            }
                        }
                        if (!batchEvent.getOutgoingErrors().isEmpty()) {
                            for (OutgoingBatch e : batchEvent.getOutgoingErrors()) {
                                batchSet.add(e.getBatchId() + "|" + me.getNodeId() + "|" + e.getNodeId());
                                log.info("BATCH OUT [" + e.getBatchId() + "] " + me.getNodeId() + " to " + e.getNodeId());
                            }
                        }
                    }
                    // The node count becomes the number of distinct failed batches, not a count of
                    // nodes.
                    monitor.setNodeCount(batchSet.size());
                }
            }

        }

        return monitorSummary;
    }
}
