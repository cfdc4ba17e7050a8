/*
 * Checks what the console's main window shows first for each state of an engine holder: a
 * connection still pending, a failed start, no engine, a leftover canvas file, a disabled or
 * filtered console, no console users, and an unregistered node. A class-wide holder keeps one
 * engine running on a named in-memory H2 database, and some tests build their own holders. Each
 * test opens the window through ConsoleTestWindow under MockVaadin. The per-test teardown resets
 * the mock UI and the static canvas-only flag so later tests start clean. Tests that change shared
 * parameters, files or system properties put them back in finally blocks.
 */
package com.norsator.symmetric.console.ui.screen;

import static com.github.mvysny.kaributesting.v10.LocatorJ._assertNone;
import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.INodeRegistrationListener;
import org.norsator.symmetric.web.FailedEngineInfo;
import org.norsator.symmetric.web.SymmetricEngineHolder;

import com.github.mvysny.kaributesting.v10.ContextMenuKt;
import com.github.mvysny.kaributesting.v10.DownloadKt;
import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.ui.ConsoleTestWindow;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.common.EngineStartupFailureDialog;
import com.norsator.symmetric.console.ui.screen.configure.LicenseKeyEditPanel;
import com.norsator.symmetric.console.ui.screen.configure.NodeRegistrationPanel;
import com.norsator.symmetric.console.ui.wizard.db.ConnectDatabaseWizard;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.renderer.ComponentRenderer;

/**
 * What the console's route shows first, decided by MainWindow from the server's engine holder:
 * engines starting or failed, none configured, canvas-only, console off, no console users and an
 * unregistered node. A started H2 engine "mwstart-b" (registered, no console users) stays up for
 * the class; no licence key is installed, so a login ends on the licence panel.
 */
class MainWindowStartTest {

    /**
     * Shared by every test and by the static setup, so engine files, logs and the engines
     * directory all live under one temporary folder for the class.
     */
    @TempDir
    static File dir;

    /**
     * Holder for the engine that runs for the whole class; tests that need a different engine
     * state create their own holder.
     */
    static SymmetricEngineHolder holder = new SymmetricEngineHolder();

    static ISymmetricEngine engine;

    @BeforeAll
    static void startEngine() {
        // Points the engines directory into the temporary folder before any engine is installed,
        // and is cleared again in stopEngine.
        System.setProperty("symmetric.engines.dir", new File(dir, "engines").getAbsolutePath());
        // DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive while no connection is open, so
        // its data lasts across tests.
        engine = holder.install(properties("mwstart-b", "jdbc:h2:mem:mwstart-b;DB_CLOSE_DELAY=-1", "000"));
    }

    /**
     * Builds the minimal properties for an H2 engine in group corp; the name also fills the sync
     * URL, for example mwstart-a gives a path ending in /sync/mwstart-a.
     */
    static Properties properties(String name, String url, String externalId) {
        Properties properties = new Properties();
        properties.setProperty("engine.name", name);
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", url);
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", externalId);
        properties.setProperty("sync.url", "http://localhost:31415/sync/" + name);
        properties.setProperty("registration.url", "http://localhost:31415/sync/mwstart-server");
        // Turns off the start property of each listed job, so these engines run none of those jobs
        // while the tests act on them.
        for (String job : Arrays.asList("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush")) {
            properties.setProperty("start." + job + ".job", "false");
        }
        return properties;
    }

    /** Writes an engine's properties file as an installed engine has one. */
    static File engineFile(Properties properties) throws IOException {
        // The file is named after engine.name, so writing the same Properties again overwrites the
        // same file.
        File file = new File(dir, properties.getProperty("engine.name") + ".properties");
        try (Writer writer = Files.newBufferedWriter(file.toPath())) {
            properties.store(writer, null);
        }
        return file;
    }

    @AfterAll
    static void stopEngine() {
        holder.stop();
        System.clearProperty("symmetric.engines.dir");
    }

    @AfterEach
    void tearDownVaadin() {
        MockVaadin.tearDown();
        // The canvas-only flag is static; without this reset, one canvas test would leave every
        // later window in canvas-only mode.
        MainWindow.setShowConfigCanvasOnly(false);
    }

