/*
 * Starts one H2 engine plus a local HTTP server that answers update checks with a fixed version,
 * then logs users into mocked windows and runs the window's background refreshers by hand. refresh
 * pulls a registered refresher out of the window's refresher service by reflection and runs its
 * data step and then its UI step on the test thread, so no timer is involved. Settings saved per
 * user through the console service are read back to show that dismissals and the appearance
 * survive a teardown and a new login. Tests share the engine and the user added at start-up, so
 * the test that changes that user's appearance resets the settings at its end.
 */
package com.norsator.symmetric.console.ui.screen;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.config.ITriggerCreationListener;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.web.SymmetricEngineHolder;

import com.github.mvysny.kaributesting.v10.LocatorKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.ui.ConsoleTestWindow;
import com.norsator.symmetric.console.common.IBackgroundRefreshable;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.service.IProConsoleService;
import com.norsator.symmetric.console.ui.AppSessionManager;
import com.norsator.symmetric.console.ui.BackgroundRefresherService;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.common.CertExpirationReminderDialog;
import com.norsator.symmetric.console.ui.common.UpdateReminderDialog;
import com.sun.net.httpserver.HttpServer;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.server.VaadinSession;

import org.norsator.vaadin.ui.common.TabSheet;

/**
 * MainWindow's own background jobs on a started H2 engine: the refreshers it registers at login (certificate expiry,
 * update check against an in-JVM HTTP server, session timeout), run as its refresher service runs them, break-glass
 * enforcement on a side-menu switch, the Display settings tab and the progress bar of trigger synchronization. No
 * licence key is installed, so a login ends on the licence panel (the licence-expiry reminder and the previous-login
 * toast lie behind a valid key and are not run here).
 */
class MainWindowBackgroundTest {

    @TempDir
    static File dir;

    static SymmetricEngineHolder holder = new SymmetricEngineHolder();

    static ISymmetricEngine engine;

    static IConsoleUserService users;

    static HttpServer updates;

    @BeforeAll
    static void startEngine() throws Exception {
        // Port 0 lets the system pick a free port, and the chosen port is read back to build the
        // update check URL.
        updates = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        updates.createContext("/latest", exchange -> {
            // The body is the version the reminder must show, and it is sent with its exact byte
            // length as the response length.
            byte[] body = "99.0.0\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange ends the response.
            exchange.close();
        });
        updates.start();
        System.setProperty("symmetric.engines.dir", new File(dir, "engines").getAbsolutePath());
        Properties properties = MainWindowStartTest.properties("mwbg", "jdbc:h2:mem:mwbg;DB_CLOSE_DELAY=-1", "000");
        properties.setProperty("sym.home", dir.getAbsolutePath());
        properties.setProperty("console.auth.fail.delay.ms", "0");
        // 600000 ms is ten minutes.
        properties.setProperty("dashboard.refresh.rate.ms", "600000");
        // Uses the server's actual port, which is known only after create.
        properties.setProperty("update.check.url", "http://127.0.0.1:" + updates.getAddress().getPort() + "/latest");
        engine = holder.install(properties);
        users = engine.getExtensionService().getExtensionPoint(IConsoleUserService.class);
        addUser("ada", false);
    }

    /**
     * Returns the saved user. The glass-break window runs from one minute before the call to one
     * hour after it, so a user added with glassBreak true logs in inside an open window.
     */
    static ConsoleUser addUser(String userId, boolean glassBreak) {
        ConsoleUser user = new ConsoleUser();
        user.setUserId(userId);
        user.setFirstName("Ada");
        user.setLastName("Byron");
        user.setRole("ADMIN");
        user.setPassword("Secret-Pass-1");
        users.updateUserEncryption(user);
        user.setLastPasswordTime(new Date());
        user.setCreateTime(new Date());
        user.setGlassBreakRequired(glassBreak);
        // 60000 ms is one minute and 3600000 ms is one hour.
        user.setBreakGlassStartTime(new Date(System.currentTimeMillis() - 60000));
        user.setBreakGlassEndTime(new Date(System.currentTimeMillis() + 3600000));
        users.updateUserHistory(user);
        users.save(user);
        return user;
    }

