/*
 * Shows outgoing batches in a lazily loaded, multi-select grid, with controls to filter them and
 * to act on the selected ones. The channel select, the status select, the system-channel checkbox
 * and the advanced filter tags all edit one shared filterList. refreshGrid hands that list to a
 * fresh data provider, whose callbacks read pages and totals from the outgoing batch service. Each
 * page read is overlaid with live progress from local process infos and remote status messages,
 * which change the batch objects in place and redraw their rows. The current selection decides
 * which change-menu actions are enabled. init must run before onRefresh, refreshGrid or any
 * background refresh, because they all use the components it builds.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.common.IBackgroundRefreshable;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.remote.BatchStatus;
import com.norsator.symmetric.console.remote.IRemoteStatusService;
import com.norsator.symmetric.console.ui.common.AbstractFilterLayout;
import com.norsator.symmetric.console.ui.common.AdvancedFilterWindow;
import com.norsator.symmetric.console.ui.common.DateFilterLayout;
import com.norsator.symmetric.console.ui.common.DropDownFilterLayout;
import com.norsator.symmetric.console.ui.common.FilterTagLayout;
import com.norsator.symmetric.console.ui.common.IFilterable;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.Icons;
import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.common.MultiSelectFilterLayout;
import com.norsator.symmetric.console.ui.common.NodeIdFilterLayout;
import com.norsator.symmetric.console.ui.common.TextFilterLayout;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.grid.AbstractGridMultiSelectionModel;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.data.provider.ConfigurableFilterDataProvider;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.provider.QuerySortOrder;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.Command;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.Version;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeChannel;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.service.FilterCriterion;
import org.norsator.symmetric.service.INodeService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Menu item clicks arrive through onComponentEvent, AdvancedFilterWindow results through
 * applyFilters, and periodic ticks through onBackgroundUIRefresh.
 */
