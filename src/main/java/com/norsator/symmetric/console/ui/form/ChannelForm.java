/*
 * Builds and saves the console form for channel settings, which edits one channel, creates a new
 * one or applies selected values to several channels at once (bulk mode). initFields creates one
 * input per channel property, binds it through a Binder with converters and validators, and splits
 * the inputs into a main list and an advanced list. save validates the binder and then takes one
 * of three paths: an edit of a single existing channel (a plain save, a rename or a saved copy), a
 * new channel, or a bulk update that copies only the chosen fields onto each channel. Before any
 * save that changes a channel's reload or file sync flag, validateFlagChanges refuses the change
 * if a table or file capture still references the channel. The snapshot that initFields takes of
 * the original id and flags is what save compares against to detect a rename or a flag change.
 */
package com.norsator.symmetric.console.ui.form;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.data.binder.ValueContext;
import com.vaadin.flow.data.converter.StringToBigDecimalConverter;
import com.vaadin.flow.data.converter.StringToIntegerConverter;
import com.vaadin.flow.data.validator.BigDecimalRangeValidator;
import com.vaadin.flow.function.SerializablePredicate;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.FileTrigger;
import org.norsator.symmetric.model.NodeChannel;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.IDataLoaderService;
import org.norsator.symmetric.service.IRouterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class ChannelForm extends AbstractForm<NodeChannel> {

    private static final long serialVersionUID = 1L;
    
    /**
     * Channel id of the edited channel as it was loaded; set only when editing a single existing
     * item, otherwise it stays null, which save uses to tell a rename from a plain save.
     */
    private String originalId;
    /**
     * Reload and file sync flags as loaded, compared in save against the values the binder wrote
     * to detect a flag change.
     */
    private boolean originalReloadFlag;
    private boolean originalFileSyncFlag;
    /**
     * Kept as fields, not only in advancedFieldList, because a bulk save reads their checkboxes
     * directly to decide which channels need the capture reference check.
     */
    private FormField reloadFlagField;
    private FormField fileSyncFlagField;
    
    public ChannelForm(IUIController controller, Set<NodeChannel> itemSet, boolean newItemFlag, boolean deleteFlag) {
        super (controller, itemSet, newItemFlag, deleteFlag);
    }
    
    @Override
    public void initFields() {
        // The originals are read from the single item before any binding, so they hold the stored
        // values and not whatever the user types later; new and bulk forms skip this.
        if (!newItemFlag && !isBulk) {
            originalId = this.itemSet.iterator().next().getChannelId();
            originalReloadFlag = this.itemSet.iterator().next().isReloadFlag();
            originalFileSyncFlag = this.itemSet.iterator().next().isFileSyncFlag();
        }
        
        binder = new Binder<>(NodeChannel.class);
    
        TextField channelId = new TextField();
        channelId.setId("channelId");
        // A blank id fails only outside bulk mode, where each channel keeps its own id; for
        // example "" is rejected when editing one channel but accepted in bulk.
        binder.forField(channelId).withValidator((Serializable & SerializablePredicate<String>)value -> 
                !StringUtils.isBlank(value) || isBulk, controller.getMessage("%s is required.", "Channel Id")).bind("channelId");
        channelId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(channelId, controller.getMessage("Channel Id")));
        
        TextField processingOrder = new TextField();
        processingOrder.setId("processingOrder");
        // The converter turns blank text into null and non-integer text into a conversion error,
        // so the required check after it only has to test for null.
        binder.forField(processingOrder)
                .withConverter(new StringToIntegerConverter(controller.getMessage("Processing Order must be an integer.")))
                .withValidator((Serializable & SerializablePredicate<Integer>)value -> 
                value != null || isBulk, controller.getMessage("%s is required.", "Processing Order"))
                .bind("processingOrder");
        processingOrder.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(processingOrder, controller.getMessage("Processing Order")));
        
        IRouterService routerService = controller.getSymmetricEngine().getRouterService(); 
        Select<String> batchAlgorithm = new Select<>();
        // The choices come from the engine's router service, so the list follows whatever batch
        // algorithms it reports.
        batchAlgorithm.setItems(routerService.getAvailableBatchAlgorithms());
        batchAlgorithm.setId("batchAlgorithm");
        formatComboBox(batchAlgorithm);
        binder.forField(batchAlgorithm).withValidator((Serializable & SerializablePredicate<String>)value -> 
                value != null || isBulk, controller.getMessage("%s is required.", "Batch Algorithm"))
            .bind("batchAlgorithm");
        batchAlgorithm.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(batchAlgorithm, controller.getMessage("Batch Algorithm")));
        
        TextField maxBatchSize = new TextField();
        maxBatchSize.setId("maxBatchSize");
        binder.forField(maxBatchSize)
            .withConverter(new StringToIntegerConverter(controller.getMessage("Max. Batch Size must be an integer.")))
            .withValidator((Serializable & SerializablePredicate<Integer>)value -> 
            value != null || isBulk, controller.getMessage("%s is required.", "Max. Batch Size"))
            .bind("maxBatchSize");
        maxBatchSize.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(maxBatchSize, controller.getMessage("Max. Batch Size")));
        
        TextField maxBatchToSend = new TextField();
        maxBatchToSend.setId("maxBatchToSend");
        binder.forField(maxBatchToSend)
            .withConverter(new StringToIntegerConverter(controller.getMessage("Max. Batch to Send must be an integer.")))
            .withValidator((Serializable & SerializablePredicate<Integer>)value -> 
                value != null || isBulk, controller.getMessage("%s is required.", "Max. Batch to Send"))
            .bind("maxBatchToSend");
        maxBatchToSend.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(maxBatchToSend, controller.getMessage("Max. Batch to Send")));
        
        TextField maxDataToRoute = new TextField();
        maxDataToRoute.setId("maxDataToRoute");
        binder.forField(maxDataToRoute)
            .withConverter(new StringToIntegerConverter(controller.getMessage("Max. Data to Route must be an integer.")))
            .withValidator((Serializable & SerializablePredicate<Integer>)value -> 
            value != null || isBulk, controller.getMessage("%s is required.", "Max. Data to Route"))
            .bind("maxDataToRoute");
        maxDataToRoute.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(maxDataToRoute, controller.getMessage("Max. Data to Route")));
        
        TextField maxKBytesPerSecond = new TextField();
        maxKBytesPerSecond.setId("maxKBytesPerSecond");
        // The range check runs before the required check, so an out-of-range value such as
        // 2000000000 is reported by the range message; blank text reaches the required check as
        // null.
        binder.forField(maxKBytesPerSecond)
            .withConverter(new StringToBigDecimalConverter(controller.getMessage("Max. KB/s must be an integer.")))
            .withValidator(new BigDecimalRangeValidator(controller.getMessage("Max. KB/s must be between 0 and 1,000,000,000."),
                    BigDecimal.ZERO, new BigDecimal(1000000000)))
            .withValidator((Serializable & SerializablePredicate<BigDecimal>)value -> 
            value != null || isBulk, controller.getMessage("%s is required.", "Max. KB/s"))
            .bind("maxKBytesPerSecond");
        maxKBytesPerSecond.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(maxKBytesPerSecond, controller.getMessage("Max. KB/s")));
        
        IDataLoaderService dataLoaderService = controller.getSymmetricEngine().getDataLoaderService(); 
        Select<String> dataLoaderType = new Select<>();
        dataLoaderType.setItems(dataLoaderService.getAvailableDataLoaderFactories());        
        dataLoaderType.setId("dataLoaderType");
        formatComboBox(dataLoaderType);
        binder.forField(dataLoaderType).withValidator((Serializable & SerializablePredicate<String>)value -> 
                value != null || isBulk, controller.getMessage("%s is required.", "Data Loader Type"))
            .bind("dataLoaderType");
        dataLoaderType.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(dataLoaderType, controller.getMessage("Data Loader Type")));
        
        TextField queue = new TextField();
        queue.setId("queue");
        // Queue has no required lambda like the other fields; its rules come from QueueValidator,
        // though the required marker still shows outside bulk mode.
        binder.forField(queue)
            .withValidator(new QueueValidator()).bind("queue");
        queue.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(queue, controller.getMessage("Queue Name")));
        
        // Fields added from here on go to the advanced list, which bulk saves also walk through
        // with saveFieldsToChannel.
        advancedFieldList = new ArrayList<>();
        
        Select<String> dataEventActionShortName = new Select<>();
        // The empty entry lets the group link direction be left unset instead of forcing push or
        // pull.
        dataEventActionShortName.setItems(Arrays.asList("", "push", "pull"));        
        dataEventActionShortName.setId("dataEventActionShortName");
        formatComboBox(dataEventActionShortName);
        binder.forField(dataEventActionShortName)
            .bind("dataEventActionShortName");
        advancedFieldList.add(new FormField(dataEventActionShortName, controller.getMessage("Group Link Direction")));
        
        Checkbox enabled = new Checkbox();
        enabled.setId("enabled");
        binder.forField(enabled).bind("enabled");
        advancedFieldList.add(new FormField(enabled, controller.getMessage("Enabled")));
        
        Checkbox reloadFlag = new Checkbox();
        reloadFlag.setId("reloadFlag");
        binder.forField(reloadFlag).bind("reloadFlag");
        // Both flag fields are stored so save can read the checkboxes that belong to them.
        reloadFlagField = new FormField(reloadFlag, controller.getMessage("Reload Channel"));
        advancedFieldList.add(reloadFlagField);
        
        Checkbox fileSyncFlag = new Checkbox();
        fileSyncFlag.setId("fileSyncFlag");
        binder.forField(fileSyncFlag).bind("fileSyncFlag");
        fileSyncFlagField = new FormField(fileSyncFlag, controller.getMessage("File Sync Channel"));
        advancedFieldList.add(fileSyncFlagField);
        
        Checkbox useOldDataToRoute = new Checkbox();
        useOldDataToRoute.setId("useOldDataToRoute");
        binder.forField(useOldDataToRoute).bind("useOldDataToRoute");
        advancedFieldList.add(new FormField(useOldDataToRoute, controller.getMessage("Use Old Data to Route")));
        
        Checkbox useRowDataToRoute = new Checkbox();
        useRowDataToRoute.setId("useRowDataToRoute");
        binder.forField(useRowDataToRoute).bind("useRowDataToRoute");
        advancedFieldList.add(new FormField(useRowDataToRoute, controller.getMessage("Use Row Data to Route")));
        
        Checkbox usePkDataToRoute = new Checkbox();
        usePkDataToRoute.setId("usePkDataToRoute");
        binder.forField(usePkDataToRoute).bind("usePkDataToRoute");
        advancedFieldList.add(new FormField(usePkDataToRoute, controller.getMessage("Use Primary Key (PK) Data to Route")));
        
        Checkbox containsBigLob = new Checkbox();
        containsBigLob.setId("containsBigLob");
        binder.forField(containsBigLob).bind("containsBigLob");
        advancedFieldList.add(new FormField(containsBigLob, controller.getMessage("Contains Lob or Wide Row Data")));
        
    }
    
    @Override
    protected void generateNewItem() {
        // Defaults for a fresh channel: enabled, processing order 50, batch size 10000, 10 batches
        // to send, queue "default" and an empty id that the required validator makes the user fill
        // in.
        NodeChannel nodeChannel = new NodeChannel();
        nodeChannel.setEnabled(true);
        nodeChannel.setProcessingOrder(50);
        nodeChannel.setMaxBatchSize(10000);
        nodeChannel.setMaxBatchToSend(10);
        nodeChannel.setChannelId("");
        nodeChannel.setQueue("default");
        newItem = nodeChannel;
    }
    
    @Override
    public boolean save(boolean saveAsCopy) {
        // Every path starts with a full binder validation; if it fails nothing is written and save
        // returns false.
        if (binder.validate().isOk()) {
            IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();
            if (!isBulk) {
                Channel channel;
                if (!newItemFlag) {            
                    try {
                        // A copy is written into newItem, created on first use, so the loaded item
                        // keeps its stored values and the copy holds the edited ones.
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
                        channel = newItem.getChannel();
                    } else {
                        channel = itemSet.iterator().next().getChannel();
                    }
                    // The current console user is recorded as the last updater on every
                    // single-item save.
                    channel.setLastUpdateBy(controller.getConsoleUser().getUserId());  
                    // A flag counts as changed only when it differs from the snapshot taken in
                    // initFields; for example a channel loaded with reload true and written back
                    // with reload false triggers the capture check.
                    boolean reloadFlagChanged = channel.isReloadFlag() != originalReloadFlag;
                    if (reloadFlagChanged || channel.isFileSyncFlag() != originalFileSyncFlag) {
                        List<Trigger> allTriggers = controller.getSymmetricEngine().getTriggerRouterService().getTriggers();
                        List<FileTrigger> allFileTriggers = controller.getSymmetricEngine().getFileSyncService().getFileTriggers();
                        // The original id is checked, not the edited one, since existing captures
                        // reference the channel by the id it had when loaded.
                        if (!validateFlagChanges(allTriggers, allFileTriggers, 
                                originalId, reloadFlagChanged)) {
                            return false;
                        }
                    }
                    // Order matters here: a copy is saved as a new channel even when the id was
                    // edited, and only a non-copy edit whose id differs from originalId becomes a
                    // rename, for example "orders" changed to "orders2".
                    if (saveAsCopy) {
                        configService.saveChannelAsCopy(channel,  true);  
                    } else if (originalId != null && !originalId.equals(channel.getChannelId())) {
                        configService.renameChannel(originalId, channel);  
                    } else {                           
                        configService.saveChannel(channel,  true);       
                    }
                } else { 
                    try {
                        // A new channel has no originals to compare, so it is saved directly
                        // without the capture reference check.
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }                              
                    channel = newItem.getChannel();                   
                    channel.setLastUpdateBy(controller.getConsoleUser().getUserId());                  
                    configService.saveChannel(channel,  true);     
                }  
                // Records one event per single save; a copy of an existing channel is logged as
                // modified because only newItemFlag picks the wording.
                addEvent(newItemFlag ? "Channel Created" : "Channel Modified", channel.getChannelId()); 
            } else {
                // In bulk mode the flags matter only when their apply checkbox is ticked; if
                // neither is ticked no capture lists are loaded.
                if (reloadFlagField.getCheckbox().getValue() || fileSyncFlagField.getCheckbox().getValue()) { 
                    List<Trigger> allTriggers = controller.getSymmetricEngine().getTriggerRouterService().getTriggers();
                    List<FileTrigger> allFileTriggers = controller.getSymmetricEngine().getFileSyncService().getFileTriggers();
                    for (NodeChannel nodeChannel : itemSet) {
                        // A channel counts as changed only when the flag is being applied and its
                        // current value differs from the form value; for example with reload set
                        // to true and applied, a channel already true is skipped and one that is
                        // false is checked.
                        boolean reloadFlagChanged = reloadFlagField.getCheckbox().getValue() 
                                && nodeChannel.isReloadFlag() != ((Checkbox)reloadFlagField.getField()).getValue();
                        boolean fileSyncFlagChanged = fileSyncFlagField.getCheckbox().getValue() 
                                && nodeChannel.isFileSyncFlag() != ((Checkbox)fileSyncFlagField.getField()).getValue();
                        if (reloadFlagChanged || fileSyncFlagChanged) {
                            // The first channel that fails the check stops the whole bulk save
                            // before any channel is written.
                            if (!validateFlagChanges(allTriggers, allFileTriggers, 
                                        nodeChannel.getChannelId(), reloadFlagChanged)) {
                                return false;
                            }
                        }
                    }
                }
                // Values are copied field by field instead of through the binder, so each channel
                // keeps every property whose apply checkbox is not ticked.
                for (NodeChannel nodeChannel : itemSet) {
                    saveFieldsToChannel(fieldList, nodeChannel);
                    saveFieldsToChannel(advancedFieldList, nodeChannel);
                    Channel channel = nodeChannel.getChannel();
                    channel.setLastUpdateBy(controller.getConsoleUser().getUserId());    
                    configService.saveChannel(channel, true);              
                }  
                // One event lists the ids of all channels changed in bulk.
                addEvent("Channel Modified", itemSet.stream().map(channel -> channel.getChannelId()).collect(Collectors.toSet()));
            }
            // The listener is told only after a successful save, so a refused flag change or a
            // failed validation never signals a save.
            if (formListener != null) {
                formListener.formSaved();
            }
            return true;
        }
        return false;
    }
    
    // A channel's reload or file sync flag may not change while any table or file capture references it
    private boolean validateFlagChanges(List<Trigger> allTriggers, List<FileTrigger> allFileTriggers, 
            String channelId, boolean reloadFlagChanged) {

        // A capture references the channel either as its data channel or as its reload channel;
        // the first match ends the check with a single notice.
        for (Trigger trigger : allTriggers) {
            if (channelId.equals(trigger.getChannelId())
                    || channelId.equals(trigger.getReloadChannelId())) {
                // When both flags changed in a bulk save, reloadFlagChanged is true and the reload
                // message is shown.
                if (reloadFlagChanged) {
                    CommonUiUtils.notify(controller.getMessage("The '%s' channel's Reload Channel flag cannot be changed when it is being referenced by the '%s' table capture.",
                            channelId, trigger.getTriggerId()));
                } else {
                    CommonUiUtils.notify(controller.getMessage("The '%s' channel's File Sync Channel flag cannot be changed when it is being referenced by the '%s' table capture.",
                            channelId, trigger.getTriggerId()));
                }
                return false;
            }
        }

        // File captures are checked only when no table capture references the channel.
        for (FileTrigger trigger : allFileTriggers) {
            if (channelId.equals(trigger.getChannelId())
                    || channelId.equals(trigger.getReloadChannelId())) {
                if (reloadFlagChanged) {
                    CommonUiUtils.notify(controller.getMessage("The '%s' channel's Reload Channel flag cannot be changed when it is being referenced by the '%s' file capture.",
                            channelId, trigger.getTriggerId()));
                } else {
                    CommonUiUtils.notify(controller.getMessage("The '%s' channel's File Sync Channel flag cannot be changed when it is being referenced by the '%s' file capture.",
                            channelId, trigger.getTriggerId()));
                }
                return false;
            }
        }
        // Reaching here means no table or file capture mentions the channel id, so the flag change
        // may go ahead.
        return true;
    }

    /**
     * Applies only fields whose apply checkbox exists and is ticked, matching each field to a
     * channel property by the component id set in initFields; a field with no id maps to "" and is
     * skipped.
     */
    private void saveFieldsToChannel(List<FormField> fields, NodeChannel nodeChannel) {
        for (FormField formField : fields) {
            HasValue<?,?> field = formField.getField();            
            Checkbox checkbox = formField.getCheckbox();             
            if (checkbox != null && checkbox.getValue()) {
                if (field instanceof Component) {
                    // channelId has no case, so a bulk save never changes any channel's id even if
                    // that field is ticked.
                    switch (((Component)field).getId().orElse("")) {
                        case "processingOrder":
                            // Converts the raw text the same way the binder does, so locale
                            // formatted integer text such as "1,000" is accepted. Blank text
                            // leaves the channel's own value.
                            if (StringUtils.isNotBlank((String)field.getValue())) {
                                nodeChannel.setProcessingOrder(parseInteger(field));
                            }
                            break;
                        case "batchAlgorithm":
                            // Unlike the numeric fields, select values are set as they are, so an
                            // empty selection is written as null or blank.
                            nodeChannel.setBatchAlgorithm((String)field.getValue());
                            break;
                        case "maxBatchSize":
                            if (StringUtils.isNotBlank((String)field.getValue())) {
                                nodeChannel.setMaxBatchSize(parseInteger(field));
                            }
                            break;
                        case "maxBatchToSend":
                            if (StringUtils.isNotBlank((String)field.getValue())) {
                                nodeChannel.setMaxBatchToSend(parseInteger(field));
                            }
                            break;
                        case "maxDataToRoute":
                            if (StringUtils.isNotBlank((String)field.getValue())) {
                                nodeChannel.setMaxDataToRoute(parseInteger(field));
                            }
                            break;
                        case "maxKBytesPerSecond":
                            // Grouping commas are stripped before parsing; for example "1,500.5"
                            // becomes "1500.5" and is stored as 1500.5, while text that still is
                            // not a number makes the BigDecimal constructor throw
                            // NumberFormatException.
                            String value = ((String)field.getValue()).replaceAll(",", "");
                            if (StringUtils.isNotBlank(value)) {
                                nodeChannel.setMaxKBytesPerSecond(new BigDecimal(value));
                            }
                            break;
                        case "dataLoaderType":
                            nodeChannel.setDataLoaderType((String)field.getValue());
                            break;
                        case "queue":
                            nodeChannel.setQueue((String)field.getValue());
                            break;
                        case "dataEventActionShortName":
                            nodeChannel.setDataEventActionShortName((String)field.getValue());
                            break;
                        case "enabled":    
                            // Checkbox values are Booleans, so these casts hold for every checkbox
                            // field created in initFields.
                            nodeChannel.setEnabled((Boolean)field.getValue());
                            break;
                        case "reloadFlag":   
                            nodeChannel.setReloadFlag((Boolean)field.getValue());
                            break;
                        case "fileSyncFlag":   
                            nodeChannel.setFileSyncFlag((Boolean)field.getValue());
                            break;
                        case "useOldDataToRoute":   
                            nodeChannel.setUseOldDataToRoute((Boolean)field.getValue());
                            break;
                        case "useRowDataToRoute":   
                            nodeChannel.setUseRowDataToRoute((Boolean)field.getValue());
                            break;
                        case "usePkDataToRoute":   
                            nodeChannel.setUsePkDataToRoute((Boolean)field.getValue());
                            break;
                        case "containsBigLob":   
                            nodeChannel.setContainsBigLob((Boolean)field.getValue());
                            break;
                    }
                }
            }
        }
    }

    /**
     * Uses the same converter type as the binder with the field's own context, so the text is
     * parsed under the field's locale; a conversion failure is thrown as a NumberFormatException
     * carrying the converter's empty message.
     */
    private Integer parseInteger(HasValue<?, ?> field) {
        return new StringToIntegerConverter("")
                .convertToModel((String) field.getValue(), new ValueContext((Component) field))
                .getOrThrow(NumberFormatException::new);
    }

    @Override
    public void delete() {
        IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();
        // Each selected channel is deleted one by one through the configuration service, with no
        // capture reference check like the one used for flag changes.
        for (NodeChannel nodeChannel : itemSet) {
            configService.deleteChannel(nodeChannel.getChannel());
        }
        // One event lists every deleted channel id, and the listener is notified after all
        // deletions.
        addEvent("Channel Deleted", itemSet.stream().map(channel -> channel.getChannelId()).collect(Collectors.toSet()));
        if (formListener != null) {
            formListener.formDeleted();
        }
    }
    
    @Override
    protected List<String> getOrderedFieldIds() {
        // Lists all 17 field ids in the order initFields creates them, main fields first and then
        // advanced ones; each entry must match an id passed to setId.
        List<String> orderedFields = new ArrayList<>();
        orderedFields.add("channelId");
        orderedFields.add("processingOrder");
        orderedFields.add("batchAlgorithm");
        orderedFields.add("maxBatchSize");
        orderedFields.add("maxBatchToSend");
        orderedFields.add("maxDataToRoute");
        orderedFields.add("maxKBytesPerSecond");
        orderedFields.add("dataLoaderType");
        orderedFields.add("queue");
        orderedFields.add("dataEventActionShortName");
        orderedFields.add("enabled");
        orderedFields.add("reloadFlag");
        orderedFields.add("fileSyncFlag");
        orderedFields.add("useOldDataToRoute");
        orderedFields.add("useRowDataToRoute");
        orderedFields.add("usePkDataToRoute");
        orderedFields.add("containsBigLob");
        return orderedFields;
    }
    
    @Override
    public String getKeyId() {
        // Names the id field that identifies a channel, the same one whose change save treats as a
        // rename.
        return "channelId";
    }
    
    @Override
    public String getHelpSectionName() {
        return "_channels";
    }
}
