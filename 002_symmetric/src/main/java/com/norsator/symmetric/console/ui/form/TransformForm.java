/*
 * Edits, saves and deletes transform-table definitions, working on one or several beans at once
 * through the inherited models list. Field widgets come from the factory built in
 * createFormFieldFactory and appear in the order of getFieldOrder, or getBulkFieldOrder, which
 * leaves out transformId. Saving first checks each bean against the configured trigger routers
 * through hasMatchingTriggerRouter. If any bean lacks a match, the user must confirm before
 * saveModel writes them. Both save and delete go through the engine's transform service and then
 * tell the inherited form listener, if one is set.
 */
package com.norsator.symmetric.console.ui.form;

import com.norsator.symmetric.console.ui.common.ConfirmDialog;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.data.Item;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.validator.IntegerValidator;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.FormFieldFactory;
import com.vaadin.ui.Select;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.norsator.symmetric.io.data.transform.ColumnPolicy;
import org.norsator.symmetric.io.data.transform.TargetDmlAction;
import org.norsator.symmetric.io.data.transform.TransformPoint;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.ITransformService;
import org.norsator.symmetric.service.impl.TransformService.TransformTableNodeGroupLink;

public class TransformForm extends AbstractForm<TransformTableNodeGroupLink> {
    private static final long serialVersionUID = 1L;

    public TransformForm(IUIController controller) {
        super(controller, "", "Transform");
    }

    /**
     * Removes every bean in models by its transform id, with one service call each, and notifies
     * the listener once after the loop. With no models nothing is deleted, but the listener still
     * receives formDeleted.
     */
    @Override
    public void delete() {
        ITransformService transformService = controller.getSymmetricEngine().getTransformService();
        for (BeanItem<TransformTableNodeGroupLink> model : models) {
            transformService.deleteTransformTable(model.getBean().getTransformId());
        }
        if (formListener != null) {
            formListener.formDeleted();
        }
    }

