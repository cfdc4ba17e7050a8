/*
 * Shows the node-group replication design as a diagram, with a palette of database types on the
 * left and a vertical split holding the diagram above a property sheet. Saved diagram groups are
 * loaded from the design service and merged with the engine's current node groups, links and
 * trigger routers. The merged result is then drawn into a fresh Diagram inside a large scrolling
 * panel. A link from a group to itself is drawn as an edge to a "clone" group whose id is the
 * group id plus "_clone_" and an index. cloneIdMap maps each clone back to its real group so that
 * selection events resolve to real configuration. Diagram callbacks save moved positions, open the
 * property sheet and start link editing.
 */
package com.norsator.symmetric.console.ui.screen.design;

import com.google.gson.Gson;
import com.norsator.symmetric.console.service.IDesignService;
import com.norsator.symmetric.console.ui.common.DatabaseSetupUtils;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.screen.configure.GroupLinkEditPanel;
import com.norsator.symmetric.console.ui.screen.diagram.Diagram;
import com.norsator.symmetric.console.ui.wizard.db.ConnectDatabaseWizard;
import com.norsator.symmetric.console.ui.wizard.db.SetupDatabaseScreen;
import com.norsator.symmetric.console.ui.wizard.db.WizardContext;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.dnd.DropTarget;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.splitlayout.SplitLayout;
import com.vaadin.flow.server.Command;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.web.ServerSymmetricEngine;
import org.norsator.vaadin.ui.common.CustomSplitLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesignOverviewPanel extends UIVerticalLayout implements ITitled, IView, IDesign {
    private static final long serialVersionUID = 1L;
    final Logger log = LoggerFactory.getLogger(getClass());
    IUIController controller;
    IDesignService designService;
    DatabasePalette databasePalette;
    DesignDiagram designDiagram;
    Diagram diagram;
    VerticalLayout designLayout;
    PropertySheet propertySheet;
    Scroller designPanel;
    HorizontalLayout topLayout;
    /**
     * Items selected in the diagram; redrawSync carries the ids of the DiagramGroup entries into
     * each new Diagram, and linkSelectedEvent replaces the list with the chosen link pair.
     */
    List<Object> selected = new ArrayList<>();
    /**
     * Maps a clone diagram-group id to its group name, which is the id of the node group it stands
     * for, e.g. "store_clone_0" to "store"; it is only added to, never cleared.
     */
    Map<String, String> cloneIdMap = new HashMap<>();
    Div rightLayout;
    CustomSplitLayout vSplit;
    /**
     * Set once the user drags the splitter, so later selections stop forcing the split to 65 and
     * the user's chosen size is kept.
     */
    boolean vSplitPositionChanged;
    /**
     * Splitter position as a percentage; 99 leaves almost the whole height to the diagram and
     * keeps the property sheet nearly hidden until something is selected.
     */
    final static float MAX_PANEL_POSITION = 99f;
    /**
     * When set, refreshDesignDiagram limits the diagram to this group and its dependents and uses
     * a diagram id equal to the group id instead of "configuration".
     */
    NodeGroup viewingNode; //for displaying nodes related to a nodegroup
    /**
     * Self reference passed to the property sheet as the owning panel.
     */
    DesignOverviewPanel overviewPanel;

    public DesignOverviewPanel(IUIController controller) {
        super(controller, null, "Database Design View");
        content.setSpacing(false);
        content.setMargin(false);
        content.setSizeFull();        
        overviewPanel = this;
        this.setSpacing(false);
        this.setMargin(false);
        this.getClassNames().remove("padding");
        this.controller = controller;
        this.propertySheet = new PropertySheet(controller);
        // The design service is an engine extension point, so it must be resolved before any
        // diagram is loaded below.
        this.designService = controller.getSymmetricEngine().getExtensionService().getExtensionPoint(IDesignService.class);
        // The stored "configuration" diagram is per console user, so each user keeps their own
        // layout.
        this.designDiagram = designService.findDesignDiagramByID("configuration", controller.getConsoleUser().getUserId());
        // Drops saved groups whose node group no longer exists before anything is drawn.
        refreshSyncRelations(designDiagram);
        // A 10000px empty div gives the scroller its full scroll area until redrawSync swaps in
        // the diagram, which uses the same size.
        Div sizingDiv = new Div();
        sizingDiv.setHeight("10000px");
        sizingDiv.setWidth("10000px");
        designPanel = new Scroller();
        designPanel.setId("designTestingPanel");
        designPanel.setContent(sizingDiv);
        designPanel.setSizeFull();        

        designLayout = new VerticalLayout();
        designLayout.setSpacing(false);
        designLayout.setId("outerVerticalLayout");
        // Dropping a palette item onto the design area starts the add-database wizard for that
        // item's database type; other drag sources are ignored.
        DropTarget<VerticalLayout> extension = DropTarget.create(designLayout);
        extension.addDropListener(event -> {
            Optional<Component> component = event.getDragSourceComponent();
            Object object = component.orElse(null);
            // The write privilege is checked here and again in addDatabase, so a drop by a
            // read-only user does nothing.
            if (object instanceof DatabasePaletteItem && controller.getConsoleUser().hasPrivilegeWrite("Edit Nodes and Links")) {
                DatabasePaletteItem databasePaletteItem = (DatabasePaletteItem) object;
                addDatabase(databasePaletteItem.getDatabaseType());
            }
        });
        designLayout.add(designPanel);
        vSplit = new CustomSplitLayout();
        vSplit.setOrientation(SplitLayout.Orientation.VERTICAL);
        vSplit.setSizeFull();
        vSplit.setSplitterPosition(MAX_PANEL_POSITION);
        // Any drag of the splitter marks the position as user-chosen.
        vSplit.addSplitterDragendListener(event -> {
            vSplitPositionChanged = true;
        });
        vSplit.addToPrimary(designLayout);
        vSplit.addToSecondary(propertySheet);
        vSplit.setId("designSplitPanel");
        
        rightLayout = new Div();
        rightLayout.setSizeFull();
        rightLayout.add(vSplit);
        rightLayout.addClassName("design-container-div-style");
        rightLayout.setId("DesignContainerDiv");
        // The palette gets this panel so its items can call back into addDatabase.
        databasePalette = new DatabasePalette(this);
        topLayout = new HorizontalLayout();
        topLayout.setSpacing(false);
        topLayout.setMargin(false);
        topLayout.add(databasePalette);
        topLayout.add(rightLayout);
        topLayout.setId("OutermostHorizontalLayout");
        topLayout.addClassName("design-horizontal-outer-div");
        content.add(topLayout);

        // Must run last, because it removes and re-adds databasePalette and rightLayout in
        // topLayout, so both must already be built.
        redrawSync();
    }

    /**
     * Opens the database connection wizard for a new node of the given type, with remote client
     * install off; users without the "Edit Nodes and Links" write privilege get nothing.
     */
    public void addDatabase(DatabaseSetupUtils.DatabaseType databaseType) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Edit Nodes and Links")) {            
            WizardContext context = new WizardContext();
            context.setRemoteClientInstall(false);
            context.setDatabaseType(databaseType);
            ConnectDatabaseWizard wizard = new ConnectDatabaseWizard(controller, context, false, false);
            wizard.open();
            //Call this to jump right to Supported Database...
            if (wizard.getCurrentScreen() instanceof SetupDatabaseScreen) {
                ((SetupDatabaseScreen)wizard.getCurrentScreen()).setDatabaseType(databaseType);
            }
        }
    }

    /**
     * Runs doRefresh through UiUtils.securelyAccessUI on the controller's UI; the intersection
     * cast makes the lambda a Serializable Command, so it can be stored with the session.
     */
    public void refresh() {
        UI ui = controller.getUI().get();
        if (ui != null) {
            UiUtils.securelyAccessUI(ui, (Command & Serializable) () -> {
                doRefresh();
            });
        }
    }

    /**
     * Rebuilds the merged diagram model, then redraws; redrawSync calls refreshDesignDiagram again
     * itself.
     */
    private void doRefresh() {
        refreshDesignDiagram();
        redrawSync();
    }

    /**
     * Replaces the palette and the whole Diagram component instead of updating them in place.
     */
    public void redrawSync() {
        // Both children are removed and re-added so the new palette lands before rightLayout and
        // stays on the left.
        topLayout.remove(databasePalette);
        topLayout.remove(rightLayout);
        databasePalette = new DatabasePalette(this);
        topLayout.add(databasePalette);
        topLayout.add(rightLayout);
        boolean isDarkMode = false;
        // Dark mode is read from the current UI's theme list, so the diagram matches the page
        // theme.
        if (UI.getCurrent().getElement().getThemeList().contains("dark")) {
            isDarkMode = true;
        }
        // Editing in the diagram is enabled only for users with the write privilege on nodes and
        // links.
        diagram = new Diagram(false, this, controller.getConsoleUser().hasPrivilegeWrite("Edit Nodes and Links"), isDarkMode);
        diagram.setLinkStyle();
        // Only DiagramGroup selections survive a redraw; selected links are not carried over.
        List<String> ids = new ArrayList<>(selected.size());
        for (Object s : selected) {
            if (s instanceof DiagramGroup) {
                ids.add(((DiagramGroup) s).getId());
            }
        }
        diagram.getDiagramDetail().setSelectedDiagramGroupIds(ids);
        // The model must be rebuilt before its groups are handed to the new diagram's detail.
        refreshDesignDiagram();
        diagram.getDiagramDetail().setDiagramGroups(designDiagram.getDiagramGroups());
        diagram.setHeight("10000px");
        diagram.setWidth("10000px");
        this.designPanel.setContent(diagram);
    }

    /**
     * Rebuilds designDiagram from the saved layout plus live configuration. It loads saved groups
     * and prunes those with no matching node group. It clears and recomputes each group's links,
     * labels and image HTML. Node groups with no saved group get a new group appended to the right
     * of the existing ones, and each new group is saved through the design service.
     */
    protected void refreshDesignDiagram() {
        final List<NodeGroup> nodeGroups = controller.getSymmetricEngine().getConfigurationService().getNodeGroups();
        // Viewing mode keeps only the chosen group and the groups DesignUtils reports as its
        // dependents.
        if (viewingNode != null) { //if we are viewing a single node group, clear the list and reload it with its dependents
            nodeGroups.clear();
            nodeGroups.add(viewingNode);
            nodeGroups.addAll(DesignUtils.getDependentNodes(controller, viewingNode));
            designDiagram = new DesignDiagram(viewingNode.getNodeGroupId());
        } else {
            designDiagram = new DesignDiagram("configuration");
        }
        // The diagram is reloaded by id for the current user; the new DesignDiagram above only
        // supplies that id.
        designDiagram = designService.findDesignDiagramByID(designDiagram.getId(), controller.getConsoleUser().getUserId());
        List<DiagramGroup> diagramNodeGroups = designDiagram.getDiagramGroups();
        // keep only diagram groups whose node group still exists, including their clones
        List<DiagramGroup> existingGroups = new ArrayList<>();
        for (DiagramGroup group : diagramNodeGroups) {
            String groupId = group.getId();
            for (NodeGroup nodeGroup : nodeGroups) {
                String nodeGroupId = nodeGroup.getNodeGroupId();
                // A saved group is kept if its id is a node group id, or if it is a clone: its id
                // starts with a node group id and its name differs from its id, e.g. id
                // "store_clone_0" named "store".
                if (groupId.equals(nodeGroupId) || (groupId.startsWith(nodeGroupId) && !group.getName().equals(groupId))) {
                    existingGroups.add(group);
                    break;
                }
            }
        }
        designDiagram.setDiagramGroups(existingGroups);
        diagramNodeGroups = existingGroups;
        Map<String, DiagramGroup> diagramNodeGroupMap = new HashMap<>();
        // maxX and maxY track the right-most and lowest saved positions so new groups can be
        // placed past them.
        int maxX = 0;
        int maxY = 0;
        for (DiagramGroup diagramNodeGroup : diagramNodeGroups) {
            maxX = diagramNodeGroup.getX() > maxX ? diagramNodeGroup.getX() : maxX;
            maxY = diagramNodeGroup.getY() > maxY ? diagramNodeGroup.getY() : maxY;
            // Link lists are cleared because they are rebuilt from the current node group links
            // below; stale edges would otherwise stay.
            diagramNodeGroup.getBidirectionalLinkActions().clear();
            diagramNodeGroup.getBidirectionalLinks().clear();
            diagramNodeGroup.getTargetGroupIds().clear();
            String id = diagramNodeGroup.getId();
            String name = diagramNodeGroup.getName();
            diagramNodeGroupMap.put(id, diagramNodeGroup);
            // A group whose id differs from its name is a clone, and its name is the real node
            // group id.
            if (!id.equals(name)) {
                cloneIdMap.put(id, name);
            }
        }
        final IConfigurationService configurationService = controller.getSymmetricEngine().getConfigurationService();
        for (final NodeGroup nodeGroup : nodeGroups) {
            boolean found = false;
            int databases = 0;
            String databaseType = "unknown";
            boolean logBased = false, loadOnly = false;
            // Only enabled nodes of the group are counted and used to pick the icon and the
            // deployment label.
            Collection<Node> nodes = controller.getSymmetricEngine().getNodeService().findEnabledNodesFromNodeGroup(nodeGroup.getNodeGroupId());
            
            // Must run before the first node's subtype is read, because it can turn a subtype into
            // "log-based".
            adjustNodeDeploymentSubType(nodes);
            if(nodes.size() > 0) {
            	// Only the first node decides the type: for load-only or log-based nodes the icon
            	// key is the database type; otherwise it is the database name.
            	Node currentNode = nodes.iterator().next();
            	if(currentNode.getDeploymentSubType() != null &&
            			(currentNode.getDeploymentSubType().equals("load-only") ||
            			currentNode.getDeploymentSubType().equals("log-based"))) {
            		databaseType = nodes.iterator().next().getDatabaseType(); 
            		loadOnly = currentNode.getDeploymentSubType().equals("load-only");
            		logBased = currentNode.getDeploymentSubType().equals("log-based");
            	} else {
            		databaseType = nodes.iterator().next().getDatabaseName();
            	}
            }
            
            databases = nodes.size();

            // A saved group matching this node group gets fresh text and links; a clone group in
            // the map only gets its image text rebuilt.
            for (DiagramGroup diagramNodeGroup : diagramNodeGroups) {
                maxX = diagramNodeGroup.getX() > maxX ? diagramNodeGroup.getX() : maxX;
                maxY = diagramNodeGroup.getY() > maxY ? diagramNodeGroup.getY() : maxY;
                if (diagramNodeGroup.getId().equals(nodeGroup.getNodeGroupId())) {
                    diagramNodeGroup.setDatabaseType(databaseType);
                    diagramNodeGroup.setLoadOnly(loadOnly);
                    diagramNodeGroup.setLogBased(logBased);
                    StringBuilder displayText = new StringBuilder();
                    // The icon path is built from the mapped type, e.g. a mapped type "mysql"
                    // gives "/icons/databases/mysql-48x48.png".
                    Image nodeImage = new Image("/icons/databases/" + DesignUtils.getMappedDatabaseType(diagramNodeGroup.getDatabaseType()) + "-48x48.png", "");
                    String imageText = String.format("<img style=\"display: block; margin-left: auto; margin-right: auto\" src=\"%s\"/>", nodeImage.getSrc());
                    displayText.append("<div class='node-text'>").append(imageText);
                    if(loadOnly) {
                    	displayText.append("<div class='node-deployment-type'>Load Only</div>");
                    } else if(logBased) {
                    	displayText.append("<div class='node-deployment-type'>Log Based</div>");
                    }               
                    displayText.append("</div>");
                    
                    diagramNodeGroup.setText(displayText.toString());
                    diagramNodeGroup.setName(nodeGroup.getNodeGroupId());
                    List<NodeGroupLink> links = configurationService.getNodeGroupLinksFor(nodeGroup.getNodeGroupId(), true);
                    for (NodeGroupLink link : links) {
                        NodeGroupLink bidirectionalLink = configurationService.getNodeGroupLinkFor(link.getTargetNodeGroupId(), nodeGroup.getNodeGroupId(), true);
                        // counts[0] is the number of trigger routers on the link; e.g. 3 one way
                        // and 2 back gives "3 tables to B</BR>2 tables to A" on the edge from A.
                        int[] counts = getRouterTableCountsPerNodeGroupLink(link);
                        StringBuilder linkText = new StringBuilder(counts[0] > 0 ?
                            "<span class='stat'>" + counts[0] + "</span> tables to " + link.getTargetNodeGroupId() : "");
                        int[] reverseCounts = getRouterTableCountsPerNodeGroupLink(bidirectionalLink);
                        if(reverseCounts[0] > 0) {
                            linkText.append(counts[0] > 0 ? "</BR>" : "").append("<span class='stat'>" + reverseCounts[0] + "</span> tables to " + link.getSourceNodeGroupId());
                        }

                        // A self link points at the lowest-numbered clone that already exists,
                        // from "_clone_0" to "_clone_99"; if none exists, no edge is added for it
                        // here.
                        if (link.getSourceNodeGroupId().equals(link.getTargetNodeGroupId())) {
                            for (int i = 0; i < 100; i++) {
                                String cloneId = link.getSourceNodeGroupId() + "_clone_" + i;
                                if (diagramNodeGroupMap.containsKey(cloneId)) {
                                    diagramNodeGroup.getBidirectionalLinks().add(cloneId);
                                    diagramNodeGroup.getTargetGroupIds().add(cloneId);
                                    break;
                                }
                            }
                        } else {
                            diagramNodeGroup.getBidirectionalLinks().add(link.getTargetNodeGroupId());
                            diagramNodeGroup.getTargetGroupIds().add(link.getTargetNodeGroupId());
                        }
                        // One action text is added per link, even for a self link with no clone,
                        // so the action list follows the links returned rather than the edges.
                        diagramNodeGroup.getBidirectionalLinkActions().add(linkText.toString());
                    }
                    found = true;
                } else if(cloneIdMap.containsKey(diagramNodeGroup.getId())) {
                    StringBuilder displayText = new StringBuilder();
                    Image nodeImage = new Image("/icons/databases/" + DesignUtils.getMappedDatabaseType(diagramNodeGroup.getDatabaseType()) + "-48x48.png", "");
                    String imageText = String.format("<img style=\"display: block; margin-left: auto; margin-right: auto\" src=\"%s\"/>", nodeImage.getSrc());
                    displayText.append("<div class='node-text'>").append(imageText).append("</div>");
                    diagramNodeGroup.setText(displayText.toString());
                }
            }
            
            // A node group without a saved group gets a new one; its output label is "D" only when
            // some trigger router's link has this group as the source.
            if (!found) {
                List<TriggerRouter> triggerRouters = controller.getSymmetricEngine().getTriggerRouterService().getTriggerRouters(true);
                Set<String> sourceTables = new HashSet<>();
                for (TriggerRouter triggerRouter : triggerRouters) {
                    if (triggerRouter.getRouter().getNodeGroupLink().getSourceNodeGroupId().equals(nodeGroup.getNodeGroupId())) {
                        sourceTables.add(triggerRouter.getTrigger().getFullyQualifiedSourceTableName());
                    }
                }

                final DiagramGroup diagramNodeGroup = new DiagramGroup();
                // New groups are placed 250px right of the right-most group on the lowest row, or
                // at 25,25 on an empty diagram; e.g. maxX 275 and maxY 100 give x 525, y 100.
                diagramNodeGroup.setX(maxX + (maxX > 0 ? 250 : 25));
                diagramNodeGroup.setY(maxY + (maxY > 0 ? 0 : 25));
                diagramNodeGroup.setDiagramId(designDiagram.getId());
                diagramNodeGroup.setName(nodeGroup.getNodeGroupId());
                diagramNodeGroup.setId(nodeGroup.getNodeGroupId());
                diagramNodeGroup.setOutputLabel(sourceTables.size() > 0 ? "D"  :  "&nbsp");
                diagramNodeGroup.setDatabaseType(databaseType);
                StringBuilder displayText = new StringBuilder();
                // The database image is shown only when the group has at least one enabled node.
                if(databases > 0) {
                	String imageText = DesignUtils.getDatabaseImageHtml(diagramNodeGroup.getDatabaseType());
                	displayText.append("<div class='node-text'>").append(imageText).append("</div>");
                }
                
                if (sourceTables.size() > 0) {
                    // The table count text is pluralised, e.g. 1 gives "1 source table" and 4
                    // gives "4 source tables".
                    displayText.append("<div class='node-text'>").append(new Icon(VaadinIcon.TABLE).getElement().getOuterHTML())
                        .append(" " + sourceTables.size() + " source table"+ (sourceTables.size() == 1 ? "": "s"))
                        .append("</div>");
                }
                diagramNodeGroup.setText(displayText.toString());
                final List<NodeGroupLink> links = controller.getSymmetricEngine().getConfigurationService().getNodeGroupLinksFor(nodeGroup.getNodeGroupId(), false);
                for (final NodeGroupLink link : links) {
                    boolean cloneExists = false;
                    String cloneId = null;
                    // For a self link, the new group is deep-copied through a Gson round trip so
                    // the clone shares no lists with the original.
                    if (link.getSourceNodeGroupId().equals(link.getTargetNodeGroupId())) {
                        Gson gson = new Gson();
                        DiagramGroup cloneGroup = gson.fromJson(gson.toJson(diagramNodeGroup), DiagramGroup.class);
                        String originalId = cloneGroup.getId();
                        // Tries "_clone_0" to "_clone_99": a free id is taken for a new clone, and
                        // an id held by a group whose name differs from its id means a clone
                        // already exists and is reused.
                        for (int i = 0; i < 100; i++ ) {
                            cloneId = originalId + "_clone_" + i;
                            if(!diagramNodeGroupMap.containsKey(cloneId))  {
                                cloneGroup.setId(cloneId);
                                break;
                            } else if(! diagramNodeGroupMap.get(cloneId).getName().equals(cloneId)) {
                                cloneExists = true;
                                break;
                            }
                        }
                        // A new clone starts with empty link data, sits 250px right of the
                        // original, links back to it with the link's data event action, and is
                        // registered, added to the diagram and saved.
                        if(!cloneExists) {
                            cloneGroup.getBidirectionalLinks().clear();
                            cloneGroup.getBidirectionalLinkActions().clear();
                            cloneGroup.getTargetGroupIds().clear();
                            cloneGroup.getTargetLinkActions().clear();
                            cloneGroup.getEndpointLabel().clear();
                            cloneGroup.getOutgoingCount().clear();
                            cloneGroup.setX(cloneGroup.getX() + 250);
                            cloneGroup.getBidirectionalLinks().add(originalId);
                            cloneGroup.getTargetGroupIds().add(originalId);
                            cloneGroup.getTargetLinkActions().add(link.getDataEventAction().toString());
                            diagramNodeGroupMap.put(cloneId, cloneGroup);
                            cloneIdMap.put(cloneId, originalId);
                            designDiagram.getDiagramGroups().add(cloneGroup);
                            designService.updateDiagramGroup(cloneGroup);
                            cloneExists = true;
                        }
                    }

                    // Edges go to the clone for self links, as two-way edges when a reverse link
                    // exists, and otherwise as one-way edges that carry the link's data event
                    // action.
                    if(cloneExists) {
                        diagramNodeGroup.getBidirectionalLinks().add(cloneId);
                        diagramNodeGroup.getTargetGroupIds().add(cloneId);
                    } else if(configurationService.getNodeGroupLinkFor(link.getTargetNodeGroupId(), nodeGroup.getNodeGroupId(), true) != null) {
                        diagramNodeGroup.getBidirectionalLinks().add(link.getTargetNodeGroupId());
                        diagramNodeGroup.getTargetGroupIds().add(link.getTargetNodeGroupId());
                    } else {
                        diagramNodeGroup.getTargetGroupIds().add(link.getTargetNodeGroupId());
                        diagramNodeGroup.getTargetLinkActions().add(link.getDataEventAction().toString());
                    }
                }
                // The new group is added to the diagram and saved.
                designDiagram.getDiagramGroups().add(diagramNodeGroup);
                designService.updateDiagramGroup(diagramNodeGroup);
            }
        }
    }

    /**
     * Marks nodes as "log-based" when a local engine runs the same node id with the
     * "start.log.miner.job" parameter set to "true" and the node already has a subtype. Nodes with
     * a null subtype or null node id are left as they are.
     */
    protected void adjustNodeDeploymentSubType(Collection<Node> nodes) {
    	for(Node n: nodes) {
    		for(Map.Entry<String, ServerSymmetricEngine> entry: controller.getSymmetricEngineHolder().getEngines().entrySet()) {
    			if(entry.getValue().getNodeId() != null && n.getNodeId() != null
    					&& entry.getValue().getNodeId().equals(n.getNodeId())) {
    				String logBased = entry.getValue().getParameterService().getString("start.log.miner.job", "false");
    				if(n.getDeploymentSubType() != null && !n.getDeploymentSubType().equals(logBased)
    						&& logBased.equals("true")) {
    					n.setDeploymentSubType("log-based");
    				}
    			}
    		}
    	}
    }

    /**
     * Only the first selected node id is used; a clone id is swapped for its real group id before
     * the property sheet is filled.
     */
    public void groupSelectedEvent(GroupSelectedEvent groupSelectedEvent) {
        if(groupSelectedEvent.getNodeIds()!= null && groupSelectedEvent.getNodeIds().size() > 0) {
        		String nodeId = groupSelectedEvent.getNodeIds().get(0);
        		if(cloneIdMap.containsKey(nodeId)) {
        			nodeId = cloneIdMap.get(nodeId);
        		}
                NodeGroup nodeGroup = new NodeGroup(nodeId);
                controller.getSymmetricEngine().getNodeService();
                // The property sheet opens to 35% of the height unless the user has already placed
                // the splitter.
                if (!vSplitPositionChanged) vSplit.setSplitterPosition(65.0f);
                propertySheet.setSource(nodeGroup, vSplit, overviewPanel);
        }
    }

    /**
     * Copies the moved group's new coordinates into the model, recalculates the approximate order
     * and saves the group.
     */
    public void groupMovedEvent(GroupMovedEvent groupMovedEvent) {
        if(groupMovedEvent.getGroup() != null) {
            DiagramGroup node = groupMovedEvent.getGroup();
            DiagramGroup diagramGroup = this.designDiagram.findDiagramGroupWithId(node.getId());
            if(diagramGroup != null) {
                diagramGroup.setX(node.getX());
                diagramGroup.setY(node.getY());
            }
            this.designDiagram.calculateApproximateOrder();
            designService.updateDiagramGroup(diagramGroup);
        }
    }

    /**
     * Removal events are ignored; for other link events a GroupLinkEditPanel is built and its init
     * and onRefresh are run.
     */
    public void linkEvent(LinkEvent linkEvent) {
        if (!linkEvent.isRemoved()) {
            GroupLinkEditPanel panel = new GroupLinkEditPanel(controller);
            panel.init();
            panel.onRefresh();
        }
    }

    /**
     * Clone ids are mapped back to group ids, so an edge to a clone resolves to the group's self
     * link.
     */
    public void linkSelectedEvent(LinkSelectedEvent linkSelectedEvent) {
        selected = new ArrayList<>();
        String sourceId = linkSelectedEvent.getSourceNodeId();
        String targetId = linkSelectedEvent.getTargetNodeId();
        if(cloneIdMap.containsKey(sourceId)) {
        	sourceId = cloneIdMap.get(sourceId);
        }
        if(cloneIdMap.containsKey(targetId)) {
        	targetId = cloneIdMap.get(targetId);
        }
        NodeGroupLink nodeGroupLink = controller.getSymmetricEngine().getConfigurationService().getNodeGroupLinkFor(sourceId, targetId, true);
        // The reverse link may be null; it is added to selected only when present, but it always
        // fills the second slot of the array given to the property sheet.
        NodeGroupLink bidirectionalLink = controller.getSymmetricEngine().getConfigurationService().getNodeGroupLinkFor(targetId, sourceId, true);
        selected.add(nodeGroupLink);
        if(bidirectionalLink != null) {
        	selected.add(bidirectionalLink);
        }
        
        NodeGroupLink[] groupLinks =  new NodeGroupLink[2];
        groupLinks[0] = nodeGroupLink;
        groupLinks[1] = bidirectionalLink;
        if (!vSplitPositionChanged) vSplit.setSplitterPosition(65.0f);
        propertySheet.setSource(groupLinks, vSplit, overviewPanel);
    }

    public void groupDoubleClickedEvent(GroupDoubleClickedEvent groupDoubleClickedEvent) {
    }

    /**
     * Replaces the diagram's groups with the saved groups sorted by x, then removes each group,
     * with its links, whose id is not a node group id. The loop walks the sorted list rather than
     * the diagram's copy, so removals do not disturb the iteration.
     */
    private void refreshSyncRelations(DesignDiagram configDiagram) {
        configDiagram.setDiagramGroups(new ArrayList<DiagramGroup>());
        List<DiagramGroup> groups = designService.findDiagramGroups(configDiagram);
        Collections.sort(groups, new Comparator<DiagramGroup>() {
            public int compare(DiagramGroup o1, DiagramGroup o2) {
                // Sorting is by x only; groups with equal x keep their relative order, since
                // Collections.sort is stable.
                return (new Integer(o1.getX())).compareTo(new Integer((o2.getX())));
            }
        });
        configDiagram.setDiagramGroups(new ArrayList<DiagramGroup>(groups));
        List<NodeGroup> nodeGroups = controller.getSymmetricEngine().getConfigurationService().getNodeGroups();
        for (DiagramGroup group : groups) {
            boolean groupExists = false;
            String groupId = group.getId();
            for (NodeGroup nodeGroup : nodeGroups) {
                if ((groupId).equals(nodeGroup.getNodeGroupId())) {
                    groupExists = true;
                    break;
                }
            }
            if (!groupExists) {
                configDiagram.removeNodeGroupLinks(groupId);
                configDiagram.removeNodeGroup(groupId);
            }
        }
    }

    /**
     * Returns the number of trigger routers whose router uses this link, then the number of
     * distinct router ids among them; e.g. three entries on routers r1, r1, r2 give {3, 2}.
     */
    protected int[] getRouterTableCountsPerNodeGroupLink(NodeGroupLink link) {
        List<TriggerRouter> triggerRouters = controller.getSymmetricEngine().getTriggerRouterService().getTriggerRouters(false);
        int tableCount = 0;
        Set<String> routers = new HashSet<>();
        for (TriggerRouter tr : triggerRouters) {
            if (tr.getRouter().getNodeGroupLink().equals(link)) {
                tableCount++;
                routers.add(tr.getRouterId());
            }
        }
        return new int[] { tableCount, routers.size() };
    }

    /**
     * Does the same count as the table version but over file trigger routers from the file sync
     * service.
     */
    protected int[] getRouterFileCountsPerNodeGroupLink(NodeGroupLink link) {
        List<FileTriggerRouter> fileTriggerRouters = controller.getSymmetricEngine().getFileSyncService().getFileTriggerRouters(false);
        int tableCount = 0;
        Set<String> routers = new HashSet<>();

        for (FileTriggerRouter ftr : fileTriggerRouters) {
            if (ftr.getRouter().getNodeGroupLink().equals(link)) {
                tableCount++;
                routers.add(ftr.getRouterId());
            }
        }
        return new int[] { tableCount, routers.size() };
    }

    @Override
    public String getTitleKey() {
        return null;
    }

    @Override
    public void init() {
    }

    /**
     * Clears the single-group view, so a refresh shows the full configuration diagram again.
     */
    @Override
    public void onRefresh(Object... params) {
        viewingNode = null;
        refresh();
    }

    /**
     * Returning true lets the user leave this view without any prompt.
     */
    @Override
    public boolean onExit(Runnable exitClosure) {
        return true;
    }

    @Override
    public String getDocAnchor() {
        return null;
    }

    public DesignDiagram getDesignDiagram() {
        return designDiagram;
    }

    public NodeGroup getViewingNode() {
        return viewingNode;
    }

    public void setViewingNode(NodeGroup viewingNode) {
        this.viewingNode = viewingNode;
    }

}
