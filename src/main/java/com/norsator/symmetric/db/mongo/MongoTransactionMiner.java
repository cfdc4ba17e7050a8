/*
 * Turns a MongoDB change stream on the default database into Data change records. open reads the
 * saved resume token, opens a watch cursor with full-document lookup, and gives it and
 * blockingQueue to a MongoDataChecker that it starts. readData takes one change at a time from
 * that queue, keeps its resume token and converts it. savePositionAndCommit stores the latest
 * token under "log.miner.next.id", the same key open reads. Nested tables met during conversion
 * become extra Data records in nestingQueue, which readData empties before it takes the next
 * change.
 */
package com.norsator.symmetric.db.mongo;

import com.norsator.symmetric.log.ITransactionMiner;
import com.norsator.symmetric.log.IncomingTransaction;
import com.norsator.symmetric.log.LogMarker;
import com.norsator.symmetric.log.LogTrigger;
import com.norsator.symmetric.log.TransactionMinerEarlyTerminateException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.changestream.ChangeStreamDocument;
import com.mongodb.client.model.changestream.FullDocument;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.commons.lang3.StringUtils;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.Document;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerReBuildReason;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IParameterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoTransactionMiner implements ITransactionMiner {

    private final Logger log = LoggerFactory.getLogger(MongoTransactionMiner.class.getName());

    protected ISymmetricEngine engine;
    
    protected MongoClient mongoClient;
    
    protected MongoPlatform mongoPlatform;
    
    protected MongoCursor<ChangeStreamDocument<org.bson.Document>> cursor;
    
    /**
     * Keyed by "database.collection", for example "shop.orders".
     */
    protected Map<String, LogTrigger> logTriggerMap;

    /**
     * Either the token loaded by open or the token of the last change taken by readData; it stays
     * null until one of these sets it.
     */
    protected BsonDocument resumeToken;
    
    /**
     * The change being converted; createDataObject and createNestedDataObject both read it, so
     * they are valid only after readData has set it.
     */
    protected ChangeStreamDocument<org.bson.Document> document;

    protected DataEventType eventType;
    
    protected MongoDataChecker dataChecker;
    
    protected Thread dataCheckerThread;
    
    /**
     * Shared with the data checker; readData and hasData consume from it.
     */
    protected BlockingQueue<ChangeStreamDocument<org.bson.Document>> blockingQueue;

    protected IParameterService parameterService;
    
    /**
     * Rows for nested tables derived from the last converted document, returned ahead of any new
     * change.
     */
    protected BlockingQueue<Data> nestingQueue;

    public MongoTransactionMiner(ISymmetricEngine engine, IParameterService parameterService) {
        this.engine = engine;
        this.mongoPlatform = (MongoPlatform) engine.getTargetDialect().getTargetPlatform();
        this.mongoClient = mongoPlatform.getMongoClient(true);
        this.blockingQueue = new LinkedBlockingDeque<ChangeStreamDocument<Document>>();
        this.nestingQueue = new LinkedBlockingDeque<Data>();
        this.parameterService = parameterService;
    }
    
	@Override
	public boolean handlesSaveOfNextID() {
		// True because this miner persists its own position through savePositionAndCommit.
		return true;
	}
    
    @Override
    public void setLogTriggerMap(Map<String, LogTrigger> logTriggerMap) {
        this.logTriggerMap = logTriggerMap;
    }

    @Override
    public void setStartId(long id) {
    }

    @Override
    public void setEndId(long id) {
    }

    @Override
    public void setOpenTransactions(Collection<LogMarker> openTransactions) {
    }

	@Override
	public void open() throws TransactionMinerEarlyTerminateException {
		// The null check makes open do its work once; later calls leave the running checker and
		// cursor in place.
		if (dataChecker == null) {
			String resumeTokenData = engine.getContextService().getString("log.miner.next.id");
			// A stored value of "0" means no saved position; any other value is wrapped as {_data:
			// value}, the form the driver expects for a resume token.
			if (resumeTokenData != null && !resumeTokenData.equals("0")) {
				resumeToken = new BsonDocument();
				resumeToken.put("_data", new BsonString(resumeTokenData));
	        }
	        // With a token the stream resumes after that change; without one it reports only
	        // changes made after it opens. UPDATE_LOOKUP makes updates carry the current full
	        // document.
	        if (resumeToken != null) {
	        	cursor = mongoClient.getDatabase(mongoPlatform.getDefaultCatalog()).watch().resumeAfter(resumeToken).fullDocument(FullDocument.UPDATE_LOOKUP).iterator();
	        } else {
	        	cursor = mongoClient.getDatabase(mongoPlatform.getDefaultCatalog()).watch().fullDocument(FullDocument.UPDATE_LOOKUP).iterator();
	        }
			dataChecker = new MongoDataChecker(blockingQueue);
			dataChecker.setCursor(cursor);
			dataChecker.start();
		}
	}

	@Override
	public void close() {
	}
    
	@Override
	public void savePositionAndCommit(ISqlTransaction transaction) {
		// Nothing is saved or committed until a change has been read or a token was loaded; the
		// token is stored as its _data string so open can rebuild it.
		if (resumeToken != null) {
			BsonString resumeTokenData = resumeToken.getString("_data");
			if(log.isDebugEnabled()) {
	            log.debug("Saving position at resume token {} ", resumeTokenData);
	        }
			engine.getContextService().save(transaction, "log.miner.next.id", resumeTokenData.getValue());
			transaction.commit();
		}
	}

	@Override
    public boolean hasData() throws TransactionMinerEarlyTerminateException {
    	return !blockingQueue.isEmpty() || !nestingQueue.isEmpty();
    }

    @Override
    public Data readData() {
    	// Nested rows go out first, so all rows derived from one document leave before the next
    	// change is taken.
    	if (nestingQueue.size() > 0) {
    		return nestingQueue.remove();
    	}
    	// remove() throws on an empty queue, so callers must check hasData first.
    	document = this.blockingQueue.remove();
		// The token is taken before conversion, so a later save points at this change even if
		// conversion yields an empty Data.
		resumeToken = document.getResumeToken();

		return createDataObject(document.getNamespace().getCollectionName());
    }
    
    private Data createDataObject(final String tableName) {
    	Data data = new Data();

		eventType = getDataEventType(document.getOperationType().getValue());
        if (!eventType.equals(DataEventType.UNKNOWN)) {

            data.setDataEventType(eventType);
            data.setTableName(tableName);
            // A change outside a multi-document transaction has no txnNumber, so a random long, as
            // a string, groups its rows instead.
            data.setTransactionId(document.getTxnNumber() == null ? getRandomTransactionIdForAtomic() : document.getTxnNumber().toString());

			LogTrigger logTrigger = logTriggerMap.get(document.getNamespace().getDatabaseName() + "." + tableName);

			// Without a matching log trigger, the Data carries only the event type, table name and
			// transaction id.
			if(logTrigger != null) {
				data.setTriggerHistory(logTrigger.getTriggerHistory());
				data.setChannelId(logTrigger.getTrigger().getChannelId());
				// Deletes carry no full document. The documentKey (_id) becomes the key data.
				if (document.getFullDocument() == null && eventType.equals(DataEventType.DELETE)) {
					data.setPkData(MongoUtils.convertJsonToCsv(document.getDocumentKey().toJson(), logTrigger.getTriggerHistory(), mongoPlatform.isUseMongoIds(), true));
				} else {
					data.setRowData(MongoUtils.convertJsonToCsv(document.getFullDocument().toJson(), logTrigger.getTriggerHistory(), mongoPlatform.isUseMongoIds(), false));
					// The static MongoUtils flag and map are read right after the conversion, so
					// this order must hold, and the state is shared by every user of MongoUtils.
					boolean containsNested = MongoUtils.getContainsNestedData();
					if (containsNested) {
						// One Data per nested table name, each given the parent's transaction id
						// so they stay together.
						MongoUtils.nestedTableMap.keySet().forEach(k -> {
							Data nested = createNestedDataObject(k);
							nested.setTransactionId(data.getTransactionId());
							nestingQueue.add(nested);
						});
						// Reset so the next document does not queue these nested tables again.
						MongoUtils.setContainsNestedData(false);
						MongoUtils.clearNestedTableMap();
					}
				}
			}
        }
        return data;
    }

	public Data createNestedDataObject(final String tableName) {
		Data data = new Data();

		eventType = getDataEventType(document.getOperationType().getValue());
        if (!eventType.equals(DataEventType.UNKNOWN)) {

            data.setDataEventType(eventType);
            data.setTableName(tableName);
            data.setTransactionId(document.getTxnNumber() == null ? getRandomTransactionIdForAtomic() : document.getTxnNumber().toString());

			LinkedHashMap<String, String> map = MongoUtils.nestedTableMap.get(tableName);
			// The column list follows the map's insertion order; for example, keys a then b give
			// "a,b", matching the value order used for the row data.
			String columnNames = String.join(",", map.keySet());

			LogTrigger logTrigger = logTriggerMap.get(document.getNamespace().getDatabaseName() + "." + tableName);
			TriggerHistory trigHist = null;

			// An existing history is reused only when its column list is exactly equal; otherwise
			// a new history is created and stored.
			if(logTrigger != null && logTrigger.getTriggerHistory().getColumnNames().equals(columnNames)) {
				trigHist = logTrigger.getTriggerHistory();
				data.setChannelId(logTrigger.getTrigger().getChannelId());
			} else {
				trigHist = createTriggerHistory(tableName, columnNames, data);
			}

			data.setTriggerHistory(trigHist);
			// Key-only data is produced only for a delete with no full document while mongo ids
			// are on; every other case writes the map's values as the row.
			if (document.getFullDocument() == null && mongoPlatform.isUseMongoIds() && eventType.equals(DataEventType.DELETE)) {
				data.setPkData(MongoUtils.convertJsonToCsv(document.getDocumentKey().toJson(), trigHist, mongoPlatform.isUseMongoIds(), true));
			} else {
				data.setRowData(CsvUtils.escapeCsvData(map.values().toArray(new String[0])));
			}
        }
        return data;
	}

	/**
	 * Uses the first enabled trigger router whose source table matches the name, ignoring case,
	 * and takes its channel. With no match it returns null and inserts nothing.
	 */
	private TriggerHistory createTriggerHistory(String tableName, String columnNames, Data data) {
		TriggerHistory triggerHistory = null;
		Trigger trigger = null;
		List<TriggerRouter> triggerRouters = engine.getTriggerRouterService().getAllTriggerRoutersForCurrentNode(engine.getNodeService().findIdentity().getNodeGroupId());

		for (TriggerRouter triggerRouter : triggerRouters) {
            if (triggerRouter.isEnabled() && triggerRouter.getTrigger().getSourceTableName().equalsIgnoreCase(tableName)) {
				trigger = triggerRouter.getTrigger();
				data.setChannelId(trigger.getChannelId());
				break;
			}
        }

		if (trigger != null) {
			triggerHistory = new TriggerHistory();
			triggerHistory.setSourceTableName(tableName);
			triggerHistory.setColumnNames(columnNames);
			// Every column is also recorded as a key column.
			triggerHistory.setPkColumnNames(columnNames);
			triggerHistory.setTriggerHistoryId(0);
			triggerHistory.setTriggerId(trigger.getTriggerId());
			triggerHistory.setLastTriggerBuildReason(TriggerReBuildReason.TRIGGER_HIST_MISSING);
			triggerHistory.setCreateTime(new Date());
			// The cache is cleared after the insert so that later lookups can see the new history.
			engine.getTriggerRouterService().insert(triggerHistory);
			engine.getTriggerRouterService().clearCache();
		}

		return triggerHistory;
	}

    public String getRandomTransactionIdForAtomic() {
        return String.valueOf(new Random().nextLong());
    }

	@Override
	public long getCurrentId() {
		return 1l;
	}

	@Override
	public long getTotalRowsScanned() {
		return 0;
	}

	@Override
	public Collection<LogMarker> getOpenTransactions() {
		return null;
	}

	@Override
	public boolean isWaitsForCommit() {
		return false;
	}

	@Override
	public void setIncomingTransactions(Map<String, IncomingTransaction> incomingTransactions) {
	}

	@Override
	public boolean needsIncomingTransactions() {
		return false;
	}

	@Override
	public Set<String> getIncomingMinedTransactionIds() {
		return null;
	}

	/**
	 * Matching is exact and case-sensitive, so for example "replace", "Insert" or null all give
	 * UNKNOWN.
	 */
	public DataEventType getDataEventType(String value) {
		if (StringUtils.isNotEmpty(value)) {
			if (value.equals("insert")) {
				return DataEventType.INSERT;
			} else if (value.equals("update")) {
				return DataEventType.UPDATE;
			} else if (value.equals("delete")) {
				return DataEventType.DELETE;
			}
		}
		return DataEventType.UNKNOWN;
	}

	@Override
	public void setTransaction(ISqlTransaction transaction) {
	}
}
