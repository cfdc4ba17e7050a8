// Stand-in for the host engine's data type: the progress of one load, as stored in the table_reload_status table
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Date;

public class TableReloadStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    protected int loadId;
    protected String sourceNodeId;
    protected String targetNodeId;
    protected boolean fullLoad;
    protected boolean completed;
    protected boolean cancelled;
    protected boolean errorFlag;
    protected long startDataBatchId;
    protected long endDataBatchId;
    protected long setupBatchCount;
    protected long dataBatchCount;
    protected long finalizeBatchCount;
    protected long setupBatchLoaded;
    protected long dataBatchLoaded;
    protected long finalizeBatchLoaded;
    protected long tableCount;
    protected long rowsCount;
    protected long rowsLoaded;
    protected long numBatchesBulkLoaded;
    protected long numRowsBulkLoaded;
    protected int sqlCode;
    protected String sqlState;
    protected String sqlMessage;
    protected Date startTime;
    protected Date endTime;
    protected Date lastUpdateTime;
    protected String lastUpdatedBy;

    public TableReloadStatus() {
    }

    public long getTotalBatchCount() {
        return setupBatchCount + dataBatchCount + finalizeBatchCount;
    }

    public long getTotalBatchLoaded() {
        return setupBatchLoaded + dataBatchLoaded + finalizeBatchLoaded;
    }

    public int getLoadId() {
        return loadId;
    }

    public void setLoadId(int loadId) {
        this.loadId = loadId;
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

    public boolean isFullLoad() {
        return fullLoad;
    }

    public void setFullLoad(boolean fullLoad) {
        this.fullLoad = fullLoad;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isErrorFlag() {
        return errorFlag;
    }

    public void setErrorFlag(boolean errorFlag) {
        this.errorFlag = errorFlag;
    }

    public long getStartDataBatchId() {
        return startDataBatchId;
    }

    public void setStartDataBatchId(long startDataBatchId) {
        this.startDataBatchId = startDataBatchId;
    }

    public long getEndDataBatchId() {
        return endDataBatchId;
    }

    public void setEndDataBatchId(long endDataBatchId) {
        this.endDataBatchId = endDataBatchId;
    }

    public long getSetupBatchCount() {
        return setupBatchCount;
    }

    public void setSetupBatchCount(long setupBatchCount) {
        this.setupBatchCount = setupBatchCount;
    }

    public long getDataBatchCount() {
        return dataBatchCount;
    }

    public void setDataBatchCount(long dataBatchCount) {
        this.dataBatchCount = dataBatchCount;
    }

    public long getFinalizeBatchCount() {
        return finalizeBatchCount;
    }

    public void setFinalizeBatchCount(long finalizeBatchCount) {
        this.finalizeBatchCount = finalizeBatchCount;
    }

    public long getSetupBatchLoaded() {
        return setupBatchLoaded;
    }

    public void setSetupBatchLoaded(long setupBatchLoaded) {
        this.setupBatchLoaded = setupBatchLoaded;
    }

    public long getDataBatchLoaded() {
        return dataBatchLoaded;
    }

    public void setDataBatchLoaded(long dataBatchLoaded) {
        this.dataBatchLoaded = dataBatchLoaded;
    }

    public long getFinalizeBatchLoaded() {
        return finalizeBatchLoaded;
    }

    public void setFinalizeBatchLoaded(long finalizeBatchLoaded) {
        this.finalizeBatchLoaded = finalizeBatchLoaded;
    }

    public long getTableCount() {
        return tableCount;
    }

    public void setTableCount(long tableCount) {
        this.tableCount = tableCount;
    }

    public long getRowsCount() {
        return rowsCount;
    }

    public void setRowsCount(long rowsCount) {
        this.rowsCount = rowsCount;
    }

    public long getRowsLoaded() {
        return rowsLoaded;
    }

    public void setRowsLoaded(long rowsLoaded) {
        this.rowsLoaded = rowsLoaded;
    }

    public long getNumBatchesBulkLoaded() {
        return numBatchesBulkLoaded;
    }

    public void setNumBatchesBulkLoaded(long numBatchesBulkLoaded) {
        this.numBatchesBulkLoaded = numBatchesBulkLoaded;
    }

    public long getNumRowsBulkLoaded() {
        return numRowsBulkLoaded;
    }

    public void setNumRowsBulkLoaded(long numRowsBulkLoaded) {
        this.numRowsBulkLoaded = numRowsBulkLoaded;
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

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getLastUpdatedBy() {
        return lastUpdatedBy;
    }

    public void setLastUpdatedBy(String lastUpdatedBy) {
        this.lastUpdatedBy = lastUpdatedBy;
    }
}
