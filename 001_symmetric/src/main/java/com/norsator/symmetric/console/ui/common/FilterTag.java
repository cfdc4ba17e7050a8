/*
 * Shows one applied filter as a removable tag: a close-icon button followed by a short text label
 * for a FilterCriterion. The button's tooltip carries the criterion's full text, and the label its
 * abbreviated text. When the first value is a Date, the label comes from a copy of the criterion
 * whose first value is swapped for a formatted date string, so the criterion held by the tag keeps
 * its Date. Callers attach removal behaviour through addButtonClickListerner and use getPropertyId
 * or getFilterCriterion to find which filter the tag stands for.
 */
package com.norsator.symmetric.console.ui.common;

import com.google.gson.Gson;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.util.Date;
import java.util.List;

import org.norsator.symmetric.service.FilterCriterion;

public class FilterTag extends HorizontalLayout {

    private static final long serialVersionUID = 1L;

    private Button filterbutton;

    private String propertyId;

    private FilterCriterion filterCriterion;

    public FilterTag(ConsoleContext controller, FilterCriterion filterCriterion) {
        this.propertyId = filterCriterion.getPropertyId();
        this.filterCriterion = filterCriterion;
        filterbutton = new Button();
        // The tooltip uses the unabbreviated toString form, so hovering shows the full criterion
        // while the label stays short.
        filterbutton.getElement().setProperty("title", filterCriterion.toString());
        setClassName("tag_layout");

        filterbutton.setIcon(new Icon(VaadinIcon.CLOSE_CIRCLE));
        filterbutton.addThemeVariants(ButtonVariant.LUMO_ICON, ButtonVariant.LUMO_CONTRAST, ButtonVariant.LUMO_TERTIARY);              

        add(filterbutton);

        Span filterSpan = new Span(filterCriterion.toAbbrevString());
        List<Object> filterCriterionList = filterCriterion.getValues();
        // With no values the label is just the abbreviated criterion text, and no date handling
        // runs.
        if (!filterCriterionList.isEmpty()) {
            Object firstCriterion = filterCriterionList.get(0);
            if (firstCriterion instanceof Date) {
                // A JSON round trip through Gson builds a separate criterion, so editing its value
                // list cannot alter the criterion this tag stores and returns.
                FilterCriterion copyCriterion = new Gson()
                        .fromJson(new Gson().toJson(filterCriterion), FilterCriterion.class);
                List<Object> values = copyCriterion.getValues();
                // Removing then inserting at index 0 keeps the formatted date in the first
                // position; any later values keep their default text.
                values.remove(0);
                values.add(0, Buttons.formatDate(controller, (Date) firstCriterion, true));
                filterSpan = new Span(copyCriterion.toAbbrevString());
            }
        }

        filterSpan.setClassName("tag_label");
        add(filterSpan);
        this.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, filterSpan);      

    }

    /**
     * The close button does nothing by itself; the caller must register the listener that removes
     * the filter.
     */
    public void addButtonClickListerner(ComponentEventListener<ClickEvent<Button>> listener) {
        filterbutton.addClickListener(listener);
    }

    public String getPropertyId() {
        return propertyId;
    }

    public FilterCriterion getFilterCriterion() {
        return filterCriterion;
    }

}
