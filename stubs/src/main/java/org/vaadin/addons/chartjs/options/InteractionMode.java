// Stand-in for the Chart.js add-on for Flow (org.vaadin.addons.chartjs, not served by a registry): the interaction modes of tooltips and hover.
package org.vaadin.addons.chartjs.options;

public enum InteractionMode {
    NEAREST, DATASET, INDEX;

    public String toJson() {
        return name().toLowerCase();
    }
}
