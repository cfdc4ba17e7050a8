/*
 * Shows the engine's staging area as a lazily filled tree, with privilege-gated actions to run the
 * stage job, clear or test staging, and download, edit or remove one file. Each refresh works in
 * four steps. It reads the staging manager's resource paths, and buildTreeNodes turns them into
 * nested TreeNodes. addNodes then filters and sorts the roots and puts them into treeData, giving
 * each root that has children a placeholder child. Finally, restoreTreeState re-applies selection
 * and expansion. onExpand swaps a placeholder for the node's real children, keeping only those
 * listed in matchingNodes, and onCollapse puts the placeholder back. treeData, matchingNodes,
 * expandedNodes and filterText are shared by the refresh, filter, expand and collapse handlers,
 * and each grid column looks up the row's staged resource again when it renders.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.ui.common.AbstractDialog;
import com.norsator.symmetric.console.ui.screen.manage.TreeNode;
import com.norsator.symmetric.console.ui.common.AbstractScreen;
import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.common.ButtonIcon;
import com.norsator.symmetric.console.ui.common.ConfirmDialog;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.Refreshable2;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.stage.FileStagedResource;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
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
import com.vaadin.flow.data.selection.SelectionEvent;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.InputStreamFactory;
import com.vaadin.flow.server.StreamResource;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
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

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.norsator.symmetric.io.stage.StagingManager;
import org.norsator.symmetric.job.IJob;
import org.norsator.symmetric.job.IJobManager;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class StagingAreaPanel extends AbstractScreen implements ScreenPanel, Refreshable2 {

    private static final long serialVersionUID = 1L;
    
    /**
     * Holds the "job has not run" text and the optional Run Now button; onRefresh shows it only
     * while the job's last execution time is zero or less.
     */
    HorizontalLayout runItemsLayout;
    HorizontalLayout buttonBar;
    TreeGrid<TreeNode> treeGrid;
    /**
     * The one backing store for the grid; onRefresh clears and refills it, and restoreTreeState
     * wraps it in a new TreeDataProvider.
     */
    TreeData<TreeNode> treeData = new TreeData<TreeNode>();
    /**
     * Nodes that pass the current filter, including every descendant of a node whose name matches;
     * onExpand adds only children found here, and onRefresh replaces it with a new set.
     */
    Set<TreeNode> matchingNodes;
    /**
     * Nodes the user has expanded, kept in insertion order; onExpand adds to it, while onCollapse,
     * the filter pass and onRefresh remove from it.
     */
    Set<TreeNode> expandedNodes;
    Button downloadButton;
    Button editButton;
    Button removeButton;
    /**
     * Blank means no filter: matchesFilter uses isBlank, so text made only of spaces also shows
     * every node.
     */
    String filterText = "";
    /**
     * Wraps downloadButton so a click follows the link; updateDownloadLink replaces it whenever
     * the selection changes to a downloadable file.
     */
    Anchor downloadAnchor;
    
    public StagingAreaPanel(ConsoleController controller) {

        super(controller, null, "The staging area is where "
                + "data is extracted to (outgoing) and where "
                + "data is transported to (incoming) "
                + "when stream.to.file.enabled is enabled.  "
                + "stream.to.file.threshold.bytes controls the "
                + "size the payload must be before it will be flushed to "
                + "the file system.");

        // The staging.dir value is only displayed; when it is empty the label shows the JVM temp
        // directory instead.
        String directory = controller.getSymmetricEngine().getParameterService().getString(
                "staging.dir");
        if (StringUtils.isEmpty(directory)) {
            directory = System.getProperty("java.io.tmpdir");
        }
        Span directorySpan = new Span(controller.getMessage("Staging directory: %s", directory));
        content.add(directorySpan);

        runItemsLayout = new HorizontalLayout();
        Span jobSpan = new Span(controller.getMessage("The Stage Management job has not run."));
        runItemsLayout.add(jobSpan);
        runItemsLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, jobSpan);
        ConsoleUser user = controller.getConsoleUser();
        // Every privileged control here follows the same pattern: read privilege decides whether
        // the control exists, and lacking write privilege leaves it disabled with a tooltip naming
        // the role.
        if (user.hasPrivilegeRead("Run Jobs")) {
            Button runButton = new Button(controller.getMessage("Run Now"));
            runButton.addClickListener(event -> onRunJobClicked(controller, event));
            runItemsLayout.add(runButton);
            if (!user.hasPrivilegeWrite("Run Jobs")) {
                runButton.setEnabled(false);
                runButton.getElement().setAttribute("title", controller.getMessage("Your role '%s' does not have the privileges needed for this action.", user.getRole()));
            }
        }
        // Starts hidden; onRefresh decides whether it becomes visible.
        runItemsLayout.setVisible(false);
        content.add(runItemsLayout);
        
        buttonBar = new HorizontalLayout();
        buttonBar.setSpacing(true);
        
    	Button refreshButton = UiUtils.createIconButton(ButtonIcon.REFRESH);
        // The extra margin goes on whichever button ends the left group: refresh when neither
        // Clear nor Test is shown, Clear when Test is absent, and Test always.
        if (!user.hasPrivilegeRead("Clear Staging") && !user.hasPrivilegeRead("Test Staging")) {
        	refreshButton.getStyle().set("margin", "4px 16px");
        }
    	refreshButton.addClickListener(event -> onRefreshClicked(event));
        buttonBar.add(refreshButton);      
        
        String role = user.getRole();

        if (user.hasPrivilegeRead("Clear Staging")) {
        	Button clearStagingButton = new Button("Clear Staging");
            if (!user.hasPrivilegeRead("Test Staging")) {
            	clearStagingButton.getStyle().set("margin", "4px 16px");
            }
            clearStagingButton.addClickListener(event -> onClearStagingClicked(controller, event));
            buttonBar.add(clearStagingButton);
            if (!user.hasPrivilegeWrite("Clear Staging")) {
            	clearStagingButton.setEnabled(false);
            	clearStagingButton.getElement().setAttribute("title", controller.getMessage("Your role '%s' does not have the privileges needed for this action.", role));
            }
        }
        if (user.hasPrivilegeRead("Test Staging")) {
        	Button testStagingButton = new Button("Test Staging");
            testStagingButton.getStyle().set("margin", "4px 16px");
            testStagingButton.addClickListener(event -> onTestStagingClicked(controller, event));
            buttonBar.add(testStagingButton); 
            if (!user.hasPrivilegeWrite("Test Staging")) {
            	testStagingButton.setEnabled(false);
            	testStagingButton.getElement().setAttribute("title", controller.getMessage("Your role '%s' does not have the privileges needed for this action.", role));
            }
        }
        
        boolean downloadButtonVisible = user.hasPrivilegeRead("Download Staging Files");
        boolean editButtonVisible = user.hasPrivilegeRead("Edit Staging Files");
        boolean removeButtonVisible = user.hasPrivilegeRead("Remove Staging Files");
        // The separator and the selection listener depend on this flag, so a user with none of the
        // three read privileges gets neither, and selection is turned off.
        boolean rightButtonGroupVisible = downloadButtonVisible || editButtonVisible || removeButtonVisible;
        if (rightButtonGroupVisible) {
            Span separator = new Span();
            separator.setClassName("vrule");
            separator.setWidth(null);
            separator.setHeight("100%");
            buttonBar.add(separator);        	
        }
        
        downloadButton = new Button("Download");
        downloadButton.setVisible(downloadButtonVisible);
        // All three file buttons start disabled; onSelectionChanged enables them only for a
        // selected leaf node.
        downloadButton.setEnabled(false);
        // The write privileges are captured here and passed into the selection listener, because
        // enabling happens later on selection.
        boolean downloadButtonEnabled = user.hasPrivilegeWrite("Download Staging Files");
        if (!downloadButtonEnabled) {
        	downloadButton.getElement().setAttribute("title", controller.getMessage("Your role '%s' does not have the privileges needed for this action.", role));
        }
        // The click only records an audit event; the file itself is served through the anchor's
        // link.
        downloadButton.addClickListener(event -> onDownloadClicked(controller, event));
        downloadAnchor = new Anchor();
        downloadAnchor.add(downloadButton);
        buttonBar.add(downloadAnchor);     
        
        editButton = new Button("Edit");
        editButton.setVisible(editButtonVisible);
        editButton.setEnabled(false);
        boolean editButtonEnabled = user.hasPrivilegeWrite("Edit Staging Files");
        if (!editButtonEnabled) {
        	editButton.getElement().setAttribute("title", controller.getMessage("Your role '%s' does not have the privileges needed for this action.", role));
        }
        editButton.addClickListener(event -> onEditClicked(controller, event));
        buttonBar.add(editButton);     

        removeButton = new Button("Remove");
        removeButton.setVisible(removeButtonVisible);
        removeButton.setEnabled(false);
        boolean removeButtonEnabled = user.hasPrivilegeWrite("Remove Staging Files");
        if (!removeButtonEnabled) {
        	removeButton.getElement().setAttribute("title", controller.getMessage("Your role '%s' does not have the privileges needed for this action.", role));
        }
        removeButton.addClickListener(event -> onRemoveClicked(controller, event));
        buttonBar.add(removeButton);
        
        // The empty expanding span pushes the filter field to the right end of the bar.
        buttonBar.addAndExpand(new Span());
    	TextField filterField = new TextField();
    	filterField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
    	filterField.setPlaceholder("Filter Files");
    	// With LAZY mode and a 200 ms timeout, a value change fires only after typing pauses for
    	// 200 ms; each change then triggers a full onRefresh.
    	filterField.setValueChangeMode(ValueChangeMode.LAZY);
    	filterField.setValueChangeTimeout(200);
        buttonBar.add(filterField);
        
        
        content.add(buttonBar);
        
        treeGrid = new TreeGrid<TreeNode>();
        // The hierarchy column draws the expand arrows plus an icon and the last path segment; the
        // intersection casts make each lambda Serializable so the grid can be serialized with the
        // session.
        Grid.Column<TreeNode> nameColumn = treeGrid.addComponentHierarchyColumn((Serializable & ValueProvider<TreeNode, HorizontalLayout>)(event -> createNameCell(event)));
        nameColumn.setHeader("");
        Grid.Column<TreeNode> typeColumn = treeGrid.addColumn((Serializable & ValueProvider<TreeNode, Object>)(event -> formatType(event)));
        typeColumn.setHeader("Type");
        Grid.Column<TreeNode> statusColumn = treeGrid.addColumn((Serializable & ValueProvider<TreeNode, Object>)(event -> formatStatus(event)));
        statusColumn.setHeader("Status");
        Grid.Column<TreeNode> byteCountColumn = treeGrid.addColumn((Serializable & ValueProvider<TreeNode, Object>)(event -> formatByteCount(event)));
        byteCountColumn.setHeader("Byte Count");
        Grid.Column<TreeNode> lastUpdatedTimeColumn = treeGrid.addColumn((Serializable & ValueProvider<TreeNode, Object>)(event -> formatLastUpdateTime(event)));
        lastUpdatedTimeColumn.setHeader("Last Update Time");

        for (Grid.Column<TreeNode> column : treeGrid.getColumns()) {
            column.setResizable(true);
        }        
        
        treeGrid.setSizeFull();
        if (rightButtonGroupVisible) {
        	treeGrid.addSelectionListener((Serializable & SelectionListener<Grid<TreeNode>, TreeNode>)(event -> onSelectionChanged(downloadButtonEnabled, editButtonEnabled, removeButtonEnabled, event)));
        } else {
        	treeGrid.setSelectionMode(Grid.SelectionMode.NONE);
        }
        expandedNodes = new LinkedHashSet<TreeNode>();
        // Children are not loaded up front; these listeners fill and empty them as nodes open and
        // close.
        treeGrid.addExpandListener((Serializable & ComponentEventListener<ExpandEvent<TreeNode, TreeGrid<TreeNode>>>)(event -> onExpand(event)));
        treeGrid.addCollapseListener((Serializable & ComponentEventListener<CollapseEvent<TreeNode, TreeGrid<TreeNode>>>)(event -> onCollapse(event)));

        content.addAndExpand(treeGrid);
                        
        // Registered last, since onFilterChanged calls onRefresh, which needs treeGrid and
        // expandedNodes to exist.
        filterField.addValueChangeListener((Serializable & HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>>)(event -> onFilterChanged(event)));        
    }
    
    /**
     * Only "resource" nodes map to a staged resource, looked up by their full path name. Folder
     * and placeholder nodes return null, which each formatter renders as an empty cell. The four
     * data columns each call this separately, so one row costs four lookups.
     */
    protected IStagedResource findResource(TreeNode treeNode) {
        if (treeNode.getType().equals("resource")) {
            ISymmetricEngine engine = controller.getSymmetricEngine();
            IStagingManager stagingManager = engine.getStagingManager();
            return stagingManager.find(treeNode.getName());
        } else {
            return null;
        }
    }
    
    
    @Override
    public String getTitleKey() {
        return "Staging Area";
    }

    @Override
    public void onRefresh(Object...params) {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        IStagingManager stagingManager = engine.getStagingManager();
        Collection<String> paths = stagingManager.getResourceReferences();
        List<TreeNode> nodes = buildTreeNodes(paths);
        treeData.clear();
        expandedNodes.clear();
        matchingNodes = new HashSet<>();
        addNodes(nodes);
        restoreTreeState();
        
        // Offer to run the job only if it has never run
		runItemsLayout.setVisible(controller.getSymmetricEngine().getJobManager().getJob(
		        	"Stage Management").getLastExecutionTimeInMs() <= 0);

    }
    
    /**
     * Pushes the current treeData to the grid under a new provider. Selection is read before the
     * provider is replaced and re-selected afterwards, though only the first selected item is
     * restored; expansion is then re-applied from expandedNodes.
     */
    protected void restoreTreeState() {
        Set<TreeNode> selectedItems = treeGrid.getSelectedItems();
        treeGrid.setDataProvider(new TreeDataProvider<TreeNode>(treeData));
        if (!selectedItems.isEmpty()) {
            treeGrid.select(selectedItems.iterator().next());
        }
        if (!expandedNodes.isEmpty()) {
            treeGrid.expand(expandedNodes);
        }
    }
    
    /**
     * A node passes if its full-path name contains filterText, ignoring case, or if any descendant
     * passes. Example with filter "batch1" and a root "outgoing" that has child "outgoing/batch1":
     * the root fails the name test, so its child is checked, matches, and is added to
     * matchingNodes with all its descendants, and the root returns true. Children that fail are
     * dropped from expandedNodes. A root that passes through a child is kept by addNodes, but it
     * is not itself added to matchingNodes.
     */
    protected boolean matchesFilter(TreeNode node) {
        if (!StringUtils.isBlank(filterText) && !StringUtils.containsIgnoreCase(node.getName(), filterText)) {
            boolean childMeetsCriteria = false;
            // Loops over a copy of the children.
            for (TreeNode child : new HashSet<TreeNode>(node.getChildren())) {
                if (matchesFilter(child)) {
                    matchingNodes.add(child);
                    childMeetsCriteria = true;
                } else {
                    expandedNodes.remove(child);
                }                
            }
            return childMeetsCriteria;
        } else {
            matchingNodes.add(node);
            matchingNodes.addAll(collectDescendants(node));
            return true;
        }
    }

    /** Recursively collect all descendants of a node. */
    public Set<TreeNode> collectDescendants(TreeNode parent) {
      Set<TreeNode> children = new HashSet<TreeNode>();
      for (TreeNode child : parent.getChildren()) {
        children.add(child);
        children.addAll(collectDescendants(child));
      }
      return children;
    }

    /**
     * Only the root list is sorted, using case-sensitive String.compareTo on full names; deeper
     * levels keep the order in which buildTreeNodes created them. Roots that fail the filter are
     * left out and forgotten as expanded.
     */
    protected void addNodes(List<TreeNode> nodes) {
        Collections.sort(nodes, new Comparator<TreeNode>() {
            @Override
            public int compare(TreeNode o1, TreeNode o2) {
                return o1.getName().compareTo(o2.getName());
            }            
        });
        for (TreeNode treeNode : nodes) {
            if (matchesFilter(treeNode)) {
                treeData.addItem(null, treeNode);                
                if (treeNode.hasChildren()) {
                    // The placeholder reuses the parent's name but has type "placeholder", so the
                    // grid shows an expand arrow without loading children. onExpand recognises it
                    // by that type, and findResource returns null for it.
                    treeData.addItem(treeNode, new TreeNode(treeNode.getName(), "placeholder"));                    
                }
            } else {
                expandedNodes.remove(treeNode);
            }
        }
    }

    /**
     * Splits each path on "/" and walks down, merging shared prefixes. Example: "outgoing/001/b5"
     * gives the path nodes "outgoing" and "outgoing/001" and the resource node "outgoing/001/b5".
     * The last node is a resource because depth 3 equals the token count of 3. Blank tokens, as
     * from doubled slashes, are skipped and do not advance depth.
     */
    protected List<TreeNode> buildTreeNodes(Collection<String> paths) {
        List<TreeNode> nodes = new ArrayList<>();
        for (String path : paths) {
            String[] pathTokens = path.split("/");
            List<TreeNode> children = nodes;
            StringBuilder fullPath = new StringBuilder();
            int depth = 1;
            for (String pathToken : pathTokens) {
                if (StringUtils.isNotBlank(pathToken)) {
                    fullPath.append(pathToken).append("/");
                    TreeNode pathNode = findOrCreateNode(
                            children,
                            fullPath.toString().substring(0, fullPath.length() - 1),
                            pathToken,
                            pathTokens.length == depth++);
                    // The next token is looked up among this node's children.
                    children = pathNode.getChildren();
                }
            }
        }
        return nodes;
    }

    /**
     * Siblings are matched on their single "pathToken" segment, not on their full name. An
     * existing node is returned unchanged, so the resource flag only affects nodes created here.
     * New nodes are named by full path and typed "resource" or "path".
     */
    protected TreeNode findOrCreateNode(List<TreeNode> nodes, String fullPath, String pathPart, boolean resource) {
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
	 * The StreamResource is tied to the node selected when it is built, so each new selection
	 * needs a fresh anchor. The old anchor is detached, and the new one is inserted at the edit
	 * button's index, which puts it back just before Edit. The download attribute makes the
	 * browser save the file rather than open it, and the existing button is moved into the new
	 * anchor.
	 */
	protected void updateDownloadLink() {
		if (downloadAnchor != null) {
			downloadAnchor.remove();
			buttonBar.remove(downloadAnchor);
		}
		
		downloadAnchor = new Anchor(createDownloadResource(), null);
		downloadAnchor.getElement().setAttribute("download", true);
		buttonBar.addComponentAtIndex(buttonBar.indexOf(editButton), downloadAnchor);
		downloadAnchor.add(downloadButton);
	}
	
	/**
	 * The file name is the last path segment plus ".csv", so "outgoing/001/b5" downloads as
	 * "b5.csv". The stream factory runs only when the browser requests the link, reading the node
	 * captured here.
	 */
	private StreamResource createDownloadResource() {
        TreeNode node = treeGrid.getSelectedItems().iterator().next();
        String fileName = node.getName();
        if (fileName.lastIndexOf("/") != -1) {
            fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
        }
        return new StreamResource(fileName + ".csv", 
                (Serializable & InputStreamFactory)(() -> readStagedFile(node)));
	}

    @Override
    public boolean onExit(Runnable exitClosure) {
        // Returning true lets the user leave the screen without a prompt; exitClosure is not used.
        return true;
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_staging_area";
    }
    
	/**
	 * Looks the resource up again at download time. When it no longer exists, an error
	 * notification is shown and null is returned.
	 */
	private InputStream readStagedFile(TreeNode node) {
        IStagedResource resource = controller.getSymmetricEngine().getStagingManager().find(node.getName());
        if (resource.exists()) {
            return resource.getInputStream();
        } else {
            CommonUiUtils.notifyError("File not found");
            return null;
        }
    }

    /**
     * Every filter change rebuilds the whole tree from the staging manager, not just the visible
     * rows.
     */
    private void onFilterChanged(AbstractField.ComponentValueChangeEvent<TextField, String> event) {
        filterText = event.getValue();
        onRefresh();
    }

    /**
     * Removes the node's loaded children from treeData, iterating over a copy because items are
     * removed inside the loop. Children that are still expanded are collapsed first.
     * TreeGrid.collapse fires this handler for them with isFromClient false, so only the outer
     * call, started by the user, rebuilds the provider.
     */
    private void onCollapse(CollapseEvent<TreeNode, TreeGrid<TreeNode>> event) {
        TreeNode node = event.getItems().iterator().next();
        expandedNodes.remove(node);
        for (TreeNode child : new ArrayList<>(treeData.getChildren(node))) {
            if (expandedNodes.contains(child)) {
                treeGrid.collapse(child);
            }
            treeData.removeItem(child);
        }
        // Puts a placeholder back so the node stays expandable; the next expand reloads children
        // against the matchingNodes current at that time.
        treeData.addItem(node, new TreeNode(node.getName(), "placeholder"));
        if (event.isFromClient()) {
            restoreTreeState();
        }        
    }

    /**
     * Loads children only when the first child is still a placeholder, adding just those in
     * matchingNodes and giving each with children its own placeholder. When the node was already
     * loaded, the expansion is recorded and nothing else changes.
     */
    private void onExpand(ExpandEvent<TreeNode, TreeGrid<TreeNode>> event) {
        TreeNode node = event.getItems().iterator().next();
        expandedNodes.add(node);
        TreeNode firstChild = treeData.getChildren(node).get(0);
        if (node.hasChildren() && firstChild.getType().equals("placeholder")) {
            treeData.removeItem(firstChild);
            for (TreeNode child : node.getChildren()) {
                if (matchingNodes.contains(child)) {
                    treeData.addItem(node, child);
                    if (child.hasChildren()) {
                        treeData.addItem(child, new TreeNode(child.getName(), "placeholder"));
                    }
                }
            }
            restoreTreeState();
        }
    }

    /**
     * File actions apply only to a selected node without children. Before download is enabled, the
     * anchor is rebuilt so its link targets the new selection. Edit and remove follow their write
     * flags, and any other selection disables all three.
     */
    private void onSelectionChanged(boolean downloadButtonEnabled, boolean editButtonEnabled, boolean removeButtonEnabled,
    		SelectionEvent<Grid<TreeNode>, TreeNode> event) {
        if (!treeGrid.getSelectedItems().isEmpty() && !treeGrid.getSelectedItems().iterator().next().hasChildren()) {
        	if (downloadButtonEnabled) {
        		updateDownloadLink();
        		downloadButton.setEnabled(true);
        	}
        	editButton.setEnabled(editButtonEnabled);
        	removeButton.setEnabled(removeButtonEnabled);
        } else {
        	downloadButton.setEnabled(false);
        	editButton.setEnabled(false);
        	removeButton.setEnabled(false);
        }
    }

    /**
     * The resource's last update time in milliseconds is wrapped in a Date and formatted.
     */
    private Object formatLastUpdateTime(TreeNode item) {
        IStagedResource resource = findResource(item);
        if (resource != null) {
            return UiUtils.formatDateTime(new Date(resource.getLastUpdateTime()));
        } else {
            return "";
        }
    }

    /**
     * Returns the size as a number for resources, and an empty string for folders and
     * placeholders.
     */
    private Object formatByteCount(TreeNode item) {
        IStagedResource resource = findResource(item);
        if (resource != null) {
            return resource.getSize();
        } else {
            return "";
        }
    }

    /**
     * Shows the state enum's name for resources.
     */
    private Object formatStatus(TreeNode item) {
        IStagedResource resource = findResource(item);
        if (resource != null) {
            return resource.getState().name();
        } else {
            return "";
        }
    }

    /**
     * Shows "File" when isFileResource is true and "Memory" otherwise.
     */
    private Object formatType(TreeNode item) {
        IStagedResource resource = findResource(item);
        if (resource != null) {
            if (resource.isFileResource()) {
                return "File";
            } else {
                return "Memory";
            }
        } else {
            return "";
        }
    }

    /**
     * Static, because it uses only the node. Resources get the text icon, and every other type,
     * placeholders included, gets the folder icon.
     */
    private static HorizontalLayout createNameCell(TreeNode node) {
        HorizontalLayout cell = new HorizontalLayout();
        Image icon = new Image();
        cell.add(icon);
        if (node.getType().equals("resource")) {
            icon.setSrc("/icons/text.png");
        } else {
            icon.setSrc("/icons/folder.png");
        }

        String name = node.getName();
        // Show only the last path element
        if (name.lastIndexOf("/") != -1) {
            name = name.substring(name.lastIndexOf("/") + 1);
        }
        cell.add(new Span(name));
                
        return cell;
    }

    /**
     * The selection is read when the dialog is confirmed, not when Remove was clicked. The
     * resource is found first, then its path is removed from the manager and the resource is
     * deleted. An audit event is recorded and the tree is refreshed. The cast is needed because
     * removeResourcePath is called on StagingManager rather than on the interface.
     */
    private void onRemoveClicked(ConsoleController controller, ClickEvent e) {
        ConfirmDialog.show(UI.getCurrent(), "Are you sure you want to remove the selected file?", 
                new ConfirmDialog.ConfirmCloseListener() {

                    private static final long serialVersionUID = 1L;

                    @Override
                    public void onClose(ConfirmDialog dialog) {
                        if (dialog.isConfirmed()) {
                            StagingManager stagingManager = (StagingManager) controller.getSymmetricEngine().getStagingManager();
                            String filePath = treeGrid.getSelectedItems().iterator().next().getName();
                            IStagedResource resource = stagingManager.find(filePath);
                            stagingManager.removeResourcePath(filePath);
                            resource.delete();
                            String nodeId = controller.getSymmetricEngine().getNodeId();
					        controller.getConsoleEventService().addEvent(
					        	new ConsoleEvent(controller.getConsoleUser().getUserId(),
					        			         "Remove staging file", 
					        			         nodeId, nodeId, 
					        			         null, filePath
					        ));  
                           
                            onRefresh();
                        }
                    }
                });
    }
    
	/**
	 * The limit comes from staging.screen.edit.max.bytes and is inclusive: with a limit of 1000, a
	 * 1000-byte file opens and a 1001-byte file gets a notification instead.
	 */
	private void onEditClicked(ConsoleController controller, ClickEvent e) {
	    IStagedResource resource = findResource(treeGrid.getSelectedItems().iterator().next());
	    if (resource.getSize() <= controller.getSymmetricEngine().getParameterService().getLong(
		 	      "staging.screen.edit.max.bytes")) {
	        StagingFileEditDialog dialog = new StagingFileEditDialog(controller, resource);
	        dialog.open();      
	    } else {
	        CommonUiUtils.notify(controller.getMessage("The selected file is too large to be edited via the web console."));
	    }
	}

	/**
	 * Records who downloaded which path; the file bytes come from the anchor's StreamResource.
	 */
	private void onDownloadClicked(ConsoleController controller, ClickEvent e) {
        String nodeId = controller.getSymmetricEngine().getNodeId();
        controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), 
                                                                      "Download staging file", 
                                                                      nodeId, nodeId, 
                                                                      null, treeGrid.getSelectedItems().iterator().next().getName()
        ));  
	}
	
	/**
	 * Inner class, so apply can read the outer grid's selection and log through the outer log.
	 */
	class StagingFileEditDialog extends AbstractDialog {
	    
	    private static final long serialVersionUID = 1L;
	    
	    IStagedResource resource;
	    TextArea contentArea;
	    
	    public StagingFileEditDialog(ConsoleController controller, IStagedResource resource) {
            super(controller, "Edit " + resource.getFile().getName(), null, false, (Object[])null);
            this.resource = resource;
            
            setCloseOnEsc(true);
            setCloseOnOutsideClick(true);
            setResizable(true);
            setHeight("630px");
            setWidth("800px");    
            
            // A FileStagedResource is read through its own reader, with lines joined by the system
            // separator. If that throws, the raw file bytes are decoded with the platform charset.
            // Other resources are read as raw bytes. Any failure is logged and shown, and the
            // dialog is still built.
            try {
                if (resource instanceof FileStagedResource) {
                    BufferedReader reader = null;
                    try {
                        reader = ((FileStagedResource)resource).getReader();
                        contentArea.setValue(reader.lines().collect(Collectors.joining(System.lineSeparator())));
                    } catch (Exception ex) {
                        contentArea.setValue(new String(Files.readAllBytes(Paths.get(resource.getFile().getCanonicalPath()))));
                    } finally {
                        // The resource is closed only when its reader was actually obtained.
                        if (reader != null) {
                            resource.close();
                        }
                    }
                } else {
                    contentArea.setValue(new String(Files.readAllBytes(Paths.get(resource.getFile().getCanonicalPath()))));
                }
            } catch (Exception ex) {
                String errorText = "Failed to read " + resource.getFile().getName();
                StagingAreaPanel.this.log.warn(errorText, ex);
                CommonUiUtils.notifyError(errorText);
            }
            // Relabels the inherited apply button as Save.
            applyButton.setText(controller.getMessage("Save"));
	    }
	    
	    @Override
	    protected void addComponentsToLayout(VerticalLayout layout) {
	        contentArea = new TextArea();
	        contentArea.setWidthFull();
	        contentArea.setHeight("66px");

	        layout.add(contentArea);
	        layout.expand(contentArea);
	    }

	    @Override
	    protected boolean apply() {
	        try {
	            IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
	            if (resource instanceof FileStagedResource && 
	                (parameterService.is("stream.to.file.encrypt.enabled", false) ||
	                 parameterService.is("stream.to.file.compression.enabled", false))) {
	                BufferedWriter writer = ((FileStagedResource)resource).getWriter(controller.getSymmetricEngine().getParameterService().
                            getLong("stream.to.file.threshold.bytes"));
	                try {
	                    writer.write(contentArea.getValue());
	                } finally {
	                    // The finally block closes the resource even when the write throws.
	                    resource.close();
	                }
	            } else {
	                FileWriter writer = new FileWriter(resource.getFile());
	                try {
	                    writer.write(contentArea.getValue());
	                } finally {
	                    writer.close();
	                }
	                resource.refreshLastUpdateTime();
	            }
	            String nodeId = controller.getSymmetricEngine().getNodeId();
	            controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), 
	                                                                          "Edit staging file", 
	                                                                          nodeId, nodeId, 
	                                                                          null, treeGrid.getSelectedItems().iterator().next().getName()
	            ));  
	            applied = true;
	            return true;
	        } catch (IOException ex) {
	            String errorText = "Failed to write to " + resource.getFile().getName();
	            StagingAreaPanel.this.log.warn(errorText, ex);
                CommonUiUtils.notifyError(errorText);
	        }
	        return false;
	    }
	}

	/**
	 * Static, because the test dialog needs only the controller.
	 */
	private static void onTestStagingClicked(ConsoleController controller, ClickEvent e) {
        StagingTestDialog dialog = new StagingTestDialog(controller);
        dialog.open();		
	}

	/**
	 * After confirmation, clean(0) returns how many objects were removed. That count goes into the
	 * audit event and the notification, and the tree is refreshed first so it no longer lists
	 * them.
	 */
	private void onClearStagingClicked(ConsoleController controller, ClickEvent e) {
        ConfirmDialog.show(UI.getCurrent(), 
        		"All staged resources that are not currently being written to will be removed.  Are you sure you want to do this?", 
        		new ConfirmDialog.ConfirmCloseListener() {
                    private static final long serialVersionUID = 1L;
                    @Override
		            public void onClose(ConfirmDialog dialog) {  
                        if (dialog.isConfirmed()) {    
                        	IStagingManager stagingManager = controller.getSymmetricEngine().getStagingManager();
                        	long count = stagingManager.clean(0);
                        	String nodeId = controller.getSymmetricEngine().getNodeId();
                        	controller.getConsoleEventService().addEvent(
                        			new ConsoleEvent(controller.getConsoleUser().getUserId(),
                        					         "Clear staging", nodeId, nodeId, null, controller.getMessage("Number of objects cleared: %s", count)
                        	));
                        	
                        	onRefresh();
                        	notification("Number of objects cleared: %s", count);
                        }
                    }
        		}
        );
	}

	private void onRefreshClicked(ClickEvent e) {
		onRefresh();
	}

	private void onRunJobClicked(ConsoleController controller, ClickEvent e) {
        String jobName = "Stage Management";
		IJobManager jobManager = controller.getSymmetricEngine().getJobManager();
		IJob job = jobManager.getJob(jobName);
		// This check only decides whether to start; StageJobTask checks again in the background,
		// since the job may start between the two checks. The audit event is recorded once the
		// dialog is shown, whatever the task later returns.
		if (!job.isRunning()) {
            InProgressDialog<Boolean> runningDialog = new InProgressDialog<>(
                    String.format("Running %s...", jobName),
                    new StageJobTask(jobName), controller.getBackgroundRefresherService());
            runningDialog.show();
    		String nodeId = controller.getSymmetricEngine().getNodeId();
		    controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), 
		    																			"Run Job Now",
		                                                                                nodeId, nodeId, 
		                                                                                null, jobName
		    ));      		    
		} else {
			notification("Cannot invoke the job.  It is already running.");
		}
	}
	
	/**
	 * doWork runs runJob and returns its Boolean; doUI receives that value as an Object and casts
	 * it back for onJobFinished.
	 */
	class StageJobTask implements InProgressDialog.InProgressWorker {

	    String jobName;

        public StageJobTask(String jobName) {
            this.jobName = jobName;
        }
        
        /**
         * Returns false without invoking when the job is already running.
         */
        public Boolean runJob() {
            IJobManager jobManager = StagingAreaPanel.this.controller.getSymmetricEngine().getJobManager();
            IJob job = jobManager.getJob(jobName);
            if (!job.isRunning()) {
                StagingAreaPanel.this.log.info("Invoking the '{}' job manually", jobName);
                job.invoke(true);
                return true;
            } else {
                return false;
            }
        }
        
        /**
         * False means the job was already running. The tree is refreshed in both cases, which
         * hides the run prompt once the job has a last execution time.
         */
        public void onJobFinished(Boolean data) {
            if (!data) {
                StagingAreaPanel.this.notification("Cannot invoke the job.  It is already running.");
            }
            StagingAreaPanel.this.onRefresh();
        }

        @Override
        public void doUI(Object o) {
            onJobFinished((Boolean)o);
        }

        @Override
        public Object doWork() {
            return runJob();
        }

	}
}
