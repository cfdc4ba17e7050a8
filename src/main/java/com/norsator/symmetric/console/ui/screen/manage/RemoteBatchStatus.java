/*
 * Asks a remote node for the status of a given list of batches with the batchstatus JSON command
 * and turns each element of the reply's "batches" array into a BatchStatus for the caller's
 * handler. The request is sent through the remote status service, and the answer comes back
 * through an anonymous IMessageHandler, so trackBatches returns at once and results arrive only
 * through statusHandler. Reply parsing is the same as for the batch process list: one BatchStatus
 * per array element, in order. A reply that is not valid JSON is logged with its text, and service
 * errors are logged at debug level only.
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

public class RemoteBatchStatus {
    
    private IRemoteStatusService remoteStatusService;
    
    final Logger logger = LoggerFactory.getLogger(getClass());
        
    public RemoteBatchStatus(IRemoteStatusService remoteStatusService) {
        this.remoteStatusService = remoteStatusService;
    }
    
    /**
     * batchIdList is appended to the command text exactly as given, after "-b", with no quoting or
     * checking, so it must already be in the form the remote command accepts.
     */
    public void trackBatches(String nodeId, String batchIdList, final IRemoteBatchStatusHandler statusHandler) {
        Gson gson = new GsonBuilder().create();
        remoteStatusService.sendMessage(nodeId, "batchstatus -f json -b " + batchIdList, new IMessageHandler() {                            
            public void onMessage(String message) {
                try {
                    // parse the JSON into a JsonObject
                    JsonObject json = gson.fromJson(message, JsonObject.class);
                    // Each array element must carry nodeId, batchId, status, processedRowCount and
                    // processedMillis, read as string, long, string, long and long.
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
                        // One handler call per batch, in reply order, so a reply with an empty
                        // array produces none.
                        statusHandler.onMessage(statusMessage);
                    }                    
                } catch (JsonSyntaxException e) {
                    // Logging the whole reply as the message keeps the text that failed to parse.
                    logger.error(message, e);
                }                
            }
            
            public void onError(Exception ex) {
                logger.debug("Error on batch status", ex);
            }
        });
    }
}
