/*
 * Shows a modal dialog with a text area for pasting a license key, and calls a click listener
 * supplied by the caller when Save is pressed. The dialog closes first and the listener runs
 * after, so the caller can read the pasted text through getValue. Escape or Cancel closes the
 * dialog without calling the listener.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.data.value.ValueChangeMode;

public class LicenseKeyDialog {

    protected Dialog popup;
    protected TextArea textArea;

    public LicenseKeyDialog(IUIController controller, ComponentEventListener<ClickEvent<Button>> listener) {
        popup = new Dialog();
        popup.setModal(true);
        popup.setWidth("110ex");
        popup.setHeight("65ex");
        popup.setHeaderTitle(controller.getMessage("Install License Key"));

        textArea = new TextArea();
        textArea.setSizeFull();
        textArea.getStyle().set("max-height", "360px");
        textArea.setLabel(controller.getMessage("Paste the license key here:"));
        // Eager mode updates the value on every keystroke, so getValue returns the current text
        // without waiting for the field to lose focus.
        textArea.setValueChangeMode(ValueChangeMode.EAGER);
        
        Button cancelButton = new Button(controller.getMessage("Cancel"));
        cancelButton.addClickShortcut(Key.ESCAPE);
        cancelButton.addClickListener(event -> {
            popup.close();
        });
        cancelButton.setTooltipText(controller.getMessage("Close the dialog without saving the license key"));
        Button saveButton = UiUtils.createPrimaryButton(controller.getMessage("Save"), event -> {
            popup.close();
            // The listener runs after the dialog closes; the text area keeps its value, so
            // getValue still returns the pasted key.
            listener.onComponentEvent(event);
        });
        saveButton.setTooltipText(controller.getMessage("Save the license key and close the dialog"));
        
        popup.add(textArea);
        popup.getFooter().add(cancelButton, saveButton);
    }
    
    public void open() {
        popup.open();
        // Focus is set after opening, so the user can paste straight away.
        textArea.focus();
    }
    
    public void close() {
        popup.close();
    }
    
    public String getValue() {
        return textArea.getValue();
    }
    
    public void setValue(String value) {
        textArea.setValue(value);
    }
}
