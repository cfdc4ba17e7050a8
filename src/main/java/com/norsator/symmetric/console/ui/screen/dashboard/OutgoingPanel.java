/*
 * Shows outgoing batches that are still in progress or in error as dashboard grid rows, with a
 * header line summarising how many tables this node group sends by push and pull. refreshData
 * gathers the node lists, job periods, the active table configuration and the rows into fields.
 * refreshUI then writes the summary text, hands the rows to the grid and starts remote tracking.
 * Tracking groups batch ids by node for RemoteBatchStatus, and each callback updates a row inside
 * ui.access. The progress renderer and those callbacks share outBlockedChannels, which marks
 * channels held up behind an error batch, so rendering order affects which rows show as blocked.
 */
package com.norsator.symmetric.console.ui.screen.dashboard;

import static org.norsator.symmetric.model.AbstractBatch.Status.ER;
import static org.norsator.symmetric.model.AbstractBatch.Status.IG;
import static org.norsator.symmetric.model.AbstractBatch.Status.LD;
import static org.norsator.symmetric.model.AbstractBatch.Status.NE;
import static org.norsator.symmetric.model.AbstractBatch.Status.OK;
import static org.norsator.symmetric.model.AbstractBatch.Status.QY;
import static org.norsator.symmetric.model.AbstractBatch.Status.SE;
import static org.norsator.symmetric.model.AbstractBatch.Status.XX;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.remote.BatchStatus;
import com.norsator.symmetric.console.remote.IBatchStatusService;
import com.norsator.symmetric.console.remote.IRemoteStatusService;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.screen.manage.BatchWindow;
import com.norsator.symmetric.console.ui.screen.manage.RemoteBatchStatus;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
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
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.Command;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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

/**
 * The content layout, controller and log used below are not declared in this class, so they come
 * from AbstractDashboardPanel.
 */
public class OutgoingPanel extends AbstractDashboardPanel {
  private static final long serialVersionUID = 1L;
  ColumnVisibilityToggler columnVisibilityToggler;
  Grid<OutgoingBatch> grid;
  Span outgoingSummaryMessage = new Span("");
  /**
   * Filled by getOutgoingBatchesToDisplay with addAll, so every caller clears it first; otherwise
   * batches from earlier loads would be tracked again.
   */
  protected List<OutgoingBatch> outBatchesToTrack = new ArrayList<OutgoingBatch>();
  /**
   * Keys come from getNodeBatchId; the tracking callback looks entries up with nodeId + "-" +
   * batchId when a reported batch is not in the grid.
   */
  protected Map<String, OutgoingBatch> outBatchesNotOk = new HashMap<String, OutgoingBatch>();
  /**
   * Maps "nodeId-channelId" to the id of an error batch on that channel; rows on the same key with
   * a higher batch id are drawn as blocked. It is rebuilt empty on every refreshData and
   * clearData.
   */
  Map<String, Long> outBlockedChannels = new HashMap<String, Long>();
  List<String> empty = new ArrayList<String>();
  List<Long> emptyLong = new ArrayList<Long>(0);
  /**
   * The three status lists are filled once in the constructor and passed as status filters to
   * listOutgoingBatches.
   */
  List<Status> okStatus = new ArrayList<Status>();
  List<Status> errorStatus = new ArrayList<Status>();
  List<Status> inProcessStatus = new ArrayList<Status>();
  /**
   * Source table names per node group link, rebuilt by refreshData and read by refreshUI for the
   * summary.
   */
  Map<NodeGroupLink, Set<String>> activeOutgoing = new HashMap<NodeGroupLink, Set<String>>();
  /**
   * These four node lists are reloaded by refreshData; the summary counts only nodesIPushTo and
   * nodesWhoPullFromMe.
   */
  List<Node> nodesIPushTo = new ArrayList<Node>();
  List<Node> nodesIPullFrom = new ArrayList<Node>();
  List<Node> nodesWhoPushToMe = new ArrayList<Node>();
  List<Node> nodesWhoPullFromMe = new ArrayList<Node>();
  String nodeGroupId;
  /**
   * Job periods in milliseconds; the summary shows them in whole seconds, so 10000 becomes "every
   * 10s".
   */
  int pullPeriodTime;
  int pushPeriodTime;
  /**
   * The grid was built on this list instance, but refreshData and the tracking callback replace
   * the field, so each of them is followed by grid.setItems with the new list.
   */
  List<OutgoingBatch> batchList = new ArrayList<OutgoingBatch>();

