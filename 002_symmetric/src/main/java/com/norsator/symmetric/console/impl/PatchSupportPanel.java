/*
 * Builds a console screen for managing patch files in a "patches" directory, resolved against the
 * process working directory, and for ending the process so an outside service wrapper can restart
 * it. The constructor builds a toolbar (restart, upload, separator, delete, with a download
 * control inserted later) above a single-selection grid of files. onRefresh checks the restart and
 * upload controls against standalone mode, the directory's existence and the user's write
 * privileges, then reloads the grid. Selecting a row calls rebuildFileDownloader to wrap the
 * download button in an anchor. Upload, download and delete each record a ConsoleEvent with the
 * node id and file name.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.AbstractScreen;
import com.norsator.symmetric.console.ui.common.ConfirmDialog;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.Refreshable2;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.upload.SucceededEvent;
import com.vaadin.flow.component.upload.Receiver;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.InputStreamFactory;
import com.vaadin.flow.server.StreamResource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.norsator.exception.IoException;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PatchSupportPanel extends AbstractScreen implements ScreenPanel, Refreshable2 {

    final Logger log = LoggerFactory.getLogger(getClass());
    private static final long serialVersionUID = 1L;

    Upload upload;
    Button restartButton;
    Button downloadButton;
    Button deleteButton;
    File patchesDir;
    /**
     * Toolbar order matters: restart sits at index 0, upload at 1 and the separator at 2, so the
     * selection listener's insert at index 3 puts the download control right after the separator.
     */
    HorizontalLayout toolbar = new HorizontalLayout();
    Grid<File> patchGrid;
    /**
     * Stays null until a row is selected and its file is read; a failed read sets it back to null,
     * which keeps the download button disabled.
     */
    Anchor downloadAnchor;

    public PatchSupportPanel(final ConsoleController controller) {
        super(controller, null,
                "This screen allows you to upload patches and restart SymmetricDS."
                        + "  The restart capability relies on the fact that SymmetricDS is "
                        + "installed as a standalone application and is running as a service.");

        toolbar.setSpacing(true);
        restartButton = new Button("Restart");
        restartButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> ConfirmDialog.show(UI.getCurrent(),
                "Are you sure you want to exit the SymmetricDS process in order to let the service wrapper restart it?  \n\n"
                        + "Please note that you will have to refresh the web page in the browser to reconnect to the user interface "
                        + "after the application has restarted.",
                new ConfirmDialog.ConfirmCloseListener() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void onClose(ConfirmDialog dialog) {
                        if (dialog.isConfirmed()) {
                            // the service wrapper is expected to start the process again
                            System.exit(0);
                        }
                    }
                }));
        // At construction Restart needs only standalone mode and the Restart write privilege;
        // onRefresh later also requires the patches directory to exist.
        if (controller.isRunningStandalone()
                && controller.getConsoleUser().hasPrivilegeWrite("Restart")) {
            restartButton.setEnabled(true);
        } else {
            restartButton.setEnabled(false);
            // Here the denial message replaces the button's inner HTML, so it becomes the visible
            // label; onRefresh puts the same text in a title attribute instead.
            restartButton.getElement().setProperty("innerHTML",
                    String.format("Your role '%s' does not have the privileges needed for this action.",
                            controller.getConsoleUser().getRole()));
        }
        toolbar.add(restartButton);

        patchesDir = new File("patches");
        UploadReceiver handler = new UploadReceiver();
        upload = new Upload(handler);
        // With dropping disabled, files can only be chosen through the upload button.
        upload.setDropAllowed(false);
        upload.setUploadButton(new Button(controller.getMessage("Upload Patch")));
        upload.addSucceededListener((ComponentEventListener<SucceededEvent> & Serializable) componentEvent -> {
            SucceededEvent event = componentEvent;
            String nodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService()
                    .addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                            "Upload Patch", nodeId, nodeId, null,
                            event.getFileName()));
            CommonUiUtils.notify("Finished uploading " + event.getFileName()
                    + " to the patches directory.  Please restart the server to apply the patch.");
            // Removing and re-adding puts upload back at index 1 and delete at the end, so the
            // index-3 insert for the download control still lands after the separator.
            toolbar.remove(upload);
            toolbar.remove(deleteButton);
            toolbar.addComponentAtIndex(1, upload);
            toolbar.add(deleteButton);
            // Reloads the grid so the newly written file appears in the list.
            onRefresh();
        });
        if (controller.getConsoleUser().hasPrivilegeWrite("Upload Patch")) {
            // Together with the disabled button, a limit of 0 stops a user without the Upload
            // Patch privilege from adding files; permitted users may queue up to 100.
            upload.setMaxFiles(100);
            ((Button) upload.getUploadButton()).setEnabled(true);
        } else {
            upload.setMaxFiles(0);
            ((Button) upload.getUploadButton()).setEnabled(false);
            upload.getElement().setAttribute("title",
                    String.format("Your role '%s' does not have the privileges needed for this action.",
                            controller.getConsoleUser().getRole()));
        }
        toolbar.add(upload);

        Span separator = new Span(" ");
        separator.setClassName("vrule");
        separator.setHeightFull();
        separator.setWidth(null);
        // On Windows the separator is hidden, and the delete button is hidden as well, so no
        // delete action shows there.
        separator.setVisible(!SystemUtils.IS_OS_WINDOWS);
        toolbar.add(separator);

        downloadButton = new Button(controller.getMessage("Download Patch"));
        downloadButton.setEnabled(false);
        // The click only logs the event; the bytes reach the browser through the anchor that
        // rebuildFileDownloader wraps around this button. A row is always selected here, because
        // the button is enabled only while a selection and an anchor both exist.
        downloadButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            String nodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService()
                    .addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                            "Download Patch", nodeId, nodeId, null,
                            patchGrid.getSelectedItems()
                                    .iterator().next().getName()));
        });

        deleteButton = new Button(controller.getMessage("Delete Patch"));
        deleteButton.setEnabled(false);
        deleteButton.setVisible(!SystemUtils.IS_OS_WINDOWS);
        deleteButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            // Delete is enabled only while a row is selected, so next() has an item to return.
            final File file = patchGrid.getSelectedItems()
                    .iterator().next();
            ConfirmDialog.show(UI.getCurrent(), "Are you sure you want to delete the "
                            + file.getName() + " patch?",
                    new ConfirmDialog.ConfirmCloseListener() {
                        private static final long serialVersionUID = 1L;

                        @Override
                        public void onClose(ConfirmDialog dialog) {
                            if (dialog.isConfirmed()) {
                                // If the immediate delete fails, deletion is deferred until the
                                // JVM exits, which a restart triggers. The file then stays in the
                                // grid until then, but the event is logged either way.
                                if (!FileUtils.deleteQuietly(file)) {
                                    file.deleteOnExit();
                                }
                                String nodeId = controller.getSymmetricEngine().getNodeId();
                                controller.getConsoleEventService()
                                        .addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                                                "Delete Patch", nodeId, nodeId, null,
                                                file.getName()));
                                PatchSupportPanel.this.onRefresh();
                            }
                        }
                    });
        });

        // The privilege only sets a tooltip here; the selection listener does the enabling, using
        // the same check.
        if (!controller.getConsoleUser().hasPrivilegeWrite("Delete Patch")) {
            deleteButton.getElement().setAttribute("title",
                    String.format("Your role '%s' does not have the privileges needed for this action.",
                            controller.getConsoleUser().getRole()));
        }
        toolbar.add(deleteButton);

        content.add(toolbar);

        patchGrid = new Grid<File>();
        patchGrid.setWidth("100%");
        patchGrid.setSizeFull();
        patchGrid.addColumn((ValueProvider<File, Object> & Serializable) patchFile -> patchFile.getName())
                .setHeader("Patch");
        patchGrid.setSelectionMode(Grid.SelectionMode.SINGLE);
        patchGrid.addSelectionListener((SelectionListener<Grid<File>, File>
                & Serializable) event -> {
            if (!patchGrid.getSelectedItems().isEmpty()) {
                rebuildFileDownloader();
                downloadButton.setEnabled(downloadAnchor != null);
                deleteButton.setEnabled(controller.getConsoleUser().hasPrivilegeWrite("Delete Patch"));
                // The anchor already contains the download button, so inserting the anchor shows
                // the button wrapped in it. If the file could not be read, the bare, disabled
                // button is inserted instead.
                toolbar.addComponentAtIndex(3, downloadAnchor != null ? downloadAnchor : downloadButton);
            } else {
                downloadButton.setEnabled(false);
                deleteButton.setEnabled(false);
                // Adding the bare button at index 3 moves it out of any earlier anchor, so nothing
                // stays downloadable after the selection is cleared.
                toolbar.addComponentAtIndex(3, downloadButton);
            }
        });
        content.addAndExpand(patchGrid);
    }

    @Override
    public String getTitleKey() {
        return "Support";
    }

    @Override
    public void onRefresh(Object... params) {
        // Restart and upload both depend on this flag. For example, a standalone install without a
        // patches directory gets both controls disabled even for a user with full privileges.
        boolean enable = controller.isRunningStandalone() && patchesDir.exists()
                && patchesDir.isDirectory();
        if (controller.getConsoleUser().hasPrivilegeWrite("Restart")) {
            if (enable) {
                restartButton.setEnabled(true);
            } else {
                restartButton.setEnabled(false);
            }
        } else {
            restartButton.setEnabled(false);
            restartButton.getElement().setAttribute("title",
                    String.format("Your role '%s' does not have the privileges needed for this action.",
                            controller.getConsoleUser().getRole()));
        }

        if (controller.getConsoleUser().hasPrivilegeWrite("Upload Patch")) {
            if (enable) {
                upload.setMaxFiles(100);
                ((Button) upload.getUploadButton()).setEnabled(true);
                // Clears any denial tooltip left from an earlier check.
                upload.getElement().removeAttribute("title");
            } else {
                upload.setMaxFiles(0);
                ((Button) upload.getUploadButton()).setEnabled(false);
                upload.getElement().removeAttribute("title");
            }
        } else {
            upload.setMaxFiles(0);
            ((Button) upload.getUploadButton()).setEnabled(false);
            upload.getElement().setAttribute("title",
                    String.format("Your role '%s' does not have the privileges needed for this action.",
                            controller.getConsoleUser().getRole()));
        }

        // If the directory is missing, the grid keeps its previous items. listFiles returns
        // subdirectories too, in no guaranteed order, so a directory holding a.jar and b.jar
        // yields two rows in whatever order the file system gives.
        if (patchesDir.isDirectory()) {
            File[] files = patchesDir.listFiles();
            patchGrid.setItems(files);
        }
    }

    /**
     * Wraps the download button in an anchor that serves the selected patch file.
     */
    protected void rebuildFileDownloader() {
        // Detaching the previous anchor keeps only one anchor in the toolbar when the selection
        // changes.
        if (downloadAnchor != null) {
            downloadAnchor.remove();
        }
        File selectedFile = patchGrid.getSelectedItems()
                .iterator().next();
        try {
            // The whole file is read into memory when the row is selected. The download serves
            // that snapshot, so changes on disk show only after the row is selected again.
            final byte[] fileBytes = Files.readAllBytes(selectedFile.toPath());
            downloadAnchor = new Anchor(new StreamResource(
                    selectedFile.getName(), (InputStreamFactory & Serializable) () -> new ByteArrayInputStream(fileBytes)), null);
            // The download attribute makes the browser save the file under the resource name
            // instead of opening it.
            downloadAnchor.getElement().setAttribute("download", true);
            downloadAnchor.add(downloadButton);
        } catch (IOException e) {
            log.error("Failed to rebuild download button", e);
            // A null anchor tells the selection listener to disable the download button and show
            // it without a wrapper.
            downloadAnchor = null;
        }
    }

    /**
     * Vaadin calls receiveUpload for each incoming file and writes the upload into the returned
     * stream. FileOutputStream truncates an existing file of the same name, so re-uploading a
     * patch replaces it.
     */
    class UploadReceiver implements Receiver {
        private static final long serialVersionUID = 1L;

        public UploadReceiver() {
        }

        /**
         * For example, a client-supplied name "dir/fix.jar" is stored as "patches/fix.jar". If the
         * patches directory is missing, FileNotFoundException is rethrown wrapped in IoException.
         */
        public OutputStream receiveUpload(String filename, String mimeType) {
            try {
                // keep only the file name so uploads stay inside the patches directory
                return new FileOutputStream(new File(patchesDir, new File(filename).getName()));
            } catch (FileNotFoundException e) {
                throw new IoException(e);
            }
        }
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        // Returns true at once and never runs the given closure.
        return true;
    }

    @Override
    public String getDocAnchor() {
        // Returns null, so this screen gives no documentation anchor.
        return null;
    }

}
