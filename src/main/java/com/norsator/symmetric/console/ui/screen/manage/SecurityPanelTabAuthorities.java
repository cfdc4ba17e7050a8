/*
 * Lists the certificate entries of the engine's trust store in a multi-select grid, filtered by a
 * search box and sorted by name, and lets the user view, delete, export or import them. onRefresh
 * rebuilds the grid from the trust store and then calls refreshButtons, which also runs on every
 * selection change. refreshButtons enables the buttons for the current selection and, when exactly
 * one row is selected, writes that certificate's PEM text to a temp file behind the export anchor.
 * Deletions and exports are recorded as console events, and a deletion marks the parent security
 * panel as needing a restart before refreshing it. CertViewDialog shows one keystore entry's
 * certificate.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.model.CertInfo;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.CertLayout;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.wizard.cert.ImportCertWizard;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog.CancelEvent;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog.ConfirmEvent;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.Grid.Column;
import com.vaadin.flow.component.grid.Grid.SelectionMode;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.FlexLayout.FlexWrap;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.streams.DownloadHandler;
import com.vaadin.flow.server.streams.InMemoryUploadCallback;
import com.vaadin.flow.server.streams.UploadHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.security.KeyStore;
import java.security.KeyStore.Entry;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.KeyStore.TrustedCertificateEntry;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import org.norsator.util.AppUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;

/**
 * The grid selection decides which aliases every button acts on, and refreshButtons keeps the
 * button states and the export link in step with it.
 */
public class SecurityPanelTabAuthorities extends SecurityPanelTab {

    private static final long serialVersionUID = 1L;
    
    private Button viewButton;
    private Button deleteButton;
    private Button exportButton;
    /**
     * Wraps the export button, so a click on it follows the download link that refreshButtons
     * sets; the button's own listener only records the event.
     */
    private Anchor windowOpener;
    /**
     * Temp file written for the current export, kept so that it can be deleted before the next one
     * is created.
     */
    private File exportFile;
    /**
     * Built from the CertInfo bean type, so it starts with one column per bean property; the
     * constructor removes and re-adds several of them.
     */
    private Grid<CertInfo> grid = new Grid<>(CertInfo.class);
    private Span countSpan = new Span();
    private TextField searchField;

