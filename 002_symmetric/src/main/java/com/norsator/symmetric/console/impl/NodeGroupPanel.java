/*
 * Supplies the node group screen's pieces to AbstractCrudPanel: titles, a grid of NodeGroup beans
 * loaded from the configuration service, search filtering on the group id, and the edit form. New,
 * edit and delete are governed by the write privilege on "Groups/Group Links Screen", and read
 * privilege on it decides whether the grid can be modified. Delete is also refused while any node
 * group link names a selected group as its source or target, and the tooltip then describes the
 * first such link found.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.AbstractCrudPanel;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.vaadin.flow.component.grid.Grid;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.service.IConfigurationService;

public class NodeGroupPanel extends AbstractCrudPanel implements ScreenPanel {

    private static final long serialVersionUID = 1L;

    public NodeGroupPanel(ConsoleController controller) {
        super("Nodes are assigned to a group.  Groups are used to designate which tables that data will be captured "
                + "for and which tables the captured data will be targeted for.", controller);
    }

    @Override
    protected AbstractEditForm<NodeGroup> createForm(boolean newItemFlag) {
        // The form is given the grid's current selection and whether a new group is being created.
        return new NodeGroupForm(controller, grid.getSelectedItems(),
        		newItemFlag);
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
     * The group id is the row key that getId returns.
     */
    protected String getNodeGroupKey(NodeGroup item) {
        return item.getNodeGroupId();
    }

    @Override
    protected void initGrid() {
        grid = new Grid<NodeGroup>(NodeGroup.class);
    }

    @Override
    protected void fillGrid(Grid grid) {
        IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();
        // Cleared first so a filtered search refills from empty.
        if (itemList != null) {
            itemList.clear();

        }
        if (!StringUtils.isBlank(searchField.getValue())) {
            // Case-insensitive substring match on the group id; for example "CORP" keeps "corp"
            // and "corp2".
            List<NodeGroup> allNodeGroups = configService.getNodeGroups();
            for (NodeGroup nodeGroup : allNodeGroups) {
                if (nodeGroup.getNodeGroupId().toLowerCase().contains(searchField.getValue().toLowerCase())) {
                    itemList.add(nodeGroup);
                }
            }
        } else {
            // With blank search text the configuration service's list becomes itemList directly,
            // so the next call clears that same list.
            itemList = configService.getNodeGroups();
        }
        grid.setItems(itemList);
    }

    @Override
    protected String getKeyColumn() {
        return "nodeGroupId";
    }

    @Override
    protected String[] getFilterColumns() {
        String[] columns = {"nodeGroupId"};
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {
        // Insertion order sets the header order; the last three columns are hidden later by
        // hideColumns.
        Map<String, String> columns = new LinkedHashMap<>();
        columns.put("nodeGroupId", controller.getMessage("Group Id"));
        columns.put("description", controller.getMessage("Description"));
        columns.put("lastUpdateTime", controller.getMessage("Last Updated"));
        columns.put("lastUpdateBy", controller.getMessage("Last Updated By"));
        columns.put("createTime", controller.getMessage("Created"));
        return columns;
    }

    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        // Checks run in order: selection, then privilege, then group links, and the first failure
        // decides the tooltip text.
        if (!grid.getSelectedItems().isEmpty()) {
            if (!controller.getConsoleUser().hasPrivilegeWrite("Groups/Group Links Screen")) {
                tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.",
                        controller.getConsoleUser().getRole()));
                return false;
            }
            IConfigurationService configurationService = controller.getSymmetricEngine().getConfigurationService();
            // Every link is compared against every selected group, so the cost grows with links
            // times selections.
            List<NodeGroupLink> links = configurationService.getNodeGroupLinks(false);
            for (NodeGroupLink nodeGroupLink : links) {
                for (NodeGroup nodeGroup : grid.getSelectedItems()) {
                    if (nodeGroupLink.getSourceNodeGroupId().equals(nodeGroup.getNodeGroupId()) ||
                            nodeGroupLink.getTargetNodeGroupId().equals(nodeGroup.getNodeGroupId())) {
                        // Only the first conflicting link is reported; for example selecting
                        // "store" while a link (corp, store) exists gives "The node 'store' is
                        // referenced by the node group link (corp, store)."
                        tooltip.append(String.format("The node '%s' is referenced by the node group link (%s, %s).",
                                nodeGroup.getNodeGroupId(), nodeGroupLink.getSourceNodeGroupId(), nodeGroupLink.getTargetNodeGroupId()));
                        return false;
                    }
                }
            }
            // Reached only when no link touches any selected group.
            return true;
        }
        return false;
    }

    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        // New and edit depend only on the write privilege; neither looks at the selection or at
        // links.
        if (controller.getConsoleUser().hasPrivilegeWrite("Groups/Group Links Screen")) {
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
        if (controller.getConsoleUser().hasPrivilegeWrite("Groups/Group Links Screen")) {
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
        // Read privilege alone makes the grid modifiable.
        if (controller.getConsoleUser().hasPrivilegeRead("Groups/Group Links Screen")) {
            return true;
        }
        return false;
    }

    @Override
    protected void hideColumns() {
        // The audit columns start hidden.
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_groups";
    }

    @Override
    protected String getId(Object o) {
        // The cast assumes every grid row is a NodeGroup.
        return getNodeGroupKey((NodeGroup) o);
    }
}
