/*
 * Opens Manage > Nodes on a console bound to a shared engine whose node 000 has store nodes 001 to
 * 003, then drives the panel's menus, buttons and dialogs. After each action the engine's node,
 * security, registration and data tables and its recorded console events are checked. The helpers
 * select, selectRequest, click and menuItem find rows and menu entries in the panel's tree grid
 * and menu bars, and doubleClick fires the event a browser would send. select and click are also
 * used by ManageCompareSendTerminalTest. Work done on background threads in the benchmark and
 * diagnostic tests is awaited by releasing the Vaadin session lock in short polls.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.NodeHost;
import org.norsator.symmetric.model.RegistrationRequest;
import org.norsator.symmetric.model.RegistrationRequest.RegistrationStatus;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.web.SymmetricEngineHolder;

import com.github.mvysny.kaributesting.v10.ButtonKt;
import com.github.mvysny.kaributesting.v10.ContextMenuKt;
import com.github.mvysny.kaributesting.v10.DownloadKt;
import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.service.IProConsoleService;
import com.norsator.symmetric.console.ui.ConsoleTestWindow;
import com.norsator.symmetric.console.ui.screen.LoginDialog;
import com.norsator.symmetric.console.ui.screen.ManageScreen;
import com.norsator.symmetric.console.ui.wizard.db.ConnectDatabaseWizard;
import com.norsator.symmetric.console.ui.wizard.load.LoadDataWizard;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.server.VaadinSession;

import de.f0rce.ace.AceEditor;

/** Manage > Nodes: the nodes it lists, and its Control, Send, Registration and Test menus, its buttons and its dialogs. */
class NodesPanelActionsTest {

    static SymmetricEngineHolder holder;

    static ISymmetricEngine engine;

