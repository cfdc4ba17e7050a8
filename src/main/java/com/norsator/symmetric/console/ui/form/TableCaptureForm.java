/*
 * Builds the Vaadin form that edits one or many Trigger records, binds every input to a Trigger
 * property through a Binder, and saves or deletes the records through the trigger router service.
 * initFields must run first: it fills the main, advanced and hidden field lists and records
 * originalId, which saveTriggers later reads to detect a rename or the source of a copy. save
 * takes one of two paths. A single item is written with binder.writeBean; in bulk mode only the
 * checked fields are copied onto each selected trigger by saveFieldsToTrigger. Both save and
 * delete do their work inside an InProgressDialog and sync triggers afterwards unless the engine
 * syncs them automatically.
 */
package com.norsator.symmetric.console.ui.form;

import com.norsator.symmetric.console.ui.common.CustomTriggerSQLFormDialog;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.common.MultiTextAreaFormFieldDialog;
import com.norsator.symmetric.console.ui.common.TriggerEditButtonTextField;
import com.norsator.symmetric.console.ui.common.UiUtils;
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
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.Lock;
import org.norsator.symmetric.model.NodeChannel;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;

/**
 * Form over a set of Trigger items; when isBulk is set, the required-value validators are relaxed
 * and a per-field checkbox decides which values reach each trigger.
 */
public class TableCaptureForm extends AbstractForm<Trigger> {

    private static final long serialVersionUID = 1L;

    /**
     * Used both as the component id of the identifier field and as the value of getKeyId, so the
     * two stay in step.
     */
    private static final String IDENTIFIER = "identifier";

    /**
     * View whose onRefresh is called after a delete finishes.
     */
    private IView panel;

    /**
     * Kept as a field because updateCheckboxState reads and changes both this box and streamRow.
     */
    private Checkbox useStreamLobs;

    private Checkbox streamRow;

    /**
     * Kept as a field because the channelId listener created earlier in initFields reads it when
     * an event fires, by which time it has been assigned.
     */
    private TextField channelExpression;

    private TextField timeBasedCaptureColumn;

    /**
     * Bound fields for the custom trigger SQL that are not placed in the layout; bulk saves still
     * copy their values.
     */
    @SuppressWarnings("rawtypes")
    private List<FormField> hiddenFieldList;

    /**
     * Trigger id before editing, set only when one existing trigger is edited; null for a new item
     * or a bulk edit, which turns off rename detection in saveTriggers.
     */
    private String originalId;

    public TableCaptureForm(IUIController controller,
            Set<Trigger> itemSet,
            boolean newItemFlag, boolean deleteFlag, IView panel) {
        super(controller, itemSet, newItemFlag, deleteFlag);
        this.panel = panel;
    }

    /**
     * Creates every input, binds it by Trigger property name and adds it to fieldList,
     * advancedFieldList or hiddenFieldList; the component ids set here are the keys later used by
     * saveFieldsToTrigger and getOrderedFieldIds.
     */
    @Override
    @SuppressWarnings({ "unchecked" })
    public void initFields() {
        // Store the original id if there is only 1 trigger being edited.
        // Used for renaming trigger record.
        if (!newItemFlag && !isBulk) {
            // A single non-bulk edit has one item, so the first element of itemSet is the trigger
            // being edited.
            originalId = itemSet.iterator().next().getTriggerId();
        }

        // A fresh Binder is made on each call, so fields from an earlier call are no longer bound.
        binder = new Binder<>(Trigger.class);
        TextField identifier = new TextField();
        identifier.setId(IDENTIFIER);
        identifier.setClassName("input-long");
        // isBlank rejects "" and whitespace such as "  " in single-item mode; in bulk mode any
        // value passes because the identifier is never copied to the selected triggers.
        binder.forField(identifier)
                .withValidator((SerializablePredicate<String> & Serializable)
                        s -> !StringUtils.isBlank(s) || isBulk,
                        controller.getMessage("%s is required.", "Identifier"))
                .bind("triggerId");
        identifier.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField<String>(identifier, controller.getMessage("Identifier")));

        TextField sourceCatalogName = new TextField();
        sourceCatalogName.setId("sourceCatalogName");
        sourceCatalogName.setClassName("input-long");
        binder.forField(sourceCatalogName).bind("sourceCatalogName");
        fieldList.add(
                new FormField<String>(sourceCatalogName, controller.getMessage("Source Catalog")));

