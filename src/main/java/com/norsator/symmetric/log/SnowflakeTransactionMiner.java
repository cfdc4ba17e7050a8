/*
 * Turns row changes captured in Snowflake tables into Data events for the log miner job, one table
 * at a time. open enables change tracking on each trigger's table and opens a cursor on the first
 * table. hasData drains that cursor and calls nextCursor to move to the next table when it runs
 * dry, parking the matched event in nextData for readData. setStartId and setEndId must come
 * before open, because the query window and currentId are built from them. Once the last table is
 * read, currentId becomes endId, and savePositionAndCommit stores endId as the next start.
 */
package com.norsator.symmetric.log;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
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
 * Mines Snowflake through change tracking: each captured table has change tracking turned on and
 * its changes between two points in time are read with the CHANGES clause. Ids are epoch
 * milliseconds of the Snowflake clock; a run covers the window [start id, end id). An update shows
 * up as a delete and an insert with METADATA$ISUPDATE set; the insert half is reported as the
 * update and the delete half is skipped.
 */
public class SnowflakeTransactionMiner extends BaseTransactionMiner implements ITransactionMiner {

    /**
     * Metadata columns that the CHANGES clause adds to each row; ACTION holds INSERT or DELETE.
     */
    protected static final String ACTION = "METADATA$ACTION";

    protected static final String IS_UPDATE = "METADATA$ISUPDATE";

    private final Logger log = LoggerFactory.getLogger(getClass());

    protected ISymmetricEngine engine;

    protected IDatabasePlatform platform;

    protected ISqlTemplate sqlTemplate;

    /**
     * Only the values are used; their iteration order sets the order in which tables are read.
     */
    protected Map<String, LogTrigger> logTriggerMap;

    protected Iterator<LogTrigger> logIterator;

    /**
     * The trigger whose table the open cursor reads; hasData uses it to match event types and
     * build Data.
     */
    protected LogTrigger logTrigger;

    /**
     * Null once every table is read, which ends the outer loop in hasData.
     */
    protected ISqlReadCursor<Row> cursor;

    protected Data nextData;

    protected long startId;

    protected long endId;

    /**
     * Zero means no position is known yet, so getCurrentId asks the server.
     */
    protected long currentId;

    protected long totalRowsScanned;

    protected ISqlTransaction transaction;

    public SnowflakeTransactionMiner(ISymmetricEngine engine) {
        this.engine = engine;
        this.platform = engine.getTargetDialect().getPlatform();
        this.sqlTemplate = platform.getSqlTemplate();
    }

    public void setLogTriggerMap(Map<String, LogTrigger> logTriggerMap) {
        this.logTriggerMap = logTriggerMap;
    }

    public void setStartId(long startId) {
        this.startId = startId;
        // Resetting currentId here makes the reported position start at the beginning of the
        // window.
        this.currentId = startId;
    }

    public void setEndId(long endId) {
        this.endId = endId;
    }

    public void setOpenTransactions(Collection<LogMarker> openTransactions) {
        // Changes are read by time window only; no transaction is carried over between runs.
    }

    public void open() throws TransactionMinerEarlyTerminateException {
        // A null map becomes an empty list, so nextCursor at once sets currentId to endId and
        // hasData returns false.
        List<LogTrigger> triggers = new ArrayList<LogTrigger>(logTriggerMap == null ? Collections.<LogTrigger> emptyList()
                : logTriggerMap.values());
        for (LogTrigger trigger : triggers) {
            String tableName = getQualifiedTableName(trigger.getTriggerHistory());
            // Runs on every open for every table before any query, so the CHANGES clause can read
            // each table.
            sqlTemplate.update("alter table " + tableName + " set change_tracking = true");
        }
        logIterator = triggers.iterator();
        nextCursor();
    }

    protected String getQualifiedTableName(TriggerHistory history) {
        // A null delimiter becomes an empty string, so names come out unquoted rather than
        // containing the text null.
        String quote = platform.getDatabaseInfo().getDelimiterToken() == null ? "" : platform.getDatabaseInfo().getDelimiterToken();
        return Table.getFullyQualifiedTableName(history.getSourceCatalogName(), history.getSourceSchemaName(),
                history.getSourceTableName(), quote, platform.getDatabaseInfo().getCatalogSeparator(),
                platform.getDatabaseInfo().getSchemaSeparator());
    }

