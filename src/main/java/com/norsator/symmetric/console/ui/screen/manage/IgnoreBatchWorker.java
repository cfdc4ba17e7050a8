/*
 * Marks the selected outgoing batches as ignored and tells the rest of the system to stop working
 * on them. doWork re-reads each selected batch, skips any already in OK status, and sets the rest
 * to IG with the error flag cleared. It then interrupts matching local processes and sends a
 * "batchstop" message to the batch's node. Progress goes to the main window when several batches
 * are selected, and one console event records every ignored id. doUI clears the grid selection and
 * reloads the grid.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.common.InProgressDialog;

import java.util.List;
import java.util.Set;

import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessType;
import org.norsator.symmetric.service.IOutgoingBatchService;

class IgnoreBatchWorker implements InProgressDialog.InProgressWorker<Object> {
    final OutgoingBatchPanel panel;

    IgnoreBatchWorker(final OutgoingBatchPanel panel) {
        this.panel = panel;
    }

    @Override
    public Object doWork() {
        Set<OutgoingBatch> set = panel.grid.getSelectedItems();
        // The cast assumes the panel's controller is the MainWindow; any other controller type
        // throws ClassCastException here.
        MainWindow mainWindow = (MainWindow) panel.controller;
        String engineName = panel.controller.getSymmetricEngine().getEngineName();
        int totalBatches = set.size();
        // Progress is reported only for a multi-selection, starting at 0 of the total.
        if (totalBatches > 1) {
            mainWindow.batchIgnored(engineName, 0, totalBatches);
        }
        IOutgoingBatchService batchService = panel.controller.getSymmetricEngine().getOutgoingBatchService();
        StringBuilder batchIds = new StringBuilder();
        // Ends up holding the node of the last batch actually ignored, or stays empty if none was.
        String sourceNodeId = "";
        int batchNumber = 0;
        for (OutgoingBatch batch : set) {
            batchNumber++;
            try {
                if (batch != null) {
                    // Re-reading gets the current status rather than the grid's copy; a batch that
                    // no longer exists comes back null and is skipped.
                    batch = batchService.findOutgoingBatch(batch.getBatchId(),
                            batch.getNodeId());
                    // Batches already in OK status are left alone and not added to the event's id
                    // list.
                    if (batch != null && batch.getStatus() != AbstractBatch.Status.OK) {
                        panel.log.info("Ignoring outgoing batch " + batch.getBatchId());
                        batch.setStatus(AbstractBatch.Status.IG);
                        batch.setErrorFlag(false);
                        batchService.updateOutgoingBatch(batch);
                        List<ProcessInfo> infos = panel.controller.getSymmetricEngine().getStatisticManager().getProcessInfos();
                        for (ProcessInfo info : infos) {
                            // Interrupts every local process on this batch id and target node,
                            // except an initial load extract job.
                            if (info.getCurrentBatchId() == batch.getBatchId()
                                    && info.getTargetNodeId().equals(batch.getNodeId())
                                    && !info.getProcessType()
                                            .equals(ProcessType.INITIAL_LOAD_EXTRACT_JOB)) {
                                panel.log.info("Sending interrupt to " + info.getKey().toString());
                                info.getThread().interrupt();
                            }
                        }
                        // Besides the local interrupts, the batch's node is told to stop the batch
                        // by id.
                        panel.controller.getRemoteStatusService().sendMessage(batch.getNodeId(),
                                "batchstop " + batch.getBatchId());
                        // Builds a comma-separated id list, for example ignoring batches 12 and 15
                        // gives "12,15".
                        if (batchIds.length() > 0) {
                            batchIds.append(",");
                        }
                        batchIds.append(batch.getBatchId());
                        sourceNodeId = batch.getNodeId();
                    }
                }
            } catch (Exception e) {
                // A failure on one batch is logged and shown to the user, but the loop goes on
                // with the remaining batches.
                panel.log.error(e.getMessage(), e);
                panel.notification("%s", "Failed to mark all selected batches as ignored.  Please check the log file for more details.");
            }
            if (totalBatches > 1) {
                // Runs after each batch, including failed or skipped ones, so three selected
                // batches report 0/3, 1/3, 2/3, 3/3.
                mainWindow.batchIgnored(engineName, batchNumber, totalBatches);
            }
        }
        String userId = panel.controller.getConsoleUser().getUserId();
        Node identity = panel.controller.getSymmetricEngine().getNodeService().findIdentity();
        // One event is added even when nothing was ignored, with an empty source node and id list;
        // the local identity fills both node fields.
        panel.controller.getConsoleEventService().addEvent(new ConsoleEvent(
                userId, "Ignore outgoing batch", identity.getNodeId(), identity.getNodeId(),
                sourceNodeId, batchIds.toString()));
        return null;
    }

    @Override
    public void doUI(Object data) {
        panel.grid.deselectAll();
        panel.refreshGrid(true);
    }
}