  public OutgoingPanel(final IUIController controller) {
    super("Active Outgoing Status", controller);

    okStatus.add(OK);
    errorStatus.add(ER);
    inProcessStatus.add(QY);
    inProcessStatus.add(SE);
    inProcessStatus.add(LD);
    
    // The toggler must exist before buildGrid, because formatGrid registers the channel and
    // summary columns with it.
    columnVisibilityToggler = new ColumnVisibilityToggler();
    grid = buildGrid(outBlockedChannels);
    grid.setMinHeight("200px");

    Button outgoingMore = buildOutgoingMoreButton();

    // The summary span starts empty and gets its text from updateOutgoingSummaryMessage during
    // refreshUI.
    content.add(new Component[] { buildHeader("Batches Outgoing",
        outgoingSummaryMessage, new Icon(VaadinIcon.ARROW_CIRCLE_UP)) });
    content.add(new Component[] { columnVisibilityToggler });
    content.setHorizontalComponentAlignment(FlexComponent.Alignment.END,
        new Component[] { columnVisibilityToggler });
    content.add(new Component[] { grid, outgoingMore });
    // Expanding the grid lets it take the height left over after the header, toggler and more
    // button.
    content.expand(new Component[] { grid });
    content.setHorizontalComponentAlignment(
        FlexComponent.Alignment.END, new Component[] { outgoingMore });
    content.setSpacing(false);
  }
  
