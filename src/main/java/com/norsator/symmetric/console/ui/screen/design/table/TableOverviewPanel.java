/*
 * Shows a diagram of one node group link's table and file sync setup, and opens the add-tables
 * wizard when a palette item is dropped on the design area or clicked. The constructor places the
 * palette beside a vertical split. The top of the split holds the scrolling diagram and the bottom
 * holds the property sheet. The constructor then calls refreshDesignDiagram, which rebuilds the
 * diagram groups from the link's current counts and stores the link summary that group selection
 * later passes to the property sheet. Selecting a group sends either that summary or a node group
 * to the sheet, and opens the sheet halfway until the user drags the splitter.
 */
package com.norsator.symmetric.console.ui.screen.design.table;

import com.norsator.symmetric.console.service.IDesignService;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.norsator.symmetric.console.ui.screen.configure.GroupLinkEditPanel;
import com.norsator.symmetric.console.ui.screen.design.DesignUtils;
import com.norsator.symmetric.console.ui.screen.design.DiagramGroup;
import com.norsator.symmetric.console.ui.screen.design.GroupDoubleClickedEvent;
import com.norsator.symmetric.console.ui.screen.design.GroupMovedEvent;
import com.norsator.symmetric.console.ui.screen.design.GroupSelectedEvent;
import com.norsator.symmetric.console.ui.screen.design.IDesign;
import com.norsator.symmetric.console.ui.screen.design.LinkEvent;
import com.norsator.symmetric.console.ui.screen.design.LinkSelectedEvent;
import com.norsator.symmetric.console.ui.screen.design.NodeGroupLinkSummary;
import com.norsator.symmetric.console.ui.screen.diagram.TableDiagram;
import com.norsator.symmetric.console.ui.wizard.table.AddTablesWizard;
import com.vaadin.flow.component.dnd.DragSource;
import com.vaadin.flow.component.dnd.DropTarget;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.splitlayout.SplitLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.vaadin.ui.common.CustomSplitLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a graphical view of the source and target nodes for a given group link
 * represented by the argument.
 *
 * The TablePalette provides a set of draggable gui elements which can be dropped
 * on the design area to open the wizard that configures table sync or file sync
 * for transmitting data between nodes.
 */
public class TableOverviewPanel extends UIVerticalLayout implements ITitled, IView, IDesign {
    private static final long serialVersionUID = 1L;

    final Logger log = LoggerFactory.getLogger(getClass());

    IUIController controller;
    IDesignService designService;
    NodeGroupLink link;
    /**
     * Replaced on every rebuildDiagramFromConfig, and groupSelectedEvent hands this latest copy to
     * the property sheet when a sync group is selected.
     */
    NodeGroupLinkSummary linkSummary;
    TablePalette tablePalette;
    TablePropertySheet tablePropertySheet;
    VerticalLayout rightLayout;
    CustomSplitLayout vSplit;
    /**
     * Set to true when the user finishes a splitter drag and never cleared, so from then on
     * selecting a group no longer moves the splitter.
     */
    boolean vSplitPositionChanged;
    VerticalLayout bottomLayout;
    VerticalLayout designLayout;
    Scroller designPanel;
    TableDesignDiagram designDiagram;
    TableDiagram diagram;
    Scroller diagramPanel;
    VerticalLayout wrapperLayout = new VerticalLayout();
    /**
     * Starting splitter position as a percentage of the height, which leaves the property sheet
     * almost hidden until a group is selected.
     */
    static final float MAX_PANEL_POSITION = 99;



