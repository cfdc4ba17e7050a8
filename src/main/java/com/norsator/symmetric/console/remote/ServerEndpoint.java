/*
 * Accepts an incoming websocket from another node and turns it into a registered session. onOpen
 * reads sourceNodeId, targetNodeId and securityToken from the request query and picks the local
 * engine whose identity is targetNodeId. It then authenticates the source with the token,
 * registers itself under sourceNodeId with that engine's IRemoteStatusService and attaches an
 * IncomingMessageHandler. Any exception in that sequence closes the session with a protocol error,
 * and onError undoes the registration and closes the same way.
 */
package com.norsator.symmetric.console.remote;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;

import jakarta.websocket.CloseReason;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.Session;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.AbstractSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.SymmetricException;
import org.norsator.symmetric.service.INodeService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

public class ServerEndpoint extends AbstractSessionEndpoint {

    private static final Logger log = LoggerFactory.getLogger(ServerEndpoint.class);

    /**
     * Both ids are set in onOpen and reused by onError to find the engine and the registration to
     * remove.
     */
    private String sourceNodeId;

    private String targetNodeId;

    public ServerEndpoint() {
    }

    @Override
    public void onOpen(final Session session, EndpointConfig config) {
        try {
            // The superclass call must come first so that getSession() below returns this session.
            super.onOpen(session, config);
            final URI uri = getSession().getRequestURI();

            log.debug("WebSocket Session opened {}", uri.getPath());

            MultiValueMap<String, String> queryParams = UriComponentsBuilder.fromUri(uri).build().getQueryParams();
            // A missing parameter throws here, and the catch below closes the session.
            sourceNodeId = getQueryParam(uri, queryParams, "sourceNodeId");
            targetNodeId = getQueryParam(uri, queryParams, "targetNodeId");
            String securityToken = getQueryParam(uri, queryParams, "securityToken");

            if (StringUtils.isEmpty(securityToken) || StringUtils.isEmpty(sourceNodeId)) {
                throw new SymmetricException("Failed to authenticate node due to missing sourceNodeId or securityToken " + uri);
            }

            ISymmetricEngine engine = findEngine();
            if (engine == null) {
                // findEngine has already logged the miss, and the session is left without a
                // registration or message handler.
                return;
            }

            INodeService.AuthenticationStatus status = engine.getNodeService().getAuthenticationStatus(sourceNodeId, securityToken);
            // Any status other than ACCEPTED rejects the connection through the catch below.
            if (!INodeService.AuthenticationStatus.ACCEPTED.equals(status)) {
                SymmetricException ex = new SymmetricException("Failed to authenticate node " + sourceNodeId + " due to: " + status);
                log.debug("Exception while opening websocket session " + session, ex);
                throw ex;
            }

            log.debug("WebSocket connected: {}<->{} on node {} session: {}", new Object[] { sourceNodeId, targetNodeId, engine.getNodeId(), session });

            IRemoteStatusService remoteStatusService = engine.getExtensionService().getExtensionPoint(IRemoteStatusService.class);

            remoteStatusService.registerEndpoint(sourceNodeId, this);

            IncomingMessageHandler handler = new IncomingMessageHandler(engine, remoteStatusService, sourceNodeId, targetNodeId);

            session.addMessageHandler(handler);

        } catch (Exception ex) {
            // The ids are null in this message when the failure came before they were parsed.
            String msg = "Unable to open websocket session " + sourceNodeId + "<->" + targetNodeId + " " + session;
            log.debug(msg);
            closeWithError(session, ex);
        }
    }

    protected void closeWithError(Session session, Throwable ex) {
        try {
            // The reason is cut to 123 characters because a websocket close reason may carry at
            // most 123 bytes.
            session.close(new CloseReason(CloseReason.CloseCodes.PROTOCOL_ERROR, StringUtils.abbreviate(ex.toString(), 123)));
        } catch (IOException ex1) {
            log.debug("Failed to close socket after error.", ex1);
        }
    }

    protected ISymmetricEngine findEngine() {
        ISymmetricEngine engine = null;
        // Takes the first running engine whose identity node id equals targetNodeId, which must be
        // non-null here.
        for (ISymmetricEngine potentialEngine : AbstractSymmetricEngine.findEngines()) {
            if (targetNodeId.equals(potentialEngine.getNodeService().findIdentityNodeId())) {
                engine = potentialEngine;
                break;
            }
        }
        if (engine == null) {
            log.debug("Could not find engine for node id: '" + targetNodeId + "'");
        }
        return engine;
    }

    /**
     * Throws when the parameter is absent, and otherwise URL-decodes only its first value, so
     * "a%20b" gives "a b". An empty value is returned undecoded.
     */
    protected String getQueryParam(URI uri, MultiValueMap<String, String> queryParams, String queryParam) {
        if (!queryParams.containsKey(queryParam)) {
            throw new SymmetricException("URL must contain query param " + queryParam + ", but does not. (" + uri + ")");
        } else {
            String param = queryParams.get(queryParam).get(0);
            if (!StringUtils.isEmpty(param)) {
                try {
                    return URLDecoder.decode(param, "UTF8");
                } catch (UnsupportedEncodingException ex) {
                    throw new SymmetricException("Failed to decode value '" + param + "'", ex);
                }
            }
            return param;
        }
    }

    @Override
    public void onError(Session session, Throwable cause) {
        // With the session cleared, RemoteStatusService.connect treats this endpoint as closed.
        // Deregistration is skipped when onOpen never set targetNodeId.
        setSession(null);
        if (targetNodeId != null) {
            ISymmetricEngine engine = findEngine();
            if (engine != null) {
                IRemoteStatusService remoteStatusService = engine.getExtensionService().getExtensionPoint(IRemoteStatusService.class);
                remoteStatusService.deRegisterEndpoint(sourceNodeId);
            }
        }
        super.onError(session, cause);
        log.debug("WebSocket exception", cause);
        closeWithError(session, cause);
    }
}
