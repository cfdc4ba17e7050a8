/*
 * Dashboard panel that plots channel statistics over a recent period chosen by a count, an
 * hours/days unit and a data type. refreshData turns the period into minutes, sets the graph's
 * period and data type, and loads the earliest stats time and the per-interval channel stats for
 * this node. refreshUI then shows a summary of how far back stats go and redraws the graph from
 * the cached map. Filter changes call controller.refreshDashboard, while the Select All and Select
 * None links act on the graph directly.
 */
package com.norsator.symmetric.console.ui.screen.dashboard;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.graph.ChannelStatsGraph;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.textfield.TextFieldVariant;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IStatisticService;
import org.norsator.symmetric.statistic.ChannelStats;

public class GraphPanel extends AbstractDashboardPanel {
	private static final long serialVersionUID = 1L;
	protected TextField periodField;
	protected Select<String> periodSize;
	protected Select<String> dataTypeField;
	protected ChannelStatsGraph graph;
	
	/**
	 * Filled by refreshData and passed to the graph in refreshUI; it stays null until the first
	 * refreshData.
	 */
	protected TreeMap<Date, Map<String, ChannelStats>> channelStatsForPeriod;
	
	Span chartSummaryMessage = new Span();
	/**
	 * Set to now by clearData and replaced by the service's earliest stats time on each
	 * refreshData, which may be null.
	 */
	Date minStatTime;
	
	public GraphPanel(IUIController controller) {
		super("Channel Performance", controller);
		
		setSizeFull();
		
		graph = new ChannelStatsGraph(controller);
		FlexLayout filterPanel = new FlexLayout();
		filterPanel.setFlexWrap(FlexLayout.FlexWrap.WRAP);
		filterPanel.getElement().setAttribute("theme", "spacing");
		
		dataTypeField = new Select<String>();
		initDataTypeFieldForGraph(graph);
		
		dataTypeField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> & Serializable) event -> {
			controller.refreshDashboard();
		});	
		filterPanel.add(dataTypeField);

		periodField = new TextField();
		periodField.setValue("1");
		periodField.setWidth("3em");
		periodField.addThemeVariants(TextFieldVariant.LUMO_SMALL);
		periodField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) event -> {
			controller.refreshDashboard();
		});
		filterPanel.add(periodField);
		
		List<String> periodSizeList = new ArrayList<String>();
		periodSizeList.add(controller.getMessage("Hours"));
		periodSizeList.add(controller.getMessage("Days"));
		periodSize = new Select<String>();
		periodSize.setItems(periodSizeList);
		periodSize.setValue(controller.getMessage("Hours"));
		periodSize.setWidth("95px");
		periodSize.getElement().getThemeList().add("small");
		periodSize.setEmptySelectionAllowed(false);
		periodSize.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> & Serializable) event -> {
			controller.refreshDashboard();
		});
		filterPanel.add(periodSize);
		
		Button selectAll = UiUtils.createLinkButton(controller.getMessage("Select All"), 
				(ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
			graph.selectAll();
		});
		selectAll.getStyle().set("margin-left", "16px");
		filterPanel.add(selectAll);
		
		Button selectNone = UiUtils.createLinkButton(controller.getMessage("Select None"), 
				(ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
			graph.selectNone();
		});
		selectNone.getStyle().set("margin-left", "16px");
		filterPanel.add(selectNone);
		
		content.add(buildHeader("Channel Performance", chartSummaryMessage, new Icon(VaadinIcon.BOLT)), 
				filterPanel, graph);		
		content.expand(graph);
	}
	
	@Override
	public void clearData() {
		minStatTime = new Date();
	}

	@Override
	public void refreshData(ISymmetricEngine engine) {
		// The graph keeps the period, and the time range and interval below are derived from it.
		graph.setPeriodsInMinutes(getScaledPeriodInMinutes());
		graph.setDataTypeToDisplay(dataTypeField.getValue());		
		
		IStatisticService statisticsService = engine.getStatisticService();
		INodeService nodeService = engine.getNodeService();
		Calendar startTime = Calendar.getInstance();
		// The window runs from now minus the period up to now.
		startTime.add(Calendar.MINUTE, -graph.getPeriodsInMinutes());
		Calendar endTime = Calendar.getInstance();
		// One period per two hours, five per period; for example 1 day is 1440 minutes, so 12
		// periods and an interval of 60, while 1 hour gives 0 and falls back to 5 below.
		int periods = graph.getPeriodsInMinutes() / 120;
		int interval = periods * 5;
		
		String nodeId = engine.getNodeService().getCachedIdentity().getNodeId();
		minStatTime = statisticsService.getMinNodeStats(nodeId);
		
		channelStatsForPeriod = statisticsService.getChannelStatsForPeriod(startTime.getTime(), endTime.getTime(),
				nodeService.findIdentityNodeId(), interval > 0 ? interval : 5);
	}

	@Override
	public void refreshUI() {
		// A null time from the statistics service means no stats exist, so a plain message is
		// shown instead of a date.
		if (minStatTime != null) {
			chartSummaryMessage.setText("Performance Stats are available since " + readableDateFromNowShort(minStatTime));
		} else {
			chartSummaryMessage.setText("No stats are available");
		}
		graph.refresh(channelStatsForPeriod, true);
	}
	
	protected void initDataTypeFieldForGraph(ChannelStatsGraph graph) {
        dataTypeField.setWidth("12em");
        dataTypeField.getElement().getThemeList().add("small");
        dataTypeField.setEmptySelectionAllowed(false);
        String[] dataTypes = ChannelStatsGraph.getDataTypes();
        dataTypeField.setItems(Arrays.asList(dataTypes));
        if (dataTypes.length > 0) {
            // Preselects the entry at index 6 as the default data type.
            dataTypeField.setValue(dataTypes[6]);
        }
	}
	
	/**
	 * Returns the period times 60 for hours or 1440 for days; for example "2" with Days gives 2880
	 * minutes.
	 */
	public int getScaledPeriodInMinutes() {
        int scaleFactor = 60;
        if (controller.getMessage("Days").equals(periodSize.getValue())) {
            scaleFactor = 60*24;
        }
        Object period = periodField.getValue();
        if (period instanceof Integer) {
            return (Integer) period * scaleFactor;
        } else if (period instanceof String) {
            try {
                return Integer.parseInt(period.toString()) * scaleFactor;
            } catch (NumberFormatException ex) {
                // Non-numeric or missing input resets the field to "1" and returns one unit of the
                // selected size.
                resetPeriodField();
                return scaleFactor;
            }
        } else {
            resetPeriodField();
            return scaleFactor;
        }
	}
	
    private void resetPeriodField() {
        // Defaulting to 1 period since we know its at least a valid int
        // Link it with the period type we were given, don't switch it automatically
        try {
            // Writes the field under the Vaadin session lock; setting the value also fires the
            // field's listener, which requests another dashboard refresh.
            periodField.getUI().orElse(UI.getCurrent()).getSession().getLockInstance().lock();
            periodField.setValue("1");
        } finally {
            periodField.getUI().orElse(UI.getCurrent()).getSession().getLockInstance().unlock();
        }
    }	

}
