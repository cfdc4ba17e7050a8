/*
 * Asks for a license key during deployment and advances only when the key is valid and covers the
 * nodes about to be deployed. The embedded key layout calls updateLicenseKey with the entered
 * text. That method decodes and validates the key and checks license limits against the wizard's
 * canvas. On success it stores the text in the shared wizard context and moves on. Next is enabled
 * from that stored text, and both next and last remove the layout's shortcut.
 */
package com.norsator.symmetric.console.ui.wizard.deploy;

import com.norsator.license.LicenseKeyClient;
import com.norsator.symmetric.console.license.LicenseKey;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.wizard.AbstractLicenseKeyLayout;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

public class LicenseKeyScreen extends AbstractDeployWizardScreen {

    private static final long serialVersionUID = 1L;

    private AbstractLicenseKeyLayout licenseKeyLayout;

    public LicenseKeyScreen(DeployWizard wizard, IUIController controller) {
        super(wizard, controller, controller.getMessage("License Key"),
                controller.getMessage("New customers can email <a href=\"mailto:sales@vendor.example\">"
                        + "sales@vendor.example</a>"
                        + " for a license key, while existing customers can log in to "
                        + "<a target=\"_blank\" href=\"https://support.vendor.example\">support.vendor.example</a>."
                        + " Please provide your license key below: <p/>"));

        licenseKeyLayout = new AbstractLicenseKeyLayout(controller) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void updateLicenseKey(String keyText) {
                // The decoded key goes to the license service; a null result means it passed
                // validation, and any other value is the message shown in its place.
                LicenseKey key = LicenseKeyClient.decodeLicenseKey(keyText, LicenseKey.class);

                String validationMessage = controller.getLicenseService().validateLicenseKey(key);
                // Cleared first so that a retry replaces the previous outcome instead of stacking
                // on it.
                messageLayout.removeAll();

                if (validationMessage == null) {
                    // Only local endpoints count as undeployed nodes
                    int undeployedNodeCount = (int) wizard.getContext().getEndpointList().stream()
                            .filter(e -> !e.isRemote()).count();
                    // With four endpoints in the context, one of them remote, the count passed
                    // here is three; a null layout coming back means the key covers them.
                    VerticalLayout licenseViolationLayout = wizard.getCanvas()
                            .getLicenseViolationLayout(undeployedNodeCount, null, true, true, true, key);

                    if (licenseViolationLayout == null) {
                        // Storing the text is what turns on isNextEnabled, so Next stays off until
                        // a key passes both checks.
                        wizard.getContext().setLicenseKeyText(keyText);
                        wizard.nextScreen(LicenseKeyScreen.this.next());
                    } else {
                        messageLayout.add(licenseViolationLayout);
                    }
                } else {
                    messageLayout.add(new Span(validationMessage));
                }
            }
        };
        this.add(licenseKeyLayout);
    }

    @Override
    public boolean isNextEnabled() {
        return wizard.getContext().getLicenseKeyText() != null;
    }

    @Override
    public IDeployWizardScreen next() {
        licenseKeyLayout.removeShortcut();
        return new AdminUserScreen(wizard, controller);
    }

    @Override
    public boolean last() {
        licenseKeyLayout.removeShortcut();
        return true;
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_license_key_installation";
    }
}
