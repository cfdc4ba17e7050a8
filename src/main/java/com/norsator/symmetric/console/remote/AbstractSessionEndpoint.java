/*
 * Base WebSocket endpoint that stores the session and config the container passes to onOpen and
 * drops the session in onClose, so callers can check whether the connection is still usable and
 * close it. It also holds a Node, read and set through getMe and setMe.
 */
package com.norsator.symmetric.console.remote;

import java.io.IOException;

import jakarta.websocket.CloseReason;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.norsator.symmetric.model.Node;

abstract public class AbstractSessionEndpoint extends Endpoint {

    private static final Logger log = LoggerFactory.getLogger(AbstractSessionEndpoint.class);

    final static int DEFAULT_CODE = 123;

    private Node node;

    private Session session;

    private EndpointConfig config;

    @Override
    public void onOpen(Session session, EndpointConfig config) {
        log.debug("WebSocket open: {} - {}", session, config);
        this.session = session;
        this.config = config;
    }

    /**
     * Only the session is cleared here, so the config and node stay set after a close;
     * isSessionOpen turns false while getConfig still returns the old config.
     */
    public void onClose(Session session, CloseReason closeReason) {
        this.session = null;
        log.debug("WebSocket Close: {} - {}", closeReason.getCloseCode(),
                closeReason.getReasonPhrase());
    }

    /**
     * @return the session
     */
    public Session getSession() {
        return session;
    }

    /**
     * @param session
     *            the session to set
     */
    public void setSession(Session session) {
        this.session = session;
    }

    /**
     * @return the config
     */
    public EndpointConfig getConfig() {
        return config;
    }

    /**
     * @param config
     *            the config to set
     */
    public void setConfig(EndpointConfig config) {
        this.config = config;
    }
    
    /**
     * True only when a session is held and the container still reports it open; after onClose the
     * session is null, so this returns false without calling isOpen.
     */
    protected boolean isSessionOpen() {
        return getSession() != null && getSession().isOpen();
    }

    public Node getMe() {
        return node;
    }

    public void setMe(Node me) {
        this.node = me;
    }

    /**
     * The field is read once into a local so the null check and the close use the same reference
     * even if onClose clears the field meanwhile. An IOException from closing is only logged, so
     * callers never see it, and the field itself is not cleared here.
     */
    public void close() {
        Session current = this.session;
        if (current == null) {
            return;
        }
        try {
            current.close();
        } catch (IOException ex) {
            log.debug("Exception while closing session.", ex);
        }
    }
}
