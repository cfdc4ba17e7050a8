/*
 * Pushes this node's CA certificate to remote nodes as bsh script events, so that they install it
 * as trusted. sendCert works out the local identity and builds both script variants once. For each
 * node at version 3.12.2 or later, it measures the node's distance through the caller-supplied
 * parent function. A direct child gets the installing script; a node two tiers away gets a relay
 * script, sent to its nearest Node ancestor, that re-sends the installing script onward. All
 * inserts share one transaction and are committed right away, and console events record what was
 * sent.
 */
package com.norsator.symmetric.util;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.IUIController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.Version;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.IDataService;
import org.norsator.symmetric.service.IParameterService;

public class RemoteNodeUtils {

    /**
     * Tell the remote nodes to trust our CA certificate.
     * @param controller the UI controller providing the engine, user and event service
     * @param nodes the remote nodes the trust action should be applied on
     * @param getParent the function to call for finding a node's parent
     */
    public static void sendCert(IUIController controller, Collection<Node> nodes,
            Function<Object, Object> getParent) {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        IDatabasePlatform platform = engine.getDatabasePlatform();
        final IDataService dataService = engine.getDataService();
        ISqlTransaction transaction = null;
        Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
        // Without a stored identity, a placeholder node is built from the configured group, sync
        // URL and external id, with an empty node id, so the tier walk and the events still have a
        // current node.
        if (identity == null) {
            IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
            identity = new Node("", parameterService.getNodeGroupId());
            identity.setSyncUrl(parameterService.getSyncUrl());
            identity.setExternalId(parameterService.getExternalId());
        }
        String currentNodeId = identity.getNodeId();
        try {
            // One transaction serves every insert in the loop and is committed after each one, so
            // a later failure rolls back only work done since the last commit.
            transaction = platform.getSqlTemplate()
                    .startSqlTransaction();
            // Prepare data for send bsh events
            String userId = controller.getConsoleUser().getUserId();
            // Neither script depends on the target, so both are built before the loop; the
            // three-tier one still carries a %s slot for the target node id.
            String twoTierScript = getTwoTierCaUpdateBshScript(engine);
            String threeTierScript = getThreeTierCaUpdateBshScript(engine, userId);
            List<String> secondTierTargetNodeIdList = new ArrayList<String>();
            List<String> secondTierMiddleNodeIdList = new ArrayList<String>();
            // Send bsh events
            for (Node targetNode : nodes) {
                // The send bsh feature only works on nodes not older than this version
                if (!Version.isOlderThanVersion(targetNode.getSymmetricVersion(), "3.12.2")) {
                    String targetNodeId = targetNode.getNodeId();
                    // A node whose chain never reaches the identity gets -1. Like a node 0 tiers
                    // away or more than two tiers away, it is skipped without any event.
                    int tiersAway = getTiersAwayFromCurrentNode(identity, targetNode, getParent);
                    if (tiersAway == 1) {
                        // Send a BSH event that installs the CA certificate directly on the node.
                        dataService.insertScriptEvent(transaction, "config", targetNode, twoTierScript, false, -1, userId);
                        transaction.commit();
                        // This list gathers the directly reached targets, which are reported
                        // together in one summary event after the loop.
                        secondTierTargetNodeIdList.add(targetNodeId);
                    } else if (tiersAway == 2) {
                        // Send a BSH event to the node's parent, and have that parent send the installing BSH event
                        // on to the target node.
                        Object parent = getParent.apply(targetNode);
                        // The parent function may return non-Node objects along the chain; these
                        // are stepped over until the first Node, which becomes the relay, and the
                        // walk stops there. If no Node is found, nothing is sent for this target.
                        while (parent != null) {
                            if (parent instanceof Node) {
                                Node middleNode = (Node) parent;
                                // String.format fills the script's %s with the target id, escaped
                                // so that it stays a valid string literal inside the script.
                                dataService.insertScriptEvent(transaction, "config", middleNode, String.format(threeTierScript, StringEscapeUtils.escapeJava(targetNodeId)), false, -1,  userId);
                                transaction.commit();
                                String middleNodeId = middleNode.getNodeId();
                                secondTierMiddleNodeIdList.add(middleNodeId);
                                controller.getConsoleEventService().addEvent(new ConsoleEvent(userId, "Send bsh", currentNodeId, middleNodeId, targetNodeId, "Sent CA certificate"));
                                break;
                            }
                            parent = getParent.apply(parent);
                        }
                    }
                }
            }
            // Send audit events to log what we did
            if (!secondTierTargetNodeIdList.isEmpty()) {
                controller.getConsoleEventService().addEvent(new ConsoleEvent(userId, "Send bsh", currentNodeId, currentNodeId, null, "Sent CA certificate to nodes: " + StringUtils.join(secondTierTargetNodeIdList, ", ")));
            }
            if (!secondTierMiddleNodeIdList.isEmpty()) {
                controller.getConsoleEventService().addEvent(new ConsoleEvent(userId, "Send bsh", currentNodeId, currentNodeId, null, "Sent CA certificate through nodes: " + StringUtils.join(secondTierMiddleNodeIdList, ", ")));    
            }
        } catch (Error ex) {
            if (transaction != null) {
                transaction.rollback();
            }
            throw ex;
        } catch (RuntimeException ex) {
            if (transaction != null) {
                transaction.rollback();
            }
            throw ex;
        } finally {
            if (transaction != null) {
                transaction.close();
            }
        }
    }
    
