// Stand-in for the Chart.js add-on for Flow (org.vaadin.addons.chartjs, not served by a registry): the tooltip options. A callback is a JavaScript expression over tooltipItem and data that the browser evaluates.
package org.vaadin.addons.chartjs.options;

import java.io.Serializable;
import java.util.Map;

public class Tooltips<O> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final O parent;

    private final Map<String, Object> map;

    public Tooltips(O parent, Map<String, Object> options) {
        this.parent = parent;
        this.map = OptionMaps.child(options, "tooltips");
    }

    public Tooltips<O> mode(InteractionMode mode) {
        map.put("mode", mode.toJson());
        return this;
    }

    public Tooltips<O> intersect(boolean intersect) {
        map.put("intersect", intersect);
        return this;
    }

    public Tooltips<O> enabled(boolean enabled) {
        map.put("enabled", enabled);
        return this;
    }

    public Callbacks<O> callbacks() {
        return new Callbacks<>(this, OptionMaps.child(map, "callbacks"));
    }

    public O and() {
        return parent;
    }

    public static class Callbacks<O> implements Serializable {
        private static final long serialVersionUID = 1L;

        private final Tooltips<O> tooltips;

        private final Map<String, Object> map;

        Callbacks(Tooltips<O> tooltips, Map<String, Object> map) {
            this.tooltips = tooltips;
            this.map = map;
        }

        /**
         * The label of a tooltip: a JavaScript expression over tooltipItem and data.
         */
        public Callbacks<O> label(String expression) {
            map.put("label", expression);
            return this;
        }

        public Tooltips<O> and() {
            return tooltips;
        }
    }
}
