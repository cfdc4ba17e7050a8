// Stand-in for the host engine's registration service: registration requests in their table, and the opening of
// registration for a node (its node and security rows, with a new password).
package org.norsator.symmetric.service.impl;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.ParameterConstants;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.symmetric.model.RegistrationRequest;
import org.norsator.symmetric.service.IRegistrationService;

public class RegistrationService extends AbstractService implements IRegistrationService {

    public RegistrationService(ISymmetricEngine engine) {
        super(engine);
    }

    private NodeService nodeService() {
        return (NodeService) engine.getNodeService();
    }

    @Override
    public boolean isAutoRegistration() {
        return parameterService.is(ParameterConstants.AUTO_REGISTER_ENABLED, false);
    }

    @Override
    public boolean isRegistrationOpen(String nodeGroupId, String externalId) {
        Node node = engine.getNodeService().findNodeByExternalId(nodeGroupId, externalId);
        if (node == null) {
            return false;
        }
        NodeSecurity security = engine.getNodeService().findNodeSecurity(node.getNodeId());
        return security != null && security.isRegistrationEnabled();
    }

    @Override
    public String openRegistration(Node node) {
        return openRegistration(node.getNodeGroupId(), node.getExternalId(), node.getSyncUrl(), null, null);
    }

    @Override
    public String openRegistration(String nodeGroupId, String externalId) {
        return openRegistration(nodeGroupId, externalId, null, null, null);
    }

    @Override
    public String openRegistration(String nodeGroupId, String externalId, String remoteHost, String remoteAddress) {
        return openRegistration(nodeGroupId, externalId, null, null, null);
    }

    /** Adds (or reuses) the node with registration enabled; its node id. */
    @Override
    public String openRegistration(String nodeGroupId, String externalId, String syncUrl, Date notBefore,
            Date notAfter) {
        Node node = engine.getNodeService().findNodeByExternalId(nodeGroupId, externalId);
        if (node == null) {
            node = new Node(externalId, nodeGroupId);
            node.setExternalId(externalId);
            node.setSyncEnabled(false);
            node.setSyncUrl(syncUrl);
            node.setCreatedAtNodeId(engine.getNodeId());
            nodeService().save(node);
        }
        NodeSecurity security = engine.getNodeService().findNodeSecurity(node.getNodeId());
        if (security == null) {
            security = new NodeSecurity(node.getNodeId());
            security.setCreatedAtNodeId(engine.getNodeId());
        }
        if (StringUtils.isBlank(security.getNodePassword())
                || !parameterService.is(ParameterConstants.REGISTRATION_REOPEN_USE_SAME_PASSWORD, true)) {
            security.setNodePassword(UUID.randomUUID().toString().replace("-", ""));
        }
        security.setRegistrationEnabled(true);
        security.setRegistrationTime(null);
        security.setRegistrationNotBefore(notBefore);
        security.setRegistrationNotAfter(notAfter);
        nodeService().updateNodeSecurity(security);
        return node.getNodeId();
    }

    @Override
    public void reOpenRegistration(String nodeId) {
        Node node = engine.getNodeService().findNode(nodeId);
        if (node != null) {
            openRegistration(node);
        }
    }

    @Override
    public List<RegistrationRequest> getRegistrationRequests(boolean includeNodesWithOpenRegistrations) {
        return getRegistrationRequests(includeNodesWithOpenRegistrations, true);
    }

    @Override
    public List<RegistrationRequest> getRegistrationRequests(boolean includeNodesWithOpenRegistrations,
            boolean includeRejects) {
        List<RegistrationRequest> list = EngineTables.REGISTRATION_REQUEST.select(sql(), prefix(),
                includeRejects ? "order by create_time" : "where status <> 'RJ' order by create_time");
        if (!includeNodesWithOpenRegistrations) {
            list.removeIf(request -> isRegistrationOpen(request.getNodeGroupId(), request.getExternalId()));
        }
        return list;
    }

    @Override
    public void saveRegistrationRequest(RegistrationRequest request) {
        Date now = new Date();
        if (request.getCreateTime() == null) {
            request.setCreateTime(now);
        }
        request.setLastUpdateTime(now);
        EngineTables.REGISTRATION_REQUEST.save(sql(), prefix(), request);
    }

    @Override
    public void deleteRegistrationRequest(RegistrationRequest request) {
        EngineTables.REGISTRATION_REQUEST.delete(sql(), prefix(), "where node_group_id = ? and external_id = ?",
                request.getNodeGroupId(), request.getExternalId());
    }
}
