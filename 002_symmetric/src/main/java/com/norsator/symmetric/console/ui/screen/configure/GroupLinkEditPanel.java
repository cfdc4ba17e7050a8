/*
 * Shows node group links in an editable table and allows deleting selected links only when no
 * router or transform still refers to them. fillTable keys each link by its source and target
 * group ids joined with a hyphen and sorts by source group ignoring case. isDeleteEnabled walks
 * the superclass's lastSelection, queries the trigger router service and then the transform
 * service for each link, and explains the first reference it finds through the tooltip buffer.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.norsator.symmetric.console.ui.common.CaseInsensitiveItemSorter;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.form.GroupLinkForm;
import com.norsator.symmetric.console.ui.form.IForm;
import com.vaadin.data.util.AbstractBeanContainer;
import com.vaadin.data.util.BeanContainer;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Table;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.ITransformService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.symmetric.service.impl.TransformService;

public class GroupLinkEditPanel extends AbstractEditPanel<NodeGroupLink> implements ITitled {

    private static final long serialVersionUID = 1L;

    public GroupLinkEditPanel(final IUIController controller) {
        super("A group link defines which groups will be the source of data capture and "
                + "which groups the captured data will be targeted for.  The link defines "
                + "the way data will be moved from the source to the target.", controller);
    }

    @Override
    protected IForm<NodeGroupLink> createForm() {
        return new GroupLinkForm(controller);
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

    /**
     * Joins the two group ids with ' > ', so a link from corp to store yields 'corp > store'; this
     * differs in format from the hyphenated container item id built in fillTable.
     */
    @Override
    protected String getId(final NodeGroupLink item) {
        return item.getSourceNodeGroupId() + " > " + item.getTargetNodeGroupId();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void fillTable(Table table) {
        final IConfigurationService configurationService =
                controller.getSymmetricEngine().getConfigurationService();

        BeanContainer<String, NodeGroupLink> container =
                new BeanContainer<String, NodeGroupLink>(NodeGroupLink.class);
        // A link has no single id property, so this resolver derives the item id from both ends: a
        // link from corp to store becomes 'corp-store'.
        container.setBeanIdResolver(new AbstractBeanContainer.BeanIdResolver<String, NodeGroupLink>() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public String getIdForBean(NodeGroupLink bean) {
                        return bean.getSourceNodeGroupId() + "-" + bean.getTargetNodeGroupId();
                    }
                });
        List<NodeGroupLink> list = configurationService.getNodeGroupLinks(true);
        container.addAll(list);
        // Only the source group id is the sort key, compared ignoring case, in ascending order.
        container.setItemSorter(new CaseInsensitiveItemSorter());
        container.sort(new Object[] { "sourceNodeGroupId" }, new boolean[] { true });
        table.setContainerDataSource(container);
        table.setSortContainerPropertyId("sourceNodeGroupId");
    }

    @Override
    protected void initTableColumns(Table table) {
    }

    @SuppressWarnings("unchecked")
    @Override
    protected boolean isDeleteEnabled(StringBuffer tooltip) {
        final ITriggerRouterService triggerRouterService = controller.getSymmetricEngine()
                .getTriggerRouterService();
        final ITransformService transformService = controller.getSymmetricEngine()
                .getTransformService();

        // Returns false with no selection. For each selected link, routers are checked before
        // transforms; the first link with any router reports that router list's first id,
        // otherwise any transform reports the first transform's id, and either case returns false
        // immediately. Deletion is allowed only when every selected link has neither.
        if (lastSelection != null) {
            for (BeanItem<NodeGroupLink> model : lastSelection) {
                NodeGroupLink link = model.getBean();
                List<Router> routers = triggerRouterService.getRoutersByGroupLink(link);
                if (routers.size() != 0) {
                    tooltip.append(String.format("The group link (%s, %s) is being referenced by the router '%s'.",
                            link.getSourceNodeGroupId(), link.getTargetNodeGroupId(), routers
                                    .get(0).getRouterId()));
                    return false;
                }
                List<TransformService.TransformTableNodeGroupLink> transforms = transformService
                        .findTransformsFor(link, null);
                // A null transform list is treated the same as an empty one.
                if (transforms != null && transforms.size() != 0) {
                    tooltip.append(String.format("The group link (%s, %s) is being referenced by the transform '%s'.",
                            link.getSourceNodeGroupId(), link.getTargetNodeGroupId(),
                            transforms.get(0).getTransformId()));
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * The key column is the source group id, while the container item id combines source and
     * target.
     */
    @Override
    protected String getKeyColumn() {
        return "sourceNodeGroupId";
    }
    
    @Override
    protected String[] getFilterColumns() {
        String[] columns = { "sourceNodeGroupId", "targetNodeGroupId" };
        return columns;
    }
    
    /**
     * dataEventAction is inserted between source and target under the label 'Link', so the
     * LinkedHashMap's insertion order reads source, action, target.
     */
    @Override
    protected Map<String, String> getVisibleTableColumns() {
        Map<String, String> columns = new LinkedHashMap<String, String>();
        columns.put("sourceNodeGroupId", controller.getMessage("Source Group Id"));
        columns.put("dataEventAction", controller.getMessage("Link"));
        columns.put("targetNodeGroupId", controller.getMessage("Target Group Id"));
        columns.put("syncConfigEnabled", controller.getMessage("Sync Configuration"));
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
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_group_links";
    }

}
