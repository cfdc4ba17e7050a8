/*
 * Shows a dashboard panel of incoming batches that are still in progress or in error, with a
 * progress column built from live process statistics. refreshData loads batches, node lists, job
 * periods and the active trigger/router configuration from the engine into fields. refreshUI then
 * writes the summary text and hands batchList to the grid, so refreshData has to run first for new
 * numbers to appear. Live progress comes from getIncomingBatchStatuses, which matches batchList to
 * the statistic manager's process infos by batch id and stores the result in batchStatusMap for
 * the progress renderer. Clicking a row logs a console event and opens a batch window, and the
 * more link moves to the full incoming batches screen.
 */
package com.norsator.symmetric.console.ui.screen.dashboard;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.screen.manage.BatchWindow;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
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
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.AbstractBatch.Status;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessInfo.ProcessStatus;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IIncomingBatchService;
import org.norsator.symmetric.service.INodeService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;

/**
 * Dashboard panel whose grid holds only the batches kept in batchList; the grid is built once in
 * the constructor and afterwards only gets new items through refreshUI.
 */
public class IncomingPanel extends AbstractDashboardPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Lets the user show or hide the Channel and Table(s) columns; formatGrid registers both and
     * starts them hidden.
     */
    ColumnVisibilityToggler columnVisibilityToggler;
    
    Grid<IncomingBatch> grid;
    
    /**
     * Header text rebuilt by updateIncomingSummaryMessage on each refreshUI; empty until the first
     * refresh.
     */
    Span incomingSummaryMessage = new Span("");

    Map<String, Long> inBlockedChannels = new HashMap<>();

    /**
     * Empty filter lists passed to listIncomingBatches for the node id and load id arguments.
     */
    List<String> empty = new ArrayList<>();
    List<Long> emptyLong = new ArrayList<>(0);
    /**
     * Status groups filled once in the constructor; the in-process and error groups together form
     * the status filter for the batch query.
     */
    List<Status> okStatus = new ArrayList<>();
    List<Status> errorStatus = new ArrayList<>();
    List<Status> inProcessStatus = new ArrayList<>();

    /**
     * Source table names grouped by node group link, kept only for links whose target group is
     * this engine's group.
     */
    Map<NodeGroupLink, Set<String>> activeIncoming = new HashMap<>();
    List<Node> nodesIPushTo = new ArrayList<>();
    List<Node> nodesIPullFrom = new ArrayList<>();
    List<Node> nodesWhoPushToMe = new ArrayList<>();
    List<Node> nodesWhoPullFromMe = new ArrayList<>();
    
    String nodeGroupId;

    /**
     * Job periods in milliseconds read on each refreshData; the summary shows them as whole
     * seconds.
     */
    int pullPeriodTime;
    int pushPeriodTime;

	/**
	 * Batches shown in the grid, swapped for a fresh list by refreshData and emptied by clearData.
	 */
	List<IncomingBatch> batchList = new ArrayList<>();
	/**
	 * Live status per batch id, read by the progress column renderer whenever it draws a row.
	 */
	Map<Long, BatchStatus> batchStatusMap = new HashMap<>();

    public IncomingPanel(final IUIController controller) {
        super("Active Incoming Status", controller);

        okStatus.add(Status.OK);
        errorStatus.add(Status.ER);
        inProcessStatus.add(Status.QY);
        inProcessStatus.add(Status.SE);
        inProcessStatus.add(Status.LD);
        
        // At construction batchList is still empty, so this yields an empty map and every row
        // reads NA until refreshData fills it.
        this.batchStatusMap = getIncomingBatchStatuses();
        
        columnVisibilityToggler = new ColumnVisibilityToggler();

        // The toggler must exist before buildGrid, because formatGrid registers columns with it.
        grid = buildGrid(inBlockedChannels);
        grid.setMinHeight("200px");
        Button incomingMore = buildIncomingMoreButton();
        
        content.add(buildHeader("Batches Incoming", incomingSummaryMessage, new Icon(VaadinIcon.ARROW_CIRCLE_DOWN)));
        content.add(columnVisibilityToggler);
        content.setHorizontalComponentAlignment(Alignment.END, columnVisibilityToggler);
        content.add(grid, incomingMore);
        // Lets the grid take up the spare height of the panel, while the more link sits below it
        // aligned to the right.
        content.expand(grid);
        content.setHorizontalComponentAlignment(Alignment.END, incomingMore);
        content.setSpacing(false);
    }

    /**
     * Builds the grid from the IncomingBatch bean, which creates a column per bean property keyed
     * by property name, adds the custom columns, then lets formatGrid strip and order them.
     */
    private Grid<IncomingBatch> buildGrid(final Map<String, Long> blockedChannels) {
        Grid<IncomingBatch> grid = new Grid<IncomingBatch>(IncomingBatch.class);
        grid.setItems(batchList);
        
        // Chooses one component per row from batchStatusMap: a check for OK or IG, a warning for
        // ER, an hourglass when no rows are processed yet, otherwise a label and bar. For example
        // 250 of 1000 rows gives 25.0, the bar gets 0.25 and the label reads the batch's own
        // status, such as "LD: 25%".
        Column<IncomingBatch> progressColumn = grid.addColumn(new ComponentRenderer<>(
                (IncomingBatch item) -> {
                    BatchStatus batchStatus = batchStatusMap.get(item.getBatchId());
                    if (batchStatus != null) {
                        String status = batchStatus.status;
                        long processedRowCount = batchStatus.processedRowCount;
                        long totalRowCount = item.getDataRowCount();
                        // Writes the live processed count back onto the batch, so the batch window
                        // opened from this row shows the same number.
                        item.setProcessedRowCount(processedRowCount);
                        item.setDataRowCount(totalRowCount);
                        // A zero total row count gives 0 percent rather than dividing by zero.
                        double percent = (totalRowCount == 0 ? 0 : (((double) processedRowCount) / totalRowCount) * 100);
                        if (status.equals(Status.OK.name()) || status.equals(Status.IG.name())) {
                            Icon icon = new Icon(VaadinIcon.CHECK);
                            icon.setColor("#81C784");
                            return icon;
                        } else if (status.equals(Status.ER.name())) {
                            Icon icon = new Icon(VaadinIcon.WARNING);
                            icon.setColor("#E53935");
                            return icon;
                        } else if (processedRowCount == 0) {
                            Icon icon = new Icon(VaadinIcon.HOURGLASS_START);
                            icon.setColor("#000000");
                            return icon;
                        } else {
                            // Live counts can pass the stored total, so the value is capped at 100
                            // to keep the bar inside 0 to 1.
                            if (percent > 100) {
                                percent = 100;
                                log.debug("Loading percent > 100: processedRowCount = %s / dataRowCount = %s", processedRowCount,
                                        item.getDataRowCount());
                            }
                            ProgressBar progressBar = new ProgressBar();
                            progressBar.setValue(percent / 100.0);
                            return new HorizontalLayout(new Span(item.getStatus().toString() + ": " + (int) percent + "%"),
                                    progressBar);
                        }
                    } else {
                        // Rows with no entry in batchStatusMap, such as before the first refresh,
                        // show NA.
                        return new Span("NA");
                    }
                })).setAutoWidth(true);
        progressColumn.setKey("progress");
        progressColumn.setHeader("Progress");
        progressColumn.setPartNameGenerator(item -> {
            return "centerSmall";
        });

        // Shortens summaries longer than 10 characters to their first 8 plus three dots; for
        // example "ORDERS,ORDER_LINE" becomes "ORDERS,O...", while a 10-character summary stays
        // whole.
        Column<IncomingBatch> summaryColumn = grid.addColumn(item -> {
            String summary = item.getSummary();
            if (summary.length() > 10) {
                summary = summary.substring(0, 8)  + "...";
            }
            return summary;
        });
        summaryColumn.setKey("summaryShort");
        
        // Added only so formatGrid can remove it by key; it never reaches the screen.
        Column<IncomingBatch> summaryFullColumn = grid.addColumn(AbstractBatch::getSummary);
        summaryFullColumn.setKey("summaryFull");
        
        // A node id of "-1" is shown as Unrouted.
        Column<IncomingBatch> nodeIdColumn = grid.addColumn(item -> item.getNodeId().equals("-1") ? "Unrouted" : item.getNodeId());
        nodeIdColumn.setKey("NodeId");
        
        // Upper-case keys such as BatchId and NodeId keep these columns apart from the bean
        // columns batchId and nodeId, which formatGrid removes.
        Column<IncomingBatch> batchIdColumn = grid.addColumn(IncomingBatch::getBatchId);
        batchIdColumn.setHeader("Batch Id");
        batchIdColumn.setKey("BatchId");
        
        formatGrid(grid, false, blockedChannels);
        
        // Selection is turned off in formatGrid, and deselectAll clears any leftover selection
        // before the batch is opened.
        grid.addItemClickListener(e -> {
            ItemClickEvent<IncomingBatch> event = (ItemClickEvent<IncomingBatch>)(Object)e;
            if (event != null && event.getColumn() != null) {
                grid.deselectAll();
                IncomingBatch batch = event.getItem();
                String currentNodeId = controller.getSymmetricEngine().getNodeId();
                // Logs who viewed which batch, naming the current node and the batch's source
                // node, before the window opens.
                controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "View incoming batch", currentNodeId, batch.getNodeId(), currentNodeId, batch.getNodeBatchId()));
                new BatchWindow<IncomingBatch>(controller, batch).open();        
            }
        });
                
        sortIncoming(grid);

        return grid;
    }
        
	/**
	 * Asks the incoming batch service for batches on the channels the console shows for incoming
	 * traffic whose status is QY, SE, LD or ER, so batches already OK are left out; the other
	 * filter arguments are passed empty or null.
	 */
	public List<IncomingBatch> getIncomingBatchesToDisplay(ISymmetricEngine engine) {
		List<IncomingBatch> batchList = new ArrayList<>();
		IIncomingBatchService service = engine.getIncomingBatchService();
		List<Status> notOkStatus = new ArrayList<>();
		notOkStatus.addAll(inProcessStatus);
		notOkStatus.addAll(errorStatus);
		List<String> channels = UiUtils.getConsoleDisplayChannelIds(engine, UiUtils.RequestedActiveChannelType.INCOMING);
		batchList = service.listIncomingBatches(empty, channels, notOkStatus, emptyLong, null, null, -1, false);
		return batchList;
	}

    
    /**
     * Tidies the auto-built bean columns: sets widths, registers the toggled columns, removes
     * every unwanted property column, then orders what is left. The outgoing flag picks which
     * extra bean columns go; this panel passes false. The blockedChannels argument is not read
     * here.
     */
    public void formatGrid(Grid<IncomingBatch> grid, boolean outgoing, final Map<String, Long> blockedChannels) {
        grid.setWidth("100%");
        grid.addClassName("nohscroll");
        grid.addClassName("dashboard");
        grid.getElement().getThemeList().add("compact");
        
        // NodeId and BatchId keep their natural width, and the progress column takes any extra
        // space.
        grid.getColumnByKey("NodeId").setFlexGrow(0);
        grid.getColumnByKey("BatchId").setFlexGrow(0);
        grid.getColumnByKey("progress").setFlexGrow(1);
        columnVisibilityToggler.addColumn(grid.getColumnByKey("channelId"), "Channel Id").setVisible(false);
        columnVisibilityToggler.addColumn(grid.getColumnByKey("summaryShort"), "Summary").setVisible(false);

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
        grid.removeColumnByKey("conflictWinCount");
        grid.removeColumnByKey("conflictLoseCount");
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
        grid.removeColumnByKey("fileCounts");
        grid.removeColumnByKey("tableExtractedCount");
        grid.removeColumnByKey("tableLoadedCount");
        
        // The two branches remove the property columns that only exist in one batch type's bean.
        if (outgoing) {
            grid.removeColumnByKey("extractJobFlag");
            grid.removeColumnByKey("extractStartTime");
            grid.removeColumnByKey("transferStartTime");
            grid.removeColumnByKey("loadStartTime");
        } else {
            grid.removeColumnByKey("failedRowNumber");
            grid.removeColumnByKey("failedLineNumber");
            grid.removeColumnByKey("startTime");
            grid.removeColumnByKey("retry");
            grid.removeColumnByKey("persistable");
        }

        // Vaadin's setColumnOrder expects the list to cover the grid's columns, so every property
        // column not named here has to be removed before this call.
        grid.setColumnOrder(Arrays.asList(grid.getColumnByKey("NodeId"), grid.getColumnByKey("BatchId"), grid.getColumnByKey("progress"), grid.getColumnByKey("channelId"), grid.getColumnByKey("summaryShort"), grid.getColumnByKey("bulkLoaderFlag")));

        for (Column<?> c : grid.getColumns()) {
            c.setResizable(true);
        }
        
        // bulkLoaderFlag is left in until after ordering, and removed only once the resize loop
        // has run.
        grid.removeColumnByKey("bulkLoaderFlag");
        
        grid.getColumnByKey("NodeId").setHeader("Node");
        grid.getColumnByKey("summaryShort").setHeader("Table(s)");
        grid.getColumnByKey("channelId").setHeader("Channel");

        grid.setSelectionMode(SelectionMode.NONE);
    }

    /**
     * Asks for an ascending sort on the progress column when it exists; an empty list is passed
     * otherwise.
     */
    private void sortIncoming(Grid<IncomingBatch> grid) {
        List<GridSortOrder<IncomingBatch>> sortList = new ArrayList<>();
        if (grid.getColumnByKey("progress") != null) {
            sortList.add(new GridSortOrder<IncomingBatch>(grid.getColumnByKey("progress"), SortDirection.ASCENDING));
        }
        grid.sort(sortList);
    }

    /**
     * Link-style button placed under the grid; its click handling lives in IncomingClickListener.
     */
    public Button buildIncomingMoreButton() {
        Button moreButton = UiUtils.createLinkButton("more", null,
                new IncomingClickListener(controller));
        moreButton.setIconAfterText(true);
        return moreButton;
    }

    /**
     * Groups the fully qualified source table names of each trigger router under its router's node
     * group link, keeping only links that target this engine's group.id. A set is stored only when
     * a matching table is added, so links aimed at other groups never appear as keys. Duplicate
     * table names on one link count once.
     */
    private Map<NodeGroupLink, Set<String>> getActiveConfiguration(ISymmetricEngine engine) {
        List<TriggerRouter> triggerRouters = engine.getTriggerRouterService().getTriggerRouters(false);
        Map<NodeGroupLink, Set<String>> activeConfiguration = new HashMap<>();
        String groupId = engine.getParameterService().getString("group.id");
        for (TriggerRouter triggerRouter : triggerRouters) {
            Set<String> activeTables = activeConfiguration.get(triggerRouter.getRouter().getNodeGroupLink());
            if (activeTables == null) {
                activeTables = new HashSet<>();
            }
            String triggerRouterGroupId = triggerRouter.getRouter().getNodeGroupLink().getTargetNodeGroupId();
            if (triggerRouterGroupId.equals(groupId)) {
                activeTables.add(triggerRouter.getTrigger().getFullyQualifiedSourceTableName());
                activeConfiguration.put(triggerRouter.getRouter().getNodeGroupLink(), activeTables);
            }
        }
        return activeConfiguration;
    }
    
    /**
     * For each batch in batchList, finds the first process info with the same current batch id. If
     * one is found, its mapped status and current data count are used, so a batch loading row 300
     * shows 300 processed. If none is found, the stored status and load row count are used along
     * with the SQL message. Reads the current batchList, so it must run after that list is loaded.
     */
    protected Map<Long, BatchStatus> getIncomingBatchStatuses() {
        Map<Long, BatchStatus> inBatchStatusMap = new HashMap<>();
        List<ProcessInfo> processInfos = filterForBatches(controller.getSymmetricEngine().getStatisticManager().getProcessInfos());
        for (IncomingBatch in : batchList) {
            boolean found = false;
            for (ProcessInfo info : processInfos) {
                if (info.getCurrentBatchId() == in.getBatchId()) {
                    String mappedStatus = mapStatus(info.getStatus()).name();
                    inBatchStatusMap.put(in.getBatchId(),
                            new BatchStatus(info.getCurrentBatchId(), mappedStatus, info.getCurrentDataCount(), in.getExtractRowCount()));
                    found = true;
                    break;
                }
            }
            if (!found) {
                inBatchStatusMap.put(in.getBatchId(),
                        new BatchStatus(in.getBatchId(), in.getStatus().name(), in.getLoadRowCount(), in.getExtractRowCount(), in.getSqlMessage()));
            }
        }
        return inBatchStatusMap;
    }

    /**
     * Turns a live process status into a batch status: every in-flight stage becomes LD, and any
     * status not listed becomes XX.
     */
    private Status mapStatus(ProcessStatus status) {
        switch (status) {
            case NEW:
                return Status.NE;
            case PROCESSING:
            case TRANSFERRING:
            case LOADING:
            case ACKING:
            case QUERYING:
                return Status.LD;
            case ERROR:
                return Status.ER;
            case OK:
                return Status.OK;
            default:
                return Status.XX;
        }
    }

    /**
     * Keeps only process infos that are working on a batch, treating a current batch id of 0 as
     * none.
     */
    protected List<ProcessInfo> filterForBatches(List<ProcessInfo> processInfos) {
        List<ProcessInfo> batchProcessInfos = new ArrayList<>();
        for (ProcessInfo info : processInfos) {
            if (info.getCurrentBatchId() != 0) {
                batchProcessInfos.add(info);
            }
        }
        return batchProcessInfos;
    }

    /**
     * Builds the header text from node counts and table counts. For example 3 pulled tables, 2
     * nodes pulled from and a 60000 ms pull period give "3 tables pulled from 2 nodes every 60s".
     * Tables are counted only from links that target nodeGroupId, with P for push and W for pull,
     * so nodeGroupId has to be set by refreshData first. When neither pull nor push applies, the
     * text becomes empty.
     */
    public void updateIncomingSummaryMessage(Map<NodeGroupLink, Set<String>> activeConfiguration) {

        // Push uses the nodes that push to this node, and pull uses the nodes this node pulls
        // from.
        int totalNodesReplicatingWithPush = nodesWhoPushToMe.size();
        int totalTablesPush = 0;
        int totalNodesReplicatingWithPull = nodesIPullFrom.size();
        int totalTablesPull = 0;

        for (Map.Entry<NodeGroupLink, Set<String>> entry : activeConfiguration.entrySet()) {
            NodeGroupLink link = entry.getKey();
            if (link.getTargetNodeGroupId().equals(nodeGroupId)) {
                if (link.getDataEventAction() == NodeGroupLinkAction.P) {
                    totalTablesPush = totalTablesPush + entry.getValue().size();
                } else if (link.getDataEventAction() == NodeGroupLinkAction.W) {
                    totalTablesPull = totalTablesPull + entry.getValue().size();
                }
            }
        }
        StringBuilder groupLinkAction = new StringBuilder();

        if (totalTablesPull > 0 || totalNodesReplicatingWithPull > 0) {
            groupLinkAction.append(totalTablesPull);
            // A count of 0 or 1 takes the singular word, so 0 tables reads "0 table".
            if (totalTablesPull > 1) {
                groupLinkAction.append(" tables pulled from ");
            } else {
                groupLinkAction.append(" table pulled from ");
            }
            groupLinkAction.append(totalNodesReplicatingWithPull);
            if (totalNodesReplicatingWithPull > 1) {
                groupLinkAction.append(" nodes");
            } else {
                groupLinkAction.append(" node");
            }
            
            int pullSeconds = 0;
            // Integer division drops any fraction, so a 1500 ms period reads 1s and any period
            // under 1000 ms reads 0s.
            try { pullSeconds = pullPeriodTime/1000; } catch (Exception ex) {}
            groupLinkAction.append(" every ").append(pullSeconds).append("s");
        }
        
        // When both pull and push parts apply, they are appended one after the other into the same
        // text, separated by a comma.
        if (totalTablesPush > 0 || totalNodesReplicatingWithPush > 0) {
            if (groupLinkAction.length() > 0) {
                groupLinkAction.append(", ");
            }
            groupLinkAction.append(totalTablesPush);
            if (totalTablesPush > 1) {
                groupLinkAction.append(" tables pushed to ");
            } else {
                groupLinkAction.append(" table pushed to ");
            }
            groupLinkAction.append(" this node from ");
            groupLinkAction.append(totalNodesReplicatingWithPush);
            if (totalNodesReplicatingWithPush > 1) {
                groupLinkAction.append(" nodes");
            } else {
                groupLinkAction.append(" node");
            }
            int pushSeconds = 0;
            try { pushSeconds = pushPeriodTime/1000; } catch (Exception ex) {}
            groupLinkAction.append(" every ").append(pushSeconds).append("s");
        } 
        incomingSummaryMessage.setText(groupLinkAction.toString());
    } 

    @Override
    public void clearData() {
        inBlockedChannels = new HashMap<>();
        activeIncoming = new HashMap<>();
        batchList = new ArrayList<>();
    }

    @Override
    public void refreshData(ISymmetricEngine engine) {
        inBlockedChannels = new HashMap<>();
        activeIncoming = getActiveConfiguration(engine);
        INodeService nodeService = engine.getNodeService();
        nodesIPullFrom = nodeService.findNodesToPull();
        nodesIPushTo = nodeService.findNodesToPushTo();
        nodesWhoPullFromMe = nodeService.findNodesWhoPullFromMe();
        nodesWhoPushToMe = nodeService.findNodesWhoPushToMe();
        pullPeriodTime = engine.getParameterService().getInt("job.pull.period.time.ms");
        pushPeriodTime = engine.getParameterService().getInt("job.push.period.time.ms");
        batchList = getIncomingBatchesToDisplay(engine);
        batchStatusMap = getIncomingBatchStatuses();
        updateBulkLoadFlag();
        nodeGroupId = engine.getParameterService().getNodeGroupId();
    }
    
    /**
     * Copies the bulk-load flag from the first process info matching each batch's id; batches with
     * no live process keep the flag they already have.
     */
    private void updateBulkLoadFlag() {
        List<ProcessInfo> processInfos = filterForBatches(controller.getSymmetricEngine().getStatisticManager().getProcessInfos());
        for (IncomingBatch batch : batchList) {
            for (ProcessInfo info : processInfos) {
                if (batch.getBatchId() == info.getCurrentBatchId()) {
                    batch.setBulkLoaderFlag(info.isBulkLoadFlag());
                    break;
                }
            }
        }
    }

    @Override
    public void refreshUI() {
        updateIncomingSummaryMessage(activeIncoming);
        grid.setItems(batchList);
    }

    /**
     * Handles the more link: it moves to the Manage / Incoming Batches view only for users with
     * read rights on the Incoming Batches Screen, and does nothing for other users.
     */
    public class IncomingClickListener implements ComponentEventListener<ClickEvent<Button>> {

        private static final long serialVersionUID = 1L;
        IUIController controller;

        public IncomingClickListener(IUIController controller) {
            this.controller = controller;
        }

        @Override
        public void onComponentEvent(ClickEvent<Button> event) {
            if (this.controller.getConsoleUser().hasPrivilegeRead("Incoming Batches Screen")) {
                controller.goToView(controller.getMessage("Manage"),
                        controller.getMessage("Incoming Batches"));
            }
        }
    }
    
    /**
     * Live or stored progress for one batch as read by the progress renderer; status holds a batch
     * status name such as OK, ER or LD.
     */
    class BatchStatus {
    	
    	long batchId;
    	String status;
    	long processedRowCount;
    	long totalRowCount;
    	String sqlMessage;
    	
    	/**
    	 * Used for batches with a live process, so sqlMessage is left null.
    	 */
    	public BatchStatus(long batchId, String status, long processedRowCount, long totalRowCount) {
    		this(batchId, status, processedRowCount, totalRowCount, null);
    	}
    	
    	public BatchStatus(long batchId, String status, long processedRowCount, long totalRowCount, String sqlMessage) {
    		this.batchId = batchId;
    		this.status = status;
    		this.processedRowCount = processedRowCount;
    		this.sqlMessage = sqlMessage;
    		this.totalRowCount = totalRowCount;
    	}

    }
    
}
