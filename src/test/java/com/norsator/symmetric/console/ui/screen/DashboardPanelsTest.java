/*
 * Drives single dashboard panels through the console UI, each test on a fresh H2 engine, and
 * checks that each panel reflects data written straight into that engine. A test first writes
 * batches, nodes, statistics, monitors or log lines through the engine's services or SQL. It then
 * calls panel(), which stores a one-panel layout, opens the tabs and runs one data-and-UI refresh,
 * and reads the result back through Karibu locators. Tests that change data after opening call
 * refresh(), so the same panel instance picks up the new state; panel() sets the dashboard field
 * that refresh() needs, so it must run first.
 */
package com.norsator.symmetric.console.ui.screen;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch.Status;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.NodeHost;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.OutgoingBatchSummary;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessInfoKey;
import org.norsator.symmetric.model.ProcessType;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.impl.NodeService;
import org.norsator.symmetric.util.LogSummaryAppenderUtils;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.norsator.util.LogSummary;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.vaadin.addons.chartjs.ChartJs;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.console.ui.ConsoleTestWindow;
import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.model.NodeGroupSummary;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.screen.dashboard.MonitorEventWindow;
import com.norsator.symmetric.console.ui.screen.manage.BatchWindow;
import com.norsator.symmetric.console.ui.wizard.db.ConnectDatabaseWizard;
import com.norsator.symmetric.console.ui.wizard.load.LoadDataWizard;
import com.norsator.symmetric.console.ui.wizard.table.AddTablesWizard;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasText;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.data.provider.SortDirection;

/**
 * The dashboard panels that DashboardScreenTest leaves aside, each chosen by name in the stored
 * layout and shown in a Dashboard built in the MainWindow the route opens (behind the licence
 * panel, as MainWindow.initializeTabs does after a valid key), on a fresh H2 engine per test.
 */
class DashboardPanelsTest {

    /**
     * A new temporary home per test, so each engine starts in its own directory.
     */
    @TempDir
    Path home;

    SymmetricEngineHolder holder;

    ISymmetricEngine engine;

    /**
     * Static and incremented before each start, so every test's engine gets a distinct name, which
     * is also the key used to look the engine up in the holder.
     */
    static int count;

    @BeforeEach
    void open() {
        String name = "panels" + (++count);
        holder = ConsoleTestWindow.start(home, ConsoleTestWindow.properties(name, home));
        engine = holder.getEngines().get(name);
    }

    @AfterEach
    void close() {
        // Vaadin mocking is reset for the next test before the engine is stopped.
        MockVaadin.tearDown();
        ConsoleTestWindow.stop(holder);
    }

    /** The Dashboard showing only the panel named. */
    Component panel(String name) {
        // The stored layout is a comma-separated list of name-SIZE entries, so a single entry
        // makes the dashboard hold only this panel; it must be saved before the tabs open so the
        // screen reads it.
        engine.getContextService().save(DashboardScreen.CONTEXT_KEY_DASHBOARD_LAYOUT, name + "-MEDIUM");
        ConsoleTestWindow.openTabs(holder);
        DashboardScreen dashboard = _get(DashboardScreen.class);
        // Laid out as MainWindow.refreshDashboard does, then filled as the background refresher does.
        dashboard.buildLayouts();
        // Kept for refresh(), which tests call again after changing the engine's data.
        this.dashboard = dashboard;
        refresh();
        return dashboard.getPanel(name);
    }

    DashboardScreen dashboard;

    void refresh() {
        // Data is loaded from the engine first and its result handed to the UI pass, the same
        // two-step order the background refresher uses; one pass is enough here because
        // buildLayouts has already placed the panels.
        dashboard.onBackgroundUIRefresh(dashboard.onBackgroundDataRefresh(engine));
    }

