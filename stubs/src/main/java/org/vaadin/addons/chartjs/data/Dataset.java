// Stand-in for the Chart.js add-on for Flow (org.vaadin.addons.chartjs, not served by a registry): what all data sets share: the numbers and the Chart.js 2 data set properties.
package org.vaadin.addons.chartjs.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class Dataset<D extends Dataset<D>> implements Serializable {
    private static final long serialVersionUID = 1L;

    protected final Map<String, Object> properties = new LinkedHashMap<>();

    private final List<Double> data = new ArrayList<>();

    @SuppressWarnings("unchecked")
    protected D set(String key, Object value) {
        properties.put(key, value);
        return (D) this;
    }

    @SuppressWarnings("unchecked")
    public D addData(double value) {
        data.add(value);
        return (D) this;
    }

    /**
     * The numbers of the data set; changes to the list show on the next update of the chart.
     */
    public List<Double> getData() {
        return data;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>(properties);
        List<Double> values = new ArrayList<>();
        for (Double value : data) {
            // JSON has no NaN or infinity: such a point is left empty.
            values.add(value == null || value.isNaN() || value.isInfinite() ? null : value);
        }
        map.put("data", values);
        return map;
    }
}
