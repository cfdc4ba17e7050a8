/*
 * Incoming-side LoadDetail for a single TableReloadStatus. It reads loaded row and byte counts
 * from ChannelStats, takes the status's target node as its node id, and lists the extract requests
 * for the load on the local node. The two hooks for outgoing batches and incomplete tables do
 * nothing here.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.ui.common.IUIController;

import java.util.List;

import org.norsator.symmetric.model.ExtractRequest;
import org.norsator.symmetric.model.TableReloadStatus;
import org.norsator.symmetric.statistic.ChannelStats;

public class IncomingLoadDetail extends LoadDetail {

    private static final long serialVersionUID = 1L;

    public IncomingLoadDetail(IUIController controller, TableReloadStatus status) {
        super(controller, status);
    }
    
    protected void trackOutgoingBatches() {
        // Intentionally do nothing.  Only needed for outgoing.
    }

    public void refreshIncompleteTables(List<ExtractRequest> incompleteTables) {
        // Intentionally do nothing.  Only needed for outgoing.
    }

    public long getDataLoaded(ChannelStats channelStats) {
        return channelStats.getDataLoaded();
    }

    public long getDataBytesLoaded(ChannelStats channelStats) {
        return channelStats.getDataBytesLoaded();
    }

    public String getNodeId(TableReloadStatus status) {
        return status.getTargetNodeId();    
    }

    /**
     * Looks up by the current status's load id together with the local engine's node id, not the
     * node id held in the status.
     */
    public List<ExtractRequest> getAllTables() {
        return controller.getSymmetricEngine().getDataExtractorService().getTablesForExtractByLoadIdAndNodeId(
                currentStatus.getLoadId(), controller.getSymmetricEngine().getNodeId());
    }
}
