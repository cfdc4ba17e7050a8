/*
 * Builds and handles a form for creating, editing, copying, bulk-editing and deleting table groups
 * through the table group service. initFields records the id of the single item being edited and
 * binds the id, group link, description and writer type; in bulk mode the required checks always
 * pass. save takes one of three paths. A single existing item is copied, renamed or saved in
 * place. A new item is saved with its creator set. In bulk mode, only the checkbox-ticked fields
 * are copied onto every selected group. delete removes each selected group by id.
 */
package com.norsator.symmetric.console.ui.form;

import com.norsator.symmetric.console.model.TableGroup;
import com.norsator.symmetric.console.model.TableGroup.WriterType;
import com.norsator.symmetric.console.service.ITableGroupService;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.function.SerializablePredicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class TableGroupForm extends AbstractForm<TableGroup> {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Holds the id of the single item being edited, captured before the binder can change it. It
	 * stays null for new items and bulk edits, and save uses it to detect a rename and to name the
	 * source of a copy.
	 */
	private String originalId;

    public TableGroupForm(IUIController controller, Set<TableGroup> itemSet, boolean newItemFlag, boolean deleteFlag) {
        super(controller, itemSet, newItemFlag, deleteFlag);
    }

    @Override
    public void initFields() {

    	if (!newItemFlag && !isBulk) {
    		// Taken from the first element of the set, which is the item being edited when neither
    		// flag is set.
    		originalId = itemSet.iterator().next().getId();
    	}

        binder = new Binder<TableGroup>(TableGroup.class);

        TextField id = new TextField();
        id.setId("id");
        // In bulk mode this check always passes, because the id field is never applied to the
        // selected groups.
        binder.forField(id).withValidator(
                (SerializablePredicate<String> & Serializable) value -> !StringUtils.isBlank(value) || isBulk,
                controller.getMessage("%s is required.", "Table Group Id")).bind("id");
        id.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(id, controller.getMessage("Table Group Id")));

        List<String> nodeGroupIds = new ArrayList<String>();
        for (NodeGroup nodeGroup : controller.getSymmetricEngine().getConfigurationService()
                .getNodeGroups()) {
            nodeGroupIds.add(nodeGroup.getNodeGroupId());
        }
        Select<NodeGroupLink> nodeGroupLink = new Select<NodeGroupLink>();
        // The choices are the links returned by getNodeGroupLinks(false), and the selected object
        // itself is bound to nodeGroupLink.
        nodeGroupLink.setItems(controller.getSymmetricEngine().getConfigurationService()
                .getNodeGroupLinks(false));
        nodeGroupLink.setId("nodeGroupLink");
        // Null is allowed only in bulk mode, where a field is applied only if its checkbox is
        // ticked.
        binder.forField(nodeGroupLink)
                .withValidator((SerializablePredicate<NodeGroupLink> & Serializable) value -> (value != null || isBulk),
                        controller.getMessage("%s is required.", "Group Link"))
                .bind("nodeGroupLink");
        nodeGroupLink.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(nodeGroupLink, controller.getMessage("Group Link")));

        // Fields in this list go through the same checkbox-driven apply step as fieldList when
        // many groups are saved.
        advancedFieldList = new ArrayList<FormField>();

        TextArea description = new TextArea();
        description.setId("description");
        description.setHeight("102px");
        description.setWidth("30em");
        binder.forField(description).bind("description");
        // Visible only when isBulk is true.
        description.setVisible(isBulk);
        advancedFieldList.add(new FormField(description, controller.getMessage("Description")));

        Select<WriterType> writerType = new Select<>();
        writerType.setItems(WriterType.values());
        writerType.setId("writerType");
        writerType.setEmptySelectionAllowed(true);
        // A null value, which is the empty choice allowed above, shows as a blank label. Other
        // values are lowercased and each whitespace-separated word is capitalized, so a toString
        // of "FOO BAR" would read "Foo Bar".
        writerType.setItemLabelGenerator(
            (ItemLabelGenerator<WriterType> & Serializable) value -> {
                    return value != null ? WordUtils.capitalizeFully(value.toString()) : "";
            });
        // There is no validator, so leaving the writer type empty is accepted and writes null.
        binder.forField(writerType)
                .bind("writerType");
        fieldList.add(new FormField(writerType,
                controller.getMessage("Writer Type")));
        
    }

    @Override
    protected void generateNewItem() {
        newItem = new TableGroup();
    }

    @Override
    public boolean save(boolean saveAsCopy) {

        // All validators run first, and a failure returns false without touching any item or
        // calling the service.
        if (binder.validate().isOk()) {
            
            ITableGroupService tableGroupService = controller.getTableGroupService();
            
            if (!isBulk) {
                
                TableGroup group;
                // Editing one existing group: with saveAsCopy the binder writes into a separate
                // newItem so the selected item stays unchanged; otherwise it writes straight into
                // the selected item.
                if (!newItemFlag) {
                    try {
                        if (saveAsCopy) {
                            // Creates the copy's target on demand when none exists yet.
                            if (newItem == null) {
                                generateNewItem();
                            }
                            binder.writeBean(newItem);
                        } else {
                            binder.writeBean(itemSet.iterator().next());
                        }
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
    
                    if (saveAsCopy) {
                        group = newItem;
                    } else {
                        group = itemSet.iterator().next();
                    }
                    
                    group.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    
                    // A copy takes precedence over a rename, so a copy is saved from originalId
                    // even if the id changed. Otherwise a changed id means a rename from
                    // originalId, and an unchanged id means a plain save.
                    if (saveAsCopy) {
                        tableGroupService.saveTableGroupAsCopy(originalId, group);  
                    } else if (originalId != null && !originalId.equals(group.getId())) {
                        tableGroupService.renameTableGroup(originalId, group);
                    } else {
                        tableGroupService.saveTableGroup(group);
                    }
                    
                } else {
                    // For a new group, both the creator and the last updater are set to the
                    // current console user.
                    try {
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    
                    group = newItem;
                    
                    group.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    group.setCreateBy(controller.getConsoleUser().getUserId());
                    
                    tableGroupService.saveTableGroup(group);
                }
                
                // In-place edits, renames and copies are all logged as Modified, since only
                // newItemFlag is checked here.
                addEvent(newItemFlag ? "Table Group Created" : "Table Group Modified", group.getId());
                
            } else {
             
                // Bulk edit: each selected group gets the ticked values from both field lists and
                // its own save call, and its id is never changed.
                for (TableGroup group : itemSet) {
                    saveFieldsToTableGroup(fieldList, group);
                    saveFieldsToTableGroup(advancedFieldList, group);
                    group.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    tableGroupService.saveTableGroup(group);
                }

                // A single event lists the distinct ids of all groups touched.
                addEvent("Table Group Modified", itemSet.stream().map(n -> n.getId()).collect(Collectors.toSet()));
            
            }
            
            if (formListener != null) {
                formListener.formSaved();
            }
            
            return true;
            
        } else {
            
            return false;
            
        }

    }
    
    // Applies only the fields whose bulk-edit checkbox is ticked
    private void saveFieldsToTableGroup(List<FormField> fields, TableGroup group) {
        // Only fields with a ticked checkbox are applied, matched by component id. An id outside
        // the three cases, such as "id", falls through the switch and is ignored, and a field with
        // no checkbox is skipped.
        for (FormField formField : fields) {
            HasValue<?, ?> field = formField.getField();
            Checkbox checkbox = formField.getCheckbox();
            if (checkbox != null && (boolean) checkbox.getValue() && field instanceof Component) { 
                String id = ((Component) field).getId().orElse("");
                switch(id) {
                case "nodeGroupLink":
                    group.setNodeGroupLink((NodeGroupLink) field.getValue());
                    break;
                case "description":
                    group.setDescription((String) field.getValue());
                    break;
                case "writerType":
                    group.setWriterType((WriterType) field.getValue());
                    break;
                }
            }
        }
    }

    @Override
    public void delete() {
        // Each group is deleted by id in its own service call, and then one event lists them all.
        for (TableGroup group : itemSet) {
            controller.getTableGroupService().deleteTableGroup(group.getId());
        }
        addEvent("Table Group Deleted", itemSet.stream().map(n -> n.getId()).collect(Collectors.toSet()));
        if (formListener != null) {
            formListener.formDeleted();
        }
    }

    @Override
    protected List<String> getOrderedFieldIds() {
        // These ids match the ones given to the components in initFields.
        List<String> orderedFields = new ArrayList<String>();
        orderedFields.add("id");
        orderedFields.add("nodeGroupLink");
        orderedFields.add("description");
        orderedFields.add("writerType");
        return orderedFields;
    }

    @Override
    public String getKeyId() {
        // Refers to the id set on the Table Group Id field.
        return "id";
    }

    @Override
    public String getHelpSectionName() {
        return "_table_groups";
    }

}
