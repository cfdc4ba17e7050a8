/*
 * Dialog for editing several custom trigger SQL texts that keeps indicators on the root
 * TriggerEditButtonTextField in step with the texts. Each field position maps to one indicator,
 * which is marked true when that field holds non-blank text and false otherwise. valueChanged and
 * updateValues both recompute the indicators through configureIndicator and then refresh the root
 * field.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.HasValue;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CustomTriggerSQLFormDialog extends MultiTextAreaFormFieldDialog implements HasValue.ValueChangeListener<HasValue.ValueChangeEvent<String>> {
    private static final long serialVersionUID = 1L;

    public CustomTriggerSQLFormDialog(String title, List<String> descriptions,
            TriggerEditButtonTextField rootField, List<HasValue<?, String>> formFields, int numberOfColumns,
            boolean allOnSamePage, IUIController controller) {
        super(title, descriptions, rootField, formFields, numberOfColumns, allOnSamePage, controller);
    }

    /**
     * Indexes 0 to 4 map to markBInsert, markBUpdate, markBDelete, markAInsert and markAUpdate in
     * that order, and any other index goes to markADelete. Null and blank values both clear the
     * indicator, so "  " at index 1 calls markBUpdate(false), while "select 1" at index 5 calls
     * markADelete(true).
     */
    private void configureIndicator(String value, int index) {
        // The constructor receives the root as a TriggerEditButtonTextField, which this cast
        // relies on.
        TriggerEditButtonTextField controlField = (TriggerEditButtonTextField) rootField;
        if (value != null) {
            if (!StringUtils.isBlank(value)) {
                switch (index) {
                case 0:
                    controlField.markBInsert(true);
                    break;
                case 1:
                    controlField.markBUpdate(true);
                    break;
                case 2:
                    controlField.markBDelete(true);
                    break;
                case 3:
                    controlField.markAInsert(true);
                    break;
                case 4:
                    controlField.markAUpdate(true);
                    break;
                default:
                    controlField.markADelete(true);
                }

            } else {
                switch (index) {
                case 0:
                    controlField.markBInsert(false);
                    break;
                case 1:
                    controlField.markBUpdate(false);
                    break;
                case 2:
                    controlField.markBDelete(false);
                    break;
                case 3:
                    controlField.markAInsert(false);
                    break;
                case 4:
                    controlField.markAUpdate(false);
                    break;
                default:
                    controlField.markADelete(false);
                }
            }
        } else {
            switch (index) {
            case 0:
                controlField.markBInsert(false);
                break;
            case 1:
                controlField.markBUpdate(false);
                break;
            case 2:
                controlField.markBDelete(false);
                break;
            case 3:
                controlField.markAInsert(false);
                break;
            case 4:
                controlField.markAUpdate(false);
                break;
            default:
                controlField.markADelete(false);
            }
        }
    }

    /**
     * Recomputes every indicator from formFields rather than only the one that changed, then
     * refreshes the root field so it shows the new marks.
     */
    @Override
    public void valueChanged(HasValue.ValueChangeEvent<String> event) {
        for (int i = 0; i < formFields.size(); i++) {
            String value = formFields.get(i).getValue();
            configureIndicator(value, i);
        }
        rootField.update();
    }

    /**
     * Copies each non-null form value into the text field at the same index and updates its
     * indicator. Null values are skipped, so that text field and its indicator keep their earlier
     * state.
     */
    @Override
    public void updateValues() {
        for (int i = 0; i < formFields.size(); i++) {
            String value = formFields.get(i).getValue();
            if(value != null) {
                textFields.get(i).setValue(value);
                configureIndicator(value, i);
            }
        }
        rootField.update();
    }
}
