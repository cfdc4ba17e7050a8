/*
 * First screen of the data-load wizard. It shows a 64-pixel wand icon next to a welcome question,
 * can be skipped, always allows Next, and leads to a NodeSelectScreen built with the same wizard,
 * controller and shared context.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import org.norsator.vaadin.ui.common.Label;

public class LoadDataWelcomeStep extends AbstractWizardScreen {

    private static final long serialVersionUid = 1L;

    
    public LoadDataWelcomeStep(final DataLoadWizard loadDataWizard, final ConsoleController controller, final DataLoadContext properties) {
        super(loadDataWizard, controller, "Data Load Wizard", null, properties);

        HorizontalLayout content = new HorizontalLayout();
        content.setMargin(true);
        content.setSpacing(true);
        content.setSizeFull();
        Image wand = new Image("/icons/wand.png", "");
        wand.setWidth("64px");
        wand.setHeight("64px");
        content.add(wand);

 
            Label welcomeText = new Label(
                    "<span class='wizard-welcome-question'>Would you like to load existing data?</span></br>Select next to continue, cancel to exit.");
            welcomeText.getStyle().set("margin", "0 0 0 16px");
            // addAndExpand lets the text take all the width that the icon leaves free.
            content.addAndExpand(welcomeText);

        addAndExpand(content);

    }

    @Override
    public boolean isSummaryScreen() {
        return false;
    }

    @Override
    public boolean isSkippable() {
        return true;
    }

    @Override
    public boolean isValidForNext() {
        return true;
    }

    @Override
    public WizardScreen getNextScreen() {
        // Builds a new screen on each call, passing the same properties so choices flow on through
        // the shared context.
        return new NodeSelectScreen(getWizard(), controller, properties);
    }


}
