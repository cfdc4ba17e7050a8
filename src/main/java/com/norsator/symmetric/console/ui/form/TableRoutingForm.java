/*
 * Edits, creates, bulk-edits and deletes table routings, each a TriggerRouter pairing a table
 * capture with a router, through a Vaadin form. initFields builds the fields and binds them by
 * property name to a Binder, relaxing required checks when isBulk is set. save either writes the
 * binder into one TriggerRouter or copies only the checkbox-ticked fields onto every selected row,
 * then hands the set to saveTriggerRouters. That method and delete do their service calls in an
 * InProgressDialog worker, which also syncs triggers and records a lock failure for doUI to
 * report.
 */
package com.norsator.symmetric.console.ui.form;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.data.converter.StringToIntegerConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.norsator.symmetric.model.Lock;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;

/**
 * Works in three modes set up by AbstractForm: a new item (newItemFlag), a single existing item,
 * or several items at once (isBulk).
 */
@SuppressWarnings("serial")
public class TableRoutingForm extends AbstractForm<TriggerRouter> {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Select for the trigger id; its value is compared against the stored item in save to detect a
     * key change.
     */
    Select<String> captureId;
    Select<String> routerId;
    /**
     * Original trigger and router ids of a single edited item; both stay null for new and bulk
     * forms, which is how saveTriggerRouters knows no rename is possible.
     */
    String oldTriggerId;
    String oldRouterId;
    
    /**
     * Also the key field id returned by getKeyId and the first id in the non-bulk field order.
     */
    private static final String CAPTURE_ID = "captureId";

    public TableRoutingForm(IUIController controller, Set<TriggerRouter> itemSet, boolean newItemFlag, boolean deleteFlag) {
        super(controller, itemSet, newItemFlag, deleteFlag);
    }
    
    @Override
    public void initFields() {

        // Captured before any binder write so that a later change of either key field can still be
        // traced back to the row as stored.
        if ((newItemFlag == false) && (isBulk == false)) {
            TriggerRouter triggerRouter = itemSet.iterator().next();
            oldTriggerId = triggerRouter.getTriggerId();
            oldRouterId = triggerRouter.getRouterId();
        }
        
        binder = new Binder<>(TriggerRouter.class);

        List<String> triggerIdList = new ArrayList<String>();
        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
        // Offers every trigger the service returns as a choice.
        for (Trigger trigger : triggerRouterService.getTriggers()) {
            triggerIdList.add(trigger.getTriggerId());
        }
        captureId = new Select<String>();
        captureId.setItems(triggerIdList);
        captureId.setId(CAPTURE_ID);
        formatComboBox(captureId);
        
        // In bulk mode a null capture is accepted, because each row keeps its own trigger id.
        binder.forField(captureId)
            .withValidator((value) -> (value != null || isBulk), controller.getMessage("%s is required.", "Table Capture"))
            .bind("triggerId");
        captureId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(captureId, controller.getMessage("Table Capture")));
        
        List<String> routerIdList = new ArrayList<String>();
        // Preselection for the router field; stays null when getRouters returns nothing.
        String firstRouterId = null;
        for (Router router : triggerRouterService.getRouters()) {
            routerIdList.add(router.getRouterId());
            
            if (firstRouterId == null) {
                firstRouterId = router.getRouterId();
            }
        }
        routerId = new Select<String>();
        routerId.setItems(routerIdList);
        routerId.setId("routerId");
        formatComboBox(routerId);
        
        binder.forField(routerId)
            .withValidator((value) -> (value != null || isBulk), controller.getMessage("%s is required.", "Router"))
            .bind("routerId");
        
        // Revert to the previous router when the new value is not a known router
        routerId.addValueChangeListener((e) -> {
            // Reverts only when the old value was a known router. For example old "r1" and new "x"
            // not in the list sets "r1" back, which fires the listener again with a known value,
            // so it stops there; if the old value was unknown too, the change stands.
            if (!routerIdList.contains(e.getValue()) && routerIdList.contains(e.getOldValue())) {                
                routerId.setValue(e.getOldValue());
            }            
        });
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
        // The delete statement field shows only in bulk mode.
        initialLoadDeleteStmt.setVisible(isBulk);
        
        advancedFieldList.add(new FormField(initialLoadDeleteStmt, controller.getMessage("Initial Load Delete")));
                
