/*
 * Offers two ways to supply a license key: uploading a file held in memory, or pasting text into a
 * LicenseKeyDialog. Both routes, plus a development-only Ctrl+S import of license.txt, end in the
 * subclass's updateLicenseKey. The form also shows the root node instance id from the license
 * service and adds an empty messageLayout that subclasses can reach.
 */
package com.norsator.symmetric.console.ui.wizard;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.screen.configure.LicenseKeyDialog;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.streams.InMemoryUploadCallback;
import com.vaadin.flow.server.streams.UploadHandler;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base for the layout used to import a license key, either from a file or from pasted
 * text.
 */
public abstract class AbstractLicenseKeyLayout extends VerticalLayout {

    private static final long serialVersionUID = 1L;

    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected LicenseKeyDialog dialog;

    protected VerticalLayout messageLayout;

    protected ShortcutRegistration shortcut;

    public AbstractLicenseKeyLayout(IUIController controller) {

        setPadding(false);

        Button importButton = new Button("Select License Key File", new Icon(VaadinIcon.DOWNLOAD_ALT));
        importButton.setWidthFull();
        // The uploaded bytes are decoded with the platform default charset by new String(data) and
        // passed straight to updateLicenseKey. Each uploaded file triggers its own call.
        Upload upload = new Upload(
                UploadHandler.inMemory(
                        (InMemoryUploadCallback & Serializable) (metadata,
                                data) -> updateLicenseKey(new String(data))));

        upload.setWidth("50%");
        upload.setUploadButton(importButton);
        upload.setDropAllowed(false);
        upload.setMaxFiles(100);

        Label label = new Label("OR");
        label.getStyle().set("margin", "10px 10px 0px 10px");

        // The listener reads dialog.getValue() through the field when the event fires, by which
        // time the field has been assigned.
        dialog = new LicenseKeyDialog(controller,
                (ComponentEventListener & Serializable) event -> updateLicenseKey(dialog.getValue()));

        Button copyPasteButton = new Button("Paste License Key Text", new Icon(VaadinIcon.CLIPBOARD_TEXT));
        copyPasteButton.setWidth("50%");
        copyPasteButton.addClickListener((ComponentEventListener & Serializable) event -> dialog.open());

        HorizontalLayout buttonLayout = new HorizontalLayout(upload, label, copyPasteButton);

        // The instance id is concatenated unchanged into the HTML label text below.
        String instanceId = controller.getLicenseService().getRootNodeInstanceId();

        messageLayout = new VerticalLayout();
        messageLayout.setMargin(false);
        messageLayout.setPadding(false);

        add(buttonLayout, new Label(
                "<br/> Instance ID for this server: &nbsp; " + instanceId), messageLayout);

        // Development-only shortcut (Ctrl+S) that imports the license key from license.txt
        if (!VaadinService.getCurrent().getDeploymentConfiguration().isProductionMode()) {
            shortcut = Shortcuts.addShortcutListener(this, (Command & Serializable) () -> {
                // The relative path resolves against the JVM's working directory. A missing or
                // unreadable file is ignored without any message.
                File file = new File("license.txt");
                if (file.canRead()) {
                    try {
                        updateLicenseKey(FileUtils.readFileToString(file, Charset.defaultCharset()));
                    } catch (IOException e) {
                        // A read failure is both shown to the user and logged with its stack
                        // trace.
                        CommonUiUtils.notify(e.getMessage());
                        log.error("Failed to import license.txt", e);
                    }
                }
            }, Key.KEY_S, KeyModifier.CONTROL);
        }
    }

    /**
     * Receives the raw key text from the upload, the paste dialog or license.txt. Any parsing and
     * feedback are left to the implementation.
     */
    protected abstract void updateLicenseKey(String licenseKey);

    public void removeShortcut() {
        if (shortcut != null) {
            shortcut.remove();
        }
    }
}
