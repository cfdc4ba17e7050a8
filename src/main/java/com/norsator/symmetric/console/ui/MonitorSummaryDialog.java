/*
 * Shows a dialog of active errors built from the engine's severe monitor events, in three
 * sections: log file errors, sync errors on failed batches, and offline nodes. The constructor
 * first sorts the events into the shared maps and set with groupEvents, then buildContent renders
 * every section from them into the scroller. Each sync row looks up its stack trace in the
 * batch-log map and may get resolve buttons. The clear button empties the collections and redraws
 * at once, while a one-thread executor runs ClearErrorsTask to unflag errored batches and send a
 * clearing script event to each remote node.
 */
package com.norsator.symmetric.console.ui;

import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.ui.common.BatchDetailLink;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IncomingBatchDetailDialog;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.common.resolve.MissingTableResolver;
import com.norsator.symmetric.console.ui.screen.dashboard.AbstractDashboardPanel;
import com.norsator.symmetric.monitor.BatchErrorWrapper;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.renderer.LocalDateTimeRenderer;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.message.ParameterizedMessage;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.service.IDataService;
import org.norsator.symmetric.service.IIncomingBatchService;
import org.norsator.symmetric.service.IOutgoingBatchService;
import org.norsator.symmetric.util.LogSummaryAppenderUtils;
import org.norsator.util.CustomizableThreadFactory;
import org.norsator.util.LogSummary;
import org.norsator.vaadin.ui.common.Label;
import org.norsator.vaadin.ui.common.ReadOnlyTextAreaDialog;
import org.norsator.vaadin.ui.common.ResizableDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * The maps and the set below are filled once by groupEvents. The build methods only read them, and
 * the clear button empties them.
 */
@SuppressWarnings("serial")
public class MonitorSummaryDialog extends ResizableDialog {

    private static final long serialVersionUID = 1L;
    /**
     * The logger is named after the runtime class, so a subclass logs under its own name.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    protected IUIController controller;
    protected ThreadFactory threadFactory;
    protected ExecutorService executor;
    protected Scroller scroller;
    /**
     * Maps a node id to its log summaries that are not about a failed batch. These appear under
     * Log File Errors, and the keys choose which remote nodes get a clearing script.
     */
    protected Map<String, List<LogSummary>> logErrorMap = new HashMap<String, List<LogSummary>>();
    /**
     * Maps a node id to its log summaries about failed batches. It is never shown directly and is
     * only searched by findStackTrace.
     */
    protected Map<String, List<LogSummary>> logBatchErrorMap = new HashMap<String, List<LogSummary>>();
    /**
     * Keyed by "source-target-batchId", so the outgoing and incoming reports of one batch share a
     * single BatchError.
     */
    protected Map<String, BatchError> batchErrorMap = new HashMap<String, BatchError>();
    /**
     * A set, so a node reported offline by several events is listed once.
     */
    protected Set<String> offlineNodes = new HashSet<String>();

