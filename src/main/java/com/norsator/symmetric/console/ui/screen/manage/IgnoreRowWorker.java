/*
 * Marks the failing row of each selected outgoing batch as ignored. It sets the batch status to
 * LD, clears the error flag, and saves both the batch and its error state through the outgoing
 * batch service. It writes one console event per batch naming the skipped row. Unlike the batch
 * ignore worker, it uses the grid's items as they are without re-reading them. doUI then clears
 * the selection and reloads the grid.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.InProgressDialog;

import java.util.Set;

import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.OutgoingBatch;

class IgnoreRowWorker implements InProgressDialog.InProgressWorker<Object> {
    final OutgoingBatchPanel panel;

    IgnoreRowWorker(final OutgoingBatchPanel panel) {
        this.panel = panel;
    }

    @Override
    public Object doWork() {
        Set<OutgoingBatch> set = panel.grid.getSelectedItems();
        for (OutgoingBatch batch : set) {
            // Load batches identify the failed row by line number, others by failed data id.
            boolean isLoad = batch.isLoadFlag();
            try {
                String rowNumber;
                if (isLoad) {
                    // For example, batch 42 with failed data id 1007 is logged as "42:1007".
                    rowNumber = String.valueOf(batch.getFailedLineNumber());
                } else {
                    rowNumber = String.valueOf(batch.getFailedDataId());
                }
                // The batch is changed and saved before the error state is updated for the same
                // batch id and node.
                batch.setStatus(AbstractBatch.Status.LD);
                batch.setErrorFlag(false);
                panel.controller.getSymmetricEngine().getOutgoingBatchService()
                        .updateOutgoingBatch(batch);
                panel.controller.getSymmetricEngine().getOutgoingBatchService()
                        .updateOutgoingError(batch.getBatchId(), batch.getNodeId());

                // User and identity are fetched inside the loop, so each batch gets its own event.
                String userId = panel.controller.getConsoleUser().getUserId();
                Node identity = panel.controller.getSymmetricEngine().getNodeService().findIdentity();
                panel.controller.getConsoleEventService().addEvent(new ConsoleEvent(
                        userId, "Ignore row in outgoing batch", identity.getNodeId(), identity.getNodeId(),
                        batch.getNodeId(), batch.getBatchId() + ":" + rowNumber));
            } catch (Exception e) {
                // A failure is logged and reported, and the loop moves on to the next selected
                // batch.
                panel.log.error(e.getMessage(), e);
                panel.notification("%s", "Failed to mark all selected rows as ignored.  Please check the log file for more details.");
            }
        }
        return null;
    }

    @Override
    public void doUI(Object data) {
        panel.grid.deselectAll();
        panel.refreshGrid(true);
    }
}
