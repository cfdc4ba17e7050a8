/*
 * Shows the nodes this console can reach as a lazily loaded tree, with each node's status, and
 * offers menus that control, register, test and send data to the selected nodes and registration
 * requests. onRefresh reloads node rows, security rows, heartbeats, error and paused sets from the
 * engine services. It links each node to the nodes whose created-at id names it, filters the roots
 * and fills treeData. Children appear only on expand, through placeholder NodeGroup items, and are
 * split into index ranges when there are too many. selectionChange recomputes every menu's enabled
 * state and tooltip from the selection and the user's write privileges. init must run before
 * onRefresh, because onRefresh writes to the grid, spans and menu items that init creates.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import bsh.Parser;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.NodeGrid;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.norsator.symmetric.console.ui.common.UiConstants;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.wizard.db.ConnectDatabaseWizard;
import com.norsator.symmetric.console.ui.wizard.db.WizardContext;
import com.norsator.symmetric.console.ui.wizard.load.LoadDataWizard;
import com.norsator.symmetric.util.RemoteNodeUtils;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.HeaderRow;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.select.Select;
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
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.streams.DownloadHandler;
import com.vaadin.flow.server.streams.DownloadResponse;

import de.f0rce.ace.AceEditor;
import de.f0rce.ace.enums.AceMode;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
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
import org.norsator.symmetric.transport.IConcurrentConnectionManager;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.norsator.vaadin.ui.common.ResizableDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as its own click listener for every menu item, which onComponentEvent tells apart by the
 * item's text, and as the tree grid's selection listener. Nested dialog and layout classes reach
 * the panel's controller, treeData and helper methods through the enclosing instance.
 */
