package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.norsator.symmetric.console.ui.wizard.db.ConnectDatabaseWizard;
import com.norsator.symmetric.console.ui.wizard.db.WizardContext;
import com.norsator.symmetric.console.ui.wizard.load.LoadDataWizard;
import com.norsator.symmetric.util.RemoteNodeUtils;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.treegrid.CollapseEvent;
import com.vaadin.flow.component.treegrid.ExpandEvent;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.data.provider.hierarchy.TreeData;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.server.Command;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.RegistrationRequest;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IRegistrationService;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class NodesPanel extends UIVerticalLayout implements IView, ITitled,
        ComponentEventListener<ClickEvent<MenuItem>>, SelectionListener<Grid<Object>, Object> {

    private TreeGrid<Object> treeGrid;

    private TreeData<Object> treeData = new TreeData<>();

    /**
     * Items expanded by code; client expands go to userExpandedItems.
     */
    private Set<Object> expandedItems;

    private Set<Object> userExpandedItems;

    private Map<Node, List<Node>> childMap;

    private Collection<?> removeChildNodes;

    /**
     * Counts node rows currently loaded in the tree; placeholders and ranges are not counted.
     */
    private int nodeCount;

    private boolean usingNodeGroups;

    /**
     * Set while a batch of select or deselect calls runs, and cleared before the last call of some
     * batches and after the whole batch in others.
     */
    private boolean selectionInProgress;

    private String filterCriteria = null;

    private static void onSendCertCancelled(ConfirmDialog.CancelEvent event) {
    }

    private void onSendCertConfirmed(Set nodes, Command commandAfter, ConfirmDialog.ConfirmEvent event) {
        try {
            // commandAfter runs only when sending succeeds; a failure is logged and shown, and the
            // dialog's action goes no further.
            RemoteNodeUtils.sendCert(controller, nodes, treeData::getParent);
            if (commandAfter != null) commandAfter.execute();
        } catch (Exception e) {
            CommonUiUtils.notify("Failed to send CA certificate.  See log file for more details.");
            log.error(e.getMessage(), e);
        }
    }

    private static void onSendConfigCancelled(ConfirmDialog.CancelEvent event) {
    }

    private void onSendConfigConfirmed(Set nodes, Command commandAfter, ConfirmDialog.ConfirmEvent event) {
        try {
            // As with the certificate, commandAfter is skipped when sending fails.
            sendConfig(nodes);
            if (commandAfter != null) commandAfter.execute();
        } catch (Exception e) {
            CommonUiUtils.notify("Failed to send configuration.  See log file for more details.");
            log.error(e.getMessage(), e);
        }
    }

    private static void onUnregisterCancelled(ConfirmDialog.CancelEvent event) {
    }

    private void onUnregisterConfirmed(ConfirmDialog.ConfirmEvent event) {
        boolean isMultiMaster = controller.getSymmetricEngine().getConfigurationService().isMasterToMaster();
        INodeService nodeService = controller.getSymmetricEngine().getNodeService();
        StringBuilder nodeIds = new StringBuilder();
        for (Node node : getSelectedNodes()) {
            // The node IDs are collected comma-joined for one console event covering the whole
            // batch.
            nodeService.deleteNode(node.getNodeId(), isMultiMaster);
            if (nodeIds.length() > 0) {
                nodeIds.append(",");
            }
            nodeIds.append(node.getNodeId());
        }
        controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                "Unregister Node", findIdentity().getNodeId(), findIdentity().getNodeId(), null,
                nodeIds.toString()));
        // Deselected before the refresh so the deleted nodes are no longer selected.
        treeGrid.deselectAll();
        onRefresh();
    }

    private static void onReopenCancelled(ConfirmDialog.CancelEvent event) {
    }

    private void onReopenConfirmed(ConfirmDialog.ConfirmEvent event) {
        IRegistrationService registrationService = controller.getSymmetricEngine().getRegistrationService();
        StringBuilder nodesBuilder = new StringBuilder();
        for (Node node : getSelectedNodes()) {
            registrationService.reOpenRegistration(node.getNodeId());
            if (nodesBuilder.length() > 0) {
                nodesBuilder.append(",");
            }
            nodesBuilder.append(node.getNodeId());
        }
        controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                "Reopen Registration", findIdentity().getNodeId(), findIdentity().getNodeId(), null,
                nodesBuilder.toString()));
        onRefresh();
    }

    private static void onRejectCancelled(ConfirmDialog.CancelEvent event) {
    }

    private void onRejectConfirmed(ConfirmDialog.ConfirmEvent event) {
        IRegistrationService registrationService = controller.getSymmetricEngine().getRegistrationService();
        StringBuilder externalIds = new StringBuilder();
        for (RegistrationRequest request : getSelectedRegistrationRequests()) {
            // The request is marked RJ and saved, not deleted.
            request.setStatus(RegistrationRequest.RegistrationStatus.RJ);
            registrationService.saveRegistrationRequest(request);
            if (externalIds.length() > 0) {
                externalIds.append(",");
            }
            externalIds.append(request.getExternalId());
        }
        controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                "Reject Registration", findIdentity().getNodeId(), findIdentity().getNodeId(), null,
                externalIds.toString()));
        treeGrid.deselectAll();
        onRefresh();
    }

    private static void onAllowCancelled(ConfirmDialog.CancelEvent event) {
    }

    private void onAllowConfirmed(ConfirmDialog.ConfirmEvent event) {
            // Nothing is opened, logged or refreshed when the license check fails.
            if ( checkLicenseForMoreNodes() ) {
                IRegistrationService registrationService = controller.getSymmetricEngine().getRegistrationService();
                StringBuilder externalIds = new StringBuilder();
                for ( RegistrationRequest request : getSelectedRegistrationRequests() ) {
                    registrationService.openRegistration( request.getNodeGroupId(), request.getExternalId(),
                            request.getHostName(), request.getIpAddress() );
                    if ( externalIds.length() > 0 ) {
                        externalIds.append( "," );
                    }
                    externalIds.append( request.getExternalId() );
                }
                treeGrid.deselectAll();
                onRefresh();
                // Logged after the refresh, unlike the other actions.
                controller.getConsoleEventService()
                        .addEvent( new ConsoleEvent( controller.getConsoleUser().getUserId(), "Allow Registration",
                                findIdentity().getNodeId(), findIdentity().getNodeId(), null, externalIds.toString() ) );
            }
    }

    private static void onResetLoginsCancelled(ConfirmDialog.CancelEvent event) {
    }

    private void onResetLoginsConfirmed(ConfirmDialog.ConfirmEvent event) {
        // Items other than Node are skipped; only a data provider refresh follows, not a full
        // reload.
        for (Object item : getSelectedNodes()) {
            if (item instanceof Node) {
                controller.getSymmetricEngine().getNodeService().resetNodeFailedLogins(((Node) item).getNodeId());
            }
        }
        refreshDataProvider();
    }

    private static void onUninstallCancelled(ConfirmDialog.CancelEvent event) {
    }

    private void onUninstallConfirmed(ConfirmDialog.ConfirmEvent event) {
        Node identity = findIdentity();
        String userId = controller.getConsoleUser().getUserId();
        StringBuilder nodesBuilder = new StringBuilder();
        // The event lists only the child nodes; the selected nodes are not in the ID list.
        if (removeChildNodes != null) {
            for (Object removeNode : removeChildNodes) {
                if (nodesBuilder.length() > 0) {
                    nodesBuilder.append(",");
                }
                nodesBuilder.append(((Node) removeNode).getNodeId());
            }
        }
        // The event is recorded before any uninstall runs.
        controller.getConsoleEventService().addEvent(new ConsoleEvent(userId, "Uninstall Node",
                identity.getNodeId(), identity.getNodeId(), null, nodesBuilder.toString()));
        for (Node node : getSelectedNodes()) {
            uninstall(node);
            if (removeChildNodes != null) {
                for (Object removeNode : removeChildNodes) {
                    // Every entry in removeChildNodes must be a Node.
                    uninstall((Node) removeNode);
                }
            } else {
                onRefresh();
            }
        }
        // The session always ends after an uninstall, whether or not child nodes were removed.
        controller.logout();
    }

    private void onDeselectAllClick(ClickEvent event) {
        treeGrid.deselectAll();
    }

    private void onSelectAllClick(ClickEvent event) {
        List<Object> items = getAllItems();
        int itemCount = items.size();
        if (itemCount > 0) {
            selectionInProgress = true;
            for (int i = 0; i < itemCount; i++) {
                // Same pattern: every select but the last runs with the flag set.
                if (i == (itemCount - 1)) {
                    selectionInProgress = false;
                }
                treeGrid.select(items.get(i));
            }
        }
    }

    private void onCollapse(CollapseEvent event) {
        Iterator<?> iterator = event.getItems().iterator();
        if (iterator.hasNext()) {
            Object item = iterator.next();
            expandedItems.remove(item);
            userExpandedItems.remove(item);
            // Copied because removeItem changes the parent's child list while the loop runs.
            // get(0) relies on the item having at least one child.
            List<Object> children = new ArrayList<>(treeData.getChildren(item));
            int childCount = children.size();
            // Only node rows are counted, so collapsing a node split into ranges leaves nodeCount
            // unchanged.
            if (!(children.get(0) instanceof NodeGroup))
                nodeCount -= childCount;
            selectionInProgress = true;
            for (int i = 0; i < childCount; i++) {
                Object child = children.get(i);
                // Expanded descendants are collapsed first so they also leave the expanded sets
                // and shed their own children.
                if (expandedItems.contains(child) || userExpandedItems.contains(child)) {
                    treeGrid.collapse(child);
                }
                // Cleared right before the last deselect, so only the final selection event sees
                // the flag false.
                if (i == (childCount - 1)) {
                    selectionInProgress = false;
                }
                treeGrid.deselect(child);
                treeData.removeItem(child);
            }
            // A fresh placeholder is put back so the row stays expandable. For a range it equals
            // the one onExpand created.
            if (item instanceof Node) {
                treeData.addItem(item, new NodeGroup(((Node) item).getNodeId()));
            } else if (item instanceof NodeGroup) {
                NodeGroup group = (NodeGroup) item;
                treeData.addItem(item, new NodeGroup(group.getParentId(), group.getFirstIndex()));
            }
            refreshDataProvider();
        }
    }

    private void onExpand(ExpandEvent event) {
        Iterator<?> iterator = event.getItems().iterator();
        if (iterator.hasNext()) {
            Object item = iterator.next();
            int maxChildren = controller.getSymmetricEngine().getParameterService().getInt("node.screen.max.children.to.display");
            // Client expands are tracked apart from programmatic ones; collapse clears the item
            // from both sets.
            if (event.isFromClient()) {
                userExpandedItems.add(item);
            } else {
                expandedItems.add(item);
            }
            if (item instanceof Node) {
                List<Node> children = childMap.get(item);
                Object firstChild = treeData.getChildren(item).get(0);
                // Only a placeholder first child means the children are not loaded yet, so a
                // repeat expand changes nothing. childMap must hold an entry for every node item.
                if (!children.isEmpty() && firstChild instanceof NodeGroup && ((NodeGroup)firstChild).isEmpty()) {
                    Node node = (Node) item;
                    String id = node.getNodeId();
                    treeData.removeItem(firstChild);
                    // Paging is off when the parameter is 0 or negative. Example: 250 children
                    // with a maximum of 100 gives ranges 0-99, 100-199 and 200-249, each with its
                    // own placeholder.
                    if (maxChildren > 0 && children.size() > maxChildren) {
                        // Too many children: split them into ranges of at most maxChildren
                        for (int i = 0; i < children.size(); i = i + maxChildren) {
                            int lastIndex = Math.min(i + maxChildren - 1, children.size() - 1);
                            NodeGroup group = new NodeGroup(id, i, lastIndex, children.get(i).getNodeId(),
                                    children.get(lastIndex).getNodeId());
                            treeData.addItem(node, group);
                            treeData.addItem(group, new NodeGroup(id, i));
                            usingNodeGroups = true;
                        }
                    } else {
                        for (Node child : children) {
                            // Skips the node itself and lists only children created at this node.
                            if (!node.equals(child) && node.getNodeId().equals(child.getCreatedAtNodeId())) {
                                treeData.addItem(node, child);
                                // A placeholder is added only when the child has children of its
                                // own, so only those rows show an expand toggle.
                                if (!childMap.get(child).isEmpty()) {
                                    treeData.addItem(child, new NodeGroup(child.getNodeId()));
                                }
                                nodeCount++;
                            }
                        }
                    }
                    refreshDataProvider();
                }
            } else if (item instanceof NodeGroup) {
                Object firstChild = treeData.getChildren(item).get(0);
                if (firstChild instanceof NodeGroup) {
                    // A selected range passes its selection to the children it reveals. The flag
                    // stays set for the whole batch and is cleared after it.
                    boolean selected = treeGrid.getSelectedItems().contains(item);
                    if (selected) {
                        selectionInProgress = true;
                    }
                    NodeGroup group = (NodeGroup) item;
                    // Range indexes point into the parent's childMap list, so that list must keep
                    // the order it had when the ranges were built.
                    List<Node> children = childMap.get(treeData.getParent(item));
                    int firstIndex = group.getFirstIndex();
                    treeData.removeItem(firstChild);
                    for (int i = firstIndex; i <= group.getLastIndex(); i++) {
                        Node child = children.get(i);
                        treeData.addItem(item, child);
                        if (!childMap.get(child).isEmpty()) {
                            treeData.addItem(child, new NodeGroup(child.getNodeId()));
                        }
                        if (selected) {
                            treeGrid.select(child);
                        }
                        nodeCount++;
                    }
                    if (selected) {
                        selectionInProgress = false;
                    }
                    refreshDataProvider();
                }
            }
        }
    }

    private void onItemClickSelect(ItemClickEvent<Object> event) {
        // Clicks with no column are ignored; otherwise the clicked row replaces the whole
        // selection.
        if (event.getItem() != null && event.getColumn() != null) {
            treeGrid.deselectAll();
            treeGrid.select(event.getItem());
        }
    }

    // Copies the sync URL to the browser clipboard
    private static void onCopySyncUrlClick(String syncUrl, ClickEvent event) {
        // The URL is passed as $0, not joined into the script, so the browser receives it as a
        // string value. execCommand("copy") copies the current selection, hence the temporary
        // selected textarea.
        UI.getCurrent().getPage().executeJs(
                "const textarea = document.createElement(\"textarea\");"
                        + "textarea.value = $0;"
                        + "document.body.appendChild(textarea);"
                        + "textarea.select();"
                        + "document.execCommand(\"copy\");"
                        + "document.body.removeChild(textarea);",
                syncUrl
        );
    }

    private void onShowRequestClick(RegistrationRequest request, ClickEvent event) {
        RegistrationRequestDialog registrationRequestDialog = new RegistrationRequestDialog(request);
        registrationRequestDialog.open();
    }

    private void onItemDoubleClick(ItemClickEvent event) {
        if (event.getClickCount() == 2) {
            if (event.getItem() instanceof Node) {
                NodeHostDialog window = new NodeHostDialog(((Node)event.getItem()));
                window.open();
            } else if (event.getItem() instanceof RegistrationRequest) {
                RegistrationRequestDialog registrationRequestDialog = new RegistrationRequestDialog((RegistrationRequest)event.getItem());
                registrationRequestDialog.open();
            }
        }
    }

    private void onFilterChanged(AbstractField.ComponentValueChangeEvent event) {
        // The field value must be a String; the tree reloads on each change.
        filterCriteria = (String) event.getValue();
        onRefresh();
    }

    private void onTerminalClick(ClickEvent event) {
        // Requires at least one selected node; only the first is used.
        Node targetNode = getSelectedNodes().iterator().next();
        RemoteNodeTerminalScreen terminal = new RemoteNodeTerminalScreen(controller, null, targetNode.getNodeId());
        terminal.open();
    }

    private void onRefreshClick(ClickEvent event) {
        onRefresh();
    }

    private void onLoadDataClick(ClickEvent event) {
        Node identity = findIdentity();
        List<Node> targetNodes = new ArrayList<>();
        for (Object o : getSelectedNodes()) {
            Node n = (Node) o;
            // The local identity node is never a load target.
            if (!n.equals(identity)) {
                targetNodes.add(n);
            }
        }
        LoadDataWizard wizard = new LoadDataWizard(controller, null, identity.getNodeId(), targetNodes, false);
        controller.setLoadDataWizard(wizard);
        wizard.open();
    }

    private void onConnectDatabaseClick(ClickEvent event) {
        if ( checkLicenseForMoreNodes() ) {
            WizardContext context = new WizardContext();
            context.setNodeScreen(this);
            ConnectDatabaseWizard wizard = new ConnectDatabaseWizard(controller, context, false, false);
            wizard.open();
        }
    }

    private void onExportClick(ClickEvent event) {
        String nodeId = controller.getSymmetricEngine().getNodeId();
        controller.getConsoleEventService().addEvent(new ConsoleEvent(
                controller.getConsoleUser().getUserId(), "Export Nodes", nodeId, nodeId, null, null));
    }

    private void onRefreshButtonClick(ClickEvent event) {
        onRefresh();
    }

    /**
     * Tree row that is not a node. With lastIndex -1 it is a placeholder child that keeps its
     * parent expandable until the real children are loaded on expand; otherwise it is a range
     * holding the parent's children from firstIndex to lastIndex.
     */
    class NodeGroup {
        private String parentId;
        private int firstIndex;
        private int lastIndex;
        private String firstChildId;
        private String lastChildId;

        public NodeGroup(String parentId) {
            this.parentId = parentId;
            // Both indexes -1 marks a placeholder under a node; isEmpty is true.
            lastIndex = -1;
            firstIndex = -1;
        }

        public NodeGroup(String parentId, int firstIndex) {
            this.parentId = parentId;
            this.firstIndex = firstIndex;
            // Placeholder under a range; its firstIndex keeps it distinct from the placeholders of
            // sibling ranges.
            lastIndex = -1;
        }

        public NodeGroup(String parentId, int firstIndex, int lastIndex, String firstChildId, String lastChildId) {
            this.parentId = parentId;
            this.firstIndex = firstIndex;
            this.lastIndex = lastIndex;
            this.firstChildId = firstChildId;
            this.lastChildId = lastChildId;
        }

        public String getParentId() {
            return parentId;
        }

        public int getFirstIndex() {
            return firstIndex;
        }

        public int getLastIndex() {
            return lastIndex;
        }

        public String getFirstChildId() {
            return firstChildId;
        }

        public String getLastChildId() {
            return lastChildId;
        }

        /**
         * True for both placeholder forms, whatever firstIndex holds.
         */
        public boolean isEmpty() {
            return lastIndex == -1;
        }

        /**
         * Built from the same fields as equals; firstChildId and lastChildId are left out, so they
         * never affect identity in TreeData.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getEnclosingInstance().hashCode();
            result = prime * result + firstIndex;
            result = prime * result + ((parentId == null) ? 0 : parentId.hashCode());
            result = prime * result + lastIndex;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            NodesPanel.NodeGroup other = (NodesPanel.NodeGroup) obj;
            // Groups from different panels are never equal, even with matching fields.
            if (!getEnclosingInstance().equals(other.getEnclosingInstance()))
                return false;
            if (firstIndex != other.firstIndex)
                return false;
            if (parentId == null) {
                if (other.parentId != null)
                    return false;
            } else if (!parentId.equals(other.parentId))
                return false;
            // A range and the placeholder beneath it share parentId and firstIndex; only lastIndex
            // (-1 for the placeholder) keeps them distinct tree items.
            if (lastIndex != other.lastIndex)
                return false;
            return true;
        }

        private NodesPanel getEnclosingInstance() {
            return NodesPanel.this;
        }
    }
}