    /**
     * Polls up to 200 times at 50 ms, about ten seconds, and drains the UI queue each time so that
     * changes pushed from background threads reach the mock UI. The final assertion fails the test
     * if the condition never held.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            MockVaadin.runUIQueue();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void whileAnEngineConnectsTheProgressDialogShowsUntilItsStartFailsToTheFailedEnginesPanel() throws Exception {
        SymmetricEngineHolder starting = new SymmetricEngineHolder();
        // Port 0 gives a free local port. The socket accepts the H2 TCP connection but never
        // answers it, so the engine's start stays blocked while the progress dialog is checked.
        try (ServerSocket database = new ServerSocket(0)) {
            File file = engineFile(properties("mwstart-slow", "jdbc:h2:tcp://localhost:" + database.getLocalPort()
                    + "/mem:slow", "001"));
            // The start runs on its own thread because it blocks until the pending connection
            // ends.
            new Thread(() -> starting.startEngine(file)).start();
            try (Socket connection = database.accept()) {
                ConsoleTestWindow.open(starting);
                assertEquals("Attempting to connect to database...", _get(_get(Dialog.class), H4.class).getText());
            }
        }
        // The sockets are closed once their try blocks exit, which ends the pending connection.
        // The start then fails, the dialog closes and the failed-engines panel replaces it.
        waitFor(() -> _find(Dialog.class).isEmpty()
                && !_find(FailedEnginesPanel.class).isEmpty());
        assertTrue(starting.getEnginesFailed().containsKey("mwstart-slow"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aFailedEngineIsListedAndContinueLogsInWithTheFailureInTheNodeMenuWhoseDialogRestartsIt() throws Exception {
        SymmetricEngineHolder failing = new SymmetricEngineHolder();
        Properties broken = properties("mwstart-broken", "jdbc:h2:mem:broken", "002");
        // A driver class that cannot be loaded makes the start fail, and the failure message names
        // that class.
        broken.setProperty("db.driver", "org.example.NoSuchDriver");
        failing.startEngine(engineFile(broken));

        MainWindow window = ConsoleTestWindow.open(failing);
        waitFor(() -> !_find(FailedEnginesPanel.class).isEmpty());
        FailedEnginesPanel panel = _get(FailedEnginesPanel.class);
        Grid<FailedEngineInfo> grid = _get(panel, Grid.class);
        ((Button) ((ComponentRenderer<?, FailedEngineInfo>) grid.getColumns().get(3).getRenderer())
                .createComponent(GridKt._get(grid, 0))).click();
        assertTrue(_get(TextArea.class, spec -> spec.withLabel("Failure Message")).getValue().contains("NoSuchDriver"));
        _click(_get(Button.class, spec -> spec.withText("Close")));

        _click(panel.continueButton);
        // The round trip lets the navigation started by Continue finish before the panels are
        // checked.
        MockVaadin.clientRoundtrip();
        _assertNone(FailedEnginesPanel.class);
        _get(LicenseKeyEditPanel.class);
        // Picks the node menu by its top item text; failed engines appear in its submenu as
        // "<name> failed".
        MenuBar nodeBar = _find(MenuBar.class).stream()
                .filter(bar -> "mwstart-b".equals(bar.getItems().get(0).getText())).findFirst().get();
        // Finds the submenu item again on every run, since the menu may be rebuilt between uses.
        Runnable openDialog = () -> ContextMenuKt._click(nodeBar, nodeBar.getItems().get(0).getSubMenu().getItems().stream()
                .filter(item -> "mwstart-broken failed".equals(item.getElement().getTextRecursively())).findFirst().get());
        openDialog.run();
        assertTrue(_get(EngineStartupFailureDialog.class).getElement().getTextRecursively().contains("Engine Name: mwstart-broken"));
        _click(_get(Button.class, spec -> spec.withText("Copy to Clipboard")));
        assertTrue(ConsoleTestWindow.copied("NoSuchDriver"));

        // The driver is still missing at this point, so the engine stays failed and the failure is
        // reported in a notification.
        _click(_get(Button.class, spec -> spec.withText("Restart Engine")));
        _assertNone(EngineStartupFailureDialog.class);
        assertTrue(failing.getEnginesFailed().containsKey("mwstart-broken"));
        assertTrue(_get(Notification.class).getElement().getTextRecursively().contains("NoSuchDriver"));

        try {
            // Rewrites the engine file with a working driver so the second restart succeeds; after
            // the node list is refreshed the engine is listed under its plain name.
            broken.setProperty("db.driver", "org.h2.Driver");
            engineFile(broken);
            openDialog.run();
            _click(_get(Button.class, spec -> spec.withText("Restart Engine")));
            assertTrue(failing.getEngines().containsKey("mwstart-broken"));
            assertTrue(failing.getEnginesFailed().isEmpty());
            window.refreshNodeListIfNeeded();
            assertTrue(nodeBar.getItems().get(0).getSubMenu().getItems().stream()
                    .anyMatch(item -> "mwstart-broken".equals(item.getElement().getTextRecursively())));
        } finally {
            // Stops the local holder so its engines do not outlast this test.
            failing.stop();
        }
    }

    @Test
    void withNoEngineConfiguredTheConnectDatabaseWizardOpens() {
        ConsoleTestWindow.open(new SymmetricEngineHolder());
        _get(ConnectDatabaseWizard.class);
        _assertNone(LoginDialog.class);
    }

    @Test
    void aLeftoverCanvasFileOpensTheConfigureCanvasOnly() throws IOException {
        // The file name carries the user id no_user, which is the id the console user is then
        // expected to have.
        File canvas = new File(System.getProperty("java.io.tmpdir"), "configure-canvas-no_user.json");
        canvas.createNewFile();
        try {
            MainWindow window = ConsoleTestWindow.open(new SymmetricEngineHolder());
            assertTrue(MainWindow.isShowConfigCanvasOnly());
            assertEquals("no_user", window.getConsoleUser().getUserId());
            _get(ConfigScreen.class);
            _assertNone(ConnectDatabaseWizard.class);
        } finally {
            // Deleted in finally, since a leftover file would send later windows into canvas-only
            // mode.
            canvas.delete();
        }
    }

    @Test
    void aDisabledConsoleShowsTheOffPanelAndARefusedAddressShowsNothing() {
        try {
            engine.getParameterService().saveParameter("ALL", "ALL", "console.web.enabled", "false", "test");
            engine.getParameterService().rereadParameters();
            ConsoleTestWindow.open(holder);
            _get(ConsoleOffPanel.class);
            // Tears down the mock UI so the second open starts from a fresh UI.
            MockVaadin.tearDown();

            engine.getParameterService().saveParameter("ALL", "ALL", "console.web.enabled", "true", "test");
            // Enables the console again but adds an address filter that, as the assertions show,
            // the test client does not pass: no panel is shown and no user is set.
            engine.getParameterService().saveParameter("ALL", "ALL", "console.ip.addr.filter", "10\\.1\\..*", "test");
            engine.getParameterService().rereadParameters();
            MainWindow window = ConsoleTestWindow.open(holder);
            _assertNone(ConsoleOffPanel.class);
            _assertNone(LoginDialog.class);
            assertEquals(null, window.getConsoleUser());
        } finally {
            // The shared engine outlives this test, so both parameters are restored and reread
            // whatever the outcome.
            engine.getParameterService().saveParameter("ALL", "ALL", "console.web.enabled", "true", "test");
            engine.getParameterService().saveParameter("ALL", "ALL", "console.ip.addr.filter", "", "test");
            engine.getParameterService().rereadParameters();
        }
    }

    @Test
    void withNoConsoleUserTheImplicitAdminSeesTheLicencePanel() {
        // The class engine has no console users and no licence key, so the implicit admin no_user
        // is logged in and lands on the licence panel.
        MainWindow window = ConsoleTestWindow.open(holder);
        assertEquals("no_user", window.getConsoleUser().getUserId());
        assertEquals("ADMIN", window.getConsoleUser().getRole());
        _assertNone(LoginDialog.class);
        _get(LicenseKeyEditPanel.class);
    }

    @Test
    void anUnregisteredNodeShowsTheRegistrationPanelWhichFollowsTheAttempts() throws Exception {
        SymmetricEngineHolder clients = new SymmetricEngineHolder();
        // An empty external id leaves this engine unregistered, which brings up the registration
        // panel.
        clients.install(properties("mwstart-a", "jdbc:h2:mem:mwstart-a;DB_CLOSE_DELAY=-1", ""));
        Files.createDirectories(dir.toPath().resolve("logs"));
        // Download Log is expected to return exactly this content, read from logs/symmetric.log
        // under symmetric.home.
        Files.writeString(dir.toPath().resolve("logs/symmetric.log"), "registration refused");
        System.setProperty("symmetric.home", dir.getAbsolutePath());
        try {
            ConsoleTestWindow.open(holder);
            NodeRegistrationPanel panel = _get(NodeRegistrationPanel.class);
            _get(panel, Span.class, spec -> spec.withText("Initializing Registration..."));
            _assertNone(LicenseKeyEditPanel.class);
            _click(_get(panel, Icon.class, spec -> spec.withAttribute("icon", "vaadin:copy")));
            assertTrue(ConsoleTestWindow.copied("http://localhost:31415/sync/mwstart-a"));

            // As the engine's registration thread reports its attempts, sleeping between them.
            INodeRegistrationListener listener = clients.getEngines().get("mwstart-a").getExtensionService()
                    .getExtensionPointList(INodeRegistrationListener.class).stream()
                    .filter(l -> l instanceof NodeRegistrationPanel.NodeRegistrationListener).findFirst().get();
            // Stands in for the registration thread: a 60-second sleep that ends early only if the
            // thread is interrupted.
            Thread attempts = new Thread(() -> {
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                }
            });
            attempts.start();
            listener.registrationStarting(attempts);
            // After this update the panel reports 1 attempts.
            listener.registrationNextAttemptUpdated(20);
            MockVaadin.runUIQueue();
            _get(panel, Span.class, spec -> spec.withText("Attempting to Register with Server..."));
            _get(panel, Span.class, spec -> spec.withText("1 attempts"));

            // Waits until the thread is in its sleep so that Try Now acts on a sleeping thread.
            waitFor(() -> attempts.getState() == Thread.State.TIMED_WAITING);
            _click(_get(panel, Button.class, spec -> spec.withText("Try Now")));
            // A join of 5 seconds is far shorter than the sleep, so termination shows that Try Now
            // interrupted it.
            attempts.join(5000);
            assertEquals(Thread.State.TERMINATED, attempts.getState());

            listener.registrationFailed("Connection refused");
            MockVaadin.runUIQueue();
            _get(panel, Span.class, spec -> spec.withText("Connection refused"));
            // After a failure the panel's help section switches to push registration.
            assertEquals("_push_registration", panel.getHelpSectionName());

            // Allow Registration hands a server login to the next attempt and wakes it.
            Thread next = new Thread(() -> {
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                }
            });
            next.start();
            listener.registrationStarting(next);
            waitFor(() -> next.getState() == Thread.State.TIMED_WAITING);
            _click(_get(panel, Button.class, spec -> spec.withText("Allow Registration")));
            NodeRegistrationLoginDialog login = _get(NodeRegistrationLoginDialog.class);
            _setValue(_get(login, TextField.class, spec -> spec.withLabel("User Id")), "admin");
            _setValue(_get(login, PasswordField.class, spec -> spec.withLabel("Password")), "secret");
            _click(_get(login, Button.class, spec -> spec.withText("Login")));
            // The login dialog passes its fields to the listener as the request properties for the
            // next attempt.
            assertEquals(Map.of("regUserId", "admin", "regPassword", "secret"),
                    ((NodeRegistrationPanel.NodeRegistrationListener) listener).getRequestProperties());
            // As with Try Now, termination within 5 seconds shows that the login woke the sleeping
            // thread.
            next.join(5000);
            assertEquals(Thread.State.TERMINATED, next.getState());

            // Download Log gives the home's log file.
            Button download = _get(panel, Button.class, spec -> spec.withText("Download Log"));
            // The download button is wrapped in an Anchor, whose download gives the bytes of the
            // log file.
            assertEquals("registration refused", new String(DownloadKt._download((Anchor) download.getParent().orElseThrow()),
                    StandardCharsets.UTF_8));
        } finally {
            // Clears symmetric.home and stops the client holder so neither affects other tests.
            System.clearProperty("symmetric.home");
            clients.stop();
        }
    }
}
