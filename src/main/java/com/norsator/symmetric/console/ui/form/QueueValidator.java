package com.norsator.symmetric.console.ui.form;

import com.vaadin.flow.data.binder.ValidationResult;
import com.vaadin.flow.data.binder.Validator;
import com.vaadin.flow.data.binder.ValueContext;

/**
 * Checks a channel's queue name: one word of letters, digits, underscores or hyphens, at most 25
 * characters (the width of the channel table's queue column). An empty field is left to the
 * form's required check, since a bulk edit may leave it empty.
 */
public class QueueValidator implements Validator<String> {

    private static final long serialVersionUID = 1L;

    static final int MAX_LENGTH = 25;

    @Override
    public ValidationResult apply(String value, ValueContext context) {
        if (value == null || value.isEmpty()) {
            return ValidationResult.ok();
        }
        if (value.length() > MAX_LENGTH) {
            return ValidationResult.error("The queue name may have at most " + MAX_LENGTH + " characters.");
        }
        if (!value.matches("[A-Za-z0-9_-]+")) {
            return ValidationResult.error("The queue name may hold only letters, digits, underscores and hyphens.");
        }
        return ValidationResult.ok();
    }

}
