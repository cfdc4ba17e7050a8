package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.streams.DownloadHandler;
import com.vaadin.flow.server.streams.DownloadResponse;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.symmetric.model.RegistrationRequest;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;

/**
 * Lists nodes, node groups and registration requests in one tree grid of plain Objects. The panel
 * is itself the click listener for the "Send ..." menu item and the listener for grid selection
 * changes.
 */
public class NodesPanel extends UIVerticalLayout implements IView, ITitled, ComponentEventListener<ClickEvent<MenuItem>>, SelectionListener<Grid<Object>, Object> {

    private TreeGrid<Object> treeGrid;
    private Map<String, Date> heartbeats;
    /**
     * Node ids whose status is computed with batch errors taken into account. It is passed to
     * getNodeStatus together with nodesPaused.
     */
    private Set<String> nodeIdsInError = new HashSet<>();
    private Set<String> nodesPaused = new HashSet<>();
    /**
     * Registration requests in error. The status column looks up a node's matching request here by
     * node group id and external id.
     */
    private Set<RegistrationRequest> requestsInError = new HashSet<>();
    private Set<Object> expandedItems;
    private Set<Object> userExpandedItems;
    /**
     * Pairs each column with a provider that yields a plain value, including columns that render
     * components.
     */
    private Map<Grid.Column<Object>, ValueProvider<Object, ?>> valueProviderMap;
    private HorizontalLayout searchPanel;
    private Span numberOfNodesSpan;

    /**
     * Node security records keyed by node id. This is null until loaded, and the grid providers
     * read it directly.
     */
    private Map<String, NodeSecurity> nodeSecurities = null;
    /**
     * Node ids shown with High priority. While null, every node shows Normal.
     */
    private String[] whitelist = null;
    private Span offlineMessage;

    private MenuItem controlMenu;
    private MenuItem controlStartMenu;
    private MenuItem controlUninstallMenu;
    private MenuItem controlStopMenu;
    private MenuItem controlPauseResumeMenu;
    private MenuItem controlUnlockMenu;
    private MenuItem controlTogglePriorityMenu;

    private MenuItem sendMenu;
    private MenuItem sendSend;
    private MenuItem sendSQL;
    private MenuItem sendBSH;
    private MenuItem sendSchema;
    private MenuItem sendConfiguration;
    private MenuItem sendCert;

    private MenuItem registerMenu;
    private MenuItem registerAllowMenu;
    private MenuItem registerRejectMenu;
    private MenuItem registerReopenMenu;
    private MenuItem registerUnregisterMenu;
    private MenuItem registerShowRejectedMenu;

    private MenuItem testMenu;
    private MenuItem testConnectionMenu;
    private MenuItem testDatabaseMenu;

    private Span caption;

    private Anchor downloadAnchor;

    private Button terminalButton;
    private Button loadDataButton;

    private Button selectAllLink;

    private boolean testConnectionHidden;
    private boolean testDatabaseHidden;
    private boolean regAllowRejectHidden;
    private boolean regReopenHidden;
    private boolean regUnregisterHidden;
    private boolean controlStopStartHidden;
    private boolean controlPauseResumeHidden;
    private boolean controlUninstallHidden;
    private boolean controlUnlockHidden;
    private boolean controlTogglePriorityHidden;
    private boolean sendSqlHidden;
    private boolean sendBshHidden;
    private boolean sendSchemaHidden;
    private boolean sendConfigHidden;
    private boolean sendCertHidden;

    @Override
    public void init() {
        // treeGrid doubles as the built-once flag, so a repeated init() call adds nothing.
        // Everything that init() creates lives inside this block.
        if (treeGrid == null) {
            setSizeFull();

            caption = new Span();
            content.add(caption);
            
            offlineMessage = new Span();
            content.add(offlineMessage);
            
            Span writeOnlyMessage = new Span("* denotes a read-only or write-only node");
            content.add(writeOnlyMessage);   
            
            searchPanel = new HorizontalLayout();
            searchPanel.setSpacing(true);
            
            Button refreshNow = UiUtils.createIconButton(VaadinIcon.REFRESH);
            refreshNow.addClickListener(event -> _lambda$init$9b1b5227$1(event));
            searchPanel.add(refreshNow);

            Button exportButton = new Button(controller.getMessage("Export"));
            
            exportButton.addClickListener(event -> _lambda$init$9b1b5227$2(event));
            
            Button addNodeButton = new Button(controller.getMessage("Add..."));
            // Write privilege decides whether the button works, and read privilege decides whether
            // it is shown. A user with read but not write sees it disabled, with a tooltip naming
            // their role.
            if (controller.getConsoleUser().hasPrivilegeWrite("Add Node")) {
                addNodeButton.setEnabled(true);
                addNodeButton.addClickListener(event -> _lambda$init$9b1b5227$3(event));
            } else {
                addNodeButton.setEnabled(false);
                addNodeButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.",
                        controller.getConsoleUser().getRole()));
            }
            if (controller.getConsoleUser().hasPrivilegeRead("Add Node")) {
                searchPanel.add(addNodeButton);
            }
            
