/*
 * Abstract Vaadin panel that lists data-compare statuses in a grid and lets the user start a
 * compare through a wizard, resubmit finished compares, cancel running ones, and open per-compare
 * detail tabs. The UI is built once in init, and subclasses supply the info bar, node columns,
 * column order, status queries and the detail component. Refreshing has two phases:
 * onBackgroundDataRefresh loads data or delegates to an open detail tab, and onBackgroundUIRefresh
 * applies the result; onRefresh runs both back to back. init must run before any refresh, because
 * the refresh methods use loadTabSheet, autoRefreshOn and activeOnly without null checks. The
 * cancelledCompareStatus set is shared by the cancel button, the selection listener and the
 * progress renderer, so a row cancelled here shows as cancelled even before the store reports it.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.common.IBackgroundRefreshable;
import com.norsator.symmetric.console.model.CompareRequest;
import com.norsator.symmetric.console.model.CompareStatus;
import com.norsator.symmetric.console.model.CompareTableStatus;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.service.ICompareService;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.Icons;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.wizard.compare.CompareWizard;
import com.norsator.symmetric.console.ui.wizard.compare.CompareWizardContext;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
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
import com.vaadin.flow.function.ValueProvider;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.vaadin.ui.common.Label;
import org.norsator.vaadin.ui.common.TabSheet;
import org.norsator.vaadin.ui.common.TabbedApplicationPanel;

/**
 * Implements the grid item-click listener itself, so clicks on the details column open a detail
 * tab; the background-refresh data type is Object because it may carry either a BackgroundData or
 * whatever a detail tab returns.
 */
