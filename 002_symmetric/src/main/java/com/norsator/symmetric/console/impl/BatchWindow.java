/*
 * Shows one replication batch, incoming or outgoing, in a resizable Vaadin dialog. The dialog has
 * a header strip, a tab sheet and a button bar with CSV download, Refresh and Close. Each tab's
 * layout is tagged with an integer through ComponentUtil, and the tab-change listener dispatches
 * on that tag to build the tab's content. Most builders return early once their layout has
 * children, and the summary uses a flag instead. Resolution and refresh actions change or re-read
 * the batch, close this dialog and open a fresh BatchWindow. The static selectedTabName carries
 * the last chosen tab over to that new window.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.ui.common.BatchDataGrid;
import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.server.InputStreamFactory;
import com.vaadin.flow.server.StreamResource;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.output.NullWriter;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.DmlStatement;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.Row;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.reader.ProtocolDataReader;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.IncomingError;
import org.norsator.symmetric.model.OutgoingBatch;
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
 * Dialog for a single batch. Which tabs, buttons and privileges apply depends on whether the batch
 * is an OutgoingBatch or an IncomingBatch.
 */
public class BatchWindow<T extends AbstractBatch> extends BaseDialog {
    
    final Logger log = LoggerFactory.getLogger(getClass());
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Batch shown by this window, fixed at construction. The resolve handlers change its status
     * and error flag in place before saving it.
     */
    private AbstractBatch batch;
    
    private TabSheet tabSheet;
    
    /**
     * Shown only on the Sent Data tab of an outgoing batch; updateRefreshButton controls its
     * visibility and enabled state.
     */
    private Button refreshButton;

    private Button downloadCsvButton;
    
    /**
     * Wraps downloadCsvButton so that clicking it fetches the StreamResource from createResource;
     * the wrapped form is added to the layout only when downloading is allowed.
     */
    private Anchor downloadAnchor = null;
    
    /**
     * Set by readData each time the staged stream yields a Table. It names the table for every
     * CsvData row that follows, until the next Table.
     */
    private Table sourceTable = null;
    
    /**
     * Filled by the grid renderer with one TextField per rendered RESOLVE cell. Apply reads it
     * back in list order, so the order of values follows the order in which the cells were
     * rendered.
     */
    private List<TextField> resolveFields;
    
    /**
     * Guards showSummary, which appends to its layout without checking for existing children, so
     * the summary is built at most once per window.
     */
    private boolean summaryLoaded;
    
    /**
     * Static, so it is shared by every BatchWindow in the JVM. A newly opened window reselects
     * whatever tab was last chosen in any window; it starts at "Summary".
     */
    private static String selectedTabName = "Summary";

