package com.norsator.symmetric.console.ui.wizard.db;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.INodeRegistrationListener;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.symmetric.web.SymmetricEngineHolder;

import com.github.mvysny.kaributesting.v10.DownloadKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.model.ConsolePrivilege;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.service.IProConsoleService;
import com.norsator.symmetric.console.ui.BackgroundRefresherService;
import com.norsator.symmetric.console.license.ILicenseService;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.common.DatabaseSetupUtils;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.Slider;
import com.norsator.symmetric.console.ui.screen.NodeRegistrationLoginDialog;
import com.norsator.symmetric.console.ui.screen.configure.NodeRegistrationPanel;
import com.norsator.symmetric.console.ui.screen.manage.NodesPanel;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.server.streams.UploadMetadata;

/**
 * The connect-database wizard's jobs on a registration server (corp-000, linked to "store"): preparing a remote
 * node, checking a database's permissions, choosing the admin user, importing a configuration, and the licence
 * key step; and the registration panel's Allow Registration.
 */
class ConnectDatabaseWizardTest {

    @TempDir
    static File enginesDir;

    static ISymmetricEngine engine;

    List<String> calls = new ArrayList<>();

    IUIController controller;

    @BeforeAll
    static void startEngine() {
        System.setProperty("symmetric.engines.dir", enginesDir.getAbsolutePath());
        Properties properties = new Properties();
        properties.setProperty("engine.name", "cdw");
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:cdw;DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("sync.url", "http://localhost:31415/sync/cdw");
        properties.setProperty("registration.url", "http://localhost:31415/sync/cdw");
        properties.setProperty("sym.home", enginesDir.getAbsolutePath());
        for (String job : Arrays.asList("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush")) {
            properties.setProperty("start." + job + ".job", "false");
        }
        engine = new ClientSymmetricEngine(properties, false);
        engine.start();
        engine.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("corp", "store", NodeGroupLinkAction.W));
        engine.getRegistrationService().openRegistration("store", "001");
    }

    @AfterAll
    static void stopEngine() {
        engine.stop();
        System.clearProperty("symmetric.engines.dir");
    }

    @BeforeEach
    void setUpVaadin() {
        MockVaadin.setup();
        controller = controller();
    }

    @AfterEach
    void tearDownVaadin() {
        MockVaadin.tearDown();
        MainWindow.setShowConfigCanvasOnly(false);
    }

    @Test
    void aRemoteNodeGetsDirectionsAndItsRegistrationOpenedForTheNextMinutes() {
        NodesPanel panel = new NodesPanel(controller);
        panel.init();
        panel.onRefresh();
        UI.getCurrent().add(panel);
        _click(_get(panel, Button.class, spec -> spec.withText("Add...")));
        ConnectDatabaseWizard wizard = _get(ConnectDatabaseWizard.class);

        _click(_get(wizard, Button.class, spec -> spec.withText("Remote Node")));
        assertInstanceOf(RemoteClientDirectionsScreen.class, wizard.getCurrentScreen());
        assertEquals("http://localhost:31415/sync/cdw", _get(wizard, TextField.class).getValue());

        _click(wizard.nextButton);
        assertInstanceOf(OpenRegistrationScreen.class, wizard.getCurrentScreen());
        _setValue(_find(wizard, TextField.class).get(0), "005");
        _click(wizard.nextButton);
        assertInstanceOf(ScheduleRegistrationScreen.class, wizard.getCurrentScreen());
        _click(wizard.finishButton);

        assertTrue(engine.getRegistrationService().isRegistrationOpen("store", "005"));
        Node node = engine.getNodeService().findNodeByExternalId("store", "005");
        NodeSecurity security = engine.getNodeService().findNodeSecurity(node.getNodeId());
        long minutes = (security.getRegistrationNotAfter().getTime() - System.currentTimeMillis()) / 60000;
        assertTrue(minutes >= 9 && minutes <= 10, "open for the next 10 minutes: " + minutes);
        assertFalse(engine.getParameterService().is("auto.registration"));
        assertFalse(wizard.isOpened());
    }

    @Test
    void checkPermissionsOnH2ReportsTheTableAndTriggerPermissionsItHas() {
        WizardContext context = h2Context();
        ConnectDatabaseWizard wizard = new ConnectDatabaseWizard(controller, context, false, false);
        CheckPermissionsScreen screen = new CheckPermissionsScreen(wizard, controller, context);

        Map<String, String> statuses = new HashMap<>();
        for (HorizontalLayout row : _find(screen, HorizontalLayout.class)) {
            List<Span> spans = _find(row, Span.class);
            statuses.put(spans.get(0).getText(), spans.get(1).getText());
        }
        assertEquals("Yes", statuses.get("Create Table"));
        assertEquals("Yes", statuses.get("Drop Table"));
        assertEquals("Yes", statuses.get("Create Trigger"), statuses.toString());
    }

    @Test
    void theAdminUserIsKeptWithThePasswordPolicyOfTheChosenComplexity() {
        WizardContext context = h2Context();
        ConnectDatabaseWizard wizard = new ConnectDatabaseWizard(controller, context, false, false);
        ChooseAdminUserScreen screen = new ChooseAdminUserScreen(wizard, controller, context);
        wizard.nextScreen(screen);

        _get(screen, Slider.class).setValue(2);
        _setValue(_get(screen, TextField.class, spec -> spec.withLabel("User Id")), "boss");
        _setValue(_get(screen, PasswordField.class, spec -> spec.withLabel("Password")), "Quartz-Lamp-42");
        _setValue(_get(screen, PasswordField.class, spec -> spec.withLabel("Confirm Password")), "Quartz-Lamp-42");
        _click(wizard.nextButton);

        assertInstanceOf(SummaryScreen.class, wizard.getCurrentScreen());
        assertEquals("boss", context.getAdminUser().getUserId());
        assertEquals("ADMIN", context.getAdminUser().getRole());
        assertEquals(12, context.getPasswordLength());
        assertEquals(3, context.getPasswordPreviousRemembered());
        assertTrue(context.isPasswordSymbol() && context.isPasswordAlphanum() && context.isPasswordMixedCase());
        assertFalse(context.isPasswordContainsCommonWords());
    }

    @Test
    void anImportedSqlConfigurationIsLeftForTheNextStartAndLogsOut() throws Exception {
        WizardContext context = new WizardContext();
        ConnectDatabaseWizard wizard = new ConnectDatabaseWizard(controller, context, true, false);
        wizard.open();
        _click(_get(wizard, Button.class, spec -> spec.withText("Setup New Replication")));
        ImportConfigScreen screen = (ImportConfigScreen) wizard.getCurrentScreen();
        String sql = "insert into sym_node_group (node_group_id, description) values ('region', 'Region');";

        screen.complete(new UploadMetadata("config.sql", "text/plain", sql.length()), sql.getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < 200 && !calls.contains("logout"); i++) {
            Thread.sleep(50);
            MockVaadin.runUIQueue();
        }

        assertEquals(List.of("logout"), calls);
        assertFalse(wizard.isOpened());
        Properties imported = new Properties();
        imported.load(Files.newBufferedReader(new File(enginesDir, "import.tmp").toPath()));
        assertEquals("config.sql", imported.getProperty(ImportConfigScreen.IMPORTED_FILE_NAME));
        File importSql = new File(System.getProperty("java.io.tmpdir"), "import.sql");
        assertEquals(sql, Files.readString(importSql.toPath()));
        Files.delete(importSql.toPath());
    }

    @Test
    void aPastedLicenceKeyIsRefusedAndTheWizardStaysOnTheKey() {
        WizardContext context = new WizardContext();
        ConnectDatabaseWizard wizard = new ConnectDatabaseWizard(controller, context, false, false);
        wizard.nextScreen(new LicenseKeyScreen(wizard, controller, context));

        _click(_get(wizard, Button.class, spec -> spec.withText("Paste License Key Text")));
        _setValue(_get(TextArea.class), "not a licence key");
        _click(_get(Button.class, spec -> spec.withText("Save")));

        assertInstanceOf(LicenseKeyScreen.class, wizard.getCurrentScreen());
        assertNull(context.getLicenseKeyText());
        assertFalse(wizard.nextButton.isEnabled());
    }

    @Test
    void allowRegistrationHandsTheLoginToTheRegistrationAndWakesIt() throws Exception {
        NodeRegistrationPanel panel = new NodeRegistrationPanel(controller);
        UI.getCurrent().add(panel);
        NodeRegistrationPanel.NodeRegistrationListener listener = engine.getExtensionService()
                .getExtensionPointList(INodeRegistrationListener.class).stream()
                .filter(NodeRegistrationPanel.NodeRegistrationListener.class::isInstance)
                .map(NodeRegistrationPanel.NodeRegistrationListener.class::cast).findFirst().get();
        Thread attempts = new Thread(() -> {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
            }
        });
        attempts.start();
        listener.registrationStarting(attempts);
        while (attempts.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(10);
        }

        _click(_get(panel, Button.class, spec -> spec.withText("Allow Registration")));
        NodeRegistrationLoginDialog dialog = _get(NodeRegistrationLoginDialog.class);
        _setValue(_get(dialog, TextField.class, spec -> spec.withLabel("User Id")), "admin");
        _setValue(_get(dialog, PasswordField.class, spec -> spec.withLabel("Password")), "secret");
        _click(_get(dialog, Button.class, spec -> spec.withText("Login")));

        assertEquals(Map.of("regUserId", "admin", "regPassword", "secret"), listener.getRequestProperties());
        attempts.join(5000);
        assertEquals(Thread.State.TERMINATED, attempts.getState());
        panel.onExit(null);
    }

    @Test
    void downloadLogGivesTheLogFileOfTheHome() throws Exception {
        File logs = new File(enginesDir, "logs");
        logs.mkdirs();
        Files.writeString(new File(logs, "symmetric.log").toPath(), "registration refused");
        System.setProperty("symmetric.home", enginesDir.getAbsolutePath());
        try {
            NodeRegistrationPanel panel = new NodeRegistrationPanel(controller);
            UI.getCurrent().add(panel);
            Button download = _get(panel, Button.class, spec -> spec.withText("Download Log"));
            assertEquals("registration refused", new String(DownloadKt._download((Anchor) download.getParent().orElseThrow()),
                    StandardCharsets.UTF_8));
            panel.onExit(null);
        } finally {
            System.clearProperty("symmetric.home");
        }
    }

    static WizardContext h2Context() {
        WizardContext context = new WizardContext();
        context.setDatabaseType(DatabaseSetupUtils.H2);
        context.setProperty("db.url", "jdbc:h2:mem:cdw-" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        context.setProperty("db.user", "sa");
        context.setProperty("db.password", "");
        return context;
    }

    IUIController controller() {
        ConsoleUser user = new ConsoleUser();
        user.setUserId("admin");
        user.setRole("admin");
        user.getPrivileges().put("Add Node", new ConsolePrivilege("admin", "Add Node", true, true));
        Map<String, Object> answers = new HashMap<>(Map.of("getSymmetricEngine", engine,
                "getSymmetricEngines", List.of(engine), "getConsoleUser", user, "getContextPath", "",
                "getProConsoleService", engine.getExtensionService().getExtensionPoint(IProConsoleService.class),
                "getConsoleEventService", engine.getExtensionService().getExtensionPoint(IConsoleEventService.class),
                "getLicenseService", engine.getExtensionService().getExtensionPoint(ILicenseService.class),
                "getSymmetricEngineHolder", new SymmetricEngineHolder(), "getUI", Optional.of(UI.getCurrent())));
        IUIController proxy = (IUIController) Proxy.newProxyInstance(IUIController.class.getClassLoader(),
                new Class<?>[] { IUIController.class }, (self, method, args) -> {
                    switch (method.getName()) {
                    case "getMessage":
                        return args.length > 1 ? String.format((String) args[0], (Object[]) args[1]) : args[0];
                    case "logout":
                    case "refreshNodeList":
                        calls.add(method.getName());
                        return null;
                    case "hashCode":
                        return System.identityHashCode(self);
                    case "equals":
                        return self == args[0];
                    case "toString":
                        return "controller";
                    default:
                        if (answers.containsKey(method.getName())) {
                            return answers.get(method.getName());
                        }
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
        answers.put("getBackgroundRefresherService", new BackgroundRefresherService(proxy));
        return proxy;
    }
}
