/*
 * Lists the engine's snapshot zip files in a grid and lets the user create, download, remove or
 * clear them, logging each action as a console event. init builds the button bar and grid once,
 * and onRefresh reloads the file list and marks the newest file with a star. Selecting a row
 * decides how the download works. A snapshot up to four hours old gets a visible anchor wrapping
 * the Download button. An older one keeps the plain button, which opens a confirm dialog that
 * clicks a hidden anchor. The Enter shortcut for Take Snapshot is detached while a dialog is open
 * so Enter cannot start a second snapshot.
 */
package com.norsator.symmetric.console.ui.screen.help;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.dom.Element;
import com.vaadin.flow.function.SerializableConsumer;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.streams.DownloadHandler;
import com.vaadin.flow.shared.Registration;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.norsator.extension.IProgressListener;
import org.norsator.symmetric.ISymmetricEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SupportPanel extends UIVerticalLayout implements IView, ITitled {

    final Logger logger = LoggerFactory.getLogger(getClass());

    private static final long serialVersionUID = 1L;

    /**
     * Built in init and used as the marker that init has already run; onRefresh dereferences it,
     * so init must run first.
     */
    private Grid<File> snapshotGrid;

    private Button takeSnapshot;

    /**
     * Non-null exactly while Enter is bound to Take Snapshot; enableTakeSnapshotShortcut and the
     * progress dialog listener both test it to avoid double binding.
     */
    private ShortcutRegistration takeSnapshotRegistration;

    private Button clearSnapshots;

    private Button downloadSnapshot;

    protected static final String SNAPSHOT_URL = "snapshot";

    /**
     * The anchor for the currently selected file; either wraps the Download button in the button
     * bar, or is hidden and attached to the panel for a scripted click.
     */
    private Anchor fileDownloader;

    /**
     * Extra click listener on the Download button, present only while an old snapshot is selected;
     * removed on the next selection so confirm dialogs do not stack up.
     */
    private Registration confirmDialogRegistration;

    /**
     * File with the greatest lastModified from the last refresh; the grid shows a star next to it.
     */
    private File latestSnapshot;

    /**
     * True when the selected file is more than four hours old, which switches the Download button
     * to the confirm path.
     */
    private boolean oldSnapshot;

    public SupportPanel(IUIController controller) {
        // Passes no second argument and an HTML help text that the superclass shows above the
        // content.
        super(controller, null, "You can open support tickets with "
                + "<a href='https://support.acme.example'>Acme Support</a>."
                + "<p>When submitting support tickets it is helpful to provide as much information "
                + "about your synchronization scenario as possible.  The snapshot function will capture "
                + "information about the SymmetricDS engine installation in a zip file in the tmp/snapshots "
                + "directory.  When entering a support ticket, please attach the resulting zip file to the ticket.</p>");
    }

    @Override
    public void init() {
        // Builds the components only on the first call, so later calls leave the existing grid and
        // listeners untouched.
        if (snapshotGrid == null) {
            final HorizontalLayout buttonLayout = new HorizontalLayout();
            takeSnapshot = UiUtils.createPrimaryButton(controller.getMessage("Take Snapshot"), false);
            takeSnapshotRegistration = takeSnapshot.addClickShortcut(Key.ENTER);
            // Runs the snapshot in a background progress dialog: doWork produces the file, and
            // doUI then updates the screen with the result.
            takeSnapshot.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                InProgressDialog<Object> dialog =
                        new InProgressDialog<>("Taking snapshot...", new InProgressDialog.InProgressWorker<Object>() {
                            @Override
                            public Object doWork() {
                                ISymmetricEngine engine = controller.getSymmetricEngine();
                                // Each progress checkpoint is forwarded to the main window; the
                                // cast means the controller must be a MainWindow or this throws
                                // ClassCastException.
                                return engine.snapshot(new IProgressListener() {
                                    @Override
                                    public void checkpoint(String engineName, int stepNumber,
                                            int totalSteps) {
                                        ((MainWindow) controller).snapshotStepCompleted(
                                                engine.getEngineName(), stepNumber, totalSteps);
                                    }
                                }).getName();
                            }

                            @Override
                            public void doUI(Object data) {
                                // data is the snapshot file name returned by doWork, stored as the
                                // event's detail before the grid is reloaded.
                                String nodeId = controller.getSymmetricEngine().getNodeId();
                                controller.getConsoleEventService().
                                        addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                                                "Take Snapshot", nodeId, nodeId, null, (String) data));
                                onRefresh();
                            }
                        }, controller.getBackgroundRefresherService());

                // Unbinds Enter while the progress dialog is open and rebinds it when it closes;
                // the null checks keep a single registration.
                dialog.addOpenedChangeListener((ComponentEventListener<Dialog.OpenedChangeEvent> & Serializable) e -> {
                    if (!e.isOpened() && takeSnapshotRegistration == null) {
                        takeSnapshotRegistration = takeSnapshot.addClickShortcut(Key.ENTER);
                    } else if (e.isOpened() && takeSnapshotRegistration != null) {
                        takeSnapshotRegistration.remove();
                        takeSnapshotRegistration = null;
                    }
                });
                dialog.show();
            });

            buttonLayout.add(takeSnapshot);
            clearSnapshots = new Button(controller.getMessage("Clear All"));

            clearSnapshots.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                // Enter is unbound while the confirm dialog is open and rebound on both Yes and
                // No.
                enableTakeSnapshotShortcut(false);
                new ConfirmDialog(
                        controller.getMessage("Clear All Snapshots?"),
                        controller.getMessage("All snapshots will be deleted.  Are you sure you want to clear all snapshots?"),
                        controller.getMessage("Yes"), (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable) confirm -> {
                            // Deletes every file the engine lists, ignoring failures, and logs how
                            // many files were listed.
                            List<File> files =
                                    controller.getSymmetricEngine().listSnapshots();
                            for (File file : files) {
                                FileUtils.deleteQuietly(file);
                            }
                            String nodeId = controller.getSymmetricEngine().getNodeId();
                            controller.getConsoleEventService().
                                    addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                                            "Clear Snapshots", nodeId, nodeId, null,
                                            controller.getMessage("Size of space cleared: %s", files
                                                    .size())));
                            enableTakeSnapshotShortcut(true);
                            onRefresh();
                        }, controller.getMessage("No"), (ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable) cancel -> {
                            enableTakeSnapshotShortcut(true);
                        }).open();
            });
            buttonLayout.add(clearSnapshots);

            // Separator at child index 2, so the download control always sits at index 3 after
            // Take Snapshot, Clear All and this span.
            Span separator = new Span(" ");
            separator.setClassName("vrule");
            separator.setHeightFull();
            separator.setWidth(null);
            buttonLayout.add(separator);

            downloadSnapshot = new Button(controller.getMessage("Download"));
            // Stays disabled until a row is selected; the selection listener toggles it.
            downloadSnapshot.setEnabled(false);

            downloadSnapshot.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                // For a recent snapshot the click follows the wrapping anchor, so this only logs
                // the download and detaches then re-inserts the anchor at index 3. For an old one
                // it rebuilds the hidden anchor that the confirm dialog will click.
                if (!oldSnapshot) {
                    String nodeId = controller.getSymmetricEngine().getNodeId();
                    controller.getConsoleEventService().
                            addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                                    "Download Snapshot", nodeId, nodeId, null,
                                    snapshotGrid.getSelectedItems().iterator().next().getName()));
                    buttonLayout.remove(fileDownloader);
                    buttonLayout.addComponentAtIndex(3, fileDownloader);
                } else {
                    rebuildFileDownloader(false);
                }
            });
            buttonLayout.add(downloadSnapshot);

            Button removeSnapshot = new Button(controller.getMessage("Remove"));
            removeSnapshot.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                // Assumes a selection, which holds because the button is enabled only when a row
                // is selected; the file is deleted only if it is still in the engine's list.
                File selectedFile = snapshotGrid.getSelectedItems().iterator().next();
                List<File> files =
                        controller.getSymmetricEngine().listSnapshots();
                for (File file : files) {
                    if (file.equals(selectedFile)) {
                        FileUtils.deleteQuietly(file);
                    }
                }
                String nodeId = controller.getSymmetricEngine().getNodeId();
                controller.getConsoleEventService().
                        addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                                "Remove Snapshot", nodeId, nodeId, null,
                                selectedFile.getName()));
                onRefresh();
            });
            removeSnapshot.setEnabled(false);
            buttonLayout.add(removeSnapshot);

            snapshotGrid = new Grid<File>();
            snapshotGrid.setWidth("100%");
            snapshotGrid.setSizeFull();

            // The raw ValueProvider needs the cast to File; the newest file gets a star icon
            // beside its name.
            snapshotGrid.addComponentColumn((ValueProvider & Serializable) c -> {
                File file = (File) c;
                if (file.equals(latestSnapshot)) {
                    return new HorizontalLayout(new Span(file.getName()), new Icon(VaadinIcon.STAR));
                } else {
                    return new Span(file.getName());
                }
            }).setHeader(controller.getMessage("Snapshot"));
             
            snapshotGrid.addColumn((ValueProvider & Serializable) c -> {
                File fileObj = (File) c;
                return UiUtils.formatFileSize(fileObj.length());
            }).setHeader(controller.getMessage("File Size"));

            snapshotGrid.addColumn((ValueProvider & Serializable) c -> {
                File fileObj = (File) c;
                Date modifiedOn = new Date(fileObj.lastModified());
                return UiUtils.formatDate(controller, modifiedOn);
            }).setHeader(controller.getMessage("Create Time"));
            
            snapshotGrid.addColumn((ValueProvider & Serializable) c -> {
                File fileObj = (File) c;
                // Passes the age in milliseconds as a duration, not a date; an empty formatted
                // result is shown as Just now.
                Date timestamp = new Date(new Date().getTime() - fileObj.lastModified());
                String lastModified = UiUtils.formatDurationFull(timestamp.getTime());
                return !StringUtils.isEmpty(lastModified) ? lastModified + " ago" : "Just now";
            }).setHeader(controller.getMessage("Created"));

            for (Grid.Column<File> column : snapshotGrid.getColumns()) {
                column.setResizable(true);
            }
            snapshotGrid.setSelectionMode(Grid.SelectionMode.SINGLE);
            
            // Recomputes the download control on every selection change: it drops the old anchor
            // from the bar, then re-places either an anchor or the bare button at index 3.
            snapshotGrid.addSelectionListener((SelectionListener & Serializable) outerEvent -> {
                boolean fileSelected = !snapshotGrid.getSelectedItems().isEmpty();

                // remove previously attached downloader
                if (fileDownloader != null && buttonLayout.getChildren().anyMatch(child -> child.equals(fileDownloader))) {
                    buttonLayout.remove(fileDownloader);
                }

                if (fileSelected) {
                    // Drops the confirm listener from a previous old selection so one click never
                    // opens two dialogs.
                    if (confirmDialogRegistration != null) {
                        confirmDialogRegistration.remove();
                        confirmDialogRegistration = null;
                    }

                    // snapshots older than four hours need confirmation before downloading
                    if (System.currentTimeMillis()
                            - snapshotGrid.getSelectedItems().iterator().next().lastModified() <= 1000 * 60 * 60 * 4) {
                        oldSnapshot = false;
                        // The anchor wraps downloadSnapshot, moving the button out of the bar, so
                        // the anchor itself is inserted in the button's former slot.
                        rebuildFileDownloader(true);
                        buttonLayout.addComponentAtIndex(3, fileDownloader);
                    } else {
                        oldSnapshot = true;
                        rebuildFileDownloader(false);
                        confirmDialogRegistration = downloadSnapshot.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                            ConfirmDialog dialog = new ConfirmDialog(
                                    controller.getMessage("Old Snapshot"),
                                    controller.getMessage("This snapshot is older than 4 hours.  Are you sure you want to download this instead of taking a new one?"),
                                    controller.getMessage("Ok"),
                                    (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable) confirm -> {
                                        Element downloaderElement = fileDownloader.getElement();
                                        // Clicks the hidden anchor in the browser and resolves
                                        // after 150 ms, after which the anchor is removed from the
                                        // panel.
                                        downloaderElement.executeJs(
                                                "return new Promise(resolve =>{this.click(); setTimeout(() => resolve(true), 150)})",
                                                downloaderElement)
                                                .then((SerializableConsumer & Serializable) json -> remove(fileDownloader));
                                        String nodeId = controller.getSymmetricEngine().getNodeId();
                                        controller.getConsoleEventService()
                                                .addEvent(new ConsoleEvent(
                                                        controller.getConsoleUser().getUserId(),
                                                        "Download Snapshot", nodeId, nodeId, null,
                                                        snapshotGrid.getSelectedItems().iterator().next().getName()));
                                    },
                                    controller.getMessage("Cancel"),
                                    (ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable) cancel -> {
                                    });
                            dialog.open();
                        });
                        // The button may still be inside a detached anchor from an earlier
                        // selection, so it is put back into the bar explicitly.
                        buttonLayout.addComponentAtIndex(3, downloadSnapshot);
                    }
                } else {
                    // With no selection the button is restored to its slot and then disabled
                    // below.
                    buttonLayout.addComponentAtIndex(3, downloadSnapshot);
                }
                downloadSnapshot.setEnabled(fileSelected);
                removeSnapshot.setEnabled(fileSelected);
            });

            onRefresh();
            content.add(buttonLayout);
            content.addAndExpand(snapshotGrid);
        }
    }

    @Override
    public String getTitleKey() {
        return "Support";
    }

    @Override
    public void onRefresh(Object... params) {
        // Keeps the stored latest file unless a listed file is strictly newer; on equal times the
        // earlier pick stays. An empty list clears the star.
        List<File> files =
                controller.getSymmetricEngine().listSnapshots();
        if (!files.isEmpty()) {
            for (File file : files) {
                if (latestSnapshot == null || file.lastModified() > latestSnapshot.lastModified()) {
                    latestSnapshot = file;
                }
            }
        } else {
            latestSnapshot = null;
        }
        // Clear All is enabled only when there is something to delete.
        clearSnapshots.setEnabled(files.size() > 0);
        snapshotGrid.setItems(files);
        // Column widths are recomputed because file names and sizes change with the new items.
        snapshotGrid.recalculateColumnWidths();
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        // Always allows leaving the screen without asking.
        return true;
    }

    @Override
    public String getDocAnchor() {
        return null;
    }

    /**
     * Idempotent: enabling twice keeps one registration, and disabling when already unbound does
     * nothing.
     */
    private void enableTakeSnapshotShortcut(boolean enable) {
        if (enable && takeSnapshotRegistration == null) {
            takeSnapshotRegistration = takeSnapshot.addClickShortcut(Key.ENTER);
        } else if (!enable && takeSnapshotRegistration != null) {
            takeSnapshotRegistration.remove();
            takeSnapshotRegistration = null;
        }
    }

    /**
     * Requires a selected row, since it reads the first selected item without checking. Any
     * previous anchor is detached from its parent and from the panel before a new one is made for
     * the selected file.
     */
    protected void rebuildFileDownloader(boolean addButtonToAnchor) {
        if (fileDownloader != null) {
            fileDownloader.remove();
            remove(fileDownloader);
        }
        File selectedFile = snapshotGrid.getSelectedItems().iterator().next();
        fileDownloader = new Anchor(
                DownloadHandler.forFile(selectedFile),
                null);
        // The download attribute makes the browser save the file rather than navigate to it.
        fileDownloader.getElement().setAttribute("download", true);
        if (addButtonToAnchor) {
            // Putting the button inside the anchor makes a button click follow the link; the
            // caller places the anchor in the bar.
            fileDownloader.add(downloadSnapshot);
        } else {
            // The hidden anchor is attached to the panel so it exists in the page for the scripted
            // click in the confirm dialog.
            fileDownloader.getElement().getStyle().set("display", "none");
            add(fileDownloader);
        }
        fileDownloader.setEnabled(true);
    }
}
