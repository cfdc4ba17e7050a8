/*
 * Reads change rows from a database log miner picked by platform, groups them by transaction id
 * into DataQueues until a commit arrives, and then hands each committed queue out, row by row, as
 * Data for capture. The expected order of calls is: setLogTriggerMap, setStartId and setEndId,
 * optionally setOpenTransactions and setIncomingTransactions, then open, then a loop of hasData
 * and readData, then close. Uncommitted rows live in dataByXid, and the queue being drained is
 * currentQueue. Recovered committed queues wait in committedQueues. When close runs, the
 * transactions still open are turned into LogMarkers so the next run can rebuild or rescan them.
 */
package com.norsator.symmetric.log;

import com.norsator.symmetric.db.db2.Db2As400DatabasePlatform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.NotImplementedException;
import org.norsator.datasource.common.DataObject;
import org.norsator.datasource.common.Element;
import org.norsator.datasource.common.HexValue;
import org.norsator.datasource.common.ILogMiner;
import org.norsator.datasource.common.LogMinerOptions;
import org.norsator.datasource.oracle.OracleLogMiner;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.mariadb.MariaDBDatabasePlatform;
import org.norsator.db.platform.mysql.MySqlDatabasePlatform;
import org.norsator.db.platform.oracle.OracleDatabasePlatform;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.sql.JdbcSqlTemplate;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for translating data objects coming from the miner
 * into XIDs that can be processed by capture processors. The commit scn is used
 * as the id for processing.
 */
public class TransactionMiner implements ITransactionMiner {

    private final Logger log = LoggerFactory.getLogger("com.norsator.symmetric.log.TransactionMiner");

    /**
     * Operation names handed to LogMinerOptions in the constructor. Each instance gets its own
     * mutable HashSet.
     */
    protected final HashSet<String> OPERATIONS = new HashSet<String>(Arrays.asList(new String[] {
            "INSERT",
            "UPDATE", "DELETE", "COMMIT", "ROLLBACK", "LOB_WRITE", "LOB_TRIM", "XML DOC BEGIN",
            "XML DOC WRITE", "XML DOC END" }));

    protected ISymmetricEngine engine;

    protected IDatabasePlatform platform;

    protected ITriggerRouterService triggerRouterService;

    protected ILogMiner miner;

    protected LogMinerOptions options;

    /**
     * Keyed by DataObject.getTableKey(). A row whose key is absent is skipped by hasData and gets
     * no channel or parsed data from convertToData. It must be set before open or hasData run,
     * because both dereference it.
     */
    protected Map<String, LogTrigger> logTriggerMap;

    /**
     * Markers for transactions that were left uncommitted at the last close. loadOpenTransactions
     * consumes them and sets the field to null, and close rebuilds it from dataByXid.
     */
    protected Collection<LogMarker> openTransactions;

    /**
     * Data id of the last row read from the miner. Zero means unknown, and getCurrentId then asks
     * the miner for its current scn.
     */
    protected long currentId;

    /**
     * Committed transaction that readData is draining. It is null when nothing is ready.
     */
    protected DataQueue currentQueue;

    /**
     * Committed queues found during recovery that could not become currentQueue at once. hasData
     * polls them in the order they were committed, before it reads new log rows.
     */
    private final LinkedList<DataQueue> committedQueues = new LinkedList<DataQueue>();

    /**
     * Queues of transactions whose commit or rollback has not been seen yet, keyed by transaction
     * id.
     */
    protected Map<String, DataQueue> dataByXid = new HashMap<String, DataQueue>();

    /**
     * Passed to every DataQueue. A value of -1 makes loadOpenTransactions skip the staging lookup
     * and rescan the log instead.
     */
    protected int queueSizeThreshold;

    protected long totalRowsScanned;

    /**
     * True when the target dialect encodes binary as BASE64. convertToArray then re-encodes hex
     * column values.
     */
    protected boolean shouldConvertToBase64 = false;

    /**
     * Latest reference row for each rowid, used to rebuild savepoint rollback rows. It is cleared
     * whenever currentQueue is fully drained, so lookups only span the rows read since then.
     */
    protected Map<String, DataObject> rowidToDataObject = new HashMap<String, DataObject>();

    protected Map<String, IncomingTransaction> incomingTransactions = new HashMap<String, IncomingTransaction>();

    /**
     * Ids of incoming transactions whose autocommit, commit or rollback row has been reached
     * during scanning.
     */
    protected Set<String> incomingMinedTransactionIds = new HashSet<String>();

