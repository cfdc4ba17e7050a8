package com.norsator.symmetric.db.mongo;

import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.changestream.ChangeStreamDocument;

import java.util.concurrent.BlockingQueue;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads change stream events and queues each one. setCursor must be called before start.
 * Interruption or any exception ends the thread; an exception is logged.
 */
class MongoDataChecker extends Thread 
{
	private final Logger log = LoggerFactory.getLogger(MongoDataChecker.class.getName());

	MongoCursor<ChangeStreamDocument<Document>> cursor;
	BlockingQueue<ChangeStreamDocument<Document>> blockingQueue;

	public MongoDataChecker(BlockingQueue<ChangeStreamDocument<Document>> blockingQueue) {		
		this.blockingQueue = blockingQueue;
	}
	
	public void setCursor(MongoCursor<ChangeStreamDocument<Document>> cursor) {
		this.cursor = cursor;
	}

	@Override
	public void run() {
		try {       	
			while (!Thread.currentThread().isInterrupted()) {
				ChangeStreamDocument<Document> document = null;
				if (cursor.hasNext()) {
					document = cursor.next();
				}
				if (cursor != null && document != null) blockingQueue.add(document);     
			}		
		} catch (Exception ex) {			
			log.error("Reading the change stream stopped, so no more changes are queued", ex);
		}
	}
}
