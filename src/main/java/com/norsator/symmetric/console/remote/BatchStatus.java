/*
 * Carries the progress of one batch for status reports: its node and batch id, a status string,
 * rows and milliseconds processed, an optional SQL message and a last-updated time. Every
 * constructor that takes values stamps lastUpdated with the current time. The no-argument
 * constructor leaves all fields at their defaults, to be filled through the setters.
 */
package com.norsator.symmetric.console.remote;

import java.util.Date;

public class BatchStatus {

    private String nodeId;
    private long batchId;
    private String status;
    private long processedRowCount;
    private long processedMillis;
    private String sqlMessage;
    private Date lastUpdated;

    public BatchStatus() {
    }

    /**
     * Delegates with a null SQL message. nodeId stays null here and in the five-argument form, so
     * it must be set later for getId to include it.
     */
    public BatchStatus(long batchId, String status, long processedRowCount, long processedMillis) {
        this(batchId, status, processedRowCount, processedMillis, null);
    }

    public BatchStatus(long batchId,
            String status,
            long processedRowCount,
            long processedMillis,
            String sqlMessage) {
        this.batchId = batchId;
        this.status = status;
        this.processedRowCount = processedRowCount;
        this.processedMillis = processedMillis;
        this.sqlMessage = sqlMessage;
        this.lastUpdated = new Date();
    }

    public BatchStatus(long batchId,
            String nodeId,
            String status,
            long processedRowCount,
            long processedMillis,
            String sqlMessage) {
        this.batchId = batchId;;
        this.nodeId = nodeId;
        this.status = status;
        this.processedRowCount = processedRowCount;
        this.processedMillis = processedMillis;
        this.sqlMessage = sqlMessage;
        this.lastUpdated = new Date();
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * Boxes the primitive field. setBatchId unboxes, so passing null there throws
     * NullPointerException.
     */
    public Long getBatchId() {
        return batchId;
    }

    public void setBatchId(Long batchId) {
        this.batchId = batchId;
    }

    /**
     * Joins node and batch id with a hyphen, so node "a1" and batch 42 give "a1-42". An unset
     * nodeId yields "null-42".
     */
    public String getId() {
        return nodeId + "-" + batchId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getProcessedRowCount() {
        return processedRowCount;
    }

    public void setProcessedRowCount(long processedRowCount) {
        this.processedRowCount = processedRowCount;
    }

    public String getSqlMessage() {
        return sqlMessage;
    }

    public void setSqlMessage(String sqlMessage) {
        this.sqlMessage = sqlMessage;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public long getProcessedMillis() {
        return processedMillis;
    }

    public void setProcessedMillis(long processedMillis) {
        this.processedMillis = processedMillis;
    }
}
