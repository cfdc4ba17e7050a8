/*
 * Tests that drive the Manage screen's batch and staging actions through a mocked Vaadin UI and
 * then check the result in the engine's tables, its staging manager, the console events or the
 * open notifications. One engine is started for the whole class and all tests share its database,
 * so each test builds its own batch and finds rows by batch id, never by position. A test usually
 * stages a batch in error with capturedBatchInError or incomingInError, opens a fresh screen
 * through open, selects the row and clicks a menu caption, button or tab. Slow actions are checked
 * by polling with ManageActionsTest.await, and the mocked UI is torn down after each test.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.io.stage.PerfResult;
import org.norsator.symmetric.model.AbstractBatch.Status;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.TableReloadStatus;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.norsator.vaadin.ui.common.Label;
import org.norsator.vaadin.ui.common.TabSheet;
import org.norsator.vaadin.ui.common.TabbedApplicationPanel;

import com.github.mvysny.kaributesting.v10.ButtonKt;
import com.github.mvysny.kaributesting.v10.ContextMenuKt;
import com.github.mvysny.kaributesting.v10.DownloadKt;
import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.NotificationsKt;
import com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.ui.common.BatchDataGrid;
import com.norsator.symmetric.console.ui.screen.ManageScreen;
import com.vaadin.flow.component.AbstractField.ComponentValueChangeEvent;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.server.VaadinSession;

/**
 * The batch and staging actions of the Manage tab: the Change menus of Outgoing and Incoming Batches, the batch window's
 * tabs, and the Staging Area's file actions, each clicked as a user does and seen in the engine or its staging.
 */
class ManageBatchAndStagingTest {

    /**
     * Set once in startEngine and stopped in stopEngine; every test reaches the engine through it.
     */
    static SymmetricEngineHolder holder;

    /**
     * The engine named "manage-batch" inside holder. Rows that earlier tests wrote stay in its
     * database for later tests.
     */
    static ISymmetricEngine engine;

    @BeforeAll
    static void startEngine() throws Exception {
        // Each run gets a new temporary directory, so nothing staged by an earlier run can be
        // found here.
        holder = ManageMenuTest.start("manage-batch", Files.createTempDirectory("manage-batch"));
        engine = holder.getEngines().get("manage-batch");
        ManageMenuTest.routeItemToStore(engine);
        // Node 001 is the target of every batch these tests create, so its stored version is set
        // once, before any screen is opened.
        engine.getSqlTemplate().update("update sym_node set symmetric_version = ? where node_id = ?", "3.16.5", "001");
    }

    @AfterAll
    static void stopEngine() {
        ManageMenuTest.stop(holder);
    }

    @AfterEach
    void tearDownVaadin() {
        // notified() and the unscoped _get calls for dialogs and windows search the whole mocked
        // UI, so dropping it after each test keeps one test's notifications and dialogs out of the
        // next.
        MockVaadin.tearDown();
    }

    static ManageScreen open(String label) {
        return ManageMenuTest.open(holder, label);
    }

    /** An outgoing batch to 001 holding one captured row of ITEM, in error on that row, with a staged file. */
    static OutgoingBatch capturedBatchInError() {
        // Same as capturedBatchInError(false): the batch is not marked as part of a load.
        return capturedBatchInError(false);
    }

