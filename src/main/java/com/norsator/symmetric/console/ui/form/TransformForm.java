/*
 * Builds and runs a Vaadin form that creates, edits, copies, bulk-edits or deletes transform table
 * definitions held as TransformTableNodeGroupLink beans. initFields binds every input to a bean
 * property through a Binder. When the "console.remote.meta.data" parameter is on, the source table
 * and the target catalog, schema and table inputs are select boxes filled from metadata, and they
 * cascade: a change of group link or transform point reloads source tables and target catalogs, a
 * catalog change reloads schemas, and a schema change reloads tables. On save, the form checks
 * whether some trigger router (or, for a load transform, an extract transform) feeds the
 * transform's source table. If nothing does, it asks for confirmation before saveModel persists
 * the bean as a copy, a rename or a plain save.
 */
package com.norsator.symmetric.console.ui.form;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.HasValue.ValueChangeEvent;
import com.vaadin.flow.component.HasValue.ValueChangeListener;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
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
 * Edits the items in itemSet: one item for a single edit, a fresh newItem when newItemFlag is set,
 * or several items when isBulk is set, in which case only the fields the user ticks are copied
 * onto each item.
 */
public class TransformForm extends AbstractForm<TransformTableNodeGroupLink> {
    private static final long serialVersionUID = 1L;
    
    /**
     * Held as fields because the value-change listeners and the table loaders read their current
     * values.
     */
    Select<NodeGroupLink> nodeGroupLink;
    Select<TransformPoint> transformPoint;
    TextField sourceCatalogName;
    TextField sourceSchemaName;
    /**
     * Created on first use by loadSourceTables, so it stays null until that method runs.
     */
    Select<TableItem> sourceTableName;
    Select<String> targetCatalogName;
    /**
     * True only while loadTargetCatalogs swaps the item list, so the catalog listener does not
     * start a schema reload in the middle of the swap; loadTargetCatalogs reloads schemas itself
     * right afterwards.
     */
    boolean settingTargetCatalogs;
    Select<String> targetSchemaName;
    /**
     * Same role as settingTargetCatalogs, for the schema select and its table reload.
     */
    boolean settingTargetSchemas;
    Select<String> targetTableName;
    /**
     * Names read from the item being edited; the loaders add them to the option lists when
     * metadata no longer lists them, so an existing value stays selectable.
     */
    String initialSourceTableName;
    String initialTargetTableName;
    
    /**
     * Transform id as it was before editing; saveModel compares it with the bean's id to detect a
     * rename and passes it when saving a copy.
     */
    String originalId;
    
    public TransformForm(IUIController controller, Set<TransformTableNodeGroupLink> itemSet, boolean newItemFlag, boolean deleteFlag) {
        super(controller, itemSet, newItemFlag, deleteFlag);        
    }

    @SuppressWarnings({ "unchecked" })
    @Override
    public void initFields() {
        
        // Captured before the binder writes anything, because the bean's transform id may be
        // changed by the user.
        if (!newItemFlag && !isBulk) {
            originalId = ((TransformTable) itemSet.iterator().next()).getTransformId();
        }
        // Each bind call below names a bean property as a string, so the names must match
        // TransformTableNodeGroupLink's properties exactly.
        this.binder = new Binder<>(TransformTableNodeGroupLink.class);
        
        if (!isBulk && !newItemFlag) {
            initialSourceTableName = ((TransformTable) itemSet.iterator().next()).getSourceTableName();
            initialTargetTableName = ((TransformTable) itemSet.iterator().next()).getTargetTableName();
        }
        
        TextField transformId = new TextField();
        transformId.setId("transformId");
        transformId.setClassName("input-long");
        // Blank text passes in bulk mode, because bulk saving copies only ticked fields and leaves
        // the other properties of each item untouched.
        binder.forField(transformId).withValidator((Serializable & SerializablePredicate<String>) value -> {
            return !StringUtils.isBlank(value) || this.isBulk;
        }, controller.getMessage("%s is required.", "Transform Id")).bind("transformId");
        transformId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(transformId, controller.getMessage("Transform Id")));
        
        IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();
        
