/*
 * Draws a line chart of per-channel replication statistics next to a scrollable legend of channel
 * checkboxes. The constructor builds the chart configuration and the first legend. After that,
 * refresh or refreshChart takes a time-ordered map of per-channel stats and stores it in
 * lastDataSet, and may rebuild the legend when the engine or channel count changes. It then builds
 * one filled dataset for each checked channel. Toggling a checkbox redraws from lastDataSet,
 * dataTypeToDisplay picks the plotted counter, and fileSyncOnly limits both the legend and the
 * channel-count check to file-sync channels.
 */
package com.norsator.symmetric.console.ui.graph;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.screen.dashboard.AbstractDashboardPanel;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.time.DateUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.statistic.ChannelStats;
import org.norsator.vaadin.ui.common.Colors;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.addons.chartjs.ChartJs;
import org.vaadin.addons.chartjs.config.LineChartConfig;
import org.vaadin.addons.chartjs.data.LineDataset;
import org.vaadin.addons.chartjs.options.InteractionMode;
import org.vaadin.addons.chartjs.options.Position;
import org.vaadin.addons.chartjs.options.scale.Axis;
import org.vaadin.addons.chartjs.options.scale.CategoryScale;
import org.vaadin.addons.chartjs.options.scale.LinearScale;

public class ChannelStatsGraph extends HorizontalLayout {

	private static final long serialVersionUID = 1L;

	Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Palette shared by the legend swatches and the datasets; a channel's color comes from its
	 * position in the legend, so swatch and line use the same entry.
	 */
	protected static final String[] CHART_SERIES_COLORS = Colors.colors();	
	
	/**
	 * Maps channel id to checkbox in insertion order, so iteration follows legend order, which
	 * getChartSeriesInfo relies on for colors.
	 */
	protected Map<String, Checkbox> legend;
	
	/**
	 * Engine seen at the last legend check in refreshChart; a different started engine triggers a
	 * legend rebuild.
	 */
	protected ISymmetricEngine lastEngine;

	protected ChartJs chart;

	/**
	 * This same list is handed to the chart config in the constructor; refreshChart clears and
	 * refills it instead of passing a new list.
	 */
	protected List<String> chartLabels = new ArrayList<String>();
	
	protected LineChartConfig chartConfig;
	
	protected IUIController controller;
	
    /**
     * Only used to size the zero-valued placeholder timeline drawn when no data map is given.
     */
    protected int periodsInMinutes = 60;
    
    protected String dataTypeToDisplay;

    /**
     * Kept so a checkbox change can redraw the chart without new data being supplied.
     */
    protected TreeMap<Date, Map<String, ChannelStats>> lastDataSet;

    protected boolean fileSyncOnly;
    
	boolean showOnce = true;
	
