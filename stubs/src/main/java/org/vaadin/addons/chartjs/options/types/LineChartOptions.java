// Stand-in for the Chart.js add-on for Flow (org.vaadin.addons.chartjs, not served by a registry): the options of a line chart.
package org.vaadin.addons.chartjs.options.types;

import org.vaadin.addons.chartjs.config.ChartConfig;
import org.vaadin.addons.chartjs.options.BaseOptions;
import org.vaadin.addons.chartjs.options.scale.Scales;

public class LineChartOptions extends BaseOptions<LineChartOptions> {
    private static final long serialVersionUID = 1L;

    public LineChartOptions(ChartConfig config) {
        super(config);
    }

    public Scales<LineChartOptions> scales() {
        return new Scales<>(this, map);
    }
}
