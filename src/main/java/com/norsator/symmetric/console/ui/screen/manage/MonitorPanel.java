/*
 * Builds a console screen that lists monitor events in a multi-select grid below a toolbar of
 * filters and a resolve action. init builds the controls once. Every filter change, the refresh
 * button and onRefresh lead to refreshGrid, which reads the current filter values, asks the
 * monitor service for matching events, drops insight events and events of other severities,
 * reloads the grid and selects the earlier selection again. Selecting rows enables the resolve
 * button when the user has write privilege on the screen. Pressing it marks each selected
 * unresolved event resolved, records a console event and refreshes. A details column opens a
 * viewer chosen by the event's type.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.ui.common.INoScroll;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.Icons;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.common.ValidTextField;
import com.norsator.symmetric.console.ui.screen.MonitorDetailsDialog;
import com.norsator.symmetric.monitor.BatchErrorWrapper;
import com.norsator.symmetric.monitor.IMonitorType;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.value.ValueChangeMode;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.norsator.db.model.Transaction;
import org.norsator.util.LogSummary;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.ReadOnlyTextAreaDialog;

import com.google.gson.reflect.TypeToken;

public class MonitorPanel extends UIVerticalLayout implements IView, ITitled, INoScroll {

    private static final long serialVersionUID = 1L;

    /**
     * Text of the row limit; it is validated as an integer or the "All" word, and parsed again in
     * refreshGrid.
     */
    protected ValidTextField bufferSize;

    /**
     * Holds monitor type names with "<Any>" first; refreshGrid turns "<Any>" into no type filter.
     */
    protected Select<String> typeSelect;

    /**
     * Severity codes, with 0 as the entry meaning any severity.
     */
    protected Select<Integer> severitySelect;

    /**
     * Status code: -1 means any, 0 unresolved and 1 resolved; refreshGrid turns it into a nullable
     * Boolean.
     */
    protected Select<Integer> statusSelect;

    /**
     * Last value of the node id text field, kept here because refreshGrid has no reference to that
     * local field.
     */
    protected String nodeIdFilter;

    protected Grid<MonitorEvent> monitorGrid;

    /**
     * Shows how many rows the last refresh placed in the grid, not how many are selected.
     */
    protected Span numberOfRowsSelected;

    /**
     * Hands the screen's description text to the parent layout; no controls exist until init runs.
     */
    public MonitorPanel(final IUIController controller) {
        super(controller, null, "Monitoring detects the event of a value exceeding a threshold. "
                + "You can specify the number of returned monitors below.");
    }

    @Override
    public void init() {
        // Guard so a second init call keeps the built controls rather than adding a second toolbar
        // and grid; monitorGrid is also the flag refreshGrid checks.
        if (monitorGrid == null) {
            setSpacing(true);
            HorizontalLayout buttonLayout = new HorizontalLayout();
            buttonLayout.setSpacing(true);
            // Reloads with the current filters without changing any of them.
            Button refreshButton = UiUtils.createIconButton(Icons.REFRESH);
            refreshButton.addClickListener(
                    event -> refreshGrid());
            buttonLayout.add(refreshButton);
            buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END,
                    refreshButton);

            bufferSize = new ValidTextField();
            bufferSize.setPlaceholder(controller.getMessage("Monitors"));
            // Accepts blank text, the localized "All" word (trimmed, case ignored) or anything
            // Integer.parseInt takes, such as "50" or "-5"; "abc" or "99999999999" fails and shows
            // the message.
            bufferSize.addValidator(value -> {
                value = StringUtils.trim(value);
                if (StringUtils.isEmpty(value) || value.equalsIgnoreCase(controller.getMessage("All"))) {
                    return true;
                }
                try {
                    Integer.parseInt(value);
                    return true;
                } catch (NumberFormatException ex) {
                    return false;
                }
            }, controller.getMessage("Value must be an integer"));
            bufferSize.setWidth("5em");
            // The default is set before the listener is added, so it does not trigger a refresh
            // while the toolbar is still being built.
            bufferSize.setValue("100");
            bufferSize.addValueChangeListener(
                    event -> refreshGrid());
            buttonLayout.add(bufferSize);
            buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END,
                    bufferSize);

            // Type names come from each IMonitorType extension registered with the engine's
            // extension service.
            List<String> types = new ArrayList<String>();
            for (IMonitorType monitorCheck : controller.getSymmetricEngine()
                    .getExtensionService().getExtensionPointList(IMonitorType.class)) {
                types.add(monitorCheck.getName());
            }
            Collections.sort(types);
            // Inserted after sorting so "<Any>" stays the first entry however the names sort.
            types.add(0, "<Any>");
            typeSelect = new Select<>();
            typeSelect.setItems(types);
            typeSelect.setLabel(controller.getMessage("Type"));
            // The user cannot pick an empty entry, so refreshGrid's getValue call sees one of the
            // listed names.
            typeSelect.setEmptySelectionAllowed(false);
            typeSelect.setValue("<Any>");
            typeSelect.addValueChangeListener(
                    event -> refreshGrid());
            buttonLayout.add(typeSelect);
            buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END,
                    typeSelect);

            List<Integer> severityLevels = new ArrayList<Integer>();
            Map<Integer, String> severityLevelNames = Monitor.getSeverityLevelNames();
            severityLevels.add(0); // Special entry for "Any"
            // Severity codes follow the key order of the map returned by
            // Monitor.getSeverityLevelNames.
            for (Integer severityLevel : severityLevelNames.keySet()) {
                severityLevels.add(severityLevel);
            }
            severitySelect = new Select<>();
            severitySelect.setItems(severityLevels);
            severitySelect.setLabel(controller.getMessage("Severity"));
            severitySelect.setEmptySelectionAllowed(false);
            severitySelect.setWidth("8em");
            severitySelect.setValue(0);
            severitySelect.addValueChangeListener(
                    event -> refreshGrid());
            // 0 is labelled "<Any>", a code found among the map keys shows its name, and any other
            // code falls back to the number as text.
            severitySelect.setItemLabelGenerator(item -> {
                if (item == 0) {
                    return "<Any>";
                } else {
                    for (Integer severityLevel : severityLevelNames.keySet()) {
                        if (item == severityLevel) {
                            return severityLevelNames.get(severityLevel);
                        }
                    }
                }
                return item.toString();
            });
            buttonLayout.add(severitySelect);
            buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END,
                    severitySelect);

            // The three status codes; refreshGrid maps -1 to null, 0 to false and 1 to true for
            // the resolved filter.
            List<Integer> statuses = new ArrayList<Integer>();
            statuses.add(-1);
            statuses.add(0);
            statuses.add(1);
            statusSelect = new Select<>();
            statusSelect.setItems(statuses);
            statusSelect.setLabel(controller.getMessage("Status"));
            statusSelect.setEmptySelectionAllowed(false);
            statusSelect.setWidth("9em");
            // Starting on 0 means the screen first shows only unresolved events.
            statusSelect.setValue(0);
            statusSelect.addValueChangeListener(
                    event -> refreshGrid());
            statusSelect.setItemLabelGenerator(item -> {
                switch (item) {
                    case -1:
                        return "<Any>";
                    case 0:
                        return "Unresolved";
                    case 1:
                        return "Resolved";
                }
                return item.toString();
            });
            buttonLayout.add(statusSelect);
            buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END,
                    statusSelect);

            TextField nodeIdField = new TextField(controller.getMessage("Node Id"));
            nodeIdField.setPrefixComponent(new Icon(VaadinIcon.FILTER));
            // LAZY mode with a 200 ms timeout sends one change after typing pauses, so each
            // keystroke does not query the service.
            nodeIdField.setValueChangeMode(ValueChangeMode.LAZY);
            nodeIdField.setValueChangeTimeout(200);
            nodeIdField.addValueChangeListener(event -> {
                // Copied into the field because refreshGrid reads nodeIdFilter, not the text
                // field.
                nodeIdFilter = nodeIdField.getValue();
                refreshGrid();
            });
            buttonLayout.add(nodeIdField);
            buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END,
                    nodeIdField);

            // Thin vertical rule between the filters and the resolve action, styled by the "vrule"
            // class.
            Span separator = new Span();
            separator.setClassName("vrule");
            separator.setWidth(null);
            separator.setHeight("60%");
            buttonLayout.add(separator);
            buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END,
                    separator);

            Button removeButton = new Button(message("Resolve"));
            // Starts disabled; the grid's selection listener decides when it is enabled.
            removeButton.setEnabled(false);
            removeButton.addClickListener(
                    event -> {
                        // Collects the monitor ids actually resolved, comma-separated, for the
                        // console event; selecting unresolved "cpu" and "disk" plus a resolved
                        // "log" gives "cpu, disk".
                        String ids = "";
                        for (MonitorEvent monitorEvent : monitorGrid.getSelectedItems()) {
                            // Already resolved rows are skipped, so they are neither updated nor
                            // listed in ids.
                            if (!monitorEvent.isResolved()) {
                                // The new event carries only the monitor id, node id and event
                                // time copied from the row, plus the current time as its last
                                // update time.
                                MonitorEvent newEvent = new MonitorEvent();
                                newEvent.setMonitorId(monitorEvent.getMonitorId());
                                newEvent.setNodeId(monitorEvent.getNodeId());
                                newEvent.setEventTime(monitorEvent.getEventTime());
                                newEvent.setLastUpdateTime(new Date());
                                controller.getMonitorService()
                                        .updateMonitorEventAsResolved(newEvent);
                                if (ids.equals("")) {
                                    ids = monitorEvent.getMonitorId();
                                } else {
                                    ids += ", " + monitorEvent.getMonitorId();
                                }
                            }
                        }
                        // No console event is written when nothing was resolved, for example when
                        // only resolved rows were selected.
                        if (!ids.equals("")) {
                            // The local engine's node id fills both node arguments of the console
                            // event.
                            String nodeId = controller.getSymmetricEngine().getNodeId();
                            controller.getConsoleEventService().addEvent(new ConsoleEvent(
                                    controller.getConsoleUser().getUserId(), "Resolve Monitor Event",
                                    nodeId, nodeId, null, ids));
                        }
                        // Reloads so resolved rows show their new state, or drop out under the
                        // Unresolved filter.
                        refreshGrid();
                    });
            // Without write privilege a tooltip names the user's role; the selection listener
            // keeps the button disabled for such users.
            if (!controller.getConsoleUser().hasPrivilegeWrite("Manage Monitors Screen")) {
                removeButton.getElement().setAttribute("title",
                        String.format("Your role '%s' does not have the privileges needed for this action.",
                                controller.getConsoleUser().getRole()));
            }
            buttonLayout.add(removeButton);
            buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END,
                    removeButton);
            // An empty expanding span pushes the column toggler to the right end of the toolbar.
            buttonLayout.addAndExpand(new Span());

            ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
            buttonLayout.add(columnVisibilityToggler);
            buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END,
                    columnVisibilityToggler);

            content.add(buttonLayout);
            monitorGrid = new Grid<>();
            monitorGrid.setSizeFull();
            // Multi selection is the set that Resolve, Select All and Select None work on.
            monitorGrid.setSelectionMode(Grid.SelectionMode.MULTI);
            monitorGrid.setColumnReorderingAllowed(true);

            // Each column is registered with the toggler under its header text, so the user can
            // hide or show it.
            columnVisibilityToggler.addColumn(
                    monitorGrid.addColumn(event -> event.getMonitorId())
                            .setHeader("Monitor ID"),
                    "Monitor ID");

            columnVisibilityToggler.addColumn(
                    monitorGrid.addColumn(event -> event.getNodeId())
                            .setHeader("Node ID"),
                    "Node ID");

            // Cells show formatted text, but the comparator sorts by the Date itself, so the order
            // is chronological rather than alphabetical.
            columnVisibilityToggler.addColumn(
                    monitorGrid.addColumn(
                            event -> UiUtils.formatDate(controller, event.getEventTime(), true))
                            .setHeader("Event Time").setComparator(event -> event.getEventTime()),
                    "Event Time");

            columnVisibilityToggler.addColumn(
                    monitorGrid.addColumn(event -> event.getType())
                            .setHeader("Type"),
                    "Type");

            columnVisibilityToggler.addColumn(
                    monitorGrid.addColumn(event -> event.getValue())
                            .setHeader("Value"),
                    "Value");

            columnVisibilityToggler.addColumn(
                    monitorGrid.addColumn(event -> event.getCount())
                            .setHeader("Count"),
                    "Count");

            columnVisibilityToggler.addColumn(
                    monitorGrid.addColumn(event -> event.getThreshold())
                            .setHeader("Threshold"),
                    "Threshold");

            // Severity is shown by name from the level map, or as the raw number when the map has
            // no entry for it.
            columnVisibilityToggler.addColumn(
                    monitorGrid.addColumn(event -> {
                        String name = Monitor.getSeverityLevelNames().get(event.getSeverityLevel());
                        if (name == null) {
                            name = String.valueOf(event.getSeverityLevel());
                        }
                        return name;
                    })
                            .setHeader("Severity Level"),
                    "Severity Level");

            // Hostname and Notified are registered but hidden at first; the toggler can show them.
            columnVisibilityToggler.addColumn(
                    monitorGrid.addColumn(event -> event.getHostName())
                            .setHeader("Hostname"),
                    "Hostname").setVisible(false);

            columnVisibilityToggler.addColumn(
                    monitorGrid.addColumn(event -> event.isNotified())
                            .setHeader("Notified"),
                    "Notified").setVisible(false);

            columnVisibilityToggler.addColumn(
                    monitorGrid.addColumn(event -> event.isResolved())
                            .setHeader("Resolved"),
                    "Resolved");

            // Renders a Details button only when the details text is non-empty; otherwise the cell
            // holds an empty span.
            columnVisibilityToggler.addColumn(
                    monitorGrid.addColumn(new ComponentRenderer<>(event -> {
                        String details = event.getDetails();
                        if (details != null && !details.equals("")) {
                            Button detailsButton = new Button("Details");
                            detailsButton.addThemeVariants(ButtonVariant.LUMO_SMALL);
                            detailsButton.addClickListener(
                                    clickEvent -> {
                                        // The event type picks the viewer: "block", "log" and
                                        // "offlineNodes" get a dialog with a Gson collection type
                                        // and a column order, "batchError" gets a dialog with only
                                        // the element class, and any other type shows the raw text
                                        // in a read-only text area.
                                        switch (event.getType()) {
                                            case "block":
                                                // An anonymous TypeToken subclass captures the
                                                // generic type Collection<Transaction> at runtime,
                                                // which a plain class literal cannot express.
                                                Type transactionCollectionType = new TypeToken<Collection<Transaction>>() {
                                                }.getType();

                                                // Property names of Transaction in the order the
                                                // dialog should lay out its columns.
                                                String[] blockColumnOrder = {"id", "username", "remoteIp", "remoteHost", "status", "reads", "writes", "blockingId", "startTime", "text"};

                                                MonitorDetailsDialog<Transaction> blockDialog = new MonitorDetailsDialog<Transaction>(
                                                        controller, details,
                                                        Transaction.class,
                                                        transactionCollectionType,
                                                        blockColumnOrder);
                                                blockDialog.open();
                                                break;
                                            case "log":
                                                Type logSummaryCollectionType = new TypeToken<Collection<LogSummary>>() {
                                                }.getType();

                                                String[] logColumnOrder = {"level", "mostRecentThreadName", "firstOccurranceTime", "mostRecentTime", "count", "message"};

                                                MonitorDetailsDialog<LogSummary> logDialog = new MonitorDetailsDialog<LogSummary>(
                                                        controller, details,
                                                        LogSummary.class,
                                                        logSummaryCollectionType,
                                                        logColumnOrder);
                                                logDialog.open();
                                                break;
                                            case "batchError":
                                                MonitorDetailsDialog<BatchErrorWrapper> batchErrorDialog = new MonitorDetailsDialog<BatchErrorWrapper>(
                                                        controller, details,
                                                        BatchErrorWrapper.class, null, null);
                                                batchErrorDialog.open();
                                                break;
                                            case "offlineNodes": {
                                                Type stringCollectionType = new TypeToken<Collection<String>>() {
                                                }.getType();
                                                // Elements are plain strings, so an empty column
                                                // order is passed.
                                                String[] offlineNodesColumnOrder = new String[]{};

                                                MonitorDetailsDialog<String> offlineNodesDialog = new MonitorDetailsDialog<String>(
                                                        controller, details,
                                                        String.class, stringCollectionType, offlineNodesColumnOrder);
                                                offlineNodesDialog.open();
                                                break;
                                            }
                                            default:
                                                ReadOnlyTextAreaDialog.show("Details", details, false);
                                                break;
                                        }
                                    });
                            return detailsButton;
                        } else {
                            return new Span("");
                        }
                    })).setHeader(
                            "Details").setKey("details"),
                    "Details");

            columnVisibilityToggler.addColumn(
                    monitorGrid.addColumn(
                            event -> UiUtils.formatDate(controller, event.getLastUpdateTime(), true))
                            .setHeader("Last Update Time").setComparator(event -> event.getLastUpdateTime()),
                    "Last Update Time");

            // Every column becomes resizable, and each one except the one keyed "details" becomes
            // sortable; the null check covers columns added without a key.
            for (Grid.Column<MonitorEvent> column : monitorGrid.getColumns()) {
                column.setResizable(true).setSortable(column.getKey() == null || !column.getKey().equals("details"));
            }
            // A click reported with a column replaces the whole selection with the clicked row; a
            // click with no column leaves the selection as it is.
            monitorGrid.addItemClickListener(
                    event -> {
                        if (event.getColumn() != null) {
                            monitorGrid.deselectAll();
                            monitorGrid.select(event.getItem());
                        }
                    });
            // Runs on every selection change: the button is enabled only when the user has write
            // privilege and at least one selected row is unresolved; the loop stops at the first
            // unresolved row.
            monitorGrid.addSelectionListener(
                    event -> {
                        boolean unresolvedEventSelected = false;
                        for (MonitorEvent monitorEvent : monitorGrid.getSelectedItems()) {
                            if (!monitorEvent.isResolved()) {
                                unresolvedEventSelected = true;
                                break;
                            }
                        }
                        removeButton.setEnabled(controller.getConsoleUser()
                                .hasPrivilegeWrite("Manage Monitors Screen")
                                && unresolvedEventSelected);
                    });
            content.add(monitorGrid);
            // A grow factor of 0.75 gives the grid most of the content's spare vertical space.
            content.setFlexGrow(0.75, monitorGrid);

            HorizontalLayout hlayout = new HorizontalLayout();
            content.add(hlayout);

            Button selectAllLink = UiUtils
                    .createLinkButton(controller.getMessage("Select All"));
            hlayout.add(selectAllLink);
            selectAllLink.addClickListener(
                    event -> {
                        // Fetches every item from the grid's data provider with an empty Query and
                        // selects each, so it covers all loaded rows, not only the visible ones.
                        for (MonitorEvent monitorEvent : monitorGrid.getDataProvider()
                                .fetch(new Query<>()).collect(Collectors.toList())) {
                            monitorGrid.select(monitorEvent);
                        }
                    });

            Button selectNoneLink = UiUtils
                    .createLinkButton(controller.getMessage("Select None"));
            hlayout.add(selectNoneLink);
            selectNoneLink.addClickListener(
                    event -> monitorGrid.deselectAll());

            // Spacer that pushes the row count to the right edge.
            hlayout.addAndExpand(new Span());
            hlayout.setWidth("99%");

            // Reads 0 until the first refresh sets the real count.
            numberOfRowsSelected = new Span(controller.getMessage("Rows Returned") + ": 0");
            numberOfRowsSelected.setSizeUndefined();
            hlayout.add(numberOfRowsSelected);
        }
    }

    @Override
    public String getTitleKey() {
        return "Monitor Events";
    }

    @Override
    public void onRefresh(Object... params) {
        // The params are ignored; any refresh request reloads with the current filters.
        refreshGrid();
    }

    protected void refreshGrid() {
        // Does nothing before init has built the grid; because monitorGrid is created after every
        // filter control, the guard also ensures each control read below exists.
        if (monitorGrid != null) {
            String bufferSizeString = bufferSize.getValue().trim();
            final int limit;
            // Only unsigned digit strings that fit in an int become the limit. Blank text, the word for "All" and a
            // signed number such as "-5" all pass the validator but fail StringUtils.isNumeric, so
            // -1 is sent to the service instead.
            if (!StringUtils.isEmpty(bufferSizeString) && StringUtils.isNumeric(bufferSizeString)) {
                // "100" gives 100; "99999999999" has only digits but overflows an int, so toInt
                // returns its -1 default.
                limit = NumberUtils.toInt(bufferSizeString, -1);
            } else {
                limit = -1;
            }
            // "<Any>" becomes null, so no type restriction is passed to the service.
            String type = typeSelect.getValue().equals("<Any>") ? null : typeSelect.getValue();
            // Unboxed from the select; 0 means any severity both for the service and for the local
            // check below.
            int severityLevel = severitySelect.getValue();
            String nodeId = StringUtils.isBlank(nodeIdFilter) ? null : nodeIdFilter;
            int status = statusSelect.getValue();
            // Status -1 gives null for both states, 0 gives false and 1 gives true.
            Boolean isResolved = status == -1 ? null : status == 1;
            List<MonitorEvent> events = controller.getMonitorService().getMonitorEventsFiltered(limit, type,
                    severityLevel, nodeId, isResolved);

            List<MonitorEvent> filteredEvents = new ArrayList<>();
            for (MonitorEvent event : events) {
                // Insight events are dropped here even when the service returns them, so they
                // never appear on this screen.
                if (event.isInsight()) {
                    continue;
                }
                // Severity is checked again locally: 0 keeps every event, and any other level
                // keeps only events with exactly that level, so selecting 2 drops events at 1 or
                // 3.
                if (severityLevel == 0 || severityLevel == event.getSeverityLevel()) {
                    filteredEvents.add(event);
                }
            }
            // The selection is read before setItems replaces the rows, and each old item is then
            // selected again, so a reload keeps the selection wherever the grid matches old items
            // to new ones.
            Set<MonitorEvent> selectedItems = monitorGrid.getSelectedItems();
            monitorGrid.setItems(filteredEvents);
            for (MonitorEvent item : selectedItems) {
                monitorGrid.select(item);
            }
            // The count is the number of rows shown, after insight events and the severity check
            // are removed.
            numberOfRowsSelected.setText(controller.getMessage("Rows Returned") + ": "
                    + filteredEvents.size());
        }
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        return true;
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_monitors_2";
    }
}
