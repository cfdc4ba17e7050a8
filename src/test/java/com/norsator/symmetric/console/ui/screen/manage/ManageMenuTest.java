package com.norsator.symmetric.console.ui.screen.manage;

import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Writer;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ClientSymmetricEngine;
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
import org.norsator.symmetric.service.impl.DataService;

import com.github.mvysny.kaributesting.v10.ButtonKt;
import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt;
import com.norsator.symmetric.console.common.PrivilegeConstants;
import com.norsator.symmetric.console.model.AppSession;
import com.norsator.symmetric.console.model.CompareRequest;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsolePrivilege;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.service.ICompareService;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.license.ILicenseService;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.console.service.IProConsoleService;
import com.norsator.symmetric.console.ui.AppSessionManager;
import com.norsator.symmetric.console.ui.BackgroundRefresherService;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.screen.ManageScreen;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.server.VaadinServletRequest;
import com.vaadin.flow.server.VaadinSession;

/**
 * The Manage tab of a started engine, opened as MainWindow does for an administrator: every menu entry shows the
 * engine's data, and the main actions of its screens change the engine.
 */
class ManageMenuTest {

    static ISymmetricEngine engine;

    static Path home;

    static ConsoleUser user = admin();

    @BeforeAll
    static void startEngine() throws Exception {
        home = Files.createTempDirectory("manage-menu");
        engine = start("manage-menu", home);

        engine.getSqlTemplate().update("create table item (id int primary key, name varchar(20))");
        engine.getConfigurationService().saveNodeGroup(new NodeGroup("store"));
        engine.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("corp", "store", NodeGroupLinkAction.W));
        Trigger trigger = new Trigger("ITEM", "default");
        engine.getTriggerRouterService().saveTrigger(trigger);
        Router router = new Router("corp to store", new NodeGroupLink("corp", "store"));
        engine.getTriggerRouterService().saveRouter(router);
        engine.getTriggerRouterService().saveTriggerRouter(new TriggerRouter(trigger, router), false);
        engine.getTriggerRouterService().syncTriggers();
        engine.getRegistrationService().openRegistration("store", "001");
        for (String[] load : new String[][] { { "000", "001" }, { "001", "000" } }) {
            engine.getSqlTemplate().update("insert into sym_table_reload_status (load_id, source_node_id, target_node_id, start_time) values (?, ?, ?, ?)",
                    load[0].equals("000") ? 98 : 99, load[0], load[1], new Date());
        }

