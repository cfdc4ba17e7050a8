/*
 * Shows the nodes known to the current engine in a tree grid and lets the user act on the selected
 * rows: start, stop, uninstall or unlock them, handle registration, send SQL, BeanShell scripts,
 * table schemas or configuration, and open connection tests, a terminal or the load wizard.
 * onRefresh reloads security, heartbeat, offline, batch-error and registration data, builds a
 * parent-to-children map from each node's created-at node id, filters the root nodes, and fills
 * treeData with registration requests and roots. Children are added only when a row is expanded,
 * in index ranges represented by NodeGroup2 rows. selectionChange turns menus and buttons on or
 * off from the selected rows and the user's privileges, and menu clicks arrive through
 * onComponentEvent and handleMenuAction. Each refresh also writes a CSV of all nodes to a temp
 * file behind the Export button.
 */
package com.norsator.symmetric.console.impl;

import bsh.Parser;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.common.AbstractScreen;
import com.norsator.symmetric.console.ui.common.ConfirmDialog;
import com.norsator.symmetric.console.ui.common.ConfirmDialog.ConfirmCloseListener;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.Refreshable2;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.Grid.Column;
import com.vaadin.flow.component.grid.Grid.SelectionMode;
import com.vaadin.flow.component.grid.HeaderRow;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.treegrid.CollapseEvent;
import com.vaadin.flow.component.treegrid.ExpandEvent;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.provider.hierarchy.TreeData;
import com.vaadin.flow.data.provider.hierarchy.TreeDataProvider;
import com.vaadin.flow.data.selection.SelectionEvent;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.Version;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeHost;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.symmetric.model.RegistrationRequest;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IDataService;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.service.IRegistrationService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.symmetric.service.impl.DataService;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.ExportFileDownloader;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The panel is its own click listener for all twelve submenu items and its own selection listener
 * for the tree grid. Those callbacks, and the row, expand and collapse handlers, share the fields
 * below. Those fields describe the tree as it is now shown.
 */
