// Stand-in for the Chart.js add-on for Flow (org.vaadin.addons.chartjs, not served by a registry): the options of a bar chart.
package org.vaadin.addons.chartjs.options.types;

import org.vaadin.addons.chartjs.config.ChartConfig;
import org.vaadin.addons.chartjs.options.BaseOptions;

public class BarChartOptions extends BaseOptions<BarChartOptions> {
    private static final long serialVersionUID = 1L;

    public BarChartOptions(ChartConfig config) {
        super(config);
    }
}