    public MonitorSummaryDialog(IUIController controller) {
        super(controller.getMessage("Active Errors"));
        this.controller = controller;
        // The thread factory is given the lower-cased engine name followed by "-monitor-summary".
        this.threadFactory = new CustomizableThreadFactory(controller.getSymmetricEngine().getEngineName().toLowerCase() + "-monitor-summary");
        // With one thread, repeated clicks on Clear Errors run their tasks one after another in
        // submission order, never at the same time.
        this.executor = Executors.newFixedThreadPool(1, threadFactory);
        setWidth("1024px");
        setHeight("700px");
        
        scroller = new Scroller();
        scroller.setSizeFull();        
        // Grouping must come before buildContent, because the build methods read only the grouped
        // collections. The scroller must also exist first, since buildContent sets its content.
        groupEvents(controller.getSevereMonitorEventList());
        buildContent(controller);

        Button clearButton = new Button("Clear Errors");
        // The intersection cast makes the lambda serializable along with the component that holds
        // it.
        clearButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) given -> {
            final ISymmetricEngine engine = controller.getSymmetricEngine();
            HashSet<String> nodes = new HashSet<String>();
            String myNodeId = engine.getNodeId();            
            // Remote nodes are taken only from the keys of logErrorMap, and the local node is
            // skipped. A node that appears only in sync errors or offline nodes gets no script
            // event.
            for (String nodeId : logErrorMap.keySet()) {
                if (!myNodeId.equals(nodeId)) {
                    nodes.add(nodeId);
                }
            }
            // The database work runs on the dialog's single worker thread. The in-memory maps and
            // the badge are cleared right away, without waiting for the task to finish. An
            // exception thrown by the task is logged.
            executor.submit(() -> {
                try {
                    new ClearErrorsTask(controller, nodes).run();
                } catch (RuntimeException ex) {
                    logger.error("Failed to clear errors", ex);
                }
            });
            // Local log summaries are cleared directly on this thread. Remote nodes are reached
            // through the script events the task inserts.
            LogSummaryAppenderUtils.clearAllLogSummaries(engine.getEngineName());
            logErrorMap.clear();
            batchErrorMap.clear();
            offlineNodes.clear();
            // The controller's event list is emptied too, so reopening the dialog does not show
            // the same events again.
            controller.getSevereMonitorEventList().clear();
            controller.getBadge().setVisible(false);
            // The redraw runs with the emptied collections, so the sections show their "No ..."
            // texts.
            buildContent(controller);
        });
        // The scroller is inserted at index 1 among the dialog's children, and the footer with
        // Clear Errors and Close is appended.
        add(scroller, 1);
        add(buildButtonFooter(clearButton, buildCloseButton()));
    }

    /**
     * Groups the engine's unresolved monitor events by type: log summaries by node (those about a
     * failed batch apart), batch errors by "source-target-batchId", so both sides of one failed
     * batch land on the same entry, and the ids of offline nodes.
     */
    protected void groupEvents(List<MonitorEvent> events) {
        for (MonitorEvent event : events) {
            if ("log".equals(event.getType())) {
                for (LogSummary summary : MainWindow.deserializeLogSummary(event)) {
                    // A summary whose message contains either failed-batch phrase goes to
                    // logBatchErrorMap, and every other summary goes to logErrorMap.
                    Map<String, List<LogSummary>> map = summary.getMessage().contains("The outgoing batch ")
                            || summary.getMessage().contains("Failed to load batch ") ? logBatchErrorMap : logErrorMap;
                    // The list for a node is created the first time that node is seen. Later
                    // summaries from the same node are appended to it.
                    map.computeIfAbsent(event.getNodeId(), k -> new ArrayList<LogSummary>()).add(summary);
                }
            } else if ("offlineNodes".equals(event.getType())) {
                offlineNodes.addAll(MainWindow.deserializeOfflineNodes(event));
            } else if ("batchError".equals(event.getType())) {
                BatchErrorWrapper wrapper = MainWindow.deserializeBatchErrorEvent(event);
                // A null wrapper is skipped, so that event adds nothing.
                if (wrapper != null) {
                    for (OutgoingBatch batch : wrapper.getOutgoingErrors()) {
                        // For an outgoing error, the reporting node is the source and the batch's
                        // node is the target.
                        batchErrorMap.computeIfAbsent(event.getNodeId() + "-" + batch.getNodeId() + "-" + batch.getBatchId(),
                                k -> new BatchError()).outgoingBatch = batch;
                    }
                    for (IncomingBatch batch : wrapper.getIncomingErrors()) {
                        // For an incoming error, the batch's node is the source and the reporting
                        // node is the target. The key therefore matches the outgoing key of the
                        // same batch, and both sides fill one entry.
                        batchErrorMap.computeIfAbsent(batch.getNodeId() + "-" + event.getNodeId() + "-" + batch.getBatchId(),
                                k -> new BatchError()).incomingBatch = batch;
                    }
                }
            }
        }
    }

    /**
     * The outgoing and incoming side of one failed batch; either may be null.
     */
    static class BatchError {
        OutgoingBatch outgoingBatch;
        IncomingBatch incomingBatch;

        OutgoingBatch getOutgoingBatch() {
            return outgoingBatch;
        }

        IncomingBatch getIncomingBatch() {
            return incomingBatch;
        }
    }

    /**
     * A new layout is built on each call and replaces the scroller's content, so a redraw swaps
     * the sections instead of stacking them.
     */
    protected void buildContent(IUIController controller) {
        VerticalLayout eventLayout = new VerticalLayout();
        scroller.setContent(eventLayout);
        eventLayout.add(buildLogDisplay(controller));
        eventLayout.add(buildBatchErrorDisplay(controller));
        eventLayout.add(buildOfflineNodeDisplay(controller));        
        eventLayout.setSpacing(true);
        eventLayout.setMargin(false);
    }

    protected Component buildLogDisplay(IUIController controller) {
        VerticalLayout layout = new VerticalLayout();
        layout.setWidth("100%");
        
        Grid<Object[]> logGrid = new Grid<Object[]>();
        logGrid.setWidthFull();
        logGrid.setSelectionMode(Grid.SelectionMode.NONE);
        // Each row is an Object[] of the message label, the node id, the formatted last occurrence
        // and the details button, at indexes 0 to 3.
        logGrid.addComponentColumn((ValueProvider<Object[], Component> & Serializable) given -> {
            return (Component) given[0];
        }).setHeader("Message").setWidth("500px");
        logGrid.addColumn((ValueProvider<Object[], Object> & Serializable) given -> {
            return given[1];
        }).setHeader("Node");
        logGrid.addColumn((ValueProvider<Object[], Object> & Serializable) given -> {
            return given[2];
        }).setHeader("Last Occurrence");
        logGrid.addComponentColumn((ValueProvider<Object[], Component> & Serializable) given -> {
            return (Component) given[3];
        }).setHeader("Details").setKey("details");

        for (Grid.Column<Object[]> column : logGrid.getColumns()) {
            column.setResizable(true);
        }

        int count = 0;
        List<Object[]> logList = new ArrayList<Object[]>();
        for (Map.Entry<String, List<LogSummary>> entry : logErrorMap.entrySet()) {
            String nodeId = entry.getKey();
            for (LogSummary summary : entry.getValue()) {
                // The last occurrence is formatted from the summary's most recent time in
                // milliseconds, on a 12-hour clock with AM/PM.
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
                
                count++;
                String lastOccurence = sdf.format(new Date(summary.getMostRecentTime()));
                String message = summary.getMessage();
                
                // A message logged as a ParameterizedMessage's string form is rebuilt into
                // readable text. Any other message is shown as it is.
                if (message.startsWith("ParameterizedMessage[") && message.contains(", stringArgs=") 
                        && message.contains("messagePattern=")
                        && message.contains("], throwable=")) {                    
                    int argsIndex = message.indexOf(", stringArgs=");
                    // The offset 15 is the length of "messagePattern=", so the pattern runs from
                    // just after it up to ", stringArgs=".
                    String messagePattern = message.substring(message.indexOf("messagePattern=") + 15, argsIndex);
                    // The offset 14 skips the 13 characters of ", stringArgs=" plus the opening
                    // bracket. For "stringArgs=[a, b], throwable=" this gives "a, b", which is
                    // split into "a" and " b".
                    Object[] args = message.substring(argsIndex + 14, message.indexOf("], throwable=")).split(",");
                    // The split arguments fill the pattern's {} placeholders in order.
                    message = new ParameterizedMessage(messagePattern, args).getFormattedMessage();
                }
                
                Button detailsButton;
                // With a stack trace, the button opens that trace in a dialog at 0.7 of the size.
                // Without one, it opens the formatted message.
                if (summary.getStackTrace() != null) {
                    detailsButton = UiUtils.createLinkButton("Show more ...");
                    detailsButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) given -> {
                        // The callback calls enableEscapeShortcut(false) while the text dialog is
                        // open and enableEscapeShortcut(true) once it closes.
                        ReadOnlyTextAreaDialog dialog = new ReadOnlyTextAreaDialog("Stack Trace", summary.getStackTrace(), false,
                                opened -> enableEscapeShortcut(!opened));
                        dialog.showAtSize(0.7);
                    });
                } else {
                    detailsButton = UiUtils.createLinkButton("Show message ...");
                    // The lambda must capture an effectively final variable, and message is
                    // reassigned above, so it is copied here first.
                    final String finalMessage = new String(message);
                    detailsButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) given -> {
                        ReadOnlyTextAreaDialog.show("Message", finalMessage, false, opened -> enableEscapeShortcut(!opened));
                    });
                }

                // ERROR summaries get the "unsuccessful" style on the warning icon, and every
                // other level gets "caution".
                logList.add(new Object[] { createIconLabel(new Icon(VaadinIcon.WARNING),
                        summary.getLevel() == Level.ERROR ? "unsuccessful" : "caution", message),
                        nodeId, lastOccurence, detailsButton });

            }
        }
        HorizontalLayout headerLayout = new HorizontalLayout();
        // The count is written as "N errors" even when N is 1.
        HorizontalLayout header = AbstractDashboardPanel.buildHeader("Log File Errors", new Span(count > 0 ? count + " errors" : "No logging errors found"), new Icon(VaadinIcon.FILE_TEXT_O));
        headerLayout.add(header);
        addExpandingSpacer(headerLayout);
        addConfigButton(headerLayout, "SystemLogMonitor");
        layout.add(headerLayout);
        
        if (count > 0) {
            // The grid grows with its rows up to 10 and then scrolls. For example, 3 rows give
            // 3*36+76 = 184px, and 25 rows give 10*36+76 = 436px.
            logGrid.setHeight(Math.min(count, 10) * 36 + 76 + "px");
            logGrid.setItems(logList);
            layout.add(logGrid);
        }
        
        return layout;
    }

    public Component buildBatchErrorDisplay(IUIController controller) {
        VerticalLayout layout = new VerticalLayout();
        layout.setWidth("100%");
        addDivider(layout);
        
        // Row cells are the message, "source to target", the node it failed on, the batch link,
        // the channel, and the details cell, at indexes 0 to 5.
        Grid<Object[]> syncGrid = new Grid<Object[]>();
        syncGrid.setWidthFull();
        syncGrid.setSelectionMode(Grid.SelectionMode.NONE);
        syncGrid.addColumn((ValueProvider<Object[], Object> & Serializable) given -> {
            return given[0];
        }).setHeader("Message").setWidth("500px");
        syncGrid.addColumn((ValueProvider<Object[], Object> & Serializable) given -> {
            return given[1];
        }).setHeader("Direction");
        syncGrid.addColumn((ValueProvider<Object[], Object> & Serializable) given -> {
            return given[2];
        }).setHeader("Failed On");
        syncGrid.addComponentColumn((ValueProvider<Object[], Component> & Serializable) given -> {
            return (Component) given[3];
        }).setHeader("Batch Id");
        syncGrid.addColumn((ValueProvider<Object[], Object> & Serializable) given -> {
            return given[4];
        }).setHeader("Channel");
        syncGrid.addComponentColumn((ValueProvider<Object[], Component> & Serializable) given -> {
            return (Component) given[5];
        }).setHeader("Details").setKey("details");

        for (Grid.Column<Object[]> column : syncGrid.getColumns()) {
            column.setResizable(true);
        }

        int count = 0;
        boolean containsStackTrace = false;
        Set<String> nodes = new HashSet<String>();
        List<Object[]> syncList = new ArrayList<Object[]>();
        for (Map.Entry<String, BatchError> entry : batchErrorMap.entrySet()) {
            count++;
            // The key has the form "source-target-batchId". Node ids may contain "-", so the node
            // ids are taken from the batches rather than by splitting the key.
            String key = entry.getKey();
            String batchId = key.substring(key.lastIndexOf('-') + 1);
            // Without an outgoing side, the target is cut out of the key. The code skips the
            // source (the incoming batch's node id) and its dash, then drops the trailing
            // "-batchId".
            String targetNode = entry.getValue().getOutgoingBatch() != null ? entry.getValue().getOutgoingBatch().getNodeId()
                    : key.substring(entry.getValue().getIncomingBatch().getNodeId().length() + 1, key.length() - batchId.length() - 1);
            // For example, with key "corp-000-store-001-42" and target "store-001", the cut is
            // 21-9-2-2 = 8, which gives the source "corp-000".
            String sourceNode = key.substring(0, key.length() - targetNode.length() - batchId.length() - 2);
            // The failed node starts as the source. It becomes the target when the incoming side
            // carries a non-empty SQL message, and that message then replaces the outgoing one.
            String failedOnNode = sourceNode;
            OutgoingBatch outgoingBatch = (entry.getValue() != null && entry.getValue().getOutgoingBatch() != null) ? entry.getValue().getOutgoingBatch() : null;
            IncomingBatch incomingBatch = (entry.getValue() != null && entry.getValue().getIncomingBatch() != null) ? entry.getValue().getIncomingBatch() : null;
            String message = (outgoingBatch != null && StringUtils.isNotBlank(outgoingBatch.getSqlMessage())) ? outgoingBatch.getSqlMessage() : "No message available";
            if (entry.getValue().getIncomingBatch() != null && entry.getValue().getIncomingBatch().getSqlMessage() != null && entry.getValue().getIncomingBatch().getSqlMessage().length() > 0) {
                failedOnNode = targetNode;
                message = entry.getValue().getIncomingBatch().getSqlMessage();
            }
            // The set counts distinct failing nodes for the section header.
            nodes.add(failedOnNode);

            VerticalLayout vLayout = new VerticalLayout();            
            vLayout.add(new Span(message));
            
            // The batch id link opens the outgoing batch details when that side exists, and
            // otherwise the incoming batch details.
            Button batchIdButton = UiUtils.createLinkButton(batchId, (outgoingBatch != null) 
                    ? new BatchDetailLink(controller, outgoingBatch.getNodeBatchId(), this)
                    : new IncomingBatchDetailDialog(controller, incomingBatch.getNodeBatchId(), this));
            
            // The stack trace is found from the failed node's batch-log summaries. It is null when
            // none of them mentions "source-batchId".
            String stackTrace = findStackTrace(controller, sourceNode, failedOnNode, batchId);
            if (stackTrace != null && stackTrace.length() > 0) {
                containsStackTrace = true;
                VerticalLayout stLayout = new VerticalLayout();
                stLayout.setSpacing(true);
                // Resolve buttons depend on the message text. They are placed below the "Show more
                // ..." link in the details cell.
                List<Button> resolvers = createResolveButtons(controller, message, stackTrace, sourceNode, targetNode);
                for (Button button : resolvers) {
                    stLayout.add(button);
                }
                stLayout.add(new Label(stackTrace));
                
                Button detailsButton = UiUtils.createLinkButton("Show more ...");
                detailsButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) given -> {
                    ReadOnlyTextAreaDialog dialog = new ReadOnlyTextAreaDialog("Stack Trace", stackTrace, false,
                            opened -> enableEscapeShortcut(!opened));
                    dialog.showAtSize(0.7);
                });
                VerticalLayout detailsLayout = new VerticalLayout(detailsButton);
                detailsLayout.setPadding(false);
                resolvers.forEach(detailsLayout::add);

                // The channel comes from the outgoing batch if there is one, then from the
                // incoming batch, and is null when neither exists.
                syncList.add(new Object[] {message, sourceNode + " to " + targetNode, failedOnNode, batchIdButton
                        , (outgoingBatch != null) ? outgoingBatch.getChannelId() : (incomingBatch != null) ? incomingBatch.getChannelId() : null, 
                        detailsLayout});
            } else {
                // An empty Span keeps the row at six cells when there is no stack trace.
                syncList.add(new Object[] {message, sourceNode + " to " + targetNode, failedOnNode, batchIdButton
                        , (outgoingBatch != null) ? outgoingBatch.getChannelId() : (incomingBatch != null) ? incomingBatch.getChannelId() : null, 
                        new Span()});
                
            }
        }
        
        HorizontalLayout headerLayout = new HorizontalLayout();
        // Singular and plural forms follow the counts. For example, three batches failing on one
        // node read "3 errors for 1 node".
        headerLayout.add(AbstractDashboardPanel.buildHeader("Sync Errors", 
                new Span(count > 0 ? count + " error" + (count > 1 ? "s" : "") + " for " + nodes.size() 
                    + " node" + (nodes.size() > 1 ? "s" : "") : "No sync errors found"),
                new Icon(VaadinIcon.CUBES)));
        addExpandingSpacer(headerLayout);
        addConfigButton(headerLayout, "SystemBatchErrorMonitor");
        layout.add(headerLayout);

        if (count > 0) {
            // The details column is hidden when no row has a stack trace, so the grid shows no
            // empty column.
            if (containsStackTrace == false) {
                syncGrid.getColumnByKey("details").setVisible(false);
            }
            syncGrid.setHeight(Math.min(count, 10) * 36 + 76 + "px");
            syncGrid.setItems(syncList);
            layout.add(syncGrid);
        }
        
        return layout;

    }

    public Component buildOfflineNodeDisplay(IUIController controller) {
        VerticalLayout layout = new VerticalLayout();
        layout.setSizeFull();
        addDivider(layout);
        Set<String> offlineNodes = this.offlineNodes;
        int count = offlineNodes.size();
        HorizontalLayout headerLayout = new HorizontalLayout();
        headerLayout.add(AbstractDashboardPanel.buildHeader("Offline Nodes", 
                new Span(count > 0 ? count + " node" + (count > 1 ? "s" : "") : "No offline nodes reported"),
                new Icon(VaadinIcon.PLUG)));
        addExpandingSpacer(headerLayout);
        addConfigButton(headerLayout, "SystemOfflineNodeMonitor");
        layout.add(headerLayout);
        
        if (count > 0) {
            // Heartbeats are read once, when this section is built, and do not refresh while the
            // dialog stays open.
            final Map<String, Date> heartbeats = controller.getSymmetricEngine().getNodeService().findLastHeartbeats();
            Grid<String> grid = new Grid<String>();
            grid.addColumn((ValueProvider<String, String> & Serializable) given -> {
                return given;
            }).setHeader(controller.getMessage("Node Id"));
            // A stored heartbeat Date is converted through Timestamp to a LocalDateTime. The
            // renderer gets null when a node has no heartbeat.
            grid.addColumn(new LocalDateTimeRenderer<String>((ValueProvider<String, LocalDateTime> & Serializable) id -> {
                if (id != null) {
                    Date heartbeat = heartbeats.get(id);
                    if (heartbeat != null) {
                        return new Timestamp(heartbeat.getTime()).toLocalDateTime();
                    }
                }
                return null;
            }, "yyyy-MM-dd hh:mm:ss a")).setHeader(controller.getMessage("Last Heartbeat"));
            for (Grid.Column<String> column : grid.getColumns()) {
                column.setResizable(true);
            }
            grid.setItems(offlineNodes);
            // This height has no cap. For example, 5 offline nodes give 5*36+56 = 236px.
            grid.setHeight((count * 36) + 56 + "px");
            grid.setSelectionMode(Grid.SelectionMode.NONE);
            layout.add(grid);
        }
        return layout;
    }

    private void addDivider(VerticalLayout layout) {
        // The divider separates each section from the one above it.
        Label divider = new Label("<hr style=\"height: 2px; background-color:#DFDFDF; border: none;\">");
        divider.setWidthFull();
        layout.add(divider);    
    }

    private void addExpandingSpacer(HorizontalLayout layout) {
        // The expanding empty span fills the free space, which pushes any component added after it
        // to the end of the row.
        layout.addAndExpand(new Span());
    }

    private void addConfigButton(HorizontalLayout layout, String monitorId) {
        // The dialog closes first, then the view moves to the Configure and Monitors pages for the
        // given monitor id.
        Button configButton = UiUtils.createLinkButton(controller.getMessage("Configure"),
                (ComponentEventListener<ClickEvent<Button>> & Serializable) given -> {
                    close();
                    controller.goToView(controller.getMessage("Configure"), controller.getMessage("Monitors"), monitorId);
                });
        layout.add(configButton);
        layout.setVerticalComponentAlignment(FlexComponent.Alignment.START, configButton);
    }

    /**
     * When several summaries match, the last one wins. The result joins the summary message and
     * its stack trace with "<br>".
     */
    public String findStackTrace(IUIController controller, String sourceNode, String failedOnNode, String batchId) {
        String stackTrace = null;
        if (logBatchErrorMap.get(failedOnNode) != null) {
            for (LogSummary summary : logBatchErrorMap.get(failedOnNode)) {
                // Matching is by substring. For example, source "corp-000" with batch 42 matches
                // any message containing "corp-000-42".
                if (summary.getMessage().contains(sourceNode + "-" + batchId)) {
                    stackTrace = summary.getMessage() + "<br>" + summary.getStackTrace();
                }
            }
        }
        return stackTrace;
    }

    /**
     * The returned list is empty unless the message names a missing target table.
     */
    public List<Button> createResolveButtons(IUIController controller, String message, String stackTrace, String sourceNodeId, String targetNodeId) {
        List<Button> resolveList = new ArrayList<Button>();
        if (message.contains("Could not find the target table ")) {
            // The phrase checked above is 32 characters long. When a message begins with it, such
            // as "...table ORDERS", substring(32) leaves "ORDERS".
            String tableName = message.substring(32);
            Button button = createFixButton("Create target table");
            // The resolver receives the source node, the target node and the table name, and runs
            // when the button is clicked.
            button.addClickListener(new MissingTableResolver(controller, sourceNodeId, targetNodeId, tableName));
            resolveList.add(button);
        }

        return resolveList;
    }

    public Button createFixButton(String buttonText) {
        Button button = new Button(buttonText);
        button.setIcon(new Icon(VaadinIcon.WRENCH));
        // Each fix button has a wrench icon, the "tiny" style class and a fixed 200px width.
        button.setClassName("tiny");
        button.setWidth("200px");
        return button;
    }

    public Label createIconLabel(Icon icon, String style, String message) {
        // The style is applied as a CSS class on the icon, not on the label.
        icon.addClassName(style);
        return new Label(icon, message);
    }

    /**
     * A null date gives an empty string. Otherwise the date is formatted on a 12-hour clock with
     * AM/PM.
     */
    protected String formatTimestamp(Date date) {
        if (date != null) {
            return new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aaa").format(date);
        }
        return "";
    }

    /**
     * The task is an inner class that runs on the dialog's executor. It gets a copy of the remote
     * node ids taken when the button was clicked.
     */
    class ClearErrorsTask implements Runnable {

        protected IUIController controller;
        protected Set<String> nodes;

        public ClearErrorsTask(IUIController controller, Set<String> nodes) {
            this.controller = controller;
            this.nodes = nodes;

        }

        @Override
        public void run() {
            ISymmetricEngine engine = controller.getSymmetricEngine();
            // The monitor service update runs before any batch is unflagged.
            engine.getMonitorService().update();
            IOutgoingBatchService outgoingBatchService = engine.getOutgoingBatchService();
            // Integer.MAX_VALUE is passed as the limit so that every errored outgoing batch is
            // fetched.
            for (OutgoingBatch batch : outgoingBatchService.getOutgoingBatchErrors(Integer.MAX_VALUE).getBatches()) {
                // Null batches and batches whose error flag is already off are skipped. Each
                // changed batch is saved on its own, outside the transaction below.
                if (batch != null && batch.isErrorFlag()) {
                    batch.setErrorFlag(false);
                    outgoingBatchService.updateOutgoingBatch(batch);
                }
            }

            IIncomingBatchService incomingBatchService = engine.getIncomingBatchService();
            for (IncomingBatch batch : incomingBatchService.findIncomingBatchErrors(Integer.MAX_VALUE)) {
                if (batch != null && batch.isErrorFlag()) {
                    batch.setErrorFlag(false);
                    incomingBatchService.updateIncomingBatch(batch);
                }
            }

            // Script events are inserted only when at least one remote node was collected.
            if (nodes != null && !nodes.isEmpty()) {
                // On each node that receives it, the script calls
                // LogSummaryAppenderUtils.clearAllLogSummaries for the engine running there.
                String bshScript = "org.norsator.symmetric.util.LogSummaryAppenderUtils.clearAllLogSummaries(engine.getEngineName());";
                IDatabasePlatform platform = engine.getDatabasePlatform();
                IDataService dataService = engine.getDataService();
                ISqlTransaction transaction = null;

                try {
                    // All script events share one transaction, so either every node gets its event
                    // or none does.
                    transaction = platform.getSqlTemplate().startSqlTransaction();

                    String createBy = controller.getConsoleUser().getUserId();
                    for (String nodeId : nodes) {
                        Node targetNode = new Node();
                        targetNode.setNodeId(nodeId);
                        // Each event goes on the "config" channel to a Node that has only its id
                        // set, and records the console user as its creator.
                        dataService.insertScriptEvent(transaction, "config", targetNode, bshScript, false, -1L, createBy);
                    }
                    transaction.commit();
                } catch (Error ex) {
                    if (transaction != null) {
                        transaction.rollback();
                    }
                    throw ex;
                } catch (RuntimeException ex) {
                    if (transaction != null) {
                        transaction.rollback();
                    }
                    throw ex;
                } finally {
                    // The transaction is closed on success and on failure alike.
                    if (transaction != null) {
                        transaction.close();
                    }
                }
            }
        }
    }
}
