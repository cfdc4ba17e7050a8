/*
 * Shows the certificate entries of the engine's trust store in a filterable, multi-select grid,
 * and lets the user view, delete, export and import them. Each call to update reads the trust
 * store again through loadCertificates, puts the result in the grid and the row count, then calls
 * updateButtons. Grid selection changes drive updateButtons, which enables the actions and
 * rebuilds the export download link for the single selected entry. Deleting saves the trust store,
 * records a console event, flags the security panel as needing a restart and refreshes it. Imports
 * go through an Upload whose bytes the inherited importCertificate handles.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.CertInfo;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ConfirmDialog;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.data.value.ValueChangeMode;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.util.AppUtils;

/**
 * Relies on the parent class for controller, log, importCertificate, getFileType, UploadReceiver
 * and CertificateResource, all used here without qualification.
 */
public class SecurityPanelTabAuthorities extends CertificateImportPanel {

    private static final long serialVersionUID = 1L;

    private Button viewButton;
    private Button deleteButton;
    private Button exportButton;
    private Anchor exportLink;
    /**
     * Columns come from the CertInfo bean properties and are keyed by property name, which is why
     * the constructor can remove and reorder them by key.
     */
    private Grid<CertInfo> certGrid = new Grid<>(CertInfo.class);
    private Span rowCountLabel = new Span();
    /**
     * Its current value is read by loadCertificates on every update, so the filter applies to each
     * reload.
     */
    private TextField filterField = new TextField();

