/*
 * Builds and saves the console form for node groups: a required group id and, as an advanced
 * field, a description. A single item is written through the binder and saved with the
 * configuration service. Bulk mode changes only the description of every selected group, and only
 * when its checkbox is ticked. Editing an existing group goes through canEditName, which uses the
 * canDelete flag passed to the constructor: when the flag is set, the group under its old id is
 * deleted before the edited group is saved; when it is clear, a changed id is refused with a
 * warning dialog.
 */
package com.norsator.symmetric.console.ui.form;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.NoticeDialog;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.vaadin.ui.common.CommonUiUtils;

/**
 * This form is used to add or edit node groups.
 */
public class GroupForm extends AbstractForm<NodeGroup> {
    
    private static final long serialVersionUID = 1L;
    /**
     * Kept as a field so that canEditName can read the id the user typed.
     */
    private TextField nodeGroupId;
    /**
     * Supplied by the caller; when true, an existing group is deleted under its old id before it
     * is saved again.
     */
    private boolean canDelete;

    public GroupForm(IUIController controller, Set<NodeGroup> itemSet,
            boolean newItemFlag, boolean deleteFlag, boolean canDelete) {
        super(controller, itemSet, newItemFlag, deleteFlag);
        this.canDelete = canDelete;
    }

    @Override
    public void initFields() {

        binder = new Binder<NodeGroup>(NodeGroup.class);

        nodeGroupId = new TextField();
        nodeGroupId.setId("nodeGroupId");

        // isBlank rejects null, empty and whitespace-only ids.
        binder.forField(nodeGroupId)
                .withValidator(value -> !StringUtils.isBlank(value) || isBulk,
                        controller.getMessage("%s is required.", "Group Id"))
                .bind("nodeGroupId");
        nodeGroupId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(nodeGroupId, controller.getMessage("Group Id")));

        // Bulk save reads the description as element 0 of this list, so it must stay the first
        // advanced field.
        advancedFieldList = new ArrayList<FormField>();

        final TextArea description = new TextArea();
        description.setId("description");
        description.setHeight("102px");
        description.setWidth("30em");
        binder.forField(description).bind("description");
        // Shown only in bulk mode; in single-item mode the area is hidden but stays bound.
        description.setVisible(isBulk);
        advancedFieldList.add(new FormField(description, controller.getMessage("Description")));

    }

    @Override
    protected void generateNewItem() {
        NodeGroup group = new NodeGroup();
        // Id and description start as empty strings rather than null.
        group.setNodeGroupId("");
        group.setDescription("");
        newItem = group;
    }
    
    /**
     * Check if the user can edit the group name, deleting the old group when allowed.
     */
    private boolean canEditName() {
        // New and bulk forms have no stored id to protect, so this returns true at once.
        if (!isBulk && !newItemFlag) {
            IConfigurationService configService =  controller.getSymmetricEngine()
                .getConfigurationService();
            Set<NodeGroup> oldGroupList = itemSet;
            NodeGroup old;
            NodeGroup oldNode = newItem;
            // The loop leaves oldNode as an id-only copy of the last element the iterator returns;
            // for a single edited group, that element is the group itself.
            Iterator<NodeGroup> iter = oldGroupList.iterator();
            while (iter.hasNext()) {
                old = iter.next();
                oldNode = new NodeGroup(old.getNodeGroupId());
            }
            
            Boolean canEditName = canDelete;
            String groupId = oldNode.getNodeGroupId();
            String newId = nodeGroupId.getValue();
            
            // Example: with canDelete false and old id store, typing store returns true, while
            // typing shop shows the warning and returns false, so save stops.
            if (!canEditName) {
                if (!groupId.equals(newId)) {  //The user can edit the name if the group ids are the same
                    groupIdWarning();
                } else {
                    canEditName = true;
                }
            } else {
                // Runs whether or not the id changed, and save then stores the group again.
                configService.deleteNodeGroup(oldNode.getNodeGroupId());
            }
            return canEditName;
                
        }
        return true;

    }
    
    @Override
    public boolean save(boolean saveAsCopy) {
        // This check runs after validation. Its delete therefore happens only when validation
        // passes.
        Boolean editName = binder.validate().isOk() && canEditName();
        if (editName) {
            IConfigurationService configService = controller.getSymmetricEngine()
                    .getConfigurationService();
            
            NodeGroup nodeGroup;
            if (!isBulk) {
                if (!newItemFlag) {
                    try {
                        // The binder writes into the existing bean, and nodeGroup then refers to
                        // that same object.
                        binder.writeBean(itemSet.iterator().next());
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    nodeGroup = itemSet.iterator().next();
                } else {
                    try {
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    nodeGroup = newItem;
                }
                // Only the updating user is stamped; this form sets no update time.
                nodeGroup.setLastUpdateBy(controller.getConsoleUser().getUserId());
                configService.saveNodeGroup(nodeGroup);
                addEvent(newItemFlag ? "Group Created" : "Group Modified",
                        nodeGroup.getNodeGroupId());
            } else {
                // Bulk edits touch only the description. Its checkbox decides whether the value is
                // copied, and every group is stamped and saved either way.
                for (NodeGroup editedGroup : itemSet) {
                    AbstractForm<NodeGroup>.FormField<?> descriptionField = advancedFieldList.get(0);
                    Checkbox checkbox = descriptionField.getCheckbox();
                    if (checkbox != null && checkbox.getValue()) {
                        editedGroup.setDescription(
                                descriptionField.getField().getValue().toString());
                    }
                    editedGroup.setLastUpdateBy(
                            controller.getConsoleUser().getUserId());
                    configService.saveNodeGroup(editedGroup);
                }
                addEvent("Group Modified", itemSet.stream()
                        .map(NodeGroup::getNodeGroupId)
                        .collect(Collectors.toSet()));
            }

            if (formListener != null) {
                formListener.formSaved();
            }
            return true;
        }
        return false;
    }
    
    /**
     * Show the user a warning message.
     */
    private void groupIdWarning() {
        // Explains why the save was refused: a changed id is blocked when the caller did not allow
        // deletion.
        NoticeDialog dialog = new NoticeDialog(controller, "Group Id Error", null,
                "Group Id cannot be modified. Group has a group link");
        dialog.setHeight("20em");
        dialog.show();
    }

    @Override
    public void delete() {
        IConfigurationService configService = controller.getSymmetricEngine()
                .getConfigurationService();
        // Deletes each selected group by id, then logs one event with the set of ids.
        for (NodeGroup nodeGroup : itemSet) {
            configService.deleteNodeGroup(nodeGroup.getNodeGroupId());
        }
        addEvent("Group Deleted", itemSet.stream().map(NodeGroup::getNodeGroupId)
                .collect(Collectors.toSet()));
        
        if (formListener != null) {
            formListener.formDeleted();
        }

    }

    @Override
    protected List<String> getOrderedFieldIds() {
        // Both fields are listed whether or not the form is in bulk mode.
        List<String> orderedFields = new ArrayList<String>();
        orderedFields.add("nodeGroupId");
        orderedFields.add("description");
        return orderedFields;
    }

    @Override
    public String getKeyId() {
        // The group id field serves as the form's key.
        return "nodeGroupId";
    }

    @Override
    public String getHelpSectionName() {
        return "_groups";
    }

}