    public TableOverviewPanel(IUIController controller, NodeGroupLink link) {
        super(controller, null, "Table Design View");
        this.link = link;
        content.setSpacing(false);
        content.setMargin(false);
        content.setSizeFull();
        setSpacing(false);
        setMargin(false);
        this.controller = controller;
        this.designService = controller.getSymmetricEngine().getExtensionService().getExtensionPoint(IDesignService.class);
        // The property sheet and the palette both receive this panel so their actions can call
        // back into it, and both exist before the layouts that hold them are built.
        tablePropertySheet = new TablePropertySheet(controller,this);
        tablePalette = new TablePalette(this);
        rightLayout = new VerticalLayout();
        rightLayout.setSizeFull();
        rightLayout.setSpacing(false);
        rightLayout.setMargin(false);
        rightLayout.addClassName("design-container-div-style");
        vSplit = new CustomSplitLayout();
        vSplit.setOrientation(SplitLayout.Orientation.VERTICAL);
        vSplit.setSizeFull();
        vSplit.setSplitterPosition(MAX_PANEL_POSITION);
        // once the user moves the splitter, selecting a group no longer repositions it
        vSplit.addSplitterDragendListener(event -> vSplitPositionChanged = true);


        // Placeholder that gives the scroller a fixed content area of 1000 by 1000 pixels;
        // refreshDesignDiagram at the end of the constructor swaps it for a diagram of the same
        // size.
        Div sizingDiv = new Div();
        sizingDiv.setHeight("1000px");
        sizingDiv.setWidth("1000px");

        designLayout = new VerticalLayout();
        designLayout.setSpacing(false);
        // Dropping a palette item opens the same wizards as clicking it, but only for users with
        // write privilege on Add Tables/File Sync. Other components and any other item type, such
        // as the transform constant, are ignored.
        DropTarget<VerticalLayout> extension = DropTarget.create(designLayout);
        extension.addDropListener(event -> {
            Object object = event.getDragSourceComponent().orElse(null);
            if(object instanceof TablePaletteItem && controller.getConsoleUser().hasPrivilegeWrite("Add Tables/File Sync")) {
                if(TablePaletteItem.TABLES_ALL.equals(((TablePaletteItem)object).getType())) {
                    addTables(false);
                } else if(TablePaletteItem.TABLES_SUBSET.equals(((TablePaletteItem)object).getType())) {
                    addTables(true);
                } else if(TablePaletteItem.TABLES_FILE.equals(((TablePaletteItem)object).getType())){
                    addFiles();
                }
            }
        });
        designPanel = new Scroller();
        designPanel.setSizeFull();
        designPanel.setContent(sizingDiv);
        designLayout.add(designPanel);

        vSplit.addToPrimary(designLayout);
        vSplit.addToSecondary(tablePropertySheet);

        rightLayout.addAndExpand(vSplit);

        HorizontalLayout topLayout = new HorizontalLayout();
        topLayout.setSpacing(false);
        topLayout.setMargin(false);
        topLayout.setSizeFull();
        topLayout.add(tablePalette);
        topLayout.addAndExpand(rightLayout);
        topLayout.addClassName("design-horizontal-outer-div");

        content.add(topLayout);

        // Must run after designPanel is created, because it replaces the scroller's content.
        refreshDesignDiagram();
    }

    /**
     * For the items in the TablePalette, use different types of dragsource components
     * so that they are grouped logically in the palette.
     *
     * @param labelName
     * @param type - drag source type
     * @param componentLayout - the layout to add the drag source to
     * @param icon
     */
    protected void addItemToPanelSection(String labelName, String type, HorizontalLayout componentLayout, Icon icon){
        // Builds the same icon-over-label markup that TablePalette.addItemPalette uses and makes
        // the item a drag source, so the design area's drop listener can branch on its type;
        // unlike the palette, it adds no click listener.
        StringBuilder buttonText = new StringBuilder();
        buttonText.append("<div>")
                .append(icon.getElement().getOuterHTML())
                .append("</div><div>")
                .append(labelName)
                .append("</div>");
        TablePaletteItem item = new TablePaletteItem( buttonText.toString() );
        item.setType(type);

        DragSource<TablePaletteItem> extension = DragSource.create(item);
        extension.setDragData(item);
        componentLayout.add(item);
        componentLayout.setVerticalComponentAlignment(FlexComponent.Alignment.START, item);
    }

    public void refreshDesignDiagram() {
        // A new TableDiagram is created on each refresh and given the groups of the newly rebuilt
        // designDiagram, so the rebuild must run before the groups are read.
        diagram = new TableDiagram(false, this);
        rebuildDiagramFromConfig(controller.getConsoleUser().getUserId());
        diagram.getDiagramDetail().setDiagramGroups(designDiagram.getDiagramGroups());
        diagram.setHeight("1000px");
        diagram.setWidth("1000px");
        designPanel.setContent(diagram);
    }

