/*
 * A Vaadin form for viewing and changing channel settings on one or more NodeChannel items, which
 * it then saves or deletes through the engine's configuration service. initFields builds the input
 * components, binds each one by property name through a Binder, and files them into fieldList or
 * advancedFieldList under a component id equal to that property name. In single-item mode, save
 * writes the Binder onto the bean. In bulk mode it leaves the Binder unwritten and copies only the
 * ticked fields onto every selected item through saveFieldsToChannel, which finds each property by
 * that same component id. Either way the item's Channel is stamped with the console user, saved
 * and logged as an event. initFields must run before save, because save reads the binder it
 * creates.
 */
package com.norsator.symmetric.console.impl;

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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.NodeChannel;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.IDataLoaderService;
import org.norsator.symmetric.service.IRouterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import com.norsator.symmetric.console.ui.common.ConsoleController;

public class NodeChannelForm extends AbstractEditForm<NodeChannel> {

    private static final long serialVersionUID = 1L;

    /**
     * itemSet holds the items being edited. newItemFlag tells save whether to write into newItem
     * or into the first element of itemSet.
     */
    public NodeChannelForm(ConsoleController controller, Set<NodeChannel> itemSet, boolean newItemFlag) {
        super(controller, itemSet, newItemFlag);
    }

    @Override
    public void initFields() {

        // Because the binder is built from the bean class, each bind("...") below resolves its
        // property by string name, so a misspelt name shows up only when the form is built.
        binder = new Binder<NodeChannel>(NodeChannel.class);

        TextField channelId = new TextField();
        channelId.setId("channelId");
        // An empty text fails this check only outside bulk mode. With isBulk set, every required
        // check in this method passes, so blank fields don't block a bulk save.
        binder.forField(channelId)
                .withValidator(value -> !value.equals(channelId.getEmptyValue()) || isBulk,
                        controller.getMessage("%s is required.", "Channel Id"))
                .bind("channelId");
        channelId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(channelId, controller.getMessage("Channel Id")));

