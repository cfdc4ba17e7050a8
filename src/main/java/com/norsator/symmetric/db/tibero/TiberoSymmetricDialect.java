/*
 * Supplies Tibero's SQL for the sync engine's dialect hooks. disableSyncTriggers marks the
 * session's client info with a prefixed value through dbms_application_info. The trigger
 * expression tests that client info, so capture stays off for the session until enableSyncTriggers
 * clears it. Other hooks find triggers in all_triggers, identify the transaction with
 * dbms_transaction.local_transaction_id, and read the oldest open transaction from v$transaction.
 */
package com.norsator.symmetric.db.tibero;

import java.util.Date;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.db.AbstractSymmetricDialect;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.service.IParameterService;

/**
 * Dialect for Tibero, which speaks Oracle's SQL and dictionary views. The triggers leave out
 * changes made by a session whose client info marks it as the engine loading data, so data loaded
 * from another node is not captured again.
 */
public class TiberoSymmetricDialect extends AbstractSymmetricDialect implements ISymmetricDialect {

    /**
     * disableSyncTriggers appends the node id, so node 001 gives "sym_disabled:001", and
     * getSyncTriggersExpression matches any value that starts with this prefix.
     */
    static final String DISABLED_PREFIX = "sym_disabled:";

    /**
     * start_time is parsed with a two-digit-year format; min over no open transactions yields
     * null.
     */
    static final String SQL_SELECT_TRANSACTIONS = "select min(to_date(start_time, 'MM/DD/YY HH24:MI:SS')) from v$transaction";

    public TiberoSymmetricDialect(IParameterService parameterService, IDatabasePlatform platform) {
        super(parameterService, platform);
    }

    @Override
    public void cleanDatabase() {
        // Empties the recycle bin of dropped objects.
        platform.getSqlTemplate().update("purge recyclebin");
    }

    @Override
    public void disableSyncTriggers(ISqlTransaction transaction, String nodeId) {
        // A null node id is sent as the bare prefix "sym_disabled:", which the trigger test still
        // matches.
        transaction.prepareAndExecute("begin dbms_application_info.set_client_info(?); end;",
                DISABLED_PREFIX + (nodeId == null ? "" : nodeId));
    }

    @Override
    public void enableSyncTriggers(ISqlTransaction transaction) {
        // Resetting to null makes the trigger expression true again for later statements in this
        // session.
        transaction.prepareAndExecute("begin dbms_application_info.set_client_info(null); end;");
    }

    @Override
    public String getSyncTriggersExpression() {
        // The null test is needed because "null not like ..." is unknown, not true, which would
        // suppress capture for sessions that never set client info.
        return "(sys_context('USERENV', 'CLIENT_INFO') is null or sys_context('USERENV', 'CLIENT_INFO') not like '"
                + DISABLED_PREFIX + "%')";
    }

    @Override
    public String getSyncTriggersOnIncomingExpression() {
        // Adds no extra condition on triggers for incoming data.
        return "1=1";
    }

    @Override
    public void dropRequiredDatabaseObjects() {
    }

    @Override
    public BinaryEncoding getBinaryEncoding() {
        return BinaryEncoding.HEX;
    }

    @Override
    protected boolean doesTriggerExistOnPlatform(StringBuilder sqlBuffer, String catalogName, String schema,
            String tableName, String triggerName) {
        // A null or empty schema falls back to the platform's session schema, and both names are
        // upper-cased before comparison with owner and trigger_name.
        if (schema == null || schema.length() == 0) {
            schema = platform.getDefaultSchema();
        }
        return platform.getSqlTemplate().queryForInt(
                "select count(*) from all_triggers where owner = ? and trigger_name = ?",
                new Object[] { schema.toUpperCase(), triggerName.toUpperCase() }) > 0;
    }

    @Override
    protected String getDropTriggerSql(StringBuilder sqlBuffer, String catalogName, String schemaName,
            String triggerName, String tableName) {
        // Without a schema this gives "drop trigger T", and with one "drop trigger S.T"; the names
        // are not quoted.
        return "drop trigger " + (schemaName == null || schemaName.length() == 0 ? "" : schemaName + ".") + triggerName;
    }

    @Override
    public String getTransactionTriggerExpression(String defaultCatalog, String defaultSchema, Trigger trigger) {
        return "dbms_transaction.local_transaction_id";
    }

    @Override
    public boolean areDatabaseTransactionsPendingSince(long time) {
        Date earliest = getEarliestTransactionStartTime();
        // True only when some open transaction started strictly before time; with none open the
        // result is false.
        return earliest != null && earliest.getTime() < time;
    }

    @Override
    public Date getEarliestTransactionStartTime() {
        return platform.getSqlTemplate().queryForObject(SQL_SELECT_TRANSACTIONS, Date.class);
    }

    @Override
    public String getDatabaseTimeSQL() {
        return "select systimestamp from dual";
    }
}
