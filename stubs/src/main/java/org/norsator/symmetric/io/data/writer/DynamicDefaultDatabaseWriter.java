// Stand-in for the host engine's data pipeline: the default database writer. It applies inserts, updates, deletes, SQL and table definitions over JDBC, to the engine's own database for the engine's tables and to the target database for all others.
package org.norsator.symmetric.io.data.writer;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.io.DatabaseXmlUtil;
import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.Table;
import org.norsator.db.platform.DatabaseInfo;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.DmlStatement;
import org.norsator.db.sql.DmlStatement.DmlType;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.sql.JdbcSqlTransaction;
import org.norsator.db.sql.SqlException;
import org.norsator.db.sql.SqlScriptReader;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.util.Statistics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicDefaultDatabaseWriter extends AbstractDatabaseWriter {

    private static final Logger log = LoggerFactory.getLogger(DynamicDefaultDatabaseWriter.class);

    protected IDatabasePlatform platform;

    protected IDatabasePlatform targetPlatform;

    protected String tablePrefix;

    protected ISqlTransaction transaction;

    protected ISqlTransaction targetTransaction;

    protected DmlStatement currentDmlStatement;

    protected Object[] currentDmlValues;

    /** The columns the values of the current statement are bound to, in order. */
    protected Column[] currentDmlColumns;

    public DynamicDefaultDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform,
            String tablePrefix) {
        this(symmetricPlatform, targetPlatform, tablePrefix, null, null);
    }

    public DynamicDefaultDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform,
            String tablePrefix, DatabaseWriterSettings settings) {
        this(symmetricPlatform, targetPlatform, tablePrefix, null, settings);
    }

    public DynamicDefaultDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform,
            String tablePrefix, IDatabaseWriterConflictResolver conflictResolver, DatabaseWriterSettings settings) {
        super(conflictResolver, settings);
        this.platform = symmetricPlatform;
        this.targetPlatform = targetPlatform == null ? symmetricPlatform : targetPlatform;
        this.tablePrefix = tablePrefix == null ? "" : tablePrefix.toLowerCase();
    }

    @Override
    public void open(DataContext context) {
        super.open(context);
        if (platform != null) {
            transaction = platform.getSqlTemplate().startSqlTransaction();
            context.put(DataContext.KEY_SYMMETRIC_TRANSACTION, transaction);
        }
        if (targetPlatform != null && targetPlatform != platform) {
            targetTransaction = targetPlatform.getSqlTemplate().startSqlTransaction();
        } else {
            targetTransaction = transaction;
        }
        if (targetTransaction != null) {
            context.put(DataContext.KEY_TARGET_TRANSACTION, targetTransaction);
        }
    }

    @Override
    public void close() {
        if (targetTransaction != null && targetTransaction != transaction) {
            targetTransaction.close();
        }
        if (transaction != null) {
            transaction.close();
        }
        targetTransaction = null;
        transaction = null;
    }

    public boolean isSymmetricTable(String tableName) {
        return tableName != null && tablePrefix.length() > 0
                && tableName.toLowerCase().startsWith(tablePrefix + "_");
    }

    public boolean isSymmetricTable(Table table) {
        return table != null && isSymmetricTable(table.getName());
    }

    private Table currentTable() {
        return targetTable != null ? targetTable : sourceTable;
    }

    /** The platform that holds the current table. */
    public IDatabasePlatform getPlatform() {
        return getPlatform(currentTable());
    }

    public IDatabasePlatform getPlatform(String tableName) {
        return isSymmetricTable(tableName) ? platform : targetPlatform;
    }

    public IDatabasePlatform getPlatform(Table table) {
        return isSymmetricTable(table) ? platform : targetPlatform;
    }

    public IDatabasePlatform getSymmetricPlatform() {
        return platform;
    }

    public IDatabasePlatform getTargetPlatform() {
        return targetPlatform;
    }

    /** The transaction that holds the current table. */
    public ISqlTransaction getTransaction() {
        return getTransaction(currentTable());
    }

    public ISqlTransaction getTransaction(String tableName) {
        return isSymmetricTable(tableName) ? transaction : targetTransaction;
    }

    public ISqlTransaction getTransaction(Table table) {
        return isSymmetricTable(table) ? transaction : targetTransaction;
    }

    public ISqlTransaction getTargetTransaction() {
        return targetTransaction;
    }

    public String getTablePrefix() {
        return tablePrefix;
    }

    @Override
    protected void commit() {
        if (targetTransaction != null && targetTransaction != transaction) {
            targetTransaction.commit();
        }
        if (transaction != null) {
            transaction.commit();
        }
        super.commit();
    }

    @Override
    protected void rollback() {
        if (targetTransaction != null && targetTransaction != transaction) {
            targetTransaction.rollback();
        }
        if (transaction != null) {
            transaction.rollback();
        }
        super.rollback();
    }

    /**
     * The target's definition of the table, with its columns in the order of the source table's
     * columns (columns the target lacks are left out) and, as set, the source's key columns.
     */
    protected Table lookupTableAtTarget(Table sourceTable) {
        String key = sourceTable.getTableKey();
        Table table = targetTables.get(key);
        if (table == null) {
            IDatabasePlatform tablePlatform = getPlatform(sourceTable);
            Table found = tablePlatform.getTableFromCache(sourceTable.getCatalog(), sourceTable.getSchema(),
                    sourceTable.getName(), false);
            if (found != null) {
                table = found.copyAndFilterColumns(sourceTable.getColumnNames(),
                        sourceTable.getPrimaryKeyColumnNames(), writerSettings.isUsePrimaryKeysFromSource());
                // Statements name the catalog and schema as the batch does; left out, the connection's defaults apply.
                table.setCatalog(sourceTable.getCatalog());
                table.setSchema(sourceTable.getSchema());
                targetTables.put(key, table);
            }
        }
        return table;
    }

    public String[] getRowData(CsvData data, String dataType) {
        String[] values = data.getParsedData(dataType);
        if (values == null || targetTable == null || sourceTable == null) {
            return values;
        }
        if (values.length == targetTable.getColumnCount()
                && sourceTable.getColumnCount() == targetTable.getColumnCount()) {
            return values;
        }
        String[] sourceNames = sourceTable.getColumnNames();
        Column[] targetColumns = targetTable.getColumns();
        String[] ordered = new String[targetColumns.length];
        for (int i = 0; i < targetColumns.length; i++) {
            for (int j = 0; j < sourceNames.length && j < values.length; j++) {
                if (sourceNames[j].equalsIgnoreCase(targetColumns[i].getName())) {
                    ordered[i] = values[j];
                    break;
                }
            }
        }
        return ordered;
    }

    protected BinaryEncoding getBinaryEncoding() {
        return batch == null || batch.getBinaryEncoding() == null ? BinaryEncoding.NONE : batch.getBinaryEncoding();
    }

    protected Statistics stats() {
        return statistics.get(batch);
    }

    /** Prepares the current statement; the statement and its values are set by the caller. */
    protected void prepare() {
    }

    /** Runs the prepared statement with the given row values, bound to the statement's columns. */
    protected int execute(CsvData data, String[] values) {
        // The SQL is prepared and run again for every row through prepareAndExecute, because
        // prepare() has an empty body in this stub; the engine's writer prepares the statement
        // once on the transaction in prepare() and then only binds and runs each row's values.
        Column[] columns = currentDmlColumns != null ? currentDmlColumns : currentDmlStatement.getColumns();
        currentDmlValues = getPlatform().getObjectValues(getBinaryEncoding(), values, columns);
        return getTransaction().prepareAndExecute(currentDmlStatement.getSql(), currentDmlValues,
                currentDmlStatement.getTypes());
    }

    public int prepareAndExecute(String sql, CsvData data) {
        return getTransaction().prepareAndExecute(sql, new Object[0], null);
    }

    @Override
    protected LoadStatus insert(CsvData data) {
        stats().startTimer(LOADMILLIS);
        try {
            Table table = targetTable;
            currentDmlStatement = getPlatform().createDmlStatement(DmlType.INSERT, table.getCatalog(),
                    table.getSchema(), table.getName(), table.getPrimaryKeyColumns(), table.getColumns(), null,
                    writerSettings.getTextColumnExpression());
            currentDmlColumns = table.getColumns();
            prepare();
            String[] values = getRowData(data, CsvData.ROW_DATA);
            Savepoint savepoint = setSavepoint();
            try {
                execute(data, values);
                releaseSavepoint(savepoint);
            } catch (RuntimeException ex) {
                if (isUniqueKeyViolation(ex)) {
                    rollbackToSavepoint(savepoint);
                    return LoadStatus.CONFLICT;
                }
                throw ex;
            }
            stats().increment(INSERTCOUNT);
            stats().increment(STATEMENTCOUNT);
            return LoadStatus.SUCCESS;
        } finally {
            stats().stopTimer(LOADMILLIS);
        }
    }

    @Override
    protected LoadStatus update(CsvData data, boolean applyChangesOnly, boolean useConflictDetection) {
        stats().startTimer(LOADMILLIS);
        try {
            Table table = targetTable;
            String[] rowData = getRowData(data, CsvData.ROW_DATA);
            String[] oldData = getRowData(data, CsvData.OLD_DATA);
            Column[] columns = table.getColumns();
            List<Column> changedColumns = new ArrayList<>();
            List<String> changedValues = new ArrayList<>();
            for (int i = 0; i < columns.length && rowData != null && i < rowData.length; i++) {
                if (doesColumnNeedUpdated(i, columns[i], data, rowData, oldData, applyChangesOnly)) {
                    changedColumns.add(columns[i]);
                    changedValues.add(rowData[i]);
                }
            }
            if (changedColumns.isEmpty()) {
                return LoadStatus.SUCCESS;
            }
            Column[] keys = table.getPrimaryKeyColumns();
            if (keys.length == 0) {
                keys = columns;
            }
            String[] keyValues = data.getPkData(table);
            boolean[] nullKeyValues = new boolean[keys.length];
            List<String> boundKeyValues = new ArrayList<>();
            List<Column> boundKeys = new ArrayList<>();
            for (int i = 0; i < keys.length; i++) {
                nullKeyValues[i] = keyValues == null || i >= keyValues.length || keyValues[i] == null;
                if (!nullKeyValues[i]) {
                    boundKeyValues.add(keyValues[i]);
                    boundKeys.add(keys[i]);
                }
            }
            currentDmlStatement = getPlatform().createDmlStatement(DmlType.UPDATE, table.getCatalog(),
                    table.getSchema(), table.getName(), keys, changedColumns.toArray(new Column[0]), nullKeyValues,
                    writerSettings.getTextColumnExpression());
            List<Column> bound = new ArrayList<>(changedColumns);
            bound.addAll(boundKeys);
            currentDmlColumns = bound.toArray(new Column[bound.size()]);
            prepare();
            List<String> values = new ArrayList<>(changedValues);
            values.addAll(boundKeyValues);
            int count = execute(data, values.toArray(new String[values.size()]));
            if (count == 0 && useConflictDetection) {
                return LoadStatus.CONFLICT;
            }
            stats().increment(UPDATECOUNT);
            stats().increment(STATEMENTCOUNT);
            return count > 0 || !useConflictDetection ? LoadStatus.SUCCESS : LoadStatus.CONFLICT;
        } finally {
            stats().stopTimer(LOADMILLIS);
        }
    }

    /**
     * A column is set when all columns are to be written, when the row carries no old data, or when
     * its new value differs from its old one.
     */
    protected boolean doesColumnNeedUpdated(int columnIndex, Column column, CsvData data, String[] rowData,
            String[] oldData, boolean applyChangesOnly) {
        if (!applyChangesOnly || oldData == null || columnIndex >= oldData.length || data.isNoBinaryOldData()) {
            return true;
        }
        return !StringUtils.equals(rowData[columnIndex], oldData[columnIndex]);
    }

    @Override
    protected LoadStatus delete(CsvData data, boolean useConflictDetection) {
        stats().startTimer(LOADMILLIS);
        try {
            Table table = targetTable;
            Column[] keys = table.getPrimaryKeyColumns();
            if (keys.length == 0) {
                keys = table.getColumns();
            }
            String[] keyValues = data.getPkData(table);
            boolean[] nullKeyValues = new boolean[keys.length];
            List<String> bound = new ArrayList<>();
            List<Column> boundKeys = new ArrayList<>();
            for (int i = 0; i < keys.length; i++) {
                nullKeyValues[i] = keyValues == null || i >= keyValues.length || keyValues[i] == null;
                if (!nullKeyValues[i]) {
                    bound.add(keyValues[i]);
                    boundKeys.add(keys[i]);
                }
            }
            currentDmlStatement = getPlatform().createDmlStatement(DmlType.DELETE, table.getCatalog(),
                    table.getSchema(), table.getName(), keys, null, nullKeyValues,
                    writerSettings.getTextColumnExpression());
            currentDmlColumns = boundKeys.toArray(new Column[boundKeys.size()]);
            prepare();
            int count = execute(data, bound.toArray(new String[bound.size()]));
            if (count == 0 && useConflictDetection) {
                return LoadStatus.CONFLICT;
            }
            stats().increment(DELETECOUNT);
            stats().increment(STATEMENTCOUNT);
            return LoadStatus.SUCCESS;
        } finally {
            stats().stopTimer(LOADMILLIS);
        }
    }

    @Override
    protected boolean sql(CsvData data) {
        stats().startTimer(LOADMILLIS);
        try {
            String script = data.getParsedData(CsvData.ROW_DATA)[0];
            Table table = currentTable();
            for (String sql : getSqlStatements(script)) {
                if (batch != null) {
                    sql = sql.replace("$(nodeId)", StringUtils.defaultString(batch.getTargetNodeId()));
                }
                if (table != null) {
                    sql = sql.replace("$(catalogName)", StringUtils.defaultString(quoteString(table.getCatalog())))
                            .replace("$(schemaName)", StringUtils.defaultString(quoteString(table.getSchema())))
                            .replace("$(tableName)", quoteString(table.getName()));
                }
                log.debug("Running SQL event: {}", sql);
                getTransaction().prepareAndExecute(sql, new Object[0], null);
                stats().increment(SQLCOUNT);
            }
            stats().increment(STATEMENTCOUNT);
            return true;
        } finally {
            stats().stopTimer(LOADMILLIS);
        }
    }

    /** The statements of a script, split at their delimiters. */
    protected List<String> getSqlStatements(String script) {
        List<String> statements = new ArrayList<>();
        try (SqlScriptReader reader = new SqlScriptReader(new StringReader(script))) {
            String sql = reader.readSqlStatement();
            while (sql != null) {
                statements.add(sql);
                sql = reader.readSqlStatement();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return statements;
    }

    protected String quoteString(String string) {
        if (StringUtils.isBlank(string)) {
            return string;
        }
        DatabaseInfo info = getPlatform().getDatabaseInfo();
        String quote = info == null ? null : info.getDelimiterToken();
        return quote == null ? string : quote + string + quote;
    }

    /** Creates or alters the table that a table definition (database XML) describes. */
    @Override
    protected boolean create(CsvData data) {
        String xml = data.getParsedData(CsvData.ROW_DATA)[0];
        stats().startTimer(LOADMILLIS);
        try {
            getTransaction().commit();
            Database db = DatabaseXmlUtil.read(new StringReader(xml), false);
            IDatabasePlatform tablePlatform = getPlatform();
            if (writerSettings.isCreateTableAlterCaseToMatchDatabaseDefault()) {
                tablePlatform.alterCaseToMatchDatabaseDefaultCase(db);
            }
            tablePlatform.alterDatabase(db, !writerSettings.isCreateTableFailOnError());
            tablePlatform.resetCachedTableModel();
            targetTables.clear();
            if (sourceTable != null) {
                targetTable = lookupTableAtTarget(sourceTable);
            }
            stats().increment(STATEMENTCOUNT);
            return true;
        } finally {
            stats().stopTimer(LOADMILLIS);
        }
    }

    /** A savepoint, where the database needs one to go on after a failed statement. */
    protected Savepoint setSavepoint() {
        ISqlTransaction current = getTransaction();
        if (current instanceof JdbcSqlTransaction) {
            try {
                Connection connection = ((JdbcSqlTransaction) current).getConnection();
                if (connection != null && !connection.getAutoCommit()) {
                    return connection.setSavepoint();
                }
            } catch (SQLException ex) {
                log.debug("Could not set a savepoint: {}", ex.getMessage());
            }
        }
        return null;
    }

    protected void releaseSavepoint(Savepoint savepoint) {
        if (savepoint != null) {
            try {
                ((JdbcSqlTransaction) getTransaction()).getConnection().releaseSavepoint(savepoint);
            } catch (SQLException ex) {
                log.debug("Could not release a savepoint: {}", ex.getMessage());
            }
        }
    }

    protected void rollbackToSavepoint(Savepoint savepoint) {
        if (savepoint != null) {
            try {
                ((JdbcSqlTransaction) getTransaction()).getConnection().rollback(savepoint);
            } catch (SQLException ex) {
                throw getPlatform().getSqlTemplate().translate(ex);
            }
        }
    }

    /**
     * Any SQLSTATE of class 23, the SQL standard's integrity constraint violation class, counts
     * here, so an insert that fails on a not-null or foreign key rule is also rolled back to its
     * savepoint and returned as a conflict; the engine's writer asks the platform's SQL template
     * whether the error is a unique key violation.
     */
    protected boolean isUniqueKeyViolation(Throwable ex) {
        Throwable cause = ex;
        while (cause != null) {
            if (cause instanceof SqlException && ((SqlException) cause).getSqlState() != null) {
                return ((SqlException) cause).getSqlState().startsWith("23");
            }
            if (cause instanceof java.sql.SQLException) {
                String state = ((java.sql.SQLException) cause).getSQLState();
                return state != null && state.startsWith("23");
            }
            cause = cause.getCause() == cause ? null : cause.getCause();
        }
        return false;
    }

    public DmlStatement getCurrentDmlStatement() {
        return currentDmlStatement;
    }

    public Object[] getCurrentDmlValues() {
        return currentDmlValues;
    }
}
