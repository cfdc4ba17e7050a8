// Stand-in for the Chart.js add-on for Flow (org.vaadin.addons.chartjs, not served by a registry): a component that hands the chart's configuration to the served chart.js 2 npm package, which draws it.
package org.vaadin.addons.chartjs;

import org.vaadin.addons.chartjs.config.ChartConfig;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.HasStyle;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.dependency.NpmPackage;

/**
 * Draws its configuration when it is attached and again on each update, with the labels and data the data sets hold
 * at that moment. The browser module (frontend/chartjs-standin.js) also makes Chart.js 2 the page's global
 * {@code Chart}, whose {@code Chart.defaults.global} the console sets.
 */
@Tag("div")
@NpmPackage(value = "chart.js", version = "2.9.4")
@JsModule("./chartjs-standin.js")
public class ChartJs extends Component implements HasSize, HasStyle {
    private static final long serialVersionUID = 1L;

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ChartConfig config;

    public ChartJs() {
        this(null);
    }

    public ChartJs(ChartConfig config) {
        this.config = config;
        getStyle().set("position", "relative");
        addAttachListener(event -> update());
    }

    /**
     * Sends the current configuration to the browser, which redraws the chart with it.
     */
    public void update() {
        if (config != null && isAttached()) {
            getElement().executeJs("window.chartJsStandIn.draw(this, $0)", toJson());
        }
    }

    /**
     * The configuration as the JSON that Chart.js 2 takes.
     */
    private String toJson() {
        try {
            return MAPPER.writeValueAsString(config.toMap());
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("The chart configuration cannot be written as JSON", e);
        }
    }
}
