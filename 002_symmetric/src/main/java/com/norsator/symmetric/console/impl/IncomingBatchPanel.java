/*
 * Shows incoming batches in a filterable, multi-select Vaadin grid and lets a user with write
 * privileges ignore batches, clear them, clear their error flag, clear their staging or reset the
 * table metadata cache. The constructor builds the toolbar, the Change menu and the grid columns.
 * refreshGrid turns the channel and status selects and the system-channel checkbox into
 * FilterCriterion entries in the shared filters list, then installs a new data provider whose
 * callbacks go through loadBatches and countBatches. Those two methods cache the last page and row
 * count so that calls with refresh false reuse them, and enrichBatchStatuses overlays live process
 * progress onto each loaded page. The advanced filter window and the removable filter tags replace
 * that list through applyFilters, and background ticks call onBackgroundUIRefresh, which either
 * reloads or only re-enriches depending on auto refresh.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.common.AbstractEditForm;
import com.norsator.symmetric.console.ui.common.AbstractScreen;
import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.common.BatchIdFilterLayout;
import com.norsator.symmetric.console.ui.common.ButtonIcon;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.DateFilterLayout;
import com.norsator.symmetric.console.ui.common.Filter;
import com.norsator.symmetric.console.ui.common.FilterTagLayout;
import com.norsator.symmetric.console.ui.common.FilterTarget;
import com.norsator.symmetric.console.ui.common.FilterWindow;
import com.norsator.symmetric.console.ui.common.MultiSelectFilterLayout;
import com.norsator.symmetric.console.ui.common.NodeIdFilterLayout;
import com.norsator.symmetric.console.ui.common.Refreshable2;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue.ValueChangeListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.grid.AbstractGridMultiSelectionModel;
import com.vaadin.flow.component.grid.Grid;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.AbstractBatch.Status;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeChannel;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessInfo.ProcessStatus;
import org.norsator.symmetric.model.ProcessType;
import org.norsator.symmetric.service.FilterCriterion;
import org.norsator.symmetric.service.IIncomingBatchService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Also acts as the click listener for every Change sub-menu item, because the constructor passes
 * this to each addItem call and onComponentEvent forwards the click to handleMenuAction.
 */