    static List<String> texts(Component panel) {
        // Gathers the text of every component that has text, so assertions can look for an exact
        // label such as 100% anywhere in the panel.
        return _find(panel, Component.class).stream().filter(HasText.class::isInstance)
                .map(c -> ((HasText) c).getText()).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    static <T> List<T> rows(Component panel, int index) {
        // The index picks among the panel's grids in locator order, and the result is the items of
        // that grid.
        return GridKt._findAll((Grid<T>) _find(panel, Grid.class).get(index));
    }

    /** The configuration the chart last sent to the browser. */
    static String drawn(Component panel) {
        // The chart is found before the panel is attached, so the owner check below can compare
        // against its element node.
        ChartJs chart = _find(panel, ChartJs.class).get(0);
        UI.getCurrent().add(panel); // drawn when shown
        // Running the before-client-response executions makes the chart queue its JavaScript
        // calls, which are then read back as pending invocations.
        UI.getCurrent().getInternals().getStateTree().runExecutionsBeforeClientResponse();
        List<String> drawn = UI.getCurrent().getInternals().dumpPendingJavaScriptInvocations().stream()
                .filter(js -> js.getOwner() == chart.getElement().getNode())
                .map(js -> String.valueOf(js.getInvocation().getParameters().get(0))).collect(Collectors.toList());
        // The last invocation owned by the chart holds the latest configuration; its first
        // parameter is the string the tests search by substring.
        return drawn.get(drawn.size() - 1);
    }

    OutgoingBatch outgoingBatch(long batchId, String channelId, Status status) {
        // Every batch is for node 001, and the error flag follows the status, so only ER batches
        // are flagged.
        OutgoingBatch batch = new OutgoingBatch("001", channelId, status);
        batch.setBatchId(batchId);
        batch.setSummary("item");
        batch.setErrorFlag(status == Status.ER);
        batch.setCreateTime(new Date());
        // Saves the batch; callers that change it afterwards must call updateOutgoingBatch again,
        // as several tests do.
        engine.getOutgoingBatchService().updateOutgoingBatch(batch);
        return batch;
    }

    @Test
    void healthDropsWithABatchInErrorAndWithAnOfflineNode() {
        // An engine with no batches and no other nodes starts at full health.
        Component health = panel(DashboardScreen.DB_HEALTH);
        assertTrue(texts(health).containsAll(List.of("100%", "Outgoing Batches OK", "All Nodes Online")), texts(health).toString());

        OutgoingBatch batch = outgoingBatch(11, "default", Status.ER);
        refresh();
        // One error batch on the default channel is counted, and the score drops below 100%.
        assertTrue(texts(health).contains("1 Outgoing Error") && !texts(health).contains("100%"), texts(health).toString());

        // The batch is put back to OK so that the drop that follows comes only from the new node,
        // which is saved with no host record and is reported as offline.
        batch.setStatus(Status.OK);
        batch.setErrorFlag(false);
        engine.getOutgoingBatchService().updateOutgoingBatch(batch);
        Node offline = new Node("002", "corp");
        ((NodeService) engine.getNodeService()).save(offline);
        refresh();
        assertTrue(texts(health).containsAll(List.of("Outgoing Batches OK", "1 Offline Node")) && !texts(health).contains("100%"),
                texts(health).toString());
    }

    @Test
    void healthLeavesAnOutgoingErrorOnASystemChannelOutOfTheErrorCount() {
        Component health = panel(DashboardScreen.DB_HEALTH);
        // heartbeat is a system channel, so its error shows the separate system-batch notice and
        // leaves health at 100%.
        outgoingBatch(12, "heartbeat", Status.ER);
        refresh();
        assertTrue(texts(health).containsAll(List.of("100%", "Outgoing Batches OK", "System batch in error.")),
                texts(health).toString());
    }

    @Test
    void speedShowsTheMegabytesPerSecondOfTheBatchesSent() {
        // 20971520 bytes is 20 × 1048576, loaded in 10000 ms, so 20 MB over 10 s reads as 2
        // MB/Sec; the batch is saved before the panel opens so the first refresh sees it.
        OutgoingBatch batch = outgoingBatch(13, "default", Status.OK);
        batch.setByteCount(20971520);
        batch.setLoadMillis(10000);
        engine.getOutgoingBatchService().updateOutgoingBatch(batch);
        Component speed = panel(DashboardScreen.DB_SPEED);
        assertTrue(texts(speed).contains("2 <span class='speed-unit'>MB/Sec</span>"), texts(speed).toString());
    }

    @Test
    void speedCountsOnlyTheRunningProcessesWhenActiveIsTicked() {
        // A push extract process from 000 to 001 that is still extracting, with 500 rows over a
        // span of 2 seconds.
        ProcessInfo push = engine.getStatisticManager().newProcessInfo(new ProcessInfoKey("000", "001", ProcessType.PUSH_JOB_EXTRACT));
        push.setStatus(ProcessInfo.ProcessStatus.EXTRACTING);
        push.setTotalDataCount(500);
        push.setStartTime(new Date(System.currentTimeMillis() - 2000));
        push.setEndTime(new Date(System.currentTimeMillis()));
        Component speed = panel(DashboardScreen.DB_SPEED);
        String rows = " <span class='speed-unit'>Rows/Sec</span>";
        // Before Active is ticked the running process is not counted, and the rate reads 0.
        assertTrue(texts(speed).contains("0" + rows), texts(speed).toString());

        _setValue(_get(speed, Checkbox.class, spec -> spec.withLabel("Active")), true);
        // Ticking Active counts the running process: 500 rows over 2000 ms gives 250, while the
        // second rate shows - -.
        assertTrue(texts(speed).containsAll(List.of("250" + rows, "- -" + rows)), texts(speed).toString());
    }

    @Test
    void setupProgressFollowsTheEngineAndItsShortcutsOpenTheWizards() {
        Component setup = panel(DashboardScreen.DB_SETUP);
        // A bare engine counts as one quarter of the setup steps.
        assertTrue(texts(setup).contains("Progress: 25%"), texts(setup).toString());

        configureTable();
        refresh();
        // A trigger routed to another group adds a second quarter.
        assertTrue(texts(setup).contains("Progress: 50%"), texts(setup).toString());

        // The shortcuts count nodes and tables against the licence's limits; with no key there are no
        // limits, so each opens its wizard.
        shortcut(setup, "Connect Database");
        _get(ConnectDatabaseWizard.class).close();
        shortcut(setup, "Add Table(s)");
        _get(AddTablesWizard.class).close();
        shortcut(setup, "Load Data");
        // The Load Data wizard is left open; close() tears down the UI.
        _get(LoadDataWizard.class);
    }

    /** Table item captured on the default channel and routed to the store group. */
    void configureTable() {
        // Saves the default channel, the store group, a W link from corp to store, a trigger on
        // item and a router over that link, and joins them with a trigger router; the router's
        // link is a new object naming the same groups.
        engine.getConfigurationService().saveChannel(new Channel("default", 1), true);
        engine.getConfigurationService().saveNodeGroup(new NodeGroup("store"));
        engine.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("corp", "store", NodeGroupLinkAction.W));
        Trigger trigger = new Trigger("item", "default");
        engine.getTriggerRouterService().saveTrigger(trigger);
        Router router = new Router("corp to store", new NodeGroupLink("corp", "store"));
        engine.getTriggerRouterService().saveRouter(router);
        engine.getTriggerRouterService().saveTriggerRouter(new TriggerRouter(trigger, router), false);
    }

