/*
 * Acts as a WebSocket client from this node to a remote node for status traffic. All instances
 * share one static container, which the first constructor call creates and configures. connect
 * then opens a session on that container and stores it in the base class. When the session opens,
 * a message handler built with the local identity node id and the target node id is attached to
 * process incoming messages.
 */
package com.norsator.symmetric.console.remote;

import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;

import jakarta.websocket.ClientEndpointConfig;
import jakarta.websocket.ContainerProvider;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.Session;
import jakarta.websocket.WebSocketContainer;

import org.norsator.symmetric.ISymmetricEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientEndpoint extends AbstractSessionEndpoint {

    private final static Logger log = LoggerFactory.getLogger(ClientEndpoint.class);

    private IRemoteStatusService remoteStatusService;
    
    private ISymmetricEngine engine;
    
    private String targetNodeId;
    
    private static AtomicReference<WebSocketContainer> webSocketContainer = new AtomicReference<>(null);
    
    public ClientEndpoint(ISymmetricEngine engine, IRemoteStatusService remoteStatusService, String targetNodeId) {
        this.engine = engine;
        this.remoteStatusService = remoteStatusService;
        this.targetNodeId = targetNodeId;
        configureWebSocketContainer();
    }
    
    /**
     * Returns null on any failure, including a container that was never created, and logs the
     * failure only at debug level.
     */
    public Session connect(String uri) {
        try {
            Session session = webSocketContainer.get().connectToServer(this, ClientEndpointConfig.Builder.create().build(), URI.create(uri));
            setSession(session);
            return session;
        } catch (Exception ex) {
            log.debug("Failed to connect to " + uri, ex);
            return null;
        }
    }
    
    @Override
    public void onOpen(Session session, EndpointConfig ec) {
        super.onOpen(session, ec);
        // Looked up on each open, so the handler gets the identity node id current at that moment.
        String sourceNodeId = engine.getNodeService().findIdentityNodeId();
        log.debug("WebSocket Session opened {}->{} {}", sourceNodeId, targetNodeId, session);
        IncomingMessageHandler handler = new IncomingMessageHandler(
        		engine, this.remoteStatusService, sourceNodeId, targetNodeId);
        session.addMessageHandler(handler);
    }
    
    public String getTargetNodeId() {
        return targetNodeId;
    }
    
    protected void configureWebSocketContainer() {
        if (webSocketContainer.get() == null) {
            try {
                WebSocketContainer newWebSocketContainer = ContainerProvider.getWebSocketContainer();
                // Two threads may both build a container, but compareAndSet lets only the first
                // one in. Only that winner is configured and the other is dropped. Because the
                // settings are applied once, the parameters of the first engine apply to every
                // later endpoint.
                if (webSocketContainer.compareAndSet(null, newWebSocketContainer)) {
                    // The largest binary and text message a session takes (4 MB). The container
                    // allocates buffers of this size for each session.
                    webSocketContainer.get().setDefaultMaxBinaryMessageBufferSize(4 * 1024 * 1024);
                    webSocketContainer.get().setDefaultMaxTextMessageBufferSize(4 * 1024 * 1024);
                    // Both timeouts are read from engine parameters in milliseconds.
                    webSocketContainer.get().setDefaultMaxSessionIdleTimeout(engine.getParameterService().getInt("remote.status.idle.timeout.ms"));
                    webSocketContainer.get().setAsyncSendTimeout(engine.getParameterService().getInt("remote.status.send.timeout.ms"));
                }
            } catch (Exception ex) {
                log.error("Failed to create web socket container.", ex);
            }
        }
    }
}
