/*
 * Builds a Vaadin property panel that shows one node group link's configuration either as a
 * catalog, schema and table tree of trigger routers (full or subset tables) or as a flat grid of
 * file trigger routers. setLinkSummary, and setLink for the file view, must be called before
 * setSource or refresh, because buildTableDisplay reads both fields. refresh clears the shared
 * tree grid's columns and rebuilds the shared layout, adding warning rows with Fix buttons for
 * unbound transforms above the tree. Catalog and schema rows are CatalogSchemaSummary nodes that
 * compute their cells by walking their children, while TableSummary leaf rows compute their cells
 * once from a trigger router and the summary's transform map. Clicking a cell in a leaf row sends
 * the controller to a configuration view filtered by that row's id.
 */
package com.norsator.symmetric.console.ui.screen.design.table;

import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.screen.design.DesignUtils;
import com.norsator.symmetric.console.ui.screen.design.NodeGroupLinkSummary;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.Grid.Column;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent.Alignment;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.transform.TransformPoint;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.impl.TransformService.TransformTableNodeGroupLink;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.Label;

/**
 * The sheet is its own item-click listener for the tree grid, so the cell navigation in
 * onComponentEvent uses the same controller and grid that the build methods set up.
 */
public class TablePropertySheet extends UIVerticalLayout implements ITitled, IView,  ComponentEventListener<ItemClickEvent<TablePropertySheet.CatalogSchemaSummary>> {
    private static final long serialVersionUID = 1L;
    /**
     * Holds whatever was last passed to setSource, even when it is not a String and nothing was
     * rebuilt.
     */
    Object value;
    /**
     * Scrolling container whose content is swapped for the layout that buildTableDisplay returns
     * on each refresh.
     */
    Scroller panel;
    IUIController controller;
    ISymmetricEngine engine;
    NodeGroupLink link;
    NodeGroupLinkSummary linkSummary;
    /**
     * One grid instance lives for the whole sheet; each rebuild refills its items and re-adds its
     * columns rather than creating a new grid.
     */
    TreeGrid<CatalogSchemaSummary> treeGrid = new TreeGrid<>();
    /**
     * The catalog-level root rows of the current tree; the expand and collapse listeners read this
     * field when clicked, so it has to point at the newest roots.
     */
    List<CatalogSchemaSummary> items = new ArrayList<>();
    /**
     * Asked to redraw its design diagram after a transform is fixed, so the diagram matches the
     * saved change.
     */
    TableOverviewPanel overviewPanel;
    /**
     * Shared result container; buildTableDisplay empties and refills it, and then returns this
     * same instance.
     */
    VerticalLayout layout = new VerticalLayout();
    
    /**
     * Sizes the sheet to fill its parent and puts one borderless scroller inside it; nothing is
     * displayed until setSource or refresh runs.
     */
    public TablePropertySheet(IUIController controller, TableOverviewPanel overviewPanel) {
        super();
        this.setSizeFull();
        this.controller = controller;
        this.engine = controller.getSymmetricEngine();
        this.overviewPanel = overviewPanel;
        panel = new Scroller();
        panel.setSizeFull();
        panel.addClassName("noborder");
        add(panel);
        // The tree grid is reused by every refresh, so it is listened to once.
        treeGrid.addItemClickListener(this);
    }

    /**
     * Only a String source is treated as a display type such as "all", "subset" or "file"; any
     * other object is stored but the content is left unchanged.
     */
    public void setSource(Object source) {
        this.value = source;
        if (source instanceof String) {
            refresh((String)source);
        }
    }

    /**
     * Removing the columns first is required because buildTableDisplay adds every column to the
     * same grid again; without it each refresh would add a second set of headers.
     */
    public void refresh(String type) {
        treeGrid.removeAllColumns();
        panel.setContent(buildTableDisplay(type));
    }

