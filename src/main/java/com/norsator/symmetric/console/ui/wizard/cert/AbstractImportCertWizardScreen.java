/*
 * Base for every page of the certificate import wizard. It is a vertical layout with an optional
 * sub-header and description, and it holds the wizard, its shared context and the controller. The
 * wizard reads the button state from isNextEnabled, isImportVisible and isFinishVisible, calls
 * onOpen after showing the page, and calls next on Next and last on Previous. The default next
 * asks the context to build a keystore entry and picks the following page from the result, so
 * pages that collect an alias or password store it on the context first.
 */
package com.norsator.symmetric.console.ui.wizard.cert;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.security.KeyStore;
import java.security.UnrecoverableKeyException;

import org.norsator.security.KeystoreAliasException;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractImportCertWizardScreen extends VerticalLayout {

    private static final long serialVersionUID = 1L;
    
    protected final Logger log = LoggerFactory.getLogger(getClass());
    
    protected IUIController controller;
    protected ImportCertWizard wizard;
    /**
     * Taken from the wizard, so every page of one wizard shares the same alias, password and
     * certificate index.
     */
    protected ImportCertWizardContext context;
    
    /**
     * Set when next gives up on a certificate; the wizard reads it to disable Previous on the page
     * that follows.
     */
    protected boolean importFailed;
    
    public AbstractImportCertWizardScreen(ImportCertWizard wizard, IUIController controller) {
        this(wizard, controller, null, null);
    }
    
    public AbstractImportCertWizardScreen(ImportCertWizard wizard, IUIController controller, String headerKey) {
        this(wizard, controller, headerKey, null);
    }
    
    public AbstractImportCertWizardScreen(ImportCertWizard wizard, IUIController controller, String headerKey,
            String description) {
        this.wizard = wizard;
        this.context = wizard.getContext();
        this.controller = controller;
        setPadding(false);
        if (headerKey != null) {
            add(UiUtils.createSubHeader(controller, headerKey));
        }
        if (description != null) {
            Label descriptionLabel = new Label(description);
            descriptionLabel.getStyle().set("margin", null);
            descriptionLabel.setWidth("95%");
            add(descriptionLabel);
        }
    }
    
    public void onOpen() {
    }
    
    public boolean isNextEnabled() {
        return true;
    }
        
    public boolean isImportVisible() {
        return false;
    }
    
    public boolean isFinishVisible() {
        return false;
    }
    
    public AbstractImportCertWizardScreen next() {
        AbstractImportCertWizardScreen nextScreen = null;
        // Loops so that a failing certificate is skipped and the next one is tried; it ends once a
        // page is chosen or no certificate is left.
        while(nextScreen == null) {
            try {
                KeyStore.Entry entry = context.createEntry();
                nextScreen = new ImportScreen(wizard, controller, entry);
            } catch (KeystoreAliasException e) {
                nextScreen = new AliasScreen(wizard, controller, e.getAliases());
            } catch (Exception e) {
                // A wrapped UnrecoverableKeyException is taken to mean the key could not be read
                // with the current password, so the password page is shown instead of failing.
                if (e.getCause() != null && e.getCause() instanceof UnrecoverableKeyException) {
                    nextScreen = new PasswordScreen(wizard, controller);                    
                } else {

                    importFailed = true;
                    log.error(e.getMessage(), e);
                    CommonUiUtils.notify(controller.getMessage("Import Failed"), e.getMessage());
                    // hasAnotherCert moves the context's index on, so the next pass reads the
                    // following certificate with alias and password cleared.
                    if (context.hasAnotherCert()) {
                        context.setAlias(null);
                        context.setPassword(null);
                        // continue looping
                    } else {
                        // With nothing left, the wizard closes and the callback runs; break
                        // returns null, so the wizard does not switch pages.
                        wizard.close();
                        context.executeCallback();
                        break;
                    }
                }
            }
        }
        return nextScreen;
    }
    
    public boolean last() {
        return true;
    }

    
    public boolean importFailed() {
        return importFailed;
    }

}
