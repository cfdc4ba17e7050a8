/*
 * Click listener that first closes an optional dialog and then navigates to the Manage / Incoming
 * Batches view, passing the node batch id as the view parameter.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;

public class IncomingBatchDetailDialog implements ComponentEventListener<ClickEvent<Button>> {

    private static final long serialVersionUID = 1L;

    String nodeBatchId;

    IUIController controller;
    
    Dialog closeWindow;

    public IncomingBatchDetailDialog(IUIController controller, String nodeBatchId) {
        this.nodeBatchId = nodeBatchId;
        this.controller = controller;
    }
    
    public IncomingBatchDetailDialog(IUIController controller, String nodeBatchId, Dialog closeWindow) {
        this.nodeBatchId = nodeBatchId;
        this.controller = controller;
        this.closeWindow = closeWindow;
    }

    @Override
    public void onComponentEvent(ClickEvent<Button> event) {
        // Only the three-argument constructor sets closeWindow; otherwise the click just
        // navigates.
        if (closeWindow != null) {
            closeWindow.close();
        }
        controller.goToView(controller.getMessage("Manage"), controller.getMessage("Incoming Batches"), nodeBatchId);
    }
}
