/*
 * Shows a dialog summarising replication traffic between the local node and one other node, on an
 * Outgoing tab and an Incoming tab. Each tab is filled by asking the engine's batch services for
 * OK-status batch summaries of the viewed node and passing the first summary to showBatchTab.
 * showBatchTab rebuilds the tab as header fields, a donut chart of row events and a bar chart of
 * time per stage. The outgoing tab is drawn once during construction, and each later tab change
 * queries again and redraws the selected tab. The remaining helpers turn counts, byte sizes, rates
 * and durations into display text.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UIWindow;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.tabs.Tabs;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.BatchSummary;
import org.norsator.symmetric.model.IncomingBatchSummary;
import org.norsator.symmetric.model.OutgoingBatchSummary;
import org.norsator.vaadin.ui.common.Label;
import org.norsator.vaadin.ui.common.TabSheet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.addons.chartjs.ChartJs;
import org.vaadin.addons.chartjs.config.BarChartConfig;
import org.vaadin.addons.chartjs.config.DonutChartConfig;
import org.vaadin.addons.chartjs.data.BarDataset;
import org.vaadin.addons.chartjs.data.PieDataset;

public class NodeWindow extends UIWindow {

    private static final long serialVersionUID = 1L;
    
    /**
     * Kept as a field so the tab selection methods can reach the sheet after construction.
     */
    private TabSheet tabs;

    final Logger logger = LoggerFactory.getLogger(getClass());

    public NodeWindow(final IUIController controller, String nodeId) {
        super(controller, "Node Summary");

        // "-1" is replaced by the localized "Unrouted" text for the headers below, while the
        // batch queries keep the original id.
        final String queryNodeId = nodeId;
        if (nodeId.equals("-1")) {
            nodeId = controller.getMessage("Unrouted");
        }
        // The lambdas below need an effectively final copy, because nodeId may have been
        // reassigned above.
        final String viewingNodeId = nodeId;
        setWidth("80%");
        setHeight("80%");
        setResizable(true);
        setCloseOnEsc(true);
        setCloseOnOutsideClick(true);

        VerticalLayout mainLayout = new VerticalLayout();
        mainLayout.setWidthFull();
        mainLayout.setClassName("dialog-content");
        addAndExpand(mainLayout);

        tabs = new TabSheet();
        tabs.setSizeFull();
        
        // The "data" value tells the tab change listener which summary to show
        final VerticalLayout outgoingLayout = new VerticalLayout();
        ComponentUtil.setData(outgoingLayout, "data", 1);
        outgoingLayout.setSpacing(true);
        outgoingLayout.setClassName("dialog-content");
        
        final VerticalLayout incomingLayout = new VerticalLayout();
        ComponentUtil.setData(incomingLayout, "data", 2);
        incomingLayout.setClassName("dialog-content");
        incomingLayout.setSizeFull();
        
        tabs.add(outgoingLayout, "Outgoing");
        tabs.add(incomingLayout, "Incoming");
        
        // The intersection cast makes the lambda Serializable, as Vaadin components may be
        // serialized with the session. Each selection runs a fresh query, so switching back to a
        // tab shows current figures rather than cached ones. Outgoing shows the local identity as
        // source and the viewed node as target, and Incoming swaps the two.
        tabs.addSelectedTabChangeListener((ComponentEventListener<Tabs.SelectedChangeEvent> & Serializable) event -> {
            final VerticalLayout layout = (VerticalLayout) tabs.getSelectedTab().getComponent();
            final Object data = ComponentUtil.getData(layout, "data");
            if (data.equals(1)) {
                showBatchTab(outgoingLayout, refreshOutgoing(queryNodeId),
                        controller.getSymmetricEngine().getNodeService().getCachedIdentity().getNodeId(), viewingNodeId);
            } else if (data.equals(2)) {
                showBatchTab(incomingLayout, refreshIncoming(queryNodeId),
                        viewingNodeId, controller.getSymmetricEngine().getNodeService().getCachedIdentity().getNodeId());
            }
        });
        // The outgoing tab is filled directly at the end of the constructor, while the incoming
        // tab stays empty until it is selected.
        mainLayout.addAndExpand(tabs);

        Button closeButton = UiUtils.createPrimaryButton(controller.getMessage("Close"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
        	close();
        });
        getFooter().add(closeButton);
        
        Shortcuts.addShortcutListener(this, (com.vaadin.flow.server.Command & Serializable) () -> {
        	close();
        }, Key.ESCAPE);       

        showBatchTab(outgoingLayout, refreshOutgoing(queryNodeId),
                controller.getSymmetricEngine().getNodeService().getCachedIdentity().getNodeId(),
                viewingNodeId);

    }

    public void selectCapturedDataTab() {
        tabs.setSelectedTab(1);
    }

    public void selectSentDataTab() {
        tabs.setSelectedTab(2);
    }

    public void setSelectedTab(int tab) {
        tabs.setSelectedTab(tab);
    }

    /**
     * Only batches with status OK are counted, and only the first summary in the list is used.
     * When nothing comes back, an empty BatchSummary is returned so showBatchTab still renders,
     * with zero counts and "NA" for the last batch.
     */
    protected BatchSummary refreshOutgoing(String viewingNodeId) {
        List<OutgoingBatchSummary> outgoingSummary = controller.getSymmetricEngine()
                .getOutgoingBatchService()
                .findOutgoingBatchSummaryByNode(viewingNodeId, null,
                        new AbstractBatch.Status[] { AbstractBatch.Status.OK });
        if (outgoingSummary != null && outgoingSummary.size() > 0) {
            return outgoingSummary.get(0);
        } else {
            return new BatchSummary();
        }
    }

    /**
     * Mirrors refreshOutgoing against the incoming batch service, with the same OK-only filter and
     * the same empty-summary fallback.
     */
    protected BatchSummary refreshIncoming(String viewingNodeId) {
        List<IncomingBatchSummary> incomingSummary = controller.getSymmetricEngine()
                .getIncomingBatchService()
                .findIncomingBatchSummaryByNode(viewingNodeId, null,
                        new AbstractBatch.Status[] { AbstractBatch.Status.OK });
        if (incomingSummary != null && incomingSummary.size() > 0) {
            return incomingSummary.get(0);
        } else {
            return new BatchSummary();
        }
    }

    protected void showBatchTab(VerticalLayout layout, BatchSummary summary, String source,
            String target) {
        // Clearing first means a redraw on a tab change replaces the old contents instead of
        // stacking a second copy below them.
        layout.removeAll();

        HorizontalLayout headerLayout = new HorizontalLayout();
        headerLayout.setMargin(true);
        headerLayout.setWidthFull();
        headerLayout.setSpacing(true);
        layout.add(headerLayout);

        VerticalLayout verticalLayout = new VerticalLayout();
        Label sourceNodeLabel = new Label("<b>Source Node:</b>");
        sourceNodeLabel.setWidth("110px");
        verticalLayout.add(new HorizontalLayout(sourceNodeLabel, new Span(source)));
        Label batchesSentLabel = new Label("<b>Batches Sent:</b>");
        batchesSentLabel.setWidth("110px");
        verticalLayout.add(new HorizontalLayout(batchesSentLabel, new Span(formatBatches(summary.getBatchCount()))));
        Label lastBatchLabel = new Label("<b>Last Batch:</b>");
        lastBatchLabel.setWidth("110px");
        // A batch time from 90 seconds ago renders as the formatted date followed by "(1 min 30
        // sec ago)" in italics. The markup is why this value goes into a Label, while the plain
        // values use Span.
        String lastBatch = summary.getLastBatchUpdateTime() == null
                ? "NA"
                : formatDate(summary.getLastBatchUpdateTime()) + " <i>("
                        + formatDuration(System.currentTimeMillis() - summary
                                .getLastBatchUpdateTime().getTime())
                        + " ago)</i>";
        verticalLayout.add(new HorizontalLayout(lastBatchLabel, new Label(lastBatch)));
        Label rowsSyncedLabel = new Label("<b>Rows Synced:</b>");
        rowsSyncedLabel.setWidth("110px");
        verticalLayout.add(new HorizontalLayout(rowsSyncedLabel, new Span(formatRows(summary.getDataCount()))));
        
        headerLayout.add(verticalLayout);
        // The two header columns split the spare width roughly 43 to 57.
        headerLayout.setFlexGrow(0.43f, verticalLayout);

        VerticalLayout verticalLayout2 = new VerticalLayout();
        Label targetNodeLabel = new Label("<b>Target Node:</b>");
        targetNodeLabel.setWidth("110px");
        verticalLayout2.add(new HorizontalLayout(targetNodeLabel, new Span(target)));
        Label sizeLabel = new Label("<b>Size:</b>");
        sizeLabel.setWidth("110px");
        verticalLayout2.add(new HorizontalLayout(sizeLabel, new Span(byteCountToDisplaySize(summary.getTotalBytes()))));
        Label rowsPerSecLabel = new Label("<b>Rows/Sec:</b>");
        rowsPerSecLabel.setWidth("110px");
        verticalLayout2.add(new HorizontalLayout(rowsPerSecLabel, new Span(formatRowsPerSec(summary.getDataCount(),
                summary.getTotalMillis()))));
        Label rateLabel = new Label("<b>Rate:</b>");
        rateLabel.setWidth("110px");
        verticalLayout2.add(new HorizontalLayout(rateLabel, new Span(megaBytesPerSecond(summary.getTotalBytes(),
                summary.getTotalMillis()))));
        
        headerLayout.add(verticalLayout2);
        headerLayout.setFlexGrow(0.57f, verticalLayout2);
        
        HorizontalLayout chartLayout = new HorizontalLayout();
        chartLayout.setWidthFull();
        chartLayout.setSpacing(true);

        PieDataset eventDataset = new PieDataset();
        DonutChartConfig config = new DonutChartConfig();
        // The five labels line up by position with the five values added below and the five
        // colors, so the order Insert, Update, Delete, Reload, Other must stay the same in all
        // three places. A rotation and circumference of 2π give a full ring, and the tooltip label
        // is a JavaScript expression evaluated by Chart.js.
        config
            .data()
                .labels("Insert", "Update", "Delete", "Reload", "Other")
                .addDataset(eventDataset)
                .and()
            .options()
                .legend()
                    .display(true)
                    .and()
                .rotation(Math.PI * 2)
                .circumference(Math.PI * 2)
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
                .cutoutPercentage(80)
                .maintainAspectRatio(false)
                .done();

        String[] colors = { "#b8d6e5", "#c3e0a9", "#efe9c1", "#efd4ba", "#e7c3bc" };
        eventDataset.backgroundColor(colors);

        // The sum uses the same five counts that feed the donut, so the "Total Data" text matches
        // the chart.
        long totalRows = summary.getInsertCount() + summary.getUpdateCount()
                + summary.getDeleteCount() + summary.getOtherCount() + summary.getReloadCount();
        eventDataset.addData(Double.valueOf(summary.getInsertCount()));
        eventDataset.addData(Double.valueOf(summary.getUpdateCount()));
        eventDataset.addData(Double.valueOf(summary.getDeleteCount()));
        eventDataset.addData(Double.valueOf(summary.getReloadCount()));
        eventDataset.addData(Double.valueOf(summary.getOtherCount()));

        ChartJs eventChart = new ChartJs(config);
        eventChart.setWidth("50%");
        chartLayout.setHeight("200px");

        chartLayout.add(eventChart);
        chartLayout.setFlexGrow(0.4f, eventChart);

        // This is the summary's own total time, shown as text under the bar chart rather than
        // computed from the four bars.
        long totalTime = summary.getTotalMillis();

        BarChartConfig timeConfig = new BarChartConfig();
        BarDataset timeData = new BarDataset();
        // The millisecond values are narrowed to int for the dataset, and their order must match
        // the Routing, Extract, Transfer, Load labels and the four colors.
        timeData.addData((int) summary.getRouterMillis()).addData((int) summary.getExtractMillis())
                .addData((int) summary.getTransferMillis()).addData((int) summary.getLoadMillis())
                .backgroundColor("red", "blue", "green", "yellow");

        timeConfig
            .data()
                .labels("Routing", "Extract", "Transfer", "Load")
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
        
        HorizontalLayout chartSpanLayout = new HorizontalLayout();
        chartSpanLayout.setWidthFull();
        chartSpanLayout.setSpacing(true);
        Span totalRowSpan = new Span("Total Data = " + formatRows(totalRows));
        totalRowSpan.setWidth("50%");
        chartSpanLayout.add(totalRowSpan);
        chartSpanLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, totalRowSpan);
        chartSpanLayout.setFlexGrow(0.4f, totalRowSpan);
        
        Span totalTimeSpan = new Span("Total Time = " + formatDuration(totalTime));
        totalTimeSpan.setWidth("30%");
        chartSpanLayout.add(totalTimeSpan);
        chartSpanLayout.setFlexGrow(0.6f, totalTimeSpan);
        chartSpanLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, totalTimeSpan);

        layout.add(chartLayout);
        layout.add(chartSpanLayout);
    }
    
    /**
     * Because si is fixed to true, units are powers of 1000 with the prefixes k, M, G, T, P and E.
     * The exponent comes from the logarithm in base 1000. For example, 1,500,000 gives 2, so the
     * prefix is 'M' and the text is "1.5 MB". Anything below 1000, including negative values, is
     * printed as raw bytes.
     */
    protected String byteCountToDisplaySize(long bytes) {
        boolean si = true;
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Both divisions are integer divisions, so partial seconds are dropped. For example, 5,120,000
     * bytes over 5000 ms gives 5,120,000 / 5 / 1024 = "1000 KBps ". A failed division returns
     * "Unknown".
     */
    protected String megaBytesPerSecond(long bytes, long totalMillis) {
        try {
            // Less than a second of total time divides by zero
            return ((bytes / (totalMillis / 1000)) / 1024) + " KBps ";
        } catch (Exception e) {
            return "Unknown";
        }
    }

    /**
     * The format is picked by size. Under a second it shows milliseconds, and negative values also
     * land there. Under 5 s it shows two decimals (2500 gives "2.50 sec"), and under 10 s it shows
     * one decimal. After that it shows whole seconds, then min/sec, hrs/min, days/hrs, and finally
     * months counted as 30 days each.
     */
    protected String formatDuration(long millis) {
        String duration = null;
        if (millis < 1000) {
            duration = millis + " ms";
        } else if (millis < 5000) {
            DecimalFormat df = new DecimalFormat("0.00");
            duration = df.format(millis / 1000f) + " sec";
        } else if (millis < 10000) {
            DecimalFormat df = new DecimalFormat("0.0");
            duration = df.format(millis / 1000f) + " sec";
        } else if (millis < DateUtils.MILLIS_PER_MINUTE) {
            duration = DurationFormatUtils.formatDuration(millis, "s' sec'");
        } else if (millis < DateUtils.MILLIS_PER_HOUR) {
            duration = DurationFormatUtils.formatDuration(millis, "m' min 's' sec'");
        } else if (millis < DateUtils.MILLIS_PER_DAY) {
            duration = DurationFormatUtils.formatDuration(millis, "H' hrs 'm' min'");
        } else if (millis < DateUtils.MILLIS_PER_DAY * 30L) {
            duration = DurationFormatUtils.formatDuration(millis, "d' days 'H' hrs'");
        } else {
            duration = (millis / (DateUtils.MILLIS_PER_DAY * 30L)) + " months "
                    + ((millis % (DateUtils.MILLIS_PER_DAY * 30L)) / DateUtils.MILLIS_PER_DAY) + " days";
        }

        // These replacements strip a zero second unit and singularize it; for example, 120,000 ms
        // formats as "2 min 0 sec" and becomes "2 min". Each pattern begins with a space, so it
        // only matches a unit that follows another.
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
     * Grouping follows the default locale's separator, so 1234567 gives "1,234,567 rows" in an
     * English locale. Zero gives "0 rows", and only exactly 1 uses the singular.
     */
    protected String formatRows(long rows) {
        if (rows == 1) {
            return "1 row";
        } else {
            DecimalFormat df = new DecimalFormat("###,###,###,###,###");
            return df.format(rows) + " rows";
        }
    }

    /**
     * Same grouping and singular rule as formatRows, applied to batch counts.
     */
    protected String formatBatches(long rows) {
        if (rows == 1) {
            return "1 batch";
        } else {
            DecimalFormat df = new DecimalFormat("###,###,###,###,###");
            return df.format(rows) + " batches";
        }
    }

    /**
     * Dividing by seconds as a float keeps fractions of a second. For example, 5 rows in 2000 ms
     * gives "2.5 rows/s", and 12,000 rows in 4000 ms gives 3000, shown without decimals as "3,000
     * rows/s". The early return avoids dividing by zero millis.
     */
    protected String formatRowsPerSec(long rows, long millis) {
        if (rows == 0 || millis == 0) {
            return "0 rows/s";
        } else {
            double rowsPerSec = rows / (millis / 1000f);
            DecimalFormat df = null;
            if (rowsPerSec < 10) {
                df = new DecimalFormat("0.0");
            } else {
                df = new DecimalFormat("###,###,###,###");
            }
            return df.format(rowsPerSec) + " rows/s";
        }
    }

    protected String formatDate(Date date) {
        return UiUtils.formatDate(controller, date);
    }
}
