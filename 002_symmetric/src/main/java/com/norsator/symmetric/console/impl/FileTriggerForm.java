/*
 * Builds and runs a Vaadin edit form for file-sync triggers, either for one trigger (new or
 * existing) or as a bulk edit of several at once. initFields binds each input to a FileTrigger
 * property by name and splits the inputs into a basic list and an advanced list. save validates
 * the binder and then takes one of two paths. For a single trigger it writes the whole bean. For a
 * bulk edit it copies only the ticked fields into each selected trigger through
 * saveFieldsToFileTrigger. Both paths persist through the engine's file sync service and record an
 * event. delete removes each trigger's router links before the trigger itself, and the component
 * ids set here are the keys that the bulk copy and getOrderedFieldIds rely on.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.function.SerializablePredicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.FileTrigger;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.NodeChannel;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.IFileSyncService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ScriptHelpDialog;

/**
 * Edit form for FileTrigger items; binder, isBulk, itemSet, newItem, newItemFlag, fieldList,
 * advancedFieldList and formListener are inherited from AbstractEditForm.
 */
public class FileTriggerForm extends AbstractEditForm<FileTrigger> {

    private static final long serialVersionUID = 1L;

    public FileTriggerForm(ConsoleController controller, Set<FileTrigger> itemSet, boolean newItemFlag) {
        super(controller, itemSet, newItemFlag);
    }

    @Override
    public void initFields() {
        // A raw Binder keyed by bean class, so each bind("name") string below must match a
        // FileTrigger property name, or binding fails at runtime.
        binder = new Binder(FileTrigger.class);
        TextField triggerId = new TextField();
        triggerId.setId("triggerId");
        triggerId.setWidth("20em");
        // Required only in single edit: the empty string fails unless isBulk, because a bulk edit
        // copies just the fields the user ticks, so a blank field there is allowed.
        binder.forField(triggerId)
                .withValidator((SerializablePredicate<String> & Serializable) value -> !value.equals(triggerId.getEmptyValue()) || isBulk, controller.getMessage("%s is required.", "File Trigger Id"))
                .bind("triggerId");
        // The required asterisk follows the same rule as the validator, shown only outside bulk
        // mode.
        triggerId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(triggerId, controller.getMessage("File Trigger Id")));

        // false selects non-reload file sync channels; the reload channel select below passes true
        // to get only reload channels.
        Select<String> channelId = getChannelIdSelect(controller.getMessage("Channel Id"), "channelId", false);
        fieldList.add(new FormField(channelId, controller.getMessage("Channel Id")));

        Select<String> reloadChannelId = getChannelIdSelect(controller.getMessage("Reload Channel Id"), "reloadChannelId", true);
        fieldList.add(new FormField(reloadChannelId, controller.getMessage("Reload Channel Id")));

