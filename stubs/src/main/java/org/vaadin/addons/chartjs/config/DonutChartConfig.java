// Stand-in for the Chart.js add-on for Flow (org.vaadin.addons.chartjs, not served by a registry): the configuration of a doughnut chart.
package org.vaadin.addons.chartjs.config;

import org.vaadin.addons.chartjs.options.types.PieChartOptions;

public class DonutChartConfig extends BaseChartConfig<DonutChartConfig, PieChartOptions> {
    private static final long serialVersionUID = 1L;

    public DonutChartConfig() {
        super("doughnut");
    }

    @Override
    protected PieChartOptions createOptions() {
        return new PieChartOptions(this);
    }
}
