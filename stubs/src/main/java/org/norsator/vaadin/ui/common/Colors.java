// Stand-in for the host engine's chart colour palette.
package org.norsator.vaadin.ui.common;

public class Colors {

    private static final String[] COLORS = { "#3366cc", "#dc3912", "#ff9900", "#109618", "#990099", "#0099c6",
            "#dd4477", "#66aa00", "#b82e2e", "#316395", "#994499", "#22aa99", "#aaaa11", "#6633cc", "#e67300",
            "#8b0707", "#651067", "#329262", "#5574a6", "#3b3eac" };

    public static String[] colors() {
        return COLORS.clone();
    }
}
