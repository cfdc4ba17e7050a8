/*
 * Click listener that first closes an optional dialog and then navigates to the Manage / Outgoing
 * Batches view, passing the node batch id as the view parameter.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;

public class BatchDetailLink implements ComponentEventListener<ClickEvent<Button>> {

    private static final long serialVersionUID = 1L;

    String nodeBatchId;

    IUIController controller;
    
    Dialog closeDialog;

    public BatchDetailLink(IUIController controller, String nodeBatchId) {
        this.nodeBatchId = nodeBatchId;
        this.controller = controller;
    }
    
    public BatchDetailLink(IUIController controller, String nodeBatchId, Dialog closeDialog) {
        this.nodeBatchId = nodeBatchId;
        this.controller = controller;
        this.closeDialog = closeDialog;
    }

    @Override
    public void onComponentEvent(ClickEvent<Button> event) {
        // Only the three-argument constructor sets closeDialog; with the two-argument one, the
        // click just navigates.
        if (closeDialog != null) {
            closeDialog.close();
        }
        controller.goToView(controller.getMessage("Manage"), controller.getMessage("Outgoing Batches"), nodeBatchId);
    }
}
