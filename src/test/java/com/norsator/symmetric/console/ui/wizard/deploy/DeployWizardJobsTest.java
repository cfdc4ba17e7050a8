package com.norsator.symmetric.console.ui.wizard.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.web.SymmetricEngineHolder;

import com.github.mvysny.kaributesting.v10.LocatorJ;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.common.PrivilegeConstants;
import com.norsator.symmetric.console.license.ILicenseService;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.service.IProConsoleService;
import com.norsator.symmetric.console.ui.BackgroundRefresherService;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvas;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasEndpoint;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasTable;
import com.norsator.symmetric.console.ui.canvas.SelectTablesScreen;
import com.norsator.symmetric.console.ui.common.DatabaseSetupUtils;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.screen.ConfigScreen;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;

/**
 * The deploy wizard's jobs on a new endpoint added to the Configure canvas: its endpoint check,
 * advanced settings, an existing installation, the licence and admin user steps, and its deployment.
 */
class DeployWizardJobsTest {

    static ISymmetricEngine engine;

    static Path enginesDir;

    static SymmetricEngineHolder holder = new SymmetricEngineHolder();

    @BeforeAll
    static void startEngine() throws Exception {
        enginesDir = Files.createTempDirectory("deploy-jobs-engines");
        System.setProperty("symmetric.engines.dir", enginesDir.toString());
        Properties properties = new Properties();
        properties.setProperty("engine.name", "deploy-jobs");
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:deploy-jobs;DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("sync.url", "http://localhost:31415/sync/deploy-jobs");
        properties.setProperty("registration.url", "http://localhost:31415/sync/deploy-jobs");
        properties.setProperty("sym.home", enginesDir.toString());
        for (String job : Arrays.asList("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush")) {
            properties.setProperty("start." + job + ".job", "false");
        }
        engine = new ClientSymmetricEngine(properties, false);
        engine.start();
        engine.getSqlTemplate().update("create table item (id int primary key, name varchar(20))");
        engine.getConfigurationService().saveNodeGroup(new NodeGroup("store"));
        engine.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("corp", "store", NodeGroupLinkAction.W));
    }

    @AfterAll
    static void stopEngine() {
        holder.stop();
        engine.stop();
        System.clearProperty("symmetric.engines.dir");
        FileUtils.deleteQuietly(enginesDir.toFile());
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
    void deploysANewH2EndpointWithItsRegistrationOpenedOnTheSource() throws Exception {
        ConfigCanvas canvas = openCanvas();
        ConfigCanvasEndpoint added = addH2Endpoint(canvas, "jdbc:h2:mem:deploy-jobs-new;DB_CLOSE_DELAY=-1");

        LocatorJ._click(LocatorJ._get(canvas, Button.class, spec -> spec.withText("Deploy")));
        DeployWizard wizard = LocatorJ._get(DeployWizard.class);
        assertInstanceOf(EndpointScreen.class, LocatorJ._get(wizard, EndpointScreen.class));
        DeployWizardEndpoint endpoint = wizard.getContext().getEndpointByGroupId(added.getId());
        Button next = LocatorJ._get(wizard, Button.class, spec -> spec.withText("Finish"));
        for (int i = 0; i < 100 && !next.isEnabled(); i++) {
            Thread.sleep(50);
            MockVaadin.clientRoundtrip();
        }
        LocatorJ._click(next);
        for (int i = 0; i < 200 && wizard.isDeploying(); i++) {
            Thread.sleep(100);
            MockVaadin.clientRoundtrip();
        }

        String name = endpoint.getEngineName();
        assertTrue(new File(enginesDir.toFile(), name + ".properties").exists());
        assertTrue(engine.getRegistrationService().isRegistrationOpen(added.getId(), endpoint.getExternalId()));
        assertTrue(holder.getEngines().get(name).getJobManager().getJob("Pull").isStarted());
    }

    @Test
    void theAdvancedSettingsOfAnEndpointReachTheContextWhenMovingOn() {
        ConfigCanvas canvas = openCanvas();
        ConfigCanvasEndpoint added = addH2Endpoint(canvas, "mongodb://localhost:27017");
        added.setType(DatabaseSetupUtils.MONGO);
        selectOnLink(canvas, "ITEM");
        DeployWizard wizard = openWizard(canvas);
        DeployWizardEndpoint endpoint = wizard.getContext().getEndpointByGroupId(added.getId());
        wizard.nextScreen(new AdvancedEndpointScreen(wizard, controller, endpoint));

        LocatorJ._setValue(LocatorJ._get(wizard, TextField.class, spec -> spec.withLabel("Default Database")), "orders");
        LocatorJ._click(LocatorJ._get(wizard, Button.class, spec -> spec.withText("Next")));

        assertEquals("orders", endpoint.getAdvancedProperties().getProperty("mongodb.default.database"));
    }

    @Test
    void anEndpointOnADatabaseHoldingAnInstallationIsOfferedForOverwrite() {
        ConfigCanvas canvas = openCanvas();
        ConfigCanvasEndpoint added = addH2Endpoint(canvas, "jdbc:h2:mem:deploy-jobs;DB_CLOSE_DELAY=-1");
        DeployWizard wizard = openWizard(canvas);
        DeployWizardEndpoint endpoint = wizard.getContext().getEndpointByGroupId(added.getId());
        endpoint.setExistingNode(DatabaseSetupUtils.checkForNodeInDatabase(endpoint.getEngineProperties(controller)));
        wizard.nextScreen(new SymmetricDetectedScreen(wizard, controller, endpoint));

        String text = wizard.getElement().getTextRecursively();
        assertTrue(text.contains("Overwrite Existing Installation?"), text);
        assertTrue(text.contains("corp"), text);
        assertTrue(LocatorJ._get(wizard, Button.class, spec -> spec.withThemes("primary")).isEnabled());
    }

    @Test
    void aPastedLicenceKeyThatFailsTheCheckKeepsTheWizardOnItsScreen() {
        ConfigCanvas canvas = openCanvas();
        selectOnLink(canvas, "ITEM");
        DeployWizard wizard = openWizard(canvas);
        LicenseKeyScreen screen = new LicenseKeyScreen(wizard, controller);
        wizard.nextScreen(screen);

        LocatorJ._click(LocatorJ._get(screen, Button.class, spec -> spec.withText("Paste License Key Text")));
        LocatorJ._setValue(LocatorJ._get(TextArea.class), "not a licence key");
        LocatorJ._click(LocatorJ._get(Button.class, spec -> spec.withText("Save")));

        assertNull(wizard.getContext().getLicenseKeyText());
        assertFalse(LocatorJ._get(wizard, Button.class, spec -> spec.withThemes("primary")).isEnabled());
        assertTrue(LocatorJ._find(wizard, LicenseKeyScreen.class).contains(screen));
    }

    @Test
    void theAdminUserChosenIsSavedByTheDeployment() throws Exception {
        ConfigCanvas canvas = openCanvas();
        addH2Endpoint(canvas, "jdbc:h2:mem:deploy-jobs-office;DB_CLOSE_DELAY=-1").setId("office");
        DeployWizard wizard = openWizard(canvas);
        wizard.nextScreen(new AdminUserScreen(wizard, controller));

        LocatorJ._setValue(LocatorJ._get(wizard, TextField.class, spec -> spec.withLabel("User Id")), "boss");
        LocatorJ._setValue(LocatorJ._get(wizard, PasswordField.class, spec -> spec.withLabel("Password")), "Quartz-Lamp-42-Vivid");
        LocatorJ._setValue(LocatorJ._get(wizard, PasswordField.class, spec -> spec.withLabel("Confirm Password")), "Quartz-Lamp-42-Vivid");
        LocatorJ._click(LocatorJ._get(wizard, Button.class, spec -> spec.withText("Finish")));
        for (int i = 0; i < 200 && wizard.isDeploying(); i++) {
            Thread.sleep(100);
            MockVaadin.clientRoundtrip();
        }

        assertEquals("ADMIN", engine.getExtensionService().getExtensionPoint(IConsoleUserService.class)
                .findConsoleUser("boss").getRole());
    }

    @Test
    void aTimeBasedEndpointGetsAColumnChosenForEachOfItsTables() {
        engine.getSqlTemplate().update("create table stock (id int primary key, changed timestamp)");
        ConfigCanvas canvas = openCanvas();
        canvas.getContext().getEndpointById("corp").setCaptureType("Time-based (read-only)");
        selectOnLink(canvas, "STOCK");
        DeployWizard wizard = openWizard(canvas);

        assertInstanceOf(TimeBasedScreen.class, LocatorJ._get(wizard, TimeBasedScreen.class));
        assertEquals(Map.of("STOCK", "CHANGED"), wizard.getContext().getTimeBasedMap().entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey().getName(), Map.Entry::getValue)));
    }

    static void selectOnLink(ConfigCanvas canvas, String table) {
        Span linkLabel = LocatorJ._find(canvas, Span.class).stream()
                .filter(s -> s.getClassNames().contains("config-canvas-link")).findFirst().orElseThrow();
        ComponentUtil.fireEvent(linkLabel, new ClickEvent<>(linkLabel));
        @SuppressWarnings("unchecked")
        Grid<ConfigCanvasTable> grid = LocatorJ._get(LocatorJ._get(canvas, SelectTablesScreen.class), Grid.class);
        grid.select(grid.getGenericDataView().getItems().filter(t -> t.getName().equals(table)).findFirst().orElseThrow());
        ComponentUtil.fireEvent(canvas.getNextButton(), new ClickEvent<>(canvas.getNextButton()));
    }

    static DeployWizard openWizard(ConfigCanvas canvas) {
        LocatorJ._click(LocatorJ._get(canvas, Button.class, spec -> spec.withText("Deploy")));
        return LocatorJ._get(DeployWizard.class);
    }

    ConfigCanvasEndpoint addH2Endpoint(ConfigCanvas canvas, String url) {
        ConfigCanvasEndpoint endpoint = canvas.addEndpoint();
        endpoint.setType(DatabaseSetupUtils.H2);
        endpoint.setUsingCustomUrl(true);
        endpoint.setUrl(url);
        endpoint.setUserId("sa");
        canvas.redrawDiagram();
        return endpoint;
    }

    static IUIController controller;

    static ConfigCanvas openCanvas() {
        controller = controller();
        ConfigScreen screen = new ConfigScreen(controller);
        UI.getCurrent().add(screen);
        screen.init();
        screen.onRefresh();
        return LocatorJ._get(screen, ConfigCanvas.class);
    }

    static IUIController controller() {
        IConsoleUserService users = engine.getExtensionService().getExtensionPoint(IConsoleUserService.class);
        ConsoleUser user = new ConsoleUser();
        user.setUserId("deploy-jobs");
        user.setRole("ADMIN");
        user.setPrivileges(users.findConsolePrivilegesForServer("ADMIN", PrivilegeConstants.getAdminPrivs()));
        Map<String, Object> answers = new HashMap<>();
        answers.put("getSymmetricEngines", List.of(engine));
        answers.put("getSymmetricEngineHolder", holder);
        answers.put("getConsoleUser", user);
        answers.put("getContextPath", "");
        answers.put("getUrlPath", "http://localhost/app");
        answers.put("getUI", Optional.of(UI.getCurrent()));
        answers.put("getProConsoleService", engine.getExtensionService().getExtensionPoint(IProConsoleService.class));
        answers.put("getConsoleUserService", users);
        answers.put("getConsoleEventService", engine.getExtensionService().getExtensionPoint(IConsoleEventService.class));
        answers.put("getLicenseService", engine.getExtensionService().getExtensionPoint(ILicenseService.class));
        answers.put("isShowAdvanced", false);
        answers.put("isExperimentOn", false);
        answers.put("checkLicenseViolations", false);
        IUIController controller = (IUIController) Proxy.newProxyInstance(IUIController.class.getClassLoader(),
                new Class<?>[] { IUIController.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getMessage":
                        Object[] values = args.length > 1 ? (Object[]) args[1] : null;
                        return values != null && values.length > 0 ? String.format((String) args[0], values) : args[0];
                    case "getSymmetricEngine":
                        return args == null ? engine : holder.getEngines().get(args[0]);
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