        TextField processingOrder = new TextField();
        processingOrder.setId("processingOrder");
        // The converter runs before the validator. Text that isn't an integer fails with the
        // converter's message, and blank text converts to null, which the null check then rejects
        // outside bulk mode.
        binder.forField(processingOrder)
                .withConverter(new StringToIntegerConverter(controller.getMessage("Processing Order must be an integer.")))
                .withValidator(value -> value != null || isBulk,
                        controller.getMessage("%s is required.", "Processing Order"))
                .bind("processingOrder");
        processingOrder.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(processingOrder, controller.getMessage("Processing Order")));

        IRouterService routerService = controller.getSymmetricEngine().getRouterService();
        Select<String> batchAlgorithm = new Select<String>();
        // The choices are read from the router service once, while the form is built.
        batchAlgorithm.setItems(routerService.getAvailableBatchAlgorithms());
        batchAlgorithm.setId("batchAlgorithm");
        formatComboBox(batchAlgorithm);
        binder.forField(batchAlgorithm)
                .withValidator(value -> value != null || isBulk,
                        controller.getMessage("%s is required.", "Batch Algorithm"))
                .bind("batchAlgorithm");
        batchAlgorithm.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(batchAlgorithm, controller.getMessage("Batch Algorithm")));

        TextField maxBatchSize = new TextField();
        maxBatchSize.setId("maxBatchSize");
        binder.forField(maxBatchSize)
                .withConverter(new StringToIntegerConverter(controller.getMessage("Max. Batch Size must be an integer.")))
                .withValidator(value -> value != null || isBulk,
                        controller.getMessage("%s is required.", "Max. Batch Size"))
                .bind("maxBatchSize");
        maxBatchSize.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(maxBatchSize, controller.getMessage("Max. Batch Size")));

        TextField maxBatchToSend = new TextField();
        maxBatchToSend.setId("maxBatchToSend");
        binder.forField(maxBatchToSend)
                .withConverter(new StringToIntegerConverter(controller.getMessage("Max. Batch to Send must be an integer.")))
                .withValidator(value -> value != null || isBulk,
                        controller.getMessage("%s is required.", "Max. Batch to Send"))
                .bind("maxBatchToSend");
        maxBatchToSend.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(maxBatchToSend, controller.getMessage("Max. Batch to Send")));

        TextField maxDataToRoute = new TextField();
        maxDataToRoute.setId("maxDataToRoute");
        binder.forField(maxDataToRoute)
                .withConverter(new StringToIntegerConverter(controller.getMessage("Max. Data to Route must be an integer.")))
                .withValidator(value -> value != null || isBulk,
                        controller.getMessage("%s is required.", "Max. Data to Route"))
                .bind("maxDataToRoute");
        maxDataToRoute.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(maxDataToRoute, controller.getMessage("Max. Data to Route")));

        TextField maxKBytesPerSecond = new TextField();
        maxKBytesPerSecond.setId("maxKBytesPerSecond");
        // A decimal is accepted here even though the message says integer. The range validator
        // then limits it to 0 through 1,000,000,000 inclusive.
        binder.forField(maxKBytesPerSecond)
                .withConverter(new StringToBigDecimalConverter(controller.getMessage("Max. KB/s must be an integer.")))
                .withValidator(new BigDecimalRangeValidator(
                        controller.getMessage("Max. KB/s must be between 0 and 1,000,000,000."), BigDecimal.ZERO, new BigDecimal(1000000000)))
                .withValidator(value -> value != null || isBulk,
                        controller.getMessage("%s is required.", "Max. KB/s"))
                .bind("maxKBytesPerSecond");
        maxKBytesPerSecond.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(maxKBytesPerSecond, controller.getMessage("Max. KB/s")));

        IDataLoaderService dataLoaderService = controller.getSymmetricEngine().getDataLoaderService();
        Select<String> dataLoaderType = new Select<String>();
        // As with the batch algorithms, the loader choices come from the engine at build time.
        dataLoaderType.setItems(dataLoaderService.getAvailableDataLoaderFactories());
        dataLoaderType.setId("dataLoaderType");
        formatComboBox(dataLoaderType);
        binder.forField(dataLoaderType)
                .withValidator(value -> value != null || isBulk, controller.getMessage("%s is required.", "Data Loader Type"))
                .bind("dataLoaderType");
        dataLoaderType.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(dataLoaderType, controller.getMessage("Data Loader Type")));

        TextField queue = new TextField();
        queue.setId("queue");
        binder.forField(queue).withValidator(value -> !value.equals(queue.getEmptyValue()) || isBulk,
                controller.getMessage("%s is required.", "Queue Name")).bind("queue");
        queue.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(queue, controller.getMessage("Queue Name")));

        // The fields below have no required checks and are kept apart from the main list.
        // saveFieldsToChannel still walks both lists in bulk mode.
        advancedFieldList = new ArrayList<>();

        Select<String> dataEventActionShortName = new Select<String>();
        // The empty string is itself a selectable item, so the direction can be written back as ""
        // rather than as push or pull.
        dataEventActionShortName.setItems(Arrays.asList("", "push", "pull"));
        dataEventActionShortName.setId("dataEventActionShortName");
        formatComboBox(dataEventActionShortName);
        binder.forField(dataEventActionShortName).bind("dataEventActionShortName");
        advancedFieldList.add(new FormField(dataEventActionShortName, controller.getMessage("Group Link Direction")));

        Checkbox enabled = new Checkbox();
        enabled.setId("enabled");
        binder.forField(enabled).bind("enabled");
        advancedFieldList.add(new FormField(enabled, controller.getMessage("Enabled")));

        Checkbox reloadFlag = new Checkbox();
        reloadFlag.setId("reloadFlag");
        binder.forField(reloadFlag).bind("reloadFlag");
        advancedFieldList.add(new FormField(reloadFlag, controller.getMessage("Reload Channel")));

        Checkbox fileSyncFlag = new Checkbox();
        fileSyncFlag.setId("fileSyncFlag");
        binder.forField(fileSyncFlag).bind("fileSyncFlag");
        advancedFieldList.add(new FormField(fileSyncFlag, controller.getMessage("File Sync Channel")));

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

        // These are the starting values for a new channel. Because the channel id starts as "",
        // the required check on that field fails until an id is typed in.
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
    public boolean save() {

        // validate() covers conversion as well as the validators. So even in bulk mode,
        // non-numeric text in an integer field makes save return false without persisting
        // anything.
        if (binder.validate().isOk()) {

            IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();
            if (!isBulk) {
                Channel channel;
                if (!newItemFlag) {
                    try {
                        // This assumes itemSet holds at least one item, since next() throws
                        // NoSuchElementException on an empty set. Vaadin's writeBean writes
                        // nothing when any binding fails, and that failure only raises a
                        // notification here.
                        binder.writeBean(itemSet.iterator().next());
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    // What gets persisted is the Channel that getChannel returns, not the
                    // NodeChannel itself.
                    channel = itemSet.iterator().next().getChannel();
                } else {
                    try {
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    channel = newItem.getChannel();
                }
                // The last-updated user is set before every save, in both single and bulk paths.
                channel.setLastUpdateBy(controller.getConsoleUser().getUserId());
                configService.saveChannel(channel, true);
                // The event label follows newItemFlag, and the event is keyed by the single
                // channel id.
                addEvent(newItemFlag ? "Channel Created" : "Channel Modified", channel.getChannelId());
            } else {
                // Each selected item gets the same ticked values. Fields left unticked keep
                // whatever value each item already had.
                for (NodeChannel nodeChannel : itemSet) {
                    saveFieldsToChannel(fieldList, nodeChannel);
                    saveFieldsToChannel(advancedFieldList, nodeChannel);
                    Channel channel = nodeChannel.getChannel();
                    channel.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    configService.saveChannel(channel, true);
                }
                // The ids are gathered into a set, so one event lists every changed channel once.
                addEvent("Channel Modified", itemSet.stream().map(NodeChannel::getChannelId).collect(Collectors.toSet()));
            }

            // The listener is optional, and it is told only after every channel has been saved.
            if (formListener != null) {
                formListener.formSaved();
            }

            return true;
        }

        // Returning false leaves the binder's validation messages on the fields, and nothing is
        // saved.
        return false;
    }

    // Bulk edit: copies only the fields whose checkbox is ticked onto the channel
    private void saveFieldsToChannel(List<FormField> fields, NodeChannel nodeChannel) {
        // A FormField whose getCheckbox() returns null, or whose box is unticked, is skipped. Only
        // ticked fields change the item.
        for (FormField formField : fields) {
            HasValue<?, ?> field = formField.getField();
            Checkbox checkbox = formField.getCheckbox();
            if (checkbox != null && checkbox.getValue()) {
                if (field instanceof Component) {
                    // The component id picks the setter. An id that is missing becomes "", which
                    // matches no case, and the same goes for channelId, so bulk edits never change
                    // channel ids.
                    switch (((Component) field).getId().orElse("")) {
                        case "processingOrder":
                            // This converts the raw text the same way the binder does, so locale
                            // formatted integer text is accepted.
                            nodeChannel.setProcessingOrder(parseInteger(field));
                            break;
                        case "batchAlgorithm":
                            nodeChannel.setBatchAlgorithm((String) field.getValue());
                            break;
                        case "maxBatchSize":
                            // Worked example: in an English locale, the text "5,000" parses to
                            // 5000 through parseInteger.
                            nodeChannel.setMaxBatchSize(parseInteger(field));
                            break;
                        case "maxBatchToSend":
                            nodeChannel.setMaxBatchToSend(parseInteger(field));
                            break;
                        case "maxDataToRoute":
                            nodeChannel.setMaxDataToRoute(parseInteger(field));
                            break;
                        case "maxKBytesPerSecond":
                            // Commas are stripped before BigDecimal parses the text, so "1,500.5"
                            // becomes 1500.5. Blank text makes the BigDecimal constructor throw
                            // NumberFormatException.
                            String value = ((String) field.getValue()).replaceAll(",", "");
                            nodeChannel.setMaxKBytesPerSecond(new BigDecimal(value));
                            break;
                        case "dataLoaderType":
                            nodeChannel.setDataLoaderType((String) field.getValue());
                            break;
                        case "queue":
                            nodeChannel.setQueue((String) field.getValue());
                            break;
                        case "dataEventActionShortName":
                            nodeChannel.setDataEventActionShortName((String) field.getValue());
                            break;
                        case "enabled":
                            // Checkbox values are Boolean, so these casts match the component type
                            // created in initFields.
                            nodeChannel.setEnabled((Boolean) field.getValue());
                            break;
                        case "reloadFlag":
                            nodeChannel.setReloadFlag((Boolean) field.getValue());
                            break;
                        case "fileSyncFlag":
                            nodeChannel.setFileSyncFlag((Boolean) field.getValue());
                            break;
                        case "useOldDataToRoute":
                            nodeChannel.setUseOldDataToRoute((Boolean) field.getValue());
                            break;
                        case "useRowDataToRoute":
                            nodeChannel.setUseRowDataToRoute((Boolean) field.getValue());
                            break;
                        case "usePkDataToRoute":
                            nodeChannel.setUsePkDataToRoute((Boolean) field.getValue());
                            break;
                        case "containsBigLob":
                            nodeChannel.setContainsBigLob((Boolean) field.getValue());
                            break;
                    }
                }
            }
        }
    }

    /**
     * This parses with the field's own locale, taken from the ValueContext built on the component.
     * Blank text gives an ok result holding null, which is returned as null. Unparseable text
     * gives an error result, which getOrThrow turns into a NumberFormatException carrying the
     * converter's empty message.
     */
    private Integer parseInteger(HasValue<?, ?> field) {
        return new StringToIntegerConverter("")
                .convertToModel((String) field.getValue(), new ValueContext((Component) field))
                .getOrThrow(NumberFormatException::new);
    }

    @Override
    public void delete() {
        // Each selected item's Channel is deleted in turn. No confirmation is asked here, so any
        // prompt has to come before this call.
        IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();
        for (NodeChannel nodeChannel : itemSet) {
            configService.deleteChannel(nodeChannel.getChannel());
        }
        // A single event records all the deleted channel ids. The listener, if there is one, is
        // told after every delete has run.
        addEvent("Channel Deleted", itemSet.stream().map(NodeChannel::getChannelId).collect(Collectors.toSet()));
        if (formListener != null) {
            formListener.formDeleted();
        }

    }

    @Override
    protected List<String> getOrderedFieldIds() {

        // Each entry must equal a component id set in initFields. Main fields come first, then
        // advanced ones, in the order they were created.
        List<String> orderedFields = new ArrayList<String>();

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
        // This matches the id of the channel id field created first in initFields.
        return "channelId";
    }

    @Override
    public String getHelpSectionName() {
        return "_channels";
    }

}
