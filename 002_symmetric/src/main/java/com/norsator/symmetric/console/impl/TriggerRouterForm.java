/*
 * Edit form for table routing entries, each pairing a trigger with a router and carrying
 * initial-load settings, working on one new item, one existing item or a bulk set of items.
 * initFields builds a Binder over the fields and, for a single existing item, records its original
 * trigger and router ids. save either writes the binder into that one item or, in bulk mode,
 * copies only checkbox-marked field values into every selected item; the persistence then runs in
 * a progress dialog through saveTriggerRouters. delete removes each selected entry the same way.
 * Both paths resync triggers only when the auto-sync parameter is off, and only for entries whose
 * router link starts at this node's group.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.common.ConfirmDialog;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.data.converter.StringToIntegerConverter;
import com.vaadin.flow.function.SerializablePredicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;

@SuppressWarnings("serial")
public class TriggerRouterForm extends AbstractEditForm<TriggerRouter> {

    private static final long serialVersionUID = 1L;

    /**
     * Set only when editing a single existing item. saveTriggerRouters deletes the row keyed by
     * this pair before saving, so changing the trigger or router replaces the entry rather than
     * leaving the old one. They stay null for new items and bulk edits, so no delete happens then.
     */
    String oldTriggerId;
    String oldRouterId;

    public TriggerRouterForm(ConsoleController controller, Set<TriggerRouter> itemSet, boolean newItemFlag) {
        super(controller, itemSet, newItemFlag);
    }

    /**
     * Builds every field and binds it to the TriggerRouter property with the same name. The
     * triggerId and routerId fields go in fieldList and the rest in advancedFieldList. The isBulk
     * and newItemFlag values decide visibility, required markers and the initial-load toggle.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void initFields() {
        if (!newItemFlag && !isBulk) {
            // Outside bulk mode an existing edit has exactly one item in itemSet, and its ids are
            // captured here before the binder can change them.
            TriggerRouter triggerRouter = itemSet.iterator().next();
            oldTriggerId = triggerRouter.getTriggerId();
            oldRouterId = triggerRouter.getRouterId();
        }

        binder = new Binder<TriggerRouter>(TriggerRouter.class);

        List<String> triggerIdList = new ArrayList<>();
        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
        // The trigger choices are every trigger id the routing service knows.
        for (Trigger trigger : triggerRouterService.getTriggers()) {
            triggerIdList.add(trigger.getTriggerId());
        }
        Select<String> triggerId = new Select<>(triggerIdList.toArray(new String[triggerIdList.size()]));
        triggerId.setId("triggerId");
        formatComboBox(triggerId);
        triggerId.setClassName("input-long");
        // A null selection is rejected only outside bulk mode; in bulk mode the field may stay
        // empty.
        binder.forField(triggerId).withValidator((SerializablePredicate<String> & Serializable) s -> {
            return s != null || isBulk;
        }, controller.getMessage("%s is required.", "Trigger")).bind("triggerId");
        triggerId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(triggerId, controller.getMessage("Trigger")));

        List<String> routerIdList = new ArrayList<>();
        String firstRouterId = null;
        for (Router router : triggerRouterService.getRouters()) {
            routerIdList.add(router.getRouterId());
            // Keeps the first router returned so the selector starts with a choice; it stays null
            // when the service has no routers.
            if (firstRouterId == null) {
                firstRouterId = router.getRouterId();
            }
        }
        Select<String> routerId = new Select<>(routerIdList.toArray(new String[routerIdList.size()]));
        routerId.setId("routerId");
        formatComboBox(routerId);
        routerId.setClassName("input-long");
        binder.forField(routerId).withValidator((SerializablePredicate<String> & Serializable) s -> {
            return s != null || isBulk;
        }, controller.getMessage("%s is required.", "Router")).bind("routerId");
        // If a change would move the selection to a value outside the list (such as clearing it)
        // while the old value was valid, the old value is restored. A form that begins with no
        // valid selection is therefore never forced back to one.
        routerId.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> & Serializable) e -> {
            // Disallow the deselection of an item by going back to previous selection
            if (!routerIdList.contains(e.getValue()) && routerIdList.contains(e.getOldValue())) {
                routerId.setValue(e.getOldValue());
            }
        });
        // Default selection; with no routers this sets null and the required validator will fail
        // outside bulk mode.
        routerId.setValue(firstRouterId);
        routerId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(routerId, controller.getMessage("Router")));

        TextArea initialLoadSelect = new TextArea();
        initialLoadSelect.setId("initialLoadSelect");
        initialLoadSelect.setWidth("80%");
        initialLoadSelect.setHeight("124px");
        binder.forField(initialLoadSelect).bind("initialLoadSelect");
        fieldList.add(new FormField(initialLoadSelect, controller.getMessage("Initial Load Select")));

        advancedFieldList = new ArrayList<>();
        TextArea initialLoadDeleteStmt = new TextArea();
        initialLoadDeleteStmt.setId("initialLoadDeleteStmt");
        initialLoadDeleteStmt.setWidth("80%");
        initialLoadDeleteStmt.setHeight("124px");
        binder.forField(initialLoadDeleteStmt).bind("initialLoadDeleteStmt");
        // Shown only in bulk mode.
        initialLoadDeleteStmt.setVisible(isBulk);
        advancedFieldList.add(new FormField(initialLoadDeleteStmt, controller.getMessage("Initial Load Delete")));

        TextField initialLoadOrder = new TextField();
        initialLoadOrder.setWidth("8em");
        if (isBulk) {
            initialLoadOrder.getStyle().set("padding-left", "16px");
        }
        initialLoadOrder.setId("initialLoadOrder");
        // The text is parsed to an Integer. Non-numeric input fails with the "must be an integer"
        // message, and empty input becomes null, which the next validator rejects unless in bulk
        // mode.
        binder.forField(initialLoadOrder)
                .withConverter(
                        new StringToIntegerConverter(controller.getMessage("Initial Load Order must be an integer")))
                .withValidator((SerializablePredicate<Integer> & Serializable) s -> {
                    return s != null || isBulk;
                }, controller.getMessage("%s is required.", "Initial Load Order"))
                .bind("initialLoadOrder");
        initialLoadOrder.setRequiredIndicatorVisible(!isBulk);
        // A stored order of -1 marks the entry as not loaded initially. New and bulk forms always
        // start enabled. For example, an existing item with order -1 starts with the checkbox
        // cleared and the order field disabled, while order 10 starts enabled.
        boolean isInitialLoadOrderSet = newItemFlag || isBulk
                || itemSet.iterator().next().getInitialLoadOrder() > -1;
        initialLoadOrder.setEnabled(isInitialLoadOrderSet);
        Checkbox enabledForInitialLoad = new Checkbox(controller.getMessage("Enabled for initial load"));
        enabledForInitialLoad.setValue(isInitialLoadOrderSet);
        enabledForInitialLoad.addValueChangeListener(
                (HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Checkbox, Boolean>> & Serializable) e -> {
                    // Re-enabling swaps the -1 marker for a default of 50, so checking the box
                    // never leaves the disabled marker in place. Clearing the box writes -1 back.
                    if (e.getValue()) {
                        initialLoadOrder.setEnabled(true);
                        String initialLoadOrderValue = initialLoadOrder.getValue();
                        if (initialLoadOrderValue != null && initialLoadOrderValue.equals("-1")) {
                            initialLoadOrder.setValue("50");
                        }
                    } else {
                        initialLoadOrder.setEnabled(false);
                        initialLoadOrder.setValue("-1");
                    }
                });
        // The checkbox is attached to the FormField so that bulk saves copy the order only when it
        // is checked.
        advancedFieldList.add(
                new FormField(initialLoadOrder, controller.getMessage("Initial Load Order"), enabledForInitialLoad));

        Checkbox enabled = new Checkbox();
        enabled.setId("enabled");
        binder.forField(enabled).bind("enabled");
        enabled.setVisible(isBulk);
        advancedFieldList.add(new FormField(enabled, controller.getMessage("Enabled")));

        Checkbox pingBackEnabled = new Checkbox();
        pingBackEnabled.setId("pingBackEnabled");
        binder.forField(pingBackEnabled).bind("pingBackEnabled");
        pingBackEnabled.setVisible(isBulk);
        advancedFieldList.add(new FormField(pingBackEnabled, controller.getMessage("Ping Back Enabled")));
    }

    @Override
    protected void generateNewItem() {
        // New items are stamped with the current time for both create and update, and with the
        // console user as updater.
        newItem = new TriggerRouter();
        newItem.setCreateTime(new Date());
        newItem.setLastUpdateTime(new Date());
        newItem.setLastUpdateBy(controller.getConsoleUser().getUserId());
    }

    @Override
    public boolean save() {
        // Nothing is written unless every binding validates; an invalid form returns false.
        if (binder.validate().isOk()) {
            if (!isBulk) {
                TriggerRouter triggerRouter;
                if (!newItemFlag) {
                    try {
                        // A write failure only shows a notification; the item is still saved below
                        // with whatever the binder managed to write.
                        binder.writeBean(itemSet.iterator().next());
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    triggerRouter = itemSet.iterator().next();
                } else {
                    try {
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    triggerRouter = newItem;
                }
                // Confirm that this will disable routing
                if (!triggerRouter.isEnabled()) {
                    ConfirmDialog.show(UI.getCurrent(),
                            controller.getMessage("Disable Table Routing?"),
                            controller.getMessage(
                                    "Disabled table routing means that changes will no longer be captured or routed for this trigger/router combination.  Are you sure it should be disabled?"),
                            controller.getMessage("Yes"),
                            controller.getMessage("No"),
                            new ConfirmDialog.ConfirmCloseListener() {
                                private static final long serialVersionUID = 1L;

                                @Override
                                public void onClose(ConfirmDialog dialog) {
                                    if (dialog.isConfirmed()) {
                                        saveTriggerRouters(Collections.singleton(triggerRouter));
                                        if (formListener != null) {
                                            formListener.closeForm(true);
                                        }
                                    }
                                }
                            }, (opened) -> formListener.getFormLayout().enableCancelShortcut(!opened));
                    return false;
                }

                saveTriggerRouters(Collections.singleton(triggerRouter));
            } else {
                // In bulk mode the binder is not written. Each item gets only the field values
                // whose checkbox is checked, from both field lists, and then all items are saved
                // together.
                for (TriggerRouter triggerRouter : itemSet) {
                    saveFieldsToTriggerRouter(fieldList, triggerRouter);
                    saveFieldsToTriggerRouter(advancedFieldList, triggerRouter);
                }
                saveTriggerRouters(itemSet);
            }
            return true;
        }
        return false;
    }

    /**
     * Selects the property to set by the field component's id. A field without a checkbox, with
     * its checkbox cleared, or not a Component is skipped. A missing id maps to "" and matches no
     * case.
     */
    private void saveFieldsToTriggerRouter(List<FormField> fields, TriggerRouter triggerRouter) {
        for (FormField formField : fields) {
            HasValue<?, ?> field = formField.getField();
            Checkbox checkbox = formField.getCheckbox();
            if (checkbox != null && checkbox.getValue() && field instanceof Component) {
                switch ((String) ((Component) field).getId().orElse("")) {
                    case "initialLoadSelect":
                        triggerRouter.setInitialLoadSelect((String) field.getValue());
                        break;
                    case "initialLoadDeleteStmt":
                        triggerRouter.setInitialLoadDeleteStmt((String) field.getValue());
                        break;
                    case "initialLoadOrder":
                        // The raw text is trimmed before parsing, so " 20 " sets 20. Blank or null
                        // text leaves the item's current order unchanged.
                        String initialLoadOrderText = (String) field.getValue();
                        if (initialLoadOrderText != null && !initialLoadOrderText.trim().isEmpty()) {
                            triggerRouter.setInitialLoadOrder(Integer.parseInt(initialLoadOrderText.trim()));
                        }
                        break;
                    case "enabled":
                        triggerRouter.setEnabled((Boolean) field.getValue());
                        break;
                    case "pingBackEnabled":
                        triggerRouter.setPingBackEnabled((Boolean) field.getValue());
                        break;
                }
            }
        }
    }

    /**
     * doWork runs the saves through InProgressDialog with the background refresher service; doUI
     * then tells the listener the form was saved.
     */
    private void saveTriggerRouters(Set<TriggerRouter> triggerRouters) {
        InProgressDialog<Object> dialog = new InProgressDialog<>(
                "Saving Table Routing...", new InProgressDialog.InProgressWorker<Object>() {
                    @Override
                    public Object doWork() {
                        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine()
                                .getTriggerRouterService();
                        // Triggers are synced here only when the auto-sync-after-config-change
                        // parameter is off.
                        boolean syncTriggers = !controller.getSymmetricEngine().getParameterService()
                                .is("auto.sync.triggers.after.config.change");
                        Set<Trigger> savedTriggers = new HashSet<>();
                        String myGroupId = controller.getSymmetricEngine().getParameterService().getNodeGroupId();
                        // Removes the entry under its original key before saving, for single
                        // existing edits only.
                        if (oldTriggerId != null && oldRouterId != null) {
                            triggerRouterService.deleteTriggerRouter(oldTriggerId, oldRouterId);
                        }
                        for (TriggerRouter triggerRouter : triggerRouters) {
                            // Each item is stamped with the current user and time just before it
                            // is saved.
                            triggerRouter.setLastUpdateBy(controller.getConsoleUser().getUserId());
                            triggerRouter.setLastUpdateTime(new Date());
                            triggerRouterService.saveTriggerRouter(triggerRouter, true);
                            // Only triggers whose router link starts from this node's group are
                            // collected. The Set keeps one copy of a trigger that appears in
                            // several entries, so it is synced once.
                            if (syncTriggers
                                    && myGroupId.equals(triggerRouter.getRouter().getNodeGroupLink().getSourceNodeGroupId())) {
                                savedTriggers.add(triggerRouter.getTrigger());
                            }
                        }
                        // The cache is cleared after all saves and before any trigger sync.
                        triggerRouterService.clearCache();
                        if (syncTriggers && savedTriggers.size() > 0) {
                            triggerRouterService.syncTriggers(new ArrayList<>(savedTriggers), null, false, true);
                        }
                        // Records one event with the set of the saved entries' string forms,
                        // labelled as created or modified by newItemFlag.
                        addEvent(newItemFlag ? "Table Routing Created" : "Table Routing Modified",
                                triggerRouters.stream().map(TriggerRouter::toString).collect(Collectors.toSet()));
                        return null;
                    }

                    @Override
                    public void doUI(Object data) {
                        if (formListener != null) {
                            formListener.formSaved();
                        }
                    }
                }, controller.getBackgroundRefresherService());
        dialog.show();
    }

    /**
     * Deletes every entry in itemSet inside a progress dialog. It uses the same trigger-sync rule
     * as saving but does not clear the cache, and it tells the listener through formDeleted.
     */
    @Override
    public void delete() {
        InProgressDialog<Object> dialog = new InProgressDialog<>(
                "Deleting Table Routing...", new InProgressDialog.InProgressWorker<Object>() {
                    @Override
                    public Object doWork() {
                        boolean syncTriggers = !controller.getSymmetricEngine().getParameterService()
                                .is("auto.sync.triggers.after.config.change");
                        Set<Trigger> savedTriggers = new HashSet<>();
                        String myGroupId = controller.getSymmetricEngine().getParameterService().getNodeGroupId();
                        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine()
                                .getTriggerRouterService();
                        for (TriggerRouter triggerRouter : itemSet) {
                            triggerRouterService.deleteTriggerRouter(triggerRouter);
                            if (syncTriggers
                                    && myGroupId.equals(triggerRouter.getRouter().getNodeGroupLink().getSourceNodeGroupId())) {
                                savedTriggers.add(triggerRouter.getTrigger());
                            }
                        }
                        if (syncTriggers && savedTriggers.size() > 0) {
                            triggerRouterService.syncTriggers(new ArrayList<>(savedTriggers), null, false, true);
                        }
                        addEvent("Table Routing Deleted",
                                itemSet.stream().map(TriggerRouter::toString).collect(Collectors.toSet()));
                        return null;
                    }

                    @Override
                    public void doUI(Object data) {
                        if (formListener != null) {
                            formListener.formDeleted();
                        }
                    }
                }, controller.getBackgroundRefresherService());
        dialog.show();
    }

    @Override
    protected List<String> getOrderedFieldIds() {
        List<String> orderedFields = new ArrayList<>();
        if (!isBulk) {
            orderedFields.add("triggerId");
            orderedFields.add("routerId");
        } else {
            orderedFields.add("initialLoadOrder");
        }
        orderedFields.add("initialLoadSelect");
        orderedFields.add("initialLoadDeleteStmt");
        if (!isBulk) {
            orderedFields.add("initialLoadOrder");
            orderedFields.add("enabled");
        }
        orderedFields.add("pingBackEnabled");
        if (isBulk) {
            orderedFields.add("enabled");
        }
        return orderedFields;
    }

    /**
     * Identifies the trigger id field as this form's key field.
     */
    @Override
    public String getKeyId() {
        return "triggerId";
    }

    /**
     * Name of the help section linked from this form.
     */
    @Override
    public String getHelpSectionName() {
        return "_table_routing";
    }
}
