/*
 * Edits links between node groups, each naming a source group, an action and a target group.
 * initFields fills both group selects from the configuration service's current node groups. save
 * writes the binder into one link, or in bulk copies ticked fields into each selected link.
 * saveGroupLink persists each link and offers to create a default router when the link has none.
 * After saving or deleting, syncTriggers may run a trigger sync, an audit event is recorded, the
 * listener is notified and the controller rebuilds the design screen.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConfirmDialog;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import com.norsator.symmetric.console.ui.common.ConsoleController;

public class NodeGroupLinkForm extends AbstractEditForm<NodeGroupLink> {
    private static final long serialVersionUID = 1L;

    public NodeGroupLinkForm(ConsoleController controller, final Set<NodeGroupLink> itemSet, final boolean newItemFlag) {
        super(controller, itemSet, newItemFlag);
    }

    @Override
    public void initFields() {
        this.binder = new Binder<>(NodeGroupLink.class);
        // Node group ids are read once, when the fields are built, so groups added later do not
        // appear in the selects until initFields runs again.
        IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();

        // Setup form fields
        // Required Fields
        List<String> nodeGroupIds = new ArrayList<>();
        for (NodeGroup nodeGroup : configService.getNodeGroups()) {
            nodeGroupIds.add(nodeGroup.getNodeGroupId());
        }
        // The source and target selects are both built from the same id list.
        Select<String> sourceNodeGroupId = new Select<>(nodeGroupIds.toArray(new String[nodeGroupIds.size()]));
        sourceNodeGroupId.setId("sourceNodeGroupId");
        formatComboBox(sourceNodeGroupId);
        // A null source is allowed only in bulk mode; otherwise the "Source Group Id is required"
        // message is shown.
        binder.forField(sourceNodeGroupId)
            .withValidator((String value) -> value != null || this.isBulk, controller.getMessage("%s is required.", "Source Group Id"))
            .bind("sourceNodeGroupId");
        sourceNodeGroupId.setRequiredIndicatorVisible(!this.isBulk);
        fieldList.add(new FormField(sourceNodeGroupId, controller.getMessage("Source Group Id")));

        // The offered actions are P, W and R, in that order.
        List<NodeGroupLinkAction> actionList = new ArrayList<>();
        actionList.add(NodeGroupLinkAction.P);
        actionList.add(NodeGroupLinkAction.W);
        actionList.add(NodeGroupLinkAction.R);
        Select<NodeGroupLinkAction> dataEventAction = new Select<>(actionList.toArray(new NodeGroupLinkAction[actionList.size()]));
        dataEventAction.setId("dataEventAction");
        formatComboBox(dataEventAction);
        binder.forField(dataEventAction)
            .withValidator((NodeGroupLinkAction value) -> value != null || this.isBulk, controller.getMessage("%s is required.", "Link"))
            .bind("dataEventAction");
        dataEventAction.setRequiredIndicatorVisible(!this.isBulk);
        fieldList.add(new FormField(dataEventAction, controller.getMessage("Link")));

        Select<String> targetNodeGroupId = new Select<>(nodeGroupIds.toArray(new String[nodeGroupIds.size()]));
        targetNodeGroupId.setId("targetNodeGroupId");
        formatComboBox(targetNodeGroupId);
        binder.forField(targetNodeGroupId)
            .withValidator((String value) -> value != null || this.isBulk, controller.getMessage("%s is required.", "Target Group Id"))
            .bind("targetNodeGroupId");
        targetNodeGroupId.setRequiredIndicatorVisible(!this.isBulk);
        fieldList.add(new FormField(targetNodeGroupId, controller.getMessage("Target Group Id")));

        // Advanced Fields
        advancedFieldList = new ArrayList<>();
        // The advanced checkboxes bind straight to boolean properties and carry no validator.
        Checkbox syncConfigEnabled = new Checkbox();
        syncConfigEnabled.setId("syncConfigEnabled");
        binder.forField(syncConfigEnabled).bind("syncConfigEnabled");
        advancedFieldList.add(new FormField(syncConfigEnabled, controller.getMessage("Sync Configuration")));

        Checkbox reversable = new Checkbox();
        // The id must stay "reversible", because saveFieldsToGroupLink and getOrderedFieldIds look
        // the field up by that id.
        reversable.setId("reversible");
        binder.forField(reversable).bind("reversible");
        advancedFieldList.add(new FormField(reversable, controller.getMessage("Reversible")));

    }

    @Override
    protected void generateNewItem() {
        NodeGroupLink newNodeGroupLink = new NodeGroupLink();
        newNodeGroupLink.setDataEventAction(NodeGroupLinkAction.P);
        newNodeGroupLink.setSourceNodeGroupId(null);
        newNodeGroupLink.setTargetNodeGroupId(null);
        this.newItem = newNodeGroupLink;
    }

    @Override
    public boolean save() {
        // When validation fails, this returns false with nothing saved, synced or rebuilt.
        if (binder.validate().isOk()) {
            if (!isBulk) {
                NodeGroupLink nodeGroupLink;
                // Single edit writes the binder into the selected link, or into newItem when
                // creating.
                if (!newItemFlag) {
                    try {
                        binder.writeBean(itemSet.iterator().next());
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    nodeGroupLink = itemSet.iterator().next();
                } else {
                    try {
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    nodeGroupLink = newItem;
                }
                // The link is saved before syncTriggers runs, and the audit event uses the link's
                // toString text as its label.
                saveGroupLink(nodeGroupLink);
                syncTriggers();
                addEvent(newItemFlag ? "Group Link Created" : "Group Link Modified", nodeGroupLink.toString());

            } else {
                // Bulk: ticked fields are copied into each link and each link is saved, which may
                // open one router dialog per link; triggers are synced once, after the loop.
                for (NodeGroupLink nodeGroupLink : itemSet) {
                    saveFieldsToGroupLink(fieldList, nodeGroupLink);
                    saveFieldsToGroupLink(advancedFieldList, nodeGroupLink);
                    saveGroupLink(nodeGroupLink);
                }
                syncTriggers();
                addEvent("Group Link Modified", itemSet.stream().map(NodeGroupLink::toString).collect(Collectors.toSet()));
            }
            if (this.formListener != null) {
                this.formListener.formSaved();
            }

            // The design screen is rebuilt after the listener call, on every successful save.
            controller.rebuildDesignScreen();
        } else {
            return false;
        }

        return true;
    }

    /**
     * Copies only ticked fields, chosen by component id. Source and target group ids have no case
     * here, so bulk edits never change them.
     */
    private void saveFieldsToGroupLink(List<FormField> fields, NodeGroupLink nodeGroupLink) {
        for (FormField formField : fields) {
            HasValue<?, ?> field = formField.getField();
            Checkbox checkbox = formField.getCheckbox();

            if (checkbox != null && (boolean) checkbox.getValue() && field instanceof Component) {
                switch (((Component) field).getId().orElse("")) {
                    case ("dataEventAction"):
                        nodeGroupLink.setDataEventAction((NodeGroupLinkAction) field.getValue());
                        break;
                    case ("syncConfigEnabled"):
                        nodeGroupLink.setSyncConfigEnabled((boolean) field.getValue());
                        break;
                    case ("reversible"):
                        nodeGroupLink.setReversible((boolean) field.getValue());
                        break;
                }
            }
        }

    }

    private void saveGroupLink(NodeGroupLink nodeGroupLink) {
        // Each call looks up both services from the engine; it is used by the single and the bulk
        // save alike.
        IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();
        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();

        // Save
        nodeGroupLink.setLastUpdateBy(controller.getConsoleUser().getUserId());
        // The user stamp above is set before this save, so the stored link carries its last
        // updater.
        configService.saveNodeGroupLink(nodeGroupLink);

        // A link with no routers triggers a confirm dialog. Its answer arrives later in onClose,
        // so this method and save return before the user decides, and a router is created only if
        // the user confirms.
        if (triggerRouterService.getRoutersByGroupLink(nodeGroupLink).size() == 0) {
            ConfirmDialog.show(UI.getCurrent(), message("Add Router?"),
                controller.getMessage("A default router does not yet exist for this link.  Should one be auto created?"), message("Yes"), message("No"),
                new ConfirmDialog.ConfirmCloseListener() {

                    private static final long serialVersionUID = 1L;

                    @Override
                    public void onClose(ConfirmDialog dialog) {
                        if (dialog.isConfirmed()) {
                            // The listener fetches the service again inside the callback instead
                            // of using the one from the enclosing method.
                            ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
                            Router navListRouter = new Router();
                            navListRouter.setNodeGroupLink(nodeGroupLink);
                            // The link is set on the router first, then the default name is
                            // assigned as the router id.
                            navListRouter.setRouterId(navListRouter.createDefaultName());
                            navListRouter.setLastUpdateBy(controller.getConsoleUser().getUserId());
                            triggerRouterService.saveRouter(navListRouter);
                        }
                    }
                });
        }
    }

    @Override
    public void delete() {
        IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();
        // Delete
        for (NodeGroupLink nodeGroupLink : itemSet) {
            configService.deleteNodeGroupLink(nodeGroupLink);
        }
        syncTriggers();
        addEvent("Group Link Deleted", itemSet.stream().map(NodeGroupLink::toString).collect(Collectors.toSet()));
        controller.rebuildDesignScreen();
        if (this.formListener != null) {
            this.formListener.formDeleted();
        }
    }

    /**
     * Calls the trigger router service's syncTriggers only when the parameter
     * auto.sync.triggers.after.config.change is false; when that parameter is true, this method
     * does nothing.
     */
    protected void syncTriggers() {
        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();

        if (!controller.getSymmetricEngine().getParameterService().is("auto.sync.triggers.after.config.change")) {
            triggerRouterService.syncTriggers();
        }
    }

    @Override
    protected List<String> getOrderedFieldIds() {
        List<String> orderedFields = new ArrayList<>();
        if (!this.isBulk) {
            orderedFields.add("sourceNodeGroupId");
        }
        orderedFields.add("dataEventAction");
        if (!this.isBulk) {
            orderedFields.add("targetNodeGroupId");
        }
        orderedFields.add("syncConfigEnabled");
        orderedFields.add("reversible");

        return orderedFields;
    }

    @Override
    public String getKeyId() {
        return "sourceNodeGroupId";
    }

    @Override
    public String getHelpSectionName() {
        return "_group_links";
    }
}
