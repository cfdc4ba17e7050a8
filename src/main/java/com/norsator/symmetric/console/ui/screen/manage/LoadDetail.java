/*
 * Shows the progress of one outgoing table reload in a Vaadin view. The view has an overview of
 * nodes and options, a workflow checklist of load phases, a donut chart of rows loaded, a speed
 * line chart, and a filterable grid of per-table extract, transfer and load progress. The
 * constructor builds the layout through buildDetail and then calls refreshData and refreshUI once;
 * the background-refresh callbacks repeat the same pair, data first and UI second. refreshData
 * reloads the status and request, fetches channel statistics, and splits the load's extract
 * requests into pending, active and completed lists held in fields. refreshUI redraws everything
 * from those fields, and both start remote batch tracking, whose messages add loaded and
 * transferred rows to the grid items as they arrive.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.common.IBackgroundRefreshable;
import com.norsator.symmetric.console.remote.BatchStatus;
import com.norsator.symmetric.console.remote.IBatchStatusService;
import com.norsator.symmetric.console.remote.IRemoteStatusService;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.NoticeDialog;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.screen.dashboard.AbstractDashboardPanel;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.grid.dataview.GridListDataView;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.shared.Tooltip;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.shared.Registration;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.AbstractSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.ExtractRequest;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.OutgoingBatches;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessType;
import org.norsator.symmetric.model.TableReloadRequest;
import org.norsator.symmetric.model.TableReloadStatus;
import org.norsator.symmetric.statistic.ChannelStats;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.norsator.vaadin.ui.common.ThemeChangedEvent;
import org.vaadin.addons.chartjs.ChartJs;
import org.vaadin.addons.chartjs.config.DonutChartConfig;
import org.vaadin.addons.chartjs.config.LineChartConfig;
import org.vaadin.addons.chartjs.data.LineDataset;
import org.vaadin.addons.chartjs.data.PieDataset;
import org.vaadin.addons.chartjs.options.InteractionMode;
import org.vaadin.addons.chartjs.options.Legend;
import org.vaadin.addons.chartjs.options.Position;
import org.vaadin.addons.chartjs.options.Tooltips;
import org.vaadin.addons.chartjs.options.scale.Axis;
import org.vaadin.addons.chartjs.options.scale.CategoryScale;
import org.vaadin.addons.chartjs.options.scale.LinearScale;
import org.vaadin.addons.chartjs.options.types.LineChartOptions;
import org.vaadin.addons.chartjs.options.types.PieChartOptions;

/**
 * Implements the background-refresh contract with Object as the data type. refreshData always
 * returns null, so onBackgroundUIRefresh receives nothing useful and the UI side reads all its
 * state from fields.
 */
