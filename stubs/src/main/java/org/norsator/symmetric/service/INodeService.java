// Stand-in for the host engine's node service: this node's identity and the nodes, hosts and security rows it knows.
package org.norsator.symmetric.service;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeHost;
import org.norsator.symmetric.model.NodeSecurity;

public interface INodeService {

    enum AuthenticationStatus {
        UNKNOWN, FORBIDDEN, LOCKED, REGISTRATION_REQUIRED, SYNC_DISABLED, ACCEPTED
    }

    Node findIdentity();

    Node getCachedIdentity();

    String findIdentityNodeId();

    Node findRootNode();

    boolean isRegistrationServer();

    Node findNode(String nodeId);

    Node findNode(String nodeId, boolean useCache);

    Node findNodeByExternalId(String nodeGroupId, String externalId);

    String getExternalId(String nodeId);

    List<Node> findAllNodes();

    List<Node> findAllNodes(boolean useCache);

    Map<String, Node> findAllNodesAsMap();

    Collection<Node> findEnabledNodesFromNodeGroup(String nodeGroupId);

    Collection<Node> findNodesWithOpenRegistration();

    List<Node> findNodesToPull();

    List<Node> findNodesToPushTo();

    List<Node> findNodesWhoPullFromMe();

    List<Node> findNodesWhoPushToMe();

    List<Node> findOfflineNodes(long minutesOffline);

    List<String> findOfflineNodeIds(long minutesOffline);

    Map<String, Date> findLastHeartbeats();

    int countFilteredNodes(List<FilterCriterion> filter);

    List<Node> findFilteredNodesWithLimit(int offset, int limit, List<FilterCriterion> filter, String orderColumn,
            String orderDirection);

    void deleteNode(String nodeId, boolean syncChange);

    NodeSecurity findNodeSecurity(String nodeId);

    NodeSecurity findNodeSecurity(String nodeId, boolean useCache);

    Map<String, NodeSecurity> findAllNodeSecurity(boolean useCache);

    AuthenticationStatus getAuthenticationStatus(String nodeId, String password);

    void resetNodeFailedLogins(String nodeId);

    void setReverseInitialLoadEnabled(String nodeId, boolean initialLoadEnabled, boolean syncChange, long loadId,
            String createBy);

    List<NodeHost> findNodeHosts(String nodeId);

    void updateNodeHost(NodeHost nodeHost);

    void deleteNodeHost(String nodeId);
}
