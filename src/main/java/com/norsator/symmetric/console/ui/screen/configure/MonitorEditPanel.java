/*
 * Displays monitors in a searchable grid with a computed per-monitor notification count, and adds
 * a slider that changes how often the monitor job runs. onRefresh loads the notification list into
 * a shared field, sets the search text, then refreshes the UI. fillGrid reads that search text to
 * narrow the list by monitor id. The notification column reads the field when it renders, so
 * counts stay zero until onRefresh has loaded notifications. The slider and Apply button write the
 * job schedule back through the parameter service and log a console event.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.Notification;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.Slider;
import com.norsator.symmetric.console.ui.form.AbstractForm;
import com.norsator.symmetric.console.ui.form.MonitorForm;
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
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.job.IJob;
import org.norsator.symmetric.model.JobDefinition;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class MonitorEditPanel extends
    AbstractEditPanel<Monitor> implements ITitled {

    private static final long serialVersionUID = 1L;
    /**
     * Shared between onRefresh, which fills it, and the notifications column, which counts from
     * it; configureGridColumns resets it to an empty list.
     */
    protected List<Notification> notifications;

    public MonitorEditPanel(IUIController controller) {
        super("Monitors watch the system for problems and record an event when a configured threshold is exceeded.", controller);
    }

    @Override
    protected AbstractForm<Monitor> createForm(
            boolean newItemFlag, boolean deleteFlag) {
        return new MonitorForm(controller, grid.getSelectedItems(), newItemFlag, deleteFlag);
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

    @Override
    protected String getId(Monitor item) {
        return item.getMonitorId();
    }

    @Override
    protected void addButtonsMiddle(FlexLayout buttonLayout) {
    	
    	buttonLayout.setAlignItems(FlexComponent.Alignment.CENTER);
    	buttonLayout.add(buildSeperater());

    	Span intervalSpan = new Span("Monitor Job Interval");
        buttonLayout.add(intervalSpan);
        
        // The slider works in seconds, while the job schedule is a millisecond count held as a
        // string.
        IJob monitorJob = controller.getSymmetricEngine().getJobManager().getJob("Monitor");
        
        String schedule = monitorJob.getSchedule();
        
        // Default of 30000 ms (30 seconds), kept whenever the schedule is null or not a plain
        // number, since any parse exception is swallowed below.
        double interval = 30000;
        
        try {
            interval = Double.parseDouble(schedule);
        } catch (Exception e) { }
        
        // Range is normally 5 to 300 seconds but widens to include the current interval, e.g. a
        // 600000 ms schedule gives 5 to 600 and a 2000 ms schedule gives 2 to 300.
        Slider monitorJobInterval = new Slider((int)Math.min(5, interval/1000), (int)Math.max(300, interval/1000));
        
        monitorJobInterval.setPin(true);
        // The cast binds before the division, so the double becomes an int and is then
        // integer-divided, e.g. 30000.0 becomes 30000 and then 30.
        monitorJobInterval.setValue((int)interval/1000);
        monitorJobInterval.setId("monitorJobInterval");

        Span intervalValue = new Span(monitorJobInterval.getValue().toString().replace(".0", "")+ " seconds");
        
        Button applyButton = new Button(controller.getMessage("Apply"));
        
        applyButton.getStyle().set("margin", "4px 4px 4px 8px");
        
        // Any slider move updates the seconds label and enables Apply, so the job is only
        // rescheduled when the user confirms.
        monitorJobInterval.addValueChangeListener((HasValue.ValueChangeListener & Serializable) event -> {
            intervalValue.setText(((Integer)event.getValue()).toString().replace(".0", "")+ " seconds");
            
            applyButton.setEnabled(true);
        });
        
        buttonLayout.add(monitorJobInterval);
        buttonLayout.add(intervalValue);
        // Starts disabled because nothing has changed yet.
        applyButton.setEnabled(false);
        
        
        applyButton.addClickListener((ComponentEventListener & Serializable) event -> {
        	
        	JobDefinition definition = monitorJob.getJobDefinition();
        	
        	// Converts seconds back to milliseconds, e.g. a slider value of 45 is saved as
        	// "45000".
        	definition.setSchedule(String.valueOf(monitorJobInterval.getValue().intValue() * 1000).replace(".0", ""));
        	
            IParameterService parameterService = controller.getSymmetricEngine()
    				.getParameterService();

                        
            // Both parameters are stored for all groups and all nodes and tagged with the current
            // user's id.
            parameterService.saveParameter("ALL",
    				"ALL", definition.getStartParameter(),
    				definition.isAutomaticStartup(), controller.getConsoleUser().getUserId());

            parameterService.saveParameter("ALL",
    				"ALL", definition.getPeriodicParameter(),
    				definition.getSchedule(), controller.getConsoleUser().getUserId());
    		// Removing the cron parameter leaves the periodic millisecond value as the schedule
    		// this job stores.
    		parameterService.deleteParameter("ALL", "ALL", definition.getCronParameter());
                    
    		String nodeId = controller.getSymmetricEngine().getNodeId();

    		// The engine's own node id fills both node fields of the audit event, and the job name
    		// is its detail.
    		controller.getConsoleEventService().addEvent(new ConsoleEvent(
    				controller.getConsoleUser().getUserId(), "Job Modified", nodeId, nodeId, null,
                    definition.getJobName()));
            
            // Disabled again until the next slider change, so the same value is not saved twice.
            applyButton.setEnabled(false);
        });
        
        buttonLayout.add(applyButton);
    }

    
    @Override
    protected void initGrid() {
        this.grid = new Grid<Monitor>(Monitor.class);
    }

    @Override
    protected void fillGrid(Grid<Monitor> grid) {
        IMonitorService monitorService = controller.getMonitorService();

        // The list is reused and cleared instead of replaced, unless this is the first fill.
        if (itemList != null) {
            itemList.clear();
        } else {
            this.itemList = new ArrayList<Monitor>();            
        }

        String searchValue = searchField.getValue();
        
        // With search text, only monitors whose id passes CommonUiUtils.isFilteredOut are kept;
        // other columns are not searched.
        if (!StringUtils.isBlank(searchValue)) {            
        	List<Monitor> allMonitors = monitorService.getMonitors();
            for (Monitor monitor : allMonitors) {
                if (!CommonUiUtils.isFilteredOut(monitor.getMonitorId(), searchValue)) {
                	itemList.add(monitor);
                }
            }
        } else {
            // Without search text, itemList becomes the list the service returns rather than a
            // filled copy.
            itemList = monitorService.getMonitors();
        }

        updateItems(itemList);
    }

    @Override
    protected void configureGridColumns() {    
        super.configureGridColumns();

        notifications = new ArrayList<>();

        // counts the enabled notifications that apply to each monitor
        columnVisibilityToggler.addColumn(grid.addColumn((ValueProvider & Serializable) item -> {
        	// Insight monitors always show 0, whatever notifications exist.
        	Monitor monitor = (Monitor)item;
        	if (monitor.isInsight()) {
        		return 0;
        	}
        	int count = 0;
        	for (Notification notification : notifications) {
	        	List<String> filteredMonitorIds = notification.getExpression().getMonitorIds();
	        	String notificationTarget = notification.getTargetNode();
	        	String monitorTarget = monitor.getTargetNode();
	        	// A notification counts when it is enabled, its severity is at or below the
	        	// monitor's, its monitor id list is empty or names this monitor, and its target
	        	// matches. Targets match when either is "ALL", both are equal, or one ends in "
	        	// only" and its node group id equals the other's target. For example, a
	        	// notification targeting "ALL" with no monitor ids and severity 100 counts for an
	        	// enabled-or-not monitor of severity 200.
	        	if (notification.isEnabled() &&
	        			notification.getSeverityLevel() <= monitor.getSeverityLevel() &&
	        			(filteredMonitorIds.isEmpty() || filteredMonitorIds.contains(monitor.getMonitorId())) &&
	            		(notificationTarget.equals("ALL") || monitorTarget.equals("ALL") ||
	            				notificationTarget.equals(monitorTarget) ||
	            				(notificationTarget.endsWith(" only") && notification.getNodeGroupId().equals(monitorTarget)) ||
	            				(monitorTarget.endsWith(" only") && monitor.getNodeGroupId().equals(notificationTarget)))) {
	            		count++;
	        		}
        		}
        	return count;
        }).setHeader(controller.getMessage("Notifications")).setKey("notifications").setResizable(true)
                , controller.getMessage("Notifications"));

        // Places the computed notifications column after severity; every key here must exist as a
        // grid column.
        grid.setColumnOrder(Arrays.asList(
        		grid.getColumnByKey("monitorId"),
        		grid.getColumnByKey("targetNode"),
        		grid.getColumnByKey("type"),
        		grid.getColumnByKey("threshold"),
        		grid.getColumnByKey("runPeriod"),
        		grid.getColumnByKey("runCount"),
        		grid.getColumnByKey("severityLevelName"),
        		grid.getColumnByKey("notifications"),
        		grid.getColumnByKey("displayOrder"),
        		grid.getColumnByKey("insight"),
        		grid.getColumnByKey("pinned"),
        		grid.getColumnByKey("enabled"),
        		grid.getColumnByKey("lastUpdateTime"),
        		grid.getColumnByKey("lastUpdateBy"),
        		grid.getColumnByKey("createTime")
        		));
    }

    @Override
    protected String getKeyColumn() {
        return "monitorId";
    }

    @Override
    protected String[] getFilterColumns() {
        // Matches the only field fillGrid filters on.
        String[] columns = {"monitorId"};
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {

        // LinkedHashMap keeps insertion order for the column list; notifications is absent because
        // configureGridColumns adds it separately.
        Map<String, String> columns = new LinkedHashMap<String,String>();
        columns.put("monitorId", controller.getMessage("Monitor Id"));
        columns.put("targetNode", controller.getMessage("Target Nodes"));
        columns.put("type", controller.getMessage("Monitor Type"));
        columns.put("threshold", controller.getMessage("Threshold"));
        columns.put("runPeriod", controller.getMessage("Run Period (seconds)"));
        columns.put("runCount", controller.getMessage("Run Count"));
        columns.put("severityLevelName", controller.getMessage("Severity Level"));
        columns.put("enabled", controller.getMessage("Enabled"));
        columns.put("displayOrder", controller.getMessage("Display Order"));
        columns.put("insight", controller.getMessage("Is Insight"));
        columns.put("pinned", controller.getMessage("Is Pinned"));
        columns.put("lastUpdateTime", controller.getMessage("Last Updated"));
        columns.put("lastUpdateBy", controller.getMessage("Last Updated By"));
        columns.put("createTime", controller.getMessage("Created"));

        return columns;
    }

	@Override
	public void onRefresh(Object... params){
		// An optional first parameter becomes the search text before the grid reloads.
		if (params != null && params.length > 0) {
			searchField.setValue(params[0].toString());
		}
		// Loaded before refreshUI so the notification counts use the current list.
		notifications = controller.getMonitorService().getNotifications();
		refreshUI();
	}

	@Override
    protected boolean isDeleteEnabled(StringBuilder reason) {
        // With rows selected, deletion depends only on write privilege for this screen.
        if (!grid.getSelectedItems().isEmpty()) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Configure Monitors Screen")) {
                return true;
            } else {
                reason.append(String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
                return false;
            }
        }

        reason.append(String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
        return false;
	}

    @Override
    protected boolean isNewEnabled(StringBuilder reason) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Configure Monitors Screen")) {
            return true;
        } else{
            // Falls back to "unknown" so the message never shows a null role.
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            reason.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));

            return false;
        }
	}

    @Override
    protected boolean isEditEnabled(StringBuilder reason) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Configure Monitors Screen")) {
            return true;
        } else{
            // Same role fallback as isNewEnabled.
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            reason.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));

            return false;
        }
	}

    @Override
    protected boolean gridCanBeModified()
    {
        // Checks read privilege, unlike the new, edit and delete checks, which need write
        // privilege.
        return controller.getConsoleUser().hasPrivilegeRead("Configure Monitors Screen");
    }

    @Override
	protected boolean canSaveAsCopy() {
		return true;
	}

	@Override
    protected void hideColumns() {
        // These columns exist but start hidden; users can reveal them through the column toggler.
        grid.getColumnByKey("displayOrder").setVisible(false);
        grid.getColumnByKey("insight").setVisible(false);
        grid.getColumnByKey("pinned").setVisible(false);
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
    }

	@Override
	public String getDocAnchor() {
		return "/doc/html/user-guide.html#_monitors";
	}
}
