// Stand-in for the host engine's database layer: one database as the engine sees it (SQL template, DDL, DML, models).
package org.norsator.db.platform;

import java.util.List;

import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.Table;
import org.norsator.db.model.Transaction;
import org.norsator.db.sql.DmlStatement;
import org.norsator.db.sql.DmlStatementOptions;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.Row;
import org.norsator.db.util.BinaryEncoding;

public interface IDatabasePlatform {

    String getName();

    String getDefaultCatalog();

    String getDefaultSchema();

    <T> T getDataSource();

    ISqlTemplate getSqlTemplate();

    ISqlTemplate getSqlTemplateDirty();

    DatabaseInfo getDatabaseInfo();

    IDdlBuilder getDdlBuilder();

    IDdlReader getDdlReader();

    Database readDatabase(String catalog, String schema, String[] tableTypes);

    Table readTableFromDatabase(String catalog, String schema, String tableName);

    Table getTableFromCache(String tableName, boolean forceReread);

    Table getTableFromCache(String catalogName, String schemaName, String tableName, boolean forceReread);

    void resetCachedTableModel();

    void createDatabase(Database targetDatabase, boolean dropTablesFirst, boolean continueOnError);

    void alterDatabase(Database desiredDatabase, boolean continueOnError, IAlterDatabaseInterceptor... interceptors);

    void alterCaseToMatchDatabaseDefaultCase(Database database);

    Table makeAllColumnsPrimaryKeys(Table table);

    DmlStatement createDmlStatement(DmlStatementOptions options);

    DmlStatement createDmlStatement(DmlStatement.DmlType dmlType, Table table, String textColumnExpression);

    DmlStatement createDmlStatement(DmlStatement.DmlType dmlType, String catalogName, String schemaName,
            String tableName, Column[] keys, Column[] columns, boolean[] nullKeyValues, String textColumnExpression);

    Object[] getObjectValues(BinaryEncoding encoding, String[] values, Column[] orderedMetaData);

    Object[] getObjectValues(BinaryEncoding encoding, Table table, String[] columnNames, String[] values);

    void makePlatformSpecific(Database database);

    String[] getStringValues(BinaryEncoding encoding, Column[] metaData, Row row, boolean useVariableDates,
            boolean indexByPosition);

    String getCsvStringValue(BinaryEncoding encoding, Column[] metaData, Row row, boolean[] isColumnPositionUsingTemplate);

    boolean isLob(Column column);

    boolean canColumnBeUsedInWhereClause(Column column);

    List<PermissionResult> checkSymTablePermissions(PermissionType... permissionTypes);

    PermissionResult getLogMinePermission();

    List<Transaction> getTransactions();
}