    static void shortcut(Component setup, String name) {
        // Each shortcut header's text starts with its caption, so matching by prefix picks the
        // header whatever detail text follows.
        _click(_get(setup, HorizontalLayout.class, spec -> spec.withClasses("info-header-layout")
                .withPredicate(header -> header.getElement().getTextRecursively().startsWith(name))));
    }

    @Test
    void outgoingAndIncomingBatchRowsOpenTheBatchWindow() {
        // One error batch in each direction, so each grid has a row 0 to click.
        outgoingBatch(21, "default", Status.ER);
        IncomingBatch incoming = new IncomingBatch();
        incoming.setBatchId(31);
        incoming.setNodeId("001");
        incoming.setChannelId("default");
        incoming.setSummary("item");
        incoming.setStatus(Status.ER);
        incoming.setErrorFlag(true);
        incoming.setCreateTime(new Date());
        engine.getIncomingBatchService().updateIncomingBatch(incoming);

        Grid<?> outgoing = _get(panel(DashboardScreen.DB_OUTGOING), Grid.class);
        // Clicking a cell of the first row opens a BatchWindow for that batch.
        GridKt._clickItem(outgoing, 0, outgoing.getColumns().get(0));
        assertTrue(shown().contains("21"), shown());
        // Closed so the next lookup finds only the window that the incoming row opens.
        _get(BatchWindow.class).close();

        Grid<?> incomingGrid = _get(panel(DashboardScreen.DB_INCOMING), Grid.class);
        GridKt._clickItem(incomingGrid, 0, incomingGrid.getColumns().get(0));
        assertTrue(shown().contains("31"), shown());
    }

