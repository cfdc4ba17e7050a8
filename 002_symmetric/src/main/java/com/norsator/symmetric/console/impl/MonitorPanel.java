/*
 * Builds a Vaadin screen that lists monitor events from the engine's monitor service and lets the
 * user filter, inspect and resolve them. Each filter control (limit, type, severity, status, node
 * id) and the refresh button call loadEvents. loadEvents queries the service, filters by severity
 * again in memory, replaces the grid items, reselects earlier selections and updates the row
 * count. The Resolve button marks the selected unresolved events as resolved and records one
 * console event for the action. The Details column opens the inner MonitorDetailsDialog, which
 * parses the event's JSON details with Gson into a grid chosen by the event type.
 */
package com.norsator.symmetric.console.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.AbstractScreen;
import com.norsator.symmetric.console.ui.common.ButtonIcon;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.Refreshable;
import com.norsator.symmetric.console.ui.common.Refreshable2;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.common.ValidatedTextField;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.page.Page;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Transaction;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.Monitor;
import org.norsator.symmetric.model.MonitorEvent;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.monitor.BatchErrorWrapper;
import org.norsator.symmetric.monitor.IMonitorType;
import org.norsator.util.LogSummary;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.Label;
import org.norsator.vaadin.ui.common.ReadOnlyTextAreaDialog;

public class MonitorPanel extends AbstractScreen implements Refreshable, ScreenPanel, Refreshable2 {

    private static final long serialVersionUID = 1L;

    /**
     * Free text for the maximum number of events to fetch; loadEvents turns blank or non-digit
     * text into -1 before calling the service.
     */
    protected ValidatedTextField limitField;
    /**
     * Monitor type filter whose first option is the literal "<Any>", which loadEvents maps to a
     * null type.
     */
    protected Select<String> typeSelect;
    /**
     * Severity filter where 0 means any level and every other value is a key of
     * Monitor.getSeverityLevelNames().
     */
    protected Select<Integer> severitySelect;
    /**
     * Resolution filter: -1 is any, 0 is unresolved and 1 is resolved, mapped by loadEvents to
     * null, false and true.
     */
    protected Select<Integer> statusSelect;
    /**
     * Last text typed into the node id field, kept here because loadEvents reads this field and
     * not the text field itself.
     */
    protected String nodeIdFilter;
    protected Grid<MonitorEvent> eventGrid;
    protected Span rowCountLabel;
    