        OutgoingBatch outgoing = new OutgoingBatch("001", "default", Status.ER);
        outgoing.setBatchId(41);
        engine.getOutgoingBatchService().updateOutgoingBatch(outgoing);
        IncomingBatch incoming = new IncomingBatch(42, "001", "default");
        incoming.setStatus(Status.ER);
        engine.getIncomingBatchService().updateIncomingBatch(incoming);
        CompareRequest compare = new CompareRequest();
        compare.setSourceNodeId("000");
        compare.setTargetNodeId("001");
        compare.setTriggerId("ITEM");
        compare.setRouterId("corp to store");
        engine.getExtensionService().getExtensionPoint(ICompareService.class).insertCompareRequest(compare);
        engine.getStatisticManager().newProcessInfo(new ProcessInfoKey("000", "001", ProcessType.PUSH_JOB_EXTRACT));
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
        engine.getSecurityService().installSslCert(engine.getSecurityService().createDefaultSslCert("manage-menu.example"));
        engine.getExtensionService().getExtensionPoint(IConsoleEventService.class)
                .addEvent(new ConsoleEvent("admin", "Export Nodes", "000", "000", null, "nodes.csv"));
    }

    /** An engine on an in-memory H2 database, jobs off, with its properties file, log and REST keys under home. */
    static ISymmetricEngine start(String name, Path home) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("engine.name", name);
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("sync.url", "http://localhost:31415/sync/" + name);
        properties.setProperty("registration.url", "http://localhost:31415/sync/" + name);
        properties.setProperty("sym.home", home.toString());
        properties.setProperty("staging.dir", home.resolve("tmp").toString());
        for (String job : Arrays.asList("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush")) {
            properties.setProperty("start." + job + ".job", "false");
        }
        Files.createDirectories(home.resolve("engines"));
        try (Writer writer = Files.newBufferedWriter(home.resolve("engines/" + name + ".properties"))) {
            properties.store(writer, null);
        }
        Files.createDirectories(home.resolve("logs"));
        Files.writeString(home.resolve("logs/symmetric.log"), "INFO Started engine " + name + "\n");
        Files.createDirectories(home.resolve("security"));
        Files.writeString(home.resolve("security/rest.properties"), "k1=secret\nk1.name=reports\n");
        System.setProperty("symmetric.home", home.toString());
        System.setProperty("sym.home", home.toString());
        System.setProperty("sym.rest.properties.file", home.resolve("security/rest.properties").toString());
        ISymmetricEngine engine = new ClientSymmetricEngine(properties, false);
        engine.start();
        return engine;
    }

    @AfterAll
    static void stopEngine() {
        engine.stop();
        System.clearProperty("symmetric.home");
        System.clearProperty("sym.home");
        System.clearProperty("sym.rest.properties.file");
    }

    @BeforeEach
    void setUpVaadin() {
        MockVaadin.setup();
        VaadinServletRequest.getCurrent().getServletContext().setInitParameter("multiServerMode", "true");
        AppSession session = new AppSession("127.0.0.1", "localhost", VaadinSession.getCurrent(), "test", new Date());
        session.setUser(user);
        AppSessionManager.addAppSession(VaadinSession.getCurrent(), session);
    }

    @AfterEach
    void tearDownVaadin() {
        AppSessionManager.remove(VaadinSession.getCurrent());
        MockVaadin.tearDown();
    }

    @Test
    void eachMenuEntryOpensOnTheEnginesData() {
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

        engine.getStagingManager().create("outgoing", "000-001", "43").close();
        ManageScreen screen = open(null);
        for (Map.Entry<String, String> entry : expected.entrySet()) {
            ButtonKt._click(_get(screen, Button.class, spec -> spec.withPredicate(
                    button -> entry.getKey().equals(button.getElement().getProperty("innerHTML")))));
            if (entry.getKey().equals("JVM Threads")) {
                _get(screen, Checkbox.class, spec -> spec.withLabel("Active Only")).setValue(false);
            }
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
        ManageScreen screen = open("Monitors");
        @SuppressWarnings("unchecked")
        Grid<MonitorEvent> grid = _get(screen, Grid.class);
        grid.select(GridKt._findAll(grid).stream().filter(e -> e.getMonitorId().equals("cpu-high")).findFirst().orElseThrow());

        ButtonKt._click(_get(screen, Button.class, spec -> spec.withText("Resolve")));
        assertTrue(monitors.getMonitorEventsByMonitorId("cpu-high").get(0).isResolved());
    }

    @Test
    void tableCaptureInactivateDropsTheCapture() {
        ManageScreen screen = open("Table Capture");
        @SuppressWarnings("unchecked")
        Grid<TriggerHistory> grid = _get(screen, Grid.class);
        grid.select(GridKt._get(grid, 0));
        ButtonKt._click(_get(screen, Button.class, spec -> spec.withText("Inactivate")));
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        assertTrue(engine.getTriggerRouterService().getActiveTriggerHistories().isEmpty());
    }

    @Test
    void stagingAreaClearStagingEmptiesTheStagingDirectory() {
        engine.getStagingManager().create("outgoing", "000-001", "44").close();
        ManageScreen screen = open("Staging Area");
        ButtonKt._click(_get(screen, Button.class, spec -> spec.withText("Clear Staging")));
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        assertTrue(engine.getStagingManager().getResourceReferences().isEmpty());
    }

    @Test
    void activeSessionsDisconnectRemovesTheSession() {
        ManageScreen screen = open("Active Sessions");
        @SuppressWarnings("unchecked")
        Grid<AppSession> grid = _get(screen, Grid.class);
        grid.select(GridKt._get(grid, 0));
        ButtonKt._click(_get(screen, Button.class, spec -> spec.withText("Disconnect")));
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        assertTrue(AppSessionManager.getAppSessions().isEmpty());
        assertEquals(0, GridKt._size(grid));
    }

    /** The Manage tab, opened on the named menu entry as a click on it does (null: the first entry). */
    static ManageScreen open(String label) {
        return open(engine, label);
    }

    static ManageScreen open(ISymmetricEngine engine, String label) {
        ManageScreen screen = new ManageScreen(controller(engine, user));
        screen.init();
        screen.onRefresh();
        if (label != null) {
            ButtonKt._click(_get(screen, Button.class, spec -> spec.withPredicate(
                    button -> label.equals(button.getElement().getProperty("innerHTML")))));
        }
        return screen;
    }

    /** The screen as HTML, and the formatted rows of its grids. */
    static String shown(Component screen) {
        StringBuilder text = new StringBuilder(screen.getElement().getOuterHTML());
        for (Grid<?> grid : _find(screen, Grid.class)) {
            for (int i = 0; i < GridKt._size(grid); i++) {
                text.append('|').append(GridKt._getFormattedRow(grid, i)).append(GridKt._get(grid, i));
            }
        }
        return text.toString();
    }

    /** An administrator as the console's user service gives one: every privilege shown to admins. */
    static ConsoleUser admin() {
        ConsoleUser user = new ConsoleUser();
        user.setUserId("admin");
        user.setRole("ADMIN");
        for (ConsolePrivilege privilege : PrivilegeConstants.getAdminPrivs()) {
            user.getPrivileges().put(privilege.getPrivilegeId(), privilege);
        }
        return user;
    }

    /** A controller as MainWindow is to the screens, on the given engine, for the given user. */
    static IUIController controller(ISymmetricEngine engine, ConsoleUser user) {
        Map<String, Object> answers = new HashMap<>(Map.of("getUI", Optional.of(UI.getCurrent()), "getSymmetricEngine", engine, "getSymmetricEngines", List.of(engine),
                "getConsoleUser", user, "getContextPath", "", "getUrlPath", "/app",
                "getConsoleEventService", engine.getExtensionService().getExtensionPoint(IConsoleEventService.class),
                "getProConsoleService", engine.getExtensionService().getExtensionPoint(IProConsoleService.class)));
        for (Class<?> type : List.of(IConsoleUserService.class, IMonitorService.class, ILicenseService.class)) {
            answers.put("get" + type.getSimpleName().substring(1), engine.getExtensionService().getExtensionPoint(type));
        }
        IUIController controller = (IUIController) Proxy.newProxyInstance(IUIController.class.getClassLoader(),
                new Class<?>[] { IUIController.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getMessage":
                        return String.format((String) args[0], (Object[]) args[1]);
                    case "checkLicenseViolations":
                        return false;
                    case "checkIfGlassIsStillBroken":
                        return true;
                    case "isShowAdvanced":
                    case "isRunningStandalone":
                        return false;
                    case "initAndRefreshView":
                        ((IView) args[0]).init();
                        ((IView) args[0]).onRefresh((Object[]) args[2]);
                        return null;
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    case "toString":
                        return "controller";
                    default:
                        if (answers.containsKey(method.getName())) {
                            return answers.get(method.getName());
                        }
                        if (method.getReturnType() == void.class) {
                            return null;
                        }
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
        BackgroundRefresherService refresher = new BackgroundRefresherService(controller);
        refresher.setSymmetricEngine(engine);
        answers.put("getBackgroundRefresherService", refresher);
        return controller;
    }
}