    static String shown() {
        // Joins the element text of every component in the window with |, so the batch id is found
        // wherever it is rendered.
        return _find(_get(BatchWindow.class), Component.class).stream().map(c -> c.getElement().getText())
                .collect(Collectors.joining("|"));
    }

    @Test
    void throughputAndPerformanceChartsDrawTheEngineStatistics() {
        configureTable();
        // One stats row for this engine's node, with 7 routed and 5 sent, covering a window from
        // 20 to 15 minutes ago.
        engine.getSqlTemplate().update("insert into sym_node_host_channel_stats (node_id, host_name, channel_id, start_time,"
                + " end_time, data_routed, data_sent) values (?, ?, ?, ?, ?, ?, ?)", engine.getNodeId(), "host", "default",
                new Timestamp(System.currentTimeMillis() - 20 * 60000), new Timestamp(System.currentTimeMillis() - 15 * 60000), 7, 5);

        String throughput = drawn(panel(DashboardScreen.DB_THROUGHPUT));
        // Throughput draws the routed count in its Routed series as 7.0.
        assertTrue(throughput.contains("\"label\":\"Routed\",") && throughput.contains("[7.0]"), throughput);
        String performance = drawn(panel(DashboardScreen.DB_CHART));
        // Performance has a series per channel: the default series carries the 5 sent, followed by
        // 0.0.
        assertTrue(performance.contains("\"label\":\"default\"") && performance.contains("[5.0,0.0]"), performance);
    }

    @Test
    void unsentShowsTheUnsentBatchesAndTheUnroutedCount() {
        outgoingBatch(41, "default", Status.NE);
        // A data row with no batch yet, which the panel reports as unrouted.
        engine.getSqlTemplate().update("insert into sym_data (data_id, table_name, event_type, channel_id, create_time)"
                + " values (?, ?, ?, ?, ?)", 1, "item", "I", "default", new Timestamp(System.currentTimeMillis()));
        Component unsent = panel(DashboardScreen.DB_UNSENT);
        assertTrue(texts(unsent).stream().anyMatch(text -> text.contains("There are 1 data rows that are unrouted.")),
                texts(unsent).toString());
        List<OutgoingBatchSummary> rows = rows(unsent, 0);
        // One summary row groups the NE batch by node and status, with a count of 1.
        assertEquals(List.of("001 NE 1"), rows.stream().map(row -> row.getNodeId() + " " + row.getStatus() + " "
                + row.getBatchCount()).collect(Collectors.toList()));
    }

    @Test
    void alertsShowALoggedErrorAndClearEmptiesThem() {
        // The appender must be in place before the error is logged, or the line would reach no
        // summary.
        LogSummaryAppenderUtils.initialize();
        LogSummaryAppenderUtils.clearAllLogSummaries(engine.getEngineName()); // what earlier tests logged
        // The MDC entry ties the logged error to this engine's summaries; it is removed straight
        // after so that later logging is not tied to this engine.
        MDC.put("engineName", engine.getEngineName());
        LoggerFactory.getLogger(getClass()).error("The disk is full");
        MDC.remove("engineName");
        Component alerts = panel(DashboardScreen.DB_ALERTS);
        assertEquals(List.of("The disk is full"), rows(alerts, 0).stream().map(row -> ((LogSummary) row).getMessage())
                .collect(Collectors.toList()));

        _click(_get(alerts, Button.class, spec -> spec.withText("Clear")));
        List<LogSummary> rows = rows(alerts, 0);
        // After Clear the grid keeps one row with no level, rather than being empty.
        assertEquals(1, rows.size());
        assertEquals(null, rows.get(0).getLevel());
    }