    /**
     * The first instanceof check that matches wins, so the order of the branches decides which
     * miner a platform gets. The data source comes from casting the platform's SQL template to
     * JdbcSqlTemplate, which throws ClassCastException for any other template type.
     */
    public TransactionMiner(ISymmetricEngine engine) {
        this.engine = engine;
        this.triggerRouterService = engine.getTriggerRouterService();
        this.platform = engine.getTargetDialect().getPlatform();
        this.shouldConvertToBase64 = engine.getTargetDialect().getBinaryEncoding()
                .equals(BinaryEncoding.BASE64);
        final DataSource dataSource = ((JdbcSqlTemplate) platform
                .getSqlTemplate()).getDataSource();
        this.options = new LogMinerOptions(dataSource);
        options.setOperations(OPERATIONS);
        if (platform instanceof OracleDatabasePlatform) {
            this.miner = new OracleLogMiner(options);
        } else if (platform instanceof MariaDBDatabasePlatform) {
            this.miner = new MariaDBLogMiner(engine, platform, options);
        } else if (platform instanceof MySqlDatabasePlatform) {
            this.miner = new MySqlLogMiner(engine, platform, options);
        } else if (platform instanceof Db2As400DatabasePlatform) {
            this.miner = new Db2As400LogMiner(engine, platform, options);
        } else {
            throw new NotImplementedException("No miner is available for database platform "
                    + platform.getName());
        }
    }

    public boolean handlesSaveOfNextID() {
        return false;
    }

    public void savePositionAndCommit(ISqlTransaction transaction) {
    }

    public void setLogTriggerMap(Map<String, LogTrigger> logTriggerMap) {
        this.logTriggerMap = logTriggerMap;
    }

    /**
     * Sets both the scn the miner starts from and currentId, so getCurrentId returns this id
     * before any row is read.
     */
    public void setStartId(long id) {
        options.setStartScn(id);
        currentId = id;
    }

    public void setEndId(long id) {
        options.setEndScn(id);
    }

    public void setOpenTransactions(Collection<LogMarker> openTransactions) {
        this.openTransactions = openTransactions;
    }

    /**
     * Returns the last scanned data id, falling back to the miner's current scn when no id is
     * known yet.
     */
    public long getCurrentId() {
        if (currentId == 0) {
            currentId = miner.getCurrentScn();
        }
        return currentId;
    }

    public long getTotalRowsScanned() {
        return totalRowsScanned;
    }

    /**
     * The threshold is read first because loadOpenTransactions needs it for the staging lookup.
     * Recovery may reopen the miner over an earlier range, but it restores the options before
     * miner.open runs for the main range.
     */
    public void open() {
        this.queueSizeThreshold = engine.getParameterService().getInt("log.miner.xid.queue.threshold");
        totalRowsScanned = 0;        
        loadOpenTransactions();

        if (log.isDebugEnabled()) {
            log.debug("Scanning for {} tables: [{}]", logTriggerMap.size(), LogTrigger.toString(logTriggerMap));
        }
        
        // Builds an owner filter from the schema of every trigger on this node, upper-cased. For
        // example, schemas hr and fin give [HR, FIN]. Adding a schema hr* stops the loop and
        // clears the set, so no owner filter is applied at all.
        if (miner instanceof OracleLogMiner) {
            Set<String> owners = new LinkedHashSet<String>();
            boolean ownersUseSpecialSymbols = false;
            for (Trigger trigger : engine.getTriggerRouterService()
                    .getTriggersForCurrentNode(false)) {

                String owner = trigger.getSourceSchemaName() != null ? trigger
                        .getSourceSchemaName() : platform.getDefaultSchema();
                if (!owners.contains(owner)) {
                    if (owner.contains("*") || owner.contains("!")
                            || owner.contains(",") || owner.contains("$(")) {
                        ownersUseSpecialSymbols = true;
                        break;
                    } else {
                        owners.add(owner.toUpperCase());
                    }
                }
            }

            if (ownersUseSpecialSymbols) {
                owners.clear();
            }
            
            if (log.isDebugEnabled()) {
                log.debug("Oracle log miner will filter by the following owners: " + owners);
            }

            options.setOwners(owners);
            ((OracleLogMiner) miner).setOptions(options);
        }

        miner.open();
        
        // The trigger map is handed to this miner type only after it has been opened.
        if (miner instanceof IProLogMiner) {
            ((IProLogMiner)miner).setLogTriggerMap(logTriggerMap);
        }
    }

