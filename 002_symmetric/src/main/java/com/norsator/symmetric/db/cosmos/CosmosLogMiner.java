/*
 * Turns Azure Cosmos DB change feeds into SymmetricDS data events. The constructor starts one
 * change feed processor per non-system source table. Each processor's change handler converts
 * incoming JSON documents into UPDATE Data rows and adds them to a shared concurrent queue, which
 * hasNextData and getCurrentData drain. Each handled document with an _lsn replaces the
 * continuation token and marks it unsaved. bindTransaction then writes that token to the context
 * service under "log.miner.next.id", and the next construction reads it back so new processors
 * resume from it.
 */
package com.norsator.symmetric.db.cosmos;

import com.azure.cosmos.ChangeFeedProcessor;
import com.azure.cosmos.ChangeFeedProcessorBuilder;
import com.azure.cosmos.CosmosAsyncClient;
import com.azure.cosmos.CosmosAsyncContainer;
import com.azure.cosmos.CosmosAsyncDatabase;
import com.azure.cosmos.CosmosClient;
import com.azure.cosmos.CosmosException;
import com.azure.cosmos.models.ChangeFeedProcessorOptions;
import com.azure.cosmos.models.CosmosContainerProperties;
import com.azure.cosmos.models.CosmosContainerRequestOptions;
import com.azure.cosmos.models.CosmosContainerResponse;
import com.azure.cosmos.models.ThroughputProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.norsator.symmetric.console.impl.LogMinerState;
import com.norsator.symmetric.console.impl.LogMarker;
import com.norsator.symmetric.console.impl.LoggedTrigger;
import com.norsator.symmetric.console.impl.LogMinerException2;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.scheduler.Schedulers;

public class CosmosLogMiner implements LogMinerState {

    private final Logger logger = LoggerFactory.getLogger(CosmosLogMiner.class.getName());

    protected ISymmetricEngine symmetricEngine;
    protected CosmosClient cosmosClient = null;
    protected CosmosAsyncClient cosmosAsyncClient = null;
    /**
     * Static, so every miner instance in the JVM shares it, and nothing resets it to false. Once
     * any processor has started, startProcessor no longer waits for later ones.
     */
    private static AtomicBoolean processorStarted = new AtomicBoolean(false);

    /**
     * Keyed by fully qualified source table name, so a table named by several trigger routers gets
     * only one processor.
     */
    private Map<String, ChangeFeedProcessor> changeFeedProcessors = new HashMap<>();

    /**
     * Filled from the Cosmos SDK's handler threads and drained by the log mining caller, hence a
     * concurrent queue.
     */
    private Queue<Data> pendingData = new ConcurrentLinkedQueue<>();

    protected Map<String, LoggedTrigger> logTriggerMap;

    protected String positionName;

    /**
     * The last _lsn seen, as text, loaded at construction from the context service; null means no
     * saved position yet.
     */
    protected String continuationToken = null;

    /**
     * Set false whenever the handler records a new token and true after bindTransaction has
     * persisted it, so bindTransaction does not rewrite the same token.
     */
    protected boolean positionSaved;

    protected String defaultCatalog;

    /**
     * Created on the first call to createChangeFeedProcessor and shared by all processors of this
     * miner.
     */
    protected CosmosAsyncContainer leaseContainer;

