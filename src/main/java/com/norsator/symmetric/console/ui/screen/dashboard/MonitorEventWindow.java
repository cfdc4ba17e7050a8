/*
 * Shows a dialog listing monitor events in a grid built from the MonitorEvent bean properties,
 * with the highest severity level first. The constructor sorts the events and passes them through
 * mergeEvents, which collapses duplicate batch-error and offline-node events. It then hides most
 * bean columns and adds rendered Severity, Message and Occurred columns. For batch errors,
 * buildBatchDetails draws the first incoming batch parsed from the event's JSON details. A primary
 * button in the footer closes the dialog.
 */
package com.norsator.symmetric.console.ui.screen.dashboard;

import com.google.gson.Gson;
import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UIWindow;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.monitor.BatchErrorWrapper;
import com.norsator.symmetric.monitor.MonitorTypeBatchError;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.NativeLabel;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.IncomingBatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorEventWindow extends UIWindow {

    private static final long serialVersionUID = 1L;
    
    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    final Logger logger = LoggerFactory.getLogger(this.getClass());
    
    protected Map<String, AbstractBatch> consolidatedBatches = new HashMap<>();

    public MonitorEventWindow(IUIController controller, Collection<MonitorEvent> events) {
        super(controller, "Monitor Event Summary");
        setWidth("80%");
        setHeight("80%");
        setResizable(true);
        setCloseOnEsc(true);
        setCloseOnOutsideClick(true);

        VerticalLayout mainLayout = new VerticalLayout();
        mainLayout.setWidthFull();
        mainLayout.setClassName("dialog-content");
        addAndExpand(mainLayout);

        MonitorTypeBatchError batchErrorType = new MonitorTypeBatchError();

        Grid<MonitorEvent> grid = new Grid<>(MonitorEvent.class);
        // Sorts by severity level in descending order into a new list, so the caller's collection
        // is not reordered.
        events = events.stream()
                .sorted(Comparator.comparingInt(MonitorEvent::getSeverityLevel).reversed())
                .collect(Collectors.toList());
        // Merging runs after the sort; when every event is a batch error or offline-node event,
        // the grid receives the merged map's values instead of the sorted list.
        events = mergeEvents(events);
        grid.setItems(events);
        
        grid.removeColumnByKey("hostName");
        grid.removeColumnByKey("resolved");
        grid.removeColumnByKey("notified");
        grid.removeColumnByKey("insight");
        grid.removeColumnByKey("notBefore");
        grid.removeColumnByKey("approvedOption");
        grid.removeColumnByKey("approvedBy");
        grid.removeColumnByKey("approvalProcessed");
        grid.removeColumnByKey("type");
        grid.removeColumnByKey("count");
        grid.removeColumnByKey("severityLevel");
        grid.removeColumnByKey("details");
        grid.removeColumnByKey("lastUpdateTime");
        grid.removeColumnByKey("value");
        // Removing the bean eventTime column frees its key for the rendered Occurred column added
        // further down, because a grid cannot hold two columns with the same key.
        grid.removeColumnByKey("eventTime");

        grid.addColumn(new ComponentRenderer<>(event -> {
            Div d = new Div();
            // A severity level other than the three named constants gets no colour class, but it
            // still shows its name and tag styling.
            if (event.getSeverityLevel() == Monitor.SEVERITY_INFO) {
                d.addClassName("info-sm");
            } else if (event.getSeverityLevel() == Monitor.SEVERITY_WARNING) {
                d.addClassName("warn-sm");
            } else if (event.getSeverityLevel() == Monitor.SEVERITY_CRITICAL) {
                d.addClassName("error-sm");
            }
            d.add(Monitor.getSeverityLevelNames().get(event.getSeverityLevel()));
            d.addClassName("tag");
            d.addClassName("value-strong");
            return d;
        })).setKey("severity").setHeader("Severity");

        grid.addColumn(new ComponentRenderer<>(event -> {
            Div all = new Div();
            Gson gson = UiUtils.getMonitorEventGson();
            // Batch-error details are parsed as JSON into a BatchErrorWrapper, and only the first
            // incoming error is drawn; an event with no incoming errors yields an empty cell.
            if (event.getType().equals(batchErrorType.getName())) {
                BatchErrorWrapper wrapper = gson.fromJson(event.getDetails(),
                        BatchErrorWrapper.class);
                if (wrapper.getIncomingErrors().size() > 0) {
                    IncomingBatch batch = wrapper.getIncomingErrors().get(0);
                    buildBatchDetails(batch, event, all);
                }
            } else if (event.getType().equals("offlineNodes")) {
                Div header = new Div();
                header.add("Offline Nodes");
                header.addClassName("value-numeric");
                all.add(header);
                for (String detail : (List<String>) gson.fromJson(event.getDetails(), List.class)) {
                    Span offlineNode = new Span();
                    offlineNode.add(detail);
                    offlineNode.addClassName("tag-sm");
                    offlineNode.addClassName("info-n");
                    all.add(offlineNode);
                }
            } else if (event.getDetails() != null) {
                all.add(new NativeLabel(event.getDetails()));
            }
            return all;
        })).setKey("message").setHeader("Message");
        
        // The Occurred column reuses the eventTime key and sorts by the Date value rather than by
        // the rendered text.
        grid.addColumn(new ComponentRenderer<>(event -> {
            Div display = new Div();

            if (event.getEventTime() != null) {
                // Elapsed time is the current clock minus the event time in milliseconds, so an
                // event 90 seconds old passes 90000 to the formatter before " ago" is appended.
                Span rowsValue = new Span(UiUtils.formatDurationLargestUnitOnlyShort(
                        (new Date().getTime() - event.getEventTime().getTime())) + " ago");
                rowsValue.addClassName("value-basic");
                display.add(rowsValue);
            }

            return display;
        })).setHeader("Occurred").setFlexGrow(1).setKey("eventTime")
                .setComparator(Comparator.comparing(MonitorEvent::getEventTime));

        // Vaadin expects this list to hold every column currently in the grid, so a change to the
        // removals above must be matched here.
        grid.setColumnOrder(Arrays.asList(grid.getColumnByKey("severity"), grid.getColumnByKey("monitorId"),
                grid.getColumnByKey("prettyPrint"), grid.getColumnByKey("nodeId"), grid.getColumnByKey("threshold"),
                grid.getColumnByKey("message"), grid.getColumnByKey("eventTime")));

        grid.getColumnByKey("severity").setAutoWidth(true).setFlexGrow(0);
        grid.getColumnByKey("nodeId").setAutoWidth(true).setFlexGrow(0).setHeader("Reported By");
        grid.getColumnByKey("monitorId").setAutoWidth(true).setFlexGrow(0);
        grid.getColumnByKey("prettyPrint").setAutoWidth(true).setFlexGrow(0).setHeader("Value");
        grid.getColumnByKey("threshold").setAutoWidth(true).setFlexGrow(0);
        grid.getColumnByKey("eventTime").setAutoWidth(true).setFlexGrow(0);
        grid.getColumnByKey("message").setFlexGrow(1);
        grid.addClassName("value-basic");
        
        for (Grid.Column<MonitorEvent> column : grid.getColumns()) {
            column.setResizable(true);
            column.setSortable(true);
        }

        mainLayout.add(grid);

        add(mainLayout);

        Button closeButton = UiUtils.createPrimaryButton(controller.getMessage("Close"),
                event -> close());
        getFooter().add(closeButton);

    }
    
    /**
     * Appends four stacked rows to the container: the batch's node, an arrow and the node that
     * reported the event; the batch id; the batch's table summary; and its SQL message styled as
     * an error tag. The constructor calls it with the first incoming error of a batch-error event.
     */
    protected void buildBatchDetails(AbstractBatch batch, MonitorEvent event, Div all) {
        Div rowTarget = new Div();
        rowTarget.addClassName("spaced");
        Span pathSource = new Span(batch.getNodeId() + "  ");
        Icon arrow = new Icon(VaadinIcon.ARROWS_LONG_RIGHT);
        Span pathTarget = new Span("  " + event.getNodeId());
        rowTarget.add(pathSource, arrow, pathTarget);
        
        Div rowBatch = new Div();
        rowBatch.addClassName("spaced");
        Span labelBatch = new Span("Batch - ");
        labelBatch.addClassName("duration-unit");
        Span labelBatchValue = new Span(String.valueOf(batch.getBatchId()));
        labelBatchValue.addClassName("value-numeric");
        rowBatch.add(labelBatch, labelBatchValue);

        Div rowTables = new Div();
        rowTables.addClassName("spaced");
        Span tablesLabel = new Span("Table(s) - ");
        tablesLabel.addClassName("duration-unit");
        Span tables = new Span(batch.getSummary());
        rowTables.add(tablesLabel, tables);
        Div rowMessage = new Div();
        rowMessage.addClassName("spaced");
        Span message = new Span(batch.getSqlMessage());
        message.addClassName("tag");
        message.addClassName("error-sm");
        message.addClassName("value-strong");
        rowMessage.add(message);
        
        all.add(rowTarget, rowBatch, rowTables, rowMessage);
    }

    /**
     * Merges batch error and offline node events by batch or node; if any other
     * event type is present, the events are returned unmerged.
     */
    public Collection<MonitorEvent> mergeEvents(Collection<MonitorEvent> events) {
        Map<String, MonitorEvent> mergedEvents = new HashMap<>();
        Gson gson = UiUtils.getMonitorEventGson();
        for (MonitorEvent event : events) {
            if ("batchError".equals(event.getType())) {
                BatchErrorWrapper wrapper = gson.fromJson(event.getDetails(),
                        BatchErrorWrapper.class);
                // A batch-error event with no incoming errors adds no key, so it is left out of
                // the merged result.
                if (!wrapper.getIncomingErrors().isEmpty()) {
                    for (IncomingBatch batch : wrapper.getIncomingErrors()) {
                        // The key joins batch id, batch node and reporting node as text. For
                        // example, batch 42 from node 001 reported by 000 gives 42001000. A later
                        // event with the same key replaces the earlier one.
                        mergedEvents.put(batch.getBatchId() + batch.getNodeId() + event.getNodeId(), event);
                    }
                }
            } else if ("offlineNodes".equals(event.getType())) {
                // Offline-node events are keyed by their raw details JSON, so only events with
                // identical text collapse into one.
                mergedEvents.put(event.getDetails(), event);
            } else {
                // One event of any other type returns the whole input unmerged and discards what
                // the map has gathered so far.
                return events;
            }
        }
        return mergedEvents.values();
    }
}
