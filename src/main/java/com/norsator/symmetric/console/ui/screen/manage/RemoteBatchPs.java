/*
 * Asks a remote node for its batch process list as JSON and turns each entry of the reply's
 * "batches" array into a BatchStatus handed to the caller's handler. The command goes out through
 * the remote status service, and replies or errors come back through an anonymous IMessageHandler,
 * so results reach the caller only through statusHandler and track itself returns nothing. A reply
 * that is not valid JSON is logged with its full text and yields no status, while service errors
 * are logged at debug level only.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.norsator.symmetric.console.remote.BatchStatus;
import com.norsator.symmetric.console.remote.IMessageHandler;
import com.norsator.symmetric.console.remote.IRemoteStatusService;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteBatchPs {
    
    private IRemoteStatusService remoteStatusService;
    
    final Logger logger = LoggerFactory.getLogger(getClass());
        
    public RemoteBatchPs(IRemoteStatusService remoteStatusService) {
        this.remoteStatusService = remoteStatusService;
    }
    
    /**
     * Sends "batchps -f json" to nodeId and gives statusHandler one BatchStatus per array element
     * in array order, so an empty "batches" array produces no calls.
     */
    public void track(String nodeId, final IRemoteBatchStatusHandler statusHandler) {
        // Created once per call and captured by the handler, so every reply to this request is
        // parsed with the same instance.
        Gson gson = new GsonBuilder().create();
        remoteStatusService.sendMessage(nodeId, "batchps -f json", new IMessageHandler() {                            
            public void onMessage(String message) {
                try {
                    // parse the JSON into a JsonObject
                    JsonObject json = gson.fromJson(message, JsonObject.class);
                    // The reply must be an object holding a "batches" array, and each element is
                    // read for nodeId, batchId, status, processedRowCount and processedMillis.
                    JsonArray jsonArray = json.getAsJsonArray("batches");
                    Iterator<JsonElement> i = jsonArray.iterator();
                    while (i.hasNext()) {
                        JsonObject jsonBatch = i.next().getAsJsonObject();
                        BatchStatus statusMessage = new BatchStatus();
                        statusMessage.setNodeId(jsonBatch.get("nodeId").getAsString());
                        statusMessage.setBatchId(jsonBatch.get("batchId").getAsLong());
                        statusMessage.setStatus(jsonBatch.get("status").getAsString());
                        statusMessage.setProcessedRowCount(jsonBatch.get("processedRowCount").getAsLong());
                        statusMessage.setProcessedMillis(jsonBatch.get("processedMillis").getAsLong());
                        // Each batch is delivered as soon as it is built, before the next element
                        // is read.
                        statusHandler.onMessage(statusMessage);
                    }                    
                } catch (JsonSyntaxException e) {
                    // The raw reply is the log message, so the unparsable payload appears in the
                    // log next to the exception.
                    logger.error(message, e);
                }                
            }
            
            public void onError(Exception ex) {
                logger.debug("Error on batch process info", ex);
            }
        });
    }
}
