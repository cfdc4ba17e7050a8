/*
 * Starts one engine for the class on a temporary home and seeds it with data for the Manage menu
 * entries: reload loads, batches, a compare request, process info, communication queues, a monitor
 * event, an SSL certificate and a console event. The static helpers start, routeItemToStore, stop
 * and open are also used by the other test classes of this package, while shown gathers a screen's
 * text for the checks here. Tests open the console on a menu entry, act on the screen and read the
 * engine back. The mock Vaadin UI is torn down after each test, while the engine lives until the
 * class ends.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch.Status;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.ProcessInfoKey;
import org.norsator.symmetric.model.ProcessType;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.web.SymmetricEngineHolder;

import com.github.mvysny.kaributesting.v10.ButtonKt;
import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt;
import com.norsator.symmetric.console.model.AppSession;
import com.norsator.symmetric.console.model.CompareRequest;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.service.ICompareService;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.console.ui.AppSessionManager;
import com.norsator.symmetric.console.ui.ConsoleTestWindow;
import com.norsator.symmetric.console.ui.screen.ManageScreen;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;

/**
 * The Manage tab of a started engine, opened as MainWindow does for an administrator: every menu entry shows the
 * engine's data, and the main actions of its screens change the engine.
 */
class ManageMenuTest {

    static Path home;

    static SymmetricEngineHolder holder;

    static ISymmetricEngine engine;

    @BeforeAll
    static void startEngine() throws Exception {
        home = Files.createTempDirectory("manage-menu");
        holder = start("manage-menu", home);
        engine = holder.getEngines().get("manage-menu");

        routeItemToStore(engine);
        // Load 98 goes from 000 to 001 and load 99 from 001 to 000, which is why Outgoing Loads
        // shows 98, 001 and Incoming Loads 99, 001.
        for (String[] load : new String[][] { { "000", "001" }, { "001", "000" } }) {
            engine.getSqlTemplate().update("insert into sym_table_reload_status (load_id, source_node_id, target_node_id, start_time) values (?, ?, ?, ?)",
                    load[0].equals("000") ? 98 : 99, load[0], load[1], new Date());
        }

        // Batch ids 41 and 42 are set by hand so the Outgoing and Incoming Batches screens can be
        // checked for them.
        OutgoingBatch outgoing = new OutgoingBatch("001", "default", Status.ER);
        outgoing.setBatchId(41);
        engine.getOutgoingBatchService().updateOutgoingBatch(outgoing);
        IncomingBatch incoming = new IncomingBatch(42, "001", "default");
        incoming.setStatus(Status.ER);
        engine.getIncomingBatchService().updateIncomingBatch(incoming);
        // An unprocessed compare from 000 to 001, which Comparison lists as 000, 001.
        CompareRequest compare = new CompareRequest();
        compare.setSourceNodeId("000");
        compare.setTargetNodeId("001");
        compare.setTriggerId("ITEM");
        compare.setRouterId("corp to store");
        engine.getExtensionService().getExtensionPoint(ICompareService.class).insertCompareRequest(compare);
        // A push extract process between 000 and 001, shown by Processes as Database Push Extract,
        // 000, 001.
        engine.getStatisticManager().newProcessInfo(new ProcessInfoKey("000", "001", ProcessType.PUSH_JOB_EXTRACT));
        // One communication row per type for node 001, with queue names qPULL and qPUSH that the
        // Pull and Push Threads screens list.
        for (String type : List.of("PULL", "PUSH")) {
            engine.getSqlTemplate().update("insert into sym_node_communication (node_id, queue, communication_type) values (?, ?, ?)",
                    "001", "q" + type, type);
        }
        MonitorEvent event = new MonitorEvent();
        event.setMonitorId("disk-full");
        event.setNodeId("000");
        event.setType("disk");
        event.setEventTime(new Date());
        event.setSeverityLevel(300);
        engine.getExtensionService().getExtensionPoint(IMonitorService.class).insertMonitorEvent(event);
        // Installs a generated default certificate so the Security screen has a subject to show.
        engine.getSecurityService().installSslCert(engine.getSecurityService().createDefaultSslCert("manage-menu.example"));
        // The last value, nodes.csv, is what Console Events is checked for.
        engine.getExtensionService().getExtensionPoint(IConsoleEventService.class)
                .addEvent(new ConsoleEvent("admin", "Export Nodes", "000", "000", null, "nodes.csv"));
    }

