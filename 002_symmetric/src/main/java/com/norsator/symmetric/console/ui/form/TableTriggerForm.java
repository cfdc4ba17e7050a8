/*
 * Provides the console form for creating, editing, bulk-editing and deleting Trigger records. A
 * FormFieldFactory builds one Vaadin field per bean property. getFieldOrder and getBulkFieldOrder
 * choose which properties appear, and in what sequence, for single and bulk editing. save and
 * delete walk every BeanItem in the inherited models list, call the trigger router service, and
 * then notify the optional formListener once. The channelCombo field is shared state: the
 * channelId field stores its combo there, and the channelExpression field reads it to decide
 * whether it is required.
 */
package com.norsator.symmetric.console.ui.form;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.TextAreaFormFieldDialog;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.screen.configure.TableTriggerEditPanel;
import com.vaadin.data.Item;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.FormFieldFactory;
import com.vaadin.ui.TextField;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.ase.AseDatabasePlatform;
import org.norsator.db.platform.mssql.MsSql2000DatabasePlatform;
import org.norsator.db.platform.mssql.MsSql2005DatabasePlatform;
import org.norsator.db.platform.mssql.MsSql2008DatabasePlatform;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IGroupletService;
import org.norsator.symmetric.service.ITriggerRouterService;

public class TableTriggerForm extends AbstractForm<Trigger> {

    private static final long serialVersionUID = 1L;
    /**
     * Holds the combo built for the channelId property. It is reassigned each time the factory
     * creates that field and is read by the channelExpression field's isRequired override, so the
     * channelId field has to exist before channelExpression is checked. getFieldOrder lists
     * channelId ahead of channelExpression.
     */
    AbstractSelect channelCombo;

    public TableTriggerForm(IUIController controller) {
        super(controller, "", "Trigger");
    }

    /**
     * Removes each selected trigger together with its router links. For each trigger, every router
     * is fetched and each (triggerId, routerId) pair is looked up. A trigger linked to routers A
     * and B but not C yields two deletions and one null lookup that is skipped. Grouplet rows for
     * a link are deleted before the link itself, and the trigger is deleted only after all its
     * links have been handled.
     */
    @Override
    public void delete() {
        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine()
                .getTriggerRouterService();
        IGroupletService groupletService = controller.getSymmetricEngine().getGroupletService();
        // The outer loop covers every model, so several triggers selected together are removed in
        // one call, and the router list is fetched again for each of them.
        for (BeanItem<Trigger> model : models) {
            Trigger trigger = model.getBean();
            List<Router> routers = triggerRouterService.getRouters();
            for (Router router : routers) {
                TriggerRouter triggerRouter = triggerRouterService.findTriggerRouterById(
                        trigger.getTriggerId(), router.getRouterId());
                if (triggerRouter != null) {
                    groupletService.deleteTriggerRouterGroupletsFor(triggerRouter);
                    triggerRouterService.deleteTriggerRouter(triggerRouter);
                }
            }
            triggerRouterService.deleteTrigger(trigger);
        }
        // The listener is optional and is told once, after all models have been processed, not
        // once per trigger.
        if (formListener != null) {
            formListener.formDeleted();
        }
    }

    /**
     * Persists each edited trigger and then regenerates it. Audit fields are stamped with the
     * console user's id and the current time, saveTrigger stores the row, and syncTrigger runs
     * only after saveTrigger has returned for that trigger. A fresh TriggerCreationNotifier is
     * created for each trigger. The listener receives the whole models list once the loop
     * finishes.
     */
    @Override
    protected void save() {
        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine()
                .getTriggerRouterService();
        for (BeanItem<Trigger> bean : models) {
            Trigger trigger = bean.getBean();
            // Overwrites whatever lastUpdateBy the bean already carried, so the stored value is
            // the id of the user who saved.
            trigger.setLastUpdateBy(controller.getConsoleUser().getUserId());
            trigger.setLastUpdateTime(new Date());
            triggerRouterService.saveTrigger(trigger);
            triggerRouterService.syncTrigger(trigger, new TableTriggerEditPanel.TriggerCreationNotifier(false),
                    false);
        }

        if (formListener != null) {
            formListener.formSaved(models);
        }

    }

    /**
     * Starts a new trigger with an empty, non-null id and audit fields filled from the console
     * user. The create and update times come from two separate new Date() calls, so they may
     * differ by a few milliseconds.
     */
    @Override
    protected Trigger createBlankModel() {
        Trigger trigger = new Trigger();
        trigger.setTriggerId("");
        trigger.setCreateTime(new Date());
        trigger.setLastUpdateTime(new Date());
        trigger.setLastUpdateBy(controller.getConsoleUser().getUserId());
        return trigger;
    }

