/*
 * Runs change capture by reading database log or transaction records through a platform-specific
 * miner and passing each matched row to a writer, all inside one batched SQL transaction. The
 * mining job calls mineData, which takes the "Log Miner" cluster lock, then mineDataForTables,
 * which works out the ID range, reads rows, flushes at transaction boundaries and records the next
 * start position in the context store. The same instance also listens to incoming batches, so it
 * can note the target transaction IDs that replication itself produced. Those IDs are kept in a
 * shared map, persisted in the context store, and pruned once the miner reports having mined them.
 * setSymmetricEngine must run first, because every method reads the engine it stores.
 */
package com.norsator.symmetric.console.service.impl;

import com.norsator.symmetric.db.cosmos.CosmosPlatform;
import com.norsator.symmetric.db.cosmos.CosmosTransactionMiner;
import com.norsator.symmetric.db.mongo.MongoPlatform;
import com.norsator.symmetric.db.mongo.MongoTransactionMiner;
import com.norsator.symmetric.db.singlestore.SingleStoreDatabasePlatform;
import com.norsator.symmetric.db.singlestore.SingleStoreTransactionMiner;
import com.norsator.symmetric.db.snowflake.SnowflakeDatabasePlatform;
import com.norsator.symmetric.log.ILogMinerWriter;
import com.norsator.symmetric.log.ITransactionMiner;
import com.norsator.symmetric.log.IncomingTransaction;
import com.norsator.symmetric.log.LogMarker;
import com.norsator.symmetric.log.LogMinerWriter;
import com.norsator.symmetric.log.LogTrigger;
import com.norsator.symmetric.log.MsSqlTransactionMiner;
import com.norsator.symmetric.log.MsSqlTriggerListener;
import com.norsator.symmetric.log.PostgresLogMinerWriter;
import com.norsator.symmetric.log.PostgresTransactionMiner;
import com.norsator.symmetric.log.PostgresTriggerListener;
import com.norsator.symmetric.log.SnowflakeTransactionMiner;
import com.norsator.symmetric.log.TimeBasedMiner;
import com.norsator.symmetric.log.TransactionMiner;
import com.norsator.symmetric.log.TransactionMinerEarlyTerminateException;

import de.schlichtherle.util.ObfuscatedString;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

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
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.db.mariadb.MariaDBSymmetricDialect;
import org.norsator.symmetric.db.mysql.MySqlSymmetricDialect;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.Lock;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessInfoKey;
import org.norsator.symmetric.model.ProcessType;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.service.IIncomingBatchListener;
import org.norsator.symmetric.service.ILogMinerService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts both as the mining service and as an incoming-batch listener, and receives its engine
 * through ISymmetricEngineAware.
 */
public class LogMinerService implements ILogMinerService, IIncomingBatchListener, ISymmetricEngineAware, IBuiltInExtensionPoint {

	private final Logger log = LoggerFactory.getLogger(new ObfuscatedString(new long[] {-2718665930066417092L,
			3962765473865876724L, 6508867197005074990L, -3558938335506093162L, 1968799547531790172L,
			-2754740186739489470L, -4001349594152836165L, 8260493406960194840L, 525070168144122797L}).toString());
	
	/**
	 * DataContext key under which batchStarted leaves the target transaction ID for batchCommitted
	 * to read.
	 */
	private static final String XID = "xid";
	
    protected ISymmetricEngine engine;
    
    /**
     * Miner cached between runs; a null value makes getLogMiner build a new one and reload its
     * saved state from the context store.
     */
    protected ITransactionMiner miner;

    /**
     * Set only in setSymmetricEngine, and only for load-only nodes that run the log miner job
     * without time-based capture; it stays false otherwise.
     */
    protected boolean useIncomingBatches;
    
    /**
     * Transaction IDs, keyed by ID, that incoming batches produced on this database, with each
     * batch's source node; it is written by the batch callbacks and pruned during mining, so a
     * concurrent map is used.
     */
    protected Map<String, IncomingTransaction> incomingTransactions = new ConcurrentHashMap<String, IncomingTransaction>();
    