    public BatchWindow(ConsoleController controller, AbstractBatch batch) {
        
        super(controller, "Batch Data");
        this.batch = batch;
        
        String node = batch.getNodeId();
        // A node id of "-1" marks a batch with no target yet; the header shows the localized
        // "Unrouted" text instead.
        if (node.equals("-1")) {
            node = controller.getMessage("Unrouted");
        }
        
        setWidth("80%");
        setHeight("95%");
        setResizable(true);
        setCloseOnEsc(true);
        setCloseOnOutsideClick(true);

        // add main layout
        VerticalLayout mainLayout = new VerticalLayout();
        mainLayout.setWidthFull();
        mainLayout.getStyle().set("padding-bottom", "0");
        addAndExpand(mainLayout);

        // add header layout
        HorizontalLayout header = new HorizontalLayout();
        header.add(new Label("<b>Batch:</b>"));
        String batchId = String.valueOf(batch.getBatchId()).replace(",", "");
        header.add(new Span(batchId));
        // Empty spans act as spacers between the label/value pairs of the header.
        header.add(new Span());
        Label nodeLabel = new Label();
        if (batch instanceof OutgoingBatch) {
            nodeLabel.setText("<b>Target Node:</b>");
        } else {
            nodeLabel.setText("<b>Source Node:</b>");
        }
        header.add(nodeLabel);
        header.add(new Span(node));
        header.add(new Span());
        header.add(new Label("<b>Channel:</b>"));
        header.add(new Span(batch.getChannelId()));
        header.add(new Span());
        header.add(new Label("<b>Type:</b>"));
        header.add(new Span(batch.isLoadFlag() ? "Load" : "Changes"));
        header.setSpacing(true);
        header.getStyle().set("margin", "0 16px");
        mainLayout.add(header);

        // add tab sheet
        tabSheet = new TabSheet();
        tabSheet.setSizeFull();

        VerticalLayout summaryLayout = new VerticalLayout();
        // Tag values: 1 summary, 2 captured or received data, 3 sent data, 4 resolve. The
        // selection listener and updateRefreshButton read these tags to decide what to do.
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
        // Received shares tag 2 with captured; the listener tells them apart by checking whether
        // the batch is an IncomingBatch or an OutgoingBatch.
        ComponentUtil.setData(receivedLayout, "data", 2);
        receivedLayout.setSizeFull();

        VerticalLayout sentLayout = new VerticalLayout();
        sentLayout.setMargin(false);
        ComponentUtil.setData(sentLayout, "data", 3);
        sentLayout.setSizeFull();

        tabSheet.add(summaryLayout, "Summary");

        // The resolve tab appears only for batches in error. An incoming batch also needs a
        // current IncomingError record plus either a positive SQL code or a non-blank SQL state,
        // because the incoming resolver builds its grid from that record.
        if (batch.isErrorFlag()) {
            // resolve errors tab
            if (batch instanceof IncomingBatch) {
                ISymmetricEngine engine = controller.getSymmetricEngine();
                IDataLoaderService dataLoaderService = engine.getDataLoaderService();
                IncomingError error = dataLoaderService.getCurrentIncomingError(
                        batch.getBatchId(), batch.getNodeId());
                if (error != null && (batch.getSqlCode() > 0 || StringUtils.isNotBlank(batch.getSqlState()))) {
                    tabSheet.add(resolveLayout, "Resolve Data");
                }
            } else {
                tabSheet.add(resolveLayout, "Resolve Data");
            }
        }

        ConsoleUser user = controller.getConsoleUser();
        // Each data tab is added only if the user has the matching read privilege, so the tab
        // count and positions vary between users.
        if (batch instanceof OutgoingBatch) {
            // captured data
            if (user.hasPrivilegeRead("View Captured Data")) {
                tabSheet.add(capturedLayout, "Captured Data");
            }
            // sent data
            if (user.hasPrivilegeRead("View Sent Data")) {
                tabSheet.add(sentLayout, "Sent Data");
            }
        } else {
            // received data
            if (user.hasPrivilegeRead("View Received Data")) {
                tabSheet.add(receivedLayout, "Received Data");
            }
        }

        // Records the chosen tab name in the shared static, then builds the selected tab lazily.
        // The summary needs the summaryLoaded check; the other builders guard themselves by
        // checking their layout's component count.
        tabSheet.addSelectedTabChangeListener(event -> {
            TabSheet.EnhancedTab selectedTab = tabSheet.getSelectedTab();
            selectedTabName = selectedTab.getName();
            VerticalLayout layout = (VerticalLayout)selectedTab.getComponent();
            layout.setSizeFull();
            Object data = ComponentUtil.getData(layout, "data");
            if (data.equals(1)) {
                if (!summaryLoaded) {
                    showSummary(layout);
                }
            } else if (data.equals(2) && (batch instanceof OutgoingBatch)) {
                showCapturedData(layout);
            } else if (data.equals(2) && (batch instanceof IncomingBatch)) {
                showReceivedData(layout);
            } else if (data.equals(3)) {
                showSentData(layout);
            } else if (data.equals(4)) {
                showResolveDataTab(layout);
            }
            // Runs after the tab's content is built, so the refresh button follows the newly
            // selected tab.
            updateRefreshButton();
        });
        
        mainLayout.add(tabSheet);
        mainLayout.expand(tabSheet);

        // add the buttons
        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setSpacing(true);
        mainLayout.add(buttonLayout);

        refreshButton = new Button(controller.getMessage("Refresh"),
                event -> reloadBatch());

        downloadCsvButton = new Button("Download CSV");
        downloadCsvButton.setId("csvButton");
        // This listener only logs a "Download batch" console event. The file transfer itself comes
        // from the surrounding anchor's StreamResource when the button sits inside downloadAnchor.
        downloadCsvButton.addClickListener(event -> {
            String currentNodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService().addEvent(new ConsoleEvent(
                    controller.getConsoleUser().getUserId(),
                    "Download batch",
                    currentNodeId, currentNodeId,
                    null,
                    batch.getNodeBatchId()));
        });
        // The resource is created up front, but its stream factory runs only when the browser
        // follows the link.
        downloadAnchor = new Anchor(createResource(), null);
        // The HTML download attribute makes the browser save the response as a file instead of
        // navigating to it.
        downloadAnchor.getElement().setAttribute("download", true);
        downloadAnchor.add(downloadCsvButton);

        Button closeButton = UiUtils.createPrimaryButton(controller.getMessage("Close"),
                event -> close());

        // add the download button, disabled if the data can't be downloaded
        if (batch.isLoadFlag() && findStagedResource() == null) {
            downloadCsvButton.setEnabled(false);
            buttonLayout.add(downloadCsvButton);
        } else if ((batch instanceof OutgoingBatch
                && !user.hasPrivilegeRead("Download Outgoing Batch CSV"))
         || (batch instanceof IncomingBatch
                && !user.hasPrivilegeRead("Download Incoming Batch CSV"))) {
            downloadCsvButton.setEnabled(false);
            downloadCsvButton.getElement().setAttribute("title", String.format(
                    "Your role '%s' does not have the privileges needed for this action.",
                    user.getRole()));
            buttonLayout.add(downloadCsvButton);
        } else {
            // Only this branch adds the anchor. The other branches add the bare button, so
            // clicking there neither downloads nor logs anything, since the button is disabled.
            buttonLayout.add(downloadAnchor);
        }

        buttonLayout.add(refreshButton);
        buttonLayout.addAndExpand(new Span());
        buttonLayout.add(closeButton);
        buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END,
                refreshButton, downloadCsvButton, closeButton);

        Shortcuts.addShortcutListener(this, () -> close(), Key.ESCAPE);
        
        // Needs refreshButton to exist, because it reads the currently selected tab and updates
        // that button.
        updateRefreshButton();

