/*
 * Builds a Vaadin form for creating, editing, bulk-editing and deleting table trigger definitions,
 * and stores the results through the engine's trigger router service. initFields creates each
 * input, binds it by property name to a Trigger through the Binder, and files it in the main,
 * advanced or hidden field list; getOrderedFieldIds then gives the display order by component id.
 * save validates the binder and either writes the bean of one trigger or, in bulk mode, copies
 * only the checked fields onto every selected trigger, before saveTriggers persists them inside a
 * progress dialog. delete removes each trigger's trigger-router links and their grouplets before
 * the trigger itself. The inherited isBulk flag turns the required checks off and decides which
 * advanced fields start visible.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.NodeChannel;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.IGroupletService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;

import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.common.InProgressDialog.InProgressWorker;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.CustomSqlButton;
import com.norsator.symmetric.console.ui.common.PasswordChangeDialog;
import com.norsator.symmetric.console.ui.common.Refreshable2;
import com.norsator.symmetric.console.ui.common.SqlEditDialogImpl;

/**
 * Relies on state inherited from the base form: binder, controller, itemSet, newItem, newItemFlag,
 * isBulk, formListener and the field lists that initFields fills.
 */
public class TriggerEditForm extends AbstractEditForm<Trigger> {

    private static final long serialVersionUID = 1L;

    /**
     * Refreshed once a delete finishes; saving reports to formListener instead.
     */
    private Refreshable2 panel;
    /**
     * Kept as a field, together with streamRow, so that updateCheckboxState can read and change
     * both boxes from either box's listener.
     */
    private Checkbox useStreamLobs;
    private Checkbox streamRow;    
    /**
     * Kept as a field because the channelId listener built earlier in initFields must reach it; it
     * is assigned only near the end of initFields.
     */
    private TextField channelExpression;
    /**
     * Holds the five custom SQL text fields that are never laid out directly; their values are
     * edited through the custom SQL dialog and still take part in a bulk save.
     */
    private List<FormField> hiddenFieldList;

    /**
     * The item set, new-item flag and controller go to the base form; panel is only used after a
     * delete.
     */
    public TriggerEditForm(ConsoleController controller, Set<Trigger> itemSet, boolean newItemFlag, Refreshable2 panel) {
        super(controller, itemSet, newItemFlag);
        this.panel = panel;
    }

    @Override
    public void initFields() {
        // A new Binder is made on each call, and every field below is bound by a property name
        // string, so each id must match a Trigger property name exactly.
        binder = new Binder<>(Trigger.class);
        
        // Always visible
        
        TextField triggerId = new TextField();
        triggerId.setId("triggerId");
        triggerId.setClassName("input-long");
        // In single mode an empty trigger id fails validation; in bulk mode the validator always
        // passes, because empty fields are simply not applied.
        binder.forField(triggerId)
            .withValidator(value -> !value.equals(triggerId.getEmptyValue()) || isBulk, controller.getMessage("%s is required.", "Trigger Id"))
            .bind("triggerId");
        // The required marker follows the same rule as the validator, so bulk forms show none.
        triggerId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(triggerId, controller.getMessage("Trigger Id")));
        
        TextField sourceCatalogName = new TextField();
        sourceCatalogName.setId("sourceCatalogName");
        sourceCatalogName.setClassName("input-long");
        binder.forField(sourceCatalogName)
            .bind("sourceCatalogName");
        fieldList.add(new FormField(sourceCatalogName, controller.getMessage("Source Catalog")));
        
        TextField sourceSchemaName = new TextField();
        sourceSchemaName.setId("sourceSchemaName");
        sourceSchemaName.setClassName("input-long");
        binder.forField(sourceSchemaName)
            .bind("sourceSchemaName");
        fieldList.add(new FormField(sourceSchemaName, controller.getMessage("Source Schema")));
        
