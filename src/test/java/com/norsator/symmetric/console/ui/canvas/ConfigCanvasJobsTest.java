package com.norsator.symmetric.console.ui.canvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.transform.ColumnPolicy;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;

import com.github.mvysny.kaributesting.v10.LocatorJ;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.common.PrivilegeConstants;
import com.norsator.symmetric.console.license.ILicenseService;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.service.IMailService;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.console.service.IProConsoleService;
import com.norsator.symmetric.console.service.ITableGroupService;
import com.norsator.symmetric.console.ui.BackgroundRefresherService;
import com.norsator.symmetric.console.ui.canvas.TransformDataScreen.TransformColumnsDialog;
import com.norsator.symmetric.console.ui.common.DatabaseSetupUtils;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.screen.ConfigDetails;
import com.norsator.symmetric.console.ui.screen.ConfigScreen;
import com.norsator.symmetric.console.ui.wizard.deploy.DeployWizard;
import com.norsator.symmetric.console.ui.wizard.deploy.MissingTableScreen;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextField;

/**
 * The Configure canvas's jobs: the switch to the Details screens and back, an endpoint's connection
 * edited and tested in the sidebar, transforms on a link, and tables missing at the source.
 */
class ConfigCanvasJobsTest {

    static ISymmetricEngine engine;

    static Path enginesDir;

