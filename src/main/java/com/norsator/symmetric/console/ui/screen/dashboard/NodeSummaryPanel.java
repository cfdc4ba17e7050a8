/*
 * Lists the nodes from the console's sync summary in a grid that shows backlog, last sync, rows
 * loaded, capture size, and purge and routing timings. A toggler in the header can show or hide
 * optional columns. The constructor loads the data, removes most of the bean grid's generated
 * columns and re-adds rendered ones with comparators so they stay sortable. A few generated
 * columns are kept and registered with the toggler, then the column order and an initial two-level
 * descending sort are set. refreshData and refreshUI must run in that order to show new data.
 */
package com.norsator.symmetric.console.ui.screen.dashboard;

import com.azure.cosmos.implementation.apachecommons.lang.StringUtils;
import com.norsator.symmetric.console.ui.common.DatabaseSetupUtils;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.grid.ColumnTextAlign;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.Label;

public class NodeSummaryPanel extends AbstractDashboardPanel {
	private static final long serialVersionUID = 1L;
	private Grid<Node> grid;
	/**
	 * refreshData replaces this reference, and the grid only sees the new list after refreshUI.
	 */
	List<Node> nodeSyncSummary = new ArrayList<>();

	public NodeSummaryPanel(final IUIController controller) {
		super("Node Summary", controller);
		// The bean grid generates one column per Node property, keyed by property name. The
		// removals, the toggler and the column order below all find columns by those keys.
		grid = new Grid(Node.class);

		// Refresh data and components
		refreshData(controller.getSymmetricEngine());
		// grid must already be assigned here since refreshUI hands the list to it.
		refreshUI();

		// Build Header
		ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
		HorizontalLayout headerLayout = new HorizontalLayout();
		headerLayout.setWidthFull();
		headerLayout.add(
				buildHeader("Status", new Label("Most recent successful replication summary for each node"),
						new Icon(VaadinIcon.CLUSTER)));
		headerLayout.add(columnVisibilityToggler);
		// Aligns the toggler to the bottom edge of the header row, beside the title block.
		headerLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, columnVisibilityToggler);

		// Add content components
		content.add(headerLayout);
		content.add(grid);

		// Table Column Customization
		grid.removeColumnByKey("configVersion");
		// Along with the line above, this block drops generated columns before rendered ones are
		// added under keys such as nodeId, dataRowsToSendCount and symDataSize, since a key can
		// belong to only one column. Generated columns not removed here, such as externalId and
		// nodeGroupId, stay and are handled by the toggler below.
		grid.removeColumnByKey("createdAtNodeId");
		grid.removeColumnByKey("databaseName");
		grid.removeColumnByKey("databaseType");
		grid.removeColumnByKey("databaseVersion");
		grid.removeColumnByKey("deploymentSubType");
		grid.removeColumnByKey("deploymentType");
		grid.removeColumnByKey("schemaVersion");
		grid.removeColumnByKey("symmetricVersion");
		grid.removeColumnByKey("symmetricVersionParts");
		grid.removeColumnByKey("syncEnabled");
		grid.removeColumnByKey("syncUrl");
		grid.removeColumnByKey("dataRowsLoadedCount");
		grid.removeColumnByKey("oldestLoadTime");
		grid.removeColumnByKey("symDataSize");
		grid.removeColumnByKey("purgeOutgoingAverageMs");
		grid.removeColumnByKey("purgeOutgoingLastRun");
		grid.removeColumnByKey("purgeOutgoingLastMs");
		grid.removeColumnByKey("routingLastRun");
		grid.removeColumnByKey("routingLastMs");
		grid.removeColumnByKey("routingAverageMs");
		grid.removeColumnByKey("mostRecentActiveTableSynced");
		grid.removeColumnByKey("lastSuccessfulSyncDate");
		grid.removeColumnByKey("dataRowsToSendCount");
		grid.removeColumnByKey("nodeId");