    /**
     * The type picks the trigger routers and header: "all" shows default tables, "subset" shows
     * subset tables, and "file" shows file directories and returns early. Any other value leaves
     * the router list empty, so only unbound-transform warnings and an empty tree are shown.
     */
    protected VerticalLayout buildTableDisplay(String type) {
        layout.removeAll();
        List<TriggerRouter> displayTriggerRouters = new ArrayList<>();
        // The expand and collapse links are built on each call and passed to buildTableHeader as
        // its right-hand part, so they appear only in the "all" and "subset" views.
        Button collapseAll = UiUtils.createLinkButton("collapse", null, new CollapseAllClickListener(controller));
        collapseAll.setIconAfterText(true);
        Button expandAll = UiUtils.createLinkButton("expand", null, new ExpandAllClickListener(controller));
        collapseAll.setIconAfterText(true);
        HorizontalLayout headerRightLayout = new HorizontalLayout(collapseAll, expandAll);
        if ("all".equals(type)) {
            // Collectors.toList gives a new list, so the view works on its own list rather than on
            // the summary's collection.
            displayTriggerRouters = linkSummary.getDefaultTables().stream().collect(Collectors.toList());
            layout.add(buildTableHeader(displayTriggerRouters, VaadinIcon.TABLE, "Full Tables", linkSummary.getDefaultTableTransformCount(),
                    linkSummary.getDefaultSyncOnIncomingCount(), headerRightLayout));
        } else if ("subset".equals(type)) {
            displayTriggerRouters = linkSummary.getSubsetTables().stream().collect(Collectors.toList());
            layout.add(buildTableHeader(displayTriggerRouters, VaadinIcon.PIE_CHART, "Subset Tables", linkSummary.getSubsetTableTransformCount(),
                    linkSummary.getSubsetSyncOnIncomingCount(), headerRightLayout));
        } else if ("file".equals(type)) {
            // Keeps the file trigger routers whose router link has the same source node group as
            // this sheet's link; the target group is not compared, so link must be set beforehand.
            List<FileTriggerRouter> fileTriggerRouters = engine.getFileSyncService().getFileTriggerRouters(false).stream().filter(currentFileTriggerRouter -> {
                return currentFileTriggerRouter.getRouter().getNodeGroupLink().getSourceNodeGroupId().equals(link.getSourceNodeGroupId()); 
             }).collect(Collectors.toList());
           layout.add(buildFileHeader(fileTriggerRouters, VaadinIcon.FILE, "File Directories"));
           layout.add(buildFileGrid(fileTriggerRouters));
           // The file view stops here, so it shows no unbound-transform warnings and no tree grid.
           return layout;
        }
        // Each transform in this list gets a warning row with a Fix button that tries to bind it
        // to one of the displayed tables.
        if (linkSummary.getUnboundTransformTables() != null && linkSummary.getUnboundTransformTables().size() > 0) {
            VerticalLayout unboundTransformLayout = new VerticalLayout();

            // The three names start as empty strings and stay empty when no trigger router
            // matches, in which case Fix writes empty source names.
            for (TransformTableNodeGroupLink transformTableLink : linkSummary.getUnboundTransformTables()) {
                String fixCatalog = "";
                String fixSchema = "";
                String fixTable = "";
                // first, check if we have a router that has a valid target table name that matches the transform
                Router routerMatch = null;
                Trigger triggerMatch = null;
                // Routers are checked in list order and the first hit wins. Within each entry the
                // router's target table is tested before the trigger's source table, so an earlier
                // entry that matches only by source table beats a later entry that matches by
                // target table.
                for (TriggerRouter tr : displayTriggerRouters) {
                    if (StringUtils.isNotEmpty(tr.getRouter().getTargetTableName()) &&
                            tr.getRouter().getTargetTableName().equals(transformTableLink.getSourceTableName())) {
                        routerMatch = tr.getRouter();
                        triggerMatch = tr.getTrigger();
                        break;
                    } else if (StringUtils.isNotEmpty(tr.getTrigger().getSourceTableName()) &&
                            tr.getTrigger().getSourceTableName().equals(transformTableLink.getSourceTableName())) {
                        // otherwise, look for an entry with the exact source table name
                        routerMatch = tr.getRouter();
                        triggerMatch = tr.getTrigger();
                        break;
                    }
                }
                // Router target names win where they are set. useSourceCatalogSchema then replaces
                // catalog and schema with the trigger's source names, which may be null. For
                // example, target table "T2" with useSourceCatalogSchema gives the trigger's
                // catalog and schema together with table "T2".
                if (routerMatch != null) {
                    // if we think we have a match, roll up to get the right catalog/schema/table fields
                    if (StringUtils.isNotEmpty(routerMatch.getTargetTableName())) fixTable = routerMatch.getTargetTableName();
                    if (StringUtils.isNotEmpty(routerMatch.getTargetSchemaName())) fixSchema = routerMatch.getTargetSchemaName();
                    if (StringUtils.isNotEmpty(routerMatch.getTargetCatalogName())) fixCatalog = routerMatch.getTargetCatalogName();
                    if (routerMatch.isUseSourceCatalogSchema()) {
                        fixCatalog = triggerMatch.getSourceCatalogName();
                        fixSchema = triggerMatch.getSourceSchemaName();
                    }
                    if (StringUtils.isEmpty(fixTable)) {
                        // if we have no table name somehow, let's try the trigger
                        fixTable = triggerMatch.getSourceTableName();
                    }
                }

                // Warning row with the Fix button first and the message after it.
                HorizontalLayout itemLayout = new HorizontalLayout();
                Label transformLabel = new Label(VaadinIcon.WARNING, " Transform ID : "
                        + transformTableLink.getTransformId() + " is not configured properly and will not fire. " );
                transformLabel.addClassName("warningLabel");
                // The fix object is stored on the button itself and read back from the event
                // source, so each button carries the names worked out for its own transform.
                Button autoFixTransformButton = new Button(controller.getMessage("Fix"));
                autoFixTransformButton.setEnabled(true);
                TransformAutoFix autoFix = new TransformAutoFix(fixCatalog, fixSchema, fixTable, transformTableLink);
                ComponentUtil.setData(autoFixTransformButton, "autoFix", autoFix);
                // Order matters here: the link is changed and saved, the diagram is redrawn, and
                // the transform is taken out of the summary's unbound list before refresh, so the
                // rebuilt view no longer lists it.
                autoFixTransformButton.addClickListener((ComponentEventListener<ClickEvent<Button>>)   clickEvent -> {
                    TransformAutoFix transformAutoFix = (TransformAutoFix) ComponentUtil.getData(clickEvent.getSource(), "autoFix");
                    transformAutoFix.fix();
                    engine.getTransformService().saveTransformTable(transformAutoFix.getTransformTableNodeGroupLink(), false);
                    overviewPanel.refreshDesignDiagram();
                    linkSummary.getUnboundTransformTables().remove(transformAutoFix.getTransformTableNodeGroupLink());
                    this.refresh(type);
                });
                itemLayout.add(autoFixTransformButton);
                itemLayout.add(transformLabel);
                unboundTransformLayout.add(itemLayout);
            }
            layout.add(unboundTransformLayout);

        }

        // create new list of triggerrouters grouped by catalog and schema
        Map<String, Map<String,List<TriggerRouter>>> catalogSchemaMap = new HashMap<>();
        for(TriggerRouter tr : displayTriggerRouters) {
            // The first router seen for a catalog creates that catalog's map together with a
            // schema list that already holds this router; later routers for the catalog go through
            // the else branch.
            Map<String,List<TriggerRouter>> catalogMap = catalogSchemaMap.get(tr.getTrigger().getSourceCatalogName());
            if (catalogMap == null) {
                catalogMap = new HashMap<String,List<TriggerRouter>>();
                List<TriggerRouter> triggerRouters = new ArrayList<>();
                triggerRouters.add(tr);
                catalogMap.put(tr.getTrigger().getSourceSchemaName(), triggerRouters);
                catalogSchemaMap.put(tr.getTrigger().getSourceCatalogName(), catalogMap);
            } else {
                // A new schema within a known catalog gets its own list before the router is
                // added.
                List<TriggerRouter> triggerRouters = catalogMap.get(tr.getTrigger().getSourceSchemaName());
                if (triggerRouters == null) {
                    triggerRouters = new ArrayList<>();
                    catalogMap.put(tr.getTrigger().getSourceSchemaName(), triggerRouters);
                }
                triggerRouters.add(tr);
            }
        }
        // Toggler placed right-aligned above the grid; the columns registered with it below can be
        // shown or hidden by the user.
        ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
        layout.add(columnVisibilityToggler);
        layout.setHorizontalComponentAlignment(Alignment.END,columnVisibilityToggler);
        // Reassigned, not cleared, so the expand and collapse listeners see the new roots.
        items = new ArrayList<>();
        for(Entry<String, Map<String,List<TriggerRouter>>> entry : catalogSchemaMap.entrySet()) {
            // Builds the three-level tree: one catalog row, one schema row per schema, and one
            // TableSummary per trigger router, so each schema row has at least one table.
            CatalogSchemaSummary catSummary = new CatalogSchemaSummary(entry.getKey() == null ? "(default)" : entry.getKey(), CatalogSchemaSummary.TYPE_CATALOG);
            List<CatalogSchemaSummary> schemaSummaryList = new ArrayList<>();
            for (Entry<String, List<TriggerRouter>>schemaEntry : entry.getValue().entrySet()) {
                CatalogSchemaSummary schemaSummary = new CatalogSchemaSummary(schemaEntry.getKey() == null ? "(default)" : schemaEntry.getKey(), CatalogSchemaSummary.TYPE_SCHEMA);
                List<CatalogSchemaSummary> tableSummaryList = new ArrayList<>();
                for (TriggerRouter tr : schemaEntry.getValue()) {
                    // Each TableSummary computes all its display values in its constructor from
                    // the current linkSummary.
                    TableSummary tableSummary = new TableSummary(tr);
                    tableSummaryList.add(tableSummary);
                }
                schemaSummary.setChildren(tableSummaryList);
                schemaSummaryList.add(schemaSummary);
            }
            catSummary.setChildren(schemaSummaryList);
            items.add(catSummary);
        }

        // getChildren is the child provider, so leaf rows, whose children stay as the default
        // empty list, show no expand toggle.
        treeGrid.setItems(items,CatalogSchemaSummary::getChildren);
        treeGrid.addClassNames("default","table-property-sheet");
        // add columns
        treeGrid.addHierarchyColumn(CatalogSchemaSummary::getName).setHeader("Catalog/Schema");
        // Key "sourceTable" is what onComponentEvent matches to open the table trigger view;
        // parent rows show a table count in this column.
        treeGrid.addColumn(CatalogSchemaSummary::getTableName).setHeader("Source Table").setKey("sourceTable");
        // Subset columns exist only in the subset view, and their keys route clicks to the router
        // view.
        if ("subset".equals(type)) {
            treeGrid.addColumn(CatalogSchemaSummary::getSubsetType).setHeader("Subset Type").setKey("subsetType");
            treeGrid.addColumn(CatalogSchemaSummary::getSubsetExpression).setHeader("Expression").setKey("subsetExpression");
        }
        // Channel column: a leaf shows its channel id and a parent shows how many distinct
        // channels are below it.
        columnVisibilityToggler.addColumn(treeGrid.addColumn(CatalogSchemaSummary::getChannel).setHeader("Channel").setKey("channel"), 
                "Channel");

        // Leaf rows give strings with HTML span markup or "ALL", and parent rows give a count;
        // each cell gets a new Label built from that string.
        columnVisibilityToggler.addColumn(treeGrid.addColumn(new ComponentRenderer<Label,CatalogSchemaSummary>(summary -> {
            return new Label(summary.getSyncOn());
        }))
                .setHeader("DML Type").setKey("syncon").setClassNameGenerator(item-> {return "align-center";}),
                "DML Type");
        // Its key "transforms" lets a leaf click open the transform view filtered by that table's
        // transform ids.
        columnVisibilityToggler.addColumn(treeGrid.addColumn(new ComponentRenderer<Label,CatalogSchemaSummary>(summary -> {
            return new Label(summary.getTransforms());
        }))
                .setHeader("Transforms").setKey("transforms").setClassNameGenerator(item-> {return "align-center";}),
                "Transforms");
        // No key is set, so the click handler never navigates from this column.
        columnVisibilityToggler.addColumn(treeGrid.addColumn(new ComponentRenderer<Label,CatalogSchemaSummary>(summary -> {
            return new Label(summary.getSyncIncoming());
        }))
                .setHeader("Sync Incoming").setClassNameGenerator(item-> {return "align-center";}),
                "Sync Incoming");
        // Target catalog and schema columns start hidden and can only be shown through the
        // toggler; parent rows show empty strings here.
        columnVisibilityToggler.addColumn(treeGrid.addColumn(CatalogSchemaSummary::getTargetCatalog).setHeader("Target Catalog"),
                "Target Catalog").setVisible(false);
        columnVisibilityToggler.addColumn(treeGrid.addColumn(CatalogSchemaSummary::getTargetSchema).setHeader("Target Schema"),
                "Target Schema").setVisible(false);
        // Target Table is not registered with the toggler, so it is always visible, and without a
        // key it is not clickable.
        treeGrid.addColumn(new ComponentRenderer<Label,CatalogSchemaSummary>(summary -> {
            return new Label(summary.getTargetTable()); 
        })).setHeader("Target Table");
        // Runs after every column is added, so all of them, including the subset ones, can be
        // resized.
        for(Column<CatalogSchemaSummary> column : treeGrid.getColumns()) {
            column.setResizable(true);
        }
        // Depth 2 opens the catalog and schema levels, so table rows are visible straight after a
        // build; the expand link uses the same depth.
        treeGrid.expandRecursively(items, 2);
        treeGrid.setHeight("200px");

        layout.add(treeGrid);
        layout.setHeight("100%");
        return layout;
    }
    