public abstract class AbstractComparePanel extends UIVerticalLayout implements IView, ITitled,
    IBackgroundRefreshable<Object>, ComponentEventListener<ItemClickEvent<CompareStatus>> {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Created in init; while it is null, init still has to build the UI, which keeps init from
	 * building the layout twice.
	 */
	protected Grid<CompareStatus> grid;
	
	/**
	 * When checked, refreshes load statuses through getActiveCompareStatuses instead of
	 * getAllCompareStatuses.
	 */
	protected Checkbox activeOnly;
	
	/**
	 * When unchecked, refreshes of the main grid tab load nothing and change nothing; a selected
	 * detail tab still refreshes.
	 */
	protected Checkbox autoRefreshOn;
    
	/**
	 * Index 0 is the main grid tab; every further tab is a detail tab titled "Compare ID n", and
	 * that title is used to look it up.
	 */
	protected TabbedApplicationPanel loadTabSheet;
	/**
	 * Engine name seen at the last data refresh; it starts null, so the first refresh runs the
	 * tab-closing step.
	 */
	protected String currentEngine;
	
	/**
	 * Statuses cancelled from this panel; lookups depend on CompareStatus equality, because the
	 * grid is refilled with newly loaded objects on each refresh.
	 */
	protected Set<CompareStatus> cancelledCompareStatus = new HashSet<CompareStatus>();
	public AbstractComparePanel(final IUIController controller, String title) {
	    super(controller, null, title);
	}

	@Override
	public void init() {
	    
        // The null grid marks the first call; later calls to init leave the existing layout
        // untouched.
        if (this.grid == null) {
            // Subclasses may return null to show no info bar.
            HorizontalLayout infoLayout = getInfoLayout();
            if (infoLayout != null) {
                content.addAndExpand(infoLayout);
            }
		    
    		final HorizontalLayout searchPanel = new HorizontalLayout();
    		searchPanel.setSpacing(true);
            
    		// A manual refresh runs both refresh phases at once, whatever the auto-refresh
    		// setting, but the main grid only updates if auto refresh is on.
    		Button refreshNow = UiUtils.createIconButton(Icons.REFRESH);
            refreshNow.addClickListener((event) -> {
                onRefresh();
            });
            searchPanel.add(refreshNow);
    		
            Button compareButton = new Button("Compare Data...");
            compareButton.getStyle().set("margin", "4px 16px");
            compareButton.addClickListener((event) -> {
                // The wizard gets the compare service extension point and the direction reported
                // by isFromOutgoing.
                ICompareService cs = controller.getSymmetricEngine().getExtensionService().getExtensionPoint(ICompareService.class);
                CompareWizardContext context = new CompareWizardContext();
                context.setFromOutgoing(isFromOutgoing());
                context.setCompareService(cs);
                new CompareWizard(controller, context, controller.getSymmetricEngine().getNodeId(), null, false, cs).open();
            });
            
            // Enabling needs both the compare/repair license and write privilege; the license
            // notice appears only when the license is missing, not when only the privilege is
            // missing.
            boolean validLicense = controller.getLicenseService().isCompareRepair();
            
            if (validLicense  && controller.getConsoleUser().hasPrivilegeWrite("Compare Data")) {
                compareButton.setEnabled(true);
            } else {
                compareButton.setEnabled(false);
                if (!validLicense) {
                    Span div = new Span();
                    div.setSizeUndefined();
                    div.setText("This feature is not enabled in your license key.  Please contact sales@example.com for assistance.");
                    div.setClassName("v-label-marked");
                    searchPanel.add(div);
                }
            }

            // Shown with read privilege, so a reader without write privilege sees the button
            // disabled.
            if (controller.getConsoleUser().hasPrivilegeRead("Compare Data")) {
                searchPanel.add(compareButton);
            }
            
            Span vrule = new Span();
            vrule.setClassName("vrule");
            vrule.setWidth(null);
            searchPanel.add(vrule);
            
            // Starts disabled; only the selection listener enables it.
            Button resubmitButton = new Button("Resubmit");
            resubmitButton.setEnabled(false);
            resubmitButton.addClickListener((event) -> {
                resubmitCompareRequests();
            });
            
            if (controller.getConsoleUser().hasPrivilegeRead("Compare Data")) {
                searchPanel.add(resubmitButton);
            }
            
            Button cancelButton = new Button(message("Cancel"));
            cancelButton.setEnabled(false);
            cancelButton.addClickListener((event) -> {
                // Each selected row is cancelled in the service, logged as a console event and
                // remembered locally; one refresh follows the loop if at least one row was
                // handled.
                Set<CompareStatus> selectedRows = grid.getSelectedItems();
                if (selectedRows != null && selectedRows.size() > 0) {
                    boolean refresh = false;
                    for (CompareStatus status : selectedRows) {
                        if (status != null) {
                            refresh = true;

                            ICompareService cs = controller.getSymmetricEngine().getExtensionService().getExtensionPoint(ICompareService.class);
                            cs.cancelCompareRequest(status.getSourceNodeId(), status.getCompareId(), controller.getConsoleUser().getUserId());
                            controller.getConsoleEventService().addEvent(new ConsoleEvent(
                                    controller.getConsoleUser().getUserId(), "Compare Cancelled", 
                                    controller.getSymmetricEngine().getNodeId(), status.getSourceNodeId(), status.getTargetNodeId(),
                                    "compareId=" + status.getCompareId()));
                            cancelledCompareStatus.add(status);
                        }
                    }
                    if (refresh) {
                        onRefresh();
                    }
                }
            });
            
            // Visibility follows read privilege on "Cancel", while the selection listener enables
            // the button only with write privilege on it.
            if (controller.getConsoleUser().hasPrivilegeRead("Cancel")) {
                searchPanel.add(cancelButton);
            }
            
            // The expanding empty span pushes the two checkboxes to the right edge.
            searchPanel.addAndExpand(new Span());
            activeOnly = new Checkbox("Active Only");
            // Toggling the checkbox refreshes at once, so the grid switches between all and active
            // statuses without waiting for a timer.
            activeOnly.addValueChangeListener((event) -> onRefresh());
            activeOnly.setValue(false);
            searchPanel.add(activeOnly);
            searchPanel.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, activeOnly);
            autoRefreshOn = new Checkbox(controller.getMessage("Auto Refresh"));
            autoRefreshOn.setValue(true);
            searchPanel.add(autoRefreshOn);
            searchPanel.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, autoRefreshOn);
            
            // Building the grid from the bean class adds one column per CompareStatus property;
            // the removeColumnByKey calls below drop the unwanted ones.
            grid = new Grid<CompareStatus>(CompareStatus.class);
            // Clearing before selecting makes a click select only the clicked row, even in
            // multi-select mode.
            grid.addItemClickListener((ItemClickEvent<CompareStatus> event) -> {
                grid.deselectAll();
                if (event != null && event.getItem() != null) {
                    grid.select(event.getItem());
                }
            });
            
            // A non-positive compare id means no id has been assigned yet; it shows as "?", and
            // the same test decides elsewhere whether a row has details.
            Grid.Column<CompareStatus> idColumn = grid.addColumn((ValueProvider<CompareStatus, Object>) status -> 
            {
                if (status.getCompareId() <= 0) {
                    return "?";
                } else {
                    return status.getCompareId();
                }
            });
            idColumn.setKey("id");
            idColumn.setHeader("Compare Id");
            
            Grid.Column<CompareStatus> sourceNodeColumn = grid.addColumn((ValueProvider<CompareStatus, Object>) status -> status.getSourceNodeId());
            sourceNodeColumn.setKey("sourceNode");
            sourceNodeColumn.setHeader("Source Node");
            
            Grid.Column<CompareStatus> tablesColumn = grid.addColumn((ValueProvider<CompareStatus, Object>) status -> 
            {
                // Zero requested tables displays as "?" rather than 0.
                return status.getTablesRequested() == 0 ? "?" : status.getTablesRequested();
            });
            tablesColumn.setKey("tables");
            tablesColumn.setHeader("Tables");

            // The cell is a component built by getProgress; the part name centres it.
            grid.addColumn(new ComponentRenderer<Span, CompareStatus>(status -> 
                    getProgress(status))).setHeader("Progress").setKey("progress").setPartNameGenerator(object -> "align-center");
            
            // Rows without an id and cancelled rows show no duration; otherwise the end is the
            // stored end time of a finished compare, or now. Example: created 10:00:00, still
            // running, refreshed at 10:05:30, gives 330000 ms for formatDurationFull.
            Grid.Column<CompareStatus> durationColumn = grid.addColumn((ValueProvider<CompareStatus, Object>) status -> {
               if (status.getCompareId() <= 0) {
                   return "";
               } else if (status.isCancelled()) {
                    return "";
                }
                Date startDate = status.getCreateTime();
                Date endDate = (status.isCompleted() || status.isCancelled()) && status.getEndTime() != null ? status.getEndTime() :  new Date();
                return UiUtils.formatDurationFull(endDate.getTime() - startDate.getTime());
            });
            durationColumn.setKey("duration");
            durationColumn.setHeader("Duration");
            
            // The icon is chosen in order: a coloured clickable chart for rows with an id, a plain
            // chart for cancelled rows without one, a clock with the notBefore time as tooltip
            // when the request is scheduled in the future, and otherwise an hourglass for waiting.
            Grid.Column<CompareStatus> detailsColumn = grid.addColumn(new ComponentRenderer<Icon, CompareStatus>(status -> {
                Icon icon;
                if (status.getCompareId() > 0) {
                    icon = new Icon(VaadinIcon.BAR_CHART);
                    icon.setColor("#1676F3");
                    icon.setClassName("mouse_pointer");
                } else if (status.isCancelled()) {
                    icon = new Icon(VaadinIcon.BAR_CHART);
                } else if (status.getCompareRequest() != null && status.getCompareRequest().getNotBefore() != null && status.getCompareRequest().getNotBefore().after(new Date())){
                    icon = new Icon(VaadinIcon.CLOCK);
                    icon.setTooltipText(status.getCompareRequest().getNotBefore().toString());
                } else {
                    icon = new Icon(VaadinIcon.HOURGLASS);
                }
                return icon;
            }));
            detailsColumn.setKey("details");
            detailsColumn.setHeader("Details").setPartNameGenerator(status -> "align-center");

            grid.setSizeFull();
            grid.setSelectionMode(Grid.SelectionMode.MULTI);
            grid.getColumnByKey("details").setWidth("80px");
            // Subclass columns are added before the removals and before orderColumns, so ordering
            // sees the final set.
            configureNodeColumns();
            // These bean columns are dropped; tablesRequested is shown through the custom "tables"
            // column instead.
            grid.removeColumnByKey("completed");
            grid.removeColumnByKey("cancelled");
            grid.removeColumnByKey("lastUpdateTime");
            grid.removeColumnByKey("endTime");
            grid.removeColumnByKey("errorFlag");
            grid.removeColumnByKey("tablesCompared");
            grid.removeColumnByKey("tablesRequested");
            grid.removeColumnByKey("lastUpdateBy");
            
            for (Grid.Column<CompareStatus> column : grid.getColumns()) {
                column.setResizable(true);
            }
            
            orderColumns();
            // The panel becomes a second click listener; the lambda above and onComponentEvent
            // both run on each click.
            grid.addItemClickListener(this);
            // An empty sort list leaves the grid unsorted until the first refresh applies
            // createTime descending.
            List<GridSortOrder<CompareStatus>> sortOrderList = new ArrayList<GridSortOrder<CompareStatus>>();
            grid.sort(sortOrderList);
            // An errored, unfinished row gets "marked" before the cancelled test is reached;
            // finished or plain rows get no part name.
            grid.setPartNameGenerator(status -> {
                if (status.isErrorFlag() && !status.isCompleted()) {
                    return "marked";
                } else if (status.isCancelled()) {
                    return "cancelled";
                }
                return null;
              });
            // Cancel stays enabled only if no selected row is finished, cancelled in the store or
            // cancelled here; Resubmit needs every selected row to be completed. Example: one
            // completed row plus one running row disables both buttons.
            grid.addSelectionListener(event -> {
                boolean hasItems = !grid.getSelectedItems().isEmpty();
                boolean canResubmit = hasItems && controller.getConsoleUser().hasPrivilegeWrite("Compare Data");
                
                boolean canCancel = hasItems && controller.getConsoleUser().hasPrivilegeWrite("Cancel");
                
                for (CompareStatus status : grid.getSelectedItems()) {
                    if (status.isCancelled() || cancelledCompareStatus.contains(status) ||status.isCompleted()) {
                        canCancel = false;
                    }
                    if (!status.isCompleted()) {
                        canResubmit = false;
                    }
                }
                cancelButton.setEnabled(canCancel);
                resubmitButton.setEnabled(canResubmit);
            });
            
            VerticalLayout loadsLayout = new VerticalLayout();
            loadsLayout.add(searchPanel, grid);
            loadsLayout.expand(grid);
            // The override moves the selection before removing a selected tab: to the next tab, or
            // the previous one when it was last. Example: tabs [main, A, B] with B selected; B is
            // index 2 of 3, so A becomes selected.
            this.loadTabSheet = new TabbedApplicationPanel() {
                
                private static final long serialVersionUID = 1L;

                @Override
                public void remove(TabSheet.EnhancedTab tab) {
                    int tabCount = tabList.size();
                    if (tab.isSelected()) {
                        if (tabCount > 1) {
                            int index = tabList.indexOf(tab);

                            if (index < tabCount - 1) {
                                this.tabs.setSelectedIndex(index + 1);
                            } else {
                                this.tabs.setSelectedIndex(index - 1);
                            }
                        }
                    }
                    this.tabs.remove(tab);
                    this.tabList.remove(tab);
                }
            };
            // The main tab holds the search bar and grid; onBackgroundDataRefresh never removes
            // this first tab.
            loadTabSheet.setMainTab("All Compare Statuses", new Icon(VaadinIcon.EXCHANGE), loadsLayout);
            loadTabSheet.setSizeFull();
            content.add(loadTabSheet);
            // The grow factor of 30 gives the tab sheet most of the height next to the info bar.
            content.setFlexGrow(30, loadTabSheet);
        }
    }
    
	/**
	 * May return null; init then adds no info bar.
	 */
	protected abstract HorizontalLayout getInfoLayout();
	
	/**
	 * Called after the bean columns exist and before unwanted ones are removed.
	 */
	protected abstract void configureNodeColumns();
	
	protected abstract void orderColumns();
	
    /**
     * Used when Active Only is unchecked; the result is passed to refresh, which treats null or
     * empty as an empty grid.
     */
    protected abstract List<CompareStatus> getAllCompareStatuses();

    protected abstract List<CompareStatus> getActiveCompareStatuses();
	
    /**
     * Builds the component for a detail tab from the table statuses of one compare; the tab later
     * receives both refresh phases whenever it is selected.
     */
    protected abstract TableStatusDetail getTableStatusDetail(
            List<CompareTableStatus> tableStatuses, CompareStatus compareStatus, ICompareService cs);
    
    protected abstract String getCancelPrivilege();
    
    /**
     * Passed into the wizard context when a new compare is started.
     */
    protected abstract boolean isFromOutgoing();
	
	/**
	 * Runs both phases synchronously on the calling thread; the params are ignored.
	 */
	@Override
	public void onRefresh(Object... params) {
		onBackgroundUIRefresh(onBackgroundDataRefresh(controller.getSymmetricEngine()));
	}
	
	/**
	 * Each request of each selected compare is reset and stored again as a new request, and each
	 * new request is logged; the grid refreshes once after all inserts.
	 */
	protected void resubmitCompareRequests() {
        ICompareService cs = controller.getSymmetricEngine().getExtensionService().getExtensionPoint(ICompareService.class);
        String nodeId = controller.getSymmetricEngine().getNodeId();
        Set<CompareStatus> selectedRows = grid.getSelectedItems();
        if (selectedRows != null && selectedRows.size() > 0) {
            for (CompareStatus status : selectedRows) {
                List<CompareRequest> requests = cs.findCompareRequests(status.getSourceNodeId(), status.getCompareId());
                for (CompareRequest request : requests) {
                    String eventDetail = "Resubmit compare ID " + request.getCompareId();
                    request.setCreateTime(new Date());
                    // Id 0 makes the grid treat the new request as not yet assigned, which shows
                    // "?" and an hourglass until the service gives it an id.
                    request.setCompareId(0);
                    request.setProcessed(false);
                    request.setCompleted(false);
                    request.setCancelled(false);
                    request.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    cs.insertCompareRequest(request);
                    controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Compare Requested", 
                            nodeId, nodeId, request.getTargetNodeId(), eventDetail));
                }
            }
            onRefresh();
        }
	}
    
    /**
     * Checks in order: cancelled in the store, cancelled from this panel, completed, error, not
     * yet assigned, then progress; the first three return an icon-only label.
     */
    public Span getProgress(CompareStatus s) {
        Label label = new Label();
        if (s.isCancelled()) {
            Icon icon = new Icon(VaadinIcon.BAN);
            icon.setColor("red");
            label.setLeftIcon(icon);
        } else if (cancelledCompareStatus.contains(s)) {
            Icon icon = new Icon(VaadinIcon.MINUS_CIRCLE_O);
            icon.setColor("red");
            label.setLeftIcon(icon);
        } else if (s.isCompleted() == true) {
            Icon icon = new Icon(VaadinIcon.CHECK);
            icon.setColor("green");
            label.setLeftIcon(icon);
        }else {
            if (s.isErrorFlag()) {
                Icon icon = new Icon(VaadinIcon.EXCLAMATION_CIRCLE);
                icon.setColor("red");
                label.setLeftIcon(icon);
                Span error = new Span("Error");
                error.setClassName("unhealthy");
                // An errored unfinished compare shows an icon and "Error" with no percentage.
                return new Span(new HorizontalLayout(icon, error));
            }
            // An unassigned request shows an empty label.
            if (s.getCompareId() <= 0) {
                return label;
            }
            double percent;
            String prefix;
            // Progress is tables compared over tables requested; once compared reaches requested,
            // the row reads "Finalizing" at full progress. Example: 3 of 4 gives "Comparing: 75%".
            if (s.getTablesRequested() > s.getTablesCompared()) {
                percent = ((double)s.getTablesCompared())/(double)s.getTablesRequested();
                prefix = "Comparing: ";
            } else {
                percent = 1.0;
                prefix = "Finalizing: ";
            }
            percent *= 100;
            if (Double.isNaN(percent)) {
                return label;
            }
            // The cap keeps an unfinished compare from showing 100%, so "Finalizing" shows 99%.
            if (percent >= 100) {
                percent = 99;
            }
            if (percent < 0) {
                percent = 0;
            }
            
            // The "###" pattern drops the fraction with DecimalFormat's default half-even
            // rounding. Example: 2 of 3 gives 66.67, shown as "67%".
            Span percentComplete = new Span(prefix + new DecimalFormat("###").format(percent) + "%");
            ProgressBar progressBar = new ProgressBar();
            progressBar.setWidth("180px");
            progressBar.setValue(percent / 100.0);
            return new Span(new HorizontalLayout(percentComplete, progressBar));
        }
        return label;
    }
    
	@Override
    public void onComponentEvent(ItemClickEvent<CompareStatus> event) {
        // The column check matters because only the details column opens a tab; other columns just
        // select the row.
        if (event == null || event.getItem() == null || event.getColumn() == null || grid == null) {
            return;
        }
        grid.deselectAll();
        if (event.getItem() != null) {
            grid.select(event.getItem());
            if (event.getColumn().getKey().equals("details")) {
                CompareStatus compareStatus = event.getItem();
                openDetailTab(compareStatus);
            }
        }
    }

    /**
     * Only compares with an assigned id get a tab, and an existing tab with the same title is
     * reused, so repeated clicks and refreshes add it once.
     */
    protected void openDetailTab(CompareStatus compareStatus) {
        if (compareStatus != null && compareStatus.getCompareId() > 0) {
            String name = "Compare ID " + compareStatus.getCompareId();
            if (loadTabSheet.getTab(name) == null) {
                ICompareService cs = controller.getSymmetricEngine().getExtensionService().getExtensionPoint(ICompareService.class);
                List<CompareTableStatus> tableStatuses = cs.findCompareTableStatuses(compareStatus.getSourceNodeId(), compareStatus.getCompareId());
                TableStatusDetail tableStatusDetail = getTableStatusDetail(tableStatuses, compareStatus, cs);
                tableStatusDetail.setHeight(null);
                loadTabSheet.addCloseableTab(name, new Icon(VaadinIcon.LINE_CHART), tableStatusDetail, false);
            }
        }
    }

    /**
     * Carries the loaded statuses from the data phase to the UI phase, plus the single running
     * compare, or null.
     */
    class BackgroundData {
        protected List<CompareStatus> statuses;
        protected CompareStatus activeStatus;
        
        public BackgroundData(List<CompareStatus> statuses, CompareStatus activeStatus) {
            this.statuses = statuses;
            this.activeStatus = activeStatus;
        }
        
        public List<CompareStatus> getStatuses() {
            return statuses;
        }
        
        public CompareStatus getActiveStatus() {
            return activeStatus;
        }
    }
    
    @Override
    public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
        // On an engine switch, close every tab except the main one
        if (currentEngine == null || !currentEngine.equals(engine.getEngineName())) {
            // Tabs after the first are collected while iterating and removed afterwards, so the
            // tab sheet is not changed during the iteration.
            Iterator<Component> tabIterator = loadTabSheet.iterator();
            int i = 0;
            Set<TabSheet.EnhancedTab> tabsToRemove = new HashSet<TabSheet.EnhancedTab>();
            while (tabIterator.hasNext()) {
                if (i > 0) {
                    tabsToRemove.add(loadTabSheet.getTab(i));
                }
                i ++;
                tabIterator.next();
            }
            currentEngine = engine.getEngineName();
            for (TabSheet.EnhancedTab t : tabsToRemove) {
                loadTabSheet.remove(t);
            }
        }
        
        TabSheet.EnhancedTab selectedTab = loadTabSheet.getSelectedTab();
        // While a detail tab is selected, its own data replaces the grid load, so the main grid is
        // not reloaded.
        if (selectedTab.getComponent() instanceof TableStatusDetail) {
            TableStatusDetail tableStatusDetail = (TableStatusDetail) selectedTab.getComponent();
            return tableStatusDetail.onBackgroundDataRefresh(engine);
        } else if (autoRefreshOn.getValue()) {
            List<CompareStatus> statuses = null;
            if (activeOnly.getValue()) {
                statuses = getActiveCompareStatuses();
            } else {
                statuses = getAllCompareStatuses();
            }
            CompareStatus activeStatus = null;
            int activeCount = 0;
            // activeStatus ends as the last unfinished, uncancelled status. Example: two running
            // compares give a count of 2 and a null status, so a detail tab opens automatically
            // only when exactly one compare is running.
            for (CompareStatus status : statuses) {
                if (status.isCompleted() == false && status.isCancelled() == false) {
                    activeStatus = status;
                    activeCount ++;
                }
            }
            if (activeCount > 1) {
                activeStatus = null;
            }
            return new BackgroundData(statuses, activeStatus);
        }
        // Auto refresh is off and the main tab is selected, so the UI phase receives null and does
        // nothing.
        return null;
    }

    @Override
    public void onBackgroundUIRefresh(Object backgroundData) {
        TabSheet.EnhancedTab selectedTab = loadTabSheet.getSelectedTab();
        // The selected tab is checked again, and the instanceof test ensures that only
        // BackgroundData is applied to the grid.
        if (selectedTab.getComponent() instanceof TableStatusDetail) {
            TableStatusDetail loadDetail = (TableStatusDetail) selectedTab.getComponent();
            loadDetail.onBackgroundUIRefresh(backgroundData);
        } else if (autoRefreshOn.getValue() && backgroundData instanceof BackgroundData) {
            BackgroundData data = ((BackgroundData) backgroundData);
            refresh(data);
            // openDetailTab ignores null, unassigned ids and already-open tabs, so this adds the
            // tab only once.
            openDetailTab(data.getActiveStatus());
        }
    }

	protected void refresh(BackgroundData data) {
        if (data != null && grid != null) {
            // The selection is captured first because setItems replaces the items, and it is
            // restored by selecting equal objects from the new list.
            Set<CompareStatus> selected = grid.getSelectedItems();
            List<CompareStatus> statuses = data.getStatuses();
            if (statuses != null && statuses.size() > 0 && statuses.get(0) != null) {
                Set<CompareStatus> selectedItems = grid.getSelectedItems();
                grid.setItems(statuses);
                for (CompareStatus item : selectedItems) {
                    grid.select(item);
                }
                List<GridSortOrder<CompareStatus>> sortOrderList = new ArrayList<GridSortOrder<CompareStatus>>();
                // The createTime bean column is kept, which is why it can serve as the descending
                // sort key here.
                sortOrderList.add(new GridSortOrder<CompareStatus>(grid.getColumnByKey("createTime"), SortDirection.DESCENDING));
                grid.sort(sortOrderList);
            } else if (statuses == null || statuses.size() == 0) {
                grid.setItems(new ArrayList<CompareStatus>());
            }
            // Restores the selection captured before either branch.
            for (CompareStatus item : selected) {
                grid.select(item);
            }
        }
    }
	
	/**
	 * Errors reported from a refresh are not acted on here.
	 */
	@Override
	public void onUIError(Throwable ex) {}
	
    /**
     * Leaving is allowed at once; the exit closure is not run here.
     */
    @Override
    public boolean onExit(Runnable exitClosure) {
        return true;
    }
}
