/*
 * Click handler that first closes an optional dialog and then opens the Manage / Incoming Batches
 * view, passing the batch id as the view parameter.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;

public class IncomingBatchClickListener implements ComponentEventListener<ClickEvent<Button>> {
    private static final long serialVersionUID = 1L;
    
    String nodeBatchId;
    
    IUIController controller;
    
    Dialog closeWindow;
    
    public IncomingBatchClickListener(IUIController controller, String nodeBatchId) {
        this.nodeBatchId = nodeBatchId;
        this.controller = controller;
    }
    
    /**
     * Use this constructor when the button sits inside a dialog that should close before
     * navigating.
     */
    public IncomingBatchClickListener(IUIController controller, String nodeBatchId, Dialog closeWindow) {
        this.nodeBatchId = nodeBatchId;
        this.controller = controller;
        this.closeWindow = closeWindow;
    }
    
    @Override
    public void onComponentEvent(ClickEvent<Button> event) {
        // This is null when the two-argument constructor was used, so nothing is closed.
        if (closeWindow != null) {
            closeWindow.close();
        }
        // Both view names go through getMessage, so they must match the localized labels the
        // controller routes on.
        controller.goToView(controller.getMessage("Manage"),controller.getMessage("Incoming Batches"),nodeBatchId);
    }
    

}
