/*
 * Streams the documents of one MongoDB collection as insert rows for an initial load. The
 * constructor takes the trigger history and trigger router from the load event, and the first
 * selectNext call opens a cursor over the whole collection. Each call then resolves routing state,
 * converts the next document to a CSV row and wraps it as an INSERT Data; a null return ends the
 * stream. close releases the cursor.
 */
package com.norsator.symmetric.db.mongo;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCursor;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.extract.ColumnsAccordingToTriggerHistory;
import org.norsator.symmetric.extract.SelectFromTableEvent;
import org.norsator.symmetric.extract.SelectFromTableSource;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeChannel;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.route.IDataRouter;
import org.norsator.symmetric.route.SimpleRouterContext;

public class MongoTableSource extends SelectFromTableSource {
    
    private MongoDatabasePlatform platform;
    private MongoClient client;
    private MongoCursor<Document> cursor;
    private TriggerHistory triggerHistory;
    private TriggerRouter triggerRouter;
    private String defaultCatalog;
    private ColumnsAccordingToTriggerHistory columnsAccordingToHistory;
    
    
    private Node node;

    public MongoTableSource(ISymmetricEngine engine, OutgoingBatch outgoingBatch, Batch batch, SelectFromTableEvent event, MongoDatabasePlatform platform) {
        super(engine, outgoingBatch, batch, event);
        this.platform = platform;
        // A new client for this source, which startNewCursor uses to open the collection.
        client = platform.getClient(true);
        defaultCatalog = platform.getDefaultCatalog();
        triggerHistory = event.getTriggerHistory();
        triggerRouter = event.getTriggerRouter();
        node = nodeService.findNode(batch.getTargetNodeId(), true);
        // Resolves source and target column layouts from trigger history for the target node;
        // startNewCursor uses it.
        columnsAccordingToHistory = new ColumnsAccordingToTriggerHistory(engine, nodeService.findIdentity(), node);

        // Set here so that startNewCursor can read the router id from the event on the first
        // selectNext call.
        this.currentInitialLoadEvent = event;
    }
    
    protected void startNewCursor(TriggerHistory triggerHistory, TriggerRouter triggerRouter) {
        // A null source catalog means the platform's default database, the same rule the writers
        // use.
        String databaseName = triggerHistory.getSourceCatalogName() == null ? defaultCatalog : triggerHistory.getSourceCatalogName();
        // find() with no filter walks every document in the collection.
        cursor = client.getDatabase(databaseName).getCollection(triggerHistory.getSourceTableName()).find().cursor();
        // The two lookups pass opposite flag pairs, one for the source table and one for the
        // target table.
        sourceTable = columnsAccordingToHistory.lookup(this.currentInitialLoadEvent.getTriggerRouter().getRouterId(), triggerHistory, false, true);
        targetTable = columnsAccordingToHistory.lookup(this.currentInitialLoadEvent.getTriggerRouter().getRouterId(), triggerHistory, true, false);
        
        this.triggerHistory = triggerHistory;
        this.triggerRouter = triggerRouter;
    }

    protected CsvData selectNext() {
        
        if (cursor == null) {
            startNewCursor(triggerHistory, triggerRouter);
        }
        
        // An exhausted cursor returns null before any routing work is done.
        if(!cursor.hasNext()){
           return null;
        }
        
        triggerRouter = currentInitialLoadEvent.getTriggerRouter();
        // A select on the event counts unless it is "1=1"; otherwise the trigger router's own
        // select decides. Example: an event select of "1=1" with a blank router select gives
        // false.
        initialLoadSelectUsed = (currentInitialLoadEvent.getInitialLoadSelect() != null &&
                !currentInitialLoadEvent.getInitialLoadSelect().equals("1=1")) ? true : 
                    StringUtils.isNotBlank(triggerRouter.getInitialLoadSelect());
        
        Router router = triggerRouter.getRouter();
        // The router type chooses the data router; "default" is used when no router has been
        // found.
        if (!StringUtils.isBlank(router.getRouterType())) {
            dataRouter = (IDataRouter) routers.get(router.getRouterType());
        }
        if (dataRouter == null) {
            dataRouter = (IDataRouter) routers.get("default");
        }

        // Created once and reused for later rows; without a batch, the channel comes from the
        // trigger.
        if (routingContext == null) {
            NodeChannel channel = batch != null ? configurationService.getNodeChannel(
                    batch.getChannelId(), false) : new NodeChannel(triggerRouter
                    .getTrigger().getChannelId());
            routingContext = new SimpleRouterContext(batch == null ? null : batch
                    .getTargetNodeId(), channel);
        }
        
        Document document = cursor.next();
        
        if(document != null) {
            // Converts the document's JSON form against the trigger history's columns and passes
            // the platform's Mongo id flag to the converter.
            String csvRow = MongoDocumentConverter.jsonToCsvRow(document.toJson(), triggerHistory, platform.isUseMongoIds(), false);
            // The id is 0 and the event type is always INSERT, since every document read here
            // becomes a new row.
            Data data = new Data(0, null, csvRow, DataEventType.INSERT, triggerHistory.getSourceTableName(), null, triggerHistory, batch.getChannelId(), null, null);
            return data;
        } else {
            return null;
        }
        

    }

    // The Mongo cursor is closed here, whether the collection was read to its end or not.
    public void close() {
        // The cursor is still null if selectNext never ran.
        if (cursor != null) {
            cursor.close();
        }
        super.close();
    }
        
}