    /**
     * Builds a factory whose createField maps a property name to a configured Vaadin field through
     * a chain of string comparisons. Names that match no branch fall through to return null. Many
     * fields are made invisible unless isBulkForm() is true. The triggerId, channelId, catalog,
     * schema and table fields are left visible in both modes.
     */
    @Override
    protected FormFieldFactory createFormFieldFactory() {
        return new FormFieldFactory() {

            private static final long serialVersionUID = 1L;

            // The platform is read once, when the factory instance is created, and every later
            // createField call tests that same object in the useHandleKeyUpdates branch.
            IDatabasePlatform platform = controller.getSymmetricEngine().getSymmetricDialect().getPlatform();

            @Override
            public Field<?> createField(Item item, Object propertyId, Component uiContext) {
                // The cast assumes property ids are strings; a non-string id would throw
                // ClassCastException here.
                String property = (String) propertyId;
                if (property.equals("triggerId")) {
                    TextField field = UiUtils.createFormTextField(controller.getMessage("Trigger Id"));
                    field.setStyleName("input-long");
                    setFieldRequired(field, "Trigger Id");
                    return field;
                } else if (property.equals("channelId")) {
                    // The combo is stored in the shared channelCombo field as well as returned, so
                    // the channelExpression field can read its selection later.
                    channelCombo = UiUtils
                            .createChannelCombo(controller, false, true, false, false);
                    setFieldRequired(channelCombo, "Channel Id");

                    channelCombo.setStyleName("input-long");
                    return channelCombo;
                } else if (property.equals("reloadChannelId")) {
                    // Built with a different flag combination than the channelId combo and given
                    // its own caption. It is marked required yet hidden outside bulk mode, and
                    // getBulkFieldOrder does not list it.
                    AbstractSelect field = UiUtils.createChannelCombo(controller, false, false,
                            true, false);
                    field.setCaption("Reload Channel Id");
                    field.setStyleName("input-long");
                    setFieldRequired(field, "Reload Channel Id");
                    if (!isBulkForm()) {
                        field.setVisible(false);
                    }
                    return field;
                } else if (property.equals("syncOnUpdate")) {
                    CheckBox checkBox = new CheckBox(
                            controller.getMessage("Sync on Update"));
                    if (!isBulkForm()) {
                        checkBox.setVisible(false);
                    }
                    return checkBox;
                } else if (property.equals("syncOnUpdateCondition")) {
                    TextField field = UiUtils
                            .createFormTextField(controller.getMessage("Sync on Update Condition"));
                    field.setStyleName("input-long");
                    setFieldRequired(field, "Sync on Update Condition");

                    if (!isBulkForm()) {
                        field.setVisible(false);
                    }
                    return field;
                } else if (property.equals("customOnUpdateText")) {
                    TextField field = UiUtils.createFormTextField(
                            controller.getMessage("Custom Update Trigger Text"));
                    field.setStyleName("input-long");

                    // The same dialog instance is registered for both focus and blur on the
                    // single-line field, so it is notified both when editing starts and when the
                    // field loses focus.
                    TextAreaFormFieldDialog dialog = new TextAreaFormFieldDialog(
                            "Custom Update Trigger Text",
                            "Text to be included as part of the Symmetric update trigger.", field, controller);
                    field.addFocusListener(dialog);
                    field.addBlurListener(dialog);

                    if (!isBulkForm()) {
                        field.setVisible(false);
                    }
                    return field;
                } else if (property.equals("syncOnInsert")) {
                    CheckBox checkBox = new CheckBox(
                            controller.getMessage("Sync on Insert"));
                    if (!isBulkForm()) {
                        checkBox.setVisible(false);
                    }
                    return checkBox;
                } else if (property.equals("syncOnInsertCondition")) {
                    TextField field = UiUtils
                            .createFormTextField(controller.getMessage("Sync on Insert Condition"));
                    field.setStyleName("input-long");
                    setFieldRequired(field, "Sync on Insert Condition");
                    if (!isBulkForm()) {
                        field.setVisible(false);
                    }
                    return field;
                } else if (property.equals("customOnInsertText")) {
                    TextField field = UiUtils.createFormTextField(
                            controller.getMessage("Custom Insert Trigger Text"));

                    // Same dialog pattern as the update text. The style is set after the listeners
                    // are attached here, which gives the same end state as the other two custom
                    // text fields.
                    TextAreaFormFieldDialog dialog = new TextAreaFormFieldDialog(
                            "Custom Insert Trigger Text",
                            "Text to be included as part of the Symmetric insert trigger.", field, controller);
                    field.addFocusListener(dialog);
                    field.addBlurListener(dialog);

                    field.setStyleName("input-long");
                    if (!isBulkForm()) {
                        field.setVisible(false);
                    }
                    return field;
                } else if (property.equals("syncOnDelete")) {
                    CheckBox checkBox = new CheckBox(
                            controller.getMessage("Sync on Delete"));
                    if (!isBulkForm()) {
                        checkBox.setVisible(false);
                    }
                    return checkBox;
                } else if (property.equals("syncOnDeleteCondition")) {
                    TextField field = UiUtils
                            .createFormTextField(controller.getMessage("Sync on Delete Condition"));
                    field.setStyleName("input-long");
                    setFieldRequired(field, "Sync on Delete Condition");
                    if (!isBulkForm()) {
                        field.setVisible(false);
                    }
                    return field;
                } else if (property.equals("customOnDeleteText")) {
                    TextField field = UiUtils.createFormTextField(
                            controller.getMessage("Custom Delete Trigger Text"));

                    TextAreaFormFieldDialog dialog = new TextAreaFormFieldDialog(
                            "Custom Delete Trigger Text",
                            "Text to be included as part of the Symmetric delete trigger.", field, controller);
                    field.setStyleName("input-long");
                    field.addFocusListener(dialog);
                    field.addBlurListener(dialog);

                    if (!isBulkForm()) {
                        field.setVisible(false);
                    }
                    return field;
                } else if (property.equals("useStreamLobs")) {
                    CheckBox checkBox = new CheckBox(
                            controller.getMessage("Stream Lobs"));
                    if (!isBulkForm()) {
                        checkBox.setVisible(false);
                    }
                    return checkBox;
                } else if (property.equals("useCaptureLobs")) {
                    CheckBox checkBox = new CheckBox(
                            controller.getMessage("Capture Lobs"));
                    if (!isBulkForm()) {
                        checkBox.setVisible(false);
                    }
                    return checkBox;
                } else if (property.equals("useCaptureOldData")) {
                    CheckBox checkBox = new CheckBox(
                            controller.getMessage("Capture Old Data"));
                    if (!isBulkForm()) {
                        checkBox.setVisible(false);
                    }
                    return checkBox;
                } else if ((platform instanceof MsSql2000DatabasePlatform
                        || platform instanceof MsSql2005DatabasePlatform
                        || platform instanceof MsSql2008DatabasePlatform
                        || platform instanceof AseDatabasePlatform)
                        && property.equals("useHandleKeyUpdates")) {
                    CheckBox checkBox = new CheckBox(
                            controller.getMessage("Handle Key Updates"));
                    if (!isBulkForm()) {
                        checkBox.setVisible(false);
                    }
                    return checkBox;
                } else if (property.equals("syncOnIncomingBatch")) {
                    CheckBox checkBox = new CheckBox(
                            controller.getMessage("Sync on Incoming"));
                    if (!isBulkForm()) {
                        checkBox.setVisible(false);
                    }
                    return checkBox;
                } else if (property.equals("sourceCatalogName")) {
                    TextField field = UiUtils
                            .createFormTextField(controller.getMessage("Source Catalog"));
                    field.setStyleName("input-long");
                    // A null catalog is shown as an empty box instead of Vaadin's default null
                    // text. The schema field below does not set this.
                    field.setNullRepresentation("");
                    return field;
                } else if (property.equals("sourceSchemaName")) {
                    TextField field = UiUtils
                            .createFormTextField(controller.getMessage("Source Schema"));
                    field.setStyleName("input-long");
                    return field;
                } else if (property.equals("sourceTableName")) {
                    TextField field = UiUtils.createFormTextField(controller.getMessage("Source Table"));
                    // Source Table is the only source-location field marked required; catalog and
                    // schema may be left empty.
                    setFieldRequired(field, "Source Table");
                    field.setStyleName("input-long");
                    return field;
                } else if (property.equals("externalSelect")) {
                    TextField field = UiUtils
                            .createFormTextField(controller.getMessage("External Select"));
                    field.setStyleName("input-long");
                    if (!isBulkForm()) {
                        field.setVisible(false);
                    }
                    return field;
                } else if (property.equals("channelExpression")) {
                    // The anonymous subclass recomputes requiredness on every isRequired call. It
                    // is true only while the channel combo's value equals "dynamic", so with any
                    // other channel selected an empty expression is accepted. Writing
                    // "dynamic".equals(...) keeps a null combo value from throwing.
                    TextField field = new TextField(controller.getMessage("Channel Expression")) {
                        private static final long serialVersionUID = 1L;
                        public boolean isRequired() {
                            return "dynamic".equals(channelCombo.getValue());
                        }
                    };
                    field.setRequiredError("Channel expression is required when the channel is set to dynamic");
                    field.setNullRepresentation("");
                    // Turns off validation feedback on this field, so the required error set above
                    // is not displayed beside it.
                    field.setValidationVisible(false);
                    field.setStyleName("input-long");
                    if (!isBulkForm()) {
                        field.setVisible(false);
                    }
                    return field;
                } else if (property.equals("excludedColumnNames")) {
                    TextField field = UiUtils.createFormTextField(controller.getMessage("Excluded Column Names"));
                    field.setStyleName("input-long");
                    if (!isBulkForm()) {
                        field.setVisible(false);
                    }
                    return field;
                } else if (property.equals("syncKeyNames")) {
                    TextField field = UiUtils.createFormTextField(controller.getMessage("Sync Key Names"));
                    field.setStyleName("input-long");
                    if (!isBulkForm()) {
                        field.setVisible(false);
                    }
                    return field;
                }
                // Unmatched names get null, including useHandleKeyUpdates on platforms outside the
                // four checked above.
                return null;
            }
        };
    }

