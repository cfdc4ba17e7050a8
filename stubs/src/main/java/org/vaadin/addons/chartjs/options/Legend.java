// Stand-in for the Chart.js add-on for Flow (org.vaadin.addons.chartjs, not served by a registry): the legend options.
package org.vaadin.addons.chartjs.options;

import java.io.Serializable;
import java.util.Map;

public class Legend<O> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final O parent;

    private final Map<String, Object> map;

    public Legend(O parent, Map<String, Object> options) {
        this.parent = parent;
        this.map = OptionMaps.child(options, "legend");
    }

    public Legend<O> display(boolean display) {
        map.put("display", display);
        return this;
    }

    public Labels<O> labels() {
        return new Labels<>(this, OptionMaps.child(map, "labels"));
    }

    public O and() {
        return parent;
    }

    public static class Labels<O> implements Serializable {
        private static final long serialVersionUID = 1L;

        private final Legend<O> legend;

        private final Map<String, Object> map;

        Labels(Legend<O> legend, Map<String, Object> map) {
            this.legend = legend;
            this.map = map;
        }

        public Labels<O> boxWidth(int boxWidth) {
            map.put("boxWidth", boxWidth);
            return this;
        }

        public Labels<O> fontSize(int fontSize) {
            map.put("fontSize", fontSize);
            return this;
        }

        public Legend<O> and() {
            return legend;
        }
    }
}
