// Stand-in for the host engine's data type: a request to extract part of an initial load in the background, as stored in the extract_request table
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class ExtractRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    protected Long requestId;
    protected String nodeId;
    protected String queue;
    protected ExtractStatus status = ExtractStatus.NE;
    protected long startBatchId;
    protected long endBatchId;
    protected String triggerId;
    protected String routerId;
    protected long loadId;
    protected String tableName;
    protected long rows;
    protected long extractedRows;
    protected long extractedMillis;
    protected long transferredRows;
    protected long transferredMillis;
    protected long lastTransferredBatchId;
    protected long loadedRows;
    protected long loadedMillis;
    protected long lastLoadedBatchId;
    protected long numRowsBulkLoaded;
    protected Integer extractThreadId;
    protected Integer loadThreadId;
    protected Date loadedTime;
    protected Date lastUpdateTime;
    protected Date createTime;
    protected long parentRequestId;
    protected TriggerRouter triggerRouter;

    /** NE new (to be extracted), OK extracted, ER failed. */
    public enum ExtractStatus {
        NE, OK, ER
    }

    public ExtractRequest() {
    }

    /** The thread assigned to the request's current step: extracting while new, loading after. */
    public Integer getThreadId() {
        return getThreadId(status);
    }

    public Integer getThreadId(ExtractStatus forStatus) {
        return forStatus == ExtractStatus.NE ? extractThreadId : loadThreadId;
    }

    public void setThreadId(Integer threadId, ExtractStatus forStatus) {
        if (forStatus == ExtractStatus.NE) {
            extractThreadId = threadId;
        } else {
            loadThreadId = threadId;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ExtractRequest && Objects.equals(requestId, ((ExtractRequest) o).requestId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(requestId);
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public ExtractStatus getStatus() {
        return status;
    }

    public void setStatus(ExtractStatus status) {
        this.status = status;
    }

    public long getStartBatchId() {
        return startBatchId;
    }

    public void setStartBatchId(long startBatchId) {
        this.startBatchId = startBatchId;
    }

    public long getEndBatchId() {
        return endBatchId;
    }

    public void setEndBatchId(long endBatchId) {
        this.endBatchId = endBatchId;
    }

    public String getTriggerId() {
        return triggerId;
    }

    public void setTriggerId(String triggerId) {
        this.triggerId = triggerId;
    }

    public String getRouterId() {
        return routerId;
    }

    public void setRouterId(String routerId) {
        this.routerId = routerId;
    }

    public long getLoadId() {
        return loadId;
    }

    public void setLoadId(long loadId) {
        this.loadId = loadId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public long getRows() {
        return rows;
    }

    public void setRows(long rows) {
        this.rows = rows;
    }

    public long getExtractedRows() {
        return extractedRows;
    }

    public void setExtractedRows(long extractedRows) {
        this.extractedRows = extractedRows;
    }

    public long getExtractedMillis() {
        return extractedMillis;
    }

    public void setExtractedMillis(long extractedMillis) {
        this.extractedMillis = extractedMillis;
    }

    public long getTransferredRows() {
        return transferredRows;
    }

    public void setTransferredRows(long transferredRows) {
        this.transferredRows = transferredRows;
    }

    public long getTransferredMillis() {
        return transferredMillis;
    }

    public void setTransferredMillis(long transferredMillis) {
        this.transferredMillis = transferredMillis;
    }

    public long getLastTransferredBatchId() {
        return lastTransferredBatchId;
    }

    public void setLastTransferredBatchId(long lastTransferredBatchId) {
        this.lastTransferredBatchId = lastTransferredBatchId;
    }

    public long getLoadedRows() {
        return loadedRows;
    }

    public void setLoadedRows(long loadedRows) {
        this.loadedRows = loadedRows;
    }

    public long getLoadedMillis() {
        return loadedMillis;
    }

    public void setLoadedMillis(long loadedMillis) {
        this.loadedMillis = loadedMillis;
    }

    public long getLastLoadedBatchId() {
        return lastLoadedBatchId;
    }

    public void setLastLoadedBatchId(long lastLoadedBatchId) {
        this.lastLoadedBatchId = lastLoadedBatchId;
    }

    public long getNumRowsBulkLoaded() {
        return numRowsBulkLoaded;
    }

    public void setNumRowsBulkLoaded(long numRowsBulkLoaded) {
        this.numRowsBulkLoaded = numRowsBulkLoaded;
    }

    public Integer getExtractThreadId() {
        return extractThreadId;
    }

    public void setExtractThreadId(Integer extractThreadId) {
        this.extractThreadId = extractThreadId;
    }

    public Integer getLoadThreadId() {
        return loadThreadId;
    }

    public void setLoadThreadId(Integer loadThreadId) {
        this.loadThreadId = loadThreadId;
    }

    public Date getLoadedTime() {
        return loadedTime;
    }

    public void setLoadedTime(Date loadedTime) {
        this.loadedTime = loadedTime;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    /** The request this one was split from, or 0. */
    public long getParentRequestId() {
        return parentRequestId;
    }

    public void setParentRequestId(long parentRequestId) {
        this.parentRequestId = parentRequestId;
    }

    public TriggerRouter getTriggerRouter() {
        return triggerRouter;
    }

    public void setTriggerRouter(TriggerRouter triggerRouter) {
        this.triggerRouter = triggerRouter;
    }
}