    /**
     * Returns true at once when the current queue still has rows or a recovered committed queue is
     * waiting. Otherwise it reads log rows until one completes a transaction that has captured
     * rows. It returns false when the miner runs dry, and the rows of unfinished transactions stay
     * in dataByXid for later calls.
     */
    public boolean hasData() {
        if (currentQueue != null && currentQueue.size() != 0) {
            return true;
        } else if (!committedQueues.isEmpty()) {
            currentQueue = committedQueues.poll();
            return true;
        } else {
            DataObject row = null;
            long ts = System.currentTimeMillis();
            long startTime = ts;
            long dataCount = 0;
            long uncommittedCount = 0;
            while ((row = miner.readDataObject()) != null) {
                // The position advances on every row read, including rows that are filtered out,
                // so the scan position keeps moving even when nothing is captured.
                currentId = row.getDataId();
                dataCount++;
                totalRowsScanned++;                
                int type = row.getEventType();
                String xid = row.getTransactionId();
                // The map stays empty unless setIncomingTransactions hands one in. A transaction found
                // here was applied from another node, and the source node id travels in the row header
                // to convertToData.
                IncomingTransaction incomingTransaction = incomingTransactions.get(xid);
                if (incomingTransaction != null) {
                    row.putHeader("sourceNodeId", incomingTransaction.getSourceNodeId());
                }
                // An autocommit row becomes a one-row queue and is returned straight away; it is
                // not checked against the table filters in the last branch. currentQueue can be
                // replaced here only because the earlier branches found it null or empty.
                if (row.isAutoCommit()) {
                    currentQueue = new DataQueue(engine.getStagingManager(), xid, queueSizeThreshold);
                    currentQueue.add(row);
                    addIncomingMinedTransaction(incomingTransaction);
                    return true;
                } else if (type == 7) {
                    // commit
                    currentQueue = dataByXid.remove(xid);
                    removeOpenTransaction(xid);
                    addIncomingMinedTransaction(incomingTransaction);
                    if (currentQueue != null) {
                        log.debug("Commit XID {}", xid);
                        return true;
                    }
                } else if (type == 36) {
                    // rollback
                    DataQueue removeQueue = dataByXid.remove(xid);
                    removeOpenTransaction(xid);
                    addIncomingMinedTransaction(incomingTransaction);
                    if (removeQueue != null) {
                        log.debug("Rollback XID {}", xid);
                        removeQueue.destroy();
                    }
                } else {
                    // Filters are applied in order: the table is configured, the DML type matches,
                    // loopback prevention, and the sync condition. The sync check calls
                    // convertToData, which also records the row in rowidToDataObject.
                    LogTrigger logTrigger = logTriggerMap.get(row.getTableKey());
                    if (logTrigger == null) {
                        log.debug("Ignoring table {} because it is not configured for capture", row.getTableKey());
                    } else if (!logTrigger.matchesDml(row.getEventType())) {
                        log.debug("Ignoring {} event for table {} because it is not configured for capture", row.getEventType(), row.getTableKey());
                    } else if (!(incomingTransaction == null || logTrigger.getTrigger().isSyncOnIncomingBatch())) {
                        log.debug("Loopback prevention for transaction {} from source node {}", xid, incomingTransaction.getSourceNodeId());
                    } else if (logTrigger.hasSyncCondition(getDataEventType(row.getEventType())) && !logTrigger.meetsSyncCondition(convertToData(row))) {
                        log.debug("Ignoring {} event for table {} because it doesn't meet the sync condition", row.getEventType(), row.getTableKey());
                    } else {
                        uncommittedCount++;
                        addRow(xid, row);
                    }
                }
                
                    
                /*
                 * We don't want to always log this information because too many rows are typically 
                 * scanned for it to be helpful but we do want some occasional feedback. 
                 */
                long logTs = System.currentTimeMillis() - ts;
                if (logTs > 60000) {
                    log.info("Scanning to find committed data has been processing for {} seconds and {} total rows with {} matching rows", 
                            (System.currentTimeMillis()-startTime)/1000, dataCount, uncommittedCount);
                    ts = System.currentTimeMillis();
                }
            }
            return false;
        }
    }

    /**
     * Drops the first marker with this transaction id. It does nothing when no open list is held.
     */
    private void removeOpenTransaction(String xid) {
        if (openTransactions != null) {
            for (Iterator<LogMarker> it = openTransactions.iterator(); it.hasNext();) {
                LogMarker lm = it.next();
                if (lm.getXid().equals(xid)) {
                    it.remove();
                    break;
                }
            }
        }
    }

