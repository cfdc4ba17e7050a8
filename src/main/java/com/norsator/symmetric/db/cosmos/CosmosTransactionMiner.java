/*
 * Turns the change feed of each captured container into update rows for the log-mining loop. open
 * snapshots the triggers. Each hasData call that finds the queue empty first moves the last
 * container's continuation token into continuationTokens, then reads the next container's feed to
 * its end into pendingData, keeping rows that meet the trigger's sync condition. readData returns
 * the row hasData polled, and savePositionAndCommit writes the moved tokens to the context and
 * commits. So open must come before hasData, and a token is saved only after all of its
 * container's rows were polled.
 */
package com.norsator.symmetric.db.cosmos;

import com.azure.cosmos.CosmosClient;
import com.azure.cosmos.CosmosContainer;
import com.azure.cosmos.models.CosmosChangeFeedRequestOptions;
import com.azure.cosmos.models.FeedRange;
import com.azure.cosmos.models.FeedResponse;
import com.fasterxml.jackson.databind.JsonNode;
import com.norsator.symmetric.log.ITransactionMiner;
import com.norsator.symmetric.log.IncomingTransaction;
import com.norsator.symmetric.log.LogMarker;
import com.norsator.symmetric.log.LogTrigger;
import com.norsator.symmetric.log.TransactionMinerEarlyTerminateException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.TriggerHistory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mines Cosmos DB containers through their change feed, read page by page (pull model). Each
 * captured table is a container, in the table's catalog or the platform's default database. The
 * change feed shows the latest version of a changed document, so every change is reported as an
 * update (the writers insert a row an update does not find). The position is a continuation token
 * per container, which this miner saves itself in the context once all changes read with it were
 * handed on; a container with no saved token is read from now on.
 */
public class CosmosTransactionMiner implements ITransactionMiner {

    private static final Logger log = LoggerFactory.getLogger(CosmosTransactionMiner.class);

    /**
     * The full context key adds database.container to this prefix; for example, table orders in
     * default database shop is saved under the prefix plus shop.orders.
     */
    protected static final String CONTEXT_PREFIX = "log.miner.cosmos.continuation.";

    protected ISymmetricEngine engine;

    protected CosmosClient client;

    protected String defaultCatalog;

    protected Map<String, LogTrigger> logTriggerMap;

    /**
     * Holds tokens of containers whose rows were all polled, keyed database.container.
     * readNextContainer checks it before the context, so a later pass on this instance resumes
     * from it, and savePositionAndCommit writes it out.
     */
    protected Map<String, String> continuationTokens = new HashMap<String, String>();

    /**
     * Holds only the rows of the container read last, because hasData reads another container only
     * once this queue is empty.
     */
    protected Queue<Data> pendingData = new LinkedList<Data>();

    /**
     * Null before open and after close; hasData then reports no data.
     */
    protected Iterator<LogTrigger> logIterator;

    protected Data currentData;

    /** The container whose changes are queued, and its token once they are all read. */
    protected String pendingKey;

    protected String pendingToken;

    /**
     * Counts every document read from a feed, including those the sync condition drops.
     */
    protected long totalRowsScanned;

    protected ISqlTransaction transaction;

    /**
     * The target platform is cast to CosmosPlatform, so a target dialect on any other platform
     * makes construction throw ClassCastException.
     */
    public CosmosTransactionMiner(ISymmetricEngine engine) {
        this.engine = engine;
        CosmosPlatform platform = (CosmosPlatform) engine.getTargetDialect().getPlatform();
        this.client = platform.getCosmosClient(true);
        this.defaultCatalog = platform.getDefaultCatalog();
    }

    public void setLogTriggerMap(Map<String, LogTrigger> logTriggerMap) {
        this.logTriggerMap = logTriggerMap;
    }

    /**
     * Positions come from continuation tokens, so the numeric start and end ids and the open
     * transactions passed in are not kept.
     */
    public void setStartId(long startId) {
    }

    public void setEndId(long endId) {
    }

    public void setOpenTransactions(Collection<LogMarker> openTransactions) {
    }

    /**
     * Iterates over a copy of the trigger values. A null map gives an empty pass in which hasData
     * returns false at once.
     */
    public void open() throws TransactionMinerEarlyTerminateException {
        List<LogTrigger> triggers = logTriggerMap == null ? new ArrayList<LogTrigger>()
                : new ArrayList<LogTrigger>(logTriggerMap.values());
        logIterator = triggers.iterator();
    }

    /**
     * A blank source catalog falls back to the platform default. For example, a blank catalog,
     * default shop and table orders give shop.orders; readNextContainer later takes the part
     * before the first dot as the database name.
     */
    protected String getContainerKey(TriggerHistory history) {
        String database = StringUtils.isBlank(history.getSourceCatalogName()) ? defaultCatalog : history.getSourceCatalogName();
        return database + "." + history.getSourceTableName();
    }

