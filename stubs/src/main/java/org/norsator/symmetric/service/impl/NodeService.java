// Stand-in for the host engine's node service: this node's identity, the nodes it knows, their security rows and
// hosts, read from and written to the engine's tables.
package org.norsator.symmetric.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.NodeHost;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.symmetric.security.INodePasswordFilter;
import org.norsator.symmetric.service.FilterCriterion;
import org.norsator.symmetric.service.INodeService;

public class NodeService extends AbstractService implements INodeService {

    private volatile Node cachedIdentity;

    public NodeService(ISymmetricEngine engine) {
        super(engine);
    }

    @Override
    public Node findIdentity() {
        String nodeId = findIdentityNodeId();
        cachedIdentity = nodeId == null ? null : findNode(nodeId);
        return cachedIdentity;
    }

    @Override
    public Node getCachedIdentity() {
        Node identity = cachedIdentity;
        return identity != null ? identity : findIdentity();
    }

    @Override
    public String findIdentityNodeId() {
        List<String> ids = sql().query("select node_id from " + EngineTables.NODE_IDENTITY.tableName(prefix()),
                row -> row.getString("node_id"));
        return ids.isEmpty() ? null : ids.get(0);
    }

    /** Makes the node the identity of this engine, with its node and security rows. */
    public void insertIdentity(Node node, String password) {
        node.setCreatedAtNodeId(node.getNodeId());
        EngineTables.NODE.save(sql(), prefix(), node);
        if (findNodeSecurity(node.getNodeId()) == null) {
            NodeSecurity security = new NodeSecurity(node.getNodeId());
            security.setNodePassword(password);
            security.setRegistrationTime(new Date());
            security.setCreatedAtNodeId(node.getNodeId());
            EngineTables.NODE_SECURITY.save(sql(), prefix(), filterPassword(security, true));
        }
        EngineTables.NODE_IDENTITY.delete(sql(), prefix(), "");
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("node_id", node.getNodeId());
        EngineTables.NODE_IDENTITY.insert(sql(), prefix(), null, values);
        cachedIdentity = node;
    }

    @Override
    public Node findRootNode() {
        String registrationUrl = parameterService.getRegistrationUrl();
        for (Node node : findAllNodes()) {
            if (StringUtils.isBlank(registrationUrl) ? node.getNodeId().equals(findIdentityNodeId())
                    : registrationUrl.equals(node.getSyncUrl())) {
                return node;
            }
        }
        return null;
    }

    @Override
    public boolean isRegistrationServer() {
        return parameterService.isRegistrationServer();
    }

    @Override
    public Node findNode(String nodeId) {
        return nodeId == null ? null
                : EngineTables.NODE.selectOne(sql(), prefix(), "where node_id = ?", nodeId);
    }

    /**
     * The useCache argument is ignored in this stub, so every call queries the node table through
     * findNode(String).
     */
    @Override
    public Node findNode(String nodeId, boolean useCache) {
        return findNode(nodeId);
    }

    @Override
    public Node findNodeByExternalId(String nodeGroupId, String externalId) {
        return EngineTables.NODE.selectOne(sql(), prefix(), "where node_group_id = ? and external_id = ?",
                nodeGroupId, externalId);
    }

    @Override
    public String getExternalId(String nodeId) {
        Node node = findNode(nodeId);
        return node == null ? nodeId : node.getExternalId();
    }

    @Override
    public List<Node> findAllNodes() {
        return EngineTables.NODE.select(sql(), prefix(), "order by node_id");
    }

    /**
     * The useCache argument is ignored in this stub, so every call reads all node rows through
     * findAllNodes().
     */
    @Override
    public List<Node> findAllNodes(boolean useCache) {
        return findAllNodes();
    }

    @Override
    public Map<String, Node> findAllNodesAsMap() {
        Map<String, Node> map = new LinkedHashMap<String, Node>();
        for (Node node : findAllNodes()) {
            map.put(node.getNodeId(), node);
        }
        return map;
    }

    @Override
    public Collection<Node> findEnabledNodesFromNodeGroup(String nodeGroupId) {
        List<Node> list = new ArrayList<Node>();
        for (Node node : EngineTables.NODE.select(sql(), prefix(), "where node_group_id = ?", nodeGroupId)) {
            if (node.isSyncEnabled()) {
                list.add(node);
            }
        }
        return list;
    }

    @Override
    public Collection<Node> findNodesWithOpenRegistration() {
        List<Node> list = new ArrayList<Node>();
        Map<String, NodeSecurity> security = findAllNodeSecurity(false);
        for (Node node : findAllNodes()) {
            NodeSecurity s = security.get(node.getNodeId());
            if (s != null && s.isRegistrationEnabled()) {
                list.add(node);
            }
        }
        return list;
    }

