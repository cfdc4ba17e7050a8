package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.data.provider.hierarchy.TreeData;
import com.vaadin.flow.data.provider.hierarchy.TreeDataProvider;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.function.ValueProvider;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.symmetric.model.RegistrationRequest;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class NodesPanel extends UIVerticalLayout implements IView, ITitled,
		ComponentEventListener<ClickEvent<MenuItem>>,
		SelectionListener<Grid<Object>, Object> {
    private TreeGrid<Object> treeGrid;
    private TreeData<Object> treeData = new TreeData<>();
	private List<Node> allNodes;
	private Map<String, Date> heartbeats;
	private Set<String> nodeIdsInError = new HashSet<>();
	private Set<String> nodesPaused = new HashSet<>();
    private Set<Node> filteredNodes;
    private Set<RegistrationRequest> requestsInError = new HashSet<>();
	private Set<Object> selectedItems = new HashSet<>();
	private Set<Object> expandedItems;
	private Set<Object> userExpandedItems;
	private Map<Node, List<Node>> childMap;
	private Map<Grid.Column<Object>, ValueProvider<Object, ?>> valueProviderMap;
	private Span numberOfNodesSpan;
	private int nodeCount;
    private boolean selectionInProgress;
    private String filterCriteria = null;
    private List<String> offlineNodes = null;
    private Map<String, NodeSecurity> nodeSecurities = null;
    private String[] whitelist = null; 
    private Span offlineMessage;
    private List<NodeGroupLink> links;
    private MenuItem registerShowRejectedMenu;
    private Span caption;
    private Button selectAllLink;
    
	/**
	 * Returns null when the user has neither read nor write privilege, so callers must check for
	 * null before using the item.
	 */
	private MenuItem setSubMenus(SubMenu changeSubMenu, String privilegeId, String text) {
		boolean isHidden = !controller.getConsoleUser().hasPrivilegeWrite(privilegeId)
				&& !controller.getConsoleUser().hasPrivilegeRead(privilegeId);
		MenuItem menuItem;
		if (isHidden) {
			menuItem = null;
		} else {
			menuItem = changeSubMenu.addItem(text, this);
		}
		return menuItem;
	}

	protected int getMinutesWithNoHeartbeatBeforeConsideredOffline() {
	    IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
	    // Defaults to 1440 minutes, which is 24 hours without a heartbeat.
	    return parameterService.getInt("console.report.as.offline.minutes", 1440);
    }
	
	@Override
	public String getTitleKey() {
		return "Manage Nodes";
	}
	
	/**
	 * The order of checks matters because the first match wins. A lockout outranks every other
	 * state, and a threshold of 0 or less turns lockout off.
	 */
	protected String getNodeStatus(Node node, NodeSecurity security, Node identity, Set<String> nodesInError, Set<String> nodesPaused) {
		int maxFailedAttempts = controller.getSymmetricEngine().getParameterService()
				.getInt("node.password.failed.attempts");
		if (maxFailedAttempts > 0 && security != null && security.getFailedLogins() >= maxFailedAttempts) {
			return "Locked Out";
		} else if (node.equals(identity) && StringUtils.isBlank(node.getNodeId())) {
			return "Unregistered";
		} else if (security == null && !controller.getSymmetricEngine().getNodeService().isRegistrationServer()) {
			return "Missing Node Security";
		} else if (nodesInError.contains(node.getNodeId())) {
			return "Batch Error";
		} else if (security != null && !security.hasRegistered()) {
			// Only nodes that have not yet registered reach the registration-window checks:
			// Scheduled before the window, Closed after it.
			if (security.getRegistrationNotBefore() != null
					&& new Date().before(security.getRegistrationNotBefore())) {
				return "Scheduled";
			} else if (security.getRegistrationNotAfter() != null
					&& new Date().after(security.getRegistrationNotAfter())) {
				return "Closed";
			} else if (security.isRegistrationEnabled()
					&& security.getRegistrationTime() != null) {
                if (requestsInError.stream()
                        .anyMatch(r -> r.getNodeGroupId().equals(node.getNodeGroupId())
                                && r.getExternalId().equals(node.getExternalId()))) {
                    return "Registration Error";
                } else {
                    return "Registration Pending";
                }
			} else {
				return "Open";
			}
		} else if (!node.isSyncEnabled()) {
			return "Not Enabled";
		} else if (offlineNodes.contains(node.getNodeId())) {
			return "Offline";
		} else if (nodesPaused.contains(node.getNodeId())) {
			return "Paused";
		} else {
			// A node served by one of the local engines reports that engine's start state before
			// falling back to Registered.
			Collection<ISymmetricEngine> engines = controller.getSymmetricEngines();
			for (ISymmetricEngine engine : engines) {
				if (node.getNodeId().equals(engine.getNodeService().findIdentityNodeId())) {
					if (engine.isStarting()) {
						return "Starting";
					} else if (!engine.isStarted()) {
						return "Stopped";
					}
				}
			}
			return "Registered";
		}
	}

	/**
	 * When this engine has no identity yet, a placeholder is built from parameters with a blank
	 * node id. getNodeStatus reports that as Unregistered.
	 */
	protected Node findIdentity() {
		Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
		if (identity == null) {
			IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
			identity = new Node("", parameterService.getNodeGroupId());
			identity.setSyncUrl(parameterService.getSyncUrl());
			identity.setExternalId(parameterService.getExternalId());
		}
		return identity;
	}
	
    @Override
    public void onRefresh(Object... params) {
        // Nothing is refreshed while no engine is available.
        if (controller.getSymmetricEngine() != null) {
    		links = controller.getSymmetricEngine().getConfigurationService().getNodeGroupLinks(false);
    		final int minutesBeforeNodeIsOffline = getMinutesWithNoHeartbeatBeforeConsideredOffline();
    		offlineMessage.setText(
    				controller.getMessage(
    						"A node is considered offline if it has not checked in within the past %s minutes.  This value can be changed by changing the %s parameter.",
    						minutesBeforeNodeIsOffline, "console.report.as.offline.minutes"));
    		INodeService nodeService = controller.getSymmetricEngine().getNodeService();
    		final Node identity = findIdentity();
    		caption.setText(controller.getMessage("The following are a list of nodes that communicate either directly or indirectly (through a tier) to %s.", identity.getNodeId()));
    		nodeSecurities = nodeService.findAllNodeSecurity(false);
    		heartbeats = controller.getSymmetricEngine().getNodeService().findLastHeartbeats();
    		whitelist = controller.getSymmetricEngine().getConcurrentConnectionManager().getWhiteList();
    		offlineNodes = nodeService.findOfflineNodeIds(minutesBeforeNodeIsOffline);
    		nodeIdsInError = new HashSet<>();
    		nodeIdsInError.addAll(controller.getSymmetricEngine().getOutgoingBatchService().getNodesInError());
    		nodeIdsInError.addAll(controller.getSymmetricEngine().getIncomingBatchService().getNodesInError());
    		nodesPaused = controller.getProConsoleService().getPausedNodes();
    		allNodes = nodeService.findAllNodes();
    		List<Node> allRootNodes = new ArrayList<>();
    		childMap = new HashMap<>();
    		// Each node's direct children are the other nodes whose created-at id is its own id. A
    		// node that names itself as creator is not counted as its own child.
    		for (Node parent : allNodes) {
    			List<Node> children = new ArrayList<>();
    			for (Node node : allNodes) {
    				if (!parent.getNodeId().equals(node.getNodeId())
    						&& parent.getNodeId().equals(node.getCreatedAtNodeId())) {
    					children.add(node);
    				}
    			}
    			Collections.sort(children);
    			childMap.put(parent, children);
                String grandparentId = parent.getCreatedAtNodeId();
                // A root is a node with no creator, or one that created itself.
                if (grandparentId == null || grandparentId.equals(parent.getNodeId())) {
        			allRootNodes.add(parent);
                }
    		}
            
    		// If no node qualifies as a root, nodes whose creator is absent from the list become
    		// roots instead. No node here has a null created-at id, because such a node would
    		// already be a root.
    		if (allRootNodes.isEmpty()) {
    			for (Node node : allNodes) {
	    			if (allNodes.stream()
	                        .noneMatch(parent -> node.getCreatedAtNodeId().equals(parent.getNodeId()))) {
	    				allRootNodes.add(node);
	    			}
    			}    			    			
    		}
            
            filteredNodes = new HashSet<>();
    		List<Node> filteredRootNodes = new ArrayList<>();
    		for (Node node : allRootNodes) {
    			if (filter(node)) {
    				filteredRootNodes.add(node);
    			}
    		}
            Collections.sort(filteredRootNodes);

            List<RegistrationRequest> requests = controller.getSymmetricEngine().getRegistrationService()
                    .getRegistrationRequests(true, registerShowRejectedMenu.isChecked());
    		treeData.clear();
    		expandedItems.clear();
            requestsInError.clear();
            Collection<Node> nodesWithOpenRegistration = nodeService.findNodesWithOpenRegistration();
            // A request that matches an existing open-registration node by group and external id
            // is not listed, because that node already stands for it.
            for (RegistrationRequest request : requests) {
                if (nodesWithOpenRegistration.stream()
                        .anyMatch(n -> n.getNodeGroupId().equals(request.getNodeGroupId())
                                && n.getExternalId().equals(request.getExternalId()))) {
                    // there's already a node with this group and external ID, so no need to show it in the list
                    if (RegistrationRequest.RegistrationStatus.ER.equals(request.getStatus())) {
                        // remembered so the existing node shows a registration error status
                        requestsInError.add(request);
                    }
                } else if (!treeData.contains(request)) {
                    treeData.addItem(null, request);
                }
            }
    		for (Node node : filteredRootNodes) {    		    
                treeData.addItem(null, node);
                if (!childMap.get(node).isEmpty()) {
                    // A node with children gets a single NodeGroup placeholder under it rather
                    // than its child nodes.
                    treeData.addItem(node, new NodeGroup(node.getNodeId())); 		
                }
    		}
    		// The selection is captured before the data provider is replaced, so it can be
    		// restored afterwards.
    		List<Object> selectedItems = treeGrid.getSelectedItems().stream().collect(Collectors.toList());
    		int itemCount = selectedItems.size();
    		treeGrid.setDataProvider(new TreeDataProvider<>(treeData));
    		// Only Node rows are counted. Registration requests and NodeGroup placeholders are
    		// excluded.
    		nodeCount = 0;
    		List<Object> items = getAllItems();
    		for (Object item : items) {
				if (item instanceof Node) {
					nodeCount++;
				}
    		}
    		numberOfNodesSpan.setText(controller.getMessage("Rows Returned") +": " + (nodeCount) + " of " + filteredNodes.size() + " nodes");
    		// The tree expands fully only while the node count stays within
    		// node.screen.max.children.to.display.
    		if (nodeCount <= controller.getSymmetricEngine().getParameterService().getInt("node.screen.max.children.to.display")) {
    			treeGrid.expand(items);
    		}
    		treeGrid.expand(controller.getSymmetricEngine().getNodeService().findIdentity());
    		selectAllLink.setEnabled(nodeCount <= 1000);
    		if (itemCount > 0) {
	    		selectionInProgress = true;
        		// selectionInProgress stays true until the last item is reselected. This lets the
        		// selection listener react once rather than for every restored item.
        		for (int i = 0; i < itemCount;i++) {
        			if (i == itemCount-1)
        				selectionInProgress = false;
        			((TreeGrid)treeGrid).select(selectedItems.get(i));
        		}
    		}
        }
    }

	private byte[] getExportData() {
		StringBuilder cellData = new StringBuilder();
		Iterator<Grid.Column<Object>> columnIterator = treeGrid.getColumns().iterator();
		while (columnIterator.hasNext()) {
			Grid.Column<Object> column = columnIterator.next();
			// The last grid column's key is left out of the header, and "Created At Node Id" takes
			// its place. Embedded quotes are doubled.
			String value = "\"" + column.getKey().replace("\"", "\"\"") + "\"";
			if (columnIterator.hasNext()) {
				cellData.append(value + ",");
			}
		}
		cellData.append("\"Created At Node Id\"\n");
		Iterator<Node> rowIterator = allNodes.iterator();
		while (rowIterator.hasNext()) {
			Node node = rowIterator.next();
			columnIterator = treeGrid.getColumns().iterator();
			while (columnIterator.hasNext()) {
				Grid.Column<Object> column = columnIterator.next();
				Object obj = valueProviderMap.get(column).apply(node);
				String value = "";
				// A null cell is written as an empty, unquoted field.
				if (obj != null) {
					value = "\"" + obj.toString().replace("\"", "\"\"") + "\"";
				}
				if (columnIterator.hasNext()) {
					cellData.append(value + ",");
				}
			}
			String value = node.getCreatedAtNodeId();
			if (value == null) {
				cellData.append("\"\"\n");
			} else {
				cellData.append("\"" + value.replace("\"", "\"\"")
						+ "\"\n");
			}
		}
		// The bytes use the platform default charset.
		return cellData.toString().getBytes();
	}

	/**
	 * This rebuilds the view from the existing treeData and re-queries only the paused nodes, then
	 * restores expansion and selection.
	 */
	protected void refreshDataProvider() {
		List<Object> selectedItems = treeGrid.getSelectedItems().stream().collect(Collectors.toList());
		int itemCount = selectedItems.size();
		nodesPaused = controller.getProConsoleService().getPausedNodes();
		treeGrid.setDataProvider(new TreeDataProvider<>(treeData));
		treeGrid.expand(expandedItems);
		treeGrid.expand(userExpandedItems);
		numberOfNodesSpan.setText(controller.getMessage("Rows Returned") +": " + (nodeCount) + " of " + filteredNodes.size() + " nodes");
		selectAllLink.setEnabled(nodeCount <= 1000);
		treeGrid.recalculateColumnWidths();
		if (itemCount > 0) {
    		selectionInProgress = true;
    		for (int i = 0; i < itemCount;i++) {
    			if (i == itemCount-1)
    				selectionInProgress = false;
    			((TreeGrid)treeGrid).select(selectedItems.get(i));
    		}
		}		
	}

	/**
	 * Both the return value and side effects matter. A matching node and all its descendants go
	 * into filteredNodes. When the node itself does not match, its non-matching children are
	 * removed from childMap, so later tree building only sees the kept branches.
	 */
	protected boolean filter(Node node) {
		if (StringUtils.isBlank(filterCriteria)) {
			filteredNodes.add(node);
			filteredNodes.addAll(getAllChildren(node));
			return true;
		}		
		// Filtering by status runs the full getNodeStatus chain, so the status texts themselves
		// can be searched for, for example "Offline".
		final String status = getNodeStatus(node, nodeSecurities.get(node.getNodeId()), findIdentity(), nodeIdsInError, nodesPaused);
		if ((status != null && !CommonUiUtils.isFilteredOut(status, filterCriteria)) ||
            !CommonUiUtils.isFilteredOut(node.getExternalId(),filterCriteria) ||
            !CommonUiUtils.isFilteredOut(node.getNodeId(),filterCriteria) ||
            !CommonUiUtils.isFilteredOut(node.getNodeGroupId(),filterCriteria)) {
			filteredNodes.add(node);
			filteredNodes.addAll(getAllChildren(node));
			return true;
		}    			
		// get children 	
		Set<Node> children = new HashSet<Node>(childMap.get(node));
		boolean childMeetsCriteria = false;
		if (!children.isEmpty()) {
			for (Node child : children) {
				// A node is still kept when only a descendant matches, so the path down to that
				// descendant stays visible.
				if (!node.getNodeId().equals(child.getNodeId()) && filter(child)) {
	    			filteredNodes.add(node);
	    			childMeetsCriteria = true;
				} else {
					childMap.get(node).remove(child);
				}
			}
		}
		return childMeetsCriteria;						
	}	

	public TreeGrid<Object> getTreeGrid() {
		return treeGrid;
	}

	public List<Object> getAllItems() {
	    List<Object> itemList = new ArrayList<>();
	    addItemsRecursively(null, itemList);
	    return itemList;
	}
	
	public Set<Node> getAllChildren(Node parent) {
		return getAllChildren(parent,1,25);
	}
	
	/**
	 * Recursion stops at depth 25 with the default limit. This bounds the walk even if created-at
	 * links form a long chain or a cycle.
	 */
	public Set<Node> getAllChildren(Node parent, int depth, int limit) {
		Set<Node> children = new HashSet<>();
		for (Node child : childMap.get(parent)) {
			if (!parent.equals(child)) {
				children.add(child);
				if (depth < limit) {
					children.addAll(getAllChildren(child,depth+1,limit));
				}
			}
		}
		return children;
	}

	/**
	 * Items are collected depth-first in pre-order, starting from the invisible null root, which
	 * is itself not added.
	 */
	private void addItemsRecursively(Object item, List<Object> list) {
        if (item != null) {
        	list.add(item);
        }
        for (Object child : treeData.getChildren(item)) {
            addItemsRecursively(child, list);
        }
	}
	
	public Set<Node> getSelectedNodes() {
		Set<Node> selectedNodes = new HashSet<>();
		for (Object item : treeGrid.getSelectedItems()) {
			if (item instanceof Node) {
				selectedNodes.add((Node)item);
			} else if (item instanceof NodeGroup && !((TreeGrid)treeGrid).isExpanded(item)) {
				NodeGroup group = (NodeGroup)item;
				List<Node> children = childMap.get((Node)treeData.getParent(item));
				int firstIndex = group.getFirstIndex();
				for (int i = firstIndex; i <= group.getLastIndex();i++) {					
                    selectedNodes.add(children.get(i)); 
				}
			}
		}
		return selectedNodes;
	}

	public Set<RegistrationRequest> getSelectedRegistrationRequests() {
		Set<RegistrationRequest> selectedNodes = new HashSet<>();
		for (Object item : treeGrid.getSelectedItems()) {
			if (item instanceof RegistrationRequest) {
				selectedNodes.add((RegistrationRequest)item);
			}
		}
		return selectedNodes;
	}
	
    @Override
    public boolean onExit(Runnable exitClosure) {
        return true;
    }
}
