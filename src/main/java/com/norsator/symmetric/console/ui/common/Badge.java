/*
 * Wraps a single span whose CSS classes are "badge" plus one derived from the type, so WARNING
 * gives "badge-warning"; setValue and getValue write and read that span's text.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

public class Badge extends VerticalLayout {

    private static final long serialVersionUID = 1L;
    
    public enum BadgeType { ERROR, WARNING, INFO, SUCCESS };

    
    Span span = new Span();
    
    public Badge(BadgeType type) {
        span.addClassName("badge");
        span.addClassName("badge-" + type.name().toLowerCase());
        add(span);
    }
    
    public void setValue(String newStringValue) {
        span.setText(newStringValue);
    }

    public String getValue() {
        return span.getText();
    }

}
