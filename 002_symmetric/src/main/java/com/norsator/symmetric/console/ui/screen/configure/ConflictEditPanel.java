/*
 * Lists conflict-management settings together with their node group links in a sortable table and
 * opens a ConflictForm for editing. It reuses AbstractEditPanel's list-and-form flow through the
 * hooks overridden here. fillTable pulls the rows from the data loader service, keyed and sorted
 * by conflictId. conflictId is also the key column, the filter column and the id returned by
 * getId. Deletion needs only a selection, with no further checks.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.norsator.symmetric.console.ui.common.CaseInsensitiveItemSorter;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.form.ConflictForm;
import com.norsator.symmetric.console.ui.form.IForm;
import com.vaadin.data.util.BeanContainer;
import com.vaadin.ui.Table;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.norsator.symmetric.service.IDataLoaderService;
import org.norsator.symmetric.service.impl.DataLoaderService.ConflictNodeGroupLink;

public class ConflictEditPanel extends AbstractEditPanel<ConflictNodeGroupLink> implements ITitled {
    private static final long serialVersionUID = 1L;

    public ConflictEditPanel(IUIController controller) {
        super("Data conflict management is configured here.  Conflict management is specified for a node group link.  It can also target a specific channel or table.  When loading data, the best match will be used to resolve conflicts.",
                controller);
    }

    @Override
    public String getTitleKey() {
        return "Conflicts";
    }

    @Override
    public String getEditTitle() {
        // Single %s slot, matching the one conflict id returned by getId.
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
    protected IForm<ConflictNodeGroupLink> createForm() {
        return new ConflictForm(controller);
    }

    @Override
    protected void fillTable(Table table) {
        IDataLoaderService dataLoaderService = controller.getSymmetricEngine()
                .getDataLoaderService();
        BeanContainer<String, ConflictNodeGroupLink> container = new BeanContainer<String, ConflictNodeGroupLink>(
                ConflictNodeGroupLink.class);
        container.setBeanIdProperty("conflictId");
        List<ConflictNodeGroupLink> list = dataLoaderService.getConflictSettingsNodeGroupLinks();
        container.addAll(list);
        // Case-insensitive ascending sort on conflictId, mirrored by the table's sort property so
        // the header shows the active order.
        container.setItemSorter(new CaseInsensitiveItemSorter());
        container.sort(new Object[] { "conflictId" }, new boolean[] { true });
        table.setContainerDataSource(container);
        table.setSortContainerPropertyId("conflictId");
    }

    @Override
    protected void initTableColumns(Table table) {
    }

    @Override
    protected boolean isDeleteEnabled(StringBuffer tooltip) {
        if (lastSelection != null) {
            return true;
        } else {
            return false;
        }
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
    protected Map<String, String> getVisibleTableColumns() {
        // Insertion order gives column order; keys are ConflictNodeGroupLink property names and
        // values are captions from controller.getMessage.
        Map<String, String> visible = new LinkedHashMap<String, String>();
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
        visible.put("resolveChangesOnly", controller.getMessage("Resolve Changes Only"));
        visible.put("resolveRowOnly", controller.getMessage("Resolve Row Only"));
        return visible;
    }

    @Override
    protected List<String> getCollapsedTableColumns() {
        // Catalog, schema and the two resolve-only flags start collapsed, so eight of the twelve
        // visible columns show by default.
        List<String> collapsed = new ArrayList<String>();
        collapsed.add("targetCatalogName");
        collapsed.add("targetSchemaName");
        collapsed.add("resolveChangesOnly");
        collapsed.add("resolveRowOnly");
        return collapsed;
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_conflicts";
    }

}