public class NodesPanel 
	extends AbstractScreen 
	implements ScreenPanel, Refreshable2, ComponentEventListener<ClickEvent<MenuItem>>, SelectionListener<Grid<Object>, Object>
{
    /**
     * Used by uninstallEngine to log failures; it is keyed on the runtime class, so a subclass
     * logs under its own name.
     */
    final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	private static final long serialVersionUID = 1L;

	private TreeGrid<Object> treeGrid;
	/**
	 * The single model behind the grid: it holds Node, RegistrationRequest and NodeGroup2 items
	 * together. onRefresh clears and refills it, the expand and collapse handlers edit it in
	 * place, and refreshGrid wraps it in a new provider after each change.
	 */
	private TreeData<Object> treeData = new TreeData<Object>();
    /**
     * Every node from the node service at the last refresh, unfiltered; the hierarchy is built
     * from it and exportCsv writes one CSV row per entry.
     */
    private List<Node> nodes;
	/**
	 * Last heartbeat per node id; null until the first refresh, which getLastHeartbeat checks
	 * before reading it.
	 */
	private Map<String,Date> lastHeartbeats;	
	/**
	 * Ids of nodes with outgoing or incoming batches in error; replaced with a fresh set on every
	 * refresh and read by getNodeStatus through the status column and the row styles.
	 */
	private Set<String> nodeIdsInError = new HashSet<>();
	/**
	 * Nodes that passed the filter, plus all their descendants; its size is the total shown in the
	 * row count label, for example "Rows Returned: 12 of 40 nodes".
	 */
	private Set<Node> displayedNodes;
	/**
	 * Items the user has expanded, kept in insertion order so refreshGrid can expand them again
	 * after it replaces the data provider; cleared by onRefresh because the rebuilt tree starts
	 * fully collapsed.
	 */
	private Set<Object> expandedItems;
    /**
     * Direct children of each node, sorted. includeNode removes children that fail the filter, so
     * during filtering this map also decides what an expand will show.
     */
    private Map<Node,List<Node>> childrenByNode;
    private Collection<?> pendingRemovals;
    /**
     * Maps each grid column to the provider that renders it, so exportCsv can compute the same
     * cell text for a node without going through the grid; each column added in the constructor is
     * registered here.
     */
    private Map<Column<Object>,ValueProvider<Object,?>> columnValueProviders;
	
    private HorizontalLayout toolbar;
	private Span rowCountLabel;
    /**
     * Number of Node rows currently in treeData (group rows and registration requests are not
     * counted). onRefresh sets it, and the expand and collapse handlers adjust it.
     */
    private int visibleRowCount;
    /**
     * While true, selectionChange does nothing. Code that selects several items in a row keeps it
     * true for all but the last select call, so the menu state is worked out once rather than per
     * item.
     */
    private boolean suppressSelectionChange;
    
    /**
     * Status texts returned by getNodeStatus. They appear in the Status column, are matched
     * case-insensitively by the filter field, and some are checked in getRowClassName to highlight
     * a row.
     */
    protected static final String STATUS_STOPPED = "Stopped";
    protected static final String STATUS_STARTING = "Starting";
    protected static final String STATUS_OFFLINE = "Offline";
    protected static final String STATUS_REGISTERED = "Registered";
    protected static final String STATUS_UNREGISTERED = "Unregistered";
    protected static final String STATUS_MISSING_NODE_SECURITY = "Missing Node Security";
    protected static final String STATUS_NOT_ENABLED = "Not Enabled";
    protected static final String STATUS_OPEN = "Open";
    protected static final String STATUS_REGISTRATION_ERROR = "Registration Error";
    protected static final String STATUS_BATCH_ERROR = "Batch Error";
    protected static final String STATUS_LOCKED_OUT = "Locked Out";
    
    /**
     * Select All is disabled once more than this many node rows are present; for example 1001
     * visible nodes turns it off, 1000 leaves it on.
     */
    protected static final int SELECT_ALL_LIMIT = 1000;
    
    /**
     * Current filter text; null or blank means every root node is shown. Set by the filter field
     * and read by includeNode during onRefresh.
     */
    private String filterText = null;
    
    /**
     * Ids reported offline for the configured number of minutes; getNodeStatus reads it, so
     * statuses can only be computed after the first refresh has set it.
     */
    private List<String> offlineNodeIds = null;
    /**
     * Security record per node id, loaded on refresh; a missing entry drives the Missing Node
     * Security status and blanks the registration and load time columns.
     */
    private Map<String,NodeSecurity> nodeSecurities = null;
    
    private Span offlineNoticeLabel;
    /**
     * Node group links loaded on refresh. selectionChange uses them to tell whether a selected
     * node's group is linked directly to this node's group or has no link at all.
     */
    private List<NodeGroupLink> nodeGroupLinks;
    /**
     * The top-level menu items and their submenu items are kept as fields so selectionChange can
     * enable them and set their tooltips. handleMenuAction tells the items apart by their text,
     * not by these references.
     */
    private MenuItem controlMenuItem;
    private MenuItem startItem;
    private MenuItem uninstallItem;
    private MenuItem stopItem;
    private MenuItem unlockItem;
    private MenuItem sendMenuItem;
    private MenuItem sqlItem;
    private MenuItem bshItem;
    private MenuItem tableSchemaItem;
    private MenuItem configurationItem;
    private MenuItem registrationItem;
    private MenuItem allowItem;
    private MenuItem rejectItem;
    private MenuItem reopenItem;
    private MenuItem unregisterItem;
    private Span introLabel;
    private Button exportButton;
    /**
     * Download anchor that wraps the Export button once the first export file exists; a new one
     * replaces it on every refresh.
     */
    private Anchor exportLink;
    /**
     * Temp file behind the current export link; the previous file is deleted as soon as a newer
     * one replaces it.
     */
    private File exportFile;
    private Button testConnectionButton;
    private Button terminalButton;
    private Button loadDataButton;
    private Button selectAllButton;
    private Span verticalRule;

	/**
	 * Builds the toolbar, menus, grid columns and selection links but loads no data; the grid
	 * stays empty until onRefresh runs. The control, send and registration menus and the Test
	 * Connection and Terminal buttons start disabled until selectionChange enables them.
	 */
	public NodesPanel(ConsoleController controller) {
		super(controller, null, "Manage nodes and view their status.");
		setSizeFull();

		this.introLabel = new Span();
		content.add(introLabel);
		
		offlineNoticeLabel = new Span();
        content.add(offlineNoticeLabel);        
        
        Span loadOnlyMessage = new Span("* denotes a load/extract only node");
        content.add(loadOnlyMessage);
		
		toolbar = new HorizontalLayout();
		toolbar.setSpacing(true);
		Button refreshNow = UiUtils.createIconButton(VaadinIcon.REFRESH);
        // Casting the lambda to an intersection with Serializable makes the lambda object itself
        // serializable; the listeners below use the same pattern so the component can be
        // serialized with the session.
        refreshNow.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)(event) -> onRefreshClick(event));
        toolbar.add(refreshNow);

        exportButton = new Button(controller.getMessage("Export"));
		exportButton.getStyle().set("margin", "4px 16px");
		exportButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)(event) -> onExportClick(controller, event));
		
		Button addNodeButton = new Button(controller.getMessage("Add..."));
		// A user with write privilege gets a working button. A user with read-only privilege sees
		// it disabled, with a tooltip naming their role. A user without read privilege does not
		// get the button in the toolbar at all, as the next check decides.
		if(controller.getConsoleUser().hasPrivilegeWrite("Add Node")) {
		    addNodeButton.setEnabled(true);
	        addNodeButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)(event) -> onAddNodeClick(event));
		} else {
		    addNodeButton.setEnabled(false);
            addNodeButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
		}
		if(controller.getConsoleUser().hasPrivilegeRead("Add Node")) {
		    toolbar.add(addNodeButton);
		}
		
		if(loadDataButton == null) {
            loadDataButton = new Button(controller.getMessage("Load Data..."));
        }

        // The click listener is attached only for writers; onRowClick later turns this button on
        // or off for the row that was clicked.
        if(controller.getConsoleUser().hasPrivilegeWrite("Load Data")) {
            loadDataButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)(event) -> onLoadDataClick(event));
            loadDataButton.setEnabled(true);
        } else {
            loadDataButton.setEnabled(false);
            loadDataButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
        }
        if(controller.getConsoleUser().hasPrivilegeRead("Load Data")) {
            toolbar.add(loadDataButton);
        }
		toolbar.add(exportButton);
		
        // Besides separating the groups of buttons, this rule is where exportCsv inserts the
        // export link once the Export button is no longer a direct child of the toolbar.
        this.verticalRule = new Span();
        verticalRule.setClassName("vrule");
        verticalRule.setWidth(null);
        verticalRule.setHeight("100%");
        toolbar.add(verticalRule);
        
        // Control menu:
        MenuBar controlMenuBar = new MenuBar();
        // Top-level items get no listener of their own; they only open their submenu, and they
        // stay disabled until a selection makes at least one submenu action possible.
        controlMenuItem = controlMenuBar.addItem("Control", null);
        controlMenuItem.add(UiUtils.getDropdownIcon());
        SubMenu controlSubMenu = controlMenuItem.getSubMenu();
        // Each submenu item passes this panel as its listener, so every click lands in
        // onComponentEvent and then handleMenuAction, which matches on the item text.
        startItem = controlSubMenu.addItem("Start", this);
        stopItem = controlSubMenu.addItem("Stop", this);
        uninstallItem = controlSubMenu.addItem("Uninstall", this);
        unlockItem = controlSubMenu.addItem("Unlock", this);
        controlMenuItem.setEnabled(false);
        
        // Send menu:
        MenuBar sendMenuBar = new MenuBar();
        sendMenuItem = sendMenuBar.addItem("Send", null);
        sendMenuItem.add(UiUtils.getDropdownIcon());
        SubMenu sendSubMenu = sendMenuItem.getSubMenu();
        sqlItem = sendSubMenu.addItem("SQL Script", this);
        bshItem = sendSubMenu.addItem("BSH Script", this);
        tableSchemaItem = sendSubMenu.addItem("Table Schema", this);
        configurationItem = sendSubMenu.addItem("Configuration", this);
        sendMenuItem.setEnabled(false);

        // Register menu:
        MenuBar registerMenuBar = new MenuBar();
        registrationItem = registerMenuBar.addItem("Registration", null);
        registrationItem.add(UiUtils.getDropdownIcon());
        SubMenu registerSubMenu = registrationItem.getSubMenu();
        allowItem = registerSubMenu.addItem("Allow", this);
        rejectItem = registerSubMenu.addItem("Reject", this);
        reopenItem = registerSubMenu.addItem("Reopen", this);
        unregisterItem = registerSubMenu.addItem("Unregister", this);
        registrationItem.setEnabled(false);

        // A menu appears if the user can read at least one of its actions; write privileges are
        // checked later, item by item, in selectionChange.
        if(controller.getConsoleUser().hasPrivilegeRead("Start/Stop Node") ||
                controller.getConsoleUser().hasPrivilegeRead("Uninstall Node")) {
            toolbar.add(controlMenuBar);
        }

        if(controller.getConsoleUser().hasPrivilegeRead("Allow/Reject Registration") ||
                controller.getConsoleUser().hasPrivilegeRead("Reopen Registration") ||
                controller.getConsoleUser().hasPrivilegeRead("Unregister Node")) {
            toolbar.add(registerMenuBar);
        }

		if(controller.getConsoleUser().hasPrivilegeRead("Send SQL Scripts") ||
		        controller.getConsoleUser().hasPrivilegeRead("Send BSH Scripts") ||
		        controller.getConsoleUser().hasPrivilegeRead("Table Schema") ||
		        controller.getConsoleUser().hasPrivilegeRead("Configuration")) {
	        toolbar.add(sendMenuBar);
		}
		
        // Starts disabled even for users with the privilege; selectionChange enables it when the
        // selection allows a ping and the user can write Test Connection.
        testConnectionButton = new Button(controller.getMessage("Test Connection"));
        testConnectionButton.setEnabled(false);
        testConnectionButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)(event) -> onDiagnosticClick(event));
        if(controller.getConsoleUser().hasPrivilegeRead("Test Connection")) {
            toolbar.add(testConnectionButton);
        }

        if(terminalButton == null) {
            terminalButton = new Button(controller.getMessage("Terminal"));
        }

        // The button starts disabled in both branches; only writers get the click listener, and
        // selectionChange enables it when sending to the selection is allowed.
        if(controller.getConsoleUser().hasPrivilegeWrite("Terminal")) {
            terminalButton.setEnabled(false);
            terminalButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)(event) -> onTerminalClick(event));
        } else {
            terminalButton.setEnabled(false);
            terminalButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
        }
        if(controller.getConsoleUser().hasPrivilegeRead("Terminal")) {
            toolbar.add(terminalButton);
        }

		// The expanding empty span pushes the filter field and the column toggler to the right end
		// of the toolbar.
		toolbar.addAndExpand(new Span());
		
	    TextField filterField = new TextField();
	    filterField.setPlaceholder("Filter nodes");
	    filterField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
	    // In LAZY mode the value change fires only after typing pauses for the 200 ms timeout set
	    // next; each change runs a full onRefresh, reloading every service query.
	    filterField.setValueChangeMode(ValueChangeMode.LAZY);
	    filterField.setValueChangeTimeout(200);
        filterField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField,String>> & Serializable)(e -> onFilterChanged(e)));
        toolbar.add(filterField);
        
        ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
		toolbar.add(columnVisibilityToggler);

		content.add(toolbar);
		
		// Multi-select grid; onRowClick handles double clicks and the Load Data button, while the
		// separate onItemClick listener added later narrows the selection to the clicked row.
		treeGrid = new TreeGrid<Object>();
		treeGrid.addItemClickListener((ComponentEventListener<ItemClickEvent<Object>> & Serializable)(event) -> onRowClick(controller, event));
		// The generator calls getNodeStatus for every rendered Node row to mark problem rows and
		// to show the local node in bold.
		treeGrid.setClassNameGenerator((SerializableFunction<Object,String> & Serializable)(event) -> getRowClassName(controller, event));
		treeGrid.setSelectionMode(SelectionMode.MULTI);
        treeGrid.setSizeFull();
        
        columnValueProviders = new HashMap<>();

        // Group rows show the range of child ids they cover: children n5 through n9 give
        // "[n5-n9]", and a range holding one child gives "[n5]". An unexpanded group row has
        // lastIndex -1 and shows an HTML-escaped "<empty>". Registration requests fall through to
        // "?".
        ValueProvider<Object,?> nodeIdValueProvider = (ValueProvider<Object,?> & Serializable)(item -> {
        	if(item instanceof Node) {
        		return ((Node) item).getNodeId();        		
        	} else if(item instanceof NodeGroup2) {
        		NodeGroup2 group = (NodeGroup2) item;
        		if(group.isEmpty2()) {
        			return "&lt;empty&gt;";
        		} else {
        			String firstChildId = group.getFirstChildNodeId();
        			String lastChildId = group.getLastChildNodeId();
        			if(!firstChildId.equals(lastChildId)) {
                        return "[" + firstChildId + "-" + lastChildId + "]";
        			} else {
        			    return "[" + firstChildId + "]";
        			}
        		}
        	} else {
        	    return "?";
        	}
        });
        // The hierarchy column carries the expand and collapse toggles. Column keys are the
        // translated header texts, so getColumnByKey must be passed the same translated message.
        columnValueProviders.put(treeGrid.addHierarchyColumn(nodeIdValueProvider)
                .setHeader(controller.getMessage("Node Id"))
                .setKey(controller.getMessage("Node Id")), 
                nodeIdValueProvider);

        columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Node Id")),
                controller.getMessage("Node Id"));

       
        // Unlike most columns, external id and group id are also filled for registration request
        // rows.
        ValueProvider<Object,?> externalIdValueProvider = (ValueProvider<Object,?> & Serializable)(item -> {
            if(item instanceof Node) {
                return ((Node) item).getExternalId();
            } else if(item instanceof RegistrationRequest) {
                return ((RegistrationRequest) item).getExternalId();
            } else {
                return null;
            }
        });
        columnValueProviders.put(treeGrid.addColumn(externalIdValueProvider)
                .setHeader(controller.getMessage("External Id"))
                .setKey(controller.getMessage("External Id")), 
                externalIdValueProvider);
        columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("External Id")),
                controller.getMessage("External Id"));

        ValueProvider<Object,?> nodeGroupIdValueProvider = (ValueProvider<Object,?> & Serializable)(item -> {
            if(item instanceof Node) {
                return ((Node) item).getNodeGroupId();
            } else if(item instanceof RegistrationRequest) {
                return ((RegistrationRequest) item).getNodeGroupId();
            } else {
                return null;
            }
        });
        columnValueProviders.put(treeGrid.addColumn(nodeGroupIdValueProvider)
                .setHeader(controller.getMessage("Group Id"))
                .setKey(controller.getMessage("Group Id")), 
                nodeGroupIdValueProvider);
        columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Group Id")),
                controller.getMessage("Group Id"));

        // The status is recomputed through getNodeStatus each time a cell is rendered, so start or
        // stop results show after refreshGrid without reloading the services.
        ValueProvider<Object,?> statusValueProvider = (ValueProvider<Object,?> & Serializable)(this::getStatusValue);
        columnValueProviders.put(treeGrid.addColumn(statusValueProvider)
                .setHeader(controller.getMessage("Status"))
                .setKey(controller.getMessage("Status")), 
                statusValueProvider);
        columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Status")),
                controller.getMessage("Status"));

        // Heartbeat times come from the map loaded on refresh; a node with no heartbeat shows an
        // empty string.
        ValueProvider<Object,?> heartbeatTimeValueProvider = (ValueProvider<Object,?> & Serializable)(this::getLastHeartbeat);
        columnValueProviders.put(treeGrid.addColumn(heartbeatTimeValueProvider)
                .setHeader(controller.getMessage("Last Heartbeat"))
                .setKey(controller.getMessage("Last Heartbeat")), 
                heartbeatTimeValueProvider);
        columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Last Heartbeat")),
                controller.getMessage("Last Heartbeat"));

        ValueProvider<Object,?> syncUrlValueProvider = (ValueProvider<Object,?> & Serializable)(item -> {
            if(item instanceof Node) {
                return ((Node) item).getSyncUrl();
            } else {
                return null;
            }
        });
        columnValueProviders.put(treeGrid.addColumn(syncUrlValueProvider)
                .setHeader(controller.getMessage("Sync URL"))
                .setKey(controller.getMessage("Sync URL")), 
                syncUrlValueProvider);
        columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Sync URL")),
                controller.getMessage("Sync URL"));
        
        ValueProvider<Object,?> symmetricVersionValueProvider = (ValueProvider<Object,?> & Serializable)(item -> {
        	if(item instanceof Node) {
        		return ((Node) item).getSymmetricVersion();
        	} else {
        		return null;
        	}
        });
        columnValueProviders.put(treeGrid.addColumn(symmetricVersionValueProvider)
                .setHeader(controller.getMessage("Version"))
                .setKey(controller.getMessage("Version")),
                symmetricVersionValueProvider);
        columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Version")),
                controller.getMessage("Version"));
        
        ValueProvider<Object,?> schemaVersionValueProvider = (ValueProvider<Object,?> & Serializable)(item -> {
            if(item instanceof Node) {
                return ((Node) item).getSchemaVersion();
            } else {
                return null;
            }
        });
        // Hidden by default; users can show it through the column toggler. The same applies to the
        // deployment type, registration, load, reverse load and config version columns below.
        Column<Object> schemaVersionColumn = treeGrid.addColumn(schemaVersionValueProvider)
                .setHeader(controller.getMessage("Schema Version"))
                .setKey(controller.getMessage("Schema Version"));
        schemaVersionColumn.setVisible(false);
        columnValueProviders.put(schemaVersionColumn,
                schemaVersionValueProvider);
        columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Schema Version")),
                controller.getMessage("Schema Version"));

        ValueProvider<Object,?> databaseValueProvider = (ValueProvider<Object,?> & Serializable)(item -> {
        	if(item instanceof Node) {
        		String databaseType = ((Node) item).getDatabaseType();
        		String deploymentSubType = ((Node) item).getDeploymentSubType();
        		// Load-only nodes get a trailing "*", matching the legend added at the top of the
        		// panel; for example a database type "h2" with sub type "load-only" shows "h2*".
        		if(deploymentSubType != null && deploymentSubType.equals("load-only")) {
        			databaseType += "*";
        		}
        		return databaseType;
        	} else {
        		return null;
        	}
        });
        columnValueProviders.put(treeGrid.addColumn(databaseValueProvider)
                .setHeader(controller.getMessage("Database"))
                .setKey(controller.getMessage("Database")),
                databaseValueProvider);
        columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Database")),
                controller.getMessage("Database"));
        
        ValueProvider<Object,?> deploymentTypeValueProvider = (ValueProvider<Object,?> & Serializable)(item -> {
        	if(item instanceof Node) {
        		return ((Node) item).getDeploymentType();
        	} else {
        		return null;
        	}
        });
        Column<Object> deploymentTypeColumn = treeGrid.addColumn(deploymentTypeValueProvider)
                .setHeader(controller.getMessage("Deployment Type"))
                .setKey(controller.getMessage("Deployment Type"));
        deploymentTypeColumn.setVisible(false);
        columnValueProviders.put(deploymentTypeColumn,
                deploymentTypeValueProvider);
        columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Deployment Type")),
                controller.getMessage("Deployment Type"));

        ValueProvider<Object,?> registrationTimeValueProvider = (ValueProvider<Object,?> & Serializable)(this::getRegistrationTime);
        Column<Object> registrationTimeColumn = treeGrid.addColumn(registrationTimeValueProvider)
                .setHeader(controller.getMessage("Registration Time"))
                .setKey(controller.getMessage("Registration Time"));
        registrationTimeColumn.setVisible(false);                
        columnValueProviders.put(registrationTimeColumn, 
                registrationTimeValueProvider);
        columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Registration Time")),
                controller.getMessage("Registration Time"));

        ValueProvider<Object,?> loadTimeValueProvider = (ValueProvider<Object,?> & Serializable)(this::getLoadTime);
        Column<Object> loadTimeColumn = treeGrid.addColumn(loadTimeValueProvider)
                .setHeader(controller.getMessage("Load Time"))
                .setKey(controller.getMessage("Load Time"));
        loadTimeColumn.setVisible(false);
        columnValueProviders.put(loadTimeColumn,
                loadTimeValueProvider);
        columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Load Time")),
                controller.getMessage("Load Time"));

        ValueProvider<Object,?> reverseLoadTimeValueProvider = (ValueProvider<Object,?> & Serializable)(this::getReverseLoadTime);
        Column<Object> reverseLoadTimeColumn = treeGrid.addColumn(reverseLoadTimeValueProvider)
                .setHeader(controller.getMessage("Reverse Load Time"))
                .setKey(controller.getMessage("Reverse Load Time"));
        reverseLoadTimeColumn.setVisible(false);
        columnValueProviders.put(reverseLoadTimeColumn,
                reverseLoadTimeValueProvider);
        columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Reverse Load Time")),
                controller.getMessage("Reverse Load Time"));

        ValueProvider<Object,?> configVersionValueProvider = (ValueProvider<Object,?> & Serializable)(item -> {
        	if(item instanceof Node) {
        		return ((Node) item).getConfigVersion();
        	} else {
        		return ((String) null);
        	}
        });
        Column<Object> configVersionColumn = treeGrid.addColumn(configVersionValueProvider)
                .setHeader(controller.getMessage("Config Version"))
                .setKey(controller.getMessage("Config Version"));
        configVersionColumn.setVisible(false);
        columnValueProviders.put(configVersionColumn,
                configVersionValueProvider);
        columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Config Version")),
                controller.getMessage("Config Version"));
        
        // Sorting is off on every column, so the grid shows rows in treeData order: registration
        // requests first, then sorted roots, then sorted children.
        treeGrid.getColumns().forEach((Column<Object> column) -> {
            column.setResizable(true);
            column.setSortable(false);
        });
        
        // React to changes of the selected rows:
    	treeGrid.addSelectionListener(this);
    	
    	// Clicking a row selects only that row:
    	treeGrid.addItemClickListener((ComponentEventListener<ItemClickEvent<Object>> & Serializable)(event) -> onItemClick(event));

    	// Expand "group" rows:
    	expandedItems = new LinkedHashSet<>();
    	// Expanding replaces a node's empty group row with its real children, or with range
    	// groups; collapsing removes them again, as onExpand and onCollapse show.
    	treeGrid.addExpandListener((ComponentEventListener<ExpandEvent<Object, TreeGrid<Object>>> & Serializable)(event) -> onExpand(controller, event));
        treeGrid.addCollapseListener((ComponentEventListener<CollapseEvent<Object, TreeGrid<Object>>> & Serializable)(event) -> onCollapse(event));

        // The grid takes all remaining vertical space in the content layout.
        content.addAndExpand(treeGrid);

		HorizontalLayout hlayout = new HorizontalLayout();
		content.add(hlayout);

		// Select All picks every item in treeData, including group rows and registration requests;
		// refresh disables it above SELECT_ALL_LIMIT node rows.
		selectAllButton = UiUtils.createLinkButton(controller.getMessage("Select All"));
		hlayout.add(selectAllButton);
        selectAllButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)(event) -> selectAllVisible(event));
		
        Button selectNoneLink = UiUtils.createLinkButton(controller.getMessage("Select None"));
        hlayout.add(selectNoneLink);
        selectNoneLink.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)(event) -> clearSelection(event));

		hlayout.addAndExpand(new Span());
		hlayout.setWidth("99%");

        rowCountLabel = new Span();
        rowCountLabel.setSizeUndefined();
        hlayout.add(rowCountLabel);
	}
	
	/**
	 * Minutes without a check-in before a node counts as offline, read from the parameter service
	 * with a default of 1440, which is 24 hours.
	 */
	protected int getOfflineMinutes() {
		IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
		return parameterService.getInt("console.report.as.offline.minutes", 1440);				
	}

	@Override
	public String getTitleKey() {
		return "Manage Nodes";
	}

	/**
	 * Status rules are checked in order and the first match wins. A node with 4 failed logins
	 * where the maximum is 3 is Locked Out even if its batches are in error; a maximum of 0 or
	 * less skips the lockout rule. The local identity with a blank id is Unregistered. Missing
	 * security counts only when this engine is not the registration server. Nodes hosted by a
	 * local engine report Starting or Stopped from that engine's state, and everything else that
	 * passes is Registered.
	 */
	protected String getNodeStatus(Node node, NodeSecurity security, Node identity, Set<String> nodesInError) {
		
        int maxFailedAttempts = controller.getSymmetricEngine().getParameterService().getInt("node.password.failed.attempts");
        if (maxFailedAttempts>0 && security != null && security.getFailedLogins() >= maxFailedAttempts) {
            return STATUS_LOCKED_OUT;
        } else if (node.equals(identity) && StringUtils.isBlank(node.getNodeId())) {
			return STATUS_UNREGISTERED;
		} else if (security == null && !controller.getSymmetricEngine().getNodeService().isRegistrationServer()) {
            return STATUS_MISSING_NODE_SECURITY;
		} else if (nodesInError.contains(node.getNodeId())) {
			return STATUS_BATCH_ERROR;
		} else if (security != null && !security.hasRegistered()) {
			return STATUS_OPEN;
		} else if (!node.isSyncEnabled()) {
			return STATUS_NOT_ENABLED;
		} else if (offlineNodeIds.contains(node.getNodeId())) {
			return STATUS_OFFLINE;
		} else {
			// This loop compares the node to each local engine's identity id, so only nodes hosted
			// in this process can show Starting or Stopped.
			Collection<ISymmetricEngine> engines = controller.getSymmetricEngines();
			for (ISymmetricEngine engine : engines) {
				if (node.getNodeId().equals(
						engine.getNodeService().findIdentityNodeId())) {
					if (engine.isStarting()) {
						return STATUS_STARTING;
					} else if (!engine.isStarted()) {
						return STATUS_STOPPED;
					}
				}
			}
			return STATUS_REGISTERED;
		}
	}

	/**
	 * When the engine has no identity yet, returns a new unsaved Node with an empty id, built from
	 * the parameter service's group, sync URL and external id, so callers never get null.
	 * getNodeStatus reports that empty id as Unregistered, and getEngineForNode matches it to an
	 * engine without a cached identity.
	 */
	protected Node getIdentity() {
		Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
		if (identity == null) {
			IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
			identity = new Node("", parameterService.getNodeGroupId());
			identity.setSyncUrl(parameterService.getSyncUrl());
			identity.setExternalId(parameterService.getExternalId());
		}
		return identity;
	}

	/**
	 * Reloads every data source from the current engine and rebuilds the tree from scratch, then
	 * restores the previous selection and regenerates the export file. Calls are skipped entirely
	 * while no engine is selected.
	 */
	@Override
	public void onRefresh(Object... params) {
		if (controller.getSymmetricEngine() != null) {
			
			nodeGroupLinks = controller.getSymmetricEngine().getConfigurationService().getNodeGroupLinks(false);

			// The offline threshold is read once and used both for the notice text and for the
			// offline query, so the two always agree.
			int minutesBeforeNodeIsOffline = getOfflineMinutes();
			offlineNoticeLabel.setText(controller.getMessage("A node is considered offline if it has not checked in within the past %s minutes.  This value can be changed by changing the %s parameter.", minutesBeforeNodeIsOffline, "console.report.as.offline.minutes"));
	    
			INodeService nodeService = controller.getSymmetricEngine().getNodeService();		    
		    Node identity = getIdentity();

			introLabel.setText(controller.getMessage("The following are a list of nodes that communicate either directly or indirectly (through a tier) to %s.", identity.getNodeId()));
			nodeSecurities = nodeService.findAllNodeSecurity(false);
			lastHeartbeats = controller.getSymmetricEngine().getNodeService().findLastHeartbeats();				
			offlineNodeIds = nodeService.findOfflineNodeIds(minutesBeforeNodeIsOffline);
			lastHeartbeats = controller.getSymmetricEngine().getNodeService().findLastHeartbeats();
			// A new set each time, so nodes whose batch errors have cleared drop out of the Batch
			// Error status.
			nodeIdsInError = new HashSet<>();
			
	        nodeIdsInError.addAll(controller.getSymmetricEngine().getOutgoingBatchService().getNodesInError());
	        nodeIdsInError.addAll(controller.getSymmetricEngine().getIncomingBatchService().getNodesInError());

		    nodes = nodeService.findAllNodes();
		    
		    // Build the node hierarchy:
		    List<Node> allRootNodes = new ArrayList<>();
		    // A node is a child of another when its created-at node id equals the parent's id and
		    // it is not the parent itself; it is a root when its created-at id is null or its own
		    // id. For example A (created-at null), B (created-at A) and C (created-at B) give
		    // roots [A] and children A→[B], B→[C], C→[].
		    childrenByNode = new HashMap<>();
		    for(Node parent : nodes) {
		    	List<Node> children = new ArrayList<>();
		    	for(Node node : nodes) {
			    	if(!parent.getNodeId().equals(node.getNodeId()) && parent.getNodeId().equals(node.getCreatedAtNodeId())) {
			    		children.add(node);
			    	}
		    	}
		    	// Sorting uses Node's natural order, so child lists and range groups built from
		    	// them come out in a stable order.
		    	Collections.sort(children);
		    	childrenByNode.put(parent, children);
		    	
		    	String grandparentId = parent.getCreatedAtNodeId();
		    	if(grandparentId == null || grandparentId.equals(parent.getNodeId())) {
			    	allRootNodes.add(parent);
		    	}
		    }
		    
		    // Must be reset before includeNode runs, because includeNode adds every accepted node
		    // and its descendants to it.
		    displayedNodes = new HashSet<>();
		    List<Node> filteredRootNodes = new ArrayList<>(); 
		    // includeNode can prune children from childrenByNode when a filter is set, so this
		    // pass also decides which children an expand will show.
		    for(Node node : allRootNodes) {
		    	if(includeNode(node)) {
			    	filteredRootNodes.add(node);
		    	}
		    }
	    	Collections.sort(filteredRootNodes);

		    // Registration requests are added at the top level before any node and are not checked
		    // against the filter text.
		    List<RegistrationRequest> requests = controller.getSymmetricEngine().getRegistrationService().getRegistrationRequests(false);

		    // Expanded items are forgotten because the rebuilt tree contains only roots and empty
		    // group rows; refreshGrid would otherwise try to expand items that are gone.
		    treeData.clear();
		    expandedItems.clear();
	    	for(RegistrationRequest request : requests) {
		    	treeData.addItem(null, request);
	    	}
		    for(Node node : filteredRootNodes) {
		    	treeData.addItem(null, node);

		    	// The group row built from a parent id alone has lastIndex -1, so isEmpty2 is
		    	// true; that gives the root an expand toggle, and onExpand swaps it for the real
		    	// children.
		    	if(!childrenByNode.get(node).isEmpty()) {
	    	    	// Add a row where a group of this node's children can be expanded or collapsed.
	    	    	treeData.addItem(node, new NodeGroup2(node.getNodeId()));
		    	}
		    }
		    // The selection is copied before the provider is replaced so the same items can be
		    // selected again afterwards.
		    List<Object> selectedItems = treeGrid.getSelectedItems()
                    .stream()
                    .collect(Collectors.toList());
		    int itemCount = selectedItems.size();
		    
	        treeGrid.setDataProvider(new TreeDataProvider<Object>(treeData));
	        
            // At this point treeData holds only requests, roots and empty group rows, so the count
            // is the number of root nodes shown.
            visibleRowCount = 0;
            for(Object item : getVisibleItems()) {
                if(item instanceof Node) {
                    visibleRowCount++;
                }
            }
           
            rowCountLabel.setText(controller.getMessage("Rows Returned") + ": " + visibleRowCount + " of " + displayedNodes.size() + " nodes");
            
		    // When the root count is within the node.screen.max.children.to.display parameter,
		    // every top-level item is expanded; for example a limit of 100 with 40 roots expands
		    // all 40.
		    if(visibleRowCount <= controller.getSymmetricEngine().getParameterService().getInt("node.screen.max.children.to.display")) {
		        treeGrid.expand(getVisibleItems());
		    }
	        
	        // Select All stays usable up to SELECT_ALL_LIMIT node rows.
	        selectAllButton.setEnabled(visibleRowCount <= SELECT_ALL_LIMIT);

	        // For three saved items, the first two selects run with selectionChange suppressed,
	        // and the flag is cleared just before the third, so the menu state is worked out once.
	        if(itemCount > 0) {
	            suppressSelectionChange = true;
	            for(int i=0; i<itemCount; i++) {
	                if(i == itemCount-1) {
	                    suppressSelectionChange = false;
	                }
	                treeGrid.select(selectedItems.get(i));
	            }
	        }

	        // The export is rebuilt on each refresh so the download matches the data just loaded.
	        exportCsv();
		}		
	}
	
	/**
	 * Builds the CSV in memory from all nodes, not only the filtered ones and not registration
	 * requests, using the same value providers as the grid, including hidden columns. Every field
	 * is quoted with embedded quotes doubled. The grid's last column is not written, and a final
	 * Created At Node Id column takes its place.
	 */
	private void exportCsv() {
	    StringBuilder cellData = new StringBuilder();
        Iterator<Column<Object>> columnIterator = treeGrid.getColumns().iterator();
        Column<Object> column;
        while(columnIterator.hasNext() == true) {
            column = columnIterator.next();
            // Quotes inside a key are doubled per CSV rules; a key He said "x" is written as "He
            // said ""x""".
            String value = "\"" + column.getKey().replace("\"", "\"\"") + "\"";
            if(columnIterator.hasNext() == true) {
                cellData.append(value + ',');
            }
            
        }
        cellData.append("\"Created At Node Id\"\n");
        
        Iterator<Node> rowIterator =  nodes.iterator();
        Node node;
        while(rowIterator.hasNext()) {
            node = rowIterator.next();
            
            columnIterator = treeGrid.getColumns().iterator();
            while(columnIterator.hasNext() == true) {
                column = columnIterator.next();
                // A null cell is written as an empty unquoted field, while an empty string from a
                // provider becomes "".
                Object obj = columnValueProviders.get(column).apply(node);
                String value = "";
                if(obj !=null) {
                    value = "\"" + obj.toString().replace("\"", "\"\"") + "\"";
                }
                if(columnIterator.hasNext() == true) {
                    cellData.append(value + ',');
                }
            }
            // A null created-at id is written as an empty quoted field so each row still ends with
            // the same column count.
            String value = node.getCreatedAtNodeId();
            if(value == null) {
                cellData.append("\"\"\n");
            } else {
                cellData.append("\"" + value.replace("\"", "\"\"") + "\"\n");
            }
        }
        
        FileOutputStream outStream = null;
        File file = null;
        try {
            // Creates a uniquely named file in the system temp directory; the browser still
            // receives it as node-export.csv through the downloader below.
            file = File.createTempFile("node-export", ".csv");
            outStream = new FileOutputStream(file);
            // getBytes with no argument encodes with the platform default charset.
            outStream.write(cellData.toString().getBytes());
            
            // Closing here flushes the file before the downloader is built on it; the second close
            // in the finally block does nothing on an already closed stream.
            try {
                outStream.close();
            } catch (IOException e) {
                log.error("Problem closing File Stream", e);
            }
            
            ExportFileDownloader downloader = new ExportFileDownloader("node-export.csv", "text/csv", file);
            
            // The old link is emptied and removed so the Export button can be moved into the new
            // one.
            if(exportLink != null) {
                exportLink.removeAll();
                toolbar.remove(exportLink);
            }
            
            exportLink = new Anchor();
            exportLink.getStyle().set("margin", "0");
            exportLink.setHref(downloader);
            exportLink.setTarget("_blank");    
            exportLink.getElement().setAttribute("download", true);
            
            // On the first export the button is still a toolbar child and is swapped for the link.
            // Later the button sits inside the removed old link, so the new link goes just before
            // the vertical rule instead.
            if(toolbar.indexOf(exportButton) != -1) {
                toolbar.replace(exportButton, exportLink);
            } else {
                toolbar.addComponentAtIndex(toolbar.indexOf(verticalRule), exportLink);
            }
            exportLink.add(exportButton);
            // Only the newest export file is kept; the one it replaces is deleted immediately.
            if(exportFile != null) {
                exportFile.delete();
            }
            exportFile = file;
        } catch(Exception e) {
            log.error("", e);
        } finally {
            if(outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    log.error("Problem closing File Stream", e);
                }
            }
            // Even the current file is marked for deletion when the JVM exits.
            if(file != null) {
                file.deleteOnExit();
            }
        }
	}
	
	/**
	 * Redraws the grid after treeData has been edited without reloading anything from the
	 * services. It expands the remembered items again and restores the selection the same way
	 * onRefresh does. It does not recompute visibleRowCount; callers must keep that count current
	 * before calling.
	 */
	protected void refreshGrid() {
	    List<Object> selectedItems = treeGrid.getSelectedItems()
                .stream()
                .collect(Collectors.toList());
        int itemCount = selectedItems.size();
        
        // A new provider is built over the same treeData on each call, and expanded state is
        // applied afterwards from expandedItems.
        treeGrid.setDataProvider(new TreeDataProvider<Object>(treeData));
        treeGrid.expand(expandedItems);
        
        rowCountLabel.setText(controller.getMessage("Rows Returned") + ": " + visibleRowCount + " of " + displayedNodes.size() + " nodes");
        selectAllButton.setEnabled(visibleRowCount <= SELECT_ALL_LIMIT);

        // Widths are recalculated because rows just added or removed can change the widest cell in
        // a column.
        treeGrid.recalculateColumnWidths();
        
        if(itemCount > 0) {
            suppressSelectionChange = true;
            for(int i=0; i<itemCount; i++) {
                if(i == itemCount-1) {
                    suppressSelectionChange = false;
                }
                treeGrid.select(selectedItems.get(i));
            }
        }
        
	}
	
	/**
	 * Decides recursively whether a node is shown and records it in displayedNodes. With a blank
	 * filter every node is accepted along with all descendants. Otherwise a node is accepted when
	 * its status contains the filter ignoring case, or its external id, node id or group id
	 * contains it with case kept; for example "offline" matches the status "Offline", but "Store"
	 * does not match group "store". A rejected node is still shown if any child is accepted, and
	 * children that are not accepted are pruned from childrenByNode.
	 */
	protected boolean includeNode(Node node) {
		if(StringUtils.isBlank(filterText)) {
			displayedNodes.add(node);
			displayedNodes.addAll(getDescendants(node));
			return true;
		}

		// The status is computed with the same inputs as the Status column, so filtering by a
		// status text matches what the user sees.
		String status = getNodeStatus(node, nodeSecurities.get(node.getNodeId()), getIdentity(), nodeIdsInError);
		
		if(status != null && status.toLowerCase().contains(filterText.toLowerCase()) ||
				node.getExternalId().contains(filterText) || 
				node.getNodeId().contains(filterText) || 
				node.getNodeGroupId().contains(filterText)) {
			displayedNodes.add(node);
			displayedNodes.addAll(getDescendants(node));
			return true;
		}		
		
		// Iterates over a copy because non-matching children are removed from the map's list
		// inside the loop.
		Set<Node> children = new HashSet<>(childrenByNode.get(node));
		boolean childMeetsCriteria = false;
		if (!children.isEmpty()) {
			for (Node child : children) {
				// Each accepted child was already added to displayedNodes with its own descendants
				// by the recursive call; here only the parent is added.
				if (!(node.getNodeId().equals(child.getNodeId())) && includeNode(child)) {
					displayedNodes.add(node);
					childMeetsCriteria = true;
				} else {
					childrenByNode.get(node).remove(child);
				}
			}
		}
		return childMeetsCriteria;
	}

	/**
	 * Uses a 12-hour clock, with hours 01 to 12 and an AM/PM marker; a null date gives "" rather
	 * than null, so the column shows an empty cell.
	 */
	protected String formatDate(Date date) {
		if (date != null) {
			return new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aaa").format(date);
		} else {
			return "";
		}
	}

	public TreeGrid<Object> getTreeGrid() {
		return treeGrid;
	}
	
	/**
	 * Returns every item in treeData in depth-first order starting at the top level, including
	 * registration requests and group rows. Rows under collapsed parents are listed too, but
	 * collapsed branches have had their children removed by onCollapse.
	 */
	public List<Object> getVisibleItems() {
	    List<Object> itemList = new ArrayList<>();
	    collectItems(null, itemList);
		return itemList;
	}
	
	/**
	 * Descendants are collected to at most 25 levels, which also bounds the recursion if
	 * created-at ids form a loop.
	 */
	public Set<Node> getDescendants(Node parent) {
		return collectDescendants(parent, 1, 25);
	}
	
	/**
	 * At depth 25, children are still added but their own children are not visited. A node listed
	 * as its own child is skipped.
	 */
	public Set<Node> collectDescendants(Node parent, int depth, int limit) {
		Set<Node> children = new HashSet<>();
		for (Node child : childrenByNode.get(parent)) {
			if (!parent.equals(child)) {
				children.add(child);
				if (depth < limit) {
					children.addAll(collectDescendants(child, depth + 1, limit));
				}
			}
		}
		return children;
	}
	
	/**
	 * A null item stands for the top level of the tree and is not added itself.
	 */
	private void collectItems(Object item, List<Object> list) {
		if(item != null) {
			list.add(item);
		}
        for (Object child : treeData.getChildren(item)) {
            collectItems(child, list);
        }
    }

	/**
	 * Group rows and registration requests are skipped, so actions on nodes ignore them even when
	 * they are selected together with nodes.
	 */
	public Set<Node> getSelectedNodes() {
		Set<Node> selectedNodes = new HashSet<>();
		for(Object item : treeGrid.getSelectedItems()) {
			if(item instanceof Node) {
				selectedNodes.add((Node) item);
			}
		}
		return selectedNodes;
	}
	
	/**
	 * Collects the selected registration request rows for the Allow and Reject actions, skipping
	 * nodes and groups.
	 */
	public Set<RegistrationRequest> getSelectedRegistrationRequests() {
        Set<RegistrationRequest> selectedNodes = new HashSet<>();
        for(Object item : treeGrid.getSelectedItems()) {
            if(item instanceof RegistrationRequest) {
                selectedNodes.add((RegistrationRequest) item);
            }
        }
        return selectedNodes;
    }

	/**
	 * Always returns true and does not call exitClosure.
	 */
	@Override
	public boolean onExit(Runnable exitClosure) {
		return true;
	}

	/**
	 * Starts with every capability set and lets each selected row switch some off, then applies
	 * the user's write privileges. It then sets each menu item's enabled state and tooltip. One
	 * exception to the switch-off rule: a node with a blank id, or whose group has no links, turns
	 * register and unregister back on. Nothing runs while suppressSelectionChange is set.
	 */
	@Override
	public void selectionChange(SelectionEvent<Grid<Object>, Object> event) {
	    if(!suppressSelectionChange) {

    		ISymmetricEngine engine = controller.getSymmetricEngine();
    		Node identity = getIdentity();
    		
    		// Get and iterate over the selected rows:
    		Set<Object> items = treeGrid.getSelectedItems();
    		boolean canControl = true;
    		boolean canControlStart = true;
    		boolean canControlStop = true;
    		boolean canControlUnlock = true;
    		boolean canSend = true;
    		boolean canRegister = true;
    		boolean canRegisterAllow = true;
    		boolean canRegisterReject = true;
    		boolean canRegisterReopen = true;
    		boolean canRegisterUnregister = true;
    		boolean canPing = true;
    		boolean includesRegistrationNode = false;
    		for(Object item : items) {
    			if(item instanceof Node) {
    			    Node node = (Node) item;
	    			boolean isMe = node.equals(identity);
	    			INodeService nodeService = engine.getNodeService();
	    			boolean isOneTierAway = false;
	    			boolean isNodeMissingGroupLink = true;
	    			// "One tier away" means a link joins this node's group and the selected node's
	    			// group directly in either direction. "Missing group link" means the node's
	    			// group is in no link at all. With a single link corp→store and this node in
	    			// corp, a store node is one tier away, and a node in an unlinked group is
	    			// missing its link.
	    			for (NodeGroupLink link : nodeGroupLinks) {
	    				if ((link.getSourceNodeGroupId().equals(identity.getNodeGroupId()) && 
	    						link.getTargetNodeGroupId().equals(node.getNodeGroupId())) 
								||
	    						(link.getTargetNodeGroupId().equals(identity.getNodeGroupId()) && 
	    								link.getSourceNodeGroupId().equals(node.getNodeGroupId()))) {
	    					isOneTierAway = true;
	    				}
	    				if (link.getSourceNodeGroupId().equals(node.getNodeGroupId()) ||
	    						link.getTargetNodeGroupId().equals(node.getNodeGroupId())) {
	    					isNodeMissingGroupLink = false;
	    				}
	    			}
		    		// The engine lookup is skipped once all four flags are already off. Control
		    		// needs a local engine for every selected node, Start needs all of them
		    		// stopped, and Stop needs all of them started. A local registration server in
		    		// the selection turns registration off.
		    		if(canControl || canControlStart || canControlStop || canRegister) {
		    			ISymmetricEngine nodeEngine = getEngineForNode(node);
			    		canControl &= nodeEngine != null;
			    		canControlStart &= nodeEngine != null &&!nodeEngine.isStarted(); 
			    		canControlStop &= nodeEngine != null && nodeEngine.isStarted();
			    		if(nodeEngine != null) {
				    		if(nodeEngine.getNodeService().isRegistrationServer()) {
				    			canRegister = false;
				    		}
			    		}
		    		}
                    // Batch errors are fetched again for each selected node, so Unlock is enabled
                    // only if every selected node currently has the Locked Out status.
                    Set<String> nodeIdsInErrorLocal = new HashSet<>();
                    nodeIdsInErrorLocal.addAll(controller.getSymmetricEngine().getOutgoingBatchService().getNodesInError());
                    nodeIdsInErrorLocal.addAll(controller.getSymmetricEngine().getIncomingBatchService().getNodesInError());
                    if(!getNodeStatus(node, nodeSecurities.get(node.getNodeId()), identity, nodeIdsInErrorLocal).equals(STATUS_LOCKED_OUT)) {
                        canControlUnlock = false;
                    }
		    		// Allow and Reject act on registration requests, so any node row in the
		    		// selection turns them off.
		    		canRegisterAllow = false;
		    		canRegisterReject = false;
		    		if(isMe) {
		    			canSend = false;
		    		}
		    		// The unregistered identity or a node in an unlinked group cannot be pinged,
		    		// sent to or reopened, but can still be unregistered.
		    		if (StringUtils.isBlank(node.getNodeId()) || isNodeMissingGroupLink) {
		    			canPing = false;
		    			canSend = false;
						canRegisterReopen = false;
						canRegisterUnregister = true;
						canRegister = true;
					}
		    		// A linked node that is not one tier away is reached through another tier, so
		    		// sending and registration actions are off for it.
		    		if (!isOneTierAway && !isNodeMissingGroupLink) {
		    			canSend = false;
		    			canRegisterReopen = false;
		    			canRegisterUnregister = false;
		    			canRegister = false;
		    		}
					// Selecting the local registration server blocks the registration menu and
					// sets a tooltip explaining why.
					if (node.getNodeId().equals(nodeService.findIdentityNodeId()) &&
							nodeService.isRegistrationServer()) {
						includesRegistrationNode = true;
					}
    			} else if (item instanceof RegistrationRequest) {
    				// For a request, Allow depends on whether its group has a direct link, in
    				// either direction, to this node's group; requests can never be pinged,
    				// controlled, sent to, reopened or unregistered.
    				canRegisterAllow = false;
    				String requestNodeGroupId = ((RegistrationRequest) item).getNodeGroupId();
    				for (NodeGroupLink link : nodeGroupLinks) {
	    				if ((link.getSourceNodeGroupId().equals(identity.getNodeGroupId()) && 
	    						link.getTargetNodeGroupId().equals(requestNodeGroupId))
								||
	    						(link.getTargetNodeGroupId().equals(identity.getNodeGroupId()) && 
	    								link.getSourceNodeGroupId().equals(requestNodeGroupId))) {
	    					canRegisterAllow = true;
	    				}
	    			}
		    		canPing = false;
		    		canControl = false;
		    		canSend = false;
					canRegisterReopen = false;
					canRegisterUnregister = false;
		    	}
    		}
    		// With nothing selected, or only group rows selected, no row ran the checks above, so
    		// the main actions are switched off here.
    		if (items.size() == 0 || items.stream().allMatch(item -> { return item instanceof NodeGroup2; })) {
    			canPing = false;
    			canRegister = false;
    			canSend = false;
    			canControl = false;
    		}

    		// Disable menu-items:
    		ConsoleUser user = controller.getConsoleUser();
    		String role = user.getRole();
    		
	        // Write privileges are applied only after the checks on the selected rows, so a
	        // missing privilege always disables an item even when the selection would allow it.
	        if(!user.hasPrivilegeWrite("Start/Stop Node")) {
	            canControlStop = false;
	            canControlStart = false;
	        }
	        
	        // Unlock needs both that every node is Locked Out and the Unlock Node write privilege.
	        canControlUnlock &= user.hasPrivilegeWrite("Unlock Node");

	        canRegisterAllow &= user.hasPrivilegeWrite("Allow/Reject Registration");
	        canRegisterReject &= user.hasPrivilegeWrite("Allow/Reject Registration");
            canRegisterReopen &= user.hasPrivilegeWrite("Reopen Registration");
            canRegisterUnregister &= user.hasPrivilegeWrite("Unregister Node");

	        // Uninstall depends only on the privilege; whether the Control menu opens at all
	        // depends on canControl below.
	        uninstallItem.setEnabled(user.hasPrivilegeWrite("Uninstall Node"));
	        
			startItem.setEnabled(canControlStart);
			stopItem.setEnabled(canControlStop);
			unlockItem.setEnabled(canControlUnlock);
			
			allowItem.setEnabled(canRegisterAllow);
			rejectItem.setEnabled(canRegisterReject);
			reopenItem.setEnabled(canRegisterReopen);
			unregisterItem.setEnabled(canRegisterUnregister);

			// The send items depend only on privileges; the selection decides, through canSend,
			// whether the Send menu opens at all.
			sqlItem.setEnabled(user.hasPrivilegeWrite("Send SQL Scripts"));
            bshItem.setEnabled(user.hasPrivilegeWrite("Send BSH Scripts"));
            tableSchemaItem.setEnabled(user.hasPrivilegeWrite("Table Schema"));
            configurationItem.setEnabled(user.hasPrivilegeWrite("Configuration"));

            // Clear the tool tips of all the menu items and buttons:
            startItem.getElement().removeAttribute("title");
            stopItem.getElement().removeAttribute("title");
            uninstallItem.getElement().removeAttribute("title");
            unlockItem.getElement().removeAttribute("title");
    	    controlMenuItem.getElement().removeAttribute("title");
            allowItem.getElement().removeAttribute("title");
            rejectItem.getElement().removeAttribute("title");
            reopenItem.getElement().removeAttribute("title");
            unregisterItem.getElement().removeAttribute("title");
    	    registrationItem.getElement().removeAttribute("title");
            sqlItem.getElement().removeAttribute("title");
            bshItem.getElement().removeAttribute("title");
            tableSchemaItem.getElement().removeAttribute("title");
            configurationItem.getElement().removeAttribute("title");
    	    sendMenuItem.getElement().removeAttribute("title");
    	    testConnectionButton.getElement().removeAttribute("title");
            terminalButton.getElement().removeAttribute("title");

            // Display tool tip over disabled menu items:
            if(canControl && (canControlStart || canControlStop || uninstallItem.isEnabled() || canControlUnlock)) {
                // The Control menu opens when every selected node has a local engine and at least
                // one of its items is usable; each disabled item then gets a tooltip saying why.
                controlMenuItem.setEnabled(true);
                if(!user.hasPrivilegeWrite("Start/Stop Node")) {
                    startItem.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", role));
                    stopItem.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
                if(!uninstallItem.isEnabled()) {
                    uninstallItem.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
                if(!canControlUnlock) {
                    if(user.hasPrivilegeWrite("Unlock Node")) {
                        unlockItem.getElement().setAttribute("title", controller.getMessage("The selected nodes must all have a status of \"Locked Out\""));
                    } else {
                        unlockItem.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", role));
                    }
                }
            } else {
                // The role tooltip is set only when the selection itself allows control, so the
                // missing privilege is the only reason the menu is off.
                controlMenuItem.setEnabled(false);
                if(canControl) {
                    controlMenuItem.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
            }

			// Registration opens only when the selection allows it, no local registration server
			// is selected, and at least one of Allow, Reopen or Unregister is usable.
			if(canRegister && !includesRegistrationNode &&
					(canRegisterAllow || canRegisterReopen || canRegisterUnregister)) {
			    registrationItem.setEnabled(true);
			    if(!user.hasPrivilegeWrite("Allow/Reject Registration")) {
			        allowItem.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", role));
			        rejectItem.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", role));
			    }

                if(!user.hasPrivilegeWrite("Reopen Registration")) {
                    reopenItem.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
                        
                if(!user.hasPrivilegeWrite("Unregister Node")) {
                    unregisterItem.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
            } else {
			    // The tooltip names the registration server case first; the role message is used
			    // only when the selection would otherwise allow registration.
			    registrationItem.setEnabled(false);
                if(includesRegistrationNode) {
                    registrationItem.getElement().setAttribute("title", controller.getMessage("You cannot manage the registration of a registration node."));
                } else if(canRegister) {
                    registrationItem.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
			}

			// The Send menu needs a selection that allows sending plus write access to at least
			// one send action; items the role cannot use get a tooltip.
			if(canSend && 
			        (sqlItem.isEnabled() || bshItem.isEnabled() || tableSchemaItem.isEnabled() || configurationItem.isEnabled())) {
			    sendMenuItem.setEnabled(true);
			    if(!sqlItem.isEnabled()) {
                    sqlItem.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", role));
			    }
			    if(!bshItem.isEnabled()) {
			        bshItem.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", role));
			    }
			    if(!tableSchemaItem.isEnabled()) {
			        tableSchemaItem.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", role));
			    }
			    if(!configurationItem.isEnabled()) {
			        configurationItem.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", role));
			    }
            } else {
                sendMenuItem.setEnabled(false);
                if(canSend) {
                    sendMenuItem.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
            }

			// Test Connection needs both a pingable selection and the write privilege; the tooltip
			// is set only when the privilege is missing.
			if(canPing && user.hasPrivilegeWrite("Test Connection")) {
				testConnectionButton.setEnabled(true);
			} else {
                testConnectionButton.setEnabled(false);
                if(!user.hasPrivilegeWrite("Test Connection")) {
                    testConnectionButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
			}

			
			// The terminal follows the same selection rule as sending, plus its own write
			// privilege.
			if(terminalButton != null) {
				if(canSend && user.hasPrivilegeWrite("Terminal")) {
					terminalButton.setEnabled(true);
				} else {
					terminalButton.setEnabled(false);
					if(!user.hasPrivilegeWrite("Terminal")) {
	                    terminalButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", role));
					}
				}
			}
	    }
	}

	/**
	 * Returns the first local engine whose cached identity equals the node, or null when the node
	 * is hosted elsewhere. An engine with no identity matches a node with a blank id, which is how
	 * the unregistered identity from getIdentity finds its engine.
	 */
	protected ISymmetricEngine getEngineForNode(Node node) {
		Collection<ISymmetricEngine> engines = controller.getSymmetricEngines();
		for (ISymmetricEngine engine : engines) {
			Node identity = engine.getNodeService().getCachedIdentity();
			if ((identity == null && StringUtils.isBlank(node.getNodeId())) ||
			        node.equals(identity)) {
				return engine;
			}
		}
		return null;
	}
	
	/**
	 * Dispatches on the clicked item's text, so renaming a menu item also means changing the
	 * matching branch here. Start and Stop look up each node's engine without a null check;
	 * selectionChange enables them only when every selected node has a local engine. Destructive
	 * actions run inside confirmation dialogs and read the selection again when the user confirms.
	 */
	public void handleMenuAction(ClickEvent<MenuItem> event) {
		String action = ((MenuItem) event.getSource()).getText();

		if(action.equals("Start")) {
			Node identity = getIdentity();
			String userId = controller.getConsoleUser().getUserId();
			StringBuilder nodeIds = new StringBuilder();
            
            // Node ids are joined with commas for the console event, for example "n1,n2"; the
            // order follows the set's iteration order.
            for(Node node : getSelectedNodes()) {
                ISymmetricEngine engine = getEngineForNode(node);
                engine.start();
                
                if(nodeIds.length() > 0) {
                    nodeIds.append(",");
                }
                nodeIds.append(node.getNodeId());
            }
            // The event records this panel's own node id in both of its node fields, with the
            // affected ids as the last value.
            controller.getConsoleEventService().addEvent(new ConsoleEvent(userId,
                    "Start Node", 
                    identity.getNodeId(),
                    identity.getNodeId(),
                    null,
                    nodeIds.toString()));
            // Only a redraw is needed, since the Status column asks each engine for its state at
            // render time.
            refreshGrid();
        } else if(action.equals("Stop")) {
			Node identity = getIdentity();
			String userId = controller.getConsoleUser().getUserId();
			StringBuilder nodeIds = new StringBuilder();
            for(Node node : getSelectedNodes()) {
                ISymmetricEngine engine = getEngineForNode(node);
                engine.stop();
                if(nodeIds.length() > 0) {
                    nodeIds.append(",");
                }
                nodeIds.append(node.getNodeId());
            }
            controller.getConsoleEventService().addEvent(new ConsoleEvent(userId,
                    "Stop Node", 
                    identity.getNodeId(),
                    identity.getNodeId(),
                    null,
                    nodeIds.toString()));
            refreshGrid();
        } else if(action.equals("Uninstall")) {
            // If any selected node runs a registration server, the server warning replaces the
            // count message and pendingRemovals gets that server's child nodes, so they are
            // uninstalled too.
            String message = null;
            Set<Node> nodes = getSelectedNodes();
            // pendingRemovals is a field so the dialog listener can read it. It is reset on each
            // uninstall. It is set only when a selected node is the registration server, and then
            // holds that node's child nodes.
            pendingRemovals = null;
            for(Node node : nodes) {
            	ISymmetricEngine engine = getEngineForNode(node);
                if(engine.getNodeService().isRegistrationServer()) {
                    message = controller.getMessage("About to uninstall SERVER node %s.\n\nThis will uninstall all local clients and unregister all remote clients.\nAre you sure?", node.getNodeId());
                    pendingRemovals = childrenByNode.get(node);
                }
            }
            if(message == null) {
                message = controller.getMessage("About to uninstall %s nodes.\n  Are you sure?", nodes.size());
            }            
            
            ConfirmDialog.show(UI.getCurrent(), message, new ConfirmCloseListener() {
                
                private static final long serialVersionUID = 1L;

                @Override
                public void onClose(ConfirmDialog dialog) {
                    // The console event lists the pending child node ids, which is empty when no
                    // server was selected. Each selected node is then uninstalled, followed by the
                    // server's children when there are any, and the user is logged out afterwards.
                    if(dialog.isConfirmed()) {
                        Node identity = getIdentity();
                        String userId = controller.getConsoleUser().getUserId();
                        StringBuilder nodes = new StringBuilder();
                        if(pendingRemovals != null) {
                            for(Object removeNode : pendingRemovals) {
                                if(nodes.length()>0) {
                                    nodes.append(",");
                                }
                                nodes.append(((Node) removeNode).getNodeId());
                            }
                        }
                        controller.getConsoleEventService().addEvent(new ConsoleEvent(userId,
                                "Uninstall Node",  
                                identity.getNodeId(),
                                identity.getNodeId(),
                                null,
                                nodes.toString()));
                        // The selection is read again at confirm time, after the dialog closes,
                        // not when the menu was clicked.
                        for(Node node : getSelectedNodes()) {
                            uninstallEngine(node);
                            if(pendingRemovals != null) {
                                for(Object removeNode : pendingRemovals) {
                                    uninstallEngine((Node) removeNode);
                                }
                            } else {
                                onRefresh();
                            }
                        }
                        controller.logout();
                    }
                }
            });
		} else if(action.equals("Unlock")) {
            String message = null;
            // The wording depends on whether one node or several are selected.
            if(getSelectedNodes().size() == 1) {
                message = controller.getMessage("Are you sure you want to unlock this node?");
            } else {
                message = controller.getMessage("Are you sure you want to unlock these nodes?");
            }
            ConfirmDialog.show(UI.getCurrent(), message, new ConfirmCloseListener() {
                
                private static final long serialVersionUID = 1L;

                @Override
                public void onClose(ConfirmDialog dialog) {
                    if(dialog.isConfirmed()) {
        				// Failed logins are reset through the current engine's node service, and
        				// the redraw then moves the rows out of the Locked Out status.
        				for(Object item : getSelectedNodes()) {
        					if(item instanceof Node) {
        					    controller.getSymmetricEngine().getNodeService().resetNodeFailedLogins(((Node) item).getNodeId());
        					}
        				}
        				
        				refreshGrid();
                    }
                }
            });

		} else if(action.equals("SQL Script")) {
			Set<Node> nodes = getSelectedNodes();
			openSqlDialog(nodes);
		} else if(action.equals("BSH Script")) {
			Set<Node> nodes = getSelectedNodes();
			openBshDialog(nodes);
		} else if(action.equals("Table Schema")) {
			Set<Node> nodes = getSelectedNodes();
			openTableSchemaDialog(nodes);
		} else if(action.equals("Allow")) {
			Set<RegistrationRequest> requests = getSelectedRegistrationRequests();
            String message = controller.getMessage("About to ALLOW the registration request for %s selected nodes.\n  Are you sure?", requests.size());
            ConfirmDialog.show(UI.getCurrent(), message, new ConfirmCloseListener() {

                private static final long serialVersionUID = 1L;

                @Override
                public void onClose(ConfirmDialog dialog) {
                    if(dialog.isConfirmed() ) {
                        // The license check runs only after confirmation; if the limit is reached,
                        // canAddNode shows the error and nothing is opened.
                        if(canAddNode()) {
	                        IRegistrationService registrationService = controller.getSymmetricEngine().getRegistrationService();
	                        StringBuilder externalIds = new StringBuilder();
	                        for(RegistrationRequest request : getSelectedRegistrationRequests()) {
	                            // Opens registration using the request's own group, external id,
	                            // host name and IP address, so the requesting node can register on
	                            // its next attempt.
	                            registrationService.openRegistration(request.getNodeGroupId(), request.getExternalId(), request.getHostName(), request.getIpAddress());
	                            if(externalIds.length() > 0) {
	                                externalIds.append(",");
	                            }
	                            externalIds.append(request.getExternalId());
	                        }
	                        // The grid is reloaded before the console event is written; the event
	                        // lists external ids, because requests have no node id yet.
	                        onRefresh();
	                        controller.getConsoleEventService().addEvent(new ConsoleEvent(
	                                controller.getConsoleUser().getUserId(),
	                                "Allow Registration", 
	                                getIdentity().getNodeId(),
	                                getIdentity().getNodeId(),
	                                null,
	                                externalIds.toString()));
                        }
                    }
                }
            });
		} else if(action.equals("Reject")) {
            Set<RegistrationRequest> requests = getSelectedRegistrationRequests();
            String message = controller.getMessage("About to REJECT the registration request for %s selected nodes.\n  Are you sure?", requests.size());
            ConfirmDialog.show(UI.getCurrent(), message, new ConfirmCloseListener() {

                private static final long serialVersionUID = 1L;

                @Override
                public void onClose(ConfirmDialog dialog) {
                    if(dialog.isConfirmed() ) {
                        IRegistrationService registrationService = controller.getSymmetricEngine().getRegistrationService();
                        StringBuilder externalIds = new StringBuilder();
                        for(RegistrationRequest request : getSelectedRegistrationRequests()) {
                            // Rejecting deletes each request; the console event lists their
                            // external ids.
                            registrationService.deleteRegistrationRequest(request);
                            if(externalIds.length() > 0) {
                                externalIds.append(",");
                            }
                            externalIds.append(request.getExternalId());
                        }
                        controller.getConsoleEventService().addEvent(new ConsoleEvent(
                                controller.getConsoleUser().getUserId(),
                                "Reject Registration", 
                                getIdentity().getNodeId(),
                                getIdentity().getNodeId(),
                                null,
                                externalIds.toString()));
                        onRefresh();
                    }
                }
            });
		} else if(action.equals("Reopen")) {
			Set<Node> nodes = getSelectedNodes();
            String message = controller.getMessage("About to reopen registration for %s selected nodes.  Are you sure?", nodes.size());
            ConfirmDialog.show(UI.getCurrent(), message, new ConfirmCloseListener() {

                private static final long serialVersionUID = 1L;

                @Override
                public void onClose(ConfirmDialog dialog) {
                    if(dialog.isConfirmed() ) {
                        IRegistrationService registrationService = controller.getSymmetricEngine().getRegistrationService();
                        StringBuilder nodes = new StringBuilder();
                        for(Node node : getSelectedNodes()) {
                            // Reopens registration by node id for every selected node.
                            registrationService.reOpenRegistration(node.getNodeId());
                            if(nodes.length() > 0) {
                                nodes.append(",");
                            }
                            nodes.append(node.getNodeId());
                        }

                        controller.getConsoleEventService().addEvent(new ConsoleEvent(
                                controller.getConsoleUser().getUserId(),
                                "Reopen Registartion",
                                getIdentity().getNodeId(),
                                getIdentity().getNodeId(),
                                null,
                                nodes.toString()));
                        onRefresh();
                    }
                }
            });
		} else if(action.equals("Unregister")) {
			Set<Node> nodes = getSelectedNodes();
            String message = controller.getMessage("About to remove the registration for %s selected nodes.\n  Are you sure?", nodes.size());
            ConfirmDialog.show(UI.getCurrent(), message, new ConfirmCloseListener() {

                private static final long serialVersionUID = 1L;

                @Override
                public void onClose(ConfirmDialog dialog) {
                    if(dialog.isConfirmed() ) {
                        // The master-to-master setting is passed on to deleteNode for every
                        // selected node.
                        boolean isMultiMaster = controller.getSymmetricEngine().getConfigurationService().isMasterToMaster();
                        INodeService nodeService = controller.getSymmetricEngine().getNodeService();
                        StringBuilder nodeIds = new StringBuilder();
                        for(Node node : getSelectedNodes()) {
                            nodeService.deleteNode(node.getNodeId(), isMultiMaster);
                            if(nodeIds.length() > 0) {
                                nodeIds.append(",");
                            }
                            nodeIds.append(node.getNodeId());
                        }
                        
                        controller.getConsoleEventService().addEvent(new ConsoleEvent(
                                controller.getConsoleUser().getUserId(),
                                "Unregister Node", 
                                getIdentity().getNodeId(),
                                getIdentity().getNodeId(),
                                null,
                                nodeIds.toString()));
                        onRefresh();
                    }
                }
            });
		} else if(action.equals("Configuration")) {
			Set<Node> nodes = getSelectedNodes();
			// A failure while sending is shown as a notification and logged, and the panel stays
			// open.
			ConfirmDialog.show(UI.getCurrent(), 
			        message("About to send configuration to %s nodes.  Are you sure?", nodes.size()),
			        new ConfirmCloseListener() {

                        private static final long serialVersionUID = 1L;

                        @Override
                        public void onClose(ConfirmDialog dialog) {
                            if(dialog.isConfirmed() ) {
                                try {
                                    sendConfiguration(nodes);
                                } catch (Exception ex) {
                                    CommonUiUtils.notify("Failed to send configuration.  See log file for more details.");
                                    log.error(ex.getMessage(), ex);
                                }
                            }
                        }
            });
		}
	}

    /**
     * Compares the node count against the license limit. For a tier above 1 the count comes from
     * MainWindow.countLicensedNodes with that tier as the multiplier; otherwise it is the plain
     * number of nodes. A limit of 0 or less never blocks. For example, with a limit of 10 and 10
     * nodes, adding is refused with an error notification and a warning in the log.
     */
    private boolean canAddNode() {
        int maxNodes = controller.getLicenseService().getNodeCount();
        int totalNodes = 0;
        int mobileMultiplier = controller.getLicenseService().getLicenseTier();
        if (mobileMultiplier > 1) {
            totalNodes = MainWindow.countLicensedNodes(controller.getSymmetricEngine().getNodeService().findAllNodes(), mobileMultiplier);
        } else {
            totalNodes += controller.getSymmetricEngine().getNodeService().findAllNodes().size();
        }
        if (totalNodes >= maxNodes && maxNodes > 0) {
            String message = String.format("You have already configured the maximum number of nodes this license allows, %s.", maxNodes);
            CommonUiUtils.notifyError(message);
            log.warn(message);
            return false;
        }
        return true;
    }
	
	/**
	 * Queues a script event on the "config" channel that makes each target pull configuration
	 * data, skipping nodes older than the version checked below. The console event is written
	 * under the "Send bsh" type, with the target ids and the script text.
	 */
	private void sendConfiguration(Set<Node> nodes) {
		ISymmetricEngine engine = controller.getSymmetricEngine();
		IDatabasePlatform platform = engine.getDatabasePlatform();
		IDataService dataService = engine.getDataService();
		ISqlTransaction transaction = null;
		try {
			transaction = platform.getSqlTemplate().startSqlTransaction();
			String createBy = controller.getConsoleUser().getUserId();
			// This script text is both the event queued for each target and the text recorded in
			// the console event.
			String script = "engine.getPullService().pullConfigData(true);";

	        StringBuilder nodeIds = new StringBuilder();
			for(Node targetNode : nodes) {
	            // Only nodes at version 3.8.22 or newer receive the script.
	            if (!Version.isOlderThanVersion(targetNode.getSymmetricVersion(), "3.8.22")) {
    				dataService.insertScriptEvent(transaction, "config", targetNode, script, false, -1, createBy);
    				if(nodeIds.length() > 0) {
    				    nodeIds.append(",");
    				}
    				nodeIds.append(targetNode.getNodeId());
    				// Committing after each node means nodes already queued stay queued if a later
    				// insert fails; a rollback undoes only the current node's insert.
    				transaction.commit();
	            }
			}

			controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
			        "Send bsh", 
	                getIdentity().getNodeId(),
	                getIdentity().getNodeId(),
	                null,
	                "Target Nodes: " + nodeIds.toString() + " BSH: " + script));
			
		} catch (Error ex) {
			// Errors and runtime exceptions are rolled back and rethrown so the caller's
			// confirmation listener can notify the user; the transaction is closed in every case.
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
	 * SQL, BSH and table schema dialogs all require the selected nodes to share one group, because
	 * each dialog targets a single group. Two nodes in "store" open the dialog; a "store" node
	 * with a "corp" node, or an empty selection, shows the notification instead.
	 */
	private void openSqlDialog(Set<Node> nodes) {
		Set<String> targetNodeGroupIds = new HashSet<>();
		for(Node node : nodes) {
			targetNodeGroupIds.add(node.getNodeGroupId());
		}
		// A set size of exactly one means every selected node is in the same group.
		if(targetNodeGroupIds.size() == 1) {
			EnterSqlToSendDialog window = new EnterSqlToSendDialog(nodes, targetNodeGroupIds.iterator().next());
			window.open();
		} else {
			notification("You selected nodes that are in different node groups.  You must select only nodes that belong to the same node group.");
		}
	}

	private void openBshDialog(Set<Node> nodes) {
		Set<String> targetNodeGroupIds = new HashSet<>();
		for(Node node : nodes) {
			targetNodeGroupIds.add(node.getNodeGroupId());
		}
		if(targetNodeGroupIds.size() == 1) {
			EnterBshToSendDialog window = new EnterBshToSendDialog(nodes, targetNodeGroupIds.iterator().next());
			window.open();
		} else {
			notification("You selected nodes that are in different node groups.  You must select only nodes that belong to the same node group.");
		}
	}

	private void openTableSchemaDialog(Set<Node> nodes) {
		Set<String> targetNodeGroupIds = new HashSet<>();
		for(Node node : nodes) {
			targetNodeGroupIds.add(node.getNodeGroupId());
		}
		if(targetNodeGroupIds.size() == 1) {
			ChooseTablesToSyncSchemasDialog window = new ChooseTablesToSyncSchemasDialog(nodes, targetNodeGroupIds.iterator().next());
			window.open();
		} else {
			notification("You selected nodes that are in different node groups.  You must select only nodes that belong to the same node group.");
		}
	}

	/**
	 * Uninstalls the engine hosting the node, using the same identity match as getEngineForNode.
	 * For a node with no local engine nothing happens. Background refreshing is stopped before the
	 * engine is uninstalled, and the controller's node list is refreshed afterwards. Any failure
	 * is logged and shown to the user.
	 */
	private void uninstallEngine(Node node) {
		try {
			SymmetricEngineHolder engineHolder = controller.getSymmetricEngineHolder();
			for(ISymmetricEngine engine : controller.getSymmetricEngines()) {
				Node identity = engine.getNodeService().getCachedIdentity();
				// Only the first engine whose identity matches the node is uninstalled.
				if((identity == null && StringUtils.isBlank(node.getNodeId())) || node.equals(identity)) {
					// Refreshing is stopped before the engine is removed, so no background refresh
					// runs against an engine that is being uninstalled.
					controller.getBackgroundRefresherService().stopRefreshing();
					engineHolder.uninstallEngine(engine);
					controller.refreshNodeList();
					return;
				}
			}
		} catch(Exception ex) {
			logger.error("", ex);
			CommonUiUtils.notify("Error", "Failed to uninstall.  Please check the log file for details.");
		}
	}
	
	/**
	 * Dialog that queues one SQL event per selected node, all in the group named in the
	 * instructions, optionally letting the target capture changes made by that SQL.
	 */
	class EnterSqlToSendDialog extends Dialog {		
		private static final long serialVersionUID = 1L;
		private TextArea sqlArea;
		private Checkbox captureChangesCheckbox;
		
		Set<Node> targetNodes;
		String targetNodeGroupId;
		
		public EnterSqlToSendDialog(Set<Node> nodes, String targetNodeGroupId) {
			this.targetNodes = nodes;
			this.targetNodeGroupId = targetNodeGroupId;
			setModal(true);
			// Escape does not close the dialog directly; the Cancel button's Escape shortcut
			// closes it through its click handler instead.
			setCloseOnEsc(false);
			setCloseOnOutsideClick(false);
			setResizable(false);
			setWidth("500px");

			add(new Label(message("Enter SQL to Send") + "<hr>"));

			VerticalLayout content = new VerticalLayout();
			content.setMargin(false);
			content.setSpacing(true);
			add(content);
			
			Label instructions = new Label(
					message("SQL events will be sent to %s nodes in the %s group.  "
							+ "Please enter the SQL to send below.  <br><br>"
							+ "Multiple SQL statements may be specified.  Use the ';' character to deliminate statements.  <br><br>"
							+ "To change the delimiter, set the first line of the script to the word \"delimiter\" followed by a space then the new delimiter and old delimter."
							+ "<br><br><b>Example:</b> delimiter ~;", 
							nodes.size(), targetNodeGroupId));
			instructions.setWidth("420px");
			content.add(instructions);
			
			
			sqlArea = new TextArea();
			sqlArea.setHeight("344px");
			sqlArea.setWidthFull();
			content.add(sqlArea);
			
			// The checkbox value is added to every SQL event as an extra flag field, "1" when
			// ticked and "0" otherwise.
			captureChangesCheckbox = new Checkbox();
			captureChangesCheckbox.setLabel(controller.getMessage("Allow changes from SQL to be captured?"));
			content.add(captureChangesCheckbox);

			HorizontalLayout buttonLayout = new HorizontalLayout();
	        buttonLayout.setSpacing(true);
	        buttonLayout.removeAll();
	        buttonLayout.addAndExpand(new Span());
	        
	        Button cancelButton = new Button(controller.getMessage("Cancel"));          
            cancelButton.addClickShortcut(com.vaadin.flow.component.Key.ESCAPE);
            cancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)(event) -> onCancelClick(event));
            buttonLayout.add(cancelButton);

            Button sendButton = UiUtils.createPrimaryButton(controller.getMessage("Send"));
            sendButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)(event) -> onSendClick(event));
            buttonLayout.add(sendButton);

	        content.add(buttonLayout);
		}
		
		/**
		 * A blank script does nothing. The dialog closes only after sendSql succeeds; on failure
		 * it stays open with a notification.
		 */
		protected void confirmSend() {
			if (StringUtils.isNotBlank(sqlArea.getValue())) {
				ConfirmDialog.show(UI.getCurrent(), 
				        message("The following SQL is to be sent to %s nodes.  Are you sure?\n\n%s", targetNodes.size(), sqlArea.getValue()),
				        new ConfirmCloseListener() {

						private static final long serialVersionUID = 1L;

						@Override
						public void onClose(ConfirmDialog dialog) {
							if(dialog.isConfirmed() ) {
								try {
									sendSql();
									close();
								} catch (Exception ex) {
									CommonUiUtils.notify("Failed to queue up the data events to send.  Please check the log file for more details");
									log.error(ex.getMessage(), ex);
								}
							}
						}
				});
			}
		}

		/**
		 * Uses a DataService subclass whose insertSqlEvent override builds the event row itself,
		 * adding the capture flag from this dialog. Each node is committed separately inside one
		 * transaction object, and the console event records the target ids and the SQL text.
		 */
		protected void sendSql() {
			ISymmetricEngine engine = controller.getSymmetricEngine();
			IDatabasePlatform platform = engine.getDatabasePlatform();
			// The override needs access to this dialog's checkbox, which is why the service is
			// created here instead of taken from the engine.
			DataService dataService = new DataService(engine, engine.getExtensionService()) {
				public void insertSqlEvent(ISqlTransaction transaction,
						TriggerHistory history, String channelId, Node targetNode,
						String sql, boolean isLoad, long loadId,
						String createBy) {
					Trigger trigger = engine.getTriggerRouterService().getTriggerById(history.getTriggerId(), false);
					// Load events go on the reload channel chosen for the trigger; other events
					// keep the channel passed in.
					String reloadChannelId = getReloadChannelIdForTrigger(trigger,
							engine.getConfigurationService().getChannels(false));
					// The SQL is escaped as CSV data and quoted when the escaped text does not
					// already start with a quote; for example "select 1" with the box unticked
					// becomes the row data "select 1","0".
					sql = CsvUtils.escapeCsvData(sql);
					if (sql.charAt(0) != '"') {
						sql = '"' + sql + '"';
					}
					if(captureChangesCheckbox.getValue().booleanValue()==true) {
					    sql += ",\"1\"";
					} else {
					    sql += ",\"0\"";
					}
					Data data = new Data(history.getSourceTableName(),
							DataEventType.SQL, sql, null, history, isLoad ? reloadChannelId : channelId,
							null, null);
					data.setNodeList(targetNode.getNodeId());
					// A load event is written straight into data, data event and outgoing batch
					// for the target, with status NE. Other events are written as data only.
					if (isLoad) {
						insertDataAndDataEventAndOutgoingBatch(transaction, data,
								targetNode.getNodeId(), isLoad, loadId, createBy, AbstractBatch.Status.NE, null, -1l);
					} else {
						insertData(transaction, data);
					}
				}
			};
			ISqlTransaction transaction = null;
			try {
				transaction = platform.getSqlTemplate().startSqlTransaction();
				String createBy = controller.getConsoleUser().getUserId();
		        StringBuilder nodeIds = new StringBuilder();
		        // One SQL event per node, committed one at a time, so nodes queued earlier stay
		        // queued if a later insert fails.
		        for (Node targetNode : targetNodes) {
					dataService.insertSqlEvent(transaction, targetNode, this.sqlArea.getValue(), false, -1, createBy);
					if(nodeIds.length() > 0) {
					    nodeIds.append(",");
					}
					nodeIds.append(targetNode.getNodeId());
					transaction.commit();
				}

				// The console event includes the full SQL text after the comma-separated target
				// ids.
				controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
						"Send sql", 
			            getIdentity().getNodeId(),
	                    getIdentity().getNodeId(),
	                    null,
						"Target Nodes: " + nodeIds.toString() + " SQL: " + sqlArea.getValue()));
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

        private void onSendClick(ClickEvent<Button> event) {
            confirmSend();
        }

        private void onCancelClick(ClickEvent<Button> event) {
            close();
        }
	}
	
	/**
	 * Dialog that queues a BeanShell script to each selected node in one group, with a Validate
	 * button that parses the script before it is sent.
	 */
	class EnterBshToSendDialog extends Dialog {		
		private static final long serialVersionUID = 1L;
		private TextArea scriptArea;

		Set<Node> targetNodes;
		String targetNodeGroupId;

		/**
		 * Kept so the Escape shortcut on Cancel can be removed while a validation notification is
		 * open and added back afterwards.
		 */
		ShortcutRegistration escapeShortcut;
		Button cancelButton;
		
		public EnterBshToSendDialog(Set<Node> nodes, String targetNodeGroupId) {
			this.targetNodes = nodes;
			this.targetNodeGroupId = targetNodeGroupId;
			setModal(true);
			setCloseOnEsc(false);
	        setCloseOnOutsideClick(false);
	        setResizable(true);
	        setHeight("600px");
	        setWidth("640px");

			VerticalLayout content = new VerticalLayout();
			content.setMargin(false);
			content.setSpacing(true);
			add(content);
            
            Label header = new Label(message("Enter BSH Script to Send") + "<hr>");
            header.setWidthFull();
            header.getStyle().set("margin", null);
            content.add(header);

            VerticalLayout innerContent = new VerticalLayout();
            innerContent.setWidthFull();
            innerContent.setPadding(false);
            innerContent.setClassName("dialog-content");
            content.addAndExpand(innerContent);
            
			Label instructions = new Label(
					message("BSH events will be sent to %s nodes in the %s group.  "
							+ "Please enter the BSH script to send below.", 
							nodes.size(), targetNodeGroupId));
	        instructions.setWidthFull();
	        instructions.getStyle().set("margin", null);
	        innerContent.add(instructions);
			
			scriptArea = new TextArea();
			scriptArea.setHeight("100px");
			scriptArea.setWidthFull();
			innerContent.add(scriptArea);
			innerContent.expand(scriptArea);

			HorizontalLayout buttonLayout = new HorizontalLayout();
			buttonLayout.setSpacing(true);
	        buttonLayout.removeAll();
	        buttonLayout.addAndExpand(new Span());
	        
			Button validateButton = new Button(controller.getMessage("Validate"));
			validateButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)(event) -> onValidateClick(event));
			buttonLayout.add(validateButton);

            cancelButton = new Button(controller.getMessage("Cancel"));
	        escapeShortcut = cancelButton.addClickShortcut(com.vaadin.flow.component.Key.ESCAPE);
            cancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)(event) -> onCancelClick(event));
	        buttonLayout.add(cancelButton);

	        // The second argument to createPrimaryButton is set differently from the other
	        // dialogs' Send buttons.
	        Button sendButton = UiUtils.createPrimaryButton(controller.getMessage("Send"),false);
	        sendButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)(event) -> onSendClick(event));
            buttonLayout.add(sendButton);

	        innerContent.add(buttonLayout);
		}
		
		/**
		 * A blank script does nothing; the dialog closes only after sendScript succeeds.
		 */
		protected void confirmSend() {
			if (StringUtils.isNotBlank(scriptArea.getValue())) {
				ConfirmDialog.show(UI.getCurrent(), 
				        message("About to send the BSH Script to %s nodes.  Are you sure?", targetNodes.size()),
				        new ConfirmCloseListener() {

								private static final long serialVersionUID = 1L;

								@Override
								public void onClose(ConfirmDialog dialog) {
									if(dialog.isConfirmed() ) {
										try {
											sendScript();
											close();
										} catch (Exception ex) {
											CommonUiUtils.notify("Failed to queue up the data events to send.  Please check the log file for more details");
											log.error(ex.getMessage(), ex);
										}
									}
								}
				});
			}
		}
		
		/**
		 * Inserts the user's script as a script event on the "config" channel for each target,
		 * committing per node. Unlike sendConfiguration, no node is skipped because of its
		 * version.
		 */
		protected void sendScript() {
			ISymmetricEngine engine = controller.getSymmetricEngine();
			IDatabasePlatform platform = engine.getDatabasePlatform();
			IDataService dataService = engine.getDataService();
			ISqlTransaction transaction = null;
			try {
				transaction = platform.getSqlTemplate().startSqlTransaction();
				String createBy = controller.getConsoleUser().getUserId();
                StringBuilder nodeIds = new StringBuilder();
				for(Node targetNode : targetNodes) {
					// The raw text from the script area is queued; Validate is optional and is not
					// run here.
					dataService.insertScriptEvent(transaction, "config", targetNode, this.scriptArea.getValue(), false, -1, createBy);
					if(nodeIds.length() > 0) {
					    nodeIds.append(",");
					}
	                nodeIds.append(targetNode.getNodeId());
					transaction.commit();
				}
				
				controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
				        "Send bsh", 
                        getIdentity().getNodeId(),
                        getIdentity().getNodeId(),
                        null,
                        "Target Nodes: " + nodeIds.toString() + " BSH: " + scriptArea.getValue()));
				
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
		 * Adding or removing the shortcut happens only when the state actually changes, so
		 * repeated calls with the same value do nothing.
		 */
		protected void setEscapeShortcutEnabled(boolean enable) {
			if(enable == true && escapeShortcut == null) {
				escapeShortcut = cancelButton.addClickShortcut(com.vaadin.flow.component.Key.ESCAPE);
			} else if(enable == false && escapeShortcut != null) {			
				escapeShortcut.remove();
				escapeShortcut = null;
			}
		}

        private void onSendClick(ClickEvent<Button> event) {
            confirmSend();
        }

        private void onCancelClick(ClickEvent<Button> event) {
            close();
        }

        /**
         * Wraps the script in a method body, "test() { ... }", so a series of statements parses as
         * one declaration. The parser reads statements until Line returns true at end of input,
         * and any parse exception's message is shown.
         */
        private void onValidateClick(ClickEvent<Button> event) {
            if (!scriptArea.isEmpty()) {
                try {
                    Parser parser = new Parser(new StringReader("test() { " + scriptArea.getValue() + "}"));
                    while (!parser.Line());
                    // While the notification is open the Cancel shortcut is removed, so Escape
                    // closes the notification rather than the dialog.
                    CommonUiUtils.notify(null, "Valid Bean Shell script.", opened -> setEscapeShortcutEnabled(!opened));
                } catch (Exception e) {
                    CommonUiUtils.notify(null, e.getMessage(), opened -> setEscapeShortcutEnabled(!opened));
                }
            }
        }
	}
		
	/**
	 * Dialog listing the tables routed from this node's group to the target group, one row per
	 * trigger router. The user picks tables, filtered by catalog, schema and table, and the dialog
	 * queues create events that send those table schemas to each selected node.
	 */
	class ChooseTablesToSyncSchemasDialog extends Dialog {
		private static final long serialVersionUID = 1L;
        Checkbox excludeIndicesCheckbox;
        Checkbox excludeForeignKeysCheckbox;
        Checkbox excludeDefaultValuesCheckbox;
        private final Grid<TriggerRouter> tableGrid;
		private List<TriggerRouter> allRouters;
		/**
		 * Selection the dialog remembers, including rows currently hidden by the filters, so
		 * clearing a filter can bring their selection back.
		 */
		private Set<TriggerRouter> selectedRouters;
		private TextField catalogFilter;
		private TextField schemaFilter;
		private TextField tableFilter;
		/**
		 * Trigger history for each router row; it supplies the source table name shown and
		 * filtered, and the history sent in create events.
		 */
		private Map<TriggerRouter,TriggerHistory> historyByRouter;

		Set<Node> targetNodes;
		String targetNodeGroupId;

		public ChooseTablesToSyncSchemasDialog(Set<Node> nodes, String targetNodeGroupId) {
			this.targetNodes = nodes;
			this.targetNodeGroupId = targetNodeGroupId;
			setModal(true);
			setCloseOnEsc(false);
			setCloseOnOutsideClick(false);
			setResizable(true);
	        setHeight("600px");
	        setWidth("500px");
	        
            VerticalLayout content = new VerticalLayout();
            content.setSizeFull();
            content.setPadding(false);
        
            Label header = new Label(message("Select Tables to Sync Schemas") + "<hr>");
            header.setWidthFull();
            header.getStyle().set("margin", null);
            content.add(header);
            
            VerticalLayout innerContent = new VerticalLayout();
            innerContent.setSpacing(true);
            innerContent.setMargin(false);
            innerContent.setClassName("dialog-content");
            content.addAndExpand(innerContent);

			innerContent.add(new Span(message("Table schema will be sent to %s nodes.",
					nodes.size(), targetNodeGroupId)));
			
            excludeIndicesCheckbox = new Checkbox(controller.getMessage("Exclude indices"));
            innerContent.add(excludeIndicesCheckbox);

            excludeForeignKeysCheckbox = new Checkbox(controller.getMessage("Exclude foreign keys"));
            innerContent.add(excludeForeignKeysCheckbox);
            
			HorizontalLayout aboveGridLayout = new HorizontalLayout();
            excludeDefaultValuesCheckbox = new Checkbox(controller.getMessage("Exclude default values"));
            aboveGridLayout.add(excludeDefaultValuesCheckbox);
            
            aboveGridLayout.addAndExpand(new Span());
            ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
            aboveGridLayout.add(columnVisibilityToggler);
            
            innerContent.add(aboveGridLayout);
			
			tableGrid = new Grid<TriggerRouter>();
			tableGrid.setColumnReorderingAllowed(true);
			tableGrid.setSelectionMode(SelectionMode.MULTI);
			tableGrid.setHeight("120px");
			tableGrid.setWidthFull();
			
			// The trigger id column has no key, so it gets no filter cell; it starts hidden.
			columnVisibilityToggler.addColumn(tableGrid.addColumn((ValueProvider<TriggerRouter,Object> & Serializable)(event) -> getTriggerId(event))
			        .setHeader(controller.getMessage("Trigger Id")),
			        controller.getMessage("Trigger Id"))
			        .setVisible(false);

			columnVisibilityToggler.addColumn(tableGrid.addColumn((ValueProvider<TriggerRouter,Object> & Serializable)(event) -> getSourceCatalog(event))
			        .setKey("catalog")
                    .setHeader(controller.getMessage("Source Catalog")), 
                    controller.getMessage("Source Catalog"))
                    .setVisible(false);
			
			columnVisibilityToggler.addColumn(tableGrid.addColumn((ValueProvider<TriggerRouter,Object> & Serializable)(event) -> getSourceSchema(event))
			        .setKey("schema")
			        .setHeader(controller.getMessage("Source Schema")),
			        controller.getMessage("Source Schema"))
			        .setVisible(false);
			
			columnVisibilityToggler.addColumn(tableGrid.addColumn((ValueProvider<TriggerRouter,Object> & Serializable)(event) -> getSourceTable(event))
			        .setKey("table")
			        .setHeader(controller.getMessage("Source Table")), 
			        controller.getMessage("Source Table"));
			
	        tableGrid.getColumns().forEach(column -> {
	            column.setResizable(true);
            });
			
			tableGrid.addItemClickListener((ComponentEventListener<ItemClickEvent<TriggerRouter>> & Serializable)(event) -> onRowClick(event));
			tableGrid.addSelectionListener((SelectionListener<Grid<TriggerRouter>,TriggerRouter> & Serializable)(event) -> onSelectionChanged(event));
			
			// The filter row needs the column keys set above; the trigger id column has no filter.
			HeaderRow filterRow = tableGrid.appendHeaderRow();
			catalogFilter = createFilterField();
			filterRow.getCell(tableGrid.getColumnByKey("catalog")).setComponent(catalogFilter);
			schemaFilter = createFilterField();
			filterRow.getCell(tableGrid.getColumnByKey("schema")).setComponent(schemaFilter);
			tableFilter = createFilterField();
			filterRow.getCell(tableGrid.getColumnByKey("table")).setComponent(tableFilter);

			innerContent.add(tableGrid);
			innerContent.expand(tableGrid);

			ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
			ITriggerRouterService triggerRouterService = symmetricEngine.getTriggerRouterService(); 

			List<TriggerHistory> triggerHistories = triggerRouterService.getActiveTriggerHistories();
			// Routers are grouped by trigger history id for routes from this node's group to the
			// target group; the loop expects an entry for every active history.
			Map<Integer,List<TriggerRouter>> triggerRoutersByHistoryId = triggerRouterService.fillTriggerRoutersByHistId(
					symmetricEngine.getParameterService().getNodeGroupId(),
        			targetNodeGroupId,
					triggerHistories);
        	allRouters = new ArrayList<>();
        	selectedRouters = new HashSet<>();
        	historyByRouter = new HashMap<>();
	        for(TriggerHistory triggerHistory : triggerHistories) {
	        	List<TriggerRouter> triggerRouters = triggerRoutersByHistoryId.get(triggerHistory.getTriggerHistoryId());
	        	for(TriggerRouter triggerRouter : triggerRouters) {
	        		allRouters.add(triggerRouter);
	        		historyByRouter.put(triggerRouter, triggerHistory);
	        	}		
	        }

			// The grid starts with every router shown and none selected.
			tableGrid.setItems(allRouters);

	        HorizontalLayout buttonLayout = new HorizontalLayout();
	        buttonLayout.setHeight("42px");
            buttonLayout.setSpacing(true);
            buttonLayout.removeAll();

			Button selectAllLink = UiUtils.createLinkButton(controller.getMessage("Select All"));
	        buttonLayout.add(selectAllLink);
	        selectAllLink.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)(event) -> onSelectAllClick(event));
	        
            Button selectNoneLink = UiUtils.createLinkButton(controller.getMessage("Select None"));
            buttonLayout.add(selectNoneLink);
            selectNoneLink.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)(event) -> onSelectNoneClick(event));
            
            buttonLayout.addAndExpand(new Span());
            
            Button cancelButton = new Button(controller.getMessage("Cancel"));          
            cancelButton.addClickShortcut(com.vaadin.flow.component.Key.ESCAPE);
            cancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)(event) -> onCancelClick(event));
            buttonLayout.add(cancelButton);

            Button sendButton = UiUtils.createPrimaryButton(controller.getMessage("Send"));
            sendButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)(event) -> onSendClick(event));
            buttonLayout.add(sendButton);
            
            innerContent.add(buttonLayout);
			
            add(content);
		}
		
		/**
		 * Does nothing when no table is selected; the confirmation states both the table count and
		 * the node count.
		 */
		protected void confirmSend() {
			List<TriggerHistory> triggerHistories = getSelectedHistories();
			if (triggerHistories.size()>0) {
				ConfirmDialog.show(UI.getCurrent(), 
				        message("You selected %s tables to synchronize schemas for %s nodes.  Are you sure?", triggerHistories.size(), targetNodes.size()),
				        new ConfirmCloseListener() {

								private static final long serialVersionUID = 1L;

								@Override
								public void onClose(ConfirmDialog dialog) {
									if(dialog.isConfirmed() ) {
										sendSchemas();
										close();
									}
								}
				});
			}
		}
		
		/**
		 * Clears the cached table model so the create events describe the current database
		 * structure. Queues one create event per table per node, so 3 tables and 2 nodes give 6
		 * events. The three checkbox values decide what is left out of each schema.
		 */
		protected void sendSchemas() {
			ISymmetricEngine engine = controller.getSymmetricEngine();
			IDataService dataService = engine.getDataService();
			List<TriggerHistory> triggerHistories = getSelectedHistories();
			if (triggerHistories.size()>0) {
				engine.getDatabasePlatform().resetCachedTableModel();
				String createBy = controller.getConsoleUser().getUserId();
		        StringBuilder tables = new StringBuilder();
				for(TriggerHistory triggerHistory : triggerHistories) {
				    // These inserts run outside any transaction opened here, unlike the SQL and
				    // script senders.
				    for (Node targetNode : targetNodes) {
				        dataService.insertCreateEvent(targetNode, triggerHistory, false, -1, createBy,
				        		excludeIndicesCheckbox.getValue(),
				        		excludeForeignKeysCheckbox.getValue(),
				        		excludeDefaultValuesCheckbox.getValue());
				    }
				    if(tables.length() > 0) {
				        tables.append(", ");
				    }
	                tables.append(triggerHistory.getSourceTableName());
				}

				StringBuilder nodeIds = new StringBuilder();
				for(Node targetNode : targetNodes) {
		            if(nodeIds.length() > 0) {
		                nodeIds.append(",");
		            }
		            nodeIds.append(targetNode.getNodeId());
	            }
				
				controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
				        "Send table schema", 
				        getIdentity().getNodeId(),
                        getIdentity().getNodeId(),
                        null,
                        "Target Nodes: " + nodeIds.toString() + " Tables: "+tables.toString()));
			}
		}

		/**
		 * Reads the selection from the grid itself, not the remembered set, and maps each router
		 * to its history.
		 */
		protected List<TriggerHistory> getSelectedHistories() {
			List<TriggerHistory> selectedList = new ArrayList<TriggerHistory>();
			Set<TriggerRouter> selectedTriggerRouters = tableGrid.getSelectedItems();
			for(TriggerRouter triggerRouter : selectedTriggerRouters) {
				selectedList.add(historyByRouter.get(triggerRouter));
			}
			return selectedList;
		}
		
		private TextField createFilterField() {
			TextField filter = new TextField();
			filter.addThemeName("small");
			filter.setWidthFull();
	        filter.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField,String>> & Serializable)(event) -> onFilterValueChanged(event));
	        filter.setValueChangeMode(ValueChangeMode.LAZY);
	        return filter;
		}

		/**
		 * Rebuilds the shown list from all routers, then selects again the remembered routers that
		 * are still shown.
		 */
		private void applyFilters() {
			List<TriggerRouter> filteredList = new ArrayList<TriggerRouter>();
	        for(TriggerRouter triggerRouter : allRouters) {
	        	if(!isFilteredOut(triggerRouter)) {
	        		filteredList.add(triggerRouter);
	        	}
	        }		
	        // Replacing the items clears the grid's selection, which is why the remembered set is
	        // re-applied next.
	        tableGrid.setItems(filteredList);
	        
	        // A copy is iterated because each select call fires onSelectionChanged, which rewrites
	        // selectedRouters.
	        for(TriggerRouter triggerRouter : new HashSet<TriggerRouter>(selectedRouters)) {
	        	if(filteredList.contains(triggerRouter)) {
	        		tableGrid.select(triggerRouter);
	        	}
	        }
		}
		
		/**
		 * All three filters use case-insensitive substring matching, and a blank filter accepts
		 * everything; for example schema filter "pub" keeps "PUBLIC". A null catalog or schema
		 * name fails any non-blank filter on that column.
		 */
		private boolean isFilteredOut(TriggerRouter triggerRouter) {
	    	Trigger trigger = triggerRouter.getTrigger();
    		String catalogName = trigger.getSourceCatalogName();
    		String schemaName = trigger.getSourceSchemaName();
    		String tableName = historyByRouter.get(triggerRouter).getSourceTableName();
    		
    		boolean validCatalog = (catalogFilter==null) || StringUtils.isBlank(catalogFilter.getValue()) || 
    				((catalogName != null && catalogName.toLowerCase().contains(catalogFilter.getValue().toLowerCase())));
    		boolean validSchema = (schemaFilter==null) || StringUtils.isBlank(schemaFilter.getValue()) ||
    				((schemaName != null && schemaName.toLowerCase().contains(schemaFilter.getValue().toLowerCase())));
    		boolean validTable = StringUtils.isBlank(tableFilter.getValue()) ||
    				((tableName != null && tableName.toLowerCase().contains(tableFilter.getValue().toLowerCase())));
    		
    		return !validCatalog || !validSchema || !validTable;
		}

        /**
         * Every change in any of the three filter fields reapplies all three filters together.
         */
        private void onFilterValueChanged(AbstractField.ComponentValueChangeEvent<TextField,String> event) {
            applyFilters();
        }

        private void onSendClick(ClickEvent<Button> event) {
            confirmSend();
        }

        private void onCancelClick(ClickEvent<Button> event) {
            close();
        }

        /**
         * Forgets only the routers currently shown; remembered selections hidden by a filter stay
         * remembered.
         */
        private void onSelectNoneClick(ClickEvent<Button> event) {
            tableGrid.deselectAll();
	        for(TriggerRouter triggerRouter : allRouters) {
	        	if(!isFilteredOut(triggerRouter)) {
	        		selectedRouters.remove(triggerRouter);
	        	}
	        }		
        }

        private void onSelectAllClick(ClickEvent<Button> event) {
            // Reads the items now in the grid, so only rows passing the current filters are
            // selected.
            List<TriggerRouter> filteredList = tableGrid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList());
	        for(TriggerRouter triggerRouter : filteredList) {
	        	tableGrid.select(triggerRouter);
	        }		
        }

        /**
         * Replaces the remembered set with the grid's current selection, keeping earlier
         * selections that are now hidden by a filter.
         */
        private void onSelectionChanged(SelectionEvent<Grid<TriggerRouter>,TriggerRouter> event) {
            
            // This is the full current selection, not just the rows added by this event.
            Set<TriggerRouter> added = event.getAllSelectedItems();

            // Keep remembered selections that are hidden by the filters:
            if(event.isFromClient() || !added.isEmpty()) {
	            // Server-side events with an empty selection, such as the clearing caused by
	            // setItems, are ignored, so filtering does not wipe the remembered set.
	            Set<TriggerRouter> previousSelection = new HashSet<TriggerRouter>(selectedRouters);
	            selectedRouters.clear();
	            selectedRouters.addAll(added);
	            for(TriggerRouter select : previousSelection) {
	            	if(isFilteredOut(select)) {
	            		selectedRouters.add(select);
	            	}
	            }
            }
        }
        
        /**
         * Clicking a row's cells narrows the selection to that row; the check requires the click
         * to report a column.
         */
        private void onRowClick(ItemClickEvent<TriggerRouter> event) {
            if(event.getColumn() != null) {
                tableGrid.deselectAll();
                tableGrid.select(event.getItem());
            }
        }
        
        private Object getSourceTable(TriggerRouter triggerRouter) {
            return historyByRouter.get(triggerRouter).getSourceTableName();
        }

        private Object getSourceSchema(TriggerRouter triggerRouter) {
            return triggerRouter.getTrigger().getSourceSchemaName();
        }

        private Object getSourceCatalog(TriggerRouter triggerRouter) {
            return triggerRouter.getTrigger().getSourceCatalogName();
        }

        private Object getTriggerId(TriggerRouter triggerRouter) {
            return triggerRouter.getTrigger().getTriggerId();
        }
	}
	
	
	/**
	 * Read-only dialog opened by double-clicking a node row, listing that node's host records;
	 * Clear deletes them from the node service and empties the grid.
	 */
	class NodeHostDialog extends Dialog {
		private static final long serialVersionUID = 1L;
		private final Grid<NodeHost> nodeHostGrid;
		
		public NodeHostDialog(Node node) {
		
			setModal(true);
			setCloseOnEsc(false);
	        setCloseOnOutsideClick(false);
	        setResizable(false);
			setWidth("700px");

			add(new Label(message("Node Host Information") + "<hr>"));

			VerticalLayout content = new VerticalLayout();
			content.setSpacing(true);
			content.setMargin(false);
			add(content);
		
			// Columns are generated from NodeHost's bean properties, then one is removed and the
			// rest reordered by property key.
			nodeHostGrid = new Grid<NodeHost>(NodeHost.class);
			nodeHostGrid.setColumnReorderingAllowed(true);
			nodeHostGrid.setWidthFull();
					
			nodeHostGrid.removeColumnByKey("instanceId");
			nodeHostGrid.setColumnOrder(
					nodeHostGrid.getColumnByKey("nodeId"),
					nodeHostGrid.getColumnByKey("hostName"),
					nodeHostGrid.getColumnByKey("ipAddress"),
					nodeHostGrid.getColumnByKey("symmetricVersion"),
					nodeHostGrid.getColumnByKey("heartbeatTime"),
					nodeHostGrid.getColumnByKey("timezoneOffset"),
					nodeHostGrid.getColumnByKey("osUser"),
					nodeHostGrid.getColumnByKey("osName"),
					nodeHostGrid.getColumnByKey("osArch"),
					nodeHostGrid.getColumnByKey("osVersion"),
					nodeHostGrid.getColumnByKey("availableProcessors"),
					nodeHostGrid.getColumnByKey("freeMemoryBytes"),
					nodeHostGrid.getColumnByKey("totalMemoryBytes"),
					nodeHostGrid.getColumnByKey("maxMemoryBytes"),
					nodeHostGrid.getColumnByKey("javaVersion"),
					nodeHostGrid.getColumnByKey("javaVendor"),
					nodeHostGrid.getColumnByKey("jdbcVersion"),
					nodeHostGrid.getColumnByKey("lastRestartTime"),
					nodeHostGrid.getColumnByKey("createTime"));

			nodeHostGrid.getColumnByKey("ipAddress").setHeader("IP Address");
			nodeHostGrid.getColumnByKey("osUser").setHeader("OS User");
			nodeHostGrid.getColumnByKey("osName").setHeader("OS Name");
			nodeHostGrid.getColumnByKey("osArch").setHeader("OS Arch");
			nodeHostGrid.getColumnByKey("osVersion").setHeader("OS Version");
			nodeHostGrid.getColumnByKey("jdbcVersion").setHeader("JDBC Version");
					
			nodeHostGrid.getColumns().forEach(column -> {
			    column.setResizable(true);
			});
			
			content.add(nodeHostGrid);
		
			ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
			INodeService nodeService = symmetricEngine.getNodeService(); 
			nodeHostGrid.setItems(nodeService.findNodeHosts(node.getNodeId()));
		
			HorizontalLayout buttonLayout = new HorizontalLayout();
			buttonLayout.setSpacing(true);
			buttonLayout.addAndExpand(new Span());
			
			Button clearButton = new Button(controller.getMessage("Clear"));
			clearButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)(event) -> onClearClick(node, event));
			buttonLayout.add(clearButton);

			Button closeButton = UiUtils.createPrimaryButton(controller.getMessage("Close"));
			closeButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)(event) -> onCloseClick(event));
			buttonLayout.add(closeButton);

			content.add(buttonLayout);
		}
		
		private void onCloseClick(ClickEvent<Button> event) {
		    close();
		}

		/**
		 * Deletes all host records stored for the node and clears the grid without reloading it.
		 */
		private void onClearClick(Node node, ClickEvent<Button> event) {
		    controller.getSymmetricEngine().getNodeService().deleteNodeHost(node.getNodeId());
		    nodeHostGrid.setItems();
		}
	}
	
	/**
	 * Tree row standing for a set of a node's children. With lastIndex -1 it is an unexpanded
	 * marker that gives its parent an expand toggle. Otherwise it covers children firstIndex
	 * through lastIndex of the parent's sorted child list and carries the first and last child ids
	 * for its label.
	 */
	class NodeGroup2 {
	    
	    private String parentNodeId;
	    private int firstIndex;
	    private int lastIndex;
	    private String firstChildNodeId;
	    private String lastChildNodeId;
	    
	    /**
	     * Marker under a node that has not been expanded yet.
	     */
	    public NodeGroup2(String parentId) {
	        this.parentNodeId = parentId;
	        this.lastIndex = -1;
	        this.firstIndex = -1;
	    }
	    
	    /**
	     * Marker under a range group; keeping firstIndex makes it differ from the markers under
	     * the other ranges of the same parent.
	     */
	    public NodeGroup2(String parentId, int firstIndex) {
	        this.parentNodeId = parentId;
	        this.firstIndex = firstIndex;
	        this.lastIndex = -1;
	    }
	    
	    /**
	     * Range group covering children firstIndex to lastIndex inclusive; the ids are used only
	     * for the label.
	     */
	    public NodeGroup2(String parentId, int firstIndex, int lastIndex, String firstChildId, String lastChildId) {
	    	this.parentNodeId = parentId;
	    	this.firstIndex = firstIndex;
	    	this.lastIndex = lastIndex;
	    	this.firstChildNodeId = firstChildId;
	    	this.lastChildNodeId = lastChildId;
	    }

	    public String getParentNodeId() {
	        return parentNodeId;
	    }

	    public int getFirstIndex() {
	        return firstIndex;
	    }
	    
	    public int getLastIndex() {
	        return lastIndex;
	    }
	    
	    public String getFirstChildNodeId() {
	    	return firstChildNodeId;
	    }
	    
	    public String getLastChildNodeId() {
	    	return lastChildNodeId;
	    }
	    
	    /**
	     * True for markers, whose lastIndex is -1; onExpand uses this to tell that a node's
	     * children have not been built yet.
	     */
	    public boolean isEmpty2() {
	        return this.lastIndex == -1;   
	    }

		/**
		 * Hash and equality use the owning panel, parent id and both indexes, but not the child
		 * ids. TreeData needs distinct items, so the range (p,0,99) and its marker (p,0,-1) must
		 * not be equal.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + firstIndex;
			result = prime * result + ((parentNodeId == null) ? 0 : parentNodeId.hashCode());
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
			NodeGroup2 other = (NodeGroup2) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (firstIndex != other.firstIndex)
				return false;
			if (parentNodeId == null) {
				if (other.parentNodeId != null)
					return false;
			} else if (!parentNodeId.equals(other.parentNodeId))
				return false;
			if (lastIndex != other.lastIndex)
				return false;
			return true;
		}

	    /**
	     * Needed because equality of inner-class instances also compares the enclosing panel.
	     */
	    private NodesPanel getOuterType() {
	    	return NodesPanel.this;
		}		
	}
	
	/**
	 * Deselecting fires the selection listener, so the menus update after the selection is
	 * cleared.
	 */
	private void clearSelection(ClickEvent<Button> event) {
	    treeGrid.deselectAll();
	}
	
	/**
	 * Selects every item in treeData, including group rows and registration requests.
	 * selectionChange runs only for the last select.
	 */
	private void selectAllVisible(ClickEvent<Button> event) {
        List<Object> items = getVisibleItems();
        int itemCount = items.size();
        
        if(itemCount > 0) {
            suppressSelectionChange = true;
            for(int i=0; i<itemCount; i++) {
                if(i == itemCount-1) {
                    suppressSelectionChange = false;
                }
                treeGrid.select(items.get(i));
            }
        }
	}

    /**
     * Handles only the first collapsed item. It removes that item's children from treeData,
     * collapsing expanded descendants first, and puts an unexpanded marker back, so the next
     * expand rebuilds the children. When the children were nodes rather than range groups, the row
     * count drops by their number; for example 10 with 3 children collapsed becomes 7.
     */
    private void onCollapse(CollapseEvent<Object, TreeGrid<Object>> event) {
        Iterator<Object> iterator = event.getItems().iterator();
        if(iterator.hasNext()) {
            Object item = iterator.next();
            
            expandedItems.remove(item);
            
            // Copied because the loop removes these children from treeData.
            List<Object> children = new ArrayList<>(treeData.getChildren(item));
            if(!(children.get(0) instanceof NodeGroup2)) {
            	visibleRowCount = visibleRowCount - children.size();            	
            }
            // Nested expanded rows are collapsed before removal so they leave expandedItems too.
            for(Object child : children) {
                if(expandedItems.contains(child)) {
                    treeGrid.collapse(child);
                }
            	treeData.removeItem(child);
            }
            // A node gets back an unexpanded marker; a range group gets a marker keeping its first
            // index.
            if(item instanceof Node) {
                treeData.addItem(item, new NodeGroup2(((Node) item).getNodeId()));
            } else if(item instanceof NodeGroup2) {
            	NodeGroup2 group = (NodeGroup2) item;
                treeData.addItem(item, new NodeGroup2(group.getParentNodeId(), group.getFirstIndex()));
            }
            refreshGrid();
        }
    }

    /**
     * Handles only the first expanded item and remembers it. A node whose only child is an
     * unexpanded marker gets its real children. Above the display limit they come as range groups,
     * each with its own marker; otherwise they come as nodes, each with a marker if it has
     * children. A range group whose child is a marker gets the nodes in its index range. Rows that
     * already hold real children are left as they are.
     */
    private void onExpand(ConsoleController controller, ExpandEvent<Object,TreeGrid<Object>> event) {
        Iterator<Object> iterator = event.getItems().iterator();
        if(iterator.hasNext()) {
        	Object item = iterator.next();
        	int maxChildren = controller.getSymmetricEngine().getParameterService().getInt("node.screen.max.children.to.display");
        	
        	// Remembered even when nothing is rebuilt, so refreshGrid can expand it again later.
        	expandedItems.add(item);
        	if(item instanceof Node) {
        		List<Node> children = childrenByNode.get(item);
        		Object firstChild = treeData.getChildren(item).get(0);
        		if(!children.isEmpty() && firstChild instanceof NodeGroup2 && ((NodeGroup2) firstChild).isEmpty2()) {
        			Node node = (Node) item;
        			String id = node.getNodeId();

        			treeData.removeItem(firstChild);
					// With a limit of 100 and 250 children, three ranges are made: 0 to 99, 100 to
					// 199 and 200 to 249. A limit of 0 or less always lists the children directly.
					if (maxChildren > 0 && children.size() > maxChildren) {
						for (int i = 0; i < children.size(); i += maxChildren) {
							// The last range is cut at the list end: for i = 200, min(299, 249)
							// gives 249.
							int lastIndex = Math.min(i + maxChildren - 1, children.size() - 1);
							NodeGroup2 group = new NodeGroup2(id, i, lastIndex,
									children.get(i).getNodeId(),
									children.get(lastIndex).getNodeId());
							treeData.addItem(node, group);
							// Each range gets a marker so it shows an expand toggle without
							// building its nodes yet.
							treeData.addItem(group, new NodeGroup2(id, i));
						}
					} else {
						// Each child added here counts as one visible node row; a child with
						// children of its own gets a marker for its toggle.
						for (Node child : children) {
							if (!node.equals(child) && node.getNodeId().equals(child.getCreatedAtNodeId())) {
								treeData.addItem(node, child);
								if (!childrenByNode.get(child).isEmpty()) {
	                    	    	// Add a row where a group of this node's children can be expanded or collapsed.
									treeData.addItem(child, new NodeGroup2(child.getNodeId()));
		                        }
	                            visibleRowCount++;
							}
						}
					}
					refreshGrid();
        		}        			
        	} else if(item instanceof NodeGroup2) {
        		Object firstChild = treeData.getChildren(item).get(0);
        		if(firstChild instanceof NodeGroup2) {
        			NodeGroup2 group = (NodeGroup2) item;
        			// Range groups sit directly under their node, so the parent is the Node whose
        			// sorted child list the indexes refer to.
        			List<Node> children = childrenByNode.get(treeData.getParent(item));
        			int firstIndex = group.getFirstIndex();
        			
        			treeData.removeItem(firstChild);
        			// Both range ends are inclusive, matching the lastIndex computed when the
        			// ranges were made.
        			for (int i = firstIndex; i <= group.getLastIndex(); i++) {
        				Node child = children.get(i);
        				treeData.addItem(item, child);
           	    		if(!childrenByNode.get(child).isEmpty()) {
        	    	    	// Add a row where a group of this node's children can be expanded or collapsed.
        		    		treeData.addItem(child, new NodeGroup2(child.getNodeId()));
        	    		}  
	                    visibleRowCount++;
        			}
					refreshGrid();
        		}
        	}
        }
    }

    /**
     * A click on a cell replaces the whole selection with that row; clicks that report no item or
     * no column leave the selection alone.
     */
    private void onItemClick(ItemClickEvent<Object> event) {
    	if(event.getItem() != null && event.getColumn() != null) {
		    treeGrid.deselectAll();
		    treeGrid.select(event.getItem());
    	}
    }

    /**
     * A node with security but no date shows "", while a node without security, or any non-node
     * row, gives null.
     */
    private Object getReverseLoadTime(Object item) {
        if(item instanceof Node) {
            NodeSecurity security = nodeSecurities.get(((Node) item).getNodeId());
            if (security != null) {
                return formatDate(security.getRevInitialLoadTime());
            }
        }
        return null;
    }

    private Object getLoadTime(Object item) {
        if(item instanceof Node) {
            NodeSecurity security = nodeSecurities.get(((Node) item).getNodeId());
            if (security != null) {
                return formatDate(security.getInitialLoadTime());
            }
        }
        return null;
    }

    private Object getRegistrationTime(Object item) {
        if(item instanceof Node) {
            NodeSecurity security = nodeSecurities.get(((Node) item).getNodeId());
            if (security != null) {
                return formatDate(security.getRegistrationTime());
            }
        }
        return null;
    }

    /**
     * Heartbeats are empty until the first refresh; a node without a heartbeat shows "".
     */
    private Object getLastHeartbeat(Object item) {
        if(item instanceof Node && lastHeartbeats != null) {
            return formatDate(lastHeartbeats.get(((Node) item).getNodeId()));
        }
        return null;
    }

    /**
     * Node rows compute their status live; a request whose status is ER shows "Registration
     * Error", and every other request shows "Requested".
     */
    private Object getStatusValue(Object item) {
        if(item instanceof Node) {
            NodeSecurity security = nodeSecurities.get(((Node) item).getNodeId());
            Node identity = getIdentity();
            return getNodeStatus((Node) item, security, identity, nodeIdsInError);
        } else if(item instanceof RegistrationRequest) {
            return ((RegistrationRequest) item).getStatus() == RegistrationRequest.RegistrationStatus.ER ?
                    message("Registration Error") : message("Requested");
        }
        return null;
    }

    /**
     * Nodes with a batch error, registration error, offline or locked-out status are marked;
     * otherwise the local identity, or a node with a blank id, is shown in bold. Other rows, and
     * any row while no engine is selected, get no class.
     */
    private String getRowClassName(ConsoleController controller, Object item) {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        if(engine != null) {
            if(item instanceof Node) {
                String nodeId = ((Node) item).getNodeId();
                NodeSecurity security = nodeSecurities.get(((Node) item).getNodeId());
                Node identity = getIdentity();
                String status =  getNodeStatus((Node) item, security, identity, nodeIdsInError);
                if(status != null &&
                        (status.equals(STATUS_BATCH_ERROR) || 
                                status.equals(STATUS_REGISTRATION_ERROR) || 
                                status.equals(STATUS_OFFLINE) || 
                                status.equals(STATUS_LOCKED_OUT))) {
                    return "v-grid-row-marked";
                } else if(StringUtils.isBlank(nodeId) || nodeId.equals(engine.getNodeService().findIdentityNodeId())) {
                    return "v-grid-row-strong";
                }
            }
        }
        return null;
    }

    private void onRowClick(ConsoleController controller, ItemClickEvent<Object> event) {
        // A double click opens the host dialog for a node row; any other click count updates the
        // Load Data button for the clicked row.
        if(event.getClickCount() == 2) {
            if(event.getItem() instanceof Node) {
                NodeHostDialog window = new NodeHostDialog((Node) event.getItem());
                window.open();
            }
        } else {
            if(event.getItem() instanceof Node) {
                Node n = (Node) event.getItem();
                NodeSecurity security = nodeSecurities.get(n.getNodeId());
                // Load Data is enabled only for a node that is sync-enabled, has a security record
                // and is clicked by a user with the write privilege. Otherwise it is disabled,
                // with a role tooltip when the privilege is what is missing.
                if((loadDataButton != null && !n.isSyncEnabled()) || (security == null)) {
                    loadDataButton.setEnabled(false);
                } else {
                    if(loadDataButton != null) {
                        if(controller.getConsoleUser().hasPrivilegeWrite("Load Data")) {
                            loadDataButton.setEnabled(true);
                            loadDataButton.getElement().removeAttribute("title");
                        } else {
                            loadDataButton.setEnabled(false);
                            loadDataButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
                        }
                    }
                }
            } else {
                if(loadDataButton != null) {
                    loadDataButton.setEnabled(false);
                }
            }
        } 
    }

    /**
     * Storing the text and running a full refresh means every filter change reloads all service
     * data, not just the tree.
     */
    private void onFilterChanged(AbstractField.ComponentValueChangeEvent<TextField,String> event) {
        filterText = event.getValue();
        onRefresh();        
    }

    /**
     * Uses the first node of an unordered set, so with several nodes selected the terminal target
     * is not predictable.
     */
    private void onTerminalClick(ClickEvent<Button> event) {
    	Node targetNode = getSelectedNodes().iterator().next();
    	RemoteNodeTerminalDialog terminal = new RemoteNodeTerminalDialog(controller, null, targetNode.getNodeId());
    	terminal.open();
    }
    
    /**
     * Like the terminal, the diagnostic targets the first node of an unordered set.
     */
    private void onDiagnosticClick(ClickEvent<Button> event) {
    	Node targetNode = getSelectedNodes().iterator().next();
    	NodeConnectionDiagnosticDialog diagnostic = new NodeConnectionDiagnosticDialog(controller, null, targetNode.getNodeId());
    	diagnostic.open();
    }

    /**
     * The local identity is left out of the targets, so the wizard loads data from this node into
     * the other selected nodes.
     */
    private void onLoadDataClick(ClickEvent<Button> event) {
        Node identity = getIdentity();
        List<Node> targetNodes = new ArrayList<>();
        for(Node n : getSelectedNodes()) {
            if(!n.equals(identity)) {
                targetNodes.add(n);
            }
        }
        DataLoadWizard wizard = new DataLoadWizard(controller, null, identity.getNodeId(), targetNodes, false);
        wizard.open();
    }

    /**
     * The setup wizard opens only when the license limit allows another node; the setup state
     * keeps a reference to this panel.
     */
    private void onAddNodeClick(ClickEvent<Button> event) {
        if(canAddNode()) {
        	SetupState context = new SetupState();
			context.setNodeScreen(this);
			
			NodeSetupDialog wizard = new NodeSetupDialog(controller, context, false, false);
			wizard.open();
        }
    }

    /**
     * Only records an "Export Nodes" console event; the file itself is served by the download link
     * that wraps this button.
     */
    private static void onExportClick(ConsoleController controller, ClickEvent<Button> event) {
        String nodeId = controller.getSymmetricEngine().getNodeId();
        controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
          "Export Nodes", 
          nodeId,
          nodeId,
          null,
          null));
    }

    private void onRefreshClick(ClickEvent<Button> event) {
        onRefresh();
    }

    /**
     * Anchor in the user guide for the help link of this screen.
     */
    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_nodes";
    }

    /**
     * All twelve submenu items were registered with this panel as their listener, so every event
     * arriving here is a menu item click and is passed on to handleMenuAction.
     */
    @Override
    public void onComponentEvent(ComponentEvent event) {
        handleMenuAction((ClickEvent<MenuItem>) event);
    }

}
