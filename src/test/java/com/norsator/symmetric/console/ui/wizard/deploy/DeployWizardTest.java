package com.norsator.symmetric.console.ui.wizard.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;

import com.github.mvysny.kaributesting.v10.LocatorJ;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.license.ILicenseService;
import com.norsator.symmetric.console.model.ConsolePrivilege;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.service.IProConsoleService;
import com.norsator.symmetric.console.ui.BackgroundRefresherService;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvas;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasTable;
import com.norsator.symmetric.console.ui.canvas.SelectTablesScreen;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.screen.ConfigScreen;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;

/**
 * A table added to a link on the Configure canvas is deployed through the deploy wizard the
 * canvas opens: its trigger and trigger router are saved for the link's router, and the canvas
 * then shows the link's two tables.
 */
class DeployWizardTest {

    ClientSymmetricEngine engine;

    @BeforeEach
    void startEngine() {
        MockVaadin.setup();
        Properties properties = new Properties();
        properties.setProperty("engine.name", "deploy-" + System.nanoTime());
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:deploy" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        properties.setProperty("sync.url", "http://localhost:31415/sync/deploy");
        properties.setProperty("registration.url", "http://localhost:31415/sync/deploy");
        for (String job : List.of("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush")) {
            properties.setProperty("start." + job + ".job", "false");
        }
        engine = new ClientSymmetricEngine(properties, false);
        engine.start();
        engine.getSqlTemplate().update("create table item (id int primary key, name varchar(20))");
        engine.getSqlTemplate().update("create table price (id int primary key, amount int)");
        engine.getConfigurationService().saveNodeGroup(new NodeGroup("store"));
        engine.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("corp", "store", NodeGroupLinkAction.W));
        Trigger trigger = new Trigger("ITEM", "default");
        engine.getTriggerRouterService().saveTrigger(trigger);
        Router router = new Router("corp to store", new NodeGroupLink("corp", "store"));
        engine.getTriggerRouterService().saveRouter(router);
        engine.getTriggerRouterService().saveTriggerRouter(new TriggerRouter(trigger, router), false);
    }

    @AfterEach
    void tearDown() {
        engine.destroy();
        MockVaadin.tearDown();
    }

    @Test
    void deploysATableAddedOnTheCanvas() throws Exception {
        ConfigScreen screen = new ConfigScreen(controller());
        UI.getCurrent().add(screen);
        screen.init();
        ConfigCanvas canvas = LocatorJ._get(screen, ConfigCanvas.class);
        Span linkLabel = LocatorJ._find(canvas, Span.class).stream()
                .filter(s -> s.getClassNames().contains("config-canvas-link")).findFirst().orElseThrow();
        ComponentUtil.fireEvent(linkLabel, new ClickEvent<>(linkLabel));
        @SuppressWarnings("unchecked")
        Grid<ConfigCanvasTable> grid = LocatorJ._get(LocatorJ._get(canvas, SelectTablesScreen.class), Grid.class);
        grid.select(grid.getGenericDataView().getItems().filter(t -> t.getName().equals("PRICE")).findFirst().orElseThrow());
        ComponentUtil.fireEvent(canvas.getNextButton(), new ClickEvent<>(canvas.getNextButton()));

        LocatorJ._click(LocatorJ._get(canvas, Button.class, spec -> spec.withText("Deploy")));
        DeployWizard wizard = LocatorJ._get(DeployWizard.class);
        assertTrue(wizard.getElement().getTextRecursively().contains("PRICE"));
        LocatorJ._click(LocatorJ._get(wizard, Button.class, spec -> spec.withText("Finish")));
        for (int i = 0; i < 100 && wizard.isDeploying(); i++) {
            Thread.sleep(100);
            MockVaadin.clientRoundtrip();
        }

        assertEquals(List.of("ITEM:corp to store", "PRICE:corp to store"), engine.getTriggerRouterService()
                .getTriggerRouters(false).stream().map(Object::toString).sorted().toList());
        assertTrue(engine.getExtensionService().getExtensionPoint(IConsoleEventService.class).getEvents(null)
                .stream().anyMatch(e -> e.getEventCode().equals("Deploy")));
        assertEquals(List.of("2 tables"), LocatorJ._find(canvas, Span.class).stream()
                .filter(s -> s.getClassNames().contains("config-canvas-link")).map(Span::getText).toList());
    }

    IUIController controller() {
        ConsoleUser user = new ConsoleUser();
        user.setUserId("deploy-test");
        user.getPrivileges().put("Canvas Screen", new ConsolePrivilege("role", "Canvas Screen", true, true));
        user.getPrivileges().put("Groups/Group Links Screen",
                new ConsolePrivilege("role", "Groups/Group Links Screen", true, true));
        UI ui = UI.getCurrent();
        BackgroundRefresherService[] refresher = new BackgroundRefresherService[1];
        IUIController controller = (IUIController) Proxy.newProxyInstance(IUIController.class.getClassLoader(),
                new Class<?>[] { IUIController.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getMessage":
                        Object[] values = (Object[]) args[1];
                        return values != null && values.length > 0 ? String.format((String) args[0], values) : args[0];
                    case "getSymmetricEngine":
                        return engine;
                    case "getSymmetricEngines":
                        return List.of(engine);
                    case "getConsoleUser":
                        return user;
                    case "getProConsoleService":
                        return engine.getExtensionService().getExtensionPoint(IProConsoleService.class);
                    case "getConsoleEventService":
                        return engine.getExtensionService().getExtensionPoint(IConsoleEventService.class);
                    case "getLicenseService":
                        return engine.getExtensionService().getExtensionPoint(ILicenseService.class);
                    case "checkLicenseViolations":
                        return false;
                    case "getContextPath":
                        return "";
                    case "getUrlPath":
                        return "http://localhost/app";
                    case "getUI":
                        return Optional.of(ui);
                    case "getBackgroundRefresherService":
                        return refresher[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    default:
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
        refresher[0] = new BackgroundRefresherService(controller);
        return controller;
    }
}