		// History Summary
		Grid.Column<Node> history = grid.addColumn(new ComponentRenderer<>(item -> {
			Div display = new Div();

			// The cell stays empty when no rows were loaded, but the comparator sorts on the raw
			// count, so empty cells sort together with the zero counts.
			if (item.getDataRowsLoadedCount() > 0) {
				Span rowsValue = new Span(UiUtils.formatNumericLargestUnitOnly(item.getDataRowsLoadedCount()));
				rowsValue.addClassName("value-numeric");
				display.add(rowsValue);

				Span durationSpan = new Span(" rows loaded");
				durationSpan.addClassName("value-unit");
				display.add(durationSpan);
			}

			return display;
		})).setHeader("Total Synced").setFlexGrow(1).setKey("history")
				.setComparator(Comparator.comparing(Node::getDataRowsLoadedCount));
		// The setComparator in the chain above is what makes this rendered column sortable, on the
		// loaded count rather than the formatted text.
		history.setTextAlign(ColumnTextAlign.CENTER);

		// Last Sync Column
		Grid.Column<Node> lastSync = grid.addColumn(new ComponentRenderer<>(item -> {
			Div display = new Div();
			// The elapsed time is now minus the last sync date in milliseconds. For example, a
			// sync five minutes ago gives 300000, which UiUtils formats before " ago". A node with
			// no sync date gets an empty cell.
			if (item.getLastSuccessfulSyncDate() != null) {
				// Display Last Sync Time
				Span timeLabel = new Span(" "
						+ UiUtils.formatDurationLargestUnitOnlyShort(new Date().getTime() - item.getLastSuccessfulSyncDate().getTime())
						+ " ago");
				timeLabel.addClassName("value-numeric");
				display.add(timeLabel);

				// Last Table Synced
				if (StringUtils.isNotEmpty(item.getMostRecentActiveTableSynced())) {
					Span lastTable = new Span();
					lastTable.addClassName("tag-sm");
					lastTable.addClassName("info-n");
					Icon table = new Icon(VaadinIcon.TABLE);
					table.setSize("10px");
					lastTable.add(table);
					lastTable.add("  " + item.getMostRecentActiveTableSynced());
					display.add(lastTable);

				}

			}

			return display;
		})).setHeader("Last Synced").setFlexGrow(1).setKey("lastSync")
				.setComparator(Comparator.comparing(Node::getLastSuccessfulSyncDate, Comparator.nullsFirst(Comparator.naturalOrder())));
		// nullsFirst in the comparator above lets nodes without a sync date sort without a
		// NullPointerException and puts them first in ascending order.
		lastSync.setTextAlign(ColumnTextAlign.CENTER);

		// Node Name
		grid.addColumn(new ComponentRenderer<>(item -> {
			Div display = new Div();
			display.addClassName("node-image");

			Image image = null;
			String dbType = DatabaseSetupUtils.getMappedDatabaseType(item.getDatabaseType());                        
			// For a mapped type T, the dark theme loads /icons/databases/T-48x48-dark.png and any
			// other theme loads T-48x48.png, both shrunk to 24 px.
			if(UI.getCurrent().getElement().getThemeList().contains("dark"))
				image = UiUtils.createImage(controller.getContextPath(), "/icons/databases/" + dbType +"-48x48-dark.png");                    
			else
				image = UiUtils.createImage(controller.getContextPath(), "/icons/databases/" + dbType + "-48x48.png");

			image.setHeight("24px");
			image.setWidth("24px");
			display.add(image);

			Span nodeName = new Span(" " + item.getNodeId());
			nodeName.addClassName("duration-unit");
			display.add(nodeName);

			return display;
		})).setHeader("Node").setFlexGrow(1).setKey("nodeId");