    /**
     * The count shown is the size of the already filtered list, followed by the given description.
     */
    public HorizontalLayout buildFileHeader(List<FileTriggerRouter> fileTriggerRouters, VaadinIcon icon, String typeDescription) {
        HorizontalLayout headerLayout = new HorizontalLayout();
        Icon iconComponent = new Icon(icon);
        iconComponent.addClassName("property-icon-sm enabled");
        Span countSpan = new Span(Integer.toString(fileTriggerRouters.size()));
        countSpan.addClassName("property-count-sm enabled");
        Span descriptionSpan = new Span(typeDescription);
        descriptionSpan.addClassName("property-description-sm enabled");
        headerLayout.add(iconComponent,countSpan,descriptionSpan);
       return headerLayout;
    }
    
    /**
     * One row per file trigger router; this method returns a new layout and does not touch the
     * shared layout field.
     */
    public VerticalLayout buildFileGrid(List<FileTriggerRouter> fileTriggerRouters) {
        VerticalLayout layout = new VerticalLayout();
        Grid<FileTriggerRouter> grid = new Grid<>();
        grid.setItems(fileTriggerRouters);
        grid.setSizeFull();
        // The cast to a Serializable value provider lets columns of different value types share
        // one form, such as the boolean Recurse column.
        grid.addColumn((ValueProvider<FileTriggerRouter, Serializable>) fileTrigger -> {
            return fileTrigger.getFileTrigger().getBaseDir();
        }).setHeader("Source Directory");
        grid.addColumn((ValueProvider<FileTriggerRouter, Serializable>) fileTrigger -> {
            return fileTrigger.getFileTrigger().isRecurse();
        }).setHeader("Recurse");
        grid.addColumn((ValueProvider<FileTriggerRouter, Serializable>) fileTrigger -> {
            return fileTrigger.getFileTrigger().getIncludesFiles();
        }).setHeader("Include Files");
        grid.addColumn((ValueProvider<FileTriggerRouter, Serializable>) fileTrigger -> {
            return fileTrigger.getFileTrigger().getExcludesFiles();
        }).setHeader("Exclude Files");
        grid.addColumn((ValueProvider<FileTriggerRouter, Serializable>) fileTrigger -> {
            return fileTrigger.getTargetBaseDir();
        }).setHeader("Target Directory");
        for(Column<FileTriggerRouter> column : grid.getColumns()) {
            column.setResizable(true);
        }
        layout.add(grid);
        return layout;
    }
    
