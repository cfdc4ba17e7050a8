/*
 * Vaadin component event fired from a Div that carries the moved diagram group; false marks it as
 * server-side, not from the client.
 */
package com.norsator.symmetric.console.ui.screen.design;

import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.html.Div;

public class GroupMovedEvent extends ComponentEvent<Div> {

    private static final long serialVersionUID = 1L;

    DiagramGroup group;

    public GroupMovedEvent(Div source, DiagramGroup group) {
        super(source, false);
        this.group = group;
    }

    public DiagramGroup getGroup() {
        return group;
    }

}
