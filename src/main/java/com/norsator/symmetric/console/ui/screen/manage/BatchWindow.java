/*
 * Shows one replication batch, outgoing or incoming, in a resizable dialog whose tabs are built
 * only when first shown: Summary with status, error details and row and timing charts; Resolve
 * Data for failed batches; and captured, sent or received row grids chosen by batch direction and
 * the user's read privileges. The tab-change listener reads an integer tag stored on each tab
 * layout to pick a builder, and each builder returns early once its layout has children, so
 * content is built once per window. Row data comes either from the engine's data service or from
 * parsing the staged batch file through parseBatch. The Save and Apply resolution buttons update
 * batch and error records through engine services, then close this window and open a fresh one;
 * menu-bar actions arrive through onComponentEvent, dispatched on the clicked item's text.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.ui.common.BatchDataGrid;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.common.UIWindow;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.HttpStatusCode;
import com.vaadin.flow.server.streams.DownloadHandler;
import com.vaadin.flow.server.streams.DownloadResponse;
import com.vaadin.flow.server.streams.InputStreamDownloadCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullWriter;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.DmlStatement;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.Row;
import org.norsator.symmetric.AbstractSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.Version;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.reader.ProtocolDataReader;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.norsator.symmetric.io.stage.StagingFileLock;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.IncomingError;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessType;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.service.IDataExtractorService;
import org.norsator.symmetric.service.IDataLoaderService;
import org.norsator.symmetric.service.IDataService;
import org.norsator.symmetric.service.IOutgoingBatchService;
import org.norsator.util.CollectionUtils;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.norsator.vaadin.ui.common.TabSheet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.addons.chartjs.ChartJs;
import org.vaadin.addons.chartjs.config.BarChartConfig;
import org.vaadin.addons.chartjs.config.DonutChartConfig;
import org.vaadin.addons.chartjs.data.BarDataset;
import org.vaadin.addons.chartjs.data.PieDataset;

/**
 * Implements the menu-item click listener so it can be handed to ChangeBatchMenuBar;
 * onComponentEvent picks an action by the clicked item's text. The batch field is typed
 * AbstractBatch rather than T, so T only carries into the window that refreshOutgoingBatch opens.
 */
public class BatchWindow<T extends AbstractBatch> extends UIWindow implements ComponentEventListener<ClickEvent<MenuItem>> {
    
    private static final long serialVersionUID = 1L;
    
    final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Not final because ignoreBatch replaces it with a freshly loaded copy; direction-specific
     * code tells incoming from outgoing with instanceof on this field.
     */
    AbstractBatch batch;

    /**
     * Tab order matters: selectCapturedDataTab and selectSentDataTab select by position, not by
     * name.
     */
    private TabSheet tabs;
    
    private Button refreshButton;

    private Button csvButton;

    /**
     * Anchor wrapping the CSV button, served by createDownloadHandler; it reaches the footer only
     * when the download is allowed, but setRefreshEnabled adjusts its margin either way.
     */
    private Anchor fileDownloader = null;

    /**
     * Set only by addChangeBatchMenuBar; the Send Table Schema branch of onComponentEvent calls
     * through it, so that action requires the menu bar to have been built first.
     */
    private ChangeBatchMenuBar changeMenuBar;

    /**
     * Most recent table definition seen while parsing; each following CSV row is attributed to it,
     * so the staged stream must emit a table before its rows.
     */
    private Table objTable = null;

    /**
     * Filled by the RESOLVE row's cell renderers in the incoming resolution grid; the Apply button
     * reads the fields in list order to build the resolve data array.
     */
    private List<TextField> resolveFields;
    
    /**
     * Set at the end of showSummaryTab so the tab listener does not rebuild a Summary the
     * constructor already built.
     */
    private boolean summaryTabGenerated;
    
    /**
     * Static, so every window in the JVM shares it: a new window reopens on the tab name last
     * chosen in any window, and the constructor falls back to building Summary when that tab is
     * missing here.
     */
    private static String selectedTabName = "Summary";
    
    /**
     * Opens without the error-resolution menu bar; the Save and Apply buttons reopen the window
     * through this constructor.
     */
    public BatchWindow(IUIController controller, final AbstractBatch batch) {
        this(controller, batch, false);
    }

    /**
     * Builds the layout, adds tabs according to error state, direction and privileges, wires the
     * tab listener and footer, then selects the remembered tab. The header is built by a static
     * method because it is passed to super before any field is set.
     */
    public BatchWindow(IUIController controller, final AbstractBatch batch, boolean showErrorResolutionMenuBar) {
        super(controller, generateHeader(batch));
        this.batch = batch;

        setWidth("80%");
        setHeight("95%");
        setResizable(true);
        setCloseOnEsc(true);
        setCloseOnOutsideClick(false);

        VerticalLayout mainLayout = new VerticalLayout();
        mainLayout.setWidthFull();
        mainLayout.getStyle().set("margin", "0");
        mainLayout.getStyle().set("padding", "0 16px");
        addAndExpand(mainLayout);

        tabs = new TabSheet();
        tabs.setSizeFull();

        VerticalLayout summaryLayout = new VerticalLayout();
        // Integer tags read back by the tab listener: 1 is Summary, 2 captured or received rows, 3
        // sent rows, 4 Resolve Data.
        ComponentUtil.setData(summaryLayout, "data", 1);
        summaryLayout.setSpacing(true);
        summaryLayout.setMargin(false);

        VerticalLayout resolveLayout = new VerticalLayout();
        ComponentUtil.setData(resolveLayout, "data", 4);
        resolveLayout.setSpacing(true);
        resolveLayout.setMargin(false);

        VerticalLayout capturedLayout = new VerticalLayout();
        capturedLayout.setMargin(false);
        ComponentUtil.setData(capturedLayout, "data", 2);
        capturedLayout.setSizeFull();

        VerticalLayout receivedLayout = new VerticalLayout();
        receivedLayout.setMargin(false);
        // Shares tag 2 with the captured layout; the listener separates them by checking whether
        // the batch is outgoing or incoming.
        ComponentUtil.setData(receivedLayout, "data", 2);
        receivedLayout.setSizeFull();

        VerticalLayout sentLayout = new VerticalLayout();
        sentLayout.setMargin(false);
        ComponentUtil.setData(sentLayout, "data", 3);
        sentLayout.setSizeFull();

        tabs.add(summaryLayout, "Summary");

        // Only failed batches get a Resolve tab. For incoming ones a current IncomingError record
        // must also exist, together with a positive SQL code or a non-blank SQL state, because
        // showIncomingBatchInErrorResolution reads that record's parsed columns.
        if (batch.isErrorFlag()) {

            if (batch instanceof IncomingBatch) {
                ISymmetricEngine engine = controller.getSymmetricEngine();
                IDataLoaderService dataLoaderService = engine.getDataLoaderService();
                IncomingError error = dataLoaderService.getCurrentIncomingError(batch.getBatchId(), batch.getNodeId());

                if (error != null && (batch.getSqlCode() > 0 || StringUtils.isNotBlank(batch.getSqlState()))) {
                    tabs.add(resolveLayout, "Resolve Data");
                }
            } else {
                tabs.add(resolveLayout, "Resolve Data");
            }
        }

        // Each data tab is gated by a named read privilege; a user without one never sees that
        // tab, which shifts the positions of later tabs.
        ConsoleUser user = controller.getConsoleUser();

        if (batch instanceof OutgoingBatch) {
            if (user.hasPrivilegeRead("View Captured Data")) {
                tabs.add(capturedLayout, "Captured Data");
            }
            if (user.hasPrivilegeRead("View Sent Data")) {
                tabs.add(sentLayout, "Sent Data");
            }
        } else {
            if (user.hasPrivilegeRead("View Received Data")) {
                tabs.add(receivedLayout, "Received Data");
            }
        }

        // Remembers the chosen tab name in the static field, sizes its layout, and dispatches on
        // the layout's tag to the matching builder. The builders return at once when their layout
        // already has content, so reselecting a tab only re-runs setRefreshEnabled.
        tabs.addSelectedTabChangeListener((ComponentEventListener & Serializable) e -> {
            TabSheet.EnhancedTab selectedTab = tabs.getSelectedTab();
            selectedTabName = selectedTab.getName();
            VerticalLayout layout = (VerticalLayout) selectedTab.getComponent();
            layout.setSizeFull();
            Object data = ComponentUtil.getData(layout, "data");
            if (data.equals(1)) {
                if(!summaryTabGenerated) {
                    showSummaryTab(layout);
                }
            } else if (data.equals(2) && batch instanceof OutgoingBatch) {
                showCapturedDataTab(layout);
            } else if (data.equals(2) && batch instanceof IncomingBatch) {
                showReceivedDataTab(layout);
            } else if (data.equals(3)) {
                showSentDataTab(layout);
            } else if (data.equals(4)) {
                showResolveDataTab(layout, showErrorResolutionMenuBar);
            }
            // Runs on every tab change so the Refresh button follows the selected tab.
            setRefreshEnabled();
        });

        mainLayout.add(tabs);
        mainLayout.expand(tabs);

        // Refresh deletes and regenerates the outgoing staging file; setRefreshEnabled shows it
        // only on an outgoing batch's Sent Data tab.
        refreshButton = new Button(controller.getMessage("Refresh"), (ComponentEventListener & Serializable) e -> {
            refreshOutgoingBatch();
        });
        // Auto right margin pushes the remaining footer buttons to the far side.
        refreshButton.getStyle().set("margin-right", "auto");

        csvButton = new Button("Download CSV");
        csvButton.setId("csvButton");

        // Only records a console event for the download; the file itself is served by the anchor's
        // handler that wraps this button.
        csvButton.addClickListener((ComponentEventListener & Serializable) e -> {
            String currentNodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService().addEvent(new ConsoleEvent(
                    controller.getConsoleUser().getUserId(), "Download batch", currentNodeId,
                    currentNodeId, null, batch.getNodeBatchId()));
        });

        // The download attribute makes the browser save the handler's stream as a file instead of
        // navigating to it.
        fileDownloader = new Anchor(createDownloadHandler(), null);
        fileDownloader.getElement().setAttribute("download", Boolean.valueOf(true));
        fileDownloader.add(csvButton);

        Button closeButton = UiUtils.createPrimaryButton(controller.getMessage("Close"), (ComponentEventListener & Serializable) e -> {
            close();
        });

        // Three footer cases: a load batch without an outgoing staged file gets a disabled button;
        // a user lacking the direction's CSV privilege gets a disabled button with a tooltip
        // naming the role; otherwise the anchor with its live button is added.
        if (batch.isLoadFlag() && findOutgoingStagedResource() == null) {
            csvButton.setEnabled(false);
            getFooter().add(csvButton);
        } else if ((batch instanceof OutgoingBatch && !user.hasPrivilegeRead("Download Outgoing Batch CSV")) ||
                   (batch instanceof IncomingBatch && !user.hasPrivilegeRead("Download Incoming Batch CSV"))) {
            csvButton.setEnabled(false);
            csvButton.getElement().setAttribute("title",
                    String.format("Your role '%s' does not have the privileges needed for this action.", user.getRole()));
            getFooter().add(csvButton);
        } else {
            getFooter().add(fileDownloader);
        }
        getFooter().add(refreshButton);
        getFooter().add(closeButton);

        // Escape is bound while this window is attached, as well as through close-on-escape.
        Shortcuts.addShortcutListener(this, (Command & Serializable) () -> close(), Key.ESCAPE);

        // Needs tabs, refreshButton and fileDownloader to exist already, so it must follow their
        // creation.
        setRefreshEnabled();
        
        // Builds Summary directly when it is the tab to show, either because it was last chosen or
        // because the remembered tab does not exist in this window; summaryTabGenerated then keeps
        // the listener from building it again.
        if(selectedTabName.equals("Summary") || tabs.getTab(selectedTabName) == null) {
        	showSummaryTab(summaryLayout);
        }
        
        tabs.setSelectedTab(selectedTabName);
    }