    @BeforeAll
    static void startEngine() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("engine.name", "canvas-jobs");
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:canvas-jobs;DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("sync.url", "http://localhost:31415/sync/canvas-jobs");
        properties.setProperty("registration.url", "http://localhost:31415/sync/canvas-jobs");
        for (String job : Arrays.asList("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush")) {
            properties.setProperty("start." + job + ".job", "false");
        }
        engine = new ClientSymmetricEngine(properties, false);
        engine.start();
        engine.getSqlTemplate().update("create table item (id int primary key, name varchar(20))");
        engine.getSqlTemplate().update("create table price (id int primary key, amount int)");
        engine.getConfigurationService().saveNodeGroup(new NodeGroup("store"));
        engine.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("corp", "store", NodeGroupLinkAction.W));
        Router router = new Router("corp to store", new NodeGroupLink("corp", "store"));
        engine.getTriggerRouterService().saveRouter(router);
        Trigger trigger = new Trigger("ITEM", "default");
        engine.getTriggerRouterService().saveTrigger(trigger);
        engine.getTriggerRouterService().saveTriggerRouter(new TriggerRouter(trigger, router), false);

        // The store endpoint, as the deploy wizard leaves a remote one: a file in the engines folder.
        enginesDir = Files.createTempDirectory("canvas-jobs-engines");
        Properties store = new Properties();
        store.setProperty("group.id", "store");
        store.setProperty(ConfigCanvasEndpoint.ENDPOINT_TYPE, DatabaseSetupUtils.H2.getName());
        store.setProperty("db.url", "jdbc:h2:mem:canvas-jobs-store;DB_CLOSE_DELAY=-1");
        store.setProperty("db.user", "sa");
        store.setProperty("db.password", "");
        try (OutputStream out = new FileOutputStream(enginesDir.resolve("store.remote").toFile())) {
            store.store(out, null);
        }
        System.setProperty("symmetric.engines.dir", enginesDir.toString());
        try (var c = java.sql.DriverManager.getConnection("jdbc:h2:mem:canvas-jobs-store;DB_CLOSE_DELAY=-1", "sa", "");
                var s = c.createStatement()) {
            s.execute("create table item (id int primary key, name varchar(20), note varchar(20))");
        }
    }

    @AfterAll
    static void stopEngine() throws Exception {
        System.clearProperty("symmetric.engines.dir");
        Files.deleteIfExists(enginesDir.resolve("store.remote"));
        Files.deleteIfExists(enginesDir);
        engine.stop();
    }

    @BeforeEach
    void setUpVaadin() {
        MockVaadin.setup();
    }

    @AfterEach
    void tearDownVaadin() {
        MockVaadin.tearDown();
    }

    @Test
    void switchesFromTheCanvasToTheDetailsScreensAndBack() {
        ConfigScreen screen = openScreen();
        ConfigCanvas canvas = LocatorJ._get(screen, ConfigCanvas.class);

        click(option(canvas, "Details"));
        ConfigDetails details = LocatorJ._get(screen, ConfigDetails.class);
        assertFalse(canvas.isAttached());

        click(option(details, "Canvas"));
        assertTrue(canvas.isAttached());
        assertFalse(details.isAttached());
    }

    @Test
    void editsAnEndpointsConnectionTestsItAndSavesOrDiscards() throws Exception {
        ConfigScreen screen = openScreen();
        ConfigCanvas canvas = LocatorJ._get(screen, ConfigCanvas.class);
        // An endpoint that a replication added and that is not deployed yet.
        ConfigCanvasEndpoint endpoint = canvas.addEndpoint();
        endpoint.setType(DatabaseSetupUtils.H2);
        endpoint.setUsingCustomUrl(true);
        endpoint.setUrl("jdbc:h2:mem:canvas-jobs-new");
        endpoint.setUserId("sa");
        canvas.redrawDiagram();
        click(LocatorJ._find(canvas, Div.class).stream().filter(d -> d.getClassNames().contains("config-canvas-endpoint")
                && d.getElement().getTextRecursively().startsWith(endpoint.getId())).findFirst().orElseThrow());
        DefineEndpointScreen sidebar = LocatorJ._get(canvas, DefineEndpointScreen.class);
        TextField url = LocatorJ._get(sidebar, TextField.class, spec -> spec.withLabel("URL"));

        url.setValue("jdbc:h2:" + enginesDir.resolve("none") + ";IFEXISTS=TRUE");
        testConnection(canvas);
        assertFalse(endpoint.isConnectionSuccessful());
        assertTrue(LocatorJ._find(sidebar, Span.class).stream()
                .anyMatch(s -> s.isVisible() && s.getText().startsWith("Endpoint connection failed: ")));

        LocatorJ._click(LocatorJ._get(canvas, Button.class, spec -> spec.withText("Cancel")));
        assertEquals("jdbc:h2:mem:canvas-jobs-new", endpoint.getUrl());

        click(LocatorJ._find(canvas, Div.class).stream().filter(d -> d.getClassNames().contains("config-canvas-endpoint")
                && d.getElement().getTextRecursively().startsWith(endpoint.getId())).findFirst().orElseThrow());
        sidebar = LocatorJ._get(canvas, DefineEndpointScreen.class);
        LocatorJ._get(sidebar, TextField.class, spec -> spec.withLabel("URL")).setValue("jdbc:h2:mem:canvas-jobs-edited");
        testConnection(canvas);
        assertTrue(endpoint.isConnectionSuccessful());
        LocatorJ._click(LocatorJ._get(canvas, Button.class, spec -> spec.withText("OK")));
        assertEquals("jdbc:h2:mem:canvas-jobs-edited", endpoint.getUrl());
        assertTrue(LocatorJ._find(canvas, DefineEndpointScreen.class).isEmpty());
    }

    @Test
    void addsATransformWithAnAddedTargetColumnAndDeletesIt() {
        ConfigScreen screen = openScreen();
        ConfigCanvas canvas = LocatorJ._get(screen, ConfigCanvas.class);
        click(LocatorJ._find(canvas, Span.class).stream().filter(s -> s.getClassNames().contains("config-canvas-link"))
                .findFirst().orElseThrow());
        click(canvas.getNextButton());
        TransformDataScreen transforms = LocatorJ._get(canvas, TransformDataScreen.class);

        MenuItem add = LocatorJ._get(transforms, MenuBar.class).getItems().get(0);
        ComponentUtil.fireEvent(add, new ClickEvent<>(add));
        TransformDataScreen.TransformDialog dialog = LocatorJ._get(TransformDataScreen.TransformDialog.class);
        dialog.linkCreatedEvent("ITEM", "ITEM");
        dialog.mapColumnsEvent("ITEM", "ITEM");
        TransformColumnsDialog columns = LocatorJ._get(TransformColumnsDialog.class);
        LocatorJ._click(LocatorJ._get(columns, Button.class, spec -> spec.withText("Switch to Implied")));
        LocatorJ._click(LocatorJ._get(columns, Button.class, spec -> spec.withText("Add Target Column")));
        TransformDataScreen.AddTargetColumnDialog addColumn = LocatorJ._get(TransformDataScreen.AddTargetColumnDialog.class);
        LocatorJ._setValue(LocatorJ._get(addColumn, TextField.class), "ORIGIN");
        LocatorJ._click(LocatorJ._get(addColumn, Button.class, spec -> spec.withText("Save")));
        LocatorJ._click(LocatorJ._get(columns, Button.class, spec -> spec.withText("Save")));
        LocatorJ._click(LocatorJ._get(dialog, Button.class, spec -> spec.withText("Save")));

        ConfigCanvasEndpoint corp = canvas.getContext().getEndpointById("corp");
        String storeGuid = canvas.getContext().getEndpointById("store").getGuid();
        List<Set<ConfigCanvasTransformTable>> transformList = corp.getTransformList(storeGuid);
        assertEquals(1, transformList.size());
        ConfigCanvasTransformTable transform = transformList.get(0).iterator().next();
        assertEquals(ColumnPolicy.IMPLIED, transform.getColumnPolicy());
        assertTrue(transform.getTargetColumnNames().contains("ORIGIN"));
        assertEquals(List.of("const:ORIGIN"), transform.getTransformColumns().stream()
                .map(c -> c.getTransformType() + ":" + c.getTargetColumnName()).collect(Collectors.toList()));

        click(LocatorJ._find(transforms, Component.class).stream()
                .filter(c -> c.getClass().getSimpleName().equals("CircleIcon")).findFirst().orElseThrow());
        assertTrue(corp.getTransformList(storeGuid).isEmpty());
    }

    @Test
    void removesTheConfigurationOfATableMissingAtTheSource() {
        Trigger gone = new Trigger("GONE", "default");
        engine.getTriggerRouterService().saveTrigger(gone);
        engine.getTriggerRouterService().saveTriggerRouter(new TriggerRouter(gone,
                new Router("corp to store", new NodeGroupLink("corp", "store"))), false);
        try {
            ConfigScreen screen = openScreen();
            ConfigCanvas canvas = LocatorJ._get(screen, ConfigCanvas.class);
            ConfigCanvasEndpoint corp = canvas.getContext().getEndpointById("corp");
            String storeGuid = canvas.getContext().getEndpointById("store").getGuid();
            assertEquals(2, corp.getTableCount(storeGuid));
            // A table added on the link is the change to deploy.
            click(LocatorJ._find(canvas, Span.class).stream()
                    .filter(s -> s.getClassNames().contains("config-canvas-link")).findFirst().orElseThrow());
            @SuppressWarnings("unchecked")
            Grid<ConfigCanvasTable> grid = LocatorJ._get(LocatorJ._get(canvas, SelectTablesScreen.class), Grid.class);
            grid.select(grid.getGenericDataView().getItems().filter(t -> t.getName().equals("PRICE")).findFirst()
                    .orElseThrow());
            click(canvas.getNextButton());

            LocatorJ._click(LocatorJ._get(canvas, Button.class, spec -> spec.withText("Deploy")));
            DeployWizard wizard = LocatorJ._get(DeployWizard.class);
            MissingTableScreen missing = LocatorJ._get(wizard, MissingTableScreen.class);
            assertTrue(missing.getElement().getTextRecursively().contains("GONE"));
            @SuppressWarnings("unchecked")
            RadioButtonGroup<String> option = LocatorJ._get(missing, RadioButtonGroup.class);
            option.setValue("Remove table configuration");
            LocatorJ._click(LocatorJ._get(wizard, Button.class, spec -> spec.withText("Next")));

            assertEquals(List.of("ITEM", "PRICE"), corp.getAllTables(storeGuid).stream().map(ConfigCanvasTable::getName)
                    .sorted().collect(Collectors.toList()));
        } finally {
            engine.getTriggerRouterService().deleteTriggerRouter("GONE", "corp to store");
            engine.getTriggerRouterService().deleteTrigger(gone);
        }
    }

    void testConnection(ConfigCanvas canvas) throws InterruptedException {
        LocatorJ._click(LocatorJ._get(canvas, Button.class, spec -> spec.withText("Test Connection")));
        for (int i = 0; i < 100 && !LocatorJ._find(com.norsator.symmetric.console.ui.common.InProgressDialog.class)
                .isEmpty(); i++) {
            Thread.sleep(50);
            MockVaadin.clientRoundtrip();
        }
    }

    static HorizontalLayout option(Component parent, String text) {
        return LocatorJ._find(parent, HorizontalLayout.class).stream()
                .filter(l -> l.getClassNames().contains("config-canvas-option")
                        && l.getElement().getTextRecursively().equals(text))
                .findFirst().orElseThrow();
    }

    static void click(Component component) {
        ComponentUtil.fireEvent(component, new ClickEvent<>(component));
    }

    static ConfigScreen openScreen() {
        ConfigScreen screen = new ConfigScreen(controller());
        UI.getCurrent().add(screen);
        screen.init();
        screen.onRefresh();
        return screen;
    }

    static IUIController controller() {
        IConsoleUserService users = engine.getExtensionService().getExtensionPoint(IConsoleUserService.class);
        ConsoleUser user = new ConsoleUser();
        user.setUserId("canvas-jobs");
        user.setRole("ADMIN");
        user.setPrivileges(users.findConsolePrivilegesForServer("ADMIN", PrivilegeConstants.getAdminPrivs()));
        UI ui = UI.getCurrent();
        Map<String, Object> answers = new HashMap<>();
        answers.put("getSymmetricEngine", engine);
        answers.put("getSymmetricEngines", List.of(engine));
        answers.put("getConsoleUser", user);
        answers.put("getContextPath", "");
        answers.put("getUrlPath", "http://localhost/app");
        answers.put("getUI", Optional.of(ui));
        answers.put("getProConsoleService", engine.getExtensionService().getExtensionPoint(IProConsoleService.class));
        answers.put("getConsoleUserService", users);
        answers.put("getConsoleEventService", engine.getExtensionService().getExtensionPoint(IConsoleEventService.class));
        answers.put("getLicenseService", engine.getExtensionService().getExtensionPoint(ILicenseService.class));
        answers.put("getMonitorService", engine.getExtensionService().getExtensionPoint(IMonitorService.class));
        answers.put("getMailService", engine.getExtensionService().getExtensionPoint(IMailService.class));
        answers.put("getTableGroupService", engine.getExtensionService().getExtensionPoint(ITableGroupService.class));
        answers.put("isShowAdvanced", false);
        answers.put("isExperimentOn", false);
        answers.put("checkLicenseViolations", false);
        answers.put("checkIfGlassIsStillBroken", true);
        IUIController controller = (IUIController) Proxy.newProxyInstance(IUIController.class.getClassLoader(),
                new Class<?>[] { IUIController.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getMessage":
                        Object[] values = args.length > 1 ? (Object[]) args[1] : null;
                        return values != null && values.length > 0 ? String.format((String) args[0], values) : args[0];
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
        answers.put("getBackgroundRefresherService", new BackgroundRefresherService(controller));
        return controller;
    }
}