    public CosmosLogMiner(ISymmetricEngine engine) {
        this.symmetricEngine = engine;
        cosmosClient = ((CosmosPlatform) engine.getTargetDialect().getTargetPlatform())
                .getCosmosClient(true);
        cosmosAsyncClient = ((CosmosPlatform) engine.getTargetDialect().getTargetPlatform())
                .getAsyncClient(true);
        defaultCatalog = ((CosmosPlatform) engine.getTargetDialect().getTargetPlatform())
                .getDefaultCatalog();
        // Read before the processors are built so that each one's options carry the saved
        // position.
        continuationToken = engine.getContextService().getString("log.miner.next.id");

        List<TriggerRouter> triggerRouters = engine.getTriggerRouterService().getAllTriggerRoutersForCurrentNode(engine.getNodeService().findIdentity().getNodeGroupId());
        for (TriggerRouter triggerRouter : triggerRouters) {
            // Tables whose lowercase name begins with the engine's table prefix are skipped, as is
            // any table that already has a processor. The target catalog falls back to the
            // platform's default catalog, and the target table to the source table name, when the
            // router leaves them null.
            if (!triggerRouter.getTrigger().getSourceTableNameLowerCase().startsWith(engine.getSymmetricDialect().getTablePrefix()) &&
                    !changeFeedProcessors.containsKey(triggerRouter.getTrigger().getFullyQualifiedSourceTableName())) {
                ChangeFeedProcessor changeFeedProcessorInstance = createChangeFeedProcessor(cosmosAsyncClient,
                        triggerRouter.getRouter().getTargetCatalogName() == null ? defaultCatalog : triggerRouter.getRouter().getTargetCatalogName(),
                        triggerRouter.getRouter().getTargetTableName() == null ? triggerRouter.getTrigger().getSourceTableName() : triggerRouter.getRouter().getTargetTableName());
                // The processor is started before it is stored in the map, and startProcessor may
                // wait here until the start completes or fails.
                startProcessor(changeFeedProcessorInstance);
                changeFeedProcessors.put(triggerRouter.getTrigger().getFullyQualifiedSourceTableName(), changeFeedProcessorInstance);
            }
        }
    }

    @Override
    public void setLogTriggers(Map<String, LoggedTrigger> logTriggerMap) {
        this.logTriggerMap = logTriggerMap;
    }

    /**
     * Start and end ids and markers are not used; the read position comes only from the
     * continuation token.
     */
    @Override
    public void setStartDataId(long startDataId) {
    }

    @Override
    public void setEndDataId(long endDataId) {
    }

    @Override
    public void setMarkers(Collection<LogMarker> markers) {
    }

    @Override
    public boolean hasNextData() throws LogMinerException2 {
        // True while any converted document is queued; handlers may add more between this check
        // and the next poll.
        return pendingData.size() > 0;
    }

    @Override
    public Data getCurrentData() {
        // Removes and returns the head of the queue, or null once it is empty.
        return pendingData.poll();
    }

    @Override
    public synchronized void bindTransaction(ISqlTransaction transaction) {
        // Writes only when a token exists and has changed since the last save. The method
        // synchronizes on the same monitor as the handler's token update, so the token cannot
        // change between the save and setting positionSaved.
        if (continuationToken != null && !positionSaved) {
            if (logger.isDebugEnabled()) {
                logger.debug("Change processor saving position at continuation token {} ", continuationToken);
            }
            symmetricEngine.getContextService().save(transaction, "log.miner.next.id", continuationToken);
            // Commits the caller's transaction here, making the saved position durable.
            transaction.commit();
            positionSaved = true;
        }
    }

    @Override
    public void clear() throws LogMinerException2 {
    }

    protected void startProcessor(ChangeFeedProcessor changeFeedProcessorInstance) {
        try {
            // Local to this call, while processorStarted is the shared static flag; either one
            // ends the wait below.
            AtomicBoolean startFailed = new AtomicBoolean(false);
            // Runs on Reactor's elastic scheduler. The empty subscribe callbacks only trigger the
            // subscription, because success and failure are handled by the doOn hooks.
            changeFeedProcessorInstance.start().subscribeOn(Schedulers.elastic()).doOnSuccess(aVoid -> {
                processorStarted.set(true);
            }).doOnError(ex -> {
                logger.error("Change processor failed to start", ex);
                startFailed.set(true);
            }).subscribe(aVoid -> {
            }, ex -> {
            });

            // Spin until the processor reports that it has started or failed to start
            while (!processorStarted.get() && !startFailed.get()) {
            }
        } catch (Throwable ex) {
            logger.error("Change processor failed to start", ex);
        }
    }

