/*
 * Edits one or many NodeGroup records through the configuration service. initFields binds a
 * required group id text field and an advanced description area. save validates, then either
 * writes the binder into the single edited or new group, or, in bulk, copies a ticked description
 * into each selected group, and saves each one. delete removes groups by their id. After saving or
 * deleting, the form records an audit event and notifies the form listener when one is present.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import com.norsator.symmetric.console.ui.common.ConsoleController;

public class NodeGroupForm extends AbstractEditForm<NodeGroup> {
    private static final long serialVersionUID = 1L;

    public NodeGroupForm(final ConsoleController controller, final Set<NodeGroup> itemSet, final boolean newItemFlag) {
        super(controller, itemSet, newItemFlag);
    }

    @Override
    public void initFields() {
        binder = new Binder<>(NodeGroup.class);

        // Setup form fields
        // Required Fields
        TextField nodeGroupId = new TextField();
        nodeGroupId.setId("nodeGroupId");
        // In bulk mode the validator always passes; otherwise the text field's empty value fails
        // with the "Group Id is required" message.
        binder.forField(nodeGroupId)
            .withValidator((String value) -> !value.equals(nodeGroupId.getEmptyValue()) || this.isBulk, controller.getMessage("%s is required.", "Group Id"))
            .bind("nodeGroupId");
        nodeGroupId.setRequiredIndicatorVisible(!this.isBulk);
        fieldList.add(new FormField(nodeGroupId, controller.getMessage("Group Id")));

        // Advanced Fields
        advancedFieldList = new ArrayList<>();

        TextArea description = new TextArea();
        description.setId("description");
        description.setHeight("102px");
        description.setWidth("30em");
        binder.forField(description).bind("description");
        // The description area is shown only in bulk mode.
        description.setVisible(isBulk);
        advancedFieldList.add(new FormField(description, controller.getMessage("Description")));
    }

    @Override
    protected void generateNewItem() {
        NodeGroup newNodeGroup = new NodeGroup();
        newNodeGroup.setNodeGroupId("");
        newNodeGroup.setDescription("");
        this.newItem = newNodeGroup;
    }

    @Override
    public boolean save() {
        // Validation failure returns false with nothing written or saved.
        if (binder.validate().isOk()) {
            IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();

            if (!isBulk) {
                NodeGroup nodeGroup;
                // Single edit writes the binder into the one selected group, or into newItem when
                // creating.
                if (!newItemFlag) {
                    try {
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
                nodeGroup.setLastUpdateBy(controller.getConsoleUser().getUserId());

                // Save
                configService.saveNodeGroup(nodeGroup);
                // The event title depends on newItemFlag and carries the group id as its label.
                addEvent(newItemFlag ? "Group Created" : "Group Modified", nodeGroup.getNodeGroupId());
            } else {
                // Bulk: only the description can change, and each group keeps its own id; every
                // group is stamped and saved separately.
                for (NodeGroup nodeGroup : itemSet) {
                    // Index 0 is the description, the only entry initFields adds to
                    // advancedFieldList, so adding an advanced field before it would shift this
                    // lookup.
                    FormField descriptionField = advancedFieldList.get(0);

                    Checkbox checkbox = descriptionField.getCheckbox();
                    // The value is copied only when the checkbox is ticked, and it is turned into
                    // text with toString.
                    if (checkbox != null && (boolean) checkbox.getValue()) {
                        nodeGroup.setDescription(descriptionField.getField().getValue().toString());
                    }
                    nodeGroup.setLastUpdateBy(controller.getConsoleUser().getUserId());

                    // Save
                    configService.saveNodeGroup(nodeGroup);
                }
                addEvent("Group Modified", itemSet.stream().map(NodeGroup::getNodeGroupId).collect(Collectors.toSet()));
            }

            // The optional listener hears of the save once, after all groups are saved.
            if (this.formListener != null) {
                this.formListener.formSaved();
            }
        } else {
            return false;
        }

        return true;
    }

    @Override
    public void delete() {
        // Deletes by group id, one call per item, then logs one event holding the set of those
        // ids.
        IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();

        // Delete
        for (NodeGroup nodeGroup : itemSet) {
            configService.deleteNodeGroup(nodeGroup.getNodeGroupId());
        }
        addEvent("Group Deleted", itemSet.stream().map(NodeGroup::getNodeGroupId).collect(Collectors.toSet()));
        if (this.formListener != null) {
            this.formListener.formDeleted();
        }
    }

    @Override
    protected List<String> getOrderedFieldIds() {
        List<String> orderedFields = new ArrayList<>();
        orderedFields.add("nodeGroupId");
        orderedFields.add("description");

        return orderedFields;
    }

    @Override
    public String getKeyId() {
        return "nodeGroupId";
    }

    @Override
    public String getHelpSectionName() {
        return "_groups";
    }
}
