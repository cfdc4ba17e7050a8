// Stand-in for the Chart.js add-on for Flow (org.vaadin.addons.chartjs, not served by a registry): the scales of a chart, listed per axis.
package org.vaadin.addons.chartjs.options.scale;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.vaadin.addons.chartjs.options.OptionMaps;

public class Scales<O> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final O parent;

    private final Map<String, Object> map;

    public Scales(O parent, Map<String, Object> options) {
        this.parent = parent;
        this.map = OptionMaps.child(options, "scales");
    }

    @SuppressWarnings("unchecked")
    public Scales<O> add(Axis axis, BaseScale<?> scale) {
        ((List<Object>) map.computeIfAbsent(axis.getKey(), k -> new ArrayList<Object>())).add(scale.toMap());
        return this;
    }

    public O and() {
        return parent;
    }
}
