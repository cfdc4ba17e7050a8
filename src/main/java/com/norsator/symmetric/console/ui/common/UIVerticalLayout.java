/*
 * Base vertical layout for console panels, sized full with no margin, spacing or padding. The
 * three-argument constructor adds an optional subheader and an expanding content layout; the
 * shorter constructors leave content null.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UIVerticalLayout extends VerticalLayout implements IDescribed {

    private static final long serialVersionUID = 1L;

    public final Logger log = LoggerFactory.getLogger(getClass());

    public IUIController controller;

    protected VerticalLayout content;
    protected String descriptionKey;

    public UIVerticalLayout() {
        // VerticalLayout with no controller, no title and no content
        controller = null;
        setSizeFull();
        setMargin(false);
        setSpacing(false);
        setPadding(false);

    }

    public UIVerticalLayout(IUIController controller) {
        this.controller = controller;
        setSizeFull();
        setMargin(false);
        setSpacing(false);
        setPadding(false);
    }

    public UIVerticalLayout(IUIController controller, String titleKey) {
        this(controller, titleKey, null);
    }

    public UIVerticalLayout(IUIController controller, String titleKey, String descriptionKey) {
        this(controller);
        this.descriptionKey = descriptionKey;

        // The subheader is added before content, so it sits above it, and only content expands.
        if (titleKey != null) {
            this.add(UiUtils.createSubHeader(controller, titleKey));
        }

        content = new VerticalLayout();
        content.setSizeFull();
        content.setMargin(false);
        content.setSpacing(true);
        content.setPadding(false);
        this.addAndExpand(content);
    }

    public void notification(String messageKey, Object... args) {
        // Formats the message with args through the controller and shows it as a notification.
        CommonUiUtils.notify(controller.getMessage(messageKey, args));
    }

    protected String message(String messageKey, Object... args) {
        return controller.getMessage(messageKey, args);
    }

    /**
     * Empty hook that subclasses may override.
     */
    public void applicationClosing() {
    }

    @Override
    public String getDescriptionKey() {
        return this.descriptionKey;
    }
}
