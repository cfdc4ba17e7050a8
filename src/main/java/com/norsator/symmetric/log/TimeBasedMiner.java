package com.norsator.symmetric.log;

import de.schlichtherle.util.ObfuscatedString;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.Table;
import org.norsator.db.model.TypeMap;
import org.norsator.db.platform.DatabaseInfo;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.DmlStatement;
import org.norsator.db.sql.DmlStatementOptions;
import org.norsator.db.sql.ISqlReadCursor;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.sql.Row;
import org.norsator.db.sql.mapper.RowMapper;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.TriggerHistory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mines changes by selecting rows whose capture column lies in a range, not by reading a log.
 * Timestamp columns use the window [timeStartId, timeEndId) in epoch milliseconds; numeric columns
 * use a stored position for each table.
 */
public class TimeBasedMiner implements ITransactionMiner {

    private final Logger log = LoggerFactory.getLogger(new ObfuscatedString(new long[] { 8886704204307295887L,
            -5675360542843720959L, -728619952665306708L, -3843516293604016341L, -2325079167859626931L,
            -19937061507662264L, 8971852687259326998L }).toString());

    // The engine that we are running on.
    protected ISymmetricEngine engine;

    // The sqlTemplate that we are using.
    protected ISqlTemplate sqlTemplate;

    // The map of triggers keyed by fully qualified table name.
    protected Map<String, LogTrigger> logTriggerMap;

    // The iterator through the log triggers that we are scanning.
    protected Iterator<LogTrigger> logIterator;

    // The current log trigger being used for this scan.
    protected LogTrigger logTrigger;

    // The next Data that will be sent back on a read
    protected Data nextData;

    // The starting id and ending id
    protected long timeStartId;
    protected long timeEndId;
    protected long timeCurrentId;

    // The starting and ending id for tables that have numeric capture columns
    protected long tableNumericStartId;
    protected long tableNumericEndId;

    // The total number of rows that have been retrieved
    // from the DB across all SQL requests
    protected long totalRowsScanned;

    // The ISqlReadCursor
    protected ISqlReadCursor<Row> cursor;

    // The target platform being used by this engine instance.
    protected IDatabasePlatform targetPlatform;

    // The target platform's databaseInfo.
    protected DatabaseInfo databaseInfo;

    // The current table that we are processing
    protected Table currentTable;

    // The fully qualified table name of the current table
    // processing. This is used only in context.
    protected String currentFullyQualifiedTableName;

    // Whether the current table has a numeric capture column
    // of not.
    protected boolean isNumericCaptureColumn;

    // The name of the numeric capture column.
    protected String numericCaptureColumnName;

    // Whether we have actually read rows from the given
    // cursor of data. If so, then we can update the table
    // id values for the next query.
    protected boolean hasReadNumericCaptureData;

    // The transaction that is used to commit and write
    // context.
    protected ISqlTransaction transaction;

    /**
     * getOpenTransactions returns this map's values; this class adds no entries to it.
     */
    protected Map<String, LogMarker> openTransactionsByTable;

    public TimeBasedMiner(ISymmetricEngine engine) {
        this.engine = engine;
        this.sqlTemplate = engine.getTargetDialect().getTargetPlatform().getSqlTemplate();
        this.targetPlatform = engine.getTargetDialect().getTargetPlatform();
        this.databaseInfo = targetPlatform.getDatabaseInfo();
        this.openTransactionsByTable = new HashMap<String, LogMarker>();
    }

    /*
     * (non-Javadoc)
     * @see com.norsator.symmetric.log.ITransactionMiner#open()
     */
    public void open() throws TransactionMinerEarlyTerminateException {
        // Tables are scanned one at a time in the order this list gives.
        List<LogTrigger> orderedLogTriggers = getLogTriggersInForeignKeyOrder();

        if (log.isDebugEnabled()) {
            log.debug("Scanning for {} tables: [{}]", orderedLogTriggers.size(), LogTrigger.toString(orderedLogTriggers));
        }

        logIterator = orderedLogTriggers.iterator();
        // When no table qualifies, the cursor is left null and hasData returns false.
        nextCursor();
    }

