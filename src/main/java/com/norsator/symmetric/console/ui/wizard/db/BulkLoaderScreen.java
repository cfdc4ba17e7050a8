/*
 * Shows a wizard step for the node's bulk loader settings, using the same hook wiring as the
 * advanced settings screen but over the context's bulk loader properties. next() saves those
 * properties into the WizardContext, then sends the user to profile selection or node group
 * selection.
 */
package com.norsator.symmetric.console.ui.wizard.db;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.wizard.AbstractAdvancedSettingsLayout;
import com.norsator.symmetric.console.ui.wizard.IWizardScreen;

import org.norsator.db.platform.IDatabasePlatform;

public class BulkLoaderScreen extends AbstractWizardScreen implements IWizardScreen {

    private static final long serialVersionUID = 1L;

    private AbstractAdvancedSettingsLayout advancedSettingsLayout;

    public BulkLoaderScreen(final ConnectDatabaseWizard connectDatabaseWizard, final IUIController controller, WizardContext properties) {
        super(controller, "Bulk Loader",
                "Below are some settings for this " + "node's bulk loader.<p/>", properties);
        setConnectDatabaseWizard(connectDatabaseWizard);
        // The layout is built with the flags false, true over the bulk loader properties.
        // AdvancedDatabaseScreen uses the reverse over the advanced properties.
        advancedSettingsLayout = new AbstractAdvancedSettingsLayout(controller, properties.getDatabaseType(), properties.isLogCapture(),
                properties.getBulkLoaderProperties(), false, true) {

            private static final long serialVersionUID = 1L;

            @Override
            protected IDatabasePlatform getDatabasePlatform() {
                return BulkLoaderScreen.this.getDatabasePlatform(false);
            }

            @Override
            protected void checkLocalInfile() {
                BulkLoaderScreen.this.checkLocalInfile();
            }

            @Override
            protected boolean isLocalInfile() {
                return BulkLoaderScreen.this.isLocalInfile();
            }

            @Override
            protected boolean localInfileNeedsSet() {
                return BulkLoaderScreen.this.wizardContext.localInfileNeedsSet();
            }

            @Override
            protected void setLocalInfileNeedsSet(boolean localInfileNeedsSet) {
                BulkLoaderScreen.this.wizardContext.setLocalInfileNeedsSet(localInfileNeedsSet);
            }

            @Override
            protected boolean foundSqlServerBcp() {
                return BulkLoaderScreen.this.wizardContext.foundBcp();
            }

            @Override
            protected void enableShortcuts(boolean opened) {
                // The opened state is inverted, so wizard shortcuts are off while the layout has
                // something open.
                connectDatabaseWizard.enableShortcuts(!opened);
            }
        };
        add(advancedSettingsLayout);
    }

    @Override
    public IWizardScreen next() {
        // Saves before navigating, so the next screen reads the edited bulk loader values from the
        // shared context.
        advancedSettingsLayout.save();

        // Only a server install that has not yet visited the profile screen is sent there. Every
        // other install, including a server install returning after a visit, goes to node group
        // selection.
        if (wizardContext.isServerInstall() && !wizardContext.hasVisitedProfileScreen()) {
            return new ChooseProfileScreen(getConnectDatabaseWizard(), controller, wizardContext);
        } else {
            return new ChooseNodeGroupScreen(getConnectDatabaseWizard(), controller, wizardContext);
        }
    }

    @Override
    public boolean isFinishVisible() {
        return false;
    }
}