        TextField sourceTableName = new TextField();
        sourceTableName.setId("sourceTableName");
        sourceTableName.setClassName("input-long");
        binder.forField(sourceTableName)
            .withValidator(value -> !value.equals(sourceTableName.getEmptyValue()) || isBulk, controller.getMessage("%s is required.", "Source Table"))
            .bind("sourceTableName");
        sourceTableName.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(sourceTableName, controller.getMessage("Source Table")));
        
        // Passing false keeps only channels that are not reload channels; reloadChannelId below
        // uses the opposite set.
        Select<String> channelId = getChannelIdSelect(controller.getMessage("Channel Id"), "channelId", false);
        // The listener is added only after getChannelIdSelect has already set the initial value,
        // so it does not fire while channelExpression is still null.
        if (!isBulk) {
            channelId.addValueChangeListener(e -> {
               // Only marks the expression field as required when "dynamic" is picked; the rule
               // itself is enforced by the channelExpression validator.
               channelExpression.setRequiredIndicatorVisible("dynamic".equals(e.getValue()));
            });
        }
        fieldList.add(new FormField(channelId, controller.getMessage("Channel Id")));
        
        // Advanced section
        
        advancedFieldList = new ArrayList<>();
        
        Checkbox syncOnInsert = new Checkbox();
        syncOnInsert.setId("syncOnInsert");
        binder.forField(syncOnInsert)
            .bind("syncOnInsert");
        syncOnInsert.setVisible(isBulk);
        advancedFieldList.add(new FormField(syncOnInsert, controller.getMessage("Sync on Insert")));
        
        Checkbox syncOnUpdate = new Checkbox();
        syncOnUpdate.setId("syncOnUpdate");
        binder.forField(syncOnUpdate)
            .bind("syncOnUpdate");
        syncOnUpdate.setVisible(isBulk);
        advancedFieldList.add(new FormField(syncOnUpdate, controller.getMessage("Sync on Update")));
        
        Checkbox syncOnDelete = new Checkbox();
        syncOnDelete.setId("syncOnDelete");
        binder.forField(syncOnDelete)
            .bind("syncOnDelete");
        syncOnDelete.setVisible(isBulk);
        advancedFieldList.add(new FormField(syncOnDelete, controller.getMessage("Sync on Delete")));
        
        // Passing true offers only reload channels, for example a channel whose reload flag is
        // set.
        Select<String> reloadChannelId = getChannelIdSelect(controller.getMessage("Reload Channel Id"), "reloadChannelId", true);
        reloadChannelId.setVisible(isBulk);
        advancedFieldList.add(new FormField(reloadChannelId, controller.getMessage("Reload Channel Id")));
        
        TextField syncOnInsertCondition = new TextField();
        syncOnInsertCondition.setId("syncOnInsertCondition");
        syncOnInsertCondition.setClassName("input-long");
        // As with the trigger id, an empty condition is rejected outside bulk mode, so a single
        // trigger cannot be saved with a blank insert condition.
        binder.forField(syncOnInsertCondition)
            .withValidator(value -> !value.equals(syncOnInsertCondition.getEmptyValue()) || isBulk, controller.getMessage("%s is required.", "Sync on Insert Condition"))
            .bind("syncOnInsertCondition");
        syncOnInsertCondition.setRequiredIndicatorVisible(!isBulk);
        syncOnInsertCondition.setVisible(isBulk);
        advancedFieldList.add(new FormField(syncOnInsertCondition, controller.getMessage("Sync on Insert Condition")));
        
        TextField syncOnUpdateCondition = new TextField();
        syncOnUpdateCondition.setId("syncOnUpdateCondition");
        syncOnUpdateCondition.setClassName("input-long");
        binder.forField(syncOnUpdateCondition)
            .withValidator(value -> !value.equals(syncOnUpdateCondition.getEmptyValue()) || isBulk, controller.getMessage("%s is required.", "Sync on Update Condition"))
            .bind("syncOnUpdateCondition");
        syncOnUpdateCondition.setRequiredIndicatorVisible(!isBulk);
        syncOnUpdateCondition.setVisible(isBulk);
        advancedFieldList.add(new FormField(syncOnUpdateCondition, controller.getMessage("Sync on Update Condition")));
        
        TextField syncOnDeleteCondition = new TextField();
        syncOnDeleteCondition.setId("syncOnDeleteCondition");
        syncOnDeleteCondition.setClassName("input-long");
        binder.forField(syncOnDeleteCondition)
            .withValidator(value -> !value.equals(syncOnDeleteCondition.getEmptyValue()) || isBulk, controller.getMessage("%s is required.", "Sync on Delete Condition"))
            .bind("syncOnDeleteCondition");
        syncOnDeleteCondition.setRequiredIndicatorVisible(!isBulk);
        syncOnDeleteCondition.setVisible(isBulk);
        advancedFieldList.add(new FormField(syncOnDeleteCondition, controller.getMessage("Sync on Delete Condition")));
       
        // Fields here carry no caption, since they are only reached through the SQL dialog.
        hiddenFieldList = new ArrayList<>();
        
        TextField customOnInsertText = new TextField();
        customOnInsertText.setId("customOnInsertText");
        binder.forField(customOnInsertText)
            .bind("customOnInsertText");
        hiddenFieldList.add(new FormField(customOnInsertText));
        
        TextField customOnDeleteText = new TextField();
        customOnDeleteText.setId("customOnDeleteText");
        binder.forField(customOnDeleteText)
            .bind("customOnDeleteText");
        hiddenFieldList.add(new FormField(customOnDeleteText));
        
        TextField customBeforeInsertText = new TextField();
        customBeforeInsertText.setId("customBeforeInsertText");
        binder.forField(customBeforeInsertText)
            .bind("customBeforeInsertText");
        hiddenFieldList.add(new FormField(customBeforeInsertText));
        
        TextField customBeforeUpdateText = new TextField();
        customBeforeUpdateText.setId("customBeforeUpdateText");
        binder.forField(customBeforeUpdateText)
            .bind("customBeforeUpdateText");
        hiddenFieldList.add(new FormField(customBeforeUpdateText));
        
        TextField customBeforeDeleteText = new TextField();
        customBeforeDeleteText.setId("customBeforeDeleteText");
        binder.forField(customBeforeDeleteText)
            .bind("customBeforeDeleteText");
        hiddenFieldList.add(new FormField(customBeforeDeleteText));
        
        // The button doubles as a String-valued field: it is bound to customOnUpdateText and also
        // opens the SQL dialog.
        CustomSqlButton customOnUpdateText = new CustomSqlButton(null);
        // fields and descriptions are parallel lists: the description at each index labels the
        // field at the same index, so customOnInsertText is shown as After Insert and
        // customOnUpdateText as After Update.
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
        // The dialog receives the button, all six SQL fields and their labels, so all the custom
        // SQL is edited in one place.
        PasswordChangeDialog dialog = new SqlEditDialogImpl("Custom Trigger SQL", descriptions, customOnUpdateText, fields, 3, true, controller);
        // Disable the form's Cancel shortcut while the SQL dialog is open
        dialog.addOpenedChangeListener(e -> formListener.getFormLayout().enableCancelShortcut(!e.isOpened()));
        
        // The dialog listens to the custom SQL button and the hidden text fields
        customOnUpdateText.addClickListener(dialog);
        customOnInsertText.addValueChangeListener(dialog);
        customOnDeleteText.addValueChangeListener(dialog);
        customBeforeInsertText.addValueChangeListener(dialog);
        customBeforeUpdateText.addValueChangeListener(dialog);
        customBeforeDeleteText.addValueChangeListener(dialog);
        
        customOnUpdateText.setId("customOnUpdateText");
        // The CSS class is added to the element's class list, so any classes already on the button
        // are kept.
        customOnUpdateText.getElement().getClassList().add("input-long");
        binder.forField(customOnUpdateText)
            .bind("customOnUpdateText");
        // Only the button appears in the advanced list; the other five SQL values reach the
        // trigger through the hidden list.
        advancedFieldList.add(new FormField(customOnUpdateText, controller.getMessage("Custom Trigger SQL")));

        Checkbox syncOnIncomingBatch = new Checkbox();
        syncOnIncomingBatch.setId("syncOnIncomingBatch");
        binder.forField(syncOnIncomingBatch)
            .bind("syncOnIncomingBatch");
        syncOnIncomingBatch.setVisible(isBulk);
        advancedFieldList.add(new FormField(syncOnIncomingBatch, controller.getMessage("Sync on Incoming")));
        
        Checkbox useCaptureLobs = new Checkbox();
        useCaptureLobs.setId("useCaptureLobs");
        binder.forField(useCaptureLobs)
            .bind("useCaptureLobs");
        useCaptureLobs.setVisible(isBulk);
        advancedFieldList.add(new FormField(useCaptureLobs, controller.getMessage("Capture Row As Lob")));
        
        useStreamLobs = new Checkbox();
        useStreamLobs.setId("useStreamLobs");
        binder.forField(useStreamLobs)
            .bind("useStreamLobs");
        // Re-checks the pair on each change so that Stream Lobs and Stream Row never stay checked
        // together.
        useStreamLobs.addValueChangeListener(e -> updateCheckboxState());
        useStreamLobs.setVisible(isBulk);
        advancedFieldList.add(new FormField(useStreamLobs, controller.getMessage("Stream Lobs")));
        
        streamRow = new Checkbox();
        streamRow.setId("streamRow");
        binder.forField(streamRow)
            .bind("streamRow");
        streamRow.addValueChangeListener(e -> updateCheckboxState());
        streamRow.setVisible(isBulk);
        advancedFieldList.add(new FormField(streamRow, controller.getMessage("Stream Row")));
        
        Checkbox useCaptureOldData = new Checkbox();
        useCaptureOldData.setId("useCaptureOldData");
        binder.forField(useCaptureOldData)
            .bind("useCaptureOldData");
        useCaptureOldData.setVisible(isBulk);
        advancedFieldList.add(new FormField(useCaptureOldData, controller.getMessage("Capture Old Data")));
        
        TextField externalSelect = new TextField();
        externalSelect.setId("externalSelect");
        externalSelect.setClassName("input-long");
        binder.forField(externalSelect)
            .bind("externalSelect");
        externalSelect.setVisible(isBulk);
        advancedFieldList.add(new FormField(externalSelect, controller.getMessage("External Select")));
        
        TextField excludedColumnNames = new TextField();
        excludedColumnNames.setId("excludedColumnNames");
        excludedColumnNames.setClassName("input-long");
        binder.forField(excludedColumnNames)
            .bind("excludedColumnNames");
        excludedColumnNames.setVisible(isBulk);
        advancedFieldList.add(new FormField(excludedColumnNames, controller.getMessage("Excluded Column Names")));
        
        TextField includedColumnNames = new TextField();
        includedColumnNames.setId("includedColumnNames");
        includedColumnNames.setClassName("input-long");
        binder.forField(includedColumnNames)
            .bind("includedColumnNames");
        includedColumnNames.setVisible(isBulk);
        advancedFieldList.add(new FormField(includedColumnNames, controller.getMessage("Included Column Names")));
        
        TextField syncKeyNames = new TextField();
        syncKeyNames.setId("syncKeyNames");
        syncKeyNames.setClassName("input-long");
        binder.forField(syncKeyNames)
            .bind("syncKeyNames");
        syncKeyNames.setVisible(isBulk);
        advancedFieldList.add(new FormField(syncKeyNames, controller.getMessage("Sync Key Names")));
        
        channelExpression = new TextField();
        channelExpression.setId("channelExpression");
        channelExpression.setClassName("input-long");
        // Reads channelId at validation time, so the check follows the current selection; with
        // channel "dynamic" and an empty expression it fails, and with any other channel it
        // passes. Unlike the other validators it does not look at isBulk.
        binder.forField(channelExpression)
            .withValidator(value -> !value.equals(channelExpression.getEmptyValue()) || !"dynamic".equals(channelId.getValue()), 
                    "Channel expression is required when the channel is set to dynamic")
            .bind("channelExpression");
        // Starts hidden in both modes, unlike the other advanced fields.
        channelExpression.setVisible(false);
        advancedFieldList.add(new FormField(channelExpression, controller.getMessage("Channel Expression")));
        
    }
    
    /**
     * Builds a sorted channel picker from the node channels: config, heartbeat and file sync
     * channels are always dropped; includeReload keeps only reload channels when true and only
     * non-reload channels when false; when console.web.hide.system.info is on, dynamic and monitor
     * are dropped as well. For example, non-reload channels "sales" and "dynamic" with that
     * parameter off give [dynamic, sales] when includeReload is false.
     */
    private Select<String> getChannelIdSelect(String caption, String id, boolean includeReload) {
        IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();
        boolean hideSystemChannels = controller.getSymmetricEngine().getParameterService().is("console.web.hide.system.info");
        List<String> channelIdList = new ArrayList<>();
        String firstChannelId = null;
        for (NodeChannel nodeChannel : configService.getNodeChannels(false)) {
            String channelId = nodeChannel.getChannelId();
            if (!channelId.equals("config") && !channelId.equals("heartbeat")) {
                Channel channel = nodeChannel.getChannel();
                boolean include = !channel.isFileSyncFlag();
                // Equivalent to requiring that the channel's reload flag equals includeReload.
                include &= (channel.isReloadFlag() && includeReload) || (!channel.isReloadFlag() && !includeReload);
                include &= (!hideSystemChannels || (!channelId.equals("dynamic") && !channelId.equals("monitor")));
                if (include) {
                    // The first channel that passes is taken in the service's order, not the
                    // sorted order, so with service order [sales, audit] the list reads [audit,
                    // sales] but sales is preselected.
                    if (firstChannelId == null) { 
                        firstChannelId = channelId;
                    }
                    channelIdList.add(channelId);
                }
            }
        }
        
        // Sorting happens after the default is chosen, so it changes only the order in which
        // options are shown.
        Collections.sort(channelIdList);        
        Select<String> channelIdSelect = new Select<>(channelIdList.toArray(new String[channelIdList.size()]));
        channelIdSelect.setId(id);
        formatComboBox(channelIdSelect);
        channelIdSelect.setClassName("input-long");
        // The id doubles as the bound property name, so callers must pass the name of a Trigger
        // property.
        binder.forField(channelIdSelect)
            .withValidator(value -> value != null || isBulk, controller.getMessage("%s is required.", caption))
            .bind(id);
        // Outside bulk mode a null choice fails validation with the caption in the message.
        channelIdSelect.setRequiredIndicatorVisible(!isBulk);
        // Stays null when no channel passes the filters, which the required check above then
        // rejects outside bulk mode.
        channelIdSelect.setValue(firstChannelId);
        return channelIdSelect;
    }
    
    /**
     * Keeps Stream Row and Stream Lobs apart: a checked Stream Row clears and disables Stream
     * Lobs, else a checked Stream Lobs clears and disables Stream Row, and with both clear both
     * are enabled again. If both arrive checked, Stream Row wins because it is tested first.
     */
    protected void updateCheckboxState() {
        // Both of these fields cannot be active at the same time
        if(streamRow.getValue()) {
            useStreamLobs.setEnabled(false);
            // Clearing the other box fires its own listener and re-enters this method; the same
            // branch runs again, and setting an unchanged value raises no further event.
            useStreamLobs.setValue(false);
        } else if(useStreamLobs.getValue()) {
            streamRow.setEnabled(false);
            streamRow.setValue(false);
        } else {
            streamRow.setEnabled(true);
            useStreamLobs.setEnabled(true);
        }
    }

    /**
     * Starts a blank trigger with an empty id and both timestamps set to now, stamped with the
     * current console user; the binder later fills in the rest.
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
     * Returns false without saving when any binder validator fails, and true once the triggers
     * have been handed to saveTriggers.
     */
    @Override
    public boolean save() {
            
        if (binder.validate().isOk()) {

            // Single mode writes the binder into a bean; bulk mode never writes the binder and
            // copies only the fields whose checkbox is ticked.
            if(!isBulk) {
                if(!newItemFlag) {
                    try {
                        // When editing, itemSet is expected to hold the one trigger being edited,
                        // taken from its iterator.
                        binder.writeBean(itemSet.iterator().next());
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    Trigger trigger = itemSet.iterator().next();
                    saveTriggers(itemSet);
                } else {
                    try {
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    Trigger trigger = newItem;
                    // Wraps the new trigger in a set so that the same save path serves new, edited
                    // and bulk triggers.
                    Set<Trigger> newTriggerSet = new HashSet<>();
                    newTriggerSet.add(trigger);
                    saveTriggers(newTriggerSet);
                }
            } else {    
                // Every selected trigger gets the same checked values from the main, advanced and
                // hidden lists.
                for(Trigger trigger : itemSet) {
                    saveFieldsToTrigger(fieldList, trigger);
                    saveFieldsToTrigger(advancedFieldList, trigger);
                    saveFieldsToTrigger(hiddenFieldList, trigger);
                }
                saveTriggers(itemSet);
            }
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Copies a field onto the trigger only when its FormField has a checkbox, that checkbox is
     * ticked and the field is a Component; the component id picks the setter. For example, a
     * ticked sourceTableName holding "orders" sets every selected trigger's source table to
     * "orders".
     */
    private void saveFieldsToTrigger(List<FormField> fields, Trigger trigger) {
        for(FormField formField : fields) {
            HasValue<?,?> field = formField.getField();
            Checkbox checkbox = formField.getCheckbox();
            if(checkbox != null && (Boolean)checkbox.getValue() && field instanceof Component) {
                // A missing id becomes "", and any id without a case, such as triggerId, leaves
                // the trigger untouched.
                switch ((String)((Component)field).getId().orElse("")) {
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
                }
            }            
        }
    }
    
    /**
     * Runs the save inside a progress dialog: doWork stamps each trigger with the current user and
     * time and saves it, and doUI then logs the event and tells the form listener.
     */
    private void saveTriggers(Set<Trigger> triggers) {
        InProgressDialog<Object> dialog = new InProgressDialog<>("Saving Table Triggers...",
                new InProgressWorker<Object>() {
                    @Override
                    public Object doWork() {
                        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
                        for(Trigger trigger : triggers) {
                            trigger.setLastUpdateBy(controller.getConsoleUser().getUserId());
                            trigger.setLastUpdateTime(new Date());
                            triggerRouterService.saveTrigger(trigger);                            
                        }
                        
                        // When auto.sync.triggers.after.config.change is off, the saved triggers
                        // are synced here by an explicit syncTriggers call.
                        if(!controller.getSymmetricEngine().getParameterService().is("auto.sync.triggers.after.config.change")) {
                            triggerRouterService.syncTriggers(new ArrayList<Trigger>(triggers), null, false, true);
                        }
                        
                        return null;
                    }
    
                    @Override
                    public void doUI(Object data) {
                        // The event name depends only on newItemFlag, so a bulk save is logged as
                        // modified, along with the set of affected trigger ids.
                        addEvent(newItemFlag ? "Table Trigger Created" : "Table Trigger Modified",
                            triggers.stream()
                                .map(Trigger::getTriggerId)
                                .collect(Collectors.toSet()));
                        // Guarded because the form may have no listener attached.
                        if (formListener != null) {
                            formListener.formSaved();
                        }
                    }
                },
                controller.getBackgroundRefresherService());
            dialog.show();
    }

	/**
	 * Deletes every trigger in itemSet inside a progress dialog: for each trigger, each router is
	 * checked for a trigger-router link, whose grouplets are deleted before the link itself, and
	 * only then is the trigger deleted.
	 */
	@Override
    public void delete() {      
        
        InProgressDialog<Object> dialog = new InProgressDialog<>("Deleting Table Triggers...",
                new InProgressWorker<Object>() {
                    @Override
                    public Object doWork() {
                        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
                        IGroupletService groupletService = controller.getSymmetricEngine().getGroupletService();
                        for(Trigger trigger : itemSet) {
                            // The router list is fetched again for each trigger.
                            List<Router> routers = triggerRouterService.getRouters();
                            for(Router router : routers) {
                                TriggerRouter triggerRouter = triggerRouterService.findTriggerRouterById(trigger.getTriggerId(), router.getRouterId());
                                // A null result means that router is not linked to this trigger,
                                // so there is nothing to remove.
                                if(triggerRouter != null) {
                                    groupletService.deleteTriggerRouterGroupletsFor(triggerRouter);
                                    triggerRouterService.deleteTriggerRouter(triggerRouter);
                                }
                            }
                            triggerRouterService.deleteTrigger(trigger);
                        }
                        
                        // Mirrors saveTriggers: when automatic syncing after config changes is
                        // off, the deleted triggers are passed to syncTriggers directly.
                        if(!controller.getSymmetricEngine().getParameterService().is("auto.sync.triggers.after.config.change")) {
                            triggerRouterService.syncTriggers(new ArrayList<Trigger>(itemSet), null, false, true);
                        }
                        
                        return null;
                    }
    
                    @Override
                    public void doUI(Object data) {
                        addEvent("Table Trigger Deleted",
                            itemSet.stream()
                                .map(Trigger::getTriggerId)
                                .collect(Collectors.toSet()));
                        // Refreshes the owning panel rather than calling formSaved, since no form
                        // result follows a delete.
                        panel.onRefresh();
                    }
                },
                controller.getBackgroundRefresherService());
            dialog.show();
    }
    
    /**
     * Gives the layout order by component id, so each entry must match a setId value above. In
     * single mode the list starts triggerId, sourceCatalogName, sourceSchemaName, sourceTableName;
     * in bulk mode triggerId is left out, catalog and schema move to just after reloadChannelId,
     * and channelExpression is dropped.
     */
    @Override
    protected List<String> getOrderedFieldIds() {
        List<String> orderedFields = new ArrayList<>();
        if(!isBulk) {
            orderedFields.add("triggerId");
            orderedFields.add("sourceCatalogName");
            orderedFields.add("sourceSchemaName");
        }
        orderedFields.add("sourceTableName");
        orderedFields.add("channelId");
        orderedFields.add("syncOnInsert");
        orderedFields.add("syncOnUpdate");
        orderedFields.add("syncOnDelete");
        orderedFields.add("reloadChannelId");
        if(isBulk) {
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
        if(!isBulk ) {
            orderedFields.add("channelExpression");
        }
        return orderedFields;
    }
	
	/**
	 * Names the key field by the same id given to the trigger id input; bulk ordering leaves it
	 * out, so the key is not edited across many triggers.
	 */
	@Override
    public String getKeyId() {
	    return "triggerId";
    }
	
	/**
	 * Section key that the base form uses to find help for table triggers.
	 */
	@Override
    public String getHelpSectionName() {
        return "_table_triggers";
    }

}
