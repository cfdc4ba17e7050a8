// Stand-in for the host engine's data loading: what data loader factories share, the writer settings read from the engine's parameters.
package org.norsator.symmetric.load;

import java.util.List;

import org.norsator.symmetric.io.data.writer.Conflict;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.service.IParameterService;

public abstract class AbstractDataLoaderFactory {

    protected IParameterService parameterService;

    public DatabaseWriterSettings buildParameterDatabaseWriterSettings(List<? extends Conflict> conflictSettings) {
        DatabaseWriterSettings settings = new DatabaseWriterSettings();
        if (parameterService != null) {
            settings.setMaxRowsBeforeCommit(parameterService.getLong("dataloader.max.rows.before.commit", 10000));
            settings.setCommitSleepInterval(parameterService.getLong("dataloader.commit.sleep.interval.ms", 5));
            settings.setIgnoreMissingTables(parameterService.is("dataloader.ignore.missing.tables", true));
            settings.setTreatDateTimeFieldsAsVarchar(
                    parameterService.is("db.treat.date.time.as.varchar.enabled", false));
            settings.setUsePrimaryKeysFromSource(
                    parameterService.is("dataloader.use.primary.keys.from.source", true));
            settings.setCreateTableAlterCaseToMatchDatabaseDefault(
                    parameterService.is("dataloader.create.table.alter.to.match.db.case", true));
            settings.setCreateTableFailOnError(parameterService.is("dataloader.create.table.fail.on.error", true));
            settings.setCreateTableDropFirst(parameterService.is("dataloader.create.table.drop.first", false));
            settings.setAlterTable(parameterService.is("dataloader.alter.table", true));
            settings.setApplyChangesOnly(parameterService.is("dataloader.apply.changes.only", true));
            settings.setSaveCurrentValueOnError(parameterService.is("dataloader.error.save.curval", false));
            settings.setFitToColumn(parameterService.is("dataloader.fit.to.column", false));
            settings.setLogConflictResolution(parameterService.is("dataloader.log.conflict.resolution", false));
            settings.setKeepBulkStagingFiles(parameterService.is("dataloader.bulk.keep.staging.files", false));
            settings.setTextColumnExpression(parameterService.getString("dataloader.text.column.expression"));
            settings.setMsSqlBulkLoadBcpCodePage(parameterService.getString("mssql.bulk.load.bcp.code.page"));
        }
        settings.setConflictSettings(conflictSettings);
        return settings;
    }
}