  /**
   * Grid(OutgoingBatch.class) creates one column per bean property, keyed by property name. The
   * custom columns added here use other keys such as "progress", "NodeId" and "BatchId", which
   * stay distinct from the bean keys nodeId and batchId that formatGrid removes.
   */
  private Grid<OutgoingBatch> buildGrid(final Map<String, Long> blockedChannels) {
    Grid<OutgoingBatch> grid = new Grid<OutgoingBatch>(OutgoingBatch.class);
    // setItems on a collection backs the grid with a ListDataProvider, which
    // getOutgoingBatchFromItemId and the tracking callback cast to.
    grid.setItems(this.batchList);

    // Progress column with status icons and progress bars
    Column<OutgoingBatch> progressColumn = grid.addColumn(new ComponentRenderer<Component, OutgoingBatch>(
        (SerializableFunction<OutgoingBatch, Component>) item -> {
          // Providing components for progress column
          // Finds the row again through the data provider by its toString. Only its data row count
          // is used here. Example: 250 processed of 1000 rows gives 25.0, shown as "LD: 25%" with
          // the bar at 0.25.
          AbstractBatch value = getOutgoingBatchFromItemId(item.toString());
          long processedRowCount = Long.valueOf(item.getProcessedRowCount());
          double percent = processedRowCount / (double) value.getDataRowCount() * 100;
          String status = item.getStatus().toString();
          // Batches other than OK and IG still need attention. An error-flagged one records its
          // node and channel in outBlockedChannels. Because the map is filled while rows render, a
          // later row only shows as blocked if the error row for its channel was rendered first.
          if (!status.equals(OK.toString()) && !status.equals(IG.toString())) {
            if (item.isErrorFlag()) {
              String channel = item.getChannelId();
              Long batchId = item.getBatchId();
              String nodeId = item.getNodeId();
              outBlockedChannels.put(nodeId + "-" + channel, batchId);
              Icon icon = new Icon(VaadinIcon.WARNING);
              icon.setColor("#E53935");
              return icon;
            } else {
              Long batchId = item.getBatchId();
              String channel = item.getChannelId();
              String nodeId = item.getNodeId();
              Long blockedBatchId = outBlockedChannels.get(nodeId + "-" + channel);
              // Example: error batch 100 on node 2 channel "default" stored "2-default" to 100.
              // Batch 105 on that channel gets the red CLOSE icon, while batch 95 falls through to
              // the progress display.
              if (blockedBatchId != null && batchId > blockedBatchId) {
                Icon icon = new Icon(VaadinIcon.CLOSE);
                icon.setColor("#E53935");
                return icon;
              } else {
                // Checked before percent is used, which also covers a batch with zero data rows: 0
                // / 0 gives NaN, but that row gets the hourglass instead.
                if (processedRowCount == 0) {
                  Icon icon = new Icon(VaadinIcon.HOURGLASS_START);
                  icon.setColor("#000000");
                  return icon;
                } else {
                  // With zero data rows and some processed rows, percent is Infinity, so the cap
                  // to 100 also keeps the bar value at 1.0 in that case.
                  if (percent > 100) {
                    percent = 100;
                    log.debug("Loading percent > 100: processedRowCount = %s" +
                        " / dataRowCount = %s", processedRowCount,
                        item.getDataRowCount());
                  }

                  ProgressBar progressBar = new ProgressBar();
                  progressBar.setValue(percent/100.0);

                  return new Span(
                      new HorizontalLayout(
                          new Span(item.getStatus()
                              .toString() + ": " + (int) percent + "%"),
                          progressBar));
                }
              }
            }
          } else {
            // An OK or IG batch with a higher id than the recorded error batch means the channel
            // has moved past the error, so the blocked marker is dropped.
            Long blockedBatchId = outBlockedChannels.get(item.getNodeId() + "-" +
                item.getChannelId());
            if (blockedBatchId != null && item.getBatchId() > blockedBatchId) {
              outBlockedChannels.remove(item.getNodeId() + "-" +
                  item.getChannelId());
            }
            Icon icon = new Icon(VaadinIcon.CHECK);
            icon.setColor("#81C784");
            return icon;
          }
        })).setAutoWidth(true);
    progressColumn.setKey("progress");
    progressColumn.setHeader("Progress");
    // Every progress cell gets the part name "centerSmall", a hook for the grid's CSS.
    progressColumn.setPartNameGenerator(
        (SerializableFunction) rowItem -> "centerSmall");

    // Columns
    Column<OutgoingBatch> summaryColumn = grid.addColumn(
        (ValueProvider) rowItem -> {
            OutgoingBatch item = (OutgoingBatch) rowItem;
            String summary = item.getSummary();
            // Summaries over 10 characters keep their first 8 and gain "...". For example
            // "customers_table" (15 characters) becomes "customer...", while a 10-character
            // summary is shown unchanged.
            if (summary.length() > 10)
              summary = summary.substring(0,8) + "...";
            return summary;
        });
    summaryColumn.setKey("summaryShort");

    Column<OutgoingBatch> summaryFullColumn = grid.addColumn(
        (ValueProvider) rowItem -> ((OutgoingBatch) rowItem).getSummary());
    summaryFullColumn.setKey("summaryFull");
    
    Column<OutgoingBatch> NodeIdColumn = grid.addColumn(
        (ValueProvider) rowItem -> {
            OutgoingBatch item = (OutgoingBatch) rowItem;
            // A node id of "-1" is shown as "Unrouted".
            return item.getNodeId().equals("-1") ? "Unrouted" : 
                item.getNodeId();
        });
    NodeIdColumn.setKey("NodeId");
    
    Column<OutgoingBatch> BatchIdColumn = grid.addColumn(
        (ValueProvider) rowItem -> {
            OutgoingBatch item = (OutgoingBatch) rowItem;
            return item.getBatchId();
        });
    BatchIdColumn.setHeader("Batch Id");
    BatchIdColumn.setKey("BatchId");

    // Must run after the custom columns are added, since formatGrid looks them up by key and calls
    // setters on the result.
    formatGrid(grid, true, blockedChannels);

    // Open the batch details when a row is clicked
    grid.addItemClickListener(
        (ComponentEventListener & Serializable) (clickEvent) -> {
          ItemClickEvent<OutgoingBatch> event = (ItemClickEvent<OutgoingBatch>) clickEvent;
          if (event != null && event.getItem() != null) {
            // Clicks that are not on a column are ignored. Otherwise a console event recording the
            // viewed node and batch is written before the batch window opens.
            if (event.getColumn() != null) {
              grid.deselectAll();
              OutgoingBatch batch = event.getItem();
              String currentNodeId = controller.getSymmetricEngine().getNodeId();
              controller.getConsoleEventService().addEvent(new ConsoleEvent(
                  controller.getConsoleUser().getUserId(),
                  "View outgoing batch", currentNodeId, currentNodeId,
                  batch.getNodeId(),
                  batch.getNodeBatchId()));
              new BatchWindow<>(controller, batch).open();
            }
          }
        });

    // Sorts on the progress column ascending; sortOutgoing is called again whenever tracking
    // changes a row.
    sortOutgoing(grid);
    return grid;
  }
  
