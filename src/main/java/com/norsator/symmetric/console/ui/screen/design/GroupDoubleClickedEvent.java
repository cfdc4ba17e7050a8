/*
 * Vaadin component event fired from a Div that carries the double-clicked diagram group; passing
 * false marks it as raised on the server rather than by the client.
 */
package com.norsator.symmetric.console.ui.screen.design;

import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.html.Div;

public class GroupDoubleClickedEvent extends ComponentEvent<Div> {

    private static final long serialVersionUID = 1L;

    DiagramGroup group;
    
    public GroupDoubleClickedEvent(Div source, DiagramGroup group) {
        super(source, false);
        this.group = group;
    }
    
    public DiagramGroup getGroup() {
        return group;
    }
    
}