		// Load Backlog
		Grid.Column<Node> backlog = grid.addColumn(new ComponentRenderer<>(item -> {
			Div display = new Div();

			// Show row count when data is waiting to load or batches are in error
			if (item.getDataRowsToSendCount() > 0 || item.getBatchInErrorCount() > 0) {

				// Row Count Value
				Span rowCount = new Span();
				// A node with 0 rows to send but 2 errored batches still takes this branch. It
				// shows "0 rows" followed by a "2 ERRORS" tag.
				rowCount.addClassName("duration-unit");
				rowCount.addClassName("caution");
				rowCount.add(UiUtils.formatNumericLargestUnitOnly(item.getDataRowsToSendCount()));

				Span durationSpan = new Span(" rows  ");
				durationSpan.addClassName("value-unit");
				
				display.add(rowCount, durationSpan);

				// Show Error Tag
				if (item.getBatchInErrorCount() > 0) {
					Span errorCount = new Span();
					// The plural is used only above one: a count of 1 reads "1 ERROR" and 2 reads
					// "2 ERRORS".
					errorCount.add(String.valueOf(item.getBatchInErrorCount()) + " ERROR" + (item.getBatchInErrorCount() > 1 ? "S" : ""));
					errorCount.addClassName("tag");
					errorCount.addClassName("error-sm");
					errorCount.addClassName("value-strong");
					display.add(errorCount);
				}
			} else {
				// Reached only when neither the rows to send nor the errored batches are above
				// zero.
				Span inSync = new Span();
				inSync.setText("IN SYNC");
				inSync.addClassName("tag");
				inSync.addClassName("healthy-n");
				display.add(inSync);				
			}

			return display;
		})).setHeader("Backlog").setFlexGrow(1).setKey("dataRowsToSendCount")
				.setComparator(Comparator.comparing(Node::getDataRowsToSendCount));
		// The comparator sorts on rows to send only, so error counts do not change this column's
		// order.
		backlog.setTextAlign(ColumnTextAlign.CENTER);

		// Capture Size
		Grid.Column<Node> dataSize = grid.addColumn(new ComponentRenderer<>(item -> {
			Div display = new Div();

			// Capture Size Value
			Span rowsValue = new Span(UiUtils.formatNumericLargestUnitOnly(item.getSymDataSize()));
			// Unlike the other metric cells, the capture size is shown even when it is zero.
			rowsValue.addClassName("value-basic");
			display.add(rowsValue);

			return display;
		})).setHeader("Capture Size").setFlexGrow(1).setKey("symDataSize")
				.setComparator(Comparator.comparing(Node::getSymDataSize));
		dataSize.setTextAlign(ColumnTextAlign.CENTER);

		// Purge Time Stamp
		Grid.Column<Node> purgeLastRun = grid.addColumn(new ComponentRenderer<>(item -> {
			Div display = new Div();
			// This uses the same elapsed-time rule as Last Synced, now minus the last purge run in
			// milliseconds. The cell is empty when no purge run is recorded.
			if (item.getPurgeOutgoingLastRun() != null) {

				Span rowsValue = new Span(UiUtils.formatDurationLargestUnitOnlyShort(
						new Date().getTime() - item.getPurgeOutgoingLastRun().getTime()) + " ago");
				rowsValue.addClassName("value-basic");
				display.add(rowsValue);
			}

			return display;
		})).setHeader("Purge Last Ran").setFlexGrow(1).setKey("purgeOutgoingLastRun")
				.setComparator(Comparator.comparing(Node::getPurgeOutgoingLastRun, Comparator.nullsFirst(Comparator.naturalOrder())));
		purgeLastRun.setTextAlign(ColumnTextAlign.CENTER);

