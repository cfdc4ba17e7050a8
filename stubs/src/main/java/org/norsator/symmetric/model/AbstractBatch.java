// Stand-in for the host engine's data type: what outgoing and incoming batches share, as stored in the outgoing_batch and incoming_batch tables
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class AbstractBatch implements Serializable {

    private static final long serialVersionUID = 1L;

    // Load outcome counts, and the rows per table and files per directory of the batch.
    protected long conflictWinCount;
    protected long conflictLoseCount;
    protected long fallbackInsertCount;
    protected long fallbackUpdateCount;
    protected long missingDeleteCount;
    protected long skipCount;
    protected int tableExtractedCount;
    protected int tableLoadedCount;
    protected Map<String, Integer> tableCounts = new LinkedHashMap<String, Integer>();
    protected Map<String, Integer> fileCounts = new LinkedHashMap<String, Integer>();

    protected long batchId = -1;
    protected String nodeId;
    protected String channelId;
    protected Status status;
    protected boolean errorFlag;
    protected boolean loadFlag;
    protected boolean commonFlag;
    protected boolean bulkLoaderFlag;
    protected long loadId = -1;
    protected long byteCount;
    protected long extractCount;
    protected long sentCount;
    protected long loadCount;
    protected long ignoreCount;
    protected long ignoreRowCount;
    protected long processedRowCount;
    protected long dataRowCount;
    protected long dataInsertRowCount;
    protected long dataUpdateRowCount;
    protected long dataDeleteRowCount;
    protected long otherRowCount;
    protected long reloadRowCount;
    protected long extractRowCount;
    protected long extractInsertRowCount;
    protected long extractUpdateRowCount;
    protected long extractDeleteRowCount;
    protected long loadRowCount;
    protected long loadInsertRowCount;
    protected long loadUpdateRowCount;
    protected long loadDeleteRowCount;
    protected long routerMillis;
    protected long extractMillis;
    protected long transformExtractMillis;
    protected long networkMillis;
    protected long filterMillis;
    protected long loadMillis;
    protected long transformLoadMillis;
    protected long failedDataId;
    protected long failedLineNumber;
    protected int sqlCode;
    protected String sqlState;
    protected String sqlMessage;
    protected String summary;
    protected String lastUpdatedHostName;
    protected Date lastUpdatedTime;
    protected Date createTime;
    protected String createBy;

    /** A batch's status: OK, error, loading, sending, queried, new, ignored, request, and XX (unknown). */
    public enum Status {
        OK("Ok"), ER("Error"), RQ("Request"), NE("New"), QY("Querying"), SE("Sending"), LD("Loading"), RT("Routing"),
        IG("Ignored"), RS("Resend"), XX("Unknown");

        private final String description;

        Status(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /** nodeId-batchId, the name by which logs and screens show a batch. */
    public String getNodeBatchId() {
        return nodeId + "-" + batchId;
    }

    /** The folder part under which the batch's staged file lies: "common" for batches shared by nodes, else the node id. */
    public String getStagedLocation() {
        return commonFlag ? "common" : nodeId;
    }

    public void setStatusFromString(String status) {
        try {
            this.status = Status.valueOf(status);
        } catch (IllegalArgumentException | NullPointerException e) {
            this.status = Status.XX;
        }
    }

    public void incrementExtractCount() {
        extractCount++;
    }

    public void incrementSentCount() {
        sentCount++;
    }

    public void incrementLoadCount() {
        loadCount++;
    }

    public long getBatchId() {
        return batchId;
    }

    public void setBatchId(long batchId) {
        this.batchId = batchId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public boolean isErrorFlag() {
        return errorFlag;
    }

    public void setErrorFlag(boolean errorFlag) {
        this.errorFlag = errorFlag;
    }

    public boolean isLoadFlag() {
        return loadFlag;
    }

    public void setLoadFlag(boolean loadFlag) {
        this.loadFlag = loadFlag;
    }

    public boolean isCommonFlag() {
        return commonFlag;
    }

    public void setCommonFlag(boolean commonFlag) {
        this.commonFlag = commonFlag;
    }

    public boolean isBulkLoaderFlag() {
        return bulkLoaderFlag;
    }

    public void setBulkLoaderFlag(boolean bulkLoaderFlag) {
        this.bulkLoaderFlag = bulkLoaderFlag;
    }

    public long getLoadId() {
        return loadId;
    }

    public void setLoadId(long loadId) {
        this.loadId = loadId;
    }

    public long getByteCount() {
        return byteCount;
    }

    public void setByteCount(long byteCount) {
        this.byteCount = byteCount;
    }

    public long getExtractCount() {
        return extractCount;
    }

    public void setExtractCount(long extractCount) {
        this.extractCount = extractCount;
    }

    public long getSentCount() {
        return sentCount;
    }

    public void setSentCount(long sentCount) {
        this.sentCount = sentCount;
    }

    public long getLoadCount() {
        return loadCount;
    }

    public void setLoadCount(long loadCount) {
        this.loadCount = loadCount;
    }

    public long getIgnoreCount() {
        return ignoreCount;
    }

    public void setIgnoreCount(long ignoreCount) {
        this.ignoreCount = ignoreCount;
    }

    public long getIgnoreRowCount() {
        return ignoreRowCount;
    }

    public void setIgnoreRowCount(long ignoreRowCount) {
        this.ignoreRowCount = ignoreRowCount;
    }

    public long getProcessedRowCount() {
        return processedRowCount;
    }

    public void setProcessedRowCount(long processedRowCount) {
        this.processedRowCount = processedRowCount;
    }

    public long getDataRowCount() {
        return dataRowCount;
    }

    public void setDataRowCount(long dataRowCount) {
        this.dataRowCount = dataRowCount;
    }

    public long getDataInsertRowCount() {
        return dataInsertRowCount;
    }

    public void setDataInsertRowCount(long dataInsertRowCount) {
        this.dataInsertRowCount = dataInsertRowCount;
    }

    public long getDataUpdateRowCount() {
        return dataUpdateRowCount;
    }

    public void setDataUpdateRowCount(long dataUpdateRowCount) {
        this.dataUpdateRowCount = dataUpdateRowCount;
    }

    public long getDataDeleteRowCount() {
        return dataDeleteRowCount;
    }

    public void setDataDeleteRowCount(long dataDeleteRowCount) {
        this.dataDeleteRowCount = dataDeleteRowCount;
    }

    public long getOtherRowCount() {
        return otherRowCount;
    }

    public void setOtherRowCount(long otherRowCount) {
        this.otherRowCount = otherRowCount;
    }

    public long getReloadRowCount() {
        return reloadRowCount;
    }

    public void setReloadRowCount(long reloadRowCount) {
        this.reloadRowCount = reloadRowCount;
    }

    public long getExtractRowCount() {
        return extractRowCount;
    }

    public void setExtractRowCount(long extractRowCount) {
        this.extractRowCount = extractRowCount;
    }

    public long getExtractInsertRowCount() {
        return extractInsertRowCount;
    }

    public void setExtractInsertRowCount(long extractInsertRowCount) {
        this.extractInsertRowCount = extractInsertRowCount;
    }

    public long getExtractUpdateRowCount() {
        return extractUpdateRowCount;
    }

    public void setExtractUpdateRowCount(long extractUpdateRowCount) {
        this.extractUpdateRowCount = extractUpdateRowCount;
    }

    public long getExtractDeleteRowCount() {
        return extractDeleteRowCount;
    }

    public void setExtractDeleteRowCount(long extractDeleteRowCount) {
        this.extractDeleteRowCount = extractDeleteRowCount;
    }

    public long getLoadRowCount() {
        return loadRowCount;
    }

    public void setLoadRowCount(long loadRowCount) {
        this.loadRowCount = loadRowCount;
    }

    public long getLoadInsertRowCount() {
        return loadInsertRowCount;
    }

    public void setLoadInsertRowCount(long loadInsertRowCount) {
        this.loadInsertRowCount = loadInsertRowCount;
    }

    public long getLoadUpdateRowCount() {
        return loadUpdateRowCount;
    }

    public void setLoadUpdateRowCount(long loadUpdateRowCount) {
        this.loadUpdateRowCount = loadUpdateRowCount;
    }

    public long getLoadDeleteRowCount() {
        return loadDeleteRowCount;
    }

    public void setLoadDeleteRowCount(long loadDeleteRowCount) {
        this.loadDeleteRowCount = loadDeleteRowCount;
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

    public long getTransformExtractMillis() {
        return transformExtractMillis;
    }

    public void setTransformExtractMillis(long transformExtractMillis) {
        this.transformExtractMillis = transformExtractMillis;
    }

    public long getNetworkMillis() {
        return networkMillis;
    }

    public void setNetworkMillis(long networkMillis) {
        this.networkMillis = networkMillis;
    }

    public long getFilterMillis() {
        return filterMillis;
    }

    public void setFilterMillis(long filterMillis) {
        this.filterMillis = filterMillis;
    }

    public long getLoadMillis() {
        return loadMillis;
    }

    public void setLoadMillis(long loadMillis) {
        this.loadMillis = loadMillis;
    }

    public long getTransformLoadMillis() {
        return transformLoadMillis;
    }

    public void setTransformLoadMillis(long transformLoadMillis) {
        this.transformLoadMillis = transformLoadMillis;
    }

    public long getFailedDataId() {
        return failedDataId;
    }

    public void setFailedDataId(long failedDataId) {
        this.failedDataId = failedDataId;
    }

    public long getFailedLineNumber() {
        return failedLineNumber;
    }

    public void setFailedLineNumber(long failedLineNumber) {
        this.failedLineNumber = failedLineNumber;
    }

    public int getSqlCode() {
        return sqlCode;
    }

    public void setSqlCode(int sqlCode) {
        this.sqlCode = sqlCode;
    }

    public String getSqlState() {
        return sqlState;
    }

    public void setSqlState(String sqlState) {
        this.sqlState = sqlState;
    }

    public String getSqlMessage() {
        return sqlMessage;
    }

    public void setSqlMessage(String sqlMessage) {
        this.sqlMessage = sqlMessage;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getLastUpdatedHostName() {
        return lastUpdatedHostName;
    }

    public void setLastUpdatedHostName(String lastUpdatedHostName) {
        this.lastUpdatedHostName = lastUpdatedHostName;
    }

    public Date getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public void setLastUpdatedTime(Date lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getCreateBy() {
        return createBy;
    }

    public void setCreateBy(String createBy) {
        this.createBy = createBy;
    }

    public long getConflictWinCount() {
        return conflictWinCount;
    }

    public void setConflictWinCount(long conflictWinCount) {
        this.conflictWinCount = conflictWinCount;
    }

    public long getConflictLoseCount() {
        return conflictLoseCount;
    }

    public void setConflictLoseCount(long conflictLoseCount) {
        this.conflictLoseCount = conflictLoseCount;
    }

    public long getFallbackInsertCount() {
        return fallbackInsertCount;
    }

    public void setFallbackInsertCount(long fallbackInsertCount) {
        this.fallbackInsertCount = fallbackInsertCount;
    }

    public long getFallbackUpdateCount() {
        return fallbackUpdateCount;
    }

    public void setFallbackUpdateCount(long fallbackUpdateCount) {
        this.fallbackUpdateCount = fallbackUpdateCount;
    }

    public long getMissingDeleteCount() {
        return missingDeleteCount;
    }

    public void setMissingDeleteCount(long missingDeleteCount) {
        this.missingDeleteCount = missingDeleteCount;
    }

    public long getSkipCount() {
        return skipCount;
    }

    public void setSkipCount(long skipCount) {
        this.skipCount = skipCount;
    }

    public int getTableExtractedCount() {
        return tableExtractedCount;
    }

    public void setTableExtractedCount(int tableExtractedCount) {
        this.tableExtractedCount = tableExtractedCount;
    }

    public int getTableLoadedCount() {
        return tableLoadedCount;
    }

    public void setTableLoadedCount(int tableLoadedCount) {
        this.tableLoadedCount = tableLoadedCount;
    }

    public Map<String, Integer> getTableCounts() {
        return tableCounts;
    }

    public void setTableCounts(Map<String, Integer> tableCounts) {
        this.tableCounts = tableCounts;
    }

    public Map<String, Integer> getFileCounts() {
        return fileCounts;
    }

    public void setFileCounts(Map<String, Integer> fileCounts) {
        this.fileCounts = fileCounts;
    }
}