    /**
     * Build a new cursor for the next {@link LogTrigger} for processing.
     */
    protected void nextCursor() {
        // Only one cursor is open at a time; the previous table's cursor is closed before the next
        // is opened.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        if (logIterator.hasNext()) {
            while(logIterator.hasNext()) {
                logTrigger = logIterator.next();
                // Triggers with no time-based capture column are skipped.
                if (!StringUtils.isEmpty(logTrigger.getTrigger().getTimeBasedCaptureColumn())) {
                    TriggerHistory history = logTrigger.getTriggerHistory();
                    Table table = engine.getTargetDialect().getTargetPlatform().getTableFromCache(history.getSourceCatalogName(),
                            history.getSourceSchemaName(), history.getSourceTableName(), false);
                    
                    Column captureColumn = table.getColumnWithName(logTrigger.getTrigger().getTimeBasedCaptureColumn());
                    // A configured capture column missing from the table skips that trigger with
                    // an info log and does not stop the scan.
                    if (captureColumn==null) {
                        log.info("Unable to find column "+logTrigger.getTrigger().getTimeBasedCaptureColumn()+" on table "+table.getFullyQualifiedTableName());
                        continue;
                    }
                    
                    // A numeric capture column is scanned by a stored id range; any other type
                    // uses the shared time window.
                    if (TypeMap.isNumericType(captureColumn.getJdbcTypeCode())) {
                        this.isNumericCaptureColumn = true;
                        this.currentTable = table;
                        currentFullyQualifiedTableName = table.getFullyQualifiedTableName();
                        tableNumericStartId = engine.getContextService().getLong(getContextNextIdName());
                        // Zero means no saved position, so the scan starts at the current max of
                        // the first key column.
                        if (tableNumericStartId == 0) {
                            tableNumericStartId = getTableMaxId();
                        }
                        // Each numeric query covers at most 50000 ids, e.g. start 1200 gives the
                        // range [1200, 51200).
                        tableNumericEndId = tableNumericStartId + 50000;
                        // Reset so that, when this cursor returns no rows, the saved position
                        // is not taken from a row read.
                        hasReadNumericCaptureData = false;
                        this.numericCaptureColumnName = captureColumn.getName();
                        
                        log.debug("Starting numeric mining for table " + currentFullyQualifiedTableName + " with pk=" + tableNumericStartId);
                    } else {
                        this.isNumericCaptureColumn = false;
                    }

                    String sql = getChangeTableSql(history, logTrigger, table, isNumericCaptureColumn);
                    if (log.isDebugEnabled()) {
                    	if (this.isNumericCaptureColumn) {
                    		log.debug("Running SQL: {} [{}, {}]", sql, tableNumericStartId, tableNumericEndId);
                    	} else {
                    		log.debug("Running SQL: {} [{}, {}]", sql, new Date(timeStartId), new Date(timeEndId));
                    	}
                    }
                    
                    Object[] rangeValues = null;
                    int[] rangeTypes = null;
                    
                    // These values bind to the two placeholders in getChangeTableSql, lower bound
                    // inclusive and upper bound exclusive.
                    if (this.isNumericCaptureColumn) {
	                	rangeValues = new Object[] { tableNumericStartId, 
	                            tableNumericEndId };
	                	rangeTypes = new int[] { Types.NUMERIC,
		                        Types.NUMERIC };                    	
                    } else {
	                	rangeValues = new Object[] { new Date(timeStartId), 
	                            new Date(timeEndId) };
	                	rangeTypes = new int[] { Types.TIMESTAMP,
		                        Types.TIMESTAMP };                    	                    	
                    }
                    
                    cursor = sqlTemplate.queryForCursor(sql, new RowMapper(), 
                    		rangeValues, 
                    		rangeTypes);
                    
                    // Stops after opening one cursor; hasData calls here again once that cursor is
                    // used up.
                    return;
                }
            }
        } else {
            // With no tables left, the cursor becomes null so hasData stops, and the current id
            // moves to the window end.
            cursor = null;
            timeCurrentId = timeEndId;
        }
    }

    /**
     * Get the maximum value of the first primary key column in the given table.
     */
    protected long getTableMaxId() {
        String tableName = Table.getFullyQualifiedTableName(this.currentTable.getCatalog(), this.currentTable.getSchema(), this.currentTable.getName(),
                targetPlatform.getDatabaseInfo().getDelimiterToken(), targetPlatform.getDatabaseInfo().getCatalogSeparator(), targetPlatform
                        .getDatabaseInfo().getSchemaSeparator());

        // Requires at least one primary key column; only the first one is used.
        StringBuilder sql = new StringBuilder("select max(").append(currentTable.getPrimaryKeyColumnNames()[0])
                .append(") from ").append(tableName);

        return sqlTemplate.queryForLong(sql.toString());
    }

    /**
     * Build the SQL that we are going to run to get the data for this query,
     * selecting the rows whose capture column lies in the bound range.
     * 
     * @param history
     * @param logTrigger
     * @param runtimeTable 
     * @param isNumericCaptureColumn
     */
    protected String getChangeTableSql(TriggerHistory history, LogTrigger logTrigger, Table runtimeTable, 
            boolean isNumericCaptureColumn) {
              
        // Create a quoted list of all column names for this table.
        StringBuilder columnNames = new StringBuilder();
        for (String columnName : history.getParsedColumnNames()) {
            if (columnNames.length() != 0) {
                columnNames.append(", ");
            }
            columnNames.append("\"").append(columnName).append("\"");
        }
        
        // The capture column as the table names it: it is found ignoring case, but quoted below.
        String captureColumn = runtimeTable.getColumnWithName(logTrigger.getTrigger().getTimeBasedCaptureColumn()).getName();

        // Filter the runtime table object to remove any columns that aren't in the trigger history.
        // This is necessary when doing a fresh select to prevent select SQL statements that are built via 
        // DmlType.SELECT_ALL from containing columns that are no longer used in this table.
        runtimeTable = runtimeTable.copyAndFilterColumns(history.getParsedColumnNames(), history.getParsedPkColumnNames(), true, false);
        
        // Set the delimiter token. In case we are using delimited identifiers.
        String quote = databaseInfo.getDelimiterToken()==null ? "" : databaseInfo.getDelimiterToken();  
                    
        // We are doing a fresh select from the target table.
        DmlStatementOptions options = new DmlStatementOptions(DmlStatement.DmlType.SELECT_ALL, runtimeTable)
            .databaseInfo(targetPlatform.getDatabaseInfo())
            .quotedIdentifiers(true);
      
        DmlStatement dmlStatement = targetPlatform.createDmlStatement(options);
        StringBuffer sql = new StringBuffer(dmlStatement.getSql());
        
        // The range is half open, so a row equal to the upper bound falls into the next range.
        sql.append(" where ").append(quote).append(captureColumn).append(quote).append(" >= ? and ").append(quote).append(captureColumn).append(quote).
        append(" < ?");

        return sql.toString();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.norsator.symmetric.log.ITransactionMiner#hasData()
     */
    public boolean hasData() throws TransactionMinerEarlyTerminateException {
        Row row;
        while (cursor != null) {
            while ((row = cursor.next()) != null) {
                totalRowsScanned++;

                if (log.isDebugEnabled()) {
                    log.debug("Row: {}", row);
                }

                // If the capture column is numeric, we need to set up a few things for the next run
                // so keep track of the last value read from the source table.
                if (this.isNumericCaptureColumn) {
                    long rowValue = row.getLong(numericCaptureColumnName);
                    tableNumericEndId = hasReadNumericCaptureData ? Math.max(tableNumericEndId, rowValue) : rowValue;
                    // Once a row is read, the saved position becomes the highest value read plus one,
                    // e.g. 1350 saves 1351.
                    hasReadNumericCaptureData = true;
                }
                
                // A select cannot show which change produced a row, so every row is reported as an
                // INSERT; triggers that do not match INSERT skip it.
                DataEventType eventType = DataEventType.INSERT;

                if (logTrigger.matchesEventType(eventType)) {

                    String sourceNodeId = null;

                    String pkData = convertToCsv(row,
                            logTrigger.getTriggerHistory().getParsedPkColumnNames());
                    String rowData = null;
                    if (!eventType.equals(DataEventType.DELETE)) {
                        rowData = convertToCsv(row,
                                logTrigger.getTriggerHistory().getParsedColumnNames());
                    }
                    
                    Data data = new Data(logTrigger.getTriggerHistory().getSourceTableName(), eventType, rowData, pkData,
                            logTrigger.getTriggerHistory(), logTrigger.getTrigger().getChannelId(), null, sourceNodeId);
                    
                    // Rows that fail the sync condition are dropped, and scanning goes on with the
                    // next row.
                    if (logTrigger.meetsSyncCondition(data)) {                    
	                    nextData = data;
	                    // Returns after one row; the cursor stays open, so the next call resumes
	                    // at the following row.
	                    return true;
                    }
                }
            }
            
            // A numeric table's position is saved and committed as soon as its cursor is used up,
            // before the next table starts. This needs setTransaction to have been called first.
            if (this.isNumericCaptureColumn) {
                savePositionAndCommitByTable();                
            }

            nextCursor();
        }
        return false;
    }

    public Data readData() {
        return nextData;
    }

    public void setLogTriggerMap(Map<String, LogTrigger> logTriggerMap) {
        this.logTriggerMap = logTriggerMap;
    }

    /**
     * The current id starts at the window start.
     */
    public void setStartId(long id) {
        timeStartId = id;
        timeCurrentId = id;
    }

    public void setEndId(long id) {
        timeEndId = id;
    }

    public void setOpenTransactions(Collection<LogMarker> openTransactions) {
        // No-Op
    }

    public void close() {
        // Zero makes getCurrentId report the current time until a new start id is set.
        timeCurrentId = 0;
        if (cursor != null) {
            cursor.close();
        }
    }

    public long getTotalRowsScanned() {
        return totalRowsScanned;
    }

    /*
     * (non-Javadoc)
     * @see com.norsator.symmetric.log.ITransactionMiner#getCurrentId()
     */
    public long getCurrentId() {
        // Zero means no position yet, so the current time in milliseconds is used and kept.
        if (timeCurrentId == 0) {
            this.timeCurrentId = (new Date()).getTime();
        }
        return timeCurrentId;
    }

    /*
     * (non-Javadoc)
     * @see com.norsator.symmetric.log.ITransactionMiner#getOpenTransactions()
     */
    public Collection<LogMarker> getOpenTransactions() {
        return openTransactionsByTable.values();
    }

    /*
     * (non-Javadoc)
     * @see com.norsator.symmetric.log.ITransactionMiner#
     * needsIncomingTransactions()
     */
    public boolean needsIncomingTransactions() {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.norsator.symmetric.log.ITransactionMiner#
     * setIncomingTransactions()
     */
    public void setIncomingTransactions(Map<String, IncomingTransaction> incomingTransactions) {
        // No-Op
    }

    /*
     * (non-Javadoc)
     * @see com.norsator.symmetric.log.ITransactionMiner#
     * getIncomingMinedTransactionIds()
     */
    public Set<String> getIncomingMinedTransactionIds() {
        // Returns null, not an empty set.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.norsator.symmetric.log.ITransactionMiner#isWaitsForCommit()
     */
    public boolean isWaitsForCommit() {
        return false;
    }

    public boolean handlesSaveOfNextID() {
    	return false;
    }
    
    /**
     * The key is "log.miner.next.id." followed by the table's fully qualified name, so each
     * numeric table keeps its own position.
     */
    protected String getContextNextIdName() {
        StringBuilder sb = new StringBuilder(
                "log.miner.next.id").append(".").append(
                        currentFullyQualifiedTableName);
            return sb.toString();    	
    }
    
    /**
     * Save the next numeric id to read for the current table.
     */
    public void savePositionAndCommitByTable() {
    	// When no row was read, the saved position moves to the smallest capture value at or above
    	// the start, or stays at the start when there is none, e.g. start 1200 saves 1200.
    	engine.getContextService().save(this.transaction, getContextNextIdName(), 
            String.valueOf( (this.hasReadNumericCaptureData ? 
            			tableNumericEndId+1 : getNextCaptureId()) ));
    	transaction.commit();
    }

    private long getNextCaptureId() {
        String tableName = Table.getFullyQualifiedTableName(this.currentTable.getCatalog(), this.currentTable.getSchema(), this.currentTable.getName(),
                databaseInfo.getDelimiterToken(), databaseInfo.getCatalogSeparator(), databaseInfo.getSchemaSeparator());
        String quote = databaseInfo.getDelimiterToken()==null ? "" : databaseInfo.getDelimiterToken();
        String column = quote + numericCaptureColumnName + quote;
        long nextId = sqlTemplate.queryForLong("select min(" + column + ") from " + tableName + " where " + column + " >= ?",
                tableNumericStartId);
        return nextId > tableNumericStartId ? nextId : tableNumericStartId;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.norsator.symmetric.log.ITransactionMiner#savePositionAndCommit(
     * org.norsator.db.sql.ISqlTransaction)
     */
    public void savePositionAndCommit(ISqlTransaction transaction) {
        // The window end is saved under the shared key. Because the upper bound is exclusive, the
        // next window starting there reads no row twice.
        engine.getContextService().save(transaction, "log.miner.next.id", String.valueOf(timeEndId));
        transaction.commit();
    }

    /**
     * Get a list of {@link LogTrigger}s in foreign key order.
     */
    protected List<LogTrigger> getLogTriggersInForeignKeyOrder() {
        log.debug("Looking up foreign keys to order tables");
        List<Table> tables = new ArrayList<Table>();
        for (LogTrigger logTrigger : logTriggerMap.values()) {
            Table table = engine
                    .getTargetDialect()
                    .getPlatform()
                    .getTableFromCache(logTrigger.getTriggerHistory().getSourceCatalogName(),
                            logTrigger.getTriggerHistory().getSourceSchemaName(),
                            logTrigger.getTriggerHistory().getSourceTableName(), true);
            if (table != null) {
                tables.add(table);
            } else {
                // Triggers on wildcard table names with no metadata are skipped without a warning.
                if (!logTrigger.getTrigger().getSourceTableName().contains(("*"))) {
                    log.warn("Unable to find metadata for table {}.{}.{}", logTrigger.getTrigger().getSourceCatalogName(), logTrigger
                            .getTrigger().getSourceSchemaName(), logTrigger.getTrigger().getSourceTableName());
                }
            }
        }

        Map<String, Table> tablesMap = new TreeMap<String, Table>();
        for (Table table : tables) {
            tablesMap.put(table.getFullyQualifiedTableName(), table);
        }

        List<LogTrigger> logTriggers = new ArrayList<LogTrigger>();
        // Triggers whose table had no metadata are left out of the result.
        for (Table table : Database.sortByForeignKeys(tables)) {
            logTriggers.add(logTriggerMap.get(table.getFullyQualifiedTableName()));
        }

        return logTriggers;
    }

    /**
     * Convert the given <code>row</code> and given set of {@link Column}s to a CSV row.
     * @param row The row to convert.
     * @param columnNames The column names to convert.
     */
    protected String convertToCsv(Row row, String[] columnNames) {
        StringBuilder sb = new StringBuilder();
        if (columnNames != null) {
            boolean first = true;
            for (String name : columnNames) {
                if (!first) {
                    sb.append(",");
                }
                first = false;

                Object object = row.get(name);
                // A null value leaves an empty field between the commas.
                if (object != null) {
                    if (object instanceof String) {
                        // Backslashes are escaped before quotes, so the backslashes added for
                        // quotes are not doubled, e.g. a"b becomes "a\"b".
                        object = object.toString().replace("\\", "\\\\");
                        object = ((String) object).replace("\"", "\\\"");
                    } else if (object instanceof Boolean) {
                        object = ((Boolean) object).booleanValue() ? "1" : "0";
                    } else if (object instanceof byte[]) {
                        // Binary values are written as Base64 text.
                        object = new String(Base64.encodeBase64((byte[]) object));
                    }
                    sb.append("\"").append(object.toString()).append("\"");
                }
            }
        }
        return sb.toString();
    }

    public void setTransaction(ISqlTransaction transaction) {
        this.transaction = transaction;
    }
}
