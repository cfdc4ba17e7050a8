/*
 * Holds one compare request as a mutable bean: the node pair, the trigger and router it targets,
 * the option flags, the numeric scales, and the processed, completed and cancelled state. Only the
 * constructor sets anything on its own. Every other field changes only through its setter, with no
 * checks, so callers keep the values consistent.
 */
package com.norsator.symmetric.console.model;

import java.util.Date;

/**
 * A request to compare (and optionally repair) one table, or all tables ("ALL"), between a source
 * and a target node (table compare_request). Requests of one source/target pair are grouped under
 * one compare id when they are processed.
 */
public class CompareRequest {

    /**
     * Stays 0 until setCompareId is called, since nothing in this class assigns an id.
     */
    private int compareId;
    private String sourceNodeId;
    private String targetNodeId;
    /**
     * triggerId and routerId are stored as given, and nothing here checks that they belong
     * together.
     */
    private String triggerId;
    private String routerId;
    /**
     * Null unless set, and this class never compares it with the current time.
     */
    private Date notBefore;
    /**
     * Every option flag below starts false and none implies another; for example, setting
     * useRepair leaves useRowLevel as it was.
     */
    private boolean useRowLevel;
    private boolean useChunking;
    private boolean useInflight;
    private boolean useRepair;
    private boolean useScript;
    private boolean useTableChecksum;
    private boolean excludeSurrogate;
    /**
     * The constructor sets this to "CRC32", and the setter takes any string, null included.
     */
    private String checksumAlgorithm;
    /**
     * The three scales start at 0, and their setters accept any int, negatives included.
     */
    private int decimalScale;
    private int realScale;
    private int timestampScale;
    /**
     * These three state flags are independent booleans, so nothing here stops completed and
     * cancelled from both being true.
     */
    private boolean processed;
    private boolean completed;
    private boolean cancelled;
    private Date createTime;
    private String lastUpdateBy;
    private Date lastUpdateTime;

    public CompareRequest() {
        // Both time fields get the same Date object, so until a setter replaces one, calling
        // setTime on the value from getCreateTime also changes what getLastUpdateTime returns.
        this.createTime = new Date();
        this.lastUpdateTime = this.createTime;
        this.checksumAlgorithm = "CRC32";
    }

    public int getCompareId() { return compareId; }
    public void setCompareId(int compareId) { this.compareId = compareId; }
    public String getSourceNodeId() { return sourceNodeId; }
    public void setSourceNodeId(String sourceNodeId) { this.sourceNodeId = sourceNodeId; }
    public String getTargetNodeId() { return targetNodeId; }
    public void setTargetNodeId(String targetNodeId) { this.targetNodeId = targetNodeId; }
    public String getTriggerId() { return triggerId; }
    public void setTriggerId(String triggerId) { this.triggerId = triggerId; }
    public String getRouterId() { return routerId; }
    public void setRouterId(String routerId) { this.routerId = routerId; }
    public Date getNotBefore() { return notBefore; }
    public void setNotBefore(Date notBefore) { this.notBefore = notBefore; }
    public boolean isUseRowLevel() { return useRowLevel; }
    public void setUseRowLevel(boolean useRowLevel) { this.useRowLevel = useRowLevel; }
    public boolean isUseChunking() { return useChunking; }
    public void setUseChunking(boolean useChunking) { this.useChunking = useChunking; }
    public boolean isUseInflight() { return useInflight; }
    public void setUseInflight(boolean useInflight) { this.useInflight = useInflight; }
    public boolean isUseRepair() { return useRepair; }
    public void setUseRepair(boolean useRepair) { this.useRepair = useRepair; }
    public boolean isUseScript() { return useScript; }
    public void setUseScript(boolean useScript) { this.useScript = useScript; }
    public boolean isUseTableChecksum() { return useTableChecksum; }
    public void setUseTableChecksum(boolean useTableChecksum) { this.useTableChecksum = useTableChecksum; }
    public boolean isExcludeSurrogate() { return excludeSurrogate; }
    public void setExcludeSurrogate(boolean excludeSurrogate) { this.excludeSurrogate = excludeSurrogate; }
    public String getChecksumAlgorithm() { return checksumAlgorithm; }
    public void setChecksumAlgorithm(String checksumAlgorithm) { this.checksumAlgorithm = checksumAlgorithm; }
    public int getDecimalScale() { return decimalScale; }
    public void setDecimalScale(int decimalScale) { this.decimalScale = decimalScale; }
    public int getRealScale() { return realScale; }
    public void setRealScale(int realScale) { this.realScale = realScale; }
    public int getTimestampScale() { return timestampScale; }
    public void setTimestampScale(int timestampScale) { this.timestampScale = timestampScale; }
    public boolean isProcessed() { return processed; }
    public void setProcessed(boolean processed) { this.processed = processed; }
    public boolean isCompleted() { return completed; }
    public void setCompleted(boolean completed) { this.completed = completed; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
    public Date getCreateTime() { return createTime; }
    public void setCreateTime(Date createTime) { this.createTime = createTime; }
    public String getLastUpdateBy() { return lastUpdateBy; }
    /**
     * No setter touches lastUpdateBy or lastUpdateTime, so a caller that changes a field must set
     * these itself.
     */
    public void setLastUpdateBy(String lastUpdateBy) { this.lastUpdateBy = lastUpdateBy; }
    public Date getLastUpdateTime() { return lastUpdateTime; }
    public void setLastUpdateTime(Date lastUpdateTime) { this.lastUpdateTime = lastUpdateTime; }
}
