/*
 * Builds a one-row filter editor for a single property: a bold title derived from the property id,
 * a select of comparison options, one or two text inputs, and the inherited apply button. Text
 * properties offer only equality and containment options, while numeric ones add ordering
 * comparisons and BETWEEN, which reveals a second field. In numeric mode each field has its own
 * Binder that converts to Long. Under BETWEEN that Binder also checks that start is at most end,
 * and it re-validates the other binder through the shared valid flags so both fields show the same
 * state. onFilterApplied validates, then hands a FilterCriterion with the parsed values and chosen
 * option to the inherited window.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValueContext;
import com.vaadin.flow.data.converter.StringToLongConverter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.service.FilterCriterion;
import org.norsator.symmetric.service.FilterCriterion.FilterOption;
import org.norsator.vaadin.ui.common.Label;

public class TextFilterLayout extends AbstractFilterLayout {

    private static final long serialVersionUID = 1L;

    /**
     * Fixed at construction; it decides whether the binders convert to Long, whether endText and
     * endBinder exist at all, and which options are offered.
     */
    private boolean isNumeric;

    private Select<FilterOption> options;

    private TextField startText;

    private TextField endText;

    /**
     * Holds a Binder<Long> in numeric mode and a Binder<String> otherwise, hence the wildcard type
     * and the unchecked casts in the constructor.
     */
    private Binder<?> startBinder; // textField bound to long could be strings as well

    /**
     * Last result of the start validator, compared with endBinderValid so that each validator
     * re-runs the other only when the two disagree, which stops the mutual calls after one round.
     */
    private boolean startBinderValid = false;

    /**
     * Null unless isNumeric is true, like endText; code touching either checks isNumeric or the
     * BETWEEN option first, and BETWEEN is offered only in numeric mode.
     */
    private Binder<Long> endBinder;

    private boolean endBinderValid = false;

    @SuppressWarnings("unchecked")
    public TextFilterLayout(String propertyId, boolean isNumeric) {
        setSpacing(true);
        this.propertyId = propertyId;
        this.isNumeric = isNumeric;

        // For example, propertyId lastUpdateTime splits into last, Update and Time, joins to "last
        // Update Time" and capitalizes to "Last Update Time".
        this.title = StringUtils.capitalize(
                StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(propertyId), " "));
        titleLabel = new Label("<b>" + title + "</b>");
        titleLabel.setWidth("100px");
        titleLabel.getStyle().set("margin-top", "8px");
        add(titleLabel);

        // Filter option selection
        List<FilterOption> optionList = new ArrayList<FilterOption>();
        optionList.add(FilterOption.EQUALS);
        optionList.add(FilterOption.NOT_EQUALS);
        optionList.add(FilterOption.CONTAINS);
        optionList.add(FilterOption.NOT_CONTAINS);
        if (isNumeric) {
            optionList.add(FilterOption.GREATER);
            optionList.add(FilterOption.GREATER_EQUAL);
            optionList.add(FilterOption.LESS);
            optionList.add(FilterOption.LESS_EQUAL);
            optionList.add(FilterOption.BETWEEN);
        }
        options = new Select<FilterOption>();
        options.setItems(optionList);
        // EQUALS is preselected and empty selection is off, so the validators and the listener can
        // call equals on options.getValue() directly.
        options.setEmptySelectionAllowed(false);
        options.setValue(FilterOption.EQUALS);
        options.setWidth("200px");
        add(options);

        // Value fields
        HorizontalLayout fieldLayout = new HorizontalLayout();
        startText = new TextField();
        startText.setWidth("200px");
        if (isNumeric) {
            startBinder = new Binder<Long>();
            ((Binder<Long>) startBinder).forField(startText)
                    .asRequired("Please Enter a Value")
                    .withConverter(new StringToLongConverter("Please Enter a Valid Number"))
                    .withValidator(value -> { // value of type Long
                        // The range check applies only under BETWEEN; with any other option, a
                        // value that converts to Long is accepted.
                        if (options.getValue().equals(FilterOption.BETWEEN)) {
                            if (startText.isEmpty() || endText.isEmpty()) { // wait until both are
                                                                            // filled to validate
                                startBinderValid = true;
                            } else {
                                try {
                                    // Example: start 5 and end 3 gives false, while start 3 and
                                    // end 5 gives true.
                                    startBinderValid = value <= parseNumber(endText);
                                } catch (NumberFormatException nfe) {
                                    startBinderValid = false; // should not happen, since numberFormatExceptions occur before validation
                                }
                            }
                        } else {
                            startBinderValid = true;
                        }
                        // Trace for start 5 and end 3 with endBinderValid still true: the flags
                        // differ, so endBinder re-validates; its validator also computes 5 <= 3 as
                        // false, the flags now agree, and no further call back happens.
                        if (options.getValue().equals(FilterOption.BETWEEN)
                                && (startBinderValid != endBinderValid)) {
                            endBinder.validate();  // this triggers the other binder's validator(s)
                        }

                        return startBinderValid;
                    }, "Please Enter a Valid Number Range")
                    .bind(value -> (value),
                            (value, newValue) -> value = newValue);
        } else {
            startBinder = new Binder<String>();
            ((Binder<String>) startBinder).forField(startText)
                    .asRequired("Please Enter a Value")
                    .bind(value -> (value),
                            (value, newValue) -> value = newValue);
        }
        // The required indicator stays hidden until onFilterApplied shows it for empty fields, so
        // the asterisk appears only during an apply attempt.
        startText.setRequiredIndicatorVisible(false);
        fieldLayout.add(startText);
        if (isNumeric) {
            endBinder = new Binder<Long>();
            endText = new TextField();
            // Hidden until BETWEEN is chosen, but still created and bound here, so the option
            // listener only has to toggle visibility.
            endText.setVisible(false);
            endText.setPlaceholder("End");
            endText.setWidth("200px");
            endBinder.forField(endText)        // This will be hidden most of the time, but
                    .asRequired("Please Enter a Value")
                    .withConverter(new StringToLongConverter("Please Enter a Valid Number"))
                    .withValidator(value -> { // when present, validate them together value of type Long
                        // No option check is needed here, because the start validator, the option
                        // listener and onFilterApplied each validate endBinder only under BETWEEN.
                        if (startText.isEmpty() || endText.isEmpty()) {
                            endBinderValid = true;
                        } else {
                            try {
                                endBinderValid = parseNumber(startText) <= value;
                            } catch (NumberFormatException nfe) {
                                endBinderValid = false; // should not happen, since
                                                        // numberFormatExceptions occur before
                                                        // validation
                            }
                        }
                        if (startBinderValid != endBinderValid) {
                            startBinder.validate(); // this triggers the other binder's
                                                    // validator(s)
                        }

                        return endBinderValid;

                    }, "Please Enter a Valid Number Range")
                    .bind(value -> (value),
                            (value, newValue) -> value = newValue);
            endText.setRequiredIndicatorVisible(false);
            fieldLayout.add(endText);
        }

        // Listenner for option changed
        options.addValueChangeListener((event) -> {
            // change startText placerholder and show/hide endText
            if (event.getValue().equals(FilterOption.BETWEEN)) {
                // Reachable only in numeric mode, since BETWEEN is offered only then, so endText
                // is not null here; an end field that is already filled is re-validated against
                // the range rule.
                endText.setVisible(true);
                startText.setPlaceholder("Start");
                if (!endText.getValue().isEmpty()) {
                    endBinder.validate();
                }
            } else {
                // The isNumeric guard is needed because endText is null for text properties.
                if (isNumeric) {
                    endText.setVisible(false);
                }
                startText.setPlaceholder("");
                // Re-validating clears an error left by a failed BETWEEN range check once the
                // option no longer requires start <= end.
                if (!startText.getValue().isEmpty()) {
                    startBinder.validate();
                }
            }
        });

        add(fieldLayout);

        add(applyButton);

    }

    @Override
    public void onFilterApplied() {
        // Indicators are switched on just for this attempt and switched off again at the end,
        // whatever the outcome.
        if (startText.getValue().isEmpty()) {
            startText.setRequiredIndicatorVisible(true);
        }
        if (isNumeric && endText.getValue().isEmpty()) {
            endText.setRequiredIndicatorVisible(true);
        }

        // The single & evaluates both sides, so under BETWEEN both fields are validated and show
        // their errors even when the start field already fails.
        if (startBinder.validate().isOk()
                & (!options.getValue().equals(FilterOption.BETWEEN) || endBinder.validate()
                        .isOk())) {
            FilterCriterion filterCriterion = new FilterCriterion();
            filterCriterion.setPropertyId(propertyId);

            List<Object> values = new ArrayList<Object>();
            if (isNumeric) {
                // Parsing here does not fail, because the binders have just accepted these fields.
                values.add(parseNumber(startText));
                if (options.getValue().equals(FilterOption.BETWEEN)) {
                    values.add(parseNumber(endText));
                }
            } else {
                values.add(startText.getValue());
            }

            filterCriterion.setValues(values);
            filterCriterion.setOption(options.getValue());
            // Reached only when validation passed; the inherited window receives the finished
            // criterion.
            window.applyFilter(filterCriterion);
        }

        startText.setRequiredIndicatorVisible(false);
        if (isNumeric)
            endText.setRequiredIndicatorVisible(false);

    }

    /**
     * Converts the field text with the same converter the binders use and turns a failed Result
     * into a NumberFormatException carrying the converter's message; for example, "42" gives 42L.
     */
    private Long parseNumber(TextField field) {
        return new StringToLongConverter("Please Enter a Valid Number")
                .convertToModel(field.getValue(), new ValueContext(field))
                .getOrThrow(NumberFormatException::new);
    }

}
