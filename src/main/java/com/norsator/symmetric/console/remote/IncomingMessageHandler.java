/*
 * Receives whole text WebSocket messages, parses each as a JSON envelope with id, dir, payload and
 * an optional error flag, and dispatches it by direction. A REQUEST payload runs as a
 * RemoteStatusCommand against the local engine, and the result or the exception text goes back as
 * a RESPONSE over the endpoint the status service holds for the remote node. A RESPONSE is matched
 * by id to a MessageContext taken out of the service, and that context's handler gets the payload,
 * or an exception built from it when the error flag is 1.
 */
package com.norsator.symmetric.console.remote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jakarta.websocket.MessageHandler;

import org.norsator.symmetric.ISymmetricEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IncomingMessageHandler implements MessageHandler.Whole<String> {

    final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * The compact instance parses incoming text, and the pretty one only formats it for the debug
     * log.
     */
    private Gson compactGson;

    private Gson prettyGson;

    private IRemoteStatusService service;

    ISymmetricEngine engine;

    private String sourceNodeId;

    private String targetNodeId;

    public IncomingMessageHandler(ISymmetricEngine engine,
            IRemoteStatusService remoteStatusService, String sourceNodeId,
            String targetNodeId) {
        this.compactGson = new GsonBuilder().create();
        this.prettyGson = new GsonBuilder().setPrettyPrinting().create();
        this.engine = engine;
        this.service = remoteStatusService;
        this.sourceNodeId = sourceNodeId;
        this.targetNodeId = targetNodeId;
    }

    public void handleMessage(String message) {

        JsonObject json = compactGson.fromJson(message, JsonObject.class);

        if (log.isDebugEnabled()) {
            log.debug("Receiving message on node {}:\n {}", engine.getNodeId(),
                    prettyGson.toJson(json));
        }

        // json.get returns null for a missing member, so a message without id, dir or payload
        // throws here before anything is dispatched. dir must match a MessageDirection constant
        // name exactly, or valueOf throws.
        String messageId = json.get("id").getAsString();
        MessageDirection direction = MessageDirection.valueOf(json.get("dir").getAsString());
        String payload = json.get("payload").getAsString();
        JsonElement errorFlagJson = json.get("error");
        // When the error member is absent the flag stays 0, so a response goes to onMessage.
        int errorFlag = 0;
        if (errorFlagJson != null) {
            errorFlag = json.get("error").getAsInt();
        }
        String remoteNodeId = getRemoteNodeId();

        if (direction == MessageDirection.REQUEST) {
            // A missing endpoint is only logged at this point; the command still runs, and its
            // result is dropped at the endpoint == null check below.
            AbstractSessionEndpoint endpoint = service.getSessions().get(remoteNodeId);
            if (endpoint == null) {
                log.debug("No SessionEndpoint found for " + getRemoteNodeId()
                        + " available sessions: " + service.getSessions());
            }

            RemoteStatusCommand command = new RemoteStatusCommand(engine, remoteNodeId, payload);
            String resultJson = null;
            try {
                String result = command.execute();
                resultJson = service.getMessageJson(messageId, MessageDirection.RESPONSE,
                        result);
                if (endpoint == null) {
                    return;
                } else if (!endpoint.isSessionOpen()) {
                    log.debug(
							"Endpoint session is no longer active. Cannot reply to request "
									+ payload
									+ " response: " + resultJson);
					// The closed session's entry is removed from the service map, so later
					// requests from that node no longer find it.
					service.getSessions().remove(remoteNodeId);					
					return;

                } else if (endpoint.getSession().getAsyncRemote()!=null) { 
                    // one send at a time on a session: the container refuses a send while another is being written
                    synchronized (endpoint.getSession()) {
                        endpoint.getSession().getBasicRemote().sendText(resultJson);
                    }
					return;
                }
				log.debug(
						"endpoint.getSession().getAsyncRemote() is unexpectedly null. Cannot reply to request "
								+ payload + " response: " + resultJson);
				// This line is reached only when getAsyncRemote returns null, and the entry is
				// removed as it is for a closed session.
				service.getSessions().remove(remoteNodeId);								

            } catch (Exception ex) {
                // Any exception from running the command, building the reply or sending it ends up
                // here. The exception text is sent back as a RESPONSE under the same message id.
                // If that send fails too, the remote node's entry is removed.
                try {
                    String errorJson = service.getMessageJson(messageId,
                            MessageDirection.RESPONSE, ex.toString(), false, true);
                    if (endpoint != null) {
                        synchronized (endpoint.getSession()) {
                            endpoint.getSession().getBasicRemote().sendText(errorJson);
                        }
                    }                    
                } catch (Exception ex1) {
					log.debug("Failed to send response for request " + payload
							+ " response: " + resultJson + " after error: " + ex, ex1);
					service.getSessions().remove(remoteNodeId);
                }
            }
        } else {
            // Because the context is removed as it is read, each response id is consumed once. A
            // repeated or late response for an id that was already handled finds no context and is
            // logged and discarded.
            MessageContext context = service.getAndRemoveMessageContext(messageId);
            if (context != null && context.getMessageHandler() != null) {
                if (errorFlag == 1) {
                    context.getMessageHandler().onError(new Exception(payload));
                } else {
                    context.getMessageHandler().onMessage(payload);
                }
            } else {
                log.debug(
                        "No message handler found for message id {}.  Discarding message: {}",
                        messageId, payload);
            }
        }
    }

    /**
     * Example: with sourceNodeId "a" and targetNodeId "b", a local id of "a" gives "b". A local id
     * of "b", or any other value such as "c", gives "a".
     */
    protected String getRemoteNodeId() {
        String me = engine.getNodeId();
        if (sourceNodeId.equals(me)) {
            return targetNodeId;
        } else {
            return sourceNodeId;
        }
    }

    @Override
    public void onMessage(String message) {
        handleMessage(message);
    }
}
