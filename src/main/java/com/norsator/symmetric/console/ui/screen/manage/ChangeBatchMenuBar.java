/*
 * Builds a Vaadin menu bar with one top-level dropdown whose entries are batch maintenance
 * actions, each added only if the console user has read or write privilege for it and enabled only
 * with write privilege. The constructor picks outgoing or incoming privilege names, adds each
 * entry through setChangeSubMenus, records in the *Hidden flags which entries were left out, and
 * then sets the initial enabled state. updateMenusEnabled later re-evaluates enablement from the
 * caller's selection state and relies on those flags so it never touches an entry that was not
 * created. sendSchema re-sends table schemas for outgoing batches inside a progress dialog and
 * reports the results in notifications.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.notification.Notification;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.service.IDataService;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class ChangeBatchMenuBar extends MenuBar {

    private static final long serialVersionUID = 1L;

    /**
     * Source of the console user (privileges, role, id), the engine, message lookup and services.
     */
    protected IUIController controller;

    /**
     * Attached to every submenu entry created by setChangeSubMenus; the top-level item gets no
     * listener.
     */
    protected ComponentEventListener<ClickEvent<MenuItem>> clickListener;
    
    /**
     * Top-level dropdown item; each of the other items stays null when it was not added.
     */
    protected MenuItem changeMenu;
    protected MenuItem ignoreRowMenu;
    protected MenuItem ignoreBatchMenu;
    protected MenuItem clearErrorMenu;
    protected MenuItem clearStagingMenu;
    protected MenuItem clearTableCacheMenu;
    protected MenuItem sendSchemaMenu;
    protected MenuItem clearBatchMenu;
    protected MenuItem resendBatchAsReloadMenu;

    /**
     * Chosen in the constructor by direction; the same string is used for the visibility check and
     * the write check of its entry.
     */
    protected String ignoreRowPrivilege;
    protected String ignoreBatchPrivilege;
    protected String clearErrorPrivilege;
    protected String clearStagingPrivilege;
    protected String clearTableCachePrivilege;
    
    /**
     * True when the matching item is null, that is, not created; every later dereference of an
     * item is guarded by its flag.
     */
    protected boolean ignoreRowHidden;
    protected boolean ignoreBatchHidden;
    protected boolean clearErrorHidden;
    protected boolean clearStagingHidden;
    protected boolean clearTableCacheHidden;
    protected boolean sendSchemaHidden;
    protected boolean clearBatchHidden;
    protected boolean resendAsReloadHidden;

    public ChangeBatchMenuBar(IUIController controller, ComponentEventListener<ClickEvent<MenuItem>> clickListener, 
            boolean outgoing, boolean showIgnoreRow, boolean showSendSchema, boolean showResend) {
        // Uses "Change" as the label of the top-level item.
        this(controller, clickListener, "Change", outgoing, showIgnoreRow, showSendSchema, showResend);
    }
    
    public ChangeBatchMenuBar(IUIController controller, ComponentEventListener<ClickEvent<MenuItem>> clickListener, 
            String label, boolean outgoing, boolean showIgnoreRow, boolean showSendSchema, boolean showResend) {
        this.controller = controller;
        this.clickListener = clickListener;
        
        this.getStyle().set("margin-bottom", "2px");
        
        // The label item holds the dropdown icon and the submenu all entries go into.
        changeMenu = this.addItem(label);
        changeMenu.add(UiUtils.getDropdownIcon());
        if (outgoing) {
            ignoreRowPrivilege = "Ignore Row";
            ignoreBatchPrivilege = "Ignore Outgoing Batch";
            clearErrorPrivilege = "Clear Outgoing Batch Error";
            clearStagingPrivilege = "Clear Outgoing Staging";
            clearTableCachePrivilege = "Clear Outgoing Table Cache";
        } else {
            ignoreRowPrivilege = "Ignore Incoming Row";
            ignoreBatchPrivilege = "Ignore Incoming Batch";
            clearErrorPrivilege = "Clear Incoming Batch Error";
            clearStagingPrivilege = "Clear Incoming Staging";
            clearTableCachePrivilege = "Clear Incoming Table Cache";
        }

        SubMenu changeSubMenu = changeMenu.getSubMenu();
        
        if (showIgnoreRow) {
            ignoreRowMenu = setChangeSubMenus(changeSubMenu, ignoreRowPrivilege, "Ignore Row");
        }
        
        // True both when showIgnoreRow is false and when the user lacks the privilege, since the
        // item stays null either way.
        ignoreRowHidden = ignoreRowMenu == null;
        
        ignoreBatchMenu = setChangeSubMenus(changeSubMenu, ignoreBatchPrivilege, "Ignore Batch");
        
        ignoreBatchHidden = ignoreBatchMenu == null;
        
        clearErrorMenu = setChangeSubMenus(changeSubMenu, clearErrorPrivilege, "Clear Error");
        
        clearErrorHidden = clearErrorMenu == null;
        
        clearStagingMenu = setChangeSubMenus(changeSubMenu, clearStagingPrivilege, "Clear Staging");
        
        clearStagingHidden = clearStagingMenu == null;
        
        clearTableCacheMenu = setChangeSubMenus(changeSubMenu, clearTableCachePrivilege, "Clear Table Cache");
        
        clearTableCacheHidden = clearTableCacheMenu == null;
        
        // Send schema and resend exist only for outgoing batches, each also gated by its flag;
        // clear batch exists only for incoming, gated only by privilege.
        if (outgoing) {
            if (showSendSchema) {
                sendSchemaMenu = setChangeSubMenus(changeSubMenu, "Send Table Schema", "Send Table Schema");
            }

            if (showResend) {
                resendBatchAsReloadMenu = setChangeSubMenus(changeSubMenu, "Resend Batch as Reload", "Resend Batch As Reload");
            }
        } else {
            clearBatchMenu = setChangeSubMenus(changeSubMenu, "Clear Incoming Batch", "Clear Batch");
        }
        
        // Computed after both branches so entries never created for this direction also count as
        // hidden.
        sendSchemaHidden = sendSchemaMenu == null;
        clearBatchHidden = clearBatchMenu == null;
        resendAsReloadHidden = resendBatchAsReloadMenu == null;
        
        // Read-only entries start disabled with a role tooltip. The table cache entry keeps this
        // state, because updateMenusEnabled never changes it.
        setEnabledOrDisabled(ignoreRowHidden, ignoreRowPrivilege, ignoreRowMenu);
        setEnabledOrDisabled(ignoreBatchHidden, ignoreBatchPrivilege, ignoreBatchMenu);
        setEnabledOrDisabled(clearErrorHidden, clearErrorPrivilege, clearErrorMenu);
        setEnabledOrDisabled(clearStagingHidden, clearStagingPrivilege, clearStagingMenu);
        setEnabledOrDisabled(clearTableCacheHidden, clearTableCachePrivilege, clearTableCacheMenu);
        setEnabledOrDisabled(sendSchemaHidden, "Send Table Schema", sendSchemaMenu);
        setEnabledOrDisabled(clearBatchHidden, "Clear Incoming Batch", clearBatchMenu);
        setEnabledOrDisabled(resendAsReloadHidden, "Resend Batch as Reload", resendBatchAsReloadMenu);
    }

    /**
     * Returns null instead of an item when the user has neither write nor read privilege; callers
     * derive the hidden flags from that null. A read-only user still gets the item, which
     * setEnabledOrDisabled then disables.
     */
    protected MenuItem setChangeSubMenus(SubMenu changeSubMenu, String privilegeId, String text) {
        MenuItem menuItem;
        
        boolean isHidden = !(controller.getConsoleUser().hasPrivilegeWrite(privilegeId) 
                || controller.getConsoleUser().hasPrivilegeRead(privilegeId));
        
        if (isHidden) {
            menuItem = null;
        } else {
            menuItem = changeSubMenu.addItem(text, clickListener);
        }
        
        return menuItem;
    }
    
    /**
     * Skips hidden entries so a null item is never dereferenced; without write privilege the item
     * is disabled and its title attribute names the user's role.
     */
    protected void setEnabledOrDisabled(boolean isHidden, String privilegeId, MenuItem menuItem) {
        if (!isHidden) {
            if (controller.getConsoleUser().hasPrivilegeWrite(privilegeId)) {
                menuItem.setEnabled(true);
            } else {
                menuItem.setEnabled(false);
                menuItem.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            }
        }
    }

    /**
     * doWork fills the two result sets and doUI reads them afterwards to build the notifications,
     * so the sets carry state from one step to the other.
     */
    public void sendSchema(Collection<OutgoingBatch> batches) {
        new InProgressDialog<Void>(controller.getMessage("Sending table schema..."), new InProgressDialog.InProgressWorker<Void>() {

            // Sets, so a table shared by several batches is reported once.
            private Set<String> successfulTableNameSet = new HashSet<String>();
            private Set<String> unsuccessfulBatchIdSet = new HashSet<String>();

            @Override
            public Void doWork() {
                ISymmetricEngine engine = controller.getSymmetricEngine();
                IDataService dataService = engine.getDataService();
                String userId = controller.getConsoleUser().getUserId();
                String nodeId = engine.getNodeId();
                for (OutgoingBatch batch : batches) {
                    // An empty result means the batch is counted as a failure and no event is
                    // recorded for it.
                    Set<TriggerHistory> triggerHistorySet = dataService.insertCreateEventsForOutgoingBatchInError(batch, userId);
                    if (!triggerHistorySet.isEmpty()) {
                        // One console event per successful batch, whose detail is the table names
                        // joined with ", ".
                        controller.getConsoleEventService().addEvent(new ConsoleEvent(userId, "Send table schema", nodeId, nodeId,
                                batch.getNodeId(), triggerHistorySet.stream().map(h -> h.getFullyQualifiedSourceTableName()).collect(Collectors.joining(", "))));
                        successfulTableNameSet.addAll(triggerHistorySet.stream().map(h -> h.getFullyQualifiedSourceTableName()).collect(Collectors.toSet()));
                    } else {
                        unsuccessfulBatchIdSet.add(batch.getNodeBatchId());
                    }
                }
                return null;
            }

            @Override
            public void doUI(Void data) {
                // With failures, the failure notice is shown first and the success notice is
                // deferred until it closes; when both sets are empty nothing is shown.
                if (!unsuccessfulBatchIdSet.isEmpty()) {
                    Notification notification = CommonUiUtils
                            .notify(controller.getMessage(
                                    "Could not send the schema for the following batch ID(s) because the capture history for the source table(s) could not be found: %s",
                                    StringUtils.join(unsuccessfulBatchIdSet, ", ")));
                    if (!successfulTableNameSet.isEmpty()) {
                        // Show the success message once the failure notification has closed
                        notification.addOpenedChangeListener((ComponentEventListener<Notification.OpenedChangeEvent> & Serializable) event -> {
                            // The listener also fires on opening; only the closing change shows
                            // the success notice.
                            if (!event.isOpened()) {
                                CommonUiUtils
                                        .notify(controller.getMessage("Successfully sent the schema for the following table(s): %s",
                                                StringUtils.join(successfulTableNameSet, ", ")));
                            }
                        });
                    }
                } else if (!successfulTableNameSet.isEmpty()) {
                    CommonUiUtils
                            .notify(controller.getMessage("Successfully sent the schema for the following table(s): %s",
                                    StringUtils.join(successfulTableNameSet, ", ")));
                }
            }
        }, controller.getBackgroundRefresherService()).show();
    }
    
    /**
     * Without a selection, ignore and clear are forced off whatever the caller passed. Each entry
     * with write privilege takes its can* flag and loses any role tooltip; without write privilege
     * it is disabled with the role tooltip.
     */
    public void updateMenusEnabled(boolean batchesSelected, boolean foundNonERBatch, 
            boolean canIgnoreRow, boolean canIgnore, boolean canClear,
            boolean canSendReceiveSchema, boolean canResend) {
        // Example: batchesSelected false and canClear true leaves clear error, clear staging and
        // clear batch disabled.
        if (!batchesSelected) {
            canClear = false;
            canIgnore = false;
        }
        // Also needs no non-ER batch in the selection; its tooltip is not touched here.
        if (!ignoreRowHidden) {
            ignoreRowMenu.setEnabled(batchesSelected && !foundNonERBatch 
                    && canIgnoreRow && controller.getConsoleUser().hasPrivilegeWrite(ignoreRowPrivilege));
        }
        if (!ignoreBatchHidden) {
            if (controller.getConsoleUser().hasPrivilegeWrite(ignoreBatchPrivilege)) {
                ignoreBatchMenu.setEnabled(canIgnore);
                // Removes a role tooltip left by setEnabledOrDisabled or an earlier call.
                ignoreBatchMenu.getElement().removeAttribute("title");
            } else {
                ignoreBatchMenu.setEnabled(false);
                ignoreBatchMenu.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            }
        }
        if (!clearErrorHidden) {
            if (controller.getConsoleUser().hasPrivilegeWrite(clearErrorPrivilege)) {
                clearErrorMenu.setEnabled(canClear);
                clearErrorMenu.getElement().removeAttribute("title");
            } else {
                clearErrorMenu.setEnabled(false);
                clearErrorMenu.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            }
        }
        if (!clearStagingHidden) {
            if (controller.getConsoleUser().hasPrivilegeWrite(clearStagingPrivilege)) {
                clearStagingMenu.setEnabled(canClear);
                clearStagingMenu.getElement().removeAttribute("title");
            } else {
                clearStagingMenu.setEnabled(false);
                clearStagingMenu.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            }
        }
        // Not forced off by an empty selection; canSendReceiveSchema alone decides, given write
        // privilege.
        if (!sendSchemaHidden) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Send Table Schema")) {
                sendSchemaMenu.setEnabled(canSendReceiveSchema);
                sendSchemaMenu.getElement().removeAttribute("title");
            } else {
                sendSchemaMenu.setEnabled(false);
                sendSchemaMenu.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            }
        }
        if (!clearBatchHidden) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Clear Incoming Batch")) {
                clearBatchMenu.setEnabled(canClear);
                clearBatchMenu.getElement().removeAttribute("title");
            } else {
                clearBatchMenu.setEnabled(false);
                clearBatchMenu.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            }
        }
        if (!resendAsReloadHidden) {
            // Needs a selection as well as canResend and write privilege; its tooltip is not
            // touched.
            resendBatchAsReloadMenu.setEnabled(batchesSelected && canResend 
                    && controller.getConsoleUser().hasPrivilegeWrite("Resend Batch as Reload"));
        }
    }

    /**
     * True only when no entry was created, in which case the dropdown would be empty.
     */
    public boolean isHidden() {
        return ignoreRowHidden && ignoreBatchHidden && clearErrorHidden && clearStagingHidden && clearTableCacheHidden
                && sendSchemaHidden && clearBatchHidden && resendAsReloadHidden;
    }
}