        TextField baseDir = new TextField();
        baseDir.setId("baseDir");
        baseDir.setWidth("20em");
        binder.forField(baseDir)
                .withValidator((SerializablePredicate<String> & Serializable) value -> !value.equals(baseDir.getEmptyValue()) || isBulk, controller.getMessage("%s is required.", "Base Directory"))
                .bind("baseDir");
        baseDir.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(baseDir, controller.getMessage("Base Directory")));

        // Created fresh on each initFields call, so every field added after this point lands in
        // the advanced group rather than fieldList.
        advancedFieldList = new ArrayList<>();

        Checkbox recurse = new Checkbox();
        recurse.setId("recurse");
        binder.forField(recurse).bind("recurse");
        // Each advanced field is visible only when isBulk is true; in a single-item edit it stays
        // hidden while still bound to the bean.
        recurse.setVisible(isBulk);
        advancedFieldList.add(new FormField(recurse, controller.getMessage("Recurse")));

        TextField includesFiles = new TextField();
        includesFiles.setId("includesFiles");
        includesFiles.setWidth("20em");
        binder.forField(includesFiles).bind("includesFiles");
        includesFiles.setVisible(isBulk);
        advancedFieldList.add(new FormField(includesFiles, controller.getMessage("Include Files")));

        TextField excludesFiles = new TextField();
        excludesFiles.setId("excludesFiles");
        excludesFiles.setWidth("20em");
        binder.forField(excludesFiles).bind("excludesFiles");
        excludesFiles.setVisible(isBulk);
        advancedFieldList.add(new FormField(excludesFiles, controller.getMessage("Exclude Files")));

        Checkbox syncOnCreate = new Checkbox();
        syncOnCreate.setId("syncOnCreate");
        binder.forField(syncOnCreate).bind("syncOnCreate");
        syncOnCreate.setVisible(isBulk);
        advancedFieldList.add(new FormField(syncOnCreate, controller.getMessage("Sync on Create")));

        Checkbox syncOnModified = new Checkbox();
        syncOnModified.setId("syncOnModified");
        binder.forField(syncOnModified).bind("syncOnModified");
        syncOnModified.setVisible(isBulk);
        advancedFieldList.add(new FormField(syncOnModified, controller.getMessage("Sync on Modified")));

        Checkbox syncOnDelete = new Checkbox();
        syncOnDelete.setId("syncOnDelete");
        binder.forField(syncOnDelete).bind("syncOnDelete");
        syncOnDelete.setVisible(isBulk);
        advancedFieldList.add(new FormField(syncOnDelete, controller.getMessage("Sync on Delete")));

        Checkbox syncOnCtlFile = new Checkbox();
        syncOnCtlFile.setId("syncOnCtlFile");
        binder.forField(syncOnCtlFile).bind("syncOnCtlFile");
        syncOnCtlFile.setVisible(isBulk);
        advancedFieldList.add(new FormField(syncOnCtlFile, controller.getMessage("Sync on Ctl File")));

        Checkbox deleteAfterSync = new Checkbox();
        deleteAfterSync.setId("deleteAfterSync");
        binder.forField(deleteAfterSync).bind("deleteAfterSync");
        deleteAfterSync.setVisible(isBulk);
        advancedFieldList.add(new FormField(deleteAfterSync, controller.getMessage("Delete After Sync")));

        TextArea beforeCopyScript = new TextArea();
        beforeCopyScript.setId("beforeCopyScript");
        beforeCopyScript.setHeight("102px");
        beforeCopyScript.setWidth("20em");
        ScriptHelpDialog beforeDialog =  new ScriptHelpDialog(controller.getMessage("Before Copy Script"), controller.getMessage("A bsh script that is run right before the file copy"), beforeCopyScript, controller);
        // While the help dialog is open the form's cancel shortcut is turned off, and closing the
        // dialog turns it back on, so the shortcut does not act on the form behind the dialog.
        beforeDialog.addOpenedChangeListener(event -> formListener.getFormLayout().enableCancelShortcut(!event.isOpened()));
        // Focus and blur events on the script area are passed to the dialog's own listeners, which
        // link the dialog to editing this field.
        beforeCopyScript.addFocusListener(beforeDialog.getFocusListener());
        beforeCopyScript.addBlurListener(beforeDialog.getBlurListener());
        binder.forField(beforeCopyScript).bind("beforeCopyScript");
        beforeCopyScript.setVisible(isBulk);
        advancedFieldList.add(new FormField(beforeCopyScript, controller.getMessage("Before Copy Script")));

        TextArea afterCopyScript = new TextArea();
        afterCopyScript.setId("afterCopyScript");
        afterCopyScript.setHeight("102px");
        afterCopyScript.setWidth("20em");
        ScriptHelpDialog afterDialog = new ScriptHelpDialog(controller.getMessage("After Copy Script"), controller.getMessage("A bsh script that is run right after the file copy"), afterCopyScript, controller);
        afterDialog.addOpenedChangeListener(event -> formListener.getFormLayout().enableCancelShortcut(!event.isOpened()));
        afterCopyScript.addFocusListener(afterDialog.getFocusListener());
        afterCopyScript.addBlurListener(afterDialog.getBlurListener());
        binder.forField(afterCopyScript).bind("afterCopyScript");
        afterCopyScript.setVisible(isBulk);
        advancedFieldList.add(new FormField(afterCopyScript, controller.getMessage("After Copy Script")));
    }

    /**
     * Lists node channels other than "config" and "heartbeat" that have the file sync flag and
     * whose reload flag equals includeReload, sorts them, and binds the select to property id. The
     * default value is the first match in service order, not in sorted order. For example, matches
     * returned as "b_files" then "a_files" give the options [a_files, b_files] with b_files
     * preselected.
     */
    private Select<String> getChannelIdSelect(String label, String id, boolean includeReload) {
        IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();
        List<String> channelIdList = new ArrayList<>();
        String firstChannelId = null;
        for (NodeChannel nodeChannel : configService.getNodeChannels(false)) {
            String channelId = nodeChannel.getChannelId();
            if (!channelId.equals("config") && !channelId.equals("heartbeat")) {
                Channel channel = nodeChannel.getChannel();
                // Only file sync channels whose reload flag matches the requested kind
                boolean include = channel.isFileSyncFlag();
                // Same as channel.isReloadFlag() == includeReload: a reload channel is kept only
                // for the reload select, and a non-reload channel only for the main one.
                include &= (channel.isReloadFlag() && includeReload) || (!channel.isReloadFlag() && !includeReload);
                if (include) {
                    if (firstChannelId == null) {
                        firstChannelId = channelId;
                    }
                    channelIdList.add(channelId);
                }
            }
        }
        // A null comparator sorts channel ids in natural String order.
        channelIdList.sort(null);
        Select<String> channelIdSelect = new Select(channelIdList.toArray(new String[channelIdList.size()]));
        channelIdSelect.setId(id);
        formatComboBox(channelIdSelect);
        channelIdSelect.setClassName("input-long");
        // No selection (null) fails validation unless isBulk.
        binder.forField(channelIdSelect)
                .withValidator((SerializablePredicate<String> & Serializable) value -> value != null || isBulk, controller.getMessage("%s is required.", label))
                .bind(id);
        channelIdSelect.setRequiredIndicatorVisible(!isBulk);
        // If no channel matched, this sets null, so a single-item save fails validation until the
        // user picks a value.
        channelIdSelect.setValue(firstChannelId);
        return channelIdSelect;
    }

    @Override
    protected void generateNewItem() {
        // A new trigger starts with an empty id, so the bound id field opens blank and its
        // validator demands input, plus creation and update stamps for the current console user.
        FileTrigger fileTrigger = new FileTrigger();
        fileTrigger.setTriggerId("");
        fileTrigger.setCreateTime(new Date());
        fileTrigger.setLastUpdateTime(new Date());
        fileTrigger.setLastUpdateBy(controller.getConsoleUser().getUserId());
        newItem = fileTrigger;
    }

    @Override
    public boolean save() {
        // Runs every binder validator; in bulk mode each required check passes because of the
        // isBulk term, so validation there depends only on the binder's other rules.
        if (binder.validate().isOk()) {
            IFileSyncService fileSyncService = controller.getSymmetricEngine().getFileSyncService();
            if (!isBulk) {
                FileTrigger fileTrigger;
                if (!newItemFlag) {
                    try {
                        // For an existing item, the first element of itemSet is the bean being
                        // edited. A ValidationException only shows a notification, and execution
                        // continues to the save below.
                        binder.writeBean(itemSet.iterator().next());
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    fileTrigger = itemSet.iterator().next();
                } else {
                    try {
                        // A new item is written into newItem, which generateNewItem must have
                        // filled before this point.
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    fileTrigger = newItem;
                }
                // The update stamp is set after writeBean, so it overwrites any value held in the
                // bean.
                fileTrigger.setLastUpdateBy(controller.getConsoleUser().getUserId());
                fileTrigger.setLastUpdateTime(new Date());
                fileSyncService.saveFileTrigger(fileTrigger);
                addEvent(newItemFlag ? "File Trigger Created" : "File Trigger Modified", fileTrigger.getTriggerId());
            } else {
                // Bulk path: each selected trigger gets only the ticked basic and advanced fields;
                // its other properties keep their stored values.
                for (FileTrigger fileTrigger : itemSet) {
                    saveFieldsToFileTrigger(fieldList, fileTrigger);
                    saveFieldsToFileTrigger(advancedFieldList, fileTrigger);
                    fileTrigger.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    fileTrigger.setLastUpdateTime(new Date());
                    fileSyncService.saveFileTrigger(fileTrigger);
                }
                // Logs one event for the whole batch, carrying the set of affected trigger ids.
                addEvent("File Trigger Modified", itemSet.stream().map(FileTrigger::getTriggerId).collect(Collectors.toSet()));
            }
            // formListener may be null, in which case the save still succeeds without notifying
            // anyone.
            if (formListener != null) {
                formListener.formSaved();
            }
            return true;
        }
        return false;
    }

    /**
     * Applies to fileTrigger the value of each field whose checkbox exists and is ticked,
     * dispatching on the component id given in initFields. A field without a checkbox, with an
     * unticked box, or that is not a Component is skipped. An id with no case here, such as
     * "triggerId", falls to default, so a bulk edit never changes trigger ids.
     */
    private void saveFieldsToFileTrigger(List<AbstractEditForm<FileTrigger>.FormField> fields, FileTrigger fileTrigger) {
        for (AbstractEditForm<FileTrigger>.FormField formField : fields) {
            HasValue<?, ?> field = formField.getField();
            Checkbox checkbox = formField.getCheckbox();
            if (checkbox == null || !checkbox.getValue() || !(field instanceof Component)) {
                continue;
            }
            // A component without an id maps to "" and lands in the default branch.
            switch ((String) ((Component) field).getId().orElse("")) {
                case "channelId":
                    fileTrigger.setChannelId((String) field.getValue());
                    break;
                case "reloadChannelId":
                    fileTrigger.setReloadChannelId((String) field.getValue());
                    break;
                case "baseDir":
                    fileTrigger.setBaseDir((String) field.getValue());
                    break;
                case "recurse":
                    // Boolean casts match Checkbox fields and String casts match text fields and
                    // selects; a new case must use the value type of its component.
                    fileTrigger.setRecurse((Boolean) field.getValue());
                    break;
                case "includesFiles":
                    fileTrigger.setIncludesFiles((String) field.getValue());
                    break;
                case "excludesFiles":
                    fileTrigger.setExcludesFiles((String) field.getValue());
                    break;
                case "syncOnCreate":
                    fileTrigger.setSyncOnCreate((Boolean) field.getValue());
                    break;
                case "syncOnModified":
                    fileTrigger.setSyncOnModified((Boolean) field.getValue());
                    break;
                case "syncOnDelete":
                    fileTrigger.setSyncOnDelete((Boolean) field.getValue());
                    break;
                case "syncOnCtlFile":
                    fileTrigger.setSyncOnCtlFile((Boolean) field.getValue());
                    break;
                case "deleteAfterSync":
                    fileTrigger.setDeleteAfterSync((Boolean) field.getValue());
                    break;
                case "beforeCopyScript":
                    fileTrigger.setBeforeCopyScript((String) field.getValue());
                    break;
                case "afterCopyScript":
                    fileTrigger.setAfterCopyScript((String) field.getValue());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void delete() {
        // Before deleting each trigger, asks for its link to every router and deletes each one
        // found. For example, 3 triggers and 4 routers mean 12 lookups.
        IFileSyncService fileSyncService = controller.getSymmetricEngine().getFileSyncService();
        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
        for (FileTrigger fileTrigger : itemSet) {
            // The router list is fetched again for each trigger, so the lookups see the routers as
            // they stand at that moment.
            List<Router> routers = triggerRouterService.getRouters();
            for (Router router : routers) {
                FileTriggerRouter fileTriggerRouter = fileSyncService.getFileTriggerRouter(fileTrigger.getTriggerId(),
                        router.getRouterId(), true);
                if (fileTriggerRouter != null) {
                    fileSyncService.deleteFileTriggerRouter(fileTriggerRouter);
                }
            }
            // The trigger is deleted only after all of its router links in the loop above are
            // gone.
            fileSyncService.deleteFileTrigger(fileTrigger);
        }
        // One event covers every deleted trigger id.
        addEvent("File Trigger Deleted", itemSet.stream().map(FileTrigger::getTriggerId).collect(Collectors.toSet()));
        if (formListener != null) {
            formListener.formDeleted();
        }
    }

    @Override
    protected List<String> getOrderedFieldIds() {
        // The order in which fields are laid out; each entry must equal a component id set in
        // initFields.
        List<String> orderedFields = new ArrayList<>();
        orderedFields.add("triggerId");
        orderedFields.add("channelId");
        orderedFields.add("reloadChannelId");
        orderedFields.add("baseDir");
        orderedFields.add("recurse");
        orderedFields.add("includesFiles");
        orderedFields.add("excludesFiles");
        orderedFields.add("syncOnCreate");
        orderedFields.add("syncOnModified");
        orderedFields.add("syncOnDelete");
        orderedFields.add("syncOnCtlFile");
        orderedFields.add("deleteAfterSync");
        orderedFields.add("beforeCopyScript");
        orderedFields.add("afterCopyScript");
        return orderedFields;
    }

    @Override
    public String getKeyId() {
        // Names the bean property that identifies an item, the same id that a bulk edit never
        // overwrites.
        return "triggerId";
    }

    @Override
    public String getHelpSectionName() {
        // Section key for the help page linked from this form.
        return "_file_triggers";
    }

}
