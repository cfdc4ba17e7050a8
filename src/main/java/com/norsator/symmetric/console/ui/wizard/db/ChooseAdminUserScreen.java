/*
 * Collects the web console administrator for the wizard. An anonymous AbstractAdminUserLayout is
 * bound to the shared wizard context: its hooks read and store the admin user and the password
 * rules, advance the wizard through this screen's next(), and turn the wizard's shortcuts on or
 * off. next() either clears the admin user when the layout says to skip it, or stops when the
 * layout's update fails. Otherwise it removes the layout's shortcut and moves to the summary
 * screen.
 */
package com.norsator.symmetric.console.ui.wizard.db;

import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.wizard.AbstractAdminUserLayout;
import com.norsator.symmetric.console.ui.wizard.IWizardScreen;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.upload.Upload;

public class ChooseAdminUserScreen extends AbstractWizardScreen implements IWizardScreen {

    private static final long serialVersionUID = 1L;

    private AbstractAdminUserLayout adminUserLayout;

    public ChooseAdminUserScreen(final ConnectDatabaseWizard connectDatabaseWizard,
            IUIController controller, WizardContext wizardContext) {
        super(controller, "Configure Web Console User",
                "Choose the user ID and password for a SymmetricDS administrator.  Once logged in, additional users can be configured from the \"Users\" screen under the \"Configure\" menu.",
                wizardContext);
        setConnectDatabaseWizard(connectDatabaseWizard);

        // Each hook forwards to this screen's wizardContext or wizard, so the layout itself holds
        // none of the wizard's state.
        adminUserLayout = new AbstractAdminUserLayout(controller) {
            private static final long serialVersionUID = 1L;

            @Override
            protected ConsoleUser getAdminUser() {
                return ChooseAdminUserScreen.this.wizardContext.getAdminUser();
            }

            @Override
            protected void setAdminUser(ConsoleUser adminUser) {
                ChooseAdminUserScreen.this.wizardContext.setAdminUser(adminUser);
            }

            @Override
            protected void applyPasswordRequirements(boolean requiresSymbol, boolean requiresNumber, boolean requiresMixedCase,
                    boolean prohibitsCommonWords, int length, int previousCount) {
                ChooseAdminUserScreen.this.wizardContext.setPasswordSymbol(requiresSymbol);
                // The "requires a number" rule is stored through setPasswordAlphanum.
                ChooseAdminUserScreen.this.wizardContext.setPasswordAlphanum(requiresNumber);
                ChooseAdminUserScreen.this.wizardContext.setPasswordMixedCase(requiresMixedCase);
                ChooseAdminUserScreen.this.wizardContext.setPasswordContainsCommonWords(prohibitsCommonWords);
                ChooseAdminUserScreen.this.wizardContext.setPasswordLength(length);
                ChooseAdminUserScreen.this.wizardContext.setPasswordPreviousRemembered(previousCount);
            }

            @Override
            protected void nextScreen() {
                // Lets the layout advance the wizard itself, passing whatever next() returns,
                // including null when the entered values are rejected.
                ChooseAdminUserScreen.this.wizardContext.getConnectDatabaseWizard().nextScreen(ChooseAdminUserScreen.this.next());
            }

            @Override
            protected void toggleShortcuts(boolean enabled) {
                ChooseAdminUserScreen.this.getConnectDatabaseWizard().enableShortcuts(enabled);
            }
        };

        add(adminUserLayout);
    }

    @Override
    public void show(Button nextButton, Button lastButton, Button finishButton, Upload uploadLicense) {
        super.show(nextButton, lastButton, finishButton, uploadLicense);
        // Focus is set after the base show so the password field is ready for typing when the
        // screen appears.
        adminUserLayout.focusPasswordField();

    }

    @Override
    public boolean isNextEnabled() {
        return true;
    }
    
    @Override
    public boolean isNextVisible() {
        return true;
    }

    @Override
    public boolean isFinishVisible() {
        return false;
    }

    @Override
    public boolean last() {
        // Going back removes the layout's shortcut, as leaving forward does in next().
        adminUserLayout.removeShortcut();
        return true;
    }

    @Override
    public IWizardScreen next() {
        if (adminUserLayout.isSkipAdminUser()) {
            // Skipping stores null, so an admin user entered on an earlier visit is not kept.
            wizardContext.setAdminUser(null);
        } else if (!adminUserLayout.updateProperties()) {
            // When the layout's update fails, the screen stays put and its shortcut is left in
            // place.
            return null;
        }

        adminUserLayout.removeShortcut();
        
        return new SummaryScreen(controller, wizardContext);
    }

}