    /**
     * Rebuild the design diagram groups from the current table and file sync
     * configuration of the group link.
     */
    protected void rebuildDiagramFromConfig(String userId) {
        // recreate a Diagram class from the links
        designDiagram = new TableDesignDiagram();
        // The diagram id comes from the link's string form and is stamped into every group built
        // below.
        designDiagram.setId(link.toString());
        designDiagram.setLastUpdateTime(new Date());
        designDiagram.setLastUpdateBy(userId);
        designDiagram.setCreateTime(new Date());
        designDiagram.setCreateBy(userId);
        designDiagram.getDiagramGroups().clear();
        // set up the diagram group counts
        linkSummary = DesignUtils.buildTableCountsByGroupLink(controller.getSymmetricEngine(), link);
        int defaultCount = linkSummary.getDefaultTables().size();
        int defaultTransformCount = linkSummary.getDefaultTableTransformCount();
        int unboundTransformCount = linkSummary.getDefaultUnboundTableTransformCount();
        int subsetCount = linkSummary.getSubsetTables().size();
        int subsetTransformCount = linkSummary.getSubsetTableTransformCount();
        int fileCount = linkSummary.getFileDirectories().size();
        // Layout grid in pixels: the source sits at x 25 and the sync groups one column right at x
        // 175. Rows are 90 apart around y 105, so the subset group sits at y 15, full tables at
        // 105 and files at 195.
        int xStart = 25;
        int xOffset = 150;
        int yGroupStart = 105;
        int yOffset = 90;
        DiagramGroup defaultGroup = null;
        DiagramGroup subsetGroup = null;
        DiagramGroup fileGroup = null;
        List<String> targetIds = new ArrayList<>();
        List<String> sourceGroupTargetIds = new ArrayList<>();
        // if there are table or file sync objects, set the source group target id to those special ids
        // otherwise set it to the target group id so that it has a line to the group.
        if( defaultCount > 0 || subsetCount > 0 || fileCount > 0){
            // targetIds is one shared list passed to every sync group, so each sync group draws a
            // line to the target group.
            targetIds.add(link.getTargetNodeGroupId());
        } else {
            // With nothing configured, the source links straight to the target, and the target
            // moves into the middle column at x 175 instead of 325.
            sourceGroupTargetIds.add(link.getTargetNodeGroupId());
        }
        if( defaultCount > 0){
            sourceGroupTargetIds.add(TablePaletteItem.TABLES_ALL);
            defaultGroup = buildGroup(TablePaletteItem.TABLES_ALL,TablePaletteItem.TABLES_ALL,designDiagram.getId(), xStart + xOffset,yGroupStart, targetIds, defaultCount, defaultTransformCount, unboundTransformCount, null, false, false);
        }
        if( subsetCount > 0){
            sourceGroupTargetIds.add(TablePaletteItem.TABLES_SUBSET);
            subsetGroup = buildGroup(TablePaletteItem.TABLES_SUBSET,TablePaletteItem.TABLES_SUBSET,designDiagram.getId(), xStart + xOffset,yGroupStart - yOffset, targetIds, subsetCount, subsetTransformCount, 0, null, false, false);
        }
        if( fileCount > 0){
            sourceGroupTargetIds.add(TablePaletteItem.TABLES_FILE);
            fileGroup = buildGroup(TablePaletteItem.TABLES_FILE,TablePaletteItem.TABLES_FILE,designDiagram.getId(), xStart + xOffset,yGroupStart + (yOffset ), targetIds, fileCount, 0, 0,  null, false, false);
        }

        String sourceDatabaseType = DesignUtils.getDatabaseTypeByNodeGroup(controller.getSymmetricEngine(), link.getSourceNodeGroupId());
        boolean sourceLogBased = DesignUtils.isLogBased(controller.getSymmetricEngine(), link.getSourceNodeGroupId());
        boolean sourceLoadOnly = DesignUtils.isLoadOnly(controller.getSymmetricEngine(), link.getSourceNodeGroupId());
        String targetDatabaseType = DesignUtils.getDatabaseTypeByNodeGroup(controller.getSymmetricEngine(), link.getTargetNodeGroupId());
        boolean targetLogBased = DesignUtils.isLogBased(controller.getSymmetricEngine(), link.getTargetNodeGroupId());
        boolean targetLoadOnly = DesignUtils.isLoadOnly(controller.getSymmetricEngine(), link.getTargetNodeGroupId());

        String sourceNodeGroupId = link.getSourceNodeGroupId();
        // For a link from a group to itself, the source gets a suffixed id so that source and
        // target become two distinct diagram groups. Its display name stays the plain group id,
        // and groupSelectedEvent maps the suffix back.
        if (sourceNodeGroupId.equals(link.getTargetNodeGroupId())) {
            sourceNodeGroupId = sourceNodeGroupId + "_source";
        }
        // always build the source and target groups
        DiagramGroup sourceGroup = buildGroup(sourceNodeGroupId,link.getSourceNodeGroupId(),designDiagram.getId(), xStart,yGroupStart, sourceGroupTargetIds, 0, 0, 0,sourceDatabaseType, sourceLoadOnly, sourceLogBased);
        // The target gets null target ids, so no lines leave it.
        DiagramGroup targetGroup = buildGroup((link.getTargetNodeGroupId()),link.getTargetNodeGroupId(),designDiagram.getId(), targetIds.size() > 0 ? xStart + 2*xOffset : xStart + xOffset,yGroupStart, null, 0, 0, 0,targetDatabaseType, targetLoadOnly, targetLogBased);


        // Groups are added source first, then the full, subset and file groups where present, then
        // the target.
        designDiagram.getDiagramGroups().add(sourceGroup);
        if( defaultGroup != null) {
            designDiagram.getDiagramGroups().add(defaultGroup);
        }
        if( subsetGroup != null) {
            designDiagram.getDiagramGroups().add(subsetGroup);
        }
        if( fileGroup != null) {
            designDiagram.getDiagramGroups().add(fileGroup);
        }
        designDiagram.getDiagramGroups().add(targetGroup);

    }

