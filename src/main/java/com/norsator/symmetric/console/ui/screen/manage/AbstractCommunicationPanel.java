/*
 * Shows node communication queues in a sortable grid whose columns can be hidden, with a node-id
 * filter and two summary lines. init builds the components once. onRefresh asks the engine's node
 * communication service about each type from the subclass's getCommunicationTypes, filters the
 * rows by the last filter text, reloads the grid and rewrites both summary spans. The refresh
 * button and the filter field both call onRefresh, and filterCriteria is the state they share.
 * onRefresh reads grid and both spans, so init must run before it.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.Icons;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.norsator.symmetric.model.NodeCommunication;
import org.norsator.symmetric.model.NodeCommunication.CommunicationType;
import org.norsator.symmetric.service.INodeCommunicationService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;

/**
 * Subclasses choose which communication types are listed by implementing getCommunicationTypes.
 * The layout, filtering and summaries are shared here.
 */
abstract public class AbstractCommunicationPanel extends UIVerticalLayout implements IView, ITitled {

    private static final long serialVersionUID = 1L;

    /**
     * Shown in the Status column for a locked entry. STATUS_IDLE is shown for an unlocked one.
     */
    protected static final String STATUS_RUNNING = "Running";
    
    protected static final String STATUS_IDLE = "Idle";
    
    /**
     * Stays null until init runs, and init also uses it as its "already built" flag.
     */
    protected Grid<NodeCommunication> grid;
    
    protected Span availableThreadsSpan;

    /**
     * Shows how many rows passed the filter, not how many distinct nodes there are.
     */
    private Span numberOfNodesSpan;
    
    // Last filter criteria used for the filter text box
    private String filterCriteria = null; 

    public AbstractCommunicationPanel(IUIController controller, String captionLabel) {
        super(controller, null, captionLabel);
    }