    /**
     * The table count is the list size. The transform and sync-on-incoming parts appear only when
     * their counts are above zero, and the text is plural past one, for example 1 gives
     * "transform" and 3 gives " transforms". The extra layout is last and takes the remaining
     * width.
     */
    public HorizontalLayout buildTableHeader(List<TriggerRouter> displayTriggerRouters, VaadinIcon icon, String typeDescription, int transformCount, int syncOnIncomingCount, HorizontalLayout additionalLayout) {
        HorizontalLayout headerLayout = new HorizontalLayout();
        Icon tableIcon = new Icon(icon);
        tableIcon.addClassName("property-icon-sm.enabled");
        Span countSpan = new Span(Integer.toString(displayTriggerRouters.size()));
        countSpan.addClassName("property-count-sm.enabled");
        Span descriptionSpan = new Span(typeDescription);
        descriptionSpan.addClassName("property-description-sm.enabled");
        headerLayout.add(tableIcon,countSpan,descriptionSpan);

        if (transformCount > 0) {
            Icon transformIcon = new Icon(VaadinIcon.RANDOM);
            Span transformCountSpan = new Span(String.valueOf(transformCount));
            Span transformDescription = new Span(transformCount > 1 ? " transforms" : "transform");
            transformIcon.addClassName("non-default");
            transformCountSpan.addClassName("non-default");
            transformDescription.addClassName("property-description-sm.enabled");
            headerLayout.add(transformIcon,transformCountSpan,transformDescription);
        }
        if (syncOnIncomingCount > 0) {
            Icon soiIcon = new Icon(VaadinIcon.RETWEET);
            Span soiCountSpan = new Span(String.valueOf(syncOnIncomingCount));
            Span soiDescription = new Span(" sync on incoming tables");
            soiIcon.addClassName("non-default");
            soiCountSpan.addClassName("non-default");
            soiDescription.addClassName("property-description-sm enabled");
            headerLayout.add(soiIcon,soiCountSpan,soiDescription);
        }

        // Expanding pushes the expand and collapse links to the right edge of the header row.
        headerLayout.addAndExpand(additionalLayout);
        headerLayout.setVerticalComponentAlignment(Alignment.CENTER, additionalLayout);
        return headerLayout;
    }

    /**
     * Link whose source node group filters the file view.
     */
    public NodeGroupLink getLink() {
        return link;
    }

    /**
     * Must be set before a "file" refresh, which reads the link's source node group id.
     */
    public void setLink(NodeGroupLink link) {
        this.link = link;
    }

    /**
     * Summary supplying the table lists, counts, transform map and unbound transforms for this
     * link.
     */
    public NodeGroupLinkSummary getLinkSummary() {
        return linkSummary;
    }

    /**
     * Must be set before any table refresh; TableSummary construction and the header counts read
     * it.
     */
    public void setLinkSummary(NodeGroupLinkSummary linkSummary) {
        this.linkSummary = linkSummary;
    }

    /**
     * No title key is given; the sheet's title comes from outside.
     */
    @Override
    public String getTitleKey() {
        return null;
    }

    /**
     * Nothing is set up here; the constructor and refresh do all the building.
     */
    @Override
    public void init() {
    }

    /**
     * Ignores view refresh requests; content changes only through setSource or refresh.
     */
    @Override
    public void onRefresh(Object... params) {

    }

