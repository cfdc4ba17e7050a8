/*
 * Page layout with an optional subheader, a wrapping button bar, and a split between a scrolling
 * content area and a help panel. Subclasses supply the caption through getTitleKey, the help
 * section through getHelpSectionName, and buttons through the add hooks, all called from the
 * constructor. The help side can be collapsed and restored. updateHelpTextLabel loads the help
 * HTML and adds a toggle button once there is text. It collapses the help side when there is no
 * text or when the engine's console.help.show parameter is off.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import org.apache.commons.lang3.StringUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.CustomSplitLayout;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UISplitVerticalLayout extends VerticalLayout implements IDescribed {

    private static final long serialVersionUID = 1L;

    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected IUIController controller;
    protected String descriptionKey;

    protected VerticalLayout content;

    protected FlexLayout buttonLayout;
    protected CustomSplitLayout hsplit;
    protected Label helpTextLabel;
    protected Button helpButton;
    /**
     * Splitter position saved by hideHelp and restored by showHelp; it is zero until hideHelp has
     * run.
     */
    protected double lastSplitPosition;

    public UISplitVerticalLayout(IUIController controller, String titleKey, String descriptionKey) {
        this.controller = controller;
        this.descriptionKey = descriptionKey;

        setSizeFull();
        setSpacing(true);

        if (titleKey != null) {
            this.add(UiUtils.createSubHeader(controller, titleKey));
        }

        buttonLayout = new FlexLayout();
        buttonLayout.setFlexWrap(FlexLayout.FlexWrap.WRAP);
        buttonLayout.getElement().setAttribute("theme",  "spacing");
        buttonLayout.setWidthFull();
        addButtonsLeft(buttonLayout);
        // The expanding spacer pushes the buttons from addButtonsRight to the right edge of the
        // bar.
        Span spacer = new Span();
        buttonLayout.add(spacer);
        buttonLayout.expand(spacer);
        addButtonsRight(buttonLayout);
        add(buttonLayout);

        hsplit = new CustomSplitLayout();
        addAndExpand(hsplit);

        // getTitleKey is overridable and returns null here, so by default the primary caption is
        // empty.
        String caption = "";
        if (!StringUtils.isBlank(getTitleKey())) {
            caption = controller.getMessage(getTitleKey());
        }

        Scroller leftPanel = new Scroller();
        leftPanel.setClassName("form");
        leftPanel.setHeight("95%");
        VerticalLayout leftVert = new VerticalLayout();
        content = new VerticalLayout();
        leftVert.add(content);
        leftPanel.setContent(content);
        hsplit.addToPrimary(new Span(caption), leftPanel);

        Scroller rightPanel = new Scroller();
        rightPanel.setHeight("95%");
        rightPanel.setClassName("help");
        VerticalLayout rightVert = new VerticalLayout();
        rightPanel.setContent(rightVert);
	    hsplit.addToSecondary(new Span("Help"), rightPanel);
        helpTextLabel = new Label();
        // Runs after helpTextLabel exists and buttonLayout is filled, since the callback writes
        // the label and may append the help button to the bar.
        updateHelpTextLabel();
        rightVert.add(helpTextLabel);
    }

    /**
     * Called from the constructor, so an override must not depend on subclass fields.
     */
    public String getTitleKey() {
        return null;
    }

    @Override
    public String getDescriptionKey() {
        return descriptionKey;
    }

    public String getHelpSectionName() {
        return null;
    }

    protected void addButtonsLeft(FlexLayout buttonLayout) {
    }

    protected void addButtonsMiddle(FlexLayout buttonLayout) {
    }

    protected void addButtonsRight(FlexLayout buttonLayout) {
    }

    public void hideHelp() {
        lastSplitPosition = hsplit.getSplitterPosition();
        // Position 100 gives the whole width to the primary side, and the min-width style holds
        // that side at full width.
        hsplit.setSplitterPosition(100);
        this.hsplit.setPrimaryStyle("min-width", "100%");
        if (helpButton != null) {
            helpButton.setText("Show Help");
        }
    }

    public void showHelp() {
        // Restores the position saved by the last hideHelp and removes the full-width minimum.
        hsplit.setSplitterPosition(lastSplitPosition);
        this.hsplit.setPrimaryStyle("min-width", "0%");
        if (helpButton != null) {
            helpButton.setText("Hide Help");
        }
    }

    protected void updateHelpTextLabel() {
        UiUtils.passHelpHtmlToConsumer(this.getHelpSectionName(), (html) -> {
            this.helpTextLabel.setText(html);
            this.helpTextLabel.setWidthFull();
            // The toggle button is created once and only when there is help text, before help is
            // hidden, so that its label, which doubles as the show/hide state, follows.
            if (StringUtils.isNotBlank(html) && helpButton == null) {
                helpButton = UiUtils.createLinkButton("Hide Help", (ComponentEventListener<ClickEvent<Button>>) event -> {
                    if ("Hide Help".equals(helpButton.getText())) {
                        hideHelp();
                    } else {
                        showHelp();
                    }
                });
                this.buttonLayout.add(helpButton);
            }
            // && binds tighter than ||, so help is hidden when the text is blank, or when an
            // engine exists and its console.help.show parameter is false; with no engine,
            // non-blank help stays shown.
            if (StringUtils.isBlank(html) || controller.getSymmetricEngine() != null 
            		&& !controller.getSymmetricEngine().getParameterService().is("console.help.show")) {
                hideHelp();
            }
        }, true);
    }

    protected void notification(String messageKey, Object... args) {
        // Looks up the message with its arguments through the controller and shows it as a
        // notification.
        CommonUiUtils.notify(controller.getMessage(messageKey, args));
    }

    protected String message(String messageKey, Object... args) {
        return controller.getMessage(messageKey, args);
    }

    public void applicationClosing() {
    }
}
