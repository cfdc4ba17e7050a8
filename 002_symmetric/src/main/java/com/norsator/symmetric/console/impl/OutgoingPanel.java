/*
 * Shows a dashboard panel that lists outgoing batches which are queued, extracting, loading or in
 * error, each with an icon or a progress bar, plus a one-line push/pull summary.
 * loadOutgoingBatches queries in-process and error batches, applies cached remote statuses, and
 * fills pendingBatches and batchesByNodeBatchId. refresh reloads that data along with the node
 * lists and job periods; stop then hands it to the grid and label and polls for statuses.
 * refreshStatuses updates queued batches from local process infos and asks each target node about
 * the rest, and replies update grid rows in place. The progress renderer and the status replies
 * share blockedChannels, which marks channels that are stalled behind an error batch.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.Grid.Column;
import com.vaadin.flow.component.grid.Grid.SelectionMode;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent.Alignment;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.AbstractBatch.Status;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IOutgoingBatchService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import com.norsator.symmetric.console.remote.BatchStatus;
import com.norsator.symmetric.console.remote.IBatchStatusService;
import com.norsator.symmetric.console.remote.IRemoteStatusService;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.UiUtils;

public class OutgoingPanel extends DashboardPanel {

    private static final long serialVersionUID = 1L;
    
    /**
     * Lets the user show the Channel and Table(s) columns, which configureGrid registers as
     * hidden; it must exist before createGrid runs.
     */
    ColumnVisibilityToggler columnToggler;
    
    /**
     * findBatch and the status callback cast its data provider to ListDataProvider, so items are
     * always given through setItems.
     */
    Grid<OutgoingBatch> batchGrid;
    
    /**
     * Header text filled by updateSummary; it stays empty until then.
     */
    Span summaryLabel = new Span("");
    
    /**
     * Batches whose status refreshStatuses polls; loadOutgoingBatches appends to this list, so
     * refresh clears it before reloading.
     */
    protected List<OutgoingBatch> pendingBatches = new ArrayList<>();
    
    /**
     * Holds pending batches that have no cached status or a non-OK one, keyed by nodeBatchId; when
     * a reply matches no grid row, the status callback looks it up here with a "nodeId-batchId"
     * key.
     */
    protected Map<String, OutgoingBatch> batchesByNodeBatchId = new HashMap<>();
    
    /**
     * Maps "nodeId-channelId" to the id of an error batch in that channel. Later batches in the
     * same channel render as blocked until a newer batch there reports OK or IG in the renderer,
     * or OK or LD in a status reply.
     */
    Map<String, Long> blockedChannels = new HashMap<>();
    
    /**
     * Left empty and passed as the first filter to listOutgoingBatches.
     */
    List<String> channelIds = new ArrayList<>();
    
    /**
     * Empty list of batch ids, passed as the exclusion filter to both queries.
     */
    List<Long> excludedBatchIds = new ArrayList<>(0);

    List<Status> okStatuses = new ArrayList<>();

    /**
     * Status filter for the error query: ER only.
     */
    List<Status> errorStatuses = new ArrayList<>();

    /**
     * Statuses queried as in process: QY, SE and LD.
     */
    List<Status> inProcessStatuses = new ArrayList<>();
    
    /**
     * Source table names per node group link, built by loadActiveConfiguration and counted by
     * updateSummary.
     */
    Map<NodeGroupLink, Set<String>> activeConfiguration = new HashMap<>();

    /**
     * Its size is the push node count shown in the summary.
     */
    List<Node> pushNodes = new ArrayList<>();

    List<Node> pullNodes = new ArrayList<>();

    List<Node> nodesPushingToMe = new ArrayList<>();

    /**
     * Its size is the pull node count shown in the summary.
     */
    List<Node> nodesPullingFromMe = new ArrayList<>();

    /**
     * Node group id of this engine, set by refresh; until then it is null, so updateSummary
     * matches no link.
     */
    String groupId;

    /**
     * Pull job period in milliseconds, shown in whole seconds.
     */
    int pullPeriodMs;

    /**
     * Push job period in milliseconds, shown in whole seconds.
     */
    int pushPeriodMs;
    
    /**
     * Rows handed to the grid. Both refresh and the status callback replace the list, and a new
     * list reaches the grid only through setItems.
     */
    List<OutgoingBatch> displayedBatches = new ArrayList<>();

    /**
     * The steps run in an order the code depends on: status filters before the first query,
     * displayedBatches before createGrid binds them, and columnToggler before configureGrid
     * registers columns on it.
     */
    public OutgoingPanel(ConsoleController controller) {
        super("Active Outgoing Status", controller);
        okStatuses.add(Status.OK);
        errorStatuses.add(Status.ER);
        inProcessStatuses.add(Status.QY);
        inProcessStatuses.add(Status.SE);
        inProcessStatuses.add(Status.LD);
        displayedBatches = loadOutgoingBatches(controller.getSymmetricEngine());
        
        columnToggler = new ColumnVisibilityToggler();

        batchGrid = createGrid(blockedChannels);
        batchGrid.setMinHeight("200px");
        Button outgoingMore = createMoreButton();
        contentLayout.add(createInfoHeader("Batches Outgoing", summaryLabel, new Icon(VaadinIcon.ARROW_CIRCLE_UP)));
        contentLayout.add(columnToggler);
        contentLayout.setHorizontalComponentAlignment(Alignment.END, columnToggler);
        contentLayout.add(batchGrid, outgoingMore);
        // expand gives the grid the layout's spare space, and the more button is placed under it.
        contentLayout.expand(batchGrid);
        contentLayout.setHorizontalComponentAlignment(Alignment.END, outgoingMore);
        contentLayout.setSpacing(false);
    }

    /**
     * Builds a grid from OutgoingBatch bean properties and adds computed columns with keys that
     * configureGrid looks up. It then strips and orders the columns. The renderer reads the
     * blockedChannels field rather than the parameter, so a map swapped in by start or refresh is
     * used on the next render.
     */
    private Grid<OutgoingBatch> createGrid(Map<String,Long> blockedChannels) {
        Grid<OutgoingBatch> grid = new Grid<>(OutgoingBatch.class);
        grid.setItems(displayedBatches);
        // Picks one component per row: a check for OK or IG, a red warning for an error-flagged
        // batch, and a red close for a batch in a blocked channel with a higher id than the error
        // batch. A batch with no rows processed gets an hourglass; any other batch gets a progress
        // bar with its status and percent.
        Column<OutgoingBatch> progressColumn = grid.addColumn(
                new ComponentRenderer<>(rowItem -> {
                    OutgoingBatch item = rowItem;
                    // The data row count comes from the grid's own item with the same toString,
                    // which findBatch finds.
                    AbstractBatch value = findBatch(item.toString());
                    long t = Long.valueOf(item.getProcessedRowCount());
                    // Example: processedRowCount 250 and dataRowCount 1000 give 25.0; a result
                    // above 100 is clamped further down.
                    double percent = (((double) t) / value.getDataRowCount()) * 100;
                    String status = item.getStatus().toString();
                    if (status.equals(Status.OK.toString()) || status.equals(Status.IG.toString())) {
                        // A finished batch newer than the recorded error batch clears the block
                        // for its node and channel.
                        Long batchId = this.blockedChannels.get(item.getNodeId() + "-" + item.getChannelId());
                        if (batchId != null && item.getBatchId() > batchId) {
                            this.blockedChannels.remove(item.getNodeId() + "-" + item.getChannelId());
                        }
                        Icon icon = new Icon(VaadinIcon.CHECK);
                        icon.setColor("#81C784");
                        return icon;
                    } else {
                        if (item.isErrorFlag()) {
                            String channel = item.getChannelId();
                            Long batchId = item.getBatchId();
                            String nodeId = item.getNodeId();
                            // Records this error batch so that later batches in the channel render
                            // as blocked; a later error batch in the same channel overwrites the
                            // id.
                            this.blockedChannels.put(nodeId + "-" + channel, batchId);
                            Icon icon = new Icon(VaadinIcon.WARNING);
                            icon.setColor("#E53935");
                            return icon;
                        }
                        Long batchId = item.getBatchId();
                        String channel = item.getChannelId();
                        String nodeId = item.getNodeId();
                        Long batchIdTracker = this.blockedChannels.get(nodeId + "-" + channel);
                        // Example: error batch 40 is recorded under "2-default"; batch 41 in that
                        // node and channel shows the close icon, while batch 39 falls through to
                        // the progress checks.
                        if (batchIdTracker != null && batchId > batchIdTracker) {
                            Icon icon = new Icon(VaadinIcon.CLOSE);
                            icon.setColor("#E53935");
                            return icon;
                        }
                        // No rows processed yet, so the batch shows as waiting.
                        if (t == 0) {
                            Icon icon = new Icon(VaadinIcon.HOURGLASS_START);
                            icon.setColor("#000000");
                            return icon;
                        } else {
                            if (percent > 100) {
                                percent = 100;
                                logger.debug("Loading percent > 100: processedRowCount = %s / dataRowCount = %s",
                                        t, item.getDataRowCount());
                            }
                            ProgressBar progressBar = new ProgressBar();
                            // ProgressBar takes a value from 0 to 1, so 25 percent becomes 0.25
                            // and the label reads, for example, "LD: 25%".
                            progressBar.setValue(percent/100);
                            return new Span(new HorizontalLayout(
                                    new Span(item.getStatus().toString() + ": " + (int) percent + "%"), progressBar));
                        }
                    }
                }));
        progressColumn.setAutoWidth(true);
        progressColumn.setKey("progress");
        progressColumn.setHeader("Progress");
        // Every progress cell gets the centerSmall style class.
        progressColumn.setClassNameGenerator((rowItem) -> {
            return "centerSmall";
        });
        Column<OutgoingBatch> summaryColumn = grid.addColumn(rowItem -> {
            OutgoingBatch item = rowItem;
            String summary = item.getSummary();
            // Summaries longer than 10 characters keep their first 8 and gain an ellipsis, so
            // "customer_orders" shows as "customer...".
            if (summary.length() > 10) {
                summary = summary.substring(0, 8) + "...";
            }
            return summary;
        });
        summaryColumn.setKey("summaryShort");
        // This column exists only to carry its key; configureGrid removes it.
        Column<OutgoingBatch> summaryFullColumn = grid.addColumn(rowItem -> ((AbstractBatch) rowItem).getSummary());
        summaryFullColumn.setKey("summaryFull");
        Column<OutgoingBatch> nodeIdColumn = grid.addColumn(rowItem -> {
            OutgoingBatch item = rowItem;
            // Node id "-1" is shown as Unrouted.
            return item.getNodeId().equals("-1") ? "Unrouted" : item.getNodeId();
        });
        nodeIdColumn.setKey("NodeId");
        Column<OutgoingBatch> batchIdColumn = grid.addColumn(rowItem -> {
            OutgoingBatch item = rowItem;
            return item.getBatchId();
        });
        batchIdColumn.setHeader("Batch Id");
        batchIdColumn.setKey("BatchId");
        // Must come after the columns above, because configureGrid looks up the NodeId, BatchId
        // and progress keys.
        configureGrid(grid, true, blockedChannels);
        // Clicking a cell opens a BatchWindow for that batch; deselectAll clears any selection
        // first.
        grid.addItemClickListener(componentEvent -> {
            ItemClickEvent<OutgoingBatch> event = (ItemClickEvent<OutgoingBatch>) componentEvent;
            if (event != null && event.getItem() != null && event.getColumn() != null) {
                grid.deselectAll();
                OutgoingBatch batch= (OutgoingBatch) event.getItem();
                new BatchWindow<OutgoingBatch>(controller, batch).open();
            }
        });
        // Initial ascending sort on progress; updateProgress and the status callback sort again
        // after they change rows.
        sortByProgress(grid);
        return grid;
    }

    /**
     * Returns the in-process batches to show, followed by the error batches. As a side effect it
     * appends the in-process ones to pendingBatches, with any cached status applied. A batch whose
     * cached latest status is OK is left out of the result.
     */
    public List<OutgoingBatch> loadOutgoingBatches(ISymmetricEngine engine) {
        IOutgoingBatchService service = engine.getOutgoingBatchService();
        IBatchStatusService batchStatusService = (IBatchStatusService) controller.getSymmetricEngine()
                .getExtensionService().getExtensionPoint(IBatchStatusService.class);
        List<String> channels = getNonSystemChannelIds(engine);

        List<OutgoingBatch> batchList = new ArrayList<>();
        // Both queries cover the non-system channels and use the empty channelIds and exclusion
        // lists.
        List<OutgoingBatch> inProcessBatchList = service.listOutgoingBatches(channelIds, channels, inProcessStatuses, excludedBatchIds, -1, -1, true);
        List<OutgoingBatch> tempErrorBatchList = service.listOutgoingBatches(channelIds, channels, errorStatuses, excludedBatchIds, -1, -1, false);
        List<OutgoingBatch> errorBatchList = new ArrayList<>();
        // Keeps ER batches unless the status service has cached OK for them, so an error that has
        // since been resolved on the target is not shown.
        for (OutgoingBatch b : tempErrorBatchList) {
            if (b.getStatus().equals(Status.ER)) {
                if (batchStatusService.getLatestStatus(b) == null || !batchStatusService.getLatestStatus(b).getStatus().equals(Status.OK.name())) {
                    errorBatchList.add(b);
                }
            }
        }
        // Keys join node id and channel id with no separator, for example "2default"; they are
        // only compared with each other here.
        Set<String> nodeChannelErrors = new HashSet<>();
        for (OutgoingBatch batch: errorBatchList) {
            nodeChannelErrors.add(batch.getNodeId() + batch.getChannelId());
        }
        
        // An in-process batch is hidden when its node and channel also has an error batch, when it
        // is unrouted (node "-1"), or when its cached status is OK.
        for (OutgoingBatch batch: inProcessBatchList) {
            if (!nodeChannelErrors.contains(batch.getNodeId() + batch.getChannelId()) && !batch.getNodeId().equals("-1")) {
                if (batchStatusService.getLatestStatus(batch) == null  || !batchStatusService.getLatestStatus(batch).getStatus().equals(Status.OK.name())) {
                    batchList.add(batch);
                }
            }
        }
        // Appends rather than replaces, so callers must clear pendingBatches first to avoid
        // duplicates; refresh does, and in the constructor the list starts empty.
        pendingBatches.addAll(batchList);
        // Copies each cached status and processed row count onto the batch, so the first render
        // shows the last known progress.
        for (OutgoingBatch b : pendingBatches) {
            BatchStatus latestStatus = batchStatusService.getLatestStatus(b);
            // Batches with no cached status are indexed for the status callback's fallback lookup.
            if (latestStatus == null) {
                batchesByNodeBatchId.put(b.getNodeBatchId(), b);
                continue;
            } else { 
                // A cached non-OK status is indexed too; either way the cached values are applied
                // below.
                if (!latestStatus.getStatus().equals(Status.OK.name())) {
                    batchesByNodeBatchId.put(b.getNodeBatchId(), b);
                }
                b.setStatusFromString(latestStatus.getStatus());
                b.setProcessedRowCount(latestStatus.getProcessedRowCount());
                b.setSummary(b.getSummary());
            }
        }
        // Error batches go last and are never added to pendingBatches, so refreshStatuses does not
        // poll them.
        batchList.addAll(errorBatchList);
        return batchList;
    }
    
    /**
     * Shapes a bean-generated grid in several steps. The node and batch id columns get fixed
     * widths, and the channel and short summary columns are registered hidden on the toggler.
     * Every other listed bean column is removed, and the rest are then ordered, made resizable and
     * given headers. The outgoing flag picks which direction-specific columns go.
     */
    public void configureGrid(Grid<OutgoingBatch> grid, boolean outgoing, Map<String, Long> blockedChannels) {
        grid.setWidth("100%");
        grid.addClassName("nohscroll");
        grid.addClassName("dashboard");
        grid.getElement().getThemeList().add("compact");
        // The two id columns keep their natural width while progress takes the rest.
        grid.getColumnByKey("NodeId").setFlexGrow(0);
        grid.getColumnByKey("BatchId").setFlexGrow(0);
        grid.getColumnByKey("progress").setFlexGrow(1);
        // Hidden by default; the toggler lets the user show them.
        columnToggler.addColumn(grid.getColumnByKey("channelId"), "Channel Id").setVisible(false);
        columnToggler.addColumn(grid.getColumnByKey("summaryShort"), "Summary").setVisible(false);
        grid.removeColumnByKey("processedRowCount");
        grid.removeColumnByKey("nodeId");
        grid.removeColumnByKey("summary");
        grid.removeColumnByKey("batchId");
        grid.removeColumnByKey("status");
        grid.removeColumnByKey("byteCount");
        grid.removeColumnByKey("errorFlag");
        grid.removeColumnByKey("networkMillis");
        grid.removeColumnByKey("filterMillis");
        grid.removeColumnByKey("ignoreCount");
        grid.removeColumnByKey("sqlState");
        grid.removeColumnByKey("sqlCode");
        grid.removeColumnByKey("sqlMessage");
        grid.removeColumnByKey("lastUpdatedHostName");
        grid.removeColumnByKey("lastUpdatedTime");
        grid.removeColumnByKey("summaryFull");
        grid.removeColumnByKey("routerMillis");
        grid.removeColumnByKey("loadMillis");
        grid.removeColumnByKey("createBy");
        grid.removeColumnByKey("extractCount");
        grid.removeColumnByKey("sentCount");
        grid.removeColumnByKey("loadCount");
        grid.removeColumnByKey("fallbackInsertCount");
        grid.removeColumnByKey("fallbackUpdateCount");
        grid.removeColumnByKey("ignoreRowCount");
        grid.removeColumnByKey("missingDeleteCount");
        grid.removeColumnByKey("skipCount");
        grid.removeColumnByKey("extractMillis");
        grid.removeColumnByKey("dataRowCount");
        grid.removeColumnByKey("dataUpdateRowCount");
        grid.removeColumnByKey("dataInsertRowCount");
        grid.removeColumnByKey("dataDeleteRowCount");
        grid.removeColumnByKey("loadRowCount");
        grid.removeColumnByKey("loadUpdateRowCount");
        grid.removeColumnByKey("loadInsertRowCount");
        grid.removeColumnByKey("loadDeleteRowCount");
        grid.removeColumnByKey("extractRowCount");
        grid.removeColumnByKey("extractUpdateRowCount");
        grid.removeColumnByKey("extractInsertRowCount");
        grid.removeColumnByKey("extractDeleteRowCount");
        grid.removeColumnByKey("reloadRowCount");
        grid.removeColumnByKey("otherRowCount");
        grid.removeColumnByKey("failedDataId");
        grid.removeColumnByKey("nodeBatchId");
        grid.removeColumnByKey("stagedLocation");
        grid.removeColumnByKey("loadId");
        grid.removeColumnByKey("loadFlag");
        grid.removeColumnByKey("commonFlag");
        grid.removeColumnByKey("createTime");
        grid.removeColumnByKey("transformLoadMillis");
        grid.removeColumnByKey("transformExtractMillis");
        grid.removeColumnByKey("tableCounts");
        grid.removeColumnByKey("tableExtractedCount");
        grid.removeColumnByKey("tableLoadedCount");
        // The outgoing layout keeps failedLineNumber as its last column, while the other branch
        // removes it along with the incoming-specific fields.
        if (outgoing) {
            grid.removeColumnByKey("extractJobFlag");
            grid.removeColumnByKey("extractStartTime");
            grid.removeColumnByKey("transferStartTime");
            grid.removeColumnByKey("loadStartTime");
            grid.setColumnOrder(
                    grid.getColumnByKey("NodeId"),
                    grid.getColumnByKey("BatchId"),
                    grid.getColumnByKey("progress"),
                    grid.getColumnByKey("channelId"),
                    grid.getColumnByKey("summaryShort"),
                    grid.getColumnByKey("failedLineNumber"));
        } else {
            grid.removeColumnByKey("failedRowNumber");
            grid.removeColumnByKey("failedLineNumber");
            grid.removeColumnByKey("startTime");
            grid.removeColumnByKey("retry");
            grid.removeColumnByKey("persistable");
            grid.setColumnOrder(
                    grid.getColumnByKey("NodeId"),
                    grid.getColumnByKey("BatchId"),
                    grid.getColumnByKey("progress"),
                    grid.getColumnByKey("channelId"),
                    grid.getColumnByKey("summaryShort"));
        }

        // Applies to every column left after the removals.
        for (Column<?> c : grid.getColumns()) {
            c.setResizable(true);
        }

        grid.getColumnByKey("NodeId").setHeader("Node");
        grid.getColumnByKey("summaryShort").setHeader("Table(s)");
        grid.getColumnByKey("channelId").setHeader("Channel");
        // No selection mode; clicks are handled by the item click listener instead.
        grid.setSelectionMode(SelectionMode.NONE);
    }
    
    /**
     * Scans the grid's items in order and compares each toString with itemId. It returns the first
     * match, or null when none matches.
     */
    protected OutgoingBatch findBatch(Object itemId) {
        ListDataProvider<OutgoingBatch> dataProvider = (ListDataProvider<OutgoingBatch>) batchGrid.getDataProvider();
        List<OutgoingBatch> items = (List<OutgoingBatch>) dataProvider.getItems();
        for (OutgoingBatch item : items) {
            if (item.toString().equals(itemId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Sorts the grid ascending by the progress column, if it exists.
     */
    private void sortByProgress(Grid<OutgoingBatch> grid) {
        List<GridSortOrder<OutgoingBatch>> sortList = new ArrayList<>();
        if (grid.getColumnByKey("progress") != null) {
            sortList.add( new GridSortOrder<OutgoingBatch>(grid.getColumnByKey("progress"), SortDirection.ASCENDING));
            grid.sort(sortList);
        }
    }

    /**
     * A link button labelled "more" whose click goes through ViewLinkListener to the Outgoing
     * Batches view.
     */
    public Button createMoreButton() {
        Button moreButton = UiUtils.createLinkButton("more", null, new ViewLinkListener(controller));
        moreButton.setIconAfterText(true);
        return moreButton;
    }

    /**
     * Navigates to the Manage / Outgoing Batches view only when the console user can read the
     * Outgoing Batches Screen; otherwise the click does nothing.
     */
    public class ViewLinkListener implements ComponentEventListener<ClickEvent<Button>> {

        private static final long serialVersionUID = 1L;

        ConsoleController controller;

        public ViewLinkListener(ConsoleController controller) {
            this.controller = controller;
        }

        public void openOutgoingBatches(ClickEvent<Button> event) {
            if (controller.getConsoleUser().hasPrivilegeRead("Outgoing Batches Screen")) {
                // The view names pass through getMessage, so they follow the console's message
                // lookup.
                controller.goToView(controller.getMessage("Manage"), controller.getMessage("Outgoing Batches"));
            }
        }

        @Override
        public void onComponentEvent(ComponentEvent event) {
            // The listener is only registered on a button, so the event is cast to a button click.
            openOutgoingBatches((ClickEvent<Button>) event);
        }

    }

    /**
     * Groups source table names by node group link, counting only trigger routers whose link
     * starts at this node's group.id. Example: at a corp node, routers for orders and items on
     * corp to store and one for prices on store to corp give {corp to store: {orders, items}}. The
     * set drops duplicate names.
     */
    private Map<NodeGroupLink, Set<String>> loadActiveConfiguration(ISymmetricEngine engine) {
        List<TriggerRouter> triggerRouters = engine.getTriggerRouterService().getTriggerRouters(false);
        Map<NodeGroupLink, Set<String>> activeConfiguration = new HashMap<>();
        String groupId = engine.getParameterService().getString("group.id");
        for (TriggerRouter triggerRouter : triggerRouters) {
            Set<String> activeTables = (Set<String>) activeConfiguration.get(triggerRouter.getRouter().getNodeGroupLink());
            if (activeTables == null) {
                activeTables = new HashSet<>();
            }
            
            String triggerRouterGroupId = triggerRouter.getRouter().getNodeGroupLink().getSourceNodeGroupId();
            // Links from other source groups are never put into the map, so they are absent rather
            // than empty.
            if (triggerRouterGroupId.equals(groupId)) {
                activeTables.add(triggerRouter.getTrigger().getFullyQualifiedSourceTableName());
                activeConfiguration.put(triggerRouter.getRouter().getNodeGroupLink(), activeTables);
            }
        }
        return activeConfiguration;
    }

    protected void refreshStatuses() {
        // Queued batches take their progress from local process infos; the others
        // are collected per node and their status is requested remotely
        List<ProcessInfo> processInfos = filterBatchProcessInfos(controller.getSymmetricEngine().getStatisticManager()
                .getProcessInfosThatHaveDoneWork());
        
        // <nodeId, batchIdList> 
        Map<String,String> batchIdsByNode = new HashMap<>();
        // NE, LD, SE and ER batches are grouped per node into a comma list with a trailing comma;
        // for example, batches 7 and 9 for node 2 give "7,9,".
        for (OutgoingBatch batch: pendingBatches) {
            if (batch.getStatus() == Status.NE || batch.getStatus() == Status.LD || batch.getStatus() == Status.SE ||
                batch.getStatus() == Status.ER) {
                String batchIds = batchIdsByNode.get(batch.getNodeId());
                if (batchIds == null) {
                    batchIds = String.valueOf(batch.getBatchId()) + ",";
                } else {
                    batchIds = batchIds + String.valueOf(batch.getBatchId()) + ",";
                }
                batchIdsByNode.put(batch.getNodeId(), batchIds);
            } else if (batch.getStatus() == Status.QY) {
                updateProgress(processInfos, batch);   
            }  
        }
        // Sends one request per node in the map; with an empty map nothing is sent.
        requestBatchStatuses(batchIdsByNode);
    }
    
    /**
     * Copies the data count of the first process info working on this batch into its processed row
     * count, then resorts the grid. With no matching info the batch is left unchanged.
     */
    private void updateProgress(List<ProcessInfo> processInfos, OutgoingBatch batch) {
        for (ProcessInfo info: processInfos) {
            if (info.getCurrentBatchId() == batch.getBatchId()) {
                batch.setProcessedRowCount( info.getCurrentDataCount());
                sortByProgress(batchGrid);
                break;
            }
        }
    }

    /**
     * Sends one status request per node, through BatchStatusByIdFetcher, with that node's id list;
     * each reply message goes to the callback below.
     */
    private void requestBatchStatuses(Map<String, String> batchIdsByNode) {

        ISymmetricEngine engine = controller.getSymmetricEngine();
        IRemoteStatusService remoteStatusService = (IRemoteStatusService) engine.getExtensionService()
                .getExtensionPoint(IRemoteStatusService.class);
        Iterator<String> nodeIter = batchIdsByNode.keySet().iterator();
        while (nodeIter.hasNext()) {
            String nodeId = (String) nodeIter.next();
            String outBatchesList = (String) batchIdsByNode.get(nodeId);
            BatchStatusByIdFetcher status = new BatchStatusByIdFetcher(remoteStatusService);
            status.requestBatchStatus(nodeId, outBatchesList, message -> {
                
                // XX replies are dropped without touching the grid.
                if (message.getStatus().equals(Status.XX.name())) {
                    return;
                }
                
                // When the panel has no UI, the reply is dropped; otherwise access applies the
                // grid changes under that UI's session lock.
                UI ui = getUI().orElse(null);     
                if(ui != null) {
                    ui.access(() -> {

                        ListDataProvider<OutgoingBatch> dataProvider = (ListDataProvider<OutgoingBatch>) batchGrid.getDataProvider();
                        Collection<OutgoingBatch> items = dataProvider.getItems();
                        OutgoingBatch batchItem = null;

                        // Rows are matched by comparing toString with "nodeId-batchId"; the loop
                        // does not stop early, so the last match wins.
                        for (OutgoingBatch item : items) {
                            if (item.toString().equals(message.getNodeId() + "-" + message.getBatchId())) {
                                batchItem = item;
                            } 
                        }
                        IBatchStatusService batchStatusService = (IBatchStatusService) controller.getSymmetricEngine()
                                    .getExtensionService().getExtensionPoint(IBatchStatusService.class);
                        if (batchItem != null) {
                            // Only OK and LD replies change a row. They are added to the status
                            // cache, clear a block when the batch is newer than the channel's
                            // error batch, and set the count and status. Other statuses leave the
                            // row as is, but the grid is still resorted.
                            if (message.getStatus().equals(Status.OK.name()) || message.getStatus().equals(Status.LD.name())) {            
                                batchStatusService.addToCache(message);
                                Long batchId = (Long)blockedChannels.get(batchItem.getNodeId() + "-" + batchItem.getChannelId());
                                if (batchId != null && batchItem.getBatchId() > batchId) {
                                    blockedChannels.remove(batchItem.getNodeId() + "-" + batchItem.getChannelId());
                                }
                                batchItem.setProcessedRowCount(message.getProcessedRowCount());
                                batchItem.setStatus(Status.valueOf(message.getStatus()));
                                batchItem.setSummary(batchItem.getSummary());
                            }
                            sortByProgress(batchGrid);
                        } else {
                            // A reply for a batch not shown in the grid is looked up in
                            // batchesByNodeBatchId with the same "nodeId-batchId" key.
                            String batchId = message.getNodeId() + "-" + message.getBatchId();
                            OutgoingBatch batch = (OutgoingBatch) batchesByNodeBatchId.get(batchId);
                            // A reload happens only for a batch with rows still to process, and
                            // only when the grid list holds some OK batch. Then the first row is
                            // swapped for this batch, and the whole list is reloaded and set on
                            // the grid.
                            if (batch.getDataRowCount() > message.getProcessedRowCount()) {
                                boolean hasOkBatch = false;
                                for (OutgoingBatch curBatch: displayedBatches) {
                                    if (curBatch.getStatus().equals(Status.OK)) {
                                        hasOkBatch = true;
                                    }
                                }
                                if (hasOkBatch) {
                                    displayedBatches.remove(0);
                                    batch.setStatusFromString(Status.valueOf(message.getStatus()).toString());
                                    displayedBatches.add(0, batch);
                                    displayedBatches = loadOutgoingBatches(engine);
                                    batchGrid.setItems(displayedBatches);
                                }
                            }
                        }
                    });
                }
            });
        }        
    }

    /**
     * Keeps the process infos whose current batch id is not 0; updateProgress matches batches
     * against these.
     */
    protected List<ProcessInfo> filterBatchProcessInfos(List<ProcessInfo> processInfos) {
        List<ProcessInfo> batchProcessInfos = new ArrayList<>();
        for (ProcessInfo info : processInfos) {
            if (info.getCurrentBatchId() != 0) {
                batchProcessInfos.add(info);
            }
        }
        return batchProcessInfos;
    }

    /**
     * Builds the header text from node counts and from the tables on links whose source is
     * groupId: action P adds to the push tables and action W to the pull tables. The node counts
     * come from pushNodes and nodesPullingFromMe as loaded by refresh.
     */
    public void updateSummary(Map<NodeGroupLink,Set<String>> activeConfiguration) {
        int totalNodesReplicatingWithPush = pushNodes.size();
        int totalTablesPush = 0;
        int totalNodesReplicatingWithPull = nodesPullingFromMe.size();
        int totalTablesPull = 0;
        
        Iterator<Entry<NodeGroupLink,Set<String>>> configIter = activeConfiguration.entrySet().iterator();
        while (configIter.hasNext()) {
            Map.Entry<NodeGroupLink, Set<String>> entry = (Map.Entry<NodeGroupLink, Set<String>>) configIter.next();
            NodeGroupLink link = (NodeGroupLink) entry.getKey();
            if (link.getSourceNodeGroupId().equals(groupId)) {
                if (link.getDataEventAction() == NodeGroupLinkAction.P) {
                    totalTablesPush += entry.getValue().size();
                } else if (link.getDataEventAction() == NodeGroupLinkAction.W) {
                    totalTablesPull += entry.getValue().size();
                }
            }
            
        }
        StringBuilder groupLinkAction = new StringBuilder();
        // The pull part appears when there are pull tables or pull nodes. Example: 3 tables, 2
        // nodes and pullPeriodMs 60000 give "3 tables sent to 2 nodes when pulled every 60s";
        // counts of 0 or 1 use the singular.
        if (totalTablesPull > 0 || totalNodesReplicatingWithPull > 0) {
            groupLinkAction.append(totalTablesPull);
            if (totalTablesPull > 1) {
                groupLinkAction.append(" tables sent to ");    
            } else {
                groupLinkAction.append(" table sent to ");
            }
            groupLinkAction.append(totalNodesReplicatingWithPull);
            if (totalNodesReplicatingWithPull > 1) {
                groupLinkAction.append(" nodes when pulled");
            } else {
                groupLinkAction.append(" node when pulled");
            }
            int pullSeconds = 0;
            try {
                // Integer division truncates, so 1500 ms shows as 1s.
                pullSeconds = pullPeriodMs/1000;
            } catch (Exception e) {
            }
            groupLinkAction.append(" every ").append(pullSeconds).append("s");
        }
        if (totalTablesPush > 0 || totalNodesReplicatingWithPush > 0) {
            // The push part follows after a comma when the pull part is present, for example ",
            // Push 1 table to 1 node every 10s" for pushPeriodMs 10000.
            groupLinkAction.append(groupLinkAction.length() > 0 ? ", " : "").append("Push ").append(totalTablesPush);
            if (totalTablesPush > 1) {
                groupLinkAction.append(" tables to ");
            } else {
                groupLinkAction.append(" table to ");
            }
            groupLinkAction.append(totalNodesReplicatingWithPush);
            if (totalNodesReplicatingWithPush > 1) {
                groupLinkAction.append(" nodes");
            } else {
                groupLinkAction.append(" node");
            }
            int pushSeconds = 0;
            try {
                pushSeconds = pushPeriodMs/1000;
            } catch (Exception e) {
            }
            groupLinkAction.append(" every ").append(pushSeconds).append("s");
        }
        // With neither part the label is set to an empty string.
        summaryLabel.setText(groupLinkAction.toString());
    }

    /**
     * Resets blockedChannels, activeConfiguration and displayedBatches to empty. It does not touch
     * the grid, the label, pendingBatches or batchesByNodeBatchId.
     */
    @Override
    public void start() {
        blockedChannels = new HashMap<String, Long>();
        activeConfiguration = new HashMap<NodeGroupLink, Set<String>>();
        displayedBatches = new ArrayList<>();
    }

    /**
     * Reloads the configuration, node lists, job periods and batches into fields; none of it
     * reaches the grid or label until stop runs.
     */
    @Override
    public void refresh(ISymmetricEngine engine) {
        blockedChannels = new HashMap<String, Long>();
        activeConfiguration = loadActiveConfiguration(engine);
        INodeService nodeService = engine.getNodeService();
        pullNodes = nodeService.findNodesToPull();
        pushNodes = nodeService.findNodesToPushTo();
        nodesPullingFromMe = nodeService.findNodesWhoPullFromMe();
        nodesPushingToMe = nodeService.findNodesWhoPushToMe();
        pullPeriodMs = engine.getParameterService().getInt("job.pull.period.time.ms");
        pushPeriodMs = engine.getParameterService().getInt("job.push.period.time.ms");
        // Cleared because loadOutgoingBatches appends to it.
        pendingBatches.clear();
        displayedBatches = loadOutgoingBatches(engine);
        // groupId is set after the batches load; updateSummary is the code that reads it.
        this.groupId = engine.getParameterService().getNodeGroupId();
    }

    /**
     * Pushes what refresh loaded to the label and the grid, then starts status polling for the
     * pending batches. refreshStatuses runs after setItems so that replies are matched against the
     * newly set rows.
     */
    @Override
    public void stop() {
        updateSummary(activeConfiguration);
        batchGrid.setItems(displayedBatches);
        refreshStatuses();
    }
}
