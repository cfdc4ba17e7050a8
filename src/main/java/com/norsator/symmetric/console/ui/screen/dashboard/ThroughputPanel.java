/*
 * Plots row throughput for the identity node as five filled line series (unrouted, routed,
 * extracted, sent and loaded) over a period the user picks as a number plus Hours or Days.
 * Changing either control asks the controller to refresh the dashboard. refreshData loads
 * per-interval channel stats into nodeStatsForPeriod, and refreshUI then clears the shared labels
 * list and datasets, refills them from that map and redraws the chart. When no map is present, the
 * chart is instead filled by setupEmptyChart, which draws zero-valued points at 5-minute-aligned
 * slots. getScaledPeriodInMinutes turns the two controls into minutes for both paths and resets an
 * unparsable period to 1.
 */
package com.norsator.symmetric.console.ui.screen.dashboard;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.textfield.TextFieldVariant;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.time.DateUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IStatisticService;
import org.norsator.symmetric.statistic.ChannelStats;
import org.norsator.symmetric.statistic.IStatisticManager;
import org.norsator.vaadin.ui.common.ThemeChangedEvent;
import org.vaadin.addons.chartjs.ChartJs;
import org.vaadin.addons.chartjs.config.LineChartConfig;
import org.vaadin.addons.chartjs.data.LineDataset;
import org.vaadin.addons.chartjs.options.InteractionMode;
import org.vaadin.addons.chartjs.options.Position;
import org.vaadin.addons.chartjs.options.scale.Axis;
import org.vaadin.addons.chartjs.options.scale.CategoryScale;
import org.vaadin.addons.chartjs.options.scale.LinearScale;

public class ThroughputPanel extends AbstractDashboardPanel {
    
    private static final long serialVersionUID = 1L;

    ChartJs chart;

    /**
     * This is the list given to the chart config as its x-axis labels, and refreshUI and
     * setupEmptyChart clear and refill this same list. It must stay the same length as each
     * dataset's data.
     */
    List<String> labels = new ArrayList<>();
    LineDataset unRoutedDataset = new LineDataset();
    LineDataset routedDataset = new LineDataset();
    LineDataset extractedDataset = new LineDataset();
    LineDataset sentDataset = new LineDataset();
    LineDataset loadedDataset = new LineDataset();
    
    Span chartSummaryMessage = new Span();
    
    TextField periodField;
    Select<String> periodSize;

    /**
     * Maps each interval start time, in ascending date order, to the channel stats for each node
     * id. refreshData and clearData write it, and refreshUI reads it.
     */
    TreeMap<Date, Map<String, ChannelStats>> nodeStatsForPeriod;
    String nodeId;
    /**
     * Earliest time stats exist for the node; refreshUI uses it to pick the summary message.
     */
    Date minStatTime;

