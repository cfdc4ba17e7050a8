/*
 * Shows outgoing initial loads in a grid, together with table reload requests that have no load id
 * yet, and lets the user cancel them, start a new load through a wizard, change the maximum
 * concurrent load parameter and open per-load detail tabs. Refresh runs in two phases:
 * onBackgroundDataRefresh queries the engine and packs rows and counts into an OutgoingLoadsData,
 * then onBackgroundUIRefresh hands that object to updateLoads, which repaints the summary and the
 * grid. When a detail tab is selected, both phases go to that tab instead. The manualRefresh flag
 * is set only while onRefresh runs, so user actions refresh the grid even when auto refresh is
 * unchecked. Rows with a load id of zero or less are PendingLoadStatus objects, and the column
 * renderers, the cancel action and the details click all branch on that id.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norsator.properties.DefaultParameterParser;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.ParameterConstants;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.TableReloadRequest;
import org.norsator.symmetric.model.TableReloadStatus;
import org.norsator.symmetric.service.IDataService;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.vaadin.ui.common.Label;
import org.norsator.vaadin.ui.common.TabSheet;
import org.norsator.vaadin.ui.common.TabbedApplicationPanel;

import com.norsator.symmetric.console.ui.common.AbstractScreen;
import com.norsator.symmetric.console.ui.common.ButtonIcon;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.Refreshable2;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.norsator.symmetric.console.ui.common.UiUtils;

/**
 * The screen is its own background-refresh target and its own item click listener, so the refresh
 * machinery calls the two onBackground methods and grid clicks arrive at onComponentEvent.
 */
