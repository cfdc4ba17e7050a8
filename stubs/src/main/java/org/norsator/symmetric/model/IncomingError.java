// Stand-in for the host engine's data type: the row a load failed on, with how an operator resolves it, as stored in the incoming_error table
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Date;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.io.data.CsvUtils;

public class IncomingError implements Serializable {

    private static final long serialVersionUID = 1L;

    protected long batchId;
    protected String nodeId;
    protected long failedRowNumber;
    protected long failedLineNumber;
    protected String targetCatalogName;
    protected String targetSchemaName;
    protected String targetTableName;
    protected String eventType;
    protected BinaryEncoding binaryEncoding = BinaryEncoding.HEX;
    protected String columnNames;
    protected String pkColumnNames;
    protected String rowData;
    protected String oldData;
    protected String curData;
    protected String resolveData;
    protected boolean resolveIgnore;
    protected String conflictId;
    protected Date createTime;
    protected String lastUpdateBy;
    protected Date lastUpdateTime;

    public IncomingError() {
    }

    private static String[] split(String names) {
        return names == null || names.isEmpty() ? new String[0] : names.split(",");
    }

    public String[] getParsedColumnNames() {
        return split(columnNames);
    }

    public String[] getParsedPrimaryKeyColumnNames() {
        return split(pkColumnNames);
    }

    public String[] getParsedRowData() {
        return rowData == null ? null : CsvUtils.tokenizeCsvData(rowData);
    }

    public String[] getParsedOldData() {
        return oldData == null ? null : CsvUtils.tokenizeCsvData(oldData);
    }

    public String[] getParsedCurData() {
        return curData == null ? null : CsvUtils.tokenizeCsvData(curData);
    }

    public String[] getParsedResolveData() {
        return resolveData == null ? null : CsvUtils.tokenizeCsvData(resolveData);
    }

    /** Keeps the values as CSV text. */
    public void setParsedResolveData(String[] values) {
        resolveData = values == null ? null : CsvUtils.escapeCsvData(values);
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

    public long getFailedRowNumber() {
        return failedRowNumber;
    }

    public void setFailedRowNumber(long failedRowNumber) {
        this.failedRowNumber = failedRowNumber;
    }

    public long getFailedLineNumber() {
        return failedLineNumber;
    }

    public void setFailedLineNumber(long failedLineNumber) {
        this.failedLineNumber = failedLineNumber;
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

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public BinaryEncoding getBinaryEncoding() {
        return binaryEncoding;
    }

    public void setBinaryEncoding(BinaryEncoding binaryEncoding) {
        this.binaryEncoding = binaryEncoding;
    }

    public String getColumnNames() {
        return columnNames;
    }

    public void setColumnNames(String columnNames) {
        this.columnNames = columnNames;
    }

    public String getPkColumnNames() {
        return pkColumnNames;
    }

    public void setPkColumnNames(String pkColumnNames) {
        this.pkColumnNames = pkColumnNames;
    }

    public String getRowData() {
        return rowData;
    }

    public void setRowData(String rowData) {
        this.rowData = rowData;
    }

    public String getOldData() {
        return oldData;
    }

    public void setOldData(String oldData) {
        this.oldData = oldData;
    }

    public String getCurData() {
        return curData;
    }

    public void setCurData(String curData) {
        this.curData = curData;
    }

    public String getResolveData() {
        return resolveData;
    }

    public void setResolveData(String resolveData) {
        this.resolveData = resolveData;
    }

    public boolean isResolveIgnore() {
        return resolveIgnore;
    }

    public void setResolveIgnore(boolean resolveIgnore) {
        this.resolveIgnore = resolveIgnore;
    }

    public String getConflictId() {
        return conflictId;
    }

    public void setConflictId(String conflictId) {
        this.conflictId = conflictId;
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
