/*
 * Shows the progress and results of one table-comparison run between a source node and a target
 * node, as six dashboard panels: an overview, a pie chart, a summary, and pending, active and
 * completed table grids. The constructor looks up the compare request, builds every panel once,
 * then calls refreshData and refreshUI. refreshData asks the compare service for the run status
 * and table statuses, optionally rewrites repaired tables as matched, and sorts them into pending,
 * active and completed lists held in fields. refreshUI then pushes those lists into the grids, the
 * summary spans, the chart and the count headers. The text of repairShownSpan works as a toggle
 * read by both steps, and background refresh repeats the same data-then-UI order.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.common.IBackgroundRefreshable;
import com.norsator.symmetric.console.model.CompareRequest;
import com.norsator.symmetric.console.model.CompareStatus;
import com.norsator.symmetric.console.model.CompareTableStatus;
import com.norsator.symmetric.console.service.ICompareService;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.NoticeDialog;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.screen.dashboard.AbstractDashboardPanel;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.Grid.Column;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.TableReloadStatus;
import org.norsator.symmetric.statistic.ChannelStats;
import org.norsator.vaadin.ui.common.Label;
import org.vaadin.addons.chartjs.ChartJs;
import org.vaadin.addons.chartjs.config.PieChartConfig;
import org.vaadin.addons.chartjs.data.PieDataset;

/**
 * Implements the background-refresh hooks by routing them to refreshData and refreshUI, so
 * periodic updates and the repair toggle share one update path.
 */
public class TableStatusDetail extends UIVerticalLayout implements IView, ITitled, IBackgroundRefreshable<Object> {

    private static final long serialVersionUID = 1L;
    
    /**
     * Pixel height given to the single row Div in buildDetail; each grid inside it is fixed at
     * 300px on its own.
     */
    private int row2Height = 331;
        
    /**
     * Replaced on every refreshData call, so the list passed to the constructor is overwritten
     * before anything is shown.
     */
    private List<CompareTableStatus> allStatuses;
    /**
     * Reloaded from the service on every refreshData; the overview end time and the summary colour
     * rules read its completed flag.
     */
    private CompareStatus status;
    /**
     * First compare request found for this run, or null when none exists; several checks treat
     * null the same as a request with every option enabled.
     */
    private CompareRequest request;
    private Span endTimeValue = new Span();
    /**
     * Its text is the repair-view state: "After Repair" or "Before Repair" when the repair row is
     * built, otherwise empty, which keeps refreshData and getMatchLabel on their non-repair paths.
     */
    private Span repairShownSpan = new Span();
    
    private Label matchedTables = null;
    private Label failedTables = null;
    private Label ignoredTables = null;
    private Label rowsMatched = null;
    private Label rowsDifferent = null;
    private Label rowsMissing = null;
    private Label rowsExtra = null;
    
    /**
     * The "?" placeholders stay visible only until the first refreshSummary call.
     */
    private Span matchedTablesSpan = new Span("?");
    private Span failedTablesSpan = new Span("?");
    private Span ignoredTablesSpan = new Span("?");
    private Span rowsMatchedSpan = new Span("?");
    private Span rowsDifferentSpan = new Span("?");
    private Span rowsMissingSpan = new Span("?");
    private Span rowsExtraSpan = new Span("?");
    
    private Span rowsSummary = new Span("");
    private Span rowProgressSpan = new Span("");
    
    /**
     * Shared by the chart config and refreshProgressChart; its slices must stay in the label order
     * set in buildProgressChart.
     */
    private PieDataset progressDataSet = new PieDataset();
    /**
     * This first instance is replaced by buildProgressChart before the chart is placed in any
     * layout.
     */
    private ChartJs progressChart = new ChartJs();
    private Div row2;
    
    private Span pendingCountSpan = new Span("0");
    private Grid<CompareTableStatus> pendingGrid = new Grid<CompareTableStatus>(CompareTableStatus.class);
    /**
     * Staging lists filled by refreshData and handed to the grids only in refreshUI, keeping data
     * loading apart from component updates.
     */
    private List<CompareTableStatus> pendingGridList = new ArrayList<CompareTableStatus>();
    private Integer pendingTableCount = 0;
    
    private Span activeCountSpan = new Span("0");
    private Grid<CompareTableStatus> activeGrid = new Grid<CompareTableStatus>(CompareTableStatus.class);    
    private List<CompareTableStatus> activeGridList = new ArrayList<CompareTableStatus>();
    private Integer activeTableCount = 0;
    
    private Span completedCountSpan = new Span("0");
    private Grid<CompareTableStatus> completedGrid = new Grid<CompareTableStatus>(CompareTableStatus.class);    
    private List<CompareTableStatus> completedGridList = new ArrayList<CompareTableStatus>();
    private Integer completedTableCount = 0;
    
    private ICompareService compareService;    

