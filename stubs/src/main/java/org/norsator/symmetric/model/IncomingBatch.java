// Stand-in for the host engine's data type: a batch of changes received from one node, as stored in the incoming_batch table
package org.norsator.symmetric.model;

import java.util.Objects;

public class IncomingBatch extends AbstractBatch {

    protected long failedRowNumber;
    protected long startTime;

    private static final long serialVersionUID = 1L;

    // Whether the batch is a retry of one already staged, and whether its staged file is kept.
    protected boolean retry;
    protected boolean persistable;

    public IncomingBatch() {
    }

    public IncomingBatch(long batchId, String nodeId, String channelId) {
        this.batchId = batchId;
        this.nodeId = nodeId;
        this.channelId = channelId;
        this.status = Status.LD;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IncomingBatch && batchId == ((IncomingBatch) o).batchId
                && Objects.equals(nodeId, ((IncomingBatch) o).nodeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(batchId, nodeId);
    }

    @Override
    public String toString() {
        return getNodeBatchId();
    }

    public long getFailedRowNumber() {
        return failedRowNumber;
    }

    public void setFailedRowNumber(long failedRowNumber) {
        this.failedRowNumber = failedRowNumber;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public boolean isRetry() {
        return retry;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    public boolean isPersistable() {
        return persistable;
    }

    public void setPersistable(boolean persistable) {
        this.persistable = persistable;
    }
}