    public ThroughputPanel(final IUIController controller) {
        super("Throughput", controller);
        this.content.setSpacing(false);
        
        FlexLayout filterPanel = new FlexLayout();
        filterPanel.setFlexWrap(FlexLayout.FlexWrap.WRAP);
        filterPanel.getElement().setAttribute("theme", "spacing");

        periodField = new TextField();
        periodField.setValue("1");
        periodField.setWidth("3em");
        periodField.addThemeVariants(TextFieldVariant.LUMO_SMALL);
        // Any edit, valid or not, triggers a full dashboard refresh. The text is parsed only
        // later, in getScaledPeriodInMinutes.
        periodField.addValueChangeListener(e -> {
            controller.refreshDashboard();
        });
        filterPanel.add(periodField);

        List<String> periodSizeList = new ArrayList<>();
        periodSizeList.add(controller.getMessage("Hours"));
        periodSizeList.add(controller.getMessage("Days"));
        periodSize = new Select<>();
        periodSize.setItems(periodSizeList);
        periodSize.setValue(controller.getMessage("Hours"));
        periodSize.setWidth("95px");
        periodSize.getElement().getThemeList().add("small");
        // Keeping a unit always selected means getScaledPeriodInMinutes treats every value other
        // than the Days message as hours.
        periodSize.setEmptySelectionAllowed(false);
        periodSize.addValueChangeListener(e -> {
            controller.refreshDashboard();
        });
        filterPanel.add(periodSize);

        LineChartConfig lineConfig = new LineChartConfig();
        lineConfig.data().labelsAsList(labels);

        setupDataset(routedDataset, "Routed", "#89729E");
        setupDataset(extractedDataset, "Extracted", "#89C4F4");
        setupDataset(sentDataset, "Sent", "#87D37C");
        setupDataset(loadedDataset, "Loaded", "#FFD700");
        setupDataset(unRoutedDataset, "Unrouted", "#f39c12");

        // Datasets are added with unrouted first. Animation is turned off so each refresh redraws
        // at once, and the tooltip script adds a rows suffix to the y value.
        lineConfig.data().addDataset(unRoutedDataset)
                .addDataset(routedDataset)
                .addDataset(extractedDataset)
                .addDataset(sentDataset)
                .addDataset(loadedDataset)
                .and()
                .options()
                .animation().duration(0)
                .and()
                .legend()
                .and()
                .tooltips()
                .mode(InteractionMode.NEAREST)
                .callbacks()
                .label("tooltipItem.yLabel + ' rows'")
                .and()
                .and()
                .hover().mode(InteractionMode.DATASET)
                .and()
                .scales()
                .add(Axis.X, new CategoryScale()
                        .display(true)
                        .ticks().fontSize(9)
                        .and()
                        .scaleLabel().display(true).and()
                        .position(Position.BOTTOM))
                .add(Axis.Y, new LinearScale()
                        .display(true)
                        .scaleLabel().display(true).labelString("Rows").and()
                        .ticks().beginAtZero(true).fontSize(9).and()
                        .position(Position.LEFT))
                .and().maintainAspectRatio(false)
                .done();

        chart = new ChartJs(lineConfig);
        chart.setHeight("200px");
        chart.setWidth("100%");
        // This has to run after periodField and periodSize are built, because setupEmptyChart
        // reads both through getScaledPeriodInMinutes.
        setupEmptyChart();

        content.add(buildHeader("Throughput", chartSummaryMessage, new Icon(VaadinIcon.SPLINE_AREA_CHART), filterPanel), chart);
        content.expand(chart);
        
        // The listener is registered on the current UI so the chart redraws whenever a
        // ThemeChangedEvent is fired there.
        ComponentUtil.addListener(UI.getCurrent(), ThemeChangedEvent.class,
                    (ComponentEventListener<ThemeChangedEvent>) event -> {
                        chart.update();
                    });
    }

    @Override
    public void clearData() {
        // Leaves an empty map rather than null, so the next refreshUI draws no points at all
        // instead of the zero-filled placeholder. minStatTime is set to the current time.
        this.nodeStatsForPeriod = new TreeMap<>();
        this.nodeId = getNodeId(controller.getSymmetricEngine());
        this.minStatTime = new Date();
    }

    @Override
    public void refreshData(ISymmetricEngine engine) {
        int nodeStatsPeriodInMinutes = getScaledPeriodInMinutes();
        IStatisticService statisticsService = engine.getStatisticService();
        IStatisticManager statisticManager = engine.getStatisticManager();
        INodeService nodeService = engine.getNodeService();
        
        nodeId = getNodeId(engine);
        minStatTime = statisticsService.getMinNodeStats(nodeId);
        Calendar startTime = Calendar.getInstance();
        startTime.add(Calendar.MINUTE, -nodeStatsPeriodInMinutes);
        Calendar endTime = Calendar.getInstance();
        
        // Bucket size is 5 minutes for every 2 hours of period, using integer division. For 1
        // hour, 60/120 = 0, so the call falls back to 5. For 1 day, 1440/120 = 12, which gives 60
        // minutes. For 7 days the result is 420.
        int interval = (nodeStatsPeriodInMinutes / 120) * 5;
        nodeStatsForPeriod = statisticManager.getNodeStatsForPeriod(startTime.getTime(), endTime.getTime(), nodeService.findIdentityNodeId(), interval > 0 ? interval : 5);
    }

    /**
     * Returns null when the node service has no cached identity. refreshUI then looks up a null
     * key in each interval's map.
     */
    public String getNodeId(ISymmetricEngine engine) {
        Node node = engine.getNodeService().getCachedIdentity();
        if (node != null) {
            return node.getNodeId();
        } else {
            return null;
        }
    }