  /**
   * Builds the rows from two queries: batches in QY, SE or LD status, and batches in ER status.
   * In-process rows come first and error rows are appended at the end, and a new list is returned.
   * Only the in-process batches are added to outBatchesToTrack, and their status and processed row
   * count are overwritten from the batch status cache where it has an entry.
   */
  public List<OutgoingBatch> getOutgoingBatchesToDisplay(ISymmetricEngine engine) {
    IOutgoingBatchService service =
        engine.getOutgoingBatchService();
    IBatchStatusService batchStatusService =
        controller.getSymmetricEngine().getExtensionService().
          getExtensionPoint(IBatchStatusService.class);
    List<String> channels = getDataAndFileChannelIds(engine);
    List<OutgoingBatch> batchList = new ArrayList<OutgoingBatch>();
    List<OutgoingBatch> inProcessBatchList = 
        service.listOutgoingBatches(empty, channels, inProcessStatus, emptyLong, -1, null,-1, true);
    List<OutgoingBatch> tempErrorBatchList = 
        service.listOutgoingBatches(empty, channels, errorStatus, emptyLong, -1, null,-1, false);
    
    List<OutgoingBatch> errorBatchList = new ArrayList<OutgoingBatch>();
    // An error batch is kept unless the batch status cache already reports it as OK.
    for (OutgoingBatch b : tempErrorBatchList) {
      if (b.getStatus().equals(ER)) {
        if (batchStatusService.getLatestStatus(b) == null || 
            !batchStatusService.getLatestStatus(b).getStatus().equals(OK.name())) {
          errorBatchList.add(b);
        }
      }
    }
    // Keys are nodeId and channelId concatenated. An in-process batch on a node and channel that
    // already has an error batch is left out, since it waits behind that error.
    Set<String> nodeChannelErrors = new HashSet<String>();
    for (OutgoingBatch batch : errorBatchList) {
      nodeChannelErrors.add(batch.getNodeId() + batch.getChannelId());
    }
    for (OutgoingBatch batch : inProcessBatchList) {
      if (!nodeChannelErrors.contains(batch.getNodeId() + batch.getChannelId()) &&
          !batch.getNodeId().equals("-1")) {
        if (batchStatusService.getLatestStatus(batch) == null ||
            !batchStatusService.getLatestStatus(batch).getStatus().equals(OK.name())) {
          batchList.add(batch);
        }
      }
    }
    
    // Callers clear outBatchesToTrack before calling this method, so after this line it holds
    // exactly the in-process rows returned below.
    outBatchesToTrack.addAll(batchList);
    // Update outbound batches not yet loaded into the grid from the local cache if possible
    for (OutgoingBatch b : outBatchesToTrack) {
      BatchStatus latestStatus = batchStatusService.getLatestStatus(b);
      if (latestStatus == null) {
        // No cached status yet; remember the batch so trackLoadingOutgoingBatches() can find it.
        outBatchesNotOk.put(b.getNodeBatchId(), b);
      } else {
        // A cached status other than OK keeps the batch listed in outBatchesNotOk. Either way, the
        // row shows the cached status and processed count rather than the values from the query.
        if (!latestStatus.getStatus().equals(OK.name())) {
          outBatchesNotOk.put(b.getNodeBatchId(), b);
        }
        b.setStatusFromString(latestStatus.getStatus());
        b.setProcessedRowCount(latestStatus.getProcessedRowCount());
        // Stores the current summary on the batch so it is not recomputed later.
        b.setSummary(b.getSummary());
      }
    }
    
    // Error rows go after the in-process rows and are not added to outBatchesToTrack, so they are
    // not tracked remotely unless the cache turned an in-process row into ER.
    batchList.addAll(errorBatchList);
    return batchList;
  }
  