    /**
     * The order matters: request must be found before buildDetail, because the overview and
     * completed-grid builders read it, and the grids and spans must exist before the first
     * refreshUI.
     */
    public TableStatusDetail(final IUIController controller, CompareStatus compareStatus, 
            List<CompareTableStatus> statuses, ICompareService compareService) {
        
        super(controller, null, "Compare Details");
        this.compareService = compareService;
        this.allStatuses = statuses;
        this.status = compareStatus;
        
        this.setPadding(false);
        this.setSpacing(false);
        this.addClassName("mt-2");
        this.addClassName("pt-2");
        this.setSizeFull();
        
        matchedTables = new Label(VaadinIcon.MINUS,"Tables Matched");
        matchedTables.setWidth("50%");
        failedTables = new Label(VaadinIcon.MINUS,"Tables Failed");
        failedTables.setWidth("50%");
        ignoredTables = new Label(VaadinIcon.MINUS,"Tables Ignored");
        rowsMatched = new Label(VaadinIcon.MINUS,"Rows Matched");
        rowsDifferent = new Label(VaadinIcon.MINUS,"Rows Different");
        rowsMissing = new Label(VaadinIcon.MINUS,"Rows Missing");
        rowsExtra = new Label(VaadinIcon.MINUS,"Rows Extra");
        
        List<CompareRequest> requests = compareService.findCompareRequests(status.getSourceNodeId(), status.getCompareId());
        // A null or empty result leaves request null; any further requests after the first are
        // ignored.
        if (requests != null && requests.size() > 0) {
            request = requests.get(0);
        }
        
        // Java evaluates the receiver content before calling buildDetail, so the detail goes into
        // the layout held before buildLoadDetailPanel reassigns content; the setSizeFull on the
        // next line then acts on the content of the last panel built.
        content.add(buildDetail(status));
        content.setSizeFull();
        
        // Loads fresh statuses from the service and paints them, replacing the statuses list given
        // to the constructor.
        refreshData();
        refreshUI();		        
    }

    @Override
    public void init() {}
    
    /**
     * Places all six panels in one row Div; the col-lg classes of each group of three panels (3, 4
     * and 5) add up to 12.
     */
    public VerticalLayout buildDetail(CompareStatus status) {

        VerticalLayout overallLayout = new VerticalLayout();
        overallLayout.setPadding(false);
        overallLayout.addClassName("container-fluid");
        
        // add one row to overall layout
        row2 = new Div();
        row2.addClassName("row");       
        row2.setWidthFull();
        row2.setHeight(row2Height + "px");
        overallLayout.add(row2);
        // Lets the row take the free vertical space of the outer layout.
        overallLayout.expand(row2);

        // add columns to second row
        VerticalLayout overviewLayout = buildLoadDetailPanel("Overview", new Icon(VaadinIcon.EXCHANGE), buildOverview(), null, true);
        // Clears the full width a VerticalLayout has by default, so the column class added next
        // decides the panel width.
        overviewLayout.setWidth(null);
        overviewLayout.addClassName("col-lg-3");
        row2.add(overviewLayout);       

        VerticalLayout progressLayout = buildLoadDetailPanel("Table Progress", new Icon(VaadinIcon.PIE_CHART), buildProgress(), null, false);
        progressLayout.setWidth(null);
        progressLayout.addClassName("col-lg-4");
        row2.add(progressLayout);     
        
        VerticalLayout workflowLayout = buildLoadDetailPanel("Summary", new Icon(VaadinIcon.LIST), buildSummary(), null, true);
        workflowLayout.setWidth(null);
        workflowLayout.addClassName("col-lg-5");
        row2.add(workflowLayout);

        // The class is set before the panel is built because the span becomes part of that panel's
        // header.
        pendingCountSpan.setClassName("summary-header healthy");
        VerticalLayout pendingTablesLayout = buildLoadDetailPanel("Pending Tables", new Icon(VaadinIcon.CLOCK), buildPendingTables(), this.pendingCountSpan, true);
        pendingTablesLayout.setWidth(null);
        pendingTablesLayout.addClassName("col-lg-3");
        row2.add(pendingTablesLayout);     
        
        activeCountSpan.setClassName("summary-header healthy");
        VerticalLayout activeTablesLayout = buildLoadDetailPanel("Active Tables", new Icon(VaadinIcon.REFRESH), buildActiveTables(), this.activeCountSpan, true);
        activeTablesLayout.addClassName("col-lg-4");
        activeTablesLayout.setWidth(null);
        row2.add(activeTablesLayout);
        
        completedCountSpan.setClassName("summary-header healthy");
        VerticalLayout completedTablesLayout = buildLoadDetailPanel("Completed Tables", new Icon(VaadinIcon.CHECK), buildCompletedTables(), this.completedCountSpan, true);
        completedTablesLayout.setWidth(null);
        completedTablesLayout.addClassName("col-lg-5");
        row2.add(completedTablesLayout);        

        return overallLayout;
    }
    
