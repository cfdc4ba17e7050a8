/*
 * Lists outgoing batch summaries in the RQ, NE and ER statuses in a grid, under a header message
 * that gives the unrouted row count and the router job's state. refreshData fills the
 * unroutedCount, summary and routeJobProcessInfo fields from the engine. refreshUI builds the
 * message from those fields, then calls refreshData itself and loads the freshly fetched summary
 * into the grid. As a result, the message reflects the previous fetch while the grid reflects the
 * new one.
 */
package com.norsator.symmetric.console.ui.screen.dashboard;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.OutgoingBatchSummary;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessType;
import org.norsator.vaadin.ui.common.Label;

public class UnsentBatchesPanel extends AbstractDashboardPanel {

    private static final long serialVersionUID = 1L;
    
    private Label summaryText;
    private Grid<OutgoingBatchSummary> summaryGrid;
    
    /**
     * These fields are written only by refreshData. clearData leaves them as they are.
     */
    long unroutedCount;
    List<OutgoingBatchSummary> summary;
    ProcessInfo routeJobProcessInfo;

    public UnsentBatchesPanel(IUIController controller) {
        super("Unsent Batches", controller);
        setSizeFull();
        
        String OLDEST_BATCH = controller.getMessage("Oldest Batch");
        
        // The bean-typed grid's generated columns are removed first, so that only the columns
        // added below are shown.
        summaryGrid = new Grid<OutgoingBatchSummary>(OutgoingBatchSummary.class);
        summaryGrid.removeAllColumns();
        Grid.Column<OutgoingBatchSummary> oldestBatchColumn = summaryGrid.addColumn(item -> 
            UiUtils.formatDate(controller, item.getOldestBatchCreateTime(), true)
        );
        oldestBatchColumn.setKey("oldestBatch");
        oldestBatchColumn.setHeader(OLDEST_BATCH);
        
        // The external id is looked up from the node service each time a cell is rendered, not
        // stored with the summary.
        Grid.Column<OutgoingBatchSummary> externalIdColumn = summaryGrid.addColumn(item -> 
                controller.getSymmetricEngine().getNodeService().getExternalId(item.getNodeId())
        );
        externalIdColumn.setKey("externalId");
        externalIdColumn.setHeader("External Id");
        
        summaryGrid.addClassName("nohscroll");
        summaryGrid.addClassName("dashboard");
        summaryGrid.getElement().getThemeList().add("compact");
        summaryGrid.setSizeFull();
        summaryGrid.addColumn("batchCount");
        summaryGrid.addColumn("dataCount");
        summaryGrid.addColumn("status");
        summaryGrid.addColumn("nodeId");
        summaryGrid.setColumnReorderingAllowed(true);
        // Marks a row when its oldest batch was created more than one day ago. A batch created 30
        // hours ago is marked, one from 20 hours ago is not, and a row with no creation time gets
        // no part name.
        summaryGrid.setPartNameGenerator(item -> {
            
            if (item != null && item.getOldestBatchCreateTime() != null) {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DATE, -1);                
                if (cal.getTime().after(item.getOldestBatchCreateTime())) {
                    return "marked";
                }
            }
            return null;
        });
        // Column keys have to exist before this call: the two computed columns use explicit keys,
        // and the property columns are keyed by their property names.
        summaryGrid.setColumnOrder(Arrays.asList(
                summaryGrid.getColumnByKey("batchCount"), 
                summaryGrid.getColumnByKey("dataCount"), 
                summaryGrid.getColumnByKey("status"), 
                summaryGrid.getColumnByKey("nodeId"), 
                summaryGrid.getColumnByKey("oldestBatch"), 
                summaryGrid.getColumnByKey("externalId")));
        // The external id column stays in the grid but is hidden, so it keeps its place in the
        // column order.
        summaryGrid.getColumnByKey("externalId").setVisible(false);
        
        for (Grid.Column<OutgoingBatchSummary> column : summaryGrid.getColumns()) {
            column.setResizable(true);
        }

        summaryText = new Label();
        content.add(buildHeader("Unsent Batches", summaryText, new Icon(VaadinIcon.HOURGLASS)), summaryGrid);
        content.expand(summaryGrid);
        
    }

    @Override
    public void clearData() {
    }

    @Override
    public void refreshData(ISymmetricEngine engine) {
        // The summary covers only batches in the RQ, NE and ER statuses.
        unroutedCount = engine.getRouterService().getUnroutedDataCount();
        summary = engine.getOutgoingBatchService().findOutgoingBatchSummary(AbstractBatch.Status.RQ, AbstractBatch.Status.NE, AbstractBatch.Status.ER);
        List<ProcessInfo> processInfos = engine.getStatisticManager().getProcessInfosThatHaveDoneWork();
        // Keeps the last ROUTER_JOB entry in list order. If none is found, routeJobProcessInfo
        // keeps its value from an earlier refresh.
        for (ProcessInfo processInfo : processInfos) {
            ProcessType type = processInfo.getKey().getProcessType();
            if (type == ProcessType.ROUTER_JOB) {
                routeJobProcessInfo = processInfo;
            }
        }
    }

    @Override
    public void refreshUI() {
        // The elapsed time is shown only while the job is PROCESSING, and the row count only when
        // it is above zero. ERROR adds its own sentence, and any other status adds nothing.
        StringBuilder message = new StringBuilder("<div>There are ").append(unroutedCount)
                .append(" data rows that are unrouted.  ");
        if (routeJobProcessInfo != null) {
            if (routeJobProcessInfo.getStatus() == ProcessInfo.ProcessStatus.PROCESSING) {
                message.append("The route job has been running for ")
                        .append(UiUtils.formatDuration(System.currentTimeMillis() - routeJobProcessInfo.getStartTime().getTime()))
                        .append(".  ");
                if (routeJobProcessInfo.getCurrentDataCount() > 0) {
                    message.append("Processed " + routeJobProcessInfo.getCurrentDataCount() + " rows.");
                }
            } else if (routeJobProcessInfo.getStatus() == ProcessInfo.ProcessStatus.ERROR) {
                message.append("The router job is in error.  ");
            }
        }

        message.append("</div>");
        summaryText.setText(message.toString());

        // The refresh happens after the message is set. A null summary leaves the grid showing its
        // previous items.
        refreshData(controller.getSymmetricEngine());
        if (summary != null) {
            summaryGrid.setItems(summary);
        }
    }
}