    protected void addTables(boolean isSubset) {
        // Routers for this link are fetched before the privilege check and passed to the wizard;
        // without write privilege nothing opens.
        List<Router> routers = controller.getSymmetricEngine().getTriggerRouterService().getRoutersByGroupLink(link);
        if( controller.getConsoleUser().hasPrivilegeWrite("Add Tables/File Sync")) {

            // The anonymous subclass only delegates close to the wizard's own close.
            AddTablesWizard window = new AddTablesWizard(controller, false, false, routers, null, this) {
                private static final long serialVersionUID = 1L;

                @Override
                public void close() {
                    super.close();
                }
            };
            window.open();
        }
    }
    protected void addFiles() {
        // Opens AddTablesWizard with the same arguments and the same privilege check that
        // addTables uses.
        List<Router> routers = controller.getSymmetricEngine().getTriggerRouterService().getRoutersByGroupLink(link);
        if( controller.getConsoleUser().hasPrivilegeWrite("Add Tables/File Sync")) {

            AddTablesWizard window = new AddTablesWizard(controller, false, false, routers, null, this) {
                private static final long serialVersionUID = 1L;

                @Override
                public void close() {
                    super.close();
                }
            };
            window.open();
        }
    }

    /**
     * Convenience method to simplify constructing a DiagramGroup from all the subelements.
     * @param id
     * @param name
     * @param diagramId
     * @param x
     * @param y
     * @param targetIds
     * @param count
     * @param transformCount
     * @param unboundTransformCount the number of config issues related to transforms
     * @return the diagram group with its display text set
     */
    public DiagramGroup buildGroup(String id, String name, String diagramId, int x, int y, List<String> targetIds, int count, int transformCount, int unboundTransformCount, String databaseType, boolean loadOnly, boolean logBased) {
        // Sync group ids get a Vaadin icon plus count lines and no name. Any other id is treated
        // as a node group and gets a centered database image chosen from the mapped database type,
        // with Load Only and Log Based tags as the flags say.
        DiagramGroup group = new DiagramGroup();
        StringBuilder displayText = new StringBuilder();
        String iconHtml = null;
        group.setId(id);
        group.setDiagramId(diagramId);
        group.setX(x);
        group.setY(y);
        group.setTargetGroupIds(targetIds);

        if( id.equals(TablePaletteItem.TABLES_ALL)){
            iconHtml = new Icon(VaadinIcon.TABLE).getElement().getOuterHTML();
        } else if( id.equals(TablePaletteItem.TABLES_SUBSET)){
            iconHtml = new Icon(VaadinIcon.PIE_CHART).getElement().getOuterHTML();
        } else if( id.equals(TablePaletteItem.TABLES_FILE)){
            iconHtml = new Icon(VaadinIcon.FILE).getElement().getOuterHTML();
        } else {
            Image nodeImage = new Image("/icons/databases/" + DesignUtils.getMappedDatabaseType(databaseType) + "-48x48.png", "");
            String imageText = String.format("<img style=\"display: block; margin-left: auto; margin-right: auto\" src=\"%s\"/>", nodeImage.getSrc());
            if (loadOnly) {
                imageText += "<div class='node-deployment-type'>Load Only</div>";
            }
            if (logBased) {
                imageText += "<div class='node-deployment-type'>Log Based</div>";
            }
            group.setText(imageText);
            group.setName(name);
        }
        if( iconHtml != null) {
            displayText.append("<div class='node-text'>");
            // Example: count 1 for the file id reads 1 directory, count 3 for a table id reads 3
            // tables, and count 0 reads 0 tables.
            displayText.append(iconHtml).append(" ").append(count).append(id.equals(TablePaletteItem.TABLES_FILE) ? (count ==1 ? " directory" : " directories") : " table" + (count == 1 ? "" : "s"));
            // Extra lines are appended only for positive counts: transformCount 2 adds 2
            // transforms, and unboundTransformCount 1 adds 1 config issue in red.
            if( transformCount > 0) {
                displayText.append("</br><span class='transform-count'>").append(transformCount).append(" transform" + (transformCount == 1 ? "" : "s")).append("</span>");
            }
            if( unboundTransformCount > 0) {
                displayText.append("</br><span class='transform-count' style='color:red'>").append(unboundTransformCount).append(" config issue" + (unboundTransformCount == 1 ? "" : "s")).append("</span>");
            }
            displayText.append("</div>");
            group.setText(displayText.toString());
        }


        return group;
    }


