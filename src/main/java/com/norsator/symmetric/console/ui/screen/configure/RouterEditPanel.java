/*
 * Shows the engine's routers in a Vaadin grid that can be filtered by router id, and gates new,
 * edit and delete on the console user's write privilege for the "Routers Screen". The grid is
 * built from the Router bean class, so the keys used in getKeyColumn, getVisibleGridColumns,
 * getFilterColumns and hideColumns must be Router property names. fillGrid reads the search field
 * each time it runs. onRefresh may first copy a "filter=value" parameter into that field, then
 * always hands the call to the base refresh. createForm passes the grid's current selection to a
 * RouterForm.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.form.AbstractForm;
import com.norsator.symmetric.console.ui.form.RouterForm;
import com.vaadin.flow.component.grid.Grid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class RouterEditPanel extends AbstractEditPanel<Router> implements ITitled {
    private static final long serialVersionUID = 1L;
    Map<String, String> routerMessages;

    public RouterEditPanel(IUIController controller) {
        // The help text shown by the base panel explains that routing needs a link made in Table
        // Routing, not only a router.
        super("Routers can filter rows that are captured by Table Capture.  A router type of 'default' will send all rows to all the nodes in the target "
                + "group.  A table will not be routed until it is linked to a Router using Table Routing.",
                controller);
        routerMessages = new HashMap<String, String>();
    }

    @Override
    public String getTitleKey() {
        return "Routers";
    }

    @Override
    public String getEditTitle() {
        return "Edit '%s' Router";
    }

    @Override
    public String getNewTitle() {
        return "New Router";
    }

    @Override
    protected String getId(Router item) {
        return item.getRouterId();
    }

    @Override
    protected AbstractForm<Router> createForm(boolean newItemFlag, boolean deleteFlag) {
        // The form gets the selection as it is when the form is created, together with the new and
        // delete flags.
        return new RouterForm(controller, grid.getSelectedItems(), newItemFlag, deleteFlag);
    }

    @Override
    protected void itemSelected() {
    }

    @Override
    protected void noItemsSelected() {
    }

    @Override
    protected void initGrid() {
        // The bean-class constructor creates one column per Router property, keyed by property
        // name.
        grid = new Grid<>(Router.class);
    }

    @Override
    protected void fillGrid(Grid<Router> grid) {
        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
        if (itemList != null) {
            itemList.clear();
        }
        String searchValue = searchField.getValue();
        // A blank or whitespace-only search lists every router. Otherwise a fresh list keeps only
        // routers whose id is not filtered out by the search text.
        if (!StringUtils.isBlank(searchValue)) {
            itemList = new ArrayList<>();
            List<Router> allRouters = triggerRouterService.getRouters(false);
            for (Router router : allRouters) {
                if (!CommonUiUtils.isFilteredOut(router.getRouterId(), searchValue)) {
                    itemList.add(router);
                }
            }
        } else {
            itemList = triggerRouterService.getRouters(false);
        }
        updateItems(itemList);
    }

    @Override
    public void onRefresh(Object... params) {
        // Only the first parameter is read, and only when it is a String. "filter=east" sets the
        // search field to "east". A bare "filter" splits to one element and changes nothing.
        // "filter=a=b" splits to three parts and sets only "a".
        if (params != null && params.length > 0 && params[0] != null) {
            if (params[0] instanceof String) {
                String[] paramVals = ((String) params[0]).split("=");
                if (paramVals[0].equals("filter") && paramVals.length > 1) {
                    searchField.setValue(paramVals[1]);
                }
            }
        }
        // The base refresh runs whether or not a filter was applied.
        super.onRefresh(params);
    }

    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        // With nothing selected, delete is off and no tooltip text is added. With a selection,
        // only the write privilege decides.
        if (!grid.getSelectedItems().isEmpty()) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Routers Screen")) {
                return true;
            } else {
                // A user with no role is reported as 'unknown' in the tooltip, not as null.
                String consoleRoleId = "unknown";
                if (controller.getConsoleUser().getRole() != null) {
                    consoleRoleId = controller.getConsoleUser().getRole();
                }
                tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        // Unlike delete, this check does not look at the grid selection.
        if (controller.getConsoleUser().hasPrivilegeWrite("Routers Screen")) {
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
        // The same write-privilege rule and tooltip as for new and delete.
        if (controller.getConsoleUser().hasPrivilegeWrite("Routers Screen")) {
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
        // This checks the read privilege, not the write privilege used for new, edit and delete.
        if (controller.getConsoleUser().hasPrivilegeRead("Routers Screen")) {
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    protected boolean canSaveAsCopy() {
        // Returning true lets the base panel offer saving an edited router as a copy.
        return true;
    }

    @Override
    protected String getKeyColumn() {
        return "routerId";
    }

    @Override
    protected String[] getFilterColumns() {
        // Only the router id takes part in filtering.
        String[] columns = { "routerId" };
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {
        // LinkedHashMap keeps insertion order, so columns appear in the order of the puts below.
        // Each header is the controller's message for the given key.
        Map<String, String> columns = new LinkedHashMap<String, String>();
        columns.put("routerId", controller.getMessage("Router Id"));
        columns.put("nodeGroupLink", controller.getMessage("Group Link"));
        columns.put("routerType",controller.getMessage("Router Type"));
        columns.put("useSourceCatalogSchema", controller.getMessage("Use Source Catalog/Schema"));
        columns.put("targetCatalogName", controller.getMessage("Target Catalog"));
        columns.put("targetSchemaName", controller.getMessage("Target Schema"));
        columns.put("targetTableName", controller.getMessage("Target Table"));
        columns.put("syncOnInsert", controller.getMessage("Sync on Insert"));
        columns.put("syncOnUpdate",controller.getMessage("Sync on Update"));
        columns.put("syncOnDelete", controller.getMessage("Sync on Delete"));
        return columns;
    }
    
    @Override
    protected void hideColumns() {
        // Each key must match an existing column; getColumnByKey returns null for an unknown key,
        // and setVisible would then throw. The target and sync columns are listed as visible above
        // but are hidden here.
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
        grid.getColumnByKey("targetCatalogName").setVisible(false);
        grid.getColumnByKey("targetSchemaName").setVisible(false);
        grid.getColumnByKey("targetTableName").setVisible(false);
        grid.getColumnByKey("syncOnInsert").setVisible(false);
        grid.getColumnByKey("syncOnUpdate").setVisible(false);
        grid.getColumnByKey("syncOnDelete").setVisible(false);
    }

    @Override
    public String getDocAnchor() {
        // A path relative to the console's own server that points to the routers section of the
        // user guide.
        return "/doc/html/user-guide.html#_routers";
    }

}
