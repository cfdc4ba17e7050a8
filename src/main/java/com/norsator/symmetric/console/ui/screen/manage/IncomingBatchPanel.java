/*
 * Shows incoming batches in a paged grid that can be filtered, and lets the user act on the
 * selected batches. init builds the button bar, the simple and advanced filters, the grid columns
 * and a lazy data provider, and does so only once. onRefresh runs on entry or when the screen is
 * reached with parameters: it loads nodes and channels, turns the parameters into filter criteria
 * and calls refreshGrid. refreshGrid builds the shared filterList from the channel select, the
 * status select and the system-channel checkbox, installs a fresh callback data provider and
 * restores the selection. That provider reads through a one-page cache and a cached count. Menu
 * clicks and background ticks change batches or overlay live load progress, then refresh the grid
 * again; onEntry marks the first refresh after each entry.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.common.IBackgroundRefreshable;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.MainWindow;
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
import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.common.MultiSelectFilterLayout;
import com.norsator.symmetric.console.ui.common.NodeIdFilterLayout;
import com.norsator.symmetric.console.ui.common.TextFilterLayout;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.grid.AbstractGridMultiSelectionModel;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.Grid.Column;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent.Alignment;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.data.provider.ConfigurableFilterDataProvider;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.provider.QuerySortOrder;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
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
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.IncomingError;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeChannel;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessInfo.ProcessStatus;
import org.norsator.symmetric.model.ProcessType;
import org.norsator.symmetric.service.FilterCriterion;
import org.norsator.symmetric.service.FilterCriterion.FilterOption;
import org.norsator.symmetric.service.IDataLoaderService;
import org.norsator.symmetric.service.IIncomingBatchService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as a view, a filter target for the advanced filter window, a menu-item click listener and a
 * background refresh target all at once. The same grid, filterList and cache fields are shared by
 * every one of these entry points.
 */
