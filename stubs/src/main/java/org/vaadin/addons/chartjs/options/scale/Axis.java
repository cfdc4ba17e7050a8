// Stand-in for the Chart.js add-on for Flow (org.vaadin.addons.chartjs, not served by a registry): the axes a scale is added to.
package org.vaadin.addons.chartjs.options.scale;

public enum Axis {
    X("xAxes"), Y("yAxes");

    private final String key;

    Axis(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
