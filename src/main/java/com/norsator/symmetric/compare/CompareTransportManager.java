/*
 * Moves compare traffic between the two nodes of a compare step over the engine's compare push and
 * pull transports. transportStartQuery sends a start request to the other node. transportResource
 * uses the node group link between the two nodes to decide whether this node pushes its finished
 * extract or pulls the other node's extract into a local "-remote" resource. Every request carries
 * the parameters from getParameterMap, and a completed push or pull sets the status to SE.
 */
package com.norsator.symmetric.compare;

import com.norsator.symmetric.console.model.CompareTableStatus;
import com.norsator.symmetric.console.service.ICompareService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.symmetric.transport.IIncomingTransport;
import org.norsator.symmetric.transport.IOutgoingWithResponseTransport;
import org.norsator.symmetric.transport.ServiceNotReadyException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompareTransportManager extends AbstractCompare {

    protected final Logger log = LoggerFactory.getLogger(CompareTransportManager.class);

    public CompareTransportManager(ISymmetricEngine engine, ICompareService compareService) {
        this.engine = engine;
        this.compareService = compareService;
    }

    /**
     * Picks the opposite node as the remote, opens a pull stream to it with this node's password
     * and the compare parameters, and closes the stream again without reading any data; an
     * IOException becomes a RuntimeException.
     */
    public void transportStartQuery(CompareTableStatus status) {
        String localNodeId = engine.getNodeId();
        String remoteNodeId = isSource(status) ? status.getTargetNodeId() : status.getSourceNodeId();
        Node localNode = findNode(localNodeId, status.getCompareRequest());
        Node remoteNode = findNode(remoteNodeId, status.getCompareRequest());
        NodeSecurity nodeSecurity = engine.getNodeService().findNodeSecurity(localNodeId);
        Map<String, String> param = getParameterMap(status);
        IIncomingTransport transport = null;
        try {
            transport = engine.getTransportManager().getComparePullTransport(remoteNode, localNode, nodeSecurity.getNodePassword(),
                            engine.getParameterService().getRegistrationUrl(), param);
            transport.openStream();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (transport != null) {
                transport.close();
            }
        }
    }

    /**
     * Acts only when a link exists from the sourceNodeId group to the targetNodeId group. The
     * compare classes pass the status target as sourceNodeId, so data moves toward the status
     * source. With a P action the sending side pushes, but only while the status is NE and its
     * extract is DONE; with a W action the receiving side pulls, unless its "-remote" copy is
     * already DONE.
     */
    public void transportResource(CompareTableStatus status, String resourceName, String sourceNodeId, String targetNodeId) {
        Node sourceNode = findNode(sourceNodeId, status.getCompareRequest());
        Node targetNode = findNode(targetNodeId, status.getCompareRequest());
        /* Get the node group link using the source as the parent */
        NodeGroupLink link = engine.getConfigurationService().getNodeGroupLinkFor(sourceNode.getNodeGroupId(),
                targetNode.getNodeGroupId(), false);
        if (link != null) {
            if (sourceNodeId.equals(engine.getNodeId()) &&
                    link.getDataEventAction() == NodeGroupLinkAction.P &&
                    status.getStatus().equals("NE")) {
                IStagedResource resource = findResource(status, resourceName);
                if (resource != null && resource.exists() && resource.getState() == IStagedResource.State.DONE) {
                    transportPushResource(status, resource, sourceNode, targetNode);
                }
            } else if (targetNodeId.equals(engine.getNodeId()) &&
                    link.getDataEventAction() == NodeGroupLinkAction.W) {
                IStagedResource resource = findResource(status, resourceName + "-remote");
                if (resource == null || !resource.exists() || resource.getState() != IStagedResource.State.DONE) {
                    transportPullResource(status, resourceName, targetNode, sourceNode);
                }
            }
        }
    }

    /**
     * Copies the whole local file to the push stream and reads the response before closing.
     * Failures while opening or copying become a RuntimeException, while a failure when closing
     * the transport is logged and becomes a ServiceNotReadyException.
     */
    protected void transportPushResource(CompareTableStatus status, IStagedResource resource, Node localNode, Node remoteNode) {
        NodeSecurity nodeSecurity = engine.getNodeService().findNodeSecurity(localNode.getNodeId());
        Map<String, String> param = getParameterMap(status);
        IOutgoingWithResponseTransport transport = null;
        String queue = "";
        try {
            log.info("Pushing resource {} to node {}", resource.getFile().getName(), remoteNode);
            transport = engine.getTransportManager().getComparePushTransport(remoteNode, localNode, nodeSecurity.getNodePassword(),
                    engine.getParameterService().getRegistrationUrl(), param);
            // The queue key built from the node compare id and the step number is passed when
            // fetching the channel lists and is reused in the close-failure log.
            queue = buildKey(status.getNodeCompareId(), status.getStepNumber());
            transport.getSuspendIgnoreChannelLists(engine.getConfigurationService(), queue, remoteNode);
            try (OutputStream out = transport.openStream();
                    InputStream in = resource.getInputStream();) {
                IOUtils.copy(in, out);
                transport.readResponse();
            } finally {
                resource.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                if (transport != null) {
                    transport.close();
                }
            } catch (Exception ex) {
                log.warn(String.format("Exception while closing a push transport for resource=%s, node=%s, queue=%s. " +
                    "Converted to ServiceNotReady (to retry later).", resource.getFile().getName(), remoteNode, queue), ex);
                throw new ServiceNotReadyException();
            }
        }
        // SE is set after a successful push on either node but is saved only on the source node.
        status.setStatus("SE");
        if (isSource(status)) {
            compareService.updateCompareTableStatus(status);
        }
    }

    /**
     * Downloads the other node's extract into a newly created "-remote" resource, adding
     * download=true to the request parameters; error handling matches the push, with copy failures
     * becoming a RuntimeException and close failures a ServiceNotReadyException.
     */
    protected void transportPullResource(CompareTableStatus status, String resourceName, Node localNode, Node remoteNode) {
        NodeSecurity nodeSecurity = engine.getNodeService().findNodeSecurity(localNode.getNodeId());
        Map<String, String> param = getParameterMap(status);
        param.put("download", Boolean.TRUE.toString());
        IStagedResource resource = createResource(status, resourceName + "-remote");
        IIncomingTransport transport = null;
        try {
            log.info("Pulling resource {} from node {}", resource.getFile().getName(), remoteNode);
            transport = engine.getTransportManager().getComparePullTransport(remoteNode, localNode, nodeSecurity.getNodePassword(),
                    engine.getParameterService().getRegistrationUrl(), param);
            try (InputStream in = transport.openStream();
                    OutputStream out = resource.getOutputStream();) {
                IOUtils.copy(in, out);
            } finally {
                resource.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                if (transport != null) {
                    transport.close();
                }
            }  catch (Exception ex) {
                log.warn(String.format("Exception while closing a pull transport for resource=%s, node=%s. " +
                    "Converted to ServiceNotReady (to retry later).", resource.getFile().getName(), remoteNode), ex);
                throw new ServiceNotReadyException();
            }
        }
        status.setStatus("SE");
        if (isSource(status)) {
            compareService.updateCompareTableStatus(status);
        }
        // DONE is set last, so a copy that failed part way stays non-DONE: compare will not use
        // it, and transportResource will pull it again.
        resource.setState(IStagedResource.State.DONE);
    }

    /**
     * Builds the request parameters from the status ids, step number and level; threadChannel
     * carries the same queue key that the push uses.
     */
    protected Map<String, String> getParameterMap(CompareTableStatus status) {
        Map<String, String> param = new HashMap<String, String>();
        param.put("sourceNodeId", status.getSourceNodeId());
        param.put("compareId", String.valueOf(status.getCompareId()));
        param.put("stepNum", String.valueOf(status.getStepNumber()));
        param.put("level", status.getLevel());
        param.put("sourceNodeId", status.getSourceNodeId());
        String queue = buildKey(status.getNodeCompareId(), status.getStepNumber());
        /* Queue key for this compare step */
        param.put("threadChannel", queue);
        return param;
    }

}
