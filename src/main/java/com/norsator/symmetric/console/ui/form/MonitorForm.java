/*
 * Builds the create, edit and bulk-edit form for monitors, binds its Vaadin fields to Monitor
 * properties through a Binder, and saves or deletes the monitors while keeping notification
 * expressions consistent. initFields records the starting id, the insight state and the highest
 * severity of the selected monitors, and save and delete compare against those values to decide
 * how notifications must change. In bulk mode only fields whose checkbox is ticked are copied onto
 * each monitor. updateNotifications edits a cached notification list in memory and collects what
 * it touched, and saveNotifications persists them, so every update must run before
 * saveNotifications. Severity is shown as 1 to 3 on a slider and stored as that value times 100.
 */
package com.norsator.symmetric.console.ui.form;

import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.Notification;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.console.ui.common.EditButtonTextField;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.RunPeriodDialog;
import com.norsator.symmetric.console.ui.common.Slider;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.monitor.IMonitorType;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.data.converter.StringToIntegerConverter;
import com.vaadin.flow.data.converter.StringToLongConverter;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.Command;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.job.IJob;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.vaadin.ui.common.CommonUiUtils;

/**
 * Form for one or more Monitor items; the inherited itemSet, newItemFlag, isBulk, binder,
 * fieldList and formListener drive every method here.
 */
@SuppressWarnings("serial")
public class MonitorForm extends AbstractForm<Monitor> {
    private static final long serialVersionUID = 1L;
    /**
     * Not bound to the binder, so save reads its value directly and multiplies it by 100.
     */
    Slider severityLevel;
    /**
     * Kept so save can read the insight checkbox and, in bulk mode, the checkbox that says whether
     * the field is applied.
     */
    AbstractForm<Monitor>.FormField<?> isInsightField;
    /**
     * Id of the single edited monitor when the form opened; stays null for new or bulk edits and
     * is compared on save to detect a rename.
     */
    String originalId;
    /**
     * True only for existing monitors that were all insights; a new item always starts false.
     */
    boolean originalIsInsight;
    /**
     * Highest stored severity among the selected monitors; it starts at 0, so monitors at 100 and
     * 300 give 300.
     */
    int originalSeverityLevel;
    /**
     * Loaded lazily on the first notification update and shared by later updates in the same save
     * or delete, so their edits accumulate on the same objects.
     */
    List<Notification> notificationList;
    /**
     * Notifications edited in memory and waiting for saveNotifications; adding the same object
     * again keeps a single entry.
     */
    Set<Notification> changedNotificationSet = new HashSet<Notification>();
    
    public MonitorForm(IUIController controller, Set<Monitor> itemSet, boolean newItemFlag, boolean deleteFlag) {
        super(controller, itemSet, newItemFlag, deleteFlag);
    }
    
    @Override
    public void initFields() {

        // A single existing monitor is assumed, so the set must hold at least one item here.
        if (!newItemFlag && !isBulk) {
            originalId = itemSet.iterator().next().getMonitorId(); //remember ID for renames
        }
        
        // Starts true only for existing items; the &= below clears it as soon as any monitor is
        // not an insight, e.g. insight flags true and false give false.
        originalIsInsight = !newItemFlag;
        for (Monitor monitor : itemSet) {
            originalIsInsight &= monitor.isInsight(); //remember if all of the monitors were insights
            // Keeps the maximum, e.g. levels 100, 300 and 200 leave 300.
            originalSeverityLevel = Math.max(originalSeverityLevel, monitor.getSeverityLevel());
        }
      
        binder = new Binder<Monitor>(Monitor.class);
        
        TextField monitorId = new TextField();
        monitorId.setId("monitorId");
        // Blank ids pass in bulk mode, where an unticked field is left unchanged on each monitor.
        binder.forField(monitorId).withValidator((SerializablePredicate<String> & Serializable)
                value -> !StringUtils.isBlank(value) || isBulk, controller.getMessage("%s is required.", "Monitor Id"))
                .bind("monitorId");
        monitorId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(monitorId, controller.getMessage("Monitor Id")));