    /**
     * Reads request as well as status, so it depends on the constructor having looked up the
     * request first.
     */
    public VerticalLayout buildOverview() {
        VerticalLayout overviewValuesLayout = new VerticalLayout();
        overviewValuesLayout.setSizeFull();

        Span sourceNode = new Span("Source:");
        sourceNode.setWidth("50px");
        Span targetNode = new Span("Target:");
        targetNode.setWidth("50px");
        Span tables = new Span("Tables:");         
        tables.setWidth("50px");
        Span action = new Span("Action: ");
        action.setWidth("50px");
        Span options = new Span("Options: ");
        options.setWidth("50px");            

        Span sourceNodeValue = new Span(status.getSourceNodeId());
        Span targetNodeValue = new Span(status.getTargetNodeId());
        // The empty-string concatenation turns the requested-tables value into text.
        Span tablesValue = new Span("" + status.getTablesRequested());
        
        Span startTime = new Span("Started:");
        startTime.setWidth("50px");
        // The start time is formatted once here and never refreshed, unlike the end time.
        Span startTimeValue = new Span(UiUtils.formatDate(this.controller, status.getStartTime()));
        Span endTime = new Span("Ended:");
        endTime.setWidth("50px");
        // the end time value is populated in refreshOverview()
        overviewValuesLayout.add(new HorizontalLayout(sourceNode, sourceNodeValue));
        overviewValuesLayout.add(new HorizontalLayout(targetNode, targetNodeValue));
        overviewValuesLayout.add(new HorizontalLayout(tables, tablesValue));
        overviewValuesLayout.add(new HorizontalLayout(startTime, startTimeValue));
        
        overviewValuesLayout.add(new HorizontalLayout(endTime, endTimeValue));
        
        // The repair row and its toggle icon appear only for a request using repair; otherwise
        // repairShownSpan keeps empty text.
        if (request != null && request.isUseRepair()) {            
            Span showSpan = new Span("Shown:");
            showSpan.setWidth("50px");
            repairShownSpan.setText("After Repair");
            repairShownSpan.setWidth("100px");
            Label iconLabel = new Label();            
            Icon icon = new Icon(VaadinIcon.RANDOM);
            icon.setColor("#1676F3");
            icon.setClassName("mouse_pointer");
            iconLabel.setLeftIcon(icon);
            // Clicking the icon flips between the after- and before-repair views.
            icon.addClickListener(e -> switchRepairView());
            overviewValuesLayout.add(new HorizontalLayout(showSpan, repairShownSpan, iconLabel));    
        }

        // Fills the end time at once, so it is not blank before the first refreshUI.
        refreshOverview();
        return overviewValuesLayout;
    }

    /**
     * A fresh fetch is needed after the toggle, because refreshData changes the fetched statuses
     * in place for the after-repair view and only new copies from the service undo that.
     */
    protected void switchRepairView() {
        if ("After Repair".equals(this.repairShownSpan.getText())) {
            this.repairShownSpan.setText("Before Repair");
        } else {
            this.repairShownSpan.setText("After Repair");    
        }
        refreshData();
        refreshUI();
    }
    
    /**
     * A run marked completed but without an end time shows its last update time; a run that is
     * still going shows an empty end time.
     */
    protected void refreshOverview() {
        String endTimeString = "";
        if (status.getEndTime() != null) {
            endTimeString = UiUtils.formatDate(controller, status.getEndTime());
        } else if (status.isCompleted()) {
            endTimeString = UiUtils.formatDate(controller, status.getLastUpdateTime());
        }
        endTimeValue.setText(endTimeString);        
    }

    /**
     * Pairs each summary label with its value span; the values and their colour classes are filled
     * later by refreshSummary.
     */
    public VerticalLayout buildSummary() {
        
        VerticalLayout summaryLayout = new VerticalLayout();
        summaryLayout.setSpacing(false);
        summaryLayout.setPadding(false);
        summaryLayout.setWidth("100%");
        
        matchedTables.addClassName("list-item");
        failedTables.addClassNames("list-item");
        ignoredTables.addClassName("list-item");
        rowsMatched.addClassName("list-item");
        rowsDifferent.addClassName("list-item");
        rowsMissing.addClassName("list-item");
        rowsExtra.addClassName("list-item");

        matchedTablesSpan.addClassName("speed-header");
        failedTablesSpan.addClassName("speed-header");
        ignoredTablesSpan.addClassName("speed-header");
        rowsMatchedSpan.addClassName("speed-header");
        rowsDifferentSpan.addClassName("speed-header");
        rowsMissingSpan.addClassName("speed-header");
        rowsExtraSpan.addClassName("speed-header");
        
        HorizontalLayout matchedTablesLayout = new HorizontalLayout(matchedTables, matchedTablesSpan);
        matchedTablesLayout.setWidthFull();
        
        HorizontalLayout failedTablesLayout = new HorizontalLayout(failedTables, failedTablesSpan);
        failedTablesLayout.setWidthFull();
        
        HorizontalLayout ignoredTablesLayout = new HorizontalLayout(ignoredTables, ignoredTablesSpan);
        ignoredTablesLayout.setWidthFull();
        
        HorizontalLayout rowsMatchedLayout = new HorizontalLayout(rowsMatched, rowsMatchedSpan);
        rowsMatchedLayout.setWidthFull();
        
        HorizontalLayout rowsDifferentLayout = new HorizontalLayout(rowsDifferent, rowsDifferentSpan);
        rowsDifferentLayout.setWidthFull();

        HorizontalLayout rowsMissingLayout = new HorizontalLayout(rowsMissing, rowsMissingSpan);
        rowsMissingLayout.setWidthFull();

        HorizontalLayout rowsExtraLayout = new HorizontalLayout(rowsExtra, rowsExtraSpan);
        rowsExtraLayout.setWidthFull();
        
        summaryLayout.add(
            matchedTablesLayout, failedTablesLayout, ignoredTablesLayout,
            rowsMatchedLayout, rowsDifferentLayout, rowsMissingLayout, rowsExtraLayout        
        );
        
        return summaryLayout;
    }
    
