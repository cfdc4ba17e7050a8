/*
 * Streams every document of one Mongo collection as INSERT rows for an initial load. The
 * constructor takes the trigger history and trigger router from the load event and resolves the
 * target node. selectNext opens an unfiltered cursor on first use, sets up the data router and
 * routing context, and turns each document's JSON into a CSV row tied to the current trigger
 * history. close releases the cursor before the parent's own cleanup.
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
import org.norsator.symmetric.route.SimpleRouterContext;

public class MongoSelectFromSource extends SelectFromTableSource {

	private MongoPlatform mongoPlatform;

	private MongoClient mongoClient;

	private MongoCursor<Document> mongoCursor;

	private TriggerHistory currentTriggerHistory;

	private TriggerRouter currentTriggerRouter;

	private String defaultDatabase;

	private ColumnsAccordingToTriggerHistory columnsAccordingToTriggerHistory;

	private Node node;

	public MongoSelectFromSource(ISymmetricEngine engine, OutgoingBatch outgoingBatch, Batch batch,
			SelectFromTableEvent event, MongoPlatform platform) {
		super(engine, outgoingBatch, batch, event);
		this.mongoPlatform = platform;
		this.mongoClient = mongoPlatform.getMongoClient(true);
		this.defaultDatabase = mongoPlatform.getDefaultCatalog();
		this.currentTriggerHistory = event.getTriggerHistory();
		this.currentTriggerRouter = event.getTriggerRouter();
		// nodeService comes from the parent class; the batch's target node is needed to build the
		// column lookup below.
		this.node = nodeService.findNode(batch.getTargetNodeId(), true);
		this.columnsAccordingToTriggerHistory = new ColumnsAccordingToTriggerHistory(engine,
				nodeService.findIdentity(), node);
		// Stored in the parent's field so that startNewCursor and selectNext can read the trigger
		// router from the event.
		this.currentInitialLoadEvent = event;
	}

	@Override
	protected void startNewCursor(TriggerHistory triggerHistory, TriggerRouter triggerRouter) {
		// A null source catalog reads from the platform's default database; the collection is
		// named after the trigger history's source table.
		String databaseName = triggerHistory.getSourceCatalogName() == null ? defaultDatabase
				: triggerHistory.getSourceCatalogName();
		// find() with no filter walks every document of the collection.
		this.mongoCursor = mongoClient.getDatabase(databaseName)
				.getCollection(triggerHistory.getSourceTableName())
				.find().cursor();

		// Two lookups with different flag sets fill the parent's sourceTable and targetTable for
		// the router.
		sourceTable = columnsAccordingToTriggerHistory.lookup(
				currentInitialLoadEvent.getTriggerRouter().getRouterId(), triggerHistory, false,
				true, false, false);
		targetTable = columnsAccordingToTriggerHistory.lookup(
				currentInitialLoadEvent.getTriggerRouter().getRouterId(), triggerHistory, true,
				false, false, false);
		// Remembered so that a later lazy call from selectNext reuses the same history and router.
		this.currentTriggerHistory = triggerHistory;
		this.currentTriggerRouter = triggerRouter;
	}

	@Override
	protected CsvData selectNext() {
		// The cursor is opened lazily on the first call and reused afterwards.
		if (this.mongoCursor == null) {
			startNewCursor(currentTriggerHistory, currentTriggerRouter);
		}
		// Returning null tells the caller that the collection is exhausted.
		if (!this.mongoCursor.hasNext()) {
			return null;
		}
		triggerRouter = currentInitialLoadEvent.getTriggerRouter();
		// A non-null event select other than "1=1" counts as used; otherwise the trigger router's
		// select decides. For example, "1=1" with a blank router select gives false.
		initialLoadSelectUsed = currentInitialLoadEvent.getInitialLoadSelect() != null &&
				 !currentInitialLoadEvent.getInitialLoadSelect().equals("1=1") ? true :
				StringUtils.isNotBlank(triggerRouter.getInitialLoadSelect());

		Router router = triggerRouter.getRouter();
		// A blank router type, or one with no registered router, falls back to the "default"
		// router.
		if (!StringUtils.isBlank(router.getRouterType())) {
			dataRouter = routers.get(router.getRouterType());
		}
		if (dataRouter == null) {
			dataRouter = routers.get("default");
		}
		// Built only once and reused for every following row; the channel comes from the batch
		// when there is one.
		if (routingContext == null) {
			NodeChannel channel = batch != null ? configurationService.getNodeChannel(
					batch.getChannelId(), false)
					: new NodeChannel(triggerRouter.getTrigger().getChannelId());
			routingContext = new SimpleRouterContext(batch == null ? null : batch
					.getTargetNodeId(), channel);
		}
		Document document = this.mongoCursor.next();
		if (document != null) {
			// The final false asks for a full row; the change miner passes true when it wants
			// key-only data for deletes.
			String csvRow = MongoUtils.convertJsonToCsv(document.toJson(), this.currentTriggerHistory, mongoPlatform.isUseMongoIds(), false);
			// Every document is emitted as an INSERT with id 0, under the batch's channel.
			Data data = new Data(0, null, csvRow, DataEventType.INSERT, this.currentTriggerHistory.getSourceTableName(), null, this.currentTriggerHistory, batch.getChannelId(), null, null);
			return data;
		}
		return null;
	}

	// The Mongo cursor is closed here, whether the collection was read to its end or not.
	@Override
	public void close() {
		// The null check covers a source that was closed before selectNext ever ran.
		if (this.mongoCursor != null) {
			this.mongoCursor.close();
		}
		super.close();
	}
}
