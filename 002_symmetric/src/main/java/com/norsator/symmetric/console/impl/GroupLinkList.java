/*
 * Backs the console screen that lists node group links in a grid and decides whether the new, edit
 * and delete actions are enabled. fillGrid loads links from the engine's configuration service,
 * optionally narrowed by the search field's text, and hands them to the grid. The enable checks
 * consult the console user's privileges on the "Groups/Group Links Screen" resource. Delete also
 * refuses a link that a router or transform still refers to, and writes the reason into the
 * caller's tooltip buffer. Column keys, titles and each row's id text are supplied as overrides of
 * AbstractCrudPanel.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.grid.Grid;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.ITransformService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.symmetric.service.impl.TransformService;

import com.norsator.symmetric.console.ui.common.AbstractCrudPanel;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ScreenPanel;

public class GroupLinkList extends AbstractCrudPanel implements ScreenPanel {
    private static final long serialVersionUID = 1L;


    public GroupLinkList(final ConsoleController controller) {
        super("A group link defines which groups will be the source of data capture and which groups the captured data will be targeted for.  "
                + "The link defines the way data will be moved from the source to the target.", controller);
    }

    @Override
    protected AbstractEditForm<NodeGroupLink> createForm(boolean newItemFlag) {
        // Passes the grid's current selection and whether a new link is being created, so one form
        // type covers both new and edit.
        return new NodeGroupLinkForm(controller, grid.getSelectedItems(), newItemFlag);
    }

    @Override
    public String getTitleKey() {
        return "Group Links";
    }

    @Override
    public String getEditTitle() {
        // The %s placeholder takes one String.format argument.
        return "Edit '%s' Group Link";
    }

    @Override
    public String getNewTitle() {
        return "New Group Link";
    }

    /**
     * Builds the row id from both ends, e.g. source "corp" and target "store" give "corp > store";
     * getId relies on it.
     */
    protected String describeLink(NodeGroupLink item) {
        return item.getSourceNodeGroupId() + " > " + item.getTargetNodeGroupId();
    }

    @Override
    protected void initGrid() {
        grid = new Grid<>(NodeGroupLink.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void fillGrid(Grid grid) {
        IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();
        // Earlier results are emptied before refilling; the clear is skipped while itemList is
        // still null.
        if (itemList != null) {
            itemList.clear();
        }

        // A non-blank search keeps only links whose source or target group id contains the text,
        // ignoring case; e.g. "STO" matches corp > store through its target.
        if (!StringUtils.isBlank(searchField.getValue())) {
            List<NodeGroupLink> allLinks = configService.getNodeGroupLinks(true);

            for (NodeGroupLink link : allLinks) {
                String searchValue = searchField.getValue().toLowerCase();
                if (link.getSourceNodeGroupId().toLowerCase().contains(searchValue)
                        || link.getTargetNodeGroupId().toLowerCase().contains(searchValue)) {
                    itemList.add(link);
                }
            }
        } else {
            // A blank search shows every link the service returns, assigning that list to itemList
            // rather than adding to it.
            itemList = configService.getNodeGroupLinks(true);
        }

        grid.setItems(itemList);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected boolean isDeleteEnabled(final StringBuilder tooltip) {
        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
        ITransformService transformService = controller.getSymmetricEngine().getTransformService();

        // An empty selection disables delete without adding any tooltip text.
        if (!grid.getSelectedItems().isEmpty()) {
            for (NodeGroupLink link : (Collection<NodeGroupLink>) grid.getSelectedItems()) {
                List<Router> routers = triggerRouterService.getRoutersByGroupLink(link);
                // Delete needs write privilege on the group links screen; lacking it fails on the
                // first selected link.
                if (!controller.getConsoleUser().hasPrivilegeWrite("Groups/Group Links Screen")) {
                    tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.",
                            controller.getConsoleUser().getRole()));
                    return false;
                }

                // Only the first referencing router is named, e.g. corp > store used by routers r1
                // and r2 yields "... referenced by the router 'r1'."
                if (routers.size() != 0) {
                    tooltip.append(String.format("The group link (%s, %s) is being referenced by the router '%s'.",
                            link.getSourceNodeGroupId(), link.getTargetNodeGroupId(), routers.get(0).getRouterId()));

                    return false;
                } else {
                    // Transforms are consulted only when no router refers to the link.
                    List<TransformService.TransformTableNodeGroupLink> transforms = transformService.findTransformsFor(link, null);
                    if (transforms != null && transforms.size() != 0) {
                        for (TransformService.TransformTableNodeGroupLink transform : transforms) {
                            // Entries with a null transform id do not block deletion; the first
                            // entry with an id does.
                            if (transform.getTransformId() != null) {
                                tooltip.append(
                                        String.format("The group link (%s, %s) is being referenced by the transform '%s'.",
                                                link.getSourceNodeGroupId(), link.getTargetNodeGroupId(), transform.getTransformId()));
                                return false;
                            }
                        }
                    }
                }

            }

            // Reached only after every selected link cleared the privilege, router and transform
            // checks.
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean isNewEnabled(final StringBuilder tooltip) {
        // Write privilege alone decides; when it is missing, the message names the role, or
        // "unknown" if the user has none.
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
    protected boolean isEditEnabled(final StringBuilder tooltip) {
        // Same rule and message as isNewEnabled.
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
        // Uses the read privilege, while the new, edit and delete checks require write.
        if (controller.getConsoleUser().hasPrivilegeRead("Groups/Group Links Screen")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected String getKeyColumn() {
        return "sourceNodeGroupId";
    }

    @Override
    protected String[] getFilterColumns() {
        // Property names offered for filtering, the same two ids fillGrid matches the search text
        // against.
        String[] columns = {"sourceNodeGroupId", "targetNodeGroupId"};
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {
        // LinkedHashMap keeps insertion order, so iteration follows the order written here; keys
        // are NodeGroupLink property names and values are headers passed through
        // controller.getMessage.
        Map<String, String> columns = new LinkedHashMap<>();
        columns.put("sourceNodeGroupId", controller.getMessage("Source Group Id"));
        columns.put("dataEventAction", controller.getMessage("Link"));
        columns.put("targetNodeGroupId", controller.getMessage("Target Group Id"));
        columns.put("syncConfigEnabled", controller.getMessage("Sync Configuration"));
        columns.put("lastUpdateTime", controller.getMessage("Last Updated"));
        columns.put("lastUpdateBy", controller.getMessage("Last Updated By"));
        columns.put("createTime", controller.getMessage("Created"));
        return columns;
    }


    @Override
    protected void hideColumns() {
        // The audit columns stay defined but hidden; each key is one listed in
        // getVisibleGridColumns.
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_group_links";
    }


    @Override
    protected String getId(Object o) {
        // The cast expects NodeGroupLink rows, the type initGrid builds the grid for; the result
        // reads like "corp > store".
        return describeLink((NodeGroupLink) o);
    }
}
