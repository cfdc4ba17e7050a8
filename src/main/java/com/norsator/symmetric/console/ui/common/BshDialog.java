/*
 * Edits BeanShell script text in the inherited text-area dialog, adding a Validate button that
 * only parses the text and reports the result as a notification. Clicking outside does not close
 * the dialog.
 */
package com.norsator.symmetric.console.ui.common;

import bsh.Parser;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;

import java.io.Serializable;
import java.io.StringReader;

import org.norsator.vaadin.ui.common.CommonUiUtils;

public class BshDialog extends TextAreaFormFieldDialog {
    private static final long serialVersionUID = 1L;
    
    public BshDialog(String title, String description, HasValue<?, String> formField, IUIController controller) {
        super(title, description, formField, controller);
        setCloseOnOutsideClick(false);
    }

    @SuppressWarnings("serial")
    @Override
    protected void addButtonsToRightOfCancel() {
        Button validateButton = new Button(controller.getMessage("Validate"), (ComponentEventListener<ClickEvent<Button>>&Serializable) event -> {
            try {
                // The text is wrapped in a method body so bare statements parse. Line() is called
                // until it returns true at end of input, and any parse exception's message is
                // shown instead.
                Parser parser = new Parser(new StringReader("test() { " + textField.getValue() + "}"));
                while (!parser.Line())
                    ;
                CommonUiUtils.notify("", "Valid Bean Shell script.");
            } catch (Exception e) {
                CommonUiUtils.notify("", e.getMessage());
            }
        });
        getFooter().add(validateButton);
    }
}
