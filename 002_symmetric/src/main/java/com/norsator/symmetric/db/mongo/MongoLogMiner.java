/*
 * Reads a MongoDB change stream over the default catalog's database and turns its inserts and
 * updates, plus deletes when Mongo ids are used, into Data rows. clear() opens the stream,
 * resuming after the token saved under the context key "log.miner.next.id". hasNextData() then
 * advances one change and decides whether it counts, and getCurrentData() builds Data from that
 * same change. Both steps record the change's resume token, which bindTransaction() saves. Calls
 * must therefore run clear first, then hasNextData before each getCurrentData, and close at the
 * end.
 */
package com.norsator.symmetric.db.mongo;

import com.norsator.symmetric.console.impl.LogMarker;
import com.norsator.symmetric.console.impl.LogMinerException2;
import com.norsator.symmetric.console.impl.LogMinerState;
import com.norsator.symmetric.console.impl.LoggedTrigger;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.changestream.ChangeStreamDocument;
import com.mongodb.client.model.changestream.FullDocument;

import java.util.Collection;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.Document;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoLogMiner implements LogMinerState {

    @Override
    public boolean isReady() {
        return true;
    }
    private final Logger log = LoggerFactory.getLogger(MongoLogMiner.class.getName());

    protected ISymmetricEngine engine;
    protected MongoClient mongoClient;
    protected MongoDatabasePlatform targetPlatform;
    /**
     * Null until clear() opens it.
     */
    protected MongoCursor<ChangeStreamDocument<Document>> changeStream;
    protected Map<String, LoggedTrigger> triggerHistoryMap;
    /**
     * Last position reached in the stream; null until a saved token is loaded or a change is read.
     */
    protected BsonDocument resumeToken;
    /**
     * Set by hasNextData() and read by getCurrentData(), which must follow it for the same change.
     */
    protected ChangeStreamDocument<Document> currentChange;
    protected DataEventType eventType;

    public MongoLogMiner(ISymmetricEngine engine) {
        this.engine = engine;
        targetPlatform = (MongoDatabasePlatform) engine.getTargetDialect().getTargetPlatform();
         mongoClient = targetPlatform.getClient(true);
    }

    @Override
    public void setLogTriggers(Map<String, LoggedTrigger> logTriggerMap) {
         this.triggerHistoryMap = logTriggerMap;
    }

    /**
     * The position comes from the resume token, not from data ids.
     */
    @Override
    public void setStartDataId(long startDataId) {
        //no-op
    }

    @Override
    public void setEndDataId(long endDataId) {
        //no-op
    }

    @Override
    public void setMarkers(Collection<LogMarker> markers) {
        //no-op
    }

    @Override
    public void clear() throws LogMinerException2 {

        String resumeTokenData = engine.getContextService().getString("log.miner.next.id");
        // A missing value or "0" means no saved position, so the stream opens from the current
        // point and earlier changes are not replayed.
        if (resumeTokenData != null && !resumeTokenData.equals("0")) {
            this.resumeToken = new BsonDocument();
            resumeToken.put("_data", new BsonString(resumeTokenData));
        }

        if(resumeToken != null) {
        // UPDATE_LOOKUP makes update events carry the current full document, which
        // getCurrentData() writes as row data.
        changeStream = mongoClient.getDatabase(targetPlatform.getDefaultCatalog()).watch()
                                    .resumeAfter(resumeToken)
                                    .fullDocument(FullDocument.UPDATE_LOOKUP)
                                    .iterator();
        } else {
            changeStream = mongoClient.getDatabase(targetPlatform.getDefaultCatalog()).watch()
                    .fullDocument(FullDocument.UPDATE_LOOKUP)
                    .iterator();
        }
    }

    @Override
    public void close() {
        changeStream.close();
    }

    @Override
    public void bindTransaction(ISqlTransaction transaction) {
        // Saves nothing until a token has been read, and commits the given transaction itself.
        if (this.resumeToken != null) {
            BsonString resumeTokenData = this.resumeToken.getString("_data");
            if(log.isDebugEnabled()){
                log.debug("Saving position at resume token {} ", resumeTokenData);
            }
            engine.getContextService().save(transaction, "log.miner.next.id", resumeTokenData.getValue());
            transaction.commit();
        }
    }

    @Override
    public boolean isCommitted() {
        return false;
    }

    @Override
    public long getStartDataId() {
        return 1;
    }

    @Override
    public long getEndDataId() {
        return 0;
    }

    @Override
    public boolean hasNextData() throws LogMinerException2 {
        // On a change stream, hasNext() waits for the next change. A skipped change also returns
        // false, so each call looks at exactly one change.
        if (changeStream != null && changeStream.hasNext()) {
            currentChange = changeStream.next();
            eventType = parseEventType(currentChange.getOperationType().getValue());
            // A change with a document passes only when its collection has an active trigger and
            // it is an insert or update. If such a change is skipped, the resume token stays where
            // it was.
            if (currentChange.getFullDocument() != null) {
                if (hasActiveTrigger(currentChange)) {
                    if(eventType.equals(DataEventType.INSERT) || eventType.equals(DataEventType.UPDATE)) {
                        return true;
                    }
                }
            } else {
                // A change without a document is recorded at once, since getCurrentData() may
                // never run for it.
                resumeToken = currentChange.getResumeToken();

                // Such a delete is reported only with Mongo ids in use. Its document key carries
                // "_id", which jsonToCsvRow keeps only in that mode.
                if (targetPlatform.isUseMongoIds() && eventType.equals(DataEventType.DELETE)) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public Collection<LogMarker> getMarkers() {
        return null;
    }

    @Override
    public Data getCurrentData() {

        // Moving the token here lets bindTransaction() save a position past this change.
        resumeToken = currentChange.getResumeToken();

        Data data = new Data();
        data.setDataEventType(parseEventType(currentChange.getOperationType().getValue()));

        data.setTableName(currentChange.getNamespace().getCollectionName());
        // A change outside a transaction gets a random id, so each such change is treated as its
        // own transaction.
        data.setTransactionId(currentChange.getTxnNumber() == null ? generateTransactionId() : currentChange.getTxnNumber().toString());

        // The trigger key is the part of the full "database.collection" name after its first
        // underscore, as returned by extractTableName.
        LoggedTrigger logTrigger = triggerHistoryMap.get(MongoDocumentConverter.extractTableName(currentChange.getNamespace().getFullName()));
        data.setTriggerHistory(logTrigger.getTriggerHistory());
        data.setChannelId(logTrigger.getTrigger().getChannelId());

        // A delete becomes primary key data built from the document key; every other change
        // becomes row data from the full document.
        if (currentChange.getFullDocument() == null && targetPlatform.isUseMongoIds() && eventType.equals(DataEventType.DELETE)) {
            data.setPkData(MongoDocumentConverter.jsonToCsvRow(currentChange.getDocumentKey().toJson(), logTrigger.getTriggerHistory(), targetPlatform.isUseMongoIds(), true));
        } else {
            data.setRowData(MongoDocumentConverter.jsonToCsvRow(currentChange.getFullDocument().toJson(), logTrigger.getTriggerHistory(), targetPlatform.isUseMongoIds(), false));
        }

        return data;
    }


    public String generateTransactionId() {
        return String.valueOf(new Random().nextLong());
    }

    public boolean hasActiveTrigger(ChangeStreamDocument<Document> document) {
        // Only a null result from the trigger router service marks the collection as inactive.
        return engine.getTriggerRouterService().getActiveTriggerHistories(document.getNamespace().getCollectionName()) != null;
    }


    public DataEventType parseEventType(String value) {
        // Other operation types, such as "replace" or "drop", and empty values map to UNKNOWN.
        if(StringUtils.isNotEmpty(value)) {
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

}