    /**
     * Lists the 24 properties for editing a single trigger: identity and source table first, then
     * channel, sync flags, reload channel, conditions, custom texts and advanced options.
     * channelId comes before channelExpression, matching the dependency through channelCombo.
     */
    @Override
    protected List<String> getFieldOrder() {
        List<String> orderedFields = new ArrayList<String>();
        orderedFields.add("triggerId");
        orderedFields.add("sourceCatalogName");
        orderedFields.add("sourceSchemaName");
        orderedFields.add("sourceTableName");
        orderedFields.add("channelId");
        orderedFields.add("syncOnInsert");
        orderedFields.add("syncOnUpdate");
        orderedFields.add("syncOnDelete");
        orderedFields.add("reloadChannelId");
        orderedFields.add("syncOnInsertCondition");
        orderedFields.add("syncOnUpdateCondition");
        orderedFields.add("syncOnDeleteCondition");
        orderedFields.add("customOnInsertText");
        orderedFields.add("customOnUpdateText");
        orderedFields.add("customOnDeleteText");
        orderedFields.add("syncOnIncomingBatch");
        orderedFields.add("useStreamLobs");
        orderedFields.add("useCaptureLobs");
        orderedFields.add("useCaptureOldData");
        orderedFields.add("useHandleKeyUpdates");
        orderedFields.add("externalSelect");
        orderedFields.add("excludedColumnNames");
        orderedFields.add("syncKeyNames");
        orderedFields.add("channelExpression");
        return orderedFields;
    }

