/*
 * Builds and drives a Vaadin form for records that link a file trigger to a router, editing one
 * link (new or existing) or a bulk set. initFields fills the trigger, router and conflict strategy
 * choices from engine services, binds each input to a FileTriggerRouter property and adds it to
 * fieldList. save validates, then either writes the bound values into one bean or copies ticked
 * fields onto every selected bean, stamping user and time before each call to the file sync
 * service. Bulk saves never change the trigger or router, since neither the bulk field order nor
 * the bulk copy includes them; delete removes each selected link, and save and delete log events
 * keyed by trigger and router ids.
 */
package com.norsator.symmetric.console.impl;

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
import com.norsator.symmetric.console.ui.common.ConsoleController;

public class FileTriggerRouterEditForm extends AbstractEditForm<FileTriggerRouter> {

    private static final long serialVersionUID = 1L;

    public FileTriggerRouterEditForm(ConsoleController controller, Set<FileTriggerRouter> itemSet, boolean newItemFlag) {
        super(controller, itemSet, newItemFlag);
    }

    @Override
    public void initFields() {

        // Properties are bound by name, so each string given to bind must name a FileTriggerRouter
        // property.
        binder = new Binder<FileTriggerRouter>(FileTriggerRouter.class);

        // Only trigger ids defined in the file sync service can be picked; with none defined the
        // select offers no options, and the required check fails outside bulk mode.
        List<String> triggerIds = new ArrayList<String>();
        for (FileTrigger trigger : controller.getSymmetricEngine().getFileSyncService().getFileTriggers()) {
            triggerIds.add(trigger.getTriggerId());
        }
        Select<String> triggerId = new Select<String>(triggerIds.toArray(new String[triggerIds.size()]));
        triggerId.setId("triggerId");
        formatComboBox(triggerId);
        triggerId.setClassName("input-long");
        // The || isBulk term lets each validator in this form pass in bulk mode, where blank
        // fields are allowed.
        binder.forField(triggerId).withValidator(
            (SerializablePredicate<String> & Serializable) field -> field != null || isBulk, controller.getMessage("%s is required.", "File Triggers")).bind(
            "triggerId");
        triggerId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(triggerId, controller.getMessage("File Triggers")));

