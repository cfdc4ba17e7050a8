/*
 * Asks a remote node for its pending totals with the batchstatus JSON command and condenses each
 * reply into one NodePendingStatusMessage for the caller's handler. The top-level "batches" and
 * "rows" numbers become the overall counts. Each element of an optional "byChannel" array becomes
 * a Pending entry with channel id, batch count and row count. The request goes through the remote
 * status service and replies come back through an anonymous IMessageHandler, while service errors
 * are logged at debug level only.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norsator.symmetric.console.remote.IMessageHandler;
import com.norsator.symmetric.console.remote.IRemoteStatusService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteNodePendingStatus {

    private IRemoteStatusService remoteStatusService;

    final Logger logger = LoggerFactory.getLogger(getClass());

    public RemoteNodePendingStatus(IRemoteStatusService remoteStatusService) {
        this.remoteStatusService = remoteStatusService;
    }

    public void track(String nodeId, final IRemoteNodePendingHandler statusHandler) {
        Gson gson = new GsonBuilder().create();
        remoteStatusService.sendMessage(nodeId, "batchstatus -f json", new IMessageHandler() {
            public void onMessage(String message) {
                // parse the JSON into a JsonObject
                JsonObject json = gson.fromJson(message, JsonObject.class);
                NodePendingStatusMessage statusMessage = new NodePendingStatusMessage();
                // Here "batches" is read as a number, not an array, and a missing key gives 0, so
                // a reply of {} yields a message with both counts at 0 and no channels.
                statusMessage.setBatchCount(json.get("batches") != null ? json.get("batches").getAsLong() : 0);
                statusMessage.setRowCount(json.get("rows") != null ? json.get("rows").getAsLong() : 0);
                
                JsonArray byChannel = json.get("byChannel") != null ? json.get("byChannel").getAsJsonArray() : null;
                if (byChannel != null) {
                    // Each channel object must have channelId, batches and rows, and entries are
                    // appended to the message's own list in array order.
                    for (int i=0; i < byChannel.size(); i++) {                    
                        JsonObject obj = byChannel.get(i).getAsJsonObject();
                        NodePendingStatusMessage.Pending pending = new NodePendingStatusMessage.Pending();
                        pending.setChannelId(obj.get("channelId").getAsString());
                        pending.setBatchCount(obj.get("batches").getAsLong());
                        pending.setRowCount(obj.get("rows").getAsLong());
                        statusMessage.getByChannel().add(pending);
                    }
                }                
                // Called once per reply, after every channel has been added, even when byChannel
                // is absent.
                statusHandler.onMessage(statusMessage);
            }

            public void onError(Exception ex) {
                logger.debug("Error on batch status", ex);
            }
        });
    }    
}
