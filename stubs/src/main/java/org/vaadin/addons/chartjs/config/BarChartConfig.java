// Stand-in for the Chart.js add-on for Flow (org.vaadin.addons.chartjs, not served by a registry): the configuration of a bar chart.
package org.vaadin.addons.chartjs.config;

import org.vaadin.addons.chartjs.options.types.BarChartOptions;

public class BarChartConfig extends BaseChartConfig<BarChartConfig, BarChartOptions> {
    private static final long serialVersionUID = 1L;

    public BarChartConfig() {
        super("bar");
    }

    @Override
    protected BarChartOptions createOptions() {
        return new BarChartOptions(this);
    }
}
