/*
 * Sends status messages to remote nodes over websocket sessions and tracks one session endpoint
 * per node id. setSymmetricEngine must run first, because it wires the services and builds the
 * worker pool that sendMessage and checkForRemoteStatusRequest submit to. Each send hands a
 * RemoteMessageSender this service and the shared messageContexts map. connect either opens a
 * ClientEndpoint itself, or records a connection request and waits for the remote node's
 * ServerEndpoint to arrive through registerEndpoint. Outgoing and incoming endpoints share the
 * sessions map, so the last one stored for a node id wins.
 */
package com.norsator.symmetric.console.remote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.SymmetricException;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.transport.http.HttpConnection;
import org.norsator.util.CustomizableThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends remote status messages to other nodes over web sockets. If no open
 * session exists for a node, a connection is opened or requested in order to
 * deliver the message.
 */
public class RemoteStatusService implements IRemoteStatusService {
    final static Logger log = LoggerFactory.getLogger(RemoteStatusService.class);

    /**
     * Default for the remote.status.enabled parameter when it is not set.
     */
    private static final boolean enabled = true;

    /**
     * Message contexts keyed by message id and passed to each RemoteMessageSender.
     * getAndRemoveMessageContext removes an entry as it returns it, so each context can be taken
     * only once.
     */
    private Map<String, MessageContext> messageContexts = new ConcurrentHashMap<String, MessageContext>();

    private ISymmetricEngine engine;

    private IConfigurationService configurationService;

    private INodeService nodeService;

    private IParameterService parameterService;

    /**
     * One endpoint per remote node id, filled by connect with ClientEndpoints and by
     * registerEndpoint with ServerEndpoints. A later put replaces the earlier entry.
     */
    private Map<String, AbstractSessionEndpoint> sessions = new ConcurrentHashMap<String, AbstractSessionEndpoint>();

    /**
     * Node ids asked to connect back to this node. Nothing in this class removes entries, and
     * getConnectionRequests returns the live set.
     */
    private Set<String> connectionRequests = ConcurrentHashMap.newKeySet();

    private Gson gson = new GsonBuilder().create();

    private Gson prettyGson = new GsonBuilder().setPrettyPrinting().create();

    private ExecutorService executor;

    /**
     * Failed connection attempts, which this class only ever increments. Once the count exceeds
     * remote.status.follow.group.link.fallback.count, connect follows the group link direction.
     */
    private AtomicInteger failedConnectionCount = new AtomicInteger(0);

