// Stand-in for the host engine's data type: a batch of changes bound for one node, as stored in the outgoing_batch table
package org.norsator.symmetric.model;

import java.util.Date;
import java.util.Objects;

public class OutgoingBatch extends AbstractBatch {

    private static final long serialVersionUID = 1L;

    // Whether the extract job (not the push or pull) extracts it, when each step began, and the thread sending it.
    protected boolean extractJobFlag;
    protected Date extractStartTime;
    protected Date transferStartTime;
    protected Date loadStartTime;
    protected String threadId;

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

    public boolean isExtractJobFlag() {
        return extractJobFlag;
    }

    public void setExtractJobFlag(boolean extractJobFlag) {
        this.extractJobFlag = extractJobFlag;
    }

    public Date getExtractStartTime() {
        return extractStartTime;
    }

    public void setExtractStartTime(Date extractStartTime) {
        this.extractStartTime = extractStartTime;
    }

    public Date getTransferStartTime() {
        return transferStartTime;
    }

    public void setTransferStartTime(Date transferStartTime) {
        this.transferStartTime = transferStartTime;
    }

    public Date getLoadStartTime() {
        return loadStartTime;
    }

    public void setLoadStartTime(Date loadStartTime) {
        this.loadStartTime = loadStartTime;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }
}