    public long mineData(boolean force) { 
    	// Stays -1 when there is no node identity, when the lock is not obtained, or when mining
    	// throws.
    	long dataCount = -1;
    	Node identity = engine.getNodeService().findIdentity();
        // A forced run skips the cluster lock, which is why the finally block unlocks only when
        // force is false.
        if (identity != null && (force || engine.getClusterService().lock("Log Miner"))) {
        	ProcessInfo processInfo = engine.getStatisticManager().newProcessInfo(new ProcessInfoKey(identity.getNodeId(), null, ProcessType.LOG_MINER_JOB));
            processInfo.setStatus(ProcessInfo.ProcessStatus.PROCESSING);
            try {
                long ts = System.currentTimeMillis();
                dataCount = mineDataForTables(processInfo);
                ts = System.currentTimeMillis() - ts;
                    	
                // Logs only when rows were mined or the run took over 30 seconds, so idle polling
                // stays quiet.
                if (dataCount>0 || ts > 30000) {
                	log.info("Mined {} data events in {} ms", dataCount, ts);
                }
                processInfo.setStatus(ProcessInfo.ProcessStatus.OK);
            } catch (Exception e) {
            	miner = null; // Forces a new miner to be created on the next run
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
     * Mines one ID range, from the saved next ID up to the miner's current ID, and returns the
     * number of rows read, including skipped ones. Returns 0 without reading when the saved
     * position is slightly ahead of the log.
     */
    protected long mineDataForTables(ProcessInfo processInfo) {
    	JdbcSqlTransaction transaction = null;
        // Local variable that shadows the field; getLogMiner also assigns the field, so both refer
        // to the same miner during the run.
        ITransactionMiner miner = null;
    	ILogMinerWriter writer = getLogMinerWriter();
    	// Minimum number of written rows before a flush and commit is considered; the commit
    	// itself waits for a transaction boundary.
    	int maxNumberOfEventsBeforeFlush = engine.getParameterService().getInt("log.miner.flush.commit.size");
    	long ts = System.currentTimeMillis();
    	final long startTime = ts;
    	long dataCount = 0;
    	long uncommittedCount = 0;
    	boolean isError = false;
    	try {
            miner = getLogMiner();
            miner.setLogTriggerMap(getLogTriggerMap());
            transaction = (JdbcSqlTransaction) engine.getSqlTemplate().startSqlTransaction();
            if (transaction != null) {
                // Batch mode lets the writer's inserts go out in bulk-loader-sized batches instead
                // of one statement per row.
                transaction.setInBatchMode(true);
                transaction.setBatchSize(((JdbcSqlTemplate)engine.getSqlTemplate()).getSettings().getBatchBulkLoaderSize());
            }
            miner.setTransaction(transaction);
            Collection<LogMarker> openTransactions = miner.getOpenTransactions();
            if (log.isDebugEnabled() && openTransactions != null && openTransactions.size() > 0) {
            	log.debug("Tracking {} open XIDs: {}", openTransactions.size(), LogMarker.toString(openTransactions));
            }
            if (log.isDebugEnabled() && incomingTransactions != null && incomingTransactions.size() > 0) {
            	log.debug("Tracking {} incoming XIDs: {}", incomingTransactions.size(), IncomingTransaction.toString(incomingTransactions.values()));
            }    
            long startId = 0;
            // A miner that stores its own position leaves startId at 0, which always takes the
            // reset branch below, where saving is delegated back to that miner.
            if (! miner.handlesSaveOfNextID()) {
                startId = engine.getContextService().getLong("log.miner.next.id");
            	log.debug("Obtained a start ID {} from sym_context", startId);
            } else {
            	startId = 0;
            }
            long endId = miner.getCurrentId();

            // Example: with endId 100, a saved ID of 0 or 105 is reset to 100, because 105 is more
            // than two past the log. A saved ID of 101 or 102 falls to the next branch and the run
            // waits.
            if (startId == 0 || startId > endId + 2) {
            	if (startId != 0) {
	            	log.error("Decreasing the next ID from {} to {} because it's greater than the current ID of {}", startId, endId, endId);
            	}
            	startId = endId;
            	// Commits the corrected position at once, so a later failure in this run does not
            	// bring back the old value.
            	savePositionAndCommit(transaction, startId, miner.getOpenTransactions());
            } else if (startId > endId) { // Wait for things to catch up to the start ID
        		log.debug("The next ID {} has not arrived yet, since current ID is {}", startId, endId);
            	return dataCount; 
            }
            miner.setStartId(startId);
            miner.setEndId(endId);
            log.debug("Opening miner with start ID {} and end ID {}", startId, endId);
            miner.open();
            String lastTransactionId = null;
            long lastId = 0;
            Set<String> noLongerValidTables = new HashSet<String>();
            // Rows arrive in log order, so a change of transaction ID between consecutive rows
            // marks a source transaction boundary.
            while (miner.hasData()) {
            	Data data = miner.readData();
            	dataCount++;
            	// False for the first row of the run, since lastTransactionId is still null then.
            	boolean isTransactionBoundary = lastTransactionId != null && !lastTransactionId.equals(data.getTransactionId());
        		processInfo.setCurrentTableName(data.getTableName());
                processInfo.incrementCurrentDataCount();
            	// Commits only between source transactions, so one transaction is never split
            	// across two commits. Example: with a flush size of 1000 and 1000 rows already
            	// written for transaction A, the first row of B triggers the commit before B's row
            	// is written.
            	if (uncommittedCount >= maxNumberOfEventsBeforeFlush && isTransactionBoundary) {
            		writer.flushForCommit(transaction);
            		// lastId is the miner's ID after the previous row. A miner that waits for
            		// commits restarts at that ID; other miners restart one past it.
            		savePositionAndCommit(transaction, miner.isWaitsForCommit() ? lastId : lastId + 1, miner.getOpenTransactions());
            		uncommittedCount = 0;
            	}
            	// A missing trigger history means the table is no longer set up to sync; its rows
            	// are counted but not written, with one warning per table per run.
            	if (data.getTriggerHistory() != null) {
            		writer.writeData(transaction, data);
            		uncommittedCount++;
            	} else {
            		String tableName = data.getTableName();
            		if (!noLongerValidTables.contains(tableName)) {
            			log.warn("Skipping data for table {} that is no longer configured to sync", tableName);
            			noLongerValidTables.add(tableName);
            		}
            	}
            	lastTransactionId = data.getTransactionId();
            	lastId = miner.getCurrentId();
            	long logTs = System.currentTimeMillis() - ts;
            	// About once a minute, refreshes the cluster lock so a long run keeps it, and logs
            	// progress; ts is then reset for the next interval.
            	if (logTs > 60000) {
            		engine.getClusterService().refreshLock("Log Miner");
            		log.info("Mining log has been processing for {} seconds and {}"
            				+ " total rows with {} matching rows", 
            				(System.currentTimeMillis()-startTime)/1000, miner.getTotalRowsScanned(), dataCount);
            		ts = System.currentTimeMillis();
            	}
            }
        	// Writes out whatever remains before the final position is saved.
        	writer.flushForCommit(transaction);
        	if (miner.isWaitsForCommit()) {
        		// With a waiting miner, the position is saved only if a row was read; otherwise
        		// nothing is committed and the transaction is closed.
        		if (lastId != 0) {
            		savePositionAndCommit(transaction, endId, miner.getOpenTransactions());
        		}
            } else {
            	// Non-waiting miners always move past the whole range; example: with endId 100 the
            	// next run starts at 101.
            	savePositionAndCommit(transaction, endId + 1, miner.getOpenTransactions());
            }
            log.debug("Closing miner with start ID {} and end ID {}", startId, endId);
        } catch (TransactionMinerEarlyTerminateException ete) {
            log.info(ete.getMessage());
            writer.error(ete);
            if (transaction != null) {
            	transaction.rollback();
            }
        } catch (Exception e) {
        	isError = true;
            log.error("Failed to mine the log", e);
            writer.error(e);
            if (transaction != null) {
            	transaction.rollback();
            }
            // Rethrown after rollback so mineData marks the process as failed and drops its cached
            // miner.
            throw e;
        } finally {
        	// Closes the miner and the transaction on every path, including the early return when
        	// waiting for the log to catch up.
        	if (miner != null) {
        		miner.close();
        	}
        	if (isError) {
        		miner = null;
        	}
            if (transaction != null) {
            	transaction.close();
            }
        }
    	return dataCount;
    }
    
    /**
     * Uses the miner field, so getLogMiner must have run first. openTransactions is used only when
     * the position is stored here rather than by the miner.
     */
    protected void savePositionAndCommit(ISqlTransaction transaction, long nextId, Collection<LogMarker> openTransactions) {
        // IDs the miner has seen in the log are removed from the incoming map, and the miner's own
        // set is cleared so they are not removed again. The rest is saved in the same transaction,
        // before the position is written.
        if (useIncomingBatches && incomingTransactions.size() > 0 && miner.getIncomingMinedTransactionIds().size() > 0) {
            incomingTransactions.keySet().removeAll(miner.getIncomingMinedTransactionIds());
            miner.getIncomingMinedTransactionIds().clear();
            if (log.isDebugEnabled()) {
                log.debug("Saving {} incoming transactions: {}", 
                        incomingTransactions.size(), IncomingTransaction.toString(incomingTransactions.values()));
            }
            engine.getContextService().save(transaction, "log.miner.incoming.transactions",
                    IncomingTransaction.encode(incomingTransactions.values()));
        }
    	// Either the miner saves its own position, or the next ID and the encoded open
    	// transactions are saved to the context store and committed here.
    	if (miner.handlesSaveOfNextID()) { 
            miner.savePositionAndCommit(transaction);        		
        } else {
            if (log.isDebugEnabled()) {
            	log.debug("Saving position at ID {} with {} open XIDs: {}", 
            			new Object[] {nextId, openTransactions.size(), 
            			LogMarker.toString(openTransactions)});
            }
            engine.getContextService().save(transaction, "log.miner.next.id", String.valueOf(nextId));
            engine.getContextService().save(transaction, "log.miner.open.transactions", LogMarker.encode(openTransactions));
            transaction.commit();
        }
    }
    
    /**
     * Returns the cached miner unless it is null or the cluster lock shows another server held the
     * lock after this one. In that case the in-memory state may be stale, so a new miner is built
     * and reloaded from the context store.
     */
    protected ITransactionMiner getLogMiner() {
        Lock lock = null;
        if (engine.getParameterService().is("cluster.lock.enabled")) {
            lock = engine.getClusterService().findLocks().get("Log Miner");
        }
    	
        if (miner == null || (lock != null && ( 
        		lock.getLastLockingServerId() == null || 
        		!lock.getLastLockingServerId().equals(lock.getLockingServerId())))) {
        	
        	IDatabasePlatform platform = engine.getTargetDialect().getPlatform();
        	
        	// First match wins: time-based capture overrides every platform check, and the Mongo
        	// check uses the dialect's target platform rather than the platform used by the other
        	// checks.
        	if (engine.getParameterService().is("time.based.capture")) {
        		miner = new TimeBasedMiner(engine);
                log.debug("Time based miner used.");
            } else if (platform instanceof MsSql2008DatabasePlatform) {
            	miner = new MsSqlTransactionMiner(engine);
                log.debug("MsSqlTransactionMiner used.");
            }
        	else if (engine.getTargetDialect().getTargetPlatform() instanceof MongoPlatform) {
                miner = new MongoTransactionMiner(engine, engine.getParameterService());
                log.debug("MongoTransactionMiner used.");
            } else if (platform instanceof PostgreSqlDatabasePlatform) {
            	miner = new PostgresTransactionMiner(engine);
                log.debug("PostgresTransactionMiner used.");
            } else if (platform instanceof CosmosPlatform) {                        
                miner = new CosmosTransactionMiner(engine);
                log.debug("CosmosTransactionMinder used.");
            } else if (platform instanceof SingleStoreDatabasePlatform) {
                miner = new SingleStoreTransactionMiner(engine);
                log.debug("SingleStoreTransactionMiner used.");
            } else if (platform instanceof SnowflakeDatabasePlatform) {
                miner = new SnowflakeTransactionMiner(engine);
                log.debug("SnowflakeTransactionMiner used.");
            } else {
                miner = new TransactionMiner(engine);
                log.debug("TransactionMiner used.");
            }
            
            // Restores the open transactions saved by the last commit, so transactions that were
            // still open are tracked across restarts.
            String openTransactions = engine.getContextService().getString("log.miner.open.transactions");
            miner.setOpenTransactions(LogMarker.decode(openTransactions));
            if (useIncomingBatches) {
                // putAll merges the saved entries into the live map; entries recorded since, if
                // not overwritten by the same ID, are kept.
                incomingTransactions.putAll(IncomingTransaction.decode(engine.getContextService().getString("log.miner.incoming.transactions")));
                miner.setIncomingTransactions(incomingTransactions);
            }
        }
        return miner;
    }
    
    /**
     * Built again on every mining run. It is chosen from the engine's database platform, while the
     * miner is chosen from the target dialect.
     */
    protected ILogMinerWriter getLogMinerWriter() {
        ILogMinerWriter writer = null;
        IDatabasePlatform platform = engine.getDatabasePlatform();
        if (platform instanceof PostgreSqlDatabasePlatform) {
            writer = new PostgresLogMinerWriter(engine);
            log.debug("PostgresLogMinerWriter used.");
        } else {
            writer = new LogMinerWriter(engine);
            log.debug("LogMinerWriter used.");
        }
        return writer;
    }
    
    /**
     * Builds the lookup from fully qualified table name to log trigger that the miner uses to
     * match rows. The map ignores case when metadata case is ignored.
     */
    protected Map<String, LogTrigger> getLogTriggerMap() {
        Map<String, LogTrigger> map = null;
        if (engine.getParameterService().is("db.metadata.ignore.case")) {
            map = new TreeMap<String, LogTrigger>(String.CASE_INSENSITIVE_ORDER);
        } else {
            map = new HashMap<String, LogTrigger>();
        }
        String prefix = engine.getParameterService().getTablePrefix();
        List<TriggerHistory> histories = engine.getTriggerRouterService().getActiveTriggerHistoriesFromCache();
        int userTableCount = 0;
        for (TriggerHistory history : histories) {
            // Skips the product's own tables; example: with prefix "sym", "sym_data" is skipped
            // and "orders" is kept.
            if (!history.getSourceTableName().startsWith(prefix + "_")) {
                Trigger trigger =  engine.getTriggerRouterService().getTriggerById(history.getTriggerId(), false);
                if (trigger != null) {
                	String tableName = history.getSourceTableName();
                	String catalog = history.getSourceCatalogName();
                	// Blank catalog and schema are replaced with the platform defaults, so keys
                	// match the fully qualified names the miner builds.
                	if (StringUtils.isBlank(catalog)) {
                		catalog = engine.getTargetDialect().getPlatform().getDefaultCatalog();
        		    }
        		    String schema = history.getSourceSchemaName();
        		    if (StringUtils.isBlank(schema)) {
        		    	schema = engine.getTargetDialect().getPlatform().getDefaultSchema();
        		    }
                    String key = Table.getFullyQualifiedTableName(catalog, schema, tableName);
                    // If two histories give the same key, the later one replaces the earlier.
                    map.put(key, new LogTrigger(trigger, history));            		
                } else {
                    log.debug("Trigger ID '{}' from trigger history {} was not found", 
                            history.getTriggerId(), history.getTriggerHistoryId());
                }
                // Counted even when the trigger was not found, so the user table count can exceed
                // the map size.
                userTableCount++;
            }
        }
        log.debug("Found {} active trigger histories, {} user tables, {} log triggers", histories.size(), userTableCount, map.size());
        return map;
    }
    
    /**
     * May build and load a miner as a side effect, through getLogMiner.
     */
    public boolean isInterestedInBatches() {
        return useIncomingBatches && getLogMiner().needsIncomingTransactions();
    }

    public void batchStarted(DataContext context, ISymmetricDialect dialect) {
        String xid = null;
        String channelId = context.getBatch().getChannelId();
        // Batches with no channel, or on these internal channels, are not tracked; removing the
        // key makes batchCommitted ignore them.
        if (channelId == null ||
                channelId.equals("config") || channelId.equals("filesync") ||
                channelId.equals("filesync_reload") || channelId.equals("heartbeat") ||
                channelId.equals("monitor") || channelId.equals("reload") ||
                channelId.equals("system")) {
            log.debug("Ignoring incoming transaction from channel {}", channelId);
            context.remove(XID);
        } else {
            // Records the target transaction ID as seen at batch start, for batchCommitted to use
            // or compare.
            xid = dialect.getTargetDialect().getTransactionId(context.findTargetTransaction());
            context.put(XID, xid);
        }
    }

    public void batchCommitted(DataContext context, ISymmetricDialect dialect) {
        String xid = (String) context.get(XID);
        if (xid != null) {
        	// For MariaDB, the ID is read again at commit time and replaces the one captured at
        	// batch start.
        	if (engine.getTargetDialect() instanceof MariaDBSymmetricDialect) {
        	    xid = dialect.getTargetDialect().getTransactionId(context.findTargetTransaction());
				
			} 
        	else if (engine.getTargetDialect() instanceof MySqlSymmetricDialect) {
				// For MySQL, the start and commit IDs are compared after stripping any prefix. The
				// batch is accepted only if exactly one transaction ID passed between them;
				// example: 41 at start and 42 at commit gives xid 42.
				String afterXid = massageMySqlXid(dialect.getTargetDialect().getTransactionId(context.findTargetTransaction()));
				try {
					xid = massageMySqlXid(xid);
					if (Long.parseLong(xid) + 1 != Long.parseLong(afterXid)) {
                        log.warn("Could not determine transaction ID because multiple executed IDs occurred from {} to {}",
						                xid, afterXid);
                        return;
					}
                } catch (RuntimeException e) {
                    log.warn("Could not determine transaction ID from {} to {} because {}",
                            xid, afterXid, e.getClass().getName());
                    return;
				}
				xid = afterXid;
			}
            // Other dialects keep the ID from batch start. Each batch also saves the whole map
            // without a transaction, so the record persists even without a mining run.
            incomingTransactions.put(xid, new IncomingTransaction(xid, context.getBatch().getSourceNodeId()));
            log.debug("Incoming transaction {} from node {} was observed", xid, context.getBatch().getSourceNodeId());
            if (log.isDebugEnabled()) {
                log.debug("Saving {} incoming transactions: {}", 
                        incomingTransactions.size(), IncomingTransaction.toString(incomingTransactions.values()));
            }
            engine.getContextService().save("log.miner.incoming.transactions",
                    IncomingTransaction.encode(incomingTransactions.values()));
        }
    }
    
	/**
	 * Keeps the text after the first hyphen, or the whole value if there is none; example: "a-b-7"
	 * becomes "b-7".
	 */
	protected String massageMySqlXid(String xid) {
		int index = xid.indexOf("-");
		if (index != -1) {
			xid = xid.substring(index + 1);
		}
		return xid;
	}

    /**
     * Called once with the engine before other methods. The trigger listeners registered here are
     * only for MS SQL and PostgreSQL platforms.
     */
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
        
        IDatabasePlatform platform = engine.getTargetDialect().getPlatform();
        // Incoming-transaction tracking and the listeners apply only to load-only nodes running
        // the log miner job without time-based capture.
        if (engine.getParameterService().is("start.log.miner.job") &&
                engine.getParameterService().is("load.only") &&
                !engine.getParameterService().is("time.based.capture")) {
            useIncomingBatches = engine.getParameterService().is("log.miner.use.incoming.transactions");

            if (platform instanceof MsSql2008DatabasePlatform) {
                engine.getExtensionService().addExtensionPoint(new MsSqlTriggerListener(engine));
            } else if (platform instanceof PostgreSqlDatabasePlatform) {
                engine.getExtensionService().addExtensionPoint(new PostgresTriggerListener(engine));
            }
        }
    }

}