    /**
     * Static so the constructor can pass its result to super. Node id -1 is shown as Unrouted; the
     * label reads Target Node for outgoing batches and Source Node for incoming ones.
     */
    private static HorizontalLayout generateHeader(AbstractBatch batch) {
        String nodeId = batch.getNodeId();
        if (nodeId.equals("-1")) {
            nodeId = "Unrouted";
        }
        HorizontalLayout header = new HorizontalLayout();
        header.add(new Label("<b>Batch:</b>"));
        String batchIdString = String.valueOf(batch.getBatchId()).replace(",", "");
        Span batchId = new Span(batchIdString);
        header.add(batchId);
        // Empty spans act as spacers between label and value pairs.
        header.add(new Span());
        
        Label nodeLabel = new Label();
        if (batch instanceof OutgoingBatch) {
            nodeLabel.setText("<b>Target Node:</b>");
        } else {
            nodeLabel.setText("<b>Source Node:</b>");
        }
        header.add(nodeLabel);
        header.add(new Span(nodeId));
        header.add(new Span());
        header.add(new Label("<b>Channel:</b>"));
        header.add(new Span(batch.getChannelId()));
        header.add(new Span());
        header.add(new Label("<b>Type:</b>"));
        header.add(new Span(batch.isLoadFlag() ? "Load" : "Changes"));
        header.setSpacing(true);
        header.getStyle().set("margin", "0 16px");
        return header;
    }

    /**
     * Tab positions assume Summary is 0, and that a batch with a Resolve Data tab has it at 1,
     * which shifts the data tabs up by one.
     */
    public void selectCapturedDataTab() {
        // Example for a failed outgoing batch whose user holds both data privileges: Summary 0,
        // Resolve Data 1, Captured Data 2, Sent Data 3; without the Resolve tab Captured Data sits
        // at 1.
        if (tabs.getTab("Resolve Data") != null) {
            tabs.setSelectedTab(2);
        } else {
            tabs.setSelectedTab(1);
        }
    }

    /**
     * Sent Data is added after Captured Data, so it sits at 3 when a Resolve tab is present and at
     * 2 otherwise.
     */
    public void selectSentDataTab() {
        if (tabs.getTab("Resolve Data") != null) {
            tabs.setSelectedTab(3);
        } else {
            tabs.setSelectedTab(2);
        }
    }

    /**
     * Selects by zero-based position, so callers must account for which optional tabs were added.
     */
    public void setSelectedTab(int i) {
        tabs.setSelectedTab(i);
    }

