/*
 * Renders a VaadinIcon, or an SVG loaded from a URL, inside a circle styled by CSS classes, with
 * an optional pill badge in the top-right corner. Every public constructor delegates to the
 * private one, which picks one of two layouts. A SMALL icon with no badge is styled directly on
 * this 24px div. Any other case uses an outer 48px div that holds an inner circle div, 36px or
 * 48px for LARGE, plus the badge if one is requested. The layout chosen decides where click
 * listeners attach and whether the badge methods have any effect.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.SvgIcon;
import com.vaadin.flow.component.icon.VaadinIcon;

import java.io.Serializable;

public class CircleIcon extends Div {
    private static final long serialVersionUID = 1L;

    /**
     * Null in the SMALL, badge-less layout.
     */
    private Div circleDiv;
    /**
     * Null unless a badge was requested.
     */
    private Span badge;

    public enum IconSize {SMALL, MEDIUM, LARGE}

    // Vaadin Icon - SMALL
    public CircleIcon(String contextPath, VaadinIcon vaadinIcon) {
        this(contextPath, vaadinIcon, IconSize.SMALL, false, false);
    }

    // Vaadin Icon - With Size
    public CircleIcon(String contextPath, VaadinIcon vaadinIcon, IconSize size) {
        this(contextPath, vaadinIcon, size, false, false);
    }

    // Vaadin Icon - With Badge (SMALL -> MEDIUM)
    public CircleIcon(String contextPath, VaadinIcon vaadinIcon, boolean hasBadge) {
        this(contextPath, vaadinIcon, hasBadge ? IconSize.MEDIUM : IconSize.SMALL, hasBadge, false);
    }

    // Vaadin Icon - With Badge (SMALL -> MEDIUM) - With isPrimary
    public CircleIcon(String contextPath, VaadinIcon vaadinIcon, boolean hasBadge, boolean isPrimary) {
        this(contextPath, vaadinIcon, hasBadge ? IconSize.MEDIUM : IconSize.SMALL, hasBadge, isPrimary);
    }

    // SVG Icon - SMALL
    public CircleIcon(String contextPath, String svgUrl) {
        this(contextPath, svgUrl, IconSize.SMALL, false, false);
    }

    // SVG Icon - With Size
    public CircleIcon(String contextPath, String svgUrl, IconSize size) {
        this(contextPath, svgUrl, size, false, false);
    }

    // SVG Icon - With Badge (SMALL -> MEDIUM)
    public CircleIcon(String contextPath, String svgUrl, boolean hasBadge) {
        this(contextPath, svgUrl, hasBadge ? IconSize.MEDIUM : IconSize.SMALL, hasBadge, false);
    }

    // SVG Icon - With Badge (SMALL -> MEDIUM) - With isPrimary
    public CircleIcon(String contextPath, String svgUrl, boolean hasBadge, boolean isPrimary) {
        this(contextPath, svgUrl, hasBadge ? IconSize.MEDIUM : IconSize.SMALL, hasBadge, isPrimary);
    }

    /**
     * source is either a VaadinIcon or, in any other case, an object whose toString is used as the
     * SVG URL.
     */
    private CircleIcon(String contextPath, Object source, IconSize size, boolean hasBadge, boolean isPrimary) {
        getStyle().set("position", "relative");  // For absolute positioning of badge

        // Regular -> Remove div
        if (IconSize.SMALL.equals(size) && !hasBadge) {
            setHeight("24px");
            setWidth("24px");
            if (isPrimary) {
                addClassName("circle-primary");
            } else {
                addClassName("circle");
            }
            getStyle().set("min-height", "24px").set("min-width", "24px");
            add(getIconComponent(contextPath, source, size, hasBadge, isPrimary));
        } else {
            // Medium or Large or with Badge -> Create div
            setHeight("48px");
            setWidth("48px");
            circleDiv = new Div(getIconComponent(contextPath, source, size, hasBadge, isPrimary));
            // MEDIUM, and SMALL with a badge, get a 36px circle inside the 48px box, which leaves
            // room for the badge.
            if (IconSize.LARGE.equals(size)) {
                circleDiv.setHeight("48px");
                circleDiv.setWidth("48px");
            } else {
                circleDiv.setHeight("36px");
                circleDiv.setWidth("36px");
            }
            if (isPrimary) {
                circleDiv.addClassNames("circle-primary", "center-component");
            } else {
                circleDiv.addClassNames("circle", "center-component");
            }
            add(circleDiv);

            // With badge -> Add badge
            if (hasBadge) {
                badge = new Span();
                // All four theme names go in one string, which applies the primary pill badge
                // styling in small size.
                badge.getElement().getThemeList().add("badge primary pill small");
                badge.addClassName("top-right");
                badge.getStyle().set("z-index", "10");  // Keep badge on top of circleDiv
                add(badge);
            }
        }
    }

    /**
     * Icons are set to 16px in the compact layout and 32px for LARGE; MEDIUM sets no size, so the
     * icon keeps its default size.
     */
    private Component getIconComponent(String contextPath, Object source, IconSize size, boolean hasBadge, boolean isPrimary) {
        if (source instanceof VaadinIcon) {
            Icon icon = new Icon((VaadinIcon) source);
            icon.addClassName("center-component");
            if (isPrimary) {
                // Vaadin icons are coloured through Lumo CSS custom properties, while SVG icons
                // below take their colour from CSS classes.
                icon.setColor("var(--lumo-primary-color)");
            } else {
                icon.setColor("var(--lumo-contrast-70pct)");
            }
            if (IconSize.SMALL.equals(size) && !hasBadge) {
                icon.setSize("16px");
            } else if (IconSize.LARGE.equals(size)) {
                icon.setSize("32px");
            }
            return icon;
        } else {
            // SVG Icon case
            SvgIcon icon = UiUtils.createSvgIcon(contextPath, source.toString());
            icon.addClassName("center-component");
            if (isPrimary) {
                icon.addClassName("svg-primary");
            } else {
                icon.addClassName("svg-less-contrast");
            }
            if (IconSize.SMALL.equals(size) && !hasBadge) {
                icon.setSize("16px");
            } else if (IconSize.LARGE.equals(size)) {
                icon.setSize("32px");
            }
            return icon;
        }
    }

    /**
     * Has no effect when no badge was created.
     */
    public void setBadgeText(String text) {
        if (badge != null) {
            badge.setText(text);
        }
    }

    public void setBadgeVisible(boolean visible) {
        if (badge != null) {
            badge.setVisible(visible);
        }
    }

    /**
     * Each call adds one more listener. With a circle div, clicks on the circle or the badge run
     * it, and clicks on the outer box outside the circle do not; in the compact layout the whole
     * element responds.
     */
    public void addClickListener(Runnable listener) {
        if (circleDiv != null) {
            // Medium/Large or with badge -> Handle both badge and icon clicks
            if (badge != null) {
                badge.getStyle().set("cursor", "pointer");
                badge.addClickListener((ComponentEventListener<ClickEvent<Span>> & Serializable) (event -> listener.run()));
            }
            circleDiv.getStyle().set("cursor", "pointer");
            circleDiv.addClickListener((ComponentEventListener<ClickEvent<Div>> & Serializable) (event -> listener.run()));
        } else {
            // If no circleDiv, handle clicks on 'this'
            getStyle().set("cursor", "pointer");
            super.addClickListener((ComponentEventListener<ClickEvent<Div>> & Serializable) (event -> listener.run()));
        }
    }

    /**
     * Returns null in the compact layout.
     */
    public Div getCircleDiv() {
        return circleDiv;
    }

}
