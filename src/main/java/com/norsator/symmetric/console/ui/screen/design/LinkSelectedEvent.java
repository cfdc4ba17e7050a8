/*
 * Immutable event that carries the node ids at both ends of the selected link. The Div that fires
 * it is its source.
 */
package com.norsator.symmetric.console.ui.screen.design;

import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.html.Div;

/**
 * A link between two groups was selected on the diagram.
 */
public class LinkSelectedEvent extends ComponentEvent<Div> {

    private static final long serialVersionUID = 1L;

    private final String sourceNodeId;

    private final String targetNodeId;

    public LinkSelectedEvent(Div source, String sourceNodeId, String targetNodeId) {
        // false marks the event as fired from server code, not from the browser.
        super(source, false);
        this.sourceNodeId = sourceNodeId;
        this.targetNodeId = targetNodeId;
    }

    public String getSourceNodeId() {
        return sourceNodeId;
    }

    public String getTargetNodeId() {
        return targetNodeId;
    }

}
