/*
 * Wizard step that takes a license key from one of three inputs and passes each to installLicense:
 * an uploaded file, text pasted into a dialog, or, outside production mode, a Ctrl+S shortcut that
 * reads license.txt. installLicense parses the text and asks the license service to apply it. On
 * success it stores the text in the shared setup state and advances the wizard; otherwise the
 * service's message is shown. isValid depends on that stored text, and the shortcut registration
 * is removed whenever getNextStep or isTitleVisible is called.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.upload.FinishedEvent;
import com.vaadin.flow.component.upload.Receiver;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.VaadinService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;

public class LicenseKeyScreen extends AbstractNodeWizardStep {
    private static final long serialVersionUID = 1L;

    /**
     * Paste-in dialog; its confirm listener reads the key back through this field, so the field
     * must be assigned before that listener can fire.
     */
    protected LicenseKeyDialog licenseTextPanel;

    /**
     * Assigned only outside production mode and null otherwise, which is why every removal checks
     * it first.
     */
    protected ShortcutRegistration shortcutRegistration;

    public LicenseKeyScreen(ConsoleController controller, SetupState properties) {

        super(controller,
                "License Key",
                "Please provide your license key below: <p/>",
                properties);

        HorizontalLayout buttonLayout = new HorizontalLayout();
        this.add(buttonLayout);
        Button importButton = new Button("Select License Key File", new Icon(VaadinIcon.DOWNLOAD_ALT));
        importButton.setWidthFull();

        // One handler instance serves both the upload component and the finished listener, so the
        // listener reads the bytes the receiver wrote.
        UploadHandler handler = new UploadHandler();
        Upload upload = new Upload(handler);
        upload.setWidth("50%");
        upload.setUploadButton(importButton);
        upload.setDropAllowed(false);
        upload.setMaxFiles(100);
        // Runs after an upload ends and passes the whole buffer as key text, decoded by
        // ByteArrayOutputStream.toString() with the platform default charset.
        upload.addFinishedListener((ComponentEventListener<FinishedEvent> & Serializable) e -> {
            installLicense(handler.getContent());
        });
        buttonLayout.add(upload);

        Label label = new Label("OR");
        label.getStyle().set("margin", "10px 10px 0px 20px");
        buttonLayout.add(label);

        licenseTextPanel = new LicenseKeyDialog(controller, (ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
            installLicense(licenseTextPanel.getLicenseKey());
        });
        Button copyPasteButton = new Button("Paste License Key Text", new Icon(VaadinIcon.CLIPBOARD_TEXT));
        copyPasteButton.setWidth("50%");
        copyPasteButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
            licenseTextPanel.open();
        });
        buttonLayout.add(copyPasteButton);

        // The instance ID comes from the license service and is appended to the label text after
        // the break and spacing entity.
        String instanceId = controller.getLicenseService().getInstanceId();
        this.add(new Label("<br/> Instance ID for this server: &nbsp; " + instanceId));

        // Ctrl+S reads license.txt relative to the process working directory; an unreadable file
        // does nothing, and a read error is both shown and logged.
        if (!VaadinService.getCurrent().getDeploymentConfiguration().isProductionMode()) {
            // Set up hot key access to file system import
            shortcutRegistration = UI.getCurrent().addShortcutListener((Command & Serializable) () -> {
                File file = new File("license.txt");
                if (file.canRead()) {
                    try {
                        installLicense(FileUtils.readFileToString(file, Charset.defaultCharset()));
                    } catch (IOException e) {
                        CommonUiUtils.notify(e.getMessage());
                        log.error("Failed to import license.txt", e);
                    }
                }
            }, Key.KEY_S, KeyModifier.CONTROL);
        }
    }

    /**
     * Shared by all three input paths. applyLicense returns null on success and a message
     * otherwise, and the raw text is saved only on success, so isValid turns true only then.
     * Exceptions thrown while parsing are not caught here.
     */
    protected void installLicense(String keyText) {
        LicenseKey key = LicenseKeyReader.parseLicenseKeyAs(keyText, LicenseKey.class);
        String message = controller.getLicenseService().applyLicense(key);
        if (message == null) {
            properties.setLicenseKeyText(keyText);
            properties.getWizard().showScreen(getNextStep());
        } else {
            CommonUiUtils.notify(message);
        }
    }

    /**
     * True only once some key text is stored in the setup state, which this class does only after
     * a successful apply.
     */
    @Override
    public boolean isValid() {
        return properties.getLicenseKeyText() != null;
    }

    @Override
    public boolean isFinishEnabled() {
        return false;
    }

    /**
     * Removes the shortcut as a side effect each time it is asked, and always reports the title as
     * visible.
     */
    @Override
    public boolean isTitleVisible() {
        if (shortcutRegistration != null) {
            shortcutRegistration.remove();
        }
        return true;
    }

    /**
     * Drops the shortcut before handing off so Ctrl+S stops importing, then builds a new
     * admin-user screen on every call.
     */
    @Override
    public WizardScreen getNextStep() {
        if (shortcutRegistration != null) {
            shortcutRegistration.remove();
        }
        return new ChooseAdminUserScreen(controller, properties);
    }

    /**
     * Gives out the same stream for every uploaded file, so bytes from successive uploads add up
     * in one buffer until reset replaces it.
     */
    class UploadHandler implements Receiver {
        private static final long serialVersionUID = 1L;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        @Override
        public OutputStream receiveUpload(String filename, String mimeType) {
            return buffer;
        }

        public void reset() {
            buffer = new ByteArrayOutputStream();
        }

        public String getContent() {
            return buffer.toString();
        }
    }
}
