// Stand-in for the Chart.js add-on for Flow (org.vaadin.addons.chartjs, not served by a registry): the animation options.
package org.vaadin.addons.chartjs.options;

import java.io.Serializable;
import java.util.Map;

public class Animation<O> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final O parent;

    private final Map<String, Object> map;

    public Animation(O parent, Map<String, Object> options) {
        this.parent = parent;
        this.map = OptionMaps.child(options, "animation");
    }

    public Animation<O> duration(int duration) {
        map.put("duration", duration);
        return this;
    }

    public Animation<O> animateScale(boolean animateScale) {
        map.put("animateScale", animateScale);
        return this;
    }

    public Animation<O> animateRotate(boolean animateRotate) {
        map.put("animateRotate", animateRotate);
        return this;
    }

    public O and() {
        return parent;
    }
}
