/*
 * Builds a console tab that shows the node's current SSL certificate and offers four controls:
 * import a certificate and key from an uploaded file, download a backup of certificate and key,
 * download the certificate alone, and generate a self-signed certificate. The two download buttons
 * are wrapped in Anchor links that are rebuilt after each click, so the next download gets a new
 * timestamped name and current content. The links always sit at child positions 2 and 3, right
 * after the certificate view and the upload. update refreshes the certificate view and turns all
 * four controls on or off from the user's write privilege on the security screen. Each action is
 * logged as a console event carrying the user and node id.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.upload.FinishedEvent;
import com.vaadin.flow.component.upload.Upload;

import java.io.Serializable;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.norsator.util.AppUtils;

public class ServerSecurityTab extends CertificateImportPanel {
    private static final long serialVersionUID = 1L;
    
    /**
     * Filled in update with the engine's current SSL certificate, so it stays empty until update
     * runs.
     */
    private CertificateInfoLayout certView = new CertificateInfoLayout();
    
    private Upload certUpload;
    
    private Button backupButton;
    private Anchor backupLink;
    
    private Button exportButton;
    private Anchor exportLink;
    
    private Button generateButton;
    
    public ServerSecurityTab(ConsoleController controller, SecurityPanel securityPanel) {
        super(controller, securityPanel); 

        add(certView);
        
        // The same receiver is reused for every upload.
        UploadReceiver handler = new UploadReceiver();
        certUpload = new Upload(handler);
        certUpload.setDropAllowed(false);
        Button innerImportButton = new Button(controller.getMessage("Import certificate and key from file"));
        innerImportButton.setWidth("300px");
        certUpload.setUploadButton(innerImportButton);
        // The intersection cast with Serializable makes the lambda serializable, so the listener
        // can be stored with the component's state.
        certUpload.addFinishedListener((ComponentEventListener<FinishedEvent> & Serializable)event -> {
            byte[] certData = handler.getData();
            // The bytes are taken and the handler reset before importing, so the next upload
            // starts from the reset handler.
            handler.reset();
            importCertificate(certData, getFileType(event.getFileName()), null, null, true);
        });
        add(certUpload);

        backupButton = new Button("Backup certificate and key to file");
        backupButton.setWidth("300px");
        backupButton.addClickListener((ComponentEventListener & Serializable)event -> {
            String nodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService().addEvent(
            new ConsoleEvent(controller.getConsoleUser().getUserId(), "Backup Certificate & Key",
            nodeId, nodeId, null, null));
            // Clicking the button inside the anchor starts the download and also runs this
            // listener, which rebuilds the link for the next click.
            refreshBackupLink();});

        // At this point the children are certView (0) and certUpload (1), so index 2 places the
        // backup control right after them.
        refreshBackupLink();

        exportButton = new Button("Export certificate to file");
        exportButton.setWidth("300px");
        exportButton.addClickListener((ComponentEventListener & Serializable)event -> {
            String nodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService().addEvent(
            new ConsoleEvent(controller.getConsoleUser().getUserId(), "Export Certificate",
            nodeId, nodeId, null, null));
            refreshExportLink();});

        // Must run after refreshBackupLink so that index 3 follows the backup slot; the generate
        // button is then appended after it.
        refreshExportLink();

        generateButton = new Button("Generate self-signed certificate");
        generateButton.setWidth("300px");
        generateButton.addClickListener((ComponentEventListener & Serializable)event -> {
            KeyStore.PrivateKeyEntry entry = controller.getSymmetricEngine().getSecurityService()
            .createDefaultSslCert(AppUtils.getHostName());
            String nodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService().addEvent(
            new ConsoleEvent(controller.getConsoleUser().getUserId(), "Generate Certificate",
            nodeId, nodeId, null, null));
            // The new entry goes to the import dialog; this listener does not call
            // importCertificate itself.
            CertificateImportDialog dialog = createImportDialog(entry);
            dialog.open();});
        add(generateButton);
        
        // An expanding empty span takes the leftover height, keeping the controls packed at the
        // top.
        this.addAndExpand(new Span());

        this.setMargin(true);
        this.setSpacing(true);
    }
    
    @Override
    public void update(Object... params) {
        certView.populate(controller.getSymmetricEngine().getSecurityService()
                .getCurrentSslCert());
        
        // Both branches set the same four controls, so any state left by an earlier call is
        // overwritten.
        if (controller.getConsoleUser().hasPrivilegeWrite("Security Screen")) {
            ((Button)certUpload.getUploadButton()).setEnabled(true);
            certUpload.setMaxFiles(100);
            backupButton.setEnabled(true);
            exportButton.setEnabled(true);
            generateButton.setEnabled(true);
            
            // Clears a tooltip left by an earlier call in the read-only branch.
            certUpload.getElement().removeAttribute("title");
            backupButton.getElement().removeAttribute("title");
            exportButton.getElement().removeAttribute("title");
            generateButton.getElement().removeAttribute("title");
        } else {
            ((Button)certUpload.getUploadButton()).setEnabled(false);
            certUpload.setMaxFiles(0);
            backupButton.setEnabled(false);
            exportButton.setEnabled(false);
            generateButton.setEnabled(false);
            
            // The tooltip names the user's role to explain why the control is disabled.
            certUpload.getElement().setAttribute("title", String.format(
                    "Your role '%s' does not have the privileges needed for this action.",
                    controller.getConsoleUser().getRole()));
            backupButton.getElement().setAttribute("title", String.format(
                    "Your role '%s' does not have the privileges needed for this action.",
                    controller.getConsoleUser().getRole()));
            exportButton.getElement().setAttribute("title", String.format(
                    "Your role '%s' does not have the privileges needed for this action.",
                    controller.getConsoleUser().getRole()));
            generateButton.getElement().setAttribute("title", String.format(
                    "Your role '%s' does not have the privileges needed for this action.",
                    controller.getConsoleUser().getRole()));
        }
    }
    
    // Wraps the backup button in a download link for the certificate and key, if one can be exported
    private void refreshBackupLink() {
        remove(backupButton);
        if (backupLink != null) {
            remove(backupLink);
            // removeAll detaches the button from the old anchor so it can be placed in the new
            // one.
            backupLink.removeAll();
        }
        // Passes true here and false in refreshExportLink; a null result leaves the bare button in
        // place with nothing to download.
        String pem = controller.getSymmetricEngine().getSecurityService().exportCurrentSslCert(true);
        if (pem != null) {
            // The timestamp pattern yields 14 digits from year down to seconds, so host "alpha"
            // gives "alpha-" plus those digits plus ".pem", and repeated clicks get distinct names
            // unless they fall within the same second.
            String fileName = AppUtils.getHostName()
                    + "-" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".pem";
            final CertificateResource downloadHandler = new CertificateResource(fileName, "text/plain", pem);
            backupLink = new Anchor(downloadHandler, null);
            // The download attribute makes the browser save the file instead of navigating to it.
            backupLink.getElement().setAttribute("download", true);
            backupLink.add(backupButton);
            // Index 2 keeps the control in the same slot whether the link or the bare button is
            // shown.
            this.addComponentAtIndex(2, backupLink);
        } else {
            this.addComponentAtIndex(2, backupButton);
        }
    }

    // Wraps the export button in a download link for the certificate alone, if one can be exported
    private void refreshExportLink() {
        remove(exportButton);
        if (exportLink != null) {
            remove(exportLink);
            exportLink.removeAll();
        }
        String pem = controller.getSymmetricEngine().getSecurityService().exportCurrentSslCert(false);        
        if (pem != null) {
            String fileName = AppUtils.getHostName()
                    + "-" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".pem";
            final CertificateResource downloadHandler = new CertificateResource(fileName, "text/plain", pem);
            exportLink = new Anchor(downloadHandler, null);
            exportLink.getElement().setAttribute("download", true);
            exportLink.add(exportButton);
            // Index 3 assumes the backup slot at index 2 is already filled, which the
            // constructor's call order guarantees.
            this.addComponentAtIndex(3, exportLink);
        } else {
            this.addComponentAtIndex(3, exportButton);           
        }
    }

}
