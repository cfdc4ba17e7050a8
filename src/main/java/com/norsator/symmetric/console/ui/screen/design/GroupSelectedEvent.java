/*
 * Vaadin server-side event fired from a Div that carries the ids of the selected nodes.
 */
package com.norsator.symmetric.console.ui.screen.design;

import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.html.Div;

import java.util.ArrayList;
import java.util.List;

public class GroupSelectedEvent extends ComponentEvent<Div> {

    private static final long serialVersionUID = 1L;

    List<String> nodeIds = new ArrayList<>();
    
    public GroupSelectedEvent(Div source, List<String> nodeIds) {
        super(source, false);
        // Replaces the empty default list with the caller's own list, so getNodeIds returns that
        // same reference, null included.
        this.nodeIds = nodeIds;
    }

    public List<String> getNodeIds() {
        return nodeIds;
    }

}