@SuppressWarnings("serial")
public class IncomingBatchPanel extends UIVerticalLayout implements IView, ITitled,
        ComponentEventListener<ClickEvent<MenuItem>>, IFilterable, IBackgroundRefreshable<Object> {
    final Logger logger = LoggerFactory.getLogger(getClass());

    private static final long serialVersionUID = 1L;

    /**
     * Upper bound for the Select All link: countIncomingBatchesWithLimit enables the link only for
     * counts from 1 to 10000. For example, 10001 matching rows leave it disabled, and so does 0.
     */
    protected static final int MAX_BATCHES_TO_SELECT = 10000;

    /**
     * Set to the controller's current engine in init and again on every refreshGrid call.
     */
    protected ISymmetricEngine previousEngine;

    protected com.vaadin.flow.component.grid.Grid<IncomingBatch> grid;
    protected boolean currentlyAscending = false;

    protected Select<String> channelsSelect;
    protected Select<Object> statusSelect;
    protected Checkbox showSystemChannels;
    protected Span numberOfRowsSelected;

    /**
     * Engine name recorded at the end of each onRefresh. refreshChannels reads it to decide
     * whether the old channel choice may be restored after the select's items are replaced.
     */
    protected String lastEngineDisplayed;
    protected boolean initialized = false;
    /**
     * While true, refreshChangeMenu returns at once and onBackgroundUIRefresh skips its tick. This
     * lets bulk selections recompute the menu state once instead of once per selected row.
     */
    protected boolean selectionInProgress;
    protected ChangeBatchMenuBar changeMenuBar;
    /**
     * Maps node id to Node and is read by the External Id column renderer. It is created empty in
     * init and filled by onRefresh only when onEntry is true.
     */
    protected Map<String, Node> nodesMap;
    protected HorizontalLayout buttonLayout;
    /**
     * Tag components currently inserted into buttonLayout, one per active advanced criterion. They
     * are removed from the layout before this list is cleared.
     */
    protected List<FilterTagLayout> filterTags;
    /**
     * The criteria list the data provider filters by. It is passed by reference in refreshGrid, so
     * in-place changes made by applyFilters, tag removal or setFilterAdvanced reach the next
     * query.
     */
    protected List<FilterCriterion> filterList;
    /**
     * Criteria built from the simple controls are kept in fields so refreshGrid can remove exactly
     * the old object from filterList before it adds a replacement.
     */
    protected FilterCriterion channelFilter;
    protected FilterCriterion statusFilter;
    protected FilterCriterion systemChannelFilter;

    protected Button clearButton;
    protected Button selectAllLink;

    protected NodeIdFilterLayout advancedNodeFilter;
    protected DropDownFilterLayout advancedChannelFilter;

    /**
     * Cache of the last fetched page and count, so a fetch that is not a refresh and asks for the
     * same offset, limit and sort order does not hit the service again.
     */
    private List<IncomingBatch> batchList;
    private int previousLimit;
    private int previousOffset;
    private List<String> previousSortOrders;
    /**
     * Last row count from the service. countIncomingBatchesWithLimit returns it unchanged when it
     * is called without a refresh.
     */
    private int count;
    
    /**
     * Mirrors the Auto Refresh checkbox. When true, every fetch bypasses the page cache and
     * background ticks rebuild the grid. When false, ticks only overlay live progress through
     * trackBatches.
     */
    private boolean autoRefresh = true;

    /**
     * True from construction and after each onExit until onRefresh finishes. It gates the reload
     * of nodesMap and of the advanced node and channel drop-down items.
     */
    private boolean onEntry = true;

    /**
     * Builds no components here: they are created by init, which must run before onRefresh or any
     * refresh method touches the grid or the selects.
     */
    public IncomingBatchPanel(final IUIController controller) {
        super(controller, null, "Browse incoming batches that are being loaded or have been loaded.");
    }

    @Override
    public void init() {
        // The null check on grid makes init run only once; later calls leave the existing
        // components and listeners untouched.
        if (grid == null) {
            this.previousEngine = controller.getSymmetricEngine();

            // -------------- Button bar {
            buttonLayout = new HorizontalLayout();
            // The "spacing" theme attribute turns on the layout's built-in gaps between children.
            buttonLayout.getElement().setAttribute("theme", "spacing");

            // refresh button
            Button refreshButton = UiUtils.createIconButton(Icons.REFRESH);
            // Passes true so the list and count callbacks bypass the cached page and count and
            // query the service again.
            refreshButton.addClickListener((event) -> {
                refreshGrid(true);
            });
            buttonLayout.add(refreshButton);
            buttonLayout.setVerticalComponentAlignment(Alignment.END, refreshButton);
            
            Checkbox autoRefreshBox = new Checkbox(controller.getMessage("Auto Refresh"));
			autoRefreshBox.setValue(true);
			// Refreshes with forceRefresh false, so after this the provider's callbacks query the
			// service only when autoRefresh was just switched on.
			autoRefreshBox.addValueChangeListener(listener -> {
				autoRefresh = autoRefreshBox.getValue();
				refreshGrid(false);
			});
			buttonLayout.add(autoRefreshBox);
			buttonLayout.setVerticalComponentAlignment(Alignment.END, autoRefreshBox);

            // clear filters button
            clearButton = new Button("Clear Filters");
            // setFilterAdvanced(false) shows the simple selects again, resets them to <Any>, drops
            // every tag and criterion, and forces a refresh.
            clearButton.addClickListener((e) -> {
                setFilterAdvanced(false);
            });
            clearButton.setVisible(false);
            buttonLayout.add(clearButton);
            buttonLayout.setVerticalComponentAlignment(Alignment.END, clearButton);

            // channel filter select
            channelsSelect = new Select<String>();
            channelsSelect.setLabel(controller.getMessage("Channels"));
            channelsSelect.setWidth("16em");
            // Items are filled later by refreshChannels, with <Any> first. Every value change
            // forces a grid refresh.
            channelsSelect.setEmptySelectionAllowed(false);
            channelsSelect.addValueChangeListener((event) -> {
                    refreshGrid(true);
            });
            buttonLayout.add(channelsSelect);
            buttonLayout.setVerticalComponentAlignment(Alignment.END, channelsSelect);

            // status filter select
            List<Object> statusList = new ArrayList<Object>();
            // The select holds Objects: two sentinel strings followed by every Status constant.
            // refreshGrid tells them apart with equals, so the strings here must match the ones it
            // tests.
            statusList.add("<Any>");
            statusList.add("<Not Ok>");
            for (Status status : Status.values()) {
                statusList.add(status);
            }
            statusSelect = new Select<>();
            statusSelect.setItems(statusList);
            statusSelect.setLabel(controller.getMessage("Status"));
            statusSelect.setWidth("16em");
            statusSelect.setEmptySelectionAllowed(false);
            // The default is set before the listener is added, so it does not trigger a refresh
            // while the grid does not exist yet.
            statusSelect.setValue("<Not Ok>");
            statusSelect.addValueChangeListener((event) -> {
                    refreshGrid(true);
            });
            buttonLayout.add(statusSelect);
            buttonLayout.setVerticalComponentAlignment(Alignment.END, statusSelect);

            // Adds the Advanced Filter button to buttonLayout at this point, so it comes right
            // after the status select; buttonLayout must already exist.
            createAdvancedFilters();

            // vertical bar
            Span separator = new Span();
            separator.setClassName("vrule");
            separator.setWidth(null);
            separator.setHeight("44px");
            buttonLayout.add(separator);
            buttonLayout.setVerticalComponentAlignment(Alignment.END, separator);
            
            // more menu
            changeMenuBar = new ChangeBatchMenuBar(controller, this, false, true, false, false);
            if (!changeMenuBar.isHidden()) {
                buttonLayout.add(changeMenuBar);
            }
            buttonLayout.setVerticalComponentAlignment(Alignment.END, changeMenuBar);

            // show system channels checkbox
            buttonLayout.addAndExpand(new Span());
            showSystemChannels= new Checkbox(controller.getMessage("Show system channels"));
            // Starts checked unless the console.web.hide.system.info parameter is true.
            showSystemChannels.setValue(!(controller.getSymmetricEngine().getParameterService().is("console.web.hide.system.info")));
            // onRefresh with no parameters reloads the channel select through refreshChannels,
            // then refreshGrid(true) adds or removes the system-channel criterion. The advanced
            // channel drop-down is then reset here, without the five system channel ids when the
            // box is unchecked.
            showSystemChannels.addValueChangeListener((event) -> {
                onRefresh();
                List<Object> channelIds = new ArrayList<Object>();
                for (String channel : UiUtils.toChannelIdList(controller.getSymmetricEngine()
                        .getConfigurationService().getNodeChannels(false))) {
                    channelIds.add(channel);
                }

                if (!event.getValue()) {
                    channelIds.remove("heartbeat");
                    channelIds.remove("config");
                    channelIds.remove("monitor");
                    channelIds.remove("dynamic");
                    channelIds.remove("system");
                }
                advancedChannelFilter.setItems(channelIds);
            });
            buttonLayout.add(showSystemChannels);
            buttonLayout.setVerticalComponentAlignment(Alignment.END, showSystemChannels);

            // column visibility menu
            ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
            buttonLayout.add(columnVisibilityToggler);
            buttonLayout.setVerticalComponentAlignment(Alignment.END, columnVisibilityToggler);

            content.add(buttonLayout);

            // } button bar

            // --------------- Grid {

            grid = new Grid<IncomingBatch>(IncomingBatch.class);
            grid.setSizeFull();
            grid.setSelectionMode(com.vaadin.flow.component.grid.Grid.SelectionMode.MULTI);
            grid.setColumnReorderingAllowed(true); //allow drag and drop reorder for columns in grid
            
            //Add a listener that opens the batch details window
            grid.addItemClickListener(event -> {
                if (event != null && event.getItem() != null && event.getColumn() != null) {
                    IncomingBatch item = event.getItem();
                    
                    //clear selected items
                    grid.deselectAll();
                    //set this item as selected
                    grid.select(item);
                    
                    if (event.getColumn().getKey().equals("details")) {
                        //Audit Event
                        final String currentNodeId = controller.getSymmetricEngine().getNodeId();
                        controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                                "View incoming batch", currentNodeId, item.getNodeId(), currentNodeId, item.getNodeBatchId()));
                        BatchWindow<IncomingBatch> batchWindow = new BatchWindow<IncomingBatch>(controller, item);
                        batchWindow.open();
                    }
                }
            });
            
            grid.addAttachListener(event -> {
                // The client-side selection checkbox column is frozen by script each time the grid
                // is attached, so it stays visible while scrolling horizontally.
                grid.getElement().executeJs("this.querySelector('vaadin-grid-flow-selection-column').frozen = true");
            });

            // Bean-generated columns are removed and re-added under the same key with custom value
            // providers. This keeps getColumnByKey and setColumnOrder working against these keys.
            grid.removeColumnByKey("batchId");
            grid.removeColumnByKey("fileCounts");
            grid.removeColumnByKey("tableCounts");
            grid.addColumn(batch -> {
                String id = String.valueOf(batch.getBatchId());
                id.replace(",", "");
                return id;
            }).setKey("batchId").setHeader(controller.getMessage("Batch Id"))
                .setFrozen(true);
            
            grid.removeColumnByKey("lastUpdatedTime");
            // Both time columns go through UiUtils.formatDate with the controller, so their text
            // follows whatever format that helper applies.
            grid.addColumn(batch -> {
                return UiUtils.formatDate(controller, batch.getLastUpdatedTime(), true);
            }).setKey("lastUpdatedTime").setHeader(controller.getMessage("Last Updated"));

            grid.removeColumnByKey("createTime");
            grid.addColumn(batch -> {
                return UiUtils.formatDate(controller, batch.getCreateTime(), true);
            }).setKey("createTime").setHeader(controller.getMessage("Created"));
             
            // The details icon is red for ER batches and blue for every other status. It is not
            // sortable because its cells are components, not comparable values.
            grid.addColumn(new ComponentRenderer<Icon, IncomingBatch>(batch -> {
                Icon icon = new Icon(VaadinIcon.BAR_CHART);
                if (batch.getStatus() != AbstractBatch.Status.ER) {
                    icon.setColor("#1676F3");
                } else {
                    icon.setColor("red");
                }
                icon.setClassName("mouse_pointer");
                return icon;
            })).setKey("details")
                .setHeader("Details")
                .setPartNameGenerator(cell -> "align-center")
                .setWidth("80px")
                .setSortable(false)
                .setFrozen(true);
            
            grid.removeColumnByKey("nodeId");
            // Node id "-1" marks an unrouted batch and is shown as the localized Unrouted text.
            grid.addColumn(batch -> {
                String nodeId = batch.getNodeId();
                if (nodeId.equals("-1")) {
                    nodeId = controller.getMessage("Unrouted");
                }
                return nodeId;
            }).setKey("nodeId").setHeader(controller.getMessage("Node Id"))
                .setFrozen(true);
            
            nodesMap = new HashMap<String, Node>();
            // External Id is looked up in nodesMap and falls back to the node id when the node is
            // not in the map; "-1" shows Unrouted. The column is hidden by default but can be
            // switched on through the toggler.
            columnVisibilityToggler.addColumn(grid.addColumn(batch -> {
                String externalId = "";
                String nodeId = batch.getNodeId();
                if (!nodeId.equals("-1")) {
                    Node node = nodesMap.get(nodeId);
                    if (node != null) {
                        externalId = nodesMap.get(nodeId).getExternalId();
                    } else {
                        externalId = nodeId;
                    }
                } else {
                    externalId = controller.getMessage("Unrouted");
                }
                return externalId;
            }).setKey("externalId").setHeader(controller.getMessage("External Id")).setSortable(false), controller.getMessage("External Id")).setVisible(false);
            
            //add status column with load progress
            grid.addColumn(new ComponentRenderer<Span, IncomingBatch>(batch -> {
                Label label = new Label();
                if (batch.getStatus() == AbstractBatch.Status.OK) {
                    Icon icon = new Icon(VaadinIcon.CHECK);
                    icon.setColor("green");
                    label.setLeftIcon(icon);
                    if (batch.getIgnoreCount() > 0) {
                        label.setText("(Ignored)");
                    } else if (batch.getIgnoreRowCount() > 0) {
                        label.setText("(" + batch.getIgnoreRowCount() + " Ignored)");
                    }
                } else if (batch.getStatus() == AbstractBatch.Status.ER) {
                    Icon icon = new Icon(VaadinIcon.CLOSE_CIRCLE_O);
                    icon.setColor("red");
                    label.setLeftIcon(icon);
                    label.setText(batch.getStatus().toString());
                } else if (batch.getStatus() == AbstractBatch.Status.LD && batch.getDataRowCount() != 0) {
                    long processedRowCount = batch.getProcessedRowCount();
                    // Worked case: 250 processed of 1000 data rows gives 25.0. That shows "LD:
                    // 25%" with a bar value of 0.25; 1000 of 1000 or more gives 100.0 or above,
                    // and only a green check is shown.
                    double percent = 1.0 * processedRowCount/(double)batch.getDataRowCount()*100.0;
                    if (percent >= 100.0) {
                        Icon icon = new Icon(VaadinIcon.CHECK);
                        icon.setColor("green");
                        label.setLeftIcon(icon);
                    } else {
                        ProgressBar progressBar = new ProgressBar();
                        progressBar.setValue(percent/100.0);
                        // The renderer is typed to Span, so this branch can return a plain Span
                        // around a layout while the other branches return the Label.
                        return new Span(new HorizontalLayout(new Span(AbstractBatch.Status.LD.toString() + ": " + (int)percent + "%"), progressBar));
                    }
                } else {
                    label.setText(batch.getStatus().toString());
                }
                return label;
            })).setKey("batchStatus")
                .setHeader(controller.getMessage("Status"))
                .setSortable(false)
                .setAutoWidth(true);
            
            // Ignored status, a positive ignore count or an unrouted node take precedence over the
            // error flag. A null part name leaves the row with default styling.
            grid.setPartNameGenerator(batch -> {
                if (batch.getStatus() == AbstractBatch.Status.IG || batch.getIgnoreCount() > 0 || batch.getNodeId().equals("-1")) {
                    return "v-grid-row-ignored";
                } else if (batch.isErrorFlag()) {
                    return "v-grid-row-marked";
                } else {
                    return null;
                }
            });

            //Hide the columns that should not be seen by default without having to select it in 
            //the column toggle menu
            grid.getColumnByKey("channelId").setHeader(controller.getMessage("Channel Id"));
            grid.getColumnByKey("loadRowCount").setHeader(controller.getMessage("Rows"));
            grid.getColumnByKey("summary").setHeader(controller.getMessage("Tables"));
            grid.getColumnByKey("lastUpdatedHostName").setHeader(controller.getMessage("Last Updated on Host"));
            grid.getColumnByKey("networkMillis").setHeader(controller.getMessage("Network Time (ms)"));
            grid.getColumnByKey("filterMillis").setHeader(controller.getMessage("Filter Time (ms)"));
            grid.getColumnByKey("loadMillis").setHeader(controller.getMessage("Database Load Time (ms)"));
            grid.getColumnByKey("extractMillis").setHeader(controller.getMessage("Extract Time (ms)"));
            grid.getColumnByKey("routerMillis").setHeader(controller.getMessage("Router Time (ms)"));
            grid.getColumnByKey("byteCount").setHeader(controller.getMessage("Byte Count"));
            grid.getColumnByKey("skipCount").setHeader(controller.getMessage("Skip Count"));
            grid.getColumnByKey("failedRowNumber").setHeader(controller.getMessage("Failed Row Num"));
            grid.getColumnByKey("fallbackUpdateCount").setHeader(controller.getMessage("Fallback Update Count"));
            grid.getColumnByKey("ignoreCount").setHeader(controller.getMessage("Ignore Count"));
            grid.getColumnByKey("fallbackInsertCount").setHeader(controller.getMessage("Fallback Insert Count"));
            grid.getColumnByKey("missingDeleteCount").setHeader(controller.getMessage("Missing Delete Count"));
            grid.getColumnByKey("ignoreRowCount").setHeader(controller.getMessage("Ignore Row Count"));
            
            // Each column registered with the toggler starts hidden, and the user can switch it on
            // from the column visibility menu.
            columnVisibilityToggler.addColumn(grid.getColumnByKey("ignoreRowCount"), controller.getMessage("Ignore Row Count")).setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("loadInsertRowCount"), "Load Insert Row Count").setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("loadUpdateRowCount"), "Load Update Row Count").setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("loadDeleteRowCount"), "Load Delete Row Count").setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("networkMillis"), controller.getMessage("Network Time (ms)")).setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("filterMillis"), controller.getMessage("Filter Time (ms)")).setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("loadMillis"), controller.getMessage("Database Load Time (ms)")).setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("routerMillis"), controller.getMessage("Router Time (ms)")).setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("extractMillis"), controller.getMessage("Extract Time (ms)")).setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("ignoreCount"), controller.getMessage("Ignore Count")).setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("byteCount"), controller.getMessage("Byte Count")).setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("skipCount"), controller.getMessage("Skip Count")).setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("failedRowNumber"), controller.getMessage("Failed Row Num")).setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("fallbackUpdateCount"), controller.getMessage("Fallback Update Count")).setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("fallbackInsertCount"), controller.getMessage("Fallback Insert Count")).setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("conflictWinCount"), controller.getMessage("Conflict Win Count")).setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("conflictLoseCount"), controller.getMessage("Conflict Lose Count")).setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("missingDeleteCount"), controller.getMessage("Missing Delete Count")).setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("lastUpdatedHostName"), controller.getMessage("Last Updated on Host")).setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("transformExtractMillis"), "Transform Extract Millis").setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("transformLoadMillis"), "Transform Load Millis").setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("commonFlag"), "Common Flag").setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("createBy"), "Create By").setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("sqlCode"), "Sql Code").setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("sqlState"), "Sql State").setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("sqlMessage"), "Sql Message").setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("errorFlag"), "Error Flag").setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("failedDataId"), "Failed Data Id").setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("stagedLocation"), "Staged Location").setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("dataRowCount"), "Data Row Count").setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("dataInsertRowCount"), "Data Insert Row Count").setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("dataUpdateRowCount"), "Data Update Row Count").setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("dataDeleteRowCount"), "Data Delete Row Count").setVisible(false);
            
            columnVisibilityToggler.addColumn(grid.getColumnByKey("extractRowCount"), "Extract Row Count").setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("extractInsertRowCount"), "Extract Insert Row Count").setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("extractUpdateRowCount"), "Extract Update Row Count").setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("extractDeleteRowCount"), "Extract Delete Row Count").setVisible(false);
            
            columnVisibilityToggler.addColumn(grid.getColumnByKey("otherRowCount"), "Other Row Count").setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("reloadRowCount"), "Reload Row Count").setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("loadId"), "Load Id").setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("loadCount"), "Load Count").setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("loadFlag"), "Load Flag").setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("sentCount"), "Sent Count").setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("retry"), "Retry").setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("startTime"), "Start Time").setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("failedLineNumber"), "Failed Line Number").setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("extractCount"), "Extract Count").setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("persistable"), "Persistable").setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("nodeBatchId"), "Node Batch Id").setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("tableExtractedCount"), "Table Extracted Count").setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("tableLoadedCount"), "Table Loaded Count").setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("bulkLoaderFlag"), "Bulk Load Flag").setVisible(false);
            // The raw status column is hidden because batchStatus renders the same value with
            // icons and progress.
            grid.getColumnByKey("summary").setWidth("180px");
            grid.getColumnByKey("status").setVisible(false);
            
            //remove the processed row count column
            grid.removeColumnByKey("processedRowCount");
            
            //Allow resizing of visible columns
            for (Column<IncomingBatch> column : grid.getColumns()) {
                column.setResizable(true);
            }
            
            //set the user-visible order for the columns when the app is loaded
            grid.setColumnOrder(Arrays.asList(grid.getColumnByKey("details"), grid.getColumnByKey("batchId"), 
                    grid.getColumnByKey("nodeId"), grid.getColumnByKey("channelId"), grid.getColumnByKey("batchStatus"),
                    grid.getColumnByKey("summary"), grid.getColumnByKey("loadRowCount"), grid.getColumnByKey("lastUpdatedTime"),
                    grid.getColumnByKey("createTime"), grid.getColumnByKey("byteCount"), grid.getColumnByKey("commonFlag"),
                    grid.getColumnByKey("createBy"), grid.getColumnByKey("loadMillis"), grid.getColumnByKey("dataDeleteRowCount"),
                    grid.getColumnByKey("dataInsertRowCount"), grid.getColumnByKey("dataRowCount"), grid.getColumnByKey("dataUpdateRowCount"),
                    grid.getColumnByKey("errorFlag"), grid.getColumnByKey("externalId"), grid.getColumnByKey("extractCount"),
                    grid.getColumnByKey("extractDeleteRowCount"), grid.getColumnByKey("extractInsertRowCount"),
                    grid.getColumnByKey("extractRowCount"), grid.getColumnByKey("extractMillis"), grid.getColumnByKey("extractUpdateRowCount"),
                    grid.getColumnByKey("failedDataId"), grid.getColumnByKey("failedLineNumber"), grid.getColumnByKey("failedRowNumber"),
                    grid.getColumnByKey("fallbackInsertCount"), grid.getColumnByKey("fallbackUpdateCount"), grid.getColumnByKey("conflictWinCount"),
                    grid.getColumnByKey("conflictLoseCount"), grid.getColumnByKey("filterMillis"), grid.getColumnByKey("ignoreCount"), 
                    grid.getColumnByKey("ignoreRowCount"), grid.getColumnByKey("lastUpdatedHostName"), grid.getColumnByKey("loadCount"),
                    grid.getColumnByKey("loadDeleteRowCount"), grid.getColumnByKey("loadFlag"), grid.getColumnByKey("loadId"),
                    grid.getColumnByKey("loadInsertRowCount"), grid.getColumnByKey("loadUpdateRowCount"), grid.getColumnByKey("missingDeleteCount"),
                    grid.getColumnByKey("networkMillis"), grid.getColumnByKey("nodeBatchId"), grid.getColumnByKey("otherRowCount"),
                    grid.getColumnByKey("persistable"), grid.getColumnByKey("reloadRowCount"), grid.getColumnByKey("retry"), 
                    grid.getColumnByKey("routerMillis"), grid.getColumnByKey("sentCount"), grid.getColumnByKey("skipCount"),
                    grid.getColumnByKey("sqlCode"), grid.getColumnByKey("sqlMessage"), grid.getColumnByKey("sqlState"),
                    grid.getColumnByKey("stagedLocation"), grid.getColumnByKey("startTime"), grid.getColumnByKey("status"),
                    grid.getColumnByKey("tableExtractedCount"), grid.getColumnByKey("tableLoadedCount"), grid.getColumnByKey("transformExtractMillis"),
                    grid.getColumnByKey("transformLoadMillis"), grid.getColumnByKey("bulkLoaderFlag")
                    ));
            
            // Skipped while selectionInProgress is true; the bulk select paths call
            // refreshChangeMenu themselves once they finish.
            grid.addSelectionListener((event) -> {
                //change the state of menus bar based on batches selected
                refreshChangeMenu();
            });
            
            // The first provider always passes refresh true and has no filter set, so the
            // callbacks receive a null filter. refreshGrid replaces it on the first onRefresh with
            // one bound to filterList.
            CallbackDataProvider<IncomingBatch, List<FilterCriterion>> callbackDataProvider = 
                    DataProvider.fromFilteringCallbacks(
                        query -> {
                            return listIncomingBatchesWithLimit(
                                    query.getOffset(),
                                    query.getLimit(),
                                    query.getFilter().orElse(null),
                                    query.getSortOrders(),
                                    true).stream();
                        },
                        query -> {
                            return countIncomingBatchesWithLimit(query.getFilter().orElse(null), true);
                        }
                    );
            
            ConfigurableFilterDataProvider<IncomingBatch, Void, List<FilterCriterion>> dataProvider = callbackDataProvider.withConfigurableFilter();
            // filterList is created here, before any refresh can run, because refreshGrid and
            // applyFilters add to it in place.
            filterList = new ArrayList<>();
            grid.setItems(dataProvider);            

            content.addAndExpand(grid);
            // } grid

            // ---------------- bottom links {
            HorizontalLayout hlayout = new HorizontalLayout();
            content.add(hlayout);
            
            selectAllLink = UiUtils.createLinkButton(controller.getMessage("Select All"));
            hlayout.add(selectAllLink);
            
            // With the flag set, selecting every row does not recompute the menu once per row; the
            // menu is updated once after the flag is cleared.
            selectAllLink.addClickListener((event) -> {
                selectionInProgress=true;
                ((AbstractGridMultiSelectionModel<IncomingBatch>)grid.getSelectionModel()).selectAll();
                selectionInProgress=false;
                refreshChangeMenu();
            });
            
            Button selectNoneLink = UiUtils.createLinkButton(controller.getMessage("Select None"));
            hlayout.add(selectNoneLink);
            
            selectNoneLink.addClickListener((event) -> {
                // deselectAll fires the selection listener, which updates the menu state.
                grid.deselectAll();
            });

            hlayout.addAndExpand(new Span());

            hlayout.setWidth("99%");
            // Placeholder text until the first count call replaces it through
            // setNumberOfRowsSelected.
            numberOfRowsSelected = new Span(controller.getMessage("Rows Returned") + ": 0");
            numberOfRowsSelected.setSizeUndefined();
            hlayout.add(numberOfRowsSelected);
            // } bottom links
        }
    }

    @Override
    public String getTitleKey() {
        return "Incoming Batches";
    }
    
    /**
     * Translates the simple controls into criteria in filterList while leaving advanced criteria
     * already in it in place. It then installs a new provider bound to that list and restores the
     * previous selection. The callbacks bypass the cache when either forceRefresh or autoRefresh
     * is true. On entry it also reloads the items of the advanced node and channel drop-downs.
     */
    protected void refreshGrid(final boolean forceRefresh) {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        String selectedChannel = channelsSelect.getValue();
        
        List<String> selectedChannels = new ArrayList<String>();
        // "<Any>" means no channel criterion. setFilterAdvanced always resets this select to
        // "<Any>", so advanced mode never carries a criterion from it.
        if (!"<Any>".equals(selectedChannel)) {
            selectedChannels.add(selectedChannel);
            
            // Update the filterList with the channel filter
            if (channelFilter == null || channelFilter.getValues() == null || channelFilter.getValues().get(0) == null 
                    || !channelFilter.getValues().get(0).equals(selectedChannel)) {
                            
                // The criterion is swapped only when the chosen channel differs from the one it
                // holds, so an unchanged choice keeps the same object in filterList.
                filterList.remove(channelFilter);
                channelFilter = new FilterCriterion("channelId", selectedChannel, FilterOption.EQUALS);
                filterList.add(channelFilter);
            }
        } else {
            filterList.remove(channelFilter);
            channelFilter = null;
        }        

        Object selectedStatus = statusSelect.getValue();
        List<Object> selectedStatuses = new ArrayList<>();
        if (!"<Any>".equals(selectedStatus)) {
            // "<Not Ok>" becomes every Status name except OK. Choosing IG becomes the list [OK,
            // IG]. Any other status becomes its own name alone.
            if ("<Not Ok>".equals(selectedStatus)) {
                for (Status status : Status.values()) {
                    if (!status.equals(Status.OK)) {
                        selectedStatuses.add(status.toString());
                    }
                }
            } else {
                if (selectedStatus.equals(Status.IG)) {
                    selectedStatuses.add(Status.OK.toString());
                    selectedStatuses.add(Status.IG.toString());
                } else {
                    selectedStatuses.add(selectedStatus.toString());
                }
            }
            // Update the filterList with the status filter
            if (statusFilter == null || !statusFilter.getValues().equals(selectedStatuses)) {
                            
                filterList.remove(statusFilter);
                statusFilter = new FilterCriterion("status", selectedStatuses, FilterOption.IN_LIST);
                filterList.add(statusFilter);
            }
        } else {
            filterList.remove(statusFilter);
            statusFilter = null;
        }
        
        //if might have changed the channel values remove / add system channels filter
        if (!showSystemChannels.getValue()) {
            if (systemChannelFilter == null) {
                List<Object> systemChannelIds = new ArrayList<Object>();
                systemChannelIds.add("heartbeat");
                systemChannelIds.add("config");
                systemChannelIds.add("monitor");
                systemChannelIds.add("dynamic");
                systemChannelIds.add("system");
                
                systemChannelFilter = new FilterCriterion("channelId", systemChannelIds, FilterOption.NOT_IN_LIST);
            }
            if (!filterList.contains(systemChannelFilter)) {
                filterList.add(systemChannelFilter);
            }
        } else {
            filterList.remove(systemChannelFilter);
            systemChannelFilter = null;
        }
        
        //Save selected items before refresh
        List<IncomingBatch> selectedBatches = grid.getSelectedItems().stream()
                .collect(Collectors.toList());

        previousEngine = engine;
        
        CallbackDataProvider<IncomingBatch, List<FilterCriterion>> callbackDataProvider = 
                DataProvider.fromFilteringCallbacks(
                    query -> {
                        return listIncomingBatchesWithLimit(
                                query.getOffset(),
                                query.getLimit(),
                                query.getFilter().orElse(null),
                                query.getSortOrders(),
                                forceRefresh || autoRefresh).stream();
                    },
                    query -> {
                        return countIncomingBatchesWithLimit(query.getFilter().orElse(null), forceRefresh || autoRefresh);
                    }
                );
        
        ConfigurableFilterDataProvider<IncomingBatch, Void, List<FilterCriterion>> dataProvider = callbackDataProvider.withConfigurableFilter();
        // The provider gets filterList itself, not a copy, so tag removal and applyFilters changes
        // reach queries issued after this call.
        dataProvider.setFilter(filterList);
        grid.setItems(dataProvider);
        //Re-select the selected items after the refresh
        int batchCount = selectedBatches.size();
        // The flag stays true until just before the last select, so the selection listener
        // recomputes the menu only once. With three saved batches, the flag is cleared before the
        // third select.
        if (batchCount > 0) {
            selectionInProgress = true;
            for (int i = 0; i < batchCount; i++) {
                if (i == batchCount - 1) {
                    selectionInProgress = false;
                }
                grid.select(selectedBatches.get(i));
            }
        }
        
        // Runs only on the first refresh after entering the screen, since onRefresh clears onEntry
        // at its end.
        if (onEntry) {
            //Update the drop down box values if they've changed (only on entry, 
            //when not doing a refresh)
            
            // Advanced Node Filter
            List<Object> nodeIds = new ArrayList<Object>();
            for (Node node : controller.getSymmetricEngine().getNodeService().findAllNodes(true)) {
                nodeIds.add(node.getNodeId());
            }
            // "-1" is offered as a node choice so unrouted batches can be filtered for.
            nodeIds.add("-1");
            advancedNodeFilter.setItems(nodeIds);
            
            // Advanced Channel Filter
            List<Object> channelIds = new ArrayList<Object>();
            for (String channel : UiUtils.toChannelIdList(
                    controller.getSymmetricEngine().getConfigurationService().getNodeChannels(false))) {
                channelIds.add(channel);
            }

            // This list follows the parameter, while the checkbox listener in init rebuilds it
            // from the checkbox value instead.
            boolean hideSystemInfo = controller.getSymmetricEngine().getParameterService().is("console.web.hide.system.info");
            if (hideSystemInfo) {
                channelIds.remove("heartbeat");
                channelIds.remove("config");
                channelIds.remove("monitor");
                channelIds.remove("dynamic");
                channelIds.remove("system");
            } 
            
            advancedChannelFilter.setItems(channelIds);
        }
    }

    private List<IncomingBatch> listIncomingBatchesWithLimit(
            int offset, int limit, List<FilterCriterion> filter, List<QuerySortOrder> sortOrders, boolean refresh) {
        
        // Holds a single cached page. The service is queried again only when a refresh is forced,
        // nothing is cached yet, or the offset, limit or sort order differs from the last call.
        // Otherwise the same list, with its trackBatches overlay, is returned.
        List<String> sortKeys = sortOrders.stream().map(o -> o.getSorted() + " " + o.getDirection()).collect(Collectors.toList());
        // Sort keys are compared as "property direction" strings, for example "batchId ASCENDING".
        // A change of column or direction therefore misses the cache just as a new offset or limit
        // does.
        if (refresh || batchList == null || limit != previousLimit || offset != previousOffset || !sortKeys.equals(previousSortOrders)) {        
            previousLimit = limit;
            previousOffset = offset;
            previousSortOrders = sortKeys;
            // Only the first sort order is sent to the service, as a property name and the
            // direction's text. With no sort order, nulls ask the service for its default
            // ordering.
            if (!sortOrders.isEmpty()) {
                QuerySortOrder sortOrder = sortOrders.get(0);
                batchList = controller.getSymmetricEngine().getIncomingBatchService()
                        .listIncomingBatchesWithLimit(offset, limit, filter, sortOrder.getSorted(), sortOrder.getDirection().toString());
            } else {
                batchList = controller.getSymmetricEngine().getIncomingBatchService()
                        .listIncomingBatchesWithLimit(offset, limit, filter, null, null);
            }
            
            // The live-progress overlay is applied only to freshly fetched lists; a cache hit
            // returns the list with the overlay from its own fetch.
            trackBatches();
        }
        
        return batchList;
    }
    
    /**
     * Without a refresh the last count is reused. Each call still updates the row-count text and
     * the Select All link, because the provider calls this whenever it sizes the grid.
     */
    private int countIncomingBatchesWithLimit(List<FilterCriterion> filter, boolean refresh) {
        if (refresh) {
            count = controller.getSymmetricEngine().getIncomingBatchService().countIncomingBatchesWithLimit(filter);
        }
        setNumberOfRowsSelected();
        //Enable the select all link only if the number of rows is good
        selectAllLink.setEnabled(count > 0 && count <= MAX_BATCHES_TO_SELECT);
        
        return count;
    }
    
    /**
     * Builds the channel select items: "<Any>" first, then the engine's channel ids sorted, with
     * the five system channel ids left out when the checkbox is unchecked.
     */
    protected void refreshChannels() {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        List<String> channels = UiUtils.toChannelIdList(engine.getConfigurationService().getNodeChannels(false));
        Collections.sort(channels);
        
        List<String> channelList = new ArrayList<>();
        channelList.add("<Any>");
        for (String channel : channels) {
            channelList.add(channel);
        }

        if (!showSystemChannels.getValue()) {
            channelList.remove("heartbeat");
            channelList.remove("config");
            channelList.remove("monitor");
            channelList.remove("dynamic");
            channelList.remove("system");
        }

        // Items are replaced only when some id in the computed list is not already an item of the
        // select, or when the number of items differs.
        boolean isChanged = channelsSelect.getDataProvider().fetch(new com.vaadin.flow.data.provider.Query<>()).count() != channelList.size();
        for (String channelId : channelList) {
            if (channelsSelect.getItemPosition(channelId) == -1) {
                isChanged = true;
                break;
            }
        }

        if (isChanged) {
            // setItems resets the select's value, so the current choice is saved first.
            String channelValue = channelsSelect.getValue();    
            channelsSelect.setItems(channelList);
            // The old choice is restored only when no channel was left out (item count minus
            // "<Any>" equals the channel count) and the engine is the one last displayed. For
            // example, 12 channels with system channels shown give 13 items and restore the
            // choice; otherwise the value falls back to "<Any>". Either setValue fires the
            // select's refresh listener.
            if (channels.size() == channelsSelect.getDataProvider().fetch(new com.vaadin.flow.data.provider.Query<>()).collect(Collectors.toList()).size() - 1
                    && lastEngineDisplayed != null && lastEngineDisplayed.equals(engine.getEngineName())) {
                //Repopulate channel selection with saved selection.
                channelsSelect.setValue(channelValue);
            } else {
                channelsSelect.setValue("<Any>");
            }
        }
    }
    
    /**
     * Looks for the first string starting with "batchId" and splits it on ':'. For example,
     * "batchId:100:105" yields [100, 105]. A non-numeric part throws NumberFormatException, and
     * fewer than three parts throws ArrayIndexOutOfBoundsException. It returns null when no such
     * string is present.
     */
    protected List<Long> getParamBatch(Object[] params) {
        if (params != null) {
            for (Object object : params) {
                if (object instanceof String && ((String) object).startsWith("batchId")) {
                    String[] batches = ((String)object).split(":");
                    long startId = Long.valueOf(batches[1]);
                    long endId = Long.valueOf(batches[2]);
                    
                    List<Long> batchIds = new ArrayList<Long>();
                    batchIds.add(startId);
                    batchIds.add(endId);
                    return batchIds;
                }
            }
        }
        return null;
    }

    @Override
    public void onRefresh(Object... params) {
        // Call order matters. Nodes and channels are loaded first, the parameters are then applied
        // as filters, and the grid and menu are refreshed last. onEntry is cleared only at the
        // very end.
        this.initialized = true;

        if (onEntry) {
            //nodes are used to resolve the external id
            List<Node> nodes = controller.getSymmetricEngine().getNodeService().findAllNodes(true);
            // Cleared before refilling, so nodes no longer returned by the node service drop out
            // of the External Id lookup.
            nodesMap.clear();
            for (Node node : nodes) {
                nodesMap.put(node.getNodeId(), node);
            }
        }
        
        // Channel items are refreshed before parameters are applied, so the parameter branches
        // below that set channelsSelect work against current items.
        refreshChannels();
            
        // check and parse passing params
        String strLoadId = getParam("loadId", params);
        if (strLoadId != null) {
            List<FilterCriterion> filters = new ArrayList<>();
            
            filters.add(new FilterCriterion("loadId", Long.parseLong(strLoadId), FilterOption.EQUALS));
            String nodeId = getParam("nodeId", params);
            if (nodeId != null) {
                filters.add(new FilterCriterion("nodeId", nodeId, FilterOption.EQUALS));
            }
            applyFilters(filters);
        } else if (getParamShowErrorsOnly(params)) {
            // A Status.ER object among the parameters only switches the status select; its
            // listener performs the refresh.
            statusSelect.setValue(Status.ER);
        } else if (getParamBatch(params) != null) {
			List<FilterCriterion> filters = new ArrayList<>();
			List<Object> batches = new ArrayList<Object>();
			List<Long> ids = getParamBatch(params);
			for (Long id=ids.get(0); id <= ids.get(1); id++) {
				batches.add(id);
			}
			filters.add(new FilterCriterion("batchId", batches, FilterOption.IN_LIST));
			applyFilters(filters);
        } else if (params != null && params.length > 0) { // params passed in as <nodeId>-<batchId>
            showSystemChannels.setValue(true);
            channelsSelect.setValue("<Any>");
            statusSelect.setValue("<Any>");

            List<FilterCriterion> filters = new ArrayList<>();
            // For a first element starting with "fileSync", params[1] must hold the lower bound
            // for lastUpdatedTime. A "Pending" suffix excludes OK and IG, a "Completed" suffix
            // keeps only those two, and any other suffix adds no status criterion.
            if (params[0].toString().startsWith("fileSync")) {
                List<Object> fileSyncChannelList = controller.getSymmetricEngine().getConfigurationService().getFileSyncChannels().stream()
                        .map(Channel::getChannelId)
                        .collect(Collectors.toList());
                
                filters.add(new FilterCriterion("channelId", fileSyncChannelList, FilterOption.IN_LIST));
                filters.add(new FilterCriterion("lastUpdatedTime", params[1], FilterOption.GREATER_EQUAL));
                
                List<Object> statusList = new ArrayList<Object>();
                statusList.add(Status.OK.toString());
                statusList.add(Status.IG.toString());
                if (params[0].toString().endsWith("Pending")) {
                    filters.add(new FilterCriterion("status", statusList, FilterOption.NOT_IN_LIST));
                } else if (params[0].toString().endsWith("Completed")) {
                    filters.add(new FilterCriterion("status", statusList, FilterOption.IN_LIST));
                }
                applyFilters(filters);             
            } else {    
                // The split is at the last '-'. For example, "a-b-42" gives node "a-b" and batch
                // 42. Without a '-', or with one only at index 0, no filter is applied; a
                // non-numeric batch part throws NumberFormatException.
                int batchIdIndex = params[0].toString().lastIndexOf("-");
                if (batchIdIndex > 0) {
                    String nodeId = params[0].toString().substring(0, batchIdIndex);
                    String batchId = params[0].toString().substring(batchIdIndex + 1);
    
                    filters.add(new FilterCriterion("nodeId", nodeId, FilterOption.EQUALS));
                    filters.add(new FilterCriterion("batchId", Long.parseLong(batchId), FilterOption.EQUALS));
                    applyFilters(filters);
                }
            }
        }
        
        //refresh grid always when there is a refresh.
        refreshGrid(true);

        refreshChangeMenu();

        // Recorded after refreshChannels has used the previous value, so the next refresh compares
        // against this engine.
        lastEngineDisplayed = controller.getSymmetricEngine().getEngineName();
        onEntry = false;
    }

    /**
     * Returns the text between the first and second '=' of the first element starting with key
     * plus '='. For example, "nodeId=abc" gives "abc", and a key with an empty value throws
     * ArrayIndexOutOfBoundsException.
     */
    protected String getParam(String paramKey, Object[] params) {
        if (params != null) {
            for (Object object : params) {
                if (object instanceof String && ((String) object).startsWith(paramKey + "=")) {
                    return ((String) object).split("=")[1];
                }
            }
        }
        return null;
    }

    /**
     * Derives the menu flags from the current selection. Example: select one batch with the error
     * flag and a failed line of 5, and one OK batch without the flag. This gives batchesSelected
     * true, foundNonERBatch true, isEnabled false, canIgnore false and canIgnoreRow true. An empty
     * selection gives false for both batchesSelected and canIgnoreRow, and true for both isEnabled
     * and canIgnore.
     */
    protected void refreshChangeMenu() {
        if (!selectionInProgress) {
            Collection<IncomingBatch> selectedSet = grid.getSelectedItems();
            boolean isEnabled = true;
            boolean canIgnore = true;
            boolean foundNonERBatch = false;
            boolean batchesSelected = false;
            boolean canIgnoreRow = false;
            for (IncomingBatch batch : selectedSet) {
                batchesSelected = true;
                if (batch == null || !batch.isErrorFlag()) {
                    isEnabled = false;
                    foundNonERBatch = true;
                }
                Status status = batch.getStatus();
                if (batch == null ||
                    status.equals(Status.OK) ||
                    status.equals(Status.IG)) {
                    canIgnore = false;
                }
                if (batch.isErrorFlag() && batch.getFailedLineNumber() > 0) {
                    canIgnoreRow = true;
                }
            }
            changeMenuBar.updateMenusEnabled(batchesSelected, foundNonERBatch, canIgnoreRow, canIgnore, isEnabled, false, false);
        }
    }

    /**
     * Enum constants are singletons, so the identity check finds Status.ER objects but not the
     * string "ER".
     */
    protected boolean getParamShowErrorsOnly(Object[] statuses) {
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
        onEntry = true;
        return true;
    }

    /**
     * Keeps the channels' order and ids exactly as given, including duplicates.
     */
    protected List<String> toChannelIdList(List<NodeChannel> channels) {
        List<String> channelIds = new ArrayList<String>(channels.size());
        for (NodeChannel nodeChannel : channels) {
            channelIds.add(nodeChannel.getChannelId());
        }
        return channelIds;
    }
       
    @Override
    public void onComponentEvent(ClickEvent<MenuItem> event) {
    	// Dispatch is by the clicked item's visible text, so each branch needs the menu's label to
    	// match exactly.
    	String action = event.getSource().getText();

        boolean tableUpdated = false;

        if (action.equals("Ignore Batch")) {
            // ignoreSelectedBatch always returns false, since its work runs after confirmation and
            // refreshes the grid on its own.
            tableUpdated = ignoreSelectedBatch();
    	} else if (action.equals("Clear Batch")) {
    	    // Each batch is re-read from the service so its current status decides the action, and
    	    // only non-OK batches are deleted. One audit event covers the whole action, listing
    	    // the deleted ids comma-separated with the node of the last one deleted.
    	    Set<IncomingBatch> set = grid.getSelectedItems();
            IIncomingBatchService batchService = controller.getSymmetricEngine().getIncomingBatchService();
            String userId = controller.getConsoleUser().getUserId();
            Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
            StringBuilder batchIds = new StringBuilder();
            String targetNodeId = null;
            
            for (IncomingBatch batch : set) {
                if (batch != null) {
                    batch = batchService.findIncomingBatch(batch.getBatchId(), batch.getNodeId());
                    if (batch != null && batch.getStatus() != Status.OK) {
                        batchService.deleteIncomingBatch(batch);
                        targetNodeId = batch.getNodeId();
                        tableUpdated = true;
                        
                        //Audit Event
                        if (batchIds.length() > 0) {
                            batchIds.append(",");
                        }
                        batchIds.append(batch.getBatchId());
                    }
                }
            }
            //Audit Event
            controller.getConsoleEventService().addEvent(new ConsoleEvent(userId,
                    "Clear incoming batch", identity.getNodeId(), identity.getNodeId(), targetNodeId, batchIds.toString()));
    	} else if (action.equals("Clear Error")) {
    	    // Each batch is re-read, and only those still carrying the error flag are cleared and
    	    // saved.
    	    for (IncomingBatch batch : grid.getSelectedItems()) {
    	        if (batch != null) {
    	            batch = controller.getSymmetricEngine().getIncomingBatchService().findIncomingBatch(batch.getBatchId(), batch.getNodeId());
    	            if (batch != null && batch.isErrorFlag()) {
    	                batch.setErrorFlag(false);
    	                controller.getSymmetricEngine().getIncomingBatchService().updateIncomingBatch(batch);
    	                tableUpdated = true;
    	            }
    	        }
    	    }
        } else if (action.equals("Clear Staging")) {
            // Uses the grid's own copies of error-flagged batches to find their incoming staged
            // resources. The message reports success when at least one delete succeeds; for
            // example, one of three cleared still counts as success. tableUpdated stays false, so
            // the grid is not refreshed.
            Set<IncomingBatch> set = grid.getSelectedItems();
            final IStagingManager stagingManager = controller.getSymmetricEngine().getStagingManager();
            int clearedCount = 0;
            for (IncomingBatch batch : set) {
                if (batch != null && batch.isErrorFlag()) {
                    IStagedResource resource = stagingManager.find("incoming", batch.getStagedLocation(), batch.getBatchId());
                    if (resource != null) {
                        clearedCount += resource.delete() ? 1 : 0;
                    }
                }
            }
            notification(clearedCount > 0 ? "Staging was cleared for the selected batches."
                    : "Unable to clear staging.  A selected batch may currently be processing.");
        } else if (action.equals("Clear Table Cache")) {
            // Clears the database platform's cached table model; it does not depend on the
            // selection.
            controller.getSymmetricEngine().getDatabasePlatform().resetCachedTableModel();
            notification("Table metadata cache was cleared.");
        } else if (action.equals("Ignore Row")) {
            // Confirmation and work happen asynchronously inside ignoreSelectedRow, which
            // refreshes the grid itself.
            ignoreSelectedRow();
        }
    	
    	if (tableUpdated) {
    	    //Deselect everything so that the ignore / skip / etc don't operate on 
            //a newly unignored batch.
    	    grid.deselectAll();
    	    refreshGrid(true);
    	}
    }
    
    /**
     * Opens a confirmation dialog. On OK, a worker in an InProgressDialog runs with the background
     * refresher service, and doWork reads the grid selection at the time it runs. doUI then clears
     * the selection and forces a refresh.
     */
    protected boolean ignoreSelectedBatch() {
        
        String message = controller.getMessage("Warning: Data will be lost.\n" +
                "Ignoring a batch means the data it contains will be ignored\n" +
                "and the batch will be removed on the next purge.\n" + 
                "This will cause future issues with synchronization.\n" +
                "Are you sure?");            

        ConfirmDialog d = new ConfirmDialog(
                controller.getMessage("Confirm"),
                message,
                controller.getMessage("Ok"),
                confirmEvent -> {
                    InProgressDialog<Object> inProgressDialog = new InProgressDialog<Object>("Ignoring batches...", 
                            new InProgressDialog.InProgressWorker<Object>() {

                        @Override
                        public Object doWork() {
                            Set<IncomingBatch> set = grid.getSelectedItems();
                            
                            // The cast requires the controller to be the MainWindow, which
                            // receives the progress updates.
                            MainWindow mainWindow = (MainWindow) controller;
                            String engineName = controller.getSymmetricEngine().getEngineName();
                            int totalBatches = set.size();
                            
                            // Progress goes to the main window only for multi-batch runs: 0 of n
                            // first, then after every batch, including ones skipped as null or OK.
                            if (totalBatches > 1) {
                                mainWindow.batchIgnored(engineName, 0, totalBatches);
                            }
                            
                            IIncomingBatchService batchService = controller.getSymmetricEngine().getIncomingBatchService();
                            StringBuilder batchIds = new StringBuilder();
                            int batchNumber = 0;
                            String sourceNodeId = "";
                            for (IncomingBatch batch : set) {
                                batchNumber++;
                                if (batch != null) {
                                    batch = batchService.findIncomingBatch(batch.getBatchId(), batch.getNodeId());
                                    // A re-read batch that is now OK is left alone. Otherwise it
                                    // is marked IG, its error flag is cleared and it is saved
                                    // before any interrupts are sent.
                                    if (batch != null && batch.getStatus() != Status.OK) {
                                        log.info("Ignoring incoming batch " + batch.getBatchId());
                                        batch.setStatus(Status.IG);
                                        batch.setErrorFlag(false);
                                        batchService.updateIncomingBatch(batch);
                                        
                                        //interrupt processing batches if they were ignored
                                        List<ProcessInfo> infos = controller.getSymmetricEngine().getStatisticManager().getProcessInfos();
                                        // Local processes whose current batch id and source node
                                        // match this batch are interrupted, except initial-load
                                        // extract jobs.
                                        for (ProcessInfo info : infos) {
                                            if (info.getCurrentBatchId() == batch.getBatchId() &&
                                                    info.getSourceNodeId().equals(batch.getNodeId()) &&
                                                    !info.getProcessType().equals(ProcessType.INITIAL_LOAD_EXTRACT_JOB)) {
                                                log.info("Sending interrupt to " + info.getKey().toString());
                                                info.getThread().interrupt();
                                            }
                                        }
                                        // The batch's node is also sent a "batchstop <batchId>"
                                        // message through the remote status service.
                                        controller.getRemoteStatusService().sendMessage(
                                                batch.getNodeId(), "batchstop " + batch.getBatchId());

                                        sourceNodeId = batch.getNodeId();
                                        if (batchIds.length() > 0) {
                                            batchIds.append(",");
                                        }
                                        batchIds.append(batch.getBatchId());
                                    }
                                }
                                if (totalBatches > 1) {
                                    mainWindow.batchIgnored(engineName, batchNumber, totalBatches);
                                }
                            }

                            //Audit Event                                
                            final String userId = controller.getConsoleUser().getUserId();
                            final Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
                            controller.getConsoleEventService().addEvent(new ConsoleEvent(userId,
                                    "Ignore incoming batch", identity.getNodeId(), identity.getNodeId(), sourceNodeId, batchIds.toString()));
                            
                            return null;
                        }

                        @Override
                        public void doUI(Object data) {
                            grid.deselectAll();
                            refreshGrid(true);
                        }
                    }, controller.getBackgroundRefresherService());
                    inProgressDialog.show();
                },
                controller.getMessage("Cancel"),
                cancelEvent -> {
                }                
            );
            d.open();

        return false;
    }
    
    /**
     * On confirmation, each selected batch as held by the grid (not re-read) is handled in a
     * background worker. Its current incoming error is marked resolve-ignore and the batch is set
     * to LD with its error flag cleared. Both are saved, and an audit event records "batchId:row".
     */
    protected void ignoreSelectedRow() {
        final IDataLoaderService dataLoaderService = controller.getSymmetricEngine().getDataLoaderService();
        String message = controller.getMessage("Are you sure you want to ignore a row?\n" +
                "This will cause data loss and could lead to further synchronization errors.");            

        ConfirmDialog d = new ConfirmDialog(
                controller.getMessage("Confirm"),
                message,
                controller.getMessage("Ok"),
                confirmEvent -> {
                    InProgressDialog<Object> inProgressDialog = new InProgressDialog<Object>("Ignoring row...", 
                            new InProgressDialog.InProgressWorker<Object>() {
                        
                        @Override
                        public Object doWork() {
                            //apply 'ignore row' to all selected items
                            Set<IncomingBatch> set = grid.getSelectedItems();
                            
                            for (IncomingBatch batch : set) {
                                boolean isLoad = batch.isLoadFlag();
                                try {
                                    String rowNumber;
                                    if (isLoad) {
                                        rowNumber = String.valueOf(batch.getFailedLineNumber());
                                    } else {
                                        rowNumber = String.valueOf(batch.getFailedDataId());
                                    }
                                    IncomingError error = dataLoaderService.getCurrentIncomingError(
                                            batch.getBatchId(), batch.getNodeId());

                                    // When no current error exists, the batch is still reset to LD
                                    // and saved; only the error update is skipped.
                                    if (error != null) {
                                        error.setResolveIgnore(true);
                                    }
                                    batch.setStatus(Status.LD);
                                    batch.setErrorFlag(false);

                                    controller.getSymmetricEngine().getIncomingBatchService().updateIncomingBatch(batch);
                                    if (error != null) {
                                        controller.getSymmetricEngine().getDataLoaderService().updateIncomingError(error);
                                    }

                                    //Audit Event
                                    final String userId = controller.getConsoleUser().getUserId();
                                    final Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
                                    controller.getConsoleEventService().addEvent(new ConsoleEvent(userId,
                                            "Ignore row in incoming batch", identity.getNodeId(), identity.getNodeId(), batch.getNodeId(), 
                                            batch.getBatchId() + ":" + rowNumber));
                                    
                                } catch (Exception e) {
                                    log.error(e.getMessage(), e);
                                    notification("%s", "Failed to mark all selected rows as ignored.  Please check the log file for more details.");
                                }
                            }
                            
                            return null;
                        }
                        
                        @Override
                        public void doUI(Object data) {
                            grid.deselectAll();
                            refreshGrid(true);
                        }
                    }, controller.getBackgroundRefresherService());
                    inProgressDialog.show();
                }, 
                controller.getMessage("Cancel"),
                cancelEvent -> {
                }
                );
            d.open();
    }
    
    /**
     * Node and channel filters are kept in fields so refreshGrid and the system-channel checkbox
     * can replace their items later. The window is built on each click and pre-filled from the
     * active tags, and the status layout's shortcut toggler is wired to it.
     */
    protected void createAdvancedFilters() {
        List<AbstractFilterLayout> filters = new ArrayList<>();
        filterTags = new ArrayList<>();
        
        // Node Id
        advancedNodeFilter = new NodeIdFilterLayout("nodeId");
        filters.add(advancedNodeFilter);
        
        // Batch Id
        TextFilterLayout batchFilter = new TextFilterLayout("batchId", true);
        filters.add(batchFilter);

        // Status
        List<Object> statusValues = new ArrayList<Object>();
        // Status values are offered as names, matching the string values refreshGrid puts into its
        // status criterion.
        for (Status status : Status.values()) {
            statusValues.add(status.toString());
        }
        MultiSelectFilterLayout statusLayout = new MultiSelectFilterLayout("status", statusValues);
        filters.add(statusLayout);
        
        // Channel Id
        advancedChannelFilter = new DropDownFilterLayout("channelId");
        filters.add(advancedChannelFilter);

        // Create Time
        DateFilterLayout createFilter = new DateFilterLayout(controller, "createTime");
        filters.add(createFilter);
        
        // Last-updated time is passed separately as a dynamic filter through createDynamicFilters,
        // not with the main filter list.
        List<AbstractFilterLayout> additionalFilters = new ArrayList<>();
        // Last Update Time
        DateFilterLayout lastUpdatedFilter = new DateFilterLayout(controller, "lastUpdatedTime");
        additionalFilters.add(lastUpdatedFilter);
        
        // Advanced Filter Button
        Button advancedButton = new Button("Advanced Filter", 
                event -> {
                    AdvancedFilterWindow window = new AdvancedFilterWindow(controller, filters, this);
                    window.createDynamicFilters(additionalFilters);
                    setFilterTags(window);
                    statusLayout.setShortcutToggler((opened) -> {
                        window.toggleShortcutListener(opened);
                        });
                    window.open();
                });
        buttonLayout.add(advancedButton);
        buttonLayout.setVerticalComponentAlignment(Alignment.END, advancedButton);
    }
    
    @Override
    public void applyFilters(List<FilterCriterion> filters) {      
        if (filters.isEmpty()) { 
            setFilterAdvanced(false);
        } else { 
            // Remove all old filters
            filterList = filters;
            for (FilterTagLayout tag : filterTags) {
                buttonLayout.remove(tag);
            }
            filterTags.clear();
            
            // Create tags for all new filters
            setFilterAdvanced(true);
            //Do not display the SystemChannelFilter in the tag filters
            if (systemChannelFilter != null) {
                // filters and filterList are the same list object at this point, so removing the
                // system channel filter here also removes it from filterList. The
                // refreshGrid(true) call at the end adds it back while system channels are
                // hidden, so it stays in the query but never gets a tag.
                filters.remove(systemChannelFilter);
            }
            for (FilterCriterion filter : filters) {               
                FilterTagLayout tagLayout = new FilterTagLayout(controller, filter);
                // Removing a tag drops its criterion from filterList, rebinds the provider and
                // forces a refresh. Removing the last tag leaves advanced mode, which also clears
                // filterList.
                tagLayout.addButtonClickListerner((event) -> {
                    buttonLayout.remove(tagLayout);
                    filterTags.remove(tagLayout);
                    filterList.remove(filter);
                    
                    ConfigurableFilterDataProvider<IncomingBatch, Void, List<FilterCriterion>> dataProvider = 
                            (ConfigurableFilterDataProvider<IncomingBatch, Void, List<FilterCriterion>>)grid.getDataProvider();
                    dataProvider.setFilter(filterList);
                    grid.setItems(dataProvider);
                    
                    refreshGrid(true);
                    if (filterTags.isEmpty()) {
                        setFilterAdvanced(false);
                    }
                });
                // Tags are inserted after the refresh button and the Auto Refresh checkbox, ahead
                // of Clear Filters, in creation order.
                buttonLayout.addComponentAtIndex(2 + filterTags.size(), tagLayout);
                filterTags.add(tagLayout);
            }
            refreshGrid(true);
        }
    }
    
    /**
     * Uses the batch.screen.max.to.select parameter. With a limit of 1000, a count of 1000 reads
     * as limited to 1000 rows, while 999 reads as 999 rows returned. A limit of zero or less never
     * marks the count as limited.
     */
    private void setNumberOfRowsSelected() {
        int maxToSelect = controller.getSymmetricEngine().getParameterService().getInt("batch.screen.max.to.select");
        if (maxToSelect > 0 && count >= maxToSelect) {
            numberOfRowsSelected.setText(controller.getMessage("Limited To") + " " + 
                    count + " " + controller.getMessage("Rows Returned"));
        } else {
            numberOfRowsSelected.setText(controller.getMessage("Rows Returned") + ": " + count);
        }
    }
    
    /**
     * Either mode resets both selects to "<Any>", and each value change can fire a refresh.
     * Advanced mode hides the selects and shows Clear Filters. Simple mode also removes every tag
     * and empties filterList, and both end with a forced refresh.
     */
    protected void setFilterAdvanced(boolean isAdvanced) {
        channelsSelect.setVisible(!isAdvanced);
        channelsSelect.setValue("<Any>");
        statusSelect.setVisible(!isAdvanced);
        statusSelect.setValue("<Any>");
        clearButton.setVisible(isAdvanced);
        if (!isAdvanced) {
            for (FilterTagLayout tag : filterTags) {
                buttonLayout.remove(tag);
            }
            filterTags.clear();
            filterList.clear();
        }
        refreshGrid(true);
    }
    
    /**
     * Pre-loads a newly built filter window with the criteria of the tags currently shown.
     */
    protected void setFilterTags(AdvancedFilterWindow window) {
        for (FilterTagLayout tag : filterTags) {
            window.applyFilter(tag.getFilterCriterion());
        }
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_incoming_batches";
    }
    
    /**
     * Works on the cached page in batchList, so a fetch must have happened first. Running loads
     * are indexed by current batch id: pull and push load processes, plus transfer jobs that have
     * no end time yet. When two processes share a batch id, the later one wins. Only SE or LD
     * batches with a match get the live row count and mapped status.
     */
    protected void trackBatches() {
        List<ProcessInfo> processInfos = controller.getSymmetricEngine().getStatisticManager().getProcessInfos();
        
        Map<Long, ProcessInfo> processInfoByBatch = new HashMap<>();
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
        
        for (IncomingBatch batch : batchList) {
            ProcessInfo info = processInfoByBatch.get(batch.getBatchId());
            if (info != null && 
                    (batch.getStatus() == Status.SE || batch.getStatus() == Status.LD)) {
                batch.setProcessedRowCount(info.getCurrentDataCount());
                // The mapped Status is converted through its name back to the same constant, so
                // for example LOADING with 300 rows leaves batch 42 at LD with 300 processed.
                batch.setStatus(Status.valueOf(mapStatus(info.getStatus()).name()));
            }
        }
    }
    
    /**
     * Every active phase, from querying through acking, counts as LD. NEW, ERROR and OK map to NE,
     * ER and OK, and any other process status maps to XX.
     */
    private Status mapStatus(ProcessStatus status) {
        switch (status) {
        case NEW:
            return Status.NE;
        case QUERYING:
        case PROCESSING:
        case TRANSFERRING:
        case LOADING:
        case ACKING:
            return Status.LD;
        case ERROR:
            return Status.ER;
        case OK:
            return Status.OK;
        default:
            return Status.XX;
        }
    }

    @Override
    public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
        return null;
    }

    @Override
    public void onBackgroundUIRefresh(Object backgroundData) {
        // Ticks are skipped during bulk selection. With auto refresh on, the rebuilt provider
        // still queries the service, because autoRefresh is true; with it off, only the cached
        // page's progress overlay is updated.
        if (!this.selectionInProgress) {
        	if (autoRefresh) {
        		refreshGrid(false);
        	} else {
        		trackBatches();
        	}
        }
    }

    @Override
    public void onUIError(Throwable ex) {
    }
}