    /**
     * Creates each transaction's queue lazily, so every queue in dataByXid holds at least one row.
     */
    protected void addRow(String xid, DataObject row) {
        DataQueue dataQueue = dataByXid.get(xid);
        if (dataQueue == null) {
            dataQueue = new DataQueue(engine.getStagingManager(), xid, queueSizeThreshold);
            dataByXid.put(xid, dataQueue);
        }
        dataQueue.add(row);
    }
    
    protected void addIncomingMinedTransaction(IncomingTransaction incomingTransaction) {
        if (incomingTransaction != null) {
            incomingMinedTransactionIds.add(incomingTransaction.getXid());
        }
    }

    /**
     * Converts and returns the next row of the current queue, or null when there is no current
     * queue. Draining the last row destroys the queue, clears the rowid cache and nulls
     * currentQueue, so the next call needs hasData first.
     */
    public Data readData() {
        Data data = null;
        if (currentQueue != null) {
            if (currentQueue.size() > 0) {
                data = convertToData(currentQueue.remove());
            }

            if (currentQueue.size() == 0) {
                rowidToDataObject.clear();
                currentQueue.destroy();
                currentQueue = null;
            }
        }
        return data;
    }
    
    /**
     * Only insert, update and delete map to event types; any other type throws. Commit and
     * rollback rows never get here because hasData handles them first.
     */
    private DataEventType getDataEventType(int type) {
        DataEventType eventType;
        if (type == DataObject.INSERT) {
            eventType = DataEventType.INSERT;
        } else if (type == DataObject.UPDATE) {
            eventType = DataEventType.UPDATE;
        } else if (type == DataObject.DELETE) {
            eventType = DataEventType.DELETE;
        } else {
            throw new NotImplementedException("Event type of " + type + " is not supported");
        }
        return eventType;
    }
    
    /**
     * Expects the row data to hold idData and rowData, and also oldData for any event other than
     * insert; a missing entry throws NullPointerException. Without a matching LogTrigger, the Data
     * carries only the event type, table name, transaction id and source node.
     */
    protected Data convertToData(DataObject dataObject) {
        String transactionId = dataObject.getTransactionId();
        String tableName = dataObject.getCollectionName();
        DataEventType eventType = null;
        int type = dataObject.getEventType();
        eventType = getDataEventType(type);

        Map<String, Element> map = dataObject.getData().getObject();
        Map<String, Element> pkData = map.get("idData").getObject();
        Map<String, Element> rowData = map.get("rowData").getObject();
        Map<String, Element> oldData = null;
        if (!eventType.equals(DataEventType.INSERT)) {
            oldData = map.get("oldData").getObject();
        }
        
        Data data = new Data();
        data.setDataEventType(eventType);
        data.setTableName(tableName);
        data.setTransactionId(transactionId);
        data.setSourceNodeId(dataObject.getHeaderValue("sourceNodeId"));

        LogTrigger logTrigger = logTriggerMap.get(dataObject.getTableKey());
        if (logTrigger != null) {
            
            // A savepoint rollback row is rebuilt from the earlier row with the same rowid.
            // Suppose an update on rowid R set A=1 and B=2, and a rollback row for R carries only
            // B=5. The result is rowData A=1,B=5, oldData A=1,B=2, and pkData taken from the
            // earlier row.
            if (dataObject.getSavepointRollback() > 0) {
                log.debug("Handling rollback of savepoint");
                pkData = findPkData(dataObject);
                rowData = mergeRowData(dataObject);
                oldData = findOldData(dataObject);
            } else {
                // A normal row becomes the reference for any later rollback row on the same rowid.
                saveDataObjectByRowid(dataObject);
            }       
            
            TriggerHistory triggerHistory = logTrigger.getTriggerHistory();
            Trigger trigger = logTrigger.getTrigger();
            
            data.setChannelId(trigger.getChannelId());
            // Wildcarded or expanded triggers keep the mined collection name; all others take the
            // source table name from the trigger history.
            if (!trigger.isSourceWildCarded() && !trigger.isSourceTableNameExpanded()) {
                data.setTableName(triggerHistory.getSourceTableName());
            }
            data.setTriggerHistory(triggerHistory);            

            // The column order comes from the trigger history, so each array lines up with its
            // parsed column names.
            data.putParsedData("rowData", convertToArray(rowData, triggerHistory.getParsedColumnNames()));
            data.putParsedData("oldData", convertToArray(oldData, triggerHistory.getParsedColumnNames()));
            data.putParsedData("pkData", convertToArray(pkData, triggerHistory.getParsedPkColumnNames()));
        }
        return data;
    }

