package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.shared.Registration;

import java.util.ArrayList;
import java.util.List;

/**
 * Text field that checks its value against the validators added to it. A value that fails one is
 * marked with that validator's message, and the field's value-change listeners are not told of it,
 * so the screen keeps acting on the last valid value.
 */
public class ValidTextField extends TextField {

    private static final long serialVersionUID = 1L;

    private final List<SerializablePredicate<String>> validators = new ArrayList<>();

    private final List<String> messages = new ArrayList<>();

    public ValidTextField() {
        super.addValueChangeListener(event -> validate(event.getValue()));
    }

    public void addValidator(SerializablePredicate<String> validator, String message) {
        validators.add(validator);
        messages.add(message);
    }

    /**
     * Marks the field and returns whether every validator accepts the value.
     */
    public boolean validate(String value) {
        for (int i = 0; i < validators.size(); i++) {
            if (!validators.get(i).test(value)) {
                setErrorMessage(messages.get(i));
                setInvalid(true);
                return false;
            }
        }
        setInvalid(false);
        return true;
    }

    @Override
    public Registration addValueChangeListener(ValueChangeListener<? super ComponentValueChangeEvent<TextField, String>> listener) {
        return super.addValueChangeListener(event -> {
            if (validate(event.getValue())) {
                listener.valueChanged(event);
            }
        });
    }

}