		// Purge Last Runtime
		Grid.Column<Node> purgeLastRunMS = grid.addColumn(new ComponentRenderer<>(item -> {
			Div display = new Div();
			// Nothing is shown for a last runtime of zero or below.
			if (item.getPurgeOutgoingLastMs() > 0) {
				// Purge Last
				Span rowsValue = new Span(UiUtils.formatDurationLargestUnitOnlyShort(item.getPurgeOutgoingLastMs()));
				rowsValue.addClassName("value-basic");
				display.add(rowsValue);

				// A yellow caret up shows when the last purge took longer than its average, e.g.
				// 1200 ms against 800 ms. An equal or shorter run, such as 800 against 800, gets
				// the green caret down.
				if (item.getPurgeOutgoingLastMs() > item.getPurgeOutgoingAverageMs()) {
					Icon trending = new Icon(VaadinIcon.CARET_UP);
					trending.setColor("#E9D502");
					trending.setSize("24px");
					display.add(trending);
				} else {
					Icon trending = new Icon(VaadinIcon.CARET_DOWN);
					trending.setColor("#81C784");
					trending.setSize("24px");
					display.add(trending);
				}
			}

			return display;
		})).setHeader("Purge Runtime").setFlexGrow(1).setKey("purgeOutgoingLastMs")
				.setComparator(Comparator.comparing(Node::getPurgeOutgoingLastMs));
		purgeLastRunMS.setTextAlign(ColumnTextAlign.CENTER);

		// Purge Runtime Average
		grid.addColumn(new ComponentRenderer<>(item -> {
			Div display = new Div();
			// Purge Avg

			if (item.getPurgeOutgoingAverageMs() > 0) {
				// Blank unless the average is above zero.
				Span rowsValue = new Span(UiUtils.formatDurationLargestUnitOnlyShort(item.getPurgeOutgoingAverageMs()));
				rowsValue.addClassName("value-basic");
				display.add(rowsValue);

			}

			return display;
		})).setHeader("Purge Avg.").setFlexGrow(1).setKey("purgeOutgoingAverageMs")
				.setComparator(Comparator.comparing(Node::getPurgeOutgoingAverageMs));

		// Routing Runs
		Grid.Column<Node> routingLastRun = grid.addColumn(new ComponentRenderer<>(item -> {
			Div display = new Div();
			// Elapsed time since the last routing run, empty when none is recorded.
			if (item.getRoutingLastRun() != null) {
				// Routing Last
				Span rowsValue = new Span(UiUtils.formatDurationLargestUnitOnlyShort(
						new Date().getTime() - item.getRoutingLastRun().getTime()) + " ago");
				rowsValue.addClassName("value-basic");
				display.add(rowsValue);

			}

			return display;
		})).setHeader("Routing Last Ran").setFlexGrow(1).setKey("routingLastRun")
				.setComparator(Comparator.comparing(Node::getRoutingLastRun, Comparator.nullsFirst(Comparator.naturalOrder())));
		routingLastRun.setTextAlign(ColumnTextAlign.CENTER);

		// Routing Runtime Avg
		grid.addColumn(new ComponentRenderer<>(item -> {
			Div display = new Div();
			// Routing Avg
			if (item.getRoutingAverageMs() > 0) {
				Span rowsValue = new Span(UiUtils.formatDurationLargestUnitOnlyShort(item.getRoutingAverageMs()));
				rowsValue.addClassName("value-basic");
				display.add(rowsValue);

			}

			return display;
		})).setHeader("Routing Avg").setFlexGrow(1).setKey("routingAverageMs")
				.setComparator(Comparator.comparing(Node::getRoutingAverageMs));

		// Routing Runtime
		grid.addColumn(new ComponentRenderer<>(item -> {
			Div display = new Div();
			// Routing Last
			if (item.getRoutingLastMs() > 0) {
				Span rowsValue = new Span(UiUtils.formatDurationLargestUnitOnlyShort(item.getRoutingLastMs()));
				rowsValue.addClassName("value-basic");
				display.add(rowsValue);

				// Same trend rule as the purge runtime: up when the last routing run exceeds its
				// average, down when it is equal or shorter.
				if (item.getRoutingLastMs() > item.getRoutingAverageMs()) {
					Icon trending = new Icon(VaadinIcon.CARET_UP);
					trending.setColor("#E9D502");
					trending.setSize("24px");
					display.add(trending);
				} else {
					Icon trending = new Icon(VaadinIcon.CARET_DOWN);
					trending.setColor("#81C784");
					trending.setSize("24px");
					display.add(trending);
				}
			}

			return display;
		})).setHeader("Routing Runtime").setFlexGrow(1).setKey("getRoutingLastMs")
				.setComparator(Comparator.comparing(Node::getRoutingLastMs));

