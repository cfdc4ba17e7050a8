/*
 * Holds the running totals and outcome of one compare as a mutable bean, keyed by compare id and
 * the source and target node ids, with an optional link to the request that started it. No
 * constructor is declared, so every field starts at its Java default of 0, false or null.
 */
package com.norsator.symmetric.console.model;

import java.util.Date;

/**
 * The progress of one compare between a source and a target node (table compare_status): how
 * many tables were requested and compared and whether it completed, was cancelled or failed.
 */
public class CompareStatus {

    private int compareId;
    private String sourceNodeId;
    private String targetNodeId;
    /**
     * Neither count is checked against the other, and tablesCompared can be set above
     * tablesRequested.
     */
    private int tablesRequested;
    private int tablesCompared;
    /**
     * completed, cancelled and errorFlag are set separately and can all be true at once.
     */
    private boolean completed;
    private boolean cancelled;
    private boolean errorFlag;
    private Date startTime;
    private Date endTime;
    /**
     * Unlike in CompareRequest, createTime and lastUpdateTime stay null until their setters run.
     */
    private Date createTime;
    private String lastUpdateBy;
    private Date lastUpdateTime;
    /**
     * Null until setCompareRequest is called. Setting it copies no ids into this status, so
     * compareId and the node ids must be set separately.
     */
    private CompareRequest compareRequest;

    public CompareRequest getCompareRequest() { return compareRequest; }
    public void setCompareRequest(CompareRequest compareRequest) { this.compareRequest = compareRequest; }

    public int getCompareId() { return compareId; }
    public void setCompareId(int compareId) { this.compareId = compareId; }
    public String getSourceNodeId() { return sourceNodeId; }
    public void setSourceNodeId(String sourceNodeId) { this.sourceNodeId = sourceNodeId; }
    public String getTargetNodeId() { return targetNodeId; }
    public void setTargetNodeId(String targetNodeId) { this.targetNodeId = targetNodeId; }
    public int getTablesRequested() { return tablesRequested; }
    public void setTablesRequested(int tablesRequested) { this.tablesRequested = tablesRequested; }
    public int getTablesCompared() { return tablesCompared; }
    public void setTablesCompared(int tablesCompared) { this.tablesCompared = tablesCompared; }
    public boolean isCompleted() { return completed; }
    public void setCompleted(boolean completed) { this.completed = completed; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
    public boolean isErrorFlag() { return errorFlag; }
    public void setErrorFlag(boolean errorFlag) { this.errorFlag = errorFlag; }
    public Date getStartTime() { return startTime; }
    public void setStartTime(Date startTime) { this.startTime = startTime; }
    public Date getEndTime() { return endTime; }
    public void setEndTime(Date endTime) { this.endTime = endTime; }
    public Date getCreateTime() { return createTime; }
    public void setCreateTime(Date createTime) { this.createTime = createTime; }
    public String getLastUpdateBy() { return lastUpdateBy; }
    public void setLastUpdateBy(String lastUpdateBy) { this.lastUpdateBy = lastUpdateBy; }
    public Date getLastUpdateTime() { return lastUpdateTime; }
    public void setLastUpdateTime(Date lastUpdateTime) { this.lastUpdateTime = lastUpdateTime; }
}
