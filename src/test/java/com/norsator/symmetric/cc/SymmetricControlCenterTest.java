/*
 * Drives the control-center panel against a temporary home folder. Setup writes a server
 * properties file and a service config whose launch command is a long sleep, points the SYM_HOME
 * system property at that folder, builds the panel once and waits for its first refresh. The tests
 * click buttons and then poll the panel's labels and the WrapperService singleton, because the
 * clicked work finishes in the background. The panel and home folder are shared by every test, so
 * each click test ends by undoing its click: install is followed by uninstall, and start by stop.
 */
package com.norsator.symmetric.cc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.symmetric.wrapper.WrapperService;

/**
 * The desktop tool's panel on a home folder in a temporary folder: the status panel and the Install/Uninstall and
 * Start/Stop buttons, clicked as a user would (the window itself is tried under Xvfb).
 */
class SymmetricControlCenterTest {

    @TempDir
    static Path home;

    static SymmetricControlCenter panel;

    @BeforeAll
    static void createPanel() throws Exception {
        // Skipped when the environment variable is set, because the panel would read it instead of
        // the system property set below.
        assumeTrue(System.getenv("SYM_HOME") == null, "the panel reads SYM_HOME first");
        // Skipped on Windows because the launch command `sleep 300` only exists on Unix.
        assumeTrue(!System.getProperty("os.name").startsWith("Windows"), "the test server is a Unix command");
        Files.createDirectories(home.resolve("conf"));
        Files.write(home.resolve("conf/symmetric-server.properties"),
                Arrays.asList("http.enable=true", "http.port=31480", "https.enable=false", "https.port=31443"),
                StandardCharsets.UTF_8);
        // `sleep 300` gives a process that lives long enough for the start/stop test. The second
        // JVM option carries the JMX port, 31499, that the status panel must show.
        Files.write(home.resolve("conf/sym_service.conf"), Arrays.asList("wrapper.name=cc-test",
                "wrapper.launch.command=sleep 300", "wrapper.java.additional.1=-Dcom.sun.management.jmxremote",
                "wrapper.java.additional.2=-Dcom.sun.management.jmxremote.port=31499"), StandardCharsets.UTF_8);
        // Set before the panel is built so that the panel finds this home.
        System.setProperty("SYM_HOME", home.toAbsolutePath().toString());
        panel = new SymmetricControlCenter();
        // the first refresh runs on its own thread and sets the JMX label last
        await(() -> !panel.jmxTextLabel.getText().isEmpty());
    }

    @AfterAll
    static void stopServer() {
        if (panel != null) {
            // Stops any server that a failed start/stop test left running. This only happens when
            // setup got as far as building the panel.
            WrapperService.getInstance().stop();
        }
        System.clearProperty("SYM_HOME");
    }

    /**
     * Polls every 50 ms for up to 20 seconds, then asserts once more, so a timeout fails the test
     * instead of falling through.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void statusPanelShowsPortsFromTheServerPropertiesAndTheServiceConfig() {
        // The port 31480 comes from the properties file, and `https.enable=false` gives the
        // disabled text. Open stays disabled while nothing runs.
        assertEquals("Server is stopped", panel.serverTextLabel.getText());
        assertEquals("HTTP on port 31480", panel.httpTextLabel.getText());
        assertEquals("HTTPS is disabled", panel.httpsTextLabel.getText());
        assertEquals("JMX on port 31499", panel.jmxTextLabel.getText());
        assertFalse(panel.openButton.isEnabled());
    }

    @Test
    void installThenUninstallService() throws Exception {
        // The click only starts the work. The test then waits until the button reads UNINSTALL and
        // is enabled again before checking the result.
        panel.installButton.doClick();
        await(() -> SymmetricControlCenter.UNINSTALL.equals(panel.installButton.getText())
                && panel.installButton.isEnabled());
        assertEquals("Yes", panel.installLabel.getText());
        assertTrue(WrapperService.getInstance().isInstalled());

        panel.installButton.doClick();
        await(() -> SymmetricControlCenter.INSTALL.equals(panel.installButton.getText())
                && panel.installButton.isEnabled());
        assertEquals("No", panel.installLabel.getText());
        // After uninstall, the unit file named from `wrapper.name` (cc-test) must no longer exist
        // under the home's tmp folder.
        assertFalse(new File(home.toFile(), "tmp/cc-test.service").exists());
    }

    @Test
    void startThenStopServer() throws Exception {
        panel.runButton.doClick();
        await(() -> SymmetricControlCenter.STOP.equals(panel.runButton.getText()) && panel.runButton.isEnabled());
        // The PID reported by the service is checked against the operating system's process table.
        long pid = WrapperService.getInstance().getServerPid();
        assertTrue(ProcessHandle.of(pid).isPresent());
        assertTrue(panel.serverTextLabel.getText().startsWith("Server is running as PID "), panel.serverTextLabel.getText());
        assertTrue(panel.openButton.isEnabled());
        // Install is disabled while the server runs.
        assertFalse(panel.installButton.isEnabled());

        panel.runButton.doClick();
        await(() -> SymmetricControlCenter.START.equals(panel.runButton.getText()) && panel.runButton.isEnabled());
        assertEquals("Server is stopped", panel.serverTextLabel.getText());
        // The process is polled because it can outlive the label change briefly; an absent handle
        // counts as dead.
        await(() -> !ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false));
    }
}
