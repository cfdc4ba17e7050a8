/*
 * Lists node group links in an editable grid, filters them by source or target group, and decides
 * from the console user's privileges and existing references whether new, edit and delete actions
 * are allowed. fillGrid rebuilds the shared itemList from the configuration service on each
 * refresh and passes it to updateItems. The isNew, isEdit and isDelete checks each return a flag
 * and append the reason for a refusal to the supplied tooltip builder. createForm hands the grid's
 * current selection to a GroupLinkForm, so edit and delete act on whatever rows are selected.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.form.AbstractForm;
import com.norsator.symmetric.console.ui.form.GroupLinkForm;
import com.vaadin.flow.component.grid.Grid;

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
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class GroupLinkEditPanel extends AbstractEditPanel<NodeGroupLink> implements ITitled {

    private static final long serialVersionUID = 1L;

    public GroupLinkEditPanel(IUIController controller) {
        super("A group link defines which groups will be the source of data capture and which groups the captured data will be targeted for.  The link defines the way data will be moved from the source to the target.", controller);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    protected AbstractForm<NodeGroupLink> createForm(boolean newItemFlag, boolean deleteFlag) {
        // The form receives the live selection, so an edit or delete applies to every link
        // selected at the moment the form is built.
        return new GroupLinkForm(controller, grid.getSelectedItems(), newItemFlag, deleteFlag);
    }

    @Override
    public String getTitleKey() {
        return "Group Links";
    }

    @Override
    public String getEditTitle() {
        return "Edit '%s' Group Link";
    }

    @Override
    public String getNewTitle() {
        return "New Group Link";
    }

    @Override
    protected String getId(NodeGroupLink item) {
        // The identifier joins both group ids, so a link from corp to store reads "corp > store".
        return item.getSourceNodeGroupId() + " > " + item.getTargetNodeGroupId();
    }

    @Override
    protected void initGrid() {
        grid = new Grid<NodeGroupLink>(NodeGroupLink.class);
    }

    @Override
    protected void fillGrid(Grid<NodeGroupLink> grid) {

        IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();
        // Clearing rather than replacing keeps the same list object when searching, since the
        // search branch adds into itemList.
        if (itemList != null) {
            itemList.clear();
        }

        String searchValue = searchField.getValue();

        if (!StringUtils.isBlank(searchValue)) {
            List<NodeGroupLink> allLinks = configService.getNodeGroupLinks(true);
            for (NodeGroupLink link : allLinks) {
                // A link is skipped only when both ids are filtered out, so it stays if either
                // side matches; a search for store keeps corp > store because its target matches.
                if (CommonUiUtils.isFilteredOut(link.getSourceNodeGroupId(), searchValue) && CommonUiUtils.isFilteredOut(link.getTargetNodeGroupId(),
                        searchValue)) {
                    continue;
                }
                itemList.add(link);
            }
        } else {
            // With a blank search the list is replaced by the full set of links from the service.
            itemList = configService.getNodeGroupLinks(true);
        }

        updateItems(itemList);
    }

    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
        ITransformService transformService = controller.getSymmetricEngine().getTransformService();
        // An empty selection disables delete without adding any tooltip text.
        if (!grid.getSelectedItems().isEmpty()) {
            for (NodeGroupLink link : grid.getSelectedItems()) {
                // Routers are fetched before the privilege check, but a user without write
                // privilege still gets the role message, because that check comes first in each
                // pass.
                List<Router> routers = triggerRouterService.getRoutersByGroupLink(link);
                if (!controller.getConsoleUser().hasPrivilegeWrite("Groups/Group Links Screen")) {
                    tooltip.append(String
                            .format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
                    return false;
                }
                // Any router bound to this link blocks deletion; only the first router id is named
                // in the tooltip.
                if (routers.size() != 0) {
                    tooltip.append(String
                            .format("The group link (%s, %s) is being referenced by the router '%s'.", link.getSourceNodeGroupId(),
                                    link.getTargetNodeGroupId(), routers.get(0).getRouterId()));
                    return false;
                }
                List<TransformService.TransformTableNodeGroupLink> transforms = transformService.findTransformsFor(link, null);
                if (transforms != null && transforms.size() != 0) {
                    for (TransformService.TransformTableNodeGroupLink transform : transforms) {
                        // Only entries with a non-null transform id count as references; the first
                        // one found blocks deletion.
                        if (transform.getTransformId() != null) {
                            tooltip.append(String
                                    .format("The group link (%s, %s) is being referenced by the transform '%s'.", link.getSourceNodeGroupId(),
                                            link.getTargetNodeGroupId(), transform.getTransformId()));
                            return false;
                        }
                    }
                }

            }
            // Delete is enabled only when every selected link passes all three checks.
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Groups/Group Links Screen")) {
            return true;
        } else {
            // A user with no role is reported as "unknown" in the tooltip instead of showing null.
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String
                    .format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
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
            tooltip.append(String
                    .format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
            return false;
        }
    }
    
    @Override
    protected boolean gridCanBeModified() {
        // Read privilege is enough here, unlike new, edit and delete, which need write privilege.
        if (controller.getConsoleUser().hasPrivilegeRead("Groups/Group Links Screen")) {
            return true;
        }
        return false;
    }

    @Override
    protected String getKeyColumn() {
        return "sourceNodeGroupId";
    }

    @Override
    protected String[] getFilterColumns() {
        String[] columns = { "sourceNodeGroupId", "targetNodeGroupId" };
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {
        // LinkedHashMap keeps insertion order, so the columns appear in the order they are put;
        // keys are bean property names and values are the localized headers.
        Map<String, String> columns = new LinkedHashMap<>();

        columns.put("sourceNodeGroupId", controller.getMessage("Source Group Id"));
        columns.put("dataEventAction", controller.getMessage("Link"));
        columns.put("targetNodeGroupId", controller.getMessage("Target Group Id"));
        columns.put("syncConfigEnabled", controller.getMessage("Sync Configuration"));
        columns.put("syncSqlEnabled", controller.getMessage("Sync SQL/DDL"));

        columns.put("lastUpdateTime", controller.getMessage("Last Updated"));
        columns.put("lastUpdateBy", controller.getMessage("Last Updated By"));
        columns.put("createTime", controller.getMessage("Created"));
        return columns;
    }
    
    @Override
    protected void hideColumns() {
        // These three keys must match entries put in getVisibleGridColumns; the audit columns
        // exist in the grid but start hidden.
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_group_links";
    }
}