    final ConnectionErrorMatcher lock = new ConnectionErrorMatcher();

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
        this.nodeService = engine.getNodeService();
        this.configurationService = engine.getConfigurationService();
        this.parameterService = engine.getParameterService();
        int remoteStatusThreadCount = parameterService.getInt("remote.status.max.threads");
        executor = Executors.newFixedThreadPool(remoteStatusThreadCount,
                new CustomizableThreadFactory("remote-status-worker"));

    }

    @Override
    public void sendMessage(String nodeId, String message, IMessageHandler messageHandler) {

        // When the parameter is off, the message is dropped and the handler is never called.
        // Otherwise delivery runs on the pool and this method returns at once.
        if (parameterService.is("remote.status.enabled", enabled)) {
            RemoteMessageSender messageSender;
            messageSender = new RemoteMessageSender(this, messageContexts, nodeService.findIdentityNodeId(),
                    nodeId, message, messageHandler);
            executor.submit(messageSender);
        }

    }

    @Override
    public void sendMessage(String nodeId, String message) {

        if (parameterService.is("remote.status.enabled", enabled)) {
            RemoteMessageSender messageSender;
            messageSender = new RemoteMessageSender(this, messageContexts, nodeService.findIdentityNodeId(),
                    nodeId, message, new NoOpMessageHandler());
            executor.submit(messageSender);
        }

    }

    @Override
    public String getMessageJsonPretty(MessageContext messageContext, MessageDirection direction, String payload) {
        return getMessageJson(messageContext.getMessageId(), direction, payload, true, false);
    }

    @Override
    public String getMessageJson(MessageContext messageContext, MessageDirection direction, String payload) {
        return getMessageJson(messageContext.getMessageId(), direction, payload, false, false);
    }

    @Override
    public String getMessageJson(String messageId, MessageDirection direction, String payload) {
        return getMessageJson(messageId, direction, payload, false, false);
    }

    /**
     * Wraps a payload as {"id", "dir", "payload"} and adds "error": "1" only when errorFlag is
     * set. The payload goes in as a JSON string, so a JSON payload is escaped rather than nested.
     */
    @Override
    public String getMessageJson(String messageId, MessageDirection direction, String payload, boolean prettyPrint, boolean errorFlag) {
        JsonObject json = new JsonObject();
        json.addProperty("id", messageId);
        json.addProperty("dir", direction.toString());
        json.addProperty("payload", payload);
        if (errorFlag) {
            json.addProperty("error", "1");
        }
        if (prettyPrint) {
            return prettyGson.toJson(json);
        } else {
            return gson.toJson(json);
        }
    }

    @Override
    public AbstractSessionEndpoint connect(String nodeId) {
        // This first read takes no lock, so an open session is returned without entering the
        // synchronized block.
        AbstractSessionEndpoint socket = sessions.get(nodeId);

        Node targetNode = findNode(nodeId);
        // Only a target at version 3.9.0 or later with deployment type "professional" gets a new
        // connection. Any other target gets whatever is stored, which may be null or closed.
        if ((socket == null || socket.getSession() == null || !socket.getSession().isOpen())
                && targetNode != null &&
                targetNode.isVersionGreaterThanOrEqualTo(new int[] { 3, 9, 0 }) && "professional".equals(targetNode.getDeploymentType())) {
            boolean followGroupLinkDirection = parameterService
                    .is("remote.status.follow.group.link.direction", false);
            // Example: with a fallback count of 3, the fourth failure makes the count 4, and from
            // then on the link direction is always followed.
            if (failedConnectionCount.get() > parameterService.getInt("remote.status.follow.group.link.fallback.count")) {
                followGroupLinkDirection = true;
            }

            String sourceNodeId = nodeService.findIdentityNodeId();
            NodeGroupLink link = findNodeGroupLink(sourceNodeId, nodeId);
            if (link != null) {
                // This node opens the socket itself unless it must follow the link direction and
                // the link action is not P. In that case it asks the remote node to connect back
                // instead.
                if (!followGroupLinkDirection || link.getDataEventAction() == NodeGroupLinkAction.P) {
                    synchronized (sessions) {
                        // The entry is read again under the lock, so two threads racing past the
                        // first check do not both open an endpoint for the same node.
                        socket = sessions.get(nodeId);
                        if (socket == null || socket.getSession() == null || !socket.getSession().isOpen()) {
                            try {
                                socket = openClientEndpoint(nodeId);
                                // An endpoint whose session failed to open counts as a failure but
                                // is still stored, so the next connect sees it closed and tries
                                // again.
                                if (!socket.isSessionOpen()) {
                                    failedConnectionCount.incrementAndGet();
                                }
                            } catch (Exception ex) {
                                // A thrown connection error is counted only for link action W, and
                                // it is rethrown before sessions is updated.
                                if (link.getDataEventAction() == NodeGroupLinkAction.W) {
                                    failedConnectionCount.incrementAndGet();
                                }
                                throw ex;
                            }
                            sessions.put(nodeId, socket);
                        }
                    }
                } else {
                    // Ask the remote node to connect back and wait for its session to register
                    connectionRequests.add(nodeId);
                    long start = System.currentTimeMillis();
                    long timeout = engine.getParameterService().getLong("remote.status.connect.timeout.ms");
                    // Polls every 5 seconds and checks the deadline before each sleep, so the wait
                    // can overrun the timeout by up to one interval. For example, a 12000 ms
                    // timeout checks sessions at about 5, 10 and 15 seconds.
                    while (System.currentTimeMillis() - start < timeout) {
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException ex) {
                            // An interrupt ends the wait early and falls through to the check
                            // below, which throws if no open session arrived.
                            log.debug("Remote status connect interrupted. " + ex);
                            break;
                        }
                        socket = sessions.get(nodeId);
                        if (socket != null && socket.getSession() != null && socket.getSession().isOpen()) {
                            break;
                        }
                    }
                    if (socket == null || socket.getSession() == null || !socket.getSession().isOpen()) {
                        long elapsed = System.currentTimeMillis() - start;
                        throw new SymmetricRemoteException(
                            "Timeout while connecting " + sourceNodeId + "->" + nodeId + " after " + elapsed + " ms."
                        );
                    }
                }
            } else {
                // Without a group link nothing is opened, and the stored socket, possibly null or
                // closed, is returned.
                log.debug("Could not find a group link for the source node of {} and a target node of {}", sourceNodeId, nodeId);
            }
        }
        return socket;
    }

    private ClientEndpoint openClientEndpoint(String targetNodeId) {
        ClientEndpoint socket = new ClientEndpoint(engine, this, targetNodeId);
        socket.connect(getWebSocketUrl(targetNodeId));
        return socket;
    }

    private NodeGroupLink findNodeGroupLink(String sourceNodeId, String targetNodeId) {
        Node sourceNode = findNode(sourceNodeId);
        Node targetNode = findNode(targetNodeId);

        // Returns null when either node is unknown, so connect treats that like a missing link.
        if (sourceNode != null && targetNode != null) {
            String sourceNodeGroupId = sourceNode.getNodeGroupId();
            String targetNodeGroupId = targetNode.getNodeGroupId();
            return configurationService.getNodeGroupLinkFor(sourceNodeGroupId, targetNodeGroupId, false);
        }
        return null;
    }

    @Override
    public String getWebSocketUrl(String nodeId) {
        Node node = findNode(nodeId);
        if (node == null) {
            log.debug("No node found for nodeId {}", nodeId);
            return null;
        }
        return getWebSocketUrl(node);
    }

    @Override
    public String getWebSocketUrl(Node node) {
        // The sync URL scheme switches to its websocket form, and everything from /sync/ on
        // becomes /control, so https:…/sync/corp-000 becomes wss:…/control. A URL without /sync/
        // keeps its path.
        String websocketURL = node.getSyncUrl();
        if (websocketURL.startsWith("https:")) {
            websocketURL = websocketURL.replaceFirst("https", "wss");
        } else if (websocketURL.startsWith("http:")) {
            websocketURL = websocketURL.replaceFirst("http", "ws");
        }
        websocketURL = websocketURL.replaceFirst("/sync/.*", "/control");

        String localNodeId = nodeService.findIdentity().getNodeId();
        // The security token is this node's password from its own security entry. Both node ids
        // are URL-encoded, while the password is appended as it is.
        NodeSecurity nodeSecurity = nodeService.findNodeSecurity(localNodeId, true);

        if (nodeSecurity == null) {
            throw new SymmetricException("Could not find node security entry for node " + localNodeId);
        }
        try {
            websocketURL += String.format(
                    "?sourceNodeId=%s&targetNodeId=%s&securityToken=%s",
                    URLEncoder.encode(localNodeId, "UTF-8"),
                    URLEncoder.encode(node.getNodeId(), "UTF-8"),
                    nodeSecurity.getNodePassword());
        } catch (UnsupportedEncodingException ex) {
            throw new SymmetricException("Failed to construct sync URL from websocketURL=" + websocketURL +
                    " localNodeId=" + localNodeId +
                    " node.getNodeId()=" + node.getNodeId(), ex);
        }
        return websocketURL;
    }

    @Override
    public void registerEndpoint(String sourceNodeId, ServerEndpoint serverEndpoint) {
        // Replaces any endpoint already stored for that node, including a ClientEndpoint this node
        // opened.
        sessions.put(sourceNodeId, serverEndpoint);
    }

    @Override
    public void deRegisterEndpoint(String nodeId) {
        sessions.remove(nodeId);
    }

    public ISymmetricEngine getEngine() {
        return engine;
    }

    @Override
    public Map<String, AbstractSessionEndpoint> getSessions() {
        // Returns a copy, so later changes to sessions do not show in it.
        return new LinkedHashMap<String, AbstractSessionEndpoint>(sessions);
    }

    @Override
    public MessageContext getAndRemoveMessageContext(String messageId) {
        return messageContexts.remove(messageId);
    }

    @Override
    public Set<String> getConnectionRequests() {
        return connectionRequests;
    }

    @Override
    public void checkForRemoteStatusRequest(HttpConnection connection) {
        // The header value is taken as the id of a node to connect to. The connection runs on the
        // pool, and any failure is only logged at debug.
        final String remoteStatusHeader = connection.getHeaderField("Remote-Status-Request");
        if (!StringUtils.isEmpty(remoteStatusHeader)) {
            log.debug("Node {} header {} found on {}", new Object[] { engine.getNodeId(), remoteStatusHeader, connection.getURL() });
            executor.submit(new Callable() {
                @Override
                public Object call() throws Exception {
                    return connectQuietly();
                }

                public String connectQuietly() throws Exception {
                    try {
                        RemoteStatusService.this.connect(remoteStatusHeader);
                    } catch (Exception ex) {
                        log.debug("Exception while connecting to '" + remoteStatusHeader + "'", ex);
                    }
                    return null;
                }
            });
        }        
    }

    protected Node findNode(String nodeId) {
        // Tries findNode(nodeId, true) first and falls back to the single-argument lookup when
        // that returns null.
        Node node = nodeService.findNode(nodeId, true);
        if (node == null) {
            node = nodeService.findNode(nodeId);
        }
        return node;
    }
}