    protected void nextCursor() {
        // Only one cursor is open at a time; the previous table's cursor is closed before the next
        // is opened.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        if (logIterator.hasNext()) {
            logTrigger = logIterator.next();
            // Both bounds are epoch milliseconds turned into timestamps, so startId 1000 and endId
            // 5000 read the changes between one and five seconds after the epoch.
            String sql = "select * from " + getQualifiedTableName(logTrigger.getTriggerHistory())
                    + " changes(information => default) at(timestamp => ?) end(timestamp => ?)";
            log.debug("Running SQL: {} [{}, {}]", sql, startId, endId);
            cursor = sqlTemplate.queryForCursor(sql, new RowMapper(),
                    new Object[] { new Timestamp(startId), new Timestamp(endId) },
                    new int[] { Types.TIMESTAMP, Types.TIMESTAMP });
        } else {
            // Moving currentId to endId marks the whole window as consumed.
            currentId = endId;
        }
    }

    public boolean hasData() throws TransactionMinerEarlyTerminateException {
        Row row;
        while (cursor != null) {
            // Returning true leaves the cursor open, so the next call resumes at the following
            // row. Every row read is counted, including rows that are skipped.
            while ((row = cursor.next()) != null) {
                totalRowsScanned++;
                boolean isUpdate = row.getBoolean(IS_UPDATE);
                boolean isInsert = "INSERT".equalsIgnoreCase(row.getString(ACTION));
                if (isUpdate && !isInsert) {
                    continue;
                }
                // ISUPDATE true with INSERT gives UPDATE, false with INSERT gives INSERT, and
                // false with DELETE gives DELETE.
                DataEventType eventType = isUpdate ? DataEventType.UPDATE : isInsert ? DataEventType.INSERT : DataEventType.DELETE;
                if (logTrigger.matchesEventType(eventType)) {
                    TriggerHistory history = logTrigger.getTriggerHistory();
                    String pkData = convertToCsv(row, history.getParsedPkColumnNames());
                    // A delete carries only the primary key values.
                    String rowData = eventType == DataEventType.DELETE ? null : convertToCsv(row, history.getParsedColumnNames());
                    Data data = new Data(history.getSourceTableName(), eventType, rowData, pkData, history,
                            logTrigger.getTrigger().getChannelId(), null, null);
                    // A row that fails the sync condition is dropped, and the loop reads on.
                    if (logTrigger.meetsSyncCondition(data)) {
                        nextData = data;
                        return true;
                    }
                }
            }
            nextCursor();
        }
        return false;
    }

    public Data readData() {
        return nextData;
    }

    /**
     * The Snowflake clock in epoch milliseconds, so the window follows the server's time.
     */
    public long getCurrentId() {
        // close sets this back to zero, so each run after a close reads the server clock again.
        if (currentId == 0) {
            currentId = sqlTemplate.queryForLong("select date_part(epoch_millisecond, current_timestamp())");
        }
        return currentId;
    }

    public long getTotalRowsScanned() {
        return totalRowsScanned;
    }

    public Collection<LogMarker> getOpenTransactions() {
        return Collections.emptyList();
    }

    public boolean isWaitsForCommit() {
        return false;
    }

    public void close() {
        currentId = 0;
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    public boolean handlesSaveOfNextID() {
        return false;
    }

    public void savePositionAndCommit(ISqlTransaction transaction) {
        // endId is saved as the next start, so the next run's window begins where this one ends.
        // The transaction passed in is used, not the field.
        engine.getContextService().save(transaction, "log.miner.next.id", String.valueOf(endId));
        transaction.commit();
    }

    public void setTransaction(ISqlTransaction transaction) {
        this.transaction = transaction;
    }

    public boolean needsIncomingTransactions() {
        return false;
    }

    public void setIncomingTransactions(Map<String, IncomingTransaction> incomingTransactions) {
    }

    public Set<String> getIncomingMinedTransactionIds() {
        return Collections.emptySet();
    }
}
