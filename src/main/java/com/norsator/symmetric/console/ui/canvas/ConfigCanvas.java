/*
 * Shows the replication configuration as a diagram with a sidebar beside it, and keeps the user's
 * edits until they are deployed or discarded. The constructor builds the toolbar, the diagram area
 * and a hidden sidebar, reads the saved endpoint positions and calls reset. reset fills the shared
 * context from the engine through loadFromEngine, refreshEndpoints works out each endpoint's state
 * and missing tables, and redrawDiagram rebuilds the SVG arrows, the boxes and the labels, then
 * rewrites the draft file. Sidebar steps are stacked in screenHistory; Next pushes the step the
 * current one returns and Previous pops. The selection fields are shared with the steps and
 * cleared only through closeSidebarAndClearSelection, which closeCurrentScreen reaches only after
 * the open step's onClose agrees.
 */
package com.norsator.symmetric.console.ui.canvas;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norsator.symmetric.console.license.LicenseKey;
import com.norsator.symmetric.console.model.AbstractSubsetRule;
import com.norsator.symmetric.console.model.ColumnRule;
import com.norsator.symmetric.console.model.LookupRule;
import com.norsator.symmetric.console.model.SubselectRule;
import com.norsator.symmetric.console.model.Violation;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.screen.ConfigScreen;
import com.norsator.symmetric.console.ui.wizard.deploy.DeployWizard;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Focusable;
import com.vaadin.flow.component.Html;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.shared.Tooltip;
import com.vaadin.flow.server.VaadinRequest;
import com.vaadin.flow.server.VaadinServletRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.Version;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.impl.TransformService.TransformTableNodeGroupLink;
import org.norsator.symmetric.util.PropertiesUtil;
import org.norsator.vaadin.ui.common.CommonUiUtils;

/**
 * The Configure tab's canvas. It draws the engine's node groups as endpoints and their group
 * links, with the number of tables each link replicates, and keeps the changes the user makes in
 * the sidebar (endpoints added, tables selected, transforms defined) until they are deployed with
 * the deploy wizard or discarded. Clicking an endpoint opens its definition, clicking a link opens
 * its tables; "Add Replication" walks through both endpoints, the tables and the transforms.
 */
public class ConfigCanvas extends UIVerticalLayout {

    private static final long serialVersionUID = 1L;

    /**
     * Box size in pixels; the placement grid, the clipping of arrows at box edges and the size of
     * the drawing area all derive from these two values.
     */
    private static final int ENDPOINT_WIDTH = 200;

    private static final int ENDPOINT_HEIGHT = 64;

    /**
     * Returned by getWindowWidth and getWindowHeight while no positive window size has been given.
     */
    private static final int DEFAULT_WINDOW_WIDTH = 1280;

    private static final int DEFAULT_WINDOW_HEIGHT = 800;

    private ConfigScreen configScreen;

    /**
     * The last size passed to the constructor or updateDivPositions; zero or less means the size
     * is unknown.
     */
    private int windowHeight;

    private int windowWidth;

    /**
     * Holds the endpoint list that every method here reads and changes. loadFromEngine calls
     * saveOriginalEndpoints on it after each read, and redrawDiagram treats a non-empty
     * getChangedEndpoints as work to deploy or discard.
     */
    private ConfigCanvasContext context = new ConfigCanvasContext();

    /**
     * Set by the first loadFromEngine; refresh reads the engine only while this is still false.
     */
    private boolean loaded;

    /**
     * Same rule as AbstractSidebarScreen, with the same privilege; it hides the toolbar buttons,
     * blocks deleteSelection and stops reset from starting a setup.
     */
    private boolean readOnly;

    /**
     * True while the first replication is being set up on an empty canvas. addReplication sets at
     * most one of this and addingNewReplication, and closeSidebarAndClearSelection clears both;
     * while either is set, clicks on boxes and labels are ignored and the progress stepper is
     * shown.
     */
    private boolean initialSetup;

    /**
     * True while a replication is being added to a canvas that already has endpoints.
     */
    private boolean addingNewReplication;

    /**
     * The endpoints the open sidebar steps work on; steps read and set them through the getters
     * and setters, and createEndpointBox draws both as selected.
     */
    private ConfigCanvasEndpoint firstEndpoint;

    private ConfigCanvasEndpoint secondEndpoint;

    /**
     * The endpoint opened by a click on its box; it is what Delete removes.
     */
    private ConfigCanvasEndpoint selectedEndpoint;

    /**
     * Always set together with selectedLink by selectLink, because deleteSelection needs the
     * source to remove the link from it.
     */
    private ConfigCanvasEndpoint selectedLinkSource;

    /**
     * Compared by identity in redrawDiagram to draw the selected arrow and label.
     */
    private ConfigCanvasLink selectedLink;

    /**
     * Links whose source endpoint lacks some of the tables they replicate, with how many.
     */
    private Map<ConfigCanvasLink, Integer> missingTableCountMap = new IdentityHashMap<>();

    /**
     * Cleared while a field registered through addListenersToToggleDeleteShortcut has focus, so
     * Delete typed in a field doesn't remove the selection.
     */
    private boolean deleteShortcutEnabled = true;

    /**
     * Where each endpoint stands, by guid (or by id once replacePositionGuidsWithIds has run).
     */
    private Map<String, Map<String, Integer>> positionMap = new LinkedHashMap<>();

    /**
     * The JSON last written to the draft file, or null when none is on record. writeDraftJsonFile
     * skips writing identical content and deletes the file only when this is set or the write is
     * forced.
     */
    private String lastDraftJson;

    /**
     * Positioned relative, so the absolutely placed SVG, boxes and labels inside it take their
     * left and top from this Div, and it scrolls when they reach past it.
     */
    private Div diagramDiv;

    private Button addReplicationButton;

    private Button deployButton;

    private Button discardButton;

    private Button deleteButton;

    private VerticalLayout sidebar;

    private HorizontalLayout sidebarHeader;

    private ProgressStepper progressStepper;

    private Button closeButton;

    private VerticalLayout sidebarContent;

    private HorizontalLayout sidebarFooter;

    private Button previousButton;

    private Button nextButton;

    private Div nextDiv;

    private Tooltip nextTooltip;

    /**
     * The steps opened since the sidebar was last opened, oldest first; the last one is the
     * current step.
     */
    private LinkedList<ISidebarScreen> screenHistory = new LinkedList<>();

    public ConfigCanvas(IUIController controller, ConfigScreen configScreen, int windowHeight, int windowWidth) {
        super(controller);
        this.configScreen = configScreen;
        this.windowHeight = windowHeight;
        this.windowWidth = windowWidth;
        // A null console user leaves the canvas editable.
        this.readOnly = controller.getConsoleUser() != null
                && !controller.getConsoleUser().hasPrivilegeWrite(AbstractSidebarScreen.WRITE_PRIVILEGE);
        addClassName("config-canvas");

        addReplicationButton = new Button(message("Add Replication"), new Icon(VaadinIcon.PLUS),
                event -> addReplication());
        deleteButton = new Button(message("Delete"), new Icon(VaadinIcon.TRASH), event -> deleteSelection());
        deleteButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        discardButton = new Button(message("Discard Changes"), event -> confirmDiscardChanges());
        discardButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        deployButton = new Button(message("Deploy"), new Icon(VaadinIcon.UPLOAD), event -> openDeployWizard());
        deployButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        HorizontalLayout toolbar = new HorizontalLayout();
        toolbar.setWidthFull();
        toolbar.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
        toolbar.getStyle().set("padding", "var(--lumo-space-s)");
        // With no config screen the toolbar has no navigation on its left.
        if (configScreen != null) {
            toolbar.add(configScreen.createNavigationLayout(true));
        }
        // The expanding empty Span pushes the four buttons to the right edge.
        toolbar.addAndExpand(new Span());
        toolbar.add(addReplicationButton, deleteButton, discardButton, deployButton);
        addReplicationButton.setVisible(!readOnly);
        deleteButton.setVisible(!readOnly);
        discardButton.setVisible(!readOnly);
        deployButton.setVisible(!readOnly);

        diagramDiv = new Div();
        diagramDiv.addClassName("config-canvas-diagram");
        diagramDiv.getStyle().set("position", "relative").set("overflow", "auto");
        diagramDiv.setSizeFull();

        VerticalLayout mainLayout = new VerticalLayout(toolbar);
        mainLayout.setPadding(false);
        mainLayout.setSpacing(false);
        mainLayout.setSizeFull();
        mainLayout.addAndExpand(diagramDiv);

        progressStepper = new ProgressStepper();
        // The close icon hands the decision to the current step, whose default closes the sidebar
        // and clears the selection.
        closeButton = new Button(new Icon(VaadinIcon.CLOSE_SMALL), event -> {
            ISidebarScreen screen = getCurrentScreen();
            if (screen != null) {
                screen.onCloseIconClick();
            }
        });
        closeButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE);
        sidebarHeader = new HorizontalLayout(progressStepper);
        sidebarHeader.setWidthFull();
        sidebarHeader.addAndExpand(new Span());
        sidebarHeader.add(closeButton);