@SuppressWarnings("serial")
public class OutgoingLoadPanel extends AbstractScreen 
        implements BackgroundRefreshable<Object>, ScreenPanel, Refreshable2, ComponentEventListener<ItemClickEvent<TableReloadStatus>> {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Shows the active-load count; updateLoads adds the successGreen class when that count reaches
     * the maximum.
     */
    protected Span summaryLabel;
    /**
     * Link button whose text is the maximum load count; clicking it opens an editor for that
     * parameter.
     */
    protected Button maxLoadsButton;
    protected Grid<TableReloadStatus> loadsGrid;
    protected Checkbox activeOnlyCheckbox;
    protected Checkbox autoRefreshCheckbox;
    protected TabbedApplicationPanel tabPanel;
    /**
     * Name of the engine the screen last loaded data for; it is null until the first data refresh,
     * and when it changes every detail tab is closed.
     */
    protected String engineName;
    
    /**
     * True only while onRefresh runs, so a user-triggered refresh gets past the auto refresh
     * checkbox in both refresh phases.
     */
    private boolean manualRefresh;
    
    /**
     * Builds the summary line, the toolbar and the grid, then makes the grid the fixed first tab
     * of tabPanel so detail tabs can be added after it. No data is loaded here; rows appear on the
     * first background or manual refresh.
     */
    public OutgoingLoadPanel(IUIController controller) {
        super(controller, null, "The following table shows initial load activity for nodes.  Select a load and press the cancel button if you need to cancel it.");

        HorizontalLayout infoComponent = new HorizontalLayout();
        infoComponent.setSpacing(false);
        
        summaryLabel = new Span();
        summaryLabel.getStyle().set("margin-right", "8px");
        infoComponent.add(summaryLabel);
        infoComponent.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, summaryLabel);
        
        maxLoadsButton = UiUtils.createLinkButton("");
        maxLoadsButton.getStyle().set("margin-bottom", "-2px");
        maxLoadsButton.addThemeVariants(ButtonVariant.LUMO_SMALL);
        maxLoadsButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) (event) -> {
            openParameterPopup();
        });
        infoComponent.add(maxLoadsButton);
        content.addAndExpand(infoComponent);
        
        HorizontalLayout searchPanel = new HorizontalLayout();
        searchPanel.setSpacing(true);
        
        Button refreshNow = UiUtils.createIconButton(ButtonIcon.REFRESH);
        refreshNow.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) (event) -> {
            onRefresh();
        });
        searchPanel.add(refreshNow);
        
        Button loadDataButton = new Button(controller.getMessage("Load Data..."));
        loadDataButton.getStyle().set("margin", "4px 16px");
        loadDataButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) (event) -> {
                // The four node lists can overlap, so they are merged through a set, which keeps
                // one copy of each node under Node's equality, and then passed to the wizard as a
                // list.
                Set<Node> nodes = new HashSet<Node>();
                INodeService nodeService = controller.getSymmetricEngine().getNodeService();
                nodes.addAll(nodeService.findNodesToPull());
                nodes.addAll(nodeService.findNodesToPushTo());
                nodes.addAll(nodeService.findNodesWhoPullFromMe());
                nodes.addAll(nodeService.findNodesWhoPushToMe());
                DataLoadWizard wizard = new DataLoadWizard(controller, null, controller.getSymmetricEngine().getNodeId(), new ArrayList<Node>(nodes), false);
                wizard.open();
        });
        // Write privilege decides whether the button works, and read privilege below decides
        // whether it is shown at all. A user with read but not write privilege sees a disabled
        // button whose tooltip names their role.
        if (controller.getConsoleUser().hasPrivilegeWrite("Load Data")) {
            loadDataButton.setEnabled(true);
        } else {
            loadDataButton.setEnabled(false);
            loadDataButton.getElement().setAttribute("title", 
                    String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Load Data")) {            
            searchPanel.add(loadDataButton);
        }
        
        Span separator = new Span();
        separator.setClassName("vrule");
        separator.setWidth(null);
        searchPanel.add(separator);
        
        Button cancelButton = new Button(message("Cancel"));
        // Starts disabled; the selection listener further down is the only place that enables it.
        cancelButton.setEnabled(false);
        cancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) (event) -> {
            Collection<TableReloadStatus> selectedRows = loadsGrid.getSelectedItems();
            if (selectedRows != null && selectedRows.size() > 0) {
                boolean refresh = false;
                for (TableReloadStatus status : selectedRows) {
                    if (status != null) {
                        refresh = true;
                        // Real loads are cancelled through the console service. Rows without a
                        // positive id can only be the PendingLoadStatus objects added by
                        // onBackgroundDataRefresh, so the cast holds, and the pending request is
                        // cancelled by rebuilding it from the row.
                        if (status.getLoadId() > 0) {
                            controller.getProConsoleService().cancelLoad(controller, status, log);
                        } else {
                            PendingLoadStatus request = (PendingLoadStatus)status;
                            controller.getSymmetricEngine().getDataService().cancelTableReloadRequest(request.toTableReloadRequest());
                        }
                    }
                }
                // Refreshes once after the loop, and only if at least one non-null row was
                // handled.
                if (refresh) {
                    onRefresh();       
                }
            }
        });
        // Without write privilege the button only gets an explanatory tooltip here. It stays
        // disabled because the selection listener checks the same privilege before enabling it.
        if (!controller.getConsoleUser().hasPrivilegeWrite("Cancel Load")) {
            cancelButton.getElement().setAttribute("title", 
                    String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Cancel Load")) {            
            searchPanel.add(cancelButton);
        }
       
        // An empty expanding span pushes the two checkboxes to the right end of the toolbar.
        searchPanel.addAndExpand(new Span());
        
        activeOnlyCheckbox = new Checkbox("Active Only");
        // Changing the filter runs a manual refresh so the grid reflects it at once, even with
        // auto refresh off.
        activeOnlyCheckbox.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Checkbox, Boolean>> & Serializable) (event) -> {
            onRefresh();     
        });
        activeOnlyCheckbox.setValue(false);
        searchPanel.add(activeOnlyCheckbox);
        searchPanel.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, activeOnlyCheckbox);

        autoRefreshCheckbox = new Checkbox(controller.getMessage("Auto Refresh"));
        // Auto refresh starts on. When it is unchecked, background ticks leave the grid as it is
        // and only onRefresh updates it.
        autoRefreshCheckbox.setValue(true);
        searchPanel.add(autoRefreshCheckbox);
        searchPanel.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, autoRefreshCheckbox);
        
        // Building the grid from the bean class creates a column for every property. Most of them
        // are removed further down; targetNodeId, startTime and fullLoad are kept alongside the
        // custom columns.
        loadsGrid = new Grid<TableReloadStatus>(TableReloadStatus.class);
        // A click replaces the whole multi-selection with the clicked row. The listener registered
        // later through this does the same and also opens detail tabs.
        loadsGrid.addItemClickListener((ComponentEventListener<ItemClickEvent<TableReloadStatus>> & Serializable) (event) -> {
            loadsGrid.deselectAll();
            if (event != null && event.getItem() != null) {
                loadsGrid.select(event.getItem());
            }
        });
        Grid.Column<TableReloadStatus> loadColumn = loadsGrid.addColumn((ValueProvider<TableReloadStatus, ?> & Serializable) (item) -> {
                TableReloadStatus load = (TableReloadStatus)item;
                // Pending rows have id -1, so this column shows the text Pending instead of a
                // number.
                return load.getLoadId() > 0 ? String.valueOf(load.getLoadId()) : "Pending";
        });
        loadColumn.setKey("load");
        loadColumn.setHeader("Load Id");
        loadsGrid.addColumn(new ComponentRenderer((SerializableFunction<TableReloadStatus, Component> & Serializable)(item) -> {
            return createProgressComponent((TableReloadStatus) item);
        })).setHeader("Progress").setKey("progress").setClassNameGenerator((SerializableFunction<TableReloadStatus, String> & Serializable)(item) -> {
            return "align-center";
        });

        // Formats counts with grouping every three digits, for example 1234567 as 1,234,567 in an
        // English locale. One instance is shared by the renderers below.
        DecimalFormat df = new DecimalFormat("###,###,###,###,###");
        Grid.Column<TableReloadStatus> batchesColumn = loadsGrid.addColumn(new ComponentRenderer((SerializableFunction<TableReloadStatus, Button> & Serializable)(item) -> {
            TableReloadStatus load = (TableReloadStatus) item;
            // The label reads loaded of total batches, for example 3 of 12. Clicking it opens the
            // Outgoing Batches view filtered by this load id, and does nothing for pending rows.
            Button button = new Button(
                df.format(load.getTotalBatchLoaded()) + " of "
                    + df.format(load.getTotalBatchCount()),
                (ComponentEventListener<ClickEvent<Button>> & Serializable) (event) -> {
                    int loadId = load.getLoadId();
                    if (loadId > 0) {
                        controller.goToView(controller.getMessage("Manage"), controller.getMessage("Outgoing Batches"), "loadId=" + loadId);
                    }
                });
            button.addThemeName("small");
            button.getStyle().set("margin", "0");
            return button;
        }));
        batchesColumn.setKey("batches");
        batchesColumn.setHeader("Batches");
        batchesColumn.setClassNameGenerator((SerializableFunction<TableReloadStatus, String> & Serializable)(item) -> {
            return "align-center";
        });
        
        Grid.Column<TableReloadStatus> tablesColumn = loadsGrid.addColumn((ValueProvider<TableReloadStatus, ?> & Serializable) (item) -> {
                TableReloadStatus load = (TableReloadStatus)item;
                return load.getLoadId() > 0 ? String.valueOf(load.getTableCount()) : "";
        });
        tablesColumn.setKey("tables");
        tablesColumn.setHeader("Tables");
       
        Grid.Column<TableReloadStatus> rowsColumn = loadsGrid.addColumn((ValueProvider<TableReloadStatus, ?> & Serializable) (item) -> {
                TableReloadStatus load = (TableReloadStatus)item;
                // Completed loads show only the rows loaded, while running loads show progress,
                // for example 500 of 2,000. Pending rows are blank.
                if (load.getLoadId() > 0)
                    return load.isCompleted() ?  df.format(load.getRowsLoaded()) : df.format(load.getRowsLoaded()) + " of " + df.format(load.getRowsCount());
                else
                    return "";
        });        
        rowsColumn.setKey("rows");
        rowsColumn.setHeader("Rows");
              
        Grid.Column<TableReloadStatus> durationColumn = loadsGrid.addColumn((ValueProvider<TableReloadStatus, ?> & Serializable) (item) -> {
                TableReloadStatus load = (TableReloadStatus)item;
                // Pending rows are created with id -1, so they get no duration. For other rows a
                // missing end time means the load is still running, and the duration runs up to
                // now.
                if (load.getLoadId() == -1) {
                    return "";
                } else {
                    Date startDate = load.getStartTime();
                    Date endDate = load.getEndTime() == null ? new Date() : load.getEndTime();                
                    return UiUtils.formatDurationFull(endDate.getTime() - startDate.getTime());
                }
        });        
        durationColumn.setKey("duration");
        durationColumn.setHeader("Duration");
        
        Grid.Column<TableReloadStatus> detailsColumn = loadsGrid.addColumn(new ComponentRenderer((SerializableFunction<TableReloadStatus, Icon> & Serializable)(item) -> { 
            Icon icon = null;
            TableReloadStatus load = (TableReloadStatus) item;
            // The search icon marks rows that can open a detail tab. Pending rows get an
            // hourglass, and clicking them opens nothing.
            if (load.getLoadId() > 0) {
                icon = new Icon(VaadinIcon.SEARCH);
            } else {
                icon = new Icon(VaadinIcon.HOURGLASS);
            }
            icon.setClassName("mouse_pointer");
            return icon;
        }));
        detailsColumn.setKey("details");
        detailsColumn.setHeader("Details").setClassNameGenerator((SerializableFunction<TableReloadStatus, String> & Serializable)(item) -> {
            return "align-center";
        });
        
        Grid.Column<TableReloadStatus> loadIdColumn = loadsGrid.getColumnByKey("load");
        // pending loads (no load id yet) sort after loads that have an id
        loadIdColumn.setComparator((Comparator<TableReloadStatus>) (o1, o2) -> {
            // When exactly one of the two rows is pending, that row is the greater. Otherwise the
            // ids compare numerically: 5 against -1 gives -1, and 3 against 7 gives -1. The grid
            // reverses the comparator for the descending sort applied below, so pending rows then
            // appear at the top, above the highest load id.
            if (((o1.getLoadId() <= 0) ^ (o2.getLoadId() <= 0))) {
                return o1.getLoadId() <= 0 ? 1 : -1;
            } else {
                return (o1.getLoadId() > o2.getLoadId()) ? 1 : (o1.getLoadId() == o2.getLoadId()) ? 0 : -1;
            }
        });

        loadsGrid.setSizeFull();
        // Multi selection lets several loads be cancelled in one click, although an item click
        // narrows the selection back to one row.
        loadsGrid.setSelectionMode(Grid.SelectionMode.MULTI);
        loadsGrid.getColumnByKey("details").setWidth("80px");
        // Removes the generated property columns that are either not shown or replaced by the
        // custom columns above.
        loadsGrid.removeColumnByKey("sourceNodeId");
        loadsGrid.removeColumnByKey("loadId");
        loadsGrid.removeColumnByKey("endTime");
        loadsGrid.removeColumnByKey("startDataBatchId");
        loadsGrid.removeColumnByKey("endDataBatchId");
        loadsGrid.removeColumnByKey("setupBatchCount");
        loadsGrid.removeColumnByKey("dataBatchCount");
        loadsGrid.removeColumnByKey("rowsLoaded");
        loadsGrid.removeColumnByKey("tableCount");
        loadsGrid.removeColumnByKey("finalizeBatchCount");
        loadsGrid.removeColumnByKey("setupBatchLoaded");
        loadsGrid.removeColumnByKey("dataBatchLoaded");
        loadsGrid.removeColumnByKey("finalizeBatchLoaded");
        loadsGrid.removeColumnByKey("totalBatchCount");
        loadsGrid.removeColumnByKey("totalBatchLoaded");
        loadsGrid.removeColumnByKey("lastUpdatedBy");
        loadsGrid.removeColumnByKey("errorFlag");
        loadsGrid.removeColumnByKey("sqlState");
        loadsGrid.removeColumnByKey("sqlCode");
        loadsGrid.removeColumnByKey("sqlMessage");
        loadsGrid.removeColumnByKey("rowsCount");
        loadsGrid.removeColumnByKey("completed");
        loadsGrid.removeColumnByKey("cancelled");
        loadsGrid.removeColumnByKey("lastUpdateTime");
        
        for (Grid.Column<TableReloadStatus> column : loadsGrid.getColumns()) {
            column.setResizable(true);
        }
        
        // Puts details first and the identifying columns before the progress figures. The keys
        // named here are the ones still present after the removals above.
        loadsGrid.setColumnOrder(loadsGrid.getColumnByKey("details"),
                loadsGrid.getColumnByKey("load"),
                loadsGrid.getColumnByKey("targetNodeId"),
                loadsGrid.getColumnByKey("tables"),
                loadsGrid.getColumnByKey("rows"),
                loadsGrid.getColumnByKey("progress"),
                loadsGrid.getColumnByKey("batches"),
                loadsGrid.getColumnByKey("startTime"),
                loadsGrid.getColumnByKey("duration"),   
                loadsGrid.getColumnByKey("fullLoad"));
                
        // Registers this screen's onComponentEvent, which forwards to onItemClick for the
        // details-tab behaviour.
        loadsGrid.addItemClickListener(this);
       
        List<GridSortOrder<TableReloadStatus>> sortOrderList = new ArrayList<GridSortOrder<TableReloadStatus>>();
        // The default sort is load id descending, so the newest loads come first. updateLoads
        // reapplies this sort after each reload.
        sortOrderList.add(new GridSortOrder<TableReloadStatus>(loadIdColumn, SortDirection.DESCENDING));
        loadsGrid.sort(sortOrderList);
        
        loadsGrid.getColumnByKey("targetNodeId").setHeader("Target Node");
        loadsGrid.getColumnByKey("startTime").setHeader("Created");
        
        loadsGrid.setClassNameGenerator((SerializableFunction<TableReloadStatus, String> & Serializable) (item) -> {
                TableReloadStatus load = (TableReloadStatus)item;
                // The error flag is checked first, so a row that is both in error and cancelled is
                // styled as marked.
                if (load.isErrorFlag()) {
                    return "marked";
                } else if (load.isCancelled()) {
                    return "cancelled";
                } else {
                    return null;
                }
        });
        
        loadsGrid.addSelectionListener((SelectionListener<Grid<TableReloadStatus>, TableReloadStatus> & Serializable) (event)-> {
            // Cancel is enabled only for a user with write privilege and a non-empty selection in
            // which no row is cancelled or completed. One finished row in the selection disables
            // it.
            if (controller.getConsoleUser().hasPrivilegeWrite("Cancel Load") && !loadsGrid.getSelectedItems().isEmpty()) {
                for (TableReloadStatus status : loadsGrid.getSelectedItems()) {
                    if (status.isCancelled() || status.isCompleted()) {
                        cancelButton.setEnabled(false);
                        return;
                    }
                }
                cancelButton.setEnabled(true);
            } else {
                cancelButton.setEnabled(false);
            }
        });
       
        VerticalLayout loadsLayout = new VerticalLayout();
        loadsLayout.add(searchPanel, loadsGrid);
        loadsLayout.expand(loadsGrid);

        // This anonymous subclass changes tab removal. Closing the selected tab first selects the
        // tab to its right, or the one to its left when it was last, and then removes it from both
        // tabs and tabList.
        tabPanel = new TabbedApplicationPanel() {
            
            private static final long serialVersionUID = 1L;

            // select a neighbouring tab before removing the selected one
            @Override
            public void remove(TabSheet.EnhancedTab tab) {
                int tabCount = tabList.size();
                // With one tab there is no neighbour, so it is removed without changing the
                // selection. Example with three tabs: closing selected index 1 selects index 2,
                // and closing selected index 2 selects index 1.
                if (tab.isSelected() && tabCount > 1) {
                    int index = tabList.indexOf(tab);
                    if (index < tabCount - 1) {
                        tabs.setSelectedIndex(index+1);
                    } else {
                        tabs.setSelectedIndex(index-1);
                    }
                }
                tabs.remove(tab);
                tabList.remove(tab);
            }
        };
        // The main tab holds the toolbar and the grid. Detail tabs are added after it, which is
        // why the data refresh keeps index 0 when it closes tabs.
        tabPanel.setMainTab("All Loads", new Icon(VaadinIcon.EXCHANGE), loadsLayout);
        tabPanel.setSizeFull();
        content.add(tabPanel);
        content.setFlexGrow(30.0, tabPanel);
    }
    
    /**
     * Builds the Progress cell: a ban icon for cancelled loads, a check for completed ones, and
     * otherwise a phase label with a progress bar. Cancelled is tested first, so a load that is
     * both cancelled and completed shows the ban.
     */
    public Span createProgressComponent(TableReloadStatus r) {
        Span component = null;
        Label label = new Label();
        component = label;
        if (r.isCancelled()) {
            label.setLeftIcon(VaadinIcon.BAN);            
        } else if (r.isCompleted()) {
            label.setLeftIcon(VaadinIcon.CHECK);
        } else {
            double percent = 0D;
            String prefix = null;
            // The phase is chosen from batch counts: setup while setup batches remain and no data
            // batch has loaded, then data while data batches remain, else finalize. Example: setup
            // 1 of 4 with data 0 gives Initializing: 25%.
            if ((r.getSetupBatchLoaded() < r.getSetupBatchCount()) && (r.getDataBatchLoaded() == 0)) {
                percent = ((double)r.getSetupBatchLoaded()/(double)r.getSetupBatchCount());
                prefix = "Initializing: ";
            } else if  (r.getDataBatchLoaded() < r.getDataBatchCount()) {
                percent = ((double)r.getDataBatchLoaded()/(double)r.getDataBatchCount());
                prefix = "Loading: ";
            } else {
                percent = ((double)r.getFinalizeBatchLoaded()/(double)r.getFinalizeBatchCount());
                prefix = "Finalizing: ";
            }
            percent = percent * 100;
            // A 0/0 division gives NaN, for example on a pending row whose counts are all zero,
            // and the cell is then an empty label. A positive count divided by zero gives
            // infinity, which the cap below turns into 99.
            if (Double.isNaN(percent)) {
                return component;
            } else {
                // The display never reaches 100% for a load not yet marked completed; only the
                // completed branch stands for finished.
                if (percent >= 100) {
                    percent = 99;
                }
            }
            // The pattern ### rounds to a whole number, so 66.7 shows as 67.
            Span percentComplete = new Span(prefix + new DecimalFormat("###").format(percent) + "%");
            ProgressBar progressBar = new ProgressBar();
            progressBar.setWidth("180px");
            // ProgressBar takes a value from 0 to 1, so the capped percentage is scaled back down.
            progressBar.setValue(percent/100);
            component = new Span(new HorizontalLayout(percentComplete, progressBar));
        }
        return component;
    }
    
    /**
     * Makes the clicked row the only selection. When the click lands in the details column on a
     * real load, it also opens an OutgoingLoadDetails tab titled with the load id. Clicks on
     * pending rows or other columns only change the selection.
     */
    public void onItemClick(ItemClickEvent<TableReloadStatus> event) {
        if (event != null && event.getItem() != null && event.getColumn() != null && loadsGrid != null) {
            loadsGrid.deselectAll();
            if (event.getItem() != null) {
                loadsGrid.select(event.getItem());
                if (event.getColumn().getKey().equals("details")) {
                    TableReloadStatus loadSummary = (TableReloadStatus)event.getItem();
                    if (loadSummary.getLoadId() > 0) {
                        OutgoingLoadDetails loadDetail = new OutgoingLoadDetails(controller, loadSummary);
                        loadDetail.setHeight(null);
                        tabPanel.addCloseableTab("Load " + loadSummary.getLoadId(), new Icon(VaadinIcon.LINE_CHART), loadDetail, false);
                    }
                }
            }
        }
    }
    
    /**
     * Gathers data for a refresh without touching the grid. A change of engine, including the
     * first call when engineName is null, first closes every detail tab. If a detail tab is
     * selected, that tab is refreshed and null is returned. Otherwise an OutgoingLoadsData is
     * returned when auto refresh is on or a manual refresh is running, and null when neither
     * holds.
     */
    @Override
    public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
        // close all detail tabs when the engine changes
        if (engineName == null || !engineName.equals(engine.getEngineName())) {
            Iterator<Component> tabIterator = tabPanel.iterator();
            int index = 0;
            
            Set<TabSheet.EnhancedTab> tabsToRemove = new HashSet<TabSheet.EnhancedTab>();
            while(tabIterator.hasNext()) {
                // Index 0 is the main All Loads tab, which this loop never collects.
                if (index > 0) {
                    tabsToRemove.add(tabPanel.getTab(index));
                }
                index++;
                tabIterator.next();
            }
            
            engineName = engine.getEngineName();
            
            // Tabs are collected first and removed only after the loop, so removals do not disturb
            // the iteration over tabPanel.
            for (TabSheet.EnhancedTab tab : tabsToRemove) {
                tabPanel.remove(tab);
            }
        } 
        
        TabSheet.EnhancedTab selectedTab = tabPanel.getSelectedTab();
        if (selectedTab.getComponent() instanceof OutgoingLoadDetails) {
            OutgoingLoadDetails loadDetail = (OutgoingLoadDetails)selectedTab.getComponent();
            loadDetail.onBackgroundDataRefresh(engine);
        } else if (manualRefresh || autoRefreshCheckbox.getValue()) {
            IDataService dataService = engine.getDataService();
            
            List<TableReloadStatus> loads = null;
            int activeLoadCount = 0;
            if (activeOnlyCheckbox.getValue()) {
                loads = dataService.getActiveTableReloadStatus();
                // With the active filter every returned row counts as active; otherwise a row
                // counts as active when it is neither cancelled nor completed.
                activeLoadCount = loads.size();
            } else {
                loads = dataService.getTableReloadStatus();
                
                for (TableReloadStatus load : loads) {
                    if (!load.isCancelled() && !load.isCompleted()) {
                        activeLoadCount++;
                    }
                }
            }
            
            IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
            // The maximum comes from the parameter, defaulting to 20, and updateLoads shows it as
            // the link button text.
            int maxLoadCount = parameterService.getInt("initial.load.extract.thread.per.server.count", 20);
            
            Node identity = engine.getNodeService().findIdentity();
            List<TableReloadRequest> requests = engine.getDataService().getTableReloadRequestToProcess(identity.getNodeId());
            // Requests are deduplicated before conversion, so several requests with the same
            // source, target and create time give one pending row.
            removeDuplicateRequests(requests);
            
            // requests without a load id are shown as pending loads
            for (TableReloadRequest request : requests) {
                // Only requests without a load id become rows. They are appended to the service's
                // list after the active count was taken, so pending rows never add to that count.
                if (request.getLoadId() <= 0) {
                    PendingLoadStatus status = new PendingLoadStatus();
                    status.setSourceNodeId(request.getSourceNodeId());
                    status.setTargetNodeId(request.getTargetNodeId());
                    status.setTriggerId(request.getTriggerId());
                    status.setRouterId(request.getRouterId());
                    status.setStartTime(request.getCreateTime());
                    // The value -1 marks the row as pending for the renderers, the duration column
                    // and the cancel action.
                    status.setLoadId(-1);
                    loads.add(status);
                }
            }
            
            return new OutgoingLoadsData(loads, activeLoadCount, maxLoadCount);
        }
        return null;
    }
    
    /**
     * Removes, in place through the iterator, each request whose requestHash has already been
     * seen. The first request of each group stays, and list order is kept.
     */
    protected void removeDuplicateRequests(List<TableReloadRequest> requests) {
        // filter out duplicate load requests
        HashSet<Integer> requestHashes = new HashSet<Integer>();
        Iterator<TableReloadRequest> it = requests.iterator();
        while (it.hasNext()) {
            TableReloadRequest request = it.next();
            int hashCode = requestHash(request);
            if (requestHashes.contains(hashCode)) {
                it.remove();
            } else {
                requestHashes.add(hashCode);
            }
        }
    }
    
    /**
     * Combines source node id, target node id and create time with the prime 47: res = 47 +
     * h(source), then res = 47*res + h(target), then res = 47*res + h(time). Trigger and router
     * ids are not included, so requests that differ only in those count as duplicates. Int
     * overflow simply wraps.
     */
    protected int requestHash(TableReloadRequest tableReloadRequest) {
        int prime = 47;

        int res = prime + tableReloadRequest.getSourceNodeId().hashCode();
        res = prime * res + tableReloadRequest.getTargetNodeId().hashCode();
        res = prime * res + tableReloadRequest.getCreateTime().hashCode();
        return res;
    }

    /**
     * The UI phase passes the data to the selected detail tab if one is open. Otherwise it applies
     * the data to the grid under the same auto refresh or manual refresh condition that governs
     * the data phase.
     */
    @Override
    public void onBackgroundUIRefresh(Object backgroundData) {
        TabSheet.EnhancedTab selectedTab = tabPanel.getSelectedTab();
        if (selectedTab.getComponent() instanceof OutgoingLoadDetails) {
            OutgoingLoadDetails loadDetail = (OutgoingLoadDetails)selectedTab.getComponent();
            loadDetail.onBackgroundUIRefresh(backgroundData);
        } else if (manualRefresh || autoRefreshCheckbox.getValue()) {
            // The cast holds because, with no detail tab selected, the data phase returns an
            // OutgoingLoadsData or null under this same condition.
            updateLoads((OutgoingLoadsData)backgroundData);
        }
    }
    
    /**
     * Null data, which is returned when refresh is skipped, leaves the summary and the grid
     * unchanged.
     */
    protected void updateLoads(OutgoingLoadsData data) {
        
        if (data != null) {
            summaryLabel.setText("There are " + data.getActiveLoadCount() + " outgoing loads active out of a maximum of: ");
            maxLoadsButton.setText(String.valueOf((data.getMaxLoadCount())));
            // Green styling marks that active loads have reached the maximum, for example 20 of
            // 20.
            if (data.getActiveLoadCount() >= data.getMaxLoadCount()) {
                summaryLabel.addClassName("successGreen");
            } else {
                summaryLabel.removeClassName("successGreen");
            }
            
            if (loadsGrid != null) {
                // The selection is captured before setItems, which drops the current selection,
                // and restored afterwards by selecting the same item objects again.
                Set<TableReloadStatus> selected = loadsGrid.getSelectedItems();
                List<TableReloadStatus> loads = data.getLoads();
                // A non-empty list replaces the items, and the load-id sort is reapplied. A null
                // or empty list clears the grid. A list whose first element is null matches
                // neither branch, so the grid keeps its previous rows.
                if (loads != null && loads.size() > 0 && loads.get(0) != null) {
                    Set<TableReloadStatus> selectedItems = loadsGrid.getSelectedItems();
                    loadsGrid.setItems(loads);
                    for (TableReloadStatus item : selectedItems) {
                        loadsGrid.select(item);
                    }
                    List<GridSortOrder<TableReloadStatus>> sortOrderList = new ArrayList<GridSortOrder<TableReloadStatus>>();
                    sortOrderList.add(new GridSortOrder<TableReloadStatus>(loadsGrid.getColumnByKey("load"), SortDirection.DESCENDING));
                    loadsGrid.sort(sortOrderList);
                } else if (loads == null || loads.size() == 0) {
                    loadsGrid.setItems(new ArrayList<>());
                }
                // Selects the rows captured before the update a second time, after both branches
                // above.
                for (TableReloadStatus item : selected) {
                    loadsGrid.select(item);
                }
            }
        }
    }
    
    /**
     * Opens an editor for the maximum load parameter. On a registration server, or when the client
     * config parameter is true, the value is edited for ALL external ids and node groups;
     * otherwise it is scoped to this node's external id and node group. A saved change triggers a
     * manual refresh, so the summary shows the new maximum.
     */
    protected void openParameterPopup() {
        
        IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
        // The value is compared ignoring case; any other value, including the default false, turns
        // client config off.
        boolean clientConfig =  parameterService.getString("console.auth.config.client", "false").equalsIgnoreCase("true") ? true : false;
        boolean server = parameterService.isRegistrationServer();
        String externalId = null;
        String nodeGroupId = null;
        if (server || (!server && clientConfig)) {
            externalId = "ALL";
            nodeGroupId = "ALL";
        } else {
            externalId = parameterService.getExternalId();
            nodeGroupId = parameterService.getNodeGroupId();
        }
        
        Map<String, DefaultParameterParser.ParameterMetaData> map = ParameterConstants.getParameterMetaData();       
        DefaultParameterParser.ParameterMetaData param = map.get("initial.load.extract.thread.per.server.count");

        ParameterEditPopup popup = new ParameterEditPopup(controller, param, externalId, nodeGroupId) {
            private static final long serialVersionUID = 1L;
            @Override
            public void onParametersChanged(TypedProperties oldParams, TypedProperties newParams) {
                OutgoingLoadPanel.this.onRefresh();
            }
            
        };
        popup.open();        
    }

    /**
     * UI errors are ignored by this screen.
     */
    @Override
    public void onUIError(Throwable ex) {
        
    }

    /**
     * Returns true without running exitClosure, so this screen never blocks leaving.
     */
    @Override
    public boolean onExit(Runnable exitClosure) {
        return true;
    }

    @Override
    public String getTitleKey() {
        return "Outgoing Loads";
    }
    
    /**
     * Runs both refresh phases synchronously on the calling thread with manualRefresh set, so they
     * run even when auto refresh is unchecked. The finally block resets the flag even if the
     * refresh throws, so later background ticks honour the checkbox again.
     */
    @Override
    public void onRefresh(Object... params) {
        manualRefresh = true;
        try {
            onBackgroundUIRefresh(onBackgroundDataRefresh(controller.getSymmetricEngine()));
        } finally {
            manualRefresh = false;
        }
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_outgoing_loads";
    }

    /**
     * Item click events from the registration made in the constructor arrive here.
     */
    @Override
    public void onComponentEvent(ItemClickEvent<TableReloadStatus> event) {
        onItemClick(event);
    }
    
    /**
     * A grid row for a reload request that has no load id yet. It holds the trigger and router ids
     * copied from the request, so the cancel action can rebuild that request.
     */
    class PendingLoadStatus extends TableReloadStatus {
        
        protected String triggerId;
        
        protected String routerId;
        
        /**
         * Rebuilds a request from the inherited node ids and start time plus the trigger and
         * router ids. The start time was set from the request's create time, so the create time
         * carries through unchanged.
         */
        public TableReloadRequest toTableReloadRequest() {
            TableReloadRequest request = new TableReloadRequest();
            request.setSourceNodeId(sourceNodeId);
            request.setTargetNodeId(targetNodeId);
            request.setTriggerId(triggerId);
            request.setRouterId(routerId);
            request.setCreateTime(startTime);
            return request;
        }

        public String getTriggerId() {
            return triggerId;
        }

        public void setTriggerId(String triggerId) {
            this.triggerId = triggerId;
        }

        public String getRouterId() {
            return routerId;
        }

        public void setRouterId(String routerId) {
            this.routerId = routerId;
        }             
    }
    
    /**
     * Carries one refresh's results from the data phase to updateLoads: the rows, including
     * pending ones, the active count and the maximum.
     */
    class OutgoingLoadsData {
        
        protected List<TableReloadStatus> loads;
        
        protected int activeLoadCount;
        
        protected int maxLoadCount;
        
        public OutgoingLoadsData(List<TableReloadStatus> loads, int activeLoadCount, int maxLoadCount) {
            this.loads = loads;
            this.activeLoadCount = activeLoadCount;
            this.maxLoadCount = maxLoadCount;
        }

        public List<TableReloadStatus> getLoads() {
            return loads;
        }

        public int getActiveLoadCount() {
            return activeLoadCount;
        }

        public int getMaxLoadCount() {
            return maxLoadCount;
        }
    }
}