    /**
     * Returns the key columns of the earlier row with the same rowid, or null when there is none.
     */
    private Map<String, Element> findPkData(DataObject dataObject) {
        DataObject originalDataObject = rowidToDataObject.get(dataObject.getRowid());
        Map<String, Element> pkData = null;
        if (originalDataObject != null) {
            Map<String, Element> map = originalDataObject.getData().getObject();
            if (map != null) {
                pkData = map.get("idData").getObject();
            }
        }
        log.debug("Found pkData: " + pkData);
        return pkData;
    }

    private void saveDataObjectByRowid(DataObject dataObject) {
        rowidToDataObject.put(dataObject.getRowid(), dataObject);
    }

    /**
     * Values in the current row take precedence, and columns missing from it are filled in from
     * the earlier row. A delete, or a row with no earlier rowid match, yields null.
     */
    private Map<String, Element> mergeRowData(DataObject dataObject) {
        Map<String, Element> rowData = null;
        if (getDataEventType(dataObject.getEventType()) != DataEventType.DELETE) {
            Map<String, Element> originalRowData = null;
            DataObject originalDataObject = rowidToDataObject.get(dataObject.getRowid());
            if (originalDataObject != null) {
                Map<String, Element> map = dataObject.getData().getObject();
                if (map != null) {
                    rowData = map.get("rowData").getObject();
                    Map<String, Element> originalMap = originalDataObject.getData().getObject();
                    if (originalMap != null) {
                        originalRowData = originalMap.get("rowData").getObject();
                        if (originalRowData != null) {
                            for (Map.Entry<String, Element> s : originalRowData.entrySet()) {
                                if (!rowData.containsKey(s.getKey())) {
                                    rowData.put(s.getKey(), s.getValue());
                                }                                
                            }
                        }
                    }
                }
            }
            log.debug("originalRowData: " + originalRowData + " rowData: " + rowData);
        }
        return rowData;
    }
    
    /**
     * The earlier row's new values serve as the old values of the rollback row; the result is null
     * when no earlier row exists.
     */
    private Map<String, Element> findOldData(DataObject dataObject) {
        Map<String, Element> oldData = null;
        DataObject originalDataObject = rowidToDataObject.get(dataObject.getRowid());
        if (originalDataObject != null) {
            Map<String, Element> originalMap = originalDataObject.getData().getObject();
            if (originalMap != null) {
                oldData = originalMap.get("rowData").getObject();
            }
        }
        return oldData;
    }