        sidebarContent = new VerticalLayout();
        sidebarContent.setPadding(false);
        sidebarContent.getStyle().set("overflow", "auto");

        previousButton = new Button(message("Previous"), event -> lastScreen());
        // Next asks the current step for the step after it; a null answer leaves the sidebar on
        // the current step.
        nextButton = new Button(message("Next"), event -> {
            ISidebarScreen screen = getCurrentScreen();
            if (screen != null) {
                ISidebarScreen next = screen.next();
                if (next != null) {
                    nextScreen(next);
                }
            }
        });
        nextButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        // The tooltip is attached to the wrapping Div, not to the button; updateSidebarHeader and
        // setNextButtonTooltip change its text.
        nextDiv = new Div(nextButton);
        nextTooltip = Tooltip.forComponent(nextDiv);
        sidebarFooter = new HorizontalLayout();
        sidebarFooter.setWidthFull();
        sidebarFooter.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
        sidebarFooter.add(previousButton, nextDiv);

        sidebar = new VerticalLayout(sidebarHeader);
        sidebar.addClassName("config-canvas-sidebar");
        sidebar.setWidth("480px");
        sidebar.setHeightFull();
        sidebar.getStyle().set("border-left", "1px solid var(--lumo-contrast-20pct)");
        sidebar.addAndExpand(sidebarContent);
        sidebar.add(sidebarFooter);
        // Hidden until a step is opened; getCurrentScreen answers null while it is hidden,
        // whatever screenHistory holds.
        sidebar.setVisible(false);

        HorizontalLayout canvasLayout = new HorizontalLayout(mainLayout, sidebar);
        canvasLayout.setSizeFull();
        canvasLayout.setSpacing(false);
        canvasLayout.setFlexGrow(1, mainLayout);
        addAndExpand(canvasLayout);

        // The shortcut listens on this component only, and deleteShortcutEnabled is checked at
        // each key press.
        Shortcuts.addShortcutListener(this, () -> {
            if (deleteShortcutEnabled) {
                deleteSelection();
            }
        }, Key.DELETE).listenOn(this);