    @Override
    public void init() {
        // Stops a second call to init from adding duplicate spans, toolbars and grids to content.
        if (grid == null) {
            availableThreadsSpan = new Span();
            content.add(availableThreadsSpan);

            HorizontalLayout searchPanel = new HorizontalLayout();
            searchPanel.setSpacing(true);
            Button refreshNow = UiUtils.createIconButton(Icons.REFRESH);
            refreshNow.addClickListener(event -> {
                onRefresh();
            });
            searchPanel.add(refreshNow);

            numberOfNodesSpan = new Span();
            searchPanel.addAndExpand(numberOfNodesSpan);
            searchPanel.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, numberOfNodesSpan);

            // Filter text box for node id
            TextField filterField = new TextField();
            filterField.setPlaceholder("Filter Nodes");
            filterField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
            // With LAZY mode and a 200 ms timeout, the listener fires only once typing pauses for
            // 200 ms, so the service is not queried on every keystroke.
            filterField.setValueChangeMode(ValueChangeMode.LAZY);
            filterField.setValueChangeTimeout(200);
            filterField.addValueChangeListener(event -> {
                // The text is stored before refreshing because onRefresh filters on this field's
                // stored value, not on the text box.
                filterCriteria = filterField.getValue();
                onRefresh();
            });
            searchPanel.add(filterField);
            
            ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
            searchPanel.add(columnVisibilityToggler);
            
            content.add(searchPanel);

            grid = new Grid<NodeCommunication>();
            grid.setColumnReorderingAllowed(true);            
            // Each column is registered with the toggler under the same translated caption as its
            // header, so the user can hide or show it by that name.
            columnVisibilityToggler.addColumn(grid.addColumn(node -> {
                return node.getNodeId();
            }).setHeader(controller.getMessage("Node Id")), controller.getMessage("Node Id"));

            columnVisibilityToggler.addColumn(grid.addColumn(node -> {
                return node.getQueue();
            }).setHeader(controller.getMessage("Channel Id")), controller.getMessage("Channel Id"));

            columnVisibilityToggler.addColumn(grid.addColumn(node -> {
                // Any communication type whose name starts with FILE is shown as "File", and every
                // other type is shown as "Database".
                return (node.getCommunicationType().toString().startsWith("FILE") ? "File" : "Database");
            }).setHeader(controller.getMessage("Type")), controller.getMessage("Type"));

            columnVisibilityToggler.addColumn(grid.addColumn(node -> {
                return node.isLocked() ? STATUS_RUNNING : STATUS_IDLE;
            }).setHeader(controller.getMessage("Status")), controller.getMessage("Status"));

            columnVisibilityToggler.addColumn(grid.addColumn(node -> {
                return node.getLockingServerId();
            }).setHeader(controller.getMessage("Server Id")), controller.getMessage("Server Id"));

            columnVisibilityToggler.addColumn(grid.addColumn(node -> {
                return UiUtils.formatDate(controller, node.getLockTime(), true);
            }).setHeader(controller.getMessage("Current Start Time")).setComparator(node -> {
                return node.getLockTime();
            }), controller.getMessage("Current Start Time"));

            columnVisibilityToggler.addColumn(grid.addColumn(node -> {
                return UiUtils.formatDate(controller, node.getLastLockTime(), true);
            }).setHeader(controller.getMessage("Last Start Time")).setComparator(node -> {
                return node.getLastLockTime();
            }), controller.getMessage("Last Start Time"));

            columnVisibilityToggler.addColumn(grid.addColumn(node -> {
                // The numeric comparator stops text ordering, which would put "900" after "1000".
                return Long.toString(node.getLastLockMillis());
            }).setHeader(controller.getMessage("Last Period (ms)")).setComparator(node -> {
                return node.getLastLockMillis();
            }), controller.getMessage("Last Period (ms)"));

            columnVisibilityToggler.addColumn(grid.addColumn(node -> {
                return Long.toString(node.getFailCount());
            }).setHeader(controller.getMessage("Consecutive Failures")).setComparator(node -> {
                return node.getFailCount();
            }), controller.getMessage("Consecutive Failures"));

            columnVisibilityToggler.addColumn(grid.addColumn(node -> {
                return Long.toString(node.getAverageSuccessPeriod());
            }).setHeader(controller.getMessage("Average Success Period (ms)")).setComparator(node -> {
                return node.getAverageSuccessPeriod();
            }), controller.getMessage("Average Success Period (ms)"));

            columnVisibilityToggler.addColumn(grid.addColumn(node -> {
                return Long.toString(node.getAverageFailurePeriod());
            }).setHeader(controller.getMessage("Average Failure Period (ms)")).setComparator(node -> {
                return node.getAverageFailurePeriod();
            }), controller.getMessage("Average Failure Period (ms)"));

            // Runs after all columns are added, so every column becomes resizable and sortable.
            for (Grid.Column<NodeCommunication> column : grid.getColumns()) {
                column.setResizable(true).setSortable(true);
            }

            grid.setSizeFull();
            content.addAndExpand(grid);
        }
    }

    /**
     * onRefresh adds up threads and rows across every type in this array. An empty array gives
     * zero threads and an empty grid.
     */
    protected abstract CommunicationType[] getCommunicationTypes();

    @Override
    public void onRefresh(Object... params) {
        INodeCommunicationService nodeCommunicationService = controller.getSymmetricEngine()
                .getNodeCommunicationService();
        CommunicationType[] types = getCommunicationTypes();
        // Thread counts are summed across types, so two types with 3 and 2 threads report 5.
        int availableThreads = 0;
        List<NodeCommunication> communications = new ArrayList<>();
        for (CommunicationType type : types) {
            availableThreads += nodeCommunicationService.getAvailableThreads(type);
            communications.addAll(nodeCommunicationService.listAll(type));
        }
        
        int displayCount = 0;
        Set<String> channelThreads = new HashSet<String>();
        Set<String> nodes = new HashSet<String>();
        List<NodeCommunication> filteredComs = new ArrayList<>();
        // Keeps the rows that pass the node-id filter and collects the distinct queues and node
        // ids for the summary text.
        for (NodeCommunication nodeCommunication : communications) {
        	String nodeId = nodeCommunication.getNodeId();
        	// Entries without a node id are always listed
        	if (nodeId != null && CommonUiUtils.isFilteredOut(nodeId, filterCriteria)) {
        		continue;
        	}
	    	String channelThread = nodeCommunication.getQueue();
	    	channelThreads.add(channelThread);
	        // Rows without a node id add null to the set, so together they count as one node.
	        nodes.add(nodeId);
        	// Ends equal to filteredComs.size(), since both change only for rows that pass the
        	// filter.
        	displayCount++;
        	filteredComs.add(nodeCommunication);
        }
        
        // The selection is read before setItems replaces the rows. Afterwards only the first
        // previously selected item is selected again.
        Set<NodeCommunication> selectedItems = grid.getSelectedItems();
        grid.setItems(filteredComs);        
        if (!selectedItems.isEmpty()) {
            grid.select(selectedItems.iterator().next());
        }

        // Picks the singular or plural message. Zero threads uses the plural form.
        if (availableThreads == 1) {
            availableThreadsSpan.setText(controller.getMessage("There is %d thread available for communicating with %d nodes on %d channels.",
                    availableThreads, nodes.size(), channelThreads.size()));
        } else {
            availableThreadsSpan.setText(controller.getMessage("There are %d threads available for communicating with %d nodes on %d channels.",
                    availableThreads, nodes.size(), channelThreads.size()));
        }
        
        // Counts queue rows after filtering, so one node on three channels adds 3.
        numberOfNodesSpan.setText(displayCount + " node communication queues");
        
    }

    /**
     * Always returns true, so leaving this view never needs confirmation.
     */
    @Override
    public boolean onExit(Runnable exitClosure) {
        return true;
    }
}