  /**
   * Strips the generated bean columns down to node, batch id, progress, channel and summary, then
   * sets widths, headers and order. The outgoing flag chooses which further bean columns are
   * dropped and the column order.
   */
  public void formatGrid(Grid<OutgoingBatch> grid, boolean outgoing,
      final Map<String, Long> blockedChannels) {
    grid.setWidth("100%");
    grid.addClassName("nohscroll");
    grid.addClassName("dashboard");
    grid.getElement().getThemeList().add("compact");
    // Node and batch id keep their natural width, while the progress column takes the extra space.
    grid.getColumnByKey("NodeId").setFlexGrow(0);
    grid.getColumnByKey("BatchId").setFlexGrow(0);
    grid.getColumnByKey("progress").setFlexGrow(1);

    // Registers the channel and summary columns with the toggler under the labels "Channel Id" and
    // "Summary".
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

    if (outgoing) {
      grid.removeColumnByKey("extractJobFlag");
      grid.removeColumnByKey("extractStartTime");
      grid.removeColumnByKey("transferStartTime");
      grid.removeColumnByKey("loadStartTime");
      grid.removeColumnByKey("threadId");
      
      // Orders node, batch id and progress first, then channel and summary. failedLineNumber and
      // bulkLoaderFlag are named while they still exist and are removed afterwards.
      grid.setColumnOrder(Arrays.asList(
          grid.getColumnByKey("NodeId"), grid.getColumnByKey("BatchId"),
          grid.getColumnByKey("progress"), grid.getColumnByKey("channelId"),
          grid.getColumnByKey("summaryShort"), grid.getColumnByKey("failedLineNumber"),
          grid.getColumnByKey("bulkLoaderFlag")));
      
      grid.removeColumnByKey("failedLineNumber");
    } else {
      grid.removeColumnByKey("failedRowNumber");
      grid.removeColumnByKey("failedLineNumber");
      grid.removeColumnByKey("startTime");
      grid.removeColumnByKey("retry");
      grid.removeColumnByKey("persistable");
      
      grid.setColumnOrder(Arrays.asList(
          grid.getColumnByKey("NodeId"), grid.getColumnByKey("BatchId"),
          grid.getColumnByKey("progress"), grid.getColumnByKey("channelId"),
          grid.getColumnByKey("summaryShort")));
    }
    
    // Only the columns still present at this point are made resizable.
    for (Column<?> c : grid.getColumns()) {
      c.setResizable(true);
    }

    // Removed in both branches, after the order and resize settings have been applied.
    grid.removeColumnByKey("bulkLoaderFlag");
    
    // Headers are set here because the bean-generated channelId column and the custom columns
    // would otherwise show their default captions.
    grid.getColumnByKey("NodeId").setHeader("Node");
    grid.getColumnByKey("summaryShort").setHeader("Table(s)");
    grid.getColumnByKey("channelId").setHeader("Channel");
    
    // With no selection, clicks still reach the item click listener that opens the batch window.
    grid.setSelectionMode(SelectionMode.NONE);
  }
  
  /**
   * Scans the grid's items linearly and returns the first whose toString equals itemId, or null
   * when none match. The renderer passes a row's own toString, so it finds a row already held by
   * the data provider.
   */
  protected OutgoingBatch getOutgoingBatchFromItemId(Object itemId) {
    ListDataProvider<OutgoingBatch> dataProvider = (ListDataProvider<OutgoingBatch>) grid.getDataProvider();
    Collection<OutgoingBatch> items = dataProvider.getItems();
    for (OutgoingBatch item : items) {
      if (item.toString().equals(itemId)) {
        return item;
      }
    }
    return null;
  }
  
  private void sortOutgoing(Grid<OutgoingBatch> grid) {
    List<GridSortOrder<OutgoingBatch>> sortList = 
        new ArrayList<GridSortOrder<OutgoingBatch>>();
    
    // Sorting is skipped when the grid has no progress column.
    if (grid.getColumnByKey("progress") != null) {
      sortList.add(new GridSortOrder(
          grid.getColumnByKey("progress"), SortDirection.ASCENDING));
      grid.sort(sortList);
    }
  }
  