    /**
     * Always lets the user leave this view.
     */
    @Override
    public boolean onExit(Runnable exitClosure) {
        return true;
    }

    /**
     * No documentation anchor is given for this view.
     */
    @Override
    public String getDocAnchor() {
        return null;
    }


    /**
     * Navigation happens only for leaf rows, meaning rows with no children, and only for keyed
     * columns. The key picks the target view, and the filter is built from the row's own ids; for
     * example, a Transforms click on a table with ids t1 and t2 sends "filter=t1,t2". Catalog and
     * schema rows and unkeyed columns do nothing.
     */
    @Override
    public void onComponentEvent(ItemClickEvent<CatalogSchemaSummary> event) {
        if (event != null && event.getItem() != null && event.getColumn() != null && 
                treeGrid != null && event.getItem() != null && event.getColumn().getKey() != null) {
            if (event.getItem().getChildren().isEmpty()) {                
                if (event.getColumn().getKey().equals("sourceTable")) {
                    controller.goToView(controller.getMessage("Configure"), controller.getMessage("Table Triggers"),
                            "filter="+event.getItem().getTriggerId());
                } else if (event.getColumn().getKey().equals("transforms")) {
                    controller.goToView(controller.getMessage("Configure"), controller.getMessage("Transforms"),
                            "filter="+event.getItem().getTransformIds());
                } else if (event.getColumn().getKey().equals("channel")) {
                    controller.goToView(controller.getMessage("Configure"), controller.getMessage("Channels"),
                            "filter="+event.getItem().getChannel());
                } else if (event.getColumn().getKey().equals("subsetType") || 
                        event.getColumn().getKey().equals("subsetExpression")) {
                    controller.goToView(controller.getMessage("Configure"), controller.getMessage("Routers"),
                            "filter="+event.getItem().getRouterId());
                }
            }
        }
    }


    /**
     * Inner class that reads the sheet's items field on each click, so it expands the tree from
     * the latest build even though it was created earlier.
     */
    public class ExpandAllClickListener implements ComponentEventListener<ClickEvent<Button>> {
        private static final long serialVersionUID = 1L;
        IUIController controller;
        public ExpandAllClickListener(IUIController controller) {
            this.controller = controller;
        }
        @Override
        public void onComponentEvent(ClickEvent<Button> event) {
            // Depth 2 again opens the catalog and schema levels under each root.
            treeGrid.expandRecursively(items, 2);
        }
    }

    /**
     * Like the expand listener, it works on whatever roots items holds at the time of the click.
     */
    public class CollapseAllClickListener implements ComponentEventListener<ClickEvent<Button>> {
        private static final long serialVersionUID = 1L;
        IUIController controller;
        public CollapseAllClickListener(IUIController controller) {
            this.controller = controller;
        }
        @Override
        public void onComponentEvent(ClickEvent<Button> event) {
            treeGrid.collapseRecursively(items,2);
        }
    }

    /**
     * Orders trigger routers by the natural string order of their source schema names.
     */
    public class TriggerRouterComparatorBySchema implements Comparator<TriggerRouter> {
        @Override
        public int compare(TriggerRouter o1, TriggerRouter o2) {
            return o1.getTrigger().getSourceSchemaName().compareTo(o2.getTrigger().getSourceSchemaName());
        }
    }
    /**
     * Orders trigger routers by the natural string order of their source catalog names.
     */
    public class TriggerRouterComparatorByCatalog implements Comparator<TriggerRouter> {
        @Override
        public int compare(TriggerRouter o1, TriggerRouter o2) {
            return o1.getTrigger().getSourceCatalogName().compareTo(o2.getTrigger().getSourceCatalogName());
        }
    }

    /**
     * Leaf row for one trigger router. Display strings and counts are worked out once in
     * initialize during construction, so a row does not reflect later changes to the summary until
     * the tree is rebuilt.
     */
    public class TableSummary extends CatalogSchemaSummary {
        TriggerRouter triggerRouter;
        /**
         * These icons are never added as components; their outer HTML is pasted into display
         * strings, with colors set in the constructor.
         */
        Icon syncIncomingIcon = new Icon(VaadinIcon.RETWEET);
        Icon transformExtractIcon = new Icon(VaadinIcon.RANDOM);
        Icon transformLoadIcon = new Icon(VaadinIcon.RANDOM);
        int extractTransformCount;
        int loadTransformCount;
        /**
         * HTML for the Transforms cell, filled only when the transform map has an entry for this
         * table.
         */
        StringBuilder transformString = new StringBuilder();
        /**
         * Ids of every transform found for this table's target, in map order; the click filter
         * joins them with commas.
         */
        List<String> transformIds = new ArrayList<>();
        /**
         * Becomes 1 when the trigger does not sync all of insert, update and delete, otherwise
         * stays 0; parent rows add these up.
         */
        int nonDefaultDMLCount;
        String nonDefaultDMLString;
        String targetCatalog;
        String targetSchema;
        String targetTable;
        /**
         * Number of distinct transform targets when there is more than one, otherwise 1 if the
         * shown target differs from the source table, otherwise 0.
         */
        int nonDefaultTargetTable;
        Set<String> targetTables = new HashSet<>();

        /**
         * Feeds the parent rows' DML Type count.
         */
        public int getNonDefaultDML() {
            return nonDefaultDMLCount;
        }

        public TableSummary(TriggerRouter triggerRouter) {
            // Empty name keeps the hierarchy column blank for table rows; the type marks the row
            // as a table.
            super("",TYPE_TABLE);
            this.syncIncomingIcon.setColor("#ef8030");
            this.transformExtractIcon.setColor("#ef8030");
            this.transformLoadIcon.setColor("#BC4D00");
            this.triggerRouter = triggerRouter;
            initialize();
        }

        /**
         * Always empty for table rows.
         */
        public String getTitle() {
            return "";
        }

        @Override
        public String getTableName() {
            // The source table name from the trigger, shown in the Source Table column.
            return triggerRouter.getTrigger().getSourceTableName();
        }