            // An existing button is reused. The privilege branch below still adds a new click
            // listener each time this block runs.
            if (loadDataButton == null) {
                loadDataButton = new Button(controller.getMessage("Load Data..."));
            }
            if (controller.getConsoleUser().hasPrivilegeWrite("Load Data")) {
                loadDataButton.addClickListener(event -> _lambda$init$9b1b5227$4(event));
                loadDataButton.setEnabled(true);
            } else {
                loadDataButton.setEnabled(false);
                loadDataButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.",
                        controller.getConsoleUser().getRole()));
            }
            if (controller.getConsoleUser().hasPrivilegeRead("Load Data")) {
                searchPanel.add(loadDataButton);
            }
            
            searchPanel.add(exportButton);
            
            downloadAnchor = new Anchor();
            downloadAnchor.getStyle().set("margin", "0");
            // The export bytes are built when the download is requested, so each click exports the
            // grid state at that moment. The array length is given as the response size, and no
            // content type is set.
            downloadAnchor.setHref(DownloadHandler.fromInputStream(event -> {
                byte[] exportData = getExportData();
                return new DownloadResponse(
                        new ByteArrayInputStream(exportData),
                        "node-export.csv", null,
                        exportData.length);
            }));
            downloadAnchor.setTarget("_blank");
            // The download attribute makes the browser save "node-export.csv" instead of opening
            // it in the new tab.
            downloadAnchor.getElement().setAttribute("download", true);
            // Adding the export button to the anchor moves it out of searchPanel, since a
            // component has one parent. It shows once, inside the download link.
            downloadAnchor.add(exportButton);
            searchPanel.add(downloadAnchor);

            
            Span separator = new Span();
            separator.setClassName("vrule");
            // A null width leaves the separator sized by its "vrule" style class, while it fills
            // the bar's height.
            separator.setWidth(null);
            separator.setHeight("100%");
            searchPanel.add(separator);
            
            MenuBar controlMenuBar = new MenuBar();
            controlMenuBar.getStyle().set("margin-top", "2px");
            controlMenu = controlMenuBar.addItem("Control");
            controlMenu.add(UiUtils.getDropdownIcon());
            SubMenu controlSubMenu = controlMenu.getSubMenu();
            
            controlStartMenu = setSubMenus(controlSubMenu, "Start/Stop Node", "Start");
            // setSubMenus yields null when the item is not shown, and each hidden flag records
            // that. Stop uses the same privilege as Start, so controlStopStartHidden alone covers
            // both items.
            controlStopStartHidden = (controlStartMenu == null ? true : false);
            controlStopMenu = setSubMenus(controlSubMenu, "Start/Stop Node", "Stop");
            controlPauseResumeMenu = setSubMenus(controlSubMenu, "Pause/Resume Node", "Pause/Resume");
            controlPauseResumeHidden = (controlPauseResumeMenu == null ? true : false);
 
            controlUninstallMenu = setSubMenus(controlSubMenu, "Uninstall Node", "Uninstall"); 
            controlUninstallHidden = (controlUninstallMenu == null ? true : false);
            controlUnlockMenu = setSubMenus(controlSubMenu, "Unlock Node", "Unlock");
            controlUnlockHidden = (controlUnlockMenu == null ? true : false);
            
// Set priority
            controlTogglePriorityMenu = setSubMenus(controlSubMenu, "Toggle Node's Priority", "Toggle Priority");
            controlTogglePriorityHidden = (controlTogglePriorityMenu == null ? true : false);
            
            // Control, Send and Test start out disabled. The Registration bar is left enabled.
            controlMenu.setEnabled(false);