    /**
     * buildProgressChart must run before the add below, because it replaces the progressChart
     * field and an earlier add would place the discarded instance.
     */
    public VerticalLayout buildProgress() {
        VerticalLayout progressRowsLayout = new VerticalLayout();
        progressRowsLayout.setPadding(false);
        progressRowsLayout.setMargin(false);
        progressRowsLayout.setSpacing(false);        
        
        this.buildProgressChart();
        
        Div filler = new Div();
        progressRowsLayout.add(progressChart, rowProgressSpan, rowsSummary, filler);        
        // The filler absorbs spare height, keeping the chart and its text at the top.
        progressRowsLayout.setFlexGrow(2, filler);
        progressRowsLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, rowProgressSpan, progressChart, rowsSummary);
        progressRowsLayout.setAlignSelf(FlexComponent.Alignment.END);
        rowProgressSpan.addClassName("chart-donut-percent");
        
        return progressRowsLayout;
    }
        
    /**
     * Wraps a component in a panel with a header built from name, icon and headerLayout. Each call
     * assigns a new layout to this.content, so after buildDetail that field refers to the content
     * of the completed-tables panel.
     */
    public VerticalLayout buildLoadDetailPanel(String name, Icon icon, Component component, Component headerLayout, boolean useMargin) {

        VerticalLayout layout = new VerticalLayout();
        layout.addClassName("dashboard_vertical_layout");
        layout.addClassName("col-md-12");
        layout.addClassName("mb-2");
        layout.setSpacing(false);
        layout.setPadding(false);
        layout.getStyle().set("padding","0 8px");
        
        FlexLayout panel = new FlexLayout();
        panel.addClassName("dashboard_panel_content");
        panel.setSizeFull();
        
        this.content = new VerticalLayout();
        content.setMargin(false);
        content.setSpacing(false);
        content.setWidthFull();
        content.setHeight("99%");
        
        panel.add(content);
        layout.add(panel);
        
        HorizontalLayout header = AbstractDashboardPanel.buildHeader(name, null, icon, headerLayout);
        content.add(header);
        // The body component takes the panel height left after the header.
        content.addAndExpand(component);        
        
        return layout;
    }  
    
    /**
     * Builds a single-column grid of table names, sorts it ascending by name, then turns off
     * header sorting on its visible columns.
     */
    public VerticalLayout buildPendingTables() {
        VerticalLayout layout = new VerticalLayout();

        this.pendingGrid.setWidthFull();
        this.pendingGrid.setHeight("300px");
        // Grid(Class) creates columns for the bean properties on its own, so they are removed
        // before the chosen columns are added.
        this.pendingGrid.removeAllColumns();
        this.pendingGrid.addColumn("sourceTableName").setHeader("Table Name");
        for (Column<CompareTableStatus> column : pendingGrid.getColumns()) {
            column.setResizable(true);
        }
        // Columns added by property name get that name as their key, which makes this lookup work.
        Column<CompareTableStatus> sourceTableColumn = this.pendingGrid.getColumnByKey("sourceTableName");
        this.pendingGrid.sort(GridSortOrder.asc(sourceTableColumn).build());
        layout.add(this.pendingGrid);
        this.disableSorting(pendingGrid);
                
        return layout;
    }

    /**
     * Level and status are shown through the code-to-text helpers, so each row turns its stored
     * codes into readable words.
     */
    public VerticalLayout buildActiveTables() {
        VerticalLayout activeLayout = new VerticalLayout();

        this.activeGrid.setWidthFull();
        this.activeGrid.setHeight("300px");
        this.activeGrid.removeAllColumns();
        this.activeGrid.addColumn("sourceTableName").setHeader("Table Name");
        this.activeGrid.addColumn("sourceRowCount").setHeader("Rows");
        this.activeGrid.addColumn(s -> getLevelDescription(s)).setKey("level").setHeader("Level");
        this.activeGrid.addColumn(s -> getStatusDescription(s)).setKey("status").setHeader("Status");

        for (Column<CompareTableStatus> column : activeGrid.getColumns()) {
            column.setResizable(true);
        }

        // Sorting is turned off after all columns exist, because disableSorting only touches
        // columns present at call time.
        this.disableSorting(this.activeGrid);
        
        activeLayout.add(this.activeGrid);
        return activeLayout;
    }
    
    /**
     * The comparator on the Matched column orders by a three-character key: "1" or "2" for matched
     * or not, then "0" for error, then "0" for ignored. A matched table gives "111", an unmatched
     * one with an error gives "201", an ignored one gives "210" and a plain difference gives
     * "211", so an ascending sort lists them in that order.
     */
    public VerticalLayout buildCompletedTables() {
        VerticalLayout layout = new VerticalLayout();
                
        this.completedGrid.setWidthFull();
        this.completedGrid.setHeight("300px");
        
        this.completedGrid.removeAllColumns();
        this.completedGrid.addColumn("sourceTableName").setHeader("Table Name");
        // hidden column holding the match flag
        this.completedGrid.addColumn("matchFlag").setVisible(false);
        this.completedGrid.addColumn(new ComponentRenderer<>(s -> getMatchLabel(s))).setKey("matchDesc")
                .setHeader("Matched").setSortable(true).setComparator( s -> {
                    String matchString = s.isMatchFlag() ? "1" : "2";
                    matchString = matchString + (s.isErrorFlag() ? "0" : "1");
                    matchString = matchString + (s.isIgnoreFlag() ? "0" : "1");
                    return matchString;
                });
        this.completedGrid.addColumn("sourceRowCount").setHeader("Rows");
        // The Different column is added only when request is null or uses row level, script or
        // repair.
        if (this.request == null || request.isUseRowLevel()|| request.isUseScript() || request.isUseRepair()) {
            this.completedGrid.addColumn("rowDiffCount").setHeader("Different");
        } 
        this.completedGrid.addColumn("rowExtraCount").setHeader("Extra");
        this.completedGrid.addColumn("rowMissingCount").setHeader("Missing");

        for (Column<CompareTableStatus> column : completedGrid.getColumns()) {
            column.setResizable(true);
        }        
        
        layout.add(this.completedGrid);
        
        // Only clicks on the Matched column do anything; the checks run in the order ignored,
        // error, then difference or repaired, so an ignored table that also has an error opens the
        // ignored notice. A matched table that was not repaired opens nothing.
        this.completedGrid.addItemClickListener(event -> {
            if (event != null && event.getItem() != null && event.getColumn() !=  null
                    && ("matchDesc".equals(event.getColumn().getKey()))) {
                
                CompareTableStatus tableStatus = event.getItem();
                
                if (tableStatus.isIgnoreFlag()) {
                    NoticeDialog dialog = new NoticeDialog(controller, "Ignored Table", null, event.getItem().getErrorMessage());
                    dialog.open();
                } else if (tableStatus.isErrorFlag()) {
                    NoticeDialog dialog = new NoticeDialog(controller, "Error for Table", null, event.getItem().getErrorMessage());
                    dialog.open();
                } else if ((!tableStatus.isMatchFlag() && (request == null || request.isUseScript() || request.isUseRepair())) || tableStatus.isRepaired()) {
                    TableStatusScriptDialog dialog = new TableStatusScriptDialog(controller, event.getItem(), request,
                            "Repair Script for " + event.getItem().getTargetTableName());
                    dialog.open();    
                }
            }
        });
        
        return layout;
    }
    
    /**
     * Chooses one icon in the order ignored, error, repaired (only while the view shows "After
     * Repair"), matched, else warning. A repaired table rewritten as matched by refreshData still
     * gets the clipboard icon, because the repaired check comes before the matched one.
     */
    protected Label getMatchLabel(CompareTableStatus s) {
        Label label = new Label();
        
        if (s.isIgnoreFlag()) {
            Icon icon = new Icon(VaadinIcon.BAN);
            icon.setColor("#c0c0c0");
            label.setLeftIcon(icon);
            icon.setClassName("mouse_pointer");
        } else if (s.isErrorFlag()) { 
            Icon icon = new Icon(VaadinIcon.BOMB);
            icon.setColor("red");
            label.setLeftIcon(icon);
            icon.setClassName("mouse_pointer");
        } else if (s.isRepaired() && "After Repair".equals(this.repairShownSpan.getText())) {
            Icon icon = new Icon(VaadinIcon.CLIPBOARD_CHECK);
            // A null request takes the green branch, the same as one using repair.
            if (this.request == null || request.isUseRepair()) {
                icon.setColor("green");
            } else {
                icon.setColor("#FFC000");    //orange
            }
            label.setLeftIcon(icon);
            icon.setClassName("mouse_pointer");
        } else if (s.isMatchFlag()) {
            Icon icon = new Icon(VaadinIcon.CHECK);
            icon.setColor("green");
            label.setLeftIcon(icon);
        } else {
            Icon icon = new Icon(VaadinIcon.WARNING);
            icon.setColor("#daa400");    //orange
            label.setLeftIcon(icon);
            icon.setClassName("mouse_pointer");
        }
        return label;
    }
    
    /**
     * Maps the single-letter level code to a word; an unrecognised code is logged at info level
     * and shown as "Unknown", and a null level throws NullPointerException at the first equals
     * call.
     */
    protected String getLevelDescription(CompareTableStatus s) {
        if (s.getLevel().equals("T")) {
            return "Table";
        } else if (s.getLevel().equals("R")) {
            return "Row";
        } else if (s.getLevel().equals("C")) {
            return "Chunk";
        } else if (s.getLevel().equals("F")) {
            return "Deltas";
        } else {
            log.info("Uknown level of {}", s.getLevel());
            return "Unknown";
        }
    }
    
    /**
     * CO and FI both show as "Finalizing"; an unrecognised code is logged and shown as "Unknown",
     * and a null status throws NullPointerException.
     */
    protected String getStatusDescription(CompareTableStatus s) {
        if (s.getStatus().equals("RQ")) {
            return "Queued";
        } else if (s.getStatus().equals("NE")) {
            return "Processing";
        } else if (s.getStatus().equals("SE")) {
            return "Comparing";
        } else if (s.getStatus().equals("CA")) {
            return "Cancelled";
        } else if (s.getStatus().equals("CO") || s.getStatus().equals("FI")) {
            return "Finalizing";
        } else if (s.getStatus().equals("OK")) {
            return "Done";
        } else {
            log.info("Unknown status of {}", s.getStatus());
            return "Unknown";
        }
    }
    
    /**
     * Hidden columns are skipped, so they keep whatever sortable setting they had.
     */
    protected void disableSorting(Grid<CompareTableStatus> grid) {
        for (Column<CompareTableStatus> column : grid.getColumns()) {
             if (column.isVisible()) {
                 column.setSortable(false);
             }
         }
    }
    
    /**
     * Counts only completed tables. Table counts take match, then ignore, then error, so a table
     * flagged both ignored and failed counts as ignored. Missing and extra rows are measured
     * against matched plus missing plus extra rows, while matched and different rows are measured
     * against source rows. For example, one unmatched table with 100 source rows, 90 matched, 5
     * different, 3 missing and 2 extra gives totals of 100 and 95. That shows "90 (90%)", "5
     * (5%)", "3 (3%)" and "2 (2%)".
     */
    public void refreshSummary() {
        long matchedTableCount = 0;
        long ignoredTableCount = 0;
        long failedTableCount = 0;            
        long rowsMatchedCount = 0;
        long rowsDifferentCount = 0;
        long rowsMissingCount = 0;
        long rowsExtraCount = 0;
        long totalRowCount = 0;
        long grandTotalRowCount = 0;
        for (CompareTableStatus status : completedGridList) {            
            if (status.isMatchFlag()) {
                matchedTableCount++;
            } else if (status.isIgnoreFlag()){
                ignoredTableCount++;
            } else if (status.isErrorFlag()){
                failedTableCount++;
            }
            totalRowCount += status.getSourceRowCount();
            rowsMatchedCount += status.getRowMatchCount();
            grandTotalRowCount += status.getRowMatchCount();
            if (!status.isMatchFlag()) {                    
                rowsDifferentCount += status.getRowDiffCount();
                rowsMissingCount += status.getRowMissingCount();
                rowsExtraCount += status.getRowExtraCount();
                grandTotalRowCount += status.getRowMissingCount() + status.getRowExtraCount();
            }
        }            

        long totalTables = completedGridList.size();            
        matchedTablesSpan.setText(getTextDesc(matchedTableCount, totalTables, true));
        // For a finished run, the matched-tables span is healthy only when every completed table
        // matched; while the run is still going, the check below bases it on all rows matching.
        if(status.isCompleted()) {
            setClassName(matchedTablesSpan, matchedTableCount == totalTables);
        }
        refreshProgressChart(matchedTableCount);
        ignoredTablesSpan.setText(Long.toString(ignoredTableCount));
        // Ignored and failed counts turn red whenever they are above zero.
        setClassNameFailed(ignoredTablesSpan, ignoredTableCount == 0);
        failedTablesSpan.setText(Long.toString(failedTableCount));
        setClassNameFailed(failedTablesSpan, failedTableCount == 0);            
        rowsMatchedSpan.setText(getTextDesc(rowsMatchedCount, totalRowCount, false));
        setClassName(rowsMatchedSpan, rowsMatchedCount == totalRowCount);
        if(!status.isCompleted()) {
            setClassName(matchedTablesSpan, rowsMatchedCount == totalRowCount);
        }
        rowsDifferentSpan.setText(getTextDesc(rowsDifferentCount, totalRowCount, false));
        setClassName(rowsDifferentSpan, rowsDifferentCount == 0);
        rowsMissingSpan.setText(getTextDesc(rowsMissingCount, grandTotalRowCount, false));
        setClassName(rowsMissingSpan, rowsMissingCount == 0);
        rowsExtraSpan.setText(getTextDesc(rowsExtraCount, grandTotalRowCount, false));
        setClassName(rowsExtraSpan, rowsExtraCount == 0);            
    }
    
    /**
     * Formats a count with an optional "of total" and a percent. For example, 3 of 4 with useOf
     * gives "3 of 4 (75%)", and 199 of 200 (99.5%) gives "99" so it never rounds up to 100. 1 of
     * 300 gives "< 1", 1 of 2000 gives "< 0.1" and 1 of 20000 gives "< 0.01". A zero count or
     * total gives the count alone, with no percent.
     */
    protected static String getTextDesc(long count, long total, boolean useOf) {
        if(count > 0 && total > 0) {
            double percent = ((count * 1.0d)/total) * 100;
            String percentStr = null;
            if (percent > 99 && percent < 100) {
                percentStr = "99";
            } else if (percent >= .5) {
                // DecimalFormat rounds half-even by default, so exactly 2.5 percent prints as "2".
                DecimalFormat p = new DecimalFormat("##0");
                percentStr = p.format(percent);
            } else if (percent < .01) {
                percentStr = "< 0.01";
            } else if (percent < .1) {
                percentStr = "< 0.1";
            } else {
                percentStr = "< 1";
            }
            return count + (useOf ? " of " + total : "") + " (" + percentStr + "%)";
        } else {
            return Long.toString(count) + (useOf ? " of " + total : "");
        }
    }    
    
	/**
	 * Healthy spans get the healthy class and others the unmatched class, both with
	 * summary-header.
	 */
	protected void setClassName(Span span, boolean isHealthy) {
	    span.setClassName("summary-header " + (isHealthy ? "healthy" : "unmatched"));
	}
	
	/**
	 * Like setClassName, but a failure is marked with the red class instead of unmatched.
	 */
	protected void setClassNameFailed(Span span, boolean isSuccess) {
	    span.setClassName("summary-header " + (isSuccess ? "healthy" : "red"));
	}

	/**
	 * Pending includes active tables, failed counts errors that are not ignored, and different is
	 * whatever remains of the total. For example, 2 pending, 1 active and 7 completed tables, with
	 * 4 matched, 1 failed and 1 ignored, give pending 3 and different 1. The slices are then 40,
	 * 10, 10, 10 and 30 percent in the added order.
	 */
	public void refreshProgressChart(long matched) {
	    long total = pendingGridList.size() + activeGridList.size() + completedGridList.size();
	    long pending = pendingGridList.size() + activeGridList.size();
	    long failed = 0;
	    long ignored = 0;
	    for (Iterator<CompareTableStatus> iter = completedGridList.iterator(); iter.hasNext();) {
	        CompareTableStatus tableStatus = iter.next();
	        failed += tableStatus.isErrorFlag() && !tableStatus.isIgnoreFlag() ? 1 : 0;
	        ignored += tableStatus.isIgnoreFlag() ? 1 : 0;
	        
	    }
	    long different = total - matched - pending - failed - ignored;
	    
	    double matchedPercent = getRoundedPercent(matched, total);
	    double diffPercent = getRoundedPercent(different, total);
	    double pendingPercent = getRoundedPercent(pending, total);
	    double failedPercent = getRoundedPercent(failed, total);
	    double ignoredPercent = getRoundedPercent(ignored, total);
	    
	    // Clearing first makes each refresh replace the slices instead of appending five more.
	    if(progressDataSet.getData() != null) {
	        progressDataSet.getData().clear();
	    }
	    
	    // The add order must match the labels and colours set in buildProgressChart: matched,
	    // different, failed, ignored, pending.
	    progressDataSet.addData(matchedPercent);
	    progressDataSet.addData(diffPercent);
	    progressDataSet.addData(failedPercent);
	    progressDataSet.addData(ignoredPercent);
	    progressDataSet.addData(pendingPercent);

	    progressChart.update();
	}
	
	/**
	 * A zero total gives 0. Values under 1 percent keep four decimals so small slices stay
	 * non-zero, and others keep one decimal; for example, 1 of 300 gives 0.3333 and 1 of 3 gives
	 * 33.3. The 1.0f factor makes the division run in float precision before widening to double.
	 */
	protected double getRoundedPercent(long count, long total) {
	    double percent = total == 0 ? 0 : ((count * 1.0f)/total) * 100;
	    BigDecimal bd = new BigDecimal(percent);
	    if(percent < 1) {
	        bd = bd.setScale(4, RoundingMode.HALF_UP);
	    } else {	    
	        bd = bd.setScale(1, RoundingMode.HALF_UP);
	    }
	    return bd.doubleValue();
	}	
	
	/**
	 * Returns the outgoing loaded-data count held in the channel statistics.
	 */
	public long getDataLoaded(ChannelStats channelStats) {
		return channelStats.getDataLoadedOutgoing();
	}

	/**
	 * Returns the outgoing loaded-byte count held in the channel statistics.
	 */
	public long getDataBytesLoaded(ChannelStats channelStats) {
		return channelStats.getDataBytesLoadedOutgoing();
	}		
	
	/**
	 * Adds up the max-batch-to-send value of every channel in the engine configuration that has
	 * the reload flag set; with no such channel the result is 0.
	 */
	public int getTotalMaxBatchToSend() {
		int totalMaxBatchToSend = 0;
		Iterator<Channel> channels = controller.getSymmetricEngine().getConfigurationService()
				.getChannels(false).values().iterator();

		while (channels.hasNext()) {
			Channel c = channels.next();
			if (c.isReloadFlag()) {
				totalMaxBatchToSend += c.getMaxBatchToSend();
			}
		}
		return totalMaxBatchToSend;
	}
	
	/**
	 * Splits non-OK tables: a table with a start time whose status is not CA is active, and
	 * unstarted or cancelled tables are pending. Only the staging lists and counts change here;
	 * the grids get them in refreshUI.
	 */
	public void refreshIncompleteTables() {
		List<CompareTableStatus> incompleteTables = getIncompleteTables();
		
		List<CompareTableStatus> pendingTables = new ArrayList<CompareTableStatus>();
		List<CompareTableStatus> activeTables = new ArrayList<CompareTableStatus>();
		
		// A null list, an empty list or a null first element leaves both lists empty.
		if(incompleteTables != null && incompleteTables.size() > 0 && incompleteTables.get(0) != null){			
		    for (CompareTableStatus table : incompleteTables) {
		        if (table.getStartTime() != null && !table.getStatus().equals("CA")) {
		            activeTables.add(table);
		        } else {
		            pendingTables.add(table);
		        }
		    }
		}
		
		if(this.pendingGrid != null){
		    pendingGridList = pendingTables;
		    pendingTableCount = pendingTables.size();
		}	
		else {
		    this.pendingGrid.setItems(Collections.emptyList());
		    pendingTableCount = 0;
		}
		if (this.activeGrid != null) {
		    this.activeGridList = activeTables;
		    activeTableCount = activeTables.size();
		} else {
            activeGridList = Collections.emptyList();
            activeTableCount = 0;
		}		
	}
	
	/**
	 * A null result, an empty result or a null first element gives an immutable empty list; the
	 * later readers of completedGridList only iterate it.
	 */
	public void refreshCompletedTables() {
		if(this.completedGrid != null){
			List<CompareTableStatus> completedTables = getCompletedTables();
			
			if(completedTables != null && completedTables.size() > 0 && completedTables.get(0) != null){
			    completedGridList = completedTables;
			    completedTableCount = completedTables.size();
			} else {
			    completedGridList = Collections.emptyList();
			    completedTableCount = 0;                
			}
		}
	}
	
	/**
	 * Every status whose code is not exactly "OK" counts as incomplete, so this list and
	 * getCompletedTables together cover each status exactly once.
	 */
	public List<CompareTableStatus> getIncompleteTables() {
		List<CompareTableStatus> notCompleted = new ArrayList<CompareTableStatus>();

		for (CompareTableStatus status : allStatuses) {
			if (!status.getStatus().equals("OK")) {
				notCompleted.add(status);
			}
		}

		return notCompleted;
	}
	
	public List<CompareTableStatus> getCompletedTables() {
		List<CompareTableStatus> completed = new ArrayList<CompareTableStatus>();

		for (CompareTableStatus status : allStatuses) {
			if (status.getStatus().equals("OK")) {
				completed.add(status);
			}
		}

		return completed;
	}
	
	  /**
	   * Adds thousands separators, so 1234567 prints as "1,234,567"; the decimal part never shows
	   * for a long.
	   */
	  private String formatNumber(long number) {
		    DecimalFormat format = new DecimalFormat("###,###,###.##");
		    return format.format(number);
	  }
	  
	  /**
	   * Builds a full pie (cutout 0) with the legend on, the title off and no animation, so each
	   * update redraws at once. The tooltip callback is a chart-side expression that appends "%"
	   * because the data values are already percents. The five colours follow the slice order, and
	   * progressChart is replaced with the configured chart here.
	   */
	  private void buildProgressChart() {		  
	        PieChartConfig config = new PieChartConfig()
	                .data().labels("Matched", "Different", "Failed", "Ignored", "Pending")
	                .addDataset(progressDataSet)
	                .and();
	        config
	            .options()
	                .legend().display(true).and()
                    .tooltips().callbacks().label("data.labels[tooltipItem.index] + ': '+ data.datasets[0].data[tooltipItem.index] + '%'").and().and()
	                .rotation(2 * Math.PI)
	                .circumference(2 * Math.PI)
	                .responsive(true)
	                .title()
	                    .display(false)
	                .and()
	                .animation()
	                    .animateScale(false)
	                    .animateRotate(false)
	                    .duration(0)
	                    .and()
	                .cutoutPercentage(0.0)
	                .maintainAspectRatio(false)
	            .done();
	        
	        progressDataSet.borderWidth(0);
	        String colors[] = new String[] { "#008000", "#FFC000", "#D0D0D0", "#F0F0F0", "#eafeea" };
	        progressDataSet.backgroundColor(colors);
	           
	        progressChart = new ChartJs(config);  
	        progressChart.setSizeFull();
	  }

	/**
	 * Reloads the table statuses and the run status from the service and restages the grid lists
	 * without touching grid items. It returns null because all results live in fields.
	 */
	public Object refreshData() {	    
        this.allStatuses = compareService.findCompareTableStatuses(status.getSourceNodeId(), status.getCompareId());
        status = compareService.findCompareStatus(status.getSourceNodeId(), status.getCompareId());        
        // when showing the result after repair, fully repaired tables without rejects are shown as matched
        if ("After Repair".equals(this.repairShownSpan.getText())) {
            for (CompareTableStatus tableStatus : allStatuses) {
                // In the after-repair view, a repaired table with no rejects that is otherwise
                // unmatched becomes matched, with no differences and matched rows equal to source
                // rows. For example, 100 source rows with diff 5 become diff 0, missing 0, extra 0
                // and matched 100.
                if (!tableStatus.isErrorFlag() && !tableStatus.isIgnoreFlag() && !tableStatus.isMatchFlag() && tableStatus.isRepaired() && tableStatus.getRepairRejectCount() == 0) {
                    tableStatus.setMatchFlag(true);
                    tableStatus.setRowDiffCount(0);
                    tableStatus.setRowExtraCount(0);
                    tableStatus.setRowMissingCount(0);
                    tableStatus.setRowMatchCount(tableStatus.getSourceRowCount());
                }
            }
        }
        refreshIncompleteTables();
        refreshCompletedTables();
        return null;
	}
	
	/**
	 * Returns the source node id of the given reload status.
	 */
	public String getNodeId(TableReloadStatus status) {
		return status.getSourceNodeId();
	}
	
	@Override
	public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
	    return refreshData();
	}
	
	/**
	 * Writes the staged data into the components. refreshSummary runs first because it also
	 * redraws the chart from the same lists that are then given to the grids.
	 */
	public void refreshUI() {
        refreshSummary();
        refreshOverview();
        pendingGrid.setItems(pendingGridList);
        activeGrid.setItems(activeGridList);
        completedGrid.setItems(completedGridList);
        pendingCountSpan.setText(formatNumber(pendingTableCount) + " Tables");          
        activeCountSpan.setText(formatNumber(activeTableCount) + " Tables");
        completedCountSpan.setText(formatNumber(completedTableCount) + " Tables");
	}
	
    @Override
    public void onBackgroundUIRefresh(Object backgroundData) {
        refreshUI();
    }
	
	@Override
	public String getTitleKey() {
		return "Outgoing Loads";
	}

	@Override
	public void onRefresh(Object... params) {}
	
	@Override
	public void onUIError(Throwable ex) {}

	@Override
	public boolean onExit(Runnable exitClosure) {
		return false;
	}

	@Override
	public void applicationClosing() {}

	@Override
	public String getDocAnchor() {
		return "/doc/html/user-guide.html#_outgoing_loads";
	}		
}