        // The summary is built here whenever it will end up shown: either it was the remembered
        // tab, or the remembered tab (for example "Resolve Data") does not exist for this batch.
        // If the selection below then reaches the Summary tab, summaryLoaded stops a second build.
        if (selectedTabName.equals("Summary") || tabSheet.getTab(selectedTabName) == null) {
            showSummary(summaryLayout);
        }
        tabSheet.setSelectedTab(selectedTabName);
    }

    /**
     * Tab indexes follow the order in which tabs were added: Summary is 0, Resolve Data is 1 when
     * present, then the data tabs. So Captured Data is at index 1, or at 2 when Resolve Data comes
     * first.
     */
    public void selectCaptureTab() {
        if (tabSheet.getTab("Resolve Data") != null) {
            tabSheet.setSelectedTab(2);
        } else {
            tabSheet.setSelectedTab(1);
        }
    }

    /**
     * Sent Data is added after Captured Data. It sits at index 2 with no resolve tab, or at 3 when
     * Resolve Data shifts everything by one.
     */
    public void selectSentTab() {
        if (tabSheet.getTab("Resolve Data") != null) {
            tabSheet.setSelectedTab(3);
        } else {
            tabSheet.setSelectedTab(2);
        }
    }

    /**
     * Passes a raw tab index through. Callers must take account of which tabs this batch and user
     * actually have.
     */
    public void selectTab(int tab) {
        tabSheet.setSelectedTab(tab);
    }

    /**
     * Appends, in order: the batch header, the SQL error header and failed data row when in error,
     * a donut of row counts by type, a bar chart of time per phase, and the totals under the
     * charts. It finishes by setting summaryLoaded.
     */
    protected void showSummary(VerticalLayout layout) {
        
        // batch header
        addBatchHeader(layout);
        
        // sql error header
        if (batch.isErrorFlag()) {
            addSqlErrorHeader(layout);
            
            // if outgoing, show the error data row
            if ((batch instanceof OutgoingBatch) && batch.getFailedDataId() > 0) {
                BatchWindowDataLayout dataLayout = new BatchWindowDataLayout(controller, null);
                Data data = controller.getSymmetricEngine().getDataService().findData(batch.getFailedDataId());
                dataLayout.showData(data);
                layout.add(dataLayout);
            }
        }

        // add the donut chart and bar chart
        HorizontalLayout chartLayout = new HorizontalLayout();
        chartLayout.setSizeFull();
        chartLayout.setSpacing(true);
        layout.add(chartLayout);

        // combine the total counts for each type
        PieDataset timeDataset = new PieDataset();
        DonutChartConfig config = new DonutChartConfig();
        config
        .data()
            .labels("Insert", "Update", "Delete", "Reload", "Other")
            .addDataset(timeDataset)
            .and()
        .options()
            .legend()
                .display(true)
                .and()
            .rotation(2 * Math.PI)
            .circumference(2 * Math.PI)
            .responsive(true)
            .tooltips()
                .callbacks()
                    .label("data.datasets[0].data[tooltipItem.index] + ' rows'")
                    .and()
                .and()
            .title()
                .display(false)
                .text("Rows")
                .and()
            .animation()
                .animateScale(true)
                .animateRotate(false)
                .and()
            .cutoutPercentage(80.0)
                .maintainAspectRatio(false)
            .done();

        // One pastel color per donut label, applied by index.
        String[] colors = { "#b8d6e5", "#c3e0a9", "#efe9c1", "#efd4ba", "#e7c3bc" };
        timeDataset.backgroundColor(colors);

        // Total used for the "Total Data" caption, summed from the batch's data, reload and other
        // counts. For example, 10 + 2 + 1 gives "Total Data = 13 rows".
        long totalRows = batch.getDataRowCount()
                + batch.getReloadRowCount()
                + batch.getOtherRowCount();

        timeDataset.addData((double)batch.getDataInsertRowCount());
        timeDataset.addData((double)batch.getDataUpdateRowCount());
        timeDataset.addData((double)batch.getDataDeleteRowCount());
        timeDataset.addData((double)batch.getReloadRowCount());
        timeDataset.addData((double)batch.getOtherRowCount());

        ChartJs chart = new ChartJs(config);
        chart.setWidth("50%");
        
        chartLayout.setHeight("200px");
        chartLayout.add(chart);
        chartLayout.setFlexGrow(0.4f, chart);

        // show a bar chart giving the time spent in each parameter
        long totalTime = batch.getLoadMillis()
                + batch.getFilterMillis()
                + batch.getNetworkMillis()
                + batch.getExtractMillis()
                + batch.getRouterMillis();

        BarChartConfig timeConfig = new BarChartConfig();
        BarDataset timeData = new BarDataset();
        // Bars are added in routing, extract, network, filter, load order to match the labels set
        // below.
        timeData
        .addData((int)batch.getRouterMillis())
        .addData((int)batch.getExtractMillis())
        .addData((int)batch.getNetworkMillis())
        .addData((int)batch.getFilterMillis())
        .addData((int)batch.getLoadMillis())
        .backgroundColor("red", "blue", "green", "yellow", "orange", "purple");
        timeConfig.data()
        .labels("Routing", "Extract", "Network", "Filter", "Load")
        .addDataset(timeData)
        .and()
        .options()
        .legend()
        .display(false)
            .and()
        .tooltips()
        .callbacks()
        .label("tooltipItem.yLabel + ' ms'")
            .and()
        .and()
        .maintainAspectRatio(false)
        .done();

        ChartJs timeChart = new ChartJs(timeConfig);
        timeChart.setWidth("50%");
        timeChart.setHeight("100%");
        chartLayout.add(timeChart);
        chartLayout.setFlexGrow(0.6f, timeChart);

        // add the labels under the charts
        HorizontalLayout chartLabelLayout = new HorizontalLayout();
        chartLabelLayout.setWidthFull();
        chartLabelLayout.setSpacing(true);
        layout.add(chartLabelLayout);

        // Flex grow 4 and 6 under the charts roughly mirror the 0.4 and 0.6 split of the donut and
        // bar charts above.
        Span totalRowsSpan = new Span("Total Data = " + formatRowCount(totalRows));
        totalRowsSpan.setWidth("50%");
        chartLabelLayout.add(totalRowsSpan);
        chartLabelLayout.setVerticalComponentAlignment(FlexComponent.Alignment.START, totalRowsSpan);
        chartLabelLayout.setFlexGrow(4, totalRowsSpan);
        
        Span totalTimeSpan = new Span("Total Time = " + formatDuration(totalTime));
        totalTimeSpan.setWidth("30%");
        chartLabelLayout.add(totalTimeSpan);
        chartLabelLayout.setFlexGrow(6, totalTimeSpan);
        chartLabelLayout.setVerticalComponentAlignment(FlexComponent.Alignment.START, totalTimeSpan);

        summaryLoaded = true;

    }

    /**
     * Builds the resolve tab once. Incoming batches get the editable conflict grid; other batches
     * get the failed data row and an option to ignore it.
     */
    protected void showResolveDataTab(VerticalLayout layout) {
        
        if (layout.getComponentCount() > 0) {
            return;
        }
        
        addBatchHeader(layout);
        addSqlErrorHeader(layout);
        
        if (batch instanceof IncomingBatch) {
            
            // A SQL state of "CONFLICT" marks a conflict from the loader; any other state is
            // treated as a plain row error, which only changes the heading.
            String title = "CONFLICT".equals(batch.getSqlState()) ? "Conflict Resolution" : "Error Row Resolution";
            
            ISymmetricEngine engine = controller.getSymmetricEngine();
            IDataLoaderService dataLoaderService = engine.getDataLoaderService();
            IncomingError error = dataLoaderService.getCurrentIncomingError(
                    batch.getBatchId(), batch.getNodeId());
            
            showIncomingBatchInErrorResolution(layout, error, (IncomingBatch)batch, title);
            
        } else {

            // get the data for this batch
            List<Data> batchData = controller.getSymmetricEngine().getDataService().listData(
                    batch.getBatchId(), batch.getNodeId(), 0, batch.getChannelId(), 50000);

            // find the failed data row for resolution
            for (Data data : batchData) {
                if (data.getDataId() == batch.getFailedDataId()) {
                    
                    // show the data row
                    BatchWindowDataLayout dataLayout = new BatchWindowDataLayout(controller,
                            controller.getMessage("Error Row Resolution"));
                    layout.add(dataLayout);
                    dataLayout.showData(data);

                    HorizontalLayout buttonLayout = new HorizontalLayout();
                    buttonLayout.setSpacing(true);
                    layout.add(buttonLayout);
                    
                    // add the resolve options
                    Checkbox ignoreRowCheckbox = new Checkbox("Resolve by ignoring this row");
                    // Rows of a common batch cannot be ignored, so the checkbox is disabled and a
                    // tooltip explains why. The Save button below then stays disabled, because
                    // only the checkbox enables it.
                    if (batch.isCommonFlag()) {
                        ignoreRowCheckbox.setEnabled(false);
                        ignoreRowCheckbox.getElement().setAttribute("title",
                                controller.getMessage("Cannot ignore a row belonging to a common batch"));
                    }
                    buttonLayout.add(ignoreRowCheckbox);

                    Span spacer = new Span();
                    buttonLayout.addAndExpand(spacer);

                    // When ignoring, asks the console service to skip the row, marks the batch LD
                    // with no error, and saves it as an OutgoingBatch. It then reopens the window;
                    // with the error flag cleared the Resolve Data tab is gone, so the remembered
                    // tab falls back to Summary.
                    Button saveButton = UiUtils.createPrimaryButton(controller.getMessage("Save"), event -> {
                        if (ignoreRowCheckbox.getValue()) {
                            controller.getProConsoleService()
                                    .ignoreRowForBatch(batch.getBatchId(), batch.getNodeId(), data.getDataId());
                            batch.setStatus(AbstractBatch.Status.LD);
                            batch.setErrorFlag(false);
                            IOutgoingBatchService batchService = controller.getSymmetricEngine().getOutgoingBatchService();
                            batchService.updateOutgoingBatch((OutgoingBatch)batch);
                        }
                        close();
                        BatchWindow<T> window = new BatchWindow<>(controller, batch);
                        window.open();
                    });
                    // Disabled until the checkbox is ticked. The value listener below keeps the
                    // two in step, so Save is enabled exactly while ignoring is selected.
                    saveButton.setEnabled(false);
                    
                    ignoreRowCheckbox.addValueChangeListener(event -> {
                        saveButton.setEnabled(event.getValue());
                    });

                    buttonLayout.add(saveButton);
                    buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, saveButton);

                    // Data ids are unique in the list, so the first match is the only one and the
                    // loop stops there.
                    break;
                }
            }
            
        }

    }

    /**
     * Captured data comes from the database through the data service rather than from staging,
     * capped at 50000 rows.
     */
    protected void showCapturedData(VerticalLayout layout) {
        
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
     * Received data is read from the incoming staging file. readData returns an empty list when no
     * file is found, and that empty list is what shows the no-staging message.
     */
    protected void showReceivedData(VerticalLayout layout) {

        if (layout.getComponentCount() > 0) {
            return;
        }

        List<Data> dataIds = readIncomingData();
        if (dataIds.size() > 0) {
            layout.add(new BatchDataGrid(controller, batch, dataIds));
            layout.getStyle().set("padding-bottom", "0");
        } else {
            showNoStagingFile(layout);
        }

    }

    /**
     * Sent data must come from an outgoing staged file. The lookup is done first so that a missing
     * file shows the explanation instead of an empty grid.
     */
    protected void showSentData(VerticalLayout layout) {

        if (layout.getComponentCount() > 0) {
            return;
        }

        if (findStagedResource() == null) {
            showNoStagingFile(layout);
        } else {
            List<Data> dataIds = readOutgoingData();
            layout.add(new BatchDataGrid(controller, batch, dataIds));
            layout.getStyle().set("padding-bottom", "0");
        }

    }

    protected void showNoStagingFile(VerticalLayout layout) {

        layout.add(UiUtils.createSubHeader(controller, "No Staging File"));

        Label label = new Label(controller.getMessage("This batch is no longer available on disk in staging, " +
                "which can happen for any of the following reasons:\n" +
                "<ul>" +
                "<li>The staged file became too old and was removed to conserve space</li>" +
                "<li>The batch was part of an initial load, which is cleaned up immediately after loading</li>" +
                "<li>The staged file was intentionally removed</li></ul>"));
        label.setWidthFull();
        layout.addAndExpand(label);

        // Nothing on disk is left to serve, so the download button is hidden.
        downloadCsvButton.setVisible(false);

    }

    /**
     * Builds a grid with up to four rows: OLD, NEW, EXISTING (the current target row) and an
     * editable RESOLVE row. Element 0 of each row holds its type, and element i+1 holds the value
     * for columnNames[i].
     */
    protected void showIncomingBatchInErrorResolution(VerticalLayout layout,
            IncomingError error, IncomingBatch batch, String title) {

        layout.add(UiUtils.createSubHeader(controller, title));

        String[] columnNames = error.getParsedColumnNames();

        ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
        layout.add(columnVisibilityToggler);
        layout.setHorizontalComponentAlignment(FlexComponent.Alignment.END, columnVisibilityToggler);

        Grid<List<String>> dataGrid = new Grid<>();
        dataGrid.setWidthFull();
        dataGrid.setColumnReorderingAllowed(true);
        columnVisibilityToggler.addColumn(
                dataGrid.addComponentColumn(item -> {
                    Span span = new Span(item.get(0));
                    span.setHeight("26px");
                    return span;
                }).setHeader("Row Type"),
                "Row Type");
        
        // Reset on each build, so Apply reads only the fields rendered for this grid.
        resolveFields = new ArrayList<TextField>();
        for (int i = 0; i < columnNames.length; i++) {
            // Shifted by one because index 0 of each row holds the row type label.
            final Integer columnIndex = i + 1;
            columnVisibilityToggler.addColumn(
                    dataGrid.addComponentColumn(item ->  {
                        // A resolve row shorter than the column list shows empty fields; a null
                        // value shows an empty field with the placeholder "<null>".
                        if (item.get(0).equals("RESOLVE")) {
                            // A resolve row shorter than the column list shows empty fields; a
                            // null value shows an empty field with the placeholder "<null>".
                            String value = (columnIndex < item.size())
                                    ? item.get(columnIndex) : "";
                            TextField field = new TextField(null, value != null ? value : "",
                                    value != null ? "" : "<null>");
                            resolveFields.add(field);
                            return field;
                        } else {
                            return new Span(item.get(columnIndex));
                        }
                    }).setHeader(columnNames[i]),
                columnNames[i]);
        }

        List<List<String>> dataList = new ArrayList<>();

        // OLD is shown only when the error carries parsed old data, and NEW only when it carries
        // parsed row data.
        if (error.getParsedOldData() != null) {
            List<String> oldDataList = new ArrayList<>();
            Collections.addAll(oldDataList, error.getParsedOldData());
            oldDataList.add(0, "OLD");
            dataList.add(oldDataList);
        }

        if (error.getParsedRowData() != null) {
            List<String> newDataList = new ArrayList<>();
            Collections.addAll(newDataList, error.getParsedRowData());
            newDataList.add(0, "NEW");
            dataList.add(newDataList);
        }

        // To show the EXISTING row, the current target row is fetched by primary key. The key
        // values come from the error's old data, or from its row data when there is none.
        IDatabasePlatform platform = controller.getSymmetricEngine().getSymmetricDialect().getPlatform();

        String[] keyNames = error.getParsedPrimaryKeyColumnNames();
        Table targetTable = platform.getTableFromCache(error.getTargetCatalogName(),
                error.getTargetSchemaName(), error.getTargetTableName(), false);
        // Narrows the cached target table to the error's columns and keys. getObjectValues then
        // converts the data against these columns, and toMap pairs the result with columnNames by
        // position.
        targetTable = targetTable.copyAndFilterColumns(columnNames, keyNames, true);

        String[] data = error.getParsedOldData();
        if (data == null) {
            data = error.getParsedRowData();
        }

        Column[] columns = targetTable.getColumns();
        Object[] objectValues = platform.getObjectValues(
                error.getBinaryEncoding(), data, columns);
        Map<String, Object> columnDataMap = CollectionUtils
                .toMap(columnNames, objectValues);
        Column[] pkColumns = targetTable.getPrimaryKeyColumns();
        // Key values are collected in the table's primary key column order, looked up by column
        // name, and passed as the SELECT's arguments.
        Object[] args = new Object[pkColumns.length];
        for (int i = 0; i < pkColumns.length; i++) {
            args[i] = columnDataMap.get(pkColumns[i].getName());
        }

        DmlStatement sqlStatement = platform.createDmlStatement(
                DmlStatement.DmlType.SELECT, targetTable, null);
        ISqlTemplate sqlTemplate = platform.getSqlTemplate();
        Row row = sqlTemplate.queryForRow(sqlStatement.getSql(), args);

        // No EXISTING row is added when the SELECT finds nothing, for example when the target row
        // is missing.
        if (row != null) {
            List<String> existingDataList = new ArrayList<>();
            Collections.addAll(existingDataList, platform.getStringValues(
                    error.getBinaryEncoding(), columns, row, false, false));
            existingDataList.add(0, "EXISTING");
            dataList.add(existingDataList);
        }

        // add an editable row for the resolved values
        String[] resolveData = { "RESOLVE" };
        if (error.getParsedResolveData() != null) {
            resolveData = ArrayUtils.addAll(resolveData, error.getParsedResolveData());
        } else {
            resolveData = ArrayUtils.addAll(resolveData, error.getParsedRowData());
        }
        List<String> resolveDataList = Arrays.asList(resolveData);
        dataList.add(resolveDataList);

        dataGrid.setItems(dataList);
        // Sizes the grid to fit every row without scrolling, at 34 px per row plus 56 px for the
        // header. For example, 4 rows give 4*34+56 = 192px.
        dataGrid.setHeight(dataList.size() * 34 + 56 + "px");
        layout.add(dataGrid);
        
        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setSpacing(true);
        layout.add(buttonLayout);

        // add the resolve options
        Checkbox ignoreRowCheckbox = new Checkbox("Resolve by ignoring this row");
        // Starts from the ignore choice already stored on the error, so reopening the tab shows
        // the earlier decision.
        ignoreRowCheckbox.setValue(error.isResolveIgnore());
        buttonLayout.add(ignoreRowCheckbox);
        buttonLayout.addAndExpand(new Span());

        // Either stores the edited values as resolve data or marks the error to be ignored. In
        // both cases it marks the batch LD with no error flag, saves the batch and the error, and
        // reopens the window to show the new state.
        Button applyButton = UiUtils.createPrimaryButton(controller.getMessage("Apply"), event -> {
            if (!ignoreRowCheckbox.getValue()) {
                String[] resolveDataArray = new String[resolveFields.size()];
                for (int i = 0; i < resolveFields.size(); i++) {
                    TextField field = resolveFields.get(i);
                    // An empty field whose placeholder is "<null>" started out as null and was
                    // left blank, so it is stored as null. Any other field is stored as its text,
                    // even when that text is empty.
                    resolveDataArray[i] = field.isEmpty() && "<null>".equals(field.getPlaceholder())
                            ? null : field.getValue();
                }
                error.setParsedResolveData(resolveDataArray);
                error.setResolveIgnore(false);
            } else {
                error.setResolveIgnore(true);
            }
            batch.setStatus(AbstractBatch.Status.LD);
            batch.setErrorFlag(false);
            controller.getSymmetricEngine().getIncomingBatchService().updateIncomingBatch(batch);
            controller.getSymmetricEngine().getDataLoaderService().updateIncomingError(error);
            this.close();
            BatchWindow<T> window = new BatchWindow<>(controller, batch);
            window.open();
        });
        buttonLayout.add(applyButton);
        buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, applyButton);

    }

    /**
     * Two columns: status, count and size on the left; created time, updated time and the table
     * summary on the right. They are weighted 0.43 to 0.57.
     */
    protected void addBatchHeader(VerticalLayout layout) {

        HorizontalLayout headerLayout = new HorizontalLayout();
        headerLayout.setMargin(true);
        headerLayout.setWidthFull();
        headerLayout.setSpacing(true);
        layout.add(headerLayout);

        VerticalLayout verticalLayout = new VerticalLayout();
        Label statusLabel = new Label("<b>Status:</b>");
        statusLabel.setWidth("70px");
        verticalLayout.add(new HorizontalLayout(statusLabel,
                new Span(batch.getStatus().name())));
        Label countLabel = new Label("<b>Count:</b>");
        countLabel.setWidth("70px");
        verticalLayout.add(new HorizontalLayout(countLabel,
                new Span(formatRowCount(batch.getDataRowCount()))));
        Label sizeLabel = new Label("<b>Size:</b>");
        sizeLabel.setWidth("70px");
        verticalLayout.add(new HorizontalLayout(sizeLabel,
                new Span(formatBytes(batch.getByteCount()))));
        headerLayout.add(verticalLayout);
        headerLayout.setFlexGrow(0.43f, verticalLayout);
        
        VerticalLayout verticalLayout2 = new VerticalLayout();
        Label createdLabel = new Label("<b>Created:</b>");
        createdLabel.setWidth("70px");
        // Shows the absolute time and, in italics, how long ago it was, measured from the current
        // clock. For example, a batch created 185000 ms ago shows "(3 min 5 sec ago)".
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

    protected void addSqlErrorHeader(VerticalLayout layout) {

        HorizontalLayout sqlHeader = new HorizontalLayout();
        Label sqlCodeLabel = new Label("<b>SQL Code:</b>");
        sqlHeader.add(sqlCodeLabel);
        sqlHeader.add(new Span(String.valueOf(batch.getSqlCode())));
        sqlHeader.add(new Span());
        Label sqlStateLabel = new Label("<b>SQL State:</b>");
        sqlHeader.add(sqlStateLabel);
        sqlHeader.add(new Span(StringUtils.isBlank(batch.getSqlState())
        ? "<none>" : batch.getSqlState()));
        sqlHeader.setSpacing(true);
        layout.add(sqlHeader);

        HorizontalLayout sqlMessage = new HorizontalLayout();
        Label errorLabel = new Label("<b>Error Message:</b>");
        errorLabel.setClassName("marked");
        errorLabel.setWidth("100px");
        sqlMessage.add(errorLabel);
        Span errorMessage = new Span(StringUtils.isBlank(batch.getSqlMessage())
                ? "<none>" : batch.getSqlMessage());
        errorMessage.setClassName("marked");
        sqlMessage.addAndExpand(errorMessage);
        sqlMessage.setSpacing(true);
        layout.add(sqlMessage);

    }

    /**
     * The download file name is the batch id left-padded to ten digits; for example, batch 4521
     * becomes "0000004521.csv". Outgoing batches are re-extracted live, while incoming batches are
     * served from their staged file.
     */
    private StreamResource createResource() {
        return new StreamResource(
                StringUtils.leftPad(Long.toString(batch.getBatchId()), 10, "0") + ".csv",
                (InputStreamFactory) () -> {
            if (batch instanceof OutgoingBatch) {
                try {
                    // Extraction writes into a pipe on its own thread while the returned input
                    // stream is read by the response. Closing the writer at the end of the try
                    // block closes the pipe, which ends the download.
                    PipedOutputStream out = new PipedOutputStream();
                    PipedInputStream in = new PipedInputStream(out);
                    Thread thread = new Thread("gui-batch-window") {
                        @Override
                        public void run() {
                            try (PrintWriter writer = new PrintWriter(out)) {
                                controller.getSymmetricEngine().getDataExtractorService().
                                extractOnlyOutgoingBatch(
                                        batch.getNodeId(), batch.getBatchId(), writer);
                            }
                        }
                    };
                    thread.start();
                    // Returned right away; reads block until the extraction thread writes data or
                    // closes the pipe.
                    return in;
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            } else {
                // The incoming staged file is found by path, "incoming/<node id>/<ten-digit padded
                // batch id>".
                String filePath = "incoming/" + batch.getNodeId() + "/"
                        + StringUtils.leftPad(String.valueOf(batch.getBatchId()), 10, '0');
                IStagedResource resource = controller.getSymmetricEngine().getStagingManager().find(filePath);
                if (resource != null && resource.exists()) {
                    return resource.getInputStream();
                } else {
                    CommonUiUtils.notifyError("File not found");
                    // After showing the "File not found" notification, the factory returns null
                    // instead of a stream.
                    return null;
                }
            }
        });

    }

    /**
     * Re-reads the outgoing batch, deletes its staged file, runs extraction again into a
     * NullWriter that discards the written output, then reopens the window on the Sent Data tab.
     * If no outgoing record is found, the window just closes.
     */
    protected void reloadBatch() {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        IOutgoingBatchService outgoingBatchService = engine.getOutgoingBatchService();
        IDataExtractorService dataExtractorService = engine.getDataExtractorService();

        long batchId = batch.getBatchId();
        String nodeId = batch.getNodeId();
        // This local shadows the field, so the reopened window gets the freshly read record while
        // this.batch is left unchanged.
        OutgoingBatch batch = outgoingBatchService.findOutgoingBatch(batchId, nodeId);
        if (batch != null) {
            IStagedResource resource = engine.getStagingManager().find(
                    "outgoing", batch.getStagedLocation(), batch.getBatchId());
            if (resource != null) {
                resource.delete();
            }

            if (batch instanceof OutgoingBatch) {
                dataExtractorService.extractOnlyOutgoingBatch(nodeId, batchId, new NullWriter());
            }
        }
        this.close();
        if (batch == null) {
            return;
        }
        BatchWindow<T> window = new BatchWindow<T>(controller, batch);
        window.open();
        // Called after open so the new window switches from its remembered tab to Sent Data.
        window.selectSentTab();
    }

    /**
     * Always consults the outgoing batch record and the "outgoing" staging area for this batch id
     * and node, whichever direction the batch has. It returns null when there is no record or no
     * staged resource, and does not check that the file exists.
     */
    protected IStagedResource findStagedResource() {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        IOutgoingBatchService outgoingBatchService = controller.getSymmetricEngine().getOutgoingBatchService();

        OutgoingBatch batch = outgoingBatchService.findOutgoingBatch(this.batch.getBatchId(), this.batch.getNodeId());
        if (batch != null) {
            IStagedResource resource = engine.getStagingManager().find(
                    "outgoing", batch.getStagedLocation(), batch.getBatchId());
            if (resource != null) {
                return resource;
            }
        }
        return null;
    }

    protected ProtocolDataReader createOutgoingReader() {

        IStagedResource resource = findStagedResource();

        // Unlike findStagedResource, this also checks that the file exists; without one the reader
        // is null and readData yields an empty list.
        if (resource != null && resource.exists()) {
            return new ProtocolDataReader(Batch.BatchType.EXTRACT, batch.getNodeId(), resource);
        }
        return null;
    }

    protected List<Data> readOutgoingData() {

        ProtocolDataReader reader = createOutgoingReader();
        return readData(reader);

    }

    /**
     * Turns a staged protocol stream into display rows. Each Table read sets sourceTable, and each
     * CsvData row after it becomes a Data tied to that table. A null reader gives an empty list,
     * and the finally block closes the reader even when reading throws.
     */
    protected List<Data> readData(ProtocolDataReader reader) {

        List<Data> data = new ArrayList<>();
        int count = 1;

        try {

            if (reader != null) {
                reader.open(new DataContext());
                // nextBatch is called once, so only the rows of the first batch in the file are
                // read.
                Batch objBatch = reader.nextBatch();

                Object obj = reader.readNext();
                while (obj != null) {
                    if (obj instanceof Table) {
                        sourceTable = (Table)obj;
                    } else if (obj instanceof CsvData) {
                        CsvData objData = (CsvData)obj;

                        Data d = new Data();
                        d.putAttribute("channelId", objBatch.getChannelId());
                        d.setDataEventType(objData.getDataEventType());
                        d.putParsedData("rowData", objData.getParsedData("rowData"));
                        d.putParsedData("pkData", objData.getParsedData("pkData"));
                        d.putParsedData("oldData", objData.getParsedData("oldData"));

                        // The trigger history is built from the current table's name and its
                        // comma-joined key and column names, so the grid can label the parsed
                        // values.
                        TriggerHistory hist = new TriggerHistory(sourceTable.getName(),
                                StringUtils.join(sourceTable.getPrimaryKeyColumnNames(), ','),
                                StringUtils.join(sourceTable.getColumnNames(), ','));
                        d.setTriggerHistory(hist);
                        d.setTableName(sourceTable.getName());
                        d.setChannelId(objBatch.getChannelId());
                        // Ids are positions in the file, starting at 1, not real data ids; for
                        // example, the third row read gets id 3.
                        d.setDataId(count);
                        d.setCreateTime((Date)objData.getAttribute("createTime"));

                        count++;

                        data.add(d);
                    }
                    obj = reader.readNext();
                }
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        return data;

    }

    /**
     * Looks up the incoming staged file by node and batch id. The reader is created without
     * checking that the file exists.
     */
    protected ProtocolDataReader createIncomingReader() {
        ISymmetricEngine engine = controller.getSymmetricEngine();

        IStagedResource resource = engine.getStagingManager().find(
                "incoming",
                batch.getNodeId(), batch.getBatchId());
        if (resource != null) {
            return new ProtocolDataReader(Batch.BatchType.LOAD, batch.getNodeId(), resource);
        }
        return null;

    }

    protected List<Data> readIncomingData() {

        ProtocolDataReader reader = createIncomingReader();
        return readData(reader);

    }

    /**
     * The refresh button is shown only for outgoing batches on the Sent Data tab (tag 3), and is
     * enabled there only for batches that are not loads. Every other tab both hides and disables
     * it.
     */
    protected void updateRefreshButton() {
        VerticalLayout layout = (VerticalLayout)tabSheet.getSelectedTab().getComponent();
        if (batch instanceof OutgoingBatch && ComponentUtil.getData(layout, "data").equals(3)) {
            if (!batch.isLoadFlag()) {
                refreshButton.setEnabled(true);
            }
            refreshButton.setVisible(true);
        } else {
            refreshButton.setEnabled(false);
            refreshButton.setVisible(false);
        }
    }

    /**
     * Formats with decimal units in steps of 1000. For example, 999 gives "999 B". For 1500000,
     * log(1500000)/log(1000) is about 2.06, so exp is 2, the prefix is 'M', and the result is "1.5
     * MB".
     */
    protected String formatBytes(long bytes) {
        boolean si = true;
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // exp picks the largest power of the unit not above bytes; exp-1 then indexes the prefix
        // string, starting with 'k' for exp 1.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Picks a format by size band, for example 750 gives "750 ms", 2500 gives "2.50 sec", 7400
     * gives "7.4 sec" and 125000 gives "2 min 5 sec". Months are counted as 30 days, so 65 days
     * gives "2 months 5 days".
     */
    protected String formatDuration(long millis) {
        String duration = null;

        if (millis < 1000) {
            duration = millis + " ms";
        } else if (millis < 5000) {
            DecimalFormat df = new DecimalFormat("0.00");
            duration = (df.format(millis/1000f) + " sec");
        } else if (millis < 10000) {
            DecimalFormat df = new DecimalFormat("0.0");
            duration = (df.format(millis/1000f) + " sec");
        } else if (millis < 60000) {
            duration = DurationFormatUtils.formatDuration(millis, "s' sec'");
        } else if (millis < 3600000) {
            duration = DurationFormatUtils.formatDuration(millis, "m' min 's' sec'");
        } else if (millis < 86400000) {
            duration = DurationFormatUtils.formatDuration(millis, "H' hrs 'm' min'");
        } else if (millis < 2592000000l) {
            duration = DurationFormatUtils.formatDuration(millis, "d' days 'H' hrs'");
        } else {
            duration = (millis / 2592000000l) + " months "
                    + ((millis % 2592000000l) / 86400000) + " days";
        }

        // Drops units that come out as zero after a larger unit. For example, 60000 gives "1 min 0
        // sec", which becomes "1 min". The leading space means only a unit that follows another
        // unit is matched.
        duration = StringUtils.replaceOnce(duration, " 0 sec", "");
        duration = StringUtils.replaceOnce(duration, " 0 min", "");
        duration = StringUtils.replaceOnce(duration, " 0 hrs", "");
        duration = StringUtils.replaceOnce(duration, " 0 days", "");
        duration = StringUtils.replaceOnce(duration, " 0 months", "");

        // Singular forms after a larger unit. For example, 3 days and 1 hour gives "3 days 1 hrs",
        // which becomes "3 days 1 hr".
        duration = StringUtils.replaceOnce(duration, " 1 hrs", " 1 hr");
        duration = StringUtils.replaceOnce(duration, " 1 days", " 1 day");
        duration = StringUtils.replaceOnce(duration, " 1 months", " 1 month");

        return duration.trim();

    }

    /**
     * Exactly 1 gives "1 row". Other counts are grouped with commas and pluralized, so 0 gives "0
     * rows" and 1234567 gives "1,234,567 rows".
     */
    protected String formatRowCount(long rows) {
        if (rows == 1) {
            return "1 row";
        }
        DecimalFormat df = new DecimalFormat("###,###,###,###,###");
        return df.format(rows) + " rows";
    }

    /**
     * Zero rows or zero millis give "0 rows/s", which also avoids dividing by zero. Rates under 10
     * keep one decimal, so 15 rows in 3000 ms gives "5.0 rows/s". Higher rates are grouped whole
     * numbers, so 500 rows in 2000 ms gives "250 rows/s".
     */
    protected String formatRowsPerSecond(long rows, long millis) {

        if (rows == 0 || millis == 0) {
            return "0 rows/s";
        }

        double rowsPerSec = rows / (millis / 1000f);
        DecimalFormat df = null;
        if (rowsPerSec < 10) {
            df = new DecimalFormat("0.0");
        } else {
            df = new DecimalFormat("###,###,###,###");
        }
        return df.format(rowsPerSec) + " rows/s";

    }

    protected String formatDate(Date date) {
        // FastDateFormat instances are cached and thread-safe, so fetching one per call costs
        // little.
        return FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss").format(date);
    }

}
