package com.norsator.symmetric.console.ui.screen.manage;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.data.provider.hierarchy.TreeData;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.function.ValueProvider;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.symmetric.model.RegistrationRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Grid rows are typed as Object, so any code reading a row as a Node or a RegistrationRequest must
 * check its type before casting. The panel itself handles menu item clicks and grid selection
 * changes.
 */
public class NodesPanel extends UIVerticalLayout implements IView, ITitled,
        ComponentEventListener<ClickEvent<MenuItem>>, SelectionListener<Grid<Object>, Object> {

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

    protected static final int MAX_NODES_TO_SELECT = 1000;

    final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Vaadin components are Serializable, so a fixed id keeps serialized instances of this panel
     * readable when the class changes.
     */
    private static final long serialVersionUID = 1L;

    private TreeGrid<Object> treeGrid;

    /**
     * These collections start empty rather than null, so they can be read before the first load.
     * The fields below without an initializer stay null until they are assigned.
     */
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
    private Collection<?> removeChildNodes;
    private Map<Grid.Column<Object>, ValueProvider<Object, ?>> valueProviderMap;
    
    private HorizontalLayout searchPanel;
    private Span numberOfNodesSpan;

    private int nodeCount;
    private boolean usingNodeGroups;
    private boolean selectionInProgress;

    /**
     * These start null explicitly, so readers must handle null, not just an empty value.
     */
    private String filterCriteria = null;
    private List<String> offlineNodes = null;
    private Map<String, NodeSecurity> nodeSecurities = null;
    private String[] whitelist = null;
    private Span offlineMessage;
    private List<NodeGroupLink> links;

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

    /**
     * All of these flags default to false until something sets them.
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
     * The constructor only hands the controller and description to the base layout. The grid, menu
     * items, buttons and spans declared above are all still null when it returns, so nothing may
     * use them until they are built.
     */
    public NodesPanel(final IUIController controller) {
        super(controller, null, "Manage nodes and view their status.");
    }

}
