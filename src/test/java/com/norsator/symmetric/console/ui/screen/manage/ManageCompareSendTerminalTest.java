/*
 * Drives Manage tab actions through Karibu's mocked Vaadin UI against one engine started once for
 * the class, then checks the engine's services, tables and recorded console events. startEngine
 * builds the shared engine with table ITEM routed to the store group plus a store-to-corp link.
 * Every test reopens the console through ManageMenuTest.open, and the mock UI is torn down after
 * each test. The helpers compare, selectCompare and events create compare runs, pick them in the
 * grid and read console events back. The terminal test alone brings up an embedded Tomcat with a
 * websocket endpoint and a second engine acting as node 902.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.websocket.server.WsSci;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.web.SymmetricEngineHolder;

import com.github.mvysny.kaributesting.v10.ButtonKt;
import com.github.mvysny.kaributesting.v10.DownloadKt;
import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.ShortcutsKt;
import com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt;
import com.norsator.symmetric.console.model.CompareRequest;
import com.norsator.symmetric.console.model.CompareStatus;
import com.norsator.symmetric.console.model.CompareTableStatus;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.remote.ServerEndpoint;
import com.norsator.symmetric.console.service.ICompareService;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.ui.ConsoleTestWindow;
import com.norsator.symmetric.console.ui.screen.ManageScreen;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;

import de.f0rce.ace.AceEditor;
import jakarta.servlet.http.HttpServlet;
import jakarta.websocket.server.ServerContainer;
import jakarta.websocket.server.ServerEndpointConfig;

/**
 * The last jobs of the Manage tab, opened from its menu as ManageMenuTest does: Comparison's Cancel, Resubmit and
 * View (with the repair script), Nodes' Send ... dialog, the node Terminal and the Jobs screen's statistics graphs.
 */
class ManageCompareSendTerminalTest {

    static SymmetricEngineHolder holder;

    static ISymmetricEngine engine;

    /**
     * The compare service is an extension point of the engine, looked up once here and shared by
     * the helpers and every test.
     */
    static ICompareService compares;