    public SecurityPanelTabAuthorities(ConsoleController controller, SecurityPanel securityPanel) {
        super(controller, securityPanel);

        setSizeFull();

        //
        // Top Buttons Div
        //
        FlexLayout buttonLayout = new FlexLayout();
        buttonLayout.setFlexWrap(FlexLayout.FlexWrap.WRAP);
        buttonLayout.getElement().setAttribute("theme", "spacing");
        buttonLayout.setWidthFull();

        viewButton = new Button("View");
        viewButton.getStyle().set("margin", "4px");
        // Uses the first selected item; updateButtons enables this button only when exactly one
        // row is selected. A null protection parameter is passed because trusted certificate
        // entries carry no password, and any failure is only logged.
        viewButton.addClickListener(event -> {
            Set<CertInfo> items = certGrid.getSelectedItems();
            if (items != null && items.size() > 0) {
                KeyStore trustStore = controller.getSymmetricEngine().getSecurityService().getTrustStore();
                try {
                    KeyStore.Entry entry = trustStore.getEntry(items.iterator().next().getAlias(), null);
                    createViewDialog(entry).open();
                } catch (Exception e) {
                    log.error("Cannot view trusted certificate for alias " + items.iterator().next().getAlias(), e);
                }
            }
        });
        buttonLayout.add(viewButton);

        deleteButton = new Button("Delete");
        deleteButton.getStyle().set("margin", "4px");
        deleteButton.addClickListener(event -> {
            Set<CertInfo> items = certGrid.getSelectedItems();
            if (items != null && items.size() > 0) {
            	// The prompt shows the selection size, so three selected rows give "Delete the 3
            	// selected entries?".
            	ConfirmDialog.show(UI.getCurrent(), String.format("Delete the %s selected entries?", items.size()), new ConfirmDialog.ConfirmCloseListener() {
                    private static final long serialVersionUID = 1L;
                    @Override
                    public void onClose(ConfirmDialog dialog) {
                        if (dialog.isConfirmed()) {
                        	KeyStore trustStore = controller.getSymmetricEngine().getSecurityService().getTrustStore();
                            try {
                            	// Builds a comma-separated list of the deleted names for the event
                            	// details, for example two entries named A and B give "A, B".
                            	String names = "";
                            	for (CertInfo certInfo : items) {
                            		trustStore.deleteEntry(certInfo.getAlias());
                            		if (names.equals("")) {
                            			names = certInfo.getName();
                            		} else {
                            			names = names + ", " + certInfo.getName();
                            		}
                            	}                            	
                                // The store is saved once, after the loop has removed every
                                // selected alias. An exception anywhere in the loop skips the
                                // save, the event and the refresh, and is logged.
                                controller.getSymmetricEngine().getSecurityService().saveTrustStore(trustStore);
                				final String nodeId = controller.getSymmetricEngine().getNodeId();
                				controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                						"Delete Authority", nodeId, nodeId, null, names));
                            	// The flag is set before onRefresh so the refreshed panel reflects
                            	// that a restart is needed.
                            	securityPanel.setRestartRequired(true);
                                securityPanel.onRefresh();
                            } catch (Exception e) {
                                log.error("Exception while deleting from trust store", e);
                            }
                        }
                    }
                });
            }
        });
        buttonLayout.add(deleteButton);

        exportButton = new Button("Export");
        exportButton.getStyle().set("margin", "4px");
        // The click only records an audit event. The file itself comes from the Anchor href that
        // updateButtons sets, since the button sits inside exportLink. Calling updateButtons again
        // builds a new resource with a fresh timestamped file name.
        exportButton.addClickListener(event -> {
            String nodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService().addEvent(new ConsoleEvent(
            		controller.getConsoleUser().getUserId(), "Export Authority", nodeId, nodeId, null,
            		certGrid.getSelectedItems().iterator().next().getName()));
        	updateButtons();
        });        
        exportLink = new Anchor();
        exportLink.add(exportButton);
        buttonLayout.add(exportLink);

        Span separator = new Span();
        separator.setClassName("vrule");
        separator.setWidth(null);
        separator.setHeight("100%");
        buttonLayout.add(separator);
        UploadReceiver handler = new UploadReceiver();
        Upload importButton = new Upload(handler);
        importButton.setDropAllowed(false);
        Button innerImportButton = new Button("Import");
        innerImportButton.getStyle().set("margin", "4px");
        importButton.setUploadButton(innerImportButton);
        importButton.addFinishedListener(event -> {
            // Reads the buffered bytes and then resets the receiver, so the next upload does not
            // start with this file's data.
            byte[] certData = handler.getData();
            handler.reset();
            importCertificate(certData, getFileType(event.getFileName()), null, null, false);
        });
        // Without write privilege on the security screen, the upload button is disabled and a
        // limit of 0 files blocks uploads. Otherwise up to 100 files are accepted.
        if (!controller.getConsoleUser().hasPrivilegeWrite("Security Screen")) {
        	((Button) importButton.getUploadButton()).setEnabled(false);
        	importButton.setMaxFiles(0);
        } else {
        	importButton.setMaxFiles(100);
        }
        buttonLayout.add(importButton);

		Span topSpacer = new Span();
		buttonLayout.add(topSpacer);
		// The expanding empty span pushes the filter field to the far end of the button row.
		buttonLayout.expand(topSpacer);
		
		filterField.setPlaceholder("Filter");
		filterField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
		filterField.addValueChangeListener(event -> update());
		// LAZY mode sends value changes only after typing pauses, so the trust store is not
		// re-read on every keystroke.
		filterField.setValueChangeMode(ValueChangeMode.LAZY);
		buttonLayout.add(filterField);
        
        add(buttonLayout);

        //
        // Center grid
        //
        certGrid.removeColumnByKey("alias");
        certGrid.removeColumnByKey("subject");
        certGrid.removeColumnByKey("issuer");
        certGrid.setColumnOrder(certGrid.getColumnByKey("name"), certGrid.getColumnByKey("keyType"),
        		certGrid.getColumnByKey("effective"), certGrid.getColumnByKey("expiration"));
        certGrid.setSelectionMode(Grid.SelectionMode.MULTI);
        for (Grid.Column<CertInfo> column : certGrid.getColumns()) {
            column.setResizable(true);
        }
        certGrid.setSizeFull();
        certGrid.addSelectionListener(event -> {
            updateButtons();
        });
        // A click that reports a column replaces the whole multi-selection with the clicked row
        // alone.
        certGrid.addItemClickListener(event -> {
            if (event.getColumn() != null) {
                certGrid.deselectAll();
                certGrid.select(event.getItem());
            }
        });
        addAndExpand(certGrid);
        
        HorizontalLayout bottom = new HorizontalLayout();
        add(bottom);
        
        Button selectAllLink = UiUtils.createLinkButton(controller.getMessage("Select All"));
        bottom.add(selectAllLink);
        selectAllLink.addClickListener(event -> {
            // The cast holds once update has run, because update always installs a
            // ListDataProvider.
            ListDataProvider<CertInfo> dataProvider = (ListDataProvider<CertInfo>) certGrid.getDataProvider();
            for (CertInfo entry : dataProvider.getItems()) {
            	certGrid.select(entry);
            }
            updateButtons();
        });

        Button selectNoneLink = UiUtils.createLinkButton(controller.getMessage("Select None"));
        bottom.add(selectNoneLink);
        selectNoneLink.addClickListener(event -> {
        	certGrid.deselectAll();
        	updateButtons();
        });
        
        bottom.addAndExpand(new Span());

        rowCountLabel.setSizeUndefined();
        bottom.add(rowCountLabel);
    }

    /**
     * Walks every alias and keeps only certificate entries, so key entries never appear. A
     * non-blank filter keeps names that contain it regardless of case, so "root" matches "My Root
     * CA". A KeyStoreException is logged, and the entries gathered before it are still returned.
     */
    protected ListDataProvider<CertInfo> loadCertificates() {
    	List<CertInfo> certInfos = new ArrayList<CertInfo>();
    	KeyStore trustStore = controller.getSymmetricEngine().getSecurityService().getTrustStore();
    	try {
        	Enumeration<String> enumer = trustStore.aliases();
        	while (enumer.hasMoreElements()) {
        		String alias = enumer.nextElement();
        		if (trustStore.isCertificateEntry(alias)) {
        			Certificate cert = trustStore.getCertificate(alias);
        			CertInfo certInfo = new CertInfo(cert, alias);
        			if (!StringUtils.isBlank(filterField.getValue()) && !certInfo.getName().toUpperCase().contains(filterField.getValue().toUpperCase())) {
        				continue;
        			}
        			certInfos.add(new CertInfo(cert, alias));
        		}
        	}    		
    	} catch (KeyStoreException e) {
    		log.error("Failed to access trust store", e);
    	}
    	// Sorts by name with String.compareTo, which is case-sensitive, so "Zeta" sorts before
    	// "alpha".
    	certInfos.sort(new Comparator<CertInfo>() {
    		 public int compareByName(CertInfo c1, CertInfo c2)  { 
    			 return c1.getName().compareTo(c2.getName()); 
    		 } 
    		@Override
    		public int compare(CertInfo o1, CertInfo o2) {
    	    	return compareByName(o1, o2);
    		}
    	});
		ListDataProvider<CertInfo> provider = new ListDataProvider<>(certInfos);
		return provider;
    }
    
    @Override
    public void update(Object ... params) {
		ListDataProvider<CertInfo> provider = loadCertificates();
		certGrid.setDataProvider(provider);
		rowCountLabel.setText(controller.getMessage("Rows Returned") + ": " + provider.getItems().size());
		updateButtons();
    }

    /**
     * View and export need exactly one selected row. Delete needs at least one and write
     * privilege. An empty selection disables all three.
     */
    protected void updateButtons() {
    	Set<CertInfo> certInfos = certGrid.getSelectedItems();
        if (certInfos != null && certInfos.size() == 1) {
        	viewButton.setEnabled(true);
        	exportButton.setEnabled(true);
        } else {
        	viewButton.setEnabled(false);
        	exportButton.setEnabled(false);
        }

        if (certInfos != null && certInfos.size() > 0) {
        	if (controller.getConsoleUser().hasPrivilegeWrite("Security Screen")) {
                deleteButton.setEnabled(true);
        	}
        } else {
        	viewButton.setEnabled(false);
        	deleteButton.setEnabled(false);
        	exportButton.setEnabled(false);
        }
        
        // The download holds the PEM text the security service exports for the selected alias. The
        // file name is the host name, a dash, a yyyyMMddHHmmss timestamp taken when the link is
        // built, and ".pem".
        if (exportButton.isEnabled()) {
        	String alias = certGrid.getSelectedItems().iterator().next().getAlias();
        	String pem = controller.getSymmetricEngine().getSecurityService().exportTrustedCert(alias);
        	String fileName = AppUtils.getHostName() + "-"
    				+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".pem";
        	CertificateResource handler = new CertificateResource(fileName, "text/plain", pem);
        	exportLink.setHref(handler);
        	exportLink.setTarget("_blank");
        	exportLink.getElement().setAttribute("download", true);
        } else {
        	// Clearing the href and the download attribute stops the link from serving a stale
        	// file while export is disabled.
        	exportLink.removeHref();
        	exportLink.getElement().setAttribute("download", false);
        }
    }  
}
