/*
 * Modal dialog in which the user pastes a license key. Save closes the dialog and then hands the
 * click event to the caller's listener, which reads the pasted text through getLicenseKey();
 * Cancel or Escape just closes it.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.data.value.ValueChangeMode;

import org.norsator.vaadin.ui.common.Label;

public class LicenseKeyDialog {

    protected Dialog dialog = new Dialog();

    protected TextArea licenseKeyField = new TextArea();

    public LicenseKeyDialog(ConsoleController controller,
            ComponentEventListener<ClickEvent<Button>> listener) {

        dialog.setModal(true);
        dialog.setWidth("110ex");
        dialog.setHeight("65ex");
        final VerticalLayout popupLayout = new VerticalLayout();
        popupLayout.setMargin(false);
        popupLayout.setSpacing(true);
        popupLayout.setHeight("95%");

        Label header = new Label(controller.getMessage("Install License Key") + "<hr>");
        header.setWidthFull();
        popupLayout.add(header);

        licenseKeyField.setSizeFull();
        licenseKeyField.getStyle().set("max-height", "360px");
        licenseKeyField.setLabel(controller.getMessage("Paste the license key here:"));
        // EAGER sends the value to the server on each change, so getLicenseKey() in the save
        // listener sees the pasted text without the field losing focus first.
        licenseKeyField.setValueChangeMode(ValueChangeMode.EAGER);
        popupLayout.add(licenseKeyField);

        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setSpacing(true);
        buttonLayout.addAndExpand(new Span());

        Button cancelButton = new Button(controller.getMessage("Cancel"));
        cancelButton.addClickShortcut(Key.ESCAPE);
        cancelButton.addClickListener(event -> {
            dialog.close();
        });
        buttonLayout.add(cancelButton);

        Button saveButton = UiUtils.createPrimaryButton(controller.getMessage("Save"), event -> {
            // Closing first and then calling the listener; the text area keeps its value, so the
            // listener can still read the key.
            dialog.close();
            listener.onComponentEvent(event);
        });
        buttonLayout.add(saveButton);
        popupLayout.add(buttonLayout);
        popupLayout.add(new Span());

        dialog.add(popupLayout);
    }

    public void open() {
        dialog.open();
        // Focus is set after opening so the user can paste at once.
        licenseKeyField.focus();
    }

    public void close() {
        dialog.close();
    }

    public String getLicenseKey() {
        return licenseKeyField.getValue();
    }

    public void setLicenseKey(String value) {
        licenseKeyField.setValue(value);
    }
}
