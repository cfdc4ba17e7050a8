package com.norsator.symmetric.log;

import de.schlichtherle.util.ObfuscatedString;

import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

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

public class PostgresTransactionMiner implements ITransactionMiner {

    private final Logger log = LoggerFactory.getLogger(new ObfuscatedString(new long[]{-267051605607092822L,
            1772457037856180499L, -2779044364266085146L, -5192326666270275219L, -462299974037814796L,
            5503937920335407052L, -7222746909429308605L, 7254313998027689101L}).toString());

    protected ISqlTemplate sqlTemplate;
    
    protected Collection<LogMarker> openTransactions;
    
    protected String currentLsn;

    protected String lastConsumedLsn;
    
    protected int maxRowsToRequest;
    
    protected long totalRowsScanned;
    
    protected ISqlReadCursor<Row> cursor;
    
    protected IPostgresOutputParser parser;
    
    protected String slotName;
    
    protected String pluginName;
    
    protected Map<String, IncomingTransaction> incomingTransactions;
    
    // The name of an existing logical replication slot to read changes from
    public static final String PARAMETER_PG_WAL_SLOT = "postgres.log.miner.slot.name";
    public static final String PARAMETER_PG_WAL_OUTPUT_PLUGIN = "postgres.log.miner.plugin.name";
    public static final String PG_WAL_OUTPUT_DEFAULT_PLUGIN_NAME = "test_decoding";

    // If the log backlog is more than this, then log at info level, otherwise debug level
    protected static final int PG_WAL_UNCOMSUMED_MB_INFO_MESSAGE = 50;
    
    public PostgresTransactionMiner(ISymmetricEngine engine) {
        this.sqlTemplate = engine.getTargetDialect().getPlatform().getSqlTemplate();
        
        this.slotName = getSlotName(engine.getParameterService());
        
        // Default; no limit
        this.maxRowsToRequest = engine.getParameterService().getInt(
                "log.miner.max.request.rows", 0);
        
        this.pluginName = engine.getParameterService().getString(
                PARAMETER_PG_WAL_OUTPUT_PLUGIN,
                PG_WAL_OUTPUT_DEFAULT_PLUGIN_NAME);

        // Only the test_decoding plugin has a parser; any other plugin name fails at construction.
        if (pluginName.equals(PG_WAL_OUTPUT_DEFAULT_PLUGIN_NAME)) {
            parser = new PostgresDefaultOutputParser();
            log.debug("Using output parser {}. Number of log entries to request={}",
                    parser.getClass().getName(), maxRowsToRequest);
        } else {
            throw new SymmetricException("No parsers available for output plugin " + pluginName);
        }
    }
    
    /**
     * @see com.norsator.symmetric.log.ITransactionMiner#open()
     */
    @Override
    public void open() throws TransactionMinerEarlyTerminateException {
        String sql = "select count(*) from pg_replication_slots where slot_name = ?";
        // With no such slot no cursor is opened here, and only a warning is logged.
        boolean isCapturing = sqlTemplate.queryForInt(sql, slotName) > 0;
        if (isCapturing) {
            // Any setting below one, including the default 0, requests every available entry.
            if (maxRowsToRequest < 1) {
                // A null limit means no max number of changes
                cursor = sqlTemplate.queryForCursor(
                        "select * from pg_logical_slot_peek_changes(?, null, null)",
                        new RowMapper(),
                        new Object[] { slotName },
                        new int[] { java.sql.Types.VARCHAR });
                log.debug("Opened cursor for replication slot {}. No limit on number of requested log entries.",
                        slotName);
            } else {
                // The limit is passed as upto_nchanges, capping how many entries one open reads.
                cursor = sqlTemplate.queryForCursor(
                        "select * from pg_logical_slot_peek_changes(?, null, ?)",
                        new RowMapper(),
                        new Object[] { slotName, maxRowsToRequest },
                        new int[] { java.sql.Types.VARCHAR, java.sql.Types.INTEGER });
                log.debug("Opened cursor for replication slot {}. Log entries requested={}",
                        slotName, maxRowsToRequest);
            }
        } else {
            log.warn("Capturing is not enabled for replication slot {}.", slotName);
        }
        // Counters and LSNs reset on each open, so a close with no rows read clears nothing from
        // the slot.
        totalRowsScanned = 0;
        currentLsn = null;
        lastConsumedLsn = null;
    }

    /**
     * @see com.norsator.symmetric.log.ITransactionMiner#close()
     */
    @Override
    public void close() {
        // Release the cursor back to the connection
        if (cursor != null) {
            cursor.close();
            this.cursor = null;
        }
        // Ensure the reader doesn't hold on to the last pg_lsn since we are closing;
        //   changes not yet committed stay in the slot and are read again
        currentLsn = null;

        // The backlog spans from the slot's restart_lsn to the current WAL position.
        long walBacklogBytes = sqlTemplate.queryForLong(
                "select pg_wal_lsn_diff(pg_current_wal_lsn(), restart_lsn) as wal_backlog_bytes"
                + " from pg_replication_slots WHERE slot_name=?", slotName);
        
        // 1048576 bytes is one MB; 78643200 bytes gives 75 MB, which is logged at info level.
        int walBacklogMb = (int)(walBacklogBytes / 1048576);
        if (walBacklogMb < PG_WAL_UNCOMSUMED_MB_INFO_MESSAGE) {
            log.debug("Done scanning {} log entries in the replication slot {}. Remaining log entries take up {} MB",
                    totalRowsScanned, slotName, walBacklogMb);
        } else {
            // If the replication slot is not being cleared, there may be a problem,
            //   so let the user know
            log.info("Done scanning {} log entries in the replication slot {}. Remaining log entries take up {} MB",
                    totalRowsScanned, slotName, walBacklogMb);
        }
    }
    
