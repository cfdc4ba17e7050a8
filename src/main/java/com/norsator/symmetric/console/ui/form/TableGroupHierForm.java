/*
 * Vaadin form that creates, edits, copies, renames, bulk-edits and deletes table group hierarchy
 * entries through the table group service. initFields builds the bound input fields and caches the
 * table groups in a map. Choosing a table group refills the parent choices and decides whether a
 * relation type is required. save validates the binder and then either writes one bean through it
 * or, in bulk mode, copies each ticked field onto every selected entry. The fields parentId,
 * relationType, originalId and requireRelationType are set during initFields and the table group
 * listener, and save, the validators and tableGroupIdChanged read them later.
 */
package com.norsator.symmetric.console.ui.form;

import com.norsator.symmetric.console.model.TableGroup;
import com.norsator.symmetric.console.model.TableGroupHier;
import com.norsator.symmetric.console.service.ITableGroupService;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.function.SerializablePredicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class TableGroupHierForm extends AbstractForm<TableGroupHier> {
    
    private static final long serialVersionUID = 1L;    
    
    /**
     * Filled in initFields from the service's table groups, keyed by id; tableGroupIdChanged reads
     * it to find the chosen group's writer type.
     */
    private Map<String, TableGroup> tableGroupMap;
    
    /**
     * Kept as fields rather than locals because tableGroupIdChanged replaces the parent choices
     * and changes the relation type rules after the form is built.
     */
    private Select<String> parentId;
    private Select<TableGroupHier.RelationType> relationType;
    /**
     * Id of the single edited entry, taken before the binder can overwrite it; save compares it
     * with the bean's id to spot a rename and passes it as the copy source. It stays null for new
     * items and bulk edits.
     */
    private String originalId;
    
    /**
     * Read by the relation type validator each time validation runs, so the rule follows whichever
     * table group is currently selected.
     */
    private boolean requireRelationType;

    public TableGroupHierForm(IUIController controller, Set<TableGroupHier> itemSet, boolean newItemFlag, boolean deleteFlag) {
        super(controller, itemSet, newItemFlag, deleteFlag);
    }

    @Override
    public void initFields() {
        
        // Only a single existing entry has one original id; the first element of itemSet is that
        // entry.
        if (!newItemFlag && !isBulk) {
            originalId = itemSet.iterator().next().getId();
        }
        
        binder = new Binder<>(TableGroupHier.class);
        
        TextField id = new TextField();
        id.setId("id");
        // Each required-field validator also passes when isBulk is set, so that fields left blank
        // in a bulk edit do not block the save.
        binder.forField(id).withValidator((SerializablePredicate<String> & Serializable) value -> !StringUtils.isBlank(value) || isBulk,
                controller.getMessage("%s is required.", "Table Group Hierarchy Id"))
                .bind("id");
        id.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(id, controller.getMessage("Table Group Hierarchy Id")));
        
        ITableGroupService tableGroupService = controller.getTableGroupService();
        List<TableGroup> tableGroupList = tableGroupService.getTableGroups(true);
        List<String> tableGroupIdList = new ArrayList<>();
        tableGroupMap = new HashMap<>();
        // Builds the sorted choice list and the lookup map in one pass; if two groups share an id,
        // the map keeps the last one and the list holds the id twice.
        for (TableGroup group : tableGroupList) {
            tableGroupIdList.add(group.getId());
            tableGroupMap.put(group.getId(), group);
        }
        // Case-insensitive sort, so "alpha", "Beta" and "gamma" come out in that order and not
        // with "Beta" first.
        tableGroupIdList.sort(String.CASE_INSENSITIVE_ORDER);
        Select<String> tableGroupId = new Select<>();
        tableGroupId.setItems(tableGroupIdList);
        tableGroupId.setId("tableGroupId");
        // Runs on every value change of the group select, keeping parentId's choices and the
        // relation type rule in step with the chosen group.
        tableGroupId.addValueChangeListener(
                (HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> & Serializable) event -> tableGroupIdChanged(event.getValue()));
        binder.forField(tableGroupId).withValidator((SerializablePredicate<String> & Serializable) value -> value != null || isBulk,
                controller.getMessage("%s is required.", "Table Group Id"))
                .bind("tableGroupId");
        tableGroupId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(tableGroupId, controller.getMessage("Table Group Id")));
        
        TextField sourceCatalogName = new TextField();
        sourceCatalogName.setId("sourceCatalogName");
        binder.forField(sourceCatalogName).bind("sourceCatalogName");
        fieldList.add(new FormField(sourceCatalogName, controller.getMessage("Source Catalog")));
        
        TextField sourceSchemaName = new TextField();
        sourceSchemaName.setId("sourceSchemaName");
        binder.forField(sourceSchemaName).bind("sourceSchemaName");
        fieldList.add(new FormField(sourceSchemaName, controller.getMessage("Source Schema")));
        
        TextField sourceTableName = new TextField();
        sourceTableName.setId("sourceTableName");
        // Compares against the field's empty value, which is the empty string for a TextField, so
        // " " passes here while the id field, checked with isBlank, would reject it.
        binder.forField(sourceTableName).withValidator((SerializablePredicate<String> & Serializable) value -> !value.equals(sourceTableName.getEmptyValue()) || isBulk,
                controller.getMessage("%s is required.", "Source Table"))
                .bind("sourceTableName");
        sourceTableName.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(sourceTableName, controller.getMessage("Source Table")));
        
        // No items are set here; tableGroupIdChanged supplies them once a table group is chosen,
        // and an empty selection stands for having no parent.
        parentId = new Select<>();
        parentId.setId("parentId");
        parentId.setEmptySelectionAllowed(true);
        binder.forField(parentId).bind("parentId");
        fieldList.add(new FormField(parentId, controller.getMessage("Parent Id")));
        
        relationType = new Select<>();
        relationType.setItems(TableGroupHier.RelationType.values());
        relationType.setId("relationType");
        relationType.setEmptySelectionAllowed(true);
        binder.forField(relationType).withValidator((SerializablePredicate<TableGroupHier.RelationType> & Serializable) value -> value != null || !requireRelationType,
                controller.getMessage("Relation Type is required when the table group has a non-default writer type."))
                .bind("relationType");
        fieldList.add(new FormField(relationType, controller.getMessage("Relation Type")));
        
        TextField primaryColumnNames = new TextField();
        primaryColumnNames.setId("primaryColumnNames");
        binder.forField(primaryColumnNames).withValidator((SerializablePredicate<String> & Serializable) value -> !value.equals(primaryColumnNames.getEmptyValue()) || isBulk,
                controller.getMessage("%s is required.", "Primary Column Names"))
                .bind("primaryColumnNames");
        primaryColumnNames.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(primaryColumnNames, controller.getMessage("Primary Column Names")));
        
        TextField localColumnNames = new TextField();
        localColumnNames.setId("localColumnNames");
        binder.forField(localColumnNames).bind("localColumnNames");
        fieldList.add(new FormField(localColumnNames, controller.getMessage("Local Column Names")));
        
        TextField parentColumnNames = new TextField();
        parentColumnNames.setId("parentColumnNames");
        binder.forField(parentColumnNames).bind("parentColumnNames");
        fieldList.add(new FormField(parentColumnNames, controller.getMessage("Parent Column Names")));
        
    }

    @Override
    protected void generateNewItem() {
        newItem = new TableGroupHier();
    }

    @Override
    public boolean save(boolean saveAsCopy) {
        // If any validator fails, nothing is written or saved and false is returned.
        if (binder.validate().isOk()) {         
            ITableGroupService tableGroupService = controller.getTableGroupService();
            if (!isBulk) {
                TableGroupHier hier;
                if (!newItemFlag) {
                    // A copy is written into a separate newItem so the entry being edited keeps
                    // its stored values; otherwise the edited entry itself receives the form
                    // values.
                    try {
                        if (saveAsCopy) {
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
                        hier = newItem;
                    } else {
                        hier = itemSet.iterator().next();                
                    } 
                    hier.setLastUpdateBy(controller.getConsoleUser().getUserId());  
                    // Chooses the service call: a copy passes originalId as its source; a changed
                    // id, such as originalId "h1" edited to "h2", calls renameTableGroupHier("h1",
                    // hier); an unchanged id is a plain save.
                    if (saveAsCopy) {
                        tableGroupService.saveTableGroupHierAsCopy(originalId, hier);
                    } else if (originalId != null && !originalId.equals(hier.getId())) {
                        tableGroupService.renameTableGroupHier(originalId, hier);
                    } else {
                        tableGroupService.saveTableGroupHier(hier);
                    }
                } else {
                    // New entries get both creator and last updater set to the current console
                    // user.
                    try {
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    hier = newItem;
                    hier.setLastUpdateBy(controller.getConsoleUser().getUserId());      
                    hier.setCreateBy(controller.getConsoleUser().getUserId());
                    tableGroupService.saveTableGroupHier(hier);
                }
                // The label follows newItemFlag alone, so a save-as-copy of an existing entry is
                // recorded as "Modified".
                addEvent(newItemFlag ? "Table Group Hier Created" : "Table Group Hier Modified", hier.getId());
            } else {
                // Bulk mode skips the binder entirely; only fields whose checkbox is ticked are
                // copied onto each selected entry before it is saved.
                for (TableGroupHier hier : itemSet) {
                    saveFieldsToTableGroupHier(hier);
                    hier.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    tableGroupService.saveTableGroupHier(hier);
                }
                // A single event covers the whole bulk save, carrying the set of all affected ids.
                addEvent("Table Group Hier Modified", itemSet.stream().map(TableGroupHier::getId).collect(Collectors.toSet()));
            }
            
            if (formListener != null) {
                formListener.formSaved();
            }
            return true;
        }
        return false;
    }
    
    /**
     * Maps each field's component id to the matching setter. The "id" field has no case, so bulk
     * edits never change ids, and a component without an id yields "" and matches no case.
     */
    protected void saveFieldsToTableGroupHier(TableGroupHier hier) {        
        for (FormField formField : fieldList) {
            @SuppressWarnings("unchecked")
            HasValue<?, Object> field = (HasValue<?, Object>) formField.getField();
            Checkbox checkbox = formField.getCheckbox();
            if (checkbox != null && checkbox.getValue() && field instanceof Component) {
                String fieldName = ((Component) field).getId().orElse("");
                switch (fieldName){
                case "tableGroupId":
                    hier.setTableGroupId((String) field.getValue());
                    break;
                case "sourceCatalogName":
                    hier.setSourceCatalogName((String) field.getValue());
                    break;
                case "sourceSchemaName":
                    hier.setSourceSchemaName((String) field.getValue());
                    break;
                case "sourceTableName":
                    hier.setSourceTableName((String) field.getValue());
                    break;
                case "parentId":
                    hier.setParentId((String) field.getValue());
                    break;
                case "relationType":
                    hier.setRelationType((TableGroupHier.RelationType) field.getValue());
                    break;
                case "primaryColumnNames":
                    hier.setPrimaryColumnNames((String) field.getValue());
                    break;
                case "localColumnNames":
                    hier.setLocalColumnNames((String) field.getValue());
                    break;
                case "parentColumnNames":
                    hier.setParentColumnNames((String) field.getValue());
                    break;
                }            
            }
            
        }
        
    }

    @Override
    public void delete() {
        
        // Deletes by id one entry at a time, then records one event with all deleted ids and
        // notifies the listener.
        for (TableGroupHier hier : itemSet) {
            controller.getTableGroupService().deleteTableGroupHier(hier.getId());
        }
        addEvent("Table Group Hier Deleted", itemSet.stream().map(TableGroupHier::getId).collect(Collectors.toSet()));
        if (formListener != null) {
            formListener.formDeleted();
        }
        
    }

    /**
     * A null id leaves the list empty, so no parent can be picked until a group is chosen.
     */
    private void tableGroupIdChanged(String id) {
        List<String> hierIdList = new ArrayList<>();
        if (id != null) {
            for (TableGroupHier hier : controller.getTableGroupService().getTableGroupHiersByTableGroupId(id, false)) {
                hierIdList.add(hier.getId());
            }
            hierIdList.sort(String.CASE_INSENSITIVE_ORDER);
        }
        // The current parent is kept only if it belongs to the new group's hierarchies; a null
        // value is not in the list and just clears again.
        if (!hierIdList.contains(parentId.getValue())) {
            parentId.clear();
        }
        parentId.setItems(hierIdList);

        // HashMap allows a null key, so a null id returns null here and the relation type becomes
        // optional.
        TableGroup group = tableGroupMap.get(id);
        
        // A writer type of null or DEFAULT gives false; any other writer type gives true, which
        // shows the required indicator and removes the empty choice.
        requireRelationType = group != null && group.getWriterType() != null && !group.getWriterType().equals(TableGroup.WriterType.DEFAULT);
        relationType.setRequiredIndicatorVisible(requireRelationType);
        relationType.setEmptySelectionAllowed(!requireRelationType);

    }
    
    @Override
    protected List<String> getOrderedFieldIds(){
        List<String> orderedFields = new ArrayList<>();
        orderedFields.add("id");
        orderedFields.add("tableGroupId");
        orderedFields.add("sourceCatalogName");
        orderedFields.add("sourceSchemaName");
        orderedFields.add("sourceTableName");
        orderedFields.add("parentId");
        orderedFields.add("relationType");
        orderedFields.add("primaryColumnNames");
        orderedFields.add("localColumnNames");
        orderedFields.add("parentColumnNames");
        return orderedFields;
    }
    
    @Override
    public String getKeyId() {
        return "id";
    }
    
    @Override
    public String getHelpSectionName() {
        return "_table_group_hiers";
    }
}