        nodeGroupLink = new Select<>();
        nodeGroupLink.setItems(configService.getNodeGroupLinks(false));
        nodeGroupLink.setId("nodeGroupLink");
        formatComboBox(nodeGroupLink);
        binder.forField(nodeGroupLink).withValidator((Serializable & SerializablePredicate<NodeGroupLink>) value -> {
            return value != null || this.isBulk;
        }, controller.getMessage("%s is required.", "Group Link")).bind("nodeGroupLink");
        // The group link decides which routers and triggers apply, so a change reloads both the
        // source and target lists; the null check on transformPoint skips this while initFields
        // has not built that field yet, since getSourceTables reads its value.
        nodeGroupLink.addValueChangeListener((Serializable & ValueChangeListener<ValueChangeEvent<NodeGroupLink>>) (event -> {
            if (transformPoint != null) {
                loadSourceTables(getSourceTables());
                loadTargetCatalogs(getTargetCatalogs());
            }
        }));
        nodeGroupLink.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(nodeGroupLink, controller.getMessage("Group Link")));
        
        transformPoint = new Select<>();
        transformPoint.setItems(TransformPoint.values());
        transformPoint.setId("transformPoint");
        formatComboBox(transformPoint);
        binder.forField(transformPoint).withValidator((Serializable & SerializablePredicate<TransformPoint>) value -> {
            return value != null || this.isBulk;
        }, controller.getMessage("%s is required.", "Transform Point")).bind("transformPoint");
        // A change of point matters because LOAD adds the targets of extract transforms to the
        // source tables; the null check mirrors the one on the group link listener.
        transformPoint.addValueChangeListener((Serializable & ValueChangeListener<ValueChangeEvent<TransformPoint>>) (event -> {
            if (nodeGroupLink != null) {
                loadSourceTables(getSourceTables());
                loadTargetCatalogs(getTargetCatalogs());
            }
        }));
        transformPoint.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(transformPoint, controller.getMessage("Transform Point")));
        
        Select<ColumnPolicy> columnPolicy = new Select<>();
        columnPolicy.setItems(ColumnPolicy.values());
        // Starting value shown for a new item; the binder validator rejects an empty value unless
        // in bulk mode.
        columnPolicy.setValue(ColumnPolicy.SPECIFIED);
        columnPolicy.setId("columnPolicy");
        formatComboBox(columnPolicy);
        binder.forField(columnPolicy).withValidator((Serializable & SerializablePredicate<ColumnPolicy>) value -> {
            return value != null || this.isBulk;
        }, controller.getMessage("%s is required.", "Column Policy")).bind("columnPolicy");
        columnPolicy.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(columnPolicy, controller.getMessage("Column Policy")));
        
        advancedFieldList = new ArrayList<>();
        
        sourceCatalogName = new TextField();
        sourceCatalogName.setId("sourceCatalogName");
        sourceCatalogName.setClassName("input-long");
        binder.forField(sourceCatalogName).bind("sourceCatalogName");
        
        sourceSchemaName = new TextField();
        sourceSchemaName.setId("sourceSchemaName");
        sourceSchemaName.setClassName("input-long");
        binder.forField(sourceSchemaName).bind("sourceSchemaName");
        
        // Selects between two layouts: select boxes filled from remote metadata, or plain text
        // fields for every name.
        if (controller.getSymmetricEngine().getParameterService().is("console.remote.meta.data", false)) {
            // In this layout the source catalog and schema are hidden and moved to the advanced
            // list, because the source table listener fills them from the chosen table item.
            sourceCatalogName.setVisible(false);
            advancedFieldList.add(new FormField(sourceCatalogName, controller.getMessage("Source Catalog")));
            sourceSchemaName.setVisible(false);
            advancedFieldList.add(new FormField(sourceSchemaName, controller.getMessage("Source Schema")));
            
            // loadSourceTables creates sourceTableName on this first call, so the id, listener and
            // binding can only be set after it.
            loadSourceTables(getSourceTables());
            sourceTableName.setId("sourceTableName");
            // Empty catalog or schema values on the chosen item leave the text fields as they
            // were, so picking a table without a schema keeps the previously filled schema.
            sourceTableName.addValueChangeListener((Serializable & ValueChangeListener<ValueChangeEvent<TableItem>>) (event -> {
                TableItem item = sourceTableName.getValue();
                if (item != null && StringUtils.isNotEmpty(item.getCatalog())) {
                    sourceCatalogName.setValue(item.getCatalog());
                }
                if (item != null && StringUtils.isNotEmpty(item.getSchema())) {
                    sourceSchemaName.setValue(item.getSchema());
                }
            }));
            sourceTableName.setRequiredIndicatorVisible(!isBulk);
            if (!isBulk) {
                // TableItemConverter stores the item's display text on the bean; for table orders
                // in catalog db and schema sales the bean gets "orders (db.sales)", which
                // saveModel later cuts back to "orders".
                binder.forField(sourceTableName).withValidator((Serializable & SerializablePredicate<TableItem>) value -> {
                    return value != null && !value.equals(sourceTableName.getEmptyValue());
                }, controller.getMessage("%s is required.", "Source Table")).withConverter(new TableItemConverter()).bind("sourceTableName");
                fieldList.add(new FormField(sourceTableName, controller.getMessage("Source Table")));
            } else {
                binder.forField(sourceTableName).withConverter(new TableItemConverter()).bind("sourceTableName");
                fieldList.add(new FormField(sourceTableName, controller.getMessage("Source Table")));    
            }
            
            // Besides the catalog select, this call chain builds the schema and table selects
            // through loadTargetSchemas and loadTargetTables, which is why the code below only
            // sets ids on them instead of creating them.
            loadTargetCatalogs(getTargetCatalogs());
            targetCatalogName.setId("targetCatalogName");
            // The empty choice, shown as "<default>", makes getTargetTables ask the controller for
            // the target group's default catalog.
            targetCatalogName.setEmptySelectionAllowed(true);
            targetCatalogName.setEmptySelectionCaption("<default>");
            binder.forField(targetCatalogName).bind("targetCatalogName");
            fieldList.add(new FormField(targetCatalogName, controller.getMessage("Target Catalog")));
            
            // The empty schema choice likewise falls back to the controller's default schema in
            // getTargetTables.
            targetSchemaName.setId("targetSchemaName");
            targetSchemaName.setEmptySelectionAllowed(true);
            targetSchemaName.setEmptySelectionCaption("<default>");
            binder.forField(targetSchemaName).bind("targetSchemaName");
            fieldList.add(new FormField(targetSchemaName, controller.getMessage("Target Schema")));
            
            targetTableName.setId("targetTableName");
            targetTableName.setRequiredIndicatorVisible(!isBulk);
            if (!isBulk) {
                binder.forField(targetTableName).withValidator((Serializable & SerializablePredicate<String>) value -> {
                    return value != null && !value.equals(targetTableName.getEmptyValue());
                }, controller.getMessage("%s is required.", "Target Table")).bind("targetTableName");
                fieldList.add(new FormField(targetTableName, controller.getMessage("Target Table")));
            } else {
                binder.forField(targetTableName).bind("targetTableName");
                fieldList.add(new FormField(targetTableName, controller.getMessage("Target Table")));
            }
            
        } else {
            // Without remote metadata every name is free text, and the source catalog and schema
            // stay in the main field list.
            fieldList.add(new FormField(sourceCatalogName, controller.getMessage("Source Catalog")));
            fieldList.add(new FormField(sourceSchemaName, controller.getMessage("Source Schema")));
            
            TextField sourceTableNameField = new TextField();
            sourceTableNameField.setId("sourceTableName");
            sourceTableNameField.setClassName("input-long");
            // Any non-empty text passes; an empty value fails unless the form is in bulk mode.
            binder.forField(sourceTableNameField).withValidator((Serializable & SerializablePredicate<String>) value -> {
                return !value.equals(sourceTableNameField.getEmptyValue()) || this.isBulk;
            }, controller.getMessage("%s is required.", "Source Table")).bind("sourceTableName");
            sourceTableNameField.setRequiredIndicatorVisible(!isBulk);
            fieldList.add(new FormField(sourceTableNameField, controller.getMessage("Source Table")));
            
            TextField targetCatalogNameField = new TextField();
            targetCatalogNameField.setId("targetCatalogName");
            targetCatalogNameField.setClassName("input-long");
            binder.forField(targetCatalogNameField).bind("targetCatalogName");
            fieldList.add(new FormField(targetCatalogNameField, controller.getMessage("Target Catalog")));
            
            TextField targetSchemaNameField = new TextField();
            targetSchemaNameField.setId("targetSchemaName");
            targetSchemaNameField.setClassName("input-long");
            binder.forField(targetSchemaNameField).bind("targetSchemaName");
            fieldList.add(new FormField(targetSchemaNameField, controller.getMessage("Target Schema")));
            
            TextField targetTableNameField = new TextField();
            targetTableNameField.setId("targetTableName");
            targetTableNameField.setClassName("input-long");
            binder.forField(targetTableNameField).withValidator((Serializable & SerializablePredicate<String>) value -> {
                return !value.equals(targetTableNameField.getEmptyValue()) || this.isBulk;
            }, controller.getMessage("%s is required.", "Target Table")).bind("targetTableName");
            targetTableNameField.setRequiredIndicatorVisible(!isBulk);
            fieldList.add(new FormField(targetTableNameField, controller.getMessage("Target Table")));
        }
        
        // The advanced fields below are kept apart from fieldList in advancedFieldList; bulk
        // saving applies ticked fields from both lists.
        Checkbox updateFirst = new Checkbox();
        updateFirst.setId("updateFirst");
        binder.forField(updateFirst).bind("updateFirst");
        advancedFieldList.add(new FormField(updateFirst, controller.getMessage("Update First")));
        
        // Delete action offers only these three actions and is bound as the enum itself, whereas
        // update action below is bound as the enum's name string, matching setUpdateAction(String)
        // in generateNewItem.
        List<TargetDmlAction> deleteActionList = new ArrayList<>();
        deleteActionList.add(TargetDmlAction.NONE);
        deleteActionList.add(TargetDmlAction.DEL_ROW);
        deleteActionList.add(TargetDmlAction.UPDATE_COL);
        Select<TargetDmlAction> deleteAction = new Select<>();
        deleteAction.setItems(deleteActionList);
        deleteAction.setValue(TargetDmlAction.DEL_ROW);
        deleteAction.setId("deleteAction");
        formatComboBox(deleteAction);
        binder.forField(deleteAction).withValidator((Serializable & SerializablePredicate<TargetDmlAction>) value -> {
            return value != null || this.isBulk;
        }, controller.getMessage("%s is required.", "Delete Action")).bind("deleteAction");
        deleteAction.setRequiredIndicatorVisible(!isBulk);
        // Shown only in bulk mode; for a single item the field stays bound but hidden.
        deleteAction.setVisible(this.isBulk);
        advancedFieldList.add(new FormField(deleteAction, controller.getMessage("Delete Action")));
        
        List<String> updateActionList = new ArrayList<>();
        updateActionList.add(TargetDmlAction.UPD_ROW.name());
        updateActionList.add(TargetDmlAction.INS_ROW.name());
        updateActionList.add(TargetDmlAction.DEL_ROW.name());
        updateActionList.add(TargetDmlAction.NONE.name());
        Select<String> updateAction = new Select<>();
        updateAction.setItems(updateActionList);
        updateAction.setValue(TargetDmlAction.UPD_ROW.name());
        updateAction.setId("updateAction");
        formatComboBox(updateAction);
        binder.forField(updateAction).withValidator((Serializable & SerializablePredicate<String>) value -> {
            return value != null || this.isBulk;
        }, controller.getMessage("%s is required.", "Update Action")).bind("updateAction");
        updateAction.setRequiredIndicatorVisible(!isBulk);
        updateAction.setVisible(this.isBulk);
        advancedFieldList.add(new FormField(updateAction, controller.getMessage("Update Action")));
        
        TextField transformOrder = new TextField();
        transformOrder.setId("transformOrder");
        transformOrder.setClassName("input-long");
        // The converter turns text into an Integer before the validator runs: "12" becomes 12,
        // while "12a" fails with the integer message and blocks validation.
        binder.forField(transformOrder).withConverter(new StringToIntegerConverter(controller.getMessage("Transform Order must be an integer.")))
        .withValidator((Serializable & SerializablePredicate<Integer>) value -> {
            return value != null || this.isBulk;
        }, controller.getMessage("%s is required.", "Transform Order")).bind("transformOrder");
        transformOrder.setRequiredIndicatorVisible(!isBulk);
        transformOrder.setVisible(this.isBulk);
        advancedFieldList.add(new FormField(transformOrder, controller.getMessage("Transform Order")));
    }
    
    @Override
    protected void generateNewItem() {
        // The defaults match the starting values of the delete and update action selects, so a new
        // item and the form agree before the user changes anything.
        TransformTableNodeGroupLink transformTable = new TransformTableNodeGroupLink();
        transformTable.setDeleteAction(TargetDmlAction.DEL_ROW);
        transformTable.setUpdateAction(TargetDmlAction.UPD_ROW.name());
        newItem = transformTable;
    }
    
    @Override
    public boolean save(boolean saveAsCopy) {
        // A failed validator returns false at once and nothing is written or saved.
        if (binder.validate().isOk()) {
            TransformTableNodeGroupLink transformTable;
            if (! this.isBulk) {
                if (!newItemFlag) {
                    try {
                        // A copy is written into newItem, leaving the original item in itemSet
                        // unchanged so the source transform is kept.
                        if (saveAsCopy) {
                            if (newItem == null) {
                                generateNewItem();
                            }
                            binder.writeBean(newItem);
                        } else {
                            binder.writeBean(itemSet.iterator().next());
                        }
                    } catch (ValidationException e) {
                        // A write error only shows a notification; the method then carries on with
                        // the save below.
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    
                    if (saveAsCopy) {
                        transformTable = newItem;
                    } else {
                        transformTable = itemSet.iterator().next();
                    }
                } else {
                    try {
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    transformTable = newItem;
                }
                // This may open a confirmation dialog instead of saving, in which case the event
                // and formSaved below run before the user answers.
                saveTransformTable(transformTable, saveAsCopy);

                addEvent(newItemFlag ? "Transform Created" : "Transform Modified", transformTable.getTransformId());
            } else {
                // Each item receives only the ticked fields, then goes through its own connection
                // check, so several unconnected items can each open a dialog.
                for (TransformTableNodeGroupLink transform : itemSet) {
                    saveFieldsToTransformTable(fieldList, transform);
                    saveFieldsToTransformTable(advancedFieldList, transform);
                    saveTransformTable(transform, saveAsCopy);
                }
                // The event carries the set of ids, so duplicate ids collapse into one entry.
                addEvent("Transform Modified", itemSet.stream().map(TransformTable::getTransformId).collect(Collectors.toSet()));
            }
            
            if (formListener != null) {
                formListener.formSaved();
            }
            return true;
        }
        
        return false;
    }
    
    @SuppressWarnings({ "unchecked", "deprecation" })
    public void showInvalidTransformDialog(TransformTableNodeGroupLink transformTable, boolean saveAsCopy) {
        formListener.getFormLayout().enableCancelShortcut(false);
        new ConfirmDialog(controller.getMessage("Confirm"), controller.getMessage("Are you sure you want to save the transform?  There isn't a table routing combination configured yet that will capture the data to be transformed.", "Transform"),
                controller.getMessage("Ok"), (Serializable & ComponentEventListener<ConfirmDialog.ConfirmEvent>) e -> {
                    saveModel(transformTable, saveAsCopy);
                }, controller.getMessage("Cancel"), (Serializable & ComponentEventListener<ConfirmDialog.CancelEvent>) e -> {
                    formListener.getFormLayout().enableCancelShortcut(true);
                }).open();
    }
    
    /**
     * Case-insensitive match that treats null and empty as equal: ("ORDERS", "orders") is true,
     * (null, "") is true, and (null, "x") is false.
     */
    public static boolean transformEquals(String s1, String s2) {
        return StringUtils.equalsIgnoreCase(s1, s2) || (StringUtils.isEmpty(s1) && StringUtils.isEmpty(s2));
    }
    
    /**
     * Returns true when some trigger router on the transform's group link carries data named like
     * the transform's source. If the router uses the source catalog and schema, the trigger's
     * catalog, schema and table must all match. Otherwise the router's target catalog and schema
     * must match, and the router either names no target table or names the transform's source
     * table.
     */
    public boolean isTransformConnectedAtExtract(List<TriggerRouter> triggerRouters, TransformTableNodeGroupLink transformLink) {
        for (TriggerRouter triggerRouter : triggerRouters) {
            Router router = triggerRouter.getRouter();
            Trigger t = triggerRouter.getTrigger();
            if (router.getNodeGroupLink().equals(transformLink.getNodeGroupLink())) {
                if (router.isUseSourceCatalogSchema()) {
                    if (transformEquals(t.getSourceCatalogName(), transformLink.getSourceCatalogName()) && transformEquals(t.getSourceSchemaName(), transformLink.getSourceSchemaName()) && transformEquals(t.getSourceTableName(), transformLink.getSourceTableName())) {
                        return true;
                    }
                } else {
                    // With no router target table, any trigger on this router counts as long as
                    // catalog and schema match, so the table is not compared here.
                    if ((transformEquals(router.getTargetCatalogName(), transformLink.getSourceCatalogName()) && transformEquals(router.getTargetSchemaName(), transformLink.getSourceSchemaName()) && StringUtils.isEmpty(router.getTargetTableName()))) {
                        return true;
                    } else if (transformEquals(router.getTargetCatalogName(), transformLink.getSourceCatalogName()) && transformEquals(router.getTargetSchemaName(), transformLink.getSourceSchemaName()) && StringUtils.isNotEmpty(router.getTargetTableName()) && transformEquals(router.getTargetCatalogName(), transformLink.getSourceCatalogName()) && transformEquals(router.getTargetSchemaName(), transformLink.getSourceSchemaName()) && transformEquals(router.getTargetTableName(), transformLink.getSourceTableName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * A load transform counts as fed when an extract transform on the same link writes to its
     * source catalog, schema and table, for example an extract target of (null, null, "orders")
     * feeding a load source of ("", "", "ORDERS"); failing that, it falls back to the direct
     * trigger router check.
     */
    public boolean isLoadTransformConnected(List<TriggerRouter> triggerRouters, TransformTableNodeGroupLink loadTransformLink, List<TransformTableNodeGroupLink> extractTransformsConnected) {
        for (TransformTableNodeGroupLink extractTransformLink : extractTransformsConnected) {
            if (transformEquals(extractTransformLink.getTargetCatalogName(), loadTransformLink.getSourceCatalogName()) && transformEquals(extractTransformLink.getTargetSchemaName(), loadTransformLink.getSourceSchemaName()) && transformEquals(extractTransformLink.getTargetTableName(), loadTransformLink.getSourceTableName())) {
                return true;
            }
        }
        
        return isTransformConnectedAtExtract(triggerRouters, loadTransformLink);
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void saveFieldsToTransformTable(List<FormField> fields, TransformTableNodeGroupLink transformTable) {
        for (FormField formField : fields) {
            HasValue<?, ?> field = formField.getField();
            Checkbox checkbox = formField.getCheckbox();
            if (checkbox != null && checkbox.getValue() && field instanceof Component) {
                switch (((Component) field).getId().orElse("")) {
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
                        // The field is a TextField in the text layout and a Select of TableItem in
                        // the metadata layout; a select value is stored as its display text, and
                        // an empty select leaves the old name.
                        if (field instanceof TextField) 
                            transformTable.setSourceTableName((String) field.getValue());
                        else if (field.getValue() != null)
                            transformTable.setSourceTableName(((TableItem) field.getValue()).toString());
                        break;
                    case "targetCatalogName":
                        transformTable.setTargetCatalogName((String) field.getValue());
                        break;
                    case "targetSchemaName":
                        transformTable.setTargetSchemaName((String) field.getValue());
                        break;
                    case "targetTableName":
                        transformTable.setTargetTableName((String) field.getValue());
                        break;
                    case "updateFirst":
                        // The cast unboxes the Checkbox's Boolean value.
                        transformTable.setUpdateFirst((boolean) field.getValue());
                        break;
                    case "deleteAction":
                        transformTable.setDeleteAction((TargetDmlAction) field.getValue());
                        break;
                    case "updateAction":
                        transformTable.setUpdateAction((String) field.getValue());
                        break;
                    case "transformOrder":
                        // Raw field text is trimmed, so " 5 " stores 5, and blank text keeps the
                        // item's current order; non-numeric text already fails the binder's
                        // integer conversion in save before this runs.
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

    @SuppressWarnings("unchecked")
    protected void saveTransformTable(TransformTableNodeGroupLink transformTable, boolean saveAsCopy) {
        // Fetched once and reused for every connection check in this call.
        List<TriggerRouter> triggerRouters = controller.getSymmetricEngine().getTriggerRouterService().getTriggerRouters(false);
        // EXTRACT asks for confirmation when unconnected; LOAD builds the list of connected
        // extract transforms first; any other point is saved directly.
        if (transformTable.getTransformPoint().equals(TransformPoint.EXTRACT) && !isTransformConnectedAtExtract(triggerRouters, transformTable)) {
            showInvalidTransformDialog(transformTable, saveAsCopy);
        } else if (transformTable.getTransformPoint().equals(TransformPoint.LOAD)) {
            List<TransformTableNodeGroupLink> validExtractTransforms = new ArrayList<>();    
            if (transformTable.getTransformPoint().equals(TransformPoint.LOAD)) {
                for (TransformTableNodeGroupLink transformTableLink : controller.getSymmetricEngine().getTransformService().getTransformTables(false)) {
                    // Only extract transforms on the same group link that are themselves connected
                    // can feed this load transform.
                    if (transformTable.getNodeGroupLink().equals(transformTableLink.getNodeGroupLink()) && transformTableLink.getTransformPoint().equals(TransformPoint.EXTRACT) && isTransformConnectedAtExtract(triggerRouters, transformTableLink)) {
                        validExtractTransforms.add(transformTableLink);
                    }
                }
            }

            if (!isLoadTransformConnected(triggerRouters, transformTable, validExtractTransforms)) {
                showInvalidTransformDialog(transformTable, saveAsCopy);
            } else {
                saveModel(transformTable, saveAsCopy);
            }
            
        } else {
            saveModel(transformTable, saveAsCopy);
        }
    }
    
    /**
     * Saves through the transform service and records the console user as the last updater.
     */
    protected void saveModel(TransformTableNodeGroupLink transformTable, boolean saveAsCopy) {
        ITransformService transformService = controller.getSymmetricEngine().getTransformService();
        transformTable.setLastUpdateBy(controller.getConsoleUser().getUserId());
        if (controller.getSymmetricEngine().getParameterService().is("console.remote.meta.data", false)) {
            // Drops the display suffix added by TableItem.toString: "orders (db.sales)" becomes
            // "orders"; the check uses > 0, so a name that starts with "(" is left as it is.
            int indexParens = transformTable.getSourceTableName().indexOf("(");
            if (indexParens > 0) {
                transformTable.setSourceTableName(transformTable.getSourceTableName().substring(0, indexParens).trim());
            }
        }
        // A copy is saved with the original id; a single edit whose id changed is renamed from
        // originalId; every other case, including new and bulk items, is a plain save.
        if (saveAsCopy) {
            transformService.saveTransformTableAsCopy(originalId, transformTable);
        } else if (!isBulk && !newItemFlag && originalId != null && !originalId.equals(transformTable.getTransformId())  ) {
            transformService.renameTransformTable(originalId, transformTable);
        } else {
            transformService.saveTransformTable(transformTable, false);
        }
    }
    
    @Override
    public void delete() {
        ITransformService transformService = controller.getSymmetricEngine().getTransformService(); 

        for (TransformTableNodeGroupLink transformTable : itemSet) {
            transformService.deleteTransformTable(transformTable.getTransformId());
        }
        addEvent("Transform Deleted", itemSet.stream().map(TransformTable::getTransformId).collect(Collectors.toSet()));
        if (formListener != null) {
            formListener.formDeleted();
        }
    }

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
     * Asks the controller for the catalogs of the link's target node group, drops nulls and sorts
     * them in natural order. It returns null outside metadata mode or on any exception, for
     * example when no group link is selected and reading the link fails.
     */
    protected List<String> getTargetCatalogs() {
        try {
            if (controller.getSymmetricEngine().getParameterService().is("console.remote.meta.data", false)) {
                NodeGroupLink link = nodeGroupLink.getValue();
                List<String> items = new ArrayList<>();
                for (String s : controller.getCatalogs(link.getTargetNodeGroupId())) {
                    if (s != null) {
                        items.add(s);
                    }
                }
                items.sort(null);
                return items;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Needs a built catalog select with a non-null value; an empty catalog yields an empty list,
     * and any exception yields null.
     */
    protected List<String> getTargetSchemas() {
        try {
            if (controller.getSymmetricEngine().getParameterService().is("console.remote.meta.data", false) && targetCatalogName != null && targetCatalogName.getValue() != null) {
                NodeGroupLink link = nodeGroupLink.getValue();
                List<String> items = new ArrayList<>();
                String catalogValue = targetCatalogName.getValue();
                if (StringUtils.isNotEmpty(catalogValue)) {
                    for (String s : controller.getSchemas(link.getTargetNodeGroupId(), catalogValue)) {
                        if (s != null) {
                            items.add(s);
                        }
                    }
                }
                items.sort(null);
                return items;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Blank catalog or schema selections fall back to the controller's defaults for the target
     * group; null names are dropped and the rest sorted case-insensitively. Any failure leaves the
     * list as it was.
     */
    protected List<String> getTargetTables() {
        List<String> tables = new ArrayList<String>();
        try {
            if (controller.getSymmetricEngine().getParameterService().is("console.remote.meta.data", false)
            && targetCatalogName != null && targetSchemaName != null) {
                NodeGroupLink link = nodeGroupLink.getValue();
                String catalogValue = null;
                if (targetCatalogName.getValue() != null && !StringUtils.isBlank(targetCatalogName.getValue())) {
                    catalogValue = targetCatalogName.getValue();
                } else {
                    catalogValue = controller.getDefaultCatalog(link.getTargetNodeGroupId());
                }
                
                String schemaValue = null;
                if (targetSchemaName.getValue() != null && !StringUtils.isBlank(targetSchemaName.getValue())) {
                    schemaValue = targetSchemaName.getValue();
                } else {
                    schemaValue = controller.getDefaultSchema(link.getTargetNodeGroupId());
                }
                
                tables = controller.getTables(link.getTargetNodeGroupId(), catalogValue, schemaValue);
                tables.removeIf(table -> table == null);
                tables.sort(String.CASE_INSENSITIVE_ORDER);
            }
        } catch (Exception e) {
            // ignored; the list below is used as it is
        }
        // Covers a null list returned by controller.getTables.
        if (tables == null) {
            tables = new ArrayList<String>();
        }
        // Puts the edited item's target table first, so an existing table name stays selectable
        // when metadata does not list it.
        if (initialTargetTableName != null && !tables.contains(initialTargetTableName)) {
            tables.add(0, initialTargetTableName);
        }
        return tables;
    }
    
    /**
     * The first call creates the select and its listener; later calls keep the current catalog
     * only if the new list still contains it, and otherwise clear it. Schemas reload before the
     * value is restored, and if restoring changes the value, the listener reloads schemas again
     * for that catalog.
     */
    protected void loadTargetCatalogs(List<String> catalogs) {
        if (catalogs == null) {
            catalogs = new ArrayList<String>();
        }
        String value = null;
        if (targetCatalogName == null) {
            targetCatalogName = new Select<String>(); 
            targetCatalogName.setItems(catalogs);
            formatComboBox(targetCatalogName);
            targetCatalogName.setClassName("input-long");
            targetCatalogName.addValueChangeListener((Serializable & ValueChangeListener<ValueChangeEvent<String>>) (event -> {
                if (!this.settingTargetCatalogs) {
                    loadTargetSchemas(getTargetSchemas());
                }
            }));
        } else {
            // A current value that is no longer in the new list stays null, so setValue below
            // clears it.
            if (catalogs.contains(targetCatalogName.getValue())) {
                value = targetCatalogName.getValue();
            }
            settingTargetCatalogs = true;
            targetCatalogName.setItems(catalogs);
            settingTargetCatalogs = false;
        }
        
        loadTargetSchemas(getTargetSchemas());
        targetCatalogName.setValue(value);
    }

    /**
     * Mirrors loadTargetCatalogs one level down: builds or refills the schema select, reloads
     * tables, then restores the schema if it is still listed.
     */
    protected void loadTargetSchemas(List<String> schemas) {
        if (schemas == null) {
            schemas = new ArrayList<String>();
        }
        String value = null;
        if (targetSchemaName == null) {
            targetSchemaName = new Select<String>(); 
            targetSchemaName.setItems(schemas);
            formatComboBox(targetSchemaName);
            targetSchemaName.setClassName("input-long");
            targetSchemaName.addValueChangeListener((Serializable & ValueChangeListener<ValueChangeEvent<String>>) (event -> {
                if (!this.settingTargetSchemas) {
                    loadTargetTables(getTargetTables());
                }
            }));
        } else {
            if (schemas.contains(targetSchemaName.getValue())) {
                value = targetSchemaName.getValue();
            }
            settingTargetSchemas = true;
            targetSchemaName.setItems(schemas);
            settingTargetSchemas = false;
        }
        loadTargetTables(getTargetTables());
        targetSchemaName.setValue(value);
    }

    /**
     * Last step of the cascade, with no listener: keeps the selected table only if the new list
     * still contains it.
     */
    protected void loadTargetTables(List<String> tables) {
        if (tables == null) {
            tables = new ArrayList<String>();
        }
        String value = null;
        if (targetTableName == null) {
            targetTableName = new Select<String>(); 
            targetTableName.setItems(tables);
            formatComboBox(targetTableName);
            targetTableName.setClassName("input-long");
        } else {
            if (tables.contains(targetTableName.getValue())) {
                value = targetTableName.getValue();
            }
            targetTableName.setItems(tables);
        }
        targetTableName.setValue(value);
    }

    @SuppressWarnings("unchecked")
    protected void loadSourceTables(List<TableItem> tables) {
        boolean tablesEmpty = tables == null || tables.size() == 0;
        if (tablesEmpty) {
            tables = new ArrayList<TableItem>();
        }
        if (sourceTableName == null) {
            sourceTableName = new Select<TableItem>(); 
            sourceTableName.setItems(tables);
            formatComboBox(sourceTableName);
            sourceTableName.setClassName("input-long");
        } else {
            sourceTableName.setItems(tables);
        }
        sourceTableName.setEnabled(!tablesEmpty);
        
    }
    
    /**
     * Collects source tables for the selected link: for each router on that link, each trigger
     * under that router becomes an item. The catalog and schema come from the trigger when the
     * router uses the source catalog and schema, and from the router's target otherwise. The set
     * removes duplicates by display text, and the result is sorted by table name.
     */
    public List<TableItem> getSourceTables() {
        Set<TableItem> tables = new HashSet<TableItem>();
        NodeGroupLink groupLink = nodeGroupLink.getValue();
        if (groupLink != null) {
            Map<String, List<Trigger>> triggerByRouterMap = getTriggerByRouterMap(groupLink.getSourceNodeGroupId());
            if (transformPoint.getValue() != null) {
                // For LOAD the targets of extract transforms on this link are also valid sources.
                if (transformPoint.getValue().equals(TransformPoint.LOAD)) {
                    getSourceTablesBasedOnExtractTransform(tables);
                }
                for (Router router : controller.getSymmetricEngine().getTriggerRouterService().getRouters()) {
                    if (router.getNodeGroupLink().equals(groupLink)) {
                        String catalog = null;
                        String schema = null;
                        if (router.isUseSourceCatalogSchema()) {
                            List<Trigger> triggers = triggerByRouterMap.get(router.getRouterId());
                            if (triggers != null) {
                                for (Trigger t : triggers) {
                                    TableItem item = new TableItem();
                                    catalog = t.getSourceCatalogName();
                                    schema = t.getSourceSchemaName();
                                    item.setTable(t.getSourceTableName());
                                    item.setCatalog(catalog);
                                    item.setSchema(schema);
                                    tables.add(item);
                                }
                            }
                        } else {
                            catalog = router.getTargetCatalogName();
                            schema = router.getTargetSchemaName();
                            List<Trigger> triggers = triggerByRouterMap.get(router.getRouterId());
                            if (triggers != null) {
                                for (Trigger t : triggers) {
                                    TableItem item = new TableItem();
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
        // The edited item's source table is added without catalog or schema when no collected item
        // has that table name.
        if (initialSourceTableName != null && !tables.stream().anyMatch(t -> initialSourceTableName.equals(t.getTable()))) {
            tables.add(new TableItem(null, null, initialSourceTableName));
        }
        List<TableItem> tableList = new ArrayList<TableItem>(tables);
        tableList.sort(null);
        return tableList;
    }
    
    /**
     * Adds the target catalog, schema and table of each EXTRACT transform on the selected group
     * link into the given set.
     */
    public void getSourceTablesBasedOnExtractTransform(Set<TableItem> tables) {
        NodeGroupLink groupLink = nodeGroupLink.getValue();
        List<TransformTableNodeGroupLink> transforms = controller.getSymmetricEngine().getTransformService().getTransformTables(false);
        for (TransformTableNodeGroupLink transform : transforms) {
            if (transform.getTransformPoint().equals(TransformPoint.EXTRACT) && transform.getNodeGroupLink().equals(groupLink)) {
                tables.add(new TableItem(transform.getTargetCatalogName(), transform.getTargetSchemaName(), transform.getTargetTableName()));
            }
        }
    }
    
    /**
     * Groups triggers by router id over every trigger router returned for the given node group,
     * creating a list the first time a router id is seen.
     */
    public Map<String, List<Trigger>> getTriggerByRouterMap(String nodeGroupId) {
        List<TriggerRouter> triggerRouters = controller.getSymmetricEngine().getTriggerRouterService().getAllTriggerRoutersForCurrentNode(nodeGroupId);
        Map<String, List<Trigger>> result = new HashMap<>();
        for (TriggerRouter triggerRouter : triggerRouters) {
            if (result.get(triggerRouter.getRouter().getRouterId()) == null) {
                result.put(triggerRouter.getRouterId(), new ArrayList<>());
            }
            result.get(triggerRouter.getRouterId()).add(triggerRouter.getTrigger());
        }
        return result;
    }
    
    /**
     * Maps between the select's TableItem and the bean's text: to the bean it gives toString, and
     * back it wraps the text as a table-only item. A stored "orders (db.sales)" therefore comes
     * back as an item whose toString equals that of the listed item for orders in db.sales, so
     * equals selects it.
     */
    public class TableItemConverter implements Converter<TableItem, String> {
        private static final long serialVersionUID = 1L;

        @Override
        public Result<String> convertToModel(TableItem value, ValueContext context) {
            return Result.ok(value == null ? null : value.toString());
        }

        @Override
        public TableItem convertToPresentation(String value, ValueContext context) {
            return value == null ? null : new TableItem(null, null, value);
        }
        
    }
    
    /**
     * Catalog, schema and table of one selectable source table; equality and hashing use the
     * display text, while sorting uses the table name only.
     */
    public class TableItem implements Serializable, Comparable<TableItem> {

        private static final long serialVersionUID = 1L;

        private String catalog;
        
        private String schema;
        
        private String table;

        public TableItem() {
        }

        public TableItem(String catalog, String schema, String table) {
            this.table = table;
            this.catalog = catalog;
            this.schema = schema;
        }

        @Override
        public String toString() {
            // Examples: table orders with catalog db and schema sales gives "orders (db.sales)",
            // with schema only gives "orders (sales)", with catalog only gives "orders (db.)", and
            // with neither gives "orders".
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
        
        @Override
        public boolean equals(Object obj) {
            // Compares display text with any object's toString, so an item for table orders alone
            // equals the String "orders" when compared from this side.
            return obj == null ? false : this.toString().equals(obj.toString());
        }
        
        @Override
        public int hashCode() {
            return this.toString().hashCode();
        }
        
        @Override
        public int compareTo(TableItem item) {
            // Case-insensitive by table only, so items with the same table in different schemas
            // compare as 0 and their sorted order depends on the sort's stability.
            return String.CASE_INSENSITIVE_ORDER.compare(this.table, item.table);
        }
    }

    @Override
    public String getKeyId() {
        return "transformId";
    }

    @Override
    public String getHelpSectionName() {
        return "_transforms";
    }
}
