package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.norsator.symmetric.util.RemoteNodeUtils;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.data.provider.hierarchy.TreeData;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.server.Command;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.Version;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.RegistrationRequest;
import org.norsator.symmetric.service.IDataService;
import org.norsator.symmetric.transport.IConcurrentConnectionManager;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Nodes panel that receives both context-menu clicks and grid selection changes; the tree in
 * treeData supplies the parent links used to count tiers between nodes.
 */
public class NodesPanel extends UIVerticalLayout
        implements IView, ITitled, ComponentEventListener<ClickEvent<MenuItem>>, SelectionListener<Grid<Object>, Object> {
    final Logger logger = LoggerFactory.getLogger(getClass());
    private TreeData<Object> treeData = new TreeData<>();
    /**
     * Node ids this panel treats as paused; Pause/Resume reads it to decide which way to toggle
     * each selected node.
     */
    private Set<String> nodesPaused = new HashSet<>();
    /**
     * Children of a selected registration server, gathered when an uninstall is confirmed for it;
     * null when no server is in the selection.
     */
    private Collection<?> removeChildNodes;
    /**
     * Node ids currently prioritized; stays null until it is filled, and ArrayUtils.contains
     * treats a null array as holding nothing.
     */
    private String[] whitelist = null;

    /**
     * Finds the local engine whose cached identity equals the node. An engine with no identity yet
     * matches a node whose id is blank. Returns null when no engine matches.
     */
    protected ISymmetricEngine getNodeEngine(Node node) {
        Collection<ISymmetricEngine> enginesCollection = controller.getSymmetricEngines();
        for (ISymmetricEngine engine : enginesCollection) {
            Node identity = engine.getNodeService().getCachedIdentity();
            if ((identity == null && StringUtils.isBlank(node.getNodeId())) || node.equals(identity)) {
                return engine;
            }
        }
        return null;
    }

    protected boolean canSendCertToNode(Node currentNode, Node node) {
        // Nodes older than 3.12.2 never get the certificate, whatever their distance in the tree.
        if (Version.isOlderThanVersion(node.getSymmetricVersion(), "3.12.2")) {
            return false;
        } else {
            // only nodes one or two tiers away from the current node can receive the certificate
            int tiersAway = RemoteNodeUtils.getTiersAwayFromCurrentNode(currentNode, node,
                    treeData::getParent);
            return tiersAway == 1 || tiersAway == 2;
        }
    }

    @Override
    public void onComponentEvent(ClickEvent<MenuItem> event) {
        // Actions are dispatched on the menu item's visible text, so renaming a menu label means
        // changing the matching string here as well.
        String action = event.getSource().getText();
        if (action.equals("Start")) {
            Node identity = findIdentity();
            String userId = controller.getConsoleUser().getUserId();
            // Ids are joined with commas so the whole batch is recorded as one console event, e.g.
            // nodes a and b give "a,b".
            StringBuilder nodeIds = new StringBuilder();
            for (Node node : getSelectedNodes()) {
                getNodeEngine(node).start();
                if (nodeIds.length() > 0) {
                    nodeIds.append(",");
                }
                nodeIds.append(node.getNodeId());
            }
            controller.getConsoleEventService().addEvent(new ConsoleEvent(userId, "Start Node",
                    identity.getNodeId(), identity.getNodeId(), null, nodeIds.toString()));
            refreshDataProvider();
        } else if (action.equals("Stop")) {
            Node identity = findIdentity();
            String userId = controller.getConsoleUser().getUserId();
            StringBuilder nodeIds = new StringBuilder();
            for (Node node : getSelectedNodes()) {
                getNodeEngine(node).stop();
                if (nodeIds.length() > 0) {
                    nodeIds.append(",");
                }
                nodeIds.append(node.getNodeId());
            }
            controller.getConsoleEventService().addEvent(new ConsoleEvent(userId, "Stop Node",
                    identity.getNodeId(), identity.getNodeId(), null, nodeIds.toString()));
            refreshDataProvider();
        } else if (action.equals("Pause/Resume")) {
            onButtonPauseResume();
        } else if (action.equals("Uninstall")) {
            String message = null;
            Set<Node> nodes = getSelectedNodes();
            // Reset first so children found for an earlier selection are not carried into this
            // dialog.
            removeChildNodes = null;
            for (Node node : nodes) {
                // If the selection holds a registration server, the warning names that server and
                // its tree children are kept. When several servers are selected, the last one seen
                // wins.
                if (getNodeEngine(node).getNodeService().isRegistrationServer()) {
                    message = controller.getMessage(
                            "About to uninstall SERVER node %s.\n\nThis will uninstall all local clients and unregister all remote clients.\n"
                                    + "Are you sure?",
                            node.getNodeId());
                    removeChildNodes = treeData.getChildren(node);
                }
            }
            if (message == null) {
                message = controller.getMessage(
                        "About to uninstall %s selected nodes.\n"
                                + "Selected nodes will be removed from the database and have their engine file deleted.",
                        nodes.size());
            }
            new ConfirmDialog(controller.getMessage("Confirm"), message,
                    controller.getMessage("Ok"), e -> _lambda$onComponentEvent$58d6ccb4$1(e),
                    controller.getMessage("Cancel"), e -> _lambda$onComponentEvent$58d6ccb4$2(e)).open();
        } else if (action.equals("Unlock")) {
            String message = null;
            if (getSelectedNodes().size() == 1) {
                message = controller.getMessage("Are you sure you want to unlock this node?");
            } else {
                message = controller.getMessage("Are you sure you want to unlock these nodes?");
            }
            new ConfirmDialog(controller.getMessage("Confirm"), message,
                    controller.getMessage("Ok"), e -> _lambda$onComponentEvent$58d6ccb4$3(e),
                    controller.getMessage("Cancel"), e -> _lambda$onComponentEvent$58d6ccb4$4(e)).open();
        } else if (action.equals("Toggle Priority")) {
            IConcurrentConnectionManager concurrentConnectionManager = controller
                    .getSymmetricEngine().getConcurrentConnectionManager();
            StringBuilder prioritizedNodeIds = new StringBuilder();
            StringBuilder deprioritizedNodeIds = new StringBuilder();
            for (Node node : getSelectedNodes()) {
                String nodeId = node.getNodeId();
                // A node already in the whitelist is removed, any other is added, so one click can
                // prioritize some nodes and deprioritize others. While whitelist is null, every
                // selected node is added.
                if (ArrayUtils.contains(whitelist, nodeId)) {
                    concurrentConnectionManager.removeFromWhiteList(nodeId);
                    if (deprioritizedNodeIds.length() > 0) {
                        deprioritizedNodeIds.append(",");
                    }
                    deprioritizedNodeIds.append(nodeId);
                } else {
                    concurrentConnectionManager.addToWhitelist(nodeId);
                    if (prioritizedNodeIds.length() > 0) {
                        prioritizedNodeIds.append(",");
                    }
                    prioritizedNodeIds.append(nodeId);
                }
            }
            Node identity = findIdentity();
            String userId = controller.getConsoleUser().getUserId();
            // Each list is logged only when it is not empty, so a click that moves nodes in one
            // direction only records a single event.
            if (prioritizedNodeIds.length() > 0) {
                controller.getConsoleEventService().addEvent(new ConsoleEvent(userId,
                        "Prioritize Node", identity.getNodeId(), identity.getNodeId(), null,
                        prioritizedNodeIds.toString()));
            }
            if (deprioritizedNodeIds.length() > 0) {
                controller.getConsoleEventService().addEvent(new ConsoleEvent(userId,
                        "Deprioritize Node", identity.getNodeId(), identity.getNodeId(), null,
                        deprioritizedNodeIds.toString()));
            }
            onRefresh();
        } else if (action.equals("Send ...")) {
            new SendDialog(getSelectedNodes()).open();
        } else if (action.equals("SQL Script")) {
            promptForSqlToSend(getSelectedNodes());
        } else if (action.equals("BSH Script")) {
            promptForBshToSend(getSelectedNodes());
        } else if (action.equals("Table Schema")) {
            promptForTableSyncSchemaTo(getSelectedNodes());
        } else if (action.equals("Allow")) {
            Set<RegistrationRequest> requests = getSelectedRegistrationRequests();
            String message = controller.getMessage(
                    "About to ALLOW the registration request for %s selected nodes.\n  Are you sure?",
                    requests.size());
            new ConfirmDialog(controller.getMessage("Confirm"), message,
                    controller.getMessage("Ok"), e -> _lambda$onComponentEvent$58d6ccb4$5(e),
                    controller.getMessage("Cancel"), e -> _lambda$onComponentEvent$58d6ccb4$6(e)).open();
        } else if (action.equals("Reject")) {
            Set<RegistrationRequest> requests = getSelectedRegistrationRequests();
            String message = controller.getMessage(
                    "About to REJECT the registration request for %s selected nodes.\n  Are you sure?",
                    requests.size());
            new ConfirmDialog(controller.getMessage("Confirm"), message,
                    controller.getMessage("Ok"), e -> _lambda$onComponentEvent$58d6ccb4$7(e),
                    controller.getMessage("Cancel"), e -> _lambda$onComponentEvent$58d6ccb4$8(e)).open();
        } else if (action.equals("Reopen")) {
            Set<Node> nodes = getSelectedNodes();
            String message = controller.getMessage(
                    "About to reopen registration for %s selected nodes.  Are you sure?",
                    nodes.size());
            new ConfirmDialog(controller.getMessage("Confirm"), message,
                    controller.getMessage("Ok"), e -> _lambda$onComponentEvent$58d6ccb4$9(e),
                    controller.getMessage("Cancel"), e -> _lambda$onComponentEvent$58d6ccb4$10(e)).open();
        } else if (action.equals("Unregister")) {
            Set<Node> nodes = getSelectedNodes();
            String message = controller.getMessage(
                    "About to remove the registration for %s selected nodes.\n"
                            + "Selected nodes will have replication paused until registration is allowed.",
                    nodes.size());
            new ConfirmDialog(controller.getMessage("Confirm"), message,
                    controller.getMessage("Ok"), e -> _lambda$onComponentEvent$58d6ccb4$11(e),
                    controller.getMessage("Cancel"), e -> _lambda$onComponentEvent$58d6ccb4$12(e)).open();
        } else if (action.equals("Configuration")) {
            confirmSendConfig(getSelectedNodes(), null);
        } else if (action.equals("CA Certificate")) {
            confirmSendCert(getSelectedNodes(), null);
        } else if (action.equals("Connection")) {
            // Only the first node of the selection is diagnosed; with a HashSet that is not
            // necessarily the first one picked.
            Node targetNode = getSelectedNodes().iterator().next();
            NodeConnectionDiagnosticScreen diagnostic = new NodeConnectionDiagnosticScreen(
                    controller, null, targetNode.getNodeId());
            diagnostic.open();
        } else if (action.equals("Database")) {
            Node targetNode = getSelectedNodes().iterator().next();
            ISymmetricEngine targetEngine = getNodeEngine(targetNode);
            new DatabasePerformanceDialog(controller, targetEngine.getEngineName(),
                    targetEngine.getDatabasePlatform()).open();
        }
    }

    /**
     * Returns false and warns when adding a node would go past the license limit. A maxNodes of
     * zero or less means there is no limit. With maxNodes 10 and 10 nodes counted, the result is
     * false.
     */
    private boolean checkLicenseForMoreNodes() {
        int maxNodes = controller.getLicenseService().getMaxNodes();
        int totalNodes = 0;
        int mobileMultiplier = controller.getLicenseService()
                .getMobileMultiplier();
        // With a mobile multiplier above 1, nodes are counted through
        // MainWindow.countNodesWithMobile instead of a plain list size.
        if (mobileMultiplier > 1) {
            totalNodes = MainWindow.countNodesWithMobile(controller
                    .getSymmetricEngine().getNodeService().findAllNodes(),
                    mobileMultiplier);
        } else {
            totalNodes += controller.getSymmetricEngine().getNodeService()
                    .findAllNodes().size();
        }
        if (totalNodes >= maxNodes && maxNodes > 0) {
            String message = String.format(
                    "You have already configured the maximum number of nodes this license allows, %s.",
                    maxNodes);
            CommonUiUtils.notifyError(message);
            log.warn(message);
            return false;
        }
        return true;
    }

    /**
     * The command is passed through to the confirm handler along with the node set.
     */
    private void confirmSendConfig(Set<Node> nodes, Command command) {
        new ConfirmDialog(controller.getMessage("Confirm"), message(
                "About to send configuration to %s nodes.  Are you sure?", nodes.size()),
                controller.getMessage("Ok"), e -> _lambda$confirmSendConfig$6d7e0c81$1(nodes, command, e),
                controller.getMessage("Cancel"), e -> _lambda$confirmSendConfig$174eef9e$1(e)).open();
    }

    /**
     * Queues a script event that makes each target node pull its configuration again.
     */
    private void sendConfig(Set<Node> nodes) {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        IDatabasePlatform platform = engine.getDatabasePlatform();
        IDataService dataService = engine.getDataService();
        ISqlTransaction transaction = null;
        try {
            transaction = platform.getSqlTemplate().startSqlTransaction();
            String createBy = controller.getConsoleUser().getUserId();
            String script = "engine.getPullService().pullConfigData(true);";
            StringBuilder nodeIds = new StringBuilder();
            for (Node targetNode : nodes) {
                // Nodes older than 3.8.22 are skipped without notice, and they are left out of the
                // logged target list.
                if (!Version.isOlderThanVersion(targetNode.getSymmetricVersion(), "3.8.22")) {
                    dataService.insertScriptEvent(transaction, "config", targetNode, script, false,
                            -1L, createBy);
                    if (nodeIds.length() > 0) {
                        nodeIds.append(",");
                    }
                    nodeIds.append(targetNode.getNodeId());
                    // Commits after every inserted event. A failure on a later node therefore
                    // rolls back only that node's work, while events already committed for earlier
                    // nodes remain.
                    transaction.commit();
                }
            }
            // Recorded as "Send bsh" with the script text. It is written even when no node
            // qualified, in which case the target list is empty.
            controller.getConsoleEventService()
                    .addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Send bsh",
                            this.findIdentity().getNodeId(), this.findIdentity().getNodeId(), null,
                            ("Target Nodes: " + nodeIds.toString()) + " BSH: " + script));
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
     * SQL is entered against a single node group, so every selected node must share one. An empty
     * selection yields zero groups and also gets the notice.
     */
    private void promptForSqlToSend(Set<Node> nodes) {
        Set<String> targetNodeGroupIds = new HashSet<String>();
        for (Node node : nodes) {
            targetNodeGroupIds.add(node.getNodeGroupId());
        }
        if (targetNodeGroupIds.size() == 1) {
            EnterSqlToSendDialog window = new EnterSqlToSendDialog(nodes,
                    targetNodeGroupIds.iterator().next());
            window.open();
        } else {
            notification(
                    "You selected nodes that are in different node groups.  You must select only "
                            + "nodes that belong to the same node group.");
        }
    }

    /**
     * Same rule as SQL: exactly one node group among the selected nodes.
     */
    private void promptForBshToSend(Set<Node> nodes) {
        Set<String> targetNodeGroupIds = new HashSet<String>();
        for (Node node : nodes) {
            targetNodeGroupIds.add(node.getNodeGroupId());
        }
        if (targetNodeGroupIds.size() == 1) {
            EnterBshToSendDialog window = new EnterBshToSendDialog(nodes,
                    targetNodeGroupIds.iterator().next());
            window.open();
        } else {
            notification(
                    "You selected nodes that are in different node groups.  You must select only "
                            + "nodes that belong to the same node group.");
        }
    }

    /**
     * Same rule as SQL: exactly one node group among the selected nodes.
     */
    private void promptForTableSyncSchemaTo(Set<Node> nodes) {
        Set<String> targetNodeGroupIds = new HashSet<String>();
        for (Node node : nodes) {
            targetNodeGroupIds.add(node.getNodeGroupId());
        }
        if (targetNodeGroupIds.size() == 1) {
            ChooseTablesToSyncSchemasDialog window = new ChooseTablesToSyncSchemasDialog(nodes,
                    targetNodeGroupIds.iterator().next());
            window.open();
        } else {
            notification("You selected nodes that are in different node groups.  You must select "
                    + "only nodes that belong to the same node group.");
        }
    }

    private void confirmSendCert(Set<Node> nodes, Command command) {
        new ConfirmDialog(controller.getMessage("Confirm"), message(
                "About to send the CA certificate to %s nodes.  Are you sure?", nodes.size()),
                controller.getMessage("Ok"), e -> _lambda$confirmSendCert$6d7e0c81$1(nodes, command, e),
                controller.getMessage("Cancel"), e -> _lambda$confirmSendCert$174eef9e$1(e)).open();
    }

    /**
     * Uninstalls the first local engine whose identity matches the node, using the same match as
     * getNodeEngine. Failures are logged and shown as a generic message rather than rethrown.
     */
    private void uninstall(Node node) {
        try {
            SymmetricEngineHolder engineHolder = controller.getSymmetricEngineHolder();
            Collection<ISymmetricEngine> enginesCollection = controller.getSymmetricEngines();
            for (ISymmetricEngine engine : enginesCollection) {
                Node identity = engine.getNodeService().getCachedIdentity();
                if ((identity == null && StringUtils.isBlank(node.getNodeId()))
                        || node.equals(identity)) {
                    // Background refreshers are unregistered before the engine goes away, then the
                    // node list is rebuilt to show the removal.
                    controller.getBackgroundRefresherService().unregisterAll();
                    engineHolder.uninstallEngine(engine);
                    controller.refreshNodeList();
                    break;
                }
            }
        } catch (Exception ex) {
            logger.error("", ex);
            CommonUiUtils.notify("Error",
                    "Failed to uninstall.  Please check the log file for details.");
        }
    }

    /**
     * Toggles each selected node: a node in nodesPaused is resumed, any other node is paused.
     */
    private void onButtonPauseResume() {
        Node identity = findIdentity();
        String userId = controller.getConsoleUser().getUserId();
        List<String> pausedNodeIds = new ArrayList<String>();
        List<String> resumedNodeIds = new ArrayList<String>();
        for (Node node : getSelectedNodes()) {
            if (nodesPaused.contains(node.getNodeId())) {
                controller.getProConsoleService().resumeNode(node.getNodeId());
                resumedNodeIds.add(node.getNodeId());
            } else {
                controller.getProConsoleService().pauseNode(node.getNodeId());
                pausedNodeIds.add(node.getNodeId());
            }
        }
        // When one selection both resumes and pauses nodes, only the Resume event is recorded. Ids
        // are written in List.toString form, e.g. "[a, b]", not the comma-only form the other
        // actions use.
        if (resumedNodeIds.size() > 0) {
            controller.getConsoleEventService().addEvent(new ConsoleEvent(userId, "Resume Node",
                    identity.getNodeId(), identity.getNodeId(), null, resumedNodeIds.toString()));
        } else if (pausedNodeIds.size() > 0) {
            controller.getConsoleEventService().addEvent(new ConsoleEvent(userId, "Pause Node",
                    identity.getNodeId(), identity.getNodeId(), null, pausedNodeIds.toString()));
        }
        refreshDataProvider();
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_nodes";
    }
}
