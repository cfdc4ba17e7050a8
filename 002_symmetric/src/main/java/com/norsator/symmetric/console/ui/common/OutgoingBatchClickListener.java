package com.norsator.symmetric.console.ui.common;

import com.vaadin.ui.Button;

/**
 * Opens the Outgoing Batches view under Manage, passing nodeBatchId as the view parameter.
 */
public class OutgoingBatchClickListener implements Button.ClickListener {

    private static final long serialVersionUID = 1L;

    String nodeBatchId;

    IUIController controller;

    public OutgoingBatchClickListener(IUIController controller, String nodeBatchId) {
        this.nodeBatchId = nodeBatchId;
        this.controller = controller;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        controller.goToView(controller.getMessage("Manage"),
                controller.getMessage("Outgoing Batches"), nodeBatchId);
    }
}
