// Stand-in for the Chart.js add-on for Flow (org.vaadin.addons.chartjs, not served by a registry): a linear (number) scale.
package org.vaadin.addons.chartjs.options.scale;

public class LinearScale extends BaseScale<LinearScale> {
    private static final long serialVersionUID = 1L;

    public LinearScale() {
        super("linear");
    }
}
