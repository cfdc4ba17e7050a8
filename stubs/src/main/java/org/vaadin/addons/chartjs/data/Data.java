// Stand-in for the Chart.js add-on for Flow (org.vaadin.addons.chartjs, not served by a registry): the labels and data sets of a chart.
package org.vaadin.addons.chartjs.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Data<C> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final C config;

    private List<String> labels = new ArrayList<>();

    private final List<Dataset<?>> datasets = new ArrayList<>();

    public Data(C config) {
        this.config = config;
    }

    public Data<C> labels(String... labels) {
        this.labels = new ArrayList<>(Arrays.asList(labels));
        return this;
    }

    /**
     * Keeps the list itself, so later changes to it show on the next update of the chart.
     */
    public Data<C> labelsAsList(List<String> labels) {
        this.labels = labels;
        return this;
    }

    public Data<C> addDataset(Dataset<?> dataset) {
        datasets.add(dataset);
        return this;
    }

    /**
     * Removes the data sets; the labels stay.
     */
    public Data<C> clear() {
        datasets.clear();
        return this;
    }

    public C and() {
        return config;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("labels", new ArrayList<>(labels));
        List<Object> sets = new ArrayList<>();
        for (Dataset<?> dataset : datasets) {
            sets.add(dataset.toMap());
        }
        map.put("datasets", sets);
        return map;
    }
}
