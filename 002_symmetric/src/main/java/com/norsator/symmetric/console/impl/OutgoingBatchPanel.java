/*
 * Shows outgoing batches in a paged multi-select grid. The grid is fed by a callback data provider
 * that queries the outgoing batch service with a shared list of FilterCriterion objects. Quick
 * channel and status selects, a system-channel checkbox and removable tags from an advanced filter
 * window all edit that list, and refreshGrid installs a new provider that carries it. Each page
 * fetch caches its rows and overlays live progress from local process infos and from throttled
 * remote status replies. A Change menu, gated by write privileges and the selection, ignores
 * batches, clears errors, deletes staged files or resets the table cache.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.remote.BatchStatus;
import com.norsator.symmetric.console.remote.IRemoteStatusService;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.common.AbstractEditForm;
import com.norsator.symmetric.console.ui.common.AbstractScreen;
import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.common.BatchIdFilterLayout;
import com.norsator.symmetric.console.ui.common.ButtonIcon;
import com.norsator.symmetric.console.ui.common.ConfirmDialog;
import com.norsator.symmetric.console.ui.common.ConfirmDialog.ConfirmCloseListener;
import com.norsator.symmetric.console.ui.common.DateFilterLayout;
import com.norsator.symmetric.console.ui.common.Filter;
import com.norsator.symmetric.console.ui.common.FilterTagLayout;
import com.norsator.symmetric.console.ui.common.FilterTarget;
import com.norsator.symmetric.console.ui.common.FilterWindow;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.MultiSelectFilterLayout;
import com.norsator.symmetric.console.ui.common.NodeIdFilterLayout;
import com.norsator.symmetric.console.ui.common.Refreshable2;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.AbstractField.ComponentValueChangeEvent;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue.ValueChangeListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.grid.AbstractGridMultiSelectionModel;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.Grid.Column;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.FlexComponent.Alignment;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.data.provider.CallbackDataProvider.CountCallback;
import com.vaadin.flow.data.provider.CallbackDataProvider.FetchCallback;
import com.vaadin.flow.data.provider.ConfigurableFilterDataProvider;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.provider.QuerySortOrder;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.Version;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.norsator.symmetric.model.AbstractBatch.Status;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeChannel;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessInfo.ProcessStatus;
import org.norsator.symmetric.model.ProcessType;
import org.norsator.symmetric.service.FilterCriterion;
import org.norsator.symmetric.service.FilterCriterion.FilterOption;
import org.norsator.symmetric.service.IOutgoingBatchService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The panel is the click listener for every Change submenu item and the FilterTarget that receives
 * criteria from the advanced FilterWindow. The background refresher reaches it through
 * onBackgroundDataRefresh and onBackgroundUIRefresh.
 */
