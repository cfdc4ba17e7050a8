// Stand-in for the Chart.js add-on for Flow (org.vaadin.addons.chartjs, not served by a registry): helper that keeps the options as nested maps, in the shape Chart.js 2 reads.
package org.vaadin.addons.chartjs.options;

import java.util.LinkedHashMap;
import java.util.Map;

public final class OptionMaps {

    private OptionMaps() {
    }

    /**
     * The map under the key, created when it is not there yet.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> child(Map<String, Object> parent, String key) {
        return (Map<String, Object>) parent.computeIfAbsent(key, k -> new LinkedHashMap<String, Object>());
    }
}