    /** The launcher's holder with an engine on an in-memory H2 database, its log and REST keys under home. */
    static SymmetricEngineHolder start(String name, Path home) throws Exception {
        // The log is written before the engine starts, with the line the Logging screen is
        // expected to show.
        Files.createDirectories(home.resolve("logs"));
        Files.writeString(home.resolve("logs/symmetric.log"), "INFO Started engine " + name + "\n");
        Files.createDirectories(home.resolve("security"));
        Files.writeString(home.resolve("security/rest.properties"), "k1=secret\nk1.name=reports\n");
        // The system property points the REST key screen at this file; it is global to the JVM, so
        // stop clears it again.
        System.setProperty("sym.rest.properties.file", home.resolve("security/rest.properties").toString());
        return ConsoleTestWindow.start(home, ConsoleTestWindow.properties(name, home));
    }

    /** Table item, captured on the default channel and routed to the store group, whose node 001 may register. */
    static void routeItemToStore(ISymmetricEngine engine) {
        // Unquoted, the name item is stored as ITEM by H2, which matches the trigger's table name.
        engine.getSqlTemplate().update("create table item (id int primary key, name varchar(20))");
        engine.getConfigurationService().saveNodeGroup(new NodeGroup("store"));
        engine.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("corp", "store", NodeGroupLinkAction.W));
        Trigger trigger = new Trigger("ITEM", "default");
        engine.getTriggerRouterService().saveTrigger(trigger);
        Router router = new Router("corp to store", new NodeGroupLink("corp", "store"));
        engine.getTriggerRouterService().saveRouter(router);
        engine.getTriggerRouterService().saveTriggerRouter(new TriggerRouter(trigger, router), false);
        // syncTriggers installs the capture for ITEM, which the Table Capture screen then lists.
        engine.getTriggerRouterService().syncTriggers();
        // Opening registration for 001 adds node 001 to the store group, the target of the loads,
        // batches and compare seeded in startEngine.
        engine.getRegistrationService().openRegistration("store", "001");
    }

    @AfterAll
    static void stopEngine() {
        stop(holder);
    }

    static void stop(SymmetricEngineHolder holder) {
        // Stops the console and engines, then removes the property set in start so the next class
        // begins without it.
        ConsoleTestWindow.stop(holder);
        System.clearProperty("sym.rest.properties.file");
    }

    @AfterEach
    void tearDownVaadin() {
        MockVaadin.tearDown();
    }

    @Test
    void eachMenuEntryOpensOnTheEnginesData() {
        // A LinkedHashMap keeps the entries in this order, so the menu is walked as listed and a
        // failure names the first entry that does not show its value.
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("Table Capture", "ITEM");
        expected.put("Console Events", "nodes.csv");
        expected.put("Outgoing Loads", "98, 001");
        expected.put("Incoming Loads", "99, 001");
        expected.put("Outgoing Batches", "41, 001");
        expected.put("Incoming Batches", "42, 001");
        expected.put("Staging Area", "outgoing");
        expected.put("Comparison", "000, 001");
        expected.put("Active Sessions", "127.0.0.1");
        expected.put("Processes", "Database Push Extract, 000, 001");
        expected.put("Pull Threads", "qPULL");
        expected.put("Push Threads", "qPUSH");
        expected.put("JVM Properties", System.getProperty("java.home"));
        expected.put("JVM Threads", "Reference Handler");
        expected.put("Monitors", "disk-full");
        expected.put("Security", "CN=manage-menu.example");
        expected.put("REST API Keys", "reports");
        expected.put("Startup Parameters", "jdbc:h2:mem:manage-menu");
        expected.put("Logging", "Started engine manage-menu");

        // A staged outgoing resource is created before the screen opens so Staging Area has an
        // entry to show.
        engine.getStagingManager().create("outgoing", "000-001", "43").close();
        ManageScreen screen = open(holder, null);
        for (Map.Entry<String, String> entry : expected.entrySet()) {
            ConsoleTestWindow.menu(screen, entry.getKey());
            // The thread named Reference Handler is expected only once Active Only is unticked.
            if (entry.getKey().equals("JVM Threads")) {
                _get(screen, Checkbox.class, spec -> spec.withLabel("Active Only")).setValue(false);
            }
            // Each value only has to appear somewhere in the page HTML or in a grid row.
            String shown = shown(screen);
            assertTrue(shown.contains(entry.getValue()), entry.getKey() + " shows " + shown);
        }
    }

    @Test
    void monitorsResolveMarksTheSelectedEventResolved() {
        IMonitorService monitors = engine.getExtensionService().getExtensionPoint(IMonitorService.class);
        MonitorEvent event = new MonitorEvent();
        event.setMonitorId("cpu-high");
        event.setNodeId("000");
        event.setType("cpu");
        event.setEventTime(new Date());
        event.setSeverityLevel(300);
        monitors.insertMonitorEvent(event);
        ManageScreen screen = open(holder, "Monitors");
        @SuppressWarnings("unchecked")
        Grid<MonitorEvent> grid = _get(screen, Grid.class);
        // Selects the cpu-high event inserted above, not the disk-full one from startEngine.
        grid.select(GridKt._findAll(grid).stream().filter(e -> e.getMonitorId().equals("cpu-high")).findFirst().orElseThrow());

        ButtonKt._click(_get(screen, Button.class, spec -> spec.withText("Resolve")));
        // Resolved is read back from the monitor service, not from the grid.
        assertTrue(monitors.getMonitorEventsByMonitorId("cpu-high").get(0).isResolved());
    }

    @Test
    void tableCaptureInactivateDropsTheCapture() {
        ManageScreen screen = open(holder, "Table Capture");
        @SuppressWarnings("unchecked")
        Grid<TriggerHistory> grid = _get(screen, Grid.class);
        // The first row is the ITEM capture from routeItemToStore.
        grid.select(GridKt._get(grid, 0));
        ButtonKt._click(_get(screen, Button.class, spec -> spec.withText("Inactivate")));
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        assertTrue(engine.getTriggerRouterService().getActiveTriggerHistories().isEmpty());
    }

    @Test
    void stagingAreaClearStagingEmptiesTheStagingDirectory() {
        // A resource for batch 44 makes sure the staging area is not already empty when Clear
        // Staging runs.
        engine.getStagingManager().create("outgoing", "000-001", "44").close();
        ManageScreen screen = open(holder, "Staging Area");
        ButtonKt._click(_get(screen, Button.class, spec -> spec.withText("Clear Staging")));
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        assertTrue(engine.getStagingManager().getResourceReferences().isEmpty());
    }

    @Test
    void activeSessionsDisconnectRemovesTheSession() {
        ManageScreen screen = open(holder, "Active Sessions");
        @SuppressWarnings("unchecked")
        Grid<AppSession> grid = _get(screen, Grid.class);
        // The first row is the mock console's own session; after the disconnect both the session
        // manager and the grid are expected to be empty.
        grid.select(GridKt._get(grid, 0));
        ButtonKt._click(_get(screen, Button.class, spec -> spec.withText("Disconnect")));
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        assertTrue(AppSessionManager.getAppSessions().isEmpty());
        assertEquals(0, GridKt._size(grid));
    }

    /** The Manage tab of a console logged in behind the licence gate, opened on the named menu entry (null: the first). */
    static ManageScreen open(SymmetricEngineHolder holder, String label) {
        ConsoleTestWindow.openTabs(holder);
        // The Manage tab is found by its caption once openTabs has built the console.
        ManageScreen screen = ConsoleTestWindow.tab(ManageScreen.class, "Manage");
        if (label != null) {
            ConsoleTestWindow.menu(screen, label);
        }
        return screen;
    }

    /** The screen as HTML, and the formatted rows of its grids. */
    static String shown(Component screen) {
        // Grid rows are fetched lazily and are missing from the outer HTML, so each row's
        // formatted cells and its item's toString are appended, each row after a '|'.
        StringBuilder text = new StringBuilder(screen.getElement().getOuterHTML());
        for (Grid<?> grid : _find(screen, Grid.class)) {
            for (int i = 0; i < GridKt._size(grid); i++) {
                text.append('|').append(GridKt._getFormattedRow(grid, i)).append(GridKt._get(grid, i));
            }
        }
        return text.toString();
    }
}