    /**
     * The 21-property bulk layout starts with sourceTableName and channelId and moves catalog and
     * schema after the three sync flags. It leaves out triggerId, reloadChannelId and
     * channelExpression, which the single-trigger order includes.
     */
    @Override
    protected List<String> getBulkFieldOrder() {
        List<String> orderedFields = new ArrayList<String>();
        orderedFields.add("sourceTableName");
        orderedFields.add("channelId");
        orderedFields.add("syncOnInsert");
        orderedFields.add("syncOnUpdate");
        orderedFields.add("syncOnDelete");
        orderedFields.add("sourceCatalogName");
        orderedFields.add("sourceSchemaName");
        orderedFields.add("syncOnInsertCondition");
        orderedFields.add("syncOnUpdateCondition");
        orderedFields.add("syncOnDeleteCondition");
        orderedFields.add("customOnInsertText");
        orderedFields.add("customOnUpdateText");
        orderedFields.add("customOnDeleteText");
        orderedFields.add("syncOnIncomingBatch");
        orderedFields.add("useStreamLobs");
        orderedFields.add("useCaptureLobs");
        orderedFields.add("useCaptureOldData");
        orderedFields.add("useHandleKeyUpdates");
        orderedFields.add("externalSelect");
        orderedFields.add("excludedColumnNames");
        orderedFields.add("syncKeyNames");
        return orderedFields;
    }

    /**
     * Returns a fixed key naming this form's help section.
     */
    @Override
    public String getHelpSectionName() {
        return "_table_triggers";
    }

}
