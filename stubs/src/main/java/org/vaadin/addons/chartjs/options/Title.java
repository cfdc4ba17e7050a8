// Stand-in for the Chart.js add-on for Flow (org.vaadin.addons.chartjs, not served by a registry): the chart title options.
package org.vaadin.addons.chartjs.options;

import java.io.Serializable;
import java.util.Map;

public class Title<O> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final O parent;

    private final Map<String, Object> map;

    public Title(O parent, Map<String, Object> options) {
        this.parent = parent;
        this.map = OptionMaps.child(options, "title");
    }

    public Title<O> display(boolean display) {
        map.put("display", display);
        return this;
    }

    public Title<O> text(String text) {
        map.put("text", text);
        return this;
    }

    public O and() {
        return parent;
    }
}
