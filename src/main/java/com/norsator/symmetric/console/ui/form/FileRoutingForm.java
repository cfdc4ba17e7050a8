/*
 * Builds and saves the console form for file trigger router entries, each pairing a file capture
 * (trigger) id with a router id, plus a target directory, a conflict strategy and two flags.
 * initFields fills the choice lists from the engine's file sync, trigger router and extension
 * services and binds each widget to a bean property. save then writes one existing item, one new
 * item, or, in bulk mode, only the ticked fields of every selected item. The original trigger and
 * router ids captured in initFields let save tell a key change from a plain update, so initFields
 * must run before save.
 */
package com.norsator.symmetric.console.ui.form;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.file.CloudFileSyncChecker;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.norsator.symmetric.file.IFileConflictResolver;
import org.norsator.symmetric.model.FileConflictStrategy;
import org.norsator.symmetric.model.FileTrigger;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.IFileSyncService;
import org.norsator.vaadin.ui.common.CommonUiUtils;

/**
 * This form is used to add or edit file router relationships.
 */
public class FileRoutingForm extends AbstractForm<FileTriggerRouter> {
    
    private static final long serialVersionUID = 1L;
    /**
     * Shared by the trigger select, getKeyId and the ordered field list, so all three name the
     * same field.
     */
    private static final String CAPTURE_ID = "captureId";
    /**
     * Key of the edited item as loaded. It is set only when a single existing item is edited and
     * stays null for new or bulk forms, which keeps save off the rename branch.
     */
    private String originalTriggerId;
    private String originalRouterId;

    public FileRoutingForm(IUIController controller, Set<FileTriggerRouter> itemSet,
            boolean newItemFlag, boolean deleteFlag) {
        super(controller, itemSet, newItemFlag, deleteFlag);
    }

    @Override
    public void initFields() {

        // Snapshot the key before the binder can overwrite it; both calls read the first element
        // of the set through a fresh iterator.
        if (!newItemFlag && !isBulk) {
            originalTriggerId = itemSet.iterator().next().getTriggerId();
            originalRouterId = itemSet.iterator().next().getRouterId();
        }

        binder = new Binder<FileTriggerRouter>(FileTriggerRouter.class);

        // The choices are the ids of the file triggers the file sync service returns when the form
        // is built.
        List<String> triggerIds = new ArrayList<>();
        for (FileTrigger trigger : controller.getSymmetricEngine().getFileSyncService()
                .getFileTriggers()) {
            triggerIds.add(trigger.getTriggerId());
        }
        final Select<String> triggerId = new Select<>();
        triggerId.setItems(triggerIds);
        triggerId.setId(CAPTURE_ID);
        formatComboBox(triggerId);

        // Required only outside bulk mode; in bulk mode null passes because the key fields are
        // left out of the ordered field list there.
        binder.forField(triggerId)
                .withValidator(value -> value != null || isBulk,
                        controller.getMessage("%s is required.", "File Capture"))
                .bind("triggerId");
        triggerId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(triggerId, controller.getMessage("File Capture")));
        
        List<String> routerIds = new ArrayList<>();
        for (Router router : controller.getSymmetricEngine()
                .getTriggerRouterService().getRouters()) {
            routerIds.add(router.getRouterId());
        }
        final Select<String> routerId = new Select<>();
        routerId.setItems(routerIds);
        routerId.setId("routerId");
        formatComboBox(routerId);
        
