/*
 * Shows a dialog listing the given monitor events in a bean grid, with the highest severity level
 * first and no merging. The constructor sorts the events and hides most bean columns, including
 * the node id. It then adds a severity column, drawn as a coloured square with the level name, and
 * a message column that pulls SQL error text out of batch-error details. The bean eventTime column
 * is kept and placed last, and a primary footer button closes the dialog.
 */
package com.norsator.symmetric.console.ui.screen.dashboard;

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
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorSummaryWindow extends UIWindow {

    private static final long serialVersionUID = 1L;

    final Logger logger = LoggerFactory.getLogger(this.getClass());

    public MonitorSummaryWindow(IUIController controller, Collection<MonitorEvent> events) {
        super(controller, "Monitor Summary");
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
        // Sorting copies the events into a new list with the highest severity level number first;
        // rows keep this order until a user sorts a column.
        events = events.stream()
                .sorted(Comparator.comparingInt(MonitorEvent::getSeverityLevel).reversed())
                .collect(Collectors.toList());
        grid.setItems(events);
        
        // Unlike MonitorEventWindow, this grid hides nodeId and keeps eventTime as the plain bean
        // column, so no key has to be freed.
        grid.removeColumnByKey("nodeId");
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

        grid.addColumn(new ComponentRenderer<>(event -> {
            Icon icon = null;
            Div d = new Div();
            icon = new Icon(VaadinIcon.STOP);
            icon.setSize("24px");

            // The colours match the ones MonitorPanel uses for the same severities; any other
            // level keeps the icon's default colour but still shows its name.
            if (event.getSeverityLevel() == Monitor.SEVERITY_INFO) {
                icon.setColor("#FFD700");
            } else if (event.getSeverityLevel() == Monitor.SEVERITY_WARNING) {
                icon.setColor("#f39c12");
            } else if (event.getSeverityLevel() == Monitor.SEVERITY_CRITICAL) {
                icon.setColor("#FF6962");
            }

            if (icon != null) {
                d.add(icon);
                // The level name comes from the Monitor name map and is set two spaces after the
                // square.
                d.add("  " + Monitor.getSeverityLevelNames().get(event.getSeverityLevel()));
            }
            return d;
        })).setKey("severity").setHeader("Severity");

        grid.addColumn(new ComponentRenderer<>(event -> {
            // For batch errors, the first outgoing error's SQL message is shown ahead of the first
            // incoming one; when both lists are empty, the cell falls through to the raw details.
            if (event.getType().equals(batchErrorType.getName())) {
                BatchErrorWrapper wrapper = UiUtils.getMonitorEventGson().fromJson(event.getDetails(),
                        BatchErrorWrapper.class);
                if (wrapper.getOutgoingErrors().size() > 0) {
                    return new NativeLabel(wrapper.getOutgoingErrors().get(0).getSqlMessage());
                } else if (wrapper.getIncomingErrors().size() > 0) {
                    return new NativeLabel(wrapper.getIncomingErrors().get(0).getSqlMessage());
                }
            }
            // Null details show an empty label rather than the text null.
            return new NativeLabel(event.getDetails() == null ? "" : event.getDetails());
        })).setKey("message").setHeader("Message");

        // Vaadin expects this list to name every column still in the grid, so a change to the
        // removals above means changing this order as well.
        grid.setColumnOrder(Arrays.asList(grid.getColumnByKey("severity"), grid.getColumnByKey("monitorId"),
                grid.getColumnByKey("prettyPrint"), grid.getColumnByKey("threshold"),
                grid.getColumnByKey("message"), grid.getColumnByKey("eventTime")));

        grid.getColumnByKey("severity").setAutoWidth(true).setFlexGrow(0);
        grid.getColumnByKey("monitorId").setAutoWidth(true).setFlexGrow(0);
        grid.getColumnByKey("prettyPrint").setAutoWidth(true).setFlexGrow(0).setHeader("Value");
        grid.getColumnByKey("threshold").setAutoWidth(true).setFlexGrow(0);
        grid.getColumnByKey("eventTime").setAutoWidth(true).setFlexGrow(0);
        grid.getColumnByKey("message").setFlexGrow(1);
        
        // Every column, including the rendered severity and message columns, becomes resizable and
        // sortable.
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
}
