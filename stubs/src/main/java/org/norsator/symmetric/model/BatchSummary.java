// Stand-in for the host engine's data type: the totals of a node's batches on one channel and status (counted from the batch tables)
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Date;

public class BatchSummary implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String nodeId;
    protected String channel;
    protected AbstractBatch.Status status;
    protected long batchCount;
    protected long dataCount;
    protected long insertCount;
    protected long updateCount;
    protected long deleteCount;
    protected long otherCount;
    protected long reloadCount;
    protected long errorCount;
    protected long totalBytes;
    protected long totalMillis;
    protected long routerMillis;
    protected long extractMillis;
    protected long transferMillis;
    protected long loadMillis;
    protected Date oldestBatchCreateTime;
    protected Date lastBatchUpdateTime;

    public BatchSummary() {
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public AbstractBatch.Status getStatus() {
        return status;
    }

    public void setStatus(AbstractBatch.Status status) {
        this.status = status;
    }

    public long getBatchCount() {
        return batchCount;
    }

    public void setBatchCount(long batchCount) {
        this.batchCount = batchCount;
    }

    public long getDataCount() {
        return dataCount;
    }

    public void setDataCount(long dataCount) {
        this.dataCount = dataCount;
    }

    public long getInsertCount() {
        return insertCount;
    }

    public void setInsertCount(long insertCount) {
        this.insertCount = insertCount;
    }

    public long getUpdateCount() {
        return updateCount;
    }

    public void setUpdateCount(long updateCount) {
        this.updateCount = updateCount;
    }

    public long getDeleteCount() {
        return deleteCount;
    }

    public void setDeleteCount(long deleteCount) {
        this.deleteCount = deleteCount;
    }

    public long getOtherCount() {
        return otherCount;
    }

    public void setOtherCount(long otherCount) {
        this.otherCount = otherCount;
    }

    public long getReloadCount() {
        return reloadCount;
    }

    public void setReloadCount(long reloadCount) {
        this.reloadCount = reloadCount;
    }

    public long getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(long errorCount) {
        this.errorCount = errorCount;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long getTotalMillis() {
        return totalMillis;
    }

    public void setTotalMillis(long totalMillis) {
        this.totalMillis = totalMillis;
    }

    public long getRouterMillis() {
        return routerMillis;
    }

    public void setRouterMillis(long routerMillis) {
        this.routerMillis = routerMillis;
    }

    public long getExtractMillis() {
        return extractMillis;
    }

    public void setExtractMillis(long extractMillis) {
        this.extractMillis = extractMillis;
    }

    public long getTransferMillis() {
        return transferMillis;
    }

    public void setTransferMillis(long transferMillis) {
        this.transferMillis = transferMillis;
    }

    public long getLoadMillis() {
        return loadMillis;
    }

    public void setLoadMillis(long loadMillis) {
        this.loadMillis = loadMillis;
    }

    public Date getOldestBatchCreateTime() {
        return oldestBatchCreateTime;
    }

    public void setOldestBatchCreateTime(Date oldestBatchCreateTime) {
        this.oldestBatchCreateTime = oldestBatchCreateTime;
    }

    public Date getLastBatchUpdateTime() {
        return lastBatchUpdateTime;
    }

    public void setLastBatchUpdateTime(Date lastBatchUpdateTime) {
        this.lastBatchUpdateTime = lastBatchUpdateTime;
    }
}
