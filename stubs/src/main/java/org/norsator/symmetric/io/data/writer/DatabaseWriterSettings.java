// Stand-in for the host engine's data pipeline: the settings a database writer runs with (conflicts, filters, error handlers, resolved rows).
package org.norsator.symmetric.io.data.writer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.norsator.db.model.Table;
import org.norsator.symmetric.io.data.Batch;

public class DatabaseWriterSettings {

    protected long maxRowsBeforeCommit = 10000;
    protected long commitSleepInterval = 5;
    protected boolean treatDateTimeFieldsAsVarchar = false;
    protected boolean usePrimaryKeysFromSource = true;
    protected Conflict defaultConflictSetting;
    protected boolean createTableFailOnError = true;
    protected boolean alterTable = true;
    protected boolean createTableDropFirst = false;
    protected boolean createTableAlterCaseToMatchDatabaseDefault = false;
    protected boolean ignoreMissingTables = true;
    protected boolean saveCurrentValueOnError = false;
    protected boolean fitToColumn = false;
    protected boolean logConflictResolution = false;
    protected boolean keepBulkStagingFiles = false;
    protected boolean applyChangesOnly = true;
    protected String textColumnExpression;
    protected String msSqlBulkLoadBcpCodePage;
    protected Map<String, Conflict> conflictSettingsByChannel = new HashMap<>();
    protected Map<String, Conflict> conflictSettingsByTable = new HashMap<>();
    protected List<IDatabaseWriterFilter> databaseWriterFilters = new ArrayList<>();
    protected List<IDatabaseWriterErrorHandler> databaseWriterErrorHandlers = new ArrayList<>();
    protected List<ResolvedData> resolvedData = new ArrayList<>();

    /** The conflict setting for a table: its own, else its channel's, else the default. */
    public Conflict pickConflict(Table table, Batch batch) {
        Conflict settings = null;
        if (table != null) {
            String fullName = table.getFullyQualifiedTableName().replace("\"", "");
            settings = conflictSettingsByTable.get(fullName);
            if (settings == null) {
                settings = conflictSettingsByTable.get(table.getName());
            }
        }
        if (settings == null && batch != null) {
            settings = conflictSettingsByChannel.get(batch.getChannelId());
        }
        if (settings == null) {
            settings = defaultConflictSetting;
        }
        if (settings == null) {
            settings = new Conflict();
        }
        return settings;
    }

    public ResolvedData getResolvedData(long rowNumber) {
        for (ResolvedData data : resolvedData) {
            if (data.getRowNumber() == rowNumber) {
                return data;
            }
        }
        return null;
    }

    public void setConflictSettings(List<? extends Conflict> conflicts) {
        conflictSettingsByChannel.clear();
        conflictSettingsByTable.clear();
        if (conflicts != null) {
            for (Conflict conflict : conflicts) {
                String qualifiedTableName = conflict.toQualifiedTableName();
                if (qualifiedTableName != null) {
                    conflictSettingsByTable.put(qualifiedTableName, conflict);
                } else if (conflict.getTargetChannelId() != null) {
                    conflictSettingsByChannel.put(conflict.getTargetChannelId(), conflict);
                } else {
                    defaultConflictSetting = conflict;
                }
            }
        }
    }

