package com.norsator.symmetric.console.ui.common;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

/**
 * Resizable dialog showing a message in a read-only, scrollable text area with a Close button.
 */
public class NoticeDialog extends UIWindow {

    private static final long serialVersionUID = 1L;

    public NoticeDialog(IUIController controller, String titleKey, Object titleObj, String message) {
        super(controller, titleKey, titleObj);
        setWidth(600, Sizeable.Unit.PIXELS);
        setHeight(400, Sizeable.Unit.PIXELS);
        setResizable(true);
        setClosable(true);
        VerticalLayout layout = new VerticalLayout();
        layout.setMargin(true);
        layout.setSpacing(true);
        setContent(layout);

        TextArea messageLabel = new TextArea();
        // The value is set before setReadOnly, since Vaadin rejects setValue on a read-only field.
        messageLabel.setValue(message);
        messageLabel.setRows(14);
        messageLabel.setReadOnly(true);
        messageLabel.setWordwrap(true);
        messageLabel.setSizeFull();

        layout.addComponent(messageLabel);
        // The text area takes all the height left above the button row.
        layout.setExpandRatio(messageLabel, 1.0f);

        layout.addComponent(buildButtonLayout());
    }

    /**
     * Adds an empty label that absorbs the spare width, pushing later components to the far end.
     */
    protected void addSpacer(AbstractOrderedLayout layout) {
        Label spacer = new Label();
        layout.addComponent(spacer);
        layout.setExpandRatio(spacer, 1.0f);
    }

    protected HorizontalLayout buildButtonLayout() {
        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);

        addSpacer(buttonLayout);

        Button okButton = UiUtils.createPrimaryButton(controller.getMessage("Close"));
        okButton.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void buttonClick(Button.ClickEvent event) {
                // Removes this dialog from the current UI.
                UI.getCurrent().removeWindow(NoticeDialog.this);
            }
        });
        buttonLayout.addComponent(okButton);

        return buttonLayout;
    }

}
