/*
 * Reads SQL Server change tracking for the configured tables and turns each tracked change into a
 * Data event, with the change version as its transaction id. A caller sets the trigger map, start
 * and end versions and open transactions, then calls open, alternates hasData and readData, and
 * finishes with close. Tables are ordered by foreign keys. Rows are either all read and sorted in
 * memory, with deletes after the other changes, or streamed one table at a time. In streaming mode
 * a per-table LogMarker records how far each table has been read. Tables left unfinished at close
 * are returned as open transactions so the next run resumes from them.
 */
package com.norsator.symmetric.log;

import de.schlichtherle.util.ObfuscatedString;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Database;
import org.norsator.db.model.Table;
import org.norsator.db.sql.DmlStatement;
import org.norsator.db.sql.ISqlReadCursor;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.sql.Row;
import org.norsator.db.sql.mapper.RowMapper;
import org.norsator.db.sql.mapper.StringMapper;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsSqlTransactionMiner implements ITransactionMiner {
    final private Logger log = LoggerFactory.getLogger(new ObfuscatedString(new long[] {7181182499488298754L, -6360056715561970144L, 545864841753251115L, -5737924865240080987L, 6040589272120710487L, 1197851835686942129L, 3322505246621020981L}).toString());

    /**
     * Alias of the extra user-table key column added by buildSelectSql. A null value there on an
     * insert or update shows the outer join found no row in the user table.
     */
    private static final String SOURCE_PK_COLUMN_ALIAS = "SOURCE_PK_COLUMN1";

    protected ISymmetricEngine engine;
    protected ISqlTemplate sqlTemplate;
    protected Map<String, LogTrigger> logTriggerMap;
    protected List<LogTrigger> logTriggers;
    /**
     * Markers handed in by setOpenTransactions before open, and the unfinished markers saved by
     * close for the caller to carry into the next run.
     */
    protected Collection<LogMarker> openTransactions;
    /**
     * Live markers keyed by fully qualified source table name. Each holds the change version at
     * which its table's query starts.
     */
    protected Map<String, LogMarker> openTransactionMarkers;
    protected Iterator<LogTrigger> triggerIterator;
    protected LogTrigger currentTrigger;
    protected ISqlReadCursor<Row> cursor;
    protected Iterator<Data> dataIterator;
    protected Data currentData;
    protected long startId;
    protected long endId;
    protected long currentId;
    /**
     * Starts at -1 and is reset to 0 by close. checkCurrentVersion only counts changes when it is
     * 0.
     */
    protected long totalRowsScanned = -1;
    /**
     * True means every change is gathered into a list during open and replayed from it. False
     * means rows stream from one cursor per table.
     */
    protected boolean sortInMemory;
    /**
     * Version seen by the previous checkCurrentVersion call, used to tell whether the current
     * version has moved since then.
     */
    protected long lastCheckedId;
    /**
     * Number of changes counted at lastCheckedId on the previous check. Two equal non-zero counts
     * in a row allow the current version to be used as is.
     */
    protected long changeCountSeen;

    public final static String CHANGE_TABLE_NAME = "CHANGETABLE";
    public final static String CHANGES_FUNCTION = "CHANGES";
    public final static String SYS_CHANGE_VERSION_COLUMN = "SYS_CHANGE_VERSION";
    public final static String SYS_CHANGE_COLUMNS_COLUMN = "SYS_CHANGE_COLUMNS";
    public final static String SYS_CHANGE_OPERATION_COLUMN = "SYS_CHANGE_OPERATION";
    public final static String SYS_CHANGE_CONTEXT_COLUMN = "SYS_CHANGE_CONTEXT";
    public final static String CURRENT_VERSION_FUNCTION = "CHANGE_TRACKING_CURRENT_VERSION";

    public MsSqlTransactionMiner(ISymmetricEngine engine) {
        this.engine = engine;
        this.sqlTemplate = engine.getTargetDialect().getPlatform().getSqlTemplate();
        this.openTransactionMarkers = new HashMap<>();
    }

    @Override
    public boolean handlesSaveOfNextID() {
        return false;
    }

    @Override
    public void savePositionAndCommit(ISqlTransaction transaction) {
    }

    /**
     * Chooses in-memory or streaming mode, orders the tables, and leaves either dataIterator or
     * the first cursor ready for hasData.
     */
    @Override
    public void open() throws TransactionMinerEarlyTerminateException {
        sortInMemory = engine.getParameterService().is("log.miner.mssql.sort.in.memory", true);

        // sortLogTriggers may clear sortInMemory when open transactions exist, so the mode read
        // above can change here.
        List<LogTrigger> orderedLogTriggers = sortLogTriggers();
        if (log.isDebugEnabled()) {
            if (engine.getParameterService().is("log.miner.mssql.use.tsql.detect.changes", true)) {
                log.debug("Retrieving changes detected in {} tables: [{}]", orderedLogTriggers.size(), LogTrigger.toString(orderedLogTriggers));
            } else {
                log.debug("Scanning for changes in {} configured tables: [{}]", orderedLogTriggers.size(), LogTrigger.toString(orderedLogTriggers));
            }
        }

        boolean allDataRead = true;
        if (sortInMemory) {
            long sortInMemoryMaxRows = engine.getParameterService().getLong("log.miner.mssql.sort.in.memory.max.rows", 1000000);

            List<Data> allData = new ArrayList<Data>();
            Map<LogTrigger, List<Data>> deleteMap = new HashMap<LogTrigger, List<Data>>();
            long dataCount=0;
            long deleteCount=0;
            long ts = System.currentTimeMillis();
            long startTime = ts;
            triggerIterator = orderedLogTriggers.iterator();
            openNextCursor();
            // In-memory mode drains every cursor through fetchNextData, which also moves from
            // table to table. When a table is exhausted, its marker is removed.
            while (fetchNextData()) {
                // The check runs before the row is stored. With a max of 1000000, the 1000001st
                // row ends the loop unsaved, which is harmless because the fallback below reads
                // every table again from the start.
                if (dataCount == sortInMemoryMaxRows) {
                    allDataRead = false;
                    break;
                }
                // Deletes are held per trigger so they can be replayed after all other changes, in
                // reverse foreign key order.
                if (DataEventType.DELETE.equals(currentData.getDataEventType())) {
                    List<Data> deleteList = deleteMap.get(currentTrigger);
                    if (deleteList == null) {
                        deleteList = new ArrayList<Data>();
                    }
                    deleteList.add(currentData);
                    deleteMap.put(currentTrigger, deleteList);
                    deleteCount++;
                } else {
                    allData.add(currentData);
                }
                dataCount++;

                // Logs progress at most once a minute while rows are still being read.
                if (System.currentTimeMillis()-ts > 60000) {
                    log.info("Preparing changes has been processing for {} seconds and {} total rows with {} matching rows",
                            (System.currentTimeMillis()-startTime)/1000, totalRowsScanned, dataCount);
                    ts = System.currentTimeMillis();
                }
            }

            if (allDataRead) {
                // Walks the foreign key order backwards, so child rows are deleted before the
                // parent rows they reference.
                for (int i=orderedLogTriggers.size()-1; i>=0; i--) {
                    List<Data> deleteList = deleteMap.get(orderedLogTriggers.get(i));
                    if (deleteList != null) {
                        allData.addAll(deleteList);
                    }
                }
                // Collections.sort is stable, so changes with the same version keep the order
                // built above: non-deletes first, then child deletes before parent deletes.
                if (engine.getParameterService().is("log.miner.mssql.sort.by.transaction.id", true)) {
                    log.debug("Sorting by transaction ID");
                    Collections.sort(allData, new Comparator() {
                        @Override
                        public int compare(Object d1, Object d2) {
                            return compareByTransactionId((Data) d1, (Data) d2);
                        }
                        public int compareByTransactionId(Data d1, Data d2) {
                            // Parses the transaction id as a long, since it holds the change
                            // version written by fetchNextData.
                            return Long.valueOf(Long.parseLong(d1.getTransactionId())).compareTo(Long.valueOf(Long.parseLong(d2.getTransactionId())));
                        }
                    });
                }
                log.debug("Read {} changes ({} were deletes), sorting resulted in {} changes", dataCount, deleteCount, allData.size());

                dataIterator = allData.iterator();
                return;
            } else {
                log.warn("Max rows of {} was reached for sorting in memory, so processing each table in foreign key order", sortInMemoryMaxRows);
                // Falls back to streaming. The cursor is closed so openNextCursor below starts
                // again with the first table.
                sortInMemory = false;
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }

        // Seeds one marker per table at startId. The trigger history id is the marker's xid, which
        // sortLogTriggers looks up on the next run. Markers already loaded from open transactions
        // are left untouched.
        if (!sortInMemory && openTransactionMarkers.size() == 0) {
            for (LogTrigger lt : orderedLogTriggers) {
                int triggerHistId = lt.getTriggerHistory().getTriggerHistoryId();
                LogMarker logMarker = new LogMarker(String.valueOf(triggerHistId), startId);
                openTransactionMarkers.put(lt.getTriggerHistory().getFullyQualifiedSourceTableName(), logMarker);
            }
        }

        triggerIterator = orderedLogTriggers.iterator();
        openNextCursor();
    }

    @Override
    public boolean hasData() throws TransactionMinerEarlyTerminateException {
        // In streaming mode this call fetches the next row, so exactly one readData call must
        // follow each true result. Calling it twice would skip a row.
        if (sortInMemory)
            return dataIterator.hasNext();
        else
            return fetchNextData();
    }

    /**
     * Scans the current cursor until a row passes the trigger's event type and sync condition,
     * opening the next table's cursor whenever one runs out. Returns false only when no table is
     * left.
     */
    protected boolean fetchNextData() throws TransactionMinerEarlyTerminateException {
        while (cursor != null) {
            // Move to next record
            Row row = cursor.next();
            if (row != null) {
                totalRowsScanned++;
                if (log.isDebugEnabled()) {
                    log.debug("Row: {}", row);
                }

                // Each row's change version becomes the transaction id of the Data event and,
                // through readData, the position stored in the table's marker.
                long changeId = row.getLong(SYS_CHANGE_VERSION_COLUMN);
                String changeOp = row.getString(SYS_CHANGE_OPERATION_COLUMN);
                DataEventType eventType = DataEventType.getEventType(changeOp);

                Object mssqlCheckPkVal = row.get(SOURCE_PK_COLUMN_ALIAS);
                // The change table lists the change, but the user table row is not visible yet.
                // The whole run is ended so it can be retried, rather than sending empty row data.
                if (mssqlCheckPkVal == null && (eventType.getDmlType() == DmlStatement.DmlType.INSERT || eventType.getDmlType() == DmlStatement.DmlType.UPDATE)) {
                    throw new TransactionMinerEarlyTerminateException("Logging detected insert or update that did not have data in user table yet, this can happen on a busy system and mining will be attempted again on next run of the job.");
                }

                if (currentTrigger.matchesEventType(eventType)) {
                    byte[] changeContextBytes = row.getBytes(SYS_CHANGE_CONTEXT_COLUMN);
                    String sourceNodeId = null;
                    if (changeContextBytes != null) {
                        try {
                            // Decodes the context bytes with the platform default charset. For
                            // example, "SymmetricDS:001" yields the source node id "001", the text
                            // after the last colon.
                            String changeContext = new String(changeContextBytes);
                            if (changeContext.startsWith("SymmetricDS")) {
                                sourceNodeId = changeContext.substring(changeContext.lastIndexOf(":") + 1);
                            }
                        } catch (Exception e) {
                            log.warn("Unable to read CHANGETABLE.SYS_CHANGE_CONTEXT as it was not a string", e);
                        }
                    }

                    // The key values come from the change table, which still holds them for
                    // deleted rows. The full row is only built for non-deletes, because a delete's
                    // user table columns are null from the outer join.
                    String pkData = formatRowValues(row, currentTrigger.getTriggerHistory().getParsedPkColumnNames());
                    String rowData = null;
                    if (!eventType.equals(DataEventType.DELETE)) {
                        rowData = formatRowValues(row, currentTrigger.getTriggerHistory().getParsedColumnNames());
                    }

                    Data data = new Data(currentTrigger.getTriggerHistory().getSourceTableName(), eventType, rowData, pkData,
                            currentTrigger.getTriggerHistory(), currentTrigger.getTrigger().getChannelId(), String.valueOf(changeId), sourceNodeId);
                    if (currentTrigger.meetsSyncCondition(data)) {
                        currentData = data;
                        return true;
                    }
                }
            } else {
                // Move to next cursor
                openNextCursor();
            }
        }
        return false;
    }

    /**
     * Must follow a true hasData. In streaming mode the table's marker advances to this row's
     * version, so an interrupted run resumes at that version.
     */
    @Override
    public Data readData() {
        if (sortInMemory) {
            currentData = dataIterator.next();
            // One less than the version, so the version of the row just returned is not counted as
            // fully read.
            currentId = Long.valueOf(currentData.getTransactionId()) - 1;
        } else {
            LogMarker logMarker = openTransactionMarkers
                    .get(currentTrigger.getTriggerHistory().getFullyQualifiedSourceTableName());
            if (logMarker != null) {
                logMarker.setStartId(Long.valueOf(currentData.getTransactionId()));
            }
        }
        return currentData;
    }

    /**
     * Closing the cursor means the current table was read to the end, so its marker is dropped.
     * Only unfinished tables keep markers for close to save.
     */
    protected void openNextCursor() {
        if (cursor != null) {
            cursor.close();

            openTransactionMarkers.remove(currentTrigger.getTriggerHistory().getFullyQualifiedSourceTableName());
        }

        if (triggerIterator.hasNext()) {
            currentTrigger = triggerIterator.next();
            String sql = buildSelectSql(currentTrigger.getTriggerHistory(), currentTrigger);
            long queryStartId = startId;
            // A table with a marker resumes from the marker's version instead of startId.
            if (openTransactionMarkers.size() > 0) {
                LogMarker logMarker = openTransactionMarkers
                        .get(currentTrigger.getTriggerHistory().getFullyQualifiedSourceTableName());
                if (logMarker != null) {
                    queryStartId = logMarker.getStartId();
                }
            }

            log.debug("Running SQL: {} [{}, {}]", sql, queryStartId, endId);
            // CHANGES returns versions above its argument, so passing queryStartId - 1 includes
            // queryStartId. For example, start 100 and end 150 read versions 100 to 150.
            cursor = sqlTemplate.queryForCursor(sql, new RowMapper(), new Object[] { queryStartId - 1, endId }, new int[] { Types.BIGINT, Types.BIGINT });
        } else {
            cursor = null;
            // With every table read, the position becomes the end of the scanned range.
            currentId = endId;
        }
    }

    /**
     * Builds the change query for one table. Key columns come from the change table and the
     * remaining columns from the user table, joined on every primary key column.
     */
    protected String buildSelectSql(TriggerHistory history, LogTrigger logTrigger) {
        // build select columns and join condition
        StringBuilder columnNames = new StringBuilder();
        StringBuilder join = new StringBuilder();

        // the first pkLen columns are taken from the change tracking table (c), the rest from the user table (t)
        int pkLen = history.getParsedPkColumnNames().length;
        int idx = 0;

        for (String columnName : history.getParsedColumnNames()) {
            if (columnNames.length() != 0) {
                columnNames.append(", ");
            }
            columnNames.append(idx++ < pkLen ? "c." : "t.");
            columnNames.append("\"").append(columnName).append("\"");
        }

        // select the first primary key column from the user table so a missing user table row can be detected
        if (pkLen > 0) {
            columnNames.append(", ").append("t.\"")
                    .append(history.getParsedPkColumnNames()[0]).append("\" as ").append(SOURCE_PK_COLUMN_ALIAS);
        }

        // join primary keys on equivalent columns from table and change tracking table
        for (String pkName : history.getParsedPkColumnNames()) {
            if (join.length() != 0) {
                join.append(" and ");
            }
            join.append("t.").append("\"").append(pkName).append("\" = c.\"").append(pkName).append("\"");
        }

        // have to quote source names
        String tableName = history.getFullyQualifiedSourceTableName();
        // Brackets each name part. For example, cat.dbo.orders becomes [cat].[dbo].[orders].
        tableName = "[" + tableName.replaceAll("\\.", "].[") + "]";

        // The outer join keeps changes whose user row no longer exists, as with deletes, and gives
        // them null user columns.
        String sql = "select c.SYS_CHANGE_VERSION, c.SYS_CHANGE_OPERATION, c.SYS_CHANGE_CONTEXT, " + columnNames +
                " from CHANGETABLE (CHANGES " + tableName + ", ?) as c LEFT OUTER JOIN " +
                tableName + " t on " + join + " where c.SYS_CHANGE_VERSION <= ?";

        if (!logTrigger.getTrigger().isSyncOnIncomingBatch()) {
            // skip changes made by SymmetricDS itself
            sql += " and (c.SYS_CHANGE_CONTEXT is null or c.SYS_CHANGE_CONTEXT not like 'SymmetricDS%') ";
        }

        // Streaming mode needs version order within a table so the marker only moves forward.
        // In-memory mode sorts after reading instead.
        if (!sortInMemory) {
            sql += " order by c.SYS_CHANGE_VERSION";
        }

        return sql;
    }

    /**
     * Builds the comma-separated row text. Each non-null value is quoted and each null leaves an
     * empty slot. For example, 5, null and a"b give "5",,"a\"b".
     */
    protected String formatRowValues(Row row, String[] columnNames) {
        StringBuilder sb = new StringBuilder();
        if (columnNames != null) {
            boolean first = true;
            for (String name : columnNames) {
                if (!first) {
                    sb.append(",");
                }
                first = false;
                Object object = row.get(name);
                if (object != null) {
                    if (object instanceof String) {
                        // Replace each backslash in string with two backslashes
                        // so the data is preserved by encoding backslashes as escaped characters.
                        object = object.toString().replace("\\", "\\\\");

                        // Escape the quote identifier inside of string with a backslash so the quotes
                        // do not end the string data portion.
                        object = object.toString().replace("\"", "\\\"");
                    } else if (object instanceof Boolean) {
                        object = ((Boolean)object) ? "1" : "0";
                    } else if (object instanceof byte[]) {
                        object = new String(Base64.encodeBase64((byte[])object));
                    }
                    sb.append("\"").append(object.toString()).append("\"");
                }
            }
        }
        return sb.toString();
    }

    @Override
    public void close() {
        // Resets the counters. A zero currentId makes the next getCurrentId query the database.
        totalRowsScanned = 0;
        currentId = 0;

        // The markers still present belong to tables not read to the end. They are kept as
        // openTransactions for the caller to save and pass back.
        openTransactions = new ArrayList<>(openTransactionMarkers.values());
        openTransactionMarkers.clear();

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    /**
     * Returns the position reached by reading. After close it returns the database's current
     * change tracking version, minus one unless checkCurrentVersion has confirmed that version is
     * settled.
     */
    @Override
    public long getCurrentId() {
        if (currentId == 0) {
            currentId = sqlTemplate.queryForLong("select " + CURRENT_VERSION_FUNCTION + "()");
            if (!checkCurrentVersion()) {
                currentId = currentId - 1;
            }
        }
        return currentId;
    }

    /**
     * Trusts the current version only when it is seen unchanged over repeated checks with nothing
     * scanned. For example, version 500 first seen gives 499. Seen again with 3 changes, it still
     * gives 499 and stores 3. Seen once more with 3 changes, it gives 500.
     */
    protected boolean checkCurrentVersion() {
        boolean useCurrentVersion = false;

        if (totalRowsScanned == 0 && currentId > 1) {
            // A version equal to startId, or one that moved since the last check, restarts the
            // watch.
            if (currentId == startId || currentId != lastCheckedId) {
                changeCountSeen = 0;
            } else {
                log.debug("Checking if changes recorded for current version {}", currentId);

                long count = 0;
                if (engine.getParameterService().is("log.miner.mssql.use.tsql.detect.changes", true)) {
                    count = countChangesByCatalogs();
                } else {
                    count = countChangesByVersion();
                }
                log.debug("Found {} changes recorded for current version {}", count, currentId);

                // if the change count is unchanged since the last check,
                // start using the current change tracking version.
                if (count != 0 && count == changeCountSeen) {
                    useCurrentVersion = true;
                    log.info("Using current version {} after watching {} rows", currentId, count);
                } else {
                    changeCountSeen = count;
                }
            }
        } else {
            changeCountSeen = 0;
        }
        lastCheckedId = currentId;
        return useCurrentVersion;
    }

    /**
     * Counts changes recorded at exactly currentId in each configured table, leaving out changes
     * made by SymmetricDS itself unless the trigger syncs incoming batches.
     */
    protected long countChangesByVersion() {
        long count = 0;
        for (LogTrigger logTrigger : getLogTriggers()) {
            String tableName = logTrigger.getTriggerHistory().getFullyQualifiedSourceTableName();
            tableName = "[" + tableName.replaceAll("\\.", "].[") + "]";
            String sql = "select count(*) from CHANGETABLE (CHANGES " + tableName +
                    ", ?) as c where c.SYS_CHANGE_VERSION <= ?";
            if (!logTrigger.getTrigger().isSyncOnIncomingBatch()) {
                sql += " and (c.SYS_CHANGE_CONTEXT is null or c.SYS_CHANGE_CONTEXT not like 'SymmetricDS%') ";
            }
            count += sqlTemplate.queryForLong(sql, currentId - 1, currentId);
        }
        return count;
    }

    /**
     * Counts changes at exactly currentId across every change-tracked table of each source
     * catalog. When no trigger names a catalog, the platform's default catalog is used.
     */
    protected long countChangesByCatalogs() {
        long count = 0;
        Set<String> catalogs = new HashSet<String>();
        for (LogTrigger logTrigger : getLogTriggers()) {
            String catalog = logTrigger.getTriggerHistory().getSourceCatalogName();
            if (StringUtils.isNotBlank(catalog)) {
                catalogs.add(catalog);
            }
        }
        if (catalogs.isEmpty()) {
            catalogs.add(engine.getTargetDialect().getPlatform().getDefaultCatalog());
        }
        for (String catalog : catalogs) {
            String sql = buildTotalCountSql(catalog);
            count += sqlTemplate.queryForLong(sql);
        }
        return count;
    }

    @Override
    public long getTotalRowsScanned() {
        return totalRowsScanned;
    }

    @Override
    public Collection<LogMarker> getOpenTransactions() {
        // Returns the live map values, so the result changes as tables finish or are reloaded.
        return openTransactionMarkers.values();
    }

    @Override
    public void setLogTriggerMap(Map<String, LogTrigger> logTriggerMap) {
        this.logTriggerMap = logTriggerMap;
    }

    @Override
    public void setStartId(long id) {
        // Also sets currentId, so getCurrentId reports the start until reading moves it.
        this.startId = id;
        this.currentId = id;
    }

    @Override
    public void setEndId(long id) {
        this.endId = id;
    }

    @Override
    public void setOpenTransactions(Collection<LogMarker> openTransactions) {
        this.openTransactions = openTransactions;
    }

    /**
     * Caches the first ordering. sortLogTriggers also replaces the cache each time open calls it.
     */
    protected List<LogTrigger> getLogTriggers() {
        if (logTriggers == null) {
            logTriggers = sortLogTriggers();
        }
        return logTriggers;
    }

    /**
     * Collects the table metadata of each trigger, narrows the set to the tables that need
     * reading, sorts them by foreign keys and maps them back to triggers through logTriggerMap by
     * fully qualified table name.
     */
    protected List<LogTrigger> sortLogTriggers() {
        log.debug("Looking up foreign keys to sort {} configured tables", logTriggerMap.size());
        List<Table> tables = new ArrayList<Table>();
        Map<String, Table> targetExternalIdTableMap = new HashMap<>();
        for (LogTrigger logTrigger : logTriggerMap.values()) {
            Trigger trigger = logTrigger.getTrigger();
            String triggerId = trigger.getTriggerId();
            TriggerHistory triggerHistory = logTrigger.getTriggerHistory();
            Table table = targetExternalIdTableMap.get(triggerId);
            if (table != null) {
                try {
                    table = (Table) table.clone();
                    table.setName(triggerHistory.getSourceTableName());
                } catch (CloneNotSupportedException ex) {
                    log.debug("Failed to clone table", ex);
                }
            } else {
                table = engine.getTargetDialect().getPlatform().getTableFromCache(
                        triggerHistory.getSourceCatalogName(), triggerHistory.getSourceSchemaName(),
                        triggerHistory.getSourceTableName(), false);
                // Metadata for a trigger whose source name contains $(targetExternalId) is looked
                // up once per trigger id. The branch above clones it for each history, renamed to
                // that history's source table.
                if (table != null && trigger.getSourceTableName().contains("$(targetExternalId)")) {
                    targetExternalIdTableMap.put(triggerId, table);
                }
            }
            if (table != null) {
                tables.add(table);
            } else if (!trigger.getSourceTableName().contains("*")) {
                log.warn("Unable to find metadata for table {}.{}.{}", trigger.getSourceCatalogName(),
                        trigger.getSourceSchemaName(), trigger.getSourceTableName());
            }
        }

        Map<String, Table> tablesMap = new TreeMap<String, Table>();
        for (Table table : tables) {
            tablesMap.put(table.getFullyQualifiedTableName(), table);
        }

        // Resuming a run limits the tables to those with saved markers and forces streaming mode,
        // since the markers only apply to per-table cursors.
        if (openTransactions.size() > 0) {
            log.debug("Parsing open transactions");
            sortInMemory = false;
            tables = new ArrayList<Table>();
            Map<Long, TriggerHistory> triggerHistMap = engine.getTriggerRouterService().getHistoryRecords();
            for (LogMarker logMarker : openTransactions) {
                // The marker xid holds a trigger history id, as written in open.
                TriggerHistory triggerHist = triggerHistMap.get(Long.parseLong(logMarker.getXid()));
                if (triggerHist != null) {
                    String catalog = triggerHist.getSourceCatalogName();
                    if (catalog == null) {
                        catalog = engine.getTargetDialect().getPlatform().getDefaultCatalog();
                    }
                    String schema = triggerHist.getSourceSchemaName();
                    if (schema == null) {
                        schema = engine.getTargetDialect().getPlatform().getDefaultSchema();
                    }
                    Table table = tablesMap.get(Table.getFullyQualifiedTableName(catalog, schema, triggerHist.getSourceTableName()));
                    if (table != null) {
                        tables.add(table);
                        // Reloads the marker so openNextCursor resumes this table from the
                        // marker's version.
                        openTransactionMarkers.put(triggerHist.getFullyQualifiedSourceTableName(), logMarker);
                    }
                }
            }
        } else if (engine.getParameterService().is("log.miner.mssql.use.tsql.detect.changes", true)) {
            log.debug("Detecting changes using TSQL statement");
            Set<String> catalogs = new HashSet<String>();
            for (Table table : tables) {
                catalogs.add(table.getCatalog());
            }
            tables = new ArrayList<Table>();
            for (String catalog : catalogs) {
                String sql = buildTsqlDetectSql(catalog);
                for (String name : sqlTemplate.query(sql, new StringMapper())) {
                    // The script returns names such as [cat].[dbo].[orders]. Stripping the
                    // brackets gives cat.dbo.orders, the form used as keys in tablesMap.
                    name = name.replaceAll("\\[", "");
                    name = name.replaceAll("\\]", "");
                    Table table = tablesMap.get(name);
                    if (table != null) {
                        tables.add(table);
                    }
                }
            }
            log.debug("TSQL detected {} tables changed across {} catalogs", tables.size(), catalogs.size());
        }

        logTriggers = new ArrayList<LogTrigger>();
        // Tables are read in foreign key order, so parent inserts come before their children's.
        for (Table table : Database.sortByForeignKeys(tables)) {
            logTriggers.add(logTriggerMap.get(table.getFullyQualifiedTableName()));
        }
        return logTriggers;
    }

    /**
     * Lists the catalog's tracked tables that have any change between startId and endId,
     * inclusive.
     */
    protected String buildTsqlDetectSql(String catalog) {
        return buildChangeCountScript(catalog, startId - 1, endId,
                "declare @changes as table (table_name nvarchar(386));\n",
                "   if @count > 0\n" +
                "   begin\n" +
                "      insert into @changes (table_name) select '[" + catalog + "].' + @table_name;\n" +
                "   end\n",
                "select * from @changes;");
    }

    /**
     * Sums the changes at exactly currentId over the catalog's tracked tables, without filtering
     * by change context.
     */
    protected String buildTotalCountSql(String catalog) {
        return buildChangeCountScript(catalog, currentId - 1, currentId,
                "declare @total bigint\n" +
                "set @total = 0\n",
                "set @total = @total + @count\n",
                "select @total;");
    }

    protected String buildChangeCountScript(String catalog, long fromId, long toId, String declareStr,
            String inLoopStr, String returnStr) {
        String escapedCatalog = "[" + catalog + "]";
        return "declare @table_name nvarchar(257);\n" +
               declareStr +
               "declare tables cursor\n" +
               "   local static forward_only read_only for\n" +
               "   select '[' + s.name + '].[' + o.name + ']' from " + escapedCatalog + ".sys.change_tracking_tables c\n" +
               "   join " + escapedCatalog + ".sys.objects o on o.object_id = c.object_id\n" +
               "   join " + escapedCatalog + ".sys.schemas s on s.schema_id = o.schema_id\n" +
               "open tables;\n" +
               "fetch next from tables into @table_name\n" +
               "while @@FETCH_STATUS = 0\n" +
               "begin\n" +
               "   declare @sql nvarchar(256)\n" +
               "   declare @count int\n" +
               "   set @sql = 'select @count = count(*) from " + CHANGE_TABLE_NAME + " (" + CHANGES_FUNCTION + " " + escapedCatalog +
                           ".' + @table_name + ', " + fromId + ") c where c." + SYS_CHANGE_VERSION_COLUMN + " <= " + toId + "'\n" +
               "   exec sp_executesql @sql, N'@count int output', @count output\n" +
               inLoopStr +
               "   fetch next from tables into @table_name;\n" +
               "end\n" +
               "close tables;\n" +
               "deallocate tables;\n" +
               returnStr;
    }

    @Override
    public boolean isWaitsForCommit() {
        return false;
    }

    @Override
    public boolean needsIncomingTransactions() {
        return false;
    }

    @Override
    public void setIncomingTransactions(Map<String, IncomingTransaction> incomingTransactions) {
    }

    @Override
    public void setTransaction(ISqlTransaction transaction) {
    }

    @Override
    public Set<String> getIncomingMinedTransactionIds() {
        return null;
    }
}