    /**
     * Fetches all trigger routers once, then checks every bean. The &= keeps evaluating each bean
     * and leaves matched false if any one of them has no match. One unmatched bean is enough to
     * raise a single confirmation dialog. Confirming saves all beans, while cancelling saves none.
     * An empty models list counts as matched and goes straight to saveModel.
     */
    @Override
    protected void save() {
        List<TriggerRouter> triggerRouters = controller.getSymmetricEngine().getTriggerRouterService().getTriggerRouters(false);
        boolean matched = true;
        for (BeanItem<TransformTableNodeGroupLink> model : models) {
            TransformTableNodeGroupLink link = model.getBean();
            matched &= hasMatchingTriggerRouter(triggerRouters, link);
        }
        // The dialog's listener runs later, when the user closes it, so saveModel is called from
        // that callback rather than after show returns.
        if (!matched) {
                ConfirmDialog.show(UI.getCurrent(), controller.getMessage("Are you sure you want to save the transform.  There isn't a trigger router combination configured yet that will capture the data to be transformed.", objectType), 
                        new ConfirmDialog.Listener() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void onClose(ConfirmDialog dialog) {
                        if (dialog.isConfirmed()) {
                            saveModel();
                        }
                    }
                });
        } else {
            saveModel();
        }
    }
    
    /**
     * Looks for any trigger router whose effective target catalog and schema equal the link's
     * source catalog and schema; table name and node group link are not compared. The router's own
     * target name wins when it is not blank. Otherwise, if the router uses the source catalog and
     * schema, the trigger's source name is used; otherwise the value stays null. Example: router
     * target schema blank, source use on and trigger source schema "sales", with target catalog
     * blank and trigger catalog null, gives catalog null and schema "sales". That matches a link
     * with null catalog and schema "sales". An empty list returns false.
     */
    protected boolean hasMatchingTriggerRouter(List<TriggerRouter> triggerRouters, TransformTableNodeGroupLink link) {
        for (TriggerRouter triggerRouter : triggerRouters) {
            String schema = null;
            String catalog = null;
            if (StringUtils.isNotBlank(triggerRouter.getRouter().getTargetSchemaName())) {
                schema = triggerRouter.getRouter().getTargetSchemaName();
            } else if (triggerRouter.getRouter().isUseSourceCatalogSchema()) {
                schema = triggerRouter.getTrigger().getSourceSchemaName();
            }
            if (StringUtils.isNotBlank(triggerRouter.getRouter().getTargetCatalogName())) {
                catalog = triggerRouter.getRouter().getTargetCatalogName();
            } else if (triggerRouter.getRouter().isUseSourceCatalogSchema()) {
                catalog = triggerRouter.getTrigger().getSourceCatalogName();
            }
            // StringUtils.equals treats two nulls as equal but an empty string as different from
            // null, so a link whose catalog is "" does not match a router that resolved to null.
            if (StringUtils.equals(link.getSourceCatalogName(), catalog) && StringUtils.equals(link.getSourceSchemaName(), schema)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Stamps each bean with the current console user's id before handing it to the transform
     * service; the false flag is passed as is to saveTransformTable. The listener then receives
     * the whole models list once.
     */
    protected void saveModel() {
        ITransformService transformService = controller.getSymmetricEngine().getTransformService();
        for (BeanItem<TransformTableNodeGroupLink> model : models) {
            model.getBean().setLastUpdateBy(controller.getConsoleUser().getUserId());
            transformService.saveTransformTable(model.getBean(), false);
        }
        if (formListener != null) {
            formListener.formSaved(models);
        }        
    }

    /**
     * New beans start with the delete action DEL_ROW, the same value the deleteAction select
     * preselects.
     */
    @Override
    protected TransformTableNodeGroupLink createBlankModel() {
        TransformTableNodeGroupLink transformTable = new TransformTableNodeGroupLink();
        transformTable.setDeleteAction(TargetDmlAction.DEL_ROW);
        return transformTable;
    }

    /**
     * Builds one widget per bean property id, matched by exact string; any other property gets
     * null. Required fields go through setFieldRequired with their label. Four fields,
     * updateFirst, deleteAction, updateAction and transformOrder, are created but hidden unless
     * isBulkForm() is true.
     */
    @Override
    protected FormFieldFactory createFormFieldFactory() {
        return new FormFieldFactory() {

            private static final long serialVersionUID = 1L;

            @Override
            public Field<?> createField(Item item, Object propertyId, Component uiContext) {
                String property = (String) propertyId;
                if (property.equals("transformId")) {
                    TextField field = UiUtils.createFormTextField(controller.getMessage("Transform Id"));
                    field.setStyleName("input-long");
                    setFieldRequired(field, "Transform Id");
                    return field;
                } else if (property.equals("sourceCatalogName")) {
                    TextField field = UiUtils.createFormTextField(controller.getMessage("Source Catalog"));
                    field.setStyleName("input-long");
                    return field;
                } else if (property.equals("sourceSchemaName")) {
                    TextField field = UiUtils.createFormTextField(controller.getMessage("Source Schema"));
                    field.setStyleName("input-long");
                    return field;
                } else if (property.equals("sourceTableName")) {
                    TextField field = UiUtils.createFormTextField(controller.getMessage("Source Table"));
                    setFieldRequired(field, "Source Table");
                    field.setStyleName("input-long");
                    return field;
                } else if (property.equals("targetCatalogName")) {
                    TextField field = UiUtils.createFormTextField(controller.getMessage("Target Catalog"));
                    field.setStyleName("input-long");
                    return field;
                } else if (property.equals("targetSchemaName")) {
                    TextField field = UiUtils.createFormTextField(controller.getMessage("Target Schema"));
                    field.setStyleName("input-long");
                    return field;
                } else if (property.equals("targetTableName")) {
                    TextField field = UiUtils.createFormTextField(controller.getMessage("Target Table"));
                    setFieldRequired(field, "Target Table");
                    field.setStyleName("input-long");
                    return field;
                } else if (property.equals("transformPoint")) {
                    // The combo offers every TransformPoint constant, in declaration order.
                    AbstractSelect field = UiUtils.createFormComboBox("Transform Point");
                    TransformPoint[] points = TransformPoint.values();
                    for (TransformPoint point : points) {
                        field.addItem(point);
                    }
                    setFieldRequired(field, "Transform Point");
                    field.setStyleName("input-long");
                    return field;
                } else if (property.equals("nodeGroupLink")) {
                    // Group links are read from the configuration service each time this field is
                    // built, so the choices follow the current configuration.
                    AbstractSelect field = UiUtils.createFormComboBox("Group Link");
                    IConfigurationService configurationService = controller.getSymmetricEngine().getConfigurationService();
                    List<NodeGroupLink> links = configurationService.getNodeGroupLinks(false);
                    for (NodeGroupLink link : links) {
                        field.addItem(link);
                    }
                    setFieldRequired(field, "Group Link");
                    field.setStyleName("input-long");
                    return field;
                } else if (property.equals("updateFirst")) {
                    CheckBox checkBox = new CheckBox(controller.getMessage("Update First"));
                    if (!isBulkForm()) {
                        checkBox.setVisible(false);
                    }
                    return checkBox;
                } else if (property.equals("deleteAction")) {
                    // Items are the enum constants themselves, limited to NONE, DEL_ROW and
                    // UPDATE_COL. A choice is always required, since null selection is turned off.
                    Select select = new Select(controller.getMessage("Delete Action"));
                    select.addItem(TargetDmlAction.NONE);
                    select.addItem(TargetDmlAction.DEL_ROW);
                    select.addItem(TargetDmlAction.UPDATE_COL);
                    setFieldRequired(select, "Delete Action");
                    select.setNullSelectionAllowed(false);
                    select.select(TargetDmlAction.DEL_ROW);
                    select.setStyleName("input-long");
                    if (!isBulkForm()) {
                        select.setVisible(false);
                    }
                    return select;
                } else if (property.equals("updateAction")) {
                    // Unlike deleteAction, the items here are constant names as strings, null is
                    // allowed, and the user may type any other text. The handler adds the typed
                    // caption as a new item and selects it.
                    Select select = new Select(controller.getMessage("Update Action"));
                    select.addItem(TargetDmlAction.NONE.name());
                    select.addItem(TargetDmlAction.DEL_ROW.name());
                    select.addItem(TargetDmlAction.UPD_ROW.name());
                    select.addItem(TargetDmlAction.INS_ROW.name());
                    select.setNullSelectionAllowed(true);
                    select.setNewItemsAllowed(true);
                    select.setNewItemHandler(new AbstractSelect.NewItemHandler() {
                        private static final long serialVersionUID = 1L;

                        public void addNewItem(String newItemCaption) {
                            select.addItem(newItemCaption);
                            select.setValue(newItemCaption);
                        }
                    });
                    select.setStyleName("input-long");
                    if (!isBulkForm()) {
                        select.setVisible(false);
                    }
                    return select;
                } else if (property.equals("columnPolicy")) {
                    // Offers every ColumnPolicy constant and preselects SPECIFIED, with null
                    // selection turned off.
                    Select select = new Select(controller.getMessage("Column Policy"));
                    for (ColumnPolicy action : ColumnPolicy.values()) {
                        select.addItem(action);
                    }
                    setFieldRequired(select, "Column Policy");
                    select.setNullSelectionAllowed(false);
                    select.select(ColumnPolicy.SPECIFIED);
                    select.setStyleName("input-long");
                    return select;
                } else if (property.equals("transformOrder")) {
                    // IntegerValidator rejects text that does not parse as an integer, with the
                    // given message: for example, "10" passes and "1.5" fails.
                    TextField field = UiUtils.createFormTextField(controller.getMessage("Transform Order"));
                    field.addValidator(new IntegerValidator(controller.getMessage("Transform Order must be an integer.")));
                    setFieldRequired(field, "Transform Order");
                    field.setStyleName("input-long");
                    if (!isBulkForm()) {
                        field.setVisible(false);
                    }
                    return field;
                }
                return null;
            }
        };
    }

    /**
     * Field layout for a single bean: transformId first, then group link, transform point and
     * column policy, then source and target names, then the four action and order fields.
     */
    @Override
    protected List<String> getFieldOrder() {
        List<String> orderedFields = new ArrayList<String>();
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
     * Same order as getFieldOrder, but without transformId.
     */
    @Override
    protected List<String> getBulkFieldOrder() {
        List<String> orderedFields = new ArrayList<String>();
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
     * Identifies the help section to use for this form.
     */
    @Override
    public String getHelpSectionName() {
        return "_transforms";
    }
}
