/*
 * Drives the console form for creating, editing, bulk-editing and deleting file capture triggers
 * (FileTrigger). initFields builds the input components and binds each to a FileTrigger property
 * through a Vaadin Binder. It also records the trigger's id before editing, which save later uses
 * to detect a rename or a copy, so initFields must run before save. For a single item, save
 * validates, writes the binder into the bean and persists it through the file sync service. In
 * bulk mode it copies only checkbox-selected field values into every item. delete removes each
 * trigger's router links before the trigger itself; both paths then log an event and notify the
 * form listener.
 */
package com.norsator.symmetric.console.ui.form;

import com.norsator.symmetric.console.ui.common.BshDialog;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.file.CloudFileSyncChecker;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.function.SerializablePredicate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.FileTrigger;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.NodeChannel;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.IFileSyncService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;

/**
 * Form over a set of FileTrigger items that relies on inherited state: controller, itemSet,
 * newItemFlag, isBulk, binder, fieldList, advancedFieldList, newItem and formListener.
 */
public class FileCaptureForm extends AbstractForm<FileTrigger> {
    private static final long serialVersionUID = 1L;
    /**
     * Serves both as the component id of the identifier text field and as the value getKeyId
     * reports.
     */
    private static final String IDENTIFIER = "identifier";
    /**
     * Trigger id as loaded before editing; it stays null for new items and bulk edits, and save
     * compares it with the edited id to choose between rename and plain save.
     */
    private String originalId;

    public FileCaptureForm(IUIController controller, Set<FileTrigger> itemSet,
            boolean newItemFlag, boolean deleteFlag) {
        super(controller, itemSet, newItemFlag, deleteFlag);
    }

    @Override
    public void initFields() {        
        // Only a single existing item has one id to remember; in bulk mode itemSet holds several
        // triggers.
        if (!newItemFlag && !isBulk) {
           originalId = itemSet.iterator().next().getTriggerId();
        }

        binder = new Binder<>(FileTrigger.class);

        TextField identifier = new TextField();
        identifier.setId(IDENTIFIER);
        identifier.setWidth("20em");
        // Blank is allowed in bulk mode because bulk save never touches triggerId:
        // saveFieldsToFileTrigger has no case for the "identifier" component id.
        binder.forField(identifier).withValidator(
                (SerializablePredicate<String>) value -> !StringUtils.isBlank(value) || isBulk,
                controller.getMessage("%s is required.", "Identifier") ).bind("triggerId");
        identifier.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(identifier, controller.getMessage("Identifier")));

        // Lists non-reload file sync channels; the reload select below passes true and lists only
        // reload-enabled file sync channels.
        Select<String> channelId = getChannelIdSelect(controller.getMessage("Channel Id"), "channelId", false);
        fieldList.add(new FormField(channelId, controller.getMessage("Channel Id")));

        Select<String> reloadChannelId = getChannelIdSelect(controller.getMessage("Reload Channel Id"),
                "reloadChannelId", true);
        fieldList.add(new FormField(reloadChannelId, controller.getMessage("Reload Channel Id")));