	public ChannelStatsGraph(IUIController controller) {
		this.controller = controller;
		setWidthFull();
		
		// The index refers to the order of getDataTypes, and the chosen string must match one
		// tested in getValue.
		dataTypeToDisplay = getDataTypes()[9]; // Loaded Rows
		
		chartConfig = new LineChartConfig();
		chartConfig.data().labelsAsList(chartLabels);
		
		// Tooltips show the nearest point's y value, hovering highlights a whole dataset, and the
		// y axis starts at zero; maintainAspectRatio false lets the chart fill the layout height.
		chartConfig
			.options()
				.animation()
				.duration(0)	// turns off animations
				.and()
				.legend()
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
				.scales()
					.add(Axis.X, new CategoryScale()
							.display(true)							
							.ticks()
							.fontSize(9)
							.and()
							.scaleLabel()
							.display(true)
							.and()
							.position(Position.BOTTOM))
					.add(Axis.Y, new LinearScale()
							.display(true)		
							.scaleLabel()
							.display(true)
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
		
		// The chart is added first, so the legend scroller added by refreshLegend becomes
		// component 1, which later rebuilds replace.
		addAndExpand(chart);		

		refreshLegend();
		
	}	
	
	/**
	 * Each box whose value actually changes fires its listener, so the chart redraws once per
	 * changed box.
	 */
	public void selectAll() {
		Collection<Checkbox> boxes = legend.values();
		for (Checkbox checkBox : boxes) {
			checkBox.setValue(true);
		}
	}

	public void selectNone() {
		Collection<Checkbox> boxes = legend.values();
		for (Checkbox checkBox : boxes) {
			checkBox.setValue(false);
		}
	}	
	
	/**
	 * Rebuilds the legend from the dashboard's display channels, keeping each channel's earlier
	 * checked state by channel id. A channel not seen before is checked when fewer than 30
	 * channels are returned and unchecked otherwise; for example, 12 channels start all checked
	 * and 40 start all unchecked. Null channels get no entry and use no color, and neither do
	 * non-file-sync channels under fileSyncOnly.
	 */
	private void refreshLegend() {
		final List<Channel> channels = AbstractDashboardPanel.getConsoleDisplayChannels(
				controller.getSymmetricEngine(), UiUtils.RequestedActiveChannelType.BOTH);

		final Map<String, Checkbox> oldLegend = legend;
		
		legend = new LinkedHashMap<String, Checkbox>();
		
		VerticalLayout layout = new VerticalLayout();
        layout.getStyle().set("margin", "16px 0 0 0");
        layout.setSizeUndefined();
		        
		int index = 0;
		// The threshold counts every returned channel, including ones that fileSyncOnly later
		// skips.
		boolean defaultSetting = channels.size() < 30;

		for (Channel channel : channels) {
			if (channel != null) {
				if (fileSyncOnly && !channel.isFileSyncFlag()) {
					continue;
				}

				Checkbox checkBox = new Checkbox(channel.getChannelId());

				if (oldLegend != null && oldLegend.get(channel.getChannelId()) != null) {
					checkBox.setValue((boolean) oldLegend.get(channel.getChannelId()).getValue());
				} else {
					checkBox.setValue(defaultSetting);
				}
				// Redraws from the last data set but leaves the legend as it is.
				checkBox.addValueChangeListener((HasValue.ValueChangeListener<HasValue.ValueChangeEvent<Boolean>> & Serializable) event -> refresh(lastDataSet, false));				

				HorizontalLayout checkBoxLayout = new HorizontalLayout();
				
				// The swatch index advances only for channels actually added, matching the index
				// getChartSeriesInfo uses while walking legend.values().
				Label colorBox = new Label("<div style='width: 10px; height: 10px; margin: 3px; "
						+ "display: inline_block; opacity:0.9; border: 1px solid gray; vertical-align: bottom; "
						+ "border-radius: 2px; background-color: "
						+ CHART_SERIES_COLORS[index % CHART_SERIES_COLORS.length]
						+ "'></div>");
				checkBoxLayout.add(colorBox);								
				
				checkBoxLayout.add(checkBox);
				
				layout.add(checkBoxLayout);
				
				legend.put(channel.getChannelId(), checkBox);				

				index++;
			}
		}

		// the second component is the legend box
		if (this.getComponentCount() == 2) {
			remove(this.getComponentAt(1));
		}

		Scroller wrapper = new Scroller();
        wrapper.setHeightFull();        
        wrapper.setWidth("12em");
        wrapper.setContent(layout);
		
		add(wrapper);
		
	}	
	
	/**
	 * Returns the configured channels sorted by id, filtered to file-sync channels under
	 * fileSyncOnly; refreshChart compares only its size with the legend's.
	 */
	protected List<Channel> getSortedChannels() {
		List<Channel> channels = new ArrayList<Channel>(controller.getSymmetricEngine()
				.getConfigurationService().getChannels(false).values());
		Collections.sort(channels, new Comparator<Channel>() {
			@Override
			public int compare(Channel o1, Channel o2) {
				return o1.getChannelId().compareTo(o2.getChannelId());
			}
		});
		if (fileSyncOnly) {
			List<Channel> fileSyncChannels = new ArrayList<Channel>();
			for (Channel channel : channels) {
				if (channel.isFileSyncFlag()) {
					fileSyncChannels.add(channel);
				}
			}
			return fileSyncChannels;
		}
		return channels;
	}
	
	public String getName() {
		return controller.getMessage("By Channel");
	}
	
	/**
	 * With a data map, each checked channel gets one point per map key plus a final point from the
	 * engine's working stats. Without a map, it gets zero-valued points spanning the last
	 * periodsInMinutes.
	 */
	public void refreshChart(TreeMap<Date, Map<String, ChannelStats>> orderedMap, boolean refreshLegend) {
		
		lastDataSet = orderedMap;
		
		ISymmetricEngine engine = controller.getSymmetricEngine();
		if (engine != null && engine.isStarted()) {
			// The legend is rebuilt only when the engine is started and differs from lastEngine,
			// the legend is missing, or the channel count differs, and only if refreshLegend is
			// true; lastEngine is recorded either way.
			if (!engine.equals(lastEngine) || legend == null
					|| getSortedChannels().size() != legend.size()) {
				if (refreshLegend) {
					refreshLegend();
				}
				lastEngine = engine;
			}
		}
		
		ChartSeriesInfo seriesInfo = getChartSeriesInfo();		
		
		List<LineDataset> datasets = new ArrayList<LineDataset>();
		
		chartLabels.clear();
		
		if (seriesInfo.getLabels().length > 0) {
			String[] labels = seriesInfo.getLabels();
			String[] colors = seriesInfo.getColors();
	        for (int i = 0; i < labels.length; i++) {
	        	String channel = labels[i];
	        	String color = colors[i];
	        	LineDataset dataset = new LineDataset();
	        	setupDataset(dataset, channel, color);
	        	datasets.add(dataset);
	        	if (orderedMap != null) {
	        		for (Date time : orderedMap.keySet()) {
	        			ChannelStats stats = orderedMap.get(time).get(channel);
	        			dataset.addData(getValue(stats));
	        			// Labels fill only while the first dataset is built. For example, with 3
	        			// map entries the first channel adds 3 time labels and then a current-time
	        			// label (3 <= 3), giving 4. The second channel then sees 4 and adds none.
	        			if (chartLabels.size() < orderedMap.size()) {
	        				chartLabels.add(UiUtils.formatDate(controller, time, true));
	        			}
	        		}
	        		// add working stats dataset also
	        		ChannelStats stats = engine.getStatisticManager().getWorkingChannelStats().get(channel);
	        		dataset.addData(getValue(stats));
    				if (chartLabels.size() <= orderedMap.size()) {
            	        chartLabels.add(UiUtils.formatDate(controller, new Date(), true));
    				}
	        	} else {
	        		Date end = new Date();
	        		Calendar startCal = Calendar.getInstance();
	            	startCal.add(Calendar.MINUTE, -periodsInMinutes);
	            	startCal.set(Calendar.SECOND, 0);
	            	startCal.set(Calendar.MILLISECOND, 0);
	            	// Moves the start minute down to a multiple of 5 via round, with seconds and
	            	// milliseconds zeroed.
	            	startCal.set(Calendar.MINUTE, round(startCal.get(Calendar.MINUTE)));		                
	            	
					// For example, 60 minutes gives 60/120 = 0, times 5 = 0, which is raised to 5;
					// 1440 minutes gives 12 * 5 = 60-minute steps.
					int interval = (periodsInMinutes / 120) * 5;
					interval = interval < 5 ? 5 : interval;
		                
	            	Date periodStart = startCal.getTime();
	            	while (periodStart.before(end)) {
	            		dataset.addData(0);
	            		// Every dataset walks the same times, so only the first one writes labels.
	            		if (i == 0) {
	            	        chartLabels.add(UiUtils.formatDate(controller, periodStart, true));
	            		}
	            		periodStart = DateUtils.addMinutes(periodStart, interval);
	            	}		
	        	}
	        }
		}				

		// Old datasets are dropped and the new ones added before update sends the config to the
		// chart.
		chartConfig.data().clear();
		for (LineDataset dataset: datasets) {
			chartConfig.data().addDataset(dataset);
		}
		chart.update();		
		
	}		
	
    /**
     * Rounds a non-negative minute down to a multiple of 5, because intValue drops the fraction:
     * 17 gives 3.4, then 3, then 15; 59 gives 11.8, then 11, then 55.
     */
    protected int round(int i) {
    	return 5 * new BigDecimal(i / 5.0).setScale(2, RoundingMode.HALF_DOWN).intValue();
	}    	
	
	protected void setupDataset(LineDataset ds, String label, String color) {
		ds.label(label);
		ds.lineTension(0.0);
		ds.pointRadius(0);
		ds.borderColor(color);
		ds.backgroundColor(color);
		ds.fill(true);
		ds.borderWidth(1);
	}	
	
	/**
	 * Names must match the getDataTypes entries exactly, trailing spaces included. Null stats (a
	 * channel absent from a period) or an unmatched name give 0.
	 */
	protected double getValue(ChannelStats stat) {
		double doubleValue = 0;
		if (stat != null) {
			if ("Routed Rows".equals(dataTypeToDisplay)) {
				doubleValue = stat.getDataRouted();
			} else if ("Unrouted Rows".equals(dataTypeToDisplay)) {
				doubleValue = stat.getDataUnRouted();
			} else if ("Extracted Rows".equals(dataTypeToDisplay)) {
				doubleValue = stat.getDataExtracted();
			} else if ("Extracted Bytes".equals(dataTypeToDisplay)) {
				doubleValue = stat.getDataBytesExtracted();
			} else if ("Extracted Errors".equals(dataTypeToDisplay)) {
				doubleValue = stat.getDataExtractedErrors();
			} else if ("Routed Events".equals(dataTypeToDisplay)) {
				doubleValue = stat.getDataEventInserted();
			} else if ("Sent Rows".equals(dataTypeToDisplay)) {
				doubleValue = stat.getDataSent();
			} else if ("Sent Bytes ".equals(dataTypeToDisplay)) {
				doubleValue = stat.getDataBytesSent();
			} else if ("Sent Errors".equals(dataTypeToDisplay)) {
				doubleValue = stat.getDataSentErrors();
			} else if ("Loaded Rows".equals(dataTypeToDisplay)) {
				doubleValue = stat.getDataLoaded();
			} else if ("Loaded Bytes ".equals(dataTypeToDisplay)) {
				doubleValue = stat.getDataBytesLoaded();
			} else if ("Loaded Errors".equals(dataTypeToDisplay)) {
				doubleValue = stat.getDataLoadedErrors();
			}			
		}
		return doubleValue;
	}
	
	/**
	 * A new array is returned on each call; the constructor depends on index 9 of this order.
	 */
	public static String[] getDataTypes() {
		return new String[] { 
				"Routed Rows", 
				"Routed Events",
				"Unrouted Rows",
				"Extracted Rows",
				"Extracted Bytes",
				"Extracted Errors",
				"Sent Rows",
				"Sent Bytes ",
				"Sent Errors",
				"Loaded Rows",
				"Loaded Bytes ",
				"Loaded Errors",
		};
	}

	public void applicationClosing() {
	}

	/**
	 * Holds parallel arrays: labels[i] is a channel id and colors[i] is its line color, and
	 * refreshChart reads both by the same index.
	 */
	protected class ChartSeriesInfo {
		public ChartSeriesInfo(String[] labels, String[] colors) {
			this.labels = labels;
			this.colors = colors;
		}
		private String[] labels;
		private String[] colors;
		public String[] getLabels() {
			return labels;
		}
		public void setLabels(String[] labels) {
			this.labels = labels;
		}
		public String[] getColors() {
			return colors;
		}
		public void setColors(String[] colors) {
			this.colors = colors;
		}		
	}
	
	/**
	 * The index counts every legend entry, checked or not, so a channel keeps its legend
	 * position's color. A checked channel whose position is at or past the palette length is not
	 * charted.
	 */
	protected ChartSeriesInfo getChartSeriesInfo() {
		List<String> selectedChannels = new ArrayList<String>();
		List<String> selectedColors = new ArrayList<String>();		
		
		int availableColors = CHART_SERIES_COLORS.length;
		int index = 0;
		
		if (legend != null) {
			for (Checkbox checkBox : legend.values()) {
				if ((boolean) checkBox.getValue() && index < availableColors) {
					selectedChannels.add(checkBox.getLabel());
					selectedColors.add(CHART_SERIES_COLORS[index]);
				}
				index++;
			}
		}
		ChartSeriesInfo seriesInfo = new ChartSeriesInfo(
				selectedChannels.toArray(new String[selectedChannels.size()]),
				selectedColors.toArray(new String[selectedColors.size()]));
		return seriesInfo;
	}		

	public boolean isOkToExit(Runnable exitClosure) {
		return true;
	}	
	
	/**
	 * Checkbox listeners reach the chart through this method.
	 */
	public void refresh(TreeMap<Date, Map<String, ChannelStats>> orderedMap, boolean refreshLegend) {
		refreshChart(orderedMap, refreshLegend);
	}	
	
	/**
	 * Read only on the next refresh that has no data map.
	 */
	public void setPeriodsInMinutes(int periodsInMinutes) {
		this.periodsInMinutes = periodsInMinutes;
	}

	public int getPeriodsInMinutes() {
		return periodsInMinutes;
	}

	public void setDataTypeToDisplay(String dataTypeToDisplay) {
		this.dataTypeToDisplay = dataTypeToDisplay;
	}

	public String getDataTypeToDisplay() {
		return dataTypeToDisplay;
	}

	/**
	 * Takes effect at the next legend rebuild and the next getSortedChannels call.
	 */
	public void setFileSyncOnly(boolean fileSyncOnly)  {
		this.fileSyncOnly = fileSyncOnly;
	}

}
