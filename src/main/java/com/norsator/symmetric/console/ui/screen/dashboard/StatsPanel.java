/*
 * Shows a tree grid of per-channel throughput counters from the engine's statistic manager,
 * grouped under three root rows, Changes, Loads and System, each summing its child channel rows.
 * refreshData clears the tree data in place, rebuilds the three groups from fresh ChannelStats,
 * refreshes the provider, then re-expands the groups the user had open. Expansion is remembered by
 * channel id in expandedStats, fed by the grid's expand and collapse listeners, because the
 * rebuilt rows are new objects. A header row above the column titles groups the columns under
 * Routed, Extract, Sent and Load.
 */
package com.norsator.symmetric.console.ui.screen.dashboard;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.statistic.IThroughputStatisticManager;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.HeaderRow;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.data.provider.hierarchy.TreeData;
import com.vaadin.flow.data.provider.hierarchy.TreeDataProvider;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.statistic.ChannelStats;

@SuppressWarnings("deprecation")
public class StatsPanel extends AbstractDashboardPanel {

    private static final long serialVersionUID = 1L;

    protected TreeGrid<ChannelStats> stats = new TreeGrid<>();
    protected TreeData<ChannelStats> statsData;
    /**
     * Maps a channel id to the item last expanded under it; the values must be objects currently
     * in statsData for the expand call in refreshData to find them.
     */
    protected Map<String, ChannelStats> expandedStats;
    
    public StatsPanel(String title, IUIController controller) {
        super(title, controller);
        setSizeFull();
        content.setSpacing(true);
        
        stats.setSizeFull();
        stats.getElement().getThemeList().add("compact");
        stats.setSelectionMode(Grid.SelectionMode.NONE);        
        // The hierarchy column shows channel ids; root rows carry the group title as their channel
        // id.
        stats.addHierarchyColumn(channelStats -> channelStats.getChannelId()).setHeader("Channel").setKey("channelId");
        
        stats.addColumn(channelStats -> channelStats.getDataRouted()).setHeader("Rows").setKey("dataRouted");
        stats.addColumn(channelStats -> channelStats.getDataExtracted()).setHeader("Rows").setKey("dataExtracted");
        stats.addColumn(channelStats -> channelStats.getDataBytesExtracted()).setHeader("Bytes").setKey("dataBytesExtracted");
        stats.addColumn(channelStats -> channelStats.getDataExtractedErrors()).setHeader("Errors").setKey("dataExtractedErrors");
        stats.addColumn(channelStats -> channelStats.getDataSent()).setHeader("Rows").setKey("dataSent");
        stats.addColumn(channelStats -> channelStats.getDataBytesSent()).setHeader("Bytes").setKey("dataBytesSent");
        stats.addColumn(channelStats -> channelStats.getDataSentErrors()).setHeader("Errors").setKey("dataSentErrors");
        stats.addColumn(channelStats -> channelStats.getDataLoaded()).setHeader("Rows").setKey("dataLoaded");
        stats.addColumn(channelStats -> channelStats.getDataBytesLoaded()).setHeader("Bytes").setKey("dataBytesLoaded");
        stats.addColumn(channelStats -> channelStats.getDataLoadedErrors()).setHeader("Errors").setKey("dataLoadedErrors");

        for (Grid.Column<ChannelStats> column : stats.getColumns()) {
            column.setResizable(true);
        }
        
        // prependHeaderRow puts this row above the column titles, so the repeated Rows, Bytes and
        // Errors titles are told apart by the joined cells over them.
        HeaderRow groupingHeader = stats.prependHeaderRow();

        groupingHeader.getCell(stats.getColumnByKey("dataRouted")).setText("Routed");
        groupingHeader.join(groupingHeader.getCell(stats.getColumnByKey("dataExtracted")), 
               groupingHeader.getCell(stats.getColumnByKey("dataBytesExtracted")), groupingHeader.getCell(stats.getColumnByKey("dataExtractedErrors"))).setText("Extract");
        groupingHeader.join(groupingHeader.getCell(stats.getColumnByKey("dataSent")), groupingHeader.getCell(stats.getColumnByKey("dataBytesSent")), groupingHeader.getCell(stats.getColumnByKey("dataSentErrors"))).setText("Sent");
        groupingHeader.join(groupingHeader.getCell(stats.getColumnByKey("dataLoaded")), groupingHeader.getCell(stats.getColumnByKey("dataBytesLoaded")), groupingHeader.getCell(stats.getColumnByKey("dataLoadedErrors"))).setText("Load");

        expandedStats = new HashMap<>();
        // Only the first expanded item of the event is recorded.
        stats.addExpandListener(event -> {
            Iterator<ChannelStats> iterator = event.getItems().iterator();
            if (iterator.hasNext()) {
                ChannelStats stat = event.getItems().iterator().next();
                expandedStats.put(stat.getChannelId(), stat);
            }
        });
        stats.addCollapseListener(event -> {
            expandedStats.remove(event.getItems().iterator().next().getChannelId());
        });
        
        // Keeps the grid's own TreeData, so refreshData can rebuild the rows in place; the cast
        // relies on the TreeGrid still having its default tree data provider.
        TreeDataProvider<ChannelStats> dataProvider = (TreeDataProvider<ChannelStats>) stats.getDataProvider();
        statsData = dataProvider.getTreeData();
                
        content.add(buildHeader(title, new Span("Breakdown of total stats"), new Icon(VaadinIcon.TABLE), null), stats);
        content.expand(stats);
    }
    
    /**
     * Adds one root row whose counters are the sum of all given channels, with those channels as
     * its children. If the group was expanded before, its map entry is replaced by the new total,
     * so the later expand call targets an item present in the rebuilt tree.
     */
    protected void setupTreeData(Collection<ChannelStats> totals, String title) {
        ChannelStats total = new ChannelStats();
        total.setChannelId(title);
        for (ChannelStats cs : totals) {
            total.add(cs);
        }
        statsData.addItem(null, total);
        statsData.addItems(total, totals);
        if (expandedStats.keySet().contains(title)) {
            expandedStats.put(title, total);
        }
    }

    /**
     * Nothing is held outside the tree data, which refreshData clears itself.
     */
    @Override
    public void clearData() {
    }

    @Override
    public void refreshData(ISymmetricEngine engine) {
        // The cast requires the engine's statistic manager to implement
        // IThroughputStatisticManager; otherwise it throws ClassCastException.
        IThroughputStatisticManager statisticsManager = (IThroughputStatisticManager) engine.getStatisticManager();
        // Clearing first keeps the roots from being added twice; expanding must come after
        // refreshAll so the grid already sees the new items.
        statsData.clear();
        setupTreeData(statisticsManager.getCdcChannelTotals().values(), "Changes");
        setupTreeData(statisticsManager.getReloadChannelTotals().values(), "Loads");
        setupTreeData(statisticsManager.getSystemChannelTotals().values(), "System");
        stats.getDataProvider().refreshAll();
        stats.expand(expandedStats.values());
    }

    /**
     * Rows update through refreshData's refreshAll, so nothing else is needed here.
     */
    @Override
    public void refreshUI() {
    }
    
}