    /**
     * Reads the change feed of the next container until it has no more changes.
     */
    protected void readNextContainer() {
        LogTrigger logTrigger = logIterator.next();
        TriggerHistory history = logTrigger.getTriggerHistory();
        String key = getContainerKey(history);
        // A token already moved into this miner wins over the context value. Null from both reads
        // from now, so changes made before the first read are not seen.
        String token = continuationTokens.containsKey(key) ? continuationTokens.get(key)
                : engine.getContextService().getString(CONTEXT_PREFIX + key);
        CosmosContainer container = client.getDatabase(key.substring(0, key.indexOf('.')))
                .getContainer(history.getSourceTableName());
        CosmosChangeFeedRequestOptions options = token == null
                ? CosmosChangeFeedRequestOptions.createForProcessingFromNow(FeedRange.forFullRange())
                : CosmosChangeFeedRequestOptions.createForProcessingFromContinuation(token);
        Iterator<FeedResponse<JsonNode>> pages = container.queryChangeFeed(options, JsonNode.class).iterableByPage().iterator();
        while (pages.hasNext()) {
            FeedResponse<JsonNode> page = pages.next();
            // Keeps the token of every page, the empty last one included, so the saved position
            // lies after the last change read. If no page arrives at all, the token read at the
            // start is kept.
            token = page.getContinuationToken();
            // An empty page means the feed has no further changes, so reading of this container
            // stops here.
            if (page.getResults().isEmpty()) {
                break;
            }
            for (JsonNode document : page.getResults()) {
                totalRowsScanned++;
                Data data = toData(logTrigger, document);
                // Rows failing the condition are not queued, yet they are counted and the token
                // still moves past them, so they are skipped for good.
                if (logTrigger.meetsSyncCondition(data)) {
                    pendingData.add(data);
                }
            }
        }
        // Recorded but not yet moved; hasData moves the token into continuationTokens only once
        // the queue is empty again.
        pendingKey = key;
        pendingToken = token;
        log.debug("Read {} changes from the change feed of {}", pendingData.size(), key);
    }

    protected Data toData(LogTrigger logTrigger, JsonNode document) {
        TriggerHistory history = logTrigger.getTriggerHistory();
        String rowData = toCsv(document, history.getParsedColumnNames());
        String pkData = toCsv(document, history.getParsedPkColumnNames());
        // The document's _lsn field becomes the transaction id, or null when the field is absent.
        String transactionId = document.get("_lsn") == null ? null : document.get("_lsn").asText();
        return new Data(history.getSourceTableName(), DataEventType.UPDATE, rowData, pkData, history,
                logTrigger.getTrigger().getChannelId(), transactionId, null);
    }

    /**
     * Builds quoted CSV in column order. Backslash and double quote are escaped with a backslash,
     * a missing or JSON null field leaves an empty slot, and an object or array is written as its
     * JSON text. For columns a, b, c over {a:1, c:"x"} the result is "1",,"x"; null column names
     * give an empty string.
     */
    protected static String toCsv(JsonNode document, String[] columnNames) {
        StringBuilder csv = new StringBuilder();
        if (columnNames != null) {
            for (String name : columnNames) {
                if (csv.length() > 0) {
                    csv.append(",");
                }
                JsonNode value = document.get(name);
                if (value != null && !value.isNull()) {
                    String text = value.isValueNode() ? value.asText() : value.toString();
                    csv.append("\"").append(text.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"");
                }
            }
        }
        return csv.toString();
    }

    public boolean hasData() throws TransactionMinerEarlyTerminateException {
        // Loops because a container may yield no rows. Each pass first moves the previous
        // container's token, then clears pendingKey so the same token is not moved again, and
        // returns false once the iterator is done and the queue is empty.
        while (pendingData.isEmpty()) {
            // A container's token becomes its position only once all of its changes were read.
            if (pendingKey != null && pendingToken != null) {
                continuationTokens.put(pendingKey, pendingToken);
            }
            pendingKey = null;
            if (logIterator == null || !logIterator.hasNext()) {
                break;
            }
            readNextContainer();
        }
        currentData = pendingData.poll();
        return currentData != null;
    }

    public Data readData() {
        return currentData;
    }

    public long getCurrentId() {
        return System.currentTimeMillis();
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

    /**
     * Queued rows are dropped without their token being moved, so their container keeps its
     * earlier position and those changes are read again on the next pass.
     */
    public void close() {
        pendingData.clear();
        logIterator = null;
    }

    /**
     * The continuation tokens are the position, saved per container by savePositionAndCommit.
     */
    public boolean handlesSaveOfNextID() {
        return true;
    }

    /**
     * Writes every token moved so far, not only those of this pass, then commits the given
     * transaction.
     */
    public void savePositionAndCommit(ISqlTransaction transaction) {
        for (Map.Entry<String, String> entry : continuationTokens.entrySet()) {
            engine.getContextService().save(transaction, CONTEXT_PREFIX + entry.getKey(), entry.getValue());
        }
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
