/*
 * Installs an H2 engine through a holder whose start does nothing, then saves an admin console
 * user. The test boots a mocked Vaadin servlet whose initialization runs the launcher's engine
 * initializer on the servlet context. It signs in, builds the tabs, opens the Manage tab's startup
 * parameters, and checks that the panel is not disabled and that the window reports running
 * standalone. The after hook tears down the mock UI, stops the holder and clears both system
 * properties the run relies on.
 */
package com.norsator.symmetric.console;

import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.SymmetricWebServer;
import org.norsator.symmetric.web.SymmetricEngineHolder;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.Routes;
import com.github.mvysny.kaributesting.v10.mock.MockVaadinServlet;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.ui.ConsoleTestWindow;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.screen.ManageScreen;
import com.norsator.symmetric.console.ui.screen.manage.StartupParameterPanel;
import com.vaadin.flow.component.UI;

import jakarta.servlet.ServletException;

/**
 * The console in the servlet context as the launcher sets it up (its initializer, with the engine already held): the
 * standalone server in multi-server mode. No licence key is installed, so the Manage tab is built as
 * MainWindow.initializeTabs does after a valid key.
 */
class StandaloneWebServerTest {

    @TempDir
    static File dir;

    /**
     * `start` is overridden to do nothing, so the holder only keeps the engine installed in setup
     * and starts nothing of its own.
     */
    static SymmetricEngineHolder holder = new SymmetricEngineHolder() {
        @Override
        public void start() {
        }
    };

    @BeforeAll
    static void startEngine() {
        // Points the engines directory at the temporary folder before the install below.
        System.setProperty("symmetric.engines.dir", dir.getAbsolutePath());
        Properties properties = new Properties();
        properties.setProperty("engine.name", "standalone");
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:standalone;DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("sync.url", "http://localhost:31415/sync/standalone");
        properties.setProperty("registration.url", "");
        // Background jobs are off so nothing runs beside the UI test.
        for (String job : Arrays.asList("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush")) {
            properties.setProperty("start." + job + ".job", "false");
        }
        ISymmetricEngine engine = holder.install(properties);
        IConsoleUserService users = engine.getExtensionService().getExtensionPoint(IConsoleUserService.class);
        ConsoleUser user = new ConsoleUser();
        user.setUserId("ada");
        user.setRole("ADMIN");
        user.setPassword("Secret-Pass-1");
        // The password is encrypted before saving. The last-password time is set afterwards to the
        // current time.
        users.updateUserEncryption(user);
        user.setLastPasswordTime(new Date());
        users.save(user);
    }

    @AfterAll
    static void stopEngine() {
        // The mock UI is torn down before the engine it reads stops.
        MockVaadin.tearDown();
        holder.stop();
        System.clearProperty("symmetric.engines.dir");
        System.clearProperty("symmetric.standalone.web");
    }

    @Test
    void startupParametersAreEditableAndTheConsoleRunsStandalone() throws Exception {
        // The only route is MainWindow. The overridden `servletInitialized` runs the launcher's
        // initializer once the mock servlet exists, so the console finds the holder's engine in
        // the servlet context.
        MockVaadin.setup(UI::new, new MockVaadinServlet(new Routes(Set.of(MainWindow.class), Set.of(), true)) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void servletInitialized() throws ServletException {
                super.servletInitialized();
                new SymmetricWebServer().symmetricEngineInitializer(holder).onStartup(getServletContext());
            }
        });
        MainWindow window = ConsoleTestWindow.window();
        ConsoleTestWindow.login("ada", "Secret-Pass-1");
        // The tabs are built by the test, because no licence key would make the window build them.
        ConsoleTestWindow.tabs(window);
        ConsoleTestWindow.menu(ConsoleTestWindow.tab(ManageScreen.class, "Manage"), "Startup Parameters");
        String text = _get(StartupParameterPanel.class).getElement().getTextRecursively();
        // The panel text is checked for the disabled notice; the failure message prints the whole
        // text.
        assertFalse(text.contains("This screen is disabled"), text);
        assertTrue(window.isRunningStandalone());
    }
}