    static OutgoingBatch capturedBatchInError(boolean load) {
        // The SQL event is inserted and committed in its own transaction, so the batch it produces
        // can be queried right after. The transaction is closed once the commit is done.
        ISqlTransaction transaction = engine.getSqlTemplate().startSqlTransaction();
        engine.getDataService().insertSqlEvent(transaction, engine.getTriggerRouterService().getActiveTriggerHistories().get(0),
                "default", engine.getNodeService().findNode("001"), "update item set name = 'x'", false, -1, "admin");
        transaction.commit();
        transaction.close();
        // Takes the highest batch id as the batch just created. This only holds while nothing else
        // creates outgoing batches at the same moment.
        long batchId = engine.getSqlTemplate().queryForLong("select max(batch_id) from sym_outgoing_batch");
        OutgoingBatch batch = engine.getOutgoingBatchService().findOutgoingBatch(batchId, "001");
        batch.setStatus(Status.ER);
        batch.setErrorFlag(true);
        // The highest data id is the row just inserted. The batch window test relies on this when
        // it expects that row first in Captured Data.
        batch.setFailedDataId(engine.getSqlTemplate().queryForLong("select max(data_id) from sym_data"));
        batch.setFailedLineNumber(1);
        // A nonzero sent count, so outgoingClearStaging can see it reset to 0.
        batch.setSentCount(2);
        // With true, the batch counts as part of a load. loadInError and the Outgoing Loads detail
        // use such batches.
        batch.setLoadFlag(load);
        engine.getOutgoingBatchService().updateOutgoingBatch(batch);
        // Gives every batch from this helper a staged file, which the Clear Staging and Staging
        // Area tests delete, download or edit.
        stage("outgoing", batch);
        return batch;
    }