    void pinnedMonitorWithAnEvent() {
        // A pinned, enabled cpu monitor for node group ALL with threshold 90, plus one critical
        // event of value 95 on this node; the shared monitor id links the two.
        Monitor monitor = new Monitor();
        monitor.setMonitorId("cpu watch");
        monitor.setType("cpu");
        monitor.setNodeGroupId("ALL");
        monitor.setEnabled(true);
        monitor.setPinned(true);
        monitor.setThreshold(90L);
        monitor.setSeverityLevel(Monitor.SEVERITY_CRITICAL);
        monitor.setLastUpdateTime(new Date());
        engine.getExtensionService().getExtensionPoint(IMonitorService.class).saveMonitor(monitor);
        MonitorEvent event = new MonitorEvent();
        event.setMonitorId("cpu watch");
        event.setType("cpu");
        event.setNodeId(engine.getNodeId());
        event.setHostName("host");
        event.setEventTime(new Date());
        event.setSeverityLevel(Monitor.SEVERITY_CRITICAL);
        event.setValue(95);
        event.setDetails("");
        engine.getExtensionService().getExtensionPoint(IMonitorService.class).insertMonitorEvent(event);
    }

    @Test
    void monitorsShowNodesByPinnedMonitorAndARowOpensItsEvents() {
        pinnedMonitorWithAnEvent();
        Component monitors = panel(DashboardScreen.DB_MONITORS);
        Grid<?> grid = _get(monitors, Grid.class);
        // The pinned monitor's id heads column 1, and the grid holds one row.
        assertEquals("cpu watch", grid.getColumns().get(1).getHeaderText());
        assertEquals(1, GridKt._size(grid));

        // Clicking the row opens the monitor's events in a MonitorEventWindow.
        GridKt._clickItem(grid, 0);
        assertEquals(List.of("cpu watch"), GridKt._findAll(_get(_get(MonitorEventWindow.class), Grid.class)).stream()
                .map(row -> ((MonitorEvent) row).getMonitorId()).collect(Collectors.toList()));
    }

    @Test
    void monitorSummaryShowsATilePerPinnedMonitorThatOpensItsEvents() {
        pinnedMonitorWithAnEvent();
        Component summary = panel(DashboardScreen.DB_MONITOR_SUMMARY);
        // Each tile carries its monitor id as its element id.
        Div tile = _get(summary, Div.class, spec -> spec.withId("cpu watch"));
        // The critical event gives the tile the error-n class.
        assertTrue(tile.hasClassName("error-n"));

        _click(tile);
        assertEquals(1, GridKt._size(_get(_get(MonitorEventWindow.class), Grid.class)));
    }

    @Test
    void nodeStatusAndNodeSummaryCountTheBatchesOfEachNode() {
        ((NodeService) engine.getNodeService()).save(new Node("001", "corp"));
        NodeHost host = new NodeHost("001", "store-1");
        host.setHostName("store-host");
        host.setHeartbeatTime(new Date());
        engine.getNodeService().updateNodeHost(host);
        long batchId = 60;
        // Three batches of 3 rows that are not OK and one OK batch of 5 rows: node status expects
        // 3 + 3 + 3 = 9 rows to send and 2 errors, and node summary expects 5 rows loaded.
        for (Status status : List.of(Status.ER, Status.ER, Status.NE, Status.OK)) {
            OutgoingBatch batch = outgoingBatch(++batchId, "default", status);
            batch.setDataRowCount(status == Status.OK ? 5 : 3);
            batch.setSummary("item");
            engine.getOutgoingBatchService().updateOutgoingBatch(batch);
        }

        Grid<Node> status = _get(panel(DashboardScreen.DB_NODE_STATUS), Grid.class);
        // Cells 1 to 4 of row 1 hold the node id, group, rows to send and errors.
        assertEquals(List.of("001", "corp", "9", "2"), GridKt._getFormattedRow(status, 1).subList(1, 5));
        Grid<Node> summary = _get(panel(DashboardScreen.DB_NODE_SUMMARY), Grid.class);
        // The summary's row order is not assumed; the row of 001 is looked up by id.
        int row = GridKt._findAll(summary).stream().map(Node::getNodeId).collect(Collectors.toList()).indexOf("001");
        List<String> cells = List.of("dataRowsToSendCount", "history", "lastSync").stream()
                .map(key -> GridKt._getCellComponent(summary, row, key).getElement().getTextRecursively()).collect(Collectors.toList());
        assertEquals(List.of("9 rows  2 ERRORS", "5 rows loaded"), cells.subList(0, 2));
        // The last-sync cell reads as a time ago followed by the summary of the last batch.
        assertTrue(cells.get(2).endsWith(" ago  item"), cells.get(2));
    }

