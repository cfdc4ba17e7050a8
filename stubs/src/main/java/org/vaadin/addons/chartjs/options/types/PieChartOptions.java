// Stand-in for the Chart.js add-on for Flow (org.vaadin.addons.chartjs, not served by a registry): the options of a pie or doughnut chart.
package org.vaadin.addons.chartjs.options.types;

import org.vaadin.addons.chartjs.config.ChartConfig;
import org.vaadin.addons.chartjs.options.BaseOptions;

public class PieChartOptions extends BaseOptions<PieChartOptions> {
    private static final long serialVersionUID = 1L;

    public PieChartOptions(ChartConfig config) {
        super(config);
    }

    public PieChartOptions rotation(double rotation) {
        map.put("rotation", rotation);
        return this;
    }

    public PieChartOptions circumference(double circumference) {
        map.put("circumference", circumference);
        return this;
    }

    public PieChartOptions cutoutPercentage(double cutoutPercentage) {
        map.put("cutoutPercentage", cutoutPercentage);
        return this;
    }
}