        @Override
        public String getChannel() {
            // Channel id of the trigger; catalog and schema rows count these as distinct values.
            return triggerRouter.getTrigger().getChannelId();
        }

        @Override
        public String getSubsetType() {
            // The router type is shown as the subset type.
            return triggerRouter.getRouter().getRouterType();
        }
        
        @Override
        public String getRouterId() {
            // Used as the filter when a subset cell is clicked.
            return triggerRouter.getRouterId();
        }

        @Override
        public String getSubsetExpression() {
            // A "column" router shows the text before the first '=' of its expression, for example
            // "REGION=:NODE_ID" gives "REGION". Any other non-null type shows "..." and a null
            // type shows "empty".
            String type = triggerRouter.getRouter().getRouterType();
            if (type != null) {
                if (type.equals("column")) {
                    return triggerRouter.getRouter().getRouterExpression().substring(0, triggerRouter.getRouter().getRouterExpression().indexOf("="));
                }
                return "...";
            }
            return "empty";
        }

        @Override
        public String getTargetTable() {
            // The display target: it may be wrapped in a non-default span or be an "n target
            // tables" summary.
            return targetTable;
        }

        @Override
        public String getTransforms() {
            // Empty when the table has no transforms.
            return transformString.toString();
        }

        @Override
        public String getSyncIncoming() {
            // Parent rows count a table as syncing on incoming whenever this string is non-empty.
            return triggerRouter.getTrigger().isSyncOnIncomingBatch() ? syncIncomingIcon.getElement().getOuterHTML() : "";
        }

        /**
         * Number of transforms at the extract point; parent rows add these up.
         */
        public int getExtractTransformCount() {
            return this.extractTransformCount;
        }

        /**
         * Number of transforms at any point other than extract; parent rows add these up.
         */
        public int getLoadTransformCount() {
            return this.loadTransformCount;
        }

        /**
         * Raw target catalog, with no markup; shown only when the hidden column is turned on.
         */
        public String getTargetCatalog() {
            return this.targetCatalog;
        }

        /**
         * Raw target schema, with no markup; shown only when the hidden column is turned on.
         */
        public String getTargetSchema() {
            return this.targetSchema;
        }

        /**
         * Parent rows add these up into their "Remapped" count.
         */
        public int getNonDefaultTargetTable() {
            return this.nonDefaultTargetTable;
        }

        /**
         * Looks up the transforms for this table's fully qualified target name, as built by
         * DesignUtils, in a map keyed by transform point. Extract lists are read before load
         * lists, and each transform overwrites the target fields, so the last one read wins, from
         * load when load transforms exist. When more than one distinct target is found, for
         * example three, the target shows as "3 target tables" and the count is 3.
         */
        protected void initialize() {
            // need to figure out how many target tables there are
            if (linkSummary.getTransformTables().containsKey(DesignUtils.getFullyQualifiedTargetTableName(triggerRouter))) {
                if (linkSummary.getTransformTables().get(DesignUtils.getFullyQualifiedTargetTableName(triggerRouter)).get(TransformPoint.EXTRACT) != null) {
                    for (TransformTableNodeGroupLink transform : linkSummary.getTransformTables()
                            .get(DesignUtils.getFullyQualifiedTargetTableName(triggerRouter)).get(TransformPoint.EXTRACT)) {
                        targetTables.add(transform.getFullyQualifiedTargetTableName());
                        targetCatalog = transform.getTargetCatalogName();
                        targetSchema = transform.getTargetSchemaName();
                        targetTable = transform.getTargetTableName();
                    }
                }
                if (linkSummary.getTransformTables().get(DesignUtils.getFullyQualifiedTargetTableName(triggerRouter)).get(TransformPoint.LOAD) != null) {
                    for (TransformTableNodeGroupLink transform : linkSummary.getTransformTables()
                            .get(DesignUtils.getFullyQualifiedTargetTableName(triggerRouter)).get(TransformPoint.LOAD)) {
                        targetTables.add(transform.getFullyQualifiedTargetTableName());
                        targetCatalog = transform.getTargetCatalogName();
                        targetSchema = transform.getTargetSchemaName();
                        targetTable = transform.getTargetTableName();
                    }
                } 
                if (targetTables.size() > 1) {                    
                    targetTable = targetTables.size() + " target tables"; 
                    nonDefaultTargetTable = targetTables.size();
                }
            } else {
                // With no transforms, useSourceCatalogSchema copies all three source names.
                // Otherwise each router target name is used only when it is non-null, and the
                // table falls back to the source table name.
                if (this.triggerRouter.getRouter().isUseSourceCatalogSchema()) {
                    targetCatalog = triggerRouter.getTrigger().getSourceCatalogName();
                    targetSchema = triggerRouter.getTrigger().getSourceSchemaName();
                    targetTable = triggerRouter.getTrigger().getSourceTableName();
                } else {
                    if (triggerRouter.getRouter().getTargetCatalogName() != null) {
                        targetCatalog = triggerRouter.getRouter().getTargetCatalogName();
                    }
                    if (triggerRouter.getRouter().getTargetSchemaName() != null) {
                        targetSchema = triggerRouter.getRouter().getTargetSchemaName();
                    }
                    if (triggerRouter.getRouter().getTargetTableName() != null) {
                        targetTable = triggerRouter.getRouter().getTargetTableName();
                    } else {
                        targetTable = triggerRouter.getTrigger().getSourceTableName();
                    }
                }
            }           

            // A target that differs from the source table, such as "orders_copy" for source
            // "orders", is wrapped in a non-default span and counts as 1. An "n target tables"
            // summary is wrapped too, but its count stays n because it is raised only from zero.
            if (this.targetTable != null && !this.targetTable.equals(this.triggerRouter.getTrigger().getSourceTableName())) {
                StringBuilder targetTableDisplay = new StringBuilder(targetTable);
                if (this.nonDefaultTargetTable == 0) {
                    this.nonDefaultTargetTable++;
                }
                targetTableDisplay.insert(0, "<span class='non-default'>");
                targetTableDisplay.append("</span>");
                this.targetTable = targetTableDisplay.toString();
            }

            // Second pass over the same map to collect transform ids and count them by point;
            // every point other than EXTRACT is counted as load.
            Map<TransformPoint, List<TransformTableNodeGroupLink>> transforms =
                    linkSummary.getTransformTables().get(DesignUtils.getFullyQualifiedTargetTableName(triggerRouter));
            if (transforms != null) {
                for (Entry<TransformPoint, List<TransformTableNodeGroupLink>> entry : transforms.entrySet()) {
                    for (TransformTableNodeGroupLink t : entry.getValue()) {
                        this.transformIds.add(t.getTransformId());
                        if (entry.getKey().equals(TransformPoint.EXTRACT)) {
                            this.extractTransformCount++;
                        } else {
                            this.loadTransformCount++;
                        }
                    }
                }
                // One transform of a kind shows just its icon, and two or more add the count. For
                // example, 2 extract and 1 load give the extract icon with "(2)" and then the load
                // icon.
                if (this.extractTransformCount > 1) {
                    transformString.append(transformExtractIcon.getElement().getOuterHTML()).append("<span style='color:#ef8030;'>(").append(this.extractTransformCount).append(")</span>"); 
                } else if (this.extractTransformCount == 1) {
                    transformString.append(transformExtractIcon.getElement().getOuterHTML());
                }
                if (this.loadTransformCount > 1) {
                    transformString.append(transformLoadIcon.getElement().getOuterHTML()).append("<span style='color:#BC4D00;'>(").append(this.loadTransformCount).append(")</span>"); 
                } else if (this.loadTransformCount == 1) {
                    transformString.append(transformLoadIcon.getElement().getOuterHTML());
                }
            } 

            // All three DML flags give "ALL". Otherwise the row is marked non-default and lists
            // the enabled letters, for example insert and delete give "I D ", and none enabled
            // gives an empty span.
            if (triggerRouter.getTrigger().isSyncOnInsert() && triggerRouter.getTrigger().isSyncOnUpdate() &&
                    triggerRouter.getTrigger().isSyncOnDelete()) {
                nonDefaultDMLString = "ALL";
            } else {
                nonDefaultDMLCount++;
                StringBuilder syncOn = new StringBuilder();
                syncOn.append("<span class='non-default'>");
                if (triggerRouter.getTrigger().isSyncOnInsert()) syncOn.append("I ");
                if (triggerRouter.getTrigger().isSyncOnUpdate()) syncOn.append("U ");
                if (triggerRouter.getTrigger().isSyncOnDelete()) syncOn.append("D ");
                syncOn.append("</span>");
                nonDefaultDMLString = syncOn.toString();
            }
        }

