/*
 * Reads SQL Server change tracking through a CHANGETABLE(CHANGES ...) query per logged table,
 * starting from a given version, and turns each row into a Data event. In one mode it reads every
 * table's changes into memory, up to a row cap, and sorts them by change version. In the other it
 * walks the tables one at a time in foreign key order. In that mode a LogMarker per table records
 * the version to resume from, and close hands the markers left over to the next run as open
 * transactions. clear reads the log triggers, the start version and the markers, so
 * setLogTriggers, setStartDataId and setMarkers come first. Then hasNextData and getCurrentData
 * alternate, and close ends the run.
 */
package com.norsator.symmetric.console.impl;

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
import org.norsator.symmetric.model.TriggerHistory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MssqlChangeTableMiner implements LogMinerState {
    private final Logger log = LoggerFactory.getLogger(MssqlChangeTableMiner.class.getName());
    /**
     * Alias for the first primary key column read from the user table side of the outer join; null
     * means the join found no user row.
     */
    private final String checkPkColumnName = "mssqlCheckPkColumn";

    protected ISymmetricEngine symmetricEngine;
    protected ISqlTemplate sqlTemplate;
    /**
     * Keyed by fully qualified table name; orderLogTriggers looks triggers up by
     * Table.getFullyQualifiedTableName.
     */
    protected Map<String, LoggedTrigger> logTriggerMap;

    /**
     * Markers carried from the previous run; when non-empty, clear uses per-table mode restricted
     * to those tables.
     */
    protected Collection<LogMarker> openTransactions;
    /**
     * Keyed by fully qualified source table name; each marker's xid is the trigger history id as
     * text and its start id is the version to query after.
     */
    protected Map<String, LogMarker> logMarkers;
    protected Iterator<LoggedTrigger> logTriggerIterator;
    protected LoggedTrigger currentLogTrigger;
    protected ISqlReadCursor<Row> changeCursor;
    protected Iterator<Data> sortedDataIterator;
    protected Data currentData;

    /**
     * Lower bound passed to CHANGETABLE, which returns only changes with a version above it.
     */
    protected long startChangeId;
    /**
     * Rows above this version are not returned by readNextChange.
     */
    protected long endChangeId;
    protected long lastChangeId;
    /**
     * Counts every row read, including rows filtered out, and is returned by getEndDataId.
     */
    protected long rowCount;

    protected boolean sortInMemory;

    public MssqlChangeTableMiner(ISymmetricEngine engine) {
        this.symmetricEngine = engine;
        this.sqlTemplate = engine.getTargetDialect().getPlatform().getSqlTemplate();
        this.logMarkers = new HashMap<>();
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void bindTransaction(ISqlTransaction transaction) {
    }

    @Override
    public void clear() throws LogMinerException2 {
        sortInMemory = symmetricEngine.getParameterService().is("log.miner.mssql.sort.in.memory", true);
        List<LoggedTrigger> orderedLogTriggers = orderLogTriggers();

        if (log.isDebugEnabled()) {
            log.debug("Scanning for {} tables: [{}]", orderedLogTriggers.size(),
                    LoggedTrigger.summarizeLogTriggers(orderedLogTriggers));
        }

        if (sortInMemory) {
            long sortInMemoryMaxRows = symmetricEngine.getParameterService().
                    getLong("log.miner.mssql.sort.in.memory.max.rows", 1000000L);
            List<Data> allData = new ArrayList<>();
            boolean allDataRead = true;
            long ts = System.currentTimeMillis();
            long startTime = ts;
            logTriggerIterator = orderedLogTriggers.iterator();
            openNextCursor();
            while (readNextChange()) {
                // The cap is checked before adding. With a cap of 3 and 4 matching rows, reading
                // the fourth sets allDataRead to false. With exactly 3 rows, readNextChange
                // returns false first and sorting proceeds.
                if (allData.size() == sortInMemoryMaxRows) {
                    allDataRead = false;
                    break;
                }
                allData.add(currentData);
                if (System.currentTimeMillis() - ts > 60000) {
                    log.info("Preparing changes has been processing for {} seconds and {} total rows with {} matching rows",
                            (System.currentTimeMillis() - startTime) / 1000, rowCount, allData.size());
                    ts = System.currentTimeMillis();
                }
            }
            if (allDataRead) {
                // Collections.sort is stable, so rows with an equal version keep their read order,
                // which is foreign key table order.
                Collections.sort(allData, new Comparator() {
                    public int compareTransactionIds(Data d1, Data d2) {
                        // Transaction ids hold numeric change versions
                        return Long.valueOf(d1.getTransactionId()).compareTo(Long.valueOf(d2.getTransactionId()));
                    }
                    @Override
                    public int compare(Object o, Object o1) {
                        return compareTransactionIds((Data) o, (Data) o1);
                    }
                });
                sortedDataIterator = allData.iterator();
                // Here the change cursor is already null, because readNextChange only returns
                // false after openNextCursor has run out of tables.
                return;
            } else {
                log.warn("Max rows of {} was reached for sorting in memory, so processing each table in foreign key order", sortInMemoryMaxRows);
                // The break left a cursor open partway through a table, so it is closed before the
                // tables are rescanned from the start.
                sortInMemory = false;
                if (changeCursor != null) {
                    changeCursor.close();
                    changeCursor = null;
                }
            }
        }

        // Markers are seeded only when none were restored from open transactions, each starting at
        // startChangeId and tagged with the trigger history id that orderLogTriggers parses back.
        if (!sortInMemory && logMarkers.size() == 0) {
            for (LoggedTrigger lt : orderedLogTriggers) {
                int triggerHistId = lt.getTriggerHistory().getTriggerHistoryId();
                LogMarker logMarker = new LogMarker(String.valueOf(triggerHistId), startChangeId);
                logMarkers.put(lt.getTriggerHistory().getFullyQualifiedSourceTableName(), logMarker);
            }
        }
        logTriggerIterator = orderedLogTriggers.iterator();
        openNextCursor();
    }

    @Override
    public boolean hasNextData() throws LogMinerException2 {
        if (sortInMemory) {
            return sortedDataIterator.hasNext();
        }
        return readNextChange();
    }

    protected boolean readNextChange() throws LogMinerException2 {
        // Loops past rows that are skipped and past exhausted cursors until it finds a match or
        // runs out of tables.
        while (changeCursor != null) {
            Row row = changeCursor.next();
            if (row != null) {
                rowCount++;
                if (log.isDebugEnabled()) {
                    log.debug("Row: {}", row);
                }
                long changeId = row.getLong("sys_change_version");
                // In per-table mode the query is ordered by version, so the first row above
                // endChangeId ends that table. In-memory queries are unordered, so such rows are
                // skipped one by one.
                if (changeId <= endChangeId) {
                    DataEventType eventType = DataEventType.getEventType(row.getString("sys_change_operation"));
                    Object mssqlCheckPkVal = row.get(checkPkColumnName);
                    // Deletes are expected to have no user row, so only an insert or update
                    // without one aborts the whole run.
                    if ((mssqlCheckPkVal == null) && (eventType.getDmlType() == DmlStatement.DmlType.INSERT || eventType.getDmlType() == DmlStatement.DmlType.UPDATE)) {
                        throw new LogMinerException2("Logging detected insert or update that did not have data in user table yet, this can happen " +
                                "on a busy system and mining will be attempted again on next run of the job.");
                    }
                    if (currentLogTrigger.matchesEventType(eventType)) {
                        byte[] changeContextBytes = row.getBytes("sys_change_context");
                        String sourceNodeId = null;
                        if (changeContextBytes != null) {
                            try {
                                String changeContext = new String(changeContextBytes);
                                // The bytes are decoded with the default charset, and the node id
                                // is the text after the last colon, so a marked context ending in
                                // :005 yields 005.
                                if (changeContext.startsWith("SymmetricDS")) {
                                    sourceNodeId = changeContext.substring(changeContext.lastIndexOf(":") + 1);
                                }
                            } catch (Exception e) {
                                log.debug("Unable to read changetables.sys_change_context as it was not a string", e);
                            }
                        }
                        // Primary key values come from the change table columns, so they survive
                        // deletes, while the other columns come from the user row and are skipped
                        // for deletes.
                        String pkData = formatRowValues(row, currentLogTrigger.getTriggerHistory().getParsedPkColumnNames());
                        String rowData = null;
                        if (!eventType.equals(DataEventType.DELETE)) {
                            rowData = formatRowValues(row, currentLogTrigger.getTriggerHistory().getParsedColumnNames());
                        }
                        currentData = new Data(currentLogTrigger.getTrigger().getSourceTableName(), eventType, rowData, pkData,
                                currentLogTrigger.getTriggerHistory(), currentLogTrigger.getTrigger().getChannelId(), String.valueOf(changeId), sourceNodeId);
                        return true;
                    }
                } else if (!sortInMemory) {
                    openNextCursor();
                }
            } else {
                openNextCursor();
            }
        }
        return false;
    }
    @Override
    public Data getCurrentData() {
        // hasNextData must come first. In memory it only checks the iterator, and in per-table
        // mode it has already loaded currentData.
        if (sortInMemory) {
            currentData = sortedDataIterator.next();
            // Storing version minus one makes a resumed query include this row. For version 120 it
            // stores 119, and CHANGETABLE then returns versions above 119.
            lastChangeId = Long.valueOf(currentData.getTransactionId()) - 1;
        } else {
            LogMarker logMarker = logMarkers.get(currentLogTrigger.getTriggerHistory().getFullyQualifiedSourceTableName());
            if (logMarker != null) {
                logMarker.setStartId(Long.valueOf(currentData.getTransactionId()) - 1);
            }
        }
        return currentData;
    }

    protected void openNextCursor() {
        if (changeCursor != null) {
            changeCursor.close();
            // A closed cursor means its table was fully read or passed endChangeId, so its marker
            // is dropped and only unfinished tables keep markers into close.
            logMarkers.remove(currentLogTrigger.getTriggerHistory().getFullyQualifiedSourceTableName());
        }
        if (logTriggerIterator.hasNext()) {
            currentLogTrigger = logTriggerIterator.next();
            String sql = buildSelectSql(currentLogTrigger.getTriggerHistory(), currentLogTrigger);
            long queryStartId = startChangeId;
            // A table with a marker resumes from the marker's version instead of startChangeId.
            if (logMarkers.size() > 0) {
                LogMarker logMarker = logMarkers.get(currentLogTrigger.getTriggerHistory().getFullyQualifiedSourceTableName());
                if (logMarker != null) {
                    queryStartId = logMarker.getStartId();
                }
            }
            log.debug("Running SQL: {} [{}]", sql, queryStartId);
            changeCursor = sqlTemplate.queryForCursor(sql, new RowMapper(), new Object[] { queryStartId }, new int[] { Types.BIGINT });
        } else {
            changeCursor = null;
            // All tables are done, so the run reports endChangeId as its last version.
            lastChangeId = endChangeId;
        }
    }

    /**
     * Example with columns id and name and primary key id gives c."id", t."name", t."id" as the
     * check alias, joined on t."id" = c."id". The first pkLen columns are read from the change
     * table, which relies on the key columns leading the column list.
     */
    protected String buildSelectSql(TriggerHistory history, LoggedTrigger logTrigger) {
        StringBuilder columnNames = new StringBuilder();
        int pkLen = history.getParsedPkColumnNames().length;
        int index = 0;
        for (String columnName : history.getParsedColumnNames()) {
            if (columnNames.length() != 0) {
                columnNames.append(", ");
            }
            columnNames.append(index++ < pkLen ? "c." : "t.").append("\"").append(columnName).append("\"");
        }

        if (pkLen > 0) {
            columnNames.append(", ").append("t.\"").append(history.getParsedPkColumnNames()[0]).append("\" as ").append(checkPkColumnName);
        }

        StringBuilder join = new StringBuilder();
        for (String pkName : history.getParsedPkColumnNames()) {
            if (join.length() != 0) {
                join.append(" and ");
            }
            join.append("t.").append("\"").append(pkName).append("\" = c.\"").append(pkName).append("\"");
        }

        String tableName = history.getFullyQualifiedSourceTableName();
        String sql = "select c.sys_change_version, c.sys_change_operation, c.sys_change_context, " + columnNames +
                " from changetable (changes " + tableName + ", ?) as c left outer join " + tableName + " t on " + join;

        // Changes whose context starts with the marker prefix are filtered out unless the trigger
        // syncs on incoming batches.
        if (!logTrigger.getTrigger().isSyncOnIncomingBatch()) {
            sql += " where c.sys_change_context is null or c.sys_change_context not like 'SymmetricDS%' ";
        }
        // Ordering is needed only in per-table mode, where readNextChange drops the rest of a
        // table at the first version past the end.
        if (!sortInMemory) {
            sql += " order by c.sys_change_version";
        }
        return sql;
    }

    /**
     * Builds comma-separated quoted values, with backslashes and quotes in strings escaped and
     * byte arrays Base64 encoded. Nulls leave an empty slot, so 1, null and a"b give "1",,"a\"b".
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
                        object = object.toString().replace("\\", "\\\\").replace("\"", "\\\"");
                    } else if (object instanceof byte[]) {
                        object = new String(Base64.encodeBase64((byte[]) object));
                    }
                    sb.append("\"").append(object.toString()).append("\"");
                }
            }
        }
        return sb.toString();
    }

    @Override
    public void close() {
        // Resetting to zero makes the next getStartDataId query the current version, and the
        // remaining markers become open transactions for the next clear.
        lastChangeId = 0;
        openTransactions = new ArrayList<>(logMarkers.values());
        logMarkers.clear();
        if (changeCursor != null) {
            changeCursor.close();
            changeCursor = null;
        }
    }

    @Override
    public long getStartDataId() {
        // When lastChangeId is zero, the current change version is returned as start
        if (lastChangeId == 0) {
            lastChangeId = sqlTemplate.queryForLong("select change_tracking_current_version()");
        }
        return lastChangeId;
    }

    @Override
    public long getEndDataId() {
        return rowCount;
    }

    @Override
    public Collection<LogMarker> getMarkers() {
        return logMarkers.values();
    }

    @Override
    public void setLogTriggers(Map<String, LoggedTrigger> logTriggerMap) {
        this.logTriggerMap = logTriggerMap;
    }

    @Override
    public void setStartDataId(long id) {
        this.startChangeId = id;
        // lastChangeId is also set so that getStartDataId reports this id until reading moves it.
        this.lastChangeId = id;
    }

    @Override
    public void setEndDataId(long id) {
        this.endChangeId = id;
    }

    @Override
    public void setMarkers(Collection<LogMarker> openTransactions) {
        this.openTransactions = openTransactions;
    }

    /**
     * Tables without cached metadata are dropped with a warning. Open transactions then limit the
     * set to their tables; otherwise T-SQL detection, when enabled, keeps only tables with pending
     * changes; otherwise all tables remain. The result is sorted by foreign keys.
     */
    protected List<LoggedTrigger> orderLogTriggers() {
        log.debug("Looking up foreign keys to order tables");
        List<org.norsator.db.model.Table> tables = new ArrayList<>();
        for (LoggedTrigger logTrigger : logTriggerMap.values()) {
            org.norsator.db.model.Table table = symmetricEngine.getTargetDialect().getPlatform().
                    getTableFromCache(logTrigger.getTrigger().getSourceCatalogName(), logTrigger.getTrigger().getSourceSchemaName(),
                    logTrigger.getTrigger().getSourceTableName(), false);
            if (table != null) {
                tables.add(table);
            } else {
                log.warn("Unable to find metadata for table {}.{}.{}",
                        logTrigger.getTrigger().getSourceCatalogName(), logTrigger.getTrigger().getSourceSchemaName(),
                        logTrigger.getTrigger().getSourceTableName());
            }
        }

        // Index the tables with metadata by fully qualified name for the lookups below
        Map<String, org.norsator.db.model.Table> tablesMap = new TreeMap<>();
        for (org.norsator.db.model.Table table : tables) {
            tablesMap.put(table.getFullyQualifiedTableName(), table);
        }

        if (openTransactions.size() > 0) {
            log.debug("Parsing open transactions");

            // Resuming from markers needs per-table cursors, so in-memory sorting is disabled.
            sortInMemory = false;
            tables = new ArrayList<>();
            Map<Long, TriggerHistory> triggerHistMap = symmetricEngine.getTriggerRouterService().getHistoryRecords();
            for (LogMarker logMarker : openTransactions) {
                // The xid must parse as a long; it is the trigger history id stored when the
                // markers were seeded in clear.
                TriggerHistory triggerHist = triggerHistMap.get(Long.parseLong(logMarker.getXid()));
                if (triggerHist != null) {
                    String catalog = triggerHist.getSourceCatalogName();
                    // Null catalog or schema is replaced by the platform default so the key
                    // matches the fully qualified names in tablesMap.
                    if (catalog == null) {
                        catalog = symmetricEngine.getTargetDialect().getPlatform().getDefaultCatalog();
                    }
                    String schema = triggerHist.getSourceSchemaName();
                    if (schema == null) {
                        schema = symmetricEngine.getTargetDialect().getPlatform().getDefaultSchema();
                    }
                    org.norsator.db.model.Table table = tablesMap.get(org.norsator.db.model.Table.getFullyQualifiedTableName(
                            catalog, schema, triggerHist.getSourceTableName()));
                    if (table != null) {
                        tables.add(table);
                        logMarkers.put(triggerHist.getFullyQualifiedSourceTableName(), logMarker);
                    }
                }
            }
        } else if (symmetricEngine.getParameterService().is("log.miner.mssql.use.tsql.detect.changes", true)) {
            log.debug("Detecting changes using TSQL statement");

            // One detection batch runs per distinct catalog, and it returns catalog.schema.table
            // names that must match tablesMap keys to be kept.
            Set<String> catalogs = new HashSet<String>();
            for (org.norsator.db.model.Table table : tables) {
                catalogs.add(table.getCatalog());
            }
            tables = new ArrayList<>();
            for (String catalog : catalogs) {
                String sql = buildDetectChangesSql(catalog);
                for (String name : sqlTemplate.query(sql, new StringMapper())) {
                    org.norsator.db.model.Table table = tablesMap.get(name);
                    if (table != null) {
                        tables.add(table);
                    }
                }
            }
        }

        List<LoggedTrigger> logTriggers = new ArrayList<>();
        for (org.norsator.db.model.Table table : org.norsator.db.model.Database.sortByForeignKeys(tables)) {
            // Relies on logTriggerMap using the same fully qualified form as the table metadata.
            logTriggers.add(logTriggerMap.get(table.getFullyQualifiedTableName()));
        }
        return logTriggers;
    }

    /**
     * Builds a T-SQL batch that cursors over the catalog's change-tracked tables and counts each
     * table's changes since startChangeId with dynamic SQL. It returns the names of tables whose
     * count is above zero. startChangeId is embedded as a literal, so it must be set before clear.
     */
    protected String buildDetectChangesSql(String catalog) {
        return "declare @table_name nvarchar(257);\n" +
        "declare @changes as table (table_name nvarchar(386));\n" +
        "declare tables cursor\n" +
        "   local static forward_only read_only for\n" +
        "   select s.name + '.' + o.name from " + catalog + ".sys.change_tracking_tables c\n" +
        "   join " + catalog + ".sys.objects o on o.object_id = c.object_id\n" +
        "   join " + catalog + ".sys.schemas s on s.schema_id = o.schema_id\n\n" +
        "open tables;\n" +
        "fetch next from tables into @table_name\n" +
        "while @@FETCH_STATUS = 0\n" +
        "begin\n" +
        "   declare @sql nvarchar(256)\n" +
        "   declare @count int\n" +
        "   set @sql = 'select @count = count(*) from changetable (changes " + catalog + ".' + @table_name + ', " + startChangeId + ") c'\n" +
        "   exec sp_executesql @sql, N'@count int output', @count output\n" +
        "   if @count > 0\n" +
        "   begin\n" +
        "      insert into @changes (table_name) select '" + catalog + ".' + @table_name;\n" +
        "   end\n" +
        "   fetch next from tables into @table_name;\n" +
        "end\n" +
        "close tables;\n" +
        "deallocate tables;\n" +
        "select * from @changes;";
    }

    @Override
    public boolean usesMarkers() {
        return true;
    }
}
