/*
 * Resizable dialog that shows a message in a full-size, read-only text area with a close-button
 * footer. Its title is resolved from a message key plus one argument through the controller.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextArea;

import org.norsator.vaadin.ui.common.ResizableDialog;

public class MessageDialog extends ResizableDialog {
    
    private static final long serialVersionUID = 1L;

    public MessageDialog(ConsoleController controller, String titleKey, Object titleObj, String message) {
        super(controller.getMessage(titleKey, titleObj));

        setWidth("600px");
        setHeight("400px");
        
        innerContent.setClassName("dialog-content");

        VerticalLayout layout = new VerticalLayout();
        layout.setSizeFull();
        TextArea messageLabel = new TextArea();
        messageLabel.setValue(message);
        messageLabel.setSizeFull();
        messageLabel.setReadOnly(true);
        messageLabel.setSizeFull();
        layout.add(messageLabel);
        // Inserted at child index 1 rather than appended; the footer added next is appended after
        // it.
        add(layout, 1);
        add(buildButtonFooter(buildCloseButton()));
    }
    
}