        @Override
        public String getTriggerId() {
            return triggerRouter.getTriggerId();
        }

        /**
         * Comma-joined ids used as the Transforms navigation filter; empty when there are no
         * transforms.
         */
        public String getTransformIds() {
            return String.join(",", this.transformIds);
        }
        
        @Override
        public String getSyncOn() {
            // Either "ALL" or the span of DML letters built in initialize.
            return nonDefaultDMLString;
        }

        /**
         * Fully qualified target names collected from transforms; empty when the table has none,
         * and the parent target count reads it.
         */
        public Set<String> getTargetTables() {
            return this.targetTables;
        }
    }

    // nested node grid for grouping catalog, schema, tables
    public class CatalogSchemaSummary {
        /**
         * The type decides how the aggregate getters walk the tree: catalog rows look at
         * grandchildren and schema rows at children, and both of those reach table rows.
         */
        public static final int TYPE_CATALOG = 1;
        public static final int TYPE_SCHEMA = 2;
        public static final int TYPE_TABLE = 3;

        String name;
        /**
         * Table rows keep this default empty list, which is how the click handler tells leaves
         * apart from parent rows.
         */
        List<CatalogSchemaSummary> children = new ArrayList<>();
        int type;
        public CatalogSchemaSummary(String name, int type){
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }
        public void setChildren(List<CatalogSchemaSummary> children) {
            this.children = children;
        }
        public List<CatalogSchemaSummary> getChildren() {
            return this.children;
        }
        /**
         * Counts table rows; for example, a catalog whose schemas hold 2 and 3 tables shows "5".
         * TableSummary overrides this with its table name.
         */
        public String getTableName() {
            int count = 0;
            if (type == TYPE_CATALOG) {
                for(CatalogSchemaSummary child : getChildren()) {
                    count += child.getChildren().size();
                }
            } else if (type == TYPE_SCHEMA) {
                count = getChildren().size();
            }
            return String.valueOf(count);
        }
        /**
         * Counts distinct channel ids of the tables below; for example channels a, a and b give
         * "2".
         */
        public String getChannel() {
            Set<String> channels = new HashSet<>();
            for(CatalogSchemaSummary child: getChildren()) {
                if (type == TYPE_CATALOG) {
                    for(CatalogSchemaSummary grandChild : child.getChildren()) {
                        channels.add(grandChild.getChannel());
                    } 
                } else {
                    channels.add(child.getChannel());
                }
            }
            return String.valueOf(channels.size());
        }
        public String getSubsetType() {
            return "";
        }

        public String getSubsetExpression() {
            return "";
        }

        /**
         * Parent rows add nothing themselves; only table rows return real counts.
         */
        public int getExtractTransformCount() {
            return 0;
        }

        public int getLoadTransformCount() {
            return 0;
        }

