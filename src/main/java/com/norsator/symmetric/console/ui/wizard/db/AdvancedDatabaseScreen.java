/*
 * Shows a wizard step where the node's advanced properties are edited through an anonymous
 * AbstractAdvancedSettingsLayout. The layout's hooks for the platform, local infile checks, bcp
 * detection and shortcut toggling all lead back to this screen or to the WizardContext it shares
 * with the other screens. When the user moves on, next() first saves the layout into the context.
 * It then reads the database type and the write-only and server-install flags to choose the
 * detection, profile, registration URL or permission check screen.
 */
package com.norsator.symmetric.console.ui.wizard.db;

import com.norsator.symmetric.console.model.NodeEngine;
import com.norsator.symmetric.console.ui.common.DatabaseSetupUtils;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.wizard.AbstractAdvancedSettingsLayout;
import com.norsator.symmetric.console.ui.wizard.IWizardScreen;

import org.norsator.db.platform.IDatabasePlatform;

public class AdvancedDatabaseScreen extends AbstractWizardScreen implements IWizardScreen {

    private static final long serialVersionUID = 1L;

    private AbstractAdvancedSettingsLayout advancedSettingsLayout;

    public AdvancedDatabaseScreen(final ConnectDatabaseWizard connectDatabaseWizard, final IUIController controller, WizardContext properties) {
        super(controller, "Advanced Settings",
                "Below are some advanced settings provided for this " + "node.<p/>", properties);
        setConnectDatabaseWizard(connectDatabaseWizard);

        // The layout works over the context's advanced property set with the flags true, false.
        // BulkLoaderScreen builds the same layout over the bulk loader properties with these flags
        // reversed.
        advancedSettingsLayout = new AbstractAdvancedSettingsLayout(controller, properties.getDatabaseType(), properties.isLogCapture(),
                properties.getAdvancedProperties(), true, false) {

            private static final long serialVersionUID = 1L;

            @Override
            protected IDatabasePlatform getDatabasePlatform() {
                return AdvancedDatabaseScreen.this.getDatabasePlatform(false);
            }

            @Override
            protected void checkLocalInfile() {
                AdvancedDatabaseScreen.this.checkLocalInfile();
            }

            @Override
            protected boolean isLocalInfile() {
                return AdvancedDatabaseScreen.this.isLocalInfile();
            }

            @Override
            protected boolean localInfileNeedsSet() {
                // The local infile flag and the bcp result live in the shared WizardContext, so
                // this layout and the bulk loader layout see the same values.
                return AdvancedDatabaseScreen.this.wizardContext.localInfileNeedsSet();
            }

            @Override
            protected void setLocalInfileNeedsSet(boolean localInfileNeedsSet) {
                AdvancedDatabaseScreen.this.wizardContext.setLocalInfileNeedsSet(localInfileNeedsSet);
            }

            @Override
            protected boolean foundSqlServerBcp() {
                return AdvancedDatabaseScreen.this.wizardContext.foundBcp();
            }

            @Override
            protected void enableShortcuts(boolean opened) {
                // The flag is inverted, so the wizard's shortcuts stay disabled while the layout
                // reports something opened.
                connectDatabaseWizard.enableShortcuts(!opened);
            }
        };
        add(advancedSettingsLayout);
    }

    @Override
    public IWizardScreen next() {
        // Saving must come before the branching below so that the context, and any screen built
        // from it, holds the edited values.
        advancedSettingsLayout.save();

        // Handles non-JDBC types, and write-only setups that have a database type set.
        if ((wizardContext.getDatabaseType() != null && wizardContext.writeOnly) || (DatabaseSetupUtils.isNonJdbcType(wizardContext.getDatabaseType()))) {
            NodeEngine node = null;

            // A non-JDBC type is never checked for an existing node, so it always falls through to
            // the profile or registration URL screen.
            if (!DatabaseSetupUtils.isNonJdbcType(wizardContext.getDatabaseType())) {
                node = checkForNodeInDatabase();
            }

            if (node != null) {
                return new SymmetricDetectedScreen(node, getConnectDatabaseWizard(), controller, wizardContext);

            } else {
                if (wizardContext.isServerInstall()) {
                    return new ChooseProfileScreen(getConnectDatabaseWizard(), controller, wizardContext);

                } else {
                    return getNextScreenForRegistrationUrl();
                }
            }
        } else if (wizardContext.isWriteOnly()){
            NodeEngine node = checkForNodeInDatabase();

            if (node != null) {
                return new SymmetricDetectedScreen(node, getConnectDatabaseWizard(), controller, wizardContext);
            }

            return  getNextScreenForRegistrationUrl();
        } else {
            // Every other case goes on to verify database permissions before any node detection.
            return new CheckPermissionsScreen(getConnectDatabaseWizard(), controller, wizardContext);
        }
    }

    @Override
    public boolean isFinishVisible() {
        return false;
    }
}