@SuppressWarnings("serial")
public class OutgoingBatchPanel extends UIVerticalLayout implements IView, ITitled, 
		ComponentEventListener<ClickEvent<MenuItem>>, IFilterable, IBackgroundRefreshable<Object> {
    final Logger logger = LoggerFactory.getLogger(getClass());

    private static final long serialVersionUID = 1L;
    
    /**
     * Upper bound for the Select All link, which countOutgoingBatchesWithLimit enables only while
     * the current total is between 1 and this value.
     */
    protected static final int MAX_BATCHES_TO_SELECT = 10000;
    
    protected ISymmetricEngine previousEngine;

    protected Grid<OutgoingBatch> grid;
    
    boolean currentlyAscending = false;
    
    protected Select<String> channelsSelect;

    protected Select<Object> statusSelect;
    
    protected Checkbox showSystemChannels;

    protected Span numberOfRowsSelected;
    
    /**
     * Set to the engine name at the end of each onRefresh.
     */
    protected String lastEngineDisplayed;

    /**
     * False until the first onRefresh. While it is false, refreshGrid does not turn the channel,
     * status or system-channel controls into criteria, so value events fired during init add no
     * filters.
     */
    protected boolean initialized = false;

    protected boolean clearShowBox = true;

    /**
     * While true, refreshChangeMenu and onBackgroundUIRefresh do nothing. Select All and the
     * selection restore in refreshGrid set it, so the menu is recomputed once after the
     * programmatic selection finishes.
     */
    protected boolean selectionInProgress;

    protected ChangeBatchMenuBar changeMenuBar;

    protected List<NodeChannel> nodeChannels;
    
    /**
     * Maps node id to Node. refreshGrid reloads it only on entry, and the External Id column reads
     * it.
     */
    protected Map<String, Node> nodesMap;

    protected HorizontalLayout buttonLayout;
    
    /**
     * Tag components placed in buttonLayout, one per criterion given to applyFilters.
     */
    protected List<FilterTagLayout> filterTags;
    
    /**
     * Criteria handed to the data provider's filter. refreshGrid adds and removes the three single
     * criteria below by identity, and applyFilters replaces the whole list with its argument.
     */
    protected List<FilterCriterion> filterList;
    
    /**
     * Criterion built from channelsSelect. It is null when <Any> is chosen, and it is replaced
     * only when the chosen channel changes.
     */
    protected FilterCriterion channelFilter;
    
    /**
     * Criterion built from statusSelect as an IN_LIST of status names. It is null when <Any> is
     * chosen.
     */
    protected FilterCriterion statusFilter;
    
    /**
     * NOT_IN_LIST criterion for the five system channel ids. It exists only while
     * showSystemChannels is unchecked, and it is created once and then reused.
     */
    protected FilterCriterion systemChannelFilter;
    
    protected Button clearButton;

    protected Button selectAllLink;

    protected NodeIdFilterLayout advancedNodeFilter;
    
    protected DropDownFilterLayout advancedChannelFilter;

    /**
     * The last page read from the service. It is returned unchanged on a cache hit, and
     * trackBatches, trackLocalBatches and the remote handlers change its elements in place.
     */
    private List<OutgoingBatch> batchList;

    /**
     * Batches last reported by the remote status handlers, keyed by node batch id.
     * applyActiveBatches replays them onto each newly read page, and they are cleared just before
     * each new remote request.
     */
    private Map<String, OutgoingBatch> activeBatches = new ConcurrentHashMap<>();

    /**
     * previousLimit, previousOffset and previousSortOrders are the cache key for batchList.
     */
    private int previousLimit;
    
    private int previousOffset;
    
    private List<String> previousSortOrders;
    
    /**
     * Time of the last remote status request. trackBatches uses it to allow at most one request
     * per second.
     */
    private long previousTrackTime;

    /**
     * Last total from the count callback. It is reused when no refresh is asked for, and it drives
     * the row label and the Select All link.
     */
    private int count;
    
    /**
     * Mirrors the Auto Refresh checkbox. When false, background ticks only reapply local progress,
     * and refreshGrid(false) callbacks serve the cached page and count.
     */
    private boolean autoRefresh = true;
    
    /**
     * True until an onRefresh completes, and set true again by onExit. refreshGrid reloads
     * nodesMap and the advanced filter item lists only while it is true.
     */
    private boolean onEntry = true;

    public OutgoingBatchPanel(IUIController controller) {
        // Only the description is set here; every component is built later in init.
        super(controller, null, "Browse outgoing data that has been captured and routed to specific nodes.");
    }

    /**
     * Builds the toolbar, grid, data provider and footer. The grid == null guard makes later calls
     * do nothing. buttonLayout must exist before createAdvancedFilters, which adds its button into
     * it.
     */
    @Override
    public void init() {
		if (grid == null) {
	        previousEngine = controller.getSymmetricEngine();

	        buttonLayout = new HorizontalLayout();
	        buttonLayout.getElement().setAttribute("theme", "spacing");

			Button refreshButton = UiUtils.createIconButton(Icons.REFRESH);
			// A forced refresh rereads the page and the count, even when auto refresh is off.
			refreshButton.addClickListener((ComponentEventListener & Serializable) (event) -> {
				refreshGrid(true);
			});
			buttonLayout.add(refreshButton);
			buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, refreshButton);
        	
			Checkbox autoRefreshBox = new Checkbox(controller.getMessage("Auto Refresh"));
			autoRefreshBox.setValue(true);
	        autoRefreshBox.addValueChangeListener((HasValue.ValueChangeListener & Serializable)(event) -> {
	        	// Turning the box off makes the rebuilt provider's callbacks serve cached data.
	        	// Turning it on makes them reread, because autoRefresh is read each time a
	        	// callback runs.
	        	autoRefresh = autoRefreshBox.getValue();
	            refreshGrid(false);
	        });
	        buttonLayout.add(autoRefreshBox);
	        buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, autoRefreshBox);
	        
	        clearButton = new Button("Clear Filters");
	        clearButton.addClickListener((ComponentEventListener & Serializable) (event) -> {
	        	setFilterAdvanced(false);
	        });
	        clearButton.setVisible(false);
	        buttonLayout.add(clearButton);
	        buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, clearButton);

			// Loaded once here; refreshChannels reloads it on each onRefresh.
			nodeChannels = controller.getSymmetricEngine().getConfigurationService().getNodeChannels(false);

	        channelsSelect = new Select<String>();
	        channelsSelect.setLabel(controller.getMessage("Channels"));
	        channelsSelect.setWidth("16em");
	        channelsSelect.setEmptySelectionAllowed(false);
	        // This fires on every value change, including the setValue calls in refreshChannels,
	        // setFilterAdvanced and onRefresh, so each of those triggers a forced reload.
	        channelsSelect.addValueChangeListener((HasValue.ValueChangeListener & Serializable) (event) -> {
	    		refreshGrid(true);
	    	});
	        buttonLayout.add(channelsSelect);
	        buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, channelsSelect);

	        // Three string pseudo-values are mixed with Status enum constants, which is why the
	        // select is typed Object. refreshGrid tells them apart by equals against the strings.
	        List<Object> statusList = new ArrayList<Object>();
	        statusList.add("<Any>");
	        statusList.add("<Not Ok>");
	        statusList.add("<In Progress>");
	        for (AbstractBatch.Status status : AbstractBatch.Status.values()) {
	        	statusList.add(status);
	        }

	        statusSelect = new Select<Object>();
	        statusSelect.setItems(statusList);
	        statusSelect.setLabel(controller.getMessage("Status"));
	        statusSelect.setWidth("16em");
	        statusSelect.setEmptySelectionAllowed(false);
	        // The default <In Progress> is set before the listener is attached, so it causes no
	        // refresh during init.
	        statusSelect.setValue("<In Progress>");
	        statusSelect.addValueChangeListener((HasValue.ValueChangeListener & Serializable) (event) -> {
	    		refreshGrid(true);
	    	});
	        buttonLayout.add(statusSelect);
	        buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, statusSelect);
	        
	        // Also assigns advancedNodeFilter and advancedChannelFilter, which refreshGrid fills
	        // on entry.
	        createAdvancedFilters();

	        Span separator = new Span("");
	        separator.setClassName("vrule");
	        separator.setWidth(null);
	        separator.setHeight("44px");
	        buttonLayout.add(separator);
	        buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, separator);

	        // The panel itself is passed in, and onComponentEvent matches menu clicks by item
	        // text.
	        changeMenuBar = new ChangeBatchMenuBar(controller, this,
	                    true, true, true, true);
	        if (!changeMenuBar.isHidden()) {
		        buttonLayout.add(changeMenuBar);
	        }
	        buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, changeMenuBar);

	        // The expanding empty span pushes the checkbox and column toggler that follow to the
	        // right end.
	        buttonLayout.addAndExpand(new Span());
	        
	        showSystemChannels = new Checkbox(controller.getMessage("Show system channels"));
	        // The box starts unchecked when the hide-system-info parameter is set.
	        showSystemChannels.setValue(!controller.getSymmetricEngine().getParameterService().is("console.web.hide.system.info"));
	        showSystemChannels.addValueChangeListener((HasValue.ValueChangeListener & Serializable)(valueEvent) -> {
	        	// Checking the box resets the channel select to <Any>. onRefresh() with no
	        	// parameters then rebuilds the channel list and the grid. The advanced channel
	        	// items lose the five system channels only when the box is unchecked.
	        	AbstractField.ComponentValueChangeEvent<Checkbox, Boolean> event = (AbstractField.ComponentValueChangeEvent<Checkbox, Boolean>)valueEvent;
	    		if (event.getValue()) {
	    			channelsSelect.setValue("<Any>");
	    		}
	    		onRefresh();

	    		List<Object> channelIds = new ArrayList<Object>();
	    		for (String channel : UiUtils.toChannelIdList(controller.getSymmetricEngine().getConfigurationService().getNodeChannels(false))) {
	    			channelIds.add(channel);
	    		}
	    		if (!event.getValue()) {
	    			channelIds.remove("heartbeat");
	    			channelIds.remove("config");
	    			channelIds.remove("monitor");
	    			channelIds.remove("dynamic");
	    			channelIds.remove("system");
	    		}
	    		advancedChannelFilter.setItems(channelIds);
	        });
	        buttonLayout.add(showSystemChannels);
	        buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, showSystemChannels);

	        ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
	        buttonLayout.add(columnVisibilityToggler);
	        buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, columnVisibilityToggler);
	        
	        content.add(buttonLayout);
	        
	        // A bean grid creates one column per property. The lines below remove some of them and
	        // re-add custom versions under the same keys, because the toggler and setColumnOrder
	        // look columns up by key.
	        grid = new Grid<OutgoingBatch>(OutgoingBatch.class);
	        grid.setSizeFull();
	        grid.setSelectionMode(Grid.SelectionMode.MULTI);
	        grid.setColumnReorderingAllowed(true);
	        grid.addSelectionListener((SelectionListener<Grid<OutgoingBatch>, OutgoingBatch> & Serializable) (event) -> {
	    		refreshChangeMenu();
	        });
	        grid.addItemClickListener((ComponentEventListener<ItemClickEvent<OutgoingBatch>> & Serializable) (event) -> {
				// Any click on a cell makes the clicked row the only selection, which fires the
				// selection listener. Only the details column also logs a console event and opens
				// the batch window.
				if (event != null && event.getItem() != null && event.getColumn() != null) {
					OutgoingBatch item = event.getItem();
					grid.deselectAll();
					grid.select(item);
				
		        	if (event.getColumn().getKey().equals("details")) {
						String currentNodeId = controller.getSymmetricEngine().getNodeId();
			            controller.getConsoleEventService().addEvent(
			                    new ConsoleEvent(
			                            controller.getConsoleUser().getUserId(),
			                            "View outgoing batch", currentNodeId, currentNodeId,
			                            item.getNodeId(),
			                            item.getNodeBatchId()));	
						new BatchWindow<OutgoingBatch>(controller, item).open();					
		        	}
				}
			});
	        grid.addAttachListener((ComponentEventListener & Serializable) (attachEvent) -> {
	    		// The selection checkbox column is frozen on the client through JavaScript, and
	    		// this repeats on every attach.
	    		grid.getElement().executeJs("this.querySelector('vaadin-grid-flow-selection-column').frozen = true");
	        });

	        grid.removeColumnByKey("batchId");
	        grid.removeColumnByKey("fileCounts");
	        grid.removeColumnByKey("tableCounts");
	        
	        // Batch id is rendered as a plain string value and kept frozen at the left.
	        grid.addColumn((ValueProvider & Serializable) (item) -> {
	        	OutgoingBatch batch = (OutgoingBatch)item;
	        	String id = String.valueOf(batch.getBatchId());
	        	id.replace(",", "");
	            return id;
	        }).setKey("batchId")
	        .setHeader(controller.getMessage("Batch Id")).setFrozen(true);
	        
	        grid.removeColumnByKey("lastUpdatedTime");
	        grid.addColumn((ValueProvider & Serializable) (item) -> {
	        	OutgoingBatch batch = (OutgoingBatch)item;
	            return UiUtils.formatDate(controller, batch.getLastUpdatedTime(), true);
	        }).setKey("lastUpdatedTime")
	        .setHeader(controller.getMessage("Last Updated"));
	        
	        grid.removeColumnByKey("createTime");
	        grid.addColumn((ValueProvider & Serializable) (item) -> {
	        	OutgoingBatch batch = (OutgoingBatch)item;
	            return UiUtils.formatDate(controller, batch.getCreateTime(), true);
	        }).setKey("createTime")
	        .setHeader(controller.getMessage("Created"));

	        // Details icon, drawn red for ER batches and blue for every other status.
	        grid.addColumn(new ComponentRenderer<>((SerializableFunction<OutgoingBatch, Icon> & Serializable) (batch) -> {
				Icon icon = new Icon(VaadinIcon.BAR_CHART);
				if (batch.getStatus() != AbstractBatch.Status.ER) {
					icon.setColor("#1676F3");
				} else {
					icon.setColor("red");
				}
				icon.setClassName("mouse_pointer");
				return icon;
			})).setKey("details").setHeader("Details")
		        .setPartNameGenerator((SerializableFunction<OutgoingBatch,String> & Serializable) (item) -> {
		        	return "align-center";
		        })
		        .setWidth("80px")
		        .setSortable(false)
		        .setFrozen(true);

	        grid.removeColumnByKey("nodeId");
	        // Node id -1 marks an unrouted batch and is displayed as the translated Unrouted text.
	        grid.addColumn((ValueProvider & Serializable) (item) -> {
	        	OutgoingBatch batch = (OutgoingBatch)item;
	        	String nodeId = batch.getNodeId();
	        	if (nodeId.equals("-1")) {
	        		nodeId = controller.getMessage("Unrouted");
	        	}
	            return nodeId;   	
	        }).setKey("nodeId")
	        .setHeader(controller.getMessage("Node Id"))
	        .setFrozen(true);
	        
	        nodesMap = new HashMap<>();
	        // Example: nodeId -1 gives Unrouted. A node found in nodesMap gives its external id. A
	        // node missing from the map, such as one added after entry, falls back to the node id
	        // itself.
	        grid.addColumn((ValueProvider & Serializable) (item) -> {
	        	OutgoingBatch batch = (OutgoingBatch)item;
	        	String externalId = "";
	        	String nodeId = batch.getNodeId();
	        	if (!nodeId.equals("-1")) { 
	        		Node node = nodesMap.get(nodeId);
	        		if (node != null) {
	        			externalId = nodesMap.get(nodeId).getExternalId();
	        		} else {
	        			externalId = nodeId;
	        		}
	        	} else {
	        		externalId = controller.getMessage("Unrouted");
	        	}
	        	return externalId;
	        }).setKey("externalId")
	        .setHeader(controller.getMessage("External Id"))
	        .setSortable(false);

	        grid.addColumn(new ComponentRenderer<Span, OutgoingBatch>((SerializableFunction<OutgoingBatch, Span> & Serializable) (batch) -> {
	            Label label = new Label();
	            // OK shows a green check with "(Ignored)" when ignoreCount > 0. Otherwise, with 5
	            // ignored rows, it shows "(5 Ignored)".
	            if (batch.getStatus() == AbstractBatch.Status.OK) {
	                Icon icon = new Icon(VaadinIcon.CHECK);
                    icon.setColor("green");
		            label.setLeftIcon(icon);
                    if (batch.getIgnoreCount() > 0) {
                    	label.setText("(Ignored)");
                    } else if (batch.getIgnoreRowCount() > 0l) {
                        label.setText("(" + batch.getIgnoreRowCount() + " Ignored)");
                    }
	            } else if (batch.getStatus() == AbstractBatch.Status.ER) {
	        		Icon icon = new Icon(VaadinIcon.CLOSE_CIRCLE_O);
	            	icon.setColor("red");
		            label.setLeftIcon(icon);
		            label.setText(batch.getStatus().toString());
	            } else if (batch.getStatus() == AbstractBatch.Status.LD 
	    				|| batch.getStatus() == AbstractBatch.Status.QY 
	    				|| batch.getStatus() == AbstractBatch.Status.SE) {
	                long processedRowCount = batch.getProcessedRowCount();
	                // Example: 250 processed out of 1000 gives 25.0. When dataRowCount is 0 and
	                // some rows are processed, the double division gives Infinity, which falls
	                // into the >= 100 branch.
	                double percent = (processedRowCount / (double)batch.getDataRowCount()) * 100;
	                // An LD batch at 100% or more shows just the green check. QY and SE are capped
	                // at 100.
	                if (percent >= 100.00) {
	                	if (batch.getStatus() == AbstractBatch.Status.LD) {
	                        Icon icon = new Icon(VaadinIcon.CHECK);
                            icon.setColor("green");
		                    label.setLeftIcon(icon);
		                    return label;
	                	} else {
	                		percent = 100.00;
	                	}
	                } 
	                String status = batch.getStatus().toString();
	                if (batch.getStatus() == AbstractBatch.Status.QY) {
		               	status = "Extracting";
	                } else if (batch.getStatus() == AbstractBatch.Status.SE) {
		               	status = "Transferring";
	                } else if (batch.getStatus() == AbstractBatch.Status.LD) {
		               	status = "Loading";
		            }
					ProgressBar progressBar = new ProgressBar();
	                progressBar.setValue(percent / 100.0);
	        		// The cast truncates, so 99.9 is shown as 99%, while the bar gets 0.999.
	        		return new Span(new HorizontalLayout(new Span(status + ": " + (int)percent + "%"), progressBar));	         
	            } else {
		            label.setText(batch.getStatus().toString());
	            }
		        return label;
	        })).setKey("batchStatus")
	        .setHeader(controller.getMessage("Status"))
	        .setSortable(false)
	        .setAutoWidth(true);

	        // Ignored styling wins over error styling. IG status, any ignoreCount, or node -1
	        // gives the ignored part name. Otherwise the error flag gives the marked one, and null
	        // leaves default styling.
	        grid.setPartNameGenerator((SerializableFunction<OutgoingBatch,String> & Serializable) (batch) -> {
	        	if (batch.getStatus() == AbstractBatch.Status.IG || batch.getIgnoreCount() > 0 || batch.getNodeId().equals("-1")) {
	        		return  "v-grid-row-ignored";
	        	} else if (batch.isErrorFlag()) {
	        		return "v-grid-row-marked";
	        	} else {
	        		return null;
	        	}
	        });
	        // These keys are bean property columns generated from OutgoingBatch and are only
	        // renamed here.
	        grid.getColumnByKey("channelId").setHeader(controller.getMessage("Channel Id"));
	        grid.getColumnByKey("dataRowCount").setHeader(controller.getMessage("Rows"));
	        grid.getColumnByKey("summary").setHeader(controller.getMessage("Tables"));
	        grid.getColumnByKey("routerMillis").setHeader(controller.getMessage("Router Time (ms)"));
	        grid.getColumnByKey("networkMillis").setHeader(controller.getMessage("Network Time (ms)"));
	        grid.getColumnByKey("filterMillis").setHeader(controller.getMessage("Filter Time (ms)"));
	        grid.getColumnByKey("loadId").setHeader(controller.getMessage("Load Id"));
	        grid.getColumnByKey("loadMillis").setHeader(controller.getMessage("Load Time (ms)"));
			grid.getColumnByKey("extractMillis").setHeader(controller.getMessage("Extract Time (ms)"));
			grid.getColumnByKey("byteCount").setHeader(controller.getMessage("Byte Count"));
	        grid.getColumnByKey("sentCount").setHeader(controller.getMessage("Sent Count"));
	        grid.getColumnByKey("extractCount").setHeader(controller.getMessage("Extract Count"));
	        grid.getColumnByKey("extractJobFlag").setHeader(controller.getMessage("Extract Job Flag"));
	        grid.getColumnByKey("loadCount").setHeader(controller.getMessage("Load Count"));
	        grid.getColumnByKey("ignoreCount").setHeader(controller.getMessage("Ignore Count"));
	        grid.getColumnByKey("reloadRowCount").setHeader(controller.getMessage("Reload Row Count"));
	        grid.getColumnByKey("dataInsertRowCount").setHeader(controller.getMessage("Insert Row Count"));
	        grid.getColumnByKey("dataUpdateRowCount").setHeader(controller.getMessage("Update Row Count"));
	        grid.getColumnByKey("dataDeleteRowCount").setHeader(controller.getMessage("Delete Row Count"));
	        grid.getColumnByKey("otherRowCount").setHeader(controller.getMessage("Other Row Count"));
			grid.getColumnByKey("lastUpdatedHostName").setHeader(controller.getMessage("Last Updated on Host"));
			grid.getColumnByKey("transformExtractMillis").setHeader(controller.getMessage("Transform Extract Time (ms)"));
			grid.getColumnByKey("transformLoadMillis").setHeader(controller.getMessage("Transform Load Time (ms)"));

	        // Every column registered with the toggler starts hidden and can be shown by the user.
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("extractStartTime"), "Extract Start Time").setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("loadStartTime"), "Load Start Time").setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("transferStartTime"), "Transfer Start Time").setVisible(false);

	        columnVisibilityToggler.addColumn(grid.getColumnByKey("externalId"), controller.getMessage("External Id")).setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("routerMillis"), controller.getMessage("Router Time (ms)")).setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("networkMillis"), controller.getMessage("Network Time (ms)")).setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("filterMillis"), controller.getMessage("Filter Time (ms)")).setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("loadId"), controller.getMessage("Load Id")).setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("loadMillis"), controller.getMessage("Load Time (ms)")).setVisible(false);
			columnVisibilityToggler.addColumn(grid.getColumnByKey("extractMillis"), controller.getMessage("Extract Time (ms)")).setVisible(false);
			columnVisibilityToggler.addColumn(grid.getColumnByKey("byteCount"), controller.getMessage("Byte Count")).setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("sentCount"), controller.getMessage("Sent Count")).setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("extractCount"), controller.getMessage("Extract Count")).setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("extractJobFlag"), controller.getMessage("Extract Job Flag")).setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("loadCount"), controller.getMessage("Load Count")).setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("ignoreCount"), controller.getMessage("Ignore Count")).setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("reloadRowCount"), controller.getMessage("Reload Row Count")).setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("dataInsertRowCount"), controller.getMessage("Insert Row Count")).setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("dataUpdateRowCount"), controller.getMessage("Update Row Count")).setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("dataDeleteRowCount"), controller.getMessage("Delete Row Count")).setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("extractRowCount"), "Extract Row Count").setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("extractInsertRowCount"), "Extract Insert Row Count").setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("extractUpdateRowCount"), "Extract Update Row Count").setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("extractDeleteRowCount"), "Extract Delete Row Count").setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("otherRowCount"), controller.getMessage("Other Row Count")).setVisible(false);
			columnVisibilityToggler.addColumn(grid.getColumnByKey("lastUpdatedHostName"), controller.getMessage("Last Updated on Host")).setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("commonFlag"), "Common Flag").setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("loadFlag"), "Load Flag").setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("createBy"), "Create By").setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("sqlCode"), "Sql Code").setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("sqlState"), "Sql State").setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("sqlMessage"), "Sql Message").setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("errorFlag"), "Error Flag").setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("failedDataId"), "Failed Data Id").setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("stagedLocation"), "Staged Location").setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("loadRowCount"), "Load Row Count").setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("loadInsertRowCount"), "Load Insert Row Count").setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("loadUpdateRowCount"), "Load Update Row Count").setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("loadDeleteRowCount"), "Load Delete Row Count").setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("fallbackInsertCount"), "Fallback Insert Count").setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("fallbackUpdateCount"), "Fallback Update Count").setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("conflictWinCount"), "Conflict Win Count").setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("conflictLoseCount"), "Conflict Lose Count").setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("ignoreRowCount"), "Ignore Row Count").setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("missingDeleteCount"), "Missing Delete Count").setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("skipCount"), "Skip Count").setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("transformExtractMillis"), "Transform Extract Millis").setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("transformLoadMillis"), "Transform Load Millis").setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("nodeBatchId"), "Node Batch Id").setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("tableExtractedCount"), "Table Extracted Count").setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("tableLoadedCount"), "Table Loaded Count").setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("failedLineNumber"), "Failed Line Number").setVisible(false);
	        columnVisibilityToggler.addColumn(grid.getColumnByKey("bulkLoaderFlag"), "Bulk Load Flag").setVisible(false);

	        // The raw status column is hidden because batchStatus renders the status.
	        grid.getColumnByKey("status").setVisible(false);
	        grid.getColumnByKey("summary").setWidth("180px");
	        
	        grid.removeColumnByKey("processedRowCount");
	        grid.removeColumnByKey("threadId");

	        for (Grid.Column<OutgoingBatch> column : grid.getColumns()) {
				column.setResizable(true);
			}

	        // Vaadin's setColumnOrder requires every column present, so a column added to or
	        // removed from the grid must also be added to or removed from this list.
	        grid.setColumnOrder(Arrays.asList(grid.getColumnByKey("details"), 
	        		grid.getColumnByKey("batchId"), 
	        		grid.getColumnByKey("nodeId"),
					grid.getColumnByKey("channelId"),
					grid.getColumnByKey("batchStatus"), 
					grid.getColumnByKey("dataRowCount"), 
					grid.getColumnByKey("summary"), 
					grid.getColumnByKey("lastUpdatedTime"),
					grid.getColumnByKey("createTime"), 
					grid.getColumnByKey("byteCount"), 
					grid.getColumnByKey("commonFlag"), 
					grid.getColumnByKey("createBy"), 
					grid.getColumnByKey("dataDeleteRowCount"), 
					grid.getColumnByKey("errorFlag"), 
					grid.getColumnByKey("externalId"), 
					grid.getColumnByKey("extractCount"),
					grid.getColumnByKey("extractDeleteRowCount"),
					grid.getColumnByKey("extractInsertRowCount"),
					grid.getColumnByKey("extractJobFlag"),
					grid.getColumnByKey("extractRowCount"),
					grid.getColumnByKey("extractStartTime"),
					grid.getColumnByKey("extractMillis"), 
					grid.getColumnByKey("extractUpdateRowCount"), 
					grid.getColumnByKey("failedDataId"), 
					grid.getColumnByKey("failedLineNumber"),
					grid.getColumnByKey("fallbackInsertCount"), 
					grid.getColumnByKey("fallbackUpdateCount"),
					grid.getColumnByKey("conflictWinCount"),
					grid.getColumnByKey("conflictLoseCount"),
					grid.getColumnByKey("filterMillis"),
					grid.getColumnByKey("ignoreCount"), 
					grid.getColumnByKey("ignoreRowCount"), 
					grid.getColumnByKey("dataInsertRowCount"), 
					grid.getColumnByKey("lastUpdatedHostName"), 
					grid.getColumnByKey("loadCount"), 
					grid.getColumnByKey("loadDeleteRowCount"), 
					grid.getColumnByKey("loadFlag"), 
					grid.getColumnByKey("loadId"), 
					grid.getColumnByKey("loadInsertRowCount"), 
					grid.getColumnByKey("loadRowCount"), 
					grid.getColumnByKey("loadStartTime"), 
					grid.getColumnByKey("loadMillis"), 
					grid.getColumnByKey("loadUpdateRowCount"), 
					grid.getColumnByKey("missingDeleteCount"),
					grid.getColumnByKey("networkMillis"), 
					grid.getColumnByKey("nodeBatchId"), 
					grid.getColumnByKey("otherRowCount"), 
					grid.getColumnByKey("reloadRowCount"), 
					grid.getColumnByKey("routerMillis"), 
					grid.getColumnByKey("sentCount"), 
					grid.getColumnByKey("skipCount"),
					grid.getColumnByKey("sqlCode"), 
					grid.getColumnByKey("sqlMessage"),
					grid.getColumnByKey("sqlState"),
					grid.getColumnByKey("stagedLocation"), 
					grid.getColumnByKey("status"), 
					grid.getColumnByKey("tableExtractedCount"),
					grid.getColumnByKey("tableLoadedCount"),
					grid.getColumnByKey("transferStartTime"),
					grid.getColumnByKey("transformExtractMillis"),
					grid.getColumnByKey("transformLoadMillis"), 
					grid.getColumnByKey("dataUpdateRowCount"),
					grid.getColumnByKey("bulkLoaderFlag"))	        		
 	        );
			
	        // The init-time provider always rereads. The first refreshGrid replaces it with one
	        // that carries filterList.
	        CallbackDataProvider<OutgoingBatch, List<FilterCriterion>> callbackDataProvider = DataProvider.fromFilteringCallbacks((CallbackDataProvider.FetchCallback<OutgoingBatch, List<FilterCriterion>> & Serializable) (query) -> {
	        	return listOutgoingBatchesWithLimit(query.getOffset(), query.getLimit(), query.getFilter().orElse(null), query.getSortOrders(), true).stream();
	}, (CallbackDataProvider.CountCallback<OutgoingBatch, List<FilterCriterion>> & Serializable) (query) -> {
				return countOutgoingBatchesWithLimit(query.getFilter().orElse(null), true);
		});
	        // A configurable filter lets refreshGrid pass filterList through setFilter, and the
	        // callbacks receive it as query.getFilter().
	        ConfigurableFilterDataProvider<OutgoingBatch, Void, List<FilterCriterion>> dataProvider = callbackDataProvider.withConfigurableFilter();
	        filterList = new ArrayList<FilterCriterion>();
	        grid.setItems(dataProvider);

	        content.addAndExpand(grid);
	        
	        HorizontalLayout hlayout = new HorizontalLayout();
	        content.add(hlayout);

	        selectAllLink = UiUtils.createLinkButton(controller.getMessage("Select All"));
	        hlayout.add(selectAllLink);
	        selectAllLink.addClickListener((ComponentEventListener & Serializable) (event) -> {
	            // Suppresses the selection listener during selectAll, then updates the menu once.
	            selectionInProgress = true;
	            ((AbstractGridMultiSelectionModel<OutgoingBatch>)grid.getSelectionModel()).selectAll();
	            selectionInProgress = false;
	            refreshChangeMenu();
	        });

	        Button selectNoneLink = UiUtils.createLinkButton(controller.getMessage("Select None"));
	        hlayout.add(selectNoneLink);
	        selectNoneLink.addClickListener((ComponentEventListener & Serializable) (event) -> {
	        	// deselectAll fires the selection listener, which updates the menu.
	        	grid.deselectAll();
	        });

	        hlayout.addAndExpand(new Span());
	        hlayout.setWidth("99%");
	        numberOfRowsSelected = new Span(controller.getMessage("Rows Returned") + ": 0");
	        numberOfRowsSelected.setSizeUndefined();
	        hlayout.add(numberOfRowsSelected);
		}	
    }

    @Override
    public String getTitleKey() {
        return "Outgoing Batches";
    }

    /**
     * Rebuilds the simple-control criteria in filterList, but only after initialization. It then
     * installs a new provider whose callbacks reread when forceRefresh or autoRefresh is true, and
     * reselects what was selected before.
     */
    protected void refreshGrid(boolean forceRefresh) {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        
    	if (onEntry) {
            // Nodes are reloaded only on entry, so nodes added later appear by node id in External
            // Id until the screen is re-entered.
            List<Node> nodes = controller.getSymmetricEngine().getNodeService().findAllNodes(true);
            nodesMap.clear();
            for (Node node : nodes) {
            	nodesMap.put(node.getNodeId(), node);
            }
       	}
        
        if (initialized) {
	        String selectedChannel = channelsSelect.getValue();
	        List<String> selectedChannels = new ArrayList<String>();
	        if (!"<Any>".equals(selectedChannel)) {
	        	selectedChannels.add(selectedChannel);
	        	// The channel criterion is replaced only when its first value differs from the
	        	// selection. Keeping the same object lets filterList.remove find it later by
	        	// identity.
	        	if (channelFilter == null || channelFilter.getValues() == null || channelFilter.getValues().get(0) == null || !channelFilter.getValues().get(0).equals(selectedChannel)) {
		        	filterList.remove(channelFilter);
		        	channelFilter = new FilterCriterion("channelId", selectedChannel, FilterCriterion.FilterOption.EQUALS);
		        	filterList.add(channelFilter);
	        	}
	        } else {
	        	filterList.remove(channelFilter);
	        	channelFilter = null;
	        }
	
	        Object selectedStatus = statusSelect.getValue();
	        List<Object> selectedStatuses = new ArrayList<Object>();
	        if (!"<Any>".equals(selectedStatus)) {
	        	// <Not Ok> means every status except OK and IG. <In Progress> means ER, LD, QY and
	        	// SE. Choosing IG matches OK as well as IG. Any other enum is matched by its name.
	        	if ("<Not Ok>".equals(selectedStatus)) {
		            for (AbstractBatch.Status status : AbstractBatch.Status.values()) {
		            	if (!status.equals(AbstractBatch.Status.OK) && !status.equals(AbstractBatch.Status.IG)) {
		            		selectedStatuses.add(status.toString());
		            	}
		            }
	        	} else if ("<In Progress>".equals(selectedStatus)) {
	        		selectedStatuses.add(AbstractBatch.Status.ER.toString());
	        		selectedStatuses.add(AbstractBatch.Status.LD.toString());
	        		selectedStatuses.add(AbstractBatch.Status.QY.toString());
	        		selectedStatuses.add(AbstractBatch.Status.SE.toString());
	        	} else {
		            if (selectedStatus.equals(AbstractBatch.Status.IG)) {
	            		selectedStatuses.add(AbstractBatch.Status.OK.toString());
		            	selectedStatuses.add(AbstractBatch.Status.IG.toString());
		            } else {
		            	selectedStatuses.add(selectedStatus.toString());
		            }
	        	}
	        	// List equality decides replacement. For example, reselecting <In Progress> yields
	        	// an equal list and keeps the existing criterion.
	        	if (statusFilter == null || !statusFilter.getValues().equals(selectedStatuses)) {
		        	filterList.remove(statusFilter);
		        	statusFilter= new FilterCriterion("status", selectedStatuses, FilterCriterion.FilterOption.IN_LIST);
		        	filterList.add(statusFilter);
		        }
	        } else {
	        	filterList.remove(statusFilter);
	        	statusFilter = null;
	        }
	
	        // The contains check keeps the system filter from being added twice when refreshGrid
	        // runs repeatedly.
	        if (!showSystemChannels.getValue()) {
	        	if (systemChannelFilter == null) {
		        	List<Object> systemChannelIds = new ArrayList<Object>();
		            systemChannelIds.add("heartbeat");
		            systemChannelIds.add("config");
		            systemChannelIds.add("system");
		            systemChannelIds.add("monitor");
		            systemChannelIds.add("dynamic");
		            systemChannelFilter = new FilterCriterion("channelId", systemChannelIds, FilterCriterion.FilterOption.NOT_IN_LIST);
	        	}
	        	if (!filterList.contains(systemChannelFilter)) {
	        		filterList.add(systemChannelFilter);
	        	}
	        } else {
	        	filterList.remove(systemChannelFilter);
	        	systemChannelFilter = null;
	        }
        }
        // Vaadin's setItems below resets the grid selection, so the selected batches are copied
        // first and reselected afterwards.
        List<OutgoingBatch> selectedBatches = grid.getSelectedItems().stream().collect(Collectors.toList());

        previousEngine = engine;
        final int batchCount = selectedBatches.size();
        // With 3 batches selected, selecting the first two stays suppressed. The flag is cleared
        // before the third select, whose listener updates the menu once.
        if (batchCount > 0) {
            selectionInProgress = true;
        }
        
        CallbackDataProvider<OutgoingBatch, List<FilterCriterion>> callbackDataProvider = DataProvider.fromFilteringCallbacks((CallbackDataProvider.FetchCallback<OutgoingBatch, List<FilterCriterion>> & Serializable) (query) -> {
        	// forceRefresh is captured here, while autoRefresh is read as a field each time a
        	// callback runs.
        	return listOutgoingBatchesWithLimit(query.getOffset(), query.getLimit(), query.getFilter().orElse(null), query.getSortOrders(), forceRefresh || autoRefresh).stream();
		}, (CallbackDataProvider.CountCallback<OutgoingBatch, List<FilterCriterion>> & Serializable) (query) -> {
			return countOutgoingBatchesWithLimit(query.getFilter().orElse(null), forceRefresh || autoRefresh);
		});
        ConfigurableFilterDataProvider<OutgoingBatch, Void, List<FilterCriterion>> dataProvider = callbackDataProvider.withConfigurableFilter();
        dataProvider.setFilter(filterList);
        grid.setItems(dataProvider);
        if (batchCount > 0) {
            for (int i = 0; i < batchCount; i++) {
                if (i == (batchCount- 1)) {
                	selectionInProgress = false;
                }
                grid.select(selectedBatches.get(i));
            }
        }
		if (onEntry) {
			// Unrouted batches can be filtered through node id -1. System channels are removed
			// from the advanced channel choices when the hide-system-info parameter is set.
			List<Object> nodeIds = new ArrayList<Object>();
			for (Node node : nodesMap.values()) {
				nodeIds.add(node.getNodeId());
			}
            nodeIds.add("-1");
            advancedNodeFilter.setItems(nodeIds);
            
    		List<Object> channelIds = new ArrayList<Object>();
    		for (String channel : UiUtils.toChannelIdList(controller.getSymmetricEngine().getConfigurationService().getNodeChannels(false))) {
    			channelIds.add(channel);
    		}
			if (controller.getSymmetricEngine().getParameterService().is("console.web.hide.system.info")) {
    			channelIds.remove("heartbeat");
    			channelIds.remove("config");
    			channelIds.remove("monitor");
    			channelIds.remove("dynamic");
    			channelIds.remove("system");
    		}
    		advancedChannelFilter.setItems(channelIds);
		}
    }

    /**
     * Caches the last page read. Without refresh, the previous list is returned unchanged when
     * offset, limit and sort order match; the filter is not compared. Batch tracking runs only
     * when the page is actually reread.
     */
    private List<OutgoingBatch> listOutgoingBatchesWithLimit(int offset, int limit, List<FilterCriterion> filter, List<QuerySortOrder> sortOrders, boolean refresh) {
    	// Each sort order becomes a string such as "batchId ASCENDING", so a change of direction
    	// also misses the cache.
    	List<String> sortKeys = sortOrders.stream().map(o -> o.getSorted() + " " + o.getDirection()).collect(Collectors.toList());
    	if (refresh || batchList == null || limit != previousLimit || offset != previousOffset || !sortKeys.equals(previousSortOrders)) {
	    	previousLimit = limit;
	    	previousOffset = offset;
	    	previousSortOrders = sortKeys;
			// Only the first sort order reaches the service, with its direction passed as the enum
			// name.
			if (!sortOrders.isEmpty()) {
		    	QuerySortOrder sortOrder = sortOrders.get(0);
				batchList = controller.getSymmetricEngine().getOutgoingBatchService().listOutgoingBatchesWithLimit(offset, limit, filter, sortOrder.getSorted(), sortOrder.getDirection().toString());
			} else {
				batchList = controller.getSymmetricEngine().getOutgoingBatchService().listOutgoingBatchesWithLimit(offset, limit, filter, null, null);
			}
			// Runs only when a page was actually read, overlaying live progress on the new
			// objects.
			trackBatches();
	    }
		return batchList;
	}

	private int countOutgoingBatchesWithLimit(List<FilterCriterion> filter, boolean refresh) {
    	// Without a refresh, the stored count is returned. The row label and the Select All state
    	// are still updated on every call.
    	if (refresh) {
    		count = controller.getSymmetricEngine().getOutgoingBatchService().countOutgoingBatchesWithLimit(filter);
    	}
		setNumberOfRowsSelected();
		selectAllLink.setEnabled(count > 0 && count <= MAX_BATCHES_TO_SELECT);
		return count;
	}

	/**
	 * Reloads node channels and builds a sorted list with <Any> first. System channels are dropped
	 * when the checkbox is unchecked. The select's items are replaced only when the list changed.
	 */
	protected void refreshChannels() {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        
        nodeChannels = engine.getConfigurationService().getNodeChannels(false);

        List<String> channels = UiUtils.toChannelIdList(nodeChannels);
        Collections.sort(channels);
        
        List<String> channelList = new ArrayList<String>();
        channelList.add("<Any>");
        for (String channel : channels) {
        	channelList.add(channel);
        }
    	if (!showSystemChannels.getValue()) {
            channelList.remove("heartbeat");
            channelList.remove("config");
            channelList.remove("system");
            channelList.remove("monitor");
            channelList.remove("dynamic");
        }

        // A size mismatch marks a change. Equal sizes are still checked item by item: with 6 items
        // before and after but one channel renamed, the loop finds the missing id.
        boolean isChanged = channelsSelect.getDataProvider().fetch(new com.vaadin.flow.data.provider.Query<>()).count() != channelList.size();
        for (String channelId : channelList) {
        	if (channelsSelect.getItemPosition(channelId) == -1) {
        		isChanged = true;
        		break;
        	}
        }
        
        if (isChanged) {
	        String channelValue = channelsSelect.getValue();
	        channelsSelect.setItems(channelList);
	        // Setting items clears the value, so the old channel is restored if it is still
	        // listed, otherwise <Any>. Either setValue triggers the listener's forced refresh.
	        if (channelList.contains(channelValue)) {
	        	channelsSelect.setValue(channelValue);
	        } else {
	        	channelsSelect.setValue("<Any>");
	        }
        }
    }

    /**
     * Finds the first string parameter that starts with batchId and splits it on colons. For
     * example, "batchId:100:200" returns [100, 200]. A non-numeric part makes Long.valueOf throw
     * NumberFormatException.
     */
    protected List<Long> getParamBatch(Object[] params) {
		if (params != null) {
	        for (Object object : params) {
	        	if (object instanceof String && ((String)object).startsWith("batchId")) {
	        		String[] batches = ((String)object).split(":");
	        		long startId = Long.valueOf(batches[1]);
	        		long endId = Long.valueOf(batches[2]);
	        		List<Long> batchIds = new ArrayList<Long>();
	        		batchIds.add(startId);
	        		batchIds.add(endId);
	        		return batchIds;
	        	}
	        }
		}
		return null;
	}

	/**
	 * Marks the panel initialized, refreshes the channel choices, then turns the first recognized
	 * parameter form into filters before a forced grid refresh.
	 */
	@Override
    public void onRefresh(Object... params) {
        initialized = true;
        refreshChannels();
        
        String strLoadId = getParamLoadId(params);
        if (strLoadId != null) {
        	List<FilterCriterion> filters = new ArrayList<>();
        	// A "loadId=123" parameter becomes an EQUALS filter on 123. applyFilters switches to
        	// advanced mode.
        	filters.add(new FilterCriterion("loadId", Long.valueOf(Long.parseLong(strLoadId)), FilterCriterion.FilterOption.EQUALS));
        	applyFilters(filters);
        } else if (getParamShowErrorsOnly(params)) {
            // Setting ER on the status select fires its listener, which refreshes with an ER-only
            // criterion.
            statusSelect.setValue(AbstractBatch.Status.ER);
        } else if (getParamBatch(params) != null) {
        	List<FilterCriterion> filters = new ArrayList<>();
        	List<Object> batches = new ArrayList<Object>();
        	List<Long> ids = getParamBatch(params);
	        // The batch range is resolved through the service, and the filter lists the batch ids
	        // actually found in it.
	        for (OutgoingBatch batch : controller.getSymmetricEngine().getOutgoingBatchService().getOutgoingBatchRange(ids.get(0), ids.get(1)).getBatches()) {
	        	batches.add(batch.getBatchId());
	        }                	
        	filters.add(new FilterCriterion("batchId", batches, FilterCriterion.FilterOption.IN_LIST));
        	applyFilters(filters);   
        } else if (params != null && params.length > 0) {	
        	// Widens the simple controls first so that only the parameter-driven filters limit the
        	// view.
        	showSystemChannels.setValue(true);
	        channelsSelect.setValue("<Any>");
	        statusSelect.setValue("<Any>");
        	List<FilterCriterion> filters = new ArrayList<>();
        	// A fileSync parameter filters to the file sync channels, updated at or after
        	// params[1]. A Pending suffix excludes OK and IG, Completed keeps only those two, and
        	// any other suffix leaves status unfiltered.
        	if (params[0].toString().startsWith("fileSync")) {
        		List<Object> fileSyncChannelList = controller.getSymmetricEngine().getConfigurationService().getFileSyncChannels().stream()
        				.map(Channel::getChannelId).collect(Collectors.toList());
				filters.add(new FilterCriterion("channelId", fileSyncChannelList, FilterCriterion.FilterOption.IN_LIST));
				filters.add(new FilterCriterion("lastUpdatedTime", params[1], FilterCriterion.FilterOption.GREATER_EQUAL));
				List<Object> statusList = new ArrayList<>();
				statusList.add(AbstractBatch.Status.OK.toString());
				statusList.add(AbstractBatch.Status.IG.toString());
				if (params[0].toString().endsWith("Pending")) {
					filters.add(new FilterCriterion("status", statusList, FilterCriterion.FilterOption.NOT_IN_LIST));
				} else if (params[0].toString().endsWith("Completed")) {
					filters.add(new FilterCriterion("status", statusList, FilterCriterion.FilterOption.IN_LIST));
				}
				applyFilters(filters);
        	} else {
	        	// The split is at the last hyphen so node ids that contain hyphens survive. For
	        	// example, "store-001-42" gives node store-001 and batch 42. No hyphen, or only a
	        	// leading one, adds no filter.
	        	int batchIdIndex = params[0].toString().lastIndexOf("-");
	        	if (batchIdIndex > 0) {
					String nodeId = params[0].toString().substring(0, batchIdIndex);
		        	String batchId = params[0].toString().substring(batchIdIndex + 1);
		        	filters.add(new FilterCriterion("nodeId", nodeId, FilterCriterion.FilterOption.EQUALS));
		        	filters.add(new FilterCriterion("batchId", Long.valueOf(Long.parseLong(batchId)), FilterCriterion.FilterOption.EQUALS));
		        	applyFilters(filters);
	        	}
        	}
        }
        // onEntry is still true here, so this refresh reloads nodesMap and the advanced filter
        // lists before the flag is cleared.
        refreshGrid(true);
        refreshChangeMenu();
        lastEngineDisplayed = controller.getSymmetricEngine().getEngineName();
        onEntry = false;
    }

    /**
     * For example, "loadId=123" returns "123". The first matching parameter wins.
     */
    protected String getParamLoadId(Object[] parms) {
		if (parms != null) {
	        for (Object object : parms) {
	        	if (object instanceof String && ((String)object).startsWith("loadId=")) {
	        		return ((String)object).split("=")[1];
	        	}
	        }
		}
		return null;
	}

	/**
	 * Identity comparison is enough for an enum constant. Any parameter equal to ER selects the
	 * errors-only view.
	 */
	protected boolean getParamShowErrorsOnly(Object[] statuses) {
		if (statuses != null && statuses.length > 0) {
			for (Object object : statuses) {
		        if (object == AbstractBatch.Status.ER) {
		        	return true;
		        }
			}
		}
		return false;
	}

	@Override
	public boolean onExit(Runnable exitClosure) {
		onEntry = true;
		return true;
	}

	/**
	 * Computes the enabled state of each menu action from the whole selection. Ignore requires
	 * that no batch is OK or IG. Clear Error requires an error flag on every batch. Ignore Row
	 * needs at least one error batch with a failed line. Does nothing while a programmatic
	 * selection is in progress.
	 */
	protected void refreshChangeMenu() {
        if (!selectionInProgress) {
	        Collection<OutgoingBatch> selectedSet = grid.getSelectedItems();
	        INodeService nodeService = controller.getSymmetricEngine().getNodeService();
	        
	        boolean canIgnore = true;
	        boolean canClear = true;
	        boolean foundNonERBatch = false;
	        boolean batchesSelected = false;
	        boolean canIgnoreRow = false;
	        // Send Schema starts enabled only when something is selected. It stays enabled only if
	        // every batch has its error flag and every non-load-flag error batch has a failed data
	        // id with a target node not older than the given version.
	        boolean canSendSchema = !selectedSet.isEmpty();
	        boolean canResend = false;
	        boolean foundNonResendBatch = false;
	                
	        for (OutgoingBatch batch : selectedSet) {
	            batchesSelected = true;
	            AbstractBatch.Status status = batch.getStatus();
	            if (batch == null || status.equals(AbstractBatch.Status.OK) || status.equals(AbstractBatch.Status.IG)) {
	                canIgnore = false;
	            }
	            if (batch == null || !batch.isErrorFlag()) {
	                canClear = false;
	                foundNonERBatch = true;
	                canSendSchema = false;
	            }
	            if (batch.isErrorFlag()) {
	                if (batch.getFailedLineNumber() > 0) {
	                    canIgnoreRow = true;
	                }
	                // An error batch with the load flag set leaves canSendSchema unchanged.
	                if (canSendSchema && !batch.isLoadFlag()) {
		                if (batch.getFailedDataId() > 0) {
	                        Node targetNode = nodeService.findNode(batch.getNodeId(), true);
		                	canSendSchema = targetNode != null && !Version.isOlderThanVersion(targetNode.getSymmetricVersion(), "3.16.5");
		                } else {
		                    canSendSchema = false;
		                }
	                }
                }
                // Resend must hold for every batch, and foundNonResendBatch latches a failure. For
                // example, a batch with ignored rows enables it, a following batch without them
                // disables it, and a third qualifying batch cannot turn it back on.
                if ((batch.getIgnoreCount() > 0 || batch.getIgnoreRowCount() > 0) && !batch.getChannelId().toLowerCase().contains("reload") && !foundNonResendBatch) {
            		canResend = true;
            	} else {
            		canResend = false;
                	foundNonResendBatch = true;
            	}
	        }
	        changeMenuBar.updateMenusEnabled(batchesSelected, foundNonERBatch, canIgnoreRow, canIgnore, canClear, canSendSchema, canResend);
        }
	}
    
	@Override
	public void onComponentEvent(ClickEvent<MenuItem> event) {
		// Dispatch is by the menu item's displayed text, so a renamed menu label no longer matches
		// here.
		String action = event.getSource().getText();
        if (action.equals("Ignore Batch")) {
            ignoreSelectedBatch();
        } else if (action.equals("Clear Error")) {
            for (OutgoingBatch batch : grid.getSelectedItems()) {
                // Each batch is reread from the service before its error flag is cleared, so the
                // update starts from the stored row rather than the grid copy, which tracking may
                // have changed.
                batch = batch == null ? null : controller.getSymmetricEngine().getOutgoingBatchService().findOutgoingBatch(batch.getBatchId(), batch.getNodeId());
                if (batch != null && batch.isErrorFlag()) {
                    batch.setErrorFlag(false);
                    controller.getSymmetricEngine().getOutgoingBatchService().updateOutgoingBatch(batch);
                }
            }
            grid.deselectAll();
            refreshGrid(true);
        } else if (action.equals("Clear Staging")) {
            Collection<OutgoingBatch> set = grid.getSelectedItems();
            IStagingManager stagingManager = controller.getSymmetricEngine().getStagingManager();
            int clearedCount = 0;
            // Only error batches are handled. Each has its staged resource deleted and its sent
            // and extract counts set to 0. clearedCount counts successful deletes only, so zero
            // deletes produce the failure message even when counts were reset.
            for (OutgoingBatch batch : set) {
                if (batch != null && batch.isErrorFlag()) {
                    IStagedResource resource = stagingManager.find("outgoing",
                            batch.getStagedLocation(), batch.getBatchId());
                    if (resource != null) {
                        clearedCount += resource.delete() ? 1 : 0;
                    }
                    batch.setSentCount(0);
                    batch.setExtractCount(0);
                    controller.getSymmetricEngine().getOutgoingBatchService().updateOutgoingBatch(batch);
                }
            }
            String userId = controller.getConsoleUser().getUserId();
            Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
            controller.getConsoleEventService().addEvent(
                    new ConsoleEvent(userId, "Clear staging for batch", identity.getNodeId(),
                            null, null, "clear count=" + clearedCount));
            
            notification(clearedCount > 0 ? "Staging was cleared for the selected batches." : "Unable to clear staging.  A selected batch may currently be processing.");
        } else if (action.equals("Clear Table Cache")) {
            // Clears the database platform's cached table models; this does not depend on the
            // selection.
            controller.getSymmetricEngine().getDatabasePlatform().resetCachedTableModel();
            notification("Table metadata cache was cleared.");
        } else if (action.equals("Send Table Schema")) {
            changeMenuBar.sendSchema(grid.getSelectedItems());
        } else if (action.equals("Ignore Row")) {
            ignoreSelectedRow();
        } else if (action.equals("Resend Batch As Reload")) {
            resendBatchAsReload();
        }
	}

    /**
     * After confirmation, an InProgressDialog runs the reload through the engine's data service
     * for every selected batch id, then forces a grid refresh on success or on error.
     */
    protected void resendBatchAsReload() {
        new ConfirmDialog(controller.getMessage("Confirm"),
                controller.getMessage("For each selected batch, a new batch will be created as a reload of each row from the original batch. Continue?"),
                controller.getMessage("Ok"), (ComponentEventListener & Serializable) event -> {
                    InProgressDialog<Object> inProgressDialog = new InProgressDialog<Object>("Resending batch as reload...",
                    		new IBackgroundRefreshable<Object>() {
        		        @Override
        		        public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
		                	try {
			                    // The selection is read when the dialog's work runs, not when Ok
			                    // is pressed.
			                    List<OutgoingBatch> rootBatches = new ArrayList<>(grid.getSelectedItems());
			                    List<Long> nodeBatchIds = new ArrayList<>();
			                    for (OutgoingBatch rootBatch : rootBatches) {
			                        nodeBatchIds.add(rootBatch.getBatchId());
			                    }
			                    engine.getDataService().reloadBatches(nodeBatchIds);
		                	} catch (Throwable ex) {
		                		// Wrapping puts the real failure in the cause, which onUIError
		                		// reads to build its message.
		                		throw new RuntimeException(ex);
							}
	                		
							return null;
	                	}
		      
		                @Override
		                public void onBackgroundUIRefresh(Object backgroundData) {
		                    refreshGrid(true);
		                }
		                
    		    		@Override
    					public void onUIError(Throwable ex) {
    		    			// Shows the wrapped cause's message, then refreshes anyway so the grid
    		    			// reflects any partial change.
    		    			controller.notification("Error", ex.getCause().getMessage(), NotificationVariant.LUMO_ERROR);
    						refreshGrid(true);
    					}
                    }, 
                    controller.getBackgroundRefresherService());
                    inProgressDialog.show();
                }, controller.getMessage("Cancel"), (ComponentEventListener & Serializable) event -> {
                }).open();
    }

    /**
     * Same confirm and background pattern as resendBatchAsReload, but the selected batch ids are
     * passed to ignoreBatches.
     */
    protected void ignoreSelectedBatch() {
    	String message = controller.getMessage("Warning: Data will be lost.\nIgnoring a batch means the data it contains will be ignored\nand the batch will be removed on the next purge.\nThis will cause future issues with synchronization.\nAre you sure?");
        
        new ConfirmDialog(controller.getMessage("Confirm"), 
        		message, 
        		controller.getMessage("Ok"), (ComponentEventListener & Serializable) event -> {
        		InProgressDialog<Object> inProgressDialog = new InProgressDialog<Object>("Ignoring batches...",
                		new IBackgroundRefreshable<Object>() {
    				@Override
    				public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
    					try {
    						List<OutgoingBatch> rootBatches = new ArrayList<>(grid.getSelectedItems());
    						List<Long> nodeBatchIds = new ArrayList<>();
    						for (OutgoingBatch rootBatch : rootBatches) {
    							nodeBatchIds.add(rootBatch.getBatchId());
    						}
    		                engine.getDataService().ignoreBatches(nodeBatchIds);
    			        } catch (Throwable ex) {    	    			
    			        	throw new RuntimeException(ex);
    		            }
					
						return null;
	            	}
		      
    				@Override
    				public void onBackgroundUIRefresh(Object backgroundData) {
		                refreshGrid(true);
    				}
	                
    				@Override
    				public void onUIError(Throwable ex) {
    					controller.notification("Error", ex.getCause().getMessage(), NotificationVariant.LUMO_ERROR);
		                refreshGrid(true);
    				}
    			}, 
    			controller.getBackgroundRefresherService());
        		inProgressDialog.show();
           }, controller.getMessage("Cancel"), (ComponentEventListener & Serializable) event -> {
           }).open();	
   	}

    /**
     * Same confirm and background pattern, but only one batch is handled: the first in the
     * selection set's iteration order, passed to ignoreCurrentBatch.
     */
    public void ignoreSelectedRow() {
		String message = controller.getMessage("Are you sure you want to ignore a row?\nThis will cause data loss and could lead to further synchronization errors.");

        new ConfirmDialog(controller.getMessage("Confirm"), 
        		message, 
        		controller.getMessage("Ok"), (ComponentEventListener & Serializable) event -> {
        		InProgressDialog<Object> inProgressDialog = new InProgressDialog<Object>("Ignoring row...",
                		new IBackgroundRefreshable<Object>() {
    				@Override
    				public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
    					try {
    						OutgoingBatch rootBatch = grid.getSelectedItems().iterator().next();
    		                engine.getDataService().ignoreCurrentBatch(rootBatch.getBatchId());
	    				} catch (Throwable ex) {
	    					throw new RuntimeException(ex);
						}
	
						return null;
	        		} 
		      
    			@Override
    			public void onBackgroundUIRefresh(Object backgroundData) {
	                refreshGrid(true);
	            }

			    @Override
			    public void onUIError(Throwable ex) {
    					controller.notification("Error", ex.getCause().getMessage(), NotificationVariant.LUMO_ERROR);
		                refreshGrid(true);
			    }
                 }, 
                 controller.getBackgroundRefresherService());
        		inProgressDialog.show();
          }, controller.getMessage("Cancel"), (ComponentEventListener & Serializable) event -> {
           }).open();
	}

	@Override
	public String getDocAnchor() {
		return "/doc/html/user-guide.html#_outgoing_batches";
	}
	
	/**
	 * Builds the advanced filter fields once: node, batch id, status, channel and create time are
	 * always offered, and load id and last updated are added as dynamic filters. A new window is
	 * opened on each click and prefilled from the current tags.
	 */
	protected void createAdvancedFilters() {		
		List<AbstractFilterLayout> filters = new ArrayList<AbstractFilterLayout>();
		filterTags = new ArrayList<FilterTagLayout>();
		
    	advancedNodeFilter = new NodeIdFilterLayout("nodeId");
        filters.add(advancedNodeFilter);

        TextFilterLayout batchFilter = new TextFilterLayout("batchId", true);
        filters.add(batchFilter);
        
        List<Object> statusValues = new ArrayList<Object>();
        for(AbstractBatch.Status status : AbstractBatch.Status.values()) {
        	statusValues.add(status.toString());
        }
        
        MultiSelectFilterLayout statusLayout = new MultiSelectFilterLayout("status", statusValues);
        filters.add(statusLayout);
        
        advancedChannelFilter = new DropDownFilterLayout("channelId");
        filters.add(advancedChannelFilter);
        
        DateFilterLayout createFilter = new DateFilterLayout(controller, "createTime");
        filters.add(createFilter);
        
		List<AbstractFilterLayout> additionalFilters = new ArrayList<AbstractFilterLayout>();
		
        TextFilterLayout loadFilter = new TextFilterLayout("loadId", true);
        additionalFilters.add(loadFilter);

        DateFilterLayout lastUpdatedFilter = new DateFilterLayout(controller, "lastUpdatedTime");
		additionalFilters.add(lastUpdatedFilter);
		
    	Button advancedButton = new Button("Advanced Filter", (ComponentEventListener & Serializable) (clickEvent) -> {
    		// Passing this as the filterable target makes the window's result arrive in
    		// applyFilters.
    		AdvancedFilterWindow window = new AdvancedFilterWindow(controller, filters, this);
    		window.createDynamicFilters(additionalFilters);
    		setFilterTags(window);
    		// Lets the status multi-select switch the window's shortcut listener on and off when
    		// its dropdown opens or closes.
    		statusLayout.setShortcutToggler((opened) -> {
    			window.toggleShortcutListener(opened);
    		});
    		window.open();
    	});
        buttonLayout.add(advancedButton);
        buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, advancedButton);
	}
	
	@Override
    public void applyFilters(List<FilterCriterion> filters) {
		if (filters.isEmpty()) {
			setFilterAdvanced(false);
		} else {
			filterList = filters;
			
			for (FilterTagLayout tag : filterTags) {
	            buttonLayout.remove(tag);
			}
			filterTags.clear();
			
			// Resets both selects to <Any>, and their listeners remove the channel and status
			// criteria from the new list. With system channels hidden, the refresh adds
			// systemChannelFilter to this same list.
			setFilterAdvanced(true);
			if (systemChannelFilter != null) {
				// filters and filterList are the same list, so this removal keeps the system
				// filter from getting a tag. The refreshGrid at the end puts it back while system
				// channels stay hidden.
				filters.remove(systemChannelFilter);
			}
			for (FilterCriterion filter : filters) {
				FilterTagLayout tagLayout = new FilterTagLayout(controller, filter);
				// Closing a tag drops its criterion and reloads the grid. When the last tag is
				// closed, the view returns to simple mode.
				tagLayout.addButtonClickListerner((ComponentEventListener & Serializable) (clickEvent) -> {
	                buttonLayout.remove(tagLayout);
	                filterTags.remove(tagLayout);
	                filterList.remove(filter);
		            ConfigurableFilterDataProvider<OutgoingBatch, Void, List<FilterCriterion>> dataProvider = (ConfigurableFilterDataProvider<OutgoingBatch, Void, List<FilterCriterion>>)grid.getDataProvider();
			        dataProvider.setFilter(filterList);
	    	        grid.setItems(dataProvider);
			        refreshGrid(true);
	            	if (filterTags.isEmpty()) {
	            		setFilterAdvanced(false);
	            	}
		            setNumberOfRowsSelected();
		        });
	            // Tags are inserted from index 2, right after the refresh button and the Auto
	            // Refresh checkbox, in criterion order.
	            buttonLayout.addComponentAtIndex(2 + filterTags.size(), tagLayout);
	            filterTags.add(tagLayout);
			}
			refreshGrid(true);
		}
	}
	
	/**
	 * With the parameter at 1000 and a count of 1000, the label reads "Limited To 1000 Rows
	 * Returned". A zero or negative parameter, or a smaller count, gives "Rows Returned: N".
	 */
	private void setNumberOfRowsSelected() {
		final int maxToSelect = controller.getSymmetricEngine().getParameterService().getInt("batch.screen.max.to.select");
		if (maxToSelect > 0 && count >= maxToSelect) {
	        numberOfRowsSelected.setText(controller.getMessage("Limited To") + " " + count + " " + controller.getMessage("Rows Returned"));
		} else {
	        numberOfRowsSelected.setText(controller.getMessage("Rows Returned") + ": " + count);
		}
	}

	/**
	 * Advanced mode hides the simple selects and sets both to <Any>. Simple mode shows them,
	 * restores <In Progress>, and drops all tags and criteria. Listener-driven refreshes happen
	 * only on real value changes, and a forced refresh always follows.
	 */
	protected void setFilterAdvanced(boolean isAdvanced) {
		channelsSelect.setVisible(!isAdvanced);
		channelsSelect.setValue("<Any>");
		statusSelect.setVisible(!isAdvanced);
		clearButton.setVisible(isAdvanced);
		if (!isAdvanced) {
			statusSelect.setValue("<In Progress>");
			for (FilterTagLayout tag : filterTags) {
				buttonLayout.remove(tag);
			}
			filterTags.clear();
			filterList.clear();
			// The status criterion is cleared after the list is emptied, so the next refresh
			// builds it again and adds it.
			statusFilter = null;
		} else {
			statusSelect.setValue("<Any>");
		}
		refreshGrid(true);
	}
	
	/**
	 * Prefills a new advanced filter window with the criteria of the current tags.
	 */
	protected void setFilterTags(AdvancedFilterWindow window) {
		for (FilterTagLayout tag : filterTags) {
			window.applyFilter(tag.getFilterCriterion());
		}
	}
	
	/**
	 * Indexes the SE and LD batches of the current page by node batch id and by node:channel. It
	 * reapplies stored remote statuses and local progress on every call, then asks each involved
	 * node for fresh status at most once per second.
	 */
	protected void trackBatches() {
        ISymmetricEngine engine = controller.getSymmetricEngine();
		boolean useBatchPs = engine.getParameterService().is("batch.screen.use.batchps");
		
    	Map<String, OutgoingBatch> batchesById = new HashMap<String, OutgoingBatch>();
    	Map<String, List<OutgoingBatch>> batchesByNodeChannel = new HashMap<String, List<OutgoingBatch>>();
    	Set<String> nodeIds = new HashSet<String>();
    	for (OutgoingBatch batch : batchList) {
    		if (batch.getStatus() == AbstractBatch.Status.SE
    		|| batch.getStatus() == AbstractBatch.Status.LD) {
    			batchesById.put(batch.getNodeBatchId(), batch);
    			nodeIds.add(batch.getNodeId());
    			String nodeChannel = batch.getNodeId() + ":" + batch.getChannelId();
    			List<OutgoingBatch> batches = batchesByNodeChannel.get(nodeChannel);
    			if (batches == null) {
    				batches = new ArrayList<OutgoingBatch>();
    				batchesByNodeChannel.put(nodeChannel, batches);
    			}
    			batches.add(batch);
    		}
		}
    	
    	applyActiveBatches(batchesById, batchesByNodeChannel);
    	trackLocalBatches();
    	
    	// Remote status is requested at most once per second
    	if (System.currentTimeMillis() - previousTrackTime < 1000) {
        	return;
    	}
    	previousTrackTime = System.currentTimeMillis();

    	// Only statuses received from this latest request will be replayed onto later pages.
    	activeBatches.clear();

		IRemoteStatusService remoteStatusService = engine.getExtensionService().getExtensionPoint(IRemoteStatusService.class);
		IRemoteBatchStatusHandler handler = new RemoteStatusHandler(batchesById, batchesByNodeChannel);
		IRemoteBatchStatusHandler handlerPs = new RemoteStatusPsHandler(batchesById, batchesByNodeChannel);
		RemoteBatchStatus remote = new RemoteBatchStatus(remoteStatusService);
		RemoteBatchPs remotePs = new RemoteBatchPs(remoteStatusService);
		
		Map<String, String> batchIdsByNode = null;
		for (String nodeId : nodeIds) {
	        // Nodes not found are skipped. With the batchps parameter set, nodes not older than
	        // the given version use the batchps route; other nodes get a batch-status request with
	        // their batch id list.
	        Node node = engine.getNodeService().findNode(nodeId, true);
	        if (node != null) {
				if (useBatchPs && !Version.isOlderThanVersion(node.getSymmetricVersion(), "3.12.11")) {
		    		log.debug("Track node {} batchps", nodeId);
					remotePs.track(nodeId, handlerPs);
				} else {
					// The per-node id lists are built at most once per call and only when some
					// node needs them.
					if (batchIdsByNode == null) {
						batchIdsByNode = getBatchIdsByNode(batchesById.values());
					}
					String batchIds = batchIdsByNode.get(nodeId);
		    		log.debug("Track node {} batchstatus {}", nodeId, batchIds);
		    		remote.trackBatches(nodeId, batchIds, handler);
				}
	        }
		}
	}

	/**
	 * Example: batches 5 and 9 for node a give "5,9,", always with a trailing comma.
	 */
	private Map<String, String> getBatchIdsByNode(
			Collection<OutgoingBatch> batches) {
		Map<String, String> batchIdsByNode = new HashMap<String, String>();
		for (OutgoingBatch batch : batches) {
			String batchIds = batchIdsByNode.get(batch.getNodeId());
			if (batchIds == null) {
				batchIds = String.valueOf(batch.getBatchId()) + ",";
			} else {
				batchIds = batchIds + String.valueOf(batch.getBatchId()) + ",";
			}
			batchIdsByNode.put(batch.getNodeId(), batchIds);
		}
		return batchIdsByNode;
	}

	/**
	 * Replays stored remote statuses only onto rows whose last updated time still matches. A row
	 * changed in the database since the message is not overwritten with the older status.
	 */
	private void applyActiveBatches(Map<String, OutgoingBatch> batchesById,
			Map<String, List<OutgoingBatch>> batchesByNodeChannel) {
		for (OutgoingBatch activeBatch : activeBatches.values()) {
			OutgoingBatch batch = batchesById.get(activeBatch.getNodeBatchId());
			if (batch != null && batch.getLastUpdatedTime().equals(activeBatch.getLastUpdatedTime())) {
				batch.setProcessedRowCount(activeBatch.getProcessedRowCount());
				batch.setStatus(activeBatch.getStatus());
				applyActiveBatch(batchesById, batchesByNodeChannel, batch);
			}
		}
	}

	/**
	 * When the given batch is loading, every earlier batch id on the same node and channel in this
	 * page is shown as OK with error details cleared. For example, while 120 loads, 118 and 119
	 * become OK.
	 */
	private void applyActiveBatch(Map<String, OutgoingBatch> batchesById,
			Map<String, List<OutgoingBatch>> batchesByNodeChannel, OutgoingBatch batch) {
		List<OutgoingBatch> batches = batchesByNodeChannel.get(batch.getNodeId() + ":" + batch.getChannelId());
		for (OutgoingBatch b : batches) {
			if (b.getBatchId() < batch.getBatchId() && batch.getStatus() == AbstractBatch.Status.LD) {
				b.setStatus(OutgoingBatch.Status.OK);
				b.setErrorFlag(false);
				b.setFailedDataId(0l);
				b.setFailedLineNumber(0l);
				// Row refreshes go through ui.access so they run under the UI session lock, and
				// they are skipped when the panel is detached.
				UI ui = getUI().orElse(null);
				if (ui != null && ui.isAttached()) {
					ui.access((Command & Serializable)()->{
						grid.getDataProvider().refreshItem(b);
					});
				}
			}
		}
	}
    
    /**
     * Takes the engine's process infos that are extracting or transferring with a non-zero batch.
     * It keys them as target node, hyphen, batch id and looks them up by node batch id, then marks
     * matches QY or SE with the current row count.
     */
    private void trackLocalBatches() {
    	List<ProcessInfo> processInfos = controller.getSymmetricEngine().getStatisticManager().getProcessInfos();
    	Map<String, ProcessInfo> processInfoByBatch = 
    			new HashMap<String, ProcessInfo>();
    	for (ProcessInfo info : processInfos) {
    		if (info.getCurrentBatchId() != 0 && 
    				(info.getStatus() == ProcessInfo.ProcessStatus.EXTRACTING
    					|| info.getStatus() == ProcessInfo.ProcessStatus.TRANSFERRING)) {
    				processInfoByBatch.put(info.getTargetNodeId() + "-" + info.getCurrentBatchId(), info);
    		}
    	}
    	if (processInfoByBatch.size() > 0) {
    		for (OutgoingBatch batch : batchList) {
    			// The batch objects change but no row is redrawn here; the new values show when
    			// the rows are rendered again.
    			ProcessInfo info = processInfoByBatch.get(batch.getNodeBatchId());
    			if (info != null) {
    				batch.setStatus(info.getStatus() == ProcessInfo.ProcessStatus.EXTRACTING  ? 
    						AbstractBatch.Status.QY : AbstractBatch.Status.SE);
    				batch.setProcessedRowCount(info.getCurrentDataCount());
    			}
    		}
    	}
    }

	/**
	 * Nothing is loaded in the background; all work happens in onBackgroundUIRefresh.
	 */
	@Override
	public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
		return null;
	}

	/**
	 * Skipped during programmatic selection. With auto refresh on, refreshGrid(false) still
	 * rereads because its callbacks see autoRefresh as true; with it off, only local progress is
	 * reapplied.
	 */
	@Override
	public void onBackgroundUIRefresh(Object backgroundData) {
        if(!selectionInProgress) {
        	if (autoRefresh) {
        		refreshGrid(false);
        	} else {
        		trackLocalBatches();
        	}
        }
	}

	@Override
	public void onUIError(Throwable ex) {
		
	}

	/**
	 * Receives remote status messages for one trackBatches round. The batch field keeps the last
	 * matched batch so the subclass can act on it.
	 */
	class RemoteStatusHandler implements IRemoteBatchStatusHandler {
		
		protected Map<String, OutgoingBatch> batchesById = new HashMap<String, OutgoingBatch>();
		protected Map<String, List<OutgoingBatch>> batchesByNodeChannel = new HashMap<String, List<OutgoingBatch>>();
		protected OutgoingBatch batch;
		
		RemoteStatusHandler(Map<String, OutgoingBatch> batchesById,
				Map<String, List<OutgoingBatch>> batchesByNodeChannel) {			
			this.batchesById = batchesById;
			this.batchesByNodeChannel = batchesByNodeChannel;
		}

		@Override
		public void onMessage(final BatchStatus message) {
			// XX messages are ignored. Any other status must be an enum name, or valueOf throws
			// IllegalArgumentException.
			if (!message.getStatus().equals(AbstractBatch.Status.XX.name())) {
				// An unknown id sets batch to null, so the subclass does nothing for that message.
				batch = batchesById.get(message.getId());
				if (batch != null) {
					batch.setProcessedRowCount(message.getProcessedRowCount());
					batch.setStatus(AbstractBatch.Status.valueOf(message.getStatus()));
					log.debug("Remote batch {} status {} with {} rows processed", message.getId(),
							message.getStatus(), message.getProcessedRowCount());
					// Recorded so the next page read can replay this status through
					// applyActiveBatches.
					activeBatches.put(batch.getNodeBatchId(), batch);
					final OutgoingBatch updatedBatch = batch;
					UI ui = getUI().orElse(null);
					if (ui != null && ui.isAttached()) {
						ui.access((Command & Serializable)()->{
							if (updatedBatch != null) {
								grid.getDataProvider().refreshItem(updatedBatch);
							}
						});
					}
				}
			}
		}		
	}

	/**
	 * Handles batchps messages. After the base update, it also marks earlier batches of the same
	 * node and channel OK when the reported batch is loading.
	 */
	class RemoteStatusPsHandler extends RemoteStatusHandler {
		
		RemoteStatusPsHandler(Map<String, OutgoingBatch> batchesById,
				Map<String, List<OutgoingBatch>> batchesByNodeChannel) {			
			super(batchesById, batchesByNodeChannel);
		}

		@Override
		public void onMessage(final BatchStatus message) {
			super.onMessage(message);
			
			if (batch != null) {
				applyActiveBatch(batchesById, batchesByNodeChannel, batch);
			}
		}
	}

}
