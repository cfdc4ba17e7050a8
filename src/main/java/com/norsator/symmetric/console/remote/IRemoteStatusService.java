/*
 * Declares the remote-status channel between nodes. Sessions are registered, looked up, connected
 * and deregistered by node id. Messages are sent to a node with or without an IMessageHandler.
 * Message JSON is built from either a message id or a MessageContext, together with a direction
 * and a payload.
 */
package com.norsator.symmetric.console.remote;

import java.util.Map;
import java.util.Set;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.transport.http.HttpConnection;

/**
 * In RemoteStatusService, setSymmetricEngine creates the worker pool, so it must be called before
 * sendMessage or checkForRemoteStatusRequest.
 */
public interface IRemoteStatusService extends IBuiltInExtensionPoint, ISymmetricEngineAware {


    /**
     * Takes an HttpConnection, the transport's own connection type, rather than a node id.
     */
    public void checkForRemoteStatusRequest(HttpConnection connection);

    public Set<String> getConnectionRequests();

    /**
     * Removes the context, so each message id resolves at most once.
     */
    public MessageContext getAndRemoveMessageContext(String messageId);

    public Map<String, AbstractSessionEndpoint> getSessions();

    public void registerEndpoint(String sourceNodeId, ServerEndpoint serverEndpoint);

    /**
     * Two overloads give the URL from either a Node object or a bare node id.
     */
    public String getWebSocketUrl(Node node);

    public String getWebSocketUrl(String nodeId);

    public AbstractSessionEndpoint connect(String nodeId);

    /**
     * The form with every option, pretty printing and an error flag among them; the other
     * getMessageJson overloads and getMessageJsonPretty take fewer arguments.
     */
    public String getMessageJson(String messageId, MessageDirection direction, String payload, boolean prettyPrint, boolean errorFlag);

    public String getMessageJson(String messageId, MessageDirection direction, String payload);

    public String getMessageJson(MessageContext messageContext, MessageDirection direction, String payload);

    public String getMessageJsonPretty(MessageContext messageContext, MessageDirection direction, String payload);

    public void sendMessage(String nodeId, String message, IMessageHandler messageHandler);

    /**
     * Takes no IMessageHandler, so the caller receives no onMessage or onError callback for this
     * send.
     */
    public void sendMessage(String nodeId, String message);
    
    public void deRegisterEndpoint(String nodeId);

}
