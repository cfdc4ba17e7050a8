// Stand-in for the Chart.js add-on for Flow (org.vaadin.addons.chartjs, not served by a registry): a chart's type, data and options, as Chart.js 2 takes them.
package org.vaadin.addons.chartjs.config;

import java.io.Serializable;
import java.util.Map;

public interface ChartConfig extends Serializable {

    /**
     * The configuration in the shape of Chart.js 2's configuration object.
     */
    Map<String, Object> toMap();
}