        // Router ids come from the trigger router service, so a file trigger can be linked to any
        // router defined there.
        List<String> routerIds = new ArrayList<String>();
        for (Router router : controller.getSymmetricEngine().getTriggerRouterService().getRouters()) {
            routerIds.add(router.getRouterId());
        }
        Select<String> routerId = new Select<String>(routerIds.toArray(new String[routerIds.size()]));
        routerId.setId("routerId");
        formatComboBox(routerId);
        routerId.setClassName("input-long");
        binder.forField(routerId).withValidator(
            (SerializablePredicate<String> & Serializable) field -> field != null || isBulk, controller.getMessage("%s is required.", "Routers")).bind(
            "routerId");
        routerId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(routerId, controller.getMessage("Routers")));
        
        TextField targetBaseDir = new TextField();
        targetBaseDir.setId("targetBaseDir");
        targetBaseDir.setClassName("input-long");
        // A TextField's empty value is the empty string, so a blank directory is rejected outside
        // bulk mode.
        binder.forField(targetBaseDir).withValidator(
            (SerializablePredicate<String> & Serializable) field -> !field.equals(targetBaseDir.getEmptyValue()) || isBulk, controller.getMessage("%s is required.", "Target Base Directory")).
            bind("targetBaseDir");
        targetBaseDir.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(targetBaseDir, controller.getMessage("Target Base Directory")));
        
        // Built-in strategy names come first, in enum order, followed by the name of each
        // registered IFileConflictResolver extension; both kinds are stored as plain strings
        // through conflictStrategyString.
        List<String> conflictStrategies = new ArrayList<String>();
        for (FileConflictStrategy conflictStrategy : FileConflictStrategy.values()) {
            conflictStrategies.add(conflictStrategy.name());
        }
        for (IFileConflictResolver conflictResolver : controller.getSymmetricEngine().getExtensionService().getExtensionPointList(IFileConflictResolver.class)) {
            conflictStrategies.add(conflictResolver.getName());
        }
        Select<String> conflictStrategyString = new Select<String>(conflictStrategies.toArray(new String[conflictStrategies.size()]));
        conflictStrategyString.setId("conflictStrategyString");
        formatComboBox(conflictStrategyString);   
        conflictStrategyString.setClassName("input-long");
        binder.forField(conflictStrategyString).withValidator(
            (SerializablePredicate<String> & Serializable) field -> field != null || isBulk, controller.getMessage("%s is required.", "Conflict Strategy")).
            bind("conflictStrategyString");
        conflictStrategyString.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(conflictStrategyString, controller.getMessage("Conflict Strategy")));


        Checkbox initialLoadEnabled = new Checkbox();
        initialLoadEnabled.setId("initialLoadEnabled");
        // Checkboxes need no validator, as they always hold true or false.
        binder.forField(initialLoadEnabled).bind("initialLoadEnabled");
        fieldList.add(new FormField(initialLoadEnabled, controller.getMessage("Initial Load Enabled")));

        Checkbox enabled = new Checkbox();
        enabled.setId("enabled");
        binder.forField(enabled).bind("enabled");
        fieldList.add(new FormField(enabled, controller.getMessage("Enabled")));

    }

    @Override
    protected void generateNewItem() {
        // A new link starts with creation and update times set to now and the current user as
        // updater; save later overwrites the update user and time again.
        FileTriggerRouter triggerRouter = new FileTriggerRouter();
        triggerRouter.setCreateTime(new Date());
        triggerRouter.setLastUpdateTime(new Date());
        triggerRouter.setLastUpdateBy(controller.getConsoleUser().getUserId());
        newItem = triggerRouter;
    }

    @Override
    public boolean save() {

        boolean success = false;

        // A failed validation skips all writes and returns false.
        if (binder.validate().isOk()) {

            IFileSyncService fileSyncService = controller.getSymmetricEngine().getFileSyncService();

            if (!isBulk) {
                FileTriggerRouter fileTriggerRouter = null;
                // Editing writes the bound values straight into the first selected item, while a
                // new link uses newItem from generateNewItem.
                if (!newItemFlag) {
                    try {
                        binder.writeBean(itemSet.iterator().next());
                    } catch (ValidationException e) {
                        // A failed write only shows a notification; the bean is still stamped and
                        // saved below.
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    fileTriggerRouter = itemSet.iterator().next();
                } else {
                    try {
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    fileTriggerRouter = newItem;
                }
                // Update user and time are refreshed on every save, so the stored record reflects
                // this edit.
                fileTriggerRouter.setLastUpdateBy(controller.getConsoleUser().getUserId());
                fileTriggerRouter.setLastUpdateTime(new Date());
                fileSyncService.saveFileTriggerRouter(fileTriggerRouter);
                
                // The event key joins trigger and router ids with a colon; for example, trigger
                // "t1" and router "r1" give "t1:r1".
                addEvent(newItemFlag ? "File Routing Created" : "File Routing Modified", fileTriggerRouter.getTriggerId() + ":" + fileTriggerRouter.getRouterId());

            } else { // Bulk update

                // Only ticked fields are copied to each item, but every item is stamped and saved
                // even when nothing was ticked.
                for (FileTriggerRouter fileTriggerRouter : itemSet) {
                    for (FormField formField : fieldList) {
                        HasValue<?, ?> field = formField.getField();
                        Checkbox checkbox = formField.getCheckbox();
                        if (checkbox != null && checkbox.getValue() && field instanceof Component) {
                            // triggerId and routerId have no case, so a bulk edit never changes
                            // which trigger or router an item links; unmatched or missing ids are
                            // skipped.
                            switch ((String) ((Component) field).getId().orElse("")) {
                            case "targetBaseDir":
                                fileTriggerRouter.setTargetBaseDir((String) field.getValue());
                                break;
                            case "conflictStrategyString":
                                fileTriggerRouter.setConflictStrategyString((String) field.getValue());
                                break;
                            case "initialLoadEnabled":
                                fileTriggerRouter.setInitialLoadEnabled((Boolean) field.getValue());
                                break;
                            case "enabled":
                                fileTriggerRouter.setEnabled((Boolean) field.getValue());
                                break;
                            }
                        }
                    }
                    fileTriggerRouter.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    fileTriggerRouter.setLastUpdateTime(new Date());
                    fileSyncService.saveFileTriggerRouter(fileTriggerRouter);

                }
                // One event covers the batch, with each item keyed the same way as in single-item
                // saves.
                addEvent("File Routing Modified", itemSet.stream().
                               map(i -> i.getTriggerId() + ":" + i.getRouterId()).collect(Collectors.toSet()));
            }
            success = true;
            if (formListener != null) {
                formListener.formSaved();
            }
        }

        return success;

    }

    @Override
    public void delete() {

        IFileSyncService fileSyncService = controller.getSymmetricEngine().getFileSyncService();

        // Each whole object is passed to the service rather than a single id.
        for (FileTriggerRouter fileTriggerRouter : itemSet) {
            fileSyncService.deleteFileTriggerRouter(fileTriggerRouter);
        }
        addEvent("File Routing Deleted", itemSet.stream().
                       map(i -> i.getTriggerId() + ":" + i.getRouterId()).collect(Collectors.toSet()));
        if (formListener != null) {
            formListener.formDeleted();
        }
    }

    @Override
    protected List<String> getOrderedFieldIds() {
        List<String> orderedFields = new ArrayList<String>();
        // In bulk mode the trigger and router fields are left out, matching save, whose bulk copy
        // has no case for them.
        if (!isBulk) {
            orderedFields.add("triggerId");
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
        // The trigger id field serves as the key field, although events identify a link by trigger
        // and router ids together.
        return "triggerId";
    }

    @Override
    public String getHelpSectionName() {
        return "_file_routing";
    }
}
