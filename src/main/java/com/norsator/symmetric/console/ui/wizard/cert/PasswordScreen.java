/*
 * Collects the certificate password in a password field, copies the typed value into the shared
 * import context when moving forward, and clears it from the context when going back.
 */
package com.norsator.symmetric.console.ui.wizard.cert;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.textfield.PasswordField;

public class PasswordScreen extends AbstractImportCertWizardScreen {
    private static final long serialVersionUID = 1L;
    
    protected PasswordField passwordField = new PasswordField();
    
    public PasswordScreen(ImportCertWizard wizard, IUIController controller) {
        super(wizard, controller, "Enter password to access certificate");

        passwordField.setLabel("Password:");
        passwordField.setClassName("input-long");
        passwordField.focus();
        add(passwordField);
    }

    @Override
    public AbstractImportCertWizardScreen next() {
        // The password is stored before delegating to the base class, so the context already holds
        // it when the base class picks the next screen.
        context.setPassword(passwordField.getValue());
        return super.next();
    }

    @Override
    public boolean last() {
        context.setPassword(null);
        return true;
    }
}