    /**
     * The handler closes over databaseName and collectionName, so every document it receives is
     * looked up under this collection's trigger key.
     */
    public ChangeFeedProcessor createChangeFeedProcessor(CosmosAsyncClient client,
                                                         String databaseName, String collectionName) {

        //  Create a lease container to persist leases. This collection will be used to persist
        //  the leases for all partitions being used to process the change feed independently.
        if (leaseContainer == null) {
            leaseContainer = recreateLeaseContainer(client, databaseName, "symmetricds-leases");
        }
        // Each processor uses the token that is current when it is built as its start
        // continuation.
        ChangeFeedProcessorOptions options = new ChangeFeedProcessorOptions();
        options.setStartContinuation(continuationToken);
        logger.info("Creating change processor for continuation token {} ", continuationToken);
        // The host name is "host - " followed by the collection name, e.g. "host - orders". The
        // feed container is created if it is missing.
        ChangeFeedProcessor changeFeedProcessor = new ChangeFeedProcessorBuilder()
                .hostName("host - " + collectionName)
                .feedContainer(getOrCreateFeedContainer(client, databaseName, collectionName))
                .leaseContainer(leaseContainer)
                .options(options)
                .handleChanges(
                        (docs) -> {

                            for (JsonNode document : docs) {
                                Data data = new Data();
                                try {
                                    logger.debug("Change processor document read: " + document.toPrettyString());
                                    // The key is database + "." + collection. If no trigger
                                    // matches, getTriggerHistory below throws and the document is
                                    // skipped, but the token still advances to its _lsn.
                                    LoggedTrigger logTrigger = logTriggerMap.get(databaseName + "." + collectionName);
                                    // Every change is recorded as an UPDATE event, since the
                                    // handler receives only the document itself.
                                    data.setDataEventType(DataEventType.UPDATE);
                                    data.setTableName(collectionName);
                                    // The _lsn text becomes the transaction id, otherwise a random
                                    // long; e.g. _lsn 42 gives "42".
                                    data.setTransactionId(document.get("_lsn") == null ? newRandomToken() : document.get("_lsn").toString());
                                    TriggerHistory history = logTrigger.getTriggerHistory();
                                    data.setTriggerHistory(history);
                                    data.setChannelId(logTrigger.getTrigger().getChannelId());
                                    StringBuilder rowData = new StringBuilder();
                                    // Values are joined with commas in the trigger history's
                                    // column order. findValue searches the whole document tree for
                                    // the first field with that name, and toPrettyString keeps
                                    // JSON quoting. So columns [id, name] over
                                    // {"id":"a","name":"b"} give "a","b" with the quotes kept, and
                                    // a missing field yields an empty entry.
                                    for (String columnName : history.getParsedColumnNames()) {
                                        if (rowData.length() > 0) {
                                            rowData.append(",");
                                        }
                                        JsonNode value = document.findValue(columnName);
                                        rowData.append(value == null ? "" : value.toPrettyString());
                                    }
                                    data.setRowData(rowData.toString());
                                    pendingData.add(data);
                                } catch (Exception e) {
                                    // A failure on one document is printed, that document is not
                                    // queued, and the loop goes on with the next one.
                                    e.printStackTrace();
                                } finally {
                                    // Runs even when a step above failed. Within a batch, the last
                                    // document with an _lsn sets the token; a random transaction id
                                    // never does.
                                    if (document.get("_lsn") != null) {
                                        synchronized (CosmosLogMiner.this) {
                                            continuationToken = document.get("_lsn").toString();
                                            positionSaved = false;
                                            logger.debug("Continuation token read in from change processor : " + continuationToken);
                                        }
                                    }
                                }
                            }

                        })
                .buildChangeFeedProcessor();
        return changeFeedProcessor;
    }

    public String newRandomToken() {
        // Decimal text of a random long, possibly negative.
        return String.valueOf(new Random().nextLong());
    }

