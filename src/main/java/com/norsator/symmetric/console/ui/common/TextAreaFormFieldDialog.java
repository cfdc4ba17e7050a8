package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.BlurNotifier;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.FocusNotifier;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextArea;

/**
 * Edits the text of a small form field in a large text area. The form wires getFocusListener and
 * getBlurListener to its field, so the dialog opens when the field takes the focus; Apply writes
 * the text back into the field.
 */
public class TextAreaFormFieldDialog extends UIDialog {

    private static final long serialVersionUID = 1L;

    protected HasValue<?, String> formField;

    protected TextArea textField;

    protected Span descriptionSpan;

    /** True from the focus that opened the dialog until a blur of the field with the dialog shut. */
    private boolean showing;

    public TextAreaFormFieldDialog(String title, String description, HasValue<?, String> formField, IUIController controller) {
        super(controller, title, null, false, (Object[]) null);
        this.formField = formField;
        setWidth("800px");
        setResizable(true);
        descriptionSpan = new Span(description != null ? description : "");
        textField = new TextArea();
        textField.setWidthFull();
        textField.setHeight("400px");
        fieldLayout.add(descriptionSpan, textField);
        addOpenedChangeListener(event -> {
            if (event.isOpened()) {
                String value = formField.getValue();
                textField.setValue(value != null ? value : "");
                textField.focus();
            }
        });
    }

    @Override
    protected void addComponentsToLayout(VerticalLayout layout) {
    }

    @Override
    protected boolean apply() {
        formField.setValue(textField.getValue());
        return super.apply();
    }

    public <C extends Component> ComponentEventListener<FocusNotifier.FocusEvent<C>> getFocusListener() {
        return event -> {
            if (!showing && !isOpened()) {
                showing = true;
                open();
            }
        };
    }

    public <C extends Component> ComponentEventListener<BlurNotifier.BlurEvent<C>> getBlurListener() {
        return event -> {
            if (!isOpened()) {
                showing = false;
            }
        };
    }

}