  public Button buildOutgoingMoreButton() {
    Button moreButton = UiUtils.createLinkButton("more", null,
        new OutgoingClickListener(controller));
    moreButton.setIconAfterText(true);
    return moreButton;
  }
  
  /**
   * Maps each router's node group link to the fully qualified source table names of its triggers,
   * keeping only links whose source group equals the "group.id" parameter. Tables are held in
   * sets, so two trigger routers for one table on one link count once.
   */
  private Map<NodeGroupLink, Set<String>> getActiveConfiguration(ISymmetricEngine engine) {
    List<TriggerRouter> triggerRouters =
        engine.getTriggerRouterService().getTriggerRouters(false);

    // Source tables sent from this node group, by node group link
    Map<NodeGroupLink, Set<String>> activeConfiguration =
        new HashMap<NodeGroupLink, Set<String>>();
    String groupId = engine.getParameterService().getString("group.id");
    for (TriggerRouter triggerRouter : triggerRouters) {
      Set<String> activeTables = activeConfiguration.get(
          triggerRouter.getRouter().getNodeGroupLink());
      // A set is created for every trigger router, but it is only stored when the link starts at
      // this node group.
      if (activeTables == null) {
        activeTables = new HashSet<String>();
      }
      String triggerRouterGroupId =
          triggerRouter.getRouter().getNodeGroupLink().getSourceNodeGroupId();
      if (triggerRouterGroupId.equals(groupId)) {
        activeTables.add(triggerRouter.getTrigger()
            .getFullyQualifiedSourceTableName());
        activeConfiguration.put(
            triggerRouter.getRouter().getNodeGroupLink(), activeTables);
      }
    }

    return activeConfiguration;
  }
  
  /**
   * Batches in NE, LD, SE or ER are grouped per node as comma-terminated id lists for remote
   * tracking. For example, batches 7 and 9 on node 2 give "7,9,". QY batches are instead updated
   * from local process info.
   */
  protected void trackOutgoingBatches() {
    List<ProcessInfo> processInfos = filterForBatches(
        controller.getSymmetricEngine().getStatisticManager().getProcessInfosThatHaveDoneWork());
    Map<String, String> batchIdsByNode = new HashMap<String, String>();
    for (OutgoingBatch batch : outBatchesToTrack) {
      if ((batch.getStatus() == NE) || (batch.getStatus() == LD)
          || (batch.getStatus() == SE) || (batch.getStatus() == ER)) {
        String batchIds = batchIdsByNode.get(batch.getNodeId());
        if (batchIds == null) {
          batchIds = String.valueOf(batch.getBatchId()) + ",";
        } else {
          batchIds += String.valueOf(batch.getBatchId()) + ",";
        }
        batchIdsByNode.put(batch.getNodeId(), batchIds);
      } else if (batch.getStatus() == QY) {
        trackQueryingBatches(processInfos, batch);
      }
    }
    trackLoadingOutgoingBatches(batchIdsByNode);
  }

  private void trackQueryingBatches(List<ProcessInfo> processInfos,
      OutgoingBatch batch) {
    for (ProcessInfo info : processInfos) {
      // The first process working on this batch supplies its current data count as the processed
      // row count, and the grid is re-sorted to reflect it.
      if (info.getCurrentBatchId() == batch.getBatchId()) {
        batch.setProcessedRowCount(info.getCurrentDataCount());
        sortOutgoing(grid);
        break;
      }
    }
  }

