/*
 * Shows the web console's event log in a Vaadin grid, newest first, merged from the console event
 * service extension of every engine the controller returns. The user narrows the list with two
 * toolbar selects or with an advanced filter window whose criteria appear as removable tags. Each
 * route writes into the shared filterCriteria list and then calls updateFilters. updateFilters
 * builds a new data provider, reloads the cached events list and rebuilds the CSV export link.
 * Fetch and count callbacks only read that cache, so the cache must be reloaded whenever the
 * criteria change.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.ui.common.AbstractScreen;
import com.norsator.symmetric.console.ui.common.BatchIdFilterLayout;
import com.norsator.symmetric.console.ui.common.ButtonIcon;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.DateFilterLayout;
import com.norsator.symmetric.console.ui.common.AbstractEditForm;
import com.norsator.symmetric.console.ui.common.Filter;
import com.norsator.symmetric.console.ui.common.FilterTagLayout;
import com.norsator.symmetric.console.ui.common.FilterTarget;
import com.norsator.symmetric.console.ui.common.FilterWindow;
import com.norsator.symmetric.console.ui.common.Refreshable2;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.data.provider.ConfigurableFilterDataProvider;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.FilterCriterion;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CsvExport;
import org.norsator.vaadin.ui.common.ExportFileDownloader;
import org.norsator.vaadin.ui.common.GridDataProvider;
import org.norsator.vaadin.ui.common.IDataProvider;

/**
 * Screen panel that also acts as the FilterTarget handed to FilterWindow, receiving advanced
 * criteria through applyFilters.
 */
public class ConsoleEventsPanel extends AbstractScreen implements FilterTarget, ScreenPanel, Refreshable2 {

    private static final long serialVersionUID = 1L;

    /**
     * Child order matters: refresh, clear filters, advanced-filter tags, the two selects, the
     * advanced button, the export anchor, the spacer, then the column toggler.
     */
    HorizontalLayout toolbar = new HorizontalLayout();

    private Select<String> eventCodeSelect;

    private Select<String> userIdSelect;

    private Grid<ConsoleEvent> eventGrid;

    /**
     * Cache of all events matching the current criteria; null until the first fetch or count, then
     * replaced wholesale by loadEvents.
     */
    private List<ConsoleEvent> events;
    
    /**
     * Maps each grid column to the same value function the grid uses, so the CSV export writes the
     * same text that is displayed.
     */
    private Map<Grid.Column<ConsoleEvent>, ValueProvider<ConsoleEvent, Object>> columnProviders;

    /**
     * One tag per advanced criterion, in the order they sit in the toolbar, so they can be removed
     * again.
     */
    private List<FilterTagLayout> filterTags;

    /**
     * Criteria passed to every engine's event service; applyFilters may replace it with the
     * caller's own list object.
     */
    private List<FilterCriterion> filterCriteria; 

    /**
     * Criterion currently contributed by the event select, kept so it can be found and removed
     * when the selection changes.
     */
    private FilterCriterion eventCodeFilter;

    /**
     * Criterion currently contributed by the user select, tracked the same way as eventCodeFilter.
     */
    private FilterCriterion userIdFilter;

    private Button clearFiltersButton;

    private Button exportButton;

    private Span spacer;

    private Anchor exportLink;

