// Stand-in for the host engine's Vaadin label: a span that shows a text (its callers pass HTML, such as <br/> and links),
// with an optional icon on its left.
package org.norsator.vaadin.ui.common;

import java.io.Serializable;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.dom.Element;
import com.vaadin.flow.shared.Registration;

public class Label extends Span {

    private static final long serialVersionUID = 1L;

    private Component leftIcon;

    private String text;

    public Label() {
    }

    public Label(String text) {
        setText(text);
    }

    public Label(Icon icon, String text) {
        this.leftIcon = icon;
        setText(text);
    }

    public Label(VaadinIcon icon, String text) {
        this(icon.create(), text);
    }

    /** Sets the icon in front of the text: an Icon, or any small component such as a spinner. */
    public void setLeftIcon(Component icon) {
        this.leftIcon = icon;
        render();
    }

    public void setLeftIcon(VaadinIcon icon) {
        setLeftIcon(icon == null ? null : icon.create());
    }

    /** Sets the text; an icon set before stays in front of it. */
    @Override
    public void setText(String text) {
        this.text = text;
        render();
    }

    @Override
    public String getText() {
        return text == null ? "" : text;
    }

    @Override
    public void removeAll() {
        leftIcon = null;
        text = null;
        super.removeAll();
    }

    /**
     * Click listeners typed on Label (the events' source is this label). Its erasure differs from Span's
     * addClickListener, so both stay callable.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <L extends Serializable & ComponentEventListener<ClickEvent<Label>>> Registration addClickListener(
            L listener) {
        return super.addClickListener((ComponentEventListener) listener);
    }

    private void render() {
        getElement().removeAllChildren();
        if (leftIcon != null) {
            leftIcon.getElement().getStyle().set("margin-right", "4px");
            getElement().appendChild(leftIcon.getElement());
        }
        if (text != null) {
            getElement().appendChild(new Element("span").setProperty("innerHTML", text));
        }
    }
}