    /**
     * The exported PEM certificate is escaped with escapeJava so it can sit inside a double-quoted
     * literal in the generated script. On the receiving engine, the script turns it into a trusted
     * entry and installs it, or logs an error when createTrustedCert returns null.
     */
    public static String getTwoTierCaUpdateBshScript(ISymmetricEngine engine) {
        // The certificate is sent in PEM format
        String cert = engine.getSecurityService().exportCurrentSslCert(false);
        return /* @formatter:off */ "java.security.KeyStore.TrustedCertificateEntry cert = engine.getSecurityService().createTrustedCert(\"" + StringEscapeUtils.escapeJava(cert) + "\".getBytes(), \"pem\", null, null);" + 
                "if (cert != null) {" + 
                "    engine.getSecurityService().installTrustedCert(cert);" + 
                "} else {" + 
                "    log.error(\"Failed to import CA certificate because ISecurityService.createTrustedCert() returned null. Check the {} parameter.\", " + 
                "           org.norsator.security.SecurityConstants.CLASS_NAME_SECURITY_SERVICE);" + 
                "}" + /* @formatter:on */"";
    }
    
    /**
     * The relay script runs on the middle node. It opens a transaction there, builds a target Node
     * from the %s id and inserts the two-tier script, escaped a second time so it nests as a
     * literal, as a config-channel event under the same user id. It uses the same rollback and
     * close handling as sendCert. Callers must fill %s with String.format before sending.
     */
    public static String getThreeTierCaUpdateBshScript(ISymmetricEngine engine, String userId) {
        String twoTierScript = getTwoTierCaUpdateBshScript(engine);
        return /* @formatter:off */"org.norsator.db.sql.ISqlTransaction transaction = null;" + 
                "try {" + 
                "    transaction = engine.getDatabasePlatform().getSqlTemplate().startSqlTransaction();" + 
                "    org.norsator.symmetric.model.Node targetNode = new org.norsator.symmetric.model.Node(\"%s\", \"\");" + 
                "    String script = \"" + StringEscapeUtils.escapeJava(twoTierScript) + "\";" + 
                "    String userId = \"" + StringEscapeUtils.escapeJava(userId) + "\";" + 
                "    engine.getDataService().insertScriptEvent(transaction, org.norsator.symmetric.common.Constants.CHANNEL_CONFIG, " + 
                "           targetNode, script, false, -1, userId);" + 
                "    transaction.commit();" + 
                "} catch (java.lang.Error ex) {" + 
                "    if (transaction != null) {" + 
                "        transaction.rollback();" + 
                "    }" + 
                "    throw ex;" + 
                "} catch (java.lang.RuntimeException ex) {" + 
                "    if (transaction != null) {" + 
                "        transaction.rollback();" + 
                "    }" + 
                "    throw ex;" + 
                "} finally {" + 
                "    if (transaction != null) {" + 
                "        transaction.close();" + 
                "    }" + 
                "}" + /* @formatter:on */"";
    }

    /**
     * Walks up from node through getParent, counting only Node values, until one equals
     * currentNode. Example: target, then a non-Node grouping object, then a middle Node, then the
     * current node gives 2. A node equal to currentNode gives 0, and reaching null first gives -1.
     */
    public static int getTiersAwayFromCurrentNode(Node currentNode, Node node, Function<Object, Object> getParent) {
        int tierCount = 0;
        Object parent = node;
        while (!currentNode.equals(parent)) {
            parent = getParent.apply(parent);
            if (parent == null) {
                tierCount = -1;
                break;
            } else if (parent instanceof Node) {
                tierCount++;
            }
        }
        return tierCount;
    }
}