        TextField initialLoadOrder = new TextField();
        initialLoadOrder.setWidth("8em");
        if (isBulk) {
            initialLoadOrder.getStyle().set("padding-left", "16px");
        }
        initialLoadOrder.setId("initialLoadOrder");
        // The converter turns the text into an Integer and rejects non-numbers with the given
        // message; blank text becomes null, which the validator then allows only in bulk mode.
        binder.forField(initialLoadOrder)
            .withConverter(new StringToIntegerConverter(controller.getMessage("Initial Load Order must be an integer")))
            .withValidator((value) -> (value != null || isBulk), controller.getMessage("%s is required.", "Initial Load Order"))
            .bind("initialLoadOrder");
        initialLoadOrder.setRequiredIndicatorVisible(!isBulk);
        
        // The order field starts enabled for new and bulk forms, or when the stored order is above
        // -1. A stored order of 10 gives true; -1 gives false, leaving the checkbox unticked and
        // the field disabled.
        boolean isInitialLoadOrderSet = newItemFlag || isBulk ||
                (itemSet.iterator().next().getInitialLoadOrder() > -1);
        initialLoadOrder.setEnabled(isInitialLoadOrderSet);
        
        Checkbox enabledForInitialLoad = new Checkbox(controller.getMessage("Enabled for initial load"));
        enabledForInitialLoad.setValue(isInitialLoadOrderSet);
        // An initial load order of -1 excludes the table routing from initial loads
        enabledForInitialLoad.addValueChangeListener((e) -> {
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
        
        // The checkbox goes into the FormField with the order field, which is where
        // saveFieldsToTriggerRouter looks for it.
        advancedFieldList.add(new FormField(initialLoadOrder, controller.getMessage("Initial Load Order"), enabledForInitialLoad));
        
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
        
        Select<String> dataRefreshType = new Select<String>();
        dataRefreshType.setItems(Arrays.asList("auto", "differences", "full"));
        dataRefreshType.setId("dataRefreshType");
        dataRefreshType.setRequiredIndicatorVisible(false);
        // Lets the refresh type be left unset rather than forcing one of the three values.
        dataRefreshType.setEmptySelectionAllowed(true);
        binder.forField(dataRefreshType).bind("dataRefreshType");
        
        advancedFieldList.add(new FormField(dataRefreshType, controller.getMessage("Data Refresh Type")));        
    }
    
    @Override
    protected void generateNewItem() {
        // Stamps creation and update times and the console user. save also calls this on a key
        // change, so the renamed row is built as a fresh object rather than by altering the one in
        // itemSet.
        TriggerRouter triggerRouter = new TriggerRouter();
        triggerRouter.setCreateTime(new Date());
        triggerRouter.setLastUpdateTime(new Date());
        triggerRouter.setLastUpdateBy(controller.getConsoleUser().getUserId());
        newItem = triggerRouter;
    }
    
    @Override
    public boolean save(boolean saveAsCopy) {
        // Returns true when saving has been started, and false both on validation failure and
        // while the disable-confirmation dialog is waiting for an answer.
        if (binder.validate().isOk()) {

            TriggerRouter triggerRouter;
            if (isBulk == false) {                                
                if (newItemFlag == false) {
                    TriggerRouter tr = itemSet.iterator().next();
                    // A change to either key field counts as a rename. For example stored (t1, r1)
                    // with the form at (t1, r2) writes into a new item, and saveTriggerRouters
                    // later renames the row from the ids kept in oldTriggerId and oldRouterId.
                    boolean isRename = !tr.getTriggerId().equals(captureId.getValue()) ||
                                              !tr.getRouterId().equals(routerId.getValue());
                    
                    if (isRename) {
                        generateNewItem();
                        triggerRouter = newItem;
                    } else {
                        triggerRouter = itemSet.iterator().next();    
                    }
                        
                    try {
                        binder.writeBean(triggerRouter);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                } else {
                    try {
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    triggerRouter = newItem;
                }
                
                // Saving a disabled routing needs confirmation. The form's cancel shortcut is
                // turned off while the dialog is open, and No turns it back on. Yes saves and then
                // closes the form.
                if (triggerRouter.isEnabled() == false) {
                    formListener.getFormLayout().enableCancelShortcut(false);
                    new ConfirmDialog(controller.getMessage("Disable Table Routing?"),
                            controller.getMessage("Disabled table routing means that changes will no longer be captured or routed for this table capture/router combination.  Are you sure it should be disabled?"),
                            controller.getMessage("Yes"),
                            confirmEvent -> {
                                saveTriggerRouters(Collections.singleton(triggerRouter));
                                if (formListener != null) {
                                    formListener.closeForm(true);
                                }
                            },
                            controller.getMessage("No"),
                            (cancelEvent) -> {
                                formListener.getFormLayout().enableCancelShortcut(true);
                            }).open();
                    
                    // Nothing is saved on this path until Yes is chosen in the dialog.
                    return false;
                }
                
                saveTriggerRouters(Collections.singleton(triggerRouter));
            } else {
                // Bulk mode never uses writeBean; every row in the selection receives the same
                // checked values from both field lists.
                for (TriggerRouter theTriggerRouter : itemSet) {
                    saveFieldsToTriggerRouter(fieldList, theTriggerRouter);
                    saveFieldsToTriggerRouter(advancedFieldList, theTriggerRouter);
                }
                saveTriggerRouters(itemSet);
            }
                        
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Copies a field only when its FormField carries a ticked checkbox, matching the component id
     * to a setter. Ids with no case here, such as captureId and routerId, and components without
     * an id (read as "") change nothing.
     */
    private void saveFieldsToTriggerRouter(List<FormField> fields, TriggerRouter triggerRouter) {
        for (FormField formField : fields) {
            @SuppressWarnings("rawtypes")
            HasValue field = formField.getField();
            Checkbox checkbox = formField.getCheckbox();
            if (checkbox != null && (boolean) checkbox.getValue() && field instanceof Component) {                
                String id = ((Component) field).getId().orElse("");
                switch (id) {
                case "initialLoadSelect":
                    triggerRouter.setInitialLoadSelect((String) field.getValue());
                    break;
                case "initialLoadDeleteStmt":
                    triggerRouter.setInitialLoadDeleteStmt((String) field.getValue());
                    break;
                case "initialLoadOrder":
                    // This path has no converter in front of it. Blank text, which bulk validation
                    // lets through, leaves each row's own order.
                    String orderText = ((String) field.getValue()).trim();
                    if (!orderText.isEmpty()) {
                        triggerRouter.setInitialLoadOrder(Integer.parseInt(orderText));
                    }
                    break;
                case "enabled":
                    // Checkbox values are Boolean, so the cast unboxes them to the flag.
                    triggerRouter.setEnabled((boolean) field.getValue());
                    break;
                case "pingBackEnabled":         
                    triggerRouter.setPingBackEnabled((boolean) field.getValue());
                    break;
                case "dataRefreshType":
                    // An empty selection passes null through to the row.
                    triggerRouter.setDataRefreshType((String) field.getValue());
                }
            }
        }
    }
    
    /**
     * The worker keeps its outcome in lockNotAcquired and lock, set in doWork and read by doUI,
     * which reports any lock failure and then notifies the form listener.
     */
    private void saveTriggerRouters(final Set<TriggerRouter> triggerRouters) {
        final InProgressDialog<Object> dialog = new InProgressDialog<>(
                "Saving Table Routing...",
                new InProgressDialog.InProgressWorker<Object>() {
                    
                    boolean lockNotAcquired;
                    Lock lock;
                    
                    @Override
                    public Object doWork() {
                        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();                                                                                               
                        // Triggers are synced here only when the automatic
                        // sync-after-config-change parameter is off. The set keeps a trigger
                        // shared by several routings to a single entry.
                        boolean syncTriggers = !controller.getSymmetricEngine().getParameterService().is("auto.sync.triggers.after.config.change");
                        Set<Trigger> savedTriggers = new HashSet<Trigger>();
                        String myGroupId = controller.getSymmetricEngine().getParameterService().getNodeGroupId();
                        
                        boolean isRename = false;
                        for (TriggerRouter triggerRouter : triggerRouters) {
                            triggerRouter.setLastUpdateBy(controller.getConsoleUser().getUserId());
                            
                            // For new and bulk forms both old ids are null, so this branch can
                            // only run for a single edited item whose trigger or router id has
                            // changed.
                            if (oldTriggerId != null && oldRouterId != null &&
                                    (!oldTriggerId.equals(triggerRouter.getTriggerId()) || !oldRouterId.equals(triggerRouter.getRouterId()))) {
                                triggerRouterService.renameTriggerRouter(oldTriggerId, oldRouterId, triggerRouter);
                                isRename = true;
                            }
                            
                            // Only routings whose router's link starts at this node's own group
                            // have their trigger queued for sync.
                            if (syncTriggers && myGroupId.equals(triggerRouter.getRouter().getNodeGroupLink().getSourceNodeGroupId())) {
                                savedTriggers.add(triggerRouter.getTrigger());
                            }
                        }
                        
                        // A renamed row is already stored by renameTriggerRouter, so it skips both
                        // insert and update.
                        if (isRename == false) {                                                       
                            // Existing rows are updated; a new item, with no old ids and not bulk,
                            // is inserted.
                            if (newItemFlag == false && (isBulk || oldTriggerId != null || oldRouterId != null)) {
                                triggerRouterService.updateTriggerRouters(triggerRouters);
                            } else {
                                triggerRouterService.insertTriggerRouters(triggerRouters);
                            }
                        }
                        
                        // A false result from syncTriggers is treated as the sync lock not being
                        // obtained. The current "SyncTriggers" lock is looked up so the message
                        // can describe it.
                        if (syncTriggers && savedTriggers.size() > 0 &&
                                !triggerRouterService.syncTriggers(new ArrayList<Trigger>(savedTriggers), null, false, true)) {
                            lockNotAcquired = true;
                            lock = controller.getSymmetricEngine().getClusterService().findLocks().get("SyncTriggers");
                        }
                        
                        // The event label depends only on newItemFlag, so renames and bulk edits
                        // are both logged as modifications.
                        addEvent(newItemFlag ? "Table Routing Created" : "Table Routing Modified", triggerRouters.stream().map(TriggerRouter::toString).collect(Collectors.toSet()));
                        return null;
                    }

                    @Override
                    public void doUI(Object data) {
                        if (lockNotAcquired) {
                            UiUtils.notifySyncTriggersLockNotAcquired(lock);
                        }                        
                        if (formListener != null) {
                            formListener.formSaved();
                        }
                    }
                    
                }, controller.getBackgroundRefresherService());
        dialog.show();           
    }
    
    @Override
    public void delete() {
        // Runs the same background pattern as saveTriggerRouters, removing the whole selection in
        // one call.
        final InProgressDialog<Object> dialog = new InProgressDialog<>(
                "Deleting Table Routing...", new InProgressDialog.InProgressWorker<Object>() {
                    
                    boolean lockNotAcquired;
                    Lock lock;
                    
                    @Override
                    public Object doWork() {
                        boolean syncTriggers = !controller.getSymmetricEngine().getParameterService().is("auto.sync.triggers.after.config.change");
                        Set<Trigger> savedTriggers = new HashSet<Trigger>();
                        String myGroupId = controller.getSymmetricEngine().getParameterService().getNodeGroupId();
                        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
                        // The rows are deleted before the trigger sync step runs.
                        triggerRouterService.deleteTriggerRouters(itemSet);
                        
                        for (TriggerRouter triggerRouter : itemSet) {
                            // The same source-group rule as in saving picks which triggers to
                            // resync.
                            if (syncTriggers && myGroupId.equals(triggerRouter.getRouter().getNodeGroupLink().getSourceNodeGroupId())) {
                                savedTriggers.add(triggerRouter.getTrigger());
                            }
                        }
                        
                        if (syncTriggers && savedTriggers.size() > 0 &&
                                !triggerRouterService.syncTriggers(new ArrayList<Trigger>(savedTriggers), null, false, true)) {
                            lockNotAcquired = true;
                            lock = controller.getSymmetricEngine().getClusterService().findLocks().get("SyncTriggers");                                                
                        }
                        addEvent("Table Routing Deleted", itemSet.stream().map(TriggerRouter::toString).collect(Collectors.toSet()));
                        return null;
                    }

                    @Override
                    public void doUI(Object data) {
                        if (lockNotAcquired) {
                            UiUtils.notifySyncTriggersLockNotAcquired(lock);
                        }                        
                        if (formListener != null) {
                            // Unlike saving, the listener receives formDeleted.
                            formListener.formDeleted();
                        }
                    }
                    
                },
                controller.getBackgroundRefresherService());
        dialog.show();        
    }
    
    /**
     * Field ids in display order. Bulk mode moves the initial load order to the top and enabled
     * after ping back, since the key fields are not listed for bulk edits.
     */
    @Override
    protected List<String> getOrderedFieldIds() {
        List<String> orderedFields = new ArrayList<String>();
        
        if (isBulk == false) {
            orderedFields.add(CAPTURE_ID);
            orderedFields.add("routerId"); 
        } else {
            orderedFields.add("initialLoadOrder");
        }
        
        orderedFields.add("initialLoadSelect");
        orderedFields.add("initialLoadDeleteStmt");
        
        if (isBulk == false) {
            orderedFields.add("initialLoadOrder");
            orderedFields.add("enabled");
        }
        
        orderedFields.add("pingBackEnabled");
        
        if (isBulk) {
            orderedFields.add("enabled");
        }
        orderedFields.add("dataRefreshType");
        
        return orderedFields;
    }
    
    @Override
    public String getKeyId() {
        return CAPTURE_ID;
    }
    
    @Override
    public String getHelpSectionName() {
        // Id of the help section tied to this form.
        return "_table_routing";
    }

}
