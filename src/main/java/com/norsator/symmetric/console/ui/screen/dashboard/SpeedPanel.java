/*
 * Shows a dashboard panel of four half-donut gauges with text labels giving outgoing and incoming
 * sync rates, in rows per second and megabytes per second. refreshData computes the four rates
 * into integer fields, and refreshUI then writes them into the labels and rebuilds each gauge's
 * two-slice dataset, so refreshData must run first for the display to show fresh values. An
 * "Active" checkbox switches the source. When checked, rates come from the engine's process infos
 * and byte rates stay at zero. When unchecked, rates come from OK batch summaries on the channels
 * the console displays. Toggling the checkbox runs both refresh steps at once.
 */
package com.norsator.symmetric.console.ui.screen.dashboard;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.IncomingBatchSummary;
import org.norsator.symmetric.model.OutgoingBatchSummary;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessType;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.addons.chartjs.ChartJs;
import org.vaadin.addons.chartjs.config.DonutChartConfig;
import org.vaadin.addons.chartjs.data.PieDataset;

public class SpeedPanel extends AbstractDashboardPanel {

    final Logger log = LoggerFactory.getLogger(getClass());

    private Label outRowsPerSecondLabel = new Label();
    private Label outBytesPerSecondLabel = new Label();
    private Label inRowsPerSecondLabel = new Label();
    private Label inBytesPerSecondLabel = new Label();

    /**
     * Rates in rows per second or megabytes per second, written by refreshData and clearData and
     * read by refreshUI; in active mode a failed calculation stores -1.
     */
    private Integer outRowsPerSecond = 100;
    private Integer outBytesPerSecond = 0;
    private Integer inRowsPerSecond = 0;
    private Integer inBytesPerSecond = 0;

    private Checkbox activeOnly;

    /**
     * Copy of the checkbox value, set in the constructor before any refresh so that refreshData
     * can unbox it; refreshData branches on this flag, while refreshUI reads the checkbox itself.
     */
    private Boolean activeOnlyFlag;
    
    /**
     * Full-scale values for the gauges: a rate at or above these fills the whole arc (see
     * refreshDataSet).
     */
    private static final int MAX_ROWS_SEC = 2500;
    private static final int MAX_MBPS_SEC = 250;

    /**
     * These initial charts are replaced by buildCharts in the constructor; each dataset stays
     * attached to the chart built from it, so refreshDataSet can change the chart's data through
     * it.
     */
    ChartJs outRowsChart = new ChartJs();
    PieDataset outRowsDataSet = new PieDataset();
    ChartJs outMbsChart = new ChartJs();
    PieDataset outMbsDataSet = new PieDataset();
    ChartJs inRowsChart = new ChartJs();
    PieDataset inRowsDataSet = new PieDataset();
    ChartJs inMbsChart = new ChartJs();
    PieDataset inMbsDataSet = new PieDataset();
    
    private static final long serialVersionUID = 1L;

    public SpeedPanel(final IUIController controller) {
        super("Speed", controller);

        content.setSpacing(false);
        HorizontalLayout header = new HorizontalLayout();
        activeOnly = new Checkbox("Active");
        activeOnly.addClassName("info-header-summary");
        // Keeps the flag in step with the box, then recomputes the rates from the controller's
        // engine and redraws immediately.
        activeOnly.addValueChangeListener(event -> {
            activeOnlyFlag = event.getValue();
            refreshData(controller.getSymmetricEngine());
            refreshUI();
        });
        activeOnlyFlag = activeOnly.getValue();

        HorizontalLayout headerLayout = buildHeader("Speed", new Span("Rate of sync"),
                new Icon(VaadinIcon.DASHBOARD));
        header.addAndExpand(headerLayout);
        header.add(activeOnly);
        header.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, activeOnly);
        content.add(header);
        // Must run before the chart rows below are built, because it replaces the chart fields
        // those layouts take.
        buildCharts();

        VerticalLayout verticalLayout = new VerticalLayout();
        verticalLayout.setPadding(false);
        verticalLayout.setSpacing(false);
        verticalLayout.setSizeFull();

        outRowsPerSecondLabel.addClassName("speed-label");
        outBytesPerSecondLabel.addClassName("speed-label");
        inRowsPerSecondLabel.addClassName("speed-label");
        inBytesPerSecondLabel.addClassName("speed-label");

