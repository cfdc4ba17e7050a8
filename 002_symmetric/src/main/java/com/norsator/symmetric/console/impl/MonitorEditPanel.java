/*
 * Builds the console screen for listing, filtering and managing monitors, plugging
 * monitor-specific pieces into the generic CRUD panel it extends. The grid is filled from the
 * engine's monitor service, optionally narrowed by the search field, and gains a computed column
 * counting the notifications that apply to each monitor. The button bar also gets a slider that
 * reads the Monitor job's periodic schedule and, on Apply, writes it back as engine parameters and
 * logs a console event. Privilege checks against the monitors screen decide whether new, edit and
 * delete are offered, and fill the tooltip when they are not.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.AbstractCrudPanel;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.norsator.symmetric.console.ui.common.Slider;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.job.IJob;
import org.norsator.symmetric.model.JobDefinition;
import org.norsator.symmetric.model.Monitor;
import org.norsator.symmetric.model.Notification;
import org.norsator.symmetric.service.IMonitorService;
import org.norsator.symmetric.service.IParameterService;

public class MonitorEditPanel extends AbstractCrudPanel implements ScreenPanel {

    private static final long serialVersionUID = 1L;

    public MonitorEditPanel(ConsoleController controller) {
        super("Monitors watch the system for problems and record an event when a configured threshold is exceeded.", controller);
    }
    
    @Override
    protected AbstractEditForm<Monitor> createForm(boolean newItemFlag) {
        // Hands the form the grid's current selection together with the flag, so one form class
        // serves both creating and editing.
        return new MonitorForm(controller, grid.getSelectedItems(), newItemFlag);
    }
    
    @Override
    public String getTitleKey() {
        return "Monitors";
    }
    
    @Override
    public String getEditTitle() {
        return "Edit '%s' Monitor";
    }
    
    @Override
    public String getNewTitle() {
        return "New Monitor";
    }
    
    protected String getMonitorId(Monitor item) {
        return item.getMonitorId();
    }

    /*
     * Extending this for the jobs slider to add a button
     */
    @SuppressWarnings("serial")
    @Override
    protected void addButtonsMiddle(FlexLayout buttonLayout) {
        // Adds the interval controls between the base panel's buttons: a label, a slider in
        // seconds, a live value label and an Apply button that stays disabled until the slider
        // moves.
        buttonLayout.setAlignItems(FlexComponent.Alignment.CENTER);
        buttonLayout.add(buildSeperater());
        Span intervalSpan = new Span("Monitor Job Interval");
        buttonLayout.add(intervalSpan);
        IJob monitorJob = controller.getSymmetricEngine().getJobManager().getJob("Monitor");
        String schedule = monitorJob.getSchedule();
        // The schedule is read as milliseconds; when it does not parse as a number, the exception
        // is swallowed and the 30000 ms default is kept.
        double interval = 30000;
        try {
            interval = Double.parseDouble(schedule);
        } catch(Exception e) {}
        // The range always covers at least 5 to 300 seconds and widens to include the current
        // value: a schedule of 30000 gives 5..300 with 30 selected, while 600000 gives 5..600.
        Slider monitorJobInterval = new Slider((int)Math.min(5, interval/1000), (int)Math.max(300, interval/1000));
        monitorJobInterval.setPin(true);
        // The cast applies to interval before the division, so this is integer division; 30000
        // becomes 30.
        monitorJobInterval.setValue((int)interval/1000);
        monitorJobInterval.setId("monitorJobInterval");
        // Stripping .0 shows a whole number such as 30 rather than 30.0.
        Span intervalValue = new Span(monitorJobInterval.getValue().toString().replace(".0", "") + " seconds");
        Button applyButton = new Button(controller.getMessage("Apply"));
        applyButton.getStyle().set("margin", "4px 4px 4px 8px");
        monitorJobInterval.addValueChangeListener((HasValue.ValueChangeListener & Serializable)event -> {
            intervalValue.setText(event.getValue().toString().replace(".0", "") + " seconds");
            applyButton.setEnabled(true);
        });
        buttonLayout.add(monitorJobInterval);
        buttonLayout.add(intervalValue);
        // Starts disabled so Apply only becomes clickable after the value-change listener above
        // fires.
        applyButton.setEnabled(false);
        applyButton.addClickListener((ComponentEventListener & Serializable)e -> {
            JobDefinition definition = monitorJob.getJobDefinition();
            // Converts seconds back to milliseconds, e.g. 45 becomes 45000, with any trailing .0
            // removed before it is stored as the schedule.
            definition.setSchedule(String.valueOf((monitorJobInterval.getValue() * 1000)).replace(".0", ""));
            IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
            // Saves at the ALL/ALL scope with the console user recorded as the changer; the start
            // flag is re-saved unchanged alongside the new period.
            parameterService.saveParameter("ALL", "ALL", definition.getStartParameter(), definition.isAutomaticStartup(), controller.getConsoleUser().getUserId());
            parameterService.saveParameter("ALL", "ALL", definition.getPeriodicParameter(), definition.getSchedule(), controller.getConsoleUser().getUserId());
            // Deletes the cron parameter so that, at this scope, only the periodic setting just
            // saved remains.
            parameterService.deleteParameter("ALL", "ALL", definition.getCronParameter());
            String nodeId = controller.getSymmetricEngine().getNodeId();
            // Records the change as a Job Modified event with this node as both source and target.
            controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Job Modified", nodeId, nodeId, null,  definition.getJobName()));
            // Disabled again until the slider is moved.
            applyButton.setEnabled(false);
        });
        buttonLayout.add(applyButton);
    }
    
    @Override
    protected void initGrid() {
        grid = new Grid<>(Monitor.class);
    }

    @Override
    protected void fillGrid(Grid g) {
        IMonitorService monitorService = controller.getSymmetricEngine().getMonitorService();
        // Reuses the existing list when there is one; the blank-search branch below replaces it
        // with the service's list instead.
        if(itemList != null) {
            itemList.clear();
        } else {
            itemList = new ArrayList<Monitor>();
        }
        if(!StringUtils.isBlank(searchField.getValue())) {
            List<Monitor> allMonitors = monitorService.getMonitors();
            for(Monitor monitor : allMonitors) {
                // Case-insensitive substring match on the monitor id only, so searching "cpu"
                // keeps a monitor named "HighCPU".
                if(monitor.getMonitorId().toLowerCase().contains(searchField.getValue().toLowerCase())) {
                    itemList.add(monitor);
                }
            }
        } else {
            itemList = monitorService.getMonitors();
        }
        g.setItems(itemList);
    }

    @Override
    protected void configureGridColumns() {
        super.configureGridColumns();
        // Adds a computed Notifications column and registers it with the visibility toggler under
        // the same label. The count is recomputed from a fresh notification list each time a row's
        // value is requested.
        columnVisibilityToggler.addColumn(grid.addColumn((ValueProvider & Serializable)m -> {
                    Monitor monitor = (Monitor)m;
                    List<Notification> notifications = controller.getSymmetricEngine().getMonitorService().getNotifications();
                    int count = 0;
                    for(Notification notification : notifications) {
                        String notificationTarget = notification.getTargetNode();
                        String monitorTarget = monitor.getTargetNode();
                        // A notification counts when it is enabled, its severity level is at or
                        // below the monitor's, and the targets overlap: either side is ALL, both
                        // name the same target, or one side's target ends in " only" and that
                        // side's node group id equals the other side's target. E.g. a monitor on
                        // "corp" at severity 300 counts an enabled notification on "corp" at 100,
                        // but not one at 400.
                        if(notification.isEnabled() &&
                                notification.getSeverityLevel() <= monitor.getSeverityLevel() && 
                                (notificationTarget.equals("ALL") || monitorTarget.equals("ALL") || 
                                        notificationTarget.equals(monitorTarget) ||
                                        (notificationTarget.endsWith(" only") && notification.getNodeGroupId().equals(monitorTarget)) ||
                                        (monitorTarget.endsWith(" only") && monitor.getNodeGroupId().equals(notificationTarget)))) {
                            count++;
                        }
                    }
                    return count;
                })
                        .setHeader(controller.getMessage("Notifications"))
                        .setKey("notifications")
                        .setResizable(true), controller.getMessage("Notifications"));
        // Places the computed notifications column right after severity; each getColumnByKey
        // relies on a key declared in getVisibleGridColumns or on the notifications key set above.
        grid.setColumnOrder(grid.getColumnByKey("monitorId"), grid.getColumnByKey("targetNode"), grid.getColumnByKey("type"), grid.getColumnByKey("threshold"), 
                grid.getColumnByKey("runPeriod"), grid.getColumnByKey("runCount"), grid.getColumnByKey("severityLevelName"), grid.getColumnByKey("notifications"),
                grid.getColumnByKey("enabled"), grid.getColumnByKey("lastUpdateTime"), grid.getColumnByKey("lastUpdateBy"), grid.getColumnByKey("createTime"));
    }
    
    @Override
    protected String getKeyColumn() {
        return "monitorId";
    }
    
    @Override
    protected String[] getFilterColumns() {
        String[] columns = {"monitorId"};
        return columns;
    }
    
    @Override
    protected Map<String, String> getVisibleGridColumns() {
        // LinkedHashMap keeps insertion order, so the columns are listed in the order they are put
        // here.
        Map<String, String> columns = new LinkedHashMap<String, String>();
        columns.put("monitorId", controller.getMessage("Monitor Id"));
        columns.put("targetNode", controller.getMessage("Target Nodes"));
        columns.put("type", controller.getMessage("Monitor Type"));
        columns.put("threshold", controller.getMessage("Threshold"));
        columns.put("runPeriod", controller.getMessage("Run Period (seconds)"));
        columns.put("runCount", controller.getMessage("Run Count"));
        columns.put("severityLevelName", controller.getMessage("Severity Level"));
        columns.put("enabled", controller.getMessage("Enabled"));
        columns.put("lastUpdateTime", controller.getMessage("Last Updated"));
        columns.put("lastUpdateBy", controller.getMessage("Last Updated By"));
        columns.put("createTime", controller.getMessage("Created"));
        return columns;
    }

    @Override
    public void onRefresh(Object... params) {
        // A first parameter, if given, becomes the search text before refreshing, so a caller can
        // open the screen already filtered to a monitor id.
        if(params != null && params.length > 0) {
            searchField.setValue(params[0].toString());
        }
        refreshUI();
    }

    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        // Delete needs both a selection and write privilege; with nothing selected it also returns
        // false and appends the same role message.
        if(!grid.getSelectedItems().isEmpty()) {
            if(controller.getConsoleUser().hasPrivilegeWrite("Configure Monitors Screen")) {
                return true;
            } else {
                tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
                return false;
            }
        } else {
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            return false;
        }
    }

    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        if(controller.getConsoleUser().hasPrivilegeWrite("Configure Monitors Screen")) {
            return true;
        } else {
            // Falls back to "unknown" when the user has no role, so the tooltip never shows null.
            String consoleRoleId = "unknown";
            if(controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
            return false;
        }
    }

    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {
        if(controller.getConsoleUser().hasPrivilegeWrite("Configure Monitors Screen")) {
            return true;
        } else {
            String consoleRoleId = "unknown";
            if(controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
            return false;
        }
    }
    
    @Override
    protected boolean gridCanBeModified() {
        boolean canModify = false;
        // Only read privilege is required here, unlike the write checks used for new, edit and
        // delete.
        canModify = controller.getConsoleUser().hasPrivilegeRead("Configure Monitors Screen");
        return canModify;
    }

    @Override
    protected void hideColumns() {
        // The three audit columns start hidden.
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
    }
    
    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_monitors";
    }

    @Override
    protected String getId(Object o) {
        // Casts without checking, so the object must be a Monitor; anything else throws
        // ClassCastException.
        return getMonitorId((Monitor)o);
    }
}
