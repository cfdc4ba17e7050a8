// Stand-in for the Chart.js add-on for Flow (org.vaadin.addons.chartjs, not served by a registry): a category (label) scale.
package org.vaadin.addons.chartjs.options.scale;

public class CategoryScale extends BaseScale<CategoryScale> {
    private static final long serialVersionUID = 1L;

    public CategoryScale() {
        super("category");
    }
}