    public long getMaxRowsBeforeCommit() { return maxRowsBeforeCommit; }
    public void setMaxRowsBeforeCommit(long maxRowsBeforeCommit) { this.maxRowsBeforeCommit = maxRowsBeforeCommit; }
    public long getCommitSleepInterval() { return commitSleepInterval; }
    public void setCommitSleepInterval(long commitSleepInterval) { this.commitSleepInterval = commitSleepInterval; }
    public boolean isTreatDateTimeFieldsAsVarchar() { return treatDateTimeFieldsAsVarchar; }
    public void setTreatDateTimeFieldsAsVarchar(boolean value) { this.treatDateTimeFieldsAsVarchar = value; }
    public boolean isUsePrimaryKeysFromSource() { return usePrimaryKeysFromSource; }
    public void setUsePrimaryKeysFromSource(boolean usePrimaryKeysFromSource) { this.usePrimaryKeysFromSource = usePrimaryKeysFromSource; }
    public Conflict getDefaultConflictSetting() { return defaultConflictSetting; }
    public void setDefaultConflictSetting(Conflict defaultConflictSetting) { this.defaultConflictSetting = defaultConflictSetting; }
    public boolean isCreateTableFailOnError() { return createTableFailOnError; }
    public void setCreateTableFailOnError(boolean value) { this.createTableFailOnError = value; }
    public boolean isAlterTable() { return alterTable; }
    public void setAlterTable(boolean alterTable) { this.alterTable = alterTable; }
    public boolean isCreateTableDropFirst() { return createTableDropFirst; }
    public void setCreateTableDropFirst(boolean createTableDropFirst) { this.createTableDropFirst = createTableDropFirst; }
    public boolean isCreateTableAlterCaseToMatchDatabaseDefault() { return createTableAlterCaseToMatchDatabaseDefault; }
    public void setCreateTableAlterCaseToMatchDatabaseDefault(boolean value) { this.createTableAlterCaseToMatchDatabaseDefault = value; }
    public boolean isIgnoreMissingTables() { return ignoreMissingTables; }
    public void setIgnoreMissingTables(boolean ignoreMissingTables) { this.ignoreMissingTables = ignoreMissingTables; }
    public boolean isSaveCurrentValueOnError() { return saveCurrentValueOnError; }
    public void setSaveCurrentValueOnError(boolean value) { this.saveCurrentValueOnError = value; }
    public boolean isFitToColumn() { return fitToColumn; }
    public void setFitToColumn(boolean fitToColumn) { this.fitToColumn = fitToColumn; }
    public boolean isLogConflictResolution() { return logConflictResolution; }
    public void setLogConflictResolution(boolean logConflictResolution) { this.logConflictResolution = logConflictResolution; }
    public boolean isKeepBulkStagingFiles() { return keepBulkStagingFiles; }
    public void setKeepBulkStagingFiles(boolean keepBulkStagingFiles) { this.keepBulkStagingFiles = keepBulkStagingFiles; }
    public boolean isApplyChangesOnly() { return applyChangesOnly; }
    public void setApplyChangesOnly(boolean applyChangesOnly) { this.applyChangesOnly = applyChangesOnly; }
    public String getTextColumnExpression() { return textColumnExpression; }
    public void setTextColumnExpression(String textColumnExpression) { this.textColumnExpression = textColumnExpression; }
    public String getMsSqlBulkLoadBcpCodePage() { return msSqlBulkLoadBcpCodePage; }
    public void setMsSqlBulkLoadBcpCodePage(String codePage) { this.msSqlBulkLoadBcpCodePage = codePage; }
    public Map<String, Conflict> getConflictSettingsByChannel() { return conflictSettingsByChannel; }
    public Map<String, Conflict> getConflictSettingsByTable() { return conflictSettingsByTable; }

    public List<IDatabaseWriterFilter> getDatabaseWriterFilters() {
        return databaseWriterFilters;
    }

    public void setDatabaseWriterFilters(List<IDatabaseWriterFilter> filters) {
        this.databaseWriterFilters = filters == null ? new ArrayList<>() : filters;
    }

    public List<IDatabaseWriterErrorHandler> getDatabaseWriterErrorHandlers() {
        return databaseWriterErrorHandlers;
    }

    public void setDatabaseWriterErrorHandlers(List<IDatabaseWriterErrorHandler> handlers) {
        this.databaseWriterErrorHandlers = handlers == null ? new ArrayList<>() : handlers;
    }

    public List<ResolvedData> getResolvedData() {
        return Collections.unmodifiableList(resolvedData);
    }

    public void setResolvedData(List<ResolvedData> resolvedData) {
        this.resolvedData = resolvedData == null ? new ArrayList<>() : resolvedData;
    }
}
