package com.norsator.symmetric.console.ui.screen.manage;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.data.provider.hierarchy.TreeData;
import com.vaadin.flow.data.selection.SelectionEvent;
import com.vaadin.flow.data.selection.SelectionListener;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.symmetric.model.RegistrationRequest;
import org.norsator.symmetric.service.INodeService;

/**
 * Panel showing nodes in a tree grid, optionally grouped under NodeGroup rows, plus registration
 * requests. Each selection change recomputes which menu items and buttons are enabled and which
 * carry a "no privileges" tooltip.
 */
public class NodesPanel extends UIVerticalLayout implements IView, ITitled, ComponentEventListener<ClickEvent<MenuItem>>,
        SelectionListener<Grid<Object>, Object> {

    private TreeGrid<Object> treeGrid;

    private TreeData<Object> treeData = new TreeData<Object>();

    private Set<String> nodeIdsInError = new HashSet<String>();

    private Set<String> nodesPaused = new HashSet<String>();

    /**
     * Selection as of the previous event, with group children included. Only updated when node
     * groups are in use, where it is how a just-deselected group is detected.
     */
    private Set<Object> selectedItems = new HashSet<Object>();

    private Map<Node, List<Node>> childMap;

    private boolean usingNodeGroups;

    /**
     * True while this class selects or deselects grid rows itself, so the selection events that
     * fires are ignored instead of re-entering the whole recompute.
     */
    private boolean selectionInProgress;

    private Map<String, NodeSecurity> nodeSecurities = null;

    private List<NodeGroupLink> links;

    private MenuItem controlMenu, controlStartMenu, controlUninstallMenu, controlStopMenu, controlPauseResumeMenu,
            controlUnlockMenu, controlTogglePriorityMenu;

    private MenuItem sendMenu, sendSend, sendSQL, sendBSH, sendSchema, sendConfiguration, sendCert;

    private MenuItem registerAllowMenu, registerRejectMenu, registerReopenMenu, registerUnregisterMenu;

    private MenuItem testMenu, testConnectionMenu, testDatabaseMenu;

    private Button terminalButton;

    private Button loadDataButton;

    /**
     * Each hidden flag gates every touch of its menu item below, so a hidden item is never
     * enabled, disabled or given a tooltip.
     */
    private boolean testConnectionHidden, testDatabaseHidden, regAllowRejectHidden, regReopenHidden, regUnregisterHidden,
            controlStopStartHidden, controlPauseResumeHidden, controlUninstallHidden, controlUnlockHidden,
            controlTogglePriorityHidden, sendSqlHidden, sendBshHidden, sendSchemaHidden, sendConfigHidden,
            sendCertHidden;

    @Override
    public void selectionChange(SelectionEvent<Grid<Object>, Object> event) {
        // A nested event raised by this method's own select/deselect calls does nothing; the outer
        // call finishes the work with the full item set.
        if (!selectionInProgress) {
            ISymmetricEngine engine = controller.getSymmetricEngine();
            Node identity = findIdentity();
            // Copied so that adding group children below does not change the grid's own selection
            // set.
            Set<Object> items = new HashSet<Object>(treeGrid.getSelectedItems());

            if (usingNodeGroups) {
                /*
                 * When an expanded Node Group has just been deselected,
                 * deselect the child nodes of its parent as well
                 */
                for (Object item : getAllItems()) {
                    if (item instanceof NodeGroup && selectedItems.contains(item) && !items.contains(item)) {
                        if (treeGrid.isExpanded(item)) {
                            // A group's parent in the tree is a Node, and childMap holds that
                            // node's child nodes; all of them are deselected along with the group.
                            List<Node> children = childMap.get((Node) treeData.getParent(item));
                            if (children != null) {
                                // Guard the programmatic deselects so their events return at once.
                                selectionInProgress = true;
                                for (Node child : children) {
                                    treeGrid.deselect(child);
                                    items.remove(child);
                                }
                                selectionInProgress = false;
                            }
                        }
                    }
                }

                /*
                 * When you have a Node Group in the list of selected items,
                 * also select its children
                 */
                Set<Object> itemsToAdd = new HashSet<Object>();
                for (Object item : items) {
                    if (item instanceof NodeGroup) {
                        List<Object> children = treeData.getChildren(item);
                        if (children != null) {
                            // Rows under a collapsed group are only selected in the grid when
                            // expanded, but they are added to items either way, so the capability
                            // checks below still cover them.
                            if (treeGrid.isExpanded(item)) {
                                selectionInProgress = true;
                                for (Object child : children) {
                                    treeGrid.select(child);
                                }
                                selectionInProgress = false;
                            }
                            itemsToAdd.addAll(children);
                        }
                    }
                }
                items.addAll(itemsToAdd);
                // Kept for the next event, to compare against and find groups that were
                // deselected.
                selectedItems = items;
            }

            // Every capability starts true and is only narrowed per item, so one item lacking a
            // capability disables it for the whole selection. With nothing selected these stay
            // true, which is why the empty-selection block further down exists.
            boolean canLoadData = true;
            boolean canControl = true, canControlStart = true, canControlStop = true, canControlUnlock = true, canControlUninstall = true,
                    canControlTogglePriority = true, canControlPauseResume = true;
            boolean canSend = true, canSendCert = engine.getSecurityService().supportsExportCertificate();
            boolean canRegister = true, canRegisterAllow = true, canRegisterReject = true, canRegisterReopen = true, canRegisterUnregister = true;
            boolean canPing = true, canTestDatabase = true;
            boolean includesRegistrationNode = false;
            for (Object item : items) {
                if (item instanceof Node) {
                    Node node = (Node) item;
                    // Reopen is not offered for the node this identity was registered through.
                    if (identity != null && StringUtils.equals(identity.getCreatedAtNodeId(), node.getNodeId())) {
                        canRegisterReopen = false;
                    }

                    boolean isMe = node.equals(identity);
                    INodeService nodeService = engine.getNodeService();
                    // A node whose group appears on neither side of any group link cannot be
                    // pinged or sent to.
                    boolean isNodeMissingGroupLink = true;
                    for (NodeGroupLink link : links) {
                        if (link.getSourceNodeGroupId().equals(node.getNodeGroupId())
                                || link.getTargetNodeGroupId().equals(node.getNodeGroupId())) {
                            isNodeMissingGroupLink = false;
                        }
                    }

                    // Load data needs sync enabled and a security entry for every selected node;
                    // nodeSecurities must be filled before any selection event.
                    canLoadData &= node.isSyncEnabled() && nodeSecurities.get(node.getNodeId()) != null;
                    // Once start, stop, register and uninstall are all false, the engine lookup is
                    // skipped for the remaining nodes.
                    if (canControlStart || canControlStop || canRegister || canControlUninstall) {
                        ISymmetricEngine nodeEngine = getNodeEngine(node);
                        canControlUninstall &= nodeEngine != null;
                        canControlPauseResume &= nodeEngine != null;
                        canControlStart &= nodeEngine != null && !nodeEngine.isStarted();
                        canControlStop &= nodeEngine != null && nodeEngine.isStarted();
                        // Selecting a node whose engine is the registration server turns off the
                        // whole register menu.
                        if (nodeEngine != null && nodeEngine.getNodeService().isRegistrationServer()) {
                            canRegister = false;
                        }
                        canTestDatabase &= nodeEngine != null;
                    }
                    // Unlock stays on only if every selected node has the status "Locked Out".
                    if (!getNodeStatus(node, nodeSecurities.get(node.getNodeId()), identity, nodeIdsInError, nodesPaused)
                            .equals("Locked Out")) {
                        canControlUnlock = false;
                    }
                    // Allow and reject only apply to registration requests, so any Node in the
                    // selection turns them off.
                    canRegisterAllow = false;
                    canRegisterReject = false;

                    if (isMe) {
                        canSend = false;
                        canControlTogglePriority = false;
                    }

                    // A node with a blank id or no group link turns off ping, send and reopen, and
                    // turns unregister and register back on, overriding what earlier items set.
                    if (StringUtils.isBlank(node.getNodeId()) || isNodeMissingGroupLink) {
                        canPing = false;
                        canSend = false;
                        canRegisterReopen = false;
                        canRegisterUnregister = true;
                        canRegister = true;
                    }

                    // The certificate check runs per node only while it can still succeed; after
                    // the first node that fails, later nodes are not checked.
                    if (canSend && canSendCert) {
                        canSendCert = canSendCertToNode(identity, node);
                    }

                    // Marks that the selection holds this engine's own identity node while it is
                    // the registration server; this suppresses the register tooltips further down.
                    if (node.getNodeId().equals(nodeService.findIdentityNodeId()) && nodeService.isRegistrationServer()) {
                        includesRegistrationNode = true;
                    }

                } else if (item instanceof RegistrationRequest) {
                    canLoadData = false;
                    canRegisterAllow = false;

                    String requestNodeGroupId = ((RegistrationRequest) item).getNodeGroupId();
                    // With automatic group-link creation on, any request can be allowed. Otherwise
                    // a link between the identity's group and the request's group is needed, in
                    // either direction. identity is dereferenced here, so it must exist when
                    // requests are shown.
                    if (engine.getParameterService().is("registration.auto.create.group.link")) {
                        canRegisterAllow = true;
                    } else {
                        for (NodeGroupLink link : links) {
                            if (link.getSourceNodeGroupId().equals(identity.getNodeGroupId())
                                    && link.getTargetNodeGroupId().equals(requestNodeGroupId)
                                    || (link.getTargetNodeGroupId().equals(identity.getNodeGroupId())
                                            && link.getSourceNodeGroupId().equals(requestNodeGroupId))) {
                                canRegisterAllow = true;
                            }
                        }
                    }

                    // A request already in status RJ cannot be rejected again.
                    if (((RegistrationRequest) item).getStatus().equals(RegistrationRequest.RegistrationStatus.RJ)) {
                        canRegisterReject = false;
                    }
                    canPing = false;
                    canControl = false;
                    canControlUnlock = false;
                    canSend = false;
                    canRegisterReopen = false;
                    canRegisterUnregister = false;
                }
            }
            // A selection that can be unlocked keeps the control menu available.
            canControl |= canControlUnlock;

            // With nothing selected the per-item flags were never narrowed, so the top-level menus
            // are turned off here.
            if (items.size() == 0) {
                canPing = false;
                canRegister = false;
                canSend = false;
                canControl = false;
            }

            ConsoleUser user = controller.getConsoleUser();
            String role = user.getRole();
            // Privilege checks come after the selection checks and can only narrow them further.
            // Each of these checks a write privilege except pause/resume, which checks a read
            // privilege.
            canLoadData &= controller.getConsoleUser().hasPrivilegeWrite("Load Data");
            if (!user.hasPrivilegeWrite("Start/Stop Node")) {
                canControlStop = false;
                canControlStart = false;
            }
            if (!user.hasPrivilegeRead("Pause/Resume Node")) {
                canControlPauseResume = false;
            }
            canControlUnlock &= user.hasPrivilegeWrite("Unlock Node");
            canRegisterAllow &= user.hasPrivilegeWrite("Allow/Reject Registration");
            canRegisterReject &= user.hasPrivilegeWrite("Allow/Reject Registration");
            canRegisterReopen &= user.hasPrivilegeWrite("Reopen Registration");
            canRegisterUnregister &= user.hasPrivilegeWrite("Unregister Node");
            // Test database also needs canControl, so any registration request in the selection
            // turns it off.
            canTestDatabase &= canControl && user.hasPrivilegeWrite("Test Database");
            canControlUninstall &= user.hasPrivilegeWrite("Uninstall Node");
            canControlTogglePriority &= user.hasPrivilegeWrite("Toggle Node's Priority");

            // The load data and terminal buttons may be absent and are skipped when null.
            if (loadDataButton != null) {
                if (canLoadData && user.hasPrivilegeWrite("Load Data")) {
                    loadDataButton.setEnabled(true);
                } else {
                    loadDataButton.setEnabled(false);
                    if (!user.hasPrivilegeWrite("Load Data")) {
                        loadDataButton.getElement().setAttribute("title",
                                String.format("Your role '%s' does not have the privileges needed for this action.", role));
                    }
                }
            }

            if (!controlStopStartHidden) {
                controlStartMenu.setEnabled(canControlStart);
                controlStopMenu.setEnabled(canControlStop);
            }
            if (!controlPauseResumeHidden) {
                controlPauseResumeMenu.setEnabled(canControlPauseResume);
            }
            if (!controlUnlockHidden) {
                controlUnlockMenu.setEnabled(canControlUnlock);
            }
            if (!controlUninstallHidden) {
                controlUninstallMenu.setEnabled(canControlUninstall);
            }
            if (!controlTogglePriorityHidden) {
                controlTogglePriorityMenu.setEnabled(canControlTogglePriority);
            }
            if (!regAllowRejectHidden) {
                // Registration items need canRegister as well as their own flag.
                registerAllowMenu.setEnabled(canRegister && canRegisterAllow);
                registerRejectMenu.setEnabled(canRegister && canRegisterReject);
            }
            if (!regReopenHidden) {
                registerReopenMenu.setEnabled(canRegister && canRegisterReopen);
            }
            if (!regUnregisterHidden) {
                registerUnregisterMenu.setEnabled(canRegister && canRegisterUnregister);
            }

            if (!testConnectionHidden) {
                testConnectionMenu.setEnabled(canPing && user.hasPrivilegeWrite("Test Connection"));
            }
            if (!testDatabaseHidden) {
                testDatabaseMenu.setEnabled(canTestDatabase);
            }

            if (!sendSqlHidden) {
                sendSQL.setEnabled(user.hasPrivilegeWrite("Send SQL Scripts"));
            }
            if (!sendBshHidden) {
                sendBSH.setEnabled(user.hasPrivilegeWrite("Send BSH Scripts"));
            }
            if (!sendSchemaHidden) {
                sendSchema.setEnabled(user.hasPrivilegeWrite("Table Schema"));
            }
            if (!sendConfigHidden) {
                sendConfiguration.setEnabled(user.hasPrivilegeWrite("Configuration"));
            }
            if (!sendCertHidden) {
                sendCert.setEnabled(canSendCert && user.hasPrivilegeWrite("Send CA Certificate"));
            }

            // Must run after the sub-items are set, since it reads their enabled state. It is on
            // if any visible send sub-item is enabled.
            sendSend.setEnabled((!sendSqlHidden && sendSQL.isEnabled()) || (!sendBshHidden && sendBSH.isEnabled())
                    || (!sendSchemaHidden && sendSchema.isEnabled()) || (!sendConfigHidden && sendConfiguration.isEnabled())
                    || (!sendCertHidden && sendCert.isEnabled()));

            // Clear all tooltips first so none from the previous selection remain; the blocks
            // below set a tooltip again only where a privilege is missing.
            if (!controlStopStartHidden) {
                controlStartMenu.getElement().removeAttribute("title");
                controlStopMenu.getElement().removeAttribute("title");
            }
            if (!controlPauseResumeHidden) {
                controlPauseResumeMenu.getElement().removeAttribute("title");
            }
            if (!controlUninstallHidden) {
                controlUninstallMenu.getElement().removeAttribute("title");
            }
            if (!controlUnlockHidden) {
                controlUnlockMenu.getElement().removeAttribute("title");
            }
            controlMenu.getElement().removeAttribute("title");
            if (!regAllowRejectHidden) {
                registerAllowMenu.getElement().removeAttribute("title");
                registerRejectMenu.getElement().removeAttribute("title");
            }
            if (!regReopenHidden) {
                registerReopenMenu.getElement().removeAttribute("title");
            }
            if (!regUnregisterHidden ) {
                registerUnregisterMenu.getElement().removeAttribute("title");
            }
            if (!sendSqlHidden) {
                sendSQL.getElement().removeAttribute("title");
            }
            if (!sendBshHidden) {
                sendBSH.getElement().removeAttribute("title");
            }
            if (!sendSchemaHidden) {
                sendSchema.getElement().removeAttribute("title");
            }
            if (!sendConfigHidden) {
                sendConfiguration.getElement().removeAttribute("title");
            }
            if (!sendCertHidden) {
                sendCert.getElement().removeAttribute("title");
            }
            sendMenu.getElement().removeAttribute("title");
            testMenu.getElement().removeAttribute("title");
            if (!testConnectionHidden) {
                testConnectionMenu.getElement().removeAttribute("title");
            }
            if (!testDatabaseHidden) {
                testDatabaseMenu.getElement().removeAttribute("title");
            }
            if (terminalButton != null) {
                terminalButton.getElement().removeAttribute("title");
            }
            // The control menu is enabled only if at least one of its actions is possible.
            // Uninstall is read from the menu item because its flag is not shown when the item is
            // hidden.
            if (canControl && (canControlStart || canControlStop || (!controlUninstallHidden && controlUninstallMenu.isEnabled())
                    || canControlUnlock || canControlTogglePriority)) {
                controlMenu.setEnabled(true);
                if (!controlStopStartHidden && !user.hasPrivilegeWrite("Start/Stop Node")) {
                    controlStartMenu.getElement().setAttribute("title",
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                    controlStopMenu.getElement().setAttribute("title",
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
                if (!controlUninstallHidden && !controlUninstallMenu.isEnabled()) {
                    controlUninstallMenu.getElement().setAttribute("title",
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
                if (!canControlUnlock) {

                    // Holding the unlock privilege means the status rule is what blocked unlock,
                    // so that reason is shown instead of the role message.
                    if (!controlUnlockHidden && user.hasPrivilegeWrite("Unlock Node")) {
                        controlUnlockMenu.getElement()
                                .setAttribute("title", controller.getMessage("The selected nodes must all have a status of \"Locked Out\""));
                    } else if (!controlUnlockHidden) {
                        controlUnlockMenu.getElement().setAttribute("title",
                                String.format("Your role '%s' does not have the privileges needed for this action.", role));
                    }
                }
            } else {
                controlMenu.setEnabled(false);
                // The selection allows control but every action was removed, so the menu gets the
                // role tooltip.
                if (canControl) {
                    controlMenu.getElement().setAttribute("title",
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
            }
            // Role tooltips for registration are set only when the register menu applies to the
            // selection.
            if (canRegister && !includesRegistrationNode
                    && (canRegisterAllow || canRegisterReject || canRegisterReopen || canRegisterUnregister)) {
                if (!regAllowRejectHidden && !user.hasPrivilegeWrite("Allow/Reject Registration")) {
                    registerAllowMenu.getElement().setAttribute("title",
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                    registerRejectMenu.getElement().setAttribute("title",
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
                if (!regReopenHidden && !user.hasPrivilegeWrite("Reopen Registration")) {
                    registerReopenMenu.getElement().setAttribute("title",
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
                if (!regUnregisterHidden && !user.hasPrivilegeWrite("Unregister Node")) {
                    registerUnregisterMenu.getElement().setAttribute("title",
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
            }
            if (canSend && (sendSend.isEnabled() || (!sendSqlHidden && sendSQL.isEnabled()) || (!sendBshHidden && sendBSH.isEnabled())
                    || (!sendSchemaHidden && sendSchema.isEnabled()) || (!sendConfigHidden && sendConfiguration.isEnabled())
                    || (!sendCertHidden && sendCert.isEnabled()))) {
                sendMenu.setEnabled(true);
                if (!sendSend.isEnabled()) {
                    sendSend.getElement().setAttribute("title",
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
                if (!sendSqlHidden && !sendSQL.isEnabled()) {
                    sendSQL.getElement().setAttribute("title",
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
                if (!sendBshHidden && !sendBSH.isEnabled()) {
                    sendBSH.getElement().setAttribute("title",
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
                if (!sendSchemaHidden && !sendSchema.isEnabled()) {
                    sendSchema.getElement().setAttribute("title",
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
                if (!sendConfigHidden && !sendConfiguration.isEnabled()) {
                    sendConfiguration.getElement().setAttribute("title",
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
                // The certificate tooltip is set only when the certificate could otherwise be
                // sent, so a missing privilege is the only reason it is off.
                if (!sendCertHidden && !sendCert.isEnabled() && canSendCert) {
                    sendCert.getElement().setAttribute("title",
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
            } else {
                sendMenu.setEnabled(false);
                if (canSend) {
                    sendMenu.getElement().setAttribute("title",
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
            }

            // The test menu is disabled only when both of its items are hidden.
            if (testConnectionHidden && testDatabaseHidden) {
                testMenu.setEnabled(false);
                if (!user.hasPrivilegeWrite("Test Connection") && !user.hasPrivilegeWrite("Test Database")) {
                    testMenu.getElement().setAttribute("title",
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
            } else {
                testMenu.setEnabled(true);
                // else-if: at most one test item gets a tooltip per selection change.
                if (!testConnectionHidden && !user.hasPrivilegeWrite("Test Connection")) {
                    testConnectionMenu.getElement().setAttribute("title",
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                } else if (!testDatabaseHidden && !user.hasPrivilegeWrite("Test Database")) {
                    testDatabaseMenu.getElement().setAttribute("title",
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
            }

            if (terminalButton != null) {
                // The terminal follows the send rules, so it is off for the identity node, for
                // unlinked nodes and for requests.
                if (canSend && user.hasPrivilegeWrite("Terminal")) {
                    terminalButton.setEnabled(true);
                } else {
                    terminalButton.setEnabled(false);
                    if (!user.hasPrivilegeWrite("Terminal")) {
                        terminalButton.getElement().setAttribute("title",
                                String.format("Your role '%s' does not have the privileges needed for this action.", role));
                    }
                }
            }
        }
    }
}