        binder.forField(routerId)
                .withValidator(value -> value != null || isBulk,
                        controller.getMessage("%s is required.", "Routers"))
                .bind("routerId");
        routerId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(routerId, controller.getMessage("Routers")));

        final TextField targetBaseDir = new TextField();
        targetBaseDir.setId("targetBaseDir");
        targetBaseDir.setClassName("input-long");
        // Compares against the text field's empty value instead of null, so an empty string fails
        // outside bulk mode, while text made only of spaces still passes.
        binder.forField(targetBaseDir)
                .withValidator(value -> !value.equals(targetBaseDir.getEmptyValue()) || isBulk,
                        controller.getMessage("%s is required.", "Target Base Directory"))
                .bind("targetBaseDir");
        targetBaseDir.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(targetBaseDir,
                controller.getMessage("Target Base Directory")));
        
        // Built-in strategy names come first, in enum order, followed by the names of any
        // IFileConflictResolver extensions. A resolver whose name matches an enum name would
        // appear twice. Either kind is stored as the plain string property conflictStrategyString.
        List<String> conflictStrategies = new ArrayList<>();
        for (FileConflictStrategy conflictStrategy : FileConflictStrategy.values()) {
            conflictStrategies.add(conflictStrategy.name());
        }
        for (IFileConflictResolver conflictResolver : controller.getSymmetricEngine()
                .getExtensionService().getExtensionPointList(IFileConflictResolver.class)) {
            conflictStrategies.add(conflictResolver.getName());
        }
        
        final Select<String> conflictStrategyString = new Select<>();
        conflictStrategyString.setItems(conflictStrategies);
        conflictStrategyString.setId("conflictStrategyString");
        formatComboBox(conflictStrategyString);
        binder.forField(conflictStrategyString)
                .withValidator(value -> value != null || isBulk,
                        controller.getMessage("%s is required.", "Conflict Strategy"))
                .bind("conflictStrategyString");
        conflictStrategyString.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(conflictStrategyString,
                controller.getMessage("Conflict Strategy")));

        // The checkboxes have no validator, so they never block a save.
        final Checkbox initialLoadEnabled = new Checkbox();
        initialLoadEnabled.setId("initialLoadEnabled");
        binder.forField(initialLoadEnabled)
                .bind("initialLoadEnabled");
        fieldList.add(new FormField(initialLoadEnabled, controller.getMessage("Initial Load Enabled")));

        final Checkbox enabled = new Checkbox();
        enabled.setId("enabled");
        binder.forField(enabled)
                .bind("enabled");
        fieldList.add(new FormField(enabled, controller.getMessage("Enabled")));
    }

    @Override
    protected void generateNewItem() {
        // Seeds a fresh bean with creation and update times and the current console user; the
        // binder fills in the form values during save.
        FileTriggerRouter triggerRouter = new FileTriggerRouter();
        triggerRouter.setCreateTime(new Date());
        triggerRouter.setLastUpdateTime(new Date());
        triggerRouter.setLastUpdateBy(controller.getConsoleUser().getUserId());
        newItem = triggerRouter;
    }

    @Override
    public boolean save(boolean saveAsCopy) {
        // When any bound validator fails, nothing is written or saved and the method returns
        // false.
        if (binder.validate().isOk()) {
            IFileSyncService fileSyncService = controller.getSymmetricEngine().getFileSyncService();

            FileTriggerRouter fileTriggerRouter;
            if (!isBulk) {
                if (!newItemFlag) {
                    try {
                        // The existing bean is edited in place, so the object held in itemSet
                        // carries the new values after this call.
                        binder.writeBean(itemSet.iterator().next());
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    fileTriggerRouter = itemSet.iterator().next();
                    fileTriggerRouter.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    fileTriggerRouter.setLastUpdateTime(new Date());
                    // A changed trigger or router id means the key changed, so the service is
                    // given the original pair along with the updated bean. Example: editing
                    // doc/to-cloud to doc/to-store takes the rename branch, while changing only
                    // the target directory takes the save branch.
                    if (originalRouterId != null && originalTriggerId != null
                            && (!originalTriggerId.equals(fileTriggerRouter.getTriggerId()) ||
                                    !originalRouterId.equals(fileTriggerRouter.getRouterId()))) {
                        
                        fileSyncService.renameFileTriggerRouter(
                                originalTriggerId, originalRouterId, fileTriggerRouter);
                    } else {
                        fileSyncService.saveFileTriggerRouter(fileTriggerRouter);
                    }
                } else {
                    try {
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    fileTriggerRouter = newItem;
                    fileTriggerRouter.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    fileTriggerRouter.setLastUpdateTime(new Date());
                    fileSyncService.saveFileTriggerRouter(fileTriggerRouter);
                }
                // The event detail is the key, written as triggerId:routerId.
                addEvent(newItemFlag ? "File Routing Created" : "File Routing Modified",
                        fileTriggerRouter.getTriggerId() + ":" +
                        fileTriggerRouter.getRouterId());
                // The cloud parameter check runs on the saved target directory only for single
                // edits; bulk edits skip it even when targetBaseDir was changed.
                CloudFileSyncChecker fileSyncChecker = new CloudFileSyncChecker();
                fileSyncChecker.checkCloudParameters(fileTriggerRouter.getTargetBaseDir(), controller);
            } else {
                // Each selected item receives only the values whose row checkbox is ticked,
                // matched by component id. The trigger and router selects have no case in the
                // switch, so bulk edits never change keys.
                for (FileTriggerRouter editedRouter : itemSet) {
                    for (FormField formField : fieldList) {
                        HasValue<?, ?> field = formField.getField();
                        Checkbox checkbox = formField.getCheckbox();
                        // The instanceof test guards the cast that reads the component id; a
                        // missing id maps to the empty string, which matches no case.
                        if (checkbox != null && checkbox.getValue() && field instanceof Component) {
                            switch(((Component) field).getId().orElse("")) {
                            case "targetBaseDir":
                                editedRouter
                                        .setTargetBaseDir((String) field.getValue()); break;
                            case "conflictStrategyString":
                                editedRouter.setConflictStrategyString(
                                        (String) field.getValue()); break;
                            case "initialLoadEnabled":
                                editedRouter
                                        .setInitialLoadEnabled((Boolean) field.getValue()); break;
                            case "enabled":
                                editedRouter
                                        .setEnabled((Boolean) field.getValue()); break;
                            }
                        }
                    }
                    // Audit fields are stamped and every item is saved, even when no checkbox was
                    // ticked.
                    editedRouter.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    editedRouter.setLastUpdateTime(new Date());
                    fileSyncService.saveFileTriggerRouter(editedRouter);
                }
                // Records one event for the whole batch, with the keys collected into a set.
                addEvent("File Routing Modified", itemSet.stream()
                        .map(item -> item.getTriggerId() + ":" + item.getRouterId())
                        .collect(Collectors.toSet()));
            }

            // A listener may not be attached, so the null check is needed before notifying it.
            if (formListener != null) {
                formListener.formSaved();
            }
            return true;
        }
        return false;
    }

    @Override
    public void delete() {
        IFileSyncService fileSyncService = controller.getSymmetricEngine().getFileSyncService();
        // Deletes each selected item through the file sync service, then records a single event
        // that lists all of their keys.
        for (FileTriggerRouter fileTriggerRouter : itemSet) {
            fileSyncService.deleteFileTriggerRouter(fileTriggerRouter);
        }
        addEvent("File Routing Deleted", itemSet.stream()
                .map(item -> item.getTriggerId() + ":" + item.getRouterId())
                .collect(Collectors.toSet()));
        
        if (formListener != null) {
            formListener.formDeleted();
        }

    }

    @Override
    protected List<String> getOrderedFieldIds() {
        List<String> orderedFields = new ArrayList<>();
        // Bulk forms leave out the two key fields, so only the four shared properties can be
        // edited in bulk.
        if (!isBulk) {
            orderedFields.add(CAPTURE_ID);
            orderedFields.add("routerId");
        }
        orderedFields.add("targetBaseDir");
        orderedFields.add("conflictStrategyString");
        orderedFields.add("initialLoadEnabled");
        orderedFields.add("enabled");
        return orderedFields;
    }

    @Override
    public String getKeyId() {
        // The capture select serves as the form's key field.
        return CAPTURE_ID;
    }

    @Override
    public String getHelpSectionName() {
        return "_file_routing";
    }

}
