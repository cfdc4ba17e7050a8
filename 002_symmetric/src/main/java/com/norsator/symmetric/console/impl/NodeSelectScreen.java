/*
 * Wizard step that picks the direction of a data load and the remote nodes at the other end. The
 * constructor loads every node, drops the local identity node, and hands the rest to initGrid.
 * initGrid builds a paged, filterable multi-select grid that reads from the node service through
 * queryNodes and fetchNodes. The column filter fields and the single-group selection listener
 * share the filterCriteria, nodeGroupId and selectedNodes fields. On leaving the step,
 * saveSelectedNodes writes the identity node on one side and the grid selection on the other into
 * the shared DataLoadContext, and getNextScreen picks the following step from that and from node
 * parameters.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.grid.AbstractGridMultiSelectionModel;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridMultiSelectionModel;
import com.vaadin.flow.component.grid.HeaderRow;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.data.provider.ConfigurableFilterDataProvider;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.provider.QuerySortOrder;
import com.vaadin.flow.data.selection.SelectionEvent;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.data.value.ValueChangeMode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.DatabaseParameter;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.FilterCriterion;
import org.norsator.symmetric.service.INodeService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import com.norsator.symmetric.console.ui.common.ConsoleController;

public class NodeSelectScreen extends AbstractWizardScreen {
    private static final long serialVersionUID = 1L;

    /**
     * Holds DIRECTION_SEND or DIRECTION_RECEIVE. Its value decides whether saveSelectedNodes
     * treats the grid selection as targets or as sources.
     */
    private RadioButtonGroup<String> directionGroup;

    private Grid<Node> nodeGrid;

    /**
     * All nodes except the identity node, in nodeId order. Used only for preselection and for
     * counting node groups; the grid rows come from the data provider instead.
     */
    List<Node> otherNodes = new ArrayList<Node>();

    /**
     * Last selection the group listener and the click and filter handlers recorded. The listener
     * compares against it to find which node a client click added. It starts empty even when rows
     * are preselected.
     */
    private Set<Node> selectedNodes = new HashSet<Node>();
 
    /**
     * Same list object that is passed to the data provider as its filter; onFilterChanged edits it
     * in place and sets it again.
     */
    protected List<FilterCriterion> filterCriteria;

    private Node identityNode;

    /**
     * Group the selection is limited to. It stays null when all other nodes share one group, so no
     * limit applies, and it becomes the empty string once the user clears the selection.
     */
    private String nodeGroupId;

    private TextField nodeGroupFilter;

    public static final String DIRECTION_SEND = "send data to";

    public static final String DIRECTION_RECEIVE = "receive data from";
    
    public NodeSelectScreen(DataLoadWizard loadDataWizard,
            ConsoleController controller, DataLoadContext properties) {
        
        super(loadDataWizard, controller, "Where will the data be going?", null, properties);
        
        nodeGrid = new Grid<Node>(Node.class);
        
        ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
        
        List<Node> nodes = symmetricEngine.getNodeService().findAllNodes();
        List<Node> preselectedNodes = new ArrayList<Node>();
        
        // Sorting by nodeId fixes the order of preselection, which decides the starting group. For
        // example, if the other nodes are "a1" in "store" and "b1" in "region", "a1" comes first,
        // so "store" is the group kept selected.
        Collections.sort(nodes, new Comparator() {
            public int compareNodes(Node o1, Node o2) {
                return o1.getNodeId().compareTo(o2.getNodeId());
            }
            
            @Override
            public int compare(Object o, Object o1) {
                return compareNodes((Node)o, (Node)o1);
            }
        });

        identityNode = symmetricEngine.getNodeService().findIdentity();

        for (Node n : nodes) {
            if (!n.getNodeId().equals(identityNode.getNodeId())) {
                otherNodes.add(n);
            }
        }

        // Nodes saved on an earlier visit win, the sources when the identity was saved as the
        // target. Otherwise every other node starts selected, subject to the single-group rule
        // in initGrid.
        boolean receiving = false;
        // The first saved target being the identity node means the last save used
        // DIRECTION_RECEIVE, which is the same layout saveSelectedNodes writes.
        if (properties.getTargetNodes() != null && properties.getTargetNodes().size() > 0) {
            receiving = properties.getTargetNodes().get(0).getNodeId().equals(identityNode.getNodeId());
            preselectedNodes = receiving ? properties.getSourceNodes() : properties.getTargetNodes();
        } else {
            preselectedNodes = otherNodes;
        }
        
        // initGrid must run before onDirectionChanged can fire, because it assigns
        // groupingHeaderCell.
        nodeGrid = initGrid(nodeGrid, otherNodes, preselectedNodes, receiving ? "Source Nodes" : "Target Nodes");

        Span loadOptionsSpan = new Span(controller.getMessage("The %s node will,",
                identityNode.getNodeId()));

        directionGroup = new RadioButtonGroup<String>();
        directionGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
        directionGroup.setItems(DIRECTION_SEND, DIRECTION_RECEIVE);
        directionGroup.setValue(receiving ? DIRECTION_RECEIVE : DIRECTION_SEND);
        // Only the header title changes on a direction switch; the selection itself is
        // reinterpreted later by saveSelectedNodes.
        directionGroup.addValueChangeListener((HasValue.ValueChangeListener & Serializable)
                event -> onDirectionChanged((AbstractField.ComponentValueChangeEvent) event));

        VerticalLayout vLayout = new VerticalLayout();

        vLayout.setSizeFull();
        vLayout.getStyle().set("padding-bottom", "0");
        vLayout.add(loadOptionsSpan, directionGroup, nodeGrid);
        vLayout.expand(nodeGrid);

        addAndExpand(vLayout);

        setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, vLayout);
    }

    protected Grid<Node> initGrid(Grid<Node> grid, List<Node> nodes,
            List<Node> preselectedNodeIds, String title) {
        
        INodeService nodeService = controller.getSymmetricEngine().getNodeService();

        CallbackDataProvider<Node, List<FilterCriterion>> callbackDataProvider = DataProvider.fromFilteringCallbacks(
            (CallbackDataProvider.FetchCallback & Serializable) this::queryNodes,
            (CallbackDataProvider.CountCallback & Serializable) query -> {
                // Count uses the same filter list as the fetch, so the grid's row total matches
                // the filtered pages.
                return nodeService.countFilteredNodes((List) query.getFilter().orElse(null));
            });

        ConfigurableFilterDataProvider<Node, Void, List<FilterCriterion>> dataProvider = callbackDataProvider
                .withConfigurableFilter();

        filterCriteria = new ArrayList<FilterCriterion>();
        
        // Keeps the identity node out of the grid, matching otherNodes. onFilterChanged removes
        // only CONTAINS criteria, so this one stays for the life of the grid.
        FilterCriterion defaultFilter = new FilterCriterion("nodeId", identityNode.getNodeId(), FilterCriterion.FilterOption.NOT_EQUALS);

        filterCriteria.add(defaultFilter);

        dataProvider.setFilter(filterCriteria);

        grid.setDataProvider(dataProvider);

        // Grid(Node.class) creates bean columns automatically; removing them leaves only the four
        // property columns added below, in this order.
        grid.removeAllColumns();
        grid.setSelectionMode(Grid.SelectionMode.MULTI);
        grid.setSizeFull();
        grid.addItemClickListener((ComponentEventListener & Serializable)
                event -> onItemClick(grid, (ItemClickEvent) event));

        String[] displayColumns = new String[] { "nodeId", "nodeGroupId", "databaseType", "symmetricVersion" };
        
        for (String pid : displayColumns) {
            grid.addColumn(pid).setResizable(true);
        }

        Set<String> nodeGroups = new HashSet<String>();

        for (Node node : nodes) {
            nodeGroups.add(node.getNodeGroupId());
        }

        AbstractGridMultiSelectionModel<Node> selection = (AbstractGridMultiSelectionModel<Node>) grid
                .getSelectionModel();
        
        selection.setSelectAllCheckboxVisibility(GridMultiSelectionModel.SelectAllCheckboxVisibility.VISIBLE);

        // With more than one group, the first preselected node sets nodeGroupId and nodes of other
        // groups are skipped. With one group, nodeGroupId stays null and every preselected node is
        // selected.
        for (Node n : preselectedNodeIds) {

            if (nodeGroups.size() > 1 && nodeGroupId == null) {
                nodeGroupId = n.getNodeGroupId();
            }

            if (nodeGroupId != null && !n.getNodeGroupId().equals(nodeGroupId)) {
                continue;
            }

            selection.select(n);
        }

        // Extra header row above the column headers; its four cells are joined into one cell that
        // shows the title.
        HeaderRow groupingHeader = grid.prependHeaderRow();

        groupingHeaderCell = groupingHeader.join(
                groupingHeader.getCell(grid.getColumnByKey("nodeId")),
                groupingHeader.getCell(grid.getColumnByKey("nodeGroupId")),
                groupingHeader.getCell(grid.getColumnByKey("databaseType")),
                groupingHeader.getCell(grid.getColumnByKey("symmetricVersion"))
                );

        Span titleCellSpan = new Span(title);
        titleCellSpan.setClassName("grid-title");
        groupingHeaderCell.setComponent(titleCellSpan);

        // Second header row with one filter field per column. LAZY mode fires the value change
        // after a pause in typing rather than on each key.
        HeaderRow filterRow = grid.appendHeaderRow();

        for (Grid.Column<Node> column : grid.getColumns()) {

            HeaderRow.HeaderCell cell = filterRow.getCell(column);

            TextField filterField = new TextField();
            
            filterField.setWidth("90px");
            filterField.addThemeName("small");
            filterField.setValueChangeMode(ValueChangeMode.LAZY);
            filterField.addValueChangeListener((HasValue.ValueChangeListener & Serializable)
                    event -> onFilterChanged(column, grid, (AbstractField.ComponentValueChangeEvent) event));

            cell.setComponent(filterField);

            // The group column's field is kept so code can write a group name into it and so
            // narrow the grid through onFilterChanged.
            if (column.getKey().equals("nodeGroupId")) {
                nodeGroupFilter = filterField;
            }
        }

        if (nodeGroups.size() > 1) {

            // Setting the field fires its value change listener, which adds a CONTAINS criterion
            // on nodeGroupId, so the grid opens showing only the preselected group.
            nodeGroupFilter.setValue(nodeGroupId);

            // keep the selection within a single node group
            grid.addSelectionListener(new SelectionListener<Grid<Node>, Node>() {
                private static final long serialVersionUID = 1L;

                @Override
                public void selectionChange(SelectionEvent<Grid<Node>, Node> event) {

                    // Only user changes are handled. The deselectAll and select calls below, and
                    // those in onItemClick, come back as server-side events and are ignored, which
                    // stops this listener from re-entering itself.
                    if (event.isFromClient()) {

                        Set<Node> currentlySelectedNodes = event.getAllSelectedItems();

                        if (currentlySelectedNodes.size() > 0) {

                            // A larger set than last time means a node was added. The difference
                            // with selectedNodes gives the new node; if its group differs, the
                            // selection is reset to that node alone. Example: nodeGroupId "store",
                            // user ticks a "region" node, so nodeGroupId becomes "region" and only
                            // that node stays selected.
                            if (currentlySelectedNodes.size() > selectedNodes.size()) {

                                Set<Node> currentSelectedNodesCopy = new HashSet<Node>(currentlySelectedNodes);
                                
                                currentSelectedNodesCopy.removeAll(selectedNodes);

                                Node newlySelectedNode = currentSelectedNodesCopy.iterator().next();

                                if (!newlySelectedNode.getNodeGroupId().equals(nodeGroupId)) {

                                    nodeGroupId = newlySelectedNode.getNodeGroupId();

                                    grid.deselectAll();
                                    grid.select(newlySelectedNode);
                                }
                            }

                        } else {
                            // An empty selection lifts the group limit; the empty string then
                            // clears the group filter field below.
                            nodeGroupId = "";
                        }

                        selectedNodes = currentlySelectedNodes;

                        // Mirrors the active group into the group filter field, which refilters
                        // the grid through onFilterChanged.
                        nodeGroupFilter.setValue(nodeGroupId);
                    }
                }
            });
        }

        // Headers are set last by column key; the keys stay the property names that the filter
        // criteria and the join above rely on.
        grid.getColumnByKey("nodeId").setHeader("Node");
        grid.getColumnByKey("nodeGroupId").setHeader("Group");
        grid.getColumnByKey("databaseType").setHeader("Database");
        grid.getColumnByKey("symmetricVersion").setHeader("SymmetricDS Version");

        return grid;
    }

    public List<Node> fetchNodes(int offset, int limit, List<FilterCriterion> filter,
            List<QuerySortOrder> sortOrders) {
        
        INodeService nodeService = controller.getSymmetricEngine().getNodeService();

        List<Node> nodes;
        
        // Only the first sort order is passed on, as property name and direction text; with no
        // sort, both are null and the service order applies.
        if (sortOrders.isEmpty() == false) {
            QuerySortOrder sortOrder = sortOrders.get(0);
            nodes = nodeService.findFilteredNodesWithLimit(offset, limit, filter, (String) sortOrder.getSorted(),
                    sortOrder.getDirection().toString());
        } else {
            nodes = nodeService.findFilteredNodesWithLimit(offset, limit, filter, null, null);
        }

        return nodes;
    }

    @Override
    public boolean isSummaryScreen() {
        return false;
    }

    @Override
    public boolean isNextAllowed() {
        return true;
    }

    @Override
    public boolean isFinishAllowed() {
        return true;
    }

    @Override
    public boolean isSkippable() {
        return true;
    }

    /**
     * Always true; the check for at least one source and one target is done in getNextScreen.
     */
    @Override
    public boolean isValidForNext() {
        return true;
    }

    @Override
    public boolean saveAndFinish() {
        // Stores the selection without the source-and-target check that getNextScreen performs.
        saveSelectedNodes();
        return true;
    }

    @Override
    public WizardScreen2 getNextScreen() {

        saveSelectedNodes();

        // Example: DIRECTION_SEND with no grid rows ticked gives one source (identity) and zero
        // targets, so a notice is shown and null is returned instead of a next screen.
        if (properties.getSourceNodes().size() == 0 || properties.getTargetNodes().size() == 0) {

            CommonUiUtils.notify("Please select at least one source and at least one target.",
                opened -> {
                    // The callback gets whether the notification is open; the wizard's cancel
                    // shortcut is off while it shows.
                    getWizard().setCancelShortcutEnabled(!opened.booleanValue());
                });

            return null;
        }

        // Receiving with hasOlderNodes() true skips the criteria step: the before-load option
        // comes from node parameters, custom before SQL is cleared, full load is forced, and the
        // summary step follows.
        if ((directionGroup.getValue()).equals(DIRECTION_RECEIVE)) {

            if (hasOlderNodes()) {

                // Delete-first is tested before create-first, so when both are set the purge
                // option wins.
                if (isParameterSet("initial.load.delete.first")) {
                    properties.setBeforeOption("Purge data in the table(s). (initial load delete or delete all)");

                } else if (isParameterSet("initial.load.create.first")) {
                    properties.setBeforeOption("Create table(s) or alter them to match the source.");

                } else {
                    properties.setBeforeOption("Nothing, just send the data.");
                }

                properties.setCustomBeforeSql((String) null);
                properties.setFullLoad(Boolean.valueOf(true));

                return new LoadDataSummaryStep(getWizard(), controller, properties);
            }
        }

        return new CriteriaScreen(getWizard(), controller, properties, false);
    }

    /**
     * Looks up the parameter for each source node in order: first an exact external id and group
     * match, then external id ALL with the node's group, then ALL for both. The first match
     * returns its flag. A node with no match at any level falls through to the next node, and no
     * match at all gives false.
     */
    protected boolean isParameterSet(String parameterName) {

        List<DatabaseParameter> params = controller.getSymmetricEngine().getParameterService()
                .getDatabaseParametersFor(parameterName);

        for (Node node : properties.getSourceNodes()) {

            for (DatabaseParameter param : params) {

                if (node.getExternalId().equals(param.getExternalId())
                        && node.getNodeGroupId().equals(param.getNodeGroupId())) {

                    return parseFlag(param.getValue());
                }
            }

            for (DatabaseParameter param : params) {

                if (param.getExternalId().equals("ALL")
                        && node.getNodeGroupId().equals(param.getNodeGroupId())) {

                    return parseFlag(param.getValue());
                }
            }

            for (DatabaseParameter param : params) {

                if (param.getExternalId().equals("ALL") && param.getNodeGroupId().equals("ALL")) {
                    return parseFlag(param.getValue());
                }
            }
        }

        return false;
    }

    /**
     * Trimmed "1" is true; anything else goes through Boolean.parseBoolean, so " TRUE " is true
     * while "yes", "0" and null are false.
     */
    protected boolean parseFlag(String val) {

        if (val != null) {

            val = val.trim();

            if (val.equals("1")) {
                return true;

            } else {
                return Boolean.parseBoolean(val);
            }
        }

        return false;
    }

    protected void saveSelectedNodes() {

        // With no direction chosen, the context is left as it was.
        if (directionGroup.getValue() == null) {
            return;
        }
        
        // Each save replaces both lists with fresh ones, so nodes from an earlier visit never
        // remain. Sending puts the identity node alone in sources and the grid selection in
        // targets.
        if (directionGroup.getValue().equals(DIRECTION_SEND)) {
            properties.setSourceNodes(new ArrayList<Node>());
            properties.getSourceNodes().add(identityNode);

            Set<Node> otherItemIds = nodeGrid.getSelectedItems();
            properties.setTargetNodes(new ArrayList<Node>());
            
            for (Object itemId : otherItemIds) {
                properties.getTargetNodes().add((Node) itemId);
            }

        } else {
            properties.setTargetNodes(new ArrayList<Node>());
            properties.getTargetNodes().add(identityNode);

            Set<Node> otherItemIds = nodeGrid.getSelectedItems();
            properties.setSourceNodes(new ArrayList<Node>());
            
            for (Object itemId : otherItemIds) {
                properties.getSourceNodes().add((Node) itemId);
            }
        }
    }
    
    /**
     * Each column keeps at most one CONTAINS criterion, replaced on every edit. An empty value
     * still adds a criterion with an empty string. Example: typing "corp" in Group gives
     * [NOT_EQUALS nodeId identity, CONTAINS nodeGroupId "corp"].
     */
    private void onFilterChanged(Grid.Column column, Grid grid, AbstractField.ComponentValueChangeEvent event) {

        // clear any previous filters on the column
        for (FilterCriterion criterion : new ArrayList<FilterCriterion>(filterCriteria)) {
            if (criterion.getPropertyId().equals(column.getKey())
                    && criterion.getOption().equals(FilterCriterion.FilterOption.CONTAINS)) {
                filterCriteria.remove(criterion);
                break;
            }
        }

        filterCriteria.add(
                new FilterCriterion(column.getKey(), (Object) event.getValue(), FilterCriterion.FilterOption.CONTAINS));

        ConfigurableFilterDataProvider<Node, Void, List<FilterCriterion>> gridDataProvider = 
            (ConfigurableFilterDataProvider<Node, Void, List<FilterCriterion>>) grid.getDataProvider();
        
        gridDataProvider.setFilter(filterCriteria);

        // The selection is captured before the provider is set again and reselected afterward, so
        // ticked rows carry across the refresh even when the new filter hides them.
        Set<Node> currentlySelectedNodes = grid.getSelectedItems();

        grid.setDataProvider(gridDataProvider);

        for (Node node : currentlySelectedNodes) {
            grid.select(node);
        }

        selectedNodes = currentlySelectedNodes;
    }
    
    private void onItemClick(Grid grid, ItemClickEvent event) {
        
        // A click that reports a column replaces the whole selection with that row. selectedNodes
        // is updated here because the group listener ignores these server-side changes.
        if (event.getColumn() != null) {
            grid.deselectAll();
            grid.select(event.getItem());
            selectedNodes = grid.getSelectedItems();
        }
    }

    /**
     * Adapts the grid's lazy query to fetchNodes; the filter is the filterCriteria list set in
     * initGrid.
     */
    private Stream queryNodes(Query query) {
        
        return fetchNodes(query.getOffset(), query.getLimit(), (List<FilterCriterion>) query.getFilter().orElse(null),
                query.getSortOrders()).stream();
    }

    /**
     * Title cell built in initGrid and retitled by onDirectionChanged.
     */
    private HeaderRow.HeaderCell groupingHeaderCell;
    
    private void onDirectionChanged(AbstractField.ComponentValueChangeEvent event) {
        if (directionGroup.getValue().equals(DIRECTION_SEND)) {

            groupingHeaderCell.setText("Target Nodes");
        
        } else {

            groupingHeaderCell.setText("Source Nodes");
        }
    }
}
