// Stand-in for the Chart.js add-on for Flow (org.vaadin.addons.chartjs, not served by a registry): the configuration all chart types share.
package org.vaadin.addons.chartjs.config;

import java.util.LinkedHashMap;
import java.util.Map;

import org.vaadin.addons.chartjs.data.Data;
import org.vaadin.addons.chartjs.options.BaseOptions;

public abstract class BaseChartConfig<C extends BaseChartConfig<C, O>, O extends BaseOptions<O>> implements ChartConfig {
    private static final long serialVersionUID = 1L;

    private final String type;

    private final Data<C> data;

    private final O options;

    @SuppressWarnings("unchecked")
    protected BaseChartConfig(String type) {
        this.type = type;
        this.data = new Data<>((C) this);
        this.options = createOptions();
    }

    protected abstract O createOptions();

    public Data<C> data() {
        return data;
    }

    public O options() {
        return options;
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type);
        map.put("data", data.toMap());
        map.put("options", options.toMap());
        return map;
    }
}
