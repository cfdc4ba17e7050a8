/*
 * Edits node group links, held as one or more BeanItems in models. The overrides here give
 * AbstractForm its blank model, its field factory and its single and bulk field orders. The field
 * factory offers every configured node group id as source and target, plus the three link actions.
 * save stores each link, offers to auto-create a default router when the link has none, and runs a
 * trigger sync when no trigger history is active. delete removes each link, and both save and
 * delete then notify the form listener if one is set.
 */
package com.norsator.symmetric.console.ui.form;

import com.norsator.symmetric.console.ui.common.ConfirmDialog;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.data.Item;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.FormFieldFactory;
import com.vaadin.ui.UI;

import java.util.ArrayList;
import java.util.List;

import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.ITriggerRouterService;

public class GroupLinkForm extends AbstractForm<NodeGroupLink> {

    private static final long serialVersionUID = 1L;

    public GroupLinkForm(IUIController controller) {
        super(controller, "", "Group Link");
    }

    @Override
    public void delete() {
        IConfigurationService configurationService = controller.getSymmetricEngine().getConfigurationService();

        // Makes one deleteNodeGroupLink call per model, then notifies the listener; with an empty
        // model set only formDeleted fires.
        for (BeanItem<NodeGroupLink> nodeGroup : models) {
            configurationService.deleteNodeGroupLink(nodeGroup.getBean());
        }
        if (formListener != null) {
            formListener.formDeleted();
        }
    }

    @Override
    protected void save() {
        IConfigurationService configurationService = controller.getSymmetricEngine().getConfigurationService();
        // For each link: stamp the console user as last updater, store the link, then run the
        // router and trigger checks against that stored link.
        for (BeanItem<NodeGroupLink> model : models) {
            NodeGroupLink nodeGroup = model.getBean();
            nodeGroup.setLastUpdateBy(controller.getConsoleUser().getUserId());
            configurationService.saveNodeGroupLink(nodeGroup);

            final ITriggerRouterService triggerRouterService = controller
                    .getSymmetricEngine().getTriggerRouterService();

            // Final copy of the loop variable, so the anonymous dialog listener can capture the
            // link the question was about.
            final NodeGroupLink link = nodeGroup;
            
            // When the link has no router yet, the user is asked whether to create one; nothing is
            // created unless the dialog is confirmed.
            if (triggerRouterService.getRoutersByGroupLink(nodeGroup).size() == 0) {
                ConfirmDialog
                        .show(UI.getCurrent(),
                                message("Add Router?"),
                                controller.getMessage("A default router does not yet exist for this link.  Should one be auto created?"), 
                                message("Yes"), 
                                message("No"), 
                                new ConfirmDialog.Listener() {
                                    private static final long serialVersionUID = 1L;

                                    public void onClose(ConfirmDialog dialog) {
                                        if (dialog.isConfirmed()) {
                                            ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
                                            // The default router is bound to this link, takes its
                                            // id from createDefaultName and records the current
                                            // console user as last updater.
                                            Router router = new Router();
                                            router.setNodeGroupLink(link);
                                            router.setRouterId(router.createDefaultName());
                                            router.setLastUpdateBy(controller.getConsoleUser().getUserId());
                                            triggerRouterService.saveRouter(router);
                                        }
                                    }
                                });
            }
            // Calls syncTriggers only when getActiveTriggerHistories returns an empty list; this
            // check is made once for every saved link.
            if (triggerRouterService.getActiveTriggerHistories().size() == 0) {
                triggerRouterService.syncTriggers();
            } 
        }
        // The listener receives the whole model set after every link has been processed.
        if (formListener != null) {
            formListener.formSaved(models);
        }
    }

    @Override
    protected NodeGroupLink createBlankModel() {
        // New links default to action P and start with no source or target group, so the user must
        // pick both groups; setFieldRequired marks both of those fields as required.
        NodeGroupLink groupLink = new NodeGroupLink();
        groupLink.setDataEventAction(NodeGroupLinkAction.P); 
        groupLink.setSourceNodeGroupId(null);
        groupLink.setTargetNodeGroupId(null);
        return groupLink;
    }

    @Override
    protected FormFieldFactory createFormFieldFactory() {
        return new FormFieldFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public Field<?> createField(Item item, Object propertyId, Component uiContext) {
                // The service is fetched on every createField call, and the source and target
                // branches each query getNodeGroups separately, so both combos list the same group
                // ids in the order the service returns them.
                IConfigurationService configurationService = controller.getSymmetricEngine()
                        .getConfigurationService();
                String property = (String) propertyId;
                if (property.equals("sourceNodeGroupId")) {
                    AbstractSelect field = UiUtils.createFormComboBox("Source Group Id");
                    List<NodeGroup> groups = configurationService.getNodeGroups();
                    for (NodeGroup nodeGroup : groups) {
                        field.addItem(nodeGroup.getNodeGroupId());
                    }
                    setFieldRequired(field, "Source Group Id");
                    return field;
                } else if (property.equals("targetNodeGroupId")) {
                    AbstractSelect field = UiUtils.createFormComboBox("Target Group Id");
                    List<NodeGroup> groups = configurationService.getNodeGroups();
                    for (NodeGroup nodeGroup : groups) {
                        field.addItem(nodeGroup.getNodeGroupId());
                    }
                    setFieldRequired(field, "Target Group Id");
                    return field;
                } else if (property.equals("dataEventAction")) {
                    // The combo items are the three link actions P, W and R.
                    AbstractSelect field = UiUtils.createFormComboBox("Link");                    
                    field.addItem(NodeGroupLinkAction.P);
                    field.addItem(NodeGroupLinkAction.W);
                    field.addItem(NodeGroupLinkAction.R);
                    field.setRequired(true);
                    setFieldRequired(field, "Link");
                    return field;
                } else if (property.equals("syncConfigEnabled")) {
                    CheckBox checkBox = new CheckBox(controller.getMessage("Sync Configuration"));
                    if (!isBulkForm()) {
                        checkBox.setVisible(false);
                    }
                    return checkBox;
                } 
                // Any other bean property gets null from this factory.
                return null;
            }
        };
    }

    @Override
    protected List<String> getFieldOrder() {
        // The single-link layout reads source, action, target, then the sync checkbox.
        List<String> orderedFields = new ArrayList<String>();
        orderedFields.add("sourceNodeGroupId");
        orderedFields.add("dataEventAction");
        orderedFields.add("targetNodeGroupId");
        orderedFields.add("syncConfigEnabled");
        return orderedFields;
    }    

    @Override
    protected List<String> getBulkFieldOrder() {
        // Bulk edits expose only the action and the sync flag; source and target ids are left out.
        List<String> orderedFields = new ArrayList<String>();
        orderedFields.add("dataEventAction");
        orderedFields.add("syncConfigEnabled");
        return orderedFields;
    }

    @Override
    public String getHelpSectionName() {
        return "_group_links";
    }
}