public class IncomingBatchPanel extends AbstractScreen implements RefreshListener<Object>, FilterTarget, ScreenPanel,
        Refreshable2, ComponentEventListener<ClickEvent<MenuItem>> {

    /**
     * Used only to log the key of each process thread that ignoreBatches interrupts.
     */
    final Logger log = LoggerFactory.getLogger(getClass());

    private static final long serialVersionUID = 1L;

    /**
     * Upper bound for Select All: countBatches enables that button only when the row count is
     * between 1 and this value inclusive, so 10000 rows enables it and 10001 disables it.
     */
    protected static final int MAX_SELECTABLE_ROWS = 10000;

    /**
     * Reassigned to the controller's current engine on every refreshGrid call.
     */
    protected ISymmetricEngine engine;
    
    protected Grid<IncomingBatch> batchGrid;
    
    protected boolean skipRefresh = false;
    
    protected Select<String> channelSelect;
    
    /**
     * Typed as Object because its items mix the two sentinel strings "<Any>" and "<Not Ok>" with
     * Status enum constants, and refreshGrid tells them apart.
     */
    protected Select<Object> statusSelect;

    protected Checkbox showSystemChannelsBox;
    
    /**
     * Text is rewritten by updateRowsReturnedLabel each time the grid asks for a count.
     */
    protected Span rowsReturnedLabel;
        
    /**
     * Engine name recorded at the end of onRefresh; refreshChannels keeps the previous channel
     * choice only while the current engine still has this name.
     */
    protected String engineNameAtRefresh;
    
    protected boolean refreshed = false;
        
    /**
     * While true, updateMenuState returns without work and onBackgroundUIRefresh skips its
     * refresh, so bulk selection changes trigger only one menu recalculation at the end.
     */
    protected boolean suppressSelectionUpdates;
    
    protected MenuItem changeMenuItem;
    
    protected MenuItem ignoreBatchItem;

    protected MenuItem clearBatchItem;

    protected MenuItem clearErrorItem;

    protected MenuItem clearStagingItem;
    
    protected MenuItem clearTableCacheItem;
    
    /**
     * Snapshot of all nodes taken once in the constructor for the External Id column; a node
     * missing from it is shown by its node id instead.
     */
    protected Map<String, Node> nodesById;
    
    protected HorizontalLayout toolbar;

    /**
     * One tag per active advanced criterion, each placed in the toolbar starting at index 2 so the
     * tags sit after the refresh button and the auto refresh checkbox.
     */
    protected List<FilterTagLayout> tagLayouts;

    /**
     * The live criteria list handed to each data provider as its filter. refreshGrid adds and
     * removes the quick-select and system-channel entries by reference, and applyFilters may swap
     * in the caller's list instance.
     */
    protected List<FilterCriterion> filters;

    /**
     * Kept so refreshGrid can remove exactly this criterion from filters before replacing it; it
     * is null when the channel select is "<Any>".
     */
    protected FilterCriterion channelFilter;

    /**
     * Same role as channelFilter for the status select; null when the status select is "<Any>".
     */
    protected FilterCriterion statusFilter;

    /**
     * NOT_IN_LIST criterion that hides the four system channels; it is created once while those
     * channels are hidden and set back to null when they are shown.
     */
    protected FilterCriterion systemChannelFilter;

    protected Button clearFiltersButton;

    protected Button selectAllButton;

    protected NodeIdFilterLayout nodeIdFilterLayout;

    /**
     * Receives the channel ids offered by the advanced filter window, both in refreshGrid and in
     * the show-system-channels listener.
     */
    protected AbstractEditForm channelIdFilterLayout;

    /**
     * Last page returned by the service; loadBatches serves it again when no refresh is requested,
     * and enrichBatchStatuses edits its entries in place.
     */
    private List<IncomingBatch> batches;

    /**
     * Limit of the page held in batches; a fetch with a different limit forces a reload.
     */
    private int cachedLimit;

    /**
     * Offset of the page held in batches; a fetch with a different offset forces a reload.
     */
    private int cachedOffset;

    /**
     * Last count from the service, returned again by countBatches when its refresh flag is false.
     */
    private int rowCount;

    /**
     * Mirrors the Auto Refresh checkbox. When false, background ticks only re-enrich the cached
     * page, and a user refresh ends with a provider that reuses cached results.
     */
    private boolean autoRefresh = true;

    /**
     * True at start and after onExit. refreshGrid refills the node and channel item lists of the
     * advanced filters only while it is true, and onRefresh clears it after its own refreshGrid
     * call.
     */
    private boolean reloadChannels = true;

    public IncomingBatchPanel(final ConsoleController controller) {
        super(controller, null, "Browse incoming batches that are being loaded or have been loaded.");        
        this.engine = controller.getSymmetricEngine();
        toolbar = new HorizontalLayout();
        toolbar.getElement().setAttribute("theme", "spacing");
        Button refreshButton = UiUtils.createIconButton(ButtonIcon.REFRESH);
        // Passes userClicked true, so the installed provider always queries the service again.
        refreshButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> refreshGrid(true));
        toolbar.add(refreshButton);
        toolbar.setVerticalComponentAlignment(Alignment.END, refreshButton);

        Checkbox autoRefreshBox = new Checkbox(controller.getMessage("Auto Refresh"));
        autoRefreshBox.setValue(true);
        // Reinstalls the provider right away so that its refresh flag matches the new checkbox
        // value; turning auto refresh off makes later fetches reuse the cached page and count.
        autoRefreshBox.addValueChangeListener((ValueChangeListener & Serializable) event -> {
            autoRefresh = autoRefreshBox.getValue();
            refreshGrid(false);
        });
        toolbar.add(autoRefreshBox);
        toolbar.setVerticalComponentAlignment(Alignment.END, autoRefreshBox);

        clearFiltersButton = new Button("Clear Filters");
        // Leaving advanced mode removes every tag, empties the filter list, resets both selects to
        // "<Any>" and reloads.
        clearFiltersButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> setAdvancedFilterMode(false));
        clearFiltersButton.setVisible(false);
        toolbar.add(clearFiltersButton);
        toolbar.setVerticalComponentAlignment(Alignment.END, clearFiltersButton);

        channelSelect = new Select<String>();
        channelSelect.setLabel(controller.getMessage("Channels"));
        channelSelect.setWidth("16em");
        channelSelect.setEmptySelectionAllowed(false);
        // Any value change, including one made in code by refreshChannels, onRefresh or
        // setAdvancedFilterMode, triggers a forced reload.
        channelSelect.addValueChangeListener((ValueChangeListener & Serializable) event -> refreshGrid(true));
        toolbar.add(channelSelect);
        toolbar.setVerticalComponentAlignment(Alignment.END, channelSelect);

        // The two sentinels come first, then every Status constant; refreshGrid expands the
        // sentinels into criteria.
        List<Object> statusList = new ArrayList<Object>();
        statusList.add("<Any>");
        statusList.add("<Not Ok>");
        for (org.norsator.symmetric.model.AbstractBatch.Status status : AbstractBatch.Status.values()) {
            statusList.add(status);
        }
        statusSelect = new Select<Object>(statusList.toArray());
        statusSelect.setLabel(controller.getMessage("Status"));
        statusSelect.setWidth("16em");
        statusSelect.setEmptySelectionAllowed(false);
        // The value is set before the listener is added, so no refresh runs during construction,
        // before the filter list and data provider below exist.
        statusSelect.setValue("<Not Ok>");
        statusSelect.addValueChangeListener((ValueChangeListener & Serializable) event -> refreshGrid(true));
        toolbar.add(statusSelect);
        toolbar.setVerticalComponentAlignment(Alignment.END, statusSelect);
        
        // Must run before the menu bar is added: it creates nodeIdFilterLayout and
        // channelIdFilterLayout, which refreshGrid and the system-channel listener use, and it
        // places the Advanced Filter button right after the status select.
        createAdvancedFilters();

        final Span separator = new Span();
        separator.setClassName("vrule");
        separator.setWidth(null);
        separator.setHeight("44px");
        toolbar.add(separator);
        toolbar.setVerticalComponentAlignment(Alignment.END, separator);
        MenuBar changeMenuBar = new MenuBar();
        // The sub-item labels added below must match the strings compared in handleMenuAction,
        // because the action is chosen by the clicked item's text.
        changeMenuItem = changeMenuBar.addItem("Change", null);        
        changeMenuItem.add(UiUtils.getDropdownIcon());
        SubMenu changeSubMenu = changeMenuItem.getSubMenu();
        ignoreBatchItem = changeSubMenu.addItem("Ignore Batch", this);
        clearBatchItem = changeSubMenu.addItem("Clear Batch", this);
        clearErrorItem = changeSubMenu.addItem("Clear Error", this);
        clearStagingItem = changeSubMenu.addItem("Clear Staging", this);
        clearTableCacheItem = changeSubMenu.addItem("Clear Table Cache", this);
        
        // Each sub item starts enabled only with the matching write privilege and otherwise
        // carries a tooltip naming the user's role; updateMenuState later narrows this by the
        // current selection.
        if (controller.getConsoleUser().hasPrivilegeWrite("Clear Incoming Table Cache")) {
            clearTableCacheItem.setEnabled(true);
            clearTableCacheItem.getElement().removeAttribute("title");
        } else {
            clearTableCacheItem.setEnabled(false);
            clearTableCacheItem.getElement().setAttribute("title",
                    String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
        }

        if (controller.getConsoleUser().hasPrivilegeWrite("Clear Incoming Batch")) {
            clearBatchItem.setEnabled(true);
            clearBatchItem.getElement().removeAttribute("title");
        } else {
            clearBatchItem.setEnabled(false);
            clearBatchItem.getElement().setAttribute("title",
                    String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
        }

        if (controller.getConsoleUser().hasPrivilegeWrite("Clear Incoming Batch Error")) {
            clearErrorItem.setEnabled(true);
            clearErrorItem.getElement().removeAttribute("title");
        } else {
            clearErrorItem.setEnabled(false);
            clearErrorItem.getElement().setAttribute("title",
                    String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
        }

        if (controller.getConsoleUser().hasPrivilegeWrite("Clear Incoming Staging")) {
            clearStagingItem.setEnabled(true);
            clearStagingItem.getElement().removeAttribute("title");
        } else {
            clearStagingItem.setEnabled(false);
            clearStagingItem.getElement().setAttribute("title",
                    String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
        }

        if (controller.getConsoleUser().hasPrivilegeWrite("Ignore Incoming Batch")) {
            ignoreBatchItem.setEnabled(true);
            ignoreBatchItem.getElement().removeAttribute("title");
        } else {
            ignoreBatchItem.setEnabled(false);
            ignoreBatchItem.getElement().setAttribute("title",
                    String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
        }

        // The top-level Change item is disabled only when all five sub items are disabled.
        if (!ignoreBatchItem.isEnabled() && !clearStagingItem.isEnabled() && !clearTableCacheItem.isEnabled()
                && !clearBatchItem.isEnabled() && !clearErrorItem.isEnabled()) {
            changeMenuItem.setEnabled(false);
            changeMenuItem.getElement().setAttribute("title",
                    String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
        } else {
            changeMenuItem.setEnabled(true);
            changeMenuItem.getElement().removeAttribute("title");
        }

        // The menu bar is shown when the user can read any of these four privileges; "Clear
        // Incoming Batch Error" is not one of them.
        if (controller.getConsoleUser().hasPrivilegeRead("Clear Incoming Batch")
                || controller.getConsoleUser().hasPrivilegeRead("Clear Incoming Staging")
                || controller.getConsoleUser().hasPrivilegeRead("Clear Incoming Table Cache") 
                || controller.getConsoleUser().hasPrivilegeRead("Ignore Incoming Batch")) {
            toolbar.add(changeMenuBar);
        }
        toolbar.setVerticalComponentAlignment(Alignment.END, changeMenuBar);
        // The expanding empty span pushes the system-channel checkbox and column toggler to the
        // right end of the toolbar.
        toolbar.addAndExpand(new Span());

        showSystemChannelsBox = new Checkbox(controller.getMessage("Show system channels"));
        // The initial value is the inverse of the boolean engine parameter
        // console.web.hide.system.info.
        showSystemChannelsBox.setValue(!controller.getSymmetricEngine().getParameterService().is("console.web.hide.system.info"));
        // Runs a full onRefresh, which rebuilds the channel select and reloads the grid, and then
        // rebuilds the advanced channel filter items, dropping the four system channel ids when
        // the box is unchecked.
        showSystemChannelsBox.addValueChangeListener((ValueChangeListener & Serializable) event -> {
            onRefresh();
            List<Object> channelIds = new ArrayList<Object>();
            for (String channel : UiUtils.toChannelIdList(controller.getSymmetricEngine().getConfigurationService().getNodeChannels(false))) {
                channelIds.add(channel);
            }
            Boolean isShown = (boolean) event.getValue();
            if (!isShown) {
                channelIds.remove("heartbeat");
                channelIds.remove("config");
                channelIds.remove("monitor");
                channelIds.remove("dynamic");
            }
            channelIdFilterLayout.setItems(channelIds);
        });
        toolbar.add(showSystemChannelsBox);
        toolbar.setVerticalComponentAlignment(Alignment.END, showSystemChannelsBox);

        ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
        toolbar.add(columnVisibilityToggler);
        toolbar.setVerticalComponentAlignment(Alignment.END, columnVisibilityToggler);

        content.add(toolbar);

        batchGrid = new Grid<IncomingBatch>(IncomingBatch.class);
        batchGrid.setSizeFull();
        // Checkbox multi-selection; a plain cell click below replaces the whole selection with the
        // clicked row.
        batchGrid.setSelectionMode(Grid.SelectionMode.MULTI);
        batchGrid.setColumnReorderingAllowed(true);

        // The null checks skip clicks that have no row or no column. Any cell click selects only
        // that row, and a click in the "details" column also opens a BatchWindow for the batch.
        batchGrid.addItemClickListener((ComponentEventListener<ItemClickEvent<IncomingBatch>> & Serializable) event -> {
            if (event != null && event.getItem() != null && event.getColumn() != null) {           
                batchGrid.deselectAll();
                batchGrid.select(event.getItem());
                if (event.getColumn().getKey().equals("details")) {
                    BatchWindow<AbstractBatch> batchWindow = new BatchWindow<AbstractBatch>(controller, event.getItem());
                    batchWindow.open();
                }
            }
        });

        // Runs on every attach so the checkbox selection column stays frozen while the user
        // scrolls horizontally.
        batchGrid.addAttachListener((ComponentEventListener<AttachEvent> & Serializable) event -> batchGrid.getElement().executeJs(
                "this.querySelector('vaadin-grid-flow-selection-column').frozen = true"));

        // The bean-generated column is replaced by a string-valued one under the same key, so
        // setColumnOrder and the toggler still find it by "batchId".
        batchGrid.removeColumnByKey("batchId");
        batchGrid.addColumn((ValueProvider<IncomingBatch, String> & Serializable) IncomingBatch -> {
            String id = String.valueOf(IncomingBatch.getBatchId());
            id.replace(",", "");
            return id;
        }).setKey("batchId").setHeader(controller.getMessage("Batch Id")).setFrozen(true);

        // Both time columns are replaced with BatchDateRenderer columns under their original keys.
        batchGrid.removeColumnByKey("lastUpdatedTime");
        batchGrid.addColumn(new BatchDateRenderer<IncomingBatch>((ValueProvider<IncomingBatch, Date> & Serializable) IncomingBatch -> {
            return IncomingBatch.getLastUpdatedTime();
        })).setKey("lastUpdatedTime").setHeader(controller.getMessage("Last Updated"));

        batchGrid.removeColumnByKey("createTime");
        batchGrid.addColumn(new BatchDateRenderer<IncomingBatch>((ValueProvider<IncomingBatch, Date> & Serializable) IncomingBatch -> {
            return IncomingBatch.getCreateTime();
        })).setKey("createTime").setHeader(controller.getMessage("Created"));

        // Renders only a search icon; the item click listener reacts to clicks in this column
        // through its "details" key.
        batchGrid.addColumn(new ComponentRenderer<Icon, IncomingBatch>((SerializableFunction<IncomingBatch, Icon> & Serializable) IncomingBatch -> {
                    Icon searchIcon = new Icon(VaadinIcon.SEARCH);
                    searchIcon.setClassName("mouse_pointer");
                    return searchIcon;
                })).setKey("details")
                .setHeader("Details")
                .setClassNameGenerator((SerializableFunction<IncomingBatch, String> & Serializable) channel -> "align-center")
                .setWidth("80px").setSortable(false).setFrozen(true);

        // Node id "-1" is shown with the localized "Unrouted" label; other ids are shown as
        // stored.
        batchGrid.removeColumnByKey("nodeId");
        batchGrid.addColumn((ValueProvider<IncomingBatch, String> & Serializable) incomingBatch -> {
            String nodeId = incomingBatch.getNodeId();
            if (nodeId.equals("-1")) {
                nodeId = controller.getMessage("Unrouted");
            }
            return nodeId;
        }).setKey("nodeId").setHeader(controller.getMessage("Node Id")).setFrozen(true);
        
        nodesById = controller.getSymmetricEngine().getNodeService().findAllNodesAsMap();
        // Hidden by default and registered with the toggler. Unrouted batches show "Unrouted", and
        // a node id absent from nodesById is shown as is.
        columnVisibilityToggler.addColumn(batchGrid.addColumn((ValueProvider<IncomingBatch, String> & Serializable) incomingBatch -> {
            String externalId = "";
            String nodeId = incomingBatch.getNodeId();
            if (!nodeId.equals("-1")) {
                Node node = nodesById.get(nodeId);
                externalId = node != null ? nodesById.get(nodeId).getExternalId() : nodeId;
            } else {
                externalId = controller.getMessage("Unrouted");
            }
            return externalId;
        }).setKey("externalId").setHeader(controller.getMessage("External Id")).setSortable(false),
        controller.getMessage("External Id")).setVisible(false);
        
        // OK shows a check icon, plus "(Ignored)" when the ignore count is positive; ER shows an
        // error icon and "ER"; LD with a nonzero data row count shows progress; every other case
        // shows the status text. For example, 250 processed of 1000 rows gives progress 25.0, a
        // bar value of 0.25 and the label "LD: 25%", while 1000 of 1000 gives 100 and only a check
        // icon.
        batchGrid.addColumn(new ComponentRenderer<Component, IncomingBatch>(
                        (SerializableFunction<IncomingBatch, Component> & Serializable) incomingBatch -> {
                            Label statusLabel = new Label();
                            if (incomingBatch.getStatus() == AbstractBatch.Status.OK) {
                                statusLabel.setLeftIcon(VaadinIcon.CHECK);
                                if (incomingBatch.getIgnoreCount() > 0) {
                                    statusLabel.setText("(Ignored)");
                                }
                            } else if (incomingBatch.getStatus() == AbstractBatch.Status.ER) {
                                statusLabel.setLeftIcon(VaadinIcon.CLOSE_CIRCLE_O);
                                statusLabel.setText(incomingBatch.getStatus().toString());
                            } else {
                                // The nonzero data row count check prevents a division by zero; an
                                // LD batch with zero rows falls through to plain "LD" text.
                                if (incomingBatch.getStatus() == AbstractBatch.Status.LD && incomingBatch.getDataRowCount() != 0) {
                                    long processedCount = incomingBatch.getProcessedRowCount();
                                    double progress = ((double) processedCount / (double) incomingBatch.getDataRowCount()) * 100;
                                    if (progress >= 100) {
                                        statusLabel.setLeftIcon(VaadinIcon.CHECK);
                                    } else {
                                        ProgressBar progressbar = new ProgressBar();
                                        progressbar.setValue((double) progress / 100);
                                        Span progressLabel = new Span(AbstractBatch.Status.LD.toString() + ": " + (int) progress + "%");
                                        HorizontalLayout hlay = new HorizontalLayout(progressLabel, progressbar);
                                        return new Span(hlay);
                                    }
                                } else {
                                    statusLabel.setText(incomingBatch.getStatus().toString());
                                }
                            }
                            return statusLabel;
                        })).setKey("batchStatus").setHeader(controller.getMessage("Status")).setSortable(false).setAutoWidth(true);        

        // Ignored styling wins over error styling: IG status, any ignore count or an unrouted node
        // id gives the ignored class, otherwise a set error flag marks the row, and all other rows
        // get no class.
        batchGrid.setClassNameGenerator((SerializableFunction<IncomingBatch, String> & Serializable) incomingBatch -> {
            if (incomingBatch.getStatus() == AbstractBatch.Status.IG || incomingBatch.getIgnoreCount() > 0 
                    || incomingBatch.getNodeId().equals("-1")) {
                return "v-grid-row-ignored";
            } else if (incomingBatch.isErrorFlag()) {
                return "v-grid-row-marked"; 
            }
            return null;
        });
        
        // These keys come from the bean properties of IncomingBatch that Grid generated;
        // getColumnByKey returns null if a property is absent, and the setHeader call would then
        // fail.
        batchGrid.getColumnByKey("channelId").setHeader(controller.getMessage("Channel Id"));
        batchGrid.getColumnByKey("loadRowCount").setHeader(controller.getMessage("Rows"));
        batchGrid.getColumnByKey("summary").setHeader(controller.getMessage("Tables"));
        batchGrid.getColumnByKey("lastUpdatedHostName").setHeader(controller.getMessage("Last Updated on Host"));
        batchGrid.getColumnByKey("networkMillis").setHeader(controller.getMessage("Network Time (ms)"));
        batchGrid.getColumnByKey("filterMillis").setHeader(controller.getMessage("Filter Time (ms)"));
        batchGrid.getColumnByKey("loadMillis").setHeader(controller.getMessage("Database Load Time (ms)"));
        batchGrid.getColumnByKey("extractMillis").setHeader(controller.getMessage("Extract Time (ms)"));
        batchGrid.getColumnByKey("routerMillis").setHeader(controller.getMessage("Router Time (ms)"));
        batchGrid.getColumnByKey("byteCount").setHeader(controller.getMessage("Byte Count"));
        batchGrid.getColumnByKey("skipCount").setHeader(controller.getMessage("Skip Count"));
        batchGrid.getColumnByKey("failedRowNumber").setHeader(controller.getMessage("Failed Row Num"));
        batchGrid.getColumnByKey("fallbackUpdateCount").setHeader(controller.getMessage("Fallback Update Count"));
        batchGrid.getColumnByKey("ignoreCount").setHeader(controller.getMessage("Ignore Count"));
        batchGrid.getColumnByKey("fallbackInsertCount").setHeader(controller.getMessage("Fallback Insert Count"));
        batchGrid.getColumnByKey("missingDeleteCount").setHeader(controller.getMessage("Missing Delete Count"));
        batchGrid.getColumnByKey("ignoreRowCount").setHeader(controller.getMessage("Ignore Row Count"));
        // Registers the column with the toggler so the user can show it, and hides it by default.
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("ignoreRowCount"), controller.getMessage("Ignore Row Count")).setVisible(false);

        // Every column registered from here on is hidden at first and can be shown through the
        // toggler.
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("loadInsertRowCount"), "Load Insert Row Count").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("loadUpdateRowCount"), "Load Update Row Count").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("loadDeleteRowCount"), "Load Delete Row Count").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("networkMillis"), controller.getMessage("Network Time (ms)")).setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("filterMillis"), controller.getMessage("Filter Time (ms)")).setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("loadMillis"), controller.getMessage("Database Load Time (ms)")).setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("routerMillis"), controller.getMessage("Router Time (ms)")).setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("extractMillis"), controller.getMessage("Extract Time (ms)")).setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("ignoreCount"), controller.getMessage("Ignore Count")).setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("byteCount"), controller.getMessage("Byte Count")).setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("skipCount"), controller.getMessage("Skip Count")).setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("failedRowNumber"), controller.getMessage("Failed Row Num")).setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("fallbackUpdateCount"), controller.getMessage("Fallback Update Count")).setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("fallbackInsertCount"), controller.getMessage("Fallback Insert Count")).setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("missingDeleteCount"), controller.getMessage("Missing Delete Count")).setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("lastUpdatedHostName"), controller.getMessage("Last Updated on Host")).setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("transformExtractMillis"), "Transform Extract Millis").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("transformLoadMillis"), "Transform Load Millis").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("commonFlag"), "Common Flag").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("createBy"), "Create By").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("sqlCode"), "Sql Code").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("sqlState"), "Sql State").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("sqlMessage"), "Sql Message").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("errorFlag"), "Error Flag").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("failedDataId"), "Failed Data Id").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("stagedLocation"), "Staged Location").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("dataRowCount"), "Data Row Count").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("dataInsertRowCount"), "Data Insert Row Count").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("dataUpdateRowCount"), "Data Update Row Count").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("dataDeleteRowCount"), "Data Delete Row Count").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("extractRowCount"), "Extract Row Count").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("extractInsertRowCount"), "Extract Insert Row Count").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("extractUpdateRowCount"), "Extract Update Row Count").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("extractDeleteRowCount"), "Extract Delete Row Count").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("otherRowCount"), "Other Row Count").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("reloadRowCount"), "Reload Row Count").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("loadId"), "Load Id").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("loadCount"), "Load Count").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("loadFlag"), "Load Flag").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("sentCount"), "Sent Count").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("retry"), "Retry").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("startTime"), "Start Time").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("failedLineNumber"), "Failed Line Number").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("extractCount"), "Extract Count").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("persistable"), "Persistable").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("tableCounts"), "Table Counts").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("nodeBatchId"), "Node Batch Id").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("tableExtractedCount"), "Table Extracted Count").setVisible(false);
        columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("tableLoadedCount"), "Table Loaded Count").setVisible(false);

        // The raw status column is hidden because batchStatus renders the same value, and
        // processedRowCount is removed even though the status renderer still reads that property.
        batchGrid.getColumnByKey("summary").setWidth("180px");
        batchGrid.getColumnByKey("status").setVisible(false);
        batchGrid.removeColumnByKey("processedRowCount");
        
        // Applies to every column present at this point, including the replaced and custom ones.
        for (Grid.Column<IncomingBatch> c : batchGrid.getColumns()) {
            c.setResizable(true);
        }

        // Vaadin requires this list to name every column of the grid, so any column added or
        // removed above must also be added to or removed from this list.
        batchGrid.setColumnOrder(
                batchGrid.getColumnByKey("details"),
                batchGrid.getColumnByKey("batchId"),
                batchGrid.getColumnByKey("nodeId"),
                batchGrid.getColumnByKey("channelId"),
                batchGrid.getColumnByKey("batchStatus"),
                batchGrid.getColumnByKey("summary"),
                batchGrid.getColumnByKey("loadRowCount"),
                batchGrid.getColumnByKey("lastUpdatedTime"),
                batchGrid.getColumnByKey("createTime"),
                batchGrid.getColumnByKey("byteCount"),
                batchGrid.getColumnByKey("commonFlag"),
                batchGrid.getColumnByKey("createBy"),
                batchGrid.getColumnByKey("loadMillis"),
                batchGrid.getColumnByKey("dataDeleteRowCount"),
                batchGrid.getColumnByKey("dataInsertRowCount"),
                batchGrid.getColumnByKey("dataRowCount"),
                batchGrid.getColumnByKey("dataUpdateRowCount"),
                batchGrid.getColumnByKey("errorFlag"),
                batchGrid.getColumnByKey("externalId"),
                batchGrid.getColumnByKey("extractCount"),
                batchGrid.getColumnByKey("extractDeleteRowCount"),
                batchGrid.getColumnByKey("extractInsertRowCount"),
                batchGrid.getColumnByKey("extractRowCount"),
                batchGrid.getColumnByKey("extractMillis"),
                batchGrid.getColumnByKey("extractUpdateRowCount"),
                batchGrid.getColumnByKey("failedDataId"),
                batchGrid.getColumnByKey("failedLineNumber"),
                batchGrid.getColumnByKey("failedRowNumber"),
                batchGrid.getColumnByKey("fallbackInsertCount"),
                batchGrid.getColumnByKey("fallbackUpdateCount"),
                batchGrid.getColumnByKey("filterMillis"),
                batchGrid.getColumnByKey("ignoreCount"),
                batchGrid.getColumnByKey("ignoreRowCount"),
                batchGrid.getColumnByKey("lastUpdatedHostName"),
                batchGrid.getColumnByKey("loadCount"),
                batchGrid.getColumnByKey("loadDeleteRowCount"),
                batchGrid.getColumnByKey("loadFlag"),
                batchGrid.getColumnByKey("loadId"),
                batchGrid.getColumnByKey("loadInsertRowCount"),
                batchGrid.getColumnByKey("loadUpdateRowCount"),
                batchGrid.getColumnByKey("missingDeleteCount"),
                batchGrid.getColumnByKey("networkMillis"),
                batchGrid.getColumnByKey("nodeBatchId"),
                batchGrid.getColumnByKey("otherRowCount"),
                batchGrid.getColumnByKey("persistable"),
                batchGrid.getColumnByKey("reloadRowCount"),
                batchGrid.getColumnByKey("retry"),
                batchGrid.getColumnByKey("routerMillis"),
                batchGrid.getColumnByKey("sentCount"),
                batchGrid.getColumnByKey("skipCount"),
                batchGrid.getColumnByKey("sqlCode"),
                batchGrid.getColumnByKey("sqlMessage"),
                batchGrid.getColumnByKey("sqlState"),
                batchGrid.getColumnByKey("stagedLocation"),
                batchGrid.getColumnByKey("startTime"),
                batchGrid.getColumnByKey("status"),
                batchGrid.getColumnByKey("tableCounts"),
                batchGrid.getColumnByKey("tableExtractedCount"),
                batchGrid.getColumnByKey("tableLoadedCount"),
                batchGrid.getColumnByKey("transformExtractMillis"),
                batchGrid.getColumnByKey("transformLoadMillis")
        );

        // Every selection change recomputes which Change items are enabled, unless
        // suppressSelectionUpdates is set.
        batchGrid.addSelectionListener((SelectionListener<Grid<IncomingBatch>, IncomingBatch> & Serializable) event -> {
            updateMenuState();
        });
        
        // This first provider always queries the service. It has no filter configured, so its
        // callbacks receive null criteria until refreshGrid installs a provider with filters set.
        CallbackDataProvider<IncomingBatch, List<FilterCriterion>> callbackDataProvider = 
                DataProvider.<IncomingBatch, List<FilterCriterion>>fromFilteringCallbacks(
                        (FetchCallback<IncomingBatch, List<FilterCriterion>> & Serializable) query -> {
                            return loadBatches(query.getOffset(), query.getLimit(), query.getFilter().orElse(null),
                                query.getSortOrders(), true).stream();
                        },
                        (CountCallback<IncomingBatch, List<FilterCriterion>> & Serializable) query -> {
                            return countBatches(query.getFilter().orElse(null), true);
                        });
        ConfigurableFilterDataProvider<IncomingBatch, Void, List<FilterCriterion>> dataProvider =
                callbackDataProvider.withConfigurableFilter();
        // The filter list exists only from here on, which is why no listener set up above may run
        // refreshGrid during construction.
        filters = new ArrayList<FilterCriterion>();
        batchGrid.setDataProvider(dataProvider);
        
        content.addAndExpand(batchGrid);

        HorizontalLayout hlayout = new HorizontalLayout();
        content.add(hlayout);

        selectAllButton = UiUtils.createLinkButton(controller.getMessage("Select All"));
        hlayout.add(selectAllButton);
        // Suppression keeps the selection listener from recalculating the menu once per row; the
        // menu is updated a single time after every row is selected. The cast holds because the
        // grid uses MULTI mode.
        selectAllButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            suppressSelectionUpdates = true;
            ((AbstractGridMultiSelectionModel<IncomingBatch>) batchGrid.getSelectionModel()).selectAll();
            suppressSelectionUpdates = false;
            updateMenuState();
        });

        Button selectNoneLink = UiUtils.createLinkButton(controller.getMessage("Select None"));
        hlayout.add(selectNoneLink);
        // deselectAll fires the selection listener, which disables every selection-dependent item.
        selectNoneLink.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> batchGrid.deselectAll());

        hlayout.addAndExpand(new Span());
        hlayout.setWidth("99%");
        // Shows zero until the first count replaces the text.
        rowsReturnedLabel = new Span(controller.getMessage("Rows Returned") + ": 0");
        rowsReturnedLabel.setSizeUndefined();
        hlayout.add(rowsReturnedLabel);
    }

    @Override
    public String getTitleKey() {
        return "Explore Incoming Batches";
    }

    /**
     * Rebuilds the quick-select and system-channel criteria in the shared filters list, keeps any
     * advanced criteria already in it, and installs a new data provider. userClicked or
     * autoRefresh decides whether that provider's callbacks query the service or reuse the cached
     * page and count.
     */
    protected void refreshGrid(boolean userClicked) {
        ISymmetricEngine engine = controller.getSymmetricEngine();
                
        String selectedChannelId = channelSelect.getValue();
        List<String> channelIds = new ArrayList<String>();
        // A specific channel becomes an EQUALS criterion on channelId. filters.remove with a null
        // reference, as on the first call, leaves the list unchanged.
        if (!"<Any>".equals(selectedChannelId)) {
            channelIds.add(selectedChannelId);
            // only replace the filter when the selected channel changed
            if (channelFilter == null || channelFilter.getValues() == null 
                    || channelFilter.getValues().get(0) == null 
                    || !channelFilter.getValues().get(0).equals(selectedChannelId)) { 
                filters.remove(channelFilter);
                channelFilter = new FilterCriterion("channelId", selectedChannelId, FilterCriterion.FilterOption.EQUALS);
                filters.add(channelFilter);
            } 
        } else {
            // "<Any>" drops the channel criterion entirely.
            filters.remove(channelFilter);
            channelFilter = null;
         }

        Object selectedStatusId = statusSelect.getValue();
        List<Object> selectedStatusIds = new ArrayList<Object>();
        
        // "<Not Ok>" expands to the name of every Status except OK. Choosing IG yields the list
        // [OK, IG], which also matches OK batches that the status column labels "(Ignored)". Any
        // other Status yields a one-element list with its name.
        if (!"<Any>".equals(selectedStatusId)) {
            if ("<Not Ok>".equals(selectedStatusId)) {
                for (Status status : Status.values()) {
                    if (!status.equals(AbstractBatch.Status.OK)) {
                        selectedStatusIds.add(status.toString());
                    }
                }
            } else {
                if (selectedStatusId.equals(AbstractBatch.Status.IG)) {
                    selectedStatusIds.add(AbstractBatch.Status.OK.toString());
                    selectedStatusIds.add(AbstractBatch.Status.IG.toString());
                } else {
                    selectedStatusIds.add(selectedStatusId.toString());
                }
            }
            // only replace the filter when the selected statuses changed
            if (statusFilter == null || !statusFilter.getValues().equals(selectedStatusIds)) { 
                filters.remove(statusFilter);
                statusFilter = new FilterCriterion("status", selectedStatusIds, FilterCriterion.FilterOption.IN_LIST);
                filters.add(statusFilter);
            }
        } else {
            filters.remove(statusFilter);
            statusFilter = null;
        }
        
        // The four system channels are excluded through one reused criterion. The contains check
        // keeps repeated refreshes from adding it twice, and showing system channels removes it
        // and clears the reference.
        if (!showSystemChannelsBox.getValue()) {
            if (systemChannelFilter == null) {
                List<Object> systemChannelIds = new ArrayList<Object>();
                systemChannelIds.add("heartbeat");
                systemChannelIds.add("config");
                systemChannelIds.add("monitor");
                systemChannelIds.add("dynamic");
                systemChannelFilter = new FilterCriterion("channelId", systemChannelIds, 
                        FilterCriterion.FilterOption.NOT_IN_LIST);
            }
            if (!filters.contains(systemChannelFilter)) {
                filters.add(systemChannelFilter);
            }
        } else {
            filters.remove(systemChannelFilter);
            systemChannelFilter = null;
        }
        
        // remember the selection so it can be restored after the reload
        List<IncomingBatch> selectedBatches = 
                batchGrid.getSelectedItems().stream().collect(Collectors.toList());
        
        // Keeps the engine field in step with the controller's current engine.
        this.engine = engine;   
        // The lambdas capture the userClicked or autoRefresh value computed in this call; later
        // fetches through this provider keep using that flag.
        CallbackDataProvider<IncomingBatch, List<FilterCriterion>> callbackDataProvider =
                DataProvider.<IncomingBatch, List<FilterCriterion>>fromFilteringCallbacks(
                        (FetchCallback<IncomingBatch, List<FilterCriterion>> & Serializable) query -> {
                            return loadBatches(query.getOffset(), query.getLimit(), query.getFilter().orElse(null),
                                query.getSortOrders(), userClicked || autoRefresh).stream();
                        },
                        (CountCallback<IncomingBatch, List<FilterCriterion>> & Serializable) query -> {
                            return countBatches(query.getFilter().orElse(null), userClicked || autoRefresh);});
        ConfigurableFilterDataProvider<IncomingBatch, Void, List<FilterCriterion>> dataProvider =
                callbackDataProvider.withConfigurableFilter();
        // The provider receives the filters list itself, so later changes to that list take effect
        // at the next fetch through this provider.
        dataProvider.setFilter(filters);
        batchGrid.setDataProvider(dataProvider);

        // without auto refresh, later fetches reuse the cached results
        if (userClicked && !autoRefresh) {
            callbackDataProvider =
                    DataProvider.<IncomingBatch, List<FilterCriterion>>fromFilteringCallbacks(
                            (FetchCallback<IncomingBatch, List<FilterCriterion>> & Serializable) query -> {
                                return loadBatches(query.getOffset(), query.getLimit(), 
                                    query.getFilter().orElse(null), query.getSortOrders(), false).stream();
                            },
                            (CountCallback<IncomingBatch, List<FilterCriterion>> & Serializable) query -> {
                                return countBatches(query.getFilter().orElse(null), false);});
            dataProvider = callbackDataProvider.withConfigurableFilter();
            dataProvider.setFilter(filters);
            batchGrid.setDataProvider(dataProvider);
        }

        // Suppression stays on until the last item, so updateMenuState runs once, on the final
        // select. With three saved rows, for example, the flag is cleared just before the third
        // select call.
        int totalRows = selectedBatches.size();
        if (totalRows > 0) {
            // don't need to update menu state with every select,
            // just once after all are selected.        
            suppressSelectionUpdates = true;
            for (int i = 0; i < totalRows; i++) {
                if (i == totalRows - 1) {
                    suppressSelectionUpdates = false;
                }
                batchGrid.select(selectedBatches.get(i));
            }
        }
        // Node ids get "-1" appended so unrouted batches can be filtered. The channel items drop
        // the four system channels according to the engine parameter, not the checkbox.
        if (reloadChannels) {
            // populate the filter dropdowns with the node and channel ids
            List<Object> nodeIds = new ArrayList<Object>();
            for (Node node : controller.getSymmetricEngine().getNodeService().findAllNodes()) {
                nodeIds.add(node.getNodeId());
            }
            nodeIds.add("-1");
            nodeIdFilterLayout.setItems(nodeIds);
            
            List<Object> channelIdItems = new ArrayList<Object>();
            for (String channel : UiUtils.toChannelIdList(controller.getSymmetricEngine().getConfigurationService().getNodeChannels(false))) {
                channelIdItems.add(channel);
            }
            if (controller.getSymmetricEngine().getParameterService().is("console.web.hide.system.info")) {
                channelIdItems.remove("heartbeat");
                channelIdItems.remove("config");
                channelIdItems.remove("monitor");
                channelIdItems.remove("dynamic");
            }
            
            channelIdFilterLayout.setItems(channelIdItems);
        }
    }
    
    /**
     * Hits the service only when refresh is requested, no page is cached yet, or the requested
     * offset or limit differs from the cached page. For example, after caching offset 0 with limit
     * 50, a fetch for offset 50 reloads even when refresh is false. Only the first sort order is
     * passed, as a property name and a direction string, and every reloaded page is enriched with
     * live process state before it is returned.
     */
    private List<IncomingBatch> loadBatches(int offset, int limit, List<FilterCriterion> filter,
            List<QuerySortOrder> sortOrders, boolean refresh) {
        if (refresh || batches == null || limit != cachedLimit || offset != cachedOffset) {
            cachedLimit = limit;
            cachedOffset = offset;
            if (!sortOrders.isEmpty()) {
                QuerySortOrder sortOrder = sortOrders.get(0);
                batches = controller.getSymmetricEngine().getIncomingBatchService()
                        .listIncomingBatchesWithLimit(offset, limit, filter, sortOrder.getSorted(), 
                                sortOrder.getDirection().toString());
            } else {
                batches = controller.getSymmetricEngine().getIncomingBatchService()
                    .listIncomingBatchesWithLimit(offset, limit, filter, null, null);
            }
            enrichBatchStatuses();
        }
        return batches;
    }

    /**
     * Queries the service only when refresh is true and otherwise returns the stored rowCount.
     * Either way it rewrites the rows label and sets Select All, which a count of 0 or of more
     * than MAX_SELECTABLE_ROWS disables.
     */
    private int countBatches(List<FilterCriterion> filter, boolean refresh) {
        if (refresh) {
            rowCount = controller.getSymmetricEngine().getIncomingBatchService()
                    .countIncomingBatchesWithLimit(filter);
        }
        updateRowsReturnedLabel();
        this.selectAllButton.setEnabled(rowCount > 0 && rowCount <= MAX_SELECTABLE_ROWS);
        return rowCount;
    }

    /**
     * Rebuilds the channel select as "<Any>" followed by the sorted channel ids, leaving out the
     * four system channels while the checkbox is unchecked. The previous choice is kept only when
     * no channel was filtered out and the engine is unchanged. With six channels and none removed,
     * there are 7 items and 7 - 1 = 6 matches; if four system channels are removed, 3 - 1 = 2 does
     * not match and the select falls back to "<Any>". setValue fires the select's listener and
     * reloads the grid.
     */
    protected void refreshChannels() {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        List<String> channels = UiUtils.toChannelIdList(engine.getConfigurationService().getNodeChannels(false));
        Collections.sort(channels);
        List<String> channelList = new ArrayList<String>();
        channelList.add("<Any>");        
        for (String c : channels) {
            channelList.add(c);
        }
        if (!showSystemChannelsBox.getValue()) {
            channelList.remove("heartbeat");
            channelList.remove("config");
            channelList.remove("monitor");
            channelList.remove("dynamic");
        }
        
        String selectedChannel = channelSelect.getValue();
        channelSelect.setItems(channelList);

        // keep the existing selection when the channel list and engine are unchanged
        if (channels.size() == channelSelect.getDataProvider().fetch(new Query<>()).collect(Collectors.toList()).size() -1 
                && engineNameAtRefresh != null
                && engineNameAtRefresh.equals(engine.getEngineName())) {
            channelSelect.setValue(selectedChannel);
        } else {
            channelSelect.setValue("<Any>");
        }
    }

    @Override
    public void onRefresh(Object... arguments) {
        refreshed = true;
        refreshChannels();
        if (hasErrorStatus(arguments)) {
            statusSelect.setValue(Status.ER);
        } else {
            if (arguments != null && arguments.length > 0) {
                
                // filter to the batch passed as "nodeId-batchId"
                showSystemChannelsBox.setValue(true);
                channelSelect.setValue("<Any>");
                statusSelect.setValue("<Any>");

                int index = arguments[0].toString().lastIndexOf("-");                
                if (index > 0) {
                    String node = arguments[0].toString().substring(0, index);
                    String batchId = arguments[0].toString().substring(index + 1);
                    
                    List<FilterCriterion> passedFilters = new ArrayList<FilterCriterion>();
                    
                    passedFilters.add(new FilterCriterion("nodeId", node, FilterCriterion.FilterOption.EQUALS));
                    passedFilters.add(new FilterCriterion("batchId", Long.parseLong(batchId),
                            FilterCriterion.FilterOption.EQUALS));
                
                    applyFilters(passedFilters);
                }
            }
        }
        refreshGrid(true);
        updateMenuState();
        engineNameAtRefresh = controller.getSymmetricEngine().getEngineName();
        reloadChannels = false;
    }

    /**
     * isEnabled stays true only if every selected batch has its error flag set, and canIgnore only
     * if no selected batch has status OK or IG; an empty selection disables both. Clear Batch,
     * Clear Error and Clear Staging share isEnabled. For example, selecting a flagged ER batch
     * together with an unflagged LD batch gives isEnabled false and canIgnore true. A missing
     * write privilege always disables the item, and the table cache item keeps its constructor
     * state.
     */
    protected void updateMenuState() {
        if (!suppressSelectionUpdates) {
            Collection<IncomingBatch> selectedSet = batchGrid.getSelectedItems();
            boolean isEnabled = true;
            boolean canIgnore = true;
            for (IncomingBatch batch : selectedSet) {
                if (batch == null || !batch.isErrorFlag()) {
                    isEnabled = false;
                }
                Status status = batch.getStatus();
                if (batch == null || status.equals(Status.OK) || status.equals(Status.IG)) {
                    canIgnore = false;
                }
            }
            if (selectedSet.size() == 0) {
                canIgnore = false;
                isEnabled = false;
            }

            
            if (controller.getConsoleUser().hasPrivilegeWrite("Ignore Incoming Batch")) {
                if (canIgnore) {
                    ignoreBatchItem.setEnabled(true);
                } else {
                    ignoreBatchItem.setEnabled(false);
                }
                ignoreBatchItem.getElement().removeAttribute("title");
            } else {
                ignoreBatchItem.setEnabled(false);
                ignoreBatchItem.getElement().setAttribute("title",
                        String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            }

            if (controller.getConsoleUser().hasPrivilegeWrite("Clear Incoming Batch")) {
                if (isEnabled) {
                    clearBatchItem.setEnabled(true);
                } else {
                    clearBatchItem.setEnabled(false);
                }
                clearBatchItem.getElement().removeAttribute("title");
            } else {
                clearBatchItem.setEnabled(false);
                clearBatchItem.getElement().setAttribute("title",
                        String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            }

            if (controller.getConsoleUser().hasPrivilegeWrite("Clear Incoming Batch Error")) {
                clearErrorItem.setEnabled(isEnabled);
                clearErrorItem.getElement().removeAttribute("title");
            } else {
                clearErrorItem.setEnabled(false);
                clearErrorItem.getElement().setAttribute("title",
                        String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            }

            if (controller.getConsoleUser().hasPrivilegeWrite("Clear Incoming Staging")) {
                if (isEnabled) {
                    clearStagingItem.setEnabled(true);
                } else {
                    clearStagingItem.setEnabled(false);
                }
                clearStagingItem.getElement().removeAttribute("title");
            } else {
                clearStagingItem.setEnabled(false);
                clearStagingItem.getElement().setAttribute("title",
                        String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            }
        }
    }

    /**
     * Compares each argument by identity with the Status.ER constant, so a string "ER" does not
     * match; a null or empty array returns false.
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

    @Override
    public boolean onExit(Runnable exitClosure) {
        reloadChannels = true;
        return true;
    }
    
    /**
     * Maps node channels to their channel ids, keeping the input order.
     */
    protected List<String> toChannelIds(List<NodeChannel> channels) {
        List<String> channelIds = new ArrayList<String>(channels.size());
        for (NodeChannel nodeChannel : channels) {
            channelIds.add(nodeChannel.getChannelId());
        }
        return channelIds;
    }

    /**
     * Picks the action from the clicked item's text, which must equal a label used in the
     * constructor. Clear Batch and Clear Error report changed rows through tableUpdated, which
     * triggers a deselect and a forced reload at the end. Ignore Batch returns false and reloads
     * from its own dialog instead, and Clear Staging and Clear Table Cache show a notification and
     * leave the grid as it is.
     */
    public void handleMenuAction(ClickEvent<MenuItem> e) {

        String action = e.getSource().getText();
        boolean tableUpdated = false;
        if (action.equals("Ignore Batch")) {
            tableUpdated = ignoreBatches();
        } else if (action.equals("Clear Batch")) {
            Set<IncomingBatch> set = batchGrid.getSelectedItems();
            final IIncomingBatchService batchService = controller.getSymmetricEngine().getIncomingBatchService();
            String userId = controller.getConsoleUser().getUserId();
            Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
            StringBuilder batchIds = new StringBuilder();
            String targetNodeId = null;
            // Each selected batch is read again from the service and deleted only if it exists and
            // is not OK. The console event lists the deleted ids joined by commas, and its target
            // node is the node of the last deleted batch.
            for (IncomingBatch incomingBatch : set) {
                if (incomingBatch != null) {
                    // reload the batch to get its current state
                    incomingBatch = batchService.findIncomingBatch(incomingBatch.getBatchId(), incomingBatch.getNodeId());
                    if (incomingBatch != null && incomingBatch.getStatus() != Status.OK) {
                        batchService.deleteIncomingBatch(incomingBatch);
                        targetNodeId = incomingBatch.getNodeId();
                        tableUpdated = true;
                        if (batchIds.length() > 0) {
                            batchIds.append(",");
                        }
                        batchIds.append(incomingBatch.getBatchId());
                    }
                }
            }
            controller.getConsoleEventService().addEvent(new ConsoleEvent(userId, "Clear incoming batch",
                    identity.getNodeId(), identity.getNodeId(), targetNodeId, batchIds.toString()));
        } else if (action.equals("Clear Error")) {
            // Clears the flag on the grid's copy of each flagged batch and saves that copy;
            // batches without the flag are skipped.
            for (IncomingBatch incomingBatch : batchGrid.getSelectedItems()) {
                if (incomingBatch != null && incomingBatch.isErrorFlag()) {
                    incomingBatch.setErrorFlag(false);
                    controller.getSymmetricEngine().getIncomingBatchService().updateIncomingBatch(incomingBatch);
                    tableUpdated = true;
                }
            }
        } else if (action.equals("Clear Staging")) {
            // Only error-flagged batches are looked up, in the "incoming" staging area by staged
            // location and batch id. clearCount counts successful deletes, and a count of zero
            // shows the message that a batch may still be processing.
            Set<IncomingBatch> set = batchGrid.getSelectedItems();
            IStagingManager stagingManager = controller.getSymmetricEngine().getStagingManager();
            int clearCount = 0;
            for (IncomingBatch incomingBatch : set) {
                if (incomingBatch != null && incomingBatch.isErrorFlag()) {
                    IStagedResource stagedResource = (IStagedResource) stagingManager.find(
                            "incoming", incomingBatch.getStagedLocation(), incomingBatch.getBatchId());
                    if (stagedResource != null) {
                        clearCount += stagedResource.delete() ? 1 : 0;
                    }
                }
            }
            notification(clearCount > 0 ? "Staging was cleared for the selected batches." 
                    : "Unable to clear staging.  A selected batch may currently be processing.");
        } else if (action.equals("Clear Table Cache")) {
            // Resets the platform's cached table model; the grid is not reloaded after this.
            controller.getSymmetricEngine().getDatabasePlatform().resetCachedTableModel();
            notification("Table metadata cache was cleared.");
        }
        
        if (tableUpdated) {
            // clear the selection before refreshing
            batchGrid.deselectAll(); 
            refreshGrid(true);
        }
    }
    
    /**
     * Ignores the selected batches in a background task. Always returns false because
     * the grid is refreshed when the task finishes.
     */
    protected boolean ignoreBatches() {
        // The worker's doWork runs as a task of the controller's background refresher service, and
        // doUI then deselects all rows and forces a reload once the work is done.
        InProgressDialog<Object> dialog = new InProgressDialog<Object>("Ignoring batches...",
                new InProgressDialog.InProgressWorker<Object>() {

            @Override
            public Object doWork() {
                Set<IncomingBatch> set = batchGrid.getSelectedItems();
                MainWindow mainWindow = (MainWindow) controller;
                String engineName = IncomingBatchPanel.this.controller.getSymmetricEngine().getEngineName();
                int totalNumberOfBatchesToIgnore = set.size();
                // Progress is reported through the main window only when more than one batch is
                // selected; for three batches the updates are 0/3, 1/3, 2/3 and 3/3, counting
                // skipped batches as well.
                if (totalNumberOfBatchesToIgnore > 1) {
                    mainWindow.updateIgnoreProgress(engineName, 0, totalNumberOfBatchesToIgnore);
                }
                final IIncomingBatchService batchService = controller.getSymmetricEngine().getIncomingBatchService();
                String targetNodeId = "";
                StringBuilder batchIds = new StringBuilder();
                int batch = 0;
                for (IncomingBatch incomingBatch : set) {
                    batch++;
                    if (incomingBatch != null) {
                        // reload the batch to get its current state
                        incomingBatch = batchService.findIncomingBatch(incomingBatch.getBatchId(), incomingBatch.getNodeId());
                        // Batches that no longer exist or are already OK are skipped. The others
                        // are set to IG with the error flag cleared and saved, and then any
                        // running process whose current batch id and source node match is
                        // interrupted, except initial load extract jobs.
                        if (incomingBatch != null && incomingBatch.getStatus() != Status.OK) {
                            incomingBatch.setStatus(Status.IG);
                            incomingBatch.setErrorFlag(false);
                            batchService.updateIncomingBatch(incomingBatch);

                            List<ProcessInfo> processInfos = controller.getSymmetricEngine()
                                    .getStatisticManager().getProcessInfos();
                            for (ProcessInfo processInfo : processInfos) {
                                if (processInfo.getCurrentBatchId() == incomingBatch.getBatchId()
                                        && processInfo.getSourceNodeId().equals(incomingBatch.getNodeId())
                                        && !processInfo.getProcessType().equals(ProcessType.INITIAL_LOAD_EXTRACT_JOB)) {
                                    log.info("Sending interrupt to " + processInfo.getKey().toString());
                                    processInfo.getThread().interrupt();
                                }
                            }
                            
                            // push a stop batch message to the client 
                            controller.getRemoteStatusService().sendMessage(incomingBatch.getNodeId(), "batchstop " + incomingBatch.getBatchId());
                            targetNodeId = incomingBatch.getNodeId();
                            if (batchIds.length() > 0) {
                                batchIds.append(",");
                            }
                            batchIds.append(incomingBatch.getBatchId());
                        }
                    }
                    if (totalNumberOfBatchesToIgnore > 1) {
                        mainWindow.updateIgnoreProgress(engineName, batch, totalNumberOfBatchesToIgnore);
                    }
                }
                // One console event records every ignored batch id, joined by commas, with the
                // node of the last ignored batch as the target; that node stays an empty string
                // when none was ignored.
                String userId = controller.getConsoleUser().getUserId();
                Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
                controller.getConsoleEventService().addEvent(new ConsoleEvent(userId, "Ignore incoming batch",
                        identity.getNodeId(), identity.getNodeId(), targetNodeId, batchIds.toString()));
                return null;
            }

            @Override
            public void doUI(Object result) {
                batchGrid.deselectAll(); // clear the selection before refreshing
                refreshGrid(true);
            }
        }, controller.getBackgroundRefresherService());
        dialog.show();
        return false;
    }

    /**
     * Static filters are node id, batch id, status (a multi-select of every Status name), channel
     * id and create time; the last updated time is added as a dynamic filter. Each click builds a
     * new FilterWindow that targets this panel, fills it from the current tags and forwards the
     * status layout's shortcut toggling to it.
     */
    protected void createAdvancedFilters() {
        List<Filter> staticFilters = new ArrayList<Filter>();
        tagLayouts = new ArrayList<FilterTagLayout>();
        nodeIdFilterLayout = new NodeIdFilterLayout("nodeId");
        staticFilters.add(nodeIdFilterLayout);
        BatchIdFilterLayout batchIdLayout = new BatchIdFilterLayout("batchId", true);
        staticFilters.add(batchIdLayout);
        List<Object> statusItems = new ArrayList<Object>();
        for (Status status : AbstractBatch.Status.values()) {
            statusItems.add(status.toString());
        }
        MultiSelectFilterLayout statusLayout = new MultiSelectFilterLayout("status", statusItems);
        staticFilters.add(statusLayout);
        channelIdFilterLayout = new AbstractEditForm("channelId");
        staticFilters.add(channelIdFilterLayout);
        DateFilterLayout createTimeLayout = new DateFilterLayout("createTime");
        staticFilters.add(createTimeLayout);
        
        List<Filter> dynamicFilters = new ArrayList<Filter>();              
        DateFilterLayout lastUpdatedTimeLayout = new DateFilterLayout("lastUpdatedTime");
        dynamicFilters.add(lastUpdatedTimeLayout);
        
        Button advancedFilterButton = new Button("Advanced Filter", (ComponentEventListener<ClickEvent<Button>> & Serializable) 
                event -> {
                    FilterWindow filterWindow = new FilterWindow(controller, staticFilters, this);
                    filterWindow.createDynamicFilters(dynamicFilters);
                    applyFiltersTo(filterWindow);
                    statusLayout.setShortcutToggler(on -> {
                        filterWindow.toggleShortcutListener(on);
                    });
                    filterWindow.open();
                });
        advancedFilterButton.getStyle().set("margin", "4px 16px");
        toolbar.add(advancedFilterButton);
        toolbar.setVerticalComponentAlignment(Alignment.END, advancedFilterButton);
    }
    
    @Override
    public void applyFilters(List<FilterCriterion> filters) {
        if (filters.isEmpty()) {
            setAdvancedFilterMode(false);
        } else {
            this.filters = filters;
            for (FilterTagLayout tagLayout : tagLayouts) {
                toolbar.remove(tagLayout);
            }
            tagLayouts.clear();
            setAdvancedFilterMode(true);
            // drop the system channel filter so it isn't shown as a tag
            if (systemChannelFilter != null) {
                filters.remove(systemChannelFilter);
            }
            for (FilterCriterion filter : filters) {                
                FilterTagLayout tagLayout = new FilterTagLayout(filter);
                tagLayout.addButtonClickListerner((ComponentEventListener<ClickEvent<Button>> & Serializable)
                        event -> {
                            toolbar.remove(tagLayout);
                            tagLayouts.remove(tagLayout);
                            this.filters.remove(filter);
                            ConfigurableFilterDataProvider<IncomingBatch, Void, List<FilterCriterion>> dataProvider =
                                    ((ConfigurableFilterDataProvider<IncomingBatch, Void, List<FilterCriterion>>) 
                                            batchGrid.getDataProvider());
                            dataProvider.setFilter(this.filters);
                            batchGrid.setDataProvider(dataProvider);
                            refreshGrid(true);
                            if (tagLayouts.isEmpty()) {
                                setAdvancedFilterMode(false);
                            }
                        });
                // Index 2 plus the current tag count keeps the tags in insertion order after the
                // refresh button and the auto refresh checkbox.
                toolbar.addComponentAtIndex(2 + tagLayouts.size(), tagLayout);
                tagLayouts.add(tagLayout);
            }
            refreshGrid(false);
        }
    }
    
    /**
     * When the batch.screen.max.to.select parameter is positive and the count reaches it, the text
     * reads "Limited To N Rows Returned". With a limit of 1000 and a count of 1000 the limited
     * text is shown, while 999 shows "Rows Returned: 999"; a zero or negative parameter always
     * gives the plain form.
     */
    private void updateRowsReturnedLabel() {
        int maxRowsToSelect = 
                this.controller.getSymmetricEngine().getParameterService().getInt("batch.screen.max.to.select");
        if (maxRowsToSelect > 0 && rowCount >= maxRowsToSelect) {
            rowsReturnedLabel.setText(controller.getMessage("Limited To") + " "
                    + rowCount + " " + controller.getMessage("Rows Returned"));
        } else {
            rowsReturnedLabel.setText(controller.getMessage("Rows Returned") + ": " + rowCount);
        }
    }
    
    /**
     * The quick selects are hidden in advanced mode, and both are reset to "<Any>" whichever way
     * the mode switches. Leaving advanced mode removes every tag and empties the filter list in
     * place, so the current provider sees the change, and every call ends with a forced reload.
     */
    protected void setAdvancedFilterMode(boolean isAdvancedFilter) {
        channelSelect.setVisible(!isAdvancedFilter);
        channelSelect.setValue("<Any>");
        
        statusSelect.setVisible(!isAdvancedFilter);
        statusSelect.setValue("<Any>");
        
        clearFiltersButton.setVisible(isAdvancedFilter);
        
        if (!isAdvancedFilter) {
            for (FilterTagLayout tagLayout : tagLayouts) {
                toolbar.remove(tagLayout);
            }
            tagLayouts.clear();
            filters.clear();
        }
        refreshGrid(true);
    }
    
    /**
     * Fills the filter window with the criterion of each current tag, so it opens showing the
     * active filters.
     */
    protected void applyFiltersTo(FilterWindow filterWindow) {
        for (FilterTagLayout tagLayout : tagLayouts) {
            filterWindow.applyFilter(tagLayout.getFilterCriterion());
        }
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_incoming_batches";
    }
    
    /**
     * Indexes running processes by their current batch id, taking load processes, plus transfer
     * processes that have no end time yet; a later process with the same batch id replaces an
     * earlier one. Each cached SE or LD batch with a match gets the process's current data count
     * as its processed row count and a status mapped from the process status. For example, an SE
     * batch whose process is LOADING at 300 rows becomes LD with 300 processed rows. Only the
     * in-memory objects change.
     */
    protected void enrichBatchStatuses() {
        List<ProcessInfo> processInfos = controller.getSymmetricEngine().getStatisticManager().getProcessInfos();
        Map<Long, ProcessInfo> processInfoByBatch = new HashMap<Long, ProcessInfo>();
        for (ProcessInfo info : processInfos) {
            if (info.getCurrentBatchId() != 0 &&
                    (info.getProcessType() == ProcessType.PULL_JOB_LOAD ||
                            info.getProcessType() == ProcessType.PUSH_HANDLER_LOAD ||
                            ((info.getProcessType() == ProcessType.PULL_JOB_TRANSFER ||
                            info.getProcessType() == ProcessType.PUSH_JOB_TRANSFER) &&
                            info.getEndTime() == null))) {
                processInfoByBatch.put(info.getCurrentBatchId(), info);
            }
        }
        
        for(IncomingBatch batch : batches) {
            ProcessInfo info = processInfoByBatch.get(batch.getBatchId());
            if(info != null && 
                    (batch.getStatus() == Status.SE ||
                    batch.getStatus() == Status.LD)) {
                
                batch.setProcessedRowCount(info.getCurrentDataCount());
                batch.setStatus(Status.valueOf(toBatchStatus(info.getStatus()).name()));

            }
            
        }
    }
    
    /**
     * Every active process status maps to LD, so the status column shows progress for it; NEW,
     * ERROR and OK map to NE, ER and OK, and any other value maps to XX.
     */
    private AbstractBatch.Status toBatchStatus(ProcessStatus status) {
        switch(status) {
            case NEW:
                return AbstractBatch.Status.NE;
            case PROCESSING:
            case TRANSFERRING:
            case LOADING:
            case ACKING:
            case QUERYING:
                return AbstractBatch.Status.LD;
            case ERROR:
                return AbstractBatch.Status.ER;
            case OK:
                return AbstractBatch.Status.OK;
            default:
                return AbstractBatch.Status.XX;
        }
    }

    @Override
    public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
        return null;
    }

    @Override
    public void onBackgroundUIRefresh(Object data) {
        if (!suppressSelectionUpdates) {
            if (autoRefresh) {
                refreshGrid(false);
            } else {
                enrichBatchStatuses();
            }
        }
    }

    @Override
    public void onUIError(Throwable t) {
    }

    @Override
    public void onComponentEvent(ComponentEvent event) {
        handleMenuAction((ClickEvent) event);
    }
}
