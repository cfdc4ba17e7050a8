// Stand-in for the Chart.js add-on for Flow (org.vaadin.addons.chartjs, not served by a registry): a data set of a bar chart.
package org.vaadin.addons.chartjs.data;

import java.util.Arrays;

public class BarDataset extends Dataset<BarDataset> {
    private static final long serialVersionUID = 1L;

    /**
     * One colour per bar, in the order of the data.
     */
    public BarDataset backgroundColor(String... backgroundColors) {
        return set("backgroundColor", Arrays.asList(backgroundColors));
    }
}
