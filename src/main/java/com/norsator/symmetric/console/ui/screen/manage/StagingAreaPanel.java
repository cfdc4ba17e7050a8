/*
 * Shows the engine's staging area as a lazily expanded tree grid and lets a console user inspect,
 * download, edit, remove or clear staged resources and run the Stage Management job. init builds
 * the controls once. Each refresh asks the staging manager for its resource paths and splits them
 * into a hierarchy of folder and resource nodes with toTreeNodes. createStagingTree and filter
 * then copy only the top level plus placeholders into stagingTree, and record in filteredNodes
 * every node that survives the text filter. The expand and collapse listeners swap placeholders
 * for real children on demand, and refreshGrid rebinds the grid to stagingTree while restoring the
 * selection and the nodes kept in expandedNodes. Read privileges decide which buttons appear,
 * write privileges decide which can be enabled, and each change made through the panel is recorded
 * as a console event.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.Icons;
import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.common.UIDialog;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.stage.EnhancedStagedResource;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.treegrid.CollapseEvent;
import com.vaadin.flow.component.treegrid.ExpandEvent;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.data.provider.hierarchy.TreeData;
import com.vaadin.flow.data.provider.hierarchy.TreeDataProvider;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.server.streams.DownloadHandler;
import com.vaadin.flow.server.streams.DownloadResponse;
import com.vaadin.flow.server.streams.InputStreamDownloadCallback;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.norsator.symmetric.io.stage.StagingManager;
import org.norsator.symmetric.job.IJob;
import org.norsator.symmetric.job.IJobManager;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;

/**
 * The grid and most fields are built in init, so onRefresh depends on init having run first; it
 * uses stagingGrid, expandedNodes and jobNotification.
 */
public class StagingAreaPanel extends UIVerticalLayout implements IView, ITitled {

    private static final long serialVersionUID = 1L;

    HorizontalLayout jobNotification;
    
    HorizontalLayout buttonLayout;
    
    TreeGrid<TreeNode> stagingGrid;
    
    /**
     * Backing data for the grid. It holds top-level nodes, children of expanded nodes and
     * placeholder children, not the full hierarchy that toTreeNodes builds.
     */
    TreeData<TreeNode> stagingTree = new TreeData<>();
    
    /**
     * Nodes allowed into stagingTree when their parent is expanded: matches, all their
     * descendants, and below the top level any node on the way to a match. It is replaced on each
     * onRefresh.
     */
    Set<TreeNode> filteredNodes;
    
    /**
     * Nodes the user has expanded, in expansion order; refreshGrid expands them again after
     * installing a new data provider.
     */
    Set<TreeNode> expandedNodes;
    
    Button downloadButton;
    
    Button editButton;
    
    Button removeButton;
    
    /**
     * Current filter text, set by the filter field's listener and read by filter.
     */
    String filterValue = "";
    
    /**
     * Anchor that wraps downloadButton. rebuildFileDownloader replaces it on each eligible
     * selection, so its download handler is bound to the selected node.
     */
    Anchor fileDownloader;

    /**
     * Passes null as the second base argument, together with the explanatory text about the
     * staging parameters; all components are created later in init.
     */
    public StagingAreaPanel(final IUIController controller) {
        super(controller, null,
                "The staging area is where data is extracted to (outgoing) and where data is transported to (incoming) when stream.to.file.enabled is enabled.  "
                + "stream.to.file.threshold.bytes controls the size the payload must be before it will be flushed to the file system.");
    }

