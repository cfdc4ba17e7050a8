/*
 * Confirmation page that shows a built keystore entry and installs it when Import is pressed. The
 * constructor fills a certificate view from the entry and shows an invalid-certificate header when
 * the view rejects it. For data not fetched from a URL, it adds a warning when no trust store
 * entry's subject matches the issuer. next installs the entry and records a console event. It then
 * moves to the next certificate, goes to the send page when the context finds eligible nodes, or
 * closes the wizard and runs the callback.
 */
package com.norsator.symmetric.console.ui.wizard.cert;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.CertLayout;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

import org.norsator.symmetric.ISymmetricEngine;

public class ImportScreen extends AbstractImportCertWizardScreen {

    private static final long serialVersionUID = 1L;
    
    protected KeyStore.Entry entry;
    protected CertLayout certInfo;
    
    /**
     * Cleared by the constructor when the issuer check fails; next then only logs a warning, and
     * the import still goes ahead.
     */
    protected boolean parentTrusted = true;
    
    public ImportScreen(ImportCertWizard wizard, IUIController controller, KeyStore.Entry entry) {
        super(wizard, controller);
        this.entry = entry;
        
        boolean isPrivate = false;
        
        certInfo = new CertLayout(controller);
        Certificate cert = null;
        // Private key entries and trusted certificate entries each give one certificate; any other
        // entry leaves cert null and the view unfilled.
        if (entry instanceof KeyStore.PrivateKeyEntry) {
            isPrivate = true;
            cert = ((KeyStore.PrivateKeyEntry) entry).getCertificate();
            certInfo.setValues(cert);
        } else if (entry instanceof KeyStore.TrustedCertificateEntry) {
            cert = ((KeyStore.TrustedCertificateEntry)entry).getTrustedCertificate();
            certInfo.setValues(cert);
        }
        if (certInfo.isValid()) {
            add(UiUtils.createSubHeader(controller, isPrivate ? 
                "Import this certificate into the private keystore?" :
                "Import this certificate into the trusted keystore?"));
        } else {
            add(UiUtils.createSubHeader(controller, "This certificate is not valid!"));
            wizard.setNextButtonEnabled(false);            
        }
        add(certInfo);
        
        // The warning appears only for X509 data not fetched from a URL whose issuer matches no
        // entry in the trust store.
        if (!context.isImportedFromUrl() && cert != null && cert instanceof X509Certificate &&
                !isParentTrusted((X509Certificate)cert)) {
            parentTrusted = false;
            Icon warningIcon = new Icon(VaadinIcon.WARNING);
            warningIcon.getStyle().setMinHeight("24px").setMinWidth("24px");
            Span messageSpan = new Span(controller.getMessage(
                    "This certificate's parent signing authority isn't installed in the trusted keystore"));
            HorizontalLayout messageLayout = new HorizontalLayout(warningIcon, messageSpan);
            messageLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
            messageLayout.getStyle().
                    setPadding("6px").
                    setBorderRadius("8px").
                    setBackgroundColor("var(--lumo-warning-color)").
                    setColor("var(--lumo-warning-contrast-color)").
                    setFontWeight(600);
            add(messageLayout);
        }
    }
    
    /**
     * Searches trusted and key entries for a certificate whose subject equals this certificate's
     * issuer. Only names are compared, not signatures. A keystore error is logged and counted as
     * trusted, so no warning is shown.
     */
    private boolean isParentTrusted(X509Certificate cert) {
        X500Principal issuer = cert.getIssuerX500Principal();
        // When the issuer equals the subject, there is no separate parent to look for.
        if (issuer.equals(cert.getSubjectX500Principal())) {
            // self-signed
            return true;
        }
        KeyStore trustStore = controller.getSymmetricEngine().getSecurityService().getTrustStore();
        try {
            Enumeration<String> aliases = trustStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (trustStore.isCertificateEntry(alias) || trustStore.isKeyEntry(alias)) {
                    Certificate trustedCert = trustStore.getCertificate(alias);
                    if (trustedCert instanceof X509Certificate &&
                            issuer.equals(((X509Certificate)trustedCert).getSubjectX500Principal())) {
                        return true;
                    }                        
                }
            }
            return false;
        } catch (KeyStoreException e) {
            log.warn("Failed to verify that the imported certificate's parent signing authority is trusted", e);
            return true;
        }        
    }

    @Override
    public boolean isImportVisible() {
        return true;
    }
    
    @Override
    public AbstractImportCertWizardScreen next() {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        String nodeId = engine.getNodeId();
        // The entry type decides which keystore receives it and which event name is recorded; the
        // event carries the subject shown in the view.
        if (entry instanceof KeyStore.PrivateKeyEntry) {
            engine.getSecurityService().installSslCert((KeyStore.PrivateKeyEntry)entry);
            controller.getConsoleEventService().addEvent(new ConsoleEvent(
                    controller.getConsoleUser().getUserId(),
                    "Import Certificate & Key", nodeId, nodeId, null, certInfo.getSubject()));
        } else if (entry instanceof KeyStore.TrustedCertificateEntry) {
            engine.getSecurityService().installTrustedCert((KeyStore.TrustedCertificateEntry)entry);
            controller.getConsoleEventService().addEvent(new ConsoleEvent(
                    controller.getConsoleUser().getUserId(),
                    "Import Authority", nodeId, nodeId, null, certInfo.getSubject()));
        }
        if (!parentTrusted) {
            log.warn("Imported a certificate with an untrusted parent signing authority");
        }
        // More items remain: the alias and password for this item are cleared, and the default
        // next builds the following entry, which may lead again to the alias, password or import
        // page.
        if (context.hasAnotherCert()) {
            context.setAlias(null);
            context.setPassword(null);
            return super.next();  
        }
        // After the last item, a private import may go on to the send page; otherwise the wizard
        // closes, and null keeps the current page shown.
        if (context.showSendScreen()) {
            return new SendScreen(wizard, controller);
        }
        wizard.close();
        context.executeCallback();
        return null;
    }

}
