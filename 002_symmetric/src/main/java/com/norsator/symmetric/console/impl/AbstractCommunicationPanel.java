/*
 * Builds a console screen that lists node communication queues in a sortable, resizable grid, with
 * a status line, a refresh button, a row count and a node-id filter. The constructor lays out the
 * status label, then a search bar, then the grid. Subclasses choose which communication types are
 * shown by implementing getCommunicationTypes. onRefresh runs from the refresh button, from filter
 * edits and through Refreshable2. It asks the engine's node communication service for each type,
 * sums the available threads, applies the shared nodeFilter and reloads the grid.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.norsator.symmetric.model.NodeCommunication;
import org.norsator.symmetric.service.INodeCommunicationService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;

import com.norsator.symmetric.console.ui.common.AbstractScreen;
import com.norsator.symmetric.console.ui.common.ButtonIcon;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.Refreshable2;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.norsator.symmetric.console.ui.common.UiUtils;

/**
 * Subclasses only have to supply getCommunicationTypes; all layout and data loading is done here.
 */
public abstract class AbstractCommunicationPanel extends AbstractScreen implements ScreenPanel, Refreshable2 {

    private static final long serialVersionUID = 1L;
    
    /**
     * Text shown in the Status column: locked rows read Running, unlocked rows read Idle.
     */
    protected static final String RUNNING_STATUS = "Running";
    protected static final String IDLE_STATUS = "Idle";
    protected Grid<NodeCommunication> communicationGrid;
    
    protected Span statusLabel;
    
    private Span countLabel;

    /**
     * Stays null until the filter field first changes, and nothing is filtered while it is null;
     * an empty string also keeps every row, because contains("") is true.
     */
    private String nodeFilter = null;

