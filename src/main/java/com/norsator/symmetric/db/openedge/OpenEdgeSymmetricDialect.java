/*
 * Adapts the generic sync dialect to a database whose triggers are generated by
 * OpenEdgeTriggerTemplate and whose catalog and open transactions are read from system tables.
 * Trigger disabling is a no-op, so the sync-trigger expressions are the constant true. Both
 * transaction-time methods run SQL_SELECT_TRANSACTIONS, read the oldest active start time as text
 * and parse it with one fixed pattern. When parsing fails, each returns the cautious answer.
 */
package com.norsator.symmetric.db.openedge;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.db.AbstractSymmetricDialect;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.db.SequenceIdentifier;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.service.IContextService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.service.impl.ContextService;

public class OpenEdgeSymmetricDialect extends AbstractSymmetricDialect implements ISymmetricDialect {
    final static String SYNC_TRIGGERS_DISABLED_USER_VARIABLE = "sync_triggers_disabled";
    final static String SYNC_TRIGGERS_DISABLED_NODE_VARIABLE = "sync_node_disabled";

    /**
     * min() over no ACTIVE rows yields SQL NULL, which both callers read as no open transaction.
     */
    static final String SQL_SELECT_TRANSACTIONS = 
            "select min(\"_Trans-txtime\") from \"PUB\".\"_Trans\" where \"_Trans-State\" = 'ACTIVE'";

    IContextService contextService;
    
    public OpenEdgeSymmetricDialect(IParameterService parameterService, IDatabasePlatform platform) {
        super(parameterService, platform);
        // The template receives this dialect so it can call back into it, for example to
        // escapesTemplatesForDatabaseInserts and getInitialLoadTableAlias.
        triggerTemplate = new OpenEdgeTriggerTemplate(this);
        this.contextService = new ContextService(parameterService, this);
    }

    @Override
    public void cleanDatabase() {

    }

    @Override
    public void disableSyncTriggers(ISqlTransaction transaction, String nodeId) {
        // Not supported
    }

    @Override
    public void enableSyncTriggers(ISqlTransaction transaction) {
        // Not supported
    }

    @Override
    public String getSyncTriggersExpression() {
        // With no per-session disable flag to test, the expression is the constant true.
        return "true";
    }
    
    @Override
    public String getSyncTriggersOnIncomingExpression() {
        return "true";
    }
    
    @Override
    public void dropRequiredDatabaseObjects() {
    }

    @Override
    public BinaryEncoding getBinaryEncoding() {
        // Matches the trigger code, which binds binary columns as Base64 text.
        return BinaryEncoding.BASE64;
    }

    @Override
    protected boolean doesTriggerExistOnPlatform(StringBuilder sqlBufferDummy,
            String catalogName, String schema, String tableName,
            String triggerName) {
        // Catalog and schema are not part of the lookup: any SYSTRIGGER row with this table name
        // and trigger name counts as the trigger existing.
        return (platform.getSqlTemplate().queryForInt("select count(*) from SYSPROGRESS.SYSTRIGGER where tbl = ? and triggername = ?", new Object[] { tableName, triggerName })) > 0;
    }

    @Override
    protected String getDropTriggerSql(StringBuilder sqlBuffer, String catalogName,
            String schemaName, String triggerName, String tableName) {
        return "drop trigger " + triggerName;
    }

    @Override
    public String getSequenceName(SequenceIdentifier identifier) {
        String name = super.getSequenceName(identifier);
        // A null name stays null; otherwise a name such as data becomes seq_data.
        if (name != null) {
            name = "seq_" + name;
        }
        return name;
    }
    
    @Override
    public String getTransactionTriggerExpression(String defaultCatalog, String defaultSchema, Trigger trigger) {
        return "null";
    }
    
    /**
     * Check to see if there are transactions going on in the system that were
     * started before the given time
     * @param time in ms since 1970
     * @return true if there are old transactions or the start time could not be parsed, false otherwise
     */
    @Override
    public boolean areDatabaseTransactionsPendingSince(long time) {
        String returnValue = platform.getSqlTemplate().queryForObject(SQL_SELECT_TRANSACTIONS, String.class);
        
        if(returnValue != null) {
            try {
                Date date = DateUtils.parseDate(returnValue, new String[]{"EEE MMM dd HH:mm:ss yyyy"});
                // Pending only when the oldest active start is strictly earlier than time; an
                // equal time counts as not pending.
                return date.getTime() < time;
            } catch(ParseException e) {
                log.error("Could not parse the pending transactions date", e);
                // A start time that cannot be parsed is reported as pending instead of being
                // ignored.
                return true;
            }
        }
        
        return false;
    }

    /**
     * Returns the time of the oldest transaction that is still running. If there are no 
     * transactions running, then null is returned. 
     */
    @Override
    public Date getEarliestTransactionStartTime() {
        Date date = null;
        String returnValue = platform.getSqlTemplate().queryForObject(SQL_SELECT_TRANSACTIONS, String.class);
        if (returnValue != null) {
            try {
                date = DateUtils.parseDate(returnValue, new String[] { "EEE MMM dd HH:mm:ss yyyy" });
            } catch (ParseException e) {
                log.error("", e);
                // On a parse failure the current time stands in, so the result is not null while a
                // transaction is active.
                date = new Date();
            }
        }
        return date;
    }

    @Override
    public String getDatabaseTimeSQL() {
        // now() is selected from the system table sysprogress.syscalctable to give the statement a
        // row source.
        return "select now() from sysprogress.syscalctable";   
    }
}