    @Override
    public void refreshUI() {
        // Reads the field once so the loop below works on a single map, even if refreshData
        // replaces the field in the meantime.
        TreeMap<Date, Map<String, ChannelStats>> data = nodeStatsForPeriod;
        if (minStatTime != null) {
            chartSummaryMessage.setText("Stats are available since " + readableDateFromNowShort(minStatTime));
        } else {
            chartSummaryMessage.setText("No stats are available");
        }
        
        // Each dataset is emptied in place before refilling, and the null checks cover a dataset
        // whose data list is null.
        if (routedDataset.getData() != null) {
            routedDataset.getData().clear();
        }
        if (extractedDataset.getData() != null) {
            extractedDataset.getData().clear();
        }
        if (sentDataset.getData() != null) {
            sentDataset.getData().clear();
        }
        if (loadedDataset.getData() != null) {
            loadedDataset.getData().clear();
        }
        if (unRoutedDataset.getData() != null) {
            unRoutedDataset.getData().clear();
        }
        labels.clear();

        if (data != null) {
            for (Date time : data.keySet()) {
                // An interval with no entry for this node still adds a 0.0 point to every series,
                // which keeps all five datasets aligned with the labels list.
                ChannelStats stats = data.get(time).get(nodeId);
                routedDataset.addData(stats == null ? 0.0 : stats.getDataRouted());
                extractedDataset.addData(stats == null ? 0.0 : stats.getDataExtracted());
                sentDataset.addData(stats == null ? 0.0 : stats.getDataSent());
                loadedDataset.addData(stats == null ? 0.0 : stats.getDataLoaded());
                unRoutedDataset.addData(stats == null ? 0.0 : stats.getDataUnRouted());

                labels.add(UiUtils.formatDate(controller, time, true));
            }
        } else {
            // Only a null map reaches this branch; an empty map from clearData leaves the chart
            // blank.
            setupEmptyChart();
        }
        // Nothing the loop changed is shown until update pushes the config to the client.
        chart.update();
    }
    
    /**
     * A tension of zero draws straight segments, and a point radius of zero hides the markers. The
     * same color is used for the line and its fill.
     */
    protected void setupDataset(LineDataset ds, String label, String color) {
        ds.label(label);
        ds.lineTension(0.0);
        ds.pointRadius(0);
        ds.borderColor(color);
        ds.backgroundColor(color);
        ds.fill(true);
        ds.borderWidth(1);
    }

    /**
     * Starts one period before now, zeroes the seconds and rounds the minute down to a multiple of
     * 5, then adds one label and a zero to each dataset per interval until the current time. For 1
     * hour at 10:37:12, the slots run from 9:35 to 10:35, which gives 13 points. The labels and
     * data are appended to, not cleared.
     */
    protected void setupEmptyChart() {
        Date end = new Date();
        int periodsInMinutes = getScaledPeriodInMinutes();
        Calendar startCal = Calendar.getInstance();
        startCal.add(Calendar.MINUTE, -periodsInMinutes);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        startCal.set(Calendar.MINUTE, round(startCal.get(Calendar.MINUTE)));

        // Uses the same bucket rule as refreshData, with a floor of 5 minutes.
        int interval = (periodsInMinutes / 120) * 5;
        interval = interval < 5 ? 5 : interval;
        
        Date periodStart = startCal.getTime();
        while (periodStart.before(end)) {
            labels.add(UiUtils.formatDate(controller, periodStart, true));
            routedDataset.addData(0);
            extractedDataset.addData(0);
            sentDataset.addData(0);
            loadedDataset.addData(0);
            unRoutedDataset.addData(0);
            periodStart = DateUtils.addMinutes(periodStart, interval);
        }
    }

    /**
     * intValue truncates, so non-negative minutes are rounded down to a multiple of 5. For
     * example, 37 gives 7.4, which becomes 7, so the result is 35, and 59 gives 55.
     */
    protected int round(final int value) {
        return (5 * (new BigDecimal(value / 5.0).setScale(2, RoundingMode.HALF_DOWN).intValue()));
    }

    /**
     * Multiplies the entered number by 60 for hours or 1440 for days, so "2" with Days returns
     * 2880.
     */
    public int getScaledPeriodInMinutes() {
        int scaleFactor = 60;
        if (controller.getMessage("Days").equals(periodSize.getValue())) {
            scaleFactor = 1440;
        }

        Object period = periodField.getValue();
        if (period instanceof Integer) {
            return ((Integer) period).intValue() * scaleFactor;
        } else if (period instanceof String) {
            try {
                return (Integer.parseInt(period.toString()) * scaleFactor);
            } catch (NumberFormatException ex) {
                // When the text is not an integer, such as "abc" or an empty field, the field is
                // reset to "1" and one unit is returned. The reset also fires the field's value
                // change listener.
                updateComponent(periodField, "1");
                return scaleFactor;
            }
        } else {
            updateComponent(periodField, "1");
            return scaleFactor;
        }
    }
    
    /**
     * Sets the value while holding the session lock of the component's UI, or of the current UI if
     * the component is detached. The unlock is in finally so the lock is released even if setValue
     * throws, and it resolves the UI the same way as the lock call.
     */
    private void updateComponent(TextField component, String value) {
        try {
            UI ui = component.getUI().orElse(UI.getCurrent());
            ui.getSession().getLockInstance().lock();
            component.setValue(value);
        } finally {
            component.getUI().orElse(UI.getCurrent()).getSession().getLockInstance().unlock();

        }
    }
}
