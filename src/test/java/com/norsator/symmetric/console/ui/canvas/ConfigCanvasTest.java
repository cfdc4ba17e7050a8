package com.norsator.symmetric.console.ui.canvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.model.ConsolePrivilege;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IProConsoleService;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasLink.ConfigCanvasTableGroup;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.screen.ConfigScreen;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;

/**
 * The Configure tab's canvas draws the engine's groups, links and replicated tables; a table
 * taken off a link in the sidebar is what the deploy wizard is then handed to remove.
 */
class ConfigCanvasTest {

    static ISymmetricEngine engine;

    @BeforeAll
    static void startEngine() {
        Properties properties = new Properties();
        properties.setProperty("engine.name", "canvas");
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:canvas;DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("sync.url", "http://localhost:31415/sync/canvas");
        properties.setProperty("registration.url", "http://localhost:31415/sync/canvas");
        for (String job : Arrays.asList("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush")) {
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

    @AfterAll
    static void stopEngine() {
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
    void showsTheEngineConfigurationAndHandsATableTakenOffALinkToTheDeployment() {
        ConfigScreen screen = new ConfigScreen(controller());
        screen.init();
        ConfigCanvas canvas = find(screen, ConfigCanvas.class).findFirst().orElseThrow();

        assertEquals(List.of("corp", "store"),
                canvas.getEndpointList().stream().map(ConfigCanvasEndpoint::getId).sorted().collect(Collectors.toList()));
        Span linkLabel = find(canvas, Span.class).filter(s -> s.getClassNames().contains("config-canvas-link"))
                .findFirst().orElseThrow();
        assertEquals("1 table", linkLabel.getText());
        assertTrue(canvas.getChangedEndpoints().isEmpty());

        ComponentUtil.fireEvent(linkLabel, new ClickEvent<>(linkLabel));
        SelectTablesScreen tablesScreen = find(canvas, SelectTablesScreen.class).findFirst().orElseThrow();
        @SuppressWarnings("unchecked")
        Grid<ConfigCanvasTable> grid = find(tablesScreen, Grid.class).findFirst().orElseThrow();
        Set<ConfigCanvasTable> checked = grid.getSelectedItems();
        assertEquals(List.of("ITEM"), checked.stream().map(ConfigCanvasTable::getName).collect(Collectors.toList()));
        assertEquals(2, grid.getGenericDataView().getItems().count());

        grid.deselect(checked.iterator().next());
        ComponentUtil.fireEvent(canvas.getNextButton(), new ClickEvent<>(canvas.getNextButton()));

        assertNull(canvas.getFirstEndpoint());
        ConfigCanvasEndpoint corp = canvas.getContext().getEndpointById("corp");
        ConfigCanvasEndpoint store = canvas.getContext().getEndpointById("store");
        assertEquals(0, corp.getTableCount(store.getGuid()));
        List<ConfigCanvasEndpoint> changed = canvas.getChangedEndpoints();
        assertEquals(1, changed.size());
        ConfigCanvasLink changedLink = changed.get(0).getLink(store.getGuid());
        assertFalse(changedLink.isRemoved());
        ConfigCanvasTableGroup removedGroup = changedLink.getTableGroupList().get(0);
        assertTrue(removedGroup.isRemoved());
        ConfigCanvasTable removedTable = removedGroup.getTableSet().iterator().next();
        assertEquals("ITEM", removedTable.getName());
        assertTrue(removedTable.isRemoved());
    }

    static IUIController controller() {
        ConsoleUser user = new ConsoleUser();
        user.setUserId("canvas-test");
        user.getPrivileges().put("Canvas Screen", new ConsolePrivilege("role", "Canvas Screen", true, true));
        user.getPrivileges().put(AbstractSidebarScreen.WRITE_PRIVILEGE,
                new ConsolePrivilege("role", AbstractSidebarScreen.WRITE_PRIVILEGE, true, true));
        IProConsoleService consoleService = (IProConsoleService) Proxy.newProxyInstance(
                IProConsoleService.class.getClassLoader(), new Class<?>[] { IProConsoleService.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("getSettings")) {
                        return new TypedProperties();
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        return (IUIController) Proxy.newProxyInstance(IUIController.class.getClassLoader(),
                new Class<?>[] { IUIController.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getMessage":
                        Object[] values = (Object[]) args[1];
                        return values != null && values.length > 0 ? String.format((String) args[0], values) : args[0];
                    case "getSymmetricEngine":
                        return engine;
                    case "getConsoleUser":
                        return user;
                    case "getProConsoleService":
                        return consoleService;
                    case "getContextPath":
                        return "";
                    case "getUrlPath":
                        return "http://localhost/app";
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    default:
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    static <T> Stream<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found.stream();
    }

    private static <T> void collect(Component component, Class<T> type, List<T> found) {
        if (type.isInstance(component)) {
            found.add(type.cast(component));
        }
        component.getChildren().forEach(child -> collect(child, type, found));
    }
}