    @Override
    public void groupSelectedEvent(GroupSelectedEvent event) {
        // A null or empty selection changes nothing; otherwise only the first selected id is used.
        if( event.getNodeIds() != null && event.getNodeIds().size() > 0){
            if( !vSplitPositionChanged ) {
                // Opens the property sheet to half height unless the user has already dragged the
                // splitter.
                vSplit.setSplitterPosition(50);
            }
            String nodeId = event.getNodeIds().get(0);
            // Sync group ids open the property sheet with the link summary from the last rebuild.
            // Any other id is taken as a node group id; a suffixed self-link source id maps to its plain group id.
            if( nodeId != null && (TablePaletteItem.TABLES_ALL.equals(nodeId) || TablePaletteItem.TABLES_FILE.equals(nodeId) || TablePaletteItem.TABLES_SUBSET.equals(nodeId)) ) {
                tablePropertySheet.setLink(link);
                tablePropertySheet.setLinkSummary(linkSummary);
                tablePropertySheet.setSource(nodeId);
            } else {
                boolean selfLinkSource = link.getSourceNodeGroupId().equals(link.getTargetNodeGroupId())
                        && (link.getSourceNodeGroupId() + "_source").equals(nodeId);
                // For example, with a self-link on group A, selecting A_source shows group A in
                // the sheet.
                NodeGroup nodeGroup = new NodeGroup(selfLinkSource ? link.getSourceNodeGroupId() : nodeId);
                tablePropertySheet.setSource(nodeGroup);
            }
        }

    }

    /**
     * Double clicks, moves and link selections are ignored by this view.
     */
    @Override
    public void groupDoubleClickedEvent(GroupDoubleClickedEvent event) {

    }


    @Override
    public void groupMovedEvent(GroupMovedEvent event) {

    }

    @Override
    public void linkEvent(LinkEvent event) {
        // The local link shadows the field and is filled from the event's ids; a new
        // GroupLinkEditPanel is then created, initialized and refreshed. Link removals are
        // ignored.
        if (!event.isRemoved()) {
            NodeGroupLink link = new NodeGroupLink();
            link.setSourceNodeGroupId(event.getSourceNodeId());
            link.setTargetNodeGroupId(event.getTargetNodeId());
            GroupLinkEditPanel panel = new GroupLinkEditPanel(controller);
            panel.init();
            panel.onRefresh();

        }
    }

    @Override
    public void linkSelectedEvent(LinkSelectedEvent event) {

    }


    @Override
    public String getTitleKey() {
        // No title key is supplied; the title is the one given to the superclass constructor.
        return null;
    }

    @Override
    public void init() {
    }

    @Override
    public void onRefresh(Object... params) {
        // Refreshing rebuilds the whole diagram from the current configuration through
        // refreshDesignDiagram.
        refreshDesignDiagram();

    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        // Exit is never blocked, and the closure is not run here.
        return true;
    }

    @Override
    public String getDocAnchor() {
        return null;
    }

    @Override
    public void applicationClosing() {

    }

}