        /**
         * Adds up the extract and load counts of the tables below, for example "Extract:3 Load:1"
         * as colored spans, or an empty string when both are zero.
         */
        public String getTransforms() {
            int extractCount = 0;
            int loadCount = 0;
            for(CatalogSchemaSummary child: getChildren()) {
                if (type == TYPE_CATALOG) {
                    for(CatalogSchemaSummary grandChild : child.getChildren()) {
                        extractCount += grandChild.getExtractTransformCount();
                        loadCount += grandChild.getLoadTransformCount();
                    }
                } else { 
                    extractCount += child.getExtractTransformCount();
                    loadCount += child.getLoadTransformCount();
                }
            }
            StringBuilder countLabel = new StringBuilder();
            if (extractCount > 0) {
                countLabel.append("<span style='color:#ef8030;'>Extract:").append(extractCount).append("</span>");
            }
            if (loadCount > 0) {
                countLabel.append("<span style='color:#BC4D00;'> Load:").append(loadCount).append("</span>");
            }
            return countLabel.toString();
        }
        /**
         * Counts the tables below that sync on incoming batches; zero gives an empty cell instead
         * of "0".
         */
        public String getSyncIncoming() {
            int syncIncomingCount = 0;
            for(CatalogSchemaSummary child: getChildren()) {
                if (type == TYPE_CATALOG) {
                    for(CatalogSchemaSummary grandChild : child.getChildren()) {
                        syncIncomingCount += grandChild.getSyncIncoming().length() > 0 ? 1: 0;
                    }
                } else { 
                    syncIncomingCount += child.getSyncIncoming().length() > 0 ? 1: 0;
                }
            }
            return syncIncomingCount > 0 ? String.valueOf(syncIncomingCount) : "";
        }

        /**
         * Parent rows have no trigger, router or transform ids; the click handler ignores them
         * anyway.
         */
        public String getTriggerId() {
            return "";
        }

        public String getRouterId() {
            return "";
        }
        public String getTransformIds() {
            return "";
        }
        /**
         * Parent rows leave the target catalog and schema cells blank.
         */
        public String getTargetCatalog() {
            return "";
        }
        public String getTargetSchema() {
            return "";
        }
        /**
         * Counts distinct targets below. A table with several transform targets adds its fully
         * qualified names, and any other table adds its display target string, so two tables with
         * the same display target count once. For example, two tables with one remapped give "2
         * Tables" followed by a "1 Remapped" span.
         */
        public String getTargetTable() {            
            int nonDefaultCount = 0;
            Set<String> uniqueTargetTables = new HashSet<>();
            for(CatalogSchemaSummary child : getChildren()) {
                if (type == TYPE_CATALOG) {
                    for(CatalogSchemaSummary grandChild : child.getChildren()) {
                        nonDefaultCount += grandChild.getNonDefaultTargetTable(); 
                        if (grandChild.getTargetTables().size() > 1) {
                            uniqueTargetTables.addAll(grandChild.getTargetTables());
                        } else {
                            uniqueTargetTables.add(grandChild.getTargetTable());
                        }
                    }
                } else {
                    nonDefaultCount += child.getNonDefaultTargetTable();
                    if (child.getTargetTables().size() > 1) {
                        uniqueTargetTables.addAll(child.getTargetTables());
                    } else {
                        uniqueTargetTables.add(child.getTargetTable());
                    }
                }
            }
            return uniqueTargetTables.size() + " Tables" + (nonDefaultCount > 0 ? 
                    ", <span class='non-default'>"+ String.valueOf(nonDefaultCount)+ " Remapped</span>" : "");
        }

        /**
         * The aggregate getters call this only on table rows, which override it.
         */
        public Set<String> getTargetTables() {
            return null;
        }

        /**
         * Parent rows contribute nothing themselves; table rows return their own count.
         */
        public int getNonDefaultTargetTable() {
            return 0;
        }

        /**
         * Counts the tables below that do not sync all three DML types, shown in a non-default
         * span, or "ALL" when there are none.
         */
        public String getSyncOn() {
            int nonDefaultCount = 0;
            for(CatalogSchemaSummary child : getChildren()) {
                if (type == TYPE_CATALOG) {
                    for(CatalogSchemaSummary grandChild : child.getChildren()) {
                        nonDefaultCount += grandChild.getNonDefaultDML();
                    }
                } else {
                    nonDefaultCount += child.getNonDefaultDML();
                }
            }
            return nonDefaultCount > 0 ? "<span class='non-default'>" + String.valueOf(nonDefaultCount) + "</span>" : "ALL";
        }
        
        /**
         * Parent rows contribute nothing; TableSummary returns its own flag.
         */
        public int getNonDefaultDML() {
            return 0;
        }
    }
    /**
     * Holds the catalog, schema and table worked out for one unbound transform, together with that
     * transform; the Fix button's listener calls fix and then saves the transform.
     */
    protected class TransformAutoFix {
        private String catalog;
        private String schema;
        private String table;
        private TransformTableNodeGroupLink transformTableNodeGroupLink;

        public TransformAutoFix(String catalog, String schema, String table, TransformTableNodeGroupLink transformTableNodeGroupLink) {
            super();
            this.catalog = catalog;
            this.schema = schema;
            this.table = table;
            this.transformTableNodeGroupLink = transformTableNodeGroupLink;
        }


        public String getCatalog() {
            return catalog;
        }


        public void setCatalog(String catalog) {
            this.catalog = catalog;
        }

        public String getSchema() {
            return schema;
        }

        public void setSchema(String schema) {
            this.schema = schema;
        }

        public String getTable() {
            return table;
        }

        public void setTable(String table) {
            this.table = table;
        }

        public TransformTableNodeGroupLink getTransformTableNodeGroupLink() {
            return transformTableNodeGroupLink;
        }

        public void setTransformTableNodeGroupLink(TransformTableNodeGroupLink transformTableNodeGroupLink) {
            this.transformTableNodeGroupLink = transformTableNodeGroupLink;
        }

        /**
         * Only changes the transform object in memory; saving it through the transform service is
         * left to the caller.
         */
        public void fix() {
            this.transformTableNodeGroupLink.setSourceCatalogName(catalog);
            this.transformTableNodeGroupLink.setSourceSchemaName(schema);
            this.transformTableNodeGroupLink.setSourceTableName(table);
        }
    }
}
