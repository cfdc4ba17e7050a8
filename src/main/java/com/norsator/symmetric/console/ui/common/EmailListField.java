/*
 * Custom field whose value is a set of strings. Text typed into the field is added by the Add
 * button as a removable tag. A backing set and the tag layout change together, and each add or
 * remove calls updateValue, which publishes a copy made by generateModelValue.
 * setPresentationValue rebuilds the set and the tags from a given set.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasStyle;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.customfield.CustomField;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.dom.Style;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class EmailListField extends CustomField<Set<String>> implements HasStyle {

    private static final long serialVersionUID = 1L;

    private Div outerDiv;

    private FlexLayout stringLayout;

    private Set<String> stringSet;

    public EmailListField() {
        HorizontalLayout fieldLayout = new HorizontalLayout();
        TextField field = new TextField();
        fieldLayout.addAndExpand(field);
        fieldLayout.setWidth(null);
        Button addButton = new Button("Add");
        addButton.setIcon(new Icon(VaadinIcon.PLUS));
        addButton.addThemeVariants(ButtonVariant.LUMO_SUCCESS, ButtonVariant.LUMO_PRIMARY);
        addButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            addString(field.getValue());
        });
        fieldLayout.add(addButton);
        stringLayout = new FlexLayout();
        stringLayout.setFlexWrap(FlexLayout.FlexWrap.WRAP);
        outerDiv = new Div(fieldLayout, stringLayout);
        add(outerDiv);
        stringSet = new HashSet<>();
    }

    public void addString(String string) {
        // The tag is built before the duplicate check. The input is not trimmed or validated, and
        // a value already in the set is discarded without any change.
        final TagLayout tag = new TagLayout(string);
        // Removing a tag drops both the component and its value, then publishes the smaller set.
        tag.addButtonClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            stringLayout.remove(tag);
            stringSet.remove(tag.getValue());
            updateValue();
        });

        if (stringSet.add(string)) {
            stringLayout.add(tag);
            updateValue();
        }
    }

    /**
     * Styling applies to the inner div that holds the input row and tags, not to the field's own
     * element.
     */
    @Override
    public Style getStyle() {
        return this.outerDiv.getStyle();
    }

    /**
     * Width is set on the same inner div.
     */
    public void setWidth(String width) {
        this.outerDiv.setWidth(width);
    }

    /**
     * Returns a copy of the backing set, so that each change is a new value.
     */
    @Override
    protected Set<String> generateModelValue() {
        return new HashSet<>(stringSet);
    }

    @Override
    protected void setPresentationValue(Set<String> newPresentationValue) {
        // Starts from an empty set and no tags, then re-adds each given value through addString; a
        // null set leaves the field empty.
        this.stringSet = new HashSet<>();
        stringLayout.removeAll();
        if (newPresentationValue != null) {
            newPresentationValue.forEach(this::addString);
        }
    }
}
