/*
 * Shows the conflict settings in the shared edit panel and sets up its text, data and permissions.
 * The intro text depends on a parameter value. Rows come from the data loader service and can be
 * narrowed by conflict id. New and edit need write privilege on "Conflicts Screen", and delete
 * needs that privilege plus a selected row.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.form.AbstractForm;
import com.norsator.symmetric.console.ui.form.ConflictForm;
import com.vaadin.flow.component.grid.Grid;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.service.IDataLoaderService;
import org.norsator.symmetric.service.impl.DataLoaderService.ConflictNodeGroupLink;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class ConflictEditPanel extends AbstractEditPanel<ConflictNodeGroupLink> implements ITitled {

    private static final long serialVersionUID = 1L;

    public ConflictEditPanel(IUIController controller) {
        // The intro text is the USE_PK_DATA/FALLBACK wording only when
        // "conflict.default.pk.with.fallback" equals exactly "true"; any other value gives the
        // USE_CHANGED_DATA/NEWER_WINS wording.
        super(
                controller.getSymmetricEngine().getParameterService().getString("conflict.default.pk.with.fallback")
                        .equals("true")
                                ? "<b>Current detection is \"USE_PK_DATA\" with resolution of \"FALLBACK\".</b><br/><br/> "
                                        + " Enter conflict configuration below to override the current default, specifying node group link along with optional channel, table, catalog, and/or schema to match."
                                : "<b>Current detection is \"USE_CHANGED_DATA\" with resolution of \"NEWER_WINS\".</b><br/><br/> "
                                        + " Enter conflict configuration below to override the current default, specifying node group link along with optional channel, table, catalog, and/or schema to match.",
                controller);
    }
    
    @Override
    public String getTitleKey() {
        return "Conflicts";
    }

    @Override
    public String getEditTitle() {
        // Holds a %s placeholder to be filled by String.format.
        return "Edit '%s' Conflict Management";
    }

    @Override
    public String getNewTitle() {
        return "New Conflict Management";
    }

    @Override
    protected String getId(ConflictNodeGroupLink item) {
        return item.getConflictId();
    }

    @Override
    protected AbstractForm<ConflictNodeGroupLink> createForm(boolean newItemFlag, boolean deleteFlag) {
        return new ConflictForm(controller, grid.getSelectedItems(), newItemFlag, deleteFlag);
    }

    @Override
    protected void initGrid() {
        // Building the grid from the bean class keys its columns by property name, and
        // getVisibleGridColumns and hideColumns use those keys.
        grid = new Grid<ConflictNodeGroupLink>(ConflictNodeGroupLink.class);
    }

    @Override
    protected void fillGrid(Grid<ConflictNodeGroupLink> grid) {
        IDataLoaderService dataLoaderService = controller.getSymmetricEngine().getDataLoaderService();
        // The list is emptied before it is filled again, so results from an earlier search don't
        // pile up.
        if (itemList != null) {
            itemList.clear();
        }
        String searchValue = searchField.getValue();
        // With a search term, the full list is fetched again and only entries whose conflict id
        // passes isFilteredOut are added to itemList.
        if (!StringUtils.isBlank(searchValue)) {
            List<ConflictNodeGroupLink> allConflictNodeGroupLinks = dataLoaderService.getConflictSettingsNodeGroupLinks();
            for (ConflictNodeGroupLink conflictNodeGroupLink : allConflictNodeGroupLinks) {
                if (!CommonUiUtils.isFilteredOut(conflictNodeGroupLink.getConflictId(), searchValue)) {
                    itemList.add(conflictNodeGroupLink);
                }
            }
        } else {
            // With no search term, the service's list replaces itemList outright instead of being
            // copied into it.
            itemList = dataLoaderService.getConflictSettingsNodeGroupLinks();
        }
        updateItems(itemList);
    }

    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        // Without a selection, delete is off and no tooltip text is added.
        if (grid.getSelectedItems().isEmpty() == false) { 
            if (controller.getConsoleUser().hasPrivilegeWrite("Conflicts Screen")) { 
                return true;
            } else { 
                // The role is shown as returned here, while new and edit put "unknown" in its
                // place when it is null.
                tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.",  controller.getConsoleUser().getRole()));
                return false;
            }
        } else { 
            return false;
        }
    }

    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Conflicts Screen")) { 
            return true; 
        } else { 
            // Falls back to "unknown" so the tooltip never shows a null role.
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
        if (controller.getConsoleUser().hasPrivilegeWrite("Conflicts Screen")) {  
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
       // Checks read privilege, unlike new, edit and delete, which need write privilege.
       return controller.getConsoleUser().hasPrivilegeRead("Conflicts Screen");
    }

    @Override
    protected boolean canSaveAsCopy() {
        return true;
    }
    
    @Override
    protected String getKeyColumn() {
        return "conflictId";
    }
       
    @Override
    protected String[] getFilterColumns() {
        String[] columns = { "conflictId" };
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {
        // A LinkedHashMap keeps the entries in the order they are put.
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
        // Catalog and schema are listed in getVisibleGridColumns but start hidden; the last update
        // time, last update by and create time columns come from the bean and are hidden as well.
        grid.getColumnByKey("targetCatalogName").setVisible(false);
        grid.getColumnByKey("targetSchemaName").setVisible(false);
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);  
        grid.getColumnByKey("createTime").setVisible(false);  
    }
    
    @Override
    public String getDocAnchor() { 
        return "/doc/html/user-guide.html#_conflicts";
    }
}