    /**
     * Builds the toolbar, grid and footer in that order. Nothing in the constructor loads data, so
     * the grid stays empty until onRefresh, a filter change or the refresh button calls
     * loadEvents.
     */
    public MonitorPanel( IUIController controller) {
        super(controller, null, "Monitoring detects the event of a value exceeding a threshold. "
                + "You can specify the number of returned monitors below.");

        setSpacing(true);

        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setSpacing(true);

        Button refreshButton = UiUtils.createIconButton(ButtonIcon.REFRESH);

        // The intersection cast with Serializable keeps the listener lambda serializable along
        // with the component tree; the same pattern is used for every lambda below.
        refreshButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)event -> loadEvents());

        buttonLayout.add(refreshButton);
        buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, refreshButton);
        
        limitField = new ValidatedTextField();
        limitField.setPlaceholder(controller.getMessage("Monitors"));
        // The trimmed value passes when it is empty, equal (ignoring case) to the localized "All",
        // or parseable by Integer.parseInt. Validation is looser than loadEvents: "-5" passes
        // here, but StringUtils.isNumeric rejects the minus sign, so loadEvents sends -1.
        limitField.addValidator((SerializablePredicate<String> & Serializable)value -> {
            value = StringUtils.trim(value);
            if (!StringUtils.isEmpty(value) && !value.equalsIgnoreCase(controller.getMessage("All"))) {
                try {
                    Integer.parseInt(value);
                }
                catch (NumberFormatException ex) {
                    return false;
                }
            }
            return true;
        }, controller.getMessage("Value must be an integer"));
        limitField.setWidth("5em");
        // The default of 100 is set before the change listener is attached, so it does not trigger
        // a load during construction.
        limitField.setValue("100");
        
        // Fires on every value change, including text that failed validation; loadEvents handles
        // that by falling back to a limit of -1.
        limitField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable)event -> loadEvents());
        
        buttonLayout.add(limitField);
        buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, limitField);

        List<String> types = new ArrayList<String>();
        // Type options come from every registered IMonitorType extension, using each one's name.
        for (IMonitorType monitorCheck : controller.getSymmetricEngine().getExtensionService()
                .getExtensionPointList(IMonitorType.class)) {
            types.add(monitorCheck.getName());
        }
        Collections.sort(types);
        // "<Any>" is inserted at index 0 after sorting so that it stays first whatever the type
        // names are.
        types.add(0, "<Any>");

        typeSelect = new Select<>(types.toArray(new String[types.size()]));
        typeSelect.setLabel(controller.getMessage("Type"));
        typeSelect.setEmptySelectionAllowed(false);
        // Preselects the sentinel before the listener is attached, so no reload happens here.
        typeSelect.setValue("<Any>");
        typeSelect.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>,String>> & Serializable)event -> loadEvents());
        
        buttonLayout.add(typeSelect);
        buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, typeSelect);

        List<Integer> severityLevels = new ArrayList<>();
        Map<Integer, String> severityLevelNames = Monitor.getSeverityLevelNames();
        // 0 is added first as the "any" entry, followed by the keys in the map's own iteration
        // order.
        severityLevels.add(0);
        for (Integer severityLevel : severityLevelNames.keySet()) {
            severityLevels.add(severityLevel);
        }

        severitySelect = new Select<>(severityLevels.toArray(new Integer[severityLevels.size()]));
        severitySelect.setLabel(controller.getMessage("Severity"));
        severitySelect.setEmptySelectionAllowed(false);
        severitySelect.setWidth("8em");
        severitySelect.setValue(0);
        severitySelect.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<Integer>,Integer>> & Serializable)event -> loadEvents());
        // Shows 0 as "<Any>" and any other level by its name from severityLevelNames, falling back
        // to the number's text when no name matches.
        severitySelect.setItemLabelGenerator((ItemLabelGenerator<Integer> & Serializable)value -> {
            Integer item = value;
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
        buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, severitySelect);
        
        List<Integer> statuses = new ArrayList<>();
        // The three integer codes stand for any, unresolved and resolved, as the label generator
        // below renders them.
        statuses.add(-1);
        statuses.add(0);
        statuses.add(1);

        statusSelect = new Select<>(statuses.toArray(new Integer[statuses.size()]));
        statusSelect.setLabel(controller.getMessage("Status"));
        statusSelect.setEmptySelectionAllowed(false);
        statusSelect.setWidth("9em");
        statusSelect.setValue(0);
        statusSelect.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<Integer>,Integer>> & Serializable)event -> loadEvents());
        // Renders the three status codes as text; any other value would be shown as its number.
        statusSelect.setItemLabelGenerator((ItemLabelGenerator<Integer> & Serializable)value -> {
            Integer item = value;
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
        buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, statusSelect);
        
        TextField nodeIdField = new TextField(controller.getMessage("Node Id"));
        nodeIdField.getStyle().set("margin", "0 16px");
        nodeIdField.setPrefixComponent(new Icon(VaadinIcon.FILTER));
        // LAZY mode with a 200 ms timeout fires once typing pauses, so each keystroke does not
        // cause a service query.
        nodeIdField.setValueChangeMode(ValueChangeMode.LAZY);
        nodeIdField.setValueChangeTimeout(200);
        nodeIdField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable)event -> {
            // Stores the text before reloading because loadEvents reads nodeIdFilter and not this
            // field.
            nodeIdFilter = nodeIdField.getValue();
            loadEvents();
        });

        buttonLayout.add(nodeIdField);
        buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, nodeIdField);
        
        Span separator = new Span();
        // An empty span styled by the "vrule" class, sized to 60% height, separates the filters
        // from the action button.
        separator.setClassName("vrule");
        separator.setWidth(null);
        separator.setHeight("60%");
        
        buttonLayout.add(separator);
        buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, separator);

        Button removeButton = new Button(message("Resolve"));
        // Starts disabled; only the grid's selection listener turns it on.
        removeButton.setEnabled(false);
        // For each selected event that is still unresolved, builds a new MonitorEvent with only
        // its monitor id, node id and event time, and passes it to updateMonitorEventAsResolved.
        // Each handled monitor id is appended to a comma-separated list. For example, selecting
        // unresolved events for monitors A and B plus an already resolved C gives ids "A, B".
        // Already resolved events are skipped.
        removeButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)event -> {
            String ids = "";
            for (MonitorEvent monitorEvent : eventGrid.getSelectedItems()) {
                if (!monitorEvent.isResolved()) {
                    MonitorEvent newEvent = new MonitorEvent();
                    newEvent.setMonitorId(monitorEvent.getMonitorId());
                    newEvent.setNodeId(monitorEvent.getNodeId());
                    newEvent.setEventTime(monitorEvent.getEventTime());
                    controller.getSymmetricEngine().getMonitorService().updateMonitorEventAsResolved(newEvent);
                    if (ids.equals("")) {
                        ids = monitorEvent.getMonitorId();
                    } else {
                        ids += ", " + monitorEvent.getMonitorId();
                    }
                }
            }
            // The console event is recorded only when at least one event was resolved. The grid is
            // reloaded in every case so the Resolved column reflects the change.
            if (!ids.equals("")) {
                String nodeId = controller.getSymmetricEngine().getNodeId();
                // Records the action under the console user's id with the engine's node id in both
                // node positions and the joined monitor ids as the last argument.
                controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Resolve Monitor Event", nodeId, nodeId, null, ids));
            }
            loadEvents();
        });
        
        // Users without write privilege on "Manage Monitors Screen" get a tooltip that names their
        // role. The button stays disabled for them because the selection listener checks the same
        // privilege.
        if (!controller.getConsoleUser().hasPrivilegeWrite("Manage Monitors Screen")) {
            removeButton.getElement().setAttribute("title", 
                    String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
        }

        buttonLayout.add(removeButton);
        buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, removeButton);

        // The expanding empty span pushes the column toggler to the right edge of the toolbar.
        buttonLayout.addAndExpand(new Span());
        
        ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
        
        buttonLayout.add(columnVisibilityToggler);
        buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, columnVisibilityToggler);
        
        content.add(buttonLayout);

        eventGrid = new Grid<MonitorEvent>();
        eventGrid.setSizeFull();
        // Multi selection lets Resolve act on several events at once and provides the checkbox
        // column used by Select All.
        eventGrid.setSelectionMode(Grid.SelectionMode.MULTI);
        eventGrid.setColumnReorderingAllowed(true);
        
        // Each column is registered with the toggler under its header text so the user can show or
        // hide it.
        columnVisibilityToggler.addColumn(eventGrid.addColumn((ValueProvider<MonitorEvent,String> & Serializable)event -> event.getMonitorId()).setHeader("Monitor ID"), "Monitor ID");
        columnVisibilityToggler.addColumn(eventGrid.addColumn((ValueProvider<MonitorEvent,String> & Serializable)event -> event.getNodeId()).setHeader("Node ID"), "Node ID");
        // Displays the formatted time text but sorts with a Date comparator, so ordering is
        // chronological instead of by the formatted string.
        columnVisibilityToggler.addColumn(eventGrid.addColumn((ValueProvider<MonitorEvent,String> & Serializable)event -> UiUtils.formatDateTime(event.getEventTime())).
                setHeader("Event Time").setComparator((ValueProvider<MonitorEvent,Date> & Serializable)event -> event.getEventTime()), "Event Time");
        columnVisibilityToggler.addColumn(eventGrid.addColumn((ValueProvider<MonitorEvent,String> & Serializable)event -> event.getType()).setHeader("Type"), "Type");
        columnVisibilityToggler.addColumn(eventGrid.addColumn((ValueProvider<MonitorEvent,Object> & Serializable)event -> event.getValue()).setHeader("Value"), "Value");
        columnVisibilityToggler.addColumn(eventGrid.addColumn((ValueProvider<MonitorEvent,Object> & Serializable)event -> event.getCount()).setHeader("Count"), "Count");
        columnVisibilityToggler.addColumn(eventGrid.addColumn((ValueProvider<MonitorEvent,Object> & Serializable)event -> event.getThreshold()).setHeader("Threshold"), "Threshold");
        // Looks up the severity name for the event's level and shows the raw number when the map
        // has no entry for it.
        columnVisibilityToggler.addColumn(eventGrid.addColumn((ValueProvider<MonitorEvent,String> & Serializable)event -> {
            String name = Monitor.getSeverityLevelNames().get(event.getSeverityLevel());
            if (name == null) {
                name = String.valueOf(event.getSeverityLevel());
            }
            return name;
        }).setHeader("Severity Level"), "Severity Level");
        
        // Hostname and Notified are registered but hidden until the user enables them through the
        // toggler.
        columnVisibilityToggler.addColumn(eventGrid.addColumn((ValueProvider<MonitorEvent,String> & Serializable)event -> event.getHostName()).setHeader("Hostname"), "Hostname").setVisible(false);
        columnVisibilityToggler.addColumn(eventGrid.addColumn((ValueProvider<MonitorEvent,Boolean> & Serializable)event -> event.isNotified()).setHeader("Notified"), "Notified").setVisible(false);
        columnVisibilityToggler.addColumn(eventGrid.addColumn((ValueProvider<MonitorEvent,Boolean> & Serializable)event -> event.isResolved()).setHeader("Resolved"), "Resolved");
        
        // A Details button is rendered only when the details text is non-null and non-empty;
        // otherwise the cell holds an empty span.
        columnVisibilityToggler.addColumn(eventGrid.addColumn(new ComponentRenderer<Component,MonitorEvent>((SerializableFunction<MonitorEvent, Component> & Serializable)item -> {
            MonitorEvent event = (MonitorEvent) item;
            String details = event.getDetails();
            if (details != null && !details.equals("")) {
                Button detailsButton = new Button("Details");
                detailsButton.addThemeVariants(ButtonVariant.LUMO_SMALL);
                detailsButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)clickEvent -> {
                    // The event type selects how the details JSON is parsed. "block" and "log" are
                    // lists of Transaction and LogSummary rows with a fixed column order.
                    // "batchError" is a single wrapper object, so no collection type is passed.
                    // "offlineNodes" is a list of strings. Any other type shows the raw text in a
                    // read-only text area.
                    switch (event.getType()) {
                    case "block":
                        Type transactionCollectionType = new TypeToken<Collection<Transaction>>(){}.getType();
                        String[] blockColumnOrder = new String[]{"id", "username", "remoteIp", "remoteHost", "status", "reads", "writes", "blockingId", "startTime", "text"};
                        MonitorDetailsDialog<Transaction> blockDialog = 
                                new MonitorDetailsDialog<>(details, Transaction.class, transactionCollectionType, blockColumnOrder);
                        blockDialog.open();
                        break;
                    case "log":
                        Type logSummaryCollectionType = new TypeToken<Collection<LogSummary>>(){}.getType();
                        String[] logColumnOrder = new String[]{"level", "mostRecentThreadName", "firstOccurranceTime", "mostRecentTime", "count", "message"};
                        MonitorDetailsDialog<LogSummary> logDialog = 
                                new MonitorDetailsDialog<>(details, LogSummary.class, logSummaryCollectionType, logColumnOrder);
                        logDialog.open();
                        break;
                    case "batchError":
                        MonitorDetailsDialog<BatchErrorWrapper> batchErrorDialog = new MonitorDetailsDialog<>(details, BatchErrorWrapper.class, null, null);
                        batchErrorDialog.open();
                        break;
                    case "offlineNodes":
                        Type stringCollectionType = new TypeToken<Collection<String>>(){}.getType();
                        // An empty order array makes the dialog skip reordering, since it only
                        // reorders when the array has elements.
                        String[] offlineNodesColumnOrder = new String[]{};
                        MonitorDetailsDialog<String> offlineNodesDialog = new MonitorDetailsDialog<>(details, String.class, stringCollectionType, offlineNodesColumnOrder);
                        offlineNodesDialog.open();
                        break;
                    default:
                        ReadOnlyTextAreaDialog.show("Details", details, false);
                    }
                });
                return detailsButton;
            } else {
                return new Span("");
            }
         })).setHeader("Details").setKey("details"), "Details");
        
        // Uses the same pattern as Event Time: formatted text for display and a Date comparator
        // for sorting.
        columnVisibilityToggler.addColumn(eventGrid.addColumn((ValueProvider<MonitorEvent,String> & Serializable)event -> UiUtils.formatDateTime(event.getLastUpdateTime())).
                setHeader("Last Update Time").setComparator((ValueProvider<MonitorEvent,Date> & Serializable)event -> event.getLastUpdateTime()), "Last Update Time");                

        // Makes every column resizable and sortable except the one keyed "details". The other
        // columns have no key, which the null check treats as sortable.
        for (Grid.Column<MonitorEvent> column : eventGrid.getColumns()) {
            column.setResizable(true);
            column.setSortable(column.getKey() == null || !column.getKey().equals("details"));
        }
        
        // Clicking a cell replaces the whole selection with that row. A click that reports no
        // column leaves the selection unchanged.
        eventGrid.addItemClickListener((ComponentEventListener<ItemClickEvent<MonitorEvent>> & Serializable)event -> {
            if (event.getColumn() != null) {       
                eventGrid.deselectAll();
                eventGrid.select(event.getItem());
            }
        });

        // Enables Resolve only when the user has write privilege and at least one selected event
        // is unresolved, so a selection of only resolved events keeps it disabled.
        eventGrid.addSelectionListener((SelectionListener<Grid<MonitorEvent>, MonitorEvent> & Serializable)event -> {
            boolean unresolvedEventSelected = false;
            for (MonitorEvent monitorEvent : eventGrid.getSelectedItems()) {
                if (!monitorEvent.isResolved()) {
                    unresolvedEventSelected = true;
                    break;
                }
            }
            removeButton.setEnabled(controller.getConsoleUser().hasPrivilegeWrite("Manage Monitors Screen") && unresolvedEventSelected);
        });
        
        content.add(eventGrid);
        // The grid takes most of the free vertical space in the content layout.
        content.setFlexGrow(0.75, eventGrid);
        
        HorizontalLayout hlayout = new HorizontalLayout();
        
        content.add(hlayout);
        
        Button selectAllLink = UiUtils.createLinkButton(controller.getMessage("Select All"));
        hlayout.add(selectAllLink);
        selectAllLink.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)event -> {
            // Fetches every item from the grid's data provider with an unbounded Query and selects
            // each one.
            for (MonitorEvent monitorEvent : eventGrid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList())) {
                eventGrid.select(monitorEvent);
            }
        });

        Button selectNoneLink = UiUtils.createLinkButton(controller.getMessage("Select None"));
        hlayout.add(selectNoneLink);
        selectNoneLink.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)event -> {
            eventGrid.deselectAll();
        });
        
        hlayout.addAndExpand(new Span());

        hlayout.setWidth("99%");
        
        // Starts at 0; loadEvents overwrites this text after each reload.
        rowCountLabel = new Span(controller.getMessage("Rows Returned") + ": 0");
        rowCountLabel.setSizeUndefined();
        hlayout.add(rowCountLabel);
        
    }

    @Override
    public String getTitleKey() {
        return "Monitor Events";
    }
    
    @Override
    public void onRefresh(Object... params) {
        // The parameters are ignored; a refresh only reruns the current filters.
        loadEvents();
    }

    /**
     * Reads all filter controls, queries the monitor service and replaces the grid contents. The
     * null check makes this a no-op when eventGrid has not been set.
     */
    protected void loadEvents() {
        if (eventGrid != null) {
            final int limit;
            // "100" gives a limit of 100. Blank text, "All" or "-5" fail isNumeric and give -1,
            // which is passed on to the service unchanged.
            String bufferSizeString = limitField.getValue().trim();
            if (!StringUtils.isEmpty(bufferSizeString) && StringUtils.isNumeric(bufferSizeString)) {
                limit = Integer.parseInt(bufferSizeString); 
            } else {
                limit = -1;
            }

            String type = typeSelect.getValue().equals("<Any>") ? null : typeSelect.getValue();
            int severityLevel = severitySelect.getValue();
            String nodeId = StringUtils.isBlank(nodeIdFilter) ? null : nodeIdFilter;
            int status = statusSelect.getValue();
            // Maps status -1 to null (no filter), 1 to true and 0 to false. For example, the
            // default status 0 asks the service for unresolved events only.
            Boolean isResolved = status == -1 ? null : status == 1;
            
            List<MonitorEvent> events = controller.getSymmetricEngine().getMonitorService().getMonitorEventsFiltered(limit, type, severityLevel, nodeId, isResolved);
            
            List<MonitorEvent> filteredEvents = new ArrayList<>();
            
            // Repeats the severity filter in memory: level 0 keeps every returned event, and any
            // other level keeps only events whose severity equals it exactly.
            for (MonitorEvent event : events) {
                if (severityLevel == 0 || severityLevel == event.getSeverityLevel()) {
                    filteredEvents.add(event);
                }
            }
            
            // The selection is read before setItems and reapplied afterwards, so rows still
            // present after the reload stay selected. This relies on the reloaded events matching
            // the old ones under the grid's item identity.
            Set<MonitorEvent> selectedItems = eventGrid.getSelectedItems();
            
            eventGrid.setItems(filteredEvents);
            
            for (MonitorEvent item : selectedItems) {
                eventGrid.select(item);
            }

            // Counts the rows after in-memory filtering, which can be fewer than the service
            // returned.
            rowCountLabel.setText(controller.getMessage("Rows Returned") + ": " + filteredEvents.size());

        }
    }

    @Override
    public boolean onExit(final Runnable exitClosure) {
        // Always allows leaving the screen, since the panel holds no unsaved input.
        return true;
    }
    
    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_monitors_2";
    }

    /**
     * A modal dialog showing a monitor event's JSON details as a read-only grid. T is the row
     * type, json is the raw details, collectionType is the Gson type used to parse a list of T,
     * and columnOrder holds the column keys in display order. Batch errors instead go through
     * their own branch that builds incoming and outgoing batch grids.
     */
    class MonitorDetailsDialog<T> extends Dialog {

        private static final long serialVersionUID = 1L;
        
        public MonitorDetailsDialog(String json, Class<T> objectClass, Type collectionType, String[] columnOrder) {
            
            setModal(true);

            // The browser window size arrives asynchronously, so the size is applied when the
            // callback runs. For example, a window 1080 px high and 1920 px wide gives a 780 px by
            // 1320 px dialog.
            UI.getCurrent().getPage().retrieveExtendedClientDetails((Page.ExtendedClientDetailsReceiver & Serializable)details -> {
                setHeight((details.getWindowInnerHeight() - 300) + "px");
                setWidth((details.getWindowInnerWidth() - 600) + "px");
            });

            VerticalLayout content = new VerticalLayout();

            Label header = new Label("Details<hr>");
            header.setWidthFull();

            content.add(header);
            
            // Parses the whole JSON as one BatchErrorWrapper and adds a grid for each non-empty
            // list of incoming and outgoing errors. Both grids share one column toggler. If both
            // lists are empty, only the toggler and header are shown.
            if (objectClass == BatchErrorWrapper.class) {
                
                VerticalLayout gridLayout = new VerticalLayout();
                ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();

                gridLayout.add(columnVisibilityToggler);
                gridLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.END, columnVisibilityToggler);
               
                Gson gson = new Gson();
                BatchErrorWrapper wrapper = (BatchErrorWrapper) gson.fromJson(json, objectClass);
                
                if (!wrapper.getIncomingErrors().isEmpty()) {
                    
                    // Creating the grid from the bean class generates one column per property,
                    // keyed by property name. All of the relabelling, hiding, removing and
                    // reordering below looks columns up by those keys.
                    Grid<IncomingBatch> grid = new Grid<>(IncomingBatch.class);
                    // Applies the setup shared with outgoing batches before the incoming-specific
                    // changes, which depend on its removals already being done.
                    configureBatchColumns(grid, columnVisibilityToggler);
                    // Freezing batch id and node id keeps them visible while the user scrolls
                    // horizontally through the many count and timing columns.
                    grid.getColumnByKey("batchId").setFrozen(true);
                    grid.getColumnByKey("nodeId").setFrozen(true);
                    grid.getColumnByKey("loadRowCount").setHeader(MonitorPanel.this.controller.getMessage("Rows"));
                    grid.getColumnByKey("failedRowNumber").setHeader(MonitorPanel.this.controller.getMessage("Failed Row Num"));
                    // These incoming-only counters start hidden but can be shown through the
                    // toggler.
                    columnVisibilityToggler.addColumn(grid.getColumnByKey("ignoreRowCount"), "Ignore Row Count").setVisible(false);
                    columnVisibilityToggler.addColumn(grid.getColumnByKey("loadInsertRowCount"), "Load Insert Row Count").setVisible(false);
                    columnVisibilityToggler.addColumn(grid.getColumnByKey("loadUpdateRowCount"), "Load Update Row Count").setVisible(false);
                    columnVisibilityToggler.addColumn(grid.getColumnByKey("loadDeleteRowCount"), "Load Delete Row Count").setVisible(false);
                    columnVisibilityToggler.addColumn(grid.getColumnByKey("skipCount"), "Skip Count").setVisible(false);
                    columnVisibilityToggler.addColumn(grid.getColumnByKey("failedRowNumber"), "Failed Row Number").setVisible(false);
                    columnVisibilityToggler.addColumn(grid.getColumnByKey("fallbackUpdateCount"), "Fallback Update Count").setVisible(false);
                    columnVisibilityToggler.addColumn(grid.getColumnByKey("fallbackInsertCount"), "Fallback Insert Count").setVisible(false);
                    columnVisibilityToggler.addColumn(grid.getColumnByKey("missingDeleteCount"), "Missing Delete Count").setVisible(false);
                    columnVisibilityToggler.addColumn(grid.getColumnByKey("transformExtractMillis"), "Transform Extract Millis").setVisible(false);
                    columnVisibilityToggler.addColumn(grid.getColumnByKey("transformLoadMillis"), "Transform Load Millis").setVisible(false);
                    // Removes properties that are not shown for incoming batches, including the
                    // data and extract counters that the outgoing grid uses.
                    grid.removeColumnByKey("dataRowCount");
                    grid.removeColumnByKey("dataInsertRowCount");
                    grid.removeColumnByKey("dataUpdateRowCount");
                    grid.removeColumnByKey("dataDeleteRowCount");
                    grid.removeColumnByKey("extractRowCount");
                    grid.removeColumnByKey("extractInsertRowCount");
                    grid.removeColumnByKey("extractUpdateRowCount");
                    grid.removeColumnByKey("extractDeleteRowCount");
                    grid.removeColumnByKey("otherRowCount");
                    grid.removeColumnByKey("reloadRowCount");
                    grid.removeColumnByKey("loadId");
                    grid.removeColumnByKey("loadCount");
                    grid.removeColumnByKey("sentCount");
                    grid.removeColumnByKey("retry");
                    grid.removeColumnByKey("startTime");
                    grid.removeColumnByKey("extractCount");
                    grid.removeColumnByKey("persistable");
                    grid.removeColumnByKey("failedLineNumber");
                    grid.removeColumnByKey("tableExtractedCount");
                    grid.removeColumnByKey("tableLoadedCount");
                    
                    // setColumnOrder is given every column that remains after the removals. A
                    // property added to or removed from either list needs a matching change in
                    // this order.
                    grid.setColumnOrder(grid.getColumnByKey("batchId"),
                            grid.getColumnByKey("nodeId"),
                            grid.getColumnByKey("channelId"),
                            grid.getColumnByKey("status"),
                            grid.getColumnByKey("summary"),
                            grid.getColumnByKey("loadRowCount"), //rows
                            grid.getColumnByKey("loadInsertRowCount"), //insert row count
                            grid.getColumnByKey("loadUpdateRowCount"), //update row count
                            grid.getColumnByKey("loadDeleteRowCount"), //delete row count
                            grid.getColumnByKey("byteCount"),
                            grid.getColumnByKey("skipCount"),
                            grid.getColumnByKey("lastUpdatedTime"),
                            grid.getColumnByKey("lastUpdatedHostName"),
                            grid.getColumnByKey("createTime"),
                            grid.getColumnByKey("failedRowNumber"),
                            grid.getColumnByKey("fallbackUpdateCount"),
                            grid.getColumnByKey("fallbackInsertCount"),
                            grid.getColumnByKey("missingDeleteCount"),
                            grid.getColumnByKey("ignoreCount"),
                            grid.getColumnByKey("ignoreRowCount"),
                            grid.getColumnByKey("processedRowCount"),
                            grid.getColumnByKey("loadMillis"),
                            grid.getColumnByKey("filterMillis"),
                            grid.getColumnByKey("networkMillis"),
                            grid.getColumnByKey("extractMillis"),
                            grid.getColumnByKey("routerMillis"),
                            grid.getColumnByKey("transformExtractMillis"),
                            grid.getColumnByKey("transformLoadMillis"));
                    
                    // The rows are the incoming batches parsed straight from the JSON.
                    grid.setItems(wrapper.getIncomingErrors());
                    gridLayout.add(grid);
                }
                
                if (!wrapper.getOutgoingErrors().isEmpty()) {
                    
                    Grid<OutgoingBatch> grid = new Grid<>(OutgoingBatch.class);
                    configureBatchColumns(grid, columnVisibilityToggler);
                    grid.getColumnByKey("batchId").setFrozen(true);
                    grid.getColumnByKey("nodeId").setFrozen(true);
                    // For outgoing batches the "Rows" header goes on dataRowCount, whereas
                    // incoming batches put it on loadRowCount.
                    grid.getColumnByKey("dataRowCount").setHeader(MonitorPanel.this.controller.getMessage("Rows"));
                    grid.getColumnByKey("dataInsertRowCount").setHeader(MonitorPanel.this.controller.getMessage("Insert Row Count"));
                    grid.getColumnByKey("dataUpdateRowCount").setHeader(MonitorPanel.this.controller.getMessage("Update Row Count"));
                    grid.getColumnByKey("dataDeleteRowCount").setHeader(MonitorPanel.this.controller.getMessage("Delete Row Count"));
                    // Start times, load and extract counters and per-operation row counts are kept
                    // but hidden until toggled on.
                    columnVisibilityToggler.addColumn(grid.getColumnByKey("extractStartTime"), "Extract Start Time").setVisible(false);
                    columnVisibilityToggler.addColumn(grid.getColumnByKey("loadStartTime"), "Load Start Time").setVisible(false);
                    columnVisibilityToggler.addColumn(grid.getColumnByKey("transferStartTime"), "Transfer Start Time").setVisible(false);
                    columnVisibilityToggler.addColumn(grid.getColumnByKey("loadId"), "Load Id").setVisible(false);
                    columnVisibilityToggler.addColumn(grid.getColumnByKey("sentCount"), "Sent Count").setVisible(false);
                    columnVisibilityToggler.addColumn(grid.getColumnByKey("extractCount"), "Extract Count").setVisible(false);
                    columnVisibilityToggler.addColumn(grid.getColumnByKey("extractJobFlag"), "Extract Job Flag").setVisible(false);
                    columnVisibilityToggler.addColumn(grid.getColumnByKey("loadCount"), "Load Count").setVisible(false);
                    columnVisibilityToggler.addColumn(grid.getColumnByKey("reloadRowCount"), "Reload Row Count").setVisible(false);
                    columnVisibilityToggler.addColumn(grid.getColumnByKey("dataInsertRowCount"), "Data Insert Row Count").setVisible(false);
                    columnVisibilityToggler.addColumn(grid.getColumnByKey("dataUpdateRowCount"), "Data Update Row Count").setVisible(false);
                    columnVisibilityToggler.addColumn(grid.getColumnByKey("dataDeleteRowCount"), "Data Delete Row Count").setVisible(false);
                    columnVisibilityToggler.addColumn(grid.getColumnByKey("extractRowCount"), "Extract Row Count").setVisible(false);
                    columnVisibilityToggler.addColumn(grid.getColumnByKey("extractInsertRowCount"), "Extract Insert Row Count").setVisible(false);
                    columnVisibilityToggler.addColumn(grid.getColumnByKey("extractUpdateRowCount"), "Extract Update Row Count").setVisible(false);
                    columnVisibilityToggler.addColumn(grid.getColumnByKey("extractDeleteRowCount"), "Extract Delete Row Count").setVisible(false);
                    columnVisibilityToggler.addColumn(grid.getColumnByKey("otherRowCount"), "Other Row Count").setVisible(false);
                    // Removes load-side and transform counters that are only kept for incoming
                    // batches.
                    grid.removeColumnByKey("loadRowCount");
                    grid.removeColumnByKey("loadInsertRowCount");
                    grid.removeColumnByKey("loadUpdateRowCount");
                    grid.removeColumnByKey("loadDeleteRowCount");
                    grid.removeColumnByKey("fallbackInsertCount");
                    grid.removeColumnByKey("fallbackUpdateCount");
                    grid.removeColumnByKey("ignoreRowCount");
                    grid.removeColumnByKey("missingDeleteCount");
                    grid.removeColumnByKey("skipCount");
                    grid.removeColumnByKey("transformExtractMillis");
                    grid.removeColumnByKey("transformLoadMillis");
                    grid.removeColumnByKey("failedLineNumber");
                    grid.removeColumnByKey("tableExtractedCount");
                    grid.removeColumnByKey("tableLoadedCount");
                    
                    // As with incoming batches, this order lists every column that remains after
                    // configureBatchColumns and the removals above.
                    grid.setColumnOrder(grid.getColumnByKey("batchId"),
                            grid.getColumnByKey("nodeId"),
                            grid.getColumnByKey("channelId"),
                            grid.getColumnByKey("status"),
                            grid.getColumnByKey("processedRowCount"),
                            grid.getColumnByKey("dataRowCount"), 
                            grid.getColumnByKey("summary"),
                            grid.getColumnByKey("lastUpdatedTime"),
                            grid.getColumnByKey("createTime"),
                            grid.getColumnByKey("extractStartTime"),
                            grid.getColumnByKey("transferStartTime"),
                            grid.getColumnByKey("loadStartTime"),
                            grid.getColumnByKey("routerMillis"),
                            grid.getColumnByKey("networkMillis"),
                            grid.getColumnByKey("filterMillis"),
                            grid.getColumnByKey("loadId"),
                            grid.getColumnByKey("loadMillis"),
                            grid.getColumnByKey("extractMillis"),
                            grid.getColumnByKey("byteCount"),
                            grid.getColumnByKey("sentCount"),
                            grid.getColumnByKey("extractCount"),
                            grid.getColumnByKey("extractJobFlag"),
                            grid.getColumnByKey("loadCount"),
                            grid.getColumnByKey("ignoreCount"),
                            grid.getColumnByKey("reloadRowCount"),
                            grid.getColumnByKey("dataInsertRowCount"),
                            grid.getColumnByKey("dataUpdateRowCount"),
                            grid.getColumnByKey("dataDeleteRowCount"),
                            grid.getColumnByKey("otherRowCount"),
                            grid.getColumnByKey("extractRowCount"),
                            grid.getColumnByKey("extractInsertRowCount"),
                            grid.getColumnByKey("extractUpdateRowCount"),
                            grid.getColumnByKey("extractDeleteRowCount"),
                            grid.getColumnByKey("lastUpdatedHostName"));
                    
                    grid.setItems(wrapper.getOutgoingErrors());
                    gridLayout.add(grid);
                }

                gridLayout.setSizeFull();
                content.addAndExpand(gridLayout);
            } else {

                
                // Generic branch for list-shaped details: the grid is built from objectClass's
                // properties and then adjusted per known class.
                Grid<T> grid = new Grid<T>(objectClass);
                
                if (objectClass == Transaction.class) {
                    // Drops the duration column and replaces reads and writes with text columns
                    // that show an empty cell for -1. The original keys are reused so the block
                    // column order can still find them.
                    grid.removeColumnByKey("duration");
                    grid.removeColumnByKey("reads");
                    grid.addColumn((ValueProvider<T,String> & Serializable)transaction -> ((Transaction) transaction).getReads() == -1 ? "" : 
                            String.valueOf(((Transaction) transaction).getReads())).setHeader("Reads").setKey("reads");
                    grid.removeColumnByKey("writes");
                    grid.addColumn((ValueProvider<T,String> & Serializable)transaction -> ((Transaction) transaction).getWrites() == -1 ? "" : 
                            String.valueOf(((Transaction) transaction).getWrites())).setHeader("Writes").setKey("writes");
                } else if (objectClass == LogSummary.class) {
                    // Removes the throwable, numeric level and stack trace columns. The two time
                    // columns are replaced by columns that wrap the stored millisecond values in
                    // Date and keep the same keys for ordering.
                    grid.removeColumnByKey("throwable");
                    grid.removeColumnByKey("levelInt");
                    grid.removeColumnByKey("stackTrace");
                    grid.removeColumnByKey("firstOccurranceTime");
                    grid.addColumn((ValueProvider<T,Object> & Serializable)summary -> {
                        if (summary instanceof LogSummary) {
                            return new Date(((LogSummary) summary).getFirstOccurranceTime());
                        } else {
                            return "";
                        }
                    }).setHeader("First Occurrence Time").setKey("firstOccurranceTime");
                    grid.removeColumnByKey("mostRecentTime");
                    grid.addColumn((ValueProvider<T,Object> & Serializable)summary -> {
                        if (summary instanceof LogSummary) {
                            return new Date(((LogSummary) summary).getMostRecentTime());
                        } else {
                            return "";
                        }
                    }).setHeader("Most Recent Time").setKey("mostRecentTime");
                } else if (objectClass == String.class) {
                    // A String has no useful bean columns, so all generated columns are removed
                    // and one column showing the string itself is added.
                    grid.removeAllColumns();
                    grid.addColumn((ValueProvider<T,String> & Serializable)id -> (String) id).setHeader("Offline Node ID");
                }
                
                for (Grid.Column<T> column : grid.getColumns()) {
                    column.setResizable(true);
                }
                
                // Reorders only for a non-empty key array. Each key must name an existing column,
                // which is why the replacement columns above reuse their keys.
                if (columnOrder != null && columnOrder.length > 0) {
                    grid.setColumnOrder(Arrays.stream(columnOrder).map(key -> grid.getColumnByKey(key)).collect(Collectors.toList()));
                }                 
                
                grid.setSelectionMode(Grid.SelectionMode.NONE);
                
                Gson gson = new Gson();
                // Gson parses the JSON into the given collection type, and the result is cast to
                // List for setItems. JSON that does not fit collectionType makes Gson throw, and
                // the dialog is then not built.
                grid.setItems((List<T>) gson.fromJson(json, collectionType));
                grid.setSizeFull();
                content.addAndExpand(grid);
                
            }
            
            // The close button closes this dialog only; the panel's grid is not reloaded.
            Button closeButton = 
                    UiUtils.createPrimaryButton(MonitorPanel.this.controller.getMessage("Close"), (ComponentEventListener<ClickEvent<Button>> & Serializable)event -> this.close());
            content.add(closeButton);
            content.setHorizontalComponentAlignment(FlexComponent.Alignment.END, closeButton);

            this.add(content);
            
        }

        /**
         * Setup shared by incoming and outgoing batch grids: localized headers for common columns,
         * toggler entries hidden by default for timing and count columns, and removal of error and
         * internal columns. It then makes every remaining column resizable, disables selection and
         * fills the available size. Callers rely on these removals already being done when they
         * build their column order.
         */
        private void configureBatchColumns(Grid<? extends AbstractBatch> grid, ColumnVisibilityToggler columnVisibilityToggler) {
            grid.getColumnByKey("summary").setHeader(MonitorPanel.this.controller.getMessage("Tables"));
            grid.getColumnByKey("lastUpdatedTime").setHeader(MonitorPanel.this.controller.getMessage("Last Updated"));
            grid.getColumnByKey("createTime").setHeader(MonitorPanel.this.controller.getMessage("Created"));
            grid.getColumnByKey("lastUpdatedHostName").setHeader(MonitorPanel.this.controller.getMessage("Last Updated on Host"));
            grid.getColumnByKey("networkMillis").setHeader(MonitorPanel.this.controller.getMessage("Network Time (ms)"));
            grid.getColumnByKey("filterMillis").setHeader(MonitorPanel.this.controller.getMessage("Filter Time (ms)"));
            grid.getColumnByKey("loadMillis").setHeader(MonitorPanel.this.controller.getMessage("Database Load Time (ms)"));
            grid.getColumnByKey("extractMillis").setHeader(MonitorPanel.this.controller.getMessage("Extract Time (ms)"));
            grid.getColumnByKey("routerMillis").setHeader(MonitorPanel.this.controller.getMessage("Router Time (ms)"));

            // Timing columns are registered with the same localized text as their headers so the
            // toggler labels match what the grid shows.
            columnVisibilityToggler.addColumn(grid.getColumnByKey("networkMillis"), MonitorPanel.this.controller.getMessage("Network Time (ms)")).setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("filterMillis"), MonitorPanel.this.controller.getMessage("Filter Time (ms)")).setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("loadMillis"), MonitorPanel.this.controller.getMessage("Database Load Time (ms)")).setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("routerMillis"), MonitorPanel.this.controller.getMessage("Router Time (ms)")).setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("extractMillis"), MonitorPanel.this.controller.getMessage("Extract Time (ms)")).setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("ignoreCount"), "Ignore Count").setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("byteCount"), "Byte Count").setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("lastUpdatedHostName"), MonitorPanel.this.controller.getMessage("Last Updated on Host")).setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("processedRowCount"), "Processed Row Count").setVisible(false);
            // Removes AbstractBatch columns that neither batch grid displays. None of these keys
            // may appear in a caller's column order.
            grid.removeColumnByKey("commonFlag");
            grid.removeColumnByKey("createBy");
            grid.removeColumnByKey("sqlCode");
            grid.removeColumnByKey("sqlState");
            grid.removeColumnByKey("sqlMessage");
            grid.removeColumnByKey("errorFlag");
            grid.removeColumnByKey("failedDataId");
            grid.removeColumnByKey("stagedLocation");
            grid.removeColumnByKey("loadFlag");
            grid.removeColumnByKey("tableCounts");
            grid.removeColumnByKey("nodeBatchId");
            
            for (Grid.Column<? extends AbstractBatch> column : grid.getColumns()) {
                column.setResizable(true);
            }
            
            // Selection is turned off because the batch grids are display-only.
            grid.setSelectionMode(Grid.SelectionMode.NONE);
            
            grid.setSizeFull();
            
        }
        
    }
    
}