    public SecurityPanelTabAuthorities(IUIController controller, SecurityPanel securityPanel) {        
        super(controller, securityPanel);
        setSizeFull();
        
        FlexLayout buttonLayout = new FlexLayout();
        buttonLayout.setFlexWrap(FlexWrap.WRAP);
        buttonLayout.getElement().setAttribute("theme", "spacing");
        buttonLayout.setWidthFull();
        
        viewButton = new Button("View");
        viewButton.getStyle().set("margin", "4px");
        // Acts on the first element of the selection, since refreshButtons enables this button
        // only for a single selected row. The entry is read with a null protection parameter, and
        // any failure is only logged.
        viewButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            Set<CertInfo> items = grid.getSelectedItems();
            if (items != null && items.size() > 0) {
                KeyStore trustStore = controller.getSymmetricEngine().getSecurityService().getTrustStore();
                try {
                    Entry entry = trustStore.getEntry(items.iterator().next().getAlias(), null);
                    new CertViewDialog(entry).open();
                } catch (Exception e) {
                    logger.error("Cannot view trusted certificate for alias " + items.iterator().next().getAlias(), e);
                }
            }
        });
        
        deleteButton = new Button("Delete");
        deleteButton.getStyle().set("margin", "4px");
        deleteButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            Set<CertInfo> items = grid.getSelectedItems();
            if (items != null && items.size() > 0) {
                // The message counts the selection at click time, e.g. two rows give "Delete the 2
                // selected entries?", and the same set is deleted when Ok is pressed.
                ConfirmDialog dialog = new ConfirmDialog(controller.getMessage("Confirm"),
                        String.format("Delete the %s selected entries?", items.size()), 
                        controller.getMessage("Ok"), 
                        (ComponentEventListener<ConfirmEvent> & Serializable) confirmEvent -> {
                            KeyStore trustStore = controller.getSymmetricEngine().getSecurityService().getTrustStore();
                            try {
                                // Builds a comma-separated list of the deleted names for the
                                // event, e.g. rows named A and B give "A, B".
                                String names = "";
                                for (CertInfo certInfo : items) {
                                    // Entries are removed from the in-memory store one at a time;
                                    // if one of them throws, the catch skips the save, the event
                                    // and the refresh.
                                    trustStore.deleteEntry(certInfo.getAlias());     
                                    if (names.equals("")) {
                                        names = certInfo.getName();
                                    } else {
                                        names += ", " + certInfo.getName();
                                    }
                                }
                                // One save after the loop persists the whole batch of deletions.
                                controller.getSymmetricEngine().getSecurityService().saveTrustStore(trustStore);
                                String nodeId = controller.getSymmetricEngine().getNodeId();
                                controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), 
                                        "Delete Authority", nodeId, nodeId, null, names));
                                securityPanel.setRestartRequired(true);
                                securityPanel.onRefresh();
                            } catch (Exception ex) {
                                logger.error("Exception while deleting from trust store", ex);
                            }
                        }, controller.getMessage("Cancel"), 
                        (ComponentEventListener<CancelEvent> & Serializable) cancelEvent -> {
                        });
                dialog.open();                
            }
        });
                
        exportButton = new Button("Export");
        exportButton.getStyle().set("margin", "4px");
        // Records the export under the first selected row's name; the file itself is delivered
        // through the surrounding anchor. refreshButtons then writes a new temp file with a new
        // time-stamped name for any further download.
        exportButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            String nodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), 
                    "Export Authority", nodeId, nodeId, null, 
                    grid.getSelectedItems().iterator().next().getName()));
            refreshButtons();
        });
        
        windowOpener = new Anchor();
        windowOpener.add(exportButton);
                
        Span separator = new Span();
        separator.setClassName("vrule");
        separator.setWidth(null);
        separator.setHeight("100%");
                
        // Each uploaded file is held in memory and passed to importCert together with a type
        // derived from its file name.
        Upload importFileButton = new Upload(UploadHandler.inMemory(
                (InMemoryUploadCallback & Serializable) (metadata, data) -> {
                importCert(data, getFileType(metadata.fileName()), false);
        }));
        importFileButton.setDropAllowed(false);
        Button innerImportFileButton = new Button(controller.getMessage("Import File"));
        innerImportFileButton.getStyle().set("margin", "4px");
        importFileButton.setUploadButton(innerImportFileButton);
        // Without write privilege on the security screen, the upload button is disabled and no
        // files are accepted; otherwise up to 100 files may be queued.
        if (!controller.getConsoleUser().hasPrivilegeWrite("Security Screen")) {
            ((Button) importFileButton.getUploadButton()).setEnabled(false);
            importFileButton.setMaxFiles(0);
        } else {
            importFileButton.setMaxFiles(100);
        }
        
        Button importUrlButton = new Button(controller.getMessage("Import URL"),
                (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            // The wizard is given importCallback; no reference to the wizard is kept here.
            new ImportCertWizard(controller, null, importCallback);
        });
        importUrlButton.getStyle().set("margin", "4px");
         
        Span topSpacer = new Span();
        
        searchField = UiUtils.createSearchField();
        // Each value change rebuilds the grid from the trust store, applying the new search text.
        searchField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) 
                event -> onRefresh());
                
        buttonLayout.add(viewButton, deleteButton, windowOpener, separator, 
                importFileButton, importUrlButton, topSpacer, searchField);
        // The spacer takes up the free width, which pushes the search field to the end of the row.
        buttonLayout.expand(topSpacer);
        add(buttonLayout);
        
        // Drops the property columns that are not shown, and the raw effective column so that a
        // formatted one can replace it.
        grid.removeColumnByKey("alias");
        grid.removeColumnByKey("subject");
        grid.removeColumnByKey("issuer");
        grid.removeColumnByKey("effective");
        // Shows the formatted date but sorts by the Date value, so ordering is chronological
        // rather than by the formatted text.
        @SuppressWarnings("unchecked")
        Column<CertInfo> column = grid.addColumn((ValueProvider<CertInfo, String> & Serializable) 
                item -> UiUtils.formatDate(controller, item.getEffective()));
        column.setComparator((ValueProvider<CertInfo, Date> & Serializable) item -> item.getEffective());
        column.setKey("effective").setHeader(controller.getMessage("Effective"));
        
        // Expiration gets the same treatment as effective: a formatted display, Date-based sorting
        // and the same key as before.
        grid.removeColumnByKey("expiration");
        @SuppressWarnings("unchecked")
        Column<CertInfo> endColumn = grid.addColumn((ValueProvider<CertInfo, String> & Serializable) 
                item -> UiUtils.formatDate(controller, item.getExpiration()));
        endColumn.setComparator((ValueProvider<CertInfo, Date> & Serializable) item -> item.getExpiration());
        endColumn.setKey("expiration").setHeader(controller.getMessage("Expiration"));
        
        // Sets the display order of the four shown columns by key; the re-added date columns
        // needed their keys set above for these lookups to find them.
        grid.setColumnOrder(grid.getColumnByKey("name"), grid.getColumnByKey("keyType"), 
                    grid.getColumnByKey("effective"), grid.getColumnByKey("expiration"));        
        grid.setSelectionMode(SelectionMode.MULTI);
                
        for (Column<CertInfo> col : grid.getColumns()) {
            col.setResizable(true);
        }   
        grid.setSizeFull();
        // Every selection change re-evaluates the buttons and, for a single selection, rewrites
        // the export file.
        grid.addSelectionListener((SelectionListener<Grid<CertInfo>, CertInfo> & Serializable) 
                event -> refreshButtons());
        // A click that reports a column replaces the whole selection with the clicked row, so a
        // plain row click acts like single selection while the multi-select checkboxes still allow
        // several rows.
        grid.addItemClickListener((ComponentEventListener<ItemClickEvent<CertInfo>> & Serializable) event -> {
            if (event.getColumn() != null) {
                grid.deselectAll();
                grid.select(event.getItem());
            }
        });
        addAndExpand(grid);
        
        HorizontalLayout bottom = new HorizontalLayout();
        add(bottom);
        Button selectAllLink = UiUtils.createLinkButton(controller.getMessage("Select All"));
        bottom.add(selectAllLink);
        selectAllLink.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            // Selects only the rows in the current provider, which holds just the entries matching
            // the search text.
            for (CertInfo item : ((ListDataProvider<CertInfo>)grid.getDataProvider()).getItems()) {
                grid.select(item);    
            }
            refreshButtons();
        });
        Button selectNoneLink = UiUtils.createLinkButton(controller.getMessage("Select None"));
        bottom.add(selectNoneLink);
        selectNoneLink.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            grid.deselectAll();
            refreshButtons();
        });
        
        bottom.addAndExpand(new Span());
        countSpan.setSizeUndefined();
        bottom.add(countSpan);
    }
    
    /**
     * Reads the trust store directly on each call, so the list matches its contents at that
     * moment. Only certificate entries are listed, so key entries are skipped. A KeyStoreException
     * is logged, and the rows gathered before it are still returned, sorted by name.
     */
    protected ListDataProvider<CertInfo> getAuthorityDataProvider() {
        List<CertInfo> certInfos = new ArrayList<>();
        KeyStore trustStore = controller.getSymmetricEngine().getSecurityService().getTrustStore();
        String searchValue = searchField.getValue();
        try {
            Enumeration<String> enumer = trustStore.aliases();
            while (enumer.hasMoreElements()) {
                String alias = enumer.nextElement();
                if (trustStore.isCertificateEntry(alias)) {
                    Certificate cert = trustStore.getCertificate(alias);
                    CertInfo certInfo = new CertInfo(cert, alias);
                    // Entries whose name is filtered out by the current search text are skipped.
                    if (!CommonUiUtils.isFilteredOut(certInfo.getName(), searchValue)) {
                        certInfos.add(new CertInfo(cert, alias));
                    }
                }
            }
        } catch (KeyStoreException e) {
            logger.error("Failed to access trust store", e);
        }        
        
        // Sorts in ascending order by name with String.compareTo, which makes the ordering
        // case-sensitive.
        certInfos.sort(new Comparator<CertInfo>() {
            @Override
            public int compare(CertInfo c1, CertInfo c2) {
                return c1.getName().compareTo(c2.getName());
            }
        });
        
        return new ListDataProvider<>(certInfos);
    }

    @Override
    public void onRefresh(Object... params) {
        ListDataProvider<CertInfo> provider = getAuthorityDataProvider();
        grid.setItems(provider);
        countSpan.setText(controller.getMessage("Rows Returned") + ": " + provider.getItems().size());
        refreshButtons();
    }

    /**
     * View and export need exactly one selected row; delete needs at least one row plus write
     * privilege on the security screen. For example, three selected rows with write privilege
     * leave view and export disabled, enable delete and clear the export link.
     */
    protected void refreshButtons() {
        Set<CertInfo> certInfos = grid.getSelectedItems();
        if (certInfos != null && certInfos.size() == 1) {
            viewButton.setEnabled(true);
            exportButton.setEnabled(true);
        } else {
            viewButton.setEnabled(false);
            exportButton.setEnabled(false);
        }
        
        // Delete is only switched on here, and the else branch turns all three buttons off when
        // nothing is selected.
        if (certInfos != null && certInfos.size() > 0) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Security Screen")) {
                deleteButton.setEnabled(true);
            }
        } else {
            viewButton.setEnabled(false);
            deleteButton.setEnabled(false);
            exportButton.setEnabled(false);
        }       
        
        // Prepare the PEM download of the single selected certificate behind the export anchor
        if (exportButton.isEnabled()) {
            // Export is enabled only for a single selection, so the first element is the selected
            // row.
            String alias = grid.getSelectedItems().iterator().next().getAlias();
            String pem = controller.getSymmetricEngine().getSecurityService().exportTrustedCert(alias);
            // The offered download name is the host name, a dash, the current time as
            // yyyyMMddHHmmss and a .pem suffix.
            String fileName = AppUtils.getHostName() + "-" + UiUtils.formatDateWithPattern(controller, new Date(), "yyyyMMddHHmmss") 
                + ".pem";
            DownloadHandler downloadHandler = null;
            try {
                // Removes the file prepared for the previous selection before creating the next
                // one.
                if (exportFile != null) {
                    exportFile.delete();
                }
                // createTempFile uses the download name as a prefix and adds its own generated
                // part, so the file on disk is named differently from the name offered to the
                // browser.
                File file = File.createTempFile(fileName, ".pem");
                exportFile = file;
                // Writes the whole PEM text and closes the writer before the handler is built on
                // the file.
                BufferedWriter writer = new BufferedWriter(new FileWriter(file));
                writer.write(pem);
                writer.close();
                
                downloadHandler = DownloadHandler.forFile(file, fileName);
                // The previous temp file is deleted when a new one is prepared; the last one is
                // removed when the JVM exits.
                file.deleteOnExit();
            } catch (IOException e) {
                // On an I/O failure the stack trace is printed and the handler stays null.
                e.printStackTrace();
            }
            windowOpener.setHref(downloadHandler);
            windowOpener.setTarget("_blank");
            // The download attribute tells the browser to save the response as a file instead of
            // showing it, and the _blank target keeps this page in place.
            windowOpener.getElement().setAttribute("download", true);
        } else {
            // Without a single selection the anchor loses its link, so clicking it downloads
            // nothing.
            windowOpener.removeHref();
            windowOpener.getElement().setAttribute("download", false);
        }
    }
    

    /**
     * Read-only modal dialog that shows one entry's certificate through CertLayout; both the OK
     * button and Escape close it.
     */
    class CertViewDialog extends Dialog {
        
        private static final long serialVersionUID = 1L;

        public CertViewDialog(Entry entry) {
            
            setHeight("550px");
            setModal(true);
            setResizable(true);
            setHeaderTitle(controller.getMessage("View certificate"));
            
            CertLayout certInfo = new CertLayout(controller);
            // Handles both private key entries and trusted certificate entries; any other entry
            // type leaves the layout without values.
            if (entry instanceof PrivateKeyEntry) {
                certInfo.setValues(((PrivateKeyEntry) entry).getCertificate());
            } else if (entry instanceof TrustedCertificateEntry) {
                certInfo.setValues(((TrustedCertificateEntry) entry).getTrustedCertificate());
            }
             
            Span spacer = new Span();
            VerticalLayout layout = new VerticalLayout(certInfo, spacer);
            layout.setMargin(true);
            layout.setSpacing(true);
            // The spacer absorbs the extra height, so the certificate details stay at the top of
            // the dialog.
            layout.expand(spacer);
            
            VerticalLayout content = new VerticalLayout(layout);
            content.setSizeFull();
            content.setPadding(false);
            content.expand(layout);
            add(content);
            
            getFooter().add(UiUtils.createPrimaryButton(controller.getMessage("OK"), 
                    (ComponentEventListener<ClickEvent<Button>> & Serializable) 
                    event -> close()));
            
            // The Escape shortcut is registered while the dialog is attached.
            Shortcuts.addShortcutListener(this, (Command & Serializable) () -> close(), 
                    Key.ESCAPE);
        }
    }
    
}
