// Stand-in for the host engine's data type: a trigger (which table's changes are captured and how), as stored in the trigger table
package org.norsator.symmetric.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;

public class Trigger implements IModelObject {

    private static final long serialVersionUID = 1L;

    protected String triggerId;
    protected String sourceCatalogName;
    protected String sourceSchemaName;
    protected String sourceTableName;
    protected String channelId = "default";
    protected String reloadChannelId = "reload";
    protected boolean syncOnInsert = true;
    protected boolean syncOnUpdate = true;
    protected boolean syncOnDelete = true;
    protected boolean syncOnIncomingBatch;
    protected boolean useStreamLobs;
    protected boolean useCaptureLobs;
    protected boolean useCaptureOldData = true;
    protected boolean useHandleKeyUpdates = true;
    protected boolean streamRow;
    protected String syncOnInsertCondition = "1=1";
    protected String syncOnUpdateCondition = "1=1";
    protected String syncOnDeleteCondition = "1=1";
    protected String customBeforeInsertText;
    protected String customBeforeUpdateText;
    protected String customBeforeDeleteText;
    protected String customOnInsertText;
    protected String customOnUpdateText;
    protected String customOnDeleteText;
    protected String excludedColumnNames;
    protected String includedColumnNames;
    protected String syncKeyNames;
    protected String externalSelect;
    protected String txIdExpression;
    protected String channelExpression;
    protected String timeBasedCaptureColumn;
    protected String nameForInsertTrigger;
    protected String nameForUpdateTrigger;
    protected String nameForDeleteTrigger;
    protected String description;
    protected Date createTime;
    protected String lastUpdateBy;
    protected Date lastUpdateTime;

    public Trigger() {
    }

    public Trigger(String tableName, String channelId) {
        this.triggerId = tableName;
        this.sourceTableName = tableName;
        this.channelId = channelId;
    }

    public String getFullyQualifiedSourceTableName() {
        return Table.getFullyQualifiedTableName(sourceCatalogName, sourceSchemaName, sourceTableName);
    }

    public String getSourceTableNameLowerCase() {
        return sourceTableName == null ? null : sourceTableName.toLowerCase(Locale.ROOT);
    }

    private static boolean isWildCarded(String name) {
        return name != null && (name.contains("*") || name.contains(","));
    }

    public boolean isSourceTableNameWildCarded() {
        return isWildCarded(sourceTableName);
    }

    public boolean isSourceCatalogNameWildCarded() {
        return isWildCarded(sourceCatalogName);
    }

    public boolean isSourceSchemaNameWildCarded() {
        return isWildCarded(sourceSchemaName);
    }

    /** True when the catalog, schema or table name matches more than one name. */
    public boolean isSourceWildCarded() {
        return isSourceTableNameWildCarded() || isSourceCatalogNameWildCarded() || isSourceSchemaNameWildCarded();
    }

    /** True when the table name holds a variable that expands to several names. */
    public boolean isSourceTableNameExpanded() {
        return sourceTableName != null && sourceTableName.contains("$(");
    }

