/*
 * Builds and saves the edit form for table transforms, covering one new or existing transform as
 * well as a bulk edit of several at once. initFields binds each input to a
 * TransformTableNodeGroupLink property through a Binder. When the "console.remote.meta.data"
 * parameter is on, it swaps the free-text source and target inputs for dropdowns. Those dropdowns
 * are filled from trigger routers, existing transforms and the controller's catalog, schema and
 * table lookups. Changing the group link or transform point reloads the source tables and target
 * catalogs, and each catalog or schema choice cascades into the next list. On save, a transform
 * that no trigger router or extract transform is found to feed waits behind a confirmation dialog
 * before it reaches the transform service.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConfirmDialog;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.HasValue.ValueChangeEvent;
import com.vaadin.flow.component.HasValue.ValueChangeListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Result;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.data.binder.ValueContext;
import com.vaadin.flow.data.converter.Converter;
import com.vaadin.flow.data.converter.StringToIntegerConverter;
import com.vaadin.flow.function.SerializablePredicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.io.data.transform.ColumnPolicy;
import org.norsator.symmetric.io.data.transform.TargetDmlAction;
import org.norsator.symmetric.io.data.transform.TransformPoint;
import org.norsator.symmetric.io.data.transform.TransformTable;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.ITransformService;
import org.norsator.symmetric.service.impl.TransformService.TransformTableNodeGroupLink;
import org.norsator.vaadin.ui.common.CommonUiUtils;

/**
 * Edits TransformTableNodeGroupLink items; the inputs below are kept on the instance rather than
 * as locals because listeners and the load and get helpers read and replace them after initFields
 * has returned.
 */
public class TransformTableForm extends AbstractEditForm<TransformTableNodeGroupLink> {

    private static final long serialVersionUID = 1L;
        
    /**
     * Kept as a field so the listeners and the source and target lookups can read the chosen link;
     * its source group drives the source table list and its target group drives the target
     * catalog, schema and table lookups.
     */
    Select<NodeGroupLink> nodeGroupLink;
    Select<TransformPoint> transformPoint;
    TextField sourceCatalogName;
    TextField sourceSchemaName;
    /**
     * Dropdown of source tables, null until the first loadSourceTables call creates it; later
     * calls only replace its items.
     */
    Select<TableReference> sourceTableName;
    /**
     * These three selects are created inside loadTargetCatalogs, loadTargetSchemas and
     * loadTargetTables, and they form a chain: a new catalog value reloads schemas and a new
     * schema value reloads tables.
     */
    Select<NamedOption> targetCatalogName;
    Select<NamedOption> targetSchemaName;
    Select<String> targetTableName;
    /**
     * Target table of the single existing item being edited; getTargetTables puts it first in the
     * option list so the saved value stays selectable even when the looked-up tables lack it.
     */
    String initialTargetTableName;
    
    public TransformTableForm(ConsoleController controller, Set<TransformTableNodeGroupLink> itemSet,
            boolean newItemFlag) {
        super(controller, itemSet, newItemFlag);
    }

    /**
     * Builds every input, binds it, and places it in fieldList or advancedFieldList. The order of
     * steps matters: the nodeGroupLink and transformPoint listeners each read the other, and the
     * target selects exist only after loadTargetCatalogs has run.
     */
    @Override
    public void initFields() {
        
        binder = new Binder<>(TransformTableNodeGroupLink.class);
        
        // Only one existing item has a target table worth preserving, so bulk edits and new items
        // leave initialTargetTableName null.
        if (!isBulk && !newItemFlag) {
            initialTargetTableName = itemSet.iterator().next().getTargetTableName();
        }

        // Create basic fields
        TextField transformId = new TextField();
        transformId.setId("transformId");
        transformId.setClassName("input-long");
        // Required only outside bulk mode, where an empty id fails this check. In bulk mode every
        // validator in this method lets any value through, including an empty one, because
        // saveFieldsToTransformTable writes back only the fields whose checkbox is ticked.
        binder.forField(transformId)
                .withValidator(
                        (SerializablePredicate<String> & Serializable) value -> !value.equals(transformId.getEmptyValue()) || isBulk,
                        controller.getMessage("%s is required.", "Transform Id"))
                .bind("transformId");
        transformId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(transformId, controller.getMessage("Transform Id")));

        IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();
        nodeGroupLink = new Select<>();
        nodeGroupLink.setItems(configService.getNodeGroupLinks(false));
        nodeGroupLink.setId("nodeGroupLink");
        formatComboBox(nodeGroupLink);
        nodeGroupLink.setClassName("input-long");
        binder.forField(nodeGroupLink)
                .withValidator((SerializablePredicate<NodeGroupLink> & Serializable) value -> value != null
                        || isBulk, controller.getMessage("%s is required.", "Group Link"))
                .bind("nodeGroupLink");
        // The transformPoint null check is needed because this listener is registered before
        // transformPoint is created, and getSourceTables reads transformPoint's value.
        nodeGroupLink.addValueChangeListener((ValueChangeListener<? super ValueChangeEvent<NodeGroupLink>> & Serializable) event -> {
            if (transformPoint != null) {
                loadSourceTables(getSourceTables());
                loadTargetCatalogs(getTargetCatalogs());
            }
        });
        nodeGroupLink.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(nodeGroupLink, controller.getMessage("Group Link")));

        transformPoint = new Select<>(TransformPoint.values());
        transformPoint.setId("transformPoint");
        formatComboBox(transformPoint);
        transformPoint.setClassName("input-long");
        binder.forField(transformPoint)
                .withValidator((SerializablePredicate<TransformPoint> & Serializable) value -> value != null || isBulk,
                        controller.getMessage("%s is required.", "Transform Point"))
                .bind("transformPoint");
        // The transform point changes the source list because LOAD also offers the targets of
        // existing EXTRACT transforms on the same link, through
        // getSourceTablesBasedOnExtractTransform.
        transformPoint.addValueChangeListener((ValueChangeListener<? super ValueChangeEvent<TransformPoint>> & Serializable) event -> {
            if (nodeGroupLink != null) {
                loadSourceTables(getSourceTables());
                loadTargetCatalogs(getTargetCatalogs());
            }
        });
        transformPoint.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(transformPoint, controller.getMessage("Transform Point")));

        Select<ColumnPolicy> columnPolicy = new Select<>(ColumnPolicy.values());
        // SPECIFIED is preselected so the required check passes without any input from the user.
        columnPolicy.setValue(ColumnPolicy.SPECIFIED);
        columnPolicy.setId("columnPolicy");
        formatComboBox(columnPolicy);
        columnPolicy.setClassName("input-long");
        binder.forField(columnPolicy)
                .withValidator((SerializablePredicate<ColumnPolicy> & Serializable) value -> value != null
                        || isBulk, controller.getMessage("%s is required.", "Column Policy"))
                .bind("columnPolicy");
        columnPolicy.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(columnPolicy, controller.getMessage("Column Policy")));

        // advancedFieldList is created only here, so anything added to it must come after this
        // line.
        advancedFieldList = new ArrayList<>();

        sourceCatalogName = new TextField();
        sourceCatalogName.setId("sourceCatalogName");
        sourceCatalogName.setClassName("input-long");
        binder.forField(sourceCatalogName).bind("sourceCatalogName");
                
        sourceSchemaName = new TextField();
        sourceSchemaName.setId("sourceSchemaName");
        sourceSchemaName.setClassName("input-long");
        binder.forField(sourceSchemaName).bind("sourceSchemaName");
                        
        // With remote metadata on, the source table and the three target names come from
        // dropdowns; otherwise the else branch offers plain text fields for all six names.
        if (controller.getSymmetricEngine().getParameterService().is("console.remote.meta.data", false)) {

            // The catalog and schema text fields stay bound but are hidden among the advanced
            // fields; the sourceTableName listener below fills them from the chosen table
            // reference.
            sourceCatalogName.setVisible(false);
            advancedFieldList.add(new FormField (sourceCatalogName, controller.getMessage("Source Catalog")));

            sourceSchemaName.setVisible(false);
            advancedFieldList.add(new FormField (sourceSchemaName, controller.getMessage("Source Schema")));
                      
            // This first call creates sourceTableName, which is what lets the following lines
            // configure the select without a null check.
            loadSourceTables(getSourceTables());
            sourceTableName.setId("sourceTableName");
            // Only non-empty catalog or schema values are copied, so picking a table that has
            // neither leaves the earlier text in those fields untouched.
            sourceTableName.addValueChangeListener((ValueChangeListener<? super ValueChangeEvent<TableReference>> & Serializable) event -> {
                TableReference item = sourceTableName.getValue();
                if (item != null && StringUtils.isNotEmpty(item.getCatalog())) {
                    sourceCatalogName.setValue(item.getCatalog());    
                }
                if (item != null && StringUtils.isNotEmpty(item.getSchema())) {
                    sourceSchemaName.setValue(item.getSchema());
                }                    
            });                
            sourceTableName.setRequiredIndicatorVisible(!isBulk);
            if (!isBulk) {
                // The validator sees the TableReference before TableConverter turns it into the
                // stored string. For example, table orders in catalog sales and schema dbo is
                // stored as "orders (sales.dbo)", which saveModel later cuts back to "orders".
                binder.forField(sourceTableName)
                    .withValidator((SerializablePredicate<TableReference> & Serializable) value -> value != null && !value.equals(sourceTableName.getEmptyValue()), 
                            controller.getMessage("%s is required.", "Source Table"))
                    .withConverter(new TableConverter()).bind("sourceTableName");
                fieldList.add(new FormField (sourceTableName, controller.getMessage("Source Table")));
            } else {
                    binder.forField(sourceTableName)
                        .withConverter(new TableConverter()).bind("sourceTableName");
                    fieldList.add(new FormField (sourceTableName, controller.getMessage("Source Table")));
            }
            
            // loadTargetCatalogs selects its default entry, and that value change fires the
            // catalog listener, which builds targetSchemaName; setting the schema default then
            // builds targetTableName. This cascade is why the following lines can use both selects
            // with no null checks.
            loadTargetCatalogs(getTargetCatalogs());        
            targetCatalogName.setId("targetCatalogName");
            // The empty selection maps to null through CatalogConverter, whereas the "<default>"
            // entry maps to an empty id.
            targetCatalogName.setEmptySelectionAllowed(true);
            binder.forField(targetCatalogName).withConverter(new CatalogConverter()).bind("targetCatalogName");
            fieldList.add(new FormField (targetCatalogName, controller.getMessage("Target Catalog")));

            targetSchemaName.setId("targetSchemaName");
            targetSchemaName.setEmptySelectionAllowed(true);
            binder.forField(targetSchemaName).withConverter(new CatalogConverter()).bind("targetSchemaName");
            fieldList.add(new FormField (targetSchemaName, controller.getMessage("Target Schema")));
            
            targetTableName.setId("targetTableName");                
            targetTableName.setRequiredIndicatorVisible(!isBulk);
            if (!isBulk) {
                // Outside bulk mode, both null and the select's empty value fail this check.
                binder.forField(targetTableName)
                    .withValidator((SerializablePredicate<String> & Serializable) value -> value != null && !value.equals(targetTableName.getEmptyValue()), 
                            controller.getMessage("%s is required.", "Target Table"))
                    .bind("targetTableName");
                fieldList.add(new FormField (targetTableName, controller.getMessage("Target Table")));
            } else {
                binder.forField(targetTableName).bind("targetTableName");
                fieldList.add(new FormField (targetTableName, controller.getMessage("Target Table")));
            }

        } else {    
        
            // In this branch the source catalog and schema fields are shown among the main fields
            // instead of being hidden among the advanced ones.
            fieldList.add(new FormField (sourceCatalogName, controller.getMessage("Source Catalog")));

            fieldList.add(new FormField (sourceSchemaName, controller.getMessage("Source Schema")));

            // The source table is typed by hand here. This TextField shares the id sourceTableName
            // with the dropdown variant, and saveFieldsToTransformTable tells the two apart by the
            // field's type.
            TextField sourceTableNameField = new TextField();
            sourceTableNameField.setId("sourceTableName");
            sourceTableNameField.setClassName("input-long");
            binder.forField(sourceTableNameField)
                    .withValidator(
                            (SerializablePredicate<String> & Serializable) value -> !value.equals(sourceTableNameField.getEmptyValue()) || isBulk,
                            controller.getMessage("%s is required.", "Source Table"))
                    .bind("sourceTableName");
            sourceTableNameField.setRequiredIndicatorVisible(!isBulk);
            fieldList.add(new FormField (sourceTableNameField, controller.getMessage("Source Table")));

            // Like the source table, the target catalog, schema and table fields reuse the
            // dropdown ids; the TextField checks in saveFieldsToTransformTable route their values
            // as plain strings.
            TextField targetCatalogNameField = new TextField();
            targetCatalogNameField.setId("targetCatalogName");
            targetCatalogNameField.setClassName("input-long");
            binder.forField(targetCatalogNameField).bind("targetCatalogName");
            fieldList.add(new FormField (targetCatalogNameField, controller.getMessage("Target Catalog")));

            TextField targetSchemaNameField = new TextField();
            targetSchemaNameField.setId("targetSchemaName");
            targetSchemaNameField.setClassName("input-long");
            binder.forField(targetSchemaNameField).bind("targetSchemaName");
            fieldList.add(new FormField (targetSchemaNameField, controller.getMessage("Target Schema")));

            TextField targetTableNameField = new TextField();
            targetTableNameField.setId("targetTableName");
            targetTableNameField.setClassName("input-long");
            binder.forField(targetTableNameField)
                    .withValidator(
                            (SerializablePredicate<String> & Serializable) value -> !value.equals(targetTableNameField.getEmptyValue()) || isBulk,
                            controller.getMessage("%s is required.", "Target Table"))
                    .bind("targetTableName");
            targetTableNameField.setRequiredIndicatorVisible(!isBulk);
            fieldList.add(new FormField (targetTableNameField, controller.getMessage("Target Table")));
        }
        
        Checkbox updateFirst = new Checkbox();
        updateFirst.setId("updateFirst");
        binder.forField(updateFirst).bind("updateFirst");
        advancedFieldList.add(new FormField(updateFirst, controller.getMessage("Update First")));

        // Only these three delete actions are offered, in this order.
        List<TargetDmlAction> deleteActionList = new ArrayList<>();
        deleteActionList.add(TargetDmlAction.NONE);
        deleteActionList.add(TargetDmlAction.DEL_ROW);
        deleteActionList.add(TargetDmlAction.UPDATE_COL);

        Select<TargetDmlAction> deleteAction = 
                new Select<>(deleteActionList.toArray(
                        new TargetDmlAction[deleteActionList.size()]));
        // DEL_ROW is preselected, matching the default that generateNewItem puts on a new item.
        deleteAction.setValue(TargetDmlAction.DEL_ROW);
        deleteAction.setId("deleteAction");
        formatComboBox(deleteAction);
        deleteAction.setClassName("input-long");
        binder.forField(deleteAction)
                .withValidator(
                        (SerializablePredicate<TargetDmlAction> & Serializable) value -> value != null || isBulk,
                        controller.getMessage("%s is required.", "Delete Action"))
                .bind("deleteAction");
        deleteAction.setRequiredIndicatorVisible(!isBulk);
        // Shown only in bulk mode; in a single edit the field stays bound but hidden, and
        // transformOrder below is treated the same way.
        deleteAction.setVisible(isBulk);
        advancedFieldList.add(new FormField(deleteAction, controller.getMessage("Delete Action")));

        // Update actions are carried as enum names in strings because the model's update action is
        // set from a String, as generateNewItem also does.
        List<String> updateActionList = new ArrayList<>();
        updateActionList.add(TargetDmlAction.UPD_ROW.name());
        updateActionList.add(TargetDmlAction.INS_ROW.name());
        updateActionList.add(TargetDmlAction.DEL_ROW.name());
        updateActionList.add(TargetDmlAction.NONE.name());

        Select<String> updateAction = 
                new Select<>(updateActionList.toArray(
                        new String[updateActionList.size()]));
        updateAction.setValue(TargetDmlAction.UPD_ROW.name());
        updateAction.setId("updateAction");
        formatComboBox(updateAction);
        updateAction.setClassName("input-long");
        binder.forField(updateAction)
                .withValidator(
                        (SerializablePredicate<String> & Serializable) value -> value != null || isBulk,
                        controller.getMessage("%s is required.", "Update Action"))
                .bind("updateAction");
        updateAction.setRequiredIndicatorVisible(!isBulk);
        updateAction.setVisible(isBulk);
        advancedFieldList.add(new FormField(updateAction, controller.getMessage("Update Action")));

        TextField transformOrder = new TextField();
        transformOrder.setId("transformOrder");
        transformOrder.setClassName("input-long");
        // The text is converted to an Integer before validation: non-integer text shows the
        // converter message, and empty text becomes null, which only bulk mode accepts.
        binder.forField(transformOrder)
                .withConverter(new StringToIntegerConverter(
                        controller.getMessage("Transform Order must be an integer.")))
                .withValidator((SerializablePredicate<Integer> & Serializable) value -> value != null
                        || isBulk, controller.getMessage("%s is required.", "Transform Order"))
                .bind("transformOrder");
        transformOrder.setRequiredIndicatorVisible(!isBulk);
        transformOrder.setVisible(isBulk);
        advancedFieldList.add(new FormField(transformOrder, controller.getMessage("Transform Order")));

    }

    /**
     * Seeds a new transform with DEL_ROW and UPD_ROW, the same values the deleteAction and
     * updateAction selects show preselected.
     */
    @Override
    protected void generateNewItem() {
        TransformTableNodeGroupLink transformTable = new TransformTableNodeGroupLink();
        transformTable.setDeleteAction(TargetDmlAction.DEL_ROW);
        transformTable.setUpdateAction(TargetDmlAction.UPD_ROW.name());
        newItem = transformTable;
    }

    /**
     * Returns false and writes nothing when any binder check fails. A single item is written
     * through the binder; in bulk mode each item receives only the ticked fields. Every item is
     * then passed through saveTransformTable. The form listener is told, and true is returned,
     * even while a confirmation dialog is still open, because that dialog later saves on its own
     * if confirmed.
     */
    @Override
    public boolean save() {
        if (binder.validate().isOk()) {
            if (!isBulk) {
                TransformTableNodeGroupLink transformTable;
                // An edit writes straight into the existing item from itemSet, whereas a creation
                // writes into the newItem built by generateNewItem.
                if (!newItemFlag) {
                    try {
                        binder.writeBean(itemSet.iterator().next());
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    transformTable = itemSet.iterator().next();
                } else {
                    try {
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    transformTable = newItem;
                }
                // saveTransformTable either saves at once or hands the item to a confirmation
                // dialog.
                saveTransformTable(transformTable);
                addEvent(newItemFlag ? "Transform Created" : "Transform Modified",
                        transformTable.getTransformId());
            } else {
                // Both field lists are applied because bulk checkboxes can sit on main and
                // advanced fields alike.
                for (TransformTableNodeGroupLink transformTable : itemSet) {
                    saveFieldsToTransformTable(fieldList, transformTable);
                    saveFieldsToTransformTable(advancedFieldList, transformTable);
                    saveTransformTable(transformTable);
                }
                // One event records the ids of all edited transforms as a set.
                addEvent("Transform Modified", itemSet.stream()
                        .map(TransformTable::getTransformId).collect(Collectors.toSet()));
            }
            if (formListener != null) {
                formListener.formSaved();
            }
            return true;
        }
        return false;
    }
    
    /**
     * Asks the user to confirm a transform with no feeding trigger router; only a confirmed close
     * calls saveModel. The last callback turns the form's cancel shortcut off while the dialog is
     * open and back on when it closes.
     */
    public void showInvalidTransformDialog(
            TransformTableNodeGroupLink transformTable) {
        ConfirmDialog.show(UI.getCurrent(), controller.getMessage("Are you sure you want to save the transform.  There isn't a trigger router combination configured yet that will capture the data to be transformed.",
                        "Transform"), new ConfirmDialog.ConfirmCloseListener() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void onClose(ConfirmDialog dialog) {
                        if (dialog.isConfirmed()) {
                            saveModel(transformTable);
                        }

                    }
                }, opened -> formListener.getFormLayout().enableCancelShortcut(!opened));
    }
    
    /**
     * Compares names case-insensitively and treats null and empty as the same. For example,
     * ("Orders", "ORDERS") and (null, "") both give true, while ("orders", null) gives false.
     */
    public static boolean transformEquals(String s1, String s2) {
        return StringUtils.equalsIgnoreCase(s1, s2) || (StringUtils.isEmpty(s1) && StringUtils.isEmpty(s2)); 
    }
    
    /**
     * Returns true as soon as any trigger router on the transform's group link delivers the
     * transform's source table. A router that uses the source catalog and schema is matched on the
     * trigger's source catalog, schema and table. Any other router is matched on its own target
     * catalog and schema, plus its target table when it has one.
     */
    public boolean isTransformConnectedAtExtract(List<TriggerRouter> triggerRouters, 
            TransformTableNodeGroupLink transformLink) {
        
        for (TriggerRouter triggerRouter : triggerRouters) {
            Router router = triggerRouter.getRouter();
            Trigger t = triggerRouter.getTrigger();
            if (router.getNodeGroupLink().equals(transformLink.getNodeGroupLink())) {
                if (router
                        .isUseSourceCatalogSchema()) {
                    if (transformEquals(t.getSourceCatalogName(), transformLink.getSourceCatalogName()) &&
                            transformEquals(t.getSourceSchemaName(), transformLink.getSourceSchemaName()) &&
                            transformEquals(t.getSourceTableName(), transformLink.getSourceTableName())) {
                        return true;
                    }
                } else {
                    // When the router names no target table, only catalog and schema are compared,
                    // so any source table name passes this branch.
                    if (transformEquals(router.getTargetCatalogName(), transformLink.getSourceCatalogName()) &&
                            transformEquals(router.getTargetSchemaName(), transformLink.getSourceSchemaName()) &&
                            StringUtils.isEmpty(router.getTargetTableName())) {
                        return true;
                    } else if (transformEquals(router.getTargetCatalogName(), transformLink.getSourceCatalogName()) &&
                            transformEquals(router.getTargetSchemaName(), transformLink.getSourceSchemaName()) &&
                            StringUtils.isNotEmpty(router.getTargetTableName()) &&
                            transformEquals(router.getTargetCatalogName(), transformLink.getSourceCatalogName()) &&
                            transformEquals(router.getTargetSchemaName(), transformLink.getSourceSchemaName()) &&
                            transformEquals(router.getTargetTableName(), transformLink.getSourceTableName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A load transform counts as connected when its source catalog, schema and table equal the
     * target of any transform in extractTransformsConnected. Failing that, it is connected when a
     * trigger router feeds it directly, checked the same way as an extract transform.
     */
    public boolean isLoadTransformConnected(List<TriggerRouter> triggerRouters, 
            TransformTableNodeGroupLink loadTransformLink, 
            List<TransformTableNodeGroupLink> extractTransformsConnected) {

        for (TransformTableNodeGroupLink extractTransformLink : extractTransformsConnected) {
            if (transformEquals(extractTransformLink.getTargetCatalogName(), loadTransformLink.getSourceCatalogName()) &&
                    transformEquals(extractTransformLink.getTargetSchemaName(), loadTransformLink.getSourceSchemaName()) &&
                    transformEquals(extractTransformLink.getTargetTableName(), loadTransformLink.getSourceTableName())) {
                return true;
            }
        }
        return isTransformConnectedAtExtract(triggerRouters, loadTransformLink);
    }

    /**
     * Bulk write-back: copies only fields whose FormField checkbox is ticked, choosing the setter
     * by the component's id. Every id set in initFields needs a case here, or its value falls to
     * the default branch and is ignored.
     */
    private void saveFieldsToTransformTable(List<FormField> fields, TransformTableNodeGroupLink transformTable) {
        for (FormField formField : fields) {
            HasValue<?, ?> field = formField.getField();
            Checkbox checkbox = formField.getCheckbox();
            // An unticked or absent checkbox leaves the item's value unchanged.
            if (checkbox != null && checkbox.getValue()) {
                if (field instanceof Component) {
                    // A component without an id becomes the empty string and lands in the default
                    // branch.
                    switch ((String) ((Component) field).getId().orElse("")) {
                        case "nodeGroupLink":
                            transformTable.setNodeGroupLink((NodeGroupLink) field.getValue());
                            break;
                        case "transformPoint":
                            transformTable.setTransformPoint((TransformPoint) field.getValue());
                            break;
                        case "columnPolicy":
                            transformTable.setColumnPolicy((ColumnPolicy) field.getValue());
                            break;
                        case "sourceCatalogName":
                            transformTable.setSourceCatalogName((String) field.getValue());
                            break;
                        case "sourceSchemaName":
                            transformTable.setSourceSchemaName((String) field.getValue());
                            break;
                        case "sourceTableName":
                            // The dropdown variant stores TableReference.toString, which can carry
                            // a " (catalog.schema)" suffix that saveModel removes when remote
                            // metadata is on.
                            if (field instanceof TextField) {
                                transformTable.setSourceTableName((String) field.getValue());
                            } else {
                                transformTable.setSourceTableName(((TableReference) field.getValue()).toString());
                            }
                            break;
                        case "targetCatalogName":
                            if (field instanceof TextField) {
                                transformTable.setTargetCatalogName((String) field.getValue());
                            } else {
                                // The dropdown stores the option's id, so the "<default>" entry
                                // becomes an empty string.
                                transformTable.setTargetCatalogName(((NamedOption) field.getValue()).getId());
                            }
                            break;
                        case "targetSchemaName":
                            if (field instanceof TextField) {
                                transformTable.setTargetSchemaName((String) field.getValue());
                            } else {
                                transformTable.setTargetSchemaName(((NamedOption) field.getValue()).getId());
                            }
                            break;
                        case "targetTableName":
                            transformTable.setTargetTableName((String) field.getValue());
                            break;
                        case "updateFirst":
                            transformTable.setUpdateFirst((Boolean) field.getValue());
                            break;
                        case "deleteAction":
                            transformTable.setDeleteAction((TargetDmlAction) field.getValue());
                            break;
                        case "updateAction":
                            transformTable.setUpdateAction((String) field.getValue());
                            break;
                        case "transformOrder":
                            // Bulk order is parsed here, not through the binder's converter.
                            // An empty entry leaves the order as it was.
                            String orderText = ((String) field.getValue()).trim();
                            if (!orderText.isEmpty()) {
                                transformTable.setTransformOrder(Integer.parseInt(orderText));
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs the connection check that matches the transform point before saving; an unconnected
     * EXTRACT or LOAD transform goes through showInvalidTransformDialog instead of being saved
     * right away.
     */
    protected void saveTransformTable(TransformTableNodeGroupLink transformTable) {
        List<TriggerRouter> triggerRouters = controller.getSymmetricEngine()
                .getTriggerRouterService().getTriggerRouters(false);
        // An EXTRACT transform needs only a trigger router feeding its source; if none does, the
        // dialog decides whether saveModel runs.
        if (transformTable.getTransformPoint().equals(TransformPoint.EXTRACT)
                && !isTransformConnectedAtExtract(triggerRouters, transformTable)) {
            showInvalidTransformDialog(transformTable);
        } else if (transformTable.getTransformPoint().equals(TransformPoint.LOAD)) {
            // For LOAD, the EXTRACT transforms on the same link that trigger routers already feed
            // are collected first, because their targets count as valid sources in
            // isLoadTransformConnected.
            List<TransformTableNodeGroupLink> validExtractTransforms = 
                    new ArrayList<TransformTableNodeGroupLink>();
            if (transformTable.getTransformPoint().equals(TransformPoint.LOAD)) {
                for (TransformTableNodeGroupLink transformTableLink : controller
                        .getSymmetricEngine().getTransformService().getTransformTables(false)) {
                    if (transformTable.getNodeGroupLink()
                            .equals(transformTableLink.getNodeGroupLink())
                            && transformTableLink.getTransformPoint()
                                    .equals(TransformPoint.EXTRACT)
                            && isTransformConnectedAtExtract(triggerRouters, transformTableLink)) {
                        validExtractTransforms.add(transformTableLink);
                    }
                }
            }
            // Saved at once when connected; otherwise saved only after the user confirms.
            if (!isLoadTransformConnected(triggerRouters, transformTable,
                    validExtractTransforms)) {
                showInvalidTransformDialog(transformTable);
            } else {
                saveModel(transformTable);
            }
        } else {
            // Any other transform point is saved with no connection check.
            saveModel(transformTable);
        }
    }
    
    /**
     * Stamps the console user as the last updater, then cuts a dropdown suffix off the source
     * table name when remote metadata is on. For example, in "orders (sales.dbo)" the "(" is at
     * index 7, so the name becomes "orders ".trim(), which is "orders". An index of 0 or -1 leaves
     * the name as it is.
     */
    protected void saveModel(TransformTableNodeGroupLink transformTable) {
        ITransformService transformService = controller.getSymmetricEngine().getTransformService();
        transformTable.setLastUpdateBy(controller.getConsoleUser().getUserId());
        if (controller.getSymmetricEngine().getParameterService().is("console.remote.meta.data", false)) {
            int indexParens = transformTable.getSourceTableName().indexOf("(");
            if (indexParens > 0) {
                transformTable.setSourceTableName(transformTable.getSourceTableName().substring(0, indexParens).trim());
            }
        }
        transformService.saveTransformTable(transformTable, false);        
    }

    /**
     * Deletes each selected transform by its id, then records one event holding the set of ids and
     * notifies the form listener if one is present.
     */
    @Override
    public void delete() {
        ITransformService transformService = controller.getSymmetricEngine().getTransformService();
        for (TransformTableNodeGroupLink transformTable : itemSet) {
            transformService.deleteTransformTable(transformTable.getTransformId());
        }
        addEvent("Transform Deleted", itemSet.stream().map(TransformTable::getTransformId)
                .collect(Collectors.toSet()));
        if (formListener != null) {
            formListener.formDeleted();
        }
    }

    /**
     * Lists the fourteen component ids set in initFields, in the order they are created there;
     * each string must match a setId call exactly.
     */
    @Override
    protected List<String> getOrderedFieldIds() {
        List<String> orderedFields = new ArrayList<>();
        orderedFields.add("transformId");
        orderedFields.add("nodeGroupLink");
        orderedFields.add("transformPoint");
        orderedFields.add("columnPolicy");
        orderedFields.add("sourceCatalogName");
        orderedFields.add("sourceSchemaName");
        orderedFields.add("sourceTableName");
        orderedFields.add("targetCatalogName");
        orderedFields.add("targetSchemaName");
        orderedFields.add("targetTableName");
        orderedFields.add("updateFirst");
        orderedFields.add("deleteAction");
        orderedFields.add("updateAction");
        orderedFields.add("transformOrder");

        return orderedFields;
    }
    
    /**
     * Returns the target group's catalogs as options, or null when remote metadata is off or the
     * lookup fails. Failure includes an unselected link, because calling getTargetNodeGroupId on
     * null throws inside the try. loadTargetCatalogs turns null into a list that holds only the
     * default entry.
     */
    protected List<NamedOption> getTargetCatalogs() {
        try {
            
            if (!controller.getSymmetricEngine().getParameterService().is("console.remote.meta.data", false)) {
                return null;
            }
            
            NodeGroupLink link = (NodeGroupLink)nodeGroupLink.getValue();   
            List<NamedOption> items = new ArrayList<>();
            for (String catalogName : controller.getCatalogs(link.getTargetNodeGroupId())) {
                items.add(new NamedOption(catalogName));
            }
            
            return items;
            
        } catch (Exception e) {}
                
        return null;
    }
   
    /**
     * Returns null when remote metadata is off, when no catalog select or value exists, or on any
     * exception. The "<default>" entry, whose id is empty, yields an empty list, so schemas are
     * listed only for a named catalog.
     */
    protected List<NamedOption> getTargetSchemas() {
        
        try {
       
        if (!controller.getSymmetricEngine().getParameterService().is("console.remote.meta.data", false)) {
            return null;
        }
        
        if (targetCatalogName == null || targetCatalogName.getValue() == null) {
            return null;
        }
        
        NodeGroupLink link = (NodeGroupLink)nodeGroupLink.getValue();   
        List<NamedOption> items = new ArrayList<>();
        
        String catalogValue = targetCatalogName.getValue().getId();
        if (StringUtils.isNotEmpty(catalogValue)) {
            for (String schemaName : controller.getSchemas(link.getTargetNodeGroupId(), catalogValue)) {
                items.add(new NamedOption(schemaName));
            }
        }
        
        return items;        
        
        } catch (Exception e) {}
        
        return null;        
    }
   
    /**
     * Never returns null. It fetches tables for the chosen or default catalog and schema when
     * remote metadata is on and both selects exist, and it falls back to an empty list otherwise
     * or on any exception.
     */
    protected List<String> getTargetTables() {

        List<String> tables = new ArrayList<String>();

        try {
            
            if (controller.getSymmetricEngine().getParameterService().is("console.remote.meta.data", false)
                    && targetCatalogName != null && targetSchemaName != null) {

                NodeGroupLink link = nodeGroupLink.getValue();
                String catalogValue = null;
                // A blank or missing catalog choice falls back to the target group's default
                // catalog from the controller; the schema below follows the same rule.
                if (targetCatalogName.getValue() != null && !StringUtils.isBlank(targetCatalogName.getValue().getId())) {
                    catalogValue = targetCatalogName.getValue().getId();
                } else {
                    catalogValue = controller.getDefaultCatalog(link.getTargetNodeGroupId());
                }
                String schemaValue = null;
                if (targetSchemaName.getValue() != null && !StringUtils.isBlank(targetSchemaName.getValue().getId())) {
                    schemaValue = targetSchemaName.getValue().getId();
                } else {
                    schemaValue = controller.getDefaultSchema(link.getTargetNodeGroupId());
                }

                tables = controller.getTables(link.getTargetNodeGroupId(), catalogValue, schemaValue);
            }
        } catch (Exception e) {
        }

        if (tables == null) {
            tables = new ArrayList<String>();
        }

        // The edited item's target table is kept first. For example, a saved "audit_log" that is
        // absent from the fetched list still appears as the first option.
        if (initialTargetTableName != null && !tables.contains(initialTargetTableName)) {
            tables.add(0, initialTargetTableName);
        }

        return tables;
    }
    
    /**
     * Prepends a default option with an empty id, displayed as "<default>". It then creates the
     * select on first use or replaces its items, and selects that default entry.
     */
    protected void loadTargetCatalogs(List<NamedOption> catalogs) {
        if (catalogs == null) {
            catalogs = new ArrayList<NamedOption>();
        }
        
        NamedOption defaultItem = new NamedOption("");
        catalogs.add(0, defaultItem);
        
        if (targetCatalogName == null) {
            targetCatalogName = new Select<>(catalogs.toArray(new NamedOption[catalogs.size()]));
            formatComboBox(targetCatalogName);
            targetCatalogName.setClassName("input-long");
            targetCatalogName.addValueChangeListener((ValueChangeListener<? super ValueChangeEvent<NamedOption>> & Serializable) event -> loadTargetSchemas(getTargetSchemas()));
        } else {
            targetCatalogName.setItems(catalogs);
        }
        // The listener added above reloads schemas when this value change happens, which also
        // clears the schema choice back to its own default.
        targetCatalogName.setValue(catalogs.get(0));
    }

    /**
     * Mirrors loadTargetCatalogs for schemas: it prepends the default option, creates or refills
     * the select, and selects the default, which through the listener reloads the target tables.
     */
    protected void loadTargetSchemas(List<NamedOption> schemas) {
        if (schemas == null) {
            schemas = new ArrayList<NamedOption>();
        }
        
        NamedOption defaultItem = new NamedOption("");
        schemas.add(0, defaultItem);
        
        if (targetSchemaName == null) {
            targetSchemaName = new Select<>(schemas.toArray(new NamedOption[schemas.size()]));
            formatComboBox(targetSchemaName);
            targetSchemaName.setClassName("input-long");
            targetSchemaName.addValueChangeListener((ValueChangeListener<? super ValueChangeEvent<NamedOption>> & Serializable) event -> loadTargetTables(getTargetTables()));
        } else {
            targetSchemaName.setItems(schemas);
        }
        targetSchemaName.setValue(schemas.get(0));
    }

    /**
     * Unlike the catalog and schema loaders, this one adds no default entry and selects nothing; a
     * null list becomes empty.
     */
    protected void loadTargetTables(List<String> tables) {

        if (tables == null) {
            tables = new ArrayList<String>();
        }

        if (targetTableName == null) {
            targetTableName = new Select<>(tables.toArray(new String[tables.size()]));
            formatComboBox(targetTableName);
            targetTableName.setClassName("input-long");
        } else {
            targetTableName.setItems(tables);
        }
    }

    protected void loadSourceTables(Set<TableReference> tables) {

        // tablesEmpty is computed before the empty set replaces null, so both null and an empty
        // input disable the select below.
        boolean tablesEmpty = tables == null || tables.size() == 0;
        if (tablesEmpty) {
            tables = new HashSet<TableReference>();
        }

        if (sourceTableName == null) {
            sourceTableName = new Select<>(tables.toArray(new TableReference[tables.size()]));
            formatComboBox(sourceTableName);
            sourceTableName.setClassName("input-long");
        } else {
            sourceTableName.setItems(tables);
        }
        // The select is disabled while there is nothing to choose and enabled again once a reload
        // finds tables.
        sourceTableName.setEnabled(!tablesEmpty);
    }  
        
    /**
     * Collects candidate source tables for the chosen link and transform point, returning an empty
     * set when either one is unset. Duplicates collapse because TableReference takes its equality
     * and hash code from its display text.
     */
    public Set<TableReference> getSourceTables() {
        
        Set<TableReference> tables = new HashSet<TableReference>();
        NodeGroupLink groupLink = nodeGroupLink.getValue();
        if (groupLink != null) {
            Map<String, List<Trigger>> triggerByRouterMap = getTriggerByRouterMap(groupLink.getSourceNodeGroupId());
            
            if (transformPoint.getValue() != null) {
                if (transformPoint.getValue().equals(TransformPoint.LOAD)) {
                    getSourceTablesBasedOnExtractTransform(tables);
                }
                for (Router router : controller.getSymmetricEngine().getTriggerRouterService()
                        .getRouters()) {
                    if (router.getNodeGroupLink().equals(groupLink)) {
                        // Routers that use the source catalog and schema list each trigger's own
                        // names; all other routers list their own target catalog and schema paired
                        // with the trigger's source table.
                        if (router.isUseSourceCatalogSchema()) {
                            List<Trigger> triggers = triggerByRouterMap.get(router.getRouterId());
                            if (triggers != null) {
                                for (Trigger t : triggers) {
                                    TableReference item = new TableReference();
                                    String catalog = t.getSourceCatalogName();
                                    String schema = t.getSourceSchemaName();
                                    item.setTable(t.getSourceTableName());
                                    item.setCatalog(catalog);
                                    item.setSchema(schema);
                                    tables.add(item);
                                }
                            }
                        } else {
                            String catalog = router.getTargetCatalogName();
                            String schema = router.getTargetSchemaName();
                            List<Trigger> triggers = triggerByRouterMap.get(router.getRouterId());
                            if (triggers != null) {
                                for (Trigger t : triggers) {
                                    TableReference item = new TableReference();
                                    item.setTable(t.getSourceTableName());
                                    item.setCatalog(catalog);
                                    item.setSchema(schema);
                                    tables.add(item);
                                }
                            }
                        }
                    }
                }
            }           
        }
        return tables;
    }
    
    /**
     * Adds the target catalog, schema and table of every EXTRACT transform on the chosen link to
     * the given set, matching how isLoadTransformConnected links a load transform to extract
     * targets.
     */
    public void getSourceTablesBasedOnExtractTransform(Set<TableReference> tables) {
        
        NodeGroupLink groupLink = nodeGroupLink.getValue();
        List<TransformTableNodeGroupLink> transforms = controller.getSymmetricEngine()
                .getTransformService().getTransformTables(false);
        for (TransformTableNodeGroupLink transform : transforms) {
            if (transform.getTransformPoint().equals(TransformPoint.EXTRACT) && 
                    transform.getNodeGroupLink().equals(groupLink)) {
                tables.add(new TableReference(transform.getTargetCatalogName(), transform.getTargetSchemaName(), 
                        transform.getTargetTableName()));
            }
        }
    }
    
    /**
     * Groups the triggers of every trigger router returned for the node group under their router
     * id. For example, two trigger routers on router r1 give r1 mapped to [t1, t2]. A router with
     * no trigger router has no key, so callers receive null for it.
     */
    public Map<String,List<Trigger>> getTriggerByRouterMap(String nodeGroupId) {
        List<TriggerRouter> triggerRouters = controller.getSymmetricEngine().getTriggerRouterService().getAllTriggerRoutersForCurrentNode(nodeGroupId);
        Map<String,List<Trigger>> result = new HashMap<String,List<Trigger>>();
        for (TriggerRouter triggerRouter : triggerRouters) {
            // A list is created the first time a router id is seen and reused for every later
            // trigger router on it.
            if (result.get(triggerRouter.getRouter().getRouterId()) == null) {
                result.put(triggerRouter.getRouterId(), new ArrayList<Trigger>());
            }
            result.get(triggerRouter.getRouterId()).add(triggerRouter.getTrigger());
        }
        return result;
    }
    
    @Override
    public String getKeyId() {
        return "transformId";
    }

    @Override
    public String getHelpSectionName() {
        return "_transforms";
    }

    /**
     * Dropdown item for a source table. Because equality and hash come from toString, two
     * references that render the same text are a single entry in a HashSet.
     */
    public class TableReference implements Serializable {
        
        private static final long serialVersionUID = 1L;
        
        private String catalog;
        private String schema;
        private String table;
        
        public TableReference() {}
        public TableReference(String catalog, String schema, String table) {
            this.table = table;
            this.catalog = catalog;
            this.schema = schema;
        }
        
        /**
         * Renders the table with an optional parenthesized suffix. Catalog sales and schema dbo
         * give "orders (sales.dbo)", schema alone gives "orders (dbo)", catalog alone gives
         * "orders (sales.)", and neither gives "orders". A null table renders as an empty name.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(table == null ? "" : table);
            boolean parenAppended = false;
            if (StringUtils.isNotEmpty(catalog)) {
                sb.append(" (").append(catalog).append(".");
                parenAppended = true;
            }
            if (StringUtils.isNotEmpty(schema)) {
                if (!parenAppended) {
                    sb.append(" (");
                    parenAppended = true;
                }
                sb.append(schema);
            }
            if (parenAppended) {
                sb.append(")");
            }
            return sb.toString();
        }
        
        public String getCatalog() {
            return catalog;
        }
        
        public void setCatalog(String catalog) {
            this.catalog = catalog;
        }

        public String getSchema() {
            return schema;
        }
        
        public void setSchema(String schema) {
            this.schema = schema;
        }

        public String getTable() {
            return table;
        }

        public void setTable(String table) {
            this.table = table;
        }
        
        /**
         * Compares rendered text with the other object's toString, so a reference with catalog
         * sales differs from one with the same table and no catalog.
         */
        @Override
        public boolean equals(Object obj) {
            return obj == null ? false : toString().equals(obj.toString());
        }
        
        @Override
        public int hashCode() {
            return toString().hashCode();
        }
        
    }
    
    /**
     * Binds the dropdown's TableReference to the String property. Toward the model it stores the
     * rendered text, suffix included. Toward the form it wraps the stored name as a table-only
     * reference, which equals a listed item only when that item renders the same text.
     */
    public class TableConverter implements Converter<TableReference, String> {

        private static final long serialVersionUID = 1L;

        @Override
        public Result<String> convertToModel(TableReference value, ValueContext context) {
            return Result.ok(value == null ? null : value.toString());
        }

        @Override
        public TableReference convertToPresentation(String value, ValueContext context) {
            return value == null ? null : new TableReference(null, null, value);
        }
        
    }    

    
    /**
     * Catalog or schema option whose empty or null id stands for the target's default and is
     * displayed as "<default>"; because equality goes by display text, null and empty ids are
     * equal.
     */
    public class NamedOption implements Serializable {
        
        private static final long serialVersionUID = 1L;

        public NamedOption(String id) {
            this.id = id;
        }

        private String id;

        @Override
        public String toString() {
            return (id == null || id.length() == 0 ? "<default>": id);
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
        
        @Override
        public boolean equals(Object obj) {
            return obj == null ? false : toString().equals(obj.toString());
        }
        
        @Override
        public int hashCode() {
            return toString().hashCode();
        }
        
    }
    
    /**
     * Maps a NamedOption to its raw id and back; null stays null in both directions, and the
     * "<default>" option yields an empty string in the model.
     */
    public class CatalogConverter implements Converter<NamedOption, String> {

        private static final long serialVersionUID = 1L;

        @Override
        public Result<String> convertToModel(NamedOption value, ValueContext context) {
            return Result.ok(value == null ? null : value.getId());
        }

        @Override
        public NamedOption convertToPresentation(String value, ValueContext context) {
            return value == null ? null : new NamedOption(value);
        }
        
    }    

}