    /** The engine with nodes 001 to 003 of the store group, and a second engine (node 911) to uninstall. */
    @BeforeAll
    static void startEngine() throws Exception {
        // Both engines share one temporary home.
        Path home = Files.createTempDirectory("nodes-actions");
        Properties properties = ConsoleTestWindow.properties("nodes-actions", home);
        // With three failed attempts allowed, setting failed_logins to 3 in the unlock test is
        // what locks node 003 out.
        properties.setProperty("node.password.failed.attempts", "3");
        // A second engine, external id 911, started in the same holder only to be uninstalled by
        // uninstallsAThrowAwayEngineAndLogsOut.
        Properties throwAway = ConsoleTestWindow.properties("nodes-actions-uninstall", home);
        throwAway.setProperty("external.id", "911");
        holder = ConsoleTestWindow.start(home, properties, throwAway);
        engine = holder.getEngines().get("nodes-actions");
        engine.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("corp", "store", NodeGroupLinkAction.W));
        for (String id : List.of("001", "002", "003")) {
            // Each openRegistration adds a store node row, so the panel lists 001, 002 and 003
            // besides 000.
            engine.getRegistrationService().openRegistration("store", id);
        }
        engine.getSqlTemplate().update("update sym_node set symmetric_version = ? where node_id <> ?", "3.16.0", "000");
    }

    @AfterAll
    static void stopEngine() {
        ConsoleTestWindow.stop(holder);
    }

    @AfterEach
    void tearDownVaadin() {
        MockVaadin.tearDown();
    }

    @Test
    void listsTheNodesOfTheEngine() {
        // Both lists are sorted, so only the ids and their counts are compared, not the tree
        // order.
        assertEquals(engine.getNodeService().findAllNodes().stream().map(Node::getNodeId).sorted().collect(Collectors.toList()),
                nodeIds(open()).stream().sorted().collect(Collectors.toList()));
    }

    @Test
    void exportWritesTheNodesAsCsvAndRecordsIt() {
        NodesPanel panel = open();
        ButtonKt._click(_get(panel, Button.class, spec -> spec.withText("Export")));
        // Export places a download Anchor in the panel; its content is fetched as if the link were
        // followed.
        String csv = new String(DownloadKt._download(_get(panel, Anchor.class)), StandardCharsets.UTF_8);

        List<String> lines = csv.lines().collect(Collectors.toList());
        assertTrue(lines.get(0).endsWith(",\"Created At Node Id\""), lines.get(0));
        // One header line plus one line per node, counted when the check runs, since other tests
        // add nodes to the shared engine.
        assertEquals(engine.getNodeService().findAllNodes().size() + 1, lines.size(), csv);
        // The line for 002 begins with 002, 002 and store and ends with 000 in the Created At Node
        // Id column.
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("\"002\",\"002\",\"store\"") && line.endsWith(",\"000\"")), csv);
        assertEquals(List.of("000"), values("Export Nodes", ConsoleEvent::getEventNode));
    }

    @Test
    void stopsAndStartsTheEngineOfTheSelectedNode() {
        NodesPanel panel = open();
        select(panel, "000");
        // Stop on node 000 stops the shared engine itself, so Start has to follow before other
        // tests use it.
        click(panel, "Control", "Stop");
        assertFalse(engine.isStarted());

        click(panel, "Control", "Start");
        assertTrue(engine.isStarted());
        assertEquals(List.of("000"), values("Stop Node", ConsoleEvent::getValue));
        assertEquals(List.of("000"), values("Start Node", ConsoleEvent::getValue));
    }

    @Test
    void pausesThenResumesTheSelectedNode() {
        IProConsoleService proConsoleService = engine.getExtensionService().getExtensionPoint(IProConsoleService.class);
        NodesPanel panel = open();
        select(panel, "000");
        // Pause/Resume toggles: the first click adds 000 to the paused nodes and the second takes
        // it out again.
        click(panel, "Control", "Pause/Resume");
        assertTrue(proConsoleService.getPausedNodes().contains("000"));

        click(panel, "Control", "Pause/Resume");
        assertFalse(proConsoleService.getPausedNodes().contains("000"));
        // Only the resume is checked as an event; its value is the list of nodes, printed as
        // [000].
        assertEquals(List.of("[000]"), values("Resume Node", ConsoleEvent::getValue));
    }

    @Test
    void selectAllOverACollapsedNodeSelectsTheNodesShown() {
        NodesPanel panel = open();
        // Collapsing the 000 row hides its child rows, yet Select All still has to select 000
        // itself.
        panel.getTreeGrid().collapse(panel.getAllItems().stream()
                .filter(item -> item instanceof Node && ((Node) item).getNodeId().equals("000")).findFirst().get());
        ButtonKt._click(_get(panel, Button.class, spec -> spec.withText("Select All")));
        assertTrue(panel.getSelectedNodes().stream().anyMatch(node -> node.getNodeId().equals("000")));
    }

    @Test
    void unlocksOnlyANodeThatIsLockedOut() {
        // Three failed logins reach the limit set in startEngine, so 003 counts as locked out.
        engine.getSqlTemplate().update("update sym_node_security set failed_logins = 3 where node_id = ?", "003");
        NodesPanel panel = open();
        select(panel, "002");
        // For 002, which was given no failed logins, Unlock stays disabled.
        assertFalse(menuItem(panel, "Control", "Unlock").isEnabled());

        select(panel, "003");
        click(panel, "Control", "Unlock");
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        // Unlocking resets the failed login count to 0.
        assertEquals(0, engine.getNodeService().findNodeSecurity("003").getFailedLogins());
    }

    @Test
    void togglePriorityAddsThenRemovesTheNodeFromTheWhiteList() {
        NodesPanel panel = open();
        select(panel, "001");
        click(panel, "Control", "Toggle Priority");
        // The whitelist array holds exactly 001 after the first toggle and is empty after the
        // second.
        assertEquals(List.of("001"), List.of(engine.getConcurrentConnectionManager().getWhiteList()));

        // select() clears the selection first, so the second toggle acts on 001 alone.
        select(panel, "001");
        click(panel, "Control", "Toggle Priority");
        assertEquals(0, engine.getConcurrentConnectionManager().getWhiteList().length);
        assertEquals(List.of("001"), values("Prioritize Node", ConsoleEvent::getValue));
        assertEquals(List.of("001"), values("Deprioritize Node", ConsoleEvent::getValue));
    }

    @Test
    void sendsSqlToTheSelectedNodeAsOneDataRowWithTheCaptureFlag() {
        NodesPanel panel = open();
        select(panel, "002");
        click(panel, "Send", "SQL Script");
        Dialog dialog = _get(NodesPanel.EnterSqlToSendDialog.class);
        _get(dialog, AceEditor.class).setValue("delete from item");
        // The dialog's only Checkbox, ticked here, shows up as "1" in the second field of the row
        // data checked below.
        _get(dialog, Checkbox.class).setValue(true);
        ButtonKt._click(_get(dialog, Button.class, spec -> spec.withText("Send")));
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));

        // The statement is stored as one SQL data row with node_list 002.
        assertEquals(List.of("\"delete from item\",\"1\""), engine.getSqlTemplate().query(
                "select row_data from sym_data where event_type = 'SQL' and node_list = ?", row -> row.getString("row_data"), "002"));
        assertEquals(List.of("Target Nodes: 002 SQL: delete from item"), values("Send sql", ConsoleEvent::getValue));
        // The dialog closes itself once the confirmed send has gone out.
        assertFalse(dialog.isOpened());
    }

    @Test
    void validatesAndSendsABshScriptAndTheConfigurationAsScriptEvents() {
        NodesPanel panel = open();
        select(panel, "002");
        click(panel, "Send", "BSH Script");
        Dialog dialog = _get(NodesPanel.EnterBshToSendDialog.class);
        _get(dialog, AceEditor.class).setValue("log.info(\"hi\");");
        // Validate runs before Send, as a user would; the confirm then queues the script.
        ButtonKt._click(_get(dialog, Button.class, spec -> spec.withText("Validate")));
        ButtonKt._click(_get(dialog, Button.class, spec -> spec.withText("Send")));
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));

        select(panel, "002");
        click(panel, "Send", "Configuration");
        // Configuration needs no input: its confirm queues a script that makes the node pull its
        // configuration, as the second expected script shows.
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));

        // Scripts come back in data id order, the BSH script first; events are filtered to node
        // 002 and sorted, so their order is not relied on.
        assertEquals(List.of("log.info(\"hi\");", "engine.getPullService().pullConfigData(true);"), scriptsSentTo("002"));
        assertEquals(List.of("Target Nodes: 002 BSH: engine.getPullService().pullConfigData(true);",
                "Target Nodes: 002 BSH: log.info(\"hi\");"), values("Send bsh", ConsoleEvent::getValue).stream()
                .filter(value -> value.startsWith("Target Nodes: 002")).sorted().collect(Collectors.toList()));
    }

    @Test
    void sendsTheCaCertificateToADirectChild() {
        NodesPanel panel = open();
        select(panel, "003");
        click(panel, "Send", "CA Certificate");
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));

        // A single BSH script is expected for 003, and it installs the trusted certificate.
        List<String> scripts = scriptsSentTo("003");
        assertEquals(1, scripts.size());
        assertTrue(scripts.get(0).contains("installTrustedCert"), scripts.get(0));
    }

    @Test
    void sendsTheSchemaOfTheChosenTableRoutedToTheNodeGroup() {
        // The table, its capture on the default channel and the corp-to-store route are created
        // inside this test, as routeItemToStore does in ManageMenuTest.
        engine.getSqlTemplate().update("create table item (id integer primary key, name varchar(50))");
        Trigger trigger = new Trigger("item", "default");
        engine.getTriggerRouterService().saveTrigger(trigger);
        Router router = new Router("corp to store", new NodeGroupLink("corp", "store"));
        engine.getTriggerRouterService().saveRouter(router);
        engine.getTriggerRouterService().saveTriggerRouter(new TriggerRouter(trigger, router), false);
        engine.getTriggerRouterService().syncTriggers();

        NodesPanel panel = open();
        select(panel, "001");
        click(panel, "Send", "Table Schema");
        Dialog dialog = _get(NodesPanel.ChooseTablesToSyncSchemasDialog.class);
        @SuppressWarnings("unchecked")
        Grid<Object> tables = _get(dialog, Grid.class);
        // All tables listed in the dialog are selected; the event checked below names only ITEM.
        GridKt._selectAll(tables);
        ButtonKt._click(_get(dialog, Button.class, spec -> spec.withText("Send")));
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));

        // Only CREATE events in batches for node 001 count, found through their data events; two
        // such rows for ITEM are expected.
        assertEquals(List.of("ITEM", "ITEM"), engine.getSqlTemplate().query("select d.table_name from sym_data d join sym_data_event e"
                + " on e.data_id = d.data_id join sym_outgoing_batch b on b.batch_id = e.batch_id where d.event_type = 'CREATE'"
                + " and b.node_id = ?", row -> row.getString("table_name"), "001"));
        assertEquals(List.of("Target Nodes: 001 Tables: ITEM"), values("Send table schema", ConsoleEvent::getValue));
    }

    @Test
    void allowsRejectsAndShowsRejectedRegistrationRequests() {
        // Two pending store requests: 004 to allow and 005 to reject.
        request("004");
        request("005");
        NodesPanel panel = open();
        selectRequest(panel, "004");
        click(panel, "Registration", "Allow");
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        // Allowing the request enables registration for 004 in its node security row.
        assertTrue(engine.getNodeService().findNodeSecurity("004").isRegistrationEnabled());

        selectRequest(panel, "005");
        click(panel, "Registration", "Reject");
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        // The rejected request keeps its row, with status RJ.
        assertEquals(RegistrationStatus.RJ, engine.getRegistrationService().getRegistrationRequests(true).stream()
                .filter(request -> request.getExternalId().equals("005")).findFirst().get().getStatus());
        // Neither request is listed any longer: 004 was allowed and 005 rejected.
        assertEquals(List.of(), requestIds(panel, "004", "005"));

        click(panel, "Registration", "Show Rejected");
        // Show Rejected brings back only 005.
        assertEquals(List.of("005"), requestIds(panel, "004", "005"));
        assertEquals(List.of("004"), values("Allow Registration", ConsoleEvent::getValue));
        assertEquals(List.of("005"), values("Reject Registration", ConsoleEvent::getValue));
    }

    @Test
    void reopensAndUnregistersTheSelectedNode() {
        engine.getRegistrationService().openRegistration("store", "006");
        // registration_enabled is set to 0 so Reopen has something to change.
        engine.getSqlTemplate().update("update sym_node_security set registration_enabled = 0 where node_id = ?", "006");
        NodesPanel panel = open();
        select(panel, "006");
        click(panel, "Registration", "Reopen");
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        assertTrue(engine.getNodeService().findNodeSecurity("006").isRegistrationEnabled());

        select(panel, "006");
        click(panel, "Registration", "Unregister");
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        // Unregister deletes node 006, and the panel stops listing it.
        assertNull(engine.getNodeService().findNode("006"));
        assertFalse(nodeIds(panel).contains("006"));
    }

    @Test
    void runsTheDatabaseBenchmarkOnTheNodesOwnDatabase() throws Exception {
        NodesPanel panel = open();
        select(panel, "000");
        click(panel, "Test", "Database");
        DatabasePerformanceDialog dialog = _get(DatabasePerformanceDialog.class);
        Button run = _get(dialog, Button.class, spec -> spec.withText("Run Test"));
        ButtonKt._click(run);
        VaadinSession session = VaadinSession.getCurrent();
        // Waits up to 400 passes of 50 ms, 20 seconds, until results exist and the button reads
        // Run Test again, marking the end of the run; the session lock is released each pass so
        // the benchmark's thread can update the dialog.
        for (int i = 0; i < 400 && (dialog.getResultsList().isEmpty() || !run.getText().equals("Run Test")); i++) {
            session.unlock();
            Thread.sleep(50);
            session.lock();
        }

        assertNull(dialog.getException());
        // Seven steps are expected, in this order.
        assertEquals(List.of("Prime", "Insert", "Update", "Delete", "Bulk Insert", "Bulk Update", "Bulk Delete"),
                dialog.getResultsList().stream().map(result -> result.getName()).collect(Collectors.toList()));
        // The benchmark table SYM_PERF_TEST is expected to be gone once the run ends.
        assertEquals(0, engine.getSqlTemplate().queryForInt(
                "select count(*) from information_schema.tables where table_name = 'SYM_PERF_TEST'"));
    }

    @Test
    void connectionDiagnosticReportsARefusedPingOnAPushLinkToTheSelectedNode() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket yields a port that nothing listens on, so the ping
        // is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Node 008 belongs to a new group shop that corp reaches through a link of action P.
        engine.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("corp", "shop", NodeGroupLinkAction.P));
        engine.getRegistrationService().openRegistration("shop", "008");
        engine.getSqlTemplate().update("update sym_node set sync_url = ? where node_id = ?",
                "http://localhost:" + closedPort + "/sync/shop-008", "008");
        NodesPanel panel = open();
        select(panel, "008");
        click(panel, "Test", "Connection");

        NodeConnectionDiagnosticScreen diagnostic = _get(NodeConnectionDiagnosticScreen.class);
        _get(diagnostic, Button.class, spec -> spec.withText("Run Diagnostic")).click();
        // The diagnostic runs on its own thread and takes the session lock that the test thread holds.
        VaadinSession session = VaadinSession.getCurrent();
        // Polls up to 200 passes of 50 ms, 10 seconds, until the Additional Details label appears.
        for (int i = 0; i < 200 && _find(diagnostic, Span.class, spec -> spec.withText("Additional Details")).isEmpty(); i++) {
            session.unlock();
            Thread.sleep(50);
            session.lock();
        }
        // The second grid holds the network checks: row 0 is expected OK, and row 2, the ping, NOT
        // OK with the refusal message.
        Grid<?> network = _find(diagnostic, Grid.class).get(1);
        assertTrue(GridKt._getFormattedRow(network, 0).get(1).contains("text='OK'"));
        List<String> ping = GridKt._getFormattedRow(network, 2);
        assertTrue(ping.get(1).contains("text='NOT OK'"), ping.get(1));
        assertTrue(ping.get(2).contains("text='Connection has been refused."), ping.get(2));
    }

    @Test
    void doubleClickShowsTheHostsOfANodeAndClearsThemOrTheDetailsOfARequest() {
        NodeHost host = new NodeHost("001", "instance");
        // Host till-1 is stored for 001, so the host dialog lists one row.
        host.setHostName("till-1");
        engine.getNodeService().updateNodeHost(host);
        // A request from 007 that the panel lists as a request row.
        request("007");
        NodesPanel panel = open();
        doubleClick(panel, "001");
        Dialog hosts = _get(NodesPanel.NodeHostDialog.class);
        assertEquals(1, GridKt._size(_get(hosts, Grid.class)));
        ButtonKt._click(_get(hosts, Button.class, spec -> spec.withText("Clear")));
        assertTrue(engine.getNodeService().findNodeHosts("001").isEmpty());
        assertEquals(0, GridKt._size(_get(hosts, Grid.class)));
        hosts.close();

        doubleClick(panel, "007");
        Dialog details = _get(NodesPanel.RegistrationRequestDialog.class);
        // Row 1 of the details grid pairs the label External Id with 007.
        assertEquals(List.of("External Id", "007"), GridKt._getFormattedRow(_get(details, Grid.class), 1));
    }

    @Test
    void addAndLoadDataOpenTheirWizardsOnTheSelectedNode() {
        NodesPanel panel = open();
        ButtonKt._click(_get(panel, Button.class, spec -> spec.withText("Add...")));
        _get(ConnectDatabaseWizard.class).close();

        // 001 is marked sync-enabled and the panel refreshed so it rereads its rows before 000 and
        // 001 are selected together for Load Data.
        engine.getSqlTemplate().update("update sym_node set sync_enabled = 1 where node_id = ?", "001");
        panel.onRefresh();
        select(panel, "000", "001");
        ButtonKt._click(_get(panel, Button.class, spec -> spec.withText("Load Data...")));
        // Finding the wizard is the whole check: _get fails unless exactly one is present.
        _get(LoadDataWizard.class);
    }

    @Test
    void uninstallsAThrowAwayEngineAndLogsOut() {
        ISymmetricEngine throwAway = holder.getEngines().get("nodes-actions-uninstall");
        // The console is switched to the throw-away engine so Uninstall acts on its node 911, not
        // on the shared engine.
        ConsoleTestWindow.openTabs(holder).setSymmetricEngine("nodes-actions-uninstall");
        ManageScreen screen = ConsoleTestWindow.tab(ManageScreen.class, "Manage");
        ConsoleTestWindow.menu(screen, "Nodes");
        NodesPanel panel = _get(screen, NodesPanel.class);
        select(panel, "911");
        click(panel, "Control", "Uninstall");
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));

        assertFalse(throwAway.isStarted());
        assertFalse(throwAway.getDatabasePlatform().getSqlTemplate().queryForInt(
                "select count(*) from information_schema.tables where table_name = 'SYM_NODE'") > 0);
        assertFalse(holder.getEngines().containsKey("nodes-actions-uninstall"));
        // Uninstalling ends the session, and the new session shows the login.
        assertTrue(_get(LoginDialog.class).isOpened(), "logged out, the new session opens on the login");
    }

    /** Manage > Nodes of the console logged in on the first engine. */
    static NodesPanel open() {
        return _get(ManageMenuTest.open(holder, "Nodes"), NodesPanel.class);
    }

    /**
     * Clears the selection, then selects each Node row whose id is listed; ids with no row are
     * skipped without error, and request rows are never selected.
     */
    static void select(NodesPanel panel, String... nodeIds) {
        TreeGrid<Object> tree = panel.getTreeGrid();
        tree.deselectAll();
        for (Object item : panel.getAllItems()) {
            if (item instanceof Node && Arrays.asList(nodeIds).contains(((Node) item).getNodeId())) {
                tree.select(item);
            }
        }
    }

    static void selectRequest(NodesPanel panel, String externalId) {
        panel.getTreeGrid().deselectAll();
        // Throws NoSuchElementException if no request row has the given external id.
        panel.getTreeGrid().select(panel.getAllItems().stream().filter(item -> item instanceof RegistrationRequest
                && ((RegistrationRequest) item).getExternalId().equals(externalId)).findFirst().get());
    }

    /** A double click in the browser: the grid's second item click, with a click count of 2. */
    static void doubleClick(NodesPanel panel, String id) {
        TreeGrid<Object> tree = panel.getTreeGrid();
        // && binds tighter than ||, so a row matches either as a Node with this id or as a
        // RegistrationRequest with this external id.
        Object row = panel.getAllItems().stream().filter(item -> item instanceof Node && ((Node) item).getNodeId().equals(id)
                || item instanceof RegistrationRequest && ((RegistrationRequest) item).getExternalId().equals(id)).findFirst().get();
        // The event is marked as coming from the client and carries the row's key from the grid's
        // key mapper, which is how a listener gets back to the item.
        ComponentUtil.fireEvent(tree, new ItemClickEvent<>(tree, true, tree.getDataCommunicator().getKeyMapper().key(row),
                null, 0, 0, 0, 0, 2, 0, false, false, false, false));
    }

    static List<String> nodeIds(NodesPanel panel) {
        // Only Node rows, in the order getAllItems returns them.
        return panel.getAllItems().stream().filter(Node.class::isInstance).map(item -> ((Node) item).getNodeId())
                .collect(Collectors.toList());
    }

    static List<String> requestIds(NodesPanel panel, String... externalIds) {
        // Only requests whose external id is listed, so requests made by other tests do not count.
        return panel.getAllItems().stream().filter(RegistrationRequest.class::isInstance)
                .map(item -> ((RegistrationRequest) item).getExternalId()).filter(Arrays.asList(externalIds)::contains)
                .collect(Collectors.toList());
    }

    static com.vaadin.flow.component.contextmenu.MenuItem menuItem(NodesPanel panel, String bar, String caption) {
        // Each menu bar is told apart by the text of its first top-level item, such as Control or
        // Send; the caption is then looked up in that item's submenu.
        MenuBar menuBar = _find(panel, MenuBar.class).stream().filter(each -> each.getItems().get(0).getText().equals(bar))
                .findFirst().get();
        return menuBar.getItems().get(0).getSubMenu().getItems().stream().filter(item -> item.getText().equals(caption))
                .findFirst().get();
    }

    static void click(NodesPanel panel, String bar, String caption) {
        // Same bar lookup as menuItem, but the click goes through Karibu, which fires the item's
        // click listeners.
        ContextMenuKt._clickItemWithCaption(_find(panel, MenuBar.class).stream()
                .filter(each -> each.getItems().get(0).getText().equals(bar)).findFirst().get(), caption);
    }

    static void request(String externalId) {
        RegistrationRequest request = new RegistrationRequest();
        request.setNodeGroupId("store");
        request.setExternalId(externalId);
        request.setStatus(RegistrationStatus.RQ);
        // Host name is till- plus the id, e.g. till-004.
        request.setHostName("till-" + externalId);
        engine.getRegistrationService().saveRegistrationRequest(request);
    }

    static List<String> scriptsSentTo(String nodeId) {
        // BSH data rows reached through their data events and the node's outgoing batches, in data
        // id order, so the oldest script comes first.
        return engine.getSqlTemplate().query("select d.row_data from sym_data d join sym_data_event e on e.data_id = d.data_id"
                + " join sym_outgoing_batch b on b.batch_id = e.batch_id where d.event_type = 'BSH' and b.node_id = ?"
                + " order by d.data_id", row -> row.getString("row_data"), nodeId);
    }

    static List<String> values(String eventCode, java.util.function.Function<ConsoleEvent, String> value) {
        // Values from every test of the class that recorded the code, in the order the event
        // service returns them.
        return engine.getExtensionService().getExtensionPoint(IConsoleEventService.class).getEvents(null).stream()
                .filter(event -> eventCode.equals(event.getEventCode())).map(value).collect(Collectors.toList());
    }
}
