// Stand-in for the host engine's data type: one build of a trigger (the columns it captured), as stored in the trigger_hist table
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import org.norsator.db.model.Table;

public class TriggerHistory implements Serializable {

    private static final long serialVersionUID = 1L;

    protected int triggerHistoryId;
    protected String triggerId;
    protected String sourceCatalogName;
    protected String sourceSchemaName;
    protected String sourceTableName;
    protected String columnNames;
    protected String pkColumnNames;
    protected String nameForInsertTrigger;
    protected String nameForUpdateTrigger;
    protected String nameForDeleteTrigger;
    protected String errorMessage;
    protected TriggerReBuildReason lastTriggerBuildReason;
    protected long triggerRowHash;
    protected long triggerTemplateHash;
    protected boolean missingPk;
    protected Date createTime;
    protected Date inactiveTime;

    public TriggerHistory() {
    }

    public TriggerHistory(String sourceTableName, String pkColumnNames, String columnNames) {
        this.sourceTableName = sourceTableName;
        this.pkColumnNames = pkColumnNames;
        this.columnNames = columnNames;
        this.createTime = new Date();
    }

    public TriggerHistory(Trigger trigger) {
        this.triggerId = trigger.getTriggerId();
        this.sourceCatalogName = trigger.getSourceCatalogName();
        this.sourceSchemaName = trigger.getSourceSchemaName();
        this.sourceTableName = trigger.getSourceTableName();
        this.createTime = new Date();
    }

    private static String[] parse(String names) {
        if (names == null || names.trim().isEmpty()) {
            return new String[0];
        }
        String[] parsed = names.split(",");
        for (int i = 0; i < parsed.length; i++) {
            parsed[i] = parsed[i].trim();
        }
        return parsed;
    }

    public String[] getParsedColumnNames() {
        return parse(columnNames);
    }

    public String[] getParsedPkColumnNames() {
        return parse(pkColumnNames);
    }

    public String getFullyQualifiedSourceTableName() {
        return Table.getFullyQualifiedTableName(sourceCatalogName, sourceSchemaName, sourceTableName);
    }

    public String getSourceTableNameLowerCase() {
        return sourceTableName == null ? null : sourceTableName.toLowerCase(Locale.ROOT);
    }

    public boolean isMissingPk() {
        return missingPk || pkColumnNames == null || pkColumnNames.trim().isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TriggerHistory && triggerHistoryId == ((TriggerHistory) o).triggerHistoryId
                && Objects.equals(triggerId, ((TriggerHistory) o).triggerId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(triggerHistoryId, triggerId);
    }

    @Override
    public String toString() {
        return triggerHistoryId + ":" + triggerId + ":" + sourceTableName;
    }

    public int getTriggerHistoryId() {
        return triggerHistoryId;
    }

    public void setTriggerHistoryId(int triggerHistoryId) {
        this.triggerHistoryId = triggerHistoryId;
    }

    public String getTriggerId() {
        return triggerId;
    }

    public void setTriggerId(String triggerId) {
        this.triggerId = triggerId;
    }

    public String getSourceCatalogName() {
        return sourceCatalogName;
    }

    public void setSourceCatalogName(String sourceCatalogName) {
        this.sourceCatalogName = sourceCatalogName;
    }

    public String getSourceSchemaName() {
        return sourceSchemaName;
    }

    public void setSourceSchemaName(String sourceSchemaName) {
        this.sourceSchemaName = sourceSchemaName;
    }

    public String getSourceTableName() {
        return sourceTableName;
    }

    public void setSourceTableName(String sourceTableName) {
        this.sourceTableName = sourceTableName;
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

    public String getNameForInsertTrigger() {
        return nameForInsertTrigger;
    }

    public void setNameForInsertTrigger(String nameForInsertTrigger) {
        this.nameForInsertTrigger = nameForInsertTrigger;
    }

    public String getNameForUpdateTrigger() {
        return nameForUpdateTrigger;
    }

    public void setNameForUpdateTrigger(String nameForUpdateTrigger) {
        this.nameForUpdateTrigger = nameForUpdateTrigger;
    }

    public String getNameForDeleteTrigger() {
        return nameForDeleteTrigger;
    }

    public void setNameForDeleteTrigger(String nameForDeleteTrigger) {
        this.nameForDeleteTrigger = nameForDeleteTrigger;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public TriggerReBuildReason getLastTriggerBuildReason() {
        return lastTriggerBuildReason;
    }

    public void setLastTriggerBuildReason(TriggerReBuildReason lastTriggerBuildReason) {
        this.lastTriggerBuildReason = lastTriggerBuildReason;
    }

    public long getTriggerRowHash() {
        return triggerRowHash;
    }

    public void setTriggerRowHash(long triggerRowHash) {
        this.triggerRowHash = triggerRowHash;
    }

    public long getTriggerTemplateHash() {
        return triggerTemplateHash;
    }

    public void setTriggerTemplateHash(long triggerTemplateHash) {
        this.triggerTemplateHash = triggerTemplateHash;
    }

    public void setMissingPk(boolean missingPk) {
        this.missingPk = missingPk;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getInactiveTime() {
        return inactiveTime;
    }

    public void setInactiveTime(Date inactiveTime) {
        this.inactiveTime = inactiveTime;
    }
}