    /**
     * Lays out the header summary, the error block for failed batches, then a donut of row counts
     * beside a bar chart of phase timings, with totals underneath. Returns early if the layout
     * already has children.
     */
    protected void showSummaryTab(VerticalLayout layout) {
        if (layout.getComponentCount() > 0) {
            return;
        }

        // begin Summary
        showSummary(layout);
        // end Summary

        // begin Error
        if (batch.isErrorFlag()) {
            showError(layout);
            // For a failed outgoing batch that recorded a failing data id, the single failing row
            // is loaded from the data service and shown under the error.
            if (batch instanceof OutgoingBatch && batch.getFailedDataId() > 0) {
                BatchWindowDataLayout dataLayout = new BatchWindowDataLayout(controller, null);
                Data data = controller.getSymmetricEngine().getDataService().findData(batch.getFailedDataId());
                dataLayout.showData(data);
                layout.add(dataLayout);
            }
        }

        // begin Totals
        HorizontalLayout chartLayout = new HorizontalLayout();
        chartLayout.setSizeFull();
        chartLayout.setSpacing(true);
        
        layout.add(chartLayout);

        // Five slices whose order must match the labels and the colors array: insert, update,
        // delete, reload, other.
        PieDataset eventDataset = new PieDataset();

        DonutChartConfig config = new DonutChartConfig();
        config.data().labels("Insert", "Update", "Delete", "Reload", "Other").addDataset(eventDataset).and();
        config.options().legend().display(true).and().rotation(2 * Math.PI).circumference(2 * Math.PI).responsive(true).tooltips().callbacks()
                .label("data.datasets[0].data[tooltipItem.index] + ' rows'").and().and().title().display(false).text("Rows").and().animation().animateScale(true)
                .animateRotate(false).and().cutoutPercentage(80d).maintainAspectRatio(false).done();

        String[] colors = new String[] { "#b8d6e5", "#c3e0a9", "#efe9c1", "#efd4ba", "#e7c3bc" };
        eventDataset.backgroundColor(colors);

        // Example: 120 data rows, 0 reload and 3 other rows give 123, shown as "123 rows".
        long totalRows = batch.getDataRowCount() + batch.getReloadRowCount() + batch.getOtherRowCount();

        eventDataset.addData((double) batch.getDataInsertRowCount());
        eventDataset.addData((double) batch.getDataUpdateRowCount());
        eventDataset.addData((double) batch.getDataDeleteRowCount());
        eventDataset.addData((double) batch.getReloadRowCount());
        eventDataset.addData((double) batch.getOtherRowCount());

        ChartJs eventChart = new ChartJs(config);
        eventChart.setWidth("50%");
        // Fixed row height; the donut takes 0.4 of the flex growth and the time chart 0.6.
        chartLayout.setHeight("200px");
        chartLayout.add(eventChart);
        chartLayout.setFlexGrow(0.4f, eventChart);

        // Example: router 5, extract 40, network 100, filter 0 and load 355 ms sum to 500 ms,
        // shown as "500 ms".
        long totalTime = batch.getLoadMillis() + batch.getFilterMillis() + batch.getNetworkMillis()
                + batch.getExtractMillis() + batch.getRouterMillis();

        BarChartConfig timeConfig = new BarChartConfig();
        BarDataset timeData = new BarDataset();
        // Millisecond values are narrowed to int for the dataset, in the same order as the labels
        // set below.
        timeData.addData((int) batch.getRouterMillis()).addData((int) batch.getExtractMillis()).addData((int) batch.getNetworkMillis())
                .addData((int) batch.getFilterMillis()).addData((int) batch.getLoadMillis())
                .backgroundColor("red", "blue", "green", "yellow", "orange", "purple");

        timeConfig.data().labels("Routing", "Extract", "Network", "Filter", "Load").addDataset(timeData).and();

        timeConfig.options().legend().display(false).and().tooltips().callbacks().label("tooltipItem.yLabel + ' ms'").and().and().maintainAspectRatio(false)
                .done();

        ChartJs timeChart = new ChartJs(timeConfig);
        timeChart.setWidth("50%");
        timeChart.setHeight("100%");
        chartLayout.add(timeChart);
        chartLayout.setFlexGrow(0.6f, timeChart);

        HorizontalLayout chartLabelLayout = new HorizontalLayout();
        chartLabelLayout.setWidthFull();
        chartLabelLayout.setSpacing(true);

        layout.add(chartLabelLayout);

        // The two total labels sit under their charts, with flex growth split 4 to 6 to roughly
        // follow the chart widths.
        Span totalRowsSpan = new Span("Total Data = " + formatRows(totalRows));
        totalRowsSpan.setWidth("50%");
        chartLabelLayout.add(totalRowsSpan);
        chartLabelLayout.setVerticalComponentAlignment(FlexComponent.Alignment.START, totalRowsSpan);
        chartLabelLayout.setFlexGrow(4d, totalRowsSpan);

        Span totalTimeSpan = new Span("Total Time = " + formatDuration(totalTime));
        totalTimeSpan.setWidth("30%");
        chartLabelLayout.add(totalTimeSpan);
        chartLabelLayout.setFlexGrow(6d, totalTimeSpan);
        chartLabelLayout.setVerticalComponentAlignment(FlexComponent.Alignment.START, totalTimeSpan);
        
        summaryTabGenerated = true;
    }

    /**
     * Repeats the summary and error blocks, then shows the failed row for resolution: incoming
     * batches use the stored IncomingError, outgoing ones locate the failing data row. Returns
     * early if already built.
     */
    protected void showResolveDataTab(VerticalLayout layout, boolean showErrorResolutionMenuBar) {
        if (layout.getComponentCount() > 0) {
            return;
        }

        // Summary
        showSummary(layout);

        // Error
        showError(layout);
                
        if (batch instanceof IncomingBatch) {
            String title;
            // A CONFLICT SQL state switches the heading to Conflict Resolution.
            if ("CONFLICT".equals(batch.getSqlState())) {
                title = "Conflict Resolution";
            } else {
                title = "Error Row Resolution";
            }
            ISymmetricEngine engine = controller.getSymmetricEngine();
            IDataLoaderService dataLoaderService = engine.getDataLoaderService();
            IncomingError error = dataLoaderService.getCurrentIncomingError(batch.getBatchId(), batch.getNodeId());
            showIncomingBatchInErrorResolution(layout, error, (IncomingBatch) batch, title);
        } else {
            // Only do this for non-load batches and small amounts of data.
            if (!batch.isLoadFlag()) {
                // Non-load outgoing batches: up to 50,000 captured rows are listed and the one
                // whose id equals the failed data id is shown; if none matches, nothing is added
                // beyond the summary and error.
                List<Data> batchData = controller.getSymmetricEngine().getDataService().listData(
                        batch.getBatchId(), batch.getNodeId(), 0,  batch.getChannelId(), 50000);
                for(Data data : batchData) {
                    if(data.getDataId() == batch.getFailedDataId()) {
                        showOutgoingBatchInErrorResolution(layout, data, false);
                        return;
                    }
                }
            } else {
                // Load batches: the failing row is searched in the staged file; the section is
                // shown when the row is found, or with only the menu bar when the caller asked for
                // it.
                Data data = findOutgoingRowInError();
                if(data != null || showErrorResolutionMenuBar) {
                    showOutgoingBatchInErrorResolution(layout, data, showErrorResolutionMenuBar);
                }
            }
        }
    }

    /**
     * Lists up to 50,000 captured rows for this batch from the data service and shows them in a
     * grid. Returns early if already built.
     */
    protected void showCapturedDataTab(VerticalLayout layout) {
        if (layout.getComponentCount() > 0) {
            return;
        }
        
        ISymmetricEngine engine = controller.getSymmetricEngine();
            IDataService dataService = engine.getDataService();
            List<Data> dataIds = dataService.listData(
                     batch.getBatchId(), batch.getNodeId(), 0, batch.getChannelId(), 50000);
            BatchDataGrid batchDataGrid = new BatchDataGrid(controller, batch, dataIds);
            layout.add(batchDataGrid);
            layout.getStyle().set("padding-bottom", "0");
    }

    /**
     * Parses the staged incoming file: null means the parse failed, an empty list means no staged
     * data was found, anything else fills the grid.
     */
    protected void showReceivedDataTab(VerticalLayout layout) {
        if (layout.getComponentCount() > 0) {
            return;
        }
        
        List<Data> dataIds = parseIncomingBatch();
        if (dataIds == null) {
            showBatchParseFailureMessage(layout);
        } else if (dataIds.size() > 0) {
            layout.add(new BatchDataGrid(controller, batch, dataIds));
            layout.getStyle().set("padding-bottom", "0");
        } else {
            showBatchUnavailableMessage(layout);
        }
    }

    /**
     * Needs the outgoing staged file; when it exists but parses to no rows, the batch is reported
     * as ignored rather than missing.
     */
    protected void showSentDataTab(VerticalLayout layout) {
        if (layout.getComponentCount() > 0) {
            return;
        }

        if (findOutgoingStagedResource() == null) {
            showBatchUnavailableMessage(layout);
        } else {
            List<Data> dataIds = parseOutgoingBatch();

            if (dataIds == null) {
                showBatchParseFailureMessage(layout);
            } else if (!dataIds.isEmpty()) {
                layout.add(new BatchDataGrid(controller, batch, dataIds));
                layout.getStyle().set("padding-bottom", "0");
            } else {
                showBatchWasIgnoredMessage(layout);
            }
        }
    }

    /**
     * Also hides the CSV button, since there is no staged file to download.
     */
    protected void showBatchUnavailableMessage(VerticalLayout layout) {
        layout.add(UiUtils.createSubHeader(controller, "No Staging File"));
        Label label = new Label(controller.getMessage(
                "This batch is no longer available on disk in staging, which can happen for any "
                        + "of the following reasons:\n"
                        + "<ul><li>The staged file became too old and was removed to conserve space</li>"
                        + "<li>The batch was part of an initial load, which is cleaned up immediately "
                        + "after loading</li>" + "<li>The staged file was intentionally removed</li>"
                        + "</ul>"));
        label.setWidthFull();
        layout.addAndExpand(label);
        csvButton.setVisible(false);
    }

