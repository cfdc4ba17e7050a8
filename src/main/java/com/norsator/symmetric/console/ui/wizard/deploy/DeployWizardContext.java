/*
 * Collects a deployment wizard's choices for a configuration canvas, then applies them. It
 * installs local node engines, writes properties files for changed endpoints it does not install,
 * and rewrites the replication configuration kept by the registration server. The constructor
 * wraps each undeployed local canvas endpoint and derives default sync URLs and the registration
 * root. initChangedEndpointList must run before deploy, which walks the changed-endpoint list it
 * fills. deploy installs engines on a thread pool, waits for the root engine, then diffs the
 * canvas against stored triggers, routers, trigger-routers, group links and transforms, deleting
 * before saving. Each unit of work is a DeployWizardStep feeding one progress bar, and audit
 * events are queued until an event service exists.
 */
package com.norsator.symmetric.console.ui.wizard.deploy;

import com.norsator.symmetric.console.license.ILicenseService;
import com.norsator.symmetric.console.license.LicenseKey;
import com.norsator.symmetric.console.model.AbstractSubsetRule;
import com.norsator.symmetric.console.model.ColumnRule;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.model.LookupRule;
import com.norsator.symmetric.console.model.NodeEngine;
import com.norsator.symmetric.console.model.SubselectRule;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvas;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasEndpoint;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasLink;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasLink.ConfigCanvasTableGroup;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasTable;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasTransformTable;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasTransformTable.ConfigCanvasTransformColumn;
import com.norsator.symmetric.console.ui.common.DatabaseSetupUtils;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.InProgressDialog;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections4.SetUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.mssql.MsSql2000DatabasePlatform;
import org.norsator.db.sql.SqlScript;
import org.norsator.extension.IProcessInfoListener;
import org.norsator.properties.SortedProperties;
import org.norsator.properties.TypedProperties;
import org.norsator.security.ISecurityService;
import org.norsator.security.SecurityServiceFactory;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ITypedPropertiesFactory;
import org.norsator.symmetric.ext.NodeRegistrationListener;
import org.norsator.symmetric.io.data.transform.TransformColumn;
import org.norsator.symmetric.job.IJob;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.IDataLoaderService;
import org.norsator.symmetric.service.IFileSyncService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.service.IRegistrationService;
import org.norsator.symmetric.service.ITransformService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.symmetric.service.impl.DataLoaderService.ConflictNodeGroupLink;
import org.norsator.symmetric.service.impl.TransformService.TransformTableNodeGroupLink;
import org.norsator.symmetric.util.ModuleException;
import org.norsator.symmetric.util.ModuleManager;
import org.norsator.symmetric.util.PropertiesUtil;
import org.norsator.util.AppUtils;
import org.norsator.util.CustomizableThreadFactory;
import org.norsator.util.FormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeployWizardContext {
    
    private final Logger log = LoggerFactory.getLogger(getClass());

    private IUIController controller;
    private ConfigCanvas canvas;
    /**
     * Canvas endpoints as they were before editing. Removed links, rules and tables are looked up
     * here, because the current list may no longer hold them.
     */
    private List<ConfigCanvasEndpoint> originalCanvasEndpointList;
    private List<ConfigCanvasEndpoint> canvasEndpointList;
    /**
     * Filled by initChangedEndpointList from the canvas. Both deploy and haveAnyTablesBeenRemoved
     * iterate it, so it stays null until that call.
     */
    private List<ConfigCanvasEndpoint> changedCanvasEndpointList;
    /**
     * Holds one entry for each canvas endpoint that was neither deployed nor remote at
     * construction. Only these entries are installed or written out as remote properties files.
     */
    private List<DeployWizardEndpoint> endpointList = new ArrayList<>();
    /**
     * Keyed by the source endpoint GUID joined directly to the target GUID, so "g1" and "g2" give
     * "g1g2". Only non-empty sets of missing source tables are stored.
     */
    private Map<String, Set<ConfigCanvasTable>> missingTableMap = new HashMap<>();
    private List<String> deployedTimeBasedGroupIdList = new ArrayList<>();
    /**
     * Stays true only when every canvas endpoint was undeployed and not remote at construction. It
     * gates the SQL import, the license screen and the cleanup of import files.
     */
    private boolean firstDeployment = true;
    /**
     * Set only on a first deployment when import.sql exists in the temp directory. The root engine
     * runs it right after installation.
     */
    private File importSqlFile;
    private boolean skipConfigChangeScreen;
    private boolean skipLicenseKeyScreen;
    private String defaultSyncUrl;
    private String rootRegistrationServerId;
    /**
     * Copy-on-write because pool threads add install and uninstall steps while updateProgress
     * iterates the list on other threads.
     */
    private List<DeployWizardStep> stepList = new CopyOnWriteArrayList<>();
    private InProgressDialog<?> deploymentDialog;
    /**
     * Fixed in deploy before any work starts. It is the divisor that turns each step's fraction
     * into a share of 100.
     */
    private int totalStepCount;
    /**
     * Null until an engine can supply it. Until then, events from pool threads are queued in
     * consoleEventsToAddList under that list's lock.
     */
    private IConsoleEventService consoleEventService;
    private List<ConsoleEvent> consoleEventsToAddList = new ArrayList<>();
    /**
     * Maps each table to its time-based capture column. getTrigger reads it during deploy, so
     * callers must fill it before then.
     */
    private Map<ConfigCanvasTable, String> timeBasedMap = new HashMap<>();
    private String licenseKeyText;
    private ConsoleUser adminUser;
    private int minimumPasswordLength;
    private int prohibitedPreviousPasswordCount;
    private boolean passwordRequiresSymbol;
    private boolean passwordRequiresAlphanumeric;
    private boolean passwordRequiresMixedCase;
    private boolean passwordProhibitsCommonWords;
    /**
     * Stamped on every saved row and event. It is the new admin user's id when one is being
     * created, else the logged-in user's id, or "Unknown" when there is none.
     */
    private String consoleUserId;
    /**
     * Recorded as both source and target node of each audit event. deploy sets it from the current
     * engine's node id, or from the root registration group id when no engine runs yet.
     */
    private String currentNodeId;
    
    
    /**
     * The endpoint list must be non-empty: the orElse fallback reads element 0 eagerly, even when
     * some endpoint is flagged as the registration server.
     */
    public DeployWizardContext(IUIController controller, ConfigCanvas canvas) {
        this.controller = controller;
        this.canvas = canvas;
        originalCanvasEndpointList = canvas.getContext().getOriginalEndpointList();
        canvasEndpointList = canvas.getEndpointList();
        URL url = canvas.getUrl();
        // Without a canvas URL no default sync URL is built, and each new endpoint gets a null
        // sync URL.
        if (url != null) {
            try {
                int port = url.getPort();
                String hostName = url.getHost() == null ? "localhost" : url.getHost();
                if (hostName.equalsIgnoreCase("localhost") || hostName.equals("127.0.0.1")) {
                    hostName = AppUtils.getHostName();
                }
                defaultSyncUrl = new URL(url.getProtocol(), hostName, port, 
                        controller.getContextPath() + "/sync/").toExternalForm();
                if (Boolean.getBoolean("https.enable") && System.getProperty("http.enable") != null
                        && !Boolean.getBoolean("http.enable")) {
                    if (!StringUtils.containsIgnoreCase(defaultSyncUrl, "https")) {
                        defaultSyncUrl = StringUtils.replaceIgnoreCase(defaultSyncUrl, "http", "https", 1);
                    }
                    String httpPort = System.getProperty("http.port");
                    String httpsPort = System.getProperty("https.port");
                    if (defaultSyncUrl.contains(":" + httpPort)) {
                        defaultSyncUrl = defaultSyncUrl.replace(":" + httpPort, ":" + httpsPort);
                    }
                }
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        }
        // The root registration server is the first endpoint flagged as one, else the first
        // endpoint in the list.
        rootRegistrationServerId = canvasEndpointList.stream()
                .filter(e -> e.isRegistrationServer())
                .map(e -> e.getId())
                .findFirst()
                .orElse(canvasEndpointList.get(0).getId());
        
        // Any deployed or remote endpoint marks this as a later deployment. Every other endpoint
        // becomes a wizard endpoint whose sync URL is the default URL plus its id, such as
        // .../sync/store. It registers with the root unless it is the root.
        for (ConfigCanvasEndpoint canvasEndpoint : canvasEndpointList) {
            if (!canvasEndpoint.isDeployed() && !canvasEndpoint.isRemote()) {
                DeployWizardEndpoint endpoint = new DeployWizardEndpoint(canvasEndpoint);
                try {
                    endpoint.setSyncUrl(defaultSyncUrl != null ? new URL(defaultSyncUrl + canvasEndpoint.getId()) : null);
                } catch (MalformedURLException e) {
                    throw new RuntimeException(e);
                }
                if (!rootRegistrationServerId.equals(endpoint.getGroupId())) {
                    endpoint.setRegistersWith(rootRegistrationServerId);
                }
                endpointList.add(endpoint);
            } else {
                firstDeployment = false;
            }
            
            String sourceEndpointGuid = canvasEndpoint.getGuid();
            // For each outgoing link, records the source tables the canvas reports as missing for
            // that target.
            for (ConfigCanvasLink link : canvasEndpoint.getLinkList()) {
                String targetEndpointGuid = link.getTargetEndpointGuid();
                Set<ConfigCanvasTable> missingSourceTableSet = canvasEndpoint.getMissingSourceTableSet(targetEndpointGuid, false);
                if (!missingSourceTableSet.isEmpty()) {
                    missingTableMap.put(sourceEndpointGuid + targetEndpointGuid, missingSourceTableSet);
                }
            }
        }
        // On a first deployment, an import.sql in the temp directory is taken as configuration to
        // import. The license screen is then skipped when the imported key validates with a null
        // result. Later deployments always skip that screen.
        if (firstDeployment) {
            File importSqlFile = new File(System.getProperty("java.io.tmpdir"), "import.sql");
            if (importSqlFile.exists()) {
                this.importSqlFile = importSqlFile;
                LicenseKey importedLicenseKey = canvas.getContext().getImportedLicenseKey();
                if (importedLicenseKey != null) {
                    skipLicenseKeyScreen = controller.getLicenseService().validateLicenseKey(importedLicenseKey) == null;
                }
            }
        } else {
            skipLicenseKeyScreen = true;
        }
    }
    
    /**
     * Must run before deploy and before any screen reads skipConfigChangeScreen or the time-based
     * list. Each call reloads the changed endpoints from the canvas and recomputes both.
     */
    public void initChangedEndpointList() {
        changedCanvasEndpointList = canvas.getChangedEndpoints();
        
        deployedTimeBasedGroupIdList.clear();
        // Lists a deployed time-based endpoint as soon as it has one kept table on a kept link.
        // The labelled continue then jumps to the next endpoint, so each id is added at most once.
        outer: for (ConfigCanvasEndpoint changedCanvasEndpoint : changedCanvasEndpointList) {
            if (changedCanvasEndpoint.isDeployed() 
                    && "Time-based (read-only)".equals(changedCanvasEndpoint.getCaptureType())) {
                for (ConfigCanvasLink link : changedCanvasEndpoint.getLinkList()) {
                    if (!link.isRemoved()) {
                        for (ConfigCanvasTable table : link.getAllTables()) {
                            if (!table.isRemoved()) {
                                deployedTimeBasedGroupIdList.add(changedCanvasEndpoint.getId());
                                continue outer;
                            }
                        }
                    }
                }
            }
        }
        // The change screen is skipped only when there is no import file and one of two holds.
        // Either the canvas has no table names and nothing was removed, or every changed endpoint
        // is new with no incoming or outgoing tables on any link. allMatch is true on an empty
        // list, so an empty change list also skips it.
        skipConfigChangeScreen = importSqlFile == null
                && ((canvas.getContext().getAllTableNames().isEmpty() && !haveAnyTablesBeenRemoved())
                || changedCanvasEndpointList.stream().allMatch(e -> e.isNew()
                && e.getLinkList().stream().allMatch(l -> l.getIncomingTableCount() == 0 && l.getOutgoingTableCount() == 0)));
    }
    
    /**
     * Returns true at the first table found going away. That is any table under a removed endpoint
     * or link, a removed table group, or a removed table inside a kept group. Removed endpoints
     * and links that carry no tables do not count.
     */
    private boolean haveAnyTablesBeenRemoved() {
        for (ConfigCanvasEndpoint endpoint : changedCanvasEndpointList) {
            boolean endpointRemoved = endpoint.isRemoved();
            for (ConfigCanvasLink link : endpoint.getLinkList()) {
                if (endpointRemoved || link.isRemoved()) {
                    if (link.getAllTables().size() > 0) {
                        return true;
                    }
                } else {
                    for (ConfigCanvasTableGroup tableGroup : link.getTableGroupList()) {
                        if (tableGroup.isRemoved()) {
                            return true;
                        } else {
                            for (ConfigCanvasTable table : tableGroup.getTableSet()) {
                                if (table.isRemoved()) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Must follow initChangedEndpointList. The dialog is stored first because every step update
     * redraws it through updateProgress.
     */
    public void deploy(InProgressDialog<?> deploymentDialog, boolean isProduction) throws ModuleException {
        this.deploymentDialog = deploymentDialog;
        // Both counts cover local endpoints that have a database type and a URL. An endpoint
        // replacing an existing node also gets an uninstall step, so it adds two steps.
        int nodesToUninstall = (int) endpointList.stream()
                .filter(e -> !e.isRemote() && e.getType() != null && StringUtils.isNotBlank(e.getUrl())
                    && e.getExistingNode() != null).count();
        int nodesToInstall = (int) endpointList.stream()
                .filter(e -> !e.isRemote() && e.getType() != null && StringUtils.isNotBlank(e.getUrl())).count();
        
        // The configuration step is listed first so it counts toward progress from the start. The
        // module step joins the list only once it becomes required.
        DeployWizardStep configStep = new DeployWizardStep();
        stepList.add(configStep);
        
        DeployWizardStep oracleToolsModuleStep = new DeployWizardStep();
        oracleToolsModuleStep.setRequired(false);
        
        // Copies wizard choices back onto the matching canvas endpoint so later lookups, such as
        // getRegistrationUrl and getRouter, see them. An endpoint with no registration target
        // becomes the root; if several have none, the last one wins.
        for (DeployWizardEndpoint endpoint : endpointList) {
            String id = endpoint.getGroupId();
            for (ConfigCanvasEndpoint canvasEndpoint : canvasEndpointList) {
                if (id.equals(canvasEndpoint.getId())) {
                    canvasEndpoint.setRemote(endpoint.isRemote());
                    canvasEndpoint.setCaptureType(endpoint.getCaptureType());
                    canvasEndpoint.setRegistrationServer(endpoint.getRegistersWith() == null);
                    canvasEndpoint.setRegistersWithGroupId(endpoint.getRegistersWith());
                    break;
                }
            }
            if (endpoint.getRegistersWith() == null) {
                rootRegistrationServerId = endpoint.getGroupId();
            }
            
            // Adds the module step at most once, for the first endpoint in a production deployment
            // that asks for the module. The isRequired check blocks a second add.
            if (isProduction
                    && endpoint.isInstallOracleToolsModule()
                    && !oracleToolsModuleStep.isRequired()) {
                oracleToolsModuleStep.setRequired(true);
                stepList.add(oracleToolsModuleStep);
            }
            
            // A local trigger-based endpoint whose performance test scored at least 0 but below 3
            // only produces a warning in the log. Negative ratings are not warned about.
            if (!endpoint.isRemote() && "Trigger-based".equals(endpoint.getCaptureType())) {
                EndpointScreen.EndpointPerformanceDialog performanceDialog = endpoint.getPerformanceTestDialog();
                if (performanceDialog != null) {
                    float performanceRating = performanceDialog.getOverallRating();
                    if (performanceRating >= 0 && performanceRating < 3) {
                        DecimalFormat df = new DecimalFormat("#0.0");
                        log.warn("The " + endpoint.getEngineName() + " endpoint is being deployed locally despite its low performance rating of "
                                + df.format(performanceRating));
                    }
                }
            }
        }
        
        // Example: two installable endpoints, one replacing an existing node, plus the module give
        // 1 + 2 + 1 + 1 = 5 steps, each worth 20 percent of the bar.
        totalStepCount = nodesToUninstall + nodesToInstall + 1 + (oracleToolsModuleStep.isRequired() ? 1 : 0);
        ISymmetricEngine currentEngine = controller.getSymmetricEngine();
        // With no current engine, the event service stays null and events are queued until the
        // root engine installs.
        consoleEventService = currentEngine != null ? currentEngine.getExtensionService().getExtensionPoint(IConsoleEventService.class) : null;
        File tmpDir = new File(System.getProperty("java.io.tmpdir"));
        File stagingDir = currentEngine != null ? currentEngine.getStagingManager().getStagingDirectory() : tmpDir;
        String originalConsoleUserId = controller.getConsoleUser() != null ? controller.getConsoleUser().getUserId() : "Unknown";
        // The logged-in user's id is kept apart because the saved canvas files deleted at the end
        // are named after it. New rows are stamped with the admin user's id when one is being
        // created.
        consoleUserId = adminUser != null ? adminUser.getUserId() : originalConsoleUserId;
        
        Future<ISymmetricEngine> rootRegistrationServerFuture = null;
        // Pool size comes from a system property, default 5, capping how many engines install at
        // once. A non-numeric value makes parseInt throw before any work starts.
        int poolSize = Integer.parseInt(System.getProperty("symmetric.concurrent.engines.starting.count", "5"));
        ExecutorService executor = Executors.newFixedThreadPool(poolSize, new CustomizableThreadFactory("symmetric-engine-deployment"));
        try {
        
        // Only the first canvas endpoint flagged as registration server is considered. If it is
        // already deployed, nothing is submitted and the current engine stays in use. Otherwise
        // its wizard endpoint is installed with a null registration URL, which makes it the root.
        for (ConfigCanvasEndpoint endpoint : canvasEndpointList) {
            if (!endpoint.isRegistrationServer()) {
                continue;
            }
            currentNodeId = currentEngine != null ? currentEngine.getNodeId() : rootRegistrationServerId;
            if (endpoint.isDeployed()) {
                break;
            }
            for (DeployWizardEndpoint wizardEndpoint : endpointList) {
                if (endpoint.getId().equals(wizardEndpoint.getGroupId())) {
                    rootRegistrationServerFuture = executor.submit(
                            () -> deployEndpoint(wizardEndpoint, null));
                    break;
                }
            }
            break;
        }
        // Each endpoint with a registration target is handled on the pool alongside the root.
        // Remote, untyped or URL-less ones get only a .remote properties file, and only when
        // modified. The rest are installed pointing at their registration server's sync URL.
        for (DeployWizardEndpoint endpoint : endpointList) {
            String registersWith = endpoint.getRegistersWith();
            if (registersWith != null) {
                if (endpoint.isRemote() || endpoint.getType() == null || StringUtils.isBlank(endpoint.getUrl())) {
                    if (endpoint.isModified()) {
                        executor.execute(() -> createTmpFile(endpoint, getRegistrationUrl(endpoint)));
                    }
                } else {
                    executor.execute(() -> deployEndpoint(endpoint, getRegistrationUrl(endpoint)));
                }
            }
        }
        // Blocks until the root engine is installed. That engine then replaces currentEngine as
        // the source of every service below, and any failure aborts the whole deploy.
        if (rootRegistrationServerFuture != null) {
            try {
                currentEngine = rootRegistrationServerFuture.get();
            } catch (Exception e) {
                throw new RuntimeException("Failed to deploy registration server engine", e);
            }
        }
        // Writes out the events pool threads queued before an event service existed, holding the
        // same lock those threads take.
        synchronized (consoleEventsToAddList) {
            for (ConsoleEvent event : consoleEventsToAddList) {
                consoleEventService.addEvent(event);
            }
        }
        addConfigConsoleEvent("Deploy", (String) null);
        
        // Twenty increments follow, plus one per changed endpoint, and complete() fills the
        // remaining two. With 3 changed endpoints the step counts to 25.
        configStep.setTotalProgress(changedCanvasEndpointList.size() + 22);
        ITriggerRouterService triggerRouterService = currentEngine.getTriggerRouterService();
        List<Trigger> existingTriggerListFromDb = triggerRouterService.getTriggers();
        configStep.incrementCurrentProgress();
        List<TriggerRouter> existingTriggerRouterList = triggerRouterService.getTriggerRoutersFromDatabase();
        configStep.incrementCurrentProgress();
        // Pairs each stored trigger with the source group of the first trigger-router that uses
        // it, or null when none does. getTrigger reuses a trigger only for its own group or an
        // unowned one.
        List<DeployWizardTrigger> existingTriggerList = new ArrayList<>();
        for (Trigger trigger : existingTriggerListFromDb) {
            String triggerId = trigger.getTriggerId();
            String nodeGroupId = null;
            for (TriggerRouter triggerRouter : existingTriggerRouterList) {
                if (triggerId.equals(triggerRouter.getTriggerId())) {
                    nodeGroupId = triggerRouter.getRouter().getNodeGroupLink().getSourceNodeGroupId();
                    break;
                }
            }
            existingTriggerList.add(new DeployWizardTrigger(trigger, nodeGroupId));
        }
        List<Router> existingRouterList = triggerRouterService.getRouters();
        configStep.incrementCurrentProgress();
        
        // The canvas is first diffed into save and delete sets. Nothing is written until every
        // changed endpoint has been walked, so deletions can be checked against saves.
        Set<String> groupIdsToSaveSet = new HashSet<>();
        Set<NodeGroupLink> groupLinksToSaveSet = new HashSet<>();
        Set<Trigger> triggersToSaveSet = new HashSet<>();
        Set<Router> routersToSaveSet = new HashSet<>();
        Set<TriggerRouter> triggerRoutersToSaveSet = new HashSet<>();
        Set<TransformTableNodeGroupLink> transformsToSaveSet = new HashSet<>();
        Set<TransformTableNodeGroupLink> newTransformsToSaveSet = new HashSet<>();
        Set<String> groupIdsToDeleteSet = new HashSet<>();
        Set<NodeGroupLink> groupLinksToDeleteSet = new HashSet<>();
        Set<Trigger> triggersToCheckSet = new HashSet<>();
        Set<Router> routersToDeleteSet = new HashSet<>();
        Set<Router> defaultRoutersToCheckSet = new HashSet<>();
        Set<TriggerRouter> triggerRoutersToDeleteSet = new HashSet<>();
        Set<String> transformIdsToDeleteSet = new HashSet<>();
        Map<String, String> routersToRenameMap = new HashMap<>();
        
        for (ConfigCanvasEndpoint endpoint : changedCanvasEndpointList) {
            boolean newEndpoint = endpoint.isNew();
            boolean removeEndpoint = endpoint.isRemoved();
            String id = endpoint.getId();
            (removeEndpoint ? groupIdsToDeleteSet : groupIdsToSaveSet).add(id);
            
            String registersWithId = endpoint.getRegistersWithGroupId();
            // A new endpoint that registers with another group gets a link to that group with
            // action P and a link back with action W.
            if (registersWithId != null && newEndpoint && !removeEndpoint) {
                groupLinksToSaveSet.add(new NodeGroupLink(id, registersWithId, NodeGroupLinkAction.P));
                groupLinksToSaveSet.add(new NodeGroupLink(registersWithId, id, NodeGroupLinkAction.W));
            }
            
            for (ConfigCanvasLink link : endpoint.getLinkList()) {
                // Every link of a new endpoint counts as new, and every link of a removed endpoint
                // counts as removed.
                boolean newLink = newEndpoint || link.isNew();
                boolean removeLink = removeEndpoint || link.isRemoved();
                NodeGroupLink groupLink = new NodeGroupLink(id, link.getTargetEndpointId());
                
                if (!removeEndpoint) {
                    // The data event action is W when the target registers with this endpoint,
                    // else P. For removed links the target is looked up among the original
                    // endpoints, since it may be gone from the current list.
                    boolean targetRegistersWithSource = false;
                    String targetId = link.getTargetEndpointId();
                    for (ConfigCanvasEndpoint otherEndpoint : removeLink ? originalCanvasEndpointList : canvasEndpointList) {
                        if (targetId.equals(otherEndpoint.getId())) {
                            targetRegistersWithSource = id.equals(otherEndpoint.getRegistersWithGroupId());
                            break;
                        }
                    }
                    groupLink.setDataEventAction(targetRegistersWithSource ? NodeGroupLinkAction.W : NodeGroupLinkAction.P);
                    // A removed link is deleted only when it is not a registration link in either
                    // direction. A kept link is saved only if it carries at least one table group,
                    // so empty links are never created.
                    if (removeLink ? (!targetRegistersWithSource && !targetId.equals(registersWithId)) : !link.getTableGroupList().isEmpty()) {
                        (removeLink ? groupLinksToDeleteSet : groupLinksToSaveSet).add(groupLink);
                    }
                } else {
                    // Every link of a removed endpoint is deleted.
                    groupLinksToDeleteSet.add(groupLink);
                }
                
                // Rules on new links are skipped here; their routers come from the table loop
                // below. Rules are walked when removed or when the link already existed, to record
                // renames and rebuild or delete their trigger-routers.
                for (AbstractSubsetRule rule : link.getSubsetRuleList()) {
                    boolean removeRule = removeLink || rule.isRemoved();
                    if (removeRule || !newLink) {
                        String originalRuleName = rule.getOriginalName();
                        if (originalRuleName != null) {
                            routersToRenameMap.put(originalRuleName, rule.getName());
                        }
                        for (ConfigCanvasTable table : rule.getTableSet()) {
                            // Table groups come from the original endpoint for removed rules and
                            // from the current one otherwise, matched by GUID.
                            for (ConfigCanvasEndpoint otherEndpoint : removeRule ? originalCanvasEndpointList : canvasEndpointList) {
                                if (endpoint.getGuid().equals(otherEndpoint.getGuid())) {
                                    ConfigCanvasTableGroup tableGroup = otherEndpoint.getTableGroupForTable(link.getTargetEndpointGuid(), table);
                                    Trigger trigger = getTrigger(endpoint, tableGroup, table, false, existingTriggerList);
                                    Router router = getRouter(groupLink, tableGroup.getTargetCatalog(), tableGroup.getTargetSchema(),
                                            tableGroup.isUseSourceCatalogSchema(), rule, existingRouterList);
                                    TriggerRouter triggerRouter = new TriggerRouter(trigger, router);
                                    if (removeRule) {
                                        triggerRoutersToDeleteSet.add(triggerRouter);
                                    } else {
                                        routersToSaveSet.add(router);
                                        triggerRoutersToSaveSet.add(triggerRouter);
                                    }
                                    break;
                                }
                            }
                        }
                        String routerId = rule.getName();
                        // The rule's router is deleted along with its link, or when the rule is
                        // removed and the canvas no longer requires that router id. Dropping it
                        // from existingRouterList stops getRouter from returning it later in this
                        // pass.
                        if (removeLink || (removeRule && !canvas.getContext().isRouterRequired(routerId))) {
                            routersToDeleteSet.add(new Router(routerId, groupLink));
                            existingRouterList.removeIf(r -> r.getRouterId().equals(routerId));
                        }
                    }
                }

                // Case-insensitive and sorted, so the warning lists each table name once and in
                // order, whatever its case.
                Set<String> tableNamesWithSkippedForeignKeysSet = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                for (ConfigCanvasTableGroup tableGroup : link.getTableGroupList()) {
                    boolean removeTableGroup = removeLink || tableGroup.isRemoved();
                    for (ConfigCanvasTable table : tableGroup.getTableSet()) {
                        boolean removeTable = removeTableGroup || table.isRemoved();
                        if (!removeTable && table.isSkippedForeignKeyCheck()) {
                            tableNamesWithSkippedForeignKeysSet.add(table.getFullyQualifiedSourceTableName());
                        }
                        // Triggers of removed tables are only candidates, since another link may
                        // still use them. They are deleted later only if no remaining
                        // trigger-router references them.
                        Trigger trigger = getTrigger(endpoint, tableGroup, table, removeTable, existingTriggerList);
                        (removeTable ? triggersToCheckSet : triggersToSaveSet).add(trigger);
                        TriggerRouter triggerRouter = new TriggerRouter(trigger, null);
                        
                        // The first rule containing the table, matched on catalog, schema and
                        // name, supplies the router. For a removal only the router id is needed,
                        // preferring the original name so the stored row is matched.
                        for (AbstractSubsetRule rule : link.getSubsetRuleList()) {
                            if (rule.getTableSet().stream()
                                    .anyMatch(t -> StringUtils.equals(t.getCatalog(), table.getCatalog())
                                            && StringUtils.equals(t.getSchema(), table.getSchema())
                                            && t.getName().equals(table.getName()))) {
                                if (removeTable || rule.isRemoved()) {
                                    Router router = new Router(rule.getOriginalName() != null ? rule.getOriginalName() : rule.getName(), groupLink);
                                    triggerRouter.setRouter(router);
                                } else {
                                    Router router = getRouter(groupLink, tableGroup.getTargetCatalog(), tableGroup.getTargetSchema(),
                                            tableGroup.isUseSourceCatalogSchema(), rule, existingRouterList);
                                    triggerRouter.setRouter(router);
                                    routersToSaveSet.add(router);
                                }
                                break;
                            }
                        }
                        
                        // Tables with no rule use the link's default router. A removed table's
                        // default router is only checked for deletion later, because other tables
                        // may share it.
                        if (triggerRouter.getRouter() == null) {
                            Router defaultRouter = getRouter(groupLink, tableGroup.getTargetCatalog(), tableGroup.getTargetSchema(),
                                    tableGroup.isUseSourceCatalogSchema(), null, existingRouterList);
                            triggerRouter.setRouter(defaultRouter);
                            (removeTable ? defaultRoutersToCheckSet : routersToSaveSet).add(defaultRouter);
                        }
                        (removeTable ? triggerRoutersToDeleteSet : triggerRoutersToSaveSet).add(triggerRouter);
                    }
                }
                
                if (!tableNamesWithSkippedForeignKeysSet.isEmpty()) {
                    log.warn("The foreign key check was skipped when adding the following tables to replication from '{}' to '{}': {}",
                            endpoint.getId(), link.getTargetEndpointId(), StringUtils.join(tableNamesWithSkippedForeignKeysSet, ", "));
                }
                
                // Removed transforms, or all transforms on a removed link, are deleted by id.
                // Others are rebuilt in full from the canvas and split into new and modified sets.
                // The split decides whether a create time is stamped and which event is written.
                for (Set<ConfigCanvasTransformTable> transformSet : link.getTransformList()) {
                    for (ConfigCanvasTransformTable canvasTransform : transformSet) {
                        if (removeLink || canvasTransform.isRemoved()) {
                            transformIdsToDeleteSet.add(canvasTransform.getId());
                        } else {
                            TransformTableNodeGroupLink transform = new TransformTableNodeGroupLink();
                            String transformId = canvasTransform.getId();
                            transform.setTransformId(transformId);
                            transform.setSourceCatalogName(canvasTransform.getSourceCatalogName());
                            transform.setSourceSchemaName(canvasTransform.getSourceSchemaName());
                            transform.setSourceTableName(canvasTransform.getSourceTableName());
                            transform.setTargetCatalogName(canvasTransform.getTargetCatalogName());
                            transform.setTargetSchemaName(canvasTransform.getTargetSchemaName());
                            transform.setTargetTableName(canvasTransform.getTargetTableName());
                            transform.setTransformPoint(canvasTransform.getTransformPoint());
                            List<TransformColumn> transformColumnList = new ArrayList<>();
                            for (ConfigCanvasTransformColumn canvasTransformColumn : canvasTransform.getTransformColumns()) {
                                TransformColumn transformColumn = new TransformColumn(
                                        canvasTransformColumn.getSourceColumnName(), canvasTransformColumn.getTargetColumnName(),
                                        canvasTransformColumn.isPrimaryKey(), canvasTransformColumn.getTransformType(),
                                        canvasTransformColumn.getTransformExpression());
                                transformColumn.setTransformId(transformId);
                                transformColumn.setTransformOrder(canvasTransformColumn.getTransformOrder());
                                transformColumn.setIncludeOn(canvasTransformColumn.getIncludeOn());
                                // Columns are stamped on every save. The transform's own create
                                // time is set later, and only for new transforms.
                                transformColumn.setCreateTime(new Date());
                                transformColumn.setLastUpdateTime(new Date());
                                transformColumn.setLastUpdateBy(consoleUserId);
                                transformColumnList.add(transformColumn);
                            }
                            transform.setTransformColumns(transformColumnList);
                            transform.setUpdateAction(canvasTransform.getUpdateAction());
                            transform.setDeleteAction(canvasTransform.getDeleteAction());
                            transform.setColumnPolicy(canvasTransform.getColumnPolicy());
                            transform.setUpdateFirst(canvasTransform.isUpdateFirst());
                            transform.setTransformOrder(canvasTransform.getTransformOrder());
                            transform.setNodeGroupLink(groupLink);
                            (canvasTransform.isNew() ? newTransformsToSaveSet : transformsToSaveSet).add(transform);
                        }
                    }
                }
            }
            configStep.incrementCurrentProgress();
        }

        IConfigurationService configService = currentEngine.getConfigurationService();
        
        // Deleting a group also deletes every stored link that starts or ends at it. The fetched
        // list is kept so the later link save does not read it again.
        List<NodeGroupLink> existingGroupLinkList = null;
        if (!groupIdsToDeleteSet.isEmpty()) {
            existingGroupLinkList = configService.getNodeGroupLinks(false);
            for (String groupId : groupIdsToDeleteSet) {
                for (NodeGroupLink groupLink : existingGroupLinkList) {
                    if (groupId.equals(groupLink.getSourceNodeGroupId()) || groupId.equals(groupLink.getTargetNodeGroupId())) {
                        groupLinksToDeleteSet.add(groupLink);
                    }
                }
            }
        }
        configStep.incrementCurrentProgress();

        ITransformService transformService = currentEngine.getTransformService();
        // For each link being deleted, stored routers and transforms on it join the delete sets,
        // while conflict settings on it are deleted immediately.
        if (!groupLinksToDeleteSet.isEmpty()) {
            List<TransformTableNodeGroupLink> existingTransformList = transformService.getTransformTables(false);
            IDataLoaderService dataLoaderService = currentEngine.getDataLoaderService();
            List<ConflictNodeGroupLink> existingConflictList = dataLoaderService.getConflictSettingsNodeGroupLinks();
            Set<String> deletedConflictIdSet = new HashSet<>();
            for (NodeGroupLink groupLink : groupLinksToDeleteSet) {
                for (Router router : existingRouterList) {
                    if (groupLink.equals(router.getNodeGroupLink())) {
                        routersToDeleteSet.add(router);
                    }
                }
                for (TransformTableNodeGroupLink transform : existingTransformList) {
                    if (groupLink.equals(transform.getNodeGroupLink())) {
                        transformIdsToDeleteSet.add(transform.getTransformId());
                    }
                }
                for (ConflictNodeGroupLink conflict : existingConflictList) {
                    if (groupLink.equals(conflict.getNodeGroupLink())) {
                        dataLoaderService.delete(conflict);
                        deletedConflictIdSet.add(conflict.getConflictId());
                    }
                }
            }
            if (!deletedConflictIdSet.isEmpty()) {
                addConfigConsoleEvent("Conflict Deleted", deletedConflictIdSet);
            }
        }
        configStep.incrementCurrentProgress();
        
        if (!transformIdsToDeleteSet.isEmpty()) {
            for (String transformId : transformIdsToDeleteSet) {
                transformService.deleteTransformTable(transformId);
            }
            addConfigConsoleEvent("Transform Deleted", transformIdsToDeleteSet);
        }
        configStep.incrementCurrentProgress();
        
        // Routing a table through a subset router replaces any stored trigger-router for the same
        // trigger on the same link, such as its former default routing. Those rows are queued for
        // deletion.
        if (!triggerRoutersToSaveSet.isEmpty()) {
            for (TriggerRouter triggerRouter : triggerRoutersToSaveSet) {
                if (!triggerRouter.getRouter().getRouterType().equals("default")) {
                    String triggerId = triggerRouter.getTriggerId();
                    for (TriggerRouter existingTriggerRouter : existingTriggerRouterList) {
                        if (existingTriggerRouter.getTriggerId().equals(triggerId) && 
                                triggerRouter.getRouter().getNodeGroupLink().equals(
                                        existingTriggerRouter.getRouter().getNodeGroupLink())) {
                            triggerRoutersToDeleteSet.add(existingTriggerRouter);
                        }
                    }
                }
            }
        }
        // Restores default routing when a trigger-router is deleted while its link and trigger
        // stay and nothing else is saved for that trigger. This keeps the table replicating. For
        // example, removing a column rule from a kept table falls back to the link's default
        // router.
        if (!triggerRoutersToDeleteSet.isEmpty()) {
            for (TriggerRouter triggerRouter : triggerRoutersToDeleteSet) {
                Trigger trigger = triggerRouter.getTrigger();
                Router router = triggerRouter.getRouter();
                NodeGroupLink groupLink = router.getNodeGroupLink();
                if (!groupLinksToDeleteSet.contains(groupLink) && !triggersToCheckSet.contains(trigger)
                        && triggerRoutersToSaveSet.stream().noneMatch(tr -> tr.getTriggerId().equals(trigger.getTriggerId()))) {
                    Router defaultRouter = getRouter(groupLink, router.getTargetCatalogName(), router.getTargetSchemaName(),
                            router.isUseSourceCatalogSchema(), null, existingRouterList);
                    routersToSaveSet.add(defaultRouter);
                    triggerRoutersToSaveSet.add(new TriggerRouter(trigger, defaultRouter));
                }
            }
        }
        IFileSyncService fileSyncService = currentEngine.getFileSyncService();

        List<FileTriggerRouter> existingFileTriggerRouterList = null;
        // A removed table's default router is deleted only when nothing still uses it. That means
        // no remaining stored trigger-router, none about to be saved, no file trigger-router and
        // no canvas requirement. Routers already queued for deletion are skipped.
        defaultRoutersToCheckSet.removeAll(routersToDeleteSet);
        if (!defaultRoutersToCheckSet.isEmpty()) {
            existingTriggerRouterList.removeAll(triggerRoutersToDeleteSet);
            existingFileTriggerRouterList = fileSyncService.getFileTriggerRoutersFromDb();
            for (Router router : defaultRoutersToCheckSet) {
                String routerId = router.getRouterId();
                if (existingTriggerRouterList.stream().noneMatch(t -> routerId.equals(t.getRouterId())) &&
                        triggerRoutersToSaveSet.stream().noneMatch(t -> routerId.equals(t.getRouterId())) &&
                        existingFileTriggerRouterList.stream().noneMatch(f -> routerId.equals(f.getRouterId())) &&
                        !canvas.getContext().isRouterRequired(routerId)) {
                    routersToDeleteSet.add(router);
                }
            }
        }
        configStep.incrementCurrentProgress();
        
        // Every stored trigger-router that uses a router being deleted is deleted first, so no
        // routing row points at a missing router.
        if (!routersToDeleteSet.isEmpty()) {
            for (Router router : routersToDeleteSet) {
                String routerId = router.getRouterId();
                for (TriggerRouter triggerRouter : existingTriggerRouterList) {
                    if (routerId.equals(triggerRouter.getRouterId())) {
                        triggerRoutersToDeleteSet.add(triggerRouter);
                    }
                }
            }
        }
        // Removing deleted rows from existingTriggerRouterList lets the trigger check and the
        // trigger-router save below see only what remains.
        if (!triggerRoutersToDeleteSet.isEmpty()) {
            for (TriggerRouter triggerRouter : triggerRoutersToDeleteSet) {
                triggerRouterService.deleteTriggerRouter(triggerRouter);
                existingTriggerRouterList.remove(triggerRouter);
            }
            addConfigConsoleEvent("Table Routing Deleted", triggerRoutersToDeleteSet.stream().map(t -> t.toString()).collect(Collectors.toSet()));
        }
        configStep.incrementCurrentProgress();
        
        // File trigger-routers on a router are deleted before the router itself. The file list is
        // fetched here only if the default-router check did not already fetch it.
        if (!routersToDeleteSet.isEmpty()) {
            if (existingFileTriggerRouterList == null) {
                existingFileTriggerRouterList = fileSyncService.getFileTriggerRoutersFromDb();
            }
            Set<String> deletedFileTriggerRouterNameSet = new HashSet<>();
            Set<String> deletedRouterIdSet = new HashSet<>();
            for (Router router : routersToDeleteSet) {
                String routerId = router.getRouterId();
                for (FileTriggerRouter fileTriggerRouter : existingFileTriggerRouterList) {
                    if (fileTriggerRouter.getRouterId().equals(routerId)) {
                        fileSyncService.deleteFileTriggerRouter(fileTriggerRouter);
                        deletedFileTriggerRouterNameSet.add(fileTriggerRouter.getTriggerId() + ":" + routerId);
                    }
                }
                triggerRouterService.deleteRouter(router);
                deletedRouterIdSet.add(routerId);
            }
            if (!deletedFileTriggerRouterNameSet.isEmpty()) {
                addConfigConsoleEvent("File Routing Deleted", deletedFileTriggerRouterNameSet);
            }
            if (!deletedRouterIdSet.isEmpty()) {
                addConfigConsoleEvent("Router Deleted", deletedRouterIdSet);
            }
        }
        configStep.incrementCurrentProgress();
        
        // A trigger is deleted only when no remaining trigger-router references it. It is also
        // dropped from the database list, so a later save of an equal trigger is not filtered out.
        if (!triggersToCheckSet.isEmpty()) {
            Set<String> deletedTriggerIdSet = new HashSet<>();
            for (Trigger trigger : triggersToCheckSet) {
                String triggerId = trigger.getTriggerId();
                if (existingTriggerRouterList.stream().noneMatch(tr -> triggerId.equals(tr.getTriggerId()))) {
                    triggerRouterService.deleteTrigger(trigger);
                    deletedTriggerIdSet.add(triggerId);
                    existingTriggerListFromDb.remove(trigger);
                }
            }
            if (!deletedTriggerIdSet.isEmpty()) {
                addConfigConsoleEvent("Table Capture Deleted", deletedTriggerIdSet);
            }
        }
        configStep.incrementCurrentProgress();
        
        // Conflict settings still stored for each link are deleted before the link itself, and the
        // loader cache is cleared when any were deleted.
        if (!groupLinksToDeleteSet.isEmpty()) {
            IDataLoaderService dataLoaderService = currentEngine.getDataLoaderService();
            Set<String> deletedConflictIdSet = new HashSet<>();
            for (NodeGroupLink groupLink : groupLinksToDeleteSet) {
                for (ConflictNodeGroupLink conflict : dataLoaderService.getConflictSettinsNodeGroupLinksFromDb(groupLink)) {
                    dataLoaderService.delete(conflict);
                    deletedConflictIdSet.add(conflict.getConflictId());
                }
                configService.deleteNodeGroupLink(groupLink);
                if (existingGroupLinkList != null) {
                    existingGroupLinkList.remove(groupLink);
                }
            }
            if (!deletedConflictIdSet.isEmpty()) {
                dataLoaderService.clearCache();
                addConfigConsoleEvent("Conflict Deleted", deletedConflictIdSet);
            }
            addConfigConsoleEvent("Group Link Deleted", groupLinksToDeleteSet.stream().map(l -> l.toString()).collect(Collectors.toSet()));
        }
        configStep.incrementCurrentProgress();
        
        // Groups are deleted only after their links are gone.
        if (!groupIdsToDeleteSet.isEmpty()) {
            for (String groupId : groupIdsToDeleteSet) {
                configService.deleteNodeGroup(groupId);
            }
            addConfigConsoleEvent("Group Deleted", groupIdsToDeleteSet);
        }
        configStep.incrementCurrentProgress();
        
        // Groups already stored are dropped from the save set, so only missing groups are created
        // and reported.
        if (!groupIdsToSaveSet.isEmpty()) {
            groupIdsToSaveSet.removeAll(configService.getNodeGroups().stream().map(g -> g.getNodeGroupId()).toList());
            if (!groupIdsToSaveSet.isEmpty()) {
                for (String groupId : groupIdsToSaveSet) {
                    NodeGroup group = new NodeGroup(groupId);
                    group.setCreateTime(new Date());
                    group.setLastUpdateTime(new Date());
                    group.setLastUpdateBy(consoleUserId);
                    configService.saveNodeGroup(group);
                }
                addConfigConsoleEvent("Group Created", groupIdsToSaveSet);
            }
        }
        configStep.incrementCurrentProgress();
        
        // Links already stored are dropped, so only new links are stamped, saved and reported.
        if (!groupLinksToSaveSet.isEmpty()) {
            if (existingGroupLinkList == null) {
                existingGroupLinkList = configService.getNodeGroupLinks(false);
            }
            groupLinksToSaveSet.removeAll(existingGroupLinkList);
            if (!groupLinksToSaveSet.isEmpty()) {
                for (NodeGroupLink groupLink : groupLinksToSaveSet) {
                    groupLink.setCreateTime(new Date());
                    groupLink.setLastUpdateTime(new Date());
                    groupLink.setLastUpdateBy(consoleUserId);
                    configService.saveNodeGroupLink(groupLink);
                }
                addConfigConsoleEvent("Group Link Created", groupLinksToSaveSet.stream().map(l -> l.toString()).collect(Collectors.toSet()));
            }
        }
        configStep.incrementCurrentProgress();
        
        // Triggers equal to a stored one are not saved again. Only the remainder are stamped and
        // saved.
        triggersToSaveSet.removeAll(existingTriggerListFromDb);
        if (!triggersToSaveSet.isEmpty()) {
            for (Trigger trigger : triggersToSaveSet) {
                trigger.setCreateTime(new Date());
                trigger.setLastUpdateTime(new Date());
                trigger.setLastUpdateBy(consoleUserId);
                triggerRouterService.saveTrigger(trigger);
            }
            addConfigConsoleEvent("Table Capture Created", triggersToSaveSet.stream().map(t -> t.getTriggerId()).collect(Collectors.toSet()));
        }
        configStep.incrementCurrentProgress();
        
        // The router list is fetched again because routers were deleted above. A router equal to a
        // stored one is not saved.
        existingRouterList = null;
        if (!routersToSaveSet.isEmpty()) {
            existingRouterList = triggerRouterService.getRouters();
            Set<String> newRouterIdSet = new HashSet<>();
            for (Router router : routersToSaveSet) {
                if (!existingRouterList.contains(router)) {
                    router.setCreateTime(new Date());
                    router.setLastUpdateTime(new Date());
                    router.setLastUpdateBy(consoleUserId);
                    triggerRouterService.saveRouter(router);
                    newRouterIdSet.add(router.getRouterId());
                }
            }
            if (!newRouterIdSet.isEmpty()) {
                addConfigConsoleEvent("Router Created", newRouterIdSet);
            }
        }
        configStep.incrementCurrentProgress();
        
        // Trigger-routers are compared to the remaining stored ones by their string form. Only
        // unmatched ones are saved and reported.
        if (!triggerRoutersToSaveSet.isEmpty()) {
            Set<String> newTriggerRouterNameSet = new HashSet<>();
            for (TriggerRouter triggerRouter : triggerRoutersToSaveSet) {
                String name = triggerRouter.toString();
                if (!existingTriggerRouterList.stream().anyMatch(tr -> tr.toString().equals(name))) {
                    triggerRouter.setCreateTime(new Date());
                    triggerRouter.setLastUpdateTime(new Date());
                    triggerRouter.setLastUpdateBy(consoleUserId);
                    triggerRouterService.saveTriggerRouter(triggerRouter, true);
                    newTriggerRouterNameSet.add(name);
                }
            }
            if (!newTriggerRouterNameSet.isEmpty()) {
                addConfigConsoleEvent("Table Routing Created", newTriggerRouterNameSet);
            }
        }
        configStep.incrementCurrentProgress();
        
        // Every transform is saved, new or modified. Only new transforms get a create time.
        for (TransformTableNodeGroupLink transform : SetUtils.union(newTransformsToSaveSet, transformsToSaveSet)) {
            if (newTransformsToSaveSet.contains(transform)) {
                transform.setCreateTime(new Date());
            }
            transform.setLastUpdateTime(new Date());
            transform.setLastUpdateBy(consoleUserId);
            transformService.saveTransformTable(transform, true);
        }
        if (!newTransformsToSaveSet.isEmpty()) {
            addConfigConsoleEvent("Transform Created", newTransformsToSaveSet.stream().map(t -> t.getTransformId()).collect(Collectors.toSet()));
        }
        if (!transformsToSaveSet.isEmpty()) {
            addConfigConsoleEvent("Transform Modified", transformsToSaveSet.stream().map(t -> t.getTransformId()).collect(Collectors.toSet()));
        }
        configStep.incrementCurrentProgress();
        
        // Each recorded rename maps a router's stored id to its rule's current name. The first
        // listed router with the old id is renamed both in the list and in storage.
        if (!routersToRenameMap.isEmpty()) {
            if (existingRouterList == null) {
                existingRouterList = triggerRouterService.getRouters();
            }
            Set<String> modifiedRouterIdSet = new HashSet<>();
            for (Map.Entry<String, String> routerEntry : routersToRenameMap.entrySet()) {
                String originalRouterId = routerEntry.getKey();
                for (Router router : existingRouterList) {
                    if (originalRouterId.equals(router.getRouterId())) {
                        String newRouterId = routerEntry.getValue();
                        router.setRouterId(newRouterId);
                        triggerRouterService.renameRouter(originalRouterId, router);
                        modifiedRouterIdSet.add(newRouterId);
                        break;
                    }
                }
            }
            if (!modifiedRouterIdSet.isEmpty()) {
                addConfigConsoleEvent("Router Modified", modifiedRouterIdSet);
            }
        }
        configStep.incrementCurrentProgress();
        
        // A license key entered in the wizard is saved on the root engine.
        if (licenseKeyText != null) {
            ILicenseService licenseService = 
                    (ILicenseService) currentEngine.getExtensionService().getExtensionPoint(ILicenseService.class);
            licenseService.saveLicenseKey(licenseKeyText, consoleUserId);
            addConfigConsoleEvent("Install License key", (String) null);
        }
        configStep.incrementCurrentProgress();
        
        IParameterService parameterService = currentEngine.getParameterService();
        // The password rules are saved as parameters only when an admin user is being created. The
        // event text ends like "prohibit 1 previous password", with an "s" added for any other
        // count, including 0.
        if (adminUser != null) {
            IConsoleUserService userService = currentEngine.getExtensionService().getExtensionPoint(IConsoleUserService.class);
            userService.save(adminUser);
            addConfigConsoleEvent("Console User Created", adminUser.getUserId());
            parameterService.saveParameter("console.password.require.alphanum", passwordRequiresAlphanumeric, consoleUserId);
            parameterService.saveParameter("console.password.prohibit.common.words", passwordProhibitsCommonWords, consoleUserId);
            parameterService.saveParameter("console.password.require.mixed.case", passwordRequiresMixedCase, consoleUserId);
            parameterService.saveParameter("console.password.require.symbol", passwordRequiresSymbol, consoleUserId);
            parameterService.saveParameter("console.password.min.length", minimumPasswordLength, consoleUserId);
            parameterService.saveParameter("console.password.prohibit.previous", prohibitedPreviousPasswordCount, consoleUserId);
            StringBuilder requirementsStringBuilder = new StringBuilder();
            requirementsStringBuilder.append("Require alphanumeric: ").append(passwordRequiresAlphanumeric)
                    .append(", prohibit common words: ").append(passwordProhibitsCommonWords)
                    .append(", require mixed case: ").append(passwordRequiresMixedCase)
                    .append(", require symbol: ").append(passwordRequiresSymbol)
                    .append(", minimum length: ").append(minimumPasswordLength)
                    .append(", prohibit ").append(prohibitedPreviousPasswordCount)
                    .append(" previous password");
            if (prohibitedPreviousPasswordCount != 1) {
                requirementsStringBuilder.append("s");
            }
            addConfigConsoleEvent("Console Password Requirements Changed", requirementsStringBuilder.toString());
        }
        // Only the first endpoint of the MONGO type sets the parameter, from its advanced
        // property; any others of that type are ignored.
        for (DeployWizardEndpoint endpoint : endpointList) {
            if (DatabaseSetupUtils.MONGO.equals(endpoint.getType())) {
                parameterService.saveParameter("dataloader.use.primary.keys.from.source", 
                        endpoint.getAdvancedProperties().get("mongodb.use.mongo.ids"), consoleUserId);
                addConfigConsoleEvent("Edit Parameter", "dataloader.use.primary.keys.from.source");
                break;
            }
        }
        configStep.complete();
        
        // The module id picks linux on a linux OS and windows on any other. A ModuleException
        // whose message says the module is already installed counts as success; any other is
        // rethrown.
        if (oracleToolsModuleStep.isRequired()) {
            String moduleId = "oracle-tools-" + (SystemUtils.IS_OS_LINUX ? "linux" : "windows") + "-x64";
            try {
                ModuleManager.getInstance().install(moduleId, (engineName, stepNumber, totalSteps) -> {
                    oracleToolsModuleStep.setTotalProgress(totalSteps);
                    oracleToolsModuleStep.updateCurrentProgress(stepNumber);
                });
                addConfigConsoleEvent("Install Module", moduleId);
            } catch (ModuleException e) {
                if (!StringUtils.equals(e.getMessage(), "Module is already installed")) {
                    throw e;
                }
            }
            oracleToolsModuleStep.complete();
        }
        
        } finally {
            // Runs even if configuration fails. The pool then takes no new tasks, but installs
            // already submitted still run to completion.
            executor.shutdown();
        }
        try {
            // Waits with no practical limit for the remaining installs and remote files before
            // registration is opened.
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
        } catch (InterruptedException e) {
            throw new RuntimeException("Executor was interrupted before engine deployment could complete", e);
        }
        // Opens registration now for endpoints that register with an already deployed endpoint or
        // with the root. Endpoints registering with another new endpoint are handled by the
        // listener added in deployEndpoint, once that endpoint first registers.
        for (DeployWizardEndpoint endpoint : endpointList) {
            String registersWith = endpoint.getRegistersWith();
            if (!endpoint.isRemote() && registersWith != null 
                    && (!endpoint.registersWithNewEndpoint() || rootRegistrationServerId.equals(registersWith))) {
                prepareEndpointForRegistration(getRegistrationServerEngine(endpoint), endpoint);
            }
        }
        // Removed endpoints lose their .remote file. A first deployment also deletes its import
        // files, and the user's saved canvas files are removed before positions are saved under
        // final ids.
        for (ConfigCanvasEndpoint endpoint : changedCanvasEndpointList) {
            if (endpoint.isRemoved()) {
                FileUtils.deleteQuietly(new File(PropertiesUtil.getEnginesDir(), endpoint.getId() + ".remote"));
            }
        }
        if (firstDeployment) {
            FileUtils.deleteQuietly(new File(PropertiesUtil.getEnginesDir(), "import.tmp"));
            FileUtils.deleteQuietly(new File(tmpDir, "import.sql"));
        }
        FileUtils.deleteQuietly(new File(stagingDir, "configure-canvas-" + originalConsoleUserId + ".json"));
        FileUtils.deleteQuietly(new File(stagingDir, "configure-canvas-position-" + originalConsoleUserId + ".json"));
        canvas.replacePositionGuidsWithIds();
        canvas.savePositionJsonFile(consoleUserId, currentEngine);
    }
    
    /**
     * On later deployments, a deployed endpoint with the registration target's id supplies its
     * sync URL. Otherwise a new wizard endpoint with that group id supplies it, and the endpoint
     * is flagged as registering with a new one. Returns null with no target or no match.
     */
    private String getRegistrationUrl(DeployWizardEndpoint endpoint) {
        String registersWith = endpoint.getRegistersWith();
        if (registersWith != null) {
            if (!firstDeployment) {
                for (ConfigCanvasEndpoint otherEndpoint : canvasEndpointList) {
                    if (otherEndpoint.isDeployed() && registersWith.equals(otherEndpoint.getId())) {
                        return otherEndpoint.getSyncUrl();
                    }
                }
            }
            for (DeployWizardEndpoint otherEndpoint : endpointList) {
                if (registersWith.equals(otherEndpoint.getGroupId())) {
                    endpoint.setRegistersWithNewEndpoint(true);
                    return otherEndpoint.getSyncUrl().toExternalForm();
                }
            }
        }
        return null;
    }
    
    /**
     * Writes an endpoint this console does not install to <engine name>.remote in the engines
     * directory. The event is Add or Modify depending on whether that file already existed.
     */
    private void createTmpFile(DeployWizardEndpoint endpoint, String registrationUrl) {
        TypedProperties engineProperties = endpoint.getEngineProperties(controller);
        engineProperties.setProperty("registration.url", registrationUrl);
        if (endpoint.getType() != null) {
            engineProperties.setProperty(ConfigCanvasEndpoint.ENDPOINT_TYPE, endpoint.getType().toString());
        }
        ITypedPropertiesFactory factory = PropertiesUtil.createTypedPropertiesFactory(null, engineProperties);
        TypedProperties properties = factory.reload(engineProperties);
        // A plain-text database password is encrypted and prefixed with "enc:"; a value already
        // starting with "enc:" is left as is. If encryption fails, a warning is logged and the
        // password is written unencrypted.
        String password = properties.getProperty("db.password");
        if (StringUtils.isNotBlank(password) && !password.startsWith("enc:")) {
            try {
                ISecurityService securityService = SecurityServiceFactory.create(
                        SecurityServiceFactory.SecurityServiceType.CLIENT, properties);
                properties.setProperty("db.password",
                        "enc:" + securityService.encrypt(password));
            } catch (Exception e) {
                log.warn("Could not encrypt password", e);
            }
        }
        properties = factory.reload(properties);
        File enginesDir = new File(PropertiesUtil.getEnginesDir());
        String engineName = endpoint.getEngineName();
        File remoteFile = new File(enginesDir, engineName + ".remote");
        boolean newFile = !remoteFile.exists();
        try {
            SortedProperties sortedProperties = new SortedProperties();
            sortedProperties.putAll(properties);
            factory.save(sortedProperties, remoteFile, "Updated by SymmetricDS Pro");
            ConsoleEvent remoteNodeEvent = new ConsoleEvent(consoleUserId,
                    newFile ? "Add Remote Node" : "Modify Remote Node",
                    currentNodeId, engineName, null, null);
            // Takes the same lock as the flush in deploy. While no event service exists yet, the
            // event is queued instead.
            synchronized (consoleEventsToAddList) {
                if (consoleEventService != null) {
                    consoleEventService.addEvent(remoteNodeEvent);
                } else {
                    consoleEventsToAddList.add(remoteNodeEvent);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to write symmetric.remote to engine directory", e);
        }
    }
    
    /**
     * Installs one engine and returns it. A null registration URL marks the root, which runs the
     * import and supplies the event service. This runs on pool threads, so it only appends to the
     * copy-on-write step list and takes the event-list lock for events.
     */
    private ISymmetricEngine deployEndpoint(DeployWizardEndpoint endpoint, String registrationUrl) {
        DeployWizardStep installStep = new DeployWizardStep();
        stepList.add(installStep);
        
        TypedProperties engineProperties = endpoint.getEngineProperties(controller);
        if (endpoint.getRegistersWith() != null) {
            engineProperties.setProperty("registration.url", registrationUrl);
        }
        String engineName = endpoint.getEngineName();
        
        NodeEngine existingNode = endpoint.getExistingNode();
        // An existing node is uninstalled first, under its own step, before its replacement is
        // installed.
        if (existingNode != null) {
            uninstallExistingNode(existingNode, engineName, engineProperties);
        }
        
        try {
            // The install callback reports statements run against the total, driving this step's
            // share of the bar.
            ISymmetricEngine engine = controller.getSymmetricEngineHolder().install(engineProperties, 
                    (name, sql, statementNumber, totalStatements) -> {
                installStep.setTotalProgress(totalStatements);
                installStep.updateCurrentProgress(statementNumber);
            });
            
            // A null engine means installation failed; the error names the engine so the user can
            // check the logs.
            if (engine == null) {
                throw new RuntimeException(controller.getMessage("The installation of the '%s' node failed.  Please check the " +
                        "log files for details about the failure.", engineName));
            }
    
            boolean imported = false;
            // The pull job stays stopped until prepareEndpointForRegistration opens registration
            // for this node and starts it.
            if (registrationUrl != null) {
                IJob pullJob = engine.getJobManager().getJob("Pull");
                pullJob.stop();
                // On this node's first successful registration, every local wizard endpoint that
                // registers with its group is prepared against this engine. Later registrations do
                // nothing.
                engine.getExtensionService().addExtensionPoint(new NodeRegistrationListener() {
                    private boolean firstRegistration = true;
                    @Override
                    public void registrationSuccessful() {
                        if (firstRegistration) {
                            for (DeployWizardEndpoint otherEndpoint : endpointList) {
                                if (!otherEndpoint.isRemote() && 
                                        endpoint.getGroupId().equals(otherEndpoint.getRegistersWith())) {
                                    prepareEndpointForRegistration(engine, otherEndpoint);
                                }
                            }
                            firstRegistration = false;
                        }
                    }
                });
            } else {
                // The root of a first deployment runs the imported script, then flushes cached
                // group links so the imported ones are seen.
                if (firstDeployment && importSqlFile != null) {
                    SqlScript sqlScript = new SqlScript(importSqlFile.toURI().toURL(), engine.getSqlTemplate());
                    sqlScript.execute();
                    engine.getCacheManager().flushNodeGroupLinks();
                    imported = true;
                }
                // From here on, events go straight to the root engine instead of the queue.
                consoleEventService = engine.getExtensionService().getExtensionPoint(IConsoleEventService.class);
            }
            installStep.complete();
            
            ConsoleEvent addNodeEvent = new ConsoleEvent(consoleUserId, "Add Node", currentNodeId, engineName, null, null);
            synchronized (consoleEventsToAddList) {
                if (consoleEventService != null) {
                    consoleEventService.addEvent(addNodeEvent);
                    if (imported) {
                        consoleEventService.addEvent(new ConsoleEvent(consoleUserId, "Import Configuration",
                                currentNodeId, engineName, null, null));
                    }
                } else {
                    consoleEventsToAddList.add(addNodeEvent);
                }
            }
            return engine;
        } catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged. Checked ones, such as a bad script URL,
            // are wrapped.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Uninstalls the node being replaced. It copies the new engine's properties, then swaps in the
     * old node's external id, group and sync URL. The registration URL is swapped in only when the
     * old node was created by another node. The engine is destroyed even when uninstall throws.
     */
    private void uninstallExistingNode(NodeEngine existingNode, String engineName, TypedProperties engineProperties) {
        DeployWizardStep uninstallStep = new DeployWizardStep();
        stepList.add(uninstallStep);
        if (existingNode.getNodeId() != null) {
            log.info("About to uninstall the " + existingNode.getNodeId() + " node in order to replace it with the "
                    + engineName + " node");
        } else {
            log.info("About to uninstall a node in the " + existingNode.getNodeGroupId() + 
                    " group in order to replace it with the " + engineName + " node");
        }
        TypedProperties existingNodeProperties = new TypedProperties();
        existingNodeProperties.putAll(engineProperties);
        existingNodeProperties.setProperty("external.id", existingNode.getExternalId());
        existingNodeProperties.setProperty("group.id", existingNode.getNodeGroupId());
        if (existingNode.getSyncUrl() != null) {
            existingNodeProperties.setProperty("sync.url",
                    existingNode.getSyncUrl());
        }
        if (existingNode.getCreatedAtNodeId() != null && existingNode.getRegistrationUrl() != null) {
            existingNodeProperties.setProperty("registration.url",
                    existingNode.getRegistrationUrl());
        }
        ClientSymmetricEngine existingEngine = new ClientSymmetricEngine(existingNodeProperties, false);
        try {
            existingEngine.uninstall(new IProcessInfoListener() {
                @Override
                public void changeDataCount(long totalDataCount, long currentDataCount) {
                    // Data counts are narrowed to int for the step.
                    uninstallStep.setTotalProgress((int) totalDataCount);
                    uninstallStep.updateCurrentProgress((int) currentDataCount);
                }
            });
        } finally {
            existingEngine.destroy();
        }
        uninstallStep.complete();
    }
    
    /**
     * Finds or builds the trigger for one source table. A trigger id already stored on the table
     * wins. Otherwise a stored trigger with matching settings is reused, and only then is a new
     * one made and appended to existingTriggerList, so later calls reuse it.
     */
    private Trigger getTrigger(ConfigCanvasEndpoint sourceEndpoint, ConfigCanvasTableGroup tableGroup,
            ConfigCanvasTable table, boolean removeTable, List<DeployWizardTrigger> existingTriggerList) {
        String nodeGroupId = sourceEndpoint.getId();
        String existingTriggerId = table.getTriggerId();
        if (existingTriggerId != null) {
            for (DeployWizardTrigger deployWizardTrigger : existingTriggerList) {
                Trigger trigger = deployWizardTrigger.getTrigger();
                if (existingTriggerId.equals(trigger.getTriggerId())) {
                    setNodeGroupIdIfNull(deployWizardTrigger, nodeGroupId);
                    return deployWizardTrigger.getTrigger();
                }
            }
        }
        String catalog = table.getCatalog();
        String schema = table.getSchema();
        String defaultCatalog = sourceEndpoint.getDefaultCatalog();
        String defaultSchema = sourceEndpoint.getDefaultSchema();
        // A null catalog or schema, or one equal to the endpoint default, counts as default. A
        // table in schema dbo whose endpoint default is dbo therefore matches a trigger whose
        // schema is null.
        boolean isDefaultCatalog = catalog == null || StringUtils.equals(catalog, defaultCatalog);
        boolean isDefaultSchema = schema == null || StringUtils.equals(schema, defaultSchema);
        String tableName = table.getName();
        boolean useStreamLobs = false;
        String excludedColumnNames = "";
        String timeBasedCaptureColumn = null;
        // Options are derived only for kept tables. For a removed table the lookup uses no stream
        // lobs, no excluded columns and no time-based column.
        if (!removeTable) {
            ISymmetricEngine sourceEngine = sourceEndpoint.getSymmetricEngine();
            IDatabasePlatform platform = sourceEndpoint.getDatabasePlatform();
            // The first kind applies to the three listed platform names, the second to
            // MsSql2000DatabasePlatform and its subclasses. Each is gated by its parameter, but
            // applies whenever the source endpoint has no engine.
            boolean isAutoOptions = (
                    platform.getName().equals("oracle")
                    || platform.getName().equals("oracle122")
                    || platform.getName().equals("oracle23"))
                    && (sourceEngine == null || sourceEngine.getParameterService()
                            .is("oracle.auto.create.trigger.options"));
            boolean isAutoOptionsSQLServer = platform instanceof MsSql2000DatabasePlatform
                    && (sourceEngine == null || sourceEngine.getParameterService().is("mssql.auto.create.trigger.options"));
            // Only cached table metadata is read, so an uncached table gets no options. On the
            // first kind, columns typed LONG RAW, ROWID and NUMBER turn on stream lobs and exclude
            // the ROWID column. On the second kind, every TIMESTAMP column is excluded, giving a
            // list such as "RV1,RV2".
            if (isAutoOptions || isAutoOptionsSQLServer) {
                Table cachedTable = platform.getTableFromCache(catalog, schema, tableName, false);
                if (cachedTable != null) {
                    for (Column column : cachedTable.getColumns()) {
                        if (isAutoOptions && column.getJdbcTypeName().startsWith("LONG")) {
                            useStreamLobs = true;
                        } else if (column.getJdbcTypeName().equalsIgnoreCase(isAutoOptions ? "ROWID" : "TIMESTAMP")) {
                            if (StringUtils.isNotEmpty(excludedColumnNames)) {
                                excludedColumnNames += ",";
                            }
                            excludedColumnNames += column.getName();
                        }
                    }
                }
            }
            // Before comparing, a time-based entry's catalog and schema become null when they
            // equal the endpoint defaults. The first entry matching the table supplies the capture
            // column.
            for (Map.Entry<ConfigCanvasTable, String> timeBasedEntry : timeBasedMap.entrySet()) {
                ConfigCanvasTable timeBasedTable = timeBasedEntry.getKey();
                String timeBasedCatalog = !StringUtils.equals(timeBasedTable.getCatalog(), sourceEndpoint.getDefaultCatalog())
                        ? timeBasedTable.getCatalog() : null;
                String timeBasedSchema = !StringUtils.equals(timeBasedTable.getSchema(), sourceEndpoint.getDefaultSchema())
                        ? timeBasedTable.getSchema() : null;
                if (StringUtils.equals(timeBasedCatalog, catalog) && StringUtils.equals(timeBasedSchema, schema)
                        && timeBasedTable.getName().equals(tableName)) {
                    timeBasedCaptureColumn = timeBasedEntry.getValue();
                    break;
                }
            }
        }
        String prefix = StringUtils.trimToEmpty(tableGroup.getTriggerIdPrefix());
        String channelId = tableGroup.getChannelId();
        // Reuses a stored trigger only when it belongs to this group or none and matches the
        // prefix, table, channel, lob and time-based settings. It must also sync inserts, updates
        // and deletes with blank or "1=1" conditions, and carry no custom text, select,
        // expressions, included columns or sync keys.
        for (DeployWizardTrigger deployWizardTrigger : existingTriggerList) {
            Trigger trigger = deployWizardTrigger.getTrigger();
            String triggerCatalog = trigger.getSourceCatalogName();
            String triggerSchema = trigger.getSourceSchemaName();
            boolean triggerUsesDefaultCatalog = triggerCatalog == null || StringUtils.equals(triggerCatalog, defaultCatalog);
            boolean triggerUsesDefaultSchema = triggerSchema == null || StringUtils.equals(triggerSchema, defaultSchema);
            if ((deployWizardTrigger.getNodeGroupId() == null || deployWizardTrigger.getNodeGroupId().equals(nodeGroupId))
                    && trigger.getTriggerId().startsWith(prefix)
                    && (StringUtils.equals(catalog, triggerCatalog) || isDefaultCatalog && triggerUsesDefaultCatalog)
                    && (StringUtils.equals(schema, triggerSchema) || isDefaultSchema && triggerUsesDefaultSchema)
                    && tableName.equals(trigger.getSourceTableName())
                    && channelId.equals(trigger.getChannelId())
                    && useStreamLobs == trigger.isUseStreamLobs()
                    && (timeBasedCaptureColumn == null || timeBasedCaptureColumn.equalsIgnoreCase(trigger.getTimeBasedCaptureColumn()))
                    && trigger.isSyncOnInsert() && trigger.isSyncOnUpdate() && trigger.isSyncOnDelete() && !trigger.isSyncOnIncomingBatch()
                    && (StringUtils.isBlank(trigger.getSyncOnInsertCondition()) || "1=1".equals(trigger.getSyncOnInsertCondition()))
                    && (StringUtils.isBlank(trigger.getSyncOnUpdateCondition()) || "1=1".equals(trigger.getSyncOnUpdateCondition()))
                    && (StringUtils.isBlank(trigger.getSyncOnDeleteCondition()) || "1=1".equals(trigger.getSyncOnDeleteCondition()))
                    && StringUtils.isBlank(trigger.getCustomBeforeInsertText()) && StringUtils.isBlank(trigger.getCustomBeforeUpdateText())
                    && StringUtils.isBlank(trigger.getCustomBeforeDeleteText()) && StringUtils.isBlank(trigger.getCustomOnInsertText())
                    && StringUtils.isBlank(trigger.getCustomOnUpdateText()) && StringUtils.isBlank(trigger.getCustomOnDeleteText())
                    && StringUtils.isBlank(trigger.getExternalSelect())
                    && StringUtils.isBlank(trigger.getTxIdExpression()) && StringUtils.isBlank(trigger.getChannelExpression())
                    && StringUtils.isBlank(trigger.getIncludedColumnNames())
                    && StringUtils.isBlank(trigger.getSyncKeyNames())) {
                String triggerExcludedColumnNames = StringUtils.trimToEmpty(trigger.getExcludedColumnNames());
                // Excluded columns match as exact strings, or as lower-case sets when both are
                // non-blank. So "RID,ROWV" matches "rowv,rid".
                if (excludedColumnNames.equals(triggerExcludedColumnNames)) {
                    setNodeGroupIdIfNull(deployWizardTrigger, nodeGroupId);
                    return trigger;
                } else if (StringUtils.isNotBlank(excludedColumnNames) && StringUtils.isNotBlank(triggerExcludedColumnNames)) {
                    Set<String> excludedColumnNameSet = new HashSet<>(Arrays.asList(excludedColumnNames.toLowerCase().split(",")));
                    Set<String> triggerExcludedColumnNameSet = new HashSet<>(Arrays.asList(triggerExcludedColumnNames.toLowerCase().split(",")));
                    if (excludedColumnNameSet.equals(triggerExcludedColumnNameSet)) {
                        setNodeGroupIdIfNull(deployWizardTrigger, nodeGroupId);
                        return trigger;
                    }
                }
            }
        }
        // A new id starts from the table's stored id or a built one. A space and a counter from 2
        // are appended until it is unique, so with "orders" and "orders 2" taken the result is
        // "orders 3".
        String id = StringUtils.defaultIfBlank(existingTriggerId,
                ConfigCanvas.buildTriggerId(prefix, catalog, schema, tableName));
        String suffix = "";
        Set<String> triggerIdSet = existingTriggerList.stream().map(t -> t.getTrigger().getTriggerId()).collect(Collectors.toSet());
        int i = 2;
        while (triggerIdSet.contains(id + suffix)) {
            suffix = " " + i;
            i++;
        }
        Trigger trigger = new Trigger();
        trigger.setTriggerId(id + suffix);
        trigger.setSourceTableName(tableName);
        // Default catalog and schema are stored as null, matching the comparison rules above.
        trigger.setSourceCatalogName(isDefaultCatalog ? null : catalog);
        trigger.setSourceSchemaName(isDefaultSchema ? null : schema);
        trigger.setChannelId(channelId);
        trigger.setTimeBasedCaptureColumn(timeBasedCaptureColumn);
        trigger.setUseStreamLobs(useStreamLobs);
        trigger.setExcludedColumnNames(StringUtils.trimToNull(excludedColumnNames));
        existingTriggerList.add(new DeployWizardTrigger(trigger, nodeGroupId));
        return trigger;
    }
    
    /**
     * Claims an unowned trigger for the group that reuses it, so tables of other groups stop
     * matching it.
     */
    private void setNodeGroupIdIfNull(DeployWizardTrigger trigger, String nodeGroupId) {
        if (trigger.getNodeGroupId() == null) {
            trigger.setNodeGroupId(nodeGroupId);
        }
    }
    
    /**
     * Finds or builds the router for a link, target location and optional subset rule. A rule
     * whose original name is a listed router id returns that router directly. Otherwise a listed
     * router with equal settings is reused; failing that, a new one is made and appended to
     * existingRouterList.
     */
    private Router getRouter(NodeGroupLink groupLink, String targetCatalog, String targetSchema, boolean useSourceCatalogSchema,
            AbstractSubsetRule rule, List<Router> existingRouterList) {
        String type = "default";
        String expression = null;
        if (rule != null) {
            String originalRuleName = rule.getOriginalName();
            if (originalRuleName != null) {
                for (Router router : existingRouterList) {
                    if (originalRuleName.equals(router.getRouterId())) {
                        return router;
                    }
                }
            }
            if (rule instanceof ColumnRule) {
                ColumnRule columnRule = (ColumnRule) rule;
                type = "column";
                // A column "region" representing "east" gives the expression "region=east".
                expression = columnRule.getColumnName() + "=" + columnRule.getRepresents();
            } else if (rule instanceof LookupRule) {
                LookupRule lookupRule = (LookupRule) rule;
                type = "lookuptable";
                StringBuilder expressionBuilder = new StringBuilder();
                // Produces space-separated pairs, for example "LOOKUP_TABLE=t KEY_COLUMN=k
                // LOOKUP_KEY_COLUMN=r EXTERNAL_ID_COLUMN=e".
                expressionBuilder.append("LOOKUP_TABLE").append("=")
                        .append(lookupRule.getLookupTableName()).append(" ")
                        .append("KEY_COLUMN").append("=")
                        .append(lookupRule.getLookupColumnName()).append(" ")
                        .append("LOOKUP_KEY_COLUMN").append("=")
                        .append(lookupRule.getReplicatedColumnName()).append(" ")
                        .append("EXTERNAL_ID_COLUMN").append("=")
                        .append(lookupRule.getExternalIdColumnName());
                expression = expressionBuilder.toString();
            } else if (rule instanceof SubselectRule) {
                SubselectRule subselectRule = (SubselectRule) rule;
                type = "subselect";
                expression = subselectRule.getSubselect();
            }
        }
        // A target catalog or schema counts as default when it is null without source
        // catalog/schema, or when it equals the target endpoint's default. Each listed router is
        // judged the same way, so both sides compare alike.
        boolean isDefaultTargetCatalog = !useSourceCatalogSchema && targetCatalog == null;
        boolean isDefaultTargetSchema = !useSourceCatalogSchema && targetSchema == null;
        for (ConfigCanvasEndpoint otherEndpoint : canvasEndpointList) {
            if (groupLink.getTargetNodeGroupId().equals(otherEndpoint.getId())) {
                isDefaultTargetCatalog |= StringUtils.equals(targetCatalog, otherEndpoint.getDefaultCatalog());
                isDefaultTargetSchema |= StringUtils.equals(targetSchema, otherEndpoint.getDefaultSchema());
                break;
            }
        }
        for (Router router : existingRouterList) {
            String routerTargetCatalog = router.getTargetCatalogName();
            String routerTargetSchema = router.getTargetSchemaName();
            boolean routerUsesSourceCatalogSchema = router.isUseSourceCatalogSchema();
            boolean routerUsesDefaultTargetCatalog = !routerUsesSourceCatalogSchema && routerTargetCatalog == null;
            boolean routerUsesDefaultTargetSchema = !routerUsesSourceCatalogSchema && routerTargetSchema == null;
            for (ConfigCanvasEndpoint otherEndpoint : canvasEndpointList) {
                if (router.getNodeGroupLink().getTargetNodeGroupId().equals(otherEndpoint.getId())) {
                    routerUsesDefaultTargetCatalog |= StringUtils.equals(routerTargetCatalog, otherEndpoint.getDefaultCatalog());
                    routerUsesDefaultTargetSchema |= StringUtils.equals(routerTargetSchema, otherEndpoint.getDefaultSchema());
                    break;
                }
            }
            // Rule routers must also match the expression. With no rule, only routers of type
            // "default" match.
            if (groupLink.equals(router.getNodeGroupLink())
                    && (StringUtils.equals(targetCatalog, routerTargetCatalog) || isDefaultTargetCatalog && routerUsesDefaultTargetCatalog)
                    && (StringUtils.equals(targetSchema, routerTargetSchema) || isDefaultTargetSchema && routerUsesDefaultTargetSchema)
                    && StringUtils.isBlank(router.getTargetTableName())
                    && useSourceCatalogSchema == routerUsesSourceCatalogSchema
                    && router.isSyncOnInsert() && router.isSyncOnUpdate() && router.isSyncOnDelete()
                    && type.equals(router.getRouterType()) && (rule == null || expression.equals(router.getRouterExpression()))) {
                return router;
            }
        }
        // The id is the rule's original name, else its name, else one built from the link. The
        // same space-and-counter suffix as for triggers keeps it unique.
        String id = rule != null ? rule.getOriginalName() != null ? rule.getOriginalName() : rule.getName() : buildDefaultRouterId(groupLink);
        String suffix = "";
        Set<String> routerIdSet = existingRouterList.stream().map(r -> r.getRouterId()).collect(Collectors.toSet());
        int i = 2;
        while (routerIdSet.contains(id + suffix)) {
            suffix = " " + i;
            i++;
        }
        Router defaultRouter = new Router(id + suffix, groupLink);
        defaultRouter.setTargetCatalogName(isDefaultTargetCatalog ? null : targetCatalog);
        defaultRouter.setTargetSchemaName(isDefaultTargetSchema ? null : targetSchema);
        defaultRouter.setUseSourceCatalogSchema(useSourceCatalogSchema);
        defaultRouter.setRouterType(type);
        defaultRouter.setRouterExpression(expression);
        existingRouterList.add(defaultRouter);
        return defaultRouter;
    }        

    /**
     * Lower-cases "<source> to <target>", so "Corp" and "Store" give "corp to store". Names over
     * 47 characters are shortened by FormatUtils and, if still too long, abbreviated to 47
     * characters ending in an ellipsis.
     */
    private String buildDefaultRouterId(NodeGroupLink groupLink) {
        String routerId = null;
        String name = (groupLink.getSourceNodeGroupId() + " to " + groupLink.getTargetNodeGroupId()).toLowerCase();
        if (name.length() > 47) {
            String abbrevName = FormatUtils.replaceCharsToShortenName(name);
            if (abbrevName.length() > 47) {
                routerId = StringUtils.abbreviate(abbrevName, 47);
            } else {
                routerId = abbrevName;
            }
        } else {
            routerId = name;
        }
        return routerId;
    }
    
    /**
     * Joins values with ", " in the set's iteration order. A null or empty set gives a null value.
     */
    private void addConfigConsoleEvent(String code, Set<String> valueSet) {
        String value = null;
        if (valueSet != null && !valueSet.isEmpty()) {
            value = "";
            Iterator<String> valueIterator = valueSet.iterator();
            while (valueIterator.hasNext()) {
                value += valueIterator.next();
                if (valueIterator.hasNext()) {
                    value += ", ";
                }
            }
        }
        addConfigConsoleEvent(code, value);
    }
    
    /**
     * Each configuration event names currentNodeId as both source and target node.
     * consoleEventService must already be set when this runs.
     */
    private void addConfigConsoleEvent(String code, String value) {
        consoleEventService.addEvent(new ConsoleEvent(consoleUserId, code, currentNodeId,
                currentNodeId, null, value));
    }
    
    /**
     * On later deployments, returns the deployed canvas endpoint's engine for the registration
     * group. Otherwise returns the first running engine in that group, or null.
     */
    private ISymmetricEngine getRegistrationServerEngine(DeployWizardEndpoint endpoint) {
        String registersWith = endpoint.getRegistersWith();
        if (!firstDeployment) {
            for (ConfigCanvasEndpoint otherEndpoint : canvasEndpointList) {
                if (otherEndpoint.isDeployed() && otherEndpoint.getId().equals(registersWith)) {
                    return otherEndpoint.getSymmetricEngine();
                }
            }
        }
        for (ISymmetricEngine engine : controller.getSymmetricEngines()) {
            if (engine.getParameterService().getNodeGroupId().equals(registersWith)) {
                return engine;
            }
        }
        return null;
    }
    
    /**
     * Opens registration on the server when auto registration is off and none is open for this
     * group and external id. A null server only logs a warning. Either way, the endpoint's own
     * pull job is then started if it is stopped.
     */
    private void prepareEndpointForRegistration(ISymmetricEngine registrationServerEngine, DeployWizardEndpoint endpoint) {
        String engineName = endpoint.getEngineName();
        if (registrationServerEngine != null) {
            IRegistrationService registrationService = registrationServerEngine.getRegistrationService();
            if (!registrationService.isAutoRegistration()
                    && !registrationService.isRegistrationOpen(endpoint.getGroupId(), endpoint.getExternalId())) {
                Node node = new Node(endpoint.getEngineProperties(controller));
                node.setDeploymentType("professional");
                registrationService.openRegistration(node);
            }
        } else {
            log.warn("Could not open registration for the '" + engineName
                    + "' endpoint. If auto.registration=false, then registration must be opened on the '"
                    + endpoint.getRegistersWith() + "' endpoint.");
        }

        ISymmetricEngine engine = controller.getSymmetricEngine(engineName);
        if (engine != null) {
            IJob pullJob = engine.getJobManager().getJob("Pull");
            if (!pullJob.isStarted()) {
                pullJob.start();
            }
        } else {
            log.warn("Could not start the pull job for the '" + engineName
                    + "' endpoint. This may indicate that the installation failed.");
        }
    }
    
    /**
     * Each step adds its fraction times 100/totalStepCount. With 4 steps, config at 11 of 22
     * (12.5) plus one finished install (25) shows 38.
     */
    private void updateProgress() {
        float totalProgress = 0;
        float progressPerStep = 100F / totalStepCount;
        for (DeployWizardStep step : stepList) {
            totalProgress += step.getProgressPercentage() * progressPerStep;
        }
        deploymentDialog.updateProgress(Math.round(totalProgress), 100);
    }
    
    public List<ConfigCanvasEndpoint> getCanvasEndpointList() {
        return canvasEndpointList;
    }
    
    public List<ConfigCanvasEndpoint> getChangedCanvasEndpointList() {
        return changedCanvasEndpointList;
    }
    
    public List<DeployWizardEndpoint> getEndpointList() {
        return endpointList;
    }
    
    /**
     * Returns the first wizard endpoint with that group id, or null.
     */
    public DeployWizardEndpoint getEndpointByGroupId(String groupId) {
        for (DeployWizardEndpoint endpoint : endpointList) {
            if (endpoint.getGroupId().equals(groupId)) {
                return endpoint;
            }
        }
        return null;
    }
    
    public Map<String, Set<ConfigCanvasTable>> getMissingTableMap() {
        return missingTableMap;
    }
    
    public List<String> getDeployedTimeBasedGroupIdList() {
        return deployedTimeBasedGroupIdList;
    }
    
    public boolean isFirstDeployment() {
        return firstDeployment;
    }
    
    /**
     * True only when an import.sql was found on a first deployment.
     */
    public boolean importedConfigFromFile() {
        return importSqlFile != null;
    }

    public boolean skipConfigChangeScreen() {
        return skipConfigChangeScreen;
    }
    
    public boolean skipLicenseKeyScreen() {
        return skipLicenseKeyScreen;
    }

    public String getDefaultSyncUrl() {
        return defaultSyncUrl;
    }

    public String getRootRegistrationServerId() {
        return rootRegistrationServerId;
    }
    
    /**
     * Returns the live map; entries callers add here are what getTrigger reads during deploy.
     */
    public Map<ConfigCanvasTable, String> getTimeBasedMap() {
        return timeBasedMap;
    }

    public String getLicenseKeyText() {
        return licenseKeyText;
    }

    /**
     * deploy saves any non-null text as the license key on the root engine.
     */
    public void setLicenseKeyText(String licenseKeyText) {
        this.licenseKeyText = licenseKeyText;
    }
    
    public ConsoleUser getAdminUser() {
        return adminUser;
    }

    /**
     * A non-null admin user is saved during deploy. Its id is stamped on all saved rows and
     * events, and the password settings are saved with it.
     */
    public void setAdminUser(ConsoleUser adminUser) {
        this.adminUser = adminUser;
    }

    public int getMinimumPasswordLength() {
        return minimumPasswordLength;
    }

    /**
     * This and the other password settings are written only when an admin user is set.
     */
    public void setMinimumPasswordLength(int minimumPasswordLength) {
        this.minimumPasswordLength = minimumPasswordLength;
    }

    public int getProhibitedPreviousPasswordCount() {
        return prohibitedPreviousPasswordCount;
    }

    public void setProhibitedPreviousPasswordCount(int prohibitedPreviousPasswordCount) {
        this.prohibitedPreviousPasswordCount = prohibitedPreviousPasswordCount;
    }

    public boolean isPasswordRequiresSymbol() {
        return passwordRequiresSymbol;
    }

    public void setPasswordRequiresSymbol(boolean passwordRequiresSymbol) {
        this.passwordRequiresSymbol = passwordRequiresSymbol;
    }

    public boolean isPasswordRequiresAlphanumeric() {
        return passwordRequiresAlphanumeric;
    }

    public void setPasswordRequiresAlphanumeric(boolean passwordRequiresAlphanumeric) {
        this.passwordRequiresAlphanumeric = passwordRequiresAlphanumeric;
    }

    public boolean isPasswordRequiresMixedCase() {
        return passwordRequiresMixedCase;
    }

    public void setPasswordRequiresMixedCase(boolean passwordRequiresMixedCase) {
        this.passwordRequiresMixedCase = passwordRequiresMixedCase;
    }

    public boolean isPasswordProhibitsCommonWords() {
        return passwordProhibitsCommonWords;
    }

    public void setPasswordProhibitsCommonWords(boolean passwordProhibitsCommonWords) {
        this.passwordProhibitsCommonWords = passwordProhibitsCommonWords;
    }

    /**
     * Pairs a trigger with its owning node group for matching in getTrigger. A null group means
     * unowned until setNodeGroupIdIfNull claims it.
     */
    class DeployWizardTrigger {
        private Trigger trigger;
        private String nodeGroupId;

        public DeployWizardTrigger(Trigger trigger, String nodeGroupId) {
            this.trigger = trigger;
            this.nodeGroupId = nodeGroupId;
        }

        public Trigger getTrigger() {
            return trigger;
        }

        public String getNodeGroupId() {
            return nodeGroupId;
        }

        public void setNodeGroupId(String nodeGroupId) {
            this.nodeGroupId = nodeGroupId;
        }
    }
    
    /**
     * One unit of the overall bar, counting currentProgress toward totalProgress. Every change
     * redraws the whole bar through updateProgress.
     */
    class DeployWizardStep {
        private int currentProgress;
        /**
         * Starts at 1 so getProgressPercentage has a non-zero divisor before any total is set.
         */
        private int totalProgress = 1;
        /**
         * Steps default to required. Only the module step starts as not required, and it is not
         * listed or counted until marked required.
         */
        private boolean required = true;
        
        public int getCurrentProgress() {
            return currentProgress;
        }
        
        public void incrementCurrentProgress() {
            updateCurrentProgress(currentProgress + 1);
        }
        
        /**
         * Jumps straight to the total, covering any increments not made, as the configuration step
         * does at its end.
         */
        public void complete() {
            updateCurrentProgress(totalProgress);
        }
        
        public void updateCurrentProgress(int currentProgress) {
            this.currentProgress = currentProgress;
            updateProgress();
        }

        public int getTotalProgress() {
            return totalProgress;
        }

        public void setTotalProgress(int totalProgress) {
            this.totalProgress = totalProgress;
        }
        
        /**
         * Ranges from 0 to 1 while currentProgress stays within the total.
         */
        public float getProgressPercentage() {
            return (float) currentProgress / totalProgress;
        }

        public boolean isRequired() {
            return required;
        }

        public void setRequired(boolean required) {
            this.required = required;
        }
    }
}