    private static List<String> names(String csv) {
        List<String> list = new ArrayList<>();
        if (csv != null) {
            for (String name : csv.split(",")) {
                if (!name.trim().isEmpty()) {
                    list.add(name.trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        return list;
    }

    /** The columns left after the excluded names are removed and, when names are included, only those kept. */
    public Column[] filterExcludedAndIncludedColumns(Column[] columns) {
        List<String> excluded = names(excludedColumnNames);
        List<String> included = names(includedColumnNames);
        List<Column> kept = new ArrayList<>();
        for (Column column : columns) {
            String name = column.getName().toLowerCase(Locale.ROOT);
            if (!excluded.contains(name) && (included.isEmpty() || included.contains(name))) {
                kept.add(column);
            }
        }
        return kept.toArray(new Column[0]);
    }

    /** The columns named by the sync keys, or the table's primary key (all columns when it has none). */
    public Column[] getSyncKeysColumnsForTable(Table table) {
        List<String> keys = names(syncKeyNames);
        if (!keys.isEmpty()) {
            List<Column> columns = new ArrayList<>();
            for (Column column : table.getColumns()) {
                if (keys.contains(column.getName().toLowerCase(Locale.ROOT))) {
                    columns.add(column);
                }
            }
            return columns.toArray(new Column[0]);
        }
        Column[] pk = table.getPrimaryKeyColumns();
        return pk != null && pk.length > 0 ? pk : filterExcludedAndIncludedColumns(table.getColumns());
    }

    public boolean hasChangedSinceLastTriggerBuild(Date lastTriggerBuildTime) {
        return lastTriggerBuildTime == null || lastUpdateTime == null || lastUpdateTime.after(lastTriggerBuildTime);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Trigger && Objects.equals(triggerId, ((Trigger) o).triggerId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(triggerId);
    }

    @Override
    public String toString() {
        return triggerId;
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

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getReloadChannelId() {
        return reloadChannelId;
    }

    public void setReloadChannelId(String reloadChannelId) {
        this.reloadChannelId = reloadChannelId;
    }

    public boolean isSyncOnInsert() {
        return syncOnInsert;
    }

    public void setSyncOnInsert(boolean syncOnInsert) {
        this.syncOnInsert = syncOnInsert;
    }

    public boolean isSyncOnUpdate() {
        return syncOnUpdate;
    }

    public void setSyncOnUpdate(boolean syncOnUpdate) {
        this.syncOnUpdate = syncOnUpdate;
    }

    public boolean isSyncOnDelete() {
        return syncOnDelete;
    }

    public void setSyncOnDelete(boolean syncOnDelete) {
        this.syncOnDelete = syncOnDelete;
    }

    public boolean isSyncOnIncomingBatch() {
        return syncOnIncomingBatch;
    }

    public void setSyncOnIncomingBatch(boolean syncOnIncomingBatch) {
        this.syncOnIncomingBatch = syncOnIncomingBatch;
    }

    public boolean isUseStreamLobs() {
        return useStreamLobs;
    }

    public void setUseStreamLobs(boolean useStreamLobs) {
        this.useStreamLobs = useStreamLobs;
    }

    public boolean isUseCaptureLobs() {
        return useCaptureLobs;
    }

    public void setUseCaptureLobs(boolean useCaptureLobs) {
        this.useCaptureLobs = useCaptureLobs;
    }

    public boolean isUseCaptureOldData() {
        return useCaptureOldData;
    }

    public void setUseCaptureOldData(boolean useCaptureOldData) {
        this.useCaptureOldData = useCaptureOldData;
    }

    public boolean isUseHandleKeyUpdates() {
        return useHandleKeyUpdates;
    }

    public void setUseHandleKeyUpdates(boolean useHandleKeyUpdates) {
        this.useHandleKeyUpdates = useHandleKeyUpdates;
    }

    public boolean isStreamRow() {
        return streamRow;
    }

    public void setStreamRow(boolean streamRow) {
        this.streamRow = streamRow;
    }

    public String getSyncOnInsertCondition() {
        return syncOnInsertCondition;
    }

    public void setSyncOnInsertCondition(String syncOnInsertCondition) {
        this.syncOnInsertCondition = syncOnInsertCondition;
    }

    public String getSyncOnUpdateCondition() {
        return syncOnUpdateCondition;
    }

    public void setSyncOnUpdateCondition(String syncOnUpdateCondition) {
        this.syncOnUpdateCondition = syncOnUpdateCondition;
    }

    public String getSyncOnDeleteCondition() {
        return syncOnDeleteCondition;
    }

    public void setSyncOnDeleteCondition(String syncOnDeleteCondition) {
        this.syncOnDeleteCondition = syncOnDeleteCondition;
    }

    public String getCustomBeforeInsertText() {
        return customBeforeInsertText;
    }

    public void setCustomBeforeInsertText(String customBeforeInsertText) {
        this.customBeforeInsertText = customBeforeInsertText;
    }

    public String getCustomBeforeUpdateText() {
        return customBeforeUpdateText;
    }

    public void setCustomBeforeUpdateText(String customBeforeUpdateText) {
        this.customBeforeUpdateText = customBeforeUpdateText;
    }

    public String getCustomBeforeDeleteText() {
        return customBeforeDeleteText;
    }

    public void setCustomBeforeDeleteText(String customBeforeDeleteText) {
        this.customBeforeDeleteText = customBeforeDeleteText;
    }

    public String getCustomOnInsertText() {
        return customOnInsertText;
    }

    public void setCustomOnInsertText(String customOnInsertText) {
        this.customOnInsertText = customOnInsertText;
    }

    public String getCustomOnUpdateText() {
        return customOnUpdateText;
    }

    public void setCustomOnUpdateText(String customOnUpdateText) {
        this.customOnUpdateText = customOnUpdateText;
    }

    public String getCustomOnDeleteText() {
        return customOnDeleteText;
    }

    public void setCustomOnDeleteText(String customOnDeleteText) {
        this.customOnDeleteText = customOnDeleteText;
    }

    public String getExcludedColumnNames() {
        return excludedColumnNames;
    }

    public void setExcludedColumnNames(String excludedColumnNames) {
        this.excludedColumnNames = excludedColumnNames;
    }

    public String getIncludedColumnNames() {
        return includedColumnNames;
    }

    public void setIncludedColumnNames(String includedColumnNames) {
        this.includedColumnNames = includedColumnNames;
    }

    public String getSyncKeyNames() {
        return syncKeyNames;
    }

    public void setSyncKeyNames(String syncKeyNames) {
        this.syncKeyNames = syncKeyNames;
    }

    public String getExternalSelect() {
        return externalSelect;
    }

    public void setExternalSelect(String externalSelect) {
        this.externalSelect = externalSelect;
    }

    public String getTxIdExpression() {
        return txIdExpression;
    }

    public void setTxIdExpression(String txIdExpression) {
        this.txIdExpression = txIdExpression;
    }

    public String getChannelExpression() {
        return channelExpression;
    }

    public void setChannelExpression(String channelExpression) {
        this.channelExpression = channelExpression;
    }

    public String getTimeBasedCaptureColumn() {
        return timeBasedCaptureColumn;
    }

    public void setTimeBasedCaptureColumn(String timeBasedCaptureColumn) {
        this.timeBasedCaptureColumn = timeBasedCaptureColumn;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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