        TextField sourceSchemaName = new TextField();
        sourceSchemaName.setId("sourceSchemaName");
        sourceSchemaName.setClassName("input-long");
        binder.forField(sourceSchemaName).bind("sourceSchemaName");
        fieldList.add(
                new FormField<String>(sourceSchemaName, controller.getMessage("Source Schema")));

        TextField sourceTableName = new TextField();
        sourceTableName.setId("sourceTableName");
        sourceTableName.setClassName("input-long");
        // Unlike the identifier check, this compares with the empty value, so "  " passes while
        // only "" fails; bulk mode accepts both.
        binder.forField(sourceTableName)
                .withValidator((SerializablePredicate<String> & Serializable)
                        s -> !s.equals(sourceTableName.getEmptyValue()) || isBulk,
                        controller.getMessage("%s is required.", "Source Table"))
                .bind("sourceTableName");
        sourceTableName.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(
                new FormField<String>(sourceTableName, controller.getMessage("Source Table")));

        // Passing false lists only channels without the reload flag; the select is bound to the
        // "channelId" property inside getChannelIdSelect.
        Select<String> channelId = getChannelIdSelect(controller.getMessage("Channel Id"),
                "channelId", false);
        // Bulk mode leaves channelExpression out of the ordered fields, so no indicator toggle is
        // wired there.
        if (!isBulk) {
            // Show the channel expression's required indicator only when the dynamic channel is selected.
            channelId.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> & Serializable) event -> {
                // Fires only on later value changes; the default value set inside
                // getChannelIdSelect is applied before this listener is added.
                channelExpression.setRequiredIndicatorVisible("dynamic".equals(event.getValue()));
            });
        }
        fieldList.add(new FormField<String>(channelId, controller.getMessage("Channel Id")));

        // Advanced fields are built into a new list on each call, in the order they appear below.
        advancedFieldList = new ArrayList<>();

        Checkbox syncOnInsert = new Checkbox();
        syncOnInsert.setId("syncOnInsert");
        binder.forField(syncOnInsert)
                .bind("syncOnInsert");
        // Each advanced field starts hidden except in bulk mode.
        syncOnInsert.setVisible(isBulk);
        advancedFieldList.add(new FormField<Boolean>(syncOnInsert, controller.getMessage("Sync on Insert")));

        Checkbox syncOnUpdate = new Checkbox();
        syncOnUpdate.setId("syncOnUpdate");
        binder.forField(syncOnUpdate)
                .bind("syncOnUpdate");
        syncOnUpdate.setVisible(isBulk);
        advancedFieldList.add(new FormField<Boolean>(syncOnUpdate, controller.getMessage("Sync on Update")));

        Checkbox syncOnDelete = new Checkbox();
        syncOnDelete.setId("syncOnDelete");
        binder.forField(syncOnDelete)
                .bind("syncOnDelete");
        syncOnDelete.setVisible(isBulk);
        advancedFieldList.add(new FormField<Boolean>(syncOnDelete, controller.getMessage("Sync on Delete")));

        // Passing true lists only channels that carry the reload flag.
        Select<String> reloadChannelId = getChannelIdSelect(
                controller.getMessage("Reload Channel Id"), "reloadChannelId", true);
        reloadChannelId.setVisible(isBulk);
        advancedFieldList.add(new FormField<String>(reloadChannelId, controller.getMessage("Reload Channel Id")));

        TextField syncOnInsertCondition = new TextField();
        syncOnInsertCondition.setId("syncOnInsertCondition");
        syncOnInsertCondition.setClassName("input-long");
        // In single-item mode an empty condition "" fails validation; in bulk mode it passes.
        binder.forField(syncOnInsertCondition)
                .withValidator((SerializablePredicate<String> & Serializable)
                        s -> !s.equals(syncOnInsertCondition.getEmptyValue()) || isBulk,
                        controller.getMessage("%s is required.", "Sync on Insert Condition"))
                .bind("syncOnInsertCondition");
        syncOnInsertCondition.setRequiredIndicatorVisible(!isBulk);
        syncOnInsertCondition.setVisible(isBulk);
        advancedFieldList.add(new FormField<String>(syncOnInsertCondition, controller.getMessage("Sync on Insert Condition")));

        TextField syncOnUpdateCondition = new TextField();
        syncOnUpdateCondition.setId("syncOnUpdateCondition");
        syncOnUpdateCondition.setClassName("input-long");
        binder.forField(syncOnUpdateCondition)
                .withValidator((SerializablePredicate<String> & Serializable)
                        s -> !s.equals(syncOnUpdateCondition.getEmptyValue()) || isBulk,
                        controller.getMessage("%s is required.", "Sync on Update Condition"))
                .bind("syncOnUpdateCondition");
        syncOnUpdateCondition.setRequiredIndicatorVisible(!isBulk);
        syncOnUpdateCondition.setVisible(isBulk);
        advancedFieldList.add(new FormField<String>(syncOnUpdateCondition, controller.getMessage("Sync on Update Condition")));

        TextField syncOnDeleteCondition = new TextField();
        syncOnDeleteCondition.setId("syncOnDeleteCondition");
        syncOnDeleteCondition.setClassName("input-long");
        binder.forField(syncOnDeleteCondition)
                .withValidator((SerializablePredicate<String> & Serializable)
                        s -> !s.equals(syncOnDeleteCondition.getEmptyValue()) || isBulk,
                        controller.getMessage("%s is required.", "Sync on Delete Condition"))
                .bind("syncOnDeleteCondition");
        syncOnDeleteCondition.setRequiredIndicatorVisible(!isBulk);
        syncOnDeleteCondition.setVisible(isBulk);
        advancedFieldList.add(new FormField<String>(syncOnDeleteCondition, controller.getMessage("Sync on Delete Condition")));

        // Hidden form text fields holding the custom trigger SQL edited through the dialog.
        hiddenFieldList = new ArrayList<>();
        // The six custom-SQL fields form one group: five plain hidden text fields plus the visible
        // edit-button field customOnUpdateText.
        TextField customOnInsertText = new TextField();
        customOnInsertText.setId("customOnInsertText");
        binder.forField(customOnInsertText).bind("customOnInsertText");
        hiddenFieldList.add(new FormField<String>(customOnInsertText));

        TextField customOnDeleteText = new TextField();
        customOnDeleteText.setId("customOnDeleteText");
        binder.forField(customOnDeleteText).bind("customOnDeleteText");
        hiddenFieldList.add(new FormField<String>(customOnDeleteText));

        TextField customBeforeInsertText = new TextField();
        customBeforeInsertText.setId("customBeforeInsertText");
        binder.forField(customBeforeInsertText)
                .bind("customBeforeInsertText");
        hiddenFieldList.add(new FormField<String>(customBeforeInsertText));

        TextField customBeforeUpdateText = new TextField();
        customBeforeUpdateText.setId("customBeforeUpdateText");
        binder.forField(customBeforeUpdateText)
                .bind("customBeforeUpdateText");
        hiddenFieldList.add(new FormField<String>(customBeforeUpdateText));

        TextField customBeforeDeleteText = new TextField();
        customBeforeDeleteText.setId("customBeforeDeleteText");
        binder.forField(customBeforeDeleteText)
                .bind("customBeforeDeleteText");
        hiddenFieldList.add(new FormField<String>(customBeforeDeleteText));

        // The visible field for the whole group; clicking it opens the dialog that edits all six
        // SQL texts.
        TriggerEditButtonTextField customOnUpdateText = new TriggerEditButtonTextField(null);
        // Fields and descriptions are matched by index: for example index 4 pairs
        // customOnUpdateText with "After Update", and each customOn field is labelled "After".
        List<HasValue<?, String>> fields = new ArrayList<>();
        fields.add(customBeforeInsertText);
        fields.add(customBeforeUpdateText);
        fields.add(customBeforeDeleteText);
        fields.add(customOnInsertText);
        fields.add(customOnUpdateText);
        fields.add(customOnDeleteText);
        List<String> descriptions = new ArrayList<>();
        descriptions.add("Before Insert");
        descriptions.add("Before Update");
        descriptions.add("Before Delete");
        descriptions.add("After Insert");
        descriptions.add("After Update");
        descriptions.add("After Delete");
        // The dialog gets the labels, the visible field and the six fields in the same index order
        // built above.
        MultiTextAreaFormFieldDialog dialog = new CustomTriggerSQLFormDialog("Custom Trigger SQL",
                descriptions,
                customOnUpdateText,
                fields,
                3,
                true,
                controller);
        // Disable the form's cancel shortcut while the SQL dialog is open.
        dialog.addOpenedChangeListener(event -> formListener.getFormLayout().enableCancelShortcut(!event.isOpened()));
        // The dialog is notified of clicks on the visible field and of value changes in the five
        // hidden fields, including values loaded through the binder.
        customOnUpdateText.addClickListener(dialog);
        customOnInsertText.addValueChangeListener(dialog);
        customOnDeleteText.addValueChangeListener(dialog);
        customBeforeInsertText.addValueChangeListener(dialog);
        customBeforeUpdateText.addValueChangeListener(dialog);
        customBeforeDeleteText.addValueChangeListener(dialog);
        customOnUpdateText.setId("customOnUpdateText");
        customOnUpdateText.getElement().getClassList().add("input-long");
        // The visible field is bound like the others, so its value is read and written with the
        // rest of the bean.
        binder.forField(customOnUpdateText).bind("customOnUpdateText");
        advancedFieldList.add(new FormField<String>(customOnUpdateText, controller.getMessage("Custom Trigger SQL")));

        Checkbox syncOnIncomingBatch = new Checkbox();
        syncOnIncomingBatch.setId("syncOnIncomingBatch");
        binder.forField(syncOnIncomingBatch)
                .bind("syncOnIncomingBatch");
        syncOnIncomingBatch.setVisible(isBulk);
        advancedFieldList.add(new FormField<Boolean>(syncOnIncomingBatch, controller.getMessage("Sync on Incoming")));

        Checkbox useCaptureLobs = new Checkbox();
        useCaptureLobs.setId("useCaptureLobs");
        binder.forField(useCaptureLobs)
                .bind("useCaptureLobs");
        useCaptureLobs.setVisible(isBulk);
        advancedFieldList.add(new FormField<Boolean>(useCaptureLobs, controller.getMessage("Capture Row As Lob")));

        useStreamLobs = new Checkbox();
        useStreamLobs.setId("useStreamLobs");
        binder.forField(useStreamLobs)
                .bind("useStreamLobs");
        // A change to either stream checkbox reruns updateCheckboxState so that the two cannot
        // both be selected.
        useStreamLobs.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Checkbox, Boolean>> & Serializable) event -> {
            updateCheckboxState();
        });
        useStreamLobs.setVisible(isBulk);
        advancedFieldList.add(new FormField<Boolean>(useStreamLobs, controller.getMessage("Stream Lobs")));

        streamRow = new Checkbox();
        streamRow.setId("streamRow");
        binder.forField(streamRow)
                .bind("streamRow");
        streamRow.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Checkbox, Boolean>> & Serializable) event -> {
            updateCheckboxState();
        });
        streamRow.setVisible(isBulk);
        advancedFieldList.add(new FormField<Boolean>(streamRow, controller.getMessage("Stream Row")));

        Checkbox useCaptureOldData = new Checkbox();
        useCaptureOldData.setId("useCaptureOldData");
        binder.forField(useCaptureOldData)
                .bind("useCaptureOldData");
        useCaptureOldData.setVisible(isBulk);
        advancedFieldList.add(new FormField<Boolean>(useCaptureOldData, controller.getMessage("Capture Old Data")));

        TextField externalSelect = new TextField();
        externalSelect.setId("externalSelect");
        externalSelect.setClassName("input-long");
        binder.forField(externalSelect).bind("externalSelect");
        externalSelect.setVisible(isBulk);
        advancedFieldList.add(new FormField<String>(externalSelect, controller.getMessage("External Select")));

        TextField excludedColumnNames = new TextField();
        excludedColumnNames.setId("excludedColumnNames");
        excludedColumnNames.setClassName("input-long");
        binder.forField(excludedColumnNames).bind("excludedColumnNames");
        excludedColumnNames.setVisible(isBulk);
        advancedFieldList.add(new FormField<String>(excludedColumnNames, controller.getMessage("Excluded Column Names")));

        TextField includedColumnNames = new TextField();
        includedColumnNames.setId("includedColumnNames");
        includedColumnNames.setClassName("input-long");
        binder.forField(includedColumnNames).bind("includedColumnNames");
        includedColumnNames.setVisible(isBulk);
        advancedFieldList.add(new FormField<String>(includedColumnNames, controller.getMessage("Included Column Names")));

        TextField syncKeyNames = new TextField();
        syncKeyNames.setId("syncKeyNames");
        syncKeyNames.setClassName("input-long");
        binder.forField(syncKeyNames).bind("syncKeyNames");
        syncKeyNames.setVisible(isBulk);
        advancedFieldList.add(new FormField<String>(syncKeyNames, controller.getMessage("Sync Key Names")));

        // The channel expression is required only when the channel is set to "dynamic".
        channelExpression = new TextField();
        channelExpression.setId("channelExpression");
        channelExpression.setClassName("input-long");
        binder.forField(channelExpression)
                .withValidator((SerializablePredicate<String> & Serializable)
                        s -> !s.equals(channelExpression.getEmptyValue()) || !"dynamic".equals(channelId.getValue()),
                        "Channel expression is required when the channel is set to dynamic")
                .bind("channelExpression");
        // Starts hidden in both modes, unlike the other advanced fields.
        channelExpression.setVisible(false);
        advancedFieldList.add(new FormField<String>(channelExpression, controller.getMessage("Channel Expression")));

        timeBasedCaptureColumn = new TextField();
        timeBasedCaptureColumn.setId("timeBasedCaptureColumn");
        timeBasedCaptureColumn.setClassName("input-long");
        binder.forField(timeBasedCaptureColumn).bind("timeBasedCaptureColumn");
        timeBasedCaptureColumn.setVisible(isBulk);
        advancedFieldList.add(new FormField<String>(timeBasedCaptureColumn, controller.getMessage("Time-Based Capture Column")));
    }

    /**
     * Builds a sorted Select of channel ids, binds it to the Trigger property named by id, and
     * preselects a default; the id must therefore match a Trigger property name.
     */
    private Select<String> getChannelIdSelect(String caption, String id, boolean includeReload) {
        IConfigurationService configService = controller.getSymmetricEngine()
                .getConfigurationService();
        boolean hideSystemChannels = controller.getSymmetricEngine().getParameterService()
                .is("console.web.hide.system.info");

        List<String> channelIdList = new ArrayList<>();
        String firstChannelId = null;
        // The config, heartbeat and system channels are always left out, as are file-sync
        // channels; dynamic and monitor are also dropped when console.web.hide.system.info is on.
        for (NodeChannel nodeChannel : configService.getNodeChannels(false)) {
            String channelId = nodeChannel.getChannelId();
            if (!channelId.equals("config")
                    && !channelId.equals("heartbeat")
                    && !channelId.equals("system")) {
                Channel channel = nodeChannel.getChannel();
                boolean include = !channel.isFileSyncFlag();
                // The channel is kept only when its reload flag equals includeReload: reload
                // channels for the reload select, non-reload channels for the main one.
                include &= (channel.isReloadFlag() && includeReload) || (!channel.isReloadFlag() && !includeReload);
                include &= !hideSystemChannels
                        || !(channelId.equals("dynamic") || channelId.equals("monitor"));
                if (include) {
                    // The default is the first included channel in service order, not in sorted
                    // order; with included channels b then a, the list shows a, b but b is
                    // preselected.
                    if (firstChannelId == null) {
                        firstChannelId = channelId;
                    }
                    channelIdList.add(channelId);
                }
            }
        }
        // A null comparator sorts the ids in natural String order.
        channelIdList.sort(null);
        Select<String> channelIdSelect = new Select<>();
        channelIdSelect.setItems(channelIdList);
        channelIdSelect.setId(id);
        formatComboBox(channelIdSelect);
        // When no channel qualifies, the value stays null and single-item validation fails with
        // the "required" message.
        binder.forField(channelIdSelect).withValidator(
                (SerializablePredicate<String> & Serializable) t -> t != null || isBulk,
                controller.getMessage("%s is required.", caption))
                .bind(id);
        channelIdSelect.setRequiredIndicatorVisible(!isBulk);
        channelIdSelect.setValue(firstChannelId);
        return channelIdSelect;
    }

    /**
     * Keeps streamRow and useStreamLobs mutually exclusive, and streamRow wins when both are true.
     * Checking streamRow disables and clears useStreamLobs; clearing it fires that box's listener,
     * which reruns this method and takes the same branch again because streamRow is still true.
     * Once both boxes are false, both are enabled.
     */
    protected void updateCheckboxState() {
        if (streamRow.getValue()) {
            useStreamLobs.setEnabled(false);
            useStreamLobs.setValue(false);
        } else if (useStreamLobs.getValue()) {
            streamRow.setEnabled(false);
            streamRow.setValue(false);
        } else {
            streamRow.setEnabled(true);
            useStreamLobs.setEnabled(true);
        }
    }

    /**
     * Fills newItem with a blank trigger that has an empty id, the current time as create and
     * update time, and the console user as last updater; both the new-item path and save-as-copy
     * write into it.
     */
    @Override
    protected void generateNewItem() {
        Trigger trigger = new Trigger();
        trigger.setTriggerId("");
        trigger.setCreateTime(new Date());
        trigger.setLastUpdateTime(new Date());
        trigger.setLastUpdateBy(controller.getConsoleUser().getUserId());
        newItem = trigger;
    }

    /**
     * Returns false without saving when any binder validator fails; otherwise it starts the save
     * and returns true before the background work completes.
     */
    @Override
    public boolean save(boolean saveAsCopy) {
        // Runs every validator, including the ones that always pass in bulk mode.
        if (binder.validate().isOk()) {
            if (!isBulk) {
                if (!newItemFlag) {
                    try {
                        // Writes into a separate trigger so the edited bean stays unchanged;
                        // newItem is generated on first use only.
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

                    Trigger trigger;
                    if (saveAsCopy) {
                        trigger = newItem;
                    } else {
                        trigger = itemSet.iterator().next();
                    }
                    Set<Trigger> newTriggerSet = new HashSet<>();
                    newTriggerSet.add(trigger);
                    saveTriggers(saveAsCopy, newTriggerSet);
                } else {
                    try {
                        // A new item is written into newItem, which is then saved on its own as a
                        // one-element set.
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }

                    Trigger trigger = newItem;
                    Set<Trigger> newTriggerSet = new HashSet<>();
                    newTriggerSet.add(trigger);
                    saveTriggers(saveAsCopy, newTriggerSet);
                }
            } else {
                // In bulk mode writeBean is not used; only fields whose checkbox is ticked are
                // copied onto every selected trigger, and the whole itemSet is saved together.
                for (Trigger trigger : itemSet) {
                    saveFieldsToTrigger(fieldList, trigger);
                    saveFieldsToTrigger(advancedFieldList, trigger);
                    saveFieldsToTrigger(hiddenFieldList, trigger);
                }
                saveTriggers(saveAsCopy, itemSet);
            }
            return true;
        }
        return false;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void saveFieldsToTrigger(List<FormField> fields, Trigger trigger) {
        for (FormField formField : fields) {
            HasValue<?, ?> field = formField.getField();
            Checkbox checkbox = formField.getCheckbox();

            // Only fields whose checkbox is present and checked are saved.
            if (checkbox != null && checkbox.getValue() && field instanceof Component) {
                // A component without an id maps to "", which matches no case and is ignored.
                String fieldId = ((Component) field).getId().orElse("");
                switch (fieldId) {
                    case "sourceCatalogName":
                        trigger.setSourceCatalogName((String) field.getValue());
                        break;
                    case "sourceSchemaName":
                        trigger.setSourceSchemaName((String) field.getValue());
                        break;
                    case "sourceTableName":
                        trigger.setSourceTableName((String) field.getValue());
                        break;
                    case "channelId":
                        trigger.setChannelId((String) field.getValue());
                        break;
                    case "syncOnInsert":
                        // Checkbox fields hold Boolean values and text and select fields hold
                        // String values, so each cast follows from the component type created in
                        // initFields.
                        trigger.setSyncOnInsert((Boolean) field.getValue());
                        break;
                    case "syncOnUpdate":
                        trigger.setSyncOnUpdate((Boolean) field.getValue());
                        break;
                    case "syncOnDelete":
                        trigger.setSyncOnDelete((Boolean) field.getValue());
                        break;
                    case "reloadChannelId":
                        trigger.setReloadChannelId((String) field.getValue());
                        break;
                    case "syncOnInsertCondition":
                        trigger.setSyncOnInsertCondition((String) field.getValue());
                        break;
                    case "syncOnUpdateCondition":
                        trigger.setSyncOnUpdateCondition((String) field.getValue());
                        break;
                    case "syncOnDeleteCondition":
                        trigger.setSyncOnDeleteCondition((String) field.getValue());
                        break;
                    case "customOnInsertText":
                        trigger.setCustomOnInsertText((String) field.getValue());
                        break;
                    case "customOnUpdateText":
                        trigger.setCustomOnUpdateText((String) field.getValue());
                        break;
                    case "customOnDeleteText":
                        trigger.setCustomOnDeleteText((String) field.getValue());
                        break;
                    case "customBeforeInsertText":
                        trigger.setCustomBeforeInsertText((String) field.getValue());
                        break;
                    case "customBeforeUpdateText":
                        trigger.setCustomBeforeUpdateText((String) field.getValue());
                        break;
                    case "customBeforeDeleteText":
                        trigger.setCustomBeforeDeleteText((String) field.getValue());
                        break;
                    case "syncOnIncomingBatch":
                        trigger.setSyncOnIncomingBatch((Boolean) field.getValue());
                        break;
                    case "useCaptureLobs":
                        trigger.setUseCaptureLobs((Boolean) field.getValue());
                        break;
                    case "useStreamLobs":
                        trigger.setUseStreamLobs((Boolean) field.getValue());
                        break;
                    case "streamRow":
                        trigger.setStreamRow((Boolean) field.getValue());
                        break;
                    case "useCaptureOldData":
                        trigger.setUseCaptureOldData((Boolean) field.getValue());
                        break;
                    case "externalSelect":
                        trigger.setExternalSelect((String) field.getValue());
                        break;
                    case "excludedColumnNames":
                        trigger.setExcludedColumnNames((String) field.getValue());
                        break;
                    case "includedColumnNames":
                        trigger.setIncludedColumnNames((String) field.getValue());
                        break;
                    case "syncKeyNames":
                        trigger.setSyncKeyNames((String) field.getValue());
                        break;
                    case "timeBasedCaptureColumn":
                        trigger.setTimeBasedCaptureColumn((String) field.getValue());
                        break;
                }
            }
        }
    }

    /**
     * Saves the given triggers inside an InProgressDialog: doWork calls the services and doUI
     * reports the result; lockNotAcquired and lock are set in doWork and read in doUI.
     */
    private void saveTriggers(boolean saveAsCopy, Set<Trigger> triggers) {
        InProgressDialog<Object> dialog = new InProgressDialog<>(
                "Saving Table Capture...", new InProgressDialog.InProgressWorker<Object>() {
                    boolean lockNotAcquired;

                    Lock lock;

                    @Override
                    public Object doWork() {
                        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine()
                                .getTriggerRouterService();
                        // Set when an edited trigger's id differs from originalId; for example,
                        // changing "orders" to "orders_v2" calls renameTrigger("orders", trigger)
                        // and skips the update below.
                        boolean isRename = false;
                        for (Trigger trigger : triggers) {
                            trigger.setLastUpdateBy(controller.getConsoleUser().getUserId());
                            if (saveAsCopy) {
                                // In a copy, originalId names the source trigger; it is null for a
                                // new item or a bulk copy.
                                triggerRouterService.saveTriggerAsCopy(originalId, trigger);
                            } else {
                                // A null originalId (new or bulk) never counts as a rename.
                                if (originalId != null && !originalId.equals(trigger.getTriggerId())) {
                                    triggerRouterService.renameTrigger(originalId, trigger);
                                    isRename = true;
                                }
                            }
                        }
                        // Without a copy or a rename, the set is inserted for a new item and
                        // updated otherwise.
                        if (!saveAsCopy && !isRename) {
                            if (newItemFlag) {
                                triggerRouterService.insertTriggers(triggers);
                            } else {
                                triggerRouterService.updateTriggers(triggers);
                            }
                        }

                        // Triggers are synced here only when
                        // auto.sync.triggers.after.config.change is off; a false result from
                        // syncTriggers marks the lock as not acquired.
                        if (!controller.getSymmetricEngine().getParameterService()
                                .is("auto.sync.triggers.after.config.change")) {
                            if (!triggerRouterService.syncTriggers(new ArrayList<>(triggers), null, false, true)) {
                                lockNotAcquired = true;
                                // The current lock entry under the "SyncTriggers" key is saved so
                                // the UI step can report it.
                                lock = controller.getSymmetricEngine()
                                        .getClusterService().findLocks()
                                        .get("SyncTriggers");
                            }
                        }
                        return null;
                    }

                    @Override
                    public void doUI(Object data) {
                        // The event name depends only on newItemFlag, so saving an existing
                        // trigger as a copy is logged as "Table Capture Modified".
                        addEvent(newItemFlag ? "Table Capture Created"
                                : "Table Capture Modified",
                                triggers.stream().map(Trigger::getTriggerId)
                                        .collect(Collectors.toSet()));

                        if (lockNotAcquired) {
                            UiUtils.notifySyncTriggersLockNotAcquired(lock);
                        }

                        // Notifies the form listener only when one is set.
                        if (formListener != null) {
                            formListener.formSaved();
                        }
                    }
                }, controller.getBackgroundRefresherService());
        dialog.show();
    }

    /**
     * Deletes every trigger in itemSet in the background, syncs triggers under the same parameter
     * and lock rules as saveTriggers, then refreshes panel instead of notifying the form listener.
     */
    @Override
    public void delete() {
        InProgressDialog<Object> dialog = new InProgressDialog<>(
                "Deleting Table Capture...", new InProgressDialog.InProgressWorker<Object>() {
                    boolean lockNotAcquired;

                    Lock lock;

                    @Override
                    public Object doWork() {
                        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine()
                                .getTriggerRouterService();
                        triggerRouterService.deleteTriggers(itemSet);

                        if (!controller.getSymmetricEngine().getParameterService()
                                .is("auto.sync.triggers.after.config.change")) {
                            if (!triggerRouterService.syncTriggers(new ArrayList<>(itemSet), null,
                                    false, true)) {
                                lockNotAcquired = true;
                                lock = controller.getSymmetricEngine()
                                        .getClusterService().findLocks()
                                        .get("SyncTriggers");
                            }
                        }
                        return null;
                    }

                    @Override
                    public void doUI(Object data) {
                        addEvent("Table Capture Deleted",
                                itemSet.stream().map(Trigger::getTriggerId)
                                        .collect(Collectors.toSet()));

                        if (lockNotAcquired) {
                            UiUtils.notifySyncTriggersLockNotAcquired(lock);
                        }
                        panel.onRefresh();
                    }
                }, controller.getBackgroundRefresherService());
        dialog.show();
    }

    /**
     * Gives the field order for the layout. Single-item mode starts with identifier, catalog and
     * schema and ends with channelExpression. Bulk mode leaves out identifier and
     * channelExpression, which saveFieldsToTrigger cannot copy anyway, and moves catalog and
     * schema after reloadChannelId.
     */
    @Override
    protected List<String> getOrderedFieldIds() {
        List<String> orderedFields = new ArrayList<>();
        if (!isBulk) {
            orderedFields.add(IDENTIFIER);
            orderedFields.add("sourceCatalogName");
            orderedFields.add("sourceSchemaName");
        }
        orderedFields.add("sourceTableName");
        orderedFields.add("channelId");
        orderedFields.add("syncOnInsert");
        orderedFields.add("syncOnUpdate");
        orderedFields.add("syncOnDelete");
        orderedFields.add("reloadChannelId");
        if (isBulk) {
            orderedFields.add("sourceCatalogName");
            orderedFields.add("sourceSchemaName");
        }
        orderedFields.add("syncOnInsertCondition");
        orderedFields.add("syncOnUpdateCondition");
        orderedFields.add("syncOnDeleteCondition");
        orderedFields.add("customOnInsertText");
        orderedFields.add("customOnUpdateText");
        orderedFields.add("customOnDeleteText");
        orderedFields.add("customBeforeInsertText");
        orderedFields.add("customBeforeUpdateText");
        orderedFields.add("customBeforeDeleteText");
        orderedFields.add("syncOnIncomingBatch");
        orderedFields.add("useCaptureLobs");
        orderedFields.add("useStreamLobs");
        orderedFields.add("streamRow");
        orderedFields.add("useCaptureOldData");
        orderedFields.add("externalSelect");
        orderedFields.add("excludedColumnNames");
        orderedFields.add("includedColumnNames");
        orderedFields.add("syncKeyNames");
        orderedFields.add("timeBasedCaptureColumn");
        if (!isBulk) {
            orderedFields.add("channelExpression");
        }
        return orderedFields;
    }

    /**
     * Returns the same id that was given to the identifier field in initFields.
     */
    @Override
    public String getKeyId() {
        return IDENTIFIER;
    }

    /**
     * Help section shown for this form.
     */
    @Override
    public String getHelpSectionName() {
        return "_table_triggers";
    }

}