    private List<Node> findNodesLinked(boolean fromMe, NodeGroupLinkAction action) {
        String myGroup = parameterService.getNodeGroupId();
        List<Node> list = new ArrayList<Node>();
        for (NodeGroupLink link : engine.getConfigurationService().getNodeGroupLinks(false)) {
            if (link.getDataEventAction() != action) {
                continue;
            }
            String group = null;
            if (fromMe && link.getSourceNodeGroupId().equals(myGroup)) {
                group = link.getTargetNodeGroupId();
            } else if (!fromMe && link.getTargetNodeGroupId().equals(myGroup)) {
                group = link.getSourceNodeGroupId();
            }
            if (group != null) {
                list.addAll(findEnabledNodesFromNodeGroup(group));
            }
        }
        return list;
    }

    @Override
    public List<Node> findNodesToPull() {
        return findNodesLinked(false, NodeGroupLinkAction.W);
    }

    @Override
    public List<Node> findNodesToPushTo() {
        return findNodesLinked(true, NodeGroupLinkAction.P);
    }

    @Override
    public List<Node> findNodesWhoPullFromMe() {
        return findNodesLinked(true, NodeGroupLinkAction.W);
    }

    @Override
    public List<Node> findNodesWhoPushToMe() {
        return findNodesLinked(false, NodeGroupLinkAction.P);
    }

    @Override
    public Map<String, Date> findLastHeartbeats() {
        Map<String, Date> map = new HashMap<String, Date>();
        for (NodeHost host : EngineTables.NODE_HOST.select(sql(), prefix(), null)) {
            Date last = map.get(host.getNodeId());
            if (host.getHeartbeatTime() != null && (last == null || last.before(host.getHeartbeatTime()))) {
                map.put(host.getNodeId(), host.getHeartbeatTime());
            }
        }
        return map;
    }

    @Override
    public List<Node> findOfflineNodes(long minutesOffline) {
        List<Node> list = new ArrayList<Node>();
        List<String> ids = findOfflineNodeIds(minutesOffline);
        for (Node node : findAllNodes()) {
            if (ids.contains(node.getNodeId())) {
                list.add(node);
            }
        }
        return list;
    }

    /** Nodes other than this one whose last heartbeat is older than the minutes given, or that never sent one. */
    @Override
    public List<String> findOfflineNodeIds(long minutesOffline) {
        long cutoff = System.currentTimeMillis() - minutesOffline * 60000L;
        Map<String, Date> heartbeats = findLastHeartbeats();
        String me = findIdentityNodeId();
        List<String> ids = new ArrayList<String>();
        for (Node node : findAllNodes()) {
            Date heartbeat = heartbeats.get(node.getNodeId());
            if (!node.getNodeId().equals(me) && (heartbeat == null || heartbeat.getTime() < cutoff)) {
                ids.add(node.getNodeId());
            }
        }
        return ids;
    }

    @Override
    public int countFilteredNodes(List<FilterCriterion> filter) {
        Object[] args = FilterSql.args(filter, EngineTables.NODE);
        return sql().queryForInt("select count(*) from " + EngineTables.NODE.tableName(prefix()) + " "
                + FilterSql.where(filter, EngineTables.NODE), args);
    }

    @Override
    public List<Node> findFilteredNodesWithLimit(int offset, int limit, List<FilterCriterion> filter,
            String orderColumn, String orderDirection) {
        List<Node> nodes = EngineTables.NODE.select(sql(), prefix(), FilterSql.where(filter, EngineTables.NODE)
                + FilterSql.orderBy(orderColumn, orderDirection, EngineTables.NODE, "node_id"),
                FilterSql.args(filter, EngineTables.NODE));
        return FilterSql.page(nodes, offset, limit);
    }

    /**
     * The syncChange argument is ignored in this stub; the node's host, security and node rows are
     * deleted directly.
     */
    @Override
    public void deleteNode(String nodeId, boolean syncChange) {
        EngineTables.NODE_HOST.delete(sql(), prefix(), "where node_id = ?", nodeId);
        EngineTables.NODE_SECURITY.delete(sql(), prefix(), "where node_id = ?", nodeId);
        EngineTables.NODE.delete(sql(), prefix(), "where node_id = ?", nodeId);
        if (nodeId.equals(findIdentityNodeId())) {
            EngineTables.NODE_IDENTITY.delete(sql(), prefix(), "");
            cachedIdentity = null;
        }
    }

    @Override
    public NodeSecurity findNodeSecurity(String nodeId) {
        return filterPassword(EngineTables.NODE_SECURITY.selectOne(sql(), prefix(), "where node_id = ?", nodeId), false);
    }

    /**
     * The useCache argument is ignored in this stub, so every call queries the security table
     * through findNodeSecurity(String).
     */
    @Override
    public NodeSecurity findNodeSecurity(String nodeId, boolean useCache) {
        return findNodeSecurity(nodeId);
    }

