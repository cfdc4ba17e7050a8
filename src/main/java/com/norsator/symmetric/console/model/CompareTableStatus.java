/*
 * Records, for one table in one compare step, how the two nodes' copies measured up: the names on
 * each side, row and chunk counts, per-phase timings, sizes and result flags. Most fields are
 * plain bean properties with no checks. The two id methods build display keys from sourceNodeId,
 * compareId and stepNumber, and four increment methods let a comparison loop count rows one at a
 * time. JavaBeans property names come from the getter and setter pairs, so renaming a pair changes
 * the name that any by-name filling uses.
 */
package com.norsator.symmetric.console.model;

import java.util.Date;

/**
 * The state of one table in a compare (table compare_table_status): the level it has reached
 * ("T" table, "C" chunk, "R" row, "F" fix), the status of that step (RQ, NE, SE, CO, FI, OK, CA),
 * row and chunk counts, timings and the result flags. Statistics files of both nodes fill it by
 * property name.
 */
public class CompareTableStatus {

    /**
     * compareId, sourceNodeId, targetNodeId and stepNumber together place this status within a
     * compare, but targetNodeId is left out of both id strings below.
     */
    private int compareId;
    private String sourceNodeId;
    private String targetNodeId;
    private int stepNumber;
    /**
     * level and status are free strings; nothing here checks them against the listed codes or
     * keeps them in step with each other.
     */
    private String level;
    private String status;
    /**
     * Source and target catalog, schema and table names are held separately, so the two sides may
     * differ; each is stored as given, nulls included.
     */
    private String sourceCatalogName;
    private String sourceSchemaName;
    private String sourceTableName;
    private String targetCatalogName;
    private String targetSchemaName;
    private String targetTableName;
    /**
     * Row counts are long values, which can go past 2,147,483,647, while the chunk counts and
     * repairRejectCount are int.
     */
    private long sourceRowCount;
    private long targetRowCount;
    /**
     * The four outcome counters are not tied to the source and target row counts. Matches plus
     * diffs plus extras plus missing need not equal either count, since nothing here computes
     * that.
     */
    private long rowMatchCount;
    private long rowDiffCount;
    private long rowExtraCount;
    private long rowMissingCount;
    private int chunkMatchCount;
    private int chunkDiffCount;
    /**
     * Stored as a single string that this class neither builds nor parses.
     */
    private String chunkDiffList;
    /**
     * repairRejectCount has no increment method, so only its setter changes it.
     */
    private int repairRejectCount;
    /**
     * Each timing field is a separate long that starts at 0 and is set only by its own setter.
     * Nothing here sums them or derives rowCompareMillis or chunkCompareMillis from the rest.
     */
    private long sourceRowCountMillis;
    private long targetRowCountMillis;
    private long sourceRowExtractMillis;
    private long targetRowExtractMillis;
    /**
     * The extract sizes are longs and, like the timings, stay 0 until set.
     */
    private long sourceRowExtractSize;
    private long targetRowExtractSize;
    private long sourceRowSortMillis;
    private long targetRowSortMillis;
    private long sourceRowFilterMillis;
    private long targetRowFilterMillis;
    private long sourceRowChecksumMillis;
    private long targetRowChecksumMillis;
    private long sourceTableChecksumMillis;
    private long targetTableChecksumMillis;
    private long sourceChunkMillis;
    private long targetChunkMillis;
    /**
     * Inflight counts are int, while their timings are long.
     */
    private int sourceInflightCount;
    private int targetInflightCount;
    private long sourceInflightMillis;
    private long targetInflightMillis;
    /**
     * chunkCompareMillis and rowCompareMillis have no source and target pair, unlike the timings
     * above.
     */
    private long chunkCompareMillis;
    private long rowCompareMillis;
    /**
     * The repair timings stay 0 unless their setters are called.
     */
    private long repairQueryMillis;
    private long repairLoadMillis;
    /**
     * matchFlag, ignoreFlag, errorFlag and repaired are independent. Setting errorFlag does not
     * clear matchFlag, and errorMessage can be set while errorFlag is false.
     */
    private boolean matchFlag;
    private boolean ignoreFlag;
    private boolean errorFlag;
    private boolean repaired;
    /**
     * Free text with no length limit in this class; it may be null.
     */
    private String errorMessage;
    /**
     * No constructor is declared, so startTime, endTime and lastUpdateTime stay null until set.
     */
    private Date startTime;
    private Date endTime;
    private Date lastUpdateTime;
    /**
     * Null unless setCompareRequest is called, and it carries no ids over into compareId or the
     * node fields.
     */
    private CompareRequest compareRequest;