    @AfterAll
    static void stopEngine() {
        holder.stop();
        // Stops the HTTP server with no wait for open exchanges.
        updates.stop(0);
        System.clearProperty("symmetric.engines.dir");
    }

    @AfterEach
    void tearDownVaadin() {
        MockVaadin.tearDown();
    }

    /**
     * Opens a new window, logs in with the shared password, and fails the test at once if the
     * window holds a different user.
     */
    static MainWindow login(String userId) {
        MainWindow window = ConsoleTestWindow.open(holder);
        ConsoleTestWindow.login(userId, "Secret-Pass-1");
        assertEquals(userId, window.getConsoleUser().getUserId());
        return window;
    }

    /** Runs the refresher the window registered at login, as its refresher service runs it. */
    @SuppressWarnings("unchecked")
    static void refresh(MainWindow window, String refresherClass) throws Exception {
        // refreshers is a private field of BackgroundRefresherService, so it is read by reflection
        // from the window's service instance.
        Field field = BackgroundRefresherService.class.getDeclaredField("refreshers");
        field.setAccessible(true);
        // Takes the first refresher whose class simple name matches; orElseThrow fails the test if
        // the window did not register one.
        IBackgroundRefreshable<Object> refresher = ((Set<IBackgroundRefreshable<Object>>) field.get(
                window.getBackgroundRefresherService())).stream()
                .filter(r -> r.getClass().getSimpleName().equals(refresherClass)).findFirst().orElseThrow();
        // The data step's return value becomes the UI step's input, and both run here on the
        // calling thread.
        refresher.onBackgroundUIRefresh(refresher.onBackgroundDataRefresh(engine));
    }

    /**
     * Reads the per-user settings that the dismiss and display tests expect to find after their
     * dialogs close.
     */
    static TypedProperties settings(String userId) {
        return engine.getExtensionService().getExtensionPoint(IProConsoleService.class)
                .getSettings(userId);
    }

