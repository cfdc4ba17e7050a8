package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextArea;

/**
 * Resizable dialog showing a message in a read-only, scrollable text area with a Close button.
 */
public class NoticeDialog extends UIWindow {

    private static final long serialVersionUID = 1L;

    public NoticeDialog(IUIController controller, String titleKey, Object titleObj, String message) {
        super(controller, titleKey, titleObj);
        setWidth("600px");
        setHeight("400px");
        setResizable(true);

        TextArea messageLabel = new TextArea();
        // The value is set before setReadOnly, as the V8 form of this dialog required.
        messageLabel.setValue(message == null ? "" : message);
        messageLabel.setReadOnly(true);
        messageLabel.setSizeFull();

        // The text area takes all the height left above the button row.
        addAndExpand(messageLabel);

        add(buildButtonLayout());
    }

    /**
     * Adds an empty span that absorbs the spare width, pushing later components to the far end.
     */
    protected void addSpacer(FlexComponent layout) {
        Span spacer = new Span();
        layout.add(spacer);
        layout.setFlexGrow(1.0, spacer);
    }

    protected HorizontalLayout buildButtonLayout() {
        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setWidthFull();

        addSpacer(buttonLayout);

        Button okButton = UiUtils.createPrimaryButton(controller.getMessage("Close"));
        // Closes this dialog.
        okButton.addClickListener(event -> close());
        buttonLayout.add(okButton);

        return buttonLayout;
    }

    public void show() {
        open();
    }

}
