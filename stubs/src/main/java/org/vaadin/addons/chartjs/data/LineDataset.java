// Stand-in for the Chart.js add-on for Flow (org.vaadin.addons.chartjs, not served by a registry): a data set of a line chart.
package org.vaadin.addons.chartjs.data;

public class LineDataset extends Dataset<LineDataset> {
    private static final long serialVersionUID = 1L;

    public LineDataset label(String label) {
        return set("label", label);
    }

    public LineDataset lineTension(double lineTension) {
        return set("lineTension", lineTension);
    }

    public LineDataset pointRadius(int pointRadius) {
        return set("pointRadius", pointRadius);
    }

    public LineDataset borderColor(String borderColor) {
        return set("borderColor", borderColor);
    }

    public LineDataset backgroundColor(String backgroundColor) {
        return set("backgroundColor", backgroundColor);
    }

    public LineDataset fill(boolean fill) {
        return set("fill", fill);
    }

    public LineDataset borderWidth(int borderWidth) {
        return set("borderWidth", borderWidth);
    }

    /**
     * The id of the y axis this data set is drawn against.
     */
    public LineDataset yAxisID(String yAxisID) {
        return set("yAxisID", yAxisID);
    }
}
