/*
 * Opening page of the load-data wizard, showing an icon beside a short explanation. next() decides
 * where to go from the wizard's state. A stored sync-triggers lock time leads to the in-progress
 * screen. With no lock time and no trigger history, it leads to the setup-incomplete screen.
 * Otherwise it goes straight to node selection.
 */
package com.norsator.symmetric.console.ui.wizard.load;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.util.Date;

import org.norsator.vaadin.ui.common.Label;

public class WelcomeScreen extends AbstractLoadDataScreen {

    private static final long serialVersionUID = 1L;

    public WelcomeScreen(final LoadDataWizard loadDataWizard, final IUIController controller,
            LoadWizardContext properties) {
        super(loadDataWizard, controller, null, null, properties);
        HorizontalLayout content = new HorizontalLayout();
        content.setMargin(true);
        content.setSpacing(true);
        content.setSizeFull();
        Image wand = UiUtils.createImage(controller.getContextPath(), "/icons/wand.png");
        wand.setWidth("64px");
        wand.setHeight("64px");
        content.add(wand);
        Label welcomeText = new Label("<span class='wizard-welcome-question'>Send Existing Data</span></br>Changes are being captured for tables. "
                + "This will send existing data for an initial load.");
        // A left margin separates the text from the 64px icon.
        welcomeText.getStyle().set("margin", "0 0 0 16px");
        content.addAndExpand(welcomeText);
        addAndExpand(content);
    }

    @Override
    public boolean isDoNotShowVisible() {
        return true;
    }

    @Override
    public boolean isNextVisible() {
        return true;
    }

    @Override
    public boolean isNextEnabled() {
        return true;
    }

    @Override
    public ILoadWizardScreen next() {
        LoadDataWizard wizard = getLoadDataWizard();
        Date syncTriggersLockTime = wizard.getLockTime();
        // The lock time is checked first, so a sync already under way shows its progress even
        // while trigger history is still missing.
        if (syncTriggersLockTime != null) {
            return new TableSetupInProgressScreen(wizard, controller, wizardContext, syncTriggersLockTime);
        } else if (!wizard.hasTriggerHistory()) {
            return new TableSetupIncompleteScreen(wizard, controller, wizardContext);
        } else {
            return new NodeSelectScreen(wizard, controller, wizardContext);
        }
    }

}