public class NodesPanel extends UIVerticalLayout implements IView, ITitled,
        ComponentEventListener<ClickEvent<MenuItem>>, SelectionListener<Grid<Object>, Object> {

    /**
     * Status labels with the same text as the literals getNodeStatus returns. The row part name
     * generator and selectionChange compare against that same text, so a label changed in one
     * place has to change in the others too.
     */
    protected static final String STOPPED = "Stopped";
    protected static final String STARTING = "Starting";
    protected static final String OFFLINE = "Offline";
    protected static final String REGISTERED = "Registered";
    protected static final String UNREGISTERED = "Unregistered";
    protected static final String MISSING_NODE_SECURITY = "Missing Node Security";
    protected static final String NOT_ENABLED = "Not Enabled";
    protected static final String OPEN = "Open";
    protected static final String SCHEDULED = "Scheduled";
    protected static final String CLOSED = "Closed";
    protected static final String REG_ERROR = "Registration Error";
    protected static final String BATCH_ERROR = "Batch Error";
    protected static final String PAUSED = "Paused";
    protected static final String LOCKED_OUT = "Locked Out";
    protected static final String REG_PENDING = "Registration Pending";

    /**
     * Upper bound for Select All. After each refresh or tree change the link is enabled only while
     * nodeCount is at or below this bound, so with 1001 node rows loaded it turns off.
     */
    protected static final int MAX_NODES_TO_SELECT = 1000;

    final Logger logger = LoggerFactory.getLogger(getClass());

    private static final long serialVersionUID = 1L;

    private TreeGrid<Object> treeGrid;

    /**
     * Backing hierarchy for the grid. onRefresh, onExpand and onCollapse change it in place. Each
     * change is followed by a new TreeDataProvider built over it, so the grid picks up the new
     * rows.
     */
    private TreeData<Object> treeData = new TreeData<>();
    /**
     * Every node from the last onRefresh, before filtering and whether loaded into the tree or
     * not. The CSV export and the Send dialog's "All nodes" choices read it, so it stays null
     * until the first refresh.
     */
    private List<Node> allNodes;
    /**
     * Last heartbeat per node id. The heartbeat column providers check it for null, so rows can
     * render before a refresh has loaded it.
     */
    private Map<String, Date> heartbeats;
    /**
     * Ids of nodes with outgoing or incoming batches in error. onRefresh rebuilds it as the union
     * of both batch services' answers, and getNodeStatus turns a member into "Batch Error".
     */
    private Set<String> nodeIdsInError = new HashSet<>();
    /**
     * Ids of paused nodes. onRefresh and refreshDataProvider both reload it, and the Pause/Resume
     * action decides per node from the copy held here whether to pause or resume.
     */
    private Set<String> nodesPaused = new HashSet<>();
    /**
     * Nodes that pass the current filter, together with every descendant of a matching node and
     * every ancestor of a matching descendant. Its size is the "of N nodes" figure under the grid.
     */
    private Set<Node> filteredNodes;
    /**
     * Registration requests in error that share group and external id with an existing node whose
     * registration is open. The request gets no row of its own; the node's row shows "Registration
     * Error" and takes the request from here to build its info icon.
     */
    private Set<RegistrationRequest> requestsInError = new HashSet<>();
    /**
     * Selection seen by the last selectionChange while node ranges are in use. The next call
     * compares it with the new selection to spot a range that was just deselected.
     */
    private Set<Object> selectedItems = new HashSet<>();
    /**
     * Items expanded by server-side calls. onRefresh clears this set, and refreshDataProvider
     * re-expands everything in it after installing a new provider.
     */
    private Set<Object> expandedItems;
    /**
     * Items the user expanded in the browser. onRefresh does not clear this set, so
     * refreshDataProvider keeps reopening them after later changes to the tree.
     */
    private Set<Object> userExpandedItems;
    /**
     * Maps each node to the other nodes whose created-at id is its node id, sorted. filter()
     * removes non-matching children from these lists in place. Until the next onRefresh rebuilds
     * the map, it therefore reflects the current filter, and onExpand shows only what is left in
     * it.
     */
    private Map<Node, List<Node>> childMap;
    /**
     * Children of a registration server chosen for uninstall. It is set while the Uninstall
     * confirmation is built and read once the user confirms.
     */
    private Collection<?> removeChildNodes;
    /**
     * Value provider behind each grid column. The export reads cell text through it, because the
     * component columns for status and sync URL render layouts rather than plain values.
     */
    private Map<Grid.Column<Object>, ValueProvider<Object, ?>> valueProviderMap;
    
    private HorizontalLayout searchPanel;
    private Span numberOfNodesSpan;

    /**
     * Number of Node rows currently in treeData. onRefresh counts it, expanding a node or range
     * adds the children it loads, and collapsing subtracts them.
     */
    private int nodeCount;
    /**
     * Becomes true the first time onExpand splits a node's children into ranges, and nothing in
     * this class sets it back to false. From then on, selectionChange keeps range rows and their
     * children selected together.
     */
    private boolean usingNodeGroups;
    /**
     * True while this class selects or deselects grid rows itself, so the selection events that
     * fires are ignored instead of re-entering the whole recompute.
     *
     * Set while a batch of select or deselect calls runs, and cleared before the last call of some
     * batches and after the whole batch in others.
     */
    private boolean selectionInProgress;

    /**
     * Text of the filter field. When blank, filter() accepts every root and all of its
     * descendants.
     */
    private String filterCriteria = null;
    /**
     * Ids reported offline by the node service. getNodeStatus calls contains on this list, so
     * statuses cannot be computed before onRefresh fills it.
     */
    private List<String> offlineNodes = null;
    /**
     * Security row per node id. A missing entry makes a node "Missing Node Security" unless this
     * engine is the registration server, and it blanks the registration date columns.
     */
    private Map<String, NodeSecurity> nodeSecurities = null;
    /**
     * Node ids shown with High priority. While null, every node shows Normal.
     *
     * Node ids currently prioritized; stays null until it is filled, and ArrayUtils.contains
     * treats a null array as holding nothing.
     */
    private String[] whitelist = null;
    private Span offlineMessage;
    /**
     * Node group links loaded on refresh. A selected node whose group is in no link counts as
     * unreachable in selectionChange, and a request needs a link with the local group before it
     * can be allowed.
     */
    private List<NodeGroupLink> links;

    /**
     * Control sub-items. Each one is null when the user has neither read nor write privilege for
     * it. Stop shares the Start/Stop privilege with Start, so one hidden flag covers both.
     */
    private MenuItem controlMenu;
    private MenuItem controlStartMenu;
    private MenuItem controlUninstallMenu;
    private MenuItem controlStopMenu;
    private MenuItem controlPauseResumeMenu;
    private MenuItem controlUnlockMenu;
    private MenuItem controlTogglePriorityMenu;

    /**
     * Send sub-items. "Send ..." is always created. The others depend on privileges, like the
     * control items.
     */
    private MenuItem sendMenu;
    private MenuItem sendSend;
    private MenuItem sendSQL;
    private MenuItem sendBSH;
    private MenuItem sendSchema;
    private MenuItem sendConfiguration;
    private MenuItem sendCert;

    /**
     * Registration sub-items. Reject shares the Allow/Reject privilege with Allow and is null
     * exactly when Allow is.
     */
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
    /**
     * Link that streams the CSV export. It wraps the export button, so one click both downloads
     * the file and records the export event.
     */
    private Anchor downloadAnchor;
    /**
     * Terminal button. init creates it disabled, and only selectionChange turns it on.
     */
    private Button terminalButton;
    private Button loadDataButton;
    private Button selectAllLink;

    /**
     * All of these flags default to false until something sets them.
     *
     * Each hidden flag gates every touch of its menu item below, so a hidden item is never
     * enabled, disabled or given a tooltip.
     */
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

    /**
     * Only stores the controller and description; the components are built later, by init.
     */
    public NodesPanel(final IUIController controller) {
        super(controller, null, "Manage nodes and view their status.");
    }

    @Override
    public void init() {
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
            refreshNow.addClickListener(event -> onRefreshClick(event));
            searchPanel.add(refreshNow);

            // Clicking this button only records an export event through onExportClick; the file
            // itself comes from the download anchor that later wraps it.
            Button exportButton = new Button(controller.getMessage("Export"));
            
            exportButton.addClickListener(event -> onExportClick(event));
            
            Button addNodeButton = new Button(controller.getMessage("Add..."));
            // Write privilege enables the button. Read privilege alone shows it disabled with a
            // tooltip naming the role. With neither privilege it is never added to the panel.
            if (controller.getConsoleUser().hasPrivilegeWrite("Add Node")) {
                addNodeButton.setEnabled(true);
                addNodeButton.addClickListener(event -> onConnectDatabaseClick(event));
            } else {
                addNodeButton.setEnabled(false);
                addNodeButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.",
                        controller.getConsoleUser().getRole()));
            }
            // Shown for read privilege even when write is missing, so the disabled button and its
            // tooltip explain why the action is unavailable.
            if (controller.getConsoleUser().hasPrivilegeRead("Add Node")) {
                searchPanel.add(addNodeButton);
            }
            
            // The null check keeps a button that already exists rather than replacing it.
            if (loadDataButton == null) {
                loadDataButton = new Button(controller.getMessage("Load Data..."));
            }
            if (controller.getConsoleUser().hasPrivilegeWrite("Load Data")) {
                loadDataButton.addClickListener(event -> onLoadDataClick(event));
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
            // Builds the CSV again on every download request, so it reflects the grid columns and
            // the nodes from the latest refresh, not the state at init.
            downloadAnchor.setHref(DownloadHandler.fromInputStream(event -> {
                byte[] exportData = getExportData();
                return new DownloadResponse(
                        new ByteArrayInputStream(exportData),
                        "node-export.csv", null,
                        exportData.length);
            }));
            // The download attribute makes the browser save the response as a file instead of
            // opening it.
            downloadAnchor.setTarget("_blank");
            downloadAnchor.getElement().setAttribute("download", true);
            downloadAnchor.add(exportButton);
            searchPanel.add(downloadAnchor);

            
            // Thin vertical rule that separates the action buttons from the menu bars.
            Span separator = new Span();
            separator.setClassName("vrule");
            separator.setWidth(null);
            separator.setHeight("100%");
            searchPanel.add(separator);
            
            MenuBar controlMenuBar = new MenuBar();
            controlMenuBar.getStyle().set("margin-top", "2px");
            controlMenu = controlMenuBar.addItem("Control");
            controlMenu.add(UiUtils.getDropdownIcon());
            SubMenu controlSubMenu = controlMenu.getSubMenu();
            
            // setSubMenus returns null for an item the user may not even read. The hidden flag
            // records that, so later code never touches a null item.
            controlStartMenu = setSubMenus(controlSubMenu, "Start/Stop Node", "Start");
            controlStopStartHidden = (controlStartMenu == null ? true : false);
            // Uses the same privilege as Start, so it is null exactly when Start is, and
            // controlStopStartHidden guards both.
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
            
            // Starts disabled; selectionChange enables it once a suitable selection exists.
            controlMenu.setEnabled(false);

// Second Menu            
            MenuBar sendMenuBar = new MenuBar();
            sendMenuBar.getStyle().set("margin-top", "2px");
            sendMenu = sendMenuBar.addItem("Send");
            sendMenu.add(UiUtils.getDropdownIcon());
            SubMenu sendSubMenu = sendMenu.getSubMenu();
            
            // Added without a privilege check. selectionChange enables it only while at least one
            // visible send item is enabled.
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

            // Disabled until selectionChange finds a selection that allows sending.
            sendMenu.setEnabled(false);

// Third Menu
            MenuBar registerMenuBar = new MenuBar();
            registerMenuBar.getStyle().set("margin-top", "2px");
            registerMenu = registerMenuBar.addItem("Registration");
            registerMenu.add(UiUtils.getDropdownIcon());
            SubMenu registerSubMenu = registerMenu.getSubMenu();
            registerAllowMenu = setSubMenus(registerSubMenu, "Allow/Reject Registration", "Allow");
            regAllowRejectHidden = (registerAllowMenu == null ? true : false);
            // Shares the Allow/Reject privilege with Allow, so regAllowRejectHidden covers it as
            // well.
            registerRejectMenu = setSubMenus(registerSubMenu, "Allow/Reject Registration", "Reject");
            registerReopenMenu = setSubMenus(registerSubMenu, "Reopen Registration", "Reopen");
            regReopenHidden = (registerReopenMenu == null ? true : false);
            registerUnregisterMenu = setSubMenus(registerSubMenu, "Unregister Node", "Unregister");
            regUnregisterHidden = (registerUnregisterMenu == null ? true : false);
            
            // Checkable toggle. Each click runs a full refresh, and onRefresh passes its checked
            // state to getRegistrationRequests, so rejected requests appear or disappear.
            registerShowRejectedMenu = registerSubMenu.addItem("Show Rejected", event -> onRefreshButtonClick(event));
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
            
            // A menu bar is added only when at least one of the listed items in it is visible. The
            // Control bar is checked against Start/Stop, Uninstall and Unlock.
            if (!controlStopStartHidden || !controlUninstallHidden || !controlUnlockHidden) {
                searchPanel.add(controlMenuBar);
            }
            if (!regAllowRejectHidden || !regReopenHidden || !regUnregisterHidden) {
                searchPanel.add(registerMenuBar);
            }
            if (!sendSqlHidden || !sendBshHidden || !sendSchemaHidden || !sendConfigHidden || !sendCertHidden) {
                searchPanel.add(sendMenuBar);
            }
            if (!testConnectionHidden || !testDatabaseHidden) {
                searchPanel.add(testMenuBar);
            }            

            // Starts disabled under either privilege outcome. Only the write branch gets the click
            // listener, and selectionChange enables the button later when the selection allows
            // sending.
            if (terminalButton == null) {
                terminalButton = new Button(controller.getMessage("Terminal"));
            }
            if (controller.getConsoleUser().hasPrivilegeWrite("Terminal")) {
                terminalButton.setEnabled(false);
                terminalButton.addClickListener(event -> onTerminalClick(event));
            } else {
                terminalButton.setEnabled(false);
                terminalButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.",
                        controller.getConsoleUser().getRole()));
            }
            if (controller.getConsoleUser().hasPrivilegeRead("Terminal")) {
                searchPanel.add(terminalButton);
            }

            // Empty expanding span that pushes the filter field and column toggler to the right
            // edge.
            searchPanel.addAndExpand(new Span());

            // Typing here replaces filterCriteria and runs a full onRefresh, which filters the
            // root nodes again.
            TextField filterField = new TextField();
            filterField.setPlaceholder("Filter nodes");
            filterField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
            // Lazy mode with a 200 ms timeout sends one change after typing pauses instead of one
            // per keystroke, and each change costs a full refresh.
            filterField.setValueChangeMode(ValueChangeMode.LAZY);
            filterField.setValueChangeTimeout(200);
            filterField.addValueChangeListener(e -> onFilterChanged(e));
            searchPanel.add(filterField);

            ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
            searchPanel.add(columnVisibilityToggler);

            content.add(searchPanel);

            treeGrid = new TreeGrid<>();
            // First of two item click listeners. This one reacts only to double clicks, opening
            // host details for a node or details for a request; the one added later replaces the
            // selection on a single click.
            treeGrid.addItemClickListener(event -> onItemDoubleClick(event));

            // Marks rows of nodes in trouble and highlights the local identity node
            treeGrid.setPartNameGenerator(item -> {
                // Only Node rows are styled. Range rows and requests get no part name.
                ISymmetricEngine engine = controller.getSymmetricEngine();                
                if (engine != null && item instanceof Node) {
                    String nodeId = ((Node)item).getNodeId();
                    // The status is worked out again for every rendered row, so the highlight
                    // follows the latest refresh data.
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

            // Multi-select with checkboxes. Several menu actions work on the whole selection at
            // once.
            treeGrid.setSelectionMode(Grid.SelectionMode.MULTI);
            treeGrid.setSizeFull();
            
            // Filled alongside every column so the export can read each column's value by applying
            // the provider to a node.
            valueProviderMap = new HashMap<>();
            
            // Node rows show their id. A loaded range shows its first and last child ids, for
            // example "[n10-n19]", or "[n10]" when both ends are the same node. A placeholder with
            // no range shows "<empty>".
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
                    if (!firstChildId.equals(lastChildId)) {
                        return "[" + firstChildId + "-" + lastChildId + "]";
                    } else {
                        return "[" + firstChildId + "]";
                    }
                } else {
                    return "?";
                }
            };
            // The key is the localized header text. The column toggler, getColumnByKey and the
            // export header all rely on that same message.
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
            
            // Used for the export only. The on-screen Status column below renders a component and
            // repeats this logic in its comparator so that sorting matches.
            ValueProvider<Object, ?> statusValueProvider = item -> {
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
            };
            // Renders status text for nodes. A node in "Registration Error", and every request
            // row, gets request details instead.
            valueProviderMap.put(treeGrid.addComponentColumn(item -> {
                HorizontalLayout layout = new HorizontalLayout();
                String status = "";
                if (item instanceof Node) {
                    NodeSecurity security = nodeSecurities.get(((Node) item).getNodeId());
                    Node identity = findIdentity();
                    status = getNodeStatus((Node) item, security, identity, nodeIdsInError, nodesPaused);
                    if (!"Registration Error".equals(status)) {
                        layout.add(status);
                    }
                }
                // A node reaches this branch when getNodeStatus found a matching request in
                // requestsInError. The lookup just below uses the same group and external id
                // match, so get() finds that request.
                if ("Registration Error".equals(status) || item instanceof RegistrationRequest) {
                    RegistrationRequest request;
                    if ("Registration Error".equals(status)) {                    
                        request = requestsInError.stream().filter(
                                r -> r.getNodeGroupId().equals(((Node) item).getNodeGroupId()) && r.getExternalId().equals(((Node) item).getExternalId())).findAny().get();
                    } else {
                        request = (RegistrationRequest) item;
                    }

                    // Requests in error get a red icon that opens the full request details,
                    // followed by a red label.
                    if (request.getStatus() == RegistrationRequest.RegistrationStatus.ER) {
                        
                        Icon infoIcon = new Icon(VaadinIcon.INFO_CIRCLE_O);    
                        infoIcon.getStyle().set("cursor", "pointer").set("min-width", "24px").set("color", "red");
                        infoIcon.getElement().setAttribute("title", controller.getMessage("Node Registration Information"));
                        infoIcon.addClickListener(event -> onShowRequestClick(request, event));
                        
                        Span statusSpan = new Span("Registration Error");
                        statusSpan.getStyle().set("color", "red");
                        
                        layout.add(infoIcon, statusSpan);
                        
                    } else {
                        // Other requests show "Rejected" for RJ and "Requested" for every other
                        // status.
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

            // Shows the heartbeat formatted for the user, while the comparator sorts by the raw
            // Date so the order stays chronological whatever the display format.
            ValueProvider<Object, ?> heartbeatTimeValueProvider = item -> {
                if (item instanceof Node && heartbeats != null) {
                    return UiUtils.formatDate(controller, heartbeats.get(((Node) item).getNodeId()));
                } else {
                    return null;
                }
            };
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
            // Nodes with a non-blank sync URL get a copy icon beside the URL; other rows get an
            // empty layout.
            valueProviderMap.put(treeGrid.addComponentColumn(item -> {
                HorizontalLayout layout = new HorizontalLayout();
                if (item instanceof Node) {
                    String syncUrl = ((Node) item).getSyncUrl();
                    if (StringUtils.isNotBlank(syncUrl)) {
                        Icon copyIcon = new Icon(VaadinIcon.COPY);
                        copyIcon.getStyle().set("cursor", "pointer").set("min-width", "24px");
                        copyIcon.getElement().setAttribute("title", controller.getMessage("Copy Sync URL"));
                        copyIcon.addClickListener(event -> onCopySyncUrlClick(syncUrl, event));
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
            // Hidden by default; the column toggler lets the user show it.
            Grid.Column<Object> schemaVersionColumn = treeGrid.addColumn(schemaVersionValueProvider).setHeader(controller.getMessage("Schema Version")).setKey(controller.getMessage("Schema Version"));
            schemaVersionColumn.setVisible(false);
            valueProviderMap.put(schemaVersionColumn, schemaVersionValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Schema Version")), controller.getMessage("Schema Version"));

            // Adds "*" to the database type for load-only and extract-only deployments, which
            // matches the legend above the grid; for example type "db" with subtype "load-only"
            // shows "db*".
            ValueProvider<Object, ?> databaseValueProvider = item -> {
              if (item instanceof Node) {
                  String databaseType = ((Node) item).getDatabaseType();
                  String deploymentSubType = ((Node) item).getDeploymentSubType();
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
            
            // "High" when the node id is in the whitelist loaded at the last refresh, "Normal"
            // otherwise. Request and range rows show nothing.
            ValueProvider<Object, ?> priorityValueProvider = item -> {
                if (item instanceof Node) {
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
            
            // The registration date columns below share one pattern: a formatted date for display,
            // the raw Date for sorting, and a blank cell when the node has no security row.
            ValueProvider<Object, ?> registrationNotBeforeValueProvider = item -> {
                if (item instanceof Node) {
                    NodeSecurity security = nodeSecurities.get(((Node) item).getNodeId());
                    if (security != null) {
                        return UiUtils.formatDate(controller, security.getRegistrationNotBefore());
                    }
                }
                return null;
              };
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

            // Applies to every column added above, the hierarchy and component columns included.
            for (Grid.Column<Object> column : treeGrid.getColumns()) {
                column.setResizable(true).setSortable(true);
            }
            // The panel handles selection changes itself, in selectionChange.
            treeGrid.addSelectionListener(this);
            
            // Replaces the selection with the clicked row, but only when the click reports a data
            // column, so clicks that report no column leave the multi-selection alone.
            treeGrid.addItemClickListener(event -> onItemClickSelect(event));
            
            // Insertion-ordered sets, so re-expansion runs parents before the children loaded
            // under them.
            expandedItems = new LinkedHashSet<>();
            userExpandedItems = new LinkedHashSet<>();
            treeGrid.addExpandListener(event -> onExpand(event));
            treeGrid.addCollapseListener(event -> onCollapse(event));

            content.addAndExpand(treeGrid);

            HorizontalLayout hlayout = new HorizontalLayout();
            content.add(hlayout);
            // Select All is enabled or disabled against MAX_NODES_TO_SELECT on each refresh.
            selectAllLink = UiUtils.createLinkButton(controller.getMessage("Select All"));
            hlayout.add(selectAllLink);
            selectAllLink.addClickListener(event -> onSelectAllClick(event));
            Button selectNoneLink = UiUtils.createLinkButton(controller.getMessage("Select None"));
            hlayout.add(selectNoneLink);
            selectNoneLink.addClickListener(event -> onDeselectAllClick(event));
            hlayout.addAndExpand(new Span());
            hlayout.setWidth("99%");
            numberOfNodesSpan = new Span();
            numberOfNodesSpan.setSizeUndefined();
            hlayout.add(numberOfNodesSpan);
        }
    }

	/**
	 * Adds the item unless the user has neither read nor write privilege for it. A read-only user
	 * still sees the item, and selectionChange disables it with a tooltip.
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

	/**
	 * 1440 minutes, one day, is passed as the default when the parameter is not set.
	 */
	protected int getMinutesWithNoHeartbeatBeforeConsideredOffline() {
	    IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
	    return parameterService.getInt("console.report.as.offline.minutes", 1440);
    }

	@Override
	public String getTitleKey() {
		return "Manage Nodes";
	}

	/**
	 * Checks the rules in a fixed order and returns the first that matches: lockout, unregistered
	 * local identity, missing security, batch error, registration window, sync disabled, offline,
	 * paused, then local engine state. For example, a node with five failed logins against a limit
	 * of three is "Locked Out" even while it also has batches in error.
	 */
	protected String getNodeStatus(Node node, NodeSecurity security, Node identity, Set<String> nodesInError, Set<String> nodesPaused) {
		int maxFailedAttempts = controller.getSymmetricEngine().getParameterService()
				.getInt("node.password.failed.attempts");
		// A limit of zero or less turns lockout off.
		if (maxFailedAttempts > 0 && security != null && security.getFailedLogins() >= maxFailedAttempts) {
			return "Locked Out";
		} else if (node.equals(identity) && StringUtils.isBlank(node.getNodeId())) {
			return "Unregistered";
		} else if (security == null && !controller.getSymmetricEngine().getNodeService().isRegistrationServer()) {
			return "Missing Node Security";
		} else if (nodesInError.contains(node.getNodeId())) {
			return "Batch Error";
		} else if (security != null && !security.hasRegistered()) {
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
			// Sync-disabled nodes are reported before offline and paused ones.
			return "Not Enabled";
		} else if (offlineNodes.contains(node.getNodeId())) {
			// offlineNodes must already be loaded by onRefresh; otherwise this call fails.
			return "Offline";
		} else if (nodesPaused.contains(node.getNodeId())) {
			return "Paused";
		} else {
			// A node served by an engine in this console reports "Starting" or "Stopped" from that
			// engine. Nodes hosted elsewhere, and local engines that are running, fall through to
			// "Registered".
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
	 * Falls back to a node with a blank id, built from the engine's group, sync URL and external
	 * id parameters. Callers test for that blank id to recognise a local node that has not
	 * registered.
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
        if (controller.getSymmetricEngine() != null) {
    		// Node group links are cached here for selectionChange, which checks group
    		// reachability for every selected item.
    		links = controller.getSymmetricEngine().getConfigurationService().getNodeGroupLinks(false);
    		// The offline threshold feeds both the explanatory message and findOfflineNodeIds, so
    		// the two always agree.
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
    		// Loaded before any status is computed, because getNodeStatus reads this list.
    		offlineNodes = nodeService.findOfflineNodeIds(minutesBeforeNodeIsOffline);
    		// A fresh set is built each time, so nodes whose errors were resolved drop out.
    		nodeIdsInError = new HashSet<>();
    		nodeIdsInError.addAll(controller.getSymmetricEngine().getOutgoingBatchService().getNodesInError());
    		nodeIdsInError.addAll(controller.getSymmetricEngine().getIncomingBatchService().getNodesInError());
    		// Reloaded here and again in refreshDataProvider, so pause changes show up even
    		// without a full refresh.
    		nodesPaused = controller.getProConsoleService().getPausedNodes();
    		allNodes = nodeService.findAllNodes();
    		List<Node> allRootNodes = new ArrayList<>();
    		childMap = new HashMap<>();
    		// Quadratic scan: for each node it collects the other nodes created at it. A node with
    		// no created-at id, or one that names itself, becomes a root.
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
                // Roots are found in the same pass that builds the children lists.
                String grandparentId = parent.getCreatedAtNodeId();
                if (grandparentId == null || grandparentId.equals(parent.getNodeId())) {
        			allRootNodes.add(parent);
                }
    		}
            
    		// Fallback when no node is a root. Every node then has a non-null created-at id that
    		// differs from its own, so the equals call cannot meet null. A node whose creator is
    		// missing from the list becomes a root instead.
    		if (allRootNodes.isEmpty()) {
    			for (Node node : allNodes) {
	    			if (allNodes.stream()
	                        .noneMatch(parent -> node.getCreatedAtNodeId().equals(parent.getNodeId()))) {
	    				allRootNodes.add(node);
	    			}
    			}    			    			
    		}
            
            // Reset before filtering, because filter() adds each accepted node and its related
            // nodes to this set.
            filteredNodes = new HashSet<>();
    		List<Node> filteredRootNodes = new ArrayList<>();
    		// filter() also prunes childMap, so children hidden by the filter never appear when a
    		// node is expanded later.
    		for (Node node : allRootNodes) {
    			if (filter(node)) {
    				filteredRootNodes.add(node);
    			}
    		}
            // Node order relies on Node's own comparison.
            Collections.sort(filteredRootNodes);

            // The second argument comes from the "Show Rejected" toggle, so rejected requests are
            // listed only when it is checked.
            List<RegistrationRequest> requests = controller.getSymmetricEngine().getRegistrationService()
                    .getRegistrationRequests(true, registerShowRejectedMenu.isChecked());
    		// User expansions are kept so refreshDataProvider can reopen them; server-side
    		// expansions start over.
    		treeData.clear();
    		expandedItems.clear();
            // Rebuilt on every refresh, from the requests matched in the loop below.
            requestsInError.clear();
            Collection<Node> nodesWithOpenRegistration = nodeService.findNodesWithOpenRegistration();
            // A request that matches an existing node with open registration, by group and
            // external id, gets no row of its own.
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
                    // TreeData refuses an item it already holds, so the contains check protects
                    // against equal requests in the list.
                    treeData.addItem(null, request);
                }
            }
    		// Roots are added after the requests, so requests list first at the top level.
    		for (Node node : filteredRootNodes) {    		    
                treeData.addItem(null, node);
                // Nodes with children get an empty placeholder so the grid shows an expand toggle;
                // onExpand swaps the placeholder for the real children.
                if (!childMap.get(node).isEmpty()) {
                    treeData.addItem(node, new NodeGroup(node.getNodeId())); 		
                }
    		}
    		// The selection is captured before the provider is replaced and restored afterwards,
    		// so a refresh does not clear what the user picked.
    		List<Object> selectedItems = treeGrid.getSelectedItems().stream().collect(Collectors.toList());
    		int itemCount = selectedItems.size();
    		// The new provider wraps the same treeData instance that onExpand and onCollapse later
    		// change.
    		treeGrid.setDataProvider(new TreeDataProvider<>(treeData));
    		nodeCount = 0;
    		// At this point only filtered roots are Node items, since children are behind
    		// placeholders. nodeCount therefore starts as the root count, and the expansions below
    		// add to it through onExpand.
    		List<Object> items = getAllItems();
    		for (Object item : items) {
				if (item instanceof Node) {
					nodeCount++;
				}
    		}
    		numberOfNodesSpan.setText(controller.getMessage("Rows Returned") +": " + (nodeCount) + " of " + filteredNodes.size() + " nodes");
    		// Roots are expanded automatically only when their count fits the display limit, for
    		// example 20 roots against a limit of 50. expand fires server-side expand events,
    		// which load children through onExpand.
    		if (nodeCount <= controller.getSymmetricEngine().getParameterService().getInt("node.screen.max.children.to.display")) {
    			treeGrid.expand(items);
    		}
    		// The local identity is always expanded, whatever the count.
    		treeGrid.expand(controller.getSymmetricEngine().getNodeService().findIdentity());
    		// This value is based on the root count; onExpand updates it again after loading
    		// children.
    		selectAllLink.setEnabled(nodeCount <= MAX_NODES_TO_SELECT);
    		// The flag is cleared just before the last select, so only that final call fires
    		// selectionChange, once, with the whole earlier selection restored. With three items,
    		// the first two selects are ignored and the third recomputes the menus.
    		if (itemCount > 0) {
	    		selectionInProgress = true;
        		for (int i = 0; i < itemCount;i++) {
        			if (i == itemCount-1)
        				selectionInProgress = false;
        			((TreeGrid)treeGrid).select(selectedItems.get(i));
        		}
    		}
        }
    }

	/**
	 * Writes one CSV line per node in allNodes, loaded into the tree or not, plus a header line.
	 * Every grid column except the last contributes a quoted field, and the created-at node id
	 * closes each line.
	 */
	private byte[] getExportData() {
		StringBuilder cellData = new StringBuilder();
		Iterator<Grid.Column<Object>> columnIterator = treeGrid.getColumns().iterator();
		while (columnIterator.hasNext()) {
			Grid.Column<Object> column = columnIterator.next();
			// Column keys are the localized headers. Embedded quotes are doubled, so a key
			// containing "x" becomes the field "a ""x""".
			String value = "\"" + column.getKey().replace("\"", "\"\"") + "\"";
			if (columnIterator.hasNext()) {
				cellData.append(value + ",");
			}
		}
		// Closes the header line with the created-at column in place of the grid's last column.
		cellData.append("\"Created At Node Id\"\n");
		// Works from allNodes rather than the grid, so nodes hidden by the filter or still
		// collapsed are exported too.
		Iterator<Node> rowIterator = allNodes.iterator();
		while (rowIterator.hasNext()) {
			Node node = rowIterator.next();
			columnIterator = treeGrid.getColumns().iterator();
			while (columnIterator.hasNext()) {
				Grid.Column<Object> column = columnIterator.next();
				// Applies the column's provider directly to the node, so the export gets plain
				// text even for component columns.
				Object obj = valueProviderMap.get(column).apply(node);
				// A null value becomes an empty unquoted field rather than the text "null".
				String value = "";
				if (obj != null) {
					value = "\"" + obj.toString().replace("\"", "\"\"") + "\"";
				}
				if (columnIterator.hasNext()) {
					cellData.append(value + ",");
				}
			}
			// A null created-at id is written as an empty quoted field, "".
			String value = node.getCreatedAtNodeId();
			if (value == null) {
				cellData.append("\"\"\n");
			} else {
				cellData.append("\"" + value.replace("\"", "\"\"")
						+ "\"\n");
			}
		}
		// Encoded with the platform default charset.
		return cellData.toString().getBytes();
	}

	/**
	 * Redraws after treeData changed without reloading node data. It re-expands both expansion
	 * sets and restores the selection the same way onRefresh does. Node statuses are recomputed
	 * from the cached maps, apart from nodesPaused, which is reloaded here.
	 */
	protected void refreshDataProvider() {
		List<Object> selectedItems = treeGrid.getSelectedItems().stream().collect(Collectors.toList());
		int itemCount = selectedItems.size();
		nodesPaused = controller.getProConsoleService().getPausedNodes();
		// A new provider over the same treeData makes the grid re-read the hierarchy after an
		// in-place change.
		treeGrid.setDataProvider(new TreeDataProvider<>(treeData));
		// Expansion is applied again after the provider swap; the server-side set goes first, then
		// the user's.
		treeGrid.expand(expandedItems);
		treeGrid.expand(userExpandedItems);
		numberOfNodesSpan.setText(controller.getMessage("Rows Returned") +": " + (nodeCount) + " of " + filteredNodes.size() + " nodes");
		selectAllLink.setEnabled(nodeCount <= MAX_NODES_TO_SELECT);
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
	 * Returns whether the node, or anything below it, matches filterCriteria. It adds each
	 * accepted node and its related nodes to filteredNodes and prunes non-matching children from
	 * childMap. It calls itself for each child, so the whole subtree is checked.
	 */
	protected boolean filter(Node node) {
		// With no criteria every node passes, and its whole subtree is counted in filteredNodes.
		if (StringUtils.isBlank(filterCriteria)) {
			filteredNodes.add(node);
			filteredNodes.addAll(getAllChildren(node));
			return true;
		}		
		// The computed status is one of four values compared with the criteria, so filtering by
		// "Offline" finds offline nodes.
		final String status = getNodeStatus(node, nodeSecurities.get(node.getNodeId()), findIdentity(), nodeIdsInError, nodesPaused);
		// A node matches when its status, external id, node id or group id survives isFilteredOut.
		// A matching node keeps all of its descendants, even those that do not match.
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
			// For example, criteria "store" against root "corp" with children "store-1" and "hq"
			// keeps corp with only store-1. Later, expanding corp shows just that child.
			for (Node child : children) {
				// filter(child) runs first and already records the child when it matches; the
				// parent is then added because something below it matched.
				if (!node.getNodeId().equals(child.getNodeId()) && filter(child)) {
	    			filteredNodes.add(node);
	    			childMeetsCriteria = true;
				} else {
					// Pruning changes the shared childMap list, so the removal holds until
					// onRefresh rebuilds the map.
					childMap.get(node).remove(child);
				}
			}
		}
		// False when no child matched, or when the node has no children at all.
		return childMeetsCriteria;						
	}	

	public TreeGrid<Object> getTreeGrid() {
		return treeGrid;
	}

	/**
	 * Depth-first, in treeData order, over items currently loaded. Placeholder and range
	 * NodeGroups are included, and children still behind a placeholder are not.
	 */
	public List<Object> getAllItems() {
	    List<Object> itemList = new ArrayList<>();
	    addItemsRecursively(null, itemList);
	    return itemList;
	}

	/**
	 * Descends at most 25 levels below the parent.
	 */
	public Set<Node> getAllChildren(Node parent) {
		return getAllChildren(parent,1,25);
	}

	/**
	 * The depth check stops recursion at the limit. With limit 25, depth 25 still adds its direct
	 * children but goes no further, so a created-at chain that loops back cannot recurse forever.
	 */
	public Set<Node> getAllChildren(Node parent, int depth, int limit) {
		Set<Node> children = new HashSet<>();
		for (Node child : childMap.get(parent)) {
			if (!parent.equals(child)) {
				children.add(child);
				// Children are always collected; only going deeper depends on the depth.
				if (depth < limit) {
					children.addAll(getAllChildren(child,depth+1,limit));
				}
			}
		}
		return children;
	}

	/**
	 * A null item stands for the top level, so the roots themselves are added but null is not.
	 */
	private void addItemsRecursively(Object item, List<Object> list) {
        if (item != null) {
        	list.add(item);
        }
        for (Object child : treeData.getChildren(item)) {
            addItemsRecursively(child, list);
        }
	}

	/**
	 * Turns the grid selection into nodes. A selected, collapsed, non-empty range stands for the
	 * parent's children at its index range, for example indexes 10 to 19. An expanded range adds
	 * nothing here, because its loaded children are selected one by one. Requests and placeholders
	 * are skipped.
	 */
	public Set<Node> getSelectedNodes() {
		Set<Node> selectedNodes = new HashSet<>();
		for (Object item : treeGrid.getSelectedItems()) {
			if (item instanceof Node) {
				selectedNodes.add((Node)item);
			} else if (item instanceof NodeGroup && !((NodeGroup) item).isEmpty() && !((TreeGrid)treeGrid).isExpanded(item)) {
				// A range's parent in treeData is always the Node whose children it splits, so the
				// cast and childMap lookup give the list the indexes refer to.
				NodeGroup group = (NodeGroup)item;
				List<Node> children = childMap.get((Node)treeData.getParent(item));
				int firstIndex = group.getFirstIndex();
				// Both ends of the index range are inclusive.
				for (int i = firstIndex; i <= group.getLastIndex();i++) {					
                    selectedNodes.add(children.get(i)); 
				}
			}
		}
		return selectedNodes;
	}

	/**
	 * Keeps only request rows from the selection, for the Allow and Reject actions.
	 */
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

    @Override
    public void selectionChange(SelectionEvent<Grid<Object>, Object> event) {
        // Selections made by this class under the flag are ignored here; the last select of a
        // batch clears the flag and triggers a single recompute.
        if (!selectionInProgress) {
            ISymmetricEngine engine = controller.getSymmetricEngine();
            Node identity = findIdentity();
            // A mutable copy, because the range handling below adds and removes items before the
            // capability checks read it.
            Set<Object> items = new HashSet<Object>(treeGrid.getSelectedItems());

            // Skipped until some node's children have been split into ranges.
            if (usingNodeGroups) {
                /*
                 * When an expanded Node Group has just been deselected,
                 * deselect the child nodes of its parent as well
                 */
                for (Object item : getAllItems()) {
                    // A range that was selected last time and is not selected now has just been
                    // deselected by the user.
                    if (item instanceof NodeGroup && selectedItems.contains(item) && !items.contains(item)) {
                        if (treeGrid.isExpanded(item)) {
                            // Deselects every child of the range's parent node in childMap, under
                            // the flag so these calls do not re-enter this method.
                            List<Node> children = childMap.get((Node) treeData.getParent(item));
                            if (children != null) {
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
                // A selected range selects its loaded children as well.
                for (Object item : items) {
                    if (item instanceof NodeGroup) {
                        List<Object> children = treeData.getChildren(item);
                        if (children != null) {
                            // Only an expanded range has Node children to select in the grid. A
                            // collapsed range's only child is its placeholder, which the
                            // capability checks below ignore.
                            if (treeGrid.isExpanded(item)) {
                                selectionInProgress = true;
                                for (Object child : children) {
                                    treeGrid.select(child);
                                }
                                selectionInProgress = false;
                            }
                            // The children join the working set even when not selected in the
                            // grid, so the checks below treat the range's nodes as chosen.
                            itemsToAdd.addAll(children);
                        }
                    }
                }
                items.addAll(itemsToAdd);
                // Saved for the next call, which compares against it to find ranges that were just
                // deselected.
                selectedItems = items;
            }

            // Every capability starts true. Each selected item can only clear one, apart from the
            // unreachable-node case below, which sets two back to true.
            boolean canLoadData = true;
            boolean canControl = true, canControlStart = true, canControlStop = true, canControlUnlock = true, canControlUninstall = true,
                    canControlTogglePriority = true, canControlPauseResume = true;
            // The certificate can be sent only when the engine's security service supports
            // exporting it, whatever the selection.
            boolean canSend = true, canSendCert = engine.getSecurityService().supportsExportCertificate();
            boolean canRegister = true, canRegisterAllow = true, canRegisterReject = true, canRegisterReopen = true, canRegisterUnregister = true;
            boolean canPing = true, canTestDatabase = true;
            // Set when the local registration server's node is selected; it suppresses the
            // registration tooltips further down.
            boolean includesRegistrationNode = false;
            for (Object item : items) {
                if (item instanceof Node) {
                    Node node = (Node) item;
                    // Registration cannot be reopened for the node the local identity was created
                    // at.
                    if (identity != null && StringUtils.equals(identity.getCreatedAtNodeId(), node.getNodeId())) {
                        canRegisterReopen = false;
                    }

                    boolean isMe = node.equals(identity);
                    INodeService nodeService = engine.getNodeService();
                    // A node whose group takes part in no group link, as source or target, cannot
                    // be reached from here.
                    boolean isNodeMissingGroupLink = true;
                    for (NodeGroupLink link : links) {
                        if (link.getSourceNodeGroupId().equals(node.getNodeGroupId())
                                || link.getTargetNodeGroupId().equals(node.getNodeGroupId())) {
                            isNodeMissingGroupLink = false;
                        }
                    }

                    // Loading data needs every selected node to be sync-enabled and to have a
                    // security row.
                    canLoadData &= node.isSyncEnabled() && nodeSecurities.get(node.getNodeId()) != null;
                    // Once start, stop, register and uninstall have all been ruled out, the engine
                    // lookup is skipped.
                    if (canControlStart || canControlStop || canRegister || canControlUninstall) {
                        // Null for nodes not hosted by an engine in this console, so start, stop,
                        // uninstall, pause/resume and database test are possible only for local
                        // nodes.
                        ISymmetricEngine nodeEngine = getNodeEngine(node);
                        canControlUninstall &= nodeEngine != null;
                        canControlPauseResume &= nodeEngine != null;
                        // Start needs every selected engine stopped and Stop needs every one
                        // started, so a mix of running and stopped nodes disables both.
                        canControlStart &= nodeEngine != null && !nodeEngine.isStarted();
                        canControlStop &= nodeEngine != null && nodeEngine.isStarted();
                        // When a selected local engine is the registration server, the
                        // registration actions are switched off.
                        if (nodeEngine != null && nodeEngine.getNodeService().isRegistrationServer()) {
                            canRegister = false;
                        }
                        // The database test uses the engine found here, so it needs a local engine
                        // too.
                        canTestDatabase &= nodeEngine != null;
                    }
                    // Unlock needs every selected node to be "Locked Out".
                    if (!getNodeStatus(node, nodeSecurities.get(node.getNodeId()), identity, nodeIdsInError, nodesPaused)
                            .equals("Locked Out")) {
                        canControlUnlock = false;
                    }
                    // Allow and Reject act on requests only, so any node in the selection disables
                    // them.
                    canRegisterAllow = false;
                    canRegisterReject = false;

                    // The local node cannot be sent to or have its priority toggled.
                    if (isMe) {
                        canSend = false;
                        canControlTogglePriority = false;
                    }

                    // Unregistered or unreachable nodes cannot be pinged, sent to or reopened.
                    // Registering and unregistering are switched back on, even if an earlier item
                    // had turned them off.
                    if (StringUtils.isBlank(node.getNodeId()) || isNodeMissingGroupLink) {
                        canPing = false;
                        canSend = false;
                        canRegisterReopen = false;
                        canRegisterUnregister = true;
                        canRegister = true;
                    }

                    // The certificate check runs only while it can still succeed; the first node
                    // that fails ends it.
                    if (canSend && canSendCert) {
                        canSendCert = canSendCertToNode(identity, node);
                    }

                    // Checks the selected node against this engine's identity, not against the
                    // local engines found above.
                    if (node.getNodeId().equals(nodeService.findIdentityNodeId()) && nodeService.isRegistrationServer()) {
                        includesRegistrationNode = true;
                    }

                } else if (item instanceof RegistrationRequest) {
                    // A request cannot receive loaded data and is allowed only if a group link
                    // permits it.
                    canLoadData = false;
                    canRegisterAllow = false;

                    // Allow needs a group link between the local group and the request's group, in
                    // either direction. For example, a local group "corp" and a request from
                    // "store" qualify when either corp to store or store to corp is linked.
                    String requestNodeGroupId = ((RegistrationRequest) item).getNodeGroupId();
                    // When group links are created automatically during registration, every
                    // request can be allowed.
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

                    // A request that is already rejected cannot be rejected again.
                    if (((RegistrationRequest) item).getStatus().equals(RegistrationRequest.RegistrationStatus.RJ)) {
                        canRegisterReject = false;
                    }
                    // A request has no node to ping, control, send to, reopen or unregister.
                    canPing = false;
                    canControl = false;
                    canControlUnlock = false;
                    canSend = false;
                    canRegisterReopen = false;
                    canRegisterUnregister = false;
                }
            }
            canControl |= canControlUnlock;

            // An empty selection turns off the four parent capabilities. Single items may still be
            // computed as enabled, but the Control, Send and Registration paths below check these
            // flags first.
            if (items.size() == 0) {
                canPing = false;
                canRegister = false;
                canSend = false;
                canControl = false;
            }

            // From here on only write privileges are checked; read privilege merely makes an item
            // visible.
            ConsoleUser user = controller.getConsoleUser();
            String role = user.getRole();
            // Privilege checks come after the selection checks and can only narrow them further.
            // Each of these checks a write privilege.
            canLoadData &= controller.getConsoleUser().hasPrivilegeWrite("Load Data");
            if (!user.hasPrivilegeWrite("Start/Stop Node")) {
                canControlStop = false;
                canControlStart = false;
            }
            if (!user.hasPrivilegeWrite("Pause/Resume Node")) {
                canControlPauseResume = false;
            }
            canControlUnlock &= user.hasPrivilegeWrite("Unlock Node");
            canRegisterAllow &= user.hasPrivilegeWrite("Allow/Reject Registration");
            canRegisterReject &= user.hasPrivilegeWrite("Allow/Reject Registration");
            canRegisterReopen &= user.hasPrivilegeWrite("Reopen Registration");
            canRegisterUnregister &= user.hasPrivilegeWrite("Unregister Node");
            // The database test also needs control to be possible, so a selection containing a
            // request disables it.
            canTestDatabase &= canControl && user.hasPrivilegeWrite("Test Database");
            canControlUninstall &= user.hasPrivilegeWrite("Uninstall Node");
            canControlTogglePriority &= user.hasPrivilegeWrite("Toggle Node's Priority");

            // The tooltip is set only when the privilege is missing; a selection-only reason
            // leaves the title from init or from earlier calls.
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

            // Each enable call is guarded by its hidden flag, because a hidden item is null.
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
            // Registration items also need canRegister, which a selected registration server's own
            // node clears.
            if (!regAllowRejectHidden) {
                registerAllowMenu.setEnabled(canRegister && canRegisterAllow);
                registerRejectMenu.setEnabled(canRegister && canRegisterReject);
            }
            if (!regReopenHidden) {
                registerReopenMenu.setEnabled(canRegister && canRegisterReopen);
            }
            if (!regUnregisterHidden) {
                registerUnregisterMenu.setEnabled(canRegister && canRegisterUnregister);
            }

            // Ping needs a reachable, registered selection and the Test Connection write
            // privilege.
            if (!testConnectionHidden) {
                testConnectionMenu.setEnabled(canPing && user.hasPrivilegeWrite("Test Connection"));
            }
            if (!testDatabaseHidden) {
                testDatabaseMenu.setEnabled(canTestDatabase);
            }

            // The Send items depend only on privileges; whether the selection may receive anything
            // is decided on the Send menu, through canSend.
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

            // "Send ..." is usable when any visible send item is, so the wizard can offer at least
            // one choice.
            sendSend.setEnabled((!sendSqlHidden && sendSQL.isEnabled()) || (!sendBshHidden && sendBSH.isEnabled())
                    || (!sendSchemaHidden && sendSchema.isEnabled()) || (!sendConfigHidden && sendConfiguration.isEnabled())
                    || (!sendCertHidden && sendCert.isEnabled()));

            // Tooltips are cleared before being set again below, so a reason from an earlier
            // selection does not remain on an item that is now usable.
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
            // Control opens when the selection allows control and at least one action in it is
            // possible. The Uninstall check reads the enabled state set just above, which already
            // includes the privilege.
            if (canControl && (canControlStart || canControlStop || (!controlUninstallHidden && controlUninstallMenu.isEnabled())
                    || canControlUnlock || canControlTogglePriority)) {
                controlMenu.setEnabled(true);
                if (!controlStopStartHidden && !user.hasPrivilegeWrite("Start/Stop Node")) {
                    controlStartMenu.getElement().setAttribute("title",
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                    controlStopMenu.getElement().setAttribute("title",
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
                // Uninstall being disabled here can come from the selection as well as the
                // privilege; the tooltip names the role in both cases.
                if (!controlUninstallHidden && !controlUninstallMenu.isEnabled()) {
                    controlUninstallMenu.getElement().setAttribute("title",
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
                // The Unlock tooltip names the status rule when the user has the privilege, and
                // the role otherwise.
                if (!canControlUnlock) {

                    if (!controlUnlockHidden && user.hasPrivilegeWrite("Unlock Node")) {
                        controlUnlockMenu.getElement()
                                .setAttribute("title", controller.getMessage("The selected nodes must all have a status of \"Locked Out\""));
                    } else if (!controlUnlockHidden) {
                        controlUnlockMenu.getElement().setAttribute("title",
                                String.format("Your role '%s' does not have the privileges needed for this action.", role));
                    }
                }
            } else {
                // Closed because no action in it is possible. When the selection allowed control,
                // the role is named as the reason.
                controlMenu.setEnabled(false);
                if (canControl) {
                    controlMenu.getElement().setAttribute("title",
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
            }
            // This block only adds privilege tooltips; whether each registration item is enabled
            // was settled above.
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
            // Send opens when the selection allows sending and at least one send item is enabled.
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
                // The privilege is blamed only when the selection allowed the certificate, since
                // otherwise the selection is the reason.
                if (!sendCertHidden && !sendCert.isEnabled() && canSendCert) {
                    sendCert.getElement().setAttribute("title",
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
            } else {
                // When sending was allowed by the selection but no item is enabled, the role is
                // named.
                sendMenu.setEnabled(false);
                if (canSend) {
                    sendMenu.getElement().setAttribute("title",
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
            }

            // Test opens whenever one of its items is visible, whatever the selection; the items
            // carry the selection checks.
            if (testConnectionHidden && testDatabaseHidden) {
                testMenu.setEnabled(false);
                if (!user.hasPrivilegeWrite("Test Connection") && !user.hasPrivilegeWrite("Test Database")) {
                    testMenu.getElement().setAttribute("title",
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
            } else {
                // Only one missing privilege is named, Connection before Database.
                testMenu.setEnabled(true);
                if (!testConnectionHidden && !user.hasPrivilegeWrite("Test Connection")) {
                    testConnectionMenu.getElement().setAttribute("title",
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                } else if (!testDatabaseHidden && !user.hasPrivilegeWrite("Test Database")) {
                    testDatabaseMenu.getElement().setAttribute("title",
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
            }

            // Terminal needs a selection that allows sending, plus the Terminal write privilege.
            if (terminalButton != null) {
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

    /**
     * Finds the engine in this console whose cached identity equals the node. A blank-id node
     * matches an engine that has no identity yet. Returns null for nodes hosted elsewhere.
     */
    protected ISymmetricEngine getNodeEngine(Node node) {
        Collection<ISymmetricEngine> enginesCollection = controller.getSymmetricEngines();
        for (ISymmetricEngine engine : enginesCollection) {
            Node identity = engine.getNodeService().getCachedIdentity();
            // Start, Stop, Uninstall and Database call methods on the result directly, relying on
            // selectionChange having enabled those items only when every selected node had an
            // engine.
            if ((identity == null && StringUtils.isBlank(node.getNodeId())) || node.equals(identity)) {
                return engine;
            }
        }
        return null;
    }

    /**
     * True only when the node reports version 3.12.2 or newer and is one or two tiers from the
     * current node. Tiers are counted through treeData parents, so the answer depends on how the
     * tree is loaded.
     */
    protected boolean canSendCertToNode(Node currentNode, Node node) {
        if (Version.isOlderThanVersion(node.getSymmetricVersion(), "3.12.2")) {
            return false;
        } else {
            // only nodes one or two tiers away from the current node can receive the certificate
            int tiersAway = RemoteNodeUtils.getTiersAwayFromCurrentNode(currentNode, node,
                    treeData::getParent);
            // Zero tiers, the current node itself, and three or more tiers are both refused.
            return tiersAway == 1 || tiersAway == 2;
        }
    }

    @Override
    public void onComponentEvent(ClickEvent<MenuItem> event) {
        // Labels are compared as plain text, without going through message().
        String action = event.getSource().getText();
        if (action.equals("Start")) {
            Node identity = findIdentity();
            String userId = controller.getConsoleUser().getUserId();
            StringBuilder nodeIds = new StringBuilder();
            // Starts each selected engine and collects the ids into one comma-separated list, such
            // as "n1,n2", for a single console event.
            for (Node node : getSelectedNodes()) {
                getNodeEngine(node).start();
                if (nodeIds.length() > 0) {
                    nodeIds.append(",");
                }
                nodeIds.append(node.getNodeId());
            }
            // The event is recorded even when nothing was selected, with an empty id list.
            controller.getConsoleEventService().addEvent(new ConsoleEvent(userId, "Start Node",
                    identity.getNodeId(), identity.getNodeId(), null, nodeIds.toString()));
            // A light redraw is enough, because getNodeStatus reads the engine state directly.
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
            // Pause and resume share one item; each node flips according to its current state.
            onButtonPauseResume();
        } else if (action.equals("Uninstall")) {
            // The dialog text depends on whether a registration server is among the selected
            // nodes.
            String message = null;
            Set<Node> nodes = getSelectedNodes();
            // Cleared first, so children remembered from an earlier uninstall prompt are not
            // reused.
            removeChildNodes = null;
            for (Node node : nodes) {
                // If the selection holds a registration server, the warning names that server and
                // its child nodes are kept. When several servers are selected, the last one seen
                // wins.
                if (getNodeEngine(node).getNodeService().isRegistrationServer()) {
                    message = controller.getMessage(
                            "About to uninstall SERVER node %s.\n\nThis will uninstall all local clients and unregister all remote clients.\n"
                                    + "Are you sure?",
                            node.getNodeId());
                    removeChildNodes = childMap.get(node);
                }
            }
            // Without a server in the selection, the count of selected nodes goes into the
            // message.
            if (message == null) {
                message = controller.getMessage(
                        "About to uninstall %s selected nodes.\n"
                                + "Selected nodes will be removed from the database and have their engine file deleted.",
                        nodes.size());
            }
            // Nothing changes until Ok is pressed; Cancel does nothing.
            new ConfirmDialog(controller.getMessage("Confirm"), message,
                    controller.getMessage("Ok"), e -> onUninstallConfirmed(e),
                    controller.getMessage("Cancel"), e -> onUninstallCancelled(e)).open();
        } else if (action.equals("Unlock")) {
            String message = null;
            // Singular or plural wording, depending on how many nodes are selected.
            if (getSelectedNodes().size() == 1) {
                message = controller.getMessage("Are you sure you want to unlock this node?");
            } else {
                message = controller.getMessage("Are you sure you want to unlock these nodes?");
            }
            new ConfirmDialog(controller.getMessage("Confirm"), message,
                    controller.getMessage("Ok"), e -> onResetLoginsConfirmed(e),
                    controller.getMessage("Cancel"), e -> onResetLoginsCancelled(e)).open();
        } else if (action.equals("Toggle Priority")) {
            // Each selected node's priority flips on its own.
            IConcurrentConnectionManager concurrentConnectionManager = controller
                    .getSymmetricEngine().getConcurrentConnectionManager();
            StringBuilder prioritizedNodeIds = new StringBuilder();
            StringBuilder deprioritizedNodeIds = new StringBuilder();
            // Works from the whitelist loaded at the last refresh. Selecting A at High and B at
            // Normal moves A to Normal and B to High, and records one Prioritize and one
            // Deprioritize event.
            for (Node node : getSelectedNodes()) {
                String nodeId = node.getNodeId();
                // contains treats a null whitelist as empty, so before any refresh every node is
                // added.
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
            // Events are recorded only for the lists that are not empty.
            Node identity = findIdentity();
            String userId = controller.getConsoleUser().getUserId();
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
            // A full refresh, because the whitelist behind the Priority column is reloaded only
            // there.
            onRefresh();
        } else if (action.equals("Send ...")) {
            // The Send wizard opens with the panel's selected nodes preselected on its node
            // screen.
            new SendDialog(getSelectedNodes()).open();
        } else if (action.equals("SQL Script")) {
            // The single-purpose dialogs below need all targets to be in one node group.
            promptForSqlToSend(getSelectedNodes());
        } else if (action.equals("BSH Script")) {
            promptForBshToSend(getSelectedNodes());
        } else if (action.equals("Table Schema")) {
            promptForTableSyncSchemaTo(getSelectedNodes());
        } else if (action.equals("Allow")) {
            // Acts on the request rows in the selection, counted in the message.
            Set<RegistrationRequest> requests = getSelectedRegistrationRequests();
            String message = controller.getMessage(
                    "About to ALLOW the registration request for %s selected nodes.\n  Are you sure?",
                    requests.size());
            new ConfirmDialog(controller.getMessage("Confirm"), message,
                    controller.getMessage("Ok"), e -> onAllowConfirmed(e),
                    controller.getMessage("Cancel"), e -> onAllowCancelled(e)).open();
        } else if (action.equals("Reject")) {
            Set<RegistrationRequest> requests = getSelectedRegistrationRequests();
            String message = controller.getMessage(
                    "About to REJECT the registration request for %s selected nodes.\n  Are you sure?",
                    requests.size());
            new ConfirmDialog(controller.getMessage("Confirm"), message,
                    controller.getMessage("Ok"), e -> onRejectConfirmed(e),
                    controller.getMessage("Cancel"), e -> onRejectCancelled(e)).open();
        } else if (action.equals("Reopen")) {
            // Reopen acts on selected nodes, whose count goes into the message.
            Set<Node> nodes = getSelectedNodes();
            String message = controller.getMessage(
                    "About to reopen registration for %s selected nodes.  Are you sure?",
                    nodes.size());
            new ConfirmDialog(controller.getMessage("Confirm"), message,
                    controller.getMessage("Ok"), e -> onReopenConfirmed(e),
                    controller.getMessage("Cancel"), e -> onReopenCancelled(e)).open();
        } else if (action.equals("Unregister")) {
            // The message warns that replication stays paused until registration is allowed again.
            Set<Node> nodes = getSelectedNodes();
            String message = controller.getMessage(
                    "About to remove the registration for %s selected nodes.\n"
                            + "Selected nodes will have replication paused until registration is allowed.",
                    nodes.size());
            new ConfirmDialog(controller.getMessage("Confirm"), message,
                    controller.getMessage("Ok"), e -> onUnregisterConfirmed(e),
                    controller.getMessage("Cancel"), e -> onUnregisterCancelled(e)).open();
        } else if (action.equals("Configuration")) {
            // No follow-up command is passed, because nothing needs closing after a send started
            // from the menu.
            confirmSendConfig(getSelectedNodes(), null);
        } else if (action.equals("CA Certificate")) {
            confirmSendCert(getSelectedNodes(), null);
        } else if (action.equals("Connection")) {
            // Takes whichever node the selection set yields first, so with several nodes selected
            // the one tested is not defined.
            Node targetNode = getSelectedNodes().iterator().next();
            NodeConnectionDiagnosticScreen diagnostic = new NodeConnectionDiagnosticScreen(
                    controller, null, targetNode.getNodeId());
            diagnostic.open();
        } else if (action.equals("Database")) {
            Node targetNode = getSelectedNodes().iterator().next();
            // The engine is dereferenced directly; canTestDatabase made sure every selected node
            // has a local engine.
            ISymmetricEngine targetEngine = getNodeEngine(targetNode);
            new DatabasePerformanceDialog(controller, targetEngine.getEngineName(),
                    targetEngine.getDatabasePlatform()).open();
        }
    }

    /**
     * Returns false and shows an error when adding one more node would exceed the licence. A
     * maximum of zero or less means there is no limit.
     */
    private boolean checkLicenseForMoreNodes() {
        int maxNodes = controller.getLicenseService().getMaxNodes();
        int totalNodes = 0;
        int mobileMultiplier = controller.getLicenseService()
                .getMobileMultiplier();
        // With a multiplier above one the count comes from MainWindow.countNodesWithMobile, which
        // weighs the nodes; otherwise every node counts as one.
        if (mobileMultiplier > 1) {
            totalNodes = MainWindow.countNodesWithMobile(controller
                    .getSymmetricEngine().getNodeService().findAllNodes(),
                    mobileMultiplier);
        } else {
            totalNodes += controller.getSymmetricEngine().getNodeService()
                    .findAllNodes().size();
        }
        // The limit is already reached at equality. With a maximum of 10 and 10 nodes configured,
        // the request is refused.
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
     * The optional command runs only after a successful send; the Send wizard passes one that
     * closes itself.
     */
    private void confirmSendConfig(Set<Node> nodes, Command command) {
        new ConfirmDialog(controller.getMessage("Confirm"), message(
                "About to send configuration to %s nodes.  Are you sure?", nodes.size()),
                controller.getMessage("Ok"), e -> onSendConfigConfirmed(nodes, command, e),
                controller.getMessage("Cancel"), e -> onSendConfigCancelled(e)).open();
    }

    /**
     * Queues, for each target, a script event that makes the node pull configuration. It commits
     * after each node, so nodes handled before a failure stay queued. A failure rolls back only
     * the uncommitted insert, and the exception is rethrown to the caller.
     */
    private void sendConfig(Set<Node> nodes) {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        IDatabasePlatform platform = engine.getDatabasePlatform();
        IDataService dataService = engine.getDataService();
        ISqlTransaction transaction = null;
        try {
            transaction = platform.getSqlTemplate().startSqlTransaction();
            String createBy = controller.getConsoleUser().getUserId();
            // The same script goes to every target.
            String script = "engine.getPullService().pullConfigData(true);";
            StringBuilder nodeIds = new StringBuilder();
            for (Node targetNode : nodes) {
                // Targets reporting a version older than 3.8.22 are skipped and are not listed in
                // the event.
                if (!Version.isOlderThanVersion(targetNode.getSymmetricVersion(), "3.8.22")) {
                    dataService.insertScriptEvent(transaction, "config", targetNode, script, false,
                            -1L, createBy);
                    if (nodeIds.length() > 0) {
                        nodeIds.append(",");
                    }
                    nodeIds.append(targetNode.getNodeId());
                    // Committed per node rather than once at the end.
                    transaction.commit();
                }
            }
            // Recorded under the same event type as a BSH send, with the script text in the
            // details.
            controller.getConsoleEventService()
                    .addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Send bsh",
                            this.findIdentity().getNodeId(), this.findIdentity().getNodeId(), null,
                            ("Target Nodes: " + nodeIds.toString()) + " BSH: " + script));
        } catch (Error ex) {
            // Errors and runtime exceptions both roll back and are rethrown; checked exceptions do
            // not arise here.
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
            // The transaction is always closed, after a commit or after a rollback.
            if (transaction != null) {
                transaction.close();
            }
        }
    }

    /**
     * Opens the SQL dialog only when every node is in one group. An empty selection gives zero
     * groups and shows the same warning.
     */
    private void promptForSqlToSend(Set<Node> nodes) {
        Set<String> targetNodeGroupIds = new HashSet<String>();
        for (Node node : nodes) {
            targetNodeGroupIds.add(node.getNodeGroupId());
        }
        // For example, nodes from "store" and "corp" give two group ids and are refused.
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
     * Same single-group rule as for SQL, but it opens the BSH dialog.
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
     * The schema dialog needs the one target group to look up trigger routers to it.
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

    /**
     * The optional command runs after a successful send, as with configuration.
     */
    private void confirmSendCert(Set<Node> nodes, Command command) {
        new ConfirmDialog(controller.getMessage("Confirm"), message(
                "About to send the CA certificate to %s nodes.  Are you sure?", nodes.size()),
                controller.getMessage("Ok"), e -> onSendCertConfirmed(nodes, command, e),
                controller.getMessage("Cancel"), e -> onSendCertCancelled(e)).open();
    }

    /**
     * Uninstalls the first local engine hosting the node; a remote node matches no engine and
     * nothing happens. Any exception is logged and shown as a notification rather than passed on,
     * so the loop in onUninstallConfirmed continues.
     */
    private void uninstall(Node node) {
        try {
            SymmetricEngineHolder engineHolder = controller.getSymmetricEngineHolder();
            Collection<ISymmetricEngine> enginesCollection = controller.getSymmetricEngines();
            for (ISymmetricEngine engine : enginesCollection) {
                // Same matching rule as getNodeEngine: a cached identity, or no identity when the
                // node id is blank.
                Node identity = engine.getNodeService().getCachedIdentity();
                if ((identity == null && StringUtils.isBlank(node.getNodeId()))
                        || node.equals(identity)) {
                    // Background refreshers are unregistered before the engine goes away.
                    controller.getBackgroundRefresherService().unregisterAll();
                    engineHolder.uninstallEngine(engine);
                    controller.refreshNodeList();
                    // Stops at the first match, so at most one engine is uninstalled per call.
                    break;
                }
            }
        } catch (Exception ex) {
            // Logged with an empty message and the full exception.
            logger.error("", ex);
            CommonUiUtils.notify("Error",
                    "Failed to uninstall.  Please check the log file for details.");
        }
    }

    /**
     * Flips each selected node using the nodesPaused snapshot: paused ones are resumed, the others
     * paused. The final redraw reloads nodesPaused so the status column follows.
     */
    private void onButtonPauseResume() {
        Node identity = findIdentity();
        String userId = controller.getConsoleUser().getUserId();
        List<String> pausedNodeIds = new ArrayList<String>();
        List<String> resumedNodeIds = new ArrayList<String>();
        for (Node node : getSelectedNodes()) {
            // The set from the last refresh or redraw decides the direction, not a fresh lookup.
            if (nodesPaused.contains(node.getNodeId())) {
                controller.getProConsoleService().resumeNode(node.getNodeId());
                resumedNodeIds.add(node.getNodeId());
            } else {
                controller.getProConsoleService().pauseNode(node.getNodeId());
                pausedNodeIds.add(node.getNodeId());
            }
        }
        // When one selection both resumes and pauses nodes, both events are recorded. Ids
        // are written in List.toString form, e.g. "[a, b]", not the comma-only form the other
        // actions use.
        if (resumedNodeIds.size() > 0) {
            controller.getConsoleEventService().addEvent(new ConsoleEvent(userId, "Resume Node",
                    identity.getNodeId(), identity.getNodeId(), null, resumedNodeIds.toString()));
        }
        if (pausedNodeIds.size() > 0) {
            controller.getConsoleEventService().addEvent(new ConsoleEvent(userId, "Pause Node",
                    identity.getNodeId(), identity.getNodeId(), null, pausedNodeIds.toString()));
        }
        refreshDataProvider();
    }

    @Override
    public String getDocAnchor() {
        // Anchor inside the user guide for this screen.
        return "/doc/html/user-guide.html#_nodes";
    }

    /**
     * Cancelling needs no action.
     */
    private static void onSendCertCancelled(ConfirmDialog.CancelEvent event) {
    }

    /**
     * Sends the certificate through RemoteNodeUtils, which gets the tree's parent lookup to work
     * out the route. On failure the error is logged and shown, and the follow-up command does not
     * run, so the wizard stays open.
     */
    private void onSendCertConfirmed(Set nodes, Command commandAfter, ConfirmDialog.ConfirmEvent event) {
        try {
            RemoteNodeUtils.sendCert(controller, nodes, treeData::getParent);
            // Runs only when the send returned normally.
            if (commandAfter != null) commandAfter.execute();
        } catch (Exception e) {
            // The user sees a short notice; the details go to the log.
            CommonUiUtils.notify("Failed to send CA certificate.  See log file for more details.");
            log.error(e.getMessage(), e);
        }
    }

    private static void onSendConfigCancelled(ConfirmDialog.CancelEvent event) {
    }

    /**
     * Same shape as the certificate handler: the follow-up command runs only after sendConfig
     * succeeds.
     */
    private void onSendConfigConfirmed(Set nodes, Command commandAfter, ConfirmDialog.ConfirmEvent event) {
        try {
            sendConfig(nodes);
            if (commandAfter != null) commandAfter.execute();
        } catch (Exception e) {
            CommonUiUtils.notify("Failed to send configuration.  See log file for more details.");
            log.error(e.getMessage(), e);
        }
    }

    private static void onUnregisterCancelled(ConfirmDialog.CancelEvent event) {
    }

    /**
     * Deletes each selected node from the node service, records one event, then clears the
     * selection and refreshes.
     */
    private void onUnregisterConfirmed(ConfirmDialog.ConfirmEvent event) {
        // The master-to-master setting goes to every deleteNode call.
        boolean isMultiMaster = controller.getSymmetricEngine().getConfigurationService().isMasterToMaster();
        INodeService nodeService = controller.getSymmetricEngine().getNodeService();
        StringBuilder nodeIds = new StringBuilder();
        for (Node node : getSelectedNodes()) {
            // The selection is read as the dialog confirms, not when it opened.
            nodeService.deleteNode(node.getNodeId(), isMultiMaster);
            if (nodeIds.length() > 0) {
                nodeIds.append(",");
            }
            nodeIds.append(node.getNodeId());
        }
        controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                "Unregister Node", findIdentity().getNodeId(), findIdentity().getNodeId(), null,
                nodeIds.toString()));
        // Cleared before the refresh, so onRefresh has nothing to restore; the deleted nodes would
        // no longer be in the tree.
        treeGrid.deselectAll();
        onRefresh();
    }

    private static void onReopenCancelled(ConfirmDialog.CancelEvent event) {
    }

    /**
     * Reopens registration for each selected node, records the ids, then refreshes so the statuses
     * change.
     */
    private void onReopenConfirmed(ConfirmDialog.ConfirmEvent event) {
        IRegistrationService registrationService = controller.getSymmetricEngine().getRegistrationService();
        StringBuilder nodesBuilder = new StringBuilder();
        for (Node node : getSelectedNodes()) {
            // Keyed by node id, so placeholder ranges contribute only the nodes getSelectedNodes
            // expands them to.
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

    /**
     * Marks each selected request as rejected, saves it, and records the external ids.
     */
    private void onRejectConfirmed(ConfirmDialog.ConfirmEvent event) {
        IRegistrationService registrationService = controller.getSymmetricEngine().getRegistrationService();
        StringBuilder externalIds = new StringBuilder();
        for (RegistrationRequest request : getSelectedRegistrationRequests()) {
            // The request object is changed in place before it is saved.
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
        // The selection is cleared before refreshing; without Show Rejected the rejected rows
        // disappear.
        treeGrid.deselectAll();
        onRefresh();
    }

    private static void onAllowCancelled(ConfirmDialog.CancelEvent event) {
    }

    /**
     * Checks the licence first, then opens registration for each selected request using its group,
     * external id, host and address.
     */
    private void onAllowConfirmed(ConfirmDialog.ConfirmEvent event) {
            // Nothing happens when the licence is already full; checkLicenseForMoreNodes has shown
            // the error.
            if ( checkLicenseForMoreNodes() ) {
                IRegistrationService registrationService = controller.getSymmetricEngine().getRegistrationService();
                StringBuilder externalIds = new StringBuilder();
                for ( RegistrationRequest request : getSelectedRegistrationRequests() ) {
                    // Host name and IP address come from the request itself.
                    registrationService.openRegistration( request.getNodeGroupId(), request.getExternalId(),
                            request.getHostName(), request.getIpAddress() );
                    if ( externalIds.length() > 0 ) {
                        externalIds.append( "," );
                    }
                    externalIds.append( request.getExternalId() );
                }
                // Cleared before the refresh, because the allowed requests turn into nodes and
                // their request rows go away.
                treeGrid.deselectAll();
                onRefresh();
                // The event is recorded after the refresh.
                controller.getConsoleEventService()
                        .addEvent( new ConsoleEvent( controller.getConsoleUser().getUserId(), "Allow Registration",
                                findIdentity().getNodeId(), findIdentity().getNodeId(), null, externalIds.toString() ) );
            }
    }

    private static void onResetLoginsCancelled(ConfirmDialog.CancelEvent event) {
    }

    /**
     * Resets the failed login count for each selected node, then redraws.
     */
    private void onResetLoginsConfirmed(ConfirmDialog.ConfirmEvent event) {
        for (Object item : getSelectedNodes()) {
            if (item instanceof Node) {
                controller.getSymmetricEngine().getNodeService().resetNodeFailedLogins(((Node) item).getNodeId());
            }
        }
        // A redraw without reloading nodeSecurities, so the status column keeps its cached
        // security rows until the next full refresh.
        refreshDataProvider();
    }

    private static void onUninstallCancelled(ConfirmDialog.CancelEvent event) {
    }

    /**
     * Records one event naming the server's children, uninstalls each selected node, and then
     * always logs the user out.
     */
    private void onUninstallConfirmed(ConfirmDialog.ConfirmEvent event) {
        Node identity = findIdentity();
        String userId = controller.getConsoleUser().getUserId();
        StringBuilder nodesBuilder = new StringBuilder();
        // When no registration server was selected, the event's detail text is empty.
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
        // The selection is read again here, after the confirmation.
        for (Node node : getSelectedNodes()) {
            uninstall(node);
            // For a server, each of its remembered children is uninstalled after it; otherwise the
            // tree is refreshed after each node.
            if (removeChildNodes != null) {
                for (Object removeNode : removeChildNodes) {
                    uninstall((Node) removeNode);
                }
            } else {
                onRefresh();
            }
        }
        // Always runs, whatever was uninstalled.
        controller.logout();
    }

    /**
     * deselectAll fires one selection event, so the menus recompute for the empty selection.
     */
    private void onDeselectAllClick(ClickEvent event) {
        treeGrid.deselectAll();
    }

    /**
     * Selects every loaded item, range rows and placeholders included. Children still behind a
     * collapsed range are not in treeData; a selected range stands for them through
     * getSelectedNodes.
     */
    private void onSelectAllClick(ClickEvent event) {
        List<Object> items = getAllItems();
        int itemCount = items.size();
        if (itemCount > 0) {
            // Only the final select fires selectionChange, so the menus recompute once for the
            // whole selection.
            selectionInProgress = true;
            for (int i = 0; i < itemCount; i++) {
                if (i == (itemCount - 1)) {
                    selectionInProgress = false;
                }
                treeGrid.select(items.get(i));
            }
        }
    }

    /**
     * Handles the first collapsed item. It collapses expanded children first, deselects and
     * removes the loaded children, and puts back a placeholder so the item can be expanded again.
     * The item must have children, since a collapse toggle exists only under a node or range that
     * has them.
     */
    private void onCollapse(CollapseEvent event) {
        // Only the first item of the event is handled.
        Iterator<?> iterator = event.getItems().iterator();
        if (iterator.hasNext()) {
            Object item = iterator.next();
            // Removed from both sets, so later redraws do not open it again.
            expandedItems.remove(item);
            userExpandedItems.remove(item);
            // Copied, because the loop below removes these children from treeData.
            List<Object> children = new ArrayList<>(treeData.getChildren(item));
            int childCount = children.size();
            // When the first child is a NodeGroup, the children are ranges or a placeholder and
            // were never counted. Otherwise every child was a counted node; collapsing five of
            // them lowers nodeCount by five.
            if (!(children.get(0) instanceof NodeGroup))
                nodeCount -= childCount;
            // The flag is cleared before the last deselect, so only that one call fires
            // selectionChange.
            selectionInProgress = true;
            for (int i = 0; i < childCount; i++) {
                Object child = children.get(i);
                // Expanded children are collapsed first, which runs this method for them and
                // subtracts their own loaded children.
                if (expandedItems.contains(child) || userExpandedItems.contains(child)) {
                    treeGrid.collapse(child);
                }
                // With one child, the flag is cleared before its single deselect.
                if (i == (childCount - 1)) {
                    selectionInProgress = false;
                }
                // removeItem also drops the child's whole subtree from treeData.
                treeGrid.deselect(child);
                treeData.removeItem(child);
            }
            // A node gets back the same kind of empty placeholder that onRefresh gives it.
            if (item instanceof Node) {
                treeData.addItem(item, new NodeGroup(((Node) item).getNodeId()));
            } else if (item instanceof NodeGroup) {
                NodeGroup group = (NodeGroup) item;
                // A range gets back a placeholder that keeps its first index. Its lastIndex of -1
                // makes it empty, and the index keeps it unequal to the parent's placeholder.
                treeData.addItem(item, new NodeGroup(group.getParentId(), group.getFirstIndex()));
            }
            // The new provider shows the shrunken tree and reapplies selection and expansion.
            refreshDataProvider();
        }
    }

    /**
     * Loads children the first time a node or range is expanded, replacing its placeholder.
     * Expanding something already loaded only records the expansion. Server-side expansions go
     * into expandedItems and browser expansions into userExpandedItems.
     */
    private void onExpand(ExpandEvent event) {
        Iterator<?> iterator = event.getItems().iterator();
        if (iterator.hasNext()) {
            Object item = iterator.next();
            int maxChildren = controller.getSymmetricEngine().getParameterService().getInt("node.screen.max.children.to.display");
            // Where the expansion came from decides which set keeps it for re-expansion.
            if (event.isFromClient()) {
                userExpandedItems.add(item);
            } else {
                expandedItems.add(item);
            }
            // For a node, only an empty placeholder as first child means the children are not
            // loaded yet.
            if (item instanceof Node) {
                List<Node> children = childMap.get(item);
                // Every node the grid can expand has at least one child in treeData, so get(0)
                // finds either the placeholder or a loaded child.
                Object firstChild = treeData.getChildren(item).get(0);
                // An already loaded node has a Node or range as first child, so it is not loaded
                // twice.
                if (!children.isEmpty() && firstChild instanceof NodeGroup && ((NodeGroup)firstChild).isEmpty()) {
                    Node node = (Node) item;
                    String id = node.getNodeId();
                    // The placeholder goes before the real children are added.
                    treeData.removeItem(firstChild);
                    // With a positive limit and more children than it, the children are split into
                    // ranges; a limit of zero or less never splits.
                    if (maxChildren > 0 && children.size() > maxChildren) {
                        // Too many children: split them into ranges of at most maxChildren
                        for (int i = 0; i < children.size(); i = i + maxChildren) {
                            // With 25 children and a limit of 10, this gives ranges 0 to 9, 10 to
                            // 19 and 20 to 24; the last range ends at the last child.
                            int lastIndex = Math.min(i + maxChildren - 1, children.size() - 1);
                            NodeGroup group = new NodeGroup(id, i, lastIndex, children.get(i).getNodeId(),
                                    children.get(lastIndex).getNodeId());
                            treeData.addItem(node, group);
                            // Each range gets its own placeholder, so expanding a range later
                            // loads its nodes.
                            treeData.addItem(group, new NodeGroup(id, i));
                            // From here on selectionChange keeps ranges and their children in
                            // step.
                            usingNodeGroups = true;
                        }
                    } else {
                        // Without splitting, every remaining child is added. Children that have
                        // children of their own get a placeholder.
                        for (Node child : children) {
                            if (!node.equals(child) && node.getNodeId().equals(child.getCreatedAtNodeId())) {
                                treeData.addItem(node, child);
                                if (!childMap.get(child).isEmpty()) {
                                    treeData.addItem(child, new NodeGroup(child.getNodeId()));
                                }
                                // Only directly added nodes are counted; nodes behind ranges are
                                // counted when the range opens.
                                nodeCount++;
                            }
                        }
                    }
                    // Redraws once after all children are in place.
                    refreshDataProvider();
                }
            } else if (item instanceof NodeGroup) {
                // A range expands only while its placeholder is still its first child.
                Object firstChild = treeData.getChildren(item).get(0);
                if (firstChild instanceof NodeGroup) {
                    // When the range is selected, the nodes loaded into it are selected too, under
                    // the flag so no recompute runs for each one.
                    boolean selected = treeGrid.getSelectedItems().contains(item);
                    if (selected) {
                        selectionInProgress = true;
                    }
                    NodeGroup group = (NodeGroup) item;
                    // The range's parent in treeData is the node whose childMap list the indexes
                    // refer to.
                    List<Node> children = childMap.get(treeData.getParent(item));
                    int firstIndex = group.getFirstIndex();
                    treeData.removeItem(firstChild);
                    // Both ends inclusive, so range 10 to 19 adds ten nodes and raises nodeCount
                    // by ten.
                    for (int i = firstIndex; i <= group.getLastIndex(); i++) {
                        Node child = children.get(i);
                        treeData.addItem(item, child);
                        if (!childMap.get(child).isEmpty()) {
                            treeData.addItem(child, new NodeGroup(child.getNodeId()));
                        }
                        // These selects happen while the flag is set, so none of them reaches
                        // selectionChange.
                        if (selected) {
                            treeGrid.select(child);
                        }
                        nodeCount++;
                    }
                    // Cleared before the redraw, whose selection restore then recomputes the menus
                    // once.
                    if (selected) {
                        selectionInProgress = false;
                    }
                    // Redraws with the range's nodes loaded.
                    refreshDataProvider();
                }
            }
        }
    }

    /**
     * A single click on a data cell makes that row the only selection.
     */
    private void onItemClickSelect(ItemClickEvent<Object> event) {
        // Clicks that report no column, or no item, are ignored.
        if (event.getItem() != null && event.getColumn() != null) {
            treeGrid.deselectAll();
            treeGrid.select(event.getItem());
        }
    }

    // Copies the sync URL to the browser clipboard
    private static void onCopySyncUrlClick(String syncUrl, ClickEvent event) {
        // The URL captured when the cell was rendered is copied.
        UiUtils.copyToClipboard(syncUrl);
    }

    private void onShowRequestClick(RegistrationRequest request, ClickEvent event) {
        RegistrationRequestDialog registrationRequestDialog = new RegistrationRequestDialog(request);
        registrationRequestDialog.open();
    }

    /**
     * A second click opens details. Range rows open nothing.
     */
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

    /**
     * Any change, including clearing the field, rebuilds the tree through a full refresh.
     */
    private void onFilterChanged(AbstractField.ComponentValueChangeEvent event) {
        filterCriteria = (String) event.getValue();
        onRefresh();
    }

    private void onTerminalClick(ClickEvent event) {
        // Opens the terminal for whichever selected node the set yields first.
        Node targetNode = getSelectedNodes().iterator().next();
        RemoteNodeTerminalScreen terminal = new RemoteNodeTerminalScreen(controller, null, targetNode.getNodeId());
        terminal.open();
    }

    private void onRefreshClick(ClickEvent event) {
        onRefresh();
    }

    /**
     * Opens the load wizard for the selected nodes other than the local identity, and stores it on
     * the controller before opening it.
     */
    private void onLoadDataClick(ClickEvent event) {
        Node identity = findIdentity();
        List<Node> targetNodes = new ArrayList<>();
        for (Object o : getSelectedNodes()) {
            Node n = (Node) o;
            // The local node is never a load target.
            if (!n.equals(identity)) {
                targetNodes.add(n);
            }
        }
        LoadDataWizard wizard = new LoadDataWizard(controller, null, identity.getNodeId(), targetNodes, false);
        controller.setLoadDataWizard(wizard);
        wizard.open();
    }

    /**
     * The wizard opens only when the licence allows one more node; the context carries this panel
     * so the wizard can refer back to it.
     */
    private void onConnectDatabaseClick(ClickEvent event) {
        if ( checkLicenseForMoreNodes() ) {
            WizardContext context = new WizardContext();
            context.setNodeScreen(this);
            ConnectDatabaseWizard wizard = new ConnectDatabaseWizard(controller, context, false, false);
            wizard.open();
        }
    }

    /**
     * Records only the event; the file itself comes from the download anchor around the button.
     */
    private void onExportClick(ClickEvent event) {
        String nodeId = controller.getSymmetricEngine().getNodeId();
        controller.getConsoleEventService().addEvent(new ConsoleEvent(
                controller.getConsoleUser().getUserId(), "Export Nodes", nodeId, nodeId, null, null));
    }

    private void onRefreshButtonClick(ClickEvent event) {
        onRefresh();
    }

    /**
     * Tree items that stand for a node's children without being nodes. There are three shapes: an
     * empty placeholder under a node, an empty placeholder under a range (which keeps the range's
     * first index), and a loaded range with indexes and the ids at both ends. TreeData keys items
     * by equals and hashCode, so these rules decide which group a lookup finds.
     */
    class NodeGroup {
        private String parentId;
        private int firstIndex;
        private int lastIndex;
        private String firstChildId;
        private String lastChildId;

        /**
         * Empty placeholder under a node; both indexes are -1.
         */
        public NodeGroup(String parentId) {
            this.parentId = parentId;
            lastIndex = -1;
            firstIndex = -1;
        }

        /**
         * Placeholder under a range; the first index keeps it distinct from the node's own
         * placeholder, and lastIndex -1 marks it as empty.
         */
        public NodeGroup(String parentId, int firstIndex) {
            this.parentId = parentId;
            this.firstIndex = firstIndex;
            lastIndex = -1;
        }

        /**
         * Loaded range covering children firstIndex through lastIndex of the parent's childMap
         * list, with those children's ids for the Node Id column.
         */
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
         * Empty means a placeholder: no loaded range has lastIndex -1.
         */
        public boolean isEmpty() {
            return lastIndex == -1;
        }

        /**
         * Hashes the same fields equals compares. The child ids are left out, so groups with the
         * same parent and indexes are equal.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Including the panel keeps groups from different panels from ever being equal.
            result = prime * result + getEnclosingInstance().hashCode();
            result = prime * result + firstIndex;
            result = prime * result + ((parentId == null) ? 0 : parentId.hashCode());
            result = prime * result + lastIndex;
            return result;
        }

        /**
         * Equal when panel, parent id, first index and last index all match.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            NodesPanel.NodeGroup other = (NodesPanel.NodeGroup) obj;
            if (!getEnclosingInstance().equals(other.getEnclosingInstance()))
                return false;
            if (firstIndex != other.firstIndex)
                return false;
            if (parentId == null) {
                if (other.parentId != null)
                    return false;
            } else if (!parentId.equals(other.parentId))
                return false;
            if (lastIndex != other.lastIndex)
                return false;
            return true;
        }

        private NodesPanel getEnclosingInstance() {
            return NodesPanel.this;
        }
    }

	/**
	 * Four-step wizard. Step 0 picks what to send and step 1 picks the targets. Step 2, which
	 * picks nodes, appears only for "Select specific nodes", and step 3 shows the SQL, BSH or
	 * table schema editor. Configuration and CA certificate finish without step 3. Inside this
	 * class, getSelectedNodes refers to the dialog's own method, which reads the wizard's target
	 * choice, not the grid selection.
	 */
	class SendDialog extends ResizableDialog {

		private static final long serialVersionUID = 1L;

		private VerticalLayout contentLayout;

		private VerticalLayout finalScreenLayout;

		/**
		 * Index of the step on screen, 0 to 3. The target step can jump straight to 3, and
		 * Previous reverses that jump.
		 */
		private int screenNumber = 0;

		private RadioButtonGroup<String> whatToSendSelect;
		/**
		 * Remembered so going back to step 0 restores the earlier choice.
		 */
		private String whatToSend;

		private RadioButtonGroup<String> targetForSendSelect;
		/**
		 * Remembered so going back to step 1 restores the earlier choice.
		 */
		private String targetForSend;

		/**
		 * Visible only when the target is "All nodes in group".
		 */
		private Select<org.norsator.symmetric.model.NodeGroup> nodeGroupSelect;

		private NodeGrid nodeGrid;

		/**
		 * Buttons are shown and hidden as the wizard moves; Finish replaces Next on the last step.
		 */
		private Button nextButton = new Button(controller.getMessage("Next"));
		private Button previousButton = new Button(controller.getMessage("Previous"));
		private Button finishButton = new Button(controller.getMessage("Finish"));
		private Button validateButton = new Button(controller.getMessage("Validate"));

		private Span header = UiUtils.createSubHeader(controller, controller.getMessage("Choose what to send:"));

		/**
		 * Nodes selected in the panel when the wizard opened; they seed the node step.
		 */
		private Set<Node> preselectedNodes;

		/**
		 * Builds the first step at once, so the dialog opens showing the choices of what to send.
		 */
		public SendDialog(Set<Node> preselectedNodes) {
			super(message("Send ..."));

			this.preselectedNodes = preselectedNodes;

			setWidth("1000px");
			setHeight("800px");
			// Clicks outside do not close the wizard, so a half-entered script is not lost.
			setCloseOnOutsideClick(false);

			contentLayout = new VerticalLayout();
			contentLayout.setSizeFull();
			innerContent.add(header);

			// Disabled on the first step; onNextButtonClick enables it.
			previousButton.setEnabled(false);
			nextButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
			finishButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
			nextButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
				onNextButtonClick();
			});
			previousButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
				onPreviousButtonClick();
			});
			finishButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
				onFinishButtonClick();
			});
			// Finish and Validate stay hidden until the last step shows them.
			finishButton.setVisible(false);
			Button cancelButton = new Button(message("Cancel"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
				onCancelButtonClick();
			});
			validateButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
				onValidateButtonClick();
			});
			validateButton.setVisible(false);

			innerContent.add(contentLayout);
			innerContent.expand(contentLayout);

			// Footer order: Validate, Cancel, Previous, Next, Finish.
			buildButtonFooter(validateButton, cancelButton, previousButton, nextButton, finishButton);

			buildFirstScreen();
		}

		/**
		 * Moves one step forward, building the next screen. It returns early, without counting a
		 * step, when the final screen cannot be built or when it jumped ahead itself.
		 */
		private void onNextButtonClick() {
			// The choice is stored before building the next screen, so going back restores it.
			if (screenNumber == 0) {
				whatToSend = whatToSendSelect.getValue();
				buildSecondScreen();
				previousButton.setEnabled(true);
			} else if (screenNumber == 1) {
				// The node step is shown only for "Select specific nodes". For configuration or a
				// certificate it is the last step, so Finish replaces Next.
				targetForSend = targetForSendSelect.getValue();
				if (targetForSendSelect.getValue().equals(message("Select specific nodes"))) {
					buildThirdScreen();
					// Choices are compared by their localized text, the same message() values the
					// radio group was filled with.
					if (whatToSendSelect.getValue().equals(message("Configuration")) ||
							whatToSendSelect.getValue().equals(message("CA Certificate"))) {
						nextButton.setVisible(false);
						finishButton.setVisible(true);
					}
				} else {
					// Skip the node selection screen and go straight to the final one
					if (buildFinalScreen()) {
						validateButton.setVisible(whatToSendSelect.getValue().equals(message("BSH Script")));
						nextButton.setVisible(false);
						finishButton.setVisible(true);
						// Skipping the node step, the counter goes straight to 3 so Previous knows
						// to jump back to 1.
						screenNumber = 3;
					}
					// Returns so the increment below does not push the counter past 3.
					return;
				}
			} else if (screenNumber == 2) {
				// The counter stays at 2 when the final screen cannot be built, for example when
				// no targets were picked.
				if (!buildFinalScreen()) {
					return;
				}
				validateButton.setVisible(whatToSendSelect.getValue().equals(message("BSH Script")));
				nextButton.setVisible(false);
				finishButton.setVisible(true);
			}
			// Counts the move for every path that did not return above.
			screenNumber++;
		}

		/**
		 * Goes back one step, rebuilding that screen from the remembered choices. From step 3
		 * reached directly from step 1, it goes back to 1.
		 */
		private void onPreviousButtonClick() {
			nextButton.setVisible(true);
			finishButton.setVisible(false);
			validateButton.setVisible(false);
			if (screenNumber == 1) {
				targetForSend = targetForSendSelect.getValue();
				buildFirstScreen();
				previousButton.setEnabled(false);
			} else if (screenNumber == 2) {
				buildSecondScreen();
			} else if (screenNumber == 3) {
				// Without specific nodes the node step was skipped, so the counter is set back to
				// 1 here.
				if (!targetForSendSelect.getValue().equals(message("Select specific nodes"))) {
					buildSecondScreen();
					screenNumber = 1;
					return;
				}
				buildThirdScreen();
			}
			// Counts one step back for every path that did not return above.
			screenNumber--;
		}

		/**
		 * Sends configuration or a certificate directly, or passes to the final screen's own
		 * confirmation. Configuration and certificate get a follow-up that closes the wizard after
		 * a successful send.
		 */
		private void onFinishButtonClick() {
			if (whatToSendSelect.getValue().equals(message("Configuration"))) {
				// Targets come from the wizard's choice through this dialog's getSelectedNodes.
				confirmSendConfig(getSelectedNodes(), (Command & Serializable) () -> {
					close();
				});
			} else if (whatToSendSelect.getValue().equals(message("CA Certificate"))) {
				Set<Node> selectedNodes = getSelectedNodes();
				Node identity = findIdentity();
				// Every target is checked before anything is sent; one ineligible node stops the
				// whole send with a message.
				for (Node node : selectedNodes) {
					if (!canSendCertToNode(identity, node)) {
						notification("The CA certificate can only be sent to nodes that are running SymmetricDS 3.12.2 "
								+ "or newer and are no more than two tiers below the current node.");
						return;
					}
				}
				// Reached only when every node passed the check.
				confirmSendCert(selectedNodes, (Command & Serializable) () -> {
					close();
				});
			} else if (finalScreenLayout instanceof EnterSqlToSendLayout) {
				((EnterSqlToSendLayout) finalScreenLayout).confirmSend();
			} else if (finalScreenLayout instanceof EnterBshToSendLayout) {
				((EnterBshToSendLayout) finalScreenLayout).confirmSend();
			} else if (finalScreenLayout instanceof ChooseTablesToSyncSchemasLayout) {
				((ChooseTablesToSyncSchemasLayout) finalScreenLayout).confirmSyncSchemaEvents();
			}
		}

		/**
		 * Closes without sending.
		 */
		private void onCancelButtonClick() {
			close();
		}

		/**
		 * Validation exists only for BSH scripts, the one case where the Validate button is shown.
		 */
		private void onValidateButtonClick() {
			if (finalScreenLayout instanceof EnterBshToSendLayout) {
				((EnterBshToSendLayout) finalScreenLayout).validate();
			}
		}

		/**
		 * Lists only the kinds the user has write privilege for, in a fixed order, and preselects
		 * the remembered choice or the first one.
		 */
		private void buildFirstScreen() {
			contentLayout.removeAll();

			header.setText(message("Choose what to send:"));
			whatToSendSelect = new RadioButtonGroup<>();
			whatToSendSelect.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
			List<String> itemList = new ArrayList<>();
			ConsoleUser user = controller.getConsoleUser();
			// Each kind depends on its own write privilege, the same privilege that enables its
			// Send sub-item.
			if (user.hasPrivilegeWrite("Send SQL Scripts")) {
				itemList.add(message("SQL Script"));
			}
			if (user.hasPrivilegeWrite("Send BSH Scripts")) {
				itemList.add(message("BSH Script"));
			}
			if (user.hasPrivilegeWrite("Table Schema")) {
				itemList.add(message("Table Schema"));
			}
			if (user.hasPrivilegeWrite("Configuration")) {
				itemList.add(message("Configuration"));
			}
			if (user.hasPrivilegeWrite("Send CA Certificate")) {
				itemList.add(message("CA Certificate"));
			}
			whatToSendSelect.setItems(itemList);
			// Restores the choice from an earlier visit to this step.
			if (whatToSend != null) {
				whatToSendSelect.setValue(whatToSend);
			} else {
				// Needs at least one kind in the list. The wizard opens from "Send ...", which is
				// enabled only when some send item, and so one of these privileges, allows it.
				whatToSendSelect.setValue(itemList.get(0));
			}

			contentLayout.add(whatToSendSelect);
		}

		/**
		 * Builds the target step; the node group selector appears only for "All nodes in group".
		 */
		private void buildSecondScreen() {
			contentLayout.removeAll();

			header.setText(message("Choose target for send:"));
			targetForSendSelect = new RadioButtonGroup<>();
			targetForSendSelect.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
			// Defaults to "Select specific nodes" on the first visit.
			targetForSendSelect.setItems(message("All nodes"), message("All nodes in group"), message("Select specific nodes"));
			if (targetForSend != null) {
				targetForSendSelect.setValue(targetForSend);
			} else {
				targetForSendSelect.setValue(message("Select specific nodes"));
			}
			// Each change picks the buttons. Configuration and certificate sent to all nodes, or
			// to a group, can finish here, so Finish replaces Next; every other case continues
			// with Next.
			targetForSendSelect.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<RadioButtonGroup<String>, String>> & Serializable) event -> {
				if (event.getValue().equals(message("Select specific nodes")) ||
						(!whatToSendSelect.getValue().equals(message("Configuration")) &&
						!whatToSendSelect.getValue().equals(message("CA Certificate")))) {
					nextButton.setVisible(true);
					finishButton.setVisible(false);
				} else {
					nextButton.setVisible(false);
					finishButton.setVisible(true);
				}
				// The selector follows the chosen target.
				nodeGroupSelect.setVisible(event.getValue().equals(message("All nodes in group")));
			});

			nodeGroupSelect = new Select<>();
			nodeGroupSelect.setLabel(message("Node Group"));
			// Needs at least one node group, because the first one is preselected below.
			List<org.norsator.symmetric.model.NodeGroup> nodeGroupList = controller.getSymmetricEngine().getConfigurationService().getNodeGroups();
			// Sorted case-insensitively by toString, so the first entry is alphabetical.
			nodeGroupList.sort(Comparator.comparing(org.norsator.symmetric.model.NodeGroup::toString, String.CASE_INSENSITIVE_ORDER));
			nodeGroupSelect.setItems(nodeGroupList);
			// Preselected so "All nodes in group" always has a group.
			nodeGroupSelect.setValue(nodeGroupList.get(0));
			nodeGroupSelect.setVisible(targetForSendSelect.getValue().equals(message("All nodes in group")));

			contentLayout.add(targetForSendSelect, nodeGroupSelect);
		}

		/**
		 * The node grid starts from the panel's selection and lets the user change it.
		 */
		private void buildThirdScreen() {
			contentLayout.removeAll();

			header.setText(message("Choose target nodes:"));
			// The grid is created again on every visit, so earlier choices on this step are not
			// kept.
			nodeGrid = new NodeGrid(controller, preselectedNodes.stream().collect(Collectors.toList()), message("Target Nodes"), false);
			contentLayout.add(nodeGrid);
		}

		/**
		 * Checks the targets and builds the SQL, BSH or table schema editor. Returns false after
		 * telling the user why when there are no targets, a target group has no link from the
		 * local group, or table schema targets span several groups.
		 */
		private boolean buildFinalScreen() {
			// Resolves to this dialog's getSelectedNodes, which excludes the local node.
			Set<Node> nodes = getSelectedNodes();

			// Zero targets can also come from choosing only the local node.
			if (nodes.size() == 0) {
				notification("You must select at least one node (not including the current node).");
				return false;
			}

			// Each target group needs a link from the local group, looked up once per distinct
			// group.
			String sourceNodeGroupId = findIdentity().getNodeGroupId();
			Set<String> targetNodeGroupIds = new HashSet<>();
			for (Node node : nodes) {
				targetNodeGroupIds.add(node.getNodeGroupId());
			}

			// The first missing link stops the check and is named in the message.
			for (String targetNodeGroupId : targetNodeGroupIds) {
				NodeGroupLink nodeGroupLink = controller.getSymmetricEngine().getConfigurationService().getNodeGroupLinkFor(sourceNodeGroupId, targetNodeGroupId, false);
				if (nodeGroupLink == null) {
					notification("There is no group link configured to send data from '%s' to '%s'.",
							sourceNodeGroupId, targetNodeGroupId);
					return false;
				}
			}

			if (whatToSendSelect.getValue().equals(message("SQL Script"))) {
				header.setText(message("Enter SQL to send:"));
				// The SQL layout gets no group, so its instructions drop the group wording. Its
				// close is overridden to close this wizard after a successful send.
				finalScreenLayout = new EnterSqlToSendLayout(nodes, null) {
					private static final long serialVersionUID = 1L;

					@Override
					protected void close() {
						SendDialog.this.close();
					}				
				};
			} else if (whatToSendSelect.getValue().equals(message("BSH Script"))) {
				header.setText(message("Enter BSH script to send:"));
				finalScreenLayout = new EnterBshToSendLayout(nodes, null) {
					private static final long serialVersionUID = 1L;

					@Override
					protected void close() {
						SendDialog.this.close();
					}				
				};
			} else {
				// Table schema needs one target group to look up trigger routers; SQL and BSH
				// accept several.
				if (targetNodeGroupIds.size() != 1) {
					notification("You selected nodes that are in different node groups.  "
							+ "You must select only nodes that belong to the same node group.");
					return false;
				}
				header.setText(message("Select tables to sync schemas:"));
				finalScreenLayout = new ChooseTablesToSyncSchemasLayout(nodes, targetNodeGroupIds.iterator().next()) {
					private static final long serialVersionUID = 1L;

					@Override
					protected void close() {
						SendDialog.this.close();
					}				
				};
			}

			// The final screen replaces the previous step's content and fills the space.
			contentLayout.removeAll();
			contentLayout.add(finalScreenLayout);
			contentLayout.expand(finalScreenLayout);
			return true;
		}

		/**
		 * Returns the targets for the wizard's choice: every node, every node of the chosen group,
		 * or the node grid's selection. The local identity is taken out in every case.
		 */
		private Set<Node> getSelectedNodes() {
			Set<Node> nodes;
			// Uses allNodes from the last refresh, including nodes hidden by the filter.
			if (targetForSendSelect.getValue().equals(message("All nodes"))) {
				nodes = new HashSet<>(allNodes.stream().collect(Collectors.toSet()));
			} else if (targetForSendSelect.getValue().equals(message("All nodes in group"))) {
				// Matches on the group id of the node group chosen in the selector.
				nodes = new HashSet<>(allNodes.stream().filter(node -> 
					node.getNodeGroupId().equals(nodeGroupSelect.getValue().getNodeGroupId())).collect(Collectors.toSet()));
			} else {
				nodes = new HashSet<>(nodeGrid.getSelectedItems());
			}
			// Removes the local identity, so the local node is never a target.
			nodes.remove(findIdentity());
			return nodes;
		}

	}

	/**
	 * Standalone dialog around the SQL layout, opened from the "SQL Script" menu item. The
	 * layout's close closes this dialog.
	 */
	class EnterSqlToSendDialog extends Dialog {
		private static final long serialVersionUID = 1L;

		public EnterSqlToSendDialog(Set<Node> nodes, String targetNodeGroupId) {
			// Modal, and it ignores Escape and outside clicks, so only Cancel or a successful send
			// closes it.
			setModal(true);
			setCloseOnEsc(false);
			setCloseOnOutsideClick(false);
			setResizable(true);
			setWidth("500px");
			setHeaderTitle(message("Enter SQL to Send"));

			EnterSqlToSendLayout content = new EnterSqlToSendLayout(nodes, targetNodeGroupId) {
				private static final long serialVersionUID = 1L;

				@Override
				protected void close() {
					EnterSqlToSendDialog.this.close();
				}				
			};
			add(content);

			// Escape reaches Cancel through a click shortcut rather than through the dialog's own
			// Escape handling.
			Button cancelButton = new Button(message("Cancel"));
			cancelButton.addClickShortcut(Key.ESCAPE);
			cancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
				close();
			});
			// Sending goes through the layout's confirmation.
			Button sendButton = UiUtils.createPrimaryButton(message("Send"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
				content.confirmSend();
			}, false);
			getFooter().add(cancelButton, sendButton);
		}
	}

    /**
     * Editor for SQL sent as data events to a fixed set of nodes, with menus that insert commands
     * and variables and a capture option. Subclasses override close so the enclosing dialog closes
     * after a successful send.
     */
    class EnterSqlToSendLayout extends VerticalLayout {

        private static final long serialVersionUID = 1L;

        private AceEditor editor;

        private Checkbox captureChanges;

        /**
         * Targets fixed when the layout is built.
         */
        Set<Node> nodes;

        /**
         * A null group means the targets may span groups; the instructions then leave the group
         * out.
         */
        public EnterSqlToSendLayout(Set<Node> nodes, String targetNodeGroupId) {
            this.nodes = nodes;
            setMargin(false);
            setSpacing(true);

            // The HTML breaks depend on Label rendering markup.
            String message = "SQL events will be sent to %s nodes in the %s group.  "
                    + "<br>Multiple SQL statements may be specified.  Use the ';' character to deliminate statements.  "
                    + "<br>To change the delimiter, set the first line of the script to the word \"delimiter\" followed by a space then the new delimiter and old delimiter.";
            Label instructions;
            // With a group the message has two placeholders, count and group.
            if (targetNodeGroupId != null) {
                instructions = new Label(message(message, nodes.size(), targetNodeGroupId));                
            } else {
                // Removing the group phrase leaves one placeholder, so for example "to 3 nodes."
                // is formatted without a group.
                message = message.replace(" in the %s group", "");
                instructions = new Label(message(message, nodes.size()));                
            }
            instructions.setWidthFull();
            add(instructions);

            HorizontalLayout dropDownLayout = new HorizontalLayout();

            // Only the keys are used; the class values are never read.
            Map<String, Class<?>> commandMap = new HashMap<>();
            for (String command : UiConstants.COMMANDS) {
                commandMap.put(command, String.class);
            }
            MenuBar commandMenu = generateMenuBar("Commands", commandMap);
            dropDownLayout.add(commandMenu);

            Map<String, Class<?>> variableMap = new HashMap<>();
            for (String variable : UiConstants.VARIABLES) {
                variableMap.put(variable, String.class);
            }            
            MenuBar variableMenu = generateMenuBar("Variables", variableMap);
            dropDownLayout.add(variableMenu);

            add(dropDownLayout);

            editor = UiUtils.createAceEditor();
            editor.setMode(AceMode.sql);
            editor.setWidthFull();
            editor.setHeight("100px");
            add(editor);
            this.expand(editor);

            captureChanges = new Checkbox();
            captureChanges.setLabel(message("Allow changes from SQL to be captured?"));
            add(captureChanges);
        }

        protected MenuBar generateMenuBar(String menuName, Map<String, Class<?>> menuMap) {
            MenuBar menu = new MenuBar();
            MenuItem menuItems = menu.addItem(menuName);
            menuItems.add(UiUtils.getDropdownIcon());
            // Sorted, so the entries appear alphabetically whatever order the constants have.
            List<String> variables = new ArrayList<>(menuMap.keySet());
            Collections.sort(variables);
            for (String variable : variables) {
                // Each entry inserts its own text at the cursor.
                menuItems.getSubMenu().addItem(variable, (ComponentEventListener<ClickEvent<MenuItem>>) event -> {
                    String text = editor.getValue();
                    MenuItem item = event.getSource();
                    String var = item.getText();
                    // Comment entries are turned into the comment markers instead of being
                    // inserted verbatim.
                    if (var.startsWith("comment")) {
                        if (var.contains("begin")) {
                            var = "/*";
                        } else if (var.contains("end")) {
                            var = "*/";
                        } else {
                            // Takes the last two characters of the entry's text.
                            var = var.substring(var.length() - 2, var.length());
                        }
                    }
                    // With existing text the snippet goes in at the cursor; with none it becomes
                    // the whole value.
                    if (text != null) {
                        editor.replaceTextAtCurrentSelection(var);
                    } else {
                        editor.setValue(var);
                    }
                });
            }
            return menu;
        }

        /**
         * Asks for confirmation with the SQL shown, then sends and closes. A blank editor does
         * nothing, and a failed send leaves the layout open with a notice.
         */
        public void confirmSend() {
            // Blank or whitespace-only SQL is not sent.
            if (StringUtils.isNotBlank(editor.getValue())) {
                // The SQL itself is shown in the confirmation, so the user sees exactly what will
                // go out.
                ConfirmDialog dialog = new ConfirmDialog(controller.getMessage("Confirm"),
                        message("The following SQL is to be sent to %s nodes.  Are you sure?\n\n%s",
                                nodes.size(),
                                editor.getValue()),
                        controller.getMessage("Ok"), (ComponentEventListener<ConfirmDialog.ConfirmEvent>) event -> {
                            try {
                                send();
                                close();
                            } catch (Exception ex) {
                                CommonUiUtils.notify("Failed to queue up the data events to send.  Please check the log file for more details");
                                log.error(ex.getMessage(), ex);
                            }
                        }, controller.getMessage("Cancel"), (ComponentEventListener<ConfirmDialog.CancelEvent>) event -> {
                });
                dialog.open();
            }
        }

        /**
         * Queues one SQL event per target inside one transaction, committing after each node, then
         * records a console event with the ids and the SQL. Failures roll back the uncommitted
         * part and are rethrown to confirmSend.
         */
        public void send() {
            ISymmetricEngine engine = controller.getSymmetricEngine();
            IDatabasePlatform platform = engine.getDatabasePlatform();
            // Appends the capture-changes flag to each SQL event's row data
            DataService dataService = new DataService(engine, engine.getExtensionService()) {
                @Override
                public void insertSqlEvent(ISqlTransaction transaction, TriggerHistory history, String channelId, Node targetNode, String sql,
                        boolean isLoad, long loadId, String createBy, AbstractBatch.Status outgoingBatchStatus) {
                    // The trigger's reload channel is looked up for load events.
                    Trigger trigger = engine.getTriggerRouterService().getTriggerById(history.getTriggerId(), false);
                    String reloadChannelId = getReloadChannelIdForTrigger(trigger, engine.getConfigurationService().getChannels(false));
                    // The SQL is escaped and quoted as a CSV field, so commas and quotes inside it
                    // survive in the row data.
                    sql = CsvUtils.escapeCsvData(sql);
                    // Wrapped in quotes only when escaping did not already start it with one.
                    if (sql.charAt(0) != '"') {
                        sql = "\"" + sql + "\"";
                    }

                    // Adds a second CSV field, for example "delete from t" then ,"1" when the box
                    // is checked, or ,"0" otherwise.
                    if (captureChanges.getValue()) {
                        sql += ",\"1\"";
                    } else {
                        sql += ",\"0\"";
                    }

                    // Load events use the reload channel; others use the channel passed in.
                    Data data = new Data(history.getSourceTableName(), DataEventType.SQL, sql, null, history,
                            isLoad ? reloadChannelId : channelId, null, null);
                    data.setNodeList(targetNode.getNodeId());
                    // Load events also get an event row and an outgoing batch with status NE;
                    // other events get only the data row.
                    if (isLoad) {
                        insertDataAndDataEventAndOutgoingBatch(transaction, data, targetNode.getNodeId(), isLoad, loadId, createBy, AbstractBatch.Status.NE, null,
                                -1);
                    } else {
                        insertData(transaction, data);
                    }
                }
            };
            // One transaction for all targets, closed in finally.
            ISqlTransaction transaction = null;
            try {
                transaction = platform.getSqlTemplate().startSqlTransaction();
                String createBy = controller.getConsoleUser().getUserId();
                StringBuilder nodeIds = new StringBuilder();
                // The editor text is read again for each target.
                for (Node targetNode : nodes) {
                    dataService.insertSqlEvent(transaction, targetNode, editor.getValue(), false, -1, createBy);
                    if (nodeIds.length() > 0) {
                        nodeIds.append(",");
                    }
                    nodeIds.append(targetNode.getNodeId());
                    // Committed per node, so targets handled before a failure keep their events.
                    transaction.commit();
                }

                // The audit detail lists the target ids and the full SQL.
                controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Send sql",
                        findIdentity().getNodeId(), findIdentity().getNodeId(), null,
                        "Target Nodes: " + nodeIds.toString() + " SQL: " + editor.getValue()));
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
         * No-op here; the dialog and wizard versions override it to close their container.
         */
        protected void close() {
            // no-op
        }

    }

    /**
     * Standalone dialog around the BSH layout. It keeps Escape bound to Cancel except while a
     * validation notice is open.
     */
    class EnterBshToSendDialog extends Dialog {

        private static final long serialVersionUID = 1L;

        Button cancelButton;
        /**
         * Handle for the Escape shortcut, so it can be removed and added back; null while removed.
         */
        ShortcutRegistration cancelShortcutRegistration;

        /**
         * Modal, and it ignores Escape and outside clicks, so the Escape shortcut on Cancel is the
         * only keyboard close.
         */
        public EnterBshToSendDialog(Set<Node> nodes, String targetNodeGroupId) {
            setModal(true);
            setCloseOnEsc(false);
            setCloseOnOutsideClick(false);
            setResizable(true);
            setHeight("600px");
            setWidth("640px");

            EnterBshToSendLayout content = new EnterBshToSendLayout(nodes, targetNodeGroupId) {
                private static final long serialVersionUID = 1L;

                @Override
                protected void enableCancelShortcut(boolean enable) {
                    // Adds the shortcut only when none is registered and removes it only when one
                    // is, so repeated calls are harmless.
                    if (enable && cancelShortcutRegistration == null) {
                        cancelShortcutRegistration = cancelButton.addClickShortcut(Key.ESCAPE);
                    } else if (!enable && cancelShortcutRegistration != null) {
                        cancelShortcutRegistration.remove();
                        cancelShortcutRegistration = null;
                    }
                }

                @Override
                protected void close() {
                    EnterBshToSendDialog.this.close();
                }
            };

            add(content);

            setHeaderTitle(message("Enter BSH Script to Send"));

            Button validateButton = new Button(message("Validate"));
            validateButton.addClickListener(event -> content.validate());

            cancelButton = new Button(message("Cancel"));
            // Registered at start; the layout's override removes it while a validation notice is
            // open, so Escape does not trigger Cancel then.
            cancelShortcutRegistration = cancelButton.addClickShortcut(Key.ESCAPE);
            cancelButton.addClickListener(event -> close());

            Button sendButton = UiUtils.createPrimaryButton(message("Send"), false);
            sendButton.addClickListener(event -> content.confirmSend());
            getFooter().add(validateButton, cancelButton, sendButton);
        }

    }

    /**
     * Editor for a BSH script sent as script events, with variable menus and a syntax check.
     * Subclasses override close and enableCancelShortcut to work with their container.
     */
    class EnterBshToSendLayout extends VerticalLayout {

        private static final long serialVersionUID = 1L;

        private VerticalLayout innerContent;

        private AceEditor editor;

        private HorizontalLayout dropDownLayout;

        Set<Node> nodes;

        public EnterBshToSendLayout(Set<Node> nodes, String targetNodeGroupId) {
            this.nodes = nodes;
            setMargin(false);
            setSpacing(true);

            // Inner column where the content goes, so subclasses can add more through
            // addToInnerContent.
            innerContent = new VerticalLayout();
            innerContent.setWidthFull();
            innerContent.setPadding(false);
            innerContent.setClassName("dialog-content");
            addAndExpand(innerContent);

            // Same pattern as SQL: the group phrase is removed when no group is known.
            String message = "BSH events will be sent to %s nodes in the %s group.  Please enter the BSH script to send below.";                    
            Label instructions;
            if (targetNodeGroupId != null) {
                instructions = new Label(message(message, nodes.size(), targetNodeGroupId));                
            } else {
                message = message.replace(" in the %s group", "");
                instructions = new Label(message(message, nodes.size()));                
            }
            instructions.setWidthFull();
            // Clears the margin so the label lines up with the editor.
            instructions.getStyle().set("margin", null);

            innerContent.add(instructions);

            editor = UiUtils.createAceEditor();
            editor.setMode(AceMode.java);
            editor.setHeight("100px");
            editor.setWidthFull();

            dropDownLayout = new HorizontalLayout();

            Map<String, Class<?>> builtInVariableMap = new HashMap<>();
            for (String variables : UiConstants.BUILT_IN_VARIABLES) {
                builtInVariableMap.put(variables, String.class);
            }
            MenuBar builtInVariableMenu = generateMenuBar("Built-in Variables", builtInVariableMap);
            dropDownLayout.add(builtInVariableMenu);

            Map<String, Class<?>> variableMap = new HashMap<>();
            for (String variable : UiConstants.DATA_VARIABLES) {
                variableMap.put(variable, String.class);
            }            
            MenuBar variableMenu = generateMenuBar("Data Variables", variableMap);
            dropDownLayout.add(variableMenu);

            innerContent.add(dropDownLayout);

            innerContent.add(editor);
            innerContent.expand(editor);
        }

        /**
         * Builds a dropdown whose sorted entries insert text at the cursor.
         */
        protected MenuBar generateMenuBar(String menuName, Map<String, Class<?>> menuMap) {
            MenuBar menu = new MenuBar();
            MenuItem menuItems = menu.addItem(menuName);
            menuItems.add(UiUtils.getDropdownIcon());
            List<String> variables = new ArrayList<>(menuMap.keySet());
            Collections.sort(variables);
            for (String variable : variables) {
                menuItems.getSubMenu().addItem(variable, (ComponentEventListener<ClickEvent<MenuItem>>) event -> {
                    String text = editor.getValue();
                    MenuItem item = event.getSource();
                    String var = item.getText();
                    // Only the text before the first space is inserted; an entry "abc -
                    // description" inserts "abc".
                    if (var.contains(" ")) {
                        var = item.getText().substring(0, item.getText().indexOf(" "));
                    }
                    // With existing text the snippet goes in at the cursor; with none it becomes
                    // the whole value.
                    if (text != null) {
                        editor.replaceTextAtCurrentSelection(var);
                    } else {
                        editor.setValue(var);
                    }
                });
            }
            return menu;
        }

        /**
         * Asks for confirmation, then sends and closes. A blank editor does nothing, and a failure
         * leaves the layout open with a notice.
         */
        public void confirmSend() {
            if (StringUtils.isNotBlank(editor.getValue())) {
                ConfirmDialog dialog = new ConfirmDialog(controller.getMessage("Confirm"),
                        message("About to send the BSH Script to %s nodes.  Are you sure?", nodes.size()),
                        controller.getMessage("Ok"), (ComponentEventListener<ConfirmDialog.ConfirmEvent>) event -> {
                            try {
                                send();
                                close();
                            } catch (Exception ex) {
                                CommonUiUtils.notify("Failed to queue up the data events to send.  Please check the log file for more details");
                                log.error(ex.getMessage(), ex);
                            }
                        }, controller.getMessage("Cancel"), (ComponentEventListener<ConfirmDialog.CancelEvent>) event -> {
                });
                dialog.open();
            }
        }

        /**
         * Queues one script event per target on the "config" channel inside one transaction,
         * committing after each node, then records a console event with the ids and the script.
         */
        public void send() {
            ISymmetricEngine engine = controller.getSymmetricEngine();
            IDatabasePlatform platform = engine.getDatabasePlatform();
            IDataService dataService = engine.getDataService();
            ISqlTransaction transaction = null;
            try {
                transaction = platform.getSqlTemplate().startSqlTransaction();
                String createBy = controller.getConsoleUser().getUserId();
                StringBuilder nodeIds = new StringBuilder();
                for (Node targetNode : nodes) {
                    // The script is passed as entered; -1 is the load id for events that are not
                    // loads.
                    dataService.insertScriptEvent(transaction, "config", targetNode, editor.getValue(), false, -1, createBy);
                    if (nodeIds.length() > 0) {
                        nodeIds.append(",");
                    }
                    nodeIds.append(targetNode.getNodeId());
                    // Committed per node, so targets handled before a failure keep their events.
                    transaction.commit();
                }

                controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Send bsh",
                        findIdentity().getNodeId(), findIdentity().getNodeId(), null,
                        "Target Nodes: " + nodeIds.toString() + " BSH: " + editor.getValue()));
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
         * Checks the script with the BeanShell parser and shows the outcome in a notification. An
         * empty editor does nothing.
         */
        public void validate() {
            // Whitespace-only text is still parsed.
            if (StringUtils.isNotEmpty(editor.getValue())) {
                try {
                    // The script is wrapped as the body of a method "test", so statements are
                    // parsed in method context.
                    Parser parser = new Parser(new StringReader("test() { " + editor.getValue() + "}"));
                    // parse line by line until the end of the script
                    while (!parser.Line());
                    // The notice's open state drives the Escape shortcut: it is removed while the
                    // notice shows and restored when it closes.
                    CommonUiUtils.notify(null, "Valid Bean Shell script.", (opened) -> {
                        enableCancelShortcut(!opened);
                    });
                } catch (Exception e) {
                    // A parse error shows its message the same way as success.
                    CommonUiUtils.notify(null, e.getMessage(), (opened) -> {
                        enableCancelShortcut(!opened);
                    });
                }
            }
        }

        /**
         * No-op here; the dialog version toggles its Escape shortcut.
         */
        protected void enableCancelShortcut(boolean enable) {
            // no-op
        }

        protected void close() {
            // no-op
        }

        /**
         * Lets subclasses add components below the editor.
         */
        public void addToInnerContent(Component component) {
            innerContent.add(component);
        }
    }

    /**
     * Standalone dialog around the table schema layout, with Select All and Select None links that
     * act on the layout.
     */
    class ChooseTablesToSyncSchemasDialog extends Dialog {

        private static final long serialVersionUID = 1L;        

        /**
         * Modal, and it ignores Escape and outside clicks; the Cancel shortcut handles Escape.
         */
        public ChooseTablesToSyncSchemasDialog(Set<Node> nodes, String targetNodeGroupId) {
            setModal(true);
            setCloseOnEsc(false);
            setCloseOnOutsideClick(false);
            setResizable(true);
            setHeight("600px");
            setWidth("500px");
            // The layout's close closes this dialog after a successful send.
            ChooseTablesToSyncSchemasLayout content = 
                    new ChooseTablesToSyncSchemasLayout(nodes, targetNodeGroupId) {                    
                        private static final long serialVersionUID = 1L;
                        @Override
                        protected void close() {
                            ChooseTablesToSyncSchemasDialog.this.close();
                        }
                    };
            setHeaderTitle(message("Select Tables to Sync Schemas"));  
            // Selects every table the filters currently show.
            Button selectAllLink = UiUtils.createLinkButton(message("Select All"));
            selectAllLink.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                content.selectAll();
            });
            Button selectNoneLink = UiUtils.createLinkButton(message("Select None"));
            // The auto right margin pushes Cancel and Send to the far side of the footer.
            selectNoneLink.getStyle().set("margin-right", "auto");
            selectNoneLink.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                content.selectNone();
            });
            Button cancelButton = new Button(message("Cancel"));  
            cancelButton.addClickShortcut(Key.ESCAPE);
            cancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                close();
            });              
            Button sendButton = UiUtils.createPrimaryButton(message("Send"));
            sendButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                content.confirmSyncSchemaEvents();
            });
            getFooter().add(selectAllLink, selectNoneLink, cancelButton, sendButton);  
            add(content);
        }
    }

    /**
     * Table picker for sending table definitions to nodes. It lists active capture histories that
     * have routers into the target group. Filters on catalog, schema and table narrow the grid,
     * and selectedItems keeps selections hidden by a filter.
     */
    class ChooseTablesToSyncSchemasLayout extends VerticalLayout {
        
        private static final long serialVersionUID = 1L;
        /**
         * Options applied to every create event sent.
         */
        Checkbox excludeIndices;
        Checkbox excludeForeignKeys;
        Checkbox excludeDefaultValues;
        private VerticalLayout innerContent;  
        /**
         * Multi-select grid of capture histories.
         */
        private final Grid<TriggerHistory> grid;
        /**
         * Every eligible history, sorted; filtering always starts again from this full list.
         */
        private List<TriggerHistory> triggerHistoryList;
        /**
         * Selection that survives filtering: visible picks plus earlier picks the filters now
         * hide.
         */
        private Set<TriggerHistory> selectedItems;
        private TextField catalogFilter;
        private TextField schemaFilter;
        private TextField tableFilter;
        Set<Node> nodes;
        
        /**
         * Builds the options, grid and filters, then loads histories routed to the target group.
         * Routers are looked up with the first node's external id, so the node set must not be
         * empty; both callers check that first.
         */
        @SuppressWarnings("serial")
        public ChooseTablesToSyncSchemasLayout(Set<Node> nodes, String targetNodeGroupId) {
            this.nodes = nodes;
            setSizeFull();
            setPadding(false);
            innerContent = new VerticalLayout();
            innerContent.setSpacing(true);
            innerContent.setMargin(false);
            innerContent.setClassName("dialog-content");            
            addAndExpand(innerContent);
            innerContent.add(new Span(message("Table schema will be sent to %s nodes.", nodes.size())));
            excludeIndices = new Checkbox(message("Exclude indices"));
            innerContent.add(excludeIndices);
            excludeForeignKeys = new Checkbox(message("Exclude foreign keys"));
            innerContent.add(excludeForeignKeys);          
            HorizontalLayout aboveGridLayout = new HorizontalLayout();
            excludeDefaultValues = new Checkbox(message("Exclude default values"));
            aboveGridLayout.add(excludeDefaultValues);
            aboveGridLayout.addAndExpand(new Span());
            ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
            aboveGridLayout.add(columnVisibilityToggler);
            innerContent.add(aboveGridLayout);
                    
            // Column reordering and multi-select; single clicks replace the selection.
            grid = new Grid<>();
            grid.setColumnReorderingAllowed(true);
            grid.setSelectionMode(Grid.SelectionMode.MULTI);
            grid.setHeight("120px");
            grid.setWidthFull();
            // The capture id, catalog and schema columns start hidden; only the table column shows
            // by default.
            columnVisibilityToggler.addColumn(
                    grid.addColumn(h -> h.getTriggerId())
                        .setHeader(message("Capture Id")), message("Capture Id"))
                        .setVisible(false);
            columnVisibilityToggler.addColumn(
                    grid.addColumn(h -> h.getSourceCatalogName()).setKey("catalog")
                        .setHeader(message("Source Catalog")), message("Source Catalog"))
                        .setVisible(false);
            columnVisibilityToggler.addColumn(
                    grid.addColumn(h -> h.getSourceSchemaName()).setKey("schema")
                        .setHeader(message("Source Schema")), message("Source Schema"))
                        .setVisible(false);
            columnVisibilityToggler.addColumn(
                    grid.addColumn(h -> h.getSourceTableName()).setKey("table")
                        .setHeader(message("Source Table")), message("Source Table"));
            // Every column can be resized.
            grid.getColumns().forEach(col -> col.setResizable(true));  
            // Clicking a data cell selects only that row.
            grid.addItemClickListener((ComponentEventListener<ItemClickEvent<TriggerHistory>> & Serializable) event -> {
                if (event.getColumn() != null) {
                    grid.deselectAll();
                    grid.select(event.getItem());                
                }
            });            
            // Keeps selectedItems in step with the grid. User changes and non-empty server
            // selections replace it, while earlier picks now hidden by a filter are kept. Server
            // events that leave nothing selected are ignored, so a refresh that clears the grid
            // cannot wipe it.
            grid.addSelectionListener((SelectionListener<Grid<TriggerHistory>, TriggerHistory> & Serializable) event -> {
                Set<TriggerHistory> added = event.getAllSelectedItems();
                // getAllSelectedItems is the whole current selection, despite the variable's name.
                if (event.isFromClient() || !added.isEmpty()) {
                    // Copied before clearing, to find earlier picks that are now filtered out.
                    Set<TriggerHistory> previousSelection = new HashSet<>(selectedItems);                   
                    selectedItems.clear();
                    selectedItems.addAll(added);
                    // A pick the filters hide is kept; a visible one that is no longer selected is
                    // dropped.
                    for (TriggerHistory select : previousSelection) {
                        if (isFilteredOut(select)) {
                            selectedItems.add(select);
                        }
                    }
                }              
            });            
            // Filter fields sit in a second header row under their columns, found by key.
            HeaderRow filterRow = grid.appendHeaderRow();          
            catalogFilter = createFilterField();
            filterRow.getCell(grid.getColumnByKey("catalog")).setComponent(catalogFilter);        
            schemaFilter = createFilterField();
            filterRow.getCell(grid.getColumnByKey("schema")).setComponent(schemaFilter);           
            tableFilter = createFilterField();
            filterRow.getCell(grid.getColumnByKey("table")).setComponent(tableFilter);       
            innerContent.add(grid);
            innerContent.expand(grid);
            
            ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
            ITriggerRouterService triggerRouterService = symmetricEngine.getTriggerRouterService();
            List<TriggerHistory> triggerHistories = triggerRouterService.getActiveTriggerHistories();
            // Routers from the local group to the target group, grouped by history id.
            Map<Integer, List<TriggerRouter>> triggerRoutersByHistoryId = triggerRouterService.fillTriggerRoutersByHistId(
                    symmetricEngine.getParameterService().getNodeGroupId(),
                    targetNodeGroupId,
                    nodes.iterator().next().getExternalId(), 
                    triggerHistories);
                    
            // Assigned before setItems below, because the selection listener reads selectedItems.
            triggerHistoryList = new ArrayList<>();
            selectedItems = new HashSet<>();
            // Only include histories that have trigger routers to the target node group
            for (TriggerHistory triggerHistory : triggerHistories) {   
                List<TriggerRouter> triggerRouters = triggerRoutersByHistoryId.get(triggerHistory.getTriggerHistoryId());
                // Histories without routers into the target group cannot be sent there and are
                // left out.
                if (triggerRouters != null && triggerRouters.size() > 0) {
                    triggerHistoryList.add(triggerHistory);
                }
            }
            
            // Sort by source table name
            Collections.sort(triggerHistoryList, new Comparator<TriggerHistory>() {
                @Override
                public int compare(TriggerHistory o1, TriggerHistory o2) {
                    return o1.getSourceTableName().compareTo(o2.getSourceTableName());
                }                
            });
                        
            grid.setItems(triggerHistoryList);
        }
        
        /**
         * Confirms with the counts of tables and nodes, then sends and closes. Without a selection
         * it does nothing.
         */
        protected void confirmSyncSchemaEvents() {
            List<TriggerHistory> triggerHistories = getSelectedTriggerHistories();
            // The count comes from the grid's current selection.
            if (triggerHistories.size() > 0) {
                new ConfirmDialog(
                        controller.getMessage("Confirm"),
                        message("You selected %s tables to synchronize schemas for %s nodes.  Are you sure?",
                                triggerHistories.size(), nodes.size()),
                        controller.getMessage("Ok"), 
                        (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable) event -> {
                            sendSyncSchemasEvents();                                       
                            this.close();
                            
                        },
                        controller.getMessage("Cancel"), (ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable) event -> {})
                        .open();
            }            
        }
        
        /**
         * Queues create events for each selected table and node, recording the tables and nodes in
         * one console event. Definitions go out in a first pass with foreign keys left out. Unless
         * keys are excluded, a second pass then sends the same tables with keys, after every table
         * has been created.
         */
        protected void sendSyncSchemasEvents() {
            ISymmetricEngine engine = controller.getSymmetricEngine();
            IDataService dataService = engine.getDataService();
            List<TriggerHistory> triggerHistories = getSelectedTriggerHistories();
            if (triggerHistories.size() > 0) {          
                // The platform's cached table model is cleared before definitions are read.
                engine.getDatabasePlatform().resetCachedTableModel();
                String createBy = controller.getConsoleUser().getUserId();
                StringBuilder tables = new StringBuilder();

                // Sync the tables for all of the target nodes
                for (TriggerHistory triggerHistory : triggerHistories) {                
                    // First pass: foreign keys always excluded, while indices and default values
                    // follow their checkboxes.
                    for (Node targetNode : nodes) {
                        dataService.insertCreateEvent(targetNode, triggerHistory, 
                                false, -1, createBy, excludeIndices.getValue(), true, excludeDefaultValues.getValue());
                    }
                    if (tables.length() > 0) 
                        tables.append(", ");
                    tables.append(triggerHistory.getSourceTableName());
                }
                
                // Sync the keys for all of the target nodes
                if (!excludeForeignKeys.getValue()) {
                    // Second pass, only when keys are wanted: the same tables go to every node
                    // again, now with foreign keys.
                    for (TriggerHistory triggerHistory : triggerHistories) {                
                        for (Node targetNode : nodes) {
                            dataService.insertCreateEvent(targetNode, triggerHistory, 
                                    false, -1, createBy, excludeIndices.getValue(), excludeForeignKeys.getValue(), excludeDefaultValues.getValue());
                        }
                    }
                }
                // Node ids are joined once for the audit detail.
                StringBuilder nodeIds = new StringBuilder();
                for (Node targetNode : nodes) {
                    if (nodeIds.length() > 0)
                        nodeIds.append(",");
                    nodeIds.append(targetNode.getNodeId());
                }
                // The detail lists node ids and table names, for example "Target Nodes: n1,n2
                // Tables: a, b".
                controller.getConsoleEventService().addEvent(new ConsoleEvent(
                        controller.getConsoleUser().getUserId(), "Send table schema", 
                        findIdentity().getNodeId(), findIdentity().getNodeId(),
                        null, "Target Nodes: "  + nodeIds.toString() + " Tables: " + tables.toString()));
            }   
        }
        
        /**
         * Reads the grid's own selection, not selectedItems, so only visible picks are sent.
         */
        protected List<TriggerHistory> getSelectedTriggerHistories() {       
            List<TriggerHistory> selectedList = new ArrayList<>();
            Set<TriggerHistory> selectedTriggerHistories = grid.getSelectedItems();
            for (TriggerHistory triggerHistory : selectedTriggerHistories) {
                selectedList.add(triggerHistory);
            }
            return selectedList;
        }

        /**
         * Each filter refreshes the grid when its value changes.
         */
        private TextField createFilterField() {
            TextField filter = new TextField();
            filter.addThemeName("small");
            filter.setWidthFull();
            filter.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) event -> {
                refreshGrid();
            });
            // Lazy mode applies a filter after typing pauses, not on every keystroke.
            filter.setValueChangeMode(ValueChangeMode.LAZY);
            return filter;
        }
        
        /**
         * Shows the histories that pass every filter, then reselects the remembered picks that are
         * visible again.
         */
        private void refreshGrid() {
            List<TriggerHistory> filteredList = new ArrayList<>();
            for (TriggerHistory triggerHistory: triggerHistoryList) {
                if (!isFilteredOut(triggerHistory)) {
                    filteredList.add(triggerHistory);
                }
            }
            // Replacing the items can fire a selection event with nothing selected, which the
            // selection listener ignores.
            grid.setItems(filteredList);
            // Iterates over a copy, because each select fires the listener, which rebuilds
            // selectedItems.
            for (TriggerHistory triggerHistory: new HashSet<>(selectedItems)) {
                if (filteredList.contains(triggerHistory)) {
                    grid.select(triggerHistory);
                }
            }
        }
        
        /**
         * True when any of catalog, schema or table fails its filter. The checks rely on
         * CommonUiUtils.isFilteredOut with the field's value.
         */
        private boolean isFilteredOut(TriggerHistory triggerHistory) {
            String catalogName = triggerHistory.getSourceCatalogName();
            String schemaName = triggerHistory.getSourceSchemaName();
            String tableName = triggerHistory.getSourceTableName();            
            // A catalog or schema field that does not exist yet counts as matching.
            boolean validCatalog = catalogFilter == null || !CommonUiUtils.isFilteredOut(catalogName, catalogFilter.getValue());
            boolean validSchema = schemaFilter == null || !CommonUiUtils.isFilteredOut(schemaName, schemaFilter.getValue());
            boolean validTable = !CommonUiUtils.isFilteredOut(tableName, tableFilter.getValue());
            // A single failing field is enough to hide the row.
            return !validCatalog || !validSchema || !validTable;
        }
        
        public void addToInnerContent(Component component) {
            innerContent.add(component);
        }
        
        /**
         * Fetches what the provider currently holds, the filtered list, and selects each row, so
         * hidden tables are not added.
         */
        public void selectAll() {
            for (TriggerHistory triggerHistory : grid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList())) {
                grid.select(triggerHistory);
            }
        }
        
        /**
         * Clears the grid and drops the visible tables from selectedItems, leaving picks hidden by
         * a filter in place.
         */
        public void selectNone() {
            grid.deselectAll();
            // Only tables the filters show are removed.
            for (TriggerHistory triggerHistory : triggerHistoryList) {
                if (!isFilteredOut(triggerHistory)) {
                    selectedItems.remove(triggerHistory);
                }
            }
        }
        
        /**
         * No-op here; the dialog override closes its container.
         */
        protected void close() {
        }        

    }

    /**
     * Lists the host records stored for one node, with formatted dates, and can delete them.
     */
    class NodeHostDialog extends Dialog {
        private static final long serialVersionUID = 1L;
        private final Grid<NodeHost> grid;

        public NodeHostDialog(final Node node) {
            setModal(true);
            setCloseOnEsc(false);
            setCloseOnOutsideClick(false);
            setResizable(false);
            setWidth("700px");
            setHeaderTitle(message("Node Host Information"));

            VerticalLayout dialogContent = new VerticalLayout();
            dialogContent.setSpacing(true);
            dialogContent.setMargin(false);
            add(dialogContent);

            // A bean grid, so columns are created from NodeHost properties and keyed by property
            // name; the keys below depend on those names.
            grid = new Grid<NodeHost>(NodeHost.class);
            grid.setColumnReorderingAllowed(true);
            grid.setWidthFull();

            // Date columns are replaced by formatted ones that still sort by the raw date
            grid.removeColumnByKey("heartbeatTime");
            // Date columns are rebuilt formatted for display and keep their keys so the ordering
            // below can find them.
            grid.addColumn(nodeHost -> {
                        return UiUtils.formatDate(controller, nodeHost.getHeartbeatTime());

                    }).setComparator(nodeHost -> nodeHost.getHeartbeatTime())
                    .setHeader(controller.getMessage("Last Heartbeat"))
                    .setKey("heartbeatTime");

            grid.removeColumnByKey("lastRestartTime");
            grid.addColumn(nodeHost -> {
                        return UiUtils.formatDate(controller, nodeHost.getLastRestartTime());

                    }).setComparator(nodeHost -> nodeHost.getLastRestartTime())
                    .setHeader(controller.getMessage("Last Restart Time"))
                    .setKey("lastRestartTime");

            grid.removeColumnByKey("createTime");
            grid.addColumn(nodeHost -> {
                        return UiUtils.formatDate(controller, nodeHost.getCreateTime());

                    }).setComparator(nodeHost -> nodeHost.getCreateTime()).setHeader(controller.getMessage("Created"))
                    .setKey("createTime");

            // The instance id column is removed and not shown.
            grid.removeColumnByKey("instanceId");

            // Every key listed here must exist as a column, since the date columns were re-added
            // under their old keys.
            grid.setColumnOrder(Arrays.asList(
                    grid.getColumnByKey("nodeId"),
                    grid.getColumnByKey("hostName"),
                    grid.getColumnByKey("ipAddress"),
                    grid.getColumnByKey("symmetricVersion"),
                    grid.getColumnByKey("heartbeatTime"),
                    grid.getColumnByKey("timezoneOffset"),
                    grid.getColumnByKey("osUser"),
                    grid.getColumnByKey("osName"),
                    grid.getColumnByKey("osArch"),
                    grid.getColumnByKey("osVersion"),
                    grid.getColumnByKey("availableProcessors"),
                    grid.getColumnByKey("freeMemoryBytes"),
                    grid.getColumnByKey("totalMemoryBytes"),
                    grid.getColumnByKey("maxMemoryBytes"),
                    grid.getColumnByKey("javaVersion"),
                    grid.getColumnByKey("javaVendor"),
                    grid.getColumnByKey("jdbcVersion"),
                    grid.getColumnByKey("lastRestartTime"),
                    grid.getColumnByKey("createTime")));

            // Headers made from property names are replaced for abbreviations.
            grid.getColumnByKey("ipAddress").setHeader("IP Address");
            grid.getColumnByKey("osUser").setHeader("OS User");
            grid.getColumnByKey("osName").setHeader("OS Name");
            grid.getColumnByKey("osArch").setHeader("OS Arch");
            grid.getColumnByKey("osVersion").setHeader("OS Version");
            grid.getColumnByKey("jdbcVersion").setHeader("JDBC Version");

            for (Grid.Column<NodeHost> column : grid.getColumns()) {
                column.setResizable(true);
            }

            dialogContent.add(grid);

            ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
            INodeService nodeService = symmetricEngine.getNodeService();

            // Rows come from the node service for this node's id.
            grid.setItems(nodeService.findNodeHosts(node.getNodeId()));

            Button clearButton = new Button(controller.getMessage("Clear"));

            // Deletes the node's host records and empties the grid, without closing the dialog.
            clearButton.addClickListener(event -> {
                controller.getSymmetricEngine().getNodeService().deleteNodeHost(node.getNodeId());
                grid.setItems();
            });

            Button closeButton = UiUtils.createPrimaryButton(controller.getMessage("Close"));
            closeButton.addClickListener(event -> {
                close();
            });

            getFooter().add(clearButton, closeButton);
        }
    }

    /**
     * Shows a registration request's fields as a two-column name and value table.
     */
    class RegistrationRequestDialog extends Dialog {
        private static final long serialVersionUID = 1L;

        public RegistrationRequestDialog(RegistrationRequest request) {
            setModal(true);
            setCloseOnEsc(false);
            setCloseOnOutsideClick(false);
            setResizable(true);
            setWidth("900px");
            setHeight("630px");
            setHeaderTitle(message("Registration Request Information"));

            // Insertion order fixes the row order, from group id through last update time.
            Map<String, String> detailsMap = new LinkedHashMap<>();
            detailsMap.put(message("Group Id"), request.getNodeGroupId());
            detailsMap.put(message("External Id"), request.getExternalId());
            detailsMap.put(message("Status"), request.getStatus().toString());
            detailsMap.put(message("Host Name"), request.getHostName());
            detailsMap.put(message("IP Address"), request.getIpAddress());
            detailsMap.put(message("Attempt Count"), String.valueOf(request.getAttemptCount()));
            detailsMap.put(message("Registered Node Id"), request.getRegisteredNodeId());
            detailsMap.put(message("Error Message"), request.getErrorMessage());
            detailsMap.put(message("Created"), UiUtils.formatDate(controller, request.getCreateTime()));
            detailsMap.put(message("Last Updated By"), request.getLastUpdateBy());
            detailsMap.put(message("Last Updated"), UiUtils.formatDate(controller, request.getLastUpdateTime()));

            // Selection is off, because the rows only display values.
            final Grid<String> grid = new Grid<>();
            grid.setSizeFull();
            grid.setSelectionMode(Grid.SelectionMode.NONE);

            // The name column fits its text and does not grow, so the value column takes the
            // remaining width.
            grid.addColumn(key -> key).setHeader(message("Name"))
                    .setSortable(true).setResizable(true).setAutoWidth(true).setFlexGrow(0);

            // Looks each value up by its row's name, so a null field shows as an empty cell.
            grid.addColumn(key -> detailsMap.get(key)).setHeader(message("Value"))
                    .setResizable(true);

            grid.setItems(detailsMap.keySet());

            add(grid);

            NodesPanel.this.expand(grid);

            // Closing only dismisses the dialog; nothing is saved.
            Button closeButton = UiUtils.createPrimaryButton(controller.getMessage("Close"));
            closeButton.addClickListener(event -> {
                RegistrationRequestDialog.this.close();
            });

            getFooter().add(closeButton);
        }
    }

}