    /**
     * The node and compare this status belongs to, e.g. "corp-000-12".
     */
    public String getNodeCompareId() {
        // Uses only the source node, so statuses with the same source and compare but different
        // targets share this key. A null sourceNodeId yields "null-12", because string
        // concatenation prints null that way.
        return sourceNodeId + "-" + compareId;
    }

    /**
     * The node, compare and step this status belongs to, e.g. "corp-000-12-3".
     */
    public String getNodeCompareIdStep() {
        // Appends stepNumber to the key above. Since stepNumber starts at 0, an unset step gives
        // "corp-000-12-0". Node ids may contain hyphens, so splitting this string back apart must
        // count hyphens from the end, not the start.
        return getNodeCompareId() + "-" + stepNumber;
    }

    /**
     * Each increment adds one to its own counter on top of whatever a setter left; for example,
     * setRowDiffCount(5) followed by incrementRowDiffCount() gives 6. None of these methods touch
     * the row counts, flags or lastUpdateTime.
     */
    public void incrementRowMatchCount() { rowMatchCount++; }
    public void incrementRowDiffCount() { rowDiffCount++; }
    public void incrementRowExtraCount() { rowExtraCount++; }
    public void incrementRowMissingCount() { rowMissingCount++; }

    public CompareRequest getCompareRequest() { return compareRequest; }
    public void setCompareRequest(CompareRequest compareRequest) { this.compareRequest = compareRequest; }

