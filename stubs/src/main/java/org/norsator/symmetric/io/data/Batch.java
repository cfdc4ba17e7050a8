// Stand-in for the host engine's data pipeline: the batch header a reader hands to a writer (id, channel, nodes, encoding, statistics).
package org.norsator.symmetric.io.data;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.util.Statistics;

/**
 * Carries a batch's header fields with plain getters and setters. The node at the other end (the
 * source node for LOAD batches, otherwise the target node) names both the staged location, unless
 * the batch is common, and the node-batch id that toString prints. Only the full constructor sets
 * the start time.
 */
public class Batch {

    public enum BatchType {
        EXTRACT, LOAD
    }

    public static final long UNKNOWN_BATCH_ID = -9999;

    protected long batchId = UNKNOWN_BATCH_ID;
    protected String sourceNodeId;
    protected String targetNodeId;
    protected boolean initialLoad;
    protected String channelId;
    protected BinaryEncoding binaryEncoding;
    protected BatchType batchType;
    protected boolean ignored = false;
    protected boolean common = false;
    protected boolean complete = false;
    protected boolean bulkLoaderFlag = false;
    protected Date startTime;
    protected Statistics statistics;

    public Batch() {
    }

    public Batch(BatchType batchType, long batchId, String channelId, BinaryEncoding binaryEncoding,
            String sourceNodeId, String targetNodeId, boolean common) {
        this.batchType = batchType;
        this.batchId = batchId;
        this.channelId = channelId;
        this.sourceNodeId = sourceNodeId;
        this.targetNodeId = targetNodeId;
        this.binaryEncoding = binaryEncoding;
        this.common = common;
        this.startTime = new Date();
    }

    public static String getStagedLocation(boolean common, String nodeId) {
        return common ? "common" : StringUtils.defaultIfBlank(nodeId, "unknown");
    }

    /** Where the batch's staged file lives below its category: "common", or the node at the other end. */
    public String getStagedLocation() {
        return getStagedLocation(common, batchType == BatchType.LOAD ? sourceNodeId : targetNodeId);
    }

    public String getNodeBatchId() {
        String nodeId = batchType == BatchType.LOAD ? sourceNodeId : targetNodeId;
        return nodeId + "-" + batchId;
    }

    public long getBatchId() {
        return batchId;
    }

    public void setBatchId(long batchId) {
        this.batchId = batchId;
    }

    public String getSourceNodeId() {
        return sourceNodeId;
    }

    public void setSourceNodeId(String sourceNodeId) {
        this.sourceNodeId = sourceNodeId;
    }

    public String getTargetNodeId() {
        return targetNodeId;
    }

    public void setTargetNodeId(String targetNodeId) {
        this.targetNodeId = targetNodeId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public BinaryEncoding getBinaryEncoding() {
        return binaryEncoding;
    }

    public void setBinaryEncoding(BinaryEncoding binaryEncoding) {
        this.binaryEncoding = binaryEncoding;
    }

    public BatchType getBatchType() {
        return batchType;
    }

    public void setBatchType(BatchType batchType) {
        this.batchType = batchType;
    }

    public boolean isInitialLoad() {
        return initialLoad;
    }

    public void setInitialLoad(boolean initialLoad) {
        this.initialLoad = initialLoad;
    }

    public boolean isIgnored() {
        return ignored;
    }

    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }

    public boolean isCommon() {
        return common;
    }

    public void setCommon(boolean common) {
        this.common = common;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public boolean isBulkLoaderFlag() {
        return bulkLoaderFlag;
    }

    public void setBulkLoaderFlag(boolean bulkLoaderFlag) {
        this.bulkLoaderFlag = bulkLoaderFlag;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Statistics getStatistics() {
        return statistics;
    }

    public void setStatistics(Statistics statistics) {
        this.statistics = statistics;
    }

    @Override
    public String toString() {
        return "batch " + getNodeBatchId();
    }
}
