// Stand-in for the Chart.js add-on for Flow (org.vaadin.addons.chartjs, not served by a registry): the hover options.
package org.vaadin.addons.chartjs.options;

import java.io.Serializable;
import java.util.Map;

public class Hover<O> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final O parent;

    private final Map<String, Object> map;

    public Hover(O parent, Map<String, Object> options) {
        this.parent = parent;
        this.map = OptionMaps.child(options, "hover");
    }

    public Hover<O> mode(InteractionMode mode) {
        map.put("mode", mode.toJson());
        return this;
    }

    public Hover<O> intersect(boolean intersect) {
        map.put("intersect", intersect);
        return this;
    }

    public O and() {
        return parent;
    }
}
