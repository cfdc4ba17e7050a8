/*
 * Copies change events from a database's own change log into the sync data table, one mining pass
 * per call, and saves how far it got so the next pass resumes there. mineData takes the "Log
 * Miner" cluster lock and tracks process status. mineDataForTables runs the pass inside one
 * batched transaction, flushing at transaction boundaries. getLogMiner picks a platform-specific
 * miner and restores its open-transaction markers from the context table, and
 * savePositionAndCommit persists the next ID and markers there. The miner is kept in a field
 * between passes, and setSymmetricEngine must run first because every method reads the engine
 * field.
 */
package com.norsator.symmetric.console.service.impl;

import com.norsator.symmetric.console.impl.LogMinerState;
import com.norsator.symmetric.console.impl.LogMarker;
import com.norsator.symmetric.console.impl.LoggedTrigger;
import com.norsator.symmetric.console.impl.MssqlChangeTableMiner;
import com.norsator.symmetric.console.impl.ChangeTrackingListener;
import com.norsator.symmetric.console.impl.PostgresLogMiner;
import com.norsator.symmetric.console.impl.ReplicationSlotManager;
import com.norsator.symmetric.console.impl.GenericLogMiner;
import com.norsator.symmetric.console.impl.LogMinerStopException;
import com.norsator.symmetric.db.cosmos.CosmosLogMiner;
import com.norsator.symmetric.db.cosmos.CosmosPlatform;
import com.norsator.symmetric.db.mongo.MongoDatabasePlatform;
import com.norsator.symmetric.db.mongo.MongoLogMiner;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.mssql.MsSql2008DatabasePlatform;
import org.norsator.db.platform.postgresql.PostgreSqlDatabasePlatform;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.sql.JdbcSqlTemplate;
import org.norsator.db.sql.JdbcSqlTransaction;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.Lock;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessInfoKey;
import org.norsator.symmetric.model.ProcessType;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.service.ILogMinerService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogMinerService implements IBuiltInExtensionPoint, ISymmetricEngineAware, ILogMinerService {

    private final Logger log = LoggerFactory.getLogger(getClass());

    protected ISymmetricEngine engine;
    /**
     * Shared by getLogMiner, savePositionAndCommit and the error path of mineData; it is rebuilt
     * by getLogMiner when null or when the lock's locking server differs from its last locking
     * server.
     */
    protected LogMinerState miner;
    
    /**
     * Returns -1 when no pass ran (no local identity, or the cluster lock was not obtained) and
     * also when the pass threw; otherwise it returns the count from mineDataForTables.
     */
    @Override
    public long mineData(boolean force) {
        long dataCount = -1;
        Node identity = engine.getNodeService().findIdentity();
        // With force the lock is neither taken here nor released in the finally block, so a forced
        // pass runs without holding it.
        if (identity != null && (force || engine.getClusterService().lock("Log Miner"))) {
            ProcessInfo processInfo = engine.getStatisticManager().newProcessInfo(new ProcessInfoKey(identity.getNodeId(), null,
                    ProcessType.LOG_MINER_JOB));
            processInfo.setStatus(ProcessInfo.ProcessStatus.PROCESSING);
            try {
                long ts = System.currentTimeMillis();
                dataCount = mineDataForTables(processInfo);
                ts = System.currentTimeMillis() - ts;
                
                // Only passes that found events or took more than 30 seconds are logged, so idle
                // polling stays quiet.
                if (dataCount > 0 || ts > 30000) {
                    log.info("Mined {} data events in {} ms", dataCount, ts);
                }
                
                processInfo.setStatus(ProcessInfo.ProcessStatus.OK);
            } catch (Exception e) {
                // Clearing the cached miner makes the next getLogMiner call build a new one and
                // reload its markers from the saved context; the exception itself is not rethrown.
                this.miner = null;
                processInfo.setStatus(ProcessInfo.ProcessStatus.ERROR);
            } finally {
                if (!force) {
                    engine.getClusterService().unlock("Log Miner");
                }
            }
        }
        return dataCount;
    }
    
    /**
     * Runs one pass and returns the number of events read, including events skipped because their
     * table is no longer configured.
     */
    protected long mineDataForTables(ProcessInfo processInfo) {
        JdbcSqlTransaction transaction = null;
        LogMinerState miner = null;
        // Commits happen in chunks of at least this many inserted events, but only where the
        // transaction ID changes, so one source transaction is not split by a flush.
        int maxNumberOfEventsBeforeFlush = engine.getParameterService().getInt("log.miner.flush.commit.size");
        long ts = System.currentTimeMillis();
        long startTime = ts;
        long dataCount = 0;
        long uncommittedCount = 0;
        boolean isError = false;
        
        try {
            // getLogMiner also assigns the field, so this local and the miner used by
            // savePositionAndCommit are the same object.
            miner = getLogMiner();
            miner.setLogTriggers(getLogTriggerMap());
            transaction = (JdbcSqlTransaction) engine.getSqlTemplate().startSqlTransaction();
            if (transaction != null) {
                // Batch mode groups the inserts, with the bulk loader size from the template
                // settings as the batch size.
                transaction.setInBatchMode(true);
                transaction.setBatchSize(((JdbcSqlTemplate)engine.getSqlTemplate()).getSettings().getBatchBulkLoaderSize());
            }
            
            Collection<LogMarker> openTransactions = miner.getMarkers();
            if (log.isDebugEnabled() && openTransactions != null) {
                log.debug("Tracking {} open XIDs: {}", openTransactions.size(),
                        LogMarker.summarizeMarkers(openTransactions));
            }
            
            // A ready miner keeps its own position, so the start stays 0; otherwise the pass
            // resumes from the ID saved by the previous pass.
            long startId = 0;
            if (!miner.isReady()) {
                startId = engine.getContextService().getLong("log.miner.next.id");
            }
            // The miner's current position becomes the end of this pass's range.
            long endId = miner.getStartDataId();
            
            // A zero start (no saved position, or a ready miner) jumps to the current end and
            // saves that position at once, so nothing before it is mined.
            if (startId == 0) {
                startId = endId;
                savePositionAndCommit(transaction, startId, miner.getMarkers());
            }
            
            // Example: a saved next ID of 1001 against a current ID of 1000 means nothing new has
            // arrived, so the pass ends with a count of 0.
            if (startId > endId) {
                log.debug("The next ID {} has not arrived yet, since current ID is {}",
                        startId, endId);
                return dataCount;
            }
            
            miner.setStartDataId(startId);
            miner.setEndDataId(endId);
            log.debug("Opening miner with start ID {} and end ID {}", startId, endId);
            // The range has to be set before clear, which resets the miner for reading from the
            // new start.
            miner.clear();
            
            String lastTransactionId = null;
            long lastId = 0;
            
            Set<String> noLongerValidTables = new HashSet<>();
            while (miner.hasNextData()) {
                Data data = miner.getCurrentData();
                dataCount++;
                // The first event is never a boundary, because lastTransactionId is still null
                // when it is read.
                boolean isTransactionBoundary = lastTransactionId != null && !lastTransactionId.equals(data.getTransactionId());
                                
                processInfo.setCurrentTableName(data.getTableName());
                processInfo.incrementCurrentDataCount();
                // Example: with a flush size of 1000, once 1000 events are inserted, the first
                // event of a new transaction commits them before it is inserted. The saved
                // position is lastId when the miner reports committed positions and lastId + 1
                // otherwise.
                if (uncommittedCount >= maxNumberOfEventsBeforeFlush &&
                        isTransactionBoundary) {
                    savePositionAndCommit(transaction, miner.isCommitted() ? lastId : lastId + 1, miner.getMarkers());
                    uncommittedCount = 0;
                }
                // Events without a trigger history belong to tables missing from the trigger map.
                // They count in dataCount but are not inserted, and each such table is warned
                // about only once per pass.
                if (data.getTriggerHistory() != null) {
                  engine.getDataService().insertData(transaction, data);
                  uncommittedCount++;
                } else {
                    String tableName = data.getTableName();
                    if (!noLongerValidTables.contains(tableName)) {
                        log.warn("Skipping data for table {} that is no longer configured to sync", tableName);
                        noLongerValidTables.add(tableName);
                    }
                }
                lastTransactionId = data.getTransactionId();
                // lastId follows the miner's position after each event; it stays 0 if the loop
                // never runs.
                lastId = miner.getStartDataId();
                
                long logTs = System.currentTimeMillis() - ts;
                // Once a minute of mining has passed, the cluster lock is refreshed to keep it
                // held during a long pass, progress is logged and the minute timer restarts.
                if (logTs > 60000) {
                    engine.getClusterService().refreshLock("Log Miner");
                    log.info(
                            "Mining log has been processing for {} seconds and {} total rows with {} matching rows",
                            (System.currentTimeMillis() - startTime) / 1000, miner.getEndDataId(), dataCount);
                    ts = System.currentTimeMillis();
                }
            }
            
            // A committed-position miner saves the end ID only when lastId was set by the loop;
            // any other miner always saves end + 1, even when no event was read.
            if (miner.isCommitted()) {
                if (lastId != 0) {
                    savePositionAndCommit(transaction, endId, miner.getMarkers());
                }
            } else {
                savePositionAndCommit(transaction, endId + 1, miner.getMarkers());
            }
            
            log.debug("Closing miner with start ID and end ID {}", startId, endId);
        } catch (LogMinerStopException minerException) {
            // A stop request rolls back only the inserts since the last flush and is not treated
            // as an error; chunks already committed stay, and the count so far is returned.
            log.info(minerException.getMessage());
            if (transaction != null) {
                transaction.rollback();
            }                
        } catch (Exception e) {
            // The rethrow lets mineData mark the process as ERROR and drop the cached miner.
            isError = true;
            log.error("Failed to mine the log", e);
            if (transaction != null) {
                transaction.rollback();
            }
            throw e;
        } finally {
            // The miner is closed on every exit path, including the early return and the stop
            // case.
            if (miner != null) {
                miner.close();
            }
            if (isError) {
                miner = null; // something went wrong, reset.
            }
            if (transaction != null) {
                transaction.close();
            }
        }
        return dataCount;
    }

    /**
     * Reads the miner field, not the local miner of the caller. A ready miner is handed the
     * transaction through bindTransaction, and nothing is saved or committed here. Otherwise the
     * next ID and the serialized markers are written in the same transaction as the inserted
     * events and committed with them, so the position and the data are stored together.
     */
    protected void savePositionAndCommit(ISqlTransaction transaction, long nextId, Collection<LogMarker> openTransactions) {
        if (miner.isReady()) {
            miner.bindTransaction(transaction);
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Saving position at ID {} with {} open XIDs: {}", nextId,
                        openTransactions == null ? 0 : openTransactions.size(), LogMarker.summarizeMarkers(openTransactions));
            }
            engine.getContextService().save(transaction,
                    "log.miner.next.id", String.valueOf(nextId));
            engine.getContextService().save(transaction,
                    "log.miner.open.transactions",
                    LogMarker.serializeMarkers(openTransactions));
            transaction.commit();
        }
    }

    /**
     * The cached miner is reused unless it is null, the lock has no last locking server, or the
     * current locking server differs from the last one. In that case a new miner is built for the
     * platform and its markers are parsed from the saved "log.miner.open.transactions" value.
     */
    protected LogMinerState getLogMiner() {
        Lock lock = engine.getClusterService().findLocks().get("Log Miner");
        if (miner == null || lock.getLastLockingServerId() == null
                || !lock.getLockingServerId().equals(lock.getLastLockingServerId())) {
            IDatabasePlatform platform = engine.getTargetDialect().getPlatform();
            // The Mongo check looks at the dialect's target platform rather than its platform;
            // anything not matched gets the generic miner.
            if (platform instanceof MsSql2008DatabasePlatform) {
                miner = new MssqlChangeTableMiner(engine);
            } else if (engine.getTargetDialect().getTargetPlatform() instanceof MongoDatabasePlatform) {
                miner = new MongoLogMiner(engine);            
            } else if (platform instanceof PostgreSqlDatabasePlatform) {
                miner = new PostgresLogMiner(engine);
            } else if (platform instanceof CosmosPlatform) {
                miner = new CosmosLogMiner(engine);
            } else {
                miner = new GenericLogMiner(engine);
            }
            String openTransactions = engine.getContextService()
                    .getString("log.miner.open.transactions");
            miner.setMarkers(LogMarker.parseMarkers(openTransactions));
        }
        return miner;
    }
    
    /**
     * Builds the lookup from fully qualified source table name to trigger plus history that the
     * miner uses to attach trigger history to events.
     */
    protected Map<String, LoggedTrigger> getLogTriggerMap() {
        Map<String, LoggedTrigger> map = null;
        // When metadata case is ignored, a TreeMap with case-insensitive order makes keys
        // differing only in case collide.
        if (engine.getParameterService().is("db.metadata.ignore.case")) {
            map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        } else {
            map = new HashMap<>();
        }
        String prefix = engine.getParameterService().getTablePrefix();
        List<TriggerHistory> histories = engine.getTriggerRouterService().getActiveTriggerHistoriesFromCache();
        for (TriggerHistory history : histories) {
            // Tables whose names start with the system table prefix are left out, as are histories
            // whose trigger can no longer be found.
            if (!history.getSourceTableName().startsWith(prefix)) {
                Trigger trigger = engine.getTriggerRouterService().getTriggerById(history.getTriggerId(), false);
                if (trigger != null) {
                    String tableName = history.getSourceTableName();
                    String catalog = history.getSourceCatalogName();
                    // Example: a history for table orders with blank catalog and schema is keyed
                    // using the platform's default catalog and schema.
                    if (StringUtils.isBlank(catalog)) {
                        catalog = engine.getTargetDialect().getPlatform().getDefaultCatalog();
                    }
                    String schema = history.getSourceSchemaName();
                    if (StringUtils.isBlank(schema)) {
                        schema = engine.getTargetDialect().getPlatform().getDefaultSchema();
                    }                    
                    String key = Table.getFullyQualifiedTableName(catalog, schema, tableName);                    
                    // If two histories produce the same key, the later one in the list replaces
                    // the earlier one.
                    map.put(key, new LoggedTrigger(trigger, history));
                }
            }
        }
        return map;
    }

    /**
     * Stores the engine for every other method and may register a platform-specific helper
     * extension.
     */
    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
        IDatabasePlatform platform = engine.getTargetDialect().getPlatform();
        // Helpers are added only when both start.log.miner.job and load.only are on: a
        // ChangeTrackingListener for the MsSql2008 platform family and a ReplicationSlotManager
        // for PostgreSQL; any other platform gets none.
        if (engine.getParameterService().is("start.log.miner.job")
                && engine.getParameterService().is("load.only")) {
            if (platform instanceof MsSql2008DatabasePlatform) {
                engine.getExtensionService().addExtensionPoint(new ChangeTrackingListener(engine));
            } else if (platform instanceof PostgreSqlDatabasePlatform) {
                engine.getExtensionService().addExtensionPoint(new ReplicationSlotManager(engine));
            }
        }
    }
}