    /**
     * compareId is an int key, as in CompareRequest and CompareStatus, and the setter copies it
     * without checks.
     */
    public int getCompareId() { return compareId; }
    public void setCompareId(int compareId) { this.compareId = compareId; }
    public String getSourceNodeId() { return sourceNodeId; }
    public void setSourceNodeId(String sourceNodeId) { this.sourceNodeId = sourceNodeId; }
    public String getTargetNodeId() { return targetNodeId; }
    public void setTargetNodeId(String targetNodeId) { this.targetNodeId = targetNodeId; }
    public int getStepNumber() { return stepNumber; }
    public void setStepNumber(int stepNumber) { this.stepNumber = stepNumber; }
    public String getLevel() { return level; }
    public void setLevel(String level) { this.level = level; }
    /**
     * setStatus replaces the code without touching level, so moving to a new level means setting
     * both.
     */
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getSourceCatalogName() { return sourceCatalogName; }
    public void setSourceCatalogName(String sourceCatalogName) { this.sourceCatalogName = sourceCatalogName; }
    public String getSourceSchemaName() { return sourceSchemaName; }
    public void setSourceSchemaName(String sourceSchemaName) { this.sourceSchemaName = sourceSchemaName; }
    public String getSourceTableName() { return sourceTableName; }
    public void setSourceTableName(String sourceTableName) { this.sourceTableName = sourceTableName; }
    public String getTargetCatalogName() { return targetCatalogName; }
    public void setTargetCatalogName(String targetCatalogName) { this.targetCatalogName = targetCatalogName; }
    public String getTargetSchemaName() { return targetSchemaName; }
    public void setTargetSchemaName(String targetSchemaName) { this.targetSchemaName = targetSchemaName; }
    public String getTargetTableName() { return targetTableName; }
    public void setTargetTableName(String targetTableName) { this.targetTableName = targetTableName; }
    public long getSourceRowCount() { return sourceRowCount; }
    public void setSourceRowCount(long sourceRowCount) { this.sourceRowCount = sourceRowCount; }
    public long getTargetRowCount() { return targetRowCount; }
    public void setTargetRowCount(long targetRowCount) { this.targetRowCount = targetRowCount; }
    public long getRowMatchCount() { return rowMatchCount; }
    /**
     * Calling a counter's setter overwrites any increments made before it.
     */
    public void setRowMatchCount(long rowMatchCount) { this.rowMatchCount = rowMatchCount; }
    public long getRowDiffCount() { return rowDiffCount; }
    public void setRowDiffCount(long rowDiffCount) { this.rowDiffCount = rowDiffCount; }
    public long getRowExtraCount() { return rowExtraCount; }
    public void setRowExtraCount(long rowExtraCount) { this.rowExtraCount = rowExtraCount; }
    public long getRowMissingCount() { return rowMissingCount; }
    public void setRowMissingCount(long rowMissingCount) { this.rowMissingCount = rowMissingCount; }
    public int getChunkMatchCount() { return chunkMatchCount; }
    public void setChunkMatchCount(int chunkMatchCount) { this.chunkMatchCount = chunkMatchCount; }
    public int getChunkDiffCount() { return chunkDiffCount; }
    public void setChunkDiffCount(int chunkDiffCount) { this.chunkDiffCount = chunkDiffCount; }
    public String getChunkDiffList() { return chunkDiffList; }
    /**
     * The setter stores the list as given and does not update chunkDiffCount to match.
     */
    public void setChunkDiffList(String chunkDiffList) { this.chunkDiffList = chunkDiffList; }
    public int getRepairRejectCount() { return repairRejectCount; }
    public void setRepairRejectCount(int repairRejectCount) { this.repairRejectCount = repairRejectCount; }
    public long getSourceRowCountMillis() { return sourceRowCountMillis; }
    public void setSourceRowCountMillis(long sourceRowCountMillis) { this.sourceRowCountMillis = sourceRowCountMillis; }
    public long getTargetRowCountMillis() { return targetRowCountMillis; }
    public void setTargetRowCountMillis(long targetRowCountMillis) { this.targetRowCountMillis = targetRowCountMillis; }
    public long getSourceRowExtractMillis() { return sourceRowExtractMillis; }
    public void setSourceRowExtractMillis(long sourceRowExtractMillis) { this.sourceRowExtractMillis = sourceRowExtractMillis; }
    public long getTargetRowExtractMillis() { return targetRowExtractMillis; }
    public void setTargetRowExtractMillis(long targetRowExtractMillis) { this.targetRowExtractMillis = targetRowExtractMillis; }
    public long getSourceRowExtractSize() { return sourceRowExtractSize; }
    public void setSourceRowExtractSize(long sourceRowExtractSize) { this.sourceRowExtractSize = sourceRowExtractSize; }
    public long getTargetRowExtractSize() { return targetRowExtractSize; }
    public void setTargetRowExtractSize(long targetRowExtractSize) { this.targetRowExtractSize = targetRowExtractSize; }
    public long getSourceRowSortMillis() { return sourceRowSortMillis; }
    public void setSourceRowSortMillis(long sourceRowSortMillis) { this.sourceRowSortMillis = sourceRowSortMillis; }
    public long getTargetRowSortMillis() { return targetRowSortMillis; }
    public void setTargetRowSortMillis(long targetRowSortMillis) { this.targetRowSortMillis = targetRowSortMillis; }
    public long getSourceRowFilterMillis() { return sourceRowFilterMillis; }
    public void setSourceRowFilterMillis(long sourceRowFilterMillis) { this.sourceRowFilterMillis = sourceRowFilterMillis; }
    public long getTargetRowFilterMillis() { return targetRowFilterMillis; }
    public void setTargetRowFilterMillis(long targetRowFilterMillis) { this.targetRowFilterMillis = targetRowFilterMillis; }
    public long getSourceRowChecksumMillis() { return sourceRowChecksumMillis; }
    public void setSourceRowChecksumMillis(long sourceRowChecksumMillis) { this.sourceRowChecksumMillis = sourceRowChecksumMillis; }
    public long getTargetRowChecksumMillis() { return targetRowChecksumMillis; }
    public void setTargetRowChecksumMillis(long targetRowChecksumMillis) { this.targetRowChecksumMillis = targetRowChecksumMillis; }
    public long getSourceTableChecksumMillis() { return sourceTableChecksumMillis; }
    public void setSourceTableChecksumMillis(long sourceTableChecksumMillis) { this.sourceTableChecksumMillis = sourceTableChecksumMillis; }
    public long getTargetTableChecksumMillis() { return targetTableChecksumMillis; }
    public void setTargetTableChecksumMillis(long targetTableChecksumMillis) { this.targetTableChecksumMillis = targetTableChecksumMillis; }
    public long getSourceChunkMillis() { return sourceChunkMillis; }
    public void setSourceChunkMillis(long sourceChunkMillis) { this.sourceChunkMillis = sourceChunkMillis; }
    public long getTargetChunkMillis() { return targetChunkMillis; }
    public void setTargetChunkMillis(long targetChunkMillis) { this.targetChunkMillis = targetChunkMillis; }
    public int getSourceInflightCount() { return sourceInflightCount; }
    public void setSourceInflightCount(int sourceInflightCount) { this.sourceInflightCount = sourceInflightCount; }
    public int getTargetInflightCount() { return targetInflightCount; }
    public void setTargetInflightCount(int targetInflightCount) { this.targetInflightCount = targetInflightCount; }
    public long getSourceInflightMillis() { return sourceInflightMillis; }
    public void setSourceInflightMillis(long sourceInflightMillis) { this.sourceInflightMillis = sourceInflightMillis; }
    public long getTargetInflightMillis() { return targetInflightMillis; }
    public void setTargetInflightMillis(long targetInflightMillis) { this.targetInflightMillis = targetInflightMillis; }
    public long getChunkCompareMillis() { return chunkCompareMillis; }
    public void setChunkCompareMillis(long chunkCompareMillis) { this.chunkCompareMillis = chunkCompareMillis; }
    public long getRowCompareMillis() { return rowCompareMillis; }
    public void setRowCompareMillis(long rowCompareMillis) { this.rowCompareMillis = rowCompareMillis; }
    public long getRepairQueryMillis() { return repairQueryMillis; }
    public void setRepairQueryMillis(long repairQueryMillis) { this.repairQueryMillis = repairQueryMillis; }
    public long getRepairLoadMillis() { return repairLoadMillis; }
    public void setRepairLoadMillis(long repairLoadMillis) { this.repairLoadMillis = repairLoadMillis; }
    public boolean isMatchFlag() { return matchFlag; }
    public void setMatchFlag(boolean matchFlag) { this.matchFlag = matchFlag; }
    public boolean isIgnoreFlag() { return ignoreFlag; }
    public void setIgnoreFlag(boolean ignoreFlag) { this.ignoreFlag = ignoreFlag; }
    public boolean isErrorFlag() { return errorFlag; }
    public void setErrorFlag(boolean errorFlag) { this.errorFlag = errorFlag; }
    public boolean isRepaired() { return repaired; }
    /**
     * Setting repaired changes neither matchFlag nor the row counters.
     */
    public void setRepaired(boolean repaired) { this.repaired = repaired; }
    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
    public Date getStartTime() { return startTime; }
    public void setStartTime(Date startTime) { this.startTime = startTime; }
    public Date getEndTime() { return endTime; }
    public void setEndTime(Date endTime) { this.endTime = endTime; }
    /**
     * No method here refreshes lastUpdateTime when another field changes, so callers must set it
     * themselves.
     */
    public Date getLastUpdateTime() { return lastUpdateTime; }
    public void setLastUpdateTime(Date lastUpdateTime) { this.lastUpdateTime = lastUpdateTime; }
}
