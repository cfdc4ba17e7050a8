// Stand-in for the Chart.js add-on for Flow (org.vaadin.addons.chartjs, not served by a registry): the configuration of a line chart.
package org.vaadin.addons.chartjs.config;

import org.vaadin.addons.chartjs.options.types.LineChartOptions;

public class LineChartConfig extends BaseChartConfig<LineChartConfig, LineChartOptions> {
    private static final long serialVersionUID = 1L;

    public LineChartConfig() {
        super("line");
    }

    @Override
    protected LineChartOptions createOptions() {
        return new LineChartOptions(this);
    }
}
