// Stand-in for the host engine's data type: a request to (re)load tables from one node to another, as stored in the table_reload_request table
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class TableReloadRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String sourceNodeId;
    protected String targetNodeId;
    protected String triggerId;
    protected String routerId;
    protected String channelId;
    protected long loadId;
    protected String reloadSelect;
    protected String beforeCustomSql;
    protected boolean createTable;
    protected boolean deleteFirst;
    protected boolean processed;
    protected long setupBatchCount;
    protected Date createTime;
    protected String lastUpdateBy;
    protected Date lastUpdateTime;

    public static final String ALL = "ALL";

    public TableReloadRequest() {
    }

    /** A request for all tables (trigger and router "ALL") rather than one table. */
    public boolean isFullLoadRequest() {
        return ALL.equalsIgnoreCase(triggerId) && ALL.equalsIgnoreCase(routerId);
    }

    public boolean hasSetupBatches() {
        return setupBatchCount > 0 || createTable || deleteFirst || (beforeCustomSql != null && !beforeCustomSql.isEmpty());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TableReloadRequest)) {
            return false;
        }
        TableReloadRequest other = (TableReloadRequest) o;
        return Objects.equals(sourceNodeId, other.sourceNodeId) && Objects.equals(targetNodeId, other.targetNodeId)
                && Objects.equals(triggerId, other.triggerId) && Objects.equals(routerId, other.routerId)
                && Objects.equals(createTime, other.createTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceNodeId, targetNodeId, triggerId, routerId, createTime);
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

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public long getLoadId() {
        return loadId;
    }

    public void setLoadId(long loadId) {
        this.loadId = loadId;
    }

    public String getReloadSelect() {
        return reloadSelect;
    }

    public void setReloadSelect(String reloadSelect) {
        this.reloadSelect = reloadSelect;
    }

    public String getBeforeCustomSql() {
        return beforeCustomSql;
    }

    public void setBeforeCustomSql(String beforeCustomSql) {
        this.beforeCustomSql = beforeCustomSql;
    }

    public boolean isCreateTable() {
        return createTable;
    }

    public void setCreateTable(boolean createTable) {
        this.createTable = createTable;
    }

    public boolean isDeleteFirst() {
        return deleteFirst;
    }

    public void setDeleteFirst(boolean deleteFirst) {
        this.deleteFirst = deleteFirst;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public long getSetupBatchCount() {
        return setupBatchCount;
    }

    public void setSetupBatchCount(long setupBatchCount) {
        this.setupBatchCount = setupBatchCount;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getLastUpdateBy() {
        return lastUpdateBy;
    }

    public void setLastUpdateBy(String lastUpdateBy) {
        this.lastUpdateBy = lastUpdateBy;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}
