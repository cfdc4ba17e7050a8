package com.norsator.symmetric.db.snowflake;

import java.util.Date;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.db.AbstractSymmetricDialect;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.service.IParameterService;

/**
 * Dialect for Snowflake. Snowflake has no triggers: changes are captured from table change
 * tracking by the SnowflakeTransactionMiner, so there is nothing to install, find or drop on the
 * database, and the trigger switches have nothing to act on.
 */
public class SnowflakeSymmetricDialect extends AbstractSymmetricDialect implements ISymmetricDialect {

    public SnowflakeSymmetricDialect(IParameterService parameterService, IDatabasePlatform platform) {
        super(parameterService, platform);
    }

    @Override
    public void cleanDatabase() {
    }

    @Override
    public void disableSyncTriggers(ISqlTransaction transaction, String nodeId) {
        // No triggers to disable
    }

    @Override
    public void enableSyncTriggers(ISqlTransaction transaction) {
        // No triggers to enable
    }

    @Override
    public String getSyncTriggersExpression() {
        return "1=1";
    }

    @Override
    public String getSyncTriggersOnIncomingExpression() {
        return "1=1";
    }

    @Override
    public void dropRequiredDatabaseObjects() {
    }

    @Override
    public BinaryEncoding getBinaryEncoding() {
        // The change tracking miner writes binary values as Base64.
        return BinaryEncoding.BASE64;
    }

    @Override
    protected boolean doesTriggerExistOnPlatform(StringBuilder sqlBuffer, String catalogName, String schema,
            String tableName, String triggerName) {
        return false;
    }

    @Override
    protected String getDropTriggerSql(StringBuilder sqlBuffer, String catalogName, String schemaName,
            String triggerName, String tableName) {
        return null;
    }

    @Override
    public String getTransactionTriggerExpression(String defaultCatalog, String defaultSchema, Trigger trigger) {
        return "null";
    }

    /**
     * Snowflake statements are not visible as open transactions, so nothing is ever pending.
     */
    @Override
    public boolean areDatabaseTransactionsPendingSince(long time) {
        return false;
    }

    @Override
    public Date getEarliestTransactionStartTime() {
        return null;
    }

    @Override
    public String getDatabaseTimeSQL() {
        return "select current_timestamp()";
    }
}