        Span outgoingSpan = new Span("Outgoing");
        outgoingSpan.addClassName("speed-header");
        outgoingSpan.setWidthFull();
        Span incomingSpan = new Span("Incoming");
        incomingSpan.addClassName("speed-header");
        incomingSpan.setWidthFull();
        
        // Layout order is the Outgoing heading, its two gauges and their two labels, then the same
        // three parts for Incoming.
        verticalLayout.add(outgoingSpan);
        HorizontalLayout outCharts = new HorizontalLayout(outRowsChart, outMbsChart);
        outCharts.addClassName("speed-horizontal");
        HorizontalLayout outNums = new HorizontalLayout(outRowsPerSecondLabel, outBytesPerSecondLabel);
        outNums.addClassName("speed-horizontal");
        verticalLayout.add(outCharts, outNums, incomingSpan);

        HorizontalLayout inCharts = new HorizontalLayout(inRowsChart, inMbsChart);
        inCharts.addClassName("speed-horizontal");
        HorizontalLayout inNums = new HorizontalLayout(inRowsPerSecondLabel, inBytesPerSecondLabel);
        inNums.addClassName("speed-horizontal");
        verticalLayout.add(inCharts, inNums);

        content.add(verticalLayout);
        content.expand(verticalLayout);
    }

    @Override
    public void clearData() {
        // Resets all four rates to zero; nothing is redrawn until refreshUI runs.
        outRowsPerSecond = 0;
        outBytesPerSecond = 0;
        inRowsPerSecond = 0;
        inBytesPerSecond = 0;
    }

    @Override
    public void refreshData(ISymmetricEngine engine) {
        
        // Accumulators; the *TotalSeconds ones are summed from millisecond totals, and they and
        // the byte totals are used only in the batch-summary branch.
        double outTotalRows = 0;
        double outTotalSeconds = 0;
        double outTotalBytes = 0;

        double inTotalRows = 0;
        double inTotalSeconds = 0;
        double inTotalBytes = 0;
        
        if (activeOnlyFlag) {            
            long processingOutTime = 0;
            long processingInTime = 0;
            // Sums row counts and elapsed milliseconds over processes whose status is not OK and
            // that have at least one row; pull-handler and push-job extract or transfer types
            // count as outgoing, pull-job and push-handler load or transfer types as incoming, and
            // any other type is ignored.
            for (ProcessInfo processInfo : controller.getSymmetricEngine().getStatisticManager().getProcessInfos()) {
                if (processInfo.getStatus() != ProcessInfo.ProcessStatus.OK) {
                    if (processInfo.getProcessType() == ProcessType.PULL_HANDLER_EXTRACT || 
                            processInfo.getProcessType() == ProcessType.PULL_HANDLER_TRANSFER || 
                            processInfo.getProcessType() == ProcessType.PUSH_JOB_EXTRACT ||
                            processInfo.getProcessType() == ProcessType.PUSH_JOB_TRANSFER) {
                        if (processInfo.getTotalDataCount() > 0) {
                            outTotalRows += processInfo.getTotalDataCount();
                            Date endDate = processInfo.getEndTime();
                            // A process without an end time is timed up to now, so a running
                            // process contributes its elapsed time so far.
                            if (endDate == null){
                                endDate = new Date();
                            }
                            processingOutTime += (endDate.getTime()-processInfo.getStartTime().getTime());
                        }
                    } else if (processInfo.getProcessType() == ProcessType.PULL_JOB_LOAD ||
                            processInfo.getProcessType() == ProcessType.PULL_JOB_TRANSFER ||
                            processInfo.getProcessType() == ProcessType.PUSH_HANDLER_LOAD || 
                            processInfo.getProcessType() == ProcessType.PUSH_HANDLER_TRANSFER) {
                        if (processInfo.getTotalDataCount() > 0) {
                            inTotalRows += processInfo.getTotalDataCount();
                            Date endDate = processInfo.getEndTime();
                            if (endDate == null){
                                endDate = new Date();
                            }
                            processingInTime += (endDate.getTime()-(processInfo.getStartTime().getTime()));
                        }
                    }
                }
            }

            // Rows per millisecond times 1000, with both steps rounded half-up to two significant
            // digits. Example: 1,234 rows over 5,000 ms gives 0.2468, rounded to 0.25, times 1000
            // gives 250; 12,345 rows over 1,000 ms gives 12.345, then 12, then 12,000. Zero time
            // yields 0 without dividing, and any exception is logged and stored as -1.
            try {
                BigDecimal count = new BigDecimal(outTotalRows);
                BigDecimal processingTime = new BigDecimal(processingOutTime);
                MathContext mc = new MathContext(2, RoundingMode.HALF_UP);
                outRowsPerSecond = processingTime.intValue() == 0 ? 0 : count.divide(processingTime, mc)
                        .multiply(new BigDecimal(1000), mc)
                        .intValue();
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                outRowsPerSecond = -1;
            }
            
            // Same calculation as above, applied to the incoming totals.
            try {
                BigDecimal count = new BigDecimal(inTotalRows);
                BigDecimal processingTime = new BigDecimal(processingInTime);
                MathContext mc = new MathContext(2, RoundingMode.HALF_UP);
                inRowsPerSecond = processingTime.intValue() == 0 ? 0 : count.divide(processingTime, mc)
                        .multiply(new BigDecimal(1000), mc)
                        .intValue();
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                inRowsPerSecond = -1;
            }
            
            // Process infos give no byte counts here, so the byte rates are zeroed and refreshUI
            // shows dashes for them.
            inBytesPerSecond = 0;
            outBytesPerSecond = 0;
            
        } else {
            // Summaries of batches with status OK, each tagged with a channel and carrying a data
            // count, total milliseconds and total bytes.
            List<OutgoingBatchSummary> outgoingBatches = controller.getSymmetricEngine()
                    .getOutgoingBatchService().findOutgoingBatchSummaryByChannel(AbstractBatch.Status.OK);
            List<IncomingBatchSummary> incomingBatches = controller.getSymmetricEngine()
                    .getIncomingBatchService().findIncomingBatchSummaryByChannel(AbstractBatch.Status.OK);
        
            // Copied into sets for lookups; only summaries on these console display channels are
            // added to the totals.
            Set<String> outDisplayChannels = new HashSet<>(UiUtils.getConsoleDisplayChannelIds(controller.getSymmetricEngine(),
                    UiUtils.RequestedActiveChannelType.OUTGOING));

            Set<String> inDisplayChannels = new HashSet<>(UiUtils.getConsoleDisplayChannelIds(controller.getSymmetricEngine(),
                    UiUtils.RequestedActiveChannelType.INCOMING));
            
            for (OutgoingBatchSummary obs : outgoingBatches) {
                if (outDisplayChannels.contains(obs.getChannel())) {
                    outTotalRows += obs.getDataCount();
                    outTotalSeconds += obs.getTotalMillis();
                    outTotalBytes += obs.getTotalBytes();
                }
            }
            for (IncomingBatchSummary ibs : incomingBatches) {
                if (inDisplayChannels.contains(ibs.getChannel())) {
                    inTotalRows += ibs.getDataCount();
                    inTotalSeconds += ibs.getTotalMillis();
                    inTotalBytes += ibs.getTotalBytes();
                }
            }
            // Rows divided by seconds, truncated toward zero by the int cast: 5,000 rows over
            // 2,500 ms gives 2,000. With zero total time, the double division gives NaN for zero
            // rows, which casts to 0, or infinity otherwise, which casts to Integer.MAX_VALUE.
            outRowsPerSecond = (int) (outTotalRows / (outTotalSeconds / 1000d));
            // Bytes are divided by 1024 twice first, giving megabytes. For 20,971,520 bytes over
            // 10,000 ms, this gives 20 / 10 = 2.
            outBytesPerSecond = (int) ((outTotalBytes / 1024d / 1024d) / (outTotalSeconds / 1000));
            // Incoming rows per second, computed as on the outgoing side; the divisor 1000 is an
            // int here, but the sum is a double, so the division is still floating-point.
            inRowsPerSecond = (int) (inTotalRows / (inTotalSeconds / 1000));
            inBytesPerSecond = (int) ((inTotalBytes / 1024d / 1024d) / (inTotalSeconds / 1000));
        }
        
    }

    @Override
    public void refreshUI() {
        // In active mode the byte rates always show dashes, and a zero row rate also shows dashes,
        // because zero is the value stored when no processing time was measured.
        if (activeOnly.getValue()) {
            inBytesPerSecondLabel.setText("- - <span class='speed-unit'>MB/Sec</span>");
            outBytesPerSecondLabel.setText("- - <span class='speed-unit'>MB/Sec</span>");
            if (outRowsPerSecond == 0) {
                outRowsPerSecondLabel.setText("- - <span class='speed-unit'>Rows/Sec</span>");
            } else {
                outRowsPerSecondLabel.setText(outRowsPerSecond + " <span class='speed-unit'>Rows/Sec</span>");
            }
            if (inRowsPerSecond == 0) {
                inRowsPerSecondLabel.setText("- - <span class='speed-unit'>Rows/Sec</span>");
            } else {
                inRowsPerSecondLabel.setText(inRowsPerSecond + " <span class='speed-unit'>Rows/Sec</span>");
            }
            
        } else {
            outRowsPerSecondLabel.setText(outRowsPerSecond + " <span class='speed-unit'>Rows/Sec</span>");
            inRowsPerSecondLabel.setText(inRowsPerSecond + " <span class='speed-unit'>Rows/Sec</span>");
            inBytesPerSecondLabel.setText(inBytesPerSecond + " <span class='speed-unit'>MB/Sec</span>");
            outBytesPerSecondLabel.setText(outBytesPerSecond + " <span class='speed-unit'>MB/Sec</span>");
        }
        // Each gauge's dataset is refilled and its chart redrawn; row gauges scale to MAX_ROWS_SEC
        // and megabyte gauges to MAX_MBPS_SEC.
        refreshDataSet(outRowsDataSet, true,  outRowsPerSecond, outRowsChart);
        refreshDataSet(outMbsDataSet, false,  outBytesPerSecond, outMbsChart);
        refreshDataSet(inRowsDataSet, true,  inRowsPerSecond, inRowsChart);
        refreshDataSet(inMbsDataSet, false,  inBytesPerSecond, inMbsChart);
    }
    
    /**
     * Refills a two-slice gauge. The first slice is the rate and the second is the remainder up to
     * the maximum, clamped at zero so that a rate over the maximum fills the arc. Example: 600
     * rows/sec gives slices 600 and 1,900, while 3,000 gives 3,000 and 0.
     */
    protected void refreshDataSet(PieDataset dataSet, boolean rows, Integer rowsPerSecond, ChartJs chart) {
        // The dataset is cleared in place, so the object attached to the chart config stays the
        // same; the null check skips clearing a dataset that has never had data.
        if (dataSet.getData() != null) {
            dataSet.getData().clear();
        }
        
        int max = rows ? MAX_ROWS_SEC : MAX_MBPS_SEC;
        int diff = max - rowsPerSecond;
        dataSet.addData(rowsPerSecond);
        dataSet.addData(diff < 0 ? 0 : diff);
        chart.update();
    }

    /**
     * Builds one chart per dataset and stores it in the fields the constructor then places in its
     * layouts; the titles given here are set but hidden by setupChart's options.
     */
    protected void buildCharts() {

        // outgoing rows per second
        outRowsChart = setupChart(outRowsDataSet, "Rows/S");
        outMbsChart = setupChart(outMbsDataSet, "Mbps");
        
        inRowsChart = setupChart(inRowsDataSet, "Rows/S");
        inMbsChart = setupChart(inMbsDataSet, "Mbps");
    }

    /**
     * Configures a half-donut gauge around the given dataset. A rotation and circumference of PI
     * draw a semicircle; legend, title and tooltips are hidden; animation is off, so each update
     * redraws at once. The two labels and colours match the value slice (green) and the remainder
     * slice (light gray) that refreshDataSet writes.
     */
    protected ChartJs setupChart(PieDataset dataSet, String text) {
        DonutChartConfig config = new DonutChartConfig();
        config.data().labels("rate", "").addDataset(dataSet).and();

        config.options().legend().display(false).and().rotation(Math.PI).circumference(Math.PI).tooltips().enabled(false).and().title()
                .display(false).text(text).and().animation().animateScale(false).animateRotate(false).duration(0).and().cutoutPercentage(15)
                .maintainAspectRatio(false).responsive(true).done();

        String[] colors = { "#81C784", "#f2f2f2" };
        dataSet.backgroundColor(colors);
        dataSet.borderColor("#c4c4c4", "#c4c4c4");
        dataSet.borderWidth(1, 1);

        return new ChartJs(config);
    }

}
