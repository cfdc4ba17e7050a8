/*
 * Builds and keeps current a console screen for one outgoing table reload, showing an overview, a
 * workflow checklist, a donut of rows loaded, a speed line chart, and grids of pending, active and
 * completed tables. The constructor builds every component once through createOverallLayout and
 * then runs refreshData followed by refreshUI. refreshData swaps in fresh reload status and
 * request objects, gathers channel statistics into time periods, and sorts the extract requests
 * into the pending, active and completed lists. refreshUI pushes that staged state into labels,
 * charts and grids, then subscribes to remote batch status. Remote status callbacks change active
 * grid items and reset the rowsSum and millisSum totals that load-progress computations add to.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.server.Command;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.ExtractRequest;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessType;
import org.norsator.symmetric.model.TableReloadRequest;
import org.norsator.symmetric.model.TableReloadStatus;
import org.norsator.symmetric.statistic.ChannelStats;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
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

import com.norsator.symmetric.console.remote.BatchStatus;
import com.norsator.symmetric.console.remote.IBatchStatusService;
import com.norsator.symmetric.console.remote.IRemoteStatusService;
import com.norsator.symmetric.console.ui.common.AbstractScreen;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.Refreshable2;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.norsator.symmetric.console.ui.common.UiUtils;

public class OutgoingLoadDetails extends AbstractScreen implements BackgroundRefreshable<Object>, ScreenPanel, Refreshable2 {
	private static final long serialVersionUID = 1L;

	/**
	 * Fixed pixel height given to the row container that holds every dashboard section.
	 */
	private int layoutHeight = 331;

	/**
	 * Replaced with a fresh copy on every refreshData, or with an empty TableReloadStatus when the
	 * lookup returns nothing, so later getters never run on null.
	 */
	private TableReloadStatus loadStatus;

	/**
	 * Same replacement rule as loadStatus. Its setup and before-load flags decide which workflow
	 * rows exist and how they are worded.
	 */
	private TableReloadRequest reloadRequest;

	private Span endTimeValue = new Span();
	
	/**
	 * Workflow checklist rows. markLabelDone and markLabelActive flip them between a check icon
	 * and a spinner as updateStatusLabels reads the load state.
	 */
	private Label assigningLabel;
	private Label calcTablesLabel;
	private Label calcRowsLabel;
	private Label calcBatchesLabel;
	private Label loadingLabel;
	private Label settingUpLabel;
	private Label finalizingLabel;

	/**
	 * Counts shown beside the workflow rows. They start as a question mark and are overwritten
	 * only once the status reports a positive value, except the batch count, which is written on
	 * every refresh.
	 */
	private Span loadIdValue = new Span("?");
	private Span tablesCountValue = new Span("?");
	private Span rowsCountValue = new Span("?");
	private Span batchesCountValue = new Span("?");
	private Span settingUpPercent = new Span("");
	private Span loadingPercent = new Span("");
	private Span finalizingPercent = new Span("");

	/**
	 * Texts shown on the workflow rows and percent slots. settingUpMsg is reworded by
	 * createWorkflowLayout to match the kind of setup the request does.
	 */
	private String assigningMsg = "Assigning a Load ID";
	private String calcTablesMsg = "Calculating Tables";
	private String calcBatchesMsg = "Calculating Batches";
	private String calcRowsMsg = "Calculating Rows";
	private String settingUpMsg = "Setting Up Load";
	private String loadingMsg = "Loading Data";
	private String finalizingMsg = "Finalizing Load";
	private String completedMsg = "Completed";
	private String cancelledMsg = "Cancelled";
	/**
	 * Text beneath the donut. refreshUI fills the rows progress, updateSpeedChart fills the rate,
	 * and the elapsed and remaining labels are written as HTML with bold headings.
	 */
	private Span rowsProgressText = new Span("");
	private Span rowsPerSecText = new Span("");
	private Span percentText = new Span("");
	private Label elapsedLabel = new Label("");
	private Label remainingLabel = new Label("");

	/**
	 * Two-slice dataset for the donut, loaded percent then remaining percent. refreshUI clears and
	 * refills it on every refresh.
	 */
	private PieDataset progressDataset = new PieDataset();
	private ChartJs progressChart = new ChartJs();
	private Div rowLayout;

	private VerticalLayout speedLayout;

	/**
	 * Statistics per period start time, then per channel id. As a TreeMap it iterates in ascending
	 * time order, which updateSpeedChart relies on to draw periods left to right.
	 */
	private TreeMap<Date, Map<String, ChannelStats>> channelStatsByTime = new TreeMap<>();

	/**
	 * Passed to the line chart config once and afterwards only cleared and refilled in place,
	 * never replaced, so it must stay the same list object.
	 */
	private List<String> chartLabels = new ArrayList<>();
	private ChartJs speedChart = new ChartJs();
	private LineDataset currentRowsDataset = new LineDataset();
	private LineDataset avgRowsDataset = new LineDataset();
	private LineDataset avgMibDataset = new LineDataset();

	//Used to calculate the current rows/sec
	private BigDecimal rowsSum = BigDecimal.ZERO;
	private BigDecimal millisSum = BigDecimal.ZERO;
	/**
	 * Average rows per second over the charted periods, set by updateSpeedChart and used to
	 * estimate the remaining time on the following refresh.
	 */
	private long avgRowsPerSec = 0;
	
	//Time displayed on this screen will be based on this amount. 
	//ex: 5 == 5 minutes
	private int minutesPerPeriod = 5;

	/**
	 * Comma-separated batch ids that subscribeRemoteStatus asks the remote node about, rebuilt by
	 * loadExtractRequests.
	 */
	private StringBuilder trackBatchList = new StringBuilder();
	/**
	 * Loaded rows and millis per request id as stored in the database, before cached remote
	 * statuses are added. subscribeRemoteStatus restarts from these baselines so that redoing the
	 * sum does not count a batch twice.
	 */
	private Map<Long, Long> loadedRowsByRequest = new HashMap<>();
	private Map<Long, Long> loadedMillisByRequest = new HashMap<>();
	
	private Span pendingCountValue = new Span("0");
	/**
	 * Bean grid built from ExtractRequest properties. hideUnusedColumns prunes it to the table
	 * name and row estimate, with requestId kept but hidden.
	 */
	private Grid<ExtractRequest> pendingGrid = new Grid<ExtractRequest>(ExtractRequest.class);
	private List<ExtractRequest> pendingRequests = new ArrayList<>();
	/**
	 * Staged by loadExtractRequests and written to the grid and its header count only in
	 * refreshUI.
	 */
	private Integer pendingCount = 0;

	/**
	 * Running, non-OK extract and transfer processes for this load, keyed by table name.
	 * computeProgress looks requests up here, and a later process for the same table replaces an
	 * earlier one.
	 */
	private Map<String, ProcessInfo> extractProcesses = new HashMap<>();
	private Map<String, ProcessInfo> transferProcesses = new HashMap<>();

	private Span activeCountValue = new Span("0");	
	private Grid<ExtractRequest> activeGrid = new Grid<ExtractRequest>(ExtractRequest.class);
	/**
	 * Staged active list. loadCompletedRequests removes entries from it that have loaded all their
	 * rows.
	 */
	private List<ExtractRequest> activeRequests = new ArrayList<>();
	private Integer activeCount = 0;

	private Span completedCountValue = new Span("0");	
	private Grid<ExtractRequest> completedGrid = new Grid<ExtractRequest>(ExtractRequest.class);
	private List<ExtractRequest> completedRequests = new ArrayList<>();
	private Integer completedCount = 0;

	
	/**
	 * Builds the screen for one load, needing a live Vaadin UI because it registers a listener on
	 * UI.getCurrent().
	 */
	public OutgoingLoadDetails(ConsoleController consoleController, TableReloadStatus loadStatus) {
		super(consoleController, null, consoleController.getMessage("Outgoing Load Details"));
		this.loadStatus = loadStatus;
		this.reloadRequest = consoleController.getSymmetricEngine().getDataService().getTableReloadRequest(loadStatus.getLoadId());
		// Empty placeholders keep the layout builders, which read these objects without null
		// checks, working when nothing is stored for the load.
		if (this.loadStatus == null) {
			this.loadStatus = new TableReloadStatus();
		}
		if (this.reloadRequest == null) {
			this.reloadRequest = new TableReloadRequest();
		}

		setPadding(false);
		setSpacing(false);
		addClassName("mt-2");
		addClassName("pt-2");
		setSizeFull();

		// Labels must exist before createOverallLayout runs, because createWorkflowLayout places
		// and styles these same instances.
		assigningLabel = new Label(VaadinIcon.MINUS, "Assigning a Load ID");
		assigningLabel.setWidth("50%");
		calcTablesLabel = new Label(VaadinIcon.MINUS, "Calculating Tables");
		calcRowsLabel = new Label(VaadinIcon.MINUS, "Calculating Rows");
		calcBatchesLabel = new Label(VaadinIcon.MINUS, "Calculating Batches");
		loadingLabel = new Label(VaadinIcon.MINUS, "Loading Data");
		settingUpLabel = new Label(VaadinIcon.MINUS, "Setting Up Load");
		finalizingLabel = new Label(VaadinIcon.MINUS, "Finalizing Load");

		// The receiver content is read before the argument runs, so the overall layout goes into
		// the screen's own content. createSectionLayout then reassigns the content field for each
		// section, so the next line sizes the content of the last section built.
		content.add(createOverallLayout(loadStatus));
		content.setSizeFull();
		
		// Data must be staged before refreshUI reads the pending, active and completed lists and
		// the channel statistics.
		refreshData();
		refreshUI();
		
		// Re-renders the speed chart when the theme changes. The intersection cast makes the
		// lambda serializable with the component.
		ComponentUtil.addListener(UI.getCurrent(), ThemeChangedEvent.class, (ComponentEventListener<ThemeChangedEvent> & Serializable) e -> {
			speedChart.update();
		});		
	}

	/**
	 * Adds sections to one wrapping Div in a fixed order: overview, workflow, progress, speed,
	 * pending, active and completed. The Bootstrap-style column classes decide how they wrap at
	 * large widths.
	 */
	public VerticalLayout createOverallLayout(TableReloadStatus status) {

		VerticalLayout overallLayout = new VerticalLayout();
		overallLayout.setPadding(false);
		overallLayout.addClassName("container-fluid");

		rowLayout = new Div();
		rowLayout.addClassName("row");
		rowLayout.setWidthFull();
		rowLayout.setHeight(layoutHeight + "px");

		overallLayout.add(rowLayout);
		overallLayout.expand(rowLayout);

		// Overview Layout
		VerticalLayout overviewLayout = createSectionLayout("Overview", new Icon(VaadinIcon.EXCHANGE), 
				createOverviewLayout(),
				null, true);
		// A null width drops Vaadin's default full width so the column class sets the size
		// instead.
		overviewLayout.setWidth(null);
		overviewLayout.addClassName("col-lg-3");
		rowLayout.add(overviewLayout);

		// Workflow Layout
		VerticalLayout workflowLayout = createSectionLayout("Workflow", new Icon(VaadinIcon.LIST),
				createWorkflowLayout(), null, true);
		workflowLayout.setWidth(null);
		workflowLayout.addClassName("col-lg-3");
		rowLayout.add(workflowLayout);

		// Progress Layout
		VerticalLayout progressLayout = createSectionLayout("Progress", new Icon(VaadinIcon.LINE_CHART), 
				createProgressLayout(),
				null, false);
		progressLayout.setWidth(null);
		progressLayout.addClassName("col-lg-2");
		rowLayout.add(progressLayout);

		// Speed Layout
		createSpeedSection();		

		// The count Span goes into the section header, where refreshUI updates it as "N Tables".
		pendingCountValue.addClassName("speed-header");
		VerticalLayout pendingTablesLayout = createSectionLayout("Pending Tables", new Icon(VaadinIcon.CLOCK),
				createPendingTablesLayout(), pendingCountValue, true);
		pendingTablesLayout.setWidth(null);
		pendingTablesLayout.addClassName("col-lg-3");
		rowLayout.add(pendingTablesLayout);

		activeCountValue.addClassName("speed-header");
		VerticalLayout activeTablesLayout = createSectionLayout("Active Tables", new Icon(VaadinIcon.REFRESH),
				createActiveTablesLayout(), activeCountValue, true);
		activeTablesLayout.addClassName("col-lg-6");
		activeTablesLayout.setWidth(null);
		rowLayout.add(activeTablesLayout);

		completedCountValue.addClassName("speed-header");
		VerticalLayout completedTablesLayout = createSectionLayout("Completed Tables", new Icon(VaadinIcon.CHECK),
				createCompletedTablesLayout(), completedCountValue, true);
		completedTablesLayout.setWidth(null);
		completedTablesLayout.addClassName("col-lg-3");
		rowLayout.add(completedTablesLayout);

		return overallLayout;
	}

	/**
	 * Two-column rows of caption and value for source and target nodes, reload scope, pre-load
	 * action and times. The start time is formatted without a null check, so the status must have
	 * one.
	 */
	public VerticalLayout createOverviewLayout() {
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
		Span sourceNodeValue = new Span(loadStatus.getSourceNodeId());
		Span targetNodeValue = new Span(loadStatus.getTargetNodeId());
		// A channel id wins over the full-load flag. With no channel the text is "Full" or
		// "Partial".
		Span typeValue = new Span(reloadRequest.getChannelId() != null ? "Channel: " + reloadRequest.getChannelId() : reloadRequest.isFullLoadRequest() ? "Full" : "Partial");
		// Precedence: create tables, then delete-first only when there is no custom SQL, then
		// custom SQL that contains "truncate", then any other custom SQL, else "None". The
		// truncate check is case-sensitive.
		Span beforeValue = new Span(reloadRequest.isCreateTable() ? "Create Tables" :
			(reloadRequest.isDeleteFirst() && reloadRequest.getBeforeCustomSql() == null) ? "Delete First" :
			(reloadRequest.getBeforeCustomSql() != null && reloadRequest.getBeforeCustomSql().contains("truncate") ? "Truncate Tables" :
			(reloadRequest.getBeforeCustomSql() != null ? "Custom SQL" : "None")));
			
		Span startTime = new Span("Started:");
		startTime.setWidth("50px");
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Span startTimeValue = new Span(df.format(loadStatus.getStartTime()));
		Span endTime = new Span("Ended:");
		endTime.setWidth("50px");

		overviewValuesLayout.add(new HorizontalLayout(sourceNode, sourceNodeValue));

		overviewValuesLayout.add(new HorizontalLayout(targetNode, targetNodeValue));

		overviewValuesLayout.add(new HorizontalLayout(type, typeValue));

		overviewValuesLayout.add(new HorizontalLayout(before, beforeValue));

		overviewValuesLayout.add(new HorizontalLayout(startTime, startTimeValue));

		overviewValuesLayout.add(new HorizontalLayout(endTime, endTimeValue));

		// Fills the shared endTimeValue span, which refreshUI rewrites later through the same
		// method.
		updateEndTime();
		
		return overviewValuesLayout;

	}

	/**
	 * Prefers the recorded end time. A completed load without one shows its last update time, and
	 * an unfinished load shows blank.
	 */
	protected void updateEndTime() {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String endTimeString = "";
		if (loadStatus.getEndTime() != null) {
			endTimeString = df.format(loadStatus.getEndTime());
		} else if (loadStatus.isCompleted()) {
			endTimeString = df.format(loadStatus.getLastUpdateTime());
		}
		endTimeValue.setText(endTimeString);		
	}
	
	/**
	 * Lays out the checklist rows. The four calculation rows always appear, the setup row only
	 * when the request has setup batches, and the loading and finalizing rows always come last.
	 */
	public VerticalLayout createWorkflowLayout() {
		VerticalLayout workflowLayout = new VerticalLayout();
		workflowLayout.setSpacing(false);
		workflowLayout.setPadding(false);
		workflowLayout.setWidth("100%");

		assigningLabel.addClassName("list-item");
		calcTablesLabel.addClassName("list-item");
		calcRowsLabel.addClassName("list-item");
		calcBatchesLabel.addClassName("list-item");

		settingUpLabel.addClassName("list-item");

		loadingLabel.addClassName("list-item");

		finalizingLabel.addClassName("list-item");

		loadIdValue.addClassName("speed-header");
		tablesCountValue.addClassName("speed-header");
		rowsCountValue.addClassName("speed-header");
		batchesCountValue.addClassName("speed-header");
		settingUpPercent.addClassName("speed-header");
		loadingPercent.addClassName("speed-header");
		finalizingPercent.addClassName("speed-header");

		HorizontalLayout assigningLayout = new HorizontalLayout(assigningLabel, loadIdValue);
		assigningLayout.setWidthFull();
		HorizontalLayout calcTblLayout = new HorizontalLayout(calcTablesLabel, tablesCountValue);
		calcTblLayout.setWidthFull();
		HorizontalLayout calcRowsLayout = new HorizontalLayout(calcRowsLabel, rowsCountValue);
		calcRowsLayout.setWidthFull();
		HorizontalLayout calcBtchLayout = new HorizontalLayout(calcBatchesLabel, batchesCountValue);
		calcBtchLayout.setWidthFull();

		workflowLayout.add(assigningLayout
				, calcTblLayout
				, calcRowsLayout
				, calcBtchLayout
				);

		
		// Setup wording precedence: creating tables, then custom SQL, split on whether it contains
		// "truncate", then deleting data. Otherwise the default setup text stays.
		if (reloadRequest != null && reloadRequest.hasSetupBatches()) {
			if (reloadRequest.isCreateTable()) {
				settingUpMsg = "Creating Tables";
			} else {
				if (StringUtils.isNotBlank(reloadRequest.getBeforeCustomSql())) {
					if (reloadRequest.getBeforeCustomSql().contains("truncate")) {
						settingUpMsg = "Truncating Tables";						
					} else {
						settingUpMsg = "Custom SQL";						
					}
				} else if (reloadRequest.isDeleteFirst()) {
					settingUpMsg = "Deleting Data";
				}
			}
			// Written here because markLabel calls later reuse settingUpMsg, so both must agree.
			settingUpLabel.setText(settingUpMsg);
			HorizontalLayout settingUpLayout = new HorizontalLayout(settingUpLabel, settingUpPercent);
			settingUpLayout.setWidthFull();
			
			workflowLayout.add(settingUpLayout);
		}			
		
		HorizontalLayout loadingLayout = new HorizontalLayout(loadingLabel, loadingPercent);
		loadingLayout.setWidthFull();
		HorizontalLayout finalizingLayout = new HorizontalLayout(finalizingLabel, finalizingPercent);
		finalizingLayout.setWidthFull();
		
		workflowLayout.add(loadingLayout
				, finalizingLayout
				);

		return workflowLayout;
	}

	/**
	 * Stacks the donut, percent, row and rate texts above a filler that takes the spare height.
	 * This pins the elapsed and remaining labels to the bottom right.
	 */
	public VerticalLayout createProgressLayout() {
		VerticalLayout progressRowsLayout = new VerticalLayout();
		progressRowsLayout.setPadding(false);
		progressRowsLayout.setMargin(false);
		progressRowsLayout.setSpacing(false);

		// Must run before the add below, because createDonutChart replaces the progressChart field
		// with the chart that is actually shown.
		createDonutChart();

		// A completed load gets an empty remaining label. Otherwise a heading shows until
		// updateSpeedChart has an average rate.
		if (!loadStatus.isCompleted()) {
			remainingLabel.setText("<b>Remaining:</b>");			
		}
		
		Div filler = new Div();
		progressRowsLayout.add(progressChart, percentText, rowsProgressText, rowsPerSecText, filler, elapsedLabel, remainingLabel);
		progressRowsLayout.setFlexGrow(2.0, filler);
		progressRowsLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, percentText, progressChart, rowsProgressText, rowsPerSecText);
		progressRowsLayout.setAlignSelf(FlexComponent.Alignment.END, elapsedLabel, remainingLabel);

		percentText.addClassName("chart-donut-percent");

		return progressRowsLayout;
	}

	/**
	 * Builds the chart first so the section wraps the new speedChart instance, and places it after
	 * the progress section in the row.
	 */
	protected void createSpeedSection() {
		createSpeedChart();
		speedLayout = createSectionLayout("Speed", new Icon(VaadinIcon.DASHBOARD), 
				speedChart,
				null, true);
		speedLayout.setWidth(null);
		speedLayout.addClassNames("col-lg-4");
		rowLayout.add(speedLayout);		
	}

	/**
	 * Wraps a component in a panel with an info header, with the optional headerLayout shown as a
	 * header value. It assigns a new VerticalLayout to the inherited content field on every call,
	 * which callers using content afterwards must keep in mind.
	 */
	public VerticalLayout createSectionLayout(String name, Icon icon, Component component, Component headerLayout,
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

		HorizontalLayout header = DashboardPanel.createInfoHeaderWithLayout(name, null, icon, headerLayout);

		content.add(header);

		// The component expands to take whatever height the header leaves in the panel.
		content.addAndExpand(component);
		return layout;
	}
	
	/**
	 * Pending tables sorted by ascending request id. The hidden requestId column carries the sort
	 * while visible headers stay unsortable.
	 */
	public VerticalLayout createPendingTablesLayout() {
		VerticalLayout layout = new VerticalLayout();

		// Runs before hideUnusedColumns, so it also covers columns removed next. The column-order
		// call below lists only the remaining column keys.
		for (Grid.Column<ExtractRequest> col : pendingGrid.getColumns()) {
			col.setResizable(true);
		}

		pendingGrid.setWidthFull();
		pendingGrid.setHeight("300px");
		this.hideUnusedColumns(pendingGrid);

		// requestId must stay in the grid, hidden rather than removed, for this column order and
		// for the sort just below.
		pendingGrid.setColumnOrder(pendingGrid.getColumnByKey("tableName")
				, pendingGrid.getColumnByKey("rows")
				, pendingGrid.getColumnByKey("requestId"));		
		Grid.Column<ExtractRequest> requestIdColumn = pendingGrid.getColumnByKey("requestId");
		pendingGrid.sort(GridSortOrder.asc(requestIdColumn).build());		
		
		layout.add(pendingGrid);
		
		disableSorting(pendingGrid);

		return layout;
	}
	
	/**
	 * Active tables with one progress cell each for extract, transfer and load. Three hidden
	 * numeric percent columns give a sort that puts the most advanced tables first.
	 */
	public VerticalLayout createActiveTablesLayout() {
		VerticalLayout activeLayout = new VerticalLayout();

		activeGrid.setWidthFull();
		activeGrid.setHeight("300px");
		this.hideUnusedColumns(activeGrid);


		activeGrid
				.addColumn(new ComponentRenderer<>(item -> createProgressComponent(item, "E")))
				.setHeader("Extract")
				.setKey("extractProgress")
				.setClassNameGenerator(item -> "align-center")
				.setAutoWidth(true);

		activeGrid
				.addColumn(new ComponentRenderer<>(item -> createProgressComponent(item, "T")))
				.setHeader("Transfer")
				.setKey("transferProgress")
				.setClassNameGenerator(item -> "align-center")
				.setAutoWidth(true);

		activeGrid
				.addColumn(new ComponentRenderer<>(item -> createProgressComponent(item, "L")))
				.setHeader("Load")
				.setKey("loadProgress")
				.setClassNameGenerator(item -> "align-center")
				.setAutoWidth(true);

		// Hidden value columns recompute the same progress as the visible cells and exist only as
		// sort keys.
		Grid.Column<ExtractRequest> extractPercentCol = activeGrid.addColumn(item -> computeProgress(item, "E").getPercent()).setKey("extractPercent");
		extractPercentCol.setVisible(false);
		Grid.Column<ExtractRequest> transferPercentCol = activeGrid.addColumn(item -> computeProgress(item, "T").getPercent()).setKey("transferPercent");
		transferPercentCol.setVisible(false);		
		Grid.Column<ExtractRequest> loadPercentCol = activeGrid.addColumn(item -> computeProgress(item, "L").getPercent()).setKey("loadPercent");
		loadPercentCol.setVisible(false);
		
		for (Grid.Column<ExtractRequest> col : activeGrid.getColumns()) {
			col.setResizable(true);
		}
		
		// Sorts by extract percent descending, ties broken by transfer and then load percent.
		// disableSorting then affects only visible columns, so these hidden keys keep working.
		activeGrid.sort(GridSortOrder.desc(extractPercentCol).thenDesc(transferPercentCol).thenDesc(loadPercentCol).build());
		disableSorting(activeGrid);
		
		activeLayout.add(activeGrid);

		return activeLayout;
	}
	
	/**
	 * Completed tables with a visible rows column, plus per-phase time and rate columns that start
	 * hidden and are shown through the toggler.
	 */
	public VerticalLayout createCompletedTablesLayout() {
		VerticalLayout layout = new VerticalLayout();

		ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
		layout.add(columnVisibilityToggler);
		layout.setHorizontalComponentAlignment(FlexComponent.Alignment.END, columnVisibilityToggler);
		
		completedGrid.setWidthFull();
		completedGrid.setHeight("300px");
		// The bean rows column holds the estimate. Removing it lets the formatted loaded-rows
		// column below stand in as "Rows".
		completedGrid.removeColumnByKey("rows");
		this.hideUnusedColumns(completedGrid);

		completedGrid.setColumnOrder(completedGrid.getColumnByKey("tableName")
				, completedGrid.getColumnByKey("requestId"));
		
			
		// Shows actual loaded rows grouped with the default locale's separators, for example
		// 1234567 as 1,234,567.
		columnVisibilityToggler.addColumn(completedGrid.addColumn(item -> new DecimalFormat().format(item.getLoadedRows())).setHeader("Rows")
			, "Rows"
		);

		Grid.Column<ExtractRequest> requestIdColumn = completedGrid.getColumnByKey("requestId");
		// Newest completed requests first.
		completedGrid.sort(GridSortOrder.desc(requestIdColumn).build());		
		
		columnVisibilityToggler.addColumn(completedGrid.addColumn(item -> UiUtils.formatDuration(item.getLoadedMillis())).setHeader("Load Time").setKey("loadTime") 
			, "Load Time"			
		).setVisible(false);

		columnVisibilityToggler.addColumn(completedGrid.addColumn(item -> formatRate(item.getLoadedRows(), item.getLoadedMillis())).setHeader("Load Rows/sec").setKey("loadRowsPerSec")
			, "Load Rows/sec"
		).setVisible(false);

		columnVisibilityToggler.addColumn(completedGrid.addColumn(item -> UiUtils.formatDuration(item.getExtractedMillis())).setHeader("Extract Time").setKey("extractTime")
			, "Extract Time"
		).setVisible(false);
		
		columnVisibilityToggler.addColumn(completedGrid.addColumn(item -> formatRate(item.getExtractedRows(), item.getExtractedMillis())).setHeader("Extract Rows/sec").setKey("extractRowsPerSec")
			, "Extract Rows/sec"
		).setVisible(false);
		
		columnVisibilityToggler.addColumn(completedGrid.addColumn(item -> UiUtils.formatDuration(item.getTransferredMillis())).setHeader("Transfer Time").setKey("transferTime")
			, "Transfer Time"
		).setVisible(false);
		
		columnVisibilityToggler.addColumn(completedGrid.addColumn(item -> formatRate(item.getTransferredRows(), item.getTransferredMillis())).setHeader("Transferred Rows/sec").setKey("transferRowsPerSec")
			, "Transferred Rows/sec"
		).setVisible(false);
				
		for (Grid.Column<ExtractRequest> col : completedGrid.getColumns()) {
			col.setResizable(true);
		}

		layout.add(completedGrid);

		return layout;
	}

	/**
	 * Passes isLoading false so grid rate cells never feed the current-rate totals.
	 */
	public String formatRate(long rows, long millis) {
		return calculateRate(rows, millis, false);
	}
	
	/**
	 * Only visible columns lose sorting. Hidden columns stay sortable so a programmatic grid sort
	 * can still use them.
	 */
	protected void disableSorting(Grid<ExtractRequest> grid) {
		for (Grid.Column<ExtractRequest> col: grid.getColumns()) {
			if (col.isVisible()) {
				col.setSortable(false);
			}
		}
	}
		
	/**
	 * Drops bean columns this screen never shows. requestId is hidden rather than removed because
	 * callers order and sort by it.
	 */
	private void hideUnusedColumns(Grid<ExtractRequest> grid) {		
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
		grid.removeColumnByKey("parentRequestId");
	}
	
	/**
	 * Sets percents and workflow label states from the latest status and request. The completed
	 * and cancelled blocks at the end override the earlier branches, with cancelled written last
	 * so its text wins when both hold.
	 */
	public void updateStatusLabels() {

		int settingUpPercentInt = 0;
		int finalizePercentInt = 0;

		if (loadStatus != null) {

			// Uses double division, for example 3 of 4 setup batches gives 75. A zero count gives
			// NaN for 0/0, which casts to 0, or Infinity otherwise, which casts to
			// Integer.MAX_VALUE. Both leave the text blank.
			settingUpPercentInt = (int) (((double) loadStatus.getSetupBatchLoaded()
					/ loadStatus.getSetupBatchCount()) * 100);

			// A percent shows only while the phase is partly done. Zero and 100 or more show
			// nothing.
			if (settingUpPercentInt < 100 && settingUpPercentInt > 0) {
				settingUpPercent.setText(settingUpPercentInt + "%");
			} else {
				settingUpPercent.setText("");
			}

			finalizePercentInt = (int) (((double) loadStatus.getFinalizeBatchLoaded()
					/ loadStatus.getFinalizeBatchCount()) * 100);

			if (finalizePercentInt < 100 && finalizePercentInt > 0) {
				finalizingPercent.setText(finalizePercentInt + "%");
			} else {
				finalizingPercent.setText("");
			}
		}

		if (loadStatus == null) {
			markLabelActive(assigningLabel, assigningMsg);
		} else if (reloadRequest.isProcessed() && !loadStatus.isCompleted()) {
			markLabelDone(assigningLabel, assigningMsg);
			markLabelDone(calcTablesLabel, calcTablesMsg);
			markLabelDone(calcRowsLabel, calcRowsMsg);
			markLabelDone(calcBatchesLabel, calcBatchesMsg);
			if (settingUpPercentInt < 100) {
				markLabelActive(settingUpLabel, settingUpMsg);
			} else {
				markLabelDone(settingUpLabel, settingUpMsg);
			}

			if (finalizePercentInt > 0) {
				markLabelActive(finalizingLabel, finalizingMsg);
			}

			if (loadStatus.getDataBatchLoaded() != 0) {
				if (loadStatus.getDataBatchLoaded() < loadStatus.getDataBatchCount()) {
					markLabelActive(loadingLabel, loadingMsg);
				} else {
					markLabelDone(loadingLabel, loadingMsg);
				}
			}
		} else if (!reloadRequest.isProcessed() && !loadStatus.isCompleted() && loadStatus.getLoadId() > 0) {
			markLabelDone(assigningLabel, assigningMsg);
			markLabelDone(calcTablesLabel, calcTablesMsg);
			markLabelActive(calcRowsLabel, calcRowsMsg);
			markLabelActive(calcBatchesLabel, calcBatchesMsg);
		} else if (!reloadRequest.isProcessed() && !loadStatus.isCompleted() && loadStatus.getLoadId() <= 0) {
			markLabelActive(assigningLabel, assigningMsg);
			markLabelActive(calcTablesLabel, calcTablesMsg);
		}

		if (loadStatus != null) {
			// Counts are written only when positive, so the initial question mark stays until the
			// status has a real number.
			if (loadStatus.getLoadId() > 0) {
				loadIdValue.setText(Integer.toString(loadStatus.getLoadId()));
			}
			if (loadStatus.getTableCount() > 0) {
				tablesCountValue.setText(formatCount(loadStatus.getTableCount()));
			}
			// Completed loads without a row estimate show the rows actually loaded instead.
			if (loadStatus.getRowsCount() > 0) {
				rowsCountValue.setText(formatCount(loadStatus.getRowsCount()));
			} else if (loadStatus.isCompleted()) {
				rowsCountValue.setText(formatCount(loadStatus.getRowsLoaded()));
			}

			batchesCountValue.setText(formatCount(loadStatus.getTotalBatchCount()));

			if (loadStatus.isCompleted()) {
				markLabelDone(assigningLabel, assigningMsg);
				markLabelDone(calcTablesLabel, calcTablesMsg);
				markLabelDone(calcRowsLabel, calcRowsMsg);
				markLabelDone(calcBatchesLabel, calcBatchesMsg);
				markLabelDone(settingUpLabel, settingUpMsg);
				markLabelDone(loadingLabel, loadingMsg);
				markLabelDone(finalizingLabel, finalizingMsg);
				settingUpPercent.setText(completedMsg);
				loadingPercent.setText(completedMsg);
				finalizingPercent.setText(completedMsg);
			}
			if (loadStatus.isCancelled()) {
				markLabelDone(assigningLabel, assigningMsg);
				markLabelDone(calcTablesLabel, calcTablesMsg);
				markLabelDone(calcRowsLabel, calcRowsMsg);
				markLabelDone(calcBatchesLabel, calcBatchesMsg);
				markLabelDone(settingUpLabel, settingUpMsg);
				markLabelDone(loadingLabel, loadingMsg);
				markLabelDone(finalizingLabel, finalizingMsg);
				settingUpPercent.setText(cancelledMsg);
				loadingPercent.setText(cancelledMsg);
				finalizingPercent.setText(cancelledMsg);
			}
		}
		
	}

	/**
	 * Done state: check icon, healthy style, and the active highlight removed.
	 */
	private void markLabelDone(Label label, String msg) {
		label.setLeftIcon(VaadinIcon.CHECK);
		label.setText(msg);
		label.addClassName("healthy");
		label.removeClassName("list-item-active-alt");
	}

	/**
	 * Active state: spinner icon and the active highlight added. markLabelDone takes the highlight
	 * away again.
	 */
	private void markLabelActive(Label label, String msg) {
		label.setLeftIcon(UiUtils.getSpinnerIcon("24px", "inherit"));
		label.setText(msg);
		label.addClassName("healthy");
		label.addClassName("list-item-active-alt");
	}

	/**
	 * Rebuilds all speed-chart series and labels from channelStatsByTime on each call, and also
	 * updates the current-rate, elapsed and remaining texts under the donut.
	 */
	public void updateSpeedChart() {
		Map<Date, Map<String, ChannelStats>> data = channelStatsByTime;

		// Reset every time, because we rebuild the data each refresh
		if (avgRowsDataset.getData() != null) {
			avgRowsDataset.getData().clear();
		}
		if (avgMibDataset.getData() != null) {
			avgMibDataset.getData().clear();
		}
		if (currentRowsDataset.getData() != null) {
			currentRowsDataset.getData().clear();
		}
		
		BigDecimal currentRowsPerSec = BigDecimal.ZERO;
		try {
			if (!loadStatus.isCompleted()) {
				String currentRowsString = "0";
				if (millisSum.doubleValue() > 0) {
					// Two significant digits with half-up rounding. For example, 12345 rows over
					// 6000 millis gives 2.1, times 1000 gives 2100, shown as "2,100 rows/sec".
					MathContext mc = new MathContext(2, RoundingMode.HALF_UP);
					log.debug("Calculating rows per sec, rows: " + rowsSum + ", millis: " + millisSum);
					currentRowsPerSec = rowsSum.divide(millisSum, mc)
							.multiply(new BigDecimal(1000), mc);

					currentRowsString = formatCount(currentRowsPerSec.longValue());
				}
				rowsPerSecText.setText(currentRowsString + " rows/sec");			
			} else {
				rowsPerSecText.setText("");
			}
		} catch (Exception e) {
			log.debug("Unable to calculate current rows per sec for load detail speed graph.", e);
		}
		
		try {
			// An unfinished load measures elapsed time up to now.
			Date endTime = loadStatus.getEndTime() != null ? loadStatus.getEndTime() : new Date();
			elapsedLabel.setText("<b>Elapsed:</b> &nbsp;" + UiUtils.formatDurationFull(endTime.getTime() - loadStatus.getStartTime().getTime()));
			elapsedLabel.setWidthFull();
			if (!loadStatus.isCompleted() && avgRowsPerSec > 0) {
				// Remaining rows divided by the average rate in long math, then turned into
				// millis. For example, 100000 rows left at 250 rows/sec gives 400 seconds. With no
				// average yet the label keeps its previous text.
				remainingLabel.setText("<b>Remaining:</b> &nbsp;" + UiUtils.formatDurationFull(
						((loadStatus.getRowsCount() - loadStatus.getRowsLoaded()) / avgRowsPerSec
							) * 1000));
			} else if (loadStatus.isCompleted()) {
				remainingLabel.setText("");
			}
		} catch (Exception e) {
			log.debug("Unable to calculate the duration of this load based on start time : " + (loadStatus == null ? "null" : String.valueOf(loadStatus.getStartTime())));
		}
		
		chartLabels.clear();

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
			// With four or fewer periods, a leading zero point gives the lines a starting point.
			boolean showFirstPeriodAsZero = size <= 4;
			
			if (showFirstPeriodAsZero) {
				avgRowsDataset.addData(0);
				avgMibDataset.addData(0);
				chartLabels.add(String.valueOf(period++));				
			}
			
			// Walks periods in ascending time. The period counter doubles as the next x-axis
			// label, so a period with no rows after another period with no rows adds no point.
			for (Date time : data.keySet()) {
				if (period < data.size()) {
					rows = 0;
					bytes = 0;
					// Sums only channels flagged for reload, so normal replication traffic in the
					// same period is left out.
					for (String channelId : data.get(time).keySet()) {
						Channel channel = controller.getSymmetricEngine().getConfigurationService()
								.getChannel(channelId);
						if (channel != null && channel.isReloadFlag()) {
							ChannelStats channelStats = data.get(time).get(channelId);

							if (channelStats != null) {
								rows = rows + channelStats.getDataLoadedOutgoing();
								bytes = bytes + channelStats.getDataBytesLoadedOutgoing();
							}
						}
					}
					// A point is added when the period moved rows, or when the previous period did
					// and this is not the last entry. That draws one trailing zero after activity
					// stops.
					if ((rows > 0) || ((lastRows != 0) && (index < (size-1)))) {
						// Period totals become per-second averages. For example, 30000 rows in a
						// 5-minute period is 30000 / 300 = 100 rows/sec. Bytes are scaled by 1024
						// squared to MiB first.
						avgRowsDataset.addData((double) rows / (minutesPerPeriod * 60.0));
						avgMibDataset.addData(((double) bytes / (1024.0 * 1024.0))
								/ (minutesPerPeriod * 60.0));
						chartLabels.add(String.valueOf(period));
						period++;
						lastNonZeroRows = rows;
						lastNonZeroBytes = bytes;
						// Long division, so a period averaging under one row per second adds
						// nothing to the running average.
						accumRowsPerSec += (rows / (minutesPerPeriod * 60));
					}
					lastRows = rows;
				}
				index++;
			}
			if (!loadStatus.isCompleted()) {
				
				// When no load time has been summed the rate is still BigDecimal.ZERO, so the last
				// active period's rate is used instead.
				double rowsPerSec = currentRowsPerSec.doubleValue();
				if (currentRowsPerSec.equals(BigDecimal.ZERO)) {
					rowsPerSec = lastNonZeroRows / (minutesPerPeriod * 60);
				}
				// After the loop, labels 1 to period minus 1 exist and one more is added below, so
				// period points let the flat current-rate line span every label.
				for (int i = 0; i < period; i++) {					
					currentRowsDataset.addData(rowsPerSec);
				}
				avgRowsDataset.addData(rowsPerSec);
				avgMibDataset.addData(((double)lastNonZeroBytes / (1024.0 * 1024.0)) / (minutesPerPeriod * 60.0));
				chartLabels.add(String.valueOf(period));
				accumRowsPerSec += rowsPerSec;
			}

			// Example: three periods with the leading zero give labels 1 and 2 from the first
			// stats entry, with 600 rows giving 2 rows/sec, then label 3 for the current rate.
			// period is 3, so the sum is divided by 2, leaving out the zero point.
			avgRowsPerSec = accumRowsPerSec / (showFirstPeriodAsZero && period > 1 ? (period-1) : period);
			
		}
		speedChart.update();
	}

	/**
	 * Sums the max batches to send over reload channels. loadExtractRequests uses the total as the
	 * length of the batch-id window tracked per queue.
	 */
	public int getMaxBatchesToSend() {
		int totalMaxBatchToSend = 0;
		for (Channel c : controller.getSymmetricEngine().getConfigurationService().getChannels(false).values()) {
			if (c.isReloadFlag()) {
				totalMaxBatchToSend += c.getMaxBatchToSend();
			}
		}
		return totalMaxBatchToSend;
	}
	
	/**
	 * Sorts the load's unfinished extract requests into pending and active, builds the remote
	 * batch-id list to track, and adds cached remote load statuses onto active requests. Results
	 * are staged in fields for refreshUI.
	 */
	public void loadExtractRequests() {

		// Shared cache of remote batch statuses. subscribeRemoteStatus adds to it, and this method
		// reads it when adding up loaded rows.
		IBatchStatusService batchStatusService = (IBatchStatusService)controller.getSymmetricEngine().getExtensionService().getExtensionPoint(IBatchStatusService.class);

		List<ExtractRequest> incompleteTables = controller.getSymmetricEngine().getDataExtractorService()
				.getPendingTablesForExtractByLoadId(loadStatus.getLoadId());

		List<ExtractRequest> pendingTables = new ArrayList<>();
		List<ExtractRequest> activeTables = new ArrayList<>();
		StringBuilder trackBatchListLocal = new StringBuilder();
		Map<String, Long> minBatchToTrackByQueue = new HashMap<>();
		int totalMaxBatchToSend = getMaxBatchesToSend();

		// Per-refresh state is cleared up front so a table that stopped processing drops out of
		// the maps.
		extractProcesses.clear();
		transferProcesses.clear();
		trackBatchList.setLength(0);
		loadedRowsByRequest.clear();
		loadedMillisByRequest.clear();
		
		// Everything below is skipped for an empty result or a leading null element, which leaves
		// both staged lists empty.
		if (incompleteTables != null && incompleteTables.size() > 0 && incompleteTables.get(0) != null) {

			List<ProcessInfo> processInfos = controller.getSymmetricEngine().getStatisticManager().getProcessInfos();
			for (ProcessInfo processInfo : processInfos) {

				// Only unfinished processes working on this load id are kept, split into extract
				// and transfer by process type.
				if (processInfo.getStatus() != ProcessInfo.ProcessStatus.OK && processInfo.getProcessType() != null
						&& processInfo.getCurrentLoadId() == loadStatus.getLoadId()) {

					if (processInfo.getProcessType().equals(ProcessType.INITIAL_LOAD_EXTRACT_JOB)) {
						extractProcesses.put(processInfo.getCurrentTableName(), processInfo);
						log.debug("Adding processing extract table " + processInfo.getCurrentTableName());
					} else if (processInfo.getProcessType().equals(ProcessType.PULL_JOB_TRANSFER) ||
							   processInfo.getProcessType().equals(ProcessType.PULL_HANDLER_TRANSFER) ||
							   processInfo.getProcessType().equals(ProcessType.PUSH_JOB_TRANSFER) ||
							   processInfo.getProcessType().equals(ProcessType.PUSH_HANDLER_TRANSFER)) {
						transferProcesses.put(processInfo.getCurrentTableName(), processInfo);
						log.debug("Adding processing transfer table " + processInfo.getCurrentTableName());
					}
				}
			}

			long minRequestIdBeingExtracted = 0;
			for (ExtractRequest extractRequest : incompleteTables) {
				// For a request that is not OK, this is just the request-id test. An OK request
				// passes only when the load is cancelled and it has no extract time. Requests that
				// fail go straight to active.
				if (extractRequest.getRequestId() >= minRequestIdBeingExtracted && (!extractRequest.getStatus().equals(ExtractRequest.ExtractStatus.OK) || !loadStatus.isCancelled() || extractRequest.getExtractedMillis() <= 0) && (!extractRequest.getStatus().equals(ExtractRequest.ExtractStatus.OK) || loadStatus.isCancelled())) {
					// Extracting, or already sending rows, makes a request active and raises the
					// id floor. Later requests in the list with a lower id then skip
					// classification and are treated as active.
					if (extractProcesses.containsKey(extractRequest.getTableName()) || extractRequest.getTransferredRows() > 0) {
						activeTables.add(extractRequest);
						minRequestIdBeingExtracted = extractRequest.getRequestId();
					} else if (transferProcesses.containsKey(extractRequest.getTableName())) {
						activeTables.add(extractRequest);
					} else {
						pendingTables.add(extractRequest);
					}
				} else {
					activeTables.add(extractRequest);
				}					

				if (extractRequest.getTransferredRows() > 0) {
					if (extractRequest.getLastTransferredBatchId() <= extractRequest.getEndBatchId()) {
						log.debug("Adding remote status tracking for table " + extractRequest.getTableName() + " batches " + extractRequest.getLastTransferredBatchId() + " to " + extractRequest.getEndBatchId());
					}
					// Tracks every batch from the last transferred one through the end. For
					// example, last 105 and end 108 add 105, 106, 107 and 108.
					for (long i = extractRequest.getLastTransferredBatchId(); i <= extractRequest.getEndBatchId(); i++) {
						if (trackBatchListLocal.length() > 0) {
							trackBatchListLocal.append(",");
						}
						trackBatchListLocal.append(i);
					}
					log.debug("Remote Status Track Batch List : " + trackBatchListLocal.toString());
				} else if (extractRequest.getStatus().equals(ExtractRequest.ExtractStatus.OK)) {
					// For requests extracted but not yet sending, keeps the lowest start batch per
					// queue.
					if (minBatchToTrackByQueue.get(extractRequest.getQueue()) == null) {
						minBatchToTrackByQueue.put(extractRequest.getQueue(), extractRequest.getStartBatchId());
					}
					Long currentMinBatchId = minBatchToTrackByQueue.get(extractRequest.getQueue());
					if (extractRequest.getStartBatchId() < currentMinBatchId) {					
						minBatchToTrackByQueue.put(extractRequest.getQueue(), extractRequest.getStartBatchId());
					}
				}
			}

			for (Map.Entry<String, Long> entry : minBatchToTrackByQueue.entrySet()) {
				// Tracks a window of the combined send limit from each queue's lowest batch. For
				// example, start 500 and a total of 3 add 500, 501 and 502.
				for (long i = entry.getValue(); i < entry.getValue() + totalMaxBatchToSend; i++) {
					if (trackBatchListLocal.length() > 0) {
						trackBatchListLocal.append(",");
					}
					trackBatchListLocal.append(i);
				}				
			}
			
			// One reusable batch carries the target node and each batch id as the key for the
			// status cache lookup.
			OutgoingBatch tempBatch = new OutgoingBatch();
			tempBatch.setNodeId(loadStatus.getTargetNodeId());
			
			for (ExtractRequest activeRequest : activeTables) {
				// Saves the database figures before cached remote statuses are added, so
				// subscribeRemoteStatus can restart from them.
				loadedRowsByRequest.put(activeRequest.getRequestId(), activeRequest.getLoadedRows());
				loadedMillisByRequest.put(activeRequest.getRequestId(), activeRequest.getLoadedMillis());
				if (activeRequest.getLoadedRows() > 0) {
					log.debug("Active Table Database Values [table: " + activeRequest.getTableName() +
							" start batch: " + activeRequest.getStartBatchId() +
							" end batch: " + activeRequest.getEndBatchId() +
							" last batch loaded: " + activeRequest.getLastLoadedBatchId() +
							" rows loaded: " + activeRequest.getLoadedRows() +
							" loaded millis: " + activeRequest.getLoadedMillis());
				}
				// Starts just after the last batch the database recorded as loaded, so those
				// batches are not added again. With no loaded batch it starts at the request's
				// first batch.
				long startBatch = (activeRequest.getLastLoadedBatchId() > 0 ? activeRequest.getLastLoadedBatchId()+1 : activeRequest.getStartBatchId());
				for (long i = startBatch; i <= activeRequest.getEndBatchId(); i++) {
					tempBatch.setBatchId(i);
					BatchStatus bs = batchStatusService.getLatestLoadStatus(activeRequest.getRequestId(), tempBatch);
					// Only loading or OK statuses add processed rows and millis. For example, 1000
					// rows in the database plus cached batches of 200 and 300 rows shows 1500.
					if (bs != null && bs.getStatus() != null && (bs.getStatus().equals(AbstractBatch.Status.LD.name()) || bs.getStatus().equals(AbstractBatch.Status.OK.name()))) {
						log.debug("Batch found in cache, batch id: " + i + 
								" loaded rows(db): " + activeRequest.getLoadedRows() +
								" loaded rows(rs): " + bs.getProcessedRowCount() +
								" loaded millis(db): " + activeRequest.getLoadedMillis() + 
								" loaded millis(rs): " + bs.getProcessedMillis());  
						activeRequest.setLoadedRows(activeRequest.getLoadedRows() + bs.getProcessedRowCount());
						activeRequest.setLoadedMillis(activeRequest.getLoadedMillis() + bs.getProcessedMillis());
					}
				}
			}
		}
		if (pendingGrid != null) {
			// Replacing the list object takes effect when refreshUI calls subscribeRemoteStatus.
			this.trackBatchList = trackBatchListLocal;
			pendingRequests = pendingTables;
			pendingCount = pendingTables.size();
		} else {
			pendingGrid.setItems(Collections.emptyList());
			pendingCount = 0;			
		}
		if (activeGrid != null) {
			activeRequests = (activeTables);
			activeCount = activeTables.size();
		} else {
			activeRequests = Collections.emptyList();
			activeCount = 0;			
		}
	}

	/**
	 * Fetches completed requests and moves any active request whose loaded rows reached its row
	 * estimate into the completed list, removing it from activeRequests. It must run after
	 * loadExtractRequests.
	 */
	public void loadCompletedRequests() {
		if (completedGrid != null) {
			List<ExtractRequest> completedTables = controller.getSymmetricEngine().getDataExtractorService()
					.getCompletedTablesForExtractByLoadId(loadStatus.getLoadId());

			if (activeGrid != null) {
				// Sometime we have tables which are fully loaded but marked as inprogress, need to check for that
				Iterator<ExtractRequest> iter = activeRequests.iterator();
				while (iter.hasNext()) {
					ExtractRequest activeRequest = iter.next();
					// For example, 5000 loaded of an estimate of 5000 counts as complete, so a
					// table still marked in progress shows under completed.
					if (activeRequest.getLoadedRows() >= activeRequest.getRows()) {
						completedTables.add(activeRequest);
						iter.remove();
					}
				}
			}

			// An empty result, or one whose first element is null, stages an empty list and a
			// count of zero.
			if (completedTables != null && completedTables.size() > 0 && completedTables.get(0) != null) {
				completedRequests = (completedTables);
				completedCount = completedTables.size();
			} else {
				completedRequests = Collections.emptyList();
				completedCount = 0;
			}
		}
	}

	/**
	 * Builds a ProgressStats for one phase: "E" extract, "T" transfer, "L" load. Any other code
	 * leaves zero percent and an empty action.
	 */
	public ProgressStats computeProgress(Object obj, String type) {
		ExtractRequest extractRequest = (ExtractRequest)obj;

		double percent = 0;
		long currentRows = 0;
		long totalRows = extractRequest.getRows();
		String rowsPerSec = "0";
		long currentBatchCount = 0;
		// Inclusive batch span. For example, batches 100 to 109 give 10.
		long totalBatchCount = extractRequest.getEndBatchId() - extractRequest.getStartBatchId() + 1;
		String action = "";
		long actionMillis = 0;

		if (type.equals("E")) {

			// An OK extract is complete regardless of process data. Without a running extract
			// process the percent stays 0.
			if (extractRequest.getStatus().equals(ExtractRequest.ExtractStatus.OK)) {
				percent = 100.0;
				actionMillis = extractRequest.getExtractedMillis();
			} else {

				if (extractProcesses.containsKey(extractRequest.getTableName())) {
					ProcessInfo info = extractProcesses.get(extractRequest.getTableName());
					currentRows = info.getTotalDataCount();
					totalRows = extractRequest.getRows();
					if (!info.getStatus().equals(ProcessInfo.ProcessStatus.OK) && currentRows == totalRows ) {
						log.debug("Rows are the same....");
					}
					currentBatchCount = info.getTotalBatchCount();
					Date startDate = info.getStartTime();
					Date endDate = info.getEndTime();
					if (endDate == null) {
						endDate = new Date();
					}
					// Rate from the process's own run time, measured to now while it has no end.
					long millis = endDate.getTime() - startDate.getTime();

					rowsPerSec = calculateRate(currentRows, millis, false);
					
					percent = ((double) currentRows / (double) totalRows) * 100;
					// 0/0 is NaN in double math, so both-zero is forced to 0 percent.
					percent = ((totalRows == 0 && currentRows == 0) ? 0 : percent);
					action = "Extracting";
				}

			}

		} else if (type.equals("T")) {
			currentRows = extractRequest.getTransferredRows();
			currentBatchCount = extractRequest.getLastTransferredBatchId() - extractRequest.getStartBatchId() + 1;
			long transferMillis = extractRequest.getTransferredMillis();
			
			// A completed, not-cancelled load shows every transfer as done. So does a request that
			// sent a batch while its row estimate is zero.
			if (!loadStatus.isCancelled() && loadStatus.isCompleted() || (extractRequest.getLastTransferredBatchId() > 0 && totalRows == 0)) {
				percent = 100;
				actionMillis = extractRequest.getTransferredMillis();
			} else {

				if (transferProcesses.containsKey(extractRequest.getTableName())) {
					ProcessInfo info = transferProcesses.get(extractRequest.getTableName());
					// Adds the running transfer's rows, time and batches only while it is on a
					// batch past the last one recorded as transferred, so that batch is not
					// counted twice.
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
				
				rowsPerSec = calculateRate(currentRows, transferMillis, false);
				
				percent = ((double) currentRows / (double) totalRows) * 100;
				percent = ((totalRows == 0 && currentRows == 0) ? 0 : percent);
				action = "Transferring";
			}
		} else if (type.equals("L")) {
			// Same completion rule as transfer, using the last loaded batch.
			if ((loadStatus.isCompleted() && !loadStatus.isCancelled()) || (extractRequest.getLastLoadedBatchId() > 0 && totalRows == 0)) {
				percent = 100;
				actionMillis = extractRequest.getLoadedMillis();
			} else {
				if (extractRequest.getLoadedRows() > 0) {
					log.debug("Loading progress for GRID, table: " + extractRequest.getTableName() + ", loaded rows: " + extractRequest.getLoadedRows() + " total rows: " + totalRows + " loaded millis: " + extractRequest.getLoadedMillis());
				}
				currentRows = extractRequest.getLoadedRows();
				// No loaded batch means zero batches. Otherwise the count is inclusive, for
				// example batch 104 from start 100 gives 5.
				currentBatchCount = extractRequest.getLastLoadedBatchId() == 0 ? 0 : extractRequest.getLastLoadedBatchId() - extractRequest.getStartBatchId() + 1;
				
				// Passes isLoading true, so every load computation, from the visible cell or the
				// hidden sort column, adds into rowsSum and millisSum for the current rate.
				rowsPerSec = calculateRate(currentRows, extractRequest.getLoadedMillis(), true);
				
				percent = ((double) currentRows / (double) totalRows) * 100;
				percent = ((totalRows == 0 && currentRows == 0) ? 0 : percent);
				action = " Loading";
			}
		}

		ProgressStats holder = new ProgressStats();
		holder.setAction(action);
		holder.setCurrentBatchCount(currentBatchCount);
		holder.setCurrentRows(currentRows);
		holder.setPercent(percent);
		holder.setRowsPerSec(rowsPerSec);
		holder.setTotalBatchCount(totalBatchCount);
		holder.setTotalRows(totalRows);
		holder.setActionMillis(actionMillis);
		
		return holder;
	}
	
	/**
	 * Chooses the cell for one phase. Cancelled and below 100 shows the plain percent, 100 or more
	 * a check, 0 or less an hourglass, and anything else a bar with the truncated percent.
	 */
	public Component createProgressComponent(Object obj, String type) {
		
		ProgressStats holder = computeProgress(obj, type);
		double percent = holder.getPercent();
		
		if (loadStatus.isCancelled() && percent < 100.0) {
			Span span = new Span(((int)percent) + "%");
			span.getStyle().set("title", "Time: " + UiUtils.formatDuration(holder.getActionMillis()));
			return span;
		} else if (percent >= 100.0) {
			Icon icon = new Icon(VaadinIcon.CHECK);
			icon.getStyle().set("title", "Time: " + UiUtils.formatDuration(holder.getActionMillis()));
			return icon;
		} else if (percent <= 0) {
			return new Icon(VaadinIcon.HOURGLASS);
		} else {
			ProgressBar progressBar = new ProgressBar();
			// ProgressBar takes a 0 to 1 fraction, so the percent is divided by 100.
			progressBar.setValue(percent / 100.0);
			progressBar.getStyle().set("title", formatCount(holder.getCurrentRows()) + " of "
					+ formatCount(holder.getTotalRows()) + " rows" + "\n\n"
					+ formatCount(holder.getCurrentBatchCount()) + " of "
					+ formatCount(holder.getTotalBatchCount()) + " batches" + "\n\n"
					+ holder.getRowsPerSec() + " rows/sec");

			return new HorizontalLayout(new Span(((int)percent) + "%"), progressBar);
		}
	}

	/**
	 * Rows per second, rounded to two significant digits before scaling by 1000. For example, 4500
	 * rows in 1500 millis gives 3, then "3,000". With isLoading the totals are added before
	 * dividing, even when the division then fails.
	 */
	private String calculateRate(long rows, Long millis, boolean isLoading) {
		String rowsPerSec = "0";
		try {
			BigDecimal count = new BigDecimal(rows);
			BigDecimal processingTime = new BigDecimal(millis);
			
			MathContext mc = new MathContext(2, RoundingMode.HALF_UP); 
			DecimalFormat format = new DecimalFormat("###,###,###.##");
			
			if (isLoading) {
				millisSum = millisSum.add(processingTime);
				rowsSum = rowsSum.add(count);				
			}
			rowsPerSec = format.format(count.divide(processingTime, mc)
					.multiply(new BigDecimal(1000), mc));
		} catch (ArithmeticException ex) {
			rowsPerSec = "div by 0";
		} catch (Exception ex) {
			// A null millis fails when unboxed and ends here as "err".
			log.error(ex.getMessage(), ex);
			rowsPerSec = "err";
		}
		return rowsPerSec;
	}

	private String formatCount(long number) {
		DecimalFormat format = new DecimalFormat("###,###,###.##");
		return format.format(number);
	}

	/**
	 * Donut with "Loaded" and "Remaining" slices from progressDataset. The tooltip callback
	 * appends a percent sign. Animation is off, so each update redraws at once.
	 */
	private void createDonutChart() {
		DonutChartConfig config = new DonutChartConfig();
		config.data().labels("Loaded", "Remaining").addDataset(progressDataset).and();
		((PieChartOptions) ((PieChartOptions) ((PieChartOptions) ((PieChartOptions)  ((PieChartOptions) ((Tooltips) ((PieChartOptions) config.options().legend()
				.display(false).and())
				.tooltips().callbacks().label("data.labels[tooltipItem.index] + ': '"
						+ "+ data.datasets[0].data[tooltipItem.index] + '%'")
				.and()).and()).rotation(2 * Math.PI)
				.circumference(2 * Math.PI).responsive(true))
				.title().display(false).text("Rows").and())
				.animation().animateScale(false).animateRotate(false).duration(0).and())
				.cutoutPercentage(80).maintainAspectRatio(false)).done();
		
		// The loaded slice takes a different color when the load was cancelled. The status is read
		// once, when the chart is built.
		String[] colors = { loadStatus.isCancelled() ? "#808080" : "#81C784", "#DCDCDC" };
		progressDataset.backgroundColor(colors);

		progressChart = new ChartJs(config);
	}

	/**
	 * Line chart of current rows/sec on the default axis, average rows/sec on axis y1 on the left,
	 * and average MiB/sec on axis y2 on the right, all using the shared chartLabels list.
	 */
	public ChartJs createSpeedChart() {
        LineChartConfig lineConfig = new LineChartConfig();
        lineConfig.data().labelsAsList(chartLabels);

        currentRowsDataset.borderColor("#81c784");
        currentRowsDataset.backgroundColor("#81c784");
        avgRowsDataset.borderColor("rgba(0,114,198,0.5)");
        avgRowsDataset.yAxisID("y1");
        avgMibDataset.borderColor("rgba(241,128,48,0.5)");
        avgMibDataset.yAxisID("y2");

        String label = "";
        // Builds the axis period wording. For example, 5 gives "5-Minute", 90 gives "1-Hour,
        // 30-Minute" and 61 gives "1-Hour", since one leftover minute is dropped. The title is
        // fixed when the chart is built, during construction, before refreshData recomputes
        // minutesPerPeriod.
        if (minutesPerPeriod < 60) {
        	label = minutesPerPeriod + "-Minute";
        } else {
        	int hours = minutesPerPeriod / 60;
        	int minutes = minutesPerPeriod % 60;
        	label = hours + "-Hour";
        	if (minutes > 1) {
        		label = label + ", " + minutes + "-Minute";
        	}
        }
        
		((LineChartOptions) ((LineChartOptions) ((LineChartOptions) ((LineChartOptions) ((Legend) ((LineChartOptions) ((LineChartOptions) ((LineChartOptions) ((LineChartConfig) lineConfig.data()
        	.addDataset(currentRowsDataset.label("Current Rows/Sec").fill(false).pointRadius(0))
			.addDataset(avgRowsDataset.label("Average Rows/Sec").backgroundColor("rgba(0,114,198,0.3)").fill(true).pointRadius(0))
			.addDataset(avgMibDataset.label("Average MiB/Sec").backgroundColor("rgba(241,128,48,0.6)").fill(true).pointRadius(0)).and()).options()
    	.animation().duration(0).and()).responsive(true)).maintainAspectRatio(false))
        .legend().labels().boxWidth(20).fontSize(9).and()).and())
        .tooltips().mode(InteractionMode.INDEX).intersect(false).and())
        .hover().mode(InteractionMode.NEAREST).intersect(true).and())
        .scales().add(Axis.X,
               ((CategoryScale) ((CategoryScale) (new CategoryScale()).display(true)
               .scaleLabel().display(true).labelString(label + " Periods").and())
               .ticks().fontSize(9).and()).position(Position.BOTTOM))
        .add(Axis.Y,
                ((LinearScale) ((LinearScale) (new LinearScale()).id("y1").display(true)
                .scaleLabel().display(true).labelString("Rows / Sec").and())
                .ticks().beginAtZero(true).fontSize(9).and())
                .position(Position.LEFT))
        .add(Axis.Y,
                ((LinearScale) ((LinearScale) ((LinearScale) (new LinearScale()).id("y2").display(true)
                .scaleLabel().display(true).labelString("MiB / Sec").and())
                .ticks().beginAtZero(true).fontSize(9).and())
                .gridLines().display(false).and())
                .position(Position.RIGHT)).and())
        .done();

        // Replaces the speedChart field, so createSpeedSection must call this before adding the
        // chart to the layout.
        speedChart = new ChartJs(lineConfig);
        speedChart.setWidth("100%");
        speedChart.setHeight("100%");
        return speedChart;
    }

	/**
	 * Asks the target node for the status of every tracked batch and applies each reply to the
	 * matching active request. Nothing is requested when the list is empty.
	 */
	protected void subscribeRemoteStatus() {
		if (trackBatchList.length() > 0) {
			ISymmetricEngine engine = controller.getSymmetricEngine();
			IRemoteStatusService remoteStatusService = (IRemoteStatusService)engine.getExtensionService().getExtensionPoint(IRemoteStatusService.class);
			BatchStatusByIdFetcher status = new BatchStatusByIdFetcher(remoteStatusService);
			status.requestBatchStatus(loadStatus.getTargetNodeId(), trackBatchList.toString(), message-> {
							
				// XX replies are dropped before any UI work.
				if (message.getStatus().equals(AbstractBatch.Status.XX.name())) {
					return;
				}
				
				if (message.getStatus().equals(AbstractBatch.Status.LD.name()) || message.getStatus().equals(AbstractBatch.Status.SE.name())) {
					log.debug("Remote batch status received, batch: " + message.getBatchId() + " status: " + message.getStatus() + " rows: " + message.getProcessedRowCount() + " millis: " + message.getProcessedMillis());
				}
				
				UI ui = getUI().orElse(null);			
				if (ui != null) {
					// Replies arrive outside the UI request, so changes to grid items go through
					// ui.access. A screen detached from its UI ignores them.
					ui.access((Command & Serializable)() -> {								
						ListDataProvider<ExtractRequest> dataProvider = (ListDataProvider<ExtractRequest>)activeGrid.getDataProvider();
						Collection<ExtractRequest> items = dataProvider.getItems();
						ExtractRequest extractRequest = null;
						// Finds the active item whose batch range holds the batch. If ranges
						// overlap, the last match wins.
						for (ExtractRequest item : items) {
							if (message.getBatchId() >= item.getStartBatchId() && message.getBatchId() <= item.getEndBatchId()) {
								extractRequest = item;
							}
						}
						if (extractRequest != null) {
							if (message.getStatus().equals(AbstractBatch.Status.OK.name()) || message.getStatus().equals(AbstractBatch.Status.LD.name()) || message.getStatus().equals(AbstractBatch.Status.SE.name())) { 
								IBatchStatusService batchStatusService = (IBatchStatusService)controller.getSymmetricEngine().getExtensionService().getExtensionPoint(IBatchStatusService.class);
								batchStatusService.addToLoadCache(extractRequest.getRequestId(), message);
								
								if (message.getStatus().equals(AbstractBatch.Status.LD.name())) {
									long startBatch = (extractRequest.getLastLoadedBatchId() > 0 ? extractRequest.getLastLoadedBatchId()+1 : extractRequest.getStartBatchId());

									OutgoingBatch tempBatch = new OutgoingBatch();
									tempBatch.setNodeId(loadStatus.getTargetNodeId());
									// For a loaded batch, restarts from the saved database
									// baseline and adds every cached loaded or OK status again.
									// Redoing the whole sum keeps a repeated reply for one batch
									// from being counted twice.
									extractRequest.setLoadedRows((this.loadedRowsByRequest.get(extractRequest.getRequestId()) == null ? 0 : this.loadedRowsByRequest.get(extractRequest.getRequestId())));
									extractRequest.setLoadedMillis((this.loadedMillisByRequest.get(extractRequest.getRequestId()) == null ? 0 : this.loadedMillisByRequest.get(extractRequest.getRequestId())));
									log.debug("Remote batch look in cache range " + startBatch + " to " + extractRequest.getEndBatchId());
									for (long i = startBatch; i <= extractRequest.getEndBatchId(); i++) {
										tempBatch.setBatchId(i);
										BatchStatus bs = batchStatusService.getLatestLoadStatus(extractRequest.getRequestId(), tempBatch);
										if (bs != null && bs.getStatus() != null && (bs.getStatus().equals(AbstractBatch.Status.LD.name()) || bs.getStatus().equals(AbstractBatch.Status.OK.name()))) {
											log.debug("Remote batch rec'd checking cache, batch: " + i + 
													" loaded rows(db): " + extractRequest.getLoadedRows() +
													" loaded rows(rs): " + bs.getProcessedRowCount() +
													" loaded millis(db): " + extractRequest.getLoadedMillis() + 
													" loaded millis(rs): " + bs.getProcessedMillis());  
											extractRequest.setLoadedRows(extractRequest.getLoadedRows() + bs.getProcessedRowCount());
											extractRequest.setLoadedMillis(extractRequest.getLoadedMillis() + bs.getProcessedMillis());
										}
									}
								} else if (message.getStatus().equals(AbstractBatch.Status.SE.name())) {
									// Sent batches add their rows and time straight to the
									// transferred totals.
									extractRequest.setTransferredRows(extractRequest.getTransferredRows() + message.getProcessedRowCount()); 
									extractRequest.setTransferredMillis(extractRequest.getTransferredMillis() + message.getProcessedMillis()); 
								}
							}
							
							// Resets the current-rate totals so the next round of load
							// computations builds them again from the updated items.
							rowsSum = BigDecimal.ZERO;
							millisSum = BigDecimal.ZERO;
						} else {
							log.debug("Item not in list");
						}
					});
				}
			});
		}
	}
	
	@Override
	public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
		return refreshData();
	}

	/**
	 * Reloads status and request by the current load id, sizes the chart periods, fetches channel
	 * statistics for that span, and stages the grid lists. It touches no components, so it can run
	 * in the background.
	 */
	public Object refreshData() {
		this.loadStatus = controller.getSymmetricEngine().getDataService()
				.getTableReloadStatusByLoadId(loadStatus.getLoadId());
		this.reloadRequest = controller.getSymmetricEngine().getDataService()
				.getTableReloadRequest(loadStatus.getLoadId());

		if (this.loadStatus == null) {
			this.loadStatus = new TableReloadStatus();
		}
		if (this.reloadRequest == null) {
			this.reloadRequest = new TableReloadRequest();
		}

		// The span starts one period before the load start, using the period length from the
		// previous refresh, so the first period has a point before any rows move.
		Date bufferStartTime = new Date(loadStatus.getStartTime().getTime() - (minutesPerPeriod * 60 * 1000));
		Date bufferEndTime = loadStatus.isCompleted()? (loadStatus.getEndTime() != null ? loadStatus.getEndTime() : loadStatus.getLastUpdateTime()) : new Date();
		
		// Splits the span into about 30 periods of at least 5 minutes. For example, 605 minutes
		// gives 20-minute periods.
		long totalMinutes = (bufferEndTime.getTime() - bufferStartTime.getTime()) / (60*1000);
		// Let's do 30 periods and see how that works
		minutesPerPeriod = (int)(totalMinutes/30);
		// Keep a minimum of 5 minutes per period
		if (minutesPerPeriod < 5) {
			minutesPerPeriod = 5;
		}
		// Push the end time forward by the minutes past the last period boundary
		Calendar adjustedEnd = Calendar.getInstance();
		adjustedEnd.setTimeInMillis(bufferEndTime.getTime());
		int minutes = adjustedEnd.get(Calendar.MINUTE);
		// Moves the end forward by the minute value modulo the period. For example, 14:47 with
		// 20-minute periods moves to 14:54. A lenient Calendar rolls values past 59 into the next
		// hour.
		adjustedEnd.set(Calendar.MINUTE,minutes+(minutes%minutesPerPeriod));
		
		channelStatsByTime = controller.getSymmetricEngine().getStatisticService().getChannelStatsForPeriod(
				bufferStartTime, adjustedEnd.getTime(),
				loadStatus.getSourceNodeId(), minutesPerPeriod);

		// Order matters: completed requests are taken out of the active list that
		// loadExtractRequests just staged.
		loadExtractRequests();
		loadCompletedRequests();

		return null;
	}

	@Override
	public void onBackgroundUIRefresh(Object result) {
		refreshUI();
	}	

	/**
	 * Pushes staged data into the screen. updateSpeedChart runs before the grids get new items, so
	 * the current rate uses the totals from earlier load computations.
	 */
	public void refreshUI() {
		updateStatusLabels();
		updateEndTime();
		
		// Percent loaded in double math, for example 4500 of 6000 rows gives 75. A zero estimate
		// gives 0, a completed, not-cancelled load forces 100, and the min below caps overshoot at
		// 100.
		int progressInt = loadStatus.getRowsCount() == 0 ? 0 : (int)(((double)loadStatus.getRowsLoaded() / (double)loadStatus.getRowsCount()) * 100.0);
		if (loadStatus.isCompleted() && !loadStatus.isCancelled()) {
			progressInt = 100;
		}
		
		if (progressDataset.getData() != null) {
			progressDataset.getData().clear();
		}
		progressInt = Math.min(progressInt, 100);
		progressDataset.addData(progressInt);
		progressDataset.addData(100-progressInt);

		percentText.setText(progressInt + "%");
		// Once loaded rows reach the estimate, only the loaded count shows, without "of" a total.
		rowsProgressText.setText(loadStatus.getRowsLoaded() >= loadStatus.getRowsCount() ? 
				formatCount(loadStatus.getRowsLoaded()) + " rows" : 
				formatCount(loadStatus.getRowsLoaded()) + " of " + formatCount(loadStatus.getRowsCount()) + " rows");		
		progressChart.update();
		
		updateSpeedChart();

		pendingGrid.setItems(pendingRequests);
		activeGrid.setItems(activeRequests);
		completedGrid.setItems(completedRequests);
		
		pendingCountValue.setText(formatCount(pendingCount) + " Tables");
		activeCountValue.setText(formatCount(activeCount) + " Tables");
		completedCountValue.setText(formatCount(completedCount) + " Tables");
		
		// Runs on each refresh with the batch list just staged by loadExtractRequests.
		subscribeRemoteStatus();
	}
	
	@Override
	public void onUIError(Throwable ex) {
	}

	@Override
	public void onRefresh(Object... params) {
	}

	@Override
	public boolean onExit(Runnable r) {
		return false;
	}

	@Override
	public void applicationClosing() {
	}

	@Override
	public String getDocAnchor() {
		return "/doc/html/user-guide.html#_outgoing_loads";
	}

	@Override
	public String getTitleKey() {
		return "Outgoing Loads";
	}
	
	/**
	 * Value holder filled by computeProgress and read by the grid cells. percent runs from 0 up
	 * and can exceed 100 when loaded rows pass the estimate. actionMillis is set only for finished
	 * phases.
	 */
	private class ProgressStats {
		private long currentRows;
		private long totalRows;
		private long currentBatchCount;
		private long totalBatchCount;
		private String rowsPerSec;
		private String action;
		private double percent;
		private long actionMillis;
		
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
		public String getAction() {
			return action;
		}
		public void setAction(String action) {
			this.action = action;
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
	}
}
