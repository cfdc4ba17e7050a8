/*
 * Immutable event that carries the node ids at both ends of a diagram link and whether it was
 * removed. The Div that fires it is its source.
 */
package com.norsator.symmetric.console.ui.screen.design;

import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.html.Div;

/**
 * A link between two groups was drawn on the diagram, or removed from it.
 */
public class LinkEvent extends ComponentEvent<Div> {

    private static final long serialVersionUID = 1L;

    private final String sourceNodeId;

    private final String targetNodeId;

    /**
     * True when the link was removed, false when it was drawn.
     */
    private final boolean removed;

    public LinkEvent(Div source, String sourceNodeId, String targetNodeId, boolean removed) {
        // false marks the event as fired from server code, not from the browser.
        super(source, false);
        this.sourceNodeId = sourceNodeId;
        this.targetNodeId = targetNodeId;
        this.removed = removed;
    }

    public String getSourceNodeId() {
        return sourceNodeId;
    }

    public String getTargetNodeId() {
        return targetNodeId;
    }

    public boolean isRemoved() {
        return removed;
    }

}
