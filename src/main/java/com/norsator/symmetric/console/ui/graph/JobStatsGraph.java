/*
 * Draws a single filled line chart of processed counts for one named job, sized to fill its
 * horizontal layout. The constructor sets the chart options once and hands the config a label
 * list. refresh then clears that list and the datasets and rebuilds them. With a period map it
 * plots one point per entry plus a live point from the engine's working job stats. With no map it
 * draws a flat zero series covering the last periodsInMinutes minutes. setPeriodsInMinutes only
 * affects that zero series, on the next refresh.
 */
package com.norsator.symmetric.console.ui.graph;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;
import org.norsator.symmetric.statistic.JobStats;
import org.norsator.symmetric.statistic.JobStatsByPeriodMap;
import org.vaadin.addons.chartjs.ChartJs;
import org.vaadin.addons.chartjs.config.LineChartConfig;
import org.vaadin.addons.chartjs.data.LineDataset;
import org.vaadin.addons.chartjs.options.InteractionMode;
import org.vaadin.addons.chartjs.options.Position;
import org.vaadin.addons.chartjs.options.scale.Axis;
import org.vaadin.addons.chartjs.options.scale.CategoryScale;
import org.vaadin.addons.chartjs.options.scale.LinearScale;

public class JobStatsGraph extends HorizontalLayout {

    private static final long serialVersionUID = 1L;

    protected IUIController controller;

    protected String jobName;

    protected ChartJs chart;

    protected LineChartConfig chartConfig;

    /**
     * Handed to the chart config once in the constructor; refresh clears and refills this same
     * list instead of passing new labels.
     */
    protected List<String> chartLabels = new ArrayList<>();

    /**
     * Length of the time window drawn when refresh gets no map; it also sets the spacing between
     * that series' points.
     */
    protected int periodsInMinutes = 60;

    public JobStatsGraph(IUIController controller, String jobName) {
        this.controller = controller;
        this.jobName = jobName;

        setSizeFull();
        chartConfig = new LineChartConfig();
        chartConfig.data().labelsAsList(chartLabels);
        // Animation is off so each refresh redraws at once; hover highlights a whole dataset, the
        // legend is hidden and the y axis starts at zero.
        chartConfig.options()
                .animation().duration(0).and()
                .tooltips().mode(InteractionMode.NEAREST).callbacks().label("tooltipItem.yLabel").and().and()
                .hover().mode(InteractionMode.DATASET).and()
                .legend().display(false).and()
                .scales()
                .add(Axis.X, new CategoryScale().display(true).ticks().fontSize(9).and().scaleLabel().display(false).and()
                        .position(Position.BOTTOM))
                .add(Axis.Y, new LinearScale().display(true).scaleLabel().display(false).and().ticks().beginAtZero(true)
                        .fontSize(9).and()
                        .position(Position.LEFT))
                .and()
                .maintainAspectRatio(false)
                .done();

        chart = new ChartJs(chartConfig);
        chart.setSizeFull();
        chart.getElement().getStyle().set("margin-left", "15px");
        addAndExpand(chart);
    }

    public void refresh(JobStatsByPeriodMap orderedMap) {
        chartLabels.clear();
        LineDataset dataset = new LineDataset();
        dataset.lineTension(0.0);
        dataset.pointRadius(0);
        dataset.borderColor("#1676F3");
        dataset.backgroundColor("#1676F3");
        dataset.fill(true);
        dataset.borderWidth(1);
        if (orderedMap != null) {
            for (Date time : orderedMap.keySet()) {
                JobStats stats = orderedMap.get(time);
                dataset.addData(Double.valueOf(stats.getProcessedCount()));
                // The label list is rebuilt on each refresh, one label per map entry.
                chartLabels.add(UiUtils.formatDate(controller, time, true));
            }

            // Appends at most one live point: the first working stats entry whose job name
            // matches, labelled with the current time, so the line ends at now.
            List<JobStats> statsList = controller.getSymmetricEngine().getStatisticManager().getWorkingJobStats();
            for (JobStats stats : statsList) {
                if (stats.getJobName().equals(jobName)) {
                    dataset.addData(Double.valueOf(stats.getProcessedCount()));
                    // One slot beyond the map entries, for the "now" point.
                    chartLabels.add(UiUtils.formatDate(controller, new Date(), true));
                    break;
                }
            }

            // Old datasets are dropped before the new one is added, so repeated refreshes never
            // stack lines.
            chartConfig.data().clear();
            chartConfig.data().addDataset(dataset);
            chart.update();
            return;
        }

        // With no map, a zero-valued series runs from periodsInMinutes ago up to now so the axis
        // still shows the time range.
        Date end = new Date();
        Calendar startCal = Calendar.getInstance();
        startCal.add(Calendar.MINUTE, -periodsInMinutes);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        // Seconds and milliseconds are zeroed and the minute is snapped down to a multiple of
        // five: with the default 60 at 11:37:42, the start becomes 10:35:00.
        startCal.set(Calendar.MINUTE, round(startCal.get(Calendar.MINUTE)));

        // Integer division gives five minutes per full 120 minutes of window, floored at five: 60
        // gives 0 then 5, and 1440 gives 60, so a day shows about 24 points.
        int interval = (periodsInMinutes / 120) * 5;
        interval = interval < 5 ? 5 : interval;
        Date periodStart = startCal.getTime();
        while (periodStart.before(end)) {
            dataset.addData(0);
            chartLabels.add(UiUtils.formatDate(controller, periodStart, true));
            periodStart = DateUtils.addMinutes(periodStart, interval);
        }

        chartConfig.data().clear();
        chartConfig.data().addDataset(dataset);
        chart.update();
    }

    protected int round(int value) {
        // Divides by five, keeps two decimals, and intValue truncates, so minute values round
        // down: 37 gives 7.40, then 7, then 35; 59 gives 11.80, then 11, then 55.
        return 5 * (new BigDecimal(value / 5.0d)).setScale(2, RoundingMode.HALF_DOWN).intValue();
    }

    public void setPeriodsInMinutes(int periodsInMinutes) {
        this.periodsInMinutes = periodsInMinutes;
    }
}
