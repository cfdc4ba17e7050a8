/*
 * Draws a single filled line chart of one host-level statistic over time, with the legend hidden.
 * refresh takes a time-ordered map of host stats and plots the counter named by dataTypeToDisplay
 * for each period. It then adds the engine's working host stats as a last point labelled with the
 * current time and pushes the rebuilt dataset and labels to the chart. With no map, it draws
 * zero-valued points at steps of 5 minutes or more across the last periodsInMinutes.
 */
package com.norsator.symmetric.console.ui.graph;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.lang3.time.DateUtils;
import org.norsator.symmetric.statistic.HostStats;
import org.vaadin.addons.chartjs.ChartJs;
import org.vaadin.addons.chartjs.config.LineChartConfig;
import org.vaadin.addons.chartjs.data.LineDataset;
import org.vaadin.addons.chartjs.options.InteractionMode;
import org.vaadin.addons.chartjs.options.Position;
import org.vaadin.addons.chartjs.options.scale.Axis;
import org.vaadin.addons.chartjs.options.scale.CategoryScale;
import org.vaadin.addons.chartjs.options.scale.LinearScale;

public class HostStatsGraph extends HorizontalLayout {

	private static final long serialVersionUID = 1L;

	protected IUIController controller;

	protected ChartJs chart;

	/**
	 * Passed to the chart config as its labels; refresh clears and refills this same list.
	 */
	protected List<String> chartLabels = new ArrayList<String>();

	protected LineChartConfig chartConfig;
	
    protected int periodsInMinutes = 60;
    
    protected String dataTypeToDisplay;

	public HostStatsGraph(IUIController controller) {
		this.controller = controller;
		
		setSizeFull();
						
		chartConfig = new LineChartConfig();
		chartConfig.data().labelsAsList(chartLabels);
		
		chartConfig
			.options()
				.animation()
					.duration(0)	// turns off animations
					.and()
				.tooltips()
					.mode(InteractionMode.NEAREST)
					.callbacks()
					.label("tooltipItem.yLabel")
				.and()
				.and()
				.hover()
				.mode(InteractionMode.DATASET)
				.and()
				.legend()
				.display(false)
				.and()
				.scales()
					.add(Axis.X, new CategoryScale()
							.display(true)								
	  						.ticks()
	  						.fontSize(9)
	  						.and()
	  						.scaleLabel()
							.display(false)
							.and()				
							.position(Position.BOTTOM))
					.add(Axis.Y, new LinearScale()
							.display(true)
							.scaleLabel()
							.display(false)
							.and()
							.ticks()
							.beginAtZero(true)
							.fontSize(9)
							.and()
							.position(Position.LEFT))
					.and()
				.maintainAspectRatio(false)
			.done();
		
		chart = new ChartJs(chartConfig);
		chart.setSizeFull();
		chart.getElement().getStyle().set("margin-left", "15px");
		
		addAndExpand(chart);	
	}
	
	public void refresh(TreeMap<Date, HostStats> orderedMap) {		

		// The color is fixed because the chart only ever holds this one dataset.
		LineDataset dataset = new LineDataset();
		dataset.lineTension(0.0);
		dataset.pointRadius(0);
		dataset.borderColor("#1676F3");
		dataset.backgroundColor("#1676F3");
		dataset.fill(true);
		dataset.borderWidth(1);
		
		chartLabels.clear();
		
		if (orderedMap != null) {
			for (Date time : orderedMap.keySet()) {
				HostStats stats = orderedMap.get(time);
				dataset.addData(getValue(stats));
				// With a single dataset this check holds on every loop pass, giving one label per
				// map entry.
				if (chartLabels.size() < orderedMap.size()) {
					chartLabels.add(UiUtils.formatDate(controller, time, true));
				}
			}		
			// add working stats dataset also
    		HostStats stats = controller.getSymmetricEngine().getStatisticManager().getWorkingHostStats();
			dataset.addData(getValue(stats));
			// For example, 4 entries give 4 labels, then 4 <= 4 adds a fifth label for the
			// working-stats point.
			if (chartLabels.size() <= orderedMap.size()) {
    	        chartLabels.add(UiUtils.formatDate(controller, new Date(), true));
			}
		} else {
    		Date end = new Date();
    		Calendar startCal = Calendar.getInstance();
        	startCal.add(Calendar.MINUTE, -periodsInMinutes);
        	startCal.set(Calendar.SECOND, 0);
        	startCal.set(Calendar.MILLISECOND, 0);
        	// Moves the start minute down to a multiple of 5, e.g. 23 becomes 20.
        	startCal.set(Calendar.MINUTE, round(startCal.get(Calendar.MINUTE)));	                	
        	
			// For example, 180 minutes gives 180/120 = 1, times 5 = 5-minute steps; 720 minutes
			// gives 30-minute steps.
			int interval = (periodsInMinutes / 120) * 5;
			interval = interval < 5 ? 5 : interval;
	                
        	Date periodStart = startCal.getTime();
        	while (periodStart.before(end)) {
        		dataset.addData(0);
        		chartLabels.add(UiUtils.formatDate(controller, periodStart, true));
        		periodStart = DateUtils.addMinutes(periodStart, interval);
        	}		
    	}

		// Clears the old dataset so that each refresh shows exactly one.
		chartConfig.data().clear();
		chartConfig.data().addDataset(dataset);
		chart.update();		
		
	}
	
    /**
     * Same rounding as in the channel graph: 42 gives 8.4, then 8, then 40.
     */
    protected int round(int i) {
    	return 5 * new BigDecimal(i / 5.0).setScale(2, RoundingMode.HALF_DOWN).intValue();
	}     	
	
	/**
	 * The null check comes first because a switch on a null String throws NullPointerException.
	 * Null stats, a null type or an unknown name all give 0.
	 */
	protected double getValue(HostStats stats) {
		if (stats != null && dataTypeToDisplay != null) {
			switch (dataTypeToDisplay) {				
			case "Nodes Pushed":
				return stats.getNodesPushed();					
			case "Total Nodes Push Time":
				return stats.getTotalNodesPushTime();					
			case "Nodes Pulled":
				return stats.getNodesPulled();					
			case "Total Nodes Pull Time":
				return stats.getTotalNodesPullTime();					
			case "Outgoing Batch Rows Purged":
				return stats.getPurgedBatchOutgoingRows();					
			case "Incoming Batch Rows Purged":
				return stats.getPurgedBatchIncomingRows();					
			case "Table Capture Created":
				return stats.getTriggersCreatedCount();					
			case "Table Capture Rebuilt":
				return stats.getTriggersRebuiltCount();					
			case "Table Capture Removed":
				return stats.getTriggersRemovedCount();
			case "Nodes Disabled":
				return stats.getNodesDisabled();
			case "Purged Data Rows":
				return stats.getPurgedDataRows();
			case "Purged Data Event Rows":
				return stats.getPurgedDataEventRows();					
			case "Nodes Loaded":
				return stats.getNodesLoaded();					
			}			
		}
		return 0;
	}

	/**
	 * Used only for the placeholder timeline on the next refresh without data.
	 */
	public void setPeriodsInMinutes(int periodsInMinutes) {
		this.periodsInMinutes = periodsInMinutes;
	}

	/**
	 * The value must equal one of the case labels in getValue to plot anything but zeros.
	 */
	public void setDataTypeToDisplay(String dataTypeToDisplay) {
		this.dataTypeToDisplay = dataTypeToDisplay;
	}	
}
