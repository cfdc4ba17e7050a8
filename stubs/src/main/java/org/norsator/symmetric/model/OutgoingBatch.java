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