    @Test
    @SuppressWarnings("unchecked")
    void certificateExpiringSoonIsRemindedAndDismissSnoozesIt() throws Exception {
        File store = new File(dir, "short.p12");
        // Runs the JDK's keytool from java.home to create a self-signed RSA key pair, valid for 10
        // days, in a PKCS12 store under the temp directory.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-alias", "sym", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "10", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "changeit").redirectErrorStream(true).start();
        // Reads all output before waitFor so the child process cannot block on a full pipe;
        // redirectErrorStream merges stderr into that output.
        keytool.getInputStream().readAllBytes();
        // An exit code of 0 means keytool succeeded.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new ByteArrayInputStream(Files.readAllBytes(store.toPath())), "changeit".toCharArray());
        // Installs the private key entry under the alias given to keytool as the engine's SSL
        // certificate.
        engine.getSecurityService().installSslCert((KeyStore.PrivateKeyEntry) keys.getEntry("sym",
                new KeyStore.PasswordProtection("changeit".toCharArray())));

        MainWindow window = login("ada");
        refresh(window, "CertExpirationNotificationRefresher");
        CertExpirationReminderDialog dialog = _get(CertExpirationReminderDialog.class);
        // For the 10-day certificate, the reminder heading must say 9 days.
        assertTrue(_get(dialog, H3.class).getElement().getProperty("innerHTML").contains("expire in 9 days"));
        _get(dialog, Select.class).setValue("Tomorrow");
        _click(_get(dialog, Button.class, spec -> spec.withText("Dismiss")));
        assertFalse(dialog.isOpened());
        // Tomorrow is stored as 86400000 ms, which is 24 × 60 × 60 × 1000, or one day.
        assertEquals("86400000", settings("ada").get("cert.expire.remind.interval"));

        // Ends the mock UI and logs in again in a fresh one, so the snooze has to come from stored
        // settings and not from the old window.
        MockVaadin.tearDown();
        refresh(login("ada"), "CertExpirationNotificationRefresher");
        // _find returns an empty list when nothing matches, whereas _get would throw.
        assertTrue(_find(CertExpirationReminderDialog.class).isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    void newerVersionOfTheUpdateServiceIsRemindedUntilDismissedForever() throws Exception {
        MainWindow window = login("ada");
        // This refresher queries the local server started in startEngine, which answers with the
        // version asserted below.
        refresh(window, "UpdateNotificationRefresher");
        UpdateReminderDialog dialog = _get(UpdateReminderDialog.class);
        assertTrue(_get(dialog, H3.class).getElement().getProperty("innerHTML").contains("99.0.0"));
        _get(dialog, Select.class).setValue("Never");
        _click(_get(dialog, Button.class, spec -> spec.withText("Dismiss")));
        // Never is stored as -1, together with the version that was dismissed.
        assertEquals("-1", settings("ada").get("pro.console.remind.interval"));
        assertEquals("99.0.0", settings("ada").get("pro.console.newest.version"));

        MockVaadin.tearDown();
        // With those settings stored, a new login's refresh opens no reminder for the same
        // version.
        refresh(login("ada"), "UpdateNotificationRefresher");
        assertTrue(_find(UpdateReminderDialog.class).isEmpty());
    }

    @Test
    void idleSessionIsEndedAfterTheSessionTimeout() throws Exception {
        MainWindow window = login("ada");
        VaadinSession session = VaadinSession.getCurrent();
        // 29 × 60000 ms sets the last request 29 minutes back, and the session is still kept.
        session.setLastRequestTimestamp(System.currentTimeMillis() - 29 * 60000);
        refresh(window, "AppSessionRefresher");
        assertTrue(AppSessionManager.getAppSessions().containsKey(session));

        // At 31 minutes idle the refresher drops the session, so the timeout lies between 29 and
        // 31 minutes.
        session.setLastRequestTimestamp(System.currentTimeMillis() - 31 * 60000);
        refresh(window, "AppSessionRefresher");
        assertFalse(AppSessionManager.getAppSessions().containsKey(session));
    }

    @Test
    void sideMenuSwitchLogsOutOnceTheBrokenGlassHasExpired() throws Exception {
        // This user must break glass and logs in inside the window that addUser gives.
        addUser("gus", true);
        MainWindow window = ConsoleTestWindow.tabs(login("gus"));
        ManageScreen manage = ConsoleTestWindow.tab(ManageScreen.class, "Manage");
        ConsoleTestWindow.menu(manage, "Incoming Batches");
        // The first menu switch, made while the window is open, keeps the user logged in.
        assertEquals("gus", window.getConsoleUser().getUserId());

        // Only the window's in-memory user gets an end time one second in the past; nothing is
        // saved to the user service.
        window.getConsoleUser().setBreakGlassEndTime(new Date(System.currentTimeMillis() - 1000));
        // The switch's own check (the mock session closes at once, where a server closes it after the request).
        manage.addToView(new Span(), null);
        // Runs the round trip so the logout shows in the UI before it is checked.
        MockVaadin.clientRoundtrip();
        assertNull(_get(MainWindow.class).getConsoleUser());
        _get(LoginDialog.class);
    }

    /**
     * Matches a button whose innerHTML equals the caption; _get fails unless exactly one button in
     * the screen matches.
     */
    static Button sideButton(Component screen, String caption) {
        return _get(screen, Button.class, spec -> spec.withPredicate(
                button -> caption.equals(button.getElement().getProperty("innerHTML"))));
    }

    @Test
    @SuppressWarnings("unchecked")
    void displayTabSavesTheAppearanceAndAppliesItToThePage() {
        login("ada");
        // The settings dialog is opened from the button whose icon carries the vaadin:cog
        // attribute.
        _click(_get(Button.class, spec -> spec.withPredicate(button -> button.getIcon() instanceof Icon
                && "vaadin:cog".equals(((Icon) button.getIcon()).getElement().getAttribute("icon")))));
        _get(TabSheet.class).setSelectedTab("Display Settings");
        // Sets the first Select in the Display Settings tab, so the order of the selects decides
        // which setting is changed.
        _find(_get(DisplaySettingsTab.class), Select.class).get(0).setValue("dark");
        _click(_get(_get(SettingsDialog.class), Button.class, spec -> spec.withText("OK")));
        assertEquals("dark", settings("ada").get("display.appearance"));
        // The theme is applied to the current UI at once, not only saved.
        assertTrue(UI.getCurrent().getElement().getThemeList().contains("dark"));

        MockVaadin.tearDown();
        login("ada");
        // After a teardown and a new login, the saved theme is applied again.
        assertTrue(UI.getCurrent().getElement().getThemeList().contains("dark"));
        // Resets the user's settings to empty, because later tests log in as the same user and
        // settings persist across logins.
        engine.getExtensionService().getExtensionPoint(IProConsoleService.class)
                .saveSettings(new TypedProperties(), "ada");
    }

    @Test
    void triggerSyncMovesThePreparingReplicationBarAndHidesItAtTheEnd() {
        // Two new tables give two triggers to synchronize.
        engine.getSqlTemplate().update("create table item (id int primary key)");
        engine.getSqlTemplate().update("create table price (id int primary key)");
        // A router from the corp group to itself, and every trigger in the loop is linked to it.
        Router router = new Router("corp_self", new NodeGroupLink("corp", "corp"));
        engine.getTriggerRouterService().saveRouter(router);
        for (String table : List.of("item", "price")) {
            Trigger trigger = new Trigger(table, "default");
            engine.getTriggerRouterService().saveTrigger(trigger);
            engine.getTriggerRouterService().saveTriggerRouter(new TriggerRouter(trigger, router), false);
        }
        login("ada");
        // Walks every component of the UI, finds the span reading Preparing replication, and takes
        // its parent as the bar; either orElseThrow fails the test if it is missing.
        Component bar = StreamSupport.stream(LocatorKt._walkAll(UI.getCurrent()).spliterator(), false)
                .filter(c -> c instanceof Span && "Preparing replication".equals(((Span) c).getText()))
                .findFirst().orElseThrow().getParent().orElseThrow();
        List<String> seen = new ArrayList<>();
        ITriggerCreationListener watcher = new ITriggerCreationListener() {
            @Override
            public void triggerChecked(int triggersToSync, int triggersSynced) {
                // Runs the queued UI tasks before sampling, so the recorded state includes the
                // updates pushed for this check.
                MockVaadin.runUIQueue();
                // Records visibility and the text of the bar's second child, as in true 50%.
                seen.add(bar.isVisible() + " " + ((Span) bar.getChildren().skip(1).findFirst().orElseThrow()).getText());
            }
        };
        // Registered before syncTriggers so that it is called on every trigger check during the
        // sync.
        engine.getExtensionService().addExtensionPoint(watcher);
        try {
            engine.getTriggerRouterService().syncTriggers();
        } finally {
            // Removed in finally so the listener does not stay on the shared engine even if the
            // sync throws.
            engine.getExtensionService().removeExtensionPoint(watcher);
        }
        // Runs the tasks queued after the last check, and the bar must be hidden once they have
        // run.
        MockVaadin.runUIQueue();
        // Two triggers give two checks: the bar reads 50% after the first and 99% after the
        // second, and it is still visible at both.
        assertEquals(List.of("true 50%", "true 99%"), seen);
        assertFalse(bar.isVisible());
    }
}
