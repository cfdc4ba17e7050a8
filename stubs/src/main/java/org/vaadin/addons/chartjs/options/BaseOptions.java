// Stand-in for the Chart.js add-on for Flow (org.vaadin.addons.chartjs, not served by a registry): the options all chart types share.
package org.vaadin.addons.chartjs.options;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.vaadin.addons.chartjs.config.ChartConfig;

public abstract class BaseOptions<O extends BaseOptions<O>> implements Serializable {
    private static final long serialVersionUID = 1L;

    protected final ChartConfig config;

    protected final Map<String, Object> map = new LinkedHashMap<>();

    protected BaseOptions(ChartConfig config) {
        this.config = config;
    }

    @SuppressWarnings("unchecked")
    protected O self() {
        return (O) this;
    }

    public Animation<O> animation() {
        return new Animation<>(self(), map);
    }

    public Legend<O> legend() {
        return new Legend<>(self(), map);
    }

    public Tooltips<O> tooltips() {
        return new Tooltips<>(self(), map);
    }

    public Hover<O> hover() {
        return new Hover<>(self(), map);
    }

    public Title<O> title() {
        return new Title<>(self(), map);
    }

    public O responsive(boolean responsive) {
        map.put("responsive", responsive);
        return self();
    }

    public O maintainAspectRatio(boolean maintainAspectRatio) {
        map.put("maintainAspectRatio", maintainAspectRatio);
        return self();
    }

    public ChartConfig done() {
        return config;
    }

    public Map<String, Object> toMap() {
        return map;
    }
}