  /**
   * Starts one RemoteBatchStatus per node. Each message the tracker reports is applied to the
   * grid, except messages with status XX.
   */
  private void trackLoadingOutgoingBatches(Map<String, String> batchIdsByNode) {
    ISymmetricEngine engine = controller.getSymmetricEngine();
    IRemoteStatusService remoteStatusService = engine
        .getExtensionService()
        .getExtensionPoint(IRemoteStatusService.class);
    for (String nodeId : batchIdsByNode.keySet()) {
      String outBatchesList = batchIdsByNode.get(nodeId);
      RemoteBatchStatus status = new RemoteBatchStatus(remoteStatusService);
      status.trackBatches(nodeId, outBatchesList, message -> {
        if (!message.getStatus().equals(XX.name())) {
          // The UI is absent while the panel is detached, in which case the message is dropped.
          UI ui = getUI().orElse(null);
          if (ui != null) {
            // ui.access runs the update under the UI session lock, as Vaadin requires for changes
            // made outside a request thread.
            ui.access((Command & Serializable) () -> {
              ListDataProvider<OutgoingBatch> dataProvider = 
                  (ListDataProvider<OutgoingBatch>) grid.getDataProvider();
              Collection<OutgoingBatch> items = dataProvider.getItems();
              OutgoingBatch batchItem = null;
              // Matches rows by toString against nodeId + "-" + batchId; the loop does not stop
              // early, so the last matching row is used.
              for (OutgoingBatch item : items) {
                if (item.toString().equals(message.getNodeId() + "-" + message.getBatchId())) {
                  batchItem = item;
                }
              }
              
              IBatchStatusService batchStatusService = controller
              .getSymmetricEngine()
              .getExtensionService()
              .getExtensionPoint(IBatchStatusService.class);
              
              if (batchItem != null) {
                // Only OK and LD messages are cached and written to the row; other statuses just
                // lead to a re-sort.
                if (message.getStatus().equals(OK.name()) || message.getStatus().equals(LD.name())) {
                  batchStatusService.addToCache(message);
                  Long blockedBatchId = outBlockedChannels.get(batchItem.getNodeId() + "-" + 
                      batchItem.getChannelId());
                  // A loaded or finished batch past the recorded error batch on its channel means
                  // that channel is no longer blocked.
                  if (blockedBatchId != null && batchItem.getBatchId() > blockedBatchId) {
                    outBlockedChannels.remove(batchItem.getNodeId() + "-" +
                        batchItem.getChannelId());
                  }
                  batchItem.setProcessedRowCount(message.getProcessedRowCount());
                  batchItem.setStatus(Status.valueOf(message.getStatus()));
                  batchItem.setSummary(batchItem.getSummary());
                }
                sortOutgoing(grid);
              } else {
                // The batch is not shown: if it still has rows left to load and the list
                // contains an OK batch, put it in front and reload the displayed batches.
                String batchNodeId = message.getNodeId() + "-" + message.getBatchId();
                OutgoingBatch batch = outBatchesNotOk.get(batchNodeId);
                // Example: dataRowCount 1000 with 400 rows processed means rows remain, so the
                // batch is considered for display.
                if (batch.getDataRowCount() > message.getProcessedRowCount()) {
                  boolean hasOkBatch = false;
                  for (OutgoingBatch curBatch : batchList) {
                    if (curBatch.getStatus().equals(OK)) {
                      hasOkBatch = true;
                    }
                  }
                  if (hasOkBatch) {
                    batchList.remove(0);
                    batch.setStatusFromString(Status.valueOf(message.getStatus()).toString());
                    
                    batchList.add(0, batch);
                    
                    // Cleared before reloading because getOutgoingBatchesToDisplay appends to
                    // outBatchesToTrack. setItems is then needed since batchList now refers to a
                    // new list.
                    outBatchesToTrack.clear();
                    batchList = getOutgoingBatchesToDisplay(engine);
                    grid.setItems(batchList);
                  }
                }
              }
            });
          }
        }
      });
    }
  }

  /**
   * Keeps process infos with a non-zero current batch id, meaning processes that are currently on
   * a batch.
   */
  protected List<ProcessInfo> filterForBatches(List<ProcessInfo> processInfos) {
    List<ProcessInfo> batchProcessInfos = new ArrayList<ProcessInfo>();
    for (ProcessInfo info : processInfos) {
      if (info.getCurrentBatchId() != 0) {
        batchProcessInfos.add(info);
      }
    }
    return batchProcessInfos;
  }
  
