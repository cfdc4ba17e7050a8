/*
 * Reads row changes from a PostgreSQL logical replication slot and hands them out one at a time as
 * Data. clear() builds the parser, checks that the slot exists and opens a cursor that peeks at
 * pending changes. hasNextData() advances that cursor to the next row the parser accepts, and
 * getCurrentData() returns what the parser built from it. close() releases the cursor and consumes
 * slot entries up to the last LSN read. setLogTriggers must come before clear(), because the
 * parser is given the map held at that moment.
 */
package com.norsator.symmetric.console.impl;

import java.net.URI;
import java.sql.Types;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.sql.ISqlReadCursor;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.sql.Row;
import org.norsator.db.sql.mapper.RowMapper;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.SymmetricException;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.service.IParameterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostgresLogMiner implements LogMinerState {
    private final Logger log = LoggerFactory.getLogger(PostgresLogMiner.class.getName());
    
    protected ISqlTemplate sqlTemplate;
    protected Map<String, LoggedTrigger> logTriggers;
    protected Collection<LogMarker> openTransactions;
    /**
     * LSN of the last row read from the cursor, whether or not the parser accepted it; null means
     * nothing to consume in close().
     */
    protected String lastLsn;
    /**
     * Count of every row read since clear(), accepted or not; reported by getEndDataId().
     */
    protected long scannedCount;
    protected ISqlReadCursor<Row> cursor;
    protected RowFilter parser;
    protected String slotName;
    protected String pluginName;
    
    public PostgresLogMiner(ISymmetricEngine engine) {
        this.sqlTemplate = engine.getTargetDialect().getPlatform().getSqlTemplate();
        this.slotName = getSlotName(engine.getParameterService());
        this.pluginName = engine.getParameterService().getString("postgres.log.miner.plugin.name", "test_decoding");
    }

    @Override
    public void clear() throws LogMinerException2 {
        // Only the test_decoding output format has a parser, so any other configured plugin name
        // fails here.
        if (pluginName.equals("test_decoding")) {
            parser = new TestDecodingParser(this.logTriggers);
            log.debug("Using output parser {}", parser.getClass().getName());
            boolean isCapturing = sqlTemplate.queryForInt("select count(*) from pg_replication_slots where slot_name = ?", slotName) > 0;
            // With no slot the cursor is left as is, so a fresh instance reports no data from
            // hasNextData().
            if (isCapturing) {
                // The two nulls set no LSN or row limit, so every pending change is read; peeking
                // leaves the entries in the slot until close() consumes them.
                cursor = sqlTemplate.queryForCursor("select * from pg_logical_slot_peek_changes(?, null, null)",
                        new RowMapper(), new Object[]{ slotName }, new int[] { Types.VARCHAR });
                log.debug("Opened cursor for slot {}", slotName);
            } else {
                log.debug("Capturing is not enabled for slot {}", slotName);
            }
            // Reset so close() only consumes what this pass actually read.
            scannedCount = 0;
            lastLsn = null;
        } else {
            throw new SymmetricException("No parsers available for output plugin " + pluginName);
        }
    }

    @Override
    public void close() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        if (lastLsn != null) {
            // get_changes up to lastLsn removes the entries read this pass, so the next peek
            // starts after them; rows past an accepted row that were never read stay in the slot.
            long count = sqlTemplate.queryForLong("select count(*) from pg_logical_slot_get_changes(?, ?, null)", slotName, lastLsn);
            log.debug("Cleared {} log entries up to LSN {}", count, lastLsn);
        }
        log.debug("Done scanning {} log entries", scannedCount);
    }

    @Override
    public boolean hasNextData() throws LogMinerException2 {
        Row row = null;
        // The loop ends either on a row the parser accepts, leaving row non-null, or when the
        // cursor runs out or is null, leaving row null.
        while (cursor != null && (row = cursor.next()) != null) {
            scannedCount++;
            if (log.isDebugEnabled()) {
                log.debug("Row: {}", row);
            }
            lastLsn = row.getString("lsn");
            if (parser.acceptRow(row)) {
                break;
            }
        }
        return row != null;
    }

    @Override
    public Data getCurrentData() {
        return parser.getData();
    }

    public static String getSlotName(IParameterService parameterService) {
        String name = parameterService.getString("postgres.log.miner.slot.name");
        if (StringUtils.isBlank(name)) {
            String dbUrl = parameterService.getString("target.db.url");
            String hostname = "";
            if (dbUrl != null && dbUrl.length() > 5) {
                URI uri = URI.create(dbUrl.substring(5));
                int index = uri.getPath().indexOf("?");
                index = index == -1 ? uri.getPath().length() : index;
                hostname = uri.getPath().substring(0, index).toLowerCase().replaceAll("[^a-z0-9_]", "_");
            }
            name = "sym" + hostname;
        }
        return name;
    }

    @Override
    public long getStartDataId() {
        return Long.MAX_VALUE;
    }

    @Override
    public void setStartDataId(long dataId) {
    }

    @Override
    public void setEndDataId(long dataId) {
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void setLogTriggers(Map<String, LoggedTrigger> logTriggerMap) {
        this.logTriggers = logTriggerMap;        
    }

    @Override
    public void setMarkers(Collection<LogMarker> openTransactions) {
        this.openTransactions = openTransactions;        
    }

    @Override
    public long getEndDataId() {
        // Returns the number of rows scanned, not a data id.
        return scannedCount;
    }

    @Override
    public Collection<LogMarker> getMarkers() {
        return openTransactions;
    }

    @Override
    public void bindTransaction(ISqlTransaction transaction) {
    }

    @Override
    public boolean isCommitted() {
        return false;
    }

}
