/*
 * Builds a row holding a title, an option select, one or two date-time pickers and the inherited
 * apply button. On apply it checks the pickers and hands a FilterCriterion to the inherited
 * window. The chosen option decides how many pickers show and how many values go into the
 * criterion. The controller, when given, is used only to turn picked local times into instants.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.datetimepicker.DateTimePicker;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.select.Select;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.service.FilterCriterion;
import org.norsator.symmetric.service.FilterCriterion.FilterOption;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;

/**
 * Filter row for a time property: after, before or between the times picked. The times are read in
 * the browser's time zone (through the controller) and handed on as Dates.
 */
public class DateFilterLayout extends AbstractFilterLayout {

    private static final long serialVersionUID = 1L;

    /**
     * May be null when the one-argument constructor is used; toDate then falls back to the
     * server's zone.
     */
    private IUIController controller;

    private Select<FilterOption> options;

    private DateTimePicker startPicker;

    private DateTimePicker endPicker;

    public DateFilterLayout(String propertyId) {
        this(null, propertyId);
    }

    public DateFilterLayout(IUIController controller, String propertyId) {
        this.controller = controller;
        setSpacing(true);
        this.propertyId = propertyId;
        // The title is built from the property name: lastUpdateTime splits into last, Update and
        // Time and becomes "Last Update Time".
        this.title = StringUtils.capitalize(StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(propertyId), " "));
        titleLabel = new Label("<b>" + title + "</b>");
        titleLabel.setWidth("100px");
        titleLabel.getStyle().set("margin-top", "8px");
        add(titleLabel);

        List<FilterOption> optionList = new ArrayList<FilterOption>();
        optionList.add(FilterOption.GREATER);
        optionList.add(FilterOption.LESS);
        optionList.add(FilterOption.BETWEEN);
        options = new Select<FilterOption>();
        options.setItems(optionList);
        options.setItemLabelGenerator(option -> option == FilterOption.GREATER ? "After"
                : option == FilterOption.LESS ? "Before" : "Between");
        // There is no empty choice and GREATER is preset, so one of the three options is always
        // chosen when the filter is applied.
        options.setEmptySelectionAllowed(false);
        options.setValue(FilterOption.GREATER);
        options.setWidth("200px");
        add(options);

        HorizontalLayout fieldLayout = new HorizontalLayout();
        startPicker = new DateTimePicker();
        endPicker = new DateTimePicker();
        // The end picker shows only for Between; while hidden it may still hold a value, which is
        // then ignored.
        endPicker.setVisible(false);
        fieldLayout.add(startPicker, endPicker);
        options.addValueChangeListener(event -> endPicker.setVisible(FilterOption.BETWEEN.equals(event.getValue())));
        add(fieldLayout);

        add(applyButton);
    }

    @Override
    public void onFilterApplied() {
        boolean between = FilterOption.BETWEEN.equals(options.getValue());
        LocalDateTime start = startPicker.getValue();
        LocalDateTime end = endPicker.getValue();
        // The start is always required, the end only for Between. Equal start and end pass,
        // because isBefore is strict.
        if (start == null || (between && end == null)) {
            CommonUiUtils.notify("Please Enter a Date and Time");
            return;
        }
        if (between && end.isBefore(start)) {
            CommonUiUtils.notify("The end must not be before the start");
            return;
        }
        // One Date for After or Before; for Between, the start and then the end.
        List<Object> values = new ArrayList<Object>();
        values.add(toDate(start));
        if (between) {
            values.add(toDate(end));
        }
        FilterCriterion filterCriterion = new FilterCriterion();
        filterCriterion.setPropertyId(propertyId);
        filterCriterion.setValues(values);
        filterCriterion.setOption(options.getValue());
        window.applyFilter(filterCriterion);
    }

    /**
     * A time picked in the browser's zone as an instant; without a controller the server's zone is
     * used.
     */
    protected Date toDate(LocalDateTime time) {
        if (controller != null) {
            int offsetMs = controller.getTimezoneOffset();
            // Reads the picked time as UTC and subtracts the offset: with an offset of 3,600,000
            // ms, a pick of 12:00 becomes 11:00 UTC.
            return Date.from(time.toInstant(ZoneOffset.UTC).minusMillis(offsetMs));
        }
        return Date.from(time.atZone(java.time.ZoneId.systemDefault()).toInstant());
    }

}
