package com.norsator.symmetric.console.ui.screen.manage;

import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;

import com.github.mvysny.kaributesting.v10.ContextMenuKt;
import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.model.ConsolePrivilege;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IProConsoleService;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.server.VaadinSession;

/** Manage > Nodes > Test > Connection diagnoses the sync URL of the selected node. */
class NodeConnectionDiagnosticScreenTest {

    static ISymmetricEngine engine;

    @BeforeAll
    static void startEngine() {
        Properties properties = new Properties();
        properties.setProperty("engine.name", "node-diagnostic");
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:node-diagnostic;DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("sync.url", "http://localhost:31415/sync/node-diagnostic");
        properties.setProperty("registration.url", "http://localhost:31415/sync/node-diagnostic");
        for (String job : Arrays.asList("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush")) {
            properties.setProperty("start." + job + ".job", "false");
        }
        engine = new ClientSymmetricEngine(properties, false);
        engine.start();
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
    void reportsARefusedPingOnAPushLinkToTheSelectedNode() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        engine.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("corp", "store", NodeGroupLinkAction.P));
        engine.getRegistrationService().openRegistration("store", "001");
        engine.getDatabasePlatform().getSqlTemplate().update("update sym_node set sync_url = ? where node_id = ?",
                "http://localhost:" + closedPort + "/sync/store-001", "001");

        NodesPanel panel = new NodesPanel(controller());
        panel.init();
        panel.onRefresh();
        UI.getCurrent().add(panel);
        TreeGrid<?> tree = _get(panel, TreeGrid.class);
        ((TreeGrid<Object>) tree).select(panel.getAllItems().stream().filter(
                item -> item instanceof Node && ((Node) item).getNodeId().equals("001")).findFirst().get());
        MenuBar testBar = _find(panel, MenuBar.class).stream().filter(bar -> bar.getItems().get(0).getText().equals("Test"))
                .findFirst().get();
        ContextMenuKt._clickItemWithCaption(testBar, "Connection");

        NodeConnectionDiagnosticScreen diagnostic = _get(NodeConnectionDiagnosticScreen.class);
        _get(diagnostic, Button.class, spec -> spec.withText("Run Diagnostic")).click();
        // The diagnostic runs on its own thread and takes the session lock that the test thread holds.
        VaadinSession session = VaadinSession.getCurrent();
        for (int i = 0; i < 200 && _find(diagnostic, Span.class, spec -> spec.withText("Additional Details")).isEmpty(); i++) {
            session.unlock();
            Thread.sleep(50);
            session.lock();
        }

        Grid<?> network = _find(diagnostic, Grid.class).get(1);
        assertTrue(GridKt._getFormattedRow(network, 0).get(1).contains("text='OK'"));
        List<String> ping = GridKt._getFormattedRow(network, 2);
        assertTrue(ping.get(1).contains("text='NOT OK'"), ping.get(1));
        assertTrue(ping.get(2).contains("text='Connection has been refused."), ping.get(2));
    }

    static IUIController controller() {
        ConsoleUser user = new ConsoleUser();
        user.setUserId("admin");
        user.setPrivileges(Map.of("Test Connection", new ConsolePrivilege("admin", "Test Connection", true, true)));
        Map<String, Object> answers = Map.of("getSymmetricEngine", engine, "getSymmetricEngines", List.of(engine),
                "getConsoleUser", user, "getContextPath", "",
                "getProConsoleService", engine.getExtensionService().getExtensionPoint(IProConsoleService.class));
        return (IUIController) Proxy.newProxyInstance(IUIController.class.getClassLoader(),
                new Class<?>[] { IUIController.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getMessage":
                        return String.format((String) args[0], (Object[]) args[1]);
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
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
