// Stand-in for the host engine's data type: a batch of changes bound for one node, as stored in the outgoing_batch table
package org.norsator.symmetric.model;

import java.util.Objects;

public class OutgoingBatch extends AbstractBatch {

    private static final long serialVersionUID = 1L;

    public OutgoingBatch() {
    }

    public OutgoingBatch(String nodeId, String channelId, Status status) {
        this.nodeId = nodeId;
        this.channelId = channelId;
        this.status = status;
    }

    /** Clears the per-event counts an extraction has added up, leaving the batch's data row count. */
    public void revertStatsOnError() {
        dataInsertRowCount = 0;
        dataUpdateRowCount = 0;
        dataDeleteRowCount = 0;
        extractRowCount = 0;
        extractInsertRowCount = 0;
        extractUpdateRowCount = 0;
        extractDeleteRowCount = 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OutgoingBatch && batchId == ((OutgoingBatch) o).batchId
                && Objects.equals(nodeId, ((OutgoingBatch) o).nodeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(batchId, nodeId);
    }

    @Override
    public String toString() {
        return getNodeBatchId();
    }
}