    public ConsoleEventsPanel(IUIController controller) {
        super(controller, null, "Below is a list of events that have occurred in the web console.  ");
        
        content.add(toolbar);
        
        Button refreshButton = UiUtils.createIconButton(ButtonIcon.REFRESH);
        // Refresh reruns updateFilters, which reloads the events from every engine rather than
        // only redrawing the grid.
        refreshButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)event -> {this.updateFilters();});
        toolbar.add(refreshButton);
        toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.END, refreshButton);
        
        clearFiltersButton = new Button("Clear Filters");
        // Returns to simple mode, which drops all tags and criteria and resets both selects.
        clearFiltersButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {setAdvancedMode(false);});
        clearFiltersButton.setVisible(false);
        toolbar.add(clearFiltersButton);
        toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.END, clearFiltersButton);

        // A LinkedHashSet keeps "<Any>" first, then the sorted codes, and drops any duplicate
        // code.
        Set<String> eventCodes = new LinkedHashSet<>();
        eventCodes.add(controller.getMessage("<Any>"));
        List<String> sortedCodes = new ArrayList<>(ConsoleEvent.getAllEventCodes());
        Collections.sort(sortedCodes);
        eventCodes.addAll(sortedCodes);
        eventCodeSelect = new Select<>(eventCodes.toArray(new String[eventCodes.size()]));
        eventCodeSelect.setLabel(controller.getMessage("Event"));
        // configureSelect also appends the select to the toolbar, so the order of these calls sets
        // toolbar order.
        configureSelect(eventCodeSelect);

        List<String> userIds = new ArrayList<>();
        for (ConsoleUser user : controller.getConsoleUserService().findConsoleUsers()) {
            userIds.add(user.getUserId());
        }
        Collections.sort(userIds);
        // "<Any>" is inserted after sorting so it stays the first item whatever the user ids are.
        userIds.add(0, controller.getMessage("<Any>"));
        userIdSelect = new Select<>(userIds.toArray(new String[userIds.size()]));

        userIdSelect.setLabel(controller.getMessage("User Id"));        
        configureSelect(userIdSelect);

        // Adds the advanced-filter button after both selects.
        createAdvancedFilters();
        
        exportButton = new Button(controller.getMessage("Export"));
        // The click only records an export event; the file itself comes from the download anchor
        // that updateExportLink wraps around this button.
        exportButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            String nodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                    "Export Console Events", nodeId, nodeId, null, null));
        });
        toolbar.add(exportButton);
        toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.END, exportButton);
        
        // The expanding spacer pushes the column toggler to the right edge and marks where
        // updateExportLink reinserts the anchor.
        spacer = new Span();
        toolbar.addAndExpand(spacer);

        ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
        toolbar.add(columnVisibilityToggler);
        toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.END, columnVisibilityToggler);

        columnProviders = new HashMap<>();
        eventGrid = new Grid<>();
        eventGrid.setSelectionMode(Grid.SelectionMode.NONE);
        eventGrid.setSizeFull();
        // The localized header doubles as the column key, so getColumnByKey on the next line finds
        // the column just added; each remaining column follows the same pattern.
        columnVisibilityToggler.addColumn(eventGrid.addColumn((ValueProvider<ConsoleEvent,Object> & Serializable) event -> {return event.getEventCode();}).setHeader(controller.getMessage("Event")).setKey(controller.getMessage("Event")), controller.getMessage("Event"));
        columnProviders.put(eventGrid.getColumnByKey(controller.getMessage("Event")), (ValueProvider<ConsoleEvent,Object> & Serializable) event -> {return event.getEventCode();});

        columnVisibilityToggler.addColumn(eventGrid.addColumn((ValueProvider<ConsoleEvent,Object> & Serializable) event -> {return event.getEventNode();}).setHeader(controller.getMessage("Event Node")).setKey(controller.getMessage("Event Node")), controller.getMessage("Event Node"));
        columnProviders.put(eventGrid.getColumnByKey(controller.getMessage("Event Node")), (ValueProvider<ConsoleEvent,Object> & Serializable) event -> {return event.getEventNode();});
        
        columnVisibilityToggler.addColumn(eventGrid.addColumn((ValueProvider<ConsoleEvent,Object> & Serializable) event -> {return event.getSourceNode();}).setHeader(controller.getMessage("Source Node")).setKey(controller.getMessage("Source Node")), controller.getMessage("Source Node"));
        columnProviders.put(eventGrid.getColumnByKey(controller.getMessage("Source Node")), (ValueProvider<ConsoleEvent,Object> & Serializable) event -> {return event.getSourceNode();});

        columnVisibilityToggler.addColumn(eventGrid.addColumn((ValueProvider<ConsoleEvent,Object> & Serializable) event -> {return event.getTargetNode();}).setHeader(controller.getMessage("Target Node")).setKey(controller.getMessage("Target Node")), controller.getMessage("Target Node"));
        columnProviders.put(eventGrid.getColumnByKey(controller.getMessage("Target Node")), (ValueProvider<ConsoleEvent,Object> & Serializable) event -> {return event.getTargetNode();});
        
        columnVisibilityToggler.addColumn(eventGrid.addColumn((ValueProvider<ConsoleEvent,Object> & Serializable) event -> {return event.getValue();}).setHeader(controller.getMessage("Value")).setKey(controller.getMessage("Value")), controller.getMessage("Value"));
        columnProviders.put(eventGrid.getColumnByKey(controller.getMessage("Value")), (ValueProvider<ConsoleEvent,Object> & Serializable) event -> {return event.getValue();});

        columnVisibilityToggler.addColumn(eventGrid.addColumn((ValueProvider<ConsoleEvent,Object> & Serializable) event -> {return event.getUserId();}).setHeader(controller.getMessage("User Id")).setKey(controller.getMessage("User Id")), controller.getMessage("User Id"));
        columnProviders.put(eventGrid.getColumnByKey(controller.getMessage("User Id")), (ValueProvider<ConsoleEvent,Object> & Serializable) event -> {return event.getUserId();});
        
        columnVisibilityToggler.addColumn(eventGrid.addColumn((ValueProvider<ConsoleEvent,Object> & Serializable) event -> {return UiUtils.formatDateTime(event.getCreateTime());}).setHeader(controller.getMessage("Created")).setKey(controller.getMessage("Created")), controller.getMessage("Created"));
        columnProviders.put(eventGrid.getColumnByKey(controller.getMessage("Created")), (ValueProvider<ConsoleEvent,Object> & Serializable) event -> {return UiUtils.formatDateTime(event.getCreateTime());});
        
        for (Grid.Column<ConsoleEvent> column : eventGrid.getColumns()) {
            column.setResizable(true);
        }
        
        // The fetch callback slices the cached list and the count callback returns its size;
        // neither uses the query's filter, because filtering happens in loadEvents through
        // filterCriteria.
        CallbackDataProvider<ConsoleEvent, List<FilterCriterion>> callbackDataProvider = DataProvider.fromFilteringCallbacks(
                (CallbackDataProvider.FetchCallback<ConsoleEvent,List<FilterCriterion>> & Serializable) query -> fetchEvents(query.getOffset(), query.getLimit(), query.getFilter().orElse(null)).stream(),
                (CallbackDataProvider.CountCallback<ConsoleEvent,List<FilterCriterion>> & Serializable) query -> countEvents());
        ConfigurableFilterDataProvider<ConsoleEvent, Void, List<FilterCriterion>> dataProvider = callbackDataProvider.withConfigurableFilter();

        // Created after the selects are configured; their listeners are registered only after
        // their default value is set, so updateFilters does not run before this list exists.
        filterCriteria = new ArrayList<FilterCriterion>();

        eventGrid.setDataProvider(dataProvider);
        content.addAndExpand(eventGrid);
        
        // The first call finds exportButton directly in the toolbar and swaps it for the anchor.
        updateExportLink();
    }

    @Override
    public String getTitleKey() {
        return "Console Events";
    }

    @Override
    public void onRefresh(Object... params) {
    }
    
    /**
     * Syncs the select criteria into filterCriteria, installs a fresh provider, reloads the cache
     * and rebuilds the export link, in that order.
     */
    protected void updateFilters() {
        Object selectedEvent = eventCodeSelect.getValue();
        if (!controller.getMessage("<Any>").equals(selectedEvent)) {
            // A criterion is rebuilt only when the selection changed. Example: choosing a code
            // with no prior filter removes null (a no-op) and adds a new EQUALS criterion, while
            // picking the same code again leaves the list untouched.
            if (eventCodeFilter == null || !eventCodeFilter.getValues().get(0).equals(selectedEvent)) {
                filterCriteria.remove(eventCodeFilter);
                eventCodeFilter = new FilterCriterion("eventCode", selectedEvent, FilterCriterion.FilterOption.EQUALS);
                filterCriteria.add(eventCodeFilter);
            }
        } else {
            // Choosing "<Any>" removes the old criterion; if none existed, removing null leaves
            // the list unchanged.
            filterCriteria.remove(eventCodeFilter);
            eventCodeFilter = null;
        }
        
        Object selectedUser = userIdSelect.getValue();
        if (!controller.getMessage("<Any>").equals(selectedUser)) {
            if (userIdFilter == null || !userIdFilter.getValues().get(0).equals(selectedUser)) {
                filterCriteria.remove(userIdFilter);
                userIdFilter = new FilterCriterion("userId", selectedUser, FilterCriterion.FilterOption.EQUALS);
                filterCriteria.add(userIdFilter);
            }
        } else {
            filterCriteria.remove(userIdFilter);
            userIdFilter = null;
        }
        
        CallbackDataProvider<ConsoleEvent, List<FilterCriterion>> callbackDataProvider = DataProvider.fromFilteringCallbacks(
                (CallbackDataProvider.FetchCallback<ConsoleEvent,List<FilterCriterion>> & Serializable) query -> fetchEvents(query.getOffset(), query.getLimit(), query.getFilter().orElse(null)).stream(),
                (CallbackDataProvider.CountCallback<ConsoleEvent,List<FilterCriterion>> & Serializable) query -> countEvents());
        ConfigurableFilterDataProvider<ConsoleEvent, Void, List<FilterCriterion>> dataProvider = callbackDataProvider.withConfigurableFilter();

        // The provider's filter is set for the grid, but fetchEvents ignores it; the reload below
        // is what applies the criteria.
        dataProvider.setFilter(filterCriteria);

        eventGrid.setDataProvider(dataProvider);
        // Replaces the cache so the next fetch and count see only events matching the new
        // criteria.
        loadEvents();
        updateExportLink();
    }
    
    /**
     * Rebuilds the download anchor so its CSV export reflects the grid's current provider and
     * columns.
     */
    private void updateExportLink() {
        IDataProvider<ConsoleEvent> dataProvider = new GridDataProvider<>(eventGrid, columnProviders);
        CsvExport export = new CsvExport(dataProvider);
        export.setFileName("console-event-export.csv");
        ExportFileDownloader downloader = export.getFileDownloader();
        
        // removeAll detaches exportButton from the old anchor first, so it can be re-added to the
        // new one below.
        if (exportLink != null) {
            exportLink.removeAll();
            toolbar.remove(exportLink);
        }
        
        // The export button is wrapped in a download anchor that replaces it in the toolbar
        exportLink = new Anchor();
        exportLink.setHref(downloader);
        exportLink.setTarget("_blank");
        exportLink.getElement().setAttribute("download", true);
        // After the first rebuild, the button lives inside an anchor and indexOf returns -1, so
        // the new anchor goes directly before the spacer, where the old one stood.
        if (toolbar.indexOf(exportButton) != -1) {
            toolbar.replace(exportButton, exportLink);
        } else {
            toolbar.addComponentAtIndex(toolbar.indexOf(spacer), exportLink);
        }
        toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.END, exportLink);
        // The button is added last, after the anchor is already placed in the toolbar.
        exportLink.add(exportButton);        
    }
    
    /**
     * Pages through the cache. Example: with 120 events, offset 100 and limit 50 give subList(100,
     * 120). An empty cache is returned as is, and the result is a view of the cache, not a copy.
     */
    private List<ConsoleEvent> fetchEvents(int offset, int limit, List<FilterCriterion> filter) {
        if (events == null) {
            loadEvents();
        }

        return !events.isEmpty() ? events.subList(offset, Math.min(offset + limit, events.size())) : events;
    }
    
    /**
     * Loads the cache on first use so the count and the following fetches agree on the same list.
     */
    private int countEvents() {
        if (events == null) {
            loadEvents();
        }
        return events.size();
    }
    
    /**
     * Engines without an IConsoleEventService extension are skipped, so the result may come from
     * only some of the engines.
     */
    private void loadEvents() {
        events = new ArrayList<>();
        for (ISymmetricEngine engine : controller.getSymmetricEngines()) {
            IConsoleEventService consoleEventService = (IConsoleEventService) engine.getExtensionService()
                    .getExtensionPoint(IConsoleEventService.class);
            if (consoleEventService != null) {
                events.addAll(consoleEventService.getEvents(filterCriteria));
            }
        }

        // Sorts by creation time descending, so the newest event is row 0 across all engines
        // combined.
        events.sort((left, right) -> right.getCreateTime().compareTo(left.getCreateTime()));
    }
    
    /**
     * Empty selection is disabled, so the value is always an item, either "<Any>" or a real code
     * or user id.
     */
    private void configureSelect(Select<String> select) {
        select.setWidth("16em");
        select.setEmptySelectionAllowed(false);
        select.setValue(controller.getMessage("<Any>"));
        // Any selection change immediately re-filters and reloads.
        select.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> & Serializable) event -> {this.updateFilters();});
        toolbar.add(select);
        toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.END, select);
    }
    
    /**
     * Always allows leaving the screen; there is no unsaved state to protect.
     */
    @Override
    public boolean onExit(Runnable exitClosure) {
        return true;
    }

    @Override
    public String getDocAnchor() {
        return null;
    }

    /**
     * Builds the filter definitions offered by FilterWindow. Node filters appear only when the
     * engine knows at least one node, and the user filter only when at least one console user
     * exists.
     */
    public void createAdvancedFilters() {
        List<Filter> filters = new ArrayList<>();
        filterTags = new ArrayList<>();

        // Sorted codes go through a LinkedHashSet to drop duplicates while keeping sorted order.
        Set<Object> eventCodes = new LinkedHashSet<>();
        List<String> sortedCodes = new ArrayList<>(ConsoleEvent.getAllEventCodes());
        Collections.sort(sortedCodes);
        eventCodes.addAll(sortedCodes);
        AbstractEditForm advancedEventFilter = new AbstractEditForm("eventCode", new ArrayList<>(eventCodes));
        filters.add(advancedEventFilter);

        List<Object> nodeIds = new ArrayList<>();
        for (Node node : controller.getSymmetricEngine().getNodeService().findAllNodes()) {
            nodeIds.add(node.getNodeId());
        }
        if (nodeIds.size() > 0) {
            AbstractEditForm eventNodeFilter = new AbstractEditForm("eventNode", nodeIds);
            filters.add(eventNodeFilter);

            AbstractEditForm sourceNodeFilter = new AbstractEditForm("sourceNode", nodeIds);
            filters.add(sourceNodeFilter);

            AbstractEditForm targetNodeFilter = new AbstractEditForm("targetNode", nodeIds);
            filters.add(targetNodeFilter);
        }

        BatchIdFilterLayout valueFilter = new BatchIdFilterLayout("value", false);
        filters.add(valueFilter);
        
        List<Object> userIds = new ArrayList<>();
        for (ConsoleUser user : controller.getConsoleUserService().findConsoleUsers()) {
            userIds.add(user.getUserId());
        }
        if (userIds.size() > 0) {
            // Sorting by toString gives alphabetical order, matching the simple user select.
            userIds.sort(Comparator.comparing(Object::toString));
            AbstractEditForm advancedUserFilter = new AbstractEditForm("userId", new ArrayList<>(userIds));
            filters.add(advancedUserFilter);
        }
        
        DateFilterLayout createFilter = new DateFilterLayout("createTime");
        filters.add(createFilter);

        Button advancedButton = new Button(controller.getMessage("Advanced Filter"));
        // Each click opens a new window sharing the same filter definitions, preloaded with the
        // criteria of the current tags so active filters show up as set.
        advancedButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            FilterWindow window = new FilterWindow(controller, filters, this);
            for (FilterTagLayout tag : filterTags) {
                window.applyFilter(tag.getFilterCriterion());
            }
            window.open();
        });
        toolbar.add(advancedButton);
        toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.END, advancedButton);
    }
    
    @Override
    public void applyFilters(List<FilterCriterion> filters) {
        if (filters.isEmpty()) {
            setAdvancedMode(false);
        } else {
            filterCriteria = filters;
            updateFilters();
            // Old tags are removed before new ones are added, so repeated applies do not stack
            // duplicate tags.
            for (FilterTagLayout tag : filterTags) {
                toolbar.remove(tag);
            }
            filterTags.clear();
            setAdvancedMode(true);
            for (FilterCriterion filter : filters) {
                FilterTagLayout tagLayout = new FilterTagLayout(filter);
                // Removing a tag drops its criterion and reloads. Removing the last tag falls back
                // to simple mode, which also shows the selects again.
                tagLayout.addButtonClickListerner((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                    toolbar.remove(tagLayout);
                    filterTags.remove(tagLayout);
                    filterCriteria.remove(filter);
                    updateFilters();
                    if (filterTags.isEmpty()) {
                        setAdvancedMode(false);
                    }
                });
                // Tags are placed after the refresh and clear filters buttons
                toolbar.addComponentAtIndex(2 + filterTags.size(), tagLayout);
                filterTags.add(tagLayout);
            }
        }
    }
    
    /**
     * The selects are hidden in advanced mode and the clear button only shows in advanced mode.
     * Resetting the selects to "<Any>" ensures they contribute no criterion.
     */
    private void setAdvancedMode(boolean isAdvanced) {
        eventCodeSelect.setVisible(!isAdvanced);
        // If the value actually changes, this setValue fires the select's listener and runs
        // updateFilters an extra time.
        eventCodeSelect.setValue(controller.getMessage("<Any>"));
        
        userIdSelect.setVisible(!isAdvanced);
        userIdSelect.setValue(controller.getMessage("<Any>"));

        clearFiltersButton.setVisible(isAdvanced);
        // Leaving advanced mode removes every tag and empties the criteria, so the reload below
        // returns all events.
        if (!isAdvanced) {
            for (FilterTagLayout tag : filterTags) {
                toolbar.remove(tag);
            }
            filterTags.clear();
            filterCriteria.clear();
        }
        
        updateFilters();
    }

}