@SuppressWarnings("serial")
public class OutgoingBatchPanel extends AbstractScreen implements RefreshListener<Object>, FilterTarget,
        ScreenPanel, Refreshable2, ComponentEventListener<ClickEvent<MenuItem>> {
    final Logger logger = LoggerFactory.getLogger(getClass());
    private static final long serialVersionUID = 1L;
    /**
     * Upper bound for Select All: countBatches enables the button only when the filtered total is
     * from 1 to this value.
     */
    protected static final int MAX_SELECTABLE_ROWS = 10000;    
    protected ISymmetricEngine engine;
    protected Grid<OutgoingBatch> batchGrid;
    boolean refreshPaused = false;
    protected Select<String> channelSelect;
    protected Select<Object> statusSelect;
    protected Checkbox showSystemChannelsBox;
    protected Span rowCountSpan;
    protected String engineName;
    /**
     * Set by onRefresh. Until it is set, refreshGrid leaves activeFilters as they are and does not
     * turn the quick selects and the system-channel checkbox into criteria.
     */
    protected boolean filtersPending = false;
    protected boolean autoRefreshDefault = true;
    /**
     * True while many rows are being selected in a row. updateMenuState and onBackgroundUIRefresh
     * do nothing while it is set, so the menu state is worked out once at the end instead of once
     * per row.
     */
    protected boolean selectingAll;
    protected MenuItem changeMenuItem;
    protected MenuItem ignoreBatchItem;
    protected MenuItem clearErrorItem;
    protected MenuItem clearStagingItem;
    protected MenuItem clearTableCacheItem;
    protected List<NodeChannel> nodeChannels;
    protected Map<String, Node> nodesById;
    protected HorizontalLayout toolbar;
    protected List<FilterTagLayout> filterTags;
    /**
     * The filter given to each new data provider. Quick-select criteria, the system-channel
     * exclusion and advanced-filter criteria all share this one list, and applyFilters may replace
     * it with the list that the filter window passes in.
     */
    protected List<FilterCriterion> activeFilters;
    /**
     * Criteria built from the quick selects and the system-channel checkbox. They are kept so that
     * refreshGrid can find and remove exactly the object it added earlier before it adds a
     * replacement.
     */
    protected FilterCriterion channelCriterion;
    protected FilterCriterion statusCriterion;
    protected FilterCriterion systemChannelCriterion;
    protected Button clearFiltersButton;
    protected Button selectAllButton;
    protected NodeIdFilterLayout nodeIdFilter;
    protected AbstractEditForm channelIdFilter;
    /**
     * Last page returned by the service. fetchBatches returns it unchanged when asked again for
     * the same offset and limit without refresh, and trackBatchStatus and applyProcessInfos change
     * its items in place.
     */
    private List<OutgoingBatch> batches;
    /**
     * Batches whose status came from a remote reply, keyed by node batch id. applyActiveUpdates
     * copies them onto freshly fetched rows so that remote progress survives a reload, and the map
     * is emptied each time a new round of remote requests starts.
     */
    private Map<String, OutgoingBatch> pendingUpdates = new ConcurrentHashMap<>();
    /**
     * Offset and limit of the cached page; a query for any other window forces a reload.
     */
    private int lastLimit;
    private int lastOffset; 
    /**
     * Time of the last round of remote status requests, used to send at most one round per second.
     */
    private long lastTrackTime;
    /**
     * Filtered row total from the last counted query; countBatches returns this stored value when
     * it is called without refresh.
     */
    private int totalCount;
    private boolean autoRefresh = true;
    /**
     * Starts true and is set again by onExit. While it is true, refreshGrid reloads nodesById and
     * the node and channel items of the advanced filters. onRefresh clears it only after its own
     * refreshGrid call.
     */
    private boolean nodesStale = true;

    /**
     * Builds the toolbar first, because createAdvancedFilters and the Change menu add their
     * components to it. Then come the grid, its data provider and the footer with Select All and
     * the row count. The first provider has no filter set; the quick-select criteria take effect
     * only once onRefresh has run.
     */
    public OutgoingBatchPanel(IUIController controller) {
        super(controller, null, "Browse outgoing data that has been captured and routed " + "to specific nodes.");
        engine = controller.getSymmetricEngine();

        toolbar = new HorizontalLayout();
        toolbar.getElement().setAttribute("theme", "spacing");

        Button refreshButton = UiUtils.createIconButton(ButtonIcon.REFRESH);
        // A forced refresh reloads the page and the count even when auto refresh is off.
        refreshButton.addClickListener((Serializable & ComponentEventListener<ClickEvent<Button>>) event -> this.refreshGrid(true));
        toolbar.add(refreshButton);
        toolbar.setVerticalComponentAlignment(Alignment.END, refreshButton);
        
        Checkbox autoRefreshBox = new Checkbox(controller.getMessage("Auto Refresh"));
        autoRefreshBox.setValue(true);
        // Rebuilds the provider without forcing. With the box cleared, the new provider keeps
        // serving the cached page and count until a forced refresh.
        autoRefreshBox.addValueChangeListener((Serializable & ValueChangeListener<ComponentValueChangeEvent<Checkbox, Boolean>>) changeEvent -> {
            autoRefresh = autoRefreshBox.getValue();
            this.refreshGrid(false);
        });
        toolbar.add(autoRefreshBox);
        toolbar.setVerticalComponentAlignment(Alignment.END, autoRefreshBox);
        
        clearFiltersButton = new Button("Clear Filters");
        // Leaving advanced mode drops every criterion and restores the default quick selects.
        clearFiltersButton.addClickListener((Serializable & ComponentEventListener<ClickEvent<Button>>) event -> setAdvancedMode(false));
        clearFiltersButton.setVisible(false);
        toolbar.add(clearFiltersButton);
        toolbar.setVerticalComponentAlignment(Alignment.END, clearFiltersButton);
        
        this.nodeChannels = controller.getSymmetricEngine().getConfigurationService()
                .getNodeChannels(false);

        channelSelect = new Select<>();
        channelSelect.setLabel(controller.getMessage("Channels"));
        channelSelect.setWidth("16em");
        // Items are filled by refreshChannels. No empty choice is offered, so the value is either
        // <Any> or a channel id.
        channelSelect.setEmptySelectionAllowed(false);
        channelSelect.addValueChangeListener((Serializable & ValueChangeListener<ComponentValueChangeEvent<Select<String>, String>>) changeEvent -> this.refreshGrid(true));

        toolbar.add(channelSelect);
        toolbar.setVerticalComponentAlignment(Alignment.END, channelSelect);

        // The list mixes three String pseudo-values with the Status enum constants, which is why
        // the select holds Object values. refreshGrid tells them apart by comparing against the
        // strings before it treats the value as a Status.
        List<Object> statusList = new ArrayList<>();
        statusList.add("<Any>");
        statusList.add("<Not Ok>");
        statusList.add("<In Progress>");
        for (Status status : Status.values()) {
            statusList.add(status);
        }
        statusSelect = new Select<Object>(statusList.toArray());
        statusSelect.setLabel(controller.getMessage("Status"));
        statusSelect.setWidth("16em");
        statusSelect.setEmptySelectionAllowed(false);
        // <In Progress> is the default, and refreshGrid expands it to ER, LD, QY and SE.
        statusSelect.setValue("<In Progress>");
        statusSelect.addValueChangeListener((Serializable & ValueChangeListener<ComponentValueChangeEvent<Select<Object>, Object>>) changeEvent -> this.refreshGrid(true));        
        toolbar.add(statusSelect);
        toolbar.setVerticalComponentAlignment(Alignment.END, statusSelect);

        // Adds the Advanced Filter button to the toolbar, so it must run after the toolbar exists.
        // Placing it here puts the button after the status select and before the separator.
        createAdvancedFilters();
        
        Span separator = new Span("");
        separator.setClassName("vrule");
        separator.setWidth(null);
        separator.setHeight("44px");
        toolbar.add(separator);
        toolbar.setVerticalComponentAlignment(Alignment.END, separator);
        
        // Every submenu item uses this panel as its listener, and onComponentEvent picks the
        // action by the item's text. A label changed here must therefore be changed there too.
        MenuBar changeMenuBar = new MenuBar();
        changeMenuItem = changeMenuBar.addItem("Change", null);
        changeMenuItem.add(UiUtils.getDropdownIcon());
        
        SubMenu changeSubMenu = changeMenuItem.getSubMenu();
        ignoreBatchItem = changeSubMenu.addItem("Ignore Batch", this);
        clearErrorItem = changeSubMenu.addItem("Clear Error", this);
        clearStagingItem = changeSubMenu.addItem("Clear Staging", this);
        clearTableCacheItem = changeSubMenu.addItem("Clear Table Cache", this);
        // Each item starts enabled only with the matching write privilege, and a disabled item
        // shows the user's role in its tooltip. updateMenuState later narrows this further by the
        // selection.
        if (controller.getConsoleUser().hasPrivilegeWrite("Clear Outgoing Table Cache")) {
            clearTableCacheItem.setEnabled(true);
        } else {
            clearTableCacheItem.setEnabled(false);
            clearTableCacheItem.getElement().setAttribute("title", String.format(
            "Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));            
        }
        
        if (controller.getConsoleUser().hasPrivilegeWrite("Clear Outgoing Staging")) {
            clearStagingItem.setEnabled(true);
        } else {
            clearStagingItem.setEnabled(false);
            clearStagingItem.getElement().setAttribute("title", String.format(
            "Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));            
        }

        if (controller.getConsoleUser().hasPrivilegeWrite("Ignore Outgoing Batch")) {
            ignoreBatchItem.setEnabled(true);
        } else {
            ignoreBatchItem.setEnabled(false);
            ignoreBatchItem.getElement().setAttribute("title", String.format(
            "Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));            
        }

        if (controller.getConsoleUser().hasPrivilegeWrite("Clear Outgoing Batch Error")) {
            clearErrorItem.setEnabled(true);
        } else {
            clearErrorItem.setEnabled(false);
            clearErrorItem.getElement().setAttribute("title", String.format(
            "Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));            
        }
        
        // The Change item itself is disabled only when all four actions are disabled.
        if (!ignoreBatchItem.isEnabled() && !clearErrorItem.isEnabled() 
                && !clearStagingItem.isEnabled() && !clearTableCacheItem.isEnabled()) {
            changeMenuItem.setEnabled(false);
            changeMenuItem.getElement().setAttribute("title", String.format(
            "Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));            
        } else {
            changeMenuItem.setEnabled(true);
        }

        // The menu bar is shown only when the user can read one of the three listed privileges;
        // the clear-error privilege is not part of this test.
        if (   controller.getConsoleUser().hasPrivilegeRead("Ignore Outgoing Batch")
            || controller.getConsoleUser().hasPrivilegeRead("Clear Outgoing Staging")
            || controller.getConsoleUser().hasPrivilegeRead("Clear Outgoing Table Cache")
            ) {
        	toolbar.add(changeMenuBar);
        }
        toolbar.setVerticalComponentAlignment(Alignment.END, changeMenuBar);


        // The expanding empty span pushes the components added after it to the right end of the
        // toolbar.
        toolbar.addAndExpand(new Span());

        showSystemChannelsBox = new Checkbox(controller.getMessage("Show system channels"));
        // Starts checked unless the console.web.hide.system.info parameter is set.
        showSystemChannelsBox.setValue(!controller.getSymmetricEngine().getParameterService()
                .is("console.web.hide.system.info"));
        // Calls onRefresh with no parameters, which rebuilds the channel select and lets
        // refreshGrid add or remove the system-channel criterion for the new checkbox value. It
        // then resets the advanced channel filter's items to match.
        showSystemChannelsBox.addValueChangeListener((Serializable & ValueChangeListener<ComponentValueChangeEvent<Checkbox, Boolean>>) changeEvent -> {
           //filter list of channels if user does not want to show system channels
            this.onRefresh();
            List<Object> channelIds = new ArrayList<Object>();
            for (String channel : UiUtils.toChannelIdList(controller.getSymmetricEngine()
                    .getConfigurationService().getNodeChannels(false))) {
                channelIds.add(channel);
            }
            // List.remove(Object) drops the first matching id and does nothing for an id that is
            // not present.
            if (!changeEvent.getValue()) {
                //remove system channels
                channelIds.remove("heartbeat");
                channelIds.remove("config");
                channelIds.remove("monitor");
                channelIds.remove("dynamic");
            } 
            channelIdFilter.setItems(channelIds);
        });     
        toolbar.add(showSystemChannelsBox);
        toolbar.setVerticalComponentAlignment(Alignment.END, showSystemChannelsBox);
        ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
        toolbar.add(columnVisibilityToggler);
        toolbar.setVerticalComponentAlignment(Alignment.END, columnVisibilityToggler);
        this.content.add(toolbar);

       
        // Building the grid from the bean class adds one column per OutgoingBatch property, keyed
        // by the property name. The code below replaces some of these columns, adds computed ones
        // and relabels the rest by those keys.
        batchGrid = new Grid<OutgoingBatch>(OutgoingBatch.class);
        batchGrid.setSizeFull();
        batchGrid.setSelectionMode(Grid.SelectionMode.MULTI);
        batchGrid.setColumnReorderingAllowed(true);
        batchGrid.addSelectionListener((Serializable & SelectionListener<Grid<OutgoingBatch>, OutgoingBatch>) selectionEvent -> this.updateMenuState());
        // Any click on a cell makes that row the only selection; a click in the details column
        // also opens the batch window for the row.
        batchGrid.addItemClickListener((Serializable & ComponentEventListener<ItemClickEvent<OutgoingBatch>>) clickEvent -> {
            ItemClickEvent<OutgoingBatch> event = clickEvent;
            // Clicks that carry no row or no column, such as clicks on headers, change nothing.
            if (event != null && event.getItem() != null && event.getColumn() != null) {
              
                OutgoingBatch item = event.getItem();
                batchGrid.deselectAll();
                batchGrid.select(item);

                if (event.getColumn().getKey().equals("details")) {
                    new BatchWindow<>(controller, item).open();
                }
            }

        });

        // Runs in the browser on every attach and freezes the selection checkbox column, so it
        // stays visible with the other frozen columns when the grid scrolls sideways.
        batchGrid.addAttachListener((Serializable & ComponentEventListener<AttachEvent>) attachEvent -> {
           batchGrid.getElement()
           .executeJs("this.querySelector('vaadin-grid-flow-selection-column').frozen = true");
        });

        // The bean's batchId column is replaced by one that renders the id through String.valueOf
        // and is frozen at the left.
        batchGrid.removeColumnByKey("batchId");        
        batchGrid.addColumn(
                (Serializable & ValueProvider<OutgoingBatch, String>) item -> {
                    String id = String.valueOf(item.getBatchId());
                    id.replace(",", "");
                    return id;
                }
            ).setKey("batchId")
            .setHeader(controller.getMessage("Batch Id"))
            .setFrozen(true);

        batchGrid.removeColumnByKey("lastUpdatedTime");  
        // Both date columns are replaced so that they use BatchDateRenderer. Their keys are kept
        // so that the column order and the visibility toggler still find them.
        batchGrid.addColumn(new BatchDateRenderer(
                (Serializable & ValueProvider<OutgoingBatch,Date>) item -> item.getLastUpdatedTime()))
            .setKey("lastUpdatedTime")
            .setHeader(controller.getMessage("Last Updated"));

        
        batchGrid.removeColumnByKey("createTime");
        batchGrid.addColumn(new BatchDateRenderer(
                (Serializable & ValueProvider<OutgoingBatch,Date>) item -> item.getCreateTime()))
            .setKey("createTime")
            .setHeader(controller.getMessage("Created"));

        // Details column with a search icon. Its clicks are handled by the item click listener
        // through the key details, so that key must not change.
        batchGrid.addColumn(new ComponentRenderer<Icon, OutgoingBatch>(
                (Serializable & SerializableFunction<OutgoingBatch,Icon>) item -> {
                    Icon icon = new Icon(VaadinIcon.SEARCH);
                    icon.setClassName("mouse_pointer");
                    return icon;
                }))
            .setKey("details").setHeader("Details")
            .setClassNameGenerator((Serializable & SerializableFunction<OutgoingBatch,String>) item -> "align-center")
            .setWidth("80px")
            .setSortable(false)
            .setFrozen(true);

        
        // Node id -1 marks an unrouted batch and is shown as the localized Unrouted text.
        batchGrid.removeColumnByKey("nodeId");        
        batchGrid.addColumn(
                (Serializable & ValueProvider<OutgoingBatch,String>) item -> {
                    String nodeId = item.getNodeId();
                    if (nodeId.equals("-1")) {
                        nodeId = controller.getMessage("Unrouted");
                    }
                    return nodeId;
                }
            ).setKey("nodeId")
            .setHeader(controller.getMessage("Node Id"))
            .setFrozen(true);

        // nodesById is loaded once here and reloaded by refreshGrid when nodesStale is set. The
        // external id column reads it on each render and falls back to the raw node id for a node
        // that is not in the map.
        this.nodesById = controller.getSymmetricEngine().getNodeService().findAllNodesAsMap();
        batchGrid.addColumn(
                (Serializable & ValueProvider<OutgoingBatch,String>) item -> {
                    OutgoingBatch item2 = item;
                    String externalId = "";
                    String nodeId = item2.getNodeId();
                    if (!nodeId.equals("-1")) {
                        Node node = nodesById.get(nodeId);
                        if (node != null) {
                            externalId = nodesById.get(nodeId).getExternalId();
                        } else {
                            externalId = nodeId;
                        }
                    } else {
                        externalId = controller.getMessage("Unrouted");
                    }
                    return externalId;
                }
            ).setKey("externalId")
            .setHeader(controller.getMessage("External Id"))
            .setSortable(false);
                
        // Renders the status column. OK shows a check, plus (Ignored) when the ignore count is
        // positive, and ER shows an error icon. QY, SE and LD show a progress bar from processed
        // rows over data rows, and any other status is shown by its name.
        batchGrid.addColumn(new ComponentRenderer<Span, OutgoingBatch>(
                (Serializable & SerializableFunction<OutgoingBatch,Span>) item -> {
                    OutgoingBatch outgoingBatch = item;
                    Label label = new Label();
                    if (outgoingBatch.getStatus() == Status.OK) {
                        label.setLeftIcon(VaadinIcon.CHECK);
                        if (outgoingBatch.getIgnoreCount() > 0) {
                            label.setText("(Ignored)");
                        }
                    } else if (outgoingBatch.getStatus() == Status.ER) {
                        label.setLeftIcon(VaadinIcon.CLOSE_CIRCLE_O);
                        label.setText(outgoingBatch.getStatus().toString());
                    } else if (outgoingBatch.getStatus() == Status.LD
                            || outgoingBatch.getStatus() == Status.QY || outgoingBatch.getStatus() == Status.SE) {
                        // Example: an SE batch with 250 of 1000 rows processed gives 25.0, shown
                        // as Transferring: 25% with the bar at 0.25.
                        long processedRowCount = outgoingBatch.getProcessedRowCount();
                        double percent = ((double) processedRowCount / (double) outgoingBatch
                                .getDataRowCount()) * 100;
                        // At 100% or more, a loading batch shows only a check, while extracting
                        // and sending batches are capped at 100%.
                        if (percent >= 100) {
                            if (outgoingBatch.getStatus() == Status.LD) {
                                label.setLeftIcon(VaadinIcon.CHECK);
                                return label;
                            }
                            percent = 100;
                        }
                        String status = outgoingBatch.getStatus().toString();
                        if (outgoingBatch.getStatus() == Status.QY) {
                            status = "Extracting";
                        } else if (outgoingBatch.getStatus() == Status.SE) {
                            status = "Transferring";
                        } else if (outgoingBatch.getStatus() == Status.LD) {
                            status = "Loading";
                        }

                        // ProgressBar uses a range of 0 to 1 by default, hence the division by
                        // 100.
                        ProgressBar progressBar = new ProgressBar();
                        progressBar.setValue(percent / 100);
                        return new Span(new HorizontalLayout(new Span(status + ": "
                                + (int) percent + "%"), progressBar));

                    } else {
                        label.setText(outgoingBatch.getStatus().toString());
                    }

                    return label;
                }))
            .setKey("batchStatus")
            .setHeader(controller.getMessage("Status"))
            .setSortable(false)
            .setAutoWidth(true);
        
        // Rows that are ignored, have ignored data or are unrouted get the ignored style, which
        // wins over the error style. Other rows with the error flag get the marked style, and the
        // rest get none.
        batchGrid.setClassNameGenerator((Serializable & SerializableFunction<OutgoingBatch, String>) item -> {
            OutgoingBatch row = item;
            if (row.getStatus() == Status.IG || row.getIgnoreCount() > 0
                    || row.getNodeId().equals("-1")) {
                return "v-grid-row-ignored";
            } else {
                if (row.isErrorFlag()) {
                    return "v-grid-row-marked";
                }
            }
            return null;
        });

        // Relabels the bean-generated columns with localized headers. Each key must match an
        // OutgoingBatch property, or getColumnByKey returns null.
        batchGrid.getColumnByKey("channelId").setHeader(controller.getMessage("Channel Id"));
        batchGrid.getColumnByKey("dataRowCount").setHeader(controller.getMessage("Rows"));
        batchGrid.getColumnByKey("summary").setHeader(controller.getMessage("Tables"));
        batchGrid.getColumnByKey("routerMillis").setHeader(controller.getMessage("Router Time (ms)"));
        batchGrid.getColumnByKey("networkMillis").setHeader(controller.getMessage("Network Time (ms)"));
        batchGrid.getColumnByKey("filterMillis").setHeader(controller.getMessage("Filter Time (ms)"));
        batchGrid.getColumnByKey("loadId").setHeader(controller.getMessage("Load Id"));
        batchGrid.getColumnByKey("loadMillis").setHeader(controller.getMessage("Load Time (ms)"));
        batchGrid.getColumnByKey("extractMillis").setHeader(controller.getMessage("Extract Time (ms)"));
        batchGrid.getColumnByKey("byteCount").setHeader(controller.getMessage("Byte Count"));
        batchGrid.getColumnByKey("sentCount").setHeader(controller.getMessage("Sent Count"));
        batchGrid.getColumnByKey("extractCount").setHeader(controller.getMessage("Extract Count"));
        batchGrid.getColumnByKey("extractJobFlag").setHeader(controller.getMessage("Extract Job Flag"));
        batchGrid.getColumnByKey("loadCount").setHeader(controller.getMessage("Load Count"));
        batchGrid.getColumnByKey("ignoreCount").setHeader(controller.getMessage("Ignore Count"));
        batchGrid.getColumnByKey("reloadRowCount").setHeader(controller.getMessage("Reload Row Count"));
        batchGrid.getColumnByKey("dataInsertRowCount").setHeader(controller.getMessage("Insert Row Count"));
        batchGrid.getColumnByKey("dataUpdateRowCount").setHeader(controller.getMessage("Update Row Count"));
        batchGrid.getColumnByKey("dataDeleteRowCount").setHeader(controller.getMessage("Delete Row Count"));
        batchGrid.getColumnByKey("otherRowCount").setHeader(controller.getMessage("Other Row Count"));
        batchGrid.getColumnByKey("lastUpdatedHostName").setHeader(controller.getMessage("Last Updated on Host"));
        batchGrid.getColumnByKey("transformExtractMillis").setHeader(controller.getMessage("Transform Extract Time (ms)"));
        batchGrid.getColumnByKey("transformLoadMillis").setHeader(controller.getMessage("Transform Load Time (ms)"));

        // Registers the optional columns with the visibility toggler and hides each one at first,
        // so the default view shows only the main columns.
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("extractStartTime"), "Extract Start Time").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("loadStartTime"), "Load Start Time").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("transferStartTime"), "Transfer Start Time").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("externalId"), controller.getMessage("External Id")).setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("routerMillis"), controller.getMessage("Router Time (ms)")).setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("networkMillis"), controller.getMessage("Network Time (ms)")).setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("filterMillis"), controller.getMessage("Filter Time (ms)")).setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("loadId"), controller.getMessage("Load Id")).setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("loadMillis"), controller.getMessage("Load Time (ms)")).setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("extractMillis"), controller.getMessage("Extract Time (ms)")).setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("byteCount"), controller.getMessage("Byte Count")).setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("sentCount"), controller.getMessage("Sent Count")).setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("extractCount"), controller.getMessage("Extract Count")).setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("extractJobFlag"), controller.getMessage("Extract Job Flag")).setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("loadCount"), controller.getMessage("Load Count")).setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("ignoreCount"), controller.getMessage("Ignore Count")).setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("reloadRowCount"), controller.getMessage("Reload Row Count")).setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("dataInsertRowCount"), controller.getMessage("Insert Row Count")).setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("dataUpdateRowCount"), controller.getMessage("Update Row Count")).setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("dataDeleteRowCount"), controller.getMessage("Delete Row Count")).setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("extractRowCount"), "Extract Row Count").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("extractInsertRowCount"), "Extract Insert Row Count").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("extractUpdateRowCount"), "Extract Update Row Count").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("extractDeleteRowCount"), "Extract Delete Row Count").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("otherRowCount"), controller.getMessage("Other Row Count")).setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("lastUpdatedHostName"), controller.getMessage("Last Updated on Host")).setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("tableCounts"), "Table Counts").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("commonFlag"), "Common Flag").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("loadFlag"), "Load Flag").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("createBy"), "Create By").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("sqlCode"), "Sql Code").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("sqlState"), "Sql State").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("sqlMessage"), "Sql Message").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("errorFlag"), "Error Flag").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("failedDataId"), "Failed Data Id").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("stagedLocation"), "Staged Location").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("loadRowCount"), "Load Row Count").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("loadInsertRowCount"), "Load Insert Row Count").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("loadUpdateRowCount"), "Load Update Row Count").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("loadDeleteRowCount"), "Load Delete Row Count").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("fallbackInsertCount"), "Fallback Insert Count").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("fallbackUpdateCount"), "Fallback Update Count").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("ignoreRowCount"), "Ignore Row Count").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("missingDeleteCount"), "Missing Delete Count").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("skipCount"), "Skip Count").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("transformExtractMillis"), "Transform Extract Millis").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("transformLoadMillis"), "Transform Load Millis").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("nodeBatchId"), "Node Batch Id").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("tableExtractedCount"), "Table Extracted Count").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("tableLoadedCount"), "Table Loaded Count").setVisible(false);

        // The raw status column is hidden because batchStatus renders the status.
        // processedRowCount is removed, since the grid shows its value only through the progress
        // bar.
        batchGrid.getColumnByKey("status").setVisible(false);
        batchGrid.getColumnByKey("summary").setWidth("180px");
        batchGrid.removeColumnByKey("processedRowCount");

        for (Column<OutgoingBatch> col : batchGrid.getColumns()) {
            col.setResizable(true);
        }

        // setColumnOrder must receive every current column of the grid, so a column added or
        // removed above has to be added to or removed from this list as well.
        batchGrid.setColumnOrder(
            batchGrid.getColumnByKey("details"),        batchGrid.getColumnByKey("batchId"),
            batchGrid.getColumnByKey("nodeId"),         batchGrid.getColumnByKey("channelId"),
            batchGrid.getColumnByKey("batchStatus"),    batchGrid.getColumnByKey("dataRowCount"), 
            batchGrid.getColumnByKey("summary"),        batchGrid.getColumnByKey("lastUpdatedTime"),
            batchGrid.getColumnByKey("createTime"),     batchGrid.getColumnByKey("byteCount"),
            batchGrid.getColumnByKey("commonFlag"),       
            batchGrid.getColumnByKey("createBy"),         batchGrid.getColumnByKey("dataDeleteRowCount"), 
            batchGrid.getColumnByKey("errorFlag"),        batchGrid.getColumnByKey("externalId"), 
            batchGrid.getColumnByKey("extractCount"),     batchGrid.getColumnByKey("extractDeleteRowCount"), 
            batchGrid.getColumnByKey("extractInsertRowCount"), batchGrid.getColumnByKey("extractJobFlag"),
            batchGrid.getColumnByKey("extractRowCount"),  
            batchGrid.getColumnByKey("extractStartTime"), batchGrid.getColumnByKey("extractMillis"),
            batchGrid.getColumnByKey("extractUpdateRowCount"), 
            batchGrid.getColumnByKey("failedDataId"),     batchGrid.getColumnByKey("failedLineNumber"),
            batchGrid.getColumnByKey("fallbackInsertCount"), 
            batchGrid.getColumnByKey("fallbackUpdateCount"), batchGrid.getColumnByKey("filterMillis"), 
            batchGrid.getColumnByKey("ignoreCount"),          batchGrid.getColumnByKey("ignoreRowCount"), 
            batchGrid.getColumnByKey("dataInsertRowCount"),   batchGrid.getColumnByKey("lastUpdatedHostName"), 
            batchGrid.getColumnByKey("loadCount"),            batchGrid.getColumnByKey("loadDeleteRowCount"), 
            batchGrid.getColumnByKey("loadFlag"), batchGrid.getColumnByKey("loadId"), batchGrid.getColumnByKey("loadInsertRowCount"), 
            batchGrid.getColumnByKey("loadRowCount"), batchGrid.getColumnByKey("loadStartTime"), 
            batchGrid.getColumnByKey("loadMillis"), batchGrid.getColumnByKey("loadUpdateRowCount"), batchGrid.getColumnByKey("missingDeleteCount"), 
            batchGrid.getColumnByKey("networkMillis"), batchGrid.getColumnByKey("nodeBatchId"), 
            batchGrid.getColumnByKey("otherRowCount"),       batchGrid.getColumnByKey("reloadRowCount"), 
            batchGrid.getColumnByKey("routerMillis"),          batchGrid.getColumnByKey("sentCount"), 
            batchGrid.getColumnByKey("skipCount"),              batchGrid.getColumnByKey("sqlCode"), 
            batchGrid.getColumnByKey("sqlMessage"),              batchGrid.getColumnByKey("sqlState"), 
            batchGrid.getColumnByKey("stagedLocation"),            batchGrid.getColumnByKey("status"), 
            batchGrid.getColumnByKey("tableCounts"),                batchGrid.getColumnByKey("tableExtractedCount"), 
            batchGrid.getColumnByKey("tableLoadedCount"),            batchGrid.getColumnByKey("transferStartTime"), 
            batchGrid.getColumnByKey("transformExtractMillis"), batchGrid.getColumnByKey("transformLoadMillis"), 
            batchGrid.getColumnByKey("dataUpdateRowCount")
        );
         
        // This first provider always reloads on fetch and count. refreshGrid later replaces it
        // with providers that carry activeFilters as their filter.
        final @SuppressWarnings("serial")
        CallbackDataProvider<OutgoingBatch,List<FilterCriterion>> callbackDataProvider =
                 DataProvider.fromFilteringCallbacks(
                     (Serializable & FetchCallback<OutgoingBatch,List<FilterCriterion>>) query -> {
                         // A query without a filter passes null as the criteria list to the
                         // service.
                         return fetchBatches(query.getOffset(), query.getLimit(),query.getFilter().orElse(null),query.getSortOrders(),true).stream();                 
                     },
                     (Serializable & CountCallback<OutgoingBatch,List<FilterCriterion>>) query -> {
                         return countBatches(query.getFilter().orElse(null),true);
                     }
                 );
        // Wrapping the provider with a configurable filter lets refreshGrid and tag removal set
        // the criteria list directly on it.
        @SuppressWarnings("serial")        
        ConfigurableFilterDataProvider<OutgoingBatch, Void,List<FilterCriterion>> dataProvider = 
                callbackDataProvider.withConfigurableFilter();
        
        activeFilters = new ArrayList<FilterCriterion>();
        
        batchGrid.setDataProvider(dataProvider);
        
        this.content.addAndExpand(batchGrid);
        HorizontalLayout hlayout = new HorizontalLayout();
        this.content.add(hlayout);
        this.selectAllButton = UiUtils.createLinkButton(controller.getMessage("Select All"));
        hlayout.add(selectAllButton);
        // Holds selectingAll while the whole data set is selected, so updateMenuState does not run
        // for each row, and then runs it once.
        selectAllButton.addClickListener((Serializable & ComponentEventListener<ClickEvent<Button>>) event -> {
            selectingAll = true;
                ((AbstractGridMultiSelectionModel) batchGrid.getSelectionModel()).selectAll();
                selectingAll = false;
                updateMenuState();
        });
        
        Button selectNoneLink = UiUtils.createLinkButton(controller.getMessage("Select None"));
        hlayout.add(selectNoneLink);
        selectNoneLink.addClickListener((Serializable & ComponentEventListener<ClickEvent<Button>>) event -> batchGrid.deselectAll());

        hlayout.addAndExpand(new Span());
        hlayout.setWidth("99%");

        // Updated by countBatches each time the grid counts rows.
        rowCountSpan = new Span(controller.getMessage("Rows Returned") + ": 0");
        rowCountSpan.setSizeUndefined();
        hlayout.add(rowCountSpan);
        
    }

    @Override
    public String getTitleKey() {
        return "Outgoing Batches";
    }

    /**
     * Brings activeFilters in line with the quick selects and the checkbox when filters are
     * pending, installs a new data provider carrying them and restores the previous selection.
     * forceRefresh decides whether the new provider reloads from the service or may reuse the
     * cached page and count.
     */
    protected void refreshGrid(boolean forceRefresh) {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        
        // Reloads the node map used by the external id column after onExit or before the first
        // onRefresh.
        if (nodesStale) {
            this.nodesById = controller.getSymmetricEngine().getNodeService().findAllNodesAsMap();
        }

        if (filtersPending) {
            String selectedChannel = channelSelect.getValue();
            List<String> selectedChannels = new ArrayList<String>();                                    
            // A specific channel gives an EQUALS criterion on channelId, and <Any> removes it. An
            // existing criterion is kept when its first value already equals the selection, so the
            // list is not churned on every refresh.
            if (!"<Any>".equals(selectedChannel)) {
                selectedChannels.add(selectedChannel);
                if  (   channelCriterion == null 
                     || channelCriterion.getValues() == null 
                     || channelCriterion.getValues().get(0) == null 
                     || !channelCriterion.getValues().get(0).equals(selectedChannel))
                {
                    activeFilters.remove(channelCriterion);
                    channelCriterion = 
                                new FilterCriterion("channelId",selectedChannel,FilterOption.EQUALS);            
                    activeFilters.add(channelCriterion);
                }
            } else {
                activeFilters.remove(channelCriterion);
                channelCriterion = null;
            }

            Object selectedStatus = statusSelect.getValue();
            List<Object> selectedStatuses = new ArrayList<Object>();
            if (!"<Any>".equals(selectedStatus)) {
                // <Not Ok> becomes every Status except OK and IG.
                if ("<Not Ok>".equals(selectedStatus)) {
                    for (Status status : Status.values()) {
                        if (!status.equals(Status.OK) && !status.equals(Status.IG))
                            selectedStatuses.add(status.toString());
                    }                      
                } else if ("<In Progress>".equals(selectedStatus)) {
                    // <In Progress> includes ER along with the three working statuses.
                    selectedStatuses.add(Status.ER.toString());
                    selectedStatuses.add(Status.LD.toString());
                    selectedStatuses.add(Status.QY.toString());
                    selectedStatuses.add(Status.SE.toString());
                } else {
                    // Choosing IG filters on both OK and IG. This fits the status column, where an
                    // OK batch with a positive ignore count reads (Ignored).
                    if (selectedStatus.equals(Status.IG)) {
                        selectedStatuses.add(Status.OK.toString());
                        selectedStatuses.add(Status.IG.toString());                        
                    } else {
                        selectedStatuses.add(selectedStatus.toString());
                    }
                }
                // The lists are compared with equals, so the criterion is replaced only when the
                // set or the order of statuses changes.
                if (statusCriterion == null || !statusCriterion.getValues().equals(selectedStatuses)) {
                    activeFilters.remove(statusCriterion);
                    statusCriterion = new FilterCriterion("status",selectedStatuses,FilterOption.IN_LIST);
                    activeFilters.add(statusCriterion);
                }
            } else {
                activeFilters.remove(statusCriterion);
                statusCriterion = null;
            }

            // With system channels hidden, one NOT_IN_LIST criterion is created once and kept in
            // activeFilters; showing the channels removes that criterion and forgets it.
            if (!showSystemChannelsBox.getValue()) {
                if (systemChannelCriterion == null) {
                    List<Object> systemChannelIds = new ArrayList<Object>();
                    systemChannelIds.add("heartbeat");
                    systemChannelIds.add("config");
                    systemChannelIds.add("monitor");
                    systemChannelIds.add("dynamic");
                    systemChannelCriterion = new FilterCriterion("channelId",
                                                                             systemChannelIds,
                                                                             FilterOption.NOT_IN_LIST);
                }
                if (!activeFilters.contains(systemChannelCriterion)) {
                    activeFilters.add(systemChannelCriterion);
                }
            } else {
                activeFilters.remove(systemChannelCriterion);
                systemChannelCriterion = null;
            }
        }
                
        //save the current selection
        List<OutgoingBatch> selectedBatches= batchGrid.getSelectedItems().stream().collect(Collectors.toList());  

        this.engine = engine;
        // Both branches build the same provider except for the refresh flag. Example:
        // refreshGrid(false) with auto refresh off gives a flag of false, so fetches reuse the
        // cached page and count; every other combination reloads.
        if (forceRefresh && !autoRefresh) {
            final @SuppressWarnings("serial")
            CallbackDataProvider<OutgoingBatch,List<FilterCriterion>> callbackDataProvider =
                     DataProvider.fromFilteringCallbacks(
                         (Serializable & FetchCallback<OutgoingBatch,List<FilterCriterion>>) query -> {
                             return fetchBatches(query.getOffset(), query.getLimit(),query.getFilter().orElse(null),query.getSortOrders(),true).stream();                 
                         },
                         (Serializable & CountCallback<OutgoingBatch,List<FilterCriterion>>) query -> {
                             return countBatches(query.getFilter().orElse(null),true);
                         }
                     );
            @SuppressWarnings("serial")
            ConfigurableFilterDataProvider<OutgoingBatch, Void,List<FilterCriterion>> dataProvider = 
                    callbackDataProvider.withConfigurableFilter();       
            
            dataProvider.setFilter(activeFilters);
            batchGrid.setDataProvider(dataProvider);        
        }
        else
        {
            final @SuppressWarnings("serial")
            CallbackDataProvider<OutgoingBatch,List<FilterCriterion>> callbackDataProvider =
                     DataProvider.fromFilteringCallbacks(
                         (Serializable & FetchCallback<OutgoingBatch,List<FilterCriterion>>) query -> {
                             return fetchBatches(query.getOffset(), query.getLimit(),query.getFilter().orElse(null),query.getSortOrders(),forceRefresh || autoRefresh).stream();                 
                         },
                         (Serializable & CountCallback<OutgoingBatch,List<FilterCriterion>>) query -> {
                             return countBatches(query.getFilter().orElse(null),forceRefresh || autoRefresh);
                         }
                     );
            @SuppressWarnings("serial")
            ConfigurableFilterDataProvider<OutgoingBatch, Void,List<FilterCriterion>> dataProvider = 
                    callbackDataProvider.withConfigurableFilter();            
         
            dataProvider.setFilter(activeFilters);
            batchGrid.setDataProvider(dataProvider);
        }
        
        // selectingAll stays true until just before the last select, so the selection listener
        // updates the menu once. Example: with three saved rows, updates are suppressed for the
        // first two and run on the third.
        int batchCount = selectedBatches.size();
        if (batchCount > 0) {
        	selectingAll = true;
            for (int i = 0; i < batchCount; i++) {
                if (i == batchCount-1) {
                	selectingAll = false;
                }
                batchGrid.select(selectedBatches.get(i));
            }
        }

        // Refills the advanced filter choices with every known node id plus -1 for unrouted
        // batches. The channel choices are every channel id, minus the four system channels when
        // the hide parameter is set.
        if (nodesStale) {
            List<Object> nodeIds = new ArrayList<Object>();
            for (org.norsator.symmetric.model.Node node : controller.getSymmetricEngine().getNodeService()
                    .findAllNodes()) {
                nodeIds.add(node.getNodeId());
            }
            nodeIds.add("-1");
            nodeIdFilter.setItems(nodeIds);

            List<Object> channelIds = new ArrayList<Object>();
            for (String channel : UiUtils.toChannelIdList(controller.getSymmetricEngine()
                    .getConfigurationService().getNodeChannels(false))) {
                channelIds.add(channel);
            }
            if (controller.getSymmetricEngine().getParameterService()
                    .is("console.web.hide.system.info")) {
                // filter list of channels if user does not want to show system channels
                channelIds.remove("heartbeat");
                channelIds.remove("config");
                channelIds.remove("monitor");
                channelIds.remove("dynamic");
            }
            channelIdFilter.setItems(channelIds);
        }
    }

    /**
     * Reloads from the service only when asked to refresh, when nothing is cached or when the page
     * window has moved; otherwise it returns the cached list. Every reload then runs
     * trackBatchStatus, which edits the new rows in place before they are returned.
     */
    private List<OutgoingBatch> fetchBatches(int offset, int limit, List<FilterCriterion> filter, 
            List<QuerySortOrder> sortOrders, boolean refresh) {
        if (refresh || batches == null || limit != lastLimit || offset != lastOffset) {
            this.lastLimit = limit;
            this.lastOffset = offset;
            // Only the first sort order is sent, as its property name and direction; without one,
            // the service gets null for both.
            if (!sortOrders.isEmpty()) {
                QuerySortOrder sortOrder = sortOrders.get(0);
                batches = controller.getSymmetricEngine().getOutgoingBatchService()
                        .listOutgoingBatchesWithLimit(offset, limit, filter,(String)sortOrder.getSorted(),sortOrder.getDirection().toString());
            } else {
                batches = controller.getSymmetricEngine().getOutgoingBatchService()
                        .listOutgoingBatchesWithLimit(offset, limit, filter,null,null);
            }
            this.trackBatchStatus();
        } 
        return batches;
    }

    /**
     * Queries the total only on refresh. Either way it updates the row count label, enables Select
     * All only for totals from 1 to MAX_SELECTABLE_ROWS and returns the stored total.
     */
    private int countBatches(List<FilterCriterion> filter, boolean refresh) {
        if (refresh) {
            totalCount = controller.getSymmetricEngine().getOutgoingBatchService()
                    .countOutgoingBatchesWithLimit(filter);
        }
        updateRowCountLabel();
        selectAllButton.setEnabled(totalCount > 0 && totalCount <= MAX_SELECTABLE_ROWS);
        return totalCount;
    }
    
    /**
     * Reloads the channels and fills the channel select with <Any> followed by the sorted channel
     * ids, leaving out the system channels when the checkbox is cleared.
     */
    protected void refreshChannels() {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        this.nodeChannels = engine.getConfigurationService().getNodeChannels(false);
        List<String> channels = UiUtils.toChannelIdList(nodeChannels);
        Collections.sort(channels);
        List<String> channelList = new ArrayList<String>();
        channelList.add("<Any>");
        for (String channel : channels) {
            channelList.add(channel);
        }
        if (!showSystemChannelsBox.getValue()) {
            channelList.remove("heartbeat");
            channelList.remove("config");
            channelList.remove("monitor");
            channelList.remove("dynamic");
        }

        // The previous choice is restored only when the select holds one entry per channel plus
        // <Any> and the engine is the one seen at the last onRefresh; otherwise the value falls
        // back to <Any>. Example: 6 channels and 7 entries with the same engine keep the choice. A
        // changed value fires the select's listener, which refreshes the grid.
        String channelValue = channelSelect.getValue();
        channelSelect.setItems(channelList);
        if (channels.size() == channelSelect.getDataProvider().fetch(new Query<>()).collect(Collectors.toList()).size()-1
                && engineName != null && engineName.equals(engine.getEngineName())) {
            channelSelect.setValue(channelValue);
        } else {
            channelSelect.setValue("<Any>");
        }
    }

    /**
     * Marks filters pending and rebuilds the channel select, then reads the navigation parameters.
     * A loadId=N string filters by load id, Status.ER switches the status select to ER, and
     * otherwise a first parameter of the form nodeId-batchId shows that single batch. It then
     * refreshes the grid and the menu, records the engine name for refreshChannels and clears
     * nodesStale.
     */
    @Override
    public void onRefresh(Object... params) {
        filtersPending = true;
        refreshChannels();
                
        String strLoadId = parseLoadId(params);
        if (strLoadId != null) {
            List<FilterCriterion> filters = new ArrayList<FilterCriterion>();
            // Long.parseLong throws NumberFormatException when the text after loadId= is not a
            // number.
            filters.add(new FilterCriterion("loadId",Long.parseLong(strLoadId),FilterOption.EQUALS));
            applyFilters(filters);                
        } else if (hasErrorStatus(params)) {
            statusSelect.setValue(Status.ER);
        } else if (params != null && params.length > 0) {
            // a parameter of the form nodeId-batchId selects a single batch
            int batchIdIndex = params[0].toString().lastIndexOf("-");
            // lastIndexOf keeps dashes inside the node id: 001-east-42 gives node 001-east and
            // batch 42. An index of 0 or -1 (a leading dash or no dash at all) is ignored.
            if (batchIdIndex > 0) {
                // Showing system channels and resetting both selects first keeps them from hiding
                // the requested batch. If the box was cleared, checking it fires its listener,
                // which runs onRefresh without parameters.
                this.showSystemChannelsBox.setValue(true);
                channelSelect.setValue("<Any>");
                statusSelect.setValue("<Any>");
                String nodeId = params[0].toString().substring(0, batchIdIndex);
                String batchId = params[0].toString().substring(batchIdIndex + 1);
                List<FilterCriterion> filters = new ArrayList<FilterCriterion>();
                filters.add(new FilterCriterion("nodeId",nodeId,FilterOption.EQUALS));
                filters.add(new FilterCriterion("batchId",Long.parseLong(batchId),FilterOption.EQUALS));
                applyFilters(filters);
                }
        }

        // nodesStale is cleared only after this call, so a stale node map and stale filter lists
        // are reloaded first.
        this.refreshGrid(true);
        this.updateMenuState();
        this.engineName = controller.getSymmetricEngine().getEngineName();
        this.nodesStale = false;
    }
    
    /**
     * Returns the text after the first = of the first String parameter that starts with loadId=,
     * for example 77 for loadId=77, or null when there is none.
     */
    protected String parseLoadId(Object[] params) {
        if (params != null) {
            for (Object object : params) {
                if (object instanceof String && ((String) object).startsWith("loadId=")) {
                    return ((String) object).split("=")[1];
                }
            }
        }
        return null;
    }
    
    /**
     * Enum constants are singletons, so an identity check finds a Status.ER parameter.
     */
    protected boolean hasErrorStatus(Object[] statuses) {
        if (statuses != null && statuses.length > 0) {
            for (Object object : statuses) {
                if (object == Status.ER) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Always allows leaving the screen and marks node data stale, so the next visit reloads it.
     */
    @Override
    public boolean onExit(Runnable exitClosure) {
        nodesStale = true;
        return true;
    }

    /**
     * Enables Ignore Batch only when no selected batch is OK or IG. Clear Error and Clear Staging
     * are enabled only when every selected batch has its error flag set, and an empty selection
     * disables all three. Without the matching write privilege an item stays disabled with the
     * role tooltip. Clear Table Cache does not depend on the selection and keeps the state set by
     * the constructor.
     */
    protected void updateMenuState() {
        if (!selectingAll) {
            Collection<OutgoingBatch> selectedSet = batchGrid.getSelectedItems();
            boolean canIgnore = true;
            boolean canClear = true;
            for (OutgoingBatch batch : selectedSet) {
                Status status = batch.getStatus();
                if (batch == null || status.equals(Status.OK) || status.equals(Status.IG)) {
                    canIgnore = false;
                }
                if (batch == null || !batch.isErrorFlag()) {
                    canClear = false;
                }
            }

            if (selectedSet.size() == 0) {
                canClear = false;
                canIgnore = false;
            }

            if (controller.getConsoleUser().hasPrivilegeWrite("Ignore Outgoing Batch")) { 
                if (canIgnore) {
                    ignoreBatchItem.setEnabled(true);
                } else {
                    ignoreBatchItem.setEnabled(false);
                }
            } else {
                ignoreBatchItem.setEnabled(false);
                ignoreBatchItem.getElement().setAttribute("title", String.format(
                "Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));            
            }

            if (controller.getConsoleUser().hasPrivilegeWrite("Clear Outgoing Batch Error")) {
                if (canClear) {
                    clearErrorItem.setEnabled(true);
                } else {
                    clearErrorItem.setEnabled(false);
                }
            } else {
                clearErrorItem.setEnabled(false);
                clearErrorItem.getElement().setAttribute("title", String.format(
                "Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));            
            }

            if (controller.getConsoleUser().hasPrivilegeWrite("Clear Outgoing Staging")) {
                if (canClear) {
                    clearStagingItem.setEnabled(true);
                } else {
                    clearStagingItem.setEnabled(false);
                }
            } else {
                clearStagingItem.setEnabled(false);
                clearStagingItem.getElement().setAttribute("title", String.format(
                "Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));            
            }

        }

    }

    /**
     * Dispatches on the clicked item's text, which must match the labels given in the constructor.
     */
    @Override
    public void onComponentEvent(ClickEvent<MenuItem> event) {
        String action = event.getSource().getText();
        if (action.equals("Ignore Batch")) {
            ignoreSelectedBatches();
        } else if (action.equals("Clear Error")) {
            // Clears and saves the error flag of each selected batch that has it, then clears the
            // selection and forces a reload so the grid shows the stored values.
            for (OutgoingBatch batch : batchGrid.getSelectedItems()) {
                if (batch != null && batch.isErrorFlag()) {
                    batch.setErrorFlag(false);
                    controller.getSymmetricEngine().getOutgoingBatchService()
                            .updateOutgoingBatch(batch);
                }
            }
            batchGrid.deselectAll();
            this.refreshGrid(true);
        } else if (action.equals("Clear Staging")) {
            // For each selected batch with the error flag, deletes its staged outgoing resource if
            // one is found and counts the successful deletes. The batch's sent and extract counts
            // are reset to zero and saved even when no resource was found. The action is recorded
            // as a console event with the count, and the message reports failure when nothing was
            // deleted.
            Collection<OutgoingBatch> set = batchGrid.getSelectedItems();
            IStagingManager stagingManager = controller.getSymmetricEngine().getStagingManager();
            int clearedCount = 0;
            for (OutgoingBatch batch : set) {
                if (batch != null && batch.isErrorFlag()) {
                    IStagedResource resource = (IStagedResource) stagingManager.find("outgoing",
                            batch.getStagedLocation(), batch.getBatchId());
                    if (resource != null) {
                        clearedCount += resource.delete() ? 1 : 0;
                    }
                    batch.setSentCount(0);
                    batch.setExtractCount(0);
                    controller.getSymmetricEngine().getOutgoingBatchService()
                            .updateOutgoingBatch(batch);
                }
            }
            String userId = controller.getConsoleUser().getUserId();
            Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
            controller.getConsoleEventService().addEvent(
                            new ConsoleEvent(userId,
                                    "Clear staging for batch", identity.getNodeId(), null,
                                    null, "clear count=" + clearedCount));
            notification(clearedCount > 0
                    ? "Staging was cleared for the selected batches."
                            : "Unable to clear staging.  A selected batch may currently be processing.");
        } else if (action.equals("Clear Table Cache")) {
            // Ignores the selection and resets the platform's cached table model.
            controller.getSymmetricEngine().getDatabasePlatform().resetCachedTableModel();
            notification("Table metadata cache was cleared.");
        }
    }

    /**
     * Asks for confirmation, then runs the ignore work in an InProgressDialog. Its doWork changes
     * the batches, and its doUI clears the selection and reloads the grid.
     */
    protected void ignoreSelectedBatches() {
        String message = controller.getMessage("Ignoring a batch means the data it contains will be ignored\n"
                +"and the batch will be removed on the next purge.\n\nAre you sure?");
        
        ConfirmDialog.show(UI.getCurrent(), message, new ConfirmCloseListener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void onClose(ConfirmDialog dialog) {
                // Nothing happens unless the user confirmed the dialog.
                if (dialog.isConfirmed()) {

                    InProgressDialog<Object> inProgressDialog = new InProgressDialog<Object>(
                        "Ignoring batches...", new InProgressDialog.InProgressWorker<Object>() {

                            @Override
                            public Object doWork() {
                                Set<OutgoingBatch> set = batchGrid.getSelectedItems();
                                // The cast requires the controller to be a MainWindow. That window
                                // shows progress only when more than one batch is selected.
                                MainWindow mainWindow = (MainWindow) controller;
                                String engineName = controller.getSymmetricEngine().getEngineName();
                                int totalBatches = set.size();
                                if (totalBatches > 1) {
                                    mainWindow.updateIgnoreProgress(engineName, 0, totalBatches);
                                }
                                IOutgoingBatchService batchService = controller
                                        .getSymmetricEngine().getOutgoingBatchService();
                                StringBuilder batchIds = new StringBuilder();
                                String sourceNodeId = "";
                                int batchNumber = 0;
                                for (OutgoingBatch batch : set) {
                                    batchNumber++;
                                    try {
                                        if (batch != null) {
                                            // Each batch is reloaded from the service, so the
                                            // status check uses the stored state. Batches that are
                                            // already OK, or no longer found, are skipped.
                                            batch = batchService.findOutgoingBatch(
                                                    batch.getBatchId(), batch.getNodeId());
                                            if (batch != null
                                                    && batch.getStatus() != Status.OK) {
                                                batch.setStatus(Status.IG);
                                                batch.setErrorFlag(false);
                                                batchService.updateOutgoingBatch(batch);
                                                // Interrupts local threads working on this batch for
                                                // the same target node, leaving initial load extract
                                                // jobs alone, and then tells the target node to stop
                                                // the batch.
                                                List<ProcessInfo> infos = controller
                                                        .getSymmetricEngine()
                                                        .getStatisticManager()
                                                        .getProcessInfos();
                                                for (ProcessInfo info : infos) {
                                                    if (info.getCurrentBatchId() == batch
                                                            .getBatchId()
                                                            && info.getTargetNodeId().equals(
                                                                    batch.getNodeId())
                                                            && !info.getProcessType().equals(
                                                                    ProcessType.INITIAL_LOAD_EXTRACT_JOB)) {
                                                        log.info("Sending interrupt to "
                                                                + info.getKey().toString());
                                                        info.getThread().interrupt();
                                                    }
                                                }
                                                // push the ignore back to the client.
                                                controller.getRemoteStatusService()
                                                        .sendMessage(batch.getNodeId(),
                                                                "batchstop "
                                                                        + batch.getBatchId());

                                                // Builds a comma-separated list of the ignored ids
                                                // for the console event; sourceNodeId ends up as the
                                                // node of the last ignored batch.
                                                if (batchIds.length() > 0) {
                                                    batchIds.append(",");
                                                }
                                                batchIds.append(batch.getBatchId());
                                                sourceNodeId = batch.getNodeId();
                                            }
                                        }
                                    } catch (Exception e) {
                                        // A failure on one batch is logged and reported, and the
                                        // loop moves on to the next batch.
                                        log.error(e.getMessage(), e);
                                        notification("%s",
                                                "Failed to mark all selected batches as ignored.  Please check the log file for more details.");
                                    }
                                    // Progress counts every selected batch, including skipped and
                                    // failed ones. Example: with 4 selected, the updates run 0/4,
                                    // 1/4 and so on up to 4/4.
                                    if (totalBatches > 1) {
                                        mainWindow.updateIgnoreProgress(engineName, batchNumber,
                                                totalBatches);
                                    }
                                }

                                // One console event records the whole run, with the local node id
                                // given twice, the last ignored batch's node and the ignored ids.
                                String userId = controller.getConsoleUser().getUserId();
                                Node identity = controller.getSymmetricEngine().getNodeService()
                                        .findIdentity();
                                controller.getConsoleEventService().addEvent(
                                        new ConsoleEvent(userId, "Ignore outgoing batch",
                                                identity.getNodeId(), identity.getNodeId(),
                                                sourceNodeId, batchIds.toString()));

                                return null;
                            }

                            @Override
                            public void doUI(Object data) {
                                // Runs after doWork and shows the new statuses with a forced
                                // reload.
                                batchGrid.deselectAll();
                                refreshGrid(true);
                            }

                        }, controller.getBackgroundRefresherService());
                        inProgressDialog.show();
                    }
                }
            });
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_outgoing_batches";
    }
        
    /**
     * Builds the filter layouts for the advanced window. Node, batch, status, channel and create
     * time are always shown, while load id and last updated time are offered as extra dynamic
     * filters. nodeIdFilter and channelIdFilter are kept as fields so that refreshGrid and the
     * system-channel checkbox can refill their items.
     */
    protected void createAdvancedFilters()  {
        List<Filter> filters = new ArrayList<Filter>();
        filterTags = new ArrayList<FilterTagLayout>();
                
        nodeIdFilter = new NodeIdFilterLayout("nodeId");
        filters.add(nodeIdFilter);
        
        BatchIdFilterLayout batchFilter = new BatchIdFilterLayout("batchId", true);
        filters.add(batchFilter);
        
        List<Object> statusValues = new ArrayList<Object>();
        for (Status status : Status.values()) {
            statusValues.add(status.toString());
        }
        
        // The status filter offers every Status name as text, unlike the quick select, which holds
        // the enum values.
        MultiSelectFilterLayout statusLayout = new MultiSelectFilterLayout("status",statusValues);
        filters.add(statusLayout);
        
        // Gets no items here; refreshGrid and the system-channel checkbox supply them.
        this.channelIdFilter = new AbstractEditForm("channelId");
        filters.add(channelIdFilter);

        DateFilterLayout createFilter = new DateFilterLayout("createTime");
        filters.add(createFilter);
        
        List<Filter> additionalFilters = new ArrayList<Filter>();
        BatchIdFilterLayout loadFilter = new BatchIdFilterLayout("loadId", true);
        additionalFilters.add(loadFilter);
        
        DateFilterLayout lastUpdatedFilter = new DateFilterLayout("lastUpdatedTime");
        additionalFilters.add(lastUpdatedFilter);
        
        // Create the filter button
        Button advancedButton = new Button("Advanced Filter", (Serializable & ComponentEventListener<ClickEvent<Button>>) clickEvent -> {
            FilterWindow window = new FilterWindow(controller,filters,this);
            window.createDynamicFilters(additionalFilters);
            addTagFiltersTo(window);
            statusLayout.setShortcutToggler(opened -> window.toggleShortcutListener(opened));
            window.open();
        });

        advancedButton.getStyle().set("margin","4px 16px");
        toolbar.add(advancedButton);
        toolbar.setVerticalComponentAlignment(Alignment.END, advancedButton);
    }

    /**
     * An empty list leaves advanced mode. Otherwise the given list becomes activeFilters, the old
     * tags are removed, advanced mode hides the quick selects, and one removable tag is added per
     * criterion before the grid is refreshed.
     */
    @Override
    public void applyFilters(List<FilterCriterion> filters) {
        if (filters.isEmpty()) {
            setAdvancedMode(false);
        } else {
            activeFilters = filters;
            for (FilterTagLayout tag : filterTags) {
                toolbar.remove(tag);
            }
            filterTags.clear();
            setAdvancedMode(true);
            // filters and activeFilters are the same list here, and the refreshGrid run by
            // setAdvancedMode may have added the system-channel criterion to it. Removing the
            // criterion keeps it from getting a tag, and the refreshGrid(false) below adds it back
            // when system channels are hidden.
            if (systemChannelCriterion != null) {
                filters.remove(systemChannelCriterion);
            }
            for (FilterCriterion filter : filters) {
                FilterTagLayout tagLayout = new FilterTagLayout(filter);
                // Removing a tag drops its criterion, resets the provider's filter and forces a
                // reload. Removing the last tag leaves advanced mode, which clears every
                // criterion.
                tagLayout.addButtonClickListerner((ComponentEventListener & Serializable) clickEvent -> {
                    toolbar.remove(tagLayout);
                    filterTags.remove(tagLayout);
                    activeFilters.remove(filter);                    
                    ConfigurableFilterDataProvider<OutgoingBatch, Void,List<FilterCriterion>> dataProvider = 
                            (ConfigurableFilterDataProvider<OutgoingBatch, Void, List<FilterCriterion>>) batchGrid.getDataProvider();
                    dataProvider.setFilter(activeFilters);
                    batchGrid.setDataProvider(dataProvider);
                    refreshGrid(true);
                    if (filterTags.isEmpty()) {
                        setAdvancedMode(false);
                    }
                    updateRowCountLabel();
                });
               
                // tags go after the refresh button and the auto refresh box
                toolbar.addComponentAtIndex(2+filterTags.size(), tagLayout);
                filterTags.add(tagLayout);
            }
            this.refreshGrid(false);
        }
    }

    /**
     * When batch.screen.max.to.select is positive and the total reaches it, the label says the
     * rows were limited; otherwise it shows the plain total. Example: a limit of 1000 and a total
     * of 1000 reads Limited To 1000 Rows Returned.
     */
    private void updateRowCountLabel() {
        int maxToSelect = controller.getSymmetricEngine().getParameterService()
                .getInt("batch.screen.max.to.select");
        if (maxToSelect > 0 && totalCount >= maxToSelect) {
            rowCountSpan.setText(controller.getMessage("Limited To") + " " + totalCount + " "
                    + controller.getMessage("Rows Returned"));
        } else {
            rowCountSpan.setText(controller.getMessage("Rows Returned") + ": " + totalCount);
        }
    }
    
    /**
     * Advanced mode hides the quick selects and shows Clear Filters, and the channel select always
     * goes back to <Any>. Leaving it restores the <In Progress> default and removes every tag and
     * criterion. Entering it sets status to <Any>, so the quick status criterion is dropped. Each
     * changed select value fires its own refresh before the forced one at the end.
     */
    protected void setAdvancedMode(boolean isAdvanced) {
        channelSelect.setVisible(!isAdvanced);
        channelSelect.setValue("<Any>");
        statusSelect.setVisible(!isAdvanced);
        clearFiltersButton.setVisible(isAdvanced);
        if (!isAdvanced) {
            statusSelect.setValue("<In Progress>");
            // remove all tags
            for (FilterTagLayout tag : filterTags) {
                toolbar.remove(tag);
            }
            filterTags.clear();
            activeFilters.clear();
            // statusCriterion is dropped along with the cleared list, so the next refreshGrid
            // creates and adds a new one.
            statusCriterion = null;
            
        } else {
            statusSelect.setValue("<Any>");
        }
        this.refreshGrid(true);
    }

    /**
     * Loads each current tag's criterion into a newly opened window, so the window starts from the
     * filters in force.
     */
    protected void addTagFiltersTo(FilterWindow window) {
        for (FilterTagLayout tag : filterTags) {
            window.applyFilter(tag.getFilterCriterion());
        }
    }
    
    /**
     * Indexes the cached page's sending and loading batches by node batch id and by node:channel.
     * On every call it replays pending remote updates onto them and local process infos onto the
     * whole page. At most once a second it asks each involved node for fresh status: a
     * process-status request for nodes new enough when batch.screen.use.batchps is set, and
     * otherwise a request listing the node's batch ids.
     */
    protected void trackBatchStatus() {

        ISymmetricEngine engine = controller.getSymmetricEngine();

        boolean useBatchPs = engine.getParameterService().is("batch.screen.use.batchps");

        Map<String, OutgoingBatch> batchesById = new HashMap<String, OutgoingBatch>();
        Map<String, List<OutgoingBatch>> batchesByNodeChannel = new HashMap<String, List<OutgoingBatch>>();
        Set<String> nodeIds = new HashSet<String>();
        // Only SE and LD batches are tracked remotely; extraction progress comes from local
        // process infos.
        for (OutgoingBatch batch : batches) {
            if (batch.getStatus() == Status.SE || batch.getStatus() == Status.LD) {
                batchesById.put(batch.getNodeBatchId(), batch);
                nodeIds.add(batch.getNodeId());

                String nodeChannel = batch.getNodeId() + ":" + batch.getChannelId();
                List<OutgoingBatch> batchList = batchesByNodeChannel.get(nodeChannel);
                if (batchList == null) {
                    batchList = new ArrayList<OutgoingBatch>();
                    batchesByNodeChannel.put(nodeChannel, batchList);
                }
                batchList.add(batch);
            }
        }
        applyActiveUpdates(batchesById, batchesByNodeChannel);
        applyProcessInfos();
        // Example: a call 400 ms after the last round stops here with only the local updates
        // applied. A call 1000 ms or more after it clears pendingUpdates and sends a new round.
        if (System.currentTimeMillis() - lastTrackTime < 1000) {
            return;
        }
        this.lastTrackTime = System.currentTimeMillis();
        pendingUpdates.clear();

        // Both fetchers share this service, and replies arrive through the two handlers, which
        // share the maps built above.
        IRemoteStatusService remoteStatusService = (IRemoteStatusService) engine
                .getExtensionService().getExtensionPoint(IRemoteStatusService.class);

        RemoteMessageListener handler = new BatchStatusHandler(batchesById, batchesByNodeChannel);
        RemoteMessageListener handlerPs = new PsBatchStatusHandler(batchesById, batchesByNodeChannel);
        
        
        BatchStatusByIdFetcher remote = new BatchStatusByIdFetcher(remoteStatusService);
        BatchProcessStatusFetcher remotePs = new BatchProcessStatusFetcher(remoteStatusService);
        
        Map<String, String> batchIdsByNode = null;
        for (String nodeId : nodeIds) {
            // The node version is checked per node, and nodes that the node service cannot find
            // are skipped.
            Node node = engine.getNodeService().findNode(nodeId, true);
            if (node != null) {
                if (useBatchPs && !Version.isOlderThanVersion(node.getSymmetricVersion(), "3.12.11")) {
                    log.debug("Track node {} batchps", nodeId);
                    remotePs.requestBatchProcessInfo(nodeId, handlerPs);
                } else {
                    // The id lists are built once, for the first node that needs them.
                    if (batchIdsByNode == null) { 
                        batchIdsByNode = this.buildBatchIdsByNode(batchesById.values());
                    }
                    String batchIds = batchIdsByNode.get(nodeId);
                    log.debug("Track node {} batchstatus {}", nodeId, batchIds);
                    remote.requestBatchStatus(nodeId, batchIds, handler);
                }
            }
        }                    
    }
    
    /**
     * Joins batch ids per node with a comma after each id. Example: batches 5 and 9 for one node
     * give 5,9, with a trailing comma.
     */
    private Map<String,String> buildBatchIdsByNode(Collection<OutgoingBatch> batchList) {
        Map<String,String> batchIdsByNode = new HashMap<>();
        for (OutgoingBatch batch : batchList) {
            String batchIds = batchIdsByNode.get(batch.getNodeId());
            if (batchIds == null) batchIds = String.valueOf(batch.getBatchId())+",";
            else batchIds += String.valueOf(batch.getBatchId())+",";
            batchIdsByNode.put(batch.getNodeId(),batchIds);
      
        }
        return batchIdsByNode;
    }

    /**
     * A remote update is copied onto a fetched batch only when both have the same last-updated
     * time, so a row changed in the database keeps its fetched values. An applied update may also
     * mark earlier batches on the same node and channel OK.
     */
    private void applyActiveUpdates(Map<String, OutgoingBatch> batchesById, 
            Map<String, List<OutgoingBatch>> batchesByNodeChannel) {
        for (OutgoingBatch activeBatch : pendingUpdates.values()) {
            OutgoingBatch batch = batchesById.get(activeBatch.getNodeBatchId());
            if (batch != null) {
                if (batch.getLastUpdatedTime().equals(activeBatch.getLastUpdatedTime())) {
                    batch.setProcessedRowCount(activeBatch.getProcessedRowCount());
                    batch.setStatus(activeBatch.getStatus());
                    markPriorBatchesOk(batchesById, batchesByNodeChannel, batch);
                }
            }
        }
    }

    /**
     * When the given batch is loading, every listed batch for the same node and channel with a
     * smaller batch id is shown as OK, with its error and failure details cleared, and its row is
     * redrawn. Example: with 10, 11 and 12 listed and 12 loading, 10 and 11 become OK. Only the
     * in-memory rows change.
     */
    private void markPriorBatchesOk(Map<String, OutgoingBatch> batchesById, 
            Map<String, List<OutgoingBatch>> batchesByNodeChannel, OutgoingBatch batch) {
        List<OutgoingBatch> batchList = batchesByNodeChannel.get(batch.getNodeId() + ":" + batch.getChannelId());
        for (OutgoingBatch b : batchList) {
            if (b.getBatchId() < batch.getBatchId() && batch.getStatus() == Status.LD) {
                b.setStatus(Status.OK);
                b.setErrorFlag(false);
                b.setFailedDataId(0);
                b.setFailedLineNumber(0);
                batchGrid.getDataProvider().refreshItem(b);
            }
        }
    }

    /**
     * Takes local process infos that are extracting or transferring a nonzero batch, keyed as
     * targetNodeId-batchId, and matches them to page rows by getNodeBatchId. A match becomes QY or
     * SE, with the process's current data count as its processed rows. Nothing happens when no
     * process qualifies.
     */
    private void applyProcessInfos() {
        List<ProcessInfo> processInfos = controller.getSymmetricEngine().getStatisticManager().getProcessInfos();
        Map<String, ProcessInfo> processInfoByBatch = new HashMap<String, ProcessInfo>();
        for (ProcessInfo info : processInfos) {
            if (info.getCurrentBatchId() != 0 && (info.getStatus() == ProcessStatus.EXTRACTING || info.getStatus() == ProcessStatus.TRANSFERRING)) {
                processInfoByBatch.put(info.getTargetNodeId()+"-"+info.getCurrentBatchId(), info);
            }
        }        
        if (processInfoByBatch.size() > 0) {
            for (OutgoingBatch batch : batches) {
                ProcessInfo info = processInfoByBatch.get(batch.getNodeBatchId());
                if (info != null) {
                    batch.setStatus(info.getStatus() == ProcessStatus.EXTRACTING 
                            ? Status.QY : Status.SE);
                    batch.setProcessedRowCount(info.getCurrentDataCount());
                }
            }
        }
    }

    /**
     * No background data is loaded; all the work happens in onBackgroundUIRefresh.
     */
    @Override
    public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
        return null;
    }

    /**
     * Skipped while a selection is being rebuilt. With auto refresh on, the grid gets a provider
     * that reloads on every query; with it off, only local progress is laid over the cached page.
     */
    @Override
    public void onBackgroundUIRefresh(Object backgroundData) {
        if (!selectingAll) {                
            if (autoRefresh) {
                this.refreshGrid(false);
            } else {
                this.applyProcessInfos();
            }
        }
    }
    
    @Override
    public void onUIError(Throwable ex) {
    }

    /**
     * After the base update, also marks earlier batches on the same node and channel OK when the
     * reported batch is loading.
     */
    class PsBatchStatusHandler extends BatchStatusHandler {
        
        PsBatchStatusHandler(Map<String, OutgoingBatch> batchesById, 
                Map<String, List<OutgoingBatch>> batchesByNodeChannel) {
            super(batchesById, batchesByNodeChannel);
        }

        @Override
        public void onMessage(BatchStatus message) {
            super.onMessage(message);
            if (this.currentBatch != null) {
                markPriorBatchesOk(batchesById, batchesByNodeChannel, currentBatch);
            }
        }
    }

    /**
     * Applies a remote status reply to the matching page row. The maps come from the
     * trackBatchStatus call that created the handler, so replies reach only rows of the page
     * cached at that time.
     */
    class BatchStatusHandler implements RemoteMessageListener {

        /**
         * These default maps are replaced by the constructor's arguments.
         */
        protected Map<String, OutgoingBatch> batchesById = new HashMap<String, OutgoingBatch>();

        protected Map<String, List<OutgoingBatch>> batchesByNodeChannel = new HashMap<String, List<OutgoingBatch>>();

        /**
         * Row found for the last reply that was not XX; subclasses read it after calling
         * onMessage.
         */
        protected OutgoingBatch currentBatch;
        
        BatchStatusHandler(Map<String, OutgoingBatch> batchesById, 
                Map<String, List<OutgoingBatch>> batchesByNodeChannel) {
            this.batchesById = batchesById;
            this.batchesByNodeChannel = batchesByNodeChannel;
        }

        @Override
        public void onMessage(BatchStatus message) {
            // XX replies are skipped. Other status names are parsed with Status.valueOf, which
            // throws IllegalArgumentException for a name the enum does not have. The updated row
            // is redrawn and stored in pendingUpdates, so the next fetch of the page applies it
            // again.
            if (!message.getStatus().equals(Status.XX.name())) {
                 currentBatch = batchesById.get(message.getId());
                if (currentBatch != null) {
                    currentBatch.setProcessedRowCount(message.getProcessedRowCount());
                    currentBatch.setStatus(Status.valueOf(message.getStatus()));
                    log.debug("Remote batch {} status {} with {} rows processed",new Object[]{
                            message.getId(), message.getStatus(), message.getProcessedRowCount()}
                    );
                    batchGrid.getDataProvider().refreshItem(currentBatch);
                    pendingUpdates.put(currentBatch.getNodeBatchId(),currentBatch);
                }
            }
        }
    }

    
}
