/*
 * Resends each selected outgoing batch as a reload. doWork re-reads every batch by id and node and
 * asks the data service to resend any that still exist, with no check of their status. A failure
 * on one batch is logged and reported without stopping the loop. doUI then clears the selection
 * and reloads the grid.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.ui.common.InProgressDialog;

import java.util.Set;

import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.service.IDataService;
import org.norsator.symmetric.service.IOutgoingBatchService;

class ResendBatchAsReloadWorker implements InProgressDialog.InProgressWorker<Object> {
    final OutgoingBatchPanel panel;

    ResendBatchAsReloadWorker(final OutgoingBatchPanel panel) {
        this.panel = panel;
    }

    @Override
    public Object doWork() {
        Set<OutgoingBatch> set = panel.grid.getSelectedItems();
        IOutgoingBatchService batchService = panel.controller.getSymmetricEngine().getOutgoingBatchService();
        for (OutgoingBatch batch : set) {
            try {
                if (batch != null) {
                    // Re-reading drops batches that no longer exist, since their lookup returns
                    // null.
                    batch = batchService.findOutgoingBatch(batch.getBatchId(),
                            batch.getNodeId());
                    if (batch != null) {
                        IDataService ds = panel.controller.getSymmetricEngine().getDataService();
                        ds.resendBatchAsReload(batch.getBatchId(), batch.getNodeId());
                    }
                }
            } catch (Exception e) {
                // The error is logged and shown, and the loop continues with the next selected
                // batch.
                panel.log.error(e.getMessage(), e);
                panel.notification("%s", "Failed to resend batch as reload.  Please check the log file for more details.");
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