		// Configure ColumnVisibilityToggler specifically for grid columns
		columnVisibilityToggler.addColumn(grid.getColumnByKey("purgeOutgoingAverageMs"), controller.getMessage("Purge Avg")).setVisible(false);
		// The kept columns externalId, nodeGroupId, batchToSendCount and batchInErrorCount come
		// straight from Grid(Node.class), so these lookups rely on Node having those properties.
		// Each, like the two rendered averages, is added to the toggler under a message from the
		// controller and starts hidden. The order below refers to the routing runtime column by
		// its key getRoutingLastMs.
		columnVisibilityToggler.addColumn(grid.getColumnByKey("routingAverageMs"), controller.getMessage("Routing Avg")).setVisible(false);
		columnVisibilityToggler.addColumn(grid.getColumnByKey("externalId"), controller.getMessage("External Id")).setVisible(false);
		columnVisibilityToggler.addColumn(grid.getColumnByKey("nodeGroupId"), controller.getMessage("Group Id")).setVisible(false);
		columnVisibilityToggler.addColumn(grid.getColumnByKey("batchToSendCount"), controller.getMessage("Batch to Send Count")).setVisible(false);
		columnVisibilityToggler.addColumn(grid.getColumnByKey("batchInErrorCount"), controller.getMessage("Batch In Error Count")).setVisible(false);

		// Set Initial Column Order
		grid.setColumnOrder(Arrays.asList(grid.getColumnByKey("nodeId"), grid.getColumnByKey("dataRowsToSendCount"),
				grid.getColumnByKey("lastSync"), grid.getColumnByKey("history"), grid.getColumnByKey("batchInErrorCount"),
				grid.getColumnByKey("externalId"), grid.getColumnByKey("nodeGroupId"),
				grid.getColumnByKey("symDataSize"), grid.getColumnByKey("purgeOutgoingAverageMs"),
				grid.getColumnByKey("purgeOutgoingLastRun"), grid.getColumnByKey("purgeOutgoingLastMs"),
				grid.getColumnByKey("routingAverageMs"), grid.getColumnByKey("routingLastRun"),
				grid.getColumnByKey("getRoutingLastMs"), grid.getColumnByKey("batchToSendCount")));

		// Multi Sort
		grid.setMultiSort(true);
		// The initial sort is backlog descending, then capture size descending to break ties. For
		// example, two nodes each with 500 rows to send list the larger capture size first.
		// Multi-sort lets the grid hold more than one sort column at a time.
		List<GridSortOrder<Node>> sortOrderList = new ArrayList<>();
		GridSortOrder<Node> sortOrderBacklog = new GridSortOrder<>(backlog, SortDirection.DESCENDING);
		GridSortOrder<Node> sortOrderDataSize = new GridSortOrder<>(dataSize, SortDirection.DESCENDING);
		sortOrderList.add(sortOrderBacklog);
		sortOrderList.add(sortOrderDataSize);
		grid.sort(sortOrderList);
		// Keeps the grid at its layout height with scrolling instead of growing to fit every row.
		grid.setAllRowsVisible(false);
		
		grid.addClassName("dashboard-node-summary");
		
		// Set grid to expand
		content.expand(grid);
		content.setSpacing(false);

	}

	@Override
	public void clearData() {
		// Empties the held list only; refreshUI is what hands a list to the grid.
		nodeSyncSummary.clear();
	}

	@Override
	public void refreshData(ISymmetricEngine engine) {
		// Ignores engine and replaces the list with the console service's node sync summary.
		nodeSyncSummary = controller.getProConsoleService().getNodeSyncSummary(false);
	}

	@Override
	public void refreshUI() {
		// The grid renders each node through the columns set up in the constructor.
		grid.setItems(nodeSyncSummary);
	}
}
