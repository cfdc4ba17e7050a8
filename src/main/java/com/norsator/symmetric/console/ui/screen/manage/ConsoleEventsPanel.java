/*
 * Shows the web console's event log in a grid, with a toolbar of simple event and user selects, an
 * advanced filter window with removable filter tags, column toggles and a CSV download link. Both
 * filter modes write FilterCriterion entries into one shared filterList. refreshGrid turns the
 * select values into criteria, binds a fresh data provider, reloads eventList from the console
 * event extension with that list, and rebuilds the export link. The grid's fetch and count
 * callbacks read the in-memory eventList rather than querying the service per page. init must run
 * first, since it creates the controls, the grid and filterList.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.ui.common.AbstractFilterLayout;
import com.norsator.symmetric.console.ui.common.AdvancedFilterWindow;
import com.norsator.symmetric.console.ui.common.DateFilterLayout;
import com.norsator.symmetric.console.ui.common.DropDownFilterLayout;
import com.norsator.symmetric.console.ui.common.FilterTagLayout;
import com.norsator.symmetric.console.ui.common.IFilterable;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.Icons;
import com.norsator.symmetric.console.ui.common.TextFilterLayout;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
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
import com.vaadin.flow.server.streams.DownloadHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.FilterCriterion;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CsvExport;
import org.norsator.vaadin.ui.common.GridDataProvider;
import org.norsator.vaadin.ui.common.IDataProvider;

/**
 * After init the toolbar row holds, in order: refresh, clear, event select, user select, advanced
 * filter, export link, spacer and column toggler; filter tags are inserted from index 2 onward.
 */
