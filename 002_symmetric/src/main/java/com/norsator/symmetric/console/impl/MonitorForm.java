/*
 * Builds an edit form for one or several Monitor records. initFields creates one input per monitor
 * property, binds most of them to Monitor properties through a Vaadin Binder, and adds each to
 * fieldList with a caption. save validates the binder, then either writes the bound values into
 * the single edited or newly generated monitor, or, in bulk mode, copies only the fields whose
 * checkbox is ticked onto every selected monitor. Both paths end in saveMonitor, which derives
 * external id and node group from the target node and stamps the updating user and time before
 * persisting. Severity sits on a slider outside the binder and is scaled by 100 on save.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.CustomizeRunPeriodField;
import com.norsator.symmetric.console.ui.common.RunPeriodDialog;
import com.norsator.symmetric.console.ui.common.Slider;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.dialog.GeneratedVaadinDialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.data.converter.StringToIntegerConverter;
import com.vaadin.flow.data.converter.StringToLongConverter;
import com.vaadin.flow.function.SerializablePredicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.norsator.symmetric.job.IJob;
import org.norsator.symmetric.model.Monitor;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.monitor.IMonitorType;
import org.norsator.symmetric.service.IMonitorService;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class MonitorForm extends AbstractEditForm<Monitor> {

    private static final long serialVersionUID = 1L;

    /**
     * Holds severity in steps 1 to 3 and is not bound to the monitor, so save stores the step
     * times 100 (step 2 becomes 200); it is a field because save reads it directly in both
     * branches.
     */
    Slider severityLevel;
    
    public MonitorForm(ConsoleController controller, Set<Monitor> itemSet, boolean newItemFlag) {
        super(controller, itemSet, newItemFlag);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void initFields() {
        binder = new Binder<Monitor>(Monitor.class);
        
        TextField monitorId = new TextField();
        monitorId.setId("monitorId");
        // In bulk mode this validator always passes; the bulk branch of save has no case for
        // monitorId, so ids are never changed there.
        binder.forField(monitorId)
            .withValidator((Serializable & SerializablePredicate<String>) value -> (!value.equals(monitorId.getEmptyValue()) || isBulk), controller.getMessage("%s is required.", "Monitor Id"))
            .bind("monitorId");
        monitorId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(monitorId, controller.getMessage("Monitor Id")));

        // The options are this node's external id followed by " only" (for example "node1 only"),
        // then "ALL", then every node group id; saveMonitor relies on the " only" suffix to tell
        // the first option apart.
        List<String> targetNodeList = new ArrayList<String>();
        targetNodeList.add(controller.getSymmetricEngine().getParameterService().getExternalId() + " only");
        targetNodeList.add("ALL");
        for (NodeGroup nodeGroup : controller.getSymmetricEngine().getConfigurationService().getNodeGroups()) {
            targetNodeList.add(nodeGroup.getNodeGroupId());
        }
        Select<String> targetNode = new Select<String>(targetNodeList.toArray(new String[targetNodeList.size()]));
        // When a single monitor's stored target is not among the options, it is appended and
        // selected so the Select can still show the current value.
        if(itemSet.size() == 1 && !targetNodeList.contains(itemSet.iterator().next().getTargetNode())) {
            String currentTargetNode = itemSet.iterator().next().getTargetNode();
            targetNodeList.add(currentTargetNode);
            targetNode.setItems(targetNodeList);
            targetNode.setValue(currentTargetNode);
        }
        targetNode.setId("targetNode");
        formatComboBox(targetNode);
        binder.forField(targetNode)
            .withValidator((Serializable & SerializablePredicate<String>) value -> (value != null || isBulk), controller.getMessage("%s is required.", "Target Nodes"))
            .bind("targetNode");
        targetNode.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(targetNode, controller.getMessage("Target Nodes")));
        
        List<String> typeList = new ArrayList<String>();
        for(IMonitorType type : controller.getSymmetricEngine().getExtensionService().getExtensionPointList(IMonitorType.class)) {
            typeList.add(type.getName());
        }
        Select<String> type = new Select<String>(typeList.toArray(new String[typeList.size()]));
        type.setId("type");
        formatComboBox(type);
        // Known monitor type names get readable labels and any other name is shown unchanged; the
        // value bound to the monitor stays the raw name.
        type.setItemLabelGenerator((Serializable & ItemLabelGenerator<String>) item -> {
            switch (item) {
                case "block":
                    return "Blocked Transactions";
                case "cpu":
                    return "CPU Usage";
                case "dataGap":
                    return "Data Gaps";
                case "batchUnsent":
                    return "Unsent Batches";
                case "batchError":
                    return "Batches in Error";
                case "dataUnrouted":
                    return "Unrouted Data";
                case "disk":
                    return "Disk Usage";
                case "memory":
                    return "Memory Usage";
                case "offlineNodes":
                    return "Offline Nodes";
                case "log":
                    return "Log Entries";
                default:
                    return item;
            }
        });
        binder.forField(type)
            .withValidator((Serializable & SerializablePredicate<String>) value -> (value != null || isBulk), controller.getMessage("%s is required.", "Monitor Type"))
            .bind("type");
        type.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(type, controller.getMessage("Monitor Type")));

        TextField threshold = new TextField();
        threshold.setId("threshold");
        // The converter rejects non-numeric text with its own message before the validator runs;
        // empty text converts to null, which the validator accepts only in bulk mode.
        binder.forField(threshold)
            .withConverter(new StringToLongConverter(controller.getMessage("Threshold must be an integer.")))
            .withValidator((Serializable & SerializablePredicate<Long>) value -> (value != null || isBulk), controller.getMessage("%s is required.", "Threshold"))
            .bind("threshold");
        threshold.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(threshold, controller.getMessage("Threshold")));
        
        IJob monitorJob = controller.getSymmetricEngine().getJobManager().getJob("Monitor");
        // A schedule containing spaces is a cron expression rather than a period
        if(monitorJob.getSchedule().trim().contains(" ")) {
            // A cron schedule gives no fixed period to compare against, so the run period is a
            // plain text field that must not be empty outside bulk mode.
            HasValue<?,String> runPeriod = new TextField();
            ((Component)runPeriod).setId("runPeriod");
            runPeriod.setRequiredIndicatorVisible(!isBulk);
            binder.forField(runPeriod)
                .withValidator((Serializable & SerializablePredicate<String>) value -> ((value != null && !value.isEmpty()) || isBulk), controller.getMessage("%s is required.", "Run Period (seconds)"))
                .bind("runPeriod");
            fieldList.add(new FormField(runPeriod, controller.getMessage("Run Period (seconds)")));
        } else {
            // Otherwise the job schedule is treated as a number of seconds, and the field gets a
            // customize button plus a hint showing when the monitor will actually run.
            HasValue<?,String> runPeriod = new CustomizeRunPeriodField(null);
            ((Component)runPeriod).setId("runPeriod");
            ((CustomizeRunPeriodField)runPeriod).setButtonCaption(controller.getMessage("Customize"));
            ((CustomizeRunPeriodField)runPeriod).addClickListener((Serializable & ComponentEventListener) event -> {
                RunPeriodDialog dialog = new RunPeriodDialog(controller, runPeriod);        
                dialog.addOpenedChangeListener((Serializable & ComponentEventListener) openedEvent -> formListener.getFormLayout()
                        .enableCancelShortcut(!((GeneratedVaadinDialog.OpenedChangeEvent) openedEvent).isOpened()));
                dialog.open();
            });
            final Span runPeriodSpan = new Span();
            // The schedule text must parse as an integer here, since it went down this branch only
            // because it has no spaces.
            int jobPeriod = Integer.parseInt(monitorJob.getSchedule());
            runPeriod.addValueChangeListener((Serializable & HasValue.ValueChangeListener) event -> {
                // Commas are stripped before parsing, so "3,600" is read as 3600.
                int monitorPeriod = Integer.parseInt(((String) event.getValue()).replace(",", ""));
                // The hint rounds the requested period up to a whole multiple of the job period:
                // with a job period of 60 and a monitor period of 150, ceil(2.5) is 3 and the text
                // says it runs every 180 seconds; a monitor period of 30 is at or below 60, so it
                // runs with every job run.
                if (monitorPeriod <= jobPeriod) {
                    runPeriodSpan.setText("Runs every " + UiUtils.formatDurationFull(jobPeriod) + " with monitor job");
                } else {
                    runPeriodSpan.setText("Runs every " + UiUtils.formatDurationFull((long) Math.ceil((double) monitorPeriod / jobPeriod) * jobPeriod));
                }
            });
            fieldList.add(new FormField(runPeriod, controller.getMessage("Run Period"), runPeriodSpan));
        }

        TextField runCount = new TextField();
        runCount.setWidth("8em");
        if(isBulk) {
            runCount.getStyle().set("padding-left", "16px");
        }
        // Starts at "0", which is also the value restored whenever averaging is switched off.
        runCount.setValue("0");
        runCount.setId("runCount");
        binder.forField(runCount)
            .withConverter(new StringToIntegerConverter(controller.getMessage("Run Count must be an integer.")))
            .withValidator((Serializable & SerializablePredicate<Integer>) value -> (value != null || isBulk), controller.getMessage("%s is required.", "Run Count"))
            .bind("runCount");
        runCount.setRequiredIndicatorVisible(!isBulk);
        // The checkbox starts ticked and the field enabled only for an existing monitor edited
        // alone whose stored run count is above 1.
        boolean isRunCountSet = (!newItemFlag && !isBulk && itemSet.iterator().next().getRunCount() > 1);
        runCount.setEnabled(isRunCountSet);
        HorizontalLayout runCountComponents = new HorizontalLayout();
        Checkbox takeAverage = new Checkbox(controller.getMessage("Take an average from multiple runs"));
        takeAverage.setValue(isRunCountSet);
        // Ticking only enables the field; unticking disables it and resets it to "0", so a hidden
        // count is never kept.
        takeAverage.addValueChangeListener((Serializable & HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<?,Boolean>>) event -> {
            if(event.getValue()) {               
                runCount.setEnabled(true);
            } else {
                runCount.setEnabled(false);
                runCount.setValue("0");
            }
        });
        runCountComponents.add(takeAverage);
        fieldList.add(new FormField(runCount, controller.getMessage("Run Count"), runCountComponents));

        severityLevel = new Slider(1, 3);
        severityLevel.setId("severityLevel");
        // Severity names are keyed by the stored value, so the label looks up the slider step
        // times 100 and starts with the name for 100.
        Map<Integer, String> severityLevelNames = Monitor.getSeverityLevelNames();
        Span severityLevelSpan = new Span(severityLevelNames.get(100));
        severityLevel.addValueChangeListener((Serializable & HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<?,Integer>>) event -> {
            severityLevelSpan.setText(severityLevelNames.get(event.getValue() * 100));
        });
        // A new monitor starts at step 1; an existing one uses its stored severity divided by 100
        // with integer division, so 300 gives step 3.
        severityLevel.setValue(newItemFlag ? 1 : itemSet.iterator().next().getSeverityLevel() / 100);
        fieldList.add(new FormField(severityLevel, controller.getMessage("Severity Level"), severityLevelSpan));
        
        Checkbox enabled = new Checkbox();
        enabled.setId("enabled");
        binder.forField(enabled)
            .bind("enabled");
        fieldList.add(new FormField(enabled, controller.getMessage("Enabled")));
    }
    
    @Override
    protected void generateNewItem() {
        // External id and node group default to "ALL"; saveMonitor later replaces both from the
        // chosen target node.
        Monitor monitor = new Monitor();    
        monitor.setExternalId("ALL");
        monitor.setNodeGroupId("ALL");
        // Uses the first key in the severity map's iteration order as the default level.
        monitor.setSeverityLevel(Monitor.getSeverityLevelNames().keySet().iterator().next());
        monitor.setEnabled(true);
        newItem = monitor;
    }
    
    @Override
    public boolean save() {
        // Nothing is written or saved unless every bound field passes validation; failure returns
        // false and the form stays open for correction.
        if (binder.validate().isOk()) {
            if(!isBulk) {
                Monitor monitor;
                if (!newItemFlag) {
                    try {
                        // On a ValidationException a notification is shown and execution goes on
                        // to save the monitor object as it is.
                        binder.writeBean(itemSet.iterator().next());
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    monitor = itemSet.iterator().next();
                } else {
                    try {
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    monitor = newItem;
                }
                // Applied after writeBean because the slider is not bound, so the stored severity
                // always comes from the slider.
                monitor.setSeverityLevel(severityLevel.getValue() * 100);
                saveMonitor(monitor);
                addEvent(newItemFlag ? "Monitor Created" : "Monitor Modified", monitor.getMonitorId());    
            } else {
                // Bulk mode skips the binder: for each monitor, each field whose checkbox is
                // ticked is matched by component id and its raw value is parsed here, so unticked
                // fields keep each monitor's own value.
                for (Monitor monitor : itemSet) {
                    for (FormField formField : fieldList) {
                        HasValue<?,?> field = formField.getField();
                        Checkbox checkbox = formField.getCheckbox();
                        if(checkbox != null && checkbox.getValue() && field instanceof Component) {
                            switch ((String)((Component)field).getId().orElse("")) {
                                case "targetNode":
                                    monitor.setTargetNode((String)field.getValue());
                                    break;
                                case "type":
                                    monitor.setType((String)field.getValue());
                                    break;
                                case "threshold":
                                    // Parses the field's text directly rather than going through
                                    // the binder's converter.
                                    monitor.setThreshold(Long.valueOf((String)field.getValue()));
                                    break;
                                case "runPeriod":
                                    // Commas are removed first, matching the parsing done in the
                                    // run period hint.
                                    monitor.setRunPeriod(Integer.valueOf(((String)field.getValue()).replace(",", "")));
                                    break;
                                case "runCount":
                                    monitor.setRunCount(Integer.valueOf((String)field.getValue()));
                                    break;
                                case "severityLevel":
                                    // Reads the slider field rather than the generic field value
                                    // so the stored level is scaled by 100 as in single edits.
                                    monitor.setSeverityLevel(severityLevel.getValue() * 100);
                                    break;
                                case "enabled":
                                    monitor.setEnabled((Boolean)field.getValue());
                                    break;
                            }
                        }
                    }
                    saveMonitor(monitor);
                }
                // One event is logged for the whole batch, carrying the set of all affected
                // monitor ids.
                addEvent("Monitor Modified", itemSet.stream().map(Monitor::getMonitorId).collect(Collectors.toSet()));
            }
            // The listener is optional and is called only after every monitor has been saved.
            if (formListener != null) {
                formListener.formSaved();
            }
            return true;
        }
        return false;
    }
    
    /**
     * Mutates the given monitor before persisting it, so callers see the derived external id, node
     * group and update stamp afterwards.
     */
    public void saveMonitor(Monitor monitor) {
        // A target ending in " only" restricts the monitor to this node
        if(monitor.getTargetNode().endsWith(" only")) {
            monitor.setExternalId(controller.getSymmetricEngine().getParameterService().getExternalId());
            monitor.setNodeGroupId(controller.getSymmetricEngine().getParameterService().getNodeGroupId());
        } else {
            // Any other target is either "ALL" or a node group id, which becomes the node group
            // while the external id is set to "ALL"; choosing "ALL" thus gives "ALL" for both.
            monitor.setNodeGroupId(monitor.getTargetNode());
            monitor.setExternalId("ALL");
        }
        monitor.setLastUpdateBy(controller.getConsoleUser().getUserId());
        monitor.setLastUpdateTime(new Date());
        controller.getSymmetricEngine().getMonitorService().saveMonitor(monitor);
    }

    @Override
    public void delete() {
        IMonitorService monitorService = controller.getSymmetricEngine().getMonitorService();
        // Deletes by monitor id one at a time, then logs a single event with every deleted id.
        for (Monitor monitor : itemSet) {
            monitorService.deleteMonitor(monitor.getMonitorId());
        }
        addEvent("Monitor Deleted", itemSet.stream().map(Monitor::getMonitorId).collect(Collectors.toSet()));
        if (formListener != null) {
            formListener.formDeleted();
        }
    }

    @Override
    protected List<String> getOrderedFieldIds() {
        // These ids match the ones assigned to components in initFields, in the order the fields
        // are created there.
        List<String> orderedFields = new ArrayList<String>();
        orderedFields.add("monitorId");
        orderedFields.add("targetNode");
        orderedFields.add("type");
        orderedFields.add("threshold");
        orderedFields.add("runPeriod");
        orderedFields.add("runCount");
        orderedFields.add("severityLevel");
        orderedFields.add("enabled");
        return orderedFields;
    }
    
    @Override
    public String getKeyId() {
        // Names the id of the key field, which the bulk branch of save never writes.
        return "monitorId";
    }

    @Override
    public String getHelpSectionName() {
        return "_monitors";
    }
    
}