    protected void showBatchParseFailureMessage(VerticalLayout layout) {
        layout.add(UiUtils.createSubHeader(controller, "Failed to Parse Batch"));
        Label label = new Label(controller.getMessage(
                "An error was encountered while parsing this batch, which could mean that the batch is corrupt in staging. See the log for the full stacktrace."));
        label.setWidthFull();
        layout.addAndExpand(label);
    }

    protected void showBatchWasIgnoredMessage(VerticalLayout layout) {
        layout.add(UiUtils.createSubHeader(controller, "Batch Was Ignored"));
        Label label = new Label(controller.getMessage("This batch was ignored and has no sent data to show."));
        label.setWidthFull();
        layout.addAndExpand(label);
    }

    /**
     * With a data row, shows it with an ignore checkbox and Save button, plus the menu bar when
     * requested; with no row, only the menu bar, and only when requested.
     */
    protected void showOutgoingBatchInErrorResolution(VerticalLayout layout, Data data, boolean showErrorResolutionMenuBar) {

        if (data != null) {
            BatchWindowDataLayout dataLayout = new BatchWindowDataLayout(controller, controller.getMessage("Error Row Resolution"));
            layout.add(dataLayout);
            dataLayout.showData(data);

            HorizontalLayout buttonLayout = new HorizontalLayout();
            buttonLayout.setSpacing(true);
            layout.add(buttonLayout);

            Checkbox ignoreRowCheckbox = new Checkbox("Resolve by ignoring this row");
            // If this is a common batch, prevent the user from marking it as ignored:
            if (batch.isCommonFlag()) {
                ignoreRowCheckbox.setEnabled(false);
                ignoreRowCheckbox.getElement().setAttribute("title", controller.getMessage("Cannot ignore a row belonging to a common batch"));
            }
            buttonLayout.add(ignoreRowCheckbox);
            Span spacer = new Span();
            buttonLayout.addAndExpand(spacer);

            // Saving ignores the row when the box is ticked, then replaces this window with a new
            // one for the same, now updated, batch object.
            Button saveButton = UiUtils.createPrimaryButton(controller.getMessage("Save"), (ComponentEventListener & Serializable) e -> {
                if (ignoreRowCheckbox.getValue()) {
                    ignoreOutgoingSelectedRow();
                }
                close();
                // Re-open updated batch window...
                new BatchWindow<>(controller, batch).open();
            });
            // Save starts disabled and follows the checkbox, so it can only be pressed while the
            // ignore option is ticked.
            saveButton.setEnabled(false);

            ignoreRowCheckbox.addValueChangeListener((HasValue.ValueChangeListener & Serializable) e -> {
                saveButton.setEnabled((Boolean) e.getValue());
            });
            buttonLayout.add(saveButton);
            buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, saveButton);

            if (showErrorResolutionMenuBar) {
                addChangeBatchMenuBar(layout, "More Error Resolution Options");
            }
        } else if(showErrorResolutionMenuBar) {
            addChangeBatchMenuBar(layout, "Error Resolution Options");
        }
    }

    /**
     * Decides whether the menu bar offers sending the table schema: always for load batches; for
     * other batches only when a failed data id exists and the target node is known and not older
     * than 3.16.5; otherwise not.
     */
    protected void addChangeBatchMenuBar(VerticalLayout layout, String messageKey) {

        boolean showSendSchema = true;

        if (!batch.isLoadFlag()) {
            if (batch.getFailedDataId() > 0) {
                Node targetNode = controller.getSymmetricEngine().getNodeService()
                        .findNode(batch.getNodeId(), true);
                showSendSchema = targetNode != null && !Version
                        .isOlderThanVersion(targetNode.getSymmetricVersion(), "3.16.5");
            } else {
                showSendSchema = false;
            }
        }
        layout.add(changeMenuBar = new ChangeBatchMenuBar(controller, this, controller.getMessage(messageKey), true, false,
                showSendSchema, false));
    }

    /**
     * Marks the outgoing batch LD with its error flag cleared, saves it, updates its error record,
     * then logs a console event whose detail is batchId:row. For a non-load batch 5012 failing at
     * data id 88 that detail is "5012:88"; load batches use the failed line number. Any exception
     * is logged and reported in a message.
     */
    public void ignoreOutgoingSelectedRow() {
        boolean isLoad = batch.isLoadFlag();
        OutgoingBatch outgoingBatch = (OutgoingBatch) batch;
        try {
            String rowNumber;
            if (isLoad) {
                rowNumber = String.valueOf(outgoingBatch.getFailedLineNumber());
            } else {
                rowNumber = String.valueOf(outgoingBatch.getFailedDataId());
            }
            outgoingBatch.setStatus(AbstractBatch.Status.LD);
            outgoingBatch.setErrorFlag(false);
            controller.getSymmetricEngine().getOutgoingBatchService().updateOutgoingBatch(outgoingBatch);
            controller.getSymmetricEngine().getOutgoingBatchService()
                    .updateOutgoingError(outgoingBatch.getBatchId(), outgoingBatch.getNodeId());
            String userId = controller.getConsoleUser().getUserId();
            Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
            controller.getConsoleEventService().addEvent(new ConsoleEvent(userId, "Ignore row in outgoing batch",
                    identity.getNodeId(), identity.getNodeId(), outgoingBatch.getNodeId(),
                    outgoingBatch.getBatchId() + ":" + rowNumber));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            message("Failed to mark selected row as ignored.  Please check the log file for more details.");
        }
    }

    /**
     * Same flow for an incoming batch, plus flagging the current IncomingError as resolved by
     * ignoring and saving that error after the batch, when one exists.
     */
    public void ignoreIncomingSelectedRow() {
        boolean isLoad = batch.isLoadFlag();

        IDataLoaderService dataLoaderService = controller.getSymmetricEngine().getDataLoaderService();

        IncomingBatch incomingBatch = (IncomingBatch) batch;
        try {
            String rowNumber;
            if (isLoad) {
                rowNumber = String.valueOf(incomingBatch.getFailedLineNumber());
            } else {
                rowNumber = String.valueOf(incomingBatch.getFailedDataId());
            }

            IncomingError error = dataLoaderService.getCurrentIncomingError(incomingBatch.getBatchId(),
                    incomingBatch.getNodeId());
            if (error != null) {
                error.setResolveIgnore(true);
            }
            incomingBatch.setStatus(AbstractBatch.Status.LD);
            incomingBatch.setErrorFlag(false);
            controller.getSymmetricEngine().getIncomingBatchService().updateIncomingBatch(incomingBatch);
            if (error != null) {
                controller.getSymmetricEngine().getDataLoaderService().updateIncomingError(error);
            }
            String userId = controller.getConsoleUser().getUserId();
            Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
            controller.getConsoleEventService().addEvent(new ConsoleEvent(userId, "Ignore row in incoming batch",
                    identity.getNodeId(), identity.getNodeId(), incomingBatch.getNodeId(),
                    incomingBatch.getBatchId() + ":" + rowNumber));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            message("Failed to mark selected row as ignored.  Please check the log file for more details.");
        }
    }

    /**
     * Builds a grid with a Row Type column plus one column per parsed column name, holding OLD and
     * NEW rows from the error, an EXISTING row read from the target table, and an editable RESOLVE
     * row. Each row is a list whose element 0 is the row type and element i+1 the value of column
     * i.
     */
    protected void showIncomingBatchInErrorResolution(VerticalLayout layout, final IncomingError error, final IncomingBatch batch, String title) {
        layout.add(UiUtils.createSubHeader(controller, title));

        String[] columnNames = error.getParsedColumnNames();

        ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
        layout.add(columnVisibilityToggler);
        layout.setHorizontalComponentAlignment(FlexComponent.Alignment.END, columnVisibilityToggler);

        final Grid<List<String>> dataGrid = new Grid<List<String>>();
        dataGrid.setWidthFull();
        dataGrid.setColumnReorderingAllowed(true);

        columnVisibilityToggler.addColumn(dataGrid.addComponentColumn((ValueProvider & Serializable) dataList -> {
            Span span = new Span(((List<String>) dataList).get(0));
            span.setHeight("26px");
            return span;
        }).setHeader("Row Type"), "Row Type");

        resolveFields = new ArrayList<TextField>();
        for (int i = 0; i < columnNames.length; i++) {
            // Offset by one because element 0 of every row list holds the row type.
            Integer columnIndex = i + 1;
            columnVisibilityToggler.addColumn(
                    dataGrid.addComponentColumn((ValueProvider & Serializable) dataList -> {
                        List<String> list = (List<String>) dataList;
                        // The RESOLVE row renders text fields, with null shown as the "$(null)"
                        // marker so it can be told apart from an empty string. Each rendered field
                        // is appended to resolveFields, and the Apply button relies on that order
                        // matching the column order.
                        if (list.get(0).equals("RESOLVE")) {

                            String value = columnIndex < list.size()
                                    ? list.get(columnIndex)
                                    : "";
                            if (value == null) {
                                value = "$(null)";
                            }
                            TextField field = new TextField();
                            if (value != null) {
                                field.setValue(value);
                            }
                            resolveFields.add(field);
                            return field;
                        } else if (columnIndex < list.size() && columnIndex >= 0) {
                            return new Span(list.get(columnIndex));
                        } else {
                            return new Span("");
                        }
                    }).setHeader(columnNames[i]), columnNames[i]);
        }

        List<List<String>> dataList = new ArrayList<List<String>>();

        // OLD and NEW rows appear only when the error carries that data; delete errors, for
        // example, may have no new row data.
        if (error.getParsedOldData() != null) {
            List<String> oldDataList = new ArrayList<String>();
            Collections.addAll(oldDataList, error.getParsedOldData());
            oldDataList.add(0, "OLD");
            dataList.add(oldDataList);
        }

        if (error.getParsedRowData() != null) {
            List<String> newDataList = new ArrayList<String>();
            Collections.addAll(newDataList, error.getParsedRowData());
            newDataList.add(0, "NEW");
            dataList.add(newDataList);
        }

        // Reads the row now in the target table: the cached table is narrowed to the error's
        // columns and keys, the old data (or new data when there is no old data) is converted to
        // typed values, and the primary-key values are picked by column name for a SELECT.
        IDatabasePlatform platform = controller.getSymmetricEngine().getSymmetricDialect().getPlatform();
        String[] keyNames = error.getParsedPrimaryKeyColumnNames();
        Table targetTable = platform.getTableFromCache(error.getTargetCatalogName(), error.getTargetSchemaName(), error.getTargetTableName(), false);
        targetTable = targetTable.copyAndFilterColumns(columnNames, keyNames, true, false);

        String[] data = error.getParsedOldData();
        if (data == null) {
            data = error.getParsedRowData();
        }
        Column[] columns = targetTable.getColumns();
        Object[] objectValues = platform.getObjectValues(error.getBinaryEncoding(), data, columns);

        Map<String, Object> columnDataMap = CollectionUtils.toMap(columnNames, objectValues);

        Column[] pkColumns = targetTable.getPrimaryKeyColumns();

        // Arguments follow the primary-key column order of the filtered table, matching the
        // placeholders of the generated SELECT.
        Object[] args = new Object[pkColumns.length];
        for (int i = 0; i < pkColumns.length; i++) {
            args[i] = columnDataMap.get(pkColumns[i].getName());
        }

        DmlStatement sqlStatement = platform.createDmlStatement(DmlStatement.DmlType.SELECT, targetTable, null);
        ISqlTemplate sqlTemplate = platform.getSqlTemplate();
        Row row = sqlTemplate.queryForRow(sqlStatement.getSql(), args);

        // The EXISTING row appears only when the SELECT finds a row.
        if (row != null) {
            List<String> existingDataList = new ArrayList<String>();
            Collections.addAll(existingDataList, platform.getStringValues(error.getBinaryEncoding(), columns, row, false, false));
            existingDataList.add(0, "EXISTING");
            dataList.add(existingDataList);
        }

        // The RESOLVE row starts from previously saved resolve data and falls back to the new row
        // data, each prefixed with the RESOLVE marker. Example: saved resolve data [7, "b"] gives
        // ["RESOLVE", "7", "b"].
        String[] resolveData = new String[] { "RESOLVE" };

        if (error.getParsedResolveData() != null) {
            resolveData = ArrayUtils.addAll(resolveData, error.getParsedResolveData());
        } else {
            resolveData = ArrayUtils.addAll(resolveData, error.getParsedRowData());
        }
        List<String> resolveDataList = Arrays.asList(resolveData);

        dataList.add(resolveDataList);

        dataGrid.setItems(dataList);

        // 34 px per row plus 56 for the header; four rows give 4*34+56 = 192px.
        dataGrid.setHeight((dataList.size() * 34) + 56 + "px");
        layout.add(dataGrid);

        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setSpacing(true);
        layout.add(buttonLayout);

        Checkbox ignoreRowCheckbox = new Checkbox("Resolve by ignoring this row");
        // Starts ticked when the error was already marked to be resolved by ignoring.
        ignoreRowCheckbox.setValue(error.isResolveIgnore());
        buttonLayout.add(ignoreRowCheckbox);

        buttonLayout.addAndExpand(new Span());

        // Unticked: field values become the resolve data, with "$(null)" turned back into null,
        // and the batch is set to LD with its error flag cleared before both records are saved.
        // Ticked: the row is ignored instead. Either way the window is replaced by a fresh one;
        // batch here is the parameter, the same object the caller passed from the field.
        Button applyButton = UiUtils.createPrimaryButton(controller.getMessage("Apply"), (ComponentEventListener & Serializable) e -> {
            if (!ignoreRowCheckbox.getValue()) {
                String[] resolveDataArray = new String[resolveFields.size()];
                for (int i = 0; i < resolveFields.size(); i++) {
                    String value = resolveFields.get(i).getValue();
                    if (value != null && StringUtils.equals(value, "$(null)")) {
                        value = null;
                    }
                    resolveDataArray[i] = value;
                }
                error.setParsedResolveData(resolveDataArray);
                error.setResolveIgnore(false);
                batch.setStatus(AbstractBatch.Status.LD);
                batch.setErrorFlag(false);
                controller.getSymmetricEngine().getIncomingBatchService().updateIncomingBatch(batch);
                controller.getSymmetricEngine().getDataLoaderService().updateIncomingError(error);
            } else {
                ignoreIncomingSelectedRow();
            }
            close();
            // Re-open updated batch window...
            new BatchWindow<>(controller, batch).open();
        });
        buttonLayout.add(applyButton);

        buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, applyButton);
    }

    /**
     * Two columns: status, row count and byte size on the left; created and updated times with
     * elapsed time, and the table summary, on the right. Example: created 90,000 ms ago shows "(1
     * min 30 sec ago)".
     */
    protected void showSummary(VerticalLayout layout) {
        HorizontalLayout headerLayout = new HorizontalLayout();
        headerLayout.setMargin(true);
        headerLayout.setWidthFull();
        headerLayout.setSpacing(true);
        layout.add(headerLayout);

        // Column 1
        VerticalLayout verticalLayout = new VerticalLayout();
        Label statusLabel = new Label("<b>Status:</b>");
        statusLabel.setWidth("70px");
        verticalLayout.add(new HorizontalLayout(statusLabel, new Span(batch.getStatus().name())));

        Label countLabel = new Label("<b>Count:</b>");
        countLabel.setWidth("70px");
        verticalLayout.add(new HorizontalLayout(countLabel, new Span(formatRows(batch.getDataRowCount()))));

        Label sizeLabel = new Label("<b>Size:</b>");
        sizeLabel.setWidth("70px");
        verticalLayout.add(new HorizontalLayout(sizeLabel,
                new Span(byteCountToDisplaySize(batch.getByteCount()))));
        headerLayout.add(verticalLayout);
        headerLayout.setFlexGrow(0.43f, verticalLayout);

        // Column 2
        VerticalLayout verticalLayout2 = new VerticalLayout();
        Label createdLabel = new Label("<b>Created:</b>");
        createdLabel.setWidth("70px");
        Label createTimeLabel = new Label(formatDate(batch.getCreateTime()) + " <i>("
                + formatDuration(System.currentTimeMillis() - batch.getCreateTime().getTime())
                + " ago)</i>");
        verticalLayout2.add(new HorizontalLayout(createdLabel, createTimeLabel));
        Label updatedLabel = new Label("<b>Updated:</b>");
        updatedLabel.setWidth("70px");
        Label lastUpdatedTimeLabel = new Label(formatDate(batch.getLastUpdatedTime()) + " <i>("
                + formatDuration(System.currentTimeMillis() - batch.getLastUpdatedTime().getTime())
                + " ago)</i>");
        verticalLayout2.add(new HorizontalLayout(updatedLabel, lastUpdatedTimeLabel));
        Label tablesLabel = new Label("<b>Tables:</b>");
        tablesLabel.setWidth("70px");
        verticalLayout2.add(new HorizontalLayout(tablesLabel, new Span(batch.getSummary())));
        headerLayout.add(verticalLayout2);
        headerLayout.setFlexGrow(0.57f, verticalLayout2);
    }

    protected void showError(VerticalLayout layout) {
        HorizontalLayout sqlHeader = new HorizontalLayout();
        Label sqlCodeLabel = new Label("<b>SQL Code:</b>");
        sqlHeader.add(sqlCodeLabel);
        sqlHeader.add(new Span(String.valueOf(batch.getSqlCode())));
        sqlHeader.add(new Span());
        Label sqlStateLabel = new Label("<b>SQL State:</b>");
        sqlHeader.add(sqlStateLabel);
        sqlHeader.add(new Span(StringUtils.isBlank(batch.getSqlState()) ? "<none>" : batch.getSqlState()));
        sqlHeader.setSpacing(true);
        layout.add(sqlHeader);

        HorizontalLayout sqlMessage = new HorizontalLayout();
        Label errorLabel = new Label("<b>Error Message:</b>");
        errorLabel.setClassName("marked");
        errorLabel.setWidth("100px");
        sqlMessage.add(errorLabel);
        Span errorMessage = new Span(
                StringUtils.isBlank(batch.getSqlMessage()) ? "<none>" : batch.getSqlMessage());
        errorMessage.setClassName("marked");
        sqlMessage.addAndExpand(errorMessage);
        sqlMessage.setSpacing(true);
        layout.add(sqlMessage);
    }

    /**
     * Outgoing batches are extracted on a new thread writing into a pipe whose other end is the
     * download stream, so the extract streams straight to the browser; closing the writer at the
     * end closes the pipe and ends the download. Incoming batches are read from staging into
     * memory first. The file is named after the batch id padded to ten digits, so batch 42
     * downloads as 0000000042.csv.
     */
    private DownloadHandler createDownloadHandler() {

        DownloadHandler downloadHandler = DownloadHandler.fromInputStream((InputStreamDownloadCallback & Serializable) event -> {

            InputStream in;
            if (batch instanceof OutgoingBatch) {

                final PipedOutputStream out = new PipedOutputStream();
                in = new PipedInputStream(out);
                Thread thread = new Thread("gui-batch-window") {
                    public void run() {
                        try (PrintWriter writer = new PrintWriter(out)) {
                            controller.getSymmetricEngine().getDataExtractorService()
                                    .extractOnlyOutgoingBatch(batch.getNodeId(), batch.getBatchId(), writer);
                        }
                    };
                };
                thread.start();
            } else {
                IStagedResource resource = null;
                ISymmetricEngine engine = controller.getSymmetricEngine();
                // When source staging is enabled and the sending engine runs in this JVM, its
                // outgoing staging file is read directly; otherwise the local incoming path is
                // built from node id and zero-padded batch id.
                boolean useSourceStaging = engine.getConfigurationService().isUseSourceStagingEnabled(batch.getNodeId());
                ISymmetricEngine sourceEngine = useSourceStaging
                        ? AbstractSymmetricEngine.findEngineByNodeId(batch.getNodeId())
                        : null;
                if (useSourceStaging && sourceEngine != null) {
                    org.norsator.symmetric.io.data.Batch outgoingBatch = new org.norsator.symmetric.io.data.Batch(
                            Batch.BatchType.EXTRACT, batch.getBatchId(), batch.getChannelId(), null,
                            batch.getNodeId(), engine.getNodeId(), batch.isCommonFlag());
                    resource = sourceEngine.getStagingManager().find(
                            "outgoing", outgoingBatch.getStagedLocation(),
                            batch.getBatchId());
                } else {
                    String filePath = "incoming" + "/" + batch.getNodeId() + "/"
                            + StringUtils.leftPad(String.valueOf(batch.getBatchId()), 10, '0');
                    resource = engine.getStagingManager().find(filePath);
                }
                if (!resource.exists()) {
                    // The notification goes through securelyAccessUI with the event's UI rather
                    // than touching components from the download request directly; the client gets
                    // a 404 response.
                    UiUtils.securelyAccessUI(event.getUI(), (Command & Serializable) () -> {
                        CommonUiUtils.notifyError("File not found");
                    });
                    return DownloadResponse.error(HttpStatusCode.NOT_FOUND);
                }
                try {
                    in = IOUtils.toInputStream(IOUtils.toString(resource.getReader()), Charset.defaultCharset());
                } catch (IOException e) {
                    logger.error(String.format("An error was encountered while downloading csv data. "), e);
                    throw e;
                }
            }
            return new DownloadResponse(in, StringUtils.leftPad(Long.toString(batch.getBatchId()), 10, "0")
                    + ".csv", null, -1);
        });
        return downloadHandler;
    }

    /**
     * Reloads the outgoing batch, deletes its staging file and re-extracts it into a writer that
     * discards output so the staging file is written again, then replaces this window with one
     * opened on Sent Data. If the batch no longer exists the window just closes.
     */
    protected void refreshOutgoingBatch() {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        IOutgoingBatchService outgoingBatchService = engine.getOutgoingBatchService();
        IDataExtractorService dataExtractorService = engine.getDataExtractorService();

        long batchId = this.batch.getBatchId();
        String nodeId = this.batch.getNodeId();
        OutgoingBatch batch = outgoingBatchService.findOutgoingBatch(batchId, nodeId);
        if (batch != null) {
            IStagedResource resource = engine.getStagingManager().find("outgoing",
                    batch.getStagedLocation(), batch.getBatchId());
            if (resource != null) {
                resource.delete();
            }

            if (batch instanceof OutgoingBatch) {
                // Regenerate data!
                dataExtractorService.extractOnlyOutgoingBatch(nodeId, batchId, NullWriter.INSTANCE);
            }
        }
        close();
        if (batch == null) {
            return;
        }
        BatchWindow<T> window = new BatchWindow<T>(controller, batch);
        window.open();
        // Runs after open so it overrides the remembered tab the new window selected in its
        // constructor.
        window.selectSentDataTab();
    }

    /**
     * Looks up the current outgoing batch record by this batch's id and node and uses its staged
     * location; returns null when either the record or the staged resource is missing. The
     * constructor calls it for any load batch, including incoming ones.
     */
    protected IStagedResource findOutgoingStagedResource() {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        IOutgoingBatchService outgoingBatchService = controller.getSymmetricEngine().getOutgoingBatchService();
        OutgoingBatch batch = outgoingBatchService.findOutgoingBatch(this.batch.getBatchId(), this.batch.getNodeId());

        if (batch != null) {
            IStagedResource resource = engine.getStagingManager().find("outgoing",
                    batch.getStagedLocation(), batch.getBatchId());
            if (resource != null) {
                return resource;
            }
        }
        return null;
    }

    protected ProtocolDataReader createOutgoingReader() {
        IStagedResource resource = findOutgoingStagedResource();
        if (resource != null && resource.exists()) {
            // Closes any readers already open on the resource before the protocol reader opens its
            // own.
            resource.closeReaders();
            return new ProtocolDataReader(Batch.BatchType.EXTRACT, batch.getNodeId(), resource);
        }
        return null;
    }

    protected List<Data> parseOutgoingBatch() {
        ProtocolDataReader reader = createOutgoingReader();
        return parseBatch(reader);
    }

    /**
     * Returns an empty list for a null reader and null when any exception occurs, which callers
     * show as a parse failure. Rows get sequential ids from 1 in file order, not their captured
     * data ids. Example: a failure while reading the third row logs and reports data id 3.
     */
    protected List<Data> parseBatch(ProtocolDataReader reader) {
        List<Data> data = new ArrayList<Data>();
        int count = 1;
        try {
            if (reader != null) {
                reader.open(new DataContext());

                Batch objBatch = reader.nextBatch();

                for (Object obj = reader.readNext(); obj != null; obj = reader.readNext()) {
                    if (obj instanceof Table) {
                        // Table records precede their rows in the stream; every row after one is
                        // tied to that table until the next.
                        objTable = (Table) obj;
                    } else if (obj instanceof CsvData) {
                        CsvData objData = (CsvData) obj;
                        Data d = new Data();
                        d.putAttribute("channelId", objBatch.getChannelId());
                        d.setDataEventType(objData.getDataEventType());
                        d.putParsedData(CsvData.ROW_DATA, objData.getParsedData(CsvData.ROW_DATA));
                        d.putParsedData(CsvData.PK_DATA, objData.getParsedData(CsvData.PK_DATA));
                        d.putParsedData(CsvData.OLD_DATA, objData.getParsedData(CsvData.OLD_DATA));
                        TriggerHistory hist = new TriggerHistory(objTable.getName(),
                                StringUtils.join(objTable.getPrimaryKeyColumnNames(), ','),
                                StringUtils.join(objTable.getColumnNames(), ','));
                        d.setTriggerHistory(hist);
                        d.setTableName(objTable.getName());
                        d.setChannelId(objBatch.getChannelId());
                        d.setDataId(count);
                        // Each row copies its event type, row, key and old data, and its creation
                        // time from the parsed attributes.
                        d.setCreateTime((Date) objData.getAttribute("createTime"));
                        count++;
                        data.add(d);
                    }
                }
            }
        } catch (Exception e) {
            data = null;
            logger.error(String.format("An error was encountered while parsing data id %d in batch %s:",
                    count, batch.getNodeBatchId()), e);
            CommonUiUtils.notify(controller.getMessage("Failed to Parse Batch"), controller.getMessage(
                    "An error was encountered while parsing data ID %d in this batch. See the log for the full stacktrace.", count));
        } finally {
            // The reader is closed in the finally block on both success and failure.
            if (reader != null) {
                reader.close();
            }
        }
        return data;
    }

    /**
     * Prefers the sending engine's outgoing staging when source staging is enabled and that engine
     * runs in this JVM; otherwise uses local incoming staging. Returns null when no resource is
     * found, which parseBatch turns into an empty list.
     */
    protected ProtocolDataReader createIncomingReader() {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        IStagedResource resource = null;
        boolean useSourceStaging = engine.getConfigurationService().isUseSourceStagingEnabled(batch.getNodeId());
        ISymmetricEngine sourceEngine = useSourceStaging ? AbstractSymmetricEngine.findEngineByNodeId(batch.getNodeId()) : null;
        if (sourceEngine != null) {
            org.norsator.symmetric.io.data.Batch outgoingBatch = new org.norsator.symmetric.io.data.Batch(
                    Batch.BatchType.EXTRACT, batch.getBatchId(), batch.getChannelId(), null,
                    batch.getNodeId(), engine.getNodeId(), batch.isCommonFlag());
            resource = sourceEngine.getStagingManager().find(
                    "outgoing", outgoingBatch.getStagedLocation(),
                    batch.getBatchId());
        } else {
            IStagingManager stagingManager = engine.getStagingManager();
            resource = stagingManager.find("incoming", batch.getNodeId(),
                    batch.getBatchId());
        }

        if (resource != null) {
            return new ProtocolDataReader(Batch.BatchType.LOAD, batch.getNodeId(), resource);
        }
        return null;
    }

    protected List<Data> parseIncomingBatch() {
        ProtocolDataReader reader = createIncomingReader();
        return parseBatch(reader);
    }
    
    protected Data findOutgoingRowInError() {
        String paddedBatchId = StringUtils.leftPad(String.valueOf(batch.getBatchId()), 10, '0');
        String filePath = "outgoing" + "/" + batch.getNodeId() + "/" + paddedBatchId;
        IStagedResource resource = controller.getSymmetricEngine().getStagingManager().find(filePath);

        if (resource == null) {
            return null;
        }

        StagingFileLock lock = controller.getSymmetricEngine().getDataExtractorService().acquireStagingFileLock((OutgoingBatch) batch);
        BufferedReader reader = resource.getReader();

        String[] rowDataInError = null;

        List<String> lines = reader.lines().collect(Collectors.toList());
        int rowCount = 0;
        for(int i=0; i<lines.size(); i++) {
            String line = lines.get(i);
            if(line.startsWith("insert")
                    || line.startsWith("update")
                    || line.startsWith("delete")) {
                rowCount++;
            }
            if(rowCount == batch.getFailedLineNumber()) {
                // Skips seven characters, which covers the six-letter keyword and its comma for
                // insert, update and delete alike.
                rowDataInError = CsvUtils.tokenizeCsvData(line.substring("XXXXXX,".length()));
                break;
            }
        }

        // The lock covers only the raw scan; parseOutgoingBatch opens its own reader afterward.
        lock.releaseLock();

        List<Data> dataWithRowNumbers = parseOutgoingBatch();

        for(Data data : dataWithRowNumbers) {
            // compare the parsed row data to the row data in error
            String[] nextRdata = data.toParsedRowData();
            if(Arrays.equals(nextRdata, rowDataInError)) {
                return data;
            }
        }
        return null;
    }

    /**
     * Refresh shows only on an outgoing batch's Sent Data tab (tag 3) and is enabled there only
     * for non-load batches. The auto right margin moves between the Refresh button and the
     * download anchor so the Close button stays pushed to the far side.
     */
    protected void setRefreshEnabled() {
        VerticalLayout layout = (VerticalLayout) tabs.getSelectedTab().getComponent();
        if (batch instanceof OutgoingBatch && ComponentUtil.getData(layout, "data").equals(3)) {
            if (!batch.isLoadFlag()) {
                refreshButton.setEnabled(true);
            }
            refreshButton.setVisible(true);
            fileDownloader.getStyle().remove("margin-right");
        } else {
            refreshButton.setEnabled(false);
            refreshButton.setVisible(false);
            fileDownloader.getStyle().set("margin-right", "auto");
        }
    }

    /**
     * Uses decimal units. Example: 1,500,000 bytes gives exp = floor(log 1,500,000 / log 1000) =
     * 2, prefix M, and "1.5 MB"; under 1000 bytes gives "999 B" style output.
     */
    protected String byteCountToDisplaySize(long bytes) {
        boolean si = true;
        int unit = si ? 1000 : 1024;
        if (bytes < unit)
            return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Chooses precision by magnitude: 750 ms gives "750 ms", 2,500 gives "2.50 sec", 7,500 gives
     * "7.5 sec", 45,000 gives "45 sec", 90,000 gives "1 min 30 sec", 7,500,000 gives "2 hrs 5
     * min". From 30 days on, months count as 30 days: 70 days gives "2 months 10 days".
     */
    protected String formatDuration(long millis) {
        String duration = null;
        if (millis < 1 * DateUtils.MILLIS_PER_SECOND) {
            duration = millis + " ms";
        } else if (millis < 5 * DateUtils.MILLIS_PER_SECOND) {
            DecimalFormat df = new DecimalFormat("0.00");
            duration = df.format(millis / (float) DateUtils.MILLIS_PER_SECOND) + " sec";
        } else if (millis < 10 * DateUtils.MILLIS_PER_SECOND) {
            DecimalFormat df = new DecimalFormat("0.0");
            duration = df.format(millis / (float) DateUtils.MILLIS_PER_SECOND) + " sec";
        } else if (millis < DateUtils.MILLIS_PER_MINUTE) {
            duration = DurationFormatUtils.formatDuration(millis, "s' sec'");
        } else if (millis < DateUtils.MILLIS_PER_HOUR) {
            duration = DurationFormatUtils.formatDuration(millis, "m' min 's' sec'");
        } else if (millis < DateUtils.MILLIS_PER_DAY) {
            duration = DurationFormatUtils.formatDuration(millis, "H' hrs 'm' min'");
        } else if (millis < 30 * DateUtils.MILLIS_PER_DAY) {
            duration = DurationFormatUtils.formatDuration(millis, "d' days 'H' hrs'");
        } else {
            duration = (millis / (30 * DateUtils.MILLIS_PER_DAY)) + " months "
                    + ((millis % (30 * DateUtils.MILLIS_PER_DAY)) / DateUtils.MILLIS_PER_DAY) + " days";
        }
        // Drops zero-valued parts, so 120,000 ms becomes "2 min", and singularizes units preceded
        // by a space. Each replacement affects only the first occurrence.
        duration = StringUtils.replaceOnce(duration, " 0 sec", "");
        duration = StringUtils.replaceOnce(duration, " 0 min", "");
        duration = StringUtils.replaceOnce(duration, " 0 hrs", "");
        duration = StringUtils.replaceOnce(duration, " 0 days", "");
        duration = StringUtils.replaceOnce(duration, " 0 months", "");
        duration = StringUtils.replaceOnce(duration, " 1 hrs", " 1 hr");
        duration = StringUtils.replaceOnce(duration, " 1 days", " 1 day");
        duration = StringUtils.replaceOnce(duration, " 1 months", " 1 month");
        return duration.trim();
    }

    /**
     * Groups digits with the default locale's separator: 1234567 gives "1,234,567 rows" in an
     * English locale; 0 gives "0 rows".
     */
    protected String formatRows(long rows) {
        if (rows == 1) {
            return "1 row";
        }
        DecimalFormat df = new DecimalFormat("###,###,###,###,###");
        return df.format(rows) + " rows";
    }

    /**
     * Zero rows or zero time gives "0 rows/s" and avoids division by zero. Rates under 10 keep one
     * decimal: 15 rows in 4,000 ms is 3.75, shown as "3.8 rows/s"; 50,000 rows in 2,000 ms gives
     * "25,000 rows/s".
     */
    protected String formatRowsPerSec(long rows, long millis) {
        if (rows == 0 || millis == 0) {
            return "0 rows/s";
        }
        double rowsPerSec = rows / (millis / (float) DateUtils.MILLIS_PER_SECOND);
        DecimalFormat df = null;
        if (rowsPerSec < 10d) {
            df = new DecimalFormat("0.0");
        } else {
            df = new DecimalFormat("###,###,###,###");
        }
        return df.format(rowsPerSec) + " rows/s";
    }
    
    protected String formatDate(Date date) {
        return UiUtils.formatDate(controller, date);
    }
    
    /**
     * Compares exact item labels, so these strings must match the texts ChangeBatchMenuBar gives
     * its items. Clear Error and Send Table Schema cast the batch to OutgoingBatch.
     */
    @Override
    public void onComponentEvent(ClickEvent<MenuItem> event) {
        String action = event.getSource().getText();
        if (action.equals("Ignore Batch")) {
            ignoreBatch();
        } else if (action.equals("Clear Error")) {
            batch.setErrorFlag(false);
            controller.getSymmetricEngine().getOutgoingBatchService().updateOutgoingBatch((OutgoingBatch) batch);
            close();
        } else if (action.equals("Clear Staging")) {
            // Deletes the outgoing staged file, resets sent and extract counts so the batch is
            // treated as not yet extracted or sent, saves it and logs the number of files removed.
            // A delete that returns false leaves the count at 0 and reports that the batch may be
            // processing.
            IStagingManager stagingManager = controller.getSymmetricEngine().getStagingManager();
            int clearedCount = 0;
            IStagedResource resource = stagingManager.find("outgoing",
                        batch.getStagedLocation(), batch.getBatchId());
            if (resource != null) {
                clearedCount += resource.delete() ? 1 : 0;
            }
            batch.setSentCount(0);
            batch.setExtractCount(0);
            controller.getSymmetricEngine().getOutgoingBatchService().updateOutgoingBatch((OutgoingBatch) batch);
            String userId = controller.getConsoleUser().getUserId();
            Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
            controller.getConsoleEventService().addEvent(new ConsoleEvent(userId, "Clear staging for batch",
                    identity.getNodeId(), null, null, "clear count=" + clearedCount));
            CommonUiUtils.notify(clearedCount > 0 ? "Staging was cleared for the batch."
                    : "Unable to clear staging.  The batch may currently be processing.");
        } else if (action.equals("Clear Table Cache")) {
            // Drops cached table metadata on the platform, so later lookups reload it from the
            // database.
            controller.getSymmetricEngine().getDatabasePlatform().resetCachedTableModel();
            CommonUiUtils.notify("Table metadata cache was cleared.");
        } else if (action.equals("Send Table Schema")) {
            changeMenuBar.sendSchema(Collections.singleton((OutgoingBatch) batch));
        }
    }
    
    /**
     * Asks for confirmation, then runs the ignore work through InProgressDialog: doWork off the UI
     * thread via the background refresher service, and doUI afterward with its result, true
     * meaning failure.
     */
    protected void ignoreBatch() {
        String message = controller.getMessage(
                "Warning: Data will be lost.\nIgnoring a batch means the data it contains will be ignored\n"
                        + "and the batch will be removed on the next purge.\n"
                        + "This will cause future issues with synchronization.\n"
                        + "Are you sure?");

        new ConfirmDialog(controller.getMessage("Confirm"), message, controller.getMessage("Ok"), (ComponentEventListener & Serializable) e -> {

            new InProgressDialog<>("Ignoring batch...", new InProgressDialog.InProgressWorker<Boolean>() {
                @Override
                public Boolean doWork() {
                    IOutgoingBatchService batchService = controller.getSymmetricEngine().getOutgoingBatchService();
                    boolean error = false;
                    String sourceNodeId = "";
                    try {
                        // Reload the batch to get its current status
                        batch = batchService.findOutgoingBatch(batch.getBatchId(), batch.getNodeId());
                        // Only batches not already OK are ignored; an OK batch is left alone but
                        // the event is still logged with an empty node id.
                        if (batch != null && batch.getStatus() != AbstractBatch.Status.OK) {
                            logger.info("Ignoring outgoing batch " + batch.getBatchId());
                            batch.setStatus(AbstractBatch.Status.IG);
                            batch.setErrorFlag(false);
                            batchService.updateOutgoingBatch((OutgoingBatch) batch);
                            List<ProcessInfo> infos = controller.getSymmetricEngine()
                                    .getStatisticManager().getProcessInfos();
                            // Interrupts local threads currently on this batch for the same target
                            // node, except initial-load extract jobs, then asks the target node to
                            // stop the batch through the remote status service.
                            for (ProcessInfo info : infos) {
                                if (info.getCurrentBatchId() == batch.getBatchId()
                                        && info.getTargetNodeId().equals(batch.getNodeId())
                                        && !info.getProcessType()
                                                .equals(ProcessType.INITIAL_LOAD_EXTRACT_JOB)) {
                                    logger.info("Sending interrupt to " + info.getKey().toString());
                                    info.getThread().interrupt();
                                }
                            }
                            controller.getRemoteStatusService().sendMessage(batch.getNodeId(),
                                    "batchstop " + batch.getBatchId());
                            sourceNodeId = batch.getNodeId();
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        error = true;
                    }
                    String userId = controller.getConsoleUser().getUserId();
                    Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
                    controller.getConsoleEventService().addEvent(new ConsoleEvent(userId,
                            "Ignore outgoing batch", identity.getNodeId(), identity.getNodeId(),
                            sourceNodeId, String.valueOf(batch.getBatchId())));
                    return error;
                }

                @Override
                public void doUI(Boolean error) {
                    // The window closes whether or not the work succeeded; a failure also shows a
                    // notification.
                    close();
                    if (error) {
                        CommonUiUtils.notify("Failed to mark batch as ignored.  Please check the log file for more details.");
                    }
                }
            }, controller.getBackgroundRefresherService()).show();
        }, controller.getMessage("Cancel"), (ComponentEventListener & Serializable) e -> {}).open();
    }
}