    /**
     * Produces one entry per column name, in order, with null for a missing column. A null or
     * empty map gives an empty array, not an array of nulls. Hex values can be re-encoded; for
     * example, 0A0B becomes bytes 0x0A 0x0B and then Cgs=. Invalid hex is wrapped in a
     * RuntimeException.
     */
    protected String[] convertToArray(Map<String, Element> data, String[] columnNames) {
        ArrayList<String> list = new ArrayList<String>(columnNames.length);
        if (data != null && data.size() > 0) {
            for (String columnName : columnNames) {
                Element element = data.get(columnName);
                String value = element == null ? null : element.toString();
                if (shouldConvertToBase64 && element != null && element instanceof HexValue && value != null) {
                    try {
                        value = new String(Base64.encodeBase64(Hex.decodeHex(value)));
                    } catch (DecoderException e) {
                        throw new RuntimeException(e);
                    }
                }
                list.add(value);
            }
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Builds the list lazily from the queues in memory when none is held.
     */
    public Collection<LogMarker> getOpenTransactions() {
        if (openTransactions == null) {
            buildOpenTransactions();
        }
        return openTransactions;
    }

    /**
     * Build the open transaction list from the active queues in memory.
     */
    protected void buildOpenTransactions() {
        openTransactions = new ArrayList<LogMarker>();
        for (Map.Entry<String, DataQueue> entry : dataByXid.entrySet()) {
            String xid = entry.getKey();
            long dataId = entry.getValue().peek().getDataId();
            openTransactions.add(new LogMarker(xid, dataId));
        }
    }

    /**
     * Try to load queues into memory for the staging area, or scan through the
     * logs to build the in-memory queues as necessary.
     */
    protected void loadOpenTransactions() {
        Set<String> xidsToRecover = new HashSet<String>();
        long minStartId = 0;
        if (openTransactions != null && dataByXid.size() == 0) {
            for (LogMarker marker : openTransactions) {
                DataQueue dataQueue = null;
                if (queueSizeThreshold != -1) {
                    dataQueue = DataQueue.findDataQueue(engine.getStagingManager(),
                            marker.getXid());
                }
                if (dataQueue != null) {
                    dataByXid.put(marker.getXid(), dataQueue);
                    xidsToRecover.remove(marker.getXid());
                } else {
                    if (marker.getStartId() < minStartId || minStartId == 0) {
                        minStartId = marker.getStartId();
                    }
                    xidsToRecover.add(marker.getXid());
                }
            }
            openTransactions = null;
        }

        if (xidsToRecover.size() > 0) {
            long ts = System.currentTimeMillis();
            if (log.isDebugEnabled()) {
                log.debug("Loading {} open XIDs: {}", xidsToRecover.size(),
                        LogMarker.toString(xidsToRecover));
            }

            // The caller's range is saved here so it can be restored once recovery ends.
            long originalStartId = options.getStartScn();
            long originalEndId = options.getEndScn();

            options.setStartScn(minStartId);
            options.setEndScn(originalStartId - 1);

            try {
                miner.open();

                DataObject row = null;
                while ((row = miner.readDataObject()) != null) {
                    String xid = row.getTransactionId();
                    if (xidsToRecover.contains(xid)) {
                        // Only DML rows of transactions being recovered are queued. Their commit
                        // and rollback rows finish those queues just as hasData does.
                        if (row.isDml()) {
                            addRow(xid, row);
                        } else {
                            int type = row.getEventType();
                            if (type == 7) {
                                // Committed XIDs are handed on in commit order, and they are
                                // read before new log rows.
                                DataQueue committedQueue = dataByXid.remove(xid);
                                if (committedQueue != null) {
                                    log.debug("Loading committed XID {}", xid);
                                    if (currentQueue == null) {
                                        currentQueue = committedQueue;
                                    } else {
                                        committedQueues.add(committedQueue);
                                    }
                                }
                            } else if (type == 36) {
                                DataQueue remove = dataByXid.remove(xid);
                                if (remove != null) {
                                    remove.destroy();
                                }
                            }
                        }
                    }
                }
                // Ends this recovery pass before open reopens the miner for the main range.
                miner.endMining();
                log.debug("Loading open XIDs took {} ms", System.currentTimeMillis() - ts);
            } catch (Exception e) {
                // A failure is rethrown only when the recovery range is non-empty. With a start
                // scn of 1000 and a minimum of 1000, the end becomes 999, so the failure is only
                // logged.
                if (options.getStartScn() <= options.getEndScn()) {
                    throw new RuntimeException(e);
                } else {
                    log.warn(
                            "Failed to recover {} open XIDs: {}",
                            new Object[] { xidsToRecover.size(), LogMarker.toString(xidsToRecover),
                                    e });
                }
            }

            // Restored after success or after a logged failure. A rethrown failure skips the
            // restore.
            options.setStartScn(originalStartId);
            options.setEndScn(originalEndId);
        }
    }

    /**
     * Resets currentId so that the next getCurrentId comes from setStartId or the miner. An empty
     * current queue is destroyed and the others are closed. Only transactions still in dataByXid
     * become markers.
     */
    public void close() {
        currentId = 0;
        if (currentQueue != null) {
            if (currentQueue.size() == 0) {
                currentQueue.destroy();
                currentQueue = null;
            } else {
                currentQueue.close();
            }
        }
        for (DataQueue dataQueue : dataByXid.values()) {
            dataQueue.close();
        }
        for (DataQueue dataQueue : committedQueues) {
            dataQueue.close();
        }
        miner.close();
        buildOpenTransactions();
    }

	@Override
	public boolean isWaitsForCommit() {
		return false;
	}

	/**
	 * True because hasData uses the incoming map both for loopback prevention and to tag rows with
	 * their source node.
	 */
	@Override
	public boolean needsIncomingTransactions() {
		return true;
	}

    @Override
    public void setTransaction(ISqlTransaction transaction) {
        
    }

    /**
     * Replaces the map that hasData consults for each row's transaction id.
     */
    @Override
    public void setIncomingTransactions(Map<String, IncomingTransaction> incomingTransactions) {
        this.incomingTransactions = incomingTransactions;
    }
    
    /**
     * Returns the field itself, so ids added later by hasData are visible to anyone holding the
     * set.
     */
    @Override
    public Set<String> getIncomingMinedTransactionIds() {
        return incomingMinedTransactionIds;
    }    
}
