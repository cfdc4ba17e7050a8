/*
 * Click listener that takes the console to the Manage / Outgoing Batches view, passing the load id
 * given at construction as the view parameter.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;

public class ManageOutgoingBatchesListener implements ComponentEventListener<ClickEvent<?>> {
    
    private static final long serialVersionUID = 1L;

    /**
     * Passed unchanged to goToView on every click.
     */
    String loadId;
    
    ConsoleController controller;

    public ManageOutgoingBatchesListener(ConsoleController controller, String loadId) {
        this.loadId = loadId;
        this.controller = controller;
    }

    @Override
    public void onComponentEvent(ClickEvent<?> event) {       
        controller.goToView(controller.getMessage("Manage"), controller.getMessage("Outgoing Batches"), loadId);
    }

}
