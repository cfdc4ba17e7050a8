/*
 * Builds the server-certificate tab of the security panel. It shows the installed certificate and
 * offers five actions: upload a certificate and key, download a backup PEM, download an export
 * PEM, or open a wizard that generates a self-signed certificate. The backup and export buttons
 * are wrapped in download anchors built from the PEM text the security service returns. When there
 * is no PEM, or the feature is unsupported, the bare button takes that slot instead. onRefresh
 * reloads the certificate details, rebuilds both downloads, then enables or disables each control
 * by write privilege and service support, with a tooltip giving the reason.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.CertLayout;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.wizard.cert.ImportCertWizard;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.server.streams.DownloadHandler;
import com.vaadin.flow.server.streams.DownloadResponse;
import com.vaadin.flow.server.streams.UploadHandler;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;

import org.norsator.security.ISecurityService;
import org.norsator.util.AppUtils;

public class SecurityPanelTabServer extends SecurityPanelTab {
    private static final long serialVersionUID = 1L;
    /**
     * Shows the installed certificate's details; its values are set in onRefresh, not here.
     */
    private CertLayout certInfo = new CertLayout(controller);
    private Upload importButton;
    private Button backupButton;
    /**
     * Null until a rebuild gets a PEM; when set, it holds backupButton as its child, so the button
     * is not a direct child of this layout.
     */
    private Anchor backupFileDownloader;
    private Button exportButton;
    private Anchor exportFileDownloader;
    private Button newButton;
    public SecurityPanelTabServer(IUIController controller, SecurityPanel securityPanel) {
        super(controller, securityPanel);
        // Used only for the initial enabled states; onRefresh asks the service again on each call.
        ISecurityService securityService = controller.getSymmetricEngine().getSecurityService();
        // current cert info
        add(certInfo);
        // import from file button
        importButton = new Upload( UploadHandler.inMemory((metadata, data) -> importCert(data, 
                getFileType(metadata.fileName()), true)));
        // Uploaded bytes are kept in memory and handed to importCert with a type taken from the
        // uploaded file name; turning off drop means only the button starts an upload.
        importButton.setDropAllowed(false);
        Button innerImportButton = new Button(controller.getMessage("Import certificate and key from file"));
        innerImportButton.setWidth("300px");
        // The supplied button replaces the upload's default one, which lets onRefresh reach it
        // through getUploadButton and a cast to Button.
        importButton.setUploadButton(innerImportButton);
        add(importButton);
        if (!securityService.supportsImportCertificate()) {
            innerImportButton.setEnabled(false);
        }
        // backup button
        backupButton = new Button("Backup certificate and key to file");
        backupButton.setWidth("300px");
        // The listener only records a console event; the file itself is served by the anchor that
        // wraps this button.
        backupButton.addClickListener(event -> {
            // log the backup
            String nodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser()
                    .getUserId(), "Backup Certificate & Key", nodeId, nodeId, null, null));
        });
        // Inserts the backup control at index 2, after the certificate details and the upload
        // added above.
        rebuildBackupFileDownloader();
        //export button
        exportButton = new Button("Export certificate to file");
        exportButton.setWidth("300px");
        exportButton.addClickListener(event -> {
            // log the export
            String nodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser()
                    .getUserId(), "Export Certificate", nodeId, nodeId, null, null));
        });
        // Inserts the export control at index 3, just after the backup control.
        rebuildExportFileDownloader();
        // generate self-signed cert button
        newButton = new Button("Generate self-signed certificate");
        newButton.setWidth("300px");
        // Each click opens a new wizard, passing the importCallback inherited from the parent tab.
        newButton.addClickListener(event -> new ImportCertWizard(controller, importCallback));
        add(newButton);
        if (!securityService.supportsGenerateSelfSignedCertificate()) {
            newButton.setEnabled(false);
        }
        // The empty span expands to take the leftover space, keeping the controls packed above it.
        addAndExpand(new Span());
        setMargin(true);
        setSpacing(true);
    }
    @Override
    public void onRefresh(Object... params) {
        certInfo.setValues(controller.getSymmetricEngine().
                getSecurityService().getCurrentSslCert());
        // The downloads are rebuilt, so backup and export serve the certificate now installed.
        rebuildBackupFileDownloader();
        rebuildExportFileDownloader();
        // Without write privilege on "Security Screen", every control is disabled whatever the
        // service supports.
        if (controller.getConsoleUser().hasPrivilegeWrite("Security Screen")) {
            if (controller.getSymmetricEngine().getSecurityService().supportsImportCertificate()) {
                ((Button) importButton.getUploadButton()).setEnabled(true);
                // A maximum of 0 files blocks uploads even apart from the button state, so both
                // the button and the limit are set on each refresh.
                importButton.setMaxFiles(100);
                // The title is removed when the feature is supported, so a tooltip left by an
                // earlier refresh does not linger.
                importButton.getElement().removeAttribute("title");
            } else {
                ((Button) importButton.getUploadButton()).setEnabled(false);
                importButton.setMaxFiles(0);
                importButton.getElement().setAttribute("title", String.format("%s is not supported.",
                        controller.getMessage("Import certificate and key from file")));
            }
            if (controller.getSymmetricEngine().getSecurityService().supportsBackupCertificate()) {
                backupButton.setEnabled(true);
                backupButton.getElement().removeAttribute("title");
            } else {
                backupButton.setEnabled(false);
                backupButton.getElement().setAttribute("title", String.format("%s is not supported.",
                        controller.getMessage("Backup certificate and key to file")));
            }
            if (controller.getSymmetricEngine().getSecurityService().supportsExportCertificate()) {
                exportButton.setEnabled(true);
                exportButton.getElement().removeAttribute("title");
            } else {
                exportButton.setEnabled(false);
                exportButton.getElement().setAttribute("title", String.format("%s is not supported.",
                        controller.getMessage("Export certificate to file")));
            }
            if (controller.getSymmetricEngine().getSecurityService().supportsGenerateSelfSignedCertificate()) {
                newButton.setEnabled(true);
                newButton.getElement().removeAttribute("title");
            } else {
                newButton.setEnabled(false);
                newButton.getElement().setAttribute("title", String.format("%s is not supported.",
                        controller.getMessage("Generate self-signed certificate")));
            }
        } else {
            // make all buttons read-only
            ((Button) importButton.getUploadButton()).setEnabled(false);
            importButton.setMaxFiles(0);
            backupButton.setEnabled(false);
            // Either downloader is still null if no PEM was ever available or the feature is
            // unsupported.
            if (backupFileDownloader != null) {
                backupFileDownloader.setEnabled(false);
            }
            exportButton.setEnabled(false);
            if (exportFileDownloader != null) {
                exportFileDownloader.setEnabled(false);
            }
            newButton.setEnabled(false);
            String title = String.format("Your role '%s' does not have the privileges needed for this action.",
                    controller.getConsoleUser().getRole());
            importButton.getElement().setAttribute("title", title);
            backupButton.getElement().setAttribute("title", title);
            exportButton.getElement().setAttribute("title", title);
            newButton.getElement().setAttribute("title", title);
        }
    }
    /**
     * Drops the old backup control wherever it sits and rebuilds it from the current PEM. indexOf
     * only finds the button when it is a direct child of this layout. Once it is wrapped in an
     * anchor, indexOf returns -1, so removing the anchor and clearing it detaches the button
     * instead.
     */
    private void rebuildBackupFileDownloader() {
        if (indexOf(backupButton) > -1) {
            remove(backupButton);
        }
        if (backupFileDownloader != null) {
            remove(backupFileDownloader);
            // Clearing the old anchor frees backupButton so it can be added to the new one below.
            backupFileDownloader.removeAll();
        }
        if (controller.getSymmetricEngine().getSecurityService().supportsBackupCertificate()) {
            // Called with true here and with false in the export path.
            String pem = controller.getSymmetricEngine().getSecurityService()
                    .exportCurrentSslCert(true);
            if (pem != null) {
                // Name is the host name, a dash, a 14-digit year-to-second timestamp and ".pem".
                String fileName = AppUtils.getHostName() + "-"
                        + UiUtils.formatDateWithPattern(controller, new Date(), "yyyyMMddHHmmss") + ".pem";
                DownloadHandler downloadHandler = null;
                try {
                    // The content is kept in memory and served under fileName; nothing is
                    // written to disk.
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // OutputStreamWriter with no charset encodes with the platform default
                    // charset.
                    BufferedWriter writer = new BufferedWriter( new OutputStreamWriter(out));
                    writer.write(pem);
                    // Closing flushes the buffered characters into out; reading toByteArray before
                    // this could return fewer bytes.
                    writer.close();
                    byte[] bytes = out.toByteArray();
                    // Each request gets a new stream over the same byte array, so repeated clicks
                    // serve the same snapshot until the next rebuild.
                    downloadHandler = DownloadHandler.fromInputStream(event -> new DownloadResponse(
                            new ByteArrayInputStream(bytes), fileName, "application/x-pem-file", bytes.length));
                } catch (IOException e) {
                    e.printStackTrace(); //TODO: fix so not printing the stacktrace
                }
                backupFileDownloader = new Anchor(downloadHandler, null);
                // The download attribute tells the browser to save the response as a file rather
                // than navigate to it.
                backupFileDownloader.getElement().setAttribute("download", true);
                backupFileDownloader.add(backupButton);
                // Index 2 keeps the backup control in the same slot on every rebuild.
                addComponentAtIndex(2, backupFileDownloader);
                backupFileDownloader.setEnabled(true);
            } else { // if downloader can't be built, add button to support failure messages
                addComponentAtIndex(2, backupButton);
            }
        } else { // if button is disabled, add it so that failure messages are displayed
            addComponentAtIndex(2, backupButton);
        }
    }
    /**
     * Same steps as the backup rebuild, for the export control at index 3, except that the PEM is
     * written to a temporary file on disk.
     */
    private void rebuildExportFileDownloader() {
        if (indexOf(exportButton) > -1) {
            remove(exportButton);
        }
        if (exportFileDownloader != null) {
            remove(exportFileDownloader);
            exportFileDownloader.removeAll();
        }
        if (controller.getSymmetricEngine().getSecurityService().supportsExportCertificate()) {
            String pem = controller.getSymmetricEngine().getSecurityService()
                    .exportCurrentSslCert(false);
            if (pem != null) {
                String fileName = AppUtils.getHostName() + "-certificate-"
                        + UiUtils.formatDateWithPattern(controller, new Date(), "yyyyMMddHHmmss") + ".pem";
                DownloadHandler downloadHandler = null;
                try {
                    // createTempFile uses fileName as the prefix, so the file on disk gets extra
                    // characters and a second ".pem". The download is still offered under
                    // fileName.
                    File file = File.createTempFile(fileName, ".pem");
                    BufferedWriter writer = new BufferedWriter( new FileWriter(file));
                    writer.write(pem);
                    writer.close();
                    downloadHandler = DownloadHandler.forFile(file, fileName);
                    // The file is deleted only when the JVM exits, so each rebuild leaves another
                    // temporary file until then.
                    file.deleteOnExit();
                } catch (IOException e) {
                    e.printStackTrace(); //TODO: fix so not printing the stacktrace
                }
                exportFileDownloader = new Anchor(downloadHandler, null);
                exportFileDownloader.getElement().setAttribute("download", true);
                exportFileDownloader.add(exportButton);
                // Index 3 relies on the backup control already being at index 2.
                addComponentAtIndex(3, exportFileDownloader);
                exportFileDownloader.setEnabled(true);
            } else { // if downloader can't be built, add button to support failure messages
                addComponentAtIndex(3, exportButton);
            }
        } else { // if button is disabled, add it so that failure messages are displayed
            addComponentAtIndex(3, exportButton);
        }
    }
}
