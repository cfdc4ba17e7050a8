package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.customfield.CustomField;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.shared.Registration;

/**
 * Text value shown beside an edit button. The value is not typed in: a click on the button opens
 * whatever editor the owner registered with addClickListener, and that editor hands the new text
 * back through setValue. Subclasses may lay the field out themselves by overriding init and update.
 */
public class EditButtonTextField extends CustomField<String> {

    private static final long serialVersionUID = 1L;

    protected Button button;

    protected HorizontalLayout layout;

    private String presentationValue;

    public EditButtonTextField(String caption) {
        super("");
        button = new Button(caption != null ? caption : "Edit");
        init(caption);
    }

    /**
     * Builds the field: the button, then the value as text.
     */
    protected void init(String caption) {
        layout = new HorizontalLayout();
        layout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
        add(layout);
        update();
    }

    /**
     * Shows the current value again.
     */
    public void update() {
        if (layout != null) {
            layout.removeAll();
            layout.add(button);
            String value = presentationValue != null ? presentationValue : getValue();
            if (value != null && !value.isEmpty()) {
                layout.add(new Span(value));
            }
        }
    }

    public void setButtonCaption(String caption) {
        button.setText(caption);
    }

    public Registration addClickListener(ComponentEventListener<ClickEvent<Button>> listener) {
        return button.addClickListener(listener);
    }

    @Override
    protected String generateModelValue() {
        return presentationValue;
    }

    /**
     * Keeps the value and shows it, once the field's layout is built.
     */
    @Override
    protected void setPresentationValue(String value) {
        presentationValue = value;
        if (getChildren().findAny().isPresent()) {
            update();
        }
    }

}