    @Override
    public void init() {
        // The null check lets init run more than once while building components and listeners only
        // on the first call.
        if (stagingGrid == null) {
            String directory = controller.getSymmetricEngine().getParameterService().getString("staging.dir");
            // The directory is only shown in a label; when staging.dir is empty, the JVM temp
            // directory is shown instead.
            if (StringUtils.isEmpty(directory)) {
                directory = System.getProperty("java.io.tmpdir");
            }
            
            Span directorySpan = new Span(controller.getMessage("Staging directory: %s", directory));
            content.add(directorySpan);
            
            // Banner that stays hidden until onRefresh finds no recorded execution of the job. Its
            // Run Now button is added only for users with write access to Run Jobs.
            jobNotification = new HorizontalLayout();
            Span jobSpan = new Span(controller.getMessage("The Stage Management job has not run."));
            jobNotification.add(jobSpan);
            jobNotification.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, jobSpan);
            ConsoleUser user = controller.getConsoleUser();
            if (user.hasPrivilegeWrite("Run Jobs")) {
                Button runButton = new Button(controller.getMessage("Run Now"));
                runButton.addClickListener((ClickEvent<Button> event) -> {
                    String jobName = "Stage Management";
                    IJobManager jobManager = controller.getSymmetricEngine().getJobManager();
                    IJob job = jobManager.getJob(jobName);
                    // This check gives immediate feedback, and Worker repeats it when it runs,
                    // because the job can start in between.
                    if (! job.isRunning()) {
                        new InProgressDialog<Boolean>(String.format("Running %s...", jobName),
                                new Worker(jobName), controller.getBackgroundRefresherService()).show();
                        // The console event is recorded as soon as the dialog opens, before the
                        // job is known to have run.
                        String nodeId = controller.getSymmetricEngine().getNodeId();
                        controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Run Job Now", nodeId,
                                nodeId, null, jobName));
                    } else {
                        notification("Cannot invoke the job.  It is already running.");
                    }
                });
                jobNotification.add(runButton);
            }
            jobNotification.setVisible(false);
            content.add(jobNotification);
            
            buttonLayout = new HorizontalLayout();
            buttonLayout.setSpacing(true);
            Button refreshButton = UiUtils.createIconButton(Icons.REFRESH);
            refreshButton.addClickListener((ClickEvent<Button> event) -> {
                onRefresh();
            });
            buttonLayout.add(refreshButton);
            
            String role = user.getRole();
            // Read privilege makes the button present; without write privilege it is shown
            // disabled, with a tooltip naming the role. The Test Staging button follows the same
            // pattern.
            if (user.hasPrivilegeRead("Clear Staging")) {
                Button clearStagingButton = new Button("Clear Staging");
                clearStagingButton.addClickListener((ClickEvent<Button> event) -> {
                    new ConfirmDialog(
                        controller.getMessage("Confirm"),
                        "All staged resources that are not currently being written to will be removed.  Are you sure you want to do this?",
                        controller.getMessage("Ok"),
                        (ConfirmDialog.ConfirmEvent e) -> { 
                            IStagingManager stagingManager = controller.getSymmetricEngine().getStagingManager();
                            // The returned count is passed through formatFileSize for both the
                            // console event and the notification, so it is reported as a size.
                            long count = stagingManager.clean(0);
                            String nodeId = controller.getSymmetricEngine().getNodeId();
                            controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Clear staging", nodeId,
                                    nodeId, null, controller.getMessage("Size of space cleared: %s", UiUtils.formatFileSize(count))));
                            // Refreshing before notifying means the grid no longer lists the
                            // resources that were removed.
                            onRefresh();
                            notification("Size of space cleared: %s", UiUtils.formatFileSize(count));
                        },
                        controller.getMessage("Cancel"),
                        (ConfirmDialog.CancelEvent e) -> { 
                        }).open();
                });
                buttonLayout.add(clearStagingButton);
                if (! user.hasPrivilegeWrite("Clear Staging")) {
                    clearStagingButton.setEnabled(false);
                    clearStagingButton.getElement().setAttribute("title", controller.getMessage("Your role '%s' does not have the privileges needed for this action.", role));
                }
            }
            
            if (user.hasPrivilegeRead("Test Staging")) {
                Button testStagingButton = new Button("Test Staging");
                testStagingButton.addClickListener((ClickEvent<Button> event) -> {
                    new StagingTestDialog(controller).open();
                });
                buttonLayout.add(testStagingButton);
                if (! user.hasPrivilegeWrite("Test Staging")) {
                    testStagingButton.setEnabled(false);
                    testStagingButton.getElement().setAttribute("title", controller.getMessage("Your role '%s' does not have the privileges needed for this action.", role));
                }
            }
            
            boolean downloadButtonVisible = user.hasPrivilegeRead("Download Staging Files");
            boolean editButtonVisible = user.hasPrivilegeRead("Edit Staging Files");
            boolean removeButtonVisible = user.hasPrivilegeRead("Remove Staging Files");
            // The separator and the selection listener exist only when at least one of the three
            // file buttons is visible.
            boolean rightButtonGroupVisible = downloadButtonVisible || editButtonVisible || removeButtonVisible;
            
            if (rightButtonGroupVisible) {
                Span separator = new Span();
                separator.setClassName("vrule");
                separator.setWidth(null);
                separator.setHeight("100%");
                buttonLayout.add(separator);
            }
            
            // Starts disabled; the selection listener enables it only when a node without children
            // is selected and the user has write privilege.
            downloadButton = new Button("Download");
            downloadButton.setVisible(downloadButtonVisible);
            downloadButton.setEnabled(false);
            
            // Write privilege is captured once here and read later by the selection listener.
            final boolean downloadButtonEnabled = user.hasPrivilegeWrite("Download Staging Files");
            if (! downloadButtonEnabled) {
                downloadButton.getElement().setAttribute("title", controller.getMessage("Your role '%s' does not have the privileges needed for this action.", role));
            }
            
            // Only records the console event; the file itself is served by the enclosing anchor's
            // download handler, which rebuildFileDownloader creates.
            downloadButton.addClickListener((ClickEvent<Button> event) -> {
                String nodeId = controller.getSymmetricEngine().getNodeId();
                controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Download staging file", nodeId,
                        nodeId, null, stagingGrid.getSelectedItems().iterator().next().getName()));
            });
            // The first anchor has no handler and only holds the button's place until the first
            // eligible selection.
            fileDownloader = new Anchor();
            fileDownloader.add(downloadButton);
            buttonLayout.add(fileDownloader);
            
            editButton = new Button("Edit");
            editButton.setVisible(editButtonVisible);
            editButton.setEnabled(false);
            
            final boolean editButtonEnabled = user.hasPrivilegeWrite("Edit Staging Files");
            if (! editButtonEnabled) {
                editButton.getElement().setAttribute("title", controller.getMessage("Your role '%s' does not have the privileges needed for this action.", role));
            }
            
            editButton.addClickListener((ClickEvent<Button> event) -> {
                IStagedResource resource = getResource(stagingGrid.getSelectedItems().iterator().next());
                // The limit comes from staging.screen.edit.max.bytes. For example, with a limit of
                // 1048576, a resource of 2000000 bytes is refused with a notification instead of
                // opening the editor.
                if (resource.getSize() <= controller.getSymmetricEngine().getParameterService().getLong("staging.screen.edit.max.bytes")) {
                    new EditFileDialog(controller, resource).open();
                } else {
                    CommonUiUtils.notify(controller.getMessage("The selected file is too large to be edited via the web console."));
                }
            });
            buttonLayout.add(editButton);
            
            removeButton = new Button("Remove");
            removeButton.setVisible(removeButtonVisible);
            removeButton.setEnabled(false);
            
            final boolean removeButtonEnabled = user.hasPrivilegeWrite("Remove Staging Files");
            if (! removeButtonEnabled) {
                removeButton.getElement().setAttribute("title", controller.getMessage("Your role '%s' does not have the privileges needed for this action.", role));
            }
            
            removeButton.addClickListener((ClickEvent<Button> event) -> {
                new ConfirmDialog(
                    controller.getMessage("Confirm"),
                    "Are you sure you want to remove the selected file?",
                    controller.getMessage("Ok"),
                    (ConfirmDialog.ConfirmEvent e) -> { 
                        // The cast is needed because removeResourcePath is called on the concrete
                        // StagingManager. The node name is the full path, which serves as the key
                        // both for find and for removing the reference, and the reference is
                        // removed before the resource is deleted.
                        StagingManager stagingManager = (StagingManager)controller.getSymmetricEngine().getStagingManager();
                        String filePath = stagingGrid.getSelectedItems().iterator().next().getName();
                        IStagedResource resource = stagingManager.find(filePath);
                        stagingManager.removeResourcePath(filePath);
                        resource.delete();
                        String nodeId = controller.getSymmetricEngine().getNodeId();
                        controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Remove staging file", nodeId,
                                nodeId, null, filePath));
                        onRefresh();                       
                    },
                    controller.getMessage("Cancel"),
                    (ConfirmDialog.CancelEvent e) -> { 
                    }).open();
            });
            buttonLayout.add(removeButton);
            
            Span horizontalSpacer = new Span();
            buttonLayout.addAndExpand(horizontalSpacer);
            
            // LAZY mode with a 200 ms timeout fires a value change only after typing pauses for
            // 200 ms, so a single keystroke does not rebuild the tree.
            TextField filterField = new TextField();
            filterField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
            filterField.setPlaceholder("Filter Files");
            filterField.setValueChangeMode(ValueChangeMode.LAZY);
            filterField.setValueChangeTimeout(200);
            buttonLayout.add(filterField);
            
            content.add(buttonLayout);
            
            stagingGrid = new TreeGrid<TreeNode>();
            // Picks the icon by node type and shows only the last path segment. For example, the
            // resource node outgoing/node1/batch-1 is shown as batch-1 with the text icon.
            stagingGrid.addComponentHierarchyColumn((TreeNode node) -> {
                HorizontalLayout cell = new HorizontalLayout();
                Image icon;
                if (node.getType().equals("resource")) {
                    icon = UiUtils.createImage(controller.getContextPath(), "/icons/text.png");
                } else {
                    icon = UiUtils.createImage(controller.getContextPath(), "/icons/folder.png");
                }
                cell.add(icon);
                String name = node.getName();
                if (name.lastIndexOf("/") != -1) {
                    name = name.substring(name.lastIndexOf("/") + 1);
                }
                cell.add(new Span(name));
                return cell;
            }).setHeader("");
            // The data columns look up the live staged resource on each render. getResource
            // returns null for folder and placeholder nodes, so those rows show empty cells.
            stagingGrid.addColumn((TreeNode node) -> {
                IStagedResource resource = getResource(node);
                if (resource != null) {
                    return resource.isFileResource() ? "File" : "Memory";
                }
                return "";
            }).setHeader("Type");
            stagingGrid.addColumn((TreeNode node) -> {
                IStagedResource resource = getResource(node);
                if (resource != null) {
                    return resource.getState().name();
                }
                return "";
            }).setHeader("Status");
            stagingGrid.addColumn((TreeNode node) -> {
                IStagedResource resource = getResource(node);
                if (resource != null) {
                    return resource.getSize();
                }
                return "";
            }).setHeader("Byte Count");
            stagingGrid.addColumn((TreeNode node) -> {
                IStagedResource resource = getResource(node);
                if (resource != null) {
                    // The last update time is turned into a Date as epoch milliseconds before
                    // formatting.
                    return UiUtils.formatDate(controller, new Date(resource.getLastUpdateTime()), true);
                }
                return "";
            }).setHeader("Last Update Time");
            for (Grid.Column<TreeNode> column : stagingGrid.getColumns()) {
                column.setResizable(true);
            }
            stagingGrid.setSizeFull();
            
            if (rightButtonGroupVisible) {
                stagingGrid.addSelectionListener(event -> {
                    // A node with children is a folder, so clearing the selection or selecting a
                    // folder disables all three buttons.
                    if (stagingGrid.getSelectedItems().isEmpty() || stagingGrid.getSelectedItems().iterator().next().hasChildren()) {
                        downloadButton.setEnabled(false);
                        editButton.setEnabled(false);
                        removeButton.setEnabled(false);
                    } else {
                        if (downloadButtonEnabled) {
                            // The downloader is rebuilt before the button is enabled, because the
                            // new handler captures the node selected at this moment.
                            rebuildFileDownloader();
                            downloadButton.setEnabled(true);
                        }
                        editButton.setEnabled(editButtonEnabled);
                        removeButton.setEnabled(removeButtonEnabled);
                    }
                });
            } else {
                // With no file button there is nothing to act on, so selection is turned off.
                stagingGrid.setSelectionMode(Grid.SelectionMode.NONE);
            }
            
            expandedNodes = new LinkedHashSet<>();
            // The intersection cast makes the lambda serializable. get(0) relies on each
            // expandable node having at least its placeholder child in stagingTree. The first
            // expansion after a load or collapse replaces the placeholder with those real children
            // that are in filteredNodes, and gives each child folder its own placeholder, so each
            // level is loaded only when it is opened.
            stagingGrid.addExpandListener((ComponentEventListener<ExpandEvent<TreeNode, TreeGrid<TreeNode>>> & Serializable) (ExpandEvent<TreeNode, TreeGrid<TreeNode>> event) -> {
                TreeNode node = event.getItems().iterator().next();
                expandedNodes.add(node);
                TreeNode firstChild = stagingTree.getChildren(node).get(0);
                // If the first child is not a placeholder, the children are already loaded and
                // nothing changes.
                if (node.hasChildren() && firstChild.getType().equals("placeholder")) {
                    stagingTree.removeItem(firstChild);
                    for (TreeNode child : node.getChildren()) {
                        if (filteredNodes.contains(child)) {
                            stagingTree.addItem(node, child);
                            if  (child.hasChildren()) {
                                stagingTree.addItem(child, new TreeNode(child.getName(), "placeholder"));
                            }
                        }
                    }
                    // refreshGrid rebinds the provider and re-expands expandedNodes, which now
                    // include this node.
                    refreshGrid();
                }
            });
            // Collapsing unloads the node's children, so the next expand rebuilds them from
            // filteredNodes. Expanded children are collapsed first, which runs this listener for
            // each of them and clears them from expandedNodes. The child list is copied because
            // removeItem changes it during the loop.
            stagingGrid.addCollapseListener((ComponentEventListener<CollapseEvent<TreeNode, TreeGrid<TreeNode>>> & Serializable) (CollapseEvent<TreeNode, TreeGrid<TreeNode>> event) -> {
                TreeNode node = event.getItems().iterator().next();
                expandedNodes.remove(node);
                for (TreeNode child : new ArrayList<>(stagingTree.getChildren(node))) {
                    if (expandedNodes.contains(child)) {
                        stagingGrid.collapse(child);
                    }
                    stagingTree.removeItem(child);
                }
                // The placeholder keeps an expand toggle on the collapsed node.
                stagingTree.addItem(node, new TreeNode(node.getName(), "placeholder"));
                // Programmatic collapses report isFromClient as false, so the nested collapses
                // above skip the refresh and the grid is rebound once for the whole subtree.
                if (event.isFromClient()) {
                    refreshGrid();
                }
            });
            
            content.addAndExpand(stagingGrid);
            
            // Each settled change stores the text and rebuilds the whole tree through onRefresh.
            filterField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField,String>> & Serializable) (AbstractField.ComponentValueChangeEvent<TextField,String> event) -> {
                filterValue = event.getValue();
                onRefresh();
            });
        }
    }
    
    /**
     * Only resource nodes map to staged resources, looked up by their full path name. Folder and
     * placeholder nodes yield null.
     */
    protected IStagedResource getResource(TreeNode treeNode) {
        if (treeNode.getType().equals("resource")) {
            ISymmetricEngine engine = controller.getSymmetricEngine();
            IStagingManager stagingManager = engine.getStagingManager();
            return stagingManager.find(treeNode.getName());            
        } else {
            return null;
        }
    }

    public String getTitleKey() {
        return "Staging Area";
    }
    
    /**
     * Rebuilds everything from the staging manager's current references. The full hierarchy is
     * built first, stagingTree and expandedNodes are emptied, and filteredNodes is reset; then
     * top-level nodes are filtered into the tree and the grid is rebound. Expansion is not carried
     * over, because expandedNodes is cleared before the tree is rebuilt. params are ignored.
     */
    public void onRefresh(Object... params) {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        IStagingManager stagingManager = engine.getStagingManager();
        Collection<String> paths = stagingManager.getResourceReferences();
        List<TreeNode> nodes = toTreeNodes(paths);
        stagingTree.clear();
        expandedNodes.clear();
        filteredNodes = new HashSet<>();
        createStagingTree(nodes);
        refreshGrid();
        
        // The banner shows while the job reports a last execution time of zero or less.
        jobNotification.setVisible(controller.getSymmetricEngine().getJobManager().getJob("Stage Management").
                getLastExecutionTimeInMs() <= 0);
    }
    
    protected void refreshGrid() {
        // The selection is captured before the provider is replaced. In the grid's default single
        // selection mode at most one item is selected, so selecting the first one again restores
        // it.
        Set<TreeNode> selectedItems = stagingGrid.getSelectedItems();
        stagingGrid.setDataProvider(new TreeDataProvider<>(stagingTree));
        if (! selectedItems.isEmpty()) {
            stagingGrid.select(selectedItems.iterator().next());
        }
        if (! expandedNodes.isEmpty()) {
            stagingGrid.expand(expandedNodes);
        }
    }
    
    /**
     * Returns whether the node or any descendant passes CommonUiUtils.isFilteredOut against
     * filterValue. A passing node brings its whole subtree into filteredNodes; otherwise its
     * children are tested recursively and each passing child is kept. For example, if only
     * outgoing/node1/batch-1 passes, the call for outgoing/node1 adds the resource and returns
     * true, its caller adds outgoing/node1, and createStagingTree puts outgoing at the top.
     */
    protected boolean filter(TreeNode node) {
        if (! CommonUiUtils.isFilteredOut(node.getName(), filterValue)) {
            filteredNodes.add(node);
            filteredNodes.addAll(getAllChildren(node));
            return true;
        } else {
            boolean childMeetsCriteria = false;
            for (TreeNode child : new HashSet<>(node.getChildren())) {
                if (filter(child)) {
                    filteredNodes.add(child);
                    childMeetsCriteria = true;
                } else {
                    // Non-passing children are dropped from expandedNodes, so refreshGrid does not
                    // try to expand nodes that are absent from the tree.
                    expandedNodes.remove(child);
                }
            }
            return childMeetsCriteria;
        }
    }
    
    /**
     * Collects every descendant recursively, without the parent itself; a node with no children
     * yields an empty set.
     */
    public Set<TreeNode> getAllChildren(TreeNode parent) {
        Set<TreeNode> children = new HashSet<TreeNode>();
        for (TreeNode child : parent.getChildren()) {
            children.add(child);
            children.addAll(getAllChildren(child));
        }
        return children;
    }
    
    /**
     * Sorts only the top-level list, by full name with String.compareTo, so the order is
     * case-sensitive. Deeper levels keep the order in which their paths arrived from the staging
     * manager.
     */
    protected void createStagingTree(List<TreeNode> nodes) {
        Collections.sort(nodes, new Comparator<TreeNode>() {
            @Override
            public int compare(TreeNode o1, TreeNode o2) {
                return o1.getName().compareTo(o2.getName());
            }});
        for (TreeNode treeNode : nodes) {
            if (filter(treeNode)) {
                stagingTree.addItem(null, treeNode);
                // placeholder child keeps the node expandable; real children are added on expand
                if  (treeNode.hasChildren()) {
                    stagingTree.addItem(treeNode, new TreeNode(treeNode.getName(), "placeholder"));
                }
            } else {
                expandedNodes.remove(treeNode);
            }
        }
    }
    
    /**
     * Splits each path on / and walks down from the top-level list, reusing or creating one node
     * per segment, so shared prefixes merge. For example, outgoing/node1/batch-1 has 3 tokens and
     * depth runs 1, 2, 3, so outgoing and outgoing/node1 become path nodes and
     * outgoing/node1/batch-1 a resource; a later outgoing/node1/batch-2 reuses the first two
     * nodes.
     */
    protected List<TreeNode> toTreeNodes(Collection<String> paths) {
        List<TreeNode> nodes = new ArrayList<>();
        for (String path : paths) {
            String[] pathTokens = path.split("/");
            List<TreeNode> children = nodes;
            StringBuilder fullPath = new StringBuilder();
            int depth = 1;
            for (String pathToken : pathTokens) {
                if (StringUtils.isNotBlank(pathToken)) {
                    fullPath.append(pathToken).append("/");
                    // The node name is the accumulated path without its trailing slash. depth++
                    // compares before incrementing, so only the token whose position equals the
                    // token count is flagged as a resource.
                    TreeNode pathNode = findOrAdd(children, fullPath.toString().substring(0,  fullPath.length() - 1), pathToken, pathTokens.length == depth++);
                    children = pathNode.getChildren();
                }
            }
        }
        return nodes;
    }
    
    /**
     * Scans the siblings linearly, matching by the stored pathToken rather than the full name; a
     * node that is found keeps the type it was created with. New nodes are appended, so sibling
     * order follows first appearance.
     */
    protected TreeNode findOrAdd(List<TreeNode> nodes, String fullPath, String pathPart, boolean resource) {
        for (TreeNode treeNode : nodes) {
            if (treeNode.getProperties().get("pathToken").equals(pathPart)) {
                return treeNode;
            }
        }
        TreeNode node = new TreeNode(fullPath, resource ? "resource" : "path");
        node.getProperties().put("pathToken", pathPart);
        nodes.add(node);
        return node;
    }
    
    /**
     * Detaches the old anchor and builds a new one whose handler is bound to the current
     * selection. The download attribute makes the browser save the response. The anchor is
     * inserted at the edit button's index, so Download stays just before Edit, and the button is
     * moved into it last.
     */
    protected void rebuildFileDownloader() {
        if (fileDownloader != null) {
            fileDownloader.remove();
            buttonLayout.remove(fileDownloader);
        }
        fileDownloader = new Anchor(createDownloadHandler(), null);
        fileDownloader.getElement().setAttribute("download", true);
        buttonLayout.addComponentAtIndex(buttonLayout.indexOf(editButton), fileDownloader);
        fileDownloader.add(downloadButton);
    }

    /**
     * Needs a selection to be present. The node is captured now, but the resource is looked up
     * again when the browser requests the file. The saved name is the last path segment plus .csv;
     * for example, outgoing/node1/batch-1 downloads as batch-1.csv.
     */
    private DownloadHandler createDownloadHandler() {
        final TreeNode node = stagingGrid.getSelectedItems().iterator().next();
        String nodeName = node.getName();
        if (nodeName.lastIndexOf("/") != -1) {
            nodeName = nodeName.substring(nodeName.lastIndexOf("/") + 1);                
        }
		final String fileName = nodeName + ".csv";
		return DownloadHandler.fromInputStream(
				(InputStreamDownloadCallback & Serializable) event -> {
					IStagedResource resource = controller
							.getSymmetricEngine().getStagingManager()
							.find(node.getName());
					if (resource.exists()) {
						try {
							// The whole resource is read into one string and re-encoded with the
							// platform default charset, so the full content is held in memory. The
							// -1 leaves the content length unspecified, and the null leaves the
							// content type unset.
							InputStream inputStream = IOUtils.toInputStream(
									IOUtils.toString(resource.getReader()),
									Charset.defaultCharset());
							return new DownloadResponse(inputStream, fileName,
									null, -1);
						} catch (IOException e) {
							log.error(String.format(
									"An error was encountered while downloading csv data. "),
									e);
							// The error is logged and rethrown so the download fails; the finally
							// block still closes the resource.
							throw e;
						} finally {
							resource.close();
						}
					} else {
						// A missing resource gives an error notification and a null response
						// instead of a file.
						CommonUiUtils.notifyError("File not found");
						return null;
					}
				});
	}

    /**
     * Always returns true, so leaving the view is never blocked.
     */
    public boolean onExit(Runnable exitClosure) {
        return true;
    }

    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_staging_area";
    }

    /**
     * Worker for the Run Now dialog: doWork invokes the job and reports whether it did, and doUI
     * receives that result.
     */
    class Worker implements InProgressDialog.InProgressWorker<Boolean> {

        String jobName;

        public Worker(String jobName) {
            this.jobName = jobName;
        }

        @Override
        public Boolean doWork() {
            IJobManager jobManager = controller.getSymmetricEngine().getJobManager();
            IJob job = jobManager.getJob(jobName);
            // Checks again because the job may have started since the button's check; it returns
            // false instead of invoking the job a second time.
            if (! job.isRunning()) {
                log.info("Invoking the '{}' job manually", jobName);
                job.invoke(true);
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void doUI(Boolean data) {
            if (! data.booleanValue()) {
                notification("Cannot invoke the job.  It is already running.");
            }
            // Refreshes in both cases, which also updates the job banner once the job has a last
            // execution time.
            onRefresh();
        }

    }
    
    /**
     * Loads a staged resource's text into a text area and, when Save is applied, writes the edited
     * text back; applied is set only after a successful write.
     */
    class EditFileDialog extends UIDialog {

        private static final long serialVersionUID = 1L;

        IStagedResource resource;

        TextArea textArea;

        /**
         * The reads below use textArea, so it must already have been created by
         * addComponentsToLayout while the base dialog was built.
         */
        public EditFileDialog(IUIController controller, IStagedResource resource) {
            super(controller, "Edit " + resource.getFile().getName(), null, false, (Object[]) null);
            
            this.resource = resource;

            setCloseOnEsc(true);
            setCloseOnOutsideClick(true);
            setResizable(true);
            setHeight("630px");
            setWidth("800px");
            BufferedReader reader = null;
            try {
                // Enhanced resources are read through their own reader, with lines joined by the
                // platform separator. If that fails, the raw file bytes are decoded with the
                // default charset. The resource is closed only when a reader was obtained.
                if (resource instanceof EnhancedStagedResource) {
                    try {
                        reader = ((EnhancedStagedResource) resource).getReader();
                        textArea.setValue(reader.lines().collect(Collectors.joining(System.lineSeparator())));
                    } catch (final Exception ex) {
                        textArea.setValue(new String(Files.readAllBytes(Paths.get(resource.getFile().getCanonicalPath()))));
                    } finally
                    {
                        if (reader != null) {
                            resource.close();
                        }
                    }
                } else {
                	textArea.setValue(new String(Files.readAllBytes(Paths.get(resource.getFile().getCanonicalPath()))));
                }
            } catch (Exception ex) {
                String errorText = "Failed to read " + resource.getFile().getName();
                log.warn(errorText, ex);
                CommonUiUtils.notifyError(errorText);
                applyButton.setEnabled(false);
            }
            applyButton.setText(controller.getMessage("Save"));
        }

        @Override
        protected void addComponentsToLayout(VerticalLayout layout) {
            // expand lets the text area grow beyond its 66px height to fill the dialog's layout.
            textArea = new TextArea();
            textArea.setWidthFull();
            textArea.setHeight("66px");
            layout.add(textArea);
            layout.expand(textArea);
        }

        @Override
        protected boolean apply() {
            try {
                final IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
                if (resource instanceof EnhancedStagedResource && (parameterService.is("stream.to.file.encrypt.enabled", false) ||
						parameterService.is("stream.to.file.compression.enabled", false))) {
                    BufferedWriter writer = ((EnhancedStagedResource) resource).getWriter(controller.getSymmetricEngine().getParameterService().
                            getLong("stream.to.file.threshold.bytes"));
                    try {
                        writer.write(textArea.getValue());
                    } finally {
                        resource.close();
                    }
                } else {
                	FileWriter writer = new FileWriter(resource.getFile());
                    try {
                        writer.write(textArea.getValue());
                    } finally {
                        writer.close();
                    }
                    resource.refreshLastUpdateTime();
                }
                String nodeId = controller.getSymmetricEngine().getNodeId();
                // The event uses the name of the grid's current selection, not a name taken from
                // the resource.
                controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Edit staging file", nodeId,
                        nodeId, null, stagingGrid.getSelectedItems().iterator().next().getName()));

                applied = true;
                return true;
            } catch (final IOException ex) {
                final String errorText = "Failed to write to " + resource.getFile().getName();
                log.warn(errorText, ex);
                CommonUiUtils.notifyError(errorText);
                return false;
            }
        }
    }
}
