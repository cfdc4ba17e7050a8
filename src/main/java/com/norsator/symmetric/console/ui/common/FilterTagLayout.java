/*
 * Renders one active filter as a tag made of a close-icon button and a short label. The button's
 * tooltip shows the full criterion text. When the first filter value is a Date, the label is built
 * from a copy whose first value is replaced by the controller's date formatting, so the stored
 * criterion is left as it was. The owner adds a click listener to the button and reads the
 * property id and criterion to know which filter the tag stands for.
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

public class FilterTagLayout extends HorizontalLayout {

    private static final long serialVersionUID = 1L;
    private Button filterButton;
    private String propertyId;
    private FilterCriterion filterCriterion;

    public FilterTagLayout(IUIController controller, FilterCriterion filterCriterion) {
        this.propertyId = filterCriterion.getPropertyId();
        this.filterCriterion = filterCriterion;

        this.filterButton = new Button();
        // The tooltip shows the full toString text, while the label shows the abbreviated form.
        this.filterButton.getElement().setProperty("title", filterCriterion.toString());
        this.setClassName("tag_layout");
        this.filterButton.setIcon(new Icon(VaadinIcon.CLOSE_CIRCLE));
        this.filterButton.addThemeVariants(ButtonVariant.LUMO_ICON, ButtonVariant.LUMO_CONTRAST, ButtonVariant.LUMO_TERTIARY);
        add(filterButton);

        Span filterSpan = new Span(filterCriterion.toAbbrevString());
        
        // FilterCriterion can store date objects, the ones coming in as Filter Object will not
        // so need to pass in controller to format
        Object firstValue = filterCriterion.getValues().get(0); 
        // The criterion needs at least one value; get(0) on an empty list throws.
        if (firstValue instanceof Date) {
            // A Gson round trip makes a separate copy, so swapping the first value does not change
            // the criterion that getFilterCriterion returns.
            FilterCriterion copyCriterion = new Gson().fromJson(new Gson().toJson(filterCriterion), FilterCriterion.class);
            List<Object> values = copyCriterion.getValues();
            // Removing and re-inserting at index 0 puts the formatted date text in the first
            // value's place.
            values.remove(0);
            values.add(0, UiUtils.formatDate(controller, (Date) firstValue, true));
            filterSpan = new Span(copyCriterion.toAbbrevString());
        }

        filterSpan.setClassName("tag_label");
        add(filterSpan);
        setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, filterSpan);
    }

    /**
     * Each call adds another listener to the close button; earlier ones stay attached.
     */
    public void addButtonClickListerner(ComponentEventListener<ClickEvent<Button>> listener) {
        this.filterButton.addClickListener(listener);
    }

    public String getPropertyId() {
        return this.propertyId;
    }

    /**
     * The criterion as passed in, holding the unformatted Date value.
     */
    public FilterCriterion getFilterCriterion() {
        return this.filterCriterion;
    }
}
