/*
 * Computes a replication health score for a dashboard panel and shows it as a donut chart with a
 * percentage, four clickable status lines and a system-error notice. refreshData queries the
 * engine and the monitor service and fills the counter fields. refreshUI then reads only those
 * fields to set texts, style classes, visibility and chart values, so it must run after
 * refreshData. Each check category adds its possible count to totalHealth and its count minus
 * failures to verifiedHealth, and the ratio of the two is the score. The constructor lays out the
 * components and builds the chart once; later refreshes only replace the dataset values.
 */
package com.norsator.symmetric.console.ui.screen.dashboard;

import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.OutgoingBatches;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.vaadin.ui.common.Label;
import org.vaadin.addons.chartjs.ChartJs;
import org.vaadin.addons.chartjs.config.DonutChartConfig;
import org.vaadin.addons.chartjs.data.PieDataset;

public class HealthPanel extends AbstractDashboardPanel {

	private static final long serialVersionUID = 1L;
	
    /**
     * Channel ids treated as system channels. Error batches on these are kept out of the outgoing
     * and incoming error counts and the health score, and are reported only through the
     * system-error notice.
     */
    final Set<String> systemChannelIdSet = new HashSet<>(Arrays.asList("heartbeat", 
    		"config", "system", "monitor", "dynamic"));
    
    /**
     * Sum of all checks across channels, nodes and monitors, rebuilt by each refreshData call.
     */
    int totalHealth = 0;
    /**
     * Checks that passed. Errors are counted per batch, so this can drop below zero when errors
     * outnumber active channels; refreshUI clamps the ratio for that reason.
     */
    int verifiedHealth = 0;

    /**
     * Counters written by refreshData and read by refreshUI and by the click listeners.
     */
    int outgoingErrorCount = 0;
    int outgoingSystemErrorCount = 0;
    int outgoingActiveChannelCount = 0;
    int incomingErrorCount = 0;
    int incomingSystemErrorCount = 0;
    int incomingActiveChannelCount = 0;
    int offlineNodeCount = 0;
    int monitorEventCount = 0;

    /**
     * Shows the formatted health percent under the chart.
     */
    Span healthSummarySpan = new Span("");
    
    /**
     * Status lines; refreshUI gives each either the "healthy" or the "unhealthy" class, and the
     * batch listeners read "unhealthy" to choose a filtered view.
     */
    Label batchesOutgoingInError = new Label("");
    Label batchesIncomingInError = new Label("");
    Label offlineNodes = new Label("");
    Label monitorsFired = new Label("");

    Span systemErrorSpan = new Span("");

    Button moreButton;
    
    /**
     * Holds the system-error text and the "more" button; hidden until refreshUI finds system
     * errors.
     */
    HorizontalLayout systemErrorLayout;

    NumberFormat defaultPercentFormat = NumberFormat.getPercentInstance();

    ChartJs chart;
    List<String> labels = new ArrayList<>();
    /**
     * Shared by buildChart and refreshUI; after a refresh it holds two values, the healthy and
     * unhealthy percents.
     */
    PieDataset dataSet = new PieDataset();


