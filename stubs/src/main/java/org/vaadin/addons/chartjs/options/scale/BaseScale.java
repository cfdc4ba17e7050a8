// Stand-in for the Chart.js add-on for Flow (org.vaadin.addons.chartjs, not served by a registry): the options all scales share (Chart.js 2 axis options).
package org.vaadin.addons.chartjs.options.scale;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.vaadin.addons.chartjs.options.OptionMaps;
import org.vaadin.addons.chartjs.options.Position;

public abstract class BaseScale<S extends BaseScale<S>> implements Serializable {
    private static final long serialVersionUID = 1L;

    protected final Map<String, Object> map = new LinkedHashMap<>();

    protected BaseScale(String type) {
        map.put("type", type);
    }

    @SuppressWarnings("unchecked")
    protected S self() {
        return (S) this;
    }

    public S id(String id) {
        map.put("id", id);
        return self();
    }

    public S display(boolean display) {
        map.put("display", display);
        return self();
    }

    public S position(Position position) {
        map.put("position", position.toJson());
        return self();
    }

    public Part<S> ticks() {
        return new Part<>(self(), OptionMaps.child(map, "ticks"));
    }

    public Part<S> scaleLabel() {
        return new Part<>(self(), OptionMaps.child(map, "scaleLabel"));
    }

    public Part<S> gridLines() {
        return new Part<>(self(), OptionMaps.child(map, "gridLines"));
    }

    public Map<String, Object> toMap() {
        return map;
    }

    /**
     * The ticks, the scale label or the grid lines of a scale.
     */
    public static class Part<S> implements Serializable {
        private static final long serialVersionUID = 1L;

        private final S scale;

        private final Map<String, Object> map;

        Part(S scale, Map<String, Object> map) {
            this.scale = scale;
            this.map = map;
        }

        public Part<S> display(boolean display) {
            map.put("display", display);
            return this;
        }

        public Part<S> labelString(String labelString) {
            map.put("labelString", labelString);
            return this;
        }

        public Part<S> fontSize(int fontSize) {
            map.put("fontSize", fontSize);
            return this;
        }

        public Part<S> beginAtZero(boolean beginAtZero) {
            map.put("beginAtZero", beginAtZero);
            return this;
        }

        public S and() {
            return scale;
        }
    }
}
