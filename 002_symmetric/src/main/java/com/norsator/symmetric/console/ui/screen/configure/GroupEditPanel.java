/*
 * Shows the node groups from the configuration service in an editable table and allows deleting a
 * selection only when no node group link uses any selected group. fillTable builds a bean
 * container keyed by group id and sorts it ignoring case. isDeleteEnabled compares the
 * superclass's lastSelection against every link and writes the reason into the supplied tooltip
 * buffer when it refuses.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.norsator.symmetric.console.ui.common.CaseInsensitiveItemSorter;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.form.GroupForm;
import com.norsator.symmetric.console.ui.form.IForm;
import com.vaadin.data.util.BeanContainer;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Table;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.service.IConfigurationService;

public class GroupEditPanel extends AbstractEditPanel<NodeGroup> implements ITitled {

    private static final long serialVersionUID = 1L;

    public GroupEditPanel(final IUIController controller) {
        super("Nodes are assigned to a group.  Groups are used to designate which tables that "
                + "data will be captured for and which tables the captured data will be "
                + "targeted for.", controller);
    }

    @Override
    protected IForm<NodeGroup> createForm() {
        return new GroupForm(controller);
    }
    
    @Override
    public String getTitleKey() {
        return "Groups";
    }

    @Override
    public String getEditTitle() {
        return "Edit '%s' Group";
    }

    @Override
    public String getNewTitle() {
        return "New Group";
    }

    /**
     * The group id is also the container's bean id set in fillTable, so both identify a row the
     * same way.
     */
    @Override
    protected String getId(final NodeGroup item) {
        return item.getNodeGroupId();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void fillTable(Table table) {
        final IConfigurationService configurationService =
                controller.getSymmetricEngine().getConfigurationService();

        BeanContainer<String, NodeGroup> nodeGroupContainer =
                new BeanContainer<String, NodeGroup>(NodeGroup.class);
        // Item ids become node group ids, so each row is addressed by its group id.
        nodeGroupContainer.setBeanIdProperty("nodeGroupId");
        List<NodeGroup> list = configurationService.getNodeGroups();
        nodeGroupContainer.addAll(list);
        // The sorter has to be in place before sort is called; with it, ascending order ignores
        // case, so Store, corp and west sort as corp, Store, west rather than with Store first.
        nodeGroupContainer.setItemSorter(new CaseInsensitiveItemSorter());
        nodeGroupContainer.sort(new Object[] { "nodeGroupId" },
                new boolean[] { true });
        table.setContainerDataSource(nodeGroupContainer);
        // Marks nodeGroupId as the table's sort column so the header matches the order already
        // applied to the container.
        table.setSortContainerPropertyId("nodeGroupId");
    }

    @Override
    protected String getKeyColumn() {
        return "nodeGroupId";
    }
    
    @Override
    protected String[] getFilterColumns() {
        String[] columns = { "nodeGroupId" };
        return columns;
    }
    
    @Override
    protected Map<String, String> getVisibleTableColumns() {
        Map<String, String> columns = new LinkedHashMap<String, String>();
        columns.put("nodeGroupId", controller.getMessage("Group Id"));
        columns.put("description", controller.getMessage("Description"));
        columns.put("lastUpdateTime", controller.getMessage("Last Updated"));
        columns.put("lastUpdateBy", controller.getMessage("Last Updated By"));
        columns.put("createTime", controller.getMessage("Created"));
        return columns;
    }
    
    /**
     * Only the audit columns, all of them keys from getVisibleTableColumns.
     */
    @Override
    protected List<String> getCollapsedTableColumns() {
        List<String> list = new ArrayList<String>();
        list.add("lastUpdateTime");
        list.add("lastUpdateBy");
        list.add("createTime");
        return list;
    }

    @Override
    protected void initTableColumns(Table table) {
    }

    /**
     * Returns false with no selection. Otherwise every link is checked against every selected
     * group as either source or target; the first match appends a single message to tooltip and
     * returns false at once, so only one conflict is reported. With no links at all, or none
     * touching the selection, deletion is allowed.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected boolean isDeleteEnabled(StringBuffer tooltip) {
        if (lastSelection != null) {
            final IConfigurationService configurationService =
                    controller.getSymmetricEngine().getConfigurationService();
            List<NodeGroupLink> links = configurationService.getNodeGroupLinks(false);
            for (NodeGroupLink nodeGroupLink : links) {
                for (BeanItem<NodeGroup> model : lastSelection) {
                    NodeGroup nodeGroup = model.getBean();
                    if (nodeGroupLink.getSourceNodeGroupId().equals(nodeGroup.getNodeGroupId()) ||
                            nodeGroupLink.getTargetNodeGroupId().equals(nodeGroup.getNodeGroupId())) {
                        tooltip.append(String.format("The node '%s' is referenced by the node group link (%s, %s).", 
                                nodeGroup.getNodeGroupId(), nodeGroupLink.getSourceNodeGroupId(),
                                nodeGroupLink.getTargetNodeGroupId()));
                        return false;                        
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_groups";
    }
    
}