    public HealthPanel(final IUIController controller) {
        super("Overview", controller);
        content.setSpacing(false);
        
        defaultPercentFormat.setMinimumFractionDigits(0);
        
        HorizontalLayout columnHeader = new HorizontalLayout();

        HorizontalLayout healthHeader = buildHeader("Health", new Span("Checks to monitor health"), new Icon(VaadinIcon.HEART));
        healthHeader.setWidth("100%");
        columnHeader.addAndExpand(healthHeader);

        columnHeader.setSpacing(false);
        
        HorizontalLayout columnHolder = new HorizontalLayout();
        columnHolder.setSizeFull();

        VerticalLayout column1 = new VerticalLayout();
        column1.setSpacing(false);
        column1.setSizeFull();
        column1.getStyle().set("padding", "16px 16px 0 16px");

        batchesOutgoingInError.addClassName("health-link");
        batchesIncomingInError.addClassName("health-link");
        offlineNodes.addClassName("health-link");
        monitorsFired.addClassName("health-link");

        batchesOutgoingInError.addClassName("pseudo-link");
        batchesIncomingInError.addClassName("pseudo-link");
        offlineNodes.addClassName("pseudo-link");
        monitorsFired.addClassName("pseudo-link");
        
        // With read privilege, opens Outgoing Batches filtered to error status when the line is
        // marked unhealthy, otherwise unfiltered; without the privilege the click does nothing.
        batchesOutgoingInError.addClickListener((ComponentEventListener<ClickEvent<Label>> & Serializable) event -> {
            if (controller.getConsoleUser().hasPrivilegeRead("Outgoing Batches Screen")) {
                if (batchesOutgoingInError.hasClassName("unhealthy")) {
                	controller.goToView(controller.getMessage("Manage"), controller.getMessage("Outgoing Batches"), AbstractBatch.Status.ER);
                } else {
                    controller.goToView(controller.getMessage("Manage"), controller.getMessage("Outgoing Batches"));
                }
            }
        });
        // Same as the outgoing line, for Incoming Batches and its own privilege.
        batchesIncomingInError.addClickListener((ComponentEventListener<ClickEvent<Label>> & Serializable) event -> {
            if (controller.getConsoleUser().hasPrivilegeRead("Incoming Batches Screen")) {
                if (batchesIncomingInError.hasClassName("unhealthy")) {
                	controller.goToView(controller.getMessage("Manage"), controller.getMessage("Incoming Batches"), AbstractBatch.Status.ER);
                } else {
                    controller.goToView(controller.getMessage("Manage"), controller.getMessage("Incoming Batches"));
                }
            }
        });
        // Opens the Nodes view only for users with read privilege on it.
        offlineNodes.addClickListener((ComponentEventListener<ClickEvent<Label>> & Serializable) event -> {
            if (controller.getConsoleUser().hasPrivilegeRead("Nodes Screen")) {
            	controller.goToView(controller.getMessage("Manage"), controller.getMessage("Nodes"));
            }
        });
        // Opens the Monitors view only for users with read privilege on it.
        monitorsFired.addClickListener((ComponentEventListener<ClickEvent<Label>> & Serializable) event -> {
            if (controller.getConsoleUser().hasPrivilegeRead("Manage Monitors Screen")) {
            	controller.goToView(controller.getMessage("Manage"), controller.getMessage("Monitors"));
            }
        });

        column1.add(batchesOutgoingInError);
        column1.add(batchesIncomingInError);
        column1.add(offlineNodes);
        column1.add(monitorsFired);


        columnHolder.add(column1);

        columnHolder.setSpacing(true);
        
        systemErrorSpan.getElement().getThemeList().add("font-size-xs");
        systemErrorSpan.addClassName("less-contrast");
        
        // Goes to whichever direction has more system errors, filtered by "system"; a tie such as
        // 2 and 2 goes to Outgoing Batches.
        moreButton = UiUtils.createLinkButton("more", (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
        	if (outgoingSystemErrorCount >= incomingSystemErrorCount) {
	        	controller.goToView(controller.getMessage("Manage"),
				controller.getMessage("Outgoing Batches"), "system");
        	} else {
	        	controller.goToView(controller.getMessage("Manage"),
				controller.getMessage("Incoming Batches"), "system");
        	}
        });
        
        systemErrorLayout = new HorizontalLayout(systemErrorSpan, moreButton);
        systemErrorLayout.setPadding(false);
        systemErrorLayout.setVisible(false);        
        systemErrorLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);

        VerticalLayout chartLayout = new VerticalLayout();
        chartLayout.setPadding(false);

        content.add(columnHeader);        
        content.add(chartLayout);
        content.add(columnHolder);
        content.add(systemErrorLayout);
        
        // The chart area gets twice the flex grow of the status column.
        content.setFlexGrow(1, columnHolder);
        content.setFlexGrow(2, chartLayout);        
        
