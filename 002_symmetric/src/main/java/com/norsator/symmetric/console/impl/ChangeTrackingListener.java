/*
 * Turns on SQL Server change tracking for each table that gets a trigger, and turns it off again
 * when that trigger is inactivated. On trigger creation it enables snapshot isolation and change
 * tracking on the database, then enables change tracking on the table. Before each ALTER statement
 * it queries the system catalog views, so repeated events do not re-run settings that are already
 * on. Tables whose lowercased name starts with the engine's table prefix are skipped. The SQL
 * template and platform are captured once, in the constructor.
 */
package com.norsator.symmetric.console.impl;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.config.ITriggerCreationListener;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;

public class ChangeTrackingListener implements ITriggerCreationListener {
    protected IDatabasePlatform platform;
    protected ISqlTemplate sqlTemplate;
    /**
     * Compared against the lowercased source table name in isSymmetricTable, so it is matched as
     * given against the lowercase form.
     */
    protected String tablePrefix;

    public ChangeTrackingListener(ISymmetricEngine engine) {
        this.platform = engine.getTargetDialect().getPlatform();
        this.sqlTemplate = platform.getSqlTemplate();
        this.tablePrefix = engine.getTablePrefix();
    }

    public void syncTriggersStarted() {
    }

    public void triggerCreated(int triggersToSync, int triggersSynced, Trigger trigger, TriggerHistory history) {
        // Skipping these tables means change tracking settings are never altered on them.
        if (isSymmetricTable(history)) {
            return;
        }
        // The order matters because SQL Server accepts table-level change tracking only after it
        // is on for the database.
        if (!isSnapshotIsolationEnabled(history)) {
            sqlTemplate.update("alter database \"" + getCatalogName(history) + "\" set ALLOW_SNAPSHOT_ISOLATION ON");
        }
        if (!isChangeTrackingEnabledForDatabase(history)) {
            // Versions older than two days are purged by auto cleanup, so a reader starting from
            // an older version no longer finds those changes.
            sqlTemplate.update("alter database \"" + getCatalogName(history) +
                    "\" set change_tracking = on (change_retention = 2 days, auto_cleanup = on)");
        }
        if (!isChangeTrackingEnabledForTable(history)) {
            sqlTemplate.update("alter table " + getQualifiedTableName(history) + " enable change_tracking");
        }
    }

    public void triggerChecked(int triggersToSync, int triggersSynced) {
    }

    public void triggerFailed(int triggersToSync, int triggersSynced, Trigger trigger, Exception ex) {
    }

    public void triggerInactivated(int triggersToSync, int triggersSynced, Trigger trigger, TriggerHistory oldHistory) {
        if (isSymmetricTable(oldHistory)) {
            return;
        }
        // The check first means a repeated inactivation does not issue a disable on a table that
        // is already untracked.
        if (isChangeTrackingEnabledForTable(oldHistory)) {
            sqlTemplate.update("alter table " + getQualifiedTableName(oldHistory) + " disable change_tracking");
        }
    }

    public void tableDoesNotExist(int triggersToSync, int triggersSynced, Trigger trigger) {
    }

    public void syncTriggersEnded() {
    }

    /**
     * A failed lookup returns true and counts as already enabled, so no ALTER statement is
     * attempted when sys.databases cannot be read.
     */
    protected boolean isSnapshotIsolationEnabled(TriggerHistory history) {
        String catalog = history.getSourceCatalogName();
        if (StringUtils.isEmpty(catalog)) {
            catalog = platform.getDefaultCatalog();
        }
        try {
            return sqlTemplate.queryForInt("select count(*) from sys.databases where name = ? " +
                "and snapshot_isolation_state_desc = 'ON'", catalog) > 0;
        } catch (Exception e) {
            return true;
        }
    }

    protected boolean isChangeTrackingEnabledForDatabase(TriggerHistory history) {
        String catalog = history.getSourceCatalogName();
        if (StringUtils.isEmpty(catalog)) {
            catalog = platform.getDefaultCatalog();
        }
        try {
            return sqlTemplate.queryForInt("select count(*) from sys.change_tracking_databases t inner join sys.databases d on " +
                 "d.database_id = t.database_id where d.name = ?", catalog) > 0;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Unlike the database-level checks this has no catch, so a query failure propagates out of the
     * trigger event.
     */
    protected boolean isChangeTrackingEnabledForTable(TriggerHistory history) {
        return sqlTemplate.queryForInt("select count(*) from " + getCatalogPrefix(history) +
                "sys.change_tracking_tables where object_id = object_id(?)", getQualifiedTableName(history)) > 0;
    }

    protected String getCatalogName(TriggerHistory history) {
        String dbName = history.getSourceCatalogName();
        if (StringUtils.isEmpty(dbName)) {
            dbName = platform.getDefaultCatalog();
        }
        return dbName;
    }

    /**
     * For catalog sales this returns "sales". with quotes and a trailing dot, and the empty case
     * falls back to the platform default catalog.
     */
    protected String getCatalogPrefix(TriggerHistory history) {
        String catalog = "";
        if (StringUtils.isNotEmpty(history.getSourceCatalogName())) {
            catalog = "\"" + history.getSourceCatalogName() + "\".";
        } else {
            catalog = "\"" + platform.getDefaultCatalog() + "\".";
        }
        return catalog;
    }

    /**
     * The raw source catalog is passed here, even when empty, whereas the other helpers substitute
     * the default catalog.
     */
    protected String getQualifiedTableName(TriggerHistory history) {
        return Table.getFullyQualifiedTableName(history.getSourceCatalogName(), history.getSourceSchemaName(),
                history.getSourceTableName());
    }

    /**
     * Returns false for a null history, so only a real table name is tested against the prefix.
     */
    public boolean isSymmetricTable(TriggerHistory history) {
        return ((history != null) && (history.getSourceTableName().toLowerCase().
                startsWith(tablePrefix)));
    }
}
