/*
 * Shows file capture triggers from the file sync service in a searchable grid, with an icon column
 * at the front that sums up how each trigger's routers link it to the local node group. A warning
 * bar from FileSyncUiHelper is added above the list and refreshed on each display update.
 * buildMainTab creates that helper and bar, and updateDisplaySpan and the New/Edit/Delete checks
 * reuse the helper, so it must run before them. New, Edit and Delete are enabled only when file
 * sync is on and the user has write privilege for creating, editing and deleting files; otherwise
 * a tooltip names the user's role.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.form.AbstractForm;
import com.norsator.symmetric.console.ui.form.FileCaptureForm;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.function.SerializableFunction;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.FileTrigger;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.service.IFileSyncService;
import org.norsator.vaadin.ui.common.CommonUiUtils;

@SuppressWarnings("serial")
public class FileCaptureEditPanel extends AbstractEditPanel<FileTrigger> {

    private static final long serialVersionUID = 1L;

    /**
     * Bar built in buildMainTab and shown on the tab only for users with read privilege, but
     * updateDisplaySpan still updates its visibility for every user.
     */
    private HorizontalLayout enabledWarningLayout;

    /**
     * Null until buildMainTab runs; updateDisplaySpan and the enable checks dereference it.
     */
    private FileSyncUiHelper fileSyncUiHelper;

    public FileCaptureEditPanel(IUIController controller) {
        super("File capture is a representation of the files monitored for changes to be captured and routed to another system.",
                controller);
    }

    @Override
    protected Component buildMainTab() {

        // Inserting at index 1 puts the warning bar right after the first child of the parent's
        // tab layout.
        VerticalLayout layout = (VerticalLayout) super.buildMainTab();

        fileSyncUiHelper = new FileSyncUiHelper(controller);

        this.enabledWarningLayout = fileSyncUiHelper.getFileSyncWarningComponent();
        // Without write privilege the bar is still shown but disabled, so its turn-on button
        // cannot be clicked.
        if (controller.getConsoleUser().hasPrivilegeWrite("File Sync Control")) {
            enabledWarningLayout.setEnabled(true);
        } else {
            enabledWarningLayout.setEnabled(false);
        }

        // Without read privilege the bar is never attached to the layout.
        if (controller.getConsoleUser().hasPrivilegeRead("File Sync Control")) {
            layout.addComponentAtIndex(1, enabledWarningLayout);
        }

        return layout;
    }

    @Override
    public String getEditTitle() {
        return "Edit '%s' File Capture";
    }

    @Override
    public String getNewTitle() {
        return "New File Capture";
    }

    @Override
    public String getTitleKey() {
        return "File Capture";
    }

    @Override
    protected String getId(FileTrigger item) {
        return item.getTriggerId();
    }

    @Override
    protected void itemSelected() {
    }

    @Override
    protected void noItemsSelected() {
    }

    @Override
    protected void updateDisplaySpan() {
        super.updateDisplaySpan();
        // Checks the license and the file.sync.enable parameter again on each refresh, so the bar
        // hides once file sync has been turned on.
        fileSyncUiHelper.setEnabled(enabledWarningLayout);
    }

    @Override
    protected AbstractForm<FileTrigger> createForm(boolean newItemFlag, boolean deleteFlag) {
        // The form gets the grid's current selection, so edit and delete act on the selected
        // triggers.
        return new FileCaptureForm(controller, grid.getSelectedItems(), newItemFlag, deleteFlag);
    }

    @Override
    protected String getKeyColumn() {
        return "triggerId";
    }

    @Override
    protected String[] getFilterColumns() {
        // fillGrid's search compares only the trigger id against the search text, not baseDir.
        String columns[] = { "triggerId", "baseDir" };
        return columns;

    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {
        // LinkedHashMap keeps insertion order; keys are FileTrigger property names and values are
        // localized headers.
        Map<String, String> visible = new LinkedHashMap<String, String>();
        visible.put("triggerId", controller.getMessage("Identifier"));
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
        // A bean-typed grid builds one column per FileTrigger property, keyed by property name;
        // hideColumns and setColumnOrder look columns up by those keys.
        grid = new Grid<>(FileTrigger.class);
    }

    @Override
    protected void fillGrid(Grid<FileTrigger> grid) {
        IFileSyncService fileSyncService = controller.getSymmetricEngine().getFileSyncService();
        if (itemList != null) {
            itemList.clear();
        }
        // A blank or whitespace-only search shows every trigger; otherwise each trigger whose id
        // is not filtered out by the search text is kept.
        String searchValue = searchField.getValue();
        if (!StringUtils.isBlank(searchValue)) {
            List<FileTrigger> allFileTriggers = fileSyncService.getFileTriggers();
            for (FileTrigger fileTrigger : allFileTriggers) {
                if (!CommonUiUtils.isFilteredOut(fileTrigger.getTriggerId(), searchValue)) {
                    itemList.add(fileTrigger);
                }
            }
        } else {
            // The service's returned list is assigned to itemList as is.
            itemList = fileSyncService.getFileTriggers();
        }
        updateItems(itemList);
    }

    /**
     * Works out direction from enabled routers whose node group link touches the local node group.
     * Example: local group "corp", one enabled router from corp to "store" gives only syncingOut
     * and the left arrow; a second enabled router from store to corp also sets syncingIn and gives
     * the two-way arrow.
     */
    protected Image getIconForTrigger(String fileTriggerId,
            List<FileTriggerRouter> fileTriggerRouters) {
        boolean syncingIn = false;
        boolean syncingOut = false;
        boolean linked = false;
        String nodeGroupId = controller.getSymmetricEngine().getParameterService().getNodeGroupId();
        // Any router for this trigger marks it linked, even if disabled; only enabled routers set
        // a direction. A link whose source and target are both the local group sets both flags.
        for (FileTriggerRouter fileTriggerRouter : fileTriggerRouters) {
            if (fileTriggerRouter.getFileTrigger().getTriggerId().equals(fileTriggerId)) {
                linked = true;
                NodeGroupLink link = fileTriggerRouter.getRouter().getNodeGroupLink();
                if (fileTriggerRouter.isEnabled()) {
                    if (link.getSourceNodeGroupId().equals(nodeGroupId)) {
                        syncingOut = true;
                    }
                    if (link.getTargetNodeGroupId().equals(nodeGroupId)) {
                        syncingIn = true;
                    }
                }
            }
        }

        // Default when no router references this trigger.
        Image icon = UiUtils.createImage(controller.getContextPath(), "/icons/link_break.png");
        icon.setTitle("The file capture has not been linked yet");

        if (syncingIn && syncingOut) {
            icon = UiUtils.createImage(controller.getContextPath(), "/icons/arrow_left_right.png");
            icon.setTitle("Data is captured locally and being loaded");
        } else if (syncingIn) {
            icon = UiUtils.createImage(controller.getContextPath(), "/icons/arrow_right.png");
            icon.setTitle("Data is being loaded locally");
        } else if (syncingOut) {
            icon = UiUtils.createImage(controller.getContextPath(), "/icons/arrow_left.png");
            icon.setTitle("Data is captured locally");
        } else if (linked) {
            icon = new Image();
        }

        return icon;
    }

    /**
     * Linear scan that returns the first history with a matching trigger id, or null when none
     * matches or the list is empty.
     */
    protected TriggerHistory getTriggerHistory(String triggerId, List<TriggerHistory> histories) {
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

        // The renderer asks the service for the full router list each time a row is rendered, so
        // every row's icon reflects current router state. The column has an empty header and a
        // fixed 50px width with no flex growth.
        columnVisibilityToggler
                .addColumn(grid.addColumn(new ComponentRenderer<>((SerializableFunction<FileTrigger, Image> & Serializable) fileTrigger -> {
            IFileSyncService fileSyncService = controller.getSymmetricEngine()
                    .getFileSyncService();
            return getIconForTrigger(fileTrigger.getTriggerId(),
                    fileSyncService.getFileTriggerRouters(false));
        })).setHeader("").setKey("icon").setWidth("50px").setFlexGrow(0), "");

        // Puts the icon column first, followed by the bean property columns; lastUpdateTime,
        // lastUpdateBy and createTime come from the bean grid rather than getVisibleGridColumns.
        grid.setColumnOrder(Arrays.asList(grid.getColumnByKey("icon"),
                grid.getColumnByKey("triggerId"),
                grid.getColumnByKey("channelId"), grid.getColumnByKey("reloadChannelId"),
                grid.getColumnByKey("baseDir"), grid.getColumnByKey("recurse"),
                grid.getColumnByKey("includesFiles"), grid.getColumnByKey("excludesFiles"),
                grid.getColumnByKey("syncOnCreate"), grid.getColumnByKey("syncOnModified"),
                grid.getColumnByKey("syncOnDelete"), grid.getColumnByKey("beforeCopyScript"),
                grid.getColumnByKey("afterCopyScript"), grid.getColumnByKey("lastUpdateTime"),
                grid.getColumnByKey("lastUpdateBy"), grid.getColumnByKey("createTime")));
    }

    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        // With nothing selected, Delete is disabled and no tooltip text is added.
        if (!grid.getSelectedItems().isEmpty()) {
            // The same role message is appended whether file sync is off or the write privilege is
            // missing.
            if (fileSyncUiHelper.isFileSyncEnabled()
                    && controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Files")) {
                return true;
            } else {
                // Falls back to "unknown" so the message still reads sensibly when the user has no
                // role.
                String consoleRoleId = "unknown";
                if (controller.getConsoleUser().getRole() != null) {
                    consoleRoleId = controller.getConsoleUser().getRole();
                }
                tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.",
                        consoleRoleId));
                return false;
            }
        }
        return false;
    }

    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        // Unlike Delete, New does not depend on the grid selection.
        if (fileSyncUiHelper.isFileSyncEnabled()
                && controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Files")) {
            return true;
        } else {
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.",
                    consoleRoleId));
            return false;
        }
    }

    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {
        // Edit does not check the selection here, only file sync and the write privilege.
        if (fileSyncUiHelper.isFileSyncEnabled()
                && controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Files")) {
            return true;
        } else {
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.",
                    consoleRoleId));
            return false;
        }
    }

    @Override
    protected boolean gridCanBeModified() {
        // Any one of the three read privileges is enough to allow changes to the grid; it returns
        // false only when the user has none of them.
        if (!controller.getConsoleUser().hasPrivilegeRead("Create/Edit/Delete Files") &&
                !controller.getConsoleUser().hasPrivilegeRead("File Sync Control") &&
                !controller.getConsoleUser().hasPrivilegeRead("Auto Create Files")) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void hideColumns() {
        // These columns start hidden; the key lookups assume the bean grid created every one of
        // these properties.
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
        // Points to the file triggers section of the user guide.
        return "/doc/html/user-guide.html#_file_triggers";
    }

}
