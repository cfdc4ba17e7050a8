/*
 * Shows the configured routers in an editable grid by filling in the hooks of the CRUD base panel.
 * On each fill it loads every router from the trigger-router service and, if the search field is
 * not blank, keeps only routers whose id contains the search text, ignoring case. onRefresh can
 * preset that search text from a "filter=value" parameter before the base refresh runs. Write
 * privilege on "Routers Screen" gates new, edit and delete, and a denial appends the user's role
 * to the tooltip builder. Read privilege gates whether the grid can be modified.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.grid.Grid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.ITriggerRouterService;

import com.norsator.symmetric.console.ui.common.AbstractCrudPanel;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ScreenPanel;

public class RouterListPanel extends AbstractCrudPanel implements ScreenPanel {

    private static final long serialVersionUID = 1L;
    
    Map<String, String> lookupCache = new HashMap<String, String>();

    public RouterListPanel(ConsoleController controller) {
        super("Routers can filter rows that are captured by Table Triggers.  A router type of 'default' will send all rows to all the nodes in the target group."
                        + "  A table will not be routed until it is linked to a Router using Table Routing.", controller);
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

    /**
     * Router id is the key for a row; getId routes every base-class lookup through here.
     */
    protected String getRouterKey(Router item) {
        return item.getRouterId();
    }

    @Override
    protected AbstractEditForm<Router> createForm(boolean newItemFlag) {
        // The form receives the grid's current selection, so which router is edited depends on
        // what is selected when this is called.
        return new RouterForm(this.controller, grid.getSelectedItems(), newItemFlag);
    }

    @Override
    protected void itemSelected() {
        
    }

    @Override
    protected void noItemsSelected() {
    }

    @Override
    protected void initGrid() {
        // A bean-typed Grid creates one column per Router property, so the column keys used in
        // hideColumns and getVisibleGridColumns are those property names.
        grid = new Grid<Router>(Router.class);
    }

    @Override
    protected void fillGrid(Grid grid) {
        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine()
                .getTriggerRouterService();
        
        // The old list is emptied if there is one; itemList is reassigned on both branches below
        // either way.
        if (itemList != null) {
            itemList.clear();
        }

        // isBlank treats null, empty and whitespace-only as no search. Otherwise the match is a
        // case-insensitive substring of the router id, e.g. "HUB" keeps "hub_to_store" and
        // "store_to_hub".
        if (!StringUtils.isBlank(searchField.getValue())) {
            itemList = new ArrayList<>();
            List<Router> allRouters = triggerRouterService.getRouters(false);
            for (Router router : allRouters) {
                if (router.getRouterId().toLowerCase().contains(searchField.getValue().toLowerCase())) {
                    itemList.add(router);
                }
            }
            
        } else {
            itemList = triggerRouterService.getRouters(false);
        }

        grid.setItems(itemList);

    }
    
    @Override
    public void onRefresh(Object... params) {
        // Only a String first parameter is considered. "filter=abc" splits to ["filter","abc"] and
        // sets the search to "abc". A bare "filter" gives length 1 and is ignored. "filter=a=b"
        // splits into three parts and only "a" is used.
        if (params != null && params.length > 0 && params[0] != null && params[0] instanceof String) {
            String[] paramVals = ((String) params[0]).split("=");
            if (paramVals[0].equals("filter") && paramVals.length > 1) {
                searchField.setValue(paramVals[1]);
            }
        }
        
        // The search value is set before delegating, so it is already in place when the base
        // refresh runs.
        super.onRefresh(params);
    }    

    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        // With nothing selected, delete is disabled silently, with no tooltip text. Otherwise it
        // needs write privilege on the screen.
        if (!grid.getSelectedItems().isEmpty()) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Routers Screen")) {
                return true;
            } else {
                // A null role is shown as "unknown" in the denial tooltip.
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
        // Unlike delete, creating a router does not depend on the grid selection.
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
        // Editing uses only the privilege check; any selection requirement is left to the caller.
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
        if (controller.getConsoleUser().hasPrivilegeRead("Routers Screen")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected String getKeyColumn() {
        return "routerId";
    }

    @Override
    protected String[] getFilterColumns() {
        String[] columns = { "routerId" };
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {
        // LinkedHashMap keeps insertion order, so the columns are iterated in the order they are
        // put here.
        Map<String, String> columns = new LinkedHashMap<>();
        columns.put("routerId", controller.getMessage("Router Id"));
        columns.put("nodeGroupLink", controller.getMessage("Group Link"));
        columns.put("routerType", controller.getMessage("Router Type"));
        columns.put("useSourceCatalogSchema", controller.getMessage("Use Source Catalog/Schema"));
        columns.put("targetCatalogName", controller.getMessage("Target Catalog"));
        columns.put("targetSchemaName", controller.getMessage("Target Schema"));
        columns.put("targetTableName", controller.getMessage("Target Table"));
        columns.put("syncOnInsert", controller.getMessage("Sync on Insert"));
        columns.put("syncOnUpdate", controller.getMessage("Sync on Update"));
        columns.put("syncOnDelete", controller.getMessage("Sync on Delete"));
        return columns;
    }

    @Override
    protected void hideColumns() {
        // Each key must name a column the bean grid created. getColumnByKey returns null for an
        // unknown key, and setVisible would then throw.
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
        return "/doc/html/user-guide.html#_routers";
    }

    @Override
    protected String getId(Object o) {
        // The object must be a Router; any other type fails the cast with ClassCastException.
        return getRouterKey((Router) o);
    }
    
    

}