        List<String> targetNodeList = new ArrayList<String>();
        // This entry is recognised later in saveMonitor by its " only" suffix and turned into this
        // node's external id and node group.
        targetNodeList.add(controller.getSymmetricEngine().getParameterService().getExternalId() + " only");
        targetNodeList.add("ALL");
        for (NodeGroup nodeGroup : controller.getSymmetricEngine().getConfigurationService().getNodeGroups()) {
            targetNodeList.add(nodeGroup.getNodeGroupId());
        }
        Select<String> targetNode = new Select<String>();

        targetNode.setItems(targetNodeList);
        // For a single monitor whose stored target is not among the options, the value is appended
        // and preselected so the select can still show it.
        if (itemSet.size() == 1 && !targetNodeList.contains(itemSet.iterator().next().getTargetNode())) {
            String currentTargetNode = itemSet.iterator().next().getTargetNode();
            targetNodeList.add(currentTargetNode); //keep current value selectable even though it isn't in the list
            targetNode.setItems(targetNodeList);
            targetNode.setValue(currentTargetNode);
        }
        targetNode.setId("targetNode");
        formatComboBox(targetNode);
        // An empty selection is rejected unless in bulk mode.
        binder.forField(targetNode).withValidator((SerializablePredicate<String> & Serializable)
                value -> value != null || isBulk, controller.getMessage("%s is required.", "Target Nodes"))
                .bind("targetNode");
        targetNode.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(targetNode, controller.getMessage("Target Nodes")));
       
        List<String> typeList = new ArrayList<String>();
        for (IMonitorType type : controller.getSymmetricEngine().getExtensionService().getExtensionPointList(IMonitorType.class)) {
            typeList.add(type.getName());
        }
        // Sorted by the displayed label, ignoring case, so the list order matches what the user
        // reads.
        typeList.sort((t0, t1) -> UiUtils.formatMonitorType(t0).compareToIgnoreCase(UiUtils.formatMonitorType(t1)));
        Select<String> type = new Select<String>();
        type.setItems(typeList);
        type.setId("type");
        formatComboBox(type);
        type.setItemLabelGenerator((ItemLabelGenerator<String> & Serializable)
                item -> UiUtils.formatMonitorType(item));
        binder.forField(type).withValidator((SerializablePredicate<String> & Serializable)
                value -> value != null || isBulk, controller.getMessage("%s is required.", "Monitor Type"))
                .bind("type");
        type.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(type, controller.getMessage("Monitor Type")));

        TextField expression = new TextField();
        expression.setId("expression");
        binder.forField(expression).bind("expression");
        fieldList.add(new FormField(expression, controller.getMessage("Expression")));

        TextField threshold = new TextField();
        threshold.setId("threshold");
        // The converter runs before the validator: text that is not a whole number fails with the
        // integer message, and an empty box converts to null, which the validator rejects outside
        // bulk mode.
        binder.forField(threshold).withConverter(new StringToLongConverter(controller.getMessage("Threshold must be an integer."))).withValidator(
                (SerializablePredicate<Long> & Serializable)
                value -> value != null || isBulk, controller.getMessage("%s is required.", "Threshold")).bind("threshold");
        threshold.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(threshold, controller.getMessage("Threshold")));

        IJob monitorJob = controller.getSymmetricEngine().getJobManager().getJob("Monitor");
        // Chooses the editor for run period: a schedule containing a space gets a plain integer
        // box, and any other schedule is read below as a period in milliseconds.
        if (monitorJob.getSchedule().trim().contains(" ")) { //a schedule containing spaces is treated as a cron expression
            HasValue<?, String> runPeriod = new TextField();
            ((Component) runPeriod).setId("runPeriod");
            runPeriod.setRequiredIndicatorVisible(!isBulk);
            // Here the validator runs before the converter, so an empty box reports the required
            // message instead of a conversion error.
            binder.forField(runPeriod).withValidator((SerializablePredicate<String> & Serializable)
                    value -> (value != null && !value.isEmpty()) || isBulk, controller.getMessage("%s is required.", "Run Period (seconds)"))
                    .withConverter(new StringToIntegerConverter(controller.getMessage("Run Period must be an integer.")))
                    .bind("runPeriod");
            fieldList.add(new FormField(runPeriod, controller.getMessage("Run Period (seconds)")));
        } else {
            // Text field with a Customize button that opens RunPeriodDialog, which edits this same
            // field.
            HasValue<?, String> runPeriod = new EditButtonTextField(null);
            ((Component) runPeriod).setId("runPeriod");
            ((EditButtonTextField) runPeriod).setButtonCaption(controller.getMessage("Customize"));
            ((EditButtonTextField) runPeriod).addClickListener((ComponentEventListener & Serializable)
                    event -> {
                RunPeriodDialog dialog = new RunPeriodDialog(controller, runPeriod);
                // Turns the form's cancel shortcut off while the dialog is open and back on when
                // it closes.
                dialog.addOpenedChangeListener((ComponentEventListener<Dialog.OpenedChangeEvent> & Serializable)
                        e -> formListener.getFormLayout().enableCancelShortcut(!e.isOpened()));
                dialog.open();
            });

            Span runPeriodSpan = new Span();
            // Monitor job period in milliseconds; the monitor entered in seconds is compared
            // against it.
            int jobPeriod = Integer.parseInt(monitorJob.getSchedule());
            // Shows the real interval: a monitor can only run when the job runs, so its period is
            // rounded up to a whole number of job periods. With a job of 60000 ms, "90" gives
            // 90000 ms and ceil(1.5) times 60000 is 120000 ms, while "30" gives 30000 ms, which is
            // not more than 60000, so it runs with the job.
            HasValue.ValueChangeListener<HasValue.ValueChangeEvent<String>> listener = (HasValue.ValueChangeListener<HasValue.ValueChangeEvent<String>> & Serializable)
                    event -> {
                long monitorPeriod;
                try {
                    // Commas are stripped so "1,200" parses; any text that still fails clears the
                    // hint.
                    monitorPeriod = Long.parseLong(event.getValue().replace(",", "")) * 1000;
                } catch (NumberFormatException e) {
                    runPeriodSpan.setText("");
                    return;
                }
                if (monitorPeriod <= jobPeriod) {
                    runPeriodSpan.setText("Runs every " + UiUtils.formatDurationFull(jobPeriod) + " with monitor job");
                } else {
                    runPeriodSpan.setText("Runs every " + UiUtils.formatDurationFull((long)(Math.ceil(monitorPeriod / (double)jobPeriod) * jobPeriod))); 
                }
            };
            runPeriod.addValueChangeListener(listener);
            // Bound by hand because the field holds text while the monitor holds a number; blank
            // is allowed only in bulk mode, and the setter strips commas just as parsesAsInteger
            // does.
            binder.forField(runPeriod).withValidator((SerializablePredicate<String> & Serializable)
                    value -> (isBulk && StringUtils.isBlank(value)) || parsesAsInteger(value),
                    controller.getMessage("Run Period must be an integer."))
                    .bind((ValueProvider<Monitor, String> & Serializable)
                    monitor -> String.valueOf(monitor.getRunPeriod()),
                    (Setter<Monitor, String> & Serializable)
                    (monitor, val) -> monitor.setRunPeriod(Integer.parseInt(val.replace(",", ""))));
            fieldList.add(new FormField(runPeriod, controller.getMessage("Run Period"), runPeriodSpan));
        }

        TextField runCount = new TextField();
        runCount.setWidth("8em");
        if (isBulk) {
            runCount.getStyle().set("padding-left", "16px");
        }
        // Defaults to "0", and the field stays disabled until averaging is ticked.
        runCount.setValue("0");
        runCount.setId("runCount");
        binder.forField(runCount).withConverter(new StringToIntegerConverter(controller.getMessage("Run Count must be an integer.")))
                .withValidator((SerializablePredicate<Integer> & Serializable)
                value -> value != null || isBulk, controller.getMessage("%s is required.", "Run Count"))
                .bind("runCount");
        runCount.setRequiredIndicatorVisible(!isBulk);
        // Averaging starts enabled only for one existing monitor whose run count is above 1; a
        // new, bulk or single-run monitor starts with it off.
        boolean isRunCountSet = !newItemFlag && !isBulk && itemSet.iterator().next().getRunCount() > 1;
        runCount.setEnabled(isRunCountSet);
        
        HorizontalLayout runCountComponents = new HorizontalLayout();
        Checkbox takeAverage = new Checkbox(controller.getMessage("Take an average from multiple runs"));
        takeAverage.setValue(isRunCountSet);
        // Unticking resets the count to "0" as well as disabling the box.
        takeAverage.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Checkbox, Boolean>>  & Serializable)
                event -> {
            if (event.getValue()) {
                runCount.setEnabled(true);
            } else {
                runCount.setEnabled(false);
                runCount.setValue("0");
            }
        });
        runCountComponents.add(takeAverage);
        fieldList.add(new FormField(runCount, controller.getMessage("Run Count"), runCountComponents));

        // Slider positions 1 to 3 match the severity map keys divided by 100, e.g. position 2
        // shows the name under key 200.
        severityLevel = new Slider(1, 3);
        severityLevel.setId("severityLevel");
        Map<Integer,String> severityLevelNames = Monitor.getSeverityLevelNames();
        Span severityLevelSpan = new Span(severityLevelNames.get(100));
        severityLevel.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Slider, Integer>> & Serializable)
                event -> {
            severityLevelSpan.setText(severityLevelNames.get(event.getValue() * 100));
        });
        // New items start at 1; otherwise the first monitor's level is divided by 100, e.g. 300
        // gives 3, so in bulk mode only the first monitor's level is shown.
        severityLevel.setValue(newItemFlag ? 1 : itemSet.iterator().next().getSeverityLevel() / 100);
        fieldList.add(new FormField(severityLevel, controller.getMessage("Severity Level"), severityLevelSpan));

        TextField displayOrder = new TextField();
        displayOrder.setId("displayOrder");
        binder.forField(displayOrder).withConverter(new StringToIntegerConverter(controller.getMessage("Display Order must be an integer."))).withValidator(
                (SerializablePredicate<Integer> & Serializable)
                value -> value != null || isBulk, controller.getMessage("%s is required.", "Display Order"))
                .bind("displayOrder");
        displayOrder.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(displayOrder, controller.getMessage("Display Order")));

        Checkbox isInsight = new Checkbox();
        isInsight.setId("insight");
        binder.forField(isInsight).bind("insight");
        // Kept as a field so save can inspect the insight checkbox.
        isInsightField = new FormField(isInsight, controller.getMessage("Is Insight"));
        fieldList.add(isInsightField);

        Checkbox isPinned = new Checkbox();
        isPinned.setId("pinned");
        binder.forField(isPinned).bind("pinned");
        fieldList.add(new FormField(isPinned, controller.getMessage("Is Pinned")));

        Checkbox enabled = new Checkbox();
        enabled.setId("enabled");
        binder.forField(enabled).bind("enabled");
        fieldList.add(new FormField(enabled, controller.getMessage("Enabled")));
    }

    @Override
    protected void generateNewItem() {
        // Defaults for a new monitor: targets all external ids and groups, is enabled, and takes
        // the first key the severity map's key set yields.
        Monitor monitor = new Monitor();
        monitor.setExternalId("ALL");
        monitor.setNodeGroupId("ALL");
        monitor.setSeverityLevel(Monitor.getSeverityLevelNames().keySet().iterator().next());
        monitor.setEnabled(true);
        newItem = monitor;
    }

    @Override
    public boolean save(boolean saveAsCopy) {
        // Every binding is validated first; if any fails, nothing is written and false is
        // returned.
        if (binder.validate().isOk()) {
            // The save steps are wrapped in a command so they can run at once or later from the
            // insight confirmation dialog.
            Command callback = (Command & Serializable)() -> {
                if (!isBulk) {
                    Monitor monitor;
                    if (!newItemFlag) {
                        try {
                            // Saving as a copy writes the form into a separate new item, created
                            // on demand, and leaves the edited monitor untouched.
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
                        monitor = saveAsCopy ? newItem : itemSet.iterator().next();
                    } else {
                        try {
                            binder.writeBean(newItem);
                        } catch (ValidationException e) {
                            CommonUiUtils.notify("Failed to write to bean");
                        }
                        monitor = newItem;
                    }
                    // Severity is set by hand because the slider is not bound, e.g. position 3
                    // stores 300.
                    monitor.setSeverityLevel(severityLevel.getValue() * 100);
                    saveMonitor(saveAsCopy, monitor);
                    addEvent(newItemFlag ? "Monitor Created" : "Monitor Modified", monitor.getMonitorId());
                } else {
                    // Bulk path: for each monitor, only fields whose checkbox is ticked are
                    // copied, chosen by component id, and each monitor is then saved.
                    for (Monitor monitor : itemSet) {
                        for (FormField formField : fieldList) {
                            HasValue<?, ?> field = formField.getField();
                            Checkbox checkbox = formField.getCheckbox();
                            if (checkbox != null && checkbox.getValue() && field instanceof Component) {                                
                                // The ids here must match those set in initFields; an id with no
                                // case is skipped.
                                switch (((Component) field).getId().orElse("")) {
                                    case "targetNode":
                                        monitor.setTargetNode((String)field.getValue());
                                        break;
                                    case "type":
                                        monitor.setType((String)field.getValue());
                                        break;
                                    case "expression":
                                        monitor.setExpression((String)field.getValue());
                                        break;
                                    case "threshold":
                                        // A blank numeric box is skipped, so the monitor keeps its
                                        // current value.
                                        if (StringUtils.isNotBlank((String)field.getValue())) {
                                            monitor.setThreshold(Long.valueOf((String)field.getValue()));
                                        }
                                        break;
                                    case "runPeriod":
                                        if (StringUtils.isNotBlank((String)field.getValue())) {
                                            // Commas are stripped here as in the single-item run
                                            // period setter, e.g. "1,200" is stored as 1200.
                                            monitor.setRunPeriod(Integer.valueOf(((String)field.getValue()).replace(",", "")));
                                        }
                                        break;
                                    case "runCount":
                                        if (StringUtils.isNotBlank((String)field.getValue())) {
                                            monitor.setRunCount(Integer.valueOf((String)field.getValue()));
                                        }
                                        break;
                                    case "severityLevel":
                                        monitor.setSeverityLevel(severityLevel.getValue() * 100);
                                        break;
                                    case "displayOrder":
                                        if (StringUtils.isNotBlank((String)field.getValue())) {
                                            monitor.setDisplayOrder(Integer.valueOf((String)field.getValue()));
                                        }
                                        break;
                                    case "insight":
                                        monitor.setInsight((Boolean)field.getValue());
                                        break;
                                    case "pinned":
                                        monitor.setPinned((Boolean)field.getValue());
                                        break;
                                    case "enabled":
                                        monitor.setEnabled((Boolean)field.getValue());
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        saveMonitor(saveAsCopy, monitor);
                    }
                    // One event covers the whole set, using the distinct monitor ids.
                    addEvent("Monitor Modified", itemSet.stream().map(Monitor::getMonitorId).collect(Collectors.toSet()));
                }
                // Runs after every monitor has been saved, so it includes the notification edits
                // that saveMonitor queued.
                saveNotifications();
                if (formListener != null) {
                    formListener.formSaved();
                }
            };
            
            // Give the user a chance to confirm if they are creating an Insight
            if (!originalIsInsight && ((Checkbox) isInsightField.getField()).getValue() && 
                    (!isBulk || (isInsightField.getCheckbox() != null && isInsightField.getCheckbox().getValue()))) {
                // The shortcut stays off while the dialog is open and is turned back on if the
                // user answers No.
                formListener.getFormLayout().enableCancelShortcut(false);
                ConfirmDialog dialog = new ConfirmDialog(
                        controller.getMessage("Confirm Changes"),
                        controller.getMessage("You checked the \"Is Insight\" box. Insights don't trigger notifications "
                                + "and they're displayed via the Dashboard tab's Insight Manager and Insights Dialog instead "
                                + "of the Manage Monitors screen. Are you sure that you want to save your changes?"),
                        controller.getMessage("Yes"), (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable)
                            event -> {
                            // On Yes, the save runs and the form is closed here, because save
                            // already returned false while the dialog waited.
                            callback.execute();
                            formListener.closeForm(true);
                        },
                        controller.getMessage("No"), (ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable)
                            event -> formListener.getFormLayout().enableCancelShortcut(true));
                dialog.open();
                return false;
            } 
            // No confirmation needed: save now and report success.
            callback.execute();
            return true;
        } else {
            return false;
        }
    }

    public void saveMonitor(boolean saveAsCopy, Monitor monitor) {
        // A target ending in " only" means this node, so its own external id and node group are
        // used; any other target becomes the node group with external id "ALL", e.g. "ALL" gives
        // group "ALL" and external id "ALL".
        if (monitor.getTargetNode().endsWith(" only")) { //remove internal value indicating it's only for this node
            monitor.setExternalId(controller.getSymmetricEngine().getParameterService().getExternalId());
            monitor.setNodeGroupId(controller.getSymmetricEngine().getParameterService().getNodeGroupId());
        } else {
            monitor.setNodeGroupId(monitor.getTargetNode());
            monitor.setExternalId("ALL");
        }
        monitor.setLastUpdateBy(controller.getConsoleUser().getUserId());
        monitor.setLastUpdateTime(new Date());
        IMonitorService monitorService = controller.getMonitorService();
        // Saving a copy skips notification and rename handling, leaving notifications tied to the
        // original.
        if (saveAsCopy) {
            monitorService.saveMonitorAsCopy(monitor);
        } else {
            if (!newItemFlag) {
                // A monitor turned into an insight is removed from every notification expression;
                // a single item uses its id from when the form opened, and a bulk item its own id.
                if (!originalIsInsight && monitor.isInsight()) {
                    updateNotifications(isBulk ? monitor.getMonitorId() : originalId); //notifications don't trigger insights, so remove expressions referring to the converted monitor(s)
                } else {             
                    int newSeverityLevel = monitor.getSeverityLevel();
                    // Lowering severity removes the monitor only from notifications above the new
                    // level. In bulk mode the maximum of the whole set is compared, e.g. levels
                    // 300 and 100 lowered to 200 trim both monitors.
                    if (originalSeverityLevel > newSeverityLevel) {
                        updateNotifications(isBulk ? monitor.getMonitorId() : originalId, newSeverityLevel); //trim notification expressions since related monitor severity levels were lowered
                    }
                }
            }
            // A rename happens only for one existing monitor whose id changed. If it was also
            // removed from notifications above, that removal ran first, so the rename finds
            // nothing to replace there.
            if (!isBulk && !newItemFlag && originalId != null && !originalId.equals(monitor.getMonitorId())) {
                monitorService.renameMonitor(originalId, monitor);
                // Replaces the old id with the new one in every notification expression that names
                // it.
                updateNotifications(originalId, monitor.getMonitorId());
            } else {
                monitorService.saveMonitor(monitor);
            }
        }
    }
    
    @Override
    public void delete() {
        // Deletes each monitor; only non-insight monitors are removed from notification
        // expressions, then one event is logged and the queued notifications are saved.
        IMonitorService monitorService = controller.getMonitorService();
        for (Monitor monitor : itemSet) {
            String monitorId = monitor.getMonitorId();
            monitorService.deleteMonitor(monitorId);
            if (!monitor.isInsight()) {
                updateNotifications(monitorId); // If monitor wasn't an insight, remove expressions referring to deleted monitor
            }
        }
        addEvent("Monitor Deleted", itemSet.stream().map(Monitor::getMonitorId).collect(Collectors.toSet()));
        saveNotifications();
        if (formListener != null) {
            formListener.formDeleted();
        }
    }
    
    /**
     * Removes the id from all notifications, whatever their severity.
     */
    protected void updateNotifications(String monitorIdToRemove) {
        updateNotifications(monitorIdToRemove, null, null);
    }
    
    /**
     * Replaces one id with another in all notifications.
     */
    protected void updateNotifications(String monitorIdToRemove, String monitorIdToAdd) {
        updateNotifications(monitorIdToRemove, monitorIdToAdd, null);
    }
    
    /**
     * Removes the id only from notifications whose severity is above the given level.
     */
    protected void updateNotifications(String monitorIdToRemove, Integer monitorSeverity) {
        updateNotifications(monitorIdToRemove, null, monitorSeverity);
    }
    
    /**
     * Shared by the overloads: a null severity matches every notification, otherwise only those
     * with a higher level, e.g. severity 200 edits a notification at 300 but not one at 200. In a
     * match the first occurrence of the id is removed, the replacement if any is appended, and the
     * expression is written back and queued for saving.
     */
    protected void updateNotifications(String monitorIdToRemove, String monitorIdToAdd, Integer monitorSeverity) {
        if (notificationList == null) {
            notificationList = controller.getMonitorService().getNotifications();
        }
        for (Notification notification : notificationList) {
            if (monitorSeverity == null || monitorSeverity < notification.getSeverityLevel()) {
                Notification.Expression expression = notification.getExpression();
                List<String> monitorIdList = expression.getMonitorIds();
                if (monitorIdList.contains(monitorIdToRemove)) {
                    monitorIdList.remove(monitorIdToRemove);
                    if (monitorIdToAdd != null) {
                        monitorIdList.add(monitorIdToAdd);
                    }
                    notification.setExpression(expression);
                    changedNotificationSet.add(notification);
                }
            }
        }
    }
    
    /**
     * Persists each queued notification and logs one event with their ids; it does nothing when no
     * notification was changed.
     */
    protected void saveNotifications() {
        if (!changedNotificationSet.isEmpty()) {
            IMonitorService monitorService = controller.getMonitorService();
            for (Notification notification : changedNotificationSet) {
                monitorService.saveNotification(notification);
            }
            addEvent("Notification Modified", changedNotificationSet.stream().map(Notification::getNotificationId).collect(Collectors.toSet()));
        }
    }
    
    @Override
    protected List<String> getOrderedFieldIds() {
        List<String> orderedFields = new ArrayList<String>();
        orderedFields.add("monitorId");
        orderedFields.add("targetNode");
        orderedFields.add("type");
        orderedFields.add("expression");
        orderedFields.add("threshold");
        orderedFields.add("runPeriod");
        orderedFields.add("runCount");
        orderedFields.add("severityLevel");
        orderedFields.add("displayOrder");
        orderedFields.add("insight");
        orderedFields.add("pinned");
        orderedFields.add("enabled");
        return orderedFields;
    }
    
    @Override
    public String getKeyId() {
    	// Id of the field holding the monitor's key.
    	return "monitorId";
    }
    
    @Override
    public String getHelpSectionName() {
        return "_monitors";
    }    

    /**
     * Accepts whole numbers that may contain commas, e.g. "1,200" is true while null, "" and "1.5"
     * are false.
     */
    private static boolean parsesAsInteger(String value) {
        if (value == null) {
            return false;
        }
        try {
            Integer.parseInt(value.replace(",", ""));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