    /**
     * The useCache argument is ignored in this stub, so every call selects all security rows.
     */
    @Override
    public Map<String, NodeSecurity> findAllNodeSecurity(boolean useCache) {
        Map<String, NodeSecurity> map = new LinkedHashMap<String, NodeSecurity>();
        for (NodeSecurity security : EngineTables.NODE_SECURITY.select(sql(), prefix(), null)) {
            map.put(security.getNodeId(), filterPassword(security, false));
        }
        return map;
    }

    public void updateNodeSecurity(NodeSecurity security) {
        String password = security.getNodePassword();
        EngineTables.NODE_SECURITY.save(sql(), prefix(), filterPassword(security, true));
        security.setNodePassword(password);
    }

    /** The node password as the registered password filter stores it (save) or shows it (render). */
    protected NodeSecurity filterPassword(NodeSecurity security, boolean save) {
        INodePasswordFilter filter = engine.getExtensionService() == null ? null
                : engine.getExtensionService().getExtensionPoint(INodePasswordFilter.class);
        if (security != null && filter != null) {
            security.setNodePassword(save ? filter.onNodeSecuritySave(security.getNodePassword(), security.getNodeId())
                    : filter.onNodeSecurityRender(security.getNodePassword(), security.getNodeId()));
        }
        return security;
    }

    @Override
    public AuthenticationStatus getAuthenticationStatus(String nodeId, String password) {
        Node node = findNode(nodeId);
        if (node == null) {
            return AuthenticationStatus.REGISTRATION_REQUIRED;
        } else if (!node.isSyncEnabled()) {
            return AuthenticationStatus.SYNC_DISABLED;
        }
        NodeSecurity security = findNodeSecurity(nodeId);
        if (security == null) {
            return AuthenticationStatus.FORBIDDEN;
        }
        int maxFailedLogins = parameterService.getInt("max.failed.logins", 5);
        if (maxFailedLogins > 0 && security.getFailedLogins() >= maxFailedLogins) {
            return AuthenticationStatus.LOCKED;
        }
        if (password != null && password.equals(security.getNodePassword())) {
            if (security.getFailedLogins() > 0) {
                resetNodeFailedLogins(nodeId);
            }
            return AuthenticationStatus.ACCEPTED;
        }
        security.setFailedLogins(security.getFailedLogins() + 1);
        updateNodeSecurity(security);
        return AuthenticationStatus.FORBIDDEN;
    }

    @Override
    public void resetNodeFailedLogins(String nodeId) {
        sql().update("update " + EngineTables.NODE_SECURITY.tableName(prefix())
                + " set failed_logins = 0 where node_id = ?", nodeId);
    }

    /**
     * The syncChange argument is ignored in this stub; only the node's security row is updated.
     */
    public void setInitialLoadEnabled(String nodeId, boolean initialLoadEnabled, boolean syncChange, long loadId,
            String createBy) {
        NodeSecurity security = findNodeSecurity(nodeId);
        if (security != null) {
            security.setInitialLoadEnabled(initialLoadEnabled);
            security.setInitialLoadId(loadId);
            security.setInitialLoadCreateBy(createBy);
            if (initialLoadEnabled) {
                security.setInitialLoadTime(null);
            } else {
                security.setInitialLoadTime(new Date());
            }
            updateNodeSecurity(security);
        }
    }

    /**
     * The syncChange argument is ignored in this stub; only the node's security row is updated.
     */
    @Override
    public void setReverseInitialLoadEnabled(String nodeId, boolean initialLoadEnabled, boolean syncChange,
            long loadId, String createBy) {
        NodeSecurity security = findNodeSecurity(nodeId);
        if (security != null) {
            security.setRevInitialLoadEnabled(initialLoadEnabled);
            security.setRevInitialLoadId(loadId);
            security.setRevInitialLoadCreateBy(createBy);
            if (!initialLoadEnabled) {
                security.setRevInitialLoadTime(new Date());
            }
            updateNodeSecurity(security);
        }
    }

    @Override
    public List<NodeHost> findNodeHosts(String nodeId) {
        return EngineTables.NODE_HOST.select(sql(), prefix(), "where node_id = ? order by host_name", nodeId);
    }

    @Override
    public void updateNodeHost(NodeHost nodeHost) {
        if (nodeHost.getCreateTime() == null) {
            nodeHost.setCreateTime(new Date());
        }
        EngineTables.NODE_HOST.save(sql(), prefix(), nodeHost);
    }

    @Override
    public void deleteNodeHost(String nodeId) {
        EngineTables.NODE_HOST.delete(sql(), prefix(), "where node_id = ?", nodeId);
    }

    public void save(Node node) {
        EngineTables.NODE.save(sql(), prefix(), node);
    }
}
