/*
 * Lets a console user restart the process and manage patch files kept in a "patches" directory
 * relative to the working directory. init builds everything once: a button row holding restart,
 * upload, a spacer, download and delete, and below it a single-selection grid of the files in that
 * directory. Uploads are written into the patch directory. Deletes ask for confirmation before
 * removing a file, and uploads, downloads and deletes each record a console event with the user
 * and node id. Selecting a file wraps the download button in an anchor bound to that file.
 * onRefresh re-evaluates which buttons are enabled from standalone mode, the directory's existence
 * and the user's privileges, then reloads the grid; it relies on the fields set by init.
 */
package com.norsator.symmetric.console.ui.screen.help;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.streams.DownloadHandler;
import com.vaadin.flow.server.streams.FileFactory;
import com.vaadin.flow.server.streams.FileUploadCallback;
import com.vaadin.flow.server.streams.UploadHandler;

import java.io.File;
import java.io.Serializable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MaintenancePanel extends UIVerticalLayout implements IView, ITitled {
    final Logger logger = LoggerFactory.getLogger(getClass());
    private static final long serialVersionUID = 1L;
    Upload uploadPatchButton;
    Button restartButton;
    Button downloadPatchButton;
    Button deletePatchButton;
    File patchDir;
    HorizontalLayout buttonLayout;
    Grid<File> patchesGrid;   
    /**
     * The anchor that wraps the download button for the current selection; it is replaced on every
     * new selection.
     */
    Anchor fileDownloader;

    public MaintenancePanel(IUIController controller) {
        super(controller, null, "This screen allows you to upload patches and restart SymmetricDS.  "
                + "The restart capability relies on the fact that SymmetricDS is installed as a standalone application and is running as a service.");
    }

    @Override
    public void init() {
        // The null check on patchesGrid keeps repeated init calls from building and adding the
        // controls a second time.
        if (patchesGrid == null) {
            buttonLayout = new HorizontalLayout();
            buttonLayout.setSpacing(true);
            restartButton = new Button("Restart");
            restartButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                ConfirmDialog confirmDialog = new ConfirmDialog(
                        controller.getMessage("Confirm"),
                        "Are you sure you want to exit the SymmetricDS process in order to let the service wrapper restart it?  \n\n"
                        + "Please note that you will have to refresh the web page in the browser to reconnect to the user interface after the application has restarted.",
                        controller.getMessage("Ok"),
                        (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable) confirmEvent -> UiUtils.restartSymmetric(controller, "Help Maintenance screen"),
                        controller.getMessage("Cancel"),
                        (ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable) cancelEvent -> { });
                confirmDialog.open();
            });
            // Restart is enabled only when the console runs standalone and the user has write
            // privilege for "Restart"; otherwise it is disabled and its tooltip names the user's
            // role. onRefresh later also requires the patch directory to exist.
            if (controller.isRunningStandalone() && controller.getConsoleUser().hasPrivilegeWrite("Restart")) {
                restartButton.setEnabled(true);
            } else {
                restartButton.setEnabled(false);
                restartButton.getElement().setProperty("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            }
            buttonLayout.add(restartButton);
            // A relative File resolves against the process working directory, so the patches live
            // in the "patches" folder of wherever the process was started.
            patchDir = new File("patches");
            // The upload handler writes the file to the location returned by the factory below,
            // and this callback then records an "Upload Patch" console event, tells the user a
            // restart is needed and refreshes the grid.
            uploadPatchButton = new Upload(UploadHandler.toFile((FileUploadCallback & Serializable) (metadata, file) -> {
                String nodeId = controller.getSymmetricEngine().getNodeId();
                controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), 
                        "Upload Patch", nodeId, nodeId, null, metadata.fileName()));
                CommonUiUtils.notify("Finished uploading " + metadata.fileName() + " to the patches directory.  Please restart the server to apply the patch.");
                // The upload control is put back at index 1, right after restart, and the delete
                // button back at the end of the row.
                buttonLayout.remove(uploadPatchButton);
                buttonLayout.remove(deletePatchButton);
                buttonLayout.addComponentAtIndex(1, uploadPatchButton);
                buttonLayout.add(deletePatchButton);
                onRefresh();
            }, (FileFactory & Serializable) metadata -> {
                // Keep only the base name so the upload stays inside the patches directory
                return new File(patchDir, new File(metadata.fileName()).getName());
            }));
            // With dropping turned off, files can only be chosen through the upload button.
            uploadPatchButton.setDropAllowed(false);
            Button uploadButton = new Button(controller.getMessage("Upload Patch"));
            // A separate Button is set as the upload button so it can be enabled and disabled on
            // its own; onRefresh casts getUploadButton back to Button and relies on this.
            uploadPatchButton.setUploadButton(uploadButton);
            if (controller.getConsoleUser().hasPrivilegeWrite("Upload Patch")) {
                uploadPatchButton.setMaxFiles(100);
                uploadButton.setEnabled(true);
            } else {
                // Setting max files to zero together with disabling the button blocks uploads for
                // users without the "Upload Patch" privilege.
                uploadPatchButton.setMaxFiles(0);
                uploadButton.setEnabled(false);
                uploadPatchButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));                    
            }
            buttonLayout.add(uploadPatchButton);
            Span spacer = new Span(" ");
            spacer.setClassName("vrule");
            spacer.setHeightFull();
            spacer.setWidth(null);
            // The spacer and the delete button are hidden when running on Windows.
            spacer.setVisible(!SystemUtils.IS_OS_WINDOWS);
            buttonLayout.add(spacer);
            downloadPatchButton = new Button(controller.getMessage("Download Patch"));
            // Download stays disabled until a file is selected in the grid.
            downloadPatchButton.setEnabled(false);
            // This click only logs the download; the file itself is served by the anchor built in
            // rebuildFileDownloader, which wraps this button.
            downloadPatchButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                String nodeId = controller.getSymmetricEngine().getNodeId();
                controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), 
                        "Download Patch", nodeId, nodeId, null, patchesGrid.getSelectedItems().iterator().next().getName()));                
            });
            deletePatchButton = new Button(controller.getMessage("Delete Patch"));
            deletePatchButton.setEnabled(false);
            deletePatchButton.setVisible(!SystemUtils.IS_OS_WINDOWS);
            deletePatchButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                // The file is taken when the button is clicked, so the dialog deletes that file
                // even if the selection changes while it is open.
                File patchFile = patchesGrid.getSelectedItems().iterator().next();
                ConfirmDialog confirmDialog = new ConfirmDialog(
                        controller.getMessage("Confirm"),
                        "Are you sure you want to delete the " + patchFile.getName() + " patch?",
                        controller.getMessage("Ok"),
                        (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable) confirmEvent -> {
                            // deleteQuietly reports failure by returning false instead of
                            // throwing; the file is then scheduled for removal when the JVM exits,
                            // and the event is logged either way.
                            if (!FileUtils.deleteQuietly(patchFile)) {
                                patchFile.deleteOnExit();
                            }
                            String nodeId = controller.getSymmetricEngine().getNodeId();
                            controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), 
                                    "Delete Patch", nodeId, nodeId, null, patchFile.getName()));  
                            onRefresh();                            
                        },
                        controller.getMessage("Cancel"),
                        (ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable) cancelEvent -> { });
                confirmDialog.open();
            });
            // Delete is enabled or disabled in the selection listener; only its tooltip is set
            // here.
            if (!controller.getConsoleUser().hasPrivilegeWrite("Delete Patch")) {                    
                deletePatchButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            }
            buttonLayout.add(deletePatchButton);
            content.add(buttonLayout);
                        
            patchesGrid = new Grid<>();
            patchesGrid.setWidth("100%");
            patchesGrid.setSizeFull();
            patchesGrid.addColumn((ValueProvider<File, String> & Serializable) item -> item.getName()).setHeader("Patch");
            patchesGrid.setSelectionMode(Grid.SelectionMode.SINGLE);
            // On selection the download button is moved into a fresh anchor for the chosen file
            // and the anchor takes slot 3, after restart, upload and spacer; when the selection is
            // cleared the bare button goes back to slot 3.
            patchesGrid.addSelectionListener((SelectionListener<Grid<File>,File> & Serializable) event -> {
                if (!patchesGrid.getSelectedItems().isEmpty()) {
                    rebuildFileDownloader();
                    downloadPatchButton.setEnabled(true);
                    deletePatchButton.setEnabled(controller.getConsoleUser().hasPrivilegeWrite("Delete Patch"));
                    buttonLayout.addComponentAtIndex(3, fileDownloader);
                } else {
                    downloadPatchButton.setEnabled(false);
                    deletePatchButton.setEnabled(false);
                    buttonLayout.addComponentAtIndex(3, downloadPatchButton);
                }
            });
            content.addAndExpand(patchesGrid);            
        }
    }
    
    @Override
    public String getTitleKey() {
        return "Support";
    }

    @Override
    public void onRefresh(Object... params) {        
        // For example, with no patches directory on disk both restart and upload end up disabled
        // even for a user who holds both privileges.
        boolean enable = controller.isRunningStandalone() && patchDir.exists() && patchDir.isDirectory();
        if (controller.getConsoleUser().hasPrivilegeWrite("Restart")) {
            if (enable) {
                restartButton.setEnabled(true);
            } else {
                restartButton.setEnabled(false);
            }
        } else {
            restartButton.setEnabled(false);
            restartButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
        }
        if (controller.getConsoleUser().hasPrivilegeWrite("Upload Patch")) {
            if (enable) {
                uploadPatchButton.setMaxFiles(100);
                ((Button) uploadPatchButton.getUploadButton()).setEnabled(true);
                // Clears a role tooltip that may have been set earlier.
                uploadPatchButton.getElement().removeAttribute("title");
            } else {
                uploadPatchButton.setMaxFiles(0);
                ((Button) uploadPatchButton.getUploadButton()).setEnabled(false);
                uploadPatchButton.getElement().removeAttribute("title");
            }
        } else {
            uploadPatchButton.setMaxFiles(0);
            ((Button) uploadPatchButton.getUploadButton()).setEnabled(false);
            uploadPatchButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
        }
        // The grid is reloaded only when the directory exists; otherwise it keeps its previous
        // items.
        if (patchDir.isDirectory()) {
            File[] files = patchDir.listFiles();
            patchesGrid.setItems(files);
        }
    }
    
    /**
     * Detaches any previous anchor and builds a new one for the selected file; the caller must
     * make sure a selection exists, since the first selected item is read without a check.
     */
    protected void rebuildFileDownloader() {
        if (fileDownloader != null) {
            fileDownloader.remove();
        }
        
        File file = patchesGrid.getSelectedItems().iterator().next();
        fileDownloader = new Anchor(DownloadHandler.forFile(file), null);
        // The download attribute makes the browser save the file instead of opening it.
        fileDownloader.getElement().setAttribute("download", true);
        fileDownloader.add(downloadPatchButton);        
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        return true;
    }
    
    @Override
    public String getDocAnchor() {
        // Returning null means the panel has no documentation anchor.
        return null;
    }
}
