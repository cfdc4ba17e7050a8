/*
 * Dialog that runs the certificate import as pages shown one at a time in its content area. The
 * public constructors set up the source: no data with a self-signed certificate to generate, a URL
 * read as PEM, or given certificate bytes. The constructor builds the footer buttons and calls
 * nextScreen. That method either picks the first page from the context or asks the current page
 * for the next one, and it opens the dialog only when a first page is found. Every page shown is
 * kept in a history list, so Previous can return to the one before.
 */
package com.norsator.symmetric.console.ui.wizard.cert;

import com.norsator.symmetric.console.ui.common.CircleIcon;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UIWindow;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.DialogVariant;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.server.Command;

import java.io.Serializable;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.util.LinkedList;

import org.norsator.security.KeystoreAliasException;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportCertWizard extends UIWindow {

    private static final long serialVersionUID = 1L;
    
    private final Logger log = LoggerFactory.getLogger(getClass());
    
    private ImportCertWizardContext context;
    
    private Button cancelButton;
    private Button previousButton;
    private Button nextButton;
    
    /**
     * Pages in the order shown; the last element is the page in the content area, and Previous
     * removes it.
     */
    private LinkedList<AbstractImportCertWizardScreen> screenHistory = new LinkedList<>();
    
    public ImportCertWizard(IUIController controller, Command callback) {
        // No data and no URL, with generateSelfSigned set, so the context creates a default key
        // entry for this host.
        this(controller, null, null, null, true, true, callback);
    }
    
    public ImportCertWizard(IUIController controller, String url, Command callback) {
        // URL source with type pem; the context fetches the chain the first time an entry is
        // created.
        this(controller, null, "pem", url, false, false, callback);        
    }
    
    public ImportCertWizard(IUIController controller, byte[] certData, String fileType, boolean isPrivate,
            Command callback) {
        this(controller, certData, fileType, null, isPrivate, false, callback);
    }
    
    protected ImportCertWizard(IUIController controller, byte[] certData, String fileType,  String url,
            boolean isPrivate, boolean generateSelfSigned, Command callback) {
        
        super(controller, controller.getMessage("Import Certificate Wizard"));
        
        this.context = new ImportCertWizardContext(controller, certData, fileType, url, isPrivate,
                generateSelfSigned, callback);
        setHeight("550px");
        setWidth("900px");
        addThemeVariants(DialogVariant.LUMO_NO_PADDING);
        
        content.setPadding(true);
        content.getStyle().set("border-top", "1px solid var(--lumo-contrast-20pct)");
        
        CircleIcon closeIcon = new CircleIcon(controller.getContextPath(), VaadinIcon.CLOSE_SMALL);
        closeIcon.addClickListener(() -> close());
        getHeader().add(closeIcon);
        
        cancelButton = new Button(message("Cancel"), (ComponentEventListener & Serializable)event -> close());
        cancelButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        cancelButton.getStyle().set("margin-right", "10px");
        
        previousButton = new Button(message("Previous"), (ComponentEventListener & Serializable)event -> lastScreen());
        previousButton.getStyle().set("margin-right", "10px");
        
        nextButton = UiUtils.createPrimaryButton(message("Next"), (ComponentEventListener & Serializable)event -> nextScreen());
        
        getFooter().add(cancelButton, previousButton, nextButton);
        
        // Shows the first page; the dialog opens only if one was chosen.
        nextScreen();
    }
    
    public void setNextButtonEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
    }
    
    public ImportCertWizardContext getContext() {
        return context;
    }
    
    /**
     * Each page replaces the previous one in the content area, so the current page is its first
     * child; null means no page has been shown yet.
     */
    private AbstractImportCertWizardScreen getCurrentScreen() {
        if (content.getComponentCount() > 0) {
            return (AbstractImportCertWizardScreen)content.getComponentAt(0);            
        }
        return null;
    }
    
    private void nextScreen() {
        AbstractImportCertWizardScreen screen = getCurrentScreen();
        if (screen != null) {
            // A null result leaves the current page in place; for example, ImportScreen returns
            // null after closing the wizard.
            AbstractImportCertWizardScreen nextScreen = screen.next();
            if (nextScreen != null) {
                nextScreen(nextScreen);
            }
        } else {
            // First page: with no bytes, no URL and no self-signed request, the URL page collects
            // the source.
            if (context.showUrlScreen()) {
                nextScreen(new UrlScreen(this, controller));
                open();  
            } else {
                try {
                    KeyStore.Entry entry = context.createEntry();
                    // createEntry returns null when the URL yielded no usable certificate; the
                    // user has already been notified, and the dialog is never opened.
                    if (entry != null) {
                        nextScreen(new ImportScreen(this, controller, entry));   
                        open();
                    }
                } catch (KeystoreAliasException e) {
                    nextScreen(new AliasScreen(this, controller, e.getAliases()));
                    open();
                } catch (Exception e) {
                    if (e.getCause() != null && e.getCause() instanceof UnrecoverableKeyException) {
                        nextScreen(new PasswordScreen(this, controller));
                        open();
                    } else {
                        // Any other failure on the first page is logged and reported, and the
                        // dialog stays closed.
                        log.error(e.getMessage(), e);
                        CommonUiUtils.notify(controller.getMessage("Import Failed"), e.getMessage());
                    }
                }                
            }
        } 
    }
    
    private void nextScreen(AbstractImportCertWizardScreen screen) {
        if (screen != null) {
            content.removeAll();
            addAndExpand(screen);
            screenHistory.add(screen);
            updatePreviousButtonEnabled();
            // The label is Import on a page that installs, Finish where the page asks for it, and
            // Next otherwise.
            nextButton.setText(message(screen.isImportVisible() ? "Import" :
                (screen.isFinishVisible() ? "Finish" : "Next")));
            nextButton.setEnabled(screen.isNextEnabled());
            screen.onOpen();
        }
    }
    
    /**
     * Steps back only if a prior page exists and the current page's last agrees. The prior page is
     * shown again without being added to the history twice.
     */
    private void lastScreen() {
        if (screenHistory.size() > 1) {
            AbstractImportCertWizardScreen screen = screenHistory.getLast();
            if (screen.last()) {
                screenHistory.removeLast();
                screen = screenHistory.getLast();
                content.removeAll();
                addAndExpand(screen);
                updatePreviousButtonEnabled();
                nextButton.setText(message("Next"));
                nextButton.setEnabled(screen.isNextEnabled());
                screen.onOpen();
            }   
        }
    }
    
    private void updatePreviousButtonEnabled() {
        int screenCount = screenHistory.size();
        if (screenCount > 1) {
            AbstractImportCertWizardScreen previousScreen = screenHistory.get(screenCount - 2);
            // Previous is disabled when the page before the current one failed an import, was the
            // import page whose entry is already installed, or is a SendScreen reporting that it
            // sent the certificate.
            previousButton.setEnabled(!previousScreen.importFailed() &&
                    !(previousScreen instanceof ImportScreen) &&
                    !(previousScreen instanceof SendScreen && ((SendScreen)previousScreen).sentCert()));
        } else {
            previousButton.setEnabled(false);
        }
    }

}
