/*
 * Mutable holder for one log row: SCNs, transaction id, owner and table, operation name, SQL text,
 * timestamps, redo sequence, info and row id, plus maps whose StringBuilder values let callers
 * append BLOB, CLOB and XML content in place. The predicate methods classify the row by exact
 * string comparison of the operation name. A transient link to the LogRowReader it came from is
 * kept, so Gson output of the row leaves that link out.
 */
package org.norsator.datasource.oracle;

import org.norsator.datasource.common.*;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class OracleLogRow {

    private long scn;
    private long commitScn;
    private String transactionId;
    /**
     * Package-private rather than private; outside the package it is reached through its getter
     * and setter.
     */
    boolean sqlContinuationFlag;
    private String owner;
    private String tableName;
    private String operation;
    private String sql;
    private Date timestamp;
    private Date commitTimestamp;
    private long redoLogSequence;
    private String info;
    /**
     * A value above zero on a DML row is what isSavepointRollback reports.
     */
    private int savepointRollback;

    private String rowId;

    private Map<String, StringBuilder> blobValues = new HashMap<String, StringBuilder>();
    private Map<String, StringBuilder> clobValues = new HashMap<String, StringBuilder>();
    private Map<String, StringBuilder> xmlValues = new HashMap<String, StringBuilder>();

    /**
     * Transient, so both Gson and Java serialization skip this back reference.
     */
    private transient LogRowReader logResultSet;

    public long getScn() {
        return scn;
    }

    public void setScn(long scn) {
        this.scn = scn;
    }

    public long getCommitScn() {
        return commitScn;
    }

    public void setCommitScn(long cscn) {
        this.commitScn = cscn;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Date getCommitTimestamp() {
        return commitTimestamp;
    }

    public void setCommitTimestamp(Date commitTimestamp) {
        this.commitTimestamp = commitTimestamp;
    }

    public boolean getSqlContinuationFlag() {
        return sqlContinuationFlag;
    }

    public void setSqlContinuationFlag(boolean sqlContinuationFlag) {
        this.sqlContinuationFlag = sqlContinuationFlag;
    }

    public long getRedoLogSequence() {
        return redoLogSequence;
    }

    public void setRedoLogSequence(long redoLogSequence) {
        this.redoLogSequence = redoLogSequence;
    }

    public boolean isInternal() {
        // operation must be non-null here, since equals is called on it; info may be null and is
        // then ignored.
        return this.operation.equals("INTERNAL") || (this.info != null && this.info.contains("INTERNAL DDL"));
    }

    public boolean isEmptyLob() {
        // Internal rows never count, and the test is a plain text search of the SQL for either
        // empty-LOB constructor.
        return !isInternal() && this.sql != null && (this.sql.contains("EMPTY_CLOB()") || this.sql.contains("EMPTY_BLOB()"));
    }

    public boolean isXmlDocBegin() {
        // This and the other XML and LOB checks below call equals on operation, so it must be set
        // first.
        return this.operation.equals("XML DOC BEGIN");
    }

    public boolean isXmlDocWrite() {
        return this.operation.equals("XML DOC WRITE");
    }

    public boolean isXmlDocEnd() {
        return this.operation.equals("XML DOC END");
    }

    public boolean isLobWrite() {
        return this.operation.equals("LOB_WRITE");
    }

    public boolean isLobTrim() {
        return this.operation.equals("LOB_TRIM");
    }

    public Map<String, StringBuilder> getBlobValues() {
        return blobValues;
    }

    public void setBlobValues(Map<String, StringBuilder> blobValues) {
        this.blobValues = blobValues;
    }

    public Map<String, StringBuilder> getClobValues() {
        return clobValues;
    }

    public void setClobValues(Map<String, StringBuilder> clobValues) {
        this.clobValues = clobValues;
    }

    /**
     * Hands this row to the log result set it belongs to. Fails if no log result set has been set.
     */
    public void addToResultSet() {
        if (this.logResultSet != null) {
            this.logResultSet.removeRow(this);
        } else {
            throw new LogMinerRuntimeException("logResultSet must be non-null at this point.");
        }
    }

    /**
     * @return The qualified table name in the form owner.tableName.
     */
    public String getQualifiedTableName() {
        return this.getOwner() + "." + this.getTableName();
    }

    public LogRowReader getLogResultSet() {
        return logResultSet;
    }

    public void setLogResultSet(LogRowReader logResultSet) {
        this.logResultSet = logResultSet;
    }

    public Map<String, StringBuilder> getXmlValues() {
        return xmlValues;
    }

    public void setXmlValues(Map<String, StringBuilder> xmlValues) {
        this.xmlValues = xmlValues;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public int getSavepointRollback() {
        return savepointRollback;
    }

    public void setSavepointRollback(int savepointRollback) {
        this.savepointRollback = savepointRollback;
    }

    public String getRowId() {
        return rowId;
    }

    public void setRowId(String rowId) {
        this.rowId = rowId;
    }

    public boolean isDml() {
        // Exact, case-sensitive match; a null operation simply gives false.
        return "INSERT".equals(operation) || "UPDATE".equals(operation) || "DELETE".equals(operation);
    }

    public boolean isCommit() {
        return "COMMIT".equals(operation);
    }

    public boolean isSavepointRollback() {
        // True only for a DML row whose savepoint rollback value is above zero.
        return isDml() && getSavepointRollback() > 0;
    }

    @Override
    public String toString() {
        // info, rowId, savepointRollback and the LOB maps are left out of this text.
        return "OracleLogRow [operation=" + operation + ", owner=" + owner + ", tableName=" + tableName + ", scn=" + scn + ", cscn=" + commitScn
                + ", redoLogSequence=" + redoLogSequence + ", transactionId=" + transactionId + ", sqlContinuationFlag=" + sqlContinuationFlag + ", sql="
                + sql + ", timestamp=" + timestamp + ", commitTimestamp=" + commitTimestamp + "]";
    }
}