        content.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, systemErrorLayout);
        
        // Must run before the chart is added, since buildChart assigns the chart field.
        buildChart();
        chartLayout.add(chart);
        chartLayout.add(healthSummarySpan);
        
        chartLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, chart);
        chartLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, healthSummarySpan);        

    }
    
    @Override
    public void clearData() {
    	totalHealth = 0;
    	verifiedHealth = 0;

    	outgoingErrorCount = 0;
        outgoingActiveChannelCount = 0;
        incomingErrorCount = 0;
        incomingActiveChannelCount = 0;
        offlineNodeCount = 0;
        monitorEventCount = 0;
        
    }

    @Override
    public void refreshData(ISymmetricEngine engine) {

    	// Required first because totalHealth and verifiedHealth are built with +=.
    	clearData();

        int totalNodes = engine.getNodeService().findAllNodeSecurity(true).size();
        
        OutgoingBatches outgoingErrors = engine.getOutgoingBatchService().getOutgoingBatchErrors(-1);
        // System errors are the batches on system channels; subtracting them leaves ordinary
        // errors. Example: 5 error batches, 2 on "heartbeat", gives 2 system and 3 ordinary.
        outgoingSystemErrorCount = outgoingErrors.filterBatchesForChannels(systemChannelIdSet).size();
        outgoingErrorCount = outgoingErrors.countBatches(true) - outgoingSystemErrorCount;
        outgoingActiveChannelCount = getConfiguredChannels(engine, true).size();
        // Each active outgoing channel is one check and each ordinary error removes one. Example:
        // 4 channels and 3 errors add 4 to the total and 1 to verified.
        totalHealth += outgoingActiveChannelCount;
        verifiedHealth += outgoingActiveChannelCount - outgoingErrorCount;

        incomingActiveChannelCount = getConfiguredChannels(engine, false).size();
        List<IncomingBatch> incomingErrors = engine.getIncomingBatchService().findIncomingBatchErrors(-1);
        List<IncomingBatch> systemIncomingErrors = new ArrayList<>();
        
        // Splits incoming errors by channel, because this service returns a plain list rather than
        // a batch collection with a channel filter.
        for (IncomingBatch batch : incomingErrors) {
			if (systemChannelIdSet.contains(batch.getChannelId())) {
				systemIncomingErrors.add(batch);				
            }
        }
        
        // Leaves only the non-system errors in incomingErrors.
        incomingErrors.removeAll(systemIncomingErrors);

        incomingSystemErrorCount = systemIncomingErrors.size();
        incomingErrorCount = incomingErrors.size();
        totalHealth += incomingActiveChannelCount;
        verifiedHealth += incomingActiveChannelCount - incomingErrorCount;

        // Nodes count as offline after the minutes in this parameter, 1440 when it is unset.
        List<Node> offlineNodesList = engine.getNodeService()
                .findOfflineNodes(engine.getParameterService()
                        .getInt("console.report.as.offline.minutes", 1440));

        // The local node alone is not reported as offline
        if (offlineNodesList.size() == 1) {
            // The list is emptied only when its single entry is the local node; if the local node
            // is one of several, every entry stays counted.
            if (offlineNodesList.get(0).getNodeId().equals(
                    controller.getSymmetricEngine().getNodeService().getCachedIdentity().getNodeId())) {
                offlineNodesList.clear();
            }
        }

        offlineNodeCount = offlineNodesList.size();
        // Every node is a check and every offline node removes one.
        totalHealth += totalNodes;
        verifiedHealth += totalNodes - offlineNodeCount;
        
        List<MonitorEvent> monitorEvents = controller.getMonitorService().getMonitorEventsFiltered(-1, null, 0, engine.getNodeId(), false);
        // Insight events are left out of both the fired count and the health score.
        monitorEvents = monitorEvents.stream().filter(t -> !t.isInsight()).collect(Collectors.toList());
        
        // Each active non-insight monitor for this node's group and external id is one check; each
        // remaining event removes one.
        List<Monitor> monitors = controller.getMonitorService().getActiveMonitorsForNode(engine.getParameterService().getString("group.id"),
				engine.getParameterService().getString("external.id"));
        monitors = monitors.stream().filter(t -> !t.isInsight()).collect(Collectors.toList());
        
        monitorEventCount = monitorEvents.size();
        totalHealth += monitors.size();
        verifiedHealth += monitors.size() - monitorEvents.size();        
    }

    @Override
    public void refreshUI() {

        // Emptied before its icon and text are set again.
        batchesOutgoingInError.removeAll();
        if (outgoingErrorCount > 0) {
            batchesOutgoingInError.setLeftIcon(VaadinIcon.WARNING);
            // Pluralised by count: 1 gives "1 Outgoing Error", 3 gives "3 Outgoing Errors".
            String text = outgoingErrorCount +" Outgoing Error";
            if (outgoingErrorCount > 1) {
            	text += "s";
            }
            batchesOutgoingInError.setText(text);
            // Adding one class and removing the other leaves the line with a single state; the
            // click listener depends on "unhealthy".
            batchesOutgoingInError.addClassName("unhealthy");
            batchesOutgoingInError.removeClassName("healthy");
        } else {
        	batchesOutgoingInError.setLeftIcon(VaadinIcon.CHECK);
        	batchesOutgoingInError.setText("Outgoing Batches OK");
        	batchesOutgoingInError.addClassName("healthy");
            batchesOutgoingInError.removeClassName("unhealthy");
        }

        batchesIncomingInError.removeAll();
        if (incomingErrorCount > 0) {
            batchesIncomingInError.setLeftIcon(VaadinIcon.WARNING);
            String text = incomingErrorCount +" Incoming Error";
            if (incomingErrorCount > 1) {
            	text += "s";
            }
            batchesIncomingInError.setText(text);
            batchesIncomingInError.addClassName("unhealthy");
            batchesIncomingInError.removeClassName("healthy");
        } else {
        	batchesIncomingInError.setLeftIcon(VaadinIcon.CHECK);
        	batchesIncomingInError.setText("Incoming Batches OK");
        	batchesIncomingInError.addClassName("healthy");
            batchesIncomingInError.removeClassName("unhealthy");

        }

        offlineNodes.removeAll();
        if (offlineNodeCount > 0) {
            offlineNodes.setLeftIcon(VaadinIcon.WARNING);
            String text = offlineNodeCount +" Offline Node";
            if (offlineNodeCount > 1) {
            	text += "s";
            }
            offlineNodes.setText(text);
            offlineNodes.addClassName("unhealthy");
            offlineNodes.removeClassName("healthy");
        } else {
        	offlineNodes.setLeftIcon(VaadinIcon.CHECK);
        	offlineNodes.setText("All Nodes Online");
        	offlineNodes.addClassName("healthy");
            offlineNodes.removeClassName("unhealthy");

        }

        monitorsFired.removeAll();
        if (monitorEventCount > 0) {
        	monitorsFired.setLeftIcon(VaadinIcon.WARNING);
            // Here the plural goes on the noun, so 2 gives "2 Monitors Fired".
            String text = monitorEventCount +" Monitor Fired";
            if (monitorEventCount > 1) {
            	text = monitorEventCount +" Monitors Fired";
            }
            monitorsFired.setText(text);
            monitorsFired.addClassName("unhealthy");
            monitorsFired.removeClassName("healthy");
        } else {
        	monitorsFired.setLeftIcon(VaadinIcon.CHECK);
        	monitorsFired.setText("All Monitors OK");
        	monitorsFired.addClassName("healthy");
            monitorsFired.removeClassName("unhealthy");

        }
        
        // One combined message covers both directions; the "more" button decides which view to
        // open.
        int systemErrorCount = outgoingSystemErrorCount + incomingSystemErrorCount;
        
        if (systemErrorCount > 0) {
        	if (systemErrorCount == 1) {
        		systemErrorSpan.setText("System batch in error.");
        	} else {
        		systemErrorSpan.setText("System batches in error.");
        	}
        	systemErrorLayout.setVisible(true);
        } else {
        	systemErrorLayout.setVisible(false);        	
        }

        // Computed as a double so the division is not truncated to an integer. Example: 9 verified
        // of 12 total gives 0.75.
        double health = ((double) verifiedHealth / totalHealth); 
        
        // Clamped for the text and the chart, so a negative ratio shows as 0%. The percent format
        // has no fraction digits, so 0.987 shows as "99%".
        String healthPercent = defaultPercentFormat.format(health < 0 ? 0: health);
        healthSummarySpan.setText(healthPercent);
        
        // Marked healthy only when every check passed, meaning a ratio of 1 or more.
        if (health >= 1) {
            healthSummarySpan.addClassName("healthy");
        } else {
        	healthSummarySpan.removeClassName("healthy");
        }
        
        // Emptied so the dataset holds only the two values added below, not the previous refresh's
        // values on top.
        if (dataSet.getData() != null) {
        	dataSet.getData().clear();
        }
        
        // Truncated, not rounded, so 0.987 becomes 98 for the chart while the text shows "99%".
        // The second slice is 100 minus the first so the two always total 100.
        int healthInt = (int) ((health < 0 ? 0 : health) * 100);
        dataSet.addData(healthInt);
        dataSet.addData(100 - healthInt);

        // Sends the new dataset values to the chart.
        chart.update();
    }
    
    /**
     * Configures a donut with no legend and no title, a thin ring with an 80 percent cutout and no
     * animation, then creates the chart around the shared dataset.
     */
    private void buildChart() {    	

        DonutChartConfig config = new DonutChartConfig();        
        config.data()
        .labels("Healthy", "Unhealthy")
        .addDataset(dataSet)
        .and();
        
        config.
        options().legend().display(false).and().
        rotation(2 * Math.PI).
        circumference(2 * Math.PI).
        tooltips().
        callbacks().label("data.labels[tooltipItem.index] + ': '"
                + "+ data.datasets[0].data[tooltipItem.index] + '%'")
        .and().and().
        title().
        display(false).
        text("Health").and().
        animation().animateScale(false).animateRotate(false).duration(0).and()
        .cutoutPercentage(80.0).maintainAspectRatio(false).responsive(true).done();
        
        // Colors follow label order: green for Healthy, red for Unhealthy.
        String[] colors = {"#81C784", "#F7464A"};

        dataSet.backgroundColor(colors);

        //Dummy data set used for init the chart
        dataSet.addData(100d);
        dataSet.addData(0d);

        // Created with the seed values, which refreshUI replaces on the first refresh.
        chart = new ChartJs(config);

    }
    
    /**
     * Collects the channel and reload channel ids of table and file trigger routers whose link
     * starts (outgoing) or ends (incoming) at this node's group. The set removes duplicates, so a
     * channel used by several routers counts as one check in refreshData.
     */
    private Set<String> getConfiguredChannels(ISymmetricEngine engine, boolean outgoing) {
		List<TriggerRouter> triggerRouters = engine.getTriggerRouterService().getTriggerRouters(false);
		List<FileTriggerRouter> fileTriggerRouters = engine.getFileSyncService().getFileTriggerRouters(false);
		String groupId = engine.getParameterService().getString("group.id");
		Set<String> channels = new HashSet<>();
		for (TriggerRouter triggerRouter : triggerRouters) {
			String triggerRouterGroupId = outgoing ? triggerRouter.getRouter().getNodeGroupLink().getSourceNodeGroupId()
					: triggerRouter.getRouter().getNodeGroupLink().getTargetNodeGroupId();
			if (triggerRouterGroupId.equals(groupId)) {
				channels.add(triggerRouter.getTrigger().getChannelId());
				channels.add(triggerRouter.getTrigger().getReloadChannelId());
			}
		}
		for (FileTriggerRouter triggerRouter : fileTriggerRouters) {
			String triggerRouterGroupId = outgoing ? triggerRouter.getRouter().getNodeGroupLink().getSourceNodeGroupId()
					: triggerRouter.getRouter().getNodeGroupLink().getTargetNodeGroupId();
			if (triggerRouterGroupId.equals(groupId)) {
				channels.add(triggerRouter.getFileTrigger().getChannelId());
				channels.add(triggerRouter.getFileTrigger().getReloadChannelId());
			}
		}
		return channels;
	}
}
