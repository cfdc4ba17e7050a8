// Stand-in for the host engine's dialect of a database reached over plain JDBC (H2 and the default for others):
// standard information_schema and timestamp queries. This stand-in keeps its trigger history in the engine's
// tables but installs no capture triggers, so there are no sync triggers to switch off.
package org.norsator.symmetric.db;

import java.util.Date;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.service.IParameterService;

public class JdbcSymmetricDialect extends AbstractSymmetricDialect {

    public JdbcSymmetricDialect(IParameterService parameterService, IDatabasePlatform platform) {
        super(parameterService, platform);
    }

    @Override
    public void cleanDatabase() {
    }

    @Override
    public void disableSyncTriggers(ISqlTransaction transaction, String nodeId) {
    }

    @Override
    public void enableSyncTriggers(ISqlTransaction transaction) {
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
        return BinaryEncoding.BASE64;
    }

    @Override
    protected boolean doesTriggerExistOnPlatform(StringBuilder sqlBuffer, String catalogName, String schema,
            String tableName, String triggerName) {
        return platform.getSqlTemplate().queryForInt(
                "select count(*) from information_schema.triggers where upper(trigger_name) = upper(?)",
                triggerName) > 0;
    }

    @Override
    protected String getDropTriggerSql(StringBuilder sqlBuffer, String catalogName, String schemaName,
            String triggerName, String tableName) {
        return "drop trigger " + (schemaName != null ? schemaName + "." : "") + triggerName;
    }

    @Override
    public String getTransactionTriggerExpression(String defaultCatalog, String defaultSchema, Trigger trigger) {
        return "null";
    }

    @Override
    public boolean areDatabaseTransactionsPendingSince(long time) {
        return false;
    }

    @Override
    public Date getEarliestTransactionStartTime() {
        return new Date(getDatabaseTime());
    }

    @Override
    public String getDatabaseTimeSQL() {
        return "select localtimestamp";
    }
}