    /**
     * Writes a staged file for the batch at the batch's staged location. It holds the single line
     * "batch,<id>", so a download can be told apart by its id; batch 42 gives "batch,42". A write
     * failure is rethrown as unchecked IllegalStateException, so callers need not declare
     * IOException.
     */
    static IStagedResource stage(String direction, org.norsator.symmetric.model.AbstractBatch batch) {
        IStagedResource resource = engine.getStagingManager().create(direction, batch.getStagedLocation(), batch.getBatchId());
        // The try block closes the writer before resource.close() runs on the line after it.
        try (java.io.BufferedWriter writer = resource.getWriter(0)) {
            writer.write("batch," + batch.getBatchId() + "\n");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        resource.close();
        return resource;
    }

    static void changeOutgoing(OutgoingBatch batch, String action) {
        // A new screen is opened on each call, so the list holds the batch as just stored. The row
        // is then chosen by id.
        ManageScreen screen = open("Outgoing Batches");
        ManageActionsTest.select(screen, (OutgoingBatch b) -> b.getBatchId() == batch.getBatchId());
        // The caption must match a menu item of the screen's MenuBar exactly.
        ContextMenuKt._clickItemWithCaption(_get(screen, MenuBar.class), action);
    }

    static OutgoingBatch outgoing(OutgoingBatch batch) {
        // Reads the batch back from the service, so assertions see what is stored and not the
        // test's own object.
        return engine.getOutgoingBatchService().findOutgoingBatch(batch.getBatchId(), "001");
    }

    static List<String> events(String code) {
        // Fetches every console event, keeps those whose code equals the given code and returns
        // their values in the order the service gives.
        return engine.getExtensionService().getExtensionPoint(IConsoleEventService.class).getEvents(null).stream()
                .filter(e -> code.equals(e.getEventCode())).map(ConsoleEvent::getValue).collect(Collectors.toList());
    }

    static String notified() {
        // Joins the text of every component inside every open notification with "|", so a failing
        // assertion shows all the messages at once.
        return NotificationsKt.getNotifications().stream().flatMap(n -> com.github.mvysny.kaributesting.v10.LocatorJ._find(n, com.vaadin.flow.component.Component.class).stream())
                .map(c -> c.getElement().getText())
                .collect(Collectors.joining("|"));
    }

    @Test
    void outgoingClearErrorDropsTheErrorFlag() {
        OutgoingBatch batch = capturedBatchInError();
        changeOutgoing(batch, "Clear Error");
        assertFalse(outgoing(batch).isErrorFlag());
    }

    @Test
    void outgoingClearStagingDeletesTheStagedFileAndResetsTheSentCount() {
        OutgoingBatch batch = capturedBatchInError();
        changeOutgoing(batch, "Clear Staging");
        assertNull(engine.getStagingManager().find("outgoing", "001", batch.getBatchId()));
        assertEquals(0, outgoing(batch).getSentCount());
        assertEquals(List.of("clear count=1"), events("Clear staging for batch"));
    }

    @Test
    void outgoingClearTableCacheSaysSo() {
        OutgoingBatch batch = capturedBatchInError();
        changeOutgoing(batch, "Clear Table Cache");
        assertTrue(notified().contains("Table metadata cache was cleared."), notified());
    }

    @Test
    void outgoingIgnoreRowTakesTheBatchOutOfError() throws Exception {
        OutgoingBatch batch = capturedBatchInError();
        changeOutgoing(batch, "Ignore Row");
        // Ignore Row asks for confirmation first; nothing is applied until the dialog is
        // confirmed.
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        // Polls because the test does not assume the status has changed by the time the confirm
        // handler returns.
        ManageActionsTest.await(() -> outgoing(batch).getStatus() != Status.ER);
    }

    @Test
    void outgoingSendTableSchemaQueuesACreateEventForTheBatchsTable() throws Exception {
        OutgoingBatch batch = capturedBatchInError();
        // Counts sym_data rows before the click, so that exactly one new queued row can be
        // expected afterwards.
        int sent = createEvents();
        changeOutgoing(batch, "Send Table Schema");
        // Counted after the click, and awaited to grow by one, so the event is not assumed to be
        // recorded by the time the click returns.
        int recorded = events("Send table schema").size();
        ManageActionsTest.await(() -> createEvents() == sent + 1 && events("Send table schema").size() == recorded + 1);
        // The first event with this code must end with the batch's table name, ITEM.
        assertTrue(events("Send table schema").get(0).endsWith("ITEM"), events("Send table schema").toString());
    }

    static int createEvents() {
        // Counts every row in sym_data; each queued event, such as a table schema send, adds one.
        return engine.getSqlTemplate().queryForInt("select count(*) from sym_data");
    }

    static IncomingBatch incomingInError(long batchId) {
        IncomingBatch batch = new IncomingBatch(batchId, "001", "default");
        batch.setStatus(Status.ER);
        batch.setErrorFlag(true);
        batch.setFailedDataId(7);
        batch.setFailedLineNumber(1);
        engine.getIncomingBatchService().updateIncomingBatch(batch);
        return batch;
    }

    static void changeIncoming(long batchId, String action) {
        ManageScreen screen = open("Incoming Batches");
        ManageActionsTest.select(screen, (IncomingBatch b) -> b.getBatchId() == batchId);
        ContextMenuKt._clickItemWithCaption(_get(screen, MenuBar.class), action);
    }

    @Test
    void incomingIgnoreRowMarksTheBatchLoadingAndRecordsTheRow() throws Exception {
        // Ids 81, 82 and 83 each belong to one test, because all tests share the database.
        incomingInError(81);
        changeIncoming(81, "Ignore Row");
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        ManageActionsTest.await(() -> !events("Ignore row in incoming batch").isEmpty());
        assertEquals(Status.LD, engine.getIncomingBatchService().findIncomingBatch(81, "001").getStatus());
        // The event value is batchId:failedDataId, here 81 and 7.
        assertEquals(List.of("81:7"), events("Ignore row in incoming batch"));
    }

    @Test
    void incomingClearStagingDeletesTheStagedFile() {
        stage("incoming", incomingInError(82));
        changeIncoming(82, "Clear Staging");
        assertNull(engine.getStagingManager().find("incoming", "001", 82L));
    }

    @Test
    void incomingClearErrorKeepsWhatTheStoredBatchGainedAfterTheListLoaded() {
        incomingInError(83);
        ManageScreen screen = open("Incoming Batches");
        ManageActionsTest.select(screen, (IncomingBatch b) -> b.getBatchId() == 83);
        // The stored batch gains load count 3 after the list has loaded, so the screen's row still
        // holds the old count. Clear Error must leave that 3 in place rather than write the listed
        // row back.
        IncomingBatch stored = engine.getIncomingBatchService().findIncomingBatch(83, "001");
        stored.setLoadCount(3);
        engine.getIncomingBatchService().updateIncomingBatch(stored);
        ContextMenuKt._clickItemWithCaption(_get(screen, MenuBar.class), "Clear Error");
        IncomingBatch cleared = engine.getIncomingBatchService().findIncomingBatch(83, "001");
        assertFalse(cleared.isErrorFlag());
        assertEquals(3, cleared.getLoadCount());
    }

    /** The batch window of the batch, opened by a click on its row in Outgoing Batches. */
    @SuppressWarnings("unchecked")
    static BatchWindow<OutgoingBatch> batchWindow(OutgoingBatch batch) {
        Grid<OutgoingBatch> grid = _get(open("Outgoing Batches"), Grid.class);
        List<OutgoingBatch> rows = GridKt._findAll(grid);
        // Clicks the "details" cell of the row whose id matches. orElseThrow fails the test if the
        // batch is not listed.
        GridKt._clickItem(grid, rows.indexOf(rows.stream().filter(b -> b.getBatchId() == batch.getBatchId()).findFirst().orElseThrow()), "details");
        return _get(BatchWindow.class);
    }

    @Test
    void batchWindowShowsCapturedAndSentDataAndDownloadsTheCsv() {
        OutgoingBatch batch = capturedBatchInError();
        BatchWindow<OutgoingBatch> window = batchWindow(batch);
        TabSheet tabs = _get(window, TabSheet.class);
        tabs.setSelectedTab("Captured Data");
        @SuppressWarnings("unchecked")
        Grid<Data> captured = com.github.mvysny.kaributesting.v10.LocatorJ._find(_get(window, BatchDataGrid.class), Grid.class).get(0);
        assertEquals(batch.getFailedDataId(), GridKt._get(captured, 0).getDataId());
        // The window's Anchor downloads the CSV, which must mention the batch id.
        String csv = new String(DownloadKt._download(_get(window, Anchor.class)), StandardCharsets.UTF_8);
        assertTrue(csv.contains(String.valueOf(batch.getBatchId())), csv);
    }

    /** A load to 001 in error over the batch range, its detail opened from Outgoing Loads as a user does. */
    static LoadDetail loadInError(long loadId, long startBatchId, long endBatchId) {
        // Inserts a reload status row from 000 to 001 with error_flag 1 over the given batch
        // range, so Outgoing Loads lists a load in error.
        engine.getSqlTemplate().update("insert into sym_table_reload_status (load_id, source_node_id, target_node_id, start_time,"
                + " error_flag, start_data_batch_id, end_data_batch_id) values (?, ?, ?, ?, 1, ?, ?)",
                loadId, "000", "001", new Date(), startBatchId, endBatchId);
        ManageScreen screen = open("Outgoing Loads");
        @SuppressWarnings("unchecked")
        Grid<TableReloadStatus> loads = _get(screen, Grid.class);
        List<TableReloadStatus> rows = GridKt._findAll(loads);
        GridKt._clickItem(loads, rows.indexOf(rows.stream().filter(s -> s.getLoadId() == loadId).findFirst().orElseThrow()), "details");
        // The detail opens as a tab named "Load " plus the id, for example "Load 91". Selecting it
        // puts its LoadDetail on screen.
        _get(screen, TabbedApplicationPanel.class).setSelectedTab("Load " + loadId);
        return _get(screen, LoadDetail.class);
    }

    @Test
    void batchWindowErrorOptionsOfALoadClearStagingAndSendTheSchema() throws Exception {
        OutgoingBatch batch = capturedBatchInError(true);
        // Load 91 covers just this one batch. Clicking the label with CSS class "error" is
        // expected to open that batch's BatchWindow.
        ButtonKt._click(_get(loadInError(91, batch.getBatchId(), batch.getBatchId()), Label.class, spec -> spec.withClasses("error")));
        BatchWindow<?> window = _get(BatchWindow.class);
        _get(window, TabSheet.class).setSelectedTab("Resolve Data");
        ContextMenuKt._clickItemWithCaption(_get(window, ChangeBatchMenuBar.class), "Clear Staging");
        assertNull(engine.getStagingManager().find("outgoing", "001", batch.getBatchId()));
        // Counted after Clear Staging, so only the schema send is measured.
        int sent = createEvents();
        ContextMenuKt._clickItemWithCaption(_get(window, ChangeBatchMenuBar.class), "Send Table Schema");
        ManageActionsTest.await(() -> createEvents() == sent + 1);
    }

    @Test
    void loadDetailKeepsOneSearchListenerAndItsErrorCellOpensTheBatchInError() {
        OutgoingBatch fine = capturedBatchInError(true);
        OutgoingBatch failed = capturedBatchInError(true);
        // Both batches join load 93 with summary "item"; only failed is put in error, so the error
        // cell has to pick it over fine.
        for (OutgoingBatch batch : List.of(fine, failed)) {
            batch.setLoadId(93);
            batch.setSummary("item");
            batch.setErrorFlag(batch == failed);
            batch.setStatus(batch == failed ? Status.ER : Status.OK);
            engine.getOutgoingBatchService().updateOutgoingBatch(batch);
        }
        // An extract request with status "NE" spans both batch ids for load 93, with 10 total
        // rows, so the detail has progress to show.
        engine.getSqlTemplate().update("insert into sym_extract_request (request_id, node_id, status, start_batch_id, end_batch_id,"
                + " load_id, table_name, total_rows) values (?, ?, ?, ?, ?, ?, ?, ?)",
                93, "001", "NE", fine.getBatchId(), failed.getBatchId(), 93, "item", 10);
        LoadDetail detail = loadInError(93, fine.getBatchId(), failed.getBatchId());
        TextField search = _get(detail, TextField.class, spec -> spec.withPlaceholder("Search"));
        // Counts the Search field's value-change listeners before the status filter is changed
        // twice. The count afterwards must be the same.
        int listeners = ComponentUtil.getListeners(search, ComponentValueChangeEvent.class).size();
        @SuppressWarnings("unchecked")
        Select<Object> status = _get(detail, Select.class);
        status.setValue("Pending");
        status.setValue("Any Status");
        assertEquals(listeners, ComponentUtil.getListeners(search, ComponentValueChangeEvent.class).size());

        // Of the grids in the detail, the one with a "loadProgress" column holds the progress
        // cells.
        Grid<?> progress = com.github.mvysny.kaributesting.v10.LocatorJ._find(detail, Grid.class).stream()
                .filter(g -> g.getColumnByKey("loadProgress") != null).findFirst().orElseThrow();
        ButtonKt._click(_get(GridKt._getCellComponent(progress, 0, "loadProgress"), Label.class));
        // The window has to show the batch in error, not the first batch of the range.
        assertEquals(failed.getBatchId(), _get(BatchWindow.class).batch.getBatchId());
    }

    @Test
    void batchWindowRefreshReopensOnTheSentDataOfABatchInError() {
        OutgoingBatch batch = capturedBatchInError();
        BatchWindow<OutgoingBatch> window = batchWindow(batch);
        _get(window, TabSheet.class).setSelectedTab("Sent Data");
        ButtonKt._click(_get(window, Button.class, spec -> spec.withText("Refresh")));
        // After Refresh the window is looked up again and must still be on "Sent Data".
        assertEquals("Sent Data", _get(_get(BatchWindow.class), TabSheet.class).getSelectedTab().getName());
    }

    @Test
    void batchWindowIgnoresTheRowInError() {
        OutgoingBatch batch = capturedBatchInError();
        BatchWindow<OutgoingBatch> window = batchWindow(batch);
        _get(window, TabSheet.class).setSelectedTab("Resolve Data");
        // Ticking this box and saving ignores the failed row. The error flag is cleared, and an
        // event of batchId:failedDataId is recorded.
        _get(window, com.vaadin.flow.component.checkbox.Checkbox.class, spec -> spec.withLabel("Resolve by ignoring this row")).setValue(true);
        ButtonKt._click(_get(window, Button.class, spec -> spec.withText("Save")));
        assertFalse(outgoing(batch).isErrorFlag());
        assertEquals(List.of(batch.getBatchId() + ":" + batch.getFailedDataId()), events("Ignore row in outgoing batch"));
    }

    /** The Staging Area with the staged file of the batch selected, its folders expanded as a user does. */
    static ManageScreen selectStaged(String path) {
        ManageScreen screen = open("Staging Area");
        @SuppressWarnings("unchecked")
        TreeGrid<Object> grid = _get(screen, TreeGrid.class);
        // Node names are full paths from the root. For "outgoing/001/0000000042", "outgoing" and
        // "outgoing/001" are expanded and the full path is selected.
        String[] parts = path.split("/");
        for (int depth = 1; depth <= parts.length; depth++) {
            String name = String.join("/", List.of(parts).subList(0, depth));
            // Only rows under expanded parents are listed, so each parent is expanded before its
            // child is looked for.
            Object node = GridKt._findAll(grid).stream().filter(n -> name.equals(nameOf(n))).findFirst().orElseThrow();
            if (depth < parts.length) {
                grid.expand(node);
            } else {
                grid.select(node);
            }
        }
        return screen;
    }

    static String nameOf(Object node) {
        // Throws ClassCastException if the grid holds anything but TreeNode items.
        return ((TreeNode) node).getName();
    }

    @Test
    void stagingAreaDownloadsEditsAndRemovesAStagedFile() throws Exception {
        OutgoingBatch batch = capturedBatchInError();
        // The file name is the batch id padded with zeros to ten digits, so 42 becomes
        // "0000000042".
        String path = "outgoing/001/" + String.format("%010d", batch.getBatchId());
        ManageScreen screen = selectStaged(path);
        Button download = ManageActionsTest.button(screen, "Download");
        // The Download button sits inside an Anchor, and the Anchor serves the file's bytes.
        assertTrue(new String(DownloadKt._download((Anchor) download.getParent().orElseThrow()), StandardCharsets.UTF_8)
                .contains("batch," + batch.getBatchId()));

        ButtonKt._click(ManageActionsTest.button(screen, "Edit"));
        _get(TextArea.class).setValue("batch,edited");
        ButtonKt._click(_get(Button.class, spec -> spec.withText("Save")));
        // Reads the file from disk, so the edit must have replaced its whole content.
        assertEquals("batch,edited", Files.readString(engine.getStagingManager().find(path).getFile().toPath()));

        ButtonKt._click(ManageActionsTest.button(screen, "Remove"));
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        assertNull(engine.getStagingManager().find(path));
        // The event value of a removal is the staged file's path.
        assertEquals(List.of(path), events("Remove staging file"));
    }

    @Test
    void stagingAreaRunNowRunsTheStageManagementJob() throws Exception {
        ManageScreen screen = open("Staging Area");
        ButtonKt._click(ManageActionsTest.button(screen, "Run Now"));
        // Polls until the job has a finish time, because Run Now is not assumed to finish before
        // the click returns.
        ManageActionsTest.await(() -> engine.getJobManager().getJob("Stage Management").getLastFinishTime() != null);
        // Only events naming this job are kept; exactly one must be left.
        assertEquals(List.of("Stage Management"), events("Run Job Now").stream().filter("Stage Management"::equals).collect(Collectors.toList()));
    }

    @Test
    void stagingAreaTestStagingMeasuresTheStagingManager() throws Exception {
        ManageScreen screen = open("Staging Area");
        ButtonKt._click(ManageActionsTest.button(screen, "Test Staging"));
        StagingTestDialog dialog = _get(StagingTestDialog.class);
        Button run = _get(dialog, Button.class, spec -> spec.withText("Run Test"));
        ButtonKt._click(run);
        VaadinSession session = VaadinSession.getCurrent();
        @SuppressWarnings("unchecked")
        Grid<PerfResult> grid = _get(dialog, Grid.class);
        // Polls up to 400 times with a 50 ms sleep, about 20 seconds, until every result has a
        // count and Run Test is enabled again. The session is unlocked during each sleep, so other
        // threads can take the lock and update the dialog. It is locked again before the grid is
        // read.
        for (int i = 0; i < 400 && (GridKt._findAll(grid).stream().anyMatch(result -> result.getCount() == 0) || !run.isEnabled()); i++) {
            session.unlock();
            Thread.sleep(50);
            session.lock();
        }
        // The failure message lists what the dialog shows, through ManageMenuTest.shown.
        assertTrue(GridKt._findAll(grid).stream().allMatch(result -> result.getCount() > 0), ManageMenuTest.shown(dialog));
    }
}
