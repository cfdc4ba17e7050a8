// Stand-in for the Chart.js add-on for Flow (org.vaadin.addons.chartjs, not served by a registry): the positions of axes.
package org.vaadin.addons.chartjs.options;

public enum Position {
    LEFT, RIGHT, BOTTOM;

    public String toJson() {
        return name().toLowerCase();
    }
}
