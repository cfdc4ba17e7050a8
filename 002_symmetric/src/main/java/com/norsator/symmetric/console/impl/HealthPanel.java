/*
 * Shows an overall health score for the engine as a donut chart with a percentage, plus four
 * clickable status lines: outgoing errors, incoming errors, offline nodes and fired monitors.
 * refresh resets the counters through start, then queries the engine's services and adds each
 * check's examined and healthy amounts into totalCount and healthyCount. stop turns those counters
 * into link text, style classes and chart data, so it shows whatever the last refresh left behind.
 * Clicking a status line opens the matching management screen if the user holds read privilege for
 * it.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.Monitor;
import org.norsator.symmetric.model.MonitorEvent;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.OutgoingBatches;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.vaadin.ui.common.Label;
import org.vaadin.addons.chartjs.ChartJs;
import org.vaadin.addons.chartjs.config.DonutChartConfig;
import org.vaadin.addons.chartjs.data.PieDataset;

public class HealthPanel extends DashboardPanel {

    private static final long serialVersionUID2 = 1L;
    
    /**
     * Running sums over all four checks: how many items were examined and how many were found
     * healthy. stop draws their ratio as the health percentage.
     */
    int totalCount = 0;
    int healthyCount = 0;

    /**
     * Per-check counts written by refresh and read by stop. A count above zero switches that
     * check's link to the warning icon and the unhealthy class.
     */
    int outgoingErrorCount = 0;
    int outgoingChannelCount = 0;
    int incomingErrorCount = 0;
    int incomingChannelCount = 0;
    int offlineNodeCount = 0;
    int monitorFiredCount = 0;
    
    Span healthPercent = new Span("");
    Label outgoingLink = new Label("");
    Label incomingLink = new Label("");
    Label offlineLink = new Label("");
    Label monitorLink = new Label("");
    /**
     * The percent instance multiplies by 100 when formatting, so a ratio of 0.75 prints as 75%.
     */
    NumberFormat percentFormat = NumberFormat.getPercentInstance();
    
    ChartJs chart;
    
    List<String> labels = new ArrayList<>();
    /**
     * Added to the chart config in createChart, so stop can replace its values in place and then
     * call chart.update().
     */
    PieDataset dataset = new PieDataset();

    public HealthPanel(ConsoleController controller) {
        super("Overview", controller);

        contentLayout.setSpacing(false);
        percentFormat.setMinimumFractionDigits(0);
        
        HorizontalLayout columnHeader = new HorizontalLayout();
        HorizontalLayout healthHeader = createInfoHeader("Health", new Span("Checks to monitor health"), new Icon(VaadinIcon.HEART));
        healthHeader.setWidth("100%");
        columnHeader.addAndExpand(healthHeader);
        columnHeader.setSpacing(false);
        
        HorizontalLayout columnHolder = new HorizontalLayout();
        columnHolder.setSizeFull();
        
        VerticalLayout column1 = new VerticalLayout();
        column1.setSpacing(false);
        column1.setSizeFull();
        
        outgoingLink.addClassName("health-link");
        incomingLink.addClassName("health-link");
        offlineLink.addClassName("health-link");
        monitorLink.addClassName("health-link");
        outgoingLink.addClassName("pseudo-link");
        incomingLink.addClassName("pseudo-link");
        offlineLink.addClassName("pseudo-link");
        monitorLink.addClassName("pseudo-link");
        column1.add(outgoingLink);
        column1.add(incomingLink);
        column1.add(offlineLink);
        column1.add(monitorLink);
        // The intersection cast makes the lambda Serializable, so the listener can be serialized
        // with the rest of the panel. Each link hears its own clicks. A user without read
        // privilege for the target screen is led nowhere.
        var linkListener = (ComponentEventListener<ClickEvent<Label>> & Serializable) event -> {
            Component source = (Component) event.getSource();
            if (source != null) {
                // The links are told apart by comparing the event source with each field. The two
                // batch screens get AbstractBatch.Status.ER as an extra argument, while the nodes
                // and monitors screens are opened without one.
                if (source.equals(outgoingLink)) {
                    if (controller.getConsoleUser().hasPrivilegeRead("Outgoing Batches Screen")) {
                        controller.goToView(controller.getMessage("Manage"), controller.getMessage("Outgoing Batches"), AbstractBatch.Status.ER);
                    }
                } else if (source.equals(incomingLink)) {
                    if (controller.getConsoleUser().hasPrivilegeRead("Incoming Batches Screen")) {
                        controller.goToView(controller.getMessage("Manage"), controller.getMessage("Incoming Batches"), AbstractBatch.Status.ER);
                    }
                } else if (source.equals(offlineLink)) {
                    if (controller.getConsoleUser().hasPrivilegeRead("Nodes Screen")) {
                        controller.goToView(controller.getMessage("Manage"), controller.getMessage("Nodes"));
                    }
                } else if (source.equals(monitorLink)) {
                    if (controller.getConsoleUser().hasPrivilegeRead("Manage Monitors Screen")) {
                        controller.goToView(controller.getMessage("Manage"), controller.getMessage("Monitors"));
                    }
                }
            }
        };
        // One listener instance serves all four links.
        outgoingLink.addClickListener(linkListener);
        incomingLink.addClickListener(linkListener);
        offlineLink.addClickListener(linkListener);
        monitorLink.addClickListener(linkListener);
        columnHolder.add(column1);
        columnHolder.setSpacing(true);
        
        VerticalLayout chartLayout = new VerticalLayout();
        chartLayout.setPadding(false);
        
        contentLayout.add(columnHeader);
        contentLayout.add(chartLayout);
        contentLayout.add(columnHolder);
        // The chart area gets twice the flex grow of the link column, so spare vertical space is
        // split 2:1 in its favour.
        contentLayout.setFlexGrow(1, columnHolder);
        contentLayout.setFlexGrow(2, chartLayout);
        
        // createChart assigns the chart field, which stays null until then, so it must run before
        // the chart is added to the layout.
        createChart();
        chartLayout.add(chart);
        chartLayout.add(healthPercent);
        chartLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, chart);
        chartLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, healthPercent);
    } 
    
    @Override
    public void start() {

        // Zeroes every counter. refresh calls this first, so each refresh sums from scratch
        // instead of adding onto the previous totals.
        totalCount = 0;
        healthyCount = 0;

        outgoingErrorCount = 0;
        outgoingChannelCount = 0;
        incomingErrorCount = 0;
        incomingChannelCount = 0;
        offlineNodeCount = 0;
        monitorFiredCount = 0;
    }

    @Override
    public void refresh(ISymmetricEngine engine) {
       
        start();
        
        // Every known node counts toward the total; offline ones are taken off the healthy part
        // further down.
        int totalNodes = engine.getNodeService().findAllNodes().size();
        OutgoingBatches outgoingErrors = engine.getOutgoingBatchService().getOutgoingBatchErrors(-1);
        // Each channel in use counts as one item, and each error counts against it. For example, 3
        // channels with 5 errors add 3 to the total and -2 to the healthy count; stop clamps a
        // negative ratio to zero.
        outgoingErrorCount = outgoingErrors.countBatches(true);
        outgoingChannelCount = collectChannelIds(engine, true).size();
        totalCount += outgoingChannelCount;
        healthyCount += (outgoingChannelCount - outgoingErrorCount);
                
        incomingChannelCount = collectChannelIds(engine, false).size();
        incomingErrorCount = engine.getIncomingBatchService().countIncomingBatchesInError();
        totalCount += incomingChannelCount;
        healthyCount += (incomingChannelCount - incomingErrorCount);
        
        // A node counts as offline after the configured number of minutes, 1440 (one day) unless
        // console.report.as.offline.minutes is set.
        int offlineNodeThreshold = engine.getParameterService().getInt("console.report.as.offline.minutes", 1440);
        List<Node> offlineNodesList = engine.getNodeService().findOfflineNodes(offlineNodeThreshold);
        if (offlineNodesList.size() == 1 && offlineNodesList.get(0).getNodeId().equals(
                controller.getSymmetricEngine().getNodeService().getCachedIdentity().getNodeId())) {
            // the only offline node is this node itself, so it is not counted as offline
            offlineNodesList.clear();
        }
        offlineNodeCount = offlineNodesList.size();
        totalCount += totalNodes;
        healthyCount += (totalNodes - offlineNodeCount);
        
        List<MonitorEvent> monitorEvents = engine.getMonitorService().getMonitorEventsFiltered(-1, 
                null, 0, null, false);
        List<Monitor> monitors = engine.getMonitorService().getActiveMonitorsUnresolvedForNode(
                engine.getParameterService().getString("group.id"),
                engine.getParameterService().getString("external.id"));
        // Each fired monitor event counts against the active unresolved monitors for this node's
        // group and external id. For example, 4 monitors and 1 event add 4 to the total and 3 to
        // the healthy count.
        monitorFiredCount = monitorEvents.size();
        totalCount += monitors.size();
        healthyCount += (monitors.size() - monitorEvents.size());

    }

    @Override
    public void stop() {

        // Clearing the link's children first removes the previous icon and text before new ones
        // are set. The text is singular or plural by count, e.g. "1 Outgoing Error" but "2
        // Outgoing Errors".
        outgoingLink.removeAll();
        if (outgoingErrorCount > 0) {
            outgoingLink.setLeftIcon(VaadinIcon.WARNING);
            String text = outgoingErrorCount +  " Outgoing Error";
            if (outgoingErrorCount > 1) {
                text += "s";
            }
            outgoingLink.setText(text);
            // The healthy and unhealthy classes are swapped together, so a link carries only one
            // of them at a time.
            outgoingLink.addClassName("unhealthy");
            outgoingLink.removeClassName("healthy");
        } else {
            outgoingLink.setLeftIcon(VaadinIcon.CHECK);
            outgoingLink.setText("Outgoing Batches OK");
            outgoingLink.addClassName("healthy");
            outgoingLink.removeClassName("unhealthy");
        }
        
        // Same pattern as the outgoing link, driven by the incoming error count.
        incomingLink.removeAll();
        if (incomingErrorCount > 0) {
            incomingLink.setLeftIcon(VaadinIcon.WARNING);
            String text = incomingErrorCount + " Incoming Error";
            if (incomingErrorCount > 1) {
                text += "s";
            }
            incomingLink.setText(text);
            incomingLink.addClassName("unhealthy");
            incomingLink.removeClassName("healthy");
        } else {
            incomingLink.setLeftIcon(VaadinIcon.CHECK);
            incomingLink.setText("Incoming Batches OK");
            incomingLink.addClassName("healthy");
            incomingLink.removeClassName("unhealthy");
        }
        
        // Same pattern, driven by the offline node count left after this node's own entry was
        // dropped.
        offlineLink.removeAll();
        if (offlineNodeCount > 0) {
            offlineLink.setLeftIcon(VaadinIcon.WARNING);
            String text = offlineNodeCount + " Offline Node";
            if (offlineNodeCount > 1) {
                text += "s";
            }
            offlineLink.setText(text);
            offlineLink.addClassName("unhealthy");
            offlineLink.removeClassName("healthy");
        } else {
            offlineLink.setLeftIcon(VaadinIcon.CHECK);
            offlineLink.setText("All Nodes Online");
            offlineLink.addClassName("healthy");
            offlineLink.removeClassName("unhealthy");
        }
        
        monitorLink.removeAll();
        if (monitorFiredCount > 0) {
            monitorLink.setLeftIcon(VaadinIcon.WARNING);
            String text = monitorFiredCount + " Monitor Fired";
            if (monitorFiredCount > 1) {
                // The plural here changes the whole phrase: "1 Monitor Fired", but "2 Monitors
                // Fired".
                text = monitorFiredCount + " Monitors Fired";
            }
            monitorLink.setText(text);
            monitorLink.addClassName("unhealthy");
            monitorLink.removeClassName("healthy");
        } else {
            monitorLink.setLeftIcon(VaadinIcon.CHECK);
            monitorLink.setText("All Monitors OK");
            monitorLink.addClassName("healthy");
            monitorLink.removeClassName("unhealthy");
        }
        
        // healthyCount can be negative after errors are subtracted, so the ratio is clamped to 0
        // for display; for example, -2/10 shows 0%.
        double health = ((double)healthyCount)/((double)totalCount);
        String percentText = percentFormat.format(health < 0 ? 0.0 : health);
        healthPercent.setText(percentText);
        // Only a score of 100% or more gets the healthy class.
        if (health >= 1.0) {
            healthPercent.addClassName("healthy");
        } else {
            healthPercent.removeClassName("healthy");
        }
        
        // The old slice values are cleared so the dataset holds exactly two entries, healthy then
        // unhealthy. The cast truncates, so a ratio of 0.873 becomes 87 and 13.
        if (dataset.getData() != null) {
            dataset.getData().clear();
        }
        int healthInt = (int) ((health < 0 ? 0.0 : health) * 100);
        dataset.addData(healthInt);
        dataset.addData(100-healthInt);
        chart.update();
        
    }
    
    /**
     * Builds a donut with an 80% cutout, no legend, no title and no animation. The tooltip
     * expression appends % to each slice's value. The dataset is seeded with 100 and 0, so the
     * chart shows fully healthy before the first render; green and red match the Healthy and
     * Unhealthy labels in order.
     */
    private void createChart() {
        DonutChartConfig config = new DonutChartConfig();
        config.data().labels("Healthy", "Unhealthy").addDataset(dataset).and();
        config.options()
            .legend()
                .display(false)
                .and() 
            .rotation(2 * Math.PI)
            .circumference(2 * Math.PI)
            .tooltips()
                .callbacks()
                .label("data.labels[tooltipItem.index] + ': '+ data.datasets[0].data[tooltipItem.index] + '%'")
                .and()
            .and()
            .title()
                .display(false)
                .text("Health")
                .and()
            .animation()
                .animateScale(false)
                .animateRotate(false)
                .duration(0)
                .and()
            .cutoutPercentage(80)
            .maintainAspectRatio(false)
            .responsive(true)
            .done();

        String[] colors = { "#81C784", "#F7464A" };
        dataset.backgroundColor(colors);

        dataset.addData(100.0);
        dataset.addData(0.0);
        
        chart = new ChartJs(config);
    }

    /**
     * Gathers the channel and reload channel ids of trigger routers and file trigger routers whose
     * group link has this node's group as source (outgoing) or as target (incoming). The set drops
     * duplicates, so a channel shared by several routers counts once.
     */
    private Set<String> collectChannelIds(ISymmetricEngine engine, boolean outgoing) {
        List<TriggerRouter> triggerRouters = engine.getTriggerRouterService().getTriggerRouters(false);
        List<FileTriggerRouter> fileTriggerRouters = engine.getFileSyncService().getFileTriggerRouters(false);

        String groupId = engine.getParameterService().getString("group.id");

        Set<String> channels = new HashSet<>();
        
        for (TriggerRouter triggerRouter : triggerRouters) {
            String triggerRouterGroupId = outgoing ? triggerRouter.getRouter().getNodeGroupLink().getSourceNodeGroupId() : 
                triggerRouter.getRouter().getNodeGroupLink().getTargetNodeGroupId();
            if (triggerRouterGroupId.equals(groupId)) {
                channels.add(triggerRouter.getTrigger().getChannelId());
                channels.add(triggerRouter.getTrigger().getReloadChannelId());
            }
        }    
        
        for (FileTriggerRouter triggerRouter : fileTriggerRouters) {
            String triggerRouterGroupId = outgoing ? triggerRouter.getRouter().getNodeGroupLink().getSourceNodeGroupId() : 
                triggerRouter.getRouter().getNodeGroupLink().getTargetNodeGroupId();
            if (triggerRouterGroupId.equals(groupId)) {
                channels.add(triggerRouter.getFileTrigger().getChannelId());
                channels.add(triggerRouter.getFileTrigger().getReloadChannelId());
            }
        }        

        
        return channels;
    }        
}
