/*
 * Collects a license key, validates it with the license service, and stores the accepted text in
 * the shared wizard context before moving to ChooseAdminUserScreen. The embedded layout's
 * updateLicenseKey does the check and advances the wizard itself. The next button depends on that
 * stored text.
 */
package com.norsator.symmetric.console.ui.wizard.db;

import com.norsator.license.LicenseKeyClient;
import com.norsator.symmetric.console.license.LicenseKey;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.wizard.AbstractLicenseKeyLayout;
import com.norsator.symmetric.console.ui.wizard.IWizardScreen;

import org.norsator.vaadin.ui.common.CommonUiUtils;

public class LicenseKeyScreen extends AbstractWizardScreen {
    private static final long serialVersionUID = 1L;

    protected AbstractLicenseKeyLayout licenseKeyLayout;

    public LicenseKeyScreen(ConnectDatabaseWizard connectDatabaseWizard, IUIController controller,
            WizardContext properties) {
        super(controller, "License Key",
                "New customers can email <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> for a license key, while existing customers can "
                        + "log in to <a target=\"_blank\" href=\"https://support.vendor.example\">support.vendor.example</a>." + " Please provide your license key below: <p/>",
                properties);
        setConnectDatabaseWizard(connectDatabaseWizard);

        licenseKeyLayout = new AbstractLicenseKeyLayout(controller) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void updateLicenseKey(String keyText) {
                LicenseKey key = LicenseKeyClient.decodeLicenseKey(keyText, LicenseKey.class);
                String message = controller.getLicenseService().validateLicenseKey(key);
                if (message == null) {
                    wizardContext.setLicenseKeyText(keyText);
                    wizardContext.getConnectDatabaseWizard().nextScreen(LicenseKeyScreen.this.next());
                } else {
                    CommonUiUtils.notify(message);
                }
            }
        };
        add(licenseKeyLayout);
    }

    @Override
    public boolean isNextEnabled() {
        return wizardContext.getLicenseKeyText() != null;
    }

    @Override
    public boolean isFinishVisible() {
        return false;
    }

    @Override
    public boolean last() {
        licenseKeyLayout.removeShortcut();
        return true;
    }

    @Override
    public IWizardScreen next() {
        licenseKeyLayout.removeShortcut();
        return new ChooseAdminUserScreen(getConnectDatabaseWizard(), controller, wizardContext);
    }
}
