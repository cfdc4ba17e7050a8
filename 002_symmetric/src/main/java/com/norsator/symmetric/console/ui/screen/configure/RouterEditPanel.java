/*
 * Lists every router that the engine's trigger-router service returns in an editable table and
 * opens a RouterForm to create or edit one. fillTable loads Router beans into a container keyed by
 * routerId and sorts them case-insensitively. getVisibleTableColumns and getCollapsedTableColumns
 * choose which Router properties appear as columns and which start hidden. The row tooltip is
 * looked up in routerMessages by the row's router id.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.ui.common.CaseInsensitiveItemSorter;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.form.IForm;
import com.norsator.symmetric.console.ui.form.RouterForm;
import com.vaadin.data.util.BeanContainer;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.ITriggerRouterService;

public class RouterEditPanel extends AbstractTriggerRouterEditPanel<Router> implements ITitled {

    private static final long serialVersionUID = 1L;

    /**
     * Row tooltips keyed by router id, read by the description generator set up in
     * initTableColumns; a router with no entry gets no tooltip.
     */
    Map<String, String> routerMessages = new HashMap<String, String>();

    public RouterEditPanel(IUIController controller) {
        super("Routers can filter rows that are captured by Table Triggers.  A router type of 'default' will send all rows to all the nodes in the target group.  A table will not be routed until it is linked to a Router using Table Routing.",
                controller);
    }

    public String getTitleKey() {
        return "Routers";
    }

    public String getEditTitle() {
        return "Edit Router";
    }

    public String getNewTitle() {
        return "New Router";
    }
    

    @Override
    protected String getId(Router item) {
        // The router id is the identity of an item, the same value fillTable uses as the container
        // bean id.
        return item.getRouterId();
    }

    @Override
    protected IForm<Router> createForm() {
        return new RouterForm(controller);
    }

    @Override
    protected void itemSelected() {
    }

    @Override
    protected void noItemsSelected() {
    }

    @Override
    protected void addButtonsMiddle(HorizontalLayout buttonLayout) {
    }

    @Override
    protected void fillTable(Table table) {
        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
        List<Router> routers = triggerRouterService.getRouters(false);
        BeanContainer<String, Router> container = new BeanContainer<String, Router>(Router.class);
        // Each bean's routerId becomes its item id, so rows are found by the same key that
        // getKeyColumn returns.
        container.setBeanIdProperty("routerId");
        container.addAll(routers);
        // The sorter has to be set before sort() so that ids such as "abc" and "ABD" sort together
        // rather than upper case first.
        container.setItemSorter(new CaseInsensitiveItemSorter());
        container.sort(new Object[] {"routerId"}, new boolean[] {true});
        table.setContainerDataSource(container);
        // Marks the table as already sorted ascending on routerId, so its header matches the order
        // the container was just given.
        table.setSortContainerPropertyId("routerId");
    }

    @Override
    protected void initTableColumns(Table table) {
        table.setItemDescriptionGenerator(new AbstractSelect.ItemDescriptionGenerator() {
            private static final long serialVersionUID = 1L;
            
            @Override
            public String generateDescription(Component source, Object itemId, Object propertyId) {
                // A null propertyId means the tooltip is for the whole row rather than one cell;
                // cells get no tooltip of their own.
                if (propertyId == null) {
                    return  routerMessages.get(itemId);
                } else {
                    return null;
                }
            }
        });
    }
    
    @Override
    protected boolean isDeleteEnabled(StringBuffer tooltip) {
        // Delete is allowed whenever a row is selected; the tooltip buffer is left untouched.
        return lastSelection != null;
    }

    @Override
    protected String getKeyColumn() {
        return "routerId";
    }

    @Override
    protected String[] getFilterColumns() {
        String[] columns = {"routerId"};
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleTableColumns() {
        // A LinkedHashMap keeps insertion order, so columns show in exactly this order; each key
        // must name a Router bean property.
        Map<String, String> columns = new LinkedHashMap<String, String>();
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
    protected List<String> getCollapsedTableColumns() {
        // Each entry is also a key in getVisibleTableColumns; these six target and sync columns
        // start hidden but can be expanded by the user.
        List<String> columns = new ArrayList<String>();
        columns.add("targetCatalogName");
        columns.add("targetSchemaName");
        columns.add("targetTableName");
        columns.add("syncOnInsert");
        columns.add("syncOnUpdate");
        columns.add("syncOnDelete");
        return columns;
    }
    
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_routers";
    }


}
