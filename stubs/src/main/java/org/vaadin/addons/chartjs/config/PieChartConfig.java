// Stand-in for the Chart.js add-on for Flow (org.vaadin.addons.chartjs, not served by a registry): the configuration of a pie chart.
package org.vaadin.addons.chartjs.config;

import org.vaadin.addons.chartjs.options.types.PieChartOptions;

public class PieChartConfig extends BaseChartConfig<PieChartConfig, PieChartOptions> {
    private static final long serialVersionUID = 1L;

    public PieChartConfig() {
        super("pie");
    }

    @Override
    protected PieChartOptions createOptions() {
        return new PieChartOptions(this);
    }
}
