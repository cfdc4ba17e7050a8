/*
 * Draws a bordered, rounded chip holding the value and a remove button. The value is fixed at
 * construction and returned by getValue, so a listener can tell which tag was clicked.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.shared.Registration;

/**
 * A tag showing one value with a small button to remove it. The owner decides what removal does
 * through addButtonClickListener.
 */
public class TagLayout extends HorizontalLayout {

    private static final long serialVersionUID = 1L;

    private final String value;

    private final Button removeButton;

    public TagLayout(String value) {
        this.value = value;
        addClassName("tag");
        setSpacing(false);
        setPadding(false);
        // Keeps the text and the button vertically centered in the row.
        setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
        getStyle().set("border", "1px solid var(--lumo-contrast-20pct)").set("border-radius", "var(--lumo-border-radius-l)")
                .set("padding-left", "var(--lumo-space-s)").set("margin", "2px");
        removeButton = new Button(VaadinIcon.CLOSE_SMALL.create());
        removeButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE, ButtonVariant.LUMO_SMALL);
        // Gives the icon-only button a spoken name, such as "Remove orders" for the value
        // "orders".
        removeButton.getElement().setAttribute("aria-label", "Remove " + value);
        add(new Span(value), removeButton);
    }

    public String getValue() {
        return value;
    }

    /**
     * Only wires up the click; the tag does not remove itself. The returned Registration lets the
     * owner detach the listener.
     */
    public Registration addButtonClickListener(ComponentEventListener<ClickEvent<Button>> listener) {
        return removeButton.addClickListener(listener);
    }

}
