/*
 * Backs the console screen that lists, searches and gates edits to conflict-handling settings,
 * each row a ConflictNodeGroupLink from the engine's data loader service. The base panel calls
 * initGrid to build a bean grid, fillGrid to load rows, getVisibleGridColumns and hideColumns to
 * shape the columns, and the is*Enabled checks to set button state and tooltips. Every write
 * action asks for write privilege on "Conflicts Screen". Rows are keyed and searched by
 * conflictId, and createForm hands the current grid selection to ConflictForm.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.form.ConflictForm;
import com.norsator.symmetric.console.ui.common.AbstractCrudPanel;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.vaadin.flow.component.grid.Grid;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.service.IDataLoaderService;
import org.norsator.symmetric.service.impl.DataLoaderService.ConflictNodeGroupLink;

public class ConflictManagementPanel extends AbstractCrudPanel implements ScreenPanel {

    private static final long serialVersionUID = 1L;

    public ConflictManagementPanel(ConsoleController controller) {
        super("<b>Current detection is \"USE_CHANGED_DATA\" with resolution of \"NEWER_WINS\".</b><br/><br/> "
                + " Enter conflict configuration below to override the current default, specifying node group link along with"
                + " optional channel, table, catalog, and/or schema to match.", controller);
    }

    @Override
    public String getTitleKey() {
        return "Conflicts";
    }

    @Override
    public String getEditTitle() {
        return "Edit '%s' Conflict Management";
    }

    @Override
    public String getNewTitle() {
        return "New Conflict Management";
    }

    /**
     * Rows reach this only through getId, which has already cast them, so the cast here changes
     * nothing.
     */
    protected String toConflictId(ConflictNodeGroupLink item) {
        return ((ConflictNodeGroupLink) item).getConflictId();
    }

    @Override
    protected AbstractEditForm<ConflictNodeGroupLink> createForm(boolean newItemFlag) {
        return new ConflictForm(controller, grid.getSelectedItems(), newItemFlag);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void initGrid() {
        // The grid is built from the bean class, so it gets one column per ConflictNodeGroupLink
        // property. Later code relies on the property names as column keys, for example in
        // hideColumns.
        grid = new Grid(ConflictNodeGroupLink.class);
    }

    @Override
    protected void fillGrid(Grid grid) {
        // The list is cleared first so rows from an earlier load do not remain. With no search
        // text, the cleared list is dropped and replaced by the service's full result.
        IDataLoaderService dataLoaderService = controller.getSymmetricEngine().getDataLoaderService();
        if (itemList != null) {
            itemList.clear();
        }
        // The search is a case-insensitive substring match on conflictId only. For example, "abc"
        // matches "MyABC_link" but not a row whose other columns contain "abc".
        if (!StringUtils.isBlank(searchField.getValue())) {
            List<ConflictNodeGroupLink> allConflictNodeGroupLinks = dataLoaderService.getConflictSettingsNodeGroupLinks();
            for (ConflictNodeGroupLink conflictNodeGroupLink : allConflictNodeGroupLinks) {
                if (conflictNodeGroupLink.getConflictId().toLowerCase().contains(searchField.getValue().toLowerCase())) {
                    itemList.add(conflictNodeGroupLink);
                }
            }
        } else {
            itemList = dataLoaderService.getConflictSettingsNodeGroupLinks();
        }
        grid.setItems(itemList);
    }

    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        // With nothing selected, this returns false and leaves the tooltip empty. Only a selection
        // without write privilege explains itself in the tooltip.
        if (! grid.getSelectedItems().isEmpty()) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Conflicts Screen")) {
                return true;
            } else {
                tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            }
        }
        return false;
    }

    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Conflicts Screen")) {
            return true;
        }
        // If the user has no role, the tooltip shows "unknown" in place of the role name.
        String consoleRoleId = "unknown";
        if (controller.getConsoleUser().getRole() != null) {
            consoleRoleId = controller.getConsoleUser().getRole();
        }
        tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
        return false;
    }

    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Conflicts Screen")) {
            return true;
        }
        String consoleRoleId = "unknown";
        if (controller.getConsoleUser().getRole() != null) {
            consoleRoleId = controller.getConsoleUser().getRole();
        }
        tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
        return false;
    }

    @Override
    protected boolean gridCanBeModified() {
        // Only read privilege is needed here, unlike the new, edit and delete checks, which need
        // write privilege.
        return controller.getConsoleUser().hasPrivilegeRead("Conflicts Screen");
    }

    @Override
    protected String getKeyColumn() {
        return "conflictId";
    }

    @Override
    protected String[] getFilterColumns() {
        String[] columns = {"conflictId"};
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {
        // LinkedHashMap keeps insertion order, so the columns appear in the order they are added
        // here. Keys must match bean property names, and values are the localized headers.
        Map<String, String> visible = new LinkedHashMap<>();
        visible.put("conflictId", controller.getMessage("Conflict Id"));
        visible.put("nodeGroupLink", controller.getMessage("Group Link"));
        visible.put("targetChannelId", controller.getMessage("Channel"));
        visible.put("targetCatalogName", controller.getMessage("Target Catalog"));
        visible.put("targetSchemaName", controller.getMessage("Target Schema"));
        visible.put("targetTableName", controller.getMessage("Target Table"));
        visible.put("detectType", controller.getMessage("Detection Type"));
        visible.put("detectExpression", controller.getMessage("Detection Expression"));
        visible.put("resolveType", controller.getMessage("Resolution Type"));
        visible.put("pingBack", controller.getMessage("Ping Back"));
        return visible;
    }

    @Override
    protected void hideColumns() {
        // getColumnByKey returns null for a key the grid lacks, so every key listed here must
        // exist as a grid column, or setVisible throws NullPointerException.
        grid.getColumnByKey("targetCatalogName").setVisible(false);
        grid.getColumnByKey("targetSchemaName").setVisible(false);
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
    }

    @Override
    public String getDocAnchor() {
        // This resolves to "/doc/html/user-guide.html#_conflicts".
        return "/doc/html/user-guide.html#_" + "conflicts";
    }

    @Override
    protected String getId(Object o) {
        // Any object that is not a ConflictNodeGroupLink throws ClassCastException here.
        return this.toConflictId((ConflictNodeGroupLink) o);
    }
}
