/*
 * First screen of the connect-database wizard: it shows an icon and a welcome question, and next
 * leads to SetupDatabaseScreen.
 */
package com.norsator.symmetric.console.ui.wizard.db;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.wizard.IWizardScreen;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import org.norsator.vaadin.ui.common.Label;

public class LandingScreen extends AbstractWizardScreen implements IWizardScreen {
    private static final long serialVersionUID = 1L;

    public LandingScreen(final ConnectDatabaseWizard connectDatabaseWizard,
            final IUIController controller, WizardContext properties) {
        super(controller, "Connect Database Wizard", null, properties);
        setConnectDatabaseWizard(connectDatabaseWizard);

        HorizontalLayout content = new HorizontalLayout();
        content.setMargin(true);
        content.setSpacing(true);
        content.setSizeFull();

        Image wand = UiUtils.createImage(controller.getContextPath(), "/icons/wand.png");
        wand.setWidth("64px");
        wand.setHeight("64px");
        content.add(wand);

        // The label text carries HTML markup, with the question in a styled span and a line break
        // before the instruction.
        Label welcomeText = new Label(
                "<span class='wizard-welcome-question'>Would you like to create a second node for connecting to another database?</span></br>Select next to continue, cancel to exit.");
        // The left margin separates the text from the 64px icon.
        welcomeText.getStyle().set("margin", "0 0 0 16px");
        content.addAndExpand(welcomeText);

        addAndExpand(content);
    }

    @Override
    public boolean isLastVisible() {
        return false;
    }

    @Override
    public boolean isFinishVisible() {
        return false;
    }

    @Override
    public IWizardScreen next() {
        return new SetupDatabaseScreen(getConnectDatabaseWizard(), controller, wizardContext);
    }
}