public class ConsoleEventsPanel extends UIVerticalLayout implements IView, ITitled,
        IFilterable {

    private static final long serialVersionUID = 1L;

    /**
     * Toolbar row; applyFilters and refreshExportButton insert by index into it, so adding or
     * reordering controls shifts where tags and the export link land.
     */
    HorizontalLayout layout;
    /**
     * Simple-mode select of event codes; refreshGrid turns its value into eventFilter, and "<Any>"
     * means no criterion.
     */
    private Select<String> eventSelect;
    private Select<String> userSelect;

    private Grid<ConsoleEvent> grid;
    /**
     * Cached events matching filterList, newest first; null until the first grid query or refresh
     * loads it.
     */
    private List<ConsoleEvent> eventList;
    /**
     * Maps each grid column to the same value it renders, so the CSV export writes the shown text,
     * including the formatted created time.
     */
    private Map<Grid.Column<ConsoleEvent>, ValueProvider<ConsoleEvent,Object>> valueProviderMap;

    // Advanced Filtering
    private List<FilterTagLayout> filterTags;
    /**
     * Criteria sent to the event service; holds either the select-derived criteria or the list
     * handed to applyFilters, which tag removal then shrinks in place.
     */
    private List<FilterCriterion> filterList;
    /**
     * The criterion last built from eventSelect, kept so refreshGrid can find and remove it from
     * filterList when the selection changes; null while "<Any>" is selected.
     */
    private FilterCriterion eventFilter;
    private FilterCriterion userFilter;
    private Button clearButton;
    private Button exportButton;
    /**
     * Expanding filler that pushes the column toggler right; also the insertion point when the
     * export link is rebuilt.
     */
    private Span spacer;
    /**
     * Link that wraps the export button and serves the CSV; replaced with a new one on each
     * refresh.
     */
    private Anchor downloadAnchor;

    /**
     * No controls are built here; init does that.
     */
    public ConsoleEventsPanel(IUIController controller) {
        super(controller, null, "Below is a list of events that have occurred in the web console.  ");
    }

    @Override
    public void init() {
        // Builds the panel only once; later calls do nothing.
        if (this.grid == null) {
            this.layout = new HorizontalLayout();
            this.content.add(layout);

            Button refreshButton = UiUtils.createIconButton(Icons.REFRESH);
            refreshButton.addClickListener((ComponentEventListener<ClickEvent<Button>>) event -> refreshGrid());
            layout.add(refreshButton);
            layout.setVerticalComponentAlignment(FlexComponent.Alignment.END, refreshButton);

            // Only visible in advanced mode; clicking it returns to simple mode, which drops all
            // tags and criteria.
            clearButton = new Button("Clear Filters");
            clearButton.addClickListener((ComponentEventListener<ClickEvent<Button>>) event -> setFilterAdvanced(false));
            clearButton.setVisible(false);
            layout.add(clearButton);
            layout.setVerticalComponentAlignment(FlexComponent.Alignment.END, clearButton);

            // The linked set keeps "<Any>" first and the codes sorted after it, and drops any code
            // equal to the "<Any>" message.
            Set<String> eventCodes = new LinkedHashSet<>();
            eventCodes.add(this.controller.getMessage("<Any>"));
            List<String> sortedCodes = new ArrayList<>(ConsoleEvent.getAllEventCodes());
            Collections.sort(sortedCodes);
            eventCodes.addAll(sortedCodes);
            this.eventSelect = new Select<>();
            this.eventSelect.setItems(eventCodes);
            this.eventSelect.setLabel(this.controller.getMessage("Event"));
            this.configureSelect(this.eventSelect);

            // Users are sorted before "<Any>" goes in at index 0, so it stays first; unlike the
            // event set, this list keeps duplicates.
            List<String> userIds = new ArrayList<String>();
            for (ConsoleUser user : this.controller
                    .getConsoleUserService().findConsoleUsers()) {
                userIds.add(user.getUserId());
            }
            Collections.sort(userIds);
            userIds.add(0, this.controller.getMessage("<Any>"));
            this.userSelect = new Select<String>();
            this.userSelect.setItems(userIds);
            this.userSelect.setLabel(this.controller.getMessage("User Id"));
            this.configureSelect(this.userSelect);

            // Called after both selects were added, so the advanced button lands right after them
            // in the toolbar.
            createAdvancedFilters();

            this.exportButton = new Button(this.controller.getMessage("Export"));
            // The click only records an export event with the current user and the engine's node
            // id as both event and source node; the file comes from the download anchor that
            // refreshExportButton wraps around this button.
            this.exportButton.addClickListener((ComponentEventListener<ClickEvent<Button>>) event -> {
                String nodeId = controller.getSymmetricEngine().getNodeId();
                controller.getConsoleEventService().addEvent(new ConsoleEvent(
                        controller.getConsoleUser().getUserId(), "Export Console Events",
                        nodeId, nodeId, null, null));
            });
            layout.add(exportButton);
            layout.setVerticalComponentAlignment(FlexComponent.Alignment.END, exportButton);

            this.spacer = new Span();
            layout.addAndExpand(this.spacer);

            ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
            layout.add(columnVisibilityToggler);
            layout.setVerticalComponentAlignment(FlexComponent.Alignment.END, columnVisibilityToggler);

            this.valueProviderMap = new HashMap<Grid.Column<ConsoleEvent>, ValueProvider<ConsoleEvent,Object>>();
            this.grid = new Grid<ConsoleEvent>();
            this.grid.setSelectionMode(Grid.SelectionMode.NONE);
            this.grid.setSizeFull();

            // Each column's key is the localized header text and getColumnByKey looks it up with
            // the same message call, so the two must match; the value provider registered next
            // mirrors the column's renderer for the export.
            columnVisibilityToggler.addColumn(
                    this.grid
                        .addColumn((ValueProvider<ConsoleEvent, String>) event -> event.getEventCode())
                        .setHeader(this.controller.getMessage("Event"))
                        .setKey(this.controller.getMessage("Event")),
                    this.controller.getMessage("Event"));
            this.valueProviderMap.put(
                    this.grid.getColumnByKey(this.controller.getMessage("Event")),
                    (ValueProvider<ConsoleEvent, Object>) event -> event.getEventCode());

            columnVisibilityToggler.addColumn(
                    this.grid
                        .addColumn((ValueProvider<ConsoleEvent, String>) event -> event.getEventNode())
                        .setHeader(this.controller.getMessage("Event Node"))
                        .setKey(this.controller.getMessage("Event Node")),
                    this.controller.getMessage("Event Node"));
            this.valueProviderMap.put(
                    this.grid.getColumnByKey(this.controller.getMessage("Event Node")),
                    (ValueProvider<ConsoleEvent, Object>) event -> event.getEventNode());

            columnVisibilityToggler.addColumn(
                    this.grid
                        .addColumn((ValueProvider<ConsoleEvent, String>) event -> event.getSourceNode())
                        .setHeader(this.controller.getMessage("Source Node"))
                        .setKey(this.controller.getMessage("Source Node")),
                    this.controller.getMessage("Source Node"));
            this.valueProviderMap.put(
                    this.grid.getColumnByKey(this.controller.getMessage("Source Node")),
                    (ValueProvider<ConsoleEvent, Object>) event -> event.getSourceNode());

            columnVisibilityToggler.addColumn(
                    this.grid
                        .addColumn((ValueProvider<ConsoleEvent, String>) event -> event.getTargetNode())
                        .setHeader(this.controller.getMessage("Target Node"))
                        .setKey(this.controller.getMessage("Target Node")),
                    this.controller.getMessage("Target Node"));
            this.valueProviderMap.put(
                    this.grid.getColumnByKey(this.controller.getMessage("Target Node")),
                    (ValueProvider<ConsoleEvent, Object>) event -> event.getTargetNode());

            columnVisibilityToggler.addColumn(
                    this.grid
                        .addColumn((ValueProvider<ConsoleEvent, String>) event -> event.getValue())
                        .setHeader(this.controller.getMessage("Value"))
                        .setKey(this.controller.getMessage("Value")),
                    this.controller.getMessage("Value"));
            this.valueProviderMap.put(
                    this.grid.getColumnByKey(this.controller.getMessage("Value")),
                    (ValueProvider<ConsoleEvent, Object>) event -> event.getValue());

            columnVisibilityToggler.addColumn(
                    this.grid
                        .addColumn((ValueProvider<ConsoleEvent, String>) event -> event.getUserId())
                        .setHeader(this.controller.getMessage("User Id"))
                        .setKey(this.controller.getMessage("User Id")),
                    this.controller.getMessage("User Id"));
            this.valueProviderMap.put(
                    this.grid.getColumnByKey(this.controller.getMessage("User Id")),
                    (ValueProvider<ConsoleEvent, Object>) event -> event.getUserId());

            // Created is rendered as formatted text, so the export writes the same string the grid
            // shows.
            columnVisibilityToggler.addColumn(
                    this.grid
                        .addColumn((ValueProvider<ConsoleEvent, Object>) event -> UiUtils.formatDate(this.controller, event.getCreateTime(), true))
                        .setHeader(this.controller.getMessage("Created"))
                        .setKey(this.controller.getMessage("Created")),
                    this.controller.getMessage("Created"));
            this.valueProviderMap.put(
                    this.grid.getColumnByKey(this.controller.getMessage("Created")),
                    (ValueProvider<ConsoleEvent, Object>) event -> UiUtils.formatDate(this.controller, event.getCreateTime(), true));

            for (Grid.Column<ConsoleEvent> column : this.grid.getColumns()) {
                column.setResizable(true);
            }

            // Neither callback queries the service per page; both read the cached eventList,
            // loading it on first use.
            CallbackDataProvider<ConsoleEvent,List<FilterCriterion>> callbackDataProvider = DataProvider.fromFilteringCallbacks(
                    (CallbackDataProvider.FetchCallback<ConsoleEvent, List<FilterCriterion>>) query -> getEventsWithLimit(query.getOffset(),
                            query.getLimit(), query.getFilter().orElse(null)).stream(),
                    (CallbackDataProvider.CountCallback<ConsoleEvent, List<FilterCriterion>>) query -> countEventsWithLimit());
            ConfigurableFilterDataProvider<ConsoleEvent,Void,List<FilterCriterion>> dataProvider = callbackDataProvider.withConfigurableFilter();
            // Set before setItems so it exists whenever the grid first queries and updateEventList
            // passes it to the service.
            this.filterList = new ArrayList<FilterCriterion>();

            this.grid.setItems(dataProvider);

            this.content.addAndExpand(grid);

            // First wrap of the export button in its download anchor; the button is still a direct
            // child of the layout here, so it is swapped in place.
            refreshExportButton();
        }
    }

    @Override
    public String getTitleKey() {
        return "Console Events";
    }

    /**
     * Does nothing; data reloads only through the toolbar, the selects and the filters.
     */
    @Override
    public void onRefresh(Object... params) {
    }

    /**
     * Re-derives the select criteria, binds a new provider carrying filterList, reloads eventList,
     * then rebuilds the export link. Runs from the refresh button, select changes, tag removal,
     * applyFilters and setFilterAdvanced.
     */
    protected void refreshGrid() {
        Object selectedEvent = this.eventSelect.getValue();
        // Example: with eventFilter null, choosing code C appends an eventCode EQUALS C criterion;
        // choosing C again leaves it; choosing D removes the C criterion and appends a D one;
        // choosing "<Any>" removes it and nulls the field.
        if (!this.controller.getMessage("<Any>").equals(selectedEvent)) {
            if (this.eventFilter == null ||
                    !this.eventFilter.getValues().get(0).equals(selectedEvent)) {
                // The list holds no null entry, so removing a null eventFilter on the first
                // selection finds nothing and the new criterion is simply appended.
                this.filterList.remove(this.eventFilter);
                this.eventFilter = new FilterCriterion(
                        "eventCode",
                        selectedEvent,
                        FilterCriterion.FilterOption.EQUALS);
                this.filterList.add(this.eventFilter);
            }
        } else {
            // "<Any>" means no criterion. The list entry is dropped and the field cleared.
            this.filterList.remove(this.eventFilter);
            this.eventFilter = null;
        }

        // Same rules as the event select, applied to the userId field.
        Object selectedUser = this.userSelect.getValue();
        if (!this.controller.getMessage("<Any>").equals(selectedUser)) {
            if (this.userFilter == null ||
                    !this.userFilter.getValues().get(0).equals(selectedUser)) {
                this.filterList.remove(this.userFilter);
                this.userFilter = new FilterCriterion(
                        "userId",
                        selectedUser,
                        FilterCriterion.FilterOption.EQUALS);
                this.filterList.add(this.userFilter);
            }
        } else {
            this.filterList.remove(this.userFilter);
            this.userFilter = null;
        }

        CallbackDataProvider<ConsoleEvent,List<FilterCriterion>> callbackDataProvider = DataProvider.fromFilteringCallbacks(
                (CallbackDataProvider.FetchCallback<ConsoleEvent, List<FilterCriterion>>) query -> getEventsWithLimit(query.getOffset(),
                        query.getLimit(), query.getFilter().orElse(null)).stream(),
                (CallbackDataProvider.CountCallback<ConsoleEvent, List<FilterCriterion>>) query -> countEventsWithLimit());
        ConfigurableFilterDataProvider<ConsoleEvent,Void,List<FilterCriterion>> dataProvider = callbackDataProvider.withConfigurableFilter();
        dataProvider.setFilter(this.filterList);
        this.grid.setItems(dataProvider);
        // The cache is reloaded with the current filterList; the new provider's callbacks slice
        // this list, so without the reload the grid would keep the previous filter's rows.
        updateEventList();

        // Recreated after every reload so the download link gets a new CsvExport over the grid.
        refreshExportButton();
    }

    @SuppressWarnings("deprecation")
    private void refreshExportButton() {
        IDataProvider<ConsoleEvent> dataProvider = new GridDataProvider<ConsoleEvent>(this.grid, this.valueProviderMap);
        CsvExport<ConsoleEvent> export = new CsvExport<ConsoleEvent>(dataProvider);
        export.setFileName("console-event-export.csv");
        DownloadHandler downloadHandler = export.getDownloadHandler();
        // removeAll detaches the export button from the old anchor first, so it can be added to
        // the new one.
        if (this.downloadAnchor != null) {
            this.downloadAnchor.removeAll();
            layout.remove(this.downloadAnchor);
        }
        this.downloadAnchor = new Anchor();
        this.downloadAnchor.setHref(downloadHandler);
        this.downloadAnchor.setTarget("_blank");
        this.downloadAnchor.getElement().setAttribute("download", true);
        // On the first call the button is a direct layout child and the anchor takes its slot;
        // afterwards it sits inside the old anchor, indexOf gives -1, and the new anchor goes just
        // before the spacer, the same slot.
        if (layout.indexOf(this.exportButton) != -1) {
            layout.replace(this.exportButton, this.downloadAnchor);
        } else {
            layout.addComponentAtIndex(layout.indexOf(this.spacer), this.downloadAnchor);
        }
        layout.setVerticalComponentAlignment(FlexComponent.Alignment.END, this.downloadAnchor);
        // The button sits inside the link, so one click both logs the export event and starts the
        // download.
        this.downloadAnchor.add(this.exportButton);
    }

    /**
     * Slices the cache, loading it on first use. Example: 120 cached events, offset 100, limit 50
     * gives subList(100, 120), 20 rows. An empty cache is returned as is for any offset.
     */
    private List<ConsoleEvent> getEventsWithLimit(int offset, int limit, List<FilterCriterion> filter) {
        if (this.eventList == null) {
            updateEventList();
        }
        return (!this.eventList.isEmpty() ? this.eventList.subList(offset, Math.min(offset + limit,
                this.eventList.size())) : this.eventList);
    }

    /**
     * Reports the whole cached size, so the grid's row count matches what getEventsWithLimit can
     * slice.
     */
    private int countEventsWithLimit() {
        if (this.eventList == null) {
            updateEventList();
        }
        return this.eventList.size();
    }

    /**
     * Always replaces the cache with a new list; with no console event extension registered it
     * stays empty and the grid shows no rows. Sorting compares create times newest first, so every
     * event needs a non-null create time.
     */
    private void updateEventList() {
        this.eventList = new ArrayList<ConsoleEvent>();

        IConsoleEventService consoleEventService = controller.getSymmetricEngine()
                .getExtensionService().getExtensionPoint(IConsoleEventService.class);
        if (consoleEventService != null) {
            this.eventList.addAll(consoleEventService.getEvents(this.filterList));
        }

        this.eventList.sort((a, b) -> b.getCreateTime().compareTo(a.getCreateTime()));
    }

    /**
     * setValue runs before the listener is added, so the initial "<Any>" does not call refreshGrid
     * before the grid and filterList exist; empty selection is disallowed so users cannot clear
     * it.
     */
    private void configureSelect(Select<String> select) {
        select.setWidth("16em");
        select.setEmptySelectionAllowed(false);
        select.setValue(this.controller.getMessage("<Any>"));
        select.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>>) selectionEvent -> refreshGrid());
        layout.add(select);
        layout.setVerticalComponentAlignment(FlexComponent.Alignment.END, select);
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        return true;
    }

    @Override
    public String getDocAnchor() {
        return null;
    }

    /**
     * Builds the filter fields for the advanced window once; every window opened from the button
     * reuses this list. Value is a free-text field and created time a date filter.
     */
    public void createAdvancedFilters() {
        List<AbstractFilterLayout> filters = new ArrayList<AbstractFilterLayout>();
        this.filterTags = new ArrayList<FilterTagLayout>();

        Set<Object> eventCodes = new LinkedHashSet<>();
        List<String> sortedCodes = new ArrayList<String>(ConsoleEvent.getAllEventCodes());
        Collections.sort(sortedCodes);
        eventCodes.addAll(sortedCodes);
        DropDownFilterLayout advancedEventFilter = new DropDownFilterLayout(
                "eventCode", new ArrayList<Object>(eventCodes));
        filters.add(advancedEventFilter);

        List<Object> nodeIds = new ArrayList<>();
        for (Node node : this.controller.getSymmetricEngine().getNodeService().findAllNodes()) {
            nodeIds.add(node.getNodeId());
        }
        // The three node fields share one id list and are left out when no node is known.
        if (nodeIds.size() > 0) {
            DropDownFilterLayout eventNodeFilter = new DropDownFilterLayout(
                    "eventNode", nodeIds);
            filters.add(eventNodeFilter);
            DropDownFilterLayout sourceNodeFilter = new DropDownFilterLayout(
                    "sourceNode", nodeIds);
            filters.add(sourceNodeFilter);
            DropDownFilterLayout targetNodeFilter = new DropDownFilterLayout(
                    "targetNode", nodeIds);
            filters.add(targetNodeFilter);
        }

        TextFilterLayout valueFilter = new TextFilterLayout("value", false);
        filters.add(valueFilter);
        List<Object> userIds = new ArrayList<Object>();
        for (ConsoleUser user : this.controller.getConsoleUserService().findConsoleUsers()) {
            userIds.add(user.getUserId());
        }
        if (userIds.size() > 0) {
            // Sorted by string form because the list holds Objects; the user field is left out
            // when there are no users.
            userIds.sort(Comparator.comparing(Object::toString));
            DropDownFilterLayout advancedUserFilter = new DropDownFilterLayout(
                    "userId", new ArrayList<Object>(userIds));
            filters.add(advancedUserFilter);
        }
        DateFilterLayout createFilter = new DateFilterLayout(this.controller, "createTime");
        filters.add(createFilter);

        Button advancedButton = new Button(this.controller.getMessage("Advanced Filter"),
                (ComponentEventListener<ClickEvent<Button>>) event -> {
                    AdvancedFilterWindow window = new AdvancedFilterWindow(this.controller, filters, this);
                    for (FilterTagLayout tag : this.filterTags) {
                        window.applyFilter(tag.getFilterCriterion());
                    }
                    window.open();
                });
        layout.add(advancedButton);
        layout.setVerticalComponentAlignment(FlexComponent.Alignment.END, advancedButton);
    }

    /**
     * An empty list returns to simple mode. Otherwise the grid reloads with the given list, the
     * old tags are dropped, the selects are hidden and reset, and one removable tag per criterion
     * is added.
     */
    @Override
    public void applyFilters(List<FilterCriterion> filters) {
        if (filters.isEmpty()) {
            setFilterAdvanced(false);
        } else {
            // The list is adopted by reference, so tag removal below edits the caller's list too.
            this.filterList = filters;
            refreshGrid();
            for (FilterTagLayout tag : this.filterTags) {
                layout.remove(tag);
            }
            this.filterTags.clear();
            setFilterAdvanced(true);
            for (FilterCriterion filter : filters) {
                FilterTagLayout tagLayout = new FilterTagLayout(this.controller, filter);
                // Removing a tag removes its criterion and reloads; when the last tag goes, the
                // panel returns to simple mode.
                tagLayout.addButtonClickListerner((ComponentEventListener<ClickEvent<Button>>) event -> {
                    layout.remove(tagLayout);
                    this.filterTags.remove(tagLayout);
                    this.filterList.remove(filter);
                    refreshGrid();
                    if (this.filterTags.isEmpty()) {
                        setFilterAdvanced(false);
                    }
                });
                // Tags follow the refresh and clear buttons in criterion order: the first at index
                // 2, the next at 3, and so on, ahead of the hidden selects.
                layout.addComponentAtIndex(2 + this.filterTags.size(), tagLayout);
                this.filterTags.add(tagLayout);
            }
        }
    }

    /**
     * Shows either the simple selects or the clear button. Both selects are reset to "<Any>",
     * which calls refreshGrid through their listeners when the value changes. The last refreshGrid
     * runs in every case, so the grid reloads even when neither select changed.
     */
    private void setFilterAdvanced(boolean isAdvanced) {
        this.eventSelect.setVisible(!isAdvanced);
        this.eventSelect.setValue(this.controller.getMessage("<Any>"));
        this.userSelect.setVisible(!isAdvanced);
        this.userSelect.setValue(this.controller.getMessage("<Any>"));
        this.clearButton.setVisible(isAdvanced);
        if (!isAdvanced) {
            for (FilterTagLayout tag : this.filterTags) {
                layout.remove(tag);
            }
            this.filterTags.clear();
            // Empties the list in place; after applyFilters this is the caller's list.
            this.filterList.clear();
        }
        refreshGrid();
    }
}
