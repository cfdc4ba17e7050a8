/*
 * Builds the edit form for node group links and persists the result through the engine's
 * configuration and trigger-router services. initFields creates the bound select and checkbox
 * fields. save writes them either into one link through the binder or, when isBulk is set, into
 * every selected link through the per-field checkboxes; delete removes every selected link. Each
 * saved link goes through saveGroupLink, which picks a rename or a plain save and adds a default
 * router, and both save and delete finish with syncTriggers, an audit event and a callback to the
 * form listener if one is set.
 */
package com.norsator.symmetric.console.ui.form;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.function.SerializablePredicate;

import java.io.Serializable;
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

public class GroupLinkForm extends AbstractForm<NodeGroupLink> {
    private static final long serialVersionUID = 1L;
    /**
     * Source and target ids of the link as loaded, captured before the binder can write edits into
     * the same object; they stay null for new items and bulk edits, which turns off rename
     * detection in saveGroupLink.
     */
    private String originalSourceId;
    private String originalTargetId;

    public GroupLinkForm(IUIController controller, Set<NodeGroupLink> itemSet, boolean newItemFlag, boolean deleteFlag) {
        super(controller, itemSet, newItemFlag, deleteFlag);
    }

    @Override
    public void initFields() {
        if(!newItemFlag && !isBulk) {
            originalSourceId = itemSet.iterator().next().getSourceNodeGroupId();
            originalTargetId = itemSet.iterator().next().getTargetNodeGroupId();
        }
        binder = new Binder<>(NodeGroupLink.class);

        IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();
        // Both group selects offer the same list of every configured node group id, in the order
        // the service returns them.
        List<String> nodeGroupIds = new ArrayList<>();
        for(NodeGroup nodeGroup : configService.getNodeGroups()) {
            nodeGroupIds.add(nodeGroup.getNodeGroupId());
        }

        Select<String> sourceNodeGroupId = new Select<>();
        sourceNodeGroupId.setItems(nodeGroupIds);
        sourceNodeGroupId.setId("sourceNodeGroupId");
        formatComboBox(sourceNodeGroupId);
        // The validator accepts any non-null choice, and in bulk mode it accepts everything, so an
        // empty select does not block saving several links at once; the required marker is hidden
        // to match.
        binder.forField(sourceNodeGroupId).withValidator(((Serializable & SerializablePredicate<String>) value -> value != null || isBulk),
        		controller.getMessage("%s is required.", "Source Group Id")).bind("sourceNodeGroupId");
        sourceNodeGroupId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(sourceNodeGroupId, controller.getMessage("Source Group Id")));

