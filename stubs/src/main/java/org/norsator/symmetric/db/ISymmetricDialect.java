// Stand-in for the host engine's dialect: what the engine does on one kind of database (its tables, triggers,
// transaction and time queries).
package org.norsator.symmetric.db;

import java.util.Date;

import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.PermissionType;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.service.IParameterService;

public interface ISymmetricDialect {

    String getName();

    String getDriverVersion();

    IParameterService getParameterService();

    IDatabasePlatform getPlatform();

    IDatabasePlatform getTargetPlatform();

    ISymmetricDialect getTargetDialect();

    String getTablePrefix();

    boolean initTablesAndDatabaseObjects();

    void dropRequiredDatabaseObjects();

    void cleanDatabase();

    Table getTable(TriggerHistory triggerHistory, boolean useCache);

    PermissionType[] getSymTablePermissions();

    BinaryEncoding getBinaryEncoding();

    int getSqlTypeForIds();

    long getDatabaseTime();

    String getDatabaseTimeSQL();

    Date getEarliestTransactionStartTime();

    boolean areDatabaseTransactionsPendingSince(long time);

    String getTransactionId(ISqlTransaction transaction);

    String getTransactionTriggerExpression(String defaultCatalog, String defaultSchema, Trigger trigger);

    String getSyncTriggersExpression();

    String getSyncTriggersOnIncomingExpression();

    void disableSyncTriggers(ISqlTransaction transaction, String nodeId);

    void enableSyncTriggers(ISqlTransaction transaction);

    String getSequenceName(SequenceIdentifier identifier);

    String getInitialLoadTableAlias();

    boolean escapesTemplatesForDatabaseInserts();

    void removeTrigger(StringBuilder sqlBuffer, String catalogName, String schemaName, String triggerName,
            String tableName);
}
