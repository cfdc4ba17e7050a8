/*
 * Shows a text field seeded from the caller's field. Save checks the text and, if it passes,
 * writes it back, refreshes an EditButtonTextField caller and closes the dialog. Cancel closes
 * without writing anything.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.TextField;

/**
 * Edits a monitor's run period in seconds and writes it back into the form field that opened it.
 */
public class RunPeriodDialog extends UIWindow {

    private static final long serialVersionUID = 1L;

    protected TextField secondsField = new TextField();

    protected Span errorSpan = new Span();

    public RunPeriodDialog(IUIController controller, HasValue<?, String> runPeriod) {
        super(controller, "Run Period");
        setWidth("360px");
        secondsField.setLabel(controller.getMessage("Run Period (seconds)"));
        secondsField.setWidthFull();
        if (runPeriod.getValue() != null) {
            secondsField.setValue(runPeriod.getValue());
        }
        errorSpan.addClassName("error");
        add(secondsField, errorSpan);

        Button cancelButton = new Button(controller.getMessage("Cancel"), (ClickEvent<Button> event) -> close());
        Button saveButton = UiUtils.createPrimaryButton(controller.getMessage("Save"), (ClickEvent<Button> event) -> {
            // Surrounding spaces and thousands separators are stripped, so " 1,200 " is stored as
            // "1200". Only digits pass, so negatives, decimals and an empty value are refused and
            // the dialog stays open showing the error.
            String value = secondsField.getValue().trim().replace(",", "");
            if (!value.matches("^[0-9]+$")) {
                errorSpan.setText(controller.getMessage("The run period must be a whole number of seconds"));
                return;
            }
            runPeriod.setValue(value);
            // An EditButtonTextField needs update to redraw after its value changes.
            if (runPeriod instanceof EditButtonTextField) {
                ((EditButtonTextField) runPeriod).update();
            }
            close();
        }, true);
        getFooter().add(cancelButton, saveButton);
    }

}
