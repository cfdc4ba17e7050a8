/*
 * Final deploy-wizard screen that collects the web-console administrator account through an
 * AbstractAdminUserLayout, whose hooks read and write the admin user and password rules on the
 * DeployWizardContext. Moving forward from this screen saves or skips the user and then starts the
 * deployment instead of returning another screen.
 */
package com.norsator.symmetric.console.ui.wizard.deploy;

import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.wizard.AbstractAdminUserLayout;

public class AdminUserScreen extends AbstractDeployWizardScreen {

    private static final long serialVersionUID = 1L;

    private AbstractAdminUserLayout adminUserLayout;

    public AdminUserScreen(DeployWizard wizard, IUIController controller) {
        super(wizard, controller, controller.getMessage(
                "Configure Web Console User"), controller.getMessage(
                "Choose the user ID and password for a SymmetricDS administrator.  Once logged "
                        + "in, additional users can be configured from the \"Users\" screen "
                        + "under the \"Configure\" menu."));

        DeployWizardContext context = wizard.getContext();
        // The anonymous layout keeps no state of its own: each hook reads or writes the context
        // captured above, and requiresNumber is passed to setPasswordRequiresAlphanumeric.
        adminUserLayout = new AbstractAdminUserLayout(controller) {

            private static final long serialVersionUID = 1L;

            @Override
            protected ConsoleUser getAdminUser() {
                return context.getAdminUser();
            }

            @Override
            protected void setAdminUser(ConsoleUser user) {
                context.setAdminUser(user);
            }

            @Override
            protected void applyPasswordRequirements(boolean requiresSymbol, boolean requiresNumber,
                    boolean requiresMixedCase, boolean prohibitsCommonWords, int passwordLength,
                    int prohibitedPreviousPasswordCount) {
                context.setPasswordRequiresSymbol(requiresSymbol);
                context.setPasswordRequiresAlphanumeric(requiresNumber);
                context.setPasswordRequiresMixedCase(requiresMixedCase);
                context.setPasswordProhibitsCommonWords(prohibitsCommonWords);
                context.setMinimumPasswordLength(passwordLength);
                context.setProhibitedPreviousPasswordCount(prohibitedPreviousPasswordCount);
            }

            // Routes the layout's own advance action through this screen's next, which deploys and
            // returns null, so the wizard is handed null.
            @Override
            protected void nextScreen() {
                wizard.nextScreen(AdminUserScreen.this.next());
            }
        };

        add(adminUserLayout);

    }

    @Override
    public void onOpen() {
        adminUserLayout.focusPasswordField();
    }

    @Override
    public boolean isNextEnabled() {
        return true;
    }

    @Override
    public boolean isFinishVisible() {
        return true;
    }

    /**
     * Skipping stores a null admin user. If updateProperties returns false, the method returns
     * null before the shortcut is removed or deploy runs, so nothing is deployed and the layout
     * keeps its shortcut; otherwise the shortcut is removed and deployment starts.
     */
    @Override
    public IDeployWizardScreen next() {
        if (adminUserLayout.isSkipAdminUser()) {
            wizard.getContext().setAdminUser(null);
        } else {
            if (!adminUserLayout.updateProperties()) {
                return null;
            }
        }
        adminUserLayout.removeShortcut();
        wizard.deploy();
        return null;
    }

    /**
     * Removes the layout's shortcut whenever the wizard asks whether this is the last screen, and
     * always answers true.
     */
    @Override
    public boolean last() {
        adminUserLayout.removeShortcut();
        return true;
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_web_console_admin_user_setup";
    }
}
