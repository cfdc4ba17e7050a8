/*
 * Lists the engine's snapshot files in a single-select grid, with buttons to take a new snapshot,
 * delete one or all, and download the selected one. onRefresh reloads the grid from listSnapshots
 * and runs after each change. Every action also records a ConsoleEvent with the user id, the node
 * id and a file name or count. Selection moves the download button into or out of a file-backed
 * anchor kept at slot 3 of the button row. The Enter shortcut that clicks Take Snapshot is removed
 * while a dialog is up and added back afterwards, and the enterShortcut field tracks that state.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.AbstractScreen;
import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.common.ConfirmDialog;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.Refreshable2;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.MainWindow;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.GeneratedVaadinDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.data.renderer.LocalDateTimeRenderer;
import com.vaadin.flow.data.selection.SelectionEvent;
import com.vaadin.flow.server.StreamResource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.norsator.extension.IProgressListener;
import org.norsator.symmetric.ISymmetricEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SupportPanel extends AbstractScreen implements ScreenPanel, Refreshable2 {

    final Logger log = LoggerFactory.getLogger(getClass());

    private static final long serialVersionUID = 1L;

    /**
     * Rows are the snapshot files themselves, and columns read name, size and modification time
     * straight from each File.
     */
    private Grid<File> snapshotGrid;
    
    private Button takeSnapshotButton;
    
    /**
     * Null whenever the Enter shortcut is off; both toggle methods test this field so the shortcut
     * is never registered twice.
     */
    private ShortcutRegistration enterShortcut;

    private Button clearAllButton;

    private Button downloadButton;

    protected static final String SNAPSHOT = "snapshot";

    /**
     * Wraps downloadButton while a file is selected; it is null until the first selection and is
     * replaced on each rebuild.
     */
    private Anchor downloadAnchor;

    public SupportPanel(ConsoleController controller) {
        super(controller, null,
                "You can open support tickets with <a href='http://helpdesk.example'>Help Desk</a>.<p>When " +
                "submitting support tickets it is helpful to provide as much information about your synchronization " + 
                "scenario as possible.  The snapshot function will capture information about the SymmetricDS engine " + 
                "installation in a zip file in the tmp/snapshots directory.  When entering a support ticket, please " + 
                "attach the resulting zip file to the ticket.</p>");

        // Slot order matters to the selection handlers: Take Snapshot 0, Clear All 1, separator 2,
        // download control 3, Remove 4.
        HorizontalLayout buttonLayout = new HorizontalLayout();
        
        takeSnapshotButton = UiUtils.createPrimaryButton(controller.getMessage("Take Snapshot"), false);
        // Registered at once so Enter takes a snapshot as soon as the screen shows.
        enterShortcut = takeSnapshotButton.addClickShortcut(Key.ENTER);
        takeSnapshotButton.addClickListener((event) -> takeSnapshot(controller, event));
        buttonLayout.add(takeSnapshotButton);

        clearAllButton = new Button(controller.getMessage("Clear All"));
        clearAllButton.getStyle().set("margin", "4px 16px");
        clearAllButton.addClickListener((event) -> clearAllSnapshots(controller, event));
        buttonLayout.add(clearAllButton);

        Span vRule = new Span(" ");
        vRule.setClassName("vrule");
        vRule.setHeightFull();
        vRule.setWidth(null);
        buttonLayout.add(vRule);

        downloadButton = new Button(controller.getMessage("Download"));
        // Download and Remove start disabled because nothing is selected yet; onSelectionChanged
        // enables them.
        downloadButton.setEnabled(false);
        downloadButton.addClickListener((event) -> downloadSnapshot(controller, buttonLayout, event));
        buttonLayout.add(downloadButton);

        Button removeSnapshot = new Button(controller.getMessage("Remove"));
        removeSnapshot.addClickListener((event) -> removeSnapshot(controller, event));
        removeSnapshot.setEnabled(false);
        buttonLayout.add(removeSnapshot);

        snapshotGrid = new Grid<File>();
        snapshotGrid.setWidth("100%");
        snapshotGrid.setSizeFull();
        snapshotGrid.addColumn(file -> getFileName(file)).setHeader(controller.getMessage("Snapshot"));
        snapshotGrid.addColumn(file -> formatFileSize(file)).setHeader(controller.getMessage("File Size"));
        // hh with a gives a 12-hour clock with AM/PM, unlike the 24-hour HH pattern in
        // BatchDateRenderer.
        snapshotGrid.addColumn(new LocalDateTimeRenderer<File>((file) -> getCreateTime(file),
                "yyyy-MM-dd hh:mm:ss a")).setHeader(controller.getMessage("Create Time"));
        // Age is measured against the clock when the cell is rendered, not stored with the row.
        snapshotGrid.addColumn(file -> formatSnapshotAge(file)).setHeader(controller.getMessage("Created"));
        for (Grid.Column<File> column : snapshotGrid.getColumns()) {
            column.setResizable(true);
        }
        snapshotGrid.setSelectionMode(Grid.SelectionMode.SINGLE);
        // Passing the layout and the local Remove button lets the handler reach controls that are
        // not fields.
        snapshotGrid.addSelectionListener((event) -> onSelectionChanged(buttonLayout, removeSnapshot, event));

        content.add(buttonLayout);
        content.addAndExpand(snapshotGrid);

    }

    @Override
    public String getTitleKey() {
        return "Support";
    }

    @Override
    public void onRefresh(Object... params) {
        List<File> files = controller.getSymmetricEngine().listSnapshots();
        // Clear All is enabled only when at least one snapshot exists; an empty list leaves the
        // grid empty and the button off.
        clearAllButton.setEnabled(files.size() > 0);
        snapshotGrid.setItems(files);
        snapshotGrid.recalculateColumnWidths();
    }
    
    /**
     * Adds or removes the shortcut only when its state would change, so repeated calls with the
     * same flag do nothing.
     */
    private void setEnterShortcutEnabled(boolean enable) {
        if (enable && enterShortcut == null) {
            enterShortcut = takeSnapshotButton.addClickShortcut(Key.ENTER);
        } else if (!enable && enterShortcut != null) {
            enterShortcut.remove();
            enterShortcut = null;
        }
    }
    
    protected void rebuildFileDownloader() {
        if (downloadAnchor != null) {
            downloadAnchor.remove();
        }
        // Precondition: a row is selected, since iterator().next() throws NoSuchElementException
        // on an empty selection.
        File selectedFile = snapshotGrid.getSelectedItems().iterator().next();
        try {
            // The whole file is read into memory here, so the download serves the bytes as they
            // were when the anchor was built.
            ByteArrayInputStream inputStream = new ByteArrayInputStream(Files.readAllBytes(selectedFile.toPath()));
            downloadAnchor = new Anchor(new StreamResource(selectedFile.getName(), () -> inputStream), null);
            // The download attribute makes the browser save the resource under the file name
            // instead of opening it.
            downloadAnchor.getElement().setAttribute("download", true);
            downloadAnchor.add(downloadButton);
        } catch (IOException ex) {
            log.error("Failed to rebuild download button", ex);
            // On a read failure the button still sits inside an anchor with no resource, so
            // callers can insert downloadAnchor at slot 3 as usual.
            downloadAnchor = new Anchor();
            downloadAnchor.add(downloadButton);
        }
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        // Always allows leaving and never runs exitClosure.
        return true;
    }

    @Override
    public String getDocAnchor() {
        return null;
    }

    private void onSelectionChanged(HorizontalLayout buttonLayout, Button removeSnapshot, SelectionEvent event) {
        // In single-select mode the set holds zero or one file.
        boolean isSelected = !snapshotGrid.getSelectedItems().isEmpty();

        if (downloadAnchor != null) {
            // The anchor is removed first so the download control never appears twice in the row.
            buttonLayout.remove(downloadAnchor);
        }
        // The download control sits right after the separator
        if (isSelected) {
            rebuildFileDownloader();
            // Index 3 counts past Take Snapshot 0, Clear All 1 and separator 2.
            buttonLayout.addComponentAtIndex(3, downloadAnchor);
        } else {
            // With no selection the bare button, disabled just below, fills the slot instead of a
            // linked anchor.
            buttonLayout.addComponentAtIndex(3, downloadButton);
        }

        downloadButton.setEnabled(isSelected);
        removeSnapshot.setEnabled(isSelected);
    }

    private static Object formatSnapshotAge(File file) {
        // Elapsed milliseconds since the last change; a file modified 90,000 ms ago passes 90000
        // to formatDurationFull.
        Date age = new Date(new Date().getTime() - file.lastModified());
        String lastModified = UiUtils.formatDurationFull(age.getTime());
        // An empty duration text falls back to Just now instead of a bare "ago".
        if (!StringUtils.isEmpty(lastModified)) {
            return lastModified + " ago";
        } else {
            return "Just now";
        }
    }

    private static LocalDateTime getCreateTime(File file) {
        // Timestamp turns the epoch milliseconds into a LocalDateTime in the JVM's default time
        // zone.
        return new Timestamp(file.lastModified()).toLocalDateTime();
    }

    private static Object formatFileSize(File file) {
        return UiUtils.formatFileSize(file.length());
    }

    private static Object getFileName(File file) {
        return file.getName();
    }

    private void removeSnapshot(ConsoleController controller, ClickEvent event) {
        File selectedFile = snapshotGrid.getSelectedItems().iterator().next();
        // Deletes only a listed file equal to the selection, so a path outside the engine's
        // snapshot list is not touched; deleteQuietly returns false on failure instead of
        // throwing.
        for (File file : this.controller.getSymmetricEngine().listSnapshots()) {
            if (file.equals(selectedFile)) {
                FileUtils.deleteQuietly(file);
            }
        }
        // The node id fills both id fields of the event, and the file name goes last.
        String deploymentId = controller.getSymmetricEngine().getNodeId();
        controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                "Remove Snapshot", deploymentId, deploymentId, null, selectedFile.getName()));
        onRefresh();
    }

    private void downloadSnapshot(ConsoleController controller, HorizontalLayout buttonLayout, ClickEvent event) {
        String deploymentId = controller.getSymmetricEngine().getNodeId();
        controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                "Download Snapshot", deploymentId, deploymentId, null,
                snapshotGrid.getSelectedItems().iterator().next().getName()));
        // Rebuilding after each click gives the anchor a new stream read from the file's current
        // contents.
        buttonLayout.remove(downloadAnchor);
        rebuildFileDownloader();
        buttonLayout.addComponentAtIndex(3, downloadAnchor);
    }

    private void clearAllSnapshots(ConsoleController controller, ClickEvent event) {
        ConfirmDialog.show(UI.getCurrent(), controller.getMessage("Clear All Snapshots?"),
                controller.getMessage("All snapshots will be deleted.  Are you sure you want to clear all snapshots?"),
                controller.getMessage("Yes"), controller.getMessage("No"),
                new ConfirmDialog.ConfirmCloseListener() {
            private static final long serialVersionUID = 1L;

                    @Override
                    public void onClose(ConfirmDialog dialog) {
                        if (dialog.isConfirmed()) {
                            // The count logged is the number listed at confirm time, whether or
                            // not every delete succeeded.
                            List<File> files = SupportPanel.this.controller.getSymmetricEngine().listSnapshots();
                            for (File file : files) {
                                FileUtils.deleteQuietly(file);
                            }
                            String deploymentId = controller.getSymmetricEngine().getNodeId();
                            controller.getConsoleEventService()
                            .addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Clear Snapshots",
                                    deploymentId, deploymentId, null,
                                    controller.getMessage("Number of objects cleared: %s", files.size())));
                            SupportPanel.this.onRefresh();
                        }
                    }
                }, (event) -> setEnterShortcutEnabled(!event.booleanValue()));
    }

    private void takeSnapshot(ConsoleController controller, ClickEvent event) {
        // doWork returns the new snapshot's file name, and doUI receives it as data to log the
        // event and refresh the grid.
        InProgressDialog<Object> dialog = new InProgressDialog<Object>(
                "Taking snapshot...", new InProgressDialog.InProgressWorker<Object>() {
                    @Override
                    public Object doWork() {
                        ISymmetricEngine engine = SupportPanel.this.controller.getSymmetricEngine();
                        return engine.snapshot(new IProgressListener() {
                            @Override
                            public void checkpoint(String engineName, int currentStep, int totalSteps) {
                                ((MainWindow) controller).updateSnapshotProgress(engine.getEngineName(), currentStep, totalSteps);
                            }
                        }).getName();
                    }

                    @Override
                    public void doUI(Object data) {
                        String deploymentId = controller.getSymmetricEngine().getNodeId();
                        controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Take Snapshot", deploymentId,
                                deploymentId, null, (String) data));
                        SupportPanel.this.onRefresh();
                    }
                }, controller.getBackgroundRefresherService());
        // Enter is suspended while the progress dialog is open, so it does not trigger Take
        // Snapshot behind the dialog.
        dialog.addOpenedChangeListener((e) -> onSnapshotDialogOpenedChanged(e));
        dialog.show();
    }

    private void onSnapshotDialogOpenedChanged(GeneratedVaadinDialog.OpenedChangeEvent event) {
        // Mirrors setEnterShortcutEnabled with the opened flag inverted: closing re-adds the
        // shortcut and opening removes it.
        if (!event.isOpened() && enterShortcut == null) {
            enterShortcut = takeSnapshotButton.addClickShortcut(Key.ENTER);
        } else if (event.isOpened() && enterShortcut != null) {
            enterShortcut.remove();
            enterShortcut = null;
        }
    }

}