// Second Menu            
            MenuBar sendMenuBar = new MenuBar();
            sendMenuBar.getStyle().set("margin-top", "2px");
            sendMenu = sendMenuBar.addItem("Send");
            sendMenu.add(UiUtils.getDropdownIcon());
            SubMenu sendSubMenu = sendMenu.getSubMenu();
            
            // "Send ..." is added without a privilege check, and this panel handles its clicks.
            sendSend = sendSubMenu.addItem("Send ...", this);
            
            sendSQL = setSubMenus(sendSubMenu, "Send SQL Scripts", "SQL Script");
            sendSqlHidden = (sendSQL == null ? true : false);

            sendBSH = setSubMenus(sendSubMenu, "Send BSH Scripts", "BSH Script");
            sendBshHidden = (sendBSH == null ? true : false);

            sendSchema = setSubMenus(sendSubMenu, "Table Schema", "Table Schema");
            sendSchemaHidden = (sendSchema == null ? true : false);
            
            sendConfiguration = setSubMenus(sendSubMenu, "Configuration", "Configuration");
            sendConfigHidden = (sendConfiguration == null ? true : false);

            sendCert = setSubMenus(sendSubMenu, "Send CA Certificate", "CA Certificate");
            sendCertHidden = (sendCert == null ? true : false);

            sendMenu.setEnabled(false);

