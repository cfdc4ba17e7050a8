/*
 * Holds a controller and a batch id, and on each button click asks the controller to navigate, so
 * the same stored id is reused for every click.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;

/**
 * Opens the Outgoing Batches view under Manage, passing nodeBatchId as the view parameter.
 */
public class OutgoingBatchClickListener implements ComponentEventListener<ClickEvent<Button>> {

    private static final long serialVersionUID = 1L;

    String nodeBatchId;

    IUIController controller;

    /**
     * Nothing is checked here, so a null controller fails only when the button is clicked.
     */
    public OutgoingBatchClickListener(IUIController controller, String nodeBatchId) {
        this.nodeBatchId = nodeBatchId;
        this.controller = controller;
    }

    @Override
    public void onComponentEvent(ClickEvent<Button> event) {
        // Both view names go through getMessage, so the controller receives localized labels
        // rather than fixed keys.
        controller.goToView(controller.getMessage("Manage"),
                controller.getMessage("Outgoing Batches"), nodeBatchId);
    }
}