  /**
   * Builds the header text from links that start at nodeGroupId: W links count toward pull and P
   * links toward push. For example, 3 W tables, 2 pulling nodes and a 60000 ms pull period give "3
   * tables sent to 2 nodes when pulled every 60s". With 1 P table, 1 push node and 10000 ms, the
   * text continues ", Push 1 table to 1 node every 10s".
   */
  public void updateOutgoingSummaryMessage(Map<NodeGroupLink, Set<String>> activeConfiguration) {
    int totalNodesReplicatingWithPush = nodesIPushTo.size();
    int totalTablesPush = 0;
    int totalNodesReplicatingWithPull = nodesWhoPullFromMe.size();
    int totalTablesPull = 0;
    
    for (Map.Entry<NodeGroupLink, Set<String>> entry : activeConfiguration.entrySet()) {
      NodeGroupLink link = entry.getKey();
      // Before the first refreshData, nodeGroupId is null and equals returns false, so no tables
      // are counted.
      if (link.getSourceNodeGroupId().equals(nodeGroupId)) {
        if (link.getDataEventAction() == NodeGroupLinkAction.P) {
          totalTablesPush += entry.getValue().size();
        } else if (link.getDataEventAction() == NodeGroupLinkAction.W) {
          totalTablesPull += entry.getValue().size();
        }
      }
    }
    
    StringBuilder groupLinkAction = new StringBuilder();
    
    // A part appears if either its table count or its node count is positive. Counts of 0 use the
    // singular form, such as "0 table", because only values above 1 are pluralised.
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
        // Integer division truncates, so 1500 ms is shown as 1s.
        pullSeconds = pullPeriodTime / 1000;
      } catch (Exception e) {}
      groupLinkAction.append(" every ").append(pullSeconds).append("s");
    }
    if (totalTablesPush > 0 || totalNodesReplicatingWithPush > 0){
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
        pushSeconds = pushPeriodTime / 1000;
      } catch (Exception e) {}
      groupLinkAction.append(" every ").append(pushSeconds).append("s");
    }
    // With neither pull nor push activity the header text becomes empty.
    outgoingSummaryMessage.setText(groupLinkAction.toString());
  }
  
  @Override
  public void clearData() {
    outBlockedChannels = new HashMap<String, Long>();
    activeOutgoing = new HashMap<NodeGroupLink, Set<String>>();
    batchList = new ArrayList<OutgoingBatch>();
  }

  @Override
  public void refreshData(ISymmetricEngine engine) {
    // Blocked channels start empty on each refresh and are refilled as the grid renders error
    // rows.
    outBlockedChannels = new HashMap<String, Long>();
    activeOutgoing = getActiveConfiguration(engine);
    INodeService nodeService = engine.getNodeService();
    nodesIPullFrom = nodeService.findNodesToPull();
    nodesIPushTo = nodeService.findNodesToPushTo();
    nodesWhoPullFromMe = nodeService.findNodesWhoPullFromMe();
    nodesWhoPushToMe = nodeService.findNodesWhoPushToMe();
    pullPeriodTime =
        engine.getParameterService().getInt("job.pull.period.time.ms");
    pushPeriodTime =
        engine.getParameterService().getInt("job.push.period.time.ms");
    // Cleared here so the reload below tracks only the batches it returns.
    outBatchesToTrack.clear();
    batchList = getOutgoingBatchesToDisplay(engine);
    nodeGroupId = engine.getParameterService().getNodeGroupId();
  }
  
  @Override
  public void refreshUI() {
    updateOutgoingSummaryMessage(activeOutgoing);
    grid.setItems(batchList);
    trackOutgoingBatches();
  }

  // Click Listener for More button
  public class OutgoingClickListener
      implements ComponentEventListener<ClickEvent<Button>> {

    private static final long serialVersionUID = 1L;
    IUIController controller;

    public OutgoingClickListener(IUIController controller) {
      this.controller = controller;
    }

    @Override
    public void onComponentEvent(ClickEvent<Button> event) {
      // Users without read privilege on the outgoing batches screen get no navigation from the
      // more link.
      if (controller.getConsoleUser().hasPrivilegeRead(
          "Outgoing Batches Screen")) {
        controller.goToView(controller.getMessage("Manage"),
            controller.getMessage("Outgoing Batches"));
      }
    }
  }
}