    /**
     * @see com.norsator.symmetric.log.ITransactionMiner#hasData()
     */
    @Override
    public boolean hasData() throws TransactionMinerEarlyTerminateException {
        
        Row row = null;
        // Rows are pulled until the parser accepts one; each pulled row counts as scanned whether
        // or not it is used.
        while (cursor != null && (row = cursor.next()) != null) {
            totalRowsScanned++;

            if (log.isTraceEnabled()) {
                log.trace("Row: {}", row);
            }
            // The LSN is recorded for every row, including ones the parser skips, so consuming
            // also clears skipped entries.
            currentLsn = row.getString("lsn");
            
            if (parser.hasData(row)) {
                break;
            }
        }
        
        // True only when the parser accepted a row; an exhausted or missing cursor leaves row
        // null.
        return row != null;
    }
    
    /**
     * @see com.norsator.symmetric.log.ITransactionMiner#readData()
     */
    @Override
    public Data readData() {
        return parser.readData();
    }
    
    public static String getSlotName(IParameterService parameterService) {
        String name = parameterService.getString(PARAMETER_PG_WAL_SLOT);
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
    
    /**
     * @see com.norsator.symmetric.log.ITransactionMiner#getCurrentId()
     */
    @Override
    public long getCurrentId() {
        // Always 0; the read position is held by the replication slot rather than an id.
        return 0;
    }

    /**
     * @see com.norsator.symmetric.log.ITransactionMiner#isWaitsForCommit()
     */
    @Override
    public boolean isWaitsForCommit() {
        return false;
    }
    
    /**
     * @see com.norsator.symmetric.log.ITransactionMiner#setLogTriggerMap()
     */
    @Override
    public void setLogTriggerMap(Map<String, LogTrigger> logTriggerMap) {
        parser.setLogTriggerMap(logTriggerMap);
    }

    /**
     * Starting id numbers are ignored; the cursor is set by
     * replication slot.
     *
     * @see com.norsator.symmetric.log.ITransactionMiner#setStartId()
     */
    @Override
    public void setStartId(long id) {
    }
    
    /**
     * Ending id numbers are ignored.
     *
     * @see com.norsator.symmetric.log.ITransactionMiner#setEndId()
     */
    @Override
    public void setEndId(long id) {
    }
    
    /**
     * @see com.norsator.symmetric.log.ITransactionMiner#setOpenTransactions()
     */
    @Override
    public void setOpenTransactions(Collection<LogMarker> openTransactions) {
        this.openTransactions = openTransactions;
    }

    /**
     * @see com.norsator.symmetric.log.ITransactionMiner#getTotalRowsScanned()
     */
    @Override
    public long getTotalRowsScanned() {
        return totalRowsScanned;
    }

    /**
     * @see com.norsator.symmetric.log.ITransactionMiner#getOpenTransactions()
     */
    @Override
    public Collection<LogMarker> getOpenTransactions() {
        return openTransactions;
    }
    
    /**
     * The position is kept by the replication slot, which this miner
     * advances itself.
     */
    @Override
    public boolean handlesSaveOfNextID() {
        return true;
    }

    /**
     * Commits the transaction, then clears the mined changes from the
     * replication slot so they are not read again.
     * @see com.norsator.symmetric.log.ITransactionMiner#savePositionAndCommit()
     */
    @Override
    public void savePositionAndCommit(ISqlTransaction sqlTransaction) {
        // Committing first means the slot is only cleared after the mined rows are stored; if the
        // commit throws, the entries stay and are read again.
        sqlTransaction.commit();
        markChangesAsConsumed();
    }
    
    /**
     * @see com.norsator.symmetric.log.ITransactionMiner#needsIncomingTransactions()
     */
    @Override
    public boolean needsIncomingTransactions() {
        return true;
    }
    
    /**
     * @see com.norsator.symmetric.log.ITransactionMiner#setIncomingTransactions()
     */
    @Override
    public void setIncomingTransactions(Map<String, IncomingTransaction> incomingTransactions) {
        // The parser is given the same map rather than a copy, so entries added to it are seen by
        // both.
        this.incomingTransactions = incomingTransactions;

        // The parser wants to use the same incoming transactions objects
        //   since we use the miner to pass the transaction list to it
        parser.setIncomingTransactions(incomingTransactions);
    }
    
    /**
     * @see com.norsator.symmetric.log.ITransactionMiner#getIncomingMinedTransactionIds()
     */
    @Override
    public Set<String> getIncomingMinedTransactionIds() {
        // Transaction ids the parser collected for incoming rows it skipped or accepted.
        return parser.getIncomingMinedTransactionIds();
    }
    
    /**
     * @see com.norsator.symmetric.log.ITransactionMiner#setTransaction()
     */
    @Override
    public void setTransaction(ISqlTransaction sqlTransaction) {
    }
    
    /**
     * Clear all changes up to the current LSN from the replication slot;
     * the cursor will not have to scan over them again.
     * This is called from savePositionAndCommit().
     */
    protected void markChangesAsConsumed() {
        // Nothing to clear if no LSN was read yet or it was already consumed
        if (currentLsn != null && lastConsumedLsn != currentLsn) {
            // Unlike peek, pg_logical_slot_get_changes removes entries from the slot up to the
            // given LSN; the count is only how many were removed.
            long count = sqlTemplate.queryForLong(
                    "select count(*) from pg_logical_slot_get_changes(?, ?, null)",
                    slotName, currentLsn);
            log.info("Scanned {} log entries in replication slot {}. Cleared {} log entries up to LSN={}",
                    totalRowsScanned, slotName, count, currentLsn);
            lastConsumedLsn = currentLsn;
        }
    }

}
