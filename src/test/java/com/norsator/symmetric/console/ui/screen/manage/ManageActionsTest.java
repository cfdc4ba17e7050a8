/*
 * Tests the actions on the Manage screens by clicking their buttons, menu items and dialogs as a
 * user would. Each test then checks the effect in the engine, in files under the engine home, or
 * in the bytes of a download. One engine is started for the class through ManageMenuTest and
 * shared by all tests, so each test uses its own batch, load and key ids. Mock Vaadin is reset
 * after each test. open, button and select find screens, buttons and grid rows. await polls for
 * actions that finish in the background while running the UI queue, and the remaining helpers set
 * up data or read results.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch.Status;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessInfoKey;
import org.norsator.symmetric.model.ProcessType;
import org.norsator.symmetric.model.TableReloadRequest;
import org.norsator.symmetric.model.TableReloadStatus;
import org.norsator.symmetric.util.LogSummaryAppenderUtils;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.norsator.vaadin.ui.common.TabbedApplicationPanel;
import org.slf4j.event.Level;

import com.github.mvysny.kaributesting.v10.ButtonKt;
import com.github.mvysny.kaributesting.v10.ContextMenuKt;
import com.github.mvysny.kaributesting.v10.DownloadKt;
import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt;
import com.norsator.symmetric.console.common.PrivilegeConstants;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsolePrivilege;
import com.norsator.symmetric.console.model.ConsoleRole;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.model.RestUser;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.service.IConsoleUserAuthentication.AuthenticationStatus;
import com.norsator.symmetric.console.ui.ConsoleTestWindow;
import com.norsator.symmetric.console.ui.common.NoticeDialog;
import com.norsator.symmetric.console.ui.common.AbstractParameterPanel.ParameterRow;
import com.norsator.symmetric.console.ui.screen.ManageScreen;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;

/**
 * The actions of the Manage tab's screens, clicked on their own buttons and menus as a user does (the screens opened
 * from the menu as ManageMenuTest does), each seen in the engine, its files or the download it serves.
 */
class ManageActionsTest {

    static SymmetricEngineHolder holder;

    static ISymmetricEngine engine;

    /**
     * The engine home; restKeys and the startup parameter test read files under it.
     */
    static Path home;

    @BeforeAll
    static void startEngine() throws Exception {
        home = Files.createTempDirectory("manage-actions");
        holder = ManageMenuTest.start("manage-actions", home);
        engine = holder.getEngines().get("manage-actions");
    }

    @AfterAll
    static void stopEngine() {
        ManageMenuTest.stop(holder);
    }

    @AfterEach
    void tearDownVaadin() {
        MockVaadin.tearDown();
    }

    static ManageScreen open(String label) {
        return ManageMenuTest.open(holder, label);
    }

    /**
     * Returns the only button with that text inside the component; _get fails on zero or several.
     */
    static Button button(Component screen, String text) {
        return _get(screen, Button.class, spec -> spec.withText(text));
    }

    @SuppressWarnings("unchecked")
    static <T> Grid<T> select(Component screen, java.util.function.Predicate<T> which) {
        Grid<T> grid = _get(screen, Grid.class);
        grid.select(GridKt._findAll(grid).stream().filter(which).findFirst().orElseThrow());
        return grid;
    }