        // The positions must be read before reset, so loadFromEngine's placeEndpoint calls find
        // the saved positions instead of laying the endpoints out on the grid.
        readPositionJsonFile();
        reset(true, true, true);
    }

    /**
     * Reads the engine's configuration again when asked, drops the selection and the sidebar, and,
     * when the canvas then holds no endpoint and the user may edit it, starts the setup of the
     * first replication.
     */
    public void reset(boolean reload, boolean clearSelection, boolean startSetupIfEmpty) {
        // The sidebar is closed without a redraw, because refreshEndpoints and redrawDiagram
        // follow anyway.
        if (clearSelection) {
            closeSidebarAndClearSelection(false, false);
        }
        if (reload) {
            loadFromEngine();
        }
        refreshEndpoints();
        redrawDiagram();
        // confirmDiscardChanges passes false here, so discarding doesn't reopen the setup on an
        // emptied canvas.
        if (startSetupIfEmpty && context.getEndpointList().isEmpty() && !readOnly) {
            addReplication();
        }
    }

    /**
     * Reads the node groups, their links, the tables their triggers and routers replicate (with the
     * routers' subset rules) and their transforms from the engine. Groups without a node of their
     * own in this engine come from their node, or from a remote endpoint file in the engines
     * directory.
     */
    private void loadFromEngine() {
        // The list is cleared first; a failure part way through leaves the groups read before it,
        // and those are still placed and recorded as the original state.
        List<ConfigCanvasEndpoint> endpointList = context.getEndpointList();
        endpointList.clear();
        ISymmetricEngine engine = controller.getSymmetricEngine();
        // Without an engine the canvas stays empty, yet loaded is still set so refresh doesn't try
        // again.
        if (engine != null) {
            try {
                IConfigurationService configService = engine.getConfigurationService();
                String ownGroupId = engine.getParameterService().getNodeGroupId();
                List<Node> nodeList = engine.getNodeService().findAllNodes();
                Map<String, TypedProperties> remotePropertiesMap = readRemoteEndpointFiles();
                for (NodeGroup group : configService.getNodeGroups()) {
                    String groupId = group.getNodeGroupId();
                    ConfigCanvasEndpoint endpoint = new ConfigCanvasEndpoint();
                    // The engine's own group takes its details from the engine itself.
                    if (groupId.equals(ownGroupId)) {
                        endpoint.load(engine);
                    } else {
                        // The first node of the group in findAllNodes order supplies the details;
                        // a remote file is used only when no node exists.
                        Node groupNode = nodeList.stream().filter(n -> groupId.equals(n.getNodeGroupId())).findFirst()
                                .orElse(null);
                        if (groupNode != null) {
                            endpoint.load(groupNode);
                        } else if (remotePropertiesMap.containsKey(groupId)) {
                            endpoint.load(remotePropertiesMap.get(groupId));
                        } else {
                            // A group with neither a node nor a remote file is shown as deployed
                            // and remote.
                            endpoint.setRemote(true);
                            endpoint.setDeployed(true);
                        }
                    }
                    // The id is set after load, so the group id wins over any id load may have
                    // set.
                    endpoint.setId(groupId);
                    endpointList.add(endpoint);
                }

                // Each link is stored on its source under the target's guid; a second link between
                // the same pair, or a link to a group that wasn't read, adds nothing.
                for (NodeGroupLink groupLink : configService.getNodeGroupLinks(false)) {
                    ConfigCanvasEndpoint source = context.getEndpointById(groupLink.getSourceNodeGroupId());
                    ConfigCanvasEndpoint target = context.getEndpointById(groupLink.getTargetNodeGroupId());
                    if (source != null && target != null && source.getLink(target.getGuid()) == null) {
                        source.addLink(target.getGuid(), target.getId());
                    }
                }

                // Every table goes onto its link here, after the links exist, and before the
                // incoming counts below are copied from the links.
                for (TriggerRouter triggerRouter : engine.getTriggerRouterService().getTriggerRouters(false)) {
                    loadTriggerRouter(triggerRouter);
                }

                // Each target records, per source, the number of tables arriving from it, copied
                // from the source's link once all tables have been added.
                for (ConfigCanvasEndpoint source : endpointList) {
                    for (ConfigCanvasLink link : source.getLinkList()) {
                        ConfigCanvasEndpoint target = context.getEndpointByGuid(link.getTargetEndpointGuid());
                        if (target != null) {
                            target.setIncomingTableCountForLink(source.getGuid(), link.getOutgoingTableCount());
                        }
                    }
                }

                // Transforms without a group link, or on a link the canvas lacks, are skipped; the
                // target is marked as receiving transformed data only when addTransformIfInUse
                // returns true.
                for (TransformTableNodeGroupLink transform : engine.getTransformService().getTransformTables(true)) {
                    NodeGroupLink groupLink = transform.getNodeGroupLink();
                    if (groupLink == null) {
                        continue;
                    }
                    ConfigCanvasEndpoint source = context.getEndpointById(groupLink.getSourceNodeGroupId());
                    ConfigCanvasEndpoint target = context.getEndpointById(groupLink.getTargetNodeGroupId());
                    ConfigCanvasLink link = source != null && target != null ? source.getLink(target.getGuid()) : null;
                    if (link != null && link.addTransformIfInUse(transform, source.getDefaultCatalog(), source.getDefaultSchema())) {
                        target.setIncomingTransformedForLink(source.getGuid(), true);
                    }
                }
            } catch (RuntimeException e) {
                log.error("Failed to read the configuration for the canvas", e);
                CommonUiUtils.notify(message("Failed to read the configuration"), e.getMessage());
            }
        }
        for (ConfigCanvasEndpoint endpoint : endpointList) {
            placeEndpoint(endpoint);
        }
        // The snapshot is taken after placement, whether or not the read succeeded.
        context.saveOriginalEndpoints();
        loaded = true;
    }

    /**
     * Trigger routers without a trigger, a router or a group link, or whose groups aren't on the
     * canvas, are skipped.
     */
    private void loadTriggerRouter(TriggerRouter triggerRouter) {
        Trigger trigger = triggerRouter.getTrigger();
        Router router = triggerRouter.getRouter();
        if (trigger == null || router == null || router.getNodeGroupLink() == null) {
            return;
        }
        NodeGroupLink groupLink = router.getNodeGroupLink();
        ConfigCanvasEndpoint source = context.getEndpointById(groupLink.getSourceNodeGroupId());
        ConfigCanvasEndpoint target = context.getEndpointById(groupLink.getTargetNodeGroupId());
        if (source == null || target == null) {
            return;
        }
        // A table is identified by its source catalog, schema and name together with the router's
        // target catalog and schema.
        ConfigCanvasTable table = new ConfigCanvasTable(trigger.getSourceCatalogName(), trigger.getSourceSchemaName(),
                trigger.getSourceTableName(), router.getTargetCatalogName(), router.getTargetSchemaName());
        table.setTriggerId(trigger.getTriggerId());
        // Tables are added one at a time, under the trigger's channel and the router's target
        // catalog and schema.
        source.addTables(target, Collections.singleton(table), trigger.getChannelId(), null,
                router.getTargetCatalogName(), router.getTargetSchemaName(), router.isUseSourceCatalogSchema());

        // Rules are merged by name, which is the router id: two trigger routers on router "r1"
        // give one rule named "r1" whose table set holds both tables. The getLink call relies on
        // addTables above having put the link on the source.
        AbstractSubsetRule rule = createSubsetRule(router);
        if (rule != null) {
            ConfigCanvasLink link = source.getLink(target.getGuid());
            AbstractSubsetRule existingRule = link.getSubsetRule(rule.getName());
            if (existingRule == null) {
                link.getSubsetRuleList().add(rule);
                existingRule = rule;
            }
            existingRule.getTableSet().add(table);
        }
    }

    /**
     * The subset rule a router of type column ("COLUMN=value"), lookuptable or subselect stands
     * for, named after the router; null for other routers.
     */
    static AbstractSubsetRule createSubsetRule(Router router) {
        // The type match is case-sensitive, and a null type gives no rule. Column example: "
        // STORE_ID = 5 " is trimmed, split at its first "=" and trimmed again, giving column
        // "STORE_ID" representing "5"; "A=B=C" gives column "A" representing "B=C"; a column
        // expression without "=" gives null.
        String type = router.getRouterType();
        String expression = StringUtils.trimToEmpty(router.getRouterExpression());
        AbstractSubsetRule rule = null;
        if ("column".equals(type) && expression.contains("=")) {
            ColumnRule columnRule = new ColumnRule();
            columnRule.setColumnName(StringUtils.substringBefore(expression, "=").trim());
            columnRule.setRepresents(StringUtils.substringAfter(expression, "=").trim());
            rule = columnRule;
        } else if ("lookuptable".equals(type)) {
            LookupRule lookupRule = new LookupRule();
            // The expression is split on whitespace into KEY=value tokens, so "LOOKUP_TABLE=T
            // KEY_COLUMN=K" sets table "T" and lookup column "K". Unknown keys are ignored, and
            // spaces around an "=" break a pair into tokens that match no key.
            for (String part : expression.split("\\s+")) {
                String key = StringUtils.substringBefore(part, "=");
                String value = StringUtils.substringAfter(part, "=");
                if ("LOOKUP_TABLE".equals(key)) {
                    lookupRule.setLookupTableName(value);
                } else if ("KEY_COLUMN".equals(key)) {
                    lookupRule.setLookupColumnName(value);
                } else if ("LOOKUP_KEY_COLUMN".equals(key)) {
                    lookupRule.setReplicatedColumnName(value);
                } else if ("EXTERNAL_ID_COLUMN".equals(key)) {
                    lookupRule.setExternalIdColumnName(value);
                }
            }
            rule = lookupRule;
        } else if ("subselect".equals(type)) {
            SubselectRule subselectRule = new SubselectRule();
            // The subselect keeps the router expression as it is, untrimmed and possibly null.
            subselectRule.setSubselect(router.getRouterExpression());
            rule = subselectRule;
        }
        if (rule != null) {
            rule.setName(router.getRouterId());
        }
        return rule;
    }

    /**
     * The remote endpoints written by the deploy wizard, as "*.remote" files in the engines
     * directory, by their group id.
     */
    private Map<String, TypedProperties> readRemoteEndpointFiles() {
        Map<String, TypedProperties> remotePropertiesMap = new LinkedHashMap<>();
        // listFiles answers null when the directory is missing or can't be listed; the map is then
        // empty.
        File[] files = new File(PropertiesUtil.getEnginesDir()).listFiles((dir, name) -> name.endsWith(".remote"));
        if (files != null) {
            for (File file : files) {
                TypedProperties properties = new TypedProperties();
                try (InputStream in = new FileInputStream(file)) {
                    properties.load(in);
                    String groupId = properties.getProperty("group.id");
                    // Files without "group.id" are skipped; when two files name the same group,
                    // the one listed later replaces the earlier, in an order the file system
                    // decides.
                    if (groupId != null) {
                        remotePropertiesMap.put(groupId, properties);
                    }
                } catch (IOException e) {
                    log.warn("Could not read " + file, e);
                }
            }
        }
        return remotePropertiesMap;
    }

    /**
     * Puts the endpoint where it was last saved, or else in the next free cell of a grid.
     */
    private void placeEndpoint(ConfigCanvasEndpoint endpoint) {
        // The guid key is tried first, then the id, which is the key replacePositionGuidsWithIds
        // leaves behind after a deployment.
        Map<String, Integer> position = positionMap.get(endpoint.getGuid());
        if (position == null) {
            position = positionMap.get(endpoint.getId());
        }
        if (position != null) {
            endpoint.setX(position.get("x"));
            endpoint.setY(position.get("y"));
        } else {
            // Grid of four columns starting at 40,40, with cells 300 px wide (box 200 plus 100)
            // and 184 px high (box 64 plus 120). Index 5 gives x = 40 + 1 * 300 = 340 and y = 40 +
            // 1 * 184 = 224. A cell is taken when another endpoint's top-left corner lies less
            // than a box width and less than a box height away from it; the loop stops at the
            // first free cell.
            int index = 0;
            boolean taken = true;
            while (taken) {
                int x = 40 + (index % 4) * (ENDPOINT_WIDTH + 100);
                int y = 40 + (index / 4) * (ENDPOINT_HEIGHT + 120);
                taken = false;
                for (ConfigCanvasEndpoint other : context.getEndpointList()) {
                    if (other != endpoint && Math.abs(other.getX() - x) < ENDPOINT_WIDTH
                            && Math.abs(other.getY() - y) < ENDPOINT_HEIGHT) {
                        taken = true;
                        break;
                    }
                }
                if (!taken) {
                    endpoint.setX(x);
                    endpoint.setY(y);
                }
                index++;
            }
        }
        // The position is stored again under the guid in a fresh map, so the next lookup finds it
        // by guid before any id entry.
        Map<String, Integer> newPosition = new LinkedHashMap<>();
        newPosition.put("x", endpoint.getX());
        newPosition.put("y", endpoint.getY());
        positionMap.put(endpoint.getGuid(), newPosition);
    }

    /**
     * Redraws the canvas and the sidebar's buttons, reading the engine first if it was never read.
     */
    public void refresh() {
        // Later calls keep the edits held in the context and only redraw.
        if (!loaded) {
            loadFromEngine();
        }
        refreshEndpoints();
        redrawDiagram();
        // The header is updated only when a step is open, since updateSidebarHeader does nothing
        // otherwise.
        if (sidebar.isVisible()) {
            updateSidebarHeader();
        }
    }

    /**
     * Brings each endpoint's state mark up to date (deployed, connected or failing to connect) and
     * checks, where the endpoint's database can be reached, which of the tables its links replicate
     * are missing there.
     */
    public void refreshEndpoints() {
        // Rebuilt from scratch on every call, so a link whose tables are all present again loses
        // its mark.
        missingTableCountMap.clear();
        for (ConfigCanvasEndpoint endpoint : context.getEndpointList()) {
            // The icon's name is stored on the endpoint, where redrawDiagramIfStateChanged
            // compares it later.
            endpoint.setStateIconSrc(getStateIcon(endpoint).name());
            for (ConfigCanvasLink link : endpoint.getLinkList()) {
                try {
                    // Each link is checked on its own; a failure is logged and the other links are
                    // still checked.
                    int missingCount = endpoint.getMissingSourceTableSet(link.getTargetEndpointGuid(), true).size();
                    if (missingCount > 0) {
                        missingTableCountMap.put(link, missingCount);
                    }
                } catch (RuntimeException e) {
                    log.warn("Could not check the tables of " + endpoint.getId(), e);
                }
            }
        }
    }

    /**
     * The order matters: deployed wins over a failed connection, so a deployed endpoint whose
     * connection fails still shows CHECK_CIRCLE; WARNING needs an exception message together with
     * no successful connection.
     */
    private VaadinIcon getStateIcon(ConfigCanvasEndpoint endpoint) {
        if (endpoint.isDeployed()) {
            return VaadinIcon.CHECK_CIRCLE;
        } else if (endpoint.getExceptionMessage() != null && !endpoint.isConnectionSuccessful()) {
            return VaadinIcon.WARNING;
        } else if (endpoint.isConnectionSuccessful()) {
            return VaadinIcon.CONNECT;
        }
        return VaadinIcon.CIRCLE_THIN;
    }

    /**
     * The diagram is rebuilt only when the state icon would change, not on every check of an
     * endpoint.
     */
    public void redrawDiagramIfStateChanged(ConfigCanvasEndpoint endpoint) {
        if (!getStateIcon(endpoint).name().equals(endpoint.getStateIconSrc())) {
            refreshEndpoints();
            redrawDiagram();
        }
    }

    /**
     * Draws the endpoints as boxes and the links as arrows between them, each arrow with a label
     * telling how many tables it replicates. Also updates the toolbar and the draft file.
     */
    public void redrawDiagram() {
        // Every child is rebuilt on each call, so nothing drawn earlier survives.
        diagramDiv.removeAll();
        List<ConfigCanvasEndpoint> endpointList = context.getEndpointList();
        // The drawing area is at least half the window width (600 px while the width is unknown)
        // by 400 px, grown so each box plus a 40 px margin fits: a box at x = 900 makes it at
        // least 900 + 200 + 40 = 1140 px wide.
        int width = windowWidth > 0 ? windowWidth / 2 : 600;
        int height = 400;
        for (ConfigCanvasEndpoint endpoint : endpointList) {
            width = Math.max(width, endpoint.getX() + ENDPOINT_WIDTH + 40);
            height = Math.max(height, endpoint.getY() + ENDPOINT_HEIGHT + 40);
        }

        // pointer-events none lets clicks pass through the SVG to the boxes and labels; the marker
        // is the arrowhead put at the end of each line.
        StringBuilder svg = new StringBuilder();
        svg.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"").append(width).append("\" height=\"")
                .append(height).append("\" style=\"position:absolute;left:0;top:0;pointer-events:none;\">")
                .append("<defs><marker id=\"config-canvas-arrow\" viewBox=\"0 0 10 10\" refX=\"10\" refY=\"5\" ")
                .append("markerWidth=\"8\" markerHeight=\"8\" orient=\"auto-start-reverse\">")
                .append("<path d=\"M 0 0 L 10 5 L 0 10 z\" fill=\"var(--lumo-contrast-60pct)\"/></marker></defs>");
        List<Component> linkLabels = new ArrayList<>();
        for (ConfigCanvasEndpoint source : endpointList) {
            for (ConfigCanvasLink link : source.getLinkList()) {
                ConfigCanvasEndpoint target = context.getEndpointByGuid(link.getTargetEndpointGuid());
                // Links to an endpoint that isn't on the canvas, or to the source itself, aren't
                // drawn.
                if (target == null || target == source) {
                    continue;
                }
                double x1 = source.getX() + ENDPOINT_WIDTH / 2.0, y1 = source.getY() + ENDPOINT_HEIGHT / 2.0;
                double x2 = target.getX() + ENDPOINT_WIDTH / 2.0, y2 = target.getY() + ENDPOINT_HEIGHT / 2.0;
                double dx = x2 - x1, dy = y2 - y1;
                // At least 1, so the division below stays finite when two boxes share a centre.
                double length = Math.max(1, Math.sqrt(dx * dx + dy * dy));
                // Links in both directions are drawn side by side.
                double offsetX = -dy / length * 8, offsetY = dx / length * 8;
                // cut is the fraction of the centre-to-centre vector at which the line leaves the
                // box, 4 px past its edge, on whichever side it reaches first. With dx = 300 and
                // dy = 0, cut = 104 / 300, so the line starts 104 px right of the source centre
                // and ends 104 px left of the target centre. A zero dx or dy yields MAX_VALUE,
                // letting the other axis decide.
                double cut = Math.min(dx == 0 ? Double.MAX_VALUE : (ENDPOINT_WIDTH / 2.0 + 4) / Math.abs(dx),
                        dy == 0 ? Double.MAX_VALUE : (ENDPOINT_HEIGHT / 2.0 + 4) / Math.abs(dy));
                double sx = x1 + dx * cut + offsetX, sy = y1 + dy * cut + offsetY;
                double ex = x2 - dx * cut + offsetX, ey = y2 - dy * cut + offsetY;
                boolean selected = link == selectedLink;
                svg.append(String.format("<line x1=\"%.0f\" y1=\"%.0f\" x2=\"%.0f\" y2=\"%.0f\" stroke=\"%s\" "
                        + "stroke-width=\"%d\" marker-end=\"url(#config-canvas-arrow)\"/>", sx, sy, ex, ey,
                        selected ? "var(--lumo-primary-color)" : "var(--lumo-contrast-60pct)", selected ? 3 : 2));

                Integer missingCount = missingTableCountMap.get(link);
                // Three tables, transformed and two missing read "3 tables, transformed, 2
                // missing"; exactly one table uses the singular.
                Span label = new Span(message(link.getOutgoingTableCount() == 1 ? "%d table" : "%d tables",
                        link.getOutgoingTableCount()) + (link.isOutgoingTransformed() ? ", " + message("transformed") : "")
                        + (missingCount != null ? ", " + message("%d missing", missingCount) : ""));
                label.addClassNames("config-canvas-link", selected ? "selected" : "unselected");
                // The label sits at the midpoint of the drawn line, moved 40 px left and 10 px up
                // so it lies roughly over it.
                label.getStyle().set("position", "absolute").set("left", Math.round((sx + ex) / 2 - 40) + "px")
                        .set("top", Math.round((sy + ey) / 2 - 10) + "px").set("cursor", "pointer")
                        .set("font-size", "var(--lumo-font-size-xs)").set("padding", "0 4px")
                        .set("background", "var(--lumo-base-color)").set("border-radius", "4px")
                        .set("border", selected ? "1px solid var(--lumo-primary-color)" : "1px solid var(--lumo-contrast-20pct)");
                label.getElement().setAttribute("title", source.getId() + " \u2192 " + target.getId());
                // A label click selects its link; selectLink ignores it during a setup.
                label.addClickListener(event -> selectLink(source, link));
                linkLabels.add(label);
            }
        }
        svg.append("</svg>");
        // The SVG goes in first, then the boxes, then the labels, so without z-index the labels
        // paint over the boxes and the boxes over the arrows.
        diagramDiv.add(new Html(svg.toString()));

        for (ConfigCanvasEndpoint endpoint : endpointList) {
            diagramDiv.add(createEndpointBox(endpoint));
        }
        for (Component label : linkLabels) {
            diagramDiv.add(label);
        }
        if (endpointList.isEmpty()) {
            Span emptySpan = new Span(message("No endpoints are configured yet. Use \"Add Replication\" to define the first two."));
            emptySpan.addClassName("less-contrast");
            emptySpan.getStyle().set("position", "absolute").set("left", "40px").set("top", "40px");
            diagramDiv.add(emptySpan);
        }

        // Deploy needs changes and at least one endpoint; Delete needs an endpoint or a link
        // selected.
        boolean hasChanges = !context.getChangedEndpoints().isEmpty();
        deployButton.setEnabled(hasChanges && !endpointList.isEmpty());
        discardButton.setEnabled(hasChanges);
        deleteButton.setEnabled(selectedEndpoint != null || selectedLink != null);
        // Called on every redraw, so the draft file follows each change on the canvas.
        writeDraftJsonFile(hasChanges, false);
    }

    private Component createEndpointBox(ConfigCanvasEndpoint endpoint) {
        HorizontalLayout titleLayout = new HorizontalLayout();
        titleLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
        titleLayout.setSpacing(false);
        Icon typeIcon = new Icon(VaadinIcon.DATABASE);
        typeIcon.setSize("18px");
        typeIcon.getStyle().set("margin-right", "6px");
        Span idSpan = new Span(endpoint.getId());
        idSpan.getStyle().set("font-weight", "600").set("overflow", "hidden").set("text-overflow", "ellipsis");
        titleLayout.add(typeIcon, idSpan);

        VaadinIcon state = getStateIcon(endpoint);
        Icon stateIcon = new Icon(state);
        stateIcon.setSize("14px");
        stateIcon.getStyle().set("margin-right", "4px");
        String stateText;
        // A deployed endpoint reads deployed even when its connection fails, following
        // getStateIcon.
        if (endpoint.isDeployed()) {
            stateText = message(endpoint.isRemote() ? "Deployed (remote)" : "Deployed");
        } else if (state == VaadinIcon.WARNING) {
            stateText = message("Connection failed");
        } else {
            stateText = message("Not deployed");
        }
        String typeName = endpoint.getType() != null ? endpoint.getType().getName() + " \u00b7 " : "";
        Span stateSpan = new Span(stateIcon, new Span(typeName + stateText));
        stateSpan.addClassName("less-contrast");
        stateSpan.getStyle().set("font-size", "var(--lumo-font-size-xs)");

        Div box = new Div(titleLayout, stateSpan);
        box.addClassName("config-canvas-endpoint");
        // A box is drawn as selected when it is the clicked endpoint or one of the two endpoints
        // the open steps work on.
        boolean selected = endpoint.equals(selectedEndpoint) || endpoint.equals(firstEndpoint)
                || endpoint.equals(secondEndpoint);
        if (selected) {
            box.addClassName("selected");
        }
        box.getStyle().set("position", "absolute").set("left", endpoint.getX() + "px").set("top", endpoint.getY() + "px")
                .set("width", ENDPOINT_WIDTH + "px").set("height", ENDPOINT_HEIGHT + "px")
                .set("box-sizing", "border-box").set("padding", "8px").set("cursor", "pointer")
                .set("background", "var(--lumo-base-color)").set("border-radius", "var(--lumo-border-radius-m)")
                .set("border", selected ? "2px solid var(--lumo-primary-color)" : "1px solid var(--lumo-contrast-30pct)");
        // The error text becomes a tooltip only when the warning icon is shown.
        if (endpoint.getExceptionMessage() != null && state == VaadinIcon.WARNING) {
            box.getElement().setAttribute("title", endpoint.getExceptionMessage());
        }
        box.addClickListener(event -> selectEndpoint(endpoint));
        return box;
    }

    /**
     * Opens the endpoint's definition in the sidebar, unless a replication is being set up.
     */
    void selectEndpoint(ConfigCanvasEndpoint endpoint) {
        // Clicks are ignored during a setup, so the endpoints of the walk can't be swapped part
        // way through.
        if (initialSetup || addingNewReplication) {
            return;
        }
        // The open step is closed first and may hold things up; the selection changes only in the
        // callback, after the step agrees.
        closeCurrentScreen(() -> {
            selectedEndpoint = endpoint;
            selectedLink = null;
            selectedLinkSource = null;
            firstEndpoint = endpoint;
            secondEndpoint = null;
            openSidebar(new DefineEndpointScreen(controller, this, true));
            redrawDiagram();
        });
    }

    /**
     * Opens the tables of the link in the sidebar, unless a replication is being set up.
     */
    void selectLink(ConfigCanvasEndpoint source, ConfigCanvasLink link) {
        if (initialSetup || addingNewReplication) {
            return;
        }
        // The target is looked up before the step closes and may be null when the link points at
        // no endpoint.
        ConfigCanvasEndpoint target = context.getEndpointByGuid(link.getTargetEndpointGuid());
        closeCurrentScreen(() -> {
            selectedEndpoint = null;
            selectedLinkSource = source;
            selectedLink = link;
            firstEndpoint = source;
            secondEndpoint = target;
            openSidebar(new SelectTablesScreen(controller, this));
            redrawDiagram();
        });
    }

    /**
     * Starts the sidebar's walk through the two endpoints, the tables and the transforms of a new
     * replication. On an empty canvas the first endpoint is created right away.
     */
    void addReplication() {
        closeCurrentScreen(() -> {
            selectedEndpoint = null;
            selectedLink = null;
            selectedLinkSource = null;
            secondEndpoint = null;
            progressStepper.reset();
            // On an empty canvas the first endpoint is created and drawn at once; otherwise
            // firstEndpoint stays null for the step to choose or create.
            if (context.getEndpointList().isEmpty()) {
                initialSetup = true;
                addingNewReplication = false;
                firstEndpoint = addEndpoint();
            } else {
                initialSetup = false;
                addingNewReplication = true;
                firstEndpoint = null;
            }
            openSidebar(new DefineEndpointScreen(controller, this, true));
            redrawDiagram();
        });
    }

    /**
     * Asks the open sidebar step to close (it may ask the user first) and runs the action after.
     */
    private void closeCurrentScreen(Runnable action) {
        ISidebarScreen screen = getCurrentScreen();
        if (screen != null) {
            // The sidebar is closed without a redraw, since each action passed here redraws
            // itself. A step that never runs the callback keeps the action from running.
            screen.onClose(false, () -> {
                closeSidebarAndClearSelection(false, false);
                action.run();
            });
        } else {
            action.run();
        }
    }

    private void openSidebar(ISidebarScreen screen) {
        // Clearing the history keeps Previous from reaching steps opened for an earlier selection.
        screenHistory.clear();
        nextScreen(screen);
    }

    /**
     * Shows the step in the sidebar; Previous goes back to the step shown before.
     */
    public void nextScreen(ISidebarScreen screen) {
        if (screen == null) {
            return;
        }
        screenHistory.add(screen);
        showScreen(screen);
    }

    private void showScreen(ISidebarScreen screen) {
        sidebarContent.removeAll();
        // Every step must also be a Vaadin Component for this cast.
        sidebarContent.add((Component) screen);
        sidebar.setVisible(true);
        // The stepper knows indices 0, 1, 2 and 4 only; any other index leaves it as it was.
        progressStepper.setStepActive(screen.getProgressStepperIndex());
        updateSidebarHeader();
    }

    private void lastScreen() {
        ISidebarScreen screen = getCurrentScreen();
        // Needs a step to go back to and the current step's consent through last(), which is true
        // by default. The earlier step instance is shown again as it was left.
        if (screen != null && screenHistory.size() > 1 && screen.last()) {
            screenHistory.removeLast();
            showScreen(screenHistory.getLast());
        }
    }

    private ISidebarScreen getCurrentScreen() {
        return sidebar.isVisible() && !screenHistory.isEmpty() ? screenHistory.getLast() : null;
    }

    /**
     * Sets the sidebar's stepper, buttons, tooltips, help link and footer from the step shown.
     */
    public void updateSidebarHeader() {
        ISidebarScreen screen = getCurrentScreen();
        if (screen == null) {
            return;
        }
        // The stepper shows only during a setup, not when an endpoint or link was opened by a
        // click.
        progressStepper.setVisible(initialSetup || addingNewReplication);
        closeButton.setTooltipText(screen.getCloseIconTooltip());
        // Previous is hidden on the first step, whatever the step answers.
        previousButton.setVisible(screen.isPreviousVisible() && screenHistory.size() > 1);
        previousButton.setEnabled(screen.isPreviousEnabled());
        previousButton.setTooltipText(screen.getPreviousButtonTooltip());
        nextButton.setText(message(screen.isFinishVisible() ? "Finish" : "Next"));
        nextButton.setEnabled(screen.isNextEnabled());
        nextTooltip.setText(screen.getNextButtonTooltip());

        // The footer is rebuilt in this order: the help link or a spacer on the left, the step's
        // own components, then Previous and Next, which are added back because removeAll took them
        // off.
        sidebarFooter.removeAll();
        Anchor helpAnchor = screen.getDocAnchor() != null ? createHelpAnchor(screen.getDocAnchor()) : null;
        if (helpAnchor != null) {
            helpAnchor.getStyle().set("margin-right", "auto");
            sidebarFooter.add(helpAnchor);
        } else {
            sidebarFooter.addAndExpand(new Span());
        }
        screen.addComponentsToFooter(sidebarFooter);
        sidebarFooter.add(previousButton, nextDiv);
    }

    /**
     * Closes the sidebar, ends a replication set up, and clears the selection and the chosen
     * endpoints. The canvas is redrawn when asked.
     */
    public void closeSidebarAndClearSelection(boolean endpointDeleted, boolean redrawDiagram) {
        sidebar.setVisible(false);
        sidebarContent.removeAll();
        screenHistory.clear();
        initialSetup = false;
        addingNewReplication = false;
        firstEndpoint = null;
        secondEndpoint = null;
        selectedEndpoint = null;
        selectedLink = null;
        selectedLinkSource = null;
        // The Delete shortcut is turned back on here, whatever field turned it off.
        deleteShortcutEnabled = true;
        // Callers that redraw on their own pass false to avoid drawing twice.
        if (redrawDiagram) {
            refreshEndpoints();
            redrawDiagram();
        }
    }

    /**
     * Adds a new endpoint, not deployed and renamable, under a name no other endpoint has.
     */
    public ConfigCanvasEndpoint addEndpoint() {
        ConfigCanvasEndpoint endpoint = new ConfigCanvasEndpoint();
        // The name starts from the new endpoint's default id and gets a suffix counting from 2:
        // when "X" is taken the loop tries "X_2", then "X_3". The check ignores case and counts
        // the new endpoint too, as it isn't in the list yet.
        String id = endpoint.getId();
        int number = 2;
        while (isEndpointIdTaken(endpoint.getId(), null)) {
            endpoint.setId(id + "_" + number++);
        }
        endpoint.setNew(true);
        endpoint.setRenamable(true);
        context.getEndpointList().add(endpoint);
        // Placed on the free grid cell after joining the list; the caller redraws.
        placeEndpoint(endpoint);
        return endpoint;
    }

    /**
     * Takes the endpoint off the canvas with every link to it.
     */
    public void deleteEndpoint(String guid) {
        ConfigCanvasEndpoint endpoint = context.getEndpointByGuid(guid);
        if (endpoint != null) {
            context.getEndpointList().remove(endpoint);
            for (ConfigCanvasEndpoint other : context.getEndpointList()) {
                // Links from other endpoints to it go; its own outgoing links leave with it. No
                // redraw happens here.
                other.removeLink(guid);
            }
            positionMap.remove(guid);
            if (endpoint.equals(selectedEndpoint)) {
                selectedEndpoint = null;
            }
        }
    }

    /**
     * Deletes the selected endpoint or link, once the user agrees.
     */
    private void deleteSelection() {
        // Nothing is asked for when no endpoint or link is selected, or the user may not edit.
        if (readOnly || (selectedEndpoint == null && selectedLink == null)) {
            return;
        }
        ConfigCanvasEndpoint endpoint = selectedEndpoint;
        ConfigCanvasEndpoint source = selectedLinkSource;
        ConfigCanvasLink link = selectedLink;
        // In the link case selectedLinkSource is set, because selectLink always sets it along with
        // the link.
        String text = endpoint != null
                ? message("Remove the '%s' endpoint and its links from the canvas?", endpoint.getId())
                : message("Remove the link from '%s' to '%s' and its tables from the canvas?", source.getId(),
                        link.getTargetEndpointId());
        ConfirmDialog dialog = new ConfirmDialog(message("Delete"), text, message("Delete"), event -> {
            // The selection is captured in locals above because this call clears the fields before
            // the deletion uses them.
            closeSidebarAndClearSelection(endpoint != null, false);
            if (endpoint != null) {
                deleteEndpoint(endpoint.getGuid());
            } else {
                source.removeLink(link.getTargetEndpointGuid());
                ConfigCanvasEndpoint target = context.getEndpointByGuid(link.getTargetEndpointGuid());
                if (target != null) {
                    // The target's incoming counters are reset to match the removed link, as
                    // loadFromEngine would leave them.
                    target.setIncomingTableCountForLink(source.getGuid(), 0);
                    target.setIncomingTransformedForLink(source.getGuid(), false);
                }
            }
            refreshEndpoints();
            redrawDiagram();
        });
        dialog.setCancelable(true);
        dialog.open();
    }

    /**
     * Discarding reloads from the engine and clears the selection, without restarting the setup.
     */
    private void confirmDiscardChanges() {
        ConfirmDialog dialog = new ConfirmDialog(message("Discard Changes"),
                message("Discard every change made on the canvas since it was last deployed?"), message("Discard"),
                event -> reset(true, true, false));
        dialog.setCancelable(true);
        dialog.open();
    }

    private void openDeployWizard() {
        // The wizard opens only after the open step agrees to close, and never on an empty canvas.
        closeCurrentScreen(() -> {
            if (!context.getEndpointList().isEmpty()) {
                // The wizard checks the source tables again, so the marks of the last redraw go.
                context.getEndpointList().forEach(endpoint -> endpoint.setSourceTablesExist(null));
                DeployWizard wizard = new DeployWizard(controller, this);
                wizard.nextScreen();
                wizard.open();
            }
        });
    }

    /**
     * Whether the display name is used by an endpoint other than the one being defined as the
     * first (or second) endpoint. Case is ignored.
     */
    public boolean doesEndpointIdExist(String endpointId, boolean isFirst) {
        // The endpoint being defined is left out, so keeping its current name doesn't count as a
        // clash.
        return isEndpointIdTaken(endpointId, isFirst ? firstEndpoint : secondEndpoint);
    }

    /**
     * A null ownEndpoint leaves no endpoint out, which is how addEndpoint checks a brand-new name.
     */
    private boolean isEndpointIdTaken(String endpointId, ConfigCanvasEndpoint ownEndpoint) {
        for (ConfigCanvasEndpoint endpoint : context.getEndpointList()) {
            if (endpoint != ownEndpoint && StringUtils.equalsIgnoreCase(endpoint.getId(), endpointId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The endpoint was renamed: the links to it take the new name.
     */
    public void endpointIdUpdated(String guid, String endpointId, boolean fromClient) {
        // Links are found by the renamed endpoint's guid, so renaming it doesn't break them.
        for (ConfigCanvasEndpoint endpoint : context.getEndpointList()) {
            ConfigCanvasLink link = endpoint.getLink(guid);
            if (link != null) {
                link.setTargetEndpointId(endpointId);
            }
        }
        // When the change doesn't come from the client the caller redraws.
        if (fromClient) {
            redrawDiagram();
        }
    }

    /**
     * Asks the open sidebar step whether it may close, as when leaving the canvas. Returns true
     * when nothing is open; otherwise the step runs the callback once it agrees.
     */
    public boolean confirmExit(Runnable callback) {
        ISidebarScreen screen = getCurrentScreen();
        if (screen == null) {
            return true;
        }
        screen.onClose(false, () -> {
            closeSidebarAndClearSelection(false, true);
            if (callback != null) {
                callback.run();
            }
        });
        // False means the caller must wait: its callback runs only once the step agrees to close.
        return false;
    }

    /**
     * The Delete key deletes the selection unless a field or dialog has the keys.
     */
    public void toggleDeleteShortcut(boolean enabled) {
        deleteShortcutEnabled = enabled;
    }

    /**
     * Focus in the field turns the Delete shortcut off and leaving the field turns it back on.
     */
    public <T extends Component & Focusable<T>> void addListenersToToggleDeleteShortcut(T field) {
        field.addFocusListener(event -> toggleDeleteShortcut(false));
        field.addBlurListener(event -> toggleDeleteShortcut(true));
    }

    /**
     * Clearing the endpoint with null leaves any link selection as it was.
     */
    public void setSelectedEndpoint(ConfigCanvasEndpoint endpoint, boolean redraw) {
        selectedEndpoint = endpoint;
        if (endpoint != null) {
            selectedLink = null;
            selectedLinkSource = null;
        }
        if (redraw) {
            redrawDiagram();
        }
    }

    /**
     * Only the size is recorded and a transform step told about it; nothing is redrawn here.
     */
    public void updateDivPositions(int windowHeight, int windowWidth) {
        this.windowHeight = windowHeight;
        this.windowWidth = windowWidth;
        ISidebarScreen screen = getCurrentScreen();
        if (screen instanceof TransformDataScreen) {
            ((TransformDataScreen) screen).updateDivPosition(windowHeight, windowWidth);
        }
    }

    public int getWindowHeight() {
        return windowHeight > 0 ? windowHeight : DEFAULT_WINDOW_HEIGHT;
    }

    public int getWindowWidth() {
        return windowWidth > 0 ? windowWidth : DEFAULT_WINDOW_WIDTH;
    }

    /**
     * A violation of the licence (the installed one, or the given key) that deploying the canvas
     * would cause: the nodes and groups to add when asked, the tables on the canvas that the
     * engine doesn't replicate yet when asked, and the rows replicated when asked. Null when there
     * is none.
     */
    public VerticalLayout getLicenseViolationLayout(int nodesToAdd, Collection<String> groupIdsToAdd,
            boolean checkNodesAndGroups, boolean checkTables, boolean checkRows, LicenseKey key) {
        // The groups counted are the ones given plus, when asked, every endpoint that has links
        // and each target of those links; endpoints without links aren't counted.
        Set<String> groupIds = new HashSet<>();
        if (groupIdsToAdd != null) {
            groupIds.addAll(groupIdsToAdd);
        }
        if (checkNodesAndGroups) {
            for (ConfigCanvasEndpoint endpoint : context.getEndpointList()) {
                if (!endpoint.getLinkList().isEmpty()) {
                    groupIds.add(endpoint.getId());
                    for (ConfigCanvasLink link : endpoint.getLinkList()) {
                        groupIds.add(link.getTargetEndpointId());
                    }
                }
            }
        }
        int tablesToAdd = 0;
        if (checkTables) {
            // Case-insensitive, so "Orders" and "ORDERS" count as one table.
            Set<String> tableNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            tableNames.addAll(context.getAllTableNames());
            ISymmetricEngine engine = controller.getSymmetricEngine();
            if (engine != null) {
                Set<String> licensedTables = new HashSet<>();
                // Names that countTables gathers from the engine's trigger routers are removed,
                // leaving only tables the engine doesn't replicate yet.
                MainWindow.countTables(licensedTables, engine.getTriggerRouterService().getTriggerRouters(false));
                tableNames.removeAll(licensedTables);
            }
            tablesToAdd = tableNames.size();
        }
        List<Violation> violationList = new ArrayList<>();
        // Nodes to add count only when nodes and groups are checked.
        controller.checkLicenseViolations(checkNodesAndGroups ? nodesToAdd : 0, tablesToAdd, groupIds, violationList, key);
        VerticalLayout layout = null;
        for (Violation violation : violationList) {
            String type = violation.getType();
            // Nodes and Groups violations follow checkNodesAndGroups, Tables follows checkTables,
            // and any other type follows checkRows.
            boolean wanted = ("Nodes".equals(type) || "Groups".equals(type)) ? checkNodesAndGroups
                    : "Tables".equals(type) ? checkTables : checkRows;
            if (wanted) {
                // The layout is created only on the first wanted violation, so the method answers
                // null when there is none.
                if (layout == null) {
                    layout = new VerticalLayout();
                    layout.setPadding(false);
                    layout.setSpacing(false);
                    layout.addClassName("license-violation");
                }
                Icon icon = new Icon(VaadinIcon.WARNING);
                icon.setSize("16px");
                icon.getStyle().set("color", "var(--lumo-error-color)").set("margin-right", "6px");
                HorizontalLayout row = new HorizontalLayout(icon, new Span(violation.getMessage().trim()));
                row.setSpacing(false);
                layout.add(row);
            }
        }
        return layout;
    }

    public Anchor createHelpAnchor(String docAnchor) {
        String url = StringUtils.defaultString(controller.getUrlPath());
        // The help base is the URL path up to "/app": "/console/app/config" gives "/console";
        // without "/app" the base is empty.
        int appIndex = url.indexOf("/app");
        String docUrl = appIndex >= 0 ? url.substring(0, appIndex) : "";
        String anchor = StringUtils.defaultString(docAnchor);
        // Without bundled help the hosted documentation of this version is linked.
        if (!UiUtils.hasHelpHtml()) {
            docUrl = "https://downloads.norsator.com/symmetricds/";
            // "/doc/" gains the version, so with version 3.14 "/doc/x.html" becomes
            // "/doc/3.14/x.html".
            anchor = anchor.replace("/doc/", "/doc/" + Version.getMajorVersion() + "." + Version.getMinorVersion() + "/");
        }
        Anchor helpAnchor = new Anchor(docUrl + anchor, message("More Help"));
        Icon icon = new Icon(VaadinIcon.QUESTION_CIRCLE);
        icon.setSize("16px");
        icon.getStyle().set("margin-right", "5px");
        // The icon goes in as the first child, before the link text.
        helpAnchor.getElement().insertChild(0, icon.getElement());
        helpAnchor.setTarget("_blank");
        return helpAnchor;
    }

    /**
     * The page's address as this request reached the server, which the deploy wizard bases the
     * new nodes' sync URL on.
     */
    public URL getUrl() {
        // Null outside a servlet request, or when the request URL can't be parsed.
        VaadinRequest request = VaadinRequest.getCurrent();
        if (request instanceof VaadinServletRequest) {
            try {
                return new URL(((VaadinServletRequest) request).getRequestURL().toString());
            } catch (MalformedURLException e) {
                log.warn("Could not read the request URL", e);
            }
        }
        return null;
    }

    public ConfigCanvasContext getContext() {
        return context;
    }

    public List<ConfigCanvasEndpoint> getEndpointList() {
        return context.getEndpointList();
    }

    public List<ConfigCanvasEndpoint> getChangedEndpoints() {
        return context.getChangedEndpoints();
    }

    public ConfigCanvasEndpoint getFirstEndpoint() {
        return firstEndpoint;
    }

    public void setFirstEndpoint(ConfigCanvasEndpoint firstEndpoint) {
        this.firstEndpoint = firstEndpoint;
    }

    public ConfigCanvasEndpoint getSecondEndpoint() {
        return secondEndpoint;
    }

    public void setSecondEndpoint(ConfigCanvasEndpoint secondEndpoint) {
        this.secondEndpoint = secondEndpoint;
    }

    public boolean isInitialSetup() {
        return initialSetup;
    }

    public boolean isAddingNewReplication() {
        return addingNewReplication;
    }

    public ProgressStepper getProgressStepper() {
        return progressStepper;
    }

    public Button getNextButton() {
        return nextButton;
    }

    public void setNextButtonTooltip(String tooltip) {
        nextTooltip.setText(tooltip);
    }

    /**
     * Files go to the engine's staging directory, or to the system temp directory when there is no
     * engine.
     */
    private File getFileDirectory(ISymmetricEngine engine) {
        return engine != null ? engine.getStagingManager().getStagingDirectory()
                : new File(System.getProperty("java.io.tmpdir"));
    }

    private String getUserId() {
        // Used in the file names; without a console user the files are named for "no_user".
        return controller.getConsoleUser() != null ? controller.getConsoleUser().getUserId() : "no_user";
    }

    /**
     * After a deployment the new endpoints are known by their ids, so their positions are kept
     * under the ids.
     */
    public void replacePositionGuidsWithIds() {
        // Only entries still keyed by guid move; an endpoint placed by id keeps that entry.
        for (ConfigCanvasEndpoint endpoint : context.getEndpointList()) {
            Map<String, Integer> position = positionMap.remove(endpoint.getGuid());
            if (position != null) {
                positionMap.put(endpoint.getId(), position);
            }
        }
    }

    public void savePositionJsonFile(String consoleUserId, ISymmetricEngine engine) {
        // One file per console user, in the directory readPositionJsonFile reads; the user id and
        // engine come from the caller.
        File file = new File(getFileDirectory(engine), "configure-canvas-position-" + consoleUserId + ".json");
        try {
            FileUtils.writeStringToFile(file, new ObjectMapper().writeValueAsString(positionMap), "UTF-8");
        } catch (IOException e) {
            log.warn("Could not save the canvas positions to " + file, e);
        }
    }

    private void readPositionJsonFile() {
        File file = new File(getFileDirectory(controller.getSymmetricEngine()),
                "configure-canvas-position-" + getUserId() + ".json");
        if (file.exists()) {
            try {
                // The whole map is replaced; a failed read leaves the empty map and the endpoints
                // go on the grid.
                positionMap = new ObjectMapper().readValue(file, new TypeReference<LinkedHashMap<String, Map<String, Integer>>>() {
                });
            } catch (IOException e) {
                log.warn("Could not read the canvas positions from " + file, e);
            }
        }
    }

    /**
     * Writes the draft of the canvas (its endpoints, where they stand and their links) again.
     */
    public void forceRefreshJsonFile() {
        writeDraftJsonFile(!context.getChangedEndpoints().isEmpty(), true);
    }

    /**
     * The draft file tells that the canvas holds changes not deployed yet; without an engine it
     * keeps the console on the canvas. It is removed once nothing is left to deploy.
     */
    private void writeDraftJsonFile(boolean hasChanges, boolean force) {
        File file = new File(getFileDirectory(controller.getSymmetricEngine()), "configure-canvas-" + getUserId() + ".json");
        if (!hasChanges) {
            // Nothing is deleted unless this canvas has written a draft or the call is forced, so
            // redraws without changes don't touch the disk.
            if (lastDraftJson != null || force) {
                FileUtils.deleteQuietly(file);
                lastDraftJson = null;
            }
            return;
        }
        // Each endpoint is written with its guid, id, position and deployed flag, and each link
        // with its target and table count.
        List<Map<String, Object>> draft = new ArrayList<>();
        for (ConfigCanvasEndpoint endpoint : context.getEndpointList()) {
            Map<String, Object> endpointMap = new LinkedHashMap<>();
            endpointMap.put("guid", endpoint.getGuid());
            endpointMap.put("id", endpoint.getId());
            endpointMap.put("x", endpoint.getX());
            endpointMap.put("y", endpoint.getY());
            endpointMap.put("deployed", endpoint.isDeployed());
            List<Map<String, Object>> links = new ArrayList<>();
            for (ConfigCanvasLink link : endpoint.getLinkList()) {
                Map<String, Object> linkMap = new LinkedHashMap<>();
                linkMap.put("targetEndpointGuid", link.getTargetEndpointGuid());
                linkMap.put("targetEndpointId", link.getTargetEndpointId());
                linkMap.put("outgoingTableCount", link.getOutgoingTableCount());
                links.add(linkMap);
            }
            endpointMap.put("linkList", links);
            draft.add(endpointMap);
        }
        try {
            String json = new ObjectMapper().writeValueAsString(draft);
            // The file is written only when the JSON differs from the last write or the call is
            // forced.
            if (force || !json.equals(lastDraftJson)) {
                FileUtils.writeStringToFile(file, json, "UTF-8");
                lastDraftJson = json;
            }
        } catch (IOException e) {
            log.warn("Could not save the canvas draft to " + file, e);
        }
    }

    /**
     * A trigger id for a table: its prefix, catalog, schema and name, each when given, joined
     * with underscores.
     */
    public static String buildTriggerId(String prefix, String catalog, String schema, String tableName) {
        // Blank parts are dropped and the rest trimmed: (null, "", "dbo", " orders ") gives
        // "dbo_orders", and all blank parts give "".
        List<String> parts = new ArrayList<>();
        for (String part : new String[] { prefix, catalog, schema, tableName }) {
            if (StringUtils.isNotBlank(part)) {
                parts.add(part.trim());
            }
        }
        return StringUtils.join(parts, "_");
    }

    public static HorizontalLayout createInfoLayout(String message) {
        Icon icon = new Icon(VaadinIcon.INFO_CIRCLE);
        icon.setSize("16px");
        // The minimum width keeps the icon from shrinking when the message wraps.
        icon.getStyle().set("color", "var(--lumo-primary-color)").set("min-width", "16px").set("margin-right", "8px");
        Span span = new Span(message);
        HorizontalLayout layout = new HorizontalLayout(icon, span);
        layout.setSpacing(false);
        layout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
        layout.addClassName("info-layout");
        return layout;
    }

    /**
     * The steps of setting up a replication, shown over the sidebar: the two endpoints (named
     * after them once chosen), the tables and the transforms. A step is complete, the active one,
     * or inactive when it can't be reached yet.
     */
    public class ProgressStepper extends HorizontalLayout {

        private static final long serialVersionUID = 1L;

        /**
         * Keyed by the steps' progress indices 0, 1, 2 and 4; with no 3, any call for index 3 does
         * nothing.
         */
        private Map<Integer, Span> stepMap = new LinkedHashMap<>();

        /**
         * The names reset restores and setStepName falls back to.
         */
        private Map<Integer, String> defaultNames = new LinkedHashMap<>();

        public ProgressStepper() {
            setSpacing(false);
            addClassName("progress-stepper");
            defaultNames.put(0, message("First Endpoint"));
            defaultNames.put(1, message("Second Endpoint"));
            defaultNames.put(2, message("Select Tables"));
            defaultNames.put(4, message("Transform Data"));
            for (Map.Entry<Integer, String> entry : defaultNames.entrySet()) {
                Span step = new Span(entry.getValue());
                step.addClassName("progress-step");
                step.getStyle().set("font-size", "var(--lumo-font-size-xs)").set("padding", "2px 8px")
                        .set("border-bottom", "2px solid var(--lumo-contrast-20pct)");
                stepMap.put(entry.getKey(), step);
                add(step);
            }
        }

        /**
         * addReplication calls this so a new setup starts with the default names and no step
         * marked.
         */
        void reset() {
            for (Map.Entry<Integer, Span> entry : stepMap.entrySet()) {
                entry.getValue().setText(defaultNames.get(entry.getKey()));
                entry.getValue().removeClassNames("complete", "active", "inactive");
                entry.getValue().getStyle().set("border-bottom-color", "var(--lumo-contrast-20pct)");
            }
        }

        public void setStepName(int index, String name) {
            Span step = stepMap.get(index);
            if (step != null) {
                // A blank name restores the step's default name.
                step.setText(StringUtils.defaultIfBlank(name, defaultNames.get(index)));
            }
        }

        public void setStepComplete(int index) {
            Span step = stepMap.get(index);
            if (step != null) {
                step.removeClassNames("active", "inactive");
                step.addClassName("complete");
                // Each state has its own border colour: success for complete, faint contrast for
                // inactive, primary for active.
                step.getStyle().set("border-bottom-color", "var(--lumo-success-color)");
            }
        }

        public void setStepInactive(int index) {
            Span step = stepMap.get(index);
            if (step != null) {
                step.removeClassNames("active", "complete");
                step.addClassName("inactive");
                step.getStyle().set("border-bottom-color", "var(--lumo-contrast-10pct)");
            }
        }

        void setStepActive(int index) {
            Span step = stepMap.get(index);
            if (step != null) {
                step.removeClassNames("inactive", "complete");
                step.addClassName("active");
                step.getStyle().set("border-bottom-color", "var(--lumo-primary-color)");
            }
        }

    }

}
