/*
 * Switches on SQL Server change tracking for each captured table when trigger sync events arrive.
 * triggerCreated enables snapshot isolation (only when mssql.use.snapshot.isolation is true), then
 * database change tracking, then table change tracking, each only when a query reports it off.
 * triggerInactivated turns table change tracking off again. The engine's own tables are left
 * alone, and the platform's default catalog is used when the history has no source catalog.
 */
package com.norsator.symmetric.log;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.config.ITriggerCreationListener;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.service.IParameterService;

public class MsSqlTriggerListener implements ITriggerCreationListener {

    protected IDatabasePlatform platform;
    protected IParameterService parameterService;
    protected ISqlTemplate sqlTemplate;
    protected String tablePrefix;

    public MsSqlTriggerListener(ISymmetricEngine engine) {
        this.platform = engine.getTargetDialect().getPlatform();
        this.sqlTemplate = platform.getSqlTemplate();
        this.tablePrefix = engine.getTablePrefix();
        this.parameterService = engine.getSymmetricDialect().getParameterService();
    }

    @Override
    public void syncTriggersStarted() {
    }

    public void triggerCreated(int triggersToSync, int triggersSynced, Trigger trigger, TriggerHistory history) {

        // Tables whose lower-cased name starts with the engine table prefix and its separator are
        // skipped, so the prefix must be lower case to match.
        if (isSymTrigger(history)) {
            return;
        }
        
        // Database change tracking is turned on before the table statement, since SQL Server
        // rejects enabling it on a table whose database lacks it.
        if (!isDatabaseSnapshotIsolationEnabled(history)) {
            if (parameterService.is("mssql.use.snapshot.isolation", false)) {
                sqlTemplate.update("alter database \"" + getDatabaseName(history) + "\" set ALLOW_SNAPSHOT_ISOLATION ON");
            }
        }

        if (!isDatabaseChangeTrackingEnabled(history)) {
            // Keeps change information for two days with automatic cleanup; triggers created later
            // find it enabled and skip this statement.
            sqlTemplate.update("alter database \"" + getDatabaseName(history)
                    + "\" set change_tracking = on (change_retention = 2 days, auto_cleanup = on)");
        }

        if (!isTableChangeTrackingEnabled(history)) {
            sqlTemplate.update("alter table " + getTableName(history) + " enable change_tracking");
        }

    }

    @Override
    public void triggerChecked(int triggersToSync, int triggersSynced) {
    }

    public void triggerFailed(int triggersToSync, int triggersSynced, Trigger trigger, Exception ex) {
    }

    public void triggerInactivated(int triggersToSync, int triggersSynced, Trigger trigger, TriggerHistory oldHistory) {

        if (isSymTrigger(oldHistory)) {
            return;
        }

        // Only tables that currently track changes are altered.
        if (isTableChangeTrackingEnabled(oldHistory)) {
            sqlTemplate.update("alter table " + getTableName(oldHistory) + " disable change_tracking");
        }

    }

    public void tableDoesNotExist(int triggersToSync, int triggersSynced, Trigger trigger) {
    }

    @Override
    public void syncTriggersEnded() {
    }

    protected boolean isDatabaseSnapshotIsolationEnabled(TriggerHistory history) {
        String catalog = history.getSourceCatalogName();
        if (StringUtils.isEmpty(catalog)) {
            catalog = platform.getDefaultCatalog();
        }
        try {
            // Counts sys.databases rows for this catalog with snapshot isolation ON; any count
            // above zero means it is enabled.
            return sqlTemplate.queryForInt(
                    "select count(*) from sys.databases where name = ?" + " and snapshot_isolation_state_desc = 'ON'",
                    catalog) > 0;
        } catch (Exception ex) {
            // treat as enabled when the state cannot be queried
            return true;
        }
    }

    protected boolean isDatabaseChangeTrackingEnabled(TriggerHistory history) {
        String catalog = history.getSourceCatalogName();
        if (StringUtils.isEmpty(catalog)) {
            catalog = platform.getDefaultCatalog();
        }
        try {
            // Joins sys.change_tracking_databases to sys.databases so the database can be matched
            // by name; a failed query counts as enabled, so no ALTER DATABASE is issued.
            return sqlTemplate.queryForInt(
                    "select count(*) from sys.change_tracking_databases t inner join "
                            + "sys.databases d on d.database_id = t.database_id where d.name = ?",
                    catalog) > 0;
        } catch (Exception ex) {
            // treat as enabled when the state cannot be queried
            return true;
        }
    }

    protected boolean isTableChangeTrackingEnabled(TriggerHistory history) {
        // Unlike the database checks, this has no catch, so a query failure propagates out of
        // triggerCreated or triggerInactivated. The catalog prefix selects the source database's
        // sys view, as in "sales".sys.change_tracking_tables, and object_id resolves the quoted
        // table name.
        return sqlTemplate.queryForInt("select count(*) from " + getCatalog(history)
                + "sys.change_tracking_tables where object_id = object_id(?)", getTableName(history)) > 0;
    }

    protected String getDatabaseName(TriggerHistory history) {
        String dbName = history.getSourceCatalogName();
        if (StringUtils.isEmpty(dbName)) {
            dbName = platform.getDefaultCatalog();
        }
        return dbName;
    }

    /**
     * Returns the quoted catalog with a trailing dot, ready to prefix a sys view name, as in
     * "sales".
     */
    protected String getCatalog(TriggerHistory history) {
        String catalog = "";
        if (StringUtils.isNotEmpty(history.getSourceCatalogName())) {
            catalog = "\"" + history.getSourceCatalogName() + "\".";
        } else {
            catalog = "\"" + platform.getDefaultCatalog() + "\".";
        }
        return catalog;
    }

    /**
     * Uses double quotes as the quote string and a dot as both name separators.
     */
    protected String getTableName(TriggerHistory history) {
        return Table.getFullyQualifiedTableName(history.getSourceCatalogName(), history.getSourceSchemaName(),
                history.getSourceTableName(), "\"", ".", ".");
    }

    /**
     * A null history counts as not an engine table; with prefix "sym", a source table "SYM_NODE"
     * is skipped but "SYMBOL" is not.
     */
    public boolean isSymTrigger(TriggerHistory history) {
        return history != null && history.getSourceTableName().toLowerCase().startsWith(tablePrefix + "_");
    }

}