        // Only these three actions are offered, in this order; generateNewItem preselects P.
        List<NodeGroupLinkAction> actionList = new ArrayList<>();
        actionList.add(NodeGroupLinkAction.P);
        actionList.add(NodeGroupLinkAction.W);
        actionList.add(NodeGroupLinkAction.R);
        Select<NodeGroupLinkAction> dataEventAction = new Select<>();
        dataEventAction.setItems(actionList);
        dataEventAction.setId("dataEventAction");
        formatComboBox(dataEventAction);
        binder.forField(dataEventAction).withValidator(((Serializable & SerializablePredicate<NodeGroupLinkAction>) value -> value != null || isBulk),
        		controller.getMessage("%s is required.", "Link")).bind("dataEventAction");
        dataEventAction.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(dataEventAction, controller.getMessage("Link")));

        Select<String> targetNodeGroupId = new Select<>();
        targetNodeGroupId.setItems(nodeGroupIds);
        targetNodeGroupId.setId("targetNodeGroupId");
        formatComboBox(targetNodeGroupId);
        binder.forField(targetNodeGroupId).withValidator(((Serializable & SerializablePredicate<String>) value -> value != null || isBulk),
        		controller.getMessage("%s is required.", "Target Group Id")).bind("targetNodeGroupId");
        targetNodeGroupId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(targetNodeGroupId, controller.getMessage("Target Group Id")));

        // Advanced fields carry no validator, so any checkbox state is accepted.
        advancedFieldList = new ArrayList<>();

        Checkbox syncConfigEnabled = new Checkbox();
        syncConfigEnabled.setId("syncConfigEnabled");
        binder.forField(syncConfigEnabled).bind("syncConfigEnabled");
        advancedFieldList.add(new FormField(syncConfigEnabled, controller.getMessage("Sync Configuration")));

        Checkbox syncSqlEnabled = new Checkbox();
        syncSqlEnabled.setId("syncSqlEnabled");
        binder.forField(syncSqlEnabled).bind("syncSqlEnabled");
        advancedFieldList.add(new FormField(syncSqlEnabled, controller.getMessage("Sync SQL/DDL")));

        Checkbox reversible = new Checkbox();
        reversible.setId("reversible");
        binder.forField(reversible).bind("reversible");
        advancedFieldList.add(new FormField(reversible, controller.getMessage("Reversible")));
    }

    @Override
    protected void generateNewItem() {
        // New links start with action P and no source or target, so outside bulk mode the required
        // validators make the user pick both groups before save succeeds.
        NodeGroupLink groupLink = new NodeGroupLink();
        groupLink.setDataEventAction(NodeGroupLinkAction.P);
        groupLink.setSourceNodeGroupId(null);
        groupLink.setTargetNodeGroupId(null);
        newItem = groupLink;
    }

    @Override
    public boolean save(boolean saveAsCopy) {
    	NodeGroupLink link;
        // Validation runs once up front; a failure returns false without touching any link or
        // calling the listener.
        if(binder.validate().isOk()) {
            if(!isBulk) {
            	// Editing an existing link writes into the object held in itemSet itself, which is
            	// why the original ids were captured in initFields.
            	if(!newItemFlag) {
                	try {
                		binder.writeBean(itemSet.iterator().next());
                	} catch(ValidationException e) {
            			CommonUiUtils.notify("Failed to write to bean");
            		}
                	link = itemSet.iterator().next();
                } else {
                    try {
                        binder.writeBean(newItem);
                    } catch(ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    link = newItem;
                }
                saveGroupLink(link);

                syncTriggers();
            	addEvent(newItemFlag ? "Group Link Created" : "Group Link Modified", link.toString());
            } else {
                // Bulk mode bypasses the binder and copies only fields whose selection checkbox is
                // ticked into every link, saving each in turn; triggers are synced once after the
                // loop rather than once per link.
                for(NodeGroupLink l : itemSet) {
                    saveFieldsToGroupLink(fieldList, l);
                    saveFieldsToGroupLink(advancedFieldList, l);

                    saveGroupLink(l);
                }

                syncTriggers();
            	addEvent("Group Link Modified", itemSet.stream().map(NodeGroupLink::toString).collect(Collectors.toSet()));
            }

            if(formListener != null) {
                formListener.formSaved();
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Applies ticked fields to one link by matching the component id; a field with no checkbox, an
     * unticked checkbox, a missing id or an id not listed here is ignored. Source and target ids
     * have no case, so bulk edits never change them. Example: ticking only Reversible while its
     * value box is unchecked sets reversible to false and leaves the action as it was.
     */
    private void saveFieldsToGroupLink(List<FormField> fields, NodeGroupLink link) {
        for(FormField formField : fields) {
            HasValue<?,?> field = formField.getField();
            Checkbox checkbox = formField.getCheckbox();
            if(checkbox != null) {
                if((boolean) checkbox.getValue() && field instanceof Component) {
                    switch(((Component) field).getId().orElse("")) {
                        case "dataEventAction":
                            link.setDataEventAction((NodeGroupLinkAction) field.getValue());
                            break;
                        case "syncConfigEnabled":
                            link.setSyncConfigEnabled((Boolean) field.getValue());
                            break;
                        case "syncSqlEnabled":
                            link.setSyncSqlEnabled((Boolean) field.getValue());
                            break;
                        case "reversible":
                            link.setReversible((Boolean) field.getValue());
                            break;
                    }
                }
            }
        }
    }

    /**
     * Stamps the console user, then chooses between rename and plain save. A rename happens only
     * for a single existing link whose source or target changed: editing A to B into A to C calls
     * renameNodeGroupLink with A and B as the old key and the edited link as the new one.
     */
    private void saveGroupLink(NodeGroupLink link) {
        IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();
        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();

        link.setLastUpdateBy(controller.getConsoleUser().getUserId());
        
        if(!isBulk && !newItemFlag && originalSourceId != null && originalTargetId != null &&
        		(!originalSourceId.equals(link.getSourceNodeGroupId()) || !originalTargetId.equals(link.getTargetNodeGroupId()))) {
            configService.renameNodeGroupLink(originalSourceId, originalTargetId, link);
        } else {
        	configService.saveNodeGroupLink(link);
        }
        
        // Every group link gets a default router if it has none
        if(triggerRouterService.getRoutersByGroupLink(link).size() == 0) {
            Router router = new Router();
            router.setNodeGroupLink(link);
            router.setRouterId(router.createDefaultName());
            router.setLastUpdateBy(controller.getConsoleUser().getUserId());
            triggerRouterService.saveRouter(router);
        }
    }

    /**
     * Deletes every link in itemSet, then syncs triggers once and logs one event listing all
     * deleted links by their string form before notifying the listener.
     */
    @Override
    public void delete() {
        IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();
        for(NodeGroupLink link : itemSet) {
            configService.deleteNodeGroupLink(link);
        }

        syncTriggers();
    	addEvent("Group Link Deleted", itemSet.stream().map(NodeGroupLink::toString).collect(Collectors.toSet()));

        if(formListener != null) {
            formListener.formDeleted();
        }
    }

    /**
     * Requests an explicit trigger sync only when the auto.sync.triggers.after.config.change
     * parameter is false; when it is true nothing is synced here.
     */
    protected void syncTriggers() {
        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();

        if(!controller.getSymmetricEngine().getParameterService().is("auto.sync.triggers.after.config.change")) {
            triggerRouterService.syncTriggers();
        }
    }

    /**
     * Source and target are left out in bulk mode, matching saveFieldsToGroupLink, which cannot
     * change them; the other four ids keep a fixed order.
     */
    @Override
    protected List<String> getOrderedFieldIds() {
        List<String> orderedFields = new ArrayList<>();
        if(!isBulk) {
            orderedFields.add("sourceNodeGroupId");
        }
        orderedFields.add("dataEventAction");
        if(!isBulk) {
            orderedFields.add("targetNodeGroupId");
        }
        orderedFields.add("syncConfigEnabled");
        orderedFields.add("syncSqlEnabled");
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
