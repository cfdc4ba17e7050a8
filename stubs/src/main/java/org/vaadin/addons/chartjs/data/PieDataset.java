// Stand-in for the Chart.js add-on for Flow (org.vaadin.addons.chartjs, not served by a registry): a data set of a pie or doughnut chart.
package org.vaadin.addons.chartjs.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PieDataset extends Dataset<PieDataset> {
    private static final long serialVersionUID = 1L;

    /**
     * One colour per slice, in the order of the data.
     */
    public PieDataset backgroundColor(String... backgroundColors) {
        return set("backgroundColor", Arrays.asList(backgroundColors));
    }

    public PieDataset borderColor(String... borderColors) {
        return set("borderColor", Arrays.asList(borderColors));
    }

    public PieDataset borderWidth(int... borderWidths) {
        List<Integer> widths = new ArrayList<>();
        for (int width : borderWidths) {
            widths.add(width);
        }
        return set("borderWidth", widths.size() == 1 ? widths.get(0) : widths);
    }
}
