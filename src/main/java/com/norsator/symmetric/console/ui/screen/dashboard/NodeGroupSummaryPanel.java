/*
 * Shows one grid row per node group, with the group name, a database icon beside its node count,
 * and tagged counts of source and target tables. The constructor fetches the summaries through the
 * controller's console service and hands them to the grid. It then swaps the bean grid's generated
 * columns for rendered ones. refreshData replaces the held list and refreshUI gives it to the
 * grid, so showing new data needs both calls in that order.
 */
package com.norsator.symmetric.console.ui.screen.dashboard;

import com.norsator.symmetric.console.model.NodeGroupSummary;
import com.norsator.symmetric.console.ui.common.DatabaseSetupUtils;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.vaadin.ui.common.Label;

public class NodeGroupSummaryPanel extends AbstractDashboardPanel {
    private static final long serialVersionUID = 1L;
    private Grid<NodeGroupSummary> grid;
    /**
     * refreshData replaces this reference instead of filling the list in place, so the grid only
     * sees new data after refreshUI.
     */
    List<NodeGroupSummary> nodeGroupSummary = new ArrayList<>();

    public NodeGroupSummaryPanel(final IUIController controller) {
        super("Node Group Summary", controller);
        // Building from the bean class makes the grid generate one column per property, keyed by
        // property name, and the removals below look columns up by those keys.
        grid = new Grid(NodeGroupSummary.class);

        // Refresh data and components
        refreshData(controller.getSymmetricEngine());
        // grid must already be assigned here because refreshUI hands the list straight to it.
        refreshUI();

        // Build Header
        Label headerSubtitle = new Label("Summary of table and node counts within each group.");

        // Add content components
        content.add(buildHeader("Group Configuration", headerSubtitle, new Icon(VaadinIcon.CONNECT)), grid);

        // Table Column Customization
        grid.removeColumnByKey("nodeGroupId");
        // Together with the line above, this drops the generated columns before rendered ones are
        // added. A key can belong to only one column, so re-adding nodeGroupId and nodes under
        // their old keys would fail if these stayed.
        grid.removeColumnByKey("nodes");
        grid.removeColumnByKey("databaseType");
        grid.removeColumnByKey("sourceTableCount");
        grid.removeColumnByKey("targetTableCount");

        grid.addColumn(new ComponentRenderer<>(item -> {
            Div display = new Div();

            // Group Name
            Span groupName = new Span(item.getNodeGroupId());
            groupName.addClassName("value-numeric");
            display.add(groupName);

            return display;
        })).setHeader("Groups").setFlexGrow(1).setKey("nodeGroupId");

        grid.addColumn(new ComponentRenderer<>(item -> {
            Div display = new Div();
            display.addClassName("node-image");
            // Node Logo
            Image image = null;
            // For a mapped type T, a UI whose theme list holds "dark" loads
            // /icons/databases/T-48x48-dark.png and any other theme loads T-48x48.png. Either one
            // is shrunk to 24 px.
            String dbType = DatabaseSetupUtils.getMappedDatabaseType(item.getDatabaseType());                        
            if(UI.getCurrent().getElement().getThemeList().contains("dark"))
                image = UiUtils.createImage(controller.getContextPath(), "/icons/databases/" + dbType +"-48x48-dark.png");                    
            else
                image = UiUtils.createImage(controller.getContextPath(), "/icons/databases/" + dbType + "-48x48.png");
            image.setHeight("24px");
            image.setWidth("24px");
            display.add(image);

            // Node Count Value
            Span nodeCount = new Span("   " + String.valueOf(item.getNodes()));
            nodeCount.addClassName("value-numeric");
            display.add(nodeCount);
            // Node Count Unit
            Span nodesLabel = new Span(" nodes");
            nodesLabel.addClassName("value-unit");
            display.add(nodesLabel);
            return display;
        })).setHeader("Nodes").setFlexGrow(0).setKey("nodes");

        // Table Column Customization
        grid.addColumn(new ComponentRenderer<>(item -> {
            Div display = new Div();
            // Source table count

            Span sourceTable = new Span();
            sourceTable.addClassName("tag-sm");
            // The style follows the count: a group with 3 source tables gets info-n, and one with
            // 0 gets empty-n but still reads "0 source".
            sourceTable.addClassName(item.getSourceTableCount() > 0 ? "info-n" : "empty-n");
            Icon table = new Icon(VaadinIcon.TABLE);
            table.setSize("10px");
            sourceTable.add(table);
            sourceTable.add(" " + String.valueOf(item.getSourceTableCount())
            + " source");

            // Target table count
            Span targetTable = new Span();
            targetTable.addClassName("tag-sm");
            targetTable.addClassName(item.getTargetTableCount() > 0 ? "info-n" : "empty-n");
            Icon targetTableIcon = new Icon(VaadinIcon.TABLE);
            targetTableIcon.setSize("10px");
            targetTable.add(targetTableIcon);
            targetTable.add(" " + String.valueOf(item.getTargetTableCount())
            + " target");
            display.add(sourceTable, targetTable);

            return display;
        })).setHeader("Tables").setFlexGrow(1).setKey("tableCounts");
        // The keys here must match the setKey calls above, since getColumnByKey finds columns only
        // by key.
        grid.setColumnOrder(Arrays.asList(grid.getColumnByKey("nodeGroupId"), grid.getColumnByKey("nodes"),
                grid.getColumnByKey("tableCounts")));

        // Set grid to expand
        content.expand(grid);
        content.setSpacing(false);
    }

    @Override
    public void clearData() {
        // Empties the held list only; nothing here tells the grid, so refreshUI is what shows the
        // change.
        nodeGroupSummary.clear();
    }

    @Override
    public void refreshData(ISymmetricEngine engine) {
        // Ignores engine and replaces the list reference with the console service's group
        // summaries.
        nodeGroupSummary = controller.getProConsoleService().getNodeGroupSummary();
    }

    @Override
    public void refreshUI() {
        // The grid renders each item through the columns set up in the constructor.
        grid.setItems(nodeGroupSummary);
    }
}