// Third Menu
            MenuBar registerMenuBar = new MenuBar();
            registerMenuBar.getStyle().set("margin-top", "2px");
            registerMenu = registerMenuBar.addItem("Registration");
            registerMenu.add(UiUtils.getDropdownIcon());
            SubMenu registerSubMenu = registerMenu.getSubMenu();
            registerAllowMenu = setSubMenus(registerSubMenu, "Allow/Reject Registration", "Allow");
            regAllowRejectHidden = (registerAllowMenu == null ? true : false);
            // Reject shares the "Allow/Reject Registration" privilege with Allow, so
            // regAllowRejectHidden covers both items.
            registerRejectMenu = setSubMenus(registerSubMenu, "Allow/Reject Registration", "Reject");
            registerReopenMenu = setSubMenus(registerSubMenu, "Reopen Registration", "Reopen");
            regReopenHidden = (registerReopenMenu == null ? true : false);
            registerUnregisterMenu = setSubMenus(registerSubMenu, "Unregister Node", "Unregister");
            regUnregisterHidden = (registerUnregisterMenu == null ? true : false);
            
            registerShowRejectedMenu = registerSubMenu.addItem("Show Rejected", event -> _lambda$init$9b1b5227$5(event));
            // Checkable, so the item keeps an on or off state between clicks.
            registerShowRejectedMenu.setCheckable(true);
            
 //Fourth Menu           
            MenuBar testMenuBar = new MenuBar();
            testMenuBar.getStyle().set("margin-top", "2px");
            testMenu = testMenuBar.addItem("Test");
            testMenu.add(UiUtils.getDropdownIcon());
            SubMenu testSubMenu = testMenu.getSubMenu();
            testConnectionMenu = setSubMenus(testSubMenu, "Test Connection", "Connection");
            testConnectionHidden = (testConnectionMenu == null ? true : false);
            testDatabaseMenu = setSubMenus(testSubMenu, "Test Database", "Database");
            testDatabaseHidden = (testDatabaseMenu == null ? true : false);
            testMenu.setEnabled(false);
            
            // The Control bar is added only when start/stop, uninstall or unlock is available.
            // Pause/resume and priority do not count toward showing it.
            if (!controlStopStartHidden || !controlUninstallHidden || !controlUnlockHidden) {
                searchPanel.add(controlMenuBar);
            }
            if (!regAllowRejectHidden || !regReopenHidden || !regUnregisterHidden) {
                searchPanel.add(registerMenuBar);
            }
            // Each bar is added only if at least one of its privilege-gated items exists. The
            // unconditional "Send ..." item in this bar does not count.
            if (!sendSqlHidden || !sendBshHidden || !sendSchemaHidden || !sendConfigHidden || !sendCertHidden) {
                searchPanel.add(sendMenuBar);
            }
            if (!testConnectionHidden || !testDatabaseHidden) {
                searchPanel.add(testMenuBar);
            }            

            if (terminalButton == null) {
                terminalButton = new Button(controller.getMessage("Terminal"));
            }
            if (controller.getConsoleUser().hasPrivilegeWrite("Terminal")) {
                terminalButton.setEnabled(false);
                terminalButton.addClickListener(event -> _lambda$init$9b1b5227$6(event));
            } else {
                terminalButton.setEnabled(false);
                terminalButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.",
                        controller.getConsoleUser().getRole()));
            }
            if (controller.getConsoleUser().hasPrivilegeRead("Terminal")) {
                searchPanel.add(terminalButton);
            }

            // The expanding empty span pushes the filter field and column toggler to the right end
            // of the bar.
            searchPanel.addAndExpand(new Span());

            TextField filterField = new TextField();
            filterField.setPlaceholder("Filter nodes");
            filterField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
            // With LAZY mode and a 200 ms timeout, the filter listener fires only after typing
            // pauses for 200 ms, not on every keystroke.
            filterField.setValueChangeMode(ValueChangeMode.LAZY);
            filterField.setValueChangeTimeout(200);
            filterField.addValueChangeListener(e -> _lambda$init$3fab9f70$1(e));
            searchPanel.add(filterField);

            ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
            searchPanel.add(columnVisibilityToggler);

            content.add(searchPanel);

            treeGrid = new TreeGrid<>();
            treeGrid.addItemClickListener(event -> _lambda$init$9b1b5227$7(event));

            // Marks rows of nodes in trouble and highlights the local identity node
            treeGrid.setPartNameGenerator(item -> {
                ISymmetricEngine engine = controller.getSymmetricEngine();                
                if (engine != null && item instanceof Node) {
                    String nodeId = ((Node)item).getNodeId();
                    // nodeSecurities is dereferenced without a null check. It must be loaded
                    // before the grid renders any Node row, even though the field starts out null.
                    NodeSecurity security = nodeSecurities.get(((Node) item).getNodeId());
                    Node identity = findIdentity();
                    String status = getNodeStatus((Node) item, security, identity, nodeIdsInError, nodesPaused);
                    if (status != null && (status.equals("Batch Error") || 
                                           status.equals("Registration Error") ||
                                           status.equals("Offline") || 
                                           status.equals("Locked Out"))) {
                        return "v-grid-row-marked";
                    } else if (StringUtils.isBlank(nodeId) || nodeId.equals(engine.getNodeService().findIdentityNodeId())) {
                        return "v-grid-row-strong";
                    }
                }
                return null;
            });

            // Multi-selection lets the menu actions apply to several nodes at once. Selection
            // changes reach this panel through the listener added after the columns.
            treeGrid.setSelectionMode(Grid.SelectionMode.MULTI);
            treeGrid.setSizeFull();
            
            valueProviderMap = new HashMap<>();
            
            // A NodeGroup shows the range of its children's ids. Children 001 through 005 give
            // "[001-005]", a single child 007 gives "[007]", and a group with no children gives
            // "<empty>". Any other item type shows "?".
            ValueProvider<Object, ?> nodeIdValueProvider = item -> {
                if (item instanceof Node) {
                    return ((Node) item).getNodeId();
                } else if (item instanceof NodeGroup) {
                    NodeGroup group = (NodeGroup) item;
                    if (group.isEmpty()) {
                        return "<empty>";
                    }
                    String firstChildId = group.getFirstChildId();
                    String lastChildId = group.getLastChildId();
                    // The range text depends on whether the first and last ids differ, not on the
                    // child count. A group whose ends share an id collapses to one bracketed id.
                    if (!firstChildId.equals(lastChildId)) {
                        return "[" + firstChildId + "-" + lastChildId + "]";
                    } else {
                        return "[" + firstChildId + "]";
                    }
                } else {
                    return "?";
                }
            };
            // Column keys are the translated header text. Every later getColumnByKey lookup must
            // pass the same controller.getMessage string, or it finds no column.
            valueProviderMap.put(treeGrid.addHierarchyColumn(nodeIdValueProvider).setHeader(controller.getMessage("Node Id")).setKey(controller.getMessage("Node Id")), nodeIdValueProvider);
          columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Node Id")), controller.getMessage("Node Id"));
            
            ValueProvider<Object, ?> externalIdValueProvider = item -> {
              if (item instanceof Node) {
                  return ((Node) item).getExternalId();
              } else if (item instanceof RegistrationRequest) {
                  return ((RegistrationRequest) item).getExternalId();
              } else {
                  return null;
              }
            };
            valueProviderMap.put(treeGrid.addColumn(externalIdValueProvider).setHeader(controller.getMessage("External Id")).setKey(controller.getMessage("External Id")), externalIdValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("External Id")), controller.getMessage("External Id"));
            
            ValueProvider<Object, ?> nodeGroupIdValueProvider = item -> {
              if (item instanceof Node) {
                  return ((Node) item).getNodeGroupId();
              } else if (item instanceof RegistrationRequest) {
                  return ((RegistrationRequest) item).getNodeGroupId();
              } else {
                  return null;
              }
            };
            valueProviderMap.put(treeGrid.addColumn(nodeGroupIdValueProvider).setHeader(controller.getMessage("Group Id")).setKey(controller.getMessage("Group Id")), nodeGroupIdValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Group Id")),controller.getMessage("Group Id"));         
            
            ValueProvider<Object, ?> statusValueProvider = item -> {
              if (item instanceof Node) {
                  NodeSecurity security = nodeSecurities.get(((Node) item).getNodeId());
                  Node identity = findIdentity();
                  return getNodeStatus((Node) item, security, identity, nodeIdsInError, nodesPaused);
              } else if (item instanceof RegistrationRequest) {
                  // Rejected and error requests get their own labels, and every other registration
                  // status reads "Requested".
                  switch (((RegistrationRequest) item).getStatus()) {
                      case RJ:
                          return message("Rejected");
                      case ER:
                          return message("Registration Error");
                      default:
                          return message("Requested");
                  }
              } else {
                  return null;
              }
            };
            // This column renders components, so the text provider stored with it in
            // valueProviderMap is what supplies its plain value. The comparator below repeats that
            // text so sorting follows the status wording.
            valueProviderMap.put(treeGrid.addComponentColumn(item -> {
                HorizontalLayout layout = new HorizontalLayout();
                String status = "";
                if (item instanceof Node) {
                    NodeSecurity security = nodeSecurities.get(((Node) item).getNodeId());
                    Node identity = findIdentity();
                    status = getNodeStatus((Node) item, security, identity, nodeIdsInError, nodesPaused);
                    // The plain status text is skipped for "Registration Error" because the block
                    // below adds its own red icon and label. Adding both would show the status
                    // twice.
                    if (!"Registration Error".equals(status)) {
                        layout.add(status);
                    }
                }
                if ("Registration Error".equals(status) || item instanceof RegistrationRequest) {
                    RegistrationRequest request;
                    if ("Registration Error".equals(status)) {                    
                        // A Node whose status is "Registration Error" must have a request in
                        // requestsInError with the same node group id and external id. The
                        // stream's get() throws NoSuchElementException when none matches, so that
                        // set has to be filled together with nodeIdsInError.
                        request = requestsInError.stream().filter(
                                r -> r.getNodeGroupId().equals(((Node) item).getNodeGroupId()) && r.getExternalId().equals(((Node) item).getExternalId())).findAny().get();
                    } else {
                        request = (RegistrationRequest) item;
                    }

                    if (request.getStatus() == RegistrationRequest.RegistrationStatus.ER) {
                        
                        Icon infoIcon = new Icon(VaadinIcon.INFO_CIRCLE_O);    
                        infoIcon.getStyle().set("cursor", "pointer").set("min-width", "24px").set("color", "red");
                        infoIcon.getElement().setAttribute("title", controller.getMessage("Node Registration Information"));
                        infoIcon.addClickListener(event -> _lambda$init$2ccd967b$1(request, event));
                        
                        Span statusSpan = new Span("Registration Error");
                        statusSpan.getStyle().set("color", "red");
                        
                        layout.add(infoIcon, statusSpan);
                        
                    } else {
                        switch (request.getStatus()) {
                            case RJ:
                                status = message("Rejected");
                                break;
                            default:
                                status = message("Requested");
                                break;
                        }
                        Span statusSpan = new Span(status);
                        layout.add(statusSpan);
                    }
                
                }
                return layout;
            }).setComparator(item -> {
                if (item instanceof Node) {
                    NodeSecurity security = nodeSecurities.get(((Node) item).getNodeId());
                    Node identity = findIdentity();
                    return getNodeStatus((Node) item, security, identity, nodeIdsInError, nodesPaused);
                } else if (item instanceof RegistrationRequest) {
                    switch (((RegistrationRequest) item).getStatus()) {
                        case RJ:
                            return message("Rejected");
                        case ER:
                            return message("Registration Error");
                        default:
                            return message("Requested");
                    }
                } else {
                    return null;
                }
            }).setHeader(controller.getMessage("Status")).setKey(controller.getMessage("Status")), statusValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Status")), controller.getMessage("Status"));

            ValueProvider<Object, ?> heartbeatTimeValueProvider = item -> {
                // heartbeats may be null before the first load, and such rows show an empty cell.
                if (item instanceof Node && heartbeats != null) {
                    return UiUtils.formatDate(controller, heartbeats.get(((Node) item).getNodeId()));
                } else {
                    return null;
                }
            };
            // The comparator returns the raw Date so rows sort by time, not by the formatted text.
            // Nodes with no recorded heartbeat, or any row before heartbeats is loaded, compare as
            // null.
            valueProviderMap.put(treeGrid.addColumn(heartbeatTimeValueProvider).setComparator(item -> {
                if (item instanceof Node && heartbeats != null) {
                    return heartbeats.get(((Node) item).getNodeId());
                } else {
                    return null;
                }
            }).setHeader(controller.getMessage("Last Heartbeat")).setKey(controller.getMessage("Last Heartbeat")), heartbeatTimeValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Last Heartbeat")), controller.getMessage("Last Heartbeat"));

            ValueProvider<Object, ?> syncUrlValueProvider = item -> {
              if (item instanceof Node) {
                  return ((Node) item).getSyncUrl();
              } else {
                  return null;
              }
            };
            valueProviderMap.put(treeGrid.addComponentColumn(item -> {
                HorizontalLayout layout = new HorizontalLayout();
                if (item instanceof Node) {
                    String syncUrl = ((Node) item).getSyncUrl();
                    // The copy icon and URL are shown only for a non-blank sync URL. Other rows
                    // get an empty layout.
                    if (StringUtils.isNotBlank(syncUrl)) {
                        Icon copyIcon = new Icon(VaadinIcon.COPY);
                        copyIcon.getStyle().set("cursor", "pointer").set("min-width", "24px");
                        copyIcon.getElement().setAttribute("title", controller.getMessage("Copy Sync URL"));
                        copyIcon.addClickListener(event -> _lambda$init$daebffa7$1(syncUrl, event));
                        layout.add(copyIcon, new Span(syncUrl));
                    }
                }
                return layout;
            }).setComparator(item -> {
                if (item instanceof Node) {
                    return ((Node) item).getSyncUrl();
                } else {
                    return null;
                }
            }).setHeader(controller.getMessage("Sync URL")).setKey(controller.getMessage("Sync URL")), syncUrlValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Sync URL")),controller.getMessage("Sync URL"));

            ValueProvider<Object, ?> symmetricVersionValueProvider = item -> {
              if (item instanceof Node) {
                  return ((Node) item).getSymmetricVersion();
              } else {
                  return null;
              }
            };
            valueProviderMap.put(treeGrid.addColumn(symmetricVersionValueProvider).setHeader(controller.getMessage("Version")).setKey(controller.getMessage("Version")),symmetricVersionValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Version")), controller.getMessage("Version"));

            ValueProvider<Object, ?> schemaVersionValueProvider = item -> {
              if (item instanceof Node) {
                  return ((Node) item).getSchemaVersion();
              } else {
                  return null;
              }
            };
            // Schema version and the columns after it are created hidden. They stay registered
            // with the toggler so users can show them.
            Grid.Column<Object> schemaVersionColumn = treeGrid.addColumn(schemaVersionValueProvider).setHeader(controller.getMessage("Schema Version")).setKey(controller.getMessage("Schema Version"));
            schemaVersionColumn.setVisible(false);
            valueProviderMap.put(schemaVersionColumn, schemaVersionValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Schema Version")), controller.getMessage("Schema Version"));

            ValueProvider<Object, ?> databaseValueProvider = item -> {
              if (item instanceof Node) {
                  String databaseType = ((Node) item).getDatabaseType();
                  String deploymentSubType = ((Node) item).getDeploymentSubType();
                  // Only the "load-only" and "extract-only" deployment subtypes get the trailing
                  // "*" promised by the caption above the grid. A database type "X" becomes "X*".
                  // A null subtype leaves the type unchanged.
                  if (deploymentSubType != null && 
                      (deploymentSubType.equals("load-only") || deploymentSubType.equals("extract-only"))) {
                      databaseType = databaseType + "*";
                  }
                  return databaseType;
              } else {
                  return null;
              }
            };
            valueProviderMap.put(treeGrid.addColumn(databaseValueProvider).setHeader(controller.getMessage("Database")).setKey(controller.getMessage("Database")), databaseValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Database")),controller.getMessage("Database"));
            
            ValueProvider<Object, ?> deploymentTypeValueProvider = item -> {
                if (item instanceof Node) {
                    return ((Node) item).getDeploymentType();
                } else {
                    return null;
                }
              };
            Grid.Column<Object> deploymentTypeColumn = treeGrid.addColumn(deploymentTypeValueProvider).setHeader(controller.getMessage("Deployment Type")).setKey(controller.getMessage("Deployment Type"));
            deploymentTypeColumn.setVisible(false);
            valueProviderMap.put(deploymentTypeColumn, deploymentTypeValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Deployment Type")), controller.getMessage("Deployment Type"));
            
            ValueProvider<Object, ?> priorityValueProvider = item -> {
                if (item instanceof Node) {
                    // ArrayUtils.contains returns false for a null array, so every node reads
                    // "Normal" until whitelist is set.
                    if (ArrayUtils.contains(whitelist, ((Node) item).getNodeId())) {
                        return message("High");
                    } else {
                        return message("Normal");
                    }
                } else {
                    return null;
                }
              };
            Grid.Column<Object> priorityColumn = treeGrid.addColumn(priorityValueProvider)
                    .setHeader(message("Priority")).setKey(message("Priority"));
            priorityColumn.setVisible(false);
            valueProviderMap.put(priorityColumn, priorityValueProvider);
            columnVisibilityToggler.addColumn(priorityColumn, message("Priority"));
            
            ValueProvider<Object, ?> registrationNotBeforeValueProvider = item -> {
                if (item instanceof Node) {
                    NodeSecurity security = nodeSecurities.get(((Node) item).getNodeId());
                    if (security != null) {
                        return UiUtils.formatDate(controller, security.getRegistrationNotBefore());
                    }
                }
                return null;
              };
            // Sorting uses the stored Date rather than the formatted string that is displayed.
            // Rows without a NodeSecurity compare as null. The next three date columns follow the
            // same rule.
            Grid.Column<Object> registrationNotBeforeColumn = treeGrid.addColumn(registrationNotBeforeValueProvider).setComparator(item -> {
                if (item instanceof Node) {
                    NodeSecurity security = nodeSecurities.get(((Node) item).getNodeId());
                    if (security != null) {
                        return security.getRegistrationNotBefore();
                    }
                }
                return null;            
            }).setHeader(controller.getMessage("Registration Not Before")).setKey(controller.getMessage("Registration Not Before"));
            registrationNotBeforeColumn.setVisible(false);
            valueProviderMap.put(registrationNotBeforeColumn, registrationNotBeforeValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Registration Not Before")), controller.getMessage("Registration Not Before"));

            ValueProvider<Object, ?> registrationNotAfterValueProvider = item -> {
                if (item instanceof Node) {
                    NodeSecurity security = nodeSecurities.get(((Node) item).getNodeId());
                    if (security != null) {
                        return UiUtils.formatDate(controller, security.getRegistrationNotAfter());
                    }
                }
                return null;
              };
            Grid.Column<Object> registrationNotAfterColumn = treeGrid.addColumn(registrationNotAfterValueProvider).setComparator(item -> {
                if (item instanceof Node) {
                    NodeSecurity security = nodeSecurities.get(((Node) item).getNodeId());
                    if (security != null) {
                        return security.getRegistrationNotAfter();
                    }
                }
                return null;            
            }).setHeader(controller.getMessage("Registration Not After")).setKey(controller.getMessage("Registration Not After"));
            registrationNotAfterColumn.setVisible(false);
            valueProviderMap.put(registrationNotAfterColumn, registrationNotAfterValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Registration Not After")), controller.getMessage("Registration Not After"));

            ValueProvider<Object, ?> registrationTimeValueProvider = item -> {
                if (item instanceof Node) {
                    NodeSecurity security = nodeSecurities.get(((Node) item).getNodeId());
                    if (security != null) {
                        return UiUtils.formatDate(controller, security.getRegistrationTime());
                    }
                }
                return null;
              };
            Grid.Column<Object> registrationTimeColumn = treeGrid.addColumn(registrationTimeValueProvider).setComparator(item -> {
                if (item instanceof Node) {
                    NodeSecurity security = nodeSecurities.get(((Node) item).getNodeId());
                    if (security != null) {
                        return security.getRegistrationTime();
                    }
                }
                return null;            
            }).setHeader(controller.getMessage("Registration Time")).setKey(controller.getMessage("Registration Time"));
            registrationTimeColumn.setVisible(false);
            valueProviderMap.put(registrationTimeColumn, registrationTimeValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Registration Time")), controller.getMessage("Registration Time"));
            
            ValueProvider<Object, ?> loadTimeValueProvider = item -> {
                if (item instanceof Node) {
                    NodeSecurity security = nodeSecurities.get(((Node) item).getNodeId());
                    if (security != null) {
                        return UiUtils.formatDate(controller, security.getInitialLoadTime());
                    }
                }
                return null;
              };
            Grid.Column<Object> loadTimeColumn = treeGrid.addColumn(loadTimeValueProvider).setComparator(item -> {
                if (item instanceof Node) {
                    NodeSecurity security = nodeSecurities.get(((Node) item).getNodeId());
                    if (security != null) {
                        return security.getInitialLoadTime();
                    }
                }
                return null;            
            }).setHeader(controller.getMessage("Load Time")).setKey(controller.getMessage("Load Time"));
            loadTimeColumn.setVisible(false);
            valueProviderMap.put(loadTimeColumn,loadTimeValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Load Time")), controller.getMessage("Load Time"));

            ValueProvider<Object, ?> reverseLoadTimeValueProvider = item -> {
                if (item instanceof Node) {
                    NodeSecurity security = nodeSecurities.get(((Node) item).getNodeId());
                    if (security != null) {
                        return UiUtils.formatDate(controller, security.getRevInitialLoadTime());
                    }
                }
                return null;
              };
            Grid.Column<Object> reverseLoadTimeColumn = treeGrid.addColumn(reverseLoadTimeValueProvider).setComparator(item -> {
                if (item instanceof Node) {
                    NodeSecurity security = nodeSecurities.get(((Node) item).getNodeId());
                    if (security != null) {
                        return security.getRevInitialLoadTime();
                    }
                }
                return null;            
            }).setHeader(controller.getMessage("Reverse Load Time")).setKey(controller.getMessage("Reverse Load Time"));
            reverseLoadTimeColumn.setVisible(false);              
            valueProviderMap.put(reverseLoadTimeColumn, reverseLoadTimeValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Reverse Load Time")), controller.getMessage("Reverse Load Time"));

            ValueProvider<Object, ?> configVersionValueProvider = item -> {
              if (item instanceof Node) {
                  return ((Node) item).getConfigVersion();
              } else {
                  return null;
              }
            };
            Grid.Column<Object> configVersionColumn = treeGrid.addColumn(configVersionValueProvider).setHeader(controller.getMessage("Config Version")).setKey(controller.getMessage("Config Version"));
            configVersionColumn.setVisible(false);
            valueProviderMap.put(configVersionColumn, configVersionValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Config Version")),controller.getMessage("Config Version"));

            ValueProvider<Object, ?> batchInErrorCountValueProvider = item -> {
              if (item instanceof Node) {
                  return ((Node) item).getBatchInErrorCount();
              } else {
                  return null;
              }
            };
            Grid.Column<Object> batchInErrorCountColumn = treeGrid.addColumn(batchInErrorCountValueProvider).setHeader(controller.getMessage("Batch In Error Count")).setKey(controller.getMessage("Batch In Error Count"));
            batchInErrorCountColumn.setVisible(false);
            valueProviderMap.put(batchInErrorCountColumn, batchInErrorCountValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Batch In Error Count")), controller.getMessage("Batch In Error Count"));

            ValueProvider<Object, ?> batchToSendCountValueProvider = item -> {
              if (item instanceof Node) {
                  return ((Node) item).getBatchToSendCount();
              } else {
                  return null;
              }
            };
            Grid.Column<Object> batchToSendCountColumn = treeGrid.addColumn(batchToSendCountValueProvider).setHeader(controller.getMessage("Batch to Send Count")).setKey(controller.getMessage("Batch to Send Count"));
            batchToSendCountColumn.setVisible(false);
            valueProviderMap.put(batchToSendCountColumn, batchToSendCountValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Batch to Send Count")), controller.getMessage("Batch to Send Count"));

            // This runs once, after every column exists. A column added after this loop is neither
            // resizable nor sortable unless it is set separately.
            for (Grid.Column<Object> column : treeGrid.getColumns()) {
                column.setResizable(true).setSortable(true);
            }
            treeGrid.addSelectionListener(this);
            
            treeGrid.addItemClickListener(event -> _lambda$init$9b1b5227$8(event));
            
            // LinkedHashSet keeps expanded items in the order they were expanded. User-driven
            // expansion is tracked apart from expandedItems.
            expandedItems = new LinkedHashSet<>();
            userExpandedItems = new LinkedHashSet<>();
            treeGrid.addExpandListener(event -> _lambda$init$9b1b5227$9(event));
            treeGrid.addCollapseListener(event -> _lambda$init$9b1b5227$10(event));

            content.addAndExpand(treeGrid);

            HorizontalLayout hlayout = new HorizontalLayout();
            content.add(hlayout);
            selectAllLink = UiUtils.createLinkButton(controller.getMessage("Select All"));
            hlayout.add(selectAllLink);
            selectAllLink.addClickListener(event -> _lambda$init$9b1b5227$11(event));
            Button selectNoneLink = UiUtils.createLinkButton(controller.getMessage("Select None"));
            hlayout.add(selectNoneLink);
            selectNoneLink.addClickListener(event -> _lambda$init$9b1b5227$12(event));
            // The spacer pushes the node count to the right edge, opposite the Select All and
            // Select None links.
            hlayout.addAndExpand(new Span());
            hlayout.setWidth("99%");
            numberOfNodesSpan = new Span();
            numberOfNodesSpan.setSizeUndefined();
            hlayout.add(numberOfNodesSpan);
        }
    }
}