    @Test
    void nodeSummarySortsItsDatesWithTheNodesThatNeverRanLast() {
        Node store = new Node("001", "corp");
        store.setPurgeOutgoingLastRun(new Date());
        store.setRoutingLastRun(new Date());
        ((NodeService) engine.getNodeService()).save(store);
        NodeHost host = new NodeHost("001", "store-1");
        host.setHostName("store-host");
        host.setHeartbeatTime(new Date());
        engine.getNodeService().updateNodeHost(host);
        outgoingBatch(71, "default", Status.OK);

        Grid<Node> summary = _get(panel(DashboardScreen.DB_NODE_SUMMARY), Grid.class);
        // Sorting each date column descending must put 001, the only node given those dates,
        // first, so nodes without a date sort after it.
        for (String key : List.of("lastSync", "purgeOutgoingLastRun", "routingLastRun")) {
            summary.sort(List.of(new GridSortOrder<>(summary.getColumnByKey(key), SortDirection.DESCENDING)));
            assertEquals("001", GridKt._get(summary, 0).getNodeId(), key);
        }
    }

    @Test
    void summaryPanelsShowTheEngineFigures() {
        Node store = new Node("001", "corp");
        // Purge last ran an hour ago with an average of 3000 ms, and routing a minute ago with
        // 1000 ms; the panels show these averages as 3s and 1s.
        store.setPurgeOutgoingLastRun(new Date(System.currentTimeMillis() - 3600000));
        store.setPurgeOutgoingLastMs(4000);
        store.setPurgeOutgoingAverageMs(3000);
        store.setRoutingLastRun(new Date(System.currentTimeMillis() - 60000));
        store.setRoutingLastMs(2000);
        store.setRoutingAverageMs(1000);
        ((NodeService) engine.getNodeService()).save(store);
        NodeHost host = new NodeHost("001", "store-1");
        host.setHostName("store-host");
        host.setHeartbeatTime(new Date());
        engine.getNodeService().updateNodeHost(host);

        List<NodeGroupSummary> groups = rows(panel(DashboardScreen.DB_NODE_GROUP_SUMMARY), 0);
        // Node 001 brings the corp group to a count of two nodes.
        assertEquals(2, groups.stream().filter(g -> g.getNodeGroupId().equals("corp")).findFirst().orElseThrow().getNodes());
        List<Node> nodes = rows(panel(DashboardScreen.DB_NODE_SUMMARY), 0);
        assertTrue(nodes.stream().anyMatch(n -> n.getNodeId().equals("001")), nodes.toString());
        Component purge = panel(DashboardScreen.DB_PURGE_SUMMARY);
        assertEquals("001", ((Node) rows(purge, 0).get(0)).getNodeId());
        assertTrue(texts(purge).contains("3s"), texts(purge).toString());
        Component routing = panel(DashboardScreen.DB_ROUTING_SUMMARY);
        // The routing panel's node grid is its second grid, hence index 1.
        assertEquals("001", ((Node) rows(routing, 1).get(0)).getNodeId());
        assertTrue(texts(routing).contains("1s"), texts(routing).toString());

        // File sync is turned on by parameter and given its own file sync channel, and the sent
        // batch on that channel extracts 3 rows.
        engine.getParameterService().saveParameter("file.sync.enable", true, "test");
        Channel files = new Channel("files", 2);
        files.setFileSyncFlag(true);
        engine.getConfigurationService().saveChannel(files, true);
        OutgoingBatch sent = outgoingBatch(51, "files", Status.OK);
        sent.setExtractRowCount(3);
        engine.getOutgoingBatchService().updateOutgoingBatch(sent);
        // The panel's three headings are expected to read 0, 3 and 1.
        assertEquals(List.of("0", "3", "1"), _find(panel(DashboardScreen.FILE_SYNC), H3.class).stream().map(H3::getText)
                .collect(Collectors.toList()));
    }
}