    @BeforeAll
    static void startEngine() throws Exception {
        // ManageMenuTest.start also writes the log and REST key files under the temporary home
        // before the engine starts.
        holder = ManageMenuTest.start("manage-cst", Files.createTempDirectory("manage-cst"));
        engine = holder.getEngines().get("manage-cst");
        ManageMenuTest.routeItemToStore(engine);
        // Adds a link from store back to corp, on top of the corp-to-store link that
        // routeItemToStore saves.
        engine.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("store", "corp", NodeGroupLinkAction.P));
        compares = engine.getExtensionService().getExtensionPoint(ICompareService.class);
    }

    @AfterAll
    static void stopEngine() {
        ManageMenuTest.stop(holder);
    }

    @AfterEach
    void tearDownVaadin() {
        MockVaadin.tearDown();
    }

    /** A compare run from this node to the given one, started by the compare job. */
    static CompareStatus compare(String targetNodeId, String triggerId) {
        CompareRequest request = new CompareRequest();
        // Source is always node 000, and repair is switched on for every run these helpers create.
        request.setSourceNodeId("000");
        request.setTargetNodeId(targetNodeId);
        request.setTriggerId(triggerId);
        request.setUseRepair(true);
        request.setLastUpdateBy("admin");
        compares.insertCompareRequest(request);
        // process() is what turns the inserted request into a compare status; without it the
        // filter below could find none and get() would throw.
        compares.process();
        // Among the statuses for the target node, the reduce keeps the one with the highest
        // compare id, the run just started: for ids 3 and 5 it keeps 5. get() throws
        // NoSuchElementException when the target has no status.
        return compares.findAllCompareStatuses().stream().filter(s -> s.getTargetNodeId().equals(targetNodeId))
                .reduce((first, last) -> first.getCompareId() > last.getCompareId() ? first : last).get();
    }

    /**
     * Selects the row of the given compare id in the Comparison panel's grid and returns the panel
     * so callers can reach that grid; fails with NoSuchElementException if the row is not listed.
     */
    static AbstractComparePanel selectCompare(ManageScreen screen, int compareId) {
        AbstractComparePanel panel = _get(screen, CompareAndRepairPanel.class);
        panel.grid.select(GridKt._findAll(panel.grid).stream().filter(s -> s.getCompareId() == compareId).findFirst().get());
        return panel;
    }

    /**
     * Tests check with contains, because events left by other tests of the class stay in the
     * shared engine.
     */
    static List<String> events(String code) {
        return engine.getExtensionService().getExtensionPoint(IConsoleEventService.class).getEvents(null).stream()
                .filter(event -> code.equals(event.getEventCode())).map(ConsoleEvent::getValue).collect(Collectors.toList());
    }

    @Test
    void comparisonCancelStopsTheRunningCompareAndRecordsIt() {
        CompareStatus running = compare("001", "ITEM");
        ManageScreen screen = ManageMenuTest.open(holder, "Comparison");
        // Cancel acts on the selected row, so the run is chosen in the grid before the button is
        // clicked.
        selectCompare(screen, running.getCompareId());
        ButtonKt._click(_get(screen, Button.class, spec -> spec.withText("Cancel")));

        // Cancellation is read back from the stored status, looked up by source node 000 and the
        // compare id, not from the grid.
        assertTrue(compares.findCompareStatus("000", running.getCompareId()).isCancelled());
        assertTrue(events("Compare Cancelled").contains("compareId=" + running.getCompareId()));
    }

    @Test
    void comparisonResubmitQueuesTheCompletedComparesRequestsAgain() {
        CompareStatus done = compare("000", "ALL");
        ManageScreen screen = ManageMenuTest.open(holder, "Comparison");
        selectCompare(screen, done.getCompareId());
        ButtonKt._click(_get(screen, Button.class, spec -> spec.withText("Resubmit")));

        // Exactly one unprocessed request is expected, since compare() already processed the
        // original; the resubmitted copy keeps target 000 and trigger ALL and carries compare id
        // 0.
        List<CompareRequest> queued = compares.findUnprocessedCompareRequests();
        assertEquals(List.of("000|ALL|0"), queued.stream().map(r -> r.getTargetNodeId() + "|" + r.getTriggerId() + "|"
                + r.getCompareId()).collect(Collectors.toList()));
        assertTrue(events("Compare Requested").contains("Resubmit compare ID " + done.getCompareId()));
    }

    @Test
    void comparisonViewShowsTheTablesAndTheRepairScriptToDownload() throws Exception {
        CompareStatus done = compare("000", "ALL");
        // A step-1 table status with one differing row, so the details grid has a row whose
        // matchDesc cell can be clicked.
        CompareTableStatus table = new CompareTableStatus();
        table.setSourceNodeId("000");
        table.setTargetNodeId("000");
        table.setCompareId(done.getCompareId());
        table.setStepNumber(1);
        table.setStatus("OK");
        table.setSourceTableName("ITEM");
        table.setTargetTableName("ITEM");
        table.setRowDiffCount(1);
        table.setStartTime(new Date());
        compares.updateCompareTableStatus(table);
        // Staged under compare and 000 with a name made of the compare id, step 1 and repair:
        // compare id 7 gives 7-1-repair. The dialog opened below shows this text, which ties the
        // name to the table status saved above.
        IStagedResource script = engine.getStagingManager().create(new Object[] { "compare", "000",
                done.getCompareId() + "-1-repair" });
        // The try block closes the writer, so the text is written out before the resource itself
        // is closed.
        try (Writer writer = script.getWriter(0)) {
            writer.write("update ITEM set name = 'a' where id = 1;\n");
        }
        script.close();

        ManageScreen screen = ManageMenuTest.open(holder, "Comparison");
        AbstractComparePanel panel = selectCompare(screen, done.getCompareId());
        // Clicks the details column of the selected row, passing that row's position in the grid's
        // full item list; this opens a tab titled with the compare id, which the next lines
        // select.
        GridKt._clickItem(panel.grid, GridKt._findAll(panel.grid).indexOf(panel.grid.getSelectedItems().iterator().next()),
                "details");
        Tabs tabs = _get(panel, Tabs.class);
        tabs.setSelectedTab(_get(tabs, Tab.class, spec -> spec.withPredicate(
                tab -> tab.getElement().getTextRecursively().equals("Compare ID " + done.getCompareId()))));
        TableStatusDetail detail = _get(screen, TableStatusDetail.class);
        // The detail may hold more than one grid, so the table grid is picked by its matchDesc
        // column.
        @SuppressWarnings("unchecked")
        Grid<CompareTableStatus> tables = _find(detail, Grid.class).stream().filter(g -> g.getColumnByKey("matchDesc") != null)
                .findFirst().get();
        assertEquals("ITEM", GridKt._get(tables, 0).getSourceTableName());
        // The script dialog opened here has to show the staged text both in its text area and as
        // the content of its download link.
        GridKt._clickItem(tables, 0, "matchDesc");

        TableStatusScriptDialog dialog = _get(TableStatusScriptDialog.class);
        assertEquals("update ITEM set name = 'a' where id = 1;\n", _get(dialog, TextArea.class).getValue());
        assertEquals("update ITEM set name = 'a' where id = 1;\n",
                new String(DownloadKt._download(_get(dialog, Anchor.class)), StandardCharsets.UTF_8));
    }

    @Test
    void aFewRowsOffOutOfABillionReadBelowOneHundredPercent() {
        // 999,999,999 of 1,000,000,000 is 99.9999999 percent, and the expected label reads 99%, so
        // this near-complete count does not show as 100%.
        assertEquals("999999999 of 1000000000 (99%)", TableStatusDetail.getTextDesc(999_999_999L, 1_000_000_000L, true));
    }

    @Test
    void nodesSendDialogSendsSqlToTheNodesChosenStepByStep() {
        ManageScreen screen = ManageMenuTest.open(holder, "Nodes");
        NodesPanel panel = _get(screen, NodesPanel.class);
        NodesPanelActionsTest.select(panel, "001");
        NodesPanelActionsTest.click(panel, "Send", "Send ...");
        NodesPanel.SendDialog dialog = _get(NodesPanel.SendDialog.class);
        // Three Next clicks bring the wizard to the step with the SQL editor.
        for (int step = 0; step < 3; step++) {
            ButtonKt._click(_get(dialog, Button.class, spec -> spec.withText("Next")));
        }
        _get(dialog, AceEditor.class).setValue("delete from item");
        ButtonKt._click(_get(dialog, Button.class, spec -> spec.withText("Finish")));
        // Finish opens a ConfirmDialog, which has to be confirmed for the send to go through.
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));

        // The SQL becomes one SQL data row addressed to node 001, whose row data is a CSV of the
        // statement and a second field, here "0" with the wizard's defaults.
        assertEquals(List.of("\"delete from item\",\"0\""), engine.getSqlTemplate().query(
                "select row_data from sym_data where event_type = 'SQL' and node_list = ?", row -> row.getString("row_data"), "001"));
        assertTrue(events("Send sql").contains("Target Nodes: 001 SQL: delete from item"));
    }

    @Test
    void jobsHistoryGraphsTheJobsHostsAndChannelsStatistics() {
        // The statistics cover a window from one hour to one minute before now.
        Date start = new Date(System.currentTimeMillis() - 3600000), end = new Date(System.currentTimeMillis() - 60000);
        // One row each in the job, host and channel statistics: the Pull job processed 7, the host
        // pulled 3 nodes and the default channel loaded 5 rows.
        engine.getSqlTemplate().update("insert into sym_node_host_job_stats (node_id, host_name, job_name, start_time, end_time,"
                + " processed_count) values (?, ?, ?, ?, ?, ?)", "000", "host", "Pull", start, end, 7);
        engine.getSqlTemplate().update("insert into sym_node_host_stats (node_id, host_name, start_time, end_time, nodes_pulled)"
                + " values (?, ?, ?, ?, ?)", "000", "host", start, end, 3);
        engine.getSqlTemplate().update("insert into sym_node_host_channel_stats (node_id, host_name, channel_id, start_time,"
                + " end_time, data_loaded) values (?, ?, ?, ?, ?, ?)", "000", "host", "default", start, end, 5);
        ManageScreen screen = ManageMenuTest.open(holder, "Jobs");
        @SuppressWarnings("unchecked")
        Grid<org.norsator.symmetric.job.IJob> jobs = _get(_get(screen, JobManagePanel.class), Grid.class);
        // Clicks the history column of the Pull job's row, found by its position among the grid's
        // job names.
        GridKt._clickItem(jobs, GridKt._findAll(jobs).stream().map(job -> job.getName()).collect(Collectors.toList()).indexOf("Pull"), "history");

        JobManagePanel.JobHistoryDialog dialog = _get(JobManagePanel.JobHistoryDialog.class);
        // Column 4 of the first history row is expected to show the processed count 7.
        assertEquals("7", GridKt._getFormattedRow(_find(dialog, Grid.class).get(0), 0).get(4));
        @SuppressWarnings("unchecked")
        Select<String> type = _get(dialog, Select.class, spec -> spec.withValue("Loaded Rows"));
        type.setValue("Nodes Pulled");
        // Chart numbers are sent as doubles, so the 3 nodes pulled appear as 3.0.
        assertTrue(drawn().contains("3.0"), "Nodes Pulled");
        type.setValue("Processed Count");
        assertTrue(drawn().contains("7.0"), "Processed Count");
        // Switching back to Loaded Rows must redraw as well: 5.0 is looked for only in the
        // invocations queued after this change.
        type.setValue("Loaded Rows");
        assertTrue(drawn().contains("5.0"), "Loaded Rows");
    }

    /** The chart configurations drawn since the last round trip to the browser. */
    static String drawn() {
        // Runs the tasks scheduled for the client response first, so JavaScript calls queued in
        // that phase are present before they are read.
        UI.getCurrent().getInternals().getStateTree().runExecutionsBeforeClientResponse();
        // Joins the parameters of each pending JavaScript call into one string for the assertions
        // to search.
        return UI.getCurrent().getInternals().dumpPendingJavaScriptInvocations().stream()
                .map(js -> js.getInvocation().getParameters().toString()).collect(Collectors.joining());
    }

    @Test
    void terminalSendsTheTypedCommandAndShowsTheAnswer() throws Exception {
        File base = Files.createTempDirectory("manage-terminal").toFile();
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(base.getAbsolutePath());
        // Port 0 lets Tomcat bind any free port; the chosen one is read back from the connector
        // for the sync URL.
        tomcat.setPort(0);
        Context context = tomcat.addContext("", base.getAbsolutePath());
        // WsSci sets up the websocket container that the context publishes as a ServerContainer
        // attribute.
        context.addServletContainerInitializer(new WsSci(), null);
        // An empty servlet mapped to / gives the context something to serve.
        Tomcat.addServlet(context, "default", new HttpServlet() {
            private static final long serialVersionUID = 1L;
        });
        context.addServletMappingDecoded("/", "default");
        // getConnector() creates the default connector before start(), without which Tomcat would
        // not listen.
        tomcat.getConnector();
        // start() must come first: the ServerContainer attribute read next, used to register
        // ServerEndpoint at /control, exists only once the context has started.
        tomcat.start();
        ((ServerContainer) context.getServletContext().getAttribute(ServerContainer.class.getName()))
                .addEndpoint(ServerEndpointConfig.Builder.create(ServerEndpoint.class, "/control").build());
        try {
            // A second engine named manage-terminal, in group store with external id 902,
            // installed into the same holder and home.
            Properties properties = ConsoleTestWindow.properties("manage-terminal", base.toPath());
            properties.setProperty("group.id", "store");
            properties.setProperty("external.id", "902");
            ISymmetricEngine terminalEngine = holder.install(properties);
            terminalEngine.getRegistrationService().openRegistration("corp", "000");
            // Gives node 000 in the new engine the password the main engine holds for 000, so both
            // sides agree on it.
            terminalEngine.getSqlTemplate().update("update sym_node_security set node_password = ? where node_id = ?",
                    engine.getNodeService().findNodeSecurity("000").getNodePassword(), "000");
            terminalEngine.getSqlTemplate().update("update sym_node set sync_enabled = 1 where node_id = ?", "000");
            engine.getRegistrationService().openRegistration("store", "902");
            // Points node 902's sync URL at the embedded server's chosen port and sets its
            // deployment type and version.
            engine.getSqlTemplate().update("update sym_node set sync_url = ?, deployment_type = ?, symmetric_version = ? where node_id = ?",
                    "http://localhost:" + tomcat.getConnector().getLocalPort() + "/sync/manage-terminal", "professional", "3.16.0", "902");
            NodesPanel panel = _get(ManageMenuTest.open(holder, "Nodes"), NodesPanel.class);
            NodesPanelActionsTest.select(panel, "902");
            ButtonKt._click(_get(panel, Button.class, spec -> spec.withText("Terminal")));
            RemoteNodeTerminalScreen terminal = _get(RemoteNodeTerminalScreen.class);
            TextField prompt = _get(terminal, TextField.class);
            prompt.setValue("help");
            ShortcutsKt._fireShortcut(terminal, Key.ENTER);
            TextArea transcript = _get(terminal, TextArea.class);
            // Waits up to 200 passes of 100 ms, 20 seconds, for the help text; each pass runs the
            // UI tasks queued from other threads, which the mock UI does not run by itself.
            for (int i = 0; i < 200 && !transcript.getValue().contains("batchstatus"); i++) {
                Thread.sleep(100);
                MockVaadin.runUIQueue();
            }
            // The transcript opens with the prompt line and echoes the command after >, the answer
            // to help lists batchstatus, and the input field is cleared once the command is sent.
            assertTrue(transcript.getValue().startsWith("Enter node command or 'help' for help.\n>help\n"), transcript.getValue());
            assertTrue(transcript.getValue().contains("batchstatus"), transcript.getValue());
            assertEquals("", prompt.getValue());
        } finally {
            // Stops and destroys Tomcat even when an assertion fails, freeing its port and
            // threads.
            tomcat.stop();
            tomcat.destroy();
        }
    }
}
