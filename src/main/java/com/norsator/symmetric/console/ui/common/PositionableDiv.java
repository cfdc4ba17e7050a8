package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.html.Div;

/**
 * Div placed at an absolute position inside its positioned parent, such as the legend and the
 * action buttons laid over the transform diagram.
 */
public class PositionableDiv extends Div {

    private static final long serialVersionUID = 1L;

    public PositionableDiv() {
        getStyle().set("position", "absolute");
    }

    public void setLeft(String left) {
        getStyle().set("left", left);
    }

    public void setTop(String top) {
        getStyle().set("top", top);
    }

}
