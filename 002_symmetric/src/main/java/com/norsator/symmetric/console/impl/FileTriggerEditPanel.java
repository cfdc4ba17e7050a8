/*
 * Supplies the file trigger screen's pieces to AbstractCrudPanel: titles, the grid and its
 * columns, search filtering, the edit form and the privilege checks for new, edit and delete.
 * buildMainTab builds a FileSyncUiHelper and its warning bar and inserts the bar into the base
 * layout, and updateDisplaySpan re-evaluates that bar's visibility, so buildMainTab has to run
 * before updateDisplaySpan. fillGrid loads triggers from the engine's file sync service and
 * narrows them by the search text. An extra icon column shows, per trigger, whether its enabled
 * routers send files from, bring files to, or both, for this node's group.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.AbstractCrudPanel;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.FileTrigger;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.service.IFileSyncService;

public class FileTriggerEditPanel extends AbstractCrudPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Assigned in buildMainTab together with fileSyncHelper; both are null until then.
     */
    private HorizontalLayout fileSyncWarningLayout;
    private FileSyncUiHelper fileSyncHelper;

    public FileTriggerEditPanel(ConsoleController controller) {
        super("File triggers are a representation of the files monitored for changes to be captured and routed "
                + "to another system.", controller);
    }

    @Override
    protected Component buildMainTab() {
        // The cast assumes the base class builds its main tab as a VerticalLayout.
        VerticalLayout layout = (VerticalLayout) super.buildMainTab();
        this.fileSyncHelper = new FileSyncUiHelper(controller);
        // The bar is always created; the write privilege only decides whether it is enabled, so a
        // user with read but not write privilege sees the bar but cannot use its button.
        this.fileSyncWarningLayout = this.fileSyncHelper.createWarningLayout();
        if (controller.getConsoleUser().hasPrivilegeWrite("File Sync Control")) {
            this.fileSyncWarningLayout.setEnabled(true);
        } else {
            this.fileSyncWarningLayout.setEnabled(false);
        }
        if (controller.getConsoleUser().hasPrivilegeRead("File Sync Control")) {
            // Index 1 puts the bar directly after the first child of the base layout; users
            // without read privilege never get the bar added, though it is still created and kept
            // in the field.
            layout.addComponentAtIndex(1, this.fileSyncWarningLayout);
        }
        return layout;
    }

    @Override
    public String getEditTitle() {
        // A format pattern with one %s slot for the trigger being edited.
        return "Edit '%s' Trigger";
    }

    @Override
    public String getNewTitle() {
        return "New File Trigger";
    }

    @Override
    public String getTitleKey() {
        return "File Triggers";
    }

    @Override
    protected AbstractEditForm<FileTrigger> createForm(boolean newItemFlag) {
        // The form receives the grid's current selection along with the flag saying whether a new
        // trigger is being made.
        return new FileTriggerForm(controller, grid.getSelectedItems(), newItemFlag);
    }

    protected String getTriggerKey(FileTrigger item) {
        return item.getTriggerId();
    }

    /**
     * Selection changes need no extra handling in this panel.
     */
    @Override
    protected void itemSelected() {
    }

    @Override
    protected void noItemsSelected() {
    }

    @Override
    protected void updateDisplaySpan() {
        super.updateDisplaySpan();
        // Runs after the base refresh and dereferences fileSyncHelper, which only buildMainTab
        // sets.
        this.fileSyncHelper.updateWarningVisibility(this.fileSyncWarningLayout);
    }

    @Override
    protected String getKeyColumn() {
        // triggerId is also the value getId returns for each row.
        return "triggerId";
    }

    @Override
    protected String[] getFilterColumns() {
        String[] columns = {"triggerId", "baseDir"};
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {
        // LinkedHashMap keeps insertion order, so headers stay in the order listed; each header
        // text is passed through controller.getMessage.
        Map<String, String> visible = new LinkedHashMap<>();
        visible.put("triggerId", controller.getMessage("File Trigger Id"));
        visible.put("channelId", controller.getMessage("Channel Id"));
        visible.put("reloadChannelId", controller.getMessage("Reload Channel Id"));
        visible.put("baseDir", controller.getMessage("Base Directory"));
        visible.put("recurse", controller.getMessage("Recurse"));
        visible.put("includesFiles", controller.getMessage("Include Files"));
        visible.put("excludesFiles", controller.getMessage("Exclude Files"));
        visible.put("syncOnCreate", controller.getMessage("Sync on Create"));
        visible.put("syncOnModified", controller.getMessage("Sync on Modified"));
        visible.put("syncOnDelete", controller.getMessage("Sync on Delete"));
        visible.put("beforeCopyScript", controller.getMessage("Before Copy Script"));
        visible.put("afterCopyScript", controller.getMessage("After Copy Script"));
        return visible;
    }

    @Override
    protected void initGrid() {
        // Building the grid from the FileTrigger class gives it bean property columns, which is
        // how keys such as lastUpdateTime and createTime, absent from getVisibleGridColumns, can
        // still be looked up in configureGridColumns and hideColumns.
        grid = new Grid<FileTrigger>(FileTrigger.class);
    }

    @Override
    protected void fillGrid(Grid grid) {
        IFileSyncService fileSyncService = controller.getSymmetricEngine().getFileSyncService();
        // The previous contents are cleared so a filtered search starts from an empty list.
        if (itemList != null ) {
            itemList.clear();
        }
        if (!StringUtils.isBlank(searchField.getValue())) {
            // Matching is a case-insensitive substring test on the trigger id only; for example a
            // search of "Docs" keeps "my_docs_in" and drops "images".
            List<FileTrigger> allFileTriggers = fileSyncService.getFileTriggers();
            for (FileTrigger fileTrigger : allFileTriggers) {
                if (fileTrigger.getTriggerId().toLowerCase().contains(searchField.getValue().toLowerCase())) {
                    itemList.add(fileTrigger);
                }
            }
        } else {
            // With blank search text the service's list is assigned as itemList itself, so the
            // next fillGrid call clears that same list object before refilling.
            itemList = fileSyncService.getFileTriggers();
        }
        grid.setItems(itemList);
    }

    // Icon telling whether the trigger's files are captured here, loaded here, both, or not linked at all
    protected Image createSyncIcon(String fileTriggerId,
            List<FileTriggerRouter> fileTriggerRouters) {
        // The flags gather results across every router belonging to this trigger: any matching
        // router sets linked, but only enabled ones can set a direction.
        boolean syncingIn = false;
        boolean syncingOut = false;
        boolean linked = false;
        // The local node group id is compared with both ends of each router's group link.
        String nodeGroupId = controller.getSymmetricEngine().getParameterService().getNodeGroupId();

        for (FileTriggerRouter fileTriggerRouter : fileTriggerRouters) {
            if (fileTriggerRouter.getFileTrigger().getTriggerId().equals(fileTriggerId)) {
                linked = true;
                NodeGroupLink link = fileTriggerRouter.getRouter().getNodeGroupLink();
                if (fileTriggerRouter.isEnabled()) {
                    // A source match means files leave this group and a target match means they
                    // arrive; a link whose source and target are both the local group sets both
                    // flags.
                    if (link.getSourceNodeGroupId().equals(nodeGroupId)) {
                        syncingOut = true;
                    }
                    if (link.getTargetNodeGroupId().equals(nodeGroupId)) {
                        syncingIn = true;
                    }
                }
            }
        }

        // The broken-link icon stays only when no router references the trigger. For example, a
        // trigger whose sole router is disabled gets linked true and no direction, so it ends with
        // an empty Image; enabled routers A to B and B to A, seen from group A, give the two-way
        // arrow.
        Image icon = new Image("/icons/link_break.png", "");
        icon.setTitle("The table has not been linked yet");
        if (syncingIn && syncingOut) {
            icon = new Image("/icons/arrow_left_right.png", "");
            icon.setTitle("Data is captured locally and being loaded");
        } else if (syncingIn) {
            icon = new Image("/icons/arrow_right.png", "");
            icon.setTitle("Data is being loaded locally");
        } else if (syncingOut) {
            icon = new Image("/icons/arrow_left.png", "");
            icon.setTitle("Data is captured locally");
        } else if (linked) {
            icon = new Image();
        }

        return icon;
    }

    /**
     * Linear scan that returns the first history whose trigger id equals the argument, or null for
     * an empty list or no match.
     */
    protected TriggerHistory findTriggerHistory(String triggerId,
            List<TriggerHistory> histories) {
        for (TriggerHistory history : histories) {
            if (history.getTriggerId().equals(triggerId)) {
                return history;
            }
        }
        return null;
    }

    @Override
    protected void configureGridColumns() {
        super.configureGridColumns();
        // The icon is built per row by the ComponentRenderer, and each render asks the service for
        // the router list again, so the list is fetched once per displayed trigger; the column is
        // also registered with columnVisibilityToggler under an empty label.
        columnVisibilityToggler.addColumn(grid.addColumn((new ComponentRenderer<Image, FileTrigger>(fileTrigger -> {
            IFileSyncService fileSyncService = controller.getSymmetricEngine().getFileSyncService();
            return createSyncIcon(fileTrigger.getTriggerId(), fileSyncService.getFileTriggerRouters(false));
        }))).setHeader("").setKey("icon").setWidth("50px").setFlexGrow(0), "");

        // Puts the icon column first and fixes the order of the others; each key listed must
        // resolve to an existing column.
        grid.setColumnOrder(grid.getColumnByKey("icon"),
                grid.getColumnByKey("triggerId"),
                grid.getColumnByKey("channelId"),
                grid.getColumnByKey("reloadChannelId"),
                grid.getColumnByKey("baseDir"),
                grid.getColumnByKey("recurse"),
                grid.getColumnByKey("includesFiles"),
                grid.getColumnByKey("excludesFiles"),
                grid.getColumnByKey("syncOnCreate"),
                grid.getColumnByKey("syncOnModified"),
                grid.getColumnByKey("syncOnDelete"),
                grid.getColumnByKey("beforeCopyScript"),
                grid.getColumnByKey("afterCopyScript"),
                grid.getColumnByKey("lastUpdateTime"),
                grid.getColumnByKey("lastUpdateBy"),
                grid.getColumnByKey("createTime")
        );
    }

    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        // Delete needs both a selection and the write privilege; with nothing selected it returns
        // false without adding tooltip text.
        if (!grid.getSelectedItems().isEmpty()) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Files")) {
                return true;
            } else {
                // "unknown" is shown in the tooltip when the user has no role.
                String consoleRoleId = "unknown";
                if (controller.getConsoleUser().getRole() != null) {
                    consoleRoleId = controller.getConsoleUser().getRole();
                }
                tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
                return false;
            }
        }
        return false;
    }

    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        // Unlike delete, new and edit check only the privilege, not the selection.
        if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Files")) {
            return true;
        } else {
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
            return false;
        }
    }

    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Files")) {
            return true;
        } else {
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
            return false;
        }
    }

    @Override
    protected boolean gridCanBeModified() {
        // Holding read privilege for any one of the three areas is enough.
        if (controller.getConsoleUser().hasPrivilegeRead("Create/Edit/Delete Files") ||
                controller.getConsoleUser().hasPrivilegeRead("File Sync Control") ||
                controller.getConsoleUser().hasPrivilegeRead("Auto Create Files")) {
        return true;
        }
        return false;
    }

    @Override
    protected void hideColumns() {
        // These columns start hidden; the remaining visible ones are the id, channel, base
        // directory, recurse and the three sync flags.
        grid.getColumnByKey("reloadChannelId").setVisible(false);
        grid.getColumnByKey("includesFiles").setVisible(false);
        grid.getColumnByKey("excludesFiles").setVisible(false);
        grid.getColumnByKey("beforeCopyScript").setVisible(false);
        grid.getColumnByKey("afterCopyScript").setVisible(false);
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_file_triggers";
    }

    @Override
    protected String getId(Object o) {
        // The cast assumes every grid row is a FileTrigger; any other object throws
        // ClassCastException.
        return getTriggerKey((FileTrigger) o);
    }
}