    /** Waits for work the screen handed to the background refresher, running the UI queue meanwhile. */
    static void await(Callable<Boolean> done) throws Exception {
        // Polls up to 100 times with 50 ms pauses, about five seconds. Each clientRoundtrip runs
        // UI work queued from background threads, such as a grid refresh.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            MockVaadin.clientRoundtrip();
        }
        // Checked once more after the loop, so a condition that never became true fails the test.
        assertTrue(done.call());
    }

    static IConsoleEventService events() {
        return engine.getExtensionService().getExtensionPoint(IConsoleEventService.class);
    }

    @Test
    void consoleEventsFilterNarrowsTheListToTheChosenEvent() {
        // Two events with different codes are added, so the filter has a row to drop.
        events().addEvent(new ConsoleEvent("admin", "Start Node", "000", "000", null, null));
        events().addEvent(new ConsoleEvent("admin", "Stop Node", "000", "000", null, null));
        ManageScreen screen = open("Console Events");
        @SuppressWarnings("unchecked")
        Select<String> event = _get(screen, Select.class, spec -> spec.withLabel("Event"));
        event.setValue("Stop Node");
        @SuppressWarnings("unchecked")
        Grid<ConsoleEvent> grid = _get(screen, Grid.class);
        // After Stop Node is chosen, the only distinct event code in the grid is Stop Node.
        assertEquals(List.of("Stop Node"), GridKt._findAll(grid).stream().map(ConsoleEvent::getEventCode).distinct()
                .collect(Collectors.toList()));
    }

    @Test
    void consoleEventsExportWritesTheEventsAsCsv() {
        events().addEvent(new ConsoleEvent("admin", "Export Nodes", "000", "000", null, "nodes-export.csv"));
        ManageScreen screen = open("Console Events");
        Button export = button(screen, "Export");
        // The Export button sits inside an Anchor; _download fetches the anchor's resource, and
        // the bytes are read as UTF-8 CSV text.
        String csv = new String(DownloadKt._download((Anchor) export.getParent().orElseThrow()), StandardCharsets.UTF_8);
        assertTrue(csv.contains("nodes-export.csv"), csv);
    }

    /**
     * Stores an incoming batch from node 001 on channel default, in error with the error flag set,
     * for the incoming batch actions to act on.
     */
    static IncomingBatch incoming(long batchId) {
        IncomingBatch batch = new IncomingBatch(batchId, "001", "default");
        batch.setStatus(Status.ER);
        batch.setErrorFlag(true);
        engine.getIncomingBatchService().updateIncomingBatch(batch);
        return batch;
    }

    static void changeIncoming(long batchId, String action) {
        ManageScreen screen = open("Incoming Batches");
        // Ids 51 and 52 keep the two incoming batch tests from touching each other's batch on the
        // shared engine.
        select(screen, (IncomingBatch b) -> b.getBatchId() == batchId);
        // The action is a MenuBar item clicked by its caption and applied to the selected batch.
        ContextMenuKt._clickItemWithCaption(_get(screen, MenuBar.class), action);
    }

    @Test
    void incomingBatchesClearErrorDropsTheErrorFlag() {
        incoming(51);
        changeIncoming(51, "Clear Error");
        assertFalse(engine.getIncomingBatchService().findIncomingBatch(51, "001").isErrorFlag());
    }

    @Test
    void incomingBatchesClearBatchDeletesTheBatch() {
        incoming(52);
        changeIncoming(52, "Clear Batch");
        assertNull(engine.getIncomingBatchService().findIncomingBatch(52, "001"));
    }

    /**
     * Stores an outgoing batch for node 001 in error with the given ignore count, runs the menu
     * action on it and confirms. It returns the status the batch ends in.
     */
    static Status changeOutgoing(long batchId, int ignoreCount, String action) throws Exception {
        OutgoingBatch batch = new OutgoingBatch("001", "default", Status.ER);
        batch.setBatchId(batchId);
        batch.setErrorFlag(true);
        batch.setIgnoreCount(ignoreCount);
        engine.getOutgoingBatchService().updateOutgoingBatch(batch);
        ManageScreen screen = open("Outgoing Batches");
        select(screen, (OutgoingBatch b) -> b.getBatchId() == batchId);
        ContextMenuKt._clickItemWithCaption(_get(screen, MenuBar.class), action);
        // The outgoing batch actions ask for confirmation before they run.
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        // Waits for the status to leave ER, because the change is made by background work and not
        // before the click returns.
        await(() -> engine.getOutgoingBatchService().findOutgoingBatch(batchId, "001").getStatus() != Status.ER);
        return engine.getOutgoingBatchService().findOutgoingBatch(batchId, "001").getStatus();
    }

    @Test
    void outgoingBatchesIgnoreBatchMarksItIgnored() throws Exception {
        // A batch never ignored before (ignore count 0) becomes IG when ignored.
        assertEquals(Status.IG, changeOutgoing(61, 0, "Ignore Batch"));
    }

    @Test
    void outgoingBatchesResendAsReloadQueuesAnIgnoredBatchAgain() throws Exception {
        // With an ignore count of 1, resending the batch as a reload moves it to RS.
        assertEquals(Status.RS, changeOutgoing(62, 1, "Resend Batch As Reload"));
    }

    @Test
    void outgoingLoadsCancelMarksTheLoadCancelled() {
        // The status row is written straight into sym_table_reload_status with load id 71, source
        // 000 and target 001, matching the request below.
        engine.getSqlTemplate().update("insert into sym_table_reload_status (load_id, source_node_id, target_node_id, start_time) values (?, ?, ?, ?)",
                71, "000", "001", new Date());
        TableReloadRequest request = new TableReloadRequest();
        request.setLoadId(71L);
        request.setSourceNodeId("000");
        request.setTargetNodeId("001");
        request.setTriggerId("ALL");
        request.setRouterId("ALL");
        // The request is inserted in a transaction that is committed and closed before the screen
        // opens, so the Outgoing Loads grid can list it.
        ISqlTransaction transaction = engine.getSqlTemplate().startSqlTransaction();
        engine.getDataService().insertTableReloadRequest(transaction, request);
        transaction.commit();
        transaction.close();
        ManageScreen screen = open("Outgoing Loads");
        select(screen, (TableReloadStatus s) -> s.getLoadId() == 71);
        ButtonKt._click(button(screen, "Cancel"));
        // Cancel on the selected load marks load 71's status as cancelled.
        assertTrue(engine.getDataService().getTableReloadStatusByLoadId(71).isCancelled());
    }

    /**
     * Reads security/rest.properties afresh on every call, so each assertion sees the file as the
     * screen last wrote it.
     */
    static Properties restKeys() throws Exception {
        Properties keys = new Properties();
        try (java.io.Reader reader = Files.newBufferedReader(home.resolve("security/rest.properties"))) {
            keys.load(reader);
        }
        return keys;
    }

    @Test
    void restApiKeyIsCreatedHashedShownOnceAndDeleted() throws Exception {
        ManageScreen screen = open("REST API Keys");
        ButtonKt._click(button(screen, "New"));
        _get(screen, TextField.class, spec -> spec.withId("appName")).setValue("billing");
        _get(screen, TextField.class, spec -> spec.withId("description")).setValue("Billing jobs");
        ButtonKt._click(button(screen, "Save"));
        String shown = _get(_get(NoticeDialog.class), TextArea.class).getValue();
        // Pulls the hex key out of the quoted text in the notice; (?s) lets .* span line breaks.
        String key = shown.replaceAll("(?s).*The REST API key is \"([0-9a-f]+)\".*", "$1");
        // The property name is the Base64 form of the SHA-256 digest of the key's UTF-8 bytes.
        String hash = java.util.Base64.getEncoder().encodeToString(java.security.MessageDigest.getInstance("SHA-256")
                .digest(key.getBytes(StandardCharsets.UTF_8)));
        // The hash maps to the access level readonly, and hash.name maps to the app name; the
        // plain key is never a property name.
        assertEquals("readonly", restKeys().getProperty(hash));
        assertEquals("billing", restKeys().getProperty(hash + ".name"));
        assertFalse(restKeys().containsKey(key));

        Grid<RestUser> grid = select(screen, (RestUser u) -> "billing".equals(u.getAppName()));
        assertEquals("readonly", grid.getSelectedItems().iterator().next().getAccessLevel());
        ButtonKt._click(button(screen, "Delete"));
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        // Deleting removes this key's entries, while the entry under k1, named reports, stays.
        assertFalse(restKeys().containsKey(hash + ".name"));
        assertEquals("reports", restKeys().getProperty("k1.name"));
    }

    @Test
    void startupParameterIsSavedEncryptedIntoTheEnginesPropertiesFile() throws Exception {
        ManageScreen screen = open("Startup Parameters");
        @SuppressWarnings("unchecked")
        Grid<ParameterRow> grid = _get(screen, Grid.class);
        // Each parameter row carries its own edit button, clicked here for db.password.
        ButtonKt._click(GridKt._findAll(grid).stream().filter(r -> r.getKey().equals("db.password")).findFirst().orElseThrow()
                .getEditValue());
        _get(TextField.class, spec -> spec.withLabel("db.password")).setValue("n3w-pass");
        ButtonKt._click(_get(Button.class, spec -> spec.withText("Save")));
        Properties saved = new Properties();
        try (java.io.Reader reader = Files.newBufferedReader(home.resolve("engines/manage-actions.properties"))) {
            saved.load(reader);
        }
        String value = saved.getProperty("db.password");
        // The saved value starts with enc:, and the part after those four characters decrypts to
        // the typed password.
        assertTrue(value.startsWith("enc:"), value);
        assertEquals("n3w-pass", engine.getSecurityService().decrypt(value.substring(4)));

        // A decimal number in an integer parameter is refused, not stored as another integer.
        ButtonKt._click(GridKt._findAll(grid).stream().filter(r -> r.getKey().equals("db.pool.max.active")).findFirst()
                .orElseThrow().getEditValue());
        _get(TextField.class, spec -> spec.withLabel("db.pool.max.active")).setValue("1.5");
        ButtonKt._click(_get(Button.class, spec -> spec.withText("Save")));
        Properties after = new Properties();
        try (java.io.Reader reader = Files.newBufferedReader(home.resolve("engines/manage-actions.properties"))) {
            after.load(reader);
        }
        // Compared with the value read after the first save, so any change written by the second
        // Save fails the test.
        assertEquals(saved.getProperty("db.pool.max.active"), after.getProperty("db.pool.max.active"));
    }

    @Test
    void breakGlassOpensATimedLoginAndExpireEndsIt() {
        IConsoleUserService users = engine.getExtensionService().getExtensionPoint(IConsoleUserService.class);
        ConsoleUser guard = new ConsoleUser();
        guard.setUserId("guard");
        guard.setRole("ADMIN");
        // Until its glass is broken, guard cannot log in, and authentication reports
        // GLASS_BREAK_REQUIRED.
        guard.setGlassBreakRequired(true);
        users.save(guard);
        users.save(new ConsoleRole("OFFICER", "Security officer"));
        // OFFICER is given every privilege in the full list, with both flags true.
        users.save(PrivilegeConstants.getFullPrivilegesList().stream().map(privilege -> new ConsolePrivilege("OFFICER", privilege, true, true))
                .collect(Collectors.toList()), "OFFICER");
        // The officer, not the default user, logs in and breaks the glass for guard.
        ConsoleTestWindow.addUser(engine, "officer", "OFFICER");
        ConsoleTestWindow.openTabs(holder, "officer");
        ManageScreen screen = ConsoleTestWindow.tab(ManageScreen.class, "Manage");
        ConsoleTestWindow.menu(screen, "Security");
        _get(screen, TabbedApplicationPanel.class).setSelectedTab("Break Glass");
        SecurityPanelTabBreakGlass tab = _get(screen, SecurityPanelTabBreakGlass.class);
        select(tab, (ConsoleUser u) -> u.getUserId().equals("guard"));
        ButtonKt._click(button(tab, "Break Glass"));
        @SuppressWarnings("unchecked")
        Select<String> duration = _get(Select.class, spec -> spec.withValue(null));
        duration.setValue("In 1 Hour");
        ButtonKt._click(_get(Button.class, spec -> spec.withText("OK")));
        // The password is the hex string quoted in the notice; (?s) lets the match span line
        // breaks.
        String password = _get(_get(NoticeDialog.class), TextArea.class).getValue().replaceAll("(?s).*The password is \"([0-9a-f]+)\".*", "$1");
        // Within the one-hour window the password authenticates guard.
        assertEquals(AuthenticationStatus.VALID, authenticate(users, password));

        select(tab, (ConsoleUser u) -> u.getUserId().equals("guard"));
        ButtonKt._click(button(tab, "Expire"));
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        // After Expire the same password no longer gets in, and guard again needs a broken glass.
        assertEquals(AuthenticationStatus.GLASS_BREAK_REQUIRED, authenticate(users, password));
    }

    static AuthenticationStatus authenticate(IConsoleUserService users, String password) {
        // Looks up guard afresh on each call, so authentication sees the user as stored after the
        // latest action.
        return users.getConsoleUserAuthentication(users.findConsoleUser("guard")).authenticate("guard", password, engine);
    }

    @Test
    void loggingSetLevelsTurnsDebugOnForTheChosenLoggers() {
        ManageScreen screen = open("Logging");
        ButtonKt._click(button(screen, "Set Levels"));
        _get(Checkbox.class, spec -> spec.withLabel("All SQL statements")).setValue(true);
        ButtonKt._click(_get(Button.class, spec -> spec.withText("OK")));
        // The All SQL statements box turns DEBUG on for the org.norsator.db.sql logger.
        assertEquals(Level.DEBUG, LogSummaryAppenderUtils.getLevel("org.norsator.db.sql"));
        // Sets the logger to INFO afterwards so later tests in the same JVM do not log every
        // statement.
        LogSummaryAppenderUtils.setLevel("org.norsator.db.sql", Level.INFO);
    }

    @Test
    void processesInterruptStopsTheSelectedThread() throws Exception {
        // The worker sleeps a minute unless interrupted; the empty catch lets it end quietly on
        // interrupt.
        Thread worker = new Thread(() -> {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
            }
        });
        worker.start();
        // Registers a process for target node 002 and ties the worker to it, so the screen's
        // Interrupt reaches that thread.
        ProcessInfo info = engine.getStatisticManager().newProcessInfo(new ProcessInfoKey("000", "002", ProcessType.PULL_JOB_LOAD));
        info.setThread(worker);
        ManageScreen screen = open("Processes");
        select(screen, (ProcessInfo p) -> "002".equals(p.getTargetNodeId()));
        ButtonKt._click(button(screen, "Interrupt"));
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        // Waits at most five seconds, far less than the worker's minute of sleep, so a thread
        // still alive means the interrupt did not arrive.
        worker.join(5000);
        assertFalse(worker.isAlive());
    }

    @Test
    void jvmThreadsExportWritesTheThreads() {
        ManageScreen screen = open("JVM Threads");
        // With Active Only off, every JVM thread is exported, including the JVM's own Reference
        // Handler thread.
        _get(screen, Checkbox.class, spec -> spec.withLabel("Active Only")).setValue(false);
        Button export = button(screen, "Export");
        String text = new String(DownloadKt._download((Anchor) export.getParent().orElseThrow()), StandardCharsets.UTF_8);
        assertTrue(text.contains("Reference Handler"), text);
    }
}