        TextField baseDir = new TextField();
        baseDir.setId("baseDir");
        baseDir.setWidth("20em");
        // Only the exact empty value fails here, so a base directory of spaces passes, unlike the
        // identifier check, which uses isBlank.
        binder.forField(baseDir).withValidator(
                (SerializablePredicate<String>) value -> !value.equals(baseDir.getEmptyValue()) || isBulk,
                controller.getMessage("%s is required.", "Base Directory")).bind("baseDir");
        baseDir.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(baseDir, controller.getMessage("Base Directory")));

        // Every advanced field below starts visible only when isBulk is true.
        advancedFieldList = new ArrayList<FormField>();

        Checkbox recurse = new Checkbox();
        recurse.setId("recurse");
        binder.forField(recurse).bind("recurse");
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
        BshDialog beforeDialog = new BshDialog(controller.getMessage("Before Copy Script"), controller.getMessage("A bsh script that is run right before the file copy"), beforeCopyScript, controller);
        // While the script dialog is open the form's cancel shortcut is disabled, and it is
        // re-enabled when the dialog closes.
        beforeDialog.addOpenedChangeListener(event -> { formListener.getFormLayout().enableCancelShortcut(!event.isOpened()); });
        // The dialog's focus and blur listeners tie the script editor dialog to this text area.
        beforeCopyScript.addFocusListener(beforeDialog.getFocusListener());
        beforeCopyScript.addBlurListener(beforeDialog.getBlurListener());
        binder.forField(beforeCopyScript).bind("beforeCopyScript");
        beforeCopyScript.setVisible(isBulk);
        advancedFieldList.add(new FormField(beforeCopyScript, controller.getMessage("Before Copy Script")));

        TextArea afterCopyScript = new TextArea();
        afterCopyScript.setId("afterCopyScript");
        afterCopyScript.setHeight("102px");
        afterCopyScript.setWidth("20em");
        BshDialog afterDialog = new BshDialog(controller.getMessage("After Copy Script"), controller.getMessage("A bsh script that is run right after the file copy"), afterCopyScript, controller);
        afterDialog.addOpenedChangeListener(event -> { formListener.getFormLayout().enableCancelShortcut(!event.isOpened()); });
        afterCopyScript.addFocusListener(afterDialog.getFocusListener());
        afterCopyScript.addBlurListener(afterDialog.getBlurListener());
        binder.forField(afterCopyScript).bind("afterCopyScript");
        afterCopyScript.setVisible(isBulk);
        advancedFieldList.add(new FormField(afterCopyScript, controller.getMessage("After Copy Script")));
    }

    /**
     * Builds a select of channel ids for the given property, bound with a required-value validator
     * and preset to a default. It skips the config, heartbeat and system channels, then keeps
     * channels whose file sync flag is set and whose reload flag equals includeReload. Example:
     * with "fs" (file sync, no reload) and "fs_reload" (file sync, reload), false yields ["fs"]
     * and true yields ["fs_reload"].
     */
    private Select<String> getChannelIdSelect(String label, String id, boolean includeReload) {
        IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();
        List<String> channelIdList = new ArrayList<>();
        String firstChannelId = null;
        for (NodeChannel nodeChannel : configService.getNodeChannels(false)) {
            String channelId = nodeChannel.getChannelId();
            if (!channelId.equals("config") && !channelId.equals("heartbeat") &&
                    !channelId.equals("system")) {
                Channel channel = nodeChannel.getChannel();
                // Only file sync channels whose reload flag matches the requested kind
                boolean include = (channel.isFileSyncFlag());
                // Equivalent to channel.isReloadFlag() == includeReload.
                include &= (channel.isReloadFlag() && includeReload || !channel.isReloadFlag() && !includeReload);
                if (include) {
                    // The default is the first match in the service's order, not in sorted order:
                    // if the service returns "b" then "a", the list becomes ["a", "b"] but the
                    // preset value is "b".
                    if (firstChannelId == null) {
                        firstChannelId = channelId;
                    }
                    channelIdList.add(channelId);
                }
            }
        }
        // A null comparator sorts by the strings' natural order.
        channelIdList.sort(null);
        Select<String> channelIdSelect = new Select<>();
        channelIdSelect.setItems(channelIdList);
        channelIdSelect.setId(id);
        formatComboBox(channelIdSelect);
        // The id argument is used both as the component id, which saveFieldsToFileTrigger switches
        // on, and as the bean property name for binding.
        binder.forField(channelIdSelect).withValidator(
                (SerializablePredicate<String>) value -> (value != null) || isBulk,
                controller.getMessage("%s is required.", label)).bind(id);
        channelIdSelect.setRequiredIndicatorVisible(!isBulk);
        // If no channel qualifies, firstChannelId stays null, and outside bulk mode the validator
        // then rejects the empty select.
        channelIdSelect.setValue(firstChannelId);
        return channelIdSelect;
    }

    @Override
    protected void generateNewItem() {
        // Creates a template trigger with an empty id, so the identifier validator fails until the
        // user enters one.
        FileTrigger fileTrigger = new FileTrigger();
        fileTrigger.setTriggerId("");
        fileTrigger.setCreateTime(new Date());
        fileTrigger.setLastUpdateTime(new Date());
        fileTrigger.setLastUpdateBy(controller.getConsoleUser().getUserId());
        newItem = fileTrigger;
    }

    @Override
    public boolean save(boolean saveAsCopy) {
        // Runs every bound validator first; if any fails, nothing is written or saved and the
        // method returns false.
        if (binder.validate().isOk()) {
            IFileSyncService fileSyncService = controller.getSymmetricEngine().getFileSyncService();
            if (!isBulk) {
                FileTrigger fileTrigger;
                if (!newItemFlag) {
                    try {
                        // Copies all bound fields into the edited item; a ValidationException only
                        // raises a notification, and saving continues with whatever the item
                        // holds.
                        binder.writeBean(itemSet.iterator().next());
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    fileTrigger = itemSet.iterator().next();
                    fileTrigger.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    fileTrigger.setLastUpdateTime(new Date());
                    // The copy is made from the trigger stored under originalId, with the edited
                    // values as the new trigger.
                    if (saveAsCopy) {
                        fileSyncService.saveFileTriggerAsCopy(originalId, fileTrigger);
                    } else {
                        // A changed identifier is saved as a rename keyed by the old id; an
                        // unchanged one is a plain save.
                        if (originalId != null && !originalId.equals(fileTrigger.getTriggerId())) {
                            fileSyncService.renameFileTrigger(originalId, fileTrigger);
                        } else {
                            fileSyncService.saveFileTrigger(fileTrigger);
                        }
                    }
                } else {
                    try {
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    fileTrigger = newItem;
                    fileTrigger.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    fileTrigger.setLastUpdateTime(new Date());
                    // New triggers always go through a plain save, whatever saveAsCopy says.
                    fileSyncService.saveFileTrigger(fileTrigger);
                }
                addEvent(newItemFlag ? "File Capture Created" : "File Capture Modified", fileTrigger.getTriggerId());
                CloudFileSyncChecker fileSyncChecker = new CloudFileSyncChecker();
                // After saving, the trigger's base directory is passed to the cloud file sync
                // checker along with the controller.
                fileSyncChecker.checkCloudParameters(fileTrigger.getBaseDir(), controller);
            } else {
                // Bulk mode bypasses binder.writeBean, so each trigger keeps its own values except
                // for the fields the user ticked.
                for (FileTrigger fileTrigger : itemSet) {
                    saveFieldsToFileTrigger(fieldList, fileTrigger);
                    saveFieldsToFileTrigger(advancedFieldList, fileTrigger);
                    fileTrigger.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    fileTrigger.setLastUpdateTime(new Date());
                    fileSyncService.saveFileTrigger(fileTrigger);
                }
                // A single event records the set of all affected trigger ids.
                addEvent("File Capture Modified", (itemSet.stream().map(FileTrigger::getTriggerId).collect(Collectors.toSet())));
            }
            // The listener is optional; when present, it is told of the save only after every
            // trigger is stored.
            if (formListener != null) {
                formListener.formSaved();
            }
            return true;
        }
        return false;
    }

    // Applies only the fields whose bulk-edit checkbox is checked
    private void saveFieldsToFileTrigger(List<FormField> fields, FileTrigger fileTrigger) {
        // Dispatches on the component id set in initFields. Ids with no case, such as
        // "identifier", are ignored, and each cast assumes the matching component type: Checkbox
        // values are Boolean and text components are String.
        for (FormField formField : fields) {
            HasValue<?, ?> field = formField.getField();
            Checkbox checkbox = formField.getCheckbox();
            // Fields without a bulk-edit checkbox, and values that are not components, are
            // skipped.
            if (checkbox != null && checkbox.getValue() && (field instanceof Component)) {
                // A component with no id maps to "" and matches no case.
                switch (((Component)field).getId().orElse("")) {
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
                }
            }
        }
    }

    @Override
    public void delete() {
        IFileSyncService fileSyncService = controller.getSymmetricEngine().getFileSyncService();
        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
        // For each trigger, every known router is checked for a link to it. Existing links are
        // deleted before the trigger itself, and the router list is fetched again for each
        // trigger.
        for (FileTrigger fileTrigger : itemSet) {
            List<Router> routers = triggerRouterService.getRouters();
            for (Router router : routers) {
                FileTriggerRouter fileTriggerRouter = fileSyncService.getFileTriggerRouter(fileTrigger.getTriggerId(), router.getRouterId(), true);
                if (fileTriggerRouter != null) {
                    fileSyncService.deleteFileTriggerRouter(fileTriggerRouter);
                }
            }
            fileSyncService.deleteFileTrigger(fileTrigger);
        }
        // One event lists every deleted trigger id after all deletions finish.
        addEvent("File Capture Deleted", (itemSet.stream().map(FileTrigger::getTriggerId).collect(Collectors.toSet())));
        if (formListener != null) {
            formListener.formDeleted();
        }
    }

    @Override
    protected List<String> getOrderedFieldIds() {
        // These ids match the setId values given to the components in initFields and
        // getChannelIdSelect, in display order.
        List<String> orderedFields = new ArrayList<>();
        orderedFields.add("identifier");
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
        // The key field is the identifier text field, found by its component id.
        return IDENTIFIER;
    }

    @Override
    public String getHelpSectionName() {
        // Section name passed on for the form's help lookup.
        return "_file_triggers";
    }
}
