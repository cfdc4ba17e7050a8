// Stand-in for the host engine's data type: a load filter (a script run as rows of a table are loaded), as stored in the load_filter table
package org.norsator.symmetric.model;

import java.util.Date;
import java.util.Objects;

public class LoadFilter implements IModelObject {

    private static final long serialVersionUID = 1L;

    protected String loadFilterId;
    protected LoadFilterType loadFilterType = LoadFilterType.BSH;
    protected String targetCatalogName;
    protected String targetSchemaName;
    protected String targetTableName;
    protected boolean filterOnUpdate = true;
    protected boolean filterOnInsert = true;
    protected boolean filterOnDelete = true;
    protected String beforeWriteScript;
    protected String afterWriteScript;
    protected String batchCompleteScript;
    protected String batchCommitScript;
    protected String batchRollbackScript;
    protected String handleErrorScript;
    protected int loadFilterOrder = 1;
    protected boolean failOnError;
    protected Date createTime;
    protected String lastUpdateBy;
    protected Date lastUpdateTime;

    /** The language the filter's scripts are written in. */
    public enum LoadFilterType {
        BSH, JAVA, SQL
    }

    public LoadFilter() {
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LoadFilter && Objects.equals(loadFilterId, ((LoadFilter) o).loadFilterId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(loadFilterId);
    }

    @Override
    public String toString() {
        return loadFilterId;
    }

    public String getLoadFilterId() {
        return loadFilterId;
    }

    public void setLoadFilterId(String loadFilterId) {
        this.loadFilterId = loadFilterId;
    }

    public LoadFilterType getLoadFilterType() {
        return loadFilterType;
    }

    public void setLoadFilterType(LoadFilterType loadFilterType) {
        this.loadFilterType = loadFilterType;
    }

    public String getTargetCatalogName() {
        return targetCatalogName;
    }

    public void setTargetCatalogName(String targetCatalogName) {
        this.targetCatalogName = targetCatalogName;
    }

    public String getTargetSchemaName() {
        return targetSchemaName;
    }

    public void setTargetSchemaName(String targetSchemaName) {
        this.targetSchemaName = targetSchemaName;
    }

    public String getTargetTableName() {
        return targetTableName;
    }

    public void setTargetTableName(String targetTableName) {
        this.targetTableName = targetTableName;
    }

    public boolean isFilterOnUpdate() {
        return filterOnUpdate;
    }

    public void setFilterOnUpdate(boolean filterOnUpdate) {
        this.filterOnUpdate = filterOnUpdate;
    }

    public boolean isFilterOnInsert() {
        return filterOnInsert;
    }

    public void setFilterOnInsert(boolean filterOnInsert) {
        this.filterOnInsert = filterOnInsert;
    }

    public boolean isFilterOnDelete() {
        return filterOnDelete;
    }

    public void setFilterOnDelete(boolean filterOnDelete) {
        this.filterOnDelete = filterOnDelete;
    }

    public String getBeforeWriteScript() {
        return beforeWriteScript;
    }

    public void setBeforeWriteScript(String beforeWriteScript) {
        this.beforeWriteScript = beforeWriteScript;
    }

    public String getAfterWriteScript() {
        return afterWriteScript;
    }

    public void setAfterWriteScript(String afterWriteScript) {
        this.afterWriteScript = afterWriteScript;
    }

    public String getBatchCompleteScript() {
        return batchCompleteScript;
    }

    public void setBatchCompleteScript(String batchCompleteScript) {
        this.batchCompleteScript = batchCompleteScript;
    }

    public String getBatchCommitScript() {
        return batchCommitScript;
    }

    public void setBatchCommitScript(String batchCommitScript) {
        this.batchCommitScript = batchCommitScript;
    }

    public String getBatchRollbackScript() {
        return batchRollbackScript;
    }

    public void setBatchRollbackScript(String batchRollbackScript) {
        this.batchRollbackScript = batchRollbackScript;
    }

    public String getHandleErrorScript() {
        return handleErrorScript;
    }

    public void setHandleErrorScript(String handleErrorScript) {
        this.handleErrorScript = handleErrorScript;
    }

    public int getLoadFilterOrder() {
        return loadFilterOrder;
    }

    public void setLoadFilterOrder(int loadFilterOrder) {
        this.loadFilterOrder = loadFilterOrder;
    }

    public boolean isFailOnError() {
        return failOnError;
    }

    public void setFailOnError(boolean failOnError) {
        this.failOnError = failOnError;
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
