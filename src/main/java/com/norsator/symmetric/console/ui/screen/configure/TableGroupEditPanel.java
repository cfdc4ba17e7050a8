/*
 * Lists table groups in a grid and lets users with write privilege create, edit or delete them
 * through a form, by filling in the hooks of the generic edit panel it extends. initGrid builds a
 * bean grid over TableGroup, getVisibleGridColumns and hideColumns choose and caption its property
 * columns, and fillGrid loads the rows from the table group service, narrowed by the search field.
 * The three button checks share one privilege name and write a role-specific tooltip when access
 * is refused, and createForm hands the current grid selection to the editor.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.model.TableGroup;
import com.norsator.symmetric.console.service.ITableGroupService;
import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.form.AbstractForm;
import com.norsator.symmetric.console.ui.form.TableGroupForm;
import com.vaadin.flow.component.grid.Grid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class TableGroupEditPanel extends AbstractEditPanel<TableGroup>
    implements
    ITitled {

    private static final long serialVersionUID = 1L;

    public TableGroupEditPanel(IUIController controller) {
        super(controller.getMessage("Table groups are used to sync tables together as a dependent unit."), controller);
    }

    @Override
    protected AbstractForm<TableGroup> createForm(boolean newItemFlag, boolean deleteFlag) {
        // The form gets the grid's current selection, so edit and delete act on whatever rows are
        // selected; the two flags tell it whether it opens for a new item or for deletion.
        return new TableGroupForm(controller, grid.getSelectedItems(), newItemFlag, deleteFlag);
    }

    @Override
    public String getTitleKey() {
        return controller.getMessage("Table Groups");
    }

    @Override
    public String getEditTitle() {
        // The %s placeholder is meant to be filled with the group being edited.
        return "Edit '%s' Table Group";
    }

    @Override
    public String getNewTitle() {
        return "New Table Group";
    }

    @Override
    protected String getId(TableGroup item) {
        // Matches getKeyColumn, which names the same "id" property as the row key.
        return item.getId();
    }

    @Override
    protected void initGrid() {
        // A bean grid derives its columns from TableGroup properties, which is why the column keys
        // below are plain property names.
        grid = new Grid<>(TableGroup.class);
    }

    @Override
    protected void fillGrid(Grid<TableGroup> grid) {
        ITableGroupService tableGroupService = controller.getTableGroupService();
        // Clearing first keeps rows from a previous search from piling up when the grid is
        // refilled.
        if (itemList != null) {
            itemList.clear();
        }
        String searchValue = searchField.getValue();
        // With search text, every group is loaded and only those whose id passes
        // CommonUiUtils.isFilteredOut are kept, so the filter runs in memory on the id alone.
        if (!StringUtils.isBlank(searchValue)) {
            final List<TableGroup> allGroups = tableGroupService.getTableGroups(true);
            for (TableGroup group : allGroups) {
                if (!CommonUiUtils.isFilteredOut(group.getId(), searchValue)) {
                    itemList.add(group);
                }
            }
        } else {
            // With a blank search the list is replaced by a new ArrayList over the full result
            // instead of being appended to.
            itemList = new ArrayList<TableGroup>(tableGroupService.getTableGroups(true));
        }
        updateItems(itemList);
    }

    @Override
    protected String getKeyColumn() {
        return "id";
    }

    @Override
    protected String[] getFilterColumns() {
        String[] columns = { "id" };
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {
        // A LinkedHashMap keeps the entries in the order they are put, so the column order below
        // is preserved.
        Map<String, String> columns = new LinkedHashMap<String, String>();
        columns.put("id", controller.getMessage("Table Group Id"));
        columns.put("nodeGroupLink", controller.getMessage("Group Link"));
        columns.put("description", controller.getMessage("Description"));
        columns.put("writerType", controller.getMessage("Writer Type"));
        columns.put("lastUpdateTime", controller.getMessage("Last Updated"));
        columns.put("lastUpdateBy", controller.getMessage("Last Updated By"));
        columns.put("createTime", controller.getMessage("Created"));
        columns.put("createBy", controller.getMessage("Created By"));
        return columns;
    }

    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        // Delete also needs a selection; with nothing selected it is off and no tooltip is added.
        if (!grid.getSelectedItems().isEmpty()) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Table Groups/Hierarchies Screen")) {
                return true;
            } else {
                final String consoleRoleId;
                if (controller.getConsoleUser().getRole() != null) {
                    consoleRoleId = controller.getConsoleUser().getRole();
                } else {
                    // Falls back to "unknown" so the tooltip never shows a null role.
                    consoleRoleId = "unknown";
                }
                tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.",
                        consoleRoleId));
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Table Groups/Hierarchies Screen")) {
            return true;
        } else {
            final String consoleRoleId;
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            } else {
                consoleRoleId = "unknown";
            }
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.",
                    consoleRoleId));
            return false;
        }
    }

    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Table Groups/Hierarchies Screen")) {
            return true;
        } else {
            final String consoleRoleId;
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            } else {
                consoleRoleId = "unknown";
            }
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.",
                    consoleRoleId));
            return false;
        }
    }

    @Override
    protected boolean gridCanBeModified() {
        // Only read privilege is checked here, unlike the write privilege that gates new, edit and
        // delete.
        return controller.getConsoleUser().hasPrivilegeRead("Table Groups/Hierarchies Screen");
    }

    @Override
    protected boolean canSaveAsCopy() {
        return true;
    }

    @Override
    protected void hideColumns() {
        // The four audit columns are hidden; each key must match a property put in
        // getVisibleGridColumns.
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
        grid.getColumnByKey("createBy").setVisible(false);
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_table_groups";
    }

}