    public AbstractCommunicationPanel(ConsoleController controller, String captionLabel) {
        super(controller, null, captionLabel);

        statusLabel = new Span();
        content.add(statusLabel);

        HorizontalLayout searchPanel = new HorizontalLayout();
        searchPanel.setSpacing(true);
        Button refreshNow = UiUtils.createIconButton(ButtonIcon.REFRESH);
        // The intersection cast makes the lambda Serializable, so the listener can be serialized
        // along with the component that holds it.
        refreshNow.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> onRefresh());
        searchPanel.add(refreshNow);
        countLabel = new Span();
        searchPanel.addAndExpand(countLabel);
        searchPanel.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, countLabel);

        TextField filterField = new TextField();
        filterField.setPlaceholder("Filter Nodes");
        filterField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
        // LAZY mode with a 200 ms timeout sends a value change only after typing pauses, so each
        // keystroke does not trigger a service query.
        filterField.setValueChangeMode(ValueChangeMode.LAZY);
        filterField.setValueChangeTimeout(200);
        filterField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable)event -> {
            // Stored in the field before refreshing, because onRefresh reads nodeFilter rather
            // than the text field.
            nodeFilter = filterField.getValue();
            onRefresh();
        });
        searchPanel.add(filterField);

        // Each column is registered with the toggler under its translated header, so the user can
        // hide or show it.
        ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
        searchPanel.add(columnVisibilityToggler);

        content.add(searchPanel);
                        
        communicationGrid = new Grid<>();
        communicationGrid.setColumnReorderingAllowed(true);
        columnVisibilityToggler.addColumn(communicationGrid.addColumn((ValueProvider<NodeCommunication, Object> & Serializable) item -> item.getNodeId())
                .setHeader(controller.getMessage("Node Id")), controller.getMessage("Node Id"));
        columnVisibilityToggler.addColumn(communicationGrid.addColumn((ValueProvider<NodeCommunication, Object> & Serializable) item -> item.getQueue())
                .setHeader(controller.getMessage("Channel Id")), controller.getMessage("Channel Id"));
        columnVisibilityToggler.addColumn(communicationGrid.addColumn((ValueProvider<NodeCommunication, Object> & Serializable) item -> {
                    // Any type whose name starts with FILE is shown as File, and every other type
                    // as Database.
                    return item.getCommunicationType().toString().startsWith("FILE") ? "File" : "Database";
                }).setHeader(controller.getMessage("Type")), controller.getMessage("Type"));
        columnVisibilityToggler.addColumn(communicationGrid.addColumn((ValueProvider<NodeCommunication, Object> & Serializable) item -> {
                    return item.isLocked() ? RUNNING_STATUS: IDLE_STATUS;
        }).setHeader(controller.getMessage("Status")), controller.getMessage("Status"));
        columnVisibilityToggler.addColumn(communicationGrid.addColumn((ValueProvider<NodeCommunication, Object> & Serializable) item -> item.getLockingServerId())
                .setHeader(controller.getMessage("Server Id")), controller.getMessage("Server Id"));
        // The cell shows formatted text, but sorting uses the raw Date through the comparator,
        // since the order of formatted strings need not match time order.
        columnVisibilityToggler.addColumn(communicationGrid.addColumn((ValueProvider<NodeCommunication, Object> & Serializable) item -> UiUtils.formatDateTime(item.getLockTime()))
                .setHeader(controller.getMessage("Current Start Time")).setComparator((ValueProvider<NodeCommunication, Date> & Serializable) item -> item.getLockTime()), controller.getMessage("Current Start Time"));
        columnVisibilityToggler.addColumn(communicationGrid.addColumn((ValueProvider<NodeCommunication, Object> & Serializable) item -> UiUtils.formatDateTime(item.getLastLockTime()))
                .setHeader(controller.getMessage("Last Start Time")).setComparator((ValueProvider<NodeCommunication, Date> & Serializable) item -> item.getLastLockTime()), controller.getMessage("Last Start Time"));
        // Numeric columns render strings but sort on the long value; compared as strings, "10"
        // would come before "9".
        columnVisibilityToggler.addColumn(communicationGrid.addColumn((ValueProvider<NodeCommunication, Object> & Serializable) item -> Long.toString(item.getLastLockMillis()))
                .setHeader(controller.getMessage("Last Period (ms)")).setComparator((ValueProvider<NodeCommunication, Long> & Serializable) item -> item.getLastLockMillis()), controller.getMessage("Last Period (ms)"));
        columnVisibilityToggler.addColumn(communicationGrid.addColumn((ValueProvider<NodeCommunication, Object> & Serializable) item -> Long.toString(item.getFailCount()))
                .setHeader(controller.getMessage("Consecutive Failures")).setComparator((ValueProvider<NodeCommunication, Long> & Serializable) item -> item.getFailCount()), controller.getMessage("Consecutive Failures"));
        columnVisibilityToggler.addColumn(communicationGrid.addColumn((ValueProvider<NodeCommunication, Object> & Serializable) item -> Long.toString(item.getAverageSuccessPeriod()))
                .setHeader(controller.getMessage("Average Success Period (ms)")).setComparator((ValueProvider<NodeCommunication, Long> & Serializable) item -> item.getAverageSuccessPeriod()), controller.getMessage("Average Success Period (ms)"));
        columnVisibilityToggler.addColumn(communicationGrid.addColumn((ValueProvider<NodeCommunication, Object> & Serializable) item -> Long.toString(item.getAverageFailurePeriod()))
                .setHeader(controller.getMessage("Average Failure Period (ms)")).setComparator((ValueProvider<NodeCommunication, Long> & Serializable) item -> item.getAverageFailurePeriod()), controller.getMessage("Average Failure Period (ms)"));
        
        // Runs after every column has been added, so each column, including the toggled ones,
        // becomes resizable and sortable.
        for (Grid.Column<NodeCommunication> column : communicationGrid.getColumns()) {
            column.setResizable(true);
            column.setSortable(true);
        }
        communicationGrid.setSizeFull();
        content.addAndExpand(communicationGrid);
    }

    /**
     * onRefresh loops over this array; an empty array gives zero threads and an empty grid.
     */
    protected abstract NodeCommunication.CommunicationType[] getCommunicationTypes();

    @Override
    public void onRefresh(Object... params) {
        // Threads and rows are summed over all types; for example, types reporting 3 and 2
        // available threads give a total of 5.
        INodeCommunicationService nodeCommunicationService = controller.getSymmetricEngine().getNodeCommunicationService();
        NodeCommunication.CommunicationType[] types = getCommunicationTypes();
        int availableThreads = 0;
        List<NodeCommunication> communications = new ArrayList<>();
        for (NodeCommunication.CommunicationType type : types) {
            availableThreads += nodeCommunicationService.getAvailableThreads(type);
            communications.addAll(nodeCommunicationService.listAll(type));
        }

        int displayCount = 0;
        Set<String> channelThreads = new HashSet<>();
        Set<String> nodes = new HashSet<>();
        List<NodeCommunication> filteredComs = new ArrayList<>();
        
        for (NodeCommunication nodeCommunication : communications) {
            String nodeId = nodeCommunication.getNodeId();
            // Case-insensitive substring match: a filter of "abc" keeps node "node-ABC-1". Rows
            // with a null node id skip the check and are always kept.
            if (nodeFilter!= null && nodeId != null && !nodeId.toUpperCase().contains(nodeFilter.toUpperCase())) {
                continue;
            }
            // The sets remove duplicates, so two rows on the same queue count as one channel, and
            // two rows for one node count as one node.
            String channelThread = nodeCommunication.getQueue();
            channelThreads.add(channelThread);
            nodes.add(nodeId);
            // The counter always ends equal to filteredComs.size().
            displayCount++;
            filteredComs.add(nodeCommunication);
        }

        // The selection is read before setItems replaces the data, and only its first item is
        // selected again afterwards.
        Set<NodeCommunication> selectedItems = communicationGrid.getSelectedItems();
        communicationGrid.setItems(filteredComs);
        if (!selectedItems.isEmpty()) {
            communicationGrid.select(selectedItems.iterator().next());
        }
        
        // Exactly one thread takes the singular message; zero threads takes the plural branch. The
        // node and channel counts cover only the filtered rows.
        if (availableThreads == 1) {
            statusLabel.setText(controller.getMessage("There is %d thread available for communicating with %d nodes on %d channels.",
                    availableThreads, nodes.size(), channelThreads.size()));
        } else {
            statusLabel.setText(controller.getMessage("There are %d threads available for communicating with %d nodes on %d channels.",
                    availableThreads, nodes.size(), channelThreads.size()));
        }
        
        // Counts the filtered rows, not all queues returned by the service.
        countLabel.setText(displayCount + " node communication queues");
    }

    /**
     * Returns true without calling exitClosure, so this panel never blocks leaving the screen.
     */
    @Override
    public boolean onExit(Runnable exitClosure) {
        return true; // allow the exit
    }
}
