/*
 * Click handler for clicks on any component type that opens the Manage / Outgoing Batches view
 * with the load id as its parameter.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;

public class LoadClickListener implements ComponentEventListener<ClickEvent<?>> {
    private static final long serialVersionUID = 1L;
    
    String loadId;
    
    IUIController controller;
    
    public LoadClickListener(IUIController controller, String loadId) {
        this.loadId = loadId;
        this.controller = controller;
    }
    
    @Override
    public void onComponentEvent(ClickEvent<?> event) {
        // The view names are localized, so they must match the labels the controller routes on.
        controller.goToView(controller.getMessage("Manage"),controller.getMessage("Outgoing Batches"),loadId);
    }

}