    public CosmosAsyncContainer getOrCreateFeedContainer(CosmosAsyncClient client,
                                                         String databaseName,
                                                         String collectionName) {

        // Existence is checked by reading the container. A 404 falls through to creation, and any
        // other error is rethrown.
        CosmosAsyncDatabase databaseLink = client.getDatabase(databaseName);
        CosmosAsyncContainer collectionLink = databaseLink.getContainer(collectionName);

        // The reference from getContainer is never null, so existence is checked by reading it.
        CosmosContainerResponse containerResponse = null;
        try {
                containerResponse = collectionLink.read().block();
            if (containerResponse != null) {
                return collectionLink;
            }
        } catch (RuntimeException ex) {
            if (ex instanceof CosmosException) {
                CosmosException CosmosException = (CosmosException) (Object) ex;

                if (CosmosException.getStatusCode() != 404) {
                    throw ex;
                }
            } else {
                throw ex;
            }
        }

        // New feed containers use partition key path /pk and manual throughput 10000.
        CosmosContainerProperties containerSettings = new CosmosContainerProperties(collectionName, "/pk");
        CosmosContainerRequestOptions requestOptions = new CosmosContainerRequestOptions();
        ThroughputProperties throughputProperties = ThroughputProperties.createManualThroughput(10000);
        containerResponse = databaseLink.createContainer(containerSettings, throughputProperties, requestOptions).block();

        if (containerResponse == null) {
            throw new RuntimeException(String.format("Failed to create collection %s in database %s.", collectionName, databaseName));
        }

        // Returns a fresh reference looked up by the created container's id rather than the
        // earlier link.
        return databaseLink.getContainer(containerResponse.getProperties().getId());
    }

    /**
     * Deletes any existing container of this name, with its stored leases, and then creates it
     * again, so each miner starts with an empty lease container. Position carries over between
     * instances only through the continuation token.
     */
    public CosmosAsyncContainer recreateLeaseContainer(CosmosAsyncClient client,
                                                       String databaseName,
                                                       String leaseCollectionName) {
        CosmosAsyncDatabase databaseLink = client.getDatabase(databaseName);
        CosmosAsyncContainer leaseCollectionLink = databaseLink.getContainer(leaseCollectionName);
        CosmosContainerResponse leaseContainerResponse = null;

        try {
            leaseContainerResponse = leaseCollectionLink.read().block();
            if (leaseContainerResponse != null) {
                leaseCollectionLink.delete().block();
                try {
                    // One-second pause after deletion before the create call; an interrupt is
                    // printed and the create still runs.
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        } catch (RuntimeException ex) {
            if (ex instanceof CosmosException) {
                CosmosException CosmosException = (CosmosException) (Object) ex;

                if (CosmosException.getStatusCode() != 404) {
                    throw ex;
                }
            } else {
                throw ex;
            }
        }

        // The lease container uses /id as its partition key path and manual throughput 400.
        CosmosContainerProperties containerSettings = new CosmosContainerProperties(leaseCollectionName, "/id");
        CosmosContainerRequestOptions requestOptions = new CosmosContainerRequestOptions();
        ThroughputProperties throughputProperties = ThroughputProperties.createManualThroughput(400);
        leaseContainerResponse = databaseLink.createContainer(containerSettings, throughputProperties, requestOptions).block();

        if (leaseContainerResponse == null) {
            throw new RuntimeException(String.format("Failed to create collection %s in database %s.", leaseCollectionName, databaseName));
        }

        return databaseLink.getContainer(leaseContainerResponse.getProperties().getId());
    }

    @Override
    public long getStartDataId() {
        // Parses the token as a long, e.g. "42" gives 42, and returns 0 when there is no token. A
        // token that is not a decimal long makes parseLong throw NumberFormatException.
        return continuationToken == null ? 0 : Long.parseLong(continuationToken);
    }

    @Override
    public long getEndDataId() {
        // There is no end position, so this is always 0. Likewise, markers are null, isCommitted
        // is false and isReady is true whatever the state.
        return 0;
    }

    @Override
    public Collection<LogMarker> getMarkers() {
        return null;
    }

    @Override
    public boolean isCommitted() {
        return false;
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isReady() {
        return true;
    }

}
