// Stand-in for the host engine's dialect base: creates the engine's tables in the database, reads the database's
// time and driver, and leaves the trigger and transaction queries of each kind of database to its subclass.
package org.norsator.symmetric.db;

import java.sql.Connection;
import java.sql.Types;
import java.util.Date;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.PermissionType;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.common.ParameterConstants;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.service.impl.EngineTables;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSymmetricDialect implements ISymmetricDialect {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected IDatabasePlatform platform;

    protected IDatabasePlatform targetPlatform;

    protected IParameterService parameterService;

    protected AbstractTriggerTemplate triggerTemplate;

    protected ISymmetricDialect targetDialect = this;

    public AbstractSymmetricDialect(IParameterService parameterService, IDatabasePlatform platform) {
        this.parameterService = parameterService;
        this.platform = platform;
        this.targetPlatform = platform;
    }

    public abstract void cleanDatabase();

    public abstract void disableSyncTriggers(ISqlTransaction transaction, String nodeId);

    public abstract void enableSyncTriggers(ISqlTransaction transaction);

    public abstract String getSyncTriggersExpression();

    public abstract String getSyncTriggersOnIncomingExpression();

    public abstract void dropRequiredDatabaseObjects();

    public abstract BinaryEncoding getBinaryEncoding();

    protected abstract boolean doesTriggerExistOnPlatform(StringBuilder sqlBuffer, String catalogName,
            String schema, String tableName, String triggerName);

    protected abstract String getDropTriggerSql(StringBuilder sqlBuffer, String catalogName, String schemaName,
            String triggerName, String tableName);

    public abstract String getTransactionTriggerExpression(String defaultCatalog, String defaultSchema,
            Trigger trigger);

    public abstract boolean areDatabaseTransactionsPendingSince(long time);

    public abstract Date getEarliestTransactionStartTime();

    public abstract String getDatabaseTimeSQL();

    @Override
    public String getName() {
        return platform.getName();
    }

    @Override
    public String getDriverVersion() {
        Object dataSource = platform.getDataSource();
        if (dataSource instanceof DataSource) {
            try (Connection c = ((DataSource) dataSource).getConnection()) {
                return c.getMetaData().getDriverName() + " " + c.getMetaData().getDriverVersion();
            } catch (Exception e) {
                log.debug("Could not read the driver version", e);
            }
        }
        return null;
    }

    @Override
    public IParameterService getParameterService() {
        return parameterService;
    }

    @Override
    public IDatabasePlatform getPlatform() {
        return platform;
    }

    @Override
    public IDatabasePlatform getTargetPlatform() {
        return targetPlatform;
    }

    public void setTargetDialect(ISymmetricDialect targetDialect) {
        this.targetDialect = targetDialect;
        this.targetPlatform = targetDialect.getPlatform();
    }

    @Override
    public ISymmetricDialect getTargetDialect() {
        return targetDialect;
    }

    @Override
    public String getTablePrefix() {
        return parameterService.getTablePrefix();
    }

    /** Creates the engine's tables that the database does not hold yet; true when one was created. */
    @Override
    public boolean initTablesAndDatabaseObjects() {
        return EngineTables.createTables(platform.getSqlTemplate(), getTablePrefix(), platform.getName());
    }

    @Override
    public Table getTable(TriggerHistory triggerHistory, boolean useCache) {
        return targetPlatform.getTableFromCache(triggerHistory.getSourceCatalogName(),
                triggerHistory.getSourceSchemaName(), triggerHistory.getSourceTableName(), !useCache);
    }

    @Override
    public PermissionType[] getSymTablePermissions() {
        return new PermissionType[] { PermissionType.CREATE_TABLE, PermissionType.DROP_TABLE,
                PermissionType.CREATE_TRIGGER, PermissionType.DROP_TRIGGER };
    }

    @Override
    public int getSqlTypeForIds() {
        return Types.BIGINT;
    }

    @Override
    public long getDatabaseTime() {
        try {
            return platform.getSqlTemplate().queryForObject(getDatabaseTimeSQL(), Date.class).getTime();
        } catch (RuntimeException e) {
            log.debug("Could not read the database time", e);
            return System.currentTimeMillis();
        }
    }

    @Override
    public String getTransactionId(ISqlTransaction transaction) {
        return null;
    }

    @Override
    public String getSequenceName(SequenceIdentifier identifier) {
        return identifier == null ? null : identifier.getSequenceName();
    }

    @Override
    public String getInitialLoadTableAlias() {
        return "t";
    }

    @Override
    public boolean escapesTemplatesForDatabaseInserts() {
        return false;
    }

    @Override
    public void removeTrigger(StringBuilder sqlBuffer, String catalogName, String schemaName, String triggerName,
            String tableName) {
        if (StringUtils.isBlank(triggerName)) {
            return;
        }
        if (doesTriggerExistOnPlatform(sqlBuffer, catalogName, schemaName, tableName, triggerName)) {
            String sql = getDropTriggerSql(sqlBuffer, catalogName, schemaName, triggerName, tableName);
            if (sqlBuffer != null) {
                sqlBuffer.append(sql).append(";\n");
            } else {
                platform.getSqlTemplate().update(sql);
            }
        }
    }

    protected String getEngineName() {
        return parameterService.getString(ParameterConstants.ENGINE_NAME);
    }
}