public class LoadDetail extends UIVerticalLayout
        implements IView, ITitled, IBackgroundRefreshable<Object> {

    private static final long serialVersionUID = 1L;
    /**
     * Fixed pixel height given to the row div that holds every panel, the progress detail grid
     * included. buildDetail reads it once.
     */
    private int row2Height = 331;
    /**
     * Replaced on every refreshData. The constructor and refreshData both substitute an empty
     * TableReloadStatus when the lookup returns null, so the rest of the class dereferences it
     * without checks.
     */
    protected TableReloadStatus currentStatus;

    /**
     * Same null rule as currentStatus: when getTableReloadRequest returns null, an empty
     * TableReloadRequest takes its place.
     */
    private TableReloadRequest currentRequest;
    /**
     * Kept as a field so refreshOverview can change the end time after the overview is built. The
     * other overview values are read once at build time.
     */
    private Span endTimeValue = new Span();
    
    /**
     * Workflow checklist rows. The updateWorkflowSpan methods switch each one between the spinner,
     * check and error states, and refreshWorkflow decides which state applies.
     */
    private Label assigningLoadId;
    private Label calculatingTables;
    private Label processingData;
    private Label calculatingRows;
    private Label calculatingBatches;
    private Label loading;
    private Label settingUp;
    private Label finalizing;
    
    /**
     * Values shown beside the workflow labels. Each placeholder stays until refreshWorkflow has a
     * positive id or count, or a final state, to put there.
     */
    private Span loadIdSpan = new Span("?");    
    private Span tableCountSpan = new Span("?");
    private Span rowCountSpan = new Span("...");
    private Span batchCountSpan = new Span("?");   
    private Span processingDataCountSpan = new Span("?");   
    
    /**
     * Percent or final state text for the setup, loading and finalizing rows. Both refreshWorkflow
     * and the completed or cancelled branches write to them.
     */
    private Span setupSpan = new Span("");
    private Span processingSpan = new Span("");
    private Span finalizeSpan = new Span("");
    
    /**
     * Label text for the setup phase. buildWorkflow replaces it based on the request's
     * create-table, custom SQL and delete-first settings, and refreshWorkflow reuses it every time
     * it sets that label's state.
     */
    private String setupDescription = "Setting Up Load";

    
    /**
     * Texts under the donut chart: rows loaded, current rows per second, percent, elapsed time and
     * remaining time. refreshSpeedChart puts bold markup into the two Label texts.
     */
    private Span rowsSummary = new Span("");
    private Span rowsPerSecSummary = new Span("");
    private Span rowProgressSpan = new Span("");
    private Label progressDuration = new Label("");
    private Label progressRemaining = new Label("");
    
    /**
     * Two-value dataset holding the loaded percent and the remaining percent, refilled by
     * refreshUI. buildRowsChart replaces progressChart with a chart built on this dataset.
     */
    private PieDataset progressDataSet = new PieDataset();
    private ChartJs progressChart = new ChartJs();

    private Div row2;
    private VerticalLayout speedLayout;

    /**
     * Channel statistics keyed by period start time in ascending order, then by channel id. It is
     * replaced on each refreshData and read by refreshSpeedChart.
     */
    private TreeMap<Date, Map<String, ChannelStats>> channelStatsForPeriod = new TreeMap<>();
    /**
     * X axis labels of the speed chart. buildSpeedChart hands this list to the chart config, and
     * refreshSpeedChart clears and refills it before each chart update.
     */
    private List<String> speedLabels = new ArrayList<String>();
    private ChartJs speedChart = new ChartJs();

    /**
     * The three speed series. The current rows per second is repeated across all periods with no y
     * axis id set. The average rows per second per period goes on axis y1, and MiB per second per
     * period goes on axis y2.
     */
    private LineDataset currentSpeedDataSet = new LineDataset();
    private LineDataset totalSpeedDataSet = new LineDataset();
    private LineDataset totalBytesDataSet = new LineDataset();

    /**
     * Running totals of rows and milliseconds. getRowsPerSec adds to them when called with
     * isLoading true. refreshSpeedChart divides them to get the current rate, and a remote status
     * message for a grid item resets both to zero.
     */
    private BigDecimal currentRowsProcessing = BigDecimal.ZERO;
    private BigDecimal currentRowsMillis = BigDecimal.ZERO;
    /**
     * Set by refreshSpeedChart from the plotted periods and used to estimate the remaining time.
     * While it is zero, the remaining text keeps its previous value.
     */
    private long averageRowsPerSec;
    /**
     * Width of one statistics period in minutes. refreshData recomputes it as a thirtieth of the
     * watched time span, never below 5.
     */
    private int periodSizeInMinutes = 5;
    /**
     * Comma separated batch ids that trackOutgoingBatches asks the remote status service about.
     * refreshIncompleteTables rebuilds it on each refresh.
     */
    private StringBuilder trackBatchList = new StringBuilder();
    
    //Map of extract_request_id, rows
    private Map<Long, Long> extractRequestDbLoadedRows = new HashMap<>();
    //Map of extract_request_id, millis
    private Map<Long, Long> extractRequestDbLoadedMillis = new HashMap<>();
    
    private Span pendingCountSpan = new Span("0");
    private Grid<ExtractRequest> pendingGrid = new Grid<>(ExtractRequest.class);
    /**
     * Pending requests from the last refreshIncompleteTables. refreshUI copies them into the grid
     * list when the status filter is Any Status or Pending.
     */
    private List<ExtractRequest> pendingGridList = new ArrayList<>();
    private Integer pendingTableCount = 0;
    /**
     * Tables currently being extracted for this load, keyed by table name ignoring case.
     * getProgressHolder reads live row counts and start and end times from these process infos.
     */
    private Map<String, ProcessInfo> extractingTables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Tables currently being transferred for this load, same keying as extractingTables.
     * getProgressHolder adds their live counts to the transfer progress.
     */
    private Map<String, ProcessInfo> transferringTables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    
    private Span activeCountSpan = new Span("0");
    private Grid<ExtractRequest> progressDetailGrid = new Grid<>(ExtractRequest.class);
    /**
     * Active requests from the last refreshIncompleteTables. Their loaded rows and millis may
     * already include batches taken from the load status cache.
     */
    private List<ExtractRequest> activeGridList = new ArrayList<>();
    private Integer activeTableCount = 0;
    
    private Span completedCountSpan = new Span("0");
    private Grid<ExtractRequest> completedGrid = new Grid<>(ExtractRequest.class);
    private List<ExtractRequest> completedGridList = new ArrayList<>();
    /**
     * The list actually given to the grid. refreshUI clears it and refills it from the three
     * status lists before each setItems call.
     */
    private List<ExtractRequest> progressGridList = new ArrayList<>();
    
    private Integer completedTableCount = 0;
    /**
     * One click listener registration shared by all workflow labels. Only the first label put in
     * error gets a listener. That listener is removed only when a label that is still in error is
     * set complete or active.
     */
    private Registration clickListenerRegister = null;
    
    /**
     * Data view from the last setItems call in refreshUI. Its filter matches table names against
     * the search text, and the search field listener refreshes it.
     */
    private GridListDataView<ExtractRequest> dataView;
    private TextField searchField = new TextField();
    private Select<Object> statusSelect;   
    
    /**
     * Process info of the job that inserts this load's events. refreshWorkflow looks it up while
     * the field is null and keeps it once found.
     */
    private ProcessInfo loadProcessInfo = null;

    /**
     * The request lookup uses the argument's load id before any null check, so status must not be
     * null. The labels are created before buildDetail because buildWorkflow adds them to its
     * layout.
     */
    public LoadDetail(final IUIController controller, TableReloadStatus status) {
        super(controller, null, controller.getMessage("Outgoing Load Details"));
        this.currentStatus = status;
        this.currentRequest = controller.getSymmetricEngine().getDataService().getTableReloadRequest(status.getLoadId());
        if (this.currentStatus == null) {
            this.currentStatus = new TableReloadStatus();
        }
        if (this.currentRequest == null) {
            this.currentRequest = new TableReloadRequest();
        }
        setPadding(false);
        setSpacing(false);
        addClassName("mt-2");
        addClassName("pt-2");
        setSizeFull();
        
        // Every workflow label starts with the minus icon. refreshWorkflow later replaces it with
        // a spinner, a check or an error icon.
        assigningLoadId = new Label(VaadinIcon.MINUS, "Assigning a Load ID");
        assigningLoadId.setWidth("50%");
        calculatingTables = new Label(VaadinIcon.MINUS, "Calculating Tables");
        calculatingRows = new Label(VaadinIcon.MINUS, "Calculating Rows");
        processingData = new Label(VaadinIcon.MINUS, "Processing Data"); 
        calculatingBatches = new Label(VaadinIcon.MINUS, "Calculating Batches");
        loading = new Label(VaadinIcon.MINUS, "Loading Data");
        settingUp = new Label(VaadinIcon.MINUS, "Setting Up Load");
        finalizing = new Label(VaadinIcon.MINUS, "Finalizing Load");
        
        // Java evaluates the content reference before it calls buildDetail. So the detail layout
        // goes into the content this view held on entry, even though buildLoadDetailPanel
        // reassigns that field while building.
        content.add(buildDetail(status));
        
        content.setSizeFull();        
        // Data must be loaded before the first refreshUI, because refreshUI reads the grid lists,
        // counts and statistics that refreshData fills.
        refreshData();
        refreshUI();
        // Redraws the speed chart whenever a ThemeChangedEvent reaches the current UI.
        ComponentUtil.addListener(UI.getCurrent(), ThemeChangedEvent.class,
                (ComponentEventListener<ThemeChangedEvent> & Serializable) (e) -> speedChart.update());
    }

    /**
     * Does nothing; the constructor builds and fills the view.
     */
    @Override
    public void init() {
    }

    /**
     * Makes every panel a child of one row div, in this order: overview, workflow, progress,
     * speed, and the full-width progress detail panel. Each panel's col-lg class sets its share of
     * the row. The status argument is not read; all panels use the fields.
     */
    public VerticalLayout buildDetail(TableReloadStatus status) {
        VerticalLayout overallLayout = new VerticalLayout();
        overallLayout.setPadding(false);
        overallLayout.addClassName("container-fluid");
        row2 = new Div();
        row2.addClassName("row");
        row2.setWidthFull();
        row2.setHeight(row2Height + "px");
        overallLayout.add(row2);
        // Lets the row take the remaining height of the outer layout, on top of its fixed pixel
        // height.
        overallLayout.expand(row2);

        VerticalLayout overviewLayout = buildLoadDetailPanel("Overview", new Icon(VaadinIcon.EXCHANGE),
                buildOverview(), null, true);
        overviewLayout.setWidth(null);
        overviewLayout.addClassName("col-lg-3");
        row2.add(overviewLayout);

        VerticalLayout workflowLayout = buildLoadDetailPanel("Workflow", new Icon(VaadinIcon.LIST), buildWorkflow(),
                null, true);
        workflowLayout.setWidth(null);
        workflowLayout.addClassName("col-lg-3");
        row2.add(workflowLayout);

        VerticalLayout progressLayout = buildLoadDetailPanel("Progress", new Icon(VaadinIcon.LINE_CHART), buildProgress(),
                null, false);
        progressLayout.setWidth(null);
        progressLayout.addClassName("col-lg-2");
        row2.add(progressLayout);

        // This call adds the speed panel to row2 itself, so it must run after row2 exists. It
        // places the speed panel between the progress panel and the grid.
        buildLoadDetailSpeedPanel();
        // Build Search bar
        pendingCountSpan.addClassName("speed-header");
        pendingCountSpan.getStyle().setPaddingBottom("10px");
        activeCountSpan.addClassName("speed-header");
        activeCountSpan.getStyle().setPaddingBottom("10px");
        completedCountSpan.addClassName("speed-header");
        completedCountSpan.getStyle().setPaddingBottom("10px");

        HorizontalLayout counts = new HorizontalLayout();

        // These four string values are compared literally in refreshUI, so a change here needs the
        // same change there.
        statusSelect = new Select<>();
        
        List<Object> statusList = new ArrayList<>();
        statusList.add("Any Status");
        statusList.add("Pending");
        statusList.add("Active");
        statusList.add("Complete");

        statusSelect.setItems(statusList);
        statusSelect.setValue("Any Status");

        // Choosing a new status reruns refreshUI, which rebuilds progressGridList from the
        // matching lists and sets it on the grid.
        statusSelect.addValueChangeListener(
                (HasValue.ValueChangeListener<HasValue.ValueChangeEvent<Object>> & Serializable) e -> refreshUI());
        // Added once here. The listener reads the dataView field when the event fires, so it
        // refreshes whichever view the last setItems in refreshUI produced.
        searchField.addValueChangeListener(
                (HasValue.ValueChangeListener<HasValue.ValueChangeEvent<String>> & Serializable) (e -> dataView.refreshAll()));

        counts.setAlignItems(FlexComponent.Alignment.END);

        counts.add(pendingCountSpan);
        counts.add(activeCountSpan);
        counts.add(completedCountSpan);
        counts.add(statusSelect);
        counts.add(searchField);

        VerticalLayout tableDetailsLayout = buildLoadDetailPanel("Progress Detail", new Icon(VaadinIcon.AUTOMATION),
                buildProgressDetails(), counts, true);
        tableDetailsLayout.setWidth(null);
        tableDetailsLayout.addClassName("col-lg-12");
        row2.add(tableDetailsLayout);

        return overallLayout;
    }

    /**
     * Builds label and value rows. Except for the end time, every value is read once here and does
     * not change on refresh.
     */
    public VerticalLayout buildOverview() {
        VerticalLayout overviewValuesLayout = new VerticalLayout();
        overviewValuesLayout.setSizeFull();
        
        Span sourceNode = new Span("Source:");
        sourceNode.setWidth("50px");  
        Span targetNode = new Span("Target:");
        targetNode.setWidth("50px");   
        Span type = new Span("Tables:");
        type.setWidth("50px");  
        Span before = new Span("Before:");
        before.setWidth("50px");
        
        Span sourceNodeValue = new Span(currentStatus.getSourceNodeId());
        Span targetNodeValue = new Span(currentStatus.getTargetNodeId());
        // A request that names a channel shows that channel. Otherwise it shows Full or Partial
        // according to isFullLoadRequest.
        Span typeValue = new Span( currentRequest.getChannelId() != null ? "Channel: " + currentRequest.getChannelId() : (currentRequest.isFullLoadRequest() ? "Full" : "Partial"));
        // Checked in order: create table first; then delete-first without custom SQL; then custom
        // SQL containing lowercase truncate; then any other custom SQL; otherwise None. For
        // example, delete-first with custom SQL "truncate t" shows Truncate Tables, not Delete
        // First.
        Span beforeValue = new Span(currentRequest.isCreateTable() ? "Create Tables" : (currentRequest.isDeleteFirst() && currentRequest.getBeforeCustomSql() == null ? "Delete First" : (
                (currentRequest.getBeforeCustomSql() != null && currentRequest.getBeforeCustomSql().contains("truncate") ? "Truncate Tables" : (currentRequest.getBeforeCustomSql() != null ? "Custom SQL" : "None")))));
        
        Span startTime = new Span("Started:");
        startTime.setWidth("50px");   
        Span startTimeValue = new Span(UiUtils.formatDate(controller, currentStatus.getStartTime()));
        Span endTime = new Span("Ended:");
        endTime.setWidth("50px");    
        
        overviewValuesLayout.add(new HorizontalLayout(sourceNode, sourceNodeValue));
        overviewValuesLayout.add(new HorizontalLayout(targetNode, targetNodeValue));
        overviewValuesLayout.add(new HorizontalLayout(type, typeValue));
        overviewValuesLayout.add(new HorizontalLayout(before, beforeValue));
        overviewValuesLayout.add(new HorizontalLayout(startTime, startTimeValue));
        overviewValuesLayout.add(new HorizontalLayout(endTime, endTimeValue));  
        // Fills the end time at build time; refreshUI calls refreshOverview again on every
        // refresh.
        refreshOverview();
        return overviewValuesLayout;
     
    }
    
    /**
     * A completed load without an end time falls back to its last update time. A load still
     * running shows an empty string.
     */
    protected void refreshOverview() {
        String endTimeString = "";
        if (currentStatus.getEndTime() != null) {
            endTimeString = UiUtils.formatDate(controller, currentStatus.getEndTime());
        } else if (currentStatus.isCompleted()) {
            endTimeString = UiUtils.formatDate(controller, currentStatus.getLastUpdateTime());
        }
        endTimeValue.setText(endTimeString);
    }

    /**
     * Rows appear in this order: assigning id, calculating tables, processing data, calculating
     * rows, calculating batches, then the optional setup row, loading and finalizing. The setup
     * row is added only when the request has setup batches, and its text is fixed here for the
     * life of the view.
     */
    public VerticalLayout buildWorkflow() {
        VerticalLayout workflowLayout = new VerticalLayout();
        workflowLayout.setSpacing(false);
        workflowLayout.setPadding(false);
        workflowLayout.setWidth("100%");      
        
        assigningLoadId.addClassName("list-item");
        calculatingTables.addClassName("list-item");
        processingData.addClassName("list-item");
        calculatingRows.addClassName("list-item");
        calculatingBatches.addClassName("list-item");
        settingUp.addClassName("list-item");
        loading.addClassName("list-item");
        finalizing.addClassName("list-item");
        
        loadIdSpan.addClassName("speed-header");
        tableCountSpan.addClassName("speed-header");
        processingDataCountSpan.addClassName("speed-header");
        rowCountSpan.addClassName("speed-header");
        batchCountSpan.addClassName("speed-header");
        
        setupSpan.addClassName("speed-header");
        processingSpan.addClassName("speed-header");
        finalizeSpan.addClassName("speed-header");    
        
        HorizontalLayout assigningLayout = new HorizontalLayout(assigningLoadId, loadIdSpan);
        assigningLayout.setWidthFull();
        HorizontalLayout calcTblLayout = new HorizontalLayout(calculatingTables, tableCountSpan);
        calcTblLayout.setWidthFull();
        HorizontalLayout calcRowsLayout = new HorizontalLayout(calculatingRows, rowCountSpan);
        calcRowsLayout.setWidthFull();
        HorizontalLayout calcBtchLayout = new HorizontalLayout(calculatingBatches, batchCountSpan);
        calcBtchLayout.setWidthFull();        
        HorizontalLayout processDataLayout = new HorizontalLayout(processingData, processingDataCountSpan);
        processDataLayout.setWidthFull();
        workflowLayout.add(assigningLayout, calcTblLayout, processDataLayout, calcRowsLayout, calcBtchLayout);
                
        // Create table wins over custom SQL, and custom SQL wins over delete-first. When the
        // request has setup batches but none of these flags, the default Setting Up Load text
        // stays.
        if (currentRequest != null && currentRequest.hasSetupBatches()) {
            if (currentRequest.isCreateTable()) {
                setupDescription = "Creating Tables";
            } else if (StringUtils.isNotBlank(currentRequest.getBeforeCustomSql())) {
                // String.contains is case sensitive, so custom SQL written as TRUNCATE shows
                // Custom SQL.
                if (currentRequest.getBeforeCustomSql().contains("truncate")) {
                    setupDescription = "Truncating Tables";
                } else {
                    setupDescription = "Custom SQL";
                }
            } else if (currentRequest.isDeleteFirst()) {
                setupDescription = "Deleting Data";
            }       
            settingUp.setText(setupDescription);        
            HorizontalLayout settingUpLayout = new HorizontalLayout(settingUp, setupSpan);
            settingUpLayout.setWidthFull();
            workflowLayout.add(settingUpLayout);
        }
        
        HorizontalLayout loadingLayout = new HorizontalLayout(loading, processingSpan);
        loadingLayout.setWidthFull();        
        HorizontalLayout finalizingLayout = new HorizontalLayout(finalizing, finalizeSpan);
        finalizingLayout.setWidthFull();     
        workflowLayout.add(loadingLayout, finalizingLayout);
        
        return workflowLayout;
    }

    /**
     * Stacks the donut, the percent, the row summary and the rate, then a growing filler div, then
     * elapsed and remaining time. The filler pushes the two time labels to the bottom of the
     * panel.
     */
    public VerticalLayout buildProgress() {
        VerticalLayout progressRowsLayout = new VerticalLayout();
        progressRowsLayout.setPadding(false);
        progressRowsLayout.setMargin(false);
        progressRowsLayout.setSpacing(false);

        // Must run before the add below, because it replaces the progressChart field with the
        // configured chart.
        buildRowsChart();
        if (!currentStatus.isCompleted())
            progressRemaining.setText("<b>Remaining:</b> ...");
        Div filler = new Div();

        progressRowsLayout.add(progressChart, rowProgressSpan, rowsSummary, rowsPerSecSummary, filler, progressDuration,
                progressRemaining);
        progressRowsLayout.setFlexGrow(2, filler);
        progressRowsLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, rowProgressSpan, progressChart,
                rowsSummary, rowsPerSecSummary);
        progressRowsLayout.setAlignSelf(FlexComponent.Alignment.END, progressDuration, progressRemaining);

        rowProgressSpan.addClassName("chart-donut-percent");
        return progressRowsLayout;
    }

    /**
     * The chart is built first because buildLoadDetailPanel needs the speedChart that
     * buildSpeedChart assigns. The panel is then appended to row2, which buildDetail must already
     * have created.
     */
    protected void buildLoadDetailSpeedPanel() {
        buildSpeedChart();

        speedLayout = buildLoadDetailPanel("Speed", new Icon(VaadinIcon.DASHBOARD), speedChart, null, true);
        speedLayout.setWidth(null);
        speedLayout.addClassNames("col-lg-4");
        row2.add(speedLayout);
    }

    /**
     * Wraps a component in a titled dashboard panel, with an optional header component such as the
     * counts row. Each call reassigns the inherited content field to the new panel's inner layout,
     * so afterwards content points at the last panel built.
     */
    public VerticalLayout buildLoadDetailPanel(String name, Icon icon, Component component, Component headerLayout,
            boolean useMargin) {
        VerticalLayout layout = new VerticalLayout();
        layout.addClassName("dashboard_vertical_layout");
        layout.addClassName("col-md-12");
        layout.addClassName("mb-2");

        layout.setSpacing(false);
        layout.setPadding(false);
        layout.getStyle().set("padding", "0 8px");

        FlexLayout panel = new FlexLayout();
        panel.addClassName("dashboard_panel_content");
        panel.setSizeFull();
        content = new VerticalLayout();

        content.setMargin(false);
        content.setSpacing(false);
        content.setWidthFull();
        content.setHeight("99%");

        panel.add(content);
        layout.add(panel);

        HorizontalLayout header = AbstractDashboardPanel.buildHeader(name, null, icon, headerLayout);

        content.add(header);
        // addAndExpand lets the wrapped component fill the height under the header.
        content.addAndExpand(component);

        return layout;
    }

    /**
     * Configures progressDetailGrid. It drops the unwanted bean columns and adds the batches,
     * rows, extract, transfer, load, total time, rate and bulk columns. Each added column gets a
     * comparator that sorts by the underlying number instead of the rendered component. The method
     * ends by setting a multi-column default sort that starts with table name.
     */
    public VerticalLayout buildProgressDetails() {
        VerticalLayout activeLayout = new VerticalLayout();
        progressDetailGrid.setWidthFull();
        progressDetailGrid.setMultiSort(true);     
        progressDetailGrid.setHeight("400px");
                
        // Must run first. Afterwards only the bean columns tableName and requestId are relied on
        // by key, and requestId stays as a hidden column.
        removeUnusedGridColumns(progressDetailGrid);
                
        Grid.Column<ExtractRequest> batches = progressDetailGrid
                .addColumn(new ComponentRenderer<Button, ExtractRequest>((SerializableFunction<ExtractRequest, Button> & Serializable) extractRequest -> {                
                    long startBatchId = extractRequest.getStartBatchId();
                    long endBatchId = extractRequest.getEndBatchId();
                    Button button = new Button("View", (ComponentEventListener<ClickEvent<Button>> & Serializable) (e) -> {
                        goToBatchScreen(startBatchId, endBatchId);
                    });
                    // The tooltip counts both ends of the range: start 10 and end 14 gives "5
                    // batches". Equal ids use the single batch message.
                    if (endBatchId > startBatchId) {
                        button.setTooltipText((endBatchId + 1) - startBatchId + " " + controller.getMessage("Batches").toLowerCase());
                    } else {
                        button.setTooltipText(controller.getMessage("1 batch"));
                    }
                    return button;
                }));
        batches.setHeader("Batches").setKey("batches").setAutoWidth(true);

        Grid.Column<ExtractRequest> rows = progressDetailGrid
                .addColumn(new ComponentRenderer<Label, ExtractRequest>((SerializableFunction<ExtractRequest, Label> & Serializable) extractRequest -> {
                    
                    return new Label(formatNumber(extractRequest.getRows()));
                }))
                .setComparator((ValueProvider<ExtractRequest, Long> & Serializable) item -> {
                    if (item instanceof ExtractRequest) {
                        ExtractRequest extractRequest = item;
                        return extractRequest.getRows();
                    }
                    return null;
                });
        rows.setHeader("Rows").setKey("row").setAutoWidth(true);
        // Puts table name first, then batches, rows and the hidden request id. The progress, time
        // and rate columns are added after this call.
        progressDetailGrid.setColumnOrder(progressDetailGrid.getColumnByKey("tableName"),
                progressDetailGrid.getColumnByKey("batches"),
                progressDetailGrid.getColumnByKey("row"), progressDetailGrid.getColumnByKey("requestId"));

        // Temporary sort by the table name column, despite the variable name. The multi-column
        // sort at the end of this method replaces it.
        Grid.Column<ExtractRequest> requestIdColumn = progressDetailGrid.getColumnByKey("tableName");
        progressDetailGrid.sort(GridSortOrder.asc(requestIdColumn).build());

        Grid.Column<ExtractRequest> extractColumn = progressDetailGrid.addColumn(
                new ComponentRenderer<Component, ExtractRequest>((SerializableFunction<ExtractRequest, Component> & Serializable) extractRequest -> {
                    // Each progress cell calls getProgressHolder on every render. For an errored
                    // load that also means a batch query per cell.
                    return getProgress(extractRequest, "E");
                }))
                .setHeader("Extract").setKey("extractProgress").setAutoWidth(true)
                .setComparator((ValueProvider<ExtractRequest, Long> & Serializable) item -> {
                    if (item instanceof ExtractRequest) {
                        ExtractRequest extractRequest = item;
                        return extractRequest.getExtractedMillis();
                    }
                    return null;
                });
        
        // When findEngineByNodeId finds an engine for the target node, the transfer and transfer
        // rate columns are not created, and the default sort below leaves them out.
        Boolean showTransfer = true;
        Grid.Column<ExtractRequest> transferColumn = null;
        if (AbstractSymmetricEngine.findEngineByNodeId(currentStatus.getTargetNodeId()) != null) {
            //Current engine is where load is going, so hide transfer column
            showTransfer = false;
        }
        if (showTransfer) {
            transferColumn = progressDetailGrid.addColumn(
                    new ComponentRenderer<Component, ExtractRequest>((SerializableFunction<ExtractRequest, Component> & Serializable) extractRequest -> {
                        return getProgress(extractRequest, "T");
                    }))
                    .setHeader("Transfer").setKey("transferProgress").setAutoWidth(true)
                    .setComparator((ValueProvider<ExtractRequest, Long> & Serializable) item -> {
                        if (item instanceof ExtractRequest) {
                            ExtractRequest extractRequest = item;
                            return extractRequest.getTransferredMillis();
                        }
                        return null;
                    });
        }
        Grid.Column<ExtractRequest> loadColumn = progressDetailGrid.addColumn(new ComponentRenderer<Component, ExtractRequest>((SerializableFunction<ExtractRequest, Component> & Serializable) (extractRequest) -> {
            return getProgress(extractRequest, "L");
        }))
                .setHeader("Load").setKey("loadProgress").setAutoWidth(true)
                .setComparator((ValueProvider<ExtractRequest, Long> & Serializable) item -> {
                    if (item instanceof ExtractRequest) {
                        ExtractRequest extractRequest = item;
                        return extractRequest.getLoadedMillis();
                    }
                    return null;
                });

        Grid.Column<ExtractRequest> totalTimeColumn = progressDetailGrid
                .addColumn(new ComponentRenderer<Component, ExtractRequest>((SerializableFunction<ExtractRequest, Component> & Serializable) extractRequest -> {
                    return getTotalTime(extractRequest);
                }))
                .setHeader("Total Time")
                .setComparator((ValueProvider<ExtractRequest, Long> & Serializable) item -> {
                    if (item instanceof ExtractRequest) {
                        ExtractRequest extractRequest = item;
                        // Sorts by the same sum of extract, load and transfer millis that
                        // getTotalTime displays.
                        return extractRequest.getExtractedMillis() + extractRequest.getLoadedMillis()
                                + extractRequest.getTransferredMillis();
                    }
                    return null;
                });
                
        Grid.Column<ExtractRequest> extractRateColumn = progressDetailGrid
                .addColumn((ValueProvider<ExtractRequest, String> & Serializable) extractRequest -> {
                    // The rate column shows text. Its comparator parses that text back into a
                    // number through extractRequestRowsPerSec.
                    return getProgressHolder(extractRequest, "E").getRowsPerSec();
                }).setHeader("Extract Rate").setComparator((ValueProvider<ExtractRequest, Float> & Serializable) item -> {
                    if (item instanceof ExtractRequest) {
                        ExtractRequest extractRequest = item;
                        return extractRequestRowsPerSec(extractRequest, "E");
                    }
                    return null;
                });
        Grid.Column<ExtractRequest> transferRateColumn = null;  
        if (showTransfer) {
            transferRateColumn = progressDetailGrid
                    .addColumn((ValueProvider<ExtractRequest, String> & Serializable) extractRequest -> {
                        return getProgressHolder(extractRequest, "T").getRowsPerSec();
                    }).setHeader("Transfer Rate").setComparator((ValueProvider<ExtractRequest, Float> & Serializable) item -> {
                        if (item instanceof ExtractRequest) {
                            ExtractRequest extractRequest = item;
                            return extractRequestRowsPerSec(extractRequest, "T");
                        }
                        return null;
                    });
        }
        Grid.Column<ExtractRequest> loadRateColumn = progressDetailGrid
                .addColumn((ValueProvider<ExtractRequest, String> & Serializable) extractRequest -> {
                    return getProgressHolder(extractRequest, "L").getRowsPerSec();
                }).setHeader("Load Rate").setComparator((ValueProvider<ExtractRequest, Float> & Serializable) item -> {
                    if (item instanceof ExtractRequest) {
                        ExtractRequest extractRequest = item;
                        return extractRequestRowsPerSec(extractRequest, "L");
                    }
                    return null;
                });
                
        // Sorts by the same clamped percent that getBulk shows. For example, 30 bulk rows out of
        // 40 loaded gives round(75.0) = 75. More bulk rows than loaded rows clamp to 100. No
        // loaded rows sorts as 0, while getBulk shows an empty cell.
        Grid.Column<ExtractRequest> bulkLoadedColumn = progressDetailGrid
                .addColumn(new ComponentRenderer<Component, ExtractRequest>((SerializableFunction<ExtractRequest, Component> & Serializable) extractRequest -> {
                    return getBulk(extractRequest);
                })).setHeader("Bulk Loaded").setComparator((ValueProvider<ExtractRequest, Integer> & Serializable) item -> {
                    if (item instanceof ExtractRequest) {
                        ExtractRequest extractRequest = item;
                        long bulkRowCount = extractRequest.getNumRowsBulkLoaded();
                        long totalLoadedRowCount = extractRequest.getLoadedRows();
                        int percent = 0;
                        if (totalLoadedRowCount > 0) {
                            percent = Math.round(((float) bulkRowCount / (float) totalLoadedRowCount) * 100);
                            if (percent > 100) {
                                percent = 100;
                            }
                        } 
                        return percent;
                    }
                    return null;
                });
        // Every column, bean or added, becomes resizable.
        List<Grid.Column<ExtractRequest>> columns = progressDetailGrid.getColumns();
        for (Grid.Column<ExtractRequest> column : columns) {
            column.setResizable(true);
        }

        Grid.Column<ExtractRequest> tableNameColumn = progressDetailGrid.getColumnByKey("tableName");

        // The transfer columns join the sort only when they exist. A null column passed to thenAsc
        // would not be a valid grid column.
        if (showTransfer) {
            progressDetailGrid.sort(GridSortOrder.asc(tableNameColumn).thenAsc(extractColumn)
                    .thenAsc(transferColumn).thenAsc(transferRateColumn).thenAsc(loadColumn).thenAsc(rows)
                    .thenAsc(totalTimeColumn).thenAsc(bulkLoadedColumn).thenAsc(extractRateColumn).thenAsc(loadRateColumn)
                    .build());
        } else {        
             progressDetailGrid.sort(GridSortOrder.asc(tableNameColumn).thenAsc(extractColumn)
                .thenAsc(loadColumn).thenAsc(rows)
                .thenAsc(totalTimeColumn).thenAsc(bulkLoadedColumn).thenAsc(extractRateColumn).thenAsc(loadRateColumn)
                .build());
        }
        activeLayout.add(progressDetailGrid);

        return activeLayout;
    }

    /**
     * Recovers a number from the rate text that getProgressHolder builds. For example, "1,200
     * rows/s" splits to "1,200", loses its comma and parses as 1200. An empty rate or "err" fails
     * to parse and gives 0. The comma removal assumes the grouping separator is a comma.
     */
    protected float extractRequestRowsPerSec(ExtractRequest reloadRequest, String type) {
        float rowsPerSec;
        try {
            rowsPerSec = Float
                    .parseFloat(getProgressHolder(reloadRequest, type).getRowsPerSec().split(" ")[0].replace(",", ""));
        } catch (NumberFormatException e) {
            rowsPerSec = 0f;
        }
        return rowsPerSec;
    }

    /**
     * Opens the incoming batches screen when this engine is the target node, and outgoing batches
     * otherwise. It passes a filter of the form batchId:start:end, for example batchId:10:14.
     */
    protected void goToBatchScreen(long startId, long endId) {
        if (controller.getSymmetricEngine().getNodeId().equals(currentStatus.getTargetNodeId())) {
            controller.goToView(controller.getMessage("Manage"),
                    controller.getMessage("Incoming Batches"), "batchId:" + startId + ":" + endId);
        } else {
            controller.goToView(controller.getMessage("Manage"),
                    controller.getMessage("Outgoing Batches"), "batchId:" + startId + ":" + endId);
        }

    }

    /**
     * Shows bulk-loaded rows as a rounded percent of loaded rows, capped at 100. With nothing
     * loaded it returns an empty layout, so the cell is blank.
     */
    public HorizontalLayout getBulk(ExtractRequest extract) {
        long bulkRowCount = extract.getNumRowsBulkLoaded();
        long totalLoadedRowCount = extract.getLoadedRows();

        HorizontalLayout layout = new HorizontalLayout();
        if (totalLoadedRowCount > 0) {
            int percent = Math.round(((float) bulkRowCount / (float) totalLoadedRowCount) * 100);
            if (percent > 100) {
                percent = 100;
            }
            Span span = new Span(percent + "%");
            layout.add(span);
        } 
        return layout;
    }

    /**
     * Sums the extract, load and transfer millis. A zero total leaves the cell empty instead of
     * showing a zero duration.
     */
    public HorizontalLayout getTotalTime(ExtractRequest extract) {
        long totalTime = 0;          
        totalTime = extract.getExtractedMillis();
        totalTime += extract.getLoadedMillis();
        totalTime += extract.getTransferredMillis();        

        HorizontalLayout layout = new HorizontalLayout();
        if (totalTime != 0) {
            Span hold = new Span(UiUtils.formatDuration(totalTime));
            layout.add(hold);
        }
        return layout;
    }

    /**
     * Rate text that does not add to the running load totals behind the current rate.
     */
    public String getRowsPerSec(long dataCount, long millis) {
        return getRowsPerSec(dataCount, Long.valueOf(millis), false);
    }

    /**
     * Only visible columns are changed; hidden columns keep their sortable setting.
     */
    protected void disableSorting(Grid<ExtractRequest> grid) {
        for (Grid.Column<ExtractRequest> column : grid.getColumns()) {
            if (column.isVisible()) {
                column.setSortable(false);
            }
        }
    }

    /**
     * The grid was created from ExtractRequest properties, so every property that is not shown is
     * removed by key. requestId is kept but hidden, so setColumnOrder can still name it. The bean
     * column keyed rows is removed here; the added row count column uses the key row instead.
     */
    private void removeUnusedGridColumns(Grid<ExtractRequest> grid) {
        // Request ID should always be hidden.
        grid.getColumnByKey("requestId").setVisible(false);
        grid.removeColumnByKey("nodeId");
        grid.removeColumnByKey("status");
        grid.removeColumnByKey("startBatchId");
        grid.removeColumnByKey("endBatchId");
        grid.removeColumnByKey("triggerId");
        grid.removeColumnByKey("routerId");
        grid.removeColumnByKey("triggerRouter");
        grid.removeColumnByKey("lastUpdateTime");
        grid.removeColumnByKey("createTime");
        grid.removeColumnByKey("queue");
        grid.removeColumnByKey("loadId");
        grid.removeColumnByKey("transferredMillis");
        grid.removeColumnByKey("loadedMillis");
        grid.removeColumnByKey("extractedMillis");
        grid.removeColumnByKey("extractedRows");
        grid.removeColumnByKey("transferredRows");
        grid.removeColumnByKey("loadedRows");
        grid.removeColumnByKey("lastTransferredBatchId");
        grid.removeColumnByKey("lastLoadedBatchId");  
        grid.removeColumnByKey("loadedTime");
        grid.removeColumnByKey("parentRequestId");
        grid.removeColumnByKey("threadId");
        grid.removeColumnByKey("extractThreadId");
        grid.removeColumnByKey("loadThreadId");
        grid.removeColumnByKey("numRowsBulkLoaded");
        grid.removeColumnByKey("rows");     
    }
    
    /**
     * Takes the first INSERT_LOAD_EVENTS process whose current load id matches this load. If none
     * matches, loadProcessInfo stays null and the next refreshWorkflow searches again.
     */
    public void findLoadProcessInfo() {
        List<ProcessInfo> processInfos = controller.getSymmetricEngine().getStatisticManager().getProcessInfos();
        for (ProcessInfo processInfo : processInfos) {
            if (processInfo.getProcessType() == ProcessType.INSERT_LOAD_EVENTS && processInfo.getCurrentLoadId() == currentStatus.getLoadId()) {
                loadProcessInfo = processInfo;
                break;
            }
        }
    }
    
    /**
     * Sets each workflow label and value from the load process, the status and the request. Steps
     * run in order, and later ones override earlier ones: process percent, setup and finalize
     * percents, the phase branch, counts, the completed state, the cancelled state, and finally
     * error batches. So a label made active early in a call can end complete or in error in that
     * same call.
     */
    public void refreshWorkflow() {        
        if (loadProcessInfo == null) {
            findLoadProcessInfo();
        }
        int setupPercent = 0;
        int finalizePercent = 0;
        int processPercent = 0;
        
        if (loadProcessInfo != null) {
            if (loadProcessInfo.getCurrentDataCount() < loadProcessInfo.getTotalDataCount()) {     
                updateWorkflowSpanActive(processingData, "Preparing Data");
                // For example, 250 of 1,000 data rows gives 25%. The cast truncates, so 999 of
                // 1,000 shows 99%.
                processPercent = (int) ((((double)loadProcessInfo.getCurrentDataCount()/(double) loadProcessInfo.getTotalDataCount()) * 100));    
                processingDataCountSpan.setText(formatNumber(processPercent) + "%");
            } else if (loadProcessInfo.getCurrentDataCount() >= loadProcessInfo.getTotalDataCount()) {
                processingDataCountSpan.setText("Completed");
                updateWorkflowSpanComplete(processingData, "Preparing Data");
            }
        }
     
        if (currentStatus != null) {     
            // With no setup batches the division is 0.0 / 0.0, which is NaN, and NaN casts to int
            // 0, so the span stays blank. For example, 3 of 4 loaded shows 75%. Exactly 100% also
            // leaves the span blank.
            setupPercent = (int) ((((double)currentStatus.getSetupBatchLoaded()/(double) currentStatus.getSetupBatchCount()) * 100));          
            if (setupPercent < 100 && setupPercent > 0) {           
                setupSpan.setText(setupPercent + "%");
            } else {             
                setupSpan.setText("");
            }
            
            // Follows the same rules as the setup percent, using finalize batches.
            finalizePercent = (int) ((((double)currentStatus.getFinalizeBatchLoaded()/(double) currentStatus.getFinalizeBatchCount()) * 100));
            
            if (finalizePercent < 100 && finalizePercent > 0) {
                finalizeSpan.setText(finalizePercent + "%");
            } else {
                finalizeSpan.setText("");
            }
            
        }
        
        if (currentStatus == null) {
            updateWorkflowSpanActive(assigningLoadId, "Assigning a Load ID");       
        } else if (currentRequest.isProcessed() && !currentStatus.isCompleted()) {
            updateWorkflowSpanComplete(assigningLoadId, "Assigning a Load ID");
            updateWorkflowSpanComplete(processingData, "Preparing Data");
            updateWorkflowSpanComplete(calculatingTables, "Calculating Tables");
            updateWorkflowSpanComplete(calculatingRows, "Calculating Rows");
            updateWorkflowSpanComplete(calculatingBatches, "Calculating Batches");       
            
            // With no setup batches the percent is 0, so this sets the setup label active.
            // buildWorkflow only adds that label to the layout when setup batches exist.
            if (setupPercent < 100) {
                updateWorkflowSpanActive(settingUp, setupDescription);
            } else {
                updateWorkflowSpanComplete(settingUp, setupDescription);
            }
            
            if (finalizePercent > 0) {
                updateWorkflowSpanActive(finalizing, "Finalizing Load");
            }
            
            if (currentStatus.getDataBatchLoaded() != 0) {
                if (currentStatus.getDataBatchCount() >= 0 && currentStatus.getDataBatchLoaded() >= currentStatus.getDataBatchCount()) {
                    updateWorkflowSpanComplete(loading, "Loading Data");
                } else if (!currentStatus.isErrorFlag()){
                    updateWorkflowSpanActive(loading, "Loading Data");       
                }
            }

        } else if(!currentRequest.isProcessed() && !currentStatus.isCompleted() && currentStatus.getLoadId() > 0) {
            updateWorkflowSpanComplete(assigningLoadId, "Assigning a Load ID");
            updateWorkflowSpanComplete(calculatingTables, "Calculating Tables");
            updateWorkflowSpanActive(calculatingRows, "Calculating Rows");
            updateWorkflowSpanActive(calculatingBatches, "Calculating Batches");
        } else if(!currentRequest.isProcessed() && !currentStatus.isCompleted() && currentStatus.getLoadId() <= 0) {
            updateWorkflowSpanActive(assigningLoadId, "Assigning a Load ID");
            updateWorkflowSpanActive(calculatingTables, "Calculating Tables");
        }

        if (currentStatus != null) {   
            long loadProcessBatchCount = 0;
            long loadProcessRowCount = 0;
            
            if (loadProcessInfo != null) {
                loadProcessBatchCount = loadProcessInfo.getCurrentBatchCount();
                loadProcessRowCount = loadProcessInfo.getCurrentRowCount();
            } else {
                // When no load process is found, the preparing step counts as finished.
                updateWorkflowSpanComplete(processingData, "Preparing Data");
                processingDataCountSpan.setText("Completed");
            }
            if (currentStatus.getLoadId() > 0) {
                loadIdSpan.setText(Integer.toString(currentStatus.getLoadId()));
            }
            if (currentStatus.getTableCount() > 0) {
                tableCountSpan.setText(formatNumber(currentStatus.getTableCount()));
            }       
            // Row count source, in order: the live process count if a process exists, then the
            // status row count if positive, then the loaded rows once the load is complete.
            // Otherwise the placeholder stays.
            if (loadProcessInfo != null) {
                rowCountSpan.setText(formatNumber(loadProcessRowCount));
            } else if (currentStatus.getRowsCount() > 0) {
                rowCountSpan.setText(formatNumber(currentStatus.getRowsCount()));       
            } else if (currentStatus.isCompleted()) {              
                rowCountSpan.setText(formatNumber(currentStatus.getRowsLoaded()));
            }    
            if (loadProcessInfo != null) {              
                batchCountSpan.setText(formatNumber(loadProcessBatchCount));
            } else {
                batchCountSpan.setText(formatNumber(currentStatus.getTotalBatchCount()));
            }           
            
            // A completed load marks every phase complete, overriding whatever the branches above
            // set.
            if (currentStatus.isCompleted()) {
                updateWorkflowSpanComplete(assigningLoadId, "Assigning a Load ID");
                updateWorkflowSpanComplete(calculatingTables, "Calculating Tables");
                updateWorkflowSpanComplete(calculatingRows, "Calculating Rows");
                updateWorkflowSpanComplete(calculatingBatches, "Calculating Batches");
                updateWorkflowSpanComplete(settingUp, setupDescription);
                updateWorkflowSpanComplete(loading, "Loading Data");
                updateWorkflowSpanComplete(finalizing, "Finalizing Load");   
                updateWorkflowSpanComplete(processingData, "Preparing Data");
                processingDataCountSpan.setText("Completed");
                
                setupSpan.setText("Completed");
                processingSpan.setText("Completed");
                finalizeSpan.setText("Completed");
            }
            
            if (currentStatus.isCancelled()) {
                updateWorkflowSpanComplete(assigningLoadId, "Assigning a Load ID");
                updateWorkflowSpanComplete(calculatingTables, "Calculating Tables");
                updateWorkflowSpanComplete(calculatingRows, "Calculating Rows");
                updateWorkflowSpanComplete(calculatingBatches, "Calculating Batches");
                updateWorkflowSpanComplete(settingUp, setupDescription);
                updateWorkflowSpanComplete(loading, "Loading Data");
                updateWorkflowSpanComplete(finalizing, "Finalizing Load");
                // A cancelled load marks processingData in error only when the status carries a
                // SQL message. Clicking that label then opens a dialog with the message, provided
                // no other label already holds the click listener.
                if (StringUtils.isBlank(currentStatus.getSqlMessage())) {
                    updateWorkflowSpanComplete(processingData, "Preparing Data");
                } else {
                    updateWorkflowSpanError(processingData, "Preparing Data", null, currentStatus.getSqlMessage());
                }
                processingDataCountSpan.setText("Completed");
                
                setupSpan.setText("Cancelled");
                processingSpan.setText("Cancelled");
                finalizeSpan.setText("Cancelled");
            }
            
            if (currentStatus.isErrorFlag()) {
                // The range covers the setup batches before the data batches and the finalize
                // batches after them. For example, data ids 100 to 120 with 2 setup and 3 finalize
                // batches read ids 98 to 123. An errored batch below 100 marks setup, one above
                // 120 marks finalizing, and anything else marks loading. Batches with a positive
                // ignore count are skipped.
                OutgoingBatches batches = controller.getSymmetricEngine().getOutgoingBatchService().getOutgoingBatchRange(currentStatus.getStartDataBatchId() - currentStatus.getSetupBatchCount(), currentStatus.getEndDataBatchId() + currentStatus.getFinalizeBatchCount());
                for (OutgoingBatch batch : batches.getBatches()) {
                    if (batch.isErrorFlag()) {
                        if (batch.getIgnoreCount() > 0) {
                            //Error was ignored
                        } else if (batch.getBatchId() < currentStatus.getStartDataBatchId()) {
                            updateWorkflowSpanError(settingUp, setupDescription, batch, null);
                        } else if (batch.getBatchId() > currentStatus.getEndDataBatchId()) {
                            updateWorkflowSpanError(finalizing, "Finalizing Load", batch, null);
                        } else if (batch.getBatchId() >= currentStatus.getStartDataBatchId() && batch.getBatchId() <= currentStatus.getEndDataBatchId()) {        
                            updateWorkflowSpanError(loading, "Loading Data", batch, null);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Clearing the error state also removes the shared click listener, even when that listener was
     * registered on a different label.
     */
    private void updateWorkflowSpanComplete(Label label, String msg) {
        label.setLeftIcon(VaadinIcon.CHECK);
        label.setText(msg);
        label.addClassName("healthy");
        label.removeClassName("list-item-active-alt");
        label.getStyle().set("cursor", "default");
        if (label.hasClassName("error")) {
            label.removeClassName("error");
            label.getStyle().remove("color");
            if (clickListenerRegister != null) {
                clickListenerRegister.remove();
                clickListenerRegister = null;
            }
        }
    }
    
    /**
     * The cursor and color are reset only for labels that were in error. The error class itself is
     * left in place, so a later complete update still sees it.
     */
    private void updateWorkflowSpanActive(Label label, String msg) {
        label.setLeftIcon(UiUtils.getSpinnerIcon("24px", "inherit"));
        label.setText(msg);
        label.addClassName("healthy");
        label.addClassName("list-item-active-alt");
        
        if (label.hasClassName("error")) {
            label.getStyle().set("cursor", "default");
            label.getStyle().remove("color");
            if (clickListenerRegister != null) {
                clickListenerRegister.remove();
                clickListenerRegister = null;
            }
        }
    }
    
    /**
     * Registers a click listener only when none is held, so only the first label set in error
     * opens the batch window or the notice dialog. The lambda keeps the batch and message from
     * that first call. The tooltip is set on every call for a batch still in error that has a SQL
     * message.
     */
    private void updateWorkflowSpanError(Label label, String msg, OutgoingBatch errorBatch, String errorMessage) {
        if (clickListenerRegister == null) {
            clickListenerRegister = label.addClickListener((ComponentEventListener<ClickEvent<Label>> & Serializable) event -> {
                if (errorBatch != null && errorBatch.isErrorFlag()) {
                    new BatchWindow<OutgoingBatch>(controller, errorBatch, true).open();
                } else if (errorMessage != null) {
                    NoticeDialog dialog = new NoticeDialog(controller, "Error", null, errorMessage);
                    dialog.open();
                }
            });
        }
        
        if (errorBatch != null && errorBatch.isErrorFlag() && errorBatch.getSqlMessage() != null) {
            Tooltip.forComponent(label).setText(controller.getMessage("Batch in error: %s", errorBatch.getSqlMessage()));
        }
        label.setLeftIcon(VaadinIcon.CLOSE_CIRCLE_O);
        label.getStyle().setColor("red").set("cursor", "pointer");      
        label.setText(msg);
        label.addClassName("error");
        if (label.hasClassName("list-item-active-alt")) {
            label.removeClassName("list-item-active-alt");
        }
    }

    /**
     * Clears the three series and sets the current rate, elapsed and remaining texts. It then
     * walks the period statistics, adding one point per period from reload-channel rows, adds a
     * trailing point with the current rate while the load runs, and finally updates the chart.
     * Failures in the text steps are logged at debug level and skipped, so the chart still
     * updates.
     */
    public void refreshSpeedChart() {
        TreeMap<Date, Map<String, ChannelStats>> data = channelStatsForPeriod;
        if (totalSpeedDataSet.getData() != null)
            totalSpeedDataSet.getData().clear();
        if (totalBytesDataSet.getData() != null)
            totalBytesDataSet.getData().clear();
        if (currentSpeedDataSet.getData() != null)
            currentSpeedDataSet.getData().clear();

        // Calculate the current rows per second.
        BigDecimal currentRowsPerSec = BigDecimal.ZERO;
        try {
            if (!currentStatus.isCompleted()) {
                String currentRowsString = "0";
                if (currentRowsMillis.doubleValue() > 0) {
                    MathContext mc = new MathContext(2, RoundingMode.HALF_UP);
                    log.debug("Calculating rows per sec, rows: " + currentRowsProcessing + ", millis: " + currentRowsMillis);
                    // The result has two significant digits. For example, 12,340 rows over 10,000
                    // ms gives 1.234, rounded to 1.2, times 1000 = 1,200 rows/sec.
                    currentRowsPerSec = currentRowsProcessing.divide(currentRowsMillis, mc).multiply(new BigDecimal(1000), mc);
                    currentRowsString = formatNumber(currentRowsPerSec.longValue());
                }
                rowsPerSecSummary.setText(currentRowsString + " rows/sec");
            } else {
                rowsPerSecSummary.setText("");
            }
        } catch (Exception e) {
            log.debug("Unable to calculate current rows per sec for load detail speed graph.", e);
        }

        try {
            // A load with no end time is measured up to now, so the elapsed time grows on each
            // refresh.
            Date endTime = currentStatus.getEndTime() != null ? currentStatus.getEndTime() : new Date();

            progressDuration.setText("<b>Elapsed:</b> &nbsp;"
                    + UiUtils.formatDuration(endTime.getTime() - currentStatus.getStartTime().getTime()));
            progressDuration.setWidthFull();
            
            if (!currentStatus.isCompleted()) {
                if (averageRowsPerSec > 0) {
                    // The remaining count divided by rows per second gives seconds, and times 1000
                    // gives millis. For example, 60,000 rows left at 200 rows/sec is 300 s. Long
                    // division drops the fraction of a second before the multiply.
                    progressRemaining.setText("<b>Remaining:</b> &nbsp;"
                            + UiUtils.formatDuration(((currentStatus.getRowsCount() - currentStatus.getRowsLoaded())
                                    / averageRowsPerSec) * 1000));
                }
            } else if (currentStatus.isCompleted()) {
                progressRemaining.setText("");
            }
            progressRemaining.setWidthFull();

        } catch (Exception e) {
            log.debug("Unable to calculate the duration of this load based on start time : "
                    + (currentStatus == null ? "null" : currentStatus.getStartTime().toString()));
        }

        speedLabels.clear();

        if (data != null) {

            int period = 1;
            int index = 0;
            int size = data.size();
            long rows = 0;
            long lastRows = 0;
            long lastNonZeroRows = 0;
            long bytes = 0;
            long lastNonZeroBytes = 0;
            long accumRowsPerSec = 0;
            

            // If there's 4 or less sample points, show the first one as 0.
            // Useful for visualizing at the beginning of the load.
            boolean showFirstPeriodAsZero = (size <= 4);
            if (showFirstPeriodAsZero) {
                totalSpeedDataSet.addData(0);
                totalBytesDataSet.addData(0);
                speedLabels.add(String.valueOf(period++));
            }

            // period starts at 1, or at 2 after the leading zero point, and grows with each
            // plotted point. The check against data.size() stops plotting once period reaches the
            // sample count. A map of 10 samples therefore yields at most 9 points, or 8 with the
            // leading zero.
            for (Date time : data.keySet()) {

                if (period < data.size()) {

                    rows = 0;
                    bytes = 0;
                    for (String channelId : data.get(time).keySet()) {
                        // Each channel is looked up in the configuration for every period. Only
                        // channels with the reload flag count, so normal data traffic on other
                        // channels stays out of the chart.
                        Channel channel = controller.getSymmetricEngine().getConfigurationService().getChannel(channelId);
                        if (channel != null && channel.isReloadFlag()) {
                            ChannelStats channelStats = data.get(time).get(channelId);
                            if (channelStats != null) {
                                rows += getDataLoaded(channelStats);
                                bytes += getDataBytesLoaded(channelStats);
                            }
                        }
                    }

                    // && binds tighter than ||. A period is plotted when it has rows, or when the
                    // previous period had rows and this is not the last sample. So one zero point
                    // follows activity, but leading zero periods and runs of zero periods are
                    // dropped.
                    if (rows > 0 || lastRows != 0 && index < size - 1) {
                        // Averages each period per second. For example, 6,000 rows in a 5 minute
                        // period plots 6000 / 300 = 20 rows/sec. Bytes are converted to MiB before
                        // the same division.
                        totalSpeedDataSet.addData((double) rows / (periodSizeInMinutes * 60));
                        totalBytesDataSet.addData(((double) bytes / 1024 / 1024 / (periodSizeInMinutes * 60)));
                        speedLabels.add(String.valueOf(period));
                        period++;
                        lastNonZeroRows = rows;
                        lastNonZeroBytes = bytes;
                        // This is long division, so 299 rows in a 5 minute period add 0 to the
                        // average.
                        accumRowsPerSec += rows / (periodSizeInMinutes * 60);
                    }
                    lastRows = rows;
                }
                index++;
            }

            if (!currentStatus.isCompleted()) {
                // Add current rows-per-second data to the end of the dataset
                double rowsPerSec = currentRowsPerSec.doubleValue();
                if (currentRowsPerSec.equals(BigDecimal.ZERO)) {
                    // With no current rate, it falls back to the last non-zero period. That
                    // division is done on longs before widening, so the fallback is a whole
                    // number.
                    rowsPerSec = lastNonZeroRows / (periodSizeInMinutes * 60);
                }
                
                //Copy current speed data point for all previous periods
                for (int i = 0; i < period; i++) {
                    // period equals the number of points totalSpeedDataSet holds after the
                    // trailing point below, so the flat current line spans the whole x axis.
                    currentSpeedDataSet.addData(rowsPerSec);
                }             
                totalSpeedDataSet.addData(rowsPerSec);
                totalBytesDataSet.addData(((double) lastNonZeroBytes / 1024 / 1024 / (periodSizeInMinutes * 60)));

                speedLabels.add(String.valueOf(period));
                accumRowsPerSec += rowsPerSec;
            }

            // Divides by the plotted count without the leading zero point. For example, plotted
            // rates 20 and 30 plus a current rate of 40 with period 3 give 90 / 3 = 30.
            averageRowsPerSec = accumRowsPerSec / (showFirstPeriodAsZero && period > 1 ? period - 1 : period);
        }

        speedChart.update();

    }

    public long getDataLoaded(ChannelStats channelStats) {
        // The speed chart counts a channel's outgoing loaded rows.
        return channelStats.getDataLoadedOutgoing();
    }

    public long getDataBytesLoaded(ChannelStats channelStats) {
        // The byte series uses a channel's outgoing loaded bytes.
        return channelStats.getDataBytesLoadedOutgoing();
    }

    /**
     * Sums max batch to send over reload channels only. refreshIncompleteTables tracks that many
     * batch ids after each queue's lowest start batch.
     */
    public int getTotalMaxBatchToSend() {
        int totalMaxBatchToSend = 0;
        for (Channel c : controller.getSymmetricEngine().getConfigurationService().getChannels(false).values()) {
            if (c.isReloadFlag()) {
                totalMaxBatchToSend += c.getMaxBatchToSend();
            }
        }
        return totalMaxBatchToSend;
    }

    /**
     * Splits the incomplete tables into pending and active lists and collects
     * the batch ids to track on the remote node.
     * 
     * @param incompleteTables
     */
    public void refreshIncompleteTables(List<ExtractRequest> incompleteTables) {
        // The process-info maps, the loaded-row maps and trackBatchList are cleared at the start.
        // The new tracking list and the pending and active lists are put in place only at the end.
        IBatchStatusService batchStatusService = controller.getSymmetricEngine().getExtensionService()
                .getExtensionPoint(IBatchStatusService.class);
        List<ExtractRequest> pendingTables = new ArrayList<>();
        List<ExtractRequest> activeTables = new ArrayList<>();  
        StringBuilder trackBatchListLocal = new StringBuilder();
        Map<String, Long> minBatchToTrackByQueue = new HashMap<>();
        int totalMaxBatchToSend = getTotalMaxBatchToSend();        

        extractingTables.clear();  
        transferringTables.clear();
        trackBatchList.setLength(0);
        extractRequestDbLoadedRows.clear();
        extractRequestDbLoadedMillis.clear();
        
        // A null or empty list, or a null first element, skips all the work below. Both lists then
        // stay empty and the tracking list is blank.
        if (incompleteTables != null && incompleteTables.size() > 0 && incompleteTables.get(0) != null) {
            List<ProcessInfo> processInfos = controller.getSymmetricEngine().getStatisticManager().getProcessInfos();
            for (ProcessInfo processInfo : processInfos) {
                // Keeps only processes of this load whose status is not OK and that name a current
                // table. Extract jobs go to extractingTables, and the four push and pull transfer
                // kinds go to transferringTables. A later process for the same table replaces an
                // earlier one.
                if (processInfo.getStatus() != ProcessInfo.ProcessStatus.OK && processInfo.getCurrentTableName() != null && processInfo.getProcessType() != null && processInfo.getCurrentLoadId() == currentStatus.getLoadId()) {
                    if (processInfo.getProcessType().equals(ProcessType.INITIAL_LOAD_EXTRACT_JOB)) {
                        extractingTables.put(processInfo.getCurrentTableName(), processInfo);
                        log.debug("Adding processing extract table " + processInfo.getCurrentTableName());
                    } else if (processInfo.getProcessType().equals(ProcessType.PULL_JOB_TRANSFER) ||
                            processInfo.getProcessType().equals(ProcessType.PULL_HANDLER_TRANSFER) ||
                            processInfo.getProcessType().equals(ProcessType.PUSH_JOB_TRANSFER) ||
                            processInfo.getProcessType().equals(ProcessType.PUSH_HANDLER_TRANSFER)	
                            ){
                        transferringTables.put(processInfo.getCurrentTableName(), processInfo);
                        log.debug("Adding processing transfer table " + processInfo.getCurrentTableName());                        
                    }
                }
            }   

            long minRequestIdBeingExtracted = 0;          
            for (ExtractRequest extractRequest : incompleteTables) {
                // For a request not yet extracted OK, this reduces to the id check. For an OK
                // request it also needs a cancelled load and no extract time; otherwise the
                // request goes straight to active. Inside, a request being extracted or with
                // transferred rows is active and raises the minimum id. One being transferred is
                // active, and anything else is pending. For example, with request 5 extracting
                // before request 3 in the list, request 3 fails the id check and counts as active.
                if (extractRequest.getRequestId() >= minRequestIdBeingExtracted && (!extractRequest.getStatus().equals(
                        ExtractRequest.ExtractStatus.OK) || !currentStatus.isCancelled() || extractRequest.getExtractedMillis() <= 0)
                        && (!extractRequest.getStatus().equals(ExtractRequest.ExtractStatus.OK) || currentStatus.isCancelled())) {      
                    if (extractingTables.containsKey(extractRequest.getTableName()) || extractRequest.getTransferredRows() > 0) {
                        activeTables.add(extractRequest);
                        minRequestIdBeingExtracted = extractRequest.getRequestId();
                    } else if (transferringTables.containsKey(extractRequest.getTableName())) {
                        activeTables.add(extractRequest);
                    } else {
                        pendingTables.add(extractRequest);
                    }
                } else {
                    activeTables.add(extractRequest);  
                }
                
                // A request with transferred rows tracks every batch from its last transferred id
                // through its end id; for example, 12 to 15 adds 12,13,14,15. A request extracted
                // OK but not yet transferred only lowers the lowest start batch of its queue.
                if (extractRequest.getTransferredRows() > 0) {
                    if (extractRequest.getLastTransferredBatchId() <= extractRequest.getEndBatchId()) {
                        log.debug("Adding remote status tracking for table " + extractRequest.getTableName() + " batches " + extractRequest.getLastTransferredBatchId() + " to " + extractRequest.getEndBatchId());
                    }
                    for (long i = extractRequest.getLastTransferredBatchId(); i <= extractRequest.getEndBatchId(); i++) {
                        if (trackBatchListLocal.length() > 0) {
                                trackBatchListLocal.append(",");
                            }
                            trackBatchListLocal.append(i);                      
                    }
                    log.debug("Remote Status Track Batch List : " + trackBatchListLocal.toString());
                } else if(extractRequest.getStatus().equals(ExtractRequest.ExtractStatus.OK)) {
                    if (minBatchToTrackByQueue.get(extractRequest.getQueue()) == null)  {
                        minBatchToTrackByQueue.put(extractRequest.getQueue(), extractRequest.getStartBatchId());
                    }
                    Long currentMinBatchId = minBatchToTrackByQueue.get(extractRequest.getQueue());
                    if (extractRequest.getStartBatchId() < currentMinBatchId) {
                        minBatchToTrackByQueue.put(extractRequest.getQueue(), extractRequest.getStartBatchId());
                    }                    
                }
            } 
            
            for (Map.Entry<String, Long> entry : minBatchToTrackByQueue.entrySet()) {  
                // For each queue, tracks totalMaxBatchToSend ids starting at its lowest start
                // batch. For example, start 40 with a total of 3 adds 40,41,42. These ids can
                // repeat ones added above.
                for (long i = entry.getValue(); i < entry.getValue() + totalMaxBatchToSend; i++) {
                    if (trackBatchListLocal.length() > 0) {
                        trackBatchListLocal.append(",");
                    }
                    trackBatchListLocal.append(i);
                }
            }          
            
            // A single reusable batch that carries the target node id, with its batch id changed
            // for each cache lookup.
            OutgoingBatch tempBatch = new OutgoingBatch();
            tempBatch.setNodeId(currentStatus.getTargetNodeId());
            for (ExtractRequest activeRequest : activeTables) {
                //Keep track of the latest loaded rows number
                extractRequestDbLoadedRows.put(activeRequest.getRequestId(), activeRequest.getLoadedRows());
                extractRequestDbLoadedMillis.put(activeRequest.getRequestId(), activeRequest.getLoadedMillis());
                if (activeRequest.getLoadedRows() > 0) {
                    log.debug("Active Table Database Values [table: " + activeRequest.getTableName() + " start batch: " + activeRequest.getStartBatchId() + " end batch: " + activeRequest.getEndBatchId() + " last batch loaded: " + activeRequest.getLastLoadedBatchId() + " rows loaded: " + activeRequest.getLoadedRows() + " loaded millis: " + activeRequest.getLoadedMillis());
                }
                // Batches up to the last loaded id are already in the database totals, so the
                // cache is read from the next id. For example, a last loaded id of 20 reads 21
                // through the end id.
                long startBatch = activeRequest.getLastLoadedBatchId() > 0 ? activeRequest.getLastLoadedBatchId() + 1 : activeRequest.getStartBatchId();
                for (long i = startBatch; i <= activeRequest.getEndBatchId(); i++) {
                    tempBatch.setBatchId(i);
                    BatchStatus bs = batchStatusService.getLatestLoadStatus(activeRequest.getRequestId(), tempBatch);
                    // Only cached batches with LD or OK status add rows and millis; other statuses
                    // are ignored.
                    if (bs != null && bs.getStatus() != null && (bs.getStatus().equals(AbstractBatch.Status.LD.name()) || bs.getStatus().equals(AbstractBatch.Status.OK.name()))) {
                        log.debug("Batch found in cache, batch id: " + i + " loaded rows(db): " + activeRequest.getLoadedRows() + " loaded rows(rs): " + bs.getProcessedRowCount() + " loaded millis(db): " + activeRequest.getLoadedMillis() + " loaded millis(rs): " + bs.getProcessedMillis());
                        activeRequest.setLoadedRows(activeRequest.getLoadedRows() + bs.getProcessedRowCount());
                        activeRequest.setLoadedMillis(activeRequest.getLoadedMillis() + bs.getProcessedMillis());
                    }
                }
            }
        }
        
        if (pendingGrid != null) {
            // The field now points at the new builder, so the next trackOutgoingBatches uses the
            // ids from this refresh.
            trackBatchList = trackBatchListLocal;
            pendingGridList = pendingTables;
            pendingTableCount = pendingTables.size();
        } else {
            pendingGrid.setItems(Collections.emptyList());
            pendingTableCount = 0;
        }
        if (progressDetailGrid != null) {
            activeGridList = activeTables;
            activeTableCount = activeTables.size();
        } else {
            activeGridList = Collections.emptyList();
            activeTableCount = 0;
        }
    }

    /**
     * A null or empty list, or a null first element, resets the completed list and count to empty.
     */
    public void refreshCompletedTables(List<ExtractRequest> completedTables) {
        if (completedGrid != null) {
            if (completedTables != null && completedTables.size() > 0 && completedTables.get(0) != null) {
                completedGridList = completedTables;
                completedTableCount = completedTables.size();
            } else { // No completed tables
                completedGridList = Collections.emptyList();
                completedTableCount = 0;
            }
        }
    }

    public List<ExtractRequest> getAllTables() {
        // Every extract request of this load, which refreshData splits by loaded time.
        return controller
                .getSymmetricEngine().getDataExtractorService()
                .getTablesForExtractByLoadId(currentStatus.getLoadId());
    }

    /**
     * Builds one grid cell's numbers for extract (E), transfer (T) or load (L); any other type
     * gives zero percent and an empty rate. totalBatchCount counts both ends, so ids 10 to 14 give
     * 5. When the load is in error, every call queries the outgoing batches of this table in the
     * data range and flags the cell if any of them is in error.
     */
    public ProgressHolder getProgressHolder(Object obj, String type) {
        ExtractRequest extractRequest = (ExtractRequest) obj;
        double percent = 0;
        long currentRows = 0;
        long totalRows = extractRequest.getRows();
        String rowsPerSec = "";
        long currentBatchCount = 0;
        long totalBatchCount = (extractRequest.getEndBatchId() - extractRequest.getStartBatchId()) + 1;
        boolean isError = false;
        String tableNameHold = "";
        
        if (currentStatus.isErrorFlag()) {
            tableNameHold = extractRequest.getTableName(); 
            List <OutgoingBatch> batches = controller.getSymmetricEngine().getOutgoingBatchService().getOutgoingBatchByLoadRangeAndTable(currentStatus.getLoadId(), currentStatus.getStartDataBatchId(), currentStatus.getEndDataBatchId(), tableNameHold).getBatches();     
            for (OutgoingBatch batch : batches) {            
                if (batch.isErrorFlag()) {                  
                    isError = true;                  
                }  
            }
        }
        
        long actionMillis = 0;
        if (type.equals("E")) {// Extract
            // A request extracted OK counts as 100%, with its rate taken over all of its rows and
            // its whole extract time.
            if (extractRequest.getStatus().equals(ExtractRequest.ExtractStatus.OK)) {
                percent = 100;
                actionMillis = extractRequest.getExtractedMillis();               
                rowsPerSec = getRowsPerSec(totalRows, extractRequest.getExtractedMillis());			   
            } else if (extractingTables.containsKey(extractRequest.getTableName())) {
                ProcessInfo info = extractingTables.get(extractRequest.getTableName());
                // Live extract progress comes from the running process. Its rate runs from the
                // process start to its end, or to now. For example, 250 of 1,000 rows is 25%.
                currentRows = info.getCurrentDataCount();
                totalRows = extractRequest.getRows();

                if (!info.getStatus().equals(ProcessInfo.ProcessStatus.OK) && currentRows == totalRows) {
                    log.debug("Rows are the same....");
                }

                currentBatchCount = info.getTotalBatchCount();
                Date startDate = info.getStartTime();
                Date endDate = info.getEndTime();
                if (endDate == null) {
                    endDate = new Date();
                }
                long millis = endDate.getTime() - startDate.getTime();
                rowsPerSec = getRowsPerSec(currentRows, Long.valueOf(millis), false);              
                percent = ((double) currentRows / (double) totalRows) * 100;
                // Zero of zero is shown as 0%. A nonzero count over a zero total divides to
                // Infinity, which getProgress treats as 100% or more.
                percent = (totalRows == 0 && currentRows == 0) ? 0 : percent;
            }
        } else if (type.equals("T")) {
            //Transfer stats come from the request data
            currentRows = extractRequest.getTransferredRows();
            currentBatchCount = (extractRequest.getLastTransferredBatchId() - extractRequest.getStartBatchId()) + 1;
            long transferMillis = extractRequest.getTransferredMillis();
            // && binds tighter than ||. Transfer is complete when the load completed without being
            // cancelled, when a batch was transferred for a table with no rows, or when loaded
            // rows equal the request's rows.
            if (!currentStatus.isCancelled() && currentStatus.isCompleted() ||
                    extractRequest.getLastTransferredBatchId() > 0 && totalRows == 0 ||
                    extractRequest.getLoadedRows() == extractRequest.getRows()) {
                percent = 100;
                actionMillis = extractRequest.getTransferredMillis();      
                rowsPerSec = getRowsPerSec(totalRows, transferMillis);
            } else {
                if (transferringTables.containsKey(extractRequest.getTableName())) {
                    //Check if the batch has completed the transfer, but not marked the field yet
                    ProcessInfo info = transferringTables.get(extractRequest.getTableName());
                    // Live counts from the transfer process are added only when its current batch
                    // differs from the last transferred batch recorded on the request.
                    if (info.getCurrentBatchId() != extractRequest.getLastTransferredBatchId()) {
                        currentRows += info.getCurrentDataCount();
                        Date startDate = info.getStartTime();
                        Date endDate = info.getEndTime();
                        if (endDate == null) {
                            endDate = new Date();
                        }
                        transferMillis += endDate.getTime() - startDate.getTime();
                        currentBatchCount += info.getCurrentBatchCount();
                    }
                }  
                rowsPerSec = getRowsPerSec(currentRows, transferMillis                      );
                percent = ((double) currentRows / (double) totalRows) * 100;
                percent = (totalRows == 0 && currentRows == 0) ? 0 : percent;
                actionMillis = extractRequest.getTransferredMillis();
            }
        } else if (type.equals("L")) {
            //Get stats from the reload status
            if ((currentStatus.isCompleted() && !currentStatus.isCancelled()) || (extractRequest.getLastLoadedBatchId() > 0 && totalRows == 0)) {
                percent = 100;
                actionMillis = extractRequest.getLoadedMillis();  
                rowsPerSec = getRowsPerSec(totalRows, extractRequest.getLoadedMillis());               
            } else {
                if (extractRequest.getLoadedRows() > 0) {
                    log.debug("Loading progress for GRID, table: " + extractRequest.getTableName() + ", loaded rows: " + extractRequest.getLoadedRows() + " total rows: " + totalRows + " loaded millis: " + extractRequest.getLoadedMillis());
                }
                currentRows = extractRequest.getLoadedRows();
                //If there haven't been any loaded batches yet,
                //the current batch count is 0
                currentBatchCount = extractRequest.getLastLoadedBatchId() == 0 ? 0 : (extractRequest.getLastLoadedBatchId() - extractRequest.getStartBatchId()) + 1;
                // Passing isLoading true adds these rows and millis to the running totals behind
                // the current rate in refreshSpeedChart. That happens every time a cell or a sort
                // comparator asks for load progress.
                rowsPerSec = getRowsPerSec(currentRows, extractRequest.getLoadedMillis(), true);
                percent = ((double) currentRows / (double) totalRows) * 100;
                percent = (totalRows == 0 && currentRows == 0) ? 0 : percent;   
                actionMillis = extractRequest.getLoadedMillis();
            }
        }
        
        ProgressHolder holder = new ProgressHolder();
        holder.setCurrentBatchCount(currentBatchCount);
        holder.setCurrentRows(currentRows);
        holder.setPercent(percent);
        holder.setRowsPerSec(rowsPerSec);
        holder.setTotalBatchCount(totalBatchCount);
        holder.setTotalRows(totalRows);
        holder.setActionMillis(actionMillis);
        holder.setErrorFlag(isError);
        holder.setTableNameInError(tableNameHold);
        return holder;
    }
    
    /**
     * Chooses the cell by precedence. A cancelled load under 100% without error shows a plain
     * percent. 100% or more shows a check and the duration. An error shows a clickable Error
     * label. 0% returns null for an empty cell. Anything else shows the truncated percent and a
     * bar; for example, 37.8 shows "37%" and a bar at 0.378.
     */
    public Component getProgress(Object obj, String type) {
        ProgressHolder holder = getProgressHolder(obj, type);
        double percent = holder.getPercent();               
        
        if(currentStatus.isCancelled() && percent < 100 && !holder.getErrorFlag()) {           
            Span span = new Span((int)percent + "%");
            span.getStyle().set("title", "Time: " + UiUtils.formatDuration(holder.getActionMillis()));
            return span;
        } else if(percent >= 100) {       
            HorizontalLayout layout = new HorizontalLayout();
            Icon icon = new Icon(VaadinIcon.CHECK);
            icon.getStyle().set("title", "Time: " + UiUtils.formatDuration(holder.getActionMillis()));
            layout.add(icon);
            layout.add(UiUtils.formatDuration(holder.getActionMillis()));
            return layout;
        } else if (holder.getErrorFlag()) {
            Label error = new Label("Error");
            error.getStyle().setColor("red").set("cursor", "pointer");
            error.setLeftIcon(VaadinIcon.CLOSE_CIRCLE_O);
            // getBatchInError runs its own query, separate from the one that set the error flag.
            OutgoingBatch batchInError = holder.getBatchInError();
            if (holder.getErrorFlag() && batchInError != null) {
                error.addClickListener((ComponentEventListener<ClickEvent<Label>> & Serializable) event -> {
                    new BatchWindow<OutgoingBatch>(controller, batchInError, true).open();
                });
                String errorMessage = batchInError.getSqlMessage();
                if (errorMessage != null) {
                    Tooltip.forComponent(error).setText(controller.getMessage("Batch in error: %s", errorMessage));
                }
            }
            Span span = new Span();
            span.add(error);
            return span;      
        }
        if(percent <= 0) {
            return null;
        } else {
            ProgressBar progressBar = new ProgressBar();
            // The bar is given a value from 0 to 1, so the percent is divided by 100.
            progressBar.setValue(percent / 100);
            progressBar.getStyle().set("title", 
                    formatNumber(holder.getCurrentRows()) + " of " + formatNumber(holder.getTotalRows()) + " rows\n\n" + 
                    formatNumber(holder.getCurrentBatchCount()) + " of " + formatNumber(holder.getTotalBatchCount()) + " batches\n\n" +
                    holder.getRowsPerSec() + " rows/sec");
    
            return new HorizontalLayout(new Span((int)percent + "%"), progressBar);
        }
    }

    /**
     * Rows per second as text: rows divided by millis to two significant digits, times 1000, then
     * formatted with grouping. For example, 5,000 rows in 2,500 ms gives "2,000 rows/s". Zero
     * millis makes divide throw ArithmeticException, giving an empty string. Other failures are
     * logged and give "err".
     */
    private String getRowsPerSec(long rows, Long millis, boolean isLoading) {
        String rowsPerSec = "";
        try {
            BigDecimal count = new BigDecimal(rows);
            BigDecimal processingTime = new BigDecimal(millis);
            MathContext mc = new MathContext(2, RoundingMode.HALF_UP);
            DecimalFormat format = new DecimalFormat("###,###,###.##");
            // Adds to the running totals before dividing, so rows with zero millis still count
            // toward them.
            if (isLoading) {
                currentRowsMillis = currentRowsMillis.add(processingTime);
                currentRowsProcessing = currentRowsProcessing.add(count);
            }
     
            rowsPerSec = format.format(count.divide(processingTime, mc).multiply(new BigDecimal(1000), mc)) + " rows/s";
        } catch (ArithmeticException ex) {
            rowsPerSec = "";
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            rowsPerSec = "err";
        }
        return rowsPerSec;
    }
    
    /**
     * Groups thousands with the default locale's separator, and whole numbers print without
     * decimals. For example, 1234567 gives 1,234,567.
     */
    private String formatNumber(long number) {
        DecimalFormat format = new DecimalFormat("###,###,###.##");
        return format.format(number);
    }
 
    /**
     * Builds a donut labelled Loaded and Remaining over progressDataSet, with no legend, no
     * animation and an 80 percent cutout. The tooltip callback is a JavaScript expression that
     * appends a percent sign. The result replaces progressChart, so the field can be added to a
     * layout only after this runs.
     */
    private void buildRowsChart() {
        DonutChartConfig config = new DonutChartConfig();

        config.data().labels("Loaded", "Remaining").addDataset(progressDataSet).and();

        ((PieChartOptions) ((PieChartOptions) ((PieChartOptions) ((PieChartOptions) ((PieChartOptions) ((Tooltips) ((PieChartOptions) config
                .options().legend().display(false).and()).tooltips().callbacks()
                        .label("data.labels[tooltipItem.index] + ': '"
                                + "+ data.datasets[0].data[tooltipItem.index] + '%'")
                        .and()).and()).rotation(2 * Math.PI).circumference(2 * Math.PI).responsive(true)).title()
                                .display(false).text("Rows").and()).animation().animateScale(false).animateRotate(false)
                                        .duration(0).and()).cutoutPercentage(80).maintainAspectRatio(false)).done();

        // A cancelled load gets a different color for the loaded slice; the remaining slice keeps
        // the same color either way.
        String[] colors = { currentStatus.isCancelled() ? "#808080" : "#81C784", "#DCDCDC" };

        progressDataSet.backgroundColor(colors);

        progressChart = new ChartJs(config);
    }

    /**
     * Builds a line chart with two y axes: y1 on the left for rows per second and y2 on the right
     * for MiB per second. The x axis title names the period size: 5 gives "5-Minute Periods", 120
     * gives "2-Hour Periods", and 125 gives "2-Hour, 5-Minute Periods".
     */
    public ChartJs buildSpeedChart() {
        LineChartConfig lineConfig = new LineChartConfig();

        lineConfig.data().labelsAsList(speedLabels);

        // Current Rows/Sec
        currentSpeedDataSet.borderColor("#81c784");
        currentSpeedDataSet.backgroundColor("#81c784");

        // Average Rows/Sec
        totalSpeedDataSet.borderColor("rgba(0,114,198,0.5)"); // blue
        totalSpeedDataSet.yAxisID("y1");

        // Average MiB/Sec
        totalBytesDataSet.borderColor("rgba(241,128,48,0.5)"); // orange
        totalBytesDataSet.yAxisID("y2");

        String label = "";
        if (periodSizeInMinutes < 60) {
            label = periodSizeInMinutes + "-Minute";
        } else {
            int hours = periodSizeInMinutes / 60;
            int minutes = periodSizeInMinutes % 60;
            label = hours + "-Hour";
            // A remainder of exactly one minute adds no minute part, so 61 reads as "1-Hour".
            if (minutes > 1) {
                label += ", " + minutes + "-Minute";
            }
        }

        ((LineChartOptions) ((LineChartOptions) ((LineChartOptions) ((LineChartOptions) ((Legend) ((LineChartOptions) ((LineChartOptions) ((LineChartOptions) ((LineChartConfig) lineConfig.data()
                        .addDataset(currentSpeedDataSet.label("Current Rows/Sec").fill(false).pointRadius(0))
                        .addDataset(totalSpeedDataSet.label("Average Rows/Sec").backgroundColor("rgba(0,114,198,0.3)")
                                .fill(true).pointRadius(0))
                        .addDataset(totalBytesDataSet.label("Average MiB/Sec").backgroundColor("rgba(241,128,48,0.6)")
                                .fill(true).pointRadius(0))
                        .and()).options().animation().duration(0).and()).responsive(true)).maintainAspectRatio(false))
                                .legend().labels().boxWidth(20).fontSize(9).and()).and()).tooltips()
                                .mode(InteractionMode.INDEX).intersect(false).and()).hover()
                                .mode(InteractionMode.NEAREST).intersect(true).and()).scales()
                                        .add(Axis.X,
                                                ((CategoryScale) ((CategoryScale) new CategoryScale().display(true)
                                                        .scaleLabel().display(true).labelString(label + " Periods")
                                                        .and()).ticks().fontSize(9).and()).position(Position.BOTTOM))
                                        .add(Axis.Y,
                                                ((LinearScale) ((LinearScale) new LinearScale().id("y1").display(true)
                                                        .scaleLabel().display(true).labelString("Rows / Sec").and())
                                                                .ticks().beginAtZero(true).fontSize(9).and())
                                                                        .position(Position.LEFT))
                                        .add(Axis.Y,
                                                ((LinearScale) ((LinearScale) ((LinearScale) new LinearScale().id("y2")
                                                        .display(true).scaleLabel().display(true).labelString("MiB / Sec")
                                                        .and()).ticks().beginAtZero(true).fontSize(9).and()).gridLines()
                                                                .display(false).and())
                                                                        .position(Position.RIGHT))
                                        .and()).done();

        speedChart = new ChartJs(lineConfig);

        speedChart.setWidth("100%");
        speedChart.setHeight("100%");

        return speedChart;
    }
    
    /**
     * Does nothing until refreshIncompleteTables has collected ids. Otherwise it asks the remote
     * status service, through RemoteBatchStatus, to report on those batches of the target node.
     * Each message is applied inside UI.access, which holds the session lock while the grid items
     * change. Messages that arrive after the view is detached are dropped.
     */
    protected void trackOutgoingBatches() {
        if (trackBatchList.length() > 0) {
            ISymmetricEngine engine = controller.getSymmetricEngine();
            IRemoteStatusService remoteStatusService = engine.getExtensionService()
                            .getExtensionPoint(IRemoteStatusService.class);
            RemoteBatchStatus status = new RemoteBatchStatus(remoteStatusService);
            status.trackBatches(currentStatus.getTargetNodeId(),
                    trackBatchList.toString(),
                    (message -> {
                        // Messages with status XX are ignored before any UI work.
                        if (message.getStatus().equals(AbstractBatch.Status.XX.name())) {
                            return;
                        }
                        if (message.getStatus().equals(AbstractBatch.Status.LD.name()) || message.getStatus().equals(AbstractBatch.Status.SE.name())) {
                            log.debug("Remote batch status received, batch: " + message.getBatchId() + 
                                    " status: " + message.getStatus() + " rows: " + message.getProcessedRowCount() + " millis: " + message.getProcessedMillis());
                        }
                        UI ui = getUI().orElse(null);
                        
                        if (ui != null) {
                            ui.access((Command & Serializable) (() -> {                
                                ListDataProvider<ExtractRequest> dataProvider = (ListDataProvider<ExtractRequest>) progressDetailGrid.getDataProvider();
                                Collection<ExtractRequest> items = dataProvider.getItems();
                                ExtractRequest extractRequest = null;
                                // The last item whose batch range contains the message's batch id
                                // wins.
                                for (ExtractRequest item : items) {                    
                                    if (message.getBatchId() >= item.getStartBatchId() && message.getBatchId() <= item.getEndBatchId()) {                        
                                        extractRequest = item;
                                    }
                                }
                                if (extractRequest != null) {
                                    // OK, LD and SE messages are stored in the load cache under
                                    // the request id, which refreshIncompleteTables reads on the
                                    // next refresh.
                                    if (message.getStatus().equals(AbstractBatch.Status.OK.name()) || 
                                            message.getStatus().equals(AbstractBatch.Status.LD.name()) || 
                                            message.getStatus().equals(AbstractBatch.Status.SE.name())) {
                                        IBatchStatusService batchStatusService = controller
                                                .getSymmetricEngine().getExtensionService().getExtensionPoint(IBatchStatusService.class);    
                                        //Add it to the cache
                                        batchStatusService.addToLoadCache(extractRequest.getRequestId() , message);
                                        if (message.getStatus().equals(AbstractBatch.Status.LD.name())) {
                                            long startBatch = extractRequest.getLastLoadedBatchId() > 0 ? extractRequest.getLastLoadedBatchId() + 1 : extractRequest.getStartBatchId();
                                            OutgoingBatch tempBatch = new OutgoingBatch();
                                            tempBatch.setNodeId(currentStatus.getTargetNodeId());
                                            // Rows and millis restart from the database values
                                            // saved by refreshIncompleteTables, then add every
                                            // cached LD or OK batch after the last loaded one, so
                                            // a repeated message is not counted twice. A request
                                            // missing from the maps restarts from 0.
                                            extractRequest.setLoadedRows(extractRequestDbLoadedRows.get(extractRequest.getRequestId()) == null ? 0 : extractRequestDbLoadedRows.get(extractRequest.getRequestId()));
                                            extractRequest.setLoadedMillis(extractRequestDbLoadedMillis.get(extractRequest.getRequestId()) == null ? 0 : extractRequestDbLoadedMillis.get(extractRequest.getRequestId()));
                                            
                                            //Recalculate the rows based on the information in the cache
                                            log.debug("Remote batch look in cache range " + startBatch + " to " + extractRequest.getEndBatchId());
                                            for (long i = startBatch; i <= extractRequest.getEndBatchId(); i++) {
                                                tempBatch.setBatchId(i);
                                                BatchStatus bs = batchStatusService.getLatestLoadStatus(extractRequest.getRequestId(), tempBatch);
                                                if (bs != null && bs.getStatus() != null && (bs.getStatus().equals(AbstractBatch.Status.LD.name()) || bs.getStatus().equals(AbstractBatch.Status.OK.name()))) {
                                                    log.debug("Remote batch rec'd checking cache, batch: " + i + " loaded rows(db): " + extractRequest.getLoadedRows() + " loaded rows(rs): " + bs.getProcessedRowCount() + " loaded millis(db): " + extractRequest.getLoadedMillis() + " loaded millis(rs): " + bs.getProcessedMillis());
                                                    extractRequest.setLoadedRows(extractRequest.getLoadedRows() + bs.getProcessedRowCount());
                                                    extractRequest.setLoadedMillis(extractRequest.getLoadedMillis() + bs.getProcessedMillis());
                                                }
                                            }
                                        } else if (message.getStatus().equals(AbstractBatch.Status.SE.name())) {
                                            // SE messages add their rows and millis to the
                                            // transfer totals directly, without a cache rebuild.
                                            extractRequest.setTransferredRows(extractRequest.getTransferredRows() + message.getProcessedRowCount());
                                            extractRequest.setTransferredMillis(extractRequest.getTransferredMillis() + message.getProcessedMillis());
                                        }                               
                                    }
                                    // Resets the running rate totals, so load progress computed
                                    // later starts them again.
                                    currentRowsProcessing = BigDecimal.ZERO;
                                    currentRowsMillis = BigDecimal.ZERO;                       
                                } else {
                                    log.debug("Item not in list");
                                }                   
                            }));
                        }
                    }));          
        }
    }

    public Object refreshData() {
        // The lookup uses the load and source node ids of the previous status, so both must
        // already be set.
        currentStatus = controller.getSymmetricEngine().getDataService().getTableReloadStatusByLoadIdAndSourceNodeId(currentStatus.getLoadId(), currentStatus.getSourceNodeId());

        currentRequest = controller.getSymmetricEngine().getDataService().getTableReloadRequest(currentStatus.getLoadId());

        if (currentStatus == null) {
            currentStatus = new TableReloadStatus();
        }
        if (currentRequest == null) {
            currentRequest = new TableReloadRequest();
        }
        
        // The window starts one period, using the previous size, before the load start, and ends
        // at the end time, the last update time, or now. The new period is a thirtieth of the span
        // in minutes, but at least 5. For example, a 600 minute span gives 20 minute periods, and
        // a 90 minute span gives 3, which is raised to 5.
        Date bufferStartTime = new Date(currentStatus.getStartTime().getTime() - periodSizeInMinutes * 60 * 1000);
        Date bufferEndTime = currentStatus.isCompleted() ? (currentStatus.getEndTime() != null ? currentStatus.getEndTime()
                : currentStatus.getLastUpdateTime()) : new Date();
        long totalMinutes = (bufferEndTime.getTime() - bufferStartTime.getTime()) / 60000;
        periodSizeInMinutes = (int) (totalMinutes / 30);
        if (periodSizeInMinutes < 5) {
            periodSizeInMinutes = 5;
        }

        Calendar adjustedEnd = Calendar.getInstance();
        adjustedEnd.setTimeInMillis(bufferEndTime.getTime());
        int minutes = adjustedEnd.get(Calendar.MINUTE);
        adjustedEnd.set(Calendar.MINUTE, minutes + (minutes % periodSizeInMinutes));

        // Statistics are read for the node returned by getNodeId, which is the load's source node.
        channelStatsForPeriod = controller.getSymmetricEngine().getStatisticService()
                .getChannelStatsForPeriod(bufferStartTime, adjustedEnd.getTime(), getNodeId(currentStatus), periodSizeInMinutes);       
        
        //Track outgoing batches for active tables/extract requests.  
        trackOutgoingBatches();

        List<ExtractRequest> incompleteTables = new ArrayList<>();
        List<ExtractRequest> completedTables = new ArrayList<>();

        for (ExtractRequest table : getAllTables()) {
            // A request with no loaded time counts as incomplete; one with a loaded time counts as
            // completed.
            if (table.getLoadedTime() == null) {
                incompleteTables.add(table);
            } else {
                completedTables.add(table);
            }
        }
        refreshIncompleteTables(incompleteTables);
        refreshCompletedTables(completedTables);

        return null;
    }

    /**
     * The speed chart reads statistics for the source node of the load.
     */
    public String getNodeId(TableReloadStatus status) {
        return status.getSourceNodeId();
    }

    @Override
    public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
        return refreshData();
    }

    @Override
    public void onBackgroundUIRefresh(Object backgroundData) {
        refreshUI();
    }

    /**
     * Redraws the view from the fields that refreshData filled: workflow, end time, donut, speed
     * chart, grid items for the selected status, the search filter and the three counts.
     */
    public void refreshUI() {      
        trackOutgoingBatches();
        refreshWorkflow();
        refreshOverview();
        progressGridList.clear();
        // For example, 750 of 1,000 rows gives 75, and a zero row count gives 0. A completed load
        // that was not cancelled is forced to 100, and any value above 100 is capped.
        int progressInt = currentStatus.getRowsCount() == 0 ? 0
                : (int) (((double) currentStatus.getRowsLoaded() / (double) currentStatus.getRowsCount()) * 100);

        if (currentStatus.isCompleted() && !currentStatus.isCancelled()) {
            progressInt = 100;
        }

        if (progressDataSet.getData() != null) {
            progressDataSet.getData().clear();
        }

        progressInt = Math.min(progressInt, 100);
        progressDataSet.addData(progressInt);
        progressDataSet.addData(100 - progressInt);
        
        rowProgressSpan.setText(progressInt + "%");
        
        // Once loaded rows reach the count, only the loaded rows are shown. Before that it shows
        // "x of y rows".
        rowsSummary.setText(currentStatus.getRowsLoaded() >= currentStatus.getRowsCount()
                ? formatNumber(currentStatus.getRowsLoaded()) + " rows"
                : formatNumber(currentStatus.getRowsLoaded()) + " of " + formatNumber(currentStatus.getRowsCount()) + " rows");
        progressChart.update();

        refreshSpeedChart();
        
        if (statusSelect.getValue().equals("Any Status")) {
            progressGridList.addAll(pendingGridList);
            progressGridList.addAll(activeGridList);
            progressGridList.addAll(completedGridList);
        } else if (statusSelect.getValue().equals("Pending")) {
            progressGridList.addAll(pendingGridList);
        } else if (statusSelect.getValue().equals("Active")) {
            progressGridList.addAll(activeGridList);            
        } else if (statusSelect.getValue().equals("Complete")) {
            progressGridList.addAll(completedGridList);       
        }
        
        // setItems returns a new data view each time, so the filter is set again below and the
        // field is updated for the search listener.
        dataView = progressDetailGrid.setItems(progressGridList);  
        
        searchField.setPlaceholder("Search");
        searchField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
        searchField.setValueChangeMode(ValueChangeMode.LAZY);
        searchField.setValueChangeTimeout(200);
        
        if (dataView != null) {
            // The filter reads the search field when it is evaluated, so refreshAll after typing
            // applies the new text. A blank term matches every row.
            dataView.setFilter((SerializablePredicate<ExtractRequest> & Serializable) (extractRequest -> {
                String searchTerm = searchField.getValue().trim();               
                if (searchTerm.isEmpty()) {
                    return true;
                }
    
                boolean matchesTableName = !CommonUiUtils.isFilteredOut(extractRequest.getTableName(), searchTerm);          
                return matchesTableName;
            }));
        }
        
        // The Pending text is hidden when there are no pending tables but others exist, and the
        // Active text is hidden when only completed tables exist. With all three at zero, both
        // show a zero count.
        if ((activeTableCount > 0 || completedTableCount > 0) && pendingTableCount == 0) {
            pendingCountSpan.setText("");
        } else {
            pendingCountSpan.setText(formatNumber(pendingTableCount) + " Pending");
        }
        if (pendingTableCount == 0 && activeTableCount == 0 && completedTableCount > 0) {
            activeCountSpan.setText("");
        } else {
            activeCountSpan.setText(formatNumber(activeTableCount) + " Active");
        }
        completedCountSpan.setText(formatNumber(completedTableCount) + " Complete");        
    }

    /**
     * Empty: errors raised during UI refresh get no handling here.
     */
    @Override
    public void onUIError(Throwable ex) {
    }

    @Override
    public void onRefresh(Object... params) {
    }

    /**
     * Always returns false.
     */
    @Override
    public boolean onExit(Runnable exitClosure) {
        return false;
    }

    @Override
    public void applicationClosing() {
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_outgoing_loads";
    }

    /**
     * Returns the message key Outgoing Loads, while the constructor's title uses Outgoing Load
     * Details.
     */
    @Override
    public String getTitleKey() {
        return "Outgoing Loads";
    }

    /**
     * Holds one cell's computed numbers, which getProgress reads to choose the display. It is an
     * inner class so that getBatchInError can use the view's controller and currentStatus.
     */
    private class ProgressHolder {
        private long currentRows;
        private long totalRows;
        private long currentBatchCount;
        private long totalBatchCount;
        private String rowsPerSec;
        private double percent;
        private long actionMillis;
        private boolean errorFlag; 
        /**
         * Set to the request's table name only when the load is in error, and empty otherwise.
         * getBatchInError queries by this value.
         */
        private String tableNameInError;

        public long getCurrentRows() {
            return currentRows;
        }

        public void setCurrentRows(long currentRows) {
            this.currentRows = currentRows;
        }

        public long getTotalRows() {
            return totalRows;
        }

        public void setTotalRows(long totalRows) {
            this.totalRows = totalRows;
        }

        public long getCurrentBatchCount() {
            return currentBatchCount;
        }

        public void setCurrentBatchCount(long currentBatchCount) {
            this.currentBatchCount = currentBatchCount;
        }

        public long getTotalBatchCount() {
            return totalBatchCount;
        }

        public void setTotalBatchCount(long totalBatchCount) {
            this.totalBatchCount = totalBatchCount;
        }

        public String getRowsPerSec() {
            return rowsPerSec;
        }

        public void setRowsPerSec(String rowsPerSec) {
            this.rowsPerSec = rowsPerSec;
        }

        public double getPercent() {
            return percent;
        }

        public void setPercent(double percent) {
            this.percent = percent;
        }
        
        public long getActionMillis() {
            return actionMillis;
        }

        public void setActionMillis(long actionMillis) {
            this.actionMillis = actionMillis;
        }
      
        /**
         * Takes a Boolean, so a null argument would throw when unboxed into the primitive field.
         */
        public void setErrorFlag(Boolean flag) {
            this.errorFlag = flag;
        }
        
        public boolean getErrorFlag() {
            return errorFlag;
        }
        
        public void setTableNameInError(String tableName) {
            this.tableNameInError = tableName;
        }
        
        /**
         * Takes the first batch in error that the load, range and table query returns, or null
         * when none is.
         */
        public OutgoingBatch getBatchInError() {
            // Runs a new query on every call, so an error cell queries again after
            // getProgressHolder already did.
            return controller.getSymmetricEngine().getOutgoingBatchService().getOutgoingBatchByLoadRangeAndTable(currentStatus.getLoadId(), currentStatus.getStartDataBatchId(), currentStatus.getEndDataBatchId(), tableNameInError).getBatches().stream().filter(OutgoingBatch::isErrorFlag).findFirst().orElse(null);    
        }

    }
}
